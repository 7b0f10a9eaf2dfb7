package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The forge (state 5, ring slot 4): a craft from a recipe and a soul cast, each spending what it takes. */
public class ForgeTest {
    /**
     * Item ids of the recipe's materials, its plan, the sword it makes and the soul stone.
     */
    private static final int ORE = 0x0A000019, COAL = 0x0A00001A, HIDE = 0x0A00001B, PLAN = 0x0A00001C,
            SWORD = 0x0A00001D, SOUL = 0x0A00001E;

    private static int count(int id) {
        return MainCanvas.inventory.totalCount(id);
    }

    /** In the open item picker (a grid), moves right to the entry with the given id and takes it. */
    private static void pick(ForgeScreen forge, int id) throws Exception {
        Item[] list = (Item[]) Emulator.get(forge, "itemList");
        int at = 0;
        // The id must be in the picker's list; otherwise the search runs past the array's end.
        while (list[at].getId() != id) {
            at++;
        }
        // One right press per entry before the wanted one.
        for (int i = 0; i < at; i++) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
    }

    private static void run() throws Exception {
        Emulator.key(-5);
        // Sub-state 0 means the run is over. The toasts are waited out so they take none of the
        // next keys.
        Emulator.waitFor("the run", () -> ForgeScreen.subState == 0);
        Emulator.waitToasts();
    }

    @Test
    public void craftAndSoulCastSpendTheirMaterials() throws Exception {
        Emulator.newGame();
        Emulator.openRing();
        Emulator.ringChoose(4, 5);
        ForgeScreen forge = Emulator.field("forgeScreen", ForgeScreen.class);
        assertEquals(0, ForgeScreen.stage);

        // craft: the plan (recipe row 0: 2 ore, 1 coal, 1 hide, chance 100) in the base slot, then "once"
        Emulator.key(-2);
        Emulator.key(-5);
        pick(forge, PLAN);
        Emulator.key(-2);
        Emulator.key(-2);
        run();
        // The recipe took 2 ore, 1 coal and 1 hide, and gave one sword.
        assertEquals(1, count(ORE));
        assertEquals(1, count(COAL));
        assertEquals(0, count(HIDE));
        assertEquals(1, count(PLAN));
        assertEquals(1, count(SWORD));
        // no hide left: a second run is refused and spends nothing
        Emulator.key(-5);
        assertEquals("材料不足", Emulator.readMessage());
        // A refused run goes back to sub-state 0 at once and spends nothing.
        assertEquals(0, ForgeScreen.subState);
        assertEquals(1, count(ORE));
        assertEquals(1, count(SWORD));

        // soul cast (the second tab): the soul stone onto the new sword
        Emulator.key(-7);
        Emulator.key(-5);
        Emulator.key(-4);
        Emulator.key(-2);
        // Stage 1 is the soul-cast tab.
        assertEquals(1, ForgeScreen.stage);
        Emulator.key(-5);
        pick(forge, SOUL);
        Emulator.key(-2);
        Emulator.key(-5);
        pick(forge, SWORD);
        Emulator.key(-2);
        run();
        // Slot 1 holds the cast result.
        Item cast = forge.getSlots()[1];
        assertEquals(SWORD, cast.getBaseId());
        assertEquals(1, cast.getSoulForged());
        assertEquals(1, cast.getSoulPropertyType());
        assertEquals(8, cast.getSoulPropertyValue());
        assertEquals(12, cast.getAttack());
        assertEquals(0, count(SOUL));
        // Both the stone and the bare sword are used up. The cast sword is a new item put into the
        // bag.
        assertEquals(0, count(SWORD));
        assertTrue(Arrays.asList(MainCanvas.inventory.slots).contains(cast));
        // worn, its soul property (attack +8) counts with its own attack
        Pet hero = MainCanvas.heroes[0];
        int attack = hero.calcAttack();
        hero.equip(cast, false);
        // Worn attack counts four-fold: (12 + 8) * 4 = 80 more.
        assertEquals(attack + (12 + 8) * 4, hero.calcAttack());

        Emulator.key(-7);
        Emulator.key(-5);
        Emulator.key(-7);
        // Three back steps leave the forge for the ring (state 10).
        Emulator.waitState(10);
    }
}
