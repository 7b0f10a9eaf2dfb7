/*
 * Particle is a point in whole pixels whose velocity is in hundredths of a pixel per step, plus a
 * constant force added to the velocity each step. step() also applies 2% drag, advance() moves
 * without drag, and aimAt() points the velocity at a target with a given speed.
 */
package unnamed;

public final class Particle {
    public int x;
    public int y;
    public int velX = 0;
    public int velY = 0;
    public int forceX;
    public int forceY;
    private int dragX;
    private int dragY;
    private int dragCoefX;
    private int dragCoefY;

    public final void step() {
        this.dragCoefX = 2;
        this.dragCoefY = 2;
        // Drag works against the velocity: velX 1000 gives dragX -20. The velocity settles where
        // force and drag cancel, so forceY 25 levels velY off near 1250.
        this.dragX = -this.velX * this.dragCoefX / 100;
        this.dragY = -this.velY * this.dragCoefY / 100;
        this.velY += this.forceY + this.dragY;
        this.velX += this.forceX + this.dragX;
        // Division truncates toward zero, so a velocity between -99 and 99 does not move the
        // point.
        this.x += this.velX / 100;
        this.y += this.velY / 100;
    }

    public final void advance() {
        this.velY += this.forceY;
        this.velX += this.forceX;
        this.x += this.velX / 100;
        this.y += this.velY / 100;
    }

    public final void aimAt(int targetX, int targetY, int speed) {
        // integer square root of the squared distance to the target
        long remainder = (this.x - targetX) * (this.x - targetX) + (this.y - targetY) * (this.y - targetY);
        long root = 0L;
        // Bitwise integer square root giving floor(sqrt(dx²+dy²)). For example, dx 3 and dy 4 give
        // 5.
        for (long bit = 1L << 62; bit > 0L; bit >>= 2) {
            if (remainder >= root + bit) {
                remainder -= root + bit;
                root = (root >> 1) + bit;
                continue;
            }
            root >>= 1;
        }
        int distance = (int)root;
        // A zero distance becomes 1 so the divisions below never divide by zero.
        distance = distance == 0 ? 1 : distance;
        // The 10-bit shift keeps the fraction of dx/distance. For example, dx 0, dy 300 and speed
        // 500 give velY = (300<<10)/300*500>>10 = 500.
        this.velX = (targetX - this.x << 10) / distance * speed >> 10;
        this.velY = (targetY - this.y << 10) / distance * speed >> 10;
    }
}
