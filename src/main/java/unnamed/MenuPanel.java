/*
 * A two-entry menu overlay that draws from one sprite and tracks which entry is selected. show()
 * resets the selection to the first entry and turns the panel on. While it is on, paint draws a
 * filled box and two sprite animations, and the key and pointer handlers move the selection or
 * close the panel. While it is off, paint and both handlers return at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends BaseScreen {

    private Sprite menuSprite;
    public int selected;
    private boolean active;

    public MenuPanel() {
        // The sprite and image paths are built from numeric ids turned to hex by MainCanvas.toHex,
        // plus a file extension.
        this.menuSprite = new Sprite(
                MainCanvas.loadSprite("/" + MainCanvas.toHex(16777224) + ".sprite"),
                MainCanvas.loadImage("/" + MainCanvas.toHex(33554451) + ".png"));
        this.selected = 0;
        this.active = false;
    }

    public final void show() {
        this.selected = 0;
        this.active = true;
    }

    public final void paint(Graphics g) {
        if (!this.active) {
            return;
        }
        this.menuSprite.setAnimation(64, true);
        // The rectangle from the bounds for index 0 of animation 64 is filled before the sprite is
        // drawn, so it lies beneath it.
        g.setColor(0x0A3241);
        g.fillRect(this.menuSprite.getX(0), this.menuSprite.getY(0),
                this.menuSprite.getWidth(0), this.menuSprite.getHeight(0));
        this.menuSprite.paint(g);
        this.menuSprite.setAnimation(65, true);
        // Both handlers keep selected at 0 or 1, so the frame equals the selection; any other
        // value leaves the frame unchanged.
        switch (this.selected) {
            case 0:
                this.menuSprite.setFrame(0);
                break;
            case 1:
                this.menuSprite.setFrame(1);
                break;
        }
        this.menuSprite.paint(g);
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void handleKey(int key) {
        if (!this.active) {
            return;
        }
        // -6/-5 close the panel, -2/-1 move the selection between the two entries
        switch (key) {
            case -6:
            case -5:
                this.active = false;
                break;
            case -2:
                this.selected++;
                // The selection is clamped rather than wrapped: pressing -2 at selection 1 gives
                // 2, which is reset to 1.
                if (this.selected > 1) {
                    this.selected = 1;
                    return;
                }
                break;
            case -1:
                this.selected--;
                if (this.selected < 0) {
                    this.selected = 0;
                    return;
                }
                break;
        }
    }

    public final void handlePointer() {
        if (!this.active) {
            return;
        }
        // tapping the already selected entry closes the panel, otherwise it selects it
        if (MainCanvas.touchDown && MainCanvas.hitTest(55, 150, 130, 17)) {
            if (this.selected == 0) {
                this.active = false;
            } else {
                this.selected = 0;
            }
        } else if (MainCanvas.touchDown && MainCanvas.hitTest(55, 175, 130, 17)) {
            if (this.selected == 1) {
                this.active = false;
            } else {
                this.selected = 1;
            }
        } else if (MainCanvas.touchDown && MainCanvas.hitTest(0, 300, 35, 20)) {
            this.active = false;
        } else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
        }
    }
}
