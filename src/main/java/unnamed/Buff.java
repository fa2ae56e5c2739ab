package unnamed;

/** One /item.tbd row (a consumable), filled field by field by the canvas loader. */
public class Buff {
    /** The loaded /item.tbd rows, found again by id when a save is read. */
    public static Buff[] table;
    public byte id;
    public String name;
    /** 0 restores HP, 1 MP, 2 both; below 3 the item can be eaten. */
    public byte kind;
    public String description;
    public int price;
    public int hpGain;
    public int mpGain;
    public byte iconIndex;

    static Buff find(int id) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].id == id) {
                return table[i];
            }
        }
        return null;
    }

    public final String getName() {
        return name;
    }
}
