/*
 * Drives one new game through map 6 in name order, each test starting where the previous one left
 * the hero and the party. Movement and talks are made with key presses through GameDriver and
 * results are read from game fields by reflection. Later tests build Mover and ScriptStep objects
 * directly; the last stops the game loop to run a script step by hand and then restarts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game and exploring map 6: opening, NPC talk and its branches, the chest, the exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExploreTest {
    @BeforeClass
    public static void boot() {
        // The game is shared per JVM; the new game itself is started by the first test.
        GameDriver.start();
    }

    @Test
    public void a_newGameRunsOpeningAndGivesControl() {
        GameDriver.newGame();
        // State 7 is map play: after the opening the player has control on map 6 and story
        // variable 0 is 1.
        assertEquals(7, GameDriver.state());
        assertEquals(6, ((Number) GameDriver.get("GameCanvas", "mapId")).intValue());
        assertFalse(GameDriver.inScript());
        assertEquals(1, GameDriver.vars()[0]);
        assertTrue((Boolean) GameDriver.get(GameDriver.hero(), "visible"));
        assertEquals(5, GameDriver.heroInt("tileRow"));
        assertEquals(5, GameDriver.heroInt("tileCol"));
        // walking right moves the hero; the NPC at column 12 stops him at 11
        GameDriver.walk(GameDriver.RIGHT, 5, 11);
        // Holding right for another 600 ms must leave him at column 11, so the NPC, not the walk
        // helper's stop, holds him there.
        GameDriver.hold(GameDriver.RIGHT, 600);
        assertEquals(11, GameDriver.heroInt("tileCol"));
        // the phone hiding the game opens the pause menu; back resumes
        GameDriver.call(GameDriver.canvas(), "hideNotify");
        assertTrue((Boolean) GameDriver.get("GameCanvas", "pauseMenuOpen"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get("GameCanvas", "pauseMenuOpen"));
        // the wall along the top edge (collision layer) stops him at row 1
        GameDriver.hold(GameDriver.UP, 1500);
        assertEquals(1, GameDriver.heroInt("tileRow"));
        // Back beside the NPC at row 5, column 11, where the following tests start.
        GameDriver.walk(GameDriver.DOWN, 5, 11);
    }

    @Test
    public void b_talkGiftThenPartnerJoins() {
        int before = GameDriver.count(4000);
        // Option 2 (two DOWN presses) must start a step with opcode 15 and leave one more of item
        // 4000.
        GameDriver.talkAndChoose(2);
        assertTrue(GameDriver.stepRunning(15));
        GameDriver.finishScript();
        assertEquals(before + 1, GameDriver.count(4000));

        // Option 3 adds a second hero at stage 1 and sets story variable 1 to 1.
        GameDriver.talkAndChoose(3);
        GameDriver.finishScript();
        Object[] heroes = (Object[]) GameDriver.get("GameCanvas", "heroes");
        assertEquals(2, heroes.length);
        assertEquals(1, ((Number) GameDriver.get(heroes[1], "stage")).intValue());
        assertEquals(1, GameDriver.vars()[1]);
    }

    @Test
    public void c_chestGivesItsItemOnce() {
        int before = GameDriver.count(4001);
        // The chest is opened with FIRE from row 9, column 5.
        GameDriver.walk(GameDriver.LEFT, 5, 5);
        GameDriver.walk(GameDriver.DOWN, 9, 5);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.stepRunning(15));
        GameDriver.finishScript();
        assertEquals(before + 1, GameDriver.count(4001));
        Object[] things = (Object[]) GameDriver.get(GameDriver.canvas(), "npcs");
        // The first NPC entry's action becomes 1; a second FIRE then starts no script and gives
        // nothing, so the item comes only once.
        assertEquals(1, ((Number) GameDriver.get(things[0], "action")).intValue());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.sleep(300);
        assertFalse(GameDriver.inScript());
        assertEquals(before + 1, GameDriver.count(4001));
    }

    @Test
    public void d_exitLoadsMap12AndBack() {
        // From row 9, column 5: right to column 10, then down to the exit at row 23.
        GameDriver.walk(GameDriver.RIGHT, 9, 10);
        GameDriver.walk(GameDriver.DOWN, 23, 10);
        // The result of waitState is not asserted; the map id check below fails if the load did
        // not happen.
        GameDriver.waitState(7, 10000);
        assertEquals(12, ((Number) GameDriver.get("GameCanvas", "mapId")).intValue());
        assertEquals(1, GameDriver.heroInt("tileRow"));
        GameDriver.walk(GameDriver.UP, 0, 7);
        GameDriver.waitState(7, 10000);
        assertEquals(6, ((Number) GameDriver.get("GameCanvas", "mapId")).intValue());
        // Leaving map 12 by row 0, column 7 puts him on map 6 at row 22, one row above the exit.
        assertEquals(22, GameDriver.heroInt("tileRow"));
    }

    @Test
    public void e_patrollingNpcBesideTheHeroIsDrawn() throws Exception {
        // an NPC of sheet 104 (longshouxia.ani, patrolling) from the hero's tile to three tiles right
        short row = (short) GameDriver.heroInt("tileRow");
        short col = (short) GameDriver.heroInt("tileCol");
        Object mover = GameDriver.type("Mover").getDeclaredConstructor().newInstance();
        // The cast to Object keeps the short array as one argument instead of spreading it as
        // varargs; its last four values are start row and column and end row and column, three
        // tiles right.
        GameDriver.call(mover, "loadLevel", (Object) new short[] {9, 104, 0, 100, row, col, row, (short) (col + 3)});
        assertTrue((Boolean) GameDriver.get(mover, "visible"));
        // Nothing is asserted about pixels: painting onto a 240x320 off-screen image must just not
        // throw.
        GameDriver.call(mover, "paint", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void f_pathAroundTheMapIsTheShortest() {
        // from column 1, row 1 to column 3, row 16 on map 6: 2 + 15 steps, 18 tiles
        int[][] path = (int[][]) GameDriver.call(GameDriver.get(GameDriver.canvas(), "pathFinder"), "findPath", 1, 1, 3, 16);
        // A path of 18 tiles counts start and end, so 17 steps, equal to 2 + 15 and thus with no
        // detour.
        assertEquals(18, path.length);
    }

    @Test
    public void g_turnWithAWaitMovesTheScriptOneRow() throws Exception {
        // Nulling the thread field ends the loop, so nothing else advances the script while the
        // step is driven here.
        GameDriver.freeze();
        Object script = GameDriver.call(GameDriver.canvas(), "currentScript");
        int row = ((Number) GameDriver.get(script, "frameIndex")).intValue();
        Object step = GameDriver.type("ScriptStep").getDeclaredConstructor().newInstance();
        // Index 1 holds the opcode, as stepRunning reads it; the result expected is hero direction
        // 2 and the script one row on.
        GameDriver.call(step, "setCommand", (Object) new short[] {1, 5, 0, 0, -1, 2});
        // At most three updates, stopping once the step reports finished, so the wait in the
        // command cannot hang the test.
        for (int i = 0; i < 3 && !(Boolean) GameDriver.get(step, "finished"); i++) {
            GameDriver.call(step, "update", false);
        }
        assertEquals(2, GameDriver.heroInt("direction"));
        assertEquals(row + 1, ((Number) GameDriver.get(script, "frameIndex")).intValue());
        // Restores frameIndex and restarts the loop so the real script continues where it was.
        GameDriver.set(script, "frameIndex", (short) row);
        GameDriver.resume();
    }
}
