package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas that also runs as its own thread and listener. Viewport size is 320x240
 * throughout (see updateCamera and updateScroll).
 */
public final class GameCanvas extends FullCanvas implements Listener, Runnable {

   public static GameCanvas instance;
   private Thread gameThread;
   private final Font font = Resources.defaultFont;
   private final int fontHeight = this.font.getHeight();
   /**
    * Width of one full-width CJK glyph, measured once from the default font.
    */
   private final int chineseCharWidth = this.font.charWidth('\u4f60');
   private byte screenState;
   private byte lastScreenState;
   private Image bgImage;
   private String coverMusicPath = "/cover.mid";
   /**
    * Five volume steps from 0 to 100 in steps of 25.
    */
   private final byte[] volumeLevels = new byte[]{0, 25, 50, 75, 100};
   private Image panelImage;
   private Image iconImage;
   private TileMap map;
   private int cameraX;
   private int cameraY;
   private int[] minimapData;
   private int cursorX;
   byte action;
   private int cursorY;
   private int offsetX;
   private int offsetY;
   private int activeIndex;
   private boolean cameraLocked;
   private boolean paused;
   private int barX;
   private int barY;
   private int layoutY = 262;
   private long effectDuration;
   private Vector mapScripts = new Vector(5);
   private int hudX;
   private int hudOffset;
   private Actor actor;
   private int loadingStep;
   private int columnIndex;
   private int rowIndex;
   private int playerBoundsX;
   private int buttonCursor;
   private int cursorIndex2;
   private int tabIndex;
   private int popupWidth;
   private final int centerX;
   private byte dropCount;
   private int unitPrice;
   private Vector activeTasks = new Vector(100, 20);
   private Vector effectList = new Vector(20, 5);
   public Vector actorList = new Vector(10, 2);
   private Vector delayedSprites = new Vector(5, 1);
   private Vector eventList = new Vector(5, 1);
   private Vector dialogList = new Vector(10, 5);
   private int conversationId;
   public Player player;
   private boolean actionTaken;
   public boolean vibrateEnabled;
   private boolean paused2;
   private Vector eventQueue;
   /**
    * Six-digit hex RGB strings, inserted into "<c=RRGGBB,-1>" text markup as in useSlot. Index 0
    * is white.
    */
   public static final String[] QUALITY_COLORS = new String[]{"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
   /**
    * Index 0 labels HP gains and index 1 labels MP gains in usePotion messages.
    */
   private static final String[] attributeNames = new String[]{"\u751f\u547d", "\u9b54\u6cd5", "\u8010\u529b", "\u529b\u91cf", "\u667a\u6167",
         "\u654f\u6377", "\u547d\u4e2d", "\u66b4\u51fb", "\u95ea\u8eb2"};
   private int bindValue;
   /**
    * Weights for the tiles in each moveOffsets list, earlier tiles counting more. Each list may
    * hold at most four entries or the lookup overruns this array.
    */
   private static final int[] directionWeights = new int[]{8, 4, 2, 1};
   private final int emptyLabelWidth = this.font.stringWidth("\u6682\u65e0\u5b58\u6863");

   /**
    * Rebuilds the per-frame visible lists. effectList feeds checkCollision, so off-screen actors
    * never block movement. Hidden actors are still updated but never listed.
    */
   private void updateCamera() {
      this.effectList.removeAllElements();
      this.delayedSprites.removeAllElements();
      int index = 0;

      while(index < this.activeTasks.size()) {
         Actor current;
         if((current = (Actor)this.activeTasks.elementAt(index)) != null) {
            if(current.removed) {
               // Removal shifts later elements down, so the index must not advance here.
               this.activeTasks.removeElementAt(index);
               continue;
            }

            current.update();
            if(current.hidden) {
               ++index;
               continue;
            }

            // 320x240 is the viewport size that updateScroll keeps inside the map.
            if(current.inView(this.cameraX, this.cameraY, 320, 240)) {
               this.effectList.addElement(current);
               if(current.attackRange > 0) {
                  // Kind 12 actors go to eventList only when their attackRange is not positive.
                  this.delayedSprites.addElement(current);
               } else if(current.kind == 12) {
                  this.eventList.addElement(current);
               }
            }

            ++index;
            continue;
         }

         ++index;
      }

   }

   /**
    * Kind 10 clears the paused flag and the player takes the monster's cooldown. A monster with a
    * message unlocks the player, turns vibration off and runs the script instead of entering state
    * 4.
    */
   final void addActor(Monster monster) {
      if(monster.kind == 10) {
         this.paused = false;
      }

      this.isActive(monster);
      this.player.setCooldown(monster.getCooldown());
      if(monster.message != null) {
         this.player.moveLocked = false;
         this.vibrateEnabled = false;
         this.runScript(monster.message, false);
         return;
      }

      monster.setState(4);
   }

   /**
    * Every entry in delayedSprites and eventList must be a Monster2, or the casts fail. this.actor
    * is skipped.
    */
   private void updateDelayedSprites() {
      int size = this.delayedSprites.size();

      for(int i = 0; i < size; ++i) {
         Monster2 creature = (Monster2)this.delayedSprites.elementAt(i);
         if(this.actor == null || this.actor != creature) {
            // A blocked creature re-rolls instead of moving: about 80% state 1, otherwise state 0,
            // then a fresh random phase.
            if(this.isActive(creature)) {
               creature.move();
            } else {
               if(Collision.random(0, 100) < 80) {
                  creature.setState(1);
               } else {
                  creature.setState(0);
               }

               creature.setPhase(Collision.randomDelay(4, true));
            }
         }
      }

      for(int i = 0; i < this.eventList.size(); ++i) {
         Monster2 creature;
         // Only creatures with dir 1 react, switching to phase 2 with zero cooldown when near the
         // player.
         if((creature = (Monster2)this.eventList.elementAt(i)).dir == 1) {
            int boxX = creature.x + creature.sprite.hitBox.x;
            int boxY = creature.y + creature.sprite.hitBox.y;
            int boxWidth = creature.sprite.hitBox.width;
            int boxHeight = creature.sprite.hitBox.height;
            // player's hit box grown by 10 pixels on every side
            if(Collision.overlaps(this.player.x + this.player.sprite.hitBox.x - 10, this.player.y + this.player.sprite.hitBox.y - 10, this.player.sprite.hitBox.width + 20, this.player.sprite.hitBox.height + 20, boxX, boxY, boxWidth, boxHeight)) {
               creature.setPhase(2);
               creature.cooldown = 0;
            }
         }
      }

   }

   /**
    * Fires only when action is 0 and the player's center enters a different tile. Standing still
    * never re-runs a script. The first matching entry wins.
    */
   private void checkMapScript() {
      if(this.action == 0) {
         // The player's center tile. Example: x 100, width 20, tileWidth 16 gives (100 + 10) / 16
         // = 6.
         int tileX = (this.player.x + (this.player.width >> 1)) / this.map.tileWidth;
         int tileY = (this.player.y + (this.player.height >> 1)) / this.map.tileHeight;
         if(tileX != this.hudX || tileY != this.hudOffset) {
            this.hudX = tileX;
            this.hudOffset = tileY;
            String script = null;

            for(int i = 0; i < this.mapScripts.size(); ++i) {
               PortalEntry entry;
               if((entry = (PortalEntry)this.mapScripts.elementAt(i)).x == tileX && entry.y == tileY) {
                  script = entry.script;
                  break;
               }
            }

            if(script != null) {
               this.runScript(script, false);
            }
         }
      }
   }

   /**
    * Per-frame step: side-slide, camera, the paused2 flag, monster AI, then triggers.
    */
   private void handleInput2() {
      // a walking player that is blocked slides sideways toward the more open side
      if(this.actionTaken && this.player.state == 1 && !this.tryMove(this.player, 12, 6) && !this.canMove(this.player, this.player.dx, this.player.dy)) {
         int tileX = (this.player.x + this.player.width / 2) / this.map.tileWidth;
         int tileY = (this.player.y + this.player.height / 2) / this.map.tileHeight;
         int negativeWeight = 0;
         int positiveWeight = 0;

         // List 0 holds tiles on the negative side and list 1 on the positive side. Each walkable
         // tile adds its weight.
         for(int i = 0; i < moveOffsets[this.player.dir][0].length; ++i) {
            int col = tileX + moveOffsets[this.player.dir][0][i][0];
            int row = tileY + moveOffsets[this.player.dir][0][i][1];
            // Off-map tiles count as blocked and are never passed to isWalkable.
            if(col >= 0 && row >= 0 && col < this.map.cols && row < this.map.rows && this.map.isWalkable(col, row)) {
               negativeWeight += directionWeights[i];
            }
         }

         for(int i = 0; i < moveOffsets[this.player.dir][1].length; ++i) {
            int col = tileX + moveOffsets[this.player.dir][1][i][0];
            int row = tileY + moveOffsets[this.player.dir][1][i][1];
            if(col >= 0 && row >= 0 && col < this.map.cols && row < this.map.rows && this.map.isWalkable(col, row)) {
               positiveWeight += directionWeights[i];
            }
         }

         // A slide needs one side to score at least 11, and a tie goes to the negative side.
         // Example: 8+2+1 = 11 slides, while 8+2 = 10 does not.
         int shift = negativeWeight < 11 && positiveWeight < 11 ? 0 : (negativeWeight >= positiveWeight ? -1 : 1);
         // Directions 0 and 1 slide along x, and 2 and 3 slide along y, 6 px at a time and only
         // when the shifted spot is clear.
         switch(this.player.dir) {
         case 0:
         case 1:
            if(this.checkCollision(this.player, shift * 6, 0)) {
               this.player.moveBy(shift * 6, 0);
            }
            break;
         case 2:
         case 3:
            if(this.checkCollision(this.player, 0, shift * 6)) {
               this.player.moveBy(0, shift * 6);
            }
            break;
         default:
            break;
         }
      }

      this.updateScroll();
      if(this.action == 0 && this.player != null) {
         // paused2 is set while the player's foot is more than 200 px below the top of the 240 px
         // view.
         if(this.player.y + this.player.body.footOffset - this.cameraY > 200) {
            this.paused2 = true;
         } else {
            this.paused2 = false;
         }
      }

      int size = this.actorList.size();

      for(int i = 0; i < size; ++i) {
         Monster monster;
         // Dead monsters do nothing, and no monster acts while the player is hidden.
         if(!(monster = (Monster)this.actorList.elementAt(i)).isDead() && !this.player.hidden) {
            if(!monster.smart) {
               monster.follow(this.player.x + (this.player.width >> 1), this.player.y + (this.player.height >> 1));
            } else {
               Player hero = this.player;
               // Hero states 5 to 10 deal melee hits and 11 to 17 deal skill hits. Other states
               // hit nothing.
               if(hero.state >= 5) {
                  if(hero.state <= 10) {
                     if(hero.canReach(monster)) {
                        hero.meleeHit(monster);
                     }
                  } else if(hero.state < 18 && hero.canReach(monster)) {
                     hero.skillHit(monster, 5);
                  }
               }

               monster.faceTarget(this.player);
               monster.trackTarget(this.player);
               monster.updateAi();
            }
         }
      }

      // Count is taken once, so triggers added during this loop wait until the next frame.
      // Finished triggers are only flagged as removed, not taken out here.
      int triggerCount = this.dialogList.size();

      for(int i = 0; i < triggerCount; ++i) {
         Trigger trigger = (Trigger)this.dialogList.elementAt(i);
         boolean hit = false;
         // Kind-0-owned triggers test monsters and stop at the first match. All others test only
         // the player.
         if(trigger.owner.kind == 0) {
            for(int k = 0; k < this.actorList.size(); ++k) {
               Monster target = (Monster)this.actorList.elementAt(k);
               if(trigger.matches(target)) {
                  trigger.activate(target);
                  if(!trigger.repeatable) {
                     trigger.removed = true;
                  }

                  hit = true;
                  break;
               }
            }
         } else if(trigger.matches((Monster)this.player)) {
            trigger.activate(this.player);
            if(!trigger.repeatable) {
               trigger.removed = true;
            }

            hit = true;
         }

         if(!hit) {
            // A persistent trigger that cannot step is flagged as removed. Non-persistent triggers
            // always move.
            if(trigger.persistent) {
               if(!this.tryMove(trigger, 12, 6)) {
                  trigger.removed = true;
               }
            } else {
               trigger.move();
            }
         }
      }

   }

   /**
    * Categories 0, 1 and 2 restore HP, MP or both. A potion is refused only when every stat it
    * restores is already full. Other categories go through with no stat change.
    */
   private void usePotion(ItemSprite itemSprite) {
      byte category;
      switch(category = itemSprite.def.category) {
      case 0:
         if(this.player.hp >= this.player.maxHp) {
            return;
         }
         break;
      case 1:
         if(this.player.mp >= this.player.maxMp) {
            return;
         }
         break;
      case 2:
         if(this.player.hp >= this.player.maxHp && this.player.mp >= this.player.maxMp) {
            return;
         }
         break;
      default:
         break;
      }

      itemSprite.count = 0;
      // Timestamp starts the one-second tick that updateEnemies applies to queued items.
      itemSprite.timestamp = System.currentTimeMillis();

      // the player has eight quick slots
      for(int slot = 0; slot < 8; ++slot) {
         // Only the first enabled slot holding this item is rebound and put on cooldown.
         if(this.player.slotIds[slot] == itemSprite.def.id && !this.player.slotDisabled[slot]) {
            byte bind = itemSprite.def.slotBind;
            Player.assignSlot(this.player.slotKeyBinds, this.player.slotIcons, slot, bind);
            this.player.startCooldown(slot);
            break;
         }
      }

      StringBuffer buffer;
      (buffer = new StringBuffer()).append(this.player.profile.name);
      switch(category) {
      case 0: {
         buffer.append(new StringBuffer().append("\u5403\u4e0b\u4e86").append(itemSprite.def.label).append(",").toString());
         int hpGain = itemSprite.def.hpGain;
         this.player.hp += hpGain;
         if(this.player.hp > this.player.maxHp) {
            // Reports only what was actually restored. Example: hp 90 of 100 with gain 30 gives
            // 120, so the reported gain becomes 100 - 90 = 10 and hp is capped at 100.
            hpGain = this.player.maxHp - (this.player.hp - hpGain);
            this.player.hp = this.player.maxHp;
         }

         // No stat text is added when nothing was restored.
         if(hpGain > 0) {
            buffer.append(attributeNames[0]);
            buffer.append(new StringBuffer().append("\u6062\u590d\u4e86").append(hpGain).toString());
         }
         break;
      }
      case 1: {
         buffer.append(new StringBuffer().append("\u559d\u4e0b\u4e86").append(itemSprite.def.label).append(",").toString());
         int mpGain = itemSprite.def.mpGain;
         this.player.mp += mpGain;
         if(this.player.mp > this.player.maxMp) {
            mpGain = this.player.maxMp - (this.player.mp - mpGain);
            this.player.mp = this.player.maxMp;
         }

         if(mpGain > 0) {
            buffer.append(attributeNames[1]);
            buffer.append(new StringBuffer().append("\u6062\u590d\u4e86").append(mpGain).toString());
         }
         break;
      }
      case 2: {
         buffer.append(new StringBuffer().append("\u4f7f\u7528\u4e86").append(itemSprite.def.label).append(",").toString());
         int hpGain = itemSprite.def.hpGain;
         this.player.hp += hpGain;
         if(this.player.hp > this.player.maxHp) {
            hpGain = this.player.maxHp - (this.player.hp - hpGain);
            this.player.hp = this.player.maxHp;
         }

         int mpGain = itemSprite.def.mpGain;
         this.player.mp += mpGain;
         if(this.player.mp > this.player.maxMp) {
            mpGain = this.player.maxMp - (this.player.mp - mpGain);
            this.player.mp = this.player.maxMp;
         }

         if(hpGain > 0) {
            buffer.append(attributeNames[0]);
            buffer.append(new StringBuffer().append("\u6062\u590d\u4e86").append(hpGain).toString());
         }

         if(mpGain > 0) {
            buffer.append(attributeNames[1]);
            buffer.append(new StringBuffer().append("\u6062\u590d\u4e86").append(mpGain).toString());
         }
         break;
      }
      default:
         break;
      }

      this.showText(buffer.toString());
      this.eventQueue.addElement(itemSprite);
   }

   /**
    * Slot id -1 means empty and shows a notice. Other negative ids are ignored silently. Disabled
    * slots hold skill ids and cast a skill; enabled slots consume an item.
    */
   private void useSlot(int index) {
      if(this.player.slotIds[index] < 0) {
         if(this.player.slotIds[index] == -1) {
            this.showMessage(new StringBuffer().append("<c=").append(QUALITY_COLORS[0]).append(",-1>\u6ca1\u6709\u8fdb\u884c\u5bf9\u5e94\u7684\u5feb\u6377\u8bbe\u7f6e").toString());
            return;
         }
      } else {
         if(this.player.isCooling(index)) {
            return;
         }

         if(this.player.slotDisabled[index]) {
            Player hero = this.player;
            if(hero.state != 77) {
               int skillId = hero.slotIds[index];
               // A skill is cast only outside state 77, in mode 0, and when the hero can cast or
               // can use that skill.
               if(hero.mode == 0 && (hero.canCast || hero.canUse(skillId))) {
                  hero.selectedSlot = skillId;
                  hero.startCooldown(index);
                  hero.setState(Player.skillState(skillId) + 12);
               }
            }

            return;
         }

         this.consumeSlot(index);
      }
   }

   /**
    * Uses the first inventory stack matching the slot's id, removes one item, and decrements every
    * enabled slot showing that id. A slot is cleared when its count hits exactly 0.
    */
   private void consumeSlot(int slotIndex) {
      for(int i = 0; i < this.player.inventory.items.size(); ++i) {
         Object entry;
         ItemSprite item;
         if((entry = this.player.inventory.items.elementAt(i)) instanceof ItemSprite && (item = (ItemSprite)entry).def.id == this.player.slotIds[slotIndex]) {
            this.usePotion(item);
            this.player.inventory.remove(item, 1);
            int itemId = this.player.slotIds[slotIndex];

            for(int slot = 0; slot < 8; ++slot) {
               if(!this.player.slotDisabled[slot] && this.player.slotIds[slot] == itemId) {
                  --this.player.slotCounts[slot];
                  if(this.player.slotCounts[slot] == 0) {
                     this.clearSlot(slot);
                  }
               }
            }

            return;
         }
      }

   }

   /**
    * Id -1 is the empty marker that useSlot checks for.
    */
   private void clearSlot(int slot) {
      this.player.slotIds[slot] = -1;
      this.player.slotCounts[slot] = 0;
   }

   /**
    * Adds the quantity of every matching stack to slot columnIndex*4 + dropCount. Example: column
    * 1 and drop 2 give slot 6, so the index must stay below 8.
    */
   private void useItem(ItemSprite itemSprite) {
      int size = this.player.inventory.items.size();

      for(int i = 0; i < size; ++i) {
         Object entry;
         if((entry = this.player.inventory.items.elementAt(i)) instanceof ItemSprite && ((ItemSprite)entry).def.id == itemSprite.def.id) {
            this.player.slotCounts[(this.columnIndex << 2) + this.dropCount] += ((ItemSprite)entry).quantity;
         }
      }

   }

   /**
    * Adjusts every enabled slot holding effect.id. A subtraction that reaches 0 or below clamps to
    * 0 and clears the slot.
    */
   private void adjustStock(Effect effect, int amount, boolean add) {
      for(int slot = 0; slot < 8; ++slot) {
         if(!this.player.slotDisabled[slot] && this.player.slotIds[slot] == effect.id) {
            if(add) {
               this.player.slotCounts[slot] += amount;
            } else {
               this.player.slotCounts[slot] -= amount;
               if(this.player.slotCounts[slot] <= 0) {
                  this.player.slotCounts[slot] = 0;
                  this.clearSlot(slot);
               }
            }
         }
      }

   }

   /**
    * Nothing ticks while the player is dead.
    */
   private void updateEnemies() {
      if(this.player.isDead()) {
         return;
      }

      if(this.eventQueue.size() > 0) {
         for(int i = 0; i < this.eventQueue.size(); ++i) {
            ItemSprite item;
            // Each queued item loses one count at most once per 1000 ms, measured from its last
            // tick.
            if((item = (ItemSprite)this.eventQueue.elementAt(i)).count > 0 && System.currentTimeMillis() - item.timestamp >= 1000L) {
               item.timestamp = System.currentTimeMillis();
               --item.count;
               if(item.count <= 0) {
                  if(((Monster)null).kind == 0) {
                     if(item.def.category == 0) {
                        this.player.effectTimers[2] = 0;
                     } else {
                        this.player.effectTimers[3] = 0;
                     }
                  }

                  this.eventQueue.removeElement(item);
                  // Stops as soon as the queue is empty.
                  if(this.eventQueue.size() <= 0) {
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Puts the player's x,y at the middle of the 320x240 view, clamped to the map. Example: map
    * width 640 and x 600 give 440, clamped to 320.
    */
   private void updateScroll() {
      if(this.map != null && !this.cameraLocked) {
         this.cameraX = this.player.x - 160;
         if(this.cameraX < 0) {
            this.cameraX = 0;
         } else if(this.cameraX > this.map.widthPx - 320) {
            this.cameraX = this.map.widthPx - 320;
         }

         this.cameraY = this.player.y - 120;
         if(this.cameraY < 0) {
            this.cameraY = 0;
         } else if(this.cameraY > this.map.heightPx - 240) {
            this.cameraY = this.map.heightPx - 240;
         }

         this.map.scrollTo(this.cameraX, this.cameraY);
      }
   }

   private boolean canMove(Actor actor, int dx, int dy) {
      // A zero step counts as blocked, so isActive is false for a motionless actor.
      if(dx == 0 && dy == 0) {
         return false;
      }

      int newX = actor.x + dx;
      int newY;
      // The actor must stay strictly inside the map, with its top more than 18 px below the map's
      // top edge.
      int top = (newY = actor.y + dy) - 18;
      if(newX > 0 && top > 0 && newX + actor.width < this.map.widthPx && newY + actor.height < this.map.heightPx) {
         if(actor.solid) {
            // Solid actors test every tile under the box, right and bottom edges included.
            // Example: x 30, width 16, tileWidth 16 covers columns 1 to 2.
            int leftCol = newX / this.map.tileWidth;
            int topRow = newY / this.map.tileHeight;
            int rightCol = (newX + actor.width) / this.map.tileWidth;
            int bottomRow = (newY + actor.height) / this.map.tileHeight;

            for(int col = leftCol; col <= rightCol; ++col) {
               for(int row = topRow; row <= bottomRow; ++row) {
                  if(!this.map.isWalkable(col, row)) {
                     return false;
                  }
               }
            }
         }

         return true;
      }

      return false;
   }

   /**
    * True when the actor's current dx,dy step is clear of terrain and visible actors.
    */
   final boolean isActive(Actor actor) {
      return this.checkCollision(actor, actor.dx, actor.dy);
   }

   /**
    * Terrain is checked first, then visible actors. Which actors block depends on the mover's
    * kind. Kind 1 actors always block through their individual hit boxes.
    */
   private boolean checkCollision(Actor mover, int dx, int dy) {
      if(!this.canMove(mover, dx, dy)) {
         return false;
      }

      int newX = mover.x + dx;
      int newY = mover.y + dy;

      for(int i = 0; i < this.effectList.size(); ++i) {
         Actor other;
         if((other = (Actor)this.effectList.elementAt(i)) != mover && !other.hidden) {
            if(mover.kind == 0) {
               switch(other.kind) {
               case 1:
                  for(int box = 0; box < other.sprite.hitBoxes.length; ++box) {
                     if(Collision.overlaps(newX, newY, mover.width, mover.height, other.x + other.sprite.hitBoxes[box].x, other.y + other.sprite.hitBoxes[box].y,
                           other.sprite.hitBoxes[box].width, other.sprite.hitBoxes[box].height)) {
                        return false;
                     }
                  }
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
               case 11:
               case 12:
                  break;
               case 9:
               case 10: {
                  Monster monster;
                  // Monsters in state 4, the state addActor sets, never block.
                  if((monster = (Monster)other).blocking && monster.state != 4
                        && Collision.overlaps(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                     return false;
                  }
                  break;
               }
               default:
                  if(Collision.overlaps(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                     return false;
                  }
                  break;
               }
            } else if(mover.kind != 9 && mover.kind != 10) {
               if(mover.kind == 11) {
                  switch(other.kind) {
                  case 0:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                     break;
                  case 1:
                     for(int box = 0; box < other.sprite.hitBoxes.length; ++box) {
                        if(Collision.overlaps(newX, newY, mover.width, mover.height, other.x + other.sprite.hitBoxes[box].x, other.y + other.sprite.hitBoxes[box].y,
                              other.sprite.hitBoxes[box].width, other.sprite.hitBoxes[box].height)) {
                           return false;
                        }
                     }
                     break;
                  default:
                     // Kind 11 movers test with their first attack box rather than their body, so
                     // they need at least one attack box.
                     if(Collision.overlaps(newX + mover.sprite.attackBoxes[0].x, newY + mover.sprite.attackBoxes[0].y, mover.sprite.attackBoxes[0].width,
                           mover.sprite.attackBoxes[0].height, other.x, other.y, other.width, other.height)) {
                        return false;
                     }
                     break;
                  }
               } else if(mover.attackRange > 0) {
                  switch(other.kind) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 12: {
                     int length = other.sprite.hitBoxes.length;

                     for(int box = 0; box < length; ++box) {
                        if(Collision.overlaps(newX, newY, mover.width, mover.height, other.x + other.sprite.hitBoxes[box].x,
                              other.y + other.sprite.hitBoxes[box].y, other.sprite.hitBoxes[box].width, other.sprite.hitBoxes[box].height)) {
                           return false;
                        }
                     }
                     break;
                  }
                  case 9:
                  case 10:
                     break;
                  default:
                     if(Collision.overlaps(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                        return false;
                     }
                     break;
                  }
               }
            } else {
               switch(other.kind) {
               case 0:
                  // Type 203 in state 6 passes through the player.
                  if(mover.typeId == 203 && mover.state == 6 || !Collision.overlaps(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                     break;
                  }
                  return false;
               case 1:
                  for(int box = 0; box < other.sprite.hitBoxes.length; ++box) {
                     if(Collision.overlaps(newX, newY, mover.width, mover.height, other.x + other.sprite.hitBoxes[box].x, other.y + other.sprite.hitBoxes[box].y,
                           other.sprite.hitBoxes[box].width, other.sprite.hitBoxes[box].height)) {
                        return false;
                     }
                  }
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
               case 9:
               case 10:
               case 12:
                  break;
               default:
                  if(Collision.overlaps(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                     return false;
                  }
                  break;
               }
            }
         }
      }

      return true;
   }
}
