import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game in MicroEmulator, headless: starts the MIDlet CamelotFreeTrial in its own class loader,
 * presses keys as a player does and reads the game's state.
 */
final class Phone {
    /**
     * Negative codes for the soft keys and the joystick, passed as they are to keyPressed. The
     * number keys use the Canvas constants at the bottom.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * One emulator serves every test in the JVM. Later starts only destroy the running MIDlet and
     * launch it again.
     */
    private static Common emulator;
    final Object midlet;

    private Phone(Object midlet) {
        this.midlet = midlet;
    }

    /** Starts the game; with fresh storage the record stores are emptied first. */
    static Phone start(boolean freshStorage) throws Exception {
        if (emulator == null) {
            // Headless builds its emulator in the constructor but keeps it private, so it is read
            // by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            // "--rms memory" keeps the record stores in memory. They outlive a restart within this
            // JVM until deleteStores empties them.
            emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "CamelotFreeTrial")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } else if (MIDletBridge.getMIDletAccess() != null) {
            // Destroys the running MIDlet before the next one starts.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        if (freshStorage) {
            ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
        }
        emulator.initMIDlet(true);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and answers the startup: the first language, the sound prompt, the intro. */
    static Phone toMainMenu(boolean sound) throws Exception {
        // Always starts with fresh storage, which is why the language list comes up first.
        Phone phone = start(true);
        phone.answerLanguage(0);
        phone.answerSound(sound);
        phone.press(FIRE);
        phone.waitFor(() -> phone.scene() == 2 && phone.screen() == 0 && phone.menuLoaded());
        return phone;
    }

    /** From the main menu: Play, a player, a course, and the first hole's overview. */
    void play(int player, int course) throws Exception {
        choose(0);
        waitFor(() -> scene() == 8 && menuLoaded());
        choose(player);
        waitFor(() -> scene() == 9 && menuLoaded());
        choose(course);
        waitFor(() -> screen() == 1 && phase() == 1);
    }

    /** From a hole's overview, fire walks up to the ball to aim. */
    void toAim() throws Exception {
        press(FIRE);
        waitFor(() -> phase() == 2);
    }

    /** CamelotFreeTrial's phase of play: 1 overview, 2 aim, 3 power, 4 swing, 5 roll, 6 sink, 7 cannon, 8 holed, 9 replay. */
    int phase() throws Exception {
        return (Integer) field(midlet, "phase");
    }

    Object game(String name) throws Exception {
        return field(midlet, name);
    }

    void setGame(String name, Object value) throws Exception {
        find(midlet.getClass(), name).set(midlet, value);
    }

    /** Puts the ball at a map point (1024 a tile), rolling at the given speed. */
    void roll(float x, float y, float speedX, float speedY) throws Exception {
        set("CamelotFreeTrial", "ballX", x);
        set("CamelotFreeTrial", "ballY", y);
        set("CamelotFreeTrial", "speedX", speedX);
        set("CamelotFreeTrial", "speedY", speedY);
        // Phase 5 is the roll, so the ball moves from the values set above.
        setGame("phase", 5);
    }

    /** Loads a hole of the current course (0 the first). */
    void hole(int index) throws Exception {
        setGame("hole", index);
        // Phase 0 loads the hole; the overview (phase 1) means it has loaded.
        setGame("phase", 0);
        waitFor(() -> phase() == 1);
    }

    float ball(String axis) throws Exception {
        return (Float) get("CamelotFreeTrial", "ball" + axis);
    }

    /** Picks a row of the language list shown at the first start. */
    void answerLanguage(int row) throws Exception {
        // The language list counts as ready once its left soft key is set.
        waitFor(() -> state() == 1 && softKey(true) != null);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Answers the sound prompt with its soft keys; the intro follows. */
    void answerSound(boolean sound) throws Exception {
        waitFor(() -> state() == 2 && softKey(false) != null);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> state() == 3);
    }

    void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Gives the game time to handle the key before the next press or check.
        Thread.sleep(80);
    }

    /**
     * Sends a repeat without a press or release. Each repeat moves the aim by the same 8 as a
     * press.
     */
    void repeat(int keyCode) throws Exception {
        display().keyRepeated(keyCode);
        Thread.sleep(80);
    }

    /** Presses down until the menu's selected row is the given one, then fire. */
    void choose(int row) throws Exception {
        // Only moves down. If the selection is already past the row, fire lands on the wrong row,
        // so the selection must start at or above it.
        while ((Integer) get("RecordStorage", "selectedRow") < row) {
            press(DOWN);
        }
        press(FIRE);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s. The failure message reports the state, scene, screen
        // and selected row.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting: state " + state() + ", scene " + scene() + ", screen " + screen()
                        + ", row " + get("RecordStorage", "selectedRow"));
            }
        }
    }

    /** GameMIDlet.state: 1 language list, 2 sound prompt, 3 intro, -1 once started. */
    int state() throws Exception {
        return (Integer) field(midlet, "state");
    }

    /** The current menu scene. */
    int scene() throws Exception {
        return (Integer) call("RecordStorage", "getScene");
    }

    /** 0 menu, 1 game, 2 high scores. */
    int screen() throws Exception {
        return (Integer) call("RecordStorage", "getScreen");
    }

    boolean menuLoaded() throws Exception {
        return !(Boolean) get("ScriptScene", "needsLoad");
    }

    /** The panel's title, or null while a screen change has cleared the panel. */
    String title() throws Exception {
        String[] lines = (String[]) get("PopupView", "lines");
        return lines == null ? null : lines[0];
    }

    int register(int index) throws Exception {
        return (Integer) call("RecordStorage", "getRegister", index);
    }

    String string(int id) throws Exception {
        return (String) call("Resources", "getString", id);
    }

    Class<?> type(String name) throws Exception {
        // The game's classes live in the MIDlet's own class loader, so names are resolved through
        // that loader.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String className, String name) throws Exception {
        return field(type(className), null, name);
    }

    void set(String className, String name, Object value) throws Exception {
        Field f = find(type(className), name);
        f.set(null, value);
    }

    Object field(Object target, String name) throws Exception {
        return field(target.getClass(), target, name);
    }

    static Object field(Class<?> type, Object target, String name) throws Exception {
        return find(type, name).get(target);
    }

    /**
     * Walks up the superclasses and takes the first field with the name, so a subclass field hides
     * a superclass field of the same name.
     */
    private static Field find(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    Object call(String className, String name, Object... args) throws Exception {
        return invoke(type(className), null, name, args);
    }

    Object invoke(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    /**
     * Matches by name and argument count only, so between overloads of the same count the first
     * one declared wins. Primitive parameters take boxed arguments.
     */
    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The label of the command on the left (true) or right soft key. */
    String softKey(boolean left) throws Exception {
        // A soft key has no command, and so reads null, until the game sets one.
        Object command = field(field(midlet, "canvas"), left ? "leftCommand" : "rightCommand");
        return command == null ? null : ((javax.microedition.lcdui.Command) command).getLabel();
    }

    boolean musicPlaying() throws Exception {
        return (Boolean) field(field(midlet, "soundPlayer"), "playing");
    }

    boolean destroyed() throws Exception {
        Object thread = field(midlet, "gameThread");
        // Quit counts as done once a quit was requested and the game thread is gone or has ended.
        return (Boolean) field(midlet, "quitRequested") && (thread == null || !((Thread) thread).isAlive());
    }

    static final int KEY_2 = Canvas.KEY_NUM2, KEY_5 = Canvas.KEY_NUM5, KEY_8 = Canvas.KEY_NUM8, POUND = Canvas.KEY_POUND;
}
