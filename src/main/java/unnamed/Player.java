package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * The hero (kind 0). A Monster, so the canvases can pass it where a fighter is expected. Attack
 * chains come from combos[comboIndex]; skills are cast as action 12 + skillState(id). Sprite:
 * /action/hero.n with /action/hero.p and the costume /action/&lt;costumeName&gt;.p (images[1]).
 */
public final class Player extends Monster {

    /** Active attack chain (0 or 1), toggled by the * key. */
    public static int comboIndex;
    /** Hero role: chosen at the start (script variable "roleType") and saved. */
    public static int roleType;
    /** The 18 talent skills (3 pages of 6). */
    public static Skill[] skills = Skill.loadAll();
    /** The chain a combo returns to when it is reset. */
    public static final int[] defaultChain = {5, 6, 7};
    /** Consumable icon sheet (16 px cells), used for the quick bar. */
    public static Image itemIcons;

    public Combo[] combos = {new Combo(defaultChain), new Combo(defaultChain)};
    /** 0: free to move, attack or cast; 1 during hurt, attack, cast and death actions. */
    public int actionLock;
    /** When the last attack action ended. */
    public long lastAttack;
    /** Fire was pressed during a melee action: the chain continues when it ends. */
    public boolean attackQueued;
    public int mp, maxMp, exp, maxExp, level = 1;
    public int power, guard, speed, spirit, freePoints, skillPoints;
    /** Grip: the combo cost the hero can afford. */
    public int energy;
    /** Hits landed in a row while comboTimer stays under 40 frames. */
    public int comboCount, comboTimer = 40;
    /** Status-page portrait (the hero's own sprite). */
    public Sprite avatar;
    public RoleInfo profile;
    public Inventory inventory;
    public EquipItem[] equipped = new EquipItem[6];
    /** Skill icon sheet (16 px cells, one per skill). */
    public Image skillIcons;
    /** Quick bar (8 slots): item or skill id (-1 empty), skill flag, item count, 16x16 ARGB icon. */
    public int[] slotIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    public boolean[] slotIsSkill = new boolean[8];
    public int[] slotCounts = new int[8];
    public int[][] slotIcons = new int[8][];
    /** The undimmed icons, restored when a cooldown ends. */
    public int[][] slotBrightIcons = new int[8][];
    private long[] cooldownEnd = new long[8];
    /** Skill picked from the quick bar, and the skill being cast. */
    public int selectedSlot, selected;
    /** Casts cost no MP; a script has set selected, so the next cast keeps it and costs no MP. */
    public boolean freeCast, scriptedCast;
    public int[] effectTimers = new int[4];
    /** A scene keeps this hero as it is (no re-placing) while set. */
    public boolean initialized;
    /** Where a scene places the hero: the last placement. */
    public Point spawnPoint = new Point();
    public boolean hasCustomCostume;
    /** Costume image name. */
    public String costumeName;
    public int[] pathSteps = {-1, -1, -1, -1};
    /** Set by the canvas when the death screen starts. */
    public boolean started;
    public boolean levelUpFlag;
    public int levelUpTimer;
    /** The hero's move in the last frame (weather drift). */
    public int lastMoveX, lastMoveY;
    private int lastX, lastY, hpBonus, mpBonus;

    public static final class Point {
        public int x, y, direction;
    }

    public Player(int x, int y) {
        this.x = spawnX = lastX = spawnPoint.x = x;
        this.y = spawnY = lastY = spawnPoint.y = y;
        spawnPoint.direction = 1;
        solid = true;
        hero = this;
    }

    /** Role, sprite, icons, bag and stats of a new hero. */
    public final void init() {
        roleType = ScriptRunner.getVariable("roleType").value;
        RoleInfo[] r = RoleInfo.roles;
        profile = r != null && roleType < r.length ? r[roleType] : new RoleInfo();
        setCostume(null);
        sprite = avatar = loadSprite("hero", new String[]{"hero", costumeName});
        width = sprite.frames[0].hitBox.width;
        height = sprite.frames[0].hitBox.height;
        itemIcons = Util.loadImage("/pic/daoju.p");
        skillIcons = Util.loadImage("/pic/jineng.p");
        inventory = new Inventory();
        maxHp = 100 + profile.hp;
        maxMp = 50 + profile.mp;
        updateStats(true);
        pick();
    }

