import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Glyph set 0 as readGlyphs leaves a strip without kerning table: every glyph 6 px wide.
        set(GMIDlet.class, null, "kerningTables", new byte[1][]);
        set(GMIDlet.class, null, "glyphWidthModes", new byte[] {6});
        set(GMIDlet.class, null, "glyphHeights", new byte[] {10});
        set(GMIDlet.class, null, "capsFlags", new boolean[1]);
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

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
