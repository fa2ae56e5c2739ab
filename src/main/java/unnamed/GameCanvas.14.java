package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas on a 320x240 layout that runs the shop screens. `initState` carries the
 * chosen shop option from `handleInput` through `exitShop` to `applyPurchase`.
 */
public final class GameCanvas extends FullCanvas implements Callback, Runnable
{
	public static GameCanvas instance; //在其他类中可以使用单例模式使用GameCanvas
	private Thread gameThread;
    private final Font font = Resources.font;
    private final int fontHeight = font.getHeight();
    private final int chineseCharWidth = font.charWidth('\u4f60');
    private byte screenState;
    private byte lastScreenState;
    private Board panel;
    private int frameCounter;
    private byte mapId;
    private Image bgImage;
    private static ImageCache musicPlayer;
    private byte volumeIndex;
    private final byte[] volumeLevels = {0, 25, 50, 75, 100};
    private Image panelImage;
    private int counter;
    private int cameraX;
    private int groundY;
    private int mapHeightPx;
    private Actor[] actors;
    private Vector messageQueue = new Vector<>();
    private long effectDuration;
    private int columnIndex;
    private int buttonCursor;
    private int cursorIndex2;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private Image[] buttonImages;
    private boolean dialogOpen;
    private Board digitRenderer;
    private String itemName;
    private MessagePanel tooltip;
    private final int originX;
    private final int originY;
    private int actorY;
    private String[] buttonLabels = {"", "", "", ""};
    private byte buttonCount;
    private int unitPrice;
    static ItemDef[] effects;
    static EquipSlot[] equipSlots;
    private int bindValue;
    public Player player;
    private Image cursorImage;
    private boolean busy;
    private int scrollX;
    private int scrollY;
    private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private boolean confirmPending;
    private boolean confirmMode;
    private int maxAffordable;
    private int buyCount;
    private EquipSlot currentStone;
    private Image accessoryIcons;
    private int scrollOffset;
    public static int initState;
    private static boolean cheatEnabled;
    public static byte saveSlot;
    static boolean specialItemBought;
    private int menuIndex;
    public static boolean exitRequested2;
    private boolean detailMode;
    private ActionHandler callback;

    private void drawScrollingText(final Graphics g, final String s, final int x, final int y, final int w, final int h, final Font font) {
        final int stringWidth = font.stringWidth(s);
        g.setColor(16776960);
        g.setClip(x, y, 154, font.getHeight());
        // The offset advances by one pixel per call. Once the text has fully scrolled past, it
        // restarts at -154, which brings the text back in from the right edge of the 154 px
        // window. A 100 px string cycles through offsets -154 to 100.
        ++this.scrollOffset;
        if (this.scrollOffset > stringWidth) {
            this.scrollOffset = -154;
        }
        g.drawString(s, x - this.scrollOffset, y, 0);
        DrawUtil.resetClip(g, 320, 240);
    }
    public static void saveSettings() {
        try {
            RecordStore recordStore;
            // Settings live in a single record. The first write creates it with `addRecord`, and
            // later writes overwrite record 1. The layout is two booleans followed by one byte (3
            // bytes), so a reader must use the same order.
            if ((recordStore = RecordStore.openRecordStore("zsdhh_sms", true)).getNumRecords() == 0) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream;
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(cheatEnabled);
                dataOutputStream.writeBoolean(GameCanvas.specialItemBought);
                dataOutputStream.writeByte(GameCanvas.saveSlot);
                final byte[] byteArray;
                recordStore.addRecord(byteArray = byteArrayOutputStream.toByteArray(), 0, byteArray.length);
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            else {
                final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream2;
                (dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2)).writeBoolean(cheatEnabled);
                dataOutputStream2.writeBoolean(GameCanvas.specialItemBought);
                dataOutputStream2.writeByte(GameCanvas.saveSlot);
                final byte[] byteArray2;
                recordStore.setRecord(1, byteArray2 = byteArrayOutputStream2.toByteArray(), 0, byteArray2.length);
                dataOutputStream2.close();
                byteArrayOutputStream2.close();
            }
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }

