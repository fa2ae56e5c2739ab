package unnamed;

/**
 * An /enemy.tbd row: one enemy type (sortId 200 up). Stats are base + growth * Monster.growthLevel.
 * The type's sprite.tbd fields are copied in by the loader.
 */
public final class SortInfo {
    public short sortId;
    public int hp, attack, defense, agility, exp;
    public short hpGrowth, attackGrowth, defenseGrowth, agilityGrowth, expGrowth, gold;
    public byte level;
    public short[] skillIds, dropRates, actionIds;
    public byte[] skillLevels, skillRates;
    public int[] dropIds;
    /** 1: shoots projectiles instead of striking. */
    public byte moveType;
    public boolean boss;
    public byte aiType;
    public String name, description;
    public String[] keys, values;
    public byte category;
    public int imageId, frameCount, frameWidth, frameHeight;
    public int[] frames;
}
