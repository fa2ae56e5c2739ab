package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * The hero's money and bag (Player.inventory). The bag holds at most 120 entries (6 pages of 20);
 * a stack of gems, stones, consumables or quest items holds at most 99 (the grid draws 2 digits).
 */
public class Inventory {
    static final int CAPACITY = 120, STACK = 99;
    public int money;
    /** Goods entries in bag order. */
    public Vector items = new Vector();
    /** Frame and lock of the 6 tabs under the bag grid; nothing locks a tab. */
    public Image slotImage, lockImage;
    public boolean[] slotOpen = {true, true, true, true, true, true};

    public Inventory() {
        slotImage = Util.loadImage("/pic/liangkuang3.p");
    }

    public final int count() {
        return items.size();
    }

    /** Negative to pay; money never drops below 0. */
    public final void addMoney(int amount) {
        money += amount;
        if (money < 0) {
            money = 0;
        }
    }

    /**
     * Equipment is appended; other kinds fill the stacks of their (kind, id) first, then open new
     * ones. False, and nothing is added, when the bag has no room.
     */
    public final boolean addItem(Goods g) {
        if (g.kind == 0) {
            if (items.size() >= CAPACITY) {
                return false;
            }
            items.addElement(g);
            return true;
        }
        return stack(g.kind, g.id, g.kind == 3 ? ((Item) g).def : null, g.count);
    }

    /** Adds n consumables of def; false, and nothing is added, when there is no room. */
    public final boolean addItems(Buff def, int n) {
        return stack(3, def.id, def, n);
    }

    private boolean stack(int kind, int id, Buff def, int n) {
        int room = (CAPACITY - items.size()) * STACK;
        for (int i = 0; i < items.size(); i++) {
            Goods e = (Goods) items.elementAt(i);
            if (e.kind == kind && e.id == id) {
                room += STACK - e.count;
            }
        }
        if (n > room) {
            return false;
        }
        for (int i = 0; i < items.size() && n > 0; i++) {
            Goods e = (Goods) items.elementAt(i);
            if (e.kind == kind && e.id == id && e.count < STACK) {
                int take = Math.min(n, STACK - e.count);
                e.count += take;
                n -= take;
            }
        }
        while (n > 0) {
            int c = Math.min(n, STACK);
            items.addElement(kind == 1 ? new Material(id / 5, id % 5, c) : kind == 2 ? new StoneStack(id, c)
                    : kind == 3 ? (Goods) new Item(def, c) : new Potion(id, c));
            n -= c;
        }
        return true;
    }

    /** Save block: money, then each entry as kind and (equipment) its own block or (stacks) id and count. */
    final void write(DataOutputStream out) throws IOException {
        out.writeInt(money);
        out.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            Goods e = (Goods) items.elementAt(i);
            out.writeByte(e.kind);
            if (e.kind == 0) {
                ((EquipItem) e).write(out);
            } else {
                out.writeInt(e.id);
                out.writeInt(e.count);
            }
        }
    }

    /** Replaces money and bag with a block written by write. */
    final void read(DataInputStream in) throws IOException {
        money = in.readInt();
        items.removeAllElements();
        for (int n = in.readInt(); n > 0; n--) {
            int kind = in.readByte();
            if (kind == 0) {
                items.addElement(EquipItem.read(in));
            } else {
                int id = in.readInt();
                stack(kind, id, kind == 3 ? Buff.find(id) : null, in.readInt());
            }
        }
    }

    /** Takes n off this stack and drops the stack when it reaches 0. */
    public final void remove(Goods g, int n) {
        g.count -= n;
        if (g.count <= 0) {
            items.removeElement(g);
        }
    }

    /** Removes the whole entry. */
    public final void remove(Goods g) {
        items.removeElement(g);
    }

    public final void removeAt(int index) {
        items.removeElementAt(index);
    }

    /** Takes n of (kind, id) from its stacks, first to last. */
    public final void takeFromStacks(int kind, int id, int n) {
        for (int i = 0; i < items.size() && n > 0; i++) {
            Goods e = (Goods) items.elementAt(i);
            if (e.kind == kind && e.id == id) {
                int take = Math.min(n, e.count);
                n -= take;
                if ((e.count -= take) <= 0) {
                    items.removeElementAt(i--);
                }
            }
        }
    }

    /** out[k] = number of strengthen stones of stone kind k (0 or 1). */
    public final void countStones(int[] out) {
        out[0] = out[1] = 0;
        for (int i = 0; i < items.size(); i++) {
            Goods e = (Goods) items.elementAt(i);
            if (e.kind == 2) {
                out[e.id] += e.count;
            }
        }
    }

    /** The first stack of each gem held (at most 20), with counts[i] = how many of gem i are held. */
    public final Vector findGems(int[] counts) {
        Vector v = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Goods e = (Goods) items.elementAt(i);
            if (e.kind != 1) {
                continue;
            }
            int j = v.size();
            while (--j >= 0 && ((Goods) v.elementAt(j)).id != e.id) {
            }
            if (j >= 0) {
                counts[j] += e.count;
            } else if (v.size() < 20) {
                counts[v.size()] = e.count;
                v.addElement(e);
            }
        }
        return v;
    }

    /** Uses up `used` gems like gem and gives `made` gems of the next grade. */
    public final void combine(Material gem, int used, int made) {
        takeFromStacks(1, gem.id, used);
        addItem(new Material(gem.getGrade() + 1, gem.id % 5, made));
    }

    /** Whether an entry of the probe's kind and id is held (probe is a quest item with count 0). */
    public final boolean contains(Goods probe) {
        for (int i = 0; i < items.size(); i++) {
            Goods e = (Goods) items.elementAt(i);
            if (e.kind == probe.kind && e.id == probe.id) {
                return true;
            }
        }
        return false;
    }

    /** How many quest items with that id are held. */
    public final int countOf(int questId) {
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            Goods e = (Goods) items.elementAt(i);
            if (e.kind == 4 && e.id == questId) {
                n += e.count;
            }
        }
        return n;
    }
}
