package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ring menu (state 10, the left soft key on the map); each test starts and ends on the map. */
public class RingMenuTest {
    /**
     * Both tests share one game and end on the map.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
    }

    /** Each slot opens its screen, whose back key returns to the ring on that slot; back leaves the ring. */
    @Test
    public void theRingOpensEachScreenAndClosesBack() throws Exception {
        Emulator.openRing();
        // The screen state each ring slot opens, slot 0 to 7.
        int[] states = {7, 11, 13, 9, 5, 12, 8, 14};
        for (int n = 0; n < states.length; n++) {
            Emulator.ringChoose(n, states[n]);
            Emulator.key(-7);
            Emulator.waitState(10);
            // Back from a screen leaves the ring on the slot that opened it.
            assertEquals(n, Emulator.field("choiceMenu", SelectionWheel.class).getSelected());
        }
        Emulator.key(-7);
        Emulator.waitState(4);
    }

    /** Slot 5, the quest log: page 0 the main quest, page 1 the side quests taken (the elder's). */
    @Test
    public void theQuestLogFromTheRingShowsTheQuests() throws Exception {
        // The elder's talk hands out the side quest shown on page 1.
        Emulator.talkToTheElder();
        Emulator.waitToasts();

        Emulator.openRing();
        Emulator.ringChoose(5, 12);
        RankScreen log = Emulator.field("questLog", RankScreen.class);
        assertArrayEquals(new String[] {"进入锁妖塔"}, (String[]) Emulator.get(log, "names"));
        // Right turns to the next page.
        Emulator.key(-4);
        assertArrayEquals(new String[] {"长老的嘱托"}, (String[]) Emulator.get(log, "names"));
        Emulator.key(-7);
        Emulator.waitState(10);
        Emulator.key(-7);
        Emulator.waitState(4);
    }
}
