package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: frame counter, clock, resource loading, random numbers, text splitting and
 * wrapping, rectangle overlap, clip reset and the text, frame and pixel drawing of both canvases.
 * Colour markup in text: {@code <c=RRGGBB,outline[,style]>text</c>}; -1 is white as a colour and "none"
 * as an outline, style is the font style (1 = bold); an unclosed tag runs to the end.
 */
public final class Util {

    /** Frame counter, +1 per game-loop pass (blinking, jitter, animation time). */
    public static int frameCount;

    private static final Random random = new Random();
    private static final int SHADE = 0xCC000000;

    private Util() {
    }

    public static final void updateFrame() {
        frameCount++;
    }

    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static final void logError(Exception e) {
        e.printStackTrace();
    }

    /** Reads the stream to its end (the caller closes it). */
    public static final byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Resource images (.p files are PNG); null on any failure. */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            logError(e);
            return null;
        }
    }

    /** With nonNegative 0..n-1, else -(n-1)..n-1. */
    public static final int random(int n, boolean nonNegative) {
        int r = random.nextInt() % n;
        return nonNegative ? Math.abs(r) : r;
    }

    /** min..max-1. */
    public static final int random(int min, int max) {
        return min + random(max - min, true);
    }

    /** Splits on sep keeping every piece, empty ones too ("" gives one empty piece). */
    public static final String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0) {
            v.addElement(s.substring(start, i));
            start = i + 1;
        }
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Lines no wider than width px, broken also at newline. */
    public static final String[] wrapText(String s, int width, Font f, char newline) {
        Vector v = wrap(s, width, f, newline);
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * Wraps s (markup allowed) into a Vector of lines no wider than width px; a break at newline
     * starts a new line, an empty text gives one empty line. A colour tag still open at a break is
     * repeated at the start of the next line, so every line draws on its own.
     */
    static final Vector wrap(String s, int width, Font f, char newline) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        String open = "";
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end = tagEnd(s, i);
            if (end > 0) {
                String tag = s.substring(i, end);
                open = tag.charAt(1) == '/' ? "" : tag;
                line.append(tag);
                i = end - 1;
                continue;
            }
            int cw = f.charWidth(c);
            if (c == newline || w + cw > width && w > 0) {
                lines.addElement(line.toString());
                line = new StringBuffer(open);
                w = 0;
                if (c == newline) {
                    continue;
                }
            }
            line.append(c);
            w += cw;
        }
        if (w > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }

    /** End (exclusive) of a markup tag starting at i, or -1. */
    private static int tagEnd(String s, int i) {
        if (s.startsWith("</c>", i)) {
            return i + 4;
        }
        return s.startsWith("<c=", i) ? s.indexOf('>', i) + 1 : -1;
    }

    /** Pixel width of a line without its markup. */
    static final int textWidth(String s, Font f) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int end = tagEnd(s, i);
            if (end > 0) {
                i = end - 1;
            } else {
                w += f.charWidth(s.charAt(i));
            }
        }
        return w;
    }

    /** Draws one line with colour markup at top-left (x,y) in g's font; untagged text is white. */
    static final void drawMarkup(Graphics g, String s, int x, int y) {
        int rgb = -1;
        int outline = -1;
        int style = 0;
        int start = 0;
        int n = s.length();
        for (int i = 0; i <= n; i++) {
            int end = i < n ? tagEnd(s, i) : i; // the end of the text flushes the last part
            if (end <= 0) {
                continue;
            }
            if (i > start) {
                String part = s.substring(start, i);
                drawText(g, part, x, y, rgb, outline, (byte) style);
                x += g.getFont().stringWidth(part);
            }
            if (i == n) {
                break;
            }
            rgb = -1;
            outline = -1;
            style = 0;
            if (s.charAt(i + 1) == 'c') {
                String[] f = split(s.substring(i + 3, end - 1), ',');
                rgb = Integer.parseInt(f[0], 16);
                outline = f.length > 1 ? Integer.parseInt(f[1], 16) : -1;
                style = f.length > 2 ? Integer.parseInt(f[2]) : 0;
            }
            start = end;
            i = end - 1;
        }
    }

    /** Strict overlap of two rectangles (touching edges do not overlap). */
    public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Clip back to the whole w x h screen. */
    public static final void resetClip(Graphics g, int w, int h) {
        g.setClip(0, 0, w, h);
    }

    /** A filled UI box with border. */
    public static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, x, y, w, h, true, 0);
    }

    /** Three-line border (dark to light, inward); filled puts a translucent black backdrop inside. style is always 0. */
    public static final void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled, int style) {
        if (filled) {
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = SHADE;
            }
            drawRgbClipped(g, row, 0, 0, x, y, w, h, true); // scan length 0 repeats the row
        }
        g.setColor(0x3C3C3C);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x8C8C8C);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0xDDDDDD);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /** s centred in [0,width) with its top at y. */
    public static final void drawCenteredText(Graphics g, String s, int width, int y, int rgb, Font f) {
        g.setFont(f);
        g.setColor(rgb);
        g.drawString(s, width - f.stringWidth(s) >> 1, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Text at top-left (x,y) in rgb with a 1-px outline in outlineRgb (-1 = none). */
    public static final void drawText(Graphics g, String s, int x, int y, int rgb, int outlineRgb) {
        drawText(g, s, x, y, rgb, outlineRgb, (byte) 0);
    }

    /** As above in font style style (1 = bold), the triple the markup carries. */
    public static final void drawText(Graphics g, String s, int x, int y, int rgb, int outlineRgb, byte style) {
        Font f = g.getFont();
        if (style != f.getStyle()) {
            g.setFont(Font.getFont(f.getFace(), style, f.getSize()));
        }
        int a = Graphics.TOP | Graphics.LEFT;
        if (outlineRgb != -1) {
            g.setColor(outlineRgb);
            g.drawString(s, x - 1, y, a);
            g.drawString(s, x + 1, y, a);
            g.drawString(s, x, y - 1, a);
            g.drawString(s, x, y + 1, a);
        }
        g.setColor(rgb);
        g.drawString(s, x, y, a);
        g.setFont(f);
    }

    /** Cuts s into lines of charsPerLine characters, each centred in scrW, from y down. */
    public static final void drawWrappedText(Graphics g, String s, int scrW, int scrH, int charsPerLine, int y,
            int rgb, Font f) {
        for (int i = 0; i < s.length(); i += charsPerLine, y += f.getHeight()) {
            drawCenteredText(g, s.substring(i, Math.min(i + charsPerLine, s.length())), scrW, y, rgb, f);
        }
    }

    /**
     * g.drawRGB of a w x h block (offset is always 0), clipped as below. A buffer smaller than w*h (the 170x170
     * shade stretched to 234 wide) is tiled in bands of the rows it holds.
     */
    public static final void drawRgb(Graphics g, int[] argb, int x, int y, int w, int h, int offset, boolean alpha) {
        int rows = (argb.length - offset) / w;
        for (int j = 0; j < h; j += rows) {
            drawRgbClipped(g, argb, offset, w, x, y + j, w, Math.min(rows, h - j), alpha);
        }
    }

    /**
     * g.drawRGB of the part of the block that lies inside g's clip and the screen, as a phone clips it
     * (MicroEmulator throws on pixels past its screen instead).
     */
    private static void drawRgbClipped(Graphics g, int[] argb, int offset, int scan, int x, int y, int w, int h,
            boolean alpha) {
        int left = Math.max(x, Math.max(g.getClipX(), Resources.boundX));
        int top = Math.max(y, Math.max(g.getClipY(), Resources.boundY));
        int right = Math.min(x + w, Math.min(g.getClipX() + g.getClipWidth(), Resources.boundX + Resources.boundW));
        int bottom = Math.min(y + h, Math.min(g.getClipY() + g.getClipHeight(), Resources.boundY + Resources.boundH));
        if (left < right && top < bottom) {
            g.drawRGB(argb, offset + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, alpha);
        }
    }

    public static final void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x,
            int y) {
        g.drawRegion(img, sx, sy, sw, sh, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The whole image at top-left (x,y) with a Sprite transform. */
    public static final void drawImage(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
