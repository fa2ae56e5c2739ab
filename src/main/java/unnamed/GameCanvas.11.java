package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that also holds story state. Main and side task counters live in DataStore
 * flags, alongside the five-slot mission list, skill slots and scripted actors.
 */
public final class GameCanvas extends FullCanvas implements Callback, Runnable {

    public static GameCanvas instance;
    private final Font font = Resources.font;
    private final int fontHeight = font.getHeight();
    private byte screenState;
    private byte lastScreenState;
    private String coverMusicPath = "/cover.mid";
    private byte volumeIndex;
    private MessagePanel activeLayer;
    private Image iconImage;
    private int cameraX;
    private int cameraY;
    private int cursorX;
    private int scrollOffset2;
    private DataStore scriptRunner;
    private int cameraStepX;
    private int offsetX;
    private int activeTowerIndex;
    private int cameraX2;
    private int funds;
    private Actor[] actors;
    private int lineHeight2 = font.getHeight();
    private Vector mapScripts = new Vector(5);
    private int liftTimer;
    private int listIndex;
    private boolean inDetail;
    private int listOffset;
    private int buttonCursor;
    private int cursorIndex2;
    private int tabIndex;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private boolean dialogOpen;
    /**
     * Holds five mission slots. removeTask keeps the non-null ones packed from slot 0.
     */
    private Mission[] tasks;
    private int activeTaskCount;
    private final int screenHeight;
    private int actorY;
    private String[] buttonLabels = {"", "", "", ""};
    private byte buttonCount;
    private Vector items;
    private boolean sellMode;
    private int priceScroll;
    static ItemDef[] effects;
    private int lastRecordId;
    public Player player;
    /**
     * eventKeys[0] names the shared main-story counter. Each side task uses its own flag named
     * "zhi" plus its index.
     */
    static final String[] eventKeys = new String[]{"event" , "stageID"};
    private byte gridColumns;
    private byte gridRows;
    private int gridSize;
    private final int emptyLabelWidth = font.stringWidth("暂无存档");
    private int gemBaseIndex;
    private int equipScroll;
    private boolean confirmMode;
    private int animTick;
    private boolean buyFlag;
    private boolean buyMode;
    /**
     * Rows 0 to eventCount-1 are valid, and setActorTarget describes their layout.
     */
    private int[][] actorEvents;
    private int eventCount;

    /**
     * The index is not advanced after a removal, because removeElementAt shifts the next element
     * into slot i. Every script with that name is removed, not just the first.
     */
    private void removeMapScript(String name) {
        int i = 0;
        while (i < this.mapScripts.size()) {
            MapScript script = (MapScript) this.mapScripts.elementAt(i);
            if (script.name.equals(name)) {
                this.mapScripts.removeElementAt(i);
                System.out.println(new StringBuffer().append("mapScripts=").append(name).toString());
                continue;
            }
            i++;
        }
    }

    private void learnSkill(int index) {
        Player player = this.player;
        // A skill that is already learned is left untouched, including its level and slot.
        if (!Player.skills[index].learned) {
            Player.skills[index].learned = true;
            Player.skills[index].level = 1;
            // bind the skill to the first free slot
            for (byte slot = 0; slot < 8; slot++) {
                // A negative entry marks a free slot. If all eight slots are taken, the skill
                // stays learned at level 1 with no slot bound.
                if (player.slotSkills[slot] < 0) {
                    Player.skills[index].slot = slot;
                    player.slotSkills[slot] = index;
                    player.slotChanged[slot] = true;
                    player.bindSlot(slot, index);
                    return;
                }
            }
        }
    }

    private void forgetSkill(int index) {
        // Only a skill index from 0 to 17 is reset. Any other value leaves the skill table alone
        // but still clears slots holding that value.
        for (int i = 0; i < 18; i++) {
            if (i == index) {
                Player.skills[i].reset();
                break;
            }
        }
        // Every slot bound to the skill is cleared, not only the first one.
        for (int slot = 0; slot < 8; slot++) {
            if (this.player.slotSkills[slot] == index) {
                this.clearSkillSlot(slot);
            }
        }
    }

