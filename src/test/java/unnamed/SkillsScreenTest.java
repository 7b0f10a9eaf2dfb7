package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The skills screen (ring slot 0, ShopScreen3): a hero's skills by category, with the level and the cost
 * from the skill table; a healing skill used from it on a member.
 */
public class SkillsScreenTest {
    @Test
    public void aSkillShowsItsLevelAndIsPaidWithItsCost() throws Exception {
        Emulator.newGame();
        Pet lead = MainCanvas.heroes[0];
        Pet other = MainCanvas.heroes[1];
        // 105 less 60 leaves 45, the base of the check below.
        other.changeHp(-60);     // a wound, as a fight leaves it
        Emulator.openRing();
        Emulator.ringChoose(0, 7);
        Emulator.key(-2);        // 姜清's first category, earth
        Emulator.key(-2);        // its first skill, and its text
        ShopScreen3 screen = Emulator.field("skillsScreen", ShopScreen3.class);
        assertEquals("土灵回春", ((Skill[]) Emulator.get(screen, "skills"))[0].getName());
        // level 1, and the practice it needs for level 2 from its row of the level table
        assertEquals("以土灵之气恢复一个同伴的精。仙术等级 1修炼次数 0/4",
                Emulator.text((ScrollingText) Emulator.get(screen, "messageBox")));
        Emulator.key(-5);        // the members to use it on
        Emulator.key(-2);        // 石敢, the second member
        Emulator.key(-5);
        // 20% of his 105 and 20 at level 1, paid with its cost, 10 of 姜清's qi
        assertEquals("石敢精加41", Emulator.readMessage());
        // 45 + (21 + 20), with 21 being 20% of 105.
        assertEquals(45 + 41, other.getHp());
        assertEquals(100 - 10, lead.getQi());
        // Four backs close the screens and return to state 10.
        for (int i = 0; i < 4; i++) {
            Emulator.key(-7);
        }
        Emulator.waitState(10);
    }
}
