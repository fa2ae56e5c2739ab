package unnamed;

/**
 * Any map sprite that is not a fighter: props, obstacles, talkable NPCs and critters, built from a
 * /sprite.tbd row. With aiType above 0 it wanders: the canvas checks its step, then calls move() or,
 * when blocked, setAction and turn. A kind-12 critter sits facing down; turned (2) by the canvas
 * when the hero comes near, it flees and hides until it is off screen.
 */
public final class Npc extends Actor {

    /** Facing it was placed with; restored when the hero walks off after talking. */
    public int defaultDirection;
    /** Frames since the last turn. */
    public int timer;
    private int pace;

    public Npc(int id, TypeInfo def, int x, int y) {
        this.id = id;
        kind = def.category;
        setup(x, y, def.sortId, def.keys, def.values);
        aiType = Integer.parseInt(param(def.keys, def.values, "ai", "0"));
        pace = Integer.parseInt(param(def.keys, def.values, "sp", "2"));
    }

    public final void update() {
        super.update();
        timer++;
        if (kind == 12 && direction == 2 && !hidden) {
            moveBy(-2 * pace, -pace);
            if (timer > 20) {
                hidden = true;
                x = spawnX;
                y = spawnY;
                setDirection(1);
            }
        } else if (aiType > 0) {
            dx = action == 1 ? DX[direction % 4] * pace : 0;
            dy = action == 1 ? DY[direction % 4] * pace : 0;
            if (timer > 40) {
                setAction(Util.random(100, true) < 50 ? 1 : 0);
                turn(Util.random(4, true));
            }
        }
    }

    public final void turn(int d) {
        setDirection(d);
        timer = 0;
    }
}
