package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 元宝 mall (state 14, ring slot 7): too few 元宝 open the purchase offer; enough buy the goods. */
public class MallTest {
    private static final int PILL = 0x0A000020, ARMOUR = 0x0A000021;

    @Test
    public void theMallTakesPointsAndRefusesWithTooFew() throws Exception {
        Emulator.newGame();
        Emulator.openRing();
        Emulator.ringChoose(7, 14);
        // A new game starts with no 元宝.
        assertEquals(0, MainCanvas.points);

        // tab 0: the pill (20 元宝), two of them in the quantity box
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-4);
        Emulator.key(-5);
        assertTrue(MainCanvas.messageBox.isActive());
        // Two pills cost 40 元宝 and there are 0, so the purchase offer (type 1) opens instead and
        // nothing is bought.
        assertEquals(1, MainCanvas.messageBox.itemType);
        assertEquals(0, MainCanvas.points);
        assertEquals(0, MainCanvas.inventory.totalCount(PILL));
        Emulator.key(-7);
        assertFalse(MainCanvas.messageBox.isActive());

        MainCanvas.points = 200; // what a paid offer brings (PurchaseTest takes that path)
        Emulator.key(-5);
        // 200 - 2 * 20 = 160.
        assertEquals(160, MainCanvas.points);
        assertEquals(2, MainCanvas.inventory.totalCount(PILL));
        Emulator.waitToasts();

        // tab 1 sells one at a time, without the quantity box: the armour (100 元宝)
        Emulator.key(-7);
        Emulator.key(-4);
        Emulator.key(-2);
        Emulator.key(-5);
        // 160 - 100 = 60. Tab 1 sells a single item, so this is one armour.
        assertEquals(60, MainCanvas.points);
        assertEquals(1, MainCanvas.inventory.totalCount(ARMOUR));
        Emulator.waitToasts();

        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitState(10);
    }
}
