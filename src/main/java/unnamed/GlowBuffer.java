package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An ARGB pixel buffer drawn over the whole screen.
 */
final class GlowBuffer {
    int[] pixels;
    int width;
    int height;

    GlowBuffer(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics g) {
        // The scan length is the width, so pixels holds width * height values, row after row.
        g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
    }
}
