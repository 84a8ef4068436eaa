/*
 * Walking right from column 10 takes the coin at column 11. Walking right from column 22 clears
 * the items at columns 24 and 26, which leaves 4 lives, the weapon unlocked and a message about
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickUpTest extends GameHarness {
    @Test
    public void coinExtraLifeAndWeapon() throws Exception {
        play();
        placeHero(10);
        holdUntil(RIGHT, "a coin", () -> num("coins") == 1);
        assertEquals(0, tile(22, 11, 1));

        placeHero(22);
        holdUntil(RIGHT, "the weapon", () -> is("weaponUnlocked"));
        assertEquals(4, num("lives"));
        assertEquals(0, tile(22, 24, 1));
        assertEquals(0, tile(22, 26, 1));
        assertTrue(message(), message().startsWith("You found the weapon!"));
    }
}
