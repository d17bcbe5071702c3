import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void freshStartGoesThroughTheSplashesToTheSoundQuestion() throws Exception {
        final StringBuffer phases = new StringBuffer();
        Thread watcher = new Thread() {
            public void run() {
                int last = -1;
                while (!isInterrupted()) {
                    GameEngine game = GameEngine.instance;
                    if (game != null && game.phase != last) {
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

        assertEquals("0 1 15 2 3 5 ", phases.toString());
        assertEquals(13, GameDriver.submenu());
        assertTrue(GameEngine.itemNames[29].length() > 0);
        assertTrue(SoundPlayer.loaded);
        assertFalse(GameDriver.errors(), GameDriver.errors().indexOf("Exception") >= 0);
    }
}
