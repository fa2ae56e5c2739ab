package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped, paged text box with colour markup (see {@link Util}). It shows linesPerPage lines from
 * topLine; the canvas pages it (Down/Fire add linesPerPage, Up subtracts scrollStep) and sets
 * atTop/finished, or update() scrolls text taller than the box by itself.
 */
public final class TextBox {

    /** Frames each line stays before update() scrolls on. */
    private static final int SCROLL_DELAY = 20;

    /** Box width: wrap width, and the side messages start at x = -width. */
    public int width;
    /** The wrapped lines (markup kept, an open colour repeated at each line start). */
    public Vector lines;
    public int lineCount;
    /** Pixel width of the widest line. */
    public int textWidth;
    /** Added to x when drawing (single-line messages are centred with it). */
    public int offsetX;
    public int topLine;
    public boolean atTop = true;
    public boolean finished;
    public int linesPerPage;
    public int scrollStep;
    /** Box height limit (height argument; pageLines rows for the page forms). */
    public int maxHeight;

    private final Font font;
    private final int lineStep;
    private int tick;

    /** One page of pageLines rows, lineHeight apart (side messages: 1 row). */
    public TextBox(String text, int width, int pageLines, Font f, int lineHeight) {
        this(text, width, pageLines * lineHeight, 0, lineHeight, f);
    }

    /** Box of width x height; rows lineHeight + lineGap apart, as many per page as fit. */
    public TextBox(String text, int width, int height, int lineGap, int lineHeight, Font f) {
        this.width = width;
        this.maxHeight = height;
        this.font = f;
        this.lineStep = lineHeight + lineGap;
        this.linesPerPage = Math.max(1, height / lineStep);
        this.scrollStep = linesPerPage;
        setText(text);
    }

    /**
     * The caption box: as the 5-argument form. Callers pass null and 16 (Graphics.TOP, the anchor
     * every line is drawn with anyway); neither changes anything.
     */
    public TextBox(String text, int width, int pageLines, Font f, int lineHeight, Object unused, int anchor) {
        this(text, width, pageLines, f, lineHeight);
    }

    /** Re-wraps to the new text and goes back to the first line. */
    public final void setText(String text) {
        lines = Util.wrap(text, width, font, '\n');
        lineCount = lines.size();
        textWidth = 0;
        for (int i = 0; i < lineCount; i++) {
            textWidth = Math.max(textWidth, Util.textWidth((String) lines.elementAt(i), font));
        }
        topLine = 0;
        atTop = true;
        finished = false;
        tick = 0;
    }

    /** Height of the text as one page shows it: at most linesPerPage rows. */
    public final int getContentHeight() {
        return Math.min(lineCount, linesPerPage) * lineStep;
    }

    /** Per frame: text with more lines than a page scrolls one line every SCROLL_DELAY frames, then restarts. */
    public final void update() {
        if (lineCount > linesPerPage && ++tick % SCROLL_DELAY == 0) {
            topLine = topLine + linesPerPage < lineCount ? topLine + 1 : 0;
        }
    }

    /** Draws the page from topLine at (x + offsetX, y), clipped to the box. */
    public final void draw(Graphics g, int x, int y) {
        g.setClip(x, y, width, linesPerPage * lineStep);
        g.setFont(font);
        int end = Math.min(topLine + linesPerPage, lineCount);
        for (int i = topLine; i < end; i++, y += lineStep) {
            Util.drawMarkup(g, (String) lines.elementAt(i), x + offsetX, y);
        }
    }
}
