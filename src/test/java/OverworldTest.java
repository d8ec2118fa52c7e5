import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, walking, talking, scripts and levels on the shipped world, one new game played
 * through in order (the tests build on each other: tools/WORLD.md has the places and scripts).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverworldTest {

    /**
     * The one booted canvas; MidletHarness hands back the same canvas on every boot in this JVM.
     */
    private static GameCanvas canvas;
    /**
     * Entry texts of the screen shown right after the new game begins playing, checked by test a.
     */
    private static java.util.List loadingScreen;
    /**
     * Starts true and is ANDed with Game.inputBlocked at every intro sample, so a single unblocked
     * sample makes it false.
     */
    private static boolean blockedWhileIntro = true;
    private static boolean introSeen;
    /**
     * The last non-null text seen while the intro ran.
     */
    private static String introText;
    /**
     * Starts at MAX_VALUE so that the first sample always replaces it.
     */
    private static int minCameraX = Integer.MAX_VALUE;
    private static int elderMaxY;
    /**
     * The player's x at the moment RIGHT is pressed during the intro; -1 means it was never
     * sampled.
     */
    private static int xDuringIntro = -1;

    /**
     * BeforeClass runs once for the class, so every test continues this one game.
     */
    @BeforeClass
    public static void newGameThroughTheIntro() {
        canvas = MidletHarness.boot();
        MidletHarness.toMainMenu();
        MidletHarness.choose("Play");
        MidletHarness.select(GameCanvas.texts[4]);
        // Sends the key raw: MidletHarness.press would wait for the menu loop to be back in its
        // wait, but this fire starts the game, so GameDriver.playing does the waiting instead.
        canvas.keyPressed(MidletHarness.FIRE);
        canvas.keyReleased(MidletHarness.FIRE);
        GameDriver.playing();
        loadingScreen = MidletHarness.entryTexts(canvas.currentScreen);
        // While script 1 (the intro) runs: input blocked, the camera pans, the Elder steps out.
        long end = System.currentTimeMillis() + 15000L;
        boolean keyHeld = false;
        // Polls until the intro has been seen and its script's first entry has dropped back to 0;
        // if the intro never starts, this runs the full 15 s and test a fails on introSeen.
        while (System.currentTimeMillis() < end && (!introSeen || Game.scripts[1][0] > 0)) {
            if (Game.scripts[1][0] > 0) {
                introSeen = true;
                blockedWhileIntro &= Game.inputBlocked;
                minCameraX = Math.min(minCameraX, GameDriver.intField(Game.activeGame, "cameraX"));
                elderMaxY = Math.max(elderMaxY, Game.activeGame.actors[0].posY);
                if (GameDriver.text() != null) {
                    introText = GameDriver.text();
                }
                // RIGHT is pressed only on the first sample and is held until after the loop, so
                // test a can check that the player still stands at xDuringIntro.
                if (!keyHeld) {
                    xDuringIntro = Game.player.posX;
                    canvas.keyPressed(MidletHarness.RIGHT);
                    keyHeld = true;
                }
            }
            sleep(10);
        }
        // Released here so that the held key does not carry into the tests.
        canvas.keyReleased(MidletHarness.RIGHT);
    }

    @Test
    public void a_newGameShowsLevel0HintThenItsIntroWithInputBlocked() {
        assertEquals(Arrays.asList(new String[] {"Loading...", "", "Greenfield Village"}), loadingScreen);
        assertEquals(0, GameCanvas.levelIndex);
        // 40 cells of 8 px give a level 320 px wide.
        assertEquals(40 * 8, Game.level.width);
        assertTrue("intro script ran", introSeen);
        assertTrue("input blocked while the intro runs", blockedWhileIntro);
        assertEquals(GameDriver.info(0), introText);
        // Opcode 0 pans the camera to the Elder (clamped at the level's edge), opcode 10 steps him out.
        assertEquals(88, minCameraX);
        // The Elder moved at least 8 px down from 71 during the intro; the next line checks that
        // he ends back at 71.
        assertTrue("Elder stepped out to " + elderMaxY, elderMaxY >= 71 + 8);
        assertEquals(71, Game.activeGame.actors[0].posY);
        // The arrow held during the intro did nothing; input is free after it (opcode 3).
        assertEquals(xDuringIntro, Game.player.posX);
        // After the intro the input is unblocked, and three frames of RIGHT then move the player.
        GameDriver.free();
        assertFalse(Game.inputBlocked);
        int x = Game.player.posX;
        GameDriver.hold(MidletHarness.RIGHT, 3);
        assertTrue(Game.player.posX > x);
    }

    @Test
    public void b_arrowsWalkFasterAfterASecondCameraLeads() {
        GameDriver.place(100, 127);
        GameDriver.hold(MidletHarness.LEFT, 5);
        int x = Game.player.posX;
        // The walk left covers more than 12 px from x 100.
        assertTrue("walked left to " + x, x < 100 - 12);
        // Held for over a second: half again as fast (maxSpeed 4 -> 6).
        canvas.keyPressed(MidletHarness.RIGHT);
        GameDriver.frames(4);
        assertEquals(4, Game.player.velX);
        assertEquals(4, Game.player.animIndex);
        GameDriver.frames(14);
        assertEquals(6, Game.player.velX);
        canvas.keyReleased(MidletHarness.RIGHT);
        // Two frames after the release let the player come to a stop; the position then holds over
        // 3 more frames.
        GameDriver.frames(2);
        x = Game.player.posX;
        GameDriver.frames(3);
        assertEquals("stops on release", x, Game.player.posX);
        // The camera follows, leading a quarter view (44 px) the way the player faces.
        GameDriver.place(150, 120);
        // Twenty frames let the camera settle; the last key held was RIGHT, so it leads 44 px to
        // the right of 150.
        GameDriver.frames(20);
        assertEquals(150 + 44, GameDriver.intField(Game.activeGame, "cameraX"));
        assertEquals(120, GameDriver.intField(Game.activeGame, "cameraY"));
        // Turning left flips the lead, putting the camera 44 px left of the player.
        GameDriver.hold(MidletHarness.LEFT, 2);
        GameDriver.frames(20);
        assertEquals(Game.player.posX - 44, GameDriver.intField(Game.activeGame, "cameraX"));
    }

    @Test
    public void c_wallsStopAndCornersSlide() {
        // The fence (row 26, y 208-215) stops a walk down at x 80.
        GameDriver.place(80, 190);
        // After 8 frames down the player has reached the fence, and 4 more frames do not move it.
        GameDriver.hold(MidletHarness.DOWN, 8);
        int y = Game.player.posY;
        GameDriver.hold(MidletHarness.DOWN, 4);
        assertEquals(y, Game.player.posY);
        assertTrue("stopped at the fence: " + y, y > 200 && y < 208);
        assertEquals(80, Game.player.posX);
        // At x 144 the box clips the fence by 5 px: the walk slides right into the gap and on.
        GameDriver.place(144, 190);
        GameDriver.hold(MidletHarness.DOWN, 12);
        // 149 is 144 plus the 5 px that the box clipped the fence by.
        assertEquals(149, Game.player.posX);
        assertTrue("through the gap: " + Game.player.posY, Game.player.posY > 224);
        // The pond (water) stops a walk up.
        GameDriver.place(144, 80);
        GameDriver.hold(MidletHarness.UP, 10);
        assertEquals(56, Game.player.posY);
    }

    @Test
    public void d_idleAnimationAfterAbout100StillFrames() {
        GameDriver.place(120, 127);
        GameDriver.hold(MidletHarness.DOWN, 2);
        GameDriver.frames(3);
        // Standing still for 3 frames shows no animation (-1).
        assertEquals(-1, Game.player.animIndex);
        // Setting the timer to 90 skips the wait: 5 more frames still show -1, and 8 after those
        // start animation 0.
        Game.activeGame.idleTimer = 90;
        GameDriver.frames(5);
        assertEquals(-1, Game.player.animIndex);
        GameDriver.frames(8);
        assertEquals(0, Game.player.animIndex);
    }

    @Test
    public void e_actorsWanderAndTurnToThePlayer() {
        Hero pip = GameDriver.actor("Pip");
        // The player starts far from Pip (x 40 against Pip's area around 196), so Pip is free to
        // wander.
        GameDriver.place(40, 127);
        int[] xs = new int[30];
        for (int i = 0; i < xs.length; i++) {
            GameDriver.frames(1);
            xs[i] = pip.posX;
        }
        // After sorting, xs[0] and xs[29] are the least and the greatest x sampled over the 30
        // frames.
        Arrays.sort(xs);
        assertTrue("Pip wanders: " + xs[0] + ".." + xs[29], xs[29] - xs[0] >= 10);
        assertTrue("Pip stays near its start: " + xs[0] + ".." + xs[29], xs[0] >= 196 - 80 && xs[29] <= 196 + 80);
        assertEquals(159, pip.posY);
        // Standing 16 px to Pip's right turns Pip to face the player, marks Pip near and keeps Pip
        // in place.
        GameDriver.place(pip.posX + 16, 159);
        GameDriver.frames(3);
        assertEquals("facing the player", 1, pip.animIndex);
        assertTrue(pip.isNear);
        int x = pip.posX;
        GameDriver.frames(5);
        assertEquals("stands while near", x, pip.posX);
    }

    @Test
    public void f_talkingShowsTheActorsLinesInTurn() {
        GameDriver.talk("Pip");
        assertEquals(GameDriver.info(8), GameDriver.text());
        // The first line is spoken by Pip itself.
        assertSame(GameDriver.actor("Pip"), Game.activeGame.speaker);
        GameDriver.closeText();
        // Pip's second line is the player's reply (shown over the player).
        GameDriver.talk("Pip");
        assertEquals(GameDriver.info(18), GameDriver.text());
        assertSame(Game.player, Game.activeGame.speaker);
        GameDriver.closeText();
    }

    @Test
    public void g_theLockedCaveIsRefusedWithItsHint() {
        GameDriver.talk("Gatekeeper");
        // The Gatekeeper's refusal is hint 19, and the level index stays 0.
        GameDriver.waitText(GameCanvas.hintStrings[19]);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(5, GameCanvas.phase);
        GameDriver.closeText();
    }

    @Test
    public void h_longTextScrollsAndScriptsUnlockAndShow() {
        GameDriver.talk("Elder");
        assertEquals(GameDriver.info(1), GameDriver.text());
        GameDriver.closeText();
        // The card pick-up stays hidden until script 3 shows it.
        Sprite card = Game.activeGame.doors[1];
        assertFalse(card.alive);
        GameDriver.talk("Elder");
        // Keys wait until the box has opened (paint grows it).
        GameDriver.frames(10);
        String[] lines = Game.activeGame.textLines;
        assertTrue("more than four lines: " + lines.length, lines.length > 4);
        assertEquals(0, GameDriver.intField(Game.activeGame, "listScroll"));
        // One DOWN scrolls a page of four lines, UP returns to 0, and a further UP stays at the
        // top.
        GameDriver.key(MidletHarness.DOWN);
        assertEquals(4, GameDriver.intField(Game.activeGame, "listScroll"));
        GameDriver.key(MidletHarness.UP);
        assertEquals(0, GameDriver.intField(Game.activeGame, "listScroll"));
        GameDriver.key(MidletHarness.UP);
        assertEquals("the top stays", 0, GameDriver.intField(Game.activeGame, "listScroll"));
        // Level 0 stays locked (1) until the box closes and its script runs; afterwards it reads
        // -1.
        assertEquals("still locked", 1, Game.lockedLevels[0]);
        GameDriver.key(MidletHarness.FIRE);
        // Script 3 after the box: 47 unlocks the cave, 44 shows the card, 52/54 light the lamp.
        GameDriver.waitText(GameCanvas.hintStrings[39] + GameCanvas.hintStrings[1]);
        assertEquals(-1, Game.lockedLevels[0]);
        GameDriver.closeText();
        // Two frames give the script's show and lamp steps time to take effect.
        GameDriver.frames(2);
        assertTrue(card.alive);
        Sprite lamp = (Sprite) ((Sprite[]) GameDriver.field(Game.activeGame, "backgroundSprites"))[1];
        assertTrue(lamp.alive);
        assertEquals(2, lamp.animIndex);
    }

    @Test
    public void i_pickUpsAndTheFlowerGiveWithTheGainedMessage() {
        Hero p = Game.player;
        int xp = p.experience;
        Game.messageDueFrame = 0; // effect messages come at most once in 60 frames
        // Standing on the pick-up at (84, 71) gives 10 experience and removes doors[0].
        GameDriver.place(84, 71);
        GameDriver.waitText("You got: experience");
        assertEquals(xp + 10, p.experience);
        assertFalse(Game.activeGame.doors[0].alive);
        GameDriver.closeText();
        // Reset again, or the second message could be held back by the 60-frame spacing.
        Game.messageDueFrame = 0;
        GameDriver.place(20, 71);
        GameDriver.waitText("You got: a card");
        assertEquals(5, GameDriver.count(p, "handCards"));
        assertFalse(Game.activeGame.doors[1].alive);
        GameDriver.closeText();
        // Fern: 25 takes the flower, 8 lays floor at cell (14, 22), 50 gives a Guard spell.
        assertEquals(5, Game.level.tileAt(116, 180));
        int spells = GameDriver.count(p, "spellCards");
        GameDriver.talk("Fern");
        assertEquals(GameDriver.info(5), GameDriver.text());
        // Cleared before the close, so that the spell message that follows does not wait out the
        // spacing.
        Game.messageDueFrame = 0;
        GameDriver.closeText();
        GameDriver.waitText("You got: Guard spell");
        assertEquals(spells + 1, GameDriver.count(p, "spellCards"));
        assertEquals(3, Game.level.tileAt(116, 180));
        GameDriver.closeText();
        // The second talk to Fern moves on to her next line, info(6).
        GameDriver.talk("Fern");
        GameDriver.waitText(GameDriver.info(6));
        GameDriver.closeText();
    }

    @Test
    public void j_theTraderOpensTheShop() {
        GameDriver.talk("Trader Bo");
        assertEquals(GameDriver.info(7), GameDriver.text());
        GameDriver.closeText();
        // The shop is a menu screen: phase 3 with state 2, once the menu loop waits again.
        MidletHarness.waitUntil("the shop", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 3 && canvas.state == 2 && MidletHarness.loopIdle();
            }
        });
        java.util.List shop = MidletHarness.entryTexts(canvas.currentScreen);
        assertEquals("Welcome! Buy or sell?", shop.get(0));
        assertTrue(shop.toString(), shop.contains("Buy") && shop.contains("Sell"));
        // MENU_KEY leaves the shop, and GameDriver.playing waits until the game runs again.
        canvas.keyPressed(GameDriver.MENU_KEY);
        canvas.keyReleased(GameDriver.MENU_KEY);
        GameDriver.playing();
    }

    @Test
    public void k_theUnlockedGateLeadsToTheCaveAtItsSpawnPoint() {
        Level before = Game.level;
        GameDriver.talk("Gatekeeper");
        // Waits for a new Level object with index 1, the cave.
        GameDriver.waitLevel(before, 1);
        assertEquals(Arrays.asList(new String[] {"Loading...", "", "Stone Cave"}), MidletHarness.entryTexts(canvas.currentScreen));
        // 32 cells of 8 px give a cave 256 px wide.
        assertEquals(32 * 8, Game.level.width);
        // Spawn (12, 127), then the intro walks the player in (opcode 10) with input blocked.
        GameDriver.waitText(GameDriver.info(9));
        assertTrue(Game.inputBlocked);
        GameDriver.free();
        // 28 is the spawn x 12 plus the 16 px the intro walks the player in.
        assertEquals(12 + 16, Game.player.posX);
        assertEquals(127, Game.player.posY);
        // A card with five held: the nothing-changed message, and the pick-up stays.
        Game.messageDueFrame = 0;
        GameDriver.place(60, 111);
        GameDriver.waitText("No room left: a card");
        // With five cards already held, the cave's card pick-up stays in place.
        assertTrue(Game.activeGame.doors[2].alive);
        assertEquals(5, GameDriver.count(Game.player, "handCards"));
        GameDriver.closeText();
    }

    @Test
    public void l_rookBattlesThenStepsAsideOnceBeaten() {
        Hero rook = GameDriver.actor("Rook");
        GameDriver.talk("Rook");
        assertEquals(GameDriver.info(10), GameDriver.text());
        GameDriver.closeText();
        // 46: battle 1 not won yet, so 43 starts it: the card stage; back leaves it.
        MidletHarness.waitUntil("the card stage", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.gameState == 0;
            }
        });
        // The battle is against Rook.
        assertSame(rook, Game.opponent);
        // BACK leaves the card stage, which puts gameState at 7.
        GameDriver.key(MidletHarness.BACK);
        assertEquals(7, Game.gameState);
        Game.player.learn((byte) 1); // as a won battle 1 does
        GameDriver.talk("Rook");
        GameDriver.waitText(GameDriver.info(11));
        GameDriver.closeText();
        // Two frames let script 5 and the lamp steps take effect.
        GameDriver.frames(2);
        // 5: Rook leaves, the Sage appears; 52/54: the lamp by the Sage flickers.
        assertFalse(rook.alive);
        assertTrue(GameDriver.actor("Sage Ilo").alive);
        // In the cave the lamp is backgroundSprites[0], which flickers with animIndex 1, whereas
        // the village lamp is [1] with animIndex 2.
        Sprite lamp = ((Sprite[]) GameDriver.field(Game.activeGame, "backgroundSprites"))[0];
        assertTrue(lamp.alive);
        assertEquals(1, lamp.animIndex);
    }

    @Test
    public void m_theShrineTakesExperienceAndRaisesRankOnce() {
        Hero p = Game.player;
        int xp = p.experience;
        // Counts the units in the player's slots before the shrine adds one.
        int units = BattleRulesTest.count(p.slots);
        assertEquals(2, p.rank);
        GameDriver.talk("Shrine");
        // 48: first time; 55: 10 experience paid; 53: +50 power, rank 3 starts script 23 (50: a unit).
        GameDriver.waitText(GameDriver.info(12));
        // The shrine has charged 10 experience by the time the first message shows.
        assertEquals(xp - 10, p.experience);
        GameDriver.closeText();
        GameDriver.waitText(GameDriver.info(16));
        assertEquals(3, p.rank);
        GameDriver.closeText();
        assertEquals(units + 1, BattleRulesTest.count(p.slots));
        // A second visit gives info(13) and charges nothing more: the experience stays at xp - 10.
        GameDriver.talk("Shrine");
        GameDriver.waitText(GameDriver.info(13));
        GameDriver.closeText();
        assertEquals(xp - 10, p.experience);
    }

    @Test
    public void n_levelsAreAsTheyWereLeft() {
        Level before = Game.level;
        GameDriver.talk("Guide");
        // The Guide takes the player back to level 0, arriving at (276, 127).
        GameDriver.waitLevel(before, 0);
        GameDriver.frames(3);
        assertEquals(276, Game.player.posX);
        assertEquals(127, Game.player.posY);
        assertFalse("no intro the second time", Game.inputBlocked);
        assertNull(GameDriver.text());
        Game g = Game.activeGame;
        // Both pick-ups stay gone, the flower tile stays 3 and the lamp stays lit, just as test h
        // and test i left them.
        assertFalse(g.doors[0].alive);
        assertFalse(g.doors[1].alive);
        assertEquals(3, Game.level.tileAt(116, 180));
        Sprite lamp = ((Sprite[]) GameDriver.field(g, "backgroundSprites"))[1];
        assertTrue(lamp.alive);
        assertEquals(2, lamp.animIndex);
        // The Elder goes on from his last line: 48 on the cave's flag.
        GameDriver.talk("Elder");
        GameDriver.waitText(GameDriver.info(4));
        GameDriver.closeText();
        before = Game.level;
        // Back in the cave, Rook stays gone, the Sage stays, the card that found no room is still
        // there and the lamp still flickers.
        GameDriver.talk("Gatekeeper");
        GameDriver.waitLevel(before, 1);
        GameDriver.free();
        g = Game.activeGame;
        assertFalse(GameDriver.actor("Rook").alive);
        assertTrue(GameDriver.actor("Sage Ilo").alive);
        assertTrue(g.doors[2].alive);
        assertEquals(1, ((Sprite[]) GameDriver.field(g, "backgroundSprites"))[0].animIndex);
    }

    @Test
    public void o_theSageEndsTheGameToTheMainMenu() {
        GameDriver.talk("Sage Ilo");
        // The Sage's line comes with input blocked; the game then ends into the main menu, with no
        // current game left.
        GameDriver.waitText(GameDriver.info(15));
        assertTrue(Game.inputBlocked);
        MidletHarness.waitUntil("the main menu", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 3 && canvas.currentScreen == canvas.mainMenu && GameCanvas.currentGame == null;
            }
        });
    }

    @Test
    public void p_aSecondGameKnowsNoIdsAndKeepsTheFlowerGoneAfterLeaving() {
        GameDriver.newGame();
        // A new game forgets the id that test l taught the player.
        assertFalse("Rook, learned in the game before", Hero.isKnown((byte) 1));
        GameDriver.free();
        GameDriver.talk("Fern");
        GameDriver.waitText(GameDriver.info(5));
        Game.messageDueFrame = 0;
        GameDriver.closeText();
        GameDriver.waitText("You got: Guard spell");
        GameDriver.closeText();
        assertEquals(3, Game.level.tileAt(116, 180));
        // Unlock the cave, go there and come back.
        GameDriver.talk("Elder");
        GameDriver.waitText(GameDriver.info(1));
        GameDriver.closeText();
        // The second talk to the Elder opens the long box; 10 frames let it open before closeText
        // closes it and script 3 unlocks the cave.
        GameDriver.talk("Elder");
        GameDriver.frames(10);
        GameDriver.closeText();
        GameDriver.waitText(GameCanvas.hintStrings[39] + GameCanvas.hintStrings[1]);
        GameDriver.closeText();
        Level before = Game.level;
        GameDriver.talk("Gatekeeper");
        GameDriver.waitLevel(before, 1);
        GameDriver.waitText(GameDriver.info(9));
        GameDriver.free();
        before = Game.level;
        GameDriver.talk("Guide");
        GameDriver.waitLevel(before, 0);
        // Going to the cave and back keeps the flower taken in this game.
        assertEquals("the flower stays gone", 3, Game.level.tileAt(116, 180));
    }

    @Test
    public void q_aStepThatLeavesTheVariantStillHoldsIt() {
        // A bare Sprite, driven only by the path data below, with no level or game around it.
        Sprite s = new Sprite();
        s.variants = new byte[][] {{0, 0, 0, 0, 0}};
        s.active = true;
        // Path type 0 sets the velocity; each step is ticks, dx, dy and a variant it does not use.
        s.animations = new short[][] {{0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 3, 4, 7, 1, 5, 6, 7}};
        s.setAnimation(0, false);
        s.update();
        assertEquals(3, s.velX);
        s.update();
        assertEquals(5, s.velX);
        assertEquals(6, s.velY);
        s.update();
        // After a third update the path's first entry is still 0.
        assertEquals(0, s.animations[0][0]);
    }

    /**
     * Turns an interrupt into an AssertionError, so that setUp's polling loop needs no checked
     * exception.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
