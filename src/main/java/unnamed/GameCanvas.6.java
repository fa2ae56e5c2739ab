package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Menu screen canvas. handleKey drives seven tabs (mainMenuIndex 0–6), and the open tab takes
 * arrow and confirm keys only while active2 is true.
 */
public final class GameCanvas extends FullCanvas implements Listener, Runnable {
   public static GameCanvas instance;
   private Thread gameThread;
   private final Font font = GameUtil.font;
   private final int fontHeight = font.getHeight();
   private byte screenState;
   private byte lastScreenState;
   private byte levelIndex;
   private byte volumeIndex;

   private MessagePanel activeLayer;
   private int selectedIndex;
   private Image panelImage;
   private Image iconImage;
   private int cursorX;

   private int cursorOffset;

   private String caption;
   byte action;
   private MessagePanel currentMessage;
   private int hudY = 35;
   private int pageIndex=0;

   private int cursorIndex;
   private int cursorY;
   private int pageHeight;
   private int colOffset;

   private int gridY;
   private byte mainMenuIndex; //主菜单的下标
   private byte rowIndex;
   private byte attributeType; // 右二级菜单（战斗属性种类）下标
   private byte cellIndex2; // 二级菜单的道具列表下标
   private int listIndex;
   private boolean inDetail;
   private int rowNum;
   private int loadingStep; //技能子菜单
   private byte gridIndex; // 二级菜单的技能列表下标
   private int columnIndex; //快捷栏页
   private byte moveState;
   private int taskIndex; //任务列表下标
   private int buttonCursor; //对话框选项下标
   private int popupX; //弹出面板x坐标
   private int popupY; //y
   private int popupWidth; //宽
   private int popupHeight; //高
   private boolean active2; //菜单激活状态
   private boolean dialogOpen;
   private boolean dropPending;
   private byte subState;
   private String itemName; //二级子菜单的标题显示
   private MessagePanel tooltip;
   private Mission[] tasks;
   private int activeTaskCount;

   private final int originX;
   private final int originY;
   private final int screenWidth;
   private final int screenHeight;
   private int actorY;
   private byte buttonCount; //对话框选项个数
   private Vector items;
   private byte dropCount;
   private int unitPrice;
   public Player player;
   private int bindValue;
   /**
    * Width of a fixed label, measured once with the shared font.
    */
   private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
   private int gemBaseIndex;
   private int listSize; //装备列表大小
   private int scrollOffset2; //装备列表滚动值
   private boolean confirmOpen;
   private int animTick;

   private int countValue;
   private int actionState;
   private int actionIndex;
   private int cellIndex;
   private int actionLevel;
   private int actionMode;
   private boolean animating;
   private int listLength;
   private Vector candidates;
   private int candidateIndex;
   private int scrollOffset; //二级菜单滚动值

