/*
 * Builds game objects whose table-driven properties come from one data index row, picked by the
 * low 24 bits of the object id, and shares their sprites through static lists. The constructor
 * resolves the data index once for the whole class, then loads a main and a shadow sprite from
 * resource ids held in attributes 3 and 8. Every accessor after that reads further attributes
 * through getAttribute. The static groupKey and sprite lists are shared by all instances, so
 * releaseCache and releaseSprites reset them for every object at once, and objects built
 * afterwards load them again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class GameObject2 {
	private static int instanceCount = 0;
	/**
	 * -1 means no index is loaded; it is set only while it is -1, so the first object constructed
	 * picks the index used by all later objects until releaseCache runs.
	 */
	private static int groupKey = -1;
	/**
	 * Parallel to spriteCache: the sprite file path at position i keys the sprite at position i;
	 * both are created lazily and nulled together.
	 */
	private static Vector spriteKeys;
	private static Vector spriteCache;
	private Sprite sprite;
	private Sprite shadowSprite = null;
	private String name;
	int objectId;
	private int index;
	private int level;
	private MonsterBase source;
	private GameContext world;
	private Creature caster;

	public GameObject2(int objectId, int index, String name, GameContext world,
			MonsterBase source) {
		this.world = world;
		this.objectId = objectId;
		this.source = source;
		++instanceCount;
		this.level = 1;
		if (groupKey == -1) {
			// Keeps only the top 8 bits, e.g. id 0x05000012 gives group 0x05000000 and hex
			// "5000000", which names the data index to load.
			int group = objectId >> 24 << 24;
			String groupHex = Integer.toHexString(group);
			groupKey = MainCanvas.loadDataIndex(groupHex);
		}

		if (spriteCache == null) {
			spriteCache = new Vector(3, 2);
		}

		if (spriteKeys == null) {
			spriteKeys = new Vector(3, 2);
		}

		int resourceId;
		int resourceGroup;
		if (this.sprite == null) {
			resourceId = this.getAttribute(3);
			if (resourceId == -1) {
				this.sprite = null;
			} else {
				// A resource id holds its table in the top byte and its row in the low 24 bits;
				// column 1 of that row names the .sprite file and column 0 the .png image, and the
				// sprite stays null if either is -1.
				resourceGroup = resourceId >> 24 << 24;
				String groupHex = Integer.toHexString(resourceGroup);
				int dataIndex = MainCanvas.loadDataIndex(groupHex);
				int entry = resourceId & 16777215;
				int spriteFile = MainCanvas.readValue(dataIndex, entry, 1);
				entry = resourceId & 16777215;
				int imageFile = MainCanvas.readValue(dataIndex, entry, 0);
				if (spriteFile != -1 && imageFile != -1) {
					this.sprite = loadSprite("/" + MainCanvas.toHex(spriteFile)
							+ ".sprite", "/" + MainCanvas.toHex(imageFile) + ".png");
				}
			}
		}

		if (this.shadowSprite == null) {
			// Same lookup as the main sprite, driven by attribute 8.
			resourceId = this.getAttribute(8);
			if (resourceId == -1) {
				this.shadowSprite = null;
			} else {
				resourceGroup = resourceId >> 24 << 24;
				String groupHex = Integer.toHexString(resourceGroup);
				int dataIndex = MainCanvas.loadDataIndex(groupHex);
				int entry = resourceId & 16777215;
				int spriteFile = MainCanvas.readValue(dataIndex, entry, 1);
				entry = resourceId & 16777215;
				int imageFile = MainCanvas.readValue(dataIndex, entry, 0);
				if (spriteFile != -1 && imageFile != -1) {
					this.shadowSprite = loadSprite(
							"/" + MainCanvas.toHex(spriteFile) + ".sprite",
							"/" + MainCanvas.toHex(imageFile) + ".png");
				}
			}
		}

		this.index = index;
		this.name = name;
	}

	/**
	 * The new object is built from scratch, so level returns to 1 and caster to null rather than
	 * being carried over.
	 */
	public final GameObject2 copy() {
		return new GameObject2(this.objectId, this.index, this.name,
				this.world, this.source);
	}

	public final void setCaster(Creature caster) {
		this.caster = caster;
	}

	public final Creature getCaster() {
		return this.caster;
	}

	public final Sprite getShadowSprite() {
		return this.shadowSprite;
	}

	public final int getRange() {
		return this.getAttribute(9);
	}

	public final int getHeight() {
		return this.getAttribute(10);
	}

	public final boolean sameIdAs(GameObject2 other) {
		return this.objectId == other.objectId;
	}

	public final int getSpriteHeight() {
		// Selects the animation from attribute 4 before measuring, which leaves the sprite set to
		// it; sprite must be non-null here.
		int action = this.getAttribute(4);
		this.sprite.setAnimation(action, false);
		return this.sprite.getBottom() - this.sprite.getY();
	}

	public final boolean isExpired(int age) {
		// For example with attribute 5 at 10 and level 1, ages 10 and up count as done; a
		// larger level moves that point later.
		if (age >= this.getAttribute(5) + this.level - 1) {
			return true;
		}
		return false;
	}

	public final boolean isVisible() {
		return this.getAttribute(1) == 1;
	}

	public final int getEffectKind() {
		return this.getAttribute(6);
	}

	public final int getSecondEffectKind() {
		return this.getAttribute(11);
	}

	public final int getEffectAmount() {
		return this.getAttribute(7);
	}

	public final int getSecondEffectAmount() {
		return this.getAttribute(12);
	}

	public final String getLookupName() {
		int entry = this.objectId & 16777215;
		return MainCanvas.readString(groupKey, entry, 0);
	}

	public final boolean isSolid() {
		return this.getAttribute(2) == 1;
	}

	public final void takeSourceLevel() {
		// Sets the extra length used by isExpired from the source's level.
		this.level = this.source.getLevel();
	}

	public final void resetLevel() {
		this.level = 1;
	}

	public final void release() {
		this.sprite = null;
		this.caster = null;
	}

	public static void releaseCache() {
		// Resetting to -1 makes the next constructor load the index again.
		if (groupKey != -1) {
			MainCanvas.clearCachedData(Integer.toString(groupKey));
			groupKey = -1;
		}

	}

	public final void draw(Graphics g, int x, int y) {
		int action = this.getAttribute(4);
		// An action of -1 means nothing is drawn.
		if (action != -1) {
			this.sprite.setAnimation(action, false);
			this.sprite.paint(g, x, y);
		}

	}

	private int getAttribute(int attribute) {
		int entry = this.objectId & 16777215;
		return MainCanvas.readValue(groupKey, entry, attribute);
	}

	// Sprites are shared between objects and keyed by their sprite file path.
	private static Sprite loadSprite(String spritePath, String imagePath) {
		// Linear search over loaded paths; a new path loads both files and appends to both lists
		// at the same position, keeping them aligned.
		for (int i = 0; i < spriteKeys.size(); ++i) {
			if (spritePath.equals(spriteKeys.elementAt(i))) {
				return (Sprite) spriteCache.elementAt(i);
			}
		}

		Sprite loaded = new Sprite(MainCanvas.loadSprite(spritePath),
				MainCanvas.loadImage(imagePath));
		spriteCache.addElement(loaded);
		spriteKeys.addElement(spritePath);
		return loaded;
	}

	public static void releaseSprites() {
		if (spriteKeys == null) {
			return;
		}

		// Objects that already hold a released sprite still keep their own reference to it.
		for (int i = 0; i < spriteKeys.size(); ++i) {
			Sprite cached = (Sprite) spriteCache.elementAt(i);
			MainCanvas.releaseSprite(cached, true);
		}

		spriteKeys = null;
		spriteCache = null;
	}

	public final String getName() {
		return this.name;
	}
}
