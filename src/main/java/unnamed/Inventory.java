package unnamed;

// inventory / item collection
public final class Inventory {
    /**
     * Slots 0..499 hold ordinary items and 500..519 hold special items; every scan except the
     * special methods stops at 500, so special items never show up in counts or listings.
     */
    Object[] slots; // item slot
    int[] counts; // item counts corresponding to the item slot

    /**
     * Each slot's count lives at the same index in counts; a non-null slot has count 1 or more,
     * except for the special slots, which keep their count when removed.
     */
    public Inventory() {
        this.slots = null;
        this.counts = null;
        this.slots = new Object[520];
        this.counts = new int[520];
    }

    public final void clear() {
        for (int i = 0; i < 500; ++i) {
            this.slots[i] = null;
            this.counts[i] = 0;
        }
    }

    /**
     * Adds one item, first topping up the first stack with the same id that is below its max
     * stack, otherwise taking the first empty slot. Returns false only when neither is found.
     */
    public final boolean addItem(Item item) {
        for (int n = 0; n < 500; ++n) {
            if (this.slots[n] != null && item.getId() == ((Item) this.slots[n]).getId() && this.counts[n] < ((Item) this.slots[n]).getMaxStack()) {
                ++this.counts[n];
                return true;
            }
        }
        for (int n3 = 0; n3 < 500; ++n3) {
            if (this.slots[n3] == null) {
                this.slots[n3] = item;
                this.counts[n3] = 1;
                return true;
            }
        }
        return false;
    }

    public final void addSpecial(int n) {
        for (int n2 = 500; n2 < 520; ++n2) {
            if (this.slots[n2] == null) {
                final Item item = new Item(n);
                this.slots[n2] = item;
                this.counts[n2] = 1;
                break;
            }
        }
    }

    public final void removeSpecial(int n) {
        for (int n2 = 500; n2 < 520; ++n2) {
            if (this.slots[n2] != null && ((Item) this.slots[n2]).getId() == n) {
                this.slots[n2] = null;
                break;
            }
        }
    }

