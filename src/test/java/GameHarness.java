/*
 * Runs the game on MicroEmulator's headless device so tests can drive it step by step and read its
 * private state. The static block prepares the device once per JVM. Each constructor then resets
 * the game's statics and builds the midlet and its canvas. It stops and joins the canvas's own
 * thread, calls initWorld itself and sets running back to true. After that, only this harness
 * advances the game: tick runs one loop pass, and every key and pointer helper ends in a tick. The
 * reflection helpers field, get, set, worldField and read reach the private fields that the tests
 * check.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the program in MicroEmulator's headless device, as org.microemu.app.Headless does, with
 * the record store in memory. The canvas's own thread is stopped before it builds the world; the
 * harness then builds it and runs the loop's steps (action, update, paint) one tick at a time.
 */
public class GameHarness {

    /**
     * Set only after the device is initialised, so later harnesses in the same JVM skip the setup;
     * the method is synchronized so two callers cannot both run it.
     */
    private static boolean deviceReady;

    public final GameMIDlet midlet;
    public final GameView view;
    public final World world;
    /**
     * paint draws into this off-screen image, so nothing is shown, but every paint path still runs
     * each tick.
     */
    private final Graphics graphics = Image.createImage(176, 220).getGraphics();

    static {
        setUpDevice();
    }

    public static synchronized void setUpDevice() {
        if (deviceReady) {
            return;
        }
        try {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, so it is read by reflection; the
            // "--rms memory" parameters make record stores live in memory.
            Common emulator = (Common) field(Headless.class, "emulator").get(headless);
            ArrayList params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        deviceReady = true;
    }

    /** A fresh program on a phone with no saves. */
    public GameHarness() {
        this(false);
    }

    /** A fresh program: statics as at start; keepStore keeps the record store earlier runs wrote. */
    public GameHarness(boolean keepStore) {
        // Deleting the store gives a phone with no saves; when the store does not exist yet, the
        // RecordStoreException is ignored.
        try {
            if (!keepStore) {
                try {
                    RecordStore.deleteRecordStore("test_db");
                } catch (RecordStoreException e) {
                    // none yet
                }
            }
            // Runs before the midlet and view are created, so they start from the start-of-program
            // values rather than from whatever an earlier test left.
            resetStatics();
            midlet = new GameMIDlet();
            MIDletBridge.setCurrentMIDlet(midlet);
            view = new GameView(midlet);
            set("running", Boolean.FALSE);
            // With running cleared, join waits until the canvas's thread has ended; from here on
            // only the harness calls into the view, so ticks are deterministic.
            Thread thread = (Thread) get("gameThread");
            thread.join();
            Method initWorld = GameView.class.getDeclaredMethod("initWorld");
            initWorld.setAccessible(true);
            set("started", Boolean.TRUE);
            initWorld.invoke(view);
            world = (World) get("world");
            set("running", Boolean.TRUE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Statics outlive a test within the JVM; the arrays are replaced, not cleared, so saves and
     * level progress from an earlier harness cannot leak in.
     */
    private static void resetStatics() {
        GameConfig.saveData = new byte[8][];
        Progress.levels = new int[15][3];
        GameConfig.currentScreen = 0;
        GameConfig.previousScreen = 0;
        GameConfig.gameSuspended = false;
        GameConfig.questMode = false;
        GameConfig.tutorialMode = false;
        GameConfig.resumeGame = false;
        GameConfig.newUnlock = false;
        GameConfig.gameLevel = 0;
        GameConfig.difficulty = 0;
        GameConfig.renderEnabled = true;
        GameConfig.yieldWhenFast = false;
        Popups.instance.active = false;
    }

    /** One pass of GameView's loop: the pending action, the update, a paint. */
    public void tick() {
        // Zero means no action; the action is cleared after it is handled so it is applied only
        // once.
        if (view.pendingAction != 0) {
            view.handleAction(view.pendingAction);
            view.pendingAction = 0;
        }
        view.updateGame();
        // Reset after each update, so every tick starts with the timer at zero however the update
        // changed it.
        try {
            set("keyRepeatTimer", new Integer(0));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        view.paint(graphics);
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    /** A phone key, then a tick to handle it. */
    public void key(int keyCode) {
        view.keyPressed(keyCode);
        tick();
    }

    public void fire() {
        key(keyFor(Canvas.FIRE));
    }

    public void up() {
        key(keyFor(Canvas.UP));
    }

    public void down() {
        key(keyFor(Canvas.DOWN));
    }

    public void left() {
        key(keyFor(Canvas.LEFT));
    }

    public void right() {
        key(keyFor(Canvas.RIGHT));
    }

    public void leftSoftKey() {
        key(-6);
    }

    public void rightSoftKey() {
        key(-7);
    }

    /**
     * Maps a Canvas game action such as FIRE to this device's key code, so the helpers press
     * whatever key the device binds to it.
     */
    public int keyFor(int gameAction) {
        return view.getKeyCode(gameAction);
    }

    public void tap(int x, int y) {
        view.pointerPressed(x, y);
        view.pointerReleased(x, y);
        tick();
    }

    /**
     * Press and release at different points with no move events between them; tap is the same call
     * with both points equal.
     */
    public void drag(int x1, int y1, int x2, int y2) {
        view.pointerPressed(x1, y1);
        view.pointerReleased(x2, y2);
        tick();
    }

    /** Ticks until the screen shown is the given one, at most n. */
    public void ticksUntilScreen(int screen, int n) {
        // Stops as soon as the screen is shown; if it never is, it returns after n ticks without
        // failing, so the caller must assert.
        for (int i = 0; i < n && shownScreen() != screen; i++) {
            tick();
        }
    }

    public int shownScreen() {
        try {
            return ((Integer) field(World.class, "shown").get(world)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object worldField(String name) {
        try {
            return field(World.class, name).get(world);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object get(String name) throws Exception {
        return field(GameView.class, name).get(view);
    }

    public void set(String name, Object value) throws Exception {
        field(GameView.class, name).set(view, value);
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones; an
     * unknown name throws NoSuchFieldException.
     */
    public static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A private field of any object, for the game's own state. */
    public static Object read(Object target, String name) {
        try {
            // Uses the runtime class, so the field must be declared on the object's own class, not
            // on a superclass.
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
