/*
 * Wins the last level with a high-score table already stored and checks the results and rank
 * screens, the saved table and the main menu afterwards. Records 1, 2 and 3 are set during the
 * splashes. The typed win sequence then ends level 7, and the left soft key steps through submenus
 * 12 and 18 back to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class GameCompleteTest {

    /**
     * Packs each int as four big-endian bytes; for example, 100000 (0x000186A0) becomes 00 01 86
     * A0.
     */
    private static byte[] scores(int[] values) {
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            data[i * 4] = (byte) (values[i] >> 24);
            data[i * 4 + 1] = (byte) (values[i] >> 16);
            data[i * 4 + 2] = (byte) (values[i] >> 8);
            data[i * 4 + 3] = (byte) values[i];
        }
        return data;
    }

    @Test
    public void winningTheLastLevelShowsTheRankThenTheHighScores() throws Exception {
        GameDriver.bootWithProgress(new Object[] {new Integer(1), new byte[] {0, 0, 0, 0, 6, 0},
                new Integer(2), scores(new int[] {5000000, 100000, 100, 0, 0}),
                new Integer(3), GameDriver.longBytes(200000)});
        GameDriver.pick(0);
        GameDriver.waitForPhase(11, 3000);
        assertEquals(7, GameEngine.instance.level);
        GameDriver.startLevel();
        GameDriver.typeWinSequence();
        GameDriver.waitForPhase(10, 5000);
        GameDriver.waitForIdle();
        long total = GameEngine.instance.scoreTotal;
        assertEquals(total, new DataInputStream(new ByteArrayInputStream(GameDriver.record(3))).readLong());
        // The total must lie between 200000 and 5000000, so it ranks second in the stored table.
        assertTrue(total > 200000 && total < 5000000);

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(12, GameDriver.submenu());
        assertEquals(0, GameDriver.record(1)[4]);

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(18, GameDriver.submenu());
        // The new total is inserted after 5000000, the lower entries shift down, and the last 0
        // drops out.
        assertArrayEquals(scores(new int[] {5000000, (int) total, 100000, 100, 0}), GameDriver.record(2));
        assertEquals(1, GameEngine.instance.lastRank);

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        assertEquals(1, ((byte[]) GameDriver.field(GameEngine.instance.menuScreen, "menuItems"))[0]);
    }
}
