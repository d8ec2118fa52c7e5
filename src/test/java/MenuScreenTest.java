/*
 * Checks MenuScreen.wrapText against glyph set 0, which setUp fills into GMIDlet's static tables
 * so that every glyph is 6 px wide and the line widths are easy to count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Glyph set 0 as readGlyphs leaves a strip without kerning table: every glyph 6 px wide.
        GameDriver.setField(GMIDlet.class, "kerningTables", new byte[1][]);
        GameDriver.setField(GMIDlet.class, "glyphWidthModes", new byte[] {6});
        GameDriver.setField(GMIDlet.class, "glyphHeights", new byte[] {10});
        GameDriver.setField(GMIDlet.class, "capsFlags", new boolean[1]);
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceThatFits() {
        // At 6 px a glyph, 60 px holds 10 characters: "the quick" is 9 (54 px), and adding "
        // brown" would make 15, so the first break falls at that space.
        String[] lines = MenuScreen.wrapText("the quick brown fox jumps", 60, 0);
        assertArrayEquals(new String[] {"the quick", "brown fox", "jumps"}, lines);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GMIDlet.measureText(0, lines[i]) <= 60);
        }
    }

    @Test
    public void wrapTextCutsAWordLongerThanTheLine() {
        // With no space to break at, the 16-letter word is cut after 10 letters, which is exactly
        // 60 px.
        assertArrayEquals(new String[] {"abcdefghij", "klmnop"}, MenuScreen.wrapText("abcdefghijklmnop", 60, 0));
    }
}
