package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One piece of equipment (kind 0) made from an ItemType, with a strengthen level and two gem sockets. */
public class EquipItem extends Goods {
    public ItemType def;
    /** Strengthen level, 0-20. */
    public byte level;
    /** Gem sockets, filled first to last by the canvas; an inlay is never undone. */
    public Material[] gems = new Material[2];

    public EquipItem(ItemType def) {
        super(0, def.id, 1);
        this.def = def;
    }

    /** Save block: id, strengthen level, the two socketed gem ids (-1 = empty). */
    final void write(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeByte(level);
        for (int i = 0; i < 2; i++) {
            out.writeInt(gems[i] == null ? -1 : gems[i].id);
        }
    }

    static EquipItem read(DataInputStream in) throws IOException {
        EquipItem e = new EquipItem(ItemType.table[in.readInt()]);
        e.level = in.readByte();
        for (int i = 0; i < 2; i++) {
            int g = in.readInt();
            if (g >= 0) {
                e.gems[i] = new Material(g / 5, g % 5, 1);
            }
        }
        return e;
    }

    /** Money for one strengthen attempt; it grows with the level and the item's price. */
    public final int getCost() {
        return (level + 1) * (100 + def.price / 10);
    }

    /** Tooltip body: description, the stats above 0 and the inlaid gems. */
    public final String getDescription() {
        StringBuffer sb = new StringBuffer(def.describe());
        for (int i = 0; i < 2; i++) {
            if (gems[i] != null) {
                sb.append('\n').append(gems[i].name);
            }
        }
        return sb.toString();
    }
}