    /** Costume: a named one, or null for the role's own (hero&lt;roleType&gt;). */
    public final void setCostume(String name) {
        hasCustomCostume = name != null;
        costumeName = name != null ? name : "hero" + roleType;
    }

    public final void setPosition(int px, int py, int dir) {
        x = px;
        y = py;
        setDirection(dir);
    }

    /** Re-syncs after a placement: no pending step, current frame, and the new spawn point. */
    public final void refresh() {
        dx = dy = 0;
        pick();
        spawnPoint.x = lastX = x;
        spawnPoint.y = lastY = y;
        spawnPoint.direction = direction;
    }

    /** Refills HP and MP when full is set. */
    public final void refresh(boolean full) {
        if (full) {
            hp = maxHp;
            mp = maxMp;
        }
    }

    public final void update() {
        long now = System.currentTimeMillis();
        comboTimer++;
        levelUpTimer++;
        for (int i = 0; i < 8; i++) {
            if (cooldownEnd[i] != 0 && now >= cooldownEnd[i]) {
                cooldownEnd[i] = 0;
                if (slotBrightIcons[i] != null) slotIcons[i] = slotBrightIcons[i];
            }
        }
        lastMoveX = x - lastX;
        lastMoveY = y - lastY;
        lastX = x;
        lastY = y;
        if (action <= 1) actionLock = 0;
        dx = action == 1 ? DX[direction % 4] * 6 : 0;
        dy = action == 1 ? DY[direction % 4] * 4 : 0;
        super.update();
    }

    void endAction() {
        if (action == 4) {
            frameIndex = animation.frameCount - 1;
            if (!hidden) {
                hidden = true;
                Resources.listener.showDeathScreen();
            }
        } else if (action >= 5 && action <= 10 && attackQueued) {
            attackQueued = false;
            combos[comboIndex].next();
            setAction(combos[comboIndex].getAction());
        } else {
            attackQueued = false;
            if (action >= 5) lastAttack = System.currentTimeMillis();
            setAction(0);
        }
    }

    /** Also locks input during actions; a cast costs MP unless forced by a script or free. */
    public final void setAction(int a) {
        super.setAction(a);
        actionLock = a >= 2 ? 1 : 0;
        if (a >= 12 && a < 18) {
            if (!scriptedCast) {
                selected = selectedSlot;
                if (!freeCast) mp -= skillCost(selected);
            }
            scriptedCast = false;
        }
    }

    void die() {
        setAction(4);
    }

    public final boolean isBusy() {
        return action == 2 || action == 4;
    }

    public final void revive() {
        hidden = started = false;
        hp = maxHp;
        mp = maxMp;
        setAction(0);
    }

    /** Clears the action state (and heals a dead hero); the position stays. */
    public final void reset() {
        hidden = removed = dying = animating = keepAfterAnimation = attackQueued = started = false;
        actionLock = dx = dy = 0;
        if (hp <= 0) refresh(true);
        action = -1;
        setAction(0);
    }

    public final void dispose() {
        spriteCache.clear();
        itemIcons = null;
        skillIcons = null;
    }

    /** Action offset of a skill: cast as 12 + this. */
    public static final int skillState(int id) {
        return id % 6;
    }

    /** MP cost of a skill; it grows with the skill's level. */
    static final int skillCost(int id) {
        return 10 + 5 * skills[id].level;
    }

    public final boolean canUse(int id) {
        return mp >= skillCost(id);
    }

    public final boolean inRange(Monster m) {
        return m != this && !m.isDead() && reaches(m);
    }

    /** Melee hit of the current move (once per swing). */
    public final void hit(Monster m) {
        land(m, getAttack() * MOVE_POWER[action - 5] / 10);
    }

    /** Skill hit (once per cast), stronger with power and the skill's level. */
    public final void strike(Monster m, int power) {
        land(m, getAttack() * (10 + power + 2 * skills[selected].level) / 10);
    }

