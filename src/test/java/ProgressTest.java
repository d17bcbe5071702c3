/*
 * Runs menu jobs in name order against one game booted with progress 2 and a saved score of 1234,
 * so Continue (item 0) heads the list and each other item sits one position lower.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menu jobs of a player who has cleared levels 0 to 2 (setting 4 = 2) with 1234 points saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 2, 0}, 1234L);
    }

    @Test
    public void a_continueIsListedFirst() throws Exception {
        assertArrayEquals(new byte[] {0, 1, 2, 4, 5, 6, 7}, (byte[]) GameDriver.field(GameEngine.instance.menuScreen, "menuItems"));
    }

    @Test
    public void b_newGameAsksFirstAndNoReturns() throws Exception {
        // Right soft at submenu 19 declines: the game goes back to the menu in phase 7 with
        // progress still 2.
        GameDriver.pick(1);
        assertEquals(19, GameDriver.submenu());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        assertEquals(7, GameEngine.instance.phase);
        assertEquals(2, GameDriver.record(1)[4]);
    }

    @Test
    public void c_levelsListsAsManyLevelsAsTheProgress() throws Exception {
        GameDriver.pick(2);
        assertEquals(10, GameDriver.submenu());
        // Progress 2 lists two levels, 103 and 104, against one without progress.
        assertArrayEquals(new byte[] {103, 104}, (byte[]) GameDriver.field(GameEngine.instance.menuScreen, "extraItems"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
    }

    @Test
    public void d_continueResumesAfterTheSavedLevelWithTheSavedScore() throws Exception {
        // Continue enters phase 11 on submenu 8 for level 3, one past the saved 2, restores
        // scoreTotal 1234 and leaves levelCleared false, unlike picking the same level from the
        // list.
        GameDriver.pick(0);
        GameDriver.waitForPhase(11, 3000);
        assertEquals(8, GameDriver.submenu());
        assertEquals(3, GameEngine.instance.level);
        assertEquals(1234L, GameEngine.instance.scoreTotal);
        assertEquals("Bridge", GameEngine.messages[1]);
        assertFalse(((Boolean) GameDriver.field(GameEngine.instance, "levelCleared")).booleanValue());
    }
}