    /**
     * Collects the ordinary slots whose item type belongs to group n; for example 17 covers types
     * 7-11 and 15, and an unlisted n matches the type directly. Returns null when nothing matches,
     * otherwise rows of [item, Integer count] sorted by sort key.
     */
    public final Object[][] getItemsByType(final int n) {
        int n2 = 0;
        final int[] array = new int[500];
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null) {
                if (n == 17) {
                    if (((Item) this.slots[i]).getType() == 7 || ((Item) this.slots[i]).getType() == 8 || ((Item) this.slots[i]).getType() == 9 || ((Item) this.slots[i]).getType() == 10 || ((Item) this.slots[i]).getType() == 11 || ((Item) this.slots[i]).getType() == 15) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (n == 18) {
                    if (((Item) this.slots[i]).getType() == 0) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (n == 19) {
                    if (((Item) this.slots[i]).getType() == 1 || ((Item) this.slots[i]).getType() == 5 || ((Item) this.slots[i]).getType() == 4 || ((Item) this.slots[i]).getType() == 3) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (n == 20) {
                    if (((Item) this.slots[i]).getType() == 2) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (n == 21) {
                    if (((Item) this.slots[i]).getType() == 12 || ((Item) this.slots[i]).getType() == 13 || ((Item) this.slots[i]).getType() == 14) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (n == 24) {
                    if (((Item) this.slots[i]).getType() == 7 || ((Item) this.slots[i]).getType() == 15) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (n == 25) {
                    if (((Item) this.slots[i]).getType() == 8) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (n == 16) {
                    if (((Item) this.slots[i]).getType() == 0 || ((Item) this.slots[i]).getType() == 1 || ((Item) this.slots[i]).getType() == 5 || ((Item) this.slots[i]).getType() == 4 || ((Item) this.slots[i]).getType() == 3 || ((Item) this.slots[i]).getType() == 2) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (n == 22) {
                    if (((Item) this.slots[i]).getType() == 9 || ((Item) this.slots[i]).getType() == 10) {
                        array[n2] = i;
                        ++n2;
                    }
                } else if (((Item) this.slots[i]).getType() == n) {
                    array[n2] = i;
                    ++n2;
                }
            }
        }
        if (n2 == 0) {
            return null;
        }
        final Object[][] array2 = new Object[n2][2];
        for (int j = 0; j < n2; ++j) {
            array2[j][0] = (Item) this.slots[array[j]];
            array2[j][1] = new Integer(this.counts[array[j]]);
        }
        ((Item) array2[0][0]).getSortKey();
        // A bubble sort that always makes n2-1 full passes; items and counts are swapped together
        // so each row stays paired.
        for (int k = 0; k < n2 - 1; ++k) {
            for (int l = 0; l < n2 - 1; ++l) {
                if (((Item) array2[l][0]).getSortKey() > ((Item) array2[l + 1][0]).getSortKey()) {
                    final Object o = array2[l + 1][0];
                    final Object o2 = array2[l + 1][1];
                    array2[l + 1][0] = array2[l][0];
                    array2[l + 1][1] = array2[l][1];
                    array2[l][0] = o;
                    array2[l][1] = o2;
                }
            }
        }
        // This single pass swaps neighbours with equal sort keys, item and count together, putting
        // the larger count first.
        for (int n3 = 0; n3 < n2 - 1; ++n3) {
            if (((Item) array2[n3][0]).getSortKey() == ((Item) array2[n3 + 1][0]).getSortKey() && ((Integer) array2[n3][1]).intValue() < ((Integer) array2[n3 + 1][1]).intValue()) {
                final Object o3 = array2[n3][1];
                final Object o4 = array2[n3][0];
                array2[n3][1] = array2[n3 + 1][1];
                array2[n3][0] = array2[n3 + 1][0];
                array2[n3 + 1][1] = o3;
                array2[n3 + 1][0] = o4;
            }
        }
        return array2;
    }

    /**
     * Like getItemsByType but matches one exact type, and requires every bit of mask n2 to be set
     * in the item's flags; a mask of 0 matches every item of that type.
     */
    public final Object[][] getItemsByFlags(final int n, final int n2) {
        int n3 = 0;
        final int[] array = new int[500];
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && ((Item) this.slots[i]).getType() == n && (((Item) this.slots[i]).getFlags() & n2) == n2) {
                array[n3] = i;
                ++n3;
            }
        }
        if (n3 == 0) {
            return null;
        }
        final Object[][] array2 = new Object[n3][2];
        for (int j = 0; j < n3; ++j) {
            array2[j][0] = (Item) this.slots[array[j]];
            array2[j][1] = new Integer(this.counts[array[j]]);
        }
        ((Item) array2[0][0]).getSortKey();
        for (int k = 0; k < n3 - 1; ++k) {
            for (int l = 0; l < n3 - 1; ++l) {
                if (((Item) array2[l][0]).getSortKey() > ((Item) array2[l + 1][0]).getSortKey()) {
                    final Object o = array2[l + 1][0];
                    final Object o2 = array2[l + 1][1];
                    array2[l + 1][0] = array2[l][0];
                    array2[l + 1][1] = array2[l][1];
                    array2[l][0] = o;
                    array2[l][1] = o2;
                }
            }
        }
        for (int n4 = 0; n4 < n3 - 1; ++n4) {
            if (((Item) array2[n4][0]).getSortKey() == ((Item) array2[n4 + 1][0]).getSortKey() && ((Integer) array2[n4][1]).intValue() < ((Integer) array2[n4 + 1][1]).intValue()) {
                final Object o3 = array2[n4][1];
                final Object o4 = array2[n4][0];
                array2[n4][1] = array2[n4 + 1][1];
                array2[n4][0] = array2[n4 + 1][0];
                array2[n4 + 1][1] = o3;
                array2[n4 + 1][0] = o4;
            }
        }
        return array2;
    }

    public final Item findById(final int n) {
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && n == ((Item) this.slots[i]).getId()) {
                return (Item) this.slots[i];
            }
        }
        return null;
    }

    public final int totalCount(final int n) {
        int n2 = 0;
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && n == ((Item) this.slots[i]).getId()) {
                n2 += this.counts[i];
            }
        }
        return n2;
    }

