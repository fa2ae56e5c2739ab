package unnamed;

/** A stack of consumables of one Buff (kind 3). */
public class Item extends Goods {
    public Buff def;
    /** Effect timer in seconds, counted down from lastTick by the canvas after use. */
    public int duration;
    public long lastTick;

    public Item(Buff def, int count) {
        super(3, def.id, count);
        this.def = def;
    }
}
