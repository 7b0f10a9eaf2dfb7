/*
 * A plain mutable rectangle of x, y, width and height; the no-argument constructor leaves all four
 * at zero.
 */
package unnamed;

public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
		super();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
