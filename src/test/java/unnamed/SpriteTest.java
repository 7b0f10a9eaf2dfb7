/*
 * Checks the Sprite rules the screens depend on, using sprites loaded from the game's own .sprite
 * files. Each test builds a fresh Sprite, selects an action with setAnimation, then steps it with
 * nextFrame or sets its position and frame. It then reads finished, the frame index and the
 * rectangles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Sprite that the screens rest on, read from the game's own .sprite files. */
public class SpriteTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * The blank 240x320 image is only the drawing target the constructor takes, so every sprite
     * here draws offscreen.
     */
    private static Sprite sprite(String id) {
        return new Sprite(MainCanvas.loadSprite("/" + id + ".sprite"), Image.createImage(240, 320));
    }

    @Test
    public void aNonLoopingActionFinishesOnItsLastFrame() {
        Sprite s = sprite("1000087");
        s.setAnimation(1, true);
        s.setLoop(false);
        int steps = 0;
        // A non-looping action sets finished on the step that lands on its last frame, so an
        // action of N frames takes N steps and ends on frame N-1.
        while (!s.finished) {
            s.nextFrame();
            steps++;
        }
        assertEquals(s.getFrameCount(1), steps);
        assertEquals(s.getFrameCount(1) - 1, s.getFrame());
        // Selecting the action again must clear finished and rewind to frame 0, or a replayed
        // action would stop at once.
        s.setAnimation(1, true);
        assertFalse(s.finished);
        assertEquals(0, s.getFrame());
    }

    @Test
    public void aLoopingActionWrapsToItsFirstFrame() {
        Sprite s = sprite("1000087");
        s.setAnimation(1, true);
        // After exactly one step per frame, a looping action is back on frame 0 and never reports
        // finished.
        for (int i = 0; i < s.getFrameCount(1); i++) {
            s.nextFrame();
        }
        assertEquals(0, s.getFrame());
        assertFalse(s.finished);
    }

    @Test
    public void rectanglesAreReadFromTheCurrentFrameAtThePosition() {
        Sprite s = sprite("1000035");
        s.setAnimation(0, true);
        s.setPosition(0, 0);
        // The rectangle read at (0, 0) is the baseline: moving to (30, 40) adds 30 to x and 40 to
        // y and leaves the width unchanged.
        int x = s.getX(0), y = s.getY(0), w = s.getWidth(0);
        s.setPosition(30, 40);
        assertEquals(x + 30, s.getX(0));
        assertEquals(y + 40, s.getY(0));
        assertEquals(w, s.getWidth(0));
        assertEquals(s.getRight() - s.getX(), s.getWidth());
        // Painting at (100, 100) must not move the rectangles, which stay at the set position.
        s.paint(Image.createImage(240, 320).getGraphics(), 100, 100);
        assertEquals(x + 30, s.getX(0));
        s.setAnimation(1, true);
        s.setFrame(2);
        assertTrue(s.getWidth(0) != w);
    }
}