   /**
    * Handles one key press. With no tab open, left and right pick the tab and down opens it. Once
    * a tab is open, keys are dispatched by tab, and an open dialog (dialogOpen) takes up and down
    * for its buttons and ignores left and right.
    */
   private void handleKey() {
      if(active2 == false) {
         if(GameUtil.isLeft()) {
            --mainMenuIndex;
            if(mainMenuIndex < 0) {
               mainMenuIndex = 6;
            }
         } else if(GameUtil.isRight()) {
            ++mainMenuIndex;
            if(mainMenuIndex > 6) {
               mainMenuIndex = 0;
            }
         } else {
            if(GameUtil.isDown()) {
               active2 = true;

               // Each tab resets its own cursors on entry, so it never reopens on an old
               // selection.
               switch(mainMenuIndex) {
               case 0:
                  attributeType = 0;
                  buildAttributeTip();
                  return;
               case 1:
                  cellIndex2 = 0;
                  subState = 0;
                  buildItemTooltip();
                  return;
               case 2:
                  // With no entries the tab does not open: active2 goes back to false and only a
                  // message is queued.
                  if(player.effects.count() > 0) {
                     listIndex = 0;
                     rowNum = 0;
                     inDetail = false;
                     showListTip(player.effects.list);
                     dropPending = false;
                     dropCount = 0;
                  } else {
                     active2 = false;
                     queueMessage("\u6682\u65e0\u7269\u54c1\uff01", 0, (byte)1);
                  }
                  return;
               case 3:
                  loadingStep = 0;
                  moveState = 0;
                  dropCount = 0;
                  tooltip = null;
                  return;
               case 4:
                  actionIndex = 0;
                  actionLevel = 0;
                  actionState = 0;
                  actionMode = 0;
                  animating = false;
                  listLength = ActionData.countFor(player.job);
                  cellIndex = 0;
                  return;
               case 5:
                  // The task count is recomputed on every entry, and tasks[0] is read only when
                  // the count is positive.
                  activeTaskCount = countActiveTasks();
                  taskIndex = 0;
                  scrollOffset = 0;
                  if(activeTaskCount > 0) {
                     setStat(tasks[taskIndex].id, tasks[taskIndex].state);
                  } else {
                     active2 = false;
                     queueMessage("\u6682\u65e0\u4efb\u52a1\uff01", 0, (byte)1);
                  }
                  return;
               case 6:
                  rowIndex = 0;
                  return;
               }
            } else {
               if(GameUtil.isKeyHit(10, true)) {
                  resetState();
               }
            }
         }
      } else if(GameUtil.isUp()) {
         if(!dialogOpen) {
            switch(mainMenuIndex) {
            case 0:
               // attributeType wraps within 0–3.
               attributeType = --attributeType;
               attributeType = attributeType < 0?3:attributeType;
               buildAttributeTip();
               return;
            case 1:
               switch(subState) {
               case 0:
                  // The six equipment cells form two rows of three (0–2 and 3–5). Up and down move
                  // by 3 and wrap into the other row, e.g. 1 → -2 → 4.
                  cellIndex2 -= 3;
                  if(cellIndex2 < 0) {
                     cellIndex2 += 6;
                  }
                  buildItemTooltip();
                  return;
               default:
                  return;
               }
            case 2:
               if(!confirmOpen && !dropPending) {
                  if(!inDetail) {
                     // The grid has 4 columns and 20 cells per page. Moving up from the top row
                     // (0–3) leaves the grid for the page row (inDetail) and drops the tooltip.
                     listIndex -= 4;
                     if(listIndex < 0) {
                        inDetail = true;
                        tooltip = null;
                     }
                  } else {
                     // On the page row, up and down clear the selection when checkReady(false)
                     // holds; otherwise they return to cell 0 of the grid.
                     if(checkReady(false)) {
                        clearSelection();
                        return;
                     }
                     inDetail = false;
                     listIndex = 0;
                  }
                  if(!inDetail) {
                     showListTip(player.effects.list);
                     return;
                  }
               }
               break;
            case 3:
               tooltip = null;
               if(!dropPending) {
                  // moveState 0 is the skill-page row (loadingStep 0–2) and 1 is the 2×3 skill
                  // grid. Up from the page row enters the bottom row at cell 3, and up from the
                  // top row goes back to the page row.
                  switch(moveState) {
                  case 0:
                     moveState = 1;
                     gridIndex = 3;
                     break;
                  case 1:
                     gridIndex -= 3;
                     if(gridIndex < 0) {
                        gridIndex = 0;
                        moveState = 0;
                     }
                     break;
                  }
                  if(moveState == 1) {
                     showSkillTip();
                     return;
                  }
               }
               break;
            case 4:
            case 5:
               return;
            case 6:
               // rowIndex wraps over the four system entries, 0–3.
               --rowIndex;
               rowIndex = rowIndex < 0?3:rowIndex;
               break;
            }
            return;
         }
         // Dialog buttons wrap within 0..buttonCount-1.
         --buttonCursor;
         if(buttonCursor < 0) {
            buttonCursor = buttonCount - 1;
         }
      } else if(GameUtil.isDown()) {
         if(!dialogOpen) {
            switch(mainMenuIndex) {
            case 0:
               attributeType = ++attributeType;
               attributeType = attributeType > 3?0:attributeType;
               buildAttributeTip();
               return;
            case 1:
               switch(subState) {
               case 0:
                  cellIndex2 += 3;
                  if(cellIndex2 > 5) {
                     cellIndex2 -= 6;
                  }
                  buildItemTooltip();
                  return;
               default:
                  return;
               }
            case 2:
               if(!confirmOpen && !dropPending) {
                  if(!inDetail) {
                     listIndex += 4;
                     // Moving down past the last row (index > 19) or onto a blocked cell sends
                     // focus to the page row.
                     if(listIndex > 19 || isCellBlocked(false)) {
                        inDetail = true;
                        tooltip = null;
                     }
                  } else {
                     if(checkReady(false)) {
                        clearSelection();
                        return;
                     }
                     inDetail = false;
                     listIndex = 0;
                  }
                  if(!inDetail) {
                     showListTip(player.effects.list);
                     return;
                  }
               }
               break;
            case 3:
               tooltip = null;
               if(!dropPending) {
                  switch(moveState) {
                  // Down from the page row enters the grid at cell 0. From the bottom row (3–5),
                  // adding 3 passes 5 and returns to the page row.
                  case 0:
                     moveState = 1;
                     gridIndex = 0;
                     break;
                  case 1:
                     gridIndex += 3;
                     if(gridIndex > 5) {
                        gridIndex = 0;
                        moveState = 0;
                     }
                     break;
                  }
                  if(moveState == 1) {
                     showSkillTip();
                     return;
                  }
               }
               break;
            case 4:
            case 5:
               return;
            case 6:
               ++rowIndex;
               rowIndex = rowIndex > 3?0:rowIndex;
               break;
            }
            return;
         }
         ++buttonCursor;
         if(buttonCursor > buttonCount - 1) {
            buttonCursor = 0;
         }
      } else {
         if(GameUtil.isLeft()) {
            if(dialogOpen) {
               return;
            }
            switch(mainMenuIndex) {
            case 1:
               switch(subState) {
               case 0:
                  --cellIndex2;
                  // Left wraps inside a row: 0 → 2 and 3 → 5. The == 2 test catches the step off
                  // the start of the second row.
                  if(cellIndex2 < 0 || cellIndex2 == 2) {
                     cellIndex2 += 3;
                  }
                  buildItemTooltip();
                  return;
               case 1: // 物品界面子面板
                  if(listIndex > 0) {
                     --listIndex;
                  }
                  if(listIndex == listSize) {
                     listIndex = 0;
                  }
                  // Keeps a six-row window. Lists of six or fewer never scroll; the window is
                  // pinned to the top for the first three entries and to the bottom for the last
                  // four; otherwise the cursor sits third. With listSize 10, index 5 gives offset
                  // 3 and index 6 gives 4 (listSize - 6).
                  if(listSize <= 6) {
                     scrollOffset2 = 0;
                  } else if(listIndex < 3) {
                     scrollOffset2 = 0;
                  } else if(listIndex >= listSize - 3 - 1) {
                     scrollOffset2 = listSize - 6;
                  } else {
                     scrollOffset2 = listIndex - 2;
                  }
                  showListTip(items);
                  return;
               default:
                  return;
               }
            case 2:
               if(confirmOpen) {
                  // The amount picker wraps within 0..animTick.
                  --countValue;
                  if(countValue < 0) {
                     countValue = animTick;
                  }
                  return;
               } else if(!dropPending) {
                  if(!inDetail) {
                     --listIndex;
                     // Stepping left off a row's first cell (giving -1, or 3, 7, … after crossing
                     // a row start) jumps to that row's last cell. It then backs off blocked cells
                     // so the cursor lands on the last usable one, e.g. 4 → 3 → 7.
                     if(listIndex < 0 || listIndex % 4 == 3) {
                        listIndex += 4;
                        while(isCellBlocked(false)) { //跳过不可用的格子
                           --listIndex;
                        }
                     }
                     showListTip(player.effects.list);
                     return;
                  }
                  // On the page row, left and right pick the page rowNum within 0–5.
                  --rowNum;
                  if(rowNum < 0) {
                     rowNum = 5;
                  }
                  return;
               } else {
                  // While placing a shortcut, dropCount picks one of the 4 slots on the current
                  // bar page.
                  --dropCount;
                  if(dropCount < 0) {
                     dropCount = 3;
                  }
                  return;
               }
            case 3:
               tooltip = null;
               if(dropPending) {
                  --dropCount;
                  if(dropCount < 0) {
                     dropCount = 3;
                  }
                  return;
               } else {
                  switch(moveState) {
                  case 0:
                     --loadingStep;
                     if(loadingStep < 0) {
                        loadingStep = 2;
                     }
                     break;
                  case 1:
                     // Left inside the skill grid wraps within the row: 0 → 2 and 3 → 5.
                     --gridIndex;
                     if(gridIndex == 2) {
                        gridIndex = 5;
                     }
                     if(gridIndex < 0) {
                        gridIndex = 2;
                     }
                     break;
                  }
                  if(moveState == 1) {
                     showSkillTip();
                  }
                  return;
               }
            case 4:
               // actionMode 0 picks combo 0–1, mode 1 picks a slot below listLength, and mode 2
               // picks a level 0–5.
               switch(actionMode) {
               case 0:
                  --actionIndex;
                  if(actionIndex < 0) {
                     actionIndex = 1;
                     return;
                  }
                  return;
               case 1:
                  --actionState;
                  if(actionState < 0) {
                     actionState = listLength - 1;
                  }
                  return;
               case 2:
                  --actionLevel;
                  if(actionLevel < 0) {
                     actionLevel = 5;
                  }
                  return;
               default:
                  return;
               }
            case 5:
               // Scroll is reset so a newly selected task starts at the top.
               scrollOffset = 0;
               --taskIndex;
               if(taskIndex < 0) {
                  taskIndex = activeTaskCount - 1;
               }
               setStat(tasks[taskIndex].id, tasks[taskIndex].state);
               return;
            default:
               return;
            }
         } else if(GameUtil.isRight()) {
            if(dialogOpen) {
               return;
            }
            switch(mainMenuIndex) {
            case 1:
               switch(subState) {
               case 0:
                  ++cellIndex2;
                  if(cellIndex2 > 5 || cellIndex2 == 3) {
                     cellIndex2 -= 3;
                  }
                  buildItemTooltip();
                  return;
               case 1:
                  if(listIndex < listSize - 1) {
                     ++listIndex;
                  }
                  if(listSize <= 6) {
                     scrollOffset2 = 0;
                  } else if(listIndex < 3) {
                     scrollOffset2 = 0;
                  } else if(listIndex >= listSize - 3 - 1) {
                     scrollOffset2 = listSize - 6;
                  } else {
                     scrollOffset2 = listIndex - 2;
                  }
                  showListTip(items);
                  return;
               default:
                  return;
               }
            case 2:
               if(confirmOpen) {
                  ++countValue;
                  if(countValue > animTick) {
                     countValue = 0;
                  }
                  return;
               } else if(!dropPending) {
                  if(!inDetail) {
                     ++listIndex;
                     // Crossing a row end (the index becomes a multiple of 4) wraps to the row
                     // start, e.g. 7 → 8 → 4. Moving onto a blocked cell also returns the cursor
                     // to the row start.
                     if(listIndex % 4 == 0) {
                        listIndex -= 4;
                     } else if(isCellBlocked(false)) {
                        listIndex -= listIndex % 4;
                     }
                     showListTip(player.effects.list);
                     return;
                  }
                  ++rowNum;
                  if(rowNum > 5) {
                     rowNum = 0;
                  }
                  return;
               } else {
                  ++dropCount;
                  if(dropCount > 3) {
                     dropCount = 0;
                  }
                  return;
               }
            case 3:
               tooltip = null;
               if(dropPending) {
                  ++dropCount;
                  if(dropCount > 3) {
                     dropCount = 0;
                  }
                  return;
               } else {
                  switch(moveState) {
                  case 0:
                     ++loadingStep;
                     if(loadingStep > 2) {
                        loadingStep = 0;
                     }
                     break;
                  case 1:
                     ++gridIndex;
                     // Right inside the skill grid wraps within the row: 2 → 0 and 5 → 3.
                     if(gridIndex == 3) {
                        gridIndex = 0;
                     }
                     if(gridIndex > 5) {
                        gridIndex = 3;
                     }
                     break;
                  }
                  if(moveState == 1) {
                     showSkillTip();
                  }
                  return;
               }
            case 4:
               switch(actionMode) {
               case 0:
                  ++actionIndex;
                  if(actionIndex > 1) {
                     actionIndex = 0;
                     return;
                  }
                  return;
               case 1:
                  ++actionState;
                  if(actionState > listLength - 1) {
                     actionState = 0;
                     return;
                  }
                  return;
               case 2:
                  ++actionLevel;
                  if(actionLevel > 5) {
                     actionLevel = 0;
                  }
                  return;
               default:
                  return;
               }
            case 5:
               scrollOffset = 0;
               ++taskIndex;
               if(taskIndex > activeTaskCount - 1) {
                  taskIndex = 0;
               }
               setStat(tasks[taskIndex].id, tasks[taskIndex].state);
               return;
            default:
               return;
            }
         } else if(GameUtil.isConfirm()) {
            switch(mainMenuIndex) {
            case 0:
               // Confirm spends one free point on the chosen attribute (0 power, 1 agility, 2
               // vitality, 3 spirit) and recomputes stats. With no points left, nothing changes.
               if(player.freePoints > 0) {
                  --player.freePoints;
                  switch(attributeType) {
                  case 0:
                     ++player.power;
                     break;
                  case 1:
                     ++player.agility;
                     break;
                  case 2:
                     ++player.vitality;
                     break;
                  case 3:
                     ++player.spirit;
                  }
               } else {
                  return;
               }
               player.updateStats(false);
               return;
            case 1:
               switch(subState) {
               case 0:
                  if(dialogOpen) {
                     // Button 0 opens the gem list. Button 1 clears the selected slot by equipping
                     // null and refreshes the tooltip.
                     switch(buttonCursor) {
                     case 0:
                        openGemList();
                        break;
                     case 1:
                        player.equip(selectedSlot(), null);
                        buildItemTooltip();
                        break;
                     }
                     dialogOpen = false;
                     break;
                  } else {
                     setupItemMenu((Vector)null, (byte)2);
                     break;
                  }
               case 1:
                  // Equips the highlighted item into the slot named by its own info. It then
                  // returns to the cell grid with list position and scroll reset.
                  EquipItem equipment = (EquipItem)items.elementAt(listIndex);
                  player.equip(equipment.info.slot, equipment);
                  buildItemTooltip();
                  subState = 0;
                  scrollOffset2 = 0;
                  listIndex = 0;
                  return;
               default:
                  return;
               }
               break;
            case 2:
               if(!inDetail) {
                  if(!confirmOpen) {
                     if(dialogOpen) {
                        handleItemMenu(player.effects.list);
                        return;
                     }
                     if(dropPending) {
                        dropPending = false;
                        // Entries are addressed as page * 20 + cell. The shortcut slot is
                        // dropCount + 4 * columnIndex, e.g. bar page 1, slot 2 → 6.
                        ItemSlot itemSlot = (ItemSlot)player.effects.list.elementAt(rowNum * 20 + listIndex);
                        int index = dropCount + (columnIndex << 2); //快捷栏每页4格
                        spawnEffect(index);
                        player.shortcuts[index] = itemSlot.info.id;
                        useItem(itemSlot);
                        player.shortcutIsSkill[index] = false;
                        player.setItemShortcut(index, itemSlot.info.icon);
                        player.refreshShortcut(index);
                        return;
                     }
                     setupItemMenu(player.effects.list, (byte)3);
                     return;
                  }
                  confirmOpen = false;
                  player.effects.drop((Gem2)player.effects.list.elementAt(rowNum * 20 + listIndex),
                                      countValue * 3, countValue);
                  // After a drop the list may be shorter, so the cursor backs up until it points
                  // at an existing entry. If it runs off the page start, it moves to cell 0 of the
                  // previous page. Running off page 0 closes the tab. With an empty list on page
                  // 0, the loop stops at -1, giving listIndex 0 and rowNum -1; the tab closes and
                  // rowNum is set back to 0.
                  while(this.rowNum * 20 + this.listIndex > player.effects.list.size() - 1) {
                     --this.listIndex;
                  }
                  if(listIndex < 0) {
                     listIndex = 0;
                     --rowNum;
                     if(rowNum < 0) {
                        tooltip = null;
                        active2 = false;
                        rowNum = 0;
                        clearSelection();
                     }
                  }
                  showListTip(player.effects.list);
                  return;
               }
               break;
            case 3:
               switch(moveState) {
               case 0:
                  break;
               case 1:
                  if(!dropPending) {
                     if(dialogOpen) {
                        confirmUpgrade();
                        break;
                     }
                     setupUpgradeMenu();
                     break;
                  }
                  // Six skills per page: page 2, cell 4 → Player.skills[16].
                  int skillId = Player.skills[loadingStep * 6 + this.gridIndex].id;
                  int index = dropCount + (columnIndex << 2);
                  spawnEffect(index);
                  player.shortcuts[index] = skillId;
                  player.shortcutIsSkill[index] = true;
                  player.setSkillShortcut(index, player.shortcuts[index]);
                  player.refreshShortcut(index);
                  dropPending = false;
                  showSkillTip();
                  return;
               default:
                  return;
               }
               break;
            case 4:
               switch(actionMode) {
               case 0:
                  if(dialogOpen) {
                     onMenuSelect();
                     break;
                  }
                  setupBindMenu();
                  break;
               case 1:
                  actionMode = 2;
                  actionLevel = 0;
                  break;
               case 2:
                  // A slot may be set only when the slot before it is filled, so combos have no
                  // gaps. Stored values are 5 + level, i.e. 5–10. The combo is rebuilt for the
                  // player's level after each change.
                  if(actionState > 0 && player.combos[actionIndex].slots[actionState - 1] == 0) {
                     queueMessage("\u4e0d\u80fd\u6709\u7a7a\u7f3a\u52a8\u4f5c\u683c",
                                  0, (byte)1);
                     return;
                  }
                  player.combos[actionIndex].slots[actionState] = 5 + actionLevel;
                  actionMode = 1;
                  player.combos[actionIndex].rebuild(player.level);
                  return;
               default:
                  return;
               }
               break;
            case 5:
               return;
            case 6:
               switch(rowIndex) {
               case 0: //记录
                  readRecordNames("ZS_recordTitle");
                  active2 = false;
                  // The current screen is kept in lastScreenState before switching.
                  lastScreenState = screenState;
                  screenState = 8;
                  selectedIndex = 1;
                  return;
               case 1: //帮助
                  activeLayer = new MessagePanel(" \n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u4eba\u7269\u79fb\u52a8\uff1a\u5bfc\u822a\u952e \u53ca 2,4,6,8\u952e \n\u7cfb\u7edf\u83dc\u5355\u53ca\u786e\u5b9a\uff1a\u5de6\u8f6f\u952e\n \u53d6\u6d88\uff1a\u53f3\u8f6f\u952e\n\u653b\u51fb\uff1a\u6570\u5b57\u952e5\n\n\u6280\u80fd\u53ca\u7269\u54c1\u5feb\u6377\u952e\uff1a1\u30013\u30017\u30019\n\u5f00\u542f\u5c0f\u5730\u56fe\uff1a0\n\u5207\u6362\u653b\u51fb\u7ec4\u5408\uff1a*\u952e\n\u5207\u6362\u6280\u80fd\u9875\uff1a#\u952e",
                                                 screenWidth - 20, screenHeight - 40, this.font.getHeight() / 10, this.font.getHeight(), this.font);
                  this.lastScreenState = this.screenState;
                  this.screenState = 1;
                  return;
               case 2:
                  this.lastScreenState = this.screenState;
                  this.screenState = 3;
                  return;
               case 3:
                  active2 = false;
                  this.releaseResources();
                  this.loadMenuImages();
               }
            }
         } else if(GameUtil.isKeyHit(10, true)) {
            // Cancel closes the innermost open layer first: the list, confirm or placement step,
            // then the dialog, then the tab itself.
            switch(mainMenuIndex) {
            case 0:
               tooltip = null;
               attributeType = 0;
               active2 = false;
               return;
            case 1:
               switch(subState) {
               case 1:
                  (this).listIndex = 0;
                  (this).scrollOffset2 = 0;
                  (this).subState = 0;
                  buildItemTooltip();
                  return;
               }
               if(dialogOpen) {
                  dialogOpen = false;
                  return;
               }
               tooltip = null;
               active2 = false;
               return;
            case 2:
               if(confirmOpen) {
                  confirmOpen = false;
                  return;
               }
               if(dialogOpen) {
                  dialogOpen = false;
                  return;
               }
               if(dropPending) {
                  dropPending = false;
                  return;
               }
               tooltip = null;
               active2 = false;
               listIndex = 0;
               rowNum = 0;
               return;
            case 3:
               if(dialogOpen) {
                  dialogOpen = false;
                  return;
               }
               if(dropPending) {
                  dropPending = false;
                  showSkillTip();
                  return;
               }
               active2 = false;
               tooltip = null;
               gridIndex = 0;
               moveState = 0;
               loadingStep = 0;
               return;
            case 4:
               tooltip = null;
               animating = false;
               if(dialogOpen) {
                  dialogOpen = false;
                  buttonCursor = 0;
                  return;
               }
               if(actionMode == 1) {
                  actionMode = 0;
                  actionState = 0;
                  return;
               }
               if(actionMode == 2) {
                  actionMode = 1;
                  actionLevel = 0;
                  return;
               }
               active2 = false;
               actionIndex = 0;
               actionMode = 0;
               return;
            case 5:
               active2 = false;
               taskIndex = 0;
               tooltip = null;
               scrollOffset = 0;
               return;
            case 6:
               rowIndex = 0;
               active2 = false;
               return;
            }
         } else if(GameUtil.isKeyHit(21, true)) {
            // Key 21 flips the shortcut bar page (0–1) on the item and skill tabs and resets the
            // slot choice to 0.
            if(mainMenuIndex == 3) {
               ++columnIndex;
               if(columnIndex > 1) {
                  columnIndex = 0;
               }
               dropCount = 0;
            }

            if(mainMenuIndex == 2) {
               ++columnIndex;
               if(columnIndex > 1) {
                  columnIndex = 0;
               }
               dropCount = 0;
            }
         }
      }

   }

   /**
    * Builds the tooltip for the highlighted candidate. Candidates must hold Gem2 entries, or the
    * cast throws ClassCastException.
    */
   private void layoutDetail() {
      popupWidth = 136;
      popupHeight = 44;
      popupX = originX + 22;
      // Candidates from index 10 on get the popup 50 px higher.
      if(candidateIndex < 10) {
         popupY = originY + 130;
      } else {
         popupY = originY + 80;
      }

      Object candidate = candidates.elementAt(candidateIndex);
      itemName = ((Gem2)candidate).name;
      tooltip = new MessagePanel((new StringBuffer()).append(itemName)
                                 .append("\n").append(((Gem2)candidate).description)
                                 .toString(), popupWidth, popupHeight, font.getHeight() / 10,
                                 font.getHeight(), font);
   }
}
