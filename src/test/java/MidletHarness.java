import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the real MIDlet once a JVM in MicroEmulator's headless mode and drives
 * it with key codes, waiting for the menu loop on GameCanvas's own thread.
 *
 * <pre>
 * GameCanvas c = MidletHarness.boot();          // splash + loading, until the menu loop runs
 * MidletHarness.press(MidletHarness.DOWN);      // keyPressed/keyReleased, waits for the pass
 * MidletHarness.entryTexts(c.currentScreen);    // what the screen lists
 * </pre>
 */
public final class MidletHarness {

    /** MicroEmulator's key codes, as /l's keyCodes maps them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** Left soft key (F1): the default command, the game menu while playing. */
    public static final int SOFT_LEFT = -6;
    /** Right soft key (F2): the back command, the other soft key while playing. */
    public static final int SOFT_RIGHT = -7, BACK = -7;

    public static final long TIMEOUT_MS = 10000L;
    /** Splash and loading take ~5.5 s by design. */
    public static final long BOOT_TIMEOUT_MS = 30000L;
    /** The jad that process-resources filters into target/, for getAppProperty. */
    public static final String JAD = "target/Program.jad";

    public interface Condition {
        boolean holds();
    }

    private static boolean booted;
    private static GameCanvas canvas;

    private MidletHarness() {
    }

    /** Boots with an empty record store (a first run). Later calls return the same canvas. */
    public static GameCanvas boot() {
        return boot(null);
    }

    /**
     * Boots once a JVM, with record store "op" pre-filled with one record when opRecord is not
     * null (as a store left by an earlier start), and waits for the menu loop. Later calls in the
     * same JVM ignore opRecord and return the canvas of the first boot.
     */
    public static GameCanvas boot(byte[] opRecord) {
        startBoot(opRecord);
        waitForMenu(BOOT_TIMEOUT_MS);
        return canvas;
    }

    /**
     * Starts the MIDlet once a JVM and returns its canvas at once, while the splash and loading
     * run on the canvas's thread (for tests that watch them); waitForMenu then waits for the menus.
     */
    public static synchronized GameCanvas startBoot(byte[] opRecord) {
        if (!booted) {
            booted = true;
            try {
                start(opRecord);
            } catch (Exception e) {
                throw new AssertionError("boot failed: " + e, e);
            }
        }
        return canvas();
    }

    /**
     * Headless.main, split in two so the store can be filled between the emulator's set-up (which
     * makes a fresh memory record store) and the MIDlet's start.
     */
    private static void start(byte[] opRecord) throws Exception {
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        if (new File(JAD).exists()) {
            args.add("--propertiesjad");
            args.add(JAD);
        }
        // The game draws for 176x208.
        args.add("--resizableDevice");
        args.add("176");
        args.add("208");
        args.add("--appclassloader");
        args.add("system");
        args.add("GMIDlet");
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (opRecord != null) {
            RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("op", true);
            rs.addRecord(opRecord, 0, opRecord.length);
            rs.closeRecordStore();
        }
        emulator.initMIDlet(true);
    }

    /** Waits until run is in the menu loop (phase 3) with a screen up. */
    public static GameCanvas waitForMenu(long timeoutMs) {
        waitUntil("the menu loop (phase 3 with a current screen)", timeoutMs, new Condition() {
            public boolean holds() {
                GameCanvas c = findCanvas();
                return c != null && GameCanvas.phase == 3 && c.currentScreen != null;
            }
        });
        return canvas;
    }

    /** The booted canvas (GMIDlet.canvas). */
    public static GameCanvas canvas() {
        GameCanvas c = findCanvas();
        if (c == null) {
            fail("no GameCanvas: boot() first");
        }
        return c;
    }

    public static GMIDlet midlet() {
        return GameCanvas.midlet;
    }

    public static MenuScreen screen() {
        return canvas().currentScreen;
    }

    private static GameCanvas findCanvas() {
        if (canvas == null) {
            try {
                Field f = GMIDlet.class.getDeclaredField("canvas");
                f.setAccessible(true);
                canvas = (GameCanvas) f.get(null);
            } catch (Exception e) {
                throw new AssertionError("GMIDlet.canvas: " + e, e);
            }
        }
        return canvas;
    }

    /**
     * Paints the canvas times times onto an off-screen image, on top of the host's own paints (one
     * a pass of the menu loop), and returns the image. The loading screen's slide into the menus
     * (state -1 to 2) and the menu sprite's animation advance on paint.
     */
    public static javax.microedition.lcdui.Image paint(int times) {
        GameCanvas c = canvas();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(c.getWidth(), c.getHeight());
        for (int i = 0; i < times; i++) {
            c.paint(image.getGraphics());
        }
        return image;
    }

