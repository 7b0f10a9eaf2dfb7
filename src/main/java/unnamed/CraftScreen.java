/*
 * Runs an in-game menu of six entries and four sub-screens, chosen by the screen field: 0 for the
 * menu, 2 for saving, 3 for reading a slot, 4 for help and 5 for sound. The constructor loads
 * every sprite, font and the help text. After that, handleKey and handleTouch change screen,
 * menuIndex, slotIndex, scrollOffset and the dialog flag, and paint draws whichever screen is
 * current from those fields. Most actions take two presses: the first sets confirmMessage and
 * confirmOpen, and a second press while the dialog is open does the work. Leaving is reported
 * through isExitRequested, saving and loading go through static MainCanvas state, and release
 * frees the assets afterwards.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The craft screen. */
public final class CraftScreen extends BaseScreen {

	/** The index of the current screen. */
	private int screen;

	/** The index of the current menu item. */
	private int menuIndex;

	/** The index of the current save slot. */
	private int slotIndex;

	/**
	 * The value indicating whether the craft screen was opened from the save menu in the game.
	 */
	private boolean openedFromGame = false;

	// The frame sequence indexes of the main sprite:
	/** The index of the idle frame sequence. */
	private int idleSequence = 50;

	/** The index of the menu frame sequence. */
	private int menuSequence = 51;

	/** The index of the save slot menu frame sequence. */
	private int slotSequence = 61;

	/** The index of the help screen frame sequence. */
	private int helpSequence = 62;

	/** The index of the zero frame. */
	private int zeroSequence = 0;

	/** The index of the background frame. */
	private int backgroundSequence = 1;

	/** The main sprite. */
	private Sprite mainSprite;

	/** The title sprite. */
	private Sprite titleSprite;

	/** The background sprite. */
	private Sprite backgroundSprite;

	/** The value indicating whether exit has been requested. */
	private boolean exitRequested;

	/** The text of the help screen. */
	private String helpText;

	/** An array of lines rendered on the help screen. */
	private Vector helpLines = new Vector();

	/** The x-coordinate of the help text. */
	private int textX;

	/** The y-coordinate of the help text. */
	private int textY;

	/** The width of the help text. */
	private int textWidth;

	/** The height of the help text. */
	private int textHeight;

	/** The number of characters that fit in a line of help text. */
	private int charsPerLine;

	/** The number of visible lines of help text. */
	private int visibleLines;

	/** The total number of lines of help text. */
	private int totalLines;

	/** The first visible line of help text. */
	private int scrollOffset;

	/** The height of the scroll bar thumb. */
	private int thumbHeight = 7;

	/** An array storing the statistics of saved games. */
	private int[][] saveSlotInfo;

	/** The save slot labels. */
	private String[] slotLabels;

	/** The font used to paint the save slot labels. */
	private DigitFont slotFont;

	/** The font used to paint the numbers on save slots. */
	private DigitFont numberFont;

	/** The value indicating whether a confirmation dialog is opened. */
	private boolean confirmOpen;

	/** The message of the confirmation dialog. */
	private String confirmMessage;

	/** The volume slider image. */
	private Image soundImage;

	/** The volume decrease and increase buttons. */
	private Sprite volumeArrows;

	/** The sprite frame used to render confirmation dialogs. */
	private Sprite dialogSprite;

	/** The height of the last confirmation dialog that was rendered. */
	private int dialogHeight;

	/** A counter that cycles {@code [0..1000]}. */
	private int animTick = 0;

	/** Creates a craft screen object. */
	public CraftScreen() {

		// The help file is decoded as UTF-8; if that encoding is unsupported the exception is only
		// printed and construction continues.
		try {
			this.helpText = new String(MainCanvas.readResourceBytes("/help.date"), "utf-8");
		} catch (UnsupportedEncodingException error) {
			error.printStackTrace();
		}

		// Menu entries are numbered 1 to 6, and the key and touch handlers keep menuIndex inside
		// that range, so it starts on the first entry rather than 0.
		this.menuIndex = 1;

		// Each sprite pairs a frame-definition file with a sheet image, and both file names are
		// built from hexadecimal ids.
		this.mainSprite = new Sprite(
			MainCanvas.loadSprite("/" + MainCanvas.toHex(16777224) + ".sprite"),
			MainCanvas.loadImage("/" + MainCanvas.toHex(33554451) + ".png"));

		this.titleSprite = new Sprite(
			MainCanvas.loadSprite("/" + MainCanvas.toHex(16777234) + ".sprite"),
			MainCanvas.loadImage("/" + MainCanvas.toHex(33554454) + ".png"));

		this.backgroundSprite = new Sprite(
			MainCanvas.loadSprite("/" + MainCanvas.toHex(16777246) + ".sprite"),
			MainCanvas.loadImage("/" + MainCanvas.toHex(33554466) + ".png"));

		// The help sequence is selected first so that the rectangle lookups below read the help
		// screen's layout boxes.
		this.mainSprite.setAnimation(this.helpSequence, true);

		// Initialize the help text fields.
		this.textX = this.mainSprite.getX(2);
		// The first text line is kept for the title that paint draws at textY minus one line
		// height, so the text starts one line lower and the usable height shrinks by the same
		// amount.
		this.textY = this.mainSprite.getY(2) + MainCanvas.lineHeight();
		this.textWidth = this.mainSprite.getWidth(2);
		this.textHeight = this.mainSprite.getHeight(2) - MainCanvas.lineHeight();
		// Dividing by the width of one CJK character gives how many such characters fit on a line;
		// for example, a width of 180 and a glyph width of 12 give 15.
		this.charsPerLine = this.textWidth / Fonts.FONT.charWidth('\u957f');
		// Whole lines only: a height of 150 with a line height of 16 gives 9 visible lines.
		this.visibleLines = this.textHeight / MainCanvas.lineHeight();
		// Wrapping must run before the clamp below because it sets totalLines.
		this.wrapHelpText();

		// After this step visibleLines is never larger than totalLines, so paint's loop over
		// scrollOffset to scrollOffset plus visibleLines stays inside helpLines. For example, 4
		// wrapped lines with room for 9 give visibleLines 4.
		if (this.totalLines > this.visibleLines) {
			this.visibleLines = this.textHeight / MainCanvas.lineHeight();
		} else {
			this.visibleLines = this.totalLines;
		}

		// Allocate the save slot arrays.
		this.saveSlotInfo = new int[3][5];
		// There are three slots, and each stats row holds five ints: drawSaveSlots prints indexes
		// 0 to 2 joined by slashes and 3 and 4 joined by a colon. Rows are later replaced by
		// whatever readSlotStats returns, and null marks an empty slot.
		this.slotLabels = new String[3];

		// Load the font used to render the save slot labels.
		this.slotFont = new DigitFont(
			GameContext.loadText("/" + MainCanvas.toHex(301989900) + ".tbl").toCharArray(),
			13,
			13,
			"/" + MainCanvas.toHex(301989899) + ".png");

		// Each glyph is 6 pixels wide, which is the width drawSaveSlots assumes when it centres
		// the stats string.
		this.numberFont = new DigitFont(
			"0123456789%:/".toCharArray(),
			6,
			8,
			"/" + MainCanvas.toHex(301989889) + ".png");

		// The image holds two stacked halves: the top is the empty track and the bottom is the
		// filled bar that paint crops to the current volume.
		this.soundImage = MainCanvas.loadImage("/" + MainCanvas.toHex(301989894) + ".png");

		// Load the volume decrease and increase buttons.
		this.volumeArrows = new Sprite(
			MainCanvas.loadSprite("/" + MainCanvas.toHex(16777379) + ".sprite"),
			MainCanvas.loadImage("/" + MainCanvas.toHex(33554602) + ".png"));

		// Animation 0 of this sprite is the dialog's title bar and animation 1 is its button bar,
		// as drawConfirmDialog uses them.
		this.dialogSprite = new Sprite(
			MainCanvas.loadSprite("/" + MainCanvas.toHex(16777235) + ".sprite"),
			MainCanvas.loadImage("/" + MainCanvas.toHex(33554455) + ".png"));

	}

