/*
 * Draws a short slanted line at a particle aimed from a random start toward y 320, fifty pixels to
 * its left, wrapping at the 240 by 320 borders. reset picks the start, speed and forces and
 * records the velocity that each wrap restores; update and paint act only after reset sets state
 * 2.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Streak implements GameObject {
	private Particle motion;
	private int startX, startY;
	private int leftX, endY;
	private int speed;
	private int initialVx, initialVy;
	private int state;
	private int color;
	private static Random random;

	public Streak(int index) {
		this.state = 0;
		this.color = 16777215;
		this.motion = new Particle();
		if (random == null) {
			random = new java.util.Random();
		}
	}

	public final void reset() {
		this.startX = randomInt(240) + 1;
		this.startY = randomInt(320) + 1;
		this.motion.x = this.startX;
		this.motion.y = this.startY;
		this.leftX = this.startX - 50;
		this.endY = 320;
		// Speed 1500 to 2999; forceX -2 to -41 and forceY 10 to 19.
		this.speed = randomInt(1500) + 1500;
		this.motion.forceX = -2 - randomInt(40);
		this.motion.forceY = randomInt(10) + 10;
		this.motion.aimAt(this.leftX, this.endY, this.speed);
		this.initialVx = this.motion.velX;
		this.initialVy = this.motion.velY;
		this.state = 2;
	}

	public final void paint(Graphics g) {
		if (this.state == 2) {
			g.setColor(this.color);
			// The segment runs 2 pixels left and 10 down from the particle.
			g.drawLine(this.motion.x, this.motion.y, this.motion.x - 2,
					this.motion.y + 10);
		}
	}

	public final void update() {
		if (this.state == 2) {
			boolean wrapped;
			// Chained checks fix at most one edge per frame.
			if (this.motion.x < 0) {
				this.motion.x = 240;
				wrapped = true;
			} else if (this.motion.x > 240) {
				this.motion.x = 0;
				wrapped = true;
			} else if (this.motion.y < 0) {
				this.motion.y = 320;
				wrapped = true;
			} else if (this.motion.y > 320) {
				this.motion.y = 0;
				wrapped = true;
			} else {
				wrapped = false;
			}
			if (wrapped) {
				this.motion.velX = this.initialVx;
				this.motion.velY = this.initialVy;
			}
			this.motion.advance();
		}
	}

	public final void release() {
	}

	/**
	 * Gives 0 to bound-1.
	 */
	private static int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}
}