    /**
     * Adds n2 of item id n. If the first non-full matching stack would overflow, it is filled to
     * max and the remainder goes to one new slot; for example, with max 10 and count 7, adding 5
     * leaves 10 plus a new stack of 2. The remainder itself is not capped.
     */
    public final boolean addStack(final int n, final int n2) {
        for (int n3 = 0; n3 < 500; ++n3) {
            if (this.slots[n3] != null && n == ((Item) this.slots[n3]).getId() && this.counts[n3] < ((Item) this.slots[n3]).getMaxStack()) {
                if (this.counts[n3] + n2 > ((Item) this.slots[n3]).getMaxStack()) {
                    for (int n4 = 0; n4 < 500; ++n4) {
                        if (this.slots[n4] == null) {
                            this.slots[n4] = new Item(n);
                            this.counts[n4] = n2 - (((Item) this.slots[n3]).getMaxStack() - this.counts[n3]);
                            this.counts[n3] = ((Item) this.slots[n3]).getMaxStack();
                            return true;
                        }
                    }
                    return false;
                }
                final int[] counts = this.counts;
                final int n5 = n3;
                counts[n5] += n2;
                return true;
            }
        }
        for (int n6 = 0; n6 < 500; ++n6) {
            if (this.slots[n6] == null) {
                this.slots[n6] = new Item(n);
                // A new item whose max stack is 1 takes one unit here and the rest in further new
                // slots; otherwise the new slot gets all n2.
                if (((Item) this.slots[n6]).getMaxStack() == 1) {
                    this.counts[n6] = 1;
                    return n2 <= 1 || this.addStack(n, n2 - 1);
                }
                final int[] counts2 = this.counts;
                final int n7 = n6;
                counts2[n7] += n2;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes one unit from the slot holding this exact object (identity, not id), and frees the
     * slot when its count reaches 0.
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
     * Removes n2 units of id n across stacks, emptying whole stacks until one can cover the rest.
     * Fails without changing anything when the total is short.
     */
    public final boolean removeCount(final int n, int n2) {
        int n3 = 0;
        int n4 = 0;
        // Holds the indices of the matching slots, found again on each pass; more than 200
        // matching stacks would overflow it.
        final int[] array = new int[200];
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && ((Item) this.slots[i]).getId() == n) {
                n3 += this.counts[i];
            }
        }
        if (n2 > n3) {
            return false;
        }
        while (n2 != 0) {
            for (int j = 0; j < 500; ++j) {
                if (this.slots[j] != null && ((Item) this.slots[j]).getId() == n) {
                    array[n4] = j;
                    ++n4;
                }
            }
            int n5 = array[0];
            // Picks a stack by comparing neighbours only, so the choice is the right-hand member
            // of the last descending pair rather than always the smallest stack.
            for (int k = 0; k < n4 - 1; ++k) {
                if (this.counts[array[k]] > this.counts[array[k + 1]]) {
                    n5 = array[k + 1];
                }
            }
            if (this.counts[n5] >= n2) {
                this.counts[n5] -= n2;
                if (this.counts[n5] == 0) {
                    this.slots[n5] = null;
                }
                return true;
            }
            n2 -= this.counts[n5];
            this.slots[n5] = null;
            this.counts[n5] = 0;
            n4 = 0;
        }
        return true;
    }

    public final int freeSlots() {
        int n = 0;
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] == null) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Returns the count of the first matching stack only, not the total; 0 when absent.
     */
    public final int firstCount(final int n) {
        for (int i = 0; i < 500; ++i) {
            if (this.slots[i] != null && ((Item) this.slots[i]).getId() == n) {
                return this.counts[i];
            }
        }
        return 0;
    }
}
