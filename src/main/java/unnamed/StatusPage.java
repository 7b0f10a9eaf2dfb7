/*
 * StatusPage turns an Item into a combatant whose targeting comes from the item's status code.
 * Status 3 or 4 hits all targets, and 2 or 4 turns random targeting off. When the item's object id
 * is not -1, it gets a single part named after the item.
 */
package unnamed;

final class StatusPage
extends MonsterBase {
    Item actor;

    public StatusPage(Item item, GameContext gameContext) {
        this.actor = item;
        this.init(item.getInitValue());
        this.flagged = true;
        int objectId;
        // With object id -1 there is no part: parts stays null and the constructor returns early.
        if ((objectId = this.actor.getObjectId()) == -1) {
            this.parts = null;
            return;
        }
        this.parts = new GameObject2[1];
        this.parts[0] = new GameObject2(objectId, 100, this.actor.getName(), gameContext, this);
    }

    @Override
    public final boolean canAttackAll() {
        // Only 3 and 4 return true, while 1, 2 and any other code return false.
        if (this.actor.getStatus() == 1 || this.actor.getStatus() == 2) {
            return false;
        }
        if (this.actor.getStatus() == 3 || this.actor.getStatus() == 4) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isRandomTarget() {
        if (this.actor.getStatus() == 1 || this.actor.getStatus() == 3) {
            return true;
        }
        if (this.actor.getStatus() == 2 || this.actor.getStatus() == 4) {
            return false;
        }
        // Any status other than 2 or 4 ends here with random targeting on.
        return true;
    }

    public final Item getActor() {
        return this.actor;
    }

    @Override
    public final int getLevel() {
        // Always 1, whatever the item.
        return 1;
    }
}
