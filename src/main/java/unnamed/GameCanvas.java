package unnamed;

import com.dobetter.client.GameMidlet;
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
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements GameListener, Runnable
{
	public static GameCanvas instance;
	private Thread gameThread;
	/**
	 * Field initialisers run in declaration order before the constructor body, so font must stay
	 * above every field that measures with it.
	 */
	private final Font font = Resources.font;
	private final int fontHeight = this.font.getHeight();
	/**
	 * Width measured from a CJK glyph, for laying out the Chinese text used throughout.
	 */
	private final int chineseCharWidth = this.font.charWidth('你');
	private byte screenState;
	private byte lastScreenState;
	private Sprite panel;
	private int frameCounter;
	private Image backgroundImage;
	private byte titleMenuIndex;
	private Image volumeLitImage;
	private Image volumeUnlitImage;
	private static MusicPlayer musicPlayer;
	private String coverMusicPath = "/cover.mid";
	private byte volumeIndex;
	/**
	 * Indexed by volumeIndex; index 0 gives volume 0, which hideNotify treats as music off.
	 */
	private final byte[] volumeLevels = new byte[] {0, 25, 50, 75, 100};
	private final String[] volumeLabels = new String[] {"音量设置", "开", "关"};
	private TextBox activeLayer;
	private int selectedIndex;
	private final String[] saveSlotNames = new String[] {"自动存档", "玩家存档", "玩家存档"};
	/**
	 * Parallel to saveSlotNames and archiveKeys: index 0 is the auto-save slot, 1 and 2 the player
	 * slots.
	 */
	private String[] archiveNames = new String[] {"", "", ""};
	private int[] archiveSlots = new int[] {-1, -1, -1};
	private String[] archiveKeys = new String[] {"zsdhhAuto", "zsdhh0", "zsdhh1"};
	private Image loadingBarFrame;
	private Image loadingBarFill;
	private boolean assetsLoaded;
	private boolean startingNewGame;
	private int loadProgress;
	private int evenBarsX = 0;
	private int oddBarsX = 0;
	private boolean active;
	private TileMap map;
	private int cameraX;
	private int cameraY;
	private int[] minimapData;
	private int minimapWidth;
	private int minimapHeight;
	private boolean minimapShown;
	private ScriptRunner scriptRunner;
	private String pendingScript;
	private String currentScript;
	byte gamePhase;
	private byte cameraMode;
	private int cameraStepX;
	private int cameraStepY;
	private int cameraTargetX;
	private int cameraTargetY;
	private int savedCameraX;
	private int savedCameraY;
	private int scrollStepsDone;
	private int scrollStepCount;
	private boolean cameraFrozen;
	private int transitionTimer;
	private int transitionLimit;
	private Actor[] actors;
	private int[] moveDirections;
	private int[] moveSpeeds;
	private int[] moveTargets;
	private int[] moveProgress;
	private boolean followCamera;
	private boolean enemyNear;
	private String enemyName;
	private int enemyMaxHp;
	private int enemyHp;
	private int barY = this.font.getHeight();
	private int barX = 262;
	private int dialogOffset;
	private byte messageMode;
	private TextBox currentMessage;
	private Vector messageQueue = new Vector();
	private Vector messageModes = new Vector();
	private Vector messageDelays = new Vector();
	private long messageDelay;
	private long messageElapsed;
	private byte tickerPhase;
	private final int lineHeight = this.font.getHeight() + 10;
	private int fadeTicks;
	private int messageScroll;
	private String currentText;
	private Vector textQueue = new Vector(10);
	private TextBox[] sideMessages = new TextBox[3];
	private int[][] sideMessageSlots = new int[2][3];
	private int sideMessageTime = 35;
	private String[] textLines;
	private int pageIndex = 0;
	private int itemIndex = 0;
	private boolean textCentered;
	private Vector mapScripts = new Vector(5);
	private int lastTileX;
	private int lastTileY;
	private TextBox scrollBox;
	private String title;
	private Image nameImage;
	private Actor actor;
	private String mapName;
	private int mapNameWidth;
	private int mapNameDelay;
	private int idleFrames;
	private int mapNameOffset;
	private static String picPath = "/pic/";
	private static String actionPath = "/action/";
	public static Image dodgeImage;
	public static Image damageImage;
	public static Image critImage;
	public static Sprite attackAnim;
	private int pageHeight;
	private int colOffset;
	private int gridY;
	private byte mainMenuIndex;
	private byte rowIndex;
	private byte attributeType;
	private byte equipCell;
	private int listIndex;
	private boolean inDetail;
	private int rowNum;
	private int skillPage;
	private byte gridIndex;
	private int slotPage;
	private byte skillFocus;
	private int taskIndex;
	private int buttonCursor;
	private int shopCursor;
	private int tabIndex;
	private byte mainTab = 0;
	private byte materialTab = 1;
	private byte specialTab = 2;
	private int popupX;
	private int popupY;
	private int popupWidth;
	private int popupHeight;
	private Image[] buttonImages;
	private boolean tabOpen;
	private boolean dialogOpen;
	private boolean placingShortcut;
	private Image equipImage;
	private Image comboLabelImage;
	private Image countDigitsImage;
	private Image comboDigitsImage;
	private static Image[] digitImages;
	private Sprite digitRenderer;
	private byte subState;
	private String itemName;
	private TextBox tooltip;
	private Mission[] tasks;
	private int activeTaskCount;
	private final int originX;
	private final int originY;
	private final int screenWidth;
	private final int screenHeight;
	private int buttonWidth;
	private String[] buttonLabels = new String[] {"", "", "", ""};
	private byte buttonCount;
	private Vector items;
	private byte shortcutSlot;
	private boolean sellMode;
	private int unitPrice;
	static RoleInfo[] roleInfos;
	private static TypeInfo[] typeInfos;
	private static SortInfo[] sortItems;
	static ItemType[] equipTypes;
	static Buff[] itemTypes;
	private Vector mapActors = new Vector(100, 20);
	private Vector visibleActors = new Vector(20, 5);
	public Vector actorList = new Vector(10, 2);
	private Vector delayedSprites = new Vector(5, 1);
	private Vector eventList = new Vector(5, 1);
	private Vector visibleTriggers = new Vector(10, 5);
	private Vector drops = new Vector(5, 1);
	private int lastRecordId;
	private byte slotRowOffset;
	public Player player;
	public boolean stageReady;
	private boolean actionTaken;
	private boolean actionPending;
	private boolean inputLocked;
	public boolean keysBlocked;
	private boolean pathFound;
	private boolean slotRowHidden;
	private Vector timedItems;
	public static Sprite expressionPanel;
	/**
	 * Colour strings are six hex RGB digits with no leading '#'.
	 */
	public static final String[] QUALITY_COLORS = new String[] {"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
	private boolean gameStarted;
	public boolean resumeRequested;
	private static final String[] attributeNames = new String[] {"生命", "魔法", "耐力", "力量", "智慧", "敏捷", "命中", "暴击", "闪躲"};
	static final String[] eventKeys = new String[] {"event", "stageID"};
	private Image missionImage;
	private Image portraitImage;
	private Image hpBar;
	private Image mpBar;
	private Image expBar;
	private Image cursorImage;
	private Image selectImage;
	private Image slotImage;
	private Image markImage;
	private Image shopBackground;
	private Image shopOverlay;
	private boolean keyBlockLifted;
	private byte nextState;
	private boolean suspended;
	private Image heroImage;
	private Thread loadingThread;
	private boolean busy;
	private Image logoImage;
	private int logoTicks;
	/**
	 * One bit per entry of the outer dimension of moveOffsets, highest bit first.
	 */
	private static final int[] directionWeights = new int[] {8, 4, 2, 1};
	/**
	 * Shape is 4 x 2 x 4 {dx, dy} pairs; in each group of four, the first two offsets are one cell
	 * away and the last two are two cells away.
	 */
	private static final int[][][][] moveOffsets = new int[][][][] {{{{-1, 0}, {-1, -1}, {-2, 0}, {-2, -1}}, {{1, 0}, {1, -1}, {2, 0}, {2, -1}}}, {{{-1, 0}, {-1, 1}, {-2, 0}, {-2, 1}}, {{1, 0}, {1, 1}, {2, 0}, {2, 1}}}, {{{0, -1}, {-1, -1}, {0, -2}, {-1, -2}}, {{0, 1}, {-1, 1}, {0, 2}, {-1, 2}}}, {{{0, -1}, {1, -1}, {0, -2}, {1, -2}}, {{0, 1}, {1, 1}, {0, 2}, {1, 2}}}};
	private boolean showWebLink;
	private boolean showHelp;
	private byte gridColumns;
	private byte gridRows;
	private int gridSize;
	private final int emptyLabelWidth = this.font.stringWidth("暂无存档");
	private int tipIndex;
	private final String[] loadingTips = new String[] {"关闭音乐可以效提高游戏速度。", "按*键可切换主角连击动作。", "按#键可切换快捷栏。", "平衡的加属性点，这样会提高你的生存能力。", "提高天赋等级会增加技能效果，同时魔法消耗也会增加。", "装备强化有失败几率，请小心使用。", "装备镶嵌后不可还原，请小心使用。", "主角属性点添加后不能修改。", "主角天赋技能属性等级提升后不能修改。"};
	private static String pendingText = null;
	private int[] gradientColors;
	private int gemBaseIndex;
	private int equipScroll;
	private boolean loadingAbort;
	private boolean confirmPending;
	private long flashTimer;
	private boolean confirmMode;
	private byte wolfKillCount;
	private byte demonKillCount;
	private Image waitImage;
	/**
	 * Six {x, y} pairs, one per cell.
	 */
	private final byte[][] cellOffsets = new byte[][] {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
	private int listSize;
	private int listScroll;
	private boolean confirmOpen;
	private int animTick;
	private int countValue;
	private int animTime;
	private int actionState;
	private int actionIndex;
	private int cellIndex;
	private int animIdx;
	private int actionLevel;
	private int actionMode;
	private boolean animating;
	private int listLength;
	private Image frameImage;
	private final String[][] weaponInfos = new String[][] {{"左劈斩", "从右向左劈敌，伤害中等，需30握力值"}, {"右劈斩", "从左向右劈敌，伤害中等，需30握力值"}, {"下劈斩", "从上向下劈敌，伤害中等，需30握力值"}, {"挑刺", "刺向敌人头部，伤害较小，需20握力值"}, {"穿刺", "刺向敌人下身，伤害较小，需20握力值"}, {"旋风斩", "攻击四周敌人，伤害较高，需40握力值"}};
	private int maxAffordable;
	private int buyCount;
	private int sellTotal;
	private ItemType currentGear;
	private Buff currentStone;
	private EquipItem currentEquip;
	private boolean gemListOpen;
	private Vector candidates;
	private int[] candidateFilter = new int[20];
	private boolean stoneListOpen;
	private int[] slotCounts = new int[2];
	private Image dropCoinImage;
	private Image dropBagImage;
	private Image dropShadowImage;
	private Image glowImage;
	private Image itemIcons;
	private Image accessoryIcons;
	private Image groundImage;
	private Image taskIcon;
	private int[][] actorEvents;
	private int eventCount;
	private int animFrame;
	private int titlePhase;
	private byte anyKeyTimer;
	private int candidateIndex;
	private int scrollOffset;
	public static int initState;
	private static boolean cheatEnabled;
	public static byte saveSlot;
	static boolean specialItemBought;
	private int menuIndex;
	public static boolean exitRequested2;
	public static final byte[] levelCosts = new byte[] {1, 13, 15, 6, 3, 3};
	private final String[] shopItemNames = new String[] {"随身商店", "双倍经验", "连升五级", "亿万富翁", "宝石迷情", "技能狂人"};
	private boolean detailMode;
	private ScreenCanvas callback;

	@SuppressWarnings("deprecation")
	public GameCanvas()
	{
		GameCanvas.instance = this;
		// The full logical screen is 320x240; the fixed 176x204 play area below is centred inside
		// it.
		Resources.setBounds(0, 0, 320, 240);
		this.screenState = 4;
		this.screenWidth = 176;
		this.screenHeight = 204;
		// Shift binds looser than minus, so this is (320 - 176) >> 1 = 72; originY works out to
		// (240 - 204) >> 1 = 18.
		this.originX = 320 - this.screenWidth >> 1;
		this.originY = 240 - this.screenHeight >> 1;
		this.initShade();
		this.groundImage = Util.loadImage(new StringBuffer().append(GameCanvas.picPath).append("xitong.p").toString());
		try
		{
			// On failure the trace is printed and logoImage stays null.
			this.logoImage = Image.createImage("/logo/qqlogo.png");
			 
		}
		catch (IOException e) {
			e.printStackTrace();
		} 
		// Initialisation runs in state 4 and switches to state 0 only once the images are loaded.
		this.screenState = 0;
		this.titlePhase = 0; 
		RecordStore store = null;
		DataInputStream input = null;
		ByteArrayInputStream stream = null;
		try
		{
			// The store is created on first run. An empty store leaves both flags false and
			// saveSlot at 0.
			if((store = RecordStore.openRecordStore("zsdhh_sms", true)).getNumRecords() == 0)
			{
				cheatEnabled = false;
				specialItemBought = false;
				saveSlot = 0;
				store.closeRecordStore();
			} else
			{
				// Record 1 layout: boolean, boolean, then one byte, read in that order; saveSlot
				// is that byte.
				byte[] record = store.getRecord(1);
				input = new DataInputStream(stream = new ByteArrayInputStream(record));
				cheatEnabled = input.readBoolean();
				specialItemBought = input.readBoolean();
				saveSlot = input.readByte();
				input.close();
				stream.close();
				store.closeRecordStore();
			}
		} catch(Exception ex)
		{
			// Any store or read failure is only printed. Construction goes on with whatever values
			// were set before the failure.
			System.out.println(ex);
		}
		if(this.callback == null)
		{
			this.callback = new ScreenCanvas();
		}
		System.getProperty("microedition.jtwi.version");
	}

	// Draws the lower half of the system image in the bottom-right corner
	private final void drawLogo(Graphics graphics)
	{
		int width = this.groundImage.getWidth();
		int halfHeight = this.groundImage.getHeight() >> 1;
		// The source starts at row halfHeight, and the destination bottom-right is (320, 240). For
		// a 40-pixel-high image, rows 20 to 39 are drawn at y = 220.
		this.drawClipped(graphics, this.groundImage, 320 - width, 240 - halfHeight, 0, halfHeight, width, halfHeight);
	}
	

	public final void hideNotify()
	{
		// The suspended flag makes this run only once. Repeated hide notifications return here
		// without overwriting nextState.
		if(this.suspended)
		{
			return;
		}
		this.suspended = true;
		// Music is stopped only when volume is non-zero, and the player reference is dropped.
		if(this.volumeIndex != 0 && GameCanvas.musicPlayer != null)
		{
			GameCanvas.musicPlayer.stop();
			GameCanvas.musicPlayer = null;
		}
		// After a hide, keyBlockLifted is true exactly when keysBlocked is set. This re-enables
		// key input, which keyPressed blocks only for keysBlocked && !keyBlockLifted.
		this.keyBlockLifted = false;
		if(this.keysBlocked)
		{
			this.keyBlockLifted = true;
		}
		// Records the screen to return to. State 9 is recorded as -1 instead.
		if(this.screenState != 9)
		{
			this.nextState = this.screenState;
			return;
		}
		this.nextState = -1;
	}

	protected final void showNotify()
	{

	}

	protected final void keyPressed(int keyCode)
	{
		// Keys are ignored only while keysBlocked is set and keyBlockLifted is clear.
		if (this.keysBlocked && !this.keyBlockLifted) {
            return;
        }
        Resources.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) 
	{
        if (this.keysBlocked && !this.keyBlockLifted) {
            return;
        }
        Resources.keyReleased(keyCode);
        // Key state is refreshed after the release is recorded so that it reflects the key going
        // up.
        Resources.resetKeyHold();
    }

    protected final void paint(Graphics gfx) {
        // while the flash timer runs, the whole screen blinks white and red
        if (flashTimer > 0L) {
            // Counts down once per repaint, so the flash lasts flashTimer frames and swaps colour
            // every frame. The early return also skips the border and every screen below.
            flashTimer--;
            if ((flashTimer & 1L) == 0L) {
                gfx.setColor(-1);
            } else {
                gfx.setColor(0xff0000);
            }
            gfx.fillRect(0, 0, 320, 240);
            return;
        }
        gfx.setFont(font);
        if (suspended) {
            Resources.clearScreen(gfx, 0);
            Resources.resetClip(gfx);
            Util.drawCenteredText(gfx, "暂停", 320, 120, -1, font);
            drawLogo(gfx);
            return;
        }
        Resources.resetClip(gfx);
        switch (screenState) {
            case 0:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                if (logoImage != null) {
                    gfx.drawImage(logoImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 1:
            case 2:
                // The menu background sits under these boxes only when they were opened from the
                // main menu (state 5).
                if (lastScreenState == 5) {
                    gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                Util.drawFrame(gfx, originX, originY, screenWidth, 208, true, 0);
                drawLogo(gfx);
                activeLayer.draw(gfx, originX + 10, originY + 20);
                break;
            case 3:
                if (lastScreenState == 5) {
                    gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                drawVolumeScreen(gfx);
                break;
            case 4:
                Resources.clearScreen(gfx, 0);
                gfx.setColor(0xffffff);
                // Shift binds looser than minus, so this is (320 - width) / 2: a 64-pixel-wide
                // string starts at x = 128. Anchor 20 is TOP | LEFT.
                gfx.drawString("开启音乐？", 320 - font.stringWidth("开启音乐？") >> 1, 96, 20);
                gfx.drawString("是", 5, 240 - font.getHeight() - 5, 20);
                gfx.drawString("否", 320 - font.stringWidth("否") - 5, 240 - font.getHeight() - 5, 20);
                break;
            case 5:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                gfx.setColor(-1);
                if (showHelp) {
                    gfx.drawString("是否退出游戏", 160, 120, Graphics.TOP | Graphics.HCENTER);
                    gfx.drawString("确定", 0, 238, Graphics.BOTTOM | Graphics.LEFT);
                    gfx.drawString("取消", 320, 238, Graphics.BOTTOM | Graphics.RIGHT);
                } else if (showWebLink) {
                    gfx.drawString("连接QQ游戏中心", 160, 120, Graphics.TOP | Graphics.HCENTER);
                    gfx.drawString("会关闭游戏？", 160, 120 + fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
                    gfx.drawString("确定", 0, 238, Graphics.BOTTOM | Graphics.LEFT);
                    gfx.drawString("取消", 320, 238, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    // Help and web-link prompts take priority, and the animated menu is drawn only
                    // when neither is set. Phase 1 lifts the animation 10 pixels per frameCounter
                    // step.
                    switch (titlePhase) {
                        case 0:
                            if ((Util.frameCount & 15) < 6) {
                                Util.drawCenteredText(gfx, "按任意键继续", 320, 210, -1, font);
                            }
                            panel.drawAnimation(gfx, 0, Util.frameCount, 160, 60);
                            break;
                        case 1:
                            panel.drawAnimation(gfx, 0, Util.frameCount, 160, 60 - frameCounter * 10);
                            break;
                        case 2:
                            gfx.drawImage(heroImage, 160, 10, Graphics.TOP | Graphics.HCENTER);
                            panel.drawFrame(gfx, panel.animations[2].frameIds[frameCounter], 160, 110, false);
                            break;
                        case 3:
                            gfx.drawImage(heroImage, 160, 10, Graphics.TOP | Graphics.HCENTER);
                            panel.drawFrame(gfx, 27, 160, 110);
                            panel.drawFrame(gfx, panel.animations[3].frameIds[frameCounter], 160, 110, false);
                            break;
                        case 4:
                            gfx.drawImage(heroImage, 160, 10, Graphics.TOP | Graphics.HCENTER);
                            // Marker y follows the selected entry in 21-pixel rows:
                            // titleMenuIndex 2 gives 152.
                            panel.drawAnimation(gfx, 4, Util.frameCount, 160, 120 + titleMenuIndex * 21 - 10);
                            // advance the frame until it reaches the last one of the selected entry
                            panel.drawFrame(gfx, panel.animations[5].frameIds[animFrame < (titleMenuIndex + 1) * 5 - 1 ? animFrame++ : (titleMenuIndex + 1) * 5 - 1], 160, 110, false);
                            break;
                        default:
                            break;
                    }
                }
                drawFreeMemory(gfx);
                Util.resetClip(gfx, 320, 240);
                // Returns after drawing the same tail the other screens share below.
                return;
            case 7:
            case 8:
                if (lastScreenState == 5) {
                    if (backgroundImage != null) {
                        gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (lastScreenState == 18) {
                    drawGame(gfx);
                }
                int boxX = originX + 3;
                int boxY = originY + 6;
                Util.drawRgb(gfx, gradientColors, boxX, boxY, 170, 170, 0, true);
                Util.drawRgb(gfx, gradientColors, boxX, boxY + 170, 170, 30, 0, true);
                Util.resetClip(gfx, 320, 240);
                Util.drawFrame(gfx, boxX, boxY, 170, 200, false, 0);
                int textX = originX + 33;
                // Centres text in a 16-pixel line: a 12-pixel font gives 2. If the font is taller
                // than 16 the offset goes negative, and >> rounds down, so -3 gives -2.
                int textOffset = 16 - fontHeight >> 1;

                for (int slot = 0; slot < saveSlotNames.length; ++slot) {
                    // Each save slot takes a 58-pixel row. The selected one gets a 154x64
                    // highlight box.
                    int rowY = originY + 17 + slot * 58 + textOffset;
                    if (slot == selectedIndex) {
                        Util.drawFrame(gfx, boxX + 8, rowY - 4, 154, 64, false, 0);
                    }

                    // Slot 0, the automatic save, is drawn red. Player slots are drawn white.
                    Util.drawText(gfx, saveSlotNames[slot], textX + 10, rowY, slot == 0 ? 0xff0000 : -1, 0);
                    // -1 in archiveSlots marks an empty slot, which shows the precomputed
                    // placeholder label instead of a save point.
                    if (archiveSlots[slot] != -1) {
                        Util.drawText(gfx, "存档点：", textX + (138 - font.stringWidth(saveSlotNames[slot]) >> 1), rowY + 16, 0x00ff00, -1);
                        Util.drawText(gfx, archiveNames[slot], textX + (138 - font.stringWidth(saveSlotNames[slot]) >> 1), rowY + 32, 0xffff00, -1);
                    } else {
                        Util.drawText(gfx, "暂无存档", textX + (138 - emptyLabelWidth >> 1), rowY + 16, 0x00ff00, -1);
                    }
                }
                drawLogo(gfx);
                break;
            case 9:
                Resources.clearScreen(gfx, 0);
                gfx.setColor(-1);
                // Characters per wrapped line is the screen width in CJK glyphs minus one: a
                // 16-pixel glyph gives 19.
                Util.drawWrappedText(gfx, loadingTips[tipIndex], 320, 240, 320 / chineseCharWidth - 1, 40, -1, font);
                gfx.drawString("载入中...", 320 - font.stringWidth("加载中") - 10 >> 1, 150, 0);
                drawClipped(gfx, loadingBarFrame, 320 - loadingBarFrame.getWidth() >> 1, 190, 0, 0, loadingBarFrame.getWidth(), loadingBarFrame.getHeight());
                // Multiplying before dividing keeps small progress visible. With loadProgress 1 and
                // a 200-pixel bar this is 2 pixels, where dividing first would give 0. loadProgress
                // 80 fills the whole bar.
                drawClipped(gfx, loadingBarFill, 320 - loadingBarFill.getWidth() >> 1, 193, 0, 0, loadProgress * loadingBarFill.getWidth() / 80, loadingBarFill.getHeight());
                break;
            case 10:
                drawGame(gfx);
                drawBackdrop(gfx);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 25:
            case 26:
            case 27:
                // All these in-game states draw the game first, then their own panel on top.
                drawGame(gfx);
                if (screenState == 18) {
                    drawSystemMenu(gfx);
                } else if (screenState == 15) {
                    drawShopPanel(gfx);
                } else if (screenState == 14) {
                    drawTalkBox(gfx);
                } else if (screenState == 17) {
                    // States 17 and 19 keep the panel they were opened from visible underneath.
                    // Only 17 adds a dialog over it.
                    if (lastScreenState == 18) {
                        drawSystemMenu(gfx);
                    } else if (lastScreenState == 15) {
                        drawShopPanel(gfx);
                    } else if (lastScreenState == 25) {
                        drawInlay(gfx);
                    } else if (lastScreenState == 26) {
                        drawStrengthen(gfx);
                    } else if (lastScreenState == 27) {
                        drawShop(gfx);
                    }
                    drawMessageWindow(gfx);
                } else if (screenState == 22) {
                    drawRevivePrompt(gfx);
                } else if (screenState == 19) {
                    if (lastScreenState == 18) {
                        drawSystemMenu(gfx);
                    } else if (lastScreenState == 15) {
                        drawShopPanel(gfx);
                    } else if (lastScreenState == 25) {
                        drawInlay(gfx);
                    } else if (lastScreenState == 26) {
                        drawStrengthen(gfx);
                    }
                } else if (screenState == 25) {
                    drawInlay(gfx);
                } else if (screenState == 26) {
                    drawStrengthen(gfx);
                } else if (screenState == 27) {
                    drawShop(gfx);
                }
                break;
            case 21:
                drawMinimap(gfx);
                break;
            case 23:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                if (waitImage != null) {
                    gfx.drawImage(waitImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
                }
                // The prompt appears only once anyKeyTimer has reached 10.
                if (anyKeyTimer >= 10) {
                    Util.drawCenteredText(gfx, "任意键继续", 320, 200, -1, font);
                }
                break;
            case 24:
                drawUnfoldingText(gfx);
                break;
            default:
                break;
        }

        drawFreeMemory(gfx);
        Util.resetClip(gfx, 320, 240);
    }

    // drawn above the visible area
    private static void drawFreeMemory(Graphics gfx) {
        gfx.drawString("可用内存：" + Runtime.getRuntime().freeMemory(), 0, -50, 0);
    }

    private void loadMenuImages() {
        // 4 is the cap frame of entry 0 ((0 + 1) * 5 - 1), so the menu opens with the first entry
        // fully drawn rather than animating in.
        animFrame = 4;
        // Coming from the music question (state 4) starts at the press-any-key phase 0. Any other
        // entry starts the cover music and goes straight to phase 4.
        if (lastScreenState != 4) {
            if (musicPlayer == null) {
                playBgm(coverMusicPath);
            } else {
                playBgm("/cover.mid");
            }
            titlePhase = 4;
        } else {
            titlePhase = 0;
        }
        if (actorEvents == null) {
            actorEvents = new int[15][3];
        }
        // Each asset group is loaded once and kept, except heroImage, which is reloaded on every
        // call.
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage(picPath + "menu.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        heroImage = Util.loadImage(actionPath + "zhanshen.p");
        if (loadingBarFrame == null) {
            loadingBarFrame = Util.loadImage(picPath + "loading01.p");
            loadingBarFill = Util.loadImage(picPath + "loading02.p");
        }
        if (panel == null) {
            Image[] images = new Image[4];
            images[0] = Util.loadImage(actionPath + "ui-kaishi-00.p");
            images[1] = Util.loadImage(actionPath + "ui-kaishi-01.p");
            images[2] = Util.loadImage(actionPath + "ui-kaishi-02.p");
            images[3] = Util.loadImage(actionPath + "qq.p");
            panel = Sprite.load(actionPath + "ui-kaishi.n", images);
        }
        if (volumeLitImage == null) {
            volumeLitImage = Util.loadImage(picPath + "menu_music.p");
            volumeUnlitImage = Util.loadImage(picPath + "menu_music_bg.p");
        }
        if (buttonImages == null) {
            buttonImages = new Image[2];

            for (int index = 0; index < 2; ++index) {
                buttonImages[index] = Util.loadImage(picPath + "arrow_" + index + ".p");
            }
        }

        titleMenuIndex = 0;
        // The state changes only after every menu asset above has been requested, so the first
        // state-5 paint finds panel and heroImage set.
        screenState = 5;
    }

    private void loadSaveImages() {
        frameCounter = 0;
        titleMenuIndex = 0;
        // shopBackground guards this whole group, including the side sprites. releaseResources
        // never clears it, so the group loads once for the canvas's life.
        if (shopBackground == null) {
            shopBackground = Util.loadImage(picPath + "qiehuan.p");
            shopOverlay = Util.loadImage(picPath + "qiehuan1.p");

            for (int i = 0; i < 3; ++i) {
                sideMessages[i] = new TextBox("", 240, 1, font, font.getHeight() + 2);
            }

            cursorImage = Util.loadImage(picPath + "liangkuang1.p");
            selectImage = Util.loadImage(picPath + "liangkuang2.p");
            slotImage = Util.loadImage(picPath + "liangkuang3.p");
            markImage = Util.loadImage(picPath + "jiahao.p");
        }
        // missionImage guards this group. releaseResources nulls all of it, so the next call reloads
        // every image here.
        if (missionImage == null) {
            missionImage = Util.loadImage(picPath + "mission.p");
            portraitImage = Util.loadImage(picPath + "ui_touxiang_1.p");
            hpBar = Util.loadImage(picPath + "ui_touxiang_2.p");
            mpBar = Util.loadImage(picPath + "ui_touxiang_3.p");
            expBar = Util.loadImage(picPath + "ui_touxiang_4.p");
            dropBagImage = Util.loadImage(picPath + "bao.p");
            dropShadowImage = Util.loadImage(picPath + "yingzi0.p");
            dropCoinImage = Util.loadImage(picPath + "qian.p");
            glowImage = Util.loadImage(picPath + "jinengkuang.p");
            itemIcons = Util.loadImage(picPath + "baoshi.p");
            accessoryIcons = Util.loadImage(picPath + "baoshi0.p");
            taskIcon = Util.loadImage(picPath + "renwu.p");
            if (digitRenderer == null) {
                Image[] images = new Image[5];
                images[0] = Resources.loadImage(actionPath + "ui_menu1.p");
                images[1] = Resources.loadImage(actionPath + "ui_menu1_1.p");
                images[2] = Resources.loadImage(actionPath + "ui_menu1_2.p");
                images[3] = Resources.loadImage(actionPath + "ui_menu1_3.p");
                images[4] = Resources.loadImage(actionPath + "ui_menu1_4.p");
                digitRenderer = Sprite.load(actionPath + "ui_menu1.n", images);
            }
        }

        if (comboDigitsImage == null) {
            comboDigitsImage = Util.loadImage(picPath + "lianji.p");
        }

        if (countDigitsImage == null) {
            countDigitsImage = Util.loadImage(picPath + "ui_shuzi2.p");
        }

        // Static, so the three digit images (ui_3 to ui_5) are shared by every instance and
        // survive until releaseResources.
        if (digitImages == null) {
            digitImages = new Image[3];

            for (int index = 0; index < digitImages.length; ++index) {
                digitImages[index] = Util.loadImage(picPath + "ui_" + (index + 3) + ".p");
            }
        }

        if (equipImage == null) {
            equipImage = Util.loadImage(picPath + "zhuangbei.p");
        }

        if (frameImage == null) {
            frameImage = Util.loadImage(picPath + "gongji01.p");
        }

        if (expressionPanel == null) {
            expressionPanel = Sprite.load(actionPath + "biaoqing.n", new Image[]{Util.loadImage(actionPath + "biaoqing.p")});
        }

        // Reloaded on every call, without a null check.
        nameImage = Util.loadImage(picPath + "name01.p");
    }

    private void releaseResources() {
        missionImage = null;
        portraitImage = null;
        hpBar = null;
        mpBar = null;
        expBar = null;
        dropBagImage = null;
        dropShadowImage = null;
        dropCoinImage = null;
        glowImage = null;
        itemIcons = null;
        accessoryIcons = null;
        taskIcon = null;
        if (digitRenderer != null) {
            digitRenderer.images = null;
            Resources.imageCache.remove(actionPath + "ui_menu.p");
            digitRenderer = null;
        }

        equipImage = null;
        nameImage = null;
        countDigitsImage = null;
        digitImages = null;
        comboDigitsImage = null;
        // Dereferences map and, below, player without a check, so this must only run while a level
        // and a player are loaded.
        map.tiles = null;
        map.images = null;
        map = null;
        dodgeImage = null;
        damageImage = null;
        critImage = null;
        comboLabelImage = null;
        if (attackAnim != null) {
            attackAnim.images = null;
            attackAnim = null;
        }

        if (expressionPanel != null) {
            expressionPanel.images = null;
            expressionPanel = null;
        }
        player.dispose();

        // Actors are released before their lists are emptied. Null entries in mapActors are
        // skipped.
        for (int index = 0; index < mapActors.size(); ++index) {
            Actor actor;
            if ((actor = (Actor) mapActors.elementAt(index)) != null) {
                actor.release();
            }
        }
        mapScripts.removeAllElements();
        visibleActors.removeAllElements();
        actorList.removeAllElements();
        delayedSprites.removeAllElements();
        visibleTriggers.removeAllElements();
        mapActors.removeAllElements();
        // The shared image cache is emptied last, after every field that pointed into it has been
        // cleared.
        Resources.imageCache.clear();
    }

    private void resetState() {
        // Returns to state 12. The item list is emptied only if it was ever created.
        screenState = 12;
        tabOpen = false;
        dialogOpen = false;
        placingShortcut = false;
        tooltip = null;
        itemName = null;
        if (items != null) {
            items.removeAllElements();
        }

    }

    private void playBgm(String path) {
        // Index 0 means music off. The call returns before coverMusicPath is updated, so a track
        // requested while muted is not remembered.
        if (volumeIndex == 0) {
            return;
        }
        if (!path.equals(coverMusicPath)) {
            coverMusicPath = path;
            if (volumeIndex > 0 && musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        }

        // A player exists here only for the current path. It is created lazily and reused across
        // calls.
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer(coverMusicPath, -1);
        }

        // The volume is applied on every call, before play, so a changed volumeIndex takes effect
        // on the next call.
        musicPlayer.setVolume(volumeLevels[volumeIndex]);
        musicPlayer.play();
    }

    private void startLoading() {
        // Ignored while the loading screen is already up, so only one loading thread is started
        // per load.
        if (screenState != 9) {
            busy = false;
            // Progress and the abort and busy flags are reset before the thread starts, so it
            // never sees values from a previous load.
            loadProgress = 0;
            tipIndex = Util.random(loadingTips.length, true);
            screenState = 9;
            loadingAbort = false;
            loadingThread = null;
            loadingThread = new LoadingThread(this);
            loadingThread.start();
            // serviceRepaints blocks until the pending paint is done, so the loading screen is
            // drawn before this method returns.
            repaint();
            serviceRepaints();
        }
    }

    private void loadGame() {
        try {
            this.busy = true;
            this.lastScreenState = 5;
            this.waitImage = null;
            initTasks();
            String dataPath = "/role.tbd";
            // Role definitions are read only once and kept in the static table
            if (roleInfos == null) {
                InputStream is = this.getClass().getResourceAsStream(dataPath);
                DataInputStream dis = new DataInputStream(is);
                int count = dis.readInt();
                roleInfos = new RoleInfo[count];
                RoleInfo.roles = roleInfos; // the shared table Player.init reads
                for (int i = 0; i < count; i++) {
                    roleInfos[i] = new RoleInfo();
                    roleInfos[i].id = dis.readShort();
                    roleInfos[i].name = dis.readUTF();
                    roleInfos[i].description = dis.readUTF();
                    String[] opts = Util.split(dis.readUTF(), ';');
                    roleInfos[i].entryNames = new String[opts.length];
                    roleInfos[i].entryValues = new String[opts.length];
                    for (int j = 0; j < opts.length; j++) {
                        String[] parts = Util.split(opts[j], ',');
                        roleInfos[i].entryNames[j] = parts[0];
                        // An option with no value gets "0", e.g. "a;b,3" gives keys a and b with
                        // values "0" and "3".
                        if (parts.length > 1) {
                            roleInfos[i].entryValues[j] = parts[1];
                        } else {
                            roleInfos[i].entryValues[j] = "0";
                        }
                    }
                    roleInfos[i].hp = dis.readShort();
                    roleInfos[i].mp = dis.readShort();
                    roleInfos[i].attack = dis.readShort();
                    roleInfos[i].defense = dis.readShort();
                    String[] ids = Util.split(dis.readUTF(), ',');
                    roleInfos[i].ids = new short[ids.length];
                    for (int j = 0; j < ids.length; j++) {
                        roleInfos[i].ids[j] = Short.parseShort(ids[j]);
                    }
                    String[] attrs = Util.split(dis.readUTF(), ',');
                    roleInfos[i].counts = new short[attrs.length];
                    for (int j = 0; j < attrs.length; j++) {
                        roleInfos[i].counts[j] = Short.parseShort(attrs[j]);
                    }
                    String[] costIds = Util.split(dis.readUTF(), ',');
                    roleInfos[i].extraValues = new short[costIds.length];
                    for (int j = 0; j < costIds.length; j++) {
                        roleInfos[i].extraValues[j] = Short.parseShort(costIds[j]);
                    }
                    String[] costAmts = Util.split(dis.readUTF(), ',');
                    roleInfos[i].bonusValues = new short[costAmts.length];
                    for (int j = 0; j < costAmts.length; j++) {
                        roleInfos[i].bonusValues[j] = Short.parseShort(costAmts[j]);
                    }
                    // Each of the buy, sell, requirement and info fields must hold at least two
                    // comma-separated numbers; a missing one throws, and the catch below ends
                    // loading.
                    String[] buyInfo = Util.split(dis.readUTF(), ',');
                    roleInfos[i].firstStatId = Integer.parseInt(buyInfo[0]);
                    roleInfos[i].firstStatValue = Short.parseShort(buyInfo[1]);
                    String[] sellInfo = Util.split(dis.readUTF(), ',');
                    roleInfos[i].secondStatId = Integer.parseInt(sellInfo[0]);
                    roleInfos[i].secondStatValue = Short.parseShort(sellInfo[1]);
                    roleInfos[i].experience = dis.readInt();
                    roleInfos[i].gold = dis.readInt();
                    roleInfos[i].score = dis.readInt();
                    // Each entry holds exactly one required id and count pair.
                    roleInfos[i].valueIds = new int[1];
                    roleInfos[i].valueAmounts = new short[1];
                    String[] canSell = Util.split(dis.readUTF(), ',');
                    roleInfos[i].valueIds[0] = Integer.parseInt(canSell[0]);
                    roleInfos[i].valueAmounts[0] = Short.parseShort(canSell[1]);
                    String[] info = Util.split(dis.readUTF(), ',');
                    roleInfos[i].extraId = Integer.parseInt(info[0]);
                    roleInfos[i].extraAmount = Short.parseShort(info[1]);
                }
                dis.close();
                is.close();
            }
            this.loadSortTables("/sprite.tbd");
            this.loadEnemyData("/enemy.tbd");
            this.loadEquipTypes("/equip.tbd");
            this.loadItemTypes("/item.tbd");
            this.resetBattle();
            this.backgroundImage = null;
            this.panel = null;
            this.loadSaveImages();
            this.readRecordNames("ZS_recordTitle");
        } catch (Exception e) {
            e.printStackTrace();
            Util.logError(e);
        }
    }
    
    private final void initTasks() {
        this.tasks = null;
        this.activeTaskCount = 0;
        // Five mission slots, with the active count reset to 0.
        this.tasks = new Mission[5];
    }

    public final void run() {
        for (; GameMidlet.midletInstance.bRunning; ) {
            // While this flag is set the loop only sleeps in 100 ms steps: no input, update or
            // repaint.
            if (exitRequested2) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            long frameStart = Util.currentTimeMillis();
            // While the canvas is hidden, nothing is updated or repainted.
            if (isShown()) {
                try {
                    if (!this.suspended) {
                        // Phase 3 becomes phase 0 before the script check, so a pending script
                        // starts in this same frame.
                        if (this.gamePhase == 3) {
                            setGamePhase((byte) 0);
                        }
                        if (this.gamePhase == 0 && this.pendingScript != null) {
                            System.out.println("Run Script: " + this.pendingScript);
                            if (this.scriptRunner == null) {
                                this.scriptRunner = new ScriptRunner(this);
                            }
                            // pendingScript is cleared before the script runs, so each requested
                            // script starts once, even if running it requests a new one.
                            this.currentScript = this.pendingScript;
                            this.pendingScript = null;
                            this.scriptRunner.runScript("/script/" + this.currentScript);
                            // The continue skips update and repaint for this frame, but the
                            // finally block still runs, so the 80 ms minimum frame length still
                            // applies.
                            continue;
                        }
                        // The flag is cleared before resuming, so one request resumes the script
                        // once; the screen states below set it again only when their transition
                        // finishes and the phase is 2.
                        if (this.gamePhase == 2 && this.resumeRequested) {
                            this.resumeRequested = false;
                            this.scriptRunner.resumeScript();
                        }
                    }
                    // The clock is read again after script handling, so time spent starting or
                    // resuming a script does not count toward this frame's 80 ms budget.
                    frameStart = Util.currentTimeMillis();
                    
                    handleMenuInput();
                    if (Resources.hasReleasedKey()) {
                        if (this.screenState == 12) {
                            boolean hasPendingAct;
                            // hasPendingAct is true when no action is held or the mode is outside
                            // 0 to 3, so the hold is released.
                            if (this.actionTaken) {
                                // A held action is released only when the input mode matches the weapon type
                                switch (Resources.releasedKey) {
                                    case 0:
                                        hasPendingAct = this.player.direction == 0;
                                        break;
                                    case 1:
                                        hasPendingAct = this.player.direction == 1;
                                        break;
                                    case 2:
                                        hasPendingAct = this.player.direction == 2;
                                        break;
                                    case 3:
                                        hasPendingAct = this.player.direction == 3;
                                        break;
                                    default:
                                        hasPendingAct = true;
                                        break;
                                }
                            } else {
                                hasPendingAct = true;
                            }
                            if (hasPendingAct) {
                                this.actionTaken = false;
                                // On release, stance 1 returns to stance 0 and stance 5 drops its
                                // queued attack.
                                if (this.player.action == 1) {
                                    this.player.setAction(0);
                                } else if (this.player.action == 5) {
                                    this.player.attackQueued = false;
                                }
                            }
                        }
                        
                        this.actionPending = false;
                        Resources.clearReleased();
                    }
                    
                    // suspended is checked after input is refreshed, so input is still polled while
                    // suspended but nothing updates or repaints.
                    if (this.suspended) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    
                    Util.updateFrame();
                    switch (this.screenState) {
                        case 0:
                            this.updateLogo();
                            break;
                        case 1:
                        case 2:
                            if (this.activeLayer != null) {
                                this.activeLayer.update();
                            }
                            break;
                        case 5:
                            switch (this.titlePhase) {
                                case 1:
                                    // Phases 1, 2 and 3 last 19, 30 and 16 frames: the counter
                                    // climbs to its limit, then one more frame moves to the next
                                    // phase and resets it. Phases outside 1 to 3 stay as they are.
                                    if (this.frameCounter < 18) {
                                        this.frameCounter++;
                                    } else {
                                        this.titlePhase++;
                                        this.frameCounter = 0;
                                    }
                                    break;
                                case 2:
                                    if (this.frameCounter < 29) {
                                        this.frameCounter++;
                                    } else {
                                        this.titlePhase++;
                                        this.frameCounter = 0;
                                    }
                                    break;
                                case 3:
                                    if (this.frameCounter < 15) {
                                        this.frameCounter++;
                                    } else {
                                        this.titlePhase++;
                                        this.frameCounter = 0;
                                    }
                                    break;
                            }
                            break;
                        case 9:
                            // Nothing here raises loadProgress; this state only waits until it
                            // reaches 80, and loadProgress is reset only when assetsLoaded is set.
                            if (this.loadProgress >= 80) {
                                if (this.assetsLoaded) {
                                    if (!this.startingNewGame) {
                                        this.screenState = 10;
                                    } else if (this.gamePhase == 2) {
                                        this.resumeRequested = true;
                                    }
                                    this.loadProgress = 0;
                                }
                                if (this.gamePhase == 2) {
                                    this.resumeRequested = true;
                                }
                            }
                            break;
                        case 10:
                            this.updateScroll();
                            this.updateCamera();
                            if (this.active) {
                                // Entering moves 20 px per frame toward 0; the switch to state 22
                                // waits for oddBarsX only, and evenBarsX clamps on its own.
                                if (this.evenBarsX < -20) {
                                    this.evenBarsX += 20;
                                } else {
                                    this.evenBarsX = 0;
                                }
                                if (this.oddBarsX > 20) {
                                    this.oddBarsX -= 20;
                                } else {
                                    this.oddBarsX = 0;
                                    this.screenState = 22;
                                }
                            } else {
                                // Leaving moves 60 px per frame, e.g. oddBarsX goes 0, 60, 120, 180,
                                // 240, 300 and then clamps to 320 on the next frame, 7 frames in
                                // all; only oddBarsX decides when the state changes.
                                if (this.evenBarsX > -260) {
                                    this.evenBarsX -= 60;
                                } else {
                                    this.evenBarsX = -320;
                                }
                                if (this.oddBarsX < 260) {
                                    this.oddBarsX += 60;
                                } else {
                                    this.oddBarsX = 320;
                                    this.screenState = 12;
                                    if (this.gamePhase == 2) {
                                        this.resumeRequested = true;
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (this.enemyNear) {
                                // The panel slides 4 px per frame, so from the 56 set in
                                // updateSprites it reaches 0 in 14 frames.
                                this.dialogOffset -= 4;
                                if (this.dialogOffset <= 0) {
                                    this.dialogOffset = 0;
                                }
                            }
                            if (!this.player.hidden) {
                                this.player.update();
                                if (this.stageReady && this.gamePhase == 0 && !this.pathFound && this.actionPending) {
                                    Player hero = this.player;
                                    // While lockUntil is non-zero no attack starts; it is cleared
                                    // once a full second has passed since that time.
                                    if (Throttle.lockUntil == 0L) {
                                        if (hero.actionLock == 0) {
                                            // More than 200 ms after the last attack the weapon
                                            // charges; a quicker press fires instead.
                                            if (Util.currentTimeMillis() - hero.lastAttack > 200L) {
                                                hero.combos[Player.comboIndex].next();
                                                hero.setAction(hero.combos[Player.comboIndex].getAction());
                                            } else {
                                                hero.combos[Player.comboIndex].restart();
                                                hero.setAction(hero.combos[Player.comboIndex].getAction());
                                            }
                                        } else if (hero.action <= 10) {
                                            hero.attackQueued = true;
                                        }
                                    } else if (Util.currentTimeMillis() - Throttle.lockUntil >= 1000L) {
                                        Throttle.lockUntil = 0L;
                                    }
                                }
                            }
                            this.updateSprites();
                            this.updateBattle();
                            this.updateTimedItems();
                            this.updateActors();
                            this.updateDelayedSprites();
                            break;
                        case 13:
                            // Camera pan: mode 0 moves toward the target, mode 1 runs a fixed number of steps
                            boolean transitionDone = false;
                            if (this.cameraMode == 0) {
                                // Steps of -1 on both axes jump straight to the target in one
                                // frame.
                                if (this.cameraStepX == -1 && this.cameraStepY == -1) {
                                    this.cameraX = this.cameraTargetX;
                                    this.cameraY = this.cameraTargetY;
                                } else {
                                    // Each axis moves by its step and is clamped at the target, so
                                    // a step larger than the remaining distance never overshoots.
                                    if (this.cameraX < this.cameraTargetX) {
                                        this.cameraX += this.cameraStepX;
                                        if (this.cameraX > this.cameraTargetX) {
                                            this.cameraX = this.cameraTargetX;
                                        }
                                    } else if (this.cameraX > this.cameraTargetX) {
                                        this.cameraX -= this.cameraStepX;
                                        if (this.cameraX < this.cameraTargetX) {
                                            this.cameraX = this.cameraTargetX;
                                        }
                                    }
                                    if (this.cameraY < this.cameraTargetY) {
                                        this.cameraY += this.cameraStepY;
                                        if (this.cameraY > this.cameraTargetY) {
                                            this.cameraY = this.cameraTargetY;
                                        }
                                    } else if (this.cameraY > this.cameraTargetY) {
                                        this.cameraY -= this.cameraStepY;
                                        if (this.cameraY < this.cameraTargetY) {
                                            this.cameraY = this.cameraTargetY;
                                        }
                                    }
                                }
                                if (this.cameraX == this.cameraTargetX && this.cameraY == this.cameraTargetY) {
                                    transitionDone = true;
                                }
                            } else if (this.cameraMode == 1) {
                                // Mode 1 has no target: scrollStepsDone counts steps up to
                                // scrollStepCount, e.g. scrollStepCount 10 with steps 8 and 0 moves
                                // the camera 80 px right over 10 frames.
                                if (this.scrollStepsDone < this.scrollStepCount) {
                                    this.scrollStepsDone++;
                                    this.cameraX += this.cameraStepX;
                                    this.cameraY += this.cameraStepY;
                                } else {
                                    transitionDone = true;
                                }
                            }
                            this.map.setView(this.cameraX, this.cameraY);
                            this.updateCamera();
                            // Resources.commit runs once, when the pan finishes, before play
                            // returns to state 12.
                            if (transitionDone) {
                                Resources.clearKeys();
                                this.screenState = 12;
                                if (this.gamePhase == 2) {
                                    this.resumeRequested = true;
                                }
                            }
                            this.updateDelayedSprites();
                            break;
                        case 14:
                            this.updateCamera();
                            this.updateDelayedSprites();
                            break;
                        case 15:
                        case 27:
                            if (this.tooltip != null) {
                                this.tooltip.update();
                            }
                            break;
                        case 17:
                            this.updateMessageWindow();
                            break;
                        case 18:
                            if (this.tabOpen && this.tooltip != null) {
                                this.tooltip.update();
                            }
                            break;
                        case 19:
                            this.updateFade();
                            break;
                        case 20:
                            this.updateMovement();
                            break;
                        case 22:
                            if (this.active && this.gridY == 0) {
                                // pageHeight counts up to colOffset, then gridY is set to 1 so
                                // this runs only once per reset.
                                if (this.pageHeight < this.colOffset) {
                                    this.pageHeight += 1;
                                } else {
                                    this.gridY = 1;
                                    this.pageHeight = 0;
                                }
                            }
                            break;
                        case 23:
                            // The cap at 10 keeps the byte counter from growing without bound.
                            if (this.anyKeyTimer < 10) {
                                this.anyKeyTimer += 1;
                            }
                            break;
                        case 24:
                            this.advanceText();
                            break;
                        case 25:
                            if (this.tooltip != null) {
                                this.tooltip.update();
                            }
                            break;
                        case 26:
                            if (this.tooltip != null) {
                                this.tooltip.update();
                            }
                            break;
                    }
                    
                    // The map ticks in every screen state once it is loaded, not only during play.
                    if (this.map != null) {
                        this.map.update();
                    }
                    
                    this.updateTextAnimation();
                    this.updateMapName();
                    this.updateSideMessages();
                    repaint();
                    // serviceRepaints blocks until painting ends, so paint time counts toward the
                    // 80 ms frame length.
                    serviceRepaints();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // Keep each frame at least 80 ms long
                    long elapsed;
                    if ((elapsed = Util.currentTimeMillis() - frameStart) < 80L) {
                        try {
                            Thread.sleep(80L - elapsed);
                        } catch (InterruptedException ex) {
                            System.out.println(ex);
                        }
                    }
                }
            }
        }
        // Reached only after bRunning is cleared, e.g. by shutdown.
        GameMidlet.midletInstance.exit();
    }

    private void updateMessageWindow() {
        if (currentMessage != null) {
            currentMessage.update();
        }
        
        // A duration of 0 means the current message is never timed out here and the screen stays
        // in this state.
        if (this.messageDelay > 0L) {
            // Each call adds 80, the minimum frame length, so the duration counts in frames of 80
            // ms, e.g. a delay of 800 lasts 10 calls even when frames run longer.
            this.messageElapsed += 80L;
            if (this.messageElapsed >= this.messageDelay) {
                this.currentMessage = null;
                this.messageElapsed = 0L;
                if (this.messageQueue.isEmpty()) {
                    this.messageDelay = 0L;
                    this.screenState = this.lastScreenState;
                    if (this.gamePhase == 2) {
                        this.resumeRequested = true;
                    }
                } else {
                    // messageQueue, messageModes and messageDelays are parallel queues: each entry
                    // must be added to all three, in the same order, or modes and delays pair with
                    // the wrong message.
                    this.currentMessage = (TextBox)this.messageQueue.firstElement();
                    this.messageQueue.removeElementAt(0);
                    this.messageMode = ((Byte)this.messageModes.firstElement()).byteValue();
                    this.messageModes.removeElementAt(0);
                    this.messageDelay = ((Integer)this.messageDelays.firstElement()).intValue();
                    this.messageDelays.removeElementAt(0);
                }
            }
        }
    }

    public final void startGameThread() {
        // Only the first call starts a thread; later calls do nothing.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    private static void shutdown() {
        // Clearing bRunning ends the game loop after its current pass, and the loop then calls
        // exit.
        GameMidlet.midletInstance.bRunning = false;
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
    }
    
    private void resetBattle() {
        // Both side-message rows are cleared for all three slots.
        for (int i = 0; i < 3; ++i) {
            this.sideMessageSlots[0][i] = 0;
            this.sideMessageSlots[1][i] = 0;
        }
        this.stageReady = false;
        this.inputLocked = false;
        this.enemyNear = false;
        this.timedItems = new Vector();
    }

    private void createPlayer(int x, int y) {
        this.player = null;
        this.player = new Player(x, y);
        this.player.init();
        this.addActor(this.player);
    }

    private void loadStage(String stageFile) {
        try {
            InputStream is = getClass().getResourceAsStream("/stage/" + stageFile);
            byte[] compressed = Util.readAll(is);
            // Stage files are stored compressed and must be unpacked before their ints can be
            // read.
            byte[] data = Decompressor.decompress(compressed);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bais);
            this.minimapHeight = stream.readInt();
            this.minimapWidth = stream.readInt();
            // The first two ints are the grid dimensions, and width times height color entries
            // follow; if either dimension is 0 the array is empty and no entries are read.
            this.minimapData = new int[this.minimapHeight * this.minimapWidth];
            for (int i = 0; i < this.minimapData.length; i++) {
                this.minimapData[i] = stream.readInt();
                // Keep the RGB part and give every entry the same translucent alpha
                this.minimapData[i] = (0x90000000) | (this.minimapData[i] & 0xFFFFFF);
            }
            stream.close();
            bais.close();
            is.close();
        } catch (Exception e) {
            Util.logError(e);
        }
    }

    final void showText(String text) {
        if (this.currentText == null) {
            this.setText(text);
        } else if (!this.currentText.equals(text)) {
            this.textQueue.addElement(text);
        }
    }

    private void setText(String text) {
        this.tickerPhase = 1;
        this.fadeTicks = 0;
        this.messageScroll = 0;
        // A fresh String is stored rather than the caller's reference.
        this.currentText = new String(text);
    }

    public final void setGamePhase(byte phase) {
        this.gamePhase = phase;
    }

    public final byte getGamePhase() {
        return this.gamePhase;
    }
    
    private void updateLogo() {
        // The logo state lasts 50 ticks, at least 4 s at 80 ms per frame; the image loads at tick
        // 30 and is released when moving to state 4. If loading fails the image stays null.
        if (this.logoTicks < 50) {
            ++this.logoTicks;
            if (this.logoTicks == 30) {
                this.logoImage = null;
                try {
                    this.logoImage = Image.createImage("/logo/cplogo.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.screenState = 4;
            this.logoImage = null;
            this.logoTicks = 0;
        }
    }

    private void updateSideMessages() {
        for (int i = 0; i < 3; ++i) {
            // Row 0 rises by 10 while below -7, e.g. -27, -17, -7, then it is set to 3; from then
            // on each call lowers row 1 by one, never below 0.
            if (this.sideMessageSlots[0][i] < -7) {
                this.sideMessageSlots[0][i] += 10;
            } else {
                this.sideMessageSlots[0][i] = 3;
                if (this.sideMessageSlots[1][i] > 0) {
                    --this.sideMessageSlots[1][i];
                }
            }
        }
    }

    private void updateMapName() {
        // mapNameDelay counts up to 20 before mapNameOffset starts growing, and mapNameOffset then
        // stays at most 2.
        if (this.mapNameDelay < 20) {
            ++this.mapNameDelay;
        } else {
            this.mapNameOffset += 2;
            if (this.mapNameOffset > 2) {
                this.mapNameOffset = 2;
            }
        }
        if (this.actionTaken) {
            this.idleFrames = 0;
        } else {
            // After more than 10 frames with no action held, mapNameOffset drops by 10 per frame
            // down to a floor of -mapNameWidth - 3; idleFrames stays capped at 10.
            ++this.idleFrames;
            if (this.idleFrames > 10) {
                this.idleFrames = 10;
                this.mapNameOffset -= 10;
                if (this.mapNameOffset < - this.mapNameWidth - 3) {
                    this.mapNameOffset = - this.mapNameWidth - 3;
                }
            }
        }
    }

    final boolean isInView(Actor sprite) {
        // Uses the same 320 by 240 view that updateSprites uses to decide visibility.
        return sprite.inView(this.cameraX, this.cameraY, 320, 240);
    }

    private void updateSprites() {
        // All five lists are rebuilt from mapActors on every call, so they only hold this
        // frame's visible sprites.
        this.visibleActors.removeAllElements();
        this.actorList.removeAllElements();
        this.delayedSprites.removeAllElements();
        this.eventList.removeAllElements();
        this.visibleTriggers.removeAllElements();
        // The index advances only when nothing is removed, because removeElementAt shifts the next
        // element into slot i.
        for (int i = 0; i < this.mapActors.size();) {
            Actor sprite;
            if ((sprite = (Actor) this.mapActors.elementAt(i)) == null) {
                ++i;
                continue;
            }
            // A removed sprite leaves the list only when its targetId is not -1; removed sprites
            // with targetId -1 stay and are still processed.
            if (sprite.removed && sprite.targetId != -1) {
                this.mapActors.removeElementAt(i);
                continue;
            }
            if (sprite.kind != 0) {
                sprite.update();
            }
            
            // Kind 10 counts as visible wherever it is, so it is always sorted into the on-screen
            // lists.
            if (sprite.inView(this.cameraX, this.cameraY, 320, 240) || sprite.kind == 10) {
                this.visibleActors.addElement(sprite);
                // A sprite with a positive delay goes only into delayedSprites and skips its
                // kind-specific list this frame.
                if (sprite.aiType > 0) {
                    this.delayedSprites.addElement(sprite);
                } else {
                    switch (sprite.kind) {
                        case 9:
                            this.actorList.addElement(sprite);
                            break;
                        case 10:
                            this.enemyHp = ((Monster)sprite).hp;
                            if (this.enemyHp > 0) {
                                this.enemyMaxHp = ((Monster)sprite).maxHp;
                                this.enemyName = ((Monster)sprite).info.name;
                                if (!sprite.hidden) {
                                    this.enemyNear = true;
                                }
                                this.dialogOffset = 56;
                            }
                            this.actorList.addElement(sprite);
                            break;
                        case 11:
                            this.visibleTriggers.addElement(sprite);
                            break;
                        case 12:
                            this.eventList.addElement(sprite);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                switch (sprite.kind) {
                    case 9:
                        if (sprite.hidden && ScriptRunner.getVariable(eventKeys[0]).value != 2031) {
                            ((Monster)sprite).reset();
                        }
                        break;
                    case 10:
                        this.enemyNear = false;
                        if (((Monster)sprite).engaged) {
                            sprite.update();
                            this.actorList.addElement(sprite);
                        }
                        break;
                    case 11:
                        sprite.removed = true;
                        break;
                    case 12:
                        ((Npc)sprite).hidden = false;
                        break;
                }
            }
            ++i;
        }
    }

   /**
    * Rebuilds the per-frame visible lists. visibleActors feeds checkCollision, so off-screen
    * actors never block movement. Hidden actors are still updated but never listed.
    */
   private void updateCamera() {
      this.visibleActors.removeAllElements();
      this.delayedSprites.removeAllElements();
      this.eventList.removeAllElements();
      int index = 0;

      while(index < this.mapActors.size()) {
         Actor current;
         if((current = (Actor)this.mapActors.elementAt(index)) != null) {
            if(current.removed) {
               // Removal shifts later elements down, so the index must not advance here.
               this.mapActors.removeElementAt(index);
               continue;
            }

            current.update();
            if(current.hidden) {
               ++index;
               continue;
            }

            // 320x240 is the viewport size that updateScroll keeps inside the map.
            if(current.inView(this.cameraX, this.cameraY, 320, 240)) {
               this.visibleActors.addElement(current);
               if(current.aiType > 0) {
                  // Kind 12 actors go to eventList only when their aiType is not positive.
                  this.delayedSprites.addElement(current);
               } else if(current.kind == 12) {
                  this.eventList.addElement(current);
               }
            }

            ++index;
            continue;
         }

         ++index;
      }

   }

   /**
    * Kind 10 clears enemyNear, and the player gets the loot and the monster's reward. A monster
    * with a script drops the player's queued attack, clears keysBlocked and runs the script
    * instead of entering state 4.
    */
   public final void onMonsterKilled(Monster monster) {
      if(monster.kind == 10) {
         this.enemyNear = false;
      }

      this.dropLoot(monster);
      this.player.addExperience(monster.getReward());
      if(monster.script != null) {
         this.player.attackQueued = false;
         this.keysBlocked = false;
         this.requestScript(monster.script, false);
         return;
      }

      monster.setAction(4);
   }

   /**
    * Every entry in delayedSprites and eventList must be an Npc, or the casts fail. this.actor is
    * skipped.
    */
   private void updateDelayedSprites() {
      int size = this.delayedSprites.size();

      for(int i = 0; i < size; ++i) {
         Npc creature = (Npc)this.delayedSprites.elementAt(i);
         if(this.actor == null || this.actor != creature) {
            // A blocked creature re-rolls instead of moving: about 80% state 1, otherwise state 0,
            // then a fresh random phase.
            if(this.isActive(creature)) {
               creature.move();
            } else {
               if(Util.random(0, 100) < 80) {
                  creature.setAction(1);
               } else {
                  creature.setAction(0);
               }

               creature.turn(Util.random(4, true));
            }
         }
      }

      for(int i = 0; i < this.eventList.size(); ++i) {
         Npc creature;
         // Only creatures with dir 1 react, switching to phase 2 with zero cooldown when near the
         // player.
         if((creature = (Npc)this.eventList.elementAt(i)).direction == 1) {
            int boxX = creature.x + creature.frame.hitBox.x;
            int boxY = creature.y + creature.frame.hitBox.y;
            int boxWidth = creature.frame.hitBox.width;
            int boxHeight = creature.frame.hitBox.height;
            // player's hit box grown by 10 pixels on every side
            if(Util.intersects(this.player.x + this.player.frame.hitBox.x - 10, this.player.y + this.player.frame.hitBox.y - 10, this.player.frame.hitBox.width + 20, this.player.frame.hitBox.height + 20, boxX, boxY, boxWidth, boxHeight)) {
               creature.turn(2);
               creature.timer = 0;
            }
         }
      }

   }

   /**
    * Fires only when gamePhase is 0 and the player's center enters a different tile. Standing still
    * never re-runs a script. The first matching entry wins.
    */
   private void checkMapScript() {
      if(this.gamePhase == 0) {
         // The player's center tile. Example: x 100, width 20, tileWidth 16 gives (100 + 10) / 16
         // = 6.
         int tileX = (this.player.x + (this.player.width >> 1)) / this.map.tileWidth;
         int tileY = (this.player.y + (this.player.height >> 1)) / this.map.tileHeight;
         if(tileX != this.lastTileX || tileY != this.lastTileY) {
            this.lastTileX = tileX;
            this.lastTileY = tileY;
            String script = null;

            for(int i = 0; i < this.mapScripts.size(); ++i) {
               MapScript entry;
               if((entry = (MapScript)this.mapScripts.elementAt(i)).x == tileX && entry.y == tileY) {
                  script = entry.script;
                  break;
               }
            }

            if(script != null) {
               this.requestScript(script, false);
            }
         }
      }
   }

   /**
    * Per-frame step: side-slide, camera, the slotRowHidden flag, monster AI, then triggers.
    */
   private void updateActors() {
      // a walking player that is blocked slides sideways toward the more open side
      if(this.actionTaken && this.player.action == 1 && !this.moveActor(this.player, 12, 6) && !this.canMove(this.player, this.player.dx, this.player.dy)) {
         int tileX = (this.player.x + this.player.width / 2) / this.map.tileWidth;
         int tileY = (this.player.y + this.player.height / 2) / this.map.tileHeight;
         int negativeWeight = 0;
         int positiveWeight = 0;

         // List 0 holds tiles on the negative side and list 1 on the positive side. Each walkable
         // tile adds its weight.
         for(int i = 0; i < moveOffsets[this.player.direction][0].length; ++i) {
            int col = tileX + moveOffsets[this.player.direction][0][i][0];
            int row = tileY + moveOffsets[this.player.direction][0][i][1];
            // Off-map tiles count as blocked and are never passed to isWalkable.
            if(col >= 0 && row >= 0 && col < this.map.cols && row < this.map.rows && this.map.isWalkable(col, row)) {
               negativeWeight += directionWeights[i];
            }
         }

         for(int i = 0; i < moveOffsets[this.player.direction][1].length; ++i) {
            int col = tileX + moveOffsets[this.player.direction][1][i][0];
            int row = tileY + moveOffsets[this.player.direction][1][i][1];
            if(col >= 0 && row >= 0 && col < this.map.cols && row < this.map.rows && this.map.isWalkable(col, row)) {
               positiveWeight += directionWeights[i];
            }
         }

         // A slide needs one side to score at least 11, and a tie goes to the negative side.
         // Example: 8+2+1 = 11 slides, while 8+2 = 10 does not.
         int shift = negativeWeight < 11 && positiveWeight < 11 ? 0 : (negativeWeight >= positiveWeight ? -1 : 1);
         // Directions 0 and 1 slide along x, and 2 and 3 slide along y, 6 px at a time and only
         // when the shifted spot is clear.
         switch(this.player.direction) {
         case 0:
         case 1:
            if(this.checkCollision(this.player, shift * 6, 0)) {
               this.player.moveBy(shift * 6, 0);
            }
            break;
         case 2:
         case 3:
            if(this.checkCollision(this.player, 0, shift * 6)) {
               this.player.moveBy(0, shift * 6);
            }
            break;
         default:
            break;
         }
      }

      this.updateScroll();
      if(this.gamePhase == 0 && this.player != null) {
         // slotRowHidden is set while the player's foot is more than 200 px below the top of the
         // 240 px view.
         if(this.player.y + this.player.sprite.footY - this.cameraY > 200) {
            this.slotRowHidden = true;
         } else {
            this.slotRowHidden = false;
         }
      }

      int size = this.actorList.size();

      for(int i = 0; i < size; ++i) {
         Monster monster;
         // Dead monsters do nothing, and no monster acts while the player is hidden.
         if(!(monster = (Monster)this.actorList.elementAt(i)).isDead() && !this.player.hidden) {
            if(!monster.engaged) {
               monster.moveToward(this.player.x + (this.player.width >> 1), this.player.y + (this.player.height >> 1));
            } else {
               Player hero = this.player;
               // Hero states 5 to 10 deal melee hits and 11 to 17 deal skill hits. Other states
               // hit nothing.
               if(hero.action >= 5) {
                  if(hero.action <= 10) {
                     if(hero.inRange(monster)) {
                        hero.hit(monster);
                     }
                  } else if(hero.action < 18 && hero.inRange(monster)) {
                     hero.strike(monster, 5);
                  }
               }

               monster.faceTarget(this.player);
               monster.attack(this.player);
               monster.updateAttack();
            }
         }
      }

      // Count is taken once, so triggers added during this loop wait until the next frame.
      // Finished triggers are only flagged as removed, not taken out here.
      int triggerCount = this.visibleTriggers.size();

      for(int i = 0; i < triggerCount; ++i) {
         Trigger trigger = (Trigger)this.visibleTriggers.elementAt(i);
         boolean hit = false;
         // Kind-0-owned triggers test monsters and stop at the first match. All others test only
         // the player.
         if(trigger.owner.kind == 0) {
            for(int k = 0; k < this.actorList.size(); ++k) {
               Monster target = (Monster)this.actorList.elementAt(k);
               if(trigger.matches(target)) {
                  trigger.activate(target);
                  if(!trigger.repeatable) {
                     trigger.removed = true;
                  }

                  hit = true;
                  break;
               }
            }
         } else if(trigger.matches(this.player)) {
            trigger.activate(this.player);
            if(!trigger.repeatable) {
               trigger.removed = true;
            }

            hit = true;
         }

         if(!hit) {
            // A persistent trigger that cannot step is flagged as removed. Non-persistent triggers
            // always move.
            if(trigger.persistent) {
               if(!this.moveActor(trigger, 12, 6)) {
                  trigger.removed = true;
               }
            } else {
               trigger.move();
            }
         }
      }

   }

   /**
    * Categories 0, 1 and 2 restore HP, MP or both. A potion is refused only when every stat it
    * restores is already full (false: the caller keeps it). Other categories go through with no
    * stat change.
    */
   private boolean usePotion(Item itemSprite) {
      byte category;
      switch(category = itemSprite.def.kind) {
      case 0:
         if(this.player.hp >= this.player.maxHp) {
            return false;
         }
         break;
      case 1:
         if(this.player.mp >= this.player.maxMp) {
            return false;
         }
         break;
      case 2:
         if(this.player.hp >= this.player.maxHp && this.player.mp >= this.player.maxMp) {
            return false;
         }
         break;
      default:
         break;
      }

      itemSprite.duration = 0;
      // Timestamp starts the one-second tick that updateTimedItems applies to queued items.
      itemSprite.lastTick = System.currentTimeMillis();

      // the player has eight quick slots
      for(int slot = 0; slot < 8; ++slot) {
         // Only the first enabled slot holding this item is rebound and put on cooldown.
         if(this.player.slotIds[slot] == itemSprite.def.id && !this.player.slotIsSkill[slot]) {
            byte bind = itemSprite.def.iconIndex;
            Player.assignSlot(this.player.slotBrightIcons, this.player.slotIcons, slot, bind);
            this.player.startCooldown(slot);
            break;
         }
      }

      StringBuffer buffer;
      (buffer = new StringBuffer()).append(this.player.profile.name);
      switch(category) {
      case 0: {
         buffer.append(new StringBuffer().append("\u5403\u4e0b\u4e86").append(itemSprite.def.name).append(",").toString());
         int hpGain = itemSprite.def.hpGain;
         this.player.hp += hpGain;
         if(this.player.hp > this.player.maxHp) {
            // Reports only what was actually restored. Example: hp 90 of 100 with gain 30 gives
            // 120, so the reported gain becomes 100 - 90 = 10 and hp is capped at 100.
            hpGain = this.player.maxHp - (this.player.hp - hpGain);
            this.player.hp = this.player.maxHp;
         }

         // No stat text is added when nothing was restored.
         if(hpGain > 0) {
            buffer.append(attributeNames[0]);
            buffer.append(new StringBuffer().append("\u6062\u590d\u4e86").append(hpGain).toString());
         }
         break;
      }
      case 1: {
         buffer.append(new StringBuffer().append("\u559d\u4e0b\u4e86").append(itemSprite.def.name).append(",").toString());
         int mpGain = itemSprite.def.mpGain;
         this.player.mp += mpGain;
         if(this.player.mp > this.player.maxMp) {
            mpGain = this.player.maxMp - (this.player.mp - mpGain);
            this.player.mp = this.player.maxMp;
         }

         if(mpGain > 0) {
            buffer.append(attributeNames[1]);
            buffer.append(new StringBuffer().append("\u6062\u590d\u4e86").append(mpGain).toString());
         }
         break;
      }
      case 2: {
         buffer.append(new StringBuffer().append("\u4f7f\u7528\u4e86").append(itemSprite.def.name).append(",").toString());
         int hpGain = itemSprite.def.hpGain;
         this.player.hp += hpGain;
         if(this.player.hp > this.player.maxHp) {
            hpGain = this.player.maxHp - (this.player.hp - hpGain);
            this.player.hp = this.player.maxHp;
         }

         int mpGain = itemSprite.def.mpGain;
         this.player.mp += mpGain;
         if(this.player.mp > this.player.maxMp) {
            mpGain = this.player.maxMp - (this.player.mp - mpGain);
            this.player.mp = this.player.maxMp;
         }

         if(hpGain > 0) {
            buffer.append(attributeNames[0]);
            buffer.append(new StringBuffer().append("\u6062\u590d\u4e86").append(hpGain).toString());
         }

         if(mpGain > 0) {
            buffer.append(attributeNames[1]);
            buffer.append(new StringBuffer().append("\u6062\u590d\u4e86").append(mpGain).toString());
         }
         break;
      }
      default:
         break;
      }

      this.showText(buffer.toString());
      // Only an item with a timed effect waits in the queue; a potion's gain (duration 0) is done.
      if(itemSprite.duration > 0) {
         this.timedItems.addElement(itemSprite);
      }
      return true;
   }

   /**
    * Slot id -1 means empty and shows a notice. Other negative ids are ignored silently. Disabled
    * slots hold skill ids and cast a skill; enabled slots consume an item.
    */
   private void useSlot(int index) {
      if(this.player.slotIds[index] < 0) {
         if(this.player.slotIds[index] == -1) {
            this.showMessage(new StringBuffer().append("<c=").append(QUALITY_COLORS[0]).append(",-1>\u6ca1\u6709\u8fdb\u884c\u5bf9\u5e94\u7684\u5feb\u6377\u8bbe\u7f6e").toString());
            return;
         }
      } else {
         if(this.player.isCooling(index)) {
            return;
         }

         if(this.player.slotIsSkill[index]) {
            Player hero = this.player;
            if(hero.action != 77) {
               int skillId = hero.slotIds[index];
               // A skill is cast only outside state 77, in mode 0, and when the hero can cast or
               // can use that skill.
               if(hero.actionLock == 0 && (hero.freeCast || hero.canUse(skillId))) {
                  hero.selectedSlot = skillId;
                  hero.startCooldown(index);
                  hero.setAction(Player.skillState(skillId) + 12);
               }
            }

            return;
         }

         this.consumeSlot(index);
      }
   }

   /**
    * Uses the first inventory stack matching the slot's id, removes one item, and decrements every
    * enabled slot showing that id. A slot is cleared when its count hits exactly 0.
    */
   private void consumeSlot(int slotIndex) {
      for(int i = 0; i < this.player.inventory.items.size(); ++i) {
         Object entry;
         Item item;
         if((entry = this.player.inventory.items.elementAt(i)) instanceof Item && (item = (Item)entry).def.id == this.player.slotIds[slotIndex]) {
            if(!this.usePotion(item)) {
               return;
            }
            this.player.inventory.remove(item, 1);
            int itemId = this.player.slotIds[slotIndex];

            for(int slot = 0; slot < 8; ++slot) {
               if(!this.player.slotIsSkill[slot] && this.player.slotIds[slot] == itemId) {
                  --this.player.slotCounts[slot];
                  if(this.player.slotCounts[slot] == 0) {
                     this.clearSlot(slot);
                  }
               }
            }

            return;
         }
      }

   }

   /**
    * Id -1 is the empty marker that useSlot checks for.
    */
   private void clearSlot(int slot) {
      this.player.slotIds[slot] = -1;
      this.player.slotCounts[slot] = 0;
   }

   /**
    * Adds the quantity of every matching stack to slot slotPage*4 + shortcutSlot. Example: page
    * 1 and drop 2 give slot 6, so the index must stay below 8.
    */
   private void countShortcutStock(Item itemSprite) {
      int size = this.player.inventory.items.size();

      for(int i = 0; i < size; ++i) {
         Object entry;
         if((entry = this.player.inventory.items.elementAt(i)) instanceof Item && ((Item)entry).def.id == itemSprite.def.id) {
            this.player.slotCounts[(this.slotPage << 2) + this.shortcutSlot] += ((Item)entry).count;
         }
      }

   }

   /**
    * Adjusts every enabled slot holding effect.id. A subtraction that reaches 0 or below clamps to
    * 0 and clears the slot.
    */
   private void adjustStock(Buff effect, int amount, boolean add) {
      for(int slot = 0; slot < 8; ++slot) {
         if(!this.player.slotIsSkill[slot] && this.player.slotIds[slot] == effect.id) {
            if(add) {
               this.player.slotCounts[slot] += amount;
            } else {
               this.player.slotCounts[slot] -= amount;
               if(this.player.slotCounts[slot] <= 0) {
                  this.player.slotCounts[slot] = 0;
                  this.clearSlot(slot);
               }
            }
         }
      }

   }

   /**
    * Nothing ticks while the player is dead.
    */
   private void updateTimedItems() {
      if(this.player.isDead()) {
         return;
      }

      if(this.timedItems.size() > 0) {
         for(int i = 0; i < this.timedItems.size(); ++i) {
            Item item;
            // Each queued item loses one count at most once per 1000 ms, measured from its last
            // tick.
            if((item = (Item)this.timedItems.elementAt(i)).duration > 0 && System.currentTimeMillis() - item.lastTick >= 1000L) {
               item.lastTick = System.currentTimeMillis();
               --item.duration;
               if(item.duration <= 0) {
                  if(this.player.kind == 0) {
                     if(item.def.kind == 0) {
                        this.player.effectTimers[2] = 0;
                     } else {
                        this.player.effectTimers[3] = 0;
                     }
                  }

                  this.timedItems.removeElement(item);
                  // Stops as soon as the queue is empty.
                  if(this.timedItems.size() <= 0) {
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Puts the player's x,y at the middle of the 320x240 view, clamped to the map. Example: map
    * width 640 and x 600 give 440, clamped to 320.
    */
   private void updateScroll() {
      if(this.map != null && !this.cameraFrozen) {
         this.cameraX = this.player.x - 160;
         if(this.cameraX < 0) {
            this.cameraX = 0;
         } else if(this.cameraX > this.map.pixelWidth - 320) {
            this.cameraX = this.map.pixelWidth - 320;
         }

         this.cameraY = this.player.y - 120;
         if(this.cameraY < 0) {
            this.cameraY = 0;
         } else if(this.cameraY > this.map.pixelHeight - 240) {
            this.cameraY = this.map.pixelHeight - 240;
         }

         this.map.setView(this.cameraX, this.cameraY);
      }
   }

   private boolean canMove(Actor actor, int dx, int dy) {
      // A zero step counts as blocked, so isActive is false for a motionless actor.
      if(dx == 0 && dy == 0) {
         return false;
      }

      int newX = actor.x + dx;
      int newY;
      // The actor must stay strictly inside the map, with its top more than 18 px below the map's
      // top edge.
      int top = (newY = actor.y + dy) - 18;
      if(newX > 0 && top > 0 && newX + actor.width < this.map.pixelWidth && newY + actor.height < this.map.pixelHeight) {
         if(actor.solid) {
            // Solid actors test every tile under the box, right and bottom edges included.
            // Example: x 30, width 16, tileWidth 16 covers columns 1 to 2.
            int leftCol = newX / this.map.tileWidth;
            int topRow = newY / this.map.tileHeight;
            int rightCol = (newX + actor.width) / this.map.tileWidth;
            int bottomRow = (newY + actor.height) / this.map.tileHeight;

            for(int col = leftCol; col <= rightCol; ++col) {
               for(int row = topRow; row <= bottomRow; ++row) {
                  if(!this.map.isWalkable(col, row)) {
                     return false;
                  }
               }
            }
         }

         return true;
      }

      return false;
   }

   /**
    * True when the actor's current dx,dy step is clear of terrain and visible actors.
    */
   final boolean isActive(Actor actor) {
      return this.checkCollision(actor, actor.dx, actor.dy);
   }

   /**
    * Terrain is checked first, then visible actors. Which actors block depends on the mover's
    * kind. Kind 1 actors always block through their individual hit boxes.
    */
   private boolean checkCollision(Actor mover, int dx, int dy) {
      if(!this.canMove(mover, dx, dy)) {
         return false;
      }

      int newX = mover.x + dx;
      int newY = mover.y + dy;

      for(int i = 0; i < this.visibleActors.size(); ++i) {
         Actor other;
         if((other = (Actor)this.visibleActors.elementAt(i)) != mover && !other.hidden) {
            if(mover.kind == 0) {
               switch(other.kind) {
               case 1:
                  for(int box = 0; box < other.frame.hitBoxes.length; ++box) {
                     if(Util.intersects(newX, newY, mover.width, mover.height, other.x + other.frame.hitBoxes[box].x, other.y + other.frame.hitBoxes[box].y,
                           other.frame.hitBoxes[box].width, other.frame.hitBoxes[box].height)) {
                        return false;
                     }
                  }
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
               case 11:
               case 12:
                  break;
               case 9:
               case 10: {
                  Monster monster;
                  // Monsters in state 4, the state onMonsterKilled sets, never block.
                  if((monster = (Monster)other).blocking && monster.action != 4
                        && Util.intersects(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                     return false;
                  }
                  break;
               }
               default:
                  if(Util.intersects(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                     return false;
                  }
                  break;
               }
            } else if(mover.kind != 9 && mover.kind != 10) {
               if(mover.kind == 11) {
                  switch(other.kind) {
                  case 0:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                     break;
                  case 1:
                     for(int box = 0; box < other.frame.hitBoxes.length; ++box) {
                        if(Util.intersects(newX, newY, mover.width, mover.height, other.x + other.frame.hitBoxes[box].x, other.y + other.frame.hitBoxes[box].y,
                              other.frame.hitBoxes[box].width, other.frame.hitBoxes[box].height)) {
                           return false;
                        }
                     }
                     break;
                  default:
                     // Kind 11 movers test with their first attack box rather than their body, so
                     // they need at least one attack box.
                     if(Util.intersects(newX + mover.frame.attackBoxes[0].x, newY + mover.frame.attackBoxes[0].y, mover.frame.attackBoxes[0].width,
                           mover.frame.attackBoxes[0].height, other.x, other.y, other.width, other.height)) {
                        return false;
                     }
                     break;
                  }
               } else if(mover.aiType > 0) {
                  switch(other.kind) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 12: {
                     int length = other.frame.hitBoxes.length;

                     for(int box = 0; box < length; ++box) {
                        if(Util.intersects(newX, newY, mover.width, mover.height, other.x + other.frame.hitBoxes[box].x,
                              other.y + other.frame.hitBoxes[box].y, other.frame.hitBoxes[box].width, other.frame.hitBoxes[box].height)) {
                           return false;
                        }
                     }
                     break;
                  }
                  case 9:
                  case 10:
                     break;
                  default:
                     if(Util.intersects(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                        return false;
                     }
                     break;
                  }
               }
            } else {
               switch(other.kind) {
               case 0:
                  // Type 203 in state 6 passes through the player.
                  if(mover.typeId == 203 && mover.action == 6 || !Util.intersects(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                     break;
                  }
                  return false;
               case 1:
                  for(int box = 0; box < other.frame.hitBoxes.length; ++box) {
                     if(Util.intersects(newX, newY, mover.width, mover.height, other.x + other.frame.hitBoxes[box].x, other.y + other.frame.hitBoxes[box].y,
                           other.frame.hitBoxes[box].width, other.frame.hitBoxes[box].height)) {
                        return false;
                     }
                  }
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
               case 9:
               case 10:
               case 12:
                  break;
               default:
                  if(Util.intersects(newX, newY, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                     return false;
                  }
                  break;
               }
            }
         }
      }

      return true;
   }

	/**
	 * Moves an actor by its pending dx/dy. A move that fits in one stride (12 across, 6
	 * down) is a single step checked by isActive. A longer move is cut into strides for its
	 * direction, each checked for collision, and then the leftover is moved. Returns false at the
	 * first blocked piece, and the pieces already moved stay applied.
	 */
	public final boolean moveActor(Actor actor, int steps, int distance) {
		// 保存距离差
		int dx = actor.dx;
		int dy = actor.dy;
		// 距离差在单步范围内时直接移动
		if (Math.abs(dx) <= Math.abs(12) && Math.abs(dy) <= Math.abs(6)) {
			// 判断是否可以移动，如果可以则更新位置坐标
			if (isActive(actor)) {
				actor.moveBy(dx, dy);
				if (actor.kind == 0)
					checkMapScript();
				return true;
			}
			return false;
		}
		// 判断方向类型，取得移动步长
		int movingSteps = 0;
		int remainingHorizontal = 0;
		int remainingVertical = 0;
		int movingHorizontal = 0;
		int movingVertical = 0;
		// The stride count comes from the axis the direction leads on. Java remainders keep the
		// sign of the dividend, so the leftover goes the same way. Direction 3 with dx 30 gives 2
		// strides of 12 and a leftover of 6; direction 2 with dx -30 gives 2 strides of -12 and
		// -6. If the sign opposes the direction, the count is negative and only the leftover is
		// tried. An unlisted direction leaves everything zero, so the call returns true without
		// moving.
		switch (actor.direction) {
			case 0: // 上
				movingVertical = -6;
				movingSteps = dy / movingVertical;
				remainingHorizontal = 0;
				remainingVertical = dy % 6;
				break;
			case 1: // 下
				movingVertical = 6;
				movingSteps = dy / movingVertical;
				remainingHorizontal = 0;
				remainingVertical = dy % 6;
				break;
			case 2: // 左
				movingHorizontal = -12;
				movingSteps = dx / movingHorizontal;
				remainingHorizontal = dx % 12;
				remainingVertical = 0;
				break;
			case 3: // 右
				movingHorizontal = 12;
				movingSteps = dx / movingHorizontal;
				remainingHorizontal = dx % 12;
				remainingVertical = 0;
				break;
			case 11: // 上左
				movingHorizontal = -3;
				movingVertical = -6;
				movingSteps = dy / movingVertical;
				remainingHorizontal = dx % 3;
				remainingVertical = dy % 6;
				break;
			case 12: // 上右
				movingHorizontal = 3;
				movingVertical = -6;
				movingSteps = dy / movingVertical;
				remainingHorizontal = dx % 3;
				remainingVertical = dy % 6;
				break;
			case 21: // 下左
				movingHorizontal = -3;
				movingVertical = 6;
				movingSteps = dy / movingVertical;
				remainingHorizontal = dx % 3;
				remainingVertical = dy % 6;
				break;
			case 22: // 下右
				movingHorizontal = 3;
				movingVertical = 6;
				movingSteps = dy / movingVertical;
				remainingHorizontal = dx % 3;
				remainingVertical = dy % 6;
				break;
			case 31: // 左上
				movingHorizontal = -12;
				movingVertical = -6;
				movingSteps = dx / movingHorizontal;
				remainingHorizontal = dx % 12;
				remainingVertical = dy % 6;
				break;
			case 32: // 左下
				movingHorizontal = -12;
				movingVertical = 6;
				movingSteps = dx / movingHorizontal;
				remainingHorizontal = dx % 12;
				remainingVertical = dy % 6;
				break;
			case 41: // 右上
				movingHorizontal = 12;
				movingVertical = -6;
				movingSteps = dx / movingHorizontal;
				remainingHorizontal = dx % 12;
				remainingVertical = dy % 6;
				break;
			case 42: // 右下
				movingHorizontal = 12;
				movingVertical = 6;
				movingSteps = dx / movingHorizontal;
				remainingHorizontal = dx % 12;
				remainingVertical = dy % 6;
				break;
		}
		// 逐格移动角色
		for (int i = 0; i < movingSteps; i++) {
			// 判断是否可以继续移动，如果不能则提前结束
			if (checkCollision(actor, movingHorizontal, movingVertical)) {
				// 更新位置坐标
				actor.moveBy(movingHorizontal, movingVertical);
				if (actor.kind == 0)
					checkMapScript();
			} else {
				return false;
			}
		}
		// 如果还有剩余的位移量，将剩余位移量移动
		if (remainingVertical != 0 || remainingHorizontal != 0) {
			// 判断是否可以继续移动，如果可以则更新位置坐标
			if (checkCollision(actor, remainingHorizontal, remainingVertical)) {
				actor.moveBy(remainingHorizontal, remainingVertical);
				if (actor.kind == 0)
					checkMapScript();
			} else {
				return false;
			}
		}
		return true;
	}

	private void updateTextAnimation() {
		switch (tickerPhase) {
			case 0:
				if (textQueue.size() > 0) {
					setText((String) textQueue.elementAt(0));
					textQueue.removeElementAt(0);
				}
				break;
			case 1:
				// The fade rises by 10 while under 53 and then pins to 63. From 0 it runs 10 to
				// 60, then 63, and scrolling starts.
				if (fadeTicks < 53)
					fadeTicks += 10;
				else {
					fadeTicks = 63;
					tickerPhase = 2;
				}
				break;
			case 2:
				// Scrolls 6 pixels a tick up to the text width plus 118. A 50-pixel text stops at
				// 168; the text is then cleared and the next queued one can start.
				messageScroll += 6;
				if (messageScroll > font.stringWidth(currentText) + 126 - 8) {
					messageScroll = font.stringWidth(currentText) + 126 - 8;
					tickerPhase = 0;
					currentText = null;
				}
				break;
			default:
				break;
		}
	}

	private void updateFade() {
		transitionTimer += 80;// 更新过渡计时器

		updateCamera();// 更新相机位置

		// 如果过渡计时器超出限制，则结束过渡
		if (transitionTimer > transitionLimit) {
			// Nothing here resets transitionTimer. If it is left above the limit, the next fade
			// ends on its first tick.
			screenState = lastScreenState;// 恢复上一个屏幕状态
			if (gamePhase == 2)
				resumeRequested = true;
			Resources.clearKeys();
		}

		// 更新工具提示
		if (tabOpen && tooltip != null)
			tooltip.update();
	}

	private void updateBattle() {
		if (actors != null) {
			// 假设所有动画都已经完成
			int finished = 1;
			// finished stays 1 only when no actor advanced a frame this tick. In that case actors
			// is dropped.
			int length = actors.length;

			for (int i = 0; i < length; i++) {
				// 更新角色的动画
				if (actors[i] != null && actors[i].animating) {
					// 获取当前动画的帧数据
					actors[i].animation = actors[i].sprite.animations[actors[i].animationIndex];
					// 如果当前动画帧还未播放完毕，则更新动画帧
					if (actors[i].frameIndex < actors[i].animation.frameCount - 1) {
						// 获取当前动画帧的精灵
						actors[i].frame = actors[i].sprite.frames[actors[i].animation.frameIds[actors[i].frameIndex]];

						// Actors of type 9 or 10 are cast to Monster, so those types must be
						// Monster instances.
						if ((actors[i].kind == 10 || actors[i].kind == 9) && actors[i].action >= 5) {
							((Monster) actors[i]).onHitFrame();
						}

						// 更新动画帧索引
						actors[i].frameIndex++;
						// 标记还有未完成的动画
						finished = 0;
					}
					// 如果当前动画帧已经播放完毕，则停止动画播放
					else {
						actors[i].animating = false;

						// Actors with keepAfterAnimation stop without calling onAnimationEnd.
						if (!actors[i].keepAfterAnimation)
							actors[i].onAnimationEnd();
					}
				}
			}

			// 如果所有角色动画都已完成，则清空 actors
			if (finished != 0) {
				actors = null;
				if (gamePhase == 2)
					resumeRequested = true;
			}
		}
	}

	private void updateMovement() {
		// 更新相机
		updateCamera();

		// 判断是否所有角色的移动都已完成
		int finished = 1;
		// actors and the four move arrays are read by the same index. They must be set together,
		// be equally long, and actors must be non-null here.
		int length = actors.length;

		// Progress is clamped to the target: speed 4 and target 10 give 4, 8, 10. The tick that
		// reaches the target moves nothing and counts the actor as done.
		for (int i = 0; i < length; i++) {
			// 如果当前角色存在
			if (actors[i] != null) {
				// 如果当前角色具有移动速度
				if (moveSpeeds[i] != 0) {
					// 更新当前角色的移动进度
					if (moveProgress[i] < moveTargets[i] - moveSpeeds[i])
						moveProgress[i] += moveSpeeds[i];
					else
						moveProgress[i] = moveTargets[i];

					// 判断当前角色是否还可以继续移动
					if (moveProgress[i] < moveTargets[i]) {
						actors[i].setAction(1);

						// 根据角色的方向，更新其位置
						switch (moveDirections[i]) {
							case 0:
								// 上移
								actors[i].moveBy(0, -moveSpeeds[i]);
								break;
							case 1:
								// 下移
								actors[i].moveBy(0, moveSpeeds[i]);
								break;
							case 2:
								// 左移
								actors[i].moveBy(-moveSpeeds[i], 0);
								break;
							case 3:
								// 右移
								actors[i].moveBy(moveSpeeds[i], 0);
								break;
						}

						// 更新玩家角色的屏幕位置
						if (actors[i] == player) {
							// When not following, the 320x240 view is centred on the player and
							// clamped to the map. A player at x 100 gives -60, which clamps to 0.
							if (followCamera) {
								updateScroll();
							} else {
								// 根据玩家的位置，更新相机位置
								savedCameraX = player.x - 160;

								if (savedCameraX < 0) {
									savedCameraX = 0;
								} else if (savedCameraX > map.pixelWidth - 320) {
									savedCameraX = map.pixelWidth - 320;
								}

								savedCameraY = player.y - 120;

								if (savedCameraY < 0) {
									savedCameraY = 0;
								} else if (savedCameraY > map.pixelHeight - 240) {
									savedCameraY = map.pixelHeight - 240;
								}
							}
						}

						finished = 0;
						continue;
					}
				} else if (moveProgress[i] > 0) {
					// 原地等待的计数
					moveProgress[i]--;

					// With zero speed, moveProgress counts wait ticks instead of pixels.
					actors[i].updateWait();
					actors[i].setAction(1);

					finished = 0;
					continue;
				}

				// 标记完成移动
				actors[i].setAction(0);
			}
		}

		// 如果所有角色的移动都已完成，则清空移动数组
		if (finished != 0) {
			// Dropping the arrays ends the move, so they must be rebuilt before this runs again.
			actors = null;
			moveDirections = null;
			moveSpeeds = null;
			moveTargets = null;
			moveProgress = null;

			screenState = 12;

			if (gamePhase == 2)
				resumeRequested = true;
			Resources.clearKeys();
		}
	}

	private void handleMenuInput() {
		// 没有按键时不处理
		if (!Resources.anyKeyPressed())
			return;

		// 如果正在加载游戏，只处理返回键
		if (suspended) {
			// Only the right soft key leaves the pause. A nextState of -1 keeps the current screen,
			// and states 0 and 4 start no music.
			if (Resources.isKeyPressed(10, true)) {
				if (this.keyBlockLifted)
					this.keyBlockLifted = false;

				// 设置当前屏幕状态为下一个状态
				if (this.nextState != -1)
					this.screenState = this.nextState;

				// 播放背景音乐
				if (this.screenState != 4 && this.screenState != 0)
					this.playBgm(this.coverMusicPath);

				this.suspended = false;
			}

			return;
		}

		switch (screenState) {
			case 0:
				return;
			case 1:
			case 2:
				// 右软键离开文本页面
				if (Resources.isKeyPressed(10, true)) {
					activeLayer = null;

					screenState = lastScreenState;
				}
				break;
			case 3:
				// 减小音量
				if (Resources.isKeyPressed(2, true)) {
					if (volumeIndex > 0) {
						volumeIndex--;
						// Index 0 closes and drops the player. Rising back to 1 therefore reopens
						// it through playBgm, not setVolume.
						if (volumeIndex == 0) {
							// 停止背景音乐播放
							musicPlayer.close();
							musicPlayer = null;
						} else {
							// 设置背景音乐音量
							musicPlayer.stop();
							musicPlayer.setVolume(volumeLevels[volumeIndex]);
							musicPlayer.play();
						}
					}
				}
				// 增大音量
				else if (Resources.isKeyPressed(3, true)) {
					// volumeLevels has five entries, so the index stays within 0 to 4.
					if (volumeIndex < volumeLevels.length - 1) {
						volumeIndex++;
						if (volumeIndex == 1) {
							// 封面播放
							playBgm(coverMusicPath);
						} else {
							// 设置背景音乐音量
							musicPlayer.stop();
							musicPlayer.setVolume(volumeLevels[volumeIndex]);
							musicPlayer.play();
						}
					}
				}
				// 处理返回键事件
				else if (Resources.isKeyPressed(10, true)) {
					screenState = lastScreenState;
				}
				break;
			case 4:
				// 右软键：关闭声音
				if (Resources.isKeyPressed(10, true)) {
					volumeIndex = 0;
					// 记录上一个状态
					lastScreenState = screenState;
					// 加载菜单图片
					loadMenuImages();
				}
				// 处理确认键事件：开启声音
				else if (Resources.isConfirmPressed()) {
					// 未设置音量时使用默认音量
					if (volumeIndex == 0) {
						// Turning sound on from silence starts at index 2, which is volume 50.
						volumeIndex = 2;
					}
					// 播放背景音乐
					playBgm(coverMusicPath);
					// 记录上一个状态
					lastScreenState = screenState;
					// 加载菜单图片
					loadMenuImages();
				}
				Resources.clearKeys();
				return;
			case 5:
				// Only phases 0 and 4 read keys here; other phases ignore input.
				switch (titlePhase) {
					case 0:
						// 判断是否按下任意键
						if (Resources.anyKeyPressed()) {
							// 进入菜单显示阶段
							titlePhase++;
							animFrame = 4;
						}
						break;
					case 4:
						if (!showHelp) {
							if (!showWebLink) {
								// 处理输入事件
								if (Resources.isUpPressed()) {
									titleMenuIndex--;

									// titleMenuIndex wraps through 0 to 6, matching the seven menu
									// cases below.
									if (titleMenuIndex < 0)
										titleMenuIndex = 6;

									animFrame = titleMenuIndex * 5;
								} else if (Resources.isDownPressed()) {
									titleMenuIndex++;

									if (titleMenuIndex > 6) {
										titleMenuIndex = 0;
										animFrame = 0;
									}
								} else if (Resources.isConfirmPressed()) {
									switch (titleMenuIndex) {
										// 进入游戏
										case 0:
											ScriptRunner.clear();

											this.loadProgress = 0;

											this.startLoading();

											this.gameStarted = true;
											this.loadGame();
											this.createPlayer(0, 1);

											this.actorEvents = null;
											// A new game starts with a fresh 15 by 3 event table.
											this.actorEvents = new int[15][3];
											this.requestScript("start.s", false);
											break;
										// 读取存档
										case 1:
											readRecordNames("ZS_recordTitle");
											lastScreenState = 5;
											screenState = 7;
											selectedIndex = 0;
											break;
										// 设置
										case 2:
											lastScreenState = screenState;
											screenState = 3;
											break;
										// 游戏帮助
										case 3:
											activeLayer = new TextBox(
													" \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 取消：右软键\n攻击：数字键5\n\n技能及物品快捷键：1、3、7、9\n开启小地图：0\n切换攻击组合：*键\n切换技能页：#键",
													screenWidth - 20, screenHeight - 40, font.getHeight() / 10, font.getHeight(), font);
											lastScreenState = screenState;
											screenState = 1;
											break;
										// 关于
										case 4:
											activeLayer = new TextBox("\n发行商：示例发行\n开发商:示例工作室。\n客服电话：000-00000000\n客服Email:support@studio.example\n",
													screenWidth - 20, screenHeight - 40, font.getHeight() / 10, font.getHeight(), font);
											lastScreenState = screenState;
											screenState = 2;
											break;
										// 更多游戏
										case 5:
											showWebLink = true;
											break;
										// 退出游戏
										case 6:
											showHelp = true;
											break;
									}
								}
							} else {
								// 左软键：打开游戏中心链接
								if (Resources.isKeyPressed(9, true)) {
									showWebLink = false;
									shutdown();
									String property = GameMidlet.getProperty("GameCenterUrl");
									try {
										GameMidlet.midletInstance.platformRequest(property);
									} catch (ConnectionNotFoundException e) {
										e.printStackTrace();
									}
								}
								// 右软键：取消
								else if (Resources.isKeyPressed(10, true)) {
									showWebLink = false;
								}
							}
						} else {
							// 左软键确认退出
							if (Resources.isKeyPressed(9, true)) {
								shutdown();
							}
							// 右软键取消
							else if (Resources.isKeyPressed(10, true)) {
								showHelp = false;
							}
						}

						break;
				}
				break;
			case 7:
				// 向上选择存档槽位
				if (Resources.isUpPressed()) {
					selectedIndex--;

					if (selectedIndex < 0)
						selectedIndex = saveSlotNames.length - 1;
				} else if (Resources.isDownPressed()) {
					// 向下选择存档槽位
					selectedIndex++;

					if (selectedIndex >= saveSlotNames.length)
						selectedIndex = 0;
				} else if (Resources.isConfirmPressed()) {
					// 判断是否有存档可用
					if (archiveSlots[selectedIndex] != -1) {
						// 加载游戏
						startLoading();
						// Reached only for a used slot. A value of -1 marks an empty slot, and
						// selecting it does nothing.
						loadGame();

						readSaveData("ZS" + archiveKeys[selectedIndex]);

						// 读取关卡
						lastRecordId = ScriptRunner.getVariable(eventKeys[1]).value;

						// A stageID of 0 runs the start script and takes roleType from the slot.
						// Any other id names the script, so 3 gives "3.s".
						if (lastRecordId == 0) {
							requestScript("start.s", false);
							ScriptRunner.setVariable("roleType", new IntValue(archiveSlots[selectedIndex]));
						} else
							requestScript(lastRecordId + ".s", true);
					}
				} else if (Resources.isKeyPressed(10, true)) {// 右软键返回
					// Going back to state 18 turns tabOpen on again.
					if (lastScreenState == 18)
						tabOpen = true;

					screenState = lastScreenState;
				}
				break;
			case 8:
				// 自动存档槽位（0）不可选
				if (Resources.isUpPressed()) {
					// Index 0 is skipped in both directions: up from 1 lands on 2, and down from 2
					// lands on 1.
					selectedIndex--;
					if (selectedIndex <= 0)
						selectedIndex = saveSlotNames.length - 1;
				} else if (Resources.isDownPressed()) {
					selectedIndex++;
					if (selectedIndex >= saveSlotNames.length)
						selectedIndex = 1;
				} else if (Resources.isConfirmPressed()) {
					archiveSlots[selectedIndex] = Player.roleType;
					archiveNames[selectedIndex] = mapName;
					writeRecordNames("ZS_recordTitle");
					// The record key is "ZS" plus the slot key, so slot 1 gives "ZSzsdhh0".
					writeSaveData("ZS" + archiveKeys[selectedIndex]);
					screenState = 12;
					showText("保存成功");
				} else if (Resources.isKeyPressed(10, true)) {
					if (lastScreenState == 18)
						tabOpen = true;

					screenState = lastScreenState;
				}
				break;
			case 12:
				// 处理游戏输入
				handleGameInput();
				return;
			case 14: {
				// 处理滚动文本框输入
				if (this.scrollBox != null) {
					TextBox box = this.scrollBox;
					if (Resources.isUpPressed()) {
						// 按键向上
						box.finished = false;

						// 处理滚动
						if (!box.atTop) {
							if (box.topLine > 0) {
								box.topLine -= box.scrollStep;
							}
							if (box.topLine <= 0) {
								box.topLine = 0;
								box.atTop = true;
							} else
								box.atTop = false;
						}
					} else if (Resources.isDownPressed() || Resources.isFirePressed(true)) {
						// 按键向下
						box.finished = false;

						// Down moves a whole page. finished is set only when no further page
						// starts, so the last page takes one more press. With 25 lines and 10 per
						// page, topLine goes 0, 10, 20, and the next press closes the box.
						if (box.topLine + box.linesPerPage < box.lines.size()) {
							box.topLine += box.linesPerPage;
							if (box.topLine <= 0) {
								box.atTop = true;
							} else
								box.atTop = false;
						} else
							box.finished = true;
					}

					// 如果文本已经读完，则关闭文本框
					if (this.scrollBox.finished) {
						this.scrollBox = null;

						// 清除当前交互的角色
						if (this.actor != null) {
							this.actor = null;
						}

						// 回到游戏画面
						this.screenState = 12;

						if (this.gamePhase == 2)
							this.resumeRequested = true;

						Resources.clearKeys();
					}
				}
				return;
			}
			case 15:
				handleShopInput();
				return;
			case 17: {
				// 处理对话框事件
				// A messageDelay of -1 waits for fire and 0 accepts any key. A positive value
				// cannot be dismissed here.
				if (currentMessage != null && this.messageDelay <= 0L
						&& ((this.messageDelay == -1L && Resources.isFirePressed(true))
								|| (this.messageDelay == 0L && Resources.anyKeyPressed()))) {
					Resources.clearKeys();
					// 关闭当前对话框
					this.currentMessage = null;

					// 判断是否还有下一个对话框
					if (this.messageQueue.isEmpty()) {
						this.screenState = this.lastScreenState;
						if (this.gamePhase == 2)
							this.resumeRequested = true;
					} else {
						// 获取下一个对话框
						this.currentMessage = (TextBox) this.messageQueue.firstElement();
						// The three queues are filled together. Each message needs a Byte mode and
						// an Integer delay at the same position, or these reads go out of step or
						// throw.
						this.messageQueue.removeElementAt(0);
						this.messageMode = ((Byte) this.messageModes.firstElement()).byteValue();
						this.messageModes.removeElementAt(0);
						this.messageDelay = ((Integer) this.messageDelays.firstElement()).intValue();
						this.messageDelays.removeElementAt(0);
					}
					// The pending shop exit runs only after the message is dismissed.
					if (this.confirmPending) {
						initState = 3;
						this.exitShop();
					}
					this.confirmPending = false;
				}
				return;
			}
			case 18:
				handleSystemMenuKey();
				return;
			case 21:
				handleMinimapKey();
				return;
			case 22:
				handleReviveKey();
				return;
			case 23:
				// A key is accepted only once anyKeyTimer reaches 10.
				if (Resources.anyKeyPressed() && anyKeyTimer >= 10) {
					anyKeyTimer = 0;
					// the key only leaves this screen: pending, it would pick a title menu entry
					Resources.clearKeys();
					releaseResources();
					loadMenuImages();
				}
				break;
			case 24:
				skipText();// 物品叠加
				return;
			case 25:
				handleInlayInput();
				return;
			case 26:
				handleStrengthenInput();
				return;
			case 27:
				handleInput();
				break;
			default:
				break;
		}
	}

	private void handleGameInput() {
		// 更新操作状态
		actionTaken = false;

		// actionTaken is cleared first, so a busy frame still reports no direction key.
		if (inputLocked || player.isBusy())
			return;

		// 判断是否按下方向键
		if (player.actionLock == 0) {
			if (Resources.isUpPressed()) {
				player.setDirection(0);
				actionTaken = true;
			} else if (Resources.isDownPressed()) {
				player.setDirection(1);
				actionTaken = true;
			} else if (Resources.isLeftPressed()) {
				player.setDirection(2);
				actionTaken = true;
			} else if (Resources.isRightPressed()) {
				player.setDirection(3);
				actionTaken = true;
			}

			// 玩家移动时，让之前交互的角色恢复原来的朝向
			if (actionTaken) {
				// Only an Npc has a default facing to restore.
				if (this.actor != null && this.actor instanceof Npc) {
					this.actor.setDirection(((Npc) this.actor).defaultDirection);
				}

				player.setAction(1);
			}

			// 判断是否选择技能，如果选择，使用对应的技能
			if (stageReady) {
				if (Resources.isKeyPressed(12, true)) {
					// The slot is the key position plus 4 per skill page. On page 1, key 14 uses
					// slot 5.
					useSlot(0 + (slotPage << 2));
				} else if (Resources.isKeyPressed(14, true)) {
					useSlot(1 + (slotPage << 2));
				} else if (Resources.isKeyPressed(18, true)) {
					useSlot(2 + (slotPage << 2));
				} else if (Resources.isKeyPressed(20, true)) {
					useSlot(3 + (slotPage << 2));
				}
			}
		}

		// 切换攻击组合
		if (Resources.isKeyPressed(22, true)) {
			// Player.comboIndex and slotPage each cycle between 0 and 1.
			if (++Player.comboIndex > 1)
				Player.comboIndex = 0;
		} else if (Resources.isKeyPressed(21, true)) {
			// 切换技能页
			slotPage++;

			if (slotPage > 1)
				slotPage = 0;
		}

		// 判断是否按下确定按钮，如果面前有可交互的角色，则执行其脚本
		if (Resources.isFirePressed(true)) {
			actionPending = true;
			pathFound = false;

			if (player.actionLock == 0) {
				Actor target;

				// 遍历可交互的角色列表，找到玩家能够交互的角色
				int index = 0;
				// Picks the first actor in the list of type 6, 7 or 8 that is enabled and
				// reachable. List order decides between several.
				while (true) {
					if (index >= this.visibleActors.size()) {
						target = null;
						break;
					}

					Actor candidate;
					if (((candidate = (Actor) this.visibleActors.elementAt(index)).kind == 7
									|| candidate.kind == 6 || candidate.kind == 8)
							&& !candidate.hidden
							&& this.player.canTalkTo(candidate)) {
						target = candidate;
						break;
					}

					index++;
				}

				this.actor = target;
				if (this.actor != null && this.actor.script != null) {
					Resources.clearKeys();

					if (this.actor.action > 0)
						this.actor.setAction(0);

					pathFound = true;

					// 执行角色脚本
					requestScript(this.actor.script, false);

					// 让目标角色面向玩家
					Actor moving = this.actor;
					int px = this.player.x;
					int py = this.player.y;
					int ax = this.actor.x;
					int ay = this.actor.y;

					int tx = ax;
					int ty = py;

					// Turns the target to face the player. The larger axis decides, and ties go
					// horizontal. A player at (100,100) and a target at (100,140) give dy 40,
					// which is direction 0.
					int dx = tx - px;
					int dy = ay - ty;
					// 判断朝向
					int absDx = Math.abs(dx);
					int absDy = Math.abs(dy);
					moving.setDirection(absDy > absDx ? (dy > 0 ? 0 : 1)
							: (dx > 0 ? 2 : 3));
				} else
					this.actor = null;
			}
		}

		// 打开/关闭小地图
		if (Resources.isKeyPressed(11, true)) {
			minimapShown = !minimapShown;
			// Returning here means the minimap key never also triggers a soft key in the same
			// frame.
			return;
		}

		if (Resources.isKeyPressed(9, true)) {// 左软键打开系统菜单
			screenState = 18;
			this.mainMenuIndex = 0;
			this.tooltip = null;
			return;
		} else if (Resources.isKeyPressed(10, true)) {// 右软键
			// Without cheatEnabled, the right soft key is swallowed.
			if (cheatEnabled) {
				lastScreenState = screenState;

				screenState = 27;
			}
			return;
		}
	}

   /**
    * Handles one key press. With no tab open, left and right pick the tab and down opens it. Once
    * a tab is open, keys are dispatched by tab, and an open dialog (dialogOpen) takes up and down
    * for its buttons and ignores left and right.
    */
   private void handleSystemMenuKey() {
      if(tabOpen == false) {
         if(Resources.isLeftPressed()) {
            --mainMenuIndex;
            if(mainMenuIndex < 0) {
               mainMenuIndex = 6;
            }
         } else if(Resources.isRightPressed()) {
            ++mainMenuIndex;
            if(mainMenuIndex > 6) {
               mainMenuIndex = 0;
            }
         } else {
            if(Resources.isDownPressed()) {
               tabOpen = true;

               // Each tab resets its own cursors on entry, so it never reopens on an old
               // selection.
               switch(mainMenuIndex) {
               case 0:
                  attributeType = 0;
                  buildAttributeTip();
                  return;
               case 1:
                  equipCell = 0;
                  subState = 0;
                  buildItemTooltip();
                  return;
               case 2:
                  // With no entries the tab does not open: tabOpen goes back to false and only a
                  // message is queued.
                  if(player.inventory.count() > 0) {
                     listIndex = 0;
                     rowNum = 0;
                     inDetail = false;
                     showListTip(player.inventory.items);
                     placingShortcut = false;
                     shortcutSlot = 0;
                  } else {
                     tabOpen = false;
                     queueMessage("\u6682\u65e0\u7269\u54c1\uff01", 0, (byte)1);
                  }
                  return;
               case 3:
                  skillPage = 0;
                  skillFocus = 0;
                  shortcutSlot = 0;
                  tooltip = null;
                  return;
               case 4:
                  actionIndex = 0;
                  actionLevel = 0;
                  actionState = 0;
                  actionMode = 0;
                  animating = false;
                  listLength = ActionData.countFor(player.roleType);
                  cellIndex = 0;
                  return;
               case 5:
                  // The task count is recomputed on every entry, and tasks[0] is read only when
                  // the count is positive.
                  activeTaskCount = countActiveTasks();
                  taskIndex = 0;
                  scrollOffset = 0;
                  if(activeTaskCount > 0) {
                     buildRewardTip(tasks[taskIndex].isMain, tasks[taskIndex].id);
                  } else {
                     tabOpen = false;
                     queueMessage("\u6682\u65e0\u4efb\u52a1\uff01", 0, (byte)1);
                  }
                  return;
               case 6:
                  rowIndex = 0;
                  return;
               }
            } else {
               if(Resources.isKeyPressed(10, true)) {
                  resetState();
               }
            }
         }
      } else if(Resources.isUpPressed()) {
         if(!dialogOpen) {
            switch(mainMenuIndex) {
            case 0:
               // attributeType wraps within 0–3.
               --attributeType;
               attributeType = attributeType < 0?3:attributeType;
               buildAttributeTip();
               return;
            case 1:
               switch(subState) {
               case 0:
                  // The six equipment cells form two rows of three (0–2 and 3–5). Up and down move
                  // by 3 and wrap into the other row, e.g. 1 → -2 → 4.
                  equipCell -= 3;
                  if(equipCell < 0) {
                     equipCell += 6;
                  }
                  buildItemTooltip();
                  return;
               default:
                  return;
               }
            case 2:
               if(!confirmOpen && !placingShortcut) {
                  if(!inDetail) {
                     // The grid has 4 columns and 20 cells per page. Moving up from the top row
                     // (0–3) leaves the grid for the page row (inDetail) and drops the tooltip.
                     listIndex -= 4;
                     if(listIndex < 0) {
                        inDetail = true;
                        tooltip = null;
                     }
                  } else {
                     // On the page row, up and down only show a notice when the page starts past
                     // the list end (isPageStart(false)); otherwise they return to cell 0 of the grid.
                     if(isPageStart(false)) {
                        showEmptyBagNotice();
                        return;
                     }
                     inDetail = false;
                     listIndex = 0;
                  }
                  if(!inDetail) {
                     showListTip(player.inventory.items);
                     return;
                  }
               }
               break;
            case 3:
               tooltip = null;
               if(!placingShortcut) {
                  // skillFocus 0 is the skill-page row (skillPage 0–2) and 1 is the 2×3 skill
                  // grid. Up from the page row enters the bottom row at cell 3, and up from the
                  // top row goes back to the page row.
                  switch(skillFocus) {
                  case 0:
                     skillFocus = 1;
                     gridIndex = 3;
                     break;
                  case 1:
                     gridIndex -= 3;
                     if(gridIndex < 0) {
                        gridIndex = 0;
                        skillFocus = 0;
                     }
                     break;
                  }
                  if(skillFocus == 1) {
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
      } else if(Resources.isDownPressed()) {
         if(!dialogOpen) {
            switch(mainMenuIndex) {
            case 0:
               ++attributeType;
               attributeType = attributeType > 3?0:attributeType;
               buildAttributeTip();
               return;
            case 1:
               switch(subState) {
               case 0:
                  equipCell += 3;
                  if(equipCell > 5) {
                     equipCell -= 6;
                  }
                  buildItemTooltip();
                  return;
               default:
                  return;
               }
            case 2:
               if(!confirmOpen && !placingShortcut) {
                  if(!inDetail) {
                     listIndex += 4;
                     // Moving down past the last row (index > 19) or onto a blocked cell sends
                     // focus to the page row.
                     if(listIndex > 19 || isPageEnd(false)) {
                        inDetail = true;
                        tooltip = null;
                     }
                  } else {
                     if(isPageStart(false)) {
                        showEmptyBagNotice();
                        return;
                     }
                     inDetail = false;
                     listIndex = 0;
                  }
                  if(!inDetail) {
                     showListTip(player.inventory.items);
                     return;
                  }
               }
               break;
            case 3:
               tooltip = null;
               if(!placingShortcut) {
                  switch(skillFocus) {
                  // Down from the page row enters the grid at cell 0. From the bottom row (3–5),
                  // adding 3 passes 5 and returns to the page row.
                  case 0:
                     skillFocus = 1;
                     gridIndex = 0;
                     break;
                  case 1:
                     gridIndex += 3;
                     if(gridIndex > 5) {
                        gridIndex = 0;
                        skillFocus = 0;
                     }
                     break;
                  }
                  if(skillFocus == 1) {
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
         if(Resources.isLeftPressed()) {
            if(dialogOpen) {
               return;
            }
            switch(mainMenuIndex) {
            case 1:
               switch(subState) {
               case 0:
                  --equipCell;
                  // Left wraps inside a row: 0 → 2 and 3 → 5. The == 2 test catches the step off
                  // the start of the second row.
                  if(equipCell < 0 || equipCell == 2) {
                     equipCell += 3;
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
                     listScroll = 0;
                  } else if(listIndex < 3) {
                     listScroll = 0;
                  } else if(listIndex >= listSize - 3 - 1) {
                     listScroll = listSize - 6;
                  } else {
                     listScroll = listIndex - 2;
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
               } else if(!placingShortcut) {
                  if(!inDetail) {
                     --listIndex;
                     // Stepping left off a row's first cell (giving -1, or 3, 7, … after crossing
                     // a row start) jumps to that row's last cell. It then backs off blocked cells
                     // so the cursor lands on the last usable one, e.g. 4 → 3 → 7.
                     if(listIndex < 0 || listIndex % 4 == 3) {
                        listIndex += 4;
                        while(isPageEnd(false)) { //跳过不可用的格子
                           --listIndex;
                        }
                     }
                     showListTip(player.inventory.items);
                     return;
                  }
                  // On the page row, left and right pick the page rowNum within 0–5.
                  --rowNum;
                  if(rowNum < 0) {
                     rowNum = 5;
                  }
                  return;
               } else {
                  // While placing a shortcut, shortcutSlot picks one of the 4 slots on the current
                  // bar page.
                  --shortcutSlot;
                  if(shortcutSlot < 0) {
                     shortcutSlot = 3;
                  }
                  return;
               }
            case 3:
               tooltip = null;
               if(placingShortcut) {
                  --shortcutSlot;
                  if(shortcutSlot < 0) {
                     shortcutSlot = 3;
                  }
                  return;
               } else {
                  switch(skillFocus) {
                  case 0:
                     --skillPage;
                     if(skillPage < 0) {
                        skillPage = 2;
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
                  if(skillFocus == 1) {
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
               buildRewardTip(tasks[taskIndex].isMain, tasks[taskIndex].id);
               return;
            default:
               return;
            }
         } else if(Resources.isRightPressed()) {
            if(dialogOpen) {
               return;
            }
            switch(mainMenuIndex) {
            case 1:
               switch(subState) {
               case 0:
                  ++equipCell;
                  if(equipCell > 5 || equipCell == 3) {
                     equipCell -= 3;
                  }
                  buildItemTooltip();
                  return;
               case 1:
                  if(listIndex < listSize - 1) {
                     ++listIndex;
                  }
                  if(listSize <= 6) {
                     listScroll = 0;
                  } else if(listIndex < 3) {
                     listScroll = 0;
                  } else if(listIndex >= listSize - 3 - 1) {
                     listScroll = listSize - 6;
                  } else {
                     listScroll = listIndex - 2;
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
               } else if(!placingShortcut) {
                  if(!inDetail) {
                     ++listIndex;
                     // Crossing a row end (the index becomes a multiple of 4) wraps to the row
                     // start, e.g. 7 → 8 → 4. Moving onto a blocked cell also returns the cursor
                     // to the row start.
                     if(listIndex % 4 == 0) {
                        listIndex -= 4;
                     } else if(isPageEnd(false)) {
                        listIndex -= listIndex % 4;
                     }
                     showListTip(player.inventory.items);
                     return;
                  }
                  ++rowNum;
                  if(rowNum > 5) {
                     rowNum = 0;
                  }
                  return;
               } else {
                  ++shortcutSlot;
                  if(shortcutSlot > 3) {
                     shortcutSlot = 0;
                  }
                  return;
               }
            case 3:
               tooltip = null;
               if(placingShortcut) {
                  ++shortcutSlot;
                  if(shortcutSlot > 3) {
                     shortcutSlot = 0;
                  }
                  return;
               } else {
                  switch(skillFocus) {
                  case 0:
                     ++skillPage;
                     if(skillPage > 2) {
                        skillPage = 0;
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
                  if(skillFocus == 1) {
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
               buildRewardTip(tasks[taskIndex].isMain, tasks[taskIndex].id);
               return;
            default:
               return;
            }
         } else if(Resources.isConfirmPressed()) {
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
                     ++player.guard;
                     break;
                  case 2:
                     ++player.speed;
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
                        player.equip(selectedEquipSlot(), null);
                        buildItemTooltip();
                        break;
                     }
                     dialogOpen = false;
                     break;
                  } else {
                     setupItemMenu(null, (byte)2);
                     break;
                  }
               case 1:
                  // Equips the highlighted item into the slot named by its own info. It then
                  // returns to the cell grid with list position and scroll reset.
                  EquipItem equipment = (EquipItem)items.elementAt(listIndex);
                  player.equip(equipment.def.slot, equipment);
                  buildItemTooltip();
                  subState = 0;
                  listScroll = 0;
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
                        handleItemMenu(player.inventory.items);
                        return;
                     }
                     if(placingShortcut) {
                        placingShortcut = false;
                        // Entries are addressed as page * 20 + cell. The shortcut slot is
                        // shortcutSlot + 4 * slotPage, e.g. bar page 1, slot 2 → 6.
                        Item itemSlot = (Item)player.inventory.items.elementAt(rowNum * 20 + listIndex);
                        int index = shortcutSlot + (slotPage << 2); //快捷栏每页4格
                        clearSlot(index);
                        player.slotIds[index] = itemSlot.def.id;
                        countShortcutStock(itemSlot);
                        player.slotIsSkill[index] = false;
                        player.setItemShortcut(index, itemSlot.def.iconIndex);
                        player.refreshShortcut(index);
                        return;
                     }
                     setupItemMenu(player.inventory.items, (byte)3);
                     return;
                  }
                  confirmOpen = false;
                  player.inventory.combine((Material)player.inventory.items.elementAt(rowNum * 20 + listIndex),
                                      countValue * 3, countValue);
                  // After a drop the list may be shorter, so the cursor backs up until it points
                  // at an existing entry. If it runs off the page start, it moves to cell 0 of the
                  // previous page. Running off page 0 closes the tab. With an empty list on page
                  // 0, the loop stops at -1, giving listIndex 0 and rowNum -1; the tab closes and
                  // rowNum is set back to 0.
                  while(this.rowNum * 20 + this.listIndex > player.inventory.items.size() - 1) {
                     --this.listIndex;
                  }
                  if(listIndex < 0) {
                     listIndex = 0;
                     --rowNum;
                     if(rowNum < 0) {
                        tooltip = null;
                        tabOpen = false;
                        rowNum = 0;
                        showEmptyBagNotice();
                     }
                  }
                  showListTip(player.inventory.items);
                  return;
               }
               break;
            case 3:
               switch(skillFocus) {
               case 0:
                  break;
               case 1:
                  if(!placingShortcut) {
                     if(dialogOpen) {
                        confirmUpgrade();
                        break;
                     }
                     setupUpgradeMenu();
                     break;
                  }
                  // Six skills per page: page 2, cell 4 → Player.skills[16].
                  int skillId = Player.skills[skillPage * 6 + this.gridIndex].id;
                  int index = shortcutSlot + (slotPage << 2);
                  clearSlot(index);
                  player.slotIds[index] = skillId;
                  player.slotIsSkill[index] = true;
                  player.setSkillShortcut(index, player.slotIds[index]);
                  player.refreshShortcut(index);
                  placingShortcut = false;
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
                  if(actionState > 0 && player.combos[actionIndex].actions[actionState - 1] == 0) {
                     queueMessage("\u4e0d\u80fd\u6709\u7a7a\u7f3a\u52a8\u4f5c\u683c",
                                  0, (byte)1);
                     return;
                  }
                  player.combos[actionIndex].actions[actionState] = 5 + actionLevel;
                  actionMode = 1;
                  player.combos[actionIndex].apply(player);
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
                  tabOpen = false;
                  // The current screen is kept in lastScreenState before switching.
                  lastScreenState = screenState;
                  screenState = 8;
                  selectedIndex = 1;
                  return;
               case 1: //帮助
                  activeLayer = new TextBox(" \n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u4eba\u7269\u79fb\u52a8\uff1a\u5bfc\u822a\u952e \u53ca 2,4,6,8\u952e \n\u7cfb\u7edf\u83dc\u5355\u53ca\u786e\u5b9a\uff1a\u5de6\u8f6f\u952e\n \u53d6\u6d88\uff1a\u53f3\u8f6f\u952e\n\u653b\u51fb\uff1a\u6570\u5b57\u952e5\n\n\u6280\u80fd\u53ca\u7269\u54c1\u5feb\u6377\u952e\uff1a1\u30013\u30017\u30019\n\u5f00\u542f\u5c0f\u5730\u56fe\uff1a0\n\u5207\u6362\u653b\u51fb\u7ec4\u5408\uff1a*\u952e\n\u5207\u6362\u6280\u80fd\u9875\uff1a#\u952e",
                                                 screenWidth - 20, screenHeight - 40, this.font.getHeight() / 10, this.font.getHeight(), this.font);
                  this.lastScreenState = this.screenState;
                  this.screenState = 1;
                  return;
               case 2:
                  this.lastScreenState = this.screenState;
                  this.screenState = 3;
                  return;
               case 3:
                  tabOpen = false;
                  this.releaseResources();
                  this.loadMenuImages();
               }
            }
         } else if(Resources.isKeyPressed(10, true)) {
            // Cancel closes the innermost open layer first: the list, confirm or placement step,
            // then the dialog, then the tab itself.
            switch(mainMenuIndex) {
            case 0:
               tooltip = null;
               attributeType = 0;
               tabOpen = false;
               return;
            case 1:
               switch(subState) {
               case 1:
                  listIndex = 0;
                  minimapHeight = 0;
                  subState = 0;
                  buildItemTooltip();
                  return;
               }
               if(dialogOpen) {
                  dialogOpen = false;
                  return;
               }
               tooltip = null;
               tabOpen = false;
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
               if(placingShortcut) {
                  placingShortcut = false;
                  return;
               }
               tooltip = null;
               tabOpen = false;
               listIndex = 0;
               rowNum = 0;
               return;
            case 3:
               if(dialogOpen) {
                  dialogOpen = false;
                  return;
               }
               if(placingShortcut) {
                  placingShortcut = false;
                  showSkillTip();
                  return;
               }
               tabOpen = false;
               tooltip = null;
               gridIndex = 0;
               skillFocus = 0;
               skillPage = 0;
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
               tabOpen = false;
               actionIndex = 0;
               actionMode = 0;
               return;
            case 5:
               tabOpen = false;
               taskIndex = 0;
               tooltip = null;
               scrollOffset = 0;
               return;
            case 6:
               rowIndex = 0;
               tabOpen = false;
               return;
            }
         } else if(Resources.isKeyPressed(21, true)) {
            // Key 21 flips the shortcut bar page (0–1) on the item and skill tabs and resets the
            // slot choice to 0.
            if(mainMenuIndex == 3) {
               ++slotPage;
               if(slotPage > 1) {
                  slotPage = 0;
               }
               shortcutSlot = 0;
            }

            if(mainMenuIndex == 2) {
               ++slotPage;
               if(slotPage > 1) {
                  slotPage = 0;
               }
               shortcutSlot = 0;
            }
         }
      }

   }

   /**
    * Builds the tooltip for the highlighted candidate. Candidates must hold Material entries, or
    * the cast throws ClassCastException.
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
      itemName = ((Material)candidate).name;
      tooltip = new TextBox((new StringBuffer()).append(itemName)
                                 .append("\n").append(((Material)candidate).description)
                                 .toString(), popupWidth, popupHeight, font.getHeight() / 10,
                                 font.getHeight(), font);
   }

   /**
    * Input for the inlay screen. gemListOpen set means a gem is being chosen from a 5-wide grid of
    * at most 20 candidates for currentEquip. Otherwise an equipment item is picked from items.
    * While dialogOpen, keys drive the two-button dialog instead.
    */
   private void handleInlayInput() {
      int count = 0;
      if (this.candidates != null) {
         count = this.candidates.size();
      }

      if (!this.dialogOpen) {
         if (Resources.isUpPressed()) {
            if (this.gemListOpen) {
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
               if (this.isPageStart(true)) {
                  this.showEmptyBagNotice();
                  return;
               }

               this.inDetail = false;
               this.listIndex = 0;
            }

            if (!this.inDetail) {
               this.showListTip(this.items);
            }
         } else if (Resources.isDownPressed()) {
            if (this.gemListOpen) {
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
               if (this.listIndex > 19 || this.isPageEnd(true)) {
                  this.inDetail = true;
                  this.tooltip = null;
               }
            } else {
               if (this.isPageStart(true)) {
                  this.showEmptyBagNotice();
                  return;
               }

               this.inDetail = false;
               this.listIndex = 0;
            }

            if (!this.inDetail) {
               this.showListTip(this.items);
            }
         } else if (Resources.isLeftPressed()) {
            if (this.gemListOpen) {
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

                  while(this.isPageEnd(true)) {
                     --this.listIndex;
                  }
               }

               this.showListTip(this.items);
               return;
            }

            // In the detail area, left and right cycle row through 0..5.
            --this.rowNum;
            if (this.rowNum < 0) {
               this.rowNum = 5;
            }
         } else if (Resources.isRightPressed()) {
            if (this.gemListOpen) {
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
               } else if (this.isPageEnd(true)) {
                  this.listIndex -= this.listIndex % 4;
               }

               this.showListTip(this.items);
               return;
            }

            ++this.rowNum;
            if (this.rowNum > 5) {
               this.rowNum = 0;
            }
         } else if (Resources.isConfirmPressed()) {
            if (this.gemListOpen) {
               this.dialogOpen = true;
               this.buttonCursor = 0;
               this.buttonLabels[0] = "确定镶嵌";
               this.buttonLabels[1] = "取消";
               this.buttonCount = 2;
               // The button width is taken from the first label's width plus 6.
               this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
               return;
            }

            if (!this.inDetail) {
               if (this.items.size() > 0) {
                  this.dialogOpen = true;
                  this.buttonCursor = 0;
                  this.buttonLabels[0] = "镶嵌";
                  this.buttonLabels[1] = "取消";
                  this.buttonCount = 2;
                  this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
               } else {
                  this.queueMessage("背包中无装备镶嵌", 0, (byte)1);
               }
            }
         } else if (Resources.isKeyPressed(10, true)) {
            this.dialogOpen = false;
            this.tooltip = null;
            if (this.gemListOpen) {
               this.gemListOpen = false;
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
      } else if (Resources.isConfirmPressed()) {
         this.dialogOpen = false;
         if (!this.gemListOpen) {
            if (this.buttonCursor == 0) {
               // Confirming the first button loads gems matching candidateFilter. The selected
               // equipment is only taken when at least one gem exists.
               this.candidates = null;
               this.candidates = this.player.inventory.findGems(this.candidateFilter);
               if (this.candidates.size() == 0) {
                  this.queueMessage("没有任何宝石", 0, (byte)1);
                  return;
               }

               this.currentEquip = (EquipItem)this.items.elementAt(this.listIndex);
               this.gemListOpen = true;
               this.candidateIndex = 0;
               this.layoutDetail();
            }
         } else if (this.buttonCursor == 0) {
            Material gem = (Material)this.candidates.elementAt(this.candidateIndex);
            // The first gem slot is filled first and the second only when the first is taken. When
            // both are full nothing is spent.
            if (this.currentEquip.gems[0] == null) {
               this.currentEquip.gems[0] = gem;
               this.player.inventory.remove(gem, 1);
               // The gem list is fetched again after a removal because the stock has changed.
               this.candidates = this.player.inventory.findGems(this.candidateFilter);
            } else {
               if (this.currentEquip.gems[1] != null) {
                  this.queueMessage("已经镶嵌", 0, (byte)1);
                  return;
               }

               this.currentEquip.gems[1] = gem;
               this.player.inventory.remove(gem, 1);
               this.candidates = this.player.inventory.findGems(this.candidateFilter);
            }

            // The cursor stays inside the shorter list; with no gem left the list closes, as the
            // back key closes it.
            if (this.candidates.size() == 0) {
               this.gemListOpen = false;
               this.candidateIndex = 0;
               this.showListTip(this.items);
            } else if (this.candidateIndex > this.candidates.size() - 1) {
               this.candidateIndex = this.candidates.size() - 1;
               this.layoutDetail();
            }
         }
      } else if (Resources.isKeyPressed(10, true)) {
         this.dialogOpen = false;
      }

   }

   /**
    * Input for the strengthen screen. stoneListOpen set means a stone kind (0 or 1, counts in
    * slotCounts) is chosen for currentEquip. Otherwise an item is picked from items.
    */
   private void handleStrengthenInput() {
      if (!this.dialogOpen) {
         if (Resources.isUpPressed()) {
            if (!this.stoneListOpen) {
               if (!this.inDetail) {
                  this.listIndex -= 4;
                  if (this.listIndex < 0) {
                     this.inDetail = true;
                     this.tooltip = null;
                  }
               } else {
                  if (this.isPageStart(true)) {
                     this.showEmptyBagNotice();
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
            if (!this.stoneListOpen) {
               if (!this.inDetail) {
                  this.listIndex += 4;
                  if (this.listIndex > 19 || this.isPageEnd(true)) {
                     this.inDetail = true;
                     this.tooltip = null;
                  }
               } else {
                  if (this.isPageStart(true)) {
                     this.showEmptyBagNotice();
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
            if (this.stoneListOpen) {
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

                  while(this.isPageEnd(true)) {
                     --this.listIndex;
                  }
               }

               this.showListTip(this.items);
               return;
            }

            --this.rowNum;
            if (this.rowNum < 0) {
               this.rowNum = 5;
            }
         } else if (Resources.isRightPressed()) {
            if (this.stoneListOpen) {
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
               } else if (this.isPageEnd(true)) {
                  this.listIndex -= this.listIndex % 4;
               }

               this.showListTip(this.items);
               return;
            }

            ++this.rowNum;
            if (this.rowNum > 5) {
               this.rowNum = 0;
            }
         } else if (Resources.isConfirmPressed()) {
            if (this.stoneListOpen) {
               this.dialogOpen = true;
               this.buttonCursor = 0;
               this.buttonLabels[0] = "确定强化";
               this.buttonLabels[1] = "取消";
               this.buttonCount = 2;
               this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
               return;
            }

            if (!this.inDetail) {
               if (this.items.size() > 0) {
                  this.dialogOpen = true;
                  this.buttonCursor = 0;
                  this.buttonLabels[0] = "强化";
                  this.buttonLabels[1] = "取消";
                  this.buttonCount = 2;
                  this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
               } else {
                  this.queueMessage("背包中无装备强化", 0, (byte)1);
               }
            }
         } else if (Resources.isKeyPressed(10, true)) {
            this.dialogOpen = false;
            this.tooltip = null;
            if (this.stoneListOpen) {
               this.stoneListOpen = false;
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
      } else if (Resources.isConfirmPressed()) {
         this.dialogOpen = false;
         if (!this.stoneListOpen) {
            if (this.buttonCursor == 0) {
               this.player.inventory.countStones(this.slotCounts);
               if (this.slotCounts[0] != 0 || this.slotCounts[1] != 0) {
                  this.currentEquip = (EquipItem)this.items.elementAt(this.listIndex);
                  this.stoneListOpen = true;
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
               StoneStack stone = new StoneStack(this.candidateIndex, this.slotCounts[this.candidateIndex]);
               Inventory inventory = this.player.inventory;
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
               } else if (stone.getCount() > 0) {
                  inventory.addMoney(-cost);
                  inventory.takeFromStacks(stone.kind, stone.id, 1);
                  boolean success;
                  if (equip.level <= 0) {
                     success = true;
                  } else if (guaranteedStone) {
                     success = true;
                  } else {
                     int roll = Util.random(100, true);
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
                     inventory.remove((Goods)equip);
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
                     this.rowNum = 0;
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

               this.loadListItems();
               this.player.inventory.countStones(this.slotCounts);
               this.stoneListOpen = false;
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
   private void handleShopInput() {
      if (!this.dialogOpen) {
         if (Resources.isUpPressed()) {
            if (!this.sellMode) {
               // The buy grid wraps vertically by the full grid size, so up from the top row lands
               // on the bottom row in the same column.
               this.shopCursor -= this.gridColumns;
               if (this.shopCursor < 0) {
                  this.shopCursor += this.gridSize;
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
               if (this.isPageStart(false)) {
                  this.showEmptyBagNotice();
                  return;
               }

               this.inDetail = false;
               this.listIndex = 0;
            }

            if (!this.inDetail) {
               this.showListTip(this.player.inventory.items);
            }
         } else if (Resources.isDownPressed()) {
            if (!this.sellMode) {
               this.shopCursor += this.gridColumns;
               if (this.shopCursor > this.gridSize - 1) {
                  this.shopCursor -= this.gridSize;
               }

               this.buildItemTip();
               return;
            }

            if (!this.inDetail) {
               this.listIndex += 4;
               if (this.listIndex > 19 || this.isPageEnd(false)) {
                  this.inDetail = true;
                  this.tooltip = null;
               }
            } else {
               if (this.isPageStart(false)) {
                  this.showEmptyBagNotice();
                  return;
               }

               this.inDetail = false;
               this.listIndex = 0;
            }

            if (!this.inDetail) {
               this.showListTip(this.player.inventory.items);
            }
         } else if (Resources.isLeftPressed()) {
            if (!this.sellMode) {
               --this.shopCursor;
               // Left from the first cell goes to the end of row 0; left from any other column 0
               // goes to the end of its own row.
               if (this.shopCursor < 0) {
                  this.shopCursor = this.gridColumns - 1;
               } else if (this.shopCursor % this.gridColumns == this.gridColumns - 1) {
                  this.shopCursor += this.gridColumns;
               }

               this.buildItemTip();
               return;
            }

            if (!this.inDetail) {
               --this.listIndex;
               if (this.listIndex < 0 || this.listIndex % 4 == 3) {
                  this.listIndex += 4;

                  while(this.isPageEnd(false)) {
                     --this.listIndex;
                  }
               }

               this.showListTip(this.player.inventory.items);
               return;
            }

            --this.rowNum;
            if (this.rowNum < 0) {
               this.rowNum = 5;
            }
         } else if (Resources.isRightPressed()) {
            if (!this.sellMode) {
               ++this.shopCursor;
               if (this.shopCursor % this.gridColumns == 0) {
                  this.shopCursor -= this.gridColumns;
               }

               if (this.shopCursor < 0) {
                  this.shopCursor = 0;
               }

               this.buildItemTip();
               return;
            }

            if (!this.inDetail) {
               ++this.listIndex;
               if (this.listIndex % 4 == 0) {
                  this.listIndex -= 4;
               } else if (this.isPageEnd(false)) {
                  this.listIndex -= this.listIndex % 4;
               }

               this.showListTip(this.player.inventory.items);
               return;
            }

            ++this.rowNum;
            if (this.rowNum > 5) {
               this.rowNum = 0;
            }
         } else if (Resources.isConfirmPressed()) {
            if (this.sellMode) {
               Vector bag = this.player.inventory.items;
               this.setupItemMenu(bag, (byte)3);
               return;
            }

            this.dialogOpen = true;
            this.buttonCursor = 0;
            if (this.tabIndex == 0) {
               this.currentGear = null;
               if (this.shopCursor % this.gridColumns == 0) {
                  this.currentGear = equipTypes[this.equipScroll + this.shopCursor / this.gridColumns];
               } else if (this.shopCursor % this.gridColumns == this.gridColumns - 1) {
                  this.currentGear = equipTypes[this.shopCursor / this.gridColumns + 64 + 12];
               } else {
                  // Maps a grid cell to a equipTypes index. Column 0 uses equipScroll plus the row,
                  // the last column uses the row plus 76, and a middle column c uses gemBaseIndex
                  // + (c-1)*16 + 12 + row. With 4 columns, cursor 6 is row 1, column 2, giving
                  // gemBaseIndex + 16 + 12 + 1.
                  this.currentGear = equipTypes[this.gemBaseIndex + ((this.shopCursor - 1) % this.gridColumns << 4) + 12 + this.shopCursor / this.gridColumns];
               }

               this.unitPrice = this.currentGear.price;
               this.buyCount = 1;
               // Equipment (tab 0) is bought one piece at a time, so the affordable count is
               // capped at 1.
               this.maxAffordable = this.player.inventory.money / this.unitPrice;
               if (this.maxAffordable > 1) {
                  this.maxAffordable = 1;
               }
            } else if (this.tabIndex == this.materialTab) {
               this.currentStone = null;
               this.currentStone = itemTypes[this.shopCursor];
               this.unitPrice = this.currentStone.price;
               this.buyCount = 1;
               this.maxAffordable = this.player.inventory.money / this.unitPrice;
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
            this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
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
      } else if (Resources.isConfirmPressed()) {
         this.dialogOpen = false;
         if (this.confirmMode) {
            this.confirmMode = false;
            // In confirm mode the four buttons open the material tab, tab 0, or the special tab,
            // or return to the screen saved in lastScreenState.
            switch (this.buttonCursor) {
               case 0:
                  this.openPanel(this.materialTab);
                  return;
               case 1:
                  this.openPanel(0);
                  return;
               case 2:
                  this.openPanel(this.specialTab);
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
               int slotIndex = 20 * this.rowNum + this.listIndex;
               Object soldItem = this.player.inventory.items.elementAt(slotIndex);
               if (this.buttonCursor == 0) {
                  this.player.inventory.addMoney(this.unitPrice);
                  this.unitPrice = 0;
                  this.player.inventory.removeAt(slotIndex);
                  if (soldItem instanceof Item) {
                     this.adjustStock(((Item) soldItem).def, this.sellTotal, false);
                  }

                  // Steps listIndex back until the page-relative position lies inside the shrunken
                  // bag. With 21 items, selling row 1 index 0 leaves 20 items, so listIndex ends
                  // at -1 and the block below moves to row 0, index 0. An empty bag drives row
                  // below 0 and closes the panel.
                  for(; 20 * this.rowNum + this.listIndex > this.player.inventory.items.size() - 1; --this.listIndex) {
                  }

                  if (this.listIndex < 0) {
                     this.listIndex = 0;
                     --this.rowNum;
                     if (this.rowNum < 0) {
                        this.tooltip = null;
                        this.rowNum = 0;
                        this.showEmptyBagNotice();
                     }
                  }

                  this.showListTip(this.player.inventory.items);
               } else {
                  return;
               }
            } else {
               if (this.buttonCursor == 0 && this.buyCount > 0) {
                  if (this.tabIndex == 0) {
                     // Money is deducted only when the item was actually added. A failed add
                     // leaves the purchase free of charge and the inventory unchanged.
                     if (this.player.inventory.addItem(new EquipItem(this.currentGear))) {
                        this.player.inventory.addMoney(-this.unitPrice * this.buyCount);
                     }
                  } else if (this.tabIndex == this.materialTab && this.player.inventory.addItems(this.currentStone, this.buyCount)) {
                     this.player.inventory.addMoney(-this.unitPrice * this.buyCount);
                     this.adjustStock(this.currentStone, this.buyCount, true);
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
      this.tooltip = new TextBox(buffer.toString(), this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
   }

   /**
    * Anchors the popup 28 and 16 pixels past the selected cell's offset. An empty equipment slot
    * yields no tooltip and a zero-sized popup.
    */
   private void buildItemTooltip() {
      byte slot = this.selectedEquipSlot();
      this.popupX = this.originX + this.cellOffsets[this.equipCell][0] + 28;
      this.popupY = this.originY + this.cellOffsets[this.equipCell][1] + 16;
      if (this.player.equipped[slot] != null) {
         this.popupWidth = 96;
         this.popupHeight = 96;
         byte level = this.player.equipped[slot].level;
         String name = this.player.equipped[slot].def.getName();
         // The level suffix appears only for levels above 0.
         this.tooltip = new TextBox(name + (level > 0 ? "+" + level : "") + "\n" + this.player.equipped[slot].getDescription(), this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
      } else {
         this.popupWidth = 0;
         this.popupHeight = 0;
         this.tooltip = null;
      }
   }

   /** Tip for the entry under the cursor (page rowNum, cell listIndex); the sell price while selling. */
   private void showListTip(Vector list) {
      if (list.size() <= 0) {
         this.tooltip = null;
         return;
      }
      this.popupWidth = 84;
      this.popupHeight = 64;
      this.popupX = this.originX + 40;
      this.popupY = this.originY + 60;
      Object entry = list.elementAt(this.listIndex + this.rowNum * 20);
      String text = "";
      // Equipment and potions sell for a fifth of the price, gems and stones for 100; quest items are not sold.
      int price = 100;
      if (entry instanceof Item) {
         this.itemName = ((Item) entry).def.getName();
         text = ((Item) entry).def.description;
         price = ((Item) entry).def.price / 5;
      } else if (entry instanceof EquipItem) {
         EquipItem equip = (EquipItem) entry;
         this.itemName = equip.def.getName() + (equip.level > 0 ? "+" + equip.level : "");
         text = equip.getDescription();
         price = equip.def.price / 5;
      } else if (entry instanceof Material) {
         this.itemName = ((Material) entry).name;
         text = ((Material) entry).description;
      } else if (entry instanceof StoneStack) {
         this.itemName = ((StoneStack) entry).name;
         text = ((StoneStack) entry).description;
      } else if (entry instanceof Potion) {
         this.itemName = ((Potion) entry).name;
         text = ((Potion) entry).description;
         price = -1;
      }
      if (this.sellMode && price >= 0) {
         text = new StringBuffer().append(text).append("\n<c=").append(QUALITY_COLORS[5]).append(",-1,1>回收价</c>").append(price).append("。").toString();
      }
      this.tooltip = new TextBox(this.itemName + "\n" + text, this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
   }

   /** Tip for the skill under the cursor of the skill page, above or below the 2x3 grid. */
   private void showSkillTip() {
      this.popupX = this.originX + 8;
      this.popupY = this.gridIndex > 2 ? this.originY + 10 : this.originY + 116;
      this.popupWidth = 160;
      this.popupHeight = 70;
      Skill skill = Player.skills[this.skillPage * 6 + this.gridIndex];
      this.itemName = skill.name;
      this.tooltip = new TextBox(new StringBuffer().append("<c=00ff00,0,1>").append(this.itemName).append("</c>\n").append(skill.description).toString(), this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
   }

   /** Shop tip for the buy cell under the cursor: gear (tab 0) with its bonuses, or a tab-1 item. */
   private void buildItemTip() {
      String info = "";
      if (this.tabIndex == 0) {
         this.popupWidth = 136;
         this.popupHeight = 34;
         this.popupX = this.originX + 20;
         this.popupY = this.originY + 134;
         // The same cell-to-table mapping as the purchase in handleShopInput.
         if (this.shopCursor % this.gridColumns == 0) {
            this.currentGear = equipTypes[this.equipScroll + this.shopCursor / this.gridColumns];
         } else if (this.shopCursor % this.gridColumns == this.gridColumns - 1) {
            this.currentGear = equipTypes[this.shopCursor / this.gridColumns + 64 + 12];
         } else {
            this.currentGear = equipTypes[this.gemBaseIndex + ((this.shopCursor - 1) % this.gridColumns << 4) + 12 + this.shopCursor / this.gridColumns];
         }
         ItemType type = this.currentGear;
         this.itemName = type.getName();
         info = new StringBuffer(type.describe()).append(".\n需要等级:").append(type.level).append("\n价格:").append(type.price).toString();
      } else if (this.tabIndex == this.materialTab) {
         this.popupWidth = 136;
         this.popupHeight = 40;
         this.popupX = this.originX + 24;
         this.popupY = this.originY + 126;
         this.currentStone = itemTypes[this.shopCursor];
         this.itemName = this.currentStone.getName();
         info = new StringBuffer().append(this.currentStone.description).append("\n价格:").append(this.currentStone.price).toString();
      }
      this.tooltip = new TextBox(this.itemName + "\n" + info, this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
   }

   /** Tip for the stone kind chosen on the strengthen screen. */
   private void buildSelectedTip() {
      this.popupWidth = 138;
      this.popupHeight = 40;
      this.popupX = this.originX + 20;
      this.popupY = this.originY + 150;
      this.itemName = StoneStack.names[this.candidateIndex];
      this.tooltip = new TextBox(this.itemName + "\n" + StoneStack.descriptions[this.candidateIndex], this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
   }

   /**
    * Tip for the selected quest: name, description and, for quests that collect or kill, the
    * progress so far (side quests 3 and 8 count kills in wolfKillCount and demonKillCount).
    */
   private void buildRewardTip(boolean isMain, int id) {
      this.popupX = this.originX + 12;
      this.popupY = this.originY + 90;
      this.popupWidth = 154;
      this.popupHeight = 60;
      if (this.activeTaskCount <= 0) {
         this.tooltip = null;
         return;
      }
      Inventory bag = this.player.inventory;
      String more = null;
      switch (isMain ? id + 100 : id) {
         case 0: more = "得到兽骨" + bag.countOf(2); break;
         case 2: more = "已得到魔精" + bag.countOf(4); break;
         case 3: more = "已杀死狼" + this.wolfKillCount; break;
         case 4: more = "已得到包裹" + bag.countOf(5); break;
         case 5: more = "已得到蜘蛛丝" + bag.countOf(6); break;
         case 6: more = "已得到育母蜘蛛丝" + bag.countOf(7); break;
         case 7: more = "已得到爪子" + bag.countOf(8); break;
         case 8: more = "已杀死恶魔" + this.demonKillCount; break;
         case 10: more = "已得到皮毛" + bag.countOf(11); break;
         case 11: more = "已得到寒铁" + bag.countOf(12); break;
         case 13: more = "已得到萨钢" + bag.countOf(14); break;
         case 14: more = "已得到铠甲" + bag.countOf(15); break;
         case 106: more = "已得到魔精" + bag.countOf(4); break;
         case 109: more = "已得到冰晶" + bag.countOf(9); break;
         case 116: more = "已得到蜘蛛丝" + bag.countOf(6) + ";已得到冰晶" + bag.countOf(9) + ";已得到萨钢" + bag.countOf(14); break;
         default: break;
      }
      Mission task = this.tasks[this.taskIndex];
      this.tooltip = new TextBox(task.name + "\n" + task.description + (more == null ? "" : "\n" + more), this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
   }

   /** Sets the dialog buttons to labels. */
   private void setButtons(String[] labels) {
      for (int i = 0; i < labels.length; i++) {
         this.buttonLabels[i] = labels[i];
      }
      this.buttonCount = (byte) labels.length;
   }

   /**
    * Opens the dialog for the bag entry under the cursor (mode 3: sell, or use/drop/combine/...
    * by kind; quest items get none) or for the selected equipment cell (mode 2).
    */
   private void setupItemMenu(Vector list, byte mode) {
      // The dialog opens unless the list is given and empty.
      if (list != null && list.size() == 0) {
         return;
      }
      this.dialogOpen = true;
      this.buttonCursor = 0;
      if (mode == 3) {
         Goods entry = (Goods) list.elementAt(this.rowNum * 20 + this.listIndex);
         if (this.sellMode) {
            if (entry.kind == 4) {
               this.dialogOpen = false;
               return;
            }
            setButtons(new String[] {"出售", "取消"});
            // Gear sells for a fifth of its price, a potion stack for a fifth of the unit price
            // times its count, gems and stones for 100 each.
            this.sellTotal = entry.getCount();
            this.unitPrice = entry.kind == 0 ? ((EquipItem) entry).def.price / 5 : (entry.kind == 3 ? ((Item) entry).def.price / 5 * entry.getCount() : entry.getCount() * 100);
         } else if (entry instanceof EquipItem) {
            setButtons(new String[] {"装备", "丢弃", "取消"});
         } else if (entry instanceof Item && ((Item) entry).def.kind < 3) {
            setButtons(new String[] {"食用", "丢弃", "快键", "取消"});
         } else if (entry instanceof Material && ((Material) entry).getGrade() < 3) {
            setButtons(new String[] {"合成", "丢弃", "取消"});
         } else if (entry.kind != 4) {
            setItemButtons();
         } else {
            this.dialogOpen = false;
         }
      } else if (mode == 2) {
         if (this.player.equipped[selectedEquipSlot()] == null) {
            setButtons(new String[] {"装备", "取消"});
         } else {
            setButtons(new String[] {"换装", "取下", "取消"});
         }
      }
      this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
   }

   /** Carries out the button chosen in the bag dialog on the entry under the cursor. */
   private void handleItemMenu(Vector list) {
      Object entry = list.elementAt(this.rowNum * 20 + this.listIndex);
      this.dialogOpen = false;
      if (entry instanceof EquipItem) {
         EquipItem equip = (EquipItem) entry;
         if (this.buttonCursor == 0) {
            this.player.equip(equip.def.slot, equip);
            this.equipCell = equip.def.slot;
            this.subState = 0;
            buildItemTooltip();
         } else if (this.buttonCursor == 1) {
            this.player.inventory.remove((Goods) equip);
         }
      } else if (entry instanceof Item) {
         Item item = (Item) entry;
         if (this.buttonCursor == 0 && usePotion(item)) {
            this.player.inventory.remove(item, 1);
            adjustStock(item.def, 1, false);
         } else if (this.buttonCursor == 1) {
            this.player.inventory.remove(item);
            adjustStock(item.def, item.count, false);
         } else if (this.buttonCursor == 2) {
            // place it on the quick bar: the next confirm picks the slot
            this.placingShortcut = true;
            this.shortcutSlot = 0;
         }
      } else if (entry instanceof Material) {
         Material gem = (Material) entry;
         if (this.buttonCursor == 0 && gem.getGrade() < 3) {
            // Three gems make one of the next grade; the picker offers up to total / 3.
            int total = 0;
            for (int i = 0; i < list.size(); i++) {
               Goods other = (Goods) list.elementAt(i);
               if (other.kind == gem.kind && other.id == gem.id) {
                  total += other.getCount();
               }
            }
            this.animTick = total / 3;
            if (this.animTick > 0) {
               this.confirmOpen = true;
               this.countValue = this.animTick;
            } else {
               this.confirmOpen = false;
               this.queueMessage("宝石数量不足", 1000, (byte) 1);
            }
         } else if (this.buttonCursor == (gem.getGrade() < 3 ? 1 : 0)) {
            this.player.inventory.remove(gem);
         }
      } else if (!(entry instanceof Potion) && this.buttonCursor == 0) {
         this.player.inventory.removeAt(this.rowNum * 20 + this.listIndex);
      }
      // The list may be shorter now: back up onto an entry, to the previous page, or close the tab.
      while (this.rowNum * 20 + this.listIndex > list.size() - 1) {
         --this.listIndex;
      }
      if (this.listIndex < 0) {
         this.listIndex = 0;
         if (--this.rowNum < 0) {
            this.tooltip = null;
            this.tabOpen = false;
            this.rowNum = 0;
            showEmptyBagNotice();
         }
      }
      showListTip(list);
   }

   /** Fills items with the bag's equipment (of one slot, or all when slot is -1); with none, the notice and false. */
   private boolean collectEquipment(int slot) {
      if (this.items == null) {
         this.items = new Vector(5);
      }
      this.items.removeAllElements();
      Vector bag = this.player.inventory.items;
      for (int i = 0; i < bag.size(); i++) {
         Object entry = bag.elementAt(i);
         if (entry instanceof EquipItem && (slot < 0 || ((EquipItem) entry).def.slot == slot)) {
            this.items.addElement(entry);
         }
      }
      if (this.items.size() > 0) {
         return true;
      }
      showEmptyBagNotice();
      return false;
   }

   /** The gear that fits the selected equipment cell, as a list to pick from (subState 1). */
   private void openGemList() {
      if (collectEquipment(selectedEquipSlot())) {
         this.subState = 1;
         this.listIndex = 0;
         showListTip(this.items);
      }
   }

   /** All equipment in the bag, for the inlay and strengthen screens. */
   private void loadListItems() {
      if (collectEquipment(-1)) {
         showListTip(this.items);
      }
   }

   /** Skill dialog: upgrade, bind (a learned bindable skill only), cancel. */
   private void setupUpgradeMenu() {
      this.dialogOpen = true;
      this.buttonCursor = 0;
      Skill skill = Player.skills[this.skillPage * 6 + this.gridIndex];
      if (skill.bindable && skill.level > 0) {
         setButtons(new String[] {"升级", "绑定", "取消"});
      } else {
         setButtons(new String[] {"升级", "取消"});
      }
      this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
   }

   /** Upgrade spends a skill point; bind starts placing the skill on the quick bar. */
   private void confirmUpgrade() {
      this.dialogOpen = false;
      int id = this.skillPage * 6 + this.gridIndex;
      Skill skill = Player.skills[id];
      if (this.buttonCursor == 0 && this.player.skillPoints > 0) {
         if (!skill.prerequisitesMet()) {
            this.queueMessage("前面技能需到5级", 0, (byte) 1);
         } else if (!skill.levelUp()) {
            this.queueMessage("最高等级", 0, (byte) 1);
         } else {
            this.player.updateStats(false);
            --this.player.skillPoints;
            // Skill 9 changes every skill: the bound skill slots are redrawn.
            if (id == 9) {
               for (int i = 0; i < 8; i++) {
                  if (this.player.slotIsSkill[i] && this.player.slotIds[i] >= 0) {
                     this.player.setSkillShortcut(i, this.player.slotIds[i]);
                     this.player.refreshShortcut(i);
                  }
               }
            }
         }
      }
      if (this.buttonCount > 2 && this.buttonCursor == 1) {
         this.tooltip = null;
         this.placingShortcut = true;
         this.shortcutSlot = 0;
      }
   }

   /** Combo dialog: bind, preview, undo, cancel. */
   private void setupBindMenu() {
      this.dialogOpen = true;
      this.buttonCursor = 0;
      setButtons(new String[] {"绑定", "预览", "撤销", "取消"});
      this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
   }

   /** Bind edits the combo from slot 0, preview plays it, undo restores the default chain. */
   private void onMenuSelect() {
      this.dialogOpen = false;
      if (this.buttonCursor == 0) {
         this.actionMode = 1;
         this.actionState = 0;
      } else if (this.buttonCursor == 1) {
         Util.frameCount = 0;
         this.animating = true;
         this.cellIndex = this.actionIndex;
         this.animIdx = 0;
      } else if (this.buttonCursor == 2) {
         this.player.combos[this.actionIndex].clear();
         this.player.combos[this.actionIndex].assign(Player.defaultChain);
      }
   }

    private void drawVolumeScreen(Graphics g) {
        drawPanel(g, originX, originY, screenWidth, screenHeight);
        g.setClip(originX, originY, screenWidth, screenHeight);
        g.setColor(0x884022);
        Resources.resetClip(g);
        Util.drawCenteredText(g, volumeLabels[0], 320, originY + 10, -1, font);
        // Label 1 shows when volume is above zero, label 2 at zero.
        if (volumeIndex > 0)
        { Util.drawCenteredText(g, volumeLabels[1], 320, originY + 140, -1, font); }
        else
        { Util.drawCenteredText(g, volumeLabels[2], 320, originY + 140, -1, font); }
        // Centres the 69px row of four 9px cells spaced 20px apart, since the last cell ends 69px
        // from volX.
        int volX = originX + (screenWidth - 60 - 9 >> 1);
        int volMidBottom = originY + (screenHeight >> 1);
        for (int i = 0; i < 4; i++) {
            drawClipped(g, volumeUnlitImage, volX + i * 20, volMidBottom, i * 9, 0, 9, 14);
            // Cells below volumeIndex are overdrawn with the lit image. Index 0 shows none lit and
            // 4 shows all four.
            if (i < volumeIndex)
            { drawClipped(g, volumeLitImage, volX + i * 20, volMidBottom, i * 9, 0, 9, 14); }
        }
        // Resets the clip that drawClipped left narrowed to the last cell.
        g.setClip(originX, originY, screenWidth, screenHeight);
        if (volumeIndex > 0)
        { Util.drawRegion(g, buttonImages[1], 0, 0, buttonImages[1].getWidth(), buttonImages[1].getHeight(), 0,
                volX - 15 - buttonImages[1].getWidth() - Util.frameCount % 3, volMidBottom + (14 - buttonImages[1].getHeight() >> 1)); }
        // Arrows appear only where the volume can still move. Util.frameCount % 3 makes them jitter
        // outward by up to 2px.
        if (volumeIndex < volumeLevels.length - 1)
        { Util.drawRegion(g, buttonImages[1], 0, 0, buttonImages[1].getWidth(), buttonImages[1].getHeight(), 2,
                volX + 24 + 60 + Util.frameCount % 3, volMidBottom + (14 - buttonImages[1].getHeight() >> 1)); }
        drawLogo(g);
    }
    private void drawGame(Graphics g) {
        if (map != null) {
            TileMap mm = map;
            g.setClip(0, 0, mm.viewWidth, mm.viewHeight);
            int worldX = mm.viewX + mm.shakeX;
            int worldY = mm.viewY + mm.shakeY;
            // Mode 1 maps draw free-placed tiles, each culled against the view in world
            // coordinates before drawing.
            if (mm.renderMode == 1) {
                for (int i = 0; i < mm.lowerObjectIds.length; i++) {
                    Image tileImg = mm.images[TileMap.imageIndex(mm.lowerObjectIds[i])];
                    if (!Util.intersects(
                            worldX, worldY, mm.viewWidth, mm.viewHeight,
                            mm.lowerObjectX[i], mm.lowerObjectY[i], tileImg.getWidth(), tileImg.getHeight())) {
                        continue;
                    }
                    Util.drawImage(g, tileImg,
                            mm.lowerObjectX[i] - worldX,
                            mm.lowerObjectY[i] - worldY,
                            TileMap.transform(mm.lowerObjectIds[i]));
                }
            } else if (mm.buffered && mm.bufferImage != null) {
                // The tile sheet is a wrapping buffer: only newly exposed columns and rows are redrawn.
                int lo_col = worldX / mm.tileWidth;
                int hi_col = lo_col + mm.bufferCols - 1;
                int lo_row = worldY / mm.tileHeight;
                int hi_row = lo_row + mm.bufferRows - 1;
                // A dirty buffer is cleared and fully redrawn, and the recorded span is reset so
                // the incremental steps below see no movement this frame.
                if (mm.bufferDirty) {
                    mm.bufferDirty = false;
                    mm.bufferGraphics.setColor(mm.backgroundColor);
                    mm.bufferGraphics.fillRect(0, 0, mm.bufferWidth, mm.bufferHeight);
                    mm.renderTiles(lo_col, lo_row, hi_col, hi_row);
                    mm.bufferedColStart = lo_col;
                    mm.bufferedColEnd = hi_col;
                    mm.bufferedRowStart = lo_row;
                    mm.bufferedRowEnd = hi_row;
                }
                int startCol, endCol;
                // Columns are refreshed first over the old row span, then rows over the new column
                // span, so the corner exposed by a diagonal scroll is covered. A jump wider than
                // the view is clamped to the visible columns.
                if (mm.bufferedColStart != lo_col) {
                    if (lo_col < mm.bufferedColStart) {
                        startCol = lo_col;
                        endCol = mm.bufferedColStart - 1;
                        if (endCol > hi_col)
                        { endCol = hi_col; }
                    } else {
                        startCol = mm.bufferedColEnd + 1;
                        if (startCol < lo_col)
                        { startCol = lo_col; }
                        endCol = hi_col;
                    }
                    mm.renderTiles(startCol, mm.bufferedRowStart, endCol, mm.bufferedRowEnd);
                    mm.bufferedColStart = lo_col;
                    mm.bufferedColEnd = hi_col;
                }
                if (mm.bufferedRowStart != lo_row) {
                    int startRow, endRow;
                    if (lo_row < mm.bufferedRowStart) {
                        startRow = lo_row;
                        endRow = mm.bufferedRowStart - 1;
                        if (endRow > hi_row)
                        { endRow = hi_row; }
                    } else {
                        startRow = mm.bufferedRowEnd + 1;
                        if (startRow < lo_row)
                        { startRow = lo_row; }
                        endRow = hi_row;
                    }
                    mm.renderTiles(mm.bufferedColStart, startRow, mm.bufferedColEnd, endRow);
                    mm.bufferedRowStart = lo_row;
                    mm.bufferedRowEnd = hi_row;
                }
                // Buffer coordinates of the view's edges. When the end lands at or before the
                // start, the view crosses the buffer's seam and is drawn in pieces. With
                // bufferWidth 352, viewWidth 320 and worldX 100, bufLeft is 100 and bufRight is 68,
                // so 252 columns come from the buffer's right part and the last 68 from its left
                // edge.
                int bufLeft = worldX % mm.bufferWidth;
                int bufRight = (worldX + mm.viewWidth) % mm.bufferWidth;
                int bufTop = worldY % mm.bufferHeight;
                int bufBottom = (worldY + mm.viewHeight) % mm.bufferHeight;
                g.setColor(mm.backgroundColor);
                g.fillRect(0, 0, mm.viewWidth, mm.viewHeight);
                if (bufRight > bufLeft) {
                    if (bufBottom > bufTop)
                    { g.drawImage(mm.bufferImage, -bufLeft, -bufTop, 0); }
                    else {
                        g.setClip(0, 0, mm.viewWidth, mm.bufferHeight - bufTop);
                        g.drawImage(mm.bufferImage, -bufLeft, -bufTop, 0);
                        g.setClip(0, mm.bufferHeight - bufTop, mm.viewWidth, bufBottom);
                        g.drawImage(mm.bufferImage, -bufLeft, mm.bufferHeight - bufTop, 0);
                    }
                } else if (bufBottom > bufTop) {
                    g.setClip(0, 0, mm.bufferWidth - bufLeft, mm.viewHeight);
                    g.drawImage(mm.bufferImage, -bufLeft, -bufTop, 0);
                    g.setClip(mm.bufferWidth - bufLeft, 0, bufRight, mm.viewHeight);
                    g.drawImage(mm.bufferImage, mm.bufferWidth - bufLeft, -bufTop, 0);
                } else {
                    g.setClip(0, 0, mm.bufferWidth - bufLeft, mm.bufferHeight - bufTop);
                    g.drawImage(mm.bufferImage, -bufLeft, -bufTop, 0);
                    g.setClip(mm.bufferWidth - bufLeft, 0, bufRight, mm.bufferHeight - bufTop);
                    g.drawImage(mm.bufferImage, mm.bufferWidth - bufLeft, -bufTop, 0);
                    g.setClip(0, mm.bufferHeight - bufTop, mm.bufferWidth - bufLeft, bufBottom);
                    g.drawImage(mm.bufferImage, -bufLeft, mm.bufferHeight - bufTop, 0);
                    g.setClip(mm.bufferWidth - bufLeft, mm.bufferHeight - bufTop, bufRight, bufBottom);
                    g.drawImage(mm.bufferImage, mm.bufferWidth - bufLeft, mm.bufferHeight - bufTop, 0);
                }
            } else {
                g.setColor(mm.backgroundColor);
                g.fillRect(0, 0, mm.viewWidth, mm.viewHeight);
                mm.drawLayer(g, 0, 0, false);
            }
            // Sprites sit between the background and the foreground layer, so the foreground
            // covers them.
            drawSprites(g);
            mm = map;
            if (mm.renderMode == 1) {
                for (int i = 0; i < mm.upperObjectIds.length; i++) {
                    Image lyrImg = mm.images[TileMap.imageIndex(mm.upperObjectIds[i])];
                    if (!Util.intersects(
                            mm.viewX, mm.viewY, mm.viewWidth, mm.viewHeight,
                            mm.upperObjectX[i], mm.upperObjectY[i], lyrImg.getWidth(), lyrImg.getHeight())) {
                        continue;
                    }
                    Util.drawImage(g, lyrImg,
                            mm.upperObjectX[i] - mm.viewX - mm.shakeX,
                            mm.upperObjectY[i] - mm.viewY - mm.shakeY,
                            TileMap.transform(mm.upperObjectIds[i]));
                }
            } else
            { mm.drawLayer(g, 0, 0, true); }
            // Stops at the first slot whose time in sideMessageSlots[1] is zero. Row 0 of
            // sideMessageSlots holds each line's x. Lines stack upward from y 216.
            for (int i = 0; i < 3 && sideMessageSlots[1][i] > 0; i++) {
                sideMessages[i].draw(
                        g,
                        sideMessageSlots[0][i],
                        240 - (i + 1) * font.getHeight() - 24);
            }
            Resources.resetClip(g);
            if (tickerPhase > 0) {
                g.setClip(193, 3, 118, lineHeight);
                // Text starts at x 315 and moves left as messageScroll grows. The clip keeps it
                // inside the 118px strip.
                Util.drawText(g, currentText, 315 - messageScroll,
                        3 + (lineHeight - font.getHeight() >> 1), -1, 0);
            } else if (enemyNear) {
                drawProgressBar(g);
            } else {
                Util.drawText(g, mapName, 320 + mapNameOffset, 0, 0x000000, 0xFFFFFF);
            }
            if (player.comboCount > 1 && player.energy < 40) {
                Util.drawImage(g, comboLabelImage, 320 - comboLabelImage.getWidth() - 10, 40, 0);
                drawNumber(g, comboDigitsImage, player.comboCount, 320 - comboLabelImage.getWidth() - 10, 40, 3, 1, 1);
            }
            if (minimapShown)
            { drawMinimap(g); }
            drawStatus(g);
            if (slotRowHidden) {
                // While slotRowHidden holds, the offset climbs by 4 to 52, then cycles 40, 44, 48,
                // 52. Otherwise it falls by 2 back to 0. The slot row below is pushed down by that
                // many pixels.
                if (slotRowOffset < 50)
                { slotRowOffset += 4; }
                else
                { slotRowOffset = 40; }
            } else if (slotRowOffset > 0)
            { slotRowOffset -= 2; }
            else
            { slotRowOffset = 0; }
            if (!placingShortcut)
            { drawSlotRow(g, true, 36, originX + 44, 218 + slotRowOffset); }
            Util.resetClip(g, 320, 240);
            int gw = groundImage.getWidth();
            int gh = groundImage.getHeight() >> 1;
            int bgId;
            // Skipped for scene ids 100, 0x2BD and 0x2BE.
            if ((bgId = ScriptRunner.getVariable(eventKeys[1]).value) != 100 && bgId != 0x2BD && bgId != 0x2BE) {
                if (cheatEnabled) {
                    g.setColor(-1);
                    Util.drawText(g, "\u5546\u5e97", 320 - chineseCharWidth - chineseCharWidth - 2, 216 - fontHeight, -1, 0, (byte) 1);
                }
                if (screenState != 18 && screenState != 26 && screenState != 25 && screenState != 15) {
                    if (screenState != 22) {
                        g.drawImage(shopBackground, 320, 240, 40);
                        if (slotPage > 0)
                        { g.drawImage(shopOverlay, 320 - shopBackground.getWidth(), 240, 36); }
                    }
                } else
                { drawLogo(g); }
                if (screenState != 22)
                { drawClipped(g, groundImage, 0, 240 - gh, 0, 0, gw, gh); }
            }
        }
    }
    private void drawMinimap(Graphics g) {
        int left = 320 - minimapWidth >> 1;
        int top = 240 - minimapHeight >> 1;
        // Maps larger than the screen are scrolled to follow the player and clamped to a 15px margin.
        if (minimapWidth > 320 - 15) {
            // Shifts the map by the player's offset from its centre, scaled from world to minimap
            // pixels. map.pixelWidth must be nonzero.
            if ((left -= player.x * minimapWidth / map.pixelWidth - (minimapWidth >> 1)) > 15) {
                left = 15;
            } else if (320 - left - minimapWidth > 15) {
                left = 320 - minimapWidth - 15;
            }
        }
        if (minimapHeight > 240 - 15) {
            if ((top -= player.y * minimapHeight / map.pixelHeight - (minimapHeight >> 1)) > 15) {
                top = 15;
            } else if (240 - top - minimapHeight > 15) {
                top = 240 - minimapHeight - 15;
            }
        }
        Resources.resetClip(g);
        Util.drawRgb(g, minimapData, left, top, minimapWidth, minimapHeight, 0, true);
        g.setColor(0xFFFF00);
        int ix = left + player.x * minimapWidth / map.pixelWidth;
        int iy = top + player.y * minimapHeight / map.pixelHeight;
        // The marker pulses through three sizes over a six-tick cycle.
        if (Util.frameCount % 6 < 2)
        { g.drawRoundRect(ix - 1, iy - 1, 2, 2, 1, 1); }
        else if (Util.frameCount % 6 < 4)
        { g.drawRoundRect(ix - 2, iy - 2, 4, 4, 2, 2); }
        else if (Util.frameCount % 6 < 6)
        { g.drawRoundRect(ix - 3, iy - 3, 6, 6, 4, 4); }
        // Coordinates are computed before the removed check. Removed entries are skipped but stay
        // in the list.
        for (int i = 0; i < mapActors.size(); i++) {
            Actor npc;
            int npcX = (npc = (Actor) mapActors.elementAt(i)).x * minimapWidth / map.pixelWidth;
            int npcY = npc.y * minimapHeight / map.pixelHeight;
            if (npc.removed)
            { continue; }
            if (npc.kind == 10 || npc.kind == 9) {
                g.setColor(0xFF0000);
                g.fillRect(left + npcX - 1, top + npcY - 1, 3, 3);
            } else if (npc.kind == 7) {
                g.setColor(0);
                g.fillRect(left + npcX - 1, top + npcY - 1, 3, 3);
            } else if (npc.kind == 6) {
                g.setColor(0x6C44F0);
                g.fillRect(left + npcX - 2, top + npcY - 2, 4, 4);
            } else if (npc.kind == 8) {
                g.setColor(-1);
                g.fillRect(left + npcX - 2, top + npcY - 2, 4, 4);
            } else if (npc.kind == 5) {
                g.setColor(-1);
                if (Util.frameCount % 8 < 4)
                { g.drawRoundRect(left + npcX - 2, top + npcY - 2, 4, 4, 2, 2); }
                else
                { g.drawRoundRect(left + npcX - 3, top + npcY - 3, 6, 6, 3, 3); }
            }
        }
    }
    private void drawProgressBar(Graphics g) {
        if (gamePhase != 0)
        { return; }
        if (player.removed)
        { return; }
        Util.drawText(g, enemyName, 320 - font.stringWidth(enemyName), 1, 0, 0xFFFFFF);
        g.setClip(barX, barY, 57, 9);
        g.setColor(0x3D3D38);
        g.fillRect(barX + 1, barY + 1, 55, 7);
        g.setColor(0xFFFF00);
        // Fill width scales enemyHp to 55px, so 30 of 60 gives 27. enemyMaxHp must be nonzero.
        // A power above it overflows the fill, but the 57x9 clip trims it.
        g.fillRect(barX + 1, barY + 1, enemyHp * 55 / enemyMaxHp, 7);
        g.setColor(0xF3C86C);
        g.drawLine(barX + 1, barY + 1, barX + enemyHp * 55 / enemyMaxHp, barY + 1);
        g.drawLine(barX + 1, barY + 8 - 1, barX + enemyHp * 55 / enemyMaxHp, barY + 8 - 1);
        g.setColor(0xF3886C);
        g.drawLine(barX + 1, barY, barX + 56 - 1, barY);
        g.drawLine(barX + 1, barY + 8, barX + 56 - 1, barY + 8);
        g.drawLine(barX, barY + 1, barX, barY + 8 - 1);
        g.drawLine(barX + 56, barY + 1, barX + 56, barY + 8 - 1);
    }
    private void drawSprites(Graphics g) {
        // Kinds 4 and 5 go first so everything else is painted over them. Kinds 3 and 12 go last,
        // above the sorted actors.
        for (int i = 0; i < visibleActors.size(); i++) {
            Actor npc;
            if ((npc = (Actor) visibleActors.elementAt(i)) != null && !npc.removed
                    && (npc.kind == 4 || npc.kind == 5)) {
                npc.draw(g, cameraX, cameraY, this.map.shakeX, this.map.shakeY);
            }
        }
        Util.resetClip(g, 320, 240);
        for (int i = 0; i < drops.size(); i++) {
            Drop itm;
            (itm = (Drop) drops.elementAt(i)).draw(g, dropBagImage, dropShadowImage, dropCoinImage, cameraX + this.map.shakeX, cameraY + this.map.shakeY);
            // After a pickup the index steps back, so the element that shifts into slot i is not
            // skipped.
            if (itm.touches(player.x + 6, player.y + 3))
            { player.pickUp(itm); drops.removeElementAt(i); i--; }
        }
        // Selection pass: actors are drawn in order of their bottom edge so lower ones overlap higher ones.
        for (int i = 0; i < visibleActors.size(); i++) {
            Actor npc;
            if ((npc = (Actor) visibleActors.elementAt(i)) != null && !npc.removed && npc.kind != 3
                    && npc.kind != 12 && npc.kind != 4 && npc.kind != 5) {
                int baseY = npc.y + npc.height;
                int topIdx = i;
                if (i < visibleActors.size() - 1) {
                    for (int j = i + 1; j < visibleActors.size(); j++) {
                        Actor o;
                        int y;
                        if ((o = (Actor) visibleActors.elementAt(j)) != null && !o.removed
                                && o.kind != 3 && o.kind != 12 && o.kind != 4 && o.kind != 5
                                && (y = o.y + o.height) < baseY) {
                            baseY = y;
                            topIdx = j;
                        }
                    }
                    // The eligible actor with the smallest y + height is swapped into slot i
                    // before drawing. The new order stays in visibleActors between frames, so
                    // later frames start from nearly sorted data.
                    if (topIdx != i) {
                        Object tmp = visibleActors.elementAt(topIdx);
                        visibleActors.setElementAt(tmp, i);
                        visibleActors.setElementAt(npc, topIdx);
                    }
                }
                (npc = (Actor) visibleActors.elementAt(i)).draw(g, cameraX, cameraY, this.map.shakeX, this.map.shakeY);
            }
        }
        for (int i = 0; i < visibleActors.size(); i++) {
            Actor npc;
            if ((npc = (Actor) visibleActors.elementAt(i)) != null && !npc.removed
                    && (npc.kind == 3 || npc.kind == 12)) {
                npc.draw(g, cameraX, cameraY, this.map.shakeX, this.map.shakeY);
            }
        }
    }
    /**
     * Clips to the target rectangle and shifts the image so its (ox, oy) lands at (x, y). Anchor
     * 20 is top-left. The clip stays narrowed after return, so callers must reset it.
     */
    private static void drawClipped(Graphics g, Image image, int x, int y, int ox, int oy, int ew, int eh) {
        g.setClip(x, y, ew, eh);
        g.drawImage(image, x - ox, y - oy, 20);
    }
    static int drawNumber(Graphics g, Image digits, int value, int x, int y, int maxDig, int align, int pad) {
        // Negative values draw as 0.
        if (value < 0)
        { value = 0; }
        int cellw = digits.getWidth() / 0xA;
        int cellh = digits.getHeight();
        int digCount = 1;
        long[] powd = new long[]{value, 1L};
        // Ends with powd[0] holding the leading digit and powd[1] equal to 10 to the power
        // digCount - 1. For 4071 these are 4 and 1000, with four digits.
        for (; powd[0] > 9L; powd[1] *= 10) {
            digCount++;
            powd[0] /= 10L;
        }
        // A value with more digits than maxDig draws four copies of digitImages[2] instead of the
        // number.
        if (digCount > maxDig) {
            for (int j = 0; j < 4; j++)
            { drawAlignedImage(g, digitImages[2], x + j * cellw, y - 1, 1, 0, align); }
        } else {
            for (int i = 0; i < digCount; i++) {
                int dx = 0;
                if (i == 0) {
                    switch (align) {
                    case 0:
                        dx = x;
                        break;
                    case 1:
                        // Right alignment ends the number at x. With cellw 8, pad 1 and three
                        // digits at x 100, the cells start at 73, 82 and 91.
                        dx = x - (cellw + pad) * digCount;
                        break;
                    case 2:
                        dx = x - ((cellw + pad) * digCount >> 1);
                        break;
                    default:
                        break;
                    }
                    drawClipped(g, digits, dx, y, (int) (powd[0] * cellw),
                            0, cellw, cellh);
                } else {
                    // The divisor drops before use, so digit i is value / 10^(digCount-1-i) % 10.
                    powd[1] /= 10L;
                    switch (align) {
                    case 0:
                        dx = x + (cellw + pad) * i;
                        break;
                    case 1:
                        dx = x + (cellw + pad) * (i - digCount);
                        break;
                    case 2:
                        dx = x - ((cellw + pad) * digCount >> 1)
                                + (cellw + pad) * i;
                        break;
                    default:
                        break;
                    }
                    drawClipped(g, digits, dx, y,
                            (int) (value / powd[1] % 10L * cellw), 0, cellw,
                            cellh);
                }
            }
        }
        // The width reported to callers uses a 1px gap whatever pad is.
        return digCount * (cellw + 1);
    }
    private static int drawAlignedImage(Graphics g, Image image, int x, int y, int num, int off, int align) {
        // The image holds num frames side by side. Only frame 0 is drawn, and its width is
        // returned.
        int iw = image.getWidth() / num;
        int ih = image.getHeight();
        int sx = 0;
        switch (align) {
        case 0:
            sx = x;
            break;
        case 1:
            sx = x - iw;
            break;
        case 2:
            sx = x - (iw >> 1);
            break;
        }
        drawClipped(g, image, sx, y, iw * 0, 0, iw, ih);
        return iw;
    }
    private static void drawScoreLine(Graphics g, Image num, Image label, int firstValue, int secondValue, int x, int y, int anchor, int padding, int spacing) {
        // Positions are fixed at x 47. The label is pulled 4px back against the first number, and
        // the second value follows at the label's frame width less 5px.
        int nlen = drawNumber(g, num, firstValue, 47, y, 6, 0, 0);
        drawNumber(g, num, secondValue, nlen + 47 + drawAlignedImage(g, label, nlen + 47 - 4, y, 2, 0, 0) - 5, y, 6, 0, 0);
    }

	// status bar; hidden on a few special stages
	private void drawStatus(Graphics graphics) {
		IntValue stageInfo = ScriptRunner.getVariable(eventKeys[1]);
		int stageId;
		// The status bar is skipped on stages 100, 701 and 702.
		if ((stageId = stageInfo.value) == 100 || stageId == 701 || stageId == 702) {
			return;
		} else if (this.player.removed) {
			return;
		} else {
			Util.resetClip(graphics, 320, 240);
			graphics.drawImage(this.portraitImage, 0, 0, 0);

			
			drawNumber(graphics, this.countDigitsImage, this.player.level, 35, 36, 3, 2, 0);
			
			drawNumber(graphics, this.countDigitsImage, Player.comboIndex + 1, 13, 44, 1, 2, 0);

			
			// The clip width scales the 100 px bar to the share of hp left. For example, hp 37 of
			// 74 shows 50 px. The mp bar uses 80 px and the exp bar 60 px in the same way.
			graphics.setClip(41, 4, this.player.hp * 100 / this.player.maxHp, 11);
			graphics.drawImage(this.hpBar, 41, 4, 0);

			
			graphics.setClip(43, 18, this.player.mp * 80 / this.player.maxMp, 11);
			graphics.drawImage(this.mpBar, 43, 18, 0);

			
			graphics.setClip(43, 31, this.player.exp * 60 / this.player.maxExp, 11);
			graphics.drawImage(this.expBar, 43, 31, 0);

			drawScoreLine(graphics, this.countDigitsImage, digitImages[0], this.player.hp, this.player.maxHp, 47, 6, 6, 0, 0);
			drawScoreLine(graphics, this.countDigitsImage, digitImages[0], this.player.mp, this.player.maxMp, 47, 20, 6, 0, 0);
			return;
		}

	}

	
	private void drawSlotRow(Graphics graphics, boolean highlight, int slotWidth, int x, int y) {
		// Stages with id 600 and above show no quick-slot row.
		if (ScriptRunner.getVariable(eventKeys[1]).value >= 600) {
			return;
		}

		// Each page holds four quick slots. For example, slotPage 2 covers slots 8..11.
		int firstSlot = this.slotPage << 2;				
		// This keeps the row's centre at x+36 for any slot width. Width 24 leaves startX at x, and
		// width 36 moves it to x-18.
		int startX = x - ((slotWidth - 24) * 3 >> 1);			

		if (highlight) {
			Util.resetClip(graphics, 320, 240);
			for (int k = 0; k < 4; k++) {
				graphics.drawImage(this.glowImage, startX + k % 4 * slotWidth - 3, y - 3, 0);
			}
		}

		for (int k = firstSlot; k < firstSlot + 4; k++) {					
			// A negative item id marks an empty slot, which draws nothing.
			if (this.player.slotIds[k] >= 0) {						
				int[] icon = this.player.slotIcons[k];
				// The k % 4 maps the absolute slot to its position within the row, so slot 9 draws
				// second.
				int iconX = startX + k % 4 * slotWidth + 1;
				Util.drawRgb(graphics, icon, iconX, y + 1, 16, 16, 0, true);
				
				if (!this.player.slotIsSkill[k]) {
					drawNumber(graphics, this.countDigitsImage, this.player.slotCounts[k], startX + k % 4 * slotWidth + 9, y + 8, 3,
							0, 0);
				}
			}
		}

		// The digit image is a strip of ten equal glyphs.
		int digitW = this.countDigitsImage.getWidth() / 10;
		int digitH = this.countDigitsImage.getHeight();
		startX += 14;
		// Draws glyphs 1, 3, 7 and 9 of the strip, one beside each of the four slots.
		drawClipped(graphics, this.countDigitsImage, startX + slotWidth * 0 - 3, y, digitW * 1, 0, digitW, digitH);
		drawClipped(graphics, this.countDigitsImage, startX + slotWidth * 1 - 3, y, digitW * 3, 0, digitW, digitH);
		drawClipped(graphics, this.countDigitsImage, startX + slotWidth * 2 - 3, y, digitW * 7, 0, digitW, digitH);
		drawClipped(graphics, this.countDigitsImage, startX + slotWidth * 3 - 3, y, digitW * 9, 0, digitW, digitH);
	}

	
	private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		Util.resetClip(graphics, 320, 240);
		Util.drawPanel(graphics, x, y, width, height);
	}

	
	private final void initShade() {
		if (this.gradientColors == null) {
			// 170*170 pixels of 0xCC000000, which is black at alpha 204. The buffer is built once
			// and reused on later calls.
			this.gradientColors = new int[28900];
			for (int i = 0; i < 28900; i++) {
				this.gradientColors[i] = -872415232;
			}
		}
	}

	
	private void drawShade(Graphics graphics, int x, int y) {
		// The 170x170 size here must match the buffer length set in initShade.
		Util.drawRgb(graphics, this.gradientColors, x, y, 170, 170, 0, true);
	}

	
	private void drawSystemMenu(Graphics graphics) {
		if (this.digitRenderer == null) {
			return;
		}

		drawShade(graphics, this.originX + 3, this.originY + 24);

		// blink the page frame unless the page has focus
		int frameIndex;
		// Bit 1 of frameCount toggles the even and odd frame of each page. When the page has focus,
		// the odd frame stays shown.
		if ((Util.frameCount & 2) == 0 && !this.tabOpen) {
			frameIndex = this.mainMenuIndex << 1;
		} else {
			frameIndex = (this.mainMenuIndex << 1) + 1;
		}

		this.digitRenderer.drawFrame(graphics, frameIndex, 155, 120);

		
		// Only the first three pages show the avatar.
		if (this.mainMenuIndex < 3) {
			this.player.avatar.drawAnimation(graphics, 1, Util.frameCount, this.originX + 42, this.originY + 100);
		}

		Util.resetClip(graphics, 320, 240);

		switch (this.mainMenuIndex) {
			case 0: {
				drawNumber(graphics, this.countDigitsImage, this.player.level, this.originX + 70, this.originY + 56, 2, 2, 0);
				
				int x = this.originX + 142;
				int y = this.originY + 55;
				drawNumber(graphics, this.countDigitsImage, this.player.power, x, y, 4, 2, 0);

				
				drawNumber(graphics, this.countDigitsImage, this.player.guard, x, y + 15, 4, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.player.speed, x, y + 30, 4, 2, 0);

				
				drawNumber(graphics, this.countDigitsImage, this.player.spirit, x, y + 45, 4, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.player.freePoints, x + 7, y + 75 - 12, 4, 2, 0);

				
				if (this.tabOpen) {
					Util.resetClip(graphics, 320, 240);
					int tipX = this.originX + 157;
					int tipY = this.originY + 54;
					// The mark steps 15 px per attribute, matching the 15 px stat rows above.
					graphics.drawImage(this.markImage, tipX, tipY + 15 * this.attributeType, 0);
				}

				int tipX = this.originX + 62;				
				int tipY = this.originY + 151;
				
				drawNumber(graphics, this.countDigitsImage, this.player.getAttack(), tipX, tipY, 5, 0, 0);
				
				drawNumber(graphics, this.countDigitsImage, this.player.getDefense(), tipX + 72, tipY, 5, 0, 0);
				
				// Chances are held scaled by 100, and the integer division drops the rest. For
				// example, 1250 shows as 12.
				drawNumber(graphics, this.countDigitsImage, this.player.critChance / 100, tipX, tipY + 20, 5, 0, 0);
				
				drawNumber(graphics, this.countDigitsImage, this.player.evadeChance / 100, tipX + 72, tipY + 20, 5,
						0, 0);
				

				if (this.tabOpen) {
					drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
				}
				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 1: {
				int x = this.originX + 144;
				int y = this.originY + 67;
				
				drawNumber(graphics, this.countDigitsImage, this.player.getAttack(), x, y, 5, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.player.getDefense(), x, y + 20, 5, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.player.critChance / 100, x, y + 40, 5, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.player.evadeChance / 100, x, y + 60, 5, 2, 0);
				

				Util.resetClip(graphics, 320, 240);
				if (this.tabOpen) {
					int cx = this.originX + this.cellOffsets[this.equipCell][0];
					int cy = this.originY + this.cellOffsets[this.equipCell][1];
					graphics.drawImage(this.cursorImage, cx, cy, 0);
				}

				drawEquipIcons(graphics);
				if (this.tabOpen) {
					switch (this.subState) {
						case 0: 

							// Subpage 0 shows its panel only when the selected equipment slot is
							// filled.
							if (this.player.equipped[selectedEquipSlot()] == null) {
								break;
							}
							drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
							break;

						case 1: 
							
							Util.resetClip(graphics, 320, 240);
							// Entries are 24 px apart, counted from the first visible entry.
							graphics.drawImage(this.cursorImage, this.originX + 16 + 24 * (this.listIndex - this.listScroll), this.originY + 160, 0);

							drawItemRow(graphics);
							drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
							break;

						case 2: 
							drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
							break;
						
						default:
							break;
					}

					if (this.dialogOpen) {
						// place the menu right of the popup, or left if it would leave the screen
						int boxX;
						// buttonWidth serves as the menu width. For example, with popupX 200,
						// popupWidth 80 and width 60, 286 exceeds 254, so the menu moves to 134.
						if ((boxX = this.popupX + this.popupWidth + 6) > 320 - this.buttonWidth - 6) {
							boxX = this.popupX - this.buttonWidth - 6;
						}

						// The shift binds after the subtraction, so this centres the stacked rows
						// on the popup.
						int boxY = this.popupY + (this.popupHeight - (4 + this.fontHeight) * this.buttonCount >> 1);
						drawTipBox(graphics, this.buttonWidth, 4 + this.fontHeight, boxX, boxY, this.buttonCursor,
								16739328, -1, 0);
					}
				}

				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 2: {
				drawMoney(graphics, this.originX + 56, this.originY + 146);

				int x = this.originX + 86;
				int y = this.originY + 46;
				drawEquipIcons(graphics);
				drawBagPage(graphics, x + 5, y + 5);
				Util.resetClip(graphics, 320, 240);

				if (this.tabOpen) {
					if (!this.inDetail) {
						// Drawing sets the popup position here, so other code reading
						// popupX/popupY sees the values from the last frame.
						this.popupX = this.originX + 3;
						this.popupY = this.originY + 126;
						// The grid is 4 columns of 19 px by rows of 20 px. For example, listIndex
						// 6 is column 2, row 1.
						graphics.drawImage(this.cursorImage, x + this.listIndex % 4 * 19, y + this.listIndex / 4 * 20, 0);
						drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
					} else {
						int cy = this.originY + 160;
						x = this.originX + 16;
						graphics.drawImage(this.cursorImage, x + this.rowNum * 24, cy, 0);
					}
				}

				if (this.dialogOpen) {
					drawTipBox(graphics, this.buttonWidth, 4 + this.fontHeight, x + 6, this.popupY - 16, this.buttonCursor, 16739328, -1, 0);
				}
				Util.resetClip(graphics, 320, 240);
				if (this.confirmOpen) {
					graphics.setColor(0);
					graphics.fillRect(this.originX + 22, this.originY + 54, 134, 64);
					graphics.setColor(-1);
					// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two labels sit in
					// the overlay's lower corners.
					graphics.drawString("确定", this.originX + 22, this.originY + 115, 36);
					graphics.drawString("取消", this.originX + 156, this.originY + 115, 40);
					Util.drawCenteredText(graphics, "宝石合成数量", 320, this.originY + 58, -1, this.font);
					this.digitRenderer.drawAnimation(graphics, 13, Util.frameCount, 154, this.originY + 80);
					drawNumber(graphics, this.countDigitsImage, this.countValue, 160, this.originY + 94, 4, 2, 0);
				}
				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 3: {
				int x = this.originX + 156;
				int y = this.originY + 54;
				drawNumber(graphics, this.countDigitsImage, this.player.skillPoints, x, y, 2, 2, 0);
				int gridLeft = this.originX + 35;
				int gridTop = this.originY + 81;
				for (int k = 0; k < 6; k++) {
					// There are six items per page. For example, page 2, cell 4 is item 16. Each
					// item's icon is a 16 px column of the strip.
					int index = this.skillPage * 6 + k;
					int slotX = gridLeft + k % 3 * 46;
					int slotY = gridTop + k / 3 * 36;
					drawClipped(graphics, this.player.skillIcons, slotX, slotY, index << 4, 0, 16, 16);
					drawNumber(graphics, this.countDigitsImage, Player.skillCost(index), slotX + 8 - 1, slotY + 16 + 6, 2, 2, 0);
				}
				drawSlotRow(graphics, false, 24, this.originX + 44, this.originY + 163);
				Util.resetClip(graphics, 320, 240);

				if (this.tabOpen) {
					int cx;
					int cy;
					switch (this.skillFocus) {
						case 0: 
							cx = this.originX + 4;
							cy = this.originY + 43;
							graphics.drawImage(this.slotImage, cx + this.skillPage * 36, cy, 0);
							break;

						case 1: 
							cx = this.originX + 30;
							cy = this.originY + 76;
							graphics.drawImage(this.cursorImage, cx + this.gridIndex % 3 * 46, cy + this.gridIndex / 3 * 36, 0);
							if (!this.placingShortcut) {
								drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
								break;
							}
							graphics.drawImage(this.cursorImage, this.originX + 39 + this.shortcutSlot * 24, this.originY + 159, 0);

							break;

						default:
							break;
					}

					if (this.dialogOpen) {
						cx = this.popupX + this.popupWidth + 3;
						drawTipBox(graphics, this.buttonWidth, 4 + this.fontHeight, cx, this.popupY - 16, this.buttonCursor, 16739328, -1, 0);
					}
				}
				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 4: {
				int x = this.originX + 26;
				int y = this.originY + 180;
				int firstIndex = 0;

				// scroll the six visible entries so the cursor stays in view
				if (this.listLength > 6) {
					// The visible window is six entries starting two before the cursor, clamped at
					// the end. For example, with 10 entries and cursor 9, it starts at 7 and is
					// clamped to 4.
					if (this.actionState > 2) {
						firstIndex = this.actionState - 2;
					}
					if (firstIndex + 6 > this.listLength) {
						firstIndex = this.listLength - 6;
					}
				}

				for (int k = firstIndex; k < firstIndex + 6; k++) {
					drawNumber(graphics, this.countDigitsImage, k, x + (k - firstIndex) * 24, y, 1, 0,
							0);
					drawClipped(graphics, this.frameImage, x + (k - firstIndex) * 24 - 5, y - 19, (this.player.combos[this.actionIndex].actions[k] - 5) << 4, 0, 16, 16);
				}

				
				int cx = this.originX + 85;
				int cy = this.originY + 100;

				// play the chain step by step, then return to the idle frame
				if (this.animating) {
					// The animation index is the key times 4 plus 1.
					boolean done = this.player.avatar.drawAnimation(graphics, (this.player.combos[this.cellIndex].actions[this.animIdx] << 2) + 1, Util.frameCount, cx, cy);

					
					// The step advances only on even frame ticks, after the current animation
					// reports it has finished.
					if ((Util.frameCount & 1) == 0 && done) {
						this.animIdx++;
						// After the last entry, the sequence resets to 0 and stops.
						if (this.animIdx > this.listLength - 1) {
							this.animating = false;
							this.animIdx = 0;
						}
					}
				} else {
					this.player.avatar.drawAnimation(graphics, 1, Util.frameCount, cx, cy);
				}


				Util.resetClip(graphics, 320, 240);
				
				int textX = this.originX + 167;
				int textY = this.originY + 49;
				int cost = this.player.combos[this.actionIndex].getCost();
				graphics.setColor(-1);
				// "/points" is right-aligned at textX (anchor TOP|RIGHT), and the cost is drawn
				// right-aligned just before it. The cost turns red (0xFF0000) when points fall
				// short.
				int stringWidth = this.font.stringWidth("/" + this.player.energy);
				graphics.drawString("/" + this.player.energy, textX, textY, 24);
				if (this.player.energy >= cost) {
					graphics.drawString("" + cost, textX - stringWidth, textY, 24);
				} else {
					graphics.setColor(16711680);
					graphics.drawString("" + cost, textX - stringWidth, textY, 24);
				}

				if (this.tabOpen) {
					switch (this.actionMode) {
						case 0: {
							int bx = this.originX + 34;
							int by = this.originY + 132;
							graphics.drawImage(this.slotImage, bx + this.actionIndex * 66, by, 0);
							
							if (this.dialogOpen) {
								drawTipBox(graphics, this.buttonWidth, 4 + this.fontHeight, bx + 32 + this.actionIndex * 66, by - 32, this.buttonCursor, 16739328, -1, 0);
							}
							break;
						}

						case 1: {
							int bx = this.originX + 16;
							int by = this.originY + 156;
							graphics.drawImage(this.cursorImage, bx + (this.actionState - firstIndex) * 24, by, 0);
							break;
						}

						case 2: {
							graphics.setColor(0);
							graphics.fillRect(this.originX + 8, this.originY + 24, 162, 161);
							int bx = this.originX + 22;
							int by = this.originY + 51;

							int frame;
							if ((Util.frameCount & 2) == 0) {
								frame = 14;
							} else {
								frame = 15;
							}

							this.digitRenderer.drawFrame(graphics, frame, 155, 120);
							for (int k = 0; k < 6; k++) {
								drawClipped(graphics, this.frameImage, bx + k * 24 - 1, by - 1, k << 4, 0, 16, 16);
							}

							Util.resetClip(graphics, 320, 240);
							graphics.drawImage(this.cursorImage, this.originX + 16 + this.actionLevel * 24, this.originY + 44, 0);
							Util.drawCenteredText(graphics, this.weaponInfos[this.actionLevel][0], 320, this.originY + 72, 16776960, this.font);
							// The wrapped text is limited to as many lines as fit in 170 px.
							Util.drawWrappedText(graphics, this.weaponInfos[this.actionLevel][1], 320, 240, 170 / this.fontHeight, this.originY + 102, -1, this.font);
							break;
						}
							
						default:
							break;
					}
				}
				break;
			}

			case 5: {
				if (this.activeTaskCount > 0) {
					int x = this.originX + 4;
					int y = this.originY + 62;
					if (this.tabOpen) {
						// Tasks are 32 px apart, matching the coin spacing below.
						graphics.drawImage(this.slotImage, x + (this.taskIndex << 5), y, 0);
					}
					for (int k = 0; k < this.activeTaskCount; k++) {
						graphics.drawImage(this.missionImage, x + 12 + k * 32, y + 8, 0);
					}
					if (this.tabOpen) {
						if (this.tasks[this.taskIndex].done) {
							Util.drawCenteredText(graphics, "完成", 320, this.originY + 164, 16776960, this.font);
						} else {
							drawScrollingText(graphics, "奖励：" + this.tasks[this.taskIndex].reward, x + 8, this.originY + 164, 16776960, 154, this.font);
						}
					}
				}

				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 6: {
				int y = this.originY + 70;
				if (this.tabOpen) {
					// Anchor 3 is HCENTER|VCENTER. The rows are 33 px apart.
					graphics.drawImage(this.selectImage, 160, y + this.rowIndex * 33, 3);
				}
				break;
			}

			default:
				break;
		}
		
		if (this.placingShortcut) {
			drawSlotRow(graphics, true, 36, this.originX + 44, 218);


			// blinking icon of the gem being placed into a slot
			int x = this.originX + 45 -18 + this.shortcutSlot * 36;
			// The icon is visible 5 of every 8 ticks, and only on the gem page.
			if ((Util.frameCount % 8 < 5) && (this.mainMenuIndex == 2)) {
				// The bag index is listIndex plus 20 per rowNum. For example, 3 and 1 give
				// 23, which must be below the bag size or elementAt throws.
				Item slot = (Item) this.player.inventory.items.elementAt(this.listIndex + this.rowNum * 20);
				drawClipped(graphics, this.player.itemIcons, x, 219, slot.def.iconIndex << 4, 0, 16, 16);
			}
		}
	}

	

	
	/**
	 * Draws buttonCount stacked buttons. Each row starts height-2 below the last, so neighbouring
	 * borders overlap by 2 px. The highlighted row uses highlightColor and the other rows are
	 * white.
	 */
	private void drawTipBox(Graphics graphics, int width, int height, int x, int y, int highlighted, int highlightColor, int textColor, int style) {
		for (int k = 0; k < this.buttonCount; k++) {
			drawPanel(graphics, x, y + k * (height - 2), width, height);
			// Clipping to the row cuts labels wider than the box at its edge.
			graphics.setClip(x, y + k * (height - 2), width, height);

			Util.drawText(graphics, this.buttonLabels[k], x + (width - this.font.stringWidth(this.buttonLabels[k]) >> 1), y + k * (height - 2) + (height - this.font.getHeight() >> 1), highlighted == k ? highlightColor : -1, style);
		}
	}

	/** The money in the bag, right-aligned at (x, y). */
	private void drawMoney(Graphics graphics, int x, int y) {
		drawNumber(graphics, this.countDigitsImage, this.player.inventory.money, x, y, 6, 2, 0);
	}

	/**
	 * Shop (state 15): the buy grid of tab 0 (gear, 6x4) or of the material tab (3x3) with the
	 * count picker, or the bag while selling. In confirmMode only the four-way tab chooser.
	 */
	private void drawShopPanel(Graphics graphics) {
		if (this.confirmMode) {
			if (this.dialogOpen) {
				drawTipBox(graphics, this.buttonWidth, 4 + this.fontHeight, this.popupX, this.popupY, this.buttonCursor, 0xff6c00, -1, 0);
			}
			return;
		}
		drawShade(graphics, this.originX + 3, this.originY + 24);
		if (this.sellMode) {
			this.digitRenderer.drawFrame(graphics, (Util.frameCount & 2) == 0 ? 4 : 5, 155, 120);
			int x = this.originX + 91;
			drawEquipIcons(graphics);
			drawBagPage(graphics, x, this.originY + 51);
			drawMoney(graphics, this.originX + 56, this.originY + 146);
			this.player.avatar.drawAnimation(graphics, 1, Util.frameCount, this.originX + 42, this.originY + 100);
			Util.resetClip(graphics, 320, 240);
			if (this.player.inventory.items.size() > 0) {
				if (!this.inDetail) {
					x = this.originX + 86;
					this.popupX = this.originX + 3;
					this.popupY = this.originY + 40;
					graphics.drawImage(this.cursorImage, x + this.listIndex % 4 * 19, this.originY + 46 + this.listIndex / 4 * 20, 0);
					drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
				} else {
					x = this.originX + 16;
					graphics.drawImage(this.cursorImage, x + this.rowNum * 24, this.originY + 160, 0);
				}
			}
			if (this.dialogOpen) {
				drawTipBox(graphics, this.buttonWidth, 4 + this.fontHeight, x + 6, this.popupY - 16, this.buttonCursor, 0xff6c00, -1, 0);
			}
		} else {
			if (this.tabIndex == 0) {
				// column 0 from equipScroll, columns 1-4 from gemBaseIndex + 12 + 16 per column,
				// column 5 always entries 76-79 (the same cells as buildItemTip)
				int x = this.originX + 20;
				int y = this.originY + 49;
				this.digitRenderer.drawFrame(graphics, 16, 154, 120);
				Util.resetClip(graphics, 320, 240);
				graphics.drawImage(this.cursorImage, x + this.shopCursor % 6 * 24 - 5, y + this.shopCursor / 6 * 20 - 5, 0);
				for (int row = 0; row < 4; row++) {
					drawClipped(graphics, this.equipImage, x, y + 20 * row, equipTypes[this.equipScroll + row].iconIndex << 4, 0, 16, 16);
					for (int col = 0; col < 4; col++) {
						drawClipped(graphics, this.equipImage, x + 24 + col * 24, y + 20 * row, equipTypes[this.gemBaseIndex + row + (col << 4) + 12].iconIndex << 4, 0, 16, 16);
					}
					drawClipped(graphics, this.equipImage, x + 120, y + 20 * row, equipTypes[row + 64 + 12].iconIndex << 4, 0, 16, 16);
				}
			} else {
				int x = this.originX + 32;
				int y = this.originY + 51;
				this.digitRenderer.drawFrame(graphics, 23, 155, 120);
				Util.resetClip(graphics, 320, 240);
				graphics.drawImage(this.cursorImage, x + (this.shopCursor % 3 * 24 << 1) - 5, y + this.shopCursor / 3 * 24 - 5, 0);
				for (int i = 0; i < 9; i++) {
					drawClipped(graphics, this.player.itemIcons, x + i % 3 * 48, y + i / 3 * 23, itemTypes[i].iconIndex << 4, 0, 16, 16);
				}
			}
			drawMoney(graphics, 160, this.originY + 174);
			if (this.dialogOpen) {
				// count picker: total price, count between two arrows, buy / cancel
				int rowHeight = 4 + this.fontHeight;
				String totalText = "总价：" + this.unitPrice * this.buyCount;
				String countText = "数量：" + this.buyCount;
				int countX = 320 - this.font.stringWidth(countText) >> 1;
				int boxWidth = this.font.stringWidth(totalText) + 30;
				int boxX = 320 - boxWidth >> 1;
				int boxY = 240 - (rowHeight << 2) >> 1;
				drawPanel(graphics, boxX, boxY, boxWidth, rowHeight << 1);
				graphics.setClip(boxX, boxY, boxWidth, rowHeight << 1);
				int textY = boxY + (rowHeight - this.font.getHeight() >> 1);
				Util.drawText(graphics, totalText, 320 - this.font.stringWidth(totalText) >> 1, textY, 0xebe961, 0);
				Util.drawText(graphics, countText, countX, textY + rowHeight, -1, -1);
				drawTipBox(graphics, this.buttonWidth + 16, rowHeight, 320 - this.buttonWidth - 10 >> 1, boxY + (rowHeight << 1) + 5, this.buttonCursor, 0xff0000, -1, -1);
				Image arrow = this.buttonImages[0];
				Util.drawRegion(graphics, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 2, (320 + this.font.stringWidth(countText) >> 1) + 3 + Util.frameCount % 3, textY + rowHeight + 7);
				Util.drawRegion(graphics, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 0, countX - arrow.getWidth() - 3 - Util.frameCount % 3, textY + rowHeight + 7);
				return;
			}
		}
		if (this.tooltip != null) {
			this.tooltip.draw(graphics, this.popupX, this.popupY);
		}
	}

	/** Gem inlay (state 25): the gem grid for currentEquip while gemListOpen, else the equipment list. */
	private void drawInlay(Graphics graphics) {
		if (this.items == null || this.items.size() <= 0) {
			drawBattleInfo(graphics);
			return;
		}
		int x = this.originX + 35;
		if (this.gemListOpen) {
			Util.drawRgb(graphics, this.gradientColors, this.originX + 18, this.originY + 22, 142, 154, 0, true);
			this.digitRenderer.drawFrame(graphics, 18, 155, 120);
			int y = this.originY + 88;
			// 5 columns of 23 px; each gem with the count held (candidateFilter)
			for (int i = 0; i < this.candidates.size(); i++) {
				drawClipped(graphics, this.itemIcons, x + i % 5 * 23, y + i / 5 * 20, ((Material) this.candidates.elementAt(i)).getIconIndex() << 4, 0, 16, 16);
				drawNumber(graphics, this.countDigitsImage, this.candidateFilter[i], x + i % 5 * 23 + 16, y + i / 5 * 20, 3, 1, 0);
			}
			Util.resetClip(graphics, 320, 240);
			graphics.drawImage(this.cursorImage, x + this.candidateIndex % 5 * 23 - 4, y + this.candidateIndex / 5 * 20 - 6, 0);
			drawClipped(graphics, this.equipImage, this.originX + 42, this.originY + 51, this.currentEquip.def.iconIndex << 4, 0, 16, 16);
			for (int k = 0; k < 2; k++) {
				if (this.currentEquip.gems[k] != null) {
					drawClipped(graphics, this.itemIcons, this.originX + 90 + 29 * k, this.originY + 63, this.currentEquip.gems[k].getIconIndex() << 4, 0, 16, 16);
				}
			}
		} else {
			x = drawEquipList(graphics);
		}
		drawListOverlay(graphics, x);
	}

	/** Strengthen (state 26): price and stone counts for currentEquip while stoneListOpen, else the equipment list. */
	private void drawStrengthen(Graphics graphics) {
		if (this.items == null || this.items.size() <= 0) {
			return;
		}
		int x;
		if (this.stoneListOpen) {
			Util.drawRgb(graphics, this.gradientColors, this.originX + 18, this.originY + 22, 142, 154, 0, true);
			this.digitRenderer.drawFrame(graphics, 17, 155, 120);
			drawClipped(graphics, this.equipImage, this.originX + 81, this.originY + 58, this.currentEquip.def.iconIndex << 4, 0, 16, 16);
			drawNumber(graphics, this.countDigitsImage, this.currentEquip.getCost(), 160, this.originY + 130, 6, 2, 0);
			for (int k = 0; k < 2; k++) {
				if (this.slotCounts[k] != 0) {
					drawClipped(graphics, this.accessoryIcons, this.originX + 43 + 77 * k, this.originY + 86, StoneStack.iconOf(k) << 4, 0, 16, 16);
					drawNumber(graphics, this.countDigitsImage, this.slotCounts[k], this.originX + 60 + 77 * k, this.originY + 86, 3, 1, 0);
				}
			}
			Util.resetClip(graphics, 320, 240);
			graphics.drawImage(this.cursorImage, this.originX + 38 + (this.candidateIndex == 0 ? 0 : 77), this.originY + 80, 0);
			x = this.originX + (this.listIndex == 0 ? 30 : 60);
		} else {
			x = drawEquipList(graphics);
		}
		drawListOverlay(graphics, x);
	}

	/**
	 * The equipment list of states 25 and 26: slots, one page of items, money, avatar and the
	 * cursor (on the grid, or on the page row when inDetail). Returns the x the dialog hangs from.
	 */
	private int drawEquipList(Graphics graphics) {
		drawShade(graphics, this.originX + 3, this.originY + 24);
		this.digitRenderer.drawFrame(graphics, 4, 155, 120);
		drawBattleInfo(graphics);
		drawEquipIcons(graphics);
		int last = this.items.size() - 1;
		if (last > this.rowNum * 20 + 19) {
			last = this.rowNum * 20 + 19;
		}
		for (int i = this.rowNum * 20; i <= last; i++) {
			drawClipped(graphics, this.equipImage, this.originX + 91 + i % 4 * 19, this.originY + 51 + i % 20 / 4 * 20, ((EquipItem) this.items.elementAt(i)).def.iconIndex << 4, 0, 16, 16);
		}
		drawMoney(graphics, this.originX + 56, this.originY + 146);
		this.player.avatar.drawAnimation(graphics, 1, Util.frameCount, this.originX + 42, this.originY + 100);
		Util.resetClip(graphics, 320, 240);
		if (this.inDetail) {
			graphics.drawImage(this.cursorImage, this.originX + 16 + this.rowNum * 24, this.originY + 160, 0);
			return this.originX + 16;
		}
		this.popupX = this.originX + 3;
		this.popupY = this.originY + 40;
		graphics.drawImage(this.cursorImage, this.originX + 86 + this.listIndex % 4 * 19, this.originY + 46 + this.listIndex / 4 * 20, 0);
		return this.originX + 86;
	}

	/** The dialog of states 25 and 26 beside x, then the tip on its backdrop. */
	private void drawListOverlay(Graphics graphics, int x) {
		if (this.dialogOpen) {
			drawTipBox(graphics, this.buttonWidth, 4 + this.fontHeight, x + 6, this.originY + 24, this.buttonCursor, 0xff6c00, -1, 0);
		}
		if (this.tooltip != null) {
			drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
			this.tooltip.draw(graphics, this.popupX, this.popupY);
		}
	}

	/** Dialogue box (state 14) on the bottom edge: speaker tab, 3-px border, paged text. */
	private void drawTalkBox(Graphics graphics) {
		if (this.scrollBox == null) {
			return;
		}
		int boxHeight = this.scrollBox.getContentHeight() + 8;
		int boxY = 240 - boxHeight;
		drawClipped(graphics, this.nameImage, 1, boxY - this.nameImage.getHeight(), 0, 0, this.nameImage.getWidth(), this.nameImage.getHeight());
		Util.resetClip(graphics, 320, 240);
		Util.drawFrame(graphics, 0, boxY, 320, boxHeight, false, 0);
		Util.drawRgb(graphics, this.gradientColors, 3, boxY + 3, 314, boxHeight - 6, 0, true);
		Resources.resetClip(graphics);
		// the speaker centred in the 66-px name tab above the box
		Util.drawText(graphics, this.title, 66 - this.font.stringWidth(this.title) >> 1, boxY - 26 + (30 - this.fontHeight >> 1), -1, 0, (byte) 1);
		this.scrollBox.draw(graphics, 6, boxY + 4);
	}

	/** Message window (state 17): mode 0 full screen, mode 1 a band centred on the screen. */
	private void drawMessageWindow(Graphics graphics) {
		if (this.currentMessage != null) {
			Resources.resetClip(graphics);
			if (this.messageMode == 0) {
				Resources.clearScreen(graphics, 0);
				this.currentMessage.draw(graphics, 10, 25);
			} else if (this.messageMode == 1) {
				int height = this.currentMessage.getContentHeight();
				int y = (240 - height >> 1) - 10;
				drawPanel(graphics, 0, y - 10, 320, Math.min(this.currentMessage.maxHeight, height) + 20);
				this.currentMessage.draw(graphics, 10, y);
			}
		}
		graphics.setClip(0, 0, 320, 240);
	}

    /**
     * Runs the script library function with the given number, reading
     * its arguments from {@code args}.
     *
     * @param args the list of arguments extracted from the script
     * @param cmd  the numeric function number
     * @return a value for functions that produce one, otherwise
     *         {@code null}
     */
    public final ScriptValue dispatchCommand(Vector args, int cmd) {
        // Every Throwable raised by a case, including the unknown-number Exception below, leaves
        // through rethrow.
        try {
            switch (cmd) {
                case 80:
                    // Java evaluates arguments left to right, so the int is read before the
                    // boolean. Swapping the reads would bind the script arguments to the wrong
                    // parameters. Every case reads its arguments in script order.
                    addCoins(ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    return null;
                case 81:
                    giveItems(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    return null;
                case 82:
                    return null;
                case 83: {
                    int index = ScriptRunner.popInt(args);
                    addEquipment(index, ScriptRunner.popBoolean(args));
                    return null;
                }
                case 84: {
                    int id = ScriptRunner.popInt(args);
                    removeEquipment(id);
                    return null;
                }
                case 85: {
                    int id = ScriptRunner.popInt(args);
                    equipById(id);
                    return null;
                }
                case 86: {
                    unequipSlot(ScriptRunner.popInt(args));
                    return null;
                }
                case 87: {
                    int id = ScriptRunner.popInt(args);
                    openPanel(id);
                    return null;
                }
                case 91: {
                    String text = ScriptRunner.popString(args);
                    setLabel(text);
                    return null;
                }
                case 32: {
                    String script = ScriptRunner.popString(args);
                    boolean redraw = ScriptRunner.popBoolean(args);
                    requestScript(script, redraw);
                    return null;
                }
                case 33: {
                    String name = ScriptRunner.popString(args);
                    resetScene(name);
                    return null;
                }
                case 34: {
                    boolean newGame = ScriptRunner.popBoolean(args);
                    initAssets(newGame);
                    Resources.clearKeys();
                    // Only the first eventCount rows of actorEvents are read. A row applies when
                    // its third column equals the current stageID, and then its first two columns
                    // go to setActorTarget with -1.
                    for (int i = 0; i < this.eventCount; ++i) {
                        if (this.actorEvents[i][2] == ScriptRunner.getVariable(
                                eventKeys[1]).intValue()) {
                            setActorTarget(this.actorEvents[i][0],
                                    this.actorEvents[i][1], -1);
                        }
                    }
                    if (!this.gameStarted) {
                        this.archiveSlots[0] = Player.roleType;
                        this.archiveNames[0] = this.mapName;
                        writeRecordNames(
                                "ZS_recordTitle");
                        writeSaveData(
                                new StringBuffer().append("ZS").append(
                                        this.archiveKeys[0]).toString());
                    }
                    // The flag is cleared only after the autosave check above, so a set
                    // gameStarted suppresses exactly one autosave.
                    if (this.gameStarted) {
                        this.gameStarted = false;
                    }
                    return null;
                }
                case 35: {
                    // Loads a map by name
                    String mapId = ScriptRunner.popString(args);
                    loadMap(mapId);
                    return null;
                }
                case 36: {
                    int x = ScriptRunner.popInt(args);
                    int y = ScriptRunner.popInt(args);
                    String script = ScriptRunner.popString(args);
                    setMapScript(x, y, script);
                    return null;
                }
                case 37: {
                    String name = ScriptRunner.popString(args);
                    removeMapScript(name);
                    return null;
                }
                case 38: {
                    int x = ScriptRunner.popInt(args);
                    int y = ScriptRunner.popInt(args);
                    byte direction = parseDirection(ScriptRunner.popString(args));
                    setPlayerPosition(x, y, direction);
                    return null;
                }
                case 39: {
                    String titleText = ScriptRunner.popString(args);
                    String body = ScriptRunner.popString(args);
                    // These two values are read only to step past them and are not used.
                    ScriptRunner.popString(args);
                    ScriptRunner.popBoolean(args);
                    setTitleBox(titleText, body);
                    return null;
                }
                case 40: {
                    String text = ScriptRunner.popString(args);
                    int delay = ScriptRunner.popInt(args);
                    showTimedMessage(text, delay);
                    return null;
                }
                case 41: {
                    String text = ScriptRunner.popString(args);
                    showMessage(text);
                    return null;
                }
                case 42: {
                    String name = ScriptRunner.popString(args);
                    playBgm(name);
                    return null;
                }
                case 43: {
                    stopAudio();
                    return null;
                }
                case 44: {
                    int x = ScriptRunner.popInt(args);
                    int y = ScriptRunner.popInt(args);
                    boolean clear = ScriptRunner.popBoolean(args);
                    setTileFlag(x, y, clear);
                    return null;
                }
                case 45: {
                    resetPanel();
                    return null;
                }
                case 46: {
                    int value = ScriptRunner.popInt(args);
                    setAttribute(value);
                    return null;
                }
                case 47:
                    return null;
                case 48: {
                    int task = ScriptRunner.popInt(args);
                    int type = ScriptRunner.popInt(args);
                    byte direction = parseDirection(ScriptRunner.popString(args));
                    int param = ScriptRunner.popInt(args);
                    int count = ScriptRunner.popInt(args);
                    addTask(task, type, direction, param, count);
                    return null;
                }
                case 49: {
                    int id = ScriptRunner.popInt(args);
                    removeTask(id);
                    return null;
                }
                case 50: {
                    int id = ScriptRunner.popInt(args);
                    String direction = ScriptRunner.popString(args);
                    setTaskFlag(id, parseDirection(direction));
                    return null;
                }
                case 51: {
                    String direction = ScriptRunner.popString(args);
                    int first = ScriptRunner.popInt(args);
                    int second = ScriptRunner.popInt(args);
                    boolean flag = ScriptRunner.popBoolean(args);
                    queuePlayerTask(parseDirection(direction), first, second, flag);
                    return null;
                }
                case 52: {
                    int id = ScriptRunner.popInt(args);
                    String direction = ScriptRunner.popString(args);
                    int first = ScriptRunner.popInt(args);
                    int second = ScriptRunner.popInt(args);
                    queueTask(id, parseDirection(direction), first, second);
                    return null;
                }
                case 53: {
                    Pack task = (Pack) ScriptRunner.popObject(args);
                    String direction = ScriptRunner.popString(args);
                    int first = ScriptRunner.popInt(args);
                    int second = ScriptRunner.popInt(args);
                    queueUniformTasks(task, parseDirection(direction), first, second);
                    return null;
                }
                case 54: {
                    Pack ids = (Pack) ScriptRunner.popObject(args);
                    Pack dirs = (Pack) ScriptRunner.popObject(args);
                    Pack speeds = (Pack) ScriptRunner.popObject(args);
                    Pack targets = (Pack) ScriptRunner.popObject(args);
                    queueTasks(ids, dirs, speeds, targets);
                    return null;
                }
                case 55: {
                    int id = ScriptRunner.popInt(args);
                    String text = ScriptRunner.popString(args);
                    int value = ScriptRunner.popInt(args);
                    setTaskText(id, text, value);
                    return null;
                }
                case 56: {
                    int first = ScriptRunner.popInt(args);
                    int second = ScriptRunner.popInt(args);
                    clearTaskText(first, second);
                    return null;
                }
                case 57: {
                    int id = ScriptRunner.popInt(args);
                    boolean enabled = ScriptRunner.popBoolean(args);
                    setTaskEnabled(id, enabled);
                    return null;
                }
                case 58: {
                    int actorId = ScriptRunner.popInt(args);
                    int animation = ScriptRunner.popInt(args);
                    boolean keep = ScriptRunner.popBoolean(args);
                    boolean dying = ScriptRunner.popBoolean(args);
                    int command = ScriptRunner.popInt(args);
                    forceActors(actorId, animation, keep, dying, command);
                    return null;
                }
                case 59: {
                    int id = ScriptRunner.popInt(args);
                    removeActors(id);
                    return null;
                }

                case 60: {
                    int actorId = ScriptRunner.popInt(args);
                    int val = ScriptRunner.popInt(args);
                    setEmote(actorId, val);
                    return null;
                }
                case 61: {
                    int first = ScriptRunner.popInt(args);
                    int second = ScriptRunner.popInt(args);
                    int third = ScriptRunner.popInt(args);
                    setActorTarget(first, second, third);
                    return null;
                }
                case 62: {
                    int id = ScriptRunner.popInt(args);
                    int value = ScriptRunner.popInt(args);
                    setGrowthLevel(id, value);
                    return null;
                }
                case 63: {
                    int id = ScriptRunner.popInt(args);
                    boolean visible = ScriptRunner.popBoolean(args);
                    setMapItem(id, visible);
                    return null;
                }
                case 64: {
                    int x = ScriptRunner.popInt(args);
                    int y = ScriptRunner.popInt(args);
                    int speed = ScriptRunner.popInt(args);
                    boolean save = ScriptRunner.popBoolean(args);
                    startMove(x, y, speed, save);
                    return null;
                }
                case 65: {
                    int speed = ScriptRunner.popInt(args);
                    boolean save = ScriptRunner.popBoolean(args);
                    panToSavedCamera(speed, save);
                    return null;
                }
                case 66: {
                    int dx = ScriptRunner.popInt(args);
                    int dy = ScriptRunner.popInt(args);
                    int speed = ScriptRunner.popInt(args);
                    boolean save = ScriptRunner.popBoolean(args);
                    startScroll(dx, dy, speed, save);
                    return null;
                }
                case 67: {
                    int x = ScriptRunner.popInt(args);
                    int y = ScriptRunner.popInt(args);
                    scrollTo(x, y);
                    return null;
                }
                case 68: {
                    boolean value = ScriptRunner.popBoolean(args);
                    setCameraFrozen(value);
                    return null;
                }
                case 69: {
                    int tileIndex = ScriptRunner.popInt(args);
                    int mode = ScriptRunner.popInt(args);
                    int value = ScriptRunner.popInt(args);
                    setTile(tileIndex, mode, value);
                    return null;
                }
                case 70: {
                    clearFlags();
                    return null;
                }
                case 71: {
                    int id = ScriptRunner.popInt(args);
                    applyActorIndex(id);
                    return null;
                }
                case 72: {
                    int id = ScriptRunner.popInt(args);
                    boolean flag = ScriptRunner.popBoolean(args);
                    int value = ScriptRunner.popInt(args);
                    removeTask(id, flag, value);
                    return null;
                }
                case 73:
                    return new ActorStat(ensureInitialized());
                case 88: {
                    int id = ScriptRunner.popInt(args);
                    learnSkill(id);
                    return null;
                }
                case 89: {
                    int time = ScriptRunner.popInt(args);
                    setTimer(time);
                    return null;
                }
                case 90: {
                    ScriptRunner.popString(args);
                    ScriptRunner.popString(args);
                    showUpdatedNotice();
                    return null;
                }
                case 92: {
                    String text = ScriptRunner.popString(args);
                    showText(text);
                    return null;
                }
                case 93: {
                    String text = ScriptRunner.popString(args);
                    boolean flag = ScriptRunner.popBoolean(args);
                    showText(text, flag);
                    return null;
                }
                case 94:
                    minimapShown = ScriptRunner.popBoolean(args);
                    return null;
                case 95: {
                    int limit = ScriptRunner.popInt(args);
                    startWait(limit);
                    return null;
                }
                case 96:
                    resetState();
                    return null;
                case 97:
                    setSlotRowHidden(ScriptRunner.popBoolean(args));
                    return null;
                case 98: {
                    int cmdIndex = ScriptRunner.popInt(args);
                    setForceTarget(cmdIndex);
                    return null;
                }
                case 99:
                    return null;
                case 100:
                    inputLocked = ScriptRunner.popBoolean(args);
                    return null;
                case 101: {
                    keysBlocked = ScriptRunner.popBoolean(args);
                    return null;
                }
                case 102: {
                    int option = ScriptRunner.popInt(args);
                    Resources.injectKey(option);
                    // The order is load, then input handling, then commit. Input is handled
                    // between the two Resources calls.
                    handleMenuInput();
                    Resources.clearKeys();
                    return null;
                }
                case 103: {
                    int type = ScriptRunner.popInt(args);
                    final int[] options = new int[]{9, 9, 10};
                    // type must be 0, 1 or 2. Types 0 and 1 both load option 9. Any other value
                    // throws, and the catch below hands that to rethrow.
                    final int option = options[type];
                    Resources.injectKey(option);
                    handleMenuInput();
                    Resources.clearKeys();
                    return null;
                }
                case 104: {
                    // This is the same autosave to slot 0 as in case 34, but done unconditionally.
                    this.archiveSlots[0] = Player.roleType;
                    this.archiveNames[0] = this.mapName;
                    writeRecordNames(
                            "ZS_recordTitle");
                    writeSaveData(
                            new StringBuffer().append("ZS").append(
                                    this.archiveKeys[0]).toString());
                    return null;
                }
                case 105: {
                    loadWaitImage();
                    return null;
                }
                case 106: {
                    ScriptRunner.popInt(args);
                    ScriptRunner.popInt(args);
                    ScriptRunner.popInt(args);
                    return null;
                }
                case 107: {
                    int first = ScriptRunner.popInt(args);
                    int second = ScriptRunner.popInt(args);
                    replacePlayer(first, second);
                    return null;
                }
                case 108:
                    return null;
                case 109: {
                    final Pack ids = (Pack) ScriptRunner.popObject(args);
                    final Pack animations = (Pack) ScriptRunner.popObject(args);
                    final Pack keeps = (Pack) ScriptRunner.popObject(args);
                    final Pack commands = (Pack) ScriptRunner.popObject(args);
                    assignActors(ids, animations, keeps, commands);
                    return null;
                }
                case 110: {
                    int id = ScriptRunner.popInt(args);
                    ScriptRunner.popBoolean(args);
                    removeJob(id);
                    return null;
                }
                case 111: {
                    int amount = ScriptRunner.popInt(args);
                    giveExperience(amount);
                    return null;
                }
                case 112:
                    // The date values are returned as IntValue.
                    return new IntValue(currentYear());
                case 113:
                    return new IntValue(currentMonth());
                case 114:
                    return new IntValue(currentDay());
                case 115:
                    return new IntValue(currentHour());
                case 116:
                    return new IntValue(currentMinute());
                case 117: {
                    int grade = ScriptRunner.popInt(args);
                    int colour = ScriptRunner.popInt(args);
                    int count = ScriptRunner.popInt(args);
                    giveMaterial(grade, colour, count);
                    return null;
                }
                case 118: {
                    int stoneKind = ScriptRunner.popInt(args);
                    int count = ScriptRunner.popInt(args);
                    giveStones(stoneKind, count);
                    return null;
                }
                case 119:
                    openItemListView();
                    return null;
                case 120:
                    openEquipListView();
                    return null;
                case 121:
                    openShopMenu();
                    return null;
                case 128: {
                    boolean flag = ScriptRunner.popBoolean(args);
                    int id = ScriptRunner.popInt(args);
                    return new ActorStat(taskNotStarted(flag, id));
                }
                case 129: {
                    boolean flag = ScriptRunner.popBoolean(args);

                    int id = ScriptRunner.popInt(args);
                    String first = ScriptRunner.popString(args);
                    String second = ScriptRunner.popString(args);
                    String third = ScriptRunner.popString(args);
                    addTask(flag, id, first, second, third);
                    return null;
                }
                case 130: {
                    boolean flag = ScriptRunner.popBoolean(args);
                    int id = ScriptRunner.popInt(args);
                    finishTask(flag, id);
                    return null;
                }
                case 131: {
                    boolean flag = ScriptRunner.popBoolean(args);
                    int id = ScriptRunner.popInt(args);
                    return new ActorStat(isTaskRunning(flag,
                            id));
                }
                case 132: {
                    boolean flag = ScriptRunner.popBoolean(args);
                    int id = ScriptRunner.popInt(args);
                    return new ActorStat(isStageDone(flag, id));
                }
                case 133: {
                    int id = ScriptRunner.popInt(args);
                    int count = ScriptRunner.popInt(args);
                    givePotion(id, count);
                    return null;
                }
                case 134: {
                    boolean flag = ScriptRunner.popBoolean(args);
                    int id = ScriptRunner.popInt(args);
                    grantStageReward(flag, id);
                    return null;
                }
            }
            // Any number without a case, such as 74 to 79 or 122 to 127, falls out of the switch
            // to here.
            throw new Exception(
                    new StringBuffer().append("No Such Func In Lib: ").append(cmd).
                    toString());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Parses a direction token: "u" gives 0, "l" gives 2, "r" gives 3,
     * anything else 1.
     *
     * @param token the string from the script
     * @return the direction as a byte
     */
    private static byte parseDirection(String token) {
        // Lower-casing makes the tokens case-insensitive, so "U" also gives 0. A null token throws
        // here.
        token = token.toLowerCase();
        if (token.compareTo("u") == 0) {
            return 0;
        }

        if (token.compareTo("l") == 0) {
            return 2;
        }

        if (token.compareTo("r") == 0) {
            return 3;
        }
        return 1;
    }

    /**
     * Paints twelve black bars; even ones start at {@link #evenBarsX},
     * odd ones at {@link #oddBarsX}.
     */
    private void drawBackdrop(Graphics g) {
        g.setColor(0x000000);
        for (int i = 0; i < 12; i++) {
            // Bar i covers y from 21*i to 21*i+17, which leaves a 3-pixel gap between bars, and
            // the last bar starts at 231. The clip stays on the last bar afterwards, so later
            // drawing must reset it.
            g.setClip((i % 2 == 0 ? evenBarsX : oddBarsX), i * 21, 320, 18);
            g.fillRect((i % 2 == 0 ? evenBarsX : oddBarsX), i * 21, 320, 18);
        }
    }

    public final void requestScript(String script, boolean redraw) {
        this.pendingScript = script;
        if (redraw) {
            // assetsLoaded is cleared before startLoading runs. serviceRepaints then blocks until
            // the pending paint has finished.
            assetsLoaded = false;
            startLoading();
            repaint();
            serviceRepaints();
        }
        // minimapShown is cleared whether or not a redraw was requested.
        minimapShown = false;
    }

    private void resetScene(String mapName) {
        Resources.clearKeys();
        mapNameDelay = 0;
        this.mapName = mapName;
        mapNameWidth = font.stringWidth(mapName);
        // This is the name's negative pixel width: a name 48 pixels wide gives -48.
        mapNameOffset = -mapNameWidth;
        try {
            mapScripts.removeAllElements();
            visibleActors.removeAllElements();
            actorList.removeAllElements();
            delayedSprites.removeAllElements();
            eventList.removeAllElements();
            visibleTriggers.removeAllElements();
            Resources.imageCache.clear();
            mapActors.removeAllElements();
            // Position, stats and action are rebuilt only for a player not yet initialized. An
            // initialized player keeps its state.
            if (!player.initialized) {
                player.setPosition(player.spawnPoint.x, player.spawnPoint.y, player.spawnPoint.direction);
                player.reset();
                if (!player.hasCustomCostume) {
                    player.setCostume(null);
                }
                if (player.costumeName != null) {
                    player.sprite.images[1] = Util.loadImage(new StringBuffer().append("/action/")
                            .append(player.costumeName).append(".p").toString());
                }
                player.refresh();
            }
            // The player is added back after actorList has been emptied above.
            addActor(player);
            drops.removeAllElements();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        lastTileX = -1;
        lastTileY = -1;
        oddBarsX = 0;
        evenBarsX = 0;
    }

    private void initAssets(boolean startingNewGame) {
        Resources.clearKeys();
        lastRecordId = ScriptRunner.getVariable(eventKeys[1]).value;
        // The stage script is named after the current stageID: stage 3 loads "3.sm".
        loadStage(new StringBuffer().append(lastRecordId).append(".sm").toString());
        stageReady = true;
        damageImage = Util.loadImage(new StringBuffer().append(picPath).append("shanghai.p").toString());
        critImage = Util.loadImage(new StringBuffer().append(picPath).append("baoji.p").toString());
        dodgeImage = Util.loadImage(new StringBuffer().append(picPath).append("shanbi.p").toString());
        comboLabelImage = Util.loadImage(new StringBuffer().append(picPath).append("lian.p").toString());
        String[] names;
        (names = new String[1])[0] = "attack";
        attackAnim = Actor.loadSprite("attack", names);
        enemyNear = false;
        assetsLoaded = true;
        this.startingNewGame = startingNewGame;
        active = false;
        player.actionLock = 1;
        // The script runner is paused only when gamePhase is 1.
        if (gamePhase == 1) {
            scriptRunner.pause();
        }
    }

    private void loadMap(String name) {
        // map is replaced before the load is tried. A failed load is only logged, and the new,
        // unloaded TileMap stays in map.
        this.map = new TileMap(320, 240);
        TileMap level = this.map;
        // No separator is added, so the name "3" gives the path "/map3".
        String path = new StringBuffer().append("/map").append(name).toString();
        System.out.println(new StringBuffer().append("Load Map = ").append(path).toString());
        try {
            level.load(Decompressor.decompress(Util.readAll(level.getClass().getResourceAsStream(path))), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setTitleBox(String title, String text) {
        this.title = title;
        scrollBox = new TextBox(text, 290, 2, font, font.getHeight(), null, 16);
        screenState = 14;
        // The runner is paused only if one exists.
        if (scriptRunner != null) {
            scriptRunner.pause();
        }
    }

    private void showMessage(String text) {
        queueMessage(text, 0, (byte) 0);
        // scriptRunner must be set, because a null runner throws here. The same holds for
        // showTimedMessage and addCoins.
        scriptRunner.pause();
    }

    private void showTimedMessage(String text, int delay) {
        queueMessage(text, delay, (byte) 1);
        scriptRunner.pause();
    }

    private void resetPanel() {
        startLoading();
    }

    final void queueMessage(String text, int delay, byte mode) {
        TextBox panel = null;
        if (mode == 0) {
            // Mode 0 builds a 300x190 panel and mode 1 a 300x80 panel. Any other mode leaves panel
            // null, and that null is still shown or queued.
            panel = new TextBox(text, 300, 190, font.getHeight() / 10, font.getHeight(), font);
        } else if (mode == 1) {
            panel = new TextBox(text, 300, 80, font.getHeight() / 10, font.getHeight(), font);
            // Centre single-line messages
            if (panel.lineCount <= 1) {
                // The subtraction binds before the shift, so this halves the spare width. For
                // example, width 300 and textWidth 120 give an offset of 90.
                panel.offsetX = panel.width - panel.textWidth >> 1;
            }
        }
        // The first message is shown at once. Later ones go into three parallel vectors that must
        // grow and shrink together, because index i in each belongs to the same message.
        if (currentMessage == null) {
            currentMessage = panel;
            this.messageMode = mode;
            messageDelay = delay;
            messageElapsed = 0L;
        } else {
            messageQueue.addElement(panel);
            messageModes.addElement(new Byte(mode));
            messageDelays.addElement(new Integer(delay));
        }
        // lastScreenState is recorded only on entering state 17. Messages queued while one is
        // already showing keep the state from before the first message, so the overlay returns
        // there.
        if (screenState != 17) {
            lastScreenState = screenState;
        }
        screenState = 17;
    }

    private void stopAudio() {
        // Playback is stopped only when volumeIndex is above 0. musicPlayer is static, so it is
        // shared by every instance.
        if (volumeIndex > 0 && musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer = null;
        }
    }

    private void setTileFlag(int x, int y, boolean clear) {
        if (this.map != null) {
            TileMap level = this.map;
            if (clear) {
                // Only bit 0x08 is cleared or set, and the other flag bits are kept. x and y must
                // lie inside level.flags.
                level.flags[x][y] = (byte) (level.flags[x][y] & ~8);
                return;
            }
            level.flags[x][y] = (byte) (level.flags[x][y] | 8);
        }
    }

    private void addCoins(int amount, boolean show) {
        // amount may be negative and goes straight to the gold total. A loss shows the number
        // without its sign after the loss prefix, so -50 appears as "50".
        giveMoney(amount);
        if (show) {
            if (amount > 0) {
                queueMessage(new StringBuffer().append("\u5f97\u5230  <c=").append(QUALITY_COLORS[3]).append(",0,1>")
                        .append(amount).append("\u91d1\u5e01").toString(), 0, (byte) 1);
            } else {
                queueMessage(new StringBuffer().append("\u5931\u53bb  <c=").append(QUALITY_COLORS[3]).append(",0,1>")
                        .append(-amount).append("\u91d1\u5e01").toString(), 0, (byte) 1);
            }
            scriptRunner.pause();
        }
    }

    private final void giveMoney(int amount) {
        this.player.inventory.addMoney(amount);
    }

    private void addEquipment(int i, boolean showBox) {
        this.player.inventory.addItem(new EquipItem(equipTypes[i]));
        // The message is only queued here. Unlike addCoins, the script runner is not paused.
        if (showBox) {
            this.queueMessage(new StringBuffer().append("\u5f97\u5230 <c=").append(
                    QUALITY_COLORS[3]).append(",0,1>").append(equipTypes[i].name).
                    toString(), 0, (byte) 1);
        }
    }

    private void removeEquipment(int id) {
        final ItemType target = equipTypes[id];
        final Inventory inventory = this.player.inventory;
        // Only the first EquipItem with a matching gear id is removed. Other entries are skipped,
        // and no match leaves the inventory unchanged.
        for (int i = 0; i < inventory.items.size(); i++) {
            final Object obj;
            if ((obj = inventory.items.elementAt(i)) instanceof EquipItem) {
                final EquipItem temp = (EquipItem) obj;
                if (temp.def.id == target.id) {
                    inventory.items.removeElementAt(i);
                    return;
                }
            }
        }
    }

    private void equipById(int id) {
        // A negative id empties slot 0.
        if (id < 0) {
            this.player.equip(0, null);
            return;
        }
        EquipItem itemAt = null;
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            final Object entry = this.player.inventory.items.elementAt(i);
            if (entry instanceof EquipItem && ((EquipItem) entry).def.id == id) {
                itemAt = (EquipItem) entry;
                break;
            }
        }
        if (itemAt != null) {
            // The id serves both as the gear id in the search above and as the index into
            // equipTypes, so equipTypes[id] must hold the gear whose id is id.
            this.player.equip(equipTypes[id].slot, itemAt);
        }
    }

    private void unequipSlot(int slotIndex) {
        // equip is called only when the slot holds something.
        if (this.player.equipped[slotIndex] != null) {
            this.player.equip(slotIndex, null);
        }
    }

    private void giveItems(int typeIndex, final int count, final boolean show) {
        // The same itemTypes entry and count go to both the inventory and adjustStock.
        this.player.inventory.addItems(itemTypes[typeIndex], count);
        this.adjustStock(itemTypes[typeIndex], count, true);
        if (show) {
            this.queueMessage(new StringBuffer().append("\u5f97\u5230 <c=").append(
                    QUALITY_COLORS[3]).append(",-1,1>").append(count).append(
                    "</c>\u4e2a").append("<c=").append(QUALITY_COLORS[5]).append(
                    ",-1,1>").
                    append(itemTypes[typeIndex].name).append("!").toString(), 0,
                    (byte) 1);
            // The runner is paused only when one exists.
            if (this.scriptRunner != null) {
                this.scriptRunner.pause();
            }
        }
    }

    private void setTimer(final int time) {
        this.flashTimer = time;
    }

    private void setLabel(final String comment) {
        this.setText(comment);
    }

    /**
     * An actor id that findTask does not resolve is ignored.
     */
    private void setEmote(int actorId, int value) {
        Actor target;
        if ((target = findTask(actorId)) != null) {
            target.emote = value;
        }
    }

    /** Starts a camera move that centres on the given map point. */
    private void startMove(int targetX, int targetY, int speed, boolean save) {
        this.cameraMode = 0;
        // The offsets 160 and 120 are half the 320x240 view, so the point ends up centred. For
        // example, the point (400, 300) gives the camera target (240, 180).
        this.cameraTargetX = targetX - 160;
        this.cameraTargetY = targetY - 120;
        this.cameraStepX = speed;
        this.cameraStepY = speed;
        if (save) {
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY;
        }
        this.screenState = 13;
        this.scriptRunner.pause();
    }

    private void panToSavedCamera(final int speed, final boolean save) {
        this.cameraMode = 0;
        // The target is taken from the saved position before the save below overwrites it. With
        // save set, the next call therefore returns to where this move started.
        this.cameraTargetX = this.savedCameraX;
        this.cameraTargetY = this.savedCameraY;
        this.cameraStepX = speed;
        this.cameraStepY = speed;
        if (save) {
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY;
        }
        this.screenState = 13;
        this.scriptRunner.pause();
    }

    /** Starts a camera scroll by the given delta at the given speed. */
    private void startScroll(int dx, int dy, int speed, boolean save) {
        this.cameraMode = 1;
        // The step takes the sign of the delta. A zero delta would get -speed from this line, so
        // it is zeroed just below.
        this.cameraStepX = dx > 0 ? speed : -speed;
        if (dx == 0) {
            this.cameraStepX = 0;
        }
        this.cameraStepY = dy > 0 ? speed : -speed;
        if (dy == 0) {
            this.cameraStepY = 0;
        }
        // The frame count is the larger absolute delta divided by speed, with the remainder
        // dropped. For example, dx 100, dy 0 and speed 8 give 12 frames of step (8, 0), which
        // covers 96 pixels, not 100. A speed of 0 throws ArithmeticException here.
        this.scrollStepCount = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) / speed : Math.abs(dy) / speed;
        // This restarts the elapsed-frame counter for the new scroll.
        this.scrollStepsDone = 0;
        if (save) {
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY;
        }
        this.screenState = 13;
        this.scriptRunner.pause();
    }

    private void startWait(int limit) {
        // A call made while already waiting (state 19) is ignored. This keeps the running timer
        // and avoids overwriting lastScreenState with 19.
        if (screenState != 19) {
            transitionTimer = 0;
            this.transitionLimit = limit;
            lastScreenState = screenState;
            screenState = 19;
            scriptRunner.pause();
        }
    }

    /** Centres the camera on the given map point at once. */
    private void scrollTo(int x, int y) {
        // The previous camera position is saved so a later panToSavedCamera can return to it.
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        cameraX = x - 160;
        cameraY = y - 120;
        // cameraX and cameraY may go negative. Only the values handed to the map are clamped at 0,
        // and there is no upper clamp.
        map.setView(cameraX < 0 ? 0 : cameraX, cameraY < 0 ? 0 : cameraY);
    }

    private void setCameraFrozen(final boolean frozen) {
        this.cameraFrozen = frozen;
    }

    /**
     * Updates a tile within the current map.
     *
     * @param tileIndex tile position; -1 passes 10000000 to the map
     * @param mode      the layer to modify
     * @param value     the tile value (low byte is used)
     */
    public final void setTile(int tileIndex, int mode, int value) {
        if (this.map != null) {
            if (tileIndex == -1) {
                this.map.startShake(10000000, mode, value & 0xFF);
            } else {
                // The index is divided by 80 before it reaches the map, so 240 becomes 3 and 79
                // becomes 0. Only the low byte of value is kept, so 300 becomes 44.
                this.map.startShake(tileIndex / 80, mode, value & 0xFF);
            }
        }
    }

    /**
     * Clears the active flags of the current map.
     */
    private void clearFlags() {
        if (this.map != null) {
            (this.map).shakeFrames = 0;
        }

    }

    /**
     * Binds a script to a map cell; an empty or null script removes the
     * binding.
     */
    private void setMapScript(final int tileX, final int tileY, final String script) {
        // A null script is treated as empty. tileX and tileY become the entry's x and y, and at
        // most one entry exists for each (x, y) pair.
        boolean found = false;
        String scriptName = script;
        if (scriptName == null) {
            scriptName = "";
        }
        for (int i = 0; i < this.mapScripts.size(); ++i) {
            final MapScript object;
            if ((object = (MapScript) this.mapScripts.elementAt(i)).x != tileX
                    || object.y != tileY) {
                continue;
            }
            found = true;
            if (scriptName.length() == 0) {
                this.mapScripts.removeElementAt(i);
            } else {
                object.script = scriptName;
            }
            break;
        }
        // An empty script with no matching entry adds nothing.
        if (!found && scriptName.length() > 0) {
            System.out.println(new StringBuffer().append("mapScript=").append(
                    scriptName).toString());
            this.mapScripts.addElement(
                    new MapScript(tileX, tileY, scriptName));
        }
    }

    /**
     * The index is not advanced after a removal, because removeElementAt shifts the next element
     * into slot i. Every script with that name is removed, not just the first.
     */
    private void removeMapScript(String name) {
        int i = 0;
        while (i < this.mapScripts.size()) {
            MapScript script = (MapScript) this.mapScripts.elementAt(i);
            if (script.script.equals(name)) {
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
                if (player.slotIds[slot] < 0) {
                    Player.skills[index].slot = slot;
                    player.slotIds[slot] = index;
                    player.slotIsSkill[slot] = true;
                    player.setSkillShortcut(slot, index);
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
            if (this.player.slotIds[slot] == index) {
                this.clearSlot(slot);
            }
        }
    }

    private void setForceTarget(int index) {
        Player player = this.player;
        player.scriptedCast = true;
        if (player.scriptedCast) {
            player.selected = index;
            player.setAction(Player.skillState(index) + 12);
        }
        this.scriptRunner.pause();
    }

    private void forceActors(int actorId, int animation, boolean keep, boolean dying, int command) {
        // Replaces the whole actors list with this single actor, dropping any actors assigned
        // before.
        this.actors = new Actor[1];
        this.actors[0] = this.findTask(actorId);
        this.actors[0].animationIndex = animation;
        // Actor 213 takes animation as its frame directly. All others use animation/4 rounded
        // down, so animation 22 gives frame 5.
        if (actorId == 213) {
            this.actors[0].action = animation;
        } else {
            this.actors[0].action = animation >> 2;
        }
        this.actors[0].keepAfterAnimation = keep;
        this.actors[0].frameIndex = 0;
        this.actors[0].animating = true;
        // The Monster cast is only made for kinds 9 and 10. A command is applied only from frame 5
        // up, and a negative command skips it.
        if (command >= 0 && (this.actors[0].kind == 10 || this.actors[0].kind == 9)
                && this.actors[0].action >= 5) {
            ((Monster) this.actors[0]).start(command);
        }
        if (dying) {
            this.actors[0].dying = true;
        }
        this.scriptRunner.pause();
    }

    private void setAttribute(int value) {
        this.player.setAction(value);
        this.scriptRunner.pause();
    }

    /**
     * The four groups are read in parallel at the same index, so animations, keeps and commands
     * must hold at least as many items as ids.
     */
    private void assignActors(Pack ids, Pack animations, Pack keeps, Pack commands) {
        int count = ids.items.length;
        this.actors = new Actor[count];
        int i = 0;
        while (i < count) {
            this.actors[i] = this.findTask(((IntValue) ids.items[i]).value);
            this.actors[i].animationIndex = ((IntValue) animations.items[i]).value;
            this.actors[i].keepAfterAnimation = ((ActorStat) keeps.items[i]).value;
            this.actors[i].frameIndex = 0;
            this.actors[i].animating = true;
            int command;
            // A negative command stops the actor. A non-negative one is applied only to kinds 9
            // and 10 and is ignored for other kinds.
            if ((command = ((IntValue) commands.items[i]).value) >= 0) {
                if (this.actors[i].kind == 10 || this.actors[i].kind == 9) {
                    ((Monster) this.actors[i]).start(command);
                }
            } else {
                this.actors[i].dying = true;
            }
            i++;
        }
        this.scriptRunner.pause();
    }

    private void removeActors(int index) {
        Actor actor = this.findTask(index);
        actor.keepAfterAnimation = false;
        actor.dying = false;
        actor.animating = false;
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
        this.shopCursor = 0;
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
            if (this.player.inventory.items.size() <= 0) {
                this.screenState = 12;
                this.queueMessage("无物品可卖", 0, (byte)1);
                return;
            }
            this.listIndex = 0;
            this.inDetail = false;
            this.rowNum = 0;
            this.sellMode = true;
            this.showListTip(this.player.inventory.items);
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
        this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 6;
    }

    private void openItemListView() {
        this.gemListOpen = false;
        this.dialogOpen = false;
        this.listIndex = 0;
        this.inDetail = false;
        this.rowNum = 0;
        this.loadListItems();
        // With no items the cursors are still reset, but the screen state stays as it was.
        if (this.items.size() == 0) {
            return;
        }
        this.screenState = 25;
    }

    private void openEquipListView() {
        this.stoneListOpen = false;
        this.dialogOpen = false;
        this.listIndex = 0;
        this.inDetail = false;
        this.rowNum = 0;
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
    private static boolean taskNotStarted(boolean isMain, int index) {
        if (isMain) {
            if (ScriptRunner.getVariable(eventKeys[0]).value <= index * 100) {
                return true;
            }
        } else {
            if (ScriptRunner.getVariable(new StringBuffer().append("zhi").append(index).toString()).value == 0) {
                return true;
            }
        }
        return false;
    }

    private void addTask(boolean isMain, int index, String shortText, String longText, String reward) {
        // Starting a task advances its counter by one. For example, main 300 becomes 301, which
        // moves taskNotStarted for index 3 from true to false.
        if (isMain) {
            int count = ScriptRunner.getVariable(eventKeys[0]).value;
            ScriptRunner.setVariable(eventKeys[0], new IntValue(count + 1));
        } else {
            int count = ScriptRunner.getVariable(new StringBuffer().append("zhi").append(index)
                    .toString()).value;
            ScriptRunner.setVariable(new StringBuffer().append("zhi").append(index).toString(), new IntValue(count + 1));
        }
        this.insertTask(isMain, index, shortText, longText, reward);
    }

    /**
     * When countActiveTasks() is below five, the first null slot is filled. Otherwise the first slot
     * whose mission is done gets overwritten. If no mission is done, nothing is stored, yet the
     * update text is still shown.
     */
    private final void insertTask(boolean isMain, int index, String name, String desc, String reward) {
        if (this.countActiveTasks() < 5) {
            for (int i = 0; i < 5; ++i) {
                if (this.tasks[i] == null) {
                    this.tasks[i] = new Mission(name, desc, reward, isMain, index);
                    break;
                }
            }
        } else {
            for (int i = 0; i < 5; ++i) {
                if (this.tasks[i].done) {
                    this.tasks[i] = null;
                    this.tasks[i] = new Mission(name, desc, reward, isMain, index);
                    break;
                }
            }
        }
        this.activeTaskCount = this.countActiveTasks();
        this.showText("当前任务已更新");
    }

    /**
     * Marks a task finished by setting its counter straight to the finished value. Main task 4
     * sets the shared counter to 500, which isStageDone also reads as finished for every lower
     * index. A side task sets "zhi"+index to 10000.
     */
    final void finishTask(boolean isMain, int taskIndex) {
        if (isMain) {
            ScriptRunner.setVariable(eventKeys[0], new IntValue((taskIndex + 1) * 100));
        } else {
            ScriptRunner.setVariable(new StringBuffer().append("zhi").append(taskIndex).toString(), new IntValue(10000));
        }
        // id passed to markActorEvent for the completed task, -1 when none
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
            this.markActorEvent(actionId, 0, 102);
        }

        // Only the first slot matching both the id and the main/side kind is marked, and the
        // mission stays in its slot.
        for (int i = 0; i < 5; ++i) {
            if (this.tasks[i] != null && this.tasks[i].id == taskIndex && this.tasks[i].isMain == isMain) {
                this.tasks[i].done = true;
                break;
            }
        }
        this.activeTaskCount = this.countActiveTasks();
    }

    private void removeTask(int index, boolean isMain, int taskIdx) {
        Inventory inventory = this.player.inventory;
        // A negative index skips the inventory step. Otherwise only the first goods of kind 4 with
        // that id is removed.
        if (index >= 0) {
            int size = inventory.items.size();
            for (int i = 0; i < size; ++i) {
                Goods goods = (Goods) inventory.items.elementAt(i);
                if (goods.kind == 4 && index == goods.id) {
                    inventory.items.removeElementAt(i);

                    break;
                }
            }
        }
        for (int i = 0; i < 5; ++i) {
            if (this.tasks[i] != null
                    && this.tasks[i].id == taskIdx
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
        this.activeTaskCount = this.countActiveTasks();
    }

    /**
     * Returns true only while the task has started and is not yet finished. It returns false both
     * before the task starts and after it completes.
     */
    final boolean isTaskRunning(boolean isMain, int taskId) {
        boolean finished = false;
        if (!taskNotStarted(isMain, taskId)) {
            // Main progress is stored in hundreds. Task n runs while the shared counter is above
            // n*100 and counts as finished from (n+1)*100 on. With n = 3, values 301 through 399
            // mean in progress and 400 means finished. A side task finishes only at exactly 10000.
            finished = isMain ? ScriptRunner.getVariable(eventKeys[0]).value >= (taskId + 1) * 100
                    : ScriptRunner.getVariable(new StringBuffer().append("zhi").append(taskId).toString()).value == 10000;
            if (!finished) {
                if (isMain && taskId == 5) {
                    this.markActorEvent(167, 0, 102);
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
            int rewarded = ScriptRunner.getVariable(new StringBuffer().append("main_over").append(index).toString()).value;
            if (rewarded == 0) {
                switch (index) {
                    case 0:
                        this.giveMoney(500);
                        this.giveExperience(1000);
                        this.showMessage("得到500金币");
                        this.showMessage("得到1000经验");
                        break;
                    case 1:
                        this.giveMoney(500);
                        this.giveExperience(500);
                        this.showMessage("得到500金币");
                        this.showMessage("得到500经验");
                        break;
                    case 2:
                        this.giveMoney(500);
                        this.giveExperience(1000);
                        this.giveStones(1, 1);
                        this.giveStones(0, 1);
                        this.showMessage("得到500金币");
                        this.showMessage("得到1000经验");
                        this.showMessage("得到强化石1个，天界石1个");
                        break;
                    case 3:
                        this.giveMoney(500);
                        this.giveExperience(500);
                        this.showMessage("得到500金币");
                        this.showMessage("得到500经验");
                        break;
                    case 4:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 5:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 6:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 7:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 8:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 9:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 10:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 11:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 12:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 13:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 14:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 15:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 16:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.addEquipment(43, false);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        this.showMessage("得到圣甲");
                        break;
                    case 17:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    default:
                        break;
                }
                ScriptRunner.setVariable(new StringBuffer().append("main_over").append(index).toString(), new IntValue(1));
            }
        } else {
            int rewarded = ScriptRunner.getVariable(new StringBuffer().append("zhi_over").append(index)
                    .toString()).value;
            if (rewarded == 0) {
                switch (index) {
                    case 0:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.giveMaterial(0, 0, 3);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        this.showMessage("得到3个碎裂的红色宝石");
                        break;
                    case 1:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 2:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 3:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 4:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 5:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 6:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 7:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 8:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 9:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 10:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 11:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 12:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    case 14:
                        this.giveMoney(1000);
                        this.giveExperience(2000);
                        this.showMessage("得到1000金币");
                        this.showMessage("得到2000经验");
                        break;
                    default:
                        break;
                }
                ScriptRunner.setVariable(new StringBuffer().append("zhi_over").append(index).toString(), new IntValue(1));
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
            IntValue info = ScriptRunner.getVariable(eventKeys[0]);
            done = info.value >= (index + 1) * 100;
        } else {
            IntValue info = ScriptRunner.getVariable(new StringBuffer().append("zhi").append(index)
                    .toString());
            done = info.value == 10000;
        }
        return done;
    }

	final boolean checkCondition(boolean isMain, int index) {
		boolean result;
		// A task that isTaskRunning rejects always fails. Once it passes, the listed indices also
		// need the named items in the inventory or a counter at exactly 10, and every other index
		// passes.
		if(this.isTaskRunning(isMain, index)) {
			if(!isMain) {
				switch(index) {
				case 0:
					if(this.player.inventory.contains(new Potion(2, 0))) {
						return true;
					}

					return false;
				case 2:
					if(this.player.inventory.contains(new Potion(4, 0))) {
						return true;
					}

					return false;
				case 3:
					if(this.wolfKillCount == 10) {
						return true;
					}

					return false;
				case 4:
					if(this.player.inventory.contains(new Potion(5, 0))) {
						return true;
					}

					return false;
				case 5:
					if(this.player.inventory.contains(new Potion(6, 0))) {
						return true;
					}

					return false;
				case 6:
					if(this.player.inventory.contains(new Potion(7, 0))) {
						return true;
					}

					return false;
				case 7:
					if(this.player.inventory.contains(new Potion(8, 0))) {
						return true;
					}

					return false;
				case 8:
					if(this.demonKillCount == 10) {
						return true;
					}

					return false;
				case 10:
					if(this.player.inventory.contains(new Potion(11, 0))) {
						return true;
					}

					return false;
				case 11:
					if(this.player.inventory.contains(new Potion(12, 0))) {
						return true;
					}

					return false;
				case 13:
					if(this.player.inventory.contains(new Potion(14, 0))) {
						return true;
					}

					return false;
				case 14:
					if(this.player.inventory.contains(new Potion(15, 0))) {
						return true;
					}

					return false;
				}
			} else {
				switch(index) {
				case 6:
					if(this.player.inventory.contains(new Potion(4, 0))) {
						return true;
					}

					return false;
				case 9:
					if(this.player.inventory.contains(new Potion(9, 0))) {
						return true;
					}

					return false;
				case 16:
					if(this.player.inventory.contains(new Potion(9, 0)) && this.player.inventory.contains(new Potion(14, 0)) && this.player.inventory.contains(new Potion(6, 0))) {
						return true;
					}

					return false;
				}
			}

			result = true;
		} else {
			result = false;
		}

		return result;
	}

	private void showUpdatedNotice() {
		this.showMessage("\u5f53\u524d\u4efb\u52a1\u5df2\u66f4\u65b0\u3002\u8bf7\u4f7f\u7528\u5de6\u8f6f\u952e\u67e5\u770b");
	}

	private void givePotion(int id, int count) {
		this.player.inventory.addItem(new Potion(id, count));
	}

	private void addTask(int actorId, int sortId, byte state, int x, int y) {
		try {
			// Sort ids up to 9, and the ids listed below, never produce a sprite.
			if(sortId <= 9) {
				return;
			}

			switch(sortId) {
			case 13:
			case 14:
			case 16:
			case 19:
			case 34:
			case 37:
			case 43:
			case 45:
			case 46:
			case 47:
			case 49:
			case 51:
			case 53:
			case 54:
			case 59:
			case 60:
			case 61:
			case 63:
			case 64:
			case 65:
			case 66:
			case 68:
			case 80:
			case 94:
			case 100:
				return;
			}

			// The current stage id is recorded on every spawn that gets past the filters, even if
			// the lookup below later throws.
			this.lastRecordId = ScriptRunner.getVariable(eventKeys[1]).value;
			TypeInfo baseItem = null;

			Actor task;
			for(int i = 0; i < typeInfos.length; ++i) {
				if(typeInfos[i].sortId == sortId) {
					baseItem = typeInfos[i];
					break;
				}
			}

			if(baseItem == null) {
				throw new Exception("No Such SortID: " + sortId);
			}

			SortInfo skill;
			// Categories 0, 9 and 10 become a Monster built from the matching SortInfo. Everything
			// else becomes an Npc, and the state byte doubles as its default facing.
			switch(baseItem.category) {
			case 0:
			case 9:
				skill = null;

				for(int i = 0; i < sortItems.length; ++i) {
					if(sortItems[i].sortId == sortId) {
						skill = sortItems[i];
						break;
					}
				}

				if(skill == null) {
					throw new Exception("No Such SortID: " + sortId);
				}

				task = new Monster(actorId, skill, x, y);
				break;
			case 10:
				skill = null;

				for(int i = 0; i < sortItems.length; ++i) {
					if(sortItems[i].sortId == sortId) {
						skill = sortItems[i];
						break;
					}
				}

				if(skill == null) {
					throw new Exception("No Such SortID: " + sortId);
				}

				task = new Monster(actorId, skill, x, y);
				break;
			default:
				Npc npc;
				task = npc = new Npc(actorId, baseItem, x, y);
				npc.defaultDirection = state;
			}

			task.setDirection(state);
			this.addActor(task);
		} catch (Throwable thrown) {
			// Checked exceptions are passed through rethrow so this method needs no throws clause.
			throw rethrow(thrown);
		}
	}

	private void setGrowthLevel(int typeId, int level) {
		int size = this.mapActors.size();

		for(int i = 0; i < size; ++i) {
			Actor task;
			if((task = (Actor)this.mapActors.elementAt(i)).typeId == typeId) {
				((Monster)task).growthLevel = level;
				((Monster)task).recalc();
			}
		}
	}

	private void setPlayerPosition(int x, int y, byte dir) {
		this.player.x = x;
		this.player.y = y;
		this.player.setDirection(dir);
		this.player.refresh();
		this.updateScroll();
	}

	private void replacePlayer(int x, int y) {
		this.player.reset();
		// The old player is removed from mapActors before createPlayer, and every path step is
		// reset to -1 afterwards.
		this.mapActors.removeElement(this.player);
		this.createPlayer(x, y);

		for(int i = 0; i < this.player.pathSteps.length; ++i) {
			this.player.pathSteps[i] = -1;
		}

	}

	private void setTaskFlag(int id, byte flag) {
		Actor task;
		if((task = this.findTask(id)) != null) {
			task.setDirection(flag);
		}
	}

	private void setSlotRowHidden(boolean slotRowHidden) {
		this.slotRowHidden = slotRowHidden;
	}

	private void allocateTasks(int count) {
		// This replaces the previous batch. The five arrays stay parallel and share one index per
		// moving actor.
		this.actors = new Actor[count];
		this.moveDirections = new int[count];
		this.moveSpeeds = new int[count];
		this.moveTargets = new int[count];
		this.moveProgress = new int[count];
	}

	private void queueTask(int id, int dir, int speed, int target) {
		this.allocateTasks(1);
		this.actors[0] = this.findTask(id);
		this.moveDirections[0] = dir;
		this.moveSpeeds[0] = speed;
		this.moveTargets[0] = target;
		this.moveProgress[0] = 0;
		// State 20 runs the queued moves, and the script advances right away rather than waiting
		// for them.
		this.screenState = 20;
		this.scriptRunner.pause();
	}

	private void queueTasks(Pack idGroup, Pack dirGroup, Pack speedGroup, Pack targetGroup) {
		// The direction, speed and target groups must have at least as many entries as idGroup.
		int length = idGroup.items.length;
		this.allocateTasks(length);

		for(int i = 0; i < length; ++i) {
			this.actors[i] = this.findTask(((IntValue)idGroup.items[i]).value);
			this.moveDirections[i] = parseDirection(((StringValue)dirGroup.items[i]).value);
			// An id not on the map stays null, which the scripted moves skip.
			if(this.actors[i] != null) {
				this.actors[i].setDirection(this.moveDirections[i]);
			}
			this.moveSpeeds[i] = ((IntValue)speedGroup.items[i]).value;
			this.moveTargets[i] = ((IntValue)targetGroup.items[i]).value;
			this.moveProgress[i] = 0;
		}

		this.screenState = 20;
		this.scriptRunner.pause();
	}

	private void queueUniformTasks(Pack ids, int dir, int speed, int target) {
		int length = ids.items.length;
		this.allocateTasks(length);

		for(int i = 0; i < length; ++i) {
			this.actors[i] = this.findTask(((IntValue)ids.items[i]).value);
			this.moveDirections[i] = dir;
			this.moveSpeeds[i] = speed;
			this.moveTargets[i] = target;
			this.moveProgress[i] = 0;
		}

		this.screenState = 20;
		this.scriptRunner.pause();
	}

	private void queuePlayerTask(int dir, int speed, int target, boolean follow) {
		this.allocateTasks(1);
		this.actors[0] = this.player;
		this.moveDirections[0] = dir;
		this.moveSpeeds[0] = speed;
		this.moveTargets[0] = target;
		this.moveProgress[0] = 0;
		// followCamera is set only for player moves.
		this.followCamera = follow;
		this.screenState = 20;
		this.scriptRunner.pause();
	}

	private Actor findTask(int id) {
		// -1 always means the player. Other ids are searched from the end, so the most recently
		// added task wins when ids repeat. The result is null when nothing matches.
		if(id == -1) {
			return this.player;
		} else {
			for(int i = this.mapActors.size() - 1; i >= 0; --i) {
				Actor task;
				if((task = (Actor)this.mapActors.elementAt(i)) != null && task.id == id) {
					return task;
				}
			}

			return null;
		}
	}

	private void setTaskEnabled(int id, boolean enabled) {
		// An id not on the map changes nothing.
		Actor task = this.findTask(id);
		if(task != null) {
			task.visible = enabled;
		}
	}

	private void removeTask(int id) {
		// Only the last task with this id is removed; the break stops after the first match.
		for(int i = this.mapActors.size() - 1; i >= 0; --i) {
			Actor task;
			if((task = (Actor)this.mapActors.elementAt(i)) != null && task.id == id) {
				this.mapActors.removeElementAt(i);
				if(task.kind == 10) {
					this.enemyNear = false;
				}

				// From stage 600 on, removing a kind-213 task marks every entry in visibleTriggers as
				// triggered.
				if(ScriptRunner.getVariable(eventKeys[1]).value >= 600 && task.typeId == 213) {
					for(i = 0; i < this.visibleTriggers.size(); ++i) {
						Trigger entry;
						(entry = (Trigger)this.visibleTriggers.elementAt(i)).visible = true;
					}
				}
				break;
			}
		}

	}

	private void setTaskText(int id, String text, int line) {
		Actor task;
		if((task = this.findTask(id)) != null) {
			// An empty string is stored as null, which makes it the same as clearTaskText.
			if(text != null && text.length() == 0) {
				text = null;
			}

			// Line 0 is label, 1 is subLabel, and any other value is extraLabel.
			if(line == 0) {
				task.label = text;
			} else if(line == 1) {
				task.subLabel = text;
			} else {
				task.extraLabel = text;
			}
		}

	}

	private void clearTaskText(int id, int line) {
		Actor task;
		if((task = this.findTask(id)) != null) {
			if(line == 0) {
				task.label = null;
			} else if(line == 1) {
				task.subLabel = null;
			} else {
				task.extraLabel = null;
			}
		}

	}

	private void removeJob(int id) {
		this.dropLoot((Monster)this.findTask(id));
	}

	private void giveExperience(int amount) {
		this.player.addExperience(amount);
	}

	private void loadWaitImage() {
		// The image is loaded once and kept for later calls.
		if(this.waitImage == null) {
			this.waitImage = Util.loadImage(picPath + "weiwandaixu.p");
		}

		this.screenState = 23;
	}

	private void showText(String text, boolean textCentered) {
		// Text wraps at 300 pixels or at '\n', and paging restarts from the first line.
		this.textLines = Util.wrapText(text, 300, this.font, '\n');
		this.textCentered = textCentered;
		this.screenState = 24;
		this.pageIndex = 0;
		this.itemIndex = 0;
		this.scriptRunner.pause();
	}

	private static int currentYear() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		// These Calendar constants are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. MONTH is
		// zero-based, so January returns 1.
		return instance.get(1);
	}

	private static int currentMonth() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		return instance.get(2) + 1;
	}

	private static int currentDay() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		return instance.get(5);
	}

	private static int currentHour() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		return instance.get(11);
	}

	private static int currentMinute() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		return instance.get(12);
	}

	private void giveMaterial(int grade, int colour, int count) {
		this.player.inventory.addItem(new Material(grade, colour, count));
	}

	private void giveStones(int stoneKind, int count) {
		this.player.inventory.addItem(new StoneStack(stoneKind, count));
	}

	private boolean ensureInitialized() {
		// When cheatEnabled is false, initState is reset and defaults are reapplied on every call.
		if(!cheatEnabled) {
			initState = 0;
			this.exitShop();
		}

		return cheatEnabled;
	}

	private void readRecordNames(String s) {
		try {
			RecordStore store;
			if((store = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
				store.closeRecordStore();
				return;
			}

			// Record 1 holds the three archive names as UTF strings, then three slot bytes, in the
			// same order writeRecordNames writes them.
			byte[] data = store.getRecord(1);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(input);
			for(int i = 0; i < this.archiveNames.length; ++i) {
				this.archiveNames[i] = in.readUTF();
			}

			for(int i = 0; i < this.archiveSlots.length; ++i) {
				// Slots are stored as single bytes, so only values from -128 to 127, including -1,
				// survive a round trip.
				this.archiveSlots[i] = in.readByte();
			}

			in.close();
			input.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readRecordNames");
		}

	}

	private void writeRecordNames(String s) {
		try {
			RecordStore store = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(output);

			for(int i = 0; i < this.archiveNames.length; ++i) {
				out.writeUTF(this.archiveNames[i]);
			}

			for(int i = 0; i < this.archiveSlots.length; ++i) {
				out.writeByte(this.archiveSlots[i]);
			}

			byte[] bytes = output.toByteArray();
			if(store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}

			out.close();
			output.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readSaveData(String s) {
		try {
			RecordStore store;
			if((store = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
				store.closeRecordStore();
				return;
			}

			byte[] data = store.getRecord(1);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(input);
			// The record layout must stay in the same order as writeSaveData: player state, stage
			// count, name and id pairs, an int, missions, extras, slotPage, wolfKillCount,
			// demonKillCount.
			this.player = Player.read(in);
			int variableCount = in.readInt();

			for(int i = 0; i < variableCount; ++i) {
				ScriptRunner.setVariable(in.readUTF(), new IntValue(in.readInt()));
			}

			int missionCount = in.readInt();
			if(this.tasks == null) {
				this.initTasks();
			}

			this.activeTaskCount = missionCount;

			for(int i = 0; i < missionCount; ++i) {
				this.tasks[i] = new Mission();
			}

			for(int i = 0; i < missionCount; ++i) {
				this.tasks[i].id = in.readInt();
				this.tasks[i].isMain = in.readBoolean();
				this.tasks[i].name = in.readUTF();
				this.tasks[i].description = in.readUTF();
				this.tasks[i].reward = in.readUTF();
				this.tasks[i].done = in.readBoolean();
			}

			this.loadActorEvents(in);
			this.slotPage = in.readInt();
			this.wolfKillCount = in.readByte();
			this.demonKillCount = in.readByte();
			in.close();
			input.close();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	private void writeSaveData(String s) {
		try {
			RecordStore store = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(output);
			this.player.write(out);
			Object[] stages;
			// ScriptRunner.getEntries() is flat, alternating key and IntValue, so the pair count is
			// half its length; 6 entries give 3 stages with keys at 0, 2 and 4.
			int stageCount = (stages = ScriptRunner.getEntries()).length >> 1;
			out.writeInt(stageCount);

			for(int i = 0; i < stageCount; ++i) {
				out.writeUTF((String)stages[i << 1]);
				IntValue stage;
				out.writeInt((stage = (IntValue)stages[(i << 1) + 1]).value);
			}

			out.writeInt(this.countActiveTasks());

			for(int i = 0; i < this.activeTaskCount; ++i) {
				out.writeInt(this.tasks[i].id);
				out.writeBoolean(this.tasks[i].isMain);
				out.writeUTF(this.tasks[i].name);
				out.writeUTF(this.tasks[i].description);
				out.writeUTF(this.tasks[i].reward);
				out.writeBoolean(this.tasks[i].done);
			}

			this.saveActorEvents(out);
			out.writeInt(this.slotPage);
			out.writeByte(this.wolfKillCount);
			out.writeByte(this.demonKillCount);
			byte[] bytes = output.toByteArray();
			if(store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}

			out.close();
			output.close();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	private void loadSortTables(String s) throws IOException {
		if(typeInfos == null) {
			// The tables are static and parsed only on the first call; later calls ignore s.
			InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
			DataInputStream in;
			int readInt;
			// Layout: an int count, then per item a short sort id, UTF name, UTF description, UTF
			// key list, and a byte category.
			typeInfos = new TypeInfo[readInt = (in = new DataInputStream(resourceAsStream)).readInt()];

			for(int i = 0; i < readInt; ++i) {
				typeInfos[i] = new TypeInfo();
				typeInfos[i].sortId = in.readShort();
				typeInfos[i].name = in.readUTF();
				typeInfos[i].description = in.readUTF();
				// The key list is "key,value;key,value". A key without a value gets "0", so
				// "a,5;b" yields keys a and b with values 5 and 0.
				String[] parts = Util.split(in.readUTF(), ';');
				typeInfos[i].keys = new String[parts.length];
				typeInfos[i].values = new String[parts.length];

				for(int j = 0; j < parts.length; ++j) {
					String[] pair = Util.split(parts[j], ',');
					typeInfos[i].keys[j] = pair[0];
					if(pair.length > 1) {
						typeInfos[i].values[j] = pair[1];
					} else {
						typeInfos[i].values[j] = "0";
					}
				}

				typeInfos[i].category = in.readByte();
			}

			in.close();
			resourceAsStream.close();
		}
	}

    /**
     * 读取编号 200 起的条目数据，图像信息取自 typeInfos
     *
     * @param path
     * @throws IOException
     */
    private void loadEnemyData(String path) throws IOException {
        // The table is static and loaded only once, so later calls return at once even with a
        // different path. typeInfos must already be loaded, because the image data is copied from
        // it.
        if (sortItems != null) {
            return;
        }
        int firstIndex = 0;

        int column;
        // Records are paired by position with typeInfos, starting from the first entry whose id is
        // 200. Those entries must therefore be contiguous and in file order. If no id is 200,
        // pairing starts at index 0. More records than remaining entries throws
        // ArrayIndexOutOfBoundsException.
        for (column = 0; column < typeInfos.length; ++column) {
            if (typeInfos[column].sortId == 200) {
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
        sortItems = new SortInfo[count];

        for (int index = 0; index < count; ++index) {
            sortItems[index] = new SortInfo();
            sortItems[index].sortId = stream.readShort();
            sortItems[index].imageId = typeInfos[firstIndex + index].imageId;
            sortItems[index].frameCount = typeInfos[firstIndex + index].frameCount;
            sortItems[index].frameWidth = typeInfos[firstIndex + index].frameWidth;
            sortItems[index].frameHeight = typeInfos[firstIndex + index].frameHeight;
            sortItems[index].frames = typeInfos[firstIndex + index].frames;
            sortItems[index].name = typeInfos[firstIndex + index].name;
            sortItems[index].description = typeInfos[firstIndex + index].description;
            sortItems[index].keys = typeInfos[firstIndex + index].keys;
            sortItems[index].values = typeInfos[firstIndex + index].values;
            sortItems[index].category = typeInfos[firstIndex + index].category;
            String[] parts = Util.split(stream.readUTF(), ',');
            sortItems[index].hp = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                sortItems[index].hpGrowth = Short.parseShort(parts[1]);
            }

            sortItems[index].level = stream.readByte();
            parts = Util.split(stream.readUTF(), ',');
            sortItems[index].attack = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                sortItems[index].attackGrowth = Short.parseShort(parts[1]);
            }

            parts = Util.split(stream.readUTF(), ',');
            sortItems[index].defense = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                sortItems[index].defenseGrowth = Short.parseShort(parts[1]);
            }

            parts = Util.split(stream.readUTF(), ',');
            sortItems[index].agility = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                sortItems[index].agilityGrowth = Short.parseShort(parts[1]);
            }

            // A semicolon list of "id,level,rate" triples. An empty segment leaves its slot at 0,
            // but a non-empty segment needs all three fields.
            parts = Util.split(stream.readUTF(), ';');
            sortItems[index].skillIds = new short[parts.length];
            sortItems[index].skillLevels = new byte[parts.length];
            sortItems[index].skillRates = new byte[parts.length];

            for (column = 0; column < parts.length; ++column) {
                if (parts[column].length() > 0) {
                    String[] fields = Util.split(parts[column], ',');
                    sortItems[index].skillIds[column] = Short.parseShort(fields[0]);
                    sortItems[index].skillLevels[column] = Byte.parseByte(fields[1]);
                    sortItems[index].skillRates[column] = Byte.parseByte(fields[2]);
                }
            }

            // A semicolon list of "id,rate" pairs, where empty segments stay at 0.
            parts = Util.split(stream.readUTF(), ';');
            sortItems[index].dropIds = new int[parts.length];
            sortItems[index].dropRates = new short[parts.length];

            for (column = 0; column < parts.length; ++column) {
                if (parts[column].length() > 0) {
                    String[] fields = Util.split(parts[column], ',');
                    sortItems[index].dropIds[column] = Integer.parseInt(fields[0]);
                    sortItems[index].dropRates[column] = Short.parseShort(fields[1]);
                }
            }

            // Every action segment must be a number. Unlike the lists above, an empty segment is
            // not skipped and fails to parse.
            parts = Util.split(stream.readUTF(), ';');
            sortItems[index].actionIds = new short[parts.length];

            for (column = 0; column < parts.length; ++column) {
                sortItems[index].actionIds[column] = Short.parseShort(parts[column]);
            }

            // Exp growth is required here, so a value without a comma throws.
            parts = Util.split(stream.readUTF(), ',');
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
     * 读取 equipTypes 数据
     *
     * @param path
     * @throws IOException
     */
    private void loadEquipTypes(String path) throws IOException {
        // Loaded only once, like the other static tables, so the path of any later call is
        // ignored.
        if (equipTypes != null) {
            return;
        }

        InputStream input = this.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(input);
        // Each record holds, in this order: byte id, name, byte kind, description, detail, byte
        // icon, int price, short level, short durability, the damage string, the bonus string,
        // three shorts and byte quality.
        int count = stream.readInt();
        equipTypes = new ItemType[count];
        ItemType.table = equipTypes;

        for (int index = 0; index < count; ++index) {
            equipTypes[index] = new ItemType();
            equipTypes[index].id = stream.readByte();
            equipTypes[index].name = stream.readUTF();
            equipTypes[index].slot = stream.readByte();
            equipTypes[index].description = stream.readUTF();
            equipTypes[index].detail = stream.readUTF();
            equipTypes[index].iconIndex = stream.readByte();
            equipTypes[index].price = stream.readInt();
            equipTypes[index].attack = stream.readShort();
            equipTypes[index].defense = stream.readShort();
            // Damage is "min[,max]"; an empty string leaves both at 0.
            String[] parts = Util.split(stream.readUTF(), ',');
            if (parts[0].length() > 0) {
                equipTypes[index].life = Short.parseShort(parts[0]);
                if (parts.length > 1) {
                    equipTypes[index].mana = Short.parseShort(parts[1]);
                }
            }

            // Bonuses are "hp[,mp[,attack[,defense]]]". hp is required, and the rest default to 0
            // when missing.
            parts = Util.split(stream.readUTF(), ',');
            equipTypes[index].strength = Short.parseShort(parts[0]);
            if (parts.length > 1) {
                equipTypes[index].agility = Short.parseShort(parts[1]);
            }

            if (parts.length > 2) {
                equipTypes[index].wisdom = Short.parseShort(parts[2]);
            }

            if (parts.length > 3) {
                equipTypes[index].stamina = Short.parseShort(parts[3]);
            }

            equipTypes[index].critical = stream.readShort();
            equipTypes[index].accuracy = stream.readShort();
            equipTypes[index].dodge = stream.readShort();
            equipTypes[index].level = stream.readByte();
        }

        stream.close();
        input.close();
    }

    /**
     * 读取 itemTypes 数据
     *
     * @param path
     * @throws IOException
     */
    private void loadItemTypes(String path) throws IOException {
        if (itemTypes != null) {
            return;
        }

        InputStream input = this.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(input);
        // Each fixed-width record holds byte id, name, byte kind, description, int price, int
        // duration, int power and byte icon.
        int count = stream.readInt();
        itemTypes = new Buff[count];
        Buff.table = itemTypes;

        for (int index = 0; index < count; ++index) {
            itemTypes[index] = new Buff();
            itemTypes[index].id = stream.readByte();
            itemTypes[index].name = stream.readUTF();
            itemTypes[index].kind = stream.readByte();
            itemTypes[index].description = stream.readUTF();
            itemTypes[index].price = stream.readInt();
            itemTypes[index].hpGain = stream.readInt();
            itemTypes[index].mpGain = stream.readInt();
            itemTypes[index].iconIndex = stream.readByte();
        }

        stream.close();
        input.close();
    }

    /**
     * 加入活动角色列表
     */
    public final void addActor(Actor actor) {
        this.mapActors.addElement(actor);
    }

    /**
     * 新增一条侧边消息，已有消息依次后移
     *
     * @param text
     */
    public final void pushSideMessage(String text) {
        int slot;
        // Walks from slot 1 down to 0 so that slot 1 moves into 2 before slot 0 overwrites 1. Only
        // slots with time left are shifted. The three TextBox objects are swapped rather than
        // dropped, so the oldest one ends up in slot 0 and is reused for the new text.
        for (slot = 1; slot >= 0; --slot) {
            if (this.sideMessageSlots[1][slot] > 0) {
                TextBox swap = this.sideMessages[slot + 1];
                this.sideMessages[slot + 1] = this.sideMessages[slot];
                this.sideMessages[slot] = swap;
                this.sideMessageSlots[0][slot + 1] = this.sideMessageSlots[0][slot];
                this.sideMessageSlots[1][slot + 1] = this.sideMessageSlots[1][slot];
            }
        }

        // sideMessages[0] must already hold a TextBox, because it is reused rather than created,
        // and the array starts out all null.
        this.sideMessages[0].setText("<c=-1,0,1>" + text);
        this.sideMessageSlots[0][0] = -this.sideMessages[0].width;
        this.sideMessageSlots[1][0] = this.sideMessageTime;
    }

    /**
     * 按怪物类型随机生成掉落物，并推进相关任务
     *
     * @param monster
     */
    private void dropLoot(Monster monster) {
        // When taskNotStarted(true, 0) returns true, nothing drops and no task advances.
        if (taskNotStarted(true, 0)) {
            return;
        }

        int roll;
        // A single roll serves every chance below, so the drops are linked. Gold comes only when
        // the roll is above 30, so it never comes with a drop that needs a roll below 30. A roll
        // below 4 always also gives the drop for a roll below 5. A roll of exactly 30 gives none
        // of them.
        if ((roll = Util.random(100, true)) > 30) {
            drops.addElement(new Drop(0, 0, monster.getGold(),
                    monster.x, monster.y));
        }

        if (roll < 5) {
            drops.addElement(new Drop(1, 0, 1,
                    monster.x, monster.y));
        }

        if (roll < 4) {
            drops.addElement(new Drop(2, 0, 1,
                    monster.x, monster.y));
        }

        switch (monster.typeId) {
            case 200:
                if (roll < 30) {
                    drops.addElement(new Drop(3, 14, 1, monster.x,
                            monster.y));
                }

                return;
            case 201:
                return;
            case 202:
                if (roll < 30) {
                    drops.addElement(new Drop(3, 4, 1, monster.x,
                            monster.y));
                }

                if (roll < 5) {
                    drops.addElement(new Drop(3, 5, 1, monster.x,
                            monster.y));
                }

                return;
            case 203:
                if (roll < 30) {
                    drops.addElement(new Drop(3, 4, 1, monster.x,
                            monster.y));
                }

                return;
            case 204:
                return;
            case 205:
                return;
            case 206:
                if (roll < 30) {
                    drops.addElement(new Drop(3, 2, 1, monster.x,
                            monster.y));
                }

                // The byte counter is capped at 10. After that, each further kill made while
                // isTaskRunning(false, 3) holds calls finishTask again.
                if (isTaskRunning(false, 3)) {
                    if (wolfKillCount < 10) {
                        ++wolfKillCount;
                    }

                    if (wolfKillCount == 10) {
                        finishTask(false, 3);
                    }
                }

                return;
            case 207:
            case 214:
                return;
            case 208:
                if (roll < 30) {
                    drops.addElement(new Drop(3, 11, 1, monster.x,
                            monster.y));
                }

                // Same rule as task 3, here with demonKillCount for task 8.
                if (isTaskRunning(false, 8)) {
                    if (demonKillCount < 10) {
                        ++demonKillCount;
                    }

                    if (demonKillCount == 10) {
                        finishTask(false, 8);
                    }
                }

                return;
            // Types 209, 211 and 212 always produce drops 1 and 2 plus fixed gold (5000, 5000 and
            // 10000), whatever the roll.
            case 209:
                drops.addElement(new Drop(1, 1, 1, monster.x,
                        monster.y));
                drops.addElement(new Drop(2, 1, 1, monster.x,
                        monster.y));
                drops.addElement(new Drop(0, 0, 5000, monster.x,
                        monster.y));
                return;
            case 210:
                // The task 6 reward goes straight into the inventory rather than onto the ground.
                // It comes before the usual fixed drops.
                if (isTaskRunning(false, 6)) {
                    player.inventory.addItem(new Potion(7, 1));
                    finishTask(false, 6);
                    pushSideMessage("得到1个育母蜘蛛丝");
                }

                drops.addElement(new Drop(1, 1, 1, monster.x,
                        monster.y));
                drops.addElement(new Drop(2, 0, 1, monster.x,
                        monster.y));
                drops.addElement(new Drop(0, 0, 1000,
                        monster.x, monster.y));
                return;
            case 211:
                drops.addElement(new Drop(1, 1, 1, monster.x,
                        monster.y));
                drops.addElement(new Drop(2, 1, 1, monster.x,
                        monster.y));
                drops.addElement(new Drop(0, 0, 5000, monster.x,
                        monster.y));
                return;
            case 212:
                drops.addElement(new Drop(1, 1, 1, monster.x,
                        monster.y));
                drops.addElement(new Drop(2, 1, 1, monster.x,
                        monster.y));
                drops.addElement(new Drop(0, 0, 10000, monster.x,
                        monster.y));
                return;
            case 213:
                return;
            case 215:
                // The two ranges exclude each other: a roll below 30 gives item 9, and a roll from
                // 30 to 59 gives item 12.
                if (roll < 30) {
                    drops.addElement(new Drop(3, 9, 1, monster.x,
                            monster.y));
                    return;
                }

                if (roll < 60) {
                    drops.addElement(new Drop(3, 12, 1, monster.x,
                            monster.y));
                    return;
                }
                break;
            case 216:
                if (roll < 30) {
                    drops.addElement(new Drop(3, 6, 1, monster.x,
                            monster.y));
                    return;
                }
                break;
            case 217:
                return;
            case 218:
                if (roll < 30) {
                    drops.addElement(new Drop(3, 8, 1, monster.x,
                            monster.y));
                    return;
                }
                break;
            case 219:
                if (roll < 30) {
                    drops.addElement(new Drop(3, 15, 1, monster.x,
                            monster.y));
                }
        }
    }

    /**
     * 进入游戏画面
     */
    public final void showDeathScreen() {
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
    private void drawUnfoldingText(Graphics graphics) {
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

            if (this.gamePhase == 2) {
                this.resumeRequested = true;
            }
        }

    }

    /**
     * 按键时直接显示完当前行
     */
    private void skipText() {
        // Completes the current line at once; the next line still reveals gradually from width 0.
        if (Resources.isFirePressed(true)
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
    private void drawRevivePrompt(Graphics graphics) {
        // The panel is 4 font heights tall and centred on y 120. With a font height of 16, top is
        // 88 and the panel spans 88 to 152.
        Util.resetClip(graphics, 320, 240);
        int top = 120 - this.fontHeight - this.fontHeight;
        Util.drawPanel(graphics, 0, top, 320,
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
    private byte selectedEquipSlot() {
        // Maps each equipment cell to a slot: cell 0→slot 2, 1→1, 2→4, 3→0, 4→3, 5→5, and any
        // other value gives -1. It must stay the exact inverse of the slot-to-cell switch in
        // drawEquipIcons, or the cursor and the drawn icons will refer to different slots.
        return (byte) (this.equipCell == 0 ? 2
                : (this.equipCell == 1 ? 1
                : (this.equipCell == 2 ? 4
                : (this.equipCell == 3 ? 0
                : (this.equipCell == 4 ? 3
                : (this.equipCell == 5 ? 5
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
            // Maps each slot to its cell and is the inverse of selectedEquipSlot. For example,
            // slot 0 is drawn in cell 3 because selectedEquipSlot maps cell 3 to slot 0.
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
        Util.resetClip(graphics, 320, 240);
        this.drawBattleInfo(graphics);
        int size = this.player.inventory.items.size();
        int first;
        // Also returns when the inventory is empty, since size - 1 is then -1.
        if ((first = this.rowNum * 20) > size - 1) {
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
            if (index < this.player.inventory.items.size()) {
                Goods entry = (Goods) this.player.inventory.items
                        .elementAt(index);
                int icon;
                switch (entry.kind) {
                    // continue skips the count that is drawn after the switch. Kinds 1 to 3 and
                    // unknown kinds break to it, so an unknown kind gets a count but no icon.
                    case 0:
                        icon = ((EquipItem) entry).def.iconIndex;
                        this.drawClipped(graphics, this.equipImage,
                                x, y, icon << 4, 0, 16, 16);
                        continue;
                    case 1:
                        icon = ((Material) entry).getIconIndex();
                        this.drawClipped(graphics, this.itemIcons,
                                x, y, icon << 4, 0, 16, 16);
                        break;
                    case 2:
                        icon = ((StoneStack) entry).getIconIndex();
                        this.drawClipped(graphics,
                                this.accessoryIcons, x, y, icon << 4, 0,
                                16, 16);
                        break;
                    case 3:
                        icon = ((Item) entry).def.iconIndex;
                        this.drawClipped(graphics, this.player.itemIcons,
                                x, y, icon << 4, 0, 16, 16);
                        break;
                    case 4:
                        Potion potion = (Potion) entry;
                        switch (potion.id) {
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
                                this.taskIcon, x, y, icon << 4, 0, 16,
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
        Util.resetClip(graphics, 320, 240);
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
     * 绘制底部一行装备图标（最多 6 个，从 listScroll 开始）
     *
     * @param graphics
     */
    private void drawItemRow(Graphics graphics) {
        // listSize is overwritten with the item count on every draw.
        this.listSize = this.items.size();
        if (this.listSize == 0) {
            return;
        }

        int left = this.originX + 21;
        int top = this.originY + 165;
        int end;
        // With 6 or more items, listScroll must be at most size - 6, or elementAt throws. With
        // fewer than 6 items the row ends at the last item, so a non-zero listScroll shows fewer
        // icons.
        if (this.listSize < 6) {
            end = this.listSize;
        } else {
            end = this.listScroll + 6;
        }

        for (int index = this.listScroll; index < end; ++index) {
            int x = left + 24 * (index - this.listScroll);
            // Every element of items must be an EquipItem.
            EquipItem item = (EquipItem) this.items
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
        // cell of the page. For example, with rowNum 1, listIndex 3 and 22 items, 23 > 21 gives
        // true. An empty list always gives true.
        if (this.listIndex > 0 && this.listIndex % 20 == 0) {
            return true;
        } else {
            if (fromItems) {
                if (this.rowNum * 20 + this.listIndex > this.items.size() - 1) {
                    return true;
                }
            } else if (this.rowNum * 20 + this.listIndex > this.player.inventory.items.size() - 1) {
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
            if (this.rowNum * 20 > this.player.inventory.items
                    .size() - 1) {
                return true;
            }
        } else if (this.rowNum * 20 > this.items.size() - 1) {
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
        Util.resetClip(g, 320, 240);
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
                // `itemTypes`, and 9 is the extra top item. Up moves back one row and is undone
                // if it would go below 0.
                if (this.detailMode) {
                    this.shopCursor -= 4;
                    if (this.shopCursor < 0) {
                        this.shopCursor += 4;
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
                    this.shopCursor = this.shopCursor + 4;
                    if (this.shopCursor >= 10) {
                        this.shopCursor -= 4;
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
                if (this.detailMode && this.shopCursor % 4 != 0) {
                    --this.shopCursor;
                    this.updateDescription();
                    return;
                }
            }
            else if (Resources.isRightPressed()) {
                if (this.detailMode) {
                    ++this.shopCursor;
                    //检查游标索引
                    if (this.shopCursor%4 != 0 && shopCursor<=9) {
                        this.updateDescription();
                        return;
                    }
                    --this.shopCursor;
                    return;
                }
            }
            else if (Resources.isConfirmPressed()) {
                if (this.detailMode) {
                    switch (this.menuIndex) {
                        case 0: {
                            this.dialogOpen = true;
                            this.buttonCursor = 0;
                            // Index 9 has no `itemTypes` entry, so its price is fixed at 10000,
                            // the same value `updateDescription` shows.
                            if (this.shopCursor < 9) {
                                this.currentStone = null;
                                this.currentStone = itemTypes[this.shopCursor];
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

                            this.buttonWidth = this.font.stringWidth(this.buttonLabels[0]) + 3 + 3;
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
                            this.shopCursor = 0;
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
        else if (Resources.isConfirmPressed()) {
            this.dialogOpen = false;
            // Only the first button buys. Fire always closes the dialog, whichever button is
            // selected.
            if (this.buttonCursor == 0 && this.buyCount > 0) {
                final int n;
                if (this.player.inventory.money >= (n = this.unitPrice * this.buyCount)) {
                    // Money is deducted only after the inventory accepts the items. If `addItems`
                    // returns false, nothing is charged. Cell 9 sells the stone of kind 1.
                    if (this.shopCursor < 9 ? this.player.inventory.addItems(this.currentStone, this.buyCount) : this.player.inventory.addItem(new StoneStack(1, this.buyCount))) {
                        this.player.inventory.addMoney(0 - n);
                        if (this.shopCursor < 9) {
                            this.adjustStock(this.currentStone, this.buyCount, true);
                        }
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
        this.callback.show();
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
                this.player.inventory.addItem(new Material(2, 4, 1));
                this.player.inventory.addItem(new StoneStack(1, 1));
                return;
            }
            case 3: {
                this.player.inventory.addMoney(20000);
                this.player.inventory.addItem(new Material(2, 4, 1));
                return;
            }
            case 4: {
                this.player.inventory.addItem(new Material(2, 4, 3));
                this.player.inventory.addItem(new StoneStack(1, 1));
                return;
            }
            case 5: {
                this.player.attack += 10;
                this.player.inventory.addItem(new Material(2, 4, 1));
                this.player.inventory.addItem(new StoneStack(1, 1));
                break;
            }
            default: {
            }
        }
    }

    private void drawShop(final Graphics graphics) {
        Util.resetClip(graphics, 320, 240);
        Util.drawPanel(graphics, 72, 20, 176, 208);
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

        this.digitRenderer.drawFrame(g, 24, 154, 120);

        Util.resetClip(g, 320, 240);

        int ox = this.originX+32;
        int oy = this.originY+52;
        // The grid is 4 columns, 32 px apart, with rows 25 px apart. Each icon is a 16x16 cell
        // picked from the strip at x = `iconIndex` * 16.
        for (int i=0;i<9;i++){
            this.drawClipped(g, this.player.itemIcons, ox+ (i%4<<5), oy+ 25*(i>>2), itemTypes[i].iconIndex<<4, 0, 16, 16);
        }
        //多出的一格代表顶级装备
        this.drawClipped(g, this.accessoryIcons, ox+32, oy+50, StoneStack.iconOf(1) << 4, 0, 16, 16);
        this.drawMoney(g, 160, this.originY + 174);
        if (this.tooltip != null) {
            this.tooltip.draw(g, this.popupX, this.popupY);
        }

        Util.resetClip(g, 320, 240);

        //绘制光标
        g.drawImage(this.cursorImage, ox+ (this.shopCursor%4<<5) - 5, oy+this.shopCursor/4*25- 5, 0);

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
            this.drawPanel(g, boxX, boxY, boxWidth, lineHeight << 1);
            g.setClip(boxX, boxY, boxWidth, lineHeight << 1);
            final int textY = boxY + (lineHeight - this.font.getHeight() >> 1);
            Util.drawText(g, totalText, totalX, textY, 15460705, 0);
            Util.drawText(g, countText, countX, textY + lineHeight, -1, -1);
            // Button width comes from `buttonWidth`, which `handleInput` sets to the first label's
            // width plus 6 px of padding.
            this.drawTipBox(g, this.buttonWidth + 16, lineHeight, 320 - this.buttonWidth - 10 >> 1, boxY + (lineHeight << 1) + 5, this.buttonCursor, 16711680, -1, -1);
            // The arrow x offsets cycle through 0 to 2 px with `Util.frameCount`, so both arrows
            // beside the count move each frame.
            Util.drawRegion(g, this.buttonImages[0], 0, 0, this.buttonImages[0].getWidth(), this.buttonImages[0].getHeight(), 2, (320 + this.font.stringWidth(countText) >> 1) + 3 + Util.frameCount % 3, textY + lineHeight + 7);
            Util.drawRegion(g, this.buttonImages[0], 0, 0, this.buttonImages[0].getWidth(), this.buttonImages[0].getHeight(), 0, countX - this.buttonImages[0].getWidth() - 3 - Util.frameCount % 3, textY + lineHeight + 7);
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
            Util.drawPanel(g, startX, startY + rowGap * i, cellW, rowH);
            g.setColor(this.menuIndex == i ? 0x37B5E9 : 0xFFFFFF);
            g.drawString(this.shopItemNames[i], 160, startY + rowGap * i + 2, 17);
        }

        g.setColor(0xFFFFFF);
        g.drawString("\u786e\u5b9a", 0, 237, 36);
        g.drawString("\u8fd4\u56de", 320, 237, 40);
    }

    private void updateDescription() {
        this.popupWidth = 136;
        this.popupHeight = 40;
        this.popupX = this.originX + 24;
        this.popupY = this.originY + 110 + 16;
        String details;
        // The tooltip is rebuilt on every cursor move. Index 9 uses `StoneStack` entry 1 and the fixed
        // 10000 price.
        if (this.shopCursor < 9) {
            this.currentStone = null;
            this.currentStone = GameCanvas.itemTypes[this.shopCursor];
            this.itemName = this.currentStone.getName();
            details = new StringBuffer().append(this.currentStone.description).append("\n").append("\u4ef7\u683c:").append(this.currentStone.price).toString();
        }else{
            //顶级装备
            this.itemName = StoneStack.names[1];
            details = new StringBuffer().append(StoneStack.descriptions[1]).append("\n").append("\u4ef7\u683c:").append(10000).toString();
        }
        this.tooltip = new TextBox(new StringBuffer().append(this.itemName).append("\n").append(details).toString(), this.popupWidth, this.popupHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
    }

    public final byte getScreenState() {
        return this.screenState;
    }

    public final int getLoadingProgress() {
        return this.loadProgress;
    }

    /**
     * Returns the value before incrementing.
     */
    public final int advanceLoadingProgress() {
        return this.loadProgress++;
    }

    static boolean isBusy(final GameCanvas gameCanvas) {
        return gameCanvas.busy;
    }

    public final void setExitRequested2(boolean value) {
        exitRequested2 = value;
    }

    /** Passes any throwable on unchecked, so callers need no throws clause. */
    private static RuntimeException rethrow(Throwable thrown) {
        return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
    }

    /** State 21 (full-screen minimap): any key returns to play. */
    private void handleMinimapKey() {
        if (Resources.anyKeyPressed()) {
            minimapShown = false;
            screenState = 12;
        }
    }

    /** State 22 (revive prompt): confirm revives (5000 money once the shop is bought), key 10 returns to the title. */
    private void handleReviveKey() {
        if (Resources.isConfirmPressed()) {
            if (cheatEnabled) {
                if (this.player.inventory.money >= 5000) {
                    this.player.inventory.addMoney(-5000);
                    this.active = false;
                    this.player.revive();
                    this.screenState = 12;
                } else {
                    this.queueMessage("\u91d1\u94b1\u4e0d\u8db3", 0, (byte) 1);
                    this.confirmPending = true;
                }
            } else {
                this.active = false;
                this.player.revive();
                this.screenState = 12;
            }
        } else if (Resources.isKeyPressed(10, true)) {
            this.player.reset();
            Resources.clearKeys();
            this.releaseResources();
            this.loadMenuImages();
            this.animFrame = ((this.titleMenuIndex = 1) + 1) * 5 - 1;
        }
    }
}
