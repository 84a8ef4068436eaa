/*
 * Moves the menu highlight up once and presses fire. The test passes once the emulator's current
 * MIDlet is no longer the one that was started.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void exitEndsTheMIDlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        toMenu();
        tap(UP);
        press(FIRE);
        waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
