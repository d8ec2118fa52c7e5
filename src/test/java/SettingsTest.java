import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Settings on a first run: sound, vibration and language change with left/right, the
 * language at once, and leaving the screen saves them in record store "op".
 */
public class SettingsTest {

    @Test
    public void settingsChangeWithLeftRightAndAreSavedOnLeaving() throws IOException {
        GameCanvas canvas = MidletHarness.boot();
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        MidletHarness.choose("Settings");
        MenuScreen settings = canvas.currentScreen;
        // First run defaults: sound level 1, vibration on, the detected language.
        assertEquals(Arrays.asList(new String[] {"Sound: II", "Vibration: On", "Language: English"}),
                MidletHarness.entryTexts(settings));
        assertEquals("Back", MidletHarness.backLabel(settings));

        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals("Sound: IIII", MidletHarness.selectedText(settings));
        assertEquals(2, GMIDlet.getVolume(3));
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals("Sound: IIIIII", MidletHarness.selectedText(settings));
        assertEquals(3, GMIDlet.getVolume(3));
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals("Sound: Off", MidletHarness.selectedText(settings));
        assertEquals(0, GMIDlet.getVolume(3));
        MidletHarness.press(MidletHarness.LEFT);
        assertEquals("Sound: IIIIII", MidletHarness.selectedText(settings));
        assertEquals(3, GMIDlet.getVolume(3));

        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals("Vibration: Off", MidletHarness.selectedText(settings));
        assertEquals(0, GMIDlet.getVolume(4));

        // The language changes every string at once, the screen's own entries too.
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals(1, GameCanvas.languageIndex);
        assertEquals(Arrays.asList(new String[] {"Suara: IIIIII", "Getar: Mati", "Bahasa: Bahasa Indonesia"}),
                MidletHarness.entryTexts(settings));
        assertEquals("Kembali", MidletHarness.backLabel(settings));
        assertEquals("Main", GameCanvas.texts[4]);

        // Leaving saves them: the record starts with the sound flags, then name, tag, flag and
        // note, then the language index.
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        assertEquals(Arrays.asList(new String[] {"Main", "Pengaturan", "Bantuan", "Tentang", "Keluar"}),
                MidletHarness.entryTexts(canvas.mainMenu));
        byte[] record = MidletHarness.opRecord();
        assertNotNull("record store op", record);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        int soundFlags = in.readByte();
        in.readUTF();
        in.readUTF();
        in.readBoolean();
        in.readUTF();
        assertEquals(3, soundFlags & 3);
        assertEquals(0, soundFlags & 4);
        assertEquals(GMIDlet.soundFlags, soundFlags);
        assertEquals(1, in.readByte());
    }
}