    private void setForceTarget(int index) {
        Player player = this.player;
        player.dirtyFlag = true;
        if (player.dirtyFlag) {
            player.selected = index;
            player.setTarget(Player.baseValue(index) + 12);
        }
        this.scriptRunner.refresh();
    }

    private void forceActors(int count, int type, boolean count2, boolean arg3, int type3) {
        // Replaces the whole actors list with this single actor, dropping any actors assigned
        // before.
        this.actors = new Actor[1];
        this.actors[0] = this.findTask(count);
        this.actors[0].value = type;
        // Actor 213 takes type as its frame directly. All others use type/4 rounded down, so type
        // 22 gives frame 5.
        if (count == 213) {
            this.actors[0].frame = type;
        } else {
            this.actors[0].frame = type >> 2;
        }
        this.actors[0].enabled = count2;
        this.actors[0].phase = 0;
        this.actors[0].active = true;
        // The Command cast is only made for kinds 9 and 10. A command is applied only from frame 5
        // up, and a negative type3 skips it.
        if (type3 >= 0 && (this.actors[0].kind == 10 || this.actors[0].kind == 9)
                && this.actors[0].frame >= 5) {
            ((Command) this.actors[0]).setCommand(type3);
        }
        if (arg3) {
            this.actors[0].stopped = true;
        }
        this.scriptRunner.refresh();
    }

    private void setAttribute(int value) {
        this.player.setTarget(value);
        this.scriptRunner.refresh();
    }

    /**
     * The four groups are read in parallel at the same index, so count2, type2 and count3 must
     * hold at least as many items as type.
     */
    private void assignActors(ActorGroup type, ActorGroup count2, ActorGroup type2, ActorGroup count3) {
        int count = type.items.length;
        this.actors = new Actor[count];
        int i = 0;
        while (i < count) {
            this.actors[i] = this.findTask(((StageInfo) type.items[i]).value);
            this.actors[i].value = ((StageInfo) count2.items[i]).value;
            this.actors[i].enabled = ((ActorParam) type2.items[i]).value;
            this.actors[i].phase = 0;
            this.actors[i].active = true;
            int command;
            // A negative command stops the actor. A non-negative one is applied only to kinds 9
            // and 10 and is ignored for other kinds.
            if ((command = ((StageInfo) count3.items[i]).value) >= 0) {
                if (this.actors[i].kind == 10 || this.actors[i].kind == 9) {
                    ((Command) this.actors[i]).setCommand(command);
                }
            } else {
                this.actors[i].stopped = true;
            }
            i++;
        }
        this.scriptRunner.refresh();
    }

    private void removeActors(int index) {
        Actor actor = this.findTask(index);
        actor.enabled = false;
        actor.stopped = false;
        actor.active = false;
        actor.reset();
    }

    private void applyActorIndex(int index) {
       Actor task = findTask(index);
       task.setAction(4);
    }

    private void setMapItem(int type, boolean count) {
        Actor actor = this.findTask(type);
        actor.visible = count;
        if (count) {
            actor.reset();
        }
    }

    private void openPanel(int type) {
        this.tabIndex = type;
        this.dialogOpen = false;
        this.cursorIndex2 = 0;
        // The gem list start is level/5 - 2, clamped to 0..12. Level 23 gives 2 and level 80 gives
        // 12.
        if ((type = this.player.level / 5 - 2) < 0) type = 0;
        if (type > 12) type = 12;
        this.gemBaseIndex = type;
        // The equip start is level/10 - 1, clamped to 0..5. Level 23 gives 1 and level 9 gives 0.
        if ((type = this.player.level / 10 - 1) < 0) type = 0;
        if (type > 5) type = 5;
        this.equipScroll = type;
        // The previous state is saved before switching to 15. This also happens on the
        // empty-inventory path, which then ends in state 12.
        this.lastScreenState = this.screenState;
        this.screenState = 15;
        if (this.tabIndex == 2) {
            // Tab 2 is the sell list. An empty inventory shows a message and switches to state 12
            // instead of opening the list.
            if (this.player.inventory.entries.size() <= 0) {
                this.screenState = 12;
                this.queueMessage("无物品可卖", 0, (byte)1);
                return;
            }
            this.listIndex = 0;
            this.inDetail = false;
            this.listOffset = 0;
            this.sellMode = true;
            this.showListTip(this.player.inventory.entries);
        } else {
            if (this.tabIndex == 0) {
                // Tab 0 uses a 6x4 grid of 24 cells, and every other tab uses a 3x3 grid of 9.
                this.gridColumns = 6;
                this.gridRows = 4;
            } else {
                this.gridColumns = 3;
                this.gridRows = 3;
            }
            this.gridSize = this.gridColumns * this.gridRows;
            this.buildItemTip();
        }
    }

