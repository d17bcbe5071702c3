import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots the real Main MIDlet once per test JVM inside MicroEmulator without a window
 * (RMS in memory) and drives it through the display with key codes, as a player's keys would.
 */
public final class GameDriver {

    /**
     * Negative codes are the soft and direction keys; typed keys such as '7' or 'u' are passed as
     * their char values.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Collects all of System.err since the boot; locked because game threads write while tests
     * read.
     */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    private static boolean booted;

    private GameDriver() {
    }

    /** Boots the MIDlet with the JAD at jadPath and waits for the first menu (the sound question). */
    public static void boot(String jadPath) throws Exception {
        boot(jadPath, null);
    }

    /**
     * Boots as above. A returning player's records (id, data, id, data, ...) are stored during the
     * splash screens, after the game has set up its record store and before it reads them.
     */
    public static synchronized void boot(String jadPath, Object[] records) throws Exception {
        // Only the first call in a JVM boots; later calls return at once and their records are
        // never stored.
        if (booted) {
            return;
        }
        booted = true;
        // Copies every byte to the old stream as well, so output still shows while being
        // collected.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        // Loads the MIDlet with the system class loader so the tests and the game share statics
        // such as GameEngine.instance.
        Headless.main(new String[] {"--appclassloader", "system", "Main", "--propertiesjad", jadPath});
        if (records != null) {
            // Phase 15 is a splash screen, after the record store is set up and before the game
            // reads it.
            waitForPhase(15, 10000);
            for (int i = 0; i < records.length; i += 2) {
                GameData.saveRecord(((Integer) records[i]).intValue(), (byte[]) records[i + 1]);
            }
        }
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                return GameEngine.instance != null && GameEngine.instance.phase == 5 && GameEngine.instance.menuScreen != null;
            }
        }, 30000);
        waitForIdle();
    }

    /** Boots with settings record 1 and, when score is not negative, the saved score total (record 3). */
    public static void bootWithProgress(byte[] settings, long score) throws Exception {
        // A negative score writes no record 3.
        bootWithProgress(score < 0 ? new Object[] {new Integer(1), settings}
                : new Object[] {new Integer(1), settings, new Integer(3), longBytes(score)});
    }

    /** Boots with the given records (see boot), answers No to sound and waits for the main menu. */
    public static void bootWithProgress(Object[] records) throws Exception {
        boot("target/game.jad", records);
        answerNoToSound();
    }

    /** Answers No to the first start's sound question and waits for the main menu. */
    public static void answerNoToSound() throws Exception {
        press(RIGHT_SOFT);
        waitForPhase(7, 3000);
        waitForIdle();
    }

    public static void boot() throws Exception {
        boot("target/game.jad");
    }

    /** Everything the game printed to System.err since the boot, such as caught stack traces. */
    public static String errors() {
        synchronized (errors) {
            return errors.toString();
        }
    }

    /** Presses and releases a key, then lets the game loop run a few ticks. */
    public static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // Holds the key 60 ms so the game loop sees it down, then waits 250 ms for the game to
        // react.
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** A long as the game stores it: eight big-endian bytes. */
    public static byte[] longBytes(long value) throws java.io.IOException {
        // 200000 gives 00 00 00 00 00 03 0D 40.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(bytes).writeLong(value);
        return bytes.toByteArray();
    }

    /** Holds a key down for millis, as a player walking or climbing does. */
    public static void hold(int keyCode, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Picks Levels in the main menu, then the entry at index, and waits for its briefing. */
    public static void openFromLevelList(int index) throws Exception {
        pick(2);
        pick(index);
        waitForPhase(11, 3000);
    }

    /** Presses the briefing's left key and waits for play to start. */
    public static void startLevel() throws Exception {
        waitForIdle();
        press(LEFT_SOFT);
        waitForPhase(9, 10000);
    }

    /** Types the key sequence 7-8-5-3-2, which wins the level in play. */
    public static void typeWinSequence() throws InterruptedException {
        int[] keys = {'7', '8', '5', '3', '2'};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /** The character that the player controls. */
    public static PlayerCharacter player() {
        GameEngine game = GameEngine.instance;
        // group 2 holds the player characters; selected picks the one under control.
        return (PlayerCharacter) game.groupsByKind[2][game.selected];
    }

    /** Walks right until the controlled character is at x or further, dismissing messages. */
    public static void walkRightTo(int x) throws Exception {
        // At most 60 steps and only while in play (phase 9); steps of 300 ms far away and 60 ms
        // within 30 px, so the player may pass x.
        for (int i = 0; i < 60 && GameEngine.instance.phase == 9 && player().posX < x; i++) {
            if (GameEngine.instance.messageLines != null) {
                press(RIGHT_SOFT);
            }
            hold(RIGHT, x - player().posX > 30 ? 300 : 60);
        }
    }

    /** The message box's text, its wrapped lines joined again. */
    public static String messageText() {
        String text = "";
        // Throws NullPointerException when no message is showing.
        for (int i = 0; i < GameEngine.instance.messageLines.length; i++) {
            text += GameEngine.instance.messageLines[i];
        }
        return text;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        // Polls every 50 ms; the condition throwing ends the wait with that exception.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the engine is in the given phase. */
    public static void waitForPhase(final int phase, long millis) throws Exception {
        waitFor("phase " + phase, new Condition() {
            public boolean holds() {
                return GameEngine.instance.phase == phase;
            }
        }, millis);
    }

    /** What the MIDlet asked of its host: "platformRequest <url>" and "notifyDestroyed". */
    public static final java.util.Vector hostCalls = new java.util.Vector();

    /** Puts a recorder between the MIDlet and MicroEmulator; every call still reaches the host. */
    public static void recordHostCalls() {
        // Every call is forwarded to the real host; only these two names are recorded,
        // platformRequest with its first argument.
        final org.microemu.MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                GameDriver.class.getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            hostCalls.addElement("platformRequest " + args[0]);
                        } else if (m.getName().equals("notifyDestroyed")) {
                            hostCalls.addElement("notifyDestroyed");
                        }
                        return m.invoke(host, args);
                    }
                }));
    }

    /** Moves the list cursor to the item at index with up and down, then picks it with fire. */
    public static void pick(int index) throws Exception {
        // Up to 20 presses towards index; throws when the cursor does not get there.
        for (int i = 0; i < 20 && selected() != index; i++) {
            press(selected() < index ? DOWN : UP);
        }
        if (selected() != index) {
            throw new AssertionError("cursor stays at " + selected());
        }
        press(FIRE);
        // A pick may close the menu for play, so a missing menu also counts as settled.
        settle(true);
    }

    public static int selected() throws Exception {
        return ((Byte) field(GameEngine.instance.menuScreen, "selectedIndex")).intValue();
    }

    /** Waits until the current menu has finished opening or closing. */
    public static void waitForIdle() throws Exception {
        settle(false);
    }

    /** As waitForIdle; with menuMayClose, a screen that closes for play also counts as settled. */
    private static void settle(final boolean menuMayClose) throws Exception {
        Condition idle = new Condition() {
            public boolean holds() throws Exception {
                MenuScreen menu = GameEngine.instance.menuScreen;
                if (menu == null) {
                    return menuMayClose;
                }
                // Idle means menu state 2 with no action pending.
                return ((Byte) field(menu, "state")).byteValue() == 2
                        && !((Boolean) field(menu, "actionPending")).booleanValue();
            }
        };
        // A closing menu is briefly idle before the next screen opens, so idle must last.
        do {
            waitFor("the menu to settle", idle, 5000);
            Thread.sleep(150);
        } while (!idle.holds());
    }

    /** Reads a field of the game's own objects that has no accessor. */
    public static Object field(Object owner, String name) throws Exception {
        // A Class gives static fields. Walks up to the class that declares the name; if none does,
        // getDeclaredField throws NoSuchFieldException.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        while (type.getSuperclass() != null && !hasField(type, name)) {
            type = type.getSuperclass();
        }
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    private static boolean hasField(Class type, String name) {
        java.lang.reflect.Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The submenu that the current MenuScreen shows. */
    public static int submenu() throws Exception {
        return ((Byte) field(GameEngine.instance.menuScreen, "activeSubmenu")).intValue();
    }

    /** Reads record id of the game's record store "RAW". */
    public static byte[] record(int id) throws Exception {
        // Does not create the store; it must exist. Closed after every read.
        RecordStore rs = RecordStore.openRecordStore("RAW", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
