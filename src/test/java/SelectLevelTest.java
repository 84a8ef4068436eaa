/*
 * With three levels unlocked, the level list (menu state 5) has indexes 0 to 2, and index 2 starts
 * level 3 with the weapon and three enemies. After the gate and the train, the per-level shares in
 * levelScores must add up to the total score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectLevelTest extends GameHarness {
    @Test
    public void startsTheChosenUnlockedLevel() throws Exception {
        call("SaveData", "saveUnlockedLevels", (byte) 3);
        toMenu();
        choose(2);
        frames(2);
        assertEquals(5, num("menuState"));
        assertEquals(2, num("maxMenuIndex"));
        choose(2);
        waitState(3);
        frames(2);
        assertEquals(3, num("level"));
        assertTrue("from level 3 the hero has the weapon", is("weaponUnlocked"));
        assertEquals(3, ((Object[]) get("enemies")).length);

        set("levelScores", new int[] {10, 20, 0, 0, 0});
        set("totalScore", 30);
        enterNight();
        openTheGate(12);
        boardTheTrain();
        waitState(4);
        int[] shares = (int[]) get("levelScores");
        assertEquals("the shares add up to the total", num("totalScore"), shares[0] + shares[1] + shares[2]);
    }
}
