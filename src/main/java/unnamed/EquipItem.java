package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One piece of equipment (kind 0) made from an ItemType, with a strengthen level and two gem sockets. */
public class EquipItem extends Goods {
    static final String[] STATS = {"攻击", "防御", "生命", "魔法", "力量", "敏捷", "智慧", "耐力", "暴击", "命中", "闪避"};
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
        ItemType t = def;
        short[] v = {t.attack, t.defense, t.life, t.mana, t.strength, t.agility, t.wisdom, t.stamina, t.critical,
                t.accuracy, t.dodge};
        StringBuffer sb = new StringBuffer(t.description);
        String sep = "";
        for (int i = 0; i < v.length; i++) {
            if (v[i] > 0) {
                sb.append(sep).append(STATS[i]).append('+').append(v[i]);
                sep = ",";
            }
        }
        for (int i = 0; i < 2; i++) {
            if (gems[i] != null) {
                sb.append('\n').append(gems[i].name);
            }
        }
        return sb.toString();
    }
}
