/*
 * Menu entry 1 runs a demo of level 6 that scrolls the street by itself, then returns to the menu
 * with the level set back to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DemoTest extends GameHarness {
    @Test
    public void playsThenReturnsToTheMenu() throws Exception {
        toMenu();
        choose(1);
        waitState(3);
        assertEquals(6, num("level"));
        int scrollX = num("scrollX");
        waitFor("the demo walking", () -> num("scrollX") < scrollX - 64);
        waitState(8);
        assertEquals(1, num("level"));
    }
}
