/*
 * Shows text in a box at the bottom of the 240 by 320 screen that opens over three update calls,
 * then types its text one character per update. render draws the box clipped to its opened size
 * plus an indicator sprite, and onKey with fire or 5 completes the page or turns to the next.
 * Dismissing the last page sets finished and nulls text, after which render draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
	private Sprite sprite;
	public boolean finished;
	/**
	 * Runs from 1 to 4; at 1 the box has zero size, and keys are ignored until it reaches 4.
	 */
	int openStep;
	private int animFrame;
	int boxHeight;
	private boolean alignRight;
	TextPager text;
	private Image borderImage;

	public DialogBox(String text, boolean alignRight) {
		this.sprite = new Sprite(MainCanvas.loadSprite((new StringBuffer()).append("/").append(MainCanvas.toHex(16777238)).append(".sprite").toString()),
				MainCanvas.loadImage((new StringBuffer()).append("/").append(MainCanvas.toHex(33554457)).append(".png").toString()));
		this.setText(text, alignRight);
		this.borderImage = MainCanvas.createColorImage(733504, 240, this.boxHeight, 128);
	}

	public final void setText(String text, boolean alignRight) {
		this.alignRight = alignRight;
		this.sprite.setAnimation(1, true);
		// Animation 1's width is measured first so the wrap width leaves room for the indicator
		// sprite drawn at the right.
		this.text = new TextPager(text, 240 - this.sprite.getWidth() - 22, 2, 1);
		this.sprite.setAnimation(2, true);
		// Four pixels of padding above and below; render draws the text 4 pixels below the box
		// top.
		this.boxHeight = this.text.totalHeight + 8;
		this.finished = false;
		this.openStep = 1;
		this.animFrame = 0;
	}

	public final void render(Graphics g) {
		if (text == null)
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (this.alignRight) {
			// Each step adds 80 pixels of width and a third of the height: openStep 2 gives 80
			// wide, openStep 4 the full 240, with height boxHeight/3*3, which integer division can
			// leave up to 2 pixels short.
			this.drawBox(g, 240 - 80 * (openStep - 1), 320 - this.boxHeight, 80 * (openStep - 1), this.boxHeight / 3 * (openStep - 1));
			// The text is clipped to the opened area so it appears along with the box.
			g.setClip(240 - 80 * (openStep - 1), 320 - this.boxHeight, 80 * (openStep - 1), this.boxHeight / 3 * (openStep - 1));
		} else {
			this.drawBox(g, 0, 320 - this.boxHeight, 80 * (openStep - 1), this.boxHeight / 3 * (openStep - 1));
			g.setClip(0, 320 - this.boxHeight, 80 * (openStep - 1), this.boxHeight / 3 * (openStep - 1));
		}
		this.text.draw(g, 10, 320 - this.boxHeight + 4, false);
		g.setClip(clipX, clipY, clipW, clipH);
		if (this.openStep > 3) {
			// drawBox switches the shared sprite between animations, so the indicator's frame is
			// restored from animFrame, stepped, and saved back on each render.
			this.sprite.setAnimation(1, true);
			this.sprite.setPosition(230 - this.sprite.getWidth(), 316 - this.sprite.getHeight());
			this.sprite.setFrame(this.animFrame);
			this.sprite.nextFrame();
			this.animFrame = this.sprite.getFrame();
			this.sprite.paint(g);
		}
	}

	private void drawBox(final Graphics graphics, final int x, final int y, final int w,
			final int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// The fill is inset 3 pixels so the edge tiles drawn afterwards cover its border.
		graphics.setClip(x + 3, y + 3, w - 6, h - 6);
		graphics.drawImage(this.borderImage, x + 3, y + 3, 0);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		this.sprite.setAnimation(2, true);
		final int cornerWidth = this.sprite.getWidth();
		final int cornerHeight = this.sprite.getHeight();
		this.sprite.setAnimation(6, true);
		// Whole tiles between the two corners; the extra tile after the loop is placed flush
		// against the far corner so any remainder gap is covered, overlapping the last tile if
		// needed.
		final int horizontalCount = (w - (cornerWidth << 1)) / this.sprite.getWidth();
		for (int i = 0; i < horizontalCount; ++i) {
			this.sprite.setAnimation(6, true);
			this.sprite.setPosition(x + cornerWidth + i * this.sprite.getWidth(), y);
			this.sprite.paint(graphics);
			this.sprite.setAnimation(7, true);
			this.sprite.setPosition(x + cornerWidth + i * this.sprite.getWidth(), y + h);
			this.sprite.paint(graphics);
		}
		this.sprite.setAnimation(6, true);
		this.sprite.setPosition(x + w - this.sprite.getWidth() - cornerWidth, y);
		this.sprite.paint(graphics);
		this.sprite.setAnimation(7, true);
		this.sprite.setPosition(x + w - this.sprite.getWidth() - cornerWidth, y + h);
		this.sprite.paint(graphics);
		this.sprite.setAnimation(8, true);
		final int verticalCount = (h - (cornerHeight << 1)) / this.sprite.getHeight();
		for (int j = 0; j < verticalCount; ++j) {
			this.sprite.setAnimation(8, true);
			this.sprite.setPosition(x, y + cornerHeight + j * this.sprite.getHeight());
			this.sprite.paint(graphics);
			this.sprite.setAnimation(9, true);
			this.sprite.setPosition(x + w, y + cornerHeight + j * this.sprite.getHeight());
			this.sprite.paint(graphics);
		}
		this.sprite.setAnimation(8, true);
		this.sprite.setPosition(x, y + h - cornerHeight - this.sprite.getHeight());
		this.sprite.paint(graphics);
		this.sprite.setAnimation(9, true);
		this.sprite.setPosition(x + w, y + h - cornerHeight - this.sprite.getHeight());
		this.sprite.paint(graphics);
		this.sprite.setAnimation(2, true);
		this.sprite.setPosition(x, y);
		this.sprite.paint(graphics);
		this.sprite.setAnimation(3, true);
		this.sprite.setPosition(x + w, y);
		this.sprite.paint(graphics);
		this.sprite.setAnimation(4, true);
		this.sprite.setPosition(x, y + h);
		this.sprite.paint(graphics);
		this.sprite.setAnimation(5, true);
		this.sprite.setPosition(x + w, y + h);
		this.sprite.paint(graphics);
	}

	public final void update() {
		if (this.openStep < 4) {
			++this.openStep;
			return;
		}
		if (this.text != null && !this.text.pageMode) {
			// A line of 3 characters takes 4 updates, because partialChars must exceed the length
			// before the next line starts.
			++this.text.partialChars;
			if (this.text.partialChars > this.text.lines[this.text.topLine + this.text.visibleLines]
					.length()) {
				this.text.partialChars = 0;
				++this.text.visibleLines;
				// Typing stops once the page holds linesPerPage lines or the text has no more
				// lines.
				if (this.text.visibleLines >= this.text.linesPerPage || this.text.topLine
						+ this.text.visibleLines >= this.text.lines.length) {
					this.text.pageMode = true;
				}
			}
		}
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void onKey(final int key) {
		if (this.openStep < 4) {
			return;
		}
		final TextPager pager = this.text;
		switch (key) {
		// fire or the 5 key: finish the page or turn to the next one
		case -5:
		case Canvas.KEY_NUM5:
			if (pager.linesPerPage <= 0) {
				pager.finished = true;
				break;
			}
			if (pager.pageMode) {
				if (pager.topLine + pager.linesPerPage >= pager.lines.length) {
					pager.finished = true;
				} else {
					pager.topLine += pager.linesPerPage;
				}
				pager.pageMode = false;
				pager.partialChars = 0;
				pager.visibleLines = 0;
				break;
			}
			// Skips the typing and shows the whole page, clamped at the end of the text: 10 lines
			// with topLine 8 and 4 lines per page shows 2.
			pager.visibleLines = pager.linesPerPage;
			if (pager.visibleLines + pager.topLine > pager.lines.length) {
				pager.visibleLines = pager.lines.length - pager.topLine;
			}
			pager.partialChars = 0;
			pager.pageMode = true;
			break;
		default:
			break;
		}
		if (this.text.finished) {
			this.finished = true;
			this.text = null;
		}
	}
}
