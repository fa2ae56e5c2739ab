package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. These handlers drive the socketing, enhancement and shop screens, each built
 * from a slot grid, a row of page tabs and a small confirm menu.
 */
public final class GameScreen extends FullCanvas implements GameListener, Runnable {

    public static GameScreen instance;
    private Thread gameThread;
    private final Font font = Keys.font;
    private final int fontHeight = font.getHeight();
    private byte state;
    private byte prevState;
    private byte menuIndex;
    private static MusicPlayer musicPlayer;
    private final String[] volumeOptions = {"音量设置", "开", "关"};
    private Image backImage;
    private Image frameImage;
    private boolean paused;
    byte modeFlag;
    private int scrollX2;
    private int pageIndex2;
    private int layoutCols;
    private Actor[] npcs;
    private int scrollY;
    private int arrowDir;
    private int arrowX;
    private int arrowY;
    private int arrowTimer;
    private int arrowPeriod;
    private int arrowMaxTimer;
    private byte attributeIndex;
    /**
     * In the list screens this is the slot within the current page of 20, four per row, not a
     * percentage.
     */
    private int hpPercent;
    /**
     * True while focus is on the page tabs instead of the slot grid.
     */
    private boolean battleOverlay;
    /**
     * The page number, 0 to 5, in the list screens.
     */
    private int selectedIndex;
    private int actionCursor;
    private int shopCursor;
    private int shopMode;
    private byte modeBattle = 1;
    private byte modeMenu = 2;
    private int tipX;
    private int tipY;
    private int tipWidth;
    private int tipHeight;
    private boolean menuOpen;
    private Panel overlay;
    private final int originX;
    private final int originY;
    private int menuWidth;
    private String[] menuLabels = {"", "", "", ""};
    private byte buttonCount;
    private Vector drawItems;
    private boolean p2ShopMode;
    private int unitPrice;
    static RoleInfo[] P2GemSkills;
    static ItemType[] P2GemSkillSprites;
    static Buff[] P2GemEffects;
    private int chapter;
    public Battle player;
    private byte columns;
    private int gridSize;
    private final int emptyLabelWidth = font.stringWidth("暂无存档");
    private int bagScrollStart;
    private int gemScrollRow;
    private boolean newMessage;
    private boolean closed;
    private int animTick;
    /**
     * The upper bound for quantity in the buy menu.
     */
    private int descX;
    private int quantity;
    private int descW;
    private ItemType currentSkillSprite;
    private Buff currentEffectSprite;
    private boolean p2DetailViewMode;
    private Vector subItems;
    private int[] p2DamageBoosts = new int[20];
    private Entry p2SelectedEntry;
    private boolean p2EnhanceMode;
    private int[] p2CurrencyCounts = new int[2];
    /**
     * Gem slot 0 to 19, five per row, in the detail view. In enhance mode it is the stone kind, 0
     * or 1.
     */
    private int subIndex;
    static boolean DEBUG_FLAG;

