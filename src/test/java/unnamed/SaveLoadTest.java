package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The system menu (ring slot 2, state 13): a save to slot 0 and its overwrite, a load in game
 * (state 19) that brings every saved value back, an empty slot that loads nothing, the sound and
 * help pages, back to the title (state 3), and the title's load (state 18). The tests run in order
 * on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * Item ids of the robe and the elder's gift, and the id of the skill whose progress is saved.
     */
    private static final int ROBE = 0x0A00005A;
    private static final int GIFT = 0x0A000000;
    private static final int SKILL = 0x08000000;
    /**
     * Taken in a_ and checked again by d_'s load, so the tests must run in name order.
     */
    private static int savedY;
    private static int savedHp;
    private static int savedSkills;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
    }

    private static CraftScreen craft() {
        return MainCanvas.craftScreen;
    }

    private static int craftInt(String name) throws Exception {
        return ((Integer) Emulator.get(craft(), name)).intValue();
    }

    private static Pet hero() {
        return MainCanvas.heroes[MainCanvas.partyIndices[0]];
    }

    /** Moves on the system menu to entry n (1 back, 2 save, 3 load, 4 help, 5 sound, 6 title) and opens it. */
    private static void entry(int n) throws Exception {
        // One up or down press per entry until the menu index is n. n must be 1 to 6.
        while (craftInt("menuIndex") != n) {
            Emulator.key(craftInt("menuIndex") < n ? -2 : -1);
        }
        Emulator.key(-5);
    }

    private static void checkSaved() throws Exception {
        assertEquals(0x2D000000, MainCanvas.stageId);
        // The save is made at x 152. Only downward steps follow the elder's talk.
        assertEquals(152, Emulator.player().getStat(2));
        assertEquals(savedY, Emulator.player().getStat(3));
        assertEquals(2, MainCanvas.partySize);
        assertEquals(savedHp, hero().getHp());
        // Level 4 is level 1 plus the pill's three levels.
        assertEquals(4, hero().getLevel());
        assertEquals(savedSkills, hero().skillCount());
        assertArrayEquals(new int[] {2, 3}, hero().getSkill(SKILL).getLevelState());
        assertNotNull(hero().getEquipment(1));
        assertEquals(ROBE, hero().getEquipment(1).getId());
        assertEquals(0, MainCanvas.inventory.totalCount(ROBE));
        assertEquals(1, MainCanvas.inventory.totalCount(GIFT));
        assertEquals(100, MainCanvas.coins);
        assertEquals(30, MainCanvas.points);
        assertTrue(MainCanvas.flags[2]);
        assertEquals(1, MainCanvas.counters[10]);
    }

    @Test
    public void a_saveThenLoadBringsBackEverySavedValue() throws Exception {
        // three levels from the bag's 升仙丹 (its fifth item)
        Emulator.openRing();
        Emulator.ringChoose(1, 11);
        // Down into the item grid, then four rights to the fifth item. Two fire presses use it.
        Emulator.key(-2);
        for (int i = 0; i < 4; i++) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
        Emulator.key(-5);
        assertEquals("人物等级提升3级", Emulator.readMessage());
        assertEquals(4, hero().getLevel());
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitState(10);
        Emulator.key(-7);
        Emulator.waitState(4);
        // the elder's gift and question: a bag count, coins, flag 2 and counter 10
        Emulator.talkToTheElder();
        Emulator.waitToasts();
        // Three steps down keep y between 200 and the wall at 236, so the load's y can be told
        // from the wall's.
        Emulator.hold(-2, 3);
        savedY = Emulator.player().getStat(3);
        assertTrue(savedY > 200 && savedY < 236);
        // no plain game path gives 元宝 (a purchase), the robe or a skill's progress (fights); a wound,
        // as a fight leaves it
        MainCanvas.points = 30;
        MainCanvas.inventory.addItem(new Item(ROBE));
        hero().getSkill(SKILL).setLevelState(new int[] {2, 3});
        savedSkills = hero().skillCount();
        // A wound of 30 HP.
        hero().changeHp(-30);
        savedHp = hero().getHp();
        // the robe through the equipment screen: 姜清's slots, the one after the weapon
        Emulator.openRing();
        Emulator.ringChoose(3, 9);
        Emulator.key(-2);
        Emulator.key(-4);
        Emulator.key(-5);
        Emulator.key(-5);
        assertEquals(ROBE, hero().getEquipment(1).getId());
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitState(10);

        Emulator.ringChoose(2, 13);
        entry(2);
        // Slot 0 is empty before the first save.
        assertNull(((int[][]) Emulator.get(craft(), "saveSlotInfo"))[0]);
        // with slot 2 chosen by key, a tap on slot 0 only chooses it (slip S13)
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.touch(120, 90);
        assertEquals(0, craft().getSlotIndex());
        // The tap only chose slot 0: slot 2 is still empty and no message came.
        assertNull(MainCanvas.readSlotStats(2));
        assertNull(Emulator.readMessage());
        Emulator.key(-5);
        // the slot list shows the date and the map's name
        int[] date = ((int[][]) Emulator.get(craft(), "saveSlotInfo"))[0];
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), date[0]);
        // Calendar months start at 0, so the saved month is one higher.
        assertEquals(now.get(Calendar.MONTH) + 1, date[1]);
        assertEquals("锁妖塔一层", ((String[]) Emulator.get(craft(), "slotLabels"))[0]);
        assertEquals("存档完毕", Emulator.readMessage());
        // a full slot asks before it is overwritten
        Emulator.key(-5);
        assertTrue(((Boolean) Emulator.get(craft(), "confirmOpen")).booleanValue());
        assertTrue(((String) Emulator.get(craft(), "confirmMessage")).endsWith("确定覆盖存档"));
        // Fire on the overwrite question saves again.
        Emulator.key(-5);
        assertEquals("存档完毕", Emulator.readMessage());
        Emulator.key(-7);
        Emulator.key(-7);
        Emulator.waitState(10);
        Emulator.key(-7);
        Emulator.waitState(4);

        // Down to the wall at y 236, then every saved value is changed. The load must bring back
        // each one.
        Emulator.hold(-2, 12);
        assertEquals(236, Emulator.player().getStat(3));
        hero().changeHp(10);
        hero().setLevel(9);
        hero().getSkill(SKILL).setLevelState(new int[] {1, 0});
        hero().unequip(1, true);
        MainCanvas.inventory.removeCount(GIFT, 1);
        MainCanvas.coins = 5;
        MainCanvas.points = 0;
        MainCanvas.flags[2] = false;
        MainCanvas.counters[10] = 0;

        Emulator.openRing();
        Emulator.ringChoose(2, 13);
        entry(3);
        // slot 1 is empty: it says so and loads nothing
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals("无存档读取", Emulator.readMessage());
        assertEquals(13, MainCanvas.screenState);
        assertEquals(5, MainCanvas.coins);
        assertEquals(236, Emulator.player().getStat(3));
        // Up to slot 0, then fire to load and fire to confirm.
        Emulator.key(-1);
        Emulator.key(-5);
        Emulator.key(-5);
        // The load is over only with the map shown, no scripts left and the loading screen gone.
        Emulator.waitFor("the load", () -> MainCanvas.screenState == 4 && MainCanvas.scripts.isEmpty()
                && !MainCanvas.loadingShown);
        checkSaved();
    }

    @Test
    public void b_soundAndHelp() throws Exception {
        Emulator.openRing();
        Emulator.ringChoose(2, 13);
        entry(5);
        // Volume starts at 0.
        assertEquals(0, MainCanvas.volume);
        Emulator.key(-4);
        Emulator.key(-4);
        // Each right raises the volume by one.
        assertEquals(2, MainCanvas.volume);
        Emulator.key(-3);
        Emulator.key(-3);
        Emulator.key(-3);
        // Left stops at 0: three steps down from 2 end at 0.
        assertEquals(0, MainCanvas.volume);
        Emulator.key(-7);
        entry(4);
        // Help is screen 4, and its text has at least one line.
        assertEquals(4, craftInt("screen"));
        assertTrue(craftInt("totalLines") > 0);
        Emulator.key(-7);
        assertEquals(0, craftInt("screen"));
        Emulator.key(-7);
        Emulator.waitState(10);
        Emulator.key(-7);
        Emulator.waitState(4);
        // the save screen opened on the map with key 0: the touch back returns to the map
        Emulator.key(48);
        Emulator.waitState(13);
        assertEquals(2, craftInt("screen"));
        // Opened that way, the touch back goes to the map, not the ring.
        Emulator.touch(220, 310);
        Emulator.waitState(4);
    }

    @Test
    public void c_backToTheTitle() throws Exception {
        // With sound on, d_'s load must start the map's music.
        MainCanvas.volume = 3;   // sound on: the map's music starts
        Emulator.openRing();
        Emulator.ringChoose(2, 13);
        entry(6);
        assertEquals(13, MainCanvas.screenState);
        // Entry 6 asks first; fire goes to the title.
        Emulator.key(-5);
        Emulator.waitState(3);
    }

    @Test
    public void d_theTitleLoadContinuesTheSave() throws Exception {
        // as after a restart of the MIDlet, the images the load steps give the map are not loaded
        for (String name : new String[] {"cornerImageLeft", "cornerImageRight", "portraitSprite", "portraitSprite2"}) {
            // The private statics are cleared by reflection, so the title's load must reload these
            // images itself.
            Field f = MainCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        TitleTest.open(2);
        Emulator.key(-2);
        Emulator.key(-5);
        // An empty slot leaves the title in state 3.
        assertEquals(3, MainCanvas.screenState);
        assertEquals("无存档读取", Emulator.readMessage());
        // with slot 1 chosen, a tap on slot 0 only chooses it (slip S13)
        MenuScreen title = Emulator.field("titleScreen", MenuScreen.class);
        Emulator.touch(120, 90);
        assertEquals(0, ((Integer) Emulator.get(title, "saveIndex")).intValue());
        // The tap opened no dialog.
        assertFalse(((Boolean) Emulator.get(title, "dialogOpen")).booleanValue());
        Emulator.key(-5);
        // Fire loads slot 0, fire confirms.
        Emulator.key(-5);
        Emulator.waitFor("the load", () -> MainCanvas.screenState == 4 && MainCanvas.scripts.isEmpty()
                && !MainCanvas.loadingShown);
        checkSaved();
        assertNotNull(MainCanvas.bgm);
        assertNotNull(Emulator.field("cornerImageLeft", Image.class));
        assertNotNull(Emulator.field("cornerImageRight", Image.class));
        assertNotNull(MainCanvas.portraitSprite);
        assertNotNull(MainCanvas.portraitSprite2);
    }
}
