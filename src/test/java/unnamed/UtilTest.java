/*
 * Checks Util's pure helpers: split, wrapText against the real font from TestDevice, both forms of
 * random and rectangle overlap given as x, y, width, height.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

public class UtilTest {

    private static Font font;

    @BeforeClass
    public static void device() {
        TestDevice.init();
        font = Resources.font;
    }

    @Test
    public void splitKeepsEveryPiece() {
        assertArrayEquals(new String[] {"a", "b,3"}, Util.split("a;b,3", ';'));
        // Empty pieces are kept, so three commas give four pieces, and an empty string gives one
        // empty piece.
        assertArrayEquals(new String[] {"a", "", "b", ""}, Util.split("a,,b,", ','));
        assertArrayEquals(new String[] {""}, Util.split("", ','));
    }

    @Test
    public void wrapBreaksAtWidthAndAtNewline() {
        int w = font.charWidth('\u4e2d');
        String s = "\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\n\u6587";
        String[] lines = Util.wrapText(s, 2 * w, font, '\n');
        assertArrayEquals(new String[] {"\u4e2d\u4e2d", "\u4e2d\u4e2d", "\u4e2d", "\u6587"}, lines);
        // A width of 1 can't hold any character, yet each still gets a line of its own.
        assertArrayEquals("a char wider than the width still takes a line", new String[] {"\u4e2d", "\u4e2d"},
                Util.wrapText("\u4e2d\u4e2d", 1, font, '\n'));
        // A leading newline makes an empty first line; a trailing one adds no line.
        assertArrayEquals(new String[] {"", "a"}, Util.wrapText("\na\n", 100, font, '\n'));
    }

    @Test
    public void randomStaysInRange() {
        for (int i = 0; i < 500; i++) {
            int r = Util.random(4, true);
            assertTrue(r >= 0 && r < 4);
            r = Util.random(10, 12);
            // The upper bound is exclusive: random(10, 12) gives only 10 or 11.
            assertTrue(r == 10 || r == 11);
        }
    }

    @Test
    public void touchingRectanglesDoNotIntersect() {
        assertTrue(Util.intersects(0, 0, 10, 10, 9, 9, 10, 10));
        // The first rectangle covers x 0 to 9, so one starting at x 10 only touches it.
        assertFalse(Util.intersects(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(Util.intersects(0, 0, 10, 10, 0, 10, 10, 10));
    }
}
