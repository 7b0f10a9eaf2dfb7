package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Party status (ring slot 6, CharacterMenu): the page of twelve stats, each cell with its help from table 1e000000. */
public class PartyStatusTest {
    @Test
    public void theStatPageShowsEachOfTheTwelveStats() throws Exception {
        Emulator.newGame();
        Emulator.openRing();
        Emulator.ringChoose(6, 8);
        CharacterMenu menu = (CharacterMenu) Emulator.get(MainCanvas.instance, "partyStatus");
        // Before any cell is chosen, the popup shows the hero's title. Back shows it again.
        assertEquals("蜀山弟子", Emulator.text((ScrollingText) Emulator.get(menu, "popup")));
        // cell = column * 4 + row: attack, magic, defence, speed; crit, evasion, luck, thunder; wind, water, fire, earth
        String[] stats = {"武攻", "仙攻", "防御", "速度", "暴击", "闪避", "幸运", "雷抗", "风抗", "水抗", "火抗", "土抗"};
        // down the first column, up the second, down the third
        int[] keys = {-2, -2, -2, -2, -4, -1, -1, -1, -4, -2, -2, -2};
        // A column step keeps the row. From cell 3 (column 0, row 3), right goes to 3 + 4 = 7.
        int[] cells = {0, 1, 2, 3, 7, 6, 5, 4, 8, 9, 10, 11};
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(keys[i]);
            String help = Emulator.text((ScrollingText) Emulator.get(menu, "popup"));
            // The help text is the failure message, so a mismatch shows what was read.
            assertTrue(help, help.startsWith(stats[cells[i]] + "："));
        }
        Emulator.key(-7);
        assertEquals("蜀山弟子", Emulator.text((ScrollingText) Emulator.get(menu, "popup")));
        Emulator.key(-7);
        Emulator.waitState(10);
    }
}
