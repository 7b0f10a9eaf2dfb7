package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit of the fight: a hero (BagPanel) or a monster (EliteMonster), its place, its status icons
 * and the steps of its action.
 * <p>
 * An action (actionState 1) runs: step forward (onWalk), strike (onAttack for an attack, onCast for
 * a skill, onSkill for an item), the hits land on the targets one a tick (targetIndex counts them;
 * a spell lands when its cast ends), step back (onMove), then onFinish. A hit unit plays onHurt
 * (onRecover when healed, onDefend when missed) and falls (onDie, onFallen) at 0 HP.
 */
abstract class BasePanel {
	Creature actor;
	GameContext context;
	/** Pixels the unit steps towards its targets while acting. */
	int stepDistance;
	/** boxHeight, boxWidth: the unit's box; footX, footY: its feet on screen. */
	int boxHeight;
	int footY;
	int boxWidth;
	int footX;
	/** 1 acting, 3 waiting for its timer, 4 calling back the fallen (monsters). */
	int actionState;
	int targetIndex;
	BasePanel[] targets;
	BasePanel[] allies;
	MonsterBase currentAction;
	/** Status icons (GameObject2); ages holds how many of the unit's turns each has lasted. */
	Vector icons;
	private Vector ages;
	StatTracker tracker;
	/** The hit effect of the last action that reached the unit. */
	Animator overlayEffect;
	int lastTurn;
	private boolean active;
	private boolean stunned;
	private boolean reacting;
	private int animation;

	BasePanel(Creature owner, GameContext ctx) {
		actor = owner;
		context = ctx;
		icons = new Vector(2, 1);
		ages = new Vector(2, 1);
		tracker = new StatTracker(this);
		// A unit starts out waiting for its timer and able to take turns.
		actionState = 3;
		active = true;
	}

	public final Creature getOwner() {
		return actor;
	}

	static void setStunned(BasePanel panel, boolean value) {
		panel.stunned = value;
	}

	final boolean isStunned() {
		return stunned;
	}

	final void setActive(boolean value) {
		active = value;
	}

	final boolean isActive() {
		return active;
	}

	/**
	 * True while the unit acts or plays a reaction.
	 */
	final boolean isBusy() {
		return actionState == 1 || reacting;
	}

	final void playAnimation(int id) {
		animation = id;
		actor.getSprite().setAnimation(id, true);
		// Played once, not looped, so sprite.finished marks its end for step and update; standby
		// turns looping back on.
		actor.getSprite().setLoop(false);
	}

	final int getAnimation() {
		return animation;
	}

	final void standby() {
		onStandby();
		actor.getSprite().setLoop(true);
	}

	/**
	 * The animation just started (one of the hooks) is a reaction: the unit stands again once it
	 * ends, or falls at 0 HP.
	 */
	final void react() {
		reacting = true;
	}

	final void setAction(MonsterBase action) {
		currentAction = action;
	}

	public void update() {
		Sprite sprite = actor.getSprite();
		sprite.nextFrame();
		if (overlayEffect != null) {
			overlayEffect.advance();
			if (overlayEffect.isFinished()) {
				overlayEffect = null;
			}
		}
		if (actionState == 1) {
			step(sprite);
		} else if (reacting && sprite.finished) {
			reacting = false;
			if (actor.isDead()) {
				fall();
			} else {
				standby();
			}
		}
	}

	private void step(Sprite sprite) {
		if (currentAction == null) {
			onFinish();
			return;
		}
		// targetIndex -1 marks a new action: the first tick only steps forward.
		if (targetIndex == -1) {
			onWalk();
			targetIndex = 0;
			return;
		}
		// Waiting means the wind-up plays; the strike starts once it has finished.
		if (isWaiting()) {
			if (sprite.finished) {
				strike();
			}
			return;
		}
		// Idling means the step back plays; the turn ends once it has finished.
		if (isIdling()) {
			if (sprite.finished) {
				onFinish();
			}
			return;
		}
		// While charging, the hits wait until the cast animation ends.
		if (isCharging() && !sprite.finished) {
			return;
		}
		// One target is hit a tick, in array order.
		if (targetIndex < targets.length) {
			hit(targets[targetIndex++]);
			return;
		}
		if (sprite.finished) {
			onMove();
		}
	}

	private void strike() {
		MonsterBase action = currentAction;
		if (action instanceof SkillEffect) {
			onCast();
			if (actor instanceof Pet) {
				((SkillEffect) action).getSkill().advanceProgress();
			}
		} else if (action instanceof StatusPage) {
			onSkill();
		} else {
			onAttack();
		}
		context.buffs.start(action);
	}

