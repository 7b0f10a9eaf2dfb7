package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: frames cut from one image, grouped into actions.
 *
 * MainCanvas.loadSprite builds a template with new Sprite(name), which reads the .sprite resource
 * and holds no image; every user then makes new Sprite(template, image), which shares the
 * template's tables and keeps its own image, position, action, frame, loop and finished state.
 *
 * The .sprite format, little-endian:
 *   u16 moduleCount, then per module  s16 x, s16 y, s16 w, s16 h     (a region of the image)
 *   u16 frameCount,  then per frame   u16 partCount, then per part
 *                                     s16 module, s16 dx, s16 dy, u8 flags
 *   u16 actionCount, then per action  u16 length, then length x u16 frame id
 * A part is its module's region placed at (dx, dy) from the anchor; flags 1 marks a layout
 * rectangle that is not drawn. Part i of the current frame is rectangle i (getX(i) ...).
 * An action shows one frame id per step; a frame held longer is listed again.
 *
 * frameData[f] is frame f as read: 8 header ints (part count, then the bounding box left, top,
 * right, bottom of the drawn parts, then 3 zeros), then 4 ints per part: module, dx, dy, flags.
 */
public final class Sprite {
	String spriteKey;
	Image image;
	int frameCount;
	int[][] frameData;
	private int[][] modules;
	private int[][] actions;
	boolean finished;
	private boolean loop = true;
	private int action;
	private int frame;
	private int x;
	private int y;

	public Sprite(String name) {
		spriteKey = name;
		byte[] data = MainCanvas.readResourceBytes(name);
		// A one-element array, so the readers can move a cursor shared with this method.
		int[] pos = new int[1];
		modules = new int[readU16(data, pos)][4];
		for (int i = 0; i < modules.length; i++) {
			for (int k = 0; k < 4; k++) {
				modules[i][k] = readS16(data, pos);
			}
		}
		frameCount = readU16(data, pos);
		frameData = new int[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			int parts = readU16(data, pos);
			int[] row = new int[8 + parts * 4];
			row[0] = parts;
			// The box starts inverted, so the first drawn part sets all four edges.
			row[1] = row[2] = Integer.MAX_VALUE;
			row[3] = row[4] = Integer.MIN_VALUE;
			for (int p = 0; p < parts; p++) {
				int at = 8 + p * 4;
				row[at] = readS16(data, pos);
				row[at + 1] = readS16(data, pos);
				row[at + 2] = readS16(data, pos);
				// flags is one unsigned byte.
				row[at + 3] = data[pos[0]++] & 0xFF;
				// Layout rectangles (flag 1) do not widen the box.
				if ((row[at + 3] & 1) == 0) {
					int[] m = modules[row[at]];
					row[1] = Math.min(row[1], row[at + 1]);
					row[2] = Math.min(row[2], row[at + 2]);
					// Right and bottom add the module's size: a part at dx -8 with a 16-wide
					// module spans -8 to 8.
					row[3] = Math.max(row[3], row[at + 1] + m[2]);
					row[4] = Math.max(row[4], row[at + 2] + m[3]);
				}
			}
			// With no drawn part left is still MAX_VALUE and right MIN_VALUE; the box becomes all
			// zeros.
			if (row[1] > row[3]) {
				row[1] = row[2] = row[3] = row[4] = 0;
			}
			frameData[f] = row;
		}
		actions = new int[readU16(data, pos)][];
		for (int a = 0; a < actions.length; a++) {
			actions[a] = new int[readU16(data, pos)];
			for (int i = 0; i < actions[a].length; i++) {
				actions[a][i] = readU16(data, pos);
			}
		}
	}

	public Sprite(Sprite template, Image img) {
		spriteKey = template.spriteKey;
		frameCount = template.frameCount;
		// The tables are shared, not copied: a change to one frame row shows in every sprite of
		// the template.
		frameData = template.frameData;
		modules = template.modules;
		actions = template.actions;
		image = img;
	}

	private static int readU16(byte[] data, int[] pos) {
		byte[] half = { data[pos[0]], data[pos[0] + 1] };
		pos[0] += 2;
		return MainCanvas.bytesToShort(half);
	}

	private static int readS16(byte[] data, int[] pos) {
		// The cast sign-extends: bytes that give 0xFFF0 read as -16.
		return (short) readU16(data, pos);
	}

	/**
	 * Selects an action. With reset, or when the action changes, it starts again from its first
	 * frame and is no longer finished.
	 */
	public final void setAnimation(int a, boolean reset) {
		// Calling again with the same action and no reset keeps the frame and the finished state,
		// so it can be called every tick.
		if (reset || a != action) {
			action = a;
			frame = 0;
			finished = false;
		}
	}

	public final int getAction() {
		return action;
	}

	/**
	 * index must be below getFrameCount(), or painting and the box getters fail.
	 */
	public final void setFrame(int index) {
		frame = index;
	}

	public final int getFrame() {
		return frame;
	}

	/**
	 * One step of the current action. Stepping past the last frame wraps to the first when
	 * looping; otherwise the last frame stays and the action is finished.
	 */
	public final void nextFrame() {
		// A non-looping action stays on its last frame and sets finished on every later call.
		if (frame + 1 < actions[action].length) {
			frame++;
		} else if (loop) {
			frame = 0;
		} else {
			finished = true;
		}
	}

	public final int getFrameCount() {
		return actions[action].length;
	}

	public final int getFrameCount(int a) {
		return actions[a].length;
	}

	public final void setLoop(boolean value) {
		loop = value;
	}

	public final void setPosition(int px, int py) {
		x = px;
		y = py;
	}

	private int[] current() {
		// frame is a step of the action; the action maps it to a frame id.
		return frameData[actions[action][frame]];
	}

	public final void paint(Graphics g) {
		paintFrame(g, actions[action][frame], x, y);
	}

	/** Draws the current frame at (px, py); the stored position stays. */
	public final void paint(Graphics g, int px, int py) {
		paintFrame(g, actions[action][frame], px, py);
	}

	public final void paintFrame(Graphics g, int f, int px, int py) {
		int[] row = frameData[f];
		for (int p = 0; p < row[0]; p++) {
			int at = 8 + p * 4;
			if ((row[at + 3] & 1) == 0) {
				int[] m = modules[row[at]];
				// Parts are drawn untransformed, top-left at the position plus (dx, dy).
				g.drawRegion(image, m[0], m[1], m[2], m[3], 0, px + row[at + 1], py + row[at + 2], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final int getX() {
		return x + current()[1];
	}

	public final int getY() {
		return y + current()[2];
	}

	public final int getRight() {
		return x + current()[3];
	}

	public final int getBottom() {
		return y + current()[4];
	}

	public final int getWidth() {
		return current()[3] - current()[1];
	}

	public final int getHeight() {
		return current()[4] - current()[2];
	}

	/** Rectangle i of the current frame, at the sprite's position. */
	public final int getX(int i) {
		// i counts layout and drawn parts alike and must be below the frame's part count.
		return x + current()[8 + i * 4 + 1];
	}

	public final int getY(int i) {
		return y + current()[8 + i * 4 + 2];
	}

	public final int getWidth(int i) {
		return modules[current()[8 + i * 4]][2];
	}

	public final int getHeight(int i) {
		return modules[current()[8 + i * 4]][3];
	}
}
