package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The elder's question (blocks 129/130): the answer goes into the script's variable and its branch. */
public class YesNoTest {
    @Test
    public void theAnswerSetsTheScriptVariable() throws Exception {
        Emulator.newGame();
        Emulator.talkToTheElder();
        // the script copied its variable (1 = the second entry, "no") into counter 10
        assertEquals(1, MainCanvas.counters[10]);
        // The answer leaves the player at the spawn.
        assertEquals(152, Emulator.player().getStat(2));
        assertEquals(200, Emulator.player().getStat(3));
    }
}
