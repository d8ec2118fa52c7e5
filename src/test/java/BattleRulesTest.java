/*
 * Checks the battle rules directly on Unit and Hero, with no MIDlet started. tables() fills the
 * static lookup tables before every test with two unit types, one sprite template and a Random
 * whose nextInt always returns 0. Each test builds heroes from a byte stream with hero() and, for
 * collisions, places their bodies with arena(). Private fields are read and written through
 * GameDriver's reflection helpers, and the private advanceCard is invoked by reflection. Tests
 * also set shared statics such as Game.player, Game.gameState and Game.tutorial, which is why
 * tables() must run first each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The battle rules, without a boot: Unit damage, Hero collision, retreat, gains, trade, cards, ids. */
public class BattleRulesTest {

    /**
     * Runs before each test because everything it sets is static; it puts Game.tutorial back to
     * false and Game.gameState back to 7 after outcomeGains and the trade test change them.
     */
    @Before
    public void tables() {
        // Type 0 sums 3 on each stat, type 1 sums 6.
        Unit.names = new String[] {"Imp", "Ogre"};
        Unit.stats = new byte[][] {{0, 0, 0}, {1, 1, 1}};
        // The chained assignment makes the three stat tables one array, and the three name tables
        // another, so writing one writes them all.
        Unit.stats0 = Unit.stats1 = Unit.stats2 = new byte[][] {{1, 1, 1}, {2, 2, 2}};
        Unit.names0 = Unit.names1 = Unit.names2 = new String[] {"x", "y"};
        Unit.names3 = new String[] {"Card A", "Card B"};
        Unit.bodySprites = new byte[] {0, 0};
        Unit.masses = new byte[] {2, 3};
        // The trade test expects 60 to be charged for the first card row, which matches card 0's
        // value here.
        Unit.cardValues = new byte[] {60, 100};
        Sprite template = new Sprite();
        template.animations = new short[0][];
        Sprite.sprites = new Sprite[] {template};
        // nextInt() 0: every roll is 90 percent.
        Sprite.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        Game.tutorial = false;
        Game.gameState = 7;
        GMIDlet.soundFlags = 3;
        Game.shotSprite = template;
        // Five free slots marked -1; learningIds expects the array to have grown to 8 after seven
        // distinct ids.
        Hero.knownIds = new byte[] {-1, -1, -1, -1, -1};
    }

    @Test
    public void damageAttackAndDecay() {
        Unit imp = new Unit((byte) 0);
        Unit ogre = new Unit((byte) 1);
        // (100*60/100 + 3*(3>>1)*5) * 100/100 * 90/100
        imp.setDamage(100, 60, 100);
        assertEquals(67, imp.damage);
        imp.reduceDamage();
        assertEquals(62, imp.damage);
        // (6*2*2 - ((3*1)>>1)) * 90/100 = 20
        imp.applyAttack(ogre, 2, 1, 2, 1);
        // The attack takes the 20 worked out above from 62.
        assertEquals(42, imp.damage);
        imp.damage = 3;
        imp.reduceDamage();
        assertEquals(0, imp.damage);
        imp.damage = 5;
        // An attack larger than the remaining 5 is expected to leave damage at 0, not below it.
        imp.applyAttack(ogre, 4, 1, 2, 1);
        assertEquals(0, imp.damage);
    }

