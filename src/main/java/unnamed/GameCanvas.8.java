package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏主画布。 */
public final class GameCanvas extends FullCanvas implements Listener, Runnable {
    public static GameCanvas instance;
    private Thread gameThread;
    private final Font font = Resources.defaultFont;
    private final int fontHeight = font.getHeight();
    private final int chineseCharWidth = font.charWidth('\u4f60');
    private byte screenState;
    private byte lastScreenState;
    private Board panel;
    private Image backgroundImage;
    private byte levelIndex;
    private Image background;
    private Image bgImage;
    private static ImageCache musicPlayer;
    private byte volumeIndex;
    /**
     * Percent levels chosen by volumeIndex, which runs from 0 to 4.
     */
    private final byte[] volumeLevels = new byte[]{0, 25, 50, 75, 100};
    private final String[] volumeLabels = new String[]{"\u97f3\u91cf\u8bbe\u7f6e", "\u5f00", "\u5173"};
    private int selectedIndex;
    private final String[] saveSlotNames = new String[]{"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};
    /**
     * Paired by index with saveSlotNames.
     */
    private String[] archiveKeys = new String[]{"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private Image panelImage;
    private Image iconImage;
    private boolean dragging;
    private int clipX = 0;
    private int clipY = 0;
    private boolean active;
    private TileMap map;
    private int cameraX;
    private int cameraY;
    private int[] minimapData;
    private int cursorX;
    private int scrollOffset2;
    private boolean busy2;
    private Dialog scriptRunner;
    private String caption;
    byte action;
    private int activeTowerIndex;
    private Actor[] actors;
    private boolean enemyNear;
    private String enemyName;
    private int enemyDamage;
    private int enemyPower;
    private int lineHeight2 = font.getHeight();
    private int barX = 262;
    private Message currentMessage;
    private Vector messageQueue = new Vector();
    private long effectDuration;
    private long effectElapsed;
    private byte messageTimer;
    private final int lineHeight = font.getHeight() + 10;
    private int messageScroll;
    private String currentText;
    private Message[] messageLines = new Message[3];
    private int[][] cooldowns = new int[2][3];
    private String inputName;
    private int pageWidth;
    private int loadingStep;
    private int columnIndex;
    private int playerBoundsX;
    private int buttonCursor;
    private int tabIndex;
    private Image[] buttonImages;
    private boolean dropPending;
    private Image hudImage;
    private Image comboImage;
    private static Image[] digitImages;
    private final int originX;
    private final int originY;
    private final int screenWidth;
    private final int screenHeight;
    private int unitPrice;
    private Vector activeTasks = new Vector(100, 20);
    private Vector effectList = new Vector(20, 5);
    private Vector particles = new Vector(5, 1);
    private byte shakeOffset;
    public GameState player;
    private boolean paused2;
    static final String[] eventKeys = new String[]{"event", "stageID"};
    private Image shopBackground;
    private Image shopOverlay;
    private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private Image cursorImage;
    private Image particleImage;
    private Image particleImage2;
    private Image groundImage;
    private static boolean cheatEnabled;
    private void drawHud(Graphics g) {
        drawFrame(g, originX, originY, screenWidth, screenHeight);
        g.setClip(originX, originY, screenWidth, screenHeight);
        g.setColor(0x884022);
        Resources.drawBorder(g);
        Collision.drawText(g, volumeLabels[0], 320, originY + 10, -1, font);
        // Label 1 shows when volume is above zero, label 2 at zero.
        if (volumeIndex > 0)
        { Collision.drawText(g, volumeLabels[1], 320, originY + 140, -1, font); }
        else
        { Collision.drawText(g, volumeLabels[2], 320, originY + 140, -1, font); }
        // Centres the 69px row of four 9px cells spaced 20px apart, since the last cell ends 69px
        // from volX.
        int volX = originX + (screenWidth - 60 - 9 >> 1);
        int volMidBottom = originY + (screenHeight >> 1);
        for (int i1 = 0; i1 < 4; i1++) {
            drawClipped(g, bgImage, volX + i1 * 20, volMidBottom, i1 * 9, 0, 9, 14);
            // Cells below volumeIndex are overdrawn with the lit image. Index 0 shows none lit and
            // 4 shows all four.
            if (i1 < volumeIndex)
            { drawClipped(g, background, volX + i1 * 20, volMidBottom, i1 * 9, 0, 9, 14); }
        }
        // Resets the clip that drawClipped left narrowed to the last cell.
        g.setClip(originX, originY, screenWidth, screenHeight);
        if (volumeIndex > 0)
        { Collision.drawRegion(g, buttonImages[1], 0, 0, buttonImages[1].getWidth(), buttonImages[1].getHeight(), 0,
                volX - 15 - buttonImages[1].getWidth() - Collision.tick % 3, volMidBottom + (14 - buttonImages[1].getHeight() >> 1)); }
        // Arrows appear only where the volume can still move. Collision.tick % 3 makes them jitter
        // outward by up to 2px.
        if (volumeIndex < volumeLevels.length - 1)
        { Collision.drawRegion(g, buttonImages[1], 0, 0, buttonImages[1].getWidth(), buttonImages[1].getHeight(), 2,
                volX + 24 + 60 + Collision.tick % 3, volMidBottom + (14 - buttonImages[1].getHeight() >> 1)); }
        drawLogo(g);
    }
    private void drawGame(Graphics g) {
        if (map != null) {
            TileMap mm = map;
            Graphics gfx = g;
            gfx.setClip(0, 0, mm.viewWidth, mm.viewHeight);
            int worldX = mm.offsetX + mm.shiftX;
            int worldY = mm.offsetY + mm.shiftY;
            // Mode 1 maps draw free-placed tiles, each culled against the view in world
            // coordinates before drawing.
            if (mm.mode == 1) {
                for (int i2 = 0; i2 < mm.tileIndexes.length; i2++) {
                    Image tileImg = mm.tileImages[TileMap.tileFrame((int) mm.tileIndexes[i2])];
                    if (!Collision.overlaps(
                            worldX, worldY, mm.viewWidth, mm.viewHeight,
                            mm.tileXs[i2], mm.tileYs[i2], tileImg.getWidth(), tileImg.getHeight())) {
                        continue;
                    }
                    Collision.drawImage(gfx, tileImg,
                            0 + mm.tileXs[i2] - worldX,
                            0 + mm.tileYs[i2] - worldY,
                            TileMap.tileTransform(mm.tileIndexes[i2]));
                }
            } else if (mm.wrap && mm.tileSheet != null) {
                // The tile sheet is a wrapping buffer: only newly exposed columns and rows are redrawn.
                int lo_col = worldX / mm.tileWidth;
                int hi_col = lo_col + mm.firstCol - 1;
                int lo_row = worldY / mm.tileHeight;
                int hi_row = lo_row + mm.firstRow - 1;
                // A dirty buffer is cleared and fully redrawn, and the recorded span is reset so
                // the incremental steps below see no movement this frame.
                if (mm.dirty) {
                    mm.dirty = false;
                    mm.buffer.setColor(mm.bgColor);
                    mm.buffer.fillRect(0, 0, mm.bufWidth, mm.bufHeight);
                    mm.refreshRegion(lo_col, lo_row, hi_col, hi_row);
                    mm.lastCol = lo_col;
                    mm.lastMaxCol = hi_col;
                    mm.lastRow = lo_row;
                    mm.lastMaxRow = hi_row;
                }
                int sc0, ec0;
                // Columns are refreshed first over the old row span, then rows over the new column
                // span, so the corner exposed by a diagonal scroll is covered. A jump wider than
                // the view is clamped to the visible columns.
                if (mm.lastCol != lo_col) {
                    if (lo_col < mm.lastCol) {
                        sc0 = lo_col;
                        ec0 = mm.lastCol - 1;
                        if (ec0 > hi_col)
                        { ec0 = hi_col; }
                    } else {
                        sc0 = mm.lastMaxCol + 1;
                        if (sc0 < lo_col)
                        { sc0 = lo_col; }
                        ec0 = hi_col;
                    }
                    mm.refreshRegion(sc0, mm.lastRow, ec0, mm.lastMaxRow);
                    mm.lastCol = lo_col;
                    mm.lastMaxCol = hi_col;
                }
                if (mm.lastRow != lo_row) {
                    int sr2, er2;
                    if (lo_row < mm.lastRow) {
                        sr2 = lo_row;
                        er2 = mm.lastRow - 1;
                        if (er2 > hi_row)
                        { er2 = hi_row; }
                    } else {
                        sr2 = mm.lastMaxRow + 1;
                        if (sr2 < lo_row)
                        { sr2 = lo_row; }
                        er2 = hi_row;
                    }
                    mm.refreshRegion(mm.lastCol, sr2, mm.lastMaxCol, er2);
                    mm.lastRow = lo_row;
                    mm.lastMaxRow = hi_row;
                }
                // Buffer coordinates of the view's edges. When the end lands at or before the
                // start, the view crosses the buffer's seam and is drawn in pieces. With bufWidth
                // 352, viewWidth 320 and worldX 100, bx0 is 100 and bx1 is 68, so 252 columns come
                // from the buffer's right part and the last 68 from its left edge.
                int bx0 = worldX % mm.bufWidth;
                int bx1 = (worldX + mm.viewWidth) % mm.bufWidth;
                int by0 = worldY % mm.bufHeight;
                int by1 = (worldY + mm.viewHeight) % mm.bufHeight;
                gfx.setColor(mm.bgColor);
                gfx.fillRect(0, 0, mm.viewWidth, mm.viewHeight);
                if (bx1 > bx0) {
                    if (by1 > by0)
                    { gfx.drawImage(mm.tileSheet, -bx0, -by0, 0); }
                    else {
                        gfx.setClip(0, 0, mm.viewWidth, mm.bufHeight - by0);
                        gfx.drawImage(mm.tileSheet, -bx0, -by0, 0);
                        gfx.setClip(0, mm.bufHeight - by0, mm.viewWidth, by1);
                        gfx.drawImage(mm.tileSheet, -bx0, mm.bufHeight - by0, 0);
                    }
                } else if (by1 > by0) {
                    gfx.setClip(0, 0, mm.bufWidth - bx0, mm.viewHeight);
                    gfx.drawImage(mm.tileSheet, -bx0, -by0, 0);
                    gfx.setClip(mm.bufWidth - bx0, 0, bx1, mm.viewHeight);
                    gfx.drawImage(mm.tileSheet, mm.bufWidth - bx0, -by0, 0);
                } else {
                    gfx.setClip(0, 0, mm.bufWidth - bx0, mm.bufHeight - by0);
                    gfx.drawImage(mm.tileSheet, -bx0, -by0, 0);
                    gfx.setClip(mm.bufWidth - bx0, 0, bx1, mm.bufHeight - by0);
                    gfx.drawImage(mm.tileSheet, mm.bufWidth - bx0, -by0, 0);
                    gfx.setClip(0, mm.bufHeight - by0, mm.bufWidth - bx0, by1);
                    gfx.drawImage(mm.tileSheet, -bx0, mm.bufHeight - by0, 0);
                    gfx.setClip(mm.bufWidth - bx0, mm.bufHeight - by0, bx1, by1);
                    gfx.drawImage(mm.tileSheet, mm.bufWidth - bx0, mm.bufHeight - by0, 0);
                }
            } else {
                gfx.setColor(mm.bgColor);
                gfx.fillRect(0, 0, mm.viewWidth, mm.viewHeight);
                mm.drawLayer(gfx, 0, 0, false);
            }
            // Sprites sit between the background and the foreground layer, so the foreground
            // covers them.
            drawSprites(g);
            mm = map;
            if (mm.mode == 1) {
                for (int i3 = 0; i3 < mm.layerIndexes.length; i3++) {
                    Image lyrImg = mm.tileImages[TileMap.tileFrame((int) mm.layerIndexes[i3])];
                    if (!Collision.overlaps(
                            mm.offsetX, mm.offsetY, mm.viewWidth, mm.viewHeight,
                            mm.layerXs[i3], mm.layerYs[i3], lyrImg.getWidth(), lyrImg.getHeight())) {
                        continue;
                    }
                    Collision.drawImage(gfx, lyrImg,
                            0 + mm.layerXs[i3] - mm.offsetX + mm.shiftX,
                            0 + mm.layerYs[i3] - mm.offsetY + mm.shiftY,
                            TileMap.tileTransform(mm.layerIndexes[i3]));
                }
            } else
            { mm.drawLayer(gfx, 0, 0, true); }
            // Stops at the first slot whose flag in cooldowns[1] is zero. Row 0 of cooldowns holds
            // each line's x. Lines stack upward from y 216.
            for (int i4 = 0; i4 < 3 && cooldowns[1][i4] > 0; i4++) {
                messageLines[i4].draw(
                        g,
                        cooldowns[0][i4],
                        240 - (i4 + 1) * font.getHeight() - 24);
            }
            Resources.drawBorder(g);
            if (messageTimer > 0) {
                g.setClip(193, 3, 118, lineHeight);
                // Text starts at x 315 and moves left as messageScroll grows. The clip keeps it
                // inside the 118px strip.
                Collision.drawColoredText(g, currentText, 315 - messageScroll,
                        3 + (lineHeight - font.getHeight() >> 1), -1, 0);
            } else if (enemyNear) {
                drawProgressBar(g);
            } else {
                Collision.drawColoredText(g, inputName, 320 + pageWidth, 0, 0x000000, 0xFFFFFF);
            }
            if (player.combo > 1 && player.energy < 40) {
                Collision.drawImage(g, hudImage, 320 - hudImage.getWidth() - 10, 40, 0);
                drawNumber(g, comboImage, player.combo, 320 - hudImage.getWidth() - 10, 40, 3, 1, 1);
            }
            if (busy2)
            { drawMinimap(g); }
            drawStatus(g);
            if (paused2) {
                // While paused2 holds, the offset climbs by 4 to 52, then cycles 40, 44, 48, 52.
                // Otherwise it falls by 2 back to 0. The slot row below is pushed down by that
                // many pixels.
                if (shakeOffset < 50)
                { shakeOffset += 4; }
                else
                { shakeOffset = 40; }
            } else if (shakeOffset > 0)
            { shakeOffset -= 2; }
            else
            { shakeOffset = 0; }
            if (!dropPending)
            { drawSlotRow(g, true, 36, originX + 44, 218 + shakeOffset); }
            Collision.drawCenter(g, 320, 240);
            int gw = groundImage.getWidth();
            int gh = groundImage.getHeight() >> 1;
            int bgId;
            // Skipped for scene ids 100, 0x2BD and 0x2BE.
            if ((bgId = Dialog.lookup(eventKeys[1]).sceneId()) != 100 && bgId != 0x2BD && bgId != 0x2BE) {
                if (cheatEnabled) {
                    g.setColor(-1);
                    Collision.drawLabel(g, "\u5546\u5e97", 320 - chineseCharWidth - chineseCharWidth - 2, 216 - fontHeight, -1, 0, (byte) 1);
                }
                if (screenState != 18 && screenState != 26 && screenState != 25 && screenState != 15) {
                    if (screenState != 22) {
                        g.drawImage(shopBackground, 320, 240, 40);
                        if (columnIndex > 0)
                        { g.drawImage(shopOverlay, 320 - shopBackground.getWidth(), 240, 36); }
                    }
                } else
                { drawLogo(g); }
                if (screenState != 22)
                { drawClipped(g, groundImage, 0, 240 - gh, 0, 0, gw, gh); }
            }
        }
    }
    private void drawMinimap(Graphics g) {
        int left = 320 - cursorX >> 1;
        int top2 = 240 - scrollOffset2 >> 1;
        // Maps larger than the screen are scrolled to follow the player and clamped to a 15px margin.
        if (cursorX > 320 - 15) {
            // Shifts the map by the player's offset from its centre, scaled from world to minimap
            // pixels. map.worldWidth must be nonzero.
            if ((left -= player.posX * cursorX / map.worldWidth - (cursorX >> 1)) > 15) {
                left = 15;
            } else if (cursorX - 320 + left < 15) {
                left = 320 - cursorX - 15;
            }
        }
        if (scrollOffset2 > 240 - 15) {
            if ((top2 -= player.posY * scrollOffset2 / map.worldHeight - (scrollOffset2 >> 1)) > 15) {
                top2 = 15;
            } else if (240 - top2 - scrollOffset2 > 15) {
                top2 = 240 - scrollOffset2 - 15;
            }
        }
        Resources.drawBorder(g);
        Collision.drawPixels(g, minimapData, left, top2, cursorX, scrollOffset2, 0, true);
        g.setColor(0xFFFF00);
        int ix = left + player.posX * cursorX / map.worldWidth;
        int iy = top2 + player.posY * scrollOffset2 / map.worldHeight;
        // The marker pulses through three sizes over a six-tick cycle.
        if (Collision.tick % 6 < 2)
        { g.drawRoundRect(ix - 1, iy - 1, 2, 2, 1, 1); }
        else if (Collision.tick % 6 < 4)
        { g.drawRoundRect(ix - 2, iy - 2, 4, 4, 2, 2); }
        else if (Collision.tick % 6 < 6)
        { g.drawRoundRect(ix - 3, iy - 3, 6, 6, 4, 4); }
        // Coordinates are computed before the removed check. Removed entries are skipped but stay
        // in the list.
        for (int i5 = 0; i5 < activeTasks.size(); i5++) {
            Actor npc;
            int ix2 = (npc = (Actor) activeTasks.elementAt(i5)).posX * cursorX / map.worldWidth;
            int iy2 = npc.posY * scrollOffset2 / map.worldHeight;
            if (npc.removed)
            { continue; }
            if (npc.kind == 10 || npc.kind == 9) {
                g.setColor(0xFF0000);
                g.fillRect(left + ix2 - 1, top2 + iy2 - 1, 3, 3);
            } else if (npc.kind == 7) {
                g.setColor(0);
                g.fillRect(left + ix2 - 1, top2 + iy2 - 1, 3, 3);
            } else if (npc.kind == 6) {
                g.setColor(0x6C44F0);
                g.fillRect(left + ix2 - 2, top2 + iy2 - 2, 4, 4);
            } else if (npc.kind == 8) {
                g.setColor(-1);
                g.fillRect(left + ix2 - 2, top2 + iy2 - 2, 4, 4);
            } else if (npc.kind == 5) {
                g.setColor(-1);
                if (Collision.tick % 8 < 4)
                { g.drawRoundRect(left + ix2 - 2, top2 + iy2 - 2, 4, 4, 2, 2); }
                else
                { g.drawRoundRect(left + ix2 - 3, top2 + iy2 - 3, 6, 6, 3, 3); }
            }
        }
    }
    private void drawProgressBar(Graphics g) {
        if (action != 0)
        { return; }
        if (player.removed)
        { return; }
        Collision.drawColoredText(g, enemyName, 320 - font.stringWidth(enemyName), 1, 0, 0xFFFFFF);
        g.setClip(barX, lineHeight2, 57, 9);
        g.setColor(0x3D3D38);
        g.fillRect(barX + 1, lineHeight2 + 1, 55, 7);
        g.setColor(0xFFFF00);
        // Fill width scales enemyPower to 55px, so 30 of 60 gives 27. enemyDamage must be nonzero.
        // A power above it overflows the fill, but the 57x9 clip trims it.
        g.fillRect(barX + 1, lineHeight2 + 1, enemyPower * 55 / enemyDamage, 7);
        g.setColor(0xF3C86C);
        g.drawLine(barX + 1, lineHeight2 + 1, barX + enemyPower * 55 / enemyDamage, lineHeight2 + 1);
        g.drawLine(barX + 1, lineHeight2 + 8 - 1, barX + enemyPower * 55 / enemyDamage, lineHeight2 + 8 - 1);
        g.setColor(0xF3886C);
        g.drawLine(barX + 1, lineHeight2, barX + 56 - 1, lineHeight2);
        g.drawLine(barX + 1, lineHeight2 + 8, barX + 56 - 1, lineHeight2 + 8);
        g.drawLine(barX, lineHeight2 + 1, barX, lineHeight2 + 8 - 1);
        g.drawLine(barX + 56, lineHeight2 + 1, barX + 56, lineHeight2 + 8 - 1);
    }
    private void drawSprites(Graphics g) {
        // Kinds 4 and 5 go first so everything else is painted over them. Kinds 3 and 12 go last,
        // above the sorted actors.
        for (int i5 = 0; i5 < effectList.size(); i5++) {
            Actor npc;
            if ((npc = (Actor) effectList.elementAt(i5)) != null && !npc.removed
                    && (npc.kind == 4 || npc.kind == 5)) {
                npc.draw(g, cameraX, cameraY, this.map.shiftX, this.map.shiftY);
            }
        }
        Graphics gfx = g;
        Collision.drawCenter(gfx, 320, 240);
        for (int i6 = 0; i6 < particles.size(); i6++) {
            Drop itm;
            (itm = (Drop) particles.elementAt(i6)).draw(gfx, particleImage, particleImage2, cursorImage, cameraX + this.map.shiftX, cameraY + this.map.shiftY);
            // After a pickup the index steps back, so the element that shifts into slot i6 is not
            // skipped.
            if (itm.touches(player.posX + 6, player.posY + 3))
            { player.pickUp(itm); particles.removeElementAt(i6); i6--; }
        }
        // Selection pass: actors are drawn in order of their bottom edge so lower ones overlap higher ones.
        for (int i5 = 0; i5 < effectList.size(); i5++) {
            Actor npc;
            if ((npc = (Actor) effectList.elementAt(i5)) != null && !npc.removed && npc.kind != 3
                    && npc.kind != 12 && npc.kind != 4 && npc.kind != 5) {
                int baseY = npc.posY + npc.height;
                int topIdx = i5;
                if (i5 < effectList.size() - 1) {
                    for (int j = i5 + 1; j < effectList.size(); j++) {
                        Actor o;
                        int y;
                        if ((o = (Actor) effectList.elementAt(j)) != null && !o.removed
                                && o.kind != 3 && o.kind != 12 && o.kind != 4 && o.kind != 5
                                && (y = o.posY + o.height) < baseY) {
                            baseY = y;
                            topIdx = j;
                        }
                    }
                    // The eligible actor with the smallest posY + height is swapped into slot i5
                    // before drawing. The new order stays in effectList between frames, so later
                    // frames start from nearly sorted data.
                    if (topIdx != i5) {
                        Object tmp = effectList.elementAt(topIdx);
                        effectList.setElementAt(tmp, i5);
                        effectList.setElementAt(npc, topIdx);
                    }
                }
                (npc = (Actor) effectList.elementAt(i5)).draw(g, cameraX, cameraY, this.map.shiftX, this.map.shiftY);
            }
        }
        for (int i5 = 0; i5 < effectList.size(); i5++) {
            Actor npc;
            if ((npc = (Actor) effectList.elementAt(i5)) != null && !npc.removed
                    && (npc.kind == 3 || npc.kind == 12)) {
                npc.draw(g, cameraX, cameraY, this.map.shiftX, this.map.shiftY);
            }
        }
    }
    /**
     * Clips to the target rectangle and shifts the image so its (ox, oy) lands at (x, y). Anchor
     * 20 is top-left. The clip stays narrowed after return, so callers must reset it.
     */
    private static void drawClipped(Graphics g, Image image, int x, int y, int ox, int oy, int ew, int eh) {
        g.setClip(x, y, ew, eh);
        g.drawImage(image, x - ox, y - oy, 20);
    }
    static int drawNumber(Graphics g, Image digits, int value, int x, int y, int maxDig, int align, int pad) {
        // Negative values draw as 0.
        if (value < 0)
        { value = 0; }
        int cellw = digits.getWidth() / 0xA;
        int cellh = digits.getHeight();
        int digCount = 1;
        long[] powd = new long[]{value, 1L};
        // Ends with powd[0] holding the leading digit and powd[1] equal to 10 to the power
        // digCount - 1. For 4071 these are 4 and 1000, with four digits.
        for (; powd[0] > 9L; powd[1] *= 10) {
            digCount++;
            powd[0] /= 10L;
        }
        // A value with more digits than maxDig draws four copies of digitImages[2] instead of the
        // number.
        if (digCount > maxDig) {
            for (int j = 0; j < 4; j++)
            { drawAlignedImage(g, digitImages[2], x + j * cellw, y - 1, 1, 0, align); }
        } else {
            for (int i = 0; i < digCount; i++) {
                int dx = 0;
                if (i == 0) {
                    switch (align) {
                    case 0:
                        dx = x;
                        break;
                    case 1:
                        // Right alignment ends the number at x. With cellw 8, pad 1 and three
                        // digits at x 100, the cells start at 73, 82 and 91.
                        dx = x - (cellw + pad) * digCount;
                        break;
                    case 2:
                        dx = x - ((cellw + pad) * digCount >> 1);
                        break;
                    default:
                        break;
                    }
                    drawClipped(g, digits, dx, y, (int) (powd[0] * cellw),
                            0, cellw, cellh);
                } else {
                    // The divisor drops before use, so digit i is value / 10^(digCount-1-i) % 10.
                    powd[1] /= 10L;
                    switch (align) {
                    case 0:
                        dx = x + (cellw + pad) * i;
                        break;
                    case 1:
                        dx = x + (cellw + pad) * (i - digCount);
                        break;
                    case 2:
                        dx = x - ((cellw + pad) * digCount >> 1)
                                + (cellw + pad) * i;
                        break;
                    default:
                        break;
                    }
                    drawClipped(g, digits, dx, y,
                            (int) (value / powd[1] % 10L * cellw), 0, cellw,
                            cellh);
                }
            }
        }
        // The width reported to callers uses a 1px gap whatever pad is.
        return digCount * (cellw + 1);
    }
    private static int drawAlignedImage(Graphics g, Image image, int x, int y, int num, int off, int align) {
        // The image holds num frames side by side. Only frame 0 is drawn, and its width is
        // returned.
        int iw = image.getWidth() / num;
        int ih = image.getHeight();
        int sx = 0;
        switch (align) {
        case 0:
            sx = x;
            break;
        case 1:
            sx = x - iw;
            break;
        case 2:
            sx = x - (iw >> 1);
            break;
        }
        drawClipped(g, image, sx, y, iw * 0, 0, iw, ih);
        return iw;
    }
    private static void drawScoreLine(Graphics g, Image num, Image label, int firstValue, int secondValue, int x, int y, int anchor, int padding, int spacing) {
        // Positions are fixed at x 47. The label is pulled 4px back against the first number, and
        // the second value follows at the label's frame width less 5px.
        int nlen = drawNumber(g, num, firstValue, 47, y, 6, 0, 0);
        drawNumber(g, num, secondValue, nlen + 47 + drawAlignedImage(g, label, nlen + 47 - 4, y, 2, 0, 0) - 5, y, 6, 0, 0);
    }
}
