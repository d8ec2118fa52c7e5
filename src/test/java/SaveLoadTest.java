/*
 * Exercises the in-game menu, saving, loading, quitting, host pause and resume, and script
 * stepping, all on one game booted once. NAME_ASCENDING runs the tests in letter order, and each
 * depends on the state the previous one left behind. Test c writes save slot 2 after the gate's
 * experience. Test d leaves an automatic save at (100, 160) and quits to the main menu, and e
 * reloads both saves. Test f continues from the slot 2 load. Test g swaps in its own script table
 * while the game menu pauses play and restores the shipped one afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game menu, save and load, and hide and show on one new game, in order, then the
 * script run limit and wait counter with the game menu up (the game paused). The locked level's
 * refusal is in OverworldTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    /**
     * Prefix of each save-slot label; the slot tests expect rank 2 after it.
     */
    private static final String RANK = "Tyson - Rank: ";
    /**
     * Shared by every test, assigned once in newGame.
     */
    private static GameCanvas canvas;

    /**
     * Runs once per class, so all tests act on the same running game.
     */
    @BeforeClass
    public static void newGame() {
        canvas = MidletHarness.boot();
        MidletHarness.toMainMenu();
        GameDriver.newGame();
        GameDriver.free();
    }

    @Test
    public void a_gameMenuKeyOpensTheMenuAndResumeGoesOn() {
        GameDriver.place(200, 127);
        GameDriver.openGameMenu();
        assertEquals(Arrays.asList(new String[] {"Resume", "Save", "Settings", "Help", "Quit"}),
                MidletHarness.entryTexts(canvas.gameMenu));
        // Opening it in play writes the automatic save (slot 0).
        assertNotNull(canvas.saveChunks[0]);
        // An unchanged frameCount across 300 ms shows the game loop is paused while the menu is
        // up.
        int frame = Game.frameCount;
        sleep(300);
        assertEquals("paused under the menu", frame, Game.frameCount);
        GameDriver.resume();
        // Three frames run after resuming before the position is read, so any movement on resume
        // would show.
        GameDriver.frames(3);
        assertEquals(200, Game.player.posX);
        assertEquals(127, Game.player.posY);
    }

    @Test
    public void b_settingsWhilePlayingHaveNoLanguage() {
        GameDriver.openGameMenu();
        MidletHarness.choose("Settings");
        List entries = MidletHarness.entryTexts(canvas.currentScreen);
        // Two entries, against three from the main menu: the language entry is absent in play.
        assertEquals(2, entries.size());
        assertTrue(entries.toString(), ((String) entries.get(0)).startsWith("Sound: "));
        assertTrue(entries.toString(), ((String) entries.get(1)).startsWith("Vibration: "));
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.gameMenu, canvas.currentScreen);
        GameDriver.resume();
    }

    @Test
    public void c_saveIntoASlotShowsRankAndTime() {
        Game.messageDueFrame = 0;
        GameDriver.place(84, 71); // the gate: +10 experience
        GameDriver.waitText("You got: experience");
        GameDriver.closeText();
        GameDriver.place(200, 127);
        GameDriver.openGameMenu();
        MidletHarness.choose("Save");
        // The list has four entries and DOWN then FIRE picks the second, which writes
        // saveChunks[2], so entry i maps to slot i + 1.
        assertEquals(Arrays.asList(new String[] {"Empty", "Empty", "Empty", "Empty"}),
                MidletHarness.entryTexts(canvas.currentScreen));
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        assertSame(canvas.gameMenu, canvas.currentScreen);
        assertNotNull(canvas.saveChunks[2]);
        assertNull("a manual save clears the automatic one", canvas.saveChunks[0]);
        MidletHarness.choose("Save");
        List entries = MidletHarness.entryTexts(canvas.currentScreen);
        assertEquals("Empty", entries.get(0));
        String slot2 = (String) entries.get(1);
        // Matches a label such as "Tyson - Rank: 2" followed by a newline and a time of three one-
        // or two-digit fields, e.g. 0:3:41.
        assertTrue(slot2, slot2.matches(RANK + "2\n\\d{1,2}:\\d{1,2}:\\d{1,2}"));
        MidletHarness.press(MidletHarness.BACK);
        GameDriver.resume();
    }

    @Test
    public void d_quitAsksNoGoesBackYesGoesToTheMainMenu() {
        GameDriver.place(100, 160);
        // Test e expects to reload this position.
        GameDriver.openGameMenu(); // the automatic save at (100, 160)
        MidletHarness.choose("Quit");
        MenuScreen question = canvas.currentScreen;
        // Newlines are replaced with spaces before comparing, so the page's wrapping may only
        // insert line breaks.
        assertEquals(GameCanvas.texts[5], MidletHarness.pageText(question).replace('\n', ' '));
        assertEquals("Yes", MidletHarness.defaultLabel(question));
        assertEquals("No", MidletHarness.backLabel(question));
        // BACK acts as "No" and returns to the game menu; FIRE below acts as "Yes".
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.gameMenu, canvas.currentScreen);
        MidletHarness.choose("Quit");
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitUntil("the main menu", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return canvas.currentScreen == canvas.mainMenu && GameCanvas.currentGame == null;
            }
        });
    }

    @Test
    public void e_loadListsTheSlotsAndRestoresTheChosenOne() {
        MidletHarness.choose("Play");
        MidletHarness.choose("Load");
        List entries = MidletHarness.entryTexts(canvas.currentScreen);
        // Only filled slots are listed: the automatic save from d and slot 2 from c.
        assertEquals(2, entries.size());
        assertEquals("Autosave\n" + RANK + "2", entries.get(0));
        String slot2 = (String) entries.get(1);
        assertTrue(slot2, slot2.startsWith(RANK + "2\n"));
        // The automatic save: (100, 160), the gate's experience taken.
        load("Autosave\n" + RANK + "2");
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(100, Game.player.posX);
        assertEquals(160, Game.player.posY);
        // Both saves hold 15 experience and the gate door dead, as they were taken after the gate.
        assertEquals(15, Game.player.experience);
        assertFalse(Game.activeGame.doors[0].alive);
        GameDriver.frames(3);
        // A loaded game must not block input for an intro.
        assertFalse("no intro after a load", Game.inputBlocked);
        GameDriver.openGameMenu();
        MidletHarness.choose("Quit");
        MidletHarness.press(MidletHarness.FIRE);
        // Slot 2: (200, 127).
        MidletHarness.choose("Play");
        MidletHarness.choose("Load");
        // slot2 holds the full label with its time, as select needs.
        load(slot2);
        assertEquals(200, Game.player.posX);
        assertEquals(127, Game.player.posY);
        assertEquals(15, Game.player.experience);
    }

    /**
     * Selects the entry, presses and releases FIRE on the canvas, then waits until play runs.
     */
    private static void load(String entry) {
        MidletHarness.select(entry);
        canvas.keyPressed(MidletHarness.FIRE);
        canvas.keyReleased(MidletHarness.FIRE);
        GameDriver.playing();
    }

    @Test
    public void f_hiddenFreezesAndStopsSoundShownBringsTheGameMenu() throws Exception {
        GameDriver.free();
        GameDriver.place(120, 127);
        final boolean[] stopped = new boolean[1];
        Player sound = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        stopped[0] |= m.getName().equals("stop");
                        return m.getReturnType() == int.class ? Integer.valueOf(Player.STARTED)
                                : m.getReturnType() == long.class ? Long.valueOf(0L) : null;
                    }
                });
        GameDriver.setField(GMIDlet.class, "player", sound);
        // With the proxy injected and currentSound at 1, the pause path has a sound to stop.
        GMIDlet.currentSound = 1;
        // RIGHT stays held across the pause, so a frozen posX shows the held key has no effect
        // while hidden.
        canvas.keyPressed(MidletHarness.RIGHT);
        GameDriver.frames(2);
        // The host's own path when its window is minimised and restored.
        MIDletAccess host = MIDletBridge.getMIDletAccess(MidletHarness.midlet());
        host.pauseApp();
        // The 100 ms lets a frame in progress finish before frameCount is sampled.
        sleep(100);
        int frame = Game.frameCount;
        int x = Game.player.posX;
        sleep(500);
        assertEquals("frozen while hidden", frame, Game.frameCount);
        assertEquals(x, Game.player.posX);
        assertTrue("sound stopped", stopped[0]);
        assertEquals(-1, GMIDlet.currentSound);
        // RIGHT is released before resuming, so after resume posX must still equal x until the key
        // is held again.
        canvas.keyReleased(MidletHarness.RIGHT);
        host.startApp();
        MidletHarness.waitUntil("the game menu", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                // loopIdle is also required so resume is only pressed once the loop has settled.
                return GameCanvas.phase == 3 && canvas.currentScreen == canvas.gameMenu && MidletHarness.loopIdle();
            }
        });
        GameDriver.resume();
        GameDriver.frames(2);
        assertEquals(x, Game.player.posX);
        GameDriver.hold(MidletHarness.RIGHT, 3);
        assertTrue("goes on", Game.player.posX > x);
    }

    @Test
    public void g_scriptsRunUpToTheirLimitWaitingTheirFrames() {
        // The game menu pauses play, so only the runScript calls below step the scripts.
        GameDriver.openGameMenu();
        Game g = Game.activeGame;
        // The shipped tables are kept and restored in finally, so later code sees the original
        // scripts even if an assertion fails.
        short[][] shipped = Game.scripts;
        Object[] shippedData = Game.scriptData;
        try {
            // Run limit 3; opcode 55 (pay 1 experience) then wait 2 frames. Limit 0 loops forever.
            Game.scripts = new short[][] {{0, 0, 0, 3, 55, 2, 1, -1, -1}, {0, 0, 0, 0, 55, 1, 1, -1, -1}};
            Game.scriptData = new Object[2];
            Game.player.experience = 100;
            Game.startScript(0, null);
            StringBuffer paid = new StringBuffer();
            // Each call appends that call's experience drop, giving one digit per frame.
            for (int i = 0; i < 11; i++) {
                int xp = Game.player.experience;
                g.runScript(0);
                paid.append(xp - Game.player.experience);
            }
            assertEquals("paid on frames 1, 3, 5; ends on 7", "10101000000", paid.toString());
            assertFalse(Game.isScriptActive(Game.scripts[0]));
            // Element 2 of the finished script ends at 3, equal to its limit.
            assertEquals(3, Game.scripts[0][2]);
            Game.startScript(1, null);
            for (int i = 0; i < 20; i++) {
                g.runScript(1);
            }
            assertTrue(Game.isScriptActive(Game.scripts[1]));
            // Script 1, with limit 0, pays on each of its 20 calls: 100 - 3 - 20 = 77.
            assertEquals(100 - 3 - 20, Game.player.experience);
        } finally {
            Game.scripts = shipped;
            Game.scriptData = shippedData;
        }
    }

    /**
     * An interrupt becomes an AssertionError, so the test fails instead of reading state early.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
