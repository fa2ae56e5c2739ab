package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** 320x240: the merchant's shop (npc11.s, cmd 121) buys and sells; the SMS offers, answered unpaid, grant nothing. */
public class CanvasShopTest {

    private static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = (GameCanvas) GameDriver.newGame("320", "240");
    }

    /** Facing the merchant below the path: his caption, his SMS offer, then the shop's tab chooser (entry: downs). */
    private static void openShopTab(int downs) throws Exception {
        GameDriver.place(game, 80, 288, 1);
        GameDriver.key(game, GameDriver.FIRE);
        GameDriver.key(game, GameDriver.FIRE);
        GameDriver.answerBilling(game); // 随身商店 not bought (cmd 73)
        assertEquals(15, game.getScreenState());
        for (int i = 0; i < downs; i++) {
            GameDriver.key(game, GameDriver.DOWN);
        }
        GameDriver.key(game, GameDriver.FIRE);
    }

    @Test
    public void buysAPotionAndGearAndSellsGear() throws Exception {
        Inventory bag = game.player.inventory;
        int money = bag.money;
        openShopTab(0); // 买药品: first cell, one
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE);
        Goods potion = (Goods) bag.items.lastElement();
        assertTrue(potion instanceof Item && potion.count == 1);
        int price = ((Item) potion).def.price;
        assertEquals(money - price, bag.money);
        GameDriver.key(game, GameDriver.RIGHT_SOFT);
        assertEquals(12, game.getScreenState());

        openShopTab(1); // 买装备: first cell
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE);
        EquipItem gear = (EquipItem) bag.items.lastElement();
        assertEquals(money - price - gear.def.price, bag.money);
        GameDriver.key(game, GameDriver.RIGHT_SOFT);

        openShopTab(2); // 卖物品: the first entry, the sword from the new game, for a fifth of its price
        EquipItem sword = (EquipItem) bag.items.firstElement();
        int count = bag.count();
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE);
        assertEquals(count - 1, bag.count());
        assertFalse(bag.items.contains(sword));
        assertEquals(money - price - gear.def.price + sword.def.price / 5, bag.money);
        GameDriver.key(game, GameDriver.RIGHT_SOFT);
        assertEquals(12, game.getScreenState());
    }

    @Test
    public void unpaidSmsOffersGrantNothingAndTheGameGoesOn() throws Exception {
        GameDriver.setField(GameCanvas.class, "cheatEnabled", Boolean.TRUE); // as if 随身商店 was bought: key 10 opens the paid shop
        try {
            Inventory bag = game.player.inventory;
            int money = bag.money;
            int count = bag.count();
            GameDriver.key(game, GameDriver.RIGHT_SOFT);
            assertEquals(27, game.getScreenState());
            GameDriver.keys(game, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE); // 亿万富翁 (+20000, a gem)
            GameDriver.answerBilling(game);
            assertEquals(27, game.getScreenState());
            assertEquals(money, bag.money);
            assertEquals(count, bag.count());

            // money short: 随身商店, cell 9 costs 10000; the notice offers the purchase when dismissed
            GameDriver.keys(game, GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
            GameDriver.keys(game, GameDriver.DOWN, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.FIRE);
            assertEquals(17, game.getScreenState()); // 金钱不足
            GameDriver.key(game, GameDriver.FIRE);
            GameDriver.answerBilling(game);
            assertEquals(27, game.getScreenState());
            assertEquals(money, bag.money);
            assertEquals(count, bag.count());

            // with the money for it, cell 9 sells its stone, 天界石 (kind 1)
            bag.addMoney(10000);
            GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE);
            Goods stone = (Goods) bag.items.lastElement();
            assertTrue(stone instanceof StoneStack && stone.id == 1 && stone.count == 1);
            assertEquals(money, bag.money);
            GameDriver.keys(game, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
            assertEquals(12, game.getScreenState());
        } finally {
            GameDriver.setField(GameCanvas.class, "cheatEnabled", Boolean.FALSE);
        }
    }
}
