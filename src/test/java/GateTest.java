/*
 * At night the gate in column 56 stops the hero at column 55 and shows its price. Pressing * with
 * too few coins changes nothing. With 5 coins it opens the gate, takes 4 coins and finishes the
 * level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateTest extends GameHarness {
    @Test
    public void openedWithEnoughCoinsOnly() throws Exception {
        play();
        enterNight();
        placeHero(54);
        // Waits until the hero is in column 55 but between tiles (scrollX not a multiple of 16),
        // so the next tap pushes against the gate.
        holdUntil(RIGHT, "the gate", () -> heroCol() == 55 && num("scrollX") % 16 != 0);
        tap(RIGHT);
        assertEquals("The gate is closed. Bring 4 coins and press * to open it.", message());
        frames(4);
        assertEquals("the gate stops the hero", 55, heroCol());

        tap(STAR);
        assertEquals("Not enough coins.", message());
        assertEquals(112, tile(20, 56, 1));

        set("coins", (byte) 5);
        tap(STAR);
        assertEquals(113, tile(20, 56, 1));
        assertEquals(1, num("coins"));
        assertTrue(is("levelDone"));
        assertEquals("The gate is open.", message());
    }
}
