package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas holding the menu screens. The handlers below read key state from Resources
 * and mutate the shared cursor and dialog fields, so the fields' meanings depend on the active
 * screen.
 */
public final class GameCanvas extends FullCanvas implements Callback, Runnable {
   public static GameCanvas instance;
   private Thread gameThread;
   private final Font font = Resources.defaultFont;
   /**
    * Depends on font being initialized first, which the declaration order guarantees.
    */
   private final int fontHeight = this.font.getHeight();
   private byte screenState;
   private byte lastScreenState;
   private byte levelIndex;
   private Image bgImage;
   private static ImageCache bigImagePool;
   private Image panelImage;
   private int scrollOffset2;
   byte action;
   private int activeTowerIndex;
   private int cameraX2;
   private MessagePanel currentMessage;
   private int pageIndex = 0;
   private int itemIndex = 0;
   private int hudX;
   private int hudOffset;
   private int cursorIndex;
   private int cursorY;
   private int liftTimer;
   private int pageWidth;
   private byte attributeType;
   private byte cellIndex2;
   private int listIndex;
   private boolean inDetail;
   private int row;
   private int buttonCursor;
   private int cursorIndex2;
   private int tabIndex;
   /**
    * Tab 0 is the equipment tab. These two hold the other tab numbers used by openShop and the buy
    * logic.
    */
   private byte materialTab = 1;
   private byte specialTab = 2;
   private int popupX;
   private int popupY;
   private int popupWidth;
   private int popupHeight;
   private boolean dialogOpen;
   private MessagePanel tooltip;
   private final int originX;
   private final int originY;
   private int actorY;
   private String[] buttonLabels = {"", "", "", ""};
   private byte buttonCount;
   private Vector items;
   private boolean sellMode;
   private int unitPrice;
   static ItemDef[] effects;
   static Gear[] bagSlots;
   static EquipSlot[] equipSlots;
   public Player player2;
   private int bindValue;
   private byte gridColumns;
   private int gridSize;
   /**
    * Measured once from the instance font at construction.
    */
   private final int emptyLabelWidth = this.font.stringWidth("暂无存档");
   private int gemBaseIndex;
   private int equipScroll;
   private boolean confirmPending;
   private boolean confirmMode;
   /**
    * Six cell positions as x, y pairs relative to originX and originY, indexed by cellIndex2.
    */
   private final byte[][] cellOffsets = {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
   private int maxAffordable;
   private int buyCount;
   private int sellTotal;
   private Gear currentGem;
   private EquipSlot currentStone;
   private boolean buyFlag;
   private Vector candidates;
   /**
    * Twenty entries, matching the 20-slot candidate grid.
    */
   private int[] candidateFilter = new int[20];
   private EquipItem currentEquip;
   private boolean buyMode;
   /**
    * Stone counts per kind, index 0 and 1, filled by countStones.
    */
   private int[] slotCounts = new int[2];
   private int candidateIndex;
   private static boolean cheatEnabled;

   /**
    * Input for the inlay screen. buyFlag set means a gem is being chosen from a 5-wide grid of at
    * most 20 candidates for currentEquip. Otherwise an equipment item is picked from items. While
    * dialogOpen, keys drive the two-button dialog instead.
    */
   private void handleInlayInput() {
      int count = 0;
      if (this.candidates != null) {
         count = this.candidates.size();
      }

      if (!this.dialogOpen) {
         if (Resources.isUpPressed()) {
            if (this.buyFlag) {
               this.candidateIndex -= 5;
               if (this.candidateIndex < 0) {
                  this.candidateIndex += 20;

                  // A column wrap from the top row lands on the last 5-wide row of 20. Stepping up
                  // a row at a time keeps the cursor inside the candidate count when fewer than 20
                  // gems are listed.
                  while(this.candidateIndex > count - 1) {
                     this.candidateIndex -= 5;
                  }
               }

               this.layoutDetail();
               return;
            }

            // listIndex walks a 4-wide grid of up to 20 entries. Leaving it past the top or bottom
            // edge hands focus to the detail area, and the list tooltip is dropped.
            if (!this.inDetail) {
               this.listIndex -= 4;
               if (this.listIndex < 0) {
                  this.inDetail = true;
                  this.tooltip = null;
               }
            } else {
               // In the detail area, vertical movement either closes the panel at a row end or
               // returns focus to the first list entry.
               if (this.atRowEnd(true)) {
                  this.closePanel();
                  return;
               }

               this.inDetail = false;
               this.listIndex = 0;
            }

            if (!this.inDetail) {
               this.showListTip(this.items);
            }
         } else if (Resources.isDownPressed()) {
            if (this.buyFlag) {
               this.candidateIndex += 5;
               // Moving down past slot 19 or past the last candidate wraps to the top row, keeping
               // the column.
               if (this.candidateIndex > 19 || this.candidateIndex > count - 1) {
                  this.candidateIndex %= 5;
               }

               this.layoutDetail();
               return;
            }

            if (!this.inDetail) {
               this.listIndex += 4;
               if (this.listIndex > 19 || this.atColumnEnd(true)) {
                  this.inDetail = true;
                  this.tooltip = null;
               }
            } else {
               if (this.atRowEnd(true)) {
                  this.closePanel();
                  return;
               }

               this.inDetail = false;
               this.listIndex = 0;
            }

            if (!this.inDetail) {
               this.showListTip(this.items);
            }
         } else if (Resources.isLeftPressed()) {
            if (this.buyFlag) {
               --this.candidateIndex;
               // Moving left from column 0 wraps to column 4 of the same row, then steps left
               // until the index is within the candidate count.
               if (this.candidateIndex < 0 || this.candidateIndex % 5 == 4) {
                  this.candidateIndex += 5;

                  while(this.candidateIndex > count - 1) {
                     --this.candidateIndex;
                  }
               }

               this.layoutDetail();
               return;
            }

            if (!this.inDetail) {
               --this.listIndex;
               // Left from column 0 wraps to column 3 of the same row, then steps back over empty
               // slots at the list end.
               if (this.listIndex < 0 || this.listIndex % 4 == 3) {
                  this.listIndex += 4;

                  while(this.atColumnEnd(true)) {
                     --this.listIndex;
                  }
               }

               this.showListTip(this.items);
               return;
            }

            // In the detail area, left and right cycle row through 0..5.
            --this.row;
            if (this.row < 0) {
               this.row = 5;
            }
         } else if (Resources.isRightPressed()) {
            if (this.buyFlag) {
               ++this.candidateIndex;
               // Moving right from column 4 wraps to column 0 of the same row. Moving past the
               // last candidate in a partial row also returns to that row's start.
               if (this.candidateIndex % 5 == 0) {
                  this.candidateIndex -= 5;
               } else if (this.candidateIndex > count - 1) {
                  this.candidateIndex -= this.candidateIndex % 5;
               }

               this.layoutDetail();
               return;
            }

            if (!this.inDetail) {
               ++this.listIndex;
               // Right from column 3 wraps to column 0 of the row, and past the list end it also
               // returns to the row start.
               if (this.listIndex % 4 == 0) {
                  this.listIndex -= 4;
               } else if (this.atColumnEnd(true)) {
                  this.listIndex -= this.listIndex % 4;
               }

               this.showListTip(this.items);
               return;
            }

            ++this.row;
            if (this.row > 5) {
               this.row = 0;
            }
         } else if (Resources.isFirePressed()) {
            if (this.buyFlag) {
               this.dialogOpen = true;
               this.buttonCursor = 0;
               this.buttonLabels[0] = "确定镶嵌";
               this.buttonLabels[1] = "取消";
               this.buttonCount = 2;
               // The button width is taken from the first label's width plus 6.
               this.actorY = this.font.stringWidth(this.buttonLabels[0]) + 6;
               return;
            }

            if (!this.inDetail) {
               if (this.items.size() > 0) {
                  this.dialogOpen = true;
                  this.buttonCursor = 0;
                  this.buttonLabels[0] = "镶嵌";
                  this.buttonLabels[1] = "取消";
                  this.buttonCount = 2;
                  this.actorY = this.font.stringWidth(this.buttonLabels[0]) + 6;
               } else {
                  this.queueMessage("背包中无装备镶嵌", 0, (byte)1);
               }
            }
         } else if (Resources.isKeyPressed(10, true)) {
            this.dialogOpen = false;
            this.tooltip = null;
            if (this.buyFlag) {
               this.buyFlag = false;
               this.candidateIndex = 0;
               if (this.candidates != null) {
                  this.candidates.removeAllElements();
               }

               this.showListTip(this.items);
               return;
            }

            this.screenState = 12;
            this.currentEquip = null;
         }
      } else if (Resources.isUpPressed()) {
         --this.buttonCursor;
         if (this.buttonCursor < 0) {
            this.buttonCursor = this.buttonCount - 1;
         }
      } else if (Resources.isDownPressed()) {
         ++this.buttonCursor;
         if (this.buttonCursor > this.buttonCount - 1) {
            this.buttonCursor = 0;
         }
      } else if (Resources.isFirePressed()) {
         this.dialogOpen = false;
         if (!this.buyFlag) {
            if (this.buttonCursor == 0) {
               // Confirming the first button loads gems matching candidateFilter. The selected
               // equipment is only taken when at least one gem exists.
               this.candidates = null;
               this.candidates = this.player2.inventory.findGems(this.candidateFilter);
               if (this.candidates.size() == 0) {
                  this.queueMessage("没有任何宝石", 0, (byte)1);
                  return;
               }

               this.currentEquip = (EquipItem)this.items.elementAt(this.listIndex);
               this.buyFlag = true;
               this.candidateIndex = 0;
               this.layoutDetail();
            }
         } else if (this.buttonCursor == 0) {
            Gem2 gem2 = (Gem2)this.candidates.elementAt(this.candidateIndex);
            // The first gem slot is filled first and the second only when the first is taken. When
            // both are full nothing is spent.
            if (this.currentEquip.gems[0] == null) {
               this.currentEquip.gems[0] = gem2;
               this.player2.inventory.removeGem(gem2, 1);
               // The gem list is fetched again after a removal because the stock has changed.
               this.candidates = this.player2.inventory.findGems(this.candidateFilter);
            } else {
               if (this.currentEquip.gems[1] != null) {
                  this.queueMessage("已经镶嵌", 0, (byte)1);
                  return;
               }

               this.currentEquip.gems[1] = gem2;
               this.player2.inventory.removeGem(gem2, 1);
               this.candidates = this.player2.inventory.findGems(this.candidateFilter);
            }
         }
      } else if (Resources.isKeyPressed(10, true)) {
         this.dialogOpen = false;
      }

   }

   /**
    * Input for the strengthen screen. buyMode set means a stone kind (0 or 1, counts in
    * slotCounts) is chosen for currentEquip. Otherwise an item is picked from items.
    */
   private void handleStrengthenInput() {
      if (!this.dialogOpen) {
         if (Resources.isUpPressed()) {
            if (!this.buyMode) {
               if (!this.inDetail) {
                  this.listIndex -= 4;
                  if (this.listIndex < 0) {
                     this.inDetail = true;
                     this.tooltip = null;
                  }
               } else {
                  if (this.atRowEnd(true)) {
                     this.closePanel();
                     return;
                  }

                  this.inDetail = false;
                  this.listIndex = 0;
               }

               if (!this.inDetail) {
                  this.showListTip(this.items);
               }
            }
         } else if (Resources.isDownPressed()) {
            if (!this.buyMode) {
               if (!this.inDetail) {
                  this.listIndex += 4;
                  if (this.listIndex > 19 || this.atColumnEnd(true)) {
                     this.inDetail = true;
                     this.tooltip = null;
                  }
               } else {
                  if (this.atRowEnd(true)) {
                     this.closePanel();
                     return;
                  }

                  this.inDetail = false;
                  this.listIndex = 0;
               }

               if (!this.inDetail) {
                  this.showListTip(this.items);
               }
            }
         } else if (Resources.isLeftPressed()) {
            if (this.buyMode) {
               // Left and right switch between the two stone kinds only when the player has both.
               // With a single kind, the choice made on entry stays.
               if (this.slotCounts[0] != 0 && this.slotCounts[1] != 0) {
                  --this.candidateIndex;
                  if (this.candidateIndex < 0) {
                     this.candidateIndex = 1;
                  }

                  this.buildSelectedTip();
               }

               return;
            }

            if (!this.inDetail) {
               --this.listIndex;
               if (this.listIndex < 0 || this.listIndex % 4 == 3) {
                  this.listIndex += 4;

                  while(this.atColumnEnd(true)) {
                     --this.listIndex;
                  }
               }

               this.showListTip(this.items);
               return;
            }

            --this.row;
            if (this.row < 0) {
               this.row = 5;
            }
         } else if (Resources.isRightPressed()) {
            if (this.buyMode) {
               if (this.slotCounts[0] != 0 && this.slotCounts[1] != 0) {
                  ++this.candidateIndex;
                  if (this.candidateIndex > 1) {
                     this.candidateIndex = 0;
                  }

                  this.buildSelectedTip();
               }

               return;
            }

            if (!this.inDetail) {
               ++this.listIndex;
               if (this.listIndex % 4 == 0) {
                  this.listIndex -= 4;
               } else if (this.atColumnEnd(true)) {
                  this.listIndex -= this.listIndex % 4;
               }

               this.showListTip(this.items);
               return;
            }

            ++this.row;
            if (this.row > 5) {
               this.row = 0;
            }
         } else if (Resources.isFirePressed()) {
            if (this.buyMode) {
               this.dialogOpen = true;
               this.buttonCursor = 0;
               this.buttonLabels[0] = "确定强化";
               this.buttonLabels[1] = "取消";
               this.buttonCount = 2;
               this.actorY = this.font.stringWidth(this.buttonLabels[0]) + 6;
               return;
            }

            if (!this.inDetail) {
               if (this.items.size() > 0) {
                  this.dialogOpen = true;
                  this.buttonCursor = 0;
                  this.buttonLabels[0] = "强化";
                  this.buttonLabels[1] = "取消";
                  this.buttonCount = 2;
                  this.actorY = this.font.stringWidth(this.buttonLabels[0]) + 6;
               } else {
                  this.queueMessage("背包中无装备强化", 0, (byte)1);
               }
            }
         } else if (Resources.isKeyPressed(10, true)) {
            this.dialogOpen = false;
            this.tooltip = null;
            if (this.buyMode) {
               this.buyMode = false;
               this.showListTip(this.items);
               return;
            }

            this.screenState = 12;
            this.currentEquip = null;
         }
      } else if (Resources.isUpPressed()) {
         --this.buttonCursor;
         if (this.buttonCursor < 0) {
            this.buttonCursor = this.buttonCount - 1;
         }
      } else if (Resources.isDownPressed()) {
         ++this.buttonCursor;
         if (this.buttonCursor > this.buttonCount - 1) {
            this.buttonCursor = 0;
         }
      } else if (Resources.isFirePressed()) {
         this.dialogOpen = false;
         if (!this.buyMode) {
            if (this.buttonCursor == 0) {
               this.player2.inventory.countStones(this.slotCounts);
               if (this.slotCounts[0] != 0 || this.slotCounts[1] != 0) {
                  this.currentEquip = (EquipItem)this.items.elementAt(this.listIndex);
                  this.buyMode = true;
                  this.candidateIndex = 0;
                  // Starts on stone kind 1 when there are no stones of kind 0. The check above
                  // guarantees at least one kind is present.
                  if (this.slotCounts[0] == 0) {
                     this.candidateIndex = 1;
                  }

                  this.buildSelectedTip();
                  return;
               }

               this.queueMessage("没有强化石宝石", 0, (byte)1);
            }
         } else if (this.buttonCursor == 0) {
            // Level 20 is the cap: attempts are only made below it.
            if (this.currentEquip.level < 20) {
               EquipItem equip = this.currentEquip;
               Gem stone = new Gem(this.candidateIndex, this.slotCounts[this.candidateIndex]);
               Inventory inventory = this.player2.inventory;
               boolean guaranteedStone = this.candidateIndex != 0;
               // The strengthen attempt takes the money and one stone before the roll, so a failed
               // attempt still costs both. Level 0 or below always succeeds, and so does a stone
               // of kind 1. Otherwise levels 1 to 8 succeed when the roll is below 100 - level*10
               // (level 3 needs a roll under 70), and levels above 8 need a roll of 1 or less.
               int cost = equip.getCost();
               // 1 success, 0 no stone, -1 no money, -2 failed, -3 level lowered, -4 item destroyed
               int result;
               if (inventory.money < cost) {
                  result = -1;
               } else if (stone.available() > 0) {
                  inventory.addMoney(-cost);
                  inventory.removeStones(stone.kind, stone.amount, 1);
                  boolean success;
                  if (equip.level <= 0) {
                     success = true;
                  } else if (guaranteedStone) {
                     success = true;
                  } else {
                     int roll = RandomUtil.nextInt(100, true);
                     if (equip.level > 8) {
                        success = roll <= 1;
                     } else {
                        success = roll < 100 - equip.level * 10;
                     }
                  }

                  if (success) {
                     ++equip.level;
                     result = 1;
                  } else if (equip.level <= 4) {
                     result = -2;
                  } else if (equip.level <= 8) {
                     --equip.level;
                     result = -3;
                  } else {
                     inventory.removeItem((BagItem)equip);
                     result = -4;
                  }
               } else {
                  result = 0;
               }

               switch (result) {
                  case -4:
                     // The strengthened item may be gone, so the selection returns to the first
                     // slot.
                     this.listIndex = 0;
                     this.row = 0;
                     this.queueMessage("强化失败，装备消失", 0, (byte)1);
                     break;
                  case -3:
                     this.queueMessage("强化失败，强化等级被降低", 0, (byte)1);
                     break;
                  case -2:
                     this.queueMessage("强化失败", 0, (byte)1);
                     break;
                  case -1:
                     this.queueMessage("金钱不足", 0, (byte)1);
                     if (cheatEnabled) {
                        this.confirmPending = true;
                     }
                     break;
                  case 0:
                     this.queueMessage("强化石数量不足", 0, (byte)1);
                     break;
                  case 1:
                     this.queueMessage("强化成功", 0, (byte)1);
                     break;
                  default:
                     break;
               }

               this.refreshItems();
               this.player2.inventory.countStones(this.slotCounts);
               this.buyMode = false;
               this.showListTip(this.items);
               // When the item list is now empty, the screen to return to is 12 and no equipment
               // stays selected.
               if (this.items.size() == 0) {
                  this.lastScreenState = 12;
                  this.currentEquip = null;
               }

               return;
            }

            this.queueMessage("强化次数已达极限", 0, (byte)1);
         }
      } else if (Resources.isKeyPressed(10, true)) {
         this.dialogOpen = false;
      }

   }

   /**
    * Input for the shop screen. With sellMode clear, a buy grid of gridColumns by gridSize is
    * browsed per tab. With it set, bag items are browsed in pages of 20 for selling. confirmMode
    * turns the dialog into a four-way tab chooser.
    */
   private void handleEquipInput() {
      if (!this.dialogOpen) {
         if (Resources.isUpPressed()) {
            if (!this.sellMode) {
               // The buy grid wraps vertically by the full grid size, so up from the top row lands
               // on the bottom row in the same column.
               this.cursorIndex2 -= this.gridColumns;
               if (this.cursorIndex2 < 0) {
                  this.cursorIndex2 += this.gridSize;
               }

               this.buildItemTip();
               return;
            }

            if (!this.inDetail) {
               this.listIndex -= 4;
               if (this.listIndex < 0) {
                  this.inDetail = true;
                  this.tooltip = null;
               }
            } else {
               if (this.atRowEnd(false)) {
                  this.closePanel();
                  return;
               }

               this.inDetail = false;
               this.listIndex = 0;
            }

            if (!this.inDetail) {
               this.showListTip(this.player2.inventory.bagItems);
            }
         } else if (Resources.isDownPressed()) {
            if (!this.sellMode) {
               this.cursorIndex2 += this.gridColumns;
               if (this.cursorIndex2 > this.gridSize - 1) {
                  this.cursorIndex2 -= this.gridSize;
               }

               this.buildItemTip();
               return;
            }

            if (!this.inDetail) {
               this.listIndex += 4;
               if (this.listIndex > 19 || this.atColumnEnd(false)) {
                  this.inDetail = true;
                  this.tooltip = null;
               }
            } else {
               if (this.atRowEnd(false)) {
                  this.closePanel();
                  return;
               }

               this.inDetail = false;
               this.listIndex = 0;
            }

            if (!this.inDetail) {
               this.showListTip(this.player2.inventory.bagItems);
            }
         } else if (Resources.isLeftPressed()) {
            if (!this.sellMode) {
               --this.cursorIndex2;
               // Left from the first cell goes to the end of row 0; left from any other column 0
               // goes to the end of its own row.
               if (this.cursorIndex2 < 0) {
                  this.cursorIndex2 = this.gridColumns - 1;
               } else if (this.cursorIndex2 % this.gridColumns == this.gridColumns - 1) {
                  this.cursorIndex2 += this.gridColumns;
               }

               this.buildItemTip();
               return;
            }

            if (!this.inDetail) {
               --this.listIndex;
               if (this.listIndex < 0 || this.listIndex % 4 == 3) {
                  this.listIndex += 4;

                  while(this.atColumnEnd(false)) {
                     --this.listIndex;
                  }
               }

               this.showListTip(this.player2.inventory.bagItems);
               return;
            }

            --this.row;
            if (this.row < 0) {
               this.row = 5;
            }
         } else if (Resources.isRightPressed()) {
            if (!this.sellMode) {
               ++this.cursorIndex2;
               if (this.cursorIndex2 % this.gridColumns == 0) {
                  this.cursorIndex2 -= this.gridColumns;
               }

               if (this.cursorIndex2 < 0) {
                  this.cursorIndex2 = 0;
               }

               this.buildItemTip();
               return;
            }

            if (!this.inDetail) {
               ++this.listIndex;
               if (this.listIndex % 4 == 0) {
                  this.listIndex -= 4;
               } else if (this.atColumnEnd(false)) {
                  this.listIndex -= this.listIndex % 4;
               }

               this.showListTip(this.player2.inventory.bagItems);
               return;
            }

            ++this.row;
            if (this.row > 5) {
               this.row = 0;
            }
         } else if (Resources.isFirePressed()) {
            if (this.sellMode) {
               Vector bag = this.player2.inventory.bagItems;
               this.setupItemMenu(bag, (byte)3);
               return;
            }

            this.dialogOpen = true;
            this.buttonCursor = 0;
            if (this.tabIndex == 0) {
               this.currentGem = null;
               if (this.cursorIndex2 % this.gridColumns == 0) {
                  this.currentGem = bagSlots[this.equipScroll + this.cursorIndex2 / this.gridColumns];
               } else if (this.cursorIndex2 % this.gridColumns == this.gridColumns - 1) {
                  this.currentGem = bagSlots[this.cursorIndex2 / this.gridColumns + 64 + 12];
               } else {
                  // Maps a grid cell to a bagSlots index. Column 0 uses equipScroll plus the row,
                  // the last column uses the row plus 76, and a middle column c uses gemBaseIndex
                  // + (c-1)*16 + 12 + row. With 4 columns, cursor 6 is row 1, column 2, giving
                  // gemBaseIndex + 16 + 12 + 1.
                  this.currentGem = bagSlots[this.gemBaseIndex + ((this.cursorIndex2 - 1) % this.gridColumns << 4) + 12 + this.cursorIndex2 / this.gridColumns];
               }

               this.unitPrice = this.currentGem.price;
               this.buyCount = 1;
               // Equipment (tab 0) is bought one piece at a time, so the affordable count is
               // capped at 1.
               this.maxAffordable = this.player2.inventory.money / this.unitPrice;
               if (this.maxAffordable > 1) {
                  this.maxAffordable = 1;
               }
            } else if (this.tabIndex == this.materialTab) {
               this.currentStone = null;
               this.currentStone = equipSlots[this.cursorIndex2];
               this.unitPrice = this.currentStone.price;
               this.buyCount = 1;
               this.maxAffordable = this.player2.inventory.money / this.unitPrice;
            }

            if (this.maxAffordable == 0) {
               this.queueMessage("金钱不足，不能购买", 0, (byte)1);
               if (cheatEnabled) {
                  this.confirmPending = true;
               }

               this.dialogOpen = false;
               return;
            }

            this.buttonLabels[0] = "购买";
            this.buttonLabels[1] = "取消";
            this.buttonCount = 2;
            this.actorY = this.font.stringWidth(this.buttonLabels[0]) + 6;
         } else if (Resources.isKeyPressed(10, true)) {
            this.sellMode = false;
            this.dialogOpen = false;
            this.tooltip = null;
            this.screenState = 12;
         }

         return;
      }

      if (Resources.isUpPressed()) {
         --this.buttonCursor;
         if (this.buttonCursor < 0) {
            this.buttonCursor = this.buttonCount - 1;
         }

         return;
      }

      if (Resources.isDownPressed()) {
         ++this.buttonCursor;
         if (this.buttonCursor > this.buttonCount - 1) {
            this.buttonCursor = 0;
         }

         return;
      }

      if (Resources.isLeftPressed()) {
         if (!this.sellMode) {
            // The buy count cycles through 0..maxAffordable in both directions. A count of 0 is
            // allowed, and confirming with it buys nothing.
            --this.buyCount;
            if (this.buyCount < 0) {
               this.buyCount = this.maxAffordable;
            }

            return;
         }
      } else if (Resources.isRightPressed()) {
         if (!this.sellMode) {
            ++this.buyCount;
            if (this.buyCount > this.maxAffordable) {
               this.buyCount = 0;
               return;
            }

            return;
         }
      } else if (Resources.isFirePressed()) {
         this.dialogOpen = false;
         if (this.confirmMode) {
            this.confirmMode = false;
            // In confirm mode the four buttons open the material tab, tab 0, or the special tab,
            // or return to the screen saved in lastScreenState.
            switch (this.buttonCursor) {
               case 0:
                  this.openShop(this.materialTab);
                  return;
               case 1:
                  this.openShop(0);
                  return;
               case 2:
                  this.openShop(this.specialTab);
                  return;
               case 3:
                  this.screenState = this.lastScreenState;
                  this.buttonCursor = 0;
               default:
            }
         } else {
            if (this.sellMode) {
               // row pages through the bag in blocks of 20, so the absolute slot is page * 20 plus
               // the index on the page.
               int slotIndex = 20 * this.row + this.listIndex;
               Object soldItem = this.player2.inventory.bagItems.elementAt(slotIndex);
               if (this.buttonCursor == 0) {
                  this.player2.inventory.addMoney(this.unitPrice);
                  this.unitPrice = 0;
                  this.player2.inventory.removeAt(slotIndex);
                  if (soldItem instanceof ItemSlot) {
                     this.recordTrade(((ItemSlot) soldItem).item, this.sellTotal, false);
                  }

                  // Steps listIndex back until the page-relative position lies inside the shrunken
                  // bag. With 21 items, selling row 1 index 0 leaves 20 items, so listIndex ends
                  // at -1 and the block below moves to row 0, index 0. An empty bag drives row
                  // below 0 and closes the panel.
                  for(; 20 * this.row + this.listIndex > this.player2.inventory.bagItems.size() - 1; --this.listIndex) {
                  }

                  if (this.listIndex < 0) {
                     this.listIndex = 0;
                     --this.row;
                     if (this.row < 0) {
                        this.tooltip = null;
                        this.row = 0;
                        this.closePanel();
                     }
                  }

                  this.showListTip(this.player2.inventory.bagItems);
               } else {
                  return;
               }
            } else {
               if (this.buttonCursor == 0 && this.buyCount > 0) {
                  if (this.tabIndex == 0) {
                     // Money is deducted only when the item was actually added. A failed add
                     // leaves the purchase free of charge and the inventory unchanged.
                     if (this.player2.inventory.addEquip(new EquipItem(this.currentGem))) {
                        this.player2.inventory.addMoney(-this.unitPrice * this.buyCount);
                     }
                  } else if (this.tabIndex == this.materialTab && this.player2.inventory.addStones(this.currentStone, this.buyCount)) {
                     this.player2.inventory.addMoney(-this.unitPrice * this.buyCount);
                     this.recordTrade(this.currentStone, this.buyCount, true);
                  }

                  this.buildItemTip();
               }

            }
         }
      } else if (Resources.isKeyPressed(10, true)) {
         if (this.confirmMode) {
            this.confirmMode = false;
            this.screenState = this.lastScreenState;
            this.buttonCursor = 0;
         }

         this.dialogOpen = false;
         return;
      }

   }

   /**
    * Positions a fixed 160 by 60 popup below the origin. An attributeType outside 0..3 gives an
    * empty text.
    */
   private void buildAttributeTip() {
      this.popupX = this.originX + 9;
      this.popupY = this.originY + 130;
      this.popupWidth = 160;
      this.popupHeight = 60;
      StringBuffer buffer = new StringBuffer();
      switch(this.attributeType) {
         case 0:
            buffer.append("力量决定攻击力和暴击率。");
            break;
         case 1:
            buffer.append("敏捷决定防御力和闪避率。");
            break;
         case 2:
            buffer.append("智力决定魔法值上限和攻击力。");
            break;
         case 3:
            buffer.append("耐力决定生命上限和防御力。");
      }

      // Line spacing is one tenth of the font height.
      this.tooltip = new MessagePanel(buffer.toString(), this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
   }

   /**
    * Anchors the popup 28 and 16 pixels past the selected cell's offset. An empty equipment slot
    * yields no tooltip and a zero-sized popup.
    */
   private void buildItemTooltip() {
      byte slot = this.getCursorSlot();
      this.popupX = this.originX + this.cellOffsets[this.cellIndex2][0] + 28;
      this.popupY = this.originY + this.cellOffsets[this.cellIndex2][1] + 16;
      if (this.player2.equipped[slot] != null) {
         this.popupWidth = 96;
         this.popupHeight = 96;
         byte level = this.player2.equipped[slot].level;
         String name = this.player2.equipped[slot].base.getName();
         // The level suffix appears only for levels above 0.
         this.tooltip = new MessagePanel(name + (level > 0 ? "+" + level : "") + "\n" + this.player2.equipped[slot].getDescription(), this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
      } else {
         this.popupWidth = 0;
         this.popupHeight = 0;
         this.tooltip = null;
      }
   }
}
