/*
 * Exercises Inventory directly, with no device or canvas: stacking up to 99 and the 120-entry
 * limit, money held at zero, three gems merged into one of the next grade, a strengthen step paid
 * in money and a stone, and goods found and counted by id. Each test builds its own Inventory, so
 * nothing carries over between them.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class InventoryTest {

    /**
     * A Buff with only its id set; goods of the same id merge into one stack.
     */
    private static Buff potion(int id) {
        Buff b = new Buff();
        b.id = (byte) id;
        return b;
    }

    /**
     * Gear priced 1000; each call makes a new ItemType, and the fill loop below shows each
     * EquipItem takes an entry of its own.
     */
    private static ItemType gear() {
        ItemType t = new ItemType();
        t.description = "";
        t.price = 1000;
        return t;
    }

    @Test
    public void stacksMergeUpTo99AndFullBagRefuses() {
        Inventory inv = new Inventory();
        // 150 of one potion split into a full stack of 99 and a second stack of 51, two entries.
        assertTrue(inv.addItems(potion(1), 150));
        assertEquals(2, inv.count());
        assertEquals(99, ((Goods) inv.items.elementAt(0)).getCount());
        assertTrue(inv.addItem(new StoneStack(0, 1)));
        assertTrue(inv.addItem(new StoneStack(0, 2)));
        assertEquals(3, inv.count());
        while (inv.count() < 120) {
            assertTrue(inv.addItem(new EquipItem(gear())));
        }
        assertFalse(inv.addItem(new EquipItem(gear())));
        // No new stack fits; the room left in the open stacks is all there is, and a refusal adds nothing.
        assertFalse(inv.addItems(potion(1), 49));
        assertFalse(inv.addItems(potion(2), 1));
        assertFalse(inv.addItem(new Potion(7, 1)));
        assertTrue(inv.addItems(potion(1), 48));
        assertEquals(120, inv.count());
        assertEquals(99, ((Goods) inv.items.elementAt(1)).getCount());
    }

    @Test
    public void moneyNeverBelowZero() {
        Inventory inv = new Inventory();
        inv.addMoney(300);
        // Taking 500 from 300 stops at 0 instead of reaching -200.
        inv.addMoney(-500);
        assertEquals(0, inv.money);
    }

    @Test
    public void combineTurnsThreeGemsIntoOneOfTheNextGrade() {
        Inventory inv = new Inventory();
        inv.addItem(new Material(0, 2, 4));
        inv.addItem(new Material(0, 2, 3));
        inv.addItem(new Material(1, 4, 1));
        int[] counts = new int[20];
        java.util.Vector gems = inv.findGems(counts);
        assertEquals(2, gems.size());
        // The grade-0 materials of 4 and 3 share one entry, so index 0 counts 7.
        assertEquals(7, counts[0]);
        // Six of the seven are used, leaving 1; at three for one they make 2 of the next grade,
        // found at list index 2 and counted at index 2.
        inv.combine((Material) gems.elementAt(0), 6, 2);
        counts = new int[20];
        gems = inv.findGems(counts);
        assertEquals(1, counts[0]);
        Material up = (Material) gems.elementAt(2);
        assertEquals(1, up.getGrade());
        assertEquals(new Material(1, 2, 0).id, up.id);
        assertEquals(2, counts[2]);
    }

    @Test
    public void strengthenStepPaysAndUsesOneStone() {
        Inventory inv = new Inventory();
        EquipItem e = new EquipItem(gear());
        inv.addItem(e);
        inv.addItem(new StoneStack(0, 1));
        inv.addItem(new StoneStack(1, 2));
        int[] stones = new int[2];
        inv.countStones(stones);
        assertArrayEquals(new int[] {1, 2}, stones);
        int cost = e.getCost();
        e.level = 3;
        assertTrue("cost grows with the level", e.getCost() > cost);
        inv.addMoney(e.getCost());
        StoneStack pick = new StoneStack(0, stones[0]);
        inv.addMoney(-e.getCost());
        // Paying the cost in and out again nets 0; one stone of the first kind is taken, which
        // empties that stack, so the bag drops from three entries to two.
        inv.takeFromStacks(pick.kind, pick.id, 1);
        inv.countStones(stones);
        assertArrayEquals(new int[] {0, 2}, stones);
        assertEquals(0, inv.money);
        assertEquals(2, inv.count());
    }

    @Test
    public void questItemsAreFoundAndCountedById() {
        Inventory inv = new Inventory();
        inv.addItem(new Potion(6, 2));
        inv.addItem(new Potion(6, 1));
        inv.addItem(new Material(0, 6 % 5, 1));
        // contains matches by id whatever the count, and countOf adds both potions, 2 + 1, but not
        // the material.
        assertTrue(inv.contains(new Potion(6, 0)));
        assertFalse(inv.contains(new Potion(9, 0)));
        assertEquals(3, inv.countOf(6));
        Goods stack = (Goods) inv.items.elementAt(0);
        // Both potions share the first entry, so removing 3 from it leaves no potion 6.
        inv.remove(stack, 3);
        assertFalse(inv.contains(new Potion(6, 0)));
    }
}