    private void handleInlayInput() {
        int i = 0;
        if (subItems != null) {
            i = subItems.size();
        }
        if (!menuOpen) {
            if (Keys.isUp()) {
                if (p2DetailViewMode) {
                    subIndex -= 5;
                    if (subIndex < 0) {
                        subIndex += 20;
                        // Up from the top row wraps to the same column of the bottom row, then
                        // climbs while that slot has no gem. With 7 gems, slot 2 goes to -3,
                        // becomes 17, then 12, then 7, and stops at 2.
                        while (subIndex > i - 1) {
                            subIndex -= 5;
                        }
                    }
                    refreshDetail();
                    return;
                }
                if (!battleOverlay) {
                    // Up from the top row moves focus to the page tabs. Up from the tabs returns
                    // to slot 0, unless the current page is out of range.
                    hpPercent -= 4;
                    if (hpPercent < 0) {
                        battleOverlay = true;
                        overlay = null;
                    }
                } else {
                    if (isPageOutOfRange(true)) {
                        showNoEquipMessage();
                        return;
                    }
                    battleOverlay = false;
                    hpPercent = 0;
                }
                if (!battleOverlay) {
                    showItemTip(drawItems);
                    return;
                }
            } else if (Keys.isDown()) {
                if (p2DetailViewMode) {
                    subIndex += 5;
                    // Down past the bottom row or past the last gem wraps to the same column in
                    // row 0.
                    if (subIndex > 19 || subIndex > i - 1) {
                        subIndex %= 5;
                    }
                    refreshDetail();
                    return;
                }
                if (!battleOverlay) {
                    hpPercent += 4;
                    // Down past slot 19 or past the page's last item moves focus to the tabs.
                    if (hpPercent > 19 || isPageEnd(true)) {
                        battleOverlay = true;
                        overlay = null;
                    }
                } else {
                    if (isPageOutOfRange(true)) {
                        showNoEquipMessage();
                        return;
                    }
                    battleOverlay = false;
                    hpPercent = 0;
                }
                if (!battleOverlay) {
                    showItemTip(drawItems);
                    return;
                }
            } else if (Keys.isLeft()) {
                if (p2DetailViewMode) {
                    subIndex--;
                    // Java's % keeps the sign, so -1 needs its own test. Both cases mean the
                    // cursor left the row start, so it goes to column 4 of the same row, then
                    // steps left onto the last filled slot.
                    if (subIndex < 0 || subIndex % 5 == 4) {
                        subIndex += 5;
                        while (subIndex > i - 1) {
                            subIndex--;
                        }
                    }
                    refreshDetail();
                    return;
                }
                if (!battleOverlay) {
                    hpPercent--;
                    // This is the same wrap for the 4-wide slot grid. Leaving column 0 jumps to
                    // column 3 of that row, then back onto the last filled slot of the page.
                    if (hpPercent < 0 || hpPercent % 4 == 3) {
                        hpPercent += 4;
                        while (isPageEnd(true)) {
                            hpPercent--;
                        }
                    }
                    showItemTip(drawItems);
                    return;
                }
                // On the tabs, left and right cycle the page through 0 to 5.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 5;
                    return;
                }
            } else if (Keys.isRight()) {
                if (p2DetailViewMode) {
                    subIndex++;
                    // A multiple of 5 means the cursor crossed into the next row, so it goes back
                    // to the start of its own row. Past the last gem it also snaps to the row
                    // start.
                    if (subIndex % 5 == 0) {
                        subIndex -= 5;
                    } else if (subIndex > i - 1) {
                        subIndex -= subIndex % 5;
                    }
                    refreshDetail();
                    return;
                }
                if (!battleOverlay) {
                    hpPercent++;
                    if (hpPercent % 4 == 0) {
                        hpPercent -= 4;
                    } else if (isPageEnd(true)) {
                        hpPercent -= hpPercent % 4;
                    }
                    showItemTip(drawItems);
                    return;
                }
                selectedIndex++;
                if (selectedIndex > 5) {
                    selectedIndex = 0;
                    return;
                }
            } else if (Keys.isFire()) {
                if (p2DetailViewMode) {
                    menuOpen = true;
                    actionCursor = 0;
                    menuLabels[0] = "确定镶嵌";
                    menuLabels[1] = "取消";
                    buttonCount = 2;
                    // The menu width is the width of the first label plus 6 pixels.
                    menuWidth = font.stringWidth(menuLabels[0]) + 6;
                    return;
                }
                if (!battleOverlay) {
                    // The action menu opens only when there is an entry to work on.
                    if (drawItems.size() > 0) {
                        menuOpen = true;
                        actionCursor = 0;
                        menuLabels[0] = "镶嵌";
                        menuLabels[1] = "取消";
                        buttonCount = 2;
                        menuWidth = font.stringWidth(menuLabels[0]) + 6;
                        return;
                    } else {
                        addMessage("背包中无装备镶嵌", 0, (byte) 1);
                    }
                }
            } else if (Keys.isPressed(10, true)) {
                // Key 10 backs out. From the detail view it returns to the entry list with the gem
                // list cleared, otherwise it goes to state 12.
                menuOpen = false;
                overlay = null;
                if (p2DetailViewMode) {
                    p2DetailViewMode = false;
                    subIndex = 0;
                    if (subItems != null) {
                        subItems.removeAllElements();
                    }
                    showItemTip(drawItems);
                    return;
                } else {
                    state = 12;
                    p2SelectedEntry = null;
                    return;
                }
            }
        } else if (Keys.isUp()) {
            // While a menu is open, up and down cycle actionCursor over buttonCount buttons.
            actionCursor--;
            if (actionCursor < 0) {
                actionCursor = buttonCount - 1;
                return;
            }
        } else if (Keys.isDown()) {
            actionCursor++;
            if (actionCursor > buttonCount - 1) {
                actionCursor = 0;
                return;
            }
        } else if (Keys.isFire()) {
            menuOpen = false;
            if (!p2DetailViewMode) {
                if (actionCursor == 0) {
                    subItems = null;
                    // The gem list is fetched on confirm. With no gems, the detail view is not
                    // entered.
                    subItems = player.inventory.getGems(p2DamageBoosts);
                    if (subItems.size() == 0) {
                        addMessage("没有任何宝石", 0, (byte) 1);
                        return;
                    } else {
                        p2SelectedEntry = (Entry) drawItems.elementAt(hpPercent);
                        p2DetailViewMode = true;
                        subIndex = 0;
                        refreshDetail();
                        return;
                    }
                }
            } else if (actionCursor == 0) {
                Material gem = (Material) subItems.elementAt(subIndex);
                // An entry holds two sockets, and the gem goes into the first empty one. One unit
                // is removed from the inventory and the gem list is fetched again, since its count
                // may have dropped.
                if (p2SelectedEntry.sockets[0] == null) {
                    p2SelectedEntry.sockets[0] = gem;
                    player.inventory.removeMaterial(gem, 1);
                    subItems = player.inventory.getGems(p2DamageBoosts);
                } else if (p2SelectedEntry.sockets[1] == null) {
                    p2SelectedEntry.sockets[1] = gem;
                    player.inventory.removeMaterial(gem, 1);
                    subItems = player.inventory.getGems(p2DamageBoosts);
                } else {
                    addMessage("已经镶嵌", 0, (byte) 1);
                    return;
                }
            }
        } else if (Keys.isPressed(10, true)) {
            menuOpen = false;
        }
    }

    private void handleEnhanceInput() {
        if (!menuOpen) {
            if (Keys.isUp()) {
                if (!p2EnhanceMode) {
                    if (!battleOverlay) {
                        hpPercent -= 4;
                        if (hpPercent < 0) {
                            battleOverlay = true;
                            overlay = null;
                        }
                    } else {
                        if (isPageOutOfRange(true)) {
                            showNoEquipMessage();
                            return;
                        }
                        battleOverlay = false;
                        hpPercent = 0;
                    }
                    if (!battleOverlay) {
                        showItemTip(drawItems);
                        return;
                    }
                }
            } else if (Keys.isDown()) {
                if (!p2EnhanceMode) {
                    if (!battleOverlay) {
                        hpPercent += 4;
                        if (hpPercent > 19 || isPageEnd(true)) {
                            battleOverlay = true;
                            overlay = null;
                        }
                    } else {
                        if (isPageOutOfRange(true)) {
                            showNoEquipMessage();
                            return;
                        }
                        battleOverlay = false;
                        hpPercent = 0;
                    }
                    if (!battleOverlay) {
                        showItemTip(drawItems);
                        return;
                    }
                }
            } else if (Keys.isLeft()) {
                if (p2EnhanceMode) {
                    // Switching the stone kind is allowed only when both kinds are held. Otherwise
                    // the kind picked on entry stays.
                    if (p2CurrencyCounts[0] != 0 && p2CurrencyCounts[1] != 0) {
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = 1;
                        }
                        buildRecipeTip();
                        return;
                    } else {
                        return;
                    }
                } else if (!battleOverlay) {
                    hpPercent--;
                    if (hpPercent < 0 || hpPercent % 4 == 3) {
                        hpPercent += 4;
                        while (isPageEnd(true)) {
                            hpPercent--;
                        }
                    }
                    showItemTip(drawItems);
                    return;
                } else {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 5;
                        return;
                    }
                }
            } else if (Keys.isRight()) {
                if (p2EnhanceMode) {
                    if (p2CurrencyCounts[0] != 0 && p2CurrencyCounts[1] != 0) {
                        subIndex++;
                        if (subIndex > 1) {
                            subIndex = 0;
                        }
                        buildRecipeTip();
                        return;
                    } else {
                        return;
                    }
                } else if (!battleOverlay) {
                    hpPercent++;
                    if (hpPercent % 4 == 0) {
                        hpPercent -= 4;
                    } else if (isPageEnd(true)) {
                        hpPercent -= hpPercent % 4;
                    }
                    showItemTip(drawItems);
                    return;
                } else {
                    selectedIndex++;
                    if (selectedIndex > 5) {
                        selectedIndex = 0;
                        return;
                    }
                }
            } else if (Keys.isFire()) {
                if (p2EnhanceMode) {
                    menuOpen = true;
                    actionCursor = 0;
                    menuLabels[0] = "确定强化";
                    menuLabels[1] = "取消";
                    buttonCount = 2;
                    menuWidth = font.stringWidth(menuLabels[0]) + 6;
                    return;
                } else if (!battleOverlay) {
                    if (drawItems.size() > 0) {
                        menuOpen = true;
                        actionCursor = 0;
                        menuLabels[0] = "强化";
                        menuLabels[1] = "取消";
                        buttonCount = 2;
                        menuWidth = font.stringWidth(menuLabels[0]) + 6;
                        return;
                    } else {
                        addMessage("背包中无装备强化", 0, (byte) 1);
                    }
                }
            } else if (Keys.isPressed(10, true)) {
                menuOpen = false;
                overlay = null;
                if (p2EnhanceMode) {
                    p2EnhanceMode = false;
                    showItemTip(drawItems);
                    return;
                } else {
                    state = 12;
                    p2SelectedEntry = null;
                    return;
                }
            }
        } else if (Keys.isUp()) {
            actionCursor--;
            if (actionCursor < 0) {
                actionCursor = buttonCount - 1;
                return;
            }
        } else if (Keys.isDown()) {
            actionCursor++;
            if (actionCursor > buttonCount - 1) {
                actionCursor = 0;
                return;
            }
        } else if (Keys.isFire()) {
            menuOpen = false;
            if (!p2EnhanceMode) {
                if (actionCursor == 0) {
                    player.inventory.countStones(p2CurrencyCounts);
                    // Enhance mode opens only if at least one of the two stone counts is nonzero.
                    if (p2CurrencyCounts[0] == 0 && p2CurrencyCounts[1] == 0) {
                        addMessage("没有强化石宝石", 0, (byte) 1);
                        return;
                    } else {
                        p2SelectedEntry = (Entry) drawItems.elementAt(hpPercent);
                        p2EnhanceMode = true;
                        subIndex = 0;
                        // Kind 0 is preselected unless none of it is held.
                        if (p2CurrencyCounts[0] == 0) {
                            subIndex = 1;
                        }
                        buildRecipeTip();
                        return;
                    }
                }
            } else if (actionCursor == 0) {
                Entry selected = p2SelectedEntry;
                // Only entries below level 20 can be enhanced. At 20 the confirm just reports the
                // limit.
                if (selected.level < 20 ? true : false) {
                    Entry entry = p2SelectedEntry;
                    StoneStack stones = new StoneStack(subIndex, p2CurrencyCounts[subIndex]);
                    Inventory inventory = player.inventory;
                    // the second stone kind always succeeds
                    boolean guaranteed = subIndex != 0;
                    int cost = entry.getCost();
                    int result;
                    // Money is checked before stones, so with too little money nothing is consumed
                    // and the result is -1.
                    if (inventory.money < cost) {
                        result = -1;
                    } else {
                        // Money and one stone are taken before the roll, so a failed attempt still
                        // costs both. With no stones of the chosen kind the result is 0 and
                        // nothing is charged.
                        if (stones.getCount() > 0) {
                            inventory.addMoney(-cost);
                            inventory.consumeStones(stones.type, stones.itemId, 1);
                            int success;
                            // Level 0 and the second stone kind always succeed. Otherwise the roll
                            // decides.
                            if (entry.level <= 0) {
                                success = 1;
                            } else if (guaranteed) {
                                success = 1;
                            } else {
                                int rand = Util.random(100, true);
                                // Above level 8, only a roll of at most 1 succeeds.
                                if (entry.level > 8) {
                                    if (rand <= 1) {
                                        success = 1;
                                    } else {
                                        success = 0;
                                    }
                                } else {
                                    // From level 1 to 8 the bar drops by 10 per level. Level 3
                                    // succeeds on a roll below 70, and level 8 on a roll below 20.
                                    if (rand < 100 - entry.level * 10) {
                                        success = 1;
                                    } else {
                                        success = 0;
                                    }
                                }
                            }
                            if (success != 0) {
                                entry.level++;
                                result = 1;
                            } else {
                                // The failure penalty grows with the level. Up to 4 the level
                                // stays, from 5 to 8 it drops by one, and above 8 the entry is
                                // removed from the inventory.
                                if (entry.level <= 4) {
                                    result = -2;
                                } else if (entry.level <= 8) {
                                    entry.level--;
                                    result = -3;
                                } else {
                                    inventory.removeItem((BagItem) entry);
                                    result = -4;
                                }
                            }
                        } else {
                            result = 0;
                        }
                    }
                    // Result codes: 1 is success, 0 is no stones, -1 is not enough money, -2 is a
                    // plain failure, -3 is a lowered level and -4 is a lost entry.
                    switch (result) {
                        case -4:
                            // The entry is gone, so the cursor resets to the first slot of the
                            // first page.
                            hpPercent = selectedIndex = 0;
                            addMessage("强化失败，装备消失", 0, (byte) 1);
                            break;
                        case -3:
                            addMessage("强化失败，强化等级被降低", 0, (byte) 1);
                            break;
                        case -2:
                            addMessage("强化失败", 0, (byte) 1);
                            break;
                        case -1:
                            addMessage("金钱不足", 0, (byte) 1);
                            if (DEBUG_FLAG) {
                                newMessage = true;
                            }
                            break;
                        case 0:
                            addMessage("强化石数量不足", 0, (byte) 1);
                            break;
                        case 1:
                            addMessage("强化成功", 0, (byte) 1);
                            break;
                        default:
                            break;
                    }
                    // The list and stone counts are rebuilt whatever the outcome, since money,
                    // stones, the level or the entry itself may have changed.
                    refreshItemList();
                    player.inventory.countStones(p2CurrencyCounts);
                    p2EnhanceMode = false;
                    showItemTip(drawItems);
                    // With nothing left to enhance, prevState is set to 12 and the selection is
                    // dropped.
                    if (drawItems.size() == 0) {
                        prevState = 12;
                        p2SelectedEntry = null;
                    }
                    return;
                } else {
                    addMessage("强化次数已达极限", 0, (byte) 1);
                    return;
                }
            }
        } else if (Keys.isPressed(10, true)) {
            menuOpen = false;
        }
    }

    private void handleShopInput() {
        if (!menuOpen) {
            if (Keys.isUp()) {
                if (!p2ShopMode) {
                    shopCursor -= columns;
                    if (shopCursor < 0) {
                        shopCursor += gridSize;
                    }
                    buildItemTip();
                    return;
                }
                if (!battleOverlay) {
                    hpPercent -= 4;
                    if (hpPercent < 0) {
                        battleOverlay = true;
                        overlay = null;
                    }
                } else {
                    if (isPageOutOfRange(false)) {
                        showNoEquipMessage();
                        return;
                    }
                    battleOverlay = false;
                    hpPercent = 0;
                }
                if (!battleOverlay) {
                    showItemTip(player.inventory.items);
                    return;
                }
            } else if (Keys.isDown()) {
                if (!p2ShopMode) {
                    shopCursor += columns;
                    if (shopCursor > gridSize - 1) {
                        shopCursor -= gridSize;
                    }
                    buildItemTip();
                    return;
                }
                if (!battleOverlay) {
                    hpPercent += 4;
                    if (hpPercent > 19 || isPageEnd(false)) {
                        battleOverlay = true;
                        overlay = null;
                    }
                } else {
                    if (isPageOutOfRange(false)) {
                        showNoEquipMessage();
                        return;
                    }
                    battleOverlay = false;
                    hpPercent = 0;
                }
                if (!battleOverlay) {
                    showItemTip(player.inventory.items);
                    return;
                }
            } else if (Keys.isLeft()) {
                if (!p2ShopMode) {
                    shopCursor--;
                    if (shopCursor < 0) {
                        shopCursor = columns - 1;
                    } else if (shopCursor % columns == columns - 1) {
                        shopCursor += columns;
                    }
                    buildItemTip();
                    return;
                }
                if (!battleOverlay) {
                    hpPercent--;
                    if (hpPercent < 0 || hpPercent % 4 == 3) {
                        hpPercent += 4;
                        while (isPageEnd(false)) {
                            hpPercent--;
                        }
                    }
                    showItemTip(player.inventory.items);
                    return;
                }
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 5;
                    return;
                }
            } else if (Keys.isRight()) {
                if (!p2ShopMode) {
                    shopCursor++;
                    if (shopCursor % columns == 0) {
                        shopCursor -= columns;
                    }
                    if (shopCursor < 0) {
                        shopCursor = 0;
                    }
                    buildItemTip();
                    return;
                }
                if (!battleOverlay) {
                    hpPercent++;
                    if (hpPercent % 4 == 0) {
                        hpPercent -= 4;
                    } else if (isPageEnd(false)) {
                        hpPercent -= hpPercent % 4;
                    }
                    showItemTip(player.inventory.items);
                    return;
                }
                selectedIndex++;
                if (selectedIndex > 5) {
                    selectedIndex = 0;
                    return;
                }
            } else if (Keys.isFire()) {
                if (p2ShopMode) {
                    setupMenu(player.inventory.items, (byte) 3);
                    return;
                }
                menuOpen = true;
                actionCursor = 0;
                if (shopMode == 0) {
                    currentSkillSprite = null;
                    // The sprite table index depends on the column. The first column reads from
                    // gemScrollRow onward, the last column from 76 onward, and the middle columns
                    // from bagScrollStart. Each steps by one per row.
                    if (shopCursor % columns == 0) {
                        currentSkillSprite = P2GemSkillSprites[gemScrollRow + shopCursor / columns];
                    } else if (shopCursor % columns == columns - 1) {
                        currentSkillSprite = P2GemSkillSprites[shopCursor / columns + 76];
                    } else {
                        // Middle columns are read in blocks of 16 per column, after an offset of
                        // 12. For example, with 4 columns, cursor 6 (row 1, column 2) gives
                        // (6-1)%4=1, then 1<<4=16, so the index is bagScrollStart + 16 + 12 + 1.
                        currentSkillSprite = P2GemSkillSprites[bagScrollStart + ((shopCursor - 1) % columns << 4) + 12 + shopCursor / columns];
                    }
                    unitPrice = currentSkillSprite.price;
                    quantity = 1;
                    // descX is the largest affordable quantity, and unitPrice must be nonzero or
                    // the division throws. This mode adds a single Entry per purchase, so the cap
                    // is 1.
                    descX = player.inventory.money / unitPrice;
                    if (descX > 1) {
                        descX = 1;
                    }
                } else if (shopMode == modeBattle) {
                    currentEffectSprite = null;
                    currentEffectSprite = P2GemEffects[shopCursor];
                    unitPrice = currentEffectSprite.price;
                    quantity = 1;
                    // Items are not capped here and can be bought in any affordable quantity.
                    descX = player.inventory.money / unitPrice;
                }
                // A descX of 0 means not even one is affordable, so the menu closes again instead
                // of offering to buy.
                if (descX != 0) {
                    menuLabels[0] = "购买";
                    menuLabels[1] = "取消";
                    buttonCount = 2;
                    menuWidth = font.stringWidth(menuLabels[0]) + 6;
                    return;
                } else {
                    addMessage("金钱不足，不能购买", 0, (byte) 1);
                    if (DEBUG_FLAG) {
                        newMessage = true;
                    }
                    menuOpen = false;
                }
            } else if (Keys.isPressed(10, true)) {
                p2ShopMode = false;
                menuOpen = false;
                overlay = null;
                state = 12;
                return;
            }
        } else if (Keys.isUp()) {
            actionCursor--;
            if (actionCursor < 0) {
                actionCursor = buttonCount - 1;
                return;
            }
        } else if (Keys.isDown()) {
            actionCursor++;
            if (actionCursor > buttonCount - 1) {
                actionCursor = 0;
                return;
            }
        } else if (Keys.isLeft()) {
            // Left and right in the buy menu move quantity between 0 and descX, wrapping at either
            // end. At 0 the confirm buys nothing.
            if (!p2ShopMode) {
                quantity--;
                if (quantity < 0) {
                    quantity = descX;
                    return;
                }
            }
        } else if (Keys.isRight()) {
            if (!p2ShopMode) {
                quantity++;
                if (quantity > descX) {
                    quantity = 0;
                    return;
                }
            }
        } else if (Keys.isFire()) {
            menuOpen = false;
            // closed marks the top-level shop menu. Its four buttons pick modeBattle, 0 or
            // modeMenu, or return to prevState.
            if (closed) {
                closed = false;
                switch (actionCursor) {
                    case 0:
                        openShop(modeBattle);
                        return;
                    case 1:
                        openShop(0);
                        return;
                    case 2:
                        openShop(modeMenu);
                        return;
                    case 3:
                        state = prevState;
                        actionCursor = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (p2ShopMode) {
                // The sold item's inventory index is the page times 20 plus the slot within the
                // page.
                int i = selectedIndex * 20 + hpPercent;
                Object obj = player.inventory.items.elementAt(i);
                if (actionCursor == 0) {
                    player.inventory.addMoney(unitPrice);
                    // unitPrice is cleared right after it is credited.
                    unitPrice = 0;
                    player.inventory.removeAt(i);
                    if (obj instanceof Item) {
                        adjustSlotCounts(((Item) obj).kind, descW, false);
                    }
                    // After removal the cursor is pulled back onto the last remaining item. If the
                    // page emptied it moves to the previous page, and with no page left the
                    // no-equipment message is shown.
                    while (selectedIndex * 20 + hpPercent > player.inventory.items.size() - 1) {
                        hpPercent--;
                    }
                    if (hpPercent < 0) {
                        hpPercent = 0;
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            overlay = null;
                            selectedIndex = 0;
                            showNoEquipMessage();
                        }
                    }
                    showItemTip(player.inventory.items);
                    return;
                }
            } else if (actionCursor == 0 && quantity > 0) {
                if (shopMode == 0) {
                    if (player.inventory.addEntry(new Entry(currentSkillSprite))) {
                        player.inventory.addMoney(-unitPrice * quantity);
                    }
                } else if (shopMode == modeBattle) {
                    if (player.inventory.addItems(currentEffectSprite, quantity)) {
                        player.inventory.addMoney(-unitPrice * quantity);
                        adjustSlotCounts(currentEffectSprite, quantity, true);
                    }
                }
                buildItemTip();
                return;
            }
        } else if (Keys.isPressed(10, true)) {
            if (closed) {
                closed = false;
                state = prevState;
                actionCursor = 0;
            }
            menuOpen = false;
        }
    }

    private void initDescription() {
        // The tip box sits 9 right of and 130 below the origin, and is 160 by 60.
        tipX = originX + 9;
        tipY = originY + 130;
        tipWidth = 160;
        tipHeight = 60;
        StringBuffer buffer = new StringBuffer();
        // attributeIndex values 0 to 3 select a text. Any other value leaves the panel empty.
        switch (attributeIndex) {
            default:
                break;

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
                break;
        }
        overlay = new Panel(buffer.toString(), tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
    }
}
