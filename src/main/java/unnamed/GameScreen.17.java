package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {

    public static GameScreen instance;
    private Thread gameThread;

    private final Font font = Resources.font;
    private final int fontHeight = this.font.getHeight();
    /**
     * Width of one CJK glyph; menu panels are five of these wide.
     */
    private final int chineseCharWidth = this.font.charWidth('\u4f60');

    private byte state;
    private byte prevState;

    private ActionScript activeSubMenu;

    private byte menuIndex;

    private Image backBuffer;
    private static MusicPlayer musicPlayer;

    byte volumeIndex;
    private final byte[] volumeLevels = {
        0, 25, 50, 75, 100
    };
    private final String[] volumeOptions = {
        "\u97f3\u91cf\u8bbe\u7f6e", "\u5f00", "\u5173"
    };

    private Image backImage;
    private Image frameImage;

    private boolean paused;
    private int loadingProgress;
    private String currentScript;

    byte mode;

    private int scrollX2;
    private int cameraY;
    private int animTick2;
    private int animLimit2;

    private Actor[] actors;
    private TextBox currentMessage;
    private long lastFrameTime;
    private TextBox[] effects = new TextBox[3];

    private int bossHp;
    private int pageIndex;
    private int badgeTimer;
    private int actionCursor;
    private int cameraX;

    private int tipX;
    private int tipY;
    private int tipWidth;
    private int tipHeight;

    private Image[] arrowImages;
    private boolean menuOpen;
    private Image portraitImage;
    private Image digitSheet;
    private ActionScript bannerSprite;
    private String itemName;
    private TextBox overlay;

    private Flag[] equippedItems;
    private int rewardCount;

    private final int originX;
    private final int originY;

    private int menuWidth;

    private String[] menuLabels = {
        "", "", "", ""
    };
    private byte buttonCount;

    private Vector bagItems;
    private int unitPrice;

    static Gem[] gemDefs;
    static Buff[] craftItems;
    private int chapter;
    public Player player;

    static final String[] eventKeys = {"event", "stageID"};
    private Image cursorImage2;
    private boolean isLoopMusic;
    private int buyCount;
    private int gridSize;

    private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private int animFrame;
    private int animTick;

    private boolean isBlinking;
    private boolean closed;

    /**
     * Slot offsets from originX/originY, reached through the mapping in drawEquipSlots.
     */
    private final byte[][] buttonPositions = {
        {
            6, 57
        }, {
            34, 43
        }, {
            62, 57
        }, {
            6, 94
        }, {
            34, 110
        }, {
            62, 94
        }
    };
    private int bagCount;
    private int bagScrollStart;
    private int bonusPoints;
    private int descX;
    private int quantity;
    private Buff currentEffectSprite;
    private Image baoshiImage;
    private Image amuletIcon;
    private Image bagIcon;
    private int[][] actorTargets;
    private int actorTargetCount;
    public static boolean isSecondTab = false;
    public static boolean effectsMuted = false;
    private Marker[] markers;
    private int optionY;
    public static int nextScene;
    private static boolean debugMode = false;
    public static byte savedLevel;
    static boolean itemUnlocked = false;
    private int finalScore;
    public static boolean exitRequested2 = false;
    private boolean inShop;
    private ScreenCanvas audioController;

    private void drawEquipSlots(Graphics graphics) {
        int slot = 0;
        // Equipment index i is drawn at buttonPositions row slot; for example, equipment 0 goes to
        // row 3 at (6, 94). Icons are 16 px cells, so iconIndex 3 reads from x 48.
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    slot = 3;
                    break;
                case 1:
                    slot = 1;
                    break;
                case 2:
                    slot = 0;
                    break;
                case 3:
                    slot = 4;
                    break;
                case 4:
                    slot = 2;
                    break;
                case 5:
                    slot = 5;
                    break;
            }
            if (player.equipment[i] != null) {
                int v = player.equipment[i].definition.iconIndex;
                drawClipped(graphics, this.portraitImage, this.originX + buttonPositions[slot][0] + 5, this.originY + buttonPositions[slot][1] + 5, v << 4, 0, 16, 16);
            }
        }
    }

    private void drawItemGrid(Graphics graphics, int x, int y) {
        Util.resetClip(graphics, 240, 320);
        drawBagTabs(graphics);
        final Inventory inventory = player.inventory;
        final int size = inventory.items.size();

        int start;
        // Pages hold 20 items. With an empty inventory, start 0 is past index -1, so only the tabs
        // are drawn.
        if ((start = pageIndex * 20) > (size - 1)) {
            return;
        }

        int end;
        if ((end = (start + 20) - 1) > size - 1) {
            end = size - 1;
        }

        for (int i = start; i <= end; i++) {
            // Each page has four columns 19 px apart and five rows 20 px apart. Example: item 27
            // on page 1 sits in column 3, row 1, at x+57, y+20.
            int cellX = x + ((i % 4) * 19);
            int cellY = y + (i % 20) / 4 * 20;
            int slot = i;
            int slotY = cellY;
            int slotX = cellX;
            Graphics graphics1 = graphics;
            GameScreen screen = this;
            Inventory inventory2;
            if (slot < (inventory2 = screen.player.inventory).items.size()) {
                Quest itemRef;
                Quest itemCopy = (Quest) (itemRef = (Quest) screen.player.inventory.items.elementAt(slot));
                Quest itemCopy2 = itemCopy;
                Graphics target = graphics1;
                switch (itemCopy.type) {
                    case 0:
                        int v = ((Entry) itemRef).definition.iconIndex;
                        drawClipped(target, screen.portraitImage, slotX, slotY, v << 4, 0, 16, 16);
                        // continue skips the count drawing below.
                        continue;
                    case 1:
                        int materialFrame = ((Material) itemRef).getIconIndex();
                        drawClipped(target, screen.baoshiImage, slotX, slotY, materialFrame << 4, 0, 16, 16);
                        break;
                    case 2:
                        int gemFrame = ((GemSlot) itemRef).getIconIndex();
                        drawClipped(target, screen.amuletIcon, slotX, slotY, gemFrame << 4, 0, 16, 16);
                        break;
                    case 3:
                        int ii = ((Item) itemRef).definition.iconIndex;
                        drawClipped(target, screen.player.itemSheet, slotX, slotY, ii << 4, 0, 16, 16);
                        break;
                    case 4:
                        Action action;
                        int frame;
                        // This maps the action kind to a cell of bagIcon. Several kinds share a
                        // cell, and unknown kinds use cell 0.
                        switch ((action = (Action) itemRef).kind) {
                            case 0:
                                frame = 1;
                                break;
                            case 1:
                                frame = 2;
                                break;
                            case 2:
                                frame = 3;
                                break;
                            case 3:
                            case 10:
                            case 13:
                                frame = 4;
                                break;
                            case 4:
                            case 9:
                                frame = 9;
                                break;
                            case 5:
                                frame = 0;
                                break;
                            case 6:
                            case 7:
                                frame = 5;
                                break;
                            case 8:
                                frame = 6;
                                break;
                            case 11:
                                frame = 10;
                                break;
                            case 12:
                            case 14:
                                frame = 7;
                                break;
                            case 15:
                                frame = 8;
                                break;
                            default:
                                frame = 0;
                                break;
                        }
                        int iconFrame = frame;
                        drawClipped(target, screen.bagIcon, slotX, slotY, iconFrame << 4, 0, 16, 16);
                        // break falls through to the count drawing; a count of 1 continues past
                        // it.
                        if (((Action) itemRef).count > 1) {
                            break;
                        }
                        continue;
                    default:
                        break;
                }
                // equipment never shows a count, single actions neither
                drawNumber(target, screen.digitSheet, itemCopy2.getCount(), slotX + 16, slotY, 2, 1, -1);
            }
        }
    }

    private void drawBagTabs(Graphics graphics) {
        Util.resetClip(graphics, 240, 320);
        Inventory inventory = player.inventory;
        int x = this.originX + 22;
        int y = this.originY + 165;
        int startX = x;
        Graphics graphics1 = graphics;
        Inventory bagInv = inventory;
        for (int index = 0; index < 6; index++) {
            graphics1.drawImage(bagInv.slotImage, startX + index * 24, y, 0);
            if (!bagInv.slotOpen[index]) {
                // Locked tabs get the lock icon 7 px inside the slot.
                graphics1.drawImage(bagInv.lockImage, startX + index * 24 + 7, y + 7, 0);
            }
        }
    }

    private void drawQuickBar(Graphics graphics) {
        this.bagCount = this.bagItems.size();
        if (this.bagCount == 0) {
            return;
        }
        final int x = this.originX + 21;
        final int y = this.originY + 165;
        // With fewer than 6 items this draws up to bagCount. Otherwise it draws a six-wide window
        // from bagScrollStart, which must then be at most bagCount - 6.
        final int endIndex = (this.bagCount < 6) ? this.bagCount : (this.bagScrollStart + 6);
        for (int i = this.bagScrollStart; i < endIndex; i++) {
            drawClipped(graphics, this.portraitImage, x + 24 * (i - this.bagScrollStart), y, ((Entry) this.bagItems.elementAt(i)).definition.iconIndex << 4, 0, 16, 16);
        }
    }

    private boolean isPageEnd(boolean bagList) {
        // bossHp is the cursor within the page, so a nonzero multiple of 20 already means the page
        // end. Otherwise the absolute index pageIndex*20+bossHp is compared with the last element.
        // Example: page 1 with cursor 5 is index 25, past the end of a 25-item list.
        if (bossHp > 0 && bossHp % 20 == 0) {
            return true;
        }
        if (bagList) {
            final int max = pageIndex * 20 + bossHp;
            if (max > bagItems.size() - 1) {
                return true;
            }
            return false;
        }
        Inventory inventory;
        final int max = pageIndex * 20 + bossHp;
        if (max > (inventory = player.inventory).items.size() - 1) {
            return true;
        }
        return false;
    }

    private boolean isPageOutOfRange(boolean bagList) {
        if (!bagList) {
            Inventory inventory;
            // True when the page's first index is past the last item; an empty list always gives
            // true.
            if (pageIndex * 20 > (inventory = player.inventory).items.size() - 1) {
                return true;
            }
            return false;
        }
        if (pageIndex * 20 <= bagItems.size() - 1) {
            return false;
        }
        return true;
    }

    private void showNoEquipMessage() {
        this.addMessage("\u80cc\u5305\u4e2d\u6ca1\u6709\u88c5\u5907", 0, (byte) 1);
    }

    private void setConfirmButtons() {
        this.menuLabels[0] = "\u4e22\u5f03";
        this.menuLabels[1] = "\u53d6\u6d88";

        this.buttonCount = 2;
    }

    private final int countEquippedSlots() {
        int length = this.equippedItems.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            // Only the leading run of non-null entries is counted; anything after the first null
            // is ignored. The result is also kept in rewardCount.
            if (this.equippedItems[i] == null) {
                break;
            }
            count++;
        }

        this.rewardCount = count;
        return count;
    }

    private void setRecordState(int key, int value, int extra) {
        // Check if event already recorded
        for (int i = 0; i < this.actorTargetCount; i++) {
            // There is at most one record per key for stage 102: a match has its value reset to 0
            // instead of adding a row.
            if (this.actorTargets[i][0] == key && this.actorTargets[i][2] == 102) {
                this.actorTargets[i][1] = 0;
                return;
            }
        }

        // Add new record: [key, value, stageID]
        this.actorTargets[this.actorTargetCount][0] = key;
        // New rows always store value 0 and stage 102. actorTargets needs a free row at
        // actorTargetCount.
        this.actorTargets[this.actorTargetCount][1] = 0;
        this.actorTargets[this.actorTargetCount][2] = 102;
        this.actorTargetCount++;
    }

    private void refreshRecords() {
        IntValue intValue;
        for (int i = 0; i < this.actorTargetCount; i++) {
            // Only records whose stage matches the current stageID variable are reapplied.
            if (this.actorTargets[i][2] == (intValue = ScriptRunner.getVariable(eventKeys[1])).value) {
                this.toggleActorTarget(this.actorTargets[i][0], this.actorTargets[i][1], -1);
            }
        }
    }

    private void writeState(DataOutputStream stream) throws IOException {
        // The layout is the count, then key, value and stage per record; readState must read them
        // in the same order.
        stream.writeInt(this.actorTargetCount);
        for (int i = 0; i < this.actorTargetCount; i++) {
            stream.writeInt(this.actorTargets[i][0]);
            stream.writeInt(this.actorTargets[i][1]);
            stream.writeInt(this.actorTargets[i][2]);
        }
    }

    private void readState(DataInputStream stream) throws IOException {
        // The stored count is used as it is, so it must not exceed the rows in actorTargets.
        this.actorTargetCount = stream.readInt();
        for (int i = 0; i < this.actorTargetCount; i++) {
            this.actorTargets[i][0] = stream.readInt();
            this.actorTargets[i][1] = stream.readInt();
            this.actorTargets[i][2] = stream.readInt();
        }
    }

    private void updateTaskProgress() {
        IntValue intValue;
        // The rest of this method runs only when the roll is 0.
        if (Util.random(0, 2) > 0) {
            return;
        }
        int value;
        // Stage 200..299 activates the first 35 markers and stage 400..499 the first 17, setting
        // the two flags oppositely. Other stages change nothing. markers needs at least 35
        // entries.
        if ((value = (intValue = ScriptRunner.getVariable(eventKeys[1])).value) >= 200 && value < 300) {
            effectsMuted = true;
            isSecondTab = false;
            for (int index = 0; index < 35; index++) {
                this.markers[index].activate();
            }
            return;
        } else if (value >= 400 && value < 500) {
            effectsMuted = false;
            isSecondTab = true;
            for (int index = 0; index < 17; index++) {
                this.markers[index].activate();
            }
        }
    }

    private void drawScrollingText(Graphics graphics, String text, int x, int y, int extraA, int extraB, Font font) {
        int stringWidth = font.stringWidth(text);

        graphics.setColor(0xffff00);

        graphics.setClip(x, y, 154, font.getHeight());
        // The offset grows one pixel per call. Past the text width it restarts at -154, so the
        // text re-enters from the right edge of the 154 px window. Example: a 200 px text cycles
        // every 355 calls.
        this.optionY++;
        if (this.optionY > stringWidth) {
            this.optionY = -154;
        }

        graphics.drawString(text, x - this.optionY, y, Graphics.TOP | Graphics.LEFT);
        // Restores the full 240x320 clip for later drawing.
        Util.resetClip(graphics, 240, 320);
    }

    public static void saveSettings() {
        try {
            // The record holds debugMode, itemUnlocked and savedLevel. The first save adds the
            // record; later saves overwrite record 1, the id a fresh store gives its first record.
            RecordStore store = RecordStore.openRecordStore("zsdhh_sms", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            dataStream.writeBoolean(debugMode);
            dataStream.writeBoolean(itemUnlocked);
            dataStream.writeByte(savedLevel);

            byte[] bytes = byteStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }

            dataStream.close();
            byteStream.close();
        } catch (Exception error) {
            System.out.println(error);
        }
    }

    private void handleInput() {
        if (!this.menuOpen) {
            if (Resources.isUpPressed()) {
                if (this.inShop) {
                    this.cameraX -= 4;
                    if (this.cameraX < 0) {
                        this.cameraX += 4;
                        return;
                    }
                    this.updateItemInfo();
                    return;
                }
                this.finalScore--;
                if (this.finalScore < 0) {
                    this.finalScore = menuItemNames.length - 1;
                    return;
                }
            } else if (Resources.isDownPressed()) {
                if (this.inShop) {
                    this.cameraX += 4;
                    // Up and down move a whole row of 4 and are undone when they leave 0..9.
                    // Example: 7 down gives 11, which is reverted to 7.
                    if (this.cameraX >= 10) {
                        this.cameraX -= 4;
                        return;
                    }
                    this.updateItemInfo();
                    return;
                }
                this.finalScore++;
                if (this.finalScore > menuItemNames.length - 1) {
                    this.finalScore = 0;
                    return;
                }
            } else if (Resources.isLeftPressed()) {
                // Left is refused in column 0, so the cursor never wraps to the previous row.
                if (this.inShop && this.cameraX % 4 != 0) {
                    this.cameraX--;
                    this.updateItemInfo();
                    return;
                }
            } else if (Resources.isRightPressed()) {
                if (this.inShop) {
                    this.cameraX++;
                    // cameraX is a cell index 0..9 in a four-column grid. A right step that lands
                    // on a multiple of 4 would wrap to the next row, and a step past 9 leaves the
                    // grid, so both are undone. Example: 3 to 4 lands in column 0 and is reverted
                    // to 3.
                    if (this.cameraX % 4 != 0 && this.cameraX <= 9) {
                        this.updateItemInfo();
                        return;
                    }
                    this.cameraX--;
                    return;
                }
            } else if (Resources.isFirePressed()) {
                if (this.inShop) {
                    switch (this.finalScore) {
                        case 0:
                            GameScreen screen = this;
                            screen.menuOpen = true;
                            screen.actionCursor = 0;
                            if (screen.cameraX < 9) {
                                screen.currentEffectSprite = null;
                                screen.currentEffectSprite = craftItems[screen.cameraX];
                                screen.unitPrice = screen.currentEffectSprite.price;
                            } else {
                                // Cell 9 is not a craftItems entry; its fixed price matches the
                                // 10000 shown by updateItemInfo.
                                screen.unitPrice = 10000;
                            }

                            screen.quantity = 1;
                            Inventory inventory;
                            // descX is how many units the current money covers. unitPrice must be
                            // non-zero here or the division throws. Example: 25000 money at price
                            // 10000 gives 2.
                            screen.descX = (inventory = screen.player.inventory).money / screen.unitPrice;
                            screen.menuLabels[0] = "\u8d2d\u4e70";
                            screen.menuLabels[1] = "\u53d6\u6d88";
                            screen.buttonCount = 2;
                            screen.menuWidth = screen.font.stringWidth(screen.menuLabels[0]) + 6;
                            break;
                    }
                    return;
                }
                // Menu option 0 opens the shop. Option 1 is refused once itemUnlocked is set,
                // option 2 is refused from level 95, and 3 to 5 leave at once. The chosen index
                // becomes nextScene for applyReward.
                switch (this.finalScore) {
                    case 0:
                        this.menuOpen = false;
                        this.inShop = true;
                        this.cameraX = 0;
                        this.updateItemInfo();
                        this.quantity = 1;
                        break;
                    case 1:
                        if (itemUnlocked) {
                            this.addMessage("\u5df2\u7ecf\u8d2d\u4e70", 1000, (byte) 1);
                        } else {
                            nextScene = this.finalScore;
                            exitToPreviousScreen();
                        }
                        return;
                    case 2:
                        if (player.level < 95) {
                            nextScene = this.finalScore;
                            exitToPreviousScreen();
                        } else {
                            addMessage("\u5927\u4fa0\u4f60\u5df2\u7ecf\u5f88\u5f3a\u529b\u4e86\uff0c\u8d2d\u4e70\u5931\u8d25\u3002", 0, (byte) 1);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        nextScene = this.finalScore;
                        exitToPreviousScreen();
                        return;
                    default:
                        return;
                }
            } else if (Resources.isKeyPressed(10, true)) {
                // Key 10 leaves the shop grid, or from the menu switches to state 12.
                if (!this.inShop) {
                    this.state = 12;
                    this.finalScore = 0;
                    return;
                }
                this.inShop = false;
            }
            return;
        }
        if (Resources.isUpPressed()) {
            this.actionCursor--;
            if (this.actionCursor < 0) {
                this.actionCursor = this.buttonCount - 1;
                return;
            }
        } else if (Resources.isDownPressed()) {
            this.actionCursor++;
            if (this.actionCursor > this.buttonCount - 1) {
                this.actionCursor = 0;
                return;
            }
        } else if (Resources.isLeftPressed()) {
            // Quantity stays at 1 or more. Right has no upper bound, and the total is compared
            // with money only on confirm.
            this.quantity--;
            if (this.quantity <= 0) {
                this.quantity = 1;
                return;
            }
        } else {
            if (Resources.isRightPressed()) {
                this.quantity++;
                return;
            }
            if (Resources.isFirePressed()) {
                this.menuOpen = false;
                // The purchase runs only on the first button with a positive quantity; the dialog
                // closes either way.
                if (this.actionCursor == 0 && this.quantity > 0) {
                    int i = this.unitPrice * this.quantity;
                    Inventory inventory;
                    if ((inventory = this.player.inventory).money >= i) {
                        // Money is taken only after addStack accepts the whole quantity, so a
                        // refused stack costs nothing.
                        if (this.player.inventory.addStack(this.currentEffectSprite, this.quantity)) {
                            this.player.inventory.addMoney(-i);
                            this.adjustSlotCounts(this.currentEffectSprite, this.quantity, true);
                        }
                    } else {
                        this.addMessage("\u91d1\u94b1\u4e0d\u8db3", 0, (byte) 1);
                        if (debugMode) {
                            this.isBlinking = true;
                        }
                    }
                    return;
                }
            } else if (Resources.isKeyPressed(10, true)) {
                if (this.closed) {
                    this.closed = false;
                    this.state = this.prevState;
                    this.actionCursor = 0;
                }
                this.menuOpen = false;
            }
        }
    }

    private void exitToPreviousScreen() {
        this.audioController.show();
        exitRequested2 = true;
        // Music is stopped only when volumeIndex is non-zero.
        if (this.volumeIndex != 0 && musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer = null;
        }
    }

    public final void applyReward() {
        // Acts on the option stored in nextScene. Only cases 0 and 1 are persisted with
        // saveSettings; the rest change the player in memory.
        switch (nextScene) {
            case 0:
                debugMode = true;
                this.player.inventory.addMoney(10000);
                saveSettings();
                break;
            case 1:
                itemUnlocked = true;
                saveSettings();
                break;
            case 2:
                Player player = this.player;
                Player p = player;
                player.level += 5;
                p.attributePoints += 5;
                p.maxHp += 25;
                // Level is capped at 99, and the level-up banner is queued only when the new level
                // stays below 99. Example: 94 + 5 = 99, capped with no banner; the menu refuses
                // level 95 and up, so 94 is the highest start.
                if (p.level >= 99) {
                    p.level = 99;
                    p.recalculateStats();
                    p.restoreStatus(true);
                } else {
                    p.recalculateStats();
                    p.restoreStatus(true);
                    StringBuffer buffer;
                    (buffer = new StringBuffer("\u7b49\u7ea7\u63d0\u5347\u4e3a")).append(p.level);
                    instance.enqueueScript(buffer.toString());
                    p.showLevelUp = true;
                    p.levelUpFrame = 0;
                }
                this.player.inventory.addItem(new Material(2, 4, 1));
                this.player.inventory.addItem(new GemSlot(1, 1));
                return;
            case 3:
                this.player.inventory.addMoney(20000);
                this.player.inventory.addItem(new Material(2, 4, 1));
                break;
            case 4:
                this.player.inventory.addItem(new Material(2, 4, 3));
                this.player.inventory.addItem(new GemSlot(1, 1));
                break;
            case 5:
                this.player.attributePoints += 10;
                this.player.inventory.addItem(new Material(2, 4, 1));
                this.player.inventory.addItem(new GemSlot(1, 1));
                break;
            default:
                return;
        }
    }

    private void drawMainMenu(Graphics graphics) {
        Util.resetClip(graphics, 240, 320);
        Util.drawPanel(graphics, 0x20, 60, 176, 208);
        if (this.inShop) {
            Graphics graphics1 = graphics;
            GameScreen screen = this;
            graphics1.setColor(0);
            graphics1.fillRect(0, 320 - 2 * screen.fontHeight, 240, screen.fontHeight << 1);
            graphics1.setColor(0xffffff);
            graphics1.drawString("\u8d2d\u4e70", 0, 317, Graphics.BOTTOM | Graphics.LEFT);
            graphics1.drawString("\u8fd4\u56de", 240, 317, Graphics.BOTTOM | Graphics.RIGHT);
            screen.bannerSprite.draw(graphics1, 24, 114, 160);
            Util.resetClip(graphics1, 240, 320);
            int startX = screen.originX + 32;
            int startY = screen.originY + 52;
            for (int i2 = 0; i2 < 9; i2++) {
                // This uses the same grid as cameraX: columns 32 px apart and rows 25 px apart.
                // The extra cell 9 is drawn at column 1, row 2.
                drawClipped(graphics1, screen.player.itemSheet, startX + (i2 % 4 << 5), startY + 25 * (i2 >> 2), craftItems[i2].iconIndex << 4, 0, 16, 16);
            }
            drawClipped(graphics1, screen.amuletIcon, startX + 32, startY + 50, 1, 0, 16, 16);
            screen.drawCounter(graphics1, 120, screen.originY + 174);
            if (screen.overlay != null) {
                screen.overlay.draw(graphics1, screen.tipX, screen.tipY);
            }
            Util.resetClip(graphics1, 240, 320);
            // The cursor frame sits 5 px up and left of the selected cell.
            graphics1.drawImage(screen.cursorImage2, startX + (screen.cameraX % 4 << 5) - 5, startY + screen.cameraX / 4 * 25 - 5, Graphics.TOP | Graphics.LEFT);
            if (screen.menuOpen) {
                int rowHeight = 4 + screen.fontHeight;
                String totalText = new StringBuffer().append("\u603b\u4ef7\uff1a").append(screen.unitPrice * screen.quantity).toString();
                String countText = new StringBuffer().append("\u6570\u91cf\uff1a").append(screen.quantity).toString();
                // Shift binds weaker than minus, so this is (240 - width) / 2, which centres the
                // text.
                int totalStartX = 240 - screen.font.stringWidth(totalText) >> 1;
                int counntStartX = 240 - screen.font.stringWidth(countText) >> 1;
                int boxWidth = screen.font.stringWidth(totalText) + 30;
                int boxX = 240 - boxWidth >> 1;
                // Centres a block four rows tall: two rows of text plus the buttons below.
                int boxY = 320 - (rowHeight << 2) >> 1;
                drawBuffer(graphics1, boxX, boxY, boxWidth, rowHeight << 1);
                graphics1.setClip(boxX, boxY, boxWidth, rowHeight << 1);
                int textY = boxY + (rowHeight - screen.font.getHeight() >> 1);
                Util.drawText(graphics1, totalText, totalStartX, textY, 15460705, 0);
                Util.drawText(graphics1, countText, counntStartX, textY + rowHeight, -1, -1);
                screen.paintButtons(graphics1, screen.menuWidth + 16, rowHeight, 240 - screen.menuWidth - 10 >> 1, boxY + (rowHeight << 1) + 5, screen.actionCursor, 0xff0000, -1, -1);
                Util.drawRegion(graphics1, screen.arrowImages[0], 0, 0, screen.arrowImages[0].getWidth(), screen.arrowImages[0].getHeight(), 2, (240 + screen.font.stringWidth(countText) >> 1) + 3 + Util.frameCount % 3, textY + rowHeight + 7);
                Util.drawRegion(graphics1, screen.arrowImages[0], 0, 0, screen.arrowImages[0].getWidth(), screen.arrowImages[0].getHeight(), 0, counntStartX - screen.arrowImages[0].getWidth() - 3 - Util.frameCount % 3, textY + rowHeight + 7);
            }
            return;
        }
        int itemWidth = 5 * this.chineseCharWidth;
        int itemHeight = this.fontHeight + 6;
        // Rows are spread over 208 px, and the first row starts one step below 56. Example: 5
        // items give a 34 px step.
        int rowStep = 208 / (menuItemNames.length + 1);
        int startX = 240 - itemWidth >> 1;
        int startY = 56 + rowStep;
        int length = menuItemNames.length;
        for (int index = 0; index < length; index++) {
            Util.drawPanel(graphics, startX, startY + rowStep * index, itemWidth, itemHeight);
            graphics.setColor(this.finalScore == index ? 0x37b5e9 : 0xffffff);
            graphics.drawString(menuItemNames[index], 120, startY + rowStep * index + 2, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(0xffffff);
        graphics.drawString("\u786e\u5b9a", 37, 258, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u8fd4\u56de", 202, 258, Graphics.BOTTOM | Graphics.RIGHT);
        return;
    }

    private void updateItemInfo() {
        this.tipWidth = 136;
        this.tipHeight = 40;
        this.tipX = this.originX + 24;
        this.tipY = this.originY + 126;
        String itemInfo;
        if (this.cameraX < 9) {
            this.currentEffectSprite = null;
            this.currentEffectSprite = craftItems[this.cameraX];
            this.itemName = this.currentEffectSprite.getName();
            itemInfo = new StringBuffer().append(this.currentEffectSprite.description).append("\n").append("\u4ef7\u683c:").append(this.currentEffectSprite.price).toString();
        } else {
            // Cell 9 describes GemSlot entry 1 at the fixed price 10000 charged on purchase.
            this.itemName = GemSlot.names[1];
            itemInfo = new StringBuffer().append(GemSlot.descriptions[1]).append("\n").append("\u4ef7\u683c:").append(10000).toString();
        }
        this.overlay = new TextBox(new StringBuffer().append(this.itemName).append("\n").append(itemInfo).toString(), this.tipWidth, this.tipHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
    }

    static byte getScreenState(GameScreen screen) {
        return screen.state;
    }

    static int incrementTickCounter(GameScreen screen) {
        // Returns the value before incrementing.
        return screen.loadingProgress++;
    }

    static int getTickCounter(GameScreen screen) {
        return screen.loadingProgress;
    }

    static boolean isPaused(GameScreen screen) {
        // Reports isLoopMusic.
        return screen.isLoopMusic;
    }
}
