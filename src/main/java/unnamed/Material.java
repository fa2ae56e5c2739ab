package unnamed;

/**
 * A stack of gems (kind 1): grade 0-3 and colour 0-4, id = grade * 5 + colour (20 gems), which is
 * also the icon cell. Three gems below grade 3 combine into one of the next grade.
 */
public class Material extends Goods {
    static final String[] GRADES = {"碎裂的", "普通的", "精致的", "完美的"};
    static final String[] COLOURS = {"红色", "黄色", "蓝色", "绿色", "紫色"};
    public String name, description;

    public Material(int grade, int colour, int count) {
        super(1, grade * 5 + colour, count);
        name = GRADES[grade] + COLOURS[colour] + "宝石";
        description = grade < 3 ? "可镶嵌到装备上，三个可合成一个高一级的宝石" : "可镶嵌到装备上";
    }

    public final int getGrade() {
        return id / 5;
    }

    public final int getIconIndex() {
        return id;
    }
}
