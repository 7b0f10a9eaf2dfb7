package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The right soft key opens the world map (state 26), '#' the quest log (state 21); each closes to
 * the map, the quest log by key and by touch.
 */
public class MapScreensTest {
    @Test
    public void worldMapAndQuestLogOpenAndClose() throws Exception {
        Emulator.newGame();
        // The right soft key opens the world map.
        Emulator.key(-7);
        Emulator.waitState(26);
        // the marker of the first stage, from its row of the stage config (block 101)
        assertArrayEquals(new int[] {70, 230, 0}, MainCanvas.mapMarker);
        Emulator.key(-7);
        Emulator.waitState(4);
        // Key 35 is '#'.
        Emulator.key(35);
        Emulator.waitState(21);
        assertEquals(0, MainCanvas.mainQuest);
        Emulator.key(-7);
        Emulator.waitState(4);
        // closed by touch, the quest log leaves the map as the key does: a screen of the ring
        // then closes back to the ring
        Emulator.key(35);
        Emulator.waitState(21);
        // The touch at (220, 310) hits the back area.
        Emulator.touch(220, 310);
        Emulator.waitState(4);
        Emulator.openRing();
        // The bag opened from the ring must still close back to the ring after the touch close.
        Emulator.ringChoose(1, 11);
        Emulator.key(-7);
        Emulator.waitState(10);
        Emulator.key(-7);
        Emulator.waitState(4);
    }
}
