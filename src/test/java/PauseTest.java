import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameHarness {
    @Test
    public void pauseResumeMenuAndContinue() throws Exception {
        play();
        placeHero(12);
        frames(6);
        tap(RIGHT_SOFT);
        assertEquals(0, num("state"));
        assertEquals("Paused", ((String[]) get("texts"))[12]);
        frames(5);
        assertEquals(0, num("state"));
        tap(RIGHT_SOFT);
        assertEquals(3, num("state"));
        frames(6);

        tap(LEFT_SOFT);
        waitState(8);
        assertTrue(is("hasSave"));
        choose(1);
        waitState(3);
        frames(2);
        assertEquals(1, num("level"));
        assertEquals(12, heroCol());
    }
}
