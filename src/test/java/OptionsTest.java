/*
 * Options (entry 3) turns sound off. The test then sets the in-memory flag back on and forces
 * state 9 to start again from the splash. The stored off value must be read back, and a second
 * toggle turns sound on both in the game and in the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameHarness {
    @Test
    public void soundOffAndOnKeptAfterARestart() throws Exception {
        toMenu();
        choose(3);
        assertEquals(1, num("menuState"));
        tap(FIRE);
        assertFalse(is("soundOn"));

        set("soundOn", true);
        set("state", (byte) 9);
        waitState(1);
        assertFalse("read back from the record store", is("soundOn"));
        toMenu();
        assertEquals("still in Options", 1, num("menuState"));
        tap(FIRE);
        assertTrue(is("soundOn"));
        assertTrue((Boolean) call("SaveData", "readSoundFlag"));
    }
}
