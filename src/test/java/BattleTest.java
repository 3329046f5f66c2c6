import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The real-time battle: a scripted fight won by attacking, an item used in battle, escape, defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void boot() {
        GameDriver.start();
        GameDriver.newGame();
    }

    /**
     * The first entry of BattleView.enemies, which is the enemy of the current fight.
     */
    private static Object enemy() {
        return ((Object[]) GameDriver.get("BattleView", "enemies"))[0];
    }

    /** Attacks with 5 until the battle is over and the map is back. */
    private static void fightToTheEnd() {
        // 53 is the MIDP key code for 5. The loop makes at most 300 presses and stops as soon as
        // battleState returns to 0.
        for (int i = 0; i < 300 && GameDriver.battleState() != 0; i++) {
            GameDriver.press(53);
        }
    }

    @Test
    public void a_scriptedBattleIsWonByAttackingWithRewardsAndLevelUp() {
        int money = GameDriver.money();
        int potions = GameDriver.count(4000);
        GameDriver.talkAndChoose(0);
        assertTrue(GameDriver.waitBattle(5, 10000));
        Object enemy = enemy();
        int enemyHp = ((Number) GameDriver.get(enemy, "hp")).intValue();
        assertEquals(((Number) GameDriver.call(enemy, "getMaxHp")).intValue(), enemyHp);
        // Attacks until the enemy's hp first drops, at most 60 presses, which shows that an attack
        // lands.
        for (int i = 0; i < 60 && ((Number) GameDriver.get(enemy, "hp")).intValue() == enemyHp; i++) {
            GameDriver.press(53);
        }
        assertTrue(((Number) GameDriver.get(enemy, "hp")).intValue() < enemyHp);
        fightToTheEnd();
        GameDriver.finishScript();
        // After the script ends, the canvas is in state 7, and the hero has the expected level,
        // exp, full hp, 10 to 20 more money and one more of item 4000.
        assertEquals(7, GameDriver.state());
        assertEquals(16, GameDriver.heroInt("heroLevel"));
        assertEquals(50, GameDriver.heroInt("exp"));
        assertEquals(GameDriver.heroInt("hp"), ((Number) GameDriver.call(GameDriver.hero(), "getMaxHp")).intValue());
        assertTrue(GameDriver.money() >= money + 10 && GameDriver.money() <= money + 20);
        assertEquals(potions + 1, GameDriver.count(4000));
    }

    @Test
    public void b_itemUsedInBattleHealsAndIsUsedUp() {
        GameDriver.talkAndChoose(0);
        assertTrue(GameDriver.waitBattle(5, 10000));
        int potions = GameDriver.count(4000);
        // Hp is set low so the heal shows: 50 plus the item's heal gives the asserted 150. Right
        // soft opens menu state 19, and two FIRE presses pick the item and use it.
        GameDriver.set(GameDriver.hero(), "hp", 50);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(19, ((Number) GameDriver.get("BattleView", "state")).intValue());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(150, GameDriver.heroInt("hp"));
        assertEquals(potions - 1, GameDriver.count(4000));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        fightToTheEnd();
        GameDriver.finishScript();
    }

    @Test
    public void bb_battleWithAnEnemyThatDropsNothingGivesNoRewards() {
        short[] enemyRow = ((short[][]) GameDriver.get("GameData", "enemyData"))[0];
        // Column 9 is the drop column. -1 makes this enemy give nothing, and the finally block
        // writes 0 back so later tests have a dropping enemy again.
        enemyRow[9] = -1;
        try {
            int money = GameDriver.money();
            int potions = GameDriver.count(4000);
            GameDriver.talkAndChoose(0);
            assertTrue(GameDriver.waitBattle(5, 10000));
            fightToTheEnd();
            GameDriver.finishScript();
            assertEquals(money, GameDriver.money());
            assertEquals(potions, GameDriver.count(4000));
        } finally {
            enemyRow[9] = 0;
        }
    }

    @Test
    public void c_escapeFromMapBattleKeepsTheEnemy() {
        int money = GameDriver.money();
        // Walks into the patrolling map enemy. Holding LEFT runs from the fight, after which money
        // is unchanged and the enemy stays visible.
        GameDriver.walk(GameDriver.LEFT, 5, 4);
        GameDriver.walk(GameDriver.DOWN, 15, 4);
        assertTrue(GameDriver.waitBattle(5, 10000));
        assertEquals(0, ((Number) GameDriver.get("GameCanvas", "selectedMonster")).intValue());
        GameDriver.hold(GameDriver.LEFT, 6000);
        assertTrue(GameDriver.waitBattle(0, 5000));
        assertEquals(money, GameDriver.money());
        Object monster = ((Object[]) GameDriver.get(GameDriver.canvas(), "monsters"))[0];
        assertTrue((Boolean) GameDriver.get(monster, "visible"));
    }

    @Test
    public void d_mapBattleVictoryRemovesTheEnemyFromTheMap() {
        // Does not move: it relies on the hero still standing where the escape test left it,
        // beside the same enemy.
        assertTrue(GameDriver.waitBattle(5, 10000));
        assertEquals(0, ((Number) GameDriver.get("GameCanvas", "selectedMonster")).intValue());
        fightToTheEnd();
        Object monster = ((Object[]) GameDriver.get(GameDriver.canvas(), "monsters"))[0];
        assertFalse((Boolean) GameDriver.get(monster, "visible"));
    }

    @Test
    public void e_defeatEndsTheGameOnTheTitleMenu() {
        GameDriver.walk(GameDriver.UP, 5, 4);
        GameDriver.walk(GameDriver.RIGHT, 5, 11);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.confirmUntil(1);
        GameDriver.sleep(1500);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitBattle(5, 10000));
        // With hp 1, the enemy's next hit defeats the hero. The game then clears the party, so
        // hero() is null, and vars[0] is 0.
        GameDriver.set(GameDriver.hero(), "hp", 1);
        assertTrue(GameDriver.waitState(6, 60000));
        assertEquals(null, GameDriver.hero());
        assertEquals(0, GameDriver.vars()[0]);
        assertFalse(GameDriver.inScript() && GameDriver.battleState() != 0);
    }

    @Test
    public void f_partnerTakesOneHitForOneStrike() {
        // A fresh game in which choice 3 gives the party a second member at heroes[1].
        GameDriver.newGame();
        GameDriver.talkAndChoose(3);
        GameDriver.finishScript();
        GameDriver.talkAndChoose(0);
        assertTrue(GameDriver.waitBattle(5, 10000));
        GameDriver.sleep(500);
        // Freezing the game loop keeps other updates from changing hp or stepIndex while one
        // update is called by hand.
        GameDriver.freeze();
        Object partner = ((Object[]) GameDriver.get("GameCanvas", "heroes"))[1];
        // the enemy's strike box lies on the partner's body box
        GameDriver.set(enemy(), "strikeRect", ((int[]) GameDriver.get(partner, "bodyRect")).clone());
        int hp = ((Number) GameDriver.get(partner, "hp")).intValue();
        int slot = ((Number) GameDriver.get(partner, "stepIndex")).intValue();
        GameDriver.call(partner, "update");
        // hpChange holds the last change, negative for damage. stepIndex advances by one modulo 6,
        // matching the six-entry ring of damage numbers.
        int damage = -((Number) GameDriver.get(partner, "hpChange")).intValue();
        assertTrue(damage > 0);
        assertEquals(hp - damage, ((Number) GameDriver.get(partner, "hp")).intValue());
        assertEquals((slot + 1) % 6, ((Number) GameDriver.get(partner, "stepIndex")).intValue());
        GameDriver.resume();
    }
}
