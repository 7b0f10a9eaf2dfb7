/*
 * Covers the title menu entries that need no saved game, reading the title MenuScreen's private
 * fields by name. Opening an entry moves right until selection matches, then presses fire. This
 * sets subScene to the entry's number, and the back key returns it to 0 on the menu. A test that
 * ends anywhere else would break the next one, since all of them start from the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's entries that need no saved game; each test starts and ends on the title. */
public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toTitle();
    }

    private static MenuScreen title() throws Exception {
        return Emulator.field("titleScreen", MenuScreen.class);
    }

    /**
     * Fields are boxed Integers, so each read is unwrapped here.
     */
    private static int get(String name) throws Exception {
        return ((Integer) Emulator.get(title(), name)).intValue();
    }

    /** Moves right to the entry and opens it. */
    static void open(int entry) throws Exception {
        // The loop relies on right wrapping around the menu; an entry number the menu lacks would
        // never match and would loop forever.
        while (get("selection") != entry) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
    }

    @Test
    public void startReachesTheTitleMenu() throws Exception {
        // Screen state 3 is the title, the state every test here starts and ends in.
        assertEquals(3, MainCanvas.screenState);
    }

    @Test
    public void soundSettingsChangeTheVolume() throws Exception {
        open(4);
        assertEquals(4, get("subScene"));
        assertEquals(0, MainCanvas.volume);
        Emulator.key(-4);
        Emulator.key(-4);
        assertEquals(2, MainCanvas.volume);
        // From 2, three presses left end at 0, not -1: the volume does not go below 0.
        Emulator.key(-3);
        Emulator.key(-3);
        Emulator.key(-3);
        assertEquals(0, MainCanvas.volume);
        Emulator.key(-7);
        assertEquals(0, get("subScene"));
    }

    @Test
    public void helpAndAboutOpenAndClose() throws Exception {
        open(5);
        assertEquals(5, get("subScene"));
        // Help must have lines to show.
        assertTrue(get("lineCount") > 0);
        Emulator.key(-7);
        assertEquals(0, get("subScene"));
        open(6);
        assertEquals(6, get("subScene"));
        Emulator.key(-7);
        assertEquals(0, get("subScene"));
    }

    @Test
    public void creditsPlayAndReturnToTheTitle() throws Exception {
        open(7);
        assertEquals(7, get("subScene"));
        // Waiting for scrollCounter to rise proves the credits are actually rolling before the
        // test backs out.
        Emulator.waitFor("the credits to roll", () -> get("scrollCounter") > 0);
        Emulator.key(-7);
        assertEquals(0, get("subScene"));
        assertEquals(3, MainCanvas.screenState);
    }
}