    private void land(Monster m, int atk) {
        if (m.hitSwing == swing) return;
        m.hitSwing = swing;
        if (m.hurt(atk, critChance) > 0) {
            comboCount = comboTimer < 40 ? comboCount + 1 : 1;
            comboTimer = 0;
        }
    }

    public final boolean canTalkTo(Actor a) {
        return inFront(a, 16);
    }

    public final void addExperience(int n) {
        exp += n;
        while (exp >= maxExp && level < 99) {
            exp -= maxExp;
            level++;
            freePoints++;
            skillPoints++;
            maxHp += 5;
            updateStats(true);
            levelUpFlag = true;
            levelUpTimer = 0;
        }
    }

    public final void updateStats() {
        updateStats(false);
    }

    /**
     * Derived stats from level, attributes and equipment (strengthened by 10% a level). HP and MP
     * bonuses are applied as a change, so direct edits of maxHp (level-ups, the shop) stay.
     */
    public final void updateStats(boolean refill) {
        int[] e = new int[10];
        for (int i = 0; i < 6; i++) {
            EquipItem q = equipped[i];
            if (q == null) continue;
            ItemType d = q.def;
            int[] v = {d.attack, d.defense, d.life, d.mana, d.strength, d.agility, d.wisdom, d.stamina, d.critical, d.dodge};
            for (int k = 0; k < 10; k++) e[k] += v[k] * (10 + q.level) / 10;
        }
        int hb = (guard + e[7]) * 4 + e[2], mb = (spirit + e[6]) * 3 + e[3];
        maxHp += hb - hpBonus;
        maxMp += mb - mpBonus;
        hpBonus = hb;
        mpBonus = mb;
        attack = 10 + profile.attack + level * 2 + (power + e[4]) * 2 + e[0];
        defense = 5 + profile.defense + level + guard * 2 + e[1];
        critChance = 500 + spirit * 20 + e[8] * 100;
        evadeChance = 300 + (speed + e[5]) * 20 + e[9] * 100;
        energy = 60 + level * 3 + power;
        maxExp = 50 * level * level + 50;
        for (int i = 0; i < combos.length; i++) combos[i].apply(this);
        if (refill || hp > maxHp) hp = maxHp;
        if (refill || mp > maxMp) mp = maxMp;
    }

    /** Puts an item on (null takes the slot's item off); the replaced one goes back to the bag. */
    public final void equip(int slot, EquipItem item) {
        EquipItem old = equipped[slot];
        if (item != null) inventory.remove(item);
        equipped[slot] = item;
        if (old != null) inventory.addItem(old);
        updateStats(false);
    }

    /** Loot: 0 money, 1 a gem, 2 strengthen stones, 3 a quest item. */
    public final void pickUp(Drop d) {
        switch (d.kind) {
            case 0: inventory.addMoney(d.amount); break;
            case 1: inventory.addItem(new Material(d.id, 0, d.amount)); break;
            case 2: inventory.addItem(new StoneStack(d.id, d.amount)); break;
            default: inventory.addItem(new Potion(d.id, d.amount));
        }
    }

    /** Copies icon cell `icon` of the item sheet into slot's icon and its undimmed copy. */
    public static final void assignSlot(int[][] bright, int[][] icons, int slot, byte icon) {
        bright[slot] = icons[slot] = cell(itemIcons, icon);
    }

    private static int[] cell(Image sheet, int i) {
        int[] px = new int[256];
        sheet.getRGB(px, 0, 16, i << 4, 0, 16, 16);
        return px;
    }

    public final void setItemShortcut(int slot, int icon) {
        assignSlot(slotBrightIcons, slotIcons, slot, (byte) icon);
    }

    public final void setSkillShortcut(int slot, int skillId) {
        slotBrightIcons[slot] = slotIcons[slot] = cell(skillIcons, skillId);
    }

    /** Recounts an item slot from the bag. */
    public final void refreshShortcut(int slot) {
        if (slotIsSkill[slot]) return;
        int n = 0;
        for (int i = 0; i < inventory.items.size(); i++) {
            Object o = inventory.items.elementAt(i);
            if (o instanceof Item && ((Item) o).def.id == slotIds[slot]) n += ((Item) o).count;
        }
        slotCounts[slot] = n;
    }

