/*
 * Walks the main menu of a first start against one game booted in boot, with methods run in name
 * order on shared state. Test a answers the first prompt, b to e each open a screen and back out
 * to submenu -1, and f exits. Host calls are recorded from boot so that f can see notifyDestroyed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs of a first start whose player turns sound on; each test ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.boot();
        GameDriver.recordHostCalls();
    }

    private static byte[] items() throws Exception {
        return (byte[]) GameDriver.field(GameEngine.instance.menuScreen, "menuItems");
    }

    @Test
    public void a_yesToSoundTurnsVolumeOnAndPlaysMusic() throws Exception {
        // Left soft answers the opening prompt; the game reaches phase 7 with volume 2 stored in
        // record(1)[2] and optionValues[0], and clip 0 playing.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForPhase(7, 3000);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        assertEquals(2, GameDriver.record(1)[2]);
        assertEquals(0, ((Integer) GameDriver.field(SoundPlayer.class, "currentClip")).intValue());
        assertEquals(2, ((byte[]) GameDriver.field(MenuScreen.class, "optionValues"))[0]);
    }

    @Test
    public void b_mainMenuListsItsItemsAndMoves() throws Exception {
        // No saved progress, so no Continue; no WAP-LINK in the JAD, so no web link.
        assertArrayEquals(new byte[] {1, 2, 4, 5, 6, 7}, items());
        // Selection starts at 0; each DOWN or UP moves it by one, from 0 to 2 and back to 1.
        assertEquals(0, GameDriver.selected());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameDriver.selected());
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.selected());
        // Right soft opens submenu 21 whatever is highlighted, the same screen index 5 opens in f;
        // a second right soft backs out with the game still running.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(21, GameDriver.submenu());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        assertTrue(GameEngine.instance.running);
    }

    @Test
    public void c_optionsStepTheVolumeAndStoreItAtOnce() throws Exception {
        // pick takes a position in menuItems, so index 2 here is item 4, which opens submenu 0.
        GameDriver.pick(2);
        assertEquals(0, GameDriver.submenu());
        // Each step writes the new volume to record(1)[2] at once: 2 becomes 3.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(3, GameDriver.record(1)[2]);
        // The four values wrap both ways: 100 -> off -> 100 -> 50.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.record(1)[2]);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(3, GameDriver.record(1)[2]);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, GameDriver.record(1)[2]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
    }

    @Test
    public void d_helpAndAboutShowTheTwoHalvesOfTheHelpFile() throws Exception {
        // Index 3 (item 5) shows the help in lowerLabels, and index 4 (item 6) shows the about
        // text in upperLabels.
        GameDriver.pick(3);
        assertEquals(4, GameDriver.submenu());
        String[] help = (String[]) GameDriver.field(GameEngine.instance.menuScreen, "lowerLabels");
        assertTrue(help[0].startsWith("Arrows"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        GameDriver.pick(4);
        assertEquals(2, GameDriver.submenu());
        String[] about = (String[]) GameDriver.field(GameEngine.instance.menuScreen, "upperLabels");
        assertTrue(about[0].startsWith("A side-scrolling"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
    }

    @Test
    public void e_levelsListsOneLevelWithoutProgress() throws Exception {
        // Without progress the level list holds the single entry 103 with slot name Training;
        // ProgressTest shows two entries for progress 2.
        GameDriver.pick(1);
        assertEquals(10, GameDriver.submenu());
        assertArrayEquals(new byte[] {103}, (byte[]) GameDriver.field(GameEngine.instance.menuScreen, "extraItems"));
        assertEquals("Training", GameEngine.slotNames[0]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
    }

    @Test
    public void f_exitAsksThenYesEndsTheGame() throws Exception {
        GameDriver.pick(5);
        assertEquals(21, GameDriver.submenu());
        // Left soft confirms: notifyDestroyed is seen within 3 s, running turns false and the
        // sound player field is cleared.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the MIDlet to be destroyed", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.hostCalls.contains("notifyDestroyed");
            }
        }, 3000);
        assertFalse(GameEngine.instance.running);
        assertEquals(null, GameDriver.field(SoundPlayer.class, "player"));
    }
}
