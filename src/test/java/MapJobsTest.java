import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Unit sheet, trade, card battles and sound on a new game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {

    static GameCanvas c;

    @BeforeClass
    public static void newGame() {
        c = GameDriver.boot();
        music(0);
        MidletHarness.choose("Play");
        MidletHarness.choose("Play");
        GameDriver.playing();
        // The first visit's intro: the camera pans, then the welcome text blocks input.
        MidletHarness.waitUntil("the welcome text", 20000L, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.activeGame.textLines != null;
            }
        });
        GameDriver.closeTexts();
        music(1);
    }

    /** The looping track id plays (the host made its player and started it). */
    static void music(final int id) {
        MidletHarness.waitUntil("music " + id, MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return GMIDlet.currentSound == id;
            }
        });
    }

    @Test
    public void jobAUnitSheet() {
        GameDriver.key(GameDriver.NUM0);
        assertEquals(6, Game.gameState);
        GameDriver.key(MidletHarness.RIGHT);
        assertEquals(1, Game.player.selectedSlot);
        GameDriver.key(MidletHarness.LEFT);
        assertEquals(0, Game.player.selectedSlot);
        Unit unit = Game.player.slots[0];
        String name = unit.name;
        GameDriver.key(MidletHarness.DOWN);
        assertEquals(1, Game.sheetRow);
        GameDriver.key(MidletHarness.FIRE);
        GameDriver.frames(2);
        // The Element spell changes the type: off its preset, the name gains " CV".
        assertTrue(unit.name, unit.name.endsWith(" CV"));
        assertEquals(1, unit.typeIndex);
        GameDriver.key(MidletHarness.FIRE);
        GameDriver.frames(2);
        assertEquals(name, unit.name);
        GameDriver.key(MidletHarness.BACK);
        assertEquals(7, Game.gameState);
        GameDriver.key(GameDriver.NUM0);
        GameDriver.key(GameDriver.NUM0);
        assertEquals(7, Game.gameState);
    }

    @Test
    public void jobBTrade() {
        GameDriver.talkAfter12Frames("Trader Bo");
        GameDriver.keyUntil(MidletHarness.FIRE, 5, "the shop", new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 3 && c.currentScreen != null;
            }
        });
        assertEquals("Tyson 5", MenuScreen.title);
        assertNotNull(Assets.shopSprite);
        MidletHarness.choose("Sell");
        Assets row = (Assets) c.currentScreen.items.elementAt(0);
        int sold = row.getCost();
        assertEquals(Game.player.slots[0].name + "  " + sold, MidletHarness.text(row));
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(GameCanvas.menuStrings[13], MidletHarness.entryTexts(c.currentScreen).get(2));
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(5 + sold, Game.player.experience);
        assertEquals(1, BattleRulesTest.count(Game.player.slots));
        MidletHarness.press(MidletHarness.BACK);

        MidletHarness.choose("Buy");
        int units = BattleRulesTest.count(Game.opponent.slots);
        assertTrue(units >= 3 && c.currentScreen.items.size() > units);
        // Too little experience: nothing happens.
        Game.player.experience = 1;
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(1, Game.player.experience);
        assertEquals(units, BattleRulesTest.count(Game.opponent.slots));
        Game.player.experience = 5 + sold;
        // Buys a unit back (its price is at most what the sale gave).
        int cost = ((Assets) c.currentScreen.items.elementAt(0)).getCost();
        Game.player.experience = Math.max(cost, 5 + sold);
        int before = Game.player.experience;
        int listed = c.currentScreen.items.size();
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(GameCanvas.menuStrings[12], MidletHarness.entryTexts(c.currentScreen).get(2));
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(before - cost, Game.player.experience);
        assertEquals(2, BattleRulesTest.count(Game.player.slots));
        assertEquals(listed - 1, c.currentScreen.items.size());
        // A full inventory: the notice, and the row stays.
        Unit[] keep = (Unit[]) Game.player.slots.clone();
        while (Game.player.addSlot(new Unit((byte) 0))) {
        }
        Game.player.experience = 9999;
        int rows = c.currentScreen.items.size();
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.FIRE);
        assertEquals(GameCanvas.menuStrings[18], MidletHarness.entryTexts(c.currentScreen).get(0));
        MidletHarness.press(MidletHarness.BACK);
        assertEquals(rows, c.currentScreen.items.size());
        assertEquals(9999, Game.player.experience);
        System.arraycopy(keep, 0, Game.player.slots, 0, 5);
        Game.player.experience = 5;
        MidletHarness.press(MidletHarness.BACK);
        // Continue returns to the map.
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        GameDriver.playing();
        GameDriver.frames(2);
        assertEquals(7, Game.gameState);
    }

    @Test
    public void jobCBattle() {
        // The Elder opens the cave; the Gatekeeper takes the player there.
        GameDriver.talkAfter12Frames("Elder");
        GameDriver.closeTexts();
        GameDriver.talkAfter12Frames("Elder");
        GameDriver.closeTexts();
        GameDriver.frames(5);
        Level before = Game.level;
        GameDriver.talkAfter12Frames("Gatekeeper");
        GameDriver.waitLevel(before, 1);
        MidletHarness.waitUntil("the cave's intro", 20000L, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.activeGame.textLines != null;
            }
        });
        GameDriver.closeTexts();
        assertFalse(Hero.isKnown((byte) 1));
        // A save before the battle, loaded by jobD.
        GameDriver.openGameMenu();
        MidletHarness.choose("Save");
        MidletHarness.press(MidletHarness.FIRE);
        GameDriver.resume();

        GameDriver.talkAfter12Frames("Rook");
        GameDriver.keyUntil(MidletHarness.FIRE, 5, "the card stage", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.gameState == 0;
            }
        });
        int atX = Game.player.posX;
        int atY = Game.player.posY;
        GameDriver.key(MidletHarness.RIGHT);
        assertEquals(1, Game.player.selectedSlot);
        GameDriver.key(MidletHarness.UP);
        assertEquals(2, Game.player.cardCursor);
        GameDriver.key(MidletHarness.DOWN);
        assertEquals(0, Game.player.cardCursor);
        // The other soft key leaves; talking again comes back.
        GameDriver.key(MidletHarness.BACK);
        assertEquals(7, Game.gameState);
        GameDriver.talkAfter12Frames("Rook");
        GameDriver.keyUntil(MidletHarness.FIRE, 5, "the card stage", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.gameState == 0;
            }
        });
        GameDriver.tones.clear();
        GameDriver.key(MidletHarness.FIRE);
        assertEquals(1, Game.gameState);
        GameDriver.state(2, 5000L);
        GameDriver.key(MidletHarness.FIRE);
        // The effects 8 (fire on the card stage) and 9 (the knob starts) are the data's tones.
        assertEquals(2, GameDriver.tones.size());
        assertEquals(((short[]) GMIDlet.sounds[8])[0], ((int[]) GameDriver.tones.get(0))[0]);
        assertEquals(((short[]) GMIDlet.sounds[9])[0], ((int[]) GameDriver.tones.get(1))[0]);
        GameDriver.keyUntil(MidletHarness.FIRE, 40, "the arena", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.gameState == 3;
            }
        });
        music(2);
        // Arrows and diagonal digits steer; 5 dashes; 0 attacks once per 21 frames. (Both sides'
        // damage is raised so that the steps below are not cut short by either side's loss.)
        Unit mine = Game.player.slots[Game.player.selectedSlot];
        mine.damage = 5000;
        Game.opponent.slots[Game.opponent.selectedSlot].damage = 5000;
        Sprite body = Game.player.body;
        GameDriver.key(MidletHarness.RIGHT);
        assertTrue(body.velX > 0);
        // 9 is down-right: toward the arena's centre, so the dash below stays inside the ring.
        GameDriver.key(GameDriver.NUM9);
        assertTrue(body.velY > 0);
        GameDriver.key(GameDriver.NUM5);
        assertTrue(GameDriver.intField(Game.player, "knockbackTimer") > 0);
        GameDriver.frames(12);
        GameDriver.key(GameDriver.NUM0);
        int until = GameDriver.intField(Game.activeGame, "cooldownUntil");
        GameDriver.frames(12);
        GameDriver.key(GameDriver.NUM0);
        assertEquals(until, GameDriver.intField(Game.activeGame, "cooldownUntil"));
        // Left, right, fire retreats once the damage is under a third of the spawn value. The
        // bodies are put apart first, and the damage set last, so that a contact (which can raise
        // it) does not get in the way.
        GameDriver.frames(12);
        apart();
        GameDriver.key(MidletHarness.LEFT);
        GameDriver.key(MidletHarness.RIGHT);
        mine.damage = GameDriver.intField(Game.player, "maxHealth") / 4;
        GameDriver.key(MidletHarness.FIRE);
        // The retreat's knock is 20 frames (a dash's 10), once a spawn; contact may end its flag.
        assertTrue(((Boolean) GameDriver.field(Game.player, "hasFled")).booleanValue());
        assertTrue(GameDriver.intField(Game.player, "knockbackTimer") > 10);
        assertEquals(3, Game.gameState);
        mine.damage = 5000;
        // Rook's damage runs out: he loses. The knock is stopped first, or it may carry the player
        // past the ring's edge, which is a loss.
        GameDriver.setField(Game.player, "knockbackTimer", Integer.valueOf(0));
        apart();
        int experience = Game.player.experience;
        int units = BattleRulesTest.count(Game.player.slots);
        Game.opponent.slots[Game.opponent.selectedSlot].damage = 1;
        GameDriver.state(5, 5000L);
        assertTrue(Game.playerWon);
        assertTrue(Game.player.experience > experience);
        assertTrue(Hero.isKnown((byte) 1));
        assertEquals(units + 1, BattleRulesTest.count(Game.player.slots));
        GameDriver.frames(16);
        GameDriver.key(MidletHarness.FIRE);
        assertEquals(7, Game.gameState);
        assertEquals(atX, Game.player.posX);
        assertEquals(atY, Game.player.posY);
        music(1);
        // Script 46 now takes the beaten branch: Rook leaves.
        GameDriver.talkAfter12Frames("Rook");
        GameDriver.closeTexts();
        GameDriver.frames(5);
        assertFalse(GameDriver.actor("Rook").alive);

        // Hiker Jo speaks: fire in the opening loses, and the loser hands over its unit.
        GameDriver.talkAfter12Frames("Hiker Jo");
        GameDriver.keyUntil(MidletHarness.FIRE, 8, "the card stage", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.gameState == 0;
            }
        });
        units = BattleRulesTest.count(Game.player.slots);
        Unit given = Game.player.slots[Game.player.selectedSlot];
        GameDriver.key(MidletHarness.FIRE);
        GameDriver.key(MidletHarness.FIRE);
        GameDriver.state(5, 5000L);
        assertFalse(Game.playerWon);
        assertEquals(units - 1, BattleRulesTest.count(Game.player.slots));
        assertFalse(java.util.Arrays.asList(Game.player.slots).contains(given));
        assertSame(given, GameDriver.actor("Hiker Jo").slots[2]);
        GameDriver.frames(16);
        GameDriver.key(MidletHarness.FIRE);
        assertEquals(7, Game.gameState);
    }

    @Test
    public void jobDLoadBeforeTheWinForgetsIt() {
        GameDriver.openGameMenu();
        MidletHarness.choose("Quit");
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.choose("Play");
        MidletHarness.choose("Load");
        // Entry 0 is the automatic save made on the way to Quit; entry 1 is jobC's.
        MidletHarness.press(MidletHarness.DOWN);
        c.keyPressed(MidletHarness.FIRE);
        c.keyReleased(MidletHarness.FIRE);
        GameDriver.playing();
        assertFalse(Hero.isKnown((byte) 1));
        GameDriver.talkAfter12Frames("Rook");
        GameDriver.keyUntil(MidletHarness.FIRE, 5, "the card stage", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.gameState == 0;
            }
        });
    }

    /** Stops both bodies 60 px apart across the arena's centre. */
    private static void apart() {
        Sprite a = Game.player.body;
        Sprite b = Game.opponent.body;
        int centre = Game.viewWidth << 8;
        a.posX = centre - (30 << 8);
        b.posX = centre + (30 << 8);
        a.posY = b.posY = centre;
        a.velX = a.velY = b.velX = b.velY = 0;
        // Rook's knock is stopped and his next move put off, so that he does not close in.
        GameDriver.setField(Game.opponent, "knockbackTimer", Integer.valueOf(0));
        GameDriver.setField(Game.opponent, "moveTimer", Byte.valueOf((byte) 127));
    }
}
