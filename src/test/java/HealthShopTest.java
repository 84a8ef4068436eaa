/*
 * Under the sign at column 20, * with 3 coins spends 2 of them on a pack. It raises health from 3
 * to 8 and leaves 3 of the 4 packs. A second * with 1 coin left only shows a message.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HealthShopTest extends GameHarness {
    @Test
    public void starUnderTheSignBuysAPack() throws Exception {
        play();
        placeHero(20);
        set("coins", (byte) 3);
        set("health", (byte) 3);
        tap(STAR);
        waitFor("health", () -> num("health") == 8);
        assertEquals(1, num("coins"));
        assertEquals(3, num("healthPacks"));
        waitFor("the pack taken", () -> num("playerAction") == 3);

        tap(STAR);
        assertEquals("Not enough coins.", message());
        assertEquals(8, num("health"));
        assertEquals(3, num("healthPacks"));
    }
}
