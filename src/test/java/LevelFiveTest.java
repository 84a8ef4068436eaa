/*
 * Unlocks five levels, starts level 5 from level select, opens the gate and boards the train. It
 * then checks the completion texts and level 5's share of the score, and that after fire the total
 * of 200 becomes the top high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFiveTest extends GameHarness {
    @Test
    public void gameCompletedSummaryAndEnding() throws Exception {
        call("SaveData", "saveUnlockedLevels", (byte) 5);
        toMenu();
        choose(2);
        choose(4);
        waitState(3);
        assertEquals(5, num("level"));
        set("levelScores", new int[] {10, 20, 30, 40, 0});
        set("totalScore", 100);
        enterNight();
        openTheGate(12);
        assertTrue(is("levelDone"));
        boardTheTrain();
        waitState(15);
        waitFor("the ending lines", () -> num("frameCounter") > 72);
        assertEquals("Game completed!", ((String[]) get("texts"))[22]);
        assertEquals("Well done!", ((String[]) get("menuTexts"))[31]);
        assertEquals("coins left", 100, ((int[]) get("levelScores"))[4]);
        tap(FIRE);
        waitState(8);
        assertEquals(200, ((int[]) call("SaveData", "readHighScores"))[0]);
    }
}
