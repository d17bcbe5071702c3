/*
 * Plays levels picked from the level list against one game booted once in startLevelThree. The
 * methods run in name order, so each test starts where the previous one stopped: a leaves the loss
 * result open, b retries from it, and c loses again and quits. Tests d to f each start a list
 * entry afresh from the main menu, driving keys through GameDriver and reading the engine's public
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels picked from the level list with progress 4: level 3 (mode 2) lost by killing the
 * officer, retried from its checkpoint, quit, then won by grabbing him; level 2 (mode 1) lost
 * with its hero; level 4 (mode 4) won by collecting both plans.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelListTest {

    @BeforeClass
    public static void startLevelThree() throws Exception {
        // Index 4 of the booted progress is 4, the value record(1)[4] must still hold after the
        // loss in a and the win in d.
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 4, 0}, -1L);
        playFromTheList(2);
    }

    private static void shootUntilTheResult() throws Exception {
        GameDriver.walkRightTo(320);
        // Fires every 200 ms, at most 40 times, and stops once the phase leaves 9; waitForPhase
        // then fails the test if phase 10 is not reached within 5 s.
        for (int i = 0; i < 40 && GameEngine.instance.phase == 9; i++) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(200);
        }
        GameDriver.waitForPhase(10, 5000);
        GameDriver.waitForIdle();
    }

    @Test
    public void a_killingTheInvulnerableOfficerLosesTheLevel() throws Exception {
        GameEngine game = GameEngine.instance;
        assertEquals(2, game.mode);
        GameDriver.walkRightTo(120);
        // Fires until stats[0] turns nonzero, at most 20 shots; the shots in shootUntilTheResult
        // then take it to 2.
        for (int i = 0; i < 20 && game.stats[0] == 0; i++) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(200);
        }
        shootUntilTheResult();
        assertFalse(game.canAct);
        assertEquals(2, game.stats[0]);
        // A loss leaves canAct false and submenu 6 open with labels 18 and 45; test b presses
        // right soft on this screen, so it must stay open.
        assertEquals(6, GameDriver.submenu());
        assertEquals(18, ((Byte) GameDriver.field(game.menuScreen, "rightLabel")).intValue());
        assertEquals(45, ((Byte) GameDriver.field(game.menuScreen, "leftLabel")).intValue());
        assertEquals(4, GameDriver.record(1)[4]);
    }

    @Test
    public void b_retryRestoresTheCheckpoint() throws Exception {
        // Right soft on the loss result goes back to phase 9 at the checkpoint instead of to the
        // menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForPhase(9, 5000);
        GameEngine game = GameEngine.instance;
        // The guard shot before the checkpoint stays down; the officer is back.
        assertEquals(1, game.groupSizes[1]);
        // Only one kind-1 sprite is left, so the officer sits at index 0 here, while the fresh
        // start in d finds him at index 1.
        assertTrue(((Monster) game.groupsByKind[1][0]).invulnerable);
        assertTrue("at " + GameDriver.player().posX, GameDriver.player().posX >= 240 && GameDriver.player().posX <= 290);
    }

    @Test
    public void c_quitAsksThenReturnsToTheMainMenu() throws Exception {
        shootUntilTheResult();
        // After this second loss the first left soft opens submenu 5 and the second returns to the
        // main menu, whose first item is 0 because progress is saved.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(5, GameDriver.submenu());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        assertEquals(0, ((byte[]) GameDriver.field(GameEngine.instance.menuScreen, "menuItems"))[0]);
    }

    private static int count(int type) {
        GameEngine game = GameEngine.instance;
        int n = 0;
        for (int i = 0; i < game.groupSizes[0]; i++) {
            if (game.groupsByKind[0][i].type == type) {
                n++;
            }
        }
        return n;
    }

    private static void playFromTheList(int index) throws Exception {
        GameDriver.openFromLevelList(index);
        GameDriver.startLevel();
    }

    private static void resultKeyToTheMenu() throws Exception {
        GameDriver.waitForPhase(10, 5000);
        GameDriver.waitForIdle();
        // After a win one left soft reaches the main menu, whereas the losses in c and e need two.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
    }

    @Test
    public void d_grabbingTheOfficerWinsLevelThree() throws Exception {
        playFromTheList(2);
        GameEngine game = GameEngine.instance;
        final Monster officer = (Monster) game.groupsByKind[1][1];
        assertTrue(officer.invulnerable);
        GameDriver.walkRightTo(376);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForPhase(10, 5000);
        // Firing beside the officer at x 376 hides him and ends the level with canAct true, and
        // progress stays 4.
        assertTrue(officer.hidden);
        assertTrue(game.canAct);
        resultKeyToTheMenu();
        assertEquals(4, GameDriver.record(1)[4]);
    }

    @Test
    public void e_shootingTheHeroLosesLevelTwo() throws Exception {
        playFromTheList(1);
        GameEngine game = GameEngine.instance;
        assertEquals(1, game.mode);
        Sprite hero = game.groupsByKind[3][0];
        // Up to 60 steps while in phase 9: dismiss an open message with right soft, hold RIGHT for
        // 100 ms while the hero is over 60 px ahead, otherwise fire.
        for (int i = 0; i < 60 && game.phase == 9; i++) {
            if (game.messageLines != null) {
                GameDriver.press(GameDriver.RIGHT_SOFT);
            } else if (hero.posX - GameDriver.player().posX > 60) {
                GameDriver.hold(GameDriver.RIGHT, 100);
            } else {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        GameDriver.waitForPhase(10, 5000);
        // stats[4] becomes 1; the two left soft presses then pass the loss result and confirmation
        // as in c.
        assertEquals(1, game.stats[4]);
        assertFalse(game.canAct);
        GameDriver.waitForIdle();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
    }

    @Test
    public void f_collectingBothPlansWinsLevelFour() throws Exception {
        playFromTheList(3);
        GameEngine game = GameEngine.instance;
        assertEquals(4, game.mode);
        int bonus = game.bonusCount;
        int extra = game.extraBonus;
        GameDriver.walkRightTo(200);
        // The bonus (17) and extra bonus (45) are picked up on the way; health (15) stays while
        // the player is unhurt.
        assertEquals(bonus + 1, game.bonusCount);
        assertEquals(extra + 1, game.extraBonus);
        assertEquals(1, count(15));
        assertEquals(0, count(17) + count(45));
        GameDriver.walkRightTo(600);
        GameDriver.waitForPhase(10, 5000);
        assertTrue(game.canAct);
        resultKeyToTheMenu();
    }
}
