package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Callback, Runnable
{
	public static GameCanvas instance;
	private Thread mainThread;
	/**
	 * Field initialisers run in declaration order before the constructor body, so FONT must stay
	 * above every field that measures with it.
	 */
	private final Font FONT = Platform.font;
	private final int FONT_HEIGHT = this.FONT.getHeight();
	/**
	 * Width measured from a CJK glyph, for laying out the Chinese text used throughout.
	 */
	private final int CHINESE_CHAR_WIDTH = this.FONT.charWidth('你');
	private byte screenState;
	private byte lastScreenState;
	private Board panel;
	private int frameCounter;
	private Image backgroundImage;
	private byte levelIndex;
	private Image background;
	private Image bgImage;
	private static ImageCache musicPlayer;
	private String coverMusicPath = "/cover.mid";
	private byte volumeIndex;
	/**
	 * Indexed by volumeIndex; index 0 gives volume 0, which hideNotify treats as music off.
	 */
	private final byte[] VOLME_VALUES = new byte[] {0, 25, 50, 75, 100};
	private final String[] VOLUME_TEXT = new String[] {"音量设置", "开", "关"};
	private MessagePanel activeLayer;
	private int selectedIndex;
	private final String[] saveSlotNames = new String[] {"自动存档", "玩家存档", "玩家存档"};
	/**
	 * Parallel to saveSlotNames and archiveKeys: index 0 is the auto-save slot, 1 and 2 the player
	 * slots.
	 */
	private String[] archiveNames = new String[] {"", "", ""};
	private int[] archiveSlots = new int[] {-1, -1, -1};
	private String[] archiveKeys = new String[] {"zsdhhAuto", "zsdhh0", "zsdhh1"};
	private Image panelImage;
	private Image iconImage;
	private boolean needsRedraw;
	private boolean dragging;
	private int counter;
	private int clipX = 0;
	private int clipY = 0;
	private boolean active;
	private Level map;
	private int cameraX;
	private int cameraY;
	private int[] minimapData;
	private int cursorX;
	private int scrollOffset2;
	private boolean busy2;
	private DataStore scriptRunner;
	private String caption;
	private String currentScript;
	byte action;
	private byte cameraMode;
	private int cameraStepX;
	private int cameraStepY;
	private int offsetX;
	private int activeTowerIndex;
	private int cameraX2;
	private int cameraY2;
	private int mapWidthPx;
	private int funds;
	private boolean paused;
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
	private int enemyDamage;
	private int enemyPower;
	private int lineHeight2 = this.FONT.getHeight();
	private int barX = 262;
	private int dialogOffset;
	private byte effectState;
	private MessagePanel currentMessage;
	private Vector messageQueue = new Vector();
	private Vector messageModes = new Vector();
	private Vector messageDelays = new Vector();
	private long effectDuration;
	private long effectElapsed;
	private byte messageTimer;
	private final int lineHeight = this.FONT.getHeight() + 10;
	private int fadeTicks;
	private int messageScroll;
	private String currentText;
	private Vector textQueue = new Vector(10);
	private MessagePanel[] sideSprites = new MessagePanel[3];
	private int[][] cooldowns = new int[2][3];
	private int hudY = 35;
	private String[] textLines;
	private int pageIndex = 0;
	private int itemIndex = 0;
	private boolean textCentered;
	private Vector mapScripts = new Vector(5);
	private int hudX;
	private int hudOffset;
	private MessagePanel scrollBox;
	private String title;
	private Image nameImage;
	private Actor actor;
	private String inputName;
	private int cursorIndex;
	private int cursorY;
	private int liftTimer;
	private int pageWidth;
	private static String picPath = "/pic/";
	private static String actionPath = "/action/";
	public static Image cachedImageA;
	public static Image cachedImageB;
	public static Image baojiImage;
	public static Board attackAnim;
	private int pageHeight;
	private int colOffset;
	private int gridY;
	private byte mainMenuIndex;
	private byte rowIndex;
	private byte attributeType;
	private byte cellIndex2;
	private int listIndex;
	private boolean inDetail;
	private int extraCount;
	private int loadingStep;
	private byte gridIndex;
	private int columnIndex;
	private byte moveState;
	private int playerBoundsX;
	private int buttonCursor;
	private int cursorIndex2;
	private int tabIndex;
	private byte TAB_MAIN = 0;
	private byte TAB_ITEM = 1;
	private byte TAB_EXTRA = 2;
	private int popupX;
	private int popupY;
	private int popupWidth;
	private int popupHeight;
	private Image[] buttonImages;
	private boolean active2;
	private boolean dialogOpen;
	private boolean dropPending;
	private Image equipImage;
	private Image hudImage;
	private Image countDigitsImage;
	private Image comboImage;
	private static Image[] digitImages;
	private Board digitRenderer;
	private byte subState;
	private String itemName;
	private MessagePanel tooltip;
	private Mission[] tasks;
	private int activeTaskCount;
	private final int originX;
	private final int originY;
	private final int screenWidth;
	private final int screenHeight;
	private int actorY;
	private String[] buttonLabels = new String[] {"", "", "", ""};
	private byte buttonCount;
	private Vector items;
	private byte dropCount;
	private boolean sellMode;
	private int unitPrice;
	static ItemDef[] effects;
	private static BaseItem[] itemDefs;
	private static Skill[] sortItems;
	static MonsterDef[] bagSlots;
	static Effect[] equipSlots;
	private Vector activeTasks = new Vector(100, 20);
	private Vector effectList = new Vector(20, 5);
	public Vector actorList = new Vector(10, 2);
	private Vector delayedSprites = new Vector(5, 1);
	private Vector eventList = new Vector(5, 1);
	private Vector dialogList = new Vector(10, 5);
	private Vector particles = new Vector(5, 1);
	private int lastRecordId;
	private byte shakeOffset;
	public Player player;
	public boolean hasSkill;
	private boolean actionTaken;
	private boolean actionPending;
	private boolean busy3;
	public boolean vibrateEnabled;
	private boolean pathFound;
	private boolean paused2;
	private Vector eventQueue;
	public static Board expressionPanel;
	/**
	 * Colour strings are six hex RGB digits with no leading '#'.
	 */
	public static final String[] QUALITY_COLORS = new String[] {"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
	private boolean gameStarted;
	public boolean exitRequested;
	private static final String[] attributeNames = new String[] {"生命", "魔法", "耐力", "力量", "智慧", "敏捷", "命中", "暴击", "闪躲"};
	static final String[] eventKeys = new String[] {"event", "stageID"};
	private Image coinImage;
	private Image bgImage2;
	private Image hpBar;
	private Image mpBar;
	private Image expBar;
	private Image cursorImage2;
	private Image selectImage;
	private Image slotImage;
	private Image markImage;
	private Image shopBackground;
	private Image shopOverlay;
	private boolean soundMuted;
	private byte nextState;
	private boolean loading;
	private Image statusImage;
	private Thread loadingThread;
	private boolean busy;
	private Image logoImage;
	private int bindValue;
	/**
	 * One bit per entry of the outer dimension of neighborOffsets, highest bit first.
	 */
	private static final int[] dirBits = new int[] {8, 4, 2, 1};
	/**
	 * Shape is 4 x 2 x 4 {dx, dy} pairs; in each group of four, the first two offsets are one cell
	 * away and the last two are two cells away.
	 */
	private static final int[][][][] neighborOffsets = new int[][][][] {{{{-1, 0}, {-1, -1}, {-2, 0}, {-2, -1}}, {{1, 0}, {1, -1}, {2, 0}, {2, -1}}}, {{{-1, 0}, {-1, 1}, {-2, 0}, {-2, 1}}, {{1, 0}, {1, 1}, {2, 0}, {2, 1}}}, {{{0, -1}, {-1, -1}, {0, -2}, {-1, -2}}, {{0, 1}, {-1, 1}, {0, 2}, {-1, 2}}}, {{{0, -1}, {1, -1}, {0, -2}, {1, -2}}, {{0, 1}, {1, 1}, {0, 2}, {1, 2}}}};
	private boolean showWebLink;
	private boolean showHelp;
	private byte gridColumns;
	private byte gridRows;
	private int gridSize;
	private final int emptyLabelWidth = this.FONT.stringWidth("暂无存档");
	private int randomIndex;
	private final String[] tipTexts = new String[] {"关闭音乐可以效提高游戏速度。", "按*键可切换主角连击动作。", "按#键可切换快捷栏。", "平衡的加属性点，这样会提高你的生存能力。", "提高天赋等级会增加技能效果，同时魔法消耗也会增加。", "装备强化有失败几率，请小心使用。", "装备镶嵌后不可还原，请小心使用。", "主角属性点添加后不能修改。", "主角天赋技能属性等级提升后不能修改。"};
	private static String pendingText = null;
	private int[] gradientColors;
	private int gemBaseIndex;
	private int equipScroll;
	private boolean confirmFlag;
	private boolean confirmPending;
	private long flashTimer;
	private boolean confirmMode;
	private byte flagA;
	private byte demonKillCount;
	private Image tempImage;
	/**
	 * Six {x, y} pairs, one per cell.
	 */
	private final byte[][] cellOffsets = new byte[][] {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
	private int animFrame2;
	private int animSpeed;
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
	private MonsterDef currentGem;
	private Effect currentStone;
	private EquipItem currentEquip;
	private boolean buyFlag;
	private Vector candidates;
	private int[] candidateFilter = new int[20];
	private boolean buyMode;
	private int[] slotCounts = new int[2];
	private Image cursorImage;
	private Image particleImage;
	private Image particleImage2;
	private Image glowImage;
	private Image itemIcons;
	private Image accessoryIcons;
	private Image groundImage;
	private Image shadowImage;
	private int[][] actorEvents;
	private int eventCount;
	private int animFrame;
	private int attackPhase;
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
	private Handler callback;

	@SuppressWarnings("deprecation")
	public GameCanvas()
	{
		GameCanvas.instance = this;
		// The full logical screen is 320x240; the fixed 176x204 play area below is centred inside
		// it.
		Platform.setBounds(0, 0, 320, 240);
		this.screenState = 4;
		this.screenWidth = 176;
		this.screenHeight = 204;
		// Shift binds looser than minus, so this is (320 - 176) >> 1 = 72; originY works out to
		// (240 - 204) >> 1 = 18.
		this.originX = 320 - this.screenWidth >> 1;
		this.originY = 240 - this.screenHeight >> 1;
		this.initShade();
		this.groundImage = ImageLoader.load(new StringBuffer().append(GameCanvas.picPath).append("xitong.p").toString());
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
		this.attackPhase = 0; 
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
			this.callback = new Handler();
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
		// The loading flag makes this run only once. Repeated hide notifications return here
		// without overwriting nextState.
		if(this.loading)
		{
			return;
		}
		this.loading = true;
		// Music is stopped only when volume is non-zero, and the player reference is dropped.
		if(this.volumeIndex != 0 && GameCanvas.musicPlayer != null)
		{
			GameCanvas.musicPlayer.stop();
			GameCanvas.musicPlayer = null;
		}
		// After a hide, soundMuted is true exactly when vibrateEnabled is set. This re-enables key
		// input, which keyPressed blocks only for vibrateEnabled && !soundMuted.
		this.soundMuted = false;
		if(this.vibrateEnabled)
		{
			this.soundMuted = true;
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
		// Keys are ignored only while vibrateEnabled is set and soundMuted is clear.
		if (this.vibrateEnabled && !this.soundMuted) {
            return;
        }
        Platform.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) 
	{
        if (this.vibrateEnabled && !this.soundMuted) {
            return;
        }
        Platform.keyReleased(keyCode);
        // Key state is refreshed after the release is recorded so that it reflects the key going
        // up.
        Platform.updateKeyState();
    }



	
}
