/*
 * Starts a game at progress 6 with a saved score of 0 and walks to the ending trigger. A plain
 * cut-scene is passed on the way. The test then steps with the left soft key through submenus 14
 * to 17, the results in phase 10, and submenu 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    /**
     * Each step presses the left soft key and waits for the menu to settle before checking which
     * submenu it shows.
     */
    private static void next(int submenu) throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(submenu, GameDriver.submenu());
    }

    @Test
    public void theEndingTriggerShowsTheEndingAndEpilogueThenTheResults() throws Exception {
        // A score of 0 is not negative, so record 3 is stored as eight zero bytes.
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 6, 0}, 0L);
        GameDriver.pick(0);
        GameDriver.waitForPhase(11, 3000);
        GameDriver.startLevel();
        // On the way, the plain cut-scene shows its picture and message.
        for (int i = 0; i < 30 && !GameEngine.instance.dialogOpen; i++) {
            GameDriver.hold(GameDriver.RIGHT, 100);
        }
        GameDriver.waitFor("the cut-scene's message", new GameDriver.Condition() {
            public boolean holds() {
                return GameEngine.instance.messageLines != null;
            }
        }, 3000);
        assertNotNull(GameEngine.instance.endImage);
        assertTrue(GameDriver.messageText().endsWith("The summit is in sight."));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(GameEngine.instance.dialogOpen);
        GameDriver.walkRightTo(600);
        GameDriver.waitForPhase(14, 5000);
        GameDriver.waitForIdle();
        assertEquals(14, GameDriver.submenu());
        assertNotNull(GameEngine.instance.endImage);
        // Reaching the ending sets byte 5 of settings record 1 to 1.
        assertEquals(1, GameDriver.record(1)[5]);
        next(15);
        next(16);
        assertEquals("Epilogue one.", GameEngine.messages[0]);
        next(17);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForPhase(10, 5000);
        GameDriver.waitForIdle();
        next(12);
    }
}
