/*
 * Boots the MIDlet once with no saved store and samples the canvas every 10 ms until
 * GameCanvas.phase reaches 3 or the boot timeout ends. While sampling it records each change of
 * state, whether the splash images were present in state -2, and the loading bar variants seen in
 * state -1. It then captures the first menu, the store before and after pressing BACK, and the
 * screen that follows. The boot test reads only these statics, while every other test starts from
 * the main menu that fromMainMenu restores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A first run (empty record store): start to the language menu and the main menu, the help and
 * about pages, and Play's start menu.
 */
public class StartMenuTest {

    /**
     * Shared by every test and set once in bootFirstRun.
     */
    private static GameCanvas canvas;
    /** Splash and loading states in the order the boot went through them. */
    private static List bootStates = new ArrayList();
    /**
     * Sticky: true if any single sample in state -2 had both images loaded.
     */
    private static boolean splashImagesSeen;
    /**
     * Stays -1 unless a sample sees the bar in state -1; otherwise it keeps the last variant
     * sampled.
     */
    private static int lastBarVariant = -1;
    /**
     * Distinct variants only; with 10 ms sampling some steps can be missed, so the test checks
     * only for at least five.
     */
    private static Set barVariants = new HashSet();
    /** The first screen after loading, and the store then and after leaving it. */
    private static MenuScreen firstScreen;
    private static List firstEntries;
    private static String firstBackLabel;
    /**
     * Null here means no record existed before the language menu was left.
     */
    private static byte[] storeBefore;
    private static byte[] storeAfter;
    private static MenuScreen secondScreen;
    private static String secondSelected;

    /**
     * Runs once before all tests, so the boot assertions do not depend on test order.
     */
    @BeforeClass
    public static void bootFirstRun() {
        canvas = MidletHarness.startBoot(null);
        long end = System.currentTimeMillis() + MidletHarness.BOOT_TIMEOUT_MS;
        // A timeout ends the loop quietly; the assertions that follow fail instead.
        while (GameCanvas.phase != 3 && System.currentTimeMillis() < end) {
            Integer state = Integer.valueOf(canvas.state);
            // Only changes are stored, so samples -1, -1, -2, -3, -3, -1 become [-1, -2, -3, -1].
            if (bootStates.isEmpty() || !bootStates.get(bootStates.size() - 1).equals(state)) {
                bootStates.add(state);
            }
            splashImagesSeen |= canvas.state == -2 && canvas.backgroundImage != null && canvas.tileImage != null;
            // Read once into a local so the null check and the variant reads use the same object.
            Sprite bar = GameCanvas.loadingBar;
            if (bar != null && canvas.state == -1) {
                lastBarVariant = bar.variant;
                barVariants.add(Integer.valueOf(bar.variant));
            }
            sleep(10);
        }
        // The loop can end at phase 3 before a menu is current, so this waits for one.
        MidletHarness.waitForMenu(MidletHarness.BOOT_TIMEOUT_MS);
        firstScreen = canvas.currentScreen;
        firstEntries = MidletHarness.entryTexts(firstScreen);
        firstBackLabel = MidletHarness.backLabel(firstScreen);
        storeBefore = MidletHarness.opRecord();
        // The store is read on both sides of this press to see whether leaving the language menu
        // wrote it.
        MidletHarness.press(MidletHarness.BACK);
        storeAfter = MidletHarness.opRecord();
        secondScreen = canvas.currentScreen;
        secondSelected = MidletHarness.selectedText(secondScreen);
    }

    /**
     * Puts every test back on the main menu, whatever screen the previous one left open.
     */
    @Before
    public void fromMainMenu() {
        MidletHarness.toMainMenu();
    }

