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

	public BagPanel(Pet pet, GameContext ctx) {
		super(pet, ctx);
		pager = new BasicMonster(((Pet) getOwner()).getTrainingScale());
		buildSlotLists();
		int index = -1;

		// Duplicates indexOfCode.
		for (int idx = 0; idx < codesA.length; ++idx) {
			if (source.getTypeCode() == codesA[idx]) {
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

		frameDelay = 20;
		rowHeight = GameContext.unitSize;
		rowIndex = 0;
		columnWidth = GameContext.unitSize;
		columnIndex = 0;
		labelFont = new DigitFont(GameContext.loadText((new StringBuffer())
				.append("/").append(MainCanvas.toHex(301989901)).append(".tbl").toString()).toCharArray(), 13, 13,
				(new StringBuffer())
						.append("/").append(MainCanvas.toHex(301989902)).append(".png").toString());
	}

	public final void release() {
		super.release();
		source = null;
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
		childrenA = a;
		childrenB = b;
		initSlots();
	}

	public final void setSingleChild(BasePanel child, BasePanel[] b) {
		childrenA = new BasePanel[1];
		childrenA[0] = child;
		childrenB = b;
		initSlots();
	}

	/**
	 * Skill types 0 to 2 charge this panel's owner; type 3 charges every panel chosen from
	 * childrenB, which must be BagPanels.
	 */
	private void initSlots() {
		layoutMode = 1;
		ownerIndex = -1;
		if (target instanceof SkillEffect) {
			Skill s = ((SkillEffect) target).getSkill();
			switch (s.getType()) {
				case 0:
				case 1:
				case 2:
					applyEffect(s);
					break;
				case 3:
					BasePanel[] slots = selectPanels(childrenB);
					for (int i = 0; i < slots.length; ++i) {
						((BagPanel) slots[i]).applyEffect(s);
					}
					break;
				default:
					break;
			}
		}

		// Option names exist only for type-two skills and stay null otherwise.
		if (target instanceof SkillEffect &&
				((SkillEffect) target).getSkill().isTypeTwo()) {
			optionNames = ((SkillEffect) target).getSkill().getOptionNames((Pet) getOwner());
		}
	}

	/**
	 * Status pages are registered as items and return early; any other target goes through
	 * registerTarget.
	 */
	public final void enterItem(ActionTarget item) {
		target = item;
		actionMenu.release();
		selectState = 0;
		item.toArray();
		if (item instanceof StatusPage) {
			registerItem((StatusPage) item);
			StatusPage o = (StatusPage) item;
			new StringBuffer().append("regAttack Item=").append(o.actor.getName()).toString();
			return;
		}
		registerTarget(item);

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

		for (int i = 0; i < source.getSkillList().size(); i++) {
			slotLists[source.getSkillAt(i).getType()].addElement(new SkillEffect(source.getSkillAt(i), context));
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

	public final void setCount(int i) {
		scrollStep = i;
	}

	protected final void enterState12() {
		setPage(12);
	}

	protected final void enterState21() {
		setPage(21);
	}

	protected final void enterState17() {
		setPage(17);
	}

	protected final void enterState16() {
		setPage(16);
	}

	protected final void enterState15() {
		setPage(15);
	}

	protected final void enterState14() {
		setPage(14);
	}

	protected final void enterState19() {
		setPage(19);
	}

	protected final void enterState18() {
		setPage(18);
	}

	protected final void enterState20() {
		setPage(20);
	}

	protected final void enterState23() {
		setPage(23);
	}

	protected final void enterState22() {
		setPage(22);
	}

	protected final void enterState13() {
		setPage(13);
	}

	protected final void enterState24() {
		setPage(24);
	}

	protected final void enterState25() {
		setPage(25);
	}

	protected final boolean isState16() {
		if (getStateValue() == 16) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isState15() {
		if (getStateValue() == 15) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isState14() {
		if (getStateValue() == 14) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isState13() {
		if (getStateValue() == 13) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The maximum level is spent as a cost: MP, HP, fatigue through addGold, or coins, chosen by
	 * progress value.
	 */
	private void applyEffect(Skill skill) {
		int effectValue = skill.getMaxLevel();
		switch (skill.getProgress()) {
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
	 * With isDrawing set, only solid entries are drawn, each in a labelled frame. Otherwise
	 * non-solid entries are drawn in a horizontal row, each advanced by its sprite height plus 3.
	 */
	public final void drawEntries(boolean isDrawing, int startX, int startY, Graphics g) {
		int drawX = startX;
		int drawY = startY;

		for (int i = 0; i < entries.size(); i++) {
			Creature c = (Creature) entries.elementAt(i);
			if (isDrawing) {
				if (c.isSolid()) {
					Config.frameSprite.setAnimation(21, true);
					drawX = Config.frameSprite.getFrameX(0) + startX;
					drawY = Config.frameSprite.getFrameY(0) + startY;
					Config.frameSprite.paint(g, startX, startY);
					c.draw(g, drawX, drawY);
					int x = Config.frameSprite.getFrameX(1) + Config.frameSprite.getFrameWidth(1) / 2 + startX;
					int y = Config.frameSprite.getFrameY(1) + startY;
					g.setColor(0xfe55d0);
					labelFont.drawText(g, c.getName(), x, y, Graphics.HCENTER, 16);
				}
			} else if (!c.isSolid()) {
				c.draw(g, drawX, drawY);
				drawX += c.getSpriteHeight() + 3;
			}
		}

	}

	protected final void onEnter() {
	}

	/**
	 * After finishing, the panel switches to layout 3 and page 21, and is marked for repaint.
	 */
	protected final void onFinish() {
		super.onFinish();
		layoutMode = 3;
		setPage(21);
		refreshLayout();
		dirty = true;
	}

	final int indexOfCode() {
		for (int i = 0; i < codesA.length; i++) {
			if (source.getTypeCode() == codesA[i]) {
				return i;
			}
		}

		return -1;
	}

	protected final boolean canAct() {
		return false;
	}

	public final String[] getOptionNames() {
		return optionNames;
	}

	public final void clearOptionNames() {
		optionNames = null;
	}
}
