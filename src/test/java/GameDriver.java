import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Helpers over MidletHarness for play (phase 5), where keys go straight to Game and
 * the menu loop is not there to wait for: keys are held over game frames, waits count game frames.
 * The host paints each frame (Game's repaint), so text boxes, the opening animation and the
 * tutorial hints advance as on a device. boot() records the host's sound.
 */
public final class GameDriver {

    public static final int MENU_KEY = MidletHarness.SOFT_LEFT;
    public static final int NUM0 = 48, NUM1 = 49, NUM5 = 53, NUM7 = 55, NUM9 = 57;
    /** Media players the host made (MIDletBridge.addMediaPlayer) and tones played, in order. */
    public static final java.util.List players = java.util.Collections.synchronizedList(new java.util.ArrayList());
    public static final java.util.List tones = java.util.Collections.synchronizedList(new java.util.ArrayList());

    private GameDriver() {
    }

    /** Records the host's players and tones (no audio device is needed for them to be reached). */
    static void recordSound() throws Exception {
        final java.util.ArrayList hostList = new java.util.ArrayList() {
            public boolean add(Object o) {
                players.add(o);
                return super.add(o);
            }
        };
        Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        f.set(null, hostList);
        // Initialised first, or its static initialiser would put its own PCTone back.
        Class.forName("javax.microedition.media.Manager", true, GameDriver.class.getClassLoader());
        f = javax.microedition.media.Manager.class.getDeclaredField("pcTone");
        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Object unsafe = u.get(null);
        Class uc = unsafe.getClass();
        Object base = uc.getMethod("staticFieldBase", new Class[] {Field.class}).invoke(unsafe, new Object[] {f});
        Object offset = uc.getMethod("staticFieldOffset", new Class[] {Field.class}).invoke(unsafe, new Object[] {f});
        uc.getMethod("putObject", new Class[] {Object.class, long.class, Object.class}).invoke(unsafe, new Object[] {base, offset, new org.microemu.midp.media.audio.PCTone() {
            public void play(double note, double ms, double volume) {
                tones.add(new int[] {(int) note, (int) ms, (int) volume});
            }
        }});
    }

    /** Boots (once a JVM) with the host's sound recorded and returns the canvas. */
    public static GameCanvas boot() {
        try {
            recordSound();
        } catch (Exception e) {
            throw new AssertionError("sound recorder: " + e, e);
        }
        GameCanvas c = MidletHarness.boot();
        MidletHarness.toMainMenu();
        return c;
    }

    public static GameCanvas canvas() {
        return MidletHarness.canvas();
    }

    public static Game game() {
        return GameCanvas.currentGame;
    }

    /** Waits n game frames (frameCount restarts at 0 when a level loads), or until play stops. */
    public static void frames(final int n) {
        final int start = Game.frameCount;
        MidletHarness.waitUntil(n + " frames", MidletHarness.TIMEOUT_MS + n * 200L, new MidletHarness.Condition() {
            public boolean holds() {
                int f = Game.frameCount;
                return f >= start + n || (f < start && f >= n) || GameCanvas.phase != 5;
            }
        });
    }

    /** Holds the key over n frames, then releases it. */
    public static void hold(int code, int n) {
        canvas().keyPressed(code);
        frames(n);
        canvas().keyReleased(code);
        frames(1);
    }

    /** One press: held over two frames so a frame takes it. */
    public static void key(int code) {
        hold(code, 2);
    }

    public static void key(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Presses the key until the condition holds (at most times presses). */
    public static void keyUntil(int code, int times, String what, MidletHarness.Condition done) {
        for (int i = 0; i < times && !done.holds(); i++) {
            key(code);
        }
        if (!done.holds()) {
            fail("no " + what + " after " + times + " presses: " + MidletHarness.describe() + ", game state " + Game.gameState);
        }
    }

    /** Waits for the game state. */
    public static void state(final int s, long ms) {
        MidletHarness.waitUntil("game state " + s, ms, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.gameState == s;
            }
        });
    }

    /** Every record store's records, as text: what a save would change. */
    public static String stores() {
        StringBuffer b = new StringBuffer();
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(names[i], false);
                javax.microedition.rms.RecordEnumeration e = rs.enumerateRecords(null, null, false);
                b.append(names[i]).append(':');
                while (e.hasNextElement()) {
                    b.append(java.util.Arrays.toString(e.nextRecord()));
                }
                rs.closeRecordStore();
            } catch (Exception ex) {
                b.append(ex);
            }
        }
        return b.toString();
    }

    /** From the main menu: Play, then the start menu's new game; waits until the level plays. */
    public static void newGame() {
        MidletHarness.choose("Play");
        MidletHarness.select(GameCanvas.texts[4]);
        canvas().keyPressed(MidletHarness.FIRE);
        canvas().keyReleased(MidletHarness.FIRE);
        playing();
    }

    /**
     * Waits until the level with that hint index has replaced the level before and its frames
     * run. A new Level object and phase 5 mean startLoading is over, so a finished flag left from
     * the level before is not taken for the new one.
     */
    public static void waitLevel(final Level before, final int hint) {
        MidletHarness.waitUntil("level " + hint, 20000L, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.level != before && GameCanvas.levelIndex == hint && GameCanvas.phase == 5
                        && Game.activeGame != null && Game.activeGame.finished;
            }
        });
    }

    /** Waits until a level is loaded and its frames run. */
    public static void playing() {
        MidletHarness.waitUntil("a level playing", 20000L, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 5 && Game.activeGame != null && Game.activeGame.finished
                        && canvas().state == 1;
            }
        });
    }

    /** Waits until the level's intro is over: input free, no text box, no script running. */
    public static void free() {
        MidletHarness.waitUntil("free input", 20000L, new MidletHarness.Condition() {
            public boolean holds() {
                if (GameCanvas.phase != 5 || Game.activeGame == null || !Game.activeGame.finished
                        || Game.frameCount < 4 || Game.inputBlocked || Game.activeGame.textLines != null) {
                    return false;
                }
                for (int i = 0; i < Game.scripts.length; i++) {
                    if (Game.isScriptActive(Game.scripts[i])) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The game-menu key in play: waits for the game menu in the menu loop. */
    public static void openGameMenu() {
        canvas().keyPressed(MENU_KEY);
        canvas().keyReleased(MENU_KEY);
        MidletHarness.waitUntil("the game menu", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 3 && canvas().currentScreen == canvas().gameMenu && MidletHarness.loopIdle();
            }
        });
    }

    /** Chooses Resume on the game menu and waits until play goes on. */
    public static void resume() {
        MidletHarness.select(GameCanvas.texts[17]);
        canvas().keyPressed(MidletHarness.FIRE);
        canvas().keyReleased(MidletHarness.FIRE);
        playing();
    }

    /** The text box's lines joined by spaces, or null with no box. */
    public static String text() {
        Game g = Game.activeGame;
        String[] lines = g == null ? null : g.textLines;
        return lines == null ? null : join(lines);
    }

    /** Lines of a box joined by spaces: the text as one string. */
    public static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(i > 0 ? " " : "").append(lines[i]);
        }
        return b.toString();
    }

    /** Waits for a text box showing exactly s. */
    public static void waitText(final String s) {
        final String[] seen = new String[1];
        try {
            MidletHarness.waitUntil("the text " + s, MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
                public boolean holds() {
                    String t = text();
                    seen[0] = t != null ? t : seen[0];
                    return s.equals(t);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; last text seen: " + seen[0]);
        }
    }

    /** Fire until the open text box closes (keys wait while it opens); a next box may follow. */
    public static void closeText() {
        String[] box = Game.activeGame.textLines;
        for (int i = 0; i < 6 && box != null && Game.activeGame.textLines == box; i++) {
            key(MidletHarness.FIRE);
        }
        assertTrue("a text box stays open: " + text(), box == null || Game.activeGame.textLines != box);
    }

    /** Presses fire until no text box is open and input is free (the level's intro done). */
    public static void closeTexts() {
        keyUntil(MidletHarness.FIRE, 40, "free input", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.activeGame != null && Game.activeGame.finished && !Game.inputBlocked && Game.activeGame.textLines == null;
            }
        });
    }

    /** The actor of the current level with that name. */
    public static Hero actor(String name) {
        Hero[] a = game().actors;
        for (int i = 0; i < a.length; i++) {
            if (a[i].name.equals(name)) {
                return a[i];
            }
        }
        throw new AssertionError("no actor " + name);
    }

    /** Puts the player at (x, y), standing, and waits two frames. */
    public static void place(int x, int y) {
        Game.player.velX = 0;
        Game.player.velY = 0;
        Game.player.posX = x;
        Game.player.posY = y;
        frames(2);
    }

    /** Stands the player 14 px west of the actor, waits until it is near, and presses fire. */
    public static void talk(String name) {
        final Hero a = actor(name);
        place(a.posX - 14, a.posY);
        MidletHarness.waitUntil(name + " near", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.opponent == a && a.actionTimer < 0;
            }
        });
        key(MidletHarness.FIRE);
    }

    /**
     * The first talk, kept for MapJobsTest's timing (its arena runs on the frames this takes): puts
     * the player beside the actor without stopping it, waits until any actor is near, then 12
     * frames, and presses fire.
     */
    public static void talkAfter12Frames(String name) {
        Hero a = actor(name);
        Game.player.posX = a.posX - 14;
        Game.player.posY = a.posY;
        MidletHarness.waitUntil(name + " near", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.opponent != null;
            }
        });
        frames(12);
        key(MidletHarness.FIRE);
    }

    /** infoStrings[9 + i]: WorldData.infoStrings entry i. */
    public static String info(int i) {
        return GameCanvas.infoStrings[9 + i];
    }

    public static Object field(Object o, String name) {
        try {
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new AssertionError(name + ": " + e, e);
        }
    }

    public static void setField(Object o, String name, Object value) {
        try {
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new AssertionError(name + ": " + e, e);
        }
    }

    public static int intField(Object o, String name) {
        return ((Integer) field(o, name)).intValue();
    }

    /** Calls a private no-argument method of Game. */
    public static void call(Object o, String name) {
        try {
            Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(o);
        } catch (Exception e) {
            throw new AssertionError(name + ": " + e, e);
        }
    }

    /** Filled (kind, value) pairs of a hero's hand (cards) or spells. */
    public static int count(Hero h, String pairs) {
        byte[] b = (byte[]) field(h, pairs);
        int n = 0;
        for (int i = 0; i < b.length; i += 2) {
            n += b[i] != -1 ? 1 : 0;
        }
        return n;
    }
}
