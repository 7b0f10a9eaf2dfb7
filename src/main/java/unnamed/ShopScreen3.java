/*
 * Runs a party skill screen. The top menu picks a party member, and drawHud shows that member's
 * level, current/maximum HP, MP and Qi as digits and clipped bars. The lower area lists the
 * member's skills, filtered by the category tab in selectedIndex. Input moves through three
 * levels: with detailOpen false the member menu scrolls; with detailOpen true and popupOpen false,
 * left/right change the category tab; with popupOpen true the skill list scrolls and the
 * highlighted skill's description shows in messageBox. From the popup, healing skills open
 * confirmPanel to pick a target party slot, and useSkill applies the effect and charges Qi to
 * caster. handleKey, handleTouch and onListEvent all rebuild skills and subMenu the same way, and
 * render draws whatever the flags select.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The caller can poll isFinished, which turns true after key -7 in the member menu or a touch on
 * the area at 205,300 there.
 */
public final class ShopScreen3 extends BaseScreen implements Screen {
	private Sprite background;
	private Sprite frame;
	/**
	 * One sprite per party slot, not per hero index, so drawHud can index it directly with
	 * mainMenu.cursor.
	 */
	private Sprite[] sprites = new Sprite[MainCanvas.partySize];

	/**
	 * Loops forever over the background sprite (repeatsLeft -1). render moves it onto the selected
	 * category tab and advances it once per frame.
	 */
	private Animator cursor;

	/**
	 * Its rectangle is element 8 of background animation 41, read once in init. While popupOpen it
	 * shows the highlighted skill's description.
	 */
	private ScrollingText messageBox;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;

	/**
	 * Draws the member's level in 12 by 14 digit cells.
	 */
	private DigitFont numberFont;
	/**
	 * Draws the "current/max" stat text. Its 6-pixel glyph width is the factor drawHud uses for
	 * right alignment.
	 */
	private DigitFont labelFont;

	/**
	 * Both slot arrays hold hero indices copied from MainCanvas.partyIndices in party order.
	 */
	private int[] mainSlots;
	private int[] confirmSlots;
	private ItemList mainMenu;
	private ItemList subMenu;
	private ItemList confirmPanel;
	private int[] slotsOfFive = new int[5];
	private int[] slotsOfFour = new int[4];
	/**
	 * Row height passed to confirmPanel, one row per party slot.
	 */
	private int panelRowHeight = 20;
	/**
	 * skillTypes maps a tab index to a filterSkills category code, and skillNames holds the label
	 * drawn for that tab. Both are rebuilt by loadSkills.
	 */
	private int[] skillTypes;
	private String[] skillNames;

	/**
	 * Current category tab, kept in 0..slotCount-1 by the left/right handling, and reset to 0
	 * whenever the detail view opens.
	 */
	private int selectedIndex;
	/**
	 * Origin and size for every subMenu built from the filtered skills.
	 */
	private int listX = 20;
	private int listY = 175;
	private int listWidth = 190;
	private int listHeight = 60;
	/**
	 * True once a member is chosen, which shows the category tabs and skill list.
	 */
	private boolean detailOpen;
	/**
	 * True while the skill list itself has input; it is only set while detailOpen is true.
	 */
	private boolean popupOpen;
	/**
	 * Hero index, not party slot, taken from partyIndices when the detail view opens. useSkill
	 * charges its Qi.
	 */
	private int caster;
	/**
	 * Number of category tabs for the current member: 5 for hero 0, 4 for heroes 1 to 3.
	 */
	private int slotCount;
	/**
	 * Vertical gap between a tab's frame position and its drawn name: the label goes at y - 2 +
	 * rowOffset + 3, so 26 pixels below y with 25.
	 */
	private int rowOffset;
	/**
	 * Result text left by useSkill, passed to MainCanvas.showMessage right after each use.
	 */
	private String pendingMessage;
	private boolean finished;

	/**
	 * Skills of the current member in the current category. It is null when none match, and every
	 * list build checks for that.
	 */
	private Skill[] skills;