	/** Releases resources associated with this craft screen. */
	public final void release() {

		// After release, helpLines, saveSlotInfo, slotLabels and both fonts are null, so paint and
		// the input handlers must not be called on this object again.
		MainCanvas.releaseSprite(this.mainSprite, true);
		MainCanvas.releaseSprite(this.titleSprite, true);
		MainCanvas.releaseSprite(this.backgroundSprite, true);
		MainCanvas.releaseSprite(this.volumeArrows, true);

		this.helpText = null;
		this.helpLines = null;
		this.saveSlotInfo = null;
		this.slotLabels = null;

		// The font fields are null-checked before release, so reaching this point with a font
		// already cleared does not fail.
		if (this.slotFont != null) {
			this.slotFont.release();
			this.slotFont = null;
		}

		if (this.numberFont != null) {
			this.numberFont.release();
			this.numberFont = null;
		}

		this.confirmMessage = null;

		MainCanvas.releaseImage(this.soundImage, true);
		this.soundImage = null;
		MainCanvas.releaseSprite(this.dialogSprite, true);

	}

	/** Returns whether exit has been requested. */
	public final boolean isExitRequested() {
		return this.exitRequested;
	}

	/** Paints the save slots of the craft screen. */
	private void drawSaveSlots(Graphics graphics) {

		this.mainSprite.getY(0);

		// saveSlotInfo is only null after release, in which case nothing is drawn.
		if (this.saveSlotInfo == null) {
			return;
		}

		// Draw the filled and empty save slots.
		for (
			int slot = 0;
				slot < 3;
				slot++) {

			// A non-null row is an occupied slot that shows its label and stats; a null row draws
			// the empty placeholder instead.
			if (this.saveSlotInfo[slot] != null) {

				String stats;

				// The value at index 4 gets a leading zero below 10, so {1,2,3,4,7} prints as
				// "1/2/3 4:07" while {1,2,3,4,12} prints as "1/2/3 4:12".
				if (saveSlotInfo[slot][4] > 9) {

					stats =
						new StringBuffer()
							.append(this.saveSlotInfo[slot][0])
							.append("/")
							.append(this.saveSlotInfo[slot][1])
							.append("/")
							.append(this.saveSlotInfo[slot][2])
							.append(" ")
							.append(this.saveSlotInfo[slot][3])
							.append(":")
							.append(this.saveSlotInfo[slot][4])
							.toString();

				} else {

					stats =
						new StringBuffer()
							.append(this.saveSlotInfo[slot][0])
							.append("/")
							.append(this.saveSlotInfo[slot][1])
							.append("/")
							.append(this.saveSlotInfo[slot][2])
							.append(" ")
							.append(this.saveSlotInfo[slot][3])
							.append(":")
							.append("0")
							.append(this.saveSlotInfo[slot][4])
							.toString();

				}

				// The label is centred across the 240-pixel width at 13 pixels per character, so a
				// 5-character label starts at (240-65)/2 = 87. Slots are spaced 55 pixels apart
				// starting at y 90.
				if (this.slotLabels[slot] != null) {
					this.slotFont.drawString(
						graphics,
						this.slotLabels[slot],
						(240 - this.slotLabels[slot].length() * 13) / 2,
						90 + slot * 55,
						Graphics.LEFT,
						Graphics.TOP);
				}

				// The stats are centred at 6 pixels per character, 25 pixels below the label;
				// "1/2/3 4:07" is 10 characters and starts at (240-60)/2 = 90.
				this.numberFont.drawString(
					graphics,
					stats,
					(240 - stats.length() * 6) / 2,
					115 + slot * 55,
					Graphics.LEFT,
					Graphics.TOP);

			} else {

				// Paint an empty save slot.
				graphics.setColor(0xffffff);
				// An empty slot shows a fixed label followed by its one-based number, centred
				// using the system font's measured width.
				graphics.drawString(
					new StringBuffer("\u5b58\u6863").append(slot + 1).toString(),
					(240 -
						Fonts.FONT.stringWidth(
							new StringBuffer("\u5b58\u6863").append(slot + 1).toString()))
							/ 2,
					85 + slot * 55,
					0);

				// The blank placeholder is drawn in the highlight colour 20 pixels below the
				// label.
				graphics.setColor(0xffcc42);
				graphics.drawString(
					"_ _ / _ _",
					(240 - Fonts.FONT.stringWidth("_ _ / _ _")) / 2,
					105 + slot * 55,
					0);

			}

		}

	}

