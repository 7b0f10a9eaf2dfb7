package unnamed;

final class SkillEffect extends MonsterBase {
    protected Skill skill;
    int chance = 0;

    public SkillEffect(Skill skill, GameContext context) {
        this.skill = skill;
        this.init(skill.getActionId());
        this.flagged = true;

        // A status id of -1 means there are no parts. A second status id of -1 means only the
        // first part exists.
        if (this.skill.getStatusId() == -1) {
            parts = null;
            partChances = null;
        } else if (this.skill.getStatus2Id() == -1) {
            parts = new GameObject2[1];
            parts[0] = new GameObject2(this.skill.getStatusId(), this.skill.getStatusChance(), this.skill.getName(), context, this);
            partChances = new int[1];
            partChances[0] = this.skill.getStatusChance();
        } else {
            parts = new GameObject2[2];
            parts[0] = new GameObject2(this.skill.getStatusId(), this.skill.getStatusChance(), this.skill.getName(), context, this);
            parts[1] = new GameObject2(this.skill.getStatus2Id(), this.skill.getStatus2Chance(), this.skill.getName(), context, this);
            partChances = new int[2];
            partChances[0] = this.skill.getStatusChance();
            partChances[1] = this.skill.getStatus2Chance();
        }

    }

    public SkillEffect(Skill skill, int chance, GameContext context) {
        this(skill, context);
        this.chance = chance;
    }

    public final void release() {
        super.release();
    }

    public final boolean isRandomTarget() {
        // Target modes 1 and 3, and any mode other than 2 or 4, count as random target. Only 2
        // and 4 return false.
        return skill.getTargetMode() == 1 || skill.getTargetMode() == 3 ||
            skill.getTargetMode() != 2 && skill.getTargetMode() != 4;
    }

    public final boolean canAttackAll() {
        // This is true only for target modes 3 and 4.
        return skill.getTargetMode() != 1 && skill.getTargetMode() != 2 &&
            (skill.getTargetMode() == 3 || skill.getTargetMode() == 4);
    }

    public final Skill getSkill() {
        return skill;
    }

    /**
     * This returns the skill's level, not a count.
     */
    public final int getLevel() {
        return skill.getLevel();
    }
}
