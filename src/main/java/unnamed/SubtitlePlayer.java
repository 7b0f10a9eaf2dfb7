package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a story as vertical columns, one paragraph per column, moving right to left, either a
 * character or a whole column at a time.
 */
public final class SubtitlePlayer implements Fonts {

	private boolean run = false;

	private int anchorY;

	private int anchorX;

	private String[] paragraphs;

	private int charIndex = 0;

	private int paragraphIndex = 0;

	private int delay = -1;

	private int delayLength;

	private byte modeFlag;

	private int skipTick;

	private Image shadow = null;

	/**
	 * A column step is one CJK glyph width plus 6 pixels of spacing.
	 */
	private static final int LINE_HEIGHT = Fonts.FONT.charWidth('一') + 6;

	public SubtitlePlayer() {
		skipTick = -1;
	}

	public final void paint(Graphics g) {
		if (run) {
			g.drawImage(shadow, 0, 0, 20);

			for (int i = 0; i < paragraphIndex; i++) {
				final char[] chars = paragraphs[i].toCharArray();
				drawText(chars, 20, anchorX - (i * LINE_HEIGHT), anchorY, g);
			}

			char[] chars = null;
			if (modeFlag == 1) {
				chars = paragraphs[paragraphIndex].toCharArray();
			} else if (modeFlag == 0) {
				// Mode 0 shows only the first charIndex+1 characters of the current paragraph, so
				// charIndex must stay below its length.
				chars = new char[charIndex + 1];
				final char[] source = paragraphs[paragraphIndex].toCharArray();
				System.arraycopy(source, 0, chars, 0, chars.length);

			}
			drawText(chars, 20, anchorX - (paragraphIndex * LINE_HEIGHT), anchorY, g);
			// skipTick stays -1 while text is still playing and becomes 0 once it has finished,
			// which changes the button label.
			if (skipTick == -1) {
				MainCanvas.drawOutlinedText(g, "快进", 240, 320, 16777215, 0, 40);
			} else {
				MainCanvas.drawOutlinedText(g, "跳过", 240, 320, 16777215, 0, 40);
			}
		}
	}

	// 竖排绘制一列文字，每个字向下偏移20像素
	private static void drawText(char[] chars, int fontHeight, int x, int y, Graphics g) {
		for (int i = 0; i < chars.length; i++) {
			String s = "" + chars[i];
			int cr = 16;
			int cc = 4;
			int cy = y + i * 20;
			int cx = x;
			MainCanvas.drawOutlinedText(g, s, cx, cy, 16777215, 0, 20);

		}

	}

	public final void update() {
		if (run && (skipTick == -1)) {
			switch (modeFlag) {

			case 0:
				// delayLength is 2, so a character or column advances on every third update.
				if (delay == delayLength) {
					charIndex++;
					delay = 0;
					if (charIndex >= paragraphs[paragraphIndex].length()) {
						paragraphIndex++;
						if (paragraphIndex >= paragraphs.length) {
							skipTick = 0;
							// Stepping back keeps both indices on the last valid character, so
							// paint does not index past the end.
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
						skipTick = 0;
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

	/**
	 * Paragraphs are separated by '|'; mode 0 types out one character at a time and mode 1 shows
	 * one column at a time.
	 */
	public final void start(String story, int anX, int anY, byte mode) {
		anchorX = anX;
		anchorY = anY;
		paragraphs = MainCanvas.splitString(story, '|');
		delayLength = 2;
		run = true;
		modeFlag = mode;
		// 背景图
		shadow = MainCanvas.createColorImage(0, 240, 320, 127);
	}

	public final boolean isInactive() {
		return !run;
	}

	public final void release() {
		shadow = null;
		paragraphs = null;
	}

	/**
	 * Key -7 skips to the end on the first press; a later press closes the player.
	 */
	public final void onKey(int keyCode) {
		if (run && (skipTick == -1)) {
			if (keyCode == -7) {
				paragraphIndex = paragraphs.length - 1;
				charIndex = paragraphs[paragraphIndex].length() - 1;
				skipTick = 0;
			}
		} else {
			if (keyCode == -7) {
				run = false;
			}
		}
	}

	public final void onPointer() {
		if (run && (skipTick == -1)) {
			if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				paragraphIndex = paragraphs.length - 1;
				charIndex = paragraphs[paragraphIndex].length() - 1;
				skipTick = 0;
			}
		} else {
			if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				run = false;
			}
		}
	}

}
