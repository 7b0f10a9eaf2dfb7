package unnamed;

/**
 * Concrete monster action whose single skill hits one target picked at random from the chosen
 * side.
 */
final class BasicMonster extends MonsterBase {
    public BasicMonster(final int spriteId) {
        this.init(spriteId);
    }
    
    public final boolean canAttackAll() {
        return true;
    }
    
    public final boolean isRandomTarget() {
        return true;
    }

    public final int getSkillCount() {
        return 1;
    }
}
