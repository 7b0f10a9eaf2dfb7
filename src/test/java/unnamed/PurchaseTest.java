/*
 * Shares one new game across three tests, so each test's steps must end back on the map. The
 * unpaid answer leaves points unchanged while the box's state steps 2 then 0. The paid 200-point
 * offer opens screen 13. The paid story unlock sets a flag and writes it to the "openall" record
 * store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The purchase offers; each test starts and ends on the map. */
public class PurchaseTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
    }


    @Test
    public void theOfferIsAnsweredUnpaidAndAddsNothing() throws Exception {
        int points = MainCanvas.points;
        // Key code 42, the MIDP star key, opens the offer on the map as item type 0.
        Emulator.key(42);
        assertTrue(MainCanvas.messageBox.isActive());
        assertEquals(0, MainCanvas.messageBox.itemType);
        Emulator.key(-6);
        Emulator.pressPaymentOk();
        // The box's private state is read by reflection to follow each step of the unpaid answer.
        assertEquals(2, ((Integer) Emulator.get(MainCanvas.messageBox, "state")).intValue());
        assertEquals(points, MainCanvas.points);
        Emulator.key(-6);
        assertEquals(0, ((Integer) Emulator.get(MainCanvas.messageBox, "state")).intValue());
        assertTrue(MainCanvas.messageBox.isActive());
        Emulator.key(-7);
        assertFalse(MainCanvas.messageBox.isActive());
        assertEquals(4, MainCanvas.screenState);
        assertEquals(points, MainCanvas.points);
    }

    @Test
    public void paid200PointsOpenTheSavePage() throws Exception {
        int points = MainCanvas.points;
        Emulator.key(42);
        MainCanvas.messageBox.onPurchaseResult(true);
        assertEquals(points + 200, MainCanvas.points);
        Emulator.key(-6);
        assertFalse(MainCanvas.messageBox.isActive());
        assertEquals(13, MainCanvas.screenState);
        // The number of back presses out of screen 13 is not fixed, so backing out repeats until
        // the map returns.
        while (MainCanvas.screenState != 4) {
            Emulator.key(-7);
        }
    }

    @Test
    public void thePaidStoryUnlockIsWrittenToOpenall() throws Exception {
        // The walk down and left reaches the spot where the action key starts the script that
        // makes the unlock offer.
        Emulator.hold(-2, 10);
        Emulator.hold(-3, 10);
        Emulator.key(-5);
        Emulator.readSpeech();
        Emulator.waitFor("the unlock offer", () -> MainCanvas.messageBox.isActive());
        assertEquals(4, MainCanvas.messageBox.itemType);
        MainCanvas.messageBox.onPurchaseResult(true);
        Emulator.key(-6);
        assertTrue(MainCanvas.allOpened);
        // Opening with createIfNecessary false throws if the store was never written, so this also
        // proves the save.
        RecordStore store = RecordStore.openRecordStore("openall", false);
        // The first record holds the unlock flag as a single boolean.
        assertTrue(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean());
        store.closeRecordStore();
        Emulator.readSpeech();
        Emulator.waitFor("the script's end", () -> MainCanvas.scripts.isEmpty());
    }
}
