import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitDoorTest {

    @Test
    public void theChoiceRunsTheChosenChildAndTheExitDoorSceneComesBeforeTheResults() throws Exception {
        // boot() runs only once per JVM, so these records count only if this test boots first.
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 6, 0}, -1L);
        GameDriver.openFromLevelList(5);
        // Level list entry 5 opens level 6.
        assertEquals(6, GameEngine.instance.level);
        GameDriver.startLevel();
        GameEngine game = GameEngine.instance;
        // The two-way choice: the left key runs the child trigger whose flag bit 2 is set.
        for (int i = 0; i < 30 && !game.choiceOpen; i++) {
            GameDriver.hold(GameDriver.RIGHT, 100);
        }
        assertTrue(GameDriver.messageText().endsWith("Take the left path."));
        // The left soft key answers the choice with the left path.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(game.choiceOpen);
        assertTrue(GameDriver.messageText().endsWith("You chose the left path."));
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Walked to the finish: nothing on the way may clear the exit door.
        GameDriver.walkRightTo(600);
        // The exit door scene (phase 12) comes before the results (phase 10).
        GameDriver.waitForPhase(12, 5000);
        assertNotNull(GameEngine.instance.endImage);
        assertTrue(GameDriver.messageText().endsWith("The exit is reached."));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForPhase(10, 5000);
        GameDriver.waitForIdle();
        // The results no longer show the scene's picture.
        assertNull(GameEngine.instance.endImage);
        // Picked from the level list: no progress is saved, and the result key leads to the menu.
        assertEquals(6, GameDriver.record(1)[4]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        // The main menu's first item is 0 here, while it is 1 after a completed game.
        assertEquals(0, ((byte[]) GameDriver.field(GameEngine.instance.menuScreen, "menuItems"))[0]);
    }
}
