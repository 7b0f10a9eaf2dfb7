/*
 * Runs a screen that first steps through up to four unit panels in two pairs and then pages
 * through a list of items with counts. update moves between phases on GameContext confirmation: 0
 * handles panels 0 and 1, 1 handles panels 2 and 3, 2 pages the item list, and 3 has no step of
 * its own. After the phase step, every panel's own motion and stat-reveal state is advanced.
 * render draws the item list when items is set and a header-value view otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ItemListScreen {
	Animator menuSheet;
	Animator iconSheet;

	int phase;

	UnitSnapshot[] units;

	int headerValue;

	Item[] items;
	int[] counts;

	Rect rowRegion;
	MenuLayout[] panels;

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
		// Starts in phase 3, where update only advances the panels.
		this.phase = 3;
		this.panels = new MenuLayout[4];
		for (int i = 0; i < this.panels.length; ++i) {
			this.panels[i] = new MenuLayout(this.menuSheet, this.iconSheet);
		}
		// Each region is a frame rectangle of animation 44, 46 or 45, so start selects the
		// animation before frameRect reads it.
		this.menuSheet.start(44);
		this.listRegion = this.menuSheet.frameRect(0);
		this.menuSheet.start(44);
		this.headerRegion = this.menuSheet.frameRect(1);
		this.menuSheet.start(44);
		this.backgroundRegion = this.menuSheet.frameRect(2);
		this.menuSheet.start(46);
		this.titleRegion = this.menuSheet.frameRect(0);
		this.menuSheet.start(45);
		this.rowRegion = this.menuSheet.frameRect(0);
		this.rowHeight = Config.cellSprite.getHeight();
		// Whole rows only: a 160-pixel list with 20-pixel rows shows 8.
		this.visibleRows = this.listRegion.height / this.rowHeight;
		if (this.countFont == null) {
			this.countFont = new DigitFont(new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '%', ':', '/' }, 6, 8,
					(new StringBuffer()).append("/").append(MainCanvas.toHex(301989889)).append(".png").toString());
		}
	}

	void reset() {
		// Moves straight to item-list paging and closes all four panels.
		this.phase = 2;
		for (int i = 0; i < this.panels.length; ++i) {
			this.panels[i].close();
		}
	}

	public final void update() {
		switch (this.phase) {
		case 0: {
			final int length = this.units.length;
			// Panel 1 ticks only after panel 0 reports closed, so the pair animates one at a time.
			if (this.panels[0].tick()) {
				this.panels[0].showExpGain();
			} else if (length > 1 && this.panels[0].isClosed()
					&& this.panels[1].tick()) {
				this.panels[1].showExpGain();
			}
			boolean allSettled = true;
			// Confirmation counts only once each of the first two panels is closed or idle.
			for (int limit = Math.min(2, this.panels.length), i = 0; i < limit; ++i) {
				if (!this.panels[i].isClosed() && !this.panels[i].isIdle()) {
					allSettled = false;
				}
			}
			if (allSettled && GameContext.isConfirmed()) {
				if (length > 2) {
					this.phase = 1;
					// With three units panel 2 opens with the true flag; with four, panels 2 and 3
					// both open with false.
					switch(this.units.length){
					case 3:{
						this.panels[2].open(2, true, this.units[2]);
						break;
					}
					case 4:{
						this.panels[2].open(2, false, this.units[2]);
						this.panels[3].open(3, false, this.units[3]);
						break;
					}
					}
					this.panels[0].close();
					this.panels[1].close();
				} else {
					// Two or fewer units skip phase 1 and go to the item list.
					this.reset();
				}
			}
			break;
		}
		case 1: {
			final int length = this.units.length;
			if (this.panels[2].tick()) {
				this.panels[2].showExpGain();
			} else if (length == 4 && this.panels[2].isClosed()
					&& this.panels[3].tick()) {
				this.panels[3].showExpGain();
			}
			boolean allSettled = true;
			for (int i = 2; i < length; ++i) {
				if (!this.panels[i].isClosed() && !this.panels[i].isIdle()) {
					allSettled = false;
				}
			}
			if (allSettled && GameContext.isConfirmed()) {
				this.reset();
			}
			break;
		}
		case 2: {
			// Example: 20 items and 8 visible rows scroll 0, 8, 16; at 16, 16+8 reaches 20, so the
			// next confirm moves to phase 3. A null list ends on the first confirm.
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
		for (int i = 0; i < this.panels.length; ++i) {
			final MenuLayout panel = this.panels[i];
			// Panel phase 1 moves the panel toward its x and y, phase 3 reveals its stats, and
			// other phases are left alone here.
			switch (panel.phase) {
			case 1: {
				final Particle particle = panel.motion;
				final int targetX = panel.x;
				final int targetY = panel.y;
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
				// Arrival switches to phase 2 without a further advance, so the panel rests
				// exactly on its target.
				if (arrived) {
					panel.phase = 2;
					break;
				}
				panel.motion.advance();
				break;
			}
			case 3: {
				// Stat reveal: confirm jumps to 5, which loads the experience and level; then 1 to 3 fill two
				// stats per frame and 4 shows skill messages one per confirm.
				switch (panel.timer) {
				case 0: {
					if (GameContext.isConfirmed()) {
						Config.playSelectSound();
						panel.timer = 5;
						break;
					}
					break;
				}
				case 1: {
					panel.hp = panel.entry.unit.getHp();
					panel.maxHp = panel.entry.unit.getMaxHp();
					panel.timer = 2;
					break;
				}
				case 2: {
					panel.mp = panel.entry.unit.getMp();
					panel.maxMp = panel.entry.unit.getMaxMp();
					panel.timer = 3;
					break;
				}
				case 3: {
					panel.qi = panel.entry.unit.getQi();
					panel.maxQi = panel.entry.unit.getMaxQi();
					panel.timer = 4;
					break;
				}
				case 4: {
					// Starting from skillIndex 0, each name is shown once and then waits for a
					// confirm, so with two names the panel reaches phase 4 on the second confirm;
					// with no names it goes to phase 4 at once.
					if (panel.entry.skillNames != null) {
						if (!panel.messageShown) {
							Config.showMessage(panel.entry.skillNames[panel.skillIndex], true);
							panel.messageShown = true;
							++panel.skillIndex;
							break;
						}
						if (!GameContext.isConfirmed()) {
							break;
						}
						Config.playSelectSound();
						panel.messageShown = false;
						if (panel.skillIndex != panel.entry.skillNames.length) {
							break;
						}
					}
					panel.phase = 4;
					break;
				}
				case 5: {
					// Without a level-up, the panel goes straight to phase 4 and skips the stat steps.
					if (panel.entry.leveledUp) {
						panel.levelUp = true;
						panel.timer = 1;
						panel.exp = panel.entry.unit.getExp();
						panel.nextExp = panel.entry.unit.getNextExp();
						panel.level = panel.entry.unit.getLevel();
						break;
					}
					panel.phase = 4;
					panel.exp = panel.entry.unit.getExp();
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
			// The fixed message is shown once, and the flag is cleared so later frames do not
			// repeat it.
			if (this.messagePending) {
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
					this.headerRegion.x, this.headerRegion.y + 2, Graphics.LEFT, Graphics.TOP);
			this.menuSheet.start(45);
			// Draws only the current page: rows scrollOffset up to scrollOffset+visibleRows-1,
			// each placed by its position within the page.
			for (int i = this.scrollOffset; i < this.items.length
					&& i < this.visibleRows + this.scrollOffset; ++i) {
				final int rowX = this.listRegion.x + 17;
				final int rowY = this.listRegion.y;
				Config.drawTinted(this.rowRegion, rowX, rowY + this.rowHeight * (i - this.scrollOffset), 537153, g);
				this.menuSheet.start(45);
				this.menuSheet.paintAt(g, rowX,
						rowY + this.rowHeight * (i - this.scrollOffset));
				final int textX = rowX + Config.cellSprite.getX();
				final int textY = rowY + Config.cellSprite.getY() + this.rowHeight
						* (i - this.scrollOffset) + (this.rowHeight - Fonts.FONT.getHeight()) / 2;
				// Rows at or past ownedCount are drawn in a different color from the owned ones.
				if (i >= this.ownedCount) {
					g.setColor(11250603);
				} else {
					g.setColor(16768579);
				}
				g.drawString(this.items[i].getName(),
						textX + Fonts.FONT.charWidth('\u554a'), textY, Graphics.TOP | Graphics.LEFT);
				g.setColor(63993);
				// The count is right-aligned three wide-glyph widths inside the list width from
				// the text start.
				g.drawString((new StringBuffer()).append("x").append(this.counts[i]).toString(),
						textX + this.listRegion.width - 3
								* Fonts.FONT.charWidth('\u554a'),
						textY, Graphics.TOP | Graphics.RIGHT);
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
					this.titleRegion.x, this.titleRegion.y - 4, Graphics.TOP | Graphics.LEFT);
		}
	}
}
