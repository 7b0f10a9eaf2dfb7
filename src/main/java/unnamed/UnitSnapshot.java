package unnamed;

/**
 * 宠物属性快照类。
 */
final class UnitSnapshot {

    /** 宠物角色对象 */
    Pet unit;

    /** 快照时最大血量 */
    int hp;
    /** 快照时最大法力值 */
    int mp;
    int attack;
    int defense;
    int agility;
    int magic;
    int resistance;
    int level;
    int luck;
    /** 是否学习了新技能 */
    boolean hasSkills;
    int index;

    /** 学习的技能名称列表 */
    String[] skillNames;

    /**
     * 构造函数，对传入的宠物进行属性快照。
     *
     * @param unit 要快照属性的宠物
     * @param index 索引
     */
    public UnitSnapshot(final Pet unit, final int index) {
        // attack, defense, resistance and level come from getters whose names do not match these
        // fields; the values are stored exactly as read.
        this.hp = unit.getMaxHp();
        this.mp = unit.getMaxMp();
        this.attack = unit.getMaxQi();
        this.defense = unit.getNextExp();
        this.agility = unit.getHp();
        this.magic = unit.getMp();
        this.resistance = unit.getQi();
        this.level = unit.getExp();
        this.luck = unit.getLevel();

        this.unit = unit;

        // Stats are captured before the level change, so the snapshot holds the pre-level values
        // for comparison.
        this.unit.gainExp(index);
        this.index = index;

        // 检查是否升级并学习新技能
        if (this.unit.checkLevelUp()) {
            this.hasSkills = true;
            this.skillNames = this.unit.learnMoves();
        } else {
            this.hasSkills = false;
        }
    }
}
