/*
 * Reads MIDlet's private destroyed field by reflection to see whether the game ended. Opening
 * title entry 8 must leave it alive until the confirming key press.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class QuitTest {
    private static boolean destroyed() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(MainCanvas.midlet);
    }

    @Test
    public void quitAsksThenEndsTheMidlet() throws Exception {
        Emulator.toTitle();
        TitleTest.open(8);
        assertFalse(destroyed());
        Emulator.key(-5);
        assertTrue(destroyed());
    }
}