    private void handleInput() {
        if (!this.dialogOpen) {
            if (Resources.isUpPressed()) {
                // In detail mode the cursor covers indices 0 to 9 in rows of 4. Indices 0 to 8 are
                // `equipSlots`, and 9 is the extra top item. Up moves back one row and is undone
                // if it would go below 0.
                if (this.detailMode) {
                    this.cursorIndex2 -= 4;
                    if (this.cursorIndex2 < 0) {
                        this.cursorIndex2 += 4;
                        return;
                    }
                    this.updateDescription();
                    return;
                }
                else {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = this.shopItemNames.length - 1;
                        return;
                    }
                }
            }
            else if (Resources.isDownPressed()) {
                if (this.detailMode) {
                    // Down is undone when it would reach 10 or more. For example, 6 + 4 = 10 is
                    // reverted, which leaves row 2 holding only 8 and 9.
                    this.cursorIndex2 = this.cursorIndex2 + 4;
                    if (this.cursorIndex2 >= 10) {
                        this.cursorIndex2 -= 4;
                        return;
                    }
                    this.updateDescription();
                    return;
                }
                else {
                    ++this.menuIndex;
                    if (this.menuIndex > this.shopItemNames.length - 1) {
                        this.menuIndex = 0;
                        return;
                    }
                }
            }
            else if (Resources.isLeftPressed()) {
                // Left stops at column 0 instead of wrapping to the previous row.
                if (this.detailMode && this.cursorIndex2 % 4 != 0) {
                    --this.cursorIndex2;
                    this.updateDescription();
                    return;
                }
            }
            else if (Resources.isRightPressed()) {
                if (this.detailMode) {
                    ++this.cursorIndex2;
                    //检查游标索引
                    if (this.cursorIndex2%4 != 0 && cursorIndex2<=9) {
                        this.updateDescription();
                        return;
                    }
                    --this.cursorIndex2;
                    return;
                }
            }
            else if (Resources.isFirePressed()) {
                if (this.detailMode) {
                    switch (this.menuIndex) {
                        case 0: {
                            this.dialogOpen = true;
                            this.buttonCursor = 0;
                            // Index 9 has no `equipSlots` entry, so its price is fixed at 10000,
                            // the same value `updateDescription` shows.
                            if (this.cursorIndex2 < 9) {
                                this.currentStone = null;
                                this.currentStone = equipSlots[this.cursorIndex2];
                                this.unitPrice = this.currentStone.price;
                            }
                            else {
                                this.unitPrice = 10000;
                            }
                            this.buyCount = 1;
                            // Integer division gives the most units the current money can pay for,
                            // for example 2500 / 1000 = 2.
                            this.maxAffordable = this.player.inventory.money / this.unitPrice;
                            this.buttonLabels[0] = "\u8d2d\u4e70";
                            this.buttonLabels[1] = "\u53d6\u6d88";
                            this.buttonCount = 2;

                            this.actorY = this.font.stringWidth(this.buttonLabels[0]) + 3 + 3;
                            return;
                        }
                        default:
                            return;
                    }
                }
                else {
                    switch (this.menuIndex) {
                        case 0: {//装备
                            this.dialogOpen = false;
                            this.detailMode = true;
                            this.cursorIndex2 = 0;
                            this.updateDescription();
                            this.buyCount = 1;
                            return;
                        }
                        case 1: {
                            if (!specialItemBought) {
                                // The chosen option is recorded before leaving, because
                                // `applyPurchase` switches on it after the callback. Option 1 is
                                // allowed only once, since `specialItemBought` is persisted by
                                // `saveSettings`.
                                this.initState = this.menuIndex;
                                this.exitShop();
                                return;
                            }
                            //已买过不能再买
                            this.queueMessage("\u5df2\u7ecf\u8d2d\u4e70", 1000, (byte)1);
                            return;
                        }
                        case 2: {
                            // Option 2 is refused from level 95 up, because it adds 5 levels and
                            // `applyPurchase` caps the level at 99.
                            if (this.player.level < 95) {
                                this.initState = this.menuIndex;
                                this.exitShop();
                                return;
                            }
                            //提示文字
                            this.queueMessage("\u5927\u4fa0\u4f60\u5df2\u7ecf\u5f88\u5f3a\u529b\u4e86\uff0c\u8d2d\u4e70\u5931\u8d25\u3002", 0, (byte)1);
                            return;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            this.initState = this.menuIndex;
                            this.exitShop();
                            return;
                        }
                        default:
                            return;
                    }
                }
            }
            else if (Resources.isKeyPressed(10, true)) {

                // Key 10 leaves the grid if it is open. Otherwise it leaves the shop menu by
                // switching to screen state 12.
                if (!this.detailMode) {
                    this.screenState = 12;
                    this.menuIndex = 0;
                    return;
                }
                this.detailMode = false;
            }
            return;
        }
        // With the dialog open, up and down wrap around the `buttonCount` buttons.
        if (Resources.isUpPressed()) {
            --this.buttonCursor;
            if (this.buttonCursor < 0) {
                this.buttonCursor = this.buttonCount - 1;
            }
        }
        else if (Resources.isDownPressed()) {
            ++this.buttonCursor;
            if (this.buttonCursor > this.buttonCount - 1) {
                this.buttonCursor = 0;
            }
        }
        else if (Resources.isLeftPressed()) {
            --this.buyCount;
            // The quantity never goes below 1. Right has no upper bound here, so affordability is
            // only checked at confirm time.
            if (this.buyCount <= 0) {
                this.buyCount = 1;
            }
        }
        else if (Resources.isRightPressed()) {
            ++this.buyCount;
        }
        else if (Resources.isFirePressed()) {
            this.dialogOpen = false;
            // Only the first button buys. Fire always closes the dialog, whichever button is
            // selected.
            if (this.buttonCursor == 0 && this.buyCount > 0) {
                final int n;
                if (this.player.inventory.money >= (n = this.unitPrice * this.buyCount)) {
                    // Money is deducted only after the inventory accepts the items. If `addItems`
                    // returns false, nothing is charged.
                    if (this.player.inventory.addItems(this.currentStone, this.buyCount)) {
                        this.player.inventory.addMoney(0 - n);
                        this.completePurchase(this.currentStone, this.buyCount, true);
                        return;
                    }
                    return;
                }
                else {
                    this.queueMessage("\u91d1\u94b1\u4e0d\u8db3", 0, (byte)1);
                    // When money is short, `confirmPending` is set only if `cheatEnabled` has
                    // already been turned on by option 0.
                    if (GameCanvas.cheatEnabled) {
                        this.confirmPending = true;
                        return;
                    }
                    return;
                }
            }
        }
        else if (Resources.isKeyPressed(10, true)) {
            if (this.confirmMode) {
                this.confirmMode = false;
                this.screenState = this.lastScreenState;
                this.buttonCursor = 0;
            }
            this.dialogOpen = false;
        }
    }

    private void exitShop() {
        this.callback.perform();
        GameCanvas.exitRequested2 = true;
        // The music player is released only when volume is non-zero. With volume 0 it is left as
        // is.
        if (this.volumeIndex != 0 && GameCanvas.musicPlayer != null) {
            GameCanvas.musicPlayer.close();
            GameCanvas.musicPlayer = null;
        }
    }

    public final void applyPurchase() {
        switch (GameCanvas.initState) {
            case 0: {
                GameCanvas.cheatEnabled = true;
                this.player.inventory.addMoney(10000);
                GameCanvas.saveSettings();
                return;
            }
            case 1: {
                GameCanvas.specialItemBought = true;
                GameCanvas.saveSettings();
                return;
            }
            case 2: {
                final Player target = this.player;
                target.level += 5;
                target.attack += 5;
                target.maxHp += 25;
                // The level is clamped to 99. The level-up text and flag are shown only when the
                // new level is below the cap. For example, 90 becomes 95 and shows the text, while
                // 94 becomes 99 silently.
                if (target.level >= 99) {
                    target.level = 99;
                    target.updateStats();
                    target.refresh(true);
                }
                else {
                    target.updateStats();
                    target.refresh(true);
                    final StringBuffer sb;
                    (sb = new StringBuffer("\u7b49\u7ea7\u63d0\u5347\u4e3a")).append(target.level);
                    GameCanvas.instance.showText(sb.toString());
                    target.levelUpFlag = true;
                    target.levelUpTimer = 0;
                }
                this.player.inventory.addItem(new Gem2(2, 4, 1));
                this.player.inventory.addGem(new Gem(1, 1));
                return;
            }
            case 3: {
                this.player.inventory.addMoney(20000);
                this.player.inventory.addItem(new Gem2(2, 4, 1));
                return;
            }
            case 4: {
                this.player.inventory.addItem(new Gem2(2, 4, 3));
                this.player.inventory.addGem(new Gem(1, 1));
                return;
            }
            case 5: {
                this.player.attack += 10;
                this.player.inventory.addItem(new Gem2(2, 4, 1));
                this.player.inventory.addGem(new Gem(1, 1));
                break;
            }
            default: {
            }
        }
    }

    private void drawShop(final Graphics graphics) {
        DrawUtil.resetClip(graphics, 320, 240);
        DrawUtil.drawFrame(graphics, 72, 20, 176, 208);
        if (this.detailMode) {
            this.drawDetailTabs(graphics);
            return;
        }
        this.drawMainMenu(graphics);
    }

    //绘制装备购买界面
    private void drawDetailTabs(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 240 - 2 * this.fontHeight, 320, this.fontHeight << 1);

        g.setColor(-1);
        g.drawString("\u8d2d\u4e70", 0, 237, 36);
        g.drawString("\u8fd4\u56de", 320, 237, 40);

        this.digitRenderer.draw(g, 24, 154, 120);

        DrawUtil.resetClip(g, 320, 240);

        int ox = this.originX+32;
        int oy = this.originY+52;
        // The grid is 4 columns, 32 px apart, with rows 25 px apart. Each icon is a 16x16 cell
        // picked from the strip at x = `iconIndex` * 16.
        for (int i=0;i<9;i++){
            this.drawClipped(g, this.player.itemIcons, ox+ (i%4<<5), oy+ 25*(i>>2), equipSlots[i].iconIndex<<4, 0, 16, 16);
        }
        //多出的一格代表顶级装备
        this.drawClipped(g, this.accessoryIcons, ox+32, oy+50, 1, 0, 16, 16);
        this.drawMoney(g, 160, this.originY + 174);
        if (this.tooltip != null) {
            this.tooltip.draw(g, this.popupX, this.popupY);
        }

        DrawUtil.resetClip(g, 320, 240);

        //绘制光标
        g.drawImage(this.cursorImage, ox+ (this.cursorIndex2%4<<5) - 5, oy+this.cursorIndex2/4*25- 5, 0);

        //绘制购买菜单
        if (this.dialogOpen) {
            final int lineHeight = 4 + this.fontHeight;
            // The total is `unitPrice * buyCount`, the same product that `handleInput` checks
            // against money, so the box shows exactly what a confirm would charge.
            final String totalText = new StringBuffer().append("\u603b\u4ef7\uff1a").append(this.unitPrice * this.buyCount).toString();
            final String countText = new StringBuffer().append("\u6570\u91cf\uff1a").append(this.buyCount).toString();
            // Shift binds looser than minus, so this is (320 - width) / 2. For example, a 100 px
            // string starts at x 110.
            final int totalX = 320 - this.font.stringWidth(totalText) >> 1;
            final int countX = 320 - this.font.stringWidth(countText) >> 1;
            final int boxWidth = this.font.stringWidth(totalText) + 30;
            final int boxX = 320 - boxWidth >> 1;
            // The box is two lines tall but is centred as if four lines tall, which leaves room
            // for the button column drawn below it.
            final int boxY = 240 - (lineHeight << 2) >> 1;
            this.drawDialogBox(g, boxX, boxY, boxWidth, lineHeight << 1);
            g.setClip(boxX, boxY, boxWidth, lineHeight << 1);
            final int textY = boxY + (lineHeight - this.font.getHeight() >> 1);
            DrawUtil.drawText(g, totalText, totalX, textY, 15460705, 0);
            DrawUtil.drawText(g, countText, countX, textY + lineHeight, -1, -1);
            // Button width comes from `actorY`, which `handleInput` sets to the first label's
            // width plus 6 px of padding.
            this.drawTipBox(g, this.actorY + 16, lineHeight, 320 - this.actorY - 10 >> 1, boxY + (lineHeight << 1) + 5, this.buttonCursor, 16711680, -1, -1);
            // The arrow x offsets cycle through 0 to 2 px with `frameTick`, so both arrows beside
            // the count move each frame.
            DrawUtil.drawRegion(g, this.buttonImages[0], 0, 0, this.buttonImages[0].getWidth(), this.buttonImages[0].getHeight(), 2, (320 + this.font.stringWidth(countText) >> 1) + 3 + DrawUtil.frameTick % 3, textY + lineHeight + 7);
            DrawUtil.drawRegion(g, this.buttonImages[0], 0, 0, this.buttonImages[0].getWidth(), this.buttonImages[0].getHeight(), 0, countX - this.buttonImages[0].getWidth() - 3 - DrawUtil.frameTick % 3, textY + lineHeight + 7);
        }

    }

    /**
     * 绘制商店主界面
     */
    private void drawMainMenu(Graphics g) {
        int cellW = this.chineseCharWidth * 5;
        int rowH = this.fontHeight + 6;
        // Rows are spread evenly over the 208 px frame. For example, 6 items give 208 / 7 = 29 px
        // per row.
        int rowGap = 208 / (this.shopItemNames.length + 1);
        int startX = 320 - cellW >> 1;
        int startY = rowGap + 16;

        for (int i = 0; i < this.shopItemNames.length; i++) {
            DrawUtil.drawFrame(g, startX, startY + rowGap * i, cellW, rowH);
            g.setColor(this.menuIndex == i ? 0x37B5E9 : 0xFFFFFF);
            g.drawString(this.shopItemNames[i], 160, startY + rowGap * i + 2, 17);
        }

        g.setColor(0xFFFFFF);
        g.drawString("\u786e\u5b9a", 37, 258, 36);
        g.drawString("\u8fd4\u56de", 202, 258, 40);
    }

    private void updateDescription() {
        this.popupWidth = 136;
        this.popupHeight = 40;
        this.popupX = this.originX + 24;
        this.popupY = this.originY + 110 + 16;
        String details;
        // The tooltip is rebuilt on every cursor move. Index 9 uses `Gem` entry 1 and the fixed
        // 10000 price.
        if (this.cursorIndex2 < 9) {
            this.currentStone = null;
            this.currentStone = GameCanvas.equipSlots[this.cursorIndex2];
            this.itemName = this.currentStone.getName();
            details = new StringBuffer().append(this.currentStone.description).append("\n").append("\u4ef7\u683c:").append(this.currentStone.price).toString();
        }else{
            //顶级装备
            this.itemName = Gem.names[1];
            details = new StringBuffer().append(Gem.descriptions[1]).append("\n").append("\u4ef7\u683c:").append(10000).toString();
        }
        this.tooltip = new MessagePanel(new StringBuffer().append(this.itemName).append("\n").append(details).toString(), this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
    }

    static byte getScreenState(final GameCanvas gameCanvas) {
        return gameCanvas.screenState;
    }

    static int getCounter(final GameCanvas gameCanvas) {
        return gameCanvas.counter;
    }

    /**
     * Returns the value before incrementing.
     */
    static int nextCounter(final GameCanvas gameCanvas) {
        return gameCanvas.counter++;
    }

    static boolean isBusy(final GameCanvas gameCanvas) {
        return gameCanvas.busy;
    }
}
