/*
 * Draws an eight-entry dial from one shared sprite sheet and tracks which entry is selected. The
 * constructor places entry i at (i - 3) * 45 degrees, so the selected entry 3 starts at angle 0,
 * and it starts the dial slid down by the sprite's height. During a rotation, update() first
 * slides the dial up and then turns every angle 15 degrees per call. onKey and onTouch change the
 * selection and start that rotation, and isChosen reports a confirm.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// rotating selection wheel with eight entries
public final class SelectionWheel {
    private Sprite sprite;
    private int selected = 3; // selected item
    private boolean sliding;
    /**
     * Current angle in degrees of each entry, kept within 0-359.
     */
    private int[] angles;
    /**
     * Set on confirm; nothing in this class clears it.
     */
    private boolean chosen;
    /**
     * Pixels the dial is drawn below its resting position; falls to 0 while sliding.
     */
    private int slideOffset;
    /**
     * Frame of the looping animation 17, kept here because the shared sprite is switched between
     * animations on each paint.
     */
    private int frame;
    private boolean rotating;  // if in the process of rotating
    private int rotateStep;  // rotation frame when rotating
    private boolean rotateForward;

    public SelectionWheel() {
        this.sprite = new Sprite(MainCanvas.loadSprite(new StringBuffer().append("/").append(MainCanvas.toHex(16777239)).append(".sprite").toString()), MainCanvas.loadImage(new StringBuffer().append("/").append(MainCanvas.toHex(33554459)).append(".png").toString()));
        this.sliding = true;
        this.slideOffset = this.sprite.getHeight();
        this.angles = new int[8];
        for (int i = 0; i < this.angles.length; i++) {
            // Entry 0 gets -135, normalized to 225; entry 7 gets 180.
            this.angles[i] = (i - 3) * 45;
            if (this.angles[i] < 0) {
                this.angles[i] += 360;
            }
        }
    }

    public final void paint(Graphics graphics) {
        this.sprite.setAnimation(0, true);
        this.sprite.setPosition(120, 320 + this.slideOffset);
        this.sprite.paint(graphics);
        // The sprite height read here, with animation 0 set, is used as the radius of the circle
        // of entries.
        int radius = this.sprite.getHeight();
        for (int k = 0; k < 8; k++) {
            // Entries use animations 9 to 16, showing frame 1 for the selected entry and frame 0
            // otherwise.
            this.sprite.setAnimation(k + 9, true);
            this.sprite.setFrame(this.selected == k ? 1 : 0);
            this.sprite.setPosition(120 + TrigTable.scaledCos(this.angles[k], radius), 320 + this.slideOffset + TrigTable.scaledSin(this.angles[k], radius));
            this.sprite.paint(graphics);
        }
        // Animation 18 is drawn at the left edge with its frame picked by the selection, then
        // animation 1 + selected (1 to 8) at the dial centre.
        this.sprite.setAnimation(18, true);
        this.sprite.setPosition(0, this.slideOffset);
        this.sprite.setFrame(this.selected);
        this.sprite.paint(graphics);
        this.sprite.setAnimation(1 + this.selected, true);
        this.sprite.setPosition(120, 320 + this.slideOffset);
        this.sprite.paint(graphics);
        this.sprite.setAnimation(17, true);
        this.sprite.setPosition(120, 320 + this.slideOffset);
        // Restore, advance and save the frame so animation 17 keeps moving between paints.
        this.sprite.setFrame(this.frame);
        this.sprite.nextFrame();
        this.frame = this.sprite.getFrame();
        this.sprite.paint(graphics);
    }

    public final void update() {
        if (this.sliding) {
            this.sprite.setAnimation(0, true);
            // Moves up 10 pixels per call; the last step is clamped to 0 so the dial rests exactly
            // in place.
            this.slideOffset -= 10;
            if (this.slideOffset <= 0) {
                this.slideOffset = 0;
                this.sliding = false;
            }
        }
        if (this.rotating) {
            // Three steps of 15 make one 45-degree slot; the fourth call only ends the rotation,
            // so isIdle stays false for four calls.
            if (this.rotateStep < 3) {
                this.rotateStep++;
                for (int i = 0; i < this.angles.length; i++) {
                    if (this.rotateForward) {
                        this.angles[i] += 15;
                    } else {
                        this.angles[i] -= 15;
                    }
                    // Angles start as multiples of 15 below 360, so the only value reached here is
                    // 360, which becomes 0; -15 becomes 345 below.
                    if (this.angles[i] >= 360) {
                        this.angles[i] = 360 - this.angles[i];
                    }
                    if (this.angles[i] < 0) {
                        this.angles[i] = 360 + this.angles[i];
                    }
                }
            } else {
                this.rotateStep = 0;
                this.rotating = false;
            }
        }
    }

    public final boolean isChosen() {
        return this.chosen;
    }

    public final int getSelected() {
        return this.selected;
    }

    public final boolean isIdle() {
        if (this.sliding) {
            return false;
        }
        if (this.rotating) {
            return false;
        }
        return true;
    }

    /**
     * Key codes are compared as given, and no case checks isIdle before changing the selection.
     */
    public final void onKey(int key) {
        switch (key) {
            case -7: {
                this.chosen = true;
                break;
            }
            case Canvas.KEY_NUM4:
            case -3: {
                // Stepping to the previous entry turns the angles up: from selected 3 at 0
                // degrees, entry 2 at 315 reaches 360, wrapped to 0, after three steps.
                this.selected--;
                if (this.selected < 0) {
                    this.selected = 7;
                }
                this.rotating = true;
                this.rotateForward = true;
                break;
            }
            case Canvas.KEY_NUM6:
            case -4: {
                // Stepping to the next entry turns the angles down, bringing that entry from 45
                // degrees to 0.
                this.selected++;
                if (this.selected > 7) {
                    this.selected = 0;
                }
                this.rotating = true;
                this.rotateForward = false;
                break;
            }
        }
    }

    public final void onTouch() {
        // Only the first matching area acts: the first steps back like KEY_NUM4, the second steps
        // forward like KEY_NUM6, and the third confirms.
        if (MainCanvas.touchDown && MainCanvas.hitTest(77, 247, 20, 34)) {
            this.selected--;
            if (this.selected < 0) {
                this.selected = 7;
            }
            this.rotating = true;
            this.rotateForward = true;
        } else if (MainCanvas.touchDown && MainCanvas.hitTest(143, 247, 21, 33)) {
            this.selected++;
            if (this.selected > 7) {
                this.selected = 0;
            }
            this.rotating = true;
            this.rotateForward = false;
        } else if (MainCanvas.touchDown && MainCanvas.hitTest(205, 285, 35, 35)) {
            this.chosen = true;
        }
    }

    public final void dispose() {
        // Call once the wheel is no longer shown, since paint and update use this same sprite.
        MainCanvas.releaseSprite(this.sprite, true);
    }
}
