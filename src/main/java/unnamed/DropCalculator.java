/*
 * Turns a defeated group of monsters into item drops, coins and per-hero experience, using four
 * data tables. Monster drop rows roll up to ten slots. Each slot that hits picks one band from a
 * band table. The band names a pool, and the pool gives a fixed item or a random one of the right
 * type. Drops are kept in two parallel Vectors, item index and quantity, and then copied into the
 * items and itemCounts arrays that the getters return. computeDrops also fills coins and
 * expRewards, while rollDrops fills only the item arrays.
 */
package unnamed;

import java.util.Vector;

public final class DropCalculator {
    /**
     * Percentage of experience kept by party slots 3 and up in calcRewards.
     */
    private static int reservePercent = 80;
    /**
     * Upper bound of the random per-level percentage step in calcRewards; the lower bound is a
     * quarter of it.
     */
    private static int variance = 20;
    /**
     * Cache indices returned by MainCanvas.loadDataIndex, read through
     * readDrop/readBand/readPool/readItem and released by releaseTables.
     */
    private int dropTable;
    private int itemTable;
    private int bandTable;
    private int poolTable;
    private int[] expRewards;
    private int coins;
    private Item[] items;
    private int[] itemCounts;

    public DropCalculator() {
        expRewards = null;
        coins = -1;
        items = null;
        itemCounts = null;
        dropTable = MainCanvas.loadDataIndex(Integer.toHexString(234881024));
        bandTable = MainCanvas.loadDataIndex(Integer.toHexString(251658240));
        poolTable = MainCanvas.loadDataIndex(Integer.toHexString(268435456));
        // The item table comes from Item and is not cleared by releaseTables.
        itemTable = Item.fromBaseId(167772160);
    }

    /**
     * Every monster rolls into the same Vectors, so identical items from different monsters merge
     * into one entry. The coin rolls are added to the coins field, not to a local sum.
     */
    public final void computeDrops(EliteMonster[] monsters, int monsterCount, int bonus) {
        Vector itemVec = new Vector(10, 2);
        Vector valueVec = new Vector(10, 2);
        int expTotal = 0;

        for (int i = 0; i < monsterCount; ++i) {
            rollSlots(monsters[i], itemVec, valueVec, bonus);
            // expTotal collects the sum of the experience rolls, which calcRewards uses as its base.
            coins += monsters[i].rollCoins();
            expTotal += monsters[i].rollExp();
        }

        buildResults(itemVec, valueVec);

        // Runs after the loop because calcRewards needs the full experience sum.
        expRewards = calcRewards(monsters, monsterCount, expTotal);
    }

    /**
     * Uses a fixed bonus of 1000000, which multiplies every slot chance by 1001, so any slot with
     * a positive chance is rolled.
     */
    public final void rollDrops(EliteMonster monster, int ignoredBonus) {
        Vector itemVec = new Vector(10, 2);
        Vector valueVec = new Vector(10, 2);
        rollSlots(monster, itemVec, valueVec, 1000000);
        buildResults(itemVec, valueVec);
    }

    /**
     * Item indices go back into table ids by adding 167772160, the same offset used in addResult.
     * Quantities are capped at 99. If nothing was kept, both arrays become null rather than empty.
     */
    private void buildResults(Vector itemVec, Vector valueVec) {
        if (itemVec.isEmpty()) {
            items = null;
            itemCounts = null;
        } else {
            items = new Item[itemVec.size()];
            itemCounts = new int[valueVec.size()];
            GameContext.validateLengths(items.length, itemCounts.length, "hello");

            for (int i = 0; i < items.length; ++i) {
                int itemId = (Integer)itemVec.elementAt(i) + 167772160;
                items[i] = new Item(itemId);
                int value = (Integer)valueVec.elementAt(i);
                itemCounts[i] = Math.min(value, 99);
            }
        }
    }

    /**
     * The drop row has ten (item slot, chance) column pairs: column 2*col is the slot and 2*col+1
     * is the chance. A single roll of random(100) is compared with every column, so a roll of 40
     * hits each slot whose scaled chance is above 40. The first column with a zero chance or a
     * negative slot ends the row.
     */
    private void rollSlots(EliteMonster monster, Vector itemVec, Vector valueVec, int bonus) {
        int row = monster.getDropId() & 16777215;
        int rand = GameContext.random(100);

        for (int col = 0; col < 10; ++col) {
            int chance = this.readDrop(row, (col << 1) + 1);
            // The bonus is per mille. A chance of 30 with a bonus of 500 becomes 30*1500/1000 =
            // 45.
            chance = chance * (bonus + 1000) / 1000;
            int slotValue = this.readDrop(row, col << 1);
            if (chance <= 0 || slotValue < 0) {
                return;
            }

            if (rand < chance) {
                this.rollSlot(monster, slotValue & 16777215, itemVec, valueVec);
            }
        }
    }

    /**
     * Each band row holds five bands of four columns: item key, min, max and chance. One roll is
     * spent down the bands cumulatively. With chances 30 and 50 and a roll of 45, band 0 fails (45
     * >= 30), the roll drops to 15, and band 1 hits (15 < 50).
     */
    private void rollSlot(EliteMonster monster, int tableIndex, Vector itemVec, Vector valueVec) {
        if (tableIndex != -1) {
            int rand = GameContext.random(100);

            for (int row = 0; row < 5; ++row) {
                int chance = this.readBand(tableIndex, (row << 2) + 3);
                int itemKey = this.readBand(tableIndex, row << 2);
                if (rand < chance && itemKey != -1) {
                    int pick = this.pickFromPool(monster, itemKey & 16777215);
                    if (pick != -1) {
                        int min = this.readBand(tableIndex, (row << 2) + 1);
                        int max = this.readBand(tableIndex, (row << 2) + 2);
                        // With min 2 and max 5 this yields random(3)+3. Equal or inverted bounds
                        // give exactly min.
                        if (max <= min) {
                            max = min;
                        } else {
                            max = GameContext.random(max - min) + min + 1;
                        }

                        addResult(itemVec, valueVec, pick, max);
                    }

                    // Once a band hits, the roll ends even if the pool produced no item, so at
                    // most one item comes from each slot.
                    return;
                }

                // A band whose chance is hit but whose key is -1 also falls through here, and the
                // next band is tried.
                rand -= chance;
            }

        }
    }

