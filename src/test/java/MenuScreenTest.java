import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {

    private static final int LEFT = -3, RIGHT = -4, BACK = -7;

    private static GameCanvas canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        // Glyph set 0 as readGlyphs leaves a strip without kerning table: every glyph 6 px wide.
        set(GMIDlet.class, null, "kerningTables", new byte[1][]);
        set(GMIDlet.class, null, "glyphWidthModes", new byte[] {6});
        set(GMIDlet.class, null, "glyphHeights", new byte[] {10});
        set(GMIDlet.class, null, "capsFlags", new boolean[1]);
        // MicroEmulator's key codes, where /l puts them.
        byte[] keys = GMIDlet.scratchBuffer;
        keys[7] = -1;
        keys[8] = -2;
        keys[9] = LEFT;
        keys[10] = RIGHT;
        keys[3] = -5;
        keys[0] = keys[11] = -6;
        keys[1] = keys[12] = BACK;
        // A device for the Canvas and the record store; no MIDlet of the game is started.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
        canvas = new GameCanvas(new GMIDlet());
        // run phase 2 sets these before the first save.
        set(GameCanvas.class, canvas, "saveValues", new long[5]);
        set(GameCanvas.class, canvas, "saveNames", new String[5]);
        MenuScreen.owner = canvas;
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceThatFits() {
        String[] lines = MenuScreen.wrapText("the quick brown fox jumps", 60, 0);
        assertArrayEquals(new String[] {"the quick", "brown fox", "jumps"}, lines);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GMIDlet.measureText(0, lines[i]) <= 60);
        }
    }

    @Test
    public void wrapTextCutsAWordLongerThanTheLine() {
        assertArrayEquals(new String[] {"abcdefghij", "klmnop"}, MenuScreen.wrapText("abcdefghijklmnop", 60, 0));
    }

    @Test
    public void leftAndRightStepAChoiceRoundAndReportIt() throws Exception {
        // The settings menu's sound choice; GameCanvas turns its value into the music volume.
        Assets sound = new Assets(0, -1, new String[] {"off", "II", "IIII", "IIIIII"});
        set(GameCanvas.class, canvas, "soundItem", sound);
        MenuScreen menu = new MenuScreen(166, 208, -1, -1);
        menu.addItem(sound);
        menu.listener = canvas;
        menu.layout();
        sound.value = 1;

        menu.onKey(LEFT);
        assertEquals(0, sound.value);
        assertEquals(0, GMIDlet.getVolume(3));
        menu.onKey(LEFT);
        assertEquals(3, sound.value);
        assertEquals(3, GMIDlet.getVolume(3));
        menu.onKey(RIGHT);
        assertEquals(0, sound.value);
        assertEquals(0, GMIDlet.getVolume(3));
    }

    @Test
    public void backKeyRunsTheBackCommandAndShowsItsScreen() throws Exception {
        MenuScreen parent = new MenuScreen(166, 208, -1, -1);
        MenuScreen settings = new MenuScreen(166, 208, -1, -1);
        // The settings menu's back command: running it forgets it and saves the settings.
        Assets close = new Assets(3, 14, parent);
        set(GameCanvas.class, canvas, "closeItem", close);
        settings.backCommand = close;
        settings.listener = canvas;
        canvas.setScreen(settings);

        settings.onKey(BACK);
        assertNull(get(GameCanvas.class, canvas, "closeItem"));
        assertSame(parent, canvas.currentScreen);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
