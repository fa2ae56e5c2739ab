package unnamed;

/**
 * A bag entry. kind: 0 equipment, 1 gem, 2 strengthen stone, 3 consumable, 4 quest item.
 * Stacks of kinds 1-4 merge on equal (kind, id).
 */
public abstract class Goods {
    public byte kind;
    public int id;
    /** Stack size (1 for equipment). */
    public int count;

    Goods(int kind, int id, int count) {
        this.kind = (byte) kind;
        this.id = id;
        this.count = count;
    }

    public final int getCount() {
        return count;
    }
}
