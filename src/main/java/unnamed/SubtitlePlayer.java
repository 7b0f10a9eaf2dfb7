/*
 * Plays a story as vertical text columns over a shadow image. start splits the story on '|' into
 * paragraphs; update reveals one character (mode 0) or one whole paragraph (mode 1) per step;
 * paint draws the finished columns right to left from the anchor. The first -7 key or tap on the
 * corner button jumps to the end and sets finishState to 0, and the next one clears running, which
 * the owner reads through isInactive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubtitlePlayer implements Fonts {

	private boolean running = false;

	private int anchorY;

	private int anchorX;

	private String[] paragraphs;

	private int charIndex = 0;

	private int paragraphIndex = 0;

	/**
	 * Starts at -1, so the first advance takes four update calls; later ones take three, as delay
	 * runs 0, 1, 2 against delayLength 2.
	 */
	private int delay = -1;

	private int delayLength;

	private byte mode;

	private int finishState;

	private Image shadow = null;

	/**
	 * One full-width glyph plus 6 px; paragraph i is drawn i steps left of anchorX.
	 */
	private static final int COLUMN_STEP = Fonts.FONT.charWidth('一') + 6;

	public SubtitlePlayer() {
		finishState = -1;
	}

	public final void paint(Graphics g) {
		if (running) {
			g.drawImage(shadow, 0, 0, Graphics.TOP | Graphics.LEFT);

			for (int i = 0; i < paragraphIndex; i++) {
				final char[] chars = paragraphs[i].toCharArray();
				drawText(chars, 20, anchorX - (i * COLUMN_STEP), anchorY, g);
			}

			char[] chars = null;
			if (mode == 1) {
				chars = paragraphs[paragraphIndex].toCharArray();
			} else if (mode == 0) {
				// Shows the first charIndex + 1 characters, so the first one appears before any
				// update.
				chars = new char[charIndex + 1];
				final char[] source = paragraphs[paragraphIndex].toCharArray();
				System.arraycopy(source, 0, chars, 0, chars.length);

			}
			drawText(chars, 20, anchorX - (paragraphIndex * COLUMN_STEP), anchorY, g);
			// finishState stays -1 while text is still playing and becomes 0 once it has finished,
			// which changes the button label.
			if (finishState == -1) {
				MainCanvas.drawOutlinedText(g, "快进", 240, 320, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				MainCanvas.drawOutlinedText(g, "跳过", 240, 320, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	// 竖排绘制一列文字，每个字向下偏移20像素
	private static void drawText(char[] chars, int fontHeight, int x, int y, Graphics g) {
		for (int i = 0; i < chars.length; i++) {
			MainCanvas.drawOutlinedText(g, "" + chars[i], x, y + i * 20, 16777215, 0, Graphics.TOP | Graphics.LEFT);

		}

	}

	public final void update() {
		if (running && (finishState == -1)) {
			switch (mode) {

			case 0:
				if (delay == delayLength) {
					charIndex++;
					delay = 0;
					if (charIndex >= paragraphs[paragraphIndex].length()) {
						paragraphIndex++;
						if (paragraphIndex >= paragraphs.length) {
							finishState = 0;
							// Stepping both indexes back leaves them on the last character of the
							// last paragraph, which paint then copies whole; a 4-character final
							// paragraph ends with charIndex 3.
							paragraphIndex--;
							charIndex--;
							break;
						}
						charIndex = 0;
					}
				} else {
					delay++;
				}
				break;

			case 1:
				if (delay == delayLength) {
					paragraphIndex++;
					delay = 0;
					if (paragraphIndex >= paragraphs.length) {
						finishState = 0;
						paragraphIndex--;
					}
				} else {
					delay++;
				}
				break;

			default:
				break;

			}
		}
	}

	public final void start(String story, int x, int y, byte mode) {
		anchorX = x;
		anchorY = y;
		paragraphs = MainCanvas.splitString(story, '|');
		delayLength = 2;
		running = true;
		this.mode = mode;
		// 背景图
		shadow = MainCanvas.createColorImage(0, 240, 320, 127);
	}

	public final boolean isInactive() {
		return !running;
	}

	public final void release() {
		shadow = null;
		paragraphs = null;
	}

	public final void onKey(int keyCode) {
		if (running && (finishState == -1)) {
			if (keyCode == -7) {
				// Sets the same end indexes update reaches, so paint shows all the text at once.
				paragraphIndex = paragraphs.length - 1;
				charIndex = paragraphs[paragraphIndex].length() - 1;
				finishState = 0;
			}
		} else {
			if (keyCode == -7) {
				running = false;
			}
		}
	}

	public final void onPointer() {
		if (running && (finishState == -1)) {
			// The same corner box serves both the skip and the close tap.
			if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				paragraphIndex = paragraphs.length - 1;
				charIndex = paragraphs[paragraphIndex].length() - 1;
				finishState = 0;
			}
		} else {
			if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				running = false;
			}
		}
	}

}
