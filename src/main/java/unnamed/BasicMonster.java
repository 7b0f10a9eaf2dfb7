/*
 * The plain level-1 action used as an elite's default; it keeps every opponent as a candidate and
 * picks one at random.
 */
package unnamed;

final class BasicMonster extends MonsterBase {
    public BasicMonster(final int actionId) {
        this.init(actionId);
    }
    
    public final boolean canAttackAll() {
        return true;
    }
    
    public final boolean isRandomTarget() {
        return true;
    }

    public final int getLevel() {
        return 1;
    }
}
