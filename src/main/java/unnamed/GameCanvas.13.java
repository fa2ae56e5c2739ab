package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that holds the game state, the HUD and the shared data tables. The public
 * static instance gives other classes access to it.
 */
public final class GameCanvas extends FullCanvas implements Listener, Runnable {

    public static GameCanvas instance;
    private Thread gameThread;

    private final Font font = Ui.font;
    /**
     * 字体高
     */
    private final int fontHeight = font.getHeight();

    private byte screenState;
    private byte lastScreenState;
    private byte levelIndex;
    private Image bgImage;
    /**
     * 封面音乐资源路径
     */
    private String coverMusicPath = "/cover.mid";
    private byte volumeIndex;
    private Image panelImage;
    private boolean active;
    private int cameraY;
    private int[] minimapData;
    private int scrollOffset2;
    private Dialog scriptRunner;

    private String caption;
    byte action;
    private int activeTowerIndex;
    private int cameraX2;
    private int cameraY2;
    private int mapWidthPx;
    private int funds;
    private Message currentMessage;

    private Vector messageQueue = new Vector();
    /**
     * 侧边消息（最多 3 条）
     */
    private Message[] sideSprites = new Message[3];
    /**
     * 侧边消息的偏移[0]与剩余显示时间[1]
     */
    private int[][] cooldowns = new int[2][3];
    /**
     * 侧边消息的显示时长
     */
    private int hudY = 35;

    /**
     * 逐行显示的文本
     */
    private String[] textLines;
    /**
     * 当前行已显示的宽度
     */
    private int pageIndex = 0;
    /**
     * 当前显示到的行
     */
    private int itemIndex = 0;
    private boolean textCentered;
    private int pageHeight;
    private int colOffset;

    /**
     * 装备格光标
     */
    private byte cellIndex2;
    /**
     * 背包光标
     */
    private int listIndex;
    /**
     * 背包页码
     */
    private int gridPage;
    private Image equipImage;
    /**
     * 数字图片
     */
    private Image countDigitsImage;
    private Equipment[] tasks;
    private int activeTaskCount;
    private final int originX;
    private final int originY;
    private final int screenHeight;

    private int actorY;
    private String[] buttonLabels = new String[]{"", "", "", ""};
    private byte buttonCount;
    private Vector items;

    private int unitPrice;
    /**
     * Static tables shared by all instances. Each loader fills its table once and keeps it.
     */
    static ItemDef[] effects;
    private static BaseItem[] itemDefs;
    private static Skill[] sortItems;
    static MonsterDef[] bagSlots;
    static Effect[] equipSlots;

    private Vector activeTasks = new Vector(100, 20);
    /**
     * 掉落物列表
     */
    private Vector particles = new Vector(5, 1);
    public GameState player;
    public boolean exitRequested;

    private int bindValue;
    /**
     * “暂无存档”字符串宽度
     */
    private final int emptyLabelWidth = font.stringWidth("暂无存档");
    private int gemBaseIndex;

    private byte task3KillCount;
    private byte demonKillCount;

    /**
     * 六个装备格的位置
     */
    private final byte[][] cellOffsets = new byte[][]{{6, 57}, {34, 43},
            {62, 57}, {6, 94},
            {34, 110}, {62, 94}};

    private int animFrame2;
    private int animSpeed;
    private Image itemIcons;
    private Image accessoryIcons;
    /**
     * 药水图标
     */
    private Image potionIcons;

    private int[][] actorEvents;
    private int eventCount;
    private static boolean cheatEnabled;

