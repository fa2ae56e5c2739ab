package unnamed;

/**
 * A /sprite.tbd row: one map-sprite type. keys/values are its "k,v;k,v" parameters, read by the
 * actors (see /work/notes/SPRITE_FORMAT.md). category is the Actor kind.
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
