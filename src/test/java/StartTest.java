/*
 * From launch, waits for state 1 after the splash, where nextState 9 shows it came from the first
 * splash, and checks that 12 sounds were loaded. The left soft key then opens the main menu with
 * Play as the first entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void bothSplashScreensThenTheMenu() throws Exception {
        waitState(1);
        assertEquals("came from the first splash", 9, num("nextState"));
        assertEquals(12, ((Object[]) get("sounds")).length);
        tap(LEFT_SOFT);
        waitState(8);
        frames(2);
        assertEquals(0, num("menuState"));
        assertEquals("Play", ((String[]) get("menuTexts"))[0]);
    }
}
