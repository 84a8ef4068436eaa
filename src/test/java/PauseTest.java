/*
 * The right soft key pauses play (state 0) and resumes it (state 3). A platform pause and start of
 * the app must leave play running. The left soft key opens the menu, which stays up when the
 * canvas is hidden and shown again. Entry 1, with a save, continues level 1 at column 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameHarness {
    @Test
    public void pauseResumeMenuAndContinue() throws Exception {
        play();
        placeHero(12);
        frames(6);
        tap(RIGHT_SOFT);
        assertEquals(0, num("state"));
        assertEquals("Paused", ((String[]) get("texts"))[12]);
        // Five more frames while paused must leave the state at 0.
        frames(5);
        assertEquals(0, num("state"));
        tap(RIGHT_SOFT);
        assertEquals(3, num("state"));
        frames(6);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        frames(6);
        assertEquals("the phone resumes the game where it was", 3, num("state"));

        tap(LEFT_SOFT);
        waitState(8);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Shows a Form over the canvas to hide it, then shows the canvas again. The game must stay
        // in the menu and not jump anywhere else.
        display.setCurrent(new Form("Call"));
        display.setCurrent(canvas);
        frames(2);
        assertEquals("hidden in the menu, the menu stays", 8, num("state"));
        assertTrue(is("hasSave"));
        choose(1);
        waitState(3);
        frames(2);
        assertEquals(1, num("level"));
        assertEquals(12, heroCol());
    }
}
