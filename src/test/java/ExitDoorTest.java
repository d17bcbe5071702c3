import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitDoorTest {

    @Test
    public void theWinSequenceOnAnExitDoorLevelShowsItsSceneBeforeTheResults() throws Exception {
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 6, 0}, -1L);
        GameDriver.pick(2);
        GameDriver.pick(5);
        GameDriver.waitForPhase(11, 3000);
        assertEquals(6, GameEngine.instance.level);
        GameDriver.startLevel();
        GameDriver.typeWinSequence();
        GameDriver.waitForPhase(12, 5000);
        assertNotNull(GameEngine.instance.endImage);
        assertEquals("The exit is reached.", GameEngine.messages[6]);
        assertNotNull(GameEngine.instance.messageLines);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForPhase(10, 5000);
        GameDriver.waitForIdle();
        assertNull(GameEngine.instance.endImage);
        // Picked from the level list: no progress is saved, and the result key leads to the menu.
        assertEquals(6, GameDriver.record(1)[4]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        assertEquals(0, ((byte[]) GameDriver.field(GameEngine.instance.menuScreen, "menuItems"))[0]);
    }
}
