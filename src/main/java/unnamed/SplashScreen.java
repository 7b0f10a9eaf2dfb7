/*
 * SplashScreen shows one looping animated sprite placed at (120,160). update() advances its frame
 * on every call, but paint() draws only once reset() has set state 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class SplashScreen
implements GameObject {
    private Sprite sprite;
    private int state;

    public SplashScreen() {
        // The field is always null in a new instance, so this load always runs.
        if (this.sprite == null) {
            this.sprite = new Sprite(MainCanvas.loadSprite(new StringBuffer().append("/").append(MainCanvas.toHex(16777306)).append(".sprite").toString()), MainCanvas.loadImage(new StringBuffer().append("/").append(MainCanvas.toHex(33554525)).append(".png").toString()));
            this.sprite.setAnimation(1, true);
            this.sprite.setLoop(true);
            this.sprite.setPosition(120, 160);
        }
    }

    @Override
    public final void reset() {
        this.state = 2;
    }

    @Override
    public final void paint(Graphics graphics) {
        if (this.state == 2) {
            this.sprite.paint(graphics);
        }
    }

    /**
     * Advances even before reset() or after release(). release() nulls the sprite, so any update after
     * it would fail.
     */
    @Override
    public final void update() {
        this.sprite.nextFrame();
    }

    @Override
    public final void release() {
        // The null check makes a second release() do nothing.
        if (this.sprite != null) {
            MainCanvas.releaseSprite(this.sprite, true);
            this.sprite = null;
        }
    }
}
