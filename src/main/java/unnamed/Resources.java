package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Platform statics: the game font, the key state, the menu image cache and the screen rectangle.
 * Logical keys (bit 1&lt;&lt;k of the pressed mask): 0-3 up/down/left/right (arrows and 2/8/4/6),
 * 4 fire (centre key and 5), 9 left soft key, 10 right soft key, 11-20 digits 0-9, 21 '#', 22 '*'.
 * A press counts while the key is down and until the frame after it goes up (so a tap shorter than a frame still
 * counts once), until a query with consume=true reads it, or until clearKeys.
 */
public final class Resources {

    /** The running canvas (set where the MIDlet makes it). */
    public static GameListener listener;

    /** The one game font; the canvases read it in their field initialisers. */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** path -> Image, filled by {@link #loadImage}; the canvases evict and clear it. */
    public static final Hashtable imageCache = new Hashtable();

    /** Last released logical key, -1 = none; the game loop stops walking on it, then clearReleased(). */
    public static int releasedKey = -1;

    private static int pressed;
    /** Keys gone up since the last frame; their presses end at clearReleased. */
    private static int released;
    /** The screen rectangle: {@link Util} draws pixel blocks only inside it. */
    static int boundX, boundY, boundW, boundH;

    private Resources() {
    }

    /** Raw key code (MIDP / Nokia / MicroEmulator default device) to logical key, -1 if unused. */
    static final int logicalKey(int keyCode) {
        switch (keyCode) {
            case -1: case 50: return 0;
            case -2: case 56: return 1;
            case -3: case 52: return 2;
            case -4: case 54: return 3;
            case -5: case 53: return 4;
            case -6: return 9;
            case -7: return 10;
            case 35: return 21;
            case 42: return 22;
            default:
                // The other digits are keys 11 + d; 2/4/5/6/8 only act as directions and fire, so no
                // stale digit bit stays pending after the direction is consumed.
                return keyCode >= 48 && keyCode <= 57 ? 11 + keyCode - 48 : -1;
        }
    }

    public static final void keyPressed(int keyCode) {
        int k = logicalKey(keyCode);
        if (k >= 0) {
            pressed |= 1 << k;
            released &= ~(1 << k);
        }
    }

    public static final void keyReleased(int keyCode) {
        int k = logicalKey(keyCode);
        if (k >= 0) {
            releasedKey = k;
        }
    }

    /** Called after every release: the key is marked up, and its press stops counting once a frame has read input. */
    public static final void resetKeyHold() {
        if (releasedKey >= 0) {
            released |= 1 << releasedKey;
        }
    }

    public static final boolean anyKeyPressed() {
        return pressed != 0;
    }

    /** Forgets every pending press (also after an injected key, and when a pan or cut-scene ends). */
    public static final void clearKeys() {
        pressed = 0;
    }

    /** Script commands 102/103: marks logical key k pressed for the menu-input pass that follows. */
    public static final void injectKey(int k) {
        pressed |= 1 << k;
    }

    public static final boolean isKeyPressed(int k, boolean consume) {
        return test(1 << k, consume);
    }

    public static final boolean isUpPressed() {
        return test(1, true);
    }

    public static final boolean isDownPressed() {
        return test(1 << 1, true);
    }

    public static final boolean isLeftPressed() {
        return test(1 << 2, true);
    }

    public static final boolean isRightPressed() {
        return test(1 << 3, true);
    }

    /** Fire only (centre key or 5); never the left soft key, which opens the menu in the same frame. */
    public static final boolean isFirePressed(boolean consume) {
        return test(1 << 4, consume);
    }

    /** Fire or left soft key ("OK" is drawn bottom-left), consumed. */
    public static final boolean isConfirmPressed() {
        return test(1 << 4 | 1 << 9, true);
    }

    private static boolean test(int mask, boolean consume) {
        boolean hit = (pressed & mask) != 0;
        if (consume) {
            pressed &= ~mask;
        }
        return hit;
    }

    public static final boolean hasReleasedKey() {
        return releasedKey != -1;
    }

    /** The game loop, each frame after reading input: keys that went up stop counting. */
    public static final void clearReleased() {
        releasedKey = -1;
        pressed &= ~released;
        released = 0;
    }

    /** Cached load, for the menu images that the canvases later evict from {@link #imageCache}. */
    public static final Image loadImage(String path) {
        Image img = (Image) imageCache.get(path);
        if (img == null && (img = Util.loadImage(path)) != null) {
            imageCache.put(path, img);
        }
        return img;
    }

    /** Remembers the full-screen rectangle. */
    public static final void setBounds(int x, int y, int w, int h) {
        boundX = x;
        boundY = y;
        boundW = w;
        boundH = h;
    }

    /** Clip back to the full screen. */
    public static final void resetClip(Graphics g) {
        g.setClip(boundX, boundY, boundW, boundH);
    }

    /** Fills the full screen with rgb. */
    public static final void clearScreen(Graphics g, int rgb) {
        resetClip(g);
        g.setColor(rgb);
        g.fillRect(boundX, boundY, boundW, boundH);
    }
}
