/*
 * Fire on the menu opens the help screen (state 16), and a second fire shows Loading (state 2).
 * Level 1 then starts with the hero at row 22, column 9, with four enemies, 4 health packs and
 * ground under the hero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest extends GameHarness {
    @Test
    public void helpScreenLoadingThenLevelOne() throws Exception {
        toMenu();
        tap(FIRE);
        waitState(16);
        tap(FIRE);
        waitState(2);
        frames(2);
        assertEquals("Loading", ((String[]) get("texts"))[11]);
        waitState(3);
        frames(3);
        assertEquals(1, num("level"));
        assertEquals(22, num("heroRow"));
        assertEquals(9, num("heroCol"));
        assertEquals(4, ((Object[]) get("enemies")).length);
        assertEquals("health packs: (par 12 - gate 4) / 2", 4, num("healthPacks"));
        assertEquals("the street's ground", 80, tile(23, 9, 1));
    }
}
