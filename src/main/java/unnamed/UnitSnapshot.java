/*
 * Records a pet's stats, then awards experience. The constructor copies max and current HP, MP, qi
 * and experience, the getNextExp value and the level before calling gainExp, so the fields keep
 * the pre-award values while the pet moves on. If checkLevelUp reports a level up, learnMoves
 * fills skillNames; otherwise skillNames stays null.
 */
package unnamed;

/**
 * 宠物属性快照类。
 */
final class UnitSnapshot {

    /** 宠物角色对象 */
    Pet unit;

    /** 快照时最大血量 */
    int maxHp;
    /** 快照时最大法力值 */
    int maxMp;
    int maxQi;
    int nextExp;
    int curHp;
    int curMp;
    int curQi;
    int curExp;
    int curLevel;
    /** 是否升级（升级时学习新技能） */
    boolean leveledUp;
    int expGained;

    /** 学习的技能名称列表 */
    String[] skillNames;

    /**
     * 构造函数，对传入的宠物进行属性快照。
     *
     * @param unit 要快照属性的宠物
     * @param expGained 获得的经验
     */
    public UnitSnapshot(final Pet unit, final int expGained) {
        this.maxHp = unit.getMaxHp();
        this.maxMp = unit.getMaxMp();
        this.maxQi = unit.getMaxQi();
        this.nextExp = unit.getNextExp();
        this.curHp = unit.getHp();
        this.curMp = unit.getMp();
        this.curQi = unit.getQi();
        this.curExp = unit.getExp();
        this.curLevel = unit.getLevel();

        this.unit = unit;

        this.unit.gainExp(expGained);
        this.expGained = expGained;

        // 检查是否升级并学习新技能
        if (this.unit.checkLevelUp()) {
            this.leveledUp = true;
            this.skillNames = this.unit.learnMoves();
        } else {
            this.leveledUp = false;
        }
    }
}
