import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectLevelTest extends GameHarness {
    @Test
    public void startsTheChosenUnlockedLevel() throws Exception {
        call("SaveData", "saveBonus", (byte) 3);
        toMenu();
        choose(2);
        frames(2);
        assertEquals(5, num("menuState"));
        assertEquals(2, num("maxMenuIndex"));
        choose(2);
        waitState(3);
        frames(2);
        assertEquals(3, num("level"));
        assertTrue("from level 3 the hero has the weapon", is("weaponUnlocked"));
        assertEquals(3, ((Object[]) get("enemies")).length);
    }
}
