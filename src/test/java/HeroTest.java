/*
 * Checks that Hero.save and Hero.restore round-trip a hero read through readFrom. Each test builds
 * its own stream in read(), so the hero starts from known values. A fresh bare hero then restores
 * the saved bytes, which must be fully consumed and must save back identically. The @Before tables
 * give readFrom the unit rows and the sprite template it looks up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class HeroTest {

    @Before
    public void tables() {
        // A preset's first stat is not its index: Unit(stream) takes the type from the matching row.
        Unit.names = new String[] {"Imp", "Ogre"};
        Unit.stats = new byte[][] {{1, 0, 0}, {0, 1, 1}};
        // The only template, index 0, which the sprite part in read() names; its animations are
        // empty so nothing else is needed.
        Sprite template = new Sprite();
        template.animations = new short[0][];
        Sprite.sprites = new Sprite[] {template};
        // Cleared so that only the second test, which sets it, makes a hero the player whose save
        // also carries Hero.knownIds.
        Game.player = null;
    }

    @Test
    public void restoreGivesBackWhatSaveWrote() throws IOException {
        Hero saved = read(true);
        // Changed after reading, so the bytes hold values that readFrom alone would not give the
        // bare hero.
        saved.scriptStep = 3;
        saved.selectedSlot = 1;
        saved.alive = false;
        saved.posX = -40;
        saved.posY = 1234;
        byte[] data = save(saved);

        // A bare hero, so anything that matches afterwards came from restore and not from
        // readFrom.
        Hero restored = read(false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        restored.restore(in);

        // Restore must read exactly what save wrote, no more and no less.
        assertEquals(0, in.available());
        assertArrayEquals(data, save(restored));
        assertEquals(345, restored.experience);
        assertEquals(120, restored.battlePower);
        assertEquals(1, restored.slots[1].typeIndex);
        assertEquals(-40, restored.posX);
        assertFalse(restored.alive);
    }

    @Test
    public void thePlayerAlsoCarriesTheKnownIds() throws IOException {
        Hero saved = read(true);
        Game.player = saved;
        // The ids 5 and 9 sit between -1 gaps.
        Hero.knownIds = new byte[] {5, -1, 9, -1, -1};
        byte[] data = save(saved);

        Hero restored = read(false);
        Game.player = restored;
        // All -1, so any id in the result came from the saved bytes.
        Hero.knownIds = new byte[] {-1, -1, -1, -1, -1};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        restored.restore(in);

        assertEquals(0, in.available());
        // The gaps are dropped: {5, -1, 9, -1, -1} comes back as {5, 9, -1, -1, -1}, with the
        // known ids packed at the front.
        assertArrayEquals(new byte[] {5, 9, -1, -1, -1}, Hero.knownIds);
    }

    /**
     * A hero as Game reads it from /pl (Hero.readFrom): with units, cards and spells, or bare. Both
     * have three level thresholds, whose count restore must find again.
     */
    private static Hero read(boolean stocked) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Tyson");
        out.writeByte(-1);
        out.writeShort(stocked ? 6 : 1);
        if (stocked) {
            out.writeByte(0);
            out.writeByte(12);
            out.writeByte(2);
            out.writeShort(345);
            out.writeByte(4);
            out.writeShort(2);
            out.write(new byte[] {0, 1});
            out.writeByte(5);
            out.writeShort(2);
            out.write(new byte[] {4, 7});
            out.writeByte(6);
            out.writeShort(4);
            out.write(new byte[] {1, 9, 2, 5});
        }
        out.writeByte(14);
        out.writeShort(3);
        // The bare hero gets three zero thresholds, so both kinds carry the same threshold count.
        out.write(stocked ? new byte[] {10, 20, 30} : new byte[3]);
        // The sprite part: template 0, no properties.
        out.writeByte(0);
        out.writeShort(0);
        Hero hero = new Hero();
        hero.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return hero;
    }

    /**
     * Returns the raw bytes so that a restored hero's save can be compared to the original.
     */
    private static byte[] save(Hero hero) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        hero.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
