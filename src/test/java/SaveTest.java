/*
 * Checks saving and loading on one game in name order, each test relying on what the one before
 * saved. A pause-menu quick save of a changed game must be restored field by field by a quick
 * load; the inn then writes slot 1; going back to the title and loading that slot restores its
 * party; at last the labels are blanked and read back by rerunning the loading state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving and loading: the pause menu's quick save and load, the inn's slots, the title menu's load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The label of an empty slot; a saved slot must show anything else.
     */
    private static final String EMPTY = "\u7a7a";

    @BeforeClass
    public static void boot() {
        GameDriver.start();
        GameDriver.newGame();
    }

    private static String[] labels() {
        return (String[]) GameDriver.get("GameCanvas", "saveSlots");
    }

    private static long chestFlag() {
        // lookupValue(5, 0) is read as a long; after the chest is opened, saved and loaded it must
        // be 1.
        return ((Number) GameDriver.call("PlayerView", "lookupValue", 5, 0)).longValue();
    }

    @Test
    public void a_quickSaveThenLoadBringsTheGameBack() {
        // Before saving, the game gets a second hero, the chest item and its flag, money 123,
        // level 17 and hp 77.
        GameDriver.talkAndChoose(3);
        GameDriver.finishScript();
        GameDriver.walk(GameDriver.LEFT, 5, 5);
        GameDriver.walk(GameDriver.DOWN, 9, 5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.finishScript();
        GameDriver.set("GameData", "money", 123);
        GameDriver.set(GameDriver.hero(), "heroLevel", (short) 17);
        GameDriver.set(GameDriver.hero(), "hp", 77);
        // LEFT_SOFT opens the pause menu; DOWN and two confirms save into slot 0 and close it.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertFalse((Boolean) GameDriver.get("GameCanvas", "pauseMenuOpen"));
        assertNotEquals(EMPTY, labels()[0]);

        // Everything changed after the save, including the move to column 8, must be undone by the
        // load.
        GameDriver.set("GameData", "money", 0);
        GameDriver.set(GameDriver.hero(), "hp", 1);
        GameDriver.walk(GameDriver.RIGHT, 9, 8);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        // Two DOWNs pick the load entry; the load passes through a map reload, so the test waits
        // for state 7 and a few frames.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(7, 10000));
        GameDriver.sleep(300);
        assertEquals(123, GameDriver.money());
        assertEquals(17, GameDriver.heroInt("heroLevel"));
        assertEquals(77, GameDriver.heroInt("hp"));
        assertEquals(9, GameDriver.heroInt("tileRow"));
        assertEquals(5, GameDriver.heroInt("tileCol"));
        assertEquals(2, ((Object[]) GameDriver.get("GameCanvas", "heroes")).length);
        assertEquals(1, GameDriver.count(4001));
        assertEquals(1, GameDriver.vars()[1]);
        assertEquals(1L, chestFlag());
        assertEquals(3020, ((int[]) GameDriver.get(GameDriver.hero(), "equipmentIds"))[0]);
    }

    @Test
    public void b_innSavesToSlotOneWithItsLabel() {
        // Up to row 5 first, since talkAndChoose only walks right along row 5 to the NPC.
        GameDriver.walk(GameDriver.UP, 5, 5);
        GameDriver.talkAndChoose(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Two confirms in the NPC's menu reach state 28; the next confirm writes slot 1 and leaves
        // slot 2 empty.
        assertEquals(28, ((Number) GameDriver.get("GameMenu", "state")).intValue());
        GameDriver.press(GameDriver.FIRE);
        assertNotEquals(EMPTY, labels()[1]);
        assertEquals(EMPTY, labels()[2]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get("GameMenu", "active"));
    }

    @Test
    public void c_titleMenuLoadsASlotAfterReturningToTitle() {
        // From the pause menu two UPs and FIRE open help, which RIGHT_SOFT closes; DOWN and two
        // confirms then return to the title, which clears the hero.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get(GameDriver.canvas(), "helpOpen"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get(GameDriver.canvas(), "helpOpen"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(6, 5000));
        assertNull(GameDriver.hero());
        // At the title menuCursor is 1, so FIRE opens state 23, where DOWN and FIRE load slot 1.
        assertEquals(1, ((Number) GameDriver.get("GameCanvas", "menuCursor")).intValue());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(23, GameDriver.state());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(7, 10000));
        GameDriver.sleep(300);
        assertEquals(6, ((Number) GameDriver.get("GameCanvas", "mapId")).intValue());
        // Column 11 and two heroes are what the inn save held; variable 0 is still 1 from the
        // opening.
        assertEquals(11, GameDriver.heroInt("tileCol"));
        assertEquals(2, ((Object[]) GameDriver.get("GameCanvas", "heroes")).length);
        assertEquals(1, GameDriver.vars()[0]);
    }

    @Test
    public void d_labelsAreReadBackFromTheRecordStoreAtBoot() {
        String[] saved = labels().clone();
        // Blanking the labels and setting state 15 makes the game read them again; they must equal
        // the copy taken before.
        GameDriver.set("GameCanvas", "saveSlots", new String[5]);
        GameDriver.call("GameCanvas", "setState", (byte) 15);
        assertTrue(GameDriver.waitState(6, 30000));
        assertEquals(java.util.Arrays.asList(saved), java.util.Arrays.asList(labels()));
        // Blitter.hasSave must then report a save.
        assertTrue((Boolean) GameDriver.call("Blitter", "hasSave"));
    }
}
