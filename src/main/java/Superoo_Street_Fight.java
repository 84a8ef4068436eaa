/*
 * MIDlet entry point that publishes itself in a static field and creates the GameCanvas once, on
 * the first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Superoo_Street_Fight extends MIDlet
{
    public static Superoo_Street_Fight instance;
    public GameCanvas game;
    Display display;
    
    public Superoo_Street_Fight() {
        this.display = null;
        this.game = null;
        this.display = Display.getDisplay(this);
    }
    
    public void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
    
    public void pauseApp() {
    }
    
    /**
     * startApp runs again after each resume, so the null check keeps a single canvas; state is set
     * to 9 before the canvas is constructed.
     */
    public void startApp() {
        if (this.game != null) {
            return;
        }
        Superoo_Street_Fight.instance = this;
        GameCanvas.state = 9;
        this.game = new GameCanvas(this.display);
    }
    
}
