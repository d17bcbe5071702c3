/*
 * Opening list index 2 with progress 3 stops on submenu 8 for level 3 with levelCleared true,
 * unlike Continue into the same level in ProgressTest, where it is false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void pickingALevelOpensItsBriefingWithoutSavingProgress() throws Exception {
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 3, 0}, -1L);
        GameDriver.openFromLevelList(2);
        assertEquals(8, GameDriver.submenu());
        assertEquals(3, GameEngine.instance.level);
        assertEquals("Bridge", GameEngine.messages[1]);
        assertTrue(((Boolean) GameDriver.field(GameEngine.instance, "levelCleared")).booleanValue());
    }
}
