/*
 * Stores a score of 500 and copies the stored list into the cached highScores array before opening
 * the high-score screen (entry 4). The left soft key there must empty both the cached array and
 * the stored list to five zeros.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest extends GameHarness {
    @Test
    public void shownThenEmptiedByTheReset() throws Exception {
        call("SaveData", "insertScore", 500);
        field("SaveData", "highScores").set(null, call("SaveData", "readHighScores"));
        toMenu();
        choose(4);
        assertEquals(2, num("menuState"));
        assertEquals(500, ((int[]) field("SaveData", "highScores").get(null))[0]);
        tap(LEFT_SOFT);
        assertEquals(0, num("menuState"));
        assertArrayEquals(new int[5], (int[]) field("SaveData", "highScores").get(null));
        assertArrayEquals(new int[5], (int[]) call("SaveData", "readHighScores"));
    }
}
