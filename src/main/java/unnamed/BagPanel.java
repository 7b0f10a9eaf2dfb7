/*
 * The player pet's battle panel. The constructor builds the pet's basic attack and sorts the
 * actor's skills into four lists by type. When the actor's data id is one of the first four type
 * codes, it also loads a sprite and image that drawPanel paints. setTargets and setOnlyTarget
 * store the targets and run beginAction, which charges skill costs through payCost. commitAction
 * closes the item grid and passes the chosen action to setAction. The on* hooks and is* checks map
 * battle events to fixed animation numbers, and release frees skills, sprite and font.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class BagPanel extends BasePanel {
	/**
	 * Parallel to panelSpriteIds and panelImageIds by index. The fifth code still matches, but its
	 * ids are -1, so the constructor treats it like no match.
	 */
	private static final int[] typeCodes = new int[] {
			0x09000000,
			0x09000002,
			0x09000001,
			0x09000003,
			0x09000004
	};
	private static final int[] panelSpriteIds = new int[] {
			0x0100007C,
			0x0100007B,
			0x0100007D,
			0x0100007A,
			-1
	};
	private static final int[] panelImageIds = new int[] {
			0x0200007B,
			0x0200007E,
			0x0200007C,
			0x0200007D,
			-1
	};

	/**
	 * Filled by beginAction only for a type-two skill. Cleared by clearLearnedSkills and release,
	 * so getLearnedSkills may return null.
	 */
	private String[] learnedSkills;
	private Sprite panelSprite;
	private DigitFont labelFont;
	private Rect panelRect;
	/**
	 * Built from the pet's attack id and released in release.
	 */
	private BasicMonster attackAction;
	private int selectedIndex = 0;
	/**
	 * Four Vectors indexed by skill type 0 to 3, filled by buildSkillLists and flattened by
	 * getSkillArrays.
	 */
	private Vector[] skillLists;
	/** The item grid of the hero's turn, released once the action is chosen. */
	ItemGrid actionMenu;
	/** The hero's choice: 1 command, 2 skill (BattleMenu), 3 item (actionMenu), 4 target, 0 none. */
	int selectState;
	/** The target under the cursor. */
	int targetCursor;
	/** Set when the hero's action is over. */
	boolean turnOver;

	public BagPanel(Pet pet, GameContext ctx) {
		super(pet, ctx);
		// getOwner must return a Pet here, or the cast throws.
		attackAction = new BasicMonster(((Pet) getOwner()).getAttackId());
		// Reads actor, so it must run after the super call.
		buildSkillLists();
		int index = -1;

		for (int idx = 0; idx < typeCodes.length; ++idx) {
			if (actor.getDataId() == typeCodes[idx]) {
				index = idx;
				break;
			}
		}

		// For example, data id 0x09000002 gives index 1, which loads sprite 0x0100007B and image
		// 0x0200007E as "/<hex>.sprite" and "/<hex>.png".
		if (index != -1 && index != 4) {
			int spriteId = panelSpriteIds[index];
			int imageId = panelImageIds[index];
			panelSprite = new Sprite(MainCanvas.loadSprite((new StringBuffer())
					.append("/").append(MainCanvas.toHex(spriteId))
					.append(".sprite").toString()),
					MainCanvas.loadImage((new StringBuffer())
							.append("/").append(MainCanvas.toHex(imageId))
							.append(".png").toString()));
			Animator animator = new Animator(panelSprite);
			// drawPanel uses frame 0's rectangle both to offset the sprite and to size the clip.
			panelRect = animator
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
		// The label font takes its character set from the .tbl text and its glyphs from the .png;
		// drawIcons uses it.
		labelFont = new DigitFont(GameContext.loadText((new StringBuffer())
				.append("/").append(MainCanvas.toHex(301989901)).append(".tbl").toString()).toCharArray(), 13, 13,
				(new StringBuffer())
						.append("/").append(MainCanvas.toHex(301989902)).append(".png").toString());
	}

	/**
	 * Call it once only: attackAction and labelFont are dereferenced without null checks. Each
	 * SkillEffect is released before its Vector is emptied.
	 */
	public final void release() {
		super.release();
		actor = null;
		attackAction.release();
		attackAction = null;
		if (skillLists != null) {
			for (int i = 0; i < skillLists.length; i++) {
				for (int j = 0; j < skillLists[i].size(); j++) {
					SkillEffect effect = (SkillEffect) skillLists[i].elementAt(j);
					effect.release();
				}

				skillLists[i].removeAllElements();
			}

			skillLists = null;
		}

		if (panelSprite != null) {
			MainCanvas.releaseSprite(panelSprite, true);
			panelSprite = null;
		}

		labelFont.release();
		labelFont = null;
		panelRect = null;
		learnedSkills = null;
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Clips to a panelRect-sized box whose bottom-left corner is (x, y), then restores the full
	 * 240 by 320 clip. For example, with panelRect.x -10, y -40 and height 40, the sprite is
	 * painted at (x+10, y).
	 */
	public final void drawPanel(Graphics g, int x, int y) {
		int clipWidth = 240;
		int clipHeight = 320;
		if (panelSprite != null) {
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

	public final void setTargets(BasePanel[] chosen, BasePanel[] party) {
		targets = chosen;
		allies = party;
		beginAction();
	}

	/**
	 * Wraps the single target in a one-element array so beginAction sees the same shape as in
	 * setTargets.
	 */
	public final void setOnlyTarget(BasePanel target, BasePanel[] party) {
		targets = new BasePanel[1];
		targets[0] = target;
		allies = party;
		beginAction();
	}

	/**
	 * Skill types 0 to 2 charge this panel's owner; type 3 charges every panel chosen from
	 * allies, which must be BagPanels.
	 */
	private void beginAction() {
		// Resets actionState to 1 and clears targetIndex before any cost is charged.
		actionState = 1;
		targetIndex = -1;
		if (currentAction instanceof SkillEffect) {
			Skill s = ((SkillEffect) currentAction).getSkill();
			switch (s.getType()) {
				case 0:
				case 1:
				case 2:
					payCost(s);
					break;
				case 3:
					// Dead allies are left out, so they pay nothing.
					BasePanel[] standing = selectPanels(allies);
					for (int i = 0; i < standing.length; ++i) {
						((BagPanel) standing[i]).payCost(s);
					}
					break;
				default:
					break;
			}
		}

		// Learned skills exist only for type-two skills and stay null otherwise.
		if (currentAction instanceof SkillEffect &&
				((SkillEffect) currentAction).getSkill().isTypeTwo()) {
			learnedSkills = ((SkillEffect) currentAction).getSkill().learnSkills((Pet) getOwner());
		}
	}

	/**
	 * The hero commits to the action: the item grid closes and the action goes through
	 * setAction.
	 */
	public final void commitAction(MonsterBase action) {
		// actionMenu must be non-null here, since it is released without a check.
		currentAction = action;
		actionMenu.release();
		selectState = 0;
		action.getSkillIds();
		if (action instanceof StatusPage) {
			setAction(action);
			StatusPage page = (StatusPage) action;
			new StringBuffer().append("regAttack Item=").append(page.actor.getName()).toString();
			return;
		}
		setAction(action);

	}

	/**
	 * Skills keep the actor's order within each list. A type outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void buildSkillLists() {
		skillLists = new Vector[4];
		for (int i = 0; i < skillLists.length; i++) {
			skillLists[i] = new Vector(10, 2);
		}

		for (int i = 0; i < actor.getSkills().size(); i++) {
			skillLists[actor.getSkillAt(i).getType()].addElement(new SkillEffect(actor.getSkillAt(i), context));
		}
	}

	/**
	 * Returns new arrays that hold the same SkillEffect objects. A type with no skills gets a
	 * zero-length row.
	 */
	public final SkillEffect[][] getSkillArrays() {
		SkillEffect[][] arrays = new SkillEffect[skillLists.length][];
		for (int i = 0; i < skillLists.length; i++) {
			arrays[i] = new SkillEffect[skillLists[i].size()];
			for (int j = 0; j < skillLists[i].size(); j++) {
				arrays[i][j] = (SkillEffect) skillLists[i].elementAt(j);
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
		// Keeps input order; the result is empty when every unit is dead.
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

	public final void setTargetCursor(int i) {
		targetCursor = i;
	}

	/**
	 * Each on* hook plays one fixed animation number. isDying, isCharging, isWaiting and isIdling
	 * test for 16, 15, 14 and 13, the numbers that onDie, onCast, onWalk and onMove play.
	 */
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
	 * The cost (getCost) is spent from MP, HP, Qi through addQi, or coins, chosen by
	 * getCostType, as BattleMenu.canAfford checks it.
	 */
	private void payCost(Skill skill) {
		int effectValue = skill.getCost();
		// Cost types other than 1 to 4 charge nothing. For example, cost 5 with type 1 calls
		// changeMp(-5).
		switch (skill.getCostType()) {
			case 1:
				getOwner().changeMp(-effectValue);
				break;
			case 2:
				getOwner().changeHp(-effectValue);
				break;
			case 3:
				addQi(-effectValue);
				break;
			case 4:
				MainCanvas.addCoins(-effectValue);
				break;
			default:
				break;
		}

	}

	/**
	 * Changes the pet's Qi.
	 */
	public final void addQi(int i) {
		((Pet) getOwner()).addQi(i);
	}

	public final BasicMonster getAttackAction() {
		return attackAction;
	}

	public final void setSelectedIndex(int i) {
		selectedIndex = i;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * With framed set, only solid icons are drawn, each in a labelled frame. Otherwise
	 * non-solid icons are drawn in a horizontal row, each advanced by its sprite height plus 3.
	 */
	public final void drawIcons(boolean framed, int startX, int startY, Graphics g) {
		int drawX = startX;
		int drawY = startY;

		for (int i = 0; i < icons.size(); i++) {
			GameObject2 icon = (GameObject2) icons.elementAt(i);
			if (framed) {
				if (icon.isSolid()) {
					// In framed mode, frame part 0 gives the icon's offset and part 1 gives the
					// label anchor, centred horizontally on that part.
					Config.frameSprite.setAnimation(21, true);
					drawX = Config.frameSprite.getX(0) + startX;
					drawY = Config.frameSprite.getY(0) + startY;
					Config.frameSprite.paint(g, startX, startY);
					icon.draw(g, drawX, drawY);
					int x = Config.frameSprite.getX(1) + Config.frameSprite.getWidth(1) / 2 + startX;
					int y = Config.frameSprite.getY(1) + startY;
					g.setColor(0xfe55d0);
					labelFont.drawString(g, icon.getName(), x, y, Graphics.HCENTER, Graphics.TOP);
				}
			} else if (!icon.isSolid()) {
				icon.draw(g, drawX, drawY);
				drawX += icon.getSpriteHeight() + 3;
			}
		}

	}

	protected final void onFallen() {
	}

	/**
	 * After finishing, the unit waits again (actionState 3), shows animation 21 and marks its turn over.
	 */
	protected final void onFinish() {
		super.onFinish();
		actionState = 3;
		playAnimation(21);
		refreshStats();
		turnOver = true;
	}

	/**
	 * Same lookup as the constructor: returns 0 to 4, or -1 when the data id matches no type code.
	 */
	final int indexOfCode() {
		for (int i = 0; i < typeCodes.length; i++) {
			if (actor.getDataId() == typeCodes[i]) {
				return i;
			}
		}

		return -1;
	}

	protected final boolean isCommon() {
		return false;
	}

	public final String[] getLearnedSkills() {
		return learnedSkills;
	}

	public final void clearLearnedSkills() {
		learnedSkills = null;
	}
}