	/** Splits the help text into visible lines. */
	private void wrapHelpText() {

		// The list is cleared first so that a repeated call rebuilds it rather than appending
		// duplicate lines.
		this.helpLines.removeAllElements();

		// The '|' character separates paragraphs, and each paragraph is wrapped on its own, so
		// every paragraph starts on a fresh line.
		String[] paragraphs = MainCanvas.splitString(helpText, '|');

		for (int paragraph = 0; paragraph < paragraphs.length; paragraph++) {

			String[] lines =
				MainCanvas.wrapTextToWidth(
					Fonts.FONT,
					paragraphs[paragraph],
					this.textWidth);

			for (
				int line = 0;
					line < lines.length;
					line++) {
				this.helpLines.addElement(lines[line]);
			}

		}

		// totalLines counts wrapped lines, not paragraphs, and the scroll limits and scroll bar
		// are computed from it.
		this.totalLines = this.helpLines.size();

	}

	/** Paints a confirmation dialog on the craft screen. */
	private void drawConfirmDialog(Graphics graphics) {

		// Calculate the height of the dialog based on the number of lines required.
		String[] wrappedLines =
			MainCanvas.wrapTextToWidth(Fonts.FONT, this.confirmMessage, 240 - 20);
		// The body height is the number of wrapped lines times the line height plus 5; for
		// example, 3 lines of 16 pixels give 53.
		this.dialogHeight = wrappedLines.length * MainCanvas.lineHeight() + 5;

		// Paint the title bar of the dialog.
		this.dialogSprite.setAnimation(0, true);
		// The title bar ends 2 pixels inside the body's top edge. With a height of 53, the body
		// top is (320-53)/2 = 133, so the bar's top is 135 minus the bar height.
		this.dialogSprite.setPosition(
			0,
			(320 - this.dialogHeight) / 2 - this.dialogSprite.getHeight() + 2);
		this.dialogSprite.paint(graphics);

		// Paint the button bar of the dialog.
		this.dialogSprite.setAnimation(1, true);
		// The button bar starts at the body's bottom edge, (320+53)/2 = 186 for the same example.
		this.dialogSprite.setPosition(0, (320 + this.dialogHeight) / 2);
		this.dialogSprite.paint(graphics);

		// Paint the translucent background of the confirmation dialog.
		MainCanvas.fillTranslucentRect(
			graphics,
			0,
			(320 - this.dialogHeight) / 2,
			240,
			this.dialogHeight,
			0x800B3140);

		// The bars are painted before the translucent body, and the text is painted last so it
		// sits above the body fill.
		graphics.setColor(0xffffff);

		if (Fonts.FONT != null && this.confirmMessage != null) {

			// Paint the dialog body.
			if (Fonts.FONT.stringWidth(this.confirmMessage) >= 240) {

				// A message as wide as the screen is shown as the lines wrapped to 220 pixels,
				// leaving a 10-pixel margin on each side. Each line is centred on its own and
				// outlined in black.
				for (
					int line = 0;
						line < wrappedLines.length;
						line++) {

					MainCanvas.drawOutlinedText(
						graphics,
						wrappedLines[line],
						(240 - Fonts.FONT.stringWidth(wrappedLines[line])) / 2,
						(320 - wrappedLines.length * MainCanvas.lineHeight() - 4) / 2 +
							line * (MainCanvas.lineHeight() + 2),
							0xffffff,
							0x000000,
							0);

				}

			} else {

				// A message narrower than the screen is drawn once, centred horizontally and
				// vertically.
				graphics.drawString(
					this.confirmMessage,
					(240 - Fonts.FONT.stringWidth(this.confirmMessage)) / 2,
					(320 - MainCanvas.lineHeight()) / 2,
					0);

			}

		}

	}

