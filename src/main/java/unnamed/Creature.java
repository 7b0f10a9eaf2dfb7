/*
 * Holds one combatant's battle state: base stats, percentage multipliers, elemental resistances,
 * regen values, a skill list, a row and screen position, and an action timer. Subclasses supply
 * max hp and mp and the computed attack, armor and magic, and setHp and setMp clamp against those
 * maxima. tickTimer fills the timer by about half the speed per call, scaled by speedMul, and
 * returns true once it caps at 200; resetTimer or clearTimer zero it again. Death is a latch set
 * by isDead and cleared by revive or restoreFraction.
 */
package unnamed;

import java.util.Vector;

public abstract class Creature {
    private int row;
    protected int exp;
    protected int dataId;
    protected int level;
    protected int hp;
    protected int mp;
    protected int maxHp;
    protected int maxMp;
    protected int attack;
    protected int armor;
    protected int magic;
    /**
     * Multipliers start at 100 and the add methods shift them by percentage points; tickTimer
     * scales speed by speedMul / 100.
     */
    protected int speedMul = 100;
    protected int hpMul = 100;
    protected int attackMul = 100;
    protected int armorMul = 100;
    protected int mpMul = 100;
    protected int magicMul = 100;
    protected int critChance;
    protected int evasion;
    protected int thunderResist;
    protected int windResist;
    protected int waterResist;
    protected int fireResist;
    protected int earthResist;
    protected int speed;
    /**
     * Action gauge from 0 up to a cap of 200.
     */
    private int timer;
    private boolean dead;
    private int posX;
    private int posY;
    protected Sprite sprite;
    /**
     * Vector of Skill, holding at most one per id when filled through addSkill.
     */
    protected Vector skills;
    private String label;
    protected int hpRegen;
    protected int mpRegen;
    protected int antiEvasion;
    private int pierce;
    private int damageReduction;
    /**
     * Alternates which half of speed tickTimer adds.
     */
    private boolean lowerHalfNext;

    /**
     * Level starts at 1; other stats start at zero and multipliers at 100 until a subclass fills
     * them.
     */
    public Creature() {
        this.skills = new Vector();
        this.lowerHalfNext = false;
        this.level = 1;
    }
    
    public final int getHpRegen() {
        return this.hpRegen;
    }
    
    public final int getMpRegen() {
        return this.mpRegen;
    }
    
    public final int getAntiEvasion() {
        return this.antiEvasion;
    }
    
    public final void addHpRegen(int v) {
        this.hpRegen += v;
    }
    
    public final void addMpRegen(int v) {
        this.mpRegen += v;
    }
    
    public final void addAntiEvasion(int v) {
        this.antiEvasion += v;
    }
    
    public final void addPierce(int v) {
        this.pierce += v;
    }
    
    public final void addDamageReduction(int v) {
        this.damageReduction += v;
    }
    
    public final int getWaterResist() {
        return this.waterResist;
    }
    
    public final int getFireResist() {
        return this.fireResist;
    }
    
    public final int getEarthResist() {
        return this.earthResist;
    }
    
    public final int getWindResist() {
        return this.windResist;
    }
    
    public final int getThunderResist() {
        return this.thunderResist;
    }
    
    public final Vector getSkills() {
        return this.skills;
    }
    
    /**
     * First skill with a matching id, or null when none.
     */
    public final Skill getSkill(int skillId) {
        for (int i = 0; i < this.skills.size(); ++i) {
            final Skill skill = (Skill)this.skills.elementAt(i);
            if (skill.getId() == skillId) {
                return skill;
            }
        }
        return null;
    }
    
    /**
     * Throws when j is outside 0..skillCount()-1.
     */
    public final Skill getSkillAt(int j) {
        return (Skill)this.skills.elementAt(j);
    }
    
    public final int skillCount() {
        return this.skills.size();
    }
    
    public final boolean hasSkill(int skillId) {
        for (int i = 0; i < this.skills.size(); ++i) {
            final Skill skill = (Skill)this.skills.elementAt(i);
            if (skill.getId() == skillId) {
                return true;
            }
        }
        return false;
    }
    