	/**
	 * The effect of the current action on one target: a skill by its target kind (4 HP, 5 MP,
	 * 14 both, 6 revive, else damage by the caster's magic attack times its scaled value per cent
	 * plus its rolled amount), an item by its effect codes (0x10 HP, 0x11 MP, 0x1D Qi, 0x1B
	 * revive; in per cent of the maximum with value mode 1), an attack by attack less defence.
	 */
	private void hit(BasePanel target) {
		MonsterBase action = currentAction;
		Creature defender = target.actor;
		boolean revive = GameContext.revives(action);
		// A revival only reaches fallen units and anything else only standing ones; a target that
		// does not match is skipped.
		if (defender.isDead() != revive) {
			return;
		}
		int damage = 0;
		if (action instanceof SkillEffect) {
			Skill skill = ((SkillEffect) action).getSkill();
			// The roll is in min..max for the skill level: 10..14 for min 10, max 14. Math.max
			// keeps the bound at least 1, so with max below min the roll is just min.
			int roll = skill.getMinForLevel() + GameContext.random(Math.max(1, skill.getMaxForLevel() - skill.getMinForLevel() + 1));
			switch (skill.getEffectType()) {
				case 4:
					target.heal(roll, 0);
					break;
				case 5:
					target.heal(0, roll);
					break;
				case 14:
					target.heal(roll, roll);
					break;
				case 6:
					target.revive(roll);
					break;
				default:
					// Magic attack 50, scaled value 120, roll 12 and no power bonus give 50 * 120
					// / 100 + 12 = 72 before resist and armour.
					damage = actor.calcMagic() * skill.getScaledValue() / 100 + roll + tracker.power;
					damage = target.resist(damage, skill.getKind());
					break;
			}
		} else if (action instanceof StatusPage) {
			Item item = ((StatusPage) action).actor;
			int[] codes = {item.getEffect(), item.getEffectSub(), item.getThirdEffect()};
			int[] values = {item.getValue(), item.getSecondValue(), item.getThirdValue()};
			for (int i = 0; i < codes.length; i++) {
				int v = values[i];
				switch (codes[i]) {
					case 0x10:
						// With value mode 1, v is a percentage: max HP 400 and v 25 heal 100.
						target.heal(item.getValueMode() == 1 ? defender.getMaxHp() * v / 100 : v, 0);
						break;
					case 0x11:
						target.heal(0, item.getValueMode() == 1 ? defender.getMaxMp() * v / 100 : v);
						break;
					case 0x1D:
						if (defender instanceof Pet) {
							((Pet) defender).addQi(item.getValueMode() == 1 ? ((Pet) defender).getMaxQi() * v / 100 : v);
							target.onRecover();
							target.react();
						}
						break;
					case 0x1B:
						target.revive(v);
						break;
					default:
						break;
				}
			}
			if (action.canAttackAll()) {
				// An item that aims at all monsters deals its first value as damage.
				damage = item.getValue();
			}
		} else {
			damage = actor.calcAttack() + tracker.attack;
		}
		// Armour can take the damage to 0 or below, but a hit that reaches takeDamage always deals
		// at least 1.
		if (damage > 0) {
			if (!target.tracker.ignoreArmor) {
				damage -= defender.calcArmor() + target.tracker.defense;
			}
			// The critical roll doubles the damage after armour.
			if (GameContext.random(100) < actor.getCritChance() + tracker.luck) {
				damage <<= 1;
			}
			// An evaded hit returns here, so it gets no hit effect and no status icons.
			if (GameContext.random(100) < defender.getEvasion() + target.tracker.evasion + target.tracker.dodge) {
				target.onDefend();
				target.react();
				return;
			}
			target.takeDamage(Math.max(1, damage - target.tracker.shield));
		}
		if (action.getSprite() != null) {
			target.overlayEffect = new Animator(action.getSprite());
			target.overlayEffect.start(action.getSkillIds()[0]);
			target.overlayEffect.repeatsLeft = 1;
		}
		GameObject2[] parts = action.getParts();
		for (int i = 0; parts != null && i < parts.length; i++) {
			// Without a chance table every part applies; otherwise part i applies with chance i
			// per cent.
			if (action.getPartChances() == null || GameContext.random(100) < action.getPartChances()[i]) {
				// Each target gets its own copy of the icon, tied to this caster.
				GameObject2 icon = parts[i].copy();
				icon.setCaster(actor);
				icon.takeSourceLevel();
				target.addIcon(icon);
			}
		}
	}

	/**
	 * Less the unit's resist in per cent to the skill's element (2 thunder ... 6 earth).
	 */
	private int resist(int damage, int element) {
		int[] resists = {actor.getThunderResist(), actor.getWindResist(), actor.getWaterResist(), actor.getFireResist(), actor.getEarthResist()};
		// Other element codes leave the damage unchanged; 100 damage against 30 per cent fire
		// resist (element 5) leaves 70.
		if (element >= 2 && element <= 6) {
			damage -= damage * resists[element - 2] / 100;
		}
		return damage;
	}

