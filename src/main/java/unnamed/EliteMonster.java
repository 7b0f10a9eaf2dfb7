/*
 * Runs one enemy in battle from its Character stat table: it settles the monster's kind, chooses
 * each turn's action and targets, maps events to animations and handles its fall-away. The
 * constructor turns stats into the kind, up to five effects from stats 24 to 28, up to two
 * chance-rated skills and a BasicMonster default action. act spends a one-shot effect when its
 * roll allows; otherwise pickSkill rolls each skill before falling back to the default, and
 * chooseAction or setTarget fixes the targets. After onFallen, repeated tickTurns calls blink the
 * monster through drawing and then set done, and release lets go of everything the instance holds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class EliteMonster extends BasePanel {

	/**
	 * Taken from stat 1; the constructor may raise 0 to 2, and getAnimId, getDropId, isCommon and
	 * act all branch on it.
	 */
	private int kind;

	/**
	 * 1 when stat 23 holds an id, otherwise 0; checkSummon spends it at most once.
	 */
	private int eliteCharges;

	/**
	 * 1 only for kind 1; getSpecialFlag returns it.
	 */
	private int special;

	private BasicMonster defaultAction;

	private Vector skillEntries;

	private Vector effects;

	/**
	 * Set by onFallen and counted down by tickTurns.
	 */
	private int turnsLeft;

	/**
	 * Picks getAnimId's result for every kind except 1.
	 */
	private int animState;

	/** While the fallen monster blinks: true on the ticks it is hidden; done once it is gone. */
	boolean drawing;

	boolean done;

	/**
	 * With 6 turns and an interval of 2, tickTurns sets drawing on counts 5 and 3 only and sets
	 * done on its seventh call.
	 */
	private static int initialTurns = 6;
	private static int turnInterval = 2;

	public EliteMonster(final Character character,
			final GameContext context) {
		super(character, context);
		this.stepDistance = 20;
		this.boxHeight = GameContext.unitSize;
		this.footY = 0;
		this.boxWidth = GameContext.unitSize;
		this.footX = 0;
		this.kind = ((Character) this.actor).readStat(1);
		// A common monster becomes kind 2 when the context's elite count is under its limit and
		// the stat 2 percentage roll succeeds; raising eliteCount makes the limit hold across
		// every monster built with this context.
		if (this.kind == 0) {
			if ((context.eliteCount < context.eliteLimit) && context.chance(((Character) this.actor).readStat(2))) {
				this.kind = 2;
				context.eliteCount++;

			}
		}

		if (this.kind == 1) {
			this.special = 1;
		} else {
			this.special = 0;
		}
		this.buildEffects();

		this.skillEntries = new Vector(2, 1);
		// Stat pairs 19/20 and 21/22 each give a skill id and its percent chance; an id of -1
		// skips the pair, so the list holds zero to two entries in that order.
		int skillId = ((Character) this.actor).readStat(19);
		int skillChance = ((Character) this.actor).readStat(20);
		if (skillId != -1) {
			this.skillEntries.addElement(new SkillEffect(new Skill(skillId), skillChance, this.context));
		}
		skillId = ((Character) this.actor).readStat(21);
		skillChance = ((Character) this.actor).readStat(22);
		if (skillId != -1) {
			this.skillEntries.addElement(new SkillEffect(new Skill(skillId), skillChance, this.context));
		}
		// Stat 18 names the fallback action pickSkill uses when no skill roll hits.
		this.defaultAction = new BasicMonster(((Character) this.actor).readStat(18));
		if (((Character) this.actor).readStat(23) == -1) {
			this.eliteCharges = 0;
		} else {
			this.eliteCharges = 1;
			new Item(((Character) this.actor).readStat(23));
		}
	}

	/**
	 * Kind 1 always gets 8; other kinds map animState 0, 1 and 2 to 7, 6 and 5, and any other
	 * state to 0.
	 */
	final int getAnimId() {
		final int result;
		if (this.kind == 1) {
			result = 8;
		} else {
			switch (this.animState) {
			case 0:
				result = 7;
				break;
			case 1:
				result = 6;
				break;
			case 2:
				result = 5;
				break;
			default:
				result = 0;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads stats 24 to 28 in order and stops at the first -1, so a -1 in stat 26 leaves two
	 * effects even when stat 27 holds an id.
	 */
	private void buildEffects() {
		this.effects = new Vector(5, 2);
		int effectId;
		for (int i = 24; i <= 28
				&& (effectId = ((Character) this.actor).readStat(i)) != -1; ++i) {
			final Item item = new Item(effectId);
			final StatusPage effect = new StatusPage(item,
					this.context);
			this.effects.addElement(effect);
		}
	}

	public final void update() {
		super.update();
	}

	/**
	 * Releases the actor, the default action, every effect and every skill entry, then nulls those
	 * fields, so the instance can't be used afterwards.
	 */
	public final void release() {
		super.release();
		this.actor.release();
		this.actor = null;
		this.defaultAction.release();
		this.defaultAction = null;
		for (int i = 0; i < this.effects.size(); ++i) {
			final StatusPage effect = (StatusPage) this.effects
					.elementAt(i);
			effect.release();
		}
		this.effects.removeAllElements();

		this.effects = null;
		for (int i = 0; i < skillEntries.size(); ++i) {
			final SkillEffect skillEntry = (SkillEffect) this.skillEntries.elementAt(i);
			skillEntry.release();
		}
		skillEntries.removeAllElements();
		skillEntries = null;
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Resets the turn, then for kinds 1 and 2 walks the effects in order; the first one used is
	 * removed and ends the choice, and only a pass with no early return reaches pickSkill.
	 */
	public final void act(BasePanel[] opponents, BasePanel[] allies) {
		this.actionState = 1;
		this.targetIndex = -1;
		this.allies = allies;
		this.targets = opponents;
		if (this.kind == 0) {
			this.pickSkill();
			return;
		}
		if (!this.effects.isEmpty()) {
			for (int i = 0; i < this.effects.size(); ++i) {
				StatusPage effect = (StatusPage) this.effects.elementAt(i);
				// A type 9 effect other than 16 or 27, a type 10 effect in group 0 or 1 or with
				// skill id -1, and any other type all end the scan without reaching pickSkill.
				switch (effect.actor.getType()) {
				case 9:
					if (effect.actor.getEffect() == 16) {
						boolean used = false;
						// Heals itself only when the 40% chance fails and HP is at or under 30% of
						// getMaxHp; for example, a max HP of 100 gives a 30 HP threshold.
						if (!this.context.chance(40) && (this
								.getOwner().getHp() <= (this
								.getOwner().getMaxHp() * 30) / 100)) {
							this.setAction(effect);

							this.setTarget(effect, this);
							used = true;
						}
						if (used) {
							// Removing at i does not upset the loop index, because the method
							// returns right after.
							this.effects.removeElementAt(i);
							return;
						}
					} else {
						if (effect.actor.getEffect() != 27) {
							return;
						}

						boolean used = false;
						// When the 30% roll fails (70% of turns) the effect goes to the first ally
						// whose owner is not dead; if every ally is dead the effect is kept for
						// later.
						if (!this.context.chance(30)) {
							for (final BasePanel unit : allies) {
								if (!unit.getOwner().isDead()) {
									this.setAction(effect);

									this.setTarget(effect, unit);
									used = true;
									break;
								}
							}
						}
						if (used) {
							this.effects.removeElementAt(i);
							return;
						}
					}
					break;
				case 10:
					if (effect.actor.getGroup() == 0
							|| effect.actor.getGroup() == 1) {
						return;
					}
					if (effect.actor.getSkillId() == -1) {
						return;
					}
					boolean used = false;
					// On a 40% roll a random skill slot is used through chooseAction; with no
					// skills findSkillSlot gives -1 and the effect is kept.
					if (this.context.chance(40)) {
						final int slot = this.findSkillSlot();
						if (slot >= 0) {
							this.useSkill(slot);
							used = true;
						}
					}
					if (used) {
						this.effects.removeElementAt(i);
						return;
					}
					break;
				default:
					return;
				}
			}
		}

		this.pickSkill();
	}

	/**
	 * An action that cannot attack all is aimed at the allies instead; a random-target action then
	 * narrows the list to one entry, so with four opponents and a BasicMonster the single target
	 * is targets[GameContext.random(4)].
	 */
	private void chooseAction(MonsterBase action) {
		this.currentAction = action;
		final boolean findTarget = action.isRandomTarget();
		final boolean atkAll = action.canAttackAll();

		if (!atkAll) {
			this.targets = null;
			this.targets = this.allies;
		}

		if (findTarget) {
			final BasePanel[] targetArr = new BasePanel[1];
			if (this.targets == null) {
				System.out.println("hi1");
			}
			targetArr[0] = this.targets[GameContext
					.random(this.targets.length)];
			this.targets = null;
			this.targets = targetArr;
		}
		action.canAttackAll();
		this.setAction(action);
	}

	/**
	 * A skill slot picked at random, -1 when the monster has no skill.
	 */
	private int findSkillSlot() {
		if (this.skillEntries.isEmpty()) {
			return -1;
		}
		return GameContext.random(this.skillEntries.size());
	}

	private void useSkill(int slot) {
		this.chooseAction((SkillEffect) this.skillEntries.elementAt(slot));
	}

	/**
	 * Replaces the targets with just the given panel; it doesn't call setAction, so act calls that
	 * first.
	 */
	private void setTarget(MonsterBase action, BasePanel target) {
		this.currentAction = action;
		this.targets = null;
		this.targets = new BasePanel[1];
		this.targets[0] = target;
	}

	/**
	 * Skills are rolled in list order with fresh rolls, so chances of 30 and 50 give the first
	 * skill 30%, the second 0.7 × 50% = 35%, and the default the remaining 35%.
	 */
	private void pickSkill() {
		if (!this.skillEntries.isEmpty()) {
			for (int i = 0; i < this.skillEntries.size(); ++i) {
				final SkillEffect skill = (SkillEffect) this.skillEntries.elementAt(i);
				final int roll = GameContext.random(100);
				// Each skill fires when a roll of 0 to 99 is below its chance (stat 20 or 22 of the
				// monster); the first hit wins, otherwise defaultAction is used.
				if (roll < skill.chance) {
					this.chooseAction(skill);
					return;
				}
			}
		}
		this.chooseAction(this.defaultAction);
	}

	/**
	 * drawing comes out true only on odd counts above 1; once the count reaches 0, every further
	 * call sets done.
	 */
	protected final void tickTurns() {
		if (this.turnsLeft > 0) {
			this.drawing = true;
			if (this.turnsLeft % turnInterval == 0) {
				this.drawing = false;
			} else if (this.turnsLeft < turnInterval) {
				this.drawing = false;
			}
			--this.turnsLeft;
		} else {
			this.done = true;
			this.drawing = false;
		}
	}

	public final void setAnimState(int state) {
		this.animState = state;
	}

	/**
	 * Needs a living monster at least 3 turns past lastTurn, e.g. lastTurn 5 qualifies from turn
	 * 8. A stored type 9/effect 27 entry triggers it, else an unspent elite charge on a 30% roll;
	 * then actionState becomes 4, the panel is set inactive, the timer is cleared and the turn
	 * ends.
	 */
	public final boolean checkSummon() {
		boolean summon = false;
		if (!this.getOwner().isDead()) {
			if ((this.context.getTurn() - this.lastTurn) >= 3) {

				if (!this.effects.isEmpty()) {
					for (int i = 0; i < this.effects.size(); ++i) {
						final StatusPage effect = (StatusPage) this.effects
								.elementAt(i);
						final Item item = effect.actor;
						if (item.getType() == 9
								&& item.getEffect() == 27) {
							summon = true;
							this.effects.removeElementAt(i);
						}
					}
				}

				if ((this.eliteCharges > 0) && !summon && this.context.chance(30)) {
					this.eliteCharges = 0;
					summon = true;
				}

				if (summon) {
					this.actionState = 4;

					this.setActive(false);
					this.getOwner()
							.clearTimer(100);
					this.endTurn();
				}
			}
		}
		return false;
	}

	/**
	 * Each hook plays a fixed animation index; isDying, isCharging, isWaiting and isIdling test
	 * for 4, 3, 2 and 1, which onDie, onCast, onWalk and onMove or onRest set.
	 */
	protected final void onStandby() {
		this.playAnimation(0);
	}

	protected final void onAttack() {
		this.playAnimation(9);
	}

	protected final void onHurt() {
		this.playAnimation(5);
	}

	protected final void onDie() {
		this.playAnimation(4);
	}

	protected final void onCast() {
		this.playAnimation(3);
	}

	protected final void onWalk() {
		this.playAnimation(2);
	}

	protected final void onDefend() {
		this.playAnimation(7);
	}

	protected final void onSkill() {
		this.playAnimation(6);
	}

	protected final void onStart() {
		this.playAnimation(0);
	}

	protected final void onFlee() {
		this.playAnimation(11);
	}

	protected final void onRecover() {
		this.playAnimation(10);
	}

	protected final void onMove() {
		this.playAnimation(1);
	}

	protected final void onRoar() {
		this.playAnimation(12);
	}

	protected final void onRest() {
		this.playAnimation(1);
	}

	protected final boolean isDying() {
		if (this.getAnimation() == 4) {
			return true;
		}
		return false;
	}

	protected final boolean isCharging() {
		if (this.getAnimation() == 3) {
			return true;
		}
		return false;
	}

	protected final boolean isWaiting() {
		if (this.getAnimation() == 2) {
			return true;
		}
		return false;
	}

	protected final boolean isIdling() {
		if (this.getAnimation() == 1) {
			return true;
		}
		return false;
	}

	public final int rollExp() {
		return ((Character) this.actor).rollExp();
	}

	public final int rollCoins() {
		return ((Character) this.actor).rollCoins();
	}

	/**
	 * Icons go in a row at y 48 from x 41, each next one placed getSpriteHeight() + 1 further
	 * right, so a 10 px icon puts the next at x 52.
	 */
	public final void drawIcons(int x, int y, Graphics g) {
		int iconX = 41;
		for (int i = 0; i < this.icons.size(); ++i) {
			final GameObject2 icon = (GameObject2) this.icons
					.elementAt(i);
			icon.draw(g, iconX, 48);
			iconX += icon.getSpriteHeight() + 1;
		}
	}

	public final int getDropId() {
		int dropId;
		// Kinds 1 and 2 use drop stat 30; kind 0 uses stat 29.
		if ((this.kind == 2) || (this.kind == 1)) {
			dropId = ((Character) this.getOwner()).readStat(30);
		} else {
			dropId = ((Character) this.getOwner()).readStat(29);
		}
		return dropId;
	}

	/**
	 * Enters state 3, drops the status icons and arms the 6-count that tickTurns runs down.
	 */
	protected final void onFallen() {
		super.onFallen();
		this.actionState = 3;
		this.clearIcons();
		this.turnsLeft = initialTurns;
	}

	protected final boolean isCommon() {
		if (this.kind == 0) {
			return true;
		}
		return false;
	}

	public final int getSpecialFlag() {
		return this.special;
	}

	final void paintOverlay(Graphics g) {
		this.overlayEffect.paint(g);
	}
}
