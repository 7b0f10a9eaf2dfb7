package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Arrows walk the player on the map; a blocked cell stops it, and fire facing nothing does nothing. */
public class WalkTest {
    @Test
    public void walkingMovesThePlayerUntilABlockedCell() throws Exception {
        Emulator.newGame();
        Actor player = Emulator.player();
        assertEquals(152, player.getStat(2));
        assertEquals(200, player.getStat(3));
        Emulator.hold(-2, 12);
        // the wall cell (9, 15) stops the body (8 px high) at its top edge, y 240
        assertEquals(152, player.getStat(2));
        // 236 plus half of the 8 px body is 240, the wall's top edge.
        assertEquals(236, player.getStat(3));
        assertEquals(1, player.getDirection());
        Emulator.key(-5);
        Emulator.ticks(3);
        // Fire facing nothing starts no script and leaves the player and the map state (4)
        // unchanged.
        assertTrue(MainCanvas.scripts.isEmpty());
        assertEquals(236, player.getStat(3));
        assertEquals(4, MainCanvas.screenState);
    }
}