	/** Paints the craft screen. */
	public final void paint(Graphics graphics) {

		// The help screen uses its own sequence so that frame box 0, which is filled next, matches
		// the help layout; every other screen uses the idle sequence.
		if (this.screen == 4) {
			this.mainSprite.setAnimation(helpSequence, true);
		} else {
			this.mainSprite.setAnimation(idleSequence, true);
		}

		// Box 0 of the current sequence is filled with a dark colour before any sprite is drawn
		// over it.
		graphics.setColor(0x10434A);
		graphics.fillRect(
			this.mainSprite.getX(0),
			this.mainSprite.getY(0),
			this.mainSprite.getWidth(0),
			this.mainSprite.getHeight(0));

		// Draw the title bar shared by all screens.
		this.titleSprite.setAnimation(7, true);
		this.titleSprite.paint(graphics);
		this.mainSprite.paint(graphics);

		// The background frame at (0,320) is drawn on the menu, save and read screens but not on
		// the help and sound screens.
		if (this.screen != 5 && this.screen != 4) {

			// Paint the background.
			this.backgroundSprite.setAnimation(0, true);
			this.backgroundSprite.setPosition(0, 320);
			this.backgroundSprite.paint(graphics);

		}

		// The backgroundSequence frame is drawn at (240,320) on every screen, and afterwards the
		// position is reset to the origin for the next use.
		this.backgroundSprite.setAnimation(this.backgroundSequence, true);
		this.backgroundSprite.setPosition(240, 320);
		this.backgroundSprite.paint(graphics);
		this.backgroundSprite.setPosition(0, 0);

		switch (this.screen) {

			case 0 :

				// Paint the menu.
				this.mainSprite.setAnimation(menuSequence, true);

				// Entries 1 to 6 map to frames 0 to 5 of the menu sequence, and each frame shows
				// its entry highlighted.
				switch (this.menuIndex) {

					case 1 :
						this.mainSprite.setFrame(0);
						break;

					case 2 :
						this.mainSprite.setFrame(1);
						break;

					case 3 :
						this.mainSprite.setFrame(2);
						break;

					case 4 :
						this.mainSprite.setFrame(3);
						break;

					case 5 :
						this.mainSprite.setFrame(4);
						break;

					case 6 :
						this.mainSprite.setFrame(5);
						break;

				}

				this.mainSprite.paint(graphics);

				if (this.confirmOpen) {
					this.drawConfirmDialog(graphics);
				}

				break;

			case 2 :

				// Paint the save screen.
				this.mainSprite.setAnimation(slotSequence, true);
				// slotIndex, in the range 0 to 2, picks the frame with that slot highlighted.
				// Overlay sequence 83 then marks this as the save screen.
				this.mainSprite.setFrame(this.slotIndex);
				this.mainSprite.paint(graphics);
				this.mainSprite.setAnimation(83, true);
				this.mainSprite.paint(graphics);

				// Slot text is drawn after the sprites so it appears on top, and the dialog is
				// drawn last so it covers everything else.
				this.drawSaveSlots(graphics);

				if (this.confirmOpen) {
					this.drawConfirmDialog(graphics);
				}

				break;

			case 3 :

				// Paint the read screen.
				this.mainSprite.setAnimation(slotSequence, true);
				// This uses the same slot frame as the save screen, but overlay 84 distinguishes
				// the read screen.
				this.mainSprite.setFrame(this.slotIndex);
				this.mainSprite.paint(graphics);
				this.mainSprite.setAnimation(84, true);
				this.mainSprite.paint(graphics);

				this.drawSaveSlots(graphics);

				if (this.confirmOpen) {
					this.drawConfirmDialog(graphics);
				}

				break;

			case 4 :

				// Paint the help screen.
				graphics.setColor(0xffffff);
				// The title is centred one line above textY, in the line the constructor reserved
				// for it.
				graphics.drawString(
					"\u6e38\u620f\u5e2e\u52a9",
					(240 - Fonts.FONT.stringWidth("\u6e38\u620f\u5e2e\u52a9")) / 2,
					this.textY - MainCanvas.lineHeight(),
					0);

				graphics.setColor(0xffcc42);
				// This draws the lines from scrollOffset to scrollOffset plus visibleLines minus
				// 1. With an offset of 3 and 9 visible lines it draws 3 to 11, which the scroll
				// clamp in handleKey keeps below totalLines.
				for (
					int line = this.scrollOffset;
						line < this.visibleLines + this.scrollOffset;
						line++) {

					graphics.drawString(
						(String) this.helpLines.elementAt(line),
						this.textX,
						this.textY + (line - this.scrollOffset) * MainCanvas.lineHeight(),
						0);

				}

				// Paint the scroll bar of the help screen.
				if (this.mainSprite != null && this.totalLines > this.visibleLines) {

					// The thumb moves along track box 1 in proportion to the scroll position. For
					// example, a track of 100 pixels, a thumb of 7, an offset of 5, 20 total lines
					// and 10 visible lines give 93*5/10 = 46 pixels down. The outer check ensures
					// the divisor is positive.
					this.mainSprite.setAnimation(helpSequence, true);
					this.mainSprite.setPosition(
						this.mainSprite.getX(1) - 2,
						this.mainSprite.getY(1) +
							(this.mainSprite.getHeight(1) - this.thumbHeight) *
								this.scrollOffset /
								(this.totalLines - this.visibleLines));

					// Sequence 60 is the thumb, drawn at the computed position, and the position
					// is then reset to the origin.
					this.mainSprite.setAnimation(60, true);
					this.mainSprite.paint(graphics);
					this.mainSprite.setPosition(0, 0);

				}

				break;

			case 5 :

				// animTick advances only while the sound screen is painted and wraps back to 0
				// after 1000.
				this.animTick += 1;
				if (this.animTick > 1000) {
					this.animTick = 0;
				}

				// Paint the sound settings screen.
				graphics.setColor(0xffffff);
				graphics.drawString(
					"\u58f0\u97f3\u8bbe\u7f6e",
					(240 - Fonts.FONT.stringWidth("\u58f0\u97f3\u8bbe\u7f6e")) / 2,
					95,
					0);

				// The top half of the image is drawn at full width as the empty track.
				graphics.drawRegion(
					this.soundImage,
					0,
					0,
					this.soundImage.getWidth(),
					this.soundImage.getHeight() / 2,
					0,
					(240 - this.soundImage.getWidth()) / 2,
					150,
					0);

				// The bottom half is cropped to volume/5 of the width and drawn over the track;
				// for example, volume 3 with a width of 100 shows 60 pixels.
				graphics.drawRegion(
					this.soundImage,
					0,
					this.soundImage.getHeight() / 2,
					MainCanvas.volume * this.soundImage.getWidth() / 5,
					this.soundImage.getHeight() / 2,
					0,
					(240 - this.soundImage.getWidth()) / 2,
					150,
					0);

				// The volume decrease and increase buttons.
				this.volumeArrows.setAnimation(0, true);
				// On every third tick the increase arrow moves 3 pixels outward, which makes it
				// jitter. It is hidden at the maximum volume of 5, and the decrease arrow below is
				// likewise hidden at 0.
				this.volumeArrows.setPosition(this.animTick % 3 == 0 ? 170 : 167, 170);

				if (MainCanvas.volume < 5) {
					this.volumeArrows.paint(graphics);
				}

				this.volumeArrows.setAnimation(1, true);
				this.volumeArrows.setPosition(this.animTick % 3 == 0 ? 70 : 73, 170);

				if (MainCanvas.volume > 0) {
					this.volumeArrows.paint(graphics);
				}

		}

	}

