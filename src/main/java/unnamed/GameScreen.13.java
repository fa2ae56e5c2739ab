package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {
    public static GameScreen instance;
    private Thread gameThread;
    /**
     * Field initializers run in textual order; font must stay above fontHeight and
     * emptyLabelWidth, which read it.
     */
    private final Font font = Keys.font;
    private final int fontHeight = font.getHeight();
    private byte state;
    private byte prevState;
    private byte menuIndex;
    private Image backImage;
    private static MusicPlayer musicPlayer;
    byte volumeIndex;
    private final String[] volumeOptions = {"音量设置", "开", "关"};
    private Panel dialog;
    private String[] saveSlotInfo = {"", "", ""};
    /**
     * -1 marks a slot with no stage recorded.
     */
    private int[] cursorSlots = {-1, -1, -1};
    /**
     * Index 0 is the autosave record; cases 34 and 104 write slot 0 under this name.
     */
    private String[] saveRecordNames = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private Image frameImage;
    private Image background2;
    private boolean loaded;
    private boolean paused;
    private int scrollX = 0;
    private int scrollY = 0;
    private boolean battleActive;
    private EffectManager map;
    private int[] cellIndices;
    private int counter;
    private int cursorY;
    private boolean isBossFight;
    private ScriptRunner commandQueue;
    private String archiveName;
    byte mode;
    private int animTick;
    private int animTick2;
    private int hintHeight;
    private int animLimit2;
    private int attack;
    private int pageIndex2;
    private int chapter;
    private int cursorPos;
    private byte mapType;
    private Panel currentMessage;
    private int cameraY = 0;
    private Panel captionBox;
    private String caption;
    private Image buttonImage;
    private Image captionImage;
    private String currentTitle;
    private int bossHp;
    private boolean tabFocused;
    private int pageIndex;
    private int actionCursor;
    private int tipX;
    private int tipY;
    private int tipWidth;
    private int tipHeight;
    private boolean menuOpen;
    private Image portraitImage;
    private Image digitSheet;
    private Sprite bannerSprite;
    private Panel overlay;
    private int gridSize;
    private final int originX;
    private final int originY;
    private final int panelWidth;
    private int menuWidth;
    private Vector bagItems;
    private int rewardCount;
    public Player player;
    private boolean busy;
    public boolean hasMessage;
    private boolean hasSaveFile;
    public boolean exitRequested;
    private Image cursorImage2;
    private int bagScrollStart;
    private final int emptyLabelWidth = font.stringWidth("暂无存档");
    private int[] backgroundPixels;
    private int bonusTimer;
    private boolean captionCentered;
    private int scrollX2;
    private int scrollY2;
    private boolean detailMode;
    private Vector detailList;
    private int[] damageNumbers = new int[20];
    private Entry currentTask;
    private boolean enhanceMode;
    private int[] costCounts = new int[2];
    private Image baoshiImage;
    private Image amuletIcon;
    public static boolean isSecondTab = false;
    public static boolean effectsMuted = false;
    private int detailIndex;

    private void renderDetail(Graphics graphics) {
        if (bagItems == null) {
            drawBagTabs(graphics);
            return;
        }
        int count = bagItems.size();
        if (count <= 0) {
            drawBagTabs(graphics);
            return;
        }
        int listX;
        int listY;

        if (detailMode) {
            Util.fillRgb(graphics, backgroundPixels, originX + 18, originY + 22, 142, 154, 0, true);
            bannerSprite.draw(graphics, 18, 115, 160);

            listX = originX + 35;
            listY = originY + 88;
            int size = detailList.size();
            // Detail grid is 5 columns of 23 px by rows of 20 px. Item 7, for example, sits at
            // column 2, row 1: listX + 46, listY + 20.
            for (int i = 0; i < size; i++) {
                Material gem = (Material) detailList.elementAt(i);
                // Icons are 16 px wide strips in one sheet, so icon n starts at x = n << 4 (icon 3
                // → 48).
                drawClipped(graphics, baoshiImage, listX + (i % 5) * 23, listY + (i / 5) * 20, gem.iconIndex() << 4, 0, 16, 16);
                // damageNumbers has 20 entries and is indexed by list position, so detailList must
                // hold at most 20 gems.
                drawNumber(graphics, digitSheet, damageNumbers[i], listX + (i % 5) * 23 + 16, listY + (i / 5) * 20, 3, 1, 0);
            }

            Util.resetClip(graphics, 240, 320);
            // The cursor image is drawn 4 px left and 6 px up of the selected cell so it frames
            // the icon.
            graphics.drawImage(cursorImage2, listX + (detailIndex % 5) * 23 - 4, listY + (detailIndex / 5) * 20 - 6, 0);

            drawClipped(graphics, portraitImage, originX + 42, originY + 51, currentTask.template.icon << 4, 0, 16, 16);
            if (currentTask.gems[0] != null) {
                drawClipped(graphics, baoshiImage, originX + 90, originY + 63, currentTask.gems[0].iconIndex() << 4, 0, 16, 16);
            }
            if (currentTask.gems[1] != null) {
                drawClipped(graphics, baoshiImage, originX + 119, originY + 63, currentTask.gems[1].iconIndex() << 4, 0, 16, 16);
            }
        } else {
            drawShadowBuffer(graphics, originX + 3, originY + 24);
            bannerSprite.draw(graphics, 4, 115, 160);
            drawBagTabs(graphics);

            int x = originX + 91;
            int y = originY + 51;
            drawEquipSlots(graphics);
            drawItemGrid(graphics, count, x, y);
            drawCounter(graphics, originX + 56, originY + 146);
            player.avatar.draw(graphics, 1, Util.frameCounter, originX + 42, originY + 100);

            Util.resetClip(graphics, 240, 320);
            // bossHp is read here as the selected cell in the 4-column bag grid. tabFocused
            // instead puts the cursor on the tab row, 24 px per tab.
            if (!tabFocused) {
                listX = originX + 86;
                listY = originY + 46;
                // tipX and tipY only change while the grid has focus, so a tooltip opened from the
                // tab row reuses the last grid position.
                tipX = originX + 3;
                tipY = originY + 40;
                graphics.drawImage(cursorImage2, listX + (bossHp % 4) * 19, listY + (bossHp / 4) * 20, 0);
            } else {
                listY = originY + 160;
                listX = originX + 16;
                graphics.drawImage(cursorImage2, listX + pageIndex * 24, listY, 0);
            }
        }

        if (menuOpen) {
            // listX is set on every branch because the action menu opens 6 px right of it.
            paintButtons(graphics, menuWidth, 4 + fontHeight, listX + 6, originY + 24, actionCursor, 0xFF6C00, -1, 0);
        }
        if (overlay != null) {
            // The overlay backdrop extends 3 px beyond the tip on every side, hence width and
            // height grow by 6.
            drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
            overlay.paint(graphics, tipX, tipY);
        }
    }

    private void renderList(Graphics graphics) {
        if (bagItems == null) {
            return;
        }
        int count = bagItems.size();
        if (count <= 0) {
            return;
        }
        int listX;
        int listY;

        if (enhanceMode) {
            Util.fillRgb(graphics, backgroundPixels, originX + 18, originY + 22, 142, 154, 0, true);
            bannerSprite.draw(graphics, 17, 115, 160);

            drawClipped(graphics, portraitImage, originX + 81, originY + 58, currentTask.template.icon << 4, 0, 16, 16);
            drawNumber(graphics, digitSheet, currentTask.getCost(), 120, originY + 130, 6, 2, 0);
            // An amulet cost is only drawn when its count is nonzero.
            if (costCounts[0] != 0) {
                drawClipped(graphics, amuletIcon, originX + 43, originY + 86, GemSlot.iconOf(0) << 4, 0, 16, 16);
                drawNumber(graphics, digitSheet, costCounts[0], originX + 44 + 16, originY + 86, 3, 1, 0);
            }
            if (costCounts[1] != 0) {
                drawClipped(graphics, amuletIcon, originX + 120, originY + 86, GemSlot.iconOf(1) << 4, 0, 16, 16);
                drawNumber(graphics, digitSheet, costCounts[1], originX + 121 + 16, originY + 86, 3, 1, 0);
            }

            Util.resetClip(graphics, 240, 320);
            // Two cost slots: detailIndex 0 puts the cursor on the left one, any other value 77 px
            // to the right.
            graphics.drawImage(cursorImage2, originX + 38 + (detailIndex == 0 ? 0 : 77), originY + 80, 0);
            // The action menu shifts right when bossHp is nonzero.
            listX = originX + (bossHp == 0 ? 30 : 60);
        } else {
            drawShadowBuffer(graphics, originX + 3, originY + 24);
            bannerSprite.draw(graphics, 4, 115, 160);
            drawBagTabs(graphics);

            int gx = originX + 91;
            int gy = originY + 51;
            drawEquipSlots(graphics);
            drawItemGrid(graphics, count, gx, gy);
            drawCounter(graphics, originX + 56, originY + 146);
            player.avatar.draw(graphics, 1, Util.frameCounter, originX + 42, originY + 100);

            Util.resetClip(graphics, 240, 320);
            if (!tabFocused) {
                listX = originX + 86;
                listY = originY + 46;
                tipX = originX + 3;
                tipY = originY + 40;
                graphics.drawImage(cursorImage2, listX + (bossHp % 4) * 19, listY + (bossHp / 4) * 20, 0);
            } else {
                listY = originY + 160;
                listX = originX + 16;
                graphics.drawImage(cursorImage2, listX + pageIndex * 24, listY, 0);
            }
        }

        if (menuOpen) {
            paintButtons(graphics, menuWidth, 4 + fontHeight, listX + 6, originY + 24, actionCursor, 0xFF6C00, -1, 0);
        }
        if (overlay != null) {
            drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
            overlay.paint(graphics, tipX, tipY);
        }
    }

    // Draws one page (20 cells, 4 per row) of the bag grid.
    private void drawItemGrid(Graphics graphics, int count, int baseX, int baseY) {
        Util.resetClip(graphics, 240, 320);
        // Each page holds 20 cells. With 27 items, page 1 starts at 20 and end is clamped to 26,
        // drawing 7 cells.
        int start = pageIndex * 20;
        int end;

        // A page past the last item draws nothing; this also covers count 0.
        if (start > count - 1) {
            return;
        }
        end = start + 20 - 1;

        if (end > count - 1) {
            end = count - 1;
        }
        for (int i = start; i <= end; i++) {
            int x = baseX + (i % 4) * 19;
            // Row is taken from the position within the page (i % 20), so every page starts at
            // baseY.
            int y = baseY + (i % 20 / 4) * 20;
            if (i < count) {
                Entry item = (Entry) bagItems.elementAt(i);
                int portraitIndex = item.template.icon;
                drawClipped(graphics, portraitImage, x, y, portraitIndex << 4, 0, 16, 16);
            }
        }
    }

    private void refreshItemList() {
        if (bagItems == null) {
            // The vector is created once and reused; it is emptied before each rebuild.
            bagItems = new Vector(5);
        }
        bagItems.removeAllElements();
        Inventory inventory = player.inventory;
        int size = inventory.items.size();
        for (int i = 0; i < size; i++) {
            Object entry = player.inventory.items.elementAt(i);
            // Only Entry objects from the inventory are listed; other item kinds are skipped.
            if (entry instanceof Entry) {
                bagItems.addElement(entry);
            }
        }
        // An empty list shows the no-equipment message instead of a tip.
        if (bagItems.size() <= 0) {
            showNoEquipMessage();
            return;
        }
        showItemTip(bagItems);
    }

    private void drawCounter(Graphics graphics, int x, int y) {
        Inventory inventory = player.inventory;
        drawNumber(graphics, digitSheet, inventory.money, x, y, 6, 2, 0);
    }

    private void drawPopup(Graphics graphics) {
        if (captionBox != null) {
            // The box sits on the bottom edge of the 320 px screen and is 8 px taller than its
            // text, leaving room for a 3 px border and padding.
            int boxHeight = captionBox.getContentHeight() + 8;
            int boxY = 320 - boxHeight;

            if (captionImage != null) {
                // The portrait defaults to the right edge. It moves to x = 1 when captionCentered
                // is set or the speaker is the leader.
                int imgX = 240 - captionImage.getWidth();
                if (captionCentered || caption.equals(player.leader.name)) {
                    imgX = 1;
                }
                // Transform 2 is used only for a centered caption whose speaker is not the leader;
                // the leader's portrait is always drawn untransformed.
                if (captionCentered && !caption.equals(player.leader.name)) {
                    Util.drawRegion(graphics, captionImage, 0, 0, captionImage.getWidth(), captionImage.getHeight(), 2, imgX, boxY - captionImage.getHeight());
                } else {
                    drawClipped(graphics, captionImage, imgX, boxY - captionImage.getHeight(), 0, 0, captionImage.getWidth(), captionImage.getHeight());
                }
            }

            drawClipped(graphics, buttonImage, 1, boxY - buttonImage.getHeight(), 0, 0, buttonImage.getWidth(), buttonImage.getHeight());

            Util.resetClip(graphics, 240, 320);
            // Three 1 px rectangles, dark to light, make a 3 px border. The fill starts inside
            // them at inset 3, so it is 234 px wide and boxHeight - 6 tall.
            graphics.setColor(0x3C3C3C);
            graphics.drawRect(0, boxY, 239, boxHeight - 1);
            graphics.setColor(0x8C8C8C);
            graphics.drawRect(1, boxY + 1, 237, boxHeight - 3);
            graphics.setColor(0xDDDDDD);
            graphics.drawRect(2, boxY + 2, 235, boxHeight - 5);
            Util.fillRgb(graphics, backgroundPixels, 3, boxY + 3, 234, boxHeight - 6, 0, true);

            Keys.prepare(graphics);
            // The caption is centered in a 30 px band starting 26 px above the box. With
            // fontHeight 16, textY = boxY - 19.
            int textY = boxY - 26 + ((30 - fontHeight) >> 1);
            // The caption is centered horizontally in the 66 px name tab. A 48 px wide name gives
            // textX = 9.
            int textX = (66 - font.stringWidth(caption)) >> 1;
            Util.drawText(graphics, caption, textX, textY, -1, 0, (byte) 1);
            captionBox.paint(graphics, 6, boxY + 4);
        }
    }

    private void drawTitleMenu(Graphics graphics) {
        if (currentMessage != null) {
            Keys.prepare(graphics);
            // mapType 0 fills the whole screen and prints at (10, 25). mapType 1 centers the text
            // over a partial backdrop. Any other value draws nothing.
            if (mapType == 0) {
                Keys.fillBackground(graphics, 0);
                if (currentMessage != null) {
                    currentMessage.paint(graphics, 10, 25);
                }
            } else if (mapType == 1) {
                // The text is centered vertically, then raised 10 px. With content height 100, y =
                // 100 and the backdrop runs from 90 with height 120.
                int y = ((320 - currentMessage.getContentHeight()) >> 1) - 10;
                // The backdrop height uses the smaller of maxHeight and the content height, plus
                // 10 px above and below.
                drawBuffer(graphics, 0, y - 10, 240, (currentMessage.maxHeight < currentMessage.getContentHeight() ? currentMessage.maxHeight : currentMessage.getContentHeight()) + 20);
                if (currentMessage != null) {
                    currentMessage.paint(graphics, 10, y);
                }
            }
        }
        // The clip is reset so later drawing is not limited to a region set above.
        graphics.setClip(0, 0, 240, 320);
    }

    // Runs the script library function with the given id; returns its result or null.
    public final ScriptValue dispatchCommand(Vector args, int cmd) {
        try {
            // Arguments are popped in the order the callee's parameters are listed. Where pops sit
            // inline in a call, Java evaluates them left to right, so they are consumed in
            // parameter order. Reordering parameters or pulling pops into locals in a different
            // order changes which script value lands where.
            switch (cmd) {
                case 32:
                    setTitle(ScriptRunner.popString(args), ScriptRunner.popBoolean(args));
                    break;
                case 33:
                    String attackSkill = ScriptRunner.popString(args);
                    loadLevel(attackSkill);
                    break;
                case 34:
                    initGame(ScriptRunner.popBoolean(args));
                    Keys.clearKeys();
                    refreshRecords();
                    isSecondTab = false;
                    effectsMuted = false;
                    updateTaskProgress();
                    // With no save file, a new game autosaves into slot 0, the "zsdhhAuto" record.
                    // hasSaveFile is then cleared so the skip happens only once.
                    if (!hasSaveFile) {
                        cursorSlots[0] = Player.stage;
                        saveSlotInfo[0] = currentTitle;
                        setRecordTitle("ZS_recordTitle");
                        showRecord("ZS" + saveRecordNames[0]);
                    }
                    if (hasSaveFile) {
                        hasSaveFile = false;
                    }
                    break;
                case 35:
                    String mapFile = ScriptRunner.popString(args);
                    map = new EffectManager(240, 320);
                    map.load(mapFile, true);
                    break;
                case 36:
                    int x = ScriptRunner.popInt(args);
                    int y = ScriptRunner.popInt(args);
                    String script = ScriptRunner.popString(args);
                    setMapScript(x, y, script);
                    break;
                case 37:
                    String removeScriptId = ScriptRunner.popString(args);
                    removeMapScript(removeScriptId);
                    break;
                case 38:
                    int stepUnit = ScriptRunner.popInt(args);
                    int stepX = ScriptRunner.popInt(args);
                    String stepDir = ScriptRunner.popString(args);
                    byte stepDirVal = parseDirection(stepDir);
                    moveHero(stepUnit, stepX, stepDirVal);
                    break;
                case 39:
                    String topMsg = ScriptRunner.popString(args);
                    String bottomMsg = ScriptRunner.popString(args);
                    String buttonLabel = ScriptRunner.popString(args);
                    boolean eventFlag = ScriptRunner.popBoolean(args);
                    showCaption(topMsg, bottomMsg, buttonLabel, eventFlag);
                    break;
                case 40:
                    String dialogText = ScriptRunner.popString(args);
                    int dialogIndex = ScriptRunner.popInt(args);
                    addMessage(dialogText, dialogIndex, (byte) 1);
                    commandQueue.block();
                    break;
                case 41:
                    String noticeText = ScriptRunner.popString(args);
                    showNotice(noticeText);
                    break;
                case 42:
                    String musicName = ScriptRunner.popString(args);
                    playMusic(musicName);
                    break;
                case 43:
                    stopMusic();
                    break;
                case 44:
                    int tileRow = ScriptRunner.popInt(args);
                    int tileCol = ScriptRunner.popInt(args);
                    boolean tileFlag = ScriptRunner.popBoolean(args);
                    setTileFlag(tileRow, tileCol, tileFlag);
                    break;
                case 45:
                    startLoading();
                    break;
                case 46:
                    int event = ScriptRunner.popInt(args);
                    triggerWorldEvent(event);
                    break;
                // These ids are accepted and do nothing; they return null without reading any
                // arguments.
                case 47:
                case 82:
                case 99:
                case 108:
                    break;
                case 48:
                    int unitId1 = ScriptRunner.popInt(args);
                    int unitType1 = ScriptRunner.popInt(args);
                    String unitDir1 = ScriptRunner.popString(args);
                    byte dir1 = parseDirection(unitDir1);
                    int unitX1 = ScriptRunner.popInt(args);
                    int unitY1 = ScriptRunner.popInt(args);
                    addUnit(unitId1, unitType1, dir1, unitX1, unitY1);
                    break;
                case 49:
                    int removeUnitId = ScriptRunner.popInt(args);
                    removeUnit(removeUnitId);
                    break;
                case 50:
                    int faceUnit = ScriptRunner.popInt(args);
                    String faceDir = ScriptRunner.popString(args);
                    byte faceDirVal = parseDirection(faceDir);
                    setUnitDirection(faceUnit, faceDirVal);
                    break;
                case 51:
                    String enemyDir = ScriptRunner.popString(args);
                    byte enemyDirVal = parseDirection(enemyDir);
                    int enemyX = ScriptRunner.popInt(args);
                    int enemyY = ScriptRunner.popInt(args);
                    boolean enemyFlag = ScriptRunner.popBoolean(args);
                    enqueueHero(enemyDirVal, enemyX, enemyY, enemyFlag);
                    break;
                case 52:
                    int heroId = ScriptRunner.popInt(args);
                    String heroDir = ScriptRunner.popString(args);
                    byte heroDirVal = parseDirection(heroDir);
                    int heroX = ScriptRunner.popInt(args);
                    int heroY = ScriptRunner.popInt(args);
                    moveUnit(heroId, heroDirVal, heroX, heroY);
                    break;
                case 53:
                    Pack faceActor = (Pack) ScriptRunner.popObject(args);
                    String faceDir2 = ScriptRunner.popString(args);
                    byte faceDir2Val = parseDirection(faceDir2);
                    int faceSpeed = ScriptRunner.popInt(args);
                    int faceCount = ScriptRunner.popInt(args);
                    setActorDirection(faceActor, faceDir2Val, faceSpeed, faceCount);
                    break;
                case 54:
                    setActorOrigins((Pack) ScriptRunner.popObject(args), (Pack) ScriptRunner.popObject(args), (Pack) ScriptRunner.popObject(args), (Pack) ScriptRunner.popObject(args));
                    break;
                case 55:
                    int textUnit = ScriptRunner.popInt(args);
                    String unitText = ScriptRunner.popString(args);
                    int textColor = ScriptRunner.popInt(args);
                    setUnitText(textUnit, unitText, textColor);
                    break;
                case 56:
                    int clearTextUnit = ScriptRunner.popInt(args);
                    int clearTextVal = ScriptRunner.popInt(args);
                    clearUnitText(clearTextUnit, clearTextVal);
                    break;
                case 57:
                    int showUnit = ScriptRunner.popInt(args);
                    boolean showVal = ScriptRunner.popBoolean(args);
                    setUnitVisible(showUnit, showVal);
                    break;
                case 58:
                    int atkDir = ScriptRunner.popInt(args);
                    int atkType = ScriptRunner.popInt(args);
                    boolean atkFlag1 = ScriptRunner.popBoolean(args);
                    boolean atkFlag2 = ScriptRunner.popBoolean(args);
                    int atkUnit = ScriptRunner.popInt(args);
                    startAttack(atkDir, atkType, atkFlag1, atkFlag2, atkUnit);
                    break;
                case 59:
                    int standUnit = ScriptRunner.popInt(args);
                    resetActor(standUnit);
                    break;
                case 60:
                    int expUnit = ScriptRunner.popInt(args);
                    int expAmount = ScriptRunner.popInt(args);
                    setActorLevel(expUnit, expAmount);
                    break;
                case 61:
                    setActorStat(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popInt(args));
                    break;
                case 62:
                    int stateUnit = ScriptRunner.popInt(args);
                    int stateVal = ScriptRunner.popInt(args);
                    setUnitValue(stateUnit, stateVal);
                    break;
                case 63:
                    setUnitFlag(ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    break;
                case 64:
                    int targetUnit = ScriptRunner.popInt(args);
                    int targetArg2 = ScriptRunner.popInt(args);
                    int targetArg3 = ScriptRunner.popInt(args);
                    boolean targetFlag = ScriptRunner.popBoolean(args);
                    enqueueSingle(targetUnit, targetArg2, targetArg3, targetFlag);
                    break;
                case 65:
                    int recoverUnit = ScriptRunner.popInt(args);
                    boolean recoverFlag = ScriptRunner.popBoolean(args);
                    resumeMove(recoverUnit, recoverFlag);
                    break;
                case 66:
                    moveActorTo(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    break;
                case 67:
                    setUnitPosition(ScriptRunner.popInt(args), ScriptRunner.popInt(args));
                    break;
                case 68:
                    setAutoMode(ScriptRunner.popBoolean(args));
                    break;
                case 69:
                    int tileId = ScriptRunner.popInt(args);
                    int tileRow1 = ScriptRunner.popInt(args);
                    int tileSet = ScriptRunner.popInt(args);
                    setTile(tileId, tileRow1, tileSet);
                    break;
                case 70:
                    clearTileCursor();
                    break;
                case 71:
                    showEffect(ScriptRunner.popInt(args));
                    break;
                case 72:
                    setUnitMode(ScriptRunner.popInt(args), ScriptRunner.popBoolean(args), ScriptRunner.popInt(args));
                    break;
                case 73:
                    // Boolean queries come back wrapped in ActorStat, integer queries in IntValue;
                    // every other command returns null.
                    return new ActorStat(isMapLoaded());
                case 80:
                    int silverGain = ScriptRunner.popInt(args);
                    addGold(silverGain, ScriptRunner.popBoolean(args));
                    break;
                case 81:
                    addItemCount(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    break;
                case 83:
                    addItem(ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    break;
                case 84:
                    selectHero(ScriptRunner.popInt(args));
                    break;
                case 85:
                    selectItem(ScriptRunner.popInt(args));
                    break;
                case 86:
                    selectSkill(ScriptRunner.popInt(args));
                    break;
                case 87:
                    openShop(ScriptRunner.popInt(args));
                    break;
                case 88:
                    openMenu(ScriptRunner.popInt(args));
                    break;
                case 89:
                    setTick(ScriptRunner.popInt(args));
                    break;
                case 90:
                    // Both strings are read and discarded; only finishStage runs.
                    ScriptRunner.popString(args);
                    ScriptRunner.popString(args);
                    finishStage();
                    break;
                case 91:
                    String tips = ScriptRunner.popString(args);
                    showTip(tips);
                    break;
                case 92:
                    String modelId = ScriptRunner.popString(args);
                    enqueueScript(modelId);
                    break;
                case 93:
                    String captionText = ScriptRunner.popString(args);
                    boolean visible = ScriptRunner.popBoolean(args);
                    setCaptionText(captionText, visible);
                    break;
                case 94:
                    isBossFight = ScriptRunner.popBoolean(args);
                    break;
                case 95:
                    int seq = ScriptRunner.popInt(args);
                    startTargeting(seq);
                    break;
                case 96:
                    resetState();
                    break;
                case 97:
                    boolean resetTutorial = ScriptRunner.popBoolean(args);
                    setYFlag(resetTutorial);
                    break;
                case 98:
                    int waitWindow = ScriptRunner.popInt(args);
                    scrollWorldTo(waitWindow);
                    break;
                case 100:
                    boolean gluFlag = ScriptRunner.popBoolean(args);
                    busy = gluFlag;
                    break;
                case 101:
                    boolean messageFlag = ScriptRunner.popBoolean(args);
                    hasMessage = messageFlag;
                    break;
                case 102:
                    int startMenu = ScriptRunner.popInt(args);
                    // The layout is set, menu state updated, and only then committed, so
                    // updateMenuState sees the new layout before it takes effect.
                    Keys.setLayout(startMenu);
                    updateMenuState();
                    Keys.commitLayout();
                    break;
                case 103:
                    // The popped index picks layout 9, 9 or 10 for values 0, 1 and 2. Any other
                    // value throws ArrayIndexOutOfBoundsException, which is then rethrown.
                    Keys.setLayout((new int[]{9, 9, 10})[ScriptRunner.popInt(args)]);
                    updateMenuState();
                    Keys.commitLayout();
                    break;
                case 104:
                    // Same autosave as after a new game: slot 0 records the current stage and
                    // title.
                    cursorSlots[0] = Player.stage;
                    saveSlotInfo[0] = currentTitle;
                    setRecordTitle("ZS_recordTitle");
                    showRecord("ZS" + saveRecordNames[0]);
                    break;
                case 105:
                    loadUnfinishedImage();
                    break;
                case 106:
                    // Three integers are read and discarded; nothing else happens.
                    ScriptRunner.popInt(args);
                    ScriptRunner.popInt(args);
                    ScriptRunner.popInt(args);
                    break;
                case 107:
                    int headImg1 = ScriptRunner.popInt(args);
                    int headImg2 = ScriptRunner.popInt(args);
                    resetHero(headImg1, headImg2);
                    break;
                case 109:
                    Pack actorParams = (Pack) ScriptRunner.popObject(args);
                    Pack baseStats = (Pack) ScriptRunner.popObject(args);
                    Pack thresholds = (Pack) ScriptRunner.popObject(args);
                    Pack itemStruct = (Pack) ScriptRunner.popObject(args);
                    setActorTargets(actorParams, baseStats, thresholds, itemStruct);
                    break;
                case 110:
                    int dragTarget = ScriptRunner.popInt(args);
                    // The flag is read but does not affect dropUnit.
                    ScriptRunner.popBoolean(args);
                    dropUnit(dragTarget);
                    break;
                case 111:
                    int changeRuleVal = ScriptRunner.popInt(args);
                    applyHeroStat(changeRuleVal);
                    break;
                case 112:
                    return new IntValue(getMapId());
                case 113:
                    return new IntValue(getPlayerX());
                case 114:
                    return new IntValue(getPlayerY());
                case 115:
                    return new IntValue(getFacing());
                case 116:
                    return new IntValue(getStepCount());
                case 117:
                    setCamera(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popInt(args));
                    break;
                case 118:
                    moveCamera(ScriptRunner.popInt(args), ScriptRunner.popInt(args));
                    break;
                case 119:
                    openStatus();
                    break;
                case 120:
                    openBag();
                    break;
                case 121:
                    openSave();
                    break;
                case 128:
                    return new ActorStat(checkFlag(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args)));
                case 129:
                    showChoice(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args), ScriptRunner.popString(args), ScriptRunner.popString(args), ScriptRunner.popString(args));
                    break;
                case 130:
                    setFlag(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args));
                    break;
                case 131:
                    return new ActorStat(testFlag(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args)));
                case 132:
                    return new ActorStat(checkItem(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args)));
                case 133:
                    int moveRow = ScriptRunner.popInt(args);
                    int moveCol = ScriptRunner.popInt(args);
                    queueAction(moveRow, moveCol);
                    break;
                case 134:
                    clearFlag(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args));
                    break;
                default:
                    throw new Exception("No Such Func In Lib: " + cmd);
            }
            return null;
        } catch (Throwable throwable) {
            // Any failure, including an unknown id from the default branch or a bad index in case
            // 103, leaves through rethrow$ rather than returning null.
            throw rethrow$(throwable);
        }
    }

    /**
     * The match ignores case. "u", "l" and "r" give 0, 2 and 3, and anything else, including "d"
     * or an empty string, gives 1. A null string throws NullPointerException.
     */
    private static byte parseDirection(String value) {
        String lower = value.toLowerCase();
        if (lower.compareTo("u") == 0) {
            return 0;
        }
        if (lower.compareTo("l") == 0) {
            return 2;
        }
        if (lower.compareTo("r") == 0) {
            return 3;
        }
        return 1;
    }

    // Draws 16 black bars, even rows offset by scrollX and odd rows by scrollY.
    private void drawScanlines(Graphics graphics) {
        graphics.setColor(0);
        // Bars are 18 px tall at a 21 px pitch, leaving 3 px gaps. The last bar ends at 15 * 21 +
        // 18 = 333, past the 320 px screen.
        for (int i = 0; i < 16; i++) {
            // The clip is left on the last bar when the loop ends; callers must reset it before
            // drawing elsewhere.
            graphics.setClip(i % 2 == 0 ? scrollX : scrollY, i * 21, 240, 18);
            graphics.fillRect(i % 2 == 0 ? scrollX : scrollY, i * 21, 240, 18);
        }
    }

    // Moves the bars in (closing) or out (opening) and switches state when done.
    private void updateSlide2() {
        // Closing moves both offsets 20 px per call toward 0. From ±240 that takes 12 calls, and
        // both reach 0 on the same call.
        if (battleActive) {
            if (scrollX < -20) {
                scrollX += 20;
            } else {
                scrollX = 0;
            }
            if (scrollY > 20) {
                scrollY -= 20;
            } else {
                scrollY = 0;
                // The state change is keyed only on scrollY reaching its end; scrollX is assumed
                // to finish on the same call.
                state = 22;
            }
        } else {
            // Opening moves 60 px per call. From 0, scrollY goes 60, 120, 180, then snaps to 240
            // on the fourth call.
            if (scrollX > -180) {
                scrollX -= 60;
            } else {
                scrollX = -240;
            }
            if (scrollY < 180) {
                scrollY += 60;
            } else {
                scrollY = 240;
                state = 12;
                // In mode 2 the finished opening also asks the game to exit.
                if (mode == 2) {
                    exitRequested = true;
                }
            }
        }
    }

    /**
     * archiveName is always replaced and isBossFight always cleared, whether or not visible is
     * set.
     */
    public final void setTitle(String title, boolean visible) {
        archiveName = title;
        if (visible) {
            loaded = false;
            startLoading();
            // serviceRepaints forces the pending repaint to be processed before returning, so the
            // loading screen shows at once.
            repaint();
            serviceRepaints();
        }
        isBossFight = false;
    }
}
