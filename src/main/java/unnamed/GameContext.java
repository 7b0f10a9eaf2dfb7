package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The fight, screen state 6. Script block 76 makes it, 77 (addMonster) and 80 (addRandomMonsters) add the
 * monsters, 104 its scripts, 98 (release) leaves out the results, 78 starts it (run, reset).
 * MainCanvas then ticks and paints it and hands it the keys and touches, until isReady (won or
 * fled) or isExitRequested (lost).
 * <p>
 * The party's first three heroes fight, in the Stage slots 0-2; the monsters take the slots 3-5.
 * Every unit's Creature timer fills at its speed and a full timer gives it a turn: a hero picks
 * 攻击 (its attack), 仙术 (BattleMenu), 道具 (ItemGrid) or 逃跑 and then its target, a monster acts
 * through EliteMonster. '*' on a hero's turn offers 一击必杀, a fallen party 原地复活 (the purchase
 * prompt). A won fight gives what DropCalculator rolls and shows it (ItemListScreen).
 * <p>
 * Block 80 draws the monsters from the stage's row of table 0x17000000 (column 0 the stage id):
 * columns 1-4 monster ids (-1 none), 5 their level, 6 the most that come.
 */
final class GameContext {
	/** The box of a unit: BasePanel.boxHeight and boxWidth. */
	static int unitSize = 48;
	/** The fight running now. */
	static GameContext current;
	private static int key;
	private static boolean confirmed;
	private static final String[] commands = {"攻击", "仙术", "道具", "逃跑"};

	int eliteCount;
	int eliteLimit = 1;
	BuffManager buffs;
	EffectPool damageText;
	EffectPool healText;
	private Config config;
	private BagPanel[] heroes;
	private int fighters;
	private Vector monsters;
	private ScriptVm script;
	private Vector scripts;
	private boolean resultsOff;
	/** 0 starting, 1 running, 2 a hero chooses, 3 results, 4 lost, 5 fleeing, 6 over, 7 exit. */
	private int state;
	private int turn;
	private BattleMenu menu;
	private BagPanel hero;
	private MonsterBase pending;
	private BasePanel[] choices;
	private ItemListScreen results;
	/** The purchase offer open: 2 一击必杀, 3 原地复活, 0 none. */
	private int offer;

