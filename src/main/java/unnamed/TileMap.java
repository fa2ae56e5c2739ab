package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map: two tile layers (or, in render mode 1, free-placed objects), per-tile flags, the
 * camera, the wrap-around tile buffer the canvases draw from, and the timed shake effect.
 */
public final class TileMap {

    int viewWidth, viewHeight;
    /** Camera top-left in map pixels, set by setView. */
    short viewX, viewY;
    /** Shake offset added to the map and the sprites while the effect runs. */
    int shakeX, shakeY;
    int cols, rows, tileWidth, tileHeight, pixelWidth, pixelHeight;
    int backgroundColor;
    /** 1: free-placed objects; anything else: tile grid. */
    int renderMode;
    Image[] images;
    /** [0 lower, 1 upper][col][row] tile ids; null in render mode 1. */
    short[][][] tiles;
    /** [col][row]; bit 0x08 blocks the tile. */
    byte[][] flags;
    short[] lowerObjectIds, lowerObjectX, lowerObjectY;
    short[] upperObjectIds, upperObjectX, upperObjectY;

    boolean buffered;
    Image bufferImage;
    Graphics bufferGraphics;
    int bufferWidth, bufferHeight, bufferCols, bufferRows;
    boolean bufferDirty;
    int bufferedColStart, bufferedColEnd, bufferedRowStart, bufferedRowEnd;

    /** Frames left of the shake effect (10000000: until cmd 70 sets this to 0). */
    int shakeFrames;
    private int shakeMode, shakeValue;

    public TileMap(int viewW, int viewH) {
        viewWidth = viewW;
        viewHeight = viewH;
    }

    /** Reads "/map"+name, decompresses it and loads it; a failure is only logged. */
    public final void load(String name, boolean buffered) {
        try {
            load(Decompressor.decompress(Util.readAll(getClass().getResourceAsStream("/map" + name))), buffered);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Map layout (decompressed, big-endian, as DataOutputStream writes it):
     * short cols, short rows, ubyte tileWidth, ubyte tileHeight, int backgroundColor (0xRRGGBB),
     * UTF tileset image path ("" = no images), ubyte frameWidth, ubyte frameHeight (the image is
     * cut into frames of this size, row by row, into images[]), byte renderMode;
     * renderMode 1: short n, n x (short id, short x, short y) lower objects, then the same for the
     * upper objects; otherwise: the lower layer, then the upper layer, each rows x cols shorts
     * (row by row);
     * then rows x cols flag bytes (row by row).
     * A tile or object id: 0 = nothing, else image index + 1 in bits 0-12 and the Sprite.TRANS_*
     * value in bits 13-15.
     * buffered: draw the lower grid layer through the wrap-around buffer image.
     */
    public final void load(byte[] data, boolean buffered) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        cols = in.readShort();
        rows = in.readShort();
        tileWidth = in.readUnsignedByte();
        tileHeight = in.readUnsignedByte();
        backgroundColor = in.readInt();
        String path = in.readUTF();
        int fw = in.readUnsignedByte();
        int fh = in.readUnsignedByte();
        renderMode = in.readByte();
        images = new Image[0];
        if (path.length() > 0) {
            Image sheet = Util.loadImage(path);
            int across = sheet.getWidth() / fw;
            images = new Image[across * (sheet.getHeight() / fh)];
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage(sheet, i % across * fw, i / across * fh, fw, fh, 0);
            }
        }
        if (renderMode == 1) {
            short[][] o = readObjects(in);
            lowerObjectIds = o[0];
            lowerObjectX = o[1];
            lowerObjectY = o[2];
            o = readObjects(in);
            upperObjectIds = o[0];
            upperObjectX = o[1];
            upperObjectY = o[2];
        } else {
            tiles = new short[2][cols][rows];
            for (int l = 0; l < 2; l++) {
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        tiles[l][c][r] = in.readShort();
                    }
                }
            }
        }
        flags = new byte[cols][rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                flags[c][r] = in.readByte();
            }
        }
        pixelWidth = cols * tileWidth;
        pixelHeight = rows * tileHeight;
        this.buffered = buffered;
        if (buffered && renderMode != 1) {
            // One spare column and row, so a view that starts mid-tile still fits in the buffer.
            bufferCols = viewWidth / tileWidth + 2;
            bufferRows = viewHeight / tileHeight + 2;
            bufferWidth = bufferCols * tileWidth;
            bufferHeight = bufferRows * tileHeight;
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
            bufferDirty = true;
        }
    }

    private static short[][] readObjects(DataInputStream in) throws IOException {
        int n = in.readShort();
        short[][] o = new short[3][n];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                o[k][i] = in.readShort();
            }
        }
        return o;
    }

    public static int imageIndex(int id) {
        return (id & 0x1FFF) - 1;
    }

    public static int transform(int id) {
        return (id >> 13) & 7;
    }

    public final void setView(int x, int y) {
        viewX = (short) x;
        viewY = (short) y;
    }

    public final boolean isWalkable(int col, int row) {
        return (flags[col][row] & 8) == 0;
    }

    /**
     * Starts the shake effect for the given frames: mode 1 shakes horizontally, 2 vertically,
     * any other value both ways; value is the shake in pixels.
     */
    public final void startShake(int frames, int mode, int value) {
        shakeFrames = frames;
        shakeMode = mode;
        shakeValue = value;
    }

    /** Per frame: the shake alternates between 0 and value until shakeFrames runs out. */
    public final void update() {
        if (shakeFrames > 0) {
            shakeFrames--;
            // Only positive offsets, so the view never starts left of or above the map.
            int d = (shakeFrames & 1) * shakeValue;
            shakeX = shakeMode == 2 ? 0 : d;
            shakeY = shakeMode == 1 ? 0 : d;
        } else {
            shakeX = shakeY = 0;
        }
    }

    /** Draws the lower layer's tiles c0..c1 x r0..r1 (inclusive) into the wrap-around buffer. */
    public final void renderTiles(int c0, int r0, int c1, int r1) {
        Graphics g = bufferGraphics;
        g.setColor(backgroundColor);
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                int x = c * tileWidth % bufferWidth;
                int y = r * tileHeight % bufferHeight;
                g.fillRect(x, y, tileWidth, tileHeight);
                if (c < cols && r < rows) {
                    drawTile(g, tiles[0][c][r], x, y);
                }
            }
        }
    }

    /** Draws the visible part of the lower (false) or upper (true) layer, the view at screen x,y. */
    public final void drawLayer(Graphics g, int x, int y, boolean upper) {
        short[][] layer = tiles[upper ? 1 : 0];
        int wx = viewX + shakeX;
        int wy = viewY + shakeY;
        int c1 = Math.min(cols - 1, (wx + viewWidth) / tileWidth);
        int r1 = Math.min(rows - 1, (wy + viewHeight) / tileHeight);
        for (int c = wx / tileWidth; c <= c1; c++) {
            for (int r = wy / tileHeight; r <= r1; r++) {
                drawTile(g, layer[c][r], x + c * tileWidth - wx, y + r * tileHeight - wy);
            }
        }
    }

    private void drawTile(Graphics g, int id, int x, int y) {
        if (id != 0) {
            Util.drawImage(g, images[imageIndex(id)], x, y, transform(id));
        }
    }
}
