/*
 * Walking right from column 52 goes through state 12 into the east part, which has one enemy and
 * puts the hero at column 8. Walking left goes through state 13 back to four enemies and the day's
 * tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EastPartTest extends GameHarness {
    @Test
    public void rightAtColumn56AndBackAtColumn6() throws Exception {
        play();
        placeHero(52);
        holdUntil(RIGHT, "the east part", () -> num("state") == 12);
        waitState(3);
        frames(2);
        assertTrue(is("eastPart"));
        assertEquals(8, heroCol());
        assertEquals(1, ((Object[]) get("enemies")).length);
        assertEquals(88, tile(22, 12, 1));

        holdUntil(LEFT, "the way back", () -> num("state") == 13);
        waitState(3);
        frames(2);
        assertFalse(is("eastPart"));
        assertEquals(4, ((Object[]) get("enemies")).length);
        assertEquals(88, tile(22, 13, 1));
        assertEquals(82, tile(21, 50, 1));
    }
}
