/*
 * Moves one drifting sprite across the 240 by 320 screen. reset picks a random start, aims it at a
 * point 30 pixels to its left whose y is derived from that x, and sets a speed that grows with its
 * layer; update wraps it to the opposite edge when it leaves the screen. The sprite and the random
 * source are static and shared by all instances, so the first release frees the sprite for every
 * flake.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Snowflake implements GameObject {
    public Snowflake(int layer) {
        this.layer = layer;
        state = 0;
        position = new Particle();
        if (random == null)
            random = new Random();
        if (sprite == null)
            sprite = new Sprite(
                    MainCanvas.loadSprite("/" + MainCanvas.toHex(0x1000090) + ".sprite"),
                    MainCanvas.loadImage("/" + MainCanvas.toHex(0x2000090) + ".png"));
        animation = new Animator(sprite);
        animation.visible = true;
        animation.start(9);
    }

    public final void reset() {
        int jitter = randomInt(30);
        // startX falls in 30..269 and startY in 1..320; with startX 100 and jitter 10 the target
        // is (70, -60).
        startX = randomInt(240) + 30;
        startY = randomInt(320) + 1;
        position.x = startX;
        position.y = startY;
        targetX = startX - 30;
        targetY = -1 * targetX + jitter;
        // Layer 0 gets speed 500..549, layer 1 800..849 and layer 2 1100..1149.
        speed = randomInt(50) + 500 + 300 * layer;
        position.aimAt(targetX, targetY, speed);
        frame = 0;
        // savedY keeps the starting vertical velocity so that a wrap can restore it.
        savedY = position.velY;
        state = 2;
    }

    public final void paint(Graphics g) {
        if (state == 2)
            animation.paintAt(g, position.x, position.y);
    }

    public final void update() {
        if (state == 2) {
            boolean wrap = false;
            // Only one edge is handled per update, with x checked before y; after any wrap the
            // horizontal velocity is zeroed, so the flake then moves only vertically at savedY.
            if (position.x < 0) {
                position.x = 240;
                wrap = true;
            } else if (position.x > 240) {
                position.x = 0;
                wrap = true;
            } else if (position.y < 0) {
                position.y = 320;
                wrap = true;
            } else if (position.y > 320) {
                position.y = 0;
                wrap = true;
            }
            if (wrap) {
                position.velX = 0;
                position.velY = savedY;
            }
            position.advance();
        }
    }

    private static int randomInt(int max) {
        // Taking Math.abs of the remainder keeps the result in 0..max-1; max must not be 0.
        return Math.abs(random.nextInt() % max);
    }

    public final void release() {
        if (sprite != null) {
            MainCanvas.releaseSprite(sprite, true);
            sprite = null;
        }
        if (animation != null) {
            animation.frameSet = null;
            animation = null;
        }
    }

    private static Random random;
    private Animator animation;
    private Particle position;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    private int speed;
    private int frame;
    private int savedY;
    private int state;
    private static Sprite sprite;
    private int layer;
}
