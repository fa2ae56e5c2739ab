/*
 * Plays the portrait GameScreen through its bag, inlay and strengthen screens with key presses, on
 * one game shared by every test. The tests run in name order because each relies on the bag and
 * hero left by the one before, and each ends by pressing the right soft key until play (state 12)
 * resumes, so the next starts from the map. Goods are put straight into the player's Inventory and
 * results are read back from it and from the player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 240x320: a potion drunk from the bag (tab 2), gear equipped (tab 1), a gem inlaid (state 25), gear strengthened (state 26). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenBagTest {

    private static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = (GameScreen) GameDriver.newGame("240", "320");
    }

    @Test
    public void a_aPotionDrunkFromTheBagHealsAndIsUsedUp() throws Exception {
        Inventory bag = game.player.inventory;
        // Appended at the end of the bag, so its index is the number of right presses from the
        // first cell.
        bag.addItems(GameScreen.craftItems[0], 1); // 小红药, +50 HP
        int cell = bag.items.size() - 1;
        // Sixty below the maximum, so the 50 HP potion leaves the hero at maxHp - 10 with no cap
        // in the way.
        game.player.hp = game.player.maxHp - 60;
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN); // tab 2
        for (int i = 0; i < cell; i++) {
            GameDriver.key(game, GameDriver.RIGHT);
        }
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 食用
        assertEquals(game.player.maxHp - 10, game.player.hp);
        // The single potion is used up and its entry removed, so the size falls back to its index.
        assertEquals(cell, bag.items.size());
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }

    @Test
    public void b_aSwordIsEquippedFromItsCell() throws Exception {
        game.player.inventory.addItem(new EquipItem(GameScreen.gemItems[0])); // 剑1, slot 0 = cell 3
        int attack = game.player.getAttack();
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.DOWN); // tab 1, cell 3
        // Paints the tab-1 frame offscreen; the test fails if the frame cannot be drawn.
        GameDriver.paint(game);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE); // 装备, the list, the first sword
        EquipItem sword = game.player.equipped[0];
        assertNotNull(sword);
        // The sword moves from the bag into equipped slot 0 and raises the attack.
        assertFalse(game.player.inventory.items.contains(sword));
        assertTrue(game.player.getAttack() > attack);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }

    @Test
    public void c_theGemCutterInlaysAGem() throws Exception {
        game.player.inventory.addItem(new EquipItem(GameScreen.gemItems[1]));
        GameDriver.place(game, 136, 280, 0); // below the gem cutter, facing him
        GameDriver.keyUntil(game, GameDriver.FIRE, 25); // his gifts, then the inlay screen
        // The first entry of the inlay screen's list, read from the game's private field before
        // anything is inlaid.
        EquipItem gear = (EquipItem) ((Vector) GameDriver.field(game, "bagItems")).elementAt(0);
        int goods = game.player.inventory.count();
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 镶嵌: the gems
        GameDriver.paint(game);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 确定镶嵌 the first gem
        assertNotNull(gear.gems[0]);
        // An inlaid gem leaves the bag; a stack with gems left keeps its entry, hence at most the
        // old count rather than fewer.
        assertTrue(game.player.inventory.count() <= goods);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }

    @Test
    public void d_theSmithStrengthensGearForMoneyAndAStone() throws Exception {
        game.player.inventory.addItem(new EquipItem(GameScreen.gemItems[2]));
        game.player.inventory.money = 5000;
        GameDriver.place(game, 136, 290, 1); // above the smith, facing him
        GameDriver.keyUntil(game, GameDriver.FIRE, 26); // his gifts, then the strengthen screen
        EquipItem gear = (EquipItem) ((Vector) GameDriver.field(game, "bagItems")).elementAt(0);
        assertEquals(0, gear.level); // the first level always succeeds
        // Read at level 0, before the step, so the money check below can subtract this exact cost
        // from 5000.
        int cost = gear.getCost();
        int[] stones = new int[2];
        game.player.inventory.countStones(stones);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 强化: the stones
        GameDriver.paint(game);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 确定强化 with the first kind
        assertEquals(5000 - cost, game.player.inventory.money);
        int[] left = new int[2];
        game.player.inventory.countStones(left);
        // Exactly one stone is used, of whichever kind; summing both kinds checks that.
        assertEquals(stones[0] + stones[1] - 1, left[0] + left[1]);
        assertEquals(1, gear.level);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }

    @Test
    public void e_aPotionRefusedAtFullHpIsKeptInTheBagAndTheQuickSlot() throws Exception {
        Inventory bag = game.player.inventory;
        bag.addItems(GameScreen.craftItems[0], 1);
        Item potion = (Item) bag.items.elementAt(bag.items.size() - 1);
        int count = potion.count;
        game.player.hp = game.player.maxHp;
        game.player.setItemShortcut(0, 0); // quick slot 0 (key 1) holds it
        game.player.slotIds[0] = 0;
        game.player.slotCounts[0] = count;
        // The char '1' is raw code 49, logical key 12 in Resources, the quick slot key. At full HP
        // the potion is refused, so neither the stack nor the slot count drops.
        GameDriver.key(game, '1');
        assertEquals(count, potion.count);
        assertEquals(count, game.player.slotCounts[0]);
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN); // tab 2
        // Walks right from the first cell to the potion's index in the bag.
        for (int i = 0; i < bag.items.indexOf(potion); i++) {
            GameDriver.key(game, GameDriver.RIGHT);
        }
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // 食用
        assertEquals(count, potion.count);
        assertTrue(bag.items.contains(potion));
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }

    @Test
    public void f_theGemCursorKeepsToTheListWhenTheLastGemOfAKindIsInlaid() throws Exception {
        Inventory bag = game.player.inventory;
        // Removes every kind-1 entry, from the end so a removal never shifts an index still to be
        // read, leaving only the two gems added below.
        for (int i = bag.items.size() - 1; i >= 0; i--) {
            if (((Goods) bag.items.elementAt(i)).kind == 1) {
                bag.items.removeElementAt(i);
            }
        }
        bag.addItem(new Material(0, 0, 5)); // his gifts, but one blue gem
        bag.addItem(new Material(0, 2, 1));
        EquipItem gear = new EquipItem(GameScreen.gemItems[1]);
        // Put at index 0 so it is the first entry of the inlay list.
        bag.items.insertElementAt(gear, 0);
        GameDriver.place(game, 136, 280, 0);
        GameDriver.keyUntil(game, GameDriver.FIRE, 25);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE, GameDriver.LEFT); // 镶嵌, the gems, the blue one
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // the last blue gem: the list shrinks to the red
        // The single gem of id 2 went first and its stack is gone; the next inlay gives id 0 only
        // if the cursor stayed on the remaining stack.
        assertEquals(2, gear.gems[0].id);
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE); // the cursor is on the red
        assertNotNull(gear.gems[1]);
        assertEquals(0, gear.gems[1].id);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }
}
