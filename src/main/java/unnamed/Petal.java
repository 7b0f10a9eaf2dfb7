/*
 * Animates one 0 or 1 glyph drifting across a 240x320 area and wrapping at its edges. A DigitFont
 * and a Random are created by the first constructor and shared by all instances. reset picks a
 * random start, aims the Particle, records its velocity and sets phase 2; update and paint act
 * only in that phase, so a Petal stays idle until reset.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Petal implements GameObject
{
	private int targetX;
	private int targetY;

	private Particle position;

	private int phase;

	private int speed;
	private int startX;
	private int startY;
	private int startVelX;
	private int startVelY;
	private int digit;
	private static DigitFont font;
	private static Random rng;

	public Petal(int digit)
	{
		// Only the parity is kept, so the glyph is 0 or 1 for non-negative input.
		this.digit = digit % 2;

		this.phase = 0;

		this.position = (new Particle());

		if (rng == null)
		{
			rng = new Random();
		}

		if (font == null)
		{
			font = new DigitFont("01".toCharArray(), 8, 11, "/" + MainCanvas.toHex(33554597) + ".png");
		}
	}

	public final void release()
	{
	}

	public final void reset()
	{
		// advances the generator; the value is not used
		randomBelow(30);

		// x in 30..269, y in 1..320.
		this.startX = (randomBelow(240) + 30);
		this.startY = (randomBelow(320) + 1);

		this.position.x = this.startX;
		this.position.y = this.startY;

		// The values passed to aimAt are the start point minus 240 and minus 320.
		this.targetX = (this.startX - 240);
		this.targetY = (0 * this.targetX + (this.startY - 320));
		// Speed is 200..249, plus 100 for digit 1.
		this.speed = (randomBelow(50) + 200 + 100 * this.digit);

		this.position.aimAt(this.targetX, this.targetY, this.speed);

		// Saved so each wrap restores the starting velocity.
		this.startVelX = this.position.velX;

		this.startVelY = this.position.velY;

		this.phase = 2;
	}

	public final void update()
	{
		if (this.phase == 2)
		{
			boolean wrapped = false;

			// The else-if chain handles one edge per update; an exit past a corner wraps the other
			// axis on the next call.
			if (this.position.x < 0)
			{
				this.position.x = 240;
				wrapped = true;
			}
			else if (this.position.x > 240)
			{
				this.position.x = 0;
				wrapped = true;
			}
			else if (this.position.y < 0)
			{
				this.position.y = 320;
				wrapped = true;
			}
			else if (this.position.y > 320)
			{
				this.position.y = 0;
				wrapped = true;
			}

			if (wrapped)
			{
				this.position.velX = this.startVelX;
				this.position.velY = this.startVelY;
			}

			this.position.advance();
		}
	}

	private static int randomBelow(int max)
	{
		// abs of a remainder in -(max - 1)..max - 1 gives 0..max - 1.
		return Math.abs(rng.nextInt() % max);
	}

	public final void paint(Graphics g)
	{
		if (this.phase == 2)
			font.drawString(g, "" + this.digit, this.position.x, this.position.y, Graphics.TOP, Graphics.LEFT);
	}
}
