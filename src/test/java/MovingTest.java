/*
 * Checks movement in level 1. Key 0 moves to layer 2 and back, and the ground height scrollBaseY
 * goes from -192 to -224 and back. Holding right scrolls the view. Up jumps and lands at the base
 * height again. At column 34 the hero climbs the ladder and 3 steps off onto the floor above.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest extends GameHarness {
    @Test
    public void walkJumpClimbAndChangeLayer() throws Exception {
        play();
        tap(KEY_0);
        waitFor("layer 2", () -> num("layer") == 2 && num("playerAction") == 3);
        assertEquals(-224, num("scrollBaseY"));
        tap(KEY_0);
        waitFor("layer 1", () -> num("layer") == 1 && num("playerAction") == 3);
        assertEquals(-192, num("scrollBaseY"));

        int scrollX = num("scrollX");
        // Pressed and released by hand rather than tapped, so right stays held for four whole
        // frames.
        press(RIGHT);
        frames(4);
        release(RIGHT);
        frames(4);
        assertTrue("walked right", num("scrollX") < scrollX);

        tap(UP);
        waitFor("in the air", () -> num("scrollY") > num("scrollBaseY"));
        waitFor("landing", () -> num("scrollY") == num("scrollBaseY") && num("playerAction") == 3);

        placeHero(34);
        holdUntil(UP, "the top of the ladder", () -> num("heroRow") == 9 && num("playerAction") == 4);
        tap(KEY_3);
        waitFor("on the floor above", () -> num("heroRow") == 7 && num("playerAction") == 3);
        // Reads the game's own heroCol field, not the harness's heroCol(), which works it out from
        // the scroll.
        assertEquals(35, num("heroCol"));
    }
}
