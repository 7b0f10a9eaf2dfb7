/*
 * Builds a fixed array of particle objects of one kind chosen by a type code, then drives them
 * through a small state machine. start marks the set to be reset on the next updateState, which
 * then switches to per-frame updates; stop halts both updating and painting. renderAll paints only
 * while the visible flag set by start is on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

    public ParticleSystem(int count, int type) {

        particles = new GameObject[count];
        switch (type) {
            case 6:
                // Snowflakes are split into three layers: the first fifth gets layer 0, the next
                // two fifths layer 1, and the rest layer 2. For count 10, end is 2 and end2 is 6,
                // so indices 0-1, 2-5 and 6-9; for count 7, end is 1 and the last layer takes
                // indices 3-6, so any remainder goes to layer 2.
                int end = count / 5;
                for (int i = 0; i < end; i++)
                    particles[i] = new Snowflake(0);

                for (int i = end, end2 = end + (end << 1); i < end2; i++)
                    particles[i] = new Snowflake(1);

                for (int i = end + (end << 1); i < count; i++)
                    particles[i] = new Snowflake(2);

                break;

            case 4:

                // Same three-range split as type 6, but each range gets an identical SplashScreen.
                end = count / 5;
                for (int i = 0; i < end; i++)
                    particles[i] = new SplashScreen();

                for (int i = end, end2 = end + (end << 1); i < end2; i++)
                    particles[i] = new SplashScreen();

                for (int i = end + (end << 1); i < count; i++)
                    particles[i] = new SplashScreen();

                break;

            case 3:
                for (int i = 0; i < count; i++)
                    particles[i] = new Ball(i);

                break;

            case 9:
                for (int i = 0; i < count; i++)
                    particles[i] = new WanderSprite(i);

                break;

            // Type 2 and any unlisted type leave all slots of the array null.
            case 2:
            default:
                break;

            case 5:
                for (int i = 0; i < count; i++)
                    particles[i] = new Enemy(i);

                break;

            case 0:
                for (int i = 0; i < count; i++)
                    particles[i] = new BouncingCursor(i);

                break;

            case 1:
                for (int i = 0; i < count; i++)
                    particles[i] = new Streak(i);

                break;

            case 8:
                for (int i = 0; i < count; i++)
                    particles[i] = new Petal(i);

                break;

            case 7:
                for (int i = 0; i < count; i++)
                    particles[i] = new BouncingCounter(i);

                break;
        }
    }

    public final void start() {
        state = 1;
        visible = true;
    }

    public final void stop() {
        state = 0;
        visible = false;
    }

    /**
     * State 1 resets every particle once and moves to state 2, where each call updates every
     * particle; state 0 does nothing. Calling start again re-enters state 1, so the particles are
     * reset anew.
     */
    public final void updateState() {
        switch (state) {
            case 1:
                for (int i = 0; i < particles.length; i++)
                    particles[i].reset();

                state = 2;
                break;

            case 2:
                for (int i = 0; i < particles.length; i++)
                    particles[i].update();

                break;

            case 0:
            default:
                break;
        }
    }

    /**
     * Releases the particles' resources; particles must not be painted after it runs.
     */
    public final void releaseAll() {
        for (int i = 0; i < particles.length; i++)
            particles[i].release();

    }

    public final void renderAll(Graphics g) {
        // The visible flag comes only from start and stop, so painting does not wait for
        // updateState to have reset the particles.
        if (visible)
            for (int i = 0; i < particles.length; i++)
                particles[i].paint(g);

    }

    private GameObject particles[];
    private int state;
    private boolean visible;
}
