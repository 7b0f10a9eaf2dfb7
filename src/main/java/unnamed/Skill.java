/*
 * Wraps one row of a skill table together with a level and progress counter for each instance. The
 * row is the low 24 bits of the id, read from the bank opened for the first Skill built. Column 24
 * decides whether the skill levels; if it does, column 25 points to a level table whose column 0
 * is the cap and whose later columns give the progress needed per level. advanceProgress raises
 * the level, and learnSkills, called after a level change, grants linked skills to a Pet, using
 * one list shared by all skills to pair up skills that need two parents.
 */
package unnamed;

import java.util.Vector;

/**
 * 技能
 */
public final class Skill {
    /**
     * Shared by every skill and opened from the first id's high byte; later ids are always read
     * from it.
     */
    private static int dataBankId = -1;
    // 技能id
    private int skillId;
    // 进度
    private int progress = 0;
    // 等级
    private int level = 1;
    // 是否已配置
    private boolean enabled;
    /**
     * Opened once, from the first level-table reference that is not -1, then shared.
     */
    private static int levelBankId = -1;
    private int levelTableRef = -1;
    // 上限等级
    private int maxLevel;
    /**
     * Skill ids waiting for their second parent; one list serves all skills and is created by the
     * first constructor.
     */
    private static Vector pendingSkills;

    public Skill(int id) {
        super();
        boolean hasLevels;
        int flag;
        if(id == -1) {
            System.out.println("技能创建错误");
        }

        if(dataBankId == -1) {
            dataBankId = MainCanvas.loadDataIndex(Integer.toHexString(id >> 24 << 24));
        }

        skillId = id;
        // 读取是否支持技能
        if((flag = this.readData(24)) != -1 && flag != 0) {
            hasLevels = true;
        }
        else {
            hasLevels = false;
        }

        // Both -1 and 0 in column 24 leave enabled false, so maxLevel stays 0 and advanceProgress
        // never changes anything.
        enabled = hasLevels;
        if(enabled) {
            levelTableRef = this.readData(25);
            if(levelBankId == -1 && levelTableRef != -1) {
                levelBankId = MainCanvas.loadDataIndex(Integer.toHexString(levelTableRef >> 24 << 24));
            }

            maxLevel = MainCanvas.readValue(levelBankId, levelTableRef & 16777215, 0);
        }

        if(pendingSkills == null) {
            pendingSkills = new Vector(4, 2);
        }
    }

    // 技能状态 0等级 1进度
    public final int[] getLevelState() {
        return new int[]{level, progress};
    }

    /**
     * Restores the [level, progress] pair that getLevelState returns, without checking either
     * value against maxLevel.
     */
    public final void setLevelState(int[] state) {
        level = state[0];
        progress = state[1];
    }

    /**
     * Example with a cap of 3 and 5 needed at level 1: the fifth call reaches 5, moves to level 2,
     * zeroes progress and returns true. On reaching the cap, progress is kept as it was, and later
     * calls do nothing and return false.
     */
    public final boolean advanceProgress() {
        boolean leveled = false;
        if(enabled && level < maxLevel) {
            ++progress;
            if(this.progress >= getProgressNeeded(level)) {
                if(level < maxLevel) {
                    ++level;
                    leveled = true;
                }

                if(level < maxLevel) {
                    progress = 0;
                }
            }
        }

        return leveled;
    }

    // 到达最终等级
    public final void setMaxLevel() {
        // Progress is left unchanged.
        this.level = this.maxLevel;
    }

    // 学习分支技能
    public final String[] learnSkills(Pet pet) {
        // 桥接技能列表
        Vector bridgeSkills;
        int[] thresholds;
        int[] bindSkillIds;
        int[] kinds;
        // Three link slots are read side by side: kind from columns 21, 26 and 29, threshold from
        // 23, 28 and 31, and linked skill id from 22, 27 and 30. Kinds other than 0 and 1 are
        // skipped.
        kinds = new int[]{this.readData(21), this.readData(26), this.readData(29)};
        thresholds = new int[]{this.readData(23), this.readData(28), this.readData(31)};
        bindSkillIds = new int[]{this.readData(22), this.readData(27), this.readData(30)};
        bridgeSkills = new Vector(2, 1);

        for(int index = 0; index < kinds.length; ++index) {
            switch(kinds[index]) {
                case 0:
                    System.out.println("Skill:开始学习一个前置技能");
                    // The level must equal the threshold exactly, so a grant happens only at that
                    // level, and calling again at the same level repeats it.
                    if(level == thresholds[index]) {
                        System.out.println("Skill:学到了一个前置技能");
                        pet.addSkill(bindSkillIds[index]);
                        bridgeSkills.addElement(new Integer(bindSkillIds[index]));
                    }
                    break;
                case 1:
                    System.out.println("Skill:学习两个前置技能");
                    // Kind 1 needs two parent skills: the first one to reach its threshold parks
                    // the id in pendingSkills, and the second one removes it and grants the skill.
                    if(level == thresholds[index]) {
                        int foundAt;
                        // 两个前置都满足后才学会
                        if((foundAt = indexOfPending(bindSkillIds[index])) == -1) {
                            System.out.println("Skill:暂时只有一个");
                            pendingSkills.addElement(new Integer(bindSkillIds[index]));
                        } else {
                            System.out.println("Skill:学习");
                            pet.addSkill(bindSkillIds[index]);
                            pendingSkills.removeElementAt(foundAt);
                            bridgeSkills.addElement(new Integer(bindSkillIds[index]));
                        }
                    }
                    break;
            }
        }

        // Names come from column 1 of each granted skill's row in the shared skill bank, in the
        // order the skills were granted.
        String[] names = new String[bridgeSkills.size()];

        for(int index = 0; index < bridgeSkills.size(); ++index) {
            int entry = ((Integer)bridgeSkills.elementAt(index)).intValue();
            names[index] = MainCanvas.readString(dataBankId, entry & 16777215, 1);
        }

        return names;
    }

