/*
 * Checks Decompressor on a hand-built byte array and TileMap on the small resource map t.m: load
 * reads the size, background colour, two tile layers and flags, isWalkable reads bit 8 of a tile's
 * flags, and update counts the shake down frame by frame. Each test loads its own map, so flag
 * edits in one don't reach another.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TileMapTest {

    /** src/test/resources/map/t.m: 4x3 tiles of 16x8, in the layout TileMap.load reads. */
    private static TileMap load() {
        TileMap map = new TileMap(240, 320);
        map.load("/t.m", false);
        return map;
    }

    @Test
    public void decompressCopiesLiteralsAndRepeatsRuns() {
        // Traced: 2 copies the next three bytes 7, 8, 9; -3 repeats 5 four times; -128 adds
        // nothing; 0 copies the single byte 1.
        byte[] out = Decompressor.decompress(new byte[] {2, 7, 8, 9, -3, 5, -128, 0, 1});
        assertArrayEquals(new byte[] {7, 8, 9, 5, 5, 5, 5, 1}, out);
    }

    @Test
    public void loadsMapFromResource() {
        TileMap map = load();
        assertEquals(4, map.cols);
        assertEquals(3, map.rows);
        assertEquals(64, map.pixelWidth);
        assertEquals(24, map.pixelHeight);
        assertEquals(0x102030, map.backgroundColor);
        assertEquals(2, map.tiles[0][1][0]); // lower layer, column 1, row 0
        assertEquals(3, map.tiles[1][1][1]); // upper layer
        // The assertions pin the split: the top three bits give the transform (0x2000 >> 13 = 1,
        // 0xE000 >> 13 = 7) and the low bits give the image index, 5 reading as 4.
        assertEquals(4, TileMap.imageIndex(0x2000 | 5));
        assertEquals(1, TileMap.transform(0x2000 | 5));
        assertEquals(7, TileMap.transform((short) 0xE001));
    }

    @Test
    public void flagBit8BlocksAMove() {
        TileMap map = load();
        assertTrue(map.isWalkable(1, 1));
        assertFalse(map.isWalkable(2, 1));
        assertFalse(map.isWalkable(0, 0));
        // cmd 44 clears and sets the bit
        map.flags[2][1] &= ~8;
        assertTrue(map.isWalkable(2, 1));
        map.flags[1][1] |= 8;
        assertFalse(map.isWalkable(1, 1));
    }

    @Test
    public void shakeLastsUntilFramesRunOutOrStopped() {
        TileMap map = load();
        // After one update the offset is 4 pixels on x only; after the second frame runs out it is
        // back to 0.
        map.startShake(2, 1, 4); // 2 frames, horizontal, 4 px
        map.update();
        assertEquals(4, map.shakeX);
        assertEquals(0, map.shakeY);
        map.update();
        map.update();
        assertEquals(0, map.shakeX);
        // Ten million frames keep it going in practice, and direction 0 shakes both axes.
        map.startShake(10000000, 0, 3); // until cmd 70
        map.update();
        assertEquals(3, map.shakeX);
        assertEquals(3, map.shakeY);
        map.shakeFrames = 0; // cmd 70
        map.update();
        assertEquals(0, map.shakeX);
        assertEquals(0, map.shakeY);
    }
}
