/*
 * Menu entry 5 opens the instructions and entry 6 opens the about screen. In the instructions,
 * scrolling down makes menuIndex negative. The right soft key returns to the main menu each time
 * and keeps the highlight on the entry chosen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest extends GameHarness {
    @Test
    public void helpScrollsAndAboutShows() throws Exception {
        toMenu();
        choose(5);
        assertEquals(4, num("menuState"));
        String[] menuTexts = (String[]) get("menuTexts");
        assertEquals("Instructions", menuTexts[40]);
        // With n texts, scrolling stops at -(n - 56). The loop taps two more times than that, so
        // the last two taps check the stop.
        int last = -(menuTexts.length - 56);
        for (int k = 0; k < -last + 2; k++) {
            tap(DOWN);
        }
        assertEquals("scrolled to the last line", last, num("menuIndex"));
        tap(UP);
        assertEquals(last + 1, num("menuIndex"));
        tap(RIGHT_SOFT);
        assertEquals(0, num("menuState"));

        choose(6);
        assertEquals(3, num("menuState"));
        assertEquals("Superoo Street Fight", menuTexts[18]);
        tap(RIGHT_SOFT);
        assertEquals(0, num("menuState"));
        assertEquals(6, num("menuIndex"));
    }
}
