/*
 * Steps through the title menu from state 6, checking the state each entry opens and that backing
 * out returns to 6. Help's pages change under LEFT and RIGHT, about opens and closes, and the exit
 * screens are left once and then confirmed, which ends the game with no platform request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title menu's choices: help pages, about, the exit screens (back, then confirm). */
public class TitleMenuTest {
    private static int cursor() {
        return ((Number) GameDriver.get("GameCanvas", "menuCursor")).intValue();
    }

    @Test
    public void helpAboutAndExitScreens() {
        GameDriver.start();
        assertTrue(GameDriver.waitState(6, 30000));
        GameDriver.press(GameDriver.DOWN);
        // One DOWN gives menuCursor 2, so the cursor starts at 1.
        assertEquals(2, cursor());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // A second DOWN and FIRE open help, state 11.
        assertEquals(11, GameDriver.state());
        GameDriver.press(GameDriver.LEFT);
        // LEFT shows page 2, and two RIGHTs must end on page 1.
        assertEquals(2, ((Number) GameDriver.get(GameDriver.canvas(), "menuPage")).intValue());
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, ((Number) GameDriver.get(GameDriver.canvas(), "menuPage")).intValue());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(6, GameDriver.state());

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // The next entry opens state 12, and RIGHT_SOFT returns to the title.
        assertEquals(12, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(6, GameDriver.state());

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // The last entry opens state 52; LEFT_SOFT goes back to the title, then FIRE and
        // RIGHT_SOFT reach state 53.
        assertEquals(52, GameDriver.state());
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(6, GameDriver.state());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(53, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.destroyed);
        // Ending from here must leave platformRequest null, unlike the more-games entry.
        assertNull(GameDriver.platformRequest);
    }
}
