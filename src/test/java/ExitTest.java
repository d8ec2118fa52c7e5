/*
 * Boots the MIDlet through the harness and backs out to the main menu. It then checks that the
 * MIDlet is the host's current one, that it has a context, and that the menu loop thread is alive.
 * After choosing Exit it waits for that thread to end, then checks phase -1, that the host dropped
 * the context, and that the MIDlet is no longer current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu ends the MIDlet.
 */
public class ExitTest {

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() {
        GameCanvas canvas = MidletHarness.boot();
        MidletHarness.press(MidletHarness.BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        GMIDlet midlet = MidletHarness.midlet();
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        // Kept in a final local so that the anonymous Condition below can read this same thread.
        final Thread loop = GameCanvas.gameThread;
        assertTrue(loop.isAlive());

        MidletHarness.choose("Exit");

        MidletHarness.waitUntil("the menu loop to end", MidletHarness.TIMEOUT_MS, new MidletHarness.Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        assertEquals(-1, GameCanvas.phase);
        // notifyDestroyed: the host drops the MIDlet's context and goes back to its launcher.
        assertNull("the MIDlet's context after notifyDestroyed", MIDletBridge.getMIDletContext(midlet));
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
