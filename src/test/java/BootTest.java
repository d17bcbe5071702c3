/*
 * Follows a fresh start from the splashes through the sound question and main menu to the first
 * briefing. The tests run in name order on one shared game, so test a must boot the JVM's first
 * game for its phase trace to hold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

    @Test
    public void a_freshStartGoesThroughTheSplashesToTheSoundQuestion() throws Exception {
        final StringBuffer phases = new StringBuffer();
        // Polls the engine every 5 ms and appends each new non-zero phase. A phase shorter than
        // the poll interval could be missed.
        Thread watcher = new Thread() {
            public void run() {
                int last = -1;
                while (!isInterrupted()) {
                    GameEngine game = GameEngine.instance;
                    if (game != null && game.phase != last && game.phase != 0) {
                        last = game.phase;
                        phases.append(last).append(' ');
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watcher.start();
        GameDriver.boot();
        watcher.interrupt();

        // The whole phase sequence must match exactly, including the trailing space.
        assertEquals("1 15 2 3 5 ", phases.toString());
        assertEquals(13, GameDriver.submenu());
        assertTrue(GameEngine.itemNames[29].length() > 0);
        assertTrue(SoundPlayer.loaded);
        // The captured stderr is used as the failure message, so any exception text shows up in
        // the report.
        assertFalse(GameDriver.errors(), GameDriver.errors().indexOf("Exception") >= 0);
    }

    @Test
    public void b_noToSoundLeavesVolumeOffAndOpensTheMainMenu() throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForPhase(7, 3000);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        // Declining sound leaves byte 2 of settings record 1 at 0, and no clip is current (-1).
        assertEquals(0, GameDriver.record(1)[2]);
        assertEquals(-1, ((Integer) GameDriver.field(SoundPlayer.class, "currentClip")).intValue());
    }

    @Test
    public void c_newGameWithoutProgressOpensTheFirstBriefing() throws Exception {
        GameDriver.pick(0);
        GameDriver.waitForPhase(11, 3000);
        assertEquals(8, GameDriver.submenu());
        assertEquals(0, GameEngine.instance.level);
        assertEquals("Training", GameEngine.messages[1]);
        // With no progress, byte 4 of record 1 stays 0 and the first briefing is level 0.
        assertEquals(0, GameDriver.record(1)[4]);
    }
}
