/*
 * Carousel holds a list of slots, each with a value in 0..limit-1, plus a scrolling window of up
 * to three visible positions over the current slot's values. next() and previous() move between
 * slots with wrap-around and call layout, which sets the new slot's value and the window back to
 * 0. incrementValue() and decrementValue() move the value without wrapping and shift offset when
 * the value crosses a window edge. Subclasses read index, offset, windowEnd and relativeIndex to
 * draw. init() must run first, because limits and values start out null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Carousel {
    protected int index;
    private int count = 0;
    private int[] values = null;
    private int[] limits;
    private int windowSize;
    private int visibleCount;
    protected int offset;
    protected int windowEnd;
    protected int relativeIndex;
    private int overflow;

    /**
     * limits[i] is how many values slot i offers, so limits needs at least count entries. The
     * third parameter is ignored.
     */
    protected final void init(int count, int[] limits, int unused) {
        this.count = count;
        this.limits = limits;
        this.index = 0;
        this.values = new int[count];
        this.windowSize = 3;
        this.layout(this.index);
    }

    public abstract void update();

    public abstract void drawScreen(Graphics g);

    public void reset() {
        this.index = 0;
        this.layout(this.index);
    }

    public final void next() {
        // With no slots the index stays put and layout is not reached.
        if (this.count == 0) {
            return;
        }
        this.index = Carousel.wrapNext(this.index, this.count, -1, true);
        this.layout(this.index);
    }

    public final void previous() {
        if (this.count == 0) {
            return;
        }
        this.index = Carousel.wrapPrev(this.index, this.count, -1, true);
        this.layout(this.index);
    }

    public final boolean isEmpty() {
        // A slot with limit 0 has no values, so value changes on it are ignored.
        return this.limits[this.index] == 0;
    }

    public final void incrementValue() {
        if (this.isEmpty()) {
            return;
        }
        // This stops at limit-1 instead of wrapping: with limit 5, a value of 4 stays 4.
        this.values[this.index] = Carousel.wrapNext(this.values[this.index], this.limits[this.index], -1, false);
        this.clampOffset(true);
    }

    public final void decrementValue() {
        if (this.isEmpty()) {
            return;
        }
        this.values[this.index] = Carousel.wrapPrev(this.values[this.index], this.limits[this.index], -1, false);
        this.clampOffset(false);
    }

    /**
     * Maps the value onto 0..100 across the slot's range. Limit 5 with value 2 gives 2*100/4 = 50.
     * A one-value slot gives 0, and -1 marks an empty slot.
     */
    public final int percent() {
        if (this.limits[this.index] == 0) {
            return -1;
        }
        if (this.limits[this.index] == 1) {
            return this.getValue() * 100;
        }
        return this.getValue() * 100 / (this.limits[this.index] - 1);
    }

    private void layout(int slot) {
        // The window shows min(limit, 3) values, and overflow is the largest offset allowed. For
        // example, limit 7 gives visibleCount 3 and overflow 4.
        if (this.limits[slot] < this.windowSize) {
            this.visibleCount = this.limits[slot];
            this.overflow = 0;
        } else {
            this.visibleCount = this.windowSize;
            this.overflow = this.limits[slot] - this.visibleCount;
        }
        this.values[this.index] = 0;
        this.offset = 0;
        this.updateWindowEnd();
        this.updateRelative();
    }

    private void clampOffset(boolean forward) {
        if (forward) {
            // relativeIndex still holds the position from before the step. So with limit 7 and
            // offset 0, a step from value 2 to 3 starts at the last visible position and gives
            // offset min(3-3+1, 4) = 1, a window of 1..3.
            if (this.relativeIndex == this.visibleCount - 1) {
                this.offset = Math.min(this.values[this.index] - this.visibleCount + 1, this.overflow);
            }
        } else {
            if (this.relativeIndex == 0) {
                // Going back from the first visible position, the offset follows the value down.
                // Value 0 brings it to 0.
                this.offset = Math.max(this.values[this.index], 0);
            }
        }
        this.updateWindowEnd();
        this.updateRelative();
    }

    private void updateWindowEnd() {
        this.windowEnd = this.offset + this.visibleCount - 1;
    }

    private void updateRelative() {
        this.relativeIndex = this.getValue() - this.offset;
    }

    public final int getValue() {
        return this.values[this.index];
    }

    private static int wrapNext(int value, int limit, int unused, boolean wrap) {
        int next = value + 1;
        if (wrap) {
            // With wrap on (used for slots), stepping past the end returns to 0. With wrap off
            // (used for values), it clamps at limit-1. The third parameter is unused.
            return next < limit ? next : 0;
        }
        return next < limit ? next : limit - 1;
    }

    private static int wrapPrev(int value, int limit, int unused, boolean wrap) {
        int previous = value - 1;
        if (wrap) {
            return previous >= 0 ? previous : limit - 1;
        }
        return previous >= 0 ? previous : 0;
    }
}
