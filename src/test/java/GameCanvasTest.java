import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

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

    @Test
    public void saveGameRecordDecodesWithTheLoadersStepping() throws Exception {
        // A device for the Canvas and the record store; no MIDlet of the game is started.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
        GameCanvas canvas = new GameCanvas(new GMIDlet());
        // run phase 2 sets these before any save.
        set(canvas, "saveValues", new long[5]);
        set(canvas, "saveNames", new String[5]);
        // 600 bytes step the key through every byte value and past the signed-byte wrap.
        byte[] big = new byte[600];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        byte[] small = {1, -2, 3};
        canvas.saveChunks[3] = big;
        canvas.saveChunks[1] = small;
        canvas.saveGame();

        RecordStore store = RecordStore.openRecordStore("op", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readByte();
        in.readUTF();
        in.readUTF();
        in.readBoolean();
        in.readUTF();
        in.readByte();
        in.readByte();
        // The slots, read the way run phase 2 reads them.
        int key = in.readByte();
        int shift = in.readByte();
        byte[][] slots = new byte[5][];
        for (int k = 4; k >= 0; k--) {
            int length = in.readShort();
            if (length > 0) {
                slots[k] = new byte[length];
                for (int m = length - 1; m >= 0; m--) {
                    slots[k][m] = (byte) GameCanvas.decodeByte(key, shift, in.readByte());
                    key++;
                    shift = (shift + 1) % 8;
                }
            }
        }
        assertArrayEquals(big, slots[3]);
        assertArrayEquals(small, slots[1]);
        assertNull(slots[0]);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
