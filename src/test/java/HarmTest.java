/*
 * Checks harm. Standing two columns left of the first enemy lets it attack. With 1 health, walking
 * right on the floor above loses a life and returns the hero to the checkpoint. Losing the last
 * life ends the game with a total score of 100, which is then saved as the top high score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HarmTest extends GameHarness {
    @Test
    public void healthLivesCheckpointAndGameOver() throws Exception {
        play();
        placeHero(enemyNum(0, "posX") / 16 - 2);
        waitFor("the enemy's attack", () -> num("health") < 10);

        placeHero(34);
        holdUntil(UP, "the top of the ladder", () -> num("heroRow") == 9 && num("playerAction") == 4);
        tap(KEY_3);
        waitFor("on the floor above", () -> num("heroRow") == 7 && num("playerAction") == 3);
        set("health", (byte) 1);
        holdUntil(RIGHT, "a life lost", () -> num("state") == 14);
        assertEquals(2, num("lives"));
        waitState(3);
        // placeHero sets scrollX to -(c - 5) * 16 for column c, so -400 is the scroll of column
        // 30.
        assertEquals("back at the checkpoint", -400, num("scrollX"));
        assertEquals(10, num("health"));

        set("lives", (byte) 1);
        set("health", (byte) 1);
        set("coins", (byte) 4);
        placeHero(enemyNum(0, "posX") / 16 - 2);
        waitState(7);
        waitFor("the summary", () -> num("frameCounter") > 22);
        assertEquals("Game over", ((String[]) get("texts"))[23]);
        assertEquals(100, num("totalScore"));
        waitState(8);
        assertEquals(100, ((int[]) call("SaveData", "readHighScores"))[0]);
    }
}
