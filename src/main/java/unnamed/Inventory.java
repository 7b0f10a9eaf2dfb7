/*
 * Keeps item stacks in two parallel arrays indexed by slot: slots 0-499 hold ordinary stacks with
 * a count each, and slots 500-519 hold single special items that only addSpecial and removeSpecial
 * touch. The adding methods fill the first non-full stack of the same id before taking the first
 * empty slot, and the removing methods null a slot once its count reaches zero. The query methods
 * scan the ordinary slots in index order. The two listing methods return sorted rows of item and
 * boxed count, or null when nothing matches.
 */
package unnamed;

// inventory / item collection
public final class Inventory {
    /**
     * Declared as Object, so every read casts to Item; index 500 and above is the special area,
     * and the ordinary scans stop at 500.
     */
    Object[] slots; // item slot
    /**
     * Parallel to slots; addStack adds onto the 0 count of an empty slot when it fills a new one.
     */
    int[] counts; // item counts corresponding to the item slot

    public Inventory() {
        // 520 is 500 ordinary slots followed by 20 special ones.
        this.slots = new Object[520];
        this.counts = new int[520];
    }

    /**
     * Resets only slots 0-499; special items in 500-519 stay in place.
     */
    public final void clear() {
        for (int i = 0; i < 500; ++i) {
            this.slots[i] = null;
            this.counts[i] = 0;
        }
    }

