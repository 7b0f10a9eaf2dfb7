/*
 * Moves a digit from 0 to 4 along a particle aimed at a random point, wrapping at the edges of the
 * 240 by 320 area. Nothing moves or draws until reset sets state 2, and each wrap restores the
 * velocity recorded right after aimAt.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class BouncingCounter implements GameObject {
	/**
	 * Shared by all counters and built by the first constructor call.
	 */
	private static DigitFont font;

	private Particle body;
	private int spawnX, spawnY;
	private int targetX, targetY;
	private int speed;
	private int initialVx, initialVy;
	private int state;
	private boolean reversed = true;
	private static Random random;

	private int index;

	public BouncingCounter(int index) {
		// Kept in 0 to 4 so the drawn digit is one of the five characters the font holds.
		this.index = index % 5;
		this.state = 0;
		this.body = new Particle();
		this.reversed = false;
		if (random == null) {
			random = new Random();
		}
		if (font == null) {
			font = new DigitFont(new char[] { '0', '1', '2', '3', '4' }, 5, 5,
					(new StringBuffer()).append("/").append(MainCanvas.toHex(33554595)).append(".png").toString());
		}
	}

	public final void reset() {
		int offset = randomInt(30);
		spawnX = randomInt(240) + 30;
		spawnY = randomInt(320) + 1;
		body.x = spawnX;
		body.y = spawnY;
		targetX = spawnX - 30;
		// Target lies on the line y = -x + offset, e.g. spawnX 100 gives targetX 70 and targetY
		// between -70 and -41.
		targetY = -1 * targetX + offset;
		// Higher indices move faster: index 2 gives speed 800 to 849, and vx (2<<2)*20+20 = 180.
		speed = randomInt(50) + 200 + 300 * index;
		int vx = (index << 2) * 20 + 20;
		if (reversed) {
			vx = -vx;
		}
		body.forceX = vx;
		body.aimAt(targetX, targetY, speed);
		this.initialVx = this.body.velX;
		this.initialVy = this.body.velY;
		this.state = 2;
	}

	public final void paint(Graphics g) {
		if (this.state == 2) {
			font.drawString(g, (new StringBuffer()).append("").append(index).toString(), body.x, body.y, Graphics.TOP, Graphics.LEFT);
		}
	}

	public final void update() {
		if (this.state == 2) {
			boolean wrapped;
			// Only one edge is handled per frame because the checks are chained.
			if (this.body.x < 0) {
				this.body.x = 240;
				wrapped = true;
			} else if (this.body.x > 240) {
				this.body.x = 0;
				wrapped = true;
			} else if (this.body.y < 0) {
				this.body.y = 320;
				wrapped = true;
			} else if (this.body.y > 320) {
				this.body.y = 0;
				wrapped = true;
			} else {
				wrapped = false;
			}
			if (wrapped) {
				this.body.velX = this.initialVx;
				this.body.velY = this.initialVy;
			}
			this.body.advance();
		}
	}

	public final void release() {
	}

	/**
	 * The remainder lies strictly between -bound and bound, so the result is 0 to bound-1.
	 */
	private static int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}
}