    private void openShopMenu() {
        this.dialogOpen = true;
        this.buttonCursor = 0;
        this.popupY = 80;
        this.popupX = 140;
        this.lastScreenState = this.screenState;
        this.screenState = 15;
        this.buttonLabels[0] = "买药品";
        this.buttonLabels[1] = "买装备";
        this.buttonLabels[2] = "卖物品";
        this.buttonLabels[3] = "取消";
        this.buttonCount = 4;
        this.confirmMode = true;
        this.actorY = this.font.stringWidth(this.buttonLabels[0]) + 6;
    }

    private void openItemListView() {
        this.buyFlag = false;
        this.dialogOpen = false;
        this.listIndex = 0;
        this.inDetail = false;
        this.listOffset = 0;
        this.loadListItems();
        // With no items the cursors are still reset, but the screen state stays as it was.
        if (this.items.size() == 0) {
            return;
        }
        this.screenState = 25;
    }

    private void openEquipListView() {
        this.buyMode = false;
        this.dialogOpen = false;
        this.listIndex = 0;
        this.inDetail = false;
        this.listOffset = 0;
        this.loadListItems();
        if (this.items.size() == 0) {
            return;
        }
        this.screenState = 26;
    }

    private void setActorTarget(int index, int targetId, int targetFlag) {
        Actor actor = this.findTask(index);
        actor.targetId = targetId;
        actor.targetFlag = targetFlag;
        // pending targets are kept in actorEvents as {actor, targetId, 102}
        if (targetFlag < 0) {
            for (int i = 0; i < this.eventCount; i++) {
                if (this.actorEvents[i][0] == index && this.actorEvents[i][2] == 102) {
                    this.actorEvents[i][1] = targetId;
                    return;
                }
            }
            // A new row goes at eventCount, so actorEvents needs room for one row beyond the
            // current count.
            this.actorEvents[this.eventCount][0] = index;
            this.actorEvents[this.eventCount][1] = targetId;
            this.actorEvents[this.eventCount][2] = 102;
            this.eventCount++;
            return;
        }
        for (int i = 0; i < this.eventCount; i++) {
            if (this.actorEvents[i][0] == index && this.actorEvents[i][2] == 102) {
                // Later rows move up one so the valid rows stay in 0..eventCount-1. Only the first
                // match is removed.
                for (int j = i; j < this.eventCount - 1; j++) {
                    this.actorEvents[j][0] = this.actorEvents[j + 1][0];
                    this.actorEvents[j][1] = this.actorEvents[j + 1][1];
                    this.actorEvents[j][2] = this.actorEvents[j + 1][2];
                }
                this.eventCount--;
                return;
            }
        }
    }

    /**
     * Returns true while the task has not started yet. For a main task that is when the shared
     * counter is at or below index*100 (index 3: 300 or less). For a side task it is when the
     * counter "zhi"+index is still 0.
     */
    private static boolean checkTurnEnd(boolean isMain, int index) {
        if (isMain) {
            if (DataStore.getFlag(eventKeys[0]).value <= index * 100) {
                return true;
            }
        } else {
            if (DataStore.getFlag(new StringBuffer().append("zhi").append(index).toString()).value == 0) {
                return true;
            }
        }
        return false;
    }

    private void addTask(boolean hasTask, int index, String shortText, String longText, String cardName) {
        // Starting a task advances its counter by one. For example, main 300 becomes 301, which
        // moves checkTurnEnd for index 3 from true to false.
        if (hasTask) {
            int count = DataStore.getFlag(eventKeys[0]).value;
            DataStore.setFlag(eventKeys[0], new StageInfo(count + 1));
        } else {
            int count = DataStore.getFlag(new StringBuffer().append("zhi").append(index)
                    .toString()).value;
            DataStore.setFlag(new StringBuffer().append("zhi").append(index).toString(), new StageInfo(count + 1));
        }
        this.insertTask(hasTask, index, shortText, longText, cardName);
    }

