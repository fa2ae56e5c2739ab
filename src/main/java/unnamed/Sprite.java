package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set loaded from an /action/*.n file: image modules, frames built from modules and
 * animations as lists of frame ids. The file layout is given at {@link #read}.
 */
public final class Sprite {

    /** A rectangle relative to the frame anchor (the actor's x,y). */
    public static final class Rect {
        public int x, y, width, height;
    }

    /** One frame: placed modules plus its boxes. */
    public static final class Frame {
        /** Per part: module id, dx, dy, transform (javax Sprite.TRANS_*). */
        short[] parts;
        /** Highest part top, relative to the anchor (for labels). */
        public int top;
        public Rect hitBox;
        public Rect[] hitBoxes;
        public Rect[] attackBoxes;
    }

    /** One animation: a list of frame ids. */
    public static final class Animation {
        public int[] frameIds;
        public int frameCount;
    }

    public Image[] images;
    public Frame[] frames;
    public Animation[] animations;
    /** Pixels from the actor's y down to its feet. */
    public int footY;
    /** Per module: image, x, y, w, h. */
    private short[] modules;

    /** Loads the set from a resource; the images are given in the order the modules use them. */
    public static final Sprite load(String path, Image[] images) {
        try {
            InputStream in = Sprite.class.getResourceAsStream(path);
            Sprite s = read(new DataInputStream(in), images);
            in.close();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    /**
     * Big-endian, all counts unsigned bytes except where noted: short footY; short moduleCount,
     * per module byte image, short x, y, w, h; short frameCount, per frame byte partCount, per
     * part short module, short dx, short dy, byte transform, then rect hitBox, byte n + n rects
     * hitBoxes, byte n + n rects attackBoxes (rect = 4 shorts x, y, w, h); short animCount, per
     * animation byte n + n shorts frame id.
     */
    static final Sprite read(DataInputStream in, Image[] images) throws IOException {
        Sprite s = new Sprite();
        s.images = images;
        s.footY = in.readShort();
        short[] m = s.modules = new short[in.readShort() * 5];
        for (int i = 0; i < m.length; i += 5) {
            m[i] = (short) in.readUnsignedByte();
            for (int k = 1; k < 5; k++) m[i + k] = in.readShort();
        }
        s.frames = new Frame[in.readShort()];
        for (int i = 0; i < s.frames.length; i++) {
            Frame f = s.frames[i] = new Frame();
            short[] p = f.parts = new short[in.readUnsignedByte() * 4];
            for (int k = 0; k < p.length; k += 4) {
                p[k] = in.readShort();
                p[k + 1] = in.readShort();
                p[k + 2] = in.readShort();
                p[k + 3] = (short) in.readUnsignedByte();
                if (k == 0 || p[k + 2] < f.top) f.top = p[k + 2];
            }
            f.hitBox = readRect(in);
            f.hitBoxes = readRects(in);
            f.attackBoxes = readRects(in);
        }
        s.animations = new Animation[in.readShort()];
        for (int i = 0; i < s.animations.length; i++) {
            Animation a = s.animations[i] = new Animation();
            a.frameIds = new int[a.frameCount = in.readUnsignedByte()];
            for (int k = 0; k < a.frameCount; k++) a.frameIds[k] = in.readShort();
        }
        return s;
    }

    private static Rect readRect(DataInputStream in) throws IOException {
        Rect r = new Rect();
        r.x = in.readShort();
        r.y = in.readShort();
        r.width = in.readShort();
        r.height = in.readShort();
        return r;
    }

    private static Rect[] readRects(DataInputStream in) throws IOException {
        Rect[] r = new Rect[in.readUnsignedByte()];
        for (int i = 0; i < r.length; i++) r[i] = readRect(in);
        return r;
    }

    /** Draws frame tick % frameCount of the animation; true when that is its last frame. */
    public final boolean drawAnimation(Graphics g, int anim, int tick, int x, int y) {
        Animation a = animations[anim];
        int i = tick % a.frameCount;
        drawFrame(g, frames[a.frameIds[i]], x, y, false);
        return i == a.frameCount - 1;
    }

    public final void drawFrame(Graphics g, int frameId, int x, int y) {
        drawFrame(g, frames[frameId], x, y, false);
    }

    public final void drawFrame(Graphics g, int frameId, int x, int y, boolean flip) {
        drawFrame(g, frames[frameId], x, y, flip);
    }

    /** Draws the modules of a frame at the anchor; flip mirrors the whole frame about x. */
    public final void drawFrame(Graphics g, Frame f, int x, int y, boolean flip) {
        short[] p = f.parts;
        for (int k = 0; k < p.length; k += 4) {
            int m = p[k] * 5, w = modules[m + 3], h = modules[m + 4], t = p[k + 3];
            boolean swap = (t & 4) != 0; // transforms 4-7 turn by 90 degrees
            int dx = p[k + 1];
            if (flip) {
                dx = -dx - (swap ? h : w);
                t = MIRROR[t];
            }
            g.drawRegion(images[modules[m]], modules[m + 1], modules[m + 2], w, h, t, x + dx, y + p[k + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Each javax...game.Sprite transform (0-7) followed by a horizontal mirror. */
    private static final int[] MIRROR = {2, 3, 0, 1, 5, 4, 7, 6};
}
