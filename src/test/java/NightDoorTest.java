/*
 * Takes the coin at column 11 and kills the first enemy by day, then goes through the door into
 * the dark night part and back. The day must come back as it was left: coin gone, the coin at
 * column 13 still there, the enemy still down and the kill counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NightDoorTest extends GameHarness {
    @Test
    public void intoTheNightAndBackKeepsWhatWasDone() throws Exception {
        play();
        placeHero(10);
        holdUntil(RIGHT, "a coin", () -> num("coins") == 1);
        // Three takeHit calls bring enemy 0 down; the next line waits until it is gone.
        for (int k = 0; k < 3; k++) {
            hitEnemy(0);
        }
        waitFor("the enemy gone", () -> enemyNum(0, "active") == 0);

        enterNight();
        assertTrue(is("darkMode"));
        assertEquals(21, num("heroRow"));
        assertEquals(1, ((Object[]) get("enemies")).length);
        assertEquals("the door back", 103, tile(20, 9, 1));

        holdUntil(LEFT, "the door back", () -> num("state") == 11);
        waitState(3);
        frames(2);
        assertFalse(is("darkMode"));
        assertEquals("at the day's door", 52, heroCol());
        assertEquals(0, tile(22, 11, 1));
        assertEquals(88, tile(22, 13, 1));
        assertEquals(0, enemyNum(0, "active"));
        assertEquals(1, enemyNum(1, "active"));
        assertEquals(1, num("kills"));
    }
}
