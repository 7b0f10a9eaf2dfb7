/*
 * Walks through the first stage's door and back, checking where the player lands each time. Each
 * wait needs the stage id to change, the loading screen to be gone and no script to be running.
 * Only then do the positions and the map width hold their final values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The door of the first stage (block 21) loads the second stage, and its door leads back. */
public class StageChangeTest {
    @Test
    public void theDoorLoadsTheSecondStageAndBack() throws Exception {
        Emulator.newGame();
        Emulator.hold(-2, 10);
        Emulator.hold(-4, 16);
        Emulator.waitFor("the second stage", () -> MainCanvas.stageId == 0x2E000000 && !MainCanvas.loadingShown
                && MainCanvas.scripts.isEmpty());
        // Arrival on the second stage puts the player at (120, 248), on a map 15 columns wide.
        assertEquals(120, Emulator.player().getStat(2));
        assertEquals(248, Emulator.player().getStat(3));
        assertEquals(15, Emulator.field("stage", StageManager.class).timeline.mapCols);
        Emulator.hold(-2, 10);
        Emulator.waitFor("the first stage", () -> MainCanvas.stageId == 0x2D000000 && !MainCanvas.loadingShown
                && MainCanvas.scripts.isEmpty());
        assertEquals(200, Emulator.player().getStat(2));
        assertEquals(232, Emulator.player().getStat(3));
        // The party of two is still intact after both stage loads.
        assertEquals(2, MainCanvas.partySize);
    }
}
