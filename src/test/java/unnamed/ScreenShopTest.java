/*
 * Drives one shared 240x320 game through the merchant's shop by simulated key presses, with the
 * tests run in name order because each relies on the money and inventory the earlier ones left and
 * ends by pressing RIGHT_SOFT until state 12. openShop walks the hero to the merchant, talks,
 * declines the billing offer and picks a menu entry, and count totals the stacks of one item
 * definition. Tests c and d switch GameScreen's static debugMode on through GameDriver.setField
 * and switch it off in finally, so later tests and classes see it false even when an assertion
 * fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 240x320: the merchant's shop buys and sells; the paid shop's SMS offer, answered unpaid, grants nothing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenShopTest {

    private static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = (GameScreen) GameDriver.newGame("240", "320");
    }

    /** Talks to the merchant and picks entry n of 买药品 / 买装备 / 卖物品 / 取消. */
    private static void openShop(int n) throws Exception {
        GameDriver.place(game, 80, 298, 1); // above the merchant, facing him
        GameDriver.keyUntil(game, GameDriver.FIRE, 14);
        GameDriver.key(game, GameDriver.FIRE);
        GameDriver.answerBilling(game); // his SMS offer of the portable shop (cmd 73), not bought
        GameDriver.waitFor(game, 15);
        // Each DOWN moves the cursor one entry from the first, so n=0 keeps 买药品 and n=3 would
        // reach 取消.
        for (int i = 0; i < n; i++) {
            GameDriver.key(game, GameDriver.DOWN);
        }
        GameDriver.key(game, GameDriver.FIRE);
        GameDriver.paint(game);
    }

    /**
     * Adds up count over every entry that is an Item with this very definition object (compared
     * with ==), so a potion split over several stacks still totals; entries of other types are
     * skipped.
     */
    private static int count(Buff def) {
        int n = 0;
        for (int i = 0; i < game.player.inventory.items.size(); i++) {
            Object o = game.player.inventory.items.elementAt(i);
            if (o instanceof Item && ((Item) o).def == def) {
                n += ((Item) o).count;
            }
        }
        return n;
    }

    @Test
    public void a_buyingTwoPotionsAndAGearPaysForThem() throws Exception {
        // A fixed balance makes the expected money exact: with a potion price of 30, say, two
        // potions leave 500 - 60 = 440.
        game.player.inventory.money = 500;
        openShop(0); // potions, cell 0 小红药
        Buff potion = GameScreen.craftItems[0];
        int had = count(potion);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE); // 购买, quantity 2
        assertEquals(had + 2, count(potion));
        assertEquals(500 - 2 * potion.price, game.player.inventory.money);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
        // Taken after the potions, so the gear must show as exactly one new entry whether or not
        // the potions stacked.
        int items = game.player.inventory.items.size();
        openShop(1); // gear, cell 0
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE);
        assertEquals(items + 1, game.player.inventory.items.size());
        // The gear's price is not read, so the check is only that money fell below what the
        // potions left.
        assertTrue(game.player.inventory.money < 500 - 2 * potion.price);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }

    @Test
    public void b_sellingTheFirstItemPaysAFifthOfItsPrice() throws Exception {
        // A fresh gear put first in the list is the item the sell screen's first cell holds, so
        // its price is known.
        EquipItem gear = new EquipItem(GameScreen.gemItems[0]);
        game.player.inventory.items.insertElementAt(gear, 0);
        int money = game.player.inventory.money;
        openShop(2);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 出售
        assertFalse(game.player.inventory.items.contains(gear));
        // Integer division: a price of 123 would pay 24.
        assertEquals(money + gear.def.price / 5, game.player.inventory.money);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }

    @Test
    public void c_thePaidShopOfferAnsweredUnpaidGrantsNothingAndTheGameGoesOn() throws Exception {
        GameDriver.setField(GameScreen.class, "debugMode", Boolean.TRUE); // the portable shop was bought
        try {
            int money = game.player.inventory.money;
            GameDriver.key(game, GameDriver.RIGHT_SOFT);
            GameDriver.waitFor(game, 27);
            GameDriver.paint(game);
            // Three DOWNs move from the first entry to the fourth.
            GameDriver.keys(game, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE); // 亿万富翁
            GameDriver.answerBilling(game);
            // The unpaid answer leaves the game on state 27 rather than ending it or leaving the
            // screen.
            assertEquals(27, game.getScreenState());
            GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
            // Compared after returning to state 12, so a grant made on leaving would still show.
            assertEquals(money, game.player.inventory.money);
        } finally {
            GameDriver.setField(GameScreen.class, "debugMode", Boolean.FALSE);
        }
    }

    @Test
    public void d_theBoughtShopsTenthCellSellsTheStoneItPricesAt10000() throws Exception {
        GameDriver.setField(GameScreen.class, "debugMode", Boolean.TRUE); // the portable shop was bought
        try {
            // Exactly the stone's price, so one purchase leaves 0 and no second one can be paid.
            game.player.inventory.money = 10000;
            int[] stones = new int[2];
            // countStones fills the two slots; slot 1 is the kind whose count must rise by one.
            game.player.inventory.countStones(stones);
            int goods = game.player.inventory.items.size();
            GameDriver.key(game, GameDriver.RIGHT_SOFT);
            GameDriver.waitFor(game, 27);
            GameDriver.keys(game, GameDriver.FIRE, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.DOWN,
                    GameDriver.FIRE, GameDriver.FIRE); // the grid, cell 9 (after cell 5), 购买
            int[] left = new int[2];
            game.player.inventory.countStones(left);
            assertEquals(stones[1] + 1, left[1]);
            assertEquals(0, game.player.inventory.money);
            // At most one new entry: the stone may stack onto one already held or add one, but a
            // bought potion would add another.
            assertTrue(game.player.inventory.items.size() <= goods + 1); // no potion of cell 5 besides
            GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
        } finally {
            GameDriver.setField(GameScreen.class, "debugMode", Boolean.FALSE);
        }
    }
}