    @Test
    public void startShowsSplashesLoadingThenLanguageMenuThenMainMenu() {
        // Job 1: first splash (/lm), second splash (/br), the loading bar filling.
        // (The canvas is built in state -1 before its thread shows the first splash.)
        int first = bootStates.indexOf(Integer.valueOf(-2));
        // The first sample can catch the canvas in state -1 before the first splash, so -2 sits at
        // index 0 or 1.
        assertTrue("states " + bootStates, first >= 0 && first <= 1);
        // Each state appears exactly once after the first splash, so no splash or loading state is
        // revisited.
        assertEquals(Arrays.asList(new Integer[] {-2, -3, -1}), bootStates.subList(first, bootStates.size()));
        assertTrue("first splash images from /lm", splashImagesSeen);
        assertTrue("bar variants seen " + barVariants, barVariants.size() >= 5);
        // Generator's loading bar has 20 variants, so 19 is the fully filled one.
        assertEquals(19, lastBarVariant);
        // First run: no store, so the language menu with the two languages' choice.
        assertNull(storeBefore);
        assertEquals(2, GameCanvas.languageCount);
        // A single entry naming the current language; 2 languages can be chosen.
        assertEquals(Arrays.asList(new String[] {"Language: English"}), firstEntries);
        assertEquals("OK", firstBackLabel);
        assertTrue(firstScreen != canvas.mainMenu);
        // Leaving it saves the settings and shows the main menu.
        assertNotNull("record store op after the language menu", storeAfter);
        assertSame(canvas.mainMenu, secondScreen);
        assertEquals(Arrays.asList(new String[] {"Play", "Settings", "Help", "About", "Exit"}),
                MidletHarness.entryTexts(canvas.mainMenu));
        assertEquals("Play", secondSelected);
    }

    @Test
    public void mainMenuAnimatesTheHeroSprite() {
        Sprite hero = MenuScreen.heroSprite;
        assertNotNull(hero);
        // The menu hero shares the animation table of the template at heroIndex.
        assertSame(Sprite.sprites[GameCanvas.heroIndex].animations, hero.animations);
        // The loading screen slides away on paint, then each paint of the menu steps the hero (the
        // host paints too, on every pass of the menu loop).
        MidletHarness.paint(40);
        assertEquals(2, canvas.state);
        // Baseline for checking that later paints advance the hero.
        int ticks = hero.tickCount;
        Set variants = new HashSet();
        for (int i = 0; i < 20; i++) {
            MidletHarness.paint(1);
            variants.add(Integer.valueOf(hero.variant));
        }
        assertTrue(hero.tickCount > ticks);
        assertTrue("hero frames seen " + variants, variants.size() > 1);
    }

