package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {
    public static GameScreen instance;
    private final Font font = Resources.systemFont;
    private final int fontHeight = font.getHeight();
    private byte state;
    private byte prevState;
    private byte menuIndex;
    private Image background2;
    private Image backBuffer;
    byte volumeIndex;
    private String[] saveSlotInfo = { "", "", "" };
    private int[] cursorSlots = { -1, -1, -1 };
    private Image frameImage;
    private boolean paused;
    private boolean battleActive;
    private TileMap map;
    private int[] cellIndices;
    private int counter;
    private int cursorY;
    private RecordStore2 commandQueue;
    private String archiveName;
    byte mode;
    private int scrollX2;
    private int scrollY2;
    private int pageIndex2;
    private int attack;
    private int cameraY;
    private int hintHeight;
    private int barWidth = 182;
    private TextBox[] effects = new TextBox[3];
    private int[][] cooldowns = new int[2][3];
    private int cursorLimit = 35;
    private String[] pageTexts;
    private int cursorPos = 0;
    private int pageIndex = 0;
    private boolean tipShown;
    private int animStep;
    private int animLimit;
    private byte menuMode;
    private int badgeTimer;
    private Flag[] equippedItems;
    private int rewardCount;
    private int menuWidth;
    private int unitPrice;
    private static TypeInfo[] shopItems;
    private static SortInfo[] shopTabs;
    static ItemType[] gemItems;
    static Buff[] craftItems;
    /**
     * Starts with room for 100 actors and grows by 20 at a time.
     */
    private Vector actionQueue = new Vector<>(100, 20);
    private Vector effects2 = new Vector<>(5, 1);
    private int chapter;
    public Player player;
    public boolean exitRequested;
    private int animTick;
    private byte direction;
    private byte facing;
    private int detailMax;
    private int bonusPoints;
    private int actionRow;
    public static int nextScene;
    private static boolean debugMode;

    private void setDialogText(String text, boolean showTip) {
        // Wraps at 220 pixels to fit the 10-pixel margins of the 240-wide screen used in
        // drawDialog. The reveal restarts at the first line, and the command queue is cleared so
        // earlier input does not skip the text.
        this.pageTexts = CollisionUtil.wrapText(text, 220, this.font, '\n');
        this.tipShown = showTip;
        this.state = 24;
        this.cursorPos = 0;
        this.pageIndex = 0;
        this.commandQueue.reset();
    }

    private static int currentYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Field 1 is Calendar.YEAR. The helpers below use 5 (DAY_OF_MONTH), 11 (HOUR_OF_DAY, 0 to
        // 23) and 12 (MINUTE).
        return calendar.get(1);
    }

    private static int currentMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar months count from 0, so 1 is added to give 1 to 12.
        return calendar.get(2) + 1;
    }

    private static int currentDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(5);
    }

    private static int currentHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(11);
    }

    private static int currentMinute() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(12);
    }

    private void enqueueMaterial(int first, int second, int third) {
        this.player.eventQueue.enqueue(new Material(first, second, third));
    }

    private void enqueueGemSlot(int first, int second) {
        this.player.eventQueue.enqueue(new GemSlot(first, second));
    }

    /**
     * Outside debug mode this leaves the screen with scene 0 queued and returns false.
     */
    private boolean checkGoldBonus() {
        if (!debugMode) {
            nextScene = 0;
            this.exitToPreviousScreen();
        }

        return debugMode;
    }

    /**
     * Record 1 holds three UTF strings and then three bytes. This must stay in step with
     * writeRecordNames. An empty store leaves the defaults, "" and -1.
     */
    private void readRecordNames(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                return;
            }

            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            for (int i = 0; i < this.saveSlotInfo.length; ++i) {
                this.saveSlotInfo[i] = in.readUTF();
            }

            for (int i = 0; i < this.cursorSlots.length; ++i) {
                this.cursorSlots[i] = in.readByte();
            }

            in.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
            System.out.println("readRecordNames");
        }
    }

    private void writeRecordNames(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for (int i = 0; i < this.saveSlotInfo.length; ++i) {
                out.writeUTF(this.saveSlotInfo[i]);
            }

            for (int i = 0; i < this.cursorSlots.length; ++i) {
                // Only the low 8 bits are stored. -1 reads back as -1 through readByte, and values
                // outside -128..127 do not survive the round trip.
                out.writeByte(this.cursorSlots[i]);
            }

            byte[] data = bytes.toByteArray();
            // A new store's first added record gets id 1, which is the id that setRecord and
            // getRecord use afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            out.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 in exactly the order saveGameRecord writes it: player, key/value count and
     * pairs, item count and items (id, set, name, text, note, locked), then readState, badgeTimer,
     * direction and facing. Any change to one side must be made to the other. An empty store
     * returns with nothing loaded.
     */
    private void loadGameRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                return;
            }

            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            this.player = Player.readPlayer(in);
            int entryCount = in.readInt();

            for (int i = 0; i < entryCount; ++i) {
                RecordStore2.putValue(in.readUTF(), new IntValue(in.readInt()));
            }

            int itemCount = in.readInt();
            // The item array has to exist before the loop fills it. An item count larger than that
            // array throws, and the catch below only prints it, so fields read up to that point
            // stay as loaded.
            if (this.equippedItems == null) {
                this.initUnits();
            }

            this.rewardCount = itemCount;
            for (int i = 0; i < itemCount; ++i) {
                this.equippedItems[i] = new Flag();
            }

            for (int i = 0; i < itemCount; ++i) {
                this.equippedItems[i].id = in.readInt();
                this.equippedItems[i].set = in.readBoolean();
                this.equippedItems[i].name = in.readUTF();
                this.equippedItems[i].text = in.readUTF();
                this.equippedItems[i].note = in.readUTF();
                this.equippedItems[i].locked = in.readBoolean();
            }

            this.readState(in);
            this.badgeTimer = in.readInt();
            this.direction = in.readByte();
            this.facing = in.readByte();
            in.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private void saveGameRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            this.player.writePlayer(out);
            // Entries alternate key and value
            Object[] entries = RecordStore2.getEntries();
            // Entries hold key and value in turn, so the pair count is half the length. Six
            // entries give three pairs, with keys at 0, 2 and 4 and values at 1, 3 and 5.
            int entryCount = entries.length >> 1;
            out.writeInt(entryCount);

            for (int i = 0; i < entryCount; ++i) {
                out.writeUTF((String) entries[i << 1]);
                IntValue value = (IntValue) entries[(i << 1) + 1];
                out.writeInt(value.value);
            }

            out.writeInt(this.countEquippedSlots());

            for (int i = 0; i < this.rewardCount; ++i) {
                out.writeInt(this.equippedItems[i].id);
                out.writeBoolean(this.equippedItems[i].set);
                out.writeUTF(this.equippedItems[i].name);
                out.writeUTF(this.equippedItems[i].text);
                out.writeUTF(this.equippedItems[i].note);
                out.writeBoolean(this.equippedItems[i].locked);
            }

            this.writeState(out);
            out.writeInt(this.badgeTimer);
            out.writeByte(this.direction);
            out.writeByte(this.facing);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            out.close();
            bytes.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private void loadShopItems(String path) throws IOException {
        // Loaded once into a static table and kept for later screens.
        if (shopItems == null) {
            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(resource);
            int count = in.readInt();
            shopItems = new TypeInfo[count];

            for (int i = 0; i < count; ++i) {
                shopItems[i] = new TypeInfo();
                shopItems[i].typeId = in.readShort();
                shopItems[i].name = in.readUTF();
                shopItems[i].desc = in.readUTF();
                // The list reads "name,count;name,count". An entry with no comma gets the count
                // "0".
                String[] entries = CollisionUtil.splitText(in.readUTF(), ';');
                shopItems[i].itemNames = new String[entries.length];
                shopItems[i].itemCounts = new String[entries.length];

                for (int e = 0; e < entries.length; ++e) {
                    String[] parts;
                    if ((parts = CollisionUtil.splitText(entries[e], ',')).length > 1) {
                        shopItems[i].itemNames[e] = parts[0];
                        shopItems[i].itemCounts[e] = parts[1];
                    } else {
                        shopItems[i].itemNames[e] = parts[0];
                        shopItems[i].itemCounts[e] = "0";
                    }
                }

                shopItems[i].category = in.readByte();
            }

            in.close();
            resource.close();
        }
    }

    private void loadShopTabs(String path) throws IOException {
        // Tab data is copied from shopItems, so loadShopItems must have run first. Tab i takes the
        // shop item at firstIndex + i, so both files must list these types in the same order. If
        // no type id 200 exists, the copying starts at index 0.
        if (shopTabs == null) {
            // Tabs share their base data with the shop items starting at type id 200
            int firstIndex = 0;

            for (int i = 0; i < shopItems.length; ++i) {
                if (shopItems[i].typeId == 200) {
                    firstIndex = i;
                    break;
                }
            }

            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(resource);
            int count = in.readInt();
            shopTabs = new SortInfo[count];

            for (int i = 0; i < count; ++i) {
                shopTabs[i] = new SortInfo();
                shopTabs[i].typeId = in.readShort();
                shopTabs[i].name = shopItems[firstIndex + i].name;
                shopTabs[i].desc = shopItems[firstIndex + i].desc;
                shopTabs[i].itemNames = shopItems[firstIndex + i].itemNames;
                shopTabs[i].itemCounts = shopItems[firstIndex + i].itemCounts;
                shopTabs[i].category = shopItems[firstIndex + i].category;
                String[] parts = CollisionUtil.splitText(in.readUTF(), ',');
                // Each of these fields is "int" or "int,short". The short part is optional, and a
                // field without it stays at its default.
                shopTabs[i].buyPrice = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    shopTabs[i].buyPriceAux = Short.parseShort(parts[1]);
                }

                shopTabs[i].level = in.readByte();
                parts = CollisionUtil.splitText(in.readUTF(), ',');
                shopTabs[i].sellPrice = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    shopTabs[i].sellPriceAux = Short.parseShort(parts[1]);
                }

                parts = CollisionUtil.splitText(in.readUTF(), ',');
                shopTabs[i].maxStack = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    shopTabs[i].maxStackAux = Short.parseShort(parts[1]);
                }

                parts = CollisionUtil.splitText(in.readUTF(), ',');
                shopTabs[i].effect = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    shopTabs[i].effectAux = Short.parseShort(parts[1]);
                }

                parts = CollisionUtil.splitText(in.readUTF(), ';');
                shopTabs[i].costIds = new short[parts.length];
                shopTabs[i].costCounts = new byte[parts.length];
                shopTabs[i].costLevels = new byte[parts.length];

                for (int e = 0; e < parts.length; ++e) {
                    // Empty cost or reward entries leave their zero defaults. A non-empty entry
                    // needs all of its comma fields: three for costs and two for rewards.
                    if (parts[e].length() > 0) {
                        String[] fields = CollisionUtil.splitText(parts[e], ',');
                        shopTabs[i].costIds[e] = Short.parseShort(fields[0]);
                        shopTabs[i].costCounts[e] = Byte.parseByte(fields[1]);
                        shopTabs[i].costLevels[e] = Byte.parseByte(fields[2]);
                    }
                }

                parts = CollisionUtil.splitText(in.readUTF(), ';');
                shopTabs[i].rewardIds = new int[parts.length];
                shopTabs[i].rewardCounts = new short[parts.length];

                for (int e = 0; e < parts.length; ++e) {
                    if (parts[e].length() > 0) {
                        String[] fields = CollisionUtil.splitText(parts[e], ',');
                        shopTabs[i].rewardIds[e] = Integer.parseInt(fields[0]);
                        shopTabs[i].rewardCounts[e] = Short.parseShort(fields[1]);
                    }
                }

                parts = CollisionUtil.splitText(in.readUTF(), ';');
                shopTabs[i].requiredIds = new short[parts.length];

                for (int e = 0; e < parts.length; ++e) {
                    shopTabs[i].requiredIds[e] = Short.parseShort(parts[e]);
                }

                parts = CollisionUtil.splitText(in.readUTF(), ',');
                shopTabs[i].rewardType = Integer.parseInt(parts[0]);
                // Unlike the fields above, this one requires both parts.
                shopTabs[i].rewardTypeAux = Short.parseShort(parts[1]);
                shopTabs[i].order = in.readShort();
                shopTabs[i].tier = in.readByte();
                shopTabs[i].locked = in.readByte() == 1;
                shopTabs[i].flag = in.readByte();
            }

            in.close();
            resource.close();
        }
    }

    private void loadGemItems(String path) throws IOException {
        if (gemItems == null) {
            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(resource);
            int count = in.readInt();
            gemItems = new ItemType[count];

            for (int i = 0; i < count; ++i) {
                gemItems[i] = new ItemType();
                gemItems[i].type = in.readByte();
                gemItems[i].name = in.readUTF();
                gemItems[i].level = in.readByte();
                gemItems[i].desc = in.readUTF();
                ItemType item = gemItems[i];
                item.extra = in.readUTF();
                gemItems[i].slot = in.readByte();
                gemItems[i].price = in.readInt();
                gemItems[i].power = in.readShort();
                gemItems[i].guard = in.readShort();
                String[] gemParts;
                // An empty first part leaves gemAtk and gemDef at zero. The stat field below must
                // hold at least one number, and agi, vit and intel are optional in that order.
                if ((gemParts = CollisionUtil.splitText(in.readUTF(), ','))[0].length() > 0) {
                    gemItems[i].gemAtk = Short.parseShort(gemParts[0]);
                    if (gemParts.length > 1) {
                        gemItems[i].gemDef = Short.parseShort(gemParts[1]);
                    }
                }

                String[] statParts = CollisionUtil.splitText(in.readUTF(), ',');
                gemItems[i].str = Short.parseShort(statParts[0]);
                if (statParts.length > 1) {
                    gemItems[i].agi = Short.parseShort(statParts[1]);
                }

                if (statParts.length > 2) {
                    gemItems[i].vit = Short.parseShort(statParts[2]);
                }

                if (statParts.length > 3) {
                    gemItems[i].intel = Short.parseShort(statParts[3]);
                }

                gemItems[i].hp = in.readShort();
                gemItems[i].mp = in.readShort();
                gemItems[i].mag = in.readShort();
                gemItems[i].group = in.readByte();
            }

            in.close();
            resource.close();
        }
    }

    private void loadCraftItems(String path) throws IOException {
        if (craftItems == null) {
            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(resource);
            int count = in.readInt();
            craftItems = new Buff[count];

            for(int i = 0; i < count; ++i) {
                craftItems[i] = new Buff();
                craftItems[i].type = in.readByte();
                craftItems[i].name = in.readUTF();
                craftItems[i].kind = in.readByte();
                craftItems[i].desc = in.readUTF();
                craftItems[i].value = in.readInt();
                craftItems[i].duration = in.readInt();
                craftItems[i].cost = in.readInt();
                craftItems[i].slot = in.readByte();
            }

            in.close();
            resource.close();
        }
    }

    public final void addActor(Actor actor) {
        this.actionQueue.addElement(actor);
    }

    /**
     * The ticker has three slots. Each active slot moves down one place, starting from the bottom,
     * and the TextBox objects are swapped rather than copied, so slot 0 reuses an existing box.
     * Anything in slot 2 is lost once slot 1 moves into it.
     */
    public final void addLine(String text) {
        TextBox swap;
        for (int i = 1; i >= 0; --i) {
            if (this.cooldowns[1][i] > 0) {
                swap = this.effects[i + 1];
                this.effects[i + 1] = this.effects[i];
                this.effects[i] = swap;
                this.cooldowns[0][i + 1] = this.cooldowns[0][i];
                this.cooldowns[1][i + 1] = this.cooldowns[1][i];
            }
        }

        this.effects[0].setText("<c=-1,0,1>" + text);
        // The new line starts one full text width left of the origin, and cursorLimit sets how
        // long it stays. Row 0 of cooldowns holds the x position and row 1 the remaining time.
        int startX = -this.effects[0].width;
        this.cooldowns[0][0] = startX;
        this.cooldowns[1][0] = this.cursorLimit;
    }

    private void dropReward(Attack target) {
        // Drops happen only when this condition is not met. The tiers below nest: a roll under 4
        // gives both the type 2 and the type 1 effect. Gold needs a roll above 30.
        if (!isConditionMet(true, 0)) {
            int roll = CollisionUtil.randomInt(100, true);
            if (roll > 30) {
                this.effects2.addElement(new Effect(0, 0, target.getGold(), target.tileX, target.tileY));
            }

            if (roll < 5) {
                this.effects2.addElement(new Effect(1, 0, 1, target.tileX, target.tileY));
            }

            if (roll < 4) {
                this.effects2.addElement(new Effect(2, 0, 1, target.tileX, target.tileY));
            }

            switch(target.kind) {
                case 200:
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 14, 1, target.tileX, target.tileY));
                    }
                    break;
                case 201:
                    break;
                case 202:
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 4, 1, target.tileX, target.tileY));
                    }

                    if (roll < 5) {
                        this.effects2.addElement(new Effect(3, 5, 1, target.tileX, target.tileY));
                    }
                    break;
                case 203:
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 4, 1, target.tileX, target.tileY));
                    }
                    break;
                case 204:
                case 205:
                case 207:
                case 213:
                case 217:
                default:
                    break;
                case 206:
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 2, 1, target.tileX, target.tileY));
                    }

                    // Kills are counted in direction, which is also saved, and capped at 10 so the
                    // byte stops growing. The stage is completed when the count reaches 10 and
                    // stays at 10 on later kills while the stage is open.
                    if (this.isStageOpen(false, 3)) {
                        if (this.direction < 10) {
                            ++this.direction;
                        }

                        if (this.direction == 10) {
                            this.completeStage(false, 3);
                        }
                    }
                    break;
                case 208:
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 11, 1, target.tileX, target.tileY));
                    }

                    // Works the same way as the 206 counter, using facing and stage 8.
                    if (this.isStageOpen(false, 8)) {
                        if (this.facing < 10) {
                            ++this.facing;
                        }

                        if (this.facing == 10) {
                            this.completeStage(false, 8);
                        }
                    }
                    break;
                case 209:
                    this.effects2.addElement(new Effect(1, 1, 1, target.tileX, target.tileY));
                    this.effects2.addElement(new Effect(2, 1, 1, target.tileX, target.tileY));
                    this.effects2.addElement(new Effect(0, 0, 5000, target.tileX, target.tileY));
                    break;
                case 210:
                    // The item and the line are given only while stage 6 is open. Completing the
                    // stage stops it being given twice.
                    if (this.isStageOpen(false, 6)) {
                        this.player.eventQueue.enqueue(new Action(7, 1));
                        this.completeStage(false, 6);
                        this.addLine("得到1个育母蜘蛛丝");
                    }

                    this.effects2.addElement(new Effect(1, 1, 1, target.tileX, target.tileY));
                    this.effects2.addElement(new Effect(2, 0, 1, target.tileX, target.tileY));
                    this.effects2.addElement(new Effect(0, 0, 1000, target.tileX, target.tileY));
                    break;
                case 211:
                    this.effects2.addElement(new Effect(1, 1, 1, target.tileX, target.tileY));
                    this.effects2.addElement(new Effect(2, 1, 1, target.tileX, target.tileY));
                    this.effects2.addElement(new Effect(0, 0, 5000, target.tileX, target.tileY));
                    break;
                case 212:
                    this.effects2.addElement(new Effect(1, 1, 1, target.tileX, target.tileY));
                    this.effects2.addElement(new Effect(2, 1, 1, target.tileX, target.tileY));
                    this.effects2.addElement(new Effect(0, 0, 10000, target.tileX, target.tileY));
                    break;
                case 214:
                    break;
                case 215:
                    // The break makes these two drops exclusive. A roll under 30 gives item 9, and
                    // a roll from 30 to 59 gives item 12.
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 9, 1, target.tileX, target.tileY));
                        break;
                    }

                    if (roll < 60) {
                        this.effects2.addElement(new Effect(3, 12, 1, target.tileX, target.tileY));
                    }
                    break;
                case 216:
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 6, 1, target.tileX, target.tileY));
                    }
                    break;
                case 218:
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 8, 1, target.tileX, target.tileY));
                    }
                    break;
                case 219:
                    if (roll < 30) {
                        this.effects2.addElement(new Effect(3, 15, 1, target.tileX, target.tileY));
                    }
            }

        }
    }

    /**
     * The intro runs animStep from 0 up to animLimit 10 in state 22.
     */
    final void startBattleIntro() {
        this.player.redraw = true;
        this.battleActive = true;
        this.animStep = 0;
        this.animLimit = 10;
        this.state = 22;
    }

    private void drawDialog(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The subtraction binds before the shift, so this centres the text block vertically. Five
        // lines at a font height of 16 give (320 - 80) >> 1 = 120.
        int top = 320 - this.pageTexts.length * this.fontHeight >> 1;

        // Lines before the current one are shown whole, the current one up to the cursor
        for (int line = 0; line < this.pageTexts.length; ++line) {
            if (line < this.pageIndex) {
                g.setClip(10, top + this.fontHeight * line, 220, this.fontHeight);
            } else if (line == this.pageIndex) {
                g.setClip(10, top + this.fontHeight * line, this.cursorPos, this.fontHeight);
            }

            g.setColor(-1);
            g.drawString(this.pageTexts[line], 10, top + this.fontHeight * line, 0);
        }

    }

    private void advanceDialog() {
        if (this.pageIndex < this.pageTexts.length) {
            // Reveals 2 pixels per call until the line's full width is shown. The 216 limit keeps
            // the cursor inside the 220-pixel wrap width used in setDialogText.
            if (this.cursorPos <= 216 && this.cursorPos < this.font.stringWidth(this.pageTexts[this.pageIndex])) {
                this.cursorPos += 2;
            } else {
                ++this.pageIndex;
                this.cursorPos = 0;
            }
        } else {
            // Runs only once every line has been revealed. Each later call repeats this step.
            if (this.tipShown) {
                this.state = 12;
            }

            if (this.mode == 2) {
                this.exitRequested = true;
            }

        }
    }

    private void drawReviveMenu(Graphics g) {
        CollisionUtil.fillBackground(g, 240, 320);
        // The bar is four font heights tall and centred on y = 160. A font height of 16 gives a
        // bar from 128 to 192.
        int top = 160 - this.fontHeight - this.fontHeight;
        CollisionUtil.fillBar(g, 0, top, 240, this.fontHeight << 2);
        g.setColor(-1);
        // Anchor 17 is horizontal centre plus top. Below, 20 anchors to the top-left at x 0 and 24
        // to the top-right at x 237.
        g.drawString("原地复活", 120, top + 2, 17);
        int costY = top + (this.fontHeight + 3);
        // The cost line is drawn only in debug mode.
        if (debugMode) {
            g.drawString("需5000金钱", 120, costY, 17);
        }

        int keysY = costY + (this.fontHeight + 3);
        g.drawString("确定", 0, keysY, 20);
        g.drawString("返回", 237, keysY, 24);
    }

    /**
     * Maps menuMode 0 to 5 onto these codes, and any other value onto -1.
     */
    private byte getDirectionCode() {
        switch(this.menuMode) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 4;
            case 3:
                return 0;
            case 4:
                return 3;
            case 5:
                return 5;
            default:
                return -1;
        }
    }
}
