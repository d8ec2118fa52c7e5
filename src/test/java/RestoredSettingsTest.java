import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Settings on the next start: a record store "op" left by an earlier start (sound IIII,
 * vibration off, Indonesian) is restored, and no language menu is shown.
 */
public class RestoredSettingsTest {

    /** Sound level 2 in bits 0-1, vibration (bit 2) off, bit 3 on. */
    private static final int SOUND_FLAGS = 0x0A;

    @Test
    public void nextStartRestoresTheSavedSettingsWithoutTheLanguageMenu() throws IOException {
        GameCanvas canvas = MidletHarness.boot(settingsRecord(SOUND_FLAGS, 1));
        assertSame("no language menu when the language was restored", canvas.mainMenu, canvas.currentScreen);
        assertEquals(1, GameCanvas.languageIndex);
        assertEquals(Arrays.asList(new String[] {"Main", "Pengaturan", "Bantuan", "Tentang", "Keluar"}),
                MidletHarness.entryTexts(canvas.mainMenu));
        assertEquals(SOUND_FLAGS, GMIDlet.soundFlags);

        MidletHarness.choose("Pengaturan");
        assertEquals(Arrays.asList(new String[] {"Suara: IIII", "Getar: Mati", "Bahasa: Bahasa Indonesia"}),
                MidletHarness.entryTexts(canvas.currentScreen));
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    /**
     * Record 1 as saveGame lays it out: sound flags, name, tag, flag, note, language index, saved
     * slot, key and shift, five empty slots (reverse order), five value/name pairs.
     */
    static byte[] settingsRecord(int soundFlags, int languageIndex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(soundFlags);
        out.writeUTF("");
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeUTF("");
        out.writeByte(languageIndex);
        out.writeByte(-1);
        out.writeByte(1);
        out.writeByte(1);
        for (int i = 0; i < 5; i++) {
            out.writeShort(0);
        }
        for (int i = 0; i < 5; i++) {
            out.writeLong(0L);
            out.writeUTF("");
        }
        out.close();
        return bytes.toByteArray();
    }
}