	/** Loads save slot statistics. */
	private void loadSlotInfo() {

		// Each slot's row comes from readSlotStats as returned, and null means the slot is empty.
		for (int slot = 0; slot < 3; slot++) {
			this.saveSlotInfo[slot] = MainCanvas.readSlotStats(slot);
		}

	}

	/** Loads the names of saved games. */
	private void loadSlotLabels() {

		for (int slot = 0; slot < 3; slot++) {
			// Labels are reloaded together with the stats so the two arrays describe the same
			// saves.
			this.slotLabels[slot] = MainCanvas.readSlotName(slot);
		}

	}

	/** Handles keypad input on the craft screen. */
	public final void handleKey(int keyCode) {

		// Number keys 2, 8, 4, 6 and 5 are remapped to -1, -2, -3, -4 and -5 so that every switch
		// below handles a single set of codes. Codes -6 and -7 pass through unchanged.
		if (keyCode == Canvas.KEY_NUM2) {
			keyCode = -1;
		} else if (keyCode == Canvas.KEY_NUM8) {
			keyCode = -2;
		} else if (keyCode == Canvas.KEY_NUM4) {
			keyCode = -3;
		} else if (keyCode == Canvas.KEY_NUM6) {
			keyCode = -4;
		} else if (keyCode == Canvas.KEY_NUM5) {
			keyCode = -5;
		}

		switch (this.screen) {

			case 0 :

				switch (keyCode) {

					case -5 :
					case -6 :

						// Both -5 and -6 act as select on the highlighted entry.
						switch (this.menuIndex) {

							// On the first entry, select closes an open dialog; otherwise it
							// requests exit.
							case 1 :
								if (this.confirmOpen) {
									this.confirmOpen = false;
								} else {
									this.exitRequested = true;
								}

								return;

							case 2 :

								// The slot data is loaded before switching screens so the next
								// paint has stats and labels to draw.
								this.loadSlotInfo();
								this.loadSlotLabels();
								this.screen = 2;
								return;

							case 3 :

								this.loadSlotInfo();
								this.loadSlotLabels();
								this.screen = 3;
								return;

							case 4 :
								this.screen = 4;
								return;

							case 5 :
								this.screen = 5;
								return;

							case 6 :

								// The first press opens the dialog. The second, with the dialog
								// open, shows loading, sets loadStep to 0 and sets screenState to
								// 20, leaving confirmOpen set.
								if (this.confirmOpen) {

									MainCanvas.screenState = 20;
									MainCanvas.showLoading();
									MainCanvas.loadStep = 0;

								} else {
									this.confirmMessage = "\u786e\u5b9a\u56de\u4e3b\u83dc\u5355";
									this.confirmOpen = true;
								}

								break;

						}

						return;

					case -7 :

						// -7 backs out: it closes an open dialog, or requests exit when no dialog
						// is open.
						if (this.confirmOpen) {
							this.confirmOpen = false;
						} else {
							this.exitRequested = true;
						}

						return;

					case -1 :

						// Moving up stops at entry 1 without wrapping, and it is ignored while a
						// dialog is open.
						if (!this.confirmOpen) {

							this.menuIndex -= 1;

							if (this.menuIndex <= 0) {
								this.menuIndex = 1;
							}

						}

						return;

					case -2 :

						if (!this.confirmOpen) {

							// Moving down stops at entry 6 without wrapping.
							this.menuIndex += 1;

							if (this.menuIndex > 6) {
								this.menuIndex = 6;
							}

						}

						return;

					case -4 :
					case -3 :
					default :
						return;

				}

			case 2 :

				switch (keyCode) {

					case -5 :
					case -6 :

						// An occupied slot needs a second press on the open dialog before it is
						// overwritten, while an empty slot is saved at once. After saving, the
						// stats and labels are reread so the slot shows the new save.
						if (this.saveSlotInfo != null) {

							if (this.saveSlotInfo[this.slotIndex] != null) {

								if (this.confirmOpen) {

									// Update an existing save slot.
									MainCanvas.saveSlot(slotIndex);
									this.loadSlotInfo();
									this.loadSlotLabels();
									this.confirmOpen = false;
									MainCanvas.showMessage("\u5b58\u6863\u5b8c\u6bd5");

								} else {

									this.confirmMessage =
										"demo123 BT \u6e29\u99a8\u63d0\u793a\uff1a\u5f53\u65b0\u6e38\u620f\u8986\u76d6\u65e7\u5b58\u6863\u65f6\uff0c\u65e7\u5b58\u6863\u5143\u5b9d\u82b1\u9500\u5c31\u6d88\u5931\u4e86,\u786e\u5b9a\u8986\u76d6\u5b58\u6863";
									this.confirmOpen = true;

								}

							} else {

								// Create a new save slot.
								MainCanvas.saveSlot(slotIndex);
								this.loadSlotInfo();
								this.loadSlotLabels();
								MainCanvas.showMessage("\u5b58\u6863\u5b8c\u6bd5");

							}

						}

						return;

					case -7 :

						// Backing out clears the rows so they are reloaded on the next visit.
						// openedFromGame decides whether to leave the craft screen or return to
						// the menu.
						if (this.confirmOpen) {
							this.confirmOpen = false;
						} else {

							for (int slot = 0; slot < 3; slot++) {
								this.saveSlotInfo[slot] = null;
							}

							if (this.openedFromGame) {
								this.exitRequested = true;
							} else {
								this.screen = 0;
							}

						}

						return;

					case -1 :

						if (!this.confirmOpen) {

							// Slot selection wraps: up from 0 goes to 2, and down from 2 goes to
							// 0.
							this.slotIndex -= 1;

							if (this.slotIndex < 0) {
								this.slotIndex = 2;
							}

						}

						return;

					case -2 :

						if (!this.confirmOpen) {

							this.slotIndex += 1;

							if (this.slotIndex > 2) {
								this.slotIndex = 0;
							}

						}

						return;

					case -4 :
					case -3 :
					default :
						return;

				}

			case 3 :

				switch (keyCode) {

					case -5 :
					case -6 :

						if (this.saveSlotInfo != null) {

							// An empty slot shows a message instead of a dialog. Confirming an
							// occupied slot shows loading, sets loadStep to 0 and sets screenState
							// to 19.
							if (this.saveSlotInfo[this.slotIndex] != null) {

								if (this.confirmOpen) {

									MainCanvas.showLoading();
									MainCanvas.loadStep = 0;
									MainCanvas.screenState = 19;
									this.confirmOpen = false;

								} else {

									this.confirmMessage = "\u786e\u5b9a\u8bfb\u53d6\u5b58\u6863";
									this.confirmOpen = true;

								}

							} else {
								MainCanvas.showMessage("\u65e0\u5b58\u6863\u8bfb\u53d6");
							}

						}

						return;

					case -7 :

						if (this.confirmOpen) {
							this.confirmOpen = false;
						} else {

							// The read screen always returns to the menu, whatever openedFromGame
							// holds.
							for (int slot = 0; slot < 3; slot++) {
								this.saveSlotInfo[slot] = null;
							}

							this.screen = 0;

						}

						return;

					case -1 :

						if (!this.confirmOpen) {

							this.slotIndex -= 1;

							if (this.slotIndex < 0) {
								this.slotIndex = 2;
							}

						}

						return;

					case -2 :

						if (!this.confirmOpen) {

							this.slotIndex += 1;

							if (this.slotIndex > 2) {
								this.slotIndex = 0;
							}

						}

						return;

					case -3 :
					case -4 :
					default :
						return;

				}

			case 4 :

				switch (keyCode) {

					// Select does nothing on the help screen; only scrolling and back are handled
					// there.
					case -5 :
					case -6 :
						return;

					case -7 :
						// The offset is reset so help opens at the top the next time it is shown.
						this.scrollOffset = 0;
						this.screen = 0;
						return;

					case -1 :

						// When all the text fits, scrolling is pinned at 0.
						if (this.visibleLines >= this.totalLines) {

							// If the text fits on one screen, display it from the first line.
							this.scrollOffset = 0;
							return;

						}

						this.scrollOffset -= 1;

						if (this.scrollOffset < 0) {
							this.scrollOffset = 0;
						}

						return;

					case -2 :

						if (this.visibleLines >= this.totalLines) {

							// If the text fits on one screen, display it from the first line.
							this.scrollOffset = 0;
							return;

						}

						this.scrollOffset += 1;

						if (this.scrollOffset >
								this.totalLines - this.visibleLines) {
							this.scrollOffset = this.totalLines - this.visibleLines;
						}

						return;

					case -3 :
					case -4 :
					default :
						return;

				}

			case 5 :

				switch (keyCode) {

					// Only left, right and back do anything on the sound screen.
					case -5 :
					case -6 :
					case -1 :
					case -2 :
						return;

					case -7 :
						this.screen = 0;
						return;

					case -3 :
						MainCanvas.volume -= 1;
						// Volume stays in the range 0 to 5. At 0 the music is stopped; otherwise
						// the level is volume*20, so 3 sets 60.
						if (MainCanvas.volume <= 0) {
							MainCanvas.volume = 0;
							MainCanvas.stopBgm();
						} else {
							MainCanvas.bgm.setVolume(MainCanvas.volume * 20);
						}

						return;

					case -4 :
						MainCanvas.volume += 1;
						if (MainCanvas.volume > 5) {
							MainCanvas.volume = 5;
						}

						// Only a step from 0 up to 1 restarts the music stopped at 0. Pressing
						// right at 5 clamps back to 5 and does not restart it.
						if (MainCanvas.volume == 1) {
							MainCanvas.restartBgm();
						}

						MainCanvas.bgm.setVolume(MainCanvas.volume * 20);
						return;

				}

		}

	}

