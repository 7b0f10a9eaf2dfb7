package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first stage's ore deposit (blocks 91 and 85): 1 to 3 of one item of the stage's ore table. */
public class OreTest {
    private static final int ORE = 0x0A000019, COAL = 0x0A00001A;

    private static int count(int id) {
        return MainCanvas.inventory.totalCount(id);
    }

    @Test
    public void theDepositGivesAnItemOfTheOreTable() throws Exception {
        Emulator.newGame();
        final int ore = count(ORE), coal = count(COAL);
        // down to the wall, left to the deposit's column (x 120), then up to face it
        Emulator.hold(-2, 10);
        MainCanvas.instance.keyPressed(-3);
        // The walk stops at x 122 or less, the deposit being at x 120.
        Emulator.waitFor("the deposit's column", () -> Emulator.player().getStat(2) <= 122);
        MainCanvas.instance.keyReleased(-3);
        Emulator.key(-1);
        Emulator.key(-5);
        // Mining gives one of the two items, so this waits for their summed count to rise.
        Emulator.waitFor("the ore", () -> count(ORE) + count(COAL) > ore + coal);
        int gained = count(ORE) - ore + count(COAL) - coal;
        assertTrue(gained <= 3);
        int mined = count(ORE) > ore ? ORE : COAL;
        // Only one item kind is given, so the other count stays as it was.
        assertEquals(mined == ORE ? coal : ore, count(mined == ORE ? COAL : ORE));
        // The message carries the mined item's name and the count gained.
        assertEquals("获得 " + new Item(mined).getName() + " " + gained + "个", Emulator.readMessage());
    }
}
