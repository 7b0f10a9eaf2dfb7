package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Fire facing the elder runs his script: the speech box, then the gift of an item and coins. */
public class TalkTest {
    @Test
    public void talkingGivesTheReward() throws Exception {
        Emulator.newGame();
        assertEquals(0, MainCanvas.coins);
        // Fire at the spawn faces the elder.
        Emulator.key(-5);
        Emulator.readSpeech();
        // The coins arrive only after the speech, so this waits instead of asserting at once.
        Emulator.waitFor("the coins", () -> MainCanvas.coins == 100);
        assertEquals(1, MainCanvas.inventory.totalCount(0x0A000000));
        assertNotNull(Emulator.field("messageQueue", MessagePopup.class));
    }
}
