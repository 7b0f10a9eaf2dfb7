package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item: a row of its table (id = table in the top byte, row in the low 24 bits; the items are
 * table 0x0A000000), or a forged item with id -1.
 * <p>
 * Columns: 0 note (text, "" for none), 1 name (text), 2 type (0-5 equipment slot, 7 formation
 * scroll, 8 key item, 9 consumable, 10 battle item, 11, 12-14 materials, 15), 3 sort key,
 * 4 icon (cell of the icon strip, -1 none), 5 price, 6 sell price, 7 max stack, 8 class flags,
 * 9 attack, 10 defense, 11 health, 12 mana (flat bonuses of an equipment),
 * 13-24 properties 1-4 (type, value, percent flag), 25 required level, 26-28 soul property (type,
 * value, percent flag), 29 soul forged, 30 refine count, 31 base id (not read: a table item's
 * own id), 32 scope (2 whole party, 5-8 party slot 0-3), 33 skill id (-1 none), 34 group,
 * 35 battle action id, 36 status object id (-1 none), 37 target mode (1-4), 38 effect count (0-3),
 * 39-41 effect codes 1-3, 42-44 effect values 1-3, 45 value mode (0 flat, 1 percent),
 * 46 recipe id (-1 none), 47 description (text), 48 label (text).
 * <p>
 * Columns 2 to 36 are the item's 35 values (getStats/setStats). A forged item holds only these;
 * its texts and the columns after 36 are read from the row of its base id.
 */
public final class Item {
    /**
     * Value 29 is column 31, the base id; every text and every column after 36 is read from that
     * row.
     */
    private static final int BASE = 29;
    private static Image icons;
    private int id;
    private int[] values = new int[35];

    /**
     * Data slot of the table that holds the given id.
     */
    public static int fromBaseId(int id) {
        // The shift keeps only the table byte: 0x0A000123 gives the key "a000000", the same for
        // every row of the table.
        return MainCanvas.loadDataIndex(Integer.toHexString(id >> 24 << 24));
    }

    public Item(int id) {
        this.id = id;
        // A forged item's values stay 0 here, so its base id must be set before any text or column
        // after 36 is read.
        if (id != -1) {
            int table = fromBaseId(id);
            for (int i = 0; i < values.length; i++) {
                // Value i is column i + 2 of the row named by the id's low 24 bits.
                values[i] = MainCanvas.readValue(table, id & 0xFFFFFF, i + 2);
            }
            // A table item's own id replaces column 31, so its texts come from its own row.
            values[BASE] = id;
        }
    }

    private int column(int col) {
        // The row comes from the base id, never from id, so a forged item reads its base item's
        // row.
        return MainCanvas.readValue(fromBaseId(values[BASE]), values[BASE] & 0xFFFFFF, col);
    }

    private String text(int col) {
        return MainCanvas.readString(fromBaseId(values[BASE]), values[BASE] & 0xFFFFFF, col);
    }

    public final int getId() {
        return id;
    }

    public final String getName() {
        return text(1);
    }

    /**
     * The extra line shown above the description, or null when the item has none.
     */
    public final String getNote() {
        String note = text(0);
        // An empty note comes back as null.
        return note.length() == 0 ? null : note;
    }

    public final String getDescription() {
        return text(47);
    }

    public final String getLabel() {
        return text(48);
    }

    public final int getType() {
        return values[0];
    }

    public final void setType(int v) {
        values[0] = v;
    }

    public final int getSortKey() {
        return values[1];
    }

    public final void setSortKey(int v) {
        values[1] = v;
    }

    public final int getIconIndex() {
        return values[2];
    }

    public final void setIconIndex(int v) {
        values[2] = v;
    }

    public final int getPrice() {
        return values[3];
    }

    public final void setPrice(int v) {
        values[3] = v;
    }

    public final int getSellPrice() {
        return values[4];
    }

    public final void setSellPrice(int v) {
        values[4] = v;
    }

    public final int getMaxStack() {
        return values[5];
    }

    public final void setMaxStack(int v) {
        values[5] = v;
    }

    public final int getFlags() {
        return values[6];
    }

    public final void setFlags(int v) {
        values[6] = v;
    }

    public final int getAttack() {
        return values[7];
    }

    public final void setAttack(int v) {
        values[7] = v;
    }

    public final int getDefense() {
        return values[8];
    }

    public final void setDefense(int v) {
        values[8] = v;
    }

    public final int getHealth() {
        return values[9];
    }

    public final void setHealth(int v) {
        values[9] = v;
    }

    public final int getMana() {
        return values[10];
    }

    public final void setMana(int v) {
        values[10] = v;
    }

    public final int getProperty1Type() {
        return values[11];
    }

    public final void setProperty1Type(int v) {
        values[11] = v;
    }

    public final int getProperty1Value() {
        return values[12];
    }

    public final void setProperty1Value(int v) {
        values[12] = v;
    }

    public final int getProperty1Percent() {
        return values[13];
    }

    public final void setProperty1Percent(int v) {
        values[13] = v;
    }

    public final int getProperty2Type() {
        return values[14];
    }

    public final void setProperty2Type(int v) {
        values[14] = v;
    }

    public final int getProperty2Value() {
        return values[15];
    }

    public final void setProperty2Value(int v) {
        values[15] = v;
    }

    public final int getProperty2Percent() {
        return values[16];
    }

    public final void setProperty2Percent(int v) {
        values[16] = v;
    }

    public final int getProperty3Type() {
        return values[17];
    }

    public final void setProperty3Type(int v) {
        values[17] = v;
    }

    public final int getProperty3Value() {
        return values[18];
    }

    public final void setProperty3Value(int v) {
        values[18] = v;
    }

    public final int getProperty3Percent() {
        return values[19];
    }

