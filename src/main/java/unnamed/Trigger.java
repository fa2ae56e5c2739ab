package unnamed;

/**
 * A projectile (kind 11) shot by a fighter along its facing, drawn with the owner's action-11
 * animation (whose frames need an attack box: the canvas and the hit test use attackBoxes[0]).
 * Owned by the hero (kind 0) it hits monsters, otherwise the hero. It flies for 40 frames.
 */
public final class Trigger extends Actor {

    public Monster owner;
    /** Stays after a hit. */
    public boolean repeatable;
    /** Moved by the canvas with collision and removed once blocked; otherwise move(). */
    public boolean persistent = true;
    private int power, life;

    Trigger(Monster owner, int power, int px, int py) {
        this.owner = owner;
        this.power = power;
        kind = 11;
        sprite = owner.sprite;
        direction = owner.direction;
        x = spawnX = px + owner.width / 2 - 4;
        y = spawnY = py + owner.height / 2 - 4;
        width = height = 8;
        action = 11;
        pick();
        dx = DX[direction % 4] * 8;
        dy = DY[direction % 4] * 4;
    }

    public final boolean matches(Monster m) {
        if (m == owner || m.hidden || m.isDead()) return false;
        Sprite.Rect b = frame.attackBoxes[0];
        return Util.intersects(x + b.x, y + b.y, b.width, b.height, m.x, m.y, m.width, m.height);
    }

    public final void activate(Monster m) {
        m.hurt(power, owner.critChance);
    }

    public final void update() {
        super.update();
        if (++life > 40) removed = true;
    }
}
