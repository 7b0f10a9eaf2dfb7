/*
 * Enemy drops a looping sprite from a random point near the top toward the bottom, slowed by drag
 * and pushed by a small sideways force. reset() starts a random delay of 0 to 29 updates. Nothing
 * is drawn while the delay counts down, and when it reaches 0, respawn() places the enemy and the
 * timer becomes -1 to mark it as in play. Each active update wraps the position at the 240 by 320
 * edges, re-spawns after any wrap, then steps the physics and the animation.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The sprite and the Random are static and shared by every Enemy. release() frees the sprite for all
 * of them.
 */
final class Enemy
implements GameObject {
    /**
     * randomBelow(3) multiplies the drift by 0, 1 or 2.
     */
    private static int driftSteps;
    private static Random rng;
    private static Sprite sprite;
    private Animator spriteView;
    private int spawnX;
    private int spawnY;
    private int startX;
    private int limitY;
    private int speed;
    private int timer = 0;
    private Particle position;
    private boolean facingLeft = true;
    private int state = 0;
    private int frameCount;

    static {
        driftSteps = 3;
    }

    public Enemy(int index) {
        this.position = new Particle();
        this.facingLeft = false;
        if (rng == null) {
            rng = new Random();
        }
        if (sprite == null) {
            sprite = new Sprite(MainCanvas.loadSprite("/" + MainCanvas.toHex(16777311) + ".sprite"), MainCanvas.loadImage("/" + MainCanvas.toHex(33554530) + ".png"));
        }
        this.spriteView = new Animator(sprite);
        this.spriteView.start(2);
        // Frame count of animation 2. respawn uses it to start each enemy on a random frame, so
        // enemies spawned together show different frames.
        this.frameCount = this.spriteView.frameSet.getFrameCount(this.spriteView.animation);
    }

    @Override
    public final void reset() {
        this.timer = Enemy.randomBelow(30);
        this.state = 2;
    }

    @Override
    public final void paint(Graphics graphics) {
        if (this.state == 2 && this.timer <= 0) {
            this.spriteView.paintAt(graphics, this.position.x, this.position.y);
        }
    }

    @Override
    public final void update() {
        if (this.state == 2) {
            // Because the timer then moves to -1, this branch runs once per reset().
            if (this.timer == 0) {
                this.respawn();
                this.timer = -1;
            } else if (this.timer > 0) {
                --this.timer;
            }
            // wrap around the screen edges
            boolean wrapped;
            if (this.position.x < 0) {
                this.position.x = 240;
                wrapped = true;
            } else if (this.position.x > 240) {
                this.position.x = 0;
                wrapped = true;
            } else if (this.position.y > 320) {
                this.position.y = 0;
                wrapped = true;
            } else {
                wrapped = false;
            }
            // A wrap re-spawns the enemy at once, so the x or y just set is overwritten.
            if (wrapped) {
                this.respawn();
            }
            this.position.step();
            this.spriteView.advance();
        }
    }

    @Override
    public final void release() {
        if (sprite != null) {
            MainCanvas.releaseSprite(sprite, true);
            sprite = null;
        }
        if (this.spriteView != null) {
            this.spriteView.frameSet = null;
            this.spriteView = null;
        }
    }

    /**
     * facingLeft is always true here, so drift is never positive. With driftSteps 3 the drift is 0,
     * -5..-9 or -10..-18.
     */
    private void respawn() {
        this.facingLeft = true;
        // spawnX falls in 1..240 and spawnY in 0..29.
        this.spawnX = Enemy.randomBelow(240) + 1;
        this.spawnY = Enemy.randomBelow(30);
        this.position.x = this.spawnX;
        this.position.y = this.spawnY;
        this.startX = this.spawnX;
        this.limitY = 320;
        // speed ends up in 200..690 in steps of 10. aimAt turns it into a velocity toward (startX,
        // 320), straight down from the spawn point, because startX equals spawnX.
        this.speed = Enemy.randomBelow(50) + 20;
        this.speed *= 10;
        this.position.forceY = Enemy.randomBelow(10) + 20;
        int drift = (5 + Enemy.randomBelow(5)) * Enemy.randomBelow(driftSteps);
        if (this.facingLeft) {
            drift = -drift;
        }
        this.position.forceX = drift;
        this.position.aimAt(this.startX, this.limitY, this.speed);
        this.spriteView.repeatsLeft = -1;
        this.spriteView.setFrame(Enemy.randomBelow(this.frameCount));
    }

    private static int randomBelow(int bound) {
        // The remainder lies between -bound and bound, so Math.abs yields 0..bound-1 for any
        // nextInt value. bound must be above 0.
        return Math.abs(rng.nextInt() % bound);
    }
}
