/*
 * Ball flies a sprite in a straight line up and to the left from a random start point. After
 * reset() the ball is active (state 2). Each update() re-launches it once x or y goes negative,
 * then moves it by a fixed velocity through Particle.advance, which adds velocity/100 pixels per
 * call. paint() draws only while the ball is active. Forces are never set here, so they stay 0 and
 * the velocity chosen at launch never changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet is shared by every Ball through a static field, so release() on any instance frees
 * it for all of them.
 */
public final class Ball
implements GameObject {
    /**
     * The first constructor call loads this sprite and later calls reuse it. It is null again
     * after any release(), so the next Ball built loads it again.
     */
    private static Sprite ballSprite;
    private Animator spriteView;
    private Particle position;
    private int state = 0;
    private int startX;
    private int startY;
    private int launchSpeed;
    /**
     * Percent scales. 85 turns the fixed start offset into 100*85/100 = 85 pixels and the upward
     * speed into 85% of launchSpeed.
     */
    private static int xScale = 85;
    private static int yScale = 85;

    public Ball(int index) {
        this.spriteView = new Animator();
        this.position = new Particle();
        if (ballSprite == null) {
            ballSprite = new Sprite(MainCanvas.loadSprite(new StringBuffer().append("/").append(MainCanvas.toHex(16777356)).append(".sprite").toString()), MainCanvas.loadImage(new StringBuffer().append("/").append(MainCanvas.toHex(33554572)).append(".png").toString()));
        }
        this.spriteView.frameSet = ballSprite;
        this.spriteView.start(0);
    }

    public final void release() {
        if (ballSprite != null) {
            MainCanvas.releaseSprite(ballSprite, true);
            ballSprite = null;
        }
        if (this.spriteView != null) {
            this.spriteView.frameSet = null;
            this.spriteView = null;
        }
    }

    public final void update() {
        if (this.state == 2) {
            // Both velocities are negative, so a launch ends by leaving through the top or left
            // edge, never the right or bottom.
            boolean offScreen = this.position.x < 0 || this.position.y < 0;
            if (offScreen) {
                this.randomizeLaunch();
            }
            this.position.advance();
            System.out.println(new StringBuffer().append("start+x=").append(this.position.x).append(",y=").append(this.position.y).toString());
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        if (this.state == 2) {
            this.spriteView.paintAt(graphics, this.position.x, this.position.y);
        }
    }

    /**
     * The last two lines overwrite startX/startY after randomizeLaunch, but the position it
     * already set stays as it was.
     */
    @Override
    public final void reset() {
        this.state = 2;
        this.randomizeLaunch();
        this.startX = GameContext.random(4) * 60;
        this.startY = GameContext.random(5) * 60;
    }

    private void randomizeLaunch() {
        // The start point is a random multiple of 60 plus 85. If the random calls give 2 and 1,
        // the ball starts at (205, 145).
        this.startX = GameContext.random(4) * 60 + 100 * xScale / 100;
        this.startY = GameContext.random(5) * 60 + 100 * yScale / 100;
        this.position.x = this.startX;
        this.position.y = this.startY;
        // If random(10) gives 2, launchSpeed is 1200 and velY is -1200*85/100 = -1020. Each
        // advance then moves 10 pixels up and, with velX -3000, 30 pixels left.
        this.launchSpeed = GameContext.random(10) * 100 + 1000;
        this.position.velX = -3000;
        this.position.velY = -this.launchSpeed * yScale / 100;
    }
}
