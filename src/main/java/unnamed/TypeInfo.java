package unnamed;

/**
 * A /sprite.tbd row: one map-sprite type. keys/values are its "k,v;k,v" parameters, read by the
 * actors, all optional: act (animation set name), w and h (box size), s (talk script of kinds 6-8,
 * death script of kinds 9 and 10), solid (checked against map tiles), ai (above 0: wanders), sp
 * (wander speed). category is the Actor kind.
 */
public final class TypeInfo {
    public short sortId;
    public String name, description;
    public String[] keys, values;
    public byte category;
    /** Copied into SortInfo by one loader; no loader fills them. */
    public int imageId, frameCount, frameWidth, frameHeight;
    public int[] frames;
}
