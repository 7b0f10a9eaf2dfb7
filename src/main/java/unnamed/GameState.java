/*
 * GameState holds the selection, bounds, paging and timing values for one panel, with -1 marking
 * an unset selection, hover or bound. reset() returns every field except panel to its start value
 * and empties entries. The panel constructor calls reset(), so a new instance starts in state 1
 * with an empty list. The fields are package-private, so classes in this package can read and set
 * them directly. The static getters take the instance as an argument.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public class GameState {
    int state;
    int phase;
    int selectedIndex;
    int hoverIndex;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int itemX;
    int itemY;
    boolean dirty;
    boolean visible;
    int timer;
    Vector entries;
    byte mode;
    int count;
    int index;
    int total;
    int lastIndex;
    int pageCount;
    int pageIndex;
    boolean locked;
    boolean active;
    int frameTick;
    /**
     * Set only by the constructor, and reset() leaves it as it is.
     */
    private BasePanel panel;

    public GameState(BasePanel basePanel) {
        this.panel = basePanel;
        // Starts with room for 2 elements and grows by 1 at a time.
        this.entries = new Vector(2, 1);
        this.reset();
    }

    public final void reset() {
        this.state = 1;
        this.phase = 0;
        this.selectedIndex = -1;
        this.hoverIndex = -1;
        this.maxY = -1;
        this.minY = -1;
        this.maxX = -1;
        this.minX = -1;
        this.itemY = -1;
        this.itemX = -1;
        this.dirty = false;
        this.visible = false;
        this.timer = 0;
        // The Vector is emptied in place, so anything holding this same Vector sees it empty.
        this.entries.removeAllElements();
        this.mode = 0;
        this.count = 0;
        this.index = 0;
        this.total = 0;
        this.lastIndex = 0;
        this.pageCount = 0;
        this.pageIndex = 0;
        this.locked = false;
        this.active = false;
        this.frameTick = 0;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final int getLastIndex() {
        return this.lastIndex;
    }

    static int getFrameTick(GameState gameState) {
        return gameState.frameTick;
    }

    static int getItemX(GameState gameState) {
        return gameState.itemX;
    }

    static int getItemY(GameState gameState) {
        return gameState.itemY;
    }

    static int getMinX(GameState gameState) {
        return gameState.minX;
    }

    static int getMaxX(GameState gameState) {
        return gameState.maxX;
    }

    static int getMinY(GameState gameState) {
        return gameState.minY;
    }

    static int getMaxY(GameState gameState) {
        return gameState.maxY;
    }

    /**
     * This constructor leaves entries and panel null and skips reset, so any later call to reset()
     * would fail.
     */
    public GameState() {
    }

    /**
     * Resolves the path against this class, so the game's own class loader finds it. A path
     * starting with "/" is taken from the root of the resources.
     */
    public static InputStream openResource(String path) {
        // Returns null rather than throwing when no resource matches the path.
        return GameState.class.getResourceAsStream(path);
    }
}
