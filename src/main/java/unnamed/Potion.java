package unnamed;

/** A stack of quest items (kind 4), by quest-item id; it cannot be sold or dropped. */
public class Potion extends Goods {
    static final String[] NAMES = {null, null, "兽骨", null, "魔精", "包裹", "蜘蛛丝", "育母蜘蛛丝", "爪子",
            "冰晶", null, "皮毛", "寒铁", null, "萨钢", "铠甲"};
    public String name, description = "任务物品";

    public Potion(int id, int count) {
        super(4, id, count);
        name = id < NAMES.length && NAMES[id] != null ? NAMES[id] : description;
    }
}
