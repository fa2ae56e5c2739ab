package unnamed;

/**
 * A fighter: an enemy of kind 9 or 10 built from an /enemy.tbd row, and the base of the Player.
 * The canvas drives the AI each frame: moveToward while not engaged, otherwise faceTarget,
 * attack and updateAttack. At 0 hp the canvas's kill handler runs (GameListener.onMonsterKilled).
 */
public class Monster extends Actor {

    /** Grip costs and damage (tenths) of the melee actions 5-10. */
    static final int[] MOVE_COST = {30, 30, 30, 20, 20, 40}, MOVE_POWER = {10, 10, 10, 8, 8, 13};

    public SortInfo info;
    public int hp, maxHp;
    /** Has noticed the player: fights instead of walking toward it. */
    public boolean engaged;
    /** Blocks the player while set (and not dying). */
    public boolean blocking = true;
    /** Level offset for the growth columns (script cmd 62), applied by recalc. */
    public int growthLevel;
    public int attack, defense, critChance, evadeChance;
    int pace = 3, cooldown;
    /** Swing of the attacker that last hit this one: one hit per swing. */
    int hitSwing = -1;
    /** This monster's swing counter and whether the current swing may still hit. */
    int swing;
    boolean armed;

    Monster() {
    }

    public Monster(int id, SortInfo def, int x, int y) {
        this.id = id;
        info = def;
        kind = def.category;
        // script (sprite.tbd key "s") runs on death instead of the death action
        setup(x, y, def.sortId, def.keys, def.values);
        recalc();
    }

    /** Stats from the row: base + growth * growthLevel. */
    public final void recalc() {
        SortInfo d = info;
        hp = maxHp = d.hp + d.hpGrowth * growthLevel;
        attack = d.attack + d.attackGrowth * growthLevel;
        defense = d.defense + d.defenseGrowth * growthLevel;
        evadeChance = (d.agility + d.agilityGrowth * growthLevel) * 10;
    }

    public final int getAttack() {
        return attack;
    }

    public final int getDefense() {
        return defense;
    }

    public final boolean isDead() {
        return hp <= 0;
    }

    public final int getReward() {
        return info.exp + info.expGrowth * growthLevel;
    }

    public final int getGold() {
        return info.gold;
    }

    /**
     * Takes a blow of strength atk: dodged on an evade roll, doubled on a crit roll (chances x100).
     * Returns the damage, 0 when dodged. At 0 hp the monster dies.
     */
    final int hurt(int atk, int crit) {
        if (hp <= 0) return 0;
        if (Util.random(10000, true) < evadeChance) {
            showHit(-1, false);
            return 0;
        }
        int d = atk - getDefense() / 2;
        if (d < 1) d = 1;
        boolean c = Util.random(10000, true) < crit;
        if (c) d <<= 1;
        showHit(d, c);
        if ((hp -= d) <= 0) {
            hp = 0;
            die();
        } else if (action <= 1) {
            setAction(2);
        }
        return d;
    }

    /** The canvas rewards the kill and runs the script or the death action. */
    void die() {
        Resources.listener.onMonsterKilled(this);
    }

    void endAction() {
        if (action == 4) {
            // the death animation has played: hidden on its last frame until it re-spawns
            frameIndex = animation.frameCount - 1;
            hidden = true;
        } else {
            if (action >= 5) cooldown = 10 + Util.random(20, true);
            setAction(0);
        }
    }

    public void setAction(int a) {
        super.setAction(a);
        if (a >= 5) {
            swing++;
            armed = true;
        }
    }

    public void reset() {
        super.reset();
        hp = maxHp;
        engaged = armed = false;
        cooldown = 0;
    }

    /** Walks toward a point; notices the player (engaged) once within 64 px. */
    public final void moveToward(int tx, int ty) {
        int ex = tx - x - width / 2, ey = ty - y - height / 2;
        if (Math.abs(ex) + Math.abs(ey) < 64) {
            engaged = true;
            setAction(0);
        } else {
            walk(ex, ey);
        }
    }

