import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {

    private Level level;
    private Sprite sprite;

    /**
     * 4 x 3 cells of 8 px; tiles 0-2 block, 3 and up are free:
     *   0 0 0 0
     *   3 3 0 3
     *   3 3 3 3
     */
    @Before
    public void map() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.writeShort(3);
        out.write(new byte[] {0, 0, 0, 0, 3, 3, 0, 3, 3, 3, 3, 3});
        level = new Level(176, 208);
        level.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // A box from 3 px left of and above the position to 3 px right of and below it.
        sprite = new Sprite();
        sprite.variants = new byte[][] {{0, -3, -3, 3, 4}};
    }

    @Test
    public void sweepSetsBit1WhenTheBoxMeetsABlockingCell() {
        assertEquals(0, sweepAt(12, 12));
        // One pixel further right the box reaches into cell (2, 1).
        assertEquals(1, sweepAt(13, 12));
        // One pixel higher it reaches into row 0.
        assertEquals(1, sweepAt(12, 10));
        assertEquals(0, sweepAt(20, 20));
    }

    @Test
    public void ceilingAtGivesTheNearestYWhereTheSweptBoxStandsFree() {
        // Moving right from (10, 14), the box clips cell (2, 1); 5 px lower it passes under it.
        assertEquals(1, sweepAt(16, 14));
        assertEquals(19, level.ceilingAt(16, 14));
        // Against row 0 there is no free y within a cell.
        assertEquals(Integer.MAX_VALUE, level.ceilingAt(16, 4));
    }

    @Test
    public void wallAtGivesTheNearestXWhereTheSweptBoxStandsFree() {
        assertEquals(1, sweepAt(18, 12));
        // In row 1 the box stands free for x 3-12 and 27-28.
        assertEquals(12, level.wallAt(18, 12));
        assertEquals(27, level.wallAt(21, 12));
        assertEquals(Integer.MAX_VALUE, level.wallAt(12, 4));
    }

    private int sweepAt(int x, int y) {
        sprite.posX = x;
        sprite.posY = y;
        return level.sweep(sprite, false);
    }
}
