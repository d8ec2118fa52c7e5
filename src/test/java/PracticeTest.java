/*
 * Plays one Practice session with the sound level set to Off, then checks that it left no trace.
 * The test sets Off in Settings, then records the player count, the tone log and the stored
 * records. It starts Practice and checks the level and start position. It steps the tutorial
 * against Daichi through its hints to the bonus round, then leaves with the game-menu key. At the
 * end, experience, battle power, records, player count and tones must all be as recorded. The hint
 * helper polls until the dialog box shows a given hint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Practice, with the music level Off: nothing plays. */
public class PracticeTest {

    @Test
    public void practiceTutorialAgainstDaichiSilently() {
        final GameCanvas c = GameDriver.boot();
        MidletHarness.choose("Settings");
        // The four-value sound cycle is II, IIII, IIIIII, Off, so at most three RIGHT presses
        // reach Off from any start; the loop stops at zero presses if Off is already selected.
        for (int i = 0; i < 4 && !"Sound: Off".equals(MidletHarness.selectedText(c.currentScreen)); i++) {
            MidletHarness.press(MidletHarness.RIGHT);
        }
        // Bits 0-1 of soundFlags hold the sound level, and the Off entry must leave them 0.
        assertEquals(0, GMIDlet.soundFlags & 3);
        MidletHarness.press(MidletHarness.BACK);
        // These baselines are taken after leaving Settings, which itself saves, so the final
        // comparisons isolate what the practice run wrote.
        int players = GameDriver.players.size();
        GameDriver.tones.clear();
        String saved = GameDriver.stores();

        MidletHarness.choose("Play");
        MidletHarness.select("Practice");
        c.keyPressed(MidletHarness.FIRE);
        c.keyReleased(MidletHarness.FIRE);
        GameDriver.playing();
        assertEquals(2, GameCanvas.levelIndex);
        assertEquals(80, Game.player.posX);
        assertEquals(176, Game.player.posY);
        GameDriver.closeTexts();
        GameDriver.state(0, 5000L);
        assertTrue(Game.tutorial);
        assertEquals("Daichi", Game.opponent.name);
        Hero player = Game.player;
        int experience = player.experience;
        int power = player.battlePower;
        // Hint 0 is hintStrings[28].
        hint(0);
        // The other soft key does not leave against Daichi.
        GameDriver.key(MidletHarness.BACK);
        assertEquals(0, Game.gameState);

        // FIRE moves dialogStep from 0 to 1; reaching 2 then needs gameState 2 within 5000 ms.
        GameDriver.key(MidletHarness.FIRE);
        assertEquals(1, Game.dialogStep);
        GameDriver.state(2, 5000L);
        assertEquals(2, Game.dialogStep);
        // Presses FIRE up to 40 times, failing with "the arena" if gameState never becomes 3.
        GameDriver.keyUntil(MidletHarness.FIRE, 40, "the arena", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.gameState == 3;
            }
        });
        assertEquals(4, Game.dialogStep);
        GameDriver.frames(3);
        hint(4);
        // The hand sprite is read by field name so its visibility can be tracked.
        final Sprite hand = (Sprite) GameDriver.field(Game.activeGame, "tutorialHand");
        assertTrue(hand.alive);
        assertEquals(4, hand.animIndex);
        GameDriver.key(MidletHarness.FIRE);
        // Presses RIGHT up to 30 times until bonusRound is set.
        GameDriver.keyUntil(MidletHarness.RIGHT, 30, "the bonus text", new MidletHarness.Condition() {
            public boolean holds() {
                return Game.bonusRound;
            }
        });
        GameDriver.frames(3);
        // hintStrings[38] is 28 + 10, i.e. hint step 10 in the helper's numbering, and the hand is
        // gone by then.
        assertEquals(GameCanvas.hintStrings[38], GameDriver.join(Game.activeGame.dialogLines));
        assertFalse(hand.alive);

        // The game-menu key returns to the start menu; no gains, no save, no sound.
        c.keyPressed(GameDriver.MENU_KEY);
        c.keyReleased(GameDriver.MENU_KEY);
        // Waits for phase 3 with the start menu showing.
        MidletHarness.waitUntil("the start menu", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 3 && c.currentScreen == c.startMenu;
            }
        });
        // Unchanged experience and power, stores, player count and an empty tone log together show
        // that quitting practice kept and saved nothing and played no sound.
        assertEquals(experience, player.experience);
        assertEquals(power, player.battlePower);
        assertEquals(saved, GameDriver.stores());
        assertEquals(players, GameDriver.players.size());
        assertEquals(0, GameDriver.tones.size());
    }

    /** The tutorial box shows hint step n (hintStrings[28 + n]). */
    private static void hint(final int n) {
        // dialogLines is null-checked because the box may not be open yet; polling ends at
        // TIMEOUT_MS.
        MidletHarness.waitUntil("hint " + n, MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                String[] lines = Game.activeGame.dialogLines;
                return lines != null && GameDriver.join(lines).equals(GameCanvas.hintStrings[28 + n]);
            }
        });
    }
}
