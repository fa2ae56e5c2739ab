package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 320x240: the gem cutter's inlay (cmd 119), the smith's strengthen (cmd 120), then equip (tab 1) and a potion (tab 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CanvasBagTest {

    private static GameCanvas game;
    /** The 剑1 a new game puts in the bag. */
    private static EquipItem sword;

    @BeforeClass
    public static void newGame() throws Exception {
        game = (GameCanvas) GameDriver.newGame("320", "240");
        sword = (EquipItem) game.player.inventory.items.firstElement();
    }

    /** Talks to the NPC in front and reads his texts until his screen opens. */
    private static void talkUntil(int state) throws Exception {
        GameDriver.key(game, GameDriver.FIRE);
        for (int i = 0; i < 20 && game.getScreenState() != state; i++) {
            GameDriver.key(game, GameDriver.FIRE);
        }
        assertEquals(state, game.getScreenState());
    }

    @Test
    public void a_theGemCutterInlaysAGemIntoTheSword() throws Exception {
        GameDriver.place(game, 140, 280, 0); // below him, facing him
        talkUntil(25); // his gift (5 red, 2 blue), then the inlay list
        Goods reds = (Goods) game.player.inventory.items.elementAt(1);
        assertEquals(5, reds.count);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 镶嵌 on the sword: its gem list
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 确定镶嵌 the first gem
        assertSame(reds, sword.gems[0]);
        assertNull(sword.gems[1]);
        assertEquals(4, reds.count);

        // the last blue set from the list's last cell: the cursor comes back onto the list, on the reds
        Goods blues = (Goods) game.player.inventory.items.elementAt(2);
        blues.count = 1;
        sword.gems[0] = null;
        GameDriver.keys(game, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.FIRE);
        assertSame(blues, sword.gems[0]);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE);
        assertSame(reds, sword.gems[1]);
        assertEquals(3, reds.count);
        GameDriver.keys(game, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
        assertEquals(12, game.getScreenState());
    }

    @Test
    public void b_theSmithStrengthensTheSwordForMoneyAndAStone() throws Exception {
        GameDriver.place(game, 140, 288, 1); // above him, facing him
        talkUntil(26); // his gift (3 + 1 stones, a helmet), then the strengthen list
        int[] stones = new int[2];
        game.player.inventory.countStones(stones);
        assertEquals(3, stones[0]);
        int money = game.player.inventory.money;
        int cost = sword.getCost();
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 强化 the sword: the stone kinds
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 确定强化 with 强化石 (level 0 always succeeds)
        assertEquals(1, sword.level);
        assertEquals(money - cost, game.player.inventory.money);
        game.player.inventory.countStones(stones);
        assertEquals(2, stones[0]);
        GameDriver.key(game, GameDriver.FIRE); // 强化成功
        assertEquals(26, game.getScreenState());
        GameDriver.key(game, GameDriver.RIGHT_SOFT);
        assertEquals(12, game.getScreenState());
    }

    @Test
    public void c_theSwordIsEquippedFromTab1() throws Exception {
        int attack = game.player.getAttack();
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.RIGHT, GameDriver.DOWN); // system menu, tab 1
        GameDriver.key(game, GameDriver.DOWN); // cell 3 = the weapon slot (0)
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE); // 装备: the fitting gear, the first
        assertSame(sword, game.player.equipped[0]);
        assertTrue(!game.player.inventory.items.contains(sword));
        assertTrue(game.player.getAttack() > attack);
        GameDriver.keys(game, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
        assertEquals(12, game.getScreenState());
    }

    @Test
    public void d_aPotionFromTab2Heals() throws Exception {
        Inventory bag = game.player.inventory;
        bag.items.removeAllElements();
        bag.addItems(Buff.table[0], 2); // two of the first potion, and the hero hurt
        Goods potion = (Goods) bag.items.firstElement();
        game.player.hp = 50;
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN); // tab 2
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 食用
        assertEquals(50 + ((Item) potion).def.hpGain, game.player.hp);
        assertEquals(1, potion.count);
        GameDriver.keys(game, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
        assertEquals(12, game.getScreenState());

        // on quick slot 1 with the hero's hp full, it is refused and kept
        game.player.slotIsSkill[0] = false;
        game.player.slotIds[0] = potion.id;
        game.player.setItemShortcut(0, ((Item) potion).def.iconIndex);
        game.player.refreshShortcut(0);
        game.player.hp = game.player.maxHp;
        GameDriver.key(game, '1');
        assertEquals(1, potion.count);
        assertTrue(bag.items.contains(potion));
    }
}
