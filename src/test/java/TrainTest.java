/*
 * At night, on the road of layer 2, the passing train costs a life. After paying the gate,
 * boarding the train ends level 1 with the results screen. Level 2 is then stored as unlocked and
 * starts, and the level list shows two levels.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrainTest extends GameHarness {
    @Test
    public void boardedAfterTheGateThenTheNextLevel() throws Exception {
        play();
        enterNight();
        tap(KEY_0);
        waitFor("on the road", () -> num("layer") == 2 && num("playerAction") == 3);
        set("frameCounter", 240);
        waitFor("the train", () -> num("state") == 14);
        assertEquals(2, num("lives"));
        waitState(3);

        openTheGate(4);
        assertEquals(113, tile(20, 56, 1));
        boardTheTrain();
        waitState(4);
        waitFor("the results", () -> num("frameCounter") > 26);
        assertEquals("Results", ((String[]) get("texts"))[17]);
        waitState(11);
        waitState(3);
        assertEquals(2, num("level"));
        assertEquals(2, ((Number) call("SaveData", "readUnlockedLevels")).intValue());
        // The first high score stays 0, so the unlocked level, 2, has not been written into the
        // score list.
        assertEquals("no level number among the scores", 0, ((int[]) call("SaveData", "readHighScores"))[0]);

        frames(8);
        tap(LEFT_SOFT);
        waitState(8);
        choose(2);
        frames(2);
        assertEquals(5, num("menuState"));
        assertEquals("levels 1 and 2 listed", 1, num("maxMenuIndex"));
        assertEquals("Harbour Road", ((String[]) get("levelNames"))[1]);
    }
}