    @Test
    public void theFirstToEngageIsTheAttacker() throws Exception {
        Hero a = hero(0);
        Hero b = hero(1);
        arena(a, b);
        a.rank = 4;
        // Only a gets a lastTick below MAX_VALUE, so a is the one that engaged first; after the
        // clash its lastTick is expected back at MAX_VALUE.
        GameDriver.setField(a, "lastTick", Integer.valueOf(5));
        assertTrue(a.collide(b));
        // a decays by 6 - 3/2; b takes (3*4*1 - ((6*2)>>1)) * 90/100.
        assertEquals(95, a.slots[0].damage);
        assertEquals(95, b.slots[0].damage);
        assertEquals(Integer.MAX_VALUE, GameDriver.field(a, "lastTick"));

        // arena resets both damages to 100 and both lastTicks to MAX_VALUE, but a.rank stays 4,
        // which is the 4 in the next worked sum.
        arena(a, b);
        GameDriver.setField(b, "lastTick", Integer.valueOf(5));
        b.isRetreating = true;
        assertTrue(a.collide(b));
        // b attacks retreating, both factors doubled: (6*2*2 - ((3*4)>>2)) * 90/100; b decays 6 - 6/2.
        assertEquals(82, a.slots[0].damage);
        assertEquals(97, b.slots[0].damage);
        assertFalse(b.isRetreating);

        arena(a, b);
        // With neither lastTick set, nobody attacks: damage stays at 100 and only the bodies
        // bounce.
        b.body.velY = 256;
        assertTrue(a.collide(b));
        assertEquals(100, a.slots[0].damage);
        assertEquals(100, b.slots[0].damage);
        // Masses 2 and 3: a leaves at (0, 1536/5), b at (0, 256/5), each turned by half its own y.
        assertEquals(153, a.body.velX);
        assertEquals(25, b.body.velX);
        // With b's posX 21 << 8 away from a, collide is expected to report no contact.
        b.body.posX = 21 << 8;
        assertFalse(a.collide(b));
    }

    @Test
    public void retreatOnlyBelowAThirdOnce() throws Exception {
        Hero a = hero(0);
        arena(a, hero(1));
        // With maxHealth 100, damage 33 gives no retreat and 32 does. knockbackTimer is cleared
        // before each try, and a retreat sets it to 20.
        GameDriver.setField(a, "maxHealth", Integer.valueOf(100));
        a.slots[0].damage = 33;
        a.tryRetreat();
        assertFalse(a.isRetreating);
        GameDriver.setField(a, "knockbackTimer", Integer.valueOf(0));
        a.slots[0].damage = 32;
        a.tryRetreat();
        assertTrue(a.isRetreating);
        assertEquals(20, GameDriver.field(a, "knockbackTimer"));
        a.isRetreating = false;
        GameDriver.setField(a, "knockbackTimer", Integer.valueOf(0));
        // With the flag cleared by hand and the timer at 0, the hero is still expected not to
        // retreat a second time.
        a.tryRetreat();
        assertFalse(a.isRetreating);
    }

    @Test
    public void outcomeGains() throws Exception {
        Hero p = hero(0);
        Hero o = hero(1);
        o.rank = 4;
        o.battlePower = 200;
        Game.player = p;
        Game.opponent = o;
        p.setOutcome(true, o);
        assertEquals(5 + 2 * 40, p.experience);
        assertEquals(100 + 5 + 100 / 5, p.battlePower);
        o.setOutcome(false, p);
        // The loser o keeps its power of 200 and gains nothing beyond the 5 experience it was read
        // with.
        assertEquals(5, o.experience);
        assertEquals(200, o.battlePower);

        p = hero(0);
        Game.player = p;
        Unit lost = p.slots[0];
        p.setOutcome(false, o);
        assertEquals(5 + 2 * 10, p.experience);
        assertEquals(110, p.battlePower);
        // o speaks: the loser hands its unit over.
        assertSame(lost, o.slots[2]);
        assertNotSame(lost, p.slots[0]);

        // p already holds 25 experience from the loss above, so this expects a tutorial win to add
        // none.
        Game.tutorial = true;
        p.setOutcome(true, o);
        assertEquals(25, p.experience);
    }

    @Test
    public void buyingAndSellingWithAFullInventory() throws Exception {
        Hero p = hero(0);
        Hero shop = hero(1);
        Game.player = p;
        // Buying runs with gameState 8 and selling with 9, set before each call. A unit's price is
        // its getMaxHealth.
        Game.gameState = 8;
        p.experience = 2000;
        int price = shop.slots[0].getMaxHealth();
        assertTrue(p.takeItem(0, shop));
        assertEquals(2000 - price, p.experience);
        assertEquals(3, count(p.slots));
        assertEquals(1, count(shop.slots));
        // Cards: rows after 2 units and 2 spells of the shop (one unit left now).
        assertTrue(p.takeItem(1 + 2, shop));
        assertEquals(2000 - price - 60, p.experience);
        // p now holds five units. The purchase of the shop's last unit is expected to fail,
        // costing nothing and moving nothing.
        p.addSlot(new Unit((byte) 0));
        p.addSlot(new Unit((byte) 0));
        int before = p.experience;
        assertFalse(p.takeItem(0, shop));
        assertEquals(before, p.experience);
        assertEquals(1, count(shop.slots));
        // Selling a unit credits its price and moves it.
        Game.gameState = 9;
        int sold = p.slots[0].getMaxHealth();
        assertTrue(p.giveItem(0, shop));
        assertEquals(before + sold, p.experience);
        assertEquals(4, count(p.slots));
        assertEquals(2, count(shop.slots));
    }

