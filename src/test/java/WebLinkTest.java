/*
 * Boots from wap.jad with host calls recorded; item 57 then sits at index 2 and opens submenu 20
 * with a 60 px logo.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WebLinkTest {

    @Test
    public void theLinkScreenBacksOutOrOpensTheLinkAndEndsTheGame() throws Exception {
        GameDriver.boot("target/test-classes/wap.jad");
        GameDriver.recordHostCalls();
        GameDriver.answerNoToSound();
        assertArrayEquals(new byte[] {1, 2, 57, 4, 5, 6, 7}, (byte[]) GameDriver.field(GameEngine.instance.menuScreen, "menuItems"));

        GameDriver.pick(2);
        assertEquals(20, GameDriver.submenu());
        assertEquals(60, GameCanvas.instance.logo.getHeight());
        // Left soft backs out to the menu and drops the logo to null.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForIdle();
        assertEquals(-1, GameDriver.submenu());
        assertNull(GameCanvas.instance.logo);

        GameDriver.pick(2);
        // Right soft instead makes platformRequest the first recorded host call and then destroys
        // the MIDlet, leaving running false.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the MIDlet to be destroyed", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.hostCalls.contains("notifyDestroyed");
            }
        }, 3000);
        assertEquals("platformRequest http://example.com/game", GameDriver.hostCalls.elementAt(0));
        assertFalse(GameEngine.instance.running);
    }
}
