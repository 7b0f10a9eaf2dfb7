package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class BagPanel extends BasePanel {
	/**
	 * The three tables are parallel by index. Type code index 4 has no panel art (-1) and is
	 * skipped, as is a code not found.
	 */
	private static final int[] codesA = new int[] {
			0x09000000,
			0x09000002,
			0x09000001,
			0x09000003,
			0x09000004
	};
	private static final int[] iconIdsB = new int[] {
			0x0100007C,
			0x0100007B,
			0x0100007D,
			0x0100007A,
			-1
	};
	private static final int[] iconIdsC = new int[] {
			0x0200007B,
			0x0200007E,
			0x0200007C,
			0x0200007D,
			-1
	};

	private String[] optionNames;
	private Sprite panelSprite;
	private DigitFont labelFont;
	private Rect panelRect;
	private BasicMonster pager;
	private int selectedIndex = 0;
	private Vector[] slotLists;
	/** The item grid of the hero's turn, released once the action is chosen. */
	ItemGrid actionMenu;
	/** The hero's choice: 1 command, 2 skill (BattleMenu), 3 item (actionMenu), 4 target, 0 none. */
	int selectState;
	/** The target under the cursor. */
	int scrollStep;
	/** Set when the hero's action is over. */
	boolean dirty;

	public BagPanel(Pet pet, GameContext ctx) {
		super(pet, ctx);
		pager = new BasicMonster(((Pet) getOwner()).getLevelValue());
		buildSlotLists();
		int index = -1;

		// Duplicates indexOfCode.
		for (int idx = 0; idx < codesA.length; ++idx) {
			if (actor.getBonusOther() == codesA[idx]) {
				index = idx;
				break;
			}
		}

		if (index != -1 && index != 4) {
			int iconIdxSprite = iconIdsB[index];
			int iconIdxImage = iconIdsC[index];
			panelSprite = new Sprite(MainCanvas.loadSprite((new StringBuffer())
					.append("/").append(MainCanvas.toHex(iconIdxSprite))
					.append(".sprite").toString()),
					MainCanvas.loadImage((new StringBuffer())
							.append("/").append(MainCanvas.toHex(iconIdxImage))
							.append(".png").toString()));
			Animator sprite = new Animator(panelSprite);
			// The first frame's rectangle gives the panel's offset and size.
			panelRect = sprite
					.frameRect(0);
		} else {
			panelSprite = null;
			panelRect = null;
		}

		stepDistance = 20;
		boxHeight = GameContext.unitSize;
		footY = 0;
		boxWidth = GameContext.unitSize;
		footX = 0;
		labelFont = new DigitFont(GameContext.loadText((new StringBuffer())
				.append("/").append(MainCanvas.toHex(301989901)).append(".tbl").toString()).toCharArray(), 13, 13,
				(new StringBuffer())
						.append("/").append(MainCanvas.toHex(301989902)).append(".png").toString());
	}

	public final void release() {
		super.release();
		actor = null;
		pager.release();
		pager = null;
		if (slotLists != null) {
			for (int i = 0; i < slotLists.length; i++) {
				for (int j = 0; j < slotLists[i].size(); j++) {
					SkillEffect ev = (SkillEffect) slotLists[i].elementAt(j);
					ev.release();
				}

				slotLists[i].removeAllElements();
			}

			slotLists = null;
		}

		if (panelSprite != null) {
			MainCanvas.releaseSprite(panelSprite, true);
			panelSprite = null;
		}

		labelFont.release();
		labelFont = null;
		panelRect = null;
		optionNames = null;
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	public final void drawPanel(Graphics g, int x, int y) {
		int clipWidth = 240;
		int clipHeight = 320;
		if (panelSprite != null) {
			// Painting is clipped to a box whose bottom-left corner is (x, y), then the clip is
			// reset to the full 240x320 screen.
			int left = x - panelRect.x;
			int bottom = y - panelRect.y - panelRect.height;
			int width = panelRect.width;
			int height = panelRect.height;
			g.setClip(x, y - height, width, height);
			panelSprite.paint(g, left, bottom);
			g.setClip(0, 0, clipWidth, clipHeight);
		}
	}

	public final void update() {
		super.update();
	}

	public final void setChildren(BasePanel[] a, BasePanel[] b) {
		targets = a;
		allies = b;
		initSlots();
	}

	public final void setSingleChild(BasePanel child, BasePanel[] b) {
		targets = new BasePanel[1];
		targets[0] = child;
		allies = b;
		initSlots();
	}

	/**
	 * Skill types 0 to 2 charge this panel's owner; type 3 charges every panel chosen from
	 * allies, which must be BagPanels.
	 */
	private void initSlots() {
		actionState = 1;
		targetIndex = -1;
		if (currentAction instanceof SkillEffect) {
			Skill s = ((SkillEffect) currentAction).getSkill();
			switch (s.getType()) {
				case 0:
				case 1:
				case 2:
					applyEffect(s);
					break;
				case 3:
					BasePanel[] slots = selectPanels(allies);
					for (int i = 0; i < slots.length; ++i) {
						((BagPanel) slots[i]).applyEffect(s);
					}
					break;
				default:
					break;
			}
		}

		// Option names exist only for type-two skills and stay null otherwise.
		if (currentAction instanceof SkillEffect &&
				((SkillEffect) currentAction).getSkill().isTypeTwo()) {
			optionNames = ((SkillEffect) currentAction).getSkill().learnSkills((Pet) getOwner());
		}
	}

	/**
	 * The hero commits to the action: the item grid closes and the action goes through
	 * setAction.
	 */
	public final void enterItem(MonsterBase item) {
		currentAction = item;
		actionMenu.release();
		selectState = 0;
		item.getSkillIds();
		if (item instanceof StatusPage) {
			setAction(item);
			StatusPage o = (StatusPage) item;
			new StringBuffer().append("regAttack Item=").append(o.actor.getName()).toString();
			return;
		}
		setAction(item);

	}

	/**
	 * Skills are grouped into four lists by type, so every type must fall in 0..3, otherwise the
	 * indexing throws.
	 */
	public final void buildSlotLists() {
		slotLists = new Vector[4];
		for (int i = 0; i < slotLists.length; i++) {
			slotLists[i] = new Vector(10, 2);
		}

		for (int i = 0; i < actor.getItems().size(); i++) {
			slotLists[actor.getItemAt(i).getType()].addElement(new SkillEffect(actor.getItemAt(i), context));
		}
	}

	/**
	 * Snapshot arrays; later changes to the lists are not reflected.
	 */
	public final SkillEffect[][] getSlotArrays() {
		SkillEffect[][] arrays = new SkillEffect[slotLists.length][];
		for (int i = 0; i < slotLists.length; i++) {
			arrays[i] = new SkillEffect[slotLists[i].size()];
			for (int j = 0; j < slotLists[i].size(); j++) {
				arrays[i][j] = (SkillEffect) slotLists[i].elementAt(j);
			}
		}

		return arrays;
	}

	/**
	 * The panels whose unit stands.
	 */
	private static BasePanel[] selectPanels(BasePanel[] panels) {
		Vector v = new Vector(4, 1);
		for (int i = 0; i < panels.length; i++) {
			if (!panels[i].actor.isDead()) {
				v.addElement(panels[i]);
			}
		}
		BasePanel[] standing = new BasePanel[v.size()];
		v.copyInto(standing);
		return standing;
	}

	/**
	 * Re-totals the hero's status icons before a cost is checked.
	 */
	static void sync(BagPanel hero) {
		hero.refreshStats();
	}

	public final void setCount(int i) {
		scrollStep = i;
	}

	protected final void onStandby() {
		playAnimation(12);
	}

	protected final void onAttack() {
		playAnimation(21);
	}

	protected final void onHurt() {
		playAnimation(17);
	}

	protected final void onDie() {
		playAnimation(16);
	}

	protected final void onCast() {
		playAnimation(15);
	}

	protected final void onWalk() {
		playAnimation(14);
	}

	protected final void onDefend() {
		playAnimation(19);
	}

	protected final void onSkill() {
		playAnimation(18);
	}

	protected final void onStart() {
		playAnimation(20);
	}

	protected final void onFlee() {
		playAnimation(23);
	}

	protected final void onRecover() {
		playAnimation(22);
	}

	protected final void onMove() {
		playAnimation(13);
	}

	protected final void onRoar() {
		playAnimation(24);
	}

	protected final void onRest() {
		playAnimation(25);
	}

	protected final boolean isDying() {
		if (getAnimation() == 16) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isCharging() {
		if (getAnimation() == 15) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isWaiting() {
		if (getAnimation() == 14) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isIdling() {
		if (getAnimation() == 13) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The cost (getRadius) is spent from MP, HP, fatigue through addGold, or coins, chosen by
	 * getHitCount, as BattleMenu.canAfford checks it.
	 */
	private void applyEffect(Skill skill) {
		int effectValue = skill.getRadius();
		switch (skill.getHitCount()) {
			case 1:
				getOwner().changeMp(-effectValue);
				break;
			case 2:
				getOwner().changeHp(-effectValue);
				break;
			case 3:
				addGold(-effectValue);
				break;
			case 4:
				MainCanvas.addCoins(-effectValue);
				break;
			default:
				break;
		}

	}

	/**
	 * Despite its name, this changes the pet's fatigue.
	 */
	public final void addGold(int i) {
		((Pet) getOwner()).addFatigue(i);
	}

	public final BasicMonster getPager() {
		return pager;
	}

	public final void setSelectedIndex(int i) {
		selectedIndex = i;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * With isDrawing set, only solid icons are drawn, each in a labelled frame. Otherwise
	 * non-solid icons are drawn in a horizontal row, each advanced by its sprite height plus 3.
	 */
	public final void drawEntries(boolean isDrawing, int startX, int startY, Graphics g) {
		int drawX = startX;
		int drawY = startY;

		for (int i = 0; i < icons.size(); i++) {
			GameObject2 c = (GameObject2) icons.elementAt(i);
			if (isDrawing) {
				if (c.isSolid()) {
					Config.frameSprite.setAnimation(21, true);
					drawX = Config.frameSprite.getX(0) + startX;
					drawY = Config.frameSprite.getY(0) + startY;
					Config.frameSprite.paint(g, startX, startY);
					c.draw(g, drawX, drawY);
					int x = Config.frameSprite.getX(1) + Config.frameSprite.getWidth(1) / 2 + startX;
					int y = Config.frameSprite.getY(1) + startY;
					g.setColor(0xfe55d0);
					labelFont.drawString(g, c.getName(), x, y, Graphics.HCENTER, 16);
				}
			} else if (!c.isSolid()) {
				c.draw(g, drawX, drawY);
				drawX += c.getSpriteHeight() + 3;
			}
		}

	}

	protected final void onFallen() {
	}

	/**
	 * After finishing, the panel switches to layout 3 and page 21, and is marked for repaint.
	 */
	protected final void onFinish() {
		super.onFinish();
		actionState = 3;
		playAnimation(21);
		refreshStats();
		dirty = true;
	}

	final int indexOfCode() {
		for (int i = 0; i < codesA.length; i++) {
			if (actor.getBonusOther() == codesA[i]) {
				return i;
			}
		}

		return -1;
	}

	protected final boolean isCommon() {
		return false;
	}

	public final String[] getOptionNames() {
		return optionNames;
	}

	public final void clearOptionNames() {
		optionNames = null;
	}
}
