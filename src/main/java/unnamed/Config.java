package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The fight's UI: its sprite sheets and the rectangles cut from them, the message box, the select
 * sound, and (per fight) the slot layout with the target cursor (Stage) and the turn marker
 * (SpriteState).
 * <p>
 * Sheets (sprite / png): frameSprite 10000b0 / 20000b0, the menus and frames (action 22: rectangle
 * 0 background, 1 frame, 2 cursor row); iconLarge 10000b1 / 20000b1, the panels; cellSprite
 * 10000b2 / 20000b2, a list row; defaultSprite 10000b3 / 20000b3, the turn marker (action 7). The
 * Stage sheet 1000083 / 2000083 holds the slot points in action 0 and the target cursor in action 1.
 */
final class Config {
	static Sprite frameSprite;
	static Sprite iconLarge;
	static Sprite cellSprite;
	static Sprite defaultSprite;
	static Rect background;
	static Rect frame;
	static Rect cursorFrame;
	private static String message;
	/** Ticks left for a message that does not wait; -1 while one waits for confirm. */
	private static int messageTicks;

	Stage stage;
	SpriteState marker;
	/** Whether the target cursor shows. */
	private boolean cursorShown;

	Config() {
		// The sheets are static and shared; release() nulls them, so a Config must be made before
		// they are used again.
		frameSprite = load(0x010000B0, 0x020000B0);
		iconLarge = load(0x010000B1, 0x020000B1);
		cellSprite = load(0x010000B2, 0x020000B2);
		defaultSprite = load(0x010000B3, 0x020000B3);
		Animator rects = new Animator(frameSprite);
		// Action 22 of the frame sheet holds the background, frame and cursor row rectangles, in
		// frames 0-2.
		rects.start(22);
		background = rects.frameRect(0);
		frame = rects.frameRect(1);
		cursorFrame = rects.frameRect(2);
		message = null;
		stage = new Stage(this);
		marker = new SpriteState(this);
		setCursorShown(this, false);
	}

	private static Sprite load(int spriteId, int imageId) {
		return new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(spriteId) + ".sprite"),
				MainCanvas.loadImage("/" + MainCanvas.toHex(imageId) + ".png"));
	}

	static void setCursorShown(Config config, boolean shown) {
		config.cursorShown = shown;
	}

	/**
	 * Fills rectangle r moved by dx, dy with the colour rgb.
	 */
	static void drawTinted(Rect r, int dx, int dy, int rgb, Graphics g) {
		g.setColor(rgb);
		g.fillRect(r.x + dx, r.y + dy, r.width, r.height);
	}

	/**
	 * Shows text in the fight's message box: until the next confirm when wait is set, otherwise for
	 * about two seconds.
	 */
	static void showMessage(String text, boolean wait) {
		message = text;
		// 20 ticks count down only while the message is drawn; -1 is never counted down, so it
		// stays until hideToast.
		messageTicks = wait ? -1 : 20;
	}

	static void hideToast() {
		message = null;
	}

	static void playSelectSound() {
		if (MainCanvas.volume > 0) {
			try {
				// volume runs from 1 up; any failure to play the tone is ignored so the fight goes
				// on.
				Manager.playTone(84, 80, MainCanvas.volume * 20);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws the target cursor at the selected slot and the message box.
	 */
	final void paint(Graphics g) {
		if (cursorShown) {
			int slot = stage.selectedIndex;
			// The cursor is drawn at the slot point plus the sheet's anchor offset, and animates
			// only while shown.
			stage.spriteView.paintAt(g, stage.spriteOffsets[slot][0] + stage.anchorOffset[0],
					stage.spriteOffsets[slot][1] + stage.anchorOffset[1]);
			stage.spriteView.advance();
		}
		if (message != null) {
			// The box is one text line plus 8 pixels high, with its bottom edge at y 200.
			int h = MainCanvas.lineHeight() + 8;
			g.setColor(0x00083241);
			g.fillRect(10, 200 - h, 220, h);
			g.setColor(0x00FFDE43);
			// Width 219 and height h - 1 put the outline on the filled area's last pixels.
			g.drawRect(10, 200 - h, 219, h - 1);
			g.drawString(message, 120, 204 - h, Graphics.TOP | Graphics.HCENTER);
			if (messageTicks > 0 && --messageTicks == 0) {
				message = null;
			}
		}
	}

	final void release() {
		MainCanvas.releaseSprite(stage.spriteSheet, true);
		MainCanvas.releaseSprite(frameSprite, true);
		MainCanvas.releaseSprite(iconLarge, true);
		MainCanvas.releaseSprite(cellSprite, true);
		MainCanvas.releaseSprite(defaultSprite, true);
		frameSprite = iconLarge = cellSprite = defaultSprite = null;
		message = null;
	}
}
