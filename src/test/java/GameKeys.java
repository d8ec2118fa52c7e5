import static org.junit.Assert.fail;

/**
 * Issue 5 helpers over MidletHarness: keys while playing go straight to Game (phase 5), so a key is
 * held over two game frames, then released; a painter thread paints as the device would (text
 * boxes, the opening animation and the tutorial hints advance only in paint).
 */
public final class GameKeys {

    public static final int NUM0 = 48, NUM1 = 49, NUM5 = 53, NUM7 = 55, NUM9 = 57;
    static volatile Throwable paintError;
    private static Thread painter;

    private GameKeys() {
    }

    /** Media players the host made (MIDletBridge.addMediaPlayer) and tones played, in order. */
    public static final java.util.List players = java.util.Collections.synchronizedList(new java.util.ArrayList());
    public static final java.util.List tones = java.util.Collections.synchronizedList(new java.util.ArrayList());

    /** Records the host's players and tones (no audio device is needed for them to be reached). */
    static void recordSound() throws Exception {
        final java.util.ArrayList hostList = new java.util.ArrayList() {
            public boolean add(Object o) {
                players.add(o);
                return super.add(o);
            }
        };
        java.lang.reflect.Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        f.set(null, hostList);
        // Initialised first, or its static initialiser would put its own PCTone back.
        Class.forName("javax.microedition.media.Manager", true, GameKeys.class.getClassLoader());
        f = javax.microedition.media.Manager.class.getDeclaredField("pcTone");
        java.lang.reflect.Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Object unsafe = u.get(null);
        Class uc = unsafe.getClass();
        Object base = uc.getMethod("staticFieldBase", new Class[] {java.lang.reflect.Field.class}).invoke(unsafe, new Object[] {f});
        Object offset = uc.getMethod("staticFieldOffset", new Class[] {java.lang.reflect.Field.class}).invoke(unsafe, new Object[] {f});
        uc.getMethod("putObject", new Class[] {Object.class, long.class, Object.class}).invoke(unsafe, new Object[] {base, offset, new org.microemu.midp.media.audio.PCTone() {
            public void play(double note, double ms, double volume) {
                tones.add(new int[] {(int) note, (int) ms, (int) volume});
            }
        }});
    }

    /** Boots, starts the painter and returns the canvas. */
    public static GameCanvas boot() {
        if (painter == null) {
            try {
                recordSound();
            } catch (Exception e) {
                throw new AssertionError("sound recorder: " + e, e);
            }
        }
        GameCanvas c = MidletHarness.boot();
        MidletHarness.toMainMenu();
        if (painter == null) {
            painter = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            if (GameCanvas.phase == 5) {
                                MidletHarness.paint(1);
                            }
                            Thread.sleep(40L);
                        } catch (Throwable t) {
                            if (paintError == null) {
                                paintError = t;
                                t.printStackTrace();
                            }
                        }
                    }
                }
            };
            painter.setDaemon(true);
            painter.start();
        }
        return c;
    }

    /** Waits n game frames. */
    public static void frames(int n) {
        final int end = Game.frameCount + n;
        MidletHarness.waitUntil(n + " frames", MidletHarness.TIMEOUT_MS + n * 100L, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.frameCount >= end || GameCanvas.phase != 5;
            }
        });
    }

    /** Holds the key over two game frames, then releases it and waits one more. */
    public static void key(int code) {
        GameCanvas c = MidletHarness.canvas();
        c.keyPressed(code);
        frames(2);
        c.keyReleased(code);
        frames(1);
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

    public static void noPaintError() {
        if (paintError != null) {
            throw new AssertionError("paint failed: " + paintError, paintError);
        }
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

    /** Presses fire until no text box is open and input is free (the level's intro done). */
    public static void closeTexts() {
        keyUntil(MidletHarness.FIRE, 40, "free input", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.activeGame != null && Game.activeGame.finished && !Game.inputBlocked && Game.activeGame.textLines == null;
            }
        });
    }

    /** Waits until a level is loaded and its game frames run. */
    public static void playing() {
        MidletHarness.waitUntil("a level playing", 20000L, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 5 && Game.activeGame != null && Game.activeGame.finished;
            }
        });
    }

    /** The actor of the level with that name. */
    public static Hero actor(String name) {
        Hero[] a = Game.activeGame.actors;
        for (int i = 0; i < a.length; i++) {
            if (a[i].name.equals(name)) {
                return a[i];
            }
        }
        throw new AssertionError("no actor " + name);
    }

    /** Puts the player beside the actor (west of it, as if walked there) and presses fire. */
    public static void talk(String name) {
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

    public static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new AssertionError(name + ": " + e, e);
        }
    }
}
