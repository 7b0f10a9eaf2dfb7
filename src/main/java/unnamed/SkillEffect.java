package unnamed;

final class SkillEffect extends MonsterBase {
    protected Skill skill;
    int level = 0;

    public SkillEffect(Skill skill, GameContext runtime) {
        this.skill = skill;
        this.init(skill.getRange());
        this.flagged = true;

        // A power of -1 means there are no parts. An MpCost of -1 means only the first part
        // exists.
        if (this.skill.getPower() == -1) {
            parts = null;
            bonuses = null;
        } else if (this.skill.getMpCost() == -1) {
            parts = new GameObject2[1];
            parts[0] = new GameObject2(this.skill.getPower(), this.skill.getDuration(), this.skill.getName(), runtime, this);
            bonuses = new int[1];
            bonuses[0] = this.skill.getDuration();
        } else {
            parts = new GameObject2[2];
            parts[0] = new GameObject2(this.skill.getPower(), this.skill.getDuration(), this.skill.getName(), runtime, this);
            parts[1] = new GameObject2(this.skill.getMpCost(), this.skill.getUnlockLevel(), this.skill.getName(), runtime, this);
            bonuses = new int[2];
            bonuses[0] = this.skill.getDuration();
            bonuses[1] = this.skill.getUnlockLevel();
        }

    }

    public SkillEffect(Skill skill, int level, GameContext runtime) {
        this(skill, runtime);
        this.level = level;
    }

    public final void release() {
        super.release();
    }

    public final boolean isRandomTarget() {
        (new StringBuffer()).append("skillRange=").append(skill.getCooldown()).toString();
        // Cooldown values 1 and 3, and any value other than 2 or 4, count as random target. Only 2
        // and 4 return false.
        return skill.getCooldown() == 1 || skill.getCooldown() == 3 ||
            skill.getCooldown() != 2 && skill.getCooldown() != 4;
    }

    public final boolean canAttackAll() {
        // This is true only for cooldown values 3 and 4.
        return skill.getCooldown() != 1 && skill.getCooldown() != 2 &&
            (skill.getCooldown() == 3 || skill.getCooldown() == 4);
    }

    public final Skill getSkill() {
        return skill;
    }

    /**
     * This returns the skill's level, not a count.
     */
    public final int getSkillCount() {
        return skill.getLevel();
    }
}