    @Test
    public void helpHasTwoPagesPagedWithLeftRightStoppingAtTheEnds() {
        MidletHarness.choose("Help");
        MenuScreen help = canvas.currentScreen;
        // Flag 0x20 on a screen marks it as paged.
        assertTrue("a two-page screen", (help.flags & 0x20) != 0);
        String page1 = MidletHarness.pageText(help);
        assertTrue(page1, page1.startsWith("How to play\n"));
        assertTrue(help.canGoForward);
        assertFalse(help.canGoBack);
        assertEquals("Back", MidletHarness.backLabel(help));
        // Left on the first page stays there.
        MidletHarness.press(MidletHarness.LEFT);
        assertEquals(page1, MidletHarness.pageText(help));
        assertFalse(help.canGoBack);
        MidletHarness.press(MidletHarness.RIGHT);
        String page2 = MidletHarness.pageText(help);
        assertTrue(page2, page2.startsWith("Card battles\n"));
        assertTrue(help.canGoBack);
        assertFalse(help.canGoForward);
        // Right on the last page stays there.
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals(page2, MidletHarness.pageText(help));
        assertFalse(help.canGoForward);
        MidletHarness.press(MidletHarness.LEFT);
        assertEquals(page1, MidletHarness.pageText(help));
        assertTrue(help.canGoForward);
        assertFalse(help.canGoBack);
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void aboutEndsWithTheJadsVersion() {
        // The About page's last line must match the JAD's version exactly.
        String version = MidletHarness.jadProperty("MIDlet-Version");
        assertNotNull("MIDlet-Version in " + MidletHarness.JAD, version);
        MidletHarness.choose("About");
        MenuScreen about = canvas.currentScreen;
        assertTrue(about != canvas.mainMenu);
        List lines = MidletHarness.entryTexts(about);
        assertEquals("A card battle adventure.", lines.get(0));
        assertEquals("Version: " + version, lines.get(lines.size() - 1));
        assertEquals("Back", MidletHarness.backLabel(about));
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void playOpensTheStartMenuAndBackReturns() {
        MidletHarness.choose("Play");
        assertSame(canvas.startMenu, canvas.currentScreen);
        assertEquals(Arrays.asList(new String[] {GameCanvas.texts[4], "Load", "Practice"}),
                MidletHarness.entryTexts(canvas.startMenu));
        // Pins the first start-menu entry, which the test above reads from texts[4], to the
        // English word.
        assertEquals("Play", GameCanvas.texts[4]);
        assertEquals("Back", MidletHarness.backLabel(canvas.startMenu));
        // Opening the start menu creates no game.
        assertNull(GameCanvas.currentGame);
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void glyphStripsFlaggedWithBit4ReadAsTheShippedOnes() throws Exception {
        // Reads the shipped /font so the strips keep their real lengths.
        final byte[] font = new AppConstants().readBytes(GMIDlet.class.getResourceAsStream("/font"));
        // Each of the 5 strips is a flag byte, a short length and the PNG.
        for (int i = 0, at = 0; i < 5; i++) {
            // ORs 4 into each strip's flag byte and leaves the PNG bytes alone.
            font[at] |= 4;
            // Skips the 3 header bytes plus the big-endian length; a length of 0x01 0x2C (300)
            // moves at by 303.
            at += 3 + ((font[at + 1] & 0xff) << 8 | font[at + 2] & 0xff);
        }
        // Snapshot taken before re-reading, to compare with the array afterwards.
        byte[] widths = (byte[]) GameDriver.field(GMIDlet.class, "glyphWidthModes");
        MidletHarness.drawWhileIdle(new Runnable() {
            public void run() {
                try {
                    GMIDlet.readGlyphs(new java.io.DataInputStream(new java.io.ByteArrayInputStream(font)));
                } catch (java.io.IOException e) {
                    // run cannot throw a checked exception, so the IOException is rethrown as a
                    // test failure.
                    throw new AssertionError(e);
                }
            }
        });
        // Slot imageBase + 4 holds the fifth strip's flags after the re-read.
        assertEquals((byte) 0x81, GMIDlet.imageFlags[GMIDlet.imageBase + 4]);
        assertTrue(Arrays.equals(widths, (byte[]) GameDriver.field(GMIDlet.class, "glyphWidthModes")));
    }

    @Test
    public void accentsBlankDigitsAndTurnedSpritesDrawInPlace() throws Exception {
        // Maps é to e with style 2 only for this draw; the finally block restores empty tables.
        GameDriver.setField(GMIDlet.class, "charMapFrom", "\u00e9");
        GameDriver.setField(GMIDlet.class, "charMapTo", "e");
        GameDriver.setField(GMIDlet.class, "charStyles", new byte[] {2});
        final Sprite turned = new Sprite(GameCanvas.heroIndex);
        // Cloned so the template's shared variant bytes stay unchanged; byte 0 becomes kind 4.
        byte[] kind4 = (byte[]) turned.variants[0].clone();
        kind4[0] = 4;
        turned.variants = new byte[][] {kind4};
        turned.active = true;
        javax.microedition.lcdui.Image image;
        try {
            image = MidletHarness.drawWhileIdle(new Runnable() {
                public void run() {
                    // Top-left anchored at y 40: the accent's redraw stays on the glyph's own rows.
                    GMIDlet.drawText(0, "\u00e9", 10, 40, 20);
                    // 7 over three cells: the two cells left of it are blank, not frame 10.
                    GMIDlet.drawNumber(4, 7, 3, 176, 100, 0, false);
                    // East, south, then west, so the sprite is drawn facing each way at the same
                    // spot.
                    int[][] speeds = {{1, 0}, {0, 1}, {-1, 0}};
                    for (int i = 0; i < 3; i++) {
                        turned.velX = speeds[i][0];
                        turned.velY = speeds[i][1];
                        turned.draw(88, 180);
                    }
                }
            });
        } finally {
            // Runs even if drawing fails, so later tests see an empty character map.
            GameDriver.setField(GMIDlet.class, "charMapFrom", "");
            GameDriver.setField(GMIDlet.class, "charMapTo", "");
            GameDriver.setField(GMIDlet.class, "charStyles", new byte[0]);
        }
        // Rows 53 to 92 across the full 176 px width: 7040 pixels.
        int[] rows = new int[176 * 40];
        image.getRGB(rows, 0, 176, 0, 53, 176, 40);
        for (int i = 0; i < rows.length; i++) {
            // Every pixel there must stay white; index 200 is reported as x 24, y 54.
            assertEquals("ink at " + i % 176 + "," + (53 + i / 176), 0xffffff, rows[i] & 0xffffff);
        }
    }

    /**
     * Turns an interruption into a test failure instead of ignoring it.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
