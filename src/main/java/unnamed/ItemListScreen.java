package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Results screen: phases 0 and 1 show up to four unit panels two at a time, phase 2 pages through
 * the item list, and phase 3 is done.
 */
final class ItemListScreen {
	Animator menuSheet;
	Animator iconSheet;

	int phase;

	UnitSnapshot[] paths;

	int headerValue;

	Item[] items;
	int[] counts;

	Rect cursorRegion;
	MenuLayout[] cursors;

	boolean messagePending;

	int ownedCount;
	Rect listRegion;
	private int rowHeight;
	private int visibleRows;
	int scrollOffset;
	Rect headerRegion;
	Rect backgroundRegion;
	Rect titleRegion;
	DigitFont countFont;

	public ItemListScreen() {
		this.menuSheet = new Animator(Config.frameSprite);
		this.iconSheet = new Animator(Config.iconLarge);
		this.phase = 3;
		this.cursors = new MenuLayout[4];
		for (int i = 0; i < this.cursors.length; ++i) {
			this.cursors[i] = new MenuLayout(this.menuSheet, this.iconSheet);
		}
		this.menuSheet.start(44);
		this.listRegion = this.menuSheet.frameRect(0);
		this.menuSheet.start(44);
		this.headerRegion = this.menuSheet.frameRect(1);
		this.menuSheet.start(44);
		this.backgroundRegion = this.menuSheet.frameRect(2);
		this.menuSheet.start(46);
		this.titleRegion = this.menuSheet.frameRect(0);
		this.menuSheet.start(45);
		this.cursorRegion = this.menuSheet.frameRect(0);
		this.rowHeight = Config.cellSprite.getHeight();
		// Whole rows only; a partial last row is not shown.
		this.visibleRows = this.listRegion.height / this.rowHeight;
		if (this.countFont == null) {
			this.countFont = new DigitFont(new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '%', ':', '/' }, 6, 8,
					(new StringBuffer()).append("/").append(MainCanvas.toHex(301989889)).append(".png").toString());
		}
	}

	void reset() {
		this.phase = 2;
		for (int i = 0; i < this.cursors.length; ++i) {
			this.cursors[i].close();
		}
	}

	public final void update() {
		switch (this.phase) {
		case 0: {
			final int length = this.paths.length;
			// Panels animate in turn: the second starts only after the first has closed.
			if (this.cursors[0].tick()) {
				this.cursors[0].showExpGain();
			} else if (length > 1 && this.cursors[0].isClosed()
					&& this.cursors[1].tick()) {
				this.cursors[1].showExpGain();
			}
			boolean allSettled = true;
			for (int limit = Math.min(2, this.cursors.length), i = 0; i < limit; ++i) {
				if (!this.cursors[i].isClosed() && !this.cursors[i].isIdle()) {
					allSettled = false;
				}
			}
			if (allSettled && GameContext.isConfirmed()) {
				if (length > 2) {
					this.phase = 1;
					// Three units give one panel (the flag is true); four give two panels.
					switch(this.paths.length){
					case 3:{
						this.cursors[2].open(2, true, this.paths[2]);
						break;
					}
					case 4:{
						this.cursors[2].open(2, false, this.paths[2]);
						this.cursors[3].open(3, false, this.paths[3]);
						break;
					}
					}
					this.cursors[0].close();
					this.cursors[1].close();
				} else {
					this.reset();
				}
			}
			break;
		}
		case 1: {
			final int length = this.paths.length;
			if (this.cursors[2].tick()) {
				this.cursors[2].showExpGain();
			} else if (length == 4 && this.cursors[2].isClosed()
					&& this.cursors[3].tick()) {
				this.cursors[3].showExpGain();
			}
			boolean allSettled = true;
			for (int i = 2; i < length; ++i) {
				if (!this.cursors[i].isClosed() && !this.cursors[i].isIdle()) {
					allSettled = false;
				}
			}
			if (allSettled && GameContext.isConfirmed()) {
				this.reset();
			}
			break;
		}
		case 2: {
			if (this.items == null || this.scrollOffset
					+ this.visibleRows >= this.items.length) {
				if (GameContext.isConfirmed()) {
					this.phase = 3;
				}
				break;
			}
			if (GameContext.isConfirmed()) {
				this.scrollOffset += this.visibleRows;
			}
			break;
		}
		}
		for (int i = 0; i < this.cursors.length; ++i) {
			final MenuLayout cursor = this.cursors[i];
			switch (cursor.phase) {
			case 1: {
				// Slides the panel to its slot; velocity is in hundredths of a pixel per frame, so
				// the snap test compares against velX/100.
				final Particle body = cursor.motion;
				final int targetX = cursor.x;
				final int targetY = cursor.y;
				final Particle particle = body;
				final int dx = Math.abs(particle.x - targetX);
				final int dy = Math.abs(particle.y - targetY);
				boolean arrived = false;
				// snap to the target once it is within one step
				if (dx <= Math.abs(particle.velX / 100)
						&& dy <= Math.abs(particle.velY / 100)) {
					particle.x = targetX;
					particle.y = targetY;
					particle.velX = 0;
					particle.velY = 0;
					arrived = true;
				}
				if (arrived) {
					cursor.phase = 2;
					break;
				}
				cursor.motion.advance();
				break;
			}
			case 3: {
				final MenuLayout statCursor = cursor;
				// Stat reveal: confirm jumps to 5, which loads magic etc; then 1 to 3 fill two
				// stats per frame and 4 shows skill messages one per confirm.
				switch (cursor.timer) {
				case 0: {
					if (GameContext.isConfirmed()) {
						Config.playSelectSound();
						statCursor.timer = 5;
						break;
					}
					break;
				}
				case 1: {
					statCursor.hp = statCursor.entry.unit.getHp();
					statCursor.maxHp = statCursor.entry.unit.getMaxHp();
					statCursor.timer = 2;
					break;
				}
				case 2: {
					statCursor.mp = statCursor.entry.unit.getMp();
					statCursor.maxMp = statCursor.entry.unit.getMaxMp();
					statCursor.timer = 3;
					break;
				}
				case 3: {
					statCursor.qi = statCursor.entry.unit.getQi();
					statCursor.maxQi = statCursor.entry.unit.getMaxQi();
					statCursor.timer = 4;
					break;
				}
				case 4: {
					final MenuLayout skillCursor = statCursor;
					if (statCursor.entry.skillNames != null) {
						if (!skillCursor.messageShown) {
							Config.showMessage(skillCursor.entry.skillNames[skillCursor.skillIndex], true);
							skillCursor.messageShown = true;
							++skillCursor.skillIndex;
							break;
						}
						if (!GameContext.isConfirmed()) {
							break;
						}
						Config.playSelectSound();
						skillCursor.messageShown = false;
						if (skillCursor.skillIndex != skillCursor.entry.skillNames.length) {
							break;
						}
					}
					skillCursor.phase = 4;
					break;
				}
				case 5: {
					final MenuLayout entryCursor = statCursor;
					// Without skills, the panel goes straight to phase 4 and skips the stat steps.
					if (statCursor.entry.leveledUp) {
						entryCursor.levelUp = true;
						entryCursor.timer = 1;
						entryCursor.exp = entryCursor.entry.unit.getExp();
						entryCursor.nextExp = entryCursor.entry.unit.getNextExp();
						entryCursor.level = entryCursor.entry.unit.getLevel();
						break;
					}
					entryCursor.phase = 4;
					entryCursor.exp = entryCursor.entry.unit.getExp();
					break;
				}
				}
				break;
			}
			}
		}
	}

	void render(final Graphics g, final int x, final int y) {
		if (this.items != null) {
			if (this.messagePending) {
				// The message reads "Bag full, failed to obtain item"; the flag is cleared so it
				// shows only once.
				Config.showMessage("包裹满,获得物品失败", false);
				this.messagePending = false;
			}
			Config.drawTinted(this.backgroundRegion, 0, 0, 1066313, g);
			this.iconSheet.start(2);
			this.iconSheet.paintAt(g, 0, 0);
			this.menuSheet.start(44);
			this.menuSheet.paintAt(g, 0, 0);
			g.setColor(16777215);
			this.countFont.drawString(g, (new StringBuffer()).append(this.headerValue).append("").toString(),
					this.headerRegion.x, this.headerRegion.y + 2, 4, 16);
			this.menuSheet.start(45);
			for (int i = this.scrollOffset; i < this.items.length
					&& i < this.visibleRows + this.scrollOffset; ++i) {
				final int rowX = this.listRegion.x + 17;
				final int rowY = this.listRegion.y;
				Config.drawTinted(this.cursorRegion, rowX, rowY + this.rowHeight * (i - this.scrollOffset), 537153, g);
				this.menuSheet.start(45);
				this.menuSheet.paintAt(g, rowX,
						rowY + this.rowHeight * (i - this.scrollOffset));
				final int textX = rowX + Config.cellSprite.getX();
				final int textY = rowY + Config.cellSprite.getY() + this.rowHeight
						* (i - this.scrollOffset) + (this.rowHeight - Fonts.FONT.getHeight()) / 2;
				// Rows at or past ownedCount are drawn grey, owned ones gold.
				if (i >= this.ownedCount) {
					g.setColor(11250603);
				} else {
					g.setColor(16768579);
				}
				g.drawString(this.items[i].getName(),
						textX + Fonts.FONT.charWidth('\u554a'), textY, 20);
				g.setColor(63993);
				g.drawString((new StringBuffer()).append("x").append(this.counts[i]).toString(),
						textX + this.listRegion.width - 3
								* Fonts.FONT.charWidth('\u554a'),
						textY, 24);
			}
		} else {
			g.setColor(1196874);
			g.fillRect(35, 206, 172, 4);
			this.iconSheet.start(1);
			this.iconSheet.paintAt(g, 20, 108);
			this.menuSheet.start(46);
			this.menuSheet.paintAt(g, 0, 0);
			g.setColor(16777215);
			g.drawString((new StringBuffer()).append(this.headerValue).append("").toString(),
					this.titleRegion.x, this.titleRegion.y - 4, 20);
		}
	}
}
