import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 5 (mode 5) from the level list: the swap trigger, the lift, and the finish in time. */
public class TimedLevelTest {

    @Test
    public void theTeamSwapsRidesTheLiftAndFinishesBeforeTheTimeRunsOut() throws Exception {
        // Progress 5 makes list index 4 selectable.
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 5, 0}, -1L);
        GameDriver.openFromLevelList(4);
        GameDriver.startLevel();
        GameEngine game = GameEngine.instance;
        assertEquals(5, game.mode);
        assertEquals(2, GameDriver.player().kind);
        int lives = game.lives;
        // The trigger near x = 130 swaps the player from kind 2 to kind 5.
        GameDriver.walkRightTo(130);
        assertEquals(5, GameDriver.player().kind);
        // Both queued characters of kind 5 come in.
        assertEquals(2, game.groupSizes[2]);
        GameDriver.walkRightTo(336);
        GameDriver.press(GameDriver.UP);
        // The ride counts as over when the player stands at y = 128 with mode -1. The wait allows
        // 8 s.
        GameDriver.waitFor("the lift ride", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.player().posY == 128 && GameDriver.player().mode == -1;
            }
        }, 8000);
        // After the ride the camera is back on the player.
        assertTrue(game.focus == GameDriver.player());
        GameDriver.walkRightTo(580);
        GameDriver.waitForPhase(10, 5000);
        assertTrue(game.canAct);
        // At least one life is lost along the way, yet the level is still won.
        assertTrue(game.lives > 0 && game.lives < lives);
    }
}
