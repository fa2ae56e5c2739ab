package unnamed;

/**
 * A /role.tbd row: one hero role. hp, mp, attack and defense are added to the hero's base stats;
 * name is the hero's name.
 */
public final class RoleInfo {
    /** The loaded table, indexed by Player.roleType. */
    public static RoleInfo[] roles;

    public short id;
    public String name = "", description;
    public String[] entryNames, entryValues;
    public short hp, mp, attack, defense;
    public short[] ids, counts, extraValues, bonusValues;
    public int firstStatId, secondStatId, experience, gold, score, extraId;
    public short firstStatValue, secondStatValue, extraAmount;
    public int[] valueIds;
    public short[] valueAmounts;
}
