/*
 * Plays a new game with empty progress from the first briefing through levels 0 and 1, the results
 * screen, and the next briefing. The tests run in name order and each continues from the screen
 * the previous one left. Because of that, one failure can cascade into the tests after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played from the first briefing through levels 0 and 1 to the next briefing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    @BeforeClass
    public static void newGame() throws Exception {
        // A -1 score stores only settings record 1, so the game starts without a saved score.
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 0, 0}, -1L);
        GameDriver.pick(0);
        GameDriver.waitForPhase(11, 3000);
    }

    @Test
    public void a_briefingLoadsLevelZeroWhichShowsItsIntro() throws Exception {
        GameDriver.startLevel();
        GameEngine game = GameEngine.instance;
        assertEquals(0, game.level);
        assertNull(game.menuScreen);
        assertNotNull(GameDriver.field(game, "hud"));
        // Level 0 has one character in group 2; level 1 has two, which test e switches between.
        assertEquals(1, game.groupSizes[2]);
        GameDriver.waitFor("the intro message", new GameDriver.Condition() {
            public boolean holds() {
                return GameEngine.instance.messageLines != null;
            }
        }, 3000);
        // The right soft key dismisses the intro message at once.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertNull(game.messageLines);
    }

    @Test
    public void b_pauseMenuShowsHelpAndResumes() throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(8, GameEngine.instance.phase);
        // The pause menu lists items 8, 9, 4, 5, 10. Its fourth entry opens submenu 4, the help,
        // whose first lower label is a prefix of titleText.
        assertArrayEquals(new byte[] {8, 9, 4, 5, 10}, (byte[]) GameDriver.field(GameEngine.instance.menuScreen, "menuItems"));
        GameDriver.pick(3);
        assertEquals(4, GameDriver.submenu());
        String[] help = (String[]) GameDriver.field(GameEngine.instance.menuScreen, "lowerLabels");
        assertTrue(GameEngine.titleText.startsWith(help[0]));
        // The right soft key goes back to the pause menu, and its first entry resumes play.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        GameDriver.pick(0);
        GameDriver.waitForPhase(9, 3000);
        assertNull(GameEngine.instance.menuScreen);
    }

    @Test
    public void c_shootingTheGuardWinsLevelZeroStraightIntoLevelOne() throws Exception {
        final GameEngine game = GameEngine.instance;
        final Monster guard = (Monster) game.groupsByKind[1][0];
        int x = GameDriver.player().posX;
        GameDriver.walkRightTo(330);
        assertTrue(GameDriver.player().posX > x);
        assertTrue("the camera follows", game.viewport.cameraX > 0);
        // Fires up to 20 times, 300 ms apart, until the guard's extraFlags reach 0; stats[0] then
        // counts one defeat.
        for (int i = 0; i < 20 && guard.extraFlags > 0; i++) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(300);
        }
        assertEquals(1, game.stats[0]);
        GameDriver.waitFor("level 1", new GameDriver.Condition() {
            public boolean holds() {
                return GameEngine.instance.level == 1 && GameEngine.instance.phase == 9;
            }
        }, 10000);
        assertEquals(2, game.groupSizes[2]);
        assertEquals(3, game.mode);
    }

    @Test
    public void d_restartReloadsTheLevelFromItsStart() throws Exception {
        GameDriver.walkRightTo(200);
        // Walking into level 1 has taken the snapshot that the pause menu's restart reloads.
        assertTrue(((Boolean) GameDriver.field(GameEngine.instance, "snapshotTaken")).booleanValue());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        // The pause menu's second entry restarts; the player is back at the start x of 48.
        GameDriver.pick(1);
        GameDriver.waitForPhase(9, 5000);
        assertEquals(48, GameDriver.player().posX);
    }

    @Test
    public void e_uSwitchesTheCharacterTheRightKeyThrowsTheBonusAndUpClimbsTheLadder() throws Exception {
        GameEngine game = GameEngine.instance;
        int items = game.groupSizes[0];
        // The throw uses the one bonus and appends a type 17 sprite to group 0 at the old end
        // index.
        assertEquals(1, game.bonusCount);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the throw", new GameDriver.Condition() {
            public boolean holds() {
                return GameEngine.instance.bonusCount == 0;
            }
        }, 3000);
        assertEquals(items + 1, game.groupSizes[0]);
        assertEquals(17, game.groupsByKind[0][items].type);
        Thread.sleep(1000);
        // Each u press toggles the controlled character between 0 and 1.
        GameDriver.press('u');
        assertEquals(1, game.selected);
        GameDriver.press('u');
        assertEquals(0, game.selected);
        GameDriver.walkRightTo(428);
        // Holding up for 1.5 s at x 428 climbs to y 128.
        GameDriver.hold(GameDriver.UP, 1500);
        assertEquals(128, GameDriver.player().posY);
    }

    @Test
    public void f_theFinishWinsLevelOneAndSavesTheScore() throws Exception {
        final GameEngine game = GameEngine.instance;
        GameDriver.walkRightTo(420);
        // The timer trigger at x 400 has started its 1.5 s clock.
        assertTrue(game.timing);
        GameDriver.walkRightTo(620);
        GameDriver.waitForPhase(10, 5000);
        assertEquals(6, GameDriver.submenu());
        assertTrue(game.canAct);
        // Winning level 1 sets byte 4 of record 1 to 1.
        assertEquals(1, GameDriver.record(1)[4]);
        // Record 3 is read as one big-endian long. It must equal scoreTotal, which is the sum of
        // the capture, defeat, extra and survivor scores.
        long saved = new DataInputStream(new ByteArrayInputStream(GameDriver.record(3))).readLong();
        assertEquals(game.scoreTotal, saved);
        assertEquals(game.captureScore + game.defeatScore + ((Long) GameDriver.field(game, "extraScore")).longValue() + game.survivorScore, saved);
        assertTrue(saved > 0);
    }

    @Test
    public void g_theResultKeyOpensTheNextBriefing() throws Exception {
        GameDriver.waitForIdle();
        // From the results, the left soft key opens the briefing for level 2.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForPhase(11, 5000);
        assertEquals(2, GameEngine.instance.level);
        assertEquals("Outpost", GameEngine.messages[1]);
    }
}
