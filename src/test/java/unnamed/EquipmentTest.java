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
        assertEquals(attack + 8 * 4, hero.calcAttack());
        assertEquals(5, hero.getExtraA());
        assertEquals(0, swords());
        Emulator.key(-5);        // worn: change or remove
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(attack, hero.calcAttack());
        assertEquals(0, hero.getExtraA());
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
        Emulator.key(-5);
        assertEquals("装备成功", Emulator.readMessage());
        assertNotNull(hero.getEquipment(0));
        assertNull(MainCanvas.heroes[1].getEquipment(0));
        assertEquals(attack + 8 * 4, hero.calcAttack());
    }
}