    /**
     * 读取编号 200 起的条目数据，图像信息取自 itemDefs
     *
     * @param path
     * @throws IOException
     */
    private void loadEnemyData(String path) throws IOException {
        // The table is static and loaded only once, so later calls return at once even with a
        // different path. itemDefs must already be loaded, because the image data is copied from
        // it.
        if (sortItems != null) {
            return;
        }
        int firstIndex = 0;

        int column;
        // Records are paired by position with itemDefs, starting from the first entry whose id is
        // 200. Those entries must therefore be contiguous and in file order. If no id is 200,
        // pairing starts at index 0. More records than remaining entries throws
        // ArrayIndexOutOfBoundsException.
        for (column = 0; column < itemDefs.length; ++column) {
            if (itemDefs[column].id == 200) {
                firstIndex = column;
                break;
            }
        }

        // getResourceAsStream returns null for a missing resource, so a wrong path fails at the
        // first read.
        InputStream input = this.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(input);
        // Each record holds, in this order: short id; an "hp[,growth]" string; byte level; attack,
        // defense and agility strings in the same value[,growth] form; the skill, drop and action
        // lists; "exp,growth"; short gold; byte moveType; byte boss flag; byte aiType. The order
        // must match the file exactly.
        int count = stream.readInt();
        sortItems = new Skill[count];

        for (int index = 0; index < count; ++index) {
            sortItems[index] = new Skill();
            sortItems[index].id = stream.readShort();
            sortItems[index].imageId = itemDefs[firstIndex + index].imageId;
            sortItems[index].frameCount = itemDefs[firstIndex + index].frameCount;
            sortItems[index].frameWidth = itemDefs[firstIndex + index].frameWidth;
            sortItems[index].frameHeight = itemDefs[firstIndex + index].frameHeight;
            sortItems[index].frames = itemDefs[firstIndex + index].frames;
            String[] parts = Collision.split(stream.readUTF(), ',');
            sortItems[index].hp = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                sortItems[index].hpGrowth = Short.parseShort(parts[1]);
            }

            sortItems[index].level = stream.readByte();
            parts = Collision.split(stream.readUTF(), ',');
            sortItems[index].attack = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                sortItems[index].attackGrowth = Short.parseShort(parts[1]);
            }

