/*
 * Loads one monster action from shared data tables. init maps the action id to an action-table
 * row, follows that row's column 5 to a sprite-table row, and gets the sprite through a static
 * cache keyed by sprite path. getStat then reads any column of the action row on demand, and
 * loadSkills copies columns 10 to 14 into skillIds. Subclasses such as BasicMonster supply
 * targeting and level; clearCache releases every cached sprite at once.
 */
package unnamed;

import java.util.Vector;

/**
 * Base for monster actions; the sprite cache and both data-table indexes are static, so they
 * are shared by every instance.
 */
abstract class MonsterBase {
    /**
     * Its low 24 bits select the action-table row, so 0x03000012 reads row 0x12.
     */
    private int actionId;

    private int state = 1;

    private int[] skillIds;

    protected boolean flagged;

    private Sprite sprite;

    protected GameObject2[] parts;
    protected int[] partChances;

    /**
     * Index handle from MainCanvas.loadDataIndex, shared by all instances.
     */
    private static int actionTable;

    private static int spriteTable;

    /**
     * Parallel to spriteKeys: the sprite at index i was loaded from the path at index i.
     */
    private static Vector spriteCache;

    private static Vector spriteKeys;

    static {
        // -1 means the index is not loaded yet; init loads it once from the first action id it
        // sees, keyed by that id's top byte.
        actionTable = -1;
        spriteTable = -1;
    }
    
    protected final void init(final int actionId) {
        // clearCache nulls both vectors, so the next init rebuilds them.
        if (spriteCache == null) {
			spriteCache = new Vector(10, 2);
		}
		if (spriteKeys == null) {
			spriteKeys = new Vector(10, 2);
		}
        this.actionId = actionId;
        // Only the first call sets actionTable, so every later id is read from the same index even
        // if its top byte differs.
        if (actionTable == -1) {
			actionTable = MainCanvas.loadDataIndex(
					Integer.toHexString(actionId >> 24 << 24));
		}
        int id;
		// Column 5 names a sprite-table row; -1 leaves this action without a sprite, and getSprite
		// then returns null.
		if ((id = MainCanvas.readValue(MonsterBase.actionTable, 
				actionId & 0xFFFFFF, 5)) == -1) {
            sprite = null;
        }
        else {
			// Like actionTable, spriteTable is fixed by the first sprite row looked up.
			if (MonsterBase.spriteTable == -1) {
				MonsterBase.spriteTable = MainCanvas.loadDataIndex(
						Integer.toHexString(id >> 24 << 24));
			}
			final int spriteDataId = MainCanvas.readValue(MonsterBase.spriteTable, 
					id & 0xFFFFFF, 1);
			final int imageId = MainCanvas.readValue(MonsterBase.spriteTable, 
					id & 0xFFFFFF, 0);
			// Columns 1 and 0 give the sprite data and image ids; unless both exist, sprite stays
			// null.
			if (spriteDataId != -1 && imageId != -1) {
				this.sprite = loadSprite("/" + MainCanvas.toHex(spriteDataId)
						+ ".sprite",
						"/" + MainCanvas.toHex(imageId) + 
								".png");
			}
        }
        // Runs after actionId is set, because getStat reads it.
        this.loadSkills();
    }

    /**
     * Drops the sprite without releasing it: it belongs to the shared cache, which other instances
     * may still use and which clearCache releases.
     */
    public void release() {
        sprite = null;
        skillIds = null;
    }
    
    public final int getStat(final int i) {
        return MainCanvas.readValue(MonsterBase.actionTable, 
        		(actionId & 0xFFFFFF), i);
    }
    
    public final Sprite getSprite() {
        return sprite;
    }

    public final int getActionId() {
        return actionId;
    }

    public final int[] getSkillIds() {
        return skillIds;
    }
    
    public abstract boolean isRandomTarget();
    public abstract boolean canAttackAll();
    public abstract int getLevel();
    
    /**
     * Column 10 is always kept; 11 to 14 are added until the first value that is 0 or less, so 5,
     * 7, 0, 9, 3 yields {5, 7}.
     */
    private void loadSkills() {
        Vector skills = new Vector(5, 2);
        skills.addElement(new Integer(getStat(10)));
        for (int i = 11;
        		i <= 14;
        		++i) {
            if (getStat(i) > 0) {
                skills.addElement(new Integer(getStat(i)));
            } else {
                break;
            }
        }
        skillIds = new int[skills.size()];
        for (int i = 0; i < skillIds.length; ++i) {
            skillIds[i] = ((Integer) skills.elementAt(i)).intValue();
        }
    }

    /**
     * A hit is matched on the sprite path alone and returns the shared instance; a miss loads the
     * sprite and appends it and its path at the same index.
     */
    private static Sprite loadSprite(String spriteName, String imageName) {
        for (int i = 0; i < MonsterBase.spriteKeys.size(); i++) {
            if (spriteName.equals(MonsterBase.spriteKeys.elementAt(i))) {
    			return (Sprite) MonsterBase.spriteCache.elementAt(i);
    		}
        }
        final Sprite sprite = new Sprite(MainCanvas.loadSprite(spriteName), 
        		MainCanvas.loadImage(imageName));
        MonsterBase.spriteCache.addElement(sprite);
        MonsterBase.spriteKeys.addElement(spriteName);
        return sprite;
    }

    /**
     * Releases each cached sprite and drops both lists; an instance still holding one of them
     * keeps a released sprite.
     */
    protected static void clearCache() {
        for (int i = 0; i < MonsterBase.spriteKeys.size(); i++) {
            MainCanvas.releaseSprite((Sprite) MonsterBase.spriteCache
                    .elementAt(i), true);
        }
        MonsterBase.spriteKeys.removeAllElements();
        MonsterBase.spriteCache.removeAllElements();
        MonsterBase.spriteCache = null;
        MonsterBase.spriteKeys = null;
    }

    
    public final GameObject2[] getParts() {
        return parts;
    }
    
    public final int[] getPartChances() {
        return partChances;
    }
    
    public final boolean isFlagged() {
        return flagged;
    }
    
    public final int getScreenEffectTicks() {
        return getStat(3);
    }
    public final int getScreenEffect() {
        return getStat(2);
    }

    public final boolean isNotLocked() {
        return getStat(18) != 1;
    }
    
    public final int getCrit() {
        return getStat(17);
    }
    
    public final int getEvade() {
        return getStat(16);
    }
    
    public final int getExp() {
        return getStat(8);
    }

    public final int getRewardId() {
        return getStat(19);
    }

    public final void resetState(final int nextState) {
        this.state = 1;
    }
    
    public final int getState() {
        return state;
    }
}
