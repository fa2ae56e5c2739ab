package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {
   public static GameScreen instance;
   private Thread gameThread;
   private final Font font = Fonts.defaultFont;
   private final int fontHeight = font.getHeight();
   private boolean paused;
   private TileMap map;
   private int viewX;
   private int viewY;
   private int counter;
   private int cursorY;
   private int attack;
   private int groupIndex;
   private int badgeTimer;
   private int rewardIndex;
   private int actionCursor;
   private int shopMode;
   private int tipX;
   private Image digitSheet;
   private static Image[] effectFrames;
   private final int originX;
   private int menuWidth;
   private Vector activeEnemies = new Vector(20, 5);
   private Vector effects2 = new Vector(5, 1);
   private int chapter;
   public Player player;
   static final String[] eventKeys = new String[]{"event", "stageID"};
   private Image avatarImage1;
   private Image avatarImage2;
   private Image avatarImage3;
   private Image avatarImage4;
   private int buyCount;
   private int[] backgroundPixels;
   private int animTick;
   private Image battleImage1;
   private Image armorIcon;
   private Image battleImage3;
   private Image battleImage4;
   public static boolean isSecondTab = false;
   public static boolean effectsMuted = false;
   private Marker[] markers;
   private Image markerImage;

   private void paintAll(Graphics graphics) {
      for (int i = 0; i < this.activeEnemies.size(); i++) {
         Actor actor;
         // Actors in state 4 or 5 are drawn first, so everything after this loop paints over them.
         if ((actor=(Actor)this.activeEnemies.elementAt(i)) != null
            && !actor.dead
            && (actor.state == 4 || actor.state == 5) ) {
            actor.draw(graphics, this.viewX, this.viewY, this.map.offsetX, this.map.offsetY);
         }
      }

      // drawClipped leaves a narrow clip set, so the clip is widened to the 240x320 screen before
      // the next layer.
      CollisionUtil.clipTo(graphics, 240, 320);

      for (int i = 0; i < this.effects2.size(); i++) {
         Effect effect1;
         (effect1 = (Effect)this.effects2.elementAt(i))
            .draw(
               graphics,
               this.armorIcon,
               this.battleImage3,
               this.battleImage1,
               this.viewX + this.map.offsetX,
               this.viewY + this.map.offsetY
            );
         // A finished effect is handed to the player and removed. The i-- keeps the next element
         // from being skipped after the shift.
         if (effect1.isFinished(this.player.posX + 6, this.player.posY + 3)) {
            this.player.collect(effect1);
            this.effects2.removeElementAt(i);
            i--;
         }
      }

      if (effectsMuted) {
         CollisionUtil.clipTo(graphics, 240, 320);

         for (int i = 0; i < 35; i++) {
            this.markers[i]
               .update(this.player.originX, this.player.scrollY, this.viewX, this.viewY);
            Marker marker = this.markers[i];
            if (effectsMuted) {
               graphics.setColor(8099735);
               if (!marker.isCircle) {
                  graphics.drawLine(marker.x, marker.y, marker.x, marker.y - 4);
               } else {
                  int diameter;
                  // The shift binds after the addition, so diameter = (radius + 1) * 2 and half =
                  // radius + 1. For example, radius 4 gives diameter 10 and half 5.
                  int half = (diameter = marker.radius + 1 << 1) >> 1;
                  graphics.drawArc(marker.x - this.viewX - half, marker.y - this.viewY - half, diameter, diameter, 0, 360);
               }
            }
         }
      }

      // draw the remaining actors sorted by their bottom edge so lower ones overlap higher ones
      for (int i = 0; i < this.activeEnemies.size(); i++) {
         Actor actor;
         if ((actor = (Actor)this.activeEnemies.elementAt(i)) != null
            && !actor.dead
            && actor.state != 3
            && actor.state != 12
            && actor.state != 4
            && actor.state != 5) {
            int posY = actor.posY + actor.height;
            int index = i;
            // One selection-sort step per drawn actor: the eligible actor with the smallest bottom
            // edge from i onward is swapped into slot i. The vector stays reordered between
            // frames. Only eligible actors ever move, because the one at i is eligible too.
            if ( i < this.activeEnemies.size() - 1) {
               for (int j = i + 1; j < this.activeEnemies.size(); j++) {
                  Actor actor2;
                  if ((actor2 = (Actor)this.activeEnemies.elementAt(j)) != null
                     && !actor2.dead
                     && actor2.state != 3
                     && actor2.state != 12
                     && actor2.state != 4
                     && actor2.state != 5
                     && (actor2.posY + actor2.height) < posY) {
                     posY = (actor2.posY + actor2.height);
                     index = j;
                  }
               }

               if (index != i) {
                  Object object = this.activeEnemies.elementAt(index);
                  this.activeEnemies.setElementAt(object, i);
                  this.activeEnemies.setElementAt(actor, index);
               }
            }
            // Re-read after a possible swap, since slot i may now hold a different actor.
            actor = (Actor)this.activeEnemies.elementAt(i);
            actor.draw(graphics, this.viewX, this.viewY, this.map.offsetX, this.map.offsetY);
         }
      }

      if (isSecondTab) {
         CollisionUtil.clipTo(graphics, 240, 320);

         for (int i = 0; i < 17; i++) {
            this.markers[i]
               .update(this.player.originX, this.player.scrollY, this.viewX, this.viewY);
            Marker marker = this.markers[i];
            // Marker frames are 7x7 cells laid side by side in markerImage.
            drawClipped(graphics, this.markerImage, marker.x, marker.y, marker.frame * 7, 0, 7, 7);
         }
      }

      // Actors in state 3 or 12 are drawn last, above all other layers.
      for (int i = 0; i < this.activeEnemies.size(); i++) {
         Actor actor;
         if ((actor = (Actor)this.activeEnemies.elementAt(i)) != null
            && !actor.dead
            && (actor.state == 3 || actor.state == 12)) {
            actor.draw(graphics, this.viewX, this.viewY, this.map.offsetX, this.map.offsetY);
         }
      }
   }
   /**
    * Shows the w x h region at (srcX, srcY) of the image at (x, y). The image is shifted left and
    * up by the source offset, and anchor 20 is TOP|LEFT. The clip stays set afterwards.
    */
   public static final void drawClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
      graphics.setClip(x, y, w, h);
      graphics.drawImage(image, x - srcX, y - srcY, 20);
   }

   // draws value with a 10-digit sprite sheet; returns the width taken
   static int drawNumber(
      Graphics graphics, Image image, int value, int x, int y, int maxDigits, int align, int spacing
   ) {
      int drawX = 0;
      // Negative values are drawn as 0.
      if (value < 0) {
         value = 0;
      }

    int width = image.getWidth() / 10;
    int height = image.getHeight();

    // After the loop, parts[0] holds the leading digit and parts[1] holds 10^(digits-1). For 472
    // this gives digits 3, parts[0] 4 and parts[1] 100. The later digits are then (472/10)%10 = 7
    // and 472%10 = 2.
    int digits = 1;
    long[] parts;
    (parts=new long[2])[0] = value;
      parts[1]=1L;

      for (; parts[0]>9L; parts[1]*=10L) {
         digits++;
         parts[0]/=10L;
      }

      // A number longer than maxDigits is replaced by four copies of the first frame of
      // effectFrames[2].
      if (digits > maxDigits) {
         for (int i = 0; i < 4; i++) {
            drawDigit(graphics, effectFrames[2], x + i * width, y-1, 1, 0, align);
         }
      } else {
         for (int i = 0; i < digits; i++) {
            if (i == 0) {
               // Align 0 starts at x, 1 ends at x, and 2 centres on x. Each step is width +
               // spacing.
               switch (align) {
                  case 0:
                     drawX = x;
                     break;
                  case 1:
                     drawX = x - (width + spacing) * digits;
                     break;
                  case 2:
                     drawX = x - (((width + spacing) * digits) >> 1);
                     break;
                  default:
                     break;
               }

               drawClipped(graphics, image, drawX, y, (int)(parts[0] * width), 0, width, height);
            } else {
                parts[1]/=10L;
               switch (align) {
                  case 0:
                     drawX = x + ((width + spacing) * i);
                     break;
                  case 1:
                     drawX = x + ((width + spacing) * (i - digits));
                     break;
                  case 2:
                     drawX = x - (((width + spacing) * digits) >> 1) + ((width + spacing) * i);
                     break;
                  default:
                     break;
               }

               drawClipped(graphics, image, drawX, y, (int)((value/parts[1])%10L * width), 0, width, height);
            }
         }
      }

    int result;
      // The returned width assumes 1 px spacing, whatever spacing or align were passed.
      return result = digits * (width + 1);
   }
   /**
    * The image is split into digitCount equal frames. Only the leftmost frame is drawn, and its
    * width is returned.
    */
   private static int drawDigit(
      Graphics graphics, Image image, int startX, int y, int digitCount, int digitIndex, int align
   ) {
    int width = image.getWidth() / digitCount;
    int height = image.getHeight();

      int x = 0;
      switch (align) {
         case 0:
            x = startX;
            break;
         case 1:
            x = startX - width;
            break;
         case 2:
            x = startX - (width >> 1);
            break;
         default:
            break;
      }

      drawClipped(graphics, image, x, y, (width * 0), 0, width, height);
      return width;
   }

   // draws "value1/value2" using a separator image between the numbers
   private static void drawValuePair(
      Graphics graphics, Image image1, Image image2, int value1, int value2, int x, int y, int maxDigits, int align, int spacing
   ) {
      // Value1 always starts at x 47. The separator begins 4 px before value1's returned width
      // ends. Value2 starts 1 px before the separator's right edge.
      int width = drawNumber(graphics, image1, value1, 47, y, 6, 0, 0);
      drawNumber(
         graphics,
         image1,
         value2,
         width + 47 + drawDigit(graphics, image2, width + 47 - 4, y, 2, 0, 0) - 5,
         y,
         6,
         0,
         0
      );
   }

   private void paintHud(Graphics graphics) {
      IntValue intValue;
      int stage;
      // Stages 100, 701 and 702 show no HUD, and neither does a dead player.
      if ((stage = (intValue = RecordStore2.findValue(eventKeys[1])).value) != 100
         && stage != 701
         && stage != 702) {
         if (this.player.dead) {
            return;
         }

         CollisionUtil.clipTo(graphics, 240, 320);
         graphics.drawImage(this.avatarImage1, 0, 0, 0);
         drawNumber(graphics, this.digitSheet, this.player.gold, 35, 36, 3, 2, 0);
         drawNumber(graphics, this.digitSheet, Player.stageNumber + 1, 13, 44, 1, 2, 0);
         // Bar length is proportional to the value. For example, hp 30 of maxHp 60 gives 50 of the
         // 100 px HP bar. The MP bar is 80 px long and the EXP bar 60 px.
         graphics.setClip(41, 4, (this.player.hp * 100) / this.player.maxHp, 11);
         graphics.drawImage(this.avatarImage2, 41, 4, 0);
         graphics.setClip(43, 18, (this.player.mp * 80) / this.player.maxMp, 11);
         graphics.drawImage(this.avatarImage3, 43, 18, 0);
         graphics.setClip(43, 31, (this.player.exp * 60) / this.player.maxExp, 11);
         graphics.drawImage(this.avatarImage4, 43, 34, 0);
         drawValuePair(
            graphics,
            this.digitSheet,
            effectFrames[0],
            this.player.hp,
            this.player.maxHp,
            47,
            6,
            6,
            0,
            0
         );
         drawValuePair(
            graphics,
            this.digitSheet,
            effectFrames[0],
            this.player.mp,
            this.player.maxMp,
            47,
            20,
            6,
            0,
            0
         );
      }
   }

   private void paintSlots(Graphics graphics, boolean showFrame, int slotWidth, int startX, int y) {
      IntValue intValue;
      // Stages 600 and above show no item slots.
      if ((intValue = RecordStore2.findValue(eventKeys[1])).value >= 600) {
         return;
      }

      // badgeTimer selects a page of four consecutive slots. Page 1 shows slots 4 to 7.
      int firstSlot = this.badgeTimer * 4;
      // For slotWidth 30 this shifts the row left by (6 * 3) / 2 = 9 px.
      int x0 = startX - ((((slotWidth - 24) * 3) >> 1));
      if (showFrame) {
         CollisionUtil.clipTo(graphics, 240, 320);

         for (int i = 0; i < 4; i++) {
            graphics.drawImage(this.battleImage4, x0 + (i % 4) * slotWidth - 3, y - 3, 0);
         }
      }

      for (int i = firstSlot; i < firstSlot + 4; i++) {
         // A negative animations2 entry leaves the slot empty. The count is shown only when
         // itemsList[i] is false.
         if (this.player.animations2[i] >= 0) {
            int[] pixels = this.player.arrowImages[i];
            int slotX = x0 + (i % 4) * slotWidth + 1;
            CollisionUtil.drawPixels(graphics, pixels, slotX, y + 1, 16, 16, 0, true);
            if (!this.player.itemsList[i]) {
               drawNumber(
                  graphics, this.digitSheet, this.player.itemCounts[i], x0 + (i % 4) * slotWidth + 9, y + 8, 3, 0, 0
               );
            }
         }
      }

      // key labels 1, 3, 7 and 9 under the slots
      int digitWidth = this.digitSheet.getWidth() / 10;
      int digitHeight = this.digitSheet.getHeight();
      x0 += 14;
      drawClipped(graphics, this.digitSheet, x0 + slotWidth * 0 - 3, y, digitWidth * 1, 0, digitWidth, digitHeight);
      drawClipped(graphics, this.digitSheet, x0 + slotWidth * 1 - 3, y, digitWidth * 3, 0, digitWidth, digitHeight);
      drawClipped(graphics, this.digitSheet, x0 + slotWidth * 2 - 3, y, digitWidth * 7, 0, digitWidth, digitHeight);
      drawClipped(graphics, this.digitSheet, x0 + slotWidth * 3 - 3, y, digitWidth * 9, 0, digitWidth, digitHeight);
   }

   private static void drawBuffer(Graphics graphics, int x, int y, int w, int h) {
      CollisionUtil.clipTo(graphics, 240, 320);
      CollisionUtil.clipRect(graphics, x, y, w, h);
   }

   // 170x170 translucent black overlay
   private final void initShadowBuffer() {
      if (this.backgroundPixels == null) {
         // 28900 = 170 * 170. The buffer is filled once and reused on later calls.
         this.backgroundPixels = new int[28900];

         for (int i = 0; i < 28900; i++) {
            // -872415232 is 0xCC000000: black with alpha 0xCC, about 80% opaque.
            this.backgroundPixels[i] = -872415232;
         }
      }
   }

   private void drawShadowBuffer(Graphics graphics, int x, int y) {
      CollisionUtil.drawPixels(graphics, this.backgroundPixels, x, y, 170, 170, 0, true);
   }
}
