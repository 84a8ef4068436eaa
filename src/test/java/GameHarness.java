import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window (Headless, record store in memory, so each
 * test class, run in a JVM of its own, starts with an empty one), presses the phone's keys and
 * reads the game back through the class loader that loaded it.
 */
public abstract class GameHarness {
    /**
     * Key codes as MicroEmulator hands them to the canvas: negative for the soft and navigation
     * keys, and the character codes for the digits and *.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_0 = 48, KEY_3 = 51, STAR = 42;
    static ClassLoader loader;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // The argument names the MIDlet class to start.
        Headless.main(new String[] {"Superoo_Street_Fight"});
        // Game classes must be reached through this loader; loading them by name from the test's
        // own loader would give separate classes with separate statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Object owner(Field f) throws Exception {
        // Static fields are read with a null receiver; the others are read on the canvas held in
        // GameCanvas.instance.
        return Modifier.isStatic(f.getModifiers()) ? null : field("GameCanvas", "instance").get(null);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of GameCanvas, static or of the canvas on the screen. */
    static Object get(String name) throws Exception {
        Field f = field("GameCanvas", name);
        return f.get(owner(f));
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) throws Exception {
        return (Boolean) get(name);
    }

    /**
     * Field.set does not narrow, so a byte field needs a byte value, which is why callers cast
     * with (byte).
     */
    static void set(String name, Object value) throws Exception {
        Field f = field("GameCanvas", name);
        f.set(owner(f), value);
    }

    /** Calls a method of GameCanvas (on the canvas on the screen) or a static one of another class. */
    static Object call(String cls, String name, Object... args) throws Exception {
        Object target = cls.equals("GameCanvas") ? field("GameCanvas", "instance").get(null) : null;
        return invoke(loader.loadClass(cls), target, name, args);
    }

    static Object invoke(Class<?> cls, Object target, String name, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            // Matched by name and argument count only, so with two overloads of the same arity the
            // first one getDeclaredMethods gives is called. Method.invoke does not narrow either,
            // so a byte parameter needs a Byte.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A row is 64 columns of 3 layers, 192 bytes. For example, tile(22, 36, 1) is byte 22*192 +
     * 36*3 + 1 = 4333. Values come back as signed bytes.
     */
    static int tile(int row, int col, int layer) throws Exception {
        return ((byte[]) get("tileMap"))[row * 192 + col * 3 + layer];
    }

    static void setTile(int row, int col, int layer, int value) throws Exception {
        ((byte[]) get("tileMap"))[row * 192 + col * 3 + layer] = (byte) value;
    }

    static Object enemy(int k) throws Exception {
        return ((Object[]) get("enemies"))[k];
    }

    static int enemyNum(int k, String name) throws Exception {
        Field f = loader.loadClass("Enemy").getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(enemy(k));
        // Boolean fields read as 1 or 0, so tests can compare them as numbers.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void hitEnemy(int k) throws Exception {
        invoke(enemy(k).getClass(), enemy(k), "takeHit");
    }

    static int heroCol() throws Exception {
        // The hero's tile on screen, less the scroll in tiles, plus 1. Division truncates toward
        // zero, so this is exact only when scrollX is a multiple of 16.
        return num("heroX") / 16 - num("scrollX") / 16 + 1;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Every wait gives up after 60 seconds and reports the state and frame it was stuck in.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + num("state") + ", frame " + num("frameCounter"));
            }
            Thread.sleep(1);
        }
    }

    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> num("state") == state);
    }

    /** Lets n frames be painted. */
    static void frames(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            // A frame counts when frameCounter changes, so a test writing frameCounter also ends
            // this wait.
            int frame = num("frameCounter");
            waitFor("a frame", () -> num("frameCounter") != frame);
        }
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Presses and releases a key, as a quick thumb does: the game reads it in the next frame and
     * drops it at that frame's end. MicroEmulator's event thread, which paints the frames, hands
     * the two keys to the game in turn, so once a task queued behind them has run the release has
     * marked the key; the frame that reads it clears that mark as it ends. Then one more frame.
     */
    static void tap(int key) throws Exception {
        press(key);
        release(key);
        CountDownLatch handed = new CountDownLatch(1);
        // This task runs only after the two key events queued before it.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handed::countDown);
        if (!handed.await(60, TimeUnit.SECONDS)) {
            fail("the key was not handed to the game");
        }
        waitFor("a frame to read the key", () -> !is("releasePending"));
        frames(1);
    }

    /** Holds a key down until the condition holds. */
    static void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
        press(key);
        try {
            waitFor(what, condition);
        } finally {
            release(key);
        }
        frames(1);
    }

    static String message() throws Exception {
        // Empty when no text is shown, so a failed comparison prints the text that was actually
        // seen.
        return is("showingText") ? String.join(" ", (String[]) get("messageLines")) : "";
    }

    static void toMenu() throws Exception {
        waitState(1);
        // From state 1, the left soft key opens the menu, which is state 8.
        tap(LEFT_SOFT);
        waitState(8);
    }

    /** Moves the menu's highlight to an entry and selects it. */
    static void choose(int index) throws Exception {
        // At most 8 steps down. If the index is never reached, FIRE still selects whatever is
        // highlighted.
        for (int k = 0; k < 8 && num("menuIndex") != index; k++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    static void play() throws Exception {
        toMenu();
        // FIRE on the first entry shows state 16; a second FIRE goes on to level 1 in state 3.
        tap(FIRE);
        waitState(16);
        tap(FIRE);
        waitState(3);
        frames(3);
    }

    /** Puts the hero on the street of the part in play, in the given tile column. */
    static void placeHero(int col) throws Exception {
        set("heroX", 64);
        set("scrollX", -(col - 5) * 16);
        // heroX 64 is screen tile 4, so heroCol gives 4 + (col - 5) + 1 = col. For example, col 35
        // sets scrollX to -480. Two frames let the game act on the new place.
        frames(2);
    }

    static void enterNight() throws Exception {
        placeHero(49);
        // Walking right from column 49 reaches the door and state 11, the passage into the night.
        holdUntil(RIGHT, "the door", () -> num("state") == 11);
        waitState(3);
        frames(2);
    }

    /** At night: pays the gate with * in front of it, carrying the given coins. */
    static void openTheGate(int coins) throws Exception {
        placeHero(55);
        set("coins", (byte) coins);
        tap(STAR);
    }

    /** At night: lets the train come and presses 0 while it passes. */
    static void boardTheTrain() throws Exception {
        set("frameCounter", 240);
        waitFor("the train", () -> is("trainPassing"));
        tap(KEY_0);
    }
}
