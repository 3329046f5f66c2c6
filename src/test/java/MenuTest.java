/*
 * Tests the role menu and the NPC's shop and inn in name order on one new game started for the
 * class. Each test opens a menu with a soft key or a choice of the NPC, moves through it with key
 * presses, and checks GameMenu's static state number, item counts, money and hero fields. Each
 * test closes its menu again, but items change hands between them: the weapon bought in the shop
 * test is the one equipped next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The role menu (items, equipment) and the shop/inn opened by the NPC's script. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() {
        GameDriver.start();
        GameDriver.newGame();
    }

    private static int menuState() {
        // GameMenu keeps its state as a static field, so it is read by class name.
        return ((Number) GameDriver.get("GameMenu", "state")).intValue();
    }

    @Test
    public void a_itemFromRoleMenuHealsTheHeroAndIsUsedUp() {
        // Option 2 gives the one item 4000 that this test uses up.
        GameDriver.talkAndChoose(2);
        GameDriver.finishScript();
        assertEquals(1, GameDriver.count(4000));
        // From hp 100 the item must bring the hero to 200.
        GameDriver.set(GameDriver.hero(), "hp", 100);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue((Boolean) GameDriver.get("GameMenu", "running"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Two confirms in the opened menu reach state 7; the third applies the item.
        assertEquals(7, menuState());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(200, GameDriver.heroInt("hp"));
        assertEquals(0, GameDriver.count(4000));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get("GameMenu", "running"));
    }

    @Test
    public void b_shopBuysWhenMoneyAllowsAndSellsAtHalfPrice() {
        // With 1000 money the purchase must end with two of item 3030 and 600 left, 400 spent in
        // all.
        GameDriver.set("GameData", "money", 1000);
        GameDriver.talkAndChoose(1);
        assertTrue((Boolean) GameDriver.get("GameMenu", "active"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(24, menuState());
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(26, menuState());
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.count(3030));
        assertEquals(600, GameDriver.money());

        // With only 100 money a further confirm must buy nothing: state 24 again and still two of
        // 3030.
        GameDriver.set("GameData", "money", 100);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(24, menuState());
        assertEquals(2, GameDriver.count(3030));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.sleep(1000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Backing out reaches state 23; DOWN, FIRE, RIGHT, FIRE then give state 27, where one more
        // confirm sells one.
        assertEquals(23, menuState());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(27, menuState());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.count(3030));
        // The sale raises money from 100 to 200, so one 3030 sells for 100, half of the 200 each
        // of the two cost.
        assertEquals(200, GameDriver.money());
        for (int i = 0; i < 3; i++) {
            // Three backs leave the shop, so both active and running end false.
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        assertFalse((Boolean) GameDriver.get("GameMenu", "active"));
        assertFalse((Boolean) GameDriver.get("GameMenu", "running"));
    }

    @Test
    public void c_equippingSwapsTheWeaponAndRaisesAttack() {
        Object hero = GameDriver.hero();
        // Attack is read before and after, so the check is relative: equipping 3030 must add 5.
        int attack = ((Number) GameDriver.call(hero, "getAttack")).intValue();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, menuState());
        GameDriver.press(GameDriver.FIRE);
        // DOWN and FIRE open state 1, FIRE gives state 8, and one more FIRE equips 3030 in
        // equipment slot 0.
        assertEquals(8, menuState());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3030, ((int[]) GameDriver.get(hero, "equipmentIds"))[0]);
        // The replaced weapon 3020 goes back to the bag and the last 3030 leaves it.
        assertEquals(1, GameDriver.count(3020));
        assertEquals(0, GameDriver.count(3030));
        assertEquals(attack + 5, ((Number) GameDriver.call(hero, "getAttack")).intValue());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get("GameMenu", "running"));
    }

    @Test
    public void d_innRestHealsTheParty() {
        // hp 10 so the rest must visibly refill it to getMaxHp.
        GameDriver.set(GameDriver.hero(), "hp", 10);
        GameDriver.talkAndChoose(1);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Option 1 then DOWN and FIRE give state 22, where FIRE rests the party.
        assertEquals(22, menuState());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(((Number) GameDriver.call(GameDriver.hero(), "getMaxHp")).intValue(), GameDriver.heroInt("hp"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse((Boolean) GameDriver.get("GameMenu", "active"));
    }
}
