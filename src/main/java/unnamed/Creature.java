package unnamed;

import java.util.Vector;

/**
 * Combat stats. The *Mul fields are percentages where 100 means unchanged.
 */
public abstract class Creature {
    private int row;
    protected int exp;
    protected int dataId;
    protected int level;
    protected int hp;
    protected int mp;
    protected int maxHp;
    protected int maxMp;
    protected int baseDef;
    protected int hpBonus;
    protected int atkBonus;
    protected int critMul = 100;
    protected int speedMul = 100;
    protected int atkMul = 100;
    protected int spdMul = 100;
    protected int magMul = 100;
    protected int defMul = 100;
    protected int extraA;
    protected int extraB;
    protected int extraC;
    protected int extraD;
    protected int extraE;
    protected int extraF;
    protected int extraG;
    protected int extraH;
    private int timer;
    private boolean dead;
    private int posX;
    private int posY;
    protected Sprite sprite;
    protected Vector items;
    private String label;
    protected int bonusA;
    protected int bonusB;
    protected int bonusC;
    private int bonusD;
    private int bonusE;
    /**
     * Alternates which half of extraH tickTimer adds.
     */
    private boolean randomFlip;

    public Creature() {
        this.items = new Vector();
        this.randomFlip = false;
        this.level = 1;
    }
    
    public final int getBonusA() {
        return this.bonusA;
    }
    
    public final int getBonusB() {
        return this.bonusB;
    }
    
    public final int getBonusC() {
        return this.bonusC;
    }
    
    public final void addBonusA(int v) {
        this.bonusA += v;
    }
    
    public final void addBonusB(int v) {
        this.bonusB += v;
    }
    
    public final void addBonusC(int v) {
        this.bonusC += v;
    }
    
    public final void addBonusD(int v) {
        this.bonusD += v;
    }
    
    public final void addBonusE(int v) {
        this.bonusE += v;
    }
    
    public final int getExtraE() {
        return this.extraE;
    }
    
    public final int getExtraF() {
        return this.extraF;
    }
    
    public final int getExtraG() {
        return this.extraG;
    }
    
    public final int getExtraD() {
        return this.extraD;
    }
    
    public final int getExtraC() {
        return this.extraC;
    }
    
    public final Vector getItems() {
        return this.items;
    }
    
