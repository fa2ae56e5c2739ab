package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {

   public static GameScreen instance;
   private Thread gameThread;
   private final Font font = UiKit.font;
   private final int fontHeight = font.getHeight();
   private final int chineseCharWidth = font.charWidth('\u4f60');
   private byte state;
   private byte prevState;
   private int frameCounter;
   private Image background;
   private byte menuIndex;
   private Image background2;
   private Image backBuffer;
   private static MusicPlayer musicPlayer;
   byte volumeIndex;
   /**
    * volumeIndex indexes this array, so it ranges 0..4.
    */
   private final byte[] volumeLevels = {0, 25, 50, 75, 100};
   private final String[] volumeOptions = {"音量设置", "开", "关"};
   private int dialogIndex;
   private final String[] saveSlotNames = {"自动存档", "玩家存档", "玩家存档"};
   private String[] saveSlotInfo = {"", "", ""};
   /**
    * -1 marks a save slot with no record.
    */
   private int[] cursorSlots = {-1, -1, -1};
   private String[] saveRecordNames = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
   private Image backImage;
   private Image frameImage;
   private boolean loaded;
   private boolean paused;
   private int loadingProgress;
   private int scrollX = 0;
   private int scrollY = 0;
   private boolean battleActive;
   private TileMap map;
   private int viewX;
   private int[] cellIndices;
   private int counter;
   private int cursorY;
   private boolean isBossFight;
   private RecordStore2 commandQueue;
   private String archiveName;
   private String currentScript;
   byte mode;
   private byte moveMode;
   private int scrollX2;
   private Actor[] actors;
   private int[] bakedRows;
   private boolean alerted;
   private String stageTitle;
   private int barMax;
   private int barValue;
   private int barY = font.getHeight();
   private int barWidth = 182;
   private byte mapType;
   private TextBox currentMessage;
   private Vector itemsList = new Vector();
   private Vector enemyList = new Vector();
   private Vector effectList = new Vector();
   private long lastFrameTime;
   private byte dirty;
   private final int lineSpacing = font.getHeight() + 10;
   private int textShift;
   private String currentText;
   private TextBox[] effects = new TextBox[3];
   private int[][] cooldowns = new int[2][3];
   private String currentTitle;
   private int animSpeed;
   private int badgeTimer;
   private int cameraX;
   private int shopMode;
   private Image[] arrowImages;
   private boolean closing;
   private Image bannerImage;
   private Image arrowImage;
   private final int originX;
   private final int originY;
   private final int panelWidth;
   private final int screenHeight;
   private Vector actionQueue = new Vector(100, 20);
   public Vector animations = new Vector(10, 2);
   private int chapter;
   private byte language;
   public Player player;
   private boolean isVictory;
   public boolean exitRequested;
   static final String[] eventKeys = {"event", "stageID"};
   private Image backgroundImage;
   private Image badgeImage;
   private final int emptyLabelWidth = font.stringWidth("暂无存档");
   private int animFrame;
   private int[] backgroundPixels;
   private int animTick;
   private boolean isBlinking;
   private Image footerImage;
   public static boolean isSecondTab = false;
   public static boolean effectsMuted = false;
   private ActionScript hudPanel;
   private int menuAnim;
   public static int nextScene;
   private static boolean debugMode;

   // Dismisses the current message on a key press and shows the next queued one, if any.
   private void advanceTasks() {
      // lastFrameTime controls dismissal: above 0 the message is still on its timer, -1 waits for
      // the key checked by keyPressed(true), and 0 accepts any key.
      if(this.currentMessage != null) {
         if(this.lastFrameTime > 0L) {
            return;
         }

         if(this.lastFrameTime == -1L && UiKit.keyPressed(true) || this.lastFrameTime == 0L && UiKit.anyKeyPressed()) {
            UiKit.clearKeys();
            this.currentMessage = null;
            // Once the queue is empty, the screen returns to the state it had before the message,
            // and mode 2 then asks to exit.
            if(this.itemsList.isEmpty()) {
               this.state = this.prevState;
               if(this.mode == 2) {
                  this.exitRequested = true;
               }
            } else {
               // itemsList, enemyList and effectList are parallel queues. Each message is popped
               // with its own type byte and timing value, so all three must always be pushed and
               // removed together.
               this.currentMessage = (TextBox)this.itemsList.firstElement();
               this.itemsList.removeElementAt(0);
               this.mapType = ((Byte)this.enemyList.firstElement()).byteValue();
               this.enemyList.removeElementAt(0);
               this.lastFrameTime = ((Integer)this.effectList.firstElement()).intValue();
               this.effectList.removeElementAt(0);
            }

            // isBlinking is set when a revive could not be paid for. Dismissing that message
            // leaves for scene 3.
            if(this.isBlinking) {
               nextScene = 3;
               this.exitToPreviousScreen();
            }

            this.isBlinking = false;
         }
      }

   }

   private void processInput() {
      // Confirm revives the player. In debugMode this costs 5000 money and is refused below that
      // amount.
      if(UiKit.isConfirmPressed()) {
         if(debugMode) {
            Inventory gold;
            if((gold = this.player.inventory).money >= 5000) {
               this.player.inventory.addMoney(-5000);
               this.battleActive = false;
               this.player.revive();
               this.state = 12;
            } else {
               this.addMessage("金钱不足", 0, (byte)1);
               this.isBlinking = true;
            }
         } else {
            this.battleActive = false;
            this.player.revive();
            this.state = 12;
         }
      }
      else if(UiKit.isKeyPressed(10, true)) {
         this.player.reset();
         UiKit.clearKeys();
         this.releaseResources();
         this.loadStartImages();
         // This leaves menuIndex at 1 and menuAnim at (1+1)*5-1 = 9.
         this.menuAnim = (this.menuIndex = 1) + 1;
         this.menuAnim = this.menuAnim * 5 - 1;
      }
   }

   private void drawSaveSlots(Graphics graphics) {
      int x;
      x = this.originX + 3;
      int y = this.originY + 6;
      // The backdrop is drawn as a 170 and a 30 pixel strip, together the 200-pixel height of the
      // frame.
      Gfx.drawRgb(graphics, this.backgroundPixels, x, y, 170, 170, 0, true);
      Gfx.drawRgb(graphics, this.backgroundPixels, x, y + 170, 170, 30, 0, true);
      Gfx.setScreenClip(graphics, 240, 320);
      Gfx.drawFrame(graphics, x, y, 170, 200, false, 0);
      int labelX = this.originX + 33;
      // This centers a line of text in a 16-pixel row. Example: font height 12 gives 2.
      int offsetY = 16 - this.fontHeight >> 1;

      for(int index = 0; index < this.saveSlotNames.length; ++index) {
         int rowY = this.originY + 17 + index * 58 + offsetY;
         if(index == this.dialogIndex) {
            Gfx.drawFrame(graphics, x + 8, rowY - 4, 154, 64, false, 0);
         }

         // The auto slot, index 0, is labelled in red. Player slots use -1.
         Gfx.drawText(graphics, this.saveSlotNames[index], labelX + 10, rowY, index == 0?16711680:-1, 0);
         if(this.cursorSlots[index] != -1) {
            Gfx.drawText(graphics, "存档点：", labelX + (138 - this.font.stringWidth(this.saveSlotNames[index]) >> 1), rowY + 16, '\uff00', -1);
            Gfx.drawText(graphics, this.saveSlotInfo[index], labelX + (138 - this.font.stringWidth(this.saveSlotNames[index]) >> 1), rowY + 32, 16776960, -1);
         } else {
            Gfx.drawText(graphics, "暂无存档", labelX + (138 - this.emptyLabelWidth >> 1), rowY + 16, '\uff00', -1);
         }
      }

      this.drawLogo(graphics);
   }

   private void drawVolumeMenu(Graphics graphics) {
      this.drawBuffer(graphics, this.originX, this.originY, this.panelWidth, this.screenHeight);
      graphics.setClip(this.originX, this.originY, this.panelWidth, this.screenHeight);
      graphics.setColor(8929314);
      UiKit.resetClip(graphics);
      Gfx.drawCenteredText(graphics, this.volumeOptions[0], 240, this.originY + 10, -1, this.font);
      if(this.volumeIndex > 0) {
         Gfx.drawCenteredText(graphics, this.volumeOptions[1], 240, this.originY + 140, -1, this.font);
      } else {
         Gfx.drawCenteredText(graphics, this.volumeOptions[2], 240, this.originY + 140, -1, this.font);
      }

      // The four bars are 9 pixels wide and 20 apart, spanning 3*20+9 = 69 pixels. Subtracting
      // 60+9 centers them in the panel.
      int startX = this.originX + (this.panelWidth - 60 - 9 >> 1);
      int centerY = this.originY + (this.screenHeight >> 1);

      int index;
      // Every bar draws its empty slice. The first volumeIndex bars also get the filled slice from
      // the same x offset, index*9.
      for(index = 0; index < 4; ++index) {
         this.drawClipped(graphics, this.backBuffer, startX + index * 20, centerY, index * 9, 0, 9, 14);
         if(index < this.volumeIndex) {
            this.drawClipped(graphics, this.background2, startX + index * 20, centerY, index * 9, 0, 9, 14);
         }
      }

      graphics.setClip(this.originX, this.originY, this.panelWidth, this.screenHeight);
      if(this.volumeIndex > 0) {
         Gfx.drawRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 0, startX - 15 - this.arrowImages[1].getWidth() - Gfx.frameCount % 3, centerY + (14 - this.arrowImages[1].getHeight() >> 1));
      }

      // The right arrow hides at the top level, index 4. Both arrows jitter 0..2 pixels with the
      // frame count.
      if(this.volumeIndex < this.volumeLevels.length - 1) {
         Gfx.drawRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, startX + 24 + 60 + Gfx.frameCount % 3, centerY + (14 - this.arrowImages[1].getHeight() >> 1));
      }

      this.drawLogo(graphics);
   }

   private void drawLoading(Graphics graphics) {
      UiKit.clearScreen(graphics, 0);
      graphics.setColor(62580);
      // Characters per line are the screen width in CJK glyphs minus one. Example: 12-pixel glyphs
      // give 19.
      Gfx.drawWrappedText(graphics, this.helpLines[this.animFrame], 240, 320, 240 / this.chineseCharWidth - 1, 40, -1, this.font);
      graphics.drawString("Zephyr修改...", 240 - this.font.stringWidth("加载中") - 10 >> 1, 210, 0);
      this.drawClipped(graphics, this.backImage, 240 - this.backImage.getWidth() >> 1, 270, 0, 0, this.backImage.getWidth(), this.backImage.getHeight());
      // loadingProgress 80 fills the bar. Example: 40 draws half the frame image's width.
      this.drawClipped(graphics, this.frameImage, 240 - this.frameImage.getWidth() >> 1, 273, 0, 0, this.loadingProgress * this.frameImage.getWidth() / 80, this.frameImage.getHeight());
   }

   private void renderScene(Graphics graphics) {
      if(this.map != null) {
         TileMap tileMap = this.map;
         int bx = 0;
         int by = 0;
         Graphics gfx = graphics;
         TileMap tileMapRef = tileMap;
         gfx.setClip(0, 0, tileMapRef.viewWidth, tileMapRef.viewHeight);
         short tileX0 = tileMapRef.viewX;
         short tileY0 = tileMapRef.viewY;
         int worldX = tileX0 + tileMapRef.scrollOffsetX;
         int worldY = tileY0 + tileMapRef.scrollOffsetY;
         if(tileMapRef.renderMode == 1) {
            for(int t = 0; t < tileMapRef.lowerObjectIds.length; ++t) {
               Image tileImage = tileMapRef.images[TileMap.imageIndex((int)tileMapRef.lowerObjectIds[t])];
               if(Gfx.intersects(worldX, worldY, tileMapRef.viewWidth, tileMapRef.viewHeight, tileMapRef.lowerObjectX[t], tileMapRef.lowerObjectY[t], tileImage.getWidth(), tileImage.getHeight())) {
                  Gfx.drawImage(gfx, tileImage, 0 + (tileMapRef.lowerObjectX[t] - worldX), 0 + (tileMapRef.lowerObjectY[t] - worldY), TileMap.transform(tileMapRef.lowerObjectIds[t]));
               }
            }
         } else if(tileMapRef.buffered && tileMapRef.bufferImage != null) {
            // The buffer image wraps around; only newly visible rows and columns are redrawn into it.
            int col;
            int colEnd = (col = worldX / tileMapRef.tileWidth) + tileMapRef.bufferCols - 1;
            int row;
            int rowEnd = (row = worldY / tileMapRef.tileHeight) + tileMapRef.bufferRows - 1;
            // A full redraw resets all four buffered bounds. The strip logic below relies on them
            // matching what the buffer holds.
            if(tileMapRef.bufferDirty) {
               tileMapRef.bufferDirty = false;
               tileMapRef.bufferGraphics.setColor(tileMapRef.backgroundColor);
               tileMapRef.bufferGraphics.fillRect(0, 0, tileMapRef.bufferWidth, tileMapRef.bufferHeight);
               tileMapRef.renderTiles(col, row, colEnd, rowEnd);
               tileMapRef.bufferedColStart = col;
               tileMapRef.bufferedColEnd = colEnd;
               tileMapRef.bufferedRowStart = row;
               tileMapRef.bufferedRowEnd = rowEnd;
            }

            int startA;
            int endA;
            // The camera moved across columns, so only the newly exposed strip is drawn. Moving
            // left draws col up to the old start, capped at colEnd for jumps wider than the
            // buffer. Moving right starts after the old end, raised to col when the jump skipped
            // past it. Example: buffered 10..25 with 16 columns, new col 12 draws 26..27.
            if(tileMapRef.bufferedColStart != col) {
               if(col < tileMapRef.bufferedColStart) {
                  startA = col;
                  if((endA = tileMapRef.bufferedColStart - 1) > colEnd) {
                     endA = colEnd;
                  }
               } else {
                  startA = tileMapRef.bufferedColEnd + 1;
                  endA = colEnd;
                  if(startA < col) {
                     startA = col;
                  }
               }

               // The column strip uses the old row range. The row pass below then uses the column
               // range just updated, so a diagonal move fills the corner exactly once.
               tileMapRef.renderTiles(startA, tileMapRef.bufferedRowStart, endA, tileMapRef.bufferedRowEnd);
               tileMapRef.bufferedColStart = col;
               tileMapRef.bufferedColEnd = colEnd;
            }

            if(tileMapRef.bufferedRowStart != row) {
               int startB;
               int endB;
               if(row < tileMapRef.bufferedRowStart) {
                  startB = row;
                  if((endB = tileMapRef.bufferedRowStart - 1) > rowEnd) {
                     endB = rowEnd;
                  }
               } else {
                  startB = tileMapRef.bufferedRowEnd + 1;
                  endB = rowEnd;
                  if(startB < row) {
                     startB = row;
                  }
               }

               tileMapRef.renderTiles(tileMapRef.bufferedColStart, startB, tileMapRef.bufferedColEnd, endB);
               tileMapRef.bufferedRowStart = row;
               tileMapRef.bufferedRowEnd = rowEnd;
            }

            // These are the view's edges taken modulo the buffer size. If an end offset is not
            // past its start, the view wraps on that axis, so the buffer is drawn in two pieces
            // (one axis wraps) or four (both wrap). Example: bufferWidth 256, worldX 200,
            // viewWidth 240 gives offX 200 and offXEnd 184, so the left 56 pixels come from the
            // buffer's right edge and the rest from its left edge.
            int offX = worldX % tileMapRef.bufferWidth;
            int offXEnd = (worldX + tileMapRef.viewWidth) % tileMapRef.bufferWidth;
            int offY = worldY % tileMapRef.bufferHeight;
            int offYEnd = (worldY + tileMapRef.viewHeight) % tileMapRef.bufferHeight;
            gfx.setColor(tileMapRef.backgroundColor);
            gfx.fillRect(0, 0, tileMapRef.viewWidth, tileMapRef.viewHeight);
            if(offXEnd > offX) {
               if(offYEnd > offY) {
                  gfx.drawImage(tileMapRef.bufferImage, -offX, -offY, 0);
               } else {
                  gfx.setClip(0, 0, tileMapRef.viewWidth, tileMapRef.bufferHeight - offY);
                  gfx.drawImage(tileMapRef.bufferImage, -offX, -offY, 0);
                  gfx.setClip(0, tileMapRef.bufferHeight - offY, tileMapRef.viewWidth, offYEnd);
                  gfx.drawImage(tileMapRef.bufferImage, -offX, tileMapRef.bufferHeight - offY, 0);
               }
            } else if(offYEnd > offY) {
               gfx.setClip(0, 0, tileMapRef.bufferWidth - offX, tileMapRef.viewHeight);
               gfx.drawImage(tileMapRef.bufferImage, -offX, -offY, 0);
               gfx.setClip(tileMapRef.bufferWidth - offX, 0, offXEnd, tileMapRef.viewHeight);
               gfx.drawImage(tileMapRef.bufferImage, tileMapRef.bufferWidth - offX, -offY, 0);
            } else {
               gfx.setClip(0, 0, tileMapRef.bufferWidth - offX, tileMapRef.bufferHeight - offY);
               gfx.drawImage(tileMapRef.bufferImage, -offX, -offY, 0);
               gfx.setClip(tileMapRef.bufferWidth - offX, 0, offXEnd, tileMapRef.bufferHeight - offY);
               gfx.drawImage(tileMapRef.bufferImage, tileMapRef.bufferWidth - offX, -offY, 0);
               gfx.setClip(0, tileMapRef.bufferHeight - offY, tileMapRef.bufferWidth - offX, offYEnd);
               gfx.drawImage(tileMapRef.bufferImage, -offX, tileMapRef.bufferHeight - offY, 0);
               gfx.setClip(tileMapRef.bufferWidth - offX, tileMapRef.bufferHeight - offY, offXEnd, offYEnd);
               gfx.drawImage(tileMapRef.bufferImage, tileMapRef.bufferWidth - offX, tileMapRef.bufferHeight - offY, 0);
            }
         } else {
            gfx.setColor(tileMapRef.backgroundColor);
            gfx.fillRect(0, 0, tileMapRef.viewWidth, tileMapRef.viewHeight);
            tileMapRef.drawLayer(gfx, 0, 0, false);
         }

         // Actors are painted between the lower and upper map layers, so upper objects can cover
         // them.
         this.paintAll(graphics);
         TileMap tileMap2 = this.map;
         int tileCol = 0;
         int tileRow = 0;
         Graphics gfx2 = graphics;
         TileMap tileMap3 = tileMap2;
         if(tileMap2.renderMode == 1) {
            for(int t = 0; t < tileMap3.upperObjectIds.length; ++t) {
               Image tileImage = tileMap3.images[TileMap.imageIndex((int)tileMap3.upperObjectIds[t])];
               if(Gfx.intersects(tileMap3.viewX, tileMap3.viewY, tileMap3.viewWidth, tileMap3.viewHeight, tileMap3.upperObjectX[t], tileMap3.upperObjectY[t], tileImage.getWidth(), tileImage.getHeight())) {
                  Gfx.drawImage(gfx2, tileImage, 0 + (tileMap3.upperObjectX[t] - tileMap3.viewX) + tileMap3.scrollOffsetX, 0 + (tileMap3.upperObjectY[t] - tileMap3.viewY) + tileMap3.scrollOffsetY, TileMap.transform(tileMap3.upperObjectIds[t]));
               }
            }
         } else {
            tileMap3.drawLayer(gfx2, 0, 0, true);
         }

         int stageId;
         // The HUD panel shows only for stage ids below 300 or in 400..499, and only while neither
         // static flag is set.
         if(!effectsMuted && !isSecondTab && ((stageId = RecordStore2.lookup(eventKeys[1]).intValue()) < 300 || stageId >= 400 && stageId < 500)) {
            this.hudPanel.draw(graphics, 0, Gfx.frameCount, 240, 0);
         }

         Graphics gfx3 = graphics;
         GameScreen screen = this;

         // Effect lines stack upward from the bottom, one font height apart. The loop stops at the
         // first slot with no time left, so active slots must stay packed from index 0.
         for(int t = 0; t < 3 && screen.cooldowns[1][t] > 0; ++t) {
            screen.effects[t].draw(gfx3, screen.cooldowns[0][t], 320 - (t + 1) * screen.font.getHeight() - 24);
         }

         UiKit.resetClip(graphics);
         // Scrolling text takes priority over the progress bar, and the bar over the title. The
         // text enters from x 235 and moves left as textShift grows, clipped to a 118-pixel strip.
         if(this.dirty > 0) {
            Graphics gfx4 = graphics;
            GameScreen screen2 = this;
            gfx4.setClip(113, 3, 118, screen2.lineSpacing);
            Gfx.drawText(gfx4, screen2.currentText, 235 - screen2.textShift, 3 + (screen2.lineSpacing - screen2.font.getHeight() >> 1), -1, 0);
         } else if(this.alerted) {
            this.drawProgressBar(graphics);
         } else {
            Gfx.drawText(graphics, this.currentTitle, 240 + this.animSpeed, 0, 0, 16777215);
         }

         if(this.player.comboCount > 1 && this.player.comboTimer < 40) {
            Gfx.drawImage(graphics, this.bannerImage, 240 - this.bannerImage.getWidth() - 10, 40, 0);
            this.drawNumber(graphics, this.arrowImage, this.player.comboCount, 240 - this.bannerImage.getWidth() - 10, 40, 3, 1, 1);
         }

         if(this.isBossFight) {
            this.drawMinimap(graphics);
         }

         this.paintHud(graphics);
         // language works as the prompt's vertical offset. During victory it climbs by 4 and wraps
         // from 52 back to 40. Afterwards it falls by 2 until it reaches 0, so the prompt y
         // settles at 298.
         if(this.isVictory) {
            if(this.language < 50) {
               this.language += 4;
            } else {
               this.language = 40;
            }
         } else if(this.language > 0) {
            this.language -= 2;
         } else {
            this.language = 0;
         }

         if(!this.closing) {
            this.drawPrompt(graphics, true, 36, this.originX + 44, 298 + this.language);
         }

         Gfx.setScreenClip(graphics, 240, 320);
         int footerWidth = this.footerImage.getWidth();
         int footerHalf = this.footerImage.getHeight() >> 1;
         int stageNumber;
         // Stages 100, 701 and 702 draw no logo, background, badge or footer.
         if((stageNumber = RecordStore2.lookup(eventKeys[1]).intValue()) != 100 && stageNumber != 701 && stageNumber != 702) {
            if(debugMode) {
               graphics.setColor(-1);
               Gfx.drawStyledText(graphics, "商店", 240 - this.chineseCharWidth - this.chineseCharWidth - 2, 296 - this.fontHeight, -1, 0, (byte)1);
            }

            if(this.state == 18 || this.state == 26 || this.state == 25 || this.state == 15) {
               this.drawLogo(graphics);
            } else if(this.state != 22) {
               // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the badge sits just left of
               // the background image.
               graphics.drawImage(this.backgroundImage, 240, 320, 40);
               if(this.badgeTimer > 0) {
                  graphics.drawImage(this.badgeImage, 240 - this.backgroundImage.getWidth(), 320, 36);
               }
            }

            if(this.state != 22) {
               this.drawClipped(graphics, this.footerImage, 0, 320 - footerHalf, 0, 0, footerWidth, footerHalf);
            }
         }
      }

      Graphics gfxCopy = graphics;
      GameScreen screenCopy = this;
   }

   private void drawMinimap(Graphics graphics) {
      int offsetX = 240 - this.counter >> 1;
      int offsetY = 320 - this.cursorY >> 1;
      // A minimap wider than 225 pixels is shifted to keep the player dot centered. The shift is
      // clamped so no more than 15 pixels of margin show at either side.
      if(this.counter > 225) {
         int shiftX;
         if((offsetX -= (shiftX = this.player.mapX * this.counter / this.map.pixelWidth) - (this.counter >> 1)) > 15) {
            offsetX = 15;
         } else if(this.counter - 240 + offsetX < 15) {
            offsetX = 240 - this.counter - 15;
         }
      }

      if(this.cursorY > 305) {
         int shiftY;
         if((offsetY -= (shiftY = this.player.mapY * this.cursorY / this.map.pixelHeight) - (this.cursorY >> 1)) > 15) {
            offsetY = 15;
         } else if(320 - offsetY - this.cursorY > 15) {
            offsetY = this.cursorY - 320 - 15;
         }
      }

      UiKit.resetClip(graphics);
      Gfx.drawRgb(graphics, this.cellIndices, offsetX, offsetY, this.counter, this.cursorY, 0, true);
      graphics.setColor(16776960);
      // Map coordinates are scaled by multiplying before dividing to keep precision. Example: a
      // 960-pixel map, a 240-pixel minimap and mapX 480 give dot x 120.
      int dotX = offsetX + this.player.mapX * this.counter / this.map.pixelWidth;
      int dotY = offsetY + this.player.mapY * this.cursorY / this.map.pixelHeight;
      // The player marker pulses through three sizes, two frames each, over a 6-frame cycle.
      if(Gfx.frameCount % 6 < 2) {
         graphics.drawRoundRect(dotX - 1, dotY - 1, 2, 2, 1, 1);
      } else if(Gfx.frameCount % 6 < 4) {
         graphics.drawRoundRect(dotX - 2, dotY - 2, 4, 4, 2, 2);
      } else if(Gfx.frameCount % 6 < 6) {
         graphics.drawRoundRect(dotX - 3, dotY - 3, 6, 6, 4, 4);
      }

      // Kinds 9 and 10 are red and 7 black, 6 and 8 are 4-pixel squares, and 5 is a ring that
      // blinks every 4 frames. Hidden actors and other kinds are not shown.
      for(int index = 0; index < this.actionQueue.size(); ++index) {
         Actor actor;
         int actorX = (actor = (Actor)this.actionQueue.elementAt(index)).mapX * this.counter / this.map.pixelWidth;
         int actorY = actor.mapY * this.cursorY / this.map.pixelHeight;
         if(!actor.hidden) {
            if(actor.kind != 10 && actor.kind != 9) {
               if(actor.kind == 7) {
                  graphics.setColor(0);
                  graphics.fillRect(offsetX + actorX - 1, offsetY + actorY - 1, 3, 3);
               } else if(actor.kind == 6) {
                  graphics.setColor(7095536);
                  graphics.fillRect(offsetX + actorX - 2, offsetY + actorY - 2, 4, 4);
               } else if(actor.kind == 8) {
                  graphics.setColor(-1);
                  graphics.fillRect(offsetX + actorX - 2, offsetY + actorY - 2, 4, 4);
               } else if(actor.kind == 5) {
                  graphics.setColor(-1);
                  if(Gfx.frameCount % 8 < 4) {
                     graphics.drawRoundRect(offsetX + actorX - 2, offsetY + actorY - 2, 4, 4, 2, 2);
                  } else {
                     graphics.drawRoundRect(offsetX + actorX - 3, offsetY + actorY - 3, 6, 6, 3, 3);
                  }
               }
            } else {
               graphics.setColor(16711680);
               graphics.fillRect(offsetX + actorX - 1, offsetY + actorY - 1, 3, 3);
            }
         }
      }

   }

   /**
    * Drawn only in mode 0 while the player is visible. barMax must be nonzero.
    */
   private void drawProgressBar(Graphics graphics) {
      if(this.mode != 0) {
         return;
      }

      if(this.player.hidden) {
         return;
      }

      Gfx.drawText(graphics, this.stageTitle, 240 - this.font.stringWidth(this.stageTitle), 1, 0, 16777215);
      graphics.setClip(this.barWidth, this.barY, 57, 9);
      graphics.setColor(4013368);
      graphics.fillRect(this.barWidth + 1, this.barY + 1, 55, 7);
      graphics.setColor(16776960);
      // The fill is scaled to 55 pixels. Example: barValue 30 of barMax 60 gives 27.
      graphics.fillRect(this.barWidth + 1, this.barY + 1, this.barValue * 55 / this.barMax, 7);
      graphics.setColor(15976556);
      graphics.drawLine(this.barWidth + 1, this.barY + 1, this.barWidth + this.barValue * 55 / this.barMax, this.barY + 1);
      graphics.drawLine(this.barWidth + 1, this.barY + 8 - 1, this.barWidth + this.barValue * 55 / this.barMax, this.barY + 8 - 1);
      graphics.setColor(15960172);
      graphics.drawLine(this.barWidth + 1, this.barY, this.barWidth + 56 - 1, this.barY);
      graphics.drawLine(this.barWidth + 1, this.barY + 8, this.barWidth + 56 - 1, this.barY + 8);
      graphics.drawLine(this.barWidth, this.barY + 1, this.barWidth, this.barY + 8 - 1);
      graphics.drawLine(this.barWidth + 56, this.barY + 1, this.barWidth + 56, this.barY + 8 - 1);
   }
}