	final void takeDamage(int damage) {
		actor.changeHp(-damage);
		context.damageText.spawnTimed("-" + damage, footX, footY - boxHeight, 3);
		onHurt();
		react();
	}

	private void heal(int hp, int mp) {
		actor.changeHp(hp);
		actor.changeMp(mp);
		// Shows the HP amount when it is above 0, else the MP amount, so a skill that heals both
		// shows only HP.
		context.healText.spawnTimed("+" + (hp > 0 ? hp : mp), footX, footY - boxHeight, 3);
		onRecover();
		react();
	}

	/**
	 * Stands a fallen unit up again with pct per cent of its HP and MP.
	 */
	final void revive(int pct) {
		// pct is clamped to 1..100, so a revival always gives some HP.
		actor.restoreFraction(Math.max(1, Math.min(100, pct)));
		onRecover();
		react();
	}

	private void fall() {
		onDie();
		onFallen();
	}

	private void addIcon(GameObject2 icon) {
		// An icon with the same id replaces the older one, and its age starts again at 0; icons
		// and ages stay index-aligned.
		for (int i = 0; i < icons.size(); i++) {
			if (((GameObject2) icons.elementAt(i)).sameIdAs(icon)) {
				icons.removeElementAt(i);
				ages.removeElementAt(i);
				break;
			}
		}
		icons.addElement(icon);
		ages.addElement(new Integer(0));
		tracker.apply();
	}

	/**
	 * Re-totals the status icons' effects.
	 */
	final void refreshStats() {
		tracker.apply();
	}

	final void clearIcons() {
		icons.removeAllElements();
		ages.removeAllElements();
		tracker.apply();
	}

	/**
	 * The unit's turn is over: its HP changes by the healing and drain of its icons, the icons age
	 * and those past their last turn go.
	 */
	final void endTurn() {
		currentAction = null;
		lastTurn = context.getTurn();
		// Healing and drain net out; a fallen unit gets neither.
		if (!actor.isDead() && tracker.healing - tracker.drain != 0) {
			actor.changeHp(tracker.healing - tracker.drain);
		}
		// Walks backwards so removing an icon does not skip the one after it.
		for (int i = icons.size() - 1; i >= 0; i--) {
			int age = ((Integer) ages.elementAt(i)).intValue() + 1;
			if (((GameObject2) icons.elementAt(i)).isExpired(age)) {
				icons.removeElementAt(i);
				ages.removeElementAt(i);
			} else {
				ages.setElementAt(new Integer(age), i);
			}
		}
		refreshStats();
	}

	protected void onFinish() {
		actionState = 3;
		actor.resetTimer();
		standby();
		endTurn();
	}

	/**
	 * Where the unit is drawn: its feet, moved towards its targets while it acts.
	 */
	final int drawX() {
		// The step offset shows only after the walk starts (targetIndex 0 or more) and not during
		// the step back; a target straight above or below gives none.
		if (actionState == 1 && targetIndex >= 0 && !isIdling() && targets != null && targets.length > 0) {
			if (targets[0].footX < footX) {
				return footX - stepDistance;
			}
			if (targets[0].footX > footX) {
				return footX + stepDistance;
			}
		}
		return footX;
	}

	public void paint(Graphics g) {
		actor.getSprite().paint(g, drawX(), footY);
		if (overlayEffect != null) {
			overlayEffect.paintAt(g, footX, footY);
		}
	}

	public void release() {
		icons.removeAllElements();
		ages.removeAllElements();
		overlayEffect = null;
		targets = null;
		allies = null;
		currentAction = null;
	}

	protected abstract void onStandby();

	protected abstract void onAttack();

	protected abstract void onHurt();

	protected abstract void onDie();

	protected abstract void onCast();

	protected abstract void onWalk();

	protected abstract void onDefend();

	protected abstract void onSkill();

	protected abstract void onStart();

	protected abstract void onFlee();

	protected abstract void onRecover();

	protected abstract void onMove();

	protected abstract void onRoar();

	protected abstract void onRest();

	protected abstract boolean isDying();

	protected abstract boolean isCharging();

	protected abstract boolean isWaiting();

	protected abstract boolean isIdling();

	/**
	 * The unit has fallen: its timer starts again from nothing.
	 */
	protected void onFallen() {
		// Subclasses that override this must keep the timer reset.
		actor.resetTimer();
	}

	/**
	 * True for a unit the party may run from (a common monster).
	 */
	protected abstract boolean isCommon();
}
