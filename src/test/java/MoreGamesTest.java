import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 更多游戏: the game ends and asks the emulator to open the portal page. */
public class MoreGamesTest {
    @Test
    public void moreGamesEndsTheGameAndOpensThePortal() {
        // The second title entry ends the game and asks for the portal page; GameDriver's proxy
        // records both.
        GameDriver.start();
        assertTrue(GameDriver.waitState(6, 30000));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.destroyed);
        assertEquals("http://portal.example", GameDriver.platformRequest);
    }
}
