package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font drawn from one PNG strip.
 *
 * The strip is one row of cells, each glyphWidth x glyphHeight pixels: glyph i (the character at
 * charset[i]) is the cell at x = i * glyphWidth, y = 0. Every character advances by glyphWidth;
 * a character that is not in the charset leaves its cell blank.
 */
public final class DigitFont {
	private char[] charset;
	private int glyphWidth;
	private int glyphHeight;
	private Image image;

	public DigitFont(char[] charset, int glyphWidth, int glyphHeight, String imagePath) {
		this.charset = charset;
		this.glyphWidth = glyphWidth;
		this.glyphHeight = glyphHeight;
		this.image = MainCanvas.loadImage(imagePath);
	}

	/**
	 * Draws text with the Graphics anchor anchor1 | anchor2 (0 means top-left).
	 */
	public final void drawString(Graphics g, String text, int x, int y, int anchor1, int anchor2) {
		int anchor = anchor1 | anchor2;
		// Every character advances glyphWidth, found in the charset or not.
		int width = text.length() * glyphWidth;
		// RIGHT wins over HCENTER and BOTTOM over VCENTER; any other anchor is drawn as top-left.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= glyphHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= glyphHeight / 2;
		}
		for (int i = 0; i < text.length(); i++) {
			// The first match in the charset is drawn; a character with none leaves a blank cell.
			for (int k = 0; k < charset.length; k++) {
				if (charset[k] == text.charAt(i)) {
					g.drawRegion(image, k * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * glyphWidth, y,
							Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
	}

	public final void release() {
		MainCanvas.releaseImage(image, true);
		image = null;
	}
}
