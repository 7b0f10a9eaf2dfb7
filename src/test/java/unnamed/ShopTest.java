package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NPC shops of the first stage (block 100): the shopkeeper left of the spawn (shop type 1, the
 * quantity picker) and the smith a tile down on the right (shop type 0); each test starts and ends on
 * the map at the spawn, with the elder's 100 coins and 回春丹 given once.
 */
public class ShopTest {
    private static final int PILL = 0x0A000000;
    private static final int SWORD = 0x0A000001;
    private static final int TOKEN = 0x0A000028;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so the coins and the pill are given once; every test must
        // therefore end on the map at the spawn for the next one.
        Emulator.newGame();
        Emulator.talkToTheElder();
        Emulator.waitFor("the coins", () -> MainCanvas.coins == 100);
    }

    /** Fire facing the shop actor, its speech, then the buy/sell prompt. */
    private static void talk(int direction) throws Exception {
        Emulator.key(direction);
        Emulator.key(-5);
        Emulator.readSpeech();
        Emulator.waitState(15);
    }

    /** The message of a purchase or a sale is up; a key takes it away. */
    private static void dismiss() throws Exception {
        assertFalse(MainCanvas.messageQueue.isDone());
        Emulator.key(-5);
    }

    /** In an open list, moves the cursor to the item with this id. */
    private static void select(Object screen, int id) throws Exception {
        // Presses once per entry above the match, so the cursor must start on the first entry; an
        // id not in the list makes the loop throw.
        Item[] items = (Item[]) Emulator.get(screen, "items");
        int i = 0;
        while (items[i].getId() != id) {
            i++;
        }
        for (; i > 0; i--) {
            Emulator.key(-4);
        }
    }

    /** From the open list of the buy or sell screen, back through the prompt to the map. */
    private static void leave() throws Exception {
        // Two backs reach the buy/sell prompt (state 15), and a third reaches the map (state 4).
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitState(15);
        Emulator.key(-7);
        Emulator.waitState(4);
    }

    @Test
    public void buyingTakesThePriceTimesTheCount() throws Exception {
        talk(-3);
        // Down and fire on the prompt pick its second entry, the buy list (state 16).
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitState(16);
        Emulator.key(-2);
        Emulator.key(-5);
        // After this press the picker stands at 2, so the purchase costs 2 × 20 = 40 coins.
        Emulator.key(-4);
        // Read after the count is set and before the confirming fire.
        int coins = MainCanvas.coins;
        int pills = MainCanvas.inventory.totalCount(PILL);
        Emulator.key(-5);
        dismiss();
        assertEquals(coins - 2 * 20, MainCanvas.coins);
        assertEquals(pills + 2, MainCanvas.inventory.totalCount(PILL));
        // 99 (the most the picker gives) cost more than the coins: refused
        Emulator.key(-5);
        for (int i = 0; i < 10; i++) {
            Emulator.key(-1);
        }
        Emulator.key(-5);
        assertEquals("金钱不足", Emulator.readMessage());
        assertEquals(coins - 2 * 20, MainCanvas.coins);
        assertEquals(pills + 2, MainCanvas.inventory.totalCount(PILL));
        // one with a full bag: refused
        Emulator.key(-7);
        Emulator.key(-5);
        Inventory bag = MainCanvas.inventory;
        // Only the empty ones of the 500 slots are filled, and they are remembered so the restore
        // below leaves the bag's own items.
        boolean[] filled = new boolean[500];
        Item filler = new Item(SWORD);
        for (int i = 0; i < 500; i++) {
            if (bag.slots[i] == null) {
                bag.slots[i] = filler;
                bag.counts[i] = 1;
                filled[i] = true;
            }
        }
        Emulator.key(-5);
        assertEquals("背包空间不足", Emulator.readMessage());
        // The bag is emptied again so the later tests find it as it was.
        for (int i = 0; i < 500; i++) {
            if (filled[i]) {
                bag.slots[i] = null;
                bag.counts[i] = 0;
            }
        }
        assertEquals(coins - 2 * 20, MainCanvas.coins);
        assertEquals(pills + 2, MainCanvas.inventory.totalCount(PILL));
        Emulator.key(-7);
        leave();
    }

    @Test
    public void sellingPaysThePriceAndKeyItemsStay() throws Exception {
        // Goes into the key items' slots, 500 to 519, which the count below walks.
        MainCanvas.inventory.addSpecial(TOKEN);
        talk(-3);
        // Fire on the prompt's first entry opens the sell screen (state 11).
        Emulator.key(-5);
        Emulator.waitState(11);
        Object screen = Emulator.field("inventoryScreen", InventoryScreen.class);
        Emulator.key(-2);
        select(screen, PILL);
        int coins = MainCanvas.coins;
        int pills = MainCanvas.inventory.totalCount(PILL);
        Emulator.key(-5);
        Emulator.key(-5);
        dismiss();
        // the price the sell screen shows (column 5, 20), not column 6
        assertEquals(coins + 20, MainCanvas.coins);
        assertEquals(pills - 1, MainCanvas.inventory.totalCount(PILL));
        // the key items' tab: the token can't be sold
        Emulator.key(-7);
        // Four moves reach the key items' tab.
        for (int i = 0; i < 4; i++) {
            Emulator.key(-4);
        }
        Emulator.key(-2);
        select(screen, TOKEN);
        Emulator.key(-5);
        assertEquals("该物品不可出售", Emulator.readMessage());
        assertEquals(coins + 20, MainCanvas.coins);
        int tokens = 0;
        for (int i = 500; i < 520; i++) {
            Item item = (Item) MainCanvas.inventory.slots[i];
            tokens += item != null && item.getId() == TOKEN ? 1 : 0;
        }
        // Exactly one, so the refused sale left the token in these slots.
        assertEquals(1, tokens);
        leave();
    }

    @Test
    public void atTheSmithFireBuysOneAndEquipmentSellsAtOnce() throws Exception {
        // Held rather than tapped, until the player is a tile down, then released so it stops
        // there.
        MainCanvas.instance.keyPressed(-2);
        Emulator.waitFor("a tile down", () -> Emulator.player().getStat(3) >= 212);
        MainCanvas.instance.keyReleased(-2);
        talk(-4);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitState(16);
        Emulator.key(-2);
        int coins = MainCanvas.coins;
        int swords = MainCanvas.inventory.totalCount(SWORD);
        // At shop type 0 one fire buys one sword for 50, with no picker.
        Emulator.key(-5);
        dismiss();
        assertEquals(coins - 50, MainCanvas.coins);
        assertEquals(swords + 1, MainCanvas.inventory.totalCount(SWORD));
        // Back twice to the prompt, then fire opens the sell screen.
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitState(15);
        Emulator.key(-5);
        Emulator.waitState(11);
        Emulator.key(-4);
        Emulator.key(-2);
        select(Emulator.field("inventoryScreen", InventoryScreen.class), SWORD);
        Emulator.key(-5);
        dismiss();
        // The sale gives back the 50 the sword cost, so the coins are as before the purchase.
        assertEquals(coins, MainCanvas.coins);
        assertEquals(swords, MainCanvas.inventory.totalCount(SWORD));
        leave();
        // Back up to the spawn row so the next test starts where the others expect; the tick lets
        // the release take effect.
        MainCanvas.instance.keyPressed(-1);
        Emulator.waitFor("the spawn", () -> Emulator.player().getStat(3) <= 200);
        MainCanvas.instance.keyReleased(-1);
        Emulator.ticks(1);
    }
}
