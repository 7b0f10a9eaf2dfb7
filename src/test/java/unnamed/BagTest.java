package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bag (ring slot 1, InventoryScreen in the field): an item used on a hero takes effect and leaves
 * the bag; the rules of the other uses.
 */
public class BagTest {
    /**
     * The item whose id is 0x0A000000 plus row, counted over all its stacks; count(10) is the
     * stack of id 0x0A00000A.
     */
    private static int count(int row) {
        return MainCanvas.inventory.totalCount(0x0A000000 + row);
    }

    @Test
    public void anItemUsedOnAHeroTakesEffectAndLeavesTheBag() throws Exception {
        Emulator.newGame();
        Pet hero = MainCanvas.heroes[0];
        // The assert below expects 45 after this wound, so the 50 healed shows in full.
        hero.changeHp(-60);      // a wound, as a fight leaves it
        Emulator.openRing();
        Emulator.ringChoose(1, 11);
        Emulator.key(-2);        // the items, sorted: 金疮药 first though it came into the bag last
        Emulator.key(-5);        // the members
        Emulator.key(-5);        // 姜清
        assertEquals("姜清精加50", Emulator.readMessage());
        assertEquals(45 + 50, hero.getHp());
        // Row 10 held three before this use.
        assertEquals(3 - 1, count(10));

        // on a full pool an item is refused and kept: 凝神丹, his shen is full
        Emulator.key(-4);
        Emulator.key(-5);
        Emulator.key(-5);
        assertEquals("姜清神上限满,不能使用", Emulator.readMessage());
        assertEquals(2, count(11));
        // a revive is not for the field
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-5);
        assertEquals("当前无法使用", Emulator.readMessage());
        assertEquals(1, count(13));
        // three levels (HP and MP refilled); the spent stack leaves the list, the next item takes its place
        Emulator.key(-4);
        Emulator.key(-5);
        Emulator.key(-5);
        assertEquals("人物等级提升3级", Emulator.readMessage());
        assertEquals(4, hero.getLevel());
        assertEquals(hero.getMaxHp(), hero.getHp());
        // No move: the spent stack is gone, so the cursor already stands on the next item.
        Emulator.key(-5);
        Emulator.key(-5);
        assertEquals("开启双倍经验", Emulator.readMessage());
        assertTrue(MainCanvas.bonusFlag);
        Emulator.key(-5);
        Emulator.key(-5);
        assertEquals("开启不遇敌", Emulator.readMessage());
        assertTrue(MainCanvas.noEncounter);
        assertEquals(10, MainCanvas.noEncounterLeft);
        // Each of these items was a single one and is now spent.
        assertEquals(0, count(14) + count(15) + count(16));
        // Two backs leave the bag and return to the ring.
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitState(10);
    }
}