    /**
     * Searches linearly by value and returns the position of the first match, or -1.
     */
    private static int indexOfPending(int skillId) {
        for(int index = 0; index < pendingSkills.size(); ++index) {
            int foundId;
            if((foundId = ((Integer)pendingSkills.elementAt(index)).intValue()) == skillId) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Levels outside 1 to 4, or a skill without levels, need 0. Otherwise the level is capped at
     * maxLevel - 1 and used as the column, so a cap of 3 makes level 4 read column 2.
     */
    public final int getProgressNeeded(int level) {
        if(enabled && level > 0 && level < 5) {
            // 等级最多取到上限等级减一
            level = Math.min(maxLevel - 1, level);
            return MainCanvas.readValue(levelBankId, levelTableRef & 16777215, level);
        }
        return 0;
    }

    // 技能类型
    public final int getType() {
        return readData(3);
    }

    // battle action id (a MonsterBase row)
    public final int getActionId() {
        return readData(17);
    }

    public final int getTargetMode() {
        return readData(4);
    }

    public final String getName() {
        return readText(1);
    }

    public final int getId() {
        return this.skillId;
    }

    public final int readData(int offset) {
        return MainCanvas.readValue(dataBankId, skillId & 16777215, offset);
    }

    public static int readOwnerId(int id, int extra) {
        // Uses id as the row exactly as given, without masking, and returns -1 until some Skill
        // has opened the bank.
        return dataBankId != -1 ? MainCanvas.readValue(dataBankId, id, 32) : -1;
    }

    private String readText(int index) {
        return MainCanvas.readString(dataBankId, skillId & 16777215, index);
    }

    public final int getStatusId() {
        return readData(15);
    }

    public final int getStatus2Id() {
        return readData(19);
    }

    public final int getStatusChance() {
        return readData(16);
    }

    public final int getStatus2Chance() {
        return readData(20);
    }

    public final int getScaledValue() {
        // Base column 11 plus level times column 12; for example, 10 + 3 * 4 = 22 at level 3.
        return readData(11) + this.level * readData(12);
    }

    public final int getKind() {
        return readData(10);
    }

    public final int getEffectType() {
        return readData(5);
    }

    public final int getMinValue() {
        return readData(6);
    }

    public final int getMinForLevel() {
        // Column 7, or column 8 for the maximum, grows by column 9 for each level above 1, with
        // negative steps counted as 0; base 10 and step 4 give 18 at level 3.
        return readData(7) + (this.level - 1) * this.getGrowthStep();
    }

    public final int getMaxForLevel() {
        return readData(8) + (this.level - 1) * this.getGrowthStep();
    }

    private int getGrowthStep() {
        return Math.max(0, this.readData(9));
    }

    public final int getCost() {
        return this.readData(14);
    }

    public final int getCostType() {
        return this.readData(13);
    }

    /**
     * The checks below compare column 3, which getType returns, and for type 1 also column 10,
     * which getKind returns.
     */
    public final boolean isTypeTwo() {
        return this.readData(3) == 2 ? true : false;
    }

    public final boolean isTypeThree() {
        return this.readData(3) == 3 ? true : false;
    }

    public final boolean isTypeZero() {
        return this.readData(3) == 0 ? true : false;
    }

    public final boolean isTypeOneKindFive() {
        return this.readData(3) == 1 && this.readData(10) == 5 ? true : false;
    }

    public final boolean isTypeOneKindTwo() {
        return this.readData(3) == 1 && this.readData(10) == 2 ? true : false;
    }

    public final boolean isTypeOneKindThree() {
        return this.readData(3) == 1 && this.readData(10) == 3 ? true : false;
    }

    public final boolean isTypeOneKindFour() {
        return this.readData(3) == 1 && this.readData(10) == 4 ? true : false;
    }

    public final boolean isTypeOneKindSix() {
        return this.readData(3) == 1 && this.readData(10) == 6 ? true : false;
    }

    public final String getDescription() {
        return readText(2);
    }

    public final boolean isRevive() {
        // These four checks compare column 5 with 6, 4, 5 and 14 in turn.
        return this.readData(5) == 6 ? true : false;
    }

    public final boolean isHealHp() {
        return this.readData(5) == 4 ? true : false;
    }

    public final boolean isHealMp() {
        return this.readData(5) == 5 ? true : false;
    }

    public final boolean isHealBoth() {
        return this.readData(5) == 14 ? true : false;
    }

    public final int getLevel() {
        return level;
    }

    public final int getMaxLevel() {
        return maxLevel;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final int getSkillGroup() {
        return this.readData(18);
    }
}
