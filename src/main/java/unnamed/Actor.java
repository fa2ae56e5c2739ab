package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every map object. kind: 0 player, 1 obstacle (blocks with frame.hitBoxes), 2-5 walk-through
 * props, 6-8 talkable NPCs, 9 monster, 10 boss, 11 projectile (Trigger), 12 critter. action: 0 idle,
 * 1 walk, 2 hurt, 4 death, 5-10 melee, 11-17 skills (12 + Player.skillState), 77 special. The
 * animation shown is action * 4 + direction (0 up, 1 down, 2 left, 3 right).
 */
public class Actor {

    /** Loaded animation sets by name; cleared by Player.dispose. */
    static Hashtable spriteCache = new Hashtable();
    /** The hero, for the classes that act on it without a caller passing it. */
    static Player hero;
    /** Step sign per direction (0 up, 1 down, 2 left, 3 right). */
    static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0};

    public int x, y, width = 16, height = 16;
    /** Step wanted this frame; the canvas checks and applies it. */
    public int dx, dy;
    public int direction = 1;
    public int kind, id, typeId, action;
    public Sprite sprite;
    public int animationIndex;
    public Sprite.Animation animation;
    public Sprite.Frame frame;
    public int frameIndex;
    /** A scripted one-shot animation that the canvas steps. */
    public boolean animating;
    /** Hold the last scripted frame instead of calling onAnimationEnd. */
    public boolean keepAfterAnimation;
    /** Removed at the end of the scripted animation. */
    public boolean dying;
    public boolean removed, hidden, solid;
    public boolean visible = true;
    /** Above 0: a wandering Npc that the canvas moves with collision. */
    public int aiType;
    /** -1 keeps a removed actor in the canvas list; also the script target (cmd 61). */
    public int targetId, targetFlag;
    /** Run when the player talks to the actor. */
    public String script;
    public String label, subLabel, extraLabel;
    /** Emote bubble: 0 none, n shows animation n-1 of /action/biaoqing.n. */
    public int emote;
    int spawnX, spawnY, ticks;
    /** Last damage shown over the actor: value (-1 = dodged), frames left, critical. */
    int hitValue, hitTimer;
    boolean hitCrit;

    /** Takes the spawn point, the per-type sprite.tbd parameters and the sprite (keys: see TypeInfo). */
    final void setup(int px, int py, int sortId, String[] keys, String[] values) {
        x = spawnX = px;
        y = spawnY = py;
        typeId = sortId;
        String name = param(keys, values, "act", String.valueOf(sortId));
        sprite = loadSprite(name, new String[]{name});
        Sprite.Rect r = sprite.frames[0].hitBox;
        width = Integer.parseInt(param(keys, values, "w", String.valueOf(r.width)));
        height = Integer.parseInt(param(keys, values, "h", String.valueOf(r.height)));
        script = param(keys, values, "s", null);
        solid = param(keys, values, "solid", null) != null;
        pick();
    }

    static final String param(String[] keys, String[] values, String key, String def) {
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (keys[i].equals(key)) return values[i];
        }
        return def;
    }

    /** Sprite.load("/action/"+name+".n") with the images "/action/"+imgs[i]+".p", cached by name. */
    public static final Sprite loadSprite(String name, String[] imgs) {
        Sprite s = (Sprite) spriteCache.get(name);
        if (s == null || s.images == null) {
            Image[] images = new Image[imgs.length];
            for (int i = 0; i < imgs.length; i++) images[i] = Resources.loadImage("/action/" + imgs[i] + ".p");
            spriteCache.put(name, s = Sprite.load("/action/" + name + ".n", images));
        }
        return s;
    }

    /** Per frame: timers and the looping animation of the current action. */
    public void update() {
        ticks++;
        if (hitTimer > 0) hitTimer--;
        if (animating || keepAfterAnimation) return;
        if (++frameIndex >= animation.frameCount) {
            frameIndex = 0;
            if (action > 1) endAction();
        }
        frame = sprite.frames[animation.frameIds[frameIndex]];
    }

    /** The animation of a one-shot action (above 1) has played once; plain actors loop it. */
    void endAction() {
    }

    /** Re-picks the animation for action and direction (idle of that direction if the set lacks it). */
    final void pick() {
        int i = action * 4 + direction % 4;
        if (i >= sprite.animations.length) i = direction % 4;
        animation = sprite.animations[animationIndex = i];
        if (frameIndex >= animation.frameCount) frameIndex = 0;
        frame = sprite.frames[animation.frameIds[frameIndex]];
    }

    public void setAction(int a) {
        if (a == action && a <= 1) return;
        action = a;
        frameIndex = 0;
        keepAfterAnimation = false;
        pick();
    }

    public void setDirection(int d) {
        direction = d;
        pick();
    }

    public final void moveBy(int mx, int my) {
        x += mx;
        y += my;
    }

    /** Applies the step (dx, dy) that the canvas has checked (wandering NPCs, projectiles). */
    public final void move() {
        moveBy(dx, dy);
    }

    /** Overlap with the camera rectangle; the margin covers art drawn outside the box. */
    public final boolean inView(int cx, int cy, int w, int h) {
        return Util.intersects(x - 32, y - 64, width + 64, height + 96, cx, cy, w, h);
    }

    /** End of a scripted one-shot: gone when dying, else back to idle. */
    public void onAnimationEnd() {
        if (dying) removed = true;
        else setAction(0);
    }

    /** One tick of a scripted wait: walking in place. */
    public final void updateWait() {
        dx = dy = 0;
    }

    /** Back to the spawn point, alive and idle. */
    public void reset() {
        x = spawnX;
        y = spawnY;
        hidden = removed = dying = animating = keepAfterAnimation = false;
        dx = dy = action = frameIndex = 0;
        pick();
    }

    public final void release() {
        sprite = null;
        animation = null;
        frame = null;
    }

    /** Shows a damage number (-1 = dodged) over the actor for a few frames. */
    final void showHit(int value, boolean crit) {
        hitValue = value;
        hitCrit = crit;
        hitTimer = 8;
    }

    public void draw(Graphics g, int camX, int camY, int shiftX, int shiftY) {
        if (!visible) return;
        int sx = x - camX + shiftX, sy = y - camY + shiftY, cx = sx + width / 2, top = sy + frame.top;
        sprite.drawFrame(g, frame, sx, sy, false);
        g.setColor(0xFFFFFF);
        if (label != null) g.drawString(label, cx, top - 2, Graphics.BOTTOM | Graphics.HCENTER);
        if (subLabel != null) g.drawString(subLabel, cx, sy + height + 2, Graphics.TOP | Graphics.HCENTER);
        if (extraLabel != null) g.drawString(extraLabel, cx, (top + sy) / 2, Graphics.TOP | Graphics.HCENTER);
        if (emote > 0) loadSprite("biaoqing", new String[]{"biaoqing"}).drawAnimation(g, emote - 1, ticks, cx, top);
        if (hitTimer > 0) {
            Sprite fx = (Sprite) spriteCache.get("attack");
            if (fx != null && hitValue >= 0) fx.drawAnimation(g, 0, 8 - hitTimer, cx, sy + height / 2);
            g.setColor(hitCrit ? 0xFF3000 : 0xFFFF00);
            g.drawString(hitValue < 0 ? "Miss" : String.valueOf(hitValue), cx, top - 12 + hitTimer * 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
