/*
 * Plays one animation of a Sprite at a stored position, and keeps its own animation id, frame
 * index and repeat count. Both paint and advance push animation and frameIndex into the sprite
 * before using it, so whatever the sprite was last set to does not carry over. The owner calls
 * start, then advance once per tick and paint to draw. The first advance after start only clears
 * the restart flag, so frame 0 is shown once before stepping begins.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a frame-set sprite at a set position. When not visible it draws nothing
 * and does not advance.
 */
public final class Animator extends Drawable {
    boolean active;
    public Sprite frameSet;
    public boolean visible;
    /**
     * At zero, advance stops stepping. A negative count is never decremented, so the animation
     * keeps looping until stop or setVisible(false).
     */
    public int repeatsLeft;
    private boolean restarting;
    private int frameIndex = 0;
    public int animation;
    private int drawX;
    private int drawY;

    public Animator(Sprite sprite) {
        active = true;
        visible = false;
        frameSet = sprite;
        visible = true;
    }

    public Animator() {
        active = true;
        visible = false;
        visible = true;
    }

    public final void setFrameSet(Sprite sprite) {
        frameSet = sprite;
    }

    public final void setPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    public final void stop() {
        active = false;
    }

    public final void paint(Graphics graphics) {
        if (visible) {
            // Inactive animations are pushed to the back of the draw order
            if (active) {
                super.layer = -drawY;
            } else {
                super.layer = -9999;
            }
            if (frameSet != null) {
                frameSet.setAnimation(animation, true);
                frameSet.setFrame(frameIndex);
                frameSet.paint(graphics, drawX, drawY);
            }
        }
    }

    public final void paintAt(Graphics graphics, int x, int y) {
        drawX = x;
        drawY = y;
        this.paint(graphics);
    }

    public final void setFrame(int frame) {
        frameIndex = frame;
        frameSet.setFrame(frameIndex);
    }

    public final void setRepeats(int count) {
        repeatsLeft = count;
    }

    public final void start(int animation) {
        frameSet.setAnimation(animation, true);
        this.animation = animation;
        frameIndex = 0;
        restarting = true;
    }

    /**
     * Packs the sprite's x, y, width and height for the given part into a new Rect.
     */
    public final Rect frameRect(int part) {
        return new Rect(frameSet.getX(part), frameSet
                .getY(part),
                frameSet.getWidth(part),
                frameSet.getHeight(part));
    }

    public final void advance() {
        if (frameSet == null) {
            return;
        }
        if (visible && repeatsLeft != 0 && !restarting) {
            frameSet.setAnimation(animation, true);
            frameSet.setFrame(frameIndex);
            frameSet.nextFrame();
            frameIndex = frameSet.getFrame();
            frameSet.nextFrame();
            // A positive count drops by one each time a step lands on the last frame. Example:
            // with 3 frames and repeatsLeft 2, two passes through frame 2 bring it to 0, and
            // stepping stops.
            if (frameIndex == frameSet.getFrameCount() - 1) {
                if (repeatsLeft > 0) {
                    --repeatsLeft;
                }
            }
        }
        restarting = false;
    }

    /**
     * With no sprite this reports true. Otherwise it is true only while frameIndex is the last
     * frame, and the frame count is read from the sprite for this animation id.
     */
    public final boolean isFinished() {
        if (frameSet == null) {
            return true;
        } else if (frameIndex == frameSet
                .getFrameCount(animation) - 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final boolean isVisible() {
        return visible;
    }
}