	GameContext() {
		// The latest fight made is current until dispose().
		current = this;
		config = new Config();
		// The target cursor (Stage action 1) loops for the whole fight.
		config.stage.spriteView.start(1);
		config.stage.spriteView.repeatsLeft = -1;
		buffs = new BuffManager(this);
		damageText = new EffectPool("/" + MainCanvas.toHex(0x12000003) + ".png", "0123456789%-", 6, 8);
		healText = new EffectPool("/" + MainCanvas.toHex(0x12000004) + ".png", "0123456789%+×", 6, 8);
		monsters = new Vector(3, 1);
		scripts = new Vector(1, 1);
		heroes = new BagPanel[MainCanvas.partySize];
		// Only the first three heroes fight; the rest get panels but no slot, timer or turn.
		fighters = Math.min(3, heroes.length);
		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = new BagPanel(MainCanvas.heroes[MainCanvas.partyIndices[i]], this);
			if (i < fighters) {
				place(heroes[i], i);
			}
		}
		menu = new BattleMenu(this);
	}

	private void place(BasePanel unit, int slot) {
		unit.footX = config.stage.spriteOffsets[slot][0];
		unit.footY = config.stage.spriteOffsets[slot][1];
		// visited marks a slot as taken; addMonster relies on it.
		config.stage.visited[slot] = true;
	}

	private int slotOf(BasePanel unit) {
		int slot = 0;
		// The unit must stand on a slot point; the search does not stop before one matches.
		while (config.stage.spriteOffsets[slot][0] != unit.footX
				|| config.stage.spriteOffsets[slot][1] != unit.footY) {
			slot++;
		}
		return slot;
	}

	/**
	 * Adds monster id at level into monster slot 0-2 (the first free one when that is taken);
	 * a name that is not empty replaces the table's.
	 */
	final void addMonster(int id, int level, int slot, String name) {
		// A slot outside 0-2 or already taken falls back to the first free one; with all three
		// taken the monster is not added.
		if (slot < 0 || slot > 2 || config.stage.visited[3 + slot]) {
			slot = 0;
			while (slot < 3 && config.stage.visited[3 + slot]) {
				slot++;
			}
		}
		if (slot == 3) {
			return;
		}
		Character c = new Character(id, level);
		if (name != null && name.length() > 0) {
			c.setLabel(name);
		}
		EliteMonster m = new EliteMonster(c, this);
		place(m, 3 + slot);
		monsters.addElement(m);
	}

	final void addRandomMonsters(int stageId) {
		int table = MainCanvas.loadDataIndex(Integer.toHexString(0x17000000));
		for (int row = 0; row < MainCanvas.countRecords(table); row++) {
			if (MainCanvas.readValue(table, row, 0) == stageId) {
				int kinds = 0;
				// Monster ids are read up to the first -1, so columns after it are never used.
				while (kinds < 4 && MainCanvas.readValue(table, row, 1 + kinds) != -1) {
					kinds++;
				}
				// Between 1 and column 6 monsters come, e.g. 1 to 3 for 3; column 6 must be above
				// 0 for random. More than three are dropped by addMonster.
				int count = 1 + random(MainCanvas.readValue(table, row, 6));
				for (int i = 0; i < count && kinds > 0; i++) {
					addMonster(MainCanvas.readValue(table, row, 1 + random(kinds)), MainCanvas.readValue(table, row, 5), -1, null);
				}
				// Only the first row for the stage is used.
				return;
			}
		}
	}

	final void add(ScriptVm vm) {
		scripts.addElement(vm);
	}

	/**
	 * The won fight ends without the results and their rewards.
	 */
	final void release() {
		resultsOff = true;
	}

	/**
	 * Holds the script that started the fight, plays the fight's music and starts its scripts.
	 */
	final void run(ScriptVm vm) {
		script = vm;
		if (MainCanvas.forcedBgmId != -1) {
			MainCanvas.playBgm(MainCanvas.forcedBgmId, 0);
		}
		for (int i = 0; i < scripts.size(); i++) {
			// The fight's scripts join MainCanvas's list here and leave it in dispose().
			MainCanvas.scripts.addElement(scripts.elementAt(i));
		}
	}

	final void reset() {
		state = 0;
		turn = 0;
		for (int i = 0; i < fighters + monsters.size(); i++) {
			BasePanel u = unit(i);
			// Every timer starts at zero and every unit plays its start as a reaction; state 0
			// waits for all of them.
			u.actor.resetTimer();
			u.onStart();
			u.react();
		}
	}

	final ScriptVm getScript() {
		return script;
	}

	final boolean isReady() {
		return state == 6;
	}

	final boolean isExitRequested() {
		return state == 7;
	}

	final int getTurn() {
		return turn;
	}

	final BagPanel getHero() {
		return hero;
	}

	final BagPanel getPanel(Pet pet) {
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].actor == pet) {
				return heroes[i];
			}
		}
		return null;
	}

	/**
	 * Heroes first, then monsters.
	 */
	private BasePanel unit(int i) {
		return i < fighters ? heroes[i] : (BasePanel) monsters.elementAt(i - fighters);
	}

	/**
	 * The units of one side that stand (fallen false) or have fallen.
	 */
	private BasePanel[] side(boolean monsterSide, boolean fallen) {
		Vector v = new Vector(3, 1);
		int n = monsterSide ? monsters.size() : fighters;
		for (int i = 0; i < n; i++) {
			BasePanel u = monsterSide ? (BasePanel) monsters.elementAt(i) : heroes[i];
			if (u.actor.isDead() == fallen) {
				v.addElement(u);
			}
		}
		BasePanel[] units = new BasePanel[v.size()];
		v.copyInto(units);
		return units;
	}

	private boolean busy() {
		for (int i = 0; i < fighters + monsters.size(); i++) {
			if (unit(i).isBusy()) {
				return true;
			}
		}
		return false;
	}

	final void tick() {
		if (offer != 0) {
			PurchaseScreen box = MainCanvas.messageBox;
			// Result 2 on 一击必杀 fells every standing monster and ends the hero's turn.
			if (box.result == 2 && offer == 2) {
				BasePanel[] standing = side(true, false);
				for (int i = 0; i < standing.length; i++) {
					standing[i].takeDamage(standing[i].actor.getHp());
				}
				endChoice();
			} else if (box.result == 2) {
				// Result 2 on 原地复活 revives the fighting heroes with full HP and MP.
				for (int i = 0; i < fighters; i++) {
					heroes[i].revive(100);
				}
			} else if (offer == 3) {
				// Turning down 原地复活 loses the fight; turning down 一击必杀 only closes the prompt.
				lose();
			}
			box.reset();
			offer = 0;
		}
		for (int i = 0; i < fighters + monsters.size(); i++) {
			unit(i).update();
			// Monsters count turns only while dying.
			if (i >= fighters && ((EliteMonster) unit(i)).isDying()) {
				((EliteMonster) unit(i)).tickTurns();
			}
		}
		buffs.tick();
		damageText.updateAll();
		healText.updateAll();
		switch (state) {
			case 0:
				if (!busy()) {
					state = 1;
				}
				break;
			case 1:
				fight();
				break;
			case 2:
				choose();
				break;
			case 3:
				results.update();
				if (results.phase == 3) {
					state = 6;
				}
				break;
			case 4:
				if (isConfirmed()) {
					state = 7;
				}
				break;
			case 5:
				if (!busy()) {
					state = 6;
				}
				break;
		}
		// A key and a confirm last for one tick only.
		key = 0;
		confirmed = false;
	}

	/**
	 * Waits for the acting unit, ends the fight when a side has fallen, otherwise runs the timers
	 * until one is full and gives that unit its turn.
	 */
	private void fight() {
		if (busy()) {
			return;
		}
		for (int i = 0; i < monsters.size(); i++) {
			EliteMonster m = (EliteMonster) monsters.elementAt(i);
			// A monster in state 4 revives every fallen monster in full before the win check, so
			// that tick cannot end the fight.
			if (m.actionState == 4) {
				BasePanel[] fallen = side(true, true);
				for (int k = 0; k < fallen.length; k++) {
					fallen[k].revive(100);
					((EliteMonster) fallen[k]).done = false;
				}
				m.actionState = 3;
				m.setActive(true);
				return;
			}
		}
		// The win check comes first, so when both sides fall together the party wins.
		if (side(true, false).length == 0) {
			win();
			return;
		}
		if (side(false, false).length == 0) {
			offer(3);
			return;
		}
		// Heroes come first; the first full timer takes the turn and returns, so units after it do
		// not fill their timers that tick.
		for (int i = 0; i < fighters + monsters.size(); i++) {
			BasePanel u = unit(i);
			if (!u.actor.isDead() && u.isActive() && u.actor.tickTimer()) {
				startTurn(u);
				return;
			}
		}
	}

	private void startTurn(BasePanel u) {
		// Every turn counts, a stunned one too; endTurn stamps lastTurn with it.
		turn++;
		// A stunned unit only rests and loses the turn.
		if (u.isStunned()) {
			u.onRest();
			u.react();
			u.actor.resetTimer();
			u.endTurn();
		} else if (u instanceof BagPanel) {
			hero = (BagPanel) u;
			// A fresh item grid each turn; endChoice and a flight release it.
			hero.actionMenu = new ItemGrid();
			hero.selectState = 1;
			config.marker.setPosition(hero.footX, hero.footY - hero.boxHeight, slotOf(hero));
			state = 2;
		} else {
			EliteMonster m = (EliteMonster) u;
			m.checkSummon();
			if (m.actionState == 4) {
				m.onRoar();
				m.react();
			} else {
				m.act(side(false, false), side(true, false));
			}
		}
	}

	private void choose() {
		int k = key;
		switch (hero.selectState) {
			case 1:
				if (k == -1 || k == -3) {
					// Adding length - 1 before % wraps from 0 to the last command without going
					// negative.
					hero.setSelectedIndex((hero.getSelectedIndex() + commands.length - 1) % commands.length);
				} else if (k == -2 || k == -4) {
					hero.setSelectedIndex((hero.getSelectedIndex() + 1) % commands.length);
				} else if (k == Canvas.KEY_STAR) {
					offer(2);
				} else if (k == -5 || k == -6) {
					command(hero.getSelectedIndex());
				}
				break;
			case 2:
				menu.command = k;
				menu.update();
				if (menu.getState() == 2) {
					pick(menu.selectedItemOrNull());
				} else if (menu.getState() == 3) {
					hero.selectState = 1;
				}
				break;
			case 3:
				hero.actionMenu.setKey(k);
				hero.actionMenu.handleKey();
				if (hero.actionMenu.getState() == 2) {
					pick(hero.actionMenu.getSelectedInfo());
				} else if (hero.actionMenu.getState() == 3) {
					hero.selectState = 1;
				}
				break;
			case 4:
				if (k == -1 || k == -3) {
					// aim takes the index modulo the choices, so adding length - 1 steps back with
					// wrap.
					aim(hero.targetCursor + choices.length - 1);
				} else if (k == -2 || k == -4) {
					aim(hero.targetCursor + 1);
				} else if (k == -5 || k == -6) {
					commit(new BasePanel[] {choices[hero.targetCursor]});
				} else if (k == -7) {
					// -7 takes the cursor off the target and goes back to the commands.
					config.stage.select(config.stage.selectedIndex, false);
					hero.selectState = 1;
				}
				break;
		}
	}

	private void command(int i) {
		switch (i) {
			case 0:
				pick(hero.getAttackAction());
				break;
			case 1:
				menu.open(hero);
				menu.state = 0;
				hero.selectState = 2;
				break;
			case 2:
				hero.actionMenu.setState(0);
				hero.actionMenu.markDirty(true);
				hero.selectState = 3;
				break;
			case 3:
				boolean free = true;
				BasePanel[] standing = side(true, false);
				for (int m = 0; m < standing.length; m++) {
					// Running is allowed only when every standing monster is common, and then
					// works half the time.
					free &= standing[m].isCommon();
				}
				if (free && chance(50)) {
					for (int h = 0; h < fighters; h++) {
						if (!heroes[h].actor.isDead()) {
							heroes[h].onFlee();
							heroes[h].react();
						}
					}
					// A flight does not end the turn; state 5 waits for the flight animations and
					// ends the fight.
					hero.actionMenu.release();
					hero.selectState = 0;
					hero = null;
					state = 5;
				} else {
					Config.showMessage("逃跑失败", false);
					// A failed flight uses up the hero's turn.
					endChoice();
				}
				break;
		}
	}

	/**
	 * The hero's turn ends without acting.
	 */
	private void endChoice() {
		hero.actionMenu.release();
		hero.selectState = 0;
		hero.onFinish();
		hero = null;
		state = 1;
	}

	/**
	 * An enemy action aims at the standing monsters, a revival at the fallen heroes, any other at
	 * the standing heroes; one target is chosen with the cursor, all are taken at once.
	 */
	private void pick(MonsterBase action) {
		pending = action;
		// An action with no targets sends the hero back to the commands.
		choices = action.canAttackAll() ? side(true, false) : side(false, revives(action));
		if (choices.length == 0) {
			hero.selectState = 1;
		} else if (action.isRandomTarget()) {
			hero.selectState = 4;
			aim(0);
		} else {
			commit(choices);
		}
	}

	private void aim(int i) {
		hero.setTargetCursor(i % choices.length);
		config.stage.select(slotOf(choices[hero.targetCursor]), true);
	}

	private void commit(BasePanel[] chosen) {
		config.stage.select(config.stage.selectedIndex, false);
		if (pending instanceof StatusPage) {
			// The item is spent only now, so backing out of the target choice keeps it.
			hero.actionMenu.useCurrentItem();
		}
		hero.commitAction(pending);
		if (chosen.length == 1) {
			// The standing heroes are passed as the allies of the action.
			hero.setOnlyTarget(chosen[0], side(false, false));
		} else {
			hero.setTargets(chosen, side(false, false));
		}
		hero = null;
		state = 1;
	}

	static boolean revives(MonsterBase action) {
		if (action instanceof SkillEffect) {
			return ((SkillEffect) action).getSkill().getEffectType() == 6;
		}
		// Only an item's first effect code makes it a revival for targeting.
		return action instanceof StatusPage && ((StatusPage) action).actor.getEffect() == 0x1B;
	}

	private void offer(int type) {
		PurchaseScreen box = MainCanvas.messageBox;
		box.reset();
		box.itemType = type;
		box.setActive(true);
		offer = type;
	}

	private void lose() {
		Config.showMessage("战斗失败", true);
		state = 4;
	}

	/**
	 * Adds the coins, items and experience DropCalculator rolls for the monsters (experience
	 * doubled while MainCanvas.bonusFlag is on) and opens the results.
	 */
	private void win() {
		if (resultsOff) {
			state = 6;
			return;
		}
		EliteMonster[] fought = new EliteMonster[monsters.size()];
		monsters.copyInto(fought);
		DropCalculator drops = new DropCalculator();
		drops.computeDrops(fought, fought.length, 0);
		results = new ItemListScreen();
		results.headerValue = drops.getCoins();
		MainCanvas.addCoins(results.headerValue);
		results.items = drops.getItems();
		results.counts = drops.getItemCounts();
		if (results.items != null) {
			// Stacks go in in order until one does not fit; ownedCount counts those added, and
			// messagePending flags the rest, which are not tried.
			while (results.ownedCount < results.items.length
					&& MainCanvas.inventory.addStack(results.items[results.ownedCount].getId(), results.counts[results.ownedCount])) {
				results.ownedCount++;
			}
			results.messagePending = results.ownedCount < results.items.length;
		}
		int[] exp = drops.getExpRewards();
		results.units = new UnitSnapshot[heroes.length];
		for (int i = 0; i < heroes.length; i++) {
			// Every hero in the party gets experience, not only the three who fought; the bonus
			// doubles it by a left shift.
			results.units[i] = new UnitSnapshot((Pet) heroes[i].actor, MainCanvas.bonusFlag ? exp[i] << 1 : exp[i]);
		}
		drops.releaseTables();
		results.phase = 0;
		// With one hero the first panel is opened with the second argument true.
		results.panels[0].open(0, heroes.length == 1, results.units[0]);
		if (heroes.length > 1) {
			results.panels[1].open(1, false, results.units[1]);
		}
		state = 3;
	}

	final void paint(Graphics g) {
		g.setColor(0);
		// The fight draws on a fixed 240 x 320 screen.
		g.fillRect(0, 0, 240, 320);
		if (results != null) {
			// Once the results exist, only they and the message box are drawn.
			if (results.phase >= 2) {
				results.render(g, 0, 0);
			}
			for (int i = 0; i < results.panels.length; i++) {
				if (results.panels[i].phase != 0) {
					paintLayout(g, results.panels[i]);
				}
			}
			config.paint(g);
			return;
		}
		for (int i = 0; i < monsters.size(); i++) {
			EliteMonster m = (EliteMonster) monsters.elementAt(i);
			if (!m.done && !m.drawing) {
				m.paint(g);
			}
		}
		int lh = MainCanvas.lineHeight();
		for (int i = 0; i < fighters; i++) {
			BagPanel h = heroes[i];
			Pet p = (Pet) h.actor;
			h.paint(g);
			h.drawIcons(false, h.footX - h.boxWidth / 2, h.footY - h.boxHeight - 12, g);
			// Each fighting hero has an 80 pixel column along the bottom.
			h.drawPanel(g, i * 80, 318);
			h.drawIcons(true, i * 80, 236 - 24, g);
			g.setColor(h == hero ? 0x00FFDE43 : 0x00FFFFFF);
			g.drawString(p.getName(), i * 80 + 4, 236, Graphics.TOP | Graphics.LEFT);
			g.drawString("精" + p.getHp() + "/" + p.getMaxHp(), i * 80 + 4, 236 + lh, Graphics.TOP | Graphics.LEFT);
			g.drawString("神" + p.getMp() + "/" + p.getMaxMp(), i * 80 + 4, 236 + 2 * lh, Graphics.TOP | Graphics.LEFT);
			g.drawString("气" + p.getQi() + "/" + p.getMaxQi(), i * 80 + 4, 236 + 3 * lh, Graphics.TOP | Graphics.LEFT);
		}
		if (buffs.currentTimer != null) {
			buffs.currentTimer.renderAll(g);
		}
		damageText.renderAll(g);
		healText.renderAll(g);
		if (state == 2) {
			config.marker.display.paintAt(g, config.marker.positionX, config.marker.positionY);
			config.marker.display.advance();
			switch (hero.selectState) {
				case 1:
					lh += 4;
					g.setColor(0x00083241);
					g.fillRect(160, 120, 72, commands.length * lh + 4);
					for (int i = 0; i < commands.length; i++) {
						g.setColor(i == hero.getSelectedIndex() ? 0x00FFFFFF : 11250603);
						g.drawString(commands[i], 168, 122 + i * lh, Graphics.TOP | Graphics.LEFT);
					}
					break;
				case 2:
					menu.drawScreen(g);
					break;
				case 3:
					hero.actionMenu.paint(g);
					break;
				case 4:
					BasePanel t = choices[hero.targetCursor];
					g.setColor(0x00FFFFFF);
					g.drawString(t instanceof BagPanel ? ((Pet) t.actor).getName() : t.actor.getLabel(), 120, 4, Graphics.TOP | Graphics.HCENTER);
					if (t instanceof EliteMonster) {
						((EliteMonster) t).drawIcons(0, 0, g);
					}
					break;
			}
		}
		config.paint(g);
	}

	/**
	 * One results panel (MenuLayout) where its slide has brought it: the hero's panel, level,
	 * HP, MP, Qi and experience.
	 */
	private void paintLayout(Graphics g, MenuLayout c) {
		int x = c.motion.x - c.panelRect.x;
		int y = c.motion.y - c.panelRect.y;
		c.menuSheet.start(0x20);
		c.menuSheet.paintAt(g, x, y);
		if (c.hero != null) {
			c.hero.drawPanel(g, c.motion.x, c.motion.y + c.panelRect.height);
		}
		if (c.entry == null) {
			return;
		}
		g.setColor(0x00FFFFFF);
		g.drawString(c.entry.unit.getName() + (c.levelUp ? " 升级 " : " ") + c.level, x + c.nameRect.x, y + c.nameRect.y, Graphics.TOP | Graphics.LEFT);
		g.drawString("精" + c.hp + "/" + c.maxHp, x + c.hpRect.x, y + c.hpRect.y, Graphics.TOP | Graphics.LEFT);
		g.drawString("神" + c.mp + "/" + c.maxMp, x + c.mpRect.x, y + c.mpRect.y, Graphics.TOP | Graphics.LEFT);
		g.drawString("气" + c.qi + "/" + c.maxQi + " 经验" + c.exp + "/" + c.nextExp, x + c.qiRect.x, y + c.qiRect.y, Graphics.TOP | Graphics.LEFT);
	}

	final void onTouch() {
		if (state == 2 && hero.selectState == 1) {
			int lh = MainCanvas.lineHeight() + 4;
			for (int i = 0; i < commands.length; i++) {
				// Touching a command selects it and confirms it at once.
				if (MainCanvas.hitTest(160, 122 + i * lh, 72, lh)) {
					hero.setSelectedIndex(i);
					handleKey(-5);
					return;
				}
			}
		}
		if (state == 2 && hero.selectState == 4) {
			for (int i = 0; i < choices.length; i++) {
				BasePanel u = choices[i];
				if (MainCanvas.hitTest(u.footX - u.boxWidth / 2, u.footY - u.boxHeight, u.boxWidth, u.boxHeight)) {
					// Touching the aimed unit confirms it; touching another unit aims at it.
					if (i == hero.targetCursor) {
						handleKey(-5);
					} else {
						aim(i);
					}
					return;
				}
			}
		}
		// Any other touch confirms, except the 35 x 20 corner at the bottom right, which cancels.
		handleKey(MainCanvas.hitTest(205, 300, 35, 20) ? -7 : -5);
	}

	final void dispose() {
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].release();
		}
		for (int i = 0; i < monsters.size(); i++) {
			((EliteMonster) monsters.elementAt(i)).release();
		}
		monsters.removeAllElements();
		if (buffs.currentTimer != null) {
			buffs.currentTimer.stop();
		}
		buffs.stunTimer.releaseAll();
		buffs.poisonTimer.releaseAll();
		buffs.burnTimer.releaseAll();
		buffs.freezeTimer.releaseAll();
		damageText.clearAll();
		healText.clearAll();
		config.release();
		GameObject2.releaseSprites();
		GameObject2.releaseCache();
		MonsterBase.clearCache();
		for (int i = 0; i < scripts.size(); i++) {
			MainCanvas.scripts.removeElement(scripts.elementAt(i));
		}
		menu = null;
		results = null;
		current = null;
	}

	/**
	 * Keys come here in the fight (MainCanvas turns 2, 4, 6, 8 and 5 into the arrows and -5).
	 */
	static void handleKey(int keyCode) {
		key = keyCode;
		if (keyCode == -5 || keyCode == -6) {
			confirmed = true;
		}
	}

	/**
	 * True once for a confirm key of this tick; it also closes a message that waits.
	 */
	static boolean isConfirmed() {
		if (confirmed) {
			confirmed = false;
			Config.hideToast();
			return true;
		}
		return false;
	}

	final boolean chance(int percent) {
		return random(100) < percent;
	}

	/**
	 * A number in 0..n-1.
	 */
	static int random(int n) {
		// nextInt() % n lies in -(n-1)..n-1, so its abs is in 0..n-1; n 0 throws
		// ArithmeticException.
		return Math.abs(MainCanvas.random.nextInt() % n);
	}

	/**
	 * A number in low..high.
	 */
	static int nextRandomInRange(int low, int high) {
		// 3 and 5 give 3, 4 or 5; high must not be below low.
		return low + random(high - low + 1);
	}

	static void validateLengths(int a, int b, String message) {
		if (a != b) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * A text resource as a String (the character set of a bitmap font).
	 */
	static String loadText(String path) {
		try {
			return new String(MainCanvas.readResourceBytes(path), "utf-8");
		} catch (UnsupportedEncodingException e) {
			// null when the runtime lacks UTF-8.
			return null;
		}
	}
}