    /**
     * When countTasks() is below five, the first null slot is filled. Otherwise the first slot
     * whose mission is done gets overwritten. If no mission is done, nothing is stored, yet the
     * update text is still shown.
     */
    private final void insertTask(boolean istrue, int index, String name, String desc, String card) {
        if (this.countTasks() < 5) {
            for (int i = 0; i < 5; ++i) {
                if (this.tasks[i] == null) {
                    this.tasks[i] = new Mission(name, desc, card, istrue, index);
                    break;
                }
            }
        } else {
            for (int i = 0; i < 5; ++i) {
                if (this.tasks[i].done) {
                    this.tasks[i] = null;
                    this.tasks[i] = new Mission(name, desc, card, istrue, index);
                    break;
                }
            }
        }
        this.activeTaskCount = this.countTasks();
        this.showText("当前任务已更新");
    }

    /**
     * Marks a task finished by setting its counter straight to the finished value. Main task 4
     * sets the shared counter to 500, which isStageDone also reads as finished for every lower
     * index. A side task sets "zhi"+index to 10000.
     */
    final void resetTaskProgress(boolean isMain, int taskIndex) {
        if (isMain) {
            DataStore.setFlag(eventKeys[0], new StageInfo((taskIndex + 1) * 100));
        } else {
            DataStore.setFlag(new StringBuffer().append("zhi").append(taskIndex).toString(), new StageInfo(10000));
        }
        // id passed to queueAction for the completed task, -1 when none
        int actionId;
        if (isMain) {
            switch (taskIndex) {
                case 2:
                case 15:
                case 16:
                case 17:
                    actionId = 132;
                    break;
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    actionId = 167;
                    break;
                case 6:
                    actionId = 138;
                    break;
                default:
                    actionId = -1;
                    break;
            }
        } else {
            switch (taskIndex) {
                case 0:
                    actionId = 132;
                    break;
                case 1:
                case 12:
                    actionId = 137;
                    break;
                case 2:
                case 11:
                case 13:
                    actionId = 134;
                    break;
                case 3:
                    actionId = 167;
                    break;
                case 4:
                case 9:
                case 14:
                    actionId = 138;
                    break;
                case 5:
                case 6:
                case 7:
                case 10:
                    actionId = 140;
                    break;
                case 8:
                    actionId = 160;
                    break;
                default:
                    actionId = -1;
                    break;
            }
        }
        if (actionId >= 0) {
            this.queueAction(actionId, 0, 102);
        }

        // Only the first slot matching both the id and the main/side kind is marked, and the
        // mission stays in its slot.
        for (int i = 0; i < 5; ++i) {
            if (this.tasks[i].taskId == taskIndex && this.tasks[i].isMain == isMain) {
                this.tasks[i].done = true;
                break;
            }
        }
        this.activeTaskCount = this.countTasks();
    }

    private void removeTask(int index, boolean isMain, int taskIdx) {
        Inventory inventory = this.player.inventory;
        // A negative index skips the inventory step. Otherwise only the first goods of kind 4 with
        // that id is removed.
        if (index >= 0) {
            int size = inventory.entries.size();
            for (int i = 0; i < size; ++i) {
                Goods goods = (Goods) inventory.entries.elementAt(i);
                if (goods.kind == 4 && index == goods.id) {
                    inventory.entries.removeElementAt(i);

                    break;
                }
            }
        }
        for (int i = 0; i < 5; ++i) {
            if (this.tasks[i] != null
                    && this.tasks[i].taskId == taskIdx
                    && this.tasks[i].isMain == isMain) {
                this.tasks[i] = null;
                // Later entries shift down one so the filled slots stay contiguous from slot 0,
                // and slot 4 ends up null.
                for (int j = i; j < 4; ++j) {
                    this.tasks[j] = this.tasks[j + 1];
                    this.tasks[j + 1] = null;
                }
                break;
            }
        }
        this.activeTaskCount = this.countTasks();
    }

