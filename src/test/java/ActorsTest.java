/*
 * Plays the game's level objects in levels opened from the level list, after one boot whose
 * settings record 1 is {0, 0, 0, 0, 6, 0} and which stores no score record. The tests run in name
 * order and share one running game, so each starts from where the last one left off. Tests a and b
 * end with quit, which returns to the main menu. Test c ends still playing level 1, so d and e
 * each begin with quit before opening their own level. play opens and starts a level, find looks
 * sprites up in the engine's per-group arrays, and every wait polls a condition until its timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The level objects at work, in levels picked from the list (progress 6). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorsTest {

    @BeforeClass
    public static void boot() throws Exception {
        // GameDriver boots only once per JVM, so this is a no-op if another class booted first;
        // the -1 score means no record 3 is stored.
        GameDriver.bootWithProgress(new byte[] {0, 0, 0, 0, 6, 0}, -1L);
    }

    /**
     * Needs the main menu on screen, because openFromLevelList first picks its Levels entry. The
     * briefing's left key then starts play in phase 9.
     */
    private static void play(int index) throws Exception {
        GameDriver.openFromLevelList(index);
        GameDriver.startLevel();
    }

    /** Quits the level through the pause menu, back to the main menu. */
    private static void quit() throws Exception {
        // The left soft key opens the pause menu, and its fifth entry opens submenu 5. A second
        // left soft key confirms it, and submenu -1 shows the main menu is up.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        GameDriver.pick(4);
        assertEquals(5, GameDriver.submenu());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
    }

    /**
     * Checks only the first groupSizes[group] slots and returns the first sprite of that type. It
     * returns null once none is left, which is what test a waits for.
     */
    private static Sprite find(int group, int type) {
        GameEngine game = GameEngine.instance;
        for (int i = 0; i < game.groupSizes[group]; i++) {
            if (game.groupsByKind[group][i].type == type) {
                return game.groupsByKind[group][i];
            }
        }
        return null;
    }

    @Test
    public void a_theTimedItemLitByThePlayerExplodesAndHurts() throws Exception {
        play(4);
        final Sprite item = find(0, 44);
        // The player must have kind 2 before the walk, or the interaction below does not apply.
        assertEquals(2, GameDriver.player().kind);
        // At most 20 steps of 100 ms to the left, so a missed target does not hang the test; in
        // that case the animId check below fails instead.
        for (int i = 0; i < 20 && GameDriver.player().target != item; i++) {
            GameDriver.hold(GameDriver.LEFT, 100);
        }
        GameDriver.press(GameDriver.UP);
        assertEquals(41, GameDriver.player().animId);
        GameDriver.waitFor("the explosion", new GameDriver.Condition() {
            public boolean holds() {
                return find(0, 44) == null;
            }
        }, 8000);
        // The player starts below the threshold only if the explosion cost them some of the 100
        // that test c's shot check also starts from.
        assertTrue(GameDriver.player().extraFlags < 100);
        quit();
    }

    @Test
    public void b_theHeroIsSeenAheadTheGuardTurnsAtTurnPointsAndTheHeroAttacks() throws Exception {
        play(1);
        final Monster guard = (Monster) GameEngine.instance.groupsByKind[1][0];
        // Scans group 0 for a type 21 trigger with triggerType 10; if there are several, the last
        // one found wins.
        Trigger attack = null;
        for (int i = 0; i < GameEngine.instance.groupSizes[0]; i++) {
            Sprite s = GameEngine.instance.groupsByKind[0][i];
            if (s.type == 21 && ((Trigger) s).triggerType == 10) {
                attack = (Trigger) s;
            }
        }
        assertTrue(guard.hasFlag(1));
        // The door by the start stands between the guard and the player.
        assertEquals(-1, GameEngine.instance.distanceToPartner(guard));
        GameDriver.waitFor("the guard to turn", new GameDriver.Condition() {
            public boolean holds() {
                return guard.hasFlag(2);
            }
        }, 20000);
        // The guard must have turned while its x was between 290 and 359.
        assertTrue(guard.posX >= 290 && guard.posX < 360);
        // Facing the door next to the start, the player marks the hero once it walks within
        // 176 px ahead.
        final Hero hero = (Hero) GameEngine.instance.groupsByKind[3][0];
        GameDriver.waitFor("the hero to be seen", new GameDriver.Condition() {
            public boolean holds() {
                return hero.finished;
            }
        }, 15000);
        // The 16 px over the 176 px range allows for the hero's movement between poll and check.
        assertTrue(hero.posX < GameDriver.player().posX + 176 + 16);
        final Trigger heroAttack = attack;
        GameDriver.waitFor("the hero's attack", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // The trigger's remaining count has no accessor, so it is read by reflection; a
                // drop below 3 shows it fired at least once.
                return ((Byte) GameDriver.field(heroAttack, "remaining")).byteValue() < 3;
            }
        }, 20000);
        // Reads the hero again from group 3 rather than using the captured reference, so it checks
        // whatever sprite is there now.
        assertTrue(((Hero) GameEngine.instance.groupsByKind[3][0]).busy);
        quit();
    }

    @Test
    public void c_guardShotsHurtByTheirDamageRollAndTheSwitchOpensTheDoor() throws Exception {
        play(0);
        GameEngine game = GameEngine.instance;
        // The right soft key dismisses level 0's intro message, so the walk is not interrupted.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.walkRightTo(330);
        final PlayerCharacter player = GameDriver.player();
        // Nothing stands between the guard and the player.
        assertTrue(game.distanceToPartner((Monster) game.groupsByKind[1][0]) > 0);
        GameDriver.waitFor("a shot", new GameDriver.Condition() {
            public boolean holds() {
                return player.extraFlags < 100;
            }
        }, 10000);
        // One shot from 100 leaves 80 to 90, so a single hit costs between 10 and 20.
        assertTrue(player.extraFlags >= 80 && player.extraFlags <= 90);
        // The shots in flight show on the screen as white blocks.
        GameDriver.waitFor("a shot drawn", new GameDriver.Condition() {
            public boolean holds() {
                // Counts pixels whose RGB is pure white, ignoring alpha, in the emulator's screen
                // image. Both at least 20 white pixels and a live member of group 5 must be
                // present at the same poll.
                javax.microedition.lcdui.Image image = ((org.microemu.device.j2se.J2SEDeviceDisplay)
                        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
                int[] screen = new int[image.getWidth() * image.getHeight()];
                image.getRGB(screen, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                int white = 0;
                for (int i = 0; i < screen.length; i++) {
                    white += (screen[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
                }
                return GameEngine.instance.groupSizes[5] > 0 && white >= 20;
            }
        }, 10000);
        Monster guard = (Monster) game.groupsByKind[1][0];
        // Fires up to 20 times, 300 ms apart, until the guard's extraFlags reach 0. Defeating it
        // wins level 0, and the game goes straight into level 1.
        for (int i = 0; i < 20 && guard.extraFlags > 0; i++) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(300);
        }
        GameDriver.waitFor("level 1", new GameDriver.Condition() {
            public boolean holds() {
                return GameEngine.instance.level == 1 && GameEngine.instance.phase == 9;
            }
        }, 10000);
        // The door is the first type 2 sprite in group 0. At x 266 the up key works the switch,
        // which sets animId 1 and makes the door active.
        Character door = (Character) find(0, 2);
        GameDriver.walkRightTo(266);
        assertFalse(door.active);
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("the door to open", new GameDriver.Condition() {
            public boolean holds() {
                return ((Character) find(0, 2)).animId == 1;
            }
        }, 3000);
        assertTrue(door.active);
        // The player must not have passed x 300, so the door opened from the switch.
        assertTrue(GameDriver.player().posX < 300);
    }

    @Test
    public void d_theShieldedDoorRefusesAPushAndTakesEverySecondTry() throws Exception {
        // Test c left level 1 running, so this returns to the main menu before opening the list.
        quit();
        play(2);
        final Character door = (Character) find(0, 2);
        assertEquals(2, door.state);
        assertTrue(door.isShielded());
        // Up to 60 steps of 200 ms to the right, until the player engages and targets the door.
        for (int i = 0; i < 60 && !GameDriver.player().engaged; i++) {
            GameDriver.hold(GameDriver.RIGHT, 200);
        }
        assertTrue(GameDriver.player().target == door);
        GameDriver.press(GameDriver.RIGHT);
        Thread.sleep(1500);
        // The door is still inactive 1.5 s after a plain right-key push.
        assertFalse(door.active);
        for (int i = 0; i < 20 && !GameDriver.player().engaged; i++) {
            GameDriver.hold(GameDriver.RIGHT, 100);
        }
        GameDriver.press(GameDriver.UP);
        // Pressing up starts animation 43 at once; the waits below then see the door's hitCount go
        // to 1 and animation 44.
        assertEquals(43, GameDriver.player().animId);
        // State 2: the first try is refused (count 1) and the second succeeds and resets it.
        GameDriver.waitFor("the refused first try", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return ((Byte) GameDriver.field(door, "hitCount")).byteValue() == 1;
            }
        }, 3000);
        GameDriver.waitFor("the second try", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.player().animId == 44;
            }
        }, 3000);
        // After the accepted second try, hitCount is 0 again.
        assertEquals(0, ((Byte) GameDriver.field(door, "hitCount")).byteValue());
    }

    @Test
    public void e_holdingRightIntoTheCratePushesItAheadOfThePlayer() throws Exception {
        // Test d left its level running, so this returns to the main menu first.
        quit();
        play(3);
        final Sprite crate = find(0, 1);
        int x = crate.posX;
        // Stops 30 px short so the held key below walks straight into the crate.
        GameDriver.walkRightTo(x - 30);
        // The player carries the crate only while the key is held.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.RIGHT);
        try {
            Thread.sleep(800);
            assertTrue(GameDriver.player().hasFlag(1024));
            assertTrue(crate.posX > x);
            assertTrue(crate.posX > GameDriver.player().posX);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.RIGHT);
        }
    }
}
