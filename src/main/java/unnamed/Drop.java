package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loot on the ground where a monster fell: kind 0 money (amount), 1 gem, 2 strengthen stone (id 0
 * normal, 1 from bosses), 3 quest item id. It pops out with a bounce and is picked up by
 * Player.pickUp once it has landed and the hero touches it.
 */
public final class Drop {

    private static final int[] BOUNCE = {0, 8, 14, 16, 14, 8, 0, 4, 0};

    public int kind, id, amount, x, y;
    private int timer;

    public Drop(int kind, int id, int amount, int x, int y) {
        this.kind = kind;
        this.id = id;
        this.amount = amount;
        this.x = x;
        this.y = y;
    }

    /** Shadow, then the coin (money) or the bag, centred on the spot (x+8, y+16). */
    public final void draw(Graphics g, Image bag, Image shadow, Image coin, int camX, int camY) {
        int sx = x + 8 - camX, sy = y + 16 - camY;
        if (timer < BOUNCE.length - 1) timer++;
        g.drawImage(shadow, sx, sy, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(kind == 0 ? coin : bag, sx, sy - BOUNCE[timer], Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** Landed, and the point is within 12 px of the drop's centre (x+8, y+8). */
    public final boolean touches(int px, int py) {
        return timer >= BOUNCE.length - 1 && Math.abs(px - x - 8) < 12 && Math.abs(py - y - 8) < 12;
    }
}
