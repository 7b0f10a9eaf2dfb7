package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A 0 or 1 digit drifting across 240x320, wrapping at the edges with its start velocity.
 */
final class Petal implements GameObject
{
	private int offsetX;
	private int offsetY;

	private Particle position;

	private int phase;

	private int speed;
	private int startX;
	private int startY;
	private int homeX;
	private int homeY;
	private int colorIndex;
	private static DigitFont font;
	private static Random rng;

	public Petal(int colorIndex)
	{
		// Reduced to 0 or 1 (-1 for negative input). It picks the digit drawn and adds 100 to
		// speed for 1.
		this.colorIndex = colorIndex % 2;

		this.phase = 0;

		this.position = (new Particle());

		if (rng == null)
		{
			rng = new Random();
		}

		if (font == null)
		{
			// Glyphs for 0 and 1 only, in 8x11 cells.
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

		// x 30..269 and y 1..320, so a petal can start past the right edge.
		this.startX = (randomBelow(240) + 30);
		this.startY = (randomBelow(320) + 1);

		this.position.x = this.startX;
		this.position.y = this.startY;

		this.offsetX = (this.startX - 240);
		this.offsetY = (0 * this.offsetX + (this.startY - 320));
		// 200..249 for digit 0, 300..349 for digit 1.
		this.speed = (randomBelow(50) + 200 + 100 * this.colorIndex);

		this.position.aimAt(this.offsetX, this.offsetY, this.speed);

		this.homeX = this.position.velX;

		this.homeY = this.position.velY;

		this.phase = 2;
	}

	public final void update()
	{
		if (this.phase == 2)
		{
			boolean shouldReset = false;

			// Wraps at most one axis per frame and restores the start velocity.
			if (this.position.x < 0)
			{
				this.position.x = 240;
				shouldReset = true;
			}
			else if (this.position.x > 240)
			{
				this.position.x = 0;
				shouldReset = true;
			}
			else if (this.position.y < 0)
			{
				this.position.y = 320;
				shouldReset = true;
			}
			else if (this.position.y > 320)
			{
				this.position.y = 0;
				shouldReset = true;
			}

			if (shouldReset)
			{
				this.position.velX = this.homeX;
				this.position.velY = this.homeY;
			}

			this.position.advance();
		}
	}

	/**
	 * 0..max-1, since the remainder's magnitude is below max.
	 */
	private static int randomBelow(int max)
	{
		return Math.abs(rng.nextInt() % max);
	}

	public final void paint(Graphics g)
	{
		// Nothing is drawn until reset has run.
		if (this.phase == 2)
			font.drawString(g, "" + this.colorIndex, this.position.x, this.position.y, 16, 4);
	}
}
