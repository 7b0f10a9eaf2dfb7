/*
 * MainMenu loads two sprites when it is built and keeps a selection of 0 or 1 that keys and
 * touches move. Confirming sets one of three flags, and nothing in this class clears them once
 * set. paint() fills a rectangle and draws the title sprite's animation 64 over it, then draws
 * animation 65 on the frame that matches the selection. release() frees both sprites and nulls the
 * fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The shop prompt with two choices, indexed 0 (sell from the bag) and 1 (the shop). It only sets
 * flags; the owner polls getFirstChosen, getSecondChosen and getExitRequested and acts on them.
 */
public final class MainMenu
extends BaseScreen {
    private Sprite titleSprite;
    private Sprite buttonSprite;
    /**
     * Only 0 or 1. Both input paths clamp or assign it within that range.
     */
    private int selected;
    private boolean exitRequested;
    private boolean firstChosen;
    private boolean secondChosen;

    /**
     * Stores the world id and shop type into MainCanvas statics, which MainCanvas passes back when it
     * reopens this prompt after the shop or the sell bag.
     */
    public MainMenu(int worldId, int shopType) {
        MainCanvas.worldId = worldId;
        MainCanvas.shopType = shopType;
        MainCanvas.loadMenuSprites();
        this.titleSprite = new Sprite(MainCanvas.loadSprite(new StringBuffer().append("/").append(MainCanvas.toHex(16777224)).append(".sprite").toString()), MainCanvas.loadImage(new StringBuffer().append("/").append(MainCanvas.toHex(33554451)).append(".png").toString()));
        this.buttonSprite = new Sprite(MainCanvas.loadSprite(new StringBuffer().append("/").append(MainCanvas.toHex(16777234)).append(".sprite").toString()), MainCanvas.loadImage(new StringBuffer().append("/").append(MainCanvas.toHex(33554454)).append(".png").toString()));
    }

    public final void release() {
        MainCanvas.releaseSprite(this.titleSprite, true);
        MainCanvas.releaseSprite(this.buttonSprite, true);
        this.titleSprite = null;
        this.buttonSprite = null;
    }

    public final boolean getExitRequested() {
        return this.exitRequested;
    }

    public final void paint(Graphics graphics) {
        this.titleSprite.setAnimation(64, true);
        graphics.setColor(0xA3241);
        // The fill rectangle comes from the title sprite's bounds at index 0 of animation 64, so
        // it follows the sprite data rather than fixed numbers.
        graphics.fillRect(this.titleSprite.getX(0), this.titleSprite.getY(0), this.titleSprite.getWidth(0), this.titleSprite.getHeight(0));
        this.titleSprite.paint(graphics);
        this.titleSprite.setAnimation(65, true);
        // Frame 0 or 1 of animation 65 shows which choice is selected.
        switch (this.selected) {
            case 0: {
                this.titleSprite.setFrame(0);
                break;
            }
            case 1: {
                this.titleSprite.setFrame(1);
                break;
            }
        }
        this.titleSprite.paint(graphics);
    }

    public final void onKey(int keyCode) {
        // -7 requests exit and -6 or -5 confirms the current choice. -2 raises the selection
        // toward 1 and -1 lowers it toward 0, each clamped at its end. Any other code is ignored.
        switch (keyCode) {
            case -7: {
                this.exitRequested = true;
                break;
            }
            case -6:
            case -5: {
                if (this.selected == 0) {
                    this.firstChosen = true;
                    break;
                }
                if (this.selected != 1) break;
                this.secondChosen = true;
                break;
            }
            case -2: {
                ++this.selected;
                if (this.selected <= 1) break;
                this.selected = 1;
                break;
            }
            case -1: {
                --this.selected;
                if (this.selected >= 0) break;
                this.selected = 0;
                break;
            }
        }
    }

    /**
     * On each choice's area the first tap only selects it, and a second tap on the same area
     * confirms it. For example, with selection 1, a touch in the area at (55,150) moves the
     * selection to 0, and the next touch there sets firstChosen. Each branch returns, so one call
     * acts on at most one area.
     */
    public final void handlePointer() {
        if (MainCanvas.touchDown && MainCanvas.hitTest(55, 150, 130, 17)) {
            if (this.selected == 0) {
                this.firstChosen = true;
                return;
            }
            this.selected = 0;
            return;
        }
        if (MainCanvas.touchDown && MainCanvas.hitTest(55, 175, 130, 17)) {
            if (this.selected == 1) {
                this.secondChosen = true;
                return;
            }
            this.selected = 1;
            return;
        }
        // This area confirms whichever choice is selected without changing the selection. The exit
        // area is checked only when this one is not hit.
        if (MainCanvas.touchDown && MainCanvas.hitTest(0, 285, 35, 35)) {
            if (this.selected == 0) {
                this.firstChosen = true;
                return;
            }
            if (this.selected == 1) {
                this.secondChosen = true;
                return;
            }
        } else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 285, 35, 35)) {
            this.exitRequested = true;
        }
    }

    public final boolean getSecondChosen() {
        return this.secondChosen;
    }

    public final boolean getFirstChosen() {
        return this.firstChosen;
    }
}
