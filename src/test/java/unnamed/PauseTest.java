/*
 * Goes to the title with sound off, then turns sound on with one press on the sound page so the
 * title music plays. Hiding the canvas must then pause to state 100 and drop the player, and a key
 * must resume both.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingPausesAndStopsTheMusicFireResumesBoth() throws Exception {
        Emulator.toTitle();
        assertNull("sound off: no player", MainCanvas.bgm);
        TitleTest.open(4);
        Emulator.key(-4);
        assertNotNull("sound on: the title music", MainCanvas.bgm);
        Emulator.key(-7);

        MainCanvas.instance.hideNotify();
        assertEquals(100, MainCanvas.screenState);
        assertNull(MainCanvas.bgm);
        Emulator.key(-5);
        assertEquals(3, MainCanvas.screenState);
        assertNotNull(MainCanvas.bgm);
        assertEquals(1, MainCanvas.volume);
    }
}