    /**
     * Runs draw with GMIDlet.graphics on a fresh 176x208 image while the menu loop waits in its
     * waitLock (held here, so no paint of the loop's runs meanwhile), and returns the image.
     */
    public static javax.microedition.lcdui.Image drawWhileIdle(Runnable draw) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        Object lock = GameDriver.field(canvas(), "waitLock");
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (lock) {
                if (loopIdle()) {
                    GMIDlet.graphics = image.getGraphics();
                    draw.run();
                    return image;
                }
            }
            Thread.yield();
        }
        throw new AssertionError("the menu loop never waited");
    }

    /**
     * Presses and releases the key, then waits until the menu loop has taken it and finished that
     * pass (its thread back in the loop's wait), or the game thread has ended.
     */
    public static void press(int code) {
        final GameCanvas c = canvas();
        c.keyPressed(code);
        c.keyReleased(code);
        waitUntil("key " + code + " taken by the menu loop", TIMEOUT_MS, new Condition() {
            public boolean holds() {
                return c.pendingKey == 0 && loopIdle();
            }
        });
    }

    /** Presses the key, then waits until the condition holds. */
    public static void pressUntil(int code, String what, Condition condition) {
        press(code);
        waitUntil(what, TIMEOUT_MS, condition);
    }

    /** Presses the key count times. */
    public static void press(int code, int count) {
        for (int i = 0; i < count; i++) {
            press(code);
        }
    }

    /**
     * True when the game thread has ended, or waits in the menu loop's own waitLock.wait (so no
     * key handling is under way).
     */
    public static boolean loopIdle() {
        Thread t = GameCanvas.gameThread;
        if (t == null || !t.isAlive()) {
            return true;
        }
        StackTraceElement[] stack = t.getStackTrace();
        int i = 0;
        while (i < stack.length && !"GameCanvas".equals(stack[i].getClassName())) {
            i++;
        }
        return i > 0 && i < stack.length && "java.lang.Object".equals(stack[i - 1].getClassName())
                && "run".equals(stack[i].getMethodName());
    }

    /** Polls every 20 ms until the condition holds, failing with what after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + timeoutMs + " ms waiting for " + what + " (" + describe() + ")");
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A line for failure messages: phase, state, the screen and its entries. */
    public static String describe() {
        GameCanvas c = canvas;
        if (c == null) {
            return "no canvas yet";
        }
        MenuScreen s = c.currentScreen;
        return "phase " + GameCanvas.phase + ", state " + c.state + ", screen "
                + (s == null ? "null" : entryTexts(s).toString());
    }

    /** The text each entry shows, in order (texts[labelId], with ": value" for a choice). */
    public static List entryTexts(MenuScreen screen) {
        List out = new ArrayList();
        for (int i = 0; i < screen.items.size(); i++) {
            out.add(text((Assets) screen.items.elementAt(i)));
        }
        return out;
    }

    /** All entries' texts joined by newlines: a text page as it reads. */
    public static String pageText(MenuScreen screen) {
        StringBuffer b = new StringBuffer();
        List texts = entryTexts(screen);
        for (int i = 0; i < texts.size(); i++) {
            if (i > 0) {
                b.append('\n');
            }
            b.append(texts.get(i));
        }
        return b.toString();
    }

    /**
     * The text an entry draws: two lines joined by a newline for type 8, a row's parts joined
     * for type 9, "" for an icon, else what Assets draws.
     */
    public static String text(Assets entry) {
        switch (entry.type) {
            case 8: {
                String[] lines = (String[]) entry.labels;
                return lines[0] + "\n" + lines[1];
            }
            case 9: {
                Assets[] row = (Assets[]) entry.labels;
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < row.length; i++) {
                    b.append(text(row[i]));
                }
                return b.toString();
            }
            case 11:
                return "";
            default:
                try {
                    Method m = Assets.class.getDeclaredMethod("text");
                    m.setAccessible(true);
                    return (String) m.invoke(entry);
                } catch (Exception e) {
                    throw new AssertionError("Assets.text: " + e, e);
                }
        }
    }

    /** The selected entry's text, or null. */
    public static String selectedText(MenuScreen screen) {
        return screen.command == null ? null : text(screen.command);
    }

    /** The soft key labels: texts of the default and back commands (null where none). */
    public static String defaultLabel(MenuScreen screen) {
        return screen.defaultCommand == null ? null : GameCanvas.texts[screen.defaultCommand.labelId];
    }

    public static String backLabel(MenuScreen screen) {
        return screen.backCommand == null ? null : GameCanvas.texts[screen.backCommand.labelId];
    }

    /** Moves the selection with up/down to the first entry whose text is label (fails if none). */
    public static void select(String label) {
        MenuScreen s = screen();
        int target = -1;
        for (int i = 0; i < s.items.size() && target < 0; i++) {
            if (label.equals(text((Assets) s.items.elementAt(i)))) {
                target = i;
            }
        }
        if (target < 0) {
            fail("no entry " + label + " on " + describe());
        }
        for (int n = 0; n <= s.items.size() && s.selectedIndex != target; n++) {
            press(s.selectedIndex < target ? DOWN : UP);
        }
        if (s.selectedIndex != target) {
            fail("cannot select " + label + " on " + describe());
        }
    }

    /** Selects the entry with that text and presses fire on it. */
    public static void choose(String label) {
        select(label);
        press(FIRE);
    }

    /** Presses back until the main menu is up (fails after a few presses). */
    public static void toMainMenu() {
        GameCanvas c = canvas();
        for (int i = 0; i < 4 && c.currentScreen != c.mainMenu; i++) {
            press(BACK);
        }
        if (c.currentScreen != c.mainMenu) {
            fail("back does not reach the main menu: " + describe());
        }
    }

    /** A property of the jad the harness hands to the host (JAD), or null. */
    public static String jadProperty(String name) {
        try {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(JAD), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith(name + ":")) {
                        return line.substring(name.length() + 1).trim();
                    }
                }
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
        }
        return null;
    }

    /** Record 1 of store "op", or null when the store or record is missing. */
    public static byte[] opRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("op", false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