    /** Dims the slot's icon for 1 s (items) or 3 s (skills). */
    public final void startCooldown(int slot) {
        cooldownEnd[slot] = System.currentTimeMillis() + (slotIsSkill[slot] ? 3000 : 1000);
        int[] b = slotBrightIcons[slot];
        if (b == null) return;
        int[] d = new int[b.length];
        for (int i = 0; i < b.length; i++) d[i] = b[i] & 0xFF000000 | (b[i] >> 2 & 0x3F3F3F);
        slotIcons[slot] = d;
    }

    public final boolean isCooling(int slot) {
        return System.currentTimeMillis() < cooldownEnd[slot];
    }

    /** Save block; read() restores it in the same order. */
    public final void write(DataOutputStream out) throws IOException {
        int[] v = {x, y, direction, roleType, comboIndex, level, exp, hp, mp, maxHp - hpBonus, maxMp - mpBonus,
                power, guard, speed, spirit, freePoints, skillPoints};
        for (int i = 0; i < v.length; i++) out.writeInt(v[i]);
        out.writeUTF(hasCustomCostume ? costumeName : "");
        for (int c = 0; c < 2; c++) {
            for (int i = 0; i < 10; i++) out.writeByte(combos[c].actions[i]);
        }
        for (int i = 0; i < skills.length; i++) {
            out.writeByte(skills[i].level);
            out.writeBoolean(skills[i].learned);
            out.writeByte(skills[i].slot);
        }
        for (int i = 0; i < 8; i++) {
            out.writeInt(slotIds[i]);
            out.writeBoolean(slotIsSkill[i]);
        }
        inventory.write(out);
        for (int i = 0; i < 6; i++) {
            out.writeBoolean(equipped[i] != null);
            if (equipped[i] != null) equipped[i].write(out);
        }
    }

    public static final Player read(DataInputStream in) throws IOException {
        Player p = new Player(in.readInt(), in.readInt());
        int dir = in.readInt();
        p.init();
        roleType = in.readInt();
        p.profile = RoleInfo.roles[roleType]; // init took the role from a variable that the load restores later
        comboIndex = in.readInt();
        p.level = in.readInt();
        p.exp = in.readInt();
        int hp = in.readInt(), mp = in.readInt();
        p.maxHp = in.readInt();
        p.maxMp = in.readInt();
        p.hpBonus = p.mpBonus = 0;
        p.power = in.readInt();
        p.guard = in.readInt();
        p.speed = in.readInt();
        p.spirit = in.readInt();
        p.freePoints = in.readInt();
        p.skillPoints = in.readInt();
        String name = in.readUTF();
        p.setCostume(name.length() > 0 ? name : null);
        for (int c = 0; c < 2; c++) {
            for (int i = 0; i < 10; i++) p.combos[c].actions[i] = in.readByte();
        }
        for (int i = 0; i < skills.length; i++) {
            skills[i].level = in.readByte();
            skills[i].learned = in.readBoolean();
            skills[i].slot = in.readByte();
        }
        for (int i = 0; i < 8; i++) {
            p.slotIds[i] = in.readInt();
            p.slotIsSkill[i] = in.readBoolean();
        }
        p.inventory.read(in);
        for (int i = 0; i < 6; i++) {
            if (in.readBoolean()) p.equipped[i] = EquipItem.read(in);
        }
        p.updateStats(false);
        p.hp = hp;
        p.mp = mp;
        for (int i = 0; i < 8; i++) p.restoreSlot(i);
        p.setDirection(dir);
        p.refresh();
        return p;
    }

    /** Rebuilds a loaded slot's icon and count. */
    private void restoreSlot(int i) {
        int id = slotIds[i];
        if (id < 0) return;
        if (slotIsSkill[i]) {
            setSkillShortcut(i, id);
            return;
        }
        for (int k = 0; k < inventory.items.size(); k++) {
            Object o = inventory.items.elementAt(k);
            if (o instanceof Item && ((Item) o).def.id == id) {
                setItemShortcut(i, ((Item) o).def.iconIndex);
                break;
            }
        }
        refreshShortcut(i);
    }
}