    public final void setPosition(int dX, int dY) {
        this.posX = dX;
        this.posY = dY;
    }
    
    public final int getPosX() {
        return this.posX;
    }
    
    public final int getPosY() {
        return this.posY;
    }
    
    public final void resetTimer() {
        this.timer = 0;
    }
    
    public final int getTimer() {
        return this.timer;
    }
    
    public final void clearTimer(int timerVal) {
        this.timer = 0;
    }
    
    // adds half of the step on alternate calls; true once the timer is full
    public final boolean tickTimer() {
        if (this.lowerHalfNext) {
            this.lowerHalfNext = false;
            // e.g. speed 25 at speedMul 100 adds 13 and 12 on alternate calls, so a pair adds the
            // full 25. The timer caps at 200.
            this.timer += this.speed / 2 * this.speedMul / 100;
            // Overshoot is dropped at the cap. With non-negative speed, every further call returns
            // true until the timer is reset.
            if (this.timer >= 200) {
                this.timer = 200;
                return true;
            }
        }
        else {
            this.lowerHalfNext = true;
            // Runs on the first call, since lowerHalfNext starts false. Multiplying before
            // dividing keeps part of the fraction: speed 25 at speedMul 150 gives 13 * 150 / 100 =
            // 19 here and 12 * 150 / 100 = 18 on the other half.
            this.timer += (this.speed - this.speed / 2) * this.speedMul / 100;
            if (this.timer >= 200) {
                this.timer = 200;
                return true;
            }
        }
        return false;
    }
    
    public final boolean isDead() {
        // Also normalises hp: a negative value becomes 0 as dead is latched. dead stays true if hp
        // later rises through setHp.
        if (this.hp <= 0) {
            this.hp = 0;
            this.dead = true;
        }
        return this.dead;
    }
    
    public final void revive(boolean v) {
        this.dead = false;
    }
    
    public abstract int getMaxHp();
    
    public final int getDataId() {
        return this.dataId;
    }
    
    /**
     * Ignores an id already present, so repeated calls keep one Skill per id.
     */
    public final void addSkill(int skillId) {
        if (!this.hasSkill(skillId)) {
            final Skill skill = new Skill(skillId);
            this.skills.addElement(skill);
        }
    }
    
