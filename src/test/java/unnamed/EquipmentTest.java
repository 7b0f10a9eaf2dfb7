package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Equipment (ring slot 3, EquipmentScreen): a hero equips an item from the bag and removes it, and his
 * stats follow the item's effects; equipping from the bag's equipment tab.
 */
public class EquipmentTest {
    /**
     * The 青铜剑 id; the bag holds one at the start.
     */
    private static int swords() {
        return MainCanvas.inventory.totalCount(0x0A000011);
    }

    @Test
    public void equippingChangesTheStatsAndRemovingRestoresThem() throws Exception {
        Emulator.newGame();
        Pet hero = MainCanvas.heroes[0];
        int attack = hero.calcAttack();
        Emulator.openRing();
        Emulator.ringChoose(3, 9);
        Emulator.key(-2);        // 姜清's slots, the weapon first
        Emulator.key(-5);        // empty: the bag's weapons he can wear
        Emulator.key(-5);        // 青铜剑: attack 8 (on the base, times 100 / 25), crit 5%
        // 100 / 25 is 4, so the sword's 8 adds 32.
        assertEquals(attack + 8 * 4, hero.calcAttack());
        assertEquals(5, hero.getCritChance());
        assertEquals(0, swords());
        Emulator.key(-5);        // worn: change or remove
        Emulator.key(-2);
        // with the bag full, a tap on "remove" is refused, as the key is
        Inventory bag = MainCanvas.inventory;
        // Fills only the empty slots of all 500 and marks them, so just those are cleared later.
        boolean[] filled = new boolean[500];
        for (int i = 0; i < 500; i++) {
            if (bag.slots[i] == null) {
                bag.slots[i] = new Item(0x0A000000);
                bag.counts[i] = 1;
                filled[i] = true;
            }
        }
        Object screen = Emulator.get(MainCanvas.instance, "equipmentScreen");
        int x = ((Integer) Emulator.get(screen, "touchX")).intValue();
        int y = ((Integer) Emulator.get(screen, "touchY")).intValue();
        int w = ((Integer) Emulator.get(screen, "touchWidth")).intValue();
        int h = ((Integer) Emulator.get(screen, "touchHeight")).intValue();
        // Centred across and three quarters down the screen's touch area, where "remove" is
        // tapped.
        Emulator.touch(x + w / 2, y + h * 3 / 4);
        assertEquals("背包已满", Emulator.readMessage());
        assertNotNull(hero.getEquipment(0));
        // Cleared before the key, or the remove by key would be refused too.
        for (int i = 0; i < 500; i++) {
            if (filled[i]) {
                bag.slots[i] = null;
                bag.counts[i] = 0;
            }
        }
        Emulator.key(-5);
        assertEquals(attack, hero.calcAttack());
        assertEquals(0, hero.getCritChance());
        // Removing returns the sword to the bag.
        assertEquals(1, swords());
        // nothing in the bag fits the next slot
        Emulator.key(-4);
        Emulator.key(-5);
        assertEquals("无可用装备", Emulator.readMessage());
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitState(10);

        // from the bag's equipment tab the one sword goes to the first member who can wear it
        Emulator.ringChoose(1, 11);
        Emulator.key(-4);
        Emulator.key(-2);
        // -4 moves to the equipment tab, -2 to the sword.
        Emulator.key(-5);
        assertEquals("装备成功", Emulator.readMessage());
        assertNotNull(hero.getEquipment(0));
        // Only the first member who can wear it gets the one sword.
        assertNull(MainCanvas.heroes[1].getEquipment(0));
        assertEquals(attack + 8 * 4, hero.calcAttack());
    }
}