    @Test
    public void cardUsesRunOut() throws Exception {
        Hero p = hero(0);
        // advanceCard is private, so it is reached by reflection. handCards is the hero's live
        // array, so the assertions see every change the calls make.
        Method advance = Hero.class.getDeclaredMethod("advanceCard");
        advance.setAccessible(true);
        byte[] hand = (byte[]) GameDriver.field(p, "handCards");
        assertEquals(3, hand[1]);
        // cycleCard(true) moves cardCursor to 2 and then wraps it to 0.
        p.cycleCard(true);
        assertEquals(2, p.cardCursor);
        p.cycleCard(true);
        assertEquals(0, p.cardCursor);
        // Two advances take hand[1] from 3 to 1; the third uses up card 0.
        advance.invoke(p);
        advance.invoke(p);
        assertEquals(1, hand[1]);
        advance.invoke(p);
        // The used-up card 0 is replaced by the last card, card 1 with its 3 uses.
        assertEquals(1, hand[0]);
        assertEquals(3, hand[1]);
        assertEquals(-1, hand[2]);
        for (int i = 0; i < 3; i++) {
            advance.invoke(p);
        }
        assertEquals(-1, hand[0]);
        // Game.activeGame is cleared at the end because tables() does not reset it.
        Game.activeGame = null;
    }

    @Test
    public void learningIds() {
        Hero p = new Hero();
        assertFalse(Hero.isKnown((byte) 9));
        for (int i = 0; i < 6; i++) {
            p.learn((byte) i);
        }
        // Learning 9 twice stores it only once: index 6 holds 9 and index 7 stays -1.
        p.learn((byte) 9);
        p.learn((byte) 9);
        assertTrue(Hero.isKnown((byte) 9));
        assertTrue(Hero.isKnown((byte) 5));
        assertEquals(8, Hero.knownIds.length);
        assertEquals(9, Hero.knownIds[6]);
        assertEquals(-1, Hero.knownIds[7]);
    }

    /** A hero with units 0 and 1 (or 1 and 0), spells (0,1) (1,1), cards 0 and 1, power 100, 5 experience. */
    static Hero hero(int first) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The writes must follow Hero.readFrom field by field. The last two bytes of the next
        // array are the unit types, swapped when first is 1.
        out.writeUTF("H" + first);
        out.writeByte(-1);
        out.writeShort(5);
        out.write(new byte[] {0, 10, 2, 0, 5, 4, 0, 2, (byte) first, (byte) (1 - first)});
        out.write(new byte[] {5, 0, 2, 0, 1, 6, 0, 4, 0, 1, 1, 1});
        out.writeByte(0);
        out.writeShort(0);
        Hero h = new Hero();
        h.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return h;
    }

    /** Both bodies on one spot, at rest, damage 100, no pending attack. */
    static void arena(Hero a, Hero b) throws Exception {
        Hero[] both = {a, b};
        for (int i = 0; i < 2; i++) {
            Sprite body = new Sprite();
            // Both bodies get the same box variant and keep the new Sprite's starting position, so
            // they overlap until a test moves one.
            body.variants = new byte[][] {{0, -10, -10, 10, 11}};
            body.maxSpeed = 1536;
            body.animations = new short[4][12];
            both[i].body = body;
            both[i].slots[0].damage = 100;
            // Masses 2 << 8 and 3 << 8 are the masses 2 and 3 used in the bounce sum of
            // theFirstToEngageIsTheAttacker.
            GameDriver.setField(both[i], "mass", Integer.valueOf((2 + i) << 8));
            GameDriver.setField(both[i], "lastTick", Integer.valueOf(Integer.MAX_VALUE));
        }
    }

    /**
     * Counts the non-null slots, since empty inventory slots are null.
     */
    static int count(Object[] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            n += a[i] == null ? 0 : 1;
        }
        return n;
    }
}
