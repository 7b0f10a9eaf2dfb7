/*
 * Scatters copies of one image over an area and drifts them left 3 pixels per scroll call, sending
 * each one that leaves the left edge back to the right edge at a new random height.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScatteredImages {
	private int[][] positions;
	private int areaWidth;
	private int areaHeight;
	private Image image;
	private Random random;
	private int scrollSpeed;

	public ScatteredImages(int count, int width, int height, Image image) {
		this.scrollSpeed = -3;
		this.random = new Random();
		this.positions = new int[count][2];
		for (int i = 0; i < count; ++i) {
			this.positions[i][0] = Math.abs(this.random.nextInt() % width);
			// Heights are 0 to height-imageHeight-1 so every copy fits vertically; height must
			// exceed the image height, since a zero divisor throws.
			this.positions[i][1] = Math.abs(this.random.nextInt() % (height - image.getHeight()));
		}
		this.areaWidth = width;
		this.areaHeight = height;
		this.image = image;
	}

	public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
		for (int i = 0; i < this.positions.length; ++i) {
			// Positions are relative to the area, so the offsets shift all copies as a group.
			graphics.drawImage(this.image, this.positions[i][0] + offsetX, this.positions[i][1] + offsetY, 0);
		}
	}

	public final void scroll() {
		for (int i = 0; i < this.positions.length; ++i) {
			this.positions[i][0] += this.scrollSpeed;
			// once fully off the left edge, re-enter from the right at a new height
			if (this.positions[i][0] < -this.image.getWidth()) {
				this.positions[i][0] = this.areaWidth;
				this.positions[i][1] = Math.abs(this.random.nextInt() % (this.areaHeight - this.image.getHeight()));
			}
		}
	}
}
