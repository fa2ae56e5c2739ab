package unnamed;

/** One /equip.tbd row, filled field by field by the canvas loader; the id is the table index. */
public class ItemType {
    static final String[] STATS = {"攻击", "防御", "生命", "魔法", "力量", "敏捷", "智慧", "耐力", "暴击", "命中", "闪避"};
    /** The loaded /equip.tbd rows, found again by id when a save is read. */
    public static ItemType[] table;
    public byte id;
    public String name;
    /** Equip slot 0-5, byte #3 of the row. */
    public byte slot;
    public String description;
    /** Byte #5 of the row; nothing reads it. */
    public String detail;
    public byte iconIndex;
    public int price;
    /** The 11 stats in row order: #8, #9, #10 "life[,mana]", #11 "strength[,agility[,wisdom[,stamina]]]", #12-#14. */
    public short attack, defense, life, mana, strength, agility, wisdom, stamina, critical, accuracy, dodge;
    /** Required hero level, byte #15 of the row. */
    public byte level;

    public final String getName() {
        return name;
    }

    /** The description, then the stats above 0. */
    public final String describe() {
        short[] v = {attack, defense, life, mana, strength, agility, wisdom, stamina, critical, accuracy, dodge};
        StringBuffer sb = new StringBuffer(description);
        String sep = "";
        for (int i = 0; i < v.length; i++) {
            if (v[i] > 0) {
                sb.append(sep).append(STATS[i]).append('+').append(v[i]);
                sep = ",";
            }
        }
        return sb.toString();
    }
}