    /**
     * First item with a matching id, or null when none.
     */
    public final Skill getItem(int itemID) {
        for (int i = 0; i < this.items.size(); ++i) {
            final Skill item = (Skill)this.items.elementAt(i);
            if (item.getId() == itemID) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Throws when j is outside 0..itemCount()-1.
     */
    public final Skill getItemAt(int j) {
        return (Skill)this.items.elementAt(j);
    }
    
    public final int itemCount() {
        return this.items.size();
    }
    
    public final boolean hasItem(int itemID) {
        for (int i = 0; i < this.items.size(); ++i) {
            final Skill item = (Skill)this.items.elementAt(i);
            if (item.getId() == itemID) {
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
        if (this.randomFlip) {
            this.randomFlip = false;
            // e.g. extraH 25 at critMul 100 adds 13 and 12 on alternate calls, so a pair adds the
            // full 25. The timer caps at 200.
            this.timer += this.extraH / 2 * this.critMul / 100;
            if (this.timer >= 200) {
                this.timer = 200;
                return true;
            }
        }
        else {
            this.randomFlip = true;
            this.timer += (this.extraH - this.extraH / 2) * this.critMul / 100;
            if (this.timer >= 200) {
                this.timer = 200;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Clamps negative hp to 0 and latches dead. Raising hp later does not clear it; only revive or
     * restoreFraction do.
     */
    public final boolean isDead() {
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
     * Ids are unique; a second add of the same id is ignored.
     */
    public final void addItem(int itemID) {
        if (!this.hasItem(itemID)) {
            final Skill item = new Skill(itemID);
            this.items.addElement(item);
        }
    }
    
    /**
     * Compares the truncated hp percentage, e.g. 149 of 300 gives 49. Kinds 0..4 are ==, >=, >,
     * <=, <; any other kind is false. A max hp of 0 throws.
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
    
    public final void setBaseDef(int d) {
        this.baseDef = d;
    }
    
    public abstract int calcAttack();
    
    public final void setHpBonus(int f) {
        this.hpBonus = f;
    }
    
    public abstract int calcSpeed();
    
    public final void setAtkBonus(int h) {
        this.atkBonus = h;
    }
    
    public abstract int calcDefense();
    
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
    
    public final void setDataId(int t) {
        this.dataId = t;
    }
    
    public final void setRow(int m) {
        this.row = m;
    }
    
    public final int getRow() {
        return this.row;
    }
    
    public final void setMaxHp(int k) {
        this.maxHp = k;
    }
    
    /**
     * Capped at 99, with no lower bound.
     */
    public final void setLevel(int c) {
        if (c < 99) {
            this.level = c;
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
    public final void setMp(int m) {
        if (m < 0) {
            this.mp = 0;
        }
        else if (m > this.getMaxMp()) {
            this.mp = this.getMaxMp();
        }
        else {
            this.mp = m;
        }
    }
    
    public abstract void changeMp(int amount);
    
    public final int getMp() {
        return this.mp;
    }
    
    public final void setExtraB(int q) {
        this.extraB = q;
    }
    
    public final int getExtraB() {
        return this.extraB;
    }
    
    public final void setExtraE(int t) {
        this.extraE = t;
    }
    
    public final void setExtraF(int u) {
        this.extraF = u;
    }
    
    public final void setExtraG(int v) {
        this.extraG = v;
    }
    
    public final void setExtraD(int s) {
        this.extraD = s;
    }
    
    public final void setExtraC(int r) {
        this.extraC = r;
    }
    
    public final void addExtraC(int extraC) {
        this.extraC += extraC;
    }
    
    public final void addExtraE(int extraE) {
        this.extraE += extraE;
    }
    
    public final void addExtraF(int extraF) {
        this.extraF += extraF;
    }
    
    public final void addExtraG(int extraG) {
        this.extraG += extraG;
    }
    
    public final void addExtraD(int extraD) {
        this.extraD += extraD;
    }
    
    public final void setExp(int a) {
        this.exp = a;
    }
    
    public final void addCritMul(int mul) {
        this.critMul += mul;
    }
    
    public final int getCritMul() {
        return this.critMul;
    }
    
    public final void setCritMul(int x) {
        this.critMul = x;
    }
    
    public final void setExtraH(int w) {
        this.extraH = w;
    }
    
    public final int getExtraH() {
        return this.extraH;
    }
    
    public final Sprite getSprite() {
        return this.sprite;
    }
    
    /**
     * Clears dead and sets hp and mp to the same percentage of their maxima, e.g. 50 of 250 gives
     * 125.
     */
    public final void restoreFraction(int hpPct) {
        this.dead = false;
        this.hp = this.getMaxHp() * hpPct / 100;
        this.mp = this.getMaxMp() * hpPct / 100;
    }
    
    public final int getExtraA() {
        return this.extraA;
    }
    
    public final void setExtraA(int p) {
        this.extraA = p;
    }
    
    public final void addSpeedMul(int mul) {
        this.speedMul += mul;
    }
    
    public final void addAtkMul(int mul) {
        this.atkMul += mul;
    }
    
    public final void addSpdMul(int mul) {
        this.spdMul += mul;
    }
    
    public final void addMagMul(int mul) {
        this.magMul += mul;
    }
    
    public final void addDefMul(int mul) {
        this.defMul += mul;
    }
    
    public final void setLabel(String label) {
        this.label = label;
    }
    
    public final String getLabel() {
        return this.label;
    }
}
