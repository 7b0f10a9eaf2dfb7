package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first stage's fight actor (小妖, level 1: HP 300, defence 10), one fight from its first turn
 * to the map: 姜清 strikes and casts 火球术 (12 MP) until his MP is too low, 石敢 guards, then
 * both strike until the monster falls and the results are paged.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightWonTest {
    /**
     * The party's first hero.
     */
    private static Pet jiang;

    /**
     * The tests continue one fight. a_ strikes first, b_ spends 姜清's MP, and c_ finishes the
     * monster, so the name order matters.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        jiang = MainCanvas.heroes[MainCanvas.partyIndices[0]];
        Emulator.key(-4);
        Emulator.key(-5);
        Emulator.readSpeech();
        Emulator.waitState(6);
    }

    /** Strikes the first standing monster and returns the HP it lost. */
    private static int strike() throws Exception {
        final Character monster = Emulator.fightMonster();
        final int hp = monster.getHp();
        Emulator.fightCommand(0);
        Emulator.key(-5);
        // This waits for the HP to drop, so the strike must take at least 1 HP.
        Emulator.waitFor("the hit", () -> monster.getHp() < hp);
        return hp - monster.getHp();
    }

    /** Opens the skill menu and waits until it takes keys. */
    private static BattleMenu skills() throws Exception {
        Emulator.fightCommand(1);
        final BattleMenu menu = (BattleMenu) Emulator.get(Emulator.fight(), "menu");
        // State 1 is the point where the menu takes keys; a key sent earlier is lost.
        Emulator.waitFor("the skill menu", () -> menu.getState() == 1);
        return menu;
    }

    /** Waits for 姜清's turn; 石敢's turns in between cast 金刚护体 on the party. */
    private static BagPanel jiangsTurn() throws Exception {
        BagPanel hero;
        // 石敢's turns go to his first skill, which deals no damage. That keeps the monster's HP and
        // the damage checks down to 姜清's actions.
        while ((hero = Emulator.fightTurn()).actor != jiang) {
            skills();
            Emulator.key(-5);
            // A null hero means the guard turn has ended.
            Emulator.waitFor("the guard", () -> Emulator.fight().getHero() == null);
        }
        return hero;
    }

    @Test
    public void a_anAttackTakesAttackLessDefence() throws Exception {
        BagPanel hero = Emulator.fightTurn();
        // 小妖's defence at level 1: column 6 (5) + 1 * column 44 (5)
        assertEquals(10, Emulator.fightMonster().calcArmor());
        // Plain damage is attack minus armour. An attack of 30 against armour 10 takes 20 HP.
        int expected = hero.actor.calcAttack() - Emulator.fightMonster().calcArmor();
        assertEquals(expected, strike());
    }

    @Test
    public void b_aSkillCostsItsMpAndTooLittleMpRefusesIt() throws Exception {
        Skill fire = jiang.getSkill(0x08000000);
        int cost = fire.getCost();
        assertEquals(12, cost);
        while (jiang.getMp() >= cost) {
            jiangsTurn();
            final Character monster = Emulator.fightMonster();
            final int hp = monster.getHp();
            int mp = jiang.getMp();
            // The magic share is divided by 100 before the spell's level minimum is added and the
            // armour taken off. The integer division drops any remainder.
            int expected = jiang.calcMagic() * fire.getScaledValue() / 100 + fire.getMinForLevel() - monster.calcArmor();
            skills();
            Emulator.key(-5);
            // The MP is checked before the spell lands, which shows the 12 MP are spent as the
            // cast is chosen.
            Emulator.key(-5);
            assertEquals(mp - cost, jiang.getMp());
            Emulator.waitFor("the spell", () -> monster.getHp() < hp);
            assertEquals(expected, hp - monster.getHp());
        }
        BagPanel hero = jiangsTurn();
        int mp = jiang.getMp();
        BattleMenu menu = skills();
        Emulator.key(-5);
        // With under 12 MP the cast is refused. The menu stays open, the hero stays in select
        // state 2, and no MP goes.
        assertEquals("神值不够", Emulator.fightMessage());
        assertEquals(1, menu.getState());
        assertEquals(2, hero.selectState);
        assertEquals(mp, jiang.getMp());
        // Back returns the hero to choosing a command (select state 1).
        Emulator.key(-7);
        assertEquals(1, hero.selectState);
        // The strike ends this turn, so c_ starts from the next one.
        strike();
    }

    @Test
    public void c_winningAddsTheRollsOfTheTablesAndTheMapComesBack() throws Exception {
        int coins = MainCanvas.coins;
        int pills = MainCanvas.inventory.totalCount(0x0A000040);
        int salves = MainCanvas.inventory.totalCount(0x0A00003C);
        Pet[] party = {jiang, MainCanvas.heroes[MainCanvas.partyIndices[1]]};
        int[][] before = new int[2][];
        for (int i = 0; i < 2; i++) {
            // Level, experience and experience needed for the next level, per hero.
            before[i] = new int[] {party[i].getLevel(), party[i].getExp(), party[i].getNextExp()};
        }
        // Fight state 3 is the fight's end. Until then, each hero's turn strikes.
        while (Emulator.fightState() != 3) {
            if (Emulator.fightState() == 2 && Emulator.fight().getHero().selectState == 1) {
                strike();
            }
            Emulator.ticks(1);
        }
        // Fire pages the results, up to 60 presses, until the map comes back.
        for (int i = 0; i < 60 && MainCanvas.screenState == 6; i++) {
            Emulator.key(-5);
        }
        Emulator.waitState(4);
        // 小妖 at level 1: coins -1 + 20 + 1 * 5 (the total starts at -1; columns 36/37 and 41/40), drops
        // 妖丹 x1 and 金疮药 x2 (its drop sheet), experience 1 + 1 * 1 (columns 34/35 and 38/39) for each
        // hero, which UnitSnapshot stores ten-fold
        assertEquals(coins + 24, MainCanvas.coins);
        assertEquals(pills + 1, MainCanvas.inventory.totalCount(0x0A000040));
        assertEquals(salves + 2, MainCanvas.inventory.totalCount(0x0A00003C));
        for (int i = 0; i < 2; i++) {
            assertFalse(party[i].isDead());
            // Experience 2 stored ten-fold is 20 per hero.
            int exp = before[i][1] + 10 * 2;
            // A single level-up keeps the remainder. Before 15 and needed 30: 35 reaches 30, so
            // the level rises by 1 and experience becomes 5.
            boolean up = exp >= before[i][2];
            assertEquals(before[i][0] + (up ? 1 : 0), party[i].getLevel());
            assertEquals(up ? exp - before[i][2] : exp, party[i].getExp());
        }
        // 回春术 is learned at level 2 (his learn table)
        assertEquals(jiang.getLevel() >= 2, jiang.hasSkill(0x08000002));
        // The fight's script must finish before the next test class starts a game.
        Emulator.waitFor("the script's end", () -> MainCanvas.scripts.isEmpty());
    }
}