            parts = Collision.split(stream.readUTF(), ',');
            sortItems[index].defense = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                sortItems[index].defenseGrowth = Short.parseShort(parts[1]);
            }

            parts = Collision.split(stream.readUTF(), ',');
            sortItems[index].agility = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                sortItems[index].agilityGrowth = Short.parseShort(parts[1]);
            }

            // A semicolon list of "id,level,rate" triples. An empty segment leaves its slot at 0,
            // but a non-empty segment needs all three fields.
            parts = Collision.split(stream.readUTF(), ';');
            sortItems[index].skillIds = new short[parts.length];
            sortItems[index].skillLevels = new byte[parts.length];
            sortItems[index].skillRates = new byte[parts.length];

            for (column = 0; column < parts.length; ++column) {
                if (parts[column].length() > 0) {
                    String[] fields = Collision.split(parts[column], ',');
                    sortItems[index].skillIds[column] = Short.parseShort(fields[0]);
                    sortItems[index].skillLevels[column] = Byte.parseByte(fields[1]);
                    sortItems[index].skillRates[column] = Byte.parseByte(fields[2]);
                }
            }

            // A semicolon list of "id,rate" pairs, where empty segments stay at 0.
            parts = Collision.split(stream.readUTF(), ';');
            sortItems[index].dropIds = new int[parts.length];
            sortItems[index].dropRates = new short[parts.length];

            for (column = 0; column < parts.length; ++column) {
                if (parts[column].length() > 0) {
                    String[] fields = Collision.split(parts[column], ',');
                    sortItems[index].dropIds[column] = Integer.parseInt(fields[0]);
                    sortItems[index].dropRates[column] = Short.parseShort(fields[1]);
                }
            }

            // Every action segment must be a number. Unlike the lists above, an empty segment is
            // not skipped and fails to parse.
            parts = Collision.split(stream.readUTF(), ';');
            sortItems[index].actionIds = new short[parts.length];

            for (column = 0; column < parts.length; ++column) {
                sortItems[index].actionIds[column] = Short.parseShort(parts[column]);
            }

            // Exp growth is required here, so a value without a comma throws.
            parts = Collision.split(stream.readUTF(), ',');
            sortItems[index].exp = Integer.parseInt(parts[0]);
            sortItems[index].expGrowth = Short.parseShort(parts[1]);
            sortItems[index].gold = stream.readShort();
            sortItems[index].moveType = stream.readByte();
            // Only a stored 1 marks a boss; any other byte gives false.
            sortItems[index].boss = stream.readByte() == 1;
            sortItems[index].aiType = stream.readByte();
        }

        stream.close();
        input.close();
    }

    /**
     * 读取 bagSlots 数据
     *
     * @param path
     * @throws IOException
     */
    private void loadBagSlots(String path) throws IOException {
        // Loaded only once, like the other static tables, so the path of any later call is
        // ignored.
        if (bagSlots != null) {
            return;
        }

        InputStream input = this.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(input);
        // Each record holds, in this order: byte id, name, byte kind, description, detail, byte
        // icon, int price, short level, short durability, the damage string, the bonus string,
        // three shorts and byte quality.
        int count = stream.readInt();
        bagSlots = new MonsterDef[count];

        for (int index = 0; index < count; ++index) {
            bagSlots[index] = new MonsterDef();
            bagSlots[index].id = stream.readByte();
            bagSlots[index].name = stream.readUTF();
            bagSlots[index].kind = stream.readByte();
            bagSlots[index].description = stream.readUTF();
            bagSlots[index].detail = stream.readUTF();
            bagSlots[index].iconIndex = stream.readByte();
            bagSlots[index].price = stream.readInt();
            bagSlots[index].requiredLevel = stream.readShort();
            bagSlots[index].durability = stream.readShort();
            // Damage is "min[,max]"; an empty string leaves both at 0.
            String[] parts = Collision.split(stream.readUTF(), ',');
            if (parts[0].length() > 0) {
                bagSlots[index].minDamage = Short.parseShort(parts[0]);
                if (parts.length > 1) {
                    bagSlots[index].maxDamage = Short.parseShort(parts[1]);
                }
            }

            // Bonuses are "hp[,mp[,attack[,defense]]]". hp is required, and the rest default to 0
            // when missing.
            parts = Collision.split(stream.readUTF(), ',');
            bagSlots[index].hpBonus = Short.parseShort(parts[0]);
            if (parts.length > 1) {
                bagSlots[index].mpBonus = Short.parseShort(parts[1]);
            }

            if (parts.length > 2) {
                bagSlots[index].attackBonus = Short.parseShort(parts[2]);
            }

            if (parts.length > 3) {
                bagSlots[index].defenseBonus = Short.parseShort(parts[3]);
            }

            bagSlots[index].strength = stream.readShort();
            bagSlots[index].agility = stream.readShort();
            bagSlots[index].intellect = stream.readShort();
            bagSlots[index].quality = stream.readByte();
        }

        stream.close();
        input.close();
    }

    /**
     * 读取 equipSlots 数据
     *
     * @param path
     * @throws IOException
     */
    private void loadEquipSlots(String path) throws IOException {
        if (equipSlots != null) {
            return;
        }

        InputStream input = this.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(input);
        // Each fixed-width record holds byte id, name, byte kind, description, int price, int
        // duration, int power and byte icon.
        int count = stream.readInt();
        equipSlots = new Effect[count];

        for (int index = 0; index < count; ++index) {
            equipSlots[index] = new Effect();
            equipSlots[index].id = stream.readByte();
            equipSlots[index].name = stream.readUTF();
            equipSlots[index].kind = stream.readByte();
            equipSlots[index].description = stream.readUTF();
            equipSlots[index].price = stream.readInt();
            equipSlots[index].duration = stream.readInt();
            equipSlots[index].power = stream.readInt();
            equipSlots[index].iconIndex = stream.readByte();
        }

        stream.close();
        input.close();
    }

    /**
     * 加入活动角色列表
     */
    public final void addSprite(Actor actor) {
        this.activeTasks.addElement(actor);
    }

    /**
     * 新增一条侧边消息，已有消息依次后移
     *
     * @param text
     */
    public final void pushSideMessage(String text) {
        int slot;
        // Walks from slot 1 down to 0 so that slot 1 moves into 2 before slot 0 overwrites 1. Only
        // slots with time left are shifted. The three Message objects are swapped rather than
        // dropped, so the oldest one ends up in slot 0 and is reused for the new text.
        for (slot = 1; slot >= 0; --slot) {
            if (this.cooldowns[1][slot] > 0) {
                Message swap = this.sideSprites[slot + 1];
                this.sideSprites[slot + 1] = this.sideSprites[slot];
                this.sideSprites[slot] = swap;
                this.cooldowns[0][slot + 1] = this.cooldowns[0][slot];
                this.cooldowns[1][slot + 1] = this.cooldowns[1][slot];
            }
        }

        // sideSprites[0] must already hold a Message, because it is reused rather than created,
        // and the array starts out all null.
        this.sideSprites[0].setText("<c=-1,0,1>" + text);
        this.cooldowns[0][0] = -this.sideSprites[0].width;
        this.cooldowns[1][0] = this.hudY;
    }

    /**
     * 按怪物类型随机生成掉落物，并推进相关任务
     *
     * @param monster
     */
    private void dropLoot(Monster monster) {
        // When checkTurnEnd(true, 0) returns true, nothing drops and no task advances.
        if (checkTurnEnd(true, 0)) {
            return;
        }

        int roll;
        // A single roll serves every chance below, so the drops are linked. Gold comes only when
        // the roll is above 30, so it never comes with a drop that needs a roll below 30. A roll
        // below 4 always also gives the drop for a roll below 5. A roll of exactly 30 gives none
        // of them.
        if ((roll = Collision.random(100, true)) > 30) {
            particles.addElement(new Drop(0, 0, monster.getGold(),
                    monster.x, monster.y));
        }

        if (roll < 5) {
            particles.addElement(new Drop(1, 0, 1,
                    monster.x, monster.y));
        }

        if (roll < 4) {
            particles.addElement(new Drop(2, 0, 1,
                    monster.x, monster.y));
        }

        switch (monster.type) {
            case 200:
                if (roll < 30) {
                    particles.addElement(new Drop(3, 14, 1, monster.x,
                            monster.y));
                }

                return;
            case 201:
                return;
            case 202:
                if (roll < 30) {
                    particles.addElement(new Drop(3, 4, 1, monster.x,
                            monster.y));
                }

                if (roll < 5) {
                    particles.addElement(new Drop(3, 5, 1, monster.x,
                            monster.y));
                }

                return;
            case 203:
                if (roll < 30) {
                    particles.addElement(new Drop(3, 4, 1, monster.x,
                            monster.y));
                }

                return;
            case 204:
                return;
            case 205:
                return;
            case 206:
                if (roll < 30) {
                    particles.addElement(new Drop(3, 2, 1, monster.x,
                            monster.y));
                }

                // The byte counter is capped at 10. After that, each further kill made while
                // isTaskDone(false, 3) holds calls resetTaskProgress again.
                if (isTaskDone(false, 3)) {
                    if (task3KillCount < 10) {
                        ++task3KillCount;
                    }

                    if (task3KillCount == 10) {
                        resetTaskProgress(false, 3);
                    }
                }

                return;
            case 207:
            case 214:
                return;
            case 208:
                if (roll < 30) {
                    particles.addElement(new Drop(3, 11, 1, monster.x,
                            monster.y));
                }

                // Same rule as task 3, here with demonKillCount for task 8.
                if (isTaskDone(false, 8)) {
                    if (demonKillCount < 10) {
                        ++demonKillCount;
                    }

                    if (demonKillCount == 10) {
                        resetTaskProgress(false, 8);
                    }
                }

                return;
            // Types 209, 211 and 212 always produce drops 1 and 2 plus fixed gold (5000, 5000 and
            // 10000), whatever the roll.
            case 209:
                particles.addElement(new Drop(1, 1, 1, monster.x,
                        monster.y));
                particles.addElement(new Drop(2, 1, 1, monster.x,
                        monster.y));
                particles.addElement(new Drop(0, 0, 5000, monster.x,
                        monster.y));
                return;
            case 210:
                // The task 6 reward goes straight into the inventory rather than onto the ground.
                // It comes before the usual fixed drops.
                if (isTaskDone(false, 6)) {
                    player.inventory.add(new Potion(7, 1));
                    resetTaskProgress(false, 6);
                    pushSideMessage("得到1个育母蜘蛛丝");
                }

                particles.addElement(new Drop(1, 1, 1, monster.x,
                        monster.y));
                particles.addElement(new Drop(2, 0, 1, monster.x,
                        monster.y));
                particles.addElement(new Drop(0, 0, 1000,
                        monster.x, monster.y));
                return;
            case 211:
                particles.addElement(new Drop(1, 1, 1, monster.x,
                        monster.y));
                particles.addElement(new Drop(2, 1, 1, monster.x,
                        monster.y));
                particles.addElement(new Drop(0, 0, 5000, monster.x,
                        monster.y));
                return;
            case 212:
                particles.addElement(new Drop(1, 1, 1, monster.x,
                        monster.y));
                particles.addElement(new Drop(2, 1, 1, monster.x,
                        monster.y));
                particles.addElement(new Drop(0, 0, 10000, monster.x,
                        monster.y));
                return;
            case 213:
                return;
            case 215:
                // The two ranges exclude each other: a roll below 30 gives item 9, and a roll from
                // 30 to 59 gives item 12.
                if (roll < 30) {
                    particles.addElement(new Drop(3, 9, 1, monster.x,
                            monster.y));
                    return;
                }

                if (roll < 60) {
                    particles.addElement(new Drop(3, 12, 1, monster.x,
                            monster.y));
                    return;
                }
                break;
            case 216:
                if (roll < 30) {
                    particles.addElement(new Drop(3, 6, 1, monster.x,
                            monster.y));
                    return;
                }
                break;
            case 217:
                return;
            case 218:
                if (roll < 30) {
                    particles.addElement(new Drop(3, 8, 1, monster.x,
                            monster.y));
                    return;
                }
                break;
            case 219:
                if (roll < 30) {
                    particles.addElement(new Drop(3, 15, 1, monster.x,
                            monster.y));
                }
        }
    }

    /**
     * 进入游戏画面
     */
    final void enterGameScreen() {
        this.player.started = true;
        this.active = true;
        this.pageHeight = 0;
        this.colOffset = 10;
        this.screenState = 22;
    }

    /**
     * 黑底上逐行展开文本
     *
     * @param graphics
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        // Subtraction binds before the shift, so this is (240 - lines * fontHeight) / 2, which
        // centres the block vertically. For example, 5 lines at height 16 give a top of 80.
        int top = 240 - this.textLines.length * this.fontHeight >> 1;

        // Lines after itemIndex set no clip of their own. They keep the current line's clip, which
        // lies above them, so they draw nothing until they are reached. The clip is still set on
        // return, so callers must reset it before drawing elsewhere.
        for (int line = 0; line < this.textLines.length; ++line) {
            if (line < this.itemIndex) {
                graphics.setClip(10, top + this.fontHeight * line, 300,
                        this.fontHeight);
            } else if (line == this.itemIndex) {
                graphics.setClip(10, top + this.fontHeight * line,
                        this.pageIndex, this.fontHeight);
            }

            graphics.setColor(-1);
            graphics.drawString(this.textLines[line], 10,
                    top + this.fontHeight * line, 0);
        }
    }

    /**
     * 推进文本显示，全部显示完后切换状态
     */
    private void advanceText() {
        if (this.itemIndex < this.textLines.length) {
            // Reveals 2 px per call and stops at 298 px, inside the 300 px clip. A 50 px line
            // takes 25 calls to show fully, and the 26th call moves to the next line with the
            // width reset to 0.
            if (this.pageIndex <= 296
                    && this.pageIndex < font
                    .stringWidth(this.textLines[this.itemIndex])) {
                this.pageIndex += 2;
            } else {
                ++this.itemIndex;
                this.pageIndex = 0;
            }
        } else {
            if (this.textCentered) {
                this.screenState = 12;
            }

            if (this.action == 2) {
                this.exitRequested = true;
            }
        }

    }

    /**
     * 按键时直接显示完当前行
     */
    private void skipText() {
        // Completes the current line at once; the next line still reveals gradually from width 0.
        if (Ui.isKeyPressed(true)
                && this.itemIndex < this.textLines.length) {
            ++this.itemIndex;
            this.pageIndex = 0;
        }

    }

    /**
     * 绘制原地复活确认框
     *
     * @param graphics
     */
    private void drawConfirm(Graphics graphics) {
        // The panel is 4 font heights tall and centred on y 120. With a font height of 16, top is
        // 88 and the panel spans 88 to 152.
        Collision.dimScreen(graphics, 320, 240);
        int top = 120 - this.fontHeight - this.fontHeight;
        Collision.drawPanel(graphics, 0, top, 320,
                this.fontHeight << 2);
        graphics.setColor(-1);
        // Anchor 17 is HCENTER|TOP. Below it, 20 is LEFT|TOP at x 0 and 24 is RIGHT|TOP at x 317.
        graphics.drawString("原地复活", 160, top + 2, 17);

        int line = top + (this.fontHeight + 3);
        if (cheatEnabled) {
            graphics.drawString("需5000金钱", 160, line, 17);
        }

        // The buttons move down one line whether or not the cost line is shown, so their position
        // stays fixed.
        line += this.fontHeight + 3;
        graphics.drawString("确定", 0, line, 20);
        graphics.drawString("返回", 317, line, 24);
    }

    /**
     * 将装备格编号换算为装备槽编号
     *
     * @return
     */
    private byte mapActionCode() {
        // Maps each equipment cell to a slot: cell 0→slot 2, 1→1, 2→4, 3→0, 4→3, 5→5, and any
        // other value gives -1. It must stay the exact inverse of the slot-to-cell switch in
        // drawEquipIcons, or the cursor and the drawn icons will refer to different slots.
        return (byte) (this.cellIndex2 == 0 ? 2
                : (this.cellIndex2 == 1 ? 1
                : (this.cellIndex2 == 2 ? 4
                : (this.cellIndex2 == 3 ? 0
                : (this.cellIndex2 == 4 ? 3
                : (this.cellIndex2 == 5 ? 5
                : -1))))));
    }

    /**
     * 绘制已装备物品的图标
     *
     * @param graphics
     */
    private void drawEquipIcons(Graphics graphics) {
        byte cell = 0;

        for (int slot = 0; slot < 6; ++slot) {
            // Maps each slot to its cell and is the inverse of mapActionCode. For example, slot 0
            // is drawn in cell 3 because mapActionCode maps cell 3 to slot 0.
            switch (slot) {
                case 0:
                    cell = 3;
                    break;
                case 1:
                    cell = 1;
                    break;
                case 2:
                    cell = 0;
                    break;
                case 3:
                    cell = 4;
                    break;
                case 4:
                    cell = 2;
                    break;
                case 5:
                    cell = 5;
                    break;
            }

            // Empty slots draw nothing. icon << 4 selects a 16 px column in equipImage, so icon 3
            // reads from x 48. Icons sit 5 px inside each cellOffsets position.
            if (this.player.equipped[slot] != null) {
                byte icon = this.player.equipped[slot].def.iconIndex;
                this.drawClipped(graphics, this.equipImage, this.originX
                                + this.cellOffsets[cell][0] + 5,
                        this.originY + this.cellOffsets[cell][1] + 5, icon << 4,
                        0, 16, 16);
            }
        }

    }

    /**
     * 绘制背包当前页的物品格（每页 20 格，每行 4 格）
     *
     * @param graphics
     * @param left
     * @param top
     */
    private void drawBagPage(Graphics graphics, int left, int top) {
        Collision.dimScreen(graphics, 320, 240);
        this.drawBattleInfo(graphics);
        int size = this.player.inventory.entries.size();
        int first;
        // Also returns when the inventory is empty, since size - 1 is then -1.
        if ((first = this.gridPage * 20) > size - 1) {
            return;
        }

        int last;
        if ((last = first + 20 - 1) > size - 1) {
            last = size - 1;
        }

        for (int index = first; index <= last; ++index) {
            // Each page has 4 columns 19 px apart and 5 rows 20 px apart. For example, index 27 on
            // page 1 sits in column 3, row 1, at (left + 57, top + 20).
            int x = left + index % 4 * 19;
            int y = top + index % 20 / 4 * 20;
            if (index < this.player.inventory.entries.size()) {
                Entry entry = (Entry) this.player.inventory.entries
                        .elementAt(index);
                int icon;
                switch (entry.kind) {
                    // continue skips the count that is drawn after the switch. Kinds 1 to 3 and
                    // unknown kinds break to it, so an unknown kind gets a count but no icon.
                    case 0:
                        icon = ((BagItem) entry).def.iconIndex;
                        this.drawClipped(graphics, this.equipImage,
                                x, y, icon << 4, 0, 16, 16);
                        continue;
                    case 1:
                        icon = ((Weapon) entry).getIconIndex();
                        this.drawClipped(graphics, this.itemIcons,
                                x, y, icon << 4, 0, 16, 16);
                        break;
                    case 2:
                        icon = ((Armor) entry).getIconIndex();
                        this.drawClipped(graphics,
                                this.accessoryIcons, x, y, icon << 4, 0,
                                16, 16);
                        break;
                    case 3:
                        icon = ((ItemSprite) entry).def.iconIndex;
                        this.drawClipped(graphics, this.player.materialIcons,
                                x, y, icon << 4, 0, 16, 16);
                        break;
                    case 4:
                        Potion potion = (Potion) entry;
                        switch (potion.type) {
                            case 0:
                                icon = 1;
                                break;
                            case 1:
                                icon = 2;
                                break;
                            case 2:
                                icon = 3;
                                break;
                            case 3:
                            case 10:
                            case 13:
                                icon = 4;
                                break;
                            case 4:
                            case 9:
                                icon = 9;
                                break;
                            case 5:
                                icon = 0;
                                break;
                            case 6:
                            case 7:
                                icon = 5;
                                break;
                            case 8:
                                icon = 6;
                                break;
                            case 11:
                                icon = 10;
                                break;
                            case 12:
                            case 14:
                                icon = 7;
                                break;
                            case 15:
                                icon = 8;
                                break;
                            default:
                                icon = 0;
                        }

                        this.drawClipped(graphics,
                                this.potionIcons, x, y, icon << 4, 0, 16,
                                16);
                        // 只有一个时不显示数量
                        if (potion.count > 1) {
                            break;
                        }
                        continue;
                    default:
                        break;
                }

                drawNumber(graphics,
                        this.countDigitsImage,
                        entry.getCount(), x + 16, y, 2, 1, -1);
            }
        }

    }

    /**
     * 绘制底部的六个格子，未开启的格子加上标记
     *
     * @param graphics
     */
    private void drawBattleInfo(Graphics graphics) {
        Collision.dimScreen(graphics, 320, 240);
        Inventory inventory = this.player.inventory;
        int left = this.originX + 22;
        int top = this.originY + 165;

        for (int slot = 0; slot < 6; ++slot) {
            // The six slots are 24 px apart and the lock sits 7 px in. slotOpen needs at least six
            // entries.
            graphics.drawImage(inventory.slotImage, left + slot * 24, top, 0);
            if (!inventory.slotOpen[slot]) {
                graphics.drawImage(inventory.lockImage, left + slot * 24 + 7,
                        top + 7, 0);
            }
        }

    }

    /**
     * 绘制底部一行装备图标（最多 6 个，从 animSpeed 开始）
     *
     * @param graphics
     */
    private void drawItemRow(Graphics graphics) {
        // animFrame2 is overwritten with the item count on every draw.
        this.animFrame2 = this.items.size();
        if (this.animFrame2 == 0) {
            return;
        }

        int left = this.originX + 21;
        int top = this.originY + 165;
        int end;
        // With 6 or more items, animSpeed must be at most size - 6, or elementAt throws. With
        // fewer than 6 items the row ends at the last item, so a non-zero animSpeed shows fewer
        // icons.
        if (this.animFrame2 < 6) {
            end = this.animFrame2;
        } else {
            end = this.animSpeed + 6;
        }

        for (int index = this.animSpeed; index < end; ++index) {
            int x = left + 24 * (index - this.animSpeed);
            // Every element of items must be a BagItem.
            BagItem item = (BagItem) this.items
                    .elementAt(index);
            this.drawClipped(graphics, this.equipImage, x, top, item.def.iconIndex << 4, 0, 16, 16);
        }

    }

    /**
     * 光标是否越过当前页或列表末尾
     *
     * @param fromItems 为 true 时检查 items，否则检查背包
     * @return
     */
    private boolean isPageEnd(boolean fromItems) {
        // A positive listIndex that is a multiple of 20 means the cursor has stepped past the 20th
        // cell of the page. For example, with gridPage 1, listIndex 3 and 22 items, 23 > 21 gives
        // true. An empty list always gives true.
        if (this.listIndex > 0 && this.listIndex % 20 == 0) {
            return true;
        } else {
            if (fromItems) {
                if (this.gridPage * 20 + this.listIndex > this.items.size() - 1) {
                    return true;
                }
            } else if (this.gridPage * 20 + this.listIndex > this.player.inventory.entries.size() - 1) {
                return true;
            }

            return false;
        }
    }

    /**
     * 当前页的起始位置是否已越过列表末尾
     *
     * @param fromItems 为 true 时检查 items，否则检查背包
     * @return
     */
    private boolean isPageStart(boolean fromItems) {
        // True when the first index of the page lies past the end of the list. An empty list gives
        // true even for page 0.
        if (!fromItems) {
            if (this.gridPage * 20 > this.player.inventory.entries
                    .size() - 1) {
                return true;
            }
        } else if (this.gridPage * 20 > this.items.size() - 1) {
            return true;
        }

        return false;
    }

    /**
     * 提示背包中没有装备
     */
    private void showEmptyBagNotice() {
        this.queueMessage("背包中没有装备", 0, (byte) 1);
    }

    /**
     * 设置按钮为“丢弃”“取消”
     */
    private void setItemButtons() {
        this.buttonLabels[0] = "丢弃";
        this.buttonLabels[1] = "取消";
        this.buttonCount = 2;
    }

    /**
     * 统计 tasks 开头连续非空的个数
     *
     * @return
     */
    private final int countActiveTasks() {
        int length = this.tasks.length;
        int count = 0;

        // Counting stops at the first null, so entries after a gap are not counted. The result is
        // also stored in activeTaskCount.
        for (int index = 0; index < length && this.tasks[index] != null; ++index) {
            ++count;
        }

        return this.activeTaskCount = count;
    }

    /**
     * 记录类型为 102 的事件；已有时重置其计数
     *
     * @param id
     * @param unused1
     * @param unused2
     */
    private void markActorEvent(int id, int unused1, int unused2) {
        int index;
        // Only rows of type 102 match. The same id with another type gets a row of its own.
        for (index = 0; index < this.eventCount; ++index) {
            if (this.actorEvents[index][0] == id
                    && this.actorEvents[index][2] == 102) {
                this.actorEvents[index][1] = 0;
                return;
            }
        }

        // There is no bound check, so actorEvents must have a free row at eventCount.
        this.actorEvents[index][0] = id;
        this.actorEvents[index][1] = 0;
        this.actorEvents[index][2] = 102;
        ++this.eventCount;
    }

    /**
     * 保存事件列表
     *
     * @param stream
     * @throws IOException
     */
    private void saveActorEvents(DataOutputStream stream) throws IOException {
        // Layout is an int count, then id, counter and type as ints for each row. loadActorEvents
        // must read them in the same order.
        stream.writeInt(this.eventCount);
        for (int index = 0; index < this.eventCount; ++index) {
            stream.writeInt(this.actorEvents[index][0]);
            stream.writeInt(this.actorEvents[index][1]);
            stream.writeInt(this.actorEvents[index][2]);
        }

    }

    /**
     * 读取事件列表
     *
     * @param stream
     * @throws IOException
     */
    private void loadActorEvents(DataInputStream stream) throws IOException {
        // Rows are read into the existing actorEvents array, which needs at least count rows. Rows
        // past count keep their old values.
        this.eventCount = stream.readInt();
        for (int index = 0; index < this.eventCount; ++index) {
            this.actorEvents[index][0] = stream.readInt();
            this.actorEvents[index][1] = stream.readInt();
            this.actorEvents[index][2] = stream.readInt();
        }

    }
}
