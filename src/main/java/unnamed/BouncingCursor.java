/*
 * Drives a small flickering marker that drifts down and sideways across a 240 by 320 area and
 * wraps at its edges. reset places it at a random point, aims its Particle straight down and keeps
 * that starting velocity. update then applies a random sideways force each tick and restores the
 * saved velocity whenever the marker wraps. Nothing is drawn or moved until reset has set the
 * phase to 2.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class BouncingCursor implements GameObject {
    private Particle body;
    private int spawnX;
    private int spawnY;
    private int targetX;
    private int targetY;
    private int speed;
    private int savedVx;
    private int savedVy;
    private int phase;
    private int color;
    private static int maxSpeedStep = 5;
    private boolean pushLeft;
    /**
     * Shared by all instances and created by the first constructor call, so randomBelow can only
     * run once an instance exists.
     */
    private static Random random;
    private int radius = 1;
    private boolean drawPlus = true;

    public BouncingCursor(int style) {
        phase = 0;
        body = new Particle();
        pushLeft = false;
        if (random == null) {
            random = new Random();
        }
        color = 0xffffff;
    }

    public final void reset() {
        // Spawn x is 1..240 and y is 1..320. Speed 100..599 and downward force 10..19 come from
        // the same helper.
        spawnX = randomBelow(240) + 1;
        spawnY = randomBelow(320) + 1;
        body.x = spawnX;
        body.y = spawnY;
        targetX = spawnX;
        targetY = 320;
        speed = randomBelow(500) + 100;
        body.forceY = randomBelow(10) + 10;
        randomizeVelocity();
        body.aimAt(targetX, targetY, speed);
        savedVx = body.velX;
        savedVy = body.velY;
        phase = 2;
    }

    public final void paint(Graphics graphics) {
        if (phase == 2) {
            graphics.setColor(color);
            // Alternates between a "+" and an "x" shape every frame
            if (drawPlus) {
                graphics.drawLine(body.x, body.y - radius, body.x, body.y
                        + radius);
                graphics.drawLine(body.x - radius, body.y, body.x + radius,
                        body.y);
                drawPlus = !drawPlus;
            } else {
                graphics.drawLine(body.x - radius, body.y - radius, body.x
                        + radius, body.y + radius);
                graphics.drawLine(body.x - radius, body.y + radius, body.x
                        + radius, body.y - radius);
                drawPlus = !drawPlus;
            }
        }
    }

    public final void update() {
        if (phase == 2) {
            // Only one edge is corrected per tick, x before y, because the checks form one else-if
            // chain.
            boolean wrapped = false;
            if (body.x < 0) {
                body.x = 240;
                wrapped = true;
            } else if (body.x > 240) {
                body.x = 0;
                wrapped = true;
            } else if (body.y < 0) {
                body.y = 320;
                wrapped = true;
            } else if (body.y > 320) {
                body.y = 0;
                wrapped = true;
            }
            if (wrapped) {
                body.velX = savedVx;
                body.velY = savedVy;
            }
            // Each band sets the push direction only while the marker is inside it. Between bands
            // the previous direction holds, so the marker sways left in some height ranges and
            // right in others.
            if (body.y > 180 && body.y < 240) {
                pushLeft = true;
            } else if (body.y < 60) {
                pushLeft = true;
            } else if (body.y > 90 && body.y < 150) {
                pushLeft = false;
            } else if (body.y > 270) {
                pushLeft = false;
            }
            randomizeVelocity();
            body.advance();
        }
    }

    public final void release() {
    }

    private static int randomBelow(int bound) {
        // The remainder lies in -(bound-1)..bound-1, so the absolute value is 0..bound-1.
        return Math.abs(random.nextInt() % bound);
    }

    private void randomizeVelocity() {
        // The magnitude is (5..9) times (0..4), so 0..36. A zero multiplier leaves no sideways
        // push for that tick.
        int force = (5 + randomBelow(5))
                * randomBelow(maxSpeedStep);
        if (pushLeft) {
            force = -force;
        }
        body.forceX = force;
    }
}
