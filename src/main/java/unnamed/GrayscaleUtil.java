/*
 * Returns a new image in which each pixel's red, green and blue channels are replaced by the
 * weighted sum 0.299 R + 0.587 G + 0.114 B, and alpha is kept.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GrayscaleUtil {
	public static Image toGrayscale(Image src) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] buffer = new int[src.getWidth() * src.getHeight()];
		src.getRGB(buffer, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				int argb = buffer[index];
				// Shifting right and back left keeps only the alpha byte, and any sign bits from
				// the right shift are pushed out again. For example, opaque red 0xFFFF0000 gives
				// avg 76, so the pixel becomes 0xFF4C4C4C.
				int a = (argb >> 24) << 24;
				int r = (argb >> 16) & 255;
				int g = (argb >> 8) & 255;
				int b = argb & 255;
				int avg = (int) (0.299 * r + 0.587 * g + 0.114 * b);
				buffer[index] = a | (avg << 16) | (avg << 8) | avg;
			}
		}

		// true makes the new image use the kept alpha values.
		return Image.createRGBImage(buffer, width, height, true);
	}
}