    /**
     * Compares hp as a whole percent of getMaxHp with threshold: kind 0 is ==, 1 >=, 2 >, 3 <=, 4
     * <, and any other kind gives false. The percent truncates: hp 33 of 200 gives 3300 / 200 =
     * 16, so kind 3 with threshold 16 is true. getMaxHp must not be 0.
     */
    public final boolean checkPercent(int threshold, int kind) {
        switch (kind) {
            case 0: {
                if (this.hp * 100 / this.getMaxHp() == threshold) {
                    return true;
                }
                break;
            }
            case 1: {
                if (this.hp * 100 / this.getMaxHp() >= threshold) {
                    return true;
                }
                break;
            }
            case 2: {
                if (this.hp * 100 / this.getMaxHp() > threshold) {
                    return true;
                }
                break;
            }
            case 3: {
                if (this.hp * 100 / this.getMaxHp() <= threshold) {
                    return true;
                }
                break;
            }
            case 4: {
                if (this.hp * 100 / this.getMaxHp() < threshold) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    public final void release() {
        MainCanvas.releaseSprite(this.sprite, true);
    }
    
    public final void setAttack(int value) {
        this.attack = value;
    }
    
    public abstract int calcAttack();
    
    public final void setArmor(int value) {
        this.armor = value;
    }
    
    public abstract int calcArmor();
    
    public final void setMagic(int value) {
        this.magic = value;
    }
    
    public abstract int calcMagic();
    
    /**
     * Clamps to 0..getMaxHp(). It does not set dead; isDead does.
     */
    public final void setHp(int hp) {
        if (hp <= 0) {
            this.hp = 0;
        }
        else if (hp > this.getMaxHp()) {
            this.hp = this.getMaxHp();
        }
        else {
            this.hp = hp;
        }
    }
    
    public abstract void changeHp(int amount);
    
    public final int getHp() {
        return this.hp;
    }
    
    public final void setDataId(int value) {
        this.dataId = value;
    }
    
    public final void setRow(int value) {
        this.row = value;
    }
    
    public final int getRow() {
        return this.row;
    }
    
    public final void setMaxHp(int value) {
        this.maxHp = value;
    }
    
    public final void setLevel(int value) {
        // Caps at 99; values below 1 are stored as given.
        if (value < 99) {
            this.level = value;
        }
        else {
            this.level = 99;
        }
    }
    
    public final int getLevel() {
        return this.level;
    }
    
    public abstract int getMaxMp();
    
    /**
     * Clamps to 0..getMaxMp().
     */
    public final void setMp(int value) {
        if (value < 0) {
            this.mp = 0;
        }
        else if (value > this.getMaxMp()) {
            this.mp = this.getMaxMp();
        }
        else {
            this.mp = value;
        }
    }
    
    public abstract void changeMp(int amount);
    
    public final int getMp() {
        return this.mp;
    }
    
    public final void setEvasion(int value) {
        this.evasion = value;
    }
    
    public final int getEvasion() {
        return this.evasion;
    }
    
    public final void setWaterResist(int value) {
        this.waterResist = value;
    }
    
    public final void setFireResist(int value) {
        this.fireResist = value;
    }
    
    public final void setEarthResist(int value) {
        this.earthResist = value;
    }
    
    public final void setWindResist(int value) {
        this.windResist = value;
    }
    
    public final void setThunderResist(int value) {
        this.thunderResist = value;
    }
    
    public final void addThunderResist(int thunderResist) {
        this.thunderResist += thunderResist;
    }
    
    public final void addWaterResist(int waterResist) {
        this.waterResist += waterResist;
    }
    
    public final void addFireResist(int fireResist) {
        this.fireResist += fireResist;
    }
    
    public final void addEarthResist(int earthResist) {
        this.earthResist += earthResist;
    }
    
    public final void addWindResist(int windResist) {
        this.windResist += windResist;
    }
    
    public final void setExp(int value) {
        this.exp = value;
    }
    
    /**
     * From 100, addSpeedMul(-20) makes tickTimer add 80% of each half.
     */
    public final void addSpeedMul(int mul) {
        this.speedMul += mul;
    }
    
    public final int getSpeedMul() {
        return this.speedMul;
    }
    
    public final void setSpeedMul(int value) {
        this.speedMul = value;
    }
    
    public final void setSpeed(int value) {
        this.speed = value;
    }
    
    public final int getSpeed() {
        return this.speed;
    }
    
    public final Sprite getSprite() {
        return this.sprite;
    }
    
    /**
     * Clears dead and sets hp and mp to the same truncated percent of their maxima: max hp 250 at
     * 30 gives 75. It writes the fields directly, without the setHp and setMp clamps.
     */
    public final void restoreFraction(int hpPct) {
        this.dead = false;
        this.hp = this.getMaxHp() * hpPct / 100;
        this.mp = this.getMaxMp() * hpPct / 100;
    }
    
    public final int getCritChance() {
        return this.critChance;
    }
    
    public final void setCritChance(int value) {
        this.critChance = value;
    }
    
    public final void addHpMul(int mul) {
        this.hpMul += mul;
    }
    
    public final void addAttackMul(int mul) {
        this.attackMul += mul;
    }
    
    public final void addArmorMul(int mul) {
        this.armorMul += mul;
    }
    
    public final void addMpMul(int mul) {
        this.mpMul += mul;
    }
    
    public final void addMagicMul(int mul) {
        this.magicMul += mul;
    }
    
    public final void setLabel(String label) {
        this.label = label;
    }
    
    public final String getLabel() {
        return this.label;
    }
}