    /**
     * Returns a row index into the item table, or -1 when no item of the pool's type qualifies.
     */
    private int pickFromPool(EliteMonster monster, int poolIndex) {
        int typeIndex;
        // Without a type in column 0, column 1 holds the item index itself
        if ((typeIndex = this.readPool(poolIndex, 0)) == -1) {
            return this.readPool(poolIndex, 1);
        }

        Vector candidates = new Vector(10, 2);

        // Scans item rows 0 to 471 for those whose column 2 equals the pool's type.
        for (int i = 0; i < 472; ++i) {
            if (this.readItem(i, 2) == typeIndex) {
                if (this.readItem(i, 25) >= 0) {
                    int step;
                    // An item with a level requirement in column 25 qualifies only if the
                    // monster's level is 0 to 10 above it.
                    if ((step = monster.getOwner().getLevel() - this
                            .readItem(i, 25)) < 0 || step > 10) {
                        continue;
                    }
                }

                candidates.addElement(new Integer(i));
            }
        }

        if (!candidates.isEmpty()) {
            return (Integer)candidates.elementAt(GameContext.random(candidates.size()));
        }

        return -1;
    }

    /**
     * Adds the item only if at least one party member's class mask is fully contained in the
     * item's flags. A repeat of an index already present adds to its quantity instead of adding a
     * new entry, which keeps the two Vectors aligned.
     */
    private static void addResult(Vector itemVec, Vector valueVec, int poolIndex, int quantity) {
        Item item = new Item(poolIndex + 167772160);
        boolean validDrop = false;

        for (int i = 0; i < MainCanvas.partySize; ++i) {
            int classMask = MainCanvas.heroes[MainCanvas.partyIndices[i]].getClassMask();
            if ((item.getFlags() & classMask) == classMask) {
                validDrop = true;
                break;
            }
        }

        if (validDrop) {
            boolean merged = false;

            for (int i = 0; i < itemVec.size(); ++i) {
                if (poolIndex == (Integer)itemVec.elementAt(i)) {
                    merged = true;
                    Integer existingQty = (Integer)valueVec.elementAt(i);
                    valueVec.setElementAt(new Integer(existingQty + quantity), i);
                    break;
                }
            }

            if (!merged) {
                itemVec.addElement(new Integer(poolIndex));
                valueVec.addElement(new Integer(quantity));
            }
        }
    }

    public final Item[] getItems() {
        return items;
    }

    public final int[] getItemCounts() {
        return itemCounts;
    }

    public final int getCoins() {
        return coins;
    }

    public final int[] getExpRewards() {
        return expRewards;
    }

    /**
     * Each party slot gets baseExp scaled by the level gap between the monsters' average level and
     * the hero. The gap is clamped to -3..3 and then multiplied by a random step. For example, a
     * gap of 2 and a step of 10 give 120%, so 500 experience becomes 600. A reserve slot gets 80%
     * of that, 480. Dead heroes get 0.
     */
    private int[] calcRewards(EliteMonster[] monsters, int count, int baseExp) {
        int[] results = new int[MainCanvas.partySize];
        int totalLevel = 0;

        for (int i = 0; i < count; ++i) {
            totalLevel += monsters[i].getOwner().getLevel();
        }

        // The level sum covers count monsters, but it is divided by the array length.
        int avgLevel = totalLevel / monsters.length;

        for (int i = 0; i < results.length; ++i) {
            boolean isFront = i < 3;
            Pet hero = MainCanvas.heroes[MainCanvas.partyIndices[i]];
            int value = 0;
            int levelDiff = avgLevel - hero.getLevel();
            levelDiff = Math.max(levelDiff, -3);
            levelDiff = Math.min(levelDiff, 3);
            if (!hero.isDead()) {
                int randomBase = GameContext.nextRandomInRange(variance / 4, variance);
                levelDiff = 100 + levelDiff * randomBase;
                value = baseExp * levelDiff / 100;
            }

            // Party slots from index 3 onward, the heroes out of the fight, get reservePercent (80%).
            if (!isFront) {
                value = value * reservePercent / 100;
            }

            results[i] = value;
        }

        return results;
    }

    /**
     * Clears the drop, band and pool tables from the cache, looked up by their indices as decimal
     * strings.
     */
    public final void releaseTables() {
        MainCanvas.clearCachedData(Integer.toString(dropTable));
        MainCanvas.clearCachedData(Integer.toString(bandTable));
        MainCanvas.clearCachedData(Integer.toString(poolTable));
    }

    private int readDrop(int i, int j) {
        return MainCanvas.readValue(dropTable, i, j);
    }

    private int readBand(int i, int j) {
        return MainCanvas.readValue(bandTable, i, j);
    }

    private int readPool(int i, int j) {
        return MainCanvas.readValue(poolTable, i, j);
    }

    private int readItem(int i, int j) {
        return MainCanvas.readValue(itemTable, i, j);
    }
}
