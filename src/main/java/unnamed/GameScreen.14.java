package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements GameListener, Runnable
{
   public static GameScreen instance;
   private Thread gameThread;
   private final Font font = Resources.defaultFont;
   private final int fontHeight = this.font.getHeight();
   private byte  state;
   private byte  prevState;
   private byte  menuIndex;
   private Image backBuffer;
   private static MusicPlayer musicPlayer;
   private String coverMusicPath= "/cover.mid";
   byte volumeIndex;
   private final byte[] volumeLevels =
   {
      0, 25, 50, 75, 100
   };
   private final String[] volumeOptions =
   {
      "音量设置", "开", "关"
   };
   private TextBox   dialog;
   private int[] cursorSlots= new int[]
      {
         -1, -1, -1
      };
   private Image backImage;
   private Image mountBuffer;
   private boolean loaded;
   private boolean paused;
   private int scrollX = 0;
   private int scrollY = 0;
   private boolean battleActive;
   private TileMap map;
   private int viewX;
   private int viewY;
   private int counter;
   private int cursorY;
   private RecordStore2 commandQueue;
   byte mode;
   private byte moveMode;
   private int scrollX2;
   private int scrollY2;
   private int hp;
   private int pageIndex2;
   private int attack;
   private int cameraY;
   private int hintHeight;
   private int animTick2;
   private boolean cameraLocked;
   private int animLimit2;
   private int itemCount;
   private Actor[] actors;
   private boolean alerted;
   private int layoutOffset = 182;
   private byte mapType;
   private TextBox currentMessage;
   private Vector itemsList = new Vector();
   private Vector enemyList = new Vector();
   private Vector effectList = new Vector();
   private long lastFrameTime;
   private long elapsedTime;
   private Vector animations2 = new Vector(5);
   private int cursorX;
   private int lastTileY;
   private TextBox captionBox;
   private String caption;
   private Image captionImage;
   private Actor focusActor;
   private String currentTitle;
   private int actionX;
   private int actionY;
   private int animSpeed;
   private static String picPath= "/pic/";
   public static Image titleImage;
   public static Image iconSheet;
   public static Image baojiImage;
   public static ActionScript attackScript;
   private int animLimit;
   private int bossHp;
   private boolean bossVisible;
   private int itemScroll;
   private int actionCursor;
   private int cameraX;
   private int shopMode;
   private int tipX;
   private int tipY;
   private int tipHeight;
   private boolean menuOpen;
   private Image bannerImage;
   private Flag[] equippedItems;
   private int rewardCount;
   private final int originX;
   private final int originY;
   private final int panelWidth;
   private int menuWidth;
   private String[] menuLabels= new String[]
      {
         "", "", "", ""
      };
   private byte buttonCount;
   private Vector bagItems;
   private boolean craftMode;
   static Gem[] gemDefs;
   private static TypeInfo[] shopItems;
   static ItemType[] gemItems;
   static Buff[] craftItems;
   private Vector actionQueue= new Vector(100, 20);
   private Vector activeEnemies= new Vector(20, 5);
   public Vector animations= new Vector(10, 2);
   private Vector bulletList= new Vector(5, 1);
   private Vector buyItems= new Vector(5, 1);
   private Vector dropList= new Vector(10, 5);
   private Vector effects2= new Vector(5, 1);
   private int chapter;
   public Player player;
   public boolean autoMoving;
   public static final String[] colorCodes= new String[]
      {
         "ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"
      };
   static final String[] eventKeys =
   {
      "event", "stageID"
   };
   private byte   columns;
   private byte   gridRows;
   private int gridSize;
   private int animTick;
   private int gemScrollRow;
   private boolean captionCentered;
   private long flashTimer;
   private boolean closed;
   private int bagScrollStart;
   private int bonusTimer;
   private boolean detailMode;
   private boolean enhanceMode;
   private int[][] actorTargets;
   private int actorTargetCount;

   // ─── Level Loading ──────────────────────────────────────────

   private void loadLevel(String title)
   {
      Resources.reset();
      this.actionY = 0;
      this.currentTitle = title;
      this.actionX = this.font.stringWidth(title);
      // This starts one title width to the left, so a 60-pixel title starts at -60.
      this.animSpeed = -this.actionX;
      try
      {
         // All clears come before the player is queued, so the player is the first actor in the
         // new queue.
         this.animations2.removeAllElements();
         this.activeEnemies.removeAllElements();
         this.animations.removeAllElements();
         this.bulletList.removeAllElements();
         this.buyItems.removeAllElements();
         this.dropList.removeAllElements();
         Resources.cache.clear();
         this.actionQueue.removeAllElements();
         // A player that is already ready is queued as is, without being placed or reset again.
         if (!this.player.ready)
         {
            this.player.placeAt(this.player.location.col, this.player.location.row, this.player.location.layer);
            this.player.reset();
            if (!this.player.inStage) this.player.enterStage((String) null);
            if (this.player.currentAction != null)
               this.player.stageData.images[1] = CollisionUtil.loadImage("/action/" + this.player.currentAction + ".p");
            this.player.refreshMap();
         }
         this.enqueueActor(this.player);
         this.effects2.removeAllElements();
      }
      catch (Exception e) {
         e.printStackTrace(); }
      this.cursorX = -1;
      this.lastTileY = -1;
      this.scrollY = 0;
      this.scrollX = 0;
   }

   // ─── Initialization ─────────────────────────────────────────

   private void initGame(boolean paused)
   {
      Resources.reset();
      IntValue milestone = RecordStore2.getInt(eventKeys[1]);
      this.chapter = milestone.value;
      // The stage file is named after the stored chapter, so chapter 3 loads "3.sm".
      this.loadStage(String.valueOf(chapter) + ".sm");
      this.autoMoving = true;
      iconSheet = CollisionUtil.loadImage(picPath + "shanghai.p");
      baojiImage = CollisionUtil.loadImage(picPath + "baoji.p");
      titleImage = CollisionUtil.loadImage(picPath + "shanbi.p");
      this.bannerImage = CollisionUtil.loadImage(picPath + "lian.p");
      attackScript = Actor.load("attack", new String[]
         {
            "attack"
         });
      this.alerted = false;
      this.loaded = true;
      this.paused = paused;
      this.battleActive = false;
      this.player.phase = 1;
      if (this.mode == 1) this.commandQueue.flush();
   }

   // ─── Picture Loading ────────────────────────────────────────

   private static Image loadPicture(String filename)
   {
      String resolvedName = null;
      // A null or empty name yields no image without trying a load. A failed load also yields
      // null.
      if (filename != null && !filename.equals("")) resolvedName = filename + ".p";
      Image img;
      if (resolvedName != null)
      {
         try { img = CollisionUtil.loadImage("/pic/" + resolvedName); }
         catch (Exception e) {
            e.printStackTrace(); img = null; }
      }
      else
      {
         img = null;
      }
      return img;
   }

   // ─── Caption & Titles ───────────────────────────────────────

   private void showCaption(String title, String text, String imageHint, boolean centered)
   {
      this.caption = title;
      this.captionImage = loadPicture(imageHint);
      this.captionBox = new TextBox(text, 210, 2, this.font, this.font.getHeight(), null, 16);
      this.captionCentered = centered;
      this.state = 14;
      // commandQueue may be null here, unlike in the other callers that flush it.
      if (this.commandQueue != null) this.commandQueue.flush();
   }

   // ─── Notice & Message ───────────────────────────────────────

   private void showNotice(String text)
   {
      this.addMessage(text, 0, (byte) 0);
      this.commandQueue.flush();
   }

   final void addMessage(String text, int duration, byte style)
   {
      TextBox tb = null;
      // Only styles 0 and 1 build a box. For any other style tb stays null.
      if (style == 0) tb = new TextBox(text, 220, 270, this.font.getHeight() / 10, this.font.getHeight(), this.font);
      else if (style == 1)
      {
         TextBox t = new TextBox(text, 220, 106, this.font.getHeight() / 10, this.font.getHeight(), this.font);
         tb = t;
         // a single line is centered in the box
         if (t.lineCount <= 1) t.offset = t.width - t.textHeight >> 1;
      }
      // The first message is shown at once. Later ones wait in three parallel vectors that must
      // stay index-aligned: box, style and duration.
      if (this.currentMessage == null)
      {
         this.currentMessage = tb;
         this.mapType = style;
         this.lastFrameTime = (long) duration;
         this.elapsedTime = 0L;
      }
      else
      {
         this.itemsList.addElement(tb);
         this.enemyList.addElement(new Byte(style));
         this.effectList.addElement(new Integer(duration));
      }
      // prevState is left alone while already in state 17. A second queued message therefore does
      // not make 17 its own return state.
      if (this.state != 17) this.prevState = this.state;
      this.state = 17;
   }

   // ─── Music Control ──────────────────────────────────────────

   private void stopMusic()
   {
      // The player is stopped and dropped only while volumeIndex is above 0.
      if (this.volumeIndex > 0 && musicPlayer != null)
      {
         musicPlayer.stop();
         musicPlayer = null;
      }
   }

   // ─── Map Tile Control ───────────────────────────────────────

   private void setTileFlag(int col, int row, boolean clear)
   {
      if (this.map != null)
      {
         TileMap tm = this.map;
         boolean flag = clear;
         int rowArg = row;
         int colArg = col;
         if (flag)
         {
            // Bit value 8 is the only flag touched here. Clearing ANDs with -9, which is all bits
            // except 8, so 13 becomes 5. Setting ORs in 8, so 5 becomes 13. The other flag bits
            // are kept either way.
            tm.flags[colArg][rowArg] = (byte)(tm.flags[colArg][rowArg] & -9);
         }
         else
         {
            tm.flags[colArg][rowArg] = (byte)(tm.flags[colArg][rowArg] | 8);
         }
      }
   }

   // ─── Gold & Items ───────────────────────────────────────────

   private void addGold(int amount, boolean showMsg)
   {
      this.addMoney(amount);
      if (showMsg)
      {
         // An amount of 0 takes the loss text. Negative amounts print with their minus sign.
         if (amount > 0)
            this.addMessage("得到  <c=" + colorCodes[3] + ",0,1>" + amount + "金币", 0, (byte) 1);
         else
            this.addMessage("失去  <c=" + colorCodes[3] + ",0,1>" + amount + "金币", 0, (byte) 1);
         this.commandQueue.flush();
      }
   }

   private final void addMoney(int amount)
   {
      this.player.inventory.add(amount);
   }

   private void addItem(int typeIndex, boolean showMsg)
   {
      this.player.inventory.add(new Entry(gemItems[typeIndex]));
      if (showMsg) this.addMessage("得到 <c=" + colorCodes[3] + ",0,1>" + gemItems[typeIndex].name, 0, (byte) 1);
   }

   private void removeItem(int typeIndex)
   {
      Inventory inv = this.player.inventory;
      ItemType target = gemItems[typeIndex];
      // Only the first Entry with this id is removed. Other kinds of objects in the list are
      // skipped.
      for (int idx = 0; idx < inv.items.size(); ++idx)
      {
         Object obj = inv.items.elementAt(idx);
         if (obj instanceof Entry)
         {
            Entry entry = (Entry) obj;
            if (entry.type.id == target.id)
            {
               inv.items.removeElementAt(idx);
               return;
            }
         }
      }
   }

   // ─── Equipment ──────────────────────────────────────────────

   private void equipItem(int typeIndex)
   {
      if (typeIndex >= 0)
      {
         Entry foundItem = null;
         Inventory inv = this.player.inventory;
         int idx = 0;
         while (idx < inv.items.size())
         {
            Object obj = this.player.inventory.items.elementAt(idx);
            // The entry's id is compared with typeIndex itself.
            if (obj instanceof Entry && ((Entry) obj).type.id == typeIndex)
            {
               foundItem = (Entry) obj;
               break;
            }
            ++idx;
         }
         if (foundItem != null) this.player.equip(gemItems[typeIndex].slot, foundItem);
      }
      else
      {
         // A negative index empties slot 0.
         this.player.equip(0, (Entry)null);
      }
   }

   private void unequipSlot(int slot)
   {
      // An empty slot is not re-equipped with null.
      if (this.player.equipped[slot] != null) this.player.equip(slot, (Entry)null);
   }

   // ─── Skill & Tick ───────────────────────────────────────────

   private void addSkill(int typeIndex, int amount, boolean showMsg)
   {
      this.player.inventory.add(craftItems[typeIndex], amount);
      this.adjustSlotCounts(craftItems[typeIndex], amount, true);
      if (showMsg)
      {
         this.addMessage("得到 <c=" + colorCodes[3] + ",-1,1>" + amount + "</c>个" + "<c=" + colorCodes[5] + ",-1,1>" + craftItems[typeIndex].name + "!", 0, (byte) 1);
         if (this.commandQueue != null) this.commandQueue.flush();
      }
   }

   private void setTick(int tickValue)
   {
      this.flashTimer = (long)tickValue;
   }

   private void showTip(String tipText)
   {
      this.setTipText(tipText);
   }

   // ─── Actor State ────────────────────────────────────────────

   private void setActorLevel(int targetId, int level)
   {
      Actor actor;
      if ((actor = this.findUnit(targetId)) != null) actor.hpBar = level;
   }

   // ─── Camera Movement ────────────────────────────────────────

   private void startMove(int targetX, int targetY, int speed, boolean instant)
   {
      this.moveMode = 0;
      // The target is stored as target minus 120 and 160. For example, 400 and 500 become 280 and
      // 340.
      this.hp = targetX - 120;
      this.pageIndex2 = targetY - 160;
      this.scrollX2 = speed;
      this.scrollY2 = speed;
      if (instant)
      {
         this.attack = this.viewX;
         this.cameraY = this.viewY;
      }
      this.state = 13;
      this.commandQueue.flush();
   }

   private void resumeMove(int speed, boolean instant)
   {
      this.moveMode = 0;
      // The destination is the view saved by centerCamera or by an instant move.
      this.hp = this.attack;
      this.pageIndex2 = this.cameraY;
      this.scrollX2 = speed;
      this.scrollY2 = speed;
      if (instant)
      {
         this.attack = this.viewX;
         this.cameraY = this.viewY;
      }
      this.state = 13;
      this.commandQueue.flush();
   }

   private void startScaledMove(int deltaX, int deltaY, int divisor, boolean instant)
   {
      this.moveMode = 1;
      // Each axis steps by plus or minus divisor, or by 0 when that delta is 0. Divisor must be
      // nonzero, because the tick count below divides by it.
      this.scrollX2 = deltaX > 0 ? divisor : -divisor;
      if (deltaX == 0) this.scrollX2 = 0;
      this.scrollY2 = deltaY > 0 ? divisor : -divisor;
      if (deltaY == 0) this.scrollY2 = 0;
      // The step count follows the larger delta, truncated. For deltaX -100, deltaY 30 and divisor
      // 10, the steps are -10 and +10 for 10 ticks. A delta of 25 with divisor 10 gives only 2
      // ticks.
      this.animTick2 = Math.abs(deltaX) > Math.abs(deltaY) ? Math.abs(deltaX) / divisor : Math.abs(deltaY) / divisor;
      this.hintHeight = 0;
      if (instant)
      {
         this.attack = this.viewX;
         this.cameraY = this.viewY;
      }
      this.state = 13;
      this.commandQueue.flush();
   }

   private void startTargeting(int range)
   {
      // Re-entry is ignored, so prevState keeps the state from before targeting.
      if (this.state != 19)
      {
         this.animLimit2 = 0;
         this.itemCount = range;
         this.prevState = this.state;
         this.state = 19;
         this.commandQueue.flush();
      }
   }

   // ─── Camera & Target ────────────────────────────────────────

   private void centerCamera(int col, int row)
   {
      // The old view is saved first, so resumeMove can return to it.
      this.attack = this.viewX;
      this.cameraY = this.viewY;
      this.viewX = col - 120;
      this.viewY = row - 160;
      // Only the scroll call is clamped at 0. viewX and viewY themselves can stay negative.
      this.map.scrollTo(this.viewX < 0 ? 0 : this.viewX, this.viewY < 0 ? 0 : this.viewY);
   }

   private void setInputLocked(boolean locked)
   {
      this.cameraLocked = locked;
   }

   public final void setTile(int col, int row, int tileId)
   {
      if (this.map != null)
      {
         // Column -1 is passed through as 10000000. Other columns are divided by 80, so 250 gives
         // cell 3. Only the low 8 bits of the tile id are kept, so 300 becomes 44.
         if (col == -1)
            this.map.setCell(10000000, row, tileId & 255);
         else
            this.map.setCell(col / 80, row, tileId & 255);
      }
   }

   private void clearTileCursor()
   {
      if (this.map != null)
      {
         TileMap tm = this.map;
         tm.pending = 0;
      }
   }

   // ─── Map Scripts ────────────────────────────────────────────

   private void setMapScript(int x, int y, String script)
   {
      boolean found = false;
      if (script == null) script = "";
      int idx = 0;
      while (idx < this.animations2.size())
      {
         MapScript si = (MapScript) this.animations2.elementAt(idx);
         if (si.x == x && si.y == y)
         {
            found = true;
            // One script is kept per (x, y). A null or empty script deletes the entry instead of
            // storing it.
            if (script.length() == 0) this.animations2.removeElementAt(idx);
            else si.script = script;
            break;
         }
         ++idx;
      }
      if (!found && script.length() > 0)
      {
         System.out.println("mapScript=" + script);
         this.animations2.addElement(new MapScript(x, y, script));
      }
   }

   private void removeMapScript(String script)
   {
      int idx = 0;
      while (idx < this.animations2.size())
      {
         MapScript si = (MapScript) this.animations2.elementAt(idx);
         // Every matching entry is removed. The index advances only when nothing was removed,
         // because removal shifts the next entry into this index.
         if (si.script.equals(script))
         {
            this.animations2.removeElementAt(idx);
            System.out.println("mapScripts=" + script);
         }
         else ++idx;
      }
   }

   // ─── Slots & Attacks ────────────────────────────────────────

   private void activateUnit(int id)
   {
      Player p = this.player;
      int targetId = id;
      Player self = p;
      // An already equipped buff is left untouched. Otherwise it takes the first of the 8 slots
      // holding a negative value.
      if (!Player.buffSlots[targetId].equipped)
      {
         Player.buffSlots[targetId].equipped = true;
         Player.buffSlots[targetId].level = 1;
         byte slot = 0;
         // When no slot is free, the buff stays marked equipped at level 1 with no slot assigned.
         while (slot < 8)
         {
            if (self.slots[slot] < 0)
            {
               Player.buffSlots[targetId].slot = slot;
               self.slots[slot] = targetId;
               self.slotUsed[slot] = true;
               self.assignSlot(slot, targetId);
               break;
            }
            ++slot;
         }
      }
   }

   private void releaseUnit(int id)
   {
      int targetId = id;
      int idx = 0;
      // The buff is cleared only for ids 0..17. Every one of the 8 slots holding the id is
      // emptied, whatever the id.
      while (idx < 18)
      {
         if (idx == targetId)
         {
            Player.buffSlots[idx].clear();
            break;
         }
         ++idx;
      }
      int slotIdx = 0;
      while (slotIdx < 8)
      {
         if (this.player.slots[slotIdx] == id) this.clearSlot(slotIdx);
         ++slotIdx;
      }
   }

   private void scrollWorldTo(int tabId)
   {
      this.player.dirty = true;
      Player p = this.player;
      int targetTab = tabId;
      Player self = p;
      self.dirty = true;
      // dirty was just set true, so this branch always runs. The action is the cost plus 12, so a
      // cost of 3 gives 15.
      if (self.dirty)
      {
         self.selected = targetTab;
         self.setAction(Player.getCost(targetTab) + 12);
      }
      this.commandQueue.flush();
   }

   private void startAttack(int skillId, int atkAmount, boolean deathFlash, boolean lastHit, int animId)
   {
      this.actors = new Actor[1];
      this.actors[0] = this.findUnit(skillId);
      this.actors[0].atk = atkAmount;
      // Damage is a quarter of atk, rounded down: 22 gives 5 and -3 gives -1. Id 213 is the
      // exception and takes the full amount.
      if (skillId == 213) this.actors[0].dmg = atkAmount;
      else this.actors[0].dmg = atkAmount >> 2;
      this.actors[0].flipped = deathFlash;
      this.actors[0].hitCount = 0;
      this.actors[0].active = true;
      // The cast assumes every actor of kind 9 or 10 is an Attack. The effect also needs dmg of at
      // least 5.
      if (animId >= 0 && (this.actors[0].kind == 10 || this.actors[0].kind == 9) && this.actors[0].dmg >= 5) ((Attack) this.actors[0]).start();
      if (lastHit) this.actors[0].dying = true;
      this.commandQueue.flush();
   }

   private void triggerWorldEvent(int duration)
   {
      this.player.setAction(duration);
      this.commandQueue.flush();
   }

   private void setActorTargets(Pack skillIds, Pack atkAmounts, Pack castTimes, Pack cooldowns)
   {
      // The four packs are read by the same index, so each must hold at least as many items as
      // skillIds.
      int count = skillIds.items.length;
      this.actors = new Actor[count];
      int targetIdx = 0;
      while (targetIdx < count)
      {
         this.actors[targetIdx] = this.findUnit(((IntValue) skillIds.items[targetIdx]).value);
         this.actors[targetIdx].atk = ((IntValue) atkAmounts.items[targetIdx]).value;
         this.actors[targetIdx].flipped = ((ActorStat) castTimes.items[targetIdx]).value;
         this.actors[targetIdx].hitCount = 0;
         this.actors[targetIdx].active = true;
         int animId = ((IntValue) cooldowns.items[targetIdx]).value;
         // A negative anim id marks the actor dying instead of starting an attack.
         if (animId >= 0)
         {
            if (this.actors[targetIdx].kind == 10 || this.actors[targetIdx].kind == 9) ((Attack) this.actors[targetIdx]).start();
         }
         else
         {
            this.actors[targetIdx].dying = true;
         }
         ++targetIdx;
      }
      this.commandQueue.flush();
   }

   // ─── Actor Control ──────────────────────────────────────────

   private void resetActor(int skillId)
   {
      Actor a = this.findUnit(skillId);
      a.flipped = false;
      a.dying = false;
      a.active = false;
      a.reset();
   }

   private void setActorState(int actorId)
   {
      Actor a = this.findUnit(actorId);
      a.setAction(4);
   }

   private void setActorActive(int skillId, boolean isActive)
   {
      Actor a = this.findUnit(skillId);
      a.visible = isActive;
      if (isActive) a.reset();
   }

   // ─── Shop System ────────────────────────────────────────────

   private void openShop(int type)
   {
      this.shopMode = type;
      this.menuOpen = false;
      this.cameraX = 0;
      // Level 7 gives -1, clamped to 0. Level 30 gives 4. Level 80 gives 14, clamped to 12.
      int tier = this.player.level / 5 - 2;
      if (tier < 0) tier = 0;
      if (tier > 12) tier = 12;
      this.animTick = tier;
      // This is clamped to 0..5, so level 35 gives row 2.
      this.gemScrollRow = this.player.level / 10 - 1;
      if (this.gemScrollRow < 0) this.gemScrollRow = 0;
      if (this.gemScrollRow > 5) this.gemScrollRow = 5;
      this.prevState = this.state;
      this.state = 15;
      if (type == 2)
      {
         Inventory inv = this.player.inventory;
         // Selling with an empty inventory goes to state 12 with a message instead of opening the
         // list.
         if (inv.items.size() <= 0)
         {
            this.state = 12;
            this.addMessage("无物品可卖", 0, (byte) 1);
            return;
         }
         this.bossHp = 0;
         this.bossVisible = false;
         this.itemScroll = 0;
         this.craftMode = true;
         this.showItemTip(this.player.inventory.items);
         return;
      }
      if (type == 0)
      {
         this.columns = 6;
         this.gridRows = 4;
      }
      else
      {
         this.columns = 3;
         this.gridRows = 3;
      }
      // This is 24 cells for type 0 and 9 cells for the others.
      this.gridSize = this.columns * this.gridRows;
      this.buildItemTip();
   }

   private void openTradeMenu()
   {
      this.menuOpen = true;
      this.actionCursor = 0;
      this.tipY = 120;
      this.tipX = 100;
      this.prevState = this.state;
      this.state = 15;
      this.menuLabels[0] = "买药品";
      this.menuLabels[1] = "买装备";
      this.menuLabels[2] = "卖物品";
      this.menuLabels[3] = "取消";
      this.buttonCount = 4;
      this.closed = true;
      // The width is measured from the first label only, plus 6.
      this.menuWidth = this.font.stringWidth(this.menuLabels[0]) + 6;
   }

   // ─── Shop Sell / Buy ────────────────────────────────────────

   private void openSellList()
   {
      this.detailMode = false;
      this.menuOpen = false;
      this.bossHp = 0;
      this.bossVisible = false;
      this.itemScroll = 0;
      this.refreshItemList();
      // With nothing listed, the current state is kept.
      if (this.bagItems.size() == 0) return;
      this.state = 25;
   }

   private void openBuyList()
   {
      this.enhanceMode = false;
      this.menuOpen = false;
      this.bossHp = 0;
      this.bossVisible = false;
      this.itemScroll = 0;
      this.refreshItemList();
      if (this.bagItems.size() == 0) return;
      this.state = 26;
   }

   // ─── Actor Target ───────────────────────────────────────────

   private void toggleActorTarget(int actorId, int state, int duration)
   {
      Actor a = this.findUnit(actorId);
      a.cx = state;
      a.cy = duration;
      int targetType = 102;
      int aId = actorId;
      int aState = state;
      int aDuration = duration;
      // actorTargets rows hold {actor id, state, type 102}. A negative duration updates the row
      // for this actor, or appends one if there is none. The append is not bounds checked, so the
      // array must have a spare row.
      if (aDuration < 0)
      {
         int i = 0;
         while (i < this.actorTargetCount)
         {
            if (this.actorTargets[i][0] == aId && this.actorTargets[i][2] == targetType)
            {
               this.actorTargets[i][1] = aState;
               return;
            }
            ++i;
         }
         this.actorTargets[this.actorTargetCount][0] = aId;
         this.actorTargets[this.actorTargetCount][1] = aState;
         this.actorTargets[this.actorTargetCount][2] = targetType;
         ++this.actorTargetCount;
      }
      else
      {
         int i = 0;
         while (i < this.actorTargetCount)
         {
            if (this.actorTargets[i][0] == aId && this.actorTargets[i][2] == targetType)
            {
               // The removal shifts the later rows down by one, so rows stay packed in
               // 0..actorTargetCount-1 and keep their order.
               int j = i;
               while (j < this.actorTargetCount - 1)
               {
                  this.actorTargets[j][0] = this.actorTargets[j + 1][0];
                  this.actorTargets[j][1] = this.actorTargets[j + 1][1];
                  this.actorTargets[j][2] = this.actorTargets[j + 1][2];
                  ++j;
               }
               --this.actorTargetCount;
               return;
            }
            ++i;
         }
      }
   }

   // ─── Quest / Flag System ────────────────────────────────────

   private static boolean isConditionMet(boolean combined, int index)
   {
      if (combined)
      {
         IntValue zhi = RecordStore2.getInt(eventKeys[0]);
         // The shared counter passes while it is at most index*100. Index 3 stays true up to a
         // value of 300.
         if (zhi.value <= index * 100) return true;
      }
      else
      {
         IntValue zhi = RecordStore2.getInt("zhi" + index);
         // A per-index counter of 0 means this quest was never added.
         if (zhi.value == 0) return true;
      }
      return false;
   }

   private void addQuest(boolean combined, int index, String target, String itemName, String description)
   {
      if (combined)
      {
         IntValue zhi = RecordStore2.getInt(eventKeys[0]);
         int oldVal = zhi.value;
         // The counter is raised before storing. It stays raised even when storeQuest finds no
         // slot.
         RecordStore2.putInt(eventKeys[0], new IntValue(oldVal + 1));
      }
      else
      {
         IntValue zhi = RecordStore2.getInt("zhi" + index);
         int oldVal = zhi.value;
         RecordStore2.putInt("zhi" + index, new IntValue(oldVal + 1));
      }
      this.storeQuest(combined, index, target, itemName, description);
   }

   private final void storeQuest(boolean combined, int index, String target, String itemName, String description)
   {
      // There are five quest slots. The first empty one takes the new quest.
      if (this.countEquippedSlots() < 5)
      {
         int slot = 0;
         while (slot < 5)
         {
            if (this.equippedItems[slot] == null)
            {
               this.equippedItems[slot] = new Flag(target, itemName, description, combined, index);
               break;
            }
            ++slot;
         }
      }
      else
      {
         // all slots are used: replace the first finished quest
         int slot = 0;
         // If no stored quest is done, the new quest is not stored at all.
         while (slot < 5)
         {
            if (this.equippedItems[slot].done)
            {
               this.equippedItems[slot] = null;
               this.equippedItems[slot] = new Flag(target, itemName, description, combined, index);
               break;
            }
            ++slot;
         }
      }
      // This is recounted after the insert, so it reflects the new quest.
      this.rewardCount = this.countEquippedSlots();
      this.enqueueScript("当前任务已更新");
   }
}
