package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Key handling for the in-game menu pages and layout of the detail tip.
// The other members of this class are declared in its other parts.
public final class GameScreen
extends FullCanvas
implements GameListener,
Runnable {
    public static GameScreen instance;
    private Thread thread;
    private final Font font = Device.font;
    private final int fontHeight = font.getHeight();
    private byte state;
    private byte prevState;
    private byte menuIndex;
    private Image backBuffer;
    private Panel dialog;
    private int dialogIndex;
    private Image frameImage;
    private boolean paused;
    private String archiveName;
    byte mode;
    private int scrollX2;
    private Actor[] actors;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Index of the current menu page, 0..6. handleKeys branches on it.
     */
    private byte bgmTrack;
    private byte cursorRow;
    private byte equipType;
    private byte cellIndex;
    /**
     * On page 2 this is the cursor cell 0..19 within a bag page; on page 1 it is the index into
     * bagItems.
     */
    private int bossHp;
    /**
     * True while the page 2 cursor sits on the page selector rather than in the grid.
     */
    private boolean bossVisible;
    private int pageRow;
    private int groupIndex;
    private byte shopSub;
    /**
     * Shortcut bank, 0 or 1. It adds 4 times its value to the slot number.
     */
    private int badgeTimer;
    private byte cursorStyle;
    private int rewardIndex;
    private int actionCursor;
    private int tipX;
    private int tipY;
    private int tipWidth;
    private int tipHeight;
    /**
     * False while keys move across the page tabs, and true once a page has been entered.
     */
    private boolean cursorVisible;
    private boolean menuOpen;
    /**
     * True on pages 2 and 3 while a shortcut slot is being chosen.
     */
    private boolean closing;
    private byte subMode;
    private String itemName;
    private Panel overlay;
    private Unit[] equippedItems;
    private int rewardCount;
    private final int originX;
    private final int originY;
    private final int panelWidth;
    private final int screenHeight;
    private byte buttonCount;
    private Vector bagItems;
    private byte armorType;
    private int chapter;
    public Battle player;
    private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private int animTick;
    private int bagCount;
    private int bagScrollStart;
    private boolean inDetail;
    private int detailMax;
    private int bonusPoints;
    private int actionSlot;
    private int actionRow;
    private int actionTick;
    private int actionCol;
    private int actionMode;
    private boolean animating;
    private int actionCount;
    private Vector detailList;
    private int detailIndex;
    private int optionY;

    // Dispatches key presses to the currently selected menu page.
    private void handleKeys() {
        // With the cursor hidden, keys act on the page tabs. Left and Right cycle bgmTrack through
        // pages 0..6, Down enters the current page and sets its starting cursor, and key 10 calls
        // resetState.
        if (!this.cursorVisible) {
            if (Device.keyLeft()) {
                --this.bgmTrack;
                if (this.bgmTrack < 0) {
                    this.bgmTrack = (byte)6;
                    return;
                }
            } else if (Device.keyRight()) {
                ++this.bgmTrack;
                if (this.bgmTrack > 6) {
                    this.bgmTrack = (byte)0;
                    return;
                }
            } else {
                if (Device.keyDown()) {
                    this.cursorVisible = true;
                    // Each page resets its own cursor fields on entry. Pages 2 and 5 hide the
                    // cursor again and show a message when they have nothing to list.
                    switch (this.bgmTrack) {
                        case 0 : {
                            this.equipType = (byte)0;
                            this.initDescription();
                            return;
                        }
                        case 1 : {
                            this.cellIndex = (byte)0;
                            this.subMode = (byte)0;
                            this.buildEquippedTip();
                            return;
                        }
                        case 2 : {
                            if (this.player.bag.count() > 0) {
                                this.bossHp = 0;
                                this.pageRow = 0;
                                this.bossVisible = false;
                                this.showItemTip(this.player.bag.items);
                                this.closing = false;
                                this.armorType = (byte)0;
                                return;
                            }
                            this.cursorVisible = false;
                            this.addMessage("\u6682\u65e0\u7269\u54c1\uff01", 0, (byte)1);
                            return;
                        }
                        case 3 : {
                            this.groupIndex = 0;
                            this.cursorStyle = (byte)0;
                            this.armorType = (byte)0;
                            this.overlay = null;
                            return;
                        }
                        case 4 : {
                            this.actionRow = 0;
                            this.actionCol = 0;
                            this.actionSlot = 0;
                            this.actionMode = 0;
                            this.animating = false;
                            // actionCount comes from the player's role type and is the upper bound
                            // for actionSlot on this page.
                            this.actionCount = GameData.actionCount(this.player.roleType);
                            this.actionTick = 0;
                            return;
                        }
                        case 5 : {
                            this.rewardCount = this.countEquippedSlots();
                            this.rewardIndex = 0;
                            this.optionY = 0;
                            if (this.rewardCount > 0) {
                                // rewardCount bounds rewardIndex, and equippedItems is only read
                                // here when rewardCount is above 0.
                                this.setActorLevel(this.equippedItems[this.rewardIndex].id, this.equippedItems[this.rewardIndex].level);
                                return;
                            }
                            this.cursorVisible = false;
                            this.addMessage("\u6682\u65e0\u4efb\u52a1\uff01", 0, (byte)1);
                            return;
                        }
                        case 6 : {
                            this.cursorRow = (byte)0;
                            break;
                        }
                        default : {
                            break;
                        }
                    }
                    return;
                }
                if (Device.keyPressed(10, true)) {
                    this.resetState();
                    return;
                }
            }
        } else if (Device.keyUp()) {
            if (!this.menuOpen) {
                switch (this.bgmTrack) {
                    case 0 : {
                        // equipType wraps through 0..3, and the description is rebuilt on every
                        // move.
                        this.equipType = --this.equipType < 0 ? (byte)3 : this.equipType;
                        this.initDescription();
                        return;
                    }
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                // cellIndex is a grid of two rows of three, indexed row*3+col. Up
                                // switches the row and keeps the column, so 1 goes to -2 and then
                                // to 4.
                                this.cellIndex = (byte)(this.cellIndex - 3);
                                if (this.cellIndex < 0) {
                                    this.cellIndex = (byte)(this.cellIndex + 6);
                                }
                                this.buildEquippedTip();
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                    }
                    case 2 : {
                        if (!this.inDetail && !this.closing) {
                            if (!this.bossVisible) {
                                // Up moves one row of four cells. Leaving the top row puts the
                                // cursor on the page selector (bossVisible true) and drops the tip
                                // overlay.
                                this.bossHp -= 4;
                                if (this.bossHp < 0) {
                                    this.bossVisible = true;
                                    this.overlay = null;
                                }
                            } else {
                                // On the page selector, Up re-enters the grid at cell 0 unless
                                // isPageOutOfRange(false) reports true; then the cursor stays and
                                // a message is shown.
                                if (this.isPageOutOfRange(false)) {
                                    this.showNoEquipMessage();
                                    return;
                                }
                                this.bossVisible = false;
                                this.bossHp = 0;
                            }
                            if (!this.bossVisible) {
                                this.showItemTip(this.player.bag.items);
                                return;
                            }
                        }
                        break;
                    }
                    case 3 : {
                        this.overlay = null;
                        if (!this.closing) {
                            // cursorStyle 0 is the group row and 1 is the skill grid of two rows
                            // of three in shopSub. Up from the group row enters the bottom grid
                            // row at cell 3. Up from the top grid row returns to the group row.
                            switch (this.cursorStyle) {
                                case 0: {
                                    this.cursorStyle = (byte)1;
                                    this.shopSub = (byte)3;
                                    break;
                                }
                                case 1: {
                                    this.shopSub = (byte)(this.shopSub - 3);
                                    if (this.shopSub < 0) {
                                        this.shopSub = (byte)0;
                                        this.cursorStyle = (byte)0;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (this.cursorStyle == 1) {
                                this.buildGemTip();
                                return;
                            }
                        }
                        break;
                    }
                    case 4 :
                    case 5 : {
                        return;
                    }
                    case 6 : {
                        // cursorRow wraps through the four entries 0..3 of this page.
                        this.cursorRow = --this.cursorRow < 0 ? (byte)3 : this.cursorRow;
                        break;
                    }
                    default : {
                        break;
                    }
                }
                return;
            }
            // While a menu is open, Up and Down move actionCursor through 0..buttonCount-1 with
            // wraparound. Left and Right do nothing.
            --this.actionCursor;
            if (this.actionCursor < 0) {
                this.actionCursor = this.buttonCount - 1;
                return;
            }
        } else if (Device.keyDown()) {
            if (!this.menuOpen) {
                switch (this.bgmTrack) {
                    case 0 : {
                        this.equipType = ++this.equipType > 3 ? (byte)0 : this.equipType;
                        this.initDescription();
                        return;
                    }
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                // Down switches the row and keeps the column, so 4 goes to 7 and
                                // then to 1.
                                this.cellIndex = (byte)(this.cellIndex + 3);
                                if (this.cellIndex > 5) {
                                    this.cellIndex = (byte)(this.cellIndex - 6);
                                }
                                this.buildEquippedTip();
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                    }
                    case 2 : {
                        if (!this.inDetail && !this.closing) {
                            if (!this.bossVisible) {
                                this.bossHp += 4;
                                // Down moves one row of four cells. Past index 19, or when
                                // isPageEnd(false) reports true, the cursor moves onto the page
                                // selector instead.
                                if (this.bossHp > 19 || this.isPageEnd(false)) {
                                    this.bossVisible = true;
                                    this.overlay = null;
                                }
                            } else {
                                // Same rule as Up: Down re-enters at cell 0 unless
                                // isPageOutOfRange(false) reports true.
                                if (this.isPageOutOfRange(false)) {
                                    this.showNoEquipMessage();
                                    return;
                                }
                                this.bossVisible = false;
                                this.bossHp = 0;
                            }
                            if (!this.bossVisible) {
                                this.showItemTip(this.player.bag.items);
                                return;
                            }
                        }
                        break;
                    }
                    case 3 : {
                        this.overlay = null;
                        if (!this.closing) {
                            // Down from the group row enters the grid at cell 0. Down from the
                            // bottom grid row returns to the group row.
                            switch (this.cursorStyle) {
                                case 0: {
                                    this.cursorStyle = (byte)1;
                                    this.shopSub = (byte)0;
                                    break;
                                }
                                case 1: {
                                    this.shopSub = (byte)(this.shopSub + 3);
                                    if (this.shopSub > 5) {
                                        this.shopSub = (byte)0;
                                        this.cursorStyle = (byte)0;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (this.cursorStyle == 1) {
                                this.buildGemTip();
                                return;
                            }
                        }
                        break;
                    }
                    case 4 :
                    case 5 : {
                        return;
                    }
                    case 6 : {
                        this.cursorRow = ++this.cursorRow > 3 ? (byte)0 : this.cursorRow;
                        break;
                    }
                    default : {
                        break;
                    }
                }
                return;
            }
            ++this.actionCursor;
            if (this.actionCursor > this.buttonCount - 1) {
                this.actionCursor = 0;
                return;
            }
        } else {
            if (Device.keyLeft()) {
                if (this.menuOpen) {
                    return;
                }
                switch (this.bgmTrack) {
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                --this.cellIndex;
                                // Left wraps within the row, so 0 goes to 2 and 3 goes to 5. The
                                // check for 2 catches stepping off the start of the second row.
                                if (this.cellIndex < 0 || this.cellIndex == 2) {
                                    this.cellIndex = (byte)(this.cellIndex + 3);
                                }
                                this.buildEquippedTip();
                                return;
                            }
                            case 1 : {
                                // On the bag list the index stays within 0..bagCount-1. Left stops
                                // at 0 and Right stops at the last entry; neither wraps.
                                if (this.bossHp > 0) {
                                    --this.bossHp;
                                }
                                if (this.bossHp == this.bagCount) {
                                    this.bossHp = 0;
                                }
                                // Keeps the selected entry inside a six-line window. With 10
                                // entries, index 5 starts the window at 3, and index 6 or more
                                // pins it at 4 so the last six show. Lists of six or fewer never
                                // scroll.
                                this.bagScrollStart = this.bagCount <= 6 ? 0 : (this.bossHp < 3 ? 0 : (this.bossHp >= this.bagCount - 3 - 1 ? this.bagCount - 6 : this.bossHp - 2));
                                this.showItemTip(this.bagItems);
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                    }
                    case 2 : {
                        // While the detail is open, Left and Right cycle bonusPoints through
                        // 0..detailMax.
                        if (this.inDetail) {
                            --this.bonusPoints;
                            if (this.bonusPoints < 0) {
                                this.bonusPoints = this.detailMax;
                                return;
                            }
                            break;
                        }
                        if (!this.closing) {
                            if (!this.bossVisible) {
                                --this.bossHp;
                                // Leaving the first column (index below 0 or remainder 3) wraps to
                                // the last column of the same row. It then steps back while
                                // isPageEnd(false) reports true. For example, 4 goes to 3, becomes
                                // 7, and if isPageEnd(false) holds for 7 and 6, it ends at 5.
                                if (this.bossHp < 0 || this.bossHp % 4 == 3) {
                                    this.bossHp += 4;
                                    while (this.isPageEnd(false)) {
                                        --this.bossHp;
                                    }
                                }
                                this.showItemTip(this.player.bag.items);
                                return;
                            }
                            // The page selector cycles pageRow through 0..5, which gives six pages
                            // of 20 cells.
                            --this.pageRow;
                            if (this.pageRow < 0) {
                                this.pageRow = 5;
                                return;
                            }
                            break;
                        }
                        // While a shortcut slot is being chosen, Left and Right cycle armorType
                        // through columns 0..3.
                        --this.armorType;
                        if (this.armorType < 0) {
                            this.armorType = (byte)3;
                            return;
                        }
                        break;
                    }
                    case 3 : {
                        this.overlay = null;
                        if (this.closing) {
                            --this.armorType;
                            if (this.armorType < 0) {
                                this.armorType = (byte)3;
                                return;
                            }
                            break;
                        }
                        switch (this.cursorStyle) {
                            case 0: {
                                --this.groupIndex;
                                if (this.groupIndex < 0) {
                                    this.groupIndex = 2;
                                }
                                break;
                            }
                            case 1: {
                                --this.shopSub;
                                // Left wraps inside each row of three, so 3 goes to 5 and 0 goes
                                // to 2.
                                if (this.shopSub == 2) {
                                    this.shopSub = (byte)5;
                                }
                                if (this.shopSub < 0) {
                                    this.shopSub = (byte)2;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (this.cursorStyle == 1) {
                            this.buildGemTip();
                            return;
                        }
                        break;
                    }
                    case 4 : {
                        // actionMode 0 picks one of two combo rows, 1 picks a slot below
                        // actionCount, and 2 picks one of six actions.
                        switch (this.actionMode) {
                            case 0 : {
                                if (--this.actionRow < 0) {
                                    this.actionRow = 1;
                                    return;
                                }
                                return;
                            }
                            case 1 : {
                                if (--this.actionSlot < 0) {
                                    this.actionSlot = this.actionCount - 1;
                                    return;
                                }
                                return;
                            }
                            case 2 : {
                                if (--this.actionCol < 0) {
                                    this.actionCol = 5;
                                }
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                    }
                    case 5 : {
                        this.optionY = 0;
                        --this.rewardIndex;
                        if (this.rewardIndex < 0) {
                            this.rewardIndex = this.rewardCount - 1;
                        }
                        this.setActorLevel(this.equippedItems[this.rewardIndex].id, this.equippedItems[this.rewardIndex].level);
                        break;
                    }
                    default : {
                        break;
                    }
                }
                return;
            }
            if (Device.keyRight()) {
                if (this.menuOpen) {
                    return;
                }
                switch (this.bgmTrack) {
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                ++this.cellIndex;
                                // Right wraps within the row, so 2 goes to 0 and 5 goes to 3. The
                                // check for 3 catches stepping off the end of the first row.
                                if (this.cellIndex > 5 || this.cellIndex == 3) {
                                    this.cellIndex = (byte)(this.cellIndex - 3);
                                }
                                this.buildEquippedTip();
                                return;
                            }
                            case 1 : {
                                if (this.bossHp < this.bagCount - 1) {
                                    ++this.bossHp;
                                }
                                this.bagScrollStart = this.bagCount <= 6 ? 0 : (this.bossHp < 3 ? 0 : (this.bossHp >= this.bagCount - 3 - 1 ? this.bagCount - 6 : this.bossHp - 2));
                                this.showItemTip(this.bagItems);
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                    }
                    case 2 : {
                        if (this.inDetail) {
                            ++this.bonusPoints;
                            if (this.bonusPoints > this.detailMax) {
                                this.bonusPoints = 0;
                                return;
                            }
                            break;
                        }
                        if (!this.closing) {
                            if (!this.bossVisible) {
                                ++this.bossHp;
                                // Crossing the right edge (remainder 0) wraps back to the start of
                                // the row, so 3 goes to 4 and then to 0. Otherwise, if
                                // isPageEnd(false) reports true, the cursor also returns to the
                                // start of its row.
                                if (this.bossHp % 4 == 0) {
                                    this.bossHp -= 4;
                                } else if (this.isPageEnd(false)) {
                                    this.bossHp -= this.bossHp % 4;
                                }
                                this.showItemTip(this.player.bag.items);
                                return;
                            }
                            ++this.pageRow;
                            if (this.pageRow > 5) {
                                this.pageRow = 0;
                                return;
                            }
                            break;
                        }
                        ++this.armorType;
                        if (this.armorType > 3) {
                            this.armorType = (byte)0;
                            return;
                        }
                        break;
                    }
                    case 3 : {
                        this.overlay = null;
                        if (this.closing) {
                            ++this.armorType;
                            if (this.armorType > 3) {
                                this.armorType = (byte)0;
                                return;
                            }
                            break;
                        }
                        switch (this.cursorStyle) {
                            case 0: {
                                ++this.groupIndex;
                                if (this.groupIndex > 2) {
                                    this.groupIndex = 0;
                                }
                                break;
                            }
                            case 1: {
                                ++this.shopSub;
                                // Right wraps inside each row of three, so 2 goes to 0 and 5 goes
                                // to 3.
                                if (this.shopSub == 3) {
                                    this.shopSub = (byte)0;
                                }
                                if (this.shopSub > 5) {
                                    this.shopSub = (byte)3;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (this.cursorStyle == 1) {
                            this.buildGemTip();
                            return;
                        }
                        break;
                    }
                    case 4 : {
                        switch (this.actionMode) {
                            case 0 : {
                                if (++this.actionRow > 1) {
                                    this.actionRow = 0;
                                    return;
                                }
                                return;
                            }
                            case 1 : {
                                if (++this.actionSlot > this.actionCount - 1) {
                                    this.actionSlot = 0;
                                    return;
                                }
                                return;
                            }
                            case 2 : {
                                if (++this.actionCol > 5) {
                                    this.actionCol = 0;
                                }
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                    }
                    case 5 : {
                        this.optionY = 0;
                        ++this.rewardIndex;
                        if (this.rewardIndex > this.rewardCount - 1) {
                            this.rewardIndex = 0;
                        }
                        this.setActorLevel(this.equippedItems[this.rewardIndex].id, this.equippedItems[this.rewardIndex].level);
                        break;
                    }
                    default : {
                        break;
                    }
                }
                return;
            }
            if (Device.keyConfirm()) {
                switch (this.bgmTrack) {
                    case 0 : {
                        if (this.player.freePoints > 0) {}
                        this.player.freePoints -= 0;
                        // equipType picks the stat that gains 20: 0 power, 1 guard, 2 speed, 3
                        // spirit. refreshStats(false) runs after the change.
                        switch (this.equipType) {
                            case 0: {
                                this.player.power += 20;
                                break;
                            }
                            case 1: {
                                this.player.guard += 20;
                                break;
                            }
                            case 2: {
                                this.player.speed += 20;
                                break;
                            }
                            case 3: {
                                this.player.spirit += 20;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        this.player.refreshStats(false);
                        return;
                    }
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                // With the menu open, button 0 calls collectItems and button 1
                                // unequips the slot given by currentDirection(). The menu closes
                                // either way.
                                if (this.menuOpen) {
                                    switch (this.actionCursor) {
                                        case 0 : {
                                            this.collectItems();
                                            break;
                                        }
                                        case 1 : {
                                            this.player.equip(this.currentDirection(), null);
                                            this.buildEquippedTip();
                                            break;
                                        }
                                        default : {
                                            break;
                                        }
                                    }
                                    this.menuOpen = false;
                                    break;
                                }
                                this.setupMenu(null, (byte)2);
                                break;
                            }
                            case 1 : {
                                Entry entry = (Entry)this.bagItems.elementAt(this.bossHp);
                                // Equips the chosen entry into its own slotType, then returns to
                                // the grid with the list index and scroll reset. bossHp must be
                                // below bagItems.size().
                                this.player.equip(entry.data.slotType, entry);
                                this.buildEquippedTip();
                                this.subMode = (byte)0;
                                this.bagScrollStart = 0;
                                this.bossHp = 0;
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                        break;
                    }
                    case 2 : {
                        if (!this.bossVisible) {
                            if (!this.inDetail) {
                                if (this.menuOpen) {
                                    this.useSelectedItem(this.player.bag.items);
                                    return;
                                }
                                if (this.closing) {
                                    this.closing = false;
                                    // The bag is addressed as pages of 20 cells, so pageRow 1 with
                                    // bossHp 7 reads item 27. bossHp must point at an existing
                                    // item here, or elementAt throws.
                                    Item item = (Item)this.player.bag.items.elementAt(this.pageRow * 20 + this.bossHp);
                                    // The shortcut slot is armorType (column 0..3) plus badgeTimer
                                    // times 4, so the two banks cover slots 0 to 7. For example,
                                    // armorType 2 in bank 1 gives slot 6.
                                    int slot = this.armorType + (this.badgeTimer << 2);
                                    // clearSlot runs before the new id is written, so it still
                                    // sees what the slot held before.
                                    this.clearSlot(slot);
                                    this.player.slotIds[slot] = item.data.id;
                                    this.addItemCount(item);
                                    this.player.slotIsSkill[slot] = false;
                                    this.player.setItemSlot(slot, item.data.value);
                                    this.player.updateSlot(slot);
                                    return;
                                }
                                this.setupMenu(this.player.bag.items, (byte)3);
                                return;
                            }
                            this.inDetail = false;
                            // The sale passes bonusPoints times 3 and bonusPoints itself; with
                            // bonusPoints 2 that is 6 and 2.
                            this.player.bag.sell((Article)this.player.bag.items.elementAt(this.pageRow * 20 + this.bossHp), this.bonusPoints * 3, this.bonusPoints);
                            // Selling shrinks the list, so the cursor steps back until it lands on
                            // an existing item. If it runs below 0, the cursor goes to cell 0 of
                            // the previous page. With 21 items, selling item 20 on page 1 leaves
                            // the cursor at page 0, cell 0.
                            while (this.pageRow * 20 + this.bossHp > this.player.bag.items.size() - 1) {
                                --this.bossHp;
                            }
                            if (this.bossHp < 0) {
                                this.bossHp = 0;
                                --this.pageRow;
                                // A negative page means the bag is now empty, so the page is left
                                // and a message shown. pageRow goes back to 0 so later index math
                                // stays non-negative.
                                if (this.pageRow < 0) {
                                    this.overlay = null;
                                    this.cursorVisible = false;
                                    this.pageRow = 0;
                                    this.showNoEquipMessage();
                                }
                            }
                            this.showItemTip(this.player.bag.items);
                            return;
                        }
                        break;
                    }
                    case 3 : {
                        switch (this.cursorStyle) {
                            case 0 : {
                                break;
                            }
                            case 1 : {
                                if (!this.closing) {
                                    if (this.menuOpen) {
                                        this.handleUpgradeAction();
                                        break;
                                    }
                                    this.initUpgradeMenu();
                                    break;
                                }
                                // Skills are laid out six per group, so group 2, cell 4 reads
                                // Battle.skills[16].
                                int skillId = Battle.skills[this.groupIndex * 6 + this.shopSub].id;
                                int slot = this.armorType + (this.badgeTimer << 2);
                                this.clearSlot(slot);
                                this.player.slotIds[slot] = skillId;
                                this.player.slotIsSkill[slot] = true;
                                this.player.setSkillSlot(slot, this.player.slotIds[slot]);
                                this.player.updateSlot(slot);
                                this.closing = false;
                                this.buildGemTip();
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                        break;
                    }
                    case 4 : {
                        switch (this.actionMode) {
                            case 0 : {
                                if (this.menuOpen) {
                                    this.handleMenuAction();
                                    break;
                                }
                                this.openActionList();
                                break;
                            }
                            case 1 : {
                                this.actionMode = 2;
                                this.actionCol = 0;
                                break;
                            }
                            case 2 : {
                                // Combo slots fill from the left without gaps. A slot after the
                                // first can be set only when the slot before it is non-zero;
                                // otherwise a message is shown and nothing changes.
                                if (this.actionSlot > 0 && this.player.combos[this.actionRow].actions[this.actionSlot - 1] == 0) {
                                    this.addMessage("\u4e0d\u80fd\u6709\u7a7a\u7f3a\u52a8\u4f5c\u683c", 0, (byte)1);
                                    return;
                                }
                                // Actions are stored as 5 plus the column, so columns 0..5 write
                                // 5..10. The mode then drops back to slot selection, and the combo
                                // is applied after the write so the profile gets the new action.
                                this.player.combos[this.actionRow].actions[this.actionSlot] = 5 + this.actionCol;
                                this.actionMode = 1;
                                this.player.combos[this.actionRow].apply(this.player.profile);
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                        break;
                    }
                    case 5 : {
                        return;
                    }
                    case 6 : {
                        switch (this.cursorRow) {
                            case 0 : {
                                this.showRecordTitle("ZS_recordTitle");
                                this.cursorVisible = false;
                                // prevState keeps the current state so the opened screen can
                                // return to it.
                                this.prevState = this.state;
                                this.state = 8;
                                this.dialogIndex = 1;
                                return;
                            }
                            case 1 : {
                                // The help panel is 20 pixels narrower and 40 pixels shorter than
                                // the panel area.
                                this.dialog = new Panel(" \n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u4eba\u7269\u79fb\u52a8\uff1a\u5bfc\u822a\u952e \u53ca 2,4,6,8\u952e \n\u7cfb\u7edf\u83dc\u5355\u53ca\u786e\u5b9a\uff1a\u5de6\u8f6f\u952e\n \u53d6\u6d88\uff1a\u53f3\u8f6f\u952e\n\u653b\u51fb\uff1a\u6570\u5b57\u952e5\n\n\u6280\u80fd\u53ca\u7269\u54c1\u5feb\u6377\u952e\uff1a1\u30013\u30017\u30019\n\u5f00\u542f\u5c0f\u5730\u56fe\uff1a0\n\u5207\u6362\u653b\u51fb\u7ec4\u5408\uff1a*\u952e\n\u5207\u6362\u6280\u80fd\u9875\uff1a#\u952e",
                                        this.panelWidth - 20, this.screenHeight - 40, this.font.getHeight() / 10, this.font.getHeight(), this.font);
                                this.prevState = this.state;
                                this.state = 1;
                                return;
                            }
                            case 2 : {
                                this.prevState = this.state;
                                this.state = 3;
                                return;
                            }
                            case 3 : {
                                this.cursorVisible = false;
                                this.loadStartImages();
                                this.releaseResources();
                                break;
                            }
                            default : {
                                break;
                            }
                        }
                        break;
                    }
                    default : {
                        break;
                    }
                }
                return;
            }
            if (Device.keyPressed(10, true)) {
                // Key 10 backs out one layer per press: first the detail, then the menu, then slot
                // choice. Only after that does it leave the page and hide the cursor.
                switch (this.bgmTrack) {
                    case 0 : {
                        this.overlay = null;
                        this.equipType = (byte)0;
                        this.cursorVisible = false;
                        return;
                    }
                    case 1 : {
                        switch (this.subMode) {
                            case 1 : {
                                this.bossHp = 0;
                                this.bagScrollStart = 0;
                                this.subMode = (byte)0;
                                this.buildEquippedTip();
                                return;
                            }
                            default : {
                                if (this.menuOpen) {
                                    this.menuOpen = false;
                                    return;
                                }
                                this.overlay = null;
                                this.cursorVisible = false;
                                return;
                            }
                        }
                    }
                    case 2 : {
                        if (this.inDetail) {
                            this.inDetail = false;
                            return;
                        }
                        if (this.menuOpen) {
                            this.menuOpen = false;
                            return;
                        }
                        if (this.closing) {
                            this.closing = false;
                            return;
                        }
                        this.overlay = null;
                        this.cursorVisible = false;
                        this.bossHp = 0;
                        this.pageRow = 0;
                        return;
                    }
                    case 3 : {
                        if (this.menuOpen) {
                            this.menuOpen = false;
                            return;
                        }
                        if (this.closing) {
                            this.closing = false;
                            this.buildGemTip();
                            return;
                        }
                        this.cursorVisible = false;
                        this.overlay = null;
                        this.shopSub = (byte)0;
                        this.cursorStyle = (byte)0;
                        this.groupIndex = 0;
                        return;
                    }
                    case 4 : {
                        this.overlay = null;
                        this.animating = false;
                        if (this.menuOpen) {
                            this.menuOpen = false;
                            this.actionCursor = 0;
                            return;
                        }
                        // Back steps actionMode from 2 to 1 to 0 before it leaves the page.
                        if (this.actionMode == 1) {
                            this.actionMode = 0;
                            this.actionSlot = 0;
                            return;
                        }
                        if (this.actionMode == 2) {
                            this.actionMode = 1;
                            this.actionCol = 0;
                            return;
                        }
                        this.cursorVisible = false;
                        this.actionRow = 0;
                        this.actionMode = 0;
                        return;
                    }
                    case 5 : {
                        this.cursorVisible = false;
                        this.rewardIndex = 0;
                        this.overlay = null;
                        this.optionY = 0;
                        return;
                    }
                    case 6 : {
                        this.cursorRow = (byte)0;
                        this.cursorVisible = false;
                        break;
                    }
                    default : {
                        break;
                    }
                }
                return;
            }
            // Key 21 switches the shortcut bank between 0 and 1 on pages 2 and 3, and puts the
            // slot column back to 0.
            if (Device.keyPressed(21, true)) {
                if (this.bgmTrack == 3) {
                    ++this.badgeTimer;
                    if (this.badgeTimer > 1) {
                        this.badgeTimer = 0;
                    }
                    this.armorType = (byte)0;
                }
                if (this.bgmTrack == 2) {
                    ++this.badgeTimer;
                    if (this.badgeTimer > 1) {
                        this.badgeTimer = 0;
                    }
                    this.armorType = (byte)0;
                }
            }
        }
    }

    // Lays out the tip panel for the selected entry of the detail list.
    private void refreshDetail() {
        // The tip has a fixed size and is rebuilt from the current detailIndex on every call.
        this.tipWidth = 136;
        this.tipHeight = 44;
        this.tipX = this.originX + 22;
        // Entries from index 10 on put the tip 50 pixels higher than earlier entries.
        this.tipY = this.detailIndex < 10 ? this.originY + 130 : this.originY + 80;
        // detailIndex must be a valid index into detailList, or elementAt throws.
        Article article = (Article)this.detailList.elementAt(this.detailIndex);
        this.itemName = article.name;
        // The tip text is the name, a line break, then the description.
        this.overlay = new Panel(new StringBuffer().append(this.itemName).append("\n").append(article.description).toString(), this.tipWidth, this.tipHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
    }

}
