package unnamed;

/** A stack of strengthen stones (kind 2); the id is the stone kind: 0 normal, 1 always succeeds. */
public class StoneStack extends Goods {
    public static final String[] names = {"强化石", "天界石"};
    public static final String[] descriptions = {"用于强化装备，强化等级越高越容易失败", "用于强化装备，必定成功"};
    public String name, description;

    public StoneStack(int stoneKind, int count) {
        super(2, stoneKind, count);
        name = names[stoneKind];
        description = descriptions[stoneKind];
    }

    /** Cell of the stone kind in the stone icon sheet. */
    public static int iconOf(int stoneKind) {
        return stoneKind;
    }

    public final int getIconIndex() {
        return iconOf(id);
    }
}