	/** Handles touch screen input on the craft screen. */
	public final void handleTouch() {

		// Each touch branch requires MainCanvas.touchDown and a hit inside a fixed rectangle, and
		// only the first matching branch runs. On lists, tapping an unselected item selects it,
		// and tapping the selected item activates it.
		switch (this.screen) {

			case 0 :

				// Handle input on the main menu.
				if (MainCanvas.touchDown && MainCanvas.hitTest(70, 60, 105, 18)) {

					// Menu entries are 105 by 18 pixel boxes at x 70, and taps on them are ignored
					// while a dialog is open.
					if (this.confirmOpen) {
						return;
					}

					if (this.menuIndex == 1) {

						if (!this.confirmOpen) {
							this.exitRequested = true;
						}

					} else {
						this.menuIndex = 1;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 90, 105, 18)) {

					if (this.confirmOpen) {
						return;
					}

					if (this.menuIndex == 2) {

						this.loadSlotInfo();
						this.loadSlotLabels();
						this.screen = 2;

					} else {
						this.menuIndex = 2;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 125, 105, 18)) {

					if (this.confirmOpen) {
						return;
					}

					if (this.menuIndex == 3) {

						// Open the read screen.
						this.loadSlotInfo();
						this.loadSlotLabels();
						this.screen = 3;

					} else {
						this.menuIndex = 3;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 155, 105, 18)) {

					if (this.confirmOpen) {
						return;
					}

					if (this.menuIndex == 4) {
						this.screen = 4;
					} else {
						this.menuIndex = 4;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 190, 105, 18)) {

					if (this.confirmOpen) {
						return;
					}

					if (this.menuIndex == 5) {
						this.screen = 5;
					} else {
						this.menuIndex = 5;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(70, 223, 105, 18)) {

					if (this.confirmOpen) {
						return;
					}

					if (this.menuIndex == 6) {

						if (this.confirmOpen) {

							MainCanvas.screenState = 20;
							MainCanvas.showLoading();
							MainCanvas.loadStep = 0;

						} else {

							this.confirmMessage = "\u786e\u5b9a\u56de\u4e3b\u83dc\u5355";
							this.confirmOpen = true;

						}

					} else {
						this.menuIndex = 6;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {

					// The left soft-key box at (0,300) completes the action when the dialog is
					// open. Otherwise it activates the highlighted entry exactly as keypad select
					// does.
					if (this.confirmOpen) {

						MainCanvas.screenState = 20;
						MainCanvas.showLoading();
						MainCanvas.loadStep = 0;

					} else {

						switch (this.menuIndex) {

							case 1 :

								if (this.confirmOpen) {
									this.confirmOpen = false;
								} else {
									this.exitRequested = true;
								}

								break;

							case 2 :

								this.loadSlotInfo();
								this.loadSlotLabels();
								this.screen = 2;
								break;

							case 3 :

								this.loadSlotInfo();
								this.loadSlotLabels();
								this.screen = 3;
								break;

							case 4 :
								this.screen = 4;
								break;

							case 5 :
								this.screen = 5;
								break;

							case 6 :

								if (this.confirmOpen) {

									MainCanvas.screenState = 20;
									MainCanvas.showLoading();
									MainCanvas.loadStep = 0;

								} else {

									this.confirmMessage = "\u786e\u5b9a\u56de\u4e3b\u83dc\u5355";
									this.confirmOpen = true;

								}

						}

					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {

					// The right soft-key box at (205,300) acts like -7: it closes the dialog or
					// requests exit.
					if (this.confirmOpen) {
						this.confirmOpen = false;
					} else {
						this.exitRequested = true;
					}

				}

				break;

			case 2 :

				// Handle input on the save screen.
				if (MainCanvas.touchDown && MainCanvas.hitTest(50, 65, 145, 60)) {

					// Tapping slot 0 selects it if another slot is selected. Once it is selected,
					// this box follows the keypad save path, including confirming an overwrite
					// while the dialog is open.
					if (this.slotIndex != 0) {

						if (!this.confirmOpen) {
							this.slotIndex = 0;
						}

					} else if (this.saveSlotInfo != null) {

						if (this.saveSlotInfo[this.slotIndex] != null) {

							if (this.confirmOpen) {

								// Update an existing save slot.
								MainCanvas.saveSlot(this.slotIndex);
								this.loadSlotInfo();
								this.loadSlotLabels();
								this.confirmOpen = false;
								MainCanvas.showMessage("\u5b58\u6863\u5b8c\u6bd5");

							} else {

								this.confirmMessage =
									"demo123 BT \u6e29\u99a8\u63d0\u793a\uff1a\u5f53\u65b0\u6e38\u620f\u8986\u76d6\u65e7\u5b58\u6863\u65f6\uff0c\u65e7\u5b58\u6863\u5143\u5b9d\u82b1\u9500\u5c31\u6d88\u5931\u4e86,\u786e\u5b9a\u8986\u76d6\u5b58\u6863";
								this.confirmOpen = true;

							}

						} else {

							// Create a new save slot.
							MainCanvas.saveSlot(this.slotIndex);
							this.loadSlotInfo();
							this.loadSlotLabels();
							MainCanvas.showMessage("\u5b58\u6863\u5b8c\u6bd5");

						}

					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(50, 126, 145, 60)) {

					// Taps on slots 1 and 2 are ignored while a dialog is open, so the dialog can
					// only be confirmed with the soft key.
					if (this.confirmOpen) {
						return;
					}

					// Each slot needs one tap to select and a second tap to save or ask.
					if (this.slotIndex == 1) {

						if (this.saveSlotInfo != null) {

							if (this.saveSlotInfo[this.slotIndex] != null) {

								this.confirmMessage = "\u786e\u5b9a\u8986\u76d6\u5b58\u6863";
								this.confirmOpen = true;

							} else {

								// Create a new save slot.
								MainCanvas.saveSlot(this.slotIndex);
								this.loadSlotInfo();
								this.loadSlotLabels();
								MainCanvas.showMessage("\u5b58\u6863\u5b8c\u6bd5");

							}

						}

					} else {
						this.slotIndex = 1;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(50, 190, 145, 60)) {

					if (this.confirmOpen) {
						return;
					}

					if (this.slotIndex == 2) {

						if (this.saveSlotInfo != null) {

							if (this.saveSlotInfo[this.slotIndex] != null) {

								this.confirmMessage = "\u786e\u5b9a\u8986\u76d6\u5b58\u6863";
								this.confirmOpen = true;

							} else {

								// Create a new save slot.
								MainCanvas.saveSlot(this.slotIndex);
								this.loadSlotInfo();
								this.loadSlotLabels();
								MainCanvas.showMessage("\u5b58\u6863\u5b8c\u6bd5");

							}

						}

					} else {
						this.slotIndex = 2;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {

					// The left soft key acts on the selected slot. It opens the overwrite dialog,
					// confirms it, or saves an empty slot at once.
					if (this.saveSlotInfo != null) {

						if (this.saveSlotInfo[this.slotIndex] != null) {

							if (this.confirmOpen) {

								// Update an existing save slot.
								MainCanvas.saveSlot(this.slotIndex);
								this.loadSlotInfo();
								this.loadSlotLabels();
								this.confirmOpen = false;
								MainCanvas.showMessage("\u5b58\u6863\u5b8c\u6bd5");

							} else {

								this.confirmMessage = "\u786e\u5b9a\u8986\u76d6\u5b58\u6863";
								this.confirmOpen = true;

							}

						} else {

							// Create a new save slot.
							MainCanvas.saveSlot(this.slotIndex);
							this.loadSlotInfo();
							this.loadSlotLabels();
							MainCanvas.showMessage("\u5b58\u6863\u5b8c\u6bd5");

						}

					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {

					if (this.confirmOpen) {
						this.confirmOpen = false;
					} else {
						// Rows are cleared before leaving so they are reloaded on the next entry.
						for (
							int slot = 0;
								slot < 3;
								slot++) {
							this.saveSlotInfo[slot] = null;
						}

						if (this.openedFromGame) {
							this.exitRequested = true;
						} else {
							this.screen = 0;
						}
					}

				}

				break;

			case 3 :

				// Handle input on the save slot reading screen.
				if (MainCanvas.touchDown && MainCanvas.hitTest(50, 65, 145, 60)) {

					if (this.confirmOpen) {
						return;
					}

					// On the read screen, tapping the selected slot only opens the dialog or
					// reports an empty slot, and the soft key performs the read.
					if (this.slotIndex == 0) {

						if (this.saveSlotInfo != null) {

							if (this.saveSlotInfo[this.slotIndex] != null) {

								this.confirmMessage = "\u786e\u5b9a\u8bfb\u53d6\u5b58\u6863";
								this.confirmOpen = true;

							} else {
								MainCanvas.showMessage("\u65e0\u5b58\u6863\u8bfb\u53d6");
							}

						}

					} else {
						this.slotIndex = 0;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(50, 126, 145, 60)) {

					if (this.confirmOpen) {
						return;
					}

					if (this.slotIndex == 1) {

						if (this.saveSlotInfo != null) {

							if (this.saveSlotInfo[this.slotIndex] != null) {

								this.confirmMessage = "\u786e\u5b9a\u8bfb\u53d6\u5b58\u6863";
								this.confirmOpen = true;

							} else {
								MainCanvas.showMessage("\u65e0\u5b58\u6863\u8bfb\u53d6");
							}

						}

					} else {
						this.slotIndex = 1;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(50, 190, 145, 60)) {

					if (this.confirmOpen) {
						return;
					}

					if (this.slotIndex == 2) {

						if (this.saveSlotInfo != null) {

							if (this.saveSlotInfo[this.slotIndex] != null) {

								this.confirmMessage = "\u786e\u5b9a\u8bfb\u53d6\u5b58\u6863";
								this.confirmOpen = true;

							} else {
								MainCanvas.showMessage("\u65e0\u5b58\u6863\u8bfb\u53d6");
							}

						}

					} else {
						this.slotIndex = 2;
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {

					// With the dialog closed, the left soft key does nothing on an occupied slot;
					// the dialog has to be opened by tapping the slot.
					if (this.saveSlotInfo != null) {

						if (this.saveSlotInfo[this.slotIndex] != null) {

							if (this.confirmOpen) {

								// Read an existing save slot.
								MainCanvas.showLoading();
								MainCanvas.loadStep = 0;
								MainCanvas.screenState = 19;
								this.confirmOpen = false;

							}

						} else {
							MainCanvas.showMessage("\u65e0\u5b58\u6863\u8bfb\u53d6");
						}

					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {

					if (this.confirmOpen) {
						this.confirmOpen = false;
					} else {

						for (int slot = 0; slot < 3; slot++) {
							this.saveSlotInfo[slot] = null;
						}

						this.screen = 0;

					}

				}

				break;

			case 4 :

				// Handle input on the help screen.
				if (MainCanvas.touchDown && MainCanvas.hitTest(185, 70, 27, 22)) {
					// The arrow boxes reuse the keypad scroll handling, so the clamping stays in
					// handleKey.
					this.handleKey(-1);
				} else if (MainCanvas.touchDown && MainCanvas.hitTest(185, 210, 27, 22)) {
					this.handleKey(-2);
				}

				// This is a separate check rather than an else branch, because its box does not
				// overlap the arrow boxes.
				if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
					this.scrollOffset = 0;
					this.screen = 0;
				}

				break;

			case 5 :

				// These boxes sit around the arrows painted near x 70 and 167. They apply the same
				// 0 to 5 clamp, stop and restart rules as keys -3 and -4.
				if (MainCanvas.touchDown && MainCanvas.hitTest(48, 145, 31, 48)) {

					// Decrease the volume.
					MainCanvas.volume -= 1;

					if (MainCanvas.volume <= 0) {
						MainCanvas.volume = 0;
						MainCanvas.stopBgm();
					} else {
						MainCanvas.bgm.setVolume(MainCanvas.volume * 20);
					}

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(158, 145, 31, 48)) {

					// Increase the volume.
					MainCanvas.volume += 1;

					if (MainCanvas.volume > 5) {
						MainCanvas.volume = 5;
					}

					if (MainCanvas.volume == 1) {
						MainCanvas.restartBgm();
					}

					MainCanvas.bgm.setVolume(MainCanvas.volume * 20);

				} else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
					this.screen = 0;
				}

				break;

		}

	}

	/** Returns the index of the selected save slot. */
	public final int getSlotIndex() {
		// The value is the last slot highlighted, in the range 0 to 2, and it is kept across
		// screens.
		return this.slotIndex;
	}

	/**
	 * Opens the save screen from the game.
	 */
	public final void openSaveScreen() {
		// This loads the slot data and jumps straight to the save screen. openedFromGame is never
		// cleared afterwards, so backing out of the save screen requests exit from then on.
		this.loadSlotInfo();
		this.loadSlotLabels();
		this.screen = 2;
		this.openedFromGame = true;
	}

}
