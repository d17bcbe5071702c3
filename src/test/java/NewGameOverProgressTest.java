/*
 * With progress 4 saved, item 1 first shows submenu 19; left soft accepts, reaching phase 11 at
 * level 0 with progress reset to 0 and all eight bytes of record 3 zeroed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameOverProgressTest {

    @Test
    public void yesToTheWarningStartsOverFromLevelZero() throws Exception {
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 4, 0}, 1234L);
        GameDriver.pick(1);
        assertEquals(19, GameDriver.submenu());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForPhase(11, 3000);
        assertEquals(0, GameEngine.instance.level);
        assertEquals(0, GameDriver.record(1)[4]);
        assertArrayEquals(new byte[8], GameDriver.record(3));
    }
}
