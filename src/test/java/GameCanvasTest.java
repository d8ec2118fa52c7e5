import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;

public class GameCanvasTest {

    @Test
    public void decodeByteUndoesEncodeByte() {
        // saveGame draws keys 1..253 and shifts 1..7; its stepping also reaches shift 0.
        for (int key = 1; key <= 253; key++) {
            for (int shift = 0; shift <= 7; shift++) {
                for (int b = Byte.MIN_VALUE; b <= Byte.MAX_VALUE; b++) {
                    byte stored = (byte) GameCanvas.encodeByte(key, shift, b);
                    assertEquals(b, (byte) GameCanvas.decodeByte(key, shift, stored));
                }
            }
        }
    }

    /**
     * The next start decodes the slots of a record store the game saved (a new game saved into
     * slot 2 at (200, 127) after the gate's experience, then the automatic save at (100, 160)), and
     * Play, Load restores the chosen slot.
     */
    @Test
    public void aGameSavedBeforeARestartLoads() throws Exception {
        GameCanvas canvas = MidletHarness.boot(resource("/op-with-a-saved-game"));
        MidletHarness.choose("Play");
        MidletHarness.choose("Load");
        List entries = MidletHarness.entryTexts(canvas.currentScreen);
        assertEquals(2, entries.size());
        assertEquals("Autosave\nTyson - Rank: 2", entries.get(0));
        MidletHarness.press(MidletHarness.DOWN);
        canvas.keyPressed(MidletHarness.FIRE);
        canvas.keyReleased(MidletHarness.FIRE);
        GameDriver.playing();
        assertEquals(200, Game.player.posX);
        assertEquals(127, Game.player.posY);
        assertEquals(15, Game.player.experience);
        assertFalse(Game.activeGame.doors[0].alive);
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = GameCanvasTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
