/*
 * Plays one fight against a monster the party cannot beat, and the tests share it in name order.
 * Setup walks the player down and left, talks, and waits for screen state 6. Test a answers the
 * in-fight offer unpaid and finds the fight unchanged. Test b lets the party fall, reports a paid
 * result and waits for the revival. Test c lets the party fall again, turns the offer down and
 * ends at the title. Test c needs the fight that test b keeps alive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;



import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first stage's second fight actor (石魔, level 10, not to be beaten; its script's block 78 has 0):
 * the fight's purchase offers behind the billing stand-in, then the lost fight ends at the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightLostTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        MainCanvas.instance.keyPressed(-2);
        // Holding the key moves the player until stat 3 reaches 214; the release then stops the
        // walk before the turn.
        Emulator.waitFor("row 13", () -> Emulator.player().getStat(3) >= 214);
        MainCanvas.instance.keyReleased(-2);
        Emulator.key(-3);
        Emulator.key(-5);
        Emulator.readSpeech();
        Emulator.waitState(6);
    }


    /** Strikes on every hero's turn until the purchase prompt opens (the party has fallen). */
    private static void fallen() throws Exception {
        // The cap of 600 ticks makes a fight that never opens the prompt fail the asserts below
        // rather than hang.
        for (int i = 0; i < 600 && !MainCanvas.messageBox.isActive(); i++) {
            GameContext f = Emulator.fight();
            // A command is only sent when a hero is waiting in select state 1, so presses do not
            // land mid-action.
            if (!MainCanvas.messageBox.isActive() && Emulator.fightState() == 2 && f.getHero().selectState == 1) {
                Emulator.fightCommand(0);
                Emulator.key(-5);
            }
            Emulator.ticks(1);
        }
        assertTrue(MainCanvas.messageBox.isActive());
        // Type 3 sets this prompt apart from the in-fight offer of test a, which is type 2.
        assertEquals(3, MainCanvas.messageBox.itemType);
    }

    @Test
    public void a_anUnpaidOneHitKillLeavesTheMonsterStanding() throws Exception {
        BagPanel hero = Emulator.fightTurn();
        int hp = Emulator.fightMonster().getHp();
        // Key code 42 is the MIDP star key, which opens the offer during the fight.
        Emulator.key(42);
        assertTrue(MainCanvas.messageBox.isActive());
        assertEquals(2, MainCanvas.messageBox.itemType);
        // This is the unpaid answer path that PurchaseTest traces on the map: confirm, payment OK
        // with no paid result, confirm, then close.
        Emulator.key(-6);
        Emulator.pressPaymentOk();
        Emulator.key(-6);
        Emulator.key(-7);
        assertFalse(MainCanvas.messageBox.isActive());
        // Two ticks give any pending hit time to land before the HP is compared.
        Emulator.ticks(2);
        assertEquals(hp, Emulator.fightMonster().getHp());
        assertSame(hero, Emulator.fight().getHero());
        assertEquals(1, hero.selectState);
    }

    @Test
    public void b_aPaidRevivalStandsThePartyUpAgain() throws Exception {
        fallen();
        // A paid result reported straight to the box stands in for the billing reply.
        MainCanvas.messageBox.onPurchaseResult(true);
        Emulator.key(-6);
        assertFalse(MainCanvas.messageBox.isActive());
        // Only the first two party slots are checked, the party size of a new game.
        for (int i = 0; i < 2; i++) {
            final Pet p = MainCanvas.heroes[MainCanvas.partyIndices[i]];
            Emulator.waitFor("the revival", () -> !p.isDead() && p.getHp() == p.getMaxHp());
        }
        assertEquals(6, MainCanvas.screenState);
    }

    @Test
    public void c_aLostFightEndsAtTheTitle() throws Exception {
        fallen();
        // Declining the prompt leads to the defeat message rather than a revival.
        Emulator.key(-7);
        assertEquals("战斗失败", Emulator.fightMessage());
        Emulator.key(-5);
        Emulator.waitState(3);
        assertEquals(0, MainCanvas.partySize);
        assertNull(Emulator.field("fightScreen", GameContext.class));
        assertTrue(MainCanvas.scripts.isEmpty());
    }
}
