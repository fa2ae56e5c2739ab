/*
 * Checks TextBox's wrapping, paging, scrolling and drawing with the real device font set up
 * through TestDevice. Widths are given in units of cw, the width of the one CJK character chars(n)
 * repeats, so the expected line breaks hold whatever the font's metrics. Each test builds its own
 * box and reads its fields directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextBoxTest {

    private static Font font;
    private static int cw;

    @BeforeClass
    public static void device() {
        TestDevice.init();
        font = Resources.font;
        // With widths in multiples of cw, a width of 2 * cw fits exactly two characters per line.
        cw = font.charWidth('\u4e2d');
    }

    private static String chars(int n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) {
            b.append('\u4e2d');
        }
        return b.toString();
    }

    @Test
    public void markupTakesNoWidthAndAnOpenColourGoesOnToTheNextLine() {
        TextBox box = new TextBox("<c=ff0000,0,1>" + chars(3) + "</c>" + chars(1), 2 * cw, 100, 0, 16, font);
        assertEquals(2, box.lineCount);
        assertEquals("<c=ff0000,0,1>" + chars(2), box.lines.elementAt(0));
        assertEquals("<c=ff0000,0,1>" + chars(1) + "</c>" + chars(1), box.lines.elementAt(1));
        assertEquals(2 * cw, box.textWidth);
    }

    @Test
    public void pageSizeComesFromHeightOrPageLines() {
        // 6-argument form: rows lineHeight + gap apart, as many as fit the height
        TextBox box = new TextBox(chars(25), cw, 100, 2, 18, font);
        // Rows of 18 plus a gap of 2 take 20 each, and 100 / 20 = 5 fit.
        assertEquals(5, box.linesPerPage);
        assertEquals(25, box.lines.size());
        // The content height is five rows of 20 even though the text wraps to 25 lines.
        assertEquals(5 * 20, box.getContentHeight());
        // page forms: pageLines rows; content height is what one page shows
        TextBox caption = new TextBox(chars(7), cw, 2, font, 16, null, 16);
        assertEquals(2, caption.linesPerPage);
        // Two page lines of 16 give 32, though seven lines of text exist.
        assertEquals(32, caption.getContentHeight());
        assertEquals(16, new TextBox(chars(1), 240, 1, font, 16).getContentHeight());
    }

    @Test
    public void setTextRewrapsAndGoesBackToTheFirstPage() {
        TextBox box = new TextBox(chars(10), cw, 2, font, 16);
        // Set as if scrolled and finished, so setText's reset of each field shows.
        box.topLine = 6;
        box.atTop = false;
        box.finished = true;
        box.setText(chars(3));
        assertEquals(3, box.lineCount);
        assertEquals(0, box.topLine);
        assertTrue(box.atTop && !box.finished);
    }

    @Test
    public void updateScrollsOnlyTextTallerThanThePageAndRestarts() {
        TextBox fits = new TextBox(chars(2), cw, 2, font, 16);
        TextBox tall = new TextBox(chars(3), cw, 2, font, 16);
        int[] seen = new int[3];
        for (int i = 0; i < 200; i++) {
            fits.update();
            tall.update();
            assertEquals(0, fits.topLine);
            seen[tall.topLine]++;
        }
        assertTrue("scrolled to the last page and back", seen[0] > 0 && seen[1] > 0 && seen[2] == 0);
    }

    @Test
    public void drawShowsOnlyThePageInItsMarkupColours() {
        Image img = Image.createImage(100, 40);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 40);
        // Three lines, one per 20-pixel page; with topLine 1 only CD is drawn, in the default
        // colour.
        TextBox box = new TextBox("<c=ff0000,-1>AB</c>\nCD\nEF", 100, 1, font, 20);
        box.topLine = 1;
        box.draw(g, 0, 0);
        int[] px = new int[100 * 40];
        img.getRGB(px, 0, 100, 0, 0, 100, 40);
        int red = 0;
        int white = 0;
        int below = 0;
        for (int i = 0; i < px.length; i++) {
            int c = px[i] & 0xffffff;
            red += c == 0xff0000 ? 1 : 0;
            white += c == 0xffffff ? 1 : 0;
            // Indices from 100 * 20 on are rows 20 to 39, below the single page drawn at y 0.
            below += i >= 100 * 20 && c != 0 ? 1 : 0;
        }
        assertEquals("line 0 is above the page", 0, red);
        assertTrue("line 1 in the default white", white > 0);
        assertEquals("line 2 is below the page", 0, below);
        box.topLine = 0;
        box.draw(g, 0, 20);
        img.getRGB(px, 0, 100, 0, 0, 100, 40);
        red = 0;
        for (int i = 0; i < px.length; i++) {
            red += (px[i] & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        assertTrue("tagged text in its colour", red > 0);
    }
}