    /** One collision-checked step along the longer axis, else the other one. */
    final void walk(int ex, int ey) {
        boolean across = Math.abs(ex) > Math.abs(ey);
        for (int n = 0; n < 2; n++, across = !across) {
            int e = across ? ex : ey;
            if (e == 0) continue;
            setDirection(across ? (e < 0 ? 2 : 3) : (e < 0 ? 0 : 1));
            setAction(1);
            int s = Math.min(Math.abs(e), across ? pace : (pace + 1) / 2);
            dx = across ? (e < 0 ? -s : s) : 0;
            dy = across ? 0 : (e < 0 ? -s : s);
            if (Resources.listener.moveActor(this, 12, 6)) return;
        }
        setAction(0);
    }

    /** Turns toward the player while free. */
    public final void faceTarget(Player p) {
        if (action > 1) return;
        int ex = p.x + p.width / 2 - x - width / 2, ey = p.y + p.height / 2 - y - height / 2;
        setDirection(Math.abs(ex) > Math.abs(ey) ? (ex < 0 ? 2 : 3) : (ey < 0 ? 0 : 1));
    }

    /** While free: attacks when the player is in reach (ranged types shoot), otherwise chases. */
    public final void attack(Player p) {
        if (action > 1 || p.isDead()) return;
        if (cooldown > 0) {
            setAction(0);
            return;
        }
        short[] acts = info.actionIds;
        int a = acts.length > 0 && acts[0] >= 5 ? acts[Util.random(acts.length, true)] : 5;
        if (info.moveType == 1 && aligned(p)) {
            setAction(a);
            Trigger t = new Trigger(this, getAttack(), x, y);
            Resources.listener.addActor(t);
        } else if (reaches(p)) {
            setAction(a);
        } else {
            walk(p.x - x, p.y - y);
        }
    }

    private boolean aligned(Player p) {
        int ex = p.x - x, ey = p.y - y;
        return direction < 2 ? Math.abs(ex) < 16 && Math.abs(ey) < 160 : Math.abs(ey) < 16 && Math.abs(ex) < 160;
    }

    /** Per frame: cooldown, and the armed swing hits the player once its attack box touches. */
    public final void updateAttack() {
        if (cooldown > 0) cooldown--;
        if (action >= 5 && action != 77) {
            if (armed && info.moveType != 1 && reaches(hero)) {
                armed = false;
                hero.hurt(getAttack(), critChance);
            }
        }
    }

    /** A script plays an attack action: its swing may hit the player. */
    public final void start(int effect) {
        armed = true;
        swing++;
    }

    public final void start() {
        start(0);
    }

    /** Each frame of a scripted attack one-shot. */
    public final void onHitFrame() {
        if (armed && reaches(hero)) {
            armed = false;
            hero.hurt(getAttack(), critChance);
        }
    }

    /**
     * Whether the current frame's attack boxes (or, without any, a 32 px area in front, 64 px for
     * skills) overlap the target's box.
     */
    final boolean reaches(Actor t) {
        if (t.hidden || t.removed) return false;
        Sprite.Rect[] b = frame.attackBoxes;
        for (int i = 0; i < b.length; i++) {
            if (Util.intersects(x + b[i].x, y + b[i].y, b[i].width, b[i].height, t.x, t.y, t.width, t.height)) return true;
        }
        return b.length == 0 && inFront(t, action >= 11 && action < 18 ? 64 : 32);
    }

    /** Whether t's box overlaps the r-pixel area in front of this one. */
    final boolean inFront(Actor t, int r) {
        int fx = x - 8, fy = y - 8, fw = width + 16, fh = height + 16;
        switch (direction) {
            case 0: fy = y - r; fh = r; break;
            case 1: fy = y + height; fh = r; break;
            case 2: fx = x - r; fw = r; break;
            default: fx = x + width; fw = r;
        }
        return Util.intersects(fx, fy, fw, fh, t.x, t.y, t.width, t.height);
    }
}
