/*
 * Holds one sprite sheet for a selection view, reads its first six positions into spriteOffsets
 * and its seventh into anchorOffset, and keeps a selected index and six visited flags. The
 * constructor and select both tell the owning Config whether its cursor is shown.
 */
package unnamed;

final class Stage {
    final Config owner;
    int[][] spriteOffsets;
    int[] anchorOffset;
    boolean[] visited;
    Sprite spriteSheet;
    Animator spriteView;
    int selectedIndex;
    boolean loaded;

    public Stage(Config config) {
        super();
        owner = config;
        selectedIndex = 0;
        Config.setCursorShown(config, true);
        spriteSheet = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777347) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554563) + ".png"));
        spriteView = new Animator(spriteSheet);
        // Needs spriteSheet assigned first, because the offsets are read from it.
        loadOffsets();
        loaded = false;
        visited = new boolean[6];

        for(int i = 0; i < visited.length; ++i) {
            visited[i] = false;
        }

    }

    private void loadOffsets() {
        spriteOffsets = new int[6][2];

        for(int i = 0; i < spriteOffsets.length; ++i) {
            spriteOffsets[i][0] = spriteSheet.getX(i);
            spriteOffsets[i][1] = spriteSheet.getY(i);
        }

        anchorOffset = new int[2];
        anchorOffset[0] = spriteSheet.getX(6);
        anchorOffset[1] = spriteSheet.getY(6);
    }

    public final void select(int index, boolean shown) {
        selectedIndex = index;
        Config.setCursorShown(owner, shown);
    }
}
