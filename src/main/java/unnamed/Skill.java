package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A talent skill of the hero (Player.skills, 3 pages of 6). Texts come from /skill.tbd: int count,
 * then per skill UTF name, UTF description, byte bindable (1 = can go on the quick bar).
 */
public final class Skill {

    static final int MAX_LEVEL = 10;

    public int id, level;
    /** Quick-bar slot it was bound to, -1 none. */
    public int slot = -1;
    public String name = "", description = "";
    public boolean bindable = true, learned;

    public final void reset() {
        level = 0;
        learned = false;
        slot = -1;
    }

    /** One level more; false at the top level. */
    public final boolean levelUp() {
        if (level >= MAX_LEVEL) return false;
        level++;
        learned = true;
        return true;
    }

    /** The skill before it on the page needs level 5. */
    public final boolean prerequisitesMet() {
        return id % 6 == 0 || Player.skills[id - 1].level >= 5;
    }

    static final Skill[] loadAll() {
        Skill[] s = new Skill[18];
        for (int i = 0; i < 18; i++) (s[i] = new Skill()).id = i;
        try {
            InputStream is = Skill.class.getResourceAsStream("/skill.tbd");
            if (is == null) return s;
            DataInputStream in = new DataInputStream(is);
            for (int i = 0, n = in.readInt(); i < n && i < 18; i++) {
                s[i].name = in.readUTF();
                s[i].description = in.readUTF();
                s[i].bindable = in.readByte() == 1;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
}