    public final void setProperty3Percent(int v) {
        values[19] = v;
    }

    public final int getProperty4Type() {
        return values[20];
    }

    public final void setProperty4Type(int v) {
        values[20] = v;
    }

    public final int getProperty4Value() {
        return values[21];
    }

    public final void setProperty4Value(int v) {
        values[21] = v;
    }

    public final int getProperty4Percent() {
        return values[22];
    }

    public final void setProperty4Percent(int v) {
        values[22] = v;
    }

    /**
     * The number of properties whose type is set.
     */
    public final int getPropertySlotCount() {
        int n = 0;
        // The property types are values 11, 14, 17 and 20; a type of 0 marks an empty slot.
        for (int i = 11; i < 23; i += 3) {
            if (values[i] != 0) {
                n++;
            }
        }
        return n;
    }

    public final int getRequiredLevel() {
        return values[23];
    }

    public final void setRequiredLevel(int v) {
        values[23] = v;
    }

    public final int getSoulPropertyType() {
        return values[24];
    }

    public final void setSoulPropertyType(int v) {
        values[24] = v;
    }

    public final int getSoulPropertyValue() {
        return values[25];
    }

    public final void setSoulPropertyValue(int v) {
        values[25] = v;
    }

    public final int getSoulPropertyPercent() {
        return values[26];
    }

    public final void setSoulPropertyPercent(int v) {
        values[26] = v;
    }

    public final int getSoulForged() {
        return values[27];
    }

    public final void setSoulForged(int v) {
        values[27] = v;
    }

    public final int getRefineCount() {
        return values[28];
    }

    public final void setRefineCount(int v) {
        values[28] = v;
    }

    public final int getBaseId() {
        return values[BASE];
    }

    public final void setBaseId(int v) {
        values[BASE] = v;
    }

    /**
     * Values 30-34 (columns 32-36) have no setters; only setStats changes them.
     */
    public final int getScope() {
        return values[30];
    }

    public final int getSkillId() {
        return values[31];
    }

    public final int getGroup() {
        return values[32];
    }

    public final int getInitValue() {
        return values[33];
    }

    public final int getObjectId() {
        return values[34];
    }

    /**
     * Columns 37 and later are always read from the base row and are not held in values.
     */
    public final int getStatus() {
        return column(37);
    }

    public final int getSubCategory() {
        return column(38);
    }

    public final int getEffect() {
        return column(39);
    }

    public final int getEffectSub() {
        return column(40);
    }

    public final int getThirdEffect() {
        return column(41);
    }

    public final int getValue() {
        return column(42);
    }

    public final int getSecondValue() {
        return column(43);
    }

    public final int getThirdValue() {
        return column(44);
    }

    public final int getValueMode() {
        return column(45);
    }

    public final int getRecipeId() {
        return column(46);
    }

    /**
     * Rows of {type, value, percent flag}: the flat attack (type 1), defense (3), health (4) and
     * mana (5) that are not 0, then the properties and the soul property whose type is set.
     */
    public final int[][] getEffects() {
        // There are at most 9 rows: 4 flat stats, 4 properties and the soul property.
        int[][] rows = new int[9][];
        int n = 0;
        int[] flatTypes = {1, 3, 4, 5};
        for (int i = 0; i < 4; i++) {
            // Values 7-10 (attack, defense, health, mana) map to types 1, 3, 4 and 5.
            if (values[7 + i] != 0) {
                rows[n++] = new int[] {flatTypes[i], values[7 + i], 0};
            }
        }
        // values 11-22: the four properties; 23 the required level; 24-26 the soul property
        for (int i = 11; i < 27; i += i == 20 ? 4 : 3) {
            // The step is 4 after 20, so i takes 11, 14, 17, 20, 24 and skips the required level
            // at 23.
            if (values[i] != 0) {
                rows[n++] = new int[] {values[i], values[i + 1], values[i + 2]};
            }
        }
        // The rows are trimmed to n, so an item with nothing set gives an empty array.
        int[][] effects = new int[n][];
        System.arraycopy(rows, 0, effects, 0, n);
        return effects;
    }

    /**
     * True for an equipment whose class flags hold every bit of the hero's class mask.
     */
    public final boolean canEquip(Pet pet) {
        // Extra bits on the item are allowed: flags 0b0110 pass mask 0b0010 but fail mask 0b1000.
        // A mask of 0 passes every equipment.
        return getType() >= 0 && getType() <= 5 && (getFlags() & pet.getClassMask()) == pet.getClassMask();
    }

    /**
     * How many of this item the inventory holds.
     */
    public final int getCount() {
        // The count is taken by id, so every forged item (id -1) reports the same total.
        return MainCanvas.inventory.totalCount(id);
    }

    /**
     * Draws the icon, a square cell of the icon strip, with its top-left corner at x, y.
     */
    public final void drawIcon(Graphics g, int x, int y) {
        if (getIconIndex() == -1) {
            return;
        }
        // The strip is loaded on the first draw and shared by every Item.
        if (icons == null) {
            icons = MainCanvas.loadImage(GameLabels.iconAPath);
        }
        // Cells are squares as tall as the strip: with a 16-pixel strip, icon 3 starts at x 48.
        int size = icons.getHeight();
        g.drawRegion(icons, getIconIndex() * size, 0, size, size, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The caller gets a copy; changing it leaves the item unchanged.
     */
    public final int[] getStats() {
        int[] stats = new int[values.length];
        System.arraycopy(values, 0, stats, 0, values.length);
        return stats;
    }

    public final void setStats(int[] stats) {
        // Exactly 35 values are copied, so stats must hold at least 35; the array itself is not
        // kept.
        System.arraycopy(stats, 0, values, 0, values.length);
    }
}
