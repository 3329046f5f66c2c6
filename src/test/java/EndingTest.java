/*
 * Plays a new game to the ending and checks that reaching the title clears the story, so a second
 * new game begins like the first. The hero walks through the map-6 exit to map 12, steps onto the
 * tile that starts the ending script, then confirms through the story and staff-roll states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ending: a script on map 12 sets story variable 0 to 50, the story and the staff roll lead to the title. */
public class EndingTest {
    @Test
    public void endingScriptLeadsThroughTheStoryAndStaffRollToATitleThatStartsClean() {
        GameDriver.start();
        GameDriver.newGame();
        // Row 23, column 10 is the exit tile; state 7 is map play, reached again once map 12 is
        // loaded.
        GameDriver.walk(GameDriver.DOWN, 23, 5);
        GameDriver.walk(GameDriver.RIGHT, 22, 10);
        GameDriver.walk(GameDriver.DOWN, 23, 10);
        assertTrue(GameDriver.waitState(7, 10000));
        assertEquals(12, ((Number) GameDriver.get("GameCanvas", "mapId")).intValue());
        GameDriver.walk(GameDriver.DOWN, 10, 7);
        assertTrue(GameDriver.inScript());
        GameDriver.finishScript();
        // After the script the game is in state 14 and the hero is cleared.
        assertTrue(GameDriver.waitState(14, 3000));
        assertNull(GameDriver.hero());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(24, GameDriver.state());
        // Key code 53 is the MIDP keypad 5 key, held for twelve seconds while state 24 runs.
        GameDriver.hold(53, 12000);
        assertTrue(GameDriver.waitState(6, 30000));
        // Story variable 0, set to 50 by the ending, must be back to 0 at the title.
        assertEquals(0, GameDriver.vars()[0]);

        GameDriver.newGame();
        assertEquals(6, ((Number) GameDriver.get("GameCanvas", "mapId")).intValue());
        // The second opening sets it to 1 again, with one hero at level 15.
        assertEquals(1, GameDriver.vars()[0]);
        assertEquals(1, ((Object[]) GameDriver.get("GameCanvas", "heroes")).length);
        assertEquals(15, GameDriver.heroInt("heroLevel"));
    }
}
