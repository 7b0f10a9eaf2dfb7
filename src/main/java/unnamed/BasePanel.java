package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit of the fight: a hero (BagPanel) or a monster (EliteMonster), its place, its status icons
 * and the steps of its action.
 * <p>
 * An action (nextState 1) runs: step forward (onWalk), strike (onAttack for an attack, onCast for
 * a skill, onSkill for an item), the hits land on the targets one a tick (targetIndex counts them;
 * a spell lands when its cast ends), step back (onMove), then onFinish. A hit unit plays onHurt
 * (onRecover when healed, onDefend when missed) and falls (onDie, onEnter) at 0 HP.
 */
abstract class BasePanel {
	Creature actor;
	GameContext context;
	/** Pixels the unit steps towards its targets while acting. */
	int frameDelay;
	/** The unit's box: height and width; columnIndex, rowIndex: its feet on screen. */
	int rowHeight;
	int rowIndex;
	int columnWidth;
	int columnIndex;
	/** 1 acting, 3 waiting for its timer, 4 calling back the fallen (monsters). */
	int nextState;
	int targetIndex;
	BasePanel[] targets;
	BasePanel[] allies;
	MonsterBase currentAction;
	/** Status icons (GameObject2); ages holds how many of the unit's turns each has lasted. */
	Vector members;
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
		members = new Vector(2, 1);
		ages = new Vector(2, 1);
		tracker = new StatTracker(this);
		nextState = 3;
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
		return nextState == 1 || reacting;
	}

	final void playAnimation(int id) {
		animation = id;
		actor.getSprite().setAnimation(id, true);
		actor.getSprite().setLoop(false);
	}

	final int getPhase() {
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

	final void registerTarget(MonsterBase action) {
		currentAction = action;
	}

	public void update() {
		Sprite s = actor.getSprite();
		s.nextFrame();
		if (overlayEffect != null) {
			overlayEffect.advance();
			if (overlayEffect.isFinished()) {
				overlayEffect = null;
			}
		}
		if (nextState == 1) {
			step(s);
		} else if (reacting && s.finished) {
			reacting = false;
			if (actor.isDead()) {
				fall();
			} else {
				standby();
			}
		}
	}

	private void step(Sprite s) {
		if (currentAction == null) {
			onFinish();
			return;
		}
		if (targetIndex == -1) {
			onWalk();
			targetIndex = 0;
			return;
		}
		if (isWaiting()) {
			if (s.finished) {
				strike();
			}
			return;
		}
		if (isIdling()) {
			if (s.finished) {
				onFinish();
			}
			return;
		}
		if (isCharging() && !s.finished) {
			return;
		}
		if (targetIndex < targets.length) {
			hit(targets[targetIndex++]);
			return;
		}
		if (s.finished) {
			onMove();
		}
	}

	private void strike() {
		MonsterBase a = currentAction;
		if (a instanceof SkillEffect) {
			onCast();
			if (actor instanceof Pet) {
				((SkillEffect) a).getSkill().advanceProgress();
			}
		} else if (a instanceof StatusPage) {
			onSkill();
		} else {
			onAttack();
		}
		context.buffs.start(a);
	}

	/**
	 * The effect of the current action on one target: a skill by its target kind (4 HP, 5 MP,
	 * 14 both, 6 revive, else damage by the caster's magic attack times its scaled value per cent
	 * plus its rolled amount), an item by its effect codes (0x10 HP, 0x11 MP, 0x1D Qi, 0x1B
	 * revive; in per cent of the maximum with value mode 1), an attack by attack less defence.
	 */
	private void hit(BasePanel t) {
		MonsterBase a = currentAction;
		Creature c = t.actor;
		boolean revive = GameContext.revives(a);
		if (c.isDead() != revive) {
			return;
		}
		int damage = 0;
		if (a instanceof SkillEffect) {
			Skill k = ((SkillEffect) a).getSkill();
			int roll = k.getMinForLevel() + GameContext.random(Math.max(1, k.getMaxForLevel() - k.getMinForLevel() + 1));
			switch (k.getTarget()) {
				case 4:
					t.heal(roll, 0);
					break;
				case 5:
					t.heal(0, roll);
					break;
				case 14:
					t.heal(roll, roll);
					break;
				case 6:
					t.revive(roll);
					break;
				default:
					damage = actor.calcMagic() * k.getScaledValue() / 100 + roll + tracker.power;
					damage = t.resist(damage, k.getKind());
					break;
			}
		} else if (a instanceof StatusPage) {
			Item item = ((StatusPage) a).actor;
			int[] codes = {item.getEffect(), item.getEffectSub(), item.getThirdEffect()};
			int[] values = {item.getValue(), item.getSecondValue(), item.getThirdValue()};
			for (int i = 0; i < codes.length; i++) {
				int v = values[i];
				switch (codes[i]) {
					case 0x10:
						t.heal(item.getValueMode() == 1 ? c.getMaxHp() * v / 100 : v, 0);
						break;
					case 0x11:
						t.heal(0, item.getValueMode() == 1 ? c.getMaxMp() * v / 100 : v);
						break;
					case 0x1D:
						if (c instanceof Pet) {
							((Pet) c).addQi(item.getValueMode() == 1 ? ((Pet) c).getMaxQi() * v / 100 : v);
							t.onRecover();
							t.react();
						}
						break;
					case 0x1B:
						t.revive(v);
						break;
					default:
						break;
				}
			}
			if (a.canAttackAll()) {
				damage = item.getValue();
			}
		} else {
			damage = actor.calcAttack() + tracker.attack;
		}
		if (damage > 0) {
			if (!t.tracker.ignoreArmor) {
				damage -= c.calcArmor() + t.tracker.defense;
			}
			if (GameContext.random(100) < actor.getCritChance() + tracker.luck) {
				damage <<= 1;
			}
			if (GameContext.random(100) < c.getEvasion() + t.tracker.evasion + t.tracker.dodge) {
				t.onDefend();
				t.react();
				return;
			}
			t.takeDamage(Math.max(1, damage - t.tracker.shield));
		}
		if (a.getSprite() != null) {
			t.overlayEffect = new Animator(a.getSprite());
			t.overlayEffect.start(a.getSkillIds()[0]);
			t.overlayEffect.repeatsLeft = 1;
		}
		GameObject2[] parts = a.getParts();
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (a.getPartChances() == null || GameContext.random(100) < a.getPartChances()[i]) {
				GameObject2 icon = parts[i].copy();
				icon.setCaster(actor);
				icon.takeSourceLevel();
				t.addMember(icon);
			}
		}
	}

	/**
	 * Less the unit's resist in per cent to the skill's element (2 thunder ... 6 earth).
	 */
	private int resist(int damage, int element) {
		int[] resists = {actor.getThunderResist(), actor.getWindResist(), actor.getWaterResist(), actor.getFireResist(), actor.getEarthResist()};
		if (element >= 2 && element <= 6) {
			damage -= damage * resists[element - 2] / 100;
		}
		return damage;
	}

	final void takeDamage(int damage) {
		actor.changeHp(-damage);
		context.damageText.spawnTimed("-" + damage, columnIndex, rowIndex - rowHeight, 3);
		onHurt();
		react();
	}

	private void heal(int hp, int mp) {
		actor.changeHp(hp);
		actor.changeMp(mp);
		context.healText.spawnTimed("+" + (hp > 0 ? hp : mp), columnIndex, rowIndex - rowHeight, 3);
		onRecover();
		react();
	}

	/**
	 * Stands a fallen unit up again with pct per cent of its HP and MP.
	 */
	final void revive(int pct) {
		actor.restoreFraction(Math.max(1, Math.min(100, pct)));
		onRecover();
		react();
	}

	private void fall() {
		onDie();
		onEnter();
	}

	private void addMember(GameObject2 icon) {
		for (int i = 0; i < members.size(); i++) {
			if (((GameObject2) members.elementAt(i)).sameIdAs(icon)) {
				members.removeElementAt(i);
				ages.removeElementAt(i);
				break;
			}
		}
		members.addElement(icon);
		ages.addElement(new Integer(0));
		tracker.apply();
	}

	/**
	 * Re-totals the status icons' effects.
	 */
	final void refreshLayout() {
		tracker.apply();
	}

	final void resetSkills() {
		members.removeAllElements();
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
		if (!actor.isDead() && tracker.healing - tracker.drain != 0) {
			actor.changeHp(tracker.healing - tracker.drain);
		}
		for (int i = members.size() - 1; i >= 0; i--) {
			int age = ((Integer) ages.elementAt(i)).intValue() + 1;
			if (((GameObject2) members.elementAt(i)).isExpired(age)) {
				members.removeElementAt(i);
				ages.removeElementAt(i);
			} else {
				ages.setElementAt(new Integer(age), i);
			}
		}
		refreshLayout();
	}

	protected void onFinish() {
		nextState = 3;
		actor.resetTimer();
		standby();
		endTurn();
	}

	/**
	 * Where the unit is drawn: its feet, moved towards its targets while it acts.
	 */
	final int drawX() {
		if (nextState == 1 && targetIndex >= 0 && !isIdling() && targets != null && targets.length > 0) {
			if (targets[0].columnIndex < columnIndex) {
				return columnIndex - frameDelay;
			}
			if (targets[0].columnIndex > columnIndex) {
				return columnIndex + frameDelay;
			}
		}
		return columnIndex;
	}

	public void paint(Graphics g) {
		actor.getSprite().paint(g, drawX(), rowIndex);
		if (overlayEffect != null) {
			overlayEffect.paintAt(g, columnIndex, rowIndex);
		}
	}

	public void release() {
		members.removeAllElements();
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
	protected void onEnter() {
		actor.resetTimer();
	}

	/**
	 * True for a unit the party may run from (a common monster).
	 */
	protected abstract boolean isIdle();
}
