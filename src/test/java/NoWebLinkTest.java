/*
 * Boots from nowap.jad and declines sound; menu index 2 opens submenu 20 with a 48 px logo and no
 * left label, so left soft leaves it open while right soft returns to the running menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoWebLinkTest {

    @Test
    public void withLinkNoTheScreenOffersOnlyBack() throws Exception {
        GameDriver.boot("target/test-classes/nowap.jad");
        GameDriver.answerNoToSound();
        GameDriver.pick(2);
        assertEquals(20, GameDriver.submenu());
        assertEquals(48, GameCanvas.instance.logo.getHeight());
        assertEquals(-1, ((Byte) GameDriver.field(GameEngine.instance.menuScreen, "leftLabel")).intValue());
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(20, GameDriver.submenu());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        assertEquals(true, GameEngine.instance.running);
    }
}
