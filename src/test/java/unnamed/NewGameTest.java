package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The title's "new game" reaches the first map (state 4) with the party the entry script takes. */
public class NewGameTest {
    @Test
    public void newGameReachesTheMapWithTheParty() throws Exception {
        Emulator.newGame();
        // State 4 is the map.
        assertEquals(4, MainCanvas.screenState);
        // The first stage's id.
        assertEquals(0x2D000000, MainCanvas.stageId);
        assertNotNull(Emulator.player());
        assertEquals(2, MainCanvas.partySize);
        // The first party index must point at 姜清.
        assertEquals("姜清", MainCanvas.heroes[MainCanvas.partyIndices[0]].getName());
    }
}