	public ShopScreen3() {
		slotCount = 5;
		rowOffset = 25;
		int[] imageIds = new int[]{
			33554555, 33554558, 33554556, 33554557
		};
		int[] spriteIds = new int[]{
			16777340, 16777339, 16777341, 16777338
		};

		// The id tables are indexed by hero index. For example, partyIndices {2, 0} gives
		// sprites[0] the third entries and sprites[1] the first. Resource paths are "/" + hex id +
		// ".sprite" or ".png".
		for(int i = 0; i < this.sprites.length; ++i) {
			int spriteId = spriteIds[MainCanvas.partyIndices[i]];
			int imageId = imageIds[MainCanvas.partyIndices[i]];

			this.sprites[i] = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(spriteId) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(imageId) + ".png"));
			// Animation 0 looping; drawHud only repositions and paints these sprites.
			this.sprites[i].setAnimation(0, true);
		}

		// init runs after the party sprites exist because drawHud indexes them by the mainMenu
		// cursor that init creates.
		this.init();
	}

	/**
	 * Each resource is created only while its field is null, so a repeat call keeps them.
	 * loadSkills, buildConfirmPanel and the two slot tables are redone on every call.
	 */
	private void init() {
		if(this.background == null) {
			this.background = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777224) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554451) + ".png"));
		}

		if(this.frame == null) {
			this.frame = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777234) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554454) + ".png"));
		}

		if(this.cursor == null) {
			this.cursor = new Animator(this.background);
			this.cursor.repeatsLeft = -1;
			this.cursor.start(30);
		}

		if(this.messageBox == null) {
			// Animation 41 must be set before reading element 8, since the box takes its geometry
			// from that frame.
			this.background.setAnimation(41, true);
			this.boxX = this.background.getX(8);
			this.boxY = this.background.getY(8);
			this.boxWidth = this.background.getWidth(8);
			this.boxHeight = this.background.getHeight(8);
			// The initial text is replaced through setLine before the popup ever shows it.
			this.messageBox = new ScrollingText("\u521d\u59cb\u5316", 16777215, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		}

		if(this.numberFont == null) {
			this.numberFont = new DigitFont("0123456789".toCharArray(), 12, 14, "/" + MainCanvas.toHex(33554452) + ".png");
		}

		if(this.labelFont == null) {
			this.labelFont = new DigitFont("0123456789/".toCharArray(), 6, 7, "/" + MainCanvas.toHex(33554444) + ".png");
		}

		if(this.mainMenu == null) {
			this.mainSlots = new int[MainCanvas.partySize];

			for(int i = 0; i < this.mainSlots.length; ++i) {
				this.mainSlots[i] = MainCanvas.partyIndices[i];
			}

			// One row per party member, all visible at once. The menu starts focused because the
			// screen opens in the member menu.
			this.mainMenu = new ItemList(this.background, this.mainSlots, 0, 0, 60, 24, -2, MainCanvas.partySize, MainCanvas.partySize, 1, this);
			this.mainMenu.focused = true;
		}

		// Categories for the first party slot are loaded with five entries. For heroes 1 to 3 the
		// fifth entries stay 0 and null until the next key or touch in the member menu reloads
		// them with slotCount 4.
		this.loadSkills(MainCanvas.partyIndices[0], 5);
		this.buildConfirmPanel();
		// These tables turn the selected category index into a slot number in the layout frame.
		// slotsOfFive has five entries for member 0 and slotsOfFour has four for the others, so
		// selectedIndex must stay below slotCount.
		this.slotsOfFive[0] = 3;
		this.slotsOfFive[1] = 4;
		this.slotsOfFive[2] = 2;
		this.slotsOfFive[3] = 1;
		this.slotsOfFive[4] = 0;
		this.slotsOfFour[0] = 3;
		this.slotsOfFour[1] = 2;
		this.slotsOfFour[2] = 1;
		this.slotsOfFour[3] = 0;
	}

	/**
	 * Builds the target picker once, and rebuilds it only when the party size no longer matches
	 * the slot array. It ends unfocused in every case, so render and input ignore it until a
	 * healing skill is confirmed.
	 */
	private void buildConfirmPanel() {
		if(this.confirmSlots == null) {
			this.confirmSlots = new int[MainCanvas.partySize];

			for(int i = 0; i < MainCanvas.partySize; ++i) {
				this.confirmSlots[i] = MainCanvas.partyIndices[i];
			}

			// Spans the full background width with one row per party slot, so its cursor is a
			// party slot index.
			this.confirmPanel = new ItemList(this.background, this.confirmSlots, 0, 0, this.background.getWidth(), this.panelRowHeight, 0, this.confirmSlots.length, this.confirmSlots.length, 0, this);
		} else if(this.confirmSlots.length != MainCanvas.partySize) {
			this.confirmSlots = null;
			this.confirmSlots = new int[MainCanvas.partySize];

			for(int i = 0; i < MainCanvas.partySize; ++i) {
				this.confirmSlots[i] = MainCanvas.partyIndices[i];
			}

			this.confirmPanel = null;
			this.confirmPanel = new ItemList(this.background, this.confirmSlots, 0, 0, this.background.getWidth(), this.panelRowHeight, 0, this.confirmSlots.length, this.confirmSlots.length, 0, this);
		}

		this.confirmPanel.focused = false;
	}

	/**
	 * Allocates fresh arrays of size count, then fills the codes filterSkills understands. Codes 0
	 * to 4 pick kinds of type-one skills; 5, 6 and 7 pick type zero, two and three skills. Hero 0
	 * gets codes 4, 1, 5, 6, 7. Heroes 1, 2 and 3 get 3, 2 and 0 respectively, each followed by 5,
	 * 6, 7.
	 */
	private void loadSkills(int character, int count) {
		this.skillTypes = null;
		this.skillNames = null;
		this.skillTypes = new int[count];
		this.skillNames = new String[count];
		switch(character) {
		case 0:
			this.skillTypes[0] = 4;
			this.skillTypes[1] = 1;
			this.skillTypes[2] = 5;
			this.skillTypes[3] = 6;
			this.skillTypes[4] = 7;
			this.skillNames[0] = "\u571F\u7CFB";
			this.skillNames[1] = "\u98CE\u7CFB";
			this.skillNames[2] = "\u7279\u6280";
			this.skillNames[3] = "\u7EDD\u6280";
			this.skillNames[4] = "\u9635\u6CD5";
			break;
		case 1:
			this.skillTypes[0] = 3;
			this.skillTypes[1] = 5;
			this.skillTypes[2] = 6;
			this.skillTypes[3] = 7;
			this.skillNames[0] = "\u706B\u7CFB";
			this.skillNames[1] = "\u7279\u6280";
			this.skillNames[2] = "\u7EDD\u6280";
			this.skillNames[3] = "\u9635\u6CD5";
			break;
		case 2:
			this.skillTypes[0] = 2;
			this.skillTypes[1] = 5;
			this.skillTypes[2] = 6;
			this.skillTypes[3] = 7;
			this.skillNames[0] = "\u6C34\u7CFB";
			this.skillNames[1] = "\u7279\u6280";
			this.skillNames[2] = "\u7EDD\u6280";
			this.skillNames[3] = "\u9635\u6CD5";
			break;
		case 3:
			this.skillTypes[0] = 0;
			this.skillTypes[1] = 5;
			this.skillTypes[2] = 6;
			this.skillTypes[3] = 7;
			this.skillNames[0] = "\u96F7\u7CFB";
			this.skillNames[1] = "\u7279\u6280";
			this.skillNames[2] = "\u7EDD\u6280";
			this.skillNames[3] = "\u9635\u6CD5";
			break;
		// An unknown hero index leaves every code 0 and every name null.
		default:
			break;
		}

	}

	/**
	 * Releases every sprite, list and font it owns and nulls each field, so render and input can't
	 * be used afterwards.
	 */
	public final void dispose() {
		int i;
		for(i = 0; i < this.sprites.length; ++i) {
			MainCanvas.releaseSprite(this.sprites[i], true);
		}

		this.sprites = null;
		this.slotsOfFive = null;
		this.slotsOfFour = null;
		if(this.confirmPanel != null) {
			this.confirmPanel.release();
			this.confirmPanel = null;
		}

		if(this.mainMenu != null) {
			this.mainMenu.release();
			this.mainMenu = null;
		}

		if(this.subMenu != null) {
			this.subMenu.release();
			this.subMenu = null;
		}

		this.mainSlots = null;
		this.confirmSlots = null;
		this.cursor = null;
		if(this.numberFont != null) {
			this.numberFont.release();
			this.numberFont = null;
		}

		if(this.labelFont != null) {
			this.labelFont.release();
			this.labelFont = null;
		}

		this.messageBox = null;
		MainCanvas.releaseSprite(this.background, true);
		MainCanvas.releaseSprite(this.frame, true);
		this.background = null;
		this.frame = null;
		// Only the references in the filtered array are cleared; the skills themselves still
		// belong to the heroes.
		if(this.skills != null) {
			for(i = 0; i < this.skills.length; ++i) {
				this.skills[i] = null;
			}

			this.skills = null;
		}

		this.skillTypes = null;
		this.skillNames = null;
		this.pendingMessage = null;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	/**
	 * Paints layer by layer, and the order matters: each later paint covers the earlier ones. The
	 * background sprite is shared, so every section sets its own animation and position first.
	 */
	private void drawHud(Graphics graphics) {
		this.background.setAnimation(4, true);
		this.background.paint(graphics);
		if(this.mainMenu != null) {
			// The portrait comes from sprites, which is indexed by party slot, so the menu cursor
			// is used as is.
			this.sprites[this.mainMenu.cursor].setPosition(55, 140);
			this.sprites[this.mainMenu.cursor].paint(graphics);
		}

		this.frame.setAnimation(3, true);
		this.frame.paint(graphics);
		this.background.setAnimation(41, true);
		// Elements 7 and 9 are filled before animation 41 is painted, so the frame art lies on top
		// of the fills.
		graphics.setColor(668225);
		graphics.fillRect(this.background.getX(7), this.background.getY(7), this.background.getWidth(7), this.background.getHeight(7));
		graphics.fillRect(this.background.getX(9), this.background.getY(9), this.background.getWidth(9), this.background.getHeight(9));
		this.background.paint(graphics);
		this.background.setAnimation(12, true);
		this.background.setPosition(240, 320);
		this.background.paint(graphics);
		// Frame 13 at (0,320) is painted in the member menu and in category view when a list
		// exists. In the popup it is painted only when the highlighted skill passes the test
		// below; with no subMenu it is left out.
		if(this.detailOpen) {
			if(this.subMenu != null) {
				if(this.popupOpen && this.skills != null) {
					// This three-kind test decides whether the confirm panel may open, both
					// here and in handleKey and onListEvent. The three places must stay in agreement.
					if(this.skills[this.subMenu.cursor].isHealHp() || this.skills[this.subMenu.cursor].isHealMp() || this.skills[this.subMenu.cursor].isHealBoth()) {
						this.background.setAnimation(13, true);
						this.background.setPosition(0, 320);
						this.background.paint(graphics);
					}
				} else {
					this.background.setAnimation(13, true);
					this.background.setPosition(0, 320);
					this.background.paint(graphics);
				}
			}
		} else {
			this.background.setAnimation(13, true);
			this.background.setPosition(0, 320);
			this.background.paint(graphics);
		}

		// Positions are reset to the origin so the element coordinates below are read relative to
		// 0,0.
		this.background.setPosition(0, 0);
		if(this.mainMenu != null) {
			this.background.setAnimation(41, true);
			// Level digits are anchored at element 3's top-left corner.
			this.numberFont.drawString(graphics, String.valueOf(MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getLevel()), this.background.getX(3), this.background.getY(3), Graphics.TOP, Graphics.LEFT);
			// Right-aligned in element 4: x = left + width - 6 × text length. For HP "35/120" (6
			// chars) the text starts 36 pixels left of the right edge.
			this.labelFont.drawString(graphics, MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getHp() + "/" + MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxHp(), this.background.getX(4) + this.background.getWidth(4) - 6 * (MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getHp() + "/" + MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxHp()).length(), this.background.getY(4), 0, 0);
			this.labelFont.drawString(graphics, MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMp() + "/" + MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxMp(), this.background.getX(5) + this.background.getWidth(5) - 6 * (MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMp() + "/" + MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxMp()).length(), this.background.getY(5), 0, 0);
			this.labelFont.drawString(graphics, MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getQi() + "/" + MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxQi(), this.background.getX(6) + this.background.getWidth(6) - 6 * (MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getQi() + "/" + MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxQi()).length(), this.background.getY(6), 0, 0);
			// The clip is saved because the bar loop narrows it, and it is restored after the last
			// bar.
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();

			// Each bar is clipped to the current/maximum ratio of its stat.
			for(int bar = 0; bar < 3; ++bar) {
				this.background.setPosition(0, 0);
				this.background.setAnimation(41, true);
				// Each bar starts at the position of element bar in animation 41, then switches to
				// animation 8 + bar for the bar art.
				this.background.setPosition(this.background.getX(bar), this.background.getY(bar));
				this.background.setAnimation(bar + 8, true);
				switch(bar) {
				case 0:
					// Width is multiplied before dividing to keep integer precision. A 100-pixel
					// bar with HP 30 of 120 gives 100 × 30 / 120 = 25 visible pixels.
					graphics.setClip(this.background.getX(), this.background.getY(), this.background.getWidth() * MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getHp() / MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxHp(), this.background.getHeight());
					break;
				case 1:
					graphics.setClip(this.background.getX(), this.background.getY(), this.background.getWidth() * MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMp() / MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxMp(), this.background.getHeight());
					break;
				default:
					graphics.setClip(this.background.getX(), this.background.getY(), this.background.getWidth() * MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getQi() / MainCanvas.heroes[MainCanvas.partyIndices[this.mainMenu.cursor]].getMaxQi(), this.background.getHeight());
				}

				this.background.paint(graphics);
			}

			// Restores the clip saved before the bars so the portrait and later layers are not cut
			// off.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			this.background.setPosition(0, 0);
			// Portrait frames 54 to 57 follow hero index 0 to 3, not party slot.
			switch(MainCanvas.partyIndices[this.mainMenu.cursor]) {
			case 0:
				this.background.setAnimation(54, true);
				break;
			case 1:
				this.background.setAnimation(55, true);
				break;
			case 2:
				this.background.setAnimation(56, true);
				break;
			case 3:
				this.background.setAnimation(57, true);
			}

			this.background.paint(graphics);
		}

	}

	/**
	 * Draws the HUD, then the member menu, then, in detail view, the tab highlight, list,
	 * description and target picker.
	 */
	public final void render(Graphics graphics) {
		this.drawHud(graphics);
		if(this.mainMenu != null) {
			this.mainMenu.paint(graphics);
		}

		if(this.detailOpen) {
			// Member 0 has five categories laid out in frame 92 and mapped through slotsOfFive. The
			// other members have four, laid out in frame 95 and mapped through slotsOfFour.
			if(MainCanvas.partyIndices[this.mainMenu.cursor] == 0) {
				// A frame's element positions are read straight from frameData: x at index 9 + 4 ×
				// slot and y at 10 + 4 × slot. With selectedIndex 0, slotsOfFive gives slot 3, so
				// x comes from index 21 and y from 22.
				this.cursor.setPosition(this.background.frameData[92][1 + (this.slotsOfFive[this.selectedIndex] << 2) + 8] - 2, this.background.frameData[92][2 + (this.slotsOfFive[this.selectedIndex] << 2) + 8] - 2);
				graphics.setColor(0);
				// A black rectangle as wide as the tab name is filled first, so the name stays
				// readable over the art.
				graphics.fillRect(this.background.frameData[92][1 + (this.slotsOfFive[this.selectedIndex] << 2) + 8] - 2, this.background.frameData[92][2 + (this.slotsOfFive[this.selectedIndex] << 2) + 8] - 2 + this.rowOffset + 3, Fonts.FONT.stringWidth(this.skillNames[this.selectedIndex]), MainCanvas.lineHeight());
				graphics.setColor(16777215);
				graphics.drawString(this.skillNames[this.selectedIndex], this.background.frameData[92][1 + (this.slotsOfFive[this.selectedIndex] << 2) + 8] - 2, this.background.frameData[92][2 + (this.slotsOfFive[this.selectedIndex] << 2) + 8] - 2 + this.rowOffset + 3, 0);
			} else {
				this.cursor.setPosition(this.background.frameData[95][1 + (this.slotsOfFour[this.selectedIndex] << 2) + 8] - 2, this.background.frameData[95][2 + (this.slotsOfFour[this.selectedIndex] << 2) + 8] - 2);
				graphics.setColor(0);
				graphics.fillRect(this.background.frameData[95][1 + (this.slotsOfFour[this.selectedIndex] << 2) + 8] - 2, this.background.frameData[95][2 + (this.slotsOfFour[this.selectedIndex] << 2) + 8] - 2 + this.rowOffset + 3, Fonts.FONT.stringWidth(this.skillNames[this.selectedIndex]), MainCanvas.lineHeight());
				graphics.setColor(16777215);
				graphics.drawString(this.skillNames[this.selectedIndex], this.background.frameData[95][1 + (this.slotsOfFour[this.selectedIndex] << 2) + 8] - 2, this.background.frameData[95][2 + (this.slotsOfFour[this.selectedIndex] << 2) + 8] - 2 + this.rowOffset + 3, 0);
			}

			// The animation advances once per render, so its speed follows the frame rate.
			this.cursor.paint(graphics);
			this.cursor.advance();
			if(this.subMenu != null) {
				this.subMenu.paint(graphics);
				if(this.popupOpen) {
					// The description is drawn only when the list cursor points at a real skill.
					if(this.skills != null && this.subMenu.cursor < this.skills.length && this.skills[this.subMenu.cursor] != null && this.messageBox != null) {
						this.messageBox.paint(graphics);
						this.messageBox.scroll();
					}
				}
			}

			// The target picker shows only while it holds input, drawn last so it covers the list.
			if(this.confirmPanel != null && this.confirmPanel.focused) {
				this.confirmPanel.paint(graphics);
			}
		}

		// Leaves the clip at the full 240 by 320 screen for the next paint.
		graphics.setClip(0, 0, 240, 320);
	}

	public final void handleKey(int key) {
		// Number keys 2, 8, 4, 6 and 5 act as up, down, left, right and fire.
		if(key == Canvas.KEY_NUM2) {
			key = -1;
		} else if(key == Canvas.KEY_NUM8) {
			key = -2;
		} else if(key == Canvas.KEY_NUM4) {
			key = -3;
		} else if(key == Canvas.KEY_NUM6) {
			key = -4;
		} else if(key == Canvas.KEY_NUM5) {
			key = -5;
		}

		// In the member menu, each key first scrolls the menu. Then the categories are reloaded
		// for the hero now under the cursor, so slotCount and skillTypes always match that hero.
		if(!this.detailOpen) {
			if(this.mainMenu != null) {
				this.mainMenu.scroll(key);
			}

			switch(MainCanvas.partyIndices[this.mainMenu.cursor]) {
			case 0:
				this.slotCount = 5;
				this.loadSkills(0, this.slotCount);
				break;
			case 1:
				this.slotCount = 4;
				this.loadSkills(1, this.slotCount);
				break;
			case 2:
				this.slotCount = 4;
				this.loadSkills(2, this.slotCount);
				break;
			case 3:
				this.slotCount = 4;
				this.loadSkills(3, this.slotCount);
			}

			// -7 ends the screen; -2 (down) or -6 opens the detail view for the highlighted
			// member.
			if(key == -7) {
				this.finished = true;
			} else if(key == -2 || key == -6) {
				this.caster = MainCanvas.partyIndices[this.mainMenu.cursor];
				this.mainMenu.focused = false;
				this.detailOpen = true;
				this.skills = null;
				this.subMenu = null;
				// The list opens on the first category and stays unfocused, so left/right switch
				// tabs before the list is entered.
				this.filterSkills(this.mainMenu.cursor, this.skillTypes[0]);
				if(this.skills != null) {
					this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
					this.subMenu.focused = false;
				}

				this.selectedIndex = 0;
				return;
			}
		} else if(this.popupOpen) {
			if(!this.confirmPanel.focused) {
				if(this.subMenu != null) {
					// Pressing up on the first row leaves the popup instead of scrolling. The
					// touch up arrow in handleTouch skips row 0 for that reason.
					if(key == -1 && this.subMenu.cursor == 0) {
						this.popupOpen = false;
						this.subMenu.focused = false;
						return;
					}

					// The cursor is compared before and after scrolling, so the description is
					// rebuilt only when the highlight moves.
					int previous = this.subMenu.cursor;
					this.subMenu.scroll(key);
					if(this.subMenu.cursor != previous) {
						// Only skills of type 1 add a second part showing level and progress
						// against getProgressNeeded for that level. Other skills show the description
						// with an empty second line.
						String info = "";
						if(this.skills[this.subMenu.cursor].getType() == 1) {
							info = "\u4ED9\u672F\u7B49\u7EA7 " + this.skills[this.subMenu.cursor].getLevel() + "\n\u4FEE\u70BC\u6B21\u6570 " + this.skills[this.subMenu.cursor].getProgress() + "/" + this.skills[this.subMenu.cursor].getProgressNeeded(this.skills[this.subMenu.cursor].getLevel());
						}

						this.messageBox.setLine(0, this.skills[this.subMenu.cursor].getDescription() + "\n" + info, 16763970);
					}

					// -7 returns to category view. Fire opens the target picker next to the
					// selected row, offset by (+100, -20), but only for the three healing kinds.
					switch(key) {
					case -7:
						this.popupOpen = false;
						this.subMenu.focused = false;
						break;
					case -6:
					case -5:
						if((this.skills[this.subMenu.cursor].isHealHp() || this.skills[this.subMenu.cursor].isHealMp() || this.skills[this.subMenu.cursor].isHealBoth()) && this.confirmPanel != null) {
							this.confirmPanel.setOrigin(this.subMenu.selectionX + 100, this.subMenu.selectionY - 20);
							this.confirmPanel.focused = true;
						}
					}
				}
			} else {
				// While the picker has input, keys scroll it, -7 closes it, and fire applies the
				// skill.
				this.confirmPanel.scroll(key);
				switch(key) {
				case -7:
					if(this.confirmPanel != null) {
						this.confirmPanel.focused = false;
					}
					break;
				case -6:
				case -5:
					// The confirm cursor is a party slot, which useSkill maps through partyIndices.
					this.useSkill(this.confirmPanel.cursor);
					// The message is shown whether or not the skill was applied. The picker keeps
					// focus, so another target can be chosen at once.
					MainCanvas.showMessage(this.pendingMessage);
				}
			}
		} else {
			// Category view: left/right change tabs, -2 or -6 enters the list, and -1 or -7 goes
			// back to the member menu.
			switch(key) {
			case -7:
				this.detailOpen = false;
				this.mainMenu.focused = true;
				break;
			case -6:
			case -2:
				if(this.skills != null && this.subMenu != null) {
					// The popup opens only when the current category has skills. The description
					// is set at once because the scroll check above only reacts to a change.
					this.popupOpen = true;
					this.subMenu.focused = true;
					String info = "";
					if(this.skills[this.subMenu.cursor].getType() == 1) {
						info = "\u4ED9\u672F\u7B49\u7EA7 " + this.skills[this.subMenu.cursor].getLevel() + "\n\u4FEE\u70BC\u6B21\u6570 " + this.skills[this.subMenu.cursor].getProgress() + "/" + this.skills[this.subMenu.cursor].getProgressNeeded(this.skills[this.subMenu.cursor].getLevel());
					}

					this.messageBox.setLine(0, this.skills[this.subMenu.cursor].getDescription() + "\n" + info, 16763970);
				}
				break;
			// Right moves one tab and clamps at the last one. With slotCount 4 and selectedIndex 3
			// it stays 3, and the list is still rebuilt from the same category.
			case -4:
				++this.selectedIndex;
				if(this.selectedIndex > this.slotCount - 1) {
					this.selectedIndex = this.slotCount - 1;
				}

				this.subMenu = null;
				this.filterSkills(this.mainMenu.cursor, this.skillTypes[this.selectedIndex]);
				if(this.skills != null) {
					this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
				}
				break;
			// Left clamps at tab 0 the same way and also rebuilds the list.
			case -3:
				--this.selectedIndex;
				if(this.selectedIndex < 0) {
					this.selectedIndex = 0;
				}

				this.subMenu = null;
				this.filterSkills(this.mainMenu.cursor, this.skillTypes[this.selectedIndex]);
				if(this.skills != null) {
					this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
				}
				break;
			case -1:
				this.detailOpen = false;
				this.mainMenu.focused = true;
			}
		}

	}

	/**
	 * Touch mirrors handleKey with fixed screen areas given to MainCanvas.hitTest, and some areas
	 * forward to handleKey. Unlike the key path, several checks can act in one call because most
	 * branches do not return.
	 */
	public final void handleTouch(int x, int y) {
		if(!this.detailOpen) {
			if(this.mainMenu != null) {
				this.mainMenu.handleTouch();
			}

			// As with keys, the categories are reloaded for the member under the cursor on every
			// touch in the member menu.
			switch(MainCanvas.partyIndices[this.mainMenu.getCursor()]) {
			case 0:
				this.slotCount = 5;
				this.loadSkills(0, this.slotCount);
				break;
			case 1:
				this.slotCount = 4;
				this.loadSkills(1, this.slotCount);
				break;
			case 2:
				this.slotCount = 4;
				this.loadSkills(2, this.slotCount);
				break;
			case 3:
				this.slotCount = 4;
				this.loadSkills(3, this.slotCount);
			}

			// Touching the portrait area opens the detail view exactly as key -2 does.
			if(MainCanvas.touchDown && MainCanvas.hitTest(8, 122, 222, 36)) {
				this.caster = MainCanvas.partyIndices[this.mainMenu.getCursor()];
				this.mainMenu.setFocused(false);
				this.detailOpen = true;
				this.skills = null;
				this.subMenu = null;
				this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[0]);
				if(this.skills != null) {
					this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
					this.subMenu.setFocused(false);
				}

				this.selectedIndex = 0;
				return;
			}

			if(MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				this.finished = true;
				return;
			}
		} else if(this.popupOpen) {
			// Touching the top strip, x 4 to 231 and y 7 to 29, closes the popup, picker and
			// detail view together, then passes the touch to the member menu. Handling still
			// continues below in the same call.
			if(MainCanvas.touchDown && x >= 4 && x <= 231 && y >= 7 && y <= 29) {
				this.popupOpen = false;
				this.subMenu.setFocused(false);
				if(this.confirmPanel != null) {
					this.confirmPanel.setFocused(false);
				}

				this.detailOpen = false;
				this.mainMenu.setFocused(true);
				if(this.mainMenu != null) {
					this.mainMenu.handleTouch();
				}
			}

			if(!this.confirmPanel.isFocused()) {
				if(this.subMenu == null) {
					return;
				}

				// Touching the tab area leaves the list but keeps the detail view open.
				if(MainCanvas.touchDown && MainCanvas.hitTest(8, 122, 222, 36)) {
					this.popupOpen = false;
					this.subMenu.setFocused(false);
					return;
				}

				int previous = this.subMenu.getCursor();
				this.subMenu.handleTouch();
				if(this.subMenu.getCursor() != previous) {
					String info = "";
					if(this.skills[this.subMenu.getCursor()].getType() == 1) {
						info = "\u4ED9\u672F\u7B49\u7EA7 " + this.skills[this.subMenu.getCursor()].getLevel() + "\n\u4FEE\u70BC\u6B21\u6570 " + this.skills[this.subMenu.getCursor()].getProgress() + "/" + this.skills[this.subMenu.getCursor()].getProgressNeeded(this.skills[this.subMenu.getCursor()].getLevel());
					}

					this.messageBox.setLine(0, this.skills[this.subMenu.getCursor()].getDescription() + "\n" + info, 16763970);
				}

				// The two arrows beside the list act as up and down keys through handleKey,
				// including its description refresh.
				if(MainCanvas.touchDown && MainCanvas.hitTest(213, 168, 16, 15)) {
					if(this.subMenu.getCursor() != 0) {
						this.handleKey(-1);
					}
				} else if(MainCanvas.touchDown && MainCanvas.hitTest(213, 218, 16, 15)) {
					this.handleKey(-2);
				}

				if(MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
					this.popupOpen = false;
					this.subMenu.setFocused(false);
				}
			} else {
				// While the picker is focused, it handles the touch itself; the corner area at
				// 205,300 only closes it.
				this.confirmPanel.handleTouch();
				if(MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20) && this.confirmPanel != null) {
					this.confirmPanel.setFocused(false);
				}
			}
		} else {
			if(MainCanvas.touchDown && x >= 4 && x <= 231 && y >= 7 && y <= 29) {
				this.detailOpen = false;
				this.mainMenu.setFocused(true);
				if(this.mainMenu != null) {
					this.mainMenu.handleTouch();
				}
			} else if(MainCanvas.touchDown && MainCanvas.hitTest(10, 167, 220, 70)) {
				if(this.skills != null && this.subMenu != null) {
					this.popupOpen = true;
					this.subMenu.setFocused(true);
					String info = "";
					if(this.skills[this.subMenu.getCursor()].getType() == 1) {
						info = "\u4ED9\u672F\u7B49\u7EA7 " + this.skills[this.subMenu.getCursor()].getLevel() + "\n\u4FEE\u70BC\u6B21\u6570 " + this.skills[this.subMenu.getCursor()].getProgress() + "/" + this.skills[this.subMenu.getCursor()].getProgressNeeded(this.skills[this.subMenu.getCursor()].getLevel());
					}

					this.messageBox.setLine(0, this.skills[this.subMenu.getCursor()].getDescription() + "\n" + info, 16763970);
				}
			} else if(MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				this.detailOpen = false;
				this.mainMenu.setFocused(true);
			}

			// The tab hit areas sit at y 130, each 23 by 20. Hero 0 has five at x 37, 77, 113, 150
			// and 184; other heroes have four at x 50, 92, 133 and 173. Touching the tab that is
			// already selected returns early, so the list keeps its cursor.
			if(MainCanvas.partyIndices[this.mainMenu.getCursor()] == 0) {
				if(MainCanvas.touchDown && MainCanvas.hitTest(37, 130, 23, 20)) {
					if(this.selectedIndex == 0) {
						return;
					}

					this.selectedIndex = 0;
					this.subMenu = null;
					this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
					if(this.skills != null) {
						this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
					}
				} else if(MainCanvas.touchDown && MainCanvas.hitTest(77, 130, 23, 20)) {
					if(this.selectedIndex == 1) {
						return;
					}

					this.selectedIndex = 1;
					this.subMenu = null;
					this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
					if(this.skills != null) {
						this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
					}
				} else if(MainCanvas.touchDown && MainCanvas.hitTest(113, 130, 23, 20)) {
					if(this.selectedIndex == 2) {
						return;
					}

					this.selectedIndex = 2;
					this.subMenu = null;
					this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
					if(this.skills != null) {
						this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
					}
				} else if(MainCanvas.touchDown && MainCanvas.hitTest(150, 130, 23, 20)) {
					if(this.selectedIndex == 3) {
						return;
					}

					this.selectedIndex = 3;
					this.subMenu = null;
					this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
					if(this.skills != null) {
						this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
					}
				} else if(MainCanvas.touchDown && MainCanvas.hitTest(184, 130, 23, 20)) {
					if(this.selectedIndex == 4) {
						return;
					}

					this.selectedIndex = 4;
					this.subMenu = null;
					this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
					if(this.skills != null) {
						this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
					}
				}
			} else if(MainCanvas.touchDown && MainCanvas.hitTest(50, 130, 23, 20)) {
				if(this.selectedIndex == 0) {
					return;
				}

				this.selectedIndex = 0;
				this.subMenu = null;
				this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
				if(this.skills != null) {
					this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
				}
			} else if(MainCanvas.touchDown && MainCanvas.hitTest(92, 130, 23, 20)) {
				if(this.selectedIndex == 1) {
					return;
				}

				this.selectedIndex = 1;
				this.subMenu = null;
				this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
				if(this.skills != null) {
					this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
				}
			} else if(MainCanvas.touchDown && MainCanvas.hitTest(133, 130, 23, 20)) {
				if(this.selectedIndex == 2) {
					return;
				}

				this.selectedIndex = 2;
				this.subMenu = null;
				this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
				if(this.skills != null) {
					this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
				}
			} else if(MainCanvas.touchDown && MainCanvas.hitTest(173, 130, 23, 20)) {
				if(this.selectedIndex == 3) {
					return;
				}

				this.selectedIndex = 3;
				this.subMenu = null;
				this.filterSkills(this.mainMenu.getCursor(), this.skillTypes[this.selectedIndex]);
				if(this.skills != null) {
					this.subMenu = new ItemList(this.background, this.listX, this.listY, this.listWidth, this.listHeight, 0, this.skills, 16777215, 0, this);
				}
			}
		}

	}

	/**
	 * Applies the highlighted skill to party slot target. The Qi cost is paid by the caster, the
	 * member whose menu was opened, and the result text is left in pendingMessage for the caller
	 * to show.
	 */
	private boolean useSkill(int target) {
		boolean used = false;
		int amount;
		// Each kind checks the caster's Qi first and the target's state second. Qi is charged only
		// on the path that changes a stat.
		if(this.skills[this.subMenu.cursor].isHealHp()) {
			if(MainCanvas.heroes[this.caster].getQi() < this.skills[this.subMenu.cursor].getCost()) {
				used = false;
				this.pendingMessage = MainCanvas.heroes[this.caster].getName() + "\u6C14\u4E0D\u8DB3";
			} else if(MainCanvas.heroes[MainCanvas.partyIndices[target]].getHp() == MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxHp()) {
				used = false;
				this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u7CBE\u4E0A\u9650\u6EE1";
			} else {
				used = true;
				// Heal = maxForLevel percent of the target's max HP plus minForLevel. For example,
				// 30 × 200 / 100 + 10 = 70.
				amount = this.skills[this.subMenu.cursor].getMaxForLevel() * MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxHp() / 100 + this.skills[this.subMenu.cursor].getMinForLevel();
				// Target mode 1 heals only the chosen slot. Mode 2 adds the same amount, computed
				// from the chosen target's max, to every party member.
				if(this.skills[this.subMenu.cursor].getTargetMode() == 1) {
					MainCanvas.heroes[MainCanvas.partyIndices[target]].changeHp(amount);
					this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u7CBE\u52A0" + amount;
				} else if(this.skills[this.subMenu.cursor].getTargetMode() == 2) {
					for(int i = 0; i < MainCanvas.partySize; ++i) {
						MainCanvas.heroes[MainCanvas.partyIndices[i]].changeHp(amount);
					}

					this.pendingMessage = "\u5168\u4F53\u7CBE\u52A0" + amount;
				}

				MainCanvas.heroes[this.caster].addQi(-this.skills[this.subMenu.cursor].getCost());
			}
		} else if(this.skills[this.subMenu.cursor].isHealMp()) {
			if(MainCanvas.heroes[this.caster].getQi() < this.skills[this.subMenu.cursor].getCost()) {
				used = false;
				this.pendingMessage = MainCanvas.heroes[this.caster].getName() + "\u6C14\u4E0D\u8DB3";
			} else if(MainCanvas.heroes[MainCanvas.partyIndices[target]].getMp() == MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxMp()) {
				used = false;
				this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u795E\u4E0A\u9650\u6EE1";
			} else {
				used = true;
				amount = this.skills[this.subMenu.cursor].getMaxForLevel() * MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxMp() / 100 + this.skills[this.subMenu.getCursor()].getMinForLevel();
				if(this.skills[this.subMenu.getCursor()].getTargetMode() == 1) {
					MainCanvas.heroes[MainCanvas.partyIndices[target]].changeMp(amount);
					this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u795E\u52A0" + amount;
				} else if(this.skills[this.subMenu.getCursor()].getTargetMode() == 2) {
					for(int i = 0; i < MainCanvas.partySize; ++i) {
						MainCanvas.heroes[MainCanvas.partyIndices[i]].changeMp(amount);
					}

					this.pendingMessage = "\u5168\u4F53\u795E\u52A0" + amount;
				}

				MainCanvas.heroes[this.caster].addQi(-this.skills[this.subMenu.getCursor()].getCost());
			}
		} else if(this.skills[this.subMenu.getCursor()].isHealBoth()) {
			if(MainCanvas.heroes[this.caster].getQi() < this.skills[this.subMenu.getCursor()].getCost()) {
				used = false;
				this.pendingMessage = MainCanvas.heroes[this.caster].getName() + "\u6C14\u4E0D\u8DB3";
			} else if(this.skills[this.subMenu.getCursor()].getTargetMode() == 1) {
				// The single-target double heal is refused only when both stats are full.
				// Otherwise it restores whichever of HP and MP is below its max, each with its own
				// percentage amount.
				if(MainCanvas.heroes[MainCanvas.partyIndices[target]].getHp() == MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxHp() && MainCanvas.heroes[MainCanvas.partyIndices[target]].getMp() == MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxMp()) {
					used = false;
					this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u7CBE\u548C\u795E\u6EE1";
				} else {
					int gain;
					if(MainCanvas.heroes[MainCanvas.partyIndices[target]].getHp() == MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxHp()) {
						used = true;
						gain = this.skills[this.subMenu.getCursor()].getMaxForLevel() * MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxMp() / 100 + this.skills[this.subMenu.getCursor()].getMinForLevel();
						MainCanvas.heroes[MainCanvas.partyIndices[target]].changeMp(gain);
						this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u795E\u52A0" + gain;
						MainCanvas.heroes[this.caster].addQi(-this.skills[this.subMenu.getCursor()].getCost());
					} else if(MainCanvas.heroes[MainCanvas.partyIndices[target]].getMp() == MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxMp()) {
						used = true;
						gain = this.skills[this.subMenu.getCursor()].getMaxForLevel() * MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxHp() / 100 + this.skills[this.subMenu.getCursor()].getMinForLevel();
						MainCanvas.heroes[MainCanvas.partyIndices[target]].changeHp(gain);
						this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u7CBE\u52A0" + gain;
						MainCanvas.heroes[this.caster].addQi(-this.skills[this.subMenu.getCursor()].getCost());
					} else {
						used = true;
						gain = this.skills[this.subMenu.getCursor()].getMaxForLevel() * MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxHp() / 100 + this.skills[this.subMenu.getCursor()].getMinForLevel();
						MainCanvas.heroes[MainCanvas.partyIndices[target]].changeHp(gain);
						int spiritGain = this.skills[this.subMenu.getCursor()].getMaxForLevel() * MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxMp() / 100 + this.skills[this.subMenu.getCursor()].getMinForLevel();
						MainCanvas.heroes[MainCanvas.partyIndices[target]].changeMp(spiritGain);
						this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u7CBE\u52A0" + gain + "\u795E\u52A0" + spiritGain;
						MainCanvas.heroes[this.caster].addQi(-this.skills[this.subMenu.getCursor()].getCost());
					}
				}
			} else if(this.skills[this.subMenu.getCursor()].getTargetMode() == 2) {
				used = true;
				// The party-wide double heal skips the fullness check and sizes both amounts from
				// the chosen target's maxima.
				amount = this.skills[this.subMenu.getCursor()].getMaxForLevel() * MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxHp() / 100 + this.skills[this.subMenu.getCursor()].getMinForLevel();

				int i;
				for(i = 0; i < MainCanvas.partySize; ++i) {
					MainCanvas.heroes[MainCanvas.partyIndices[i]].changeHp(amount);
				}

				int spiritAmount = this.skills[this.subMenu.getCursor()].getMaxForLevel() * MainCanvas.heroes[MainCanvas.partyIndices[target]].getMaxMp() / 100 + this.skills[this.subMenu.getCursor()].getMinForLevel();

				for(i = 0; i < MainCanvas.partySize; ++i) {
					MainCanvas.heroes[MainCanvas.partyIndices[i]].changeMp(spiritAmount);
				}

				this.pendingMessage = "\u5168\u4F53\u7CBE\u52A0" + amount + "\u5168\u4F53\u795E\u52A0" + spiritAmount;
				MainCanvas.heroes[this.caster].addQi(-this.skills[this.subMenu.getCursor()].getCost());
			}
		} else if(this.skills[this.subMenu.getCursor()].isRevive()) {
			if(MainCanvas.heroes[this.caster].getQi() < this.skills[this.subMenu.getCursor()].getCost()) {
				used = false;
				this.pendingMessage = MainCanvas.heroes[this.caster].getName() + "\u6C14\u4E0D\u8DB3";
			} else if(!MainCanvas.heroes[MainCanvas.partyIndices[target]].isDead()) {
				used = false;
				this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u6CA1\u6709\u6B7B\u4EA1";
			} else {
				used = true;
				// Revive accepts only a dead target, and restores it by the skill's maxForLevel
				// through restoreFraction.
				MainCanvas.heroes[MainCanvas.partyIndices[target]].restoreFraction(this.skills[this.subMenu.getCursor()].getMaxForLevel());
				this.pendingMessage = MainCanvas.heroes[MainCanvas.partyIndices[target]].getName() + "\u590D\u6D3B\u6210\u529F";
				MainCanvas.heroes[this.caster].addQi(-this.skills[this.subMenu.getCursor()].getCost());
			}
		}

		return used;
	}

	/**
	 * Scans the hero in party slot member in skill order and keeps the indices whose skill matches
	 * category; the result keeps that order. Up to 20 indices are gathered in a fixed buffer
	 * before the exact-size array is built.
	 */
	private void filterSkills(int member, int category) {
		int count = 0;
		int[] indices = new int[20];

		int i;
		for(i = 0; i < MainCanvas.heroes[MainCanvas.partyIndices[member]].skillCount(); ++i) {
			switch(category) {
			case 0:
				if(MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(i).isTypeOneKindTwo()) {
					indices[count] = i;
					++count;
				}
				break;
			case 1:
				if(MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(i).isTypeOneKindThree()) {
					indices[count] = i;
					++count;
				}
				break;
			case 2:
				if(MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(i).isTypeOneKindFour()) {
					indices[count] = i;
					++count;
				}
				break;
			case 3:
				if(MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(i).isTypeOneKindFive()) {
					indices[count] = i;
					++count;
				}
				break;
			case 4:
				if(MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(i).isTypeOneKindSix()) {
					indices[count] = i;
					++count;
				}
				break;
			case 5:
				if(MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(i).isTypeZero()) {
					indices[count] = i;
					++count;
				}
				break;
			case 6:
				if(MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(i).isTypeTwo()) {
					indices[count] = i;
					++count;
				}
				break;
			case 7:
				if(MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(i).isTypeThree()) {
					indices[count] = i;
					++count;
				}
			}
		}

		// No match leaves skills null, which every caller checks before building a subMenu.
		if(count == 0) {
			this.skills = null;
		} else {
			this.skills = new Skill[count];

			for(i = 0; i < count; ++i) {
				this.skills[i] = MainCanvas.heroes[MainCanvas.partyIndices[member]].getSkillAt(indices[i]);
			}
		}

	}

	/**
	 * Handles a list event from the lists built with this as listener. Events from mainMenu are
	 * ignored.
	 */
	public final void onListEvent(ItemList list) {
		if(list != this.mainMenu) {
			if(list == this.subMenu) {
				if(this.skills[this.subMenu.cursor].isHealHp() || this.skills[this.subMenu.cursor].isHealMp() || this.skills[this.subMenu.cursor].isHealBoth()) {
					if(this.confirmPanel != null) {
						this.confirmPanel.setOrigin(this.subMenu.selectionX + 100, this.subMenu.selectionY - 20);
						this.confirmPanel.focused = true;
					}
				}
			} else if(list == this.confirmPanel) {
				// A picker event applies the skill to the picked party slot and shows the result,
				// as fire does in handleKey.
				this.useSkill(this.confirmPanel.cursor);
				MainCanvas.showMessage(this.pendingMessage);
			}
		}

	}
}