    /**
     * Returns true only while the task has started and is not yet finished. It returns false both
     * before the task starts and after it completes.
     */
    final boolean isTaskDone(boolean isMain, int taskId) {
        boolean finished = false;
        if (!checkTurnEnd(isMain, taskId)) {
            // Main progress is stored in hundreds. Task n runs while the shared counter is above
            // n*100 and counts as finished from (n+1)*100 on. With n = 3, values 301 through 399
            // mean in progress and 400 means finished. A side task finishes only at exactly 10000.
            finished = isMain ? (DataStore.getFlag(eventKeys[0]).value >= (taskId + 1) * 100 ? true : false)
                    : (DataStore.getFlag(new StringBuffer().append("zhi").append(taskId).toString()).value == 10000 ? true
                    : false);
            if (!finished) {
                if (isMain && taskId == 5) {
                    this.queueAction(167, 0, 102);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rewards are paid once per stage. The main_over or zhi_over flag is set to 1 after the switch
     * even for indexes with no case, such as side 13 or anything above 17, so later calls grant
     * nothing.
     */
    private void grantStageReward(boolean isMain, int index) {
        if (isMain) {
            int rewarded = DataStore.getFlag(new StringBuffer().append("main_over").append(index).toString()).value;
            if (rewarded == 0) {
                // Going by the notice texts, addItem's argument is the gold granted and
                // playerAction's is the experience.
                switch (index) {
                    case 0:
                        this.addItem(500);
                        this.playerAction(1000);
                        this.showNotice("得到500金币");
                        this.showNotice("得到1000经验");
                        break;
                    case 1:
                        this.addItem(500);
                        this.playerAction(500);
                        this.showNotice("得到500金币");
                        this.showNotice("得到500经验");
                        break;
                    case 2:
                        this.addItem(500);
                        this.playerAction(1000);
                        this.sendPlayerEvent(1, 1);
                        this.sendPlayerEvent(0, 1);
                        this.showNotice("得到500金币");
                        this.showNotice("得到1000经验");
                        this.showNotice("得到强化石1个，天界石1个");
                        break;
                    case 3:
                        this.addItem(500);
                        this.playerAction(500);
                        this.showNotice("得到500金币");
                        this.showNotice("得到500经验");
                        break;
                    case 4:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 5:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 6:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 7:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 8:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 9:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 10:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 11:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 12:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 13:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 14:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 15:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 16:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.addCard(43, false);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        this.showNotice("得到圣甲");
                        break;
                    case 17:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    default:
                        break;
                }
                DataStore.setFlag(new StringBuffer().append("main_over").append(index).toString(), new StageInfo(1));
            }
        } else {
            int rewarded = DataStore.getFlag(new StringBuffer().append("zhi_over").append(index)
                    .toString()).value;
            if (rewarded == 0) {
                switch (index) {
                    case 0:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.sendTimedAction(0, 0, 3);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        this.showNotice("得到3个碎裂的红色宝石");
                        break;
                    case 1:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 2:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 3:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 4:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 5:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 6:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 7:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 8:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 9:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 10:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 11:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 12:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    case 14:
                        this.addItem(1000);
                        this.playerAction(2000);
                        this.showNotice("得到1000金币");
                        this.showNotice("得到2000经验");
                        break;
                    default:
                        break;
                }
                DataStore.setFlag(new StringBuffer().append("zhi_over").append(index).toString(), new StageInfo(1));
            }
        }
    }

    /**
     * A main stage counts as done once the shared counter reaches (index+1)*100, so finishing a
     * later stage implies the earlier ones. A side stage counts only at exactly 10000, so a
     * counter pushed past it reads as not done.
     */
    private static boolean isStageDone(boolean isMain, int index) {
        boolean done = false;
        if (isMain) {
            StageInfo info = DataStore.getFlag(eventKeys[0]);
            done = info.value >= (index + 1) * 100;
        } else {
            StageInfo info = DataStore.getFlag(new StringBuffer().append("zhi").append(index)
                    .toString());
            done = info.value == 10000;
        }
        return done;
    }
}