    /**
     * Returns false only when no matching stack has room and all 500 ordinary slots are taken.
     * When the item stacks onto an existing slot, that slot keeps its stored instance and the
     * passed object is not kept.
     */
    public final boolean addItem(Item item) {
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && item.getId() == ((Item) this.slots[i]).getId() && this.counts[i] < ((Item) this.slots[i]).getMaxStack()) {
                ++this.counts[i];
                return true;
            }
        }
        // Reached only when no stack of this id is below its max, so a full stack makes the item
        // start a new slot.
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] == null) {
                this.slots[i] = item;
                this.counts[i] = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Places a fresh Item of this id with count 1 in the first free special slot; if all 20 are
     * taken the call does nothing and reports nothing.
     */
    public final void addSpecial(int id) {
        for (int i = 500; i < 520; ++i) {
            if (this.slots[i] == null) {
                this.slots[i] = new Item(id);
                this.counts[i] = 1;
                break;
            }
        }
    }

    /**
     * Clears only the first special slot holding this id, so duplicates need one call each.
     */
    public final void removeSpecial(int id) {
        for (int i = 500; i < 520; ++i) {
            if (this.slots[i] != null && ((Item) this.slots[i]).getId() == id) {
                this.slots[i] = null;
                break;
            }
        }
    }

    /**
     * Collects the ordinary slots whose item type belongs to the group; for example 17 covers types
     * 7-11 and 15, and an unlisted group matches the type directly. Returns null when nothing matches,
     * otherwise rows of [item, Integer count] sorted by sort key.
     */
    public final Object[][] getItemsByType(final int group) {
        // Matching slot indices are gathered first so the result array can be sized exactly; 500
        // entries suffice because at most 500 slots can match.
        int count = 0;
        final int[] indices = new int[500];
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null) {
                // Group 16 covers types 0-5, the union of groups 18, 19 and 20; groups 24, 25 and
                // 22 each cover a subset of group 17's types.
                if (group == 17) {
                    if (((Item) this.slots[i]).getType() == 7 || ((Item) this.slots[i]).getType() == 8 || ((Item) this.slots[i]).getType() == 9 || ((Item) this.slots[i]).getType() == 10 || ((Item) this.slots[i]).getType() == 11 || ((Item) this.slots[i]).getType() == 15) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (group == 18) {
                    if (((Item) this.slots[i]).getType() == 0) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (group == 19) {
                    if (((Item) this.slots[i]).getType() == 1 || ((Item) this.slots[i]).getType() == 5 || ((Item) this.slots[i]).getType() == 4 || ((Item) this.slots[i]).getType() == 3) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (group == 20) {
                    if (((Item) this.slots[i]).getType() == 2) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (group == 21) {
                    if (((Item) this.slots[i]).getType() == 12 || ((Item) this.slots[i]).getType() == 13 || ((Item) this.slots[i]).getType() == 14) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (group == 24) {
                    if (((Item) this.slots[i]).getType() == 7 || ((Item) this.slots[i]).getType() == 15) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (group == 25) {
                    if (((Item) this.slots[i]).getType() == 8) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (group == 16) {
                    if (((Item) this.slots[i]).getType() == 0 || ((Item) this.slots[i]).getType() == 1 || ((Item) this.slots[i]).getType() == 5 || ((Item) this.slots[i]).getType() == 4 || ((Item) this.slots[i]).getType() == 3 || ((Item) this.slots[i]).getType() == 2) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (group == 22) {
                    if (((Item) this.slots[i]).getType() == 9 || ((Item) this.slots[i]).getType() == 10) {
                        indices[count] = i;
                        ++count;
                    }
                } else if (((Item) this.slots[i]).getType() == group) {
                    indices[count] = i;
                    ++count;
                }
            }
        }
        // Callers must handle null rather than an empty array.
        if (count == 0) {
            return null;
        }
        final Object[][] rows = new Object[count][2];
        for (int j = 0; j < count; ++j) {
            rows[j][0] = this.slots[indices[j]];
            // Column 1 is a new boxed Integer holding the count, so changing a row does not change
            // the inventory; column 0 is the stored item itself.
            rows[j][1] = new Integer(this.counts[indices[j]]);
        }
        // A bubble sort that always makes count-1 full passes; items and counts are swapped together
        // so each row stays paired.
        for (int k = 0; k < count - 1; ++k) {
            for (int l = 0; l < count - 1; ++l) {
                // Strict greater-than never swaps equal keys, so rows with the same sort key keep
                // their slot order until the tie pass.
                if (((Item) rows[l][0]).getSortKey() > ((Item) rows[l + 1][0]).getSortKey()) {
                    final Object swapItem = rows[l + 1][0];
                    final Object swapCount = rows[l + 1][1];
                    rows[l + 1][0] = rows[l][0];
                    rows[l + 1][1] = rows[l][1];
                    rows[l][0] = swapItem;
                    rows[l][1] = swapCount;
                }
            }
        }
        // This single pass swaps neighbours with equal sort keys, item and count together, putting
        // the larger count first.
        for (int i = 0; i < count - 1; ++i) {
            // Example: two rows with equal keys and counts 1 then 5 come out as 5 then 1; rows
            // with different keys are never swapped here.
            if (((Item) rows[i][0]).getSortKey() == ((Item) rows[i + 1][0]).getSortKey() && ((Integer) rows[i][1]).intValue() < ((Integer) rows[i + 1][1]).intValue()) {
                final Object swapCount = rows[i][1];
                final Object swapItem = rows[i][0];
                rows[i][1] = rows[i + 1][1];
                rows[i][0] = rows[i + 1][0];
                rows[i + 1][1] = swapCount;
                rows[i + 1][0] = swapItem;
            }
        }
        return rows;
    }

    /**
     * Like getItemsByType but matches one exact type, and requires every bit of the mask to be set
     * in the item's flags; a mask of 0 matches every item of that type.
     */
    public final Object[][] getItemsByFlags(final int type, final int mask) {
        int count = 0;
        final int[] indices = new int[500];
        for (int i = 0; i < 500; ++i) {
            // Example: flags 6 with mask 4 gives 6 & 4 = 4, a match; mask 12 gives 4, not 12, so
            // no match.
            if (this.slots[i] != null && ((Item) this.slots[i]).getType() == type && (((Item) this.slots[i]).getFlags() & mask) == mask) {
                indices[count] = i;
                ++count;
            }
        }
        // Same null result, row layout and two-stage sort as getItemsByType.
        if (count == 0) {
            return null;
        }
        final Object[][] rows = new Object[count][2];
        for (int j = 0; j < count; ++j) {
            rows[j][0] = this.slots[indices[j]];
            rows[j][1] = new Integer(this.counts[indices[j]]);
        }
        for (int k = 0; k < count - 1; ++k) {
            for (int l = 0; l < count - 1; ++l) {
                if (((Item) rows[l][0]).getSortKey() > ((Item) rows[l + 1][0]).getSortKey()) {
                    final Object swapItem = rows[l + 1][0];
                    final Object swapCount = rows[l + 1][1];
                    rows[l + 1][0] = rows[l][0];
                    rows[l + 1][1] = rows[l][1];
                    rows[l][0] = swapItem;
                    rows[l][1] = swapCount;
                }
            }
        }
        for (int i = 0; i < count - 1; ++i) {
            if (((Item) rows[i][0]).getSortKey() == ((Item) rows[i + 1][0]).getSortKey() && ((Integer) rows[i][1]).intValue() < ((Integer) rows[i + 1][1]).intValue()) {
                final Object swapCount = rows[i][1];
                final Object swapItem = rows[i][0];
                rows[i][1] = rows[i + 1][1];
                rows[i][0] = rows[i + 1][0];
                rows[i + 1][1] = swapCount;
                rows[i + 1][0] = swapItem;
            }
        }
        return rows;
    }

    /**
     * Returns the stored instance from the first ordinary slot with this id, or null; special
     * slots are not searched.
     */
    public final Item findById(final int id) {
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && id == ((Item) this.slots[i]).getId()) {
                return (Item) this.slots[i];
            }
        }
        return null;
    }

    /**
     * Sums every ordinary stack of this id, so stacks of 10 and 3 give 13; returns 0 when none
     * exist.
     */
    public final int totalCount(final int id) {
        int total = 0;
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && id == ((Item) this.slots[i]).getId()) {
                total += this.counts[i];
            }
        }
        return total;
    }

    /**
     * Adds amount of item id. If the first non-full matching stack would overflow, it is filled to
     * max and the remainder goes to one new slot; for example, with max 10 and count 7, adding 5
     * leaves 10 plus a new stack of 2. The remainder itself is not capped.
     */
    public final boolean addStack(final int id, final int amount) {
        // Only the first matching stack with room is considered; later stacks of the same id are
        // not topped up.
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && id == ((Item) this.slots[i]).getId() && this.counts[i] < ((Item) this.slots[i]).getMaxStack()) {
                // When no empty slot exists for the remainder, the method returns false before
                // touching either count, so the inventory is unchanged.
                if (this.counts[i] + amount > ((Item) this.slots[i]).getMaxStack()) {
                    for (int j = 0; j < 500; ++j) {
                        if (this.slots[j] == null) {
                            this.slots[j] = new Item(id);
                            // The remainder must be computed before the next line sets this stack
                            // to max, since it reads the old count.
                            this.counts[j] = amount - (((Item) this.slots[i]).getMaxStack() - this.counts[i]);
                            this.counts[i] = ((Item) this.slots[i]).getMaxStack();
                            return true;
                        }
                    }
                    return false;
                }
                // Fits: with max 10, count 7 and amount 3 the stack becomes exactly 10.
                this.counts[i] += amount;
                return true;
            }
        }
        // Reached when no stack of this id has room, including when every existing stack is full.
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] == null) {
                this.slots[i] = new Item(id);
                // A new item whose max stack is 1 takes one unit here and the rest in further new
                // slots; otherwise the new slot gets the whole amount.
                if (((Item) this.slots[i]).getMaxStack() == 1) {
                    this.counts[i] = 1;
                    // Example: amount 3 fills three new slots with 1 each through two recursive
                    // calls; if slots run out partway, the slots already filled stay and false is
                    // returned.
                    return amount <= 1 || this.addStack(id, amount - 1);
                }
                // Adds onto the empty slot's count of 0.
                this.counts[i] += amount;
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by object identity, not by id, so it only finds the exact instance stored in a slot,
     * such as one returned by findById; removes one unit and frees the slot at zero.
     */
    public final boolean removeItem(final Item item) {
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] == item && this.counts[i] > 0) {
                this.counts[i]--;
                if (this.counts[i] == 0) {
                    this.slots[i] = null;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Removes amount units of the id across stacks, emptying whole stacks until one can cover the rest.
     * Fails without changing anything when the total is short.
     */
    public final boolean removeCount(final int id, int amount) {
        int total = 0;
        int found = 0;
        // Holds the slot indices of matching stacks, up to 200 of them.
        final int[] indices = new int[200];
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && ((Item) this.slots[i]).getId() == id) {
                total += this.counts[i];
            }
        }
        if (amount > total) {
            return false;
        }
        // An amount of 0 returns true without changes. Each round rebuilds the list of matching
        // stacks because the previous round may have emptied one; the total check above guarantees
        // the loop ends.
        while (amount != 0) {
            for (int j = 0; j < 500; ++j) {
                if (this.slots[j] != null && ((Item) this.slots[j]).getId() == id) {
                    indices[found] = j;
                    ++found;
                }
            }
            // Starts at the first matching stack and moves to a stack whenever it holds fewer than
            // the stack listed just before it; with counts 5, 3, 4 the 3 is picked.
            int pick = indices[0];
            for (int k = 0; k < found - 1; ++k) {
                if (this.counts[indices[k]] > this.counts[indices[k + 1]]) {
                    pick = indices[k + 1];
                }
            }
            // A stack that covers the rest absorbs it and is freed only if it is emptied exactly.
            if (this.counts[pick] >= amount) {
                this.counts[pick] -= amount;
                if (this.counts[pick] == 0) {
                    this.slots[pick] = null;
                }
                return true;
            }
            // Otherwise the whole stack is used up: with amount 7 and a pick of 3, amount becomes
            // 4 and the slot is freed.
            amount -= this.counts[pick];
            this.slots[pick] = null;
            this.counts[pick] = 0;
            // Reset so the next round refills indices from the start.
            found = 0;
        }
        return true;
    }

    /**
     * Counts empty ordinary slots only; the 20 special slots are never included.
     */
    public final int freeSlots() {
        int free = 0;
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] == null) {
                ++free;
            }
        }
        return free;
    }

    /**
     * Returns the count of the first stack of this id only, unlike totalCount; with stacks of 10
     * and 3 it returns 10.
     */
    public final int firstCount(final int id) {
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && ((Item) this.slots[i]).getId() == id) {
                return this.counts[i];
            }
        }
        return 0;
    }
}
