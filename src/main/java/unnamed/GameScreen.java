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

/**
 * Full-screen 240x320 canvas that owns the game state and loop thread, and receives game events.
 * Only the most recently constructed screen is reachable through instance.
 */
public final class GameScreen extends FullCanvas implements GameListener, Runnable {

    /**
     * Assigned in the constructor.
     */
    public static GameScreen instance;
    private Thread gameThread;
    private final Font font = Resources.font;
    private final int fontHeight = font.getHeight();
    /**
     * Width of one full-width CJK glyph, used as the per-character width for layout.
     */
    private final int chineseCharWidth = font.charWidth('\u4f60');
    private byte state;
    private byte prevState;
    private Sprite menu_title;
    private int phaseStep;
    private Image background;
    private byte menuIndex;
    private Image volumeFullImage;
    private Image volumeEmptyImage;
    private Image avatarImage2;
    private static MusicPlayer musicPlayer;
    private String coverMusicPath = "/cover.mid";
    byte volumeIndex;
    /**
     * Volume percentages. volumeIndex 0 gives silence, which is also the index at which hideNotify
     * leaves music alone.
     */
    private final byte[] volumeLevels = {0, 25, 50, 75, 100};
    private final String[] volumeOptions = {"\u97f3\u91cf\u8bbe\u7f6e", "\u5f00", "\u5173"};
    private TextBox dialog;
    private int dialogIndex;
   private final String[] saveSlotNames = {"自动存档", "玩家存档", "玩家存档"};
    /**
     * saveSlotLabels, saveSlotInfo, saveSlotRoles and saveRecordNames run in parallel by index. Slot
     * 0 is the automatic save and slots 1 and 2 are player saves. A role of -1 marks an empty slot.
     */
    private final String[] saveSlotLabels = {"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};
    private String[] saveSlotInfo = {"", "", ""};
    private int[] saveSlotRoles = {-1, -1, -1};
    private String[] saveRecordNames = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private Image backImage;
    private Image frameImage;
    private boolean loaded;
    private boolean paused;
    private int loadingProgress;
    private int scrollX = 0;
    private int scrollY = 0;
    private boolean battleActive;
    private TileMap map;
    private int viewX;
    private int viewY;
    private int[] minimapPixels;
    private int minimapWidth;
    private int minimapHeight;
    private boolean isBossFight;
    private ScriptRunner commandQueue;
    private String archiveName;
    private String currentScript;
	private int wJump;
    byte mode;
    private byte moveMode;
    private int moveStepX;
    private int moveStepY;
    private int moveTargetX;
    private int moveTargetY;
    private int savedViewX;
    private int savedViewY;
    private int moveStepsDone;
    private int moveSteps;
    private boolean cameraLocked;
    private int pauseElapsed;
    private int pauseLength;
    private Actor[] actors;
    private int[] moveDirs;
    private int[] moveSpeeds;
    private int[] moveDistances;
    private int[] moveProgress;
    private boolean followPlayer;
    private boolean alerted;
    private boolean isInteracting;
    private String stageTitle;
   private int barMax;
    private int barValue;
    private int arrowX;
    private int barY = font.getHeight();
    private byte cursorRow;
    private int barWidth = 182;
    private int attackTimer;
    private byte mapType;
    private TextBox currentMessage;
    private Vector panelQueue = new Vector();
    private Vector panelStyles = new Vector();
    private Vector panelDurations = new Vector();
    private long panelDuration;
    private long panelElapsed;
    private byte dirty;
    private final int lineSpacing = font.getHeight() + 10;
    private int textOffsetX;
    private int textOffsetY;
    private String currentText;
    private Vector messageQueue = new Vector(10);
    private TextBox[] lineBoxes = new TextBox[3];
    /**
     * Two rows of three counters.
     */
    private int[][] lineStates = new int[2][3];

    private int listCursor;
    private String[] pageTexts;
    private int cursorPos = 0;
    private int pageIndex = 0;
    private boolean pageSelectorFocused;
    private Vector mapScripts = new Vector(5);
    private int lastTileX;
    private int lastTileY;
    private TextBox captionBox;
    private String caption;
    private Image buttonImage;
    private Image captionImage;
    private Actor focusActor;
    private String currentTitle;
    private int actionX;
    private int actionY;
	private int actionTimer;
    private byte pageTab;
    private int animSpeed;
    private int groupIndex;
	private byte shopSub;
    private static String picPath = "/pic/";
    private static String actionDir = "/action/";
    private static String cgDir = "/cg/";
    public static Image titleImage;
    public static Image iconSheet;
    public static Image baojiImage;
    public static Sprite attackScript;
    private int animStep;
    private int animLimit;
    private byte menuMode;
    private int animPhase;
    private int slotPage;
    private byte cursorStyle;
    private byte logoColumn;
    private byte logoRow;
    private byte cellIndex;
    private int rewardIndex;
    private int actionCursor;
    private byte btnMode;
    private int shopCursor;
    private byte dialogMode;
    private int shopMode;
	private byte shopModeItems = 1;
    private byte shopModeSell = 2;
    private int tipX;
    private int tipY;
    private int tipWidth;
    private int tipHeight;
	private boolean cursorVisible;
    private byte shopModeGear = 0;
    private int itemId;
    private int itemAmount;
    private Image[] arrowImages;
    private boolean menuOpen;
    private boolean closing;
    private Image portraitImage;
    private Image bannerImage;
    private Image digitSheet;
    private Image hudImage;
    private Image enemyImage;
    private static Image[] effectFrames;
    private Sprite bannerSprite;
    private byte subMode;
    private String itemName;
    private TextBox overlay;
    private Mission[] tasks;
    private int rewardCount;
    private final int originX;
    private final int originY;
    private final int panelWidth;
    private final int panelHeight;
    private int menuWidth;
    private String[] menuLabels = {"", "", "", ""};
    private byte buttonCount;
    private Vector bagItems;
    private byte slotColumn;
    private boolean craftMode;
    private int unitPrice;
    static RoleInfo[] gemDefs;
    private static TypeInfo[] typeInfos;
    private static SortInfo[] sortInfos;
    static ItemType[] gemItems;
    static Buff[] craftItems;
    /**
     * Initial capacity 100, growing by 20. The other vectors follow the same capacity, increment
     * pattern.
     */
    private Vector mapActors = new Vector(100, 20);
    private Vector activeEnemies = new Vector(20, 5);
    public Vector animations = new Vector(10, 2);
    private Vector bulletList = new Vector(5, 1);
    private Vector buyItems = new Vector(5, 1);
    private Vector dropList = new Vector(10, 5);
    private Vector drops = new Vector(5, 1);
    private int chapter;
    private byte slotRowOffset;
    public Player player;
    public boolean autoMoving;
    private boolean battleMode;
    private boolean dialogOpen;
    /**
     * Six-digit hex RGB strings with no prefix.
     */
    public static final String[] colorCodes = {"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
    private boolean busy;
    private boolean cutscene;
    private boolean findingPath;
    public boolean hasMessage;
    private boolean hasSaveFile;
    private boolean endLevel;
    private Vector timedItems;
    public static Sprite cursorSprite;
	private static final String[] statNames = { "生命", "魔法", "耐力", "力量", "智慧","敏捷", "命中", "暴击", "闪躲" };
    private boolean exitRequested;
    static final String[] eventKeys = {"event", "stageID"};
    private Image bgTile;
    private Image img_touxiang1;
    private Image img_touxiang2;
    private Image img_touxiang3;
    private Image img_touxiang4;
    private Image cursorImage;
    private Image img_liangkuang2;
    private Image img_liangkuang3;
    private Image backgroundImage;
    private Sprite sp_bj;
    private Image badgeImage;
    private Image img_guangxian;
    private boolean isIntro;
    private byte lastState;
    private boolean isHidden;
    private Sprite menu_qq;
    private Thread loadingThread;
    private boolean isLoopMusic;
    private Image img_beijingtu;
    private int buyCount;
    /**
     * One bit per direction, 8, 4, 2, 1, so a set of open directions fits in four bits.
     */
    private static final int[] dirBits = {8, 4, 2, 1};
    /**
     * Indexed [direction][side][step][dx, dy]: four directions, two sides each, four cell offsets
     * per side.
     */
    private static final int[][][][] neighborOffsets = {
            {{{-1, 0}, {-1, -1}, {-2, 0}, {-2, -1}}, {{1, 0}, {1, -1}, {2, 0}, {2, -1}}},
            {{{-1, 0}, {-1, 1}, {-2, 0}, {-2, 1}}, {{1, 0}, {1, 1}, {2, 0}, {2, 1}}},
            {{{0, -1}, {-1, -1}, {0, -2}, {-1, -2}}, {{0, 1}, {-1, 1}, {0, 2}, {-1, 2}}},
            {{{0, -1}, {1, -1}, {0, -2}, {1, -2}}, {{0, 1}, {1, 1}, {0, 2}, {1, 2}}}};
    private boolean confirmLink;
    private boolean confirmExit;
    private byte gridRows;
    private byte pathStep;
    private int gridSize;
    /**
     * As RGB these are white (-1 is 0xFFFFFFFF), 0xA0A0A0, 0x2B2B2B and black.
     */
    private final int[] flashColors = {-1, 10526880, 2829099, 0};
    private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private int animFrame;
   private int[] backgroundPixels;
    private int gearTier;
    private final String[] tips = {"\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u6548\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6\u3002",
            "\u6309*\u952e\u53ef\u5207\u6362\u4e3b\u89d2\u8fde\u51fb\u52a8\u4f5c\u3002",
            "\u6309#\u952e\u53ef\u5207\u6362\u5feb\u6377\u680f\u3002",
            "\u5e73\u8861\u7684\u52a0\u5c5e\u6027\u70b9\uff0c\u8fd9\u6837\u4f1a\u63d0\u9ad8\u4f60\u7684\u751f\u5b58\u80fd\u529b\u3002",
            "\u63d0\u9ad8\u5929\u8d4b\u7b49\u7ea7\u4f1a\u589e\u52a0\u6280\u80fd\u6548\u679c\uff0c\u540c\u65f6\u9b54\u6cd5\u6d88\u8017\u4e5f\u4f1a\u589e\u52a0\u3002",
            "\u88c5\u5907\u5f3a\u5316\u6709\u5931\u8d25\u51e0\u7387\uff0c\u8bf7\u5c0f\u5fc3\u4f7f\u7528\u3002",
            "\u88c5\u5907\u9576\u5d4c\u540e\u4e0d\u53ef\u8fd8\u539f\uff0c\u8bf7\u5c0f\u5fc3\u4f7f\u7528\u3002",
            "\u4e3b\u89d2\u5c5e\u6027\u70b9\u6dfb\u52a0\u540e\u4e0d\u80fd\u4fee\u6539\u3002",
            "\u4e3b\u89d2\u5929\u8d4b\u6280\u80fd\u5c5e\u6027\u7b49\u7ea7\u63d0\u5347\u540e\u4e0d\u80fd\u4fee\u6539\u3002"};
    private static String pendingMessage = null;
    private int[] pathCells;
    private int gemScrollRow;
    private int aniLocalY;
    private boolean captionCentered;
    private boolean levelInProgress;
    private boolean levelEnded;
    private long flashTimer;
    private boolean closed;
    private byte wolfKills;
    private byte demonKills;
    private Image unfinishedImage;
    /**
     * Six {x, y} pairs, one per slot.
     */
    private final byte[][] buttonPositions = {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
    private int bagCount;
    private int bagScrollStart;
	private boolean inDetail;
	private int detailMax;
    private int bonusPoints;
    private boolean detailMode;
    private Vector detailList;
    private int availableCount;
    private int quantity;
    private int actionRow;
    private int actionTick;
    private int animIndex;
    private int actionMode;
    private int upgradeFrameCounter;
    private int bonusRound;
    private int endDialogFrame;
    private boolean animating;
    private int descW;
    private Image img_gongji;
    private final String[][] comboMoves = {{"\u5de6\u5288\u65a9",
            "\u4ece\u53f3\u5411\u5de6\u5288\u654c\uff0c\u4f24\u5bb3\u4e2d\u7b49\uff0c\u970030\u63e1\u529b\u503c"},
            {"\u53f3\u5288\u65a9",
            "\u4ece\u5de6\u5411\u53f3\u5288\u654c\uff0c\u4f24\u5bb3\u4e2d\u7b49\uff0c\u970030\u63e1\u529b\u503c"},
            {"\u4e0b\u5288\u65a9",
            "\u4ece\u4e0a\u5411\u4e0b\u5288\u654c\uff0c\u4f24\u5bb3\u4e2d\u7b49\uff0c\u970030\u63e1\u529b\u503c"},
            {"\u6311\u523a",
            "\u523a\u5411\u654c\u4eba\u5934\u90e8\uff0c\u4f24\u5bb3\u8f83\u5c0f\uff0c\u970020\u63e1\u529b\u503c"},
            {"\u7a7f\u523a",
            "\u523a\u5411\u654c\u4eba\u4e0b\u8eab\uff0c\u4f24\u5bb3\u8f83\u5c0f\uff0c\u970020\u63e1\u529b\u503c"},
            {"\u65cb\u98ce\u65a9",
            "\u653b\u51fb\u56db\u5468\u654c\u4eba\uff0c\u4f24\u5bb3\u8f83\u9ad8\uff0c\u970040\u63e1\u529b\u503c"}};
    private int mapHeight;
    private int progressBarX;
    private int menuHintBarWidth;
    private ItemType selectedGear;
    private Buff selectedItem;
    private boolean gemListOpen;
    /**
     * Room for 20 counts. Indexes from 20 upward would throw.
     */
    private int[] gemCounts = new int[20];
    private EquipItem selectedEquip;
    private TileMap effectManager;
    private boolean stoneListOpen;
    private int[] stoneCounts = new int[2];
    private Image img_qian;
    private Image img_bao;
    private Image img_yingzi;
    private Image baoshiImage;
    private Image amuletIcon;
    private Image img_baoshi0;
    private Image footerImage;
    private Image panelBorder;
    private int[][] actorTargets;
    private int detailIndex;
    public static boolean snowing = false;
    public static boolean raining = false;
    private Marker[] markers;
    private Image img_buzhenguang;
    private Sprite hudPanel;
    Sprite daoguangSprite;
    private int optionY;
    private int menuPhase;
    private byte caidan_flag;
    private int cgStep;
    private int cgCounter;
    private Sprite cgSprite;
    private Sprite mapCache;
    private Image cgImage;
    private int killNumber;
    private Image cgFlashImage;
    public static int nextScene;
    private static boolean debugMode = false;
    public static byte savedLevel;
    static boolean itemUnlocked = false;
    private int finalScore;
    public static boolean exitRequested2 = false;
    /**
     * featureCosts and featureNames are parallel, with six entries each.
     */
    public static final byte[] featureCosts = {1, 13, 15, 6, 3, 3};
    private final String[] featureNames = {"\u968f\u8eab\u5546\u5e97", "\u53cc\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e94\u7ea7",
            "\u4ebf\u4e07\u5bcc\u7fc1", "\u5b9d\u77f3\u8ff7\u60c5", "\u6280\u80fd\u72c2\u4eba"};
    private boolean inShop;
    private ScreenCanvas audioController;
	private Thread thread;

	private int cursorY2;
	private int actionCol;
	private int actionSlot;
	private int selectedGem;
   private boolean isVictory;
   private byte   columns;
   private int actorTargetCount;
    private int lineDuration = 35;

    private boolean isBlinking;
    private boolean tipShown;

	public GameScreen() {
		GameScreen.instance = this;
        Resources.setBounds(0, 0, 240, 320);
        // State 4 is in force while the shadow and images load. It is replaced by 0 once loading
        // ends.
        this.state = 4;
        this.panelWidth = 176;
        this.panelHeight = 204;
        // Subtraction binds tighter than the shift, so this centres the panel: (240 - 176) >> 1 =
        // 32, and below (320 - 204) >> 1 = 58.
        this.originX = 240 - this.panelWidth >> 1;
        this.originY = 320 - this.panelHeight >> 1;
		this.initShadowBuffer();
		this.footerImage = Util.loadImage(picPath + "xitong.p");
		try {
			this.img_beijingtu = Image.createImage("/logo/qqlogo.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.state = 0;
		this.menuPhase = 0;
		// first record of the store holds: save present, item unlocked, saved level
		try {
			RecordStore recordStore;
            // The store is created if absent. A new, empty store leaves all three flags at false,
            // false, 0.
            if ((recordStore = RecordStore.openRecordStore("zsdhh_sms", true)).getNumRecords() == 0) {
                GameScreen.debugMode = false;
                GameScreen.itemUnlocked = false;
                GameScreen.savedLevel = 0;
				recordStore.closeRecordStore();
            } else {
                // Reads record id 1 only. Its fields are read in the order boolean, boolean, byte,
                // so any writer must use that same order.
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream byteArr = new ByteArrayInputStream(data);
                DataInputStream dataInputStr;
				GameScreen.debugMode = (dataInputStr = new DataInputStream(byteArr)).readBoolean();
                GameScreen.itemUnlocked = dataInputStr.readBoolean();
                GameScreen.savedLevel = dataInputStr.readByte();
                dataInputStr.close();
                byteArr.close();
				recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println(e);
        }

		if (this.audioController == null) {
            this.audioController = new ScreenCanvas();
        }

		System.getProperty("microedition.jtwi.version");
	}

	// draws the lower half of the system image in the bottom right corner
	private final void drawLogo(final Graphics g) {
        final int logoWidth = this.footerImage.getWidth();
        // Only the lower half of the image is drawn. For an image 40 pixels high, source rows 20
        // to 39 land at y = 300.
        final int sourceHeight = this.footerImage.getHeight() >> 1;
        drawClipped(g, this.footerImage, 240 - logoWidth, 320 - sourceHeight, 0, sourceHeight, logoWidth, sourceHeight);
    }

	public final void hideNotify() {
        // The isHidden guard makes repeated hide calls do their work once. showNotify does not
        // clear the flag.
        if (!this.isHidden) {
            this.isHidden = true;
            // Music is stopped only at a non-zero volume index. The player is dropped, so a new
            // one has to be created before music can play again.
            if (this.volumeIndex != 0 && musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer = null;
            }
            this.isIntro = false;
            // A pending message sets isIntro, which keeps key input flowing to the engine while
            // hidden.
            if (this.hasMessage) {
                this.isIntro = true;
            }
            // State 9 is never saved as the state to return to. It is recorded as -1 instead.
            if (this.state != 9) {
                this.lastState = this.state;
            } else {
                this.lastState = -1;
            }
		}
    }

	protected final void showNotify() {
    }

	protected final void keyPressed(final int keyCode) {
        // While a message is showing and isIntro is false, key presses are dropped entirely.
        if (!this.hasMessage || this.isIntro) {
            Resources.keyPressed(keyCode);
        }
    }

	protected final void keyReleased(final int keyCode) {
        if (!this.hasMessage || this.isIntro) {
            // Releasing any key also clears the engine's key-hold tracking.
            Resources.keyReleased(keyCode);
            Resources.resetKeyHold();
        }
    }

	protected final void paint(Graphics g) {

		// 闪屏
		if (flashTimer > 0L) {
			--flashTimer;
			// flashTimer is decremented before the parity test. A timer of 4 therefore paints red,
			// white, red, white over four paints. Returning here skips every other layer until it
			// reaches 0.
			if ((flashTimer & 1L) == 0L) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0xFF0000);
			}
			// The screen is fixed at 240x320 throughout this class.
			g.fillRect(0, 0, 240, 320);
			return;
		}

		g.setFont(font);

		// 暂停画面
		if (isHidden) {
			Resources.clearScreen(g, 0);
			Resources.resetClip(g);
			Util.drawCenteredText(g, "暂停", 240, 160, -1, font);
			drawLogo(g);
			return;
		}

		Resources.resetClip(g);

		// 根据当前不同的状态使用不同画法
		switch (state) {
		case 0: { // 封面背景
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (img_beijingtu != null)
				g.drawImage(img_beijingtu, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		}
			break;

		case 1:
		case 2: {

			// The menu background is repainted only when coming from state 5. Otherwise whatever
			// the previous frame left stays under the dialog frame.
			if (prevState == 5) {
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			Util.drawFrame(g, originX, originY, panelWidth, 208, true, 0);
			drawLogo(g);
			dialog.draw(g, originX + 10, originY + 20);
		}
			break;

		case 3:
			if (prevState == 5)
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawVolumeMenu(g);
			break;

		case 4: { // 是否开启音乐
			String hint = "开启音乐？";
			Resources.clearScreen(g, 0);
			g.setColor(0xFFFFFF);

			g.drawString(hint, (240 - font.stringWidth(hint)) >> 1, 128, Graphics.TOP | Graphics.LEFT);

			g.drawString("是", 5, 320 - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
			g.drawString("否", 240 - font.stringWidth("否") - 5, 320 - font.getHeight() - 5,
					Graphics.TOP | Graphics.LEFT);
		}
			break;

		case 5: { // 开始游戏的界面
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);

			if (confirmExit) {
				g.drawString("是否退出游戏", 120, 160, Graphics.TOP | Graphics.HCENTER);
				g.drawString("确定", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("取消", 240, 318, Graphics.RIGHT | Graphics.BOTTOM);
				// This break leaves the whole state switch, not only this case. The menu
				// background is skipped, but the memory and overlay drawing at the end still run.
				break;
			}

			// 连接QQ游戏中心
			if (confirmLink) {
				g.drawString("连接QQ游戏中心", 120, 160, Graphics.TOP | Graphics.HCENTER);
				g.drawString("会关闭游戏？", 120, 160 + fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
				g.drawString("确定", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("取消", 240, 318, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			}

			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (menu_qq != null) {
				menu_qq.drawAnimation(g, 0, Util.frameCount, 120, 160);
			}
			int frame;
			switch (menuPhase) {
			case 0:
				// The prompt is visible on 6 of every 16 ticks.
				if ((Util.frameCount & 15) < 6) {
					Util.drawCenteredText(g, "按任意键继续", 240, 290, -1, font);
				}
				menu_title.drawAnimation(g, 0, Util.frameCount, 120, 150);
				break;

			case 1: // 标题动画显示
				// The title moves up 8 px per phaseStep step, so phaseStep 5 puts it at y 110.
				menu_title.drawAnimation(g, 0, Util.frameCount, 120, 150 - (phaseStep << 3));
				break;

			case 2: // 选项旋转出来
				menu_title.drawAnimation(g, 1, Util.frameCount, 120, 160);
				// phaseStep must stay within layer 2's frame count.
				menu_title.drawFrame(g, menu_title.animations[2].frameIds[phaseStep], 120, 160, false);
				break;

			case 3: // 闪亮
				menu_title.drawAnimation(g, 1, Util.frameCount, 120, 160);
				menu_title.drawFrame(g, 27, 120, 160);
				menu_title.drawFrame(g, menu_title.animations[3].frameIds[phaseStep], 120, 160, false);
				break;

			case 4: // 选项选中状态
				menu_title.drawAnimation(g, 1, Util.frameCount, 120, 160);
				// Each option row is 21 px below the previous one.
				menu_title.drawAnimation(g, 4, Util.frameCount, 120, 160 + (menuIndex * 21));
				// optionY advances one frame per paint until it reaches the last frame for this
				// option, (menuIndex + 1) * 5 - 1. For menuIndex 2 that is frame 14. When the cursor
				// moves up, optionY is already past the new target, so the frame snaps straight to
				// it.
				if (optionY < ((menuIndex + 1) * 5 - 1)) {
					frame = optionY++;
				} else {
					frame = (menuIndex + 1) * 5 - 1;
				}
				menu_title.drawFrame(g, menu_title.animations[5].frameIds[frame], 120, 160, false);
				break;
			}
		}
			break;

		case 6: { // 开场动画
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			switch (cgStep) {
			case 0:
				if (background != null) {
					g.drawImage(background, 0, 0, 0);
				}
				break;

			case 1:
				g.drawImage(background, 0, 0, 0);
				// The image slides up from the bottom edge and reaches the top when cgCounter is
				// 320.
				g.drawImage(cgImage, 0, 320 - cgCounter, 0);
				break;

			case 2:
				g.drawImage(background, 0, 0, 0);
				g.drawImage(cgImage, 0, 0, 0);
				break;

			case 3:
				if (cgSprite != null) {
					cgSprite.drawAnimation(g, 0, cgCounter, 120, 308);
				}
				break;

			case 4:
				if (cgSprite != null) {
					if (cgCounter > 21) {
						Util.resetClip(g, 240, 320);
						if (cgCounter >= 29) {
							// Only reached for cgCounter 29 to 32, which maps to indices 3 down to
							// 0. So 29 paints black and 32 paints -1, which setColor reads as
							// white. A cgCounter above 32 would give a negative index and throw.
							g.setColor(flashColors[32 - cgCounter]);
							g.fillRect(0, 0, 240, 320);
						} else {
							g.drawImage(cgFlashImage, 0, 0, 0);
						}
					} else {
						cgSprite.drawAnimation(g, 1, cgCounter > 21 ? 21 : cgCounter, 120, 320);
					}
				}
				break;

			case 5:
				if (background != null) {
					g.drawImage(background, 0, 0, 0);
				}
				if (cgImage != null) {
					g.drawImage(cgImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
				}
				break;

			case 6:
				if (background != null) {
					g.drawImage(background, 0, 0, 0);
				}
				if (cgImage != null) {
					g.drawImage(cgImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
				}
				Util.resetClip(g, 240, 320);
				if (cgCounter < 3) {
					Util.drawCenteredText(g, "按任意键继续", 240, 290, -1, font);
				}
				break;
			}
		}
			break;

		case 7:
		case 8: {
			if (prevState == 5) {
				if (background != null) {
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else if (prevState == 18) {
				renderScene(g);
			}
			drawSaveSlots(g);
		}
			break;

		case 9:
			drawLoading(g);
			break;

		case 10:
			renderScene(g);
			drawScanlines(g);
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
			renderScene(g);
			// These states draw the map first and then an overlay. States 17 and 19 redraw the
			// page named by prevState underneath, and 19 has no page for prevState 27.
			if (state == 18) {
				paintPage(g);
			} else if (state == 15) {
				paintCraft(g);
			} else if (state == 14) {
				drawPopup(g);
			} else if (state == 17) {
				if (prevState == 18) {
					paintPage(g);
				} else if (prevState == 15) {
					paintCraft(g);
				} else if (prevState == 25) {
					renderDetail(g);
				} else if (prevState == 26) {
					renderList(g);
				} else if (prevState == 27) {
					drawMainMenu(g);
				}
				drawTitleMenu(g);
			} else if (state == 22) {
				drawReviveMenu(g);
			} else if (state == 19) {
				if (prevState == 18) {
					paintPage(g);
				} else if (prevState == 15) {
					paintCraft(g);
				} else if (prevState == 25) {
					renderDetail(g);
				} else if (prevState == 26) {
					renderList(g);
				}
			} else if (state == 25) {
				renderDetail(g);
			} else if (state == 26) {
				renderList(g);
			} else if (state == 27) {
				drawMainMenu(g);
			}
			break;

		case 21:
			drawMinimap(g);
			break;

		case 23:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (unfinishedImage != null)
				g.drawImage(unfinishedImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			if (caidan_flag >= 10)
				Util.drawCenteredText(g, "任意键继续", 240, 280, -1, font);
			break;

		case 24:
			drawDialog(g);
			break;

		}

		drawMemory(g);
		Util.resetClip(g, 240, 320);
		// sp_bj is created only in loadGameImages, which must have run before a map with viewY > 0
		// and an initialized player exist.
		if (map != null && map.viewY > 0 && player.initialized) {
			sp_bj.drawFrame(g, 0, 120, 160);
		}
	}

	// 调试用：显示可用内存（画在屏幕外）
	private static void drawMemory(Graphics g) {
		// y = -50 lies above the screen, so this string is never visible.
		g.drawString("可用内存：" + Runtime.getRuntime().freeMemory(), 0, -50, 0);
	}

	// 进入开场动画
	private void showMenu() {

		// 加载背景
		if (background == null) {
			background = Util.loadImage(picPath + "menu.p");
		}

		cgStep = 0;
		// State 6 is the intro animation, and cgStep 0 is its first stage.
		state = 6;
	}

	// 开始菜单素材加载
	private void loadStartImages() {

		// 4 is the final frame for option 0, so the first option shows at rest instead of
		// replaying its animation.
		optionY = 4;
		// Arriving from the intro (state 6) starts the title animation at phase 1. Any other entry
		// starts the music and opens straight at option selection (phase 4).
		if (prevState != 6) {
			if (musicPlayer == null) {
				playMusic(coverMusicPath);
			} else {
				playMusic("/cover.mid");
			}
			menuPhase = 4;
		} else {
			menuPhase = 1;
		}
		// 动画加载
		if (menu_qq == null) {
			Image[] images = new Image[3];
			images[0] = Util.loadImage(actionDir + "cg_16.p");
			images[1] = Util.loadImage(actionDir + "cg_17.p");
			images[2] = Util.loadImage(actionDir + "cg_18.p");
			menu_qq = Sprite.load(actionDir + "cg_sandian.n", images);
		}

		if (actorTargets == null) {
			actorTargets = new int[15][3];
		}
		if (background == null) {
			background = Util.loadImage(picPath + "menu.p");
		}

		// 加载画面图片
		if (backImage == null) {
			backImage = Util.loadImage(picPath + "loading01.p");
			frameImage = Util.loadImage(picPath + "loading02.p");
		}
		// 加载选项动画
		if (menu_title == null) {

			Image[] images = new Image[4];
			images[0] = Util.loadImage(actionDir + "ui-kaishi-00.p");
			images[1] = Util.loadImage(actionDir + "ui-kaishi-01.p");
			images[2] = Util.loadImage(actionDir + "ui-kaishi-02.p");
			images[3] = Util.loadImage(actionDir + "qq.p");
			// 把图片放到精灵里
			menu_title = Sprite.load(actionDir + "ui-kaishi.n", images);
		}
		// 音乐设置图片
		if (volumeFullImage == null) {
			volumeFullImage = Util.loadImage(picPath + "menu_music.p");
			volumeEmptyImage = Util.loadImage(picPath + "menu_music_bg.p");
		}

		if (arrowImages == null) {
			arrowImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				arrowImages[i] = Util.loadImage(picPath + "arrow_" + i + ".p");
			}
		}

		// 光标初始化第一个
		menuIndex = 0;
		state = 5;
	}

	// 游戏中素材加载
	private void loadGameImages() {
		// Clears the menu animation step and cursor so the game-side screens start from the first
		// entry.
		phaseStep = 0;
		menuIndex = 0;
		// badgeImage guards the particles, effect panels, frame images and sp_bj. Anything added
		// to this block must not be created elsewhere.
		if (badgeImage == null) {
			markers = new Marker[35];
			for (int i = 0; i < 35; i++) {
				markers[i] = new Marker(Util.random(240, true));
			}
			// 切换界面的图片
			badgeImage = Util.loadImage(picPath + "qiehuan.p");
			img_guangxian = Util.loadImage(picPath + "qiehuan1.p");
			img_buzhenguang = Util.loadImage(picPath + "snow.p");
			for (int i = 0; i < 3; i++) {
				lineBoxes[i] = new TextBox("", 240, 1, font, font.getHeight() + 2);
			}

			cursorImage = Util.loadImage(picPath + "liangkuang1.p");
			img_liangkuang2 = Util.loadImage(picPath + "liangkuang2.p");
			img_liangkuang3 = Util.loadImage(picPath + "liangkuang3.p");
			backgroundImage = Util.loadImage(picPath + "jiahao.p");
			// 暴击
			Image[] images = new Image[1];
			images[0] = Util.loadImage(actionDir + "baoji.p");
			sp_bj = Sprite.load(actionDir + "baoji.n", images);
		}
		if (hudPanel == null) {
			hudPanel = Sprite.load(actionDir + "light.n",
					new Image[] { Util.loadImage(actionDir + "light.p") });
		}
		if (daoguangSprite == null) {
			daoguangSprite = Sprite.load(actionDir + "daoguang.n",
					new Image[] { Util.loadImage(actionDir + "daoguang.p") });
		}

		// 头像等界面图片
		if (bgTile == null) {
			bgTile = Util.loadImage(picPath + "mission.p");
			img_touxiang1 = Util.loadImage(picPath + "ui_touxiang_1.p");
			img_touxiang2 = Util.loadImage(picPath + "ui_touxiang_2.p");
			img_touxiang3 = Util.loadImage(picPath + "ui_touxiang_3.p");
			img_touxiang4 = Util.loadImage(picPath + "ui_touxiang_4.p");
			img_bao = Util.loadImage(picPath + "bao.p");
			img_yingzi = Util.loadImage(picPath + "yingzi0.p");
			img_qian = Util.loadImage(picPath + "qian.p");
			baoshiImage = Util.loadImage(picPath + "jinengkuang.p");
			amuletIcon = Util.loadImage(picPath + "baoshi.p");
			img_baoshi0 = Util.loadImage(picPath + "baoshi0.p");
			footerImage = Util.loadImage(picPath + "renwu.p");

			if (bannerSprite == null) {
				Image[] images = new Image[5];
				images[0] = Resources.loadImage(actionDir + "ui_menu1.p");
				images[1] = Resources.loadImage(actionDir + "ui_menu1_1.p");
				images[2] = Resources.loadImage(actionDir + "ui_menu1_2.p");
				images[3] = Resources.loadImage(actionDir + "ui_menu1_3.p");
				images[4] = Resources.loadImage(actionDir + "ui_menu1_4.p");
				// 图片加载完成后放入精灵
				bannerSprite = Sprite.load(actionDir + "ui_menu1.n", images);
			}
		}

		if (digitSheet == null) {
			digitSheet = Util.loadImage(picPath + "lianji.p");
		}

		if (bannerImage == null) {
			bannerImage = Util.loadImage(picPath + "ui_shuzi2.p");
		}
		// effectFrames and cursorSprite are static, so they are loaded once and shared by every
		// GameScreen. They hold ui_3 to ui_5.
		if (effectFrames == null) {
			effectFrames = new Image[3];
			for (int i = 0; i < effectFrames.length; i++) {
				effectFrames[i] = Util.loadImage(picPath + "ui_" + (i + 3) + ".p");
			}
		}

		if (portraitImage == null) {
			portraitImage = Util.loadImage(picPath + "zhuangbei.p");

		}

		if (img_gongji == null) {
			img_gongji = Util.loadImage(picPath + "gongji01.p");
		}

		if (cursorSprite == null) {
			cursorSprite = Sprite.load(actionDir + "biaoqing.n",
					new Image[] { Util.loadImage(actionDir + "biaoqing.p") });

		}

		// Unlike the rest, this image is reloaded on every call.
		buttonImage = Util.loadImage(picPath + "name01.p");
	}

    /**
     * map and player must be non-null here, since both are dereferenced without checks.
     */
    private void releaseResources() {
        bgTile = null;
        this.img_touxiang1 = null;
        this.img_touxiang2 = null;
        this.img_touxiang3 = null;
        this.img_touxiang4 = null;
        this.img_qian = null;
        this.img_bao = null;
        this.img_gongji = null;
        this.img_yingzi = null;
        this.baoshiImage = null;
        this.amuletIcon = null;
        this.img_baoshi0 = null;
        if (this.bannerSprite != null) {
            this.bannerSprite.images = null;
            // This cache entry is removed explicitly, although the whole cache is cleared at the
            // end anyway.
            Resources.imageCache.remove(new StringBuffer().append(actionDir).append("ui_menu.p").toString());
            this.bannerSprite = null;
        }
        if (this.hudPanel != null) {
            this.hudPanel.images = null;
            this.hudPanel = null;
        }
        if (this.daoguangSprite != null) {
            this.daoguangSprite.images = null;
            this.daoguangSprite = null;
        }
        portraitImage = null;
        buttonImage = null;
        digitSheet = null;
        effectFrames = null;
        hudImage = null;
        this.map.tiles = null;
        this.map.images = null;
        this.map = null;
        titleImage = null;
        iconSheet = null;
        baojiImage = null;
        bannerImage = null;
        if (attackScript != null) {
            attackScript.images = null;
            attackScript = null;
        }
        if (cursorSprite != null) {
            cursorSprite.images = null;
            cursorSprite = null;
        }
        player.dispose();
        // Actors are released before mapActors is emptied. Clearing the queue first would lose
        // them.
        for (int i = 0; i < mapActors.size(); i++) {
            Actor actor;
            if ((actor = (Actor) mapActors.elementAt(i)) != null) {
                actor.release();
            }
        }
        mapScripts.removeAllElements();
        activeEnemies.removeAllElements();
        animations.removeAllElements();
        bulletList.removeAllElements();
        dropList.removeAllElements();
        mapActors.removeAllElements();
        Resources.imageCache.clear();
    }

    private void resetState() {
        state = 12;
        cursorVisible = false;
        menuOpen = false;
        closing = false;
        overlay = null;
        itemName = null;
        // bagItems may still be null here if it was never created.
        if (bagItems != null) {
            bagItems.removeAllElements();
        }
    }

    private void playMusic(String path) {
        // Index 0 means muted. It returns before recording the new path, so a later call with
        // volume on still needs the path passed again.
        if (volumeIndex == 0) {
            return;
        }
        // A new path closes the old player. The same path reuses it and only resets the volume and
        // calls play again.
        if (!path.equals(this.coverMusicPath)) {
            this.coverMusicPath = path;
            if (volumeIndex > 0 && musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer(this.coverMusicPath, -1);
        }
        // volumeIndex must stay within 0 to 4. For example, 3 gives a volume of 75.
        musicPlayer.setVolume(volumeLevels[volumeIndex]);
        musicPlayer.play();
    }

    private void startLoading() {
        // This guard stops a second loading thread from starting while one is already in state 9.
        if (state != 9) {
            isLoopMusic = false;
            loadingProgress = 0;
            animFrame = Util.random(tips.length, true);
            state = 9;
            captionCentered = false;
            loadingThread = null;
            loadingThread = new LoadingThread(this);
            loadingThread.start();
            // The loading screen is painted before this method returns.
            repaint();
            serviceRepaints();
        }
    }

    private void loadGameData() {
        try {
            isLoopMusic = true;
            // This is the state that updateTimedPanels returns to after the last queued panel.
            prevState = 5;
            unfinishedImage = null;
            initUnits();
            String path = "/role.tbd";
            if (gemDefs == null) {
                InputStream resourceAsStream = getClass().getResourceAsStream(path);
                DataInputStream stream;
                int count;
                // gemDefs is static and read only once per run. The reads below must follow the
                // exact field order of role.tbd.
                gemDefs = new RoleInfo[count = (stream = new DataInputStream(resourceAsStream)).readInt()];
                RoleInfo.roles = gemDefs;
                for (int i = 0; i < count; i++) {
                    gemDefs[i] = new RoleInfo();
                    gemDefs[i].id = stream.readShort();
                    gemDefs[i].name = stream.readUTF();
                    gemDefs[i].description = stream.readUTF();
                    // entries are "name,value" pairs separated by ';', value defaults to "0"
                    String[] names = Util.split(stream.readUTF(), ';');
                    gemDefs[i].entryNames = new String[names.length];
                    gemDefs[i].entryValues = new String[names.length];
                    for (int n = 0; n < names.length; n++) {
                        String[] pair = Util.split(names[n], ',');
                        gemDefs[i].entryNames[n] = pair[0];
                        // An entry without a comma gets the value "0".
                        if (pair.length > 1) {
                            gemDefs[i].entryValues[n] = pair[1];
                        } else {
                            gemDefs[i].entryValues[n] = "0";
                        }
                    }
                    gemDefs[i].hp = stream.readShort();
                    gemDefs[i].mp = stream.readShort();
                    gemDefs[i].attack = stream.readShort();
                    gemDefs[i].defense = stream.readShort();
                    String[] ids;
                    int idCount = (ids = Util.split(stream.readUTF(), ',')).length;
                    gemDefs[i].ids = new short[idCount];
                    for (int n = 0; n < idCount; n++) {
                        gemDefs[i].ids[n] = Short.parseShort(ids[n]);
                    }
                    String[] counts;
                    int countCount = (counts = Util.split(stream.readUTF(), ',')).length;
                    gemDefs[i].counts = new short[countCount];
                    for (int n = 0; n < countCount; n++) {
                        gemDefs[i].counts[n] = Short.parseShort(counts[n]);
                    }
                    String[] extra;
                    int extraCount = (extra = Util.split(stream.readUTF(), ',')).length;
                    gemDefs[i].extraValues = new short[extraCount];
                    for (int n = 0; n < extraCount; n++) {
                        gemDefs[i].extraValues[n] = Short.parseShort(extra[n]);
                    }
                    String[] bonus;
                    int bonusCount = (bonus = Util.split(stream.readUTF(), ',')).length;
                    gemDefs[i].bonusValues = new short[bonusCount];
                    for (int n = 0; n < bonusCount; n++) {
                        gemDefs[i].bonusValues[n] = Short.parseShort(bonus[n]);
                    }
                    String[] statA = Util.split(stream.readUTF(), ',');
                    // These fields need both an id and a value separated by a comma. The id is
                    // parsed as an int and the value as a short.
                    gemDefs[i].firstStatId = Integer.parseInt(statA[0]);
                    gemDefs[i].firstStatValue = Short.parseShort(statA[1]);
                    String[] statB = Util.split(stream.readUTF(), ',');
                    gemDefs[i].secondStatId = Integer.parseInt(statB[0]);
                    gemDefs[i].secondStatValue = Short.parseShort(statB[1]);
                    gemDefs[i].experience = stream.readInt();
                    gemDefs[i].gold = stream.readInt();
                    gemDefs[i].score = stream.readInt();
                    // These arrays always have exactly one slot, filled from the next field.
                    gemDefs[i].valueIds = new int[1];
                    gemDefs[i].valueAmounts = new short[1];
                    String[] valueA = Util.split(stream.readUTF(), ',');
                    gemDefs[i].valueIds[0] = Integer.parseInt(valueA[0]);
                    gemDefs[i].valueAmounts[0] = Short.parseShort(valueA[1]);
                    String[] valueB = Util.split(stream.readUTF(), ',');
                    gemDefs[i].extraId = Integer.parseInt(valueB[0]);
                    gemDefs[i].extraAmount = Short.parseShort(valueB[1]);
                }
                stream.close();
                resourceAsStream.close();
            }
            // Unlike role.tbd, these tables are loaded on every call.
            loadTypeInfos("/sprite.tbd");
            loadSortInfos("/enemy.tbd");
            loadGemItems("/equip.tbd");
            loadCraftItems("/item.tbd");
            resetFlags();
            background = null;
            this.menu_title = null;
            // menu_qq must be non-null here. The loading-screen assets are released only after
            // all tables are loaded.
            this.menu_qq.images = null;
            this.menu_qq = null;
            loadGameImages();
            readRecordNames("ZS_recordTitle");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Util.logError(e);
            return;
        }
    }

    private final void initUnits() {
        tasks = null;
        rewardCount = 0;
        // Five empty slots, reset on every call.
        tasks = new Mission[5];
    }

    public final void run() {
        while (GameMidlet.midletInstance.bRunning) {
            // While exitRequested2 is set, the loop only polls every 100 ms and does no update or
            // paint.
            if (exitRequested2) {
                try {
                    Thread.sleep(100L);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            long startTime = Util.currentTimeMillis();
            if (isShown()) {
                try {
                    if (!isHidden) {
                        // Mode 3 is turned into mode 0 first, so a pending script can start in
                        // this same pass.
                        if (mode == 3) {
                            setGamePhase((byte) 0);
                        }
                        if (mode == 0 && archiveName != null) {
                            System.out.println(new StringBuffer().append("Run Script: ").append(archiveName).toString());
                            if (commandQueue == null) {
                                commandQueue = new ScriptRunner(this);
                            }
                            // archiveName is cleared before loading, so the same script is not
                            // started again on the next pass. The continue skips this frame's
                            // update and paint.
                            currentScript = archiveName;
                            archiveName = null;
                            commandQueue.runScript(new StringBuffer().append("/script/").append(currentScript).toString());
                            continue;
                        }
                        // exitRequested is a one-shot signal. It resumes the script runner once
                        // and is cleared.
                        if (mode == 2 && exitRequested) {
                            exitRequested = false;
                            commandQueue.resumeScript();
                        }
                    }
                    startTime = Util.currentTimeMillis();
                    processKeys();
                    if (Resources.hasReleasedKey()) {
                        if (this.state == 12) {
                            int result;
                            // only stop when the released key matches the player's facing
                            if (this.battleMode) {
                                switch (Resources.releasedKey) {
                                    case 0:
                                        if (this.player.direction != 0) {
                                            result = 0;
                                            break;
                                        }
                                        result = 1;
                                        break;
                                    case 1:
                                        if (this.player.direction != 1) {
                                            result = 0;
                                            break;
                                        }
                                        result = 1;
                                        break;
                                    case 2:
                                        if (this.player.direction != 2) {
                                            result = 0;
                                            break;
                                        }
                                        result = 1;
                                        break;
                                    case 3:
                                        if (this.player.direction != 3) {
                                            result = 0;
                                            break;
                                        }
                                        result = 1;
                                        break;
                                    default:
                                        result = 1;
                                        break;
                                }
                            } else {
                                result = 1;
                            }
                            // A release stops movement only in state 12. A key code outside 0 to 3
                            // always stops, even in battleMode. Action 1 falls back to action 0,
                            // and action 5 only drops attackQueued.
                            if (result != 0) {
                                this.battleMode = false;
                                if (this.player.action == 1) {
                                    this.player.setAction(0);
                                } else if (this.player.action == 5) {
                                    this.player.attackQueued = false;
                                }
                            }
                        }
                        // The released key is consumed and dialogOpen cleared in every state, not
                        // only state 12.
                        this.dialogOpen = false;
                        Resources.clearReleased();
                    }
                    // Key releases are still handled while hidden, but no state update or paint
                    // happens.
                    if (isHidden) {
                        try {
                            Thread.sleep(100L);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    Util.updateFrame();
                    stateUpdate: switch (state) {
                        case 0:
                            this.updateLogo();
                            break;
                        case 1:
                        case 2:
                            if (this.dialog != null) {
                                this.dialog.update();
                            }
                            break;
                        case 5:
                            // Three timed stages of 19, 30 and 16 passes, about 1.5 s, 2.4 s and
                            // 1.3 s at 80 ms each. From menuPhase 4 on, nothing changes here.
                            switch (this.menuPhase) {
                                case 1:
                                    if (this.phaseStep < 18) {
                                        this.phaseStep++;
                                        break;
                                    }
                                    this.menuPhase++;
                                    this.phaseStep = 0;
                                    break;
                                case 2:
                                    if (this.phaseStep < 29) {
                                        this.phaseStep++;
                                        break;
                                    }
                                    this.menuPhase++;
                                    this.phaseStep = 0;
                                    break;
                                case 3:
                                    if (this.phaseStep < 15) {
                                        this.phaseStep++;
                                        break;
                                    }
                                    this.menuPhase++;
                                    this.phaseStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (this.cgStep) {
                                case 0:
                                    // Step 0 waits 11 passes, then loads the first CG image.
                                    this.cgCounter++;
                                    if (this.cgCounter > 10) {
                                        this.cgImage = Util.loadImage(new StringBuffer().append(actionDir).append("cg_1.p").toString());
                                        this.cgStep++;
                                        break;
                                    }
                                    break stateUpdate;
                                case 1:
                                    if (this.cgCounter < 320) {
                                        // Step 1 advances 32 per pass from 0, so it lasts 10
                                        // passes before reaching 320.
                                        this.cgCounter += 32;
                                        break stateUpdate;
                                    }
                                    this.cgStep++;
                                    break;
                                case 2:
                                    if (this.cgCounter < 10) {
                                        this.cgCounter++;
                                        break stateUpdate;
                                    }
                                    // The start-menu sprites are built only once, even if this
                                    // step is entered again.
                                    if (this.cgSprite == null) {
                                        Image[] images;
                                        (images = new Image[3])[0] = Util.loadImage(new StringBuffer().append(actionDir).append("cg_2.p")
                                                .toString());
                                        images[1] = Util.loadImage(new StringBuffer().append(actionDir).append("cg_3.p").toString());
                                        images[2] = Util.loadImage(new StringBuffer().append(actionDir).append("cg_7.p").toString());
                                        this.cgSprite = Sprite.load(new StringBuffer().append(actionDir).append("cg2.n").toString(), images);
                                        Image[] startImages;
                                        (startImages = new Image[4])[0] = Util.loadImage(new StringBuffer().append(actionDir)
                                                .append("ui-kaishi-00.p").toString());
                                        startImages[1] = Util.loadImage(new StringBuffer().append(actionDir).append("ui-kaishi-01.p")
                                                .toString());
                                        startImages[2] = Util.loadImage(new StringBuffer().append(actionDir).append("ui-kaishi-02.p")
                                                .toString());
                                        startImages[3] = Util.loadImage(new StringBuffer().append(actionDir).append("qq.p").toString());
                                        this.menu_title = Sprite.load(new StringBuffer().append(actionDir).append("ui-kaishi.n").toString(),
                                                startImages);
                                    }
                                    this.cgStep++;
                                    this.cgCounter = 0;
                                    this.cgImage = null;
                                    break stateUpdate;
                                case 3:
                                    if (this.cgCounter < 24) {
                                        this.cgCounter++;
                                        break stateUpdate;
                                    }
                                    this.cgStep++;
                                    this.cgCounter = 0;
                                    this.cgFlashImage = Util.loadImage(new StringBuffer().append(cgDir).append("1.p").toString());
                                    // The old image is dropped before the next load, so both are
                                    // not held at once.
                                    this.cgImage = null;
                                    this.cgImage = Util.loadImage(new StringBuffer().append(actionDir).append("r_1.p").toString());
                                    break stateUpdate;
                                case 4:
                                    if (this.cgCounter < 32) {
                                        this.cgCounter++;
                                        break stateUpdate;
                                    }
                                    this.cgStep++;
                                    break;
                                case 5:
                                    if (this.cgCounter < 36) {
                                        this.cgCounter++;
                                        break stateUpdate;
                                    }
                                    this.cgStep++;
                                    this.cgCounter = 0;
                                    this.cgFlashImage = null;
                                    break stateUpdate;
                                // Step 6 never advances cgStep. It keeps resetting the counter and
                                // repeating its 5-pass wait until the state is changed elsewhere.
                                case 6:
                                    if (this.cgCounter < 5) {
                                        this.cgCounter++;
                                        break stateUpdate;
                                    }
                                    break;
                                default:
                                    break stateUpdate;
                            }
                            // Reached only by a plain break out of the step switch, so a step ends
                            // with cgCounter back at 0. The break stateUpdate paths skip this reset
                            // and keep counting.
                            this.cgCounter = 0;
                            break;
                        case 9:
                            // The loading screen holds until progress reaches 80. Progress is
                            // reset only once loaded is set. With mode 2, exitRequested is raised
                            // on every such pass.
                            if (this.loadingProgress >= 80) {
                                if (this.loaded) {
                                    if (!this.paused) {
                                        this.state = 10;
                                    } else if (this.mode == 2) {
                                        this.exitRequested = true;
                                    }
                                    this.loadingProgress = 0;
                                }
                                if (this.mode == 2) {
                                    this.exitRequested = true;
                                }
                            }
                            break;
                        case 10:
                            this.updateBars();
                            this.refreshVisibleLists();
                            this.centerOnPlayer();
                            break;
                        case 12:
                            {
                                if (this.alerted) {
                                    // For example, a timer of 100 drains in 25 passes, about 2 s.
                                    // It is clamped so it never goes below 0.
                                    this.attackTimer -= 4;
                                    if (this.attackTimer <= 0) {
                                        this.attackTimer = 0;
                                    }
                                }
                                this.updateAutoMove();
                                this.refreshActorLists();
                                this.updateSprites();
                                this.updateEffects();
                                this.updateActors();
                                this.updateEnemies();
                                break;
                            }
                        case 13:
                            this.updateCamera();
                            this.updateEnemies();
                            break;
                        case 14:
                            this.refreshVisibleLists();
                            this.updateEnemies();
                            break;
                        case 15:
                        case 27:
                            if (this.overlay != null) {
                                this.overlay.update();
                            }
                            break;
                        case 17:
                            this.updateTimedPanels();
                            break;
                        case 18:
                            {
                                if (this.cursorVisible && this.overlay != null) {
                                    this.overlay.update();
                                }
                                break;
                            }
                        case 19:
                            this.updatePause();
                            break;
                        case 20:
                            this.updateMovingSprites();
                            break;
                        case 22:
                            if (this.battleActive && this.animPhase == 0) {
                                if (this.animStep < this.animLimit) {
                                    this.animStep++;
                                    break;
                                }
                                this.animPhase = 1;
                                this.animStep = 0;
                            }
                            break;
                        case 23:
                            // The combo count stops at 10.
                            if (this.caidan_flag < 10) {
                                this.caidan_flag++;
                            }
                            break;
                        case 24:
                            this.advanceDialog();
                            break;
                        case 25:
                            if (this.overlay != null) {
                                this.overlay.update();
                            }
                            break;
                        case 26:
                            if (this.overlay != null) {
                                this.overlay.update();
                            }
                            break;
                        default:
                            break;
                    }
                    // These run after every state's update, whatever the state.
                    if (this.map != null) {
                        this.map.update();
                    }
                    this.updateText();
                    this.updateBounce();
                    this.updateLines();
                    // serviceRepaints blocks until the paint is done, so drawing finishes before
                    // the frame time is measured.
                    repaint();
                    serviceRepaints();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // keep each frame at least 80 ms long
                    long elapsed;
                    // The finally block also runs on the continue paths above (script start,
                    // hidden screen) and after a caught Throwable, so those passes are paced too.
                    // For example, a 30 ms frame sleeps 50 ms, and a 95 ms frame does not sleep at
                    // all. A hidden pass therefore takes its own 100 ms sleep plus this padding.
                    if ((elapsed = Util.currentTimeMillis() - startTime) < 80L) {
                        try {
                            Thread.sleep(80L - elapsed);
                        } catch (InterruptedException e) {
                            System.out.println(e);
                        }
                    }
                }
            }
        }
        // Reached once bRunning is false, for example after exitGame.
        GameMidlet.midletInstance.exit();
    }

    private void updateTimedPanels() {
        if (currentMessage != null) {
            currentMessage.update();
        }
        if (panelDuration > 0L) {
            // Each pass is counted as exactly 80 ms, matching the frame floor in run(), so
            // panelDuration is a display time in milliseconds. For example, 2000 closes the panel
            // on the 25th pass. While panelDuration is 0 the panel never times out here.
            panelElapsed += 80L;
            if (panelElapsed >= panelDuration) {
                currentMessage = null;
                panelElapsed = 0L;
                if (panelQueue.isEmpty()) {
                    panelDuration = 0L;
                    // Without a queued panel, control returns to the state saved in prevState.
                    // loadGameData sets that state to 5.
                    state = prevState;
                    if (mode == 2) {
                        exitRequested = true;
                        return;
                    }
                } else {
                    // panelQueue, panelStyles and panelDurations are parallel queues holding the
                    // panel, its Byte type and its Integer duration. They must be added to and
                    // removed from together, or the types and durations shift onto the wrong
                    // panels.
                    currentMessage = (TextBox) panelQueue.firstElement();
                    panelQueue.removeElementAt(0);
                    mapType = (Byte) panelStyles.firstElement();
                    panelStyles.removeElementAt(0);
                    panelDuration = ((Integer) panelDurations.firstElement()).intValue();
                    panelDurations.removeElementAt(0);
                }
            }
        }
    }

    public final void startGameThread() {
        // Calling this again does nothing once the thread exists.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clearing bRunning lets run() leave its loop and call the midlet's exit.
     */
    private static void exitGame() {
        GameMidlet.midletInstance.bRunning = false;
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    private void resetFlags() {
        // Clears both rows of the 2 by 3 lineStates table.
        for (int i = 0; i < 3; i++) {
            lineStates[0][i] = 0;
            lineStates[1][i] = 0;
        }
        autoMoving = false;
        busy = false;
        alerted = false;
        // A fresh vector is made on each call rather than clearing the old one.
        timedItems = new Vector();
    }

    private void startBattle(int stage, int level) {
        player = null;
        // The battle is initialised before it is registered, so it is never registered half-built.
        player = new Player(stage, level);
        player.init();
        addActor(player);
    }

    private void loadStage(String path) {
        try {
            InputStream resourceAsStream;
            // The whole stage file is read and decompressed into memory before any field is
            // parsed.
            byte[] bytes = Decompressor.decompress(Util.readAll(resourceAsStream = getClass()
                    .getResourceAsStream(new StringBuffer().append("/stage/").append(path).toString())));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(byteStream);
            minimapHeight = data.readInt();
            minimapWidth = data.readInt();
            // The file starts with two ints whose product is the cell count. For example, 10 and 8
            // mean 80 following ints. If the stream ends early, the exception is logged and the
            // fields keep what was read so far.
            minimapPixels = new int[minimapHeight * minimapWidth];
            for (int i = 0; i < minimapPixels.length; i++) {
                minimapPixels[i] = data.readInt();
                // keep the RGB part and force a fixed alpha
                minimapPixels[i] = minimapPixels[i] & 0xffffff | 0x90000000;
            }
            data.close();
            byteStream.close();
            resourceAsStream.close();
            return;
        } catch (Exception e) {
            Util.logError(e);
            return;
        }
    }

    final void enqueueMessage(String text) {
        // With nothing showing, the text is shown at once. Text equal to the current one is
        // dropped. Repeats already in the queue are not checked.
        if (currentText == null) {
            setPendingText(text);
            return;
        }
        if (!currentText.equals(text)) {
            messageQueue.addElement(text);
        }
    }

	private void setPendingText(String text) {
        // The text is marked dirty and redrawn from offset 0,0.
        dirty = 1;
        textOffsetX = 0;
        textOffsetY = 0;
        currentText = new String(text);
    }	
	public final void setGamePhase(byte mode) {
		this.mode=mode;
	}
	public final byte getGamePhase() {
		return mode;
	}
	
	private void updateLogo() {
		if (buyCount < 50) {
			buyCount++;
			// The logo is loaded on frame 30, and on frame 50 the screen moves to state 4 and
			// frees the image.
			if (buyCount == 30) {
				bgTile = null;
				try {
					bgTile = Image.createImage("/logo/cplogo.png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			state=4;
			bgTile = null;
			buyCount=0;
		}
	} 
	private void updateLines() {
		for (int i = 0; i < 3; i++) {
			// Values below -7 climb by 10 per call. Example: -20 becomes -10, then 0. Any other
			// value is reset to 3, and the matching [1] entry is counted down to 0.
			if (lineStates[0][i] < -7) {
				lineStates[0][i] += 10;
			} else {
				lineStates[0][i] = 3;
				if (lineStates[1][i] > 0) {
					lineStates[1][i]--;
				}
			}
		}
	}
	private void updateBounce() {
		// actionY rises to 20 before animSpeed starts growing, and animSpeed never goes above 2.
		if (actionY < 20) {
			actionY++;
		} else {
			animSpeed += 2;
			if (animSpeed > 2) {
				animSpeed = 2;
			}
		}
		
		if (battleMode) {
			actionTimer = 0;
		} else {
			actionTimer++;
			// Outside battle mode, after 10 frames animSpeed falls by 10 per frame, but never
			// below -actionX - 3.
			if (actionTimer > 10) {
				actionTimer = 10;
				animSpeed -= 10;
				if (animSpeed < -actionX - 3) {
					animSpeed = -actionX - 3;
				}
			}
		}
	}
	final boolean isActorVisible(Actor actor) {
		return actor.inView(viewX, viewY, 240, 320);
	}	
	private void refreshActorLists() {
		activeEnemies.removeAllElements();
		animations.removeAllElements();
		bulletList.removeAllElements();
		buyItems.removeAllElements();
		dropList.removeAllElements();
	
		for(int i=0;i<mapActors.size();){
			Actor actor = (Actor)mapActors.elementAt(i);
			if (actor != null) {
			    // The index advances only when nothing is removed, because removeElementAt shifts
			    // later actors down. Actors with targetId -1 stay in the queue even after they are
			    // removed.
			    if ((actor.removed) && (actor.targetId != -1)) {
			    	mapActors.removeElementAt(i);
			    } else {
			    	if (actor.kind != 0) {
			    		actor.update();
			    	}
			    	// Type 10 actors are always gathered, even off screen, so their health bar and
			    	// engagement keep updating.
			    	if ((actor.inView(viewX, viewY, 240, 320)) || (actor.kind == 10)) {
			    		activeEnemies.addElement(actor);
			    		// Any actor with aiType above 0 goes to bulletList, whatever its type.
			    		if (actor.aiType > 0) {
			    			bulletList.addElement(actor);
			    		} else {
			    			switch (actor.kind) {
					            case 12:
					            	buyItems.addElement(actor);
					            	break;
					            case 9:
					            	animations.addElement(actor);
					            	break; 
					            case 10:
					            	Monster event = (Monster)actor;
					            	this.barValue = event.hp;
					            	if (barValue > 0) {
					            		this.barMax = event.maxHp;
					            		this.stageTitle = event.info.name;
					            		if (!actor.hidden) {
					            			this.alerted = true;
					            		}
					            		this.attackTimer = 56;
					            	}
					            	animations.addElement(actor);
					            	break;
					            case 11:
					            	dropList.addElement(actor);
					            	break;
			    			}	    			
			    		}
			    	} else {
				    	switch (actor.kind) {
				            case 9:
				            	if (actor.hidden && ScriptRunner.getVariable(eventKeys[0]).value != 2031) {
				            		((Monster)actor).reset();
				            	}
				            	break;
				            case 10:
				            	alerted = false;
				            	if(((Monster)actor).engaged){
				            		actor.update();
				            		animations.addElement(actor);
				            	}
				            	break;
				            case 11:
				            	// Off-screen type 11 actors are only flagged here. The queue drops
				            	// them on a later pass.
				            	actor.removed = true;
				                break;
				            case 12:
				            	((Npc)actor).hidden = false;
				            	break; 
				    	}   	
			    	}
			    	i++;
			    }
		    } else {
		    	i++;
		    }
		}	
	}
	private void refreshVisibleLists() {
		activeEnemies.removeAllElements();
		bulletList.removeAllElements();
		buyItems.removeAllElements();
		for(int i=0;i<mapActors.size();) {
			Actor gameobj = (Actor)mapActors.elementAt(i);
			if (gameobj != null) {
			    // Unlike refreshActorLists, this drops every removed actor, whatever its targetId.
			    if (gameobj.removed) {
			    	mapActors.removeElementAt(i);
			    } else {
			    	gameobj.update();
			    	if (!gameobj.hidden) {
				    	if (gameobj.inView(viewX, viewY, 240, 320)) {
				    		activeEnemies.addElement(gameobj);
				    		if (gameobj.aiType > 0) {
				    			bulletList.addElement(gameobj);
				    		} else {
				    			if(gameobj.kind==12){
				    				buyItems.addElement(gameobj);
				    			}
				    		}
				    	}
				    }
			    	i++;
			    }
		    } else {
		    	i++;
		    }
		}		
	}	
	
	public final void onMonsterKilled(Monster event) {
		if (event.kind == 10) {
			alerted = false;
		}
		dropReward(event);
		player.addExperience(event.getReward());
		// With a script, the player's waiting flag and the message flag are cleared before the
		// script runs. Without one, the event is set to action 4.
		if (event.script != null) {
			player.attackQueued = false;
			hasMessage = false;
			setTitle(event.script, false);
		} else {
			event.setAction(4);
		}
	}
	private void updateAutoMove() {
		if (player.hidden) {
			return;
		}
		
		player.update();
		if (autoMoving && (this.mode) == 0 && !cutscene && (dialogOpen)) {
		    if (Throttle.lockUntil == 0) {
		    	if (player.actionLock==0) {
		    		// A key press within the last 200 ms restarts the combo. Otherwise the combo
		    		// advances to its next step.
		    		if (Util.currentTimeMillis() - player.lastAttack > 200) {
		    			player.combos[Player.comboIndex].next();
			        	player.setAction(player.combos[Player.comboIndex].getAction());
			        } else {
			        	player.combos[Player.comboIndex].restart();
			        	player.setAction(player.combos[Player.comboIndex].getAction());
			        }
			    } else if (player.action <= 10) {
			    	player.attackQueued = true;
				}
			} else if (Util.currentTimeMillis() - Throttle.lockUntil >= 1000) {
				Throttle.lockUntil = 0;
			}
		}
	}
	private void updateEnemies() {
		int count = bulletList.size();
		Npc enemy;
		for (int i = 0; i < count; i++) {
			enemy = (Npc)bulletList.elementAt(i);
			if ((this.focusActor == null) || (this.focusActor != enemy)) {
				if (canMove(enemy)) {
					enemy.move();
				} else {
					// A blocked enemy takes action 1 with 80% chance, otherwise action 0, then
					// turns in a random direction.
					if (Util.random(0, 100) < 80) {
						enemy.setAction(1);
					} else {
						enemy.setAction(0);
					}
					enemy.turn(Util.random(4, true));
				}
			}
		}
		Npc m;
		for (int i = 0; i < buyItems.size(); i++)	{
			m = (Npc)buyItems.elementAt(i);
		    if (m.direction == 1) {
		        int m1X = m.x + m.frame.hitBox.x;
		        int m1Y = m.y + m.frame.hitBox.y;
		        int m1Width = m.frame.hitBox.width;
		        int m1Height = m.frame.hitBox.height;
		        // The player's hitbox is enlarged by 10 pixels on every side for this check.
		        if (Util.intersects(player.x + player.frame.hitBox.x - 10, player.y + player.frame.hitBox.y - 10, player.frame.hitBox.width + 20, player.frame.hitBox.height + 20, m1X, m1Y, m1Width, m1Height)) {
		              m.turn(2);
		              m.timer = 0;
				}
			}
		}
	}
	private void checkTileEvent() {
		if (mode == 0) {
			int tileX = (player.x + (player.width >> 1)) / map.tileWidth;
			int tileY = (player.y + (player.height >> 1)) / map.tileHeight;
			// A tile script fires once per entry into a tile, not every frame the player stands on
			// it. Example: x 50, width 20, tileWidth 16 gives tile (50 + 10) / 16 = 3.
			if ((tileX != lastTileX) || (tileY != lastTileY)) {
				lastTileX = tileX;
				lastTileY = tileY;
				String str = null;
				for (int n=0;n<this.mapScripts.size();n++) {
					MapScript mapLink = (MapScript)this.mapScripts.elementAt(n);
					if ((mapLink.x == tileX) && (mapLink.y == tileY)) {
						str = mapLink.script;
						break;
					}
				}
				if (str != null) {
					setTitle(str, false);
				}
			}
		}
	}
	private void updateActors() {
		// When a battle-mode move is blocked, this tries to slide the player 6 pixels sideways
		// around the obstacle, perpendicular to the facing direction.
		if ((battleMode) && (player.action == 1)&& !moveActor(player, 12, 6)) {
			if(!canMoveTo(player,player.dx,player.dy)){
				int srcX = (this.player.x + this.player.width / 2) / this.map.tileWidth;
				int srcY = (this.player.y + this.player.height / 2) / this.map.tileHeight;
				int bottomFlag = 0;
				int topFlag = 0;
				for (int n = 0; n < this.neighborOffsets[this.player.direction][0].length; n++) {
					int checkX = srcX + this.neighborOffsets[this.player.direction][0][n][0];
					int checkY = srcY + this.neighborOffsets[this.player.direction][0][n][1];
					if ((checkX >= 0) && (checkY >= 0) && (checkX < this.map.cols) && (checkY < this.map.rows) && (this.map.isWalkable(checkX, checkY))) {
						topFlag += this.dirBits[n];
					}
				}	
				for (int n = 0; n < this.neighborOffsets[this.player.direction][1].length; n++) {
					int checkX = srcX + this.neighborOffsets[this.player.direction][1][n][0];
					int checkY = srcY + this.neighborOffsets[this.player.direction][1][n][1];
					if ((checkX >= 0) && (checkY >= 0) && (checkX < this.map.cols) && (checkY < this.map.rows) && (this.map.isWalkable(checkX, checkY))){
						bottomFlag += this.dirBits[n];
					}
				}
				int dir = 0;
				// Each passable neighbour adds its dirBits weight (8, 4, 2, 1), so a side reaches
				// 11 only when its first neighbour and either the second or both the third and
				// fourth are open. Below 11 on both sides the player is not nudged; a tie goes to
				// -1.
				if ((topFlag < 11) && (bottomFlag < 11)) {
					dir = 0;
				} else if (topFlag >= bottomFlag) {
					dir = -1;
				} else {
					dir = 1;
				}					
				switch(player.direction) {
				case 0:
				case 1:		
					if (isPathClear(player, dir * 6, 0)) {
						player.moveBy(dir * 6, 0);
					}
					break;
				case 2:
				case 3:	
					if (isPathClear(player, 0,  dir * 6)) {
						player.moveBy(0, dir * 6);
					}
					break;
				}
			}
		}
		
		centerOnPlayer();
		
		if (mode == 0 && player != null) {
			int a = player.y;
		    int s = player.sprite.footY;
			int h = a + s - viewY;
			// The flag is set when the player's foot is more than 280 pixels down the 320-pixel
			// view.
			if (h > 280) {
				isVictory = true;
			} else {
				isVictory = false;
			}
		}
		for (int i = 0,count = animations.size();i<count;i++) {
            Monster event = (Monster)animations.elementAt(i);
            if((event.isDead())||(player.hidden)) continue;
            if (!event.engaged) {
            	event.moveToward(player.x + (player.width >> 1), player.y + (player.height >> 1));
            } else {
            	// Actions 5 to 10 use hit, and actions 11 to 17 use strike with 5. Other actions
            	// deal no damage here.
            	if (player.action >= 5) {
            		if (player.action <= 10) {
            			if (player.inRange(event)) {
            				player.hit(event);
            			}
            		} else if (player.action < 18 && player.inRange(event)) {
            			player.strike(event, 5);
            		}
            	}
            	event.faceTarget(player);
                event.attack(player);
                event.updateAttack();
            }
        }        
		for(int n=0,s=dropList.size();n<s;n++)
	    {
	        Trigger drop = (Trigger)dropList.elementAt(n);
	        boolean hit = false;
	        // Drops from an owner of type 0 are tested against events and stop at the first one
	        // hit. All other drops are tested against the player. Persistent drops stay after
	        // hitting.
	        if (drop.owner.kind == 0) {	
	        	int i=0;
	        	while(i<animations.size()){
	        		Monster event = (Monster)animations.elementAt(i);
	        		if(drop.matches(event)){
	        			drop.activate(event);
						if(!drop.repeatable){
						  drop.removed = true;	
						}
						hit = true;
						break;
	        		}
	        		i++;
	        	}
	        } 
	        else 
	        if(drop.matches(player))
	        {
	        		drop.activate(player);
					if(!drop.repeatable){
					 drop.removed = true;
					}
					hit = true;
	        }
	        if(!hit)
			 if(drop.persistent) {
	             // A waiting drop that cannot move any further is removed.
	             if(!moveActor(drop,12,6)){
	            	 drop.removed = true;
	             }
			 } else {
	             drop.move();
			 }
	    }
		return;
	}

	private boolean useItem(Item item) {
	    switch (item.def.kind) {
	        case 0:/* 血量药水 */
	            // If the stat is already full, this returns false before the timer, slots or stats
	            // change, and the caller keeps the item.
	            if (this.player.hp >= this.player.maxHp) {
	                return false;
	            }
	            break;
	        case 1:/* 魔法药水 */
	            if (this.player.mp >= this.player.maxMp) {
	                return false;
	            }
	            break;
	        case 2: /* 综合药水*/
	            if ((this.player.hp >= this.player.maxHp) && (this.player.mp >= this.player.maxMp)) {
	                return false;
	            }
	            break;
	    }    
	    item.duration = 0;
	    item.lastTick = System.currentTimeMillis();
	    for(int i=0;i<8;i++)
	    {
	        if((this.player.slotIds[i] != item.def.id)||(this.player.slotIsSkill[i])) continue;        
	        Player.assignSlot(this.player.slotBrightIcons,this.player.slotIcons,i,item.def.iconIndex);
	        player.startCooldown(i);
	        break;
	    }
	    StringBuffer hint_text = new StringBuffer();
	    hint_text.append(this.player.profile.name);
	    int recover;
	    switch (item.def.kind) {
	        case 0:/* 血量药水 */
	            hint_text.append("吃下了").append(item.def.name).append(",");
	            recover = item.def.hpGain;
	            this.player.hp += recover;
	            if (this.player.hp > this.player.maxHp) {
	                // This is the health before the potion, so the shown amount is only what was
	                // actually gained. Example: health 80, cap 100, restore 50 gives 130, so
	                // recover = 100 - 80 = 20 and health is set to 100.
	                int over = this.player.hp - recover;
	                recover = this.player.maxHp - over;
	                this.player.hp = this.player.maxHp;
	            }
	            if (recover > 0) {
	                hint_text.append(statNames[0]).append("恢复了").append(recover);
	            }
	            break;
	        case 1:/* 魔法药水 */
	            hint_text.append("喝下了").append(item.def.name).append(",");
	            recover = item.def.mpGain;
	            this.player.mp += recover;
	            if (this.player.mp > this.player.maxMp) {
	                int over = this.player.mp - recover;
	                recover = this.player.maxMp - over;
	                this.player.mp = this.player.maxMp;
	            }
	            if (recover > 0) {
	                hint_text.append(statNames[1]).append("恢复了").append(recover);
	            }
	            break;
	        case 2: /* 综合药水*/
	            hint_text.append("使用了").append(item.def.name).append(",");
	            int h_recover = item.def.hpGain;
	            this.player.hp += h_recover;
	            if (this.player.hp > this.player.maxHp) {
	                int over = this.player.hp - h_recover;
	                h_recover = this.player.maxHp - over;
	                this.player.hp = this.player.maxHp;
	            }
	            int m_recover = item.def.mpGain;
	            this.player.mp += m_recover;
	            if (this.player.mp > this.player.maxMp) {
	                int over = this.player.mp - m_recover;
	                m_recover = this.player.maxMp - over;
	                this.player.mp = this.player.maxMp;
	            }
	            if(h_recover > 0) {
	                hint_text.append(statNames[0]).append("恢复了").append(h_recover);
	            }
	            if(m_recover > 0) {
	                hint_text.append(statNames[1]).append("恢复了").append(m_recover);
	            }
    
	            break;
	    }
	    enqueueMessage(hint_text.toString());
	    // Only an item with a timed effect waits in the queue; a potion's gain (duration 0) is done.
	    if (item.duration > 0) {
	    	this.timedItems.addElement(item);
	    }
	    return true;
	}
	private void useSkillSlot(int slot) {
        if(this.player.slotIds[slot]<0)
        {
        	// Any negative id marks an empty slot, but only -1 shows the message.
        	if(this.player.slotIds[slot]==-1){
            	showNotice(new StringBuffer().append("<c=").append(colorCodes[0]).append(",-1>").
            			append("没有进行对应的快捷设置").toString());
            }
        }else
        if(this.player.slotIsSkill[slot]){
            if(this.player.action==77) return;
        	int skillId=this.player.slotIds[slot];
        	if(player.actionLock==0&&(player.freeCast||player.canUse(skillId)))
			{
				this.player.selectedSlot = skillId;
				player.startCooldown(slot);
				// Skill actions are numbered 12 above the value from Player.skillState.
				player.setAction(Player.skillState(skillId) + 12);	
			}
        }else{
            consumeSkill(slot);
        }
    }
		
	private void consumeSkill(int slot) {
		int i=0;
		while(i<this.player.inventory.items.size())
	    {
			Object obj=this.player.inventory.items.elementAt(i);
			if((obj instanceof Item)){
	    	 Item item = (Item)obj;        
	        if (item.def.id == this.player.slotIds[slot]) {
	        	if (!this.useItem(item)) break;
	        	player.inventory.remove(item, 1);
	            int usedId = this.player.slotIds[slot];
	            int j=0;
	            while (j < 8) {
	            	if (!this.player.slotIsSkill[j]) {
	              	  // Every non-skill slot holding the same item id loses one count, and a slot
	              	  // whose count reaches 0 is emptied.
	              	  if(this.player.slotIds[j] == usedId) {
	              		  this.player.slotCounts[j]--;
	              		if(this.player.slotCounts[j]==0){
	              			this.clearSlot(j);
	              		}
	                    }
	                  }
	                j++;
	            }
	            // Only the first matching inventory entry is used.
	            break;
	         }
	       }
	       i++;
	    }
	}
	private void clearSlot(int slot) {
		player.slotIds[slot] = -1;
		player.slotCounts[slot] = 0;
	}
	
    private void addItemCount(Item item) {
	    for(int i=0,count=this.player.inventory.items.size();i<count;i++)
	    {
	        Object obj=this.player.inventory.items.elementAt(i);
	        if((obj instanceof Item)&&((Item)obj).def.id == item.def.id){
	            // The slot index is slotPage * 4 + slotColumn, for example 1 * 4 + 2 = 6. Counts
	            // from every matching stack are added.
	            this.player.slotCounts[this.slotPage * 4 + this.slotColumn] += ((Item)obj).count;
  	    }
	    }
	}
	
    private void adjustSlotCounts(Buff buff, int count, boolean increase) {
	    for(int i=0;i<8;i++) {
	        if((this.player.slotIsSkill[i])||(this.player.slotIds[i] != buff.id)) continue;
	        if (increase) {
	            this.player.slotCounts[i] += count;
	        } else {
	        	this.player.slotCounts[i] -= count;
	            // Counts never stay negative. A slot that drops to 0 or below is emptied.
	            if (this.player.slotCounts[i] > 0) continue;
	            this.player.slotCounts[i] = 0;
	            clearSlot(i);
	        }
	    }
	}
	private void updateEffects() {
		if (player.isDead()) {
			return;
		}
		if (timedItems.size() > 0) {
			for (int i=0;i<timedItems.size();i++) {
				Item item = (Item) timedItems.elementAt(i);
				if (item.duration > 0) {
					long currentTime = System.currentTimeMillis();
					// Durations count down in whole seconds measured from lastTick.
					if (currentTime - item.lastTick >= (1000)) {
						item.lastTick = System.currentTimeMillis();
						item.duration--;
						if (item.duration <= 0) {
							if (player.kind == 0) {
								if (item.def.kind == 0) {
									player.effectTimers[2] = 0;
								} else {
									player.effectTimers[3] = 0;
								}
							}
							timedItems.removeElement(item);
							if (timedItems.size() <= 0) {
								return;
							}
						}
					}
				}
			}
		}
	}
	private void centerOnPlayer() {
		if (map == null) {
			return;
		}
		if (!cameraLocked) {
			// This centres the player in the 240x320 view and clamps it to the map. Example: a map
			// 480 wide and player x 400 give 280, which is clamped to 240.
			viewX = player.x - 120;
			if (viewX < 0) {
				viewX = 0;
			} else if (viewX > map.pixelWidth - 240) {
				viewX = map.pixelWidth - 240;
			}
			viewY = player.y - 160;
			if (viewY < 0) {
				viewY = 0;
			} else if (viewY > map.pixelHeight - 320) {
				viewY = map.pixelHeight - 320;
			}
			map.setView(viewX, viewY);
		}
	}
    private boolean canMoveTo(Actor actor, int dx, int dy) {
    	// A zero move counts as blocked.
    	if (dx == 0 && dy == 0) {
    		return false;
    	} else {
    		int newX = actor.x + dx;
    		int newY = actor.y + dy;
    		// The bounds are strict, and the top must sit more than 18 pixels below the map edge.
    		int spriteY = newY - 18;
    		if (newX > 0 && spriteY > 0 && newX + actor.width < map.pixelWidth && newY + actor.height < map.pixelHeight) {
    			// Only solid actors are tested against tiles. The range covers every tile the box
    			// overlaps, including the right and bottom edge tiles.
    			if (actor.solid) {
    				int startCol = newX / map.tileWidth;
    				int startRow = newY / map.tileHeight;
    				int endCol = (newX + actor.width) / map.tileWidth;
    				int endRow = (newY + actor.height) / map.tileHeight;  				
    				for (int col = startCol; col <= endCol; col++) {
    					for (int row = startRow; row <= endRow; row++) {
    						if (!map.isWalkable(col, row)) {
    							return false;
    						}
    					}
    				}
    			}
    			return true;
    		} else {
    			return false;
    		}
    	}
    }

	final boolean canMove(Actor actor) {
		return this.isPathClear(actor, actor.dx, actor.dy);
	}

	private boolean isPathClear(Actor actor, int dx, int dy) { // checks if the actor can move by dx/dy without a collision
		// Map collision is checked first. Only then are the other actors scanned, and the first
		// overlap ends the search.
		if (!this.canMoveTo(actor, dx, dy)) {
			return false;
		}
		int nx = actor.x + dx;
		int ny = actor.y + dy;
		for (int idx = 0; idx < activeEnemies.size(); ++idx) {
			Actor other;
			// The moving actor never blocks itself, and actors flagged passable never block
			// anyone.
			if ((other = (Actor) activeEnemies.elementAt(idx)) == actor
					|| other.hidden) continue;
			if (actor.kind == 0) { // player against the others
				switch (other.kind) {
					case 1: { // actor with several collision boxes
						for (int part = 0; part < other.frame.hitBoxes.length; ++part) {
							if (!Util.intersects(nx, ny, actor.width, actor.height, other.x + other.frame.hitBoxes[part].x, other.y + other.frame.hitBoxes[part].y, other.frame.hitBoxes[part].width, other.frame.hitBoxes[part].height)) continue;
							return false;
						}
						break;
					}
					case 2:
					case 3:
					case 4:
					case 5:
					case 11:
					case 12: { // passed through
						break;
					}
					case 9:
					case 10: { // attacks block only while active
						Monster hit;
						if (!(hit = (Monster) other).blocking
								|| hit.action == 4
								|| !Util.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
						return false;
					}
					default: { // generic collision
						if (!Util.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
						return false;
					}
				}
				continue;
			}
			if (actor.kind != 9
					&& actor.kind != 10) {
				if (actor.kind == 11) { // type 11 collides with its own first body box
					switch (other.kind) {
						case 0:
						case 2:
						case 3:
						case 4:
						case 5:
						case 9:
						case 10:
						case 11:
						case 12: {
							break;
						}
						case 1: { // multi-box actor
							for (int part = 0; part < other.frame.hitBoxes.length; ++part) {
								if (!Util.intersects(nx, ny, actor.width, actor.height, other.x + other.frame.hitBoxes[part].x, other.y + other.frame.hitBoxes[part].y, other.frame.hitBoxes[part].width, other.frame.hitBoxes[part].height)) continue;
								return false;
							}
							break;
						}
						default: {
							// This test uses the actor's first attack box, offset from the new
							// position, rather than its full bounds. frame.attackBoxes must have at
							// least one entry.
							if (!Util.intersects(nx + actor.frame.attackBoxes[0].x, ny
									+ actor.frame.attackBoxes[0].y, actor.frame.attackBoxes[0].width, actor.frame.attackBoxes[0].height, other.x, other.y, other.width, other.height)) break;
							return false;
						}
					}
					continue;
				}
				// The remaining actor types only collide when their solidity is positive.
				// Otherwise they pass through everything.
				if (actor.aiType <= 0) continue;
				switch (other.kind) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 12: { // checked against every collision box
						int length = other.frame.hitBoxes.length;
						for (int part = 0; part < length; ++part) {
							if (!Util.intersects(nx, ny, actor.width, actor.height, other.x + other.frame.hitBoxes[part].x, other.y + other.frame.hitBoxes[part].y, other.frame.hitBoxes[part].width, other.frame.hitBoxes[part].height)) continue;
							return false;
						}
						break;
					}
					case 9:
					case 10: { // attacks
						break;
					}
					default: {
						if (!Util.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
						return false;
					}
				}
				continue;
			}
			switch (other.kind) { // attack against the others
				case 0: {
					// Actor id 203 in state 6 passes through the player.
					if (actor.typeId == 203 && actor.action == 6
							|| !Util.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
					return false;
				}
				case 1: {
					for (int part = 0; part < other.frame.hitBoxes.length; ++part) {
						if (!Util.intersects(nx, ny, actor.width, actor.height, other.x + other.frame.hitBoxes[part].x, other.y + other.frame.hitBoxes[part].y, other.frame.hitBoxes[part].width, other.frame.hitBoxes[part].height)) continue;
						return false;
					}
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
				case 10:
				case 12: {
					break;
				}
				default: {
					if (!Util.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
					return false;
				}
			}
		}
		return true;
	}

	public final boolean moveActor(Actor actor, int dx, int dy) { // moves the actor by its pending offset, in steps when the offset is large
		int ddx = actor.dx;
		int ddy = actor.dy;
		if (actor.kind == 0) {
			
		}
		// Offsets within one step of 12 horizontally and 6 vertically are tested as a single move.
		// Larger ones are split so collisions are checked along the way, not only at the
		// destination.
		if (
				Math.abs(ddx) <= Math.abs(12)
						&& Math.abs(ddy) <= Math.abs(6)) {
			if (this.canMove(actor)) {
				actor.moveBy(ddx, ddy);
				if (actor.kind == 0) {
					this.checkTileEvent();
				}
				return true;
			}
			return false;
		}
		// large movement - step by step
		int stepX = 0;
		int stepY = 0;
		int remX = 0;
		int remY = 0;
		int steps = 0;
		switch (actor.direction) {
			case 0: { // moving up
				stepY = -6;
				// Java division and remainder keep the dividend's sign, so negative offsets work
				// too: ddy = -14 gives steps = 2 and remY = -2, moving -6, -6, then -2.
				steps = ddy / -6;
				remX = 0;
				remY = ddy % 6;
				break;
			}
			case 1: { // moving down
				stepY = 6;
				steps = ddy / 6;
				remX = 0;
				remY = ddy % 6;
				break;
			}
			case 2: { // moving left
				stepX = -12;
				steps = ddx / -12;
				remX = ddx % 12;
				remY = 0;
				break;
			}
			case 3: { // moving right
				// Example: ddx = 30 gives two steps of 12 and a remainder of 6.
				stepX = 12;
				steps = ddx / 12;
				remX = ddx % 12;
				remY = 0;
				break;
			}
			// In the diagonal cases the step count comes from the major axis. The minor axis moves
			// 3 or 6 per step alongside it.
			case 11: { // mostly up, slightly left
				stepX = -3;
				stepY = -6;
				steps = ddy / -6;
				remX = ddx % 3;
				remY = ddy % 6;
				break;
			}
			case 12: { // mostly up, slightly right
				stepX = 3;
				stepY = -6;
				steps = ddy / -6;
				remX = ddx % 3;
				remY = ddy % 6;
				break;
			}
			case 21: { // mostly down, slightly left
				stepX = -3;
				stepY = 6;
				steps = ddy / 6;
				remX = ddx % 3;
				remY = ddy % 6;
				break;
			}
			case 22: { // mostly down, slightly right
				stepX = 3;
				stepY = 6;
				steps = ddy / 6;
				remX = ddx % 3;
				remY = ddy % 6;
				break;
			}
			case 31: { // mostly left, slightly up
				stepX = -12;
				stepY = -6;
				steps = ddx / -12;
				remX = ddx % 12;
				remY = ddy % 6;
				break;
			}
			case 32: { // mostly left, slightly down
				stepX = -12;
				stepY = 6;
				steps = ddx / -12;
				remX = ddx % 12;
				remY = ddy % 6;
				break;
			}
			case 41: { // mostly right, slightly up
				stepX = 12;
				stepY = -6;
				steps = ddx / 12;
				remX = ddx % 12;
				remY = ddy % 6;
				break;
			}
			case 42: { // mostly right, slightly down
				stepX = 12;
				stepY = 6;
				steps = ddx / 12;
				remX = ddx % 12;
				remY = ddy % 6;
				break;
			}
		}
		// A direction not listed above leaves steps and both remainders at zero, so nothing moves
		// and true is returned.
		int n = 0;
		// A blocked step returns false but keeps the steps already taken, so the actor can end
		// partway along the offset.
		while (n < steps) {
			if (!this.isPathClear(actor, stepX, stepY)) {
				return false;
			}
			actor.moveBy(stepX, stepY);
			// The player triggers tile events after every step, so tiles crossed midway fire too.
			if (actor.kind == 0) {
				this.checkTileEvent();
			}
			++n;
		}
		if (remY != 0
				|| remX != 0) {
			if (!this.isPathClear(actor, remX, remY)) {
				return false;
			}
			actor.moveBy(remX, remY);
			if (actor.kind == 0) {
				this.checkTileEvent();
			}
		}
		return true;
	}

	private void updateText() { // advances the message display
		switch (this.dirty) {
			case 0: { // takes the next queued message
				if (this.messageQueue.size() <= 0) break;
				this.setPendingText((String) this.messageQueue.elementAt(0));
				this.messageQueue.removeElementAt(0);
				break;
			}
			case 1: {
				// The cursor climbs by 10 per tick and is pinned at 63. Starting from 3 it reads
				// 13, 23 ... 53, then 63, and scrolling starts.
				if (this.textOffsetX < 53) {
					this.textOffsetX += 10;
					break;
				}
				this.textOffsetX = 63;
				this.dirty = 2;
				break;
			}
			case 2: { // text scrolling
				// The text scrolls 6 pixels a tick until its width plus 118 is reached. It is then
				// cleared, and state 0 takes the next message. currentText must be non-null here.
				this.textOffsetY += 6;
				if (this.textOffsetY <= this.font.stringWidth(this.currentText)
						+ 126 - 8) break;
				this.textOffsetY = this.font.stringWidth(this.currentText)
						+ 126 - 8;
				this.dirty = 0;
				this.currentText = null;
				break;
			}
		}
	}

	private void updateCamera() { // handles camera movement for map transitions
		int done = 0;
		if (this.moveMode == 0) { // moves toward the target, at once when both steps are -1
			if (this.moveStepX == -1
					&& this.moveStepY == -1) {
				// Both steps at -1 mean a jump straight to the target (moveTargetX, moveTargetY).
				this.viewX = this.moveTargetX;
				this.viewY = this.moveTargetY;
			} else {
				if (this.viewX < this.moveTargetX) {
					this.viewX += this.moveStepX;
					// This clamp makes a step larger than the remaining distance land exactly on
					// the target instead of overshooting.
					if (this.viewX > this.moveTargetX) {
						this.viewX = this.moveTargetX;
					}
				} else if (this.viewX > this.moveTargetX) {
					this.viewX -= this.moveStepX;
					if (this.viewX < this.moveTargetX) {
						this.viewX = this.moveTargetX;
					}
				}
				if (this.viewY < this.moveTargetY) {
					this.viewY += this.moveStepY;
					if (this.viewY > this.moveTargetY) {
						this.viewY = this.moveTargetY;
					}
				} else if (this.viewY > this.moveTargetY) {
					this.viewY -= this.moveStepY;
					if (this.viewY < this.moveTargetY) {
						this.viewY = this.moveTargetY;
					}
				}
			}
			if (this.viewX == this.moveTargetX
					&& this.viewY == this.moveTargetY) {
				done = 1;
			}
		} else if (this.moveMode == 1) { // pans for a fixed number of steps
			// moveStepsDone counts completed steps up to moveSteps.
			if (this.moveStepsDone < this.moveSteps) {
				++this.moveStepsDone;
				this.viewX += this.moveStepX;
				this.viewY += this.moveStepY;
			} else {
				done = 1;
			}
		}
		// The view is applied every tick, including the finishing one, before the transition ends.
		this.map.setView(this.viewX, this.viewY); // update map view position
		this.refreshVisibleLists();
		if (done != 0) {
			Resources.clearKeys();
			this.state = 12;
			if (this.mode == 2) {
				this.exitRequested = true;
			}
		}
	}

	private void updatePause() { // timed pause over the current page
		// pauseElapsed grows by 80 per tick. The pause ends once it exceeds pauseLength,
		// restoring the state saved in prevState.
		this.pauseElapsed += 80;
		this.refreshVisibleLists();
		if (this.pauseElapsed > this.pauseLength) {
			this.state = this.prevState;
			if (this.mode == 2) {
				this.exitRequested = true;
			}
			Resources.clearKeys();
		}
		if (this.cursorVisible && this.overlay != null) {
			this.overlay.update();
		}
	}

	private void updateSprites() {
		if (this.actors != null) {
			int done = 1;
			int length = this.actors.length;
			for (int idx = 0; idx < length; ++idx) {
				if (this.actors[idx] == null
						|| !this.actors[idx].animating) continue;
				this.actors[idx].animation = this.actors[idx].sprite.animations[this.actors[idx].animationIndex];
				// One frame is shown per tick, and playback stops once frameIndex reaches
				// frameCount - 1.
				if (this.actors[idx].frameIndex < this.actors[idx].animation.frameCount - 1) {
					this.actors[idx].frame = this.actors[idx].sprite.frames[this.actors[idx].animation.frameIds[this.actors[idx].frameIndex]];
					// Attacks in state 5 or higher get the hit callback on every frame shown.
					if ((this.actors[idx].kind == 10
							|| this.actors[idx].kind == 9)
							&& this.actors[idx].action >= 5) {
						((Monster) this.actors[idx]).onHitFrame();
					}
					++this.actors[idx].frameIndex;
					done = 0;
					continue;
				}
				this.actors[idx].animating = false;
				// Persistent actors stop animating without the end callback.
				if (this.actors[idx].keepAfterAnimation) continue;
				this.actors[idx].onAnimationEnd();
			}
			// The list is dropped only when no actor advanced this tick, which also stops further
			// work here.
			if (done != 0) {
				this.actors = null;
				if (this.mode == 2) {
					this.exitRequested = true;
				}
			}
		}
	}

	private void updateMovingSprites() {
		this.refreshVisibleLists();
		int done = 1;
		int length = this.actors.length;
		for (int idx = 0; idx < length; ++idx) {
			if (this.actors[idx] == null) continue;
			// These arrays are parallel to actors. moveSpeeds is the speed per tick,
			// moveProgress the distance so far, moveDistances the target, and moveDirs the direction
			// (0 up, 1 down, 2 left, 3 right).
			if (this.moveSpeeds[idx] != 0) {
				// One speed step is added unless that would pass the target, in which case the
				// counter is clamped: speed 4 with target 10 gives 4, 8, then 10.
				if (this.moveProgress[idx] < this.moveDistances[idx] - this.moveSpeeds[idx]) {
					this.moveProgress[idx] += this.moveSpeeds[idx];
				} else {
					this.moveProgress[idx] = this.moveDistances[idx];
				}
				if (this.moveProgress[idx] < this.moveDistances[idx]) {
					this.actors[idx].setAction(1);
					switch (this.moveDirs[idx]) {
						case 0: {
							this.actors[idx].moveBy(0, -this.moveSpeeds[idx]);
							break;
						}
						case 1: {
							this.actors[idx].moveBy(0, this.moveSpeeds[idx]);
							break;
						}
						case 2: {
							this.actors[idx].moveBy(-this.moveSpeeds[idx], 0);
							break;
						}
						case 3: {
							this.actors[idx].moveBy(this.moveSpeeds[idx], 0);
							break;
						}
					}
					if (this.actors[idx] == this.player) {
						if (this.followPlayer) {
							this.centerOnPlayer();
						} else {
							// keep the camera centred on the player, inside the map
							this.savedViewX = this.player.x - 120;
							if (this.savedViewX < 0) {
								this.savedViewX = 0;
							} else if (this.savedViewX > this.map.pixelWidth - 240) {
								this.savedViewX = this.map.pixelWidth - 240;
							}
							this.savedViewY = this.player.y - 160;
							if (this.savedViewY < 0) {
								this.savedViewY = 0;
							} else if (this.savedViewY > this.map.pixelHeight - 320) {
								this.savedViewY = this.map.pixelHeight - 320;
							}
						}
					}
					done = 0;
					continue;
				}
			} else if (this.moveProgress[idx] > 0) {
				--this.moveProgress[idx];
				this.actors[idx].updateWait();
				this.actors[idx].setAction(1);
				done = 0;
				continue;
			}
			this.actors[idx].setAction(0);
		}
		// Once every actor has finished, all the arrays are freed together and the screen returns
		// to state 12.
		if (done != 0) {
			this.actors = null;
			this.moveDirs = null;
			this.moveSpeeds = null;
			this.moveDistances = null;
			this.moveProgress = null;
			this.state = 12;
			if (this.mode == 2) {
				this.exitRequested = true;
			}
			Resources.clearKeys();
		}
	}

    private void processKeys() {
        if(!Resources.anyKeyPressed()) {
            return;
        }
        // While hidden, only key 10 is handled. It restores lastState unless that is -1, and
        // restarts the cover music except in states 0 and 4.
        if(isHidden) {
            if(Resources.isKeyPressed(10, true)) {
                if(isIntro) {
                    isIntro = false;
                }
                if(lastState != -1) {
                    state = lastState;
                }
                if(state != 4 && state != 0) {
                    playMusic(coverMusicPath);
                }
                isHidden = false;
            }
            return;
        }
        switch(state) {
            case 0:
                return;

            case 1:
            case 2:
                if(Resources.isKeyPressed(10, true)) {
                    dialog = null;
                    state = prevState;
                }
                break;

            case 3:
                if(Resources.isKeyPressed(2, true)) {
                    // Index 0 means music off. Here the player is closed and set to null rather
                    // than given volume 0, so no other branch may touch musicPlayer while
                    // volumeIndex is 0.
                    if(volumeIndex > 0) {
                        volumeIndex--;
                        if(volumeIndex == 0) {
                            musicPlayer.close();
                            musicPlayer = null;
                            break;
                        }
                        // Stop, set volume, then start: the new level is applied by restarting the
                        // track at volumeLevels[volumeIndex], from 25 to 100.
                        musicPlayer.stop();
                        musicPlayer.setVolume(volumeLevels[volumeIndex]);
                        musicPlayer.play();
                        break;
                    }
                    break;
                }
                if(Resources.isKeyPressed(3, true)) {
                    if(volumeIndex < volumeLevels.length - 1) {
                        volumeIndex++;
                        // Reaching 1 means the index was 0 and musicPlayer is null, so the player
                        // is rebuilt through playMusic instead of being adjusted.
                        if(volumeIndex == 1) {
                            playMusic(coverMusicPath);
                            break;
                        }
                        musicPlayer.stop();
                        musicPlayer.setVolume(volumeLevels[volumeIndex]);
                        musicPlayer.play();
                        break;
                    }
                    break;
                }
                if(Resources.isKeyPressed(10, true))
                    state = prevState;
                break;

            case 4:
                if(Resources.isKeyPressed(10, true)) {
                    // Key 10 starts with music off. Select turns it on at 50 if it was off,
                    // otherwise it keeps the chosen level.
                    volumeIndex = 0;
                    showMenu();
                } else if(Resources.isConfirmPressed()) {
                    if(volumeIndex == 0) {
                        volumeIndex = 2;
                    }
                    playMusic(coverMusicPath);
                    showMenu();
                }
                // Cleared so the key that left this screen is not read by the menu.
                Resources.clearKeys();
                break;

            case 5:
                switch(menuPhase) {
                default:
                    break;

                case 0:
                    if(Resources.anyKeyPressed()) {
                        menuPhase++;
                        optionY = 4;
                    }
                    break;

                case 4:
                    // The exit prompt takes priority over the link prompt, and both block menu
                    // movement.
                    if(confirmExit) {
                        if(Resources.isKeyPressed(9, true))
                            exitGame();
                        else
                        if(Resources.isKeyPressed(10, true))
                            confirmExit = false;
                        break;
                    }
                    if(confirmLink) {
                        if(Resources.isKeyPressed(9, true)) {
                            confirmLink = false;
                            // exitGame runs before the platform request. A failed request is only
                            // printed.
                            exitGame();
                            String s = GameMidlet.getProperty("GameCenterUrl");
                            try {
                                GameMidlet.midletInstance.platformRequest(s);
                            }
                            catch(ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if(Resources.isKeyPressed(10, true)) {
                            confirmLink = false;
                            break;
                        }
                        break;
                    }
                    // menuIndex wraps within 0..6. Up sets optionY to index*5 (index 3 gives 15),
                    // while Down changes it only when wrapping to 0.
                    if(Resources.isUpPressed()) {
                        menuIndex--;
                        if(menuIndex < 0)
                            menuIndex = 6;
                        optionY = menuIndex * 5;
                        break;
                    }
                    if(Resources.isDownPressed()) {
                        menuIndex++;
                        if(menuIndex > 6) {
                            menuIndex = 0;
                            optionY = 0;
                        }
                        break;
                    }
                    if(!Resources.isConfirmPressed())
                        break;
                    switch(menuIndex) {
                    case 0:
                        // new game
                        ScriptRunner.clear();
                        loadingProgress = 0;
                        startLoading();
                        hasSaveFile = true;
                        loadGameData();
                        startBattle(0, 1);
                        actorTargets = null;
                        actorTargets = new int[15][3];
                        setTitle("start.s", false);
                        break;

                    case 1:
                        readRecordNames("ZS_recordTitle");
                        // Fixing prevState at 5 makes back from the load list return to the main
                        // menu.
                        prevState = 5;
                        state = 7;
                        dialogIndex = 0;
                        break;

                    case 2:
                        prevState = state;
                        state = 3;
                        break;

                    case 3:
                        // States 1 and 2 both close on key 10 and return to prevState.
                        dialog = new TextBox(" \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 取消：右软键\n攻击：数字键5\n\n技能及物品快捷键：1、3、7、9\n开启小地图：0\n切换攻击组合：*键\n切换技能页：#键", panelWidth - 20, panelHeight - 40, font.getHeight() / 10, font.getHeight(), font);
                        prevState = state;
                        state = 1;
                        break;

                    case 4:
                        dialog = new TextBox("\n发行商：示例发行\n开发商:示例游戏工作室。\n客服电话：000-00000000\n客服Email:support@studio.example\n", panelWidth - 20, panelHeight - 40, font.getHeight() / 10, font.getHeight(), font);
                        prevState = state;
                        state = 2;
                        break;

                    case 5:
                        confirmLink = true;
                        break;

                    case 6:
                        confirmExit = true;
                        break;
                    }
                    break;
                }
                break;

            case 6:
                // The CG screen waits at step 6 for any key. The sprite frames are dropped before
                // the sprite itself, then the start images load.
                if(cgStep == 6 && Resources.anyKeyPressed()) {
                    prevState = state;
                    cgStep++;
                    cgFlashImage = null;
                    cgSprite.images = null;
                    cgSprite = null;
                    mapCache = null;
                    cgImage = null;
                    loadStartImages();
                    Resources.clearKeys();
                }
                break;

            case 7:
                if(Resources.isUpPressed()) {
                    // The load list wraps over all three slots, autosave included.
                    dialogIndex--;
                    if(dialogIndex < 0) {
                        dialogIndex = saveSlotNames.length - 1;
                        break;
                    }
                    break;
                }
                if(Resources.isDownPressed()) {
                    dialogIndex++;
                    if(dialogIndex >= saveSlotNames.length) {
                        dialogIndex = 0;
                        break;
                    }
                    break;
                }
                if(Resources.isConfirmPressed()) {
                    // An empty slot (-1) ignores select. The record key is "ZS" plus the slot
                    // name, e.g. slot 1 reads "ZSzsdhh0".
                    if(saveSlotRoles[dialogIndex] != -1) {
                        startLoading();
                        loadGameData();
                        loadGameRecord((new StringBuffer()).append("ZS").append(saveRecordNames[dialogIndex]).toString());
                        IntValue intValue = ScriptRunner.getVariable(eventKeys[1]);
                        chapter = intValue.value;
                        // Chapter 0 restarts from "start.s" and restores roleType from the slot.
                        // Any other chapter loads "<chapter>.s", e.g. 3 gives "3.s".
                        if(chapter == 0) {
                            setTitle("start.s", false);
                            ScriptRunner.setVariable("roleType", new IntValue(saveSlotRoles[dialogIndex]));
                            break;
                        }
                        setTitle((new StringBuffer()).append(chapter).append(".s").toString(), true);
                        break;
                    }
                    break;
                }
                if(Resources.isKeyPressed(10, true)) {
                    // Returning to the system menu (18) shows its cursor again.
                    if(prevState == 18)
                        cursorVisible = true;
                    state = prevState;
                }
                break;

            case 8:
                // slot 0 is the autosave and cannot be picked here
                if(Resources.isUpPressed()) {
                    dialogIndex--;
                    // Slots wrap over 1..2 only, so Up from 1 goes to 2 and Down from 2 goes to 1.
                    if(dialogIndex <= 0) {
                        dialogIndex = saveSlotNames.length - 1;
                        break;
                    }
                    break;
                }
                if(Resources.isDownPressed()) {
                    dialogIndex++;
                    if(dialogIndex >= saveSlotNames.length) {
                        dialogIndex = 1;
                        break;
                    }
                    break;
                }
                if(Resources.isConfirmPressed()) {
                    // Storing roleType makes the slot non-empty for the load list. The title
                    // record is written before the slot's own record.
                    saveSlotRoles[dialogIndex] = Player.roleType;
                    saveSlotInfo[dialogIndex] = currentTitle;
                    writeRecordNames("ZS_recordTitle");
                    saveGameRecord((new StringBuffer()).append("ZS").append(saveRecordNames[dialogIndex]).toString());
                    state = 12;
                    enqueueMessage("保存成功");
                    break;
                }
                if(Resources.isKeyPressed(10, true)) {
                    if(prevState == 18)
                        cursorVisible = true;
                    state = prevState;
                }
                break;

            case 12:
                handleInput();
                break;

            case 14:
                if(captionBox != null) {
                    if(Resources.isUpPressed()) {
                        captionBox.finished = false;
                        // Up moves back by scrollStep and clamps at 0, where atTop is set. It does
                        // nothing once atTop is already true.
                        if(!captionBox.atTop) {
                            if(captionBox.topLine > 0)
                                captionBox.topLine -= captionBox.scrollStep;
                            if(captionBox.topLine <= 0) {
                                captionBox.topLine = 0;
                                captionBox.atTop = true;
                            } else {
                                captionBox.atTop = false;
                            }
                        }
                    } else
                    if(Resources.isDownPressed() || Resources.isFirePressed(true)) {
                        captionBox.finished = false;
                        // Down or fire advances one page while lines remain. With none left, the
                        // caption is finished.
                        if(captionBox.topLine + captionBox.linesPerPage < captionBox.lines.size()) {
                            captionBox.topLine += captionBox.linesPerPage;
                            if(captionBox.topLine <= 0)
                                captionBox.atTop = true;
                            else
                                captionBox.atTop = false;
                        } else {
                            captionBox.finished = true;
                        }
                    }
                    // A finished caption is discarded and play resumes in state 12. In mode 2 this
                    // also requests exit.
                    if(captionBox.finished) {
                        captionBox = null;
                        captionImage = null;
                        if(focusActor != null)
                            focusActor = null;
                        state = 12;
                        if(mode == 2)
                            exitRequested = true;
                        Resources.clearKeys();
                    }
                }
                break;

            case 15:
                handleShopInput();
                break;

            case 17:
                advanceTasks();
                break;

            case 18:
                handleKeys();
                break;

            case 21:
                if(Resources.anyKeyPressed()) {
                    isBossFight = false;
                    state = 12;
                }
                break;

            case 22:
                processInput();
                break;

            case 23:
                // Keys are ignored until comboCount reaches 10.
                if(Resources.anyKeyPressed() && caidan_flag >= 10) {
                    caidan_flag = 0;
                    // the key only leaves this screen: pending, it would pick a title menu entry
                    Resources.clearKeys();
                    this.releaseResources();
                    loadStartImages();
                }
                break;

            case 24:
                // pageIndex can reach pageTexts.length, one past the last page.
                if(Resources.isFirePressed(true) && pageIndex < pageTexts.length) {
                    pageIndex++;
                    cursorPos = 0;
                }
                break;

            case 25:
                handleInlayInput();
                break;

            case 26:
                handleEnhanceInput();
                break;

            case 27:
                handlePaidShopInput();
                break;
            }
    }

    /**
     * battleMode is reset on every call and set only when a direction is pressed while moveState
     * is 0.
     */
    private void handleInput() {
        battleMode = false;
        if(busy || player.isBusy())
            return;
        if(player.actionLock == 0) {
            if(Resources.isUpPressed()) {
                player.setDirection(0);
                battleMode = true;
            } else
            if(Resources.isDownPressed()) {
                player.setDirection(1);
                battleMode = true;
            } else
            if(Resources.isLeftPressed()) {
                player.setDirection(2);
                battleMode = true;
            } else
            if(Resources.isRightPressed()) {
                player.setDirection(3);
                battleMode = true;
            }
            if(battleMode) {
                // Turning the player puts a focused Npc back to its default direction.
                if(focusActor != null && (focusActor instanceof Npc))
                    focusActor.setDirection(((Npc)focusActor).defaultDirection);
                player.setAction(1);
            }
            if(autoMoving) {
                // Skills are paged by slotPage (0 or 1). Slot = key offset + page*4, e.g. page 1
                // with the third key gives slot 6.
                if(Resources.isKeyPressed(12, true))
                    useSkillSlot(0 + (slotPage << 2));
                else
                if(Resources.isKeyPressed(14, true))
                    useSkillSlot(1 + (slotPage << 2));
                else
                if(Resources.isKeyPressed(18, true))
                    useSkillSlot(2 + (slotPage << 2));
                else
                if(Resources.isKeyPressed(20, true))
                    useSkillSlot(3 + (slotPage << 2));
            }
        }
        // Both toggles flip between 0 and 1. Only one can change per call because of the else-if.
        if(Resources.isKeyPressed(22, true)) {
            Player.comboIndex++;
            if(Player.comboIndex > 1)
                Player.comboIndex = 0;
        } else
        if(Resources.isKeyPressed(21, true)) {
            slotPage++;
            if(slotPage > 1)
                slotPage = 0;
        }
        if(Resources.isFirePressed(true)) {
            dialogOpen = true;
            cutscene = false;
            if(player.actionLock == 0) {
                Actor npc = null;
                // The first actor in activeEnemies order that is kind 6, 7 or 8, not disabled and
                // in talk range wins.
                for(int i = 0; i < activeEnemies.size(); i++) {
                    Actor actor = (Actor)activeEnemies.elementAt(i);
                    if((actor.kind == 7 || actor.kind == 6 || actor.kind == 8) && !actor.hidden && player.canTalkTo(actor)) {
                        npc = actor;
                        break;
                    }
                }

                focusActor = npc;
                if(focusActor != null && focusActor.script != null) {
                    // Keys are cleared before the script starts so the same fire press is not read
                    // again by the caption.
                    Resources.clearKeys();
                    if(focusActor.action > 0)
                        focusActor.setAction(0);
                    cutscene = true;
                    setTitle(focusActor.script, false);
                    // turn the actor to face the player
                    int dx = focusActor.x - player.x;
                    int dy = focusActor.y - player.y;
                    // Vertical wins only when |dy| is strictly greater, so ties face sideways. An
                    // actor 10 below and 3 across (dy=10, dx=3) gets direction 0, the code Up
                    // gives the player, so it faces back up at the player.
                    focusActor.setDirection(Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? 0 : 1) : (dx > 0 ? 2 : 3));
                } else {
                    focusActor = null;
                }
            }
        }
        // These keys are exclusive, checked in order. Opening the system menu also resets pageTab
        // and drops the overlay. Key 10 works only in debug mode.
        if(Resources.isKeyPressed(11, true)) {
            isBossFight = !isBossFight;
        } else
        if(Resources.isKeyPressed(9, true)) {
            state = 18;
            pageTab = 0;
            overlay = null;
        } else
        if(Resources.isKeyPressed(10, true) && debugMode) {
            prevState = state;
            state = 27;
        }
    }

    // Dispatches key presses to the currently selected menu page.
    private void handleKeys() {
        // With the cursor hidden, keys act on the page tabs. Left and Right cycle pageTab through
        // pages 0..6, Down enters the current page and sets its starting cursor, and key 10 calls
        // resetState.
        if (!this.cursorVisible) {
            if (Resources.isLeftPressed()) {
                --this.pageTab;
                if (this.pageTab < 0) {
                    this.pageTab = 6;
                    return;
                }
            } else if (Resources.isRightPressed()) {
                ++this.pageTab;
                if (this.pageTab > 6) {
                    this.pageTab = 0;
                    return;
                }
            } else {
                if (Resources.isDownPressed()) {
                    this.cursorVisible = true;
                    // Each page resets its own cursor fields on entry. Pages 2 and 5 hide the
                    // cursor again and show a message when they have nothing to list.
                    switch (this.pageTab) {
                        case 0 : {
                            this.mapType = 0;
                            this.initDescription();
                            return;
                        }
                        case 1 : {
                            this.menuMode = 0;
                            this.subMode = 0;
                            this.buildEquippedTip();
                            return;
                        }
                        case 2 : {
                            if (this.player.inventory.count() > 0) {
                                this.listCursor = 0;
                                this.pageIndex = 0;
                                this.pageSelectorFocused = false;
                                this.showItemTip(this.player.inventory.items);
                                this.closing = false;
                                this.slotColumn = 0;
                                return;
                            }
                            this.cursorVisible = false;
                            this.addMessage("\u6682\u65e0\u7269\u54c1\uff01", 0, (byte)1);
                            return;
                        }
                        case 3 : {
                            this.groupIndex = 0;
                            this.cursorStyle = 0;
                            this.slotColumn = 0;
                            this.overlay = null;
                            return;
                        }
                        case 4 : {
                            this.actionRow = 0;
                            this.actionCol = 0;
                            this.actionSlot = 0;
                            this.actionMode = 0;
                            this.animating = false;
                            // descW holds the action count for the player's role type, the upper
                            // bound for actionSlot on this page.
                            this.descW = ActionData.countFor(this.player.roleType);
                            this.actionTick = 0;
                            return;
                        }
                        case 5 : {
                            this.rewardCount = this.countEquippedSlots();
                            this.rewardIndex = 0;
                            this.optionY = 0;
                            if (this.rewardCount > 0) {
                                // rewardCount bounds rewardIndex, and tasks is only read
                                // here when rewardCount is above 0.
                                this.buildRewardTip(this.tasks[this.rewardIndex].isMain, this.tasks[this.rewardIndex].id);
                                return;
                            }
                            this.cursorVisible = false;
                            this.addMessage("\u6682\u65e0\u4efb\u52a1\uff01", 0, (byte)1);
                            return;
                        }
                        case 6 : {
                            this.cursorRow = 0;
                            break;
                        }
                        default : {
                            break;
                        }
                    }
                    return;
                }
                if (Resources.isKeyPressed(10, true)) {
                    this.resetState();
                    return;
                }
            }
        } else if (Resources.isUpPressed()) {
            if (!this.menuOpen) {
                switch (this.pageTab) {
                    case 0 : {
                        // equipType wraps through 0..3, and the description is rebuilt on every
                        // move.
                        this.mapType = --this.mapType < 0 ? (byte)3 : this.mapType;
                        this.initDescription();
                        return;
                    }
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                // cellIndex is a grid of two rows of three, indexed row*3+col. Up
                                // switches the row and keeps the column, so 1 goes to -2 and then
                                // to 4.
                                this.menuMode = (byte)(this.menuMode - 3);
                                if (this.menuMode < 0) {
                                    this.menuMode = (byte)(this.menuMode + 6);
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
                            if (!this.pageSelectorFocused) {
                                // Up moves one row of four cells. Leaving the top row puts the
                                // cursor on the page selector (pageSelectorFocused true) and drops
                                // the tip overlay.
                                this.listCursor -= 4;
                                if (this.listCursor < 0) {
                                    this.pageSelectorFocused = true;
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
                                this.pageSelectorFocused = false;
                                this.listCursor = 0;
                            }
                            if (!this.pageSelectorFocused) {
                                this.showItemTip(this.player.inventory.items);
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
                                    this.cursorStyle = 1;
                                    this.shopSub = 3;
                                    break;
                                }
                                case 1: {
                                    this.shopSub = (byte)(this.shopSub - 3);
                                    if (this.shopSub < 0) {
                                        this.shopSub = 0;
                                        this.cursorStyle = 0;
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
        } else if (Resources.isDownPressed()) {
            if (!this.menuOpen) {
                switch (this.pageTab) {
                    case 0 : {
                        this.mapType = ++this.mapType > 3 ? (byte)0 : this.mapType;
                        this.initDescription();
                        return;
                    }
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                // Down switches the row and keeps the column, so 4 goes to 7 and
                                // then to 1.
                                this.menuMode = (byte)(this.menuMode + 3);
                                if (this.menuMode > 5) {
                                    this.menuMode = (byte)(this.menuMode - 6);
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
                            if (!this.pageSelectorFocused) {
                                this.listCursor += 4;
                                // Down moves one row of four cells. Past index 19, or when
                                // isPageEnd(false) reports true, the cursor moves onto the page
                                // selector instead.
                                if (this.listCursor > 19 || this.isPageEnd(false)) {
                                    this.pageSelectorFocused = true;
                                    this.overlay = null;
                                }
                            } else {
                                // Same rule as Up: Down re-enters at cell 0 unless
                                // isPageOutOfRange(false) reports true.
                                if (this.isPageOutOfRange(false)) {
                                    this.showNoEquipMessage();
                                    return;
                                }
                                this.pageSelectorFocused = false;
                                this.listCursor = 0;
                            }
                            if (!this.pageSelectorFocused) {
                                this.showItemTip(this.player.inventory.items);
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
                                    this.cursorStyle = 1;
                                    this.shopSub = 0;
                                    break;
                                }
                                case 1: {
                                    this.shopSub = (byte)(this.shopSub + 3);
                                    if (this.shopSub > 5) {
                                        this.shopSub = 0;
                                        this.cursorStyle = 0;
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
            if (Resources.isLeftPressed()) {
                if (this.menuOpen) {
                    return;
                }
                switch (this.pageTab) {
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                --this.menuMode;
                                // Left wraps within the row, so 0 goes to 2 and 3 goes to 5. The
                                // check for 2 catches stepping off the start of the second row.
                                if (this.menuMode < 0 || this.menuMode == 2) {
                                    this.menuMode = (byte)(this.menuMode + 3);
                                }
                                this.buildEquippedTip();
                                return;
                            }
                            case 1 : {
                                // On the bag list the index stays within 0..bagCount-1. Left stops
                                // at 0 and Right stops at the last entry; neither wraps.
                                if (this.listCursor > 0) {
                                    --this.listCursor;
                                }
                                if (this.listCursor == this.bagCount) {
                                    this.listCursor = 0;
                                }
                                // Keeps the selected entry inside a six-line window. With 10
                                // entries, index 5 starts the window at 3, and index 6 or more
                                // pins it at 4 so the last six show. Lists of six or fewer never
                                // scroll.
                                this.bagScrollStart = this.bagCount <= 6 ? 0 : (this.listCursor < 3 ? 0 : (this.listCursor >= this.bagCount - 3 - 1 ? this.bagCount - 6 : this.listCursor - 2));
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
                            if (!this.pageSelectorFocused) {
                                --this.listCursor;
                                // Leaving the first column (index below 0 or remainder 3) wraps to
                                // the last column of the same row. It then steps back while
                                // isPageEnd(false) reports true. For example, 4 goes to 3, becomes
                                // 7, and if isPageEnd(false) holds for 7 and 6, it ends at 5.
                                if (this.listCursor < 0 || this.listCursor % 4 == 3) {
                                    this.listCursor += 4;
                                    while (this.isPageEnd(false)) {
                                        --this.listCursor;
                                    }
                                }
                                this.showItemTip(this.player.inventory.items);
                                return;
                            }
                            // The page selector cycles pageIndex through 0..5, which gives six
                            // pages of 20 cells.
                            --this.pageIndex;
                            if (this.pageIndex < 0) {
                                this.pageIndex = 5;
                                return;
                            }
                            break;
                        }
                        // While a shortcut slot is being chosen, Left and Right cycle slotColumn
                        // through columns 0..3.
                        --this.slotColumn;
                        if (this.slotColumn < 0) {
                            this.slotColumn = 3;
                            return;
                        }
                        break;
                    }
                    case 3 : {
                        this.overlay = null;
                        if (this.closing) {
                            --this.slotColumn;
                            if (this.slotColumn < 0) {
                                this.slotColumn = 3;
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
                                    this.shopSub = 5;
                                }
                                if (this.shopSub < 0) {
                                    this.shopSub = 2;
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
                        // descW, and 2 picks one of six actions.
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
                                    this.actionSlot = this.descW - 1;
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
                        this.buildRewardTip(this.tasks[this.rewardIndex].isMain, this.tasks[this.rewardIndex].id);
                        break;
                    }
                    default : {
                        break;
                    }
                }
                return;
            }
            if (Resources.isRightPressed()) {
                if (this.menuOpen) {
                    return;
                }
                switch (this.pageTab) {
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                ++this.menuMode;
                                // Right wraps within the row, so 2 goes to 0 and 5 goes to 3. The
                                // check for 3 catches stepping off the end of the first row.
                                if (this.menuMode > 5 || this.menuMode == 3) {
                                    this.menuMode = (byte)(this.menuMode - 3);
                                }
                                this.buildEquippedTip();
                                return;
                            }
                            case 1 : {
                                if (this.listCursor < this.bagCount - 1) {
                                    ++this.listCursor;
                                }
                                this.bagScrollStart = this.bagCount <= 6 ? 0 : (this.listCursor < 3 ? 0 : (this.listCursor >= this.bagCount - 3 - 1 ? this.bagCount - 6 : this.listCursor - 2));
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
                            if (!this.pageSelectorFocused) {
                                ++this.listCursor;
                                // Crossing the right edge (remainder 0) wraps back to the start of
                                // the row, so 3 goes to 4 and then to 0. Otherwise, if
                                // isPageEnd(false) reports true, the cursor also returns to the
                                // start of its row.
                                if (this.listCursor % 4 == 0) {
                                    this.listCursor -= 4;
                                } else if (this.isPageEnd(false)) {
                                    this.listCursor -= this.listCursor % 4;
                                }
                                this.showItemTip(this.player.inventory.items);
                                return;
                            }
                            ++this.pageIndex;
                            if (this.pageIndex > 5) {
                                this.pageIndex = 0;
                                return;
                            }
                            break;
                        }
                        ++this.slotColumn;
                        if (this.slotColumn > 3) {
                            this.slotColumn = 0;
                            return;
                        }
                        break;
                    }
                    case 3 : {
                        this.overlay = null;
                        if (this.closing) {
                            ++this.slotColumn;
                            if (this.slotColumn > 3) {
                                this.slotColumn = 0;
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
                                    this.shopSub = 0;
                                }
                                if (this.shopSub > 5) {
                                    this.shopSub = 3;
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
                                if (++this.actionSlot > this.descW - 1) {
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
                        this.buildRewardTip(this.tasks[this.rewardIndex].isMain, this.tasks[this.rewardIndex].id);
                        break;
                    }
                    default : {
                        break;
                    }
                }
                return;
            }
            if (Resources.isConfirmPressed()) {
                switch (this.pageTab) {
                    case 0 : {
                        if (this.player.freePoints <= 0) {
                            return;
                        }
                        this.player.freePoints -= 1;
                        // mapType picks the stat that gains 20: 0 power, 1 guard, 2 speed, 3
                        // spirit. updateStats(false) runs after the change.
                        switch (this.mapType) {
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
                        this.player.updateStats(false);
                        return;
                    }
                    case 1 : {
                        switch (this.subMode) {
                            case 0 : {
                                // With the menu open, button 0 calls collectItems and button 1
                                // unequips the slot given by getDirectionCode(). The menu closes
                                // either way.
                                if (this.menuOpen) {
                                    switch (this.actionCursor) {
                                        case 0 : {
                                            this.collectItems();
                                            break;
                                        }
                                        case 1 : {
                                            this.player.equip(this.getDirectionCode(), null);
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
                                EquipItem entry = (EquipItem)this.bagItems.elementAt(this.listCursor);
                                // Equips the chosen entry into its own def.slot, then returns to
                                // the grid with the list index and scroll reset. listCursor must be
                                // below bagItems.size().
                                this.player.equip(entry.def.slot, entry);
                                this.buildEquippedTip();
                                this.subMode = 0;
                                this.bagScrollStart = 0;
                                this.listCursor = 0;
                                return;
                            }
                            default : {
                                return;
                            }
                        }
                        break;
                    }
                    case 2 : {
                        if (!this.pageSelectorFocused) {
                            if (!this.inDetail) {
                                if (this.menuOpen) {
                                    this.useSelectedItem(this.player.inventory.items);
                                    return;
                                }
                                if (this.closing) {
                                    this.closing = false;
                                    // The bag is addressed as pages of 20 cells, so pageIndex 1
                                    // with listCursor 7 reads item 27. listCursor must point at an
                                    // existing item here, or elementAt throws.
                                    Item item = (Item)this.player.inventory.items.elementAt(this.pageIndex * 20 + this.listCursor);
                                    // The shortcut slot is slotColumn (column 0..3) plus slotPage
                                    // times 4, so the two banks cover slots 0 to 7. For example,
                                    // slotColumn 2 in bank 1 gives slot 6.
                                    int slot = this.slotColumn + (this.slotPage << 2);
                                    // clearSlot runs before the new id is written, so it still
                                    // sees what the slot held before.
                                    this.clearSlot(slot);
                                    this.player.slotIds[slot] = item.def.id;
                                    this.addItemCount(item);
                                    this.player.slotIsSkill[slot] = false;
                                    this.player.setItemShortcut(slot, item.def.iconIndex);
                                    this.player.refreshShortcut(slot);
                                    return;
                                }
                                this.setupMenu(this.player.inventory.items, (byte)3);
                                return;
                            }
                            this.inDetail = false;
                            // The sale passes bonusPoints times 3 and bonusPoints itself; with
                            // bonusPoints 2 that is 6 and 2.
                            this.player.inventory.combine((Material)this.player.inventory.items.elementAt(this.pageIndex * 20 + this.listCursor), this.bonusPoints * 3, this.bonusPoints);
                            // Selling shrinks the list, so the cursor steps back until it lands on
                            // an existing item. If it runs below 0, the cursor goes to cell 0 of
                            // the previous page. With 21 items, selling item 20 on page 1 leaves
                            // the cursor at page 0, cell 0.
                            while (this.pageIndex * 20 + this.listCursor > this.player.inventory.items.size() - 1) {
                                --this.listCursor;
                            }
                            if (this.listCursor < 0) {
                                this.listCursor = 0;
                                --this.pageIndex;
                                // A negative page means the bag is now empty, so the page is left
                                // and a message shown. pageIndex goes back to 0 so later index math
                                // stays non-negative.
                                if (this.pageIndex < 0) {
                                    this.overlay = null;
                                    this.cursorVisible = false;
                                    this.pageIndex = 0;
                                    this.showNoEquipMessage();
                                }
                            }
                            this.showItemTip(this.player.inventory.items);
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
                                // Player.skills[16].
                                int skillId = Player.skills[this.groupIndex * 6 + this.shopSub].id;
                                int slot = this.slotColumn + (this.slotPage << 2);
                                this.clearSlot(slot);
                                this.player.slotIds[slot] = skillId;
                                this.player.slotIsSkill[slot] = true;
                                this.player.setSkillShortcut(slot, this.player.slotIds[slot]);
                                this.player.refreshShortcut(slot);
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
                                this.initBindMenu();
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
                                this.player.combos[this.actionRow].apply(this.player);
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
                                this.readRecordNames("ZS_recordTitle");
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
                                this.dialog = new TextBox(" \n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u4eba\u7269\u79fb\u52a8\uff1a\u5bfc\u822a\u952e \u53ca 2,4,6,8\u952e \n\u7cfb\u7edf\u83dc\u5355\u53ca\u786e\u5b9a\uff1a\u5de6\u8f6f\u952e\n \u53d6\u6d88\uff1a\u53f3\u8f6f\u952e\n\u653b\u51fb\uff1a\u6570\u5b57\u952e5\n\n\u6280\u80fd\u53ca\u7269\u54c1\u5feb\u6377\u952e\uff1a1\u30013\u30017\u30019\n\u5f00\u542f\u5c0f\u5730\u56fe\uff1a0\n\u5207\u6362\u653b\u51fb\u7ec4\u5408\uff1a*\u952e\n\u5207\u6362\u6280\u80fd\u9875\uff1a#\u952e",
                                        this.panelWidth - 20, this.panelHeight - 40, this.font.getHeight() / 10, this.font.getHeight(), this.font);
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
            if (Resources.isKeyPressed(10, true)) {
                // Key 10 backs out one layer per press: first the detail, then the menu, then slot
                // choice. Only after that does it leave the page and hide the cursor.
                switch (this.pageTab) {
                    case 0 : {
                        this.overlay = null;
                        this.mapType = 0;
                        this.cursorVisible = false;
                        return;
                    }
                    case 1 : {
                        switch (this.subMode) {
                            case 1 : {
                                this.listCursor = 0;
                                this.bagScrollStart = 0;
                                this.subMode = 0;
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
                        this.listCursor = 0;
                        this.pageIndex = 0;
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
                        this.shopSub = 0;
                        this.cursorStyle = 0;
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
                        this.cursorRow = 0;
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
            if (Resources.isKeyPressed(21, true)) {
                if (this.pageTab == 3) {
                    ++this.slotPage;
                    if (this.slotPage > 1) {
                        this.slotPage = 0;
                    }
                    this.slotColumn = 0;
                }
                if (this.pageTab == 2) {
                    ++this.slotPage;
                    if (this.slotPage > 1) {
                        this.slotPage = 0;
                    }
                    this.slotColumn = 0;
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
        Material article = (Material)this.detailList.elementAt(this.detailIndex);
        this.itemName = article.name;
        // The tip text is the name, a line break, then the description.
        this.overlay = new TextBox(new StringBuffer().append(this.itemName).append("\n").append(article.description).toString(), this.tipWidth, this.tipHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
    }

    private void handleInlayInput() {
        int i = 0;
        if (detailList != null) {
            i = detailList.size();
        }
        if (!menuOpen) {
            if (Resources.isUpPressed()) {
                if (gemListOpen) {
                    detailIndex -= 5;
                    if (detailIndex < 0) {
                        detailIndex += 20;
                        // Up from the top row wraps to the same column of the bottom row, then
                        // climbs while that slot has no gem. With 7 gems, slot 2 goes to -3,
                        // becomes 17, then 12, then 7, and stops at 2.
                        while (detailIndex > i - 1) {
                            detailIndex -= 5;
                        }
                    }
                    refreshDetail();
                    return;
                }
                if (!pageSelectorFocused) {
                    // Up from the top row moves focus to the page tabs. Up from the tabs returns
                    // to slot 0, unless the current page is out of range.
                    listCursor -= 4;
                    if (listCursor < 0) {
                        pageSelectorFocused = true;
                        overlay = null;
                    }
                } else {
                    if (isPageOutOfRange(true)) {
                        showNoEquipMessage();
                        return;
                    }
                    pageSelectorFocused = false;
                    listCursor = 0;
                }
                if (!pageSelectorFocused) {
                    showItemTip(bagItems);
                    return;
                }
            } else if (Resources.isDownPressed()) {
                if (gemListOpen) {
                    detailIndex += 5;
                    // Down past the bottom row or past the last gem wraps to the same column in
                    // row 0.
                    if (detailIndex > 19 || detailIndex > i - 1) {
                        detailIndex %= 5;
                    }
                    refreshDetail();
                    return;
                }
                if (!pageSelectorFocused) {
                    listCursor += 4;
                    // Down past slot 19 or past the page's last item moves focus to the tabs.
                    if (listCursor > 19 || isPageEnd(true)) {
                        pageSelectorFocused = true;
                        overlay = null;
                    }
                } else {
                    if (isPageOutOfRange(true)) {
                        showNoEquipMessage();
                        return;
                    }
                    pageSelectorFocused = false;
                    listCursor = 0;
                }
                if (!pageSelectorFocused) {
                    showItemTip(bagItems);
                    return;
                }
            } else if (Resources.isLeftPressed()) {
                if (gemListOpen) {
                    detailIndex--;
                    // Java's % keeps the sign, so -1 needs its own test. Both cases mean the
                    // cursor left the row start, so it goes to column 4 of the same row, then
                    // steps left onto the last filled slot.
                    if (detailIndex < 0 || detailIndex % 5 == 4) {
                        detailIndex += 5;
                        while (detailIndex > i - 1) {
                            detailIndex--;
                        }
                    }
                    refreshDetail();
                    return;
                }
                if (!pageSelectorFocused) {
                    listCursor--;
                    // This is the same wrap for the 4-wide slot grid. Leaving column 0 jumps to
                    // column 3 of that row, then back onto the last filled slot of the page.
                    if (listCursor < 0 || listCursor % 4 == 3) {
                        listCursor += 4;
                        while (isPageEnd(true)) {
                            listCursor--;
                        }
                    }
                    showItemTip(bagItems);
                    return;
                }
                // On the tabs, left and right cycle the page through 0 to 5.
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 5;
                    return;
                }
            } else if (Resources.isRightPressed()) {
                if (gemListOpen) {
                    detailIndex++;
                    // A multiple of 5 means the cursor crossed into the next row, so it goes back
                    // to the start of its own row. Past the last gem it also snaps to the row
                    // start.
                    if (detailIndex % 5 == 0) {
                        detailIndex -= 5;
                    } else if (detailIndex > i - 1) {
                        detailIndex -= detailIndex % 5;
                    }
                    refreshDetail();
                    return;
                }
                if (!pageSelectorFocused) {
                    listCursor++;
                    if (listCursor % 4 == 0) {
                        listCursor -= 4;
                    } else if (isPageEnd(true)) {
                        listCursor -= listCursor % 4;
                    }
                    showItemTip(bagItems);
                    return;
                }
                pageIndex++;
                if (pageIndex > 5) {
                    pageIndex = 0;
                    return;
                }
            } else if (Resources.isConfirmPressed()) {
                if (gemListOpen) {
                    menuOpen = true;
                    actionCursor = 0;
                    menuLabels[0] = "确定镶嵌";
                    menuLabels[1] = "取消";
                    buttonCount = 2;
                    // The menu width is the width of the first label plus 6 pixels.
                    menuWidth = font.stringWidth(menuLabels[0]) + 6;
                    return;
                }
                if (!pageSelectorFocused) {
                    // The action menu opens only when there is an entry to work on.
                    if (bagItems.size() > 0) {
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
            } else if (Resources.isKeyPressed(10, true)) {
                // Key 10 backs out. From the detail view it returns to the entry list with the gem
                // list cleared, otherwise it goes to state 12.
                menuOpen = false;
                overlay = null;
                if (gemListOpen) {
                    gemListOpen = false;
                    detailIndex = 0;
                    if (detailList != null) {
                        detailList.removeAllElements();
                    }
                    showItemTip(bagItems);
                    return;
                } else {
                    state = 12;
                    selectedEquip = null;
                    return;
                }
            }
        } else if (Resources.isUpPressed()) {
            // While a menu is open, up and down cycle actionCursor over buttonCount buttons.
            actionCursor--;
            if (actionCursor < 0) {
                actionCursor = buttonCount - 1;
                return;
            }
        } else if (Resources.isDownPressed()) {
            actionCursor++;
            if (actionCursor > buttonCount - 1) {
                actionCursor = 0;
                return;
            }
        } else if (Resources.isConfirmPressed()) {
            menuOpen = false;
            if (!gemListOpen) {
                if (actionCursor == 0) {
                    detailList = null;
                    // The gem list is fetched on confirm. With no gems, the detail view is not
                    // entered.
                    detailList = player.inventory.findGems(gemCounts);
                    if (detailList.size() == 0) {
                        addMessage("没有任何宝石", 0, (byte) 1);
                        return;
                    } else {
                        selectedEquip = (EquipItem) bagItems.elementAt(listCursor);
                        gemListOpen = true;
                        detailIndex = 0;
                        refreshDetail();
                        return;
                    }
                }
            } else if (actionCursor == 0) {
                Material gem = (Material) detailList.elementAt(detailIndex);
                // An entry holds two sockets, and the gem goes into the first empty one. One unit
                // is removed from the inventory and the gem list is fetched again, since its count
                // may have dropped.
                if (selectedEquip.gems[0] == null) {
                    selectedEquip.gems[0] = gem;
                    player.inventory.remove(gem, 1);
                    detailList = player.inventory.findGems(gemCounts);
                } else if (selectedEquip.gems[1] == null) {
                    selectedEquip.gems[1] = gem;
                    player.inventory.remove(gem, 1);
                    detailList = player.inventory.findGems(gemCounts);
                } else {
                    addMessage("已经镶嵌", 0, (byte) 1);
                    return;
                }
                // The last gem of a kind leaves the list: the cursor keeps to the shorter list, and
                // with no gem left the view goes back to the entries, as key 10 does.
                if (detailList.size() == 0) {
                    gemListOpen = false;
                    detailIndex = 0;
                    showItemTip(bagItems);
                } else if (detailIndex > detailList.size() - 1) {
                    detailIndex = detailList.size() - 1;
                    refreshDetail();
                }
            }
        } else if (Resources.isKeyPressed(10, true)) {
            menuOpen = false;
        }
    }

    private void handleEnhanceInput() {
        if (!menuOpen) {
            if (Resources.isUpPressed()) {
                if (!stoneListOpen) {
                    if (!pageSelectorFocused) {
                        listCursor -= 4;
                        if (listCursor < 0) {
                            pageSelectorFocused = true;
                            overlay = null;
                        }
                    } else {
                        if (isPageOutOfRange(true)) {
                            showNoEquipMessage();
                            return;
                        }
                        pageSelectorFocused = false;
                        listCursor = 0;
                    }
                    if (!pageSelectorFocused) {
                        showItemTip(bagItems);
                        return;
                    }
                }
            } else if (Resources.isDownPressed()) {
                if (!stoneListOpen) {
                    if (!pageSelectorFocused) {
                        listCursor += 4;
                        if (listCursor > 19 || isPageEnd(true)) {
                            pageSelectorFocused = true;
                            overlay = null;
                        }
                    } else {
                        if (isPageOutOfRange(true)) {
                            showNoEquipMessage();
                            return;
                        }
                        pageSelectorFocused = false;
                        listCursor = 0;
                    }
                    if (!pageSelectorFocused) {
                        showItemTip(bagItems);
                        return;
                    }
                }
            } else if (Resources.isLeftPressed()) {
                if (stoneListOpen) {
                    // Switching the stone kind is allowed only when both kinds are held. Otherwise
                    // the kind picked on entry stays.
                    if (stoneCounts[0] != 0 && stoneCounts[1] != 0) {
                        detailIndex--;
                        if (detailIndex < 0) {
                            detailIndex = 1;
                        }
                        buildRecipeTip();
                        return;
                    } else {
                        return;
                    }
                } else if (!pageSelectorFocused) {
                    listCursor--;
                    if (listCursor < 0 || listCursor % 4 == 3) {
                        listCursor += 4;
                        while (isPageEnd(true)) {
                            listCursor--;
                        }
                    }
                    showItemTip(bagItems);
                    return;
                } else {
                    pageIndex--;
                    if (pageIndex < 0) {
                        pageIndex = 5;
                        return;
                    }
                }
            } else if (Resources.isRightPressed()) {
                if (stoneListOpen) {
                    if (stoneCounts[0] != 0 && stoneCounts[1] != 0) {
                        detailIndex++;
                        if (detailIndex > 1) {
                            detailIndex = 0;
                        }
                        buildRecipeTip();
                        return;
                    } else {
                        return;
                    }
                } else if (!pageSelectorFocused) {
                    listCursor++;
                    if (listCursor % 4 == 0) {
                        listCursor -= 4;
                    } else if (isPageEnd(true)) {
                        listCursor -= listCursor % 4;
                    }
                    showItemTip(bagItems);
                    return;
                } else {
                    pageIndex++;
                    if (pageIndex > 5) {
                        pageIndex = 0;
                        return;
                    }
                }
            } else if (Resources.isConfirmPressed()) {
                if (stoneListOpen) {
                    menuOpen = true;
                    actionCursor = 0;
                    menuLabels[0] = "确定强化";
                    menuLabels[1] = "取消";
                    buttonCount = 2;
                    menuWidth = font.stringWidth(menuLabels[0]) + 6;
                    return;
                } else if (!pageSelectorFocused) {
                    if (bagItems.size() > 0) {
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
            } else if (Resources.isKeyPressed(10, true)) {
                menuOpen = false;
                overlay = null;
                if (stoneListOpen) {
                    stoneListOpen = false;
                    showItemTip(bagItems);
                    return;
                } else {
                    state = 12;
                    selectedEquip = null;
                    return;
                }
            }
        } else if (Resources.isUpPressed()) {
            actionCursor--;
            if (actionCursor < 0) {
                actionCursor = buttonCount - 1;
                return;
            }
        } else if (Resources.isDownPressed()) {
            actionCursor++;
            if (actionCursor > buttonCount - 1) {
                actionCursor = 0;
                return;
            }
        } else if (Resources.isConfirmPressed()) {
            menuOpen = false;
            if (!stoneListOpen) {
                if (actionCursor == 0) {
                    player.inventory.countStones(stoneCounts);
                    // Enhance mode opens only if at least one of the two stone counts is nonzero.
                    if (stoneCounts[0] == 0 && stoneCounts[1] == 0) {
                        addMessage("没有强化石宝石", 0, (byte) 1);
                        return;
                    } else {
                        selectedEquip = (EquipItem) bagItems.elementAt(listCursor);
                        stoneListOpen = true;
                        detailIndex = 0;
                        // Kind 0 is preselected unless none of it is held.
                        if (stoneCounts[0] == 0) {
                            detailIndex = 1;
                        }
                        buildRecipeTip();
                        return;
                    }
                }
            } else if (actionCursor == 0) {
                EquipItem entry = selectedEquip;
                // Only entries below level 20 can be enhanced. At 20 the confirm just reports the
                // limit.
                if (entry.level < 20) {
                    StoneStack stones = new StoneStack(detailIndex, stoneCounts[detailIndex]);
                    Inventory inventory = player.inventory;
                    // the second stone kind always succeeds
                    boolean guaranteed = detailIndex != 0;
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
                            inventory.takeFromStacks(stones.kind, stones.id, 1);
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
                                    inventory.remove(entry);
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
                            listCursor = pageIndex = 0;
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
                            if (debugMode) {
                                isBlinking = true;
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
                    player.inventory.countStones(stoneCounts);
                    stoneListOpen = false;
                    showItemTip(bagItems);
                    // With nothing left to enhance, prevState is set to 12 and the selection is
                    // dropped.
                    if (bagItems.size() == 0) {
                        prevState = 12;
                        selectedEquip = null;
                    }
                    return;
                } else {
                    addMessage("强化次数已达极限", 0, (byte) 1);
                    return;
                }
            }
        } else if (Resources.isKeyPressed(10, true)) {
            menuOpen = false;
        }
    }

    private void handleShopInput() {
        if (!menuOpen) {
            if (Resources.isUpPressed()) {
                if (!craftMode) {
                    shopCursor -= columns;
                    if (shopCursor < 0) {
                        shopCursor += gridSize;
                    }
                    buildItemTip();
                    return;
                }
                if (!pageSelectorFocused) {
                    listCursor -= 4;
                    if (listCursor < 0) {
                        pageSelectorFocused = true;
                        overlay = null;
                    }
                } else {
                    if (isPageOutOfRange(false)) {
                        showNoEquipMessage();
                        return;
                    }
                    pageSelectorFocused = false;
                    listCursor = 0;
                }
                if (!pageSelectorFocused) {
                    showItemTip(player.inventory.items);
                    return;
                }
            } else if (Resources.isDownPressed()) {
                if (!craftMode) {
                    shopCursor += columns;
                    if (shopCursor > gridSize - 1) {
                        shopCursor -= gridSize;
                    }
                    buildItemTip();
                    return;
                }
                if (!pageSelectorFocused) {
                    listCursor += 4;
                    if (listCursor > 19 || isPageEnd(false)) {
                        pageSelectorFocused = true;
                        overlay = null;
                    }
                } else {
                    if (isPageOutOfRange(false)) {
                        showNoEquipMessage();
                        return;
                    }
                    pageSelectorFocused = false;
                    listCursor = 0;
                }
                if (!pageSelectorFocused) {
                    showItemTip(player.inventory.items);
                    return;
                }
            } else if (Resources.isLeftPressed()) {
                if (!craftMode) {
                    shopCursor--;
                    if (shopCursor < 0) {
                        shopCursor = columns - 1;
                    } else if (shopCursor % columns == columns - 1) {
                        shopCursor += columns;
                    }
                    buildItemTip();
                    return;
                }
                if (!pageSelectorFocused) {
                    listCursor--;
                    if (listCursor < 0 || listCursor % 4 == 3) {
                        listCursor += 4;
                        while (isPageEnd(false)) {
                            listCursor--;
                        }
                    }
                    showItemTip(player.inventory.items);
                    return;
                }
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 5;
                    return;
                }
            } else if (Resources.isRightPressed()) {
                if (!craftMode) {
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
                if (!pageSelectorFocused) {
                    listCursor++;
                    if (listCursor % 4 == 0) {
                        listCursor -= 4;
                    } else if (isPageEnd(false)) {
                        listCursor -= listCursor % 4;
                    }
                    showItemTip(player.inventory.items);
                    return;
                }
                pageIndex++;
                if (pageIndex > 5) {
                    pageIndex = 0;
                    return;
                }
            } else if (Resources.isConfirmPressed()) {
                if (craftMode) {
                    setupMenu(player.inventory.items, (byte) 3);
                    return;
                }
                menuOpen = true;
                actionCursor = 0;
                if (shopMode == shopModeGear) {
                    selectedGear = null;
                    // The sprite table index depends on the column. The first column reads from
                    // gemScrollRow onward, the last column from 76 onward, and the middle columns
                    // from bagScrollStart. Each steps by one per row.
                    if (shopCursor % columns == 0) {
                        selectedGear = gemItems[gemScrollRow + shopCursor / columns];
                    } else if (shopCursor % columns == columns - 1) {
                        selectedGear = gemItems[shopCursor / columns + 76];
                    } else {
                        // Middle columns are read in blocks of 16 per column, after an offset of
                        // 12. For example, with 4 columns, cursor 6 (row 1, column 2) gives
                        // (6-1)%4=1, then 1<<4=16, so the index is bagScrollStart + 16 + 12 + 1.
                        selectedGear = gemItems[gearTier + ((shopCursor - 1) % columns << 4) + 12 + shopCursor / columns];
                    }
                    unitPrice = selectedGear.price;
                    quantity = 1;
                    // availableCount is the largest affordable quantity, and unitPrice must be
                    // nonzero or the division throws. This mode adds a single Entry per purchase,
                    // so the cap is 1.
                    availableCount = player.inventory.money / unitPrice;
                    if (availableCount > 1) {
                        availableCount = 1;
                    }
                } else if (shopMode == shopModeItems) {
                    selectedItem = null;
                    selectedItem = craftItems[shopCursor];
                    unitPrice = selectedItem.price;
                    quantity = 1;
                    // Items are not capped here and can be bought in any affordable quantity.
                    availableCount = player.inventory.money / unitPrice;
                }
                // An availableCount of 0 means not even one is affordable, so the menu closes again
                // instead of offering to buy.
                if (availableCount != 0) {
                    menuLabels[0] = "购买";
                    menuLabels[1] = "取消";
                    buttonCount = 2;
                    menuWidth = font.stringWidth(menuLabels[0]) + 6;
                    return;
                } else {
                    addMessage("金钱不足，不能购买", 0, (byte) 1);
                    if (debugMode) {
                        isBlinking = true;
                    }
                    menuOpen = false;
                }
            } else if (Resources.isKeyPressed(10, true)) {
                craftMode = false;
                menuOpen = false;
                overlay = null;
                state = 12;
                return;
            }
        } else if (Resources.isUpPressed()) {
            actionCursor--;
            if (actionCursor < 0) {
                actionCursor = buttonCount - 1;
                return;
            }
        } else if (Resources.isDownPressed()) {
            actionCursor++;
            if (actionCursor > buttonCount - 1) {
                actionCursor = 0;
                return;
            }
        } else if (Resources.isLeftPressed()) {
            // Left and right in the buy menu move quantity between 0 and availableCount, wrapping
            // at either end. At 0 the confirm buys nothing.
            if (!craftMode) {
                quantity--;
                if (quantity < 0) {
                    quantity = availableCount;
                    return;
                }
            }
        } else if (Resources.isRightPressed()) {
            if (!craftMode) {
                quantity++;
                if (quantity > availableCount) {
                    quantity = 0;
                    return;
                }
            }
        } else if (Resources.isConfirmPressed()) {
            menuOpen = false;
            // closed marks the top-level shop menu. Its four buttons pick shopModeItems,
            // shopModeGear or shopModeSell, or return to prevState.
            if (closed) {
                closed = false;
                switch (actionCursor) {
                    case 0:
                        openShop(shopModeItems);
                        return;
                    case 1:
                        openShop(shopModeGear);
                        return;
                    case 2:
                        openShop(shopModeSell);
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
            if (craftMode) {
                // The sold item's inventory index is the page times 20 plus the slot within the
                // page.
                int i = pageIndex * 20 + listCursor;
                Object obj = player.inventory.items.elementAt(i);
                if (actionCursor == 0) {
                    player.inventory.addMoney(unitPrice);
                    // unitPrice is cleared right after it is credited.
                    unitPrice = 0;
                    player.inventory.removeAt(i);
                    if (obj instanceof Item) {
                        adjustSlotCounts(((Item) obj).def, descW, false);
                    }
                    // After removal the cursor is pulled back onto the last remaining item. If the
                    // page emptied it moves to the previous page, and with no page left the
                    // no-equipment message is shown.
                    while (pageIndex * 20 + listCursor > player.inventory.items.size() - 1) {
                        listCursor--;
                    }
                    if (listCursor < 0) {
                        listCursor = 0;
                        pageIndex--;
                        if (pageIndex < 0) {
                            overlay = null;
                            pageIndex = 0;
                            showNoEquipMessage();
                        }
                    }
                    showItemTip(player.inventory.items);
                    return;
                }
            } else if (actionCursor == 0 && quantity > 0) {
                if (shopMode == shopModeGear) {
                    if (player.inventory.addItem(new EquipItem(selectedGear))) {
                        player.inventory.addMoney(-unitPrice * quantity);
                    }
                } else if (shopMode == shopModeItems) {
                    if (player.inventory.addItems(selectedItem, quantity)) {
                        player.inventory.addMoney(-unitPrice * quantity);
                        adjustSlotCounts(selectedItem, quantity, true);
                    }
                }
                buildItemTip();
                return;
            }
        } else if (Resources.isKeyPressed(10, true)) {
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
        // pageTab values 0 to 3 select a text. Any other value leaves the panel empty.
        switch (pageTab) {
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
        overlay = new TextBox(buffer.toString(), tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
    }

	private void buildEquippedTip() {
		byte pairIdx = getDirectionCode();
		// The tip is anchored at the selected cell's button, offset 28 right and 16 down.
		tipX = originX + buttonPositions[menuMode][0] + 28;
		tipY = originY + buttonPositions[menuMode][1] + 16;
		// An empty slot clears the tip entirely, including its size.
		if (player.equipped[pairIdx] != null) {
			tipWidth = 96;
			tipHeight = 96;
			byte cnt = player.equipped[pairIdx].level;
			// A "+n" suffix is added only when the enhance level is positive.
			String str = player.equipped[pairIdx].def.getName() + (cnt > 0 ? new StringBuffer().append("+").append(cnt).toString() : "") + "\n" + player.equipped[pairIdx].getDescription();
			// The panel uses a line gap of one tenth of the font height.
			overlay = new TextBox(str, tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
		} else {
			tipHeight = tipWidth = 0;
			overlay = null;
		}
	}

	private void buildItemTip() {
		String goodInfoStr = "";
		if (shopMode == shopModeGear) {
			tipWidth = 136;
			tipHeight = 34;
			tipX = originX + 20;
			tipY = originY + 134;
			selectedGear = null;
			// shopCursor is a cell in a grid `columns` wide. The first column, the last column and
			// the middle columns each read gemItems with a different index formula, so every
			// formula must stay within the array.
			if (shopCursor % columns == 0) {
				selectedGear = gemItems[gemScrollRow + shopCursor / columns];
			} else if (shopCursor % columns == columns - 1) {
				selectedGear = gemItems[shopCursor / columns + 64 + 12];
			} else {
				int row = shopCursor / columns;
				int column = (shopCursor - 1) % columns;
				selectedGear = gemItems[gearTier + (column << 4) + 12 + row];
			}
			itemName = selectedGear.getName();
			ItemType props = selectedGear;
			StringBuffer gi = new StringBuffer(props.description);
			if (props.attack > 0)
				gi.append(new StringBuffer().append("攻击+").append(props.attack).toString());
			if (props.defense > 0)
				gi.append(new StringBuffer().append("防御+").append(props.defense).toString());
			if (props.life > 0)
				gi.append(new StringBuffer().append(",生命+").append(props.life).toString());
			if (props.mana > 0)
				gi.append(new StringBuffer().append(",魔法+").append(props.mana).toString());
			if (props.strength > 0)
				gi.append(new StringBuffer().append(",力量+").append(props.strength).toString());
			if (props.agility > 0)
				gi.append(new StringBuffer().append(",敏捷+").append(props.agility).toString());
			if (props.wisdom > 0)
				gi.append(new StringBuffer().append(",智慧+").append(props.wisdom).toString());
			if (props.stamina > 0)
				gi.append(new StringBuffer().append(",耐力+").append(props.stamina).toString());
			if (props.critical > 0)
				gi.append(new StringBuffer().append(",暴击+").append(props.critical).toString());
			if (props.accuracy > 0)
				gi.append(new StringBuffer().append(",命中+").append(props.accuracy).toString());
			if (props.dodge > 0)
				gi.append(new StringBuffer().append(",闪避+").append(props.dodge).toString());
			gi.append(".");
			gi.append(new StringBuffer().append("\n需要等级:").append(props.level).append("\n").append("价格:").append(props.price).toString());
			goodInfoStr = gi.toString();
		} else if (shopMode == shopModeItems) {
			tipWidth = 136;
			tipHeight = 40;
			tipX = originX + 24;
			tipY = originY + 126;
			selectedItem = null;
			selectedItem = craftItems[shopCursor];
			itemName = selectedItem.getName();
			Buff props = selectedItem;
			goodInfoStr = new StringBuffer().append(props.description).append("\n").append("价格:").append(props.price).toString();
		}
		overlay = new TextBox(new StringBuffer().append(itemName).append("\n").append(goodInfoStr).toString(), tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
	}

	private void buildRecipeTip() {
		tipWidth = 138;
		tipHeight = 40;
		tipX = originX + 20;
		tipY = originY + 150;
		itemName = StoneStack.names[detailIndex];
		String str = StoneStack.descriptions[detailIndex];
		overlay = new TextBox(new StringBuffer().append(itemName).append("\n").append(str).toString(), tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
	}

	private void showItemTip(Vector obj) {
		if (obj.size() > 0) {
			tipWidth = 84;
			tipHeight = 64;
			tipX = originX + 40;
			tipY = originY + 60;
			Object objTmp = obj.elementAt(listCursor + pageIndex * 20);
			String tempStr = "";
			if (objTmp instanceof Item) {
				itemName = ((Item) objTmp).def.getName();
				tempStr = ((Item) objTmp).def.description;
				if (craftMode)
					tempStr = new StringBuffer().append(tempStr).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(((Item) objTmp).def.price / 5).append("。").toString();
			} else if (objTmp instanceof EquipItem) {
				byte cnt = ((EquipItem) objTmp).level;
				itemName = new StringBuffer().append(((EquipItem) objTmp).def.getName()).append(cnt > 0 ? new StringBuffer().append("+").append(cnt).toString() : "").toString();
				tempStr = ((EquipItem) objTmp).getDescription();
				if (craftMode)
					tempStr = new StringBuffer().append(tempStr).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(((EquipItem) objTmp).def.price / 5).append("。").toString();
			} else if (objTmp instanceof Material) {
				itemName = ((Material) objTmp).name;
				tempStr = ((Material) objTmp).description;
				if (craftMode)
					tempStr = new StringBuffer().append(tempStr).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(100).append("。").toString();
			} else if (objTmp instanceof StoneStack) {
				itemName = ((StoneStack) objTmp).name;
				tempStr = ((StoneStack) objTmp).description;
				if (craftMode)
					tempStr = new StringBuffer().append(tempStr).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(100).append("。").toString();
			} else if (objTmp instanceof Potion) {
				itemName = ((Potion) objTmp).name;
				tempStr = ((Potion) objTmp).description;
			}
			overlay = new TextBox(new StringBuffer().append(itemName).append("\n").append(tempStr).toString(), tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
		} else {
			overlay = null;
		}
	}

	private void buildGemTip() {
		tipX = originX + 8;
		// Entries 3 to 5 place the tip near the top of the panel; entries 0 to 2 place it lower.
		if (shopSub > 2)
			tipY = originY + 10;
		else
			tipY = originY + 116;
		tipWidth = 160;
		tipHeight = 70;
		itemName = Player.skills[groupIndex * 6 + shopSub].name;
		// Skills are grouped six to a page, and shopSub is the position within the group.
		String cmdStr = new StringBuffer().append("<c=00ff00,0,1>").append(itemName).append("</c>\n").append(Player.skills[groupIndex * 6 + shopSub].description).toString();
		overlay = new TextBox(cmdStr, tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
	}

	private void buildRewardTip(boolean alternate, int itemType) {
		tipX = originX + 12;
		tipY = originY + 90;
		tipWidth = 154;
		tipHeight = 60;
		String more = null;
		if (rewardCount > 0) {
			// Two separate tables map itemType to a progress line. Types with no case add nothing.
			// Cases 3 and 8 show the kill counters held in wolfKills and demonKills rather than
			// inventory counts.
			if (!alternate) {
				switch (itemType) {
				case 0:
					int ghostEyes = player.inventory.countOf(2);
					more = new StringBuffer().append("得到兽骨").append(ghostEyes).toString();
					break;
				case 2:
					int demonEssence = player.inventory.countOf(4);
					more = new StringBuffer().append("已得到魔精").append(demonEssence).toString();
					break;
				case 3:
					more = new StringBuffer().append("已杀死狼").append(wolfKills).toString();
					break;
				case 4:
					int bag = player.inventory.countOf(5);
					more = new StringBuffer().append("已得到包裹").append(bag).toString();
					break;
				case 5:
					int spider = player.inventory.countOf(6);
					more = new StringBuffer().append("已得到蜘蛛丝").append(spider).toString();
					break;
				case 6:
					int spiderEggs = player.inventory.countOf(7);
					more = new StringBuffer().append("已得到育母蜘蛛丝").append(spiderEggs).toString();
					break;
				case 7:
					int claw = player.inventory.countOf(8);
					more = new StringBuffer().append("已得到爪子").append(claw).toString();
					break;
				case 8:
					more = new StringBuffer().append("已杀死恶魔").append(demonKills).toString();
					break;
				case 10:
					int skin = player.inventory.countOf(11);
					more = new StringBuffer().append("已得到皮毛").append(skin).toString();
					break;
				case 11:
					int ice = player.inventory.countOf(12);
					more = new StringBuffer().append("已得到寒铁").append(ice).toString();
					break;
				case 13:
					int steel = player.inventory.countOf(14);
					more = new StringBuffer().append("已得到萨钢").append(steel).toString();
					break;
				case 14:
					int armor = player.inventory.countOf(15);
					more = new StringBuffer().append("已得到铠甲").append(armor).toString();
					break;
				default:
					break;
				}
			} else {
				switch (itemType) {
				case 6:
					int demonEssence = player.inventory.countOf(4);
					more = new StringBuffer().append("已得到魔精").append(demonEssence).toString();
					break;
				case 9:
					int craystal = player.inventory.countOf(9);
					more = new StringBuffer().append("已得到冰晶").append(craystal).toString();
					break;
				case 16:
					int spider = player.inventory.countOf(6);
					int crystal = player.inventory.countOf(9);
					int steel = player.inventory.countOf(14);
					more = new StringBuffer().append("已得到蜘蛛丝").append(spider).append(";").append("已得到冰晶").append(crystal).append(";").append("已得到萨钢").append(steel).toString();
					break;
				default:
					break;
				}
			}
			// When rewardCount > 0, tasks[rewardIndex] must be non-null. The extra
			// progress line is added only when a case above set `more`.
			String detail = new StringBuffer().append(tasks[rewardIndex].name).append("\n").append(tasks[rewardIndex].description).append(more == null ? "" : new StringBuffer().append("\n").append(more).toString()).toString();
			overlay = new TextBox(detail, tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
		} else {
			overlay = null;
		}
	}

	private void initBindMenu() {
		menuOpen = true;
		actionCursor = 0;
		menuLabels[0] = "绑定";
		menuLabels[1] = "预览";
		menuLabels[2] = "撤销";
		menuLabels[3] = "取消";
		buttonCount = 4;
		// The menu width comes from the first label only. This works because every label set here
		// has the same character count.
		menuWidth = font.stringWidth(menuLabels[0]) + 6;
	}

	private void handleMenuAction() {
		menuOpen = false;
		// Cursor 0 enters bind mode for slot 0 and returns. Cursor 1 starts the preview from tick
		// 0 for the current row. Cursor 2 resets that row's hotkey to the default. The last option
		// only closes the menu.
		if (actionCursor == 0) {
			actionMode = 1;
			actionSlot = 0;
			return;
		}
		if (actionCursor == 1) {
			Util.frameCount = 0;
			animating = true;
			actionTick = actionRow;
			animIndex = 0;
		} else if (actionCursor == 2) {
			player.combos[actionRow].clear();
			player.combos[actionRow].assign(player.defaultChain);
		}
	}

	private void initUpgradeMenu() {
		menuOpen = true;
		actionCursor = 0;
		if (Player.skills[groupIndex * 6 + shopSub].bindable && Player.skills[groupIndex * 6 + shopSub].level > 0) {
			menuLabels[0] = "升级";
			menuLabels[1] = "绑定";
			menuLabels[2] = "取消";
			buttonCount = 3;
		} else {
			menuLabels[0] = "升级";
			menuLabels[1] = "取消";
			buttonCount = 2;
		}
		menuWidth = font.stringWidth(menuLabels[0]) + 6;
	}

	private void handleUpgradeAction() {
		if (menuOpen) {
			menuOpen = false;
			if (actionCursor == 0) {
				if (player.skillPoints > 0) {
					Skill gemSlot = Player.skills[groupIndex * 6 + shopSub];
					if (gemSlot.prerequisitesMet()) {
						if (gemSlot.levelUp()) {
							player.updateStats(false);
							player.skillPoints -= 1;
							// Upgrading skill index 9 re-applies the skill in every bound slot that
							// holds one, across all 8 slots.
							if (groupIndex * 6 + shopSub == 9) {
								for (int i = 0; i < 8; i++) {
									if (player.slotIsSkill[i] && player.slotIds[i] >= 0) {
										player.setSkillShortcut(i, player.slotIds[i]);
										player.refreshShortcut(i);
									}
								}
							}
						} else {
							addMessage("最高等级", 0, (byte) 1);
						}
					} else {
						addMessage("前面技能需到5级", 0, (byte) 1);
					}
				}
			}
			// A third button exists only for bindable skills that already have a level. There,
			// cursor 1 is the bind action: it closes the tip and sets closing.
			if (buttonCount > 2) {
				if (actionCursor == 1) {
					overlay = null;
					closing = true;
					slotColumn = 0;
					return;
				}
			}
		}
	}

	private void setupMenu(Vector vector, byte idx) {
		Object tmp;
		// The menu opens unless the list is present but empty.
		if (vector == null || vector.size() != 0) {
			menuOpen = true;
			actionCursor = 0;
			if (idx == 3) {
				if (craftMode) {
					Goods item = (Goods) vector.elementAt(pageIndex * 20 + listCursor);
					switch (item.kind) {
					case 0:
						menuLabels[0] = "出售";
						menuLabels[1] = "取消";
						buttonCount = 2;
						// The sell price is one fifth of the template price, in integer division.
						unitPrice = ((EquipItem) item).def.price / 5;
						break;

					case 3:
						menuLabels[0] = "出售";
						menuLabels[1] = "取消";
						buttonCount = 2;
						// The per-unit fifth is taken before multiplying by the stack size. A
						// price of 12 with 3 in the stack sells for 2 * 3 = 6, not 7.
						unitPrice = ((Item) item).def.price / 5 * ((Item) item).count;
						descW = item.getCount();
						break;

					case 4:
						// Kind 4 entries open no menu while selling.
						menuOpen = false;
						break;

					default:
						menuLabels[0] = "出售";
						menuLabels[1] = "取消";
						buttonCount = 2;
						// Other kinds sell for a flat 100 per unit.
						unitPrice = item.getCount() * 100;
						descW = item.getCount();
						break;
					}
				} else {
					tmp = vector.elementAt(pageIndex * 20 + listCursor);
					if (tmp instanceof EquipItem) {
						menuLabels[0] = "装备";
						menuLabels[1] = "丢弃";
						menuLabels[2] = "取消";
						buttonCount = 3;
					} else if (tmp instanceof Item) {
						// Consumables below level 3 get use, drop, hotkey and cancel. Higher
						// levels get only the confirm buttons.
						if (((Item) tmp).def.kind < 3) {
							menuLabels[0] = "食用";
							menuLabels[1] = "丢弃";
							menuLabels[2] = "快键";
							menuLabels[3] = "取消";
							buttonCount = 4;
						} else {
							setConfirmButtons();
						}
					} else if (tmp instanceof Material) {
						// Materials below grade 3 can be combined. At grade 3 only the confirm
						// buttons are offered.
						if (((Material) tmp).getGrade() < 3) {
							menuLabels[0] = "合成";
							menuLabels[1] = "丢弃";
							menuLabels[2] = "取消";
							buttonCount = 3;
						} else {
							setConfirmButtons();
						}
					} else {
						Goods quest;
						if ((quest = (Goods) tmp).kind != 4) {
							setConfirmButtons();
						} else {
							menuOpen = false;
						}
					}
				}
			} else if (idx == 2) {
				if (player.equipped[getDirectionCode()] == null) {
					menuLabels[0] = "装备";
					menuLabels[1] = "取消";
					buttonCount = 2;
				} else {
					menuLabels[0] = "换装";
					menuLabels[1] = "取下";
					menuLabels[2] = "取消";
					buttonCount = 3;
				}
			}
			menuWidth = font.stringWidth(menuLabels[0]) + 6;
		}
	}

	private void collectItems() {
		if (bagItems == null)
			bagItems = new Vector(5);
		bagItems.removeAllElements();
		for (int i = 0; i < player.inventory.items.size(); i++) {
			EquipItem item;
			// Only equipment whose template slot matches the selected cell is listed.
			if (player.inventory.items.elementAt(i) instanceof EquipItem && ((EquipItem) player.inventory.items.elementAt(i)).def.slot == getDirectionCode()) {
				item = (EquipItem) player.inventory.items.elementAt(i);
				bagItems.addElement(item);
			}
		}
		// With matches, switch to list mode with the cursor at the first entry. With none, show
		// the no-equipment message.
		if (bagItems.size() > 0) {
			subMode = 1;
			listCursor = 0;
			showItemTip(bagItems);
		} else {
			showNoEquipMessage();
		}
	}

	private void useSelectedItem(Vector vector) {
		byte effectIdx = 20;
		// Lists are paged 20 entries at a time, so the absolute index is page * 20 + cursor.
		Object tmpObj = vector.elementAt(effectIdx * pageIndex + listCursor);
		menuOpen = false;
		if (tmpObj instanceof EquipItem) {
			EquipItem item = (EquipItem) tmpObj;
			if (actionCursor == 0) {
				player.equip(item.def.slot, item);
				// After equipping, the cursor moves to the slot the item went into, and the tip is
				// rebuilt for that slot.
				menuMode = item.def.slot;
				subMode = 0;
				buildEquippedTip();
			} else if (actionCursor == 1) {
				player.inventory.remove(item);
			}
		} else if (tmpObj instanceof Item) {
			Item sItem = (Item) tmpObj;
			if (actionCursor == 0) {
				// Using an item consumes one from the stack, unless it was refused. Dropping removes
				// the whole stack, and the slot counts are adjusted by the same amount.
				if (useItem(sItem)) {
					player.inventory.remove(sItem, 1);
					adjustSlotCounts(sItem.def, 1, false);
				}
			} else if (actionCursor == 1) {
				player.inventory.remove(sItem);
				adjustSlotCounts(sItem.def, sItem.count, false);
			} else if (actionCursor == 2) {
				closing = true;
				slotColumn = 0;
			}
		} else if (tmpObj instanceof Material) {
			Material mItem = (Material) tmpObj;
			// A grade 3 material cannot be combined; option 0 discards it.
			if (mItem.getGrade() == 3) {
				if (actionCursor == 0) {
					player.inventory.remove(mItem);
				}
			} else if (actionCursor == 0) {
				// gems of the same kind and id are combined three to one
				int costGem = 0;
				byte kind = mItem.kind;
				for (int i = 0, qSize = player.inventory.items.size(); i < qSize; i++) {
					Goods tmpQuest = (Goods) player.inventory.items.elementAt(i);
					if (kind == tmpQuest.kind) {
						switch (kind) {
						case 0:
							break;

						default:
							if (mItem.id == tmpQuest.id) {
								costGem += tmpQuest.getCount();
							}
							break;
						}
					}
				}
				availableCount = costGem;
				detailMax = availableCount / 3;
				// With fewer than 3 matching gems, detail mode stays off and a shortage message is
				// shown instead.
				if (detailMax > 0) {
					inDetail = true;
					bonusPoints = detailMax;
				} else {
					inDetail = false;
					detailMax = 0;
					addMessage("宝石数量不足", 1000, (byte) 1);
				}
			} else if (actionCursor == 1) {
				player.inventory.remove(mItem);
			}
		} else {
			if (!(tmpObj instanceof Potion)) {
				if (actionCursor == 0) {
					player.inventory.removeAt(listCursor);
				}
			}
		}
		// Removing an entry can leave the cursor past the end of the list. Step it back until
		// page*20 + cursor is in range. For example, on page 1 at cursor 0 with 20 entries left,
		// index 20 is out of range, so the cursor drops to -1 and the page is then moved back.
		while (pageIndex * effectIdx + listCursor > vector.size() - 1) {
			listCursor--;
		}
		// A negative cursor means the current page emptied. Move to the previous page's first
		// slot. If that goes below page 0, the list is empty: clear the tip and cursor, and show
		// the no-equipment message.
		if (listCursor < 0) {
			listCursor = 0;
			if (--pageIndex < 0) {
				overlay = null;
				cursorVisible = false;
				pageIndex = 0;
				showNoEquipMessage();
			}
		}
		showItemTip(vector);
	}

   // Dismisses the current message on a key press and shows the next queued one, if any.
   private void advanceTasks() {
      // panelDuration controls dismissal: above 0 the message is still on its timer, -1 waits for
      // the key checked by keyPressed(true), and 0 accepts any key.
      if(this.currentMessage != null) {
         if(this.panelDuration > 0L) {
            return;
         }

         if(this.panelDuration == -1L && Resources.isFirePressed(true) || this.panelDuration == 0L && Resources.anyKeyPressed()) {
            Resources.clearKeys();
            this.currentMessage = null;
            // Once the queue is empty, the screen returns to the state it had before the message,
            // and mode 2 then asks to exit.
            if(this.panelQueue.isEmpty()) {
               this.state = this.prevState;
               if(this.mode == 2) {
                  this.exitRequested = true;
               }
            } else {
               // panelQueue, panelStyles and panelDurations are parallel queues. Each message is
               // popped with its own type byte and timing value, so all three must always be pushed
               // and removed together.
               this.currentMessage = (TextBox)this.panelQueue.firstElement();
               this.panelQueue.removeElementAt(0);
               this.mapType = ((Byte)this.panelStyles.firstElement()).byteValue();
               this.panelStyles.removeElementAt(0);
               this.panelDuration = ((Integer)this.panelDurations.firstElement()).intValue();
               this.panelDurations.removeElementAt(0);
            }

            // isBlinking is set when a revive could not be paid for. Dismissing that message
            // leaves for scene 3.
            if(this.isBlinking) {
               nextScene = 3;
               this.exitToPreviousScreen();
            }

            this.isBlinking = false;
         }
      }

   }

   private void processInput() {
      // Confirm revives the player. In debugMode this costs 5000 money and is refused below that
      // amount.
      if(Resources.isConfirmPressed()) {
         if(debugMode) {
            Inventory gold;
            if((gold = this.player.inventory).money >= 5000) {
               this.player.inventory.addMoney(-5000);
               this.battleActive = false;
               this.player.revive();
               this.state = 12;
            } else {
               this.addMessage("金钱不足", 0, (byte)1);
               this.isBlinking = true;
            }
         } else {
            this.battleActive = false;
            this.player.revive();
            this.state = 12;
         }
      }
      else if(Resources.isKeyPressed(10, true)) {
         this.player.reset();
         Resources.clearKeys();
         this.releaseResources();
         this.loadStartImages();
         // This leaves menuIndex at 1 and optionY at (1+1)*5-1 = 9.
         this.optionY = (this.menuIndex = 1) + 1;
         this.optionY = this.optionY * 5 - 1;
      }
   }

   private void drawSaveSlots(Graphics graphics) {
      int x;
      x = this.originX + 3;
      int y = this.originY + 6;
      // The backdrop is drawn as a 170 and a 30 pixel strip, together the 200-pixel height of the
      // frame.
      Util.drawRgb(graphics, this.backgroundPixels, x, y, 170, 170, 0, true);
      Util.drawRgb(graphics, this.backgroundPixels, x, y + 170, 170, 30, 0, true);
      Util.resetClip(graphics, 240, 320);
      Util.drawFrame(graphics, x, y, 170, 200, false, 0);
      int labelX = this.originX + 33;
      // This centers a line of text in a 16-pixel row. Example: font height 12 gives 2.
      int offsetY = 16 - this.fontHeight >> 1;

      for(int index = 0; index < this.saveSlotNames.length; ++index) {
         int rowY = this.originY + 17 + index * 58 + offsetY;
         if(index == this.dialogIndex) {
            Util.drawFrame(graphics, x + 8, rowY - 4, 154, 64, false, 0);
         }

         // The auto slot, index 0, is labelled in red. Player slots use -1.
         Util.drawText(graphics, this.saveSlotNames[index], labelX + 10, rowY, index == 0?16711680:-1, 0);
         if(this.saveSlotRoles[index] != -1) {
            Util.drawText(graphics, "存档点：", labelX + (138 - this.font.stringWidth(this.saveSlotNames[index]) >> 1), rowY + 16, '\uff00', -1);
            Util.drawText(graphics, this.saveSlotInfo[index], labelX + (138 - this.font.stringWidth(this.saveSlotNames[index]) >> 1), rowY + 32, 16776960, -1);
         } else {
            Util.drawText(graphics, "暂无存档", labelX + (138 - this.emptyLabelWidth >> 1), rowY + 16, '\uff00', -1);
         }
      }

      this.drawLogo(graphics);
   }

   private void drawVolumeMenu(Graphics graphics) {
      this.drawBuffer(graphics, this.originX, this.originY, this.panelWidth, this.panelHeight);
      graphics.setClip(this.originX, this.originY, this.panelWidth, this.panelHeight);
      graphics.setColor(8929314);
      Resources.resetClip(graphics);
      Util.drawCenteredText(graphics, this.volumeOptions[0], 240, this.originY + 10, -1, this.font);
      if(this.volumeIndex > 0) {
         Util.drawCenteredText(graphics, this.volumeOptions[1], 240, this.originY + 140, -1, this.font);
      } else {
         Util.drawCenteredText(graphics, this.volumeOptions[2], 240, this.originY + 140, -1, this.font);
      }

      // The four bars are 9 pixels wide and 20 apart, spanning 3*20+9 = 69 pixels. Subtracting
      // 60+9 centers them in the panel.
      int startX = this.originX + (this.panelWidth - 60 - 9 >> 1);
      int centerY = this.originY + (this.panelHeight >> 1);

      int index;
      // Every bar draws its empty slice. The first volumeIndex bars also get the filled slice from
      // the same x offset, index*9.
      for(index = 0; index < 4; ++index) {
         this.drawClipped(graphics, this.volumeEmptyImage, startX + index * 20, centerY, index * 9, 0, 9, 14);
         if(index < this.volumeIndex) {
            this.drawClipped(graphics, this.volumeFullImage, startX + index * 20, centerY, index * 9, 0, 9, 14);
         }
      }

      graphics.setClip(this.originX, this.originY, this.panelWidth, this.panelHeight);
      if(this.volumeIndex > 0) {
         Util.drawRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 0, startX - 15 - this.arrowImages[1].getWidth() - Util.frameCount % 3, centerY + (14 - this.arrowImages[1].getHeight() >> 1));
      }

      // The right arrow hides at the top level, index 4. Both arrows jitter 0..2 pixels with the
      // frame count.
      if(this.volumeIndex < this.volumeLevels.length - 1) {
         Util.drawRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, startX + 24 + 60 + Util.frameCount % 3, centerY + (14 - this.arrowImages[1].getHeight() >> 1));
      }

      this.drawLogo(graphics);
   }

   private void drawLoading(Graphics graphics) {
      Resources.clearScreen(graphics, 0);
      graphics.setColor(62580);
      // Characters per line are the screen width in CJK glyphs minus one. Example: 12-pixel glyphs
      // give 19.
      Util.drawWrappedText(graphics, this.tips[this.animFrame], 240, 320, 240 / this.chineseCharWidth - 1, 40, -1, this.font);
      graphics.drawString("Zephyr修改...", 240 - this.font.stringWidth("加载中") - 10 >> 1, 210, 0);
      this.drawClipped(graphics, this.backImage, 240 - this.backImage.getWidth() >> 1, 270, 0, 0, this.backImage.getWidth(), this.backImage.getHeight());
      // loadingProgress 80 fills the bar. Example: 40 draws half the frame image's width.
      this.drawClipped(graphics, this.frameImage, 240 - this.frameImage.getWidth() >> 1, 273, 0, 0, this.loadingProgress * this.frameImage.getWidth() / 80, this.frameImage.getHeight());
   }

   private void renderScene(Graphics graphics) {
      if(this.map != null) {
         TileMap tileMap = this.map;
         graphics.setClip(0, 0, tileMap.viewWidth, tileMap.viewHeight);
         int worldX = tileMap.viewX + tileMap.shakeX;
         int worldY = tileMap.viewY + tileMap.shakeY;
         if(tileMap.renderMode == 1) {
            for(int t = 0; t < tileMap.lowerObjectIds.length; ++t) {
               Image tileImage = tileMap.images[TileMap.imageIndex(tileMap.lowerObjectIds[t])];
               if(Util.intersects(worldX, worldY, tileMap.viewWidth, tileMap.viewHeight, tileMap.lowerObjectX[t], tileMap.lowerObjectY[t], tileImage.getWidth(), tileImage.getHeight())) {
                  Util.drawImage(graphics, tileImage, tileMap.lowerObjectX[t] - worldX, tileMap.lowerObjectY[t] - worldY, TileMap.transform(tileMap.lowerObjectIds[t]));
               }
            }
         } else if(tileMap.buffered && tileMap.bufferImage != null) {
            // The buffer image wraps around; only newly visible rows and columns are redrawn into it.
            int col;
            int colEnd = (col = worldX / tileMap.tileWidth) + tileMap.bufferCols - 1;
            int row;
            int rowEnd = (row = worldY / tileMap.tileHeight) + tileMap.bufferRows - 1;
            // A full redraw resets all four buffered bounds. The strip logic below relies on them
            // matching what the buffer holds.
            if(tileMap.bufferDirty) {
               tileMap.bufferDirty = false;
               tileMap.bufferGraphics.setColor(tileMap.backgroundColor);
               tileMap.bufferGraphics.fillRect(0, 0, tileMap.bufferWidth, tileMap.bufferHeight);
               tileMap.renderTiles(col, row, colEnd, rowEnd);
               tileMap.bufferedColStart = col;
               tileMap.bufferedColEnd = colEnd;
               tileMap.bufferedRowStart = row;
               tileMap.bufferedRowEnd = rowEnd;
            }

            int startA;
            int endA;
            // The camera moved across columns, so only the newly exposed strip is drawn. Moving
            // left draws col up to the old start, capped at colEnd for jumps wider than the
            // buffer. Moving right starts after the old end, raised to col when the jump skipped
            // past it. Example: buffered 10..25 with 16 columns, new col 12 draws 26..27.
            if(tileMap.bufferedColStart != col) {
               if(col < tileMap.bufferedColStart) {
                  startA = col;
                  if((endA = tileMap.bufferedColStart - 1) > colEnd) {
                     endA = colEnd;
                  }
               } else {
                  startA = tileMap.bufferedColEnd + 1;
                  endA = colEnd;
                  if(startA < col) {
                     startA = col;
                  }
               }

               // The column strip uses the old row range. The row pass below then uses the column
               // range just updated, so a diagonal move fills the corner exactly once.
               tileMap.renderTiles(startA, tileMap.bufferedRowStart, endA, tileMap.bufferedRowEnd);
               tileMap.bufferedColStart = col;
               tileMap.bufferedColEnd = colEnd;
            }

            if(tileMap.bufferedRowStart != row) {
               int startB;
               int endB;
               if(row < tileMap.bufferedRowStart) {
                  startB = row;
                  if((endB = tileMap.bufferedRowStart - 1) > rowEnd) {
                     endB = rowEnd;
                  }
               } else {
                  startB = tileMap.bufferedRowEnd + 1;
                  endB = rowEnd;
                  if(startB < row) {
                     startB = row;
                  }
               }

               tileMap.renderTiles(tileMap.bufferedColStart, startB, tileMap.bufferedColEnd, endB);
               tileMap.bufferedRowStart = row;
               tileMap.bufferedRowEnd = rowEnd;
            }

            // These are the view's edges taken modulo the buffer size. If an end offset is not
            // past its start, the view wraps on that axis, so the buffer is drawn in two pieces
            // (one axis wraps) or four (both wrap). Example: bufferWidth 256, worldX 200,
            // viewWidth 240 gives offX 200 and offXEnd 184, so the left 56 pixels come from the
            // buffer's right edge and the rest from its left edge.
            int offX = worldX % tileMap.bufferWidth;
            int offXEnd = (worldX + tileMap.viewWidth) % tileMap.bufferWidth;
            int offY = worldY % tileMap.bufferHeight;
            int offYEnd = (worldY + tileMap.viewHeight) % tileMap.bufferHeight;
            graphics.setColor(tileMap.backgroundColor);
            graphics.fillRect(0, 0, tileMap.viewWidth, tileMap.viewHeight);
            if(offXEnd > offX) {
               if(offYEnd > offY) {
                  graphics.drawImage(tileMap.bufferImage, -offX, -offY, 0);
               } else {
                  graphics.setClip(0, 0, tileMap.viewWidth, tileMap.bufferHeight - offY);
                  graphics.drawImage(tileMap.bufferImage, -offX, -offY, 0);
                  graphics.setClip(0, tileMap.bufferHeight - offY, tileMap.viewWidth, offYEnd);
                  graphics.drawImage(tileMap.bufferImage, -offX, tileMap.bufferHeight - offY, 0);
               }
            } else if(offYEnd > offY) {
               graphics.setClip(0, 0, tileMap.bufferWidth - offX, tileMap.viewHeight);
               graphics.drawImage(tileMap.bufferImage, -offX, -offY, 0);
               graphics.setClip(tileMap.bufferWidth - offX, 0, offXEnd, tileMap.viewHeight);
               graphics.drawImage(tileMap.bufferImage, tileMap.bufferWidth - offX, -offY, 0);
            } else {
               graphics.setClip(0, 0, tileMap.bufferWidth - offX, tileMap.bufferHeight - offY);
               graphics.drawImage(tileMap.bufferImage, -offX, -offY, 0);
               graphics.setClip(tileMap.bufferWidth - offX, 0, offXEnd, tileMap.bufferHeight - offY);
               graphics.drawImage(tileMap.bufferImage, tileMap.bufferWidth - offX, -offY, 0);
               graphics.setClip(0, tileMap.bufferHeight - offY, tileMap.bufferWidth - offX, offYEnd);
               graphics.drawImage(tileMap.bufferImage, -offX, tileMap.bufferHeight - offY, 0);
               graphics.setClip(tileMap.bufferWidth - offX, tileMap.bufferHeight - offY, offXEnd, offYEnd);
               graphics.drawImage(tileMap.bufferImage, tileMap.bufferWidth - offX, tileMap.bufferHeight - offY, 0);
            }
         } else {
            graphics.setColor(tileMap.backgroundColor);
            graphics.fillRect(0, 0, tileMap.viewWidth, tileMap.viewHeight);
            tileMap.drawLayer(graphics, 0, 0, false);
         }

         // Actors are painted between the lower and upper map layers, so upper objects can cover
         // them.
         this.paintAll(graphics);
         TileMap upperMap = this.map;
         if(upperMap.renderMode == 1) {
            for(int t = 0; t < upperMap.upperObjectIds.length; ++t) {
               Image tileImage = upperMap.images[TileMap.imageIndex(upperMap.upperObjectIds[t])];
               if(Util.intersects(upperMap.viewX, upperMap.viewY, upperMap.viewWidth, upperMap.viewHeight, upperMap.upperObjectX[t], upperMap.upperObjectY[t], tileImage.getWidth(), tileImage.getHeight())) {
                  Util.drawImage(graphics, tileImage, upperMap.upperObjectX[t] - upperMap.viewX - upperMap.shakeX, upperMap.upperObjectY[t] - upperMap.viewY - upperMap.shakeY, TileMap.transform(upperMap.upperObjectIds[t]));
               }
            }
         } else {
            upperMap.drawLayer(graphics, 0, 0, true);
         }

         int stageId;
         // The HUD panel shows only for stage ids below 300 or in 400..499, and only while neither
         // static flag is set.
         if(!raining && !snowing && ((stageId = ScriptRunner.getVariable(eventKeys[1]).intValue()) < 300 || stageId >= 400 && stageId < 500)) {
            this.hudPanel.drawAnimation(graphics, 0, Util.frameCount, 240, 0);
         }


         // Effect lines stack upward from the bottom, one font height apart. The loop stops at the
         // first slot with no time left, so active slots must stay packed from index 0.
         for(int t = 0; t < 3 && this.lineStates[1][t] > 0; ++t) {
            this.lineBoxes[t].draw(graphics, this.lineStates[0][t], 320 - (t + 1) * this.font.getHeight() - 24);
         }

         Resources.resetClip(graphics);
         // Scrolling text takes priority over the progress bar, and the bar over the title. The
         // text enters from x 235 and moves left as textOffsetY grows, clipped to a 118-pixel
         // strip.
         if(this.dirty > 0) {
            graphics.setClip(113, 3, 118, this.lineSpacing);
            Util.drawText(graphics, this.currentText, 235 - this.textOffsetY, 3 + (this.lineSpacing - this.font.getHeight() >> 1), -1, 0);
         } else if(this.alerted) {
            this.drawProgressBar(graphics);
         } else {
            Util.drawText(graphics, this.currentTitle, 240 + this.animSpeed, 0, 0, 16777215);
         }

         if(this.player.comboCount > 1 && this.player.comboTimer < 40) {
            Util.drawImage(graphics, this.hudImage, 240 - this.hudImage.getWidth() - 10, 40, 0);
            this.drawNumber(graphics, this.digitSheet, this.player.comboCount, 240 - this.hudImage.getWidth() - 10, 40, 3, 1, 1);
         }

         if(this.isBossFight) {
            this.drawMinimap(graphics);
         }

         this.paintHud(graphics);
         // slotRowOffset works as the prompt's vertical offset. During victory it climbs by 4 and wraps
         // from 52 back to 40. Afterwards it falls by 2 until it reaches 0, so the prompt y
         // settles at 298.
         if(this.isVictory) {
            if(this.slotRowOffset < 50) {
               this.slotRowOffset += 4;
            } else {
               this.slotRowOffset = 40;
            }
         } else if(this.slotRowOffset > 0) {
            this.slotRowOffset -= 2;
         } else {
            this.slotRowOffset = 0;
         }

         if(!this.closing) {
            this.paintSlots(graphics, true, 36, this.originX + 44, 298 + this.slotRowOffset);
         }

         Util.resetClip(graphics, 240, 320);
         int footerWidth = this.footerImage.getWidth();
         int footerHalf = this.footerImage.getHeight() >> 1;
         int stageNumber;
         // Stages 100, 701 and 702 draw no logo, background, badge or footer.
         if((stageNumber = ScriptRunner.getVariable(eventKeys[1]).intValue()) != 100 && stageNumber != 701 && stageNumber != 702) {
            if(debugMode) {
               graphics.setColor(-1);
               Util.drawText(graphics, "商店", 240 - this.chineseCharWidth - this.chineseCharWidth - 2, 296 - this.fontHeight, -1, 0, (byte)1);
            }

            if(this.state == 18 || this.state == 26 || this.state == 25 || this.state == 15) {
               this.drawLogo(graphics);
            } else if(this.state != 22) {
               // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the badge is drawn over the
               // background image, from its left edge.
               graphics.drawImage(this.backgroundImage, 240, 320, 40);
               if(this.slotPage > 0) {
                  graphics.drawImage(this.badgeImage, 240 - this.backgroundImage.getWidth(), 320, 36);
               }
            }

            if(this.state != 22) {
               this.drawClipped(graphics, this.footerImage, 0, 320 - footerHalf, 0, 0, footerWidth, footerHalf);
            }
         }
      }

   }

   private void drawMinimap(Graphics graphics) {
      int offsetX = 240 - this.minimapWidth >> 1;
      int offsetY = 320 - this.minimapHeight >> 1;
      // A minimap wider than 225 pixels is shifted to keep the player dot centered. The shift is
      // clamped so no more than 15 pixels of margin show at either side.
      if(this.minimapWidth > 225) {
         int shiftX;
         if((offsetX -= (shiftX = this.player.x * this.minimapWidth / this.map.pixelWidth) - (this.minimapWidth >> 1)) > 15) {
            offsetX = 15;
         } else if(240 - offsetX - this.minimapWidth > 15) {
            offsetX = 240 - this.minimapWidth - 15;
         }
      }

      if(this.minimapHeight > 305) {
         int shiftY;
         if((offsetY -= (shiftY = this.player.y * this.minimapHeight / this.map.pixelHeight) - (this.minimapHeight >> 1)) > 15) {
            offsetY = 15;
         } else if(320 - offsetY - this.minimapHeight > 15) {
            offsetY = 320 - this.minimapHeight - 15;
         }
      }

      Resources.resetClip(graphics);
      Util.drawRgb(graphics, this.minimapPixels, offsetX, offsetY, this.minimapWidth, this.minimapHeight, 0, true);
      graphics.setColor(16776960);
      // Map coordinates are scaled by multiplying before dividing to keep precision. Example: a
      // 960-pixel map, a 240-pixel minimap and player x 480 give dot x 120.
      int dotX = offsetX + this.player.x * this.minimapWidth / this.map.pixelWidth;
      int dotY = offsetY + this.player.y * this.minimapHeight / this.map.pixelHeight;
      // The player marker pulses through three sizes, two frames each, over a 6-frame cycle.
      if(Util.frameCount % 6 < 2) {
         graphics.drawRoundRect(dotX - 1, dotY - 1, 2, 2, 1, 1);
      } else if(Util.frameCount % 6 < 4) {
         graphics.drawRoundRect(dotX - 2, dotY - 2, 4, 4, 2, 2);
      } else if(Util.frameCount % 6 < 6) {
         graphics.drawRoundRect(dotX - 3, dotY - 3, 6, 6, 4, 4);
      }

      // Kinds 9 and 10 are red and 7 black, 6 and 8 are 4-pixel squares, and 5 is a ring that
      // blinks every 4 frames. Removed actors and other kinds are not shown.
      for(int index = 0; index < this.mapActors.size(); ++index) {
         Actor actor;
         int actorX = (actor = (Actor)this.mapActors.elementAt(index)).x * this.minimapWidth / this.map.pixelWidth;
         int actorY = actor.y * this.minimapHeight / this.map.pixelHeight;
         if(!actor.removed) {
            if(actor.kind != 10 && actor.kind != 9) {
               if(actor.kind == 7) {
                  graphics.setColor(0);
                  graphics.fillRect(offsetX + actorX - 1, offsetY + actorY - 1, 3, 3);
               } else if(actor.kind == 6) {
                  graphics.setColor(7095536);
                  graphics.fillRect(offsetX + actorX - 2, offsetY + actorY - 2, 4, 4);
               } else if(actor.kind == 8) {
                  graphics.setColor(-1);
                  graphics.fillRect(offsetX + actorX - 2, offsetY + actorY - 2, 4, 4);
               } else if(actor.kind == 5) {
                  graphics.setColor(-1);
                  if(Util.frameCount % 8 < 4) {
                     graphics.drawRoundRect(offsetX + actorX - 2, offsetY + actorY - 2, 4, 4, 2, 2);
                  } else {
                     graphics.drawRoundRect(offsetX + actorX - 3, offsetY + actorY - 3, 6, 6, 3, 3);
                  }
               }
            } else {
               graphics.setColor(16711680);
               graphics.fillRect(offsetX + actorX - 1, offsetY + actorY - 1, 3, 3);
            }
         }
      }

   }

   /**
    * Drawn only in mode 0 while the player is visible. barMax must be nonzero.
    */
   private void drawProgressBar(Graphics graphics) {
      if(this.mode != 0) {
         return;
      }

      if(this.player.removed) {
         return;
      }

      Util.drawText(graphics, this.stageTitle, 240 - this.font.stringWidth(this.stageTitle), 1, 0, 16777215);
      graphics.setClip(this.barWidth, this.barY, 57, 9);
      graphics.setColor(4013368);
      graphics.fillRect(this.barWidth + 1, this.barY + 1, 55, 7);
      graphics.setColor(16776960);
      // The fill is scaled to 55 pixels. Example: barValue 30 of barMax 60 gives 27.
      graphics.fillRect(this.barWidth + 1, this.barY + 1, this.barValue * 55 / this.barMax, 7);
      graphics.setColor(15976556);
      graphics.drawLine(this.barWidth + 1, this.barY + 1, this.barWidth + this.barValue * 55 / this.barMax, this.barY + 1);
      graphics.drawLine(this.barWidth + 1, this.barY + 8 - 1, this.barWidth + this.barValue * 55 / this.barMax, this.barY + 8 - 1);
      graphics.setColor(15960172);
      graphics.drawLine(this.barWidth + 1, this.barY, this.barWidth + 56 - 1, this.barY);
      graphics.drawLine(this.barWidth + 1, this.barY + 8, this.barWidth + 56 - 1, this.barY + 8);
      graphics.drawLine(this.barWidth, this.barY + 1, this.barWidth, this.barY + 8 - 1);
      graphics.drawLine(this.barWidth + 56, this.barY + 1, this.barWidth + 56, this.barY + 8 - 1);
   }

   private void paintAll(Graphics graphics) {
      for (int i = 0; i < this.activeEnemies.size(); i++) {
         Actor actor;
         // Actors in state 4 or 5 are drawn first, so everything after this loop paints over them.
         if ((actor=(Actor)this.activeEnemies.elementAt(i)) != null
            && !actor.removed
            && (actor.kind == 4 || actor.kind == 5) ) {
            actor.draw(graphics, this.viewX, this.viewY, this.map.shakeX, this.map.shakeY);
         }
      }

      // drawClipped leaves a narrow clip set, so the clip is widened to the 240x320 screen before
      // the next layer.
      Util.resetClip(graphics, 240, 320);

      for (int i = 0; i < this.drops.size(); i++) {
         Drop drop;
         (drop = (Drop)this.drops.elementAt(i))
            .draw(
               graphics,
               this.img_bao,
               this.img_yingzi,
               this.img_qian,
               this.viewX + this.map.shakeX,
               this.viewY + this.map.shakeY
            );
         // A finished effect is handed to the player and removed. The i-- keeps the next element
         // from being skipped after the shift.
         if (drop.touches(this.player.x + 6, this.player.y + 3)) {
            this.player.pickUp(drop);
            this.drops.removeElementAt(i);
            i--;
         }
      }

      if (raining) {
         Util.resetClip(graphics, 240, 320);

         for (int i = 0; i < 35; i++) {
            this.markers[i]
               .update(this.player.lastMoveX, this.player.lastMoveY, this.viewX, this.viewY);
            Marker marker = this.markers[i];
            if (raining) {
               graphics.setColor(8099735);
               if (!marker.isCircle) {
                  graphics.drawLine(marker.x, marker.y, marker.x, marker.y - 4);
               } else {
                  int diameter;
                  // The shift binds after the addition, so diameter = (radius + 1) * 2 and half =
                  // radius + 1. For example, radius 4 gives diameter 10 and half 5.
                  int half = (diameter = marker.radius + 1 << 1) >> 1;
                  graphics.drawArc(marker.x - this.viewX - half, marker.y - this.viewY - half, diameter, diameter, 0, 360);
               }
            }
         }
      }

      // draw the remaining actors sorted by their bottom edge so lower ones overlap higher ones
      for (int i = 0; i < this.activeEnemies.size(); i++) {
         Actor actor;
         if ((actor = (Actor)this.activeEnemies.elementAt(i)) != null
            && !actor.removed
            && actor.kind != 3
            && actor.kind != 12
            && actor.kind != 4
            && actor.kind != 5) {
            int posY = actor.y + actor.height;
            int index = i;
            // One selection-sort step per drawn actor: the eligible actor with the smallest bottom
            // edge from i onward is swapped into slot i. The vector stays reordered between
            // frames. Only eligible actors ever move, because the one at i is eligible too.
            if ( i < this.activeEnemies.size() - 1) {
               for (int j = i + 1; j < this.activeEnemies.size(); j++) {
                  Actor candidate;
                  if ((candidate = (Actor)this.activeEnemies.elementAt(j)) != null
                     && !candidate.removed
                     && candidate.kind != 3
                     && candidate.kind != 12
                     && candidate.kind != 4
                     && candidate.kind != 5
                     && (candidate.y + candidate.height) < posY) {
                     posY = (candidate.y + candidate.height);
                     index = j;
                  }
               }

               if (index != i) {
                  Object object = this.activeEnemies.elementAt(index);
                  this.activeEnemies.setElementAt(object, i);
                  this.activeEnemies.setElementAt(actor, index);
               }
            }
            // Re-read after a possible swap, since slot i may now hold a different actor.
            actor = (Actor)this.activeEnemies.elementAt(i);
            actor.draw(graphics, this.viewX, this.viewY, this.map.shakeX, this.map.shakeY);
         }
      }

      if (snowing) {
         Util.resetClip(graphics, 240, 320);

         for (int i = 0; i < 17; i++) {
            this.markers[i]
               .update(this.player.lastMoveX, this.player.lastMoveY, this.viewX, this.viewY);
            Marker marker = this.markers[i];
            // Marker frames are 7x7 cells laid side by side in img_buzhenguang.
            drawClipped(graphics, this.img_buzhenguang, marker.x, marker.y, marker.frame * 7, 0, 7, 7);
         }
      }

      // Actors in state 3 or 12 are drawn last, above all other layers.
      for (int i = 0; i < this.activeEnemies.size(); i++) {
         Actor actor;
         if ((actor = (Actor)this.activeEnemies.elementAt(i)) != null
            && !actor.removed
            && (actor.kind == 3 || actor.kind == 12)) {
            actor.draw(graphics, this.viewX, this.viewY, this.map.shakeX, this.map.shakeY);
         }
      }
   }
   /**
    * Shows the w x h region at (srcX, srcY) of the image at (x, y). The image is shifted left and
    * up by the source offset, and anchor 20 is TOP|LEFT. The clip stays set afterwards.
    */
   public static final void drawClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
      graphics.setClip(x, y, w, h);
      graphics.drawImage(image, x - srcX, y - srcY, 20);
   }

   // draws value with a 10-digit sprite sheet; returns the width taken
   static int drawNumber(
      Graphics graphics, Image image, int value, int x, int y, int maxDigits, int align, int spacing
   ) {
      int drawX = 0;
      // Negative values are drawn as 0.
      if (value < 0) {
         value = 0;
      }

    int width = image.getWidth() / 10;
    int height = image.getHeight();

    // After the loop, parts[0] holds the leading digit and parts[1] holds 10^(digits-1). For 472
    // this gives digits 3, parts[0] 4 and parts[1] 100. The later digits are then (472/10)%10 = 7
    // and 472%10 = 2.
    int digits = 1;
    long[] parts;
    (parts=new long[2])[0] = value;
      parts[1]=1L;

      for (; parts[0]>9L; parts[1]*=10L) {
         digits++;
         parts[0]/=10L;
      }

      // A number longer than maxDigits is replaced by four copies of the first frame of
      // effectFrames[2].
      if (digits > maxDigits) {
         for (int i = 0; i < 4; i++) {
            drawDigit(graphics, effectFrames[2], x + i * width, y-1, 1, 0, align);
         }
      } else {
         for (int i = 0; i < digits; i++) {
            if (i == 0) {
               // Align 0 starts at x, 1 ends at x, and 2 centres on x. Each step is width +
               // spacing.
               switch (align) {
                  case 0:
                     drawX = x;
                     break;
                  case 1:
                     drawX = x - (width + spacing) * digits;
                     break;
                  case 2:
                     drawX = x - (((width + spacing) * digits) >> 1);
                     break;
                  default:
                     break;
               }

               drawClipped(graphics, image, drawX, y, (int)(parts[0] * width), 0, width, height);
            } else {
                parts[1]/=10L;
               switch (align) {
                  case 0:
                     drawX = x + ((width + spacing) * i);
                     break;
                  case 1:
                     drawX = x + ((width + spacing) * (i - digits));
                     break;
                  case 2:
                     drawX = x - (((width + spacing) * digits) >> 1) + ((width + spacing) * i);
                     break;
                  default:
                     break;
               }

               drawClipped(graphics, image, drawX, y, (int)((value/parts[1])%10L * width), 0, width, height);
            }
         }
      }

      // The returned width assumes 1 px spacing, whatever spacing or align were passed.
      return digits * (width + 1);
   }
   /**
    * The image is split into digitCount equal frames. Only the leftmost frame is drawn, and its
    * width is returned.
    */
   private static int drawDigit(
      Graphics graphics, Image image, int startX, int y, int digitCount, int digitIndex, int align
   ) {
    int width = image.getWidth() / digitCount;
    int height = image.getHeight();

      int x = 0;
      switch (align) {
         case 0:
            x = startX;
            break;
         case 1:
            x = startX - width;
            break;
         case 2:
            x = startX - (width >> 1);
            break;
         default:
            break;
      }

      drawClipped(graphics, image, x, y, 0, 0, width, height);
      return width;
   }

   // draws "value1/value2" using a separator image between the numbers
   private static void drawValuePair(
      Graphics graphics, Image digitImage, Image separatorImage, int value1, int value2, int x, int y, int maxDigits, int align, int spacing
   ) {
      // Value1 always starts at x 47. The separator begins 4 px before value1's returned width
      // ends. Value2 starts 1 px before the separator's right edge.
      int width = drawNumber(graphics, digitImage, value1, 47, y, 6, 0, 0);
      drawNumber(
         graphics,
         digitImage,
         value2,
         width + 47 + drawDigit(graphics, separatorImage, width + 47 - 4, y, 2, 0, 0) - 5,
         y,
         6,
         0,
         0
      );
   }

   private void paintHud(Graphics graphics) {
      IntValue intValue;
      int stage;
      // Stages 100, 701 and 702 show no HUD, and neither does a dead player.
      if ((stage = (intValue = ScriptRunner.getVariable(eventKeys[1])).value) != 100
         && stage != 701
         && stage != 702) {
         if (this.player.removed) {
            return;
         }

         Util.resetClip(graphics, 240, 320);
         graphics.drawImage(this.img_touxiang1, 0, 0, 0);
         drawNumber(graphics, this.bannerImage, this.player.level, 35, 36, 3, 2, 0);
         drawNumber(graphics, this.bannerImage, Player.comboIndex + 1, 13, 44, 1, 2, 0);
         // Bar length is proportional to the value. For example, hp 30 of maxHp 60 gives 50 of the
         // 100 px HP bar. The MP bar is 80 px long and the EXP bar 60 px.
         graphics.setClip(41, 4, (this.player.hp * 100) / this.player.maxHp, 11);
         graphics.drawImage(this.img_touxiang2, 41, 4, 0);
         graphics.setClip(43, 18, (this.player.mp * 80) / this.player.maxMp, 11);
         graphics.drawImage(this.img_touxiang3, 43, 18, 0);
         graphics.setClip(43, 31, (this.player.exp * 60) / this.player.maxExp, 11);
         graphics.drawImage(this.img_touxiang4, 43, 31, 0);
         drawValuePair(
            graphics,
            this.bannerImage,
            effectFrames[0],
            this.player.hp,
            this.player.maxHp,
            47,
            6,
            6,
            0,
            0
         );
         drawValuePair(
            graphics,
            this.bannerImage,
            effectFrames[0],
            this.player.mp,
            this.player.maxMp,
            47,
            20,
            6,
            0,
            0
         );
      }
   }

   private void paintSlots(Graphics graphics, boolean showFrame, int slotWidth, int startX, int y) {
      IntValue intValue;
      // Stages 600 and above show no item slots.
      if ((intValue = ScriptRunner.getVariable(eventKeys[1])).value >= 600) {
         return;
      }

      // slotPage selects a page of four consecutive slots. Page 1 shows slots 4 to 7.
      int firstSlot = this.slotPage * 4;
      // For slotWidth 30 this shifts the row left by (6 * 3) / 2 = 9 px.
      int slotsX = startX - ((((slotWidth - 24) * 3) >> 1));
      if (showFrame) {
         Util.resetClip(graphics, 240, 320);

         for (int i = 0; i < 4; i++) {
            graphics.drawImage(this.img_yingzi, slotsX + (i % 4) * slotWidth - 3, y - 3, 0);
         }
      }

      for (int i = firstSlot; i < firstSlot + 4; i++) {
         // A negative slot id leaves the slot empty. The count is shown only when
         // slotIsSkill[i] is false.
         if (this.player.slotIds[i] >= 0) {
            int[] pixels = this.player.slotIcons[i];
            int slotX = slotsX + (i % 4) * slotWidth + 1;
            Util.drawRgb(graphics, pixels, slotX, y + 1, 16, 16, 0, true);
            if (!this.player.slotIsSkill[i]) {
               drawNumber(
                  graphics, this.bannerImage, this.player.slotCounts[i], slotsX + (i % 4) * slotWidth + 9, y + 8, 3, 0, 0
               );
            }
         }
      }

      // key labels 1, 3, 7 and 9 under the slots
      int digitWidth = this.bannerImage.getWidth() / 10;
      int digitHeight = this.bannerImage.getHeight();
      slotsX += 14;
      drawClipped(graphics, this.bannerImage, slotsX + slotWidth * 0 - 3, y, digitWidth * 1, 0, digitWidth, digitHeight);
      drawClipped(graphics, this.bannerImage, slotsX + slotWidth * 1 - 3, y, digitWidth * 3, 0, digitWidth, digitHeight);
      drawClipped(graphics, this.bannerImage, slotsX + slotWidth * 2 - 3, y, digitWidth * 7, 0, digitWidth, digitHeight);
      drawClipped(graphics, this.bannerImage, slotsX + slotWidth * 3 - 3, y, digitWidth * 9, 0, digitWidth, digitHeight);
   }

   private static void drawBuffer(Graphics graphics, int x, int y, int w, int h) {
      Util.resetClip(graphics, 240, 320);
      Util.drawPanel(graphics, x, y, w, h);
   }

   // 170x170 translucent black overlay
   private final void initShadowBuffer() {
      if (this.backgroundPixels == null) {
         // 28900 = 170 * 170. The buffer is filled once and reused on later calls.
         this.backgroundPixels = new int[28900];

         for (int i = 0; i < 28900; i++) {
            // -872415232 is 0xCC000000: black with alpha 0xCC, about 80% opaque.
            this.backgroundPixels[i] = -872415232;
         }
      }
   }

   private void drawShadowBuffer(Graphics graphics, int x, int y) {
      Util.drawRgb(graphics, this.backgroundPixels, x, y, 170, 170, 0, true);
   }

	private void paintPage(Graphics graphics) {
		if (bannerSprite == null) {
			return;
		}
		drawShadowBuffer(graphics, originX + 3, originY + 24);
		int frame;
		// The banner has two frames per page, pageTab * 2 and pageTab * 2 + 1. The odd frame
		// alternates every two frames, or stays while the cursor is shown. For example, page 3
		// uses frames 6 and 7.
		if ((Util.frameCount & 2) != 0 || cursorVisible) {
			frame = pageTab << 1 | 1;
		} else {
			frame = pageTab << 1;
		}
		bannerSprite.drawFrame(graphics, frame, 115, 160);
		// The avatar is drawn only on pages 0 to 2.
		if (pageTab < 3) {
			player.avatar.drawAnimation(graphics, 1, Util.frameCount, originX + 42, originY + 100);
		}
		Util.resetClip(graphics, 240, 320);

		switch (pageTab) {
			case 0:
				drawNumber(graphics, bannerImage, player.level, originX + 70, originY + 56, 2, 2, 0);

				int attrX = originX + 142;
				int attrY = originY + 55;
				// Attribute values sit 15 px apart, and the bullet at line 131 steps by the same
				// 15 px for each equipType.
				drawNumber(graphics, bannerImage, player.power, attrX, attrY, 4, 2, 0);
				drawNumber(graphics, bannerImage, player.guard, attrX, attrY + 15, 4, 2, 0);
				drawNumber(graphics, bannerImage, player.speed, attrX, attrY + 30, 4, 2, 0);
				drawNumber(graphics, bannerImage, player.spirit, attrX, attrY + 45, 4, 2, 0);
				drawNumber(graphics, bannerImage, player.freePoints, attrX + 7, attrY + 75 - 12, 4, 2, 0);

				if (cursorVisible) {
					Util.resetClip(graphics, 240, 320);
					int bulletX = originX + 157;
					int bulletY = originY + 54;
					graphics.drawImage(backgroundImage, bulletX, bulletY + 15 * mapType, Graphics.TOP | Graphics.LEFT);
				}
				int statX = originX + 62;
				int statY = originY + 151;

				drawNumber(graphics, bannerImage, player.getAttack(), statX, statY, 5, 0, 0);
				drawNumber(graphics, bannerImage, player.getDefense(), statX + 72, statY, 5, 0, 0);
				// Crit and dodge chances are held x100 and shown truncated, so 1250 displays as 12.
				drawNumber(graphics, bannerImage, player.critChance / 100, statX, statY + 20, 5, 0, 0);
				drawNumber(graphics, bannerImage, player.evadeChance / 100, statX + 72, statY + 20, 5, 0, 0);

				if (cursorVisible) {
					drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
				}
				// The overlay is painted last on each page so that it covers everything drawn
				// before it.
				if (overlay != null) {
					overlay.draw(graphics, tipX, tipY);
					break;
				}
				break;

			case 1:
				int restoreX = originX + 144;
				int restoreY = originY + 67;
				drawNumber(graphics, bannerImage, player.getAttack(), restoreX, restoreY, 5, 2, 0);
				drawNumber(graphics, bannerImage, player.getDefense(), restoreX, restoreY + 20, 5, 2, 0);
				drawNumber(graphics, bannerImage, player.critChance / 100, restoreX, restoreY + 40, 5, 2, 0);
				drawNumber(graphics, bannerImage, player.evadeChance / 100, restoreX, restoreY + 60, 5, 2, 0);

				Util.resetClip(graphics, 240, 320);
				if (cursorVisible) {
					// cellIndex must stay within 0 to 5, the rows of buttonPositions.
					int cursorPx = originX + buttonPositions[menuMode][0];
					int cursorPy = originY + buttonPositions[menuMode][1];
					graphics.drawImage(cursorImage, cursorPx, cursorPy, Graphics.TOP | Graphics.LEFT);
				}
				drawEquipSlots(graphics);
				if (cursorVisible) {
					switch (subMode) {
						case 0:
							if (player.equipped[getDirectionCode()] != null) {
								drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
							}
							break;
						case 1:
							Util.resetClip(graphics, 240, 320);
							// listCursor is an absolute bag index and bagScrollStart is the first
							// visible cell. For example, 7 and 5 give the third cell at +64 px.
							graphics.drawImage(cursorImage, originX + 16 + 24 * (listCursor - bagScrollStart), originY + 160, Graphics.TOP | Graphics.LEFT);
							drawQuickBar(graphics);
							drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
							break;
						case 2:
							drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
							break;
					}
					if (menuOpen) {
						int tipLeft;
						// The menu goes to the right of the tip box. It flips to the left when it
						// would cross 240 - menuWidth - 6. For example, tipX 150, tipWidth 60 and
						// menuWidth 40 give 216 > 194, so the menu moves to 104.
						if ((tipLeft = tipX + tipWidth + 6) > 240 - menuWidth - 6) {
							tipLeft = tipX - menuWidth - 6;
						}
						// This centres the button stack on the tip box: (tipHeight - rowHeight *
						// buttonCount) / 2. For example, height 60 with 3 rows of 16 gives an
						// offset of 6.
						int tipTop = tipY + (tipHeight - (4 + fontHeight) * buttonCount >> 1);
						paintButtons(graphics, menuWidth, 4 + fontHeight, tipLeft, tipTop, actionCursor, 0xff6c00, -1, 0);
					}
				}
				if (overlay != null) {
					overlay.draw(graphics, tipX, tipY);
					break;
				}
				break;

			case 2:
				drawCounter(graphics, originX + 56, originY + 146);
				int invX = originX + 86;
				int invY = originY + 46;
				drawEquipSlots(graphics);
				drawItemGrid(graphics, invX + 5, invY + 5);

				Util.resetClip(graphics, 240, 320);
				if (cursorVisible) {
					if (!pageSelectorFocused) {
						// tipX and tipY are assigned during paint, and the overlay below relies on
						// them.
						tipX = originX + 3;
						tipY = originY + 126;
						// The grid has 4 columns of 19 px and rows of 20 px. For example, listCursor 6
						// gives column 2, row 1, which is +38 and +20.
						graphics.drawImage(cursorImage, originX + 86 + listCursor % 4 * 19, originY + 46 + listCursor / 4 * 20, Graphics.TOP | Graphics.LEFT);
						drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
					} else {
						int selY = originY + 160;
						invX = originX + 16;
						graphics.drawImage(cursorImage, invX + pageIndex * 24, selY, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (menuOpen) {
					// invX was moved to originX + 16 when pageSelectorFocused, so the menu follows
					// whichever cursor was drawn.
					paintButtons(graphics, menuWidth, 4 + fontHeight, invX + 6, tipY - 16, actionCursor, 0xff6c00, -1, 0);
				}

				Util.resetClip(graphics, 240, 320);
				if (inDetail) {
					graphics.setColor(0);
					graphics.fillRect(originX + 22, originY + 54, 134, 64);
					graphics.setColor(-1);
					graphics.drawString("确定", originX + 22, originY + 115, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("取消", originX + 22 + 134, originY + 115, Graphics.BOTTOM | Graphics.RIGHT);
					Util.drawCenteredText(graphics, "宝石合成数量", 240, originY + 58, -1, font);
					bannerSprite.drawAnimation(graphics, 13, Util.frameCount, 114, originY + 80);
					drawNumber(graphics, bannerImage, bonusPoints, 120, originY + 94, 4, 2, 0);
				}
				if (overlay != null) {
					overlay.draw(graphics, tipX, tipY);
					break;
				}
				break;

			case 3:
				int achX = originX + 156;
				int achY = originY + 54;
				drawNumber(graphics, bannerImage, player.skillPoints, achX, achY, 2, 2, 0);

				int cardX = originX + 13 + 22;
				int cardY = originY + 54 + 27;
				for (int k = 0; k < 6; k++) {
					// Cards come in groups of 6, and Player.cards must hold at least groupIndex *
					// 6 + 6 entries. The source x is slot * 16, so slot 8 reads from x 128.
					int slot = groupIndex * 6 + k;
					// The cells form 3 columns 46 px apart and 2 rows 36 px apart. shopSub at line
					// 268 uses the same layout.
					int cellX = cardX + k % 3 * 46;
					int cellY = cardY + k / 3 * 36;
					drawClipped(graphics, player.skillIcons, cellX, cellY, slot << 4, 0, 16, 16);
					drawNumber(graphics, bannerImage, Player.skills[slot].level, cellX + 8 - 1, cellY + 16 + 6, 2, 2, 0);
				}

				paintSlots(graphics, false, 24, originX + 13 + 31, originY + 55 + 108);

				Util.resetClip(graphics, 240, 320);
				if (cursorVisible) {
					int frameX;
					int frameY;
					switch (cursorStyle) {
						case 0:
							frameX = originX + 4;
							frameY = originY + 12 + 31;
							graphics.drawImage(img_liangkuang3, frameX + groupIndex * 36, frameY, Graphics.TOP | Graphics.LEFT);
							break;
						case 1:
							frameX = originX + 17 + 13;
							frameY = originY + 76;
							graphics.drawImage(cursorImage, frameX + shopSub % 3 * 46, frameY + shopSub / 3 * 36, Graphics.TOP | Graphics.LEFT);
							if (!closing) {
								drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
							} else {
								graphics.drawImage(cursorImage, originX + 39 + slotColumn * 24, originY + 159, Graphics.TOP | Graphics.LEFT);
							}
							break;
					}
					if (menuOpen) {
						paintButtons(graphics, menuWidth, 4 + fontHeight, tipX + tipWidth + 3, tipY - 16, actionCursor, 0xff6c00, -1, 0);
					}
				}
				if (overlay != null) {
					overlay.draw(graphics, tipX, tipY);
					break;
				}
				break;

			case 4:
				int actX = originX + 26;
				int actY = originY + 180;
				int j = 0;
				// With more than 6 actions, the window starts two slots before actionSlot and is
				// clamped to the end. For example, 10 actions with actionSlot 9 give j 7, clamped
				// to 4, which shows 4 to 9. With 6 or fewer, j stays 0 and six entries are still
				// read, so actions needs at least j + 6 elements.
				if (descW > 6) {
					if (actionSlot > 2) {
						j = actionSlot - 2;
					}
					if (j + 6 > descW) {
						j = descW - 6;
					}
				}
				for (int step = j; step < j + 6; step++) {
					drawNumber(graphics, bannerImage, step, actX + (step - j) * 24, actY, 1, 0, 0);
					// The icon column is (action - 5) * 16, because subtraction binds before the
					// shift. Action 5 maps to x 0 and action 7 to x 32.
					drawClipped(graphics, img_gongji, actX + (step - j) * 24 - 5, actY - (5 + 14), player.combos[actionRow].actions[step] - 5 << 4, 0, 16, 16);
				}
				int charActX = originX + 13 + 72;
				int charActY = originY + 0 + 100;
				int dir;
				if (animating) {
					// The animation id is action * 4 + 1. It steps on even ticks only once the
					// current animation reports its end, and returns to idle after the last
					// action.
					dir = ((player.combos[actionTick].actions[animIndex] << 2) + 1);
					boolean frameEnd = player.avatar.drawAnimation(graphics, dir, Util.frameCount, charActX, charActY);
					if ((Util.frameCount & 1) == 0 && frameEnd) {
						animIndex++;
						if (animIndex > descW - 1) {
							animating = false;
							animIndex = 0;
						}
					}
				} else {
					player.avatar.drawAnimation(graphics, 1, Util.frameCount, charActX, charActY);
				}

				Util.resetClip(graphics, 240, 320);
				int infoX = originX + 167;
				int infoY = originY + 49;
				int comboCost = player.combos[actionRow].getCost();
				graphics.setColor(-1);
				// The cost is right-aligned just left of "/energy". It turns red when energy is
				// below the cost, so cost 45 with energy 30 shows "45/30" with 45 in red.
				int energyWidth = font.stringWidth(new StringBuffer().append("/").append(player.energy).toString());
				graphics.drawString(new StringBuffer().append("/").append(player.energy).toString(), infoX, infoY, Graphics.TOP | Graphics.RIGHT);
				if (player.energy >= comboCost) {
					graphics.drawString(new StringBuffer().append("").append(comboCost).toString(), infoX - energyWidth, infoY, Graphics.TOP | Graphics.RIGHT);
				} else {
					graphics.setColor(0xff0000);
					graphics.drawString(new StringBuffer().append("").append(comboCost).toString(), infoX - energyWidth, infoY, Graphics.TOP | Graphics.RIGHT);
				}
				if (cursorVisible) {
					switch (actionMode) {
						case 0:
							int rowX = originX + 34;
							int rowY = originY + 132;
							graphics.drawImage(img_liangkuang3, rowX + actionRow * 66, rowY, Graphics.TOP | Graphics.LEFT);
							if (menuOpen) {
								paintButtons(graphics, menuWidth, 4 + fontHeight, rowX + 32 + actionRow * 66, rowY - 32, actionCursor, 0xff6c00, -1, 0);
							}
							break;
						case 1:
							int aCX = originX + 16;
							int aCY = originY + 156;
							graphics.drawImage(cursorImage, aCX + (actionSlot - j) * 24, aCY, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							graphics.setColor(0);
							graphics.fillRect(originX + 8, originY + 24, 162, 161);
							int dirX = originX + 22;
							int dirY = originY + 51;
							int direction;
							if ((Util.frameCount & 2) == 0) {
								direction = 14;
							} else {
								direction = 15;
							}
							bannerSprite.drawFrame(graphics, direction, 115, 160);
							for (int icon = 0; icon < 6; icon++) {
								drawClipped(graphics, img_gongji, dirX + icon * 24 - 1, dirY - 1, icon << 4, 0, 16, 16);
							}
							Util.resetClip(graphics, 240, 320);
							graphics.drawImage(cursorImage, originX + 16 + actionCol * 24, originY + 44, Graphics.TOP | Graphics.LEFT);
							Util.drawCenteredText(graphics, comboMoves[actionCol][0], 240, originY + 72, 0xffff00, font);
							// The line limit is 170 / fontHeight, truncated. A 16 px font gives 10
							// lines.
							Util.drawWrappedText(graphics, comboMoves[actionCol][1], 240, 320, 170 / fontHeight, originY + 102, -1, font);
							break;
					}
				}
				break;

			case 5:
				if (rewardCount > 0) {
					int anchorX = originX + 4;
					int anchorY = originY + 62;
					if (cursorVisible) {
						// Rewards are 32 px apart, so the highlight shifts by rewardIndex << 5 to
						// match l * 32. rewardIndex must be below rewardCount and within
						// tasks.
						graphics.drawImage(img_liangkuang3, anchorX + (rewardIndex << 5), anchorY, Graphics.TOP | Graphics.LEFT);
					}
					for (int l = 0; l < rewardCount; l++) {
						graphics.drawImage(bgTile, anchorX + 12 + l * 32, anchorY + 8, Graphics.TOP | Graphics.LEFT);
					}
					if (cursorVisible) {
						if (tasks[rewardIndex].done) {
							Util.drawCenteredText(graphics, "完成", 240, originY + 164, 0xffff00, font);
						} else {
							drawScrollingText(graphics, new StringBuffer().append("奖励：").append(tasks[rewardIndex].reward).toString(), anchorX + 8, originY + 164, 0xffff00, 154, font);
						}
					}
				}

				if (overlay != null) {
					overlay.draw(graphics, tipX, tipY);
					break;
				}
				break;

			case 6:
				int qy = originY + 70;
				if (cursorVisible) {
					// Rows are 33 px apart, centred on x 120, which is half the 240 px width.
					graphics.drawImage(img_liangkuang2, 120, qy + cursorRow * 33, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
		}

		if (closing) {
			paintSlots(graphics, true, 36, originX + 45 - 1, 298);
			// The slot pitch of 36 matches the spacing passed to paintSlots.
			int iconX = originX + 45 - 18 + slotColumn * 36;
			// The icon shows on 5 of every 8 frames.
			if (Util.frameCount % 8 < 5 && pageTab == 2) {
				// The item index is listCursor + pageIndex * 20. For example, 3 and 1 give 23, and
				// the index must be below items.size().
				Item item = (Item) player.inventory.items.elementAt(listCursor + pageIndex * 20);
				drawClipped(graphics, player.itemIcons, iconX, 299, item.def.iconIndex << 4, 0, 16, 16);
			}
		}
	}

	private void paintButtons(final Graphics graphics, final int width, final int height, final int x, final int y, final int selected, final int selectedColor, final int color, final int anchor) {
		// buttonCount must not exceed the 4 menuLabels. Rows are pitched height - 2 px, so
		// adjacent boxes share 2 px.
		for (int i = 0; i < this.buttonCount; ++i) {
			this.drawBuffer(graphics, x, y + i * (height - 2), width, height);
			// The clip confines each label to its box and is left at the last box. Callers reset
			// it before drawing further.
			graphics.setClip(x, y + i * (height - 2), width, height);
			// The label is centred by (width - label width) >> 1. For example, width 60 with a 36
			// px label gives an offset of 12.
			Util.drawText(graphics, this.menuLabels[i], x + (width - this.font.stringWidth(this.menuLabels[i]) >> 1), y + i * (height - 2) + (height - this.font.getHeight() >> 1), (selected == i) ? selectedColor : -1, anchor);
		}
	}

	private void paintCraft(Graphics graphics) {
		// When closed, only the action menu is drawn, at the tip position.
		if (!closed) {
			drawShadowBuffer(graphics, originX + 3, originY + 24);
			if (!craftMode) {
				if (shopMode == shopModeGear) {
					int gridX = originX + 13 + 7;
					int gridY = originY + 51 - 2;
					bannerSprite.drawFrame(graphics, 16, 114, 160);
					Util.resetClip(graphics, 240, 320);
					// The cursor moves on a 6-wide grid of 24 by 20 px cells, drawn 5 px up and
					// left of the cell.
					graphics.drawImage(cursorImage, gridX + shopCursor % 6 * 24 - 5, gridY + shopCursor / 6 * 20 - 5, Graphics.TOP | Graphics.LEFT);

					for (int k = this.gemScrollRow; k < this.gemScrollRow + 4; ++k) {
						this.drawClipped(graphics, this.portraitImage, gridX, gridY + 20 * (k - this.gemScrollRow), GameScreen.gemItems[k].iconIndex << 4, 0, 16, 16);
					}
					gridX += 24;
					for (int j = this.gearTier; j < this.gearTier + 4; ++j) {
						for (int i = 0; i < 4; ++i) {
							// Column i shows 16 consecutive entries starting at 12 + 16 * i. For
							// example, gearTier 2, i 1 and j 3 give index 31. gemItems needs more
							// than gearTier + 63 entries.
							this.drawClipped(graphics, this.portraitImage, gridX + i * 24, gridY + 20 * (j - this.gearTier), GameScreen.gemItems[j + (i << 4) + 12].iconIndex << 4, 0, 16, 16);
						}
						// The fifth column always reads entries 76 to 79, whatever the scroll.
						this.drawClipped(graphics, this.portraitImage, gridX + 96, gridY + 20 * (j - this.gearTier), GameScreen.gemItems[j - this.gearTier + 64 + 12].iconIndex << 4, 0, 16, 16);
					}
				} else {
					int gridX = originX + 24 + 8;
					int gridY = originY + 51;
					bannerSprite.drawFrame(graphics, 23, 114, 160);
					Util.resetClip(graphics, 240, 320);
					// shopCursor % 3 * 24 << 1 gives a 48 px column pitch, matching the icons.
					graphics.drawImage(cursorImage, gridX + (shopCursor % 3 * 24 << 1) - 5, gridY + shopCursor / 3 * 24 - 5, Graphics.TOP | Graphics.LEFT);
					for (int row = 0; row < 3; ++row) {
						for (int col = 0; col < 3; ++col) {
							// craftItems must hold 9 entries.
							this.drawClipped(graphics, this.player.itemIcons, gridX + col * 48, gridY + row * 23, GameScreen.craftItems[row * 3 + col].iconIndex << 4, 0, 16, 16);
						}
					}
				}
				this.drawCounter(graphics, 240 / 2, originY + 174);
				if (this.menuOpen) {
					final int rowHeight = 4 + this.fontHeight;
					final String totalText = new StringBuffer().append("总价：").append(this.unitPrice * this.quantity).toString();
					final String countText = new StringBuffer().append("数量：").append(this.quantity).toString();
					// Shifting right by one halves the centring gap, because subtraction binds
					// first.
					final int totalX = 240 - this.font.stringWidth(totalText) >> 1;
					final int countX = 240 - this.font.stringWidth(countText) >> 1;
					final int boxWidth = this.font.stringWidth(totalText) + 30;
					final int boxX = 240 - boxWidth >> 1;
					// This centres a block four rows tall: two text rows plus the buttons. With
					// rowHeight 16 it gives boxY 128.
					final int boxY = 320 - (rowHeight << 2) >> 1;
					this.drawBuffer(graphics, boxX, boxY, boxWidth, rowHeight << 1);
					graphics.setClip(boxX, boxY, boxWidth, rowHeight << 1);
					final int textY = boxY + (rowHeight - this.font.getHeight() >> 1);
					Util.drawText(graphics, totalText, totalX, textY, 0xebe961, 0);
					Util.drawText(graphics, countText, countX, textY + rowHeight, -1, -1);
					this.paintButtons(graphics, this.menuWidth + 16, rowHeight, 240 - this.menuWidth - 10 >> 1, boxY + (rowHeight << 1) + 5, this.actionCursor, 0xff0000, -1, -1);
					// The two arrows flank the quantity and move outward by 0 to 2 px with
					// frameCount % 3.
					Util.drawRegion(graphics, this.arrowImages[0], 0, 0, this.arrowImages[0].getWidth(), this.arrowImages[0].getHeight(), 2, (240 + this.font.stringWidth(countText) >> 1) + 3 + Util.frameCount % 3, textY + rowHeight + 7);
					Util.drawRegion(graphics, this.arrowImages[0], 0, 0, this.arrowImages[0].getWidth(), this.arrowImages[0].getHeight(), 0, countX - this.arrowImages[0].getWidth() - 3 - Util.frameCount % 3, textY + rowHeight + 7);
					// Returning here leaves the overlay undrawn while the quantity menu is open.
					return;
				}
				if (this.overlay != null) {
					this.overlay.draw(graphics, this.tipX, this.tipY);
				}
			} else {
				int frame;
				if ((Util.frameCount & 0x2) == 0x0) {
					frame = 4;
				} else {
					frame = 5;
				}
				this.bannerSprite.drawFrame(graphics, frame, 115, 160);
				int gridX = originX + 13 + 78;
				final int gridY = originY + 51;
				this.drawEquipSlots(graphics);
				this.drawItemGrid(graphics, gridX, gridY);
				this.drawCounter(graphics, originX + 56, originY + 146);
				this.player.avatar.drawAnimation(graphics, 1, Util.frameCount, originX + 42, originY + 100);
				Util.resetClip(graphics, 240, 320);
				final Inventory inventory = this.player.inventory;
				if (inventory.items.size() > 0) {
					if (!this.pageSelectorFocused) {
						gridX = originX + 86;
						final int cellTop = originY + 46;
						this.tipX = originX + 3;
						// The tip sits at originY + 40 here, unlike originY + 126 on page 2.
						this.tipY = originY + 40;
						graphics.drawImage(this.cursorImage, gridX + this.listCursor % 4 * 19, cellTop + this.listCursor / 4 * 20, Graphics.TOP | Graphics.LEFT);
						this.drawBuffer(graphics, this.tipX - 3, this.tipY - 3, this.tipWidth + 6, this.tipHeight + 6);
					} else {
						gridX = originX + 16;
						graphics.drawImage(this.cursorImage, gridX + this.pageIndex * 24, originY + 160, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (this.menuOpen) {
					this.paintButtons(graphics, this.menuWidth, 4 + this.fontHeight, gridX + 6, this.tipY - 16, this.actionCursor, 0xff6c00, -1, 0);
				}
				if (this.overlay != null) {
					this.overlay.draw(graphics, this.tipX, this.tipY);
				}
			}
			return;
		}
		if (this.menuOpen) {
			this.paintButtons(graphics, this.menuWidth, 4 + this.fontHeight, this.tipX, this.tipY, this.actionCursor, 0xff6c00, -1, 0);
		}
	}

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
            Util.drawRgb(graphics, backgroundPixels, originX + 18, originY + 22, 142, 154, 0, true);
            bannerSprite.drawFrame(graphics, 18, 115, 160);

            listX = originX + 35;
            listY = originY + 88;
            int size = detailList.size();
            // Detail grid is 5 columns of 23 px by rows of 20 px. Item 7, for example, sits at
            // column 2, row 1: listX + 46, listY + 20.
            for (int i = 0; i < size; i++) {
                Material gem = (Material) detailList.elementAt(i);
                // Icons are 16 px wide strips in one sheet, so icon n starts at x = n << 4 (icon 3
                // → 48).
                drawClipped(graphics, baoshiImage, listX + (i % 5) * 23, listY + (i / 5) * 20, gem.getIconIndex() << 4, 0, 16, 16);
                // gemCounts has 20 entries and is indexed by list position, so detailList must
                // hold at most 20 gems.
                drawNumber(graphics, bannerImage, gemCounts[i], listX + (i % 5) * 23 + 16, listY + (i / 5) * 20, 3, 1, 0);
            }

            Util.resetClip(graphics, 240, 320);
            // The cursor image is drawn 4 px left and 6 px up of the selected cell so it frames
            // the icon.
            graphics.drawImage(cursorImage, listX + (detailIndex % 5) * 23 - 4, listY + (detailIndex / 5) * 20 - 6, 0);

            drawClipped(graphics, portraitImage, originX + 42, originY + 51, selectedEquip.def.iconIndex << 4, 0, 16, 16);
            if (selectedEquip.gems[0] != null) {
                drawClipped(graphics, baoshiImage, originX + 90, originY + 63, selectedEquip.gems[0].getIconIndex() << 4, 0, 16, 16);
            }
            if (selectedEquip.gems[1] != null) {
                drawClipped(graphics, baoshiImage, originX + 119, originY + 63, selectedEquip.gems[1].getIconIndex() << 4, 0, 16, 16);
            }
        } else {
            drawShadowBuffer(graphics, originX + 3, originY + 24);
            bannerSprite.drawFrame(graphics, 4, 115, 160);
            drawBagTabs(graphics);

            int x = originX + 91;
            int y = originY + 51;
            drawEquipSlots(graphics);
            drawItemGrid(graphics, count, x, y);
            drawCounter(graphics, originX + 56, originY + 146);
            player.avatar.drawAnimation(graphics, 1, Util.frameCount, originX + 42, originY + 100);

            Util.resetClip(graphics, 240, 320);
            // listCursor is read here as the selected cell in the 4-column bag grid.
            // pageSelectorFocused instead puts the cursor on the tab row, 24 px per tab.
            if (!pageSelectorFocused) {
                listX = originX + 86;
                listY = originY + 46;
                // tipX and tipY only change while the grid has focus, so a tooltip opened from the
                // tab row reuses the last grid position.
                tipX = originX + 3;
                tipY = originY + 40;
                graphics.drawImage(cursorImage, listX + (listCursor % 4) * 19, listY + (listCursor / 4) * 20, 0);
            } else {
                listY = originY + 160;
                listX = originX + 16;
                graphics.drawImage(cursorImage, listX + pageIndex * 24, listY, 0);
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
            overlay.draw(graphics, tipX, tipY);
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

        if (animating) {
            Util.drawRgb(graphics, backgroundPixels, originX + 18, originY + 22, 142, 154, 0, true);
            bannerSprite.drawFrame(graphics, 17, 115, 160);

            drawClipped(graphics, portraitImage, originX + 81, originY + 58, selectedEquip.def.iconIndex << 4, 0, 16, 16);
            drawNumber(graphics, bannerImage, selectedEquip.getCost(), 120, originY + 130, 6, 2, 0);
            // An amulet cost is only drawn when its count is nonzero.
            if (stoneCounts[0] != 0) {
                drawClipped(graphics, amuletIcon, originX + 43, originY + 86, StoneStack.iconOf(0) << 4, 0, 16, 16);
                drawNumber(graphics, bannerImage, stoneCounts[0], originX + 44 + 16, originY + 86, 3, 1, 0);
            }
            if (stoneCounts[1] != 0) {
                drawClipped(graphics, amuletIcon, originX + 120, originY + 86, StoneStack.iconOf(1) << 4, 0, 16, 16);
                drawNumber(graphics, bannerImage, stoneCounts[1], originX + 121 + 16, originY + 86, 3, 1, 0);
            }

            Util.resetClip(graphics, 240, 320);
            // Two cost slots: detailIndex 0 puts the cursor on the left one, any other value 77 px
            // to the right.
            graphics.drawImage(cursorImage, originX + 38 + (detailIndex == 0 ? 0 : 77), originY + 80, 0);
            // The action menu shifts right when listCursor is nonzero.
            listX = originX + (listCursor == 0 ? 30 : 60);
        } else {
            drawShadowBuffer(graphics, originX + 3, originY + 24);
            bannerSprite.drawFrame(graphics, 4, 115, 160);
            drawBagTabs(graphics);

            int gx = originX + 91;
            int gy = originY + 51;
            drawEquipSlots(graphics);
            drawItemGrid(graphics, count, gx, gy);
            drawCounter(graphics, originX + 56, originY + 146);
            player.avatar.drawAnimation(graphics, 1, Util.frameCount, originX + 42, originY + 100);

            Util.resetClip(graphics, 240, 320);
            if (!pageSelectorFocused) {
                listX = originX + 86;
                listY = originY + 46;
                tipX = originX + 3;
                tipY = originY + 40;
                graphics.drawImage(cursorImage, listX + (listCursor % 4) * 19, listY + (listCursor / 4) * 20, 0);
            } else {
                listY = originY + 160;
                listX = originX + 16;
                graphics.drawImage(cursorImage, listX + pageIndex * 24, listY, 0);
            }
        }

        if (menuOpen) {
            paintButtons(graphics, menuWidth, 4 + fontHeight, listX + 6, originY + 24, actionCursor, 0xFF6C00, -1, 0);
        }
        if (overlay != null) {
            drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
            overlay.draw(graphics, tipX, tipY);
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
                EquipItem item = (EquipItem) bagItems.elementAt(i);
                int portraitIndex = item.def.iconIndex;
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
            if (entry instanceof EquipItem) {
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
        drawNumber(graphics, bannerImage, inventory.money, x, y, 6, 2, 0);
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
                if (captionCentered || caption.equals(player.profile.name)) {
                    imgX = 1;
                }
                // Transform 2 is used only for a centered caption whose speaker is not the leader;
                // the leader's portrait is always drawn untransformed.
                if (captionCentered && !caption.equals(player.profile.name)) {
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
            Util.drawRgb(graphics, backgroundPixels, 3, boxY + 3, 234, boxHeight - 6, 0, true);

            Resources.resetClip(graphics);
            // The caption is centered in a 30 px band starting 26 px above the box. With
            // fontHeight 16, textY = boxY - 19.
            int textY = boxY - 26 + ((30 - fontHeight) >> 1);
            // The caption is centered horizontally in the 66 px name tab. A 48 px wide name gives
            // textX = 9.
            int textX = (66 - font.stringWidth(caption)) >> 1;
            Util.drawText(graphics, caption, textX, textY, -1, 0, (byte) 1);
            captionBox.draw(graphics, 6, boxY + 4);
        }
    }

    private void drawTitleMenu(Graphics graphics) {
        if (currentMessage != null) {
            Resources.resetClip(graphics);
            // mapType 0 fills the whole screen and prints at (10, 25). mapType 1 centers the text
            // over a partial backdrop. Any other value draws nothing.
            if (mapType == 0) {
                Resources.clearScreen(graphics, 0);
                if (currentMessage != null) {
                    currentMessage.draw(graphics, 10, 25);
                }
            } else if (mapType == 1) {
                // The text is centered vertically, then raised 10 px. With content height 100, y =
                // 100 and the backdrop runs from 90 with height 120.
                int y = ((320 - currentMessage.getContentHeight()) >> 1) - 10;
                // The backdrop height uses the smaller of maxHeight and the content height, plus
                // 10 px above and below.
                drawBuffer(graphics, 0, y - 10, 240, (currentMessage.maxHeight < currentMessage.getContentHeight() ? currentMessage.maxHeight : currentMessage.getContentHeight()) + 20);
                if (currentMessage != null) {
                    currentMessage.draw(graphics, 10, y);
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
                    String levelTitle = ScriptRunner.popString(args);
                    loadLevel(levelTitle);
                    break;
                case 34:
                    initGame(ScriptRunner.popBoolean(args));
                    Resources.clearKeys();
                    refreshRecords();
                    snowing = false;
                    raining = false;
                    rollWeather();
                    // With no save file, a new game autosaves into slot 0, the "zsdhhAuto" record.
                    // hasSaveFile is then cleared so the skip happens only once.
                    if (!hasSaveFile) {
                        saveSlotRoles[0] = Player.roleType;
                        saveSlotInfo[0] = currentTitle;
                        writeRecordNames("ZS_recordTitle");
                        saveGameRecord("ZS" + saveRecordNames[0]);
                    }
                    if (hasSaveFile) {
                        hasSaveFile = false;
                    }
                    break;
                case 35:
                    String mapFile = ScriptRunner.popString(args);
                    map = new TileMap(240, 320);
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
                    int heroX = ScriptRunner.popInt(args);
                    int heroY = ScriptRunner.popInt(args);
                    String heroDirName = ScriptRunner.popString(args);
                    byte heroDir = parseDirection(heroDirName);
                    moveHero(heroX, heroY, heroDir);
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
                    int dialogDuration = ScriptRunner.popInt(args);
                    addMessage(dialogText, dialogDuration, (byte) 1);
                    commandQueue.pause();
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
                    int flagCol = ScriptRunner.popInt(args);
                    int flagRow = ScriptRunner.popInt(args);
                    boolean flagClear = ScriptRunner.popBoolean(args);
                    setTileFlag(flagCol, flagRow, flagClear);
                    break;
                case 45:
                    startLoading();
                    break;
                case 46:
                    int heroAction = ScriptRunner.popInt(args);
                    setHeroAction(heroAction);
                    break;
                // These ids are accepted and do nothing; they return null without reading any
                // arguments.
                case 47:
                case 82:
                case 99:
                case 108:
                    break;
                case 48:
                    int unitModelId = ScriptRunner.popInt(args);
                    int unitMonsterId = ScriptRunner.popInt(args);
                    String unitDirName = ScriptRunner.popString(args);
                    byte unitDir = parseDirection(unitDirName);
                    int unitX = ScriptRunner.popInt(args);
                    int unitY = ScriptRunner.popInt(args);
                    addUnit(unitModelId, unitMonsterId, unitDir, unitX, unitY);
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
                    String playerDirName = ScriptRunner.popString(args);
                    byte playerDir = parseDirection(playerDirName);
                    int playerSpeed = ScriptRunner.popInt(args);
                    int playerDistance = ScriptRunner.popInt(args);
                    boolean playerFollow = ScriptRunner.popBoolean(args);
                    enqueueHero(playerDir, playerSpeed, playerDistance, playerFollow);
                    break;
                case 52:
                    int walkerId = ScriptRunner.popInt(args);
                    String walkerDirName = ScriptRunner.popString(args);
                    byte walkerDir = parseDirection(walkerDirName);
                    int walkerSpeed = ScriptRunner.popInt(args);
                    int walkerDistance = ScriptRunner.popInt(args);
                    enqueueSingle(walkerId, walkerDir, walkerSpeed, walkerDistance);
                    break;
                case 53:
                    Pack groupIds = (Pack) ScriptRunner.popObject(args);
                    String groupDir = ScriptRunner.popString(args);
                    byte groupDirVal = parseDirection(groupDir);
                    int groupSpeed = ScriptRunner.popInt(args);
                    int groupDistance = ScriptRunner.popInt(args);
                    enqueueMany(groupIds, groupDirVal, groupSpeed, groupDistance);
                    break;
                case 54:
                    enqueueAll((Pack) ScriptRunner.popObject(args), (Pack) ScriptRunner.popObject(args), (Pack) ScriptRunner.popObject(args), (Pack) ScriptRunner.popObject(args));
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
                    int atkUnitId = ScriptRunner.popInt(args);
                    int atkType = ScriptRunner.popInt(args);
                    boolean atkDeathFlash = ScriptRunner.popBoolean(args);
                    boolean atkLastHit = ScriptRunner.popBoolean(args);
                    int atkAnimId = ScriptRunner.popInt(args);
                    startAttack(atkUnitId, atkType, atkDeathFlash, atkLastHit, atkAnimId);
                    break;
                case 59:
                    int standUnit = ScriptRunner.popInt(args);
                    resetActor(standUnit);
                    break;
                case 60:
                    int emoteUnit = ScriptRunner.popInt(args);
                    int emoteValue = ScriptRunner.popInt(args);
                    setEmote(emoteUnit, emoteValue);
                    break;
                case 61:
                    toggleActorTarget(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popInt(args));
                    break;
                case 62:
                    int growthType = ScriptRunner.popInt(args);
                    int growthValue = ScriptRunner.popInt(args);
                    setGrowthLevel(growthType, growthValue);
                    break;
                case 63:
                    setActorActive(ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    break;
                case 64:
                    int moveX = ScriptRunner.popInt(args);
                    int moveY = ScriptRunner.popInt(args);
                    int moveSpeed = ScriptRunner.popInt(args);
                    boolean moveInstant = ScriptRunner.popBoolean(args);
                    startMove(moveX, moveY, moveSpeed, moveInstant);
                    break;
                case 65:
                    int resumeSpeed = ScriptRunner.popInt(args);
                    boolean resumeInstant = ScriptRunner.popBoolean(args);
                    resumeMove(resumeSpeed, resumeInstant);
                    break;
                case 66:
                    startScaledMove(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    break;
                case 67:
                    centerCamera(ScriptRunner.popInt(args), ScriptRunner.popInt(args));
                    break;
                case 68:
                    setInputLocked(ScriptRunner.popBoolean(args));
                    break;
                case 69:
                    int newTileCol = ScriptRunner.popInt(args);
                    int newTileRow = ScriptRunner.popInt(args);
                    int newTileId = ScriptRunner.popInt(args);
                    setTile(newTileCol, newTileRow, newTileId);
                    break;
                case 70:
                    clearTileCursor();
                    break;
                case 71:
                    setActorState(ScriptRunner.popInt(args));
                    break;
                case 72:
                    cancelTask(ScriptRunner.popInt(args), ScriptRunner.popBoolean(args), ScriptRunner.popInt(args));
                    break;
                case 73:
                    // Boolean queries come back wrapped in ActorStat, integer queries in IntValue;
                    // every other command returns null.
                    return new ActorStat(checkGoldBonus());
                case 80:
                    int silverGain = ScriptRunner.popInt(args);
                    addGold(silverGain, ScriptRunner.popBoolean(args));
                    break;
                case 81:
                    addSkill(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    break;
                case 83:
                    addItem(ScriptRunner.popInt(args), ScriptRunner.popBoolean(args));
                    break;
                case 84:
                    removeItem(ScriptRunner.popInt(args));
                    break;
                case 85:
                    equipItem(ScriptRunner.popInt(args));
                    break;
                case 86:
                    unequipSlot(ScriptRunner.popInt(args));
                    break;
                case 87:
                    openShop(ScriptRunner.popInt(args));
                    break;
                case 88:
                    learnSkill(ScriptRunner.popInt(args));
                    break;
                case 89:
                    setFlashTimer(ScriptRunner.popInt(args));
                    break;
                case 90:
                    // Both strings are read and discarded; only showTaskUpdatedHint runs.
                    ScriptRunner.popString(args);
                    ScriptRunner.popString(args);
                    showTaskUpdatedHint();
                    break;
                case 91:
                    String tips = ScriptRunner.popString(args);
                    showTip(tips);
                    break;
                case 92:
                    String messageText = ScriptRunner.popString(args);
                    enqueueMessage(messageText);
                    break;
                case 93:
                    String captionText = ScriptRunner.popString(args);
                    boolean visible = ScriptRunner.popBoolean(args);
                    setDialogText(captionText, visible);
                    break;
                case 94:
                    isBossFight = ScriptRunner.popBoolean(args);
                    break;
                case 95:
                    int seq = ScriptRunner.popInt(args);
                    startPause(seq);
                    break;
                case 96:
                    resetState();
                    break;
                case 97:
                    boolean resetTutorial = ScriptRunner.popBoolean(args);
                    setVictory(resetTutorial);
                    break;
                case 98:
                    int forceTarget = ScriptRunner.popInt(args);
                    setForceTarget(forceTarget);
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
                    // The key is injected, handled at once by processKeys, and then cleared.
                    Resources.injectKey(startMenu);
                    processKeys();
                    Resources.clearKeys();
                    break;
                case 103:
                    // The popped index picks layout 9, 9 or 10 for values 0, 1 and 2. Any other
                    // value throws ArrayIndexOutOfBoundsException, which is then rethrown.
                    Resources.injectKey((new int[]{9, 9, 10})[ScriptRunner.popInt(args)]);
                    processKeys();
                    Resources.clearKeys();
                    break;
                case 104:
                    // Same autosave as after a new game: slot 0 records the current stage and
                    // title.
                    saveSlotRoles[0] = Player.roleType;
                    saveSlotInfo[0] = currentTitle;
                    writeRecordNames("ZS_recordTitle");
                    saveGameRecord("ZS" + saveRecordNames[0]);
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
                    int resetX = ScriptRunner.popInt(args);
                    int resetY = ScriptRunner.popInt(args);
                    resetHero(resetX, resetY);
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
                    int heroExperience = ScriptRunner.popInt(args);
                    addHeroExperience(heroExperience);
                    break;
                case 112:
                    return new IntValue(currentYear());
                case 113:
                    return new IntValue(currentMonth());
                case 114:
                    return new IntValue(currentDay());
                case 115:
                    return new IntValue(currentHour());
                case 116:
                    return new IntValue(currentMinute());
                case 117:
                    addMaterial(ScriptRunner.popInt(args), ScriptRunner.popInt(args), ScriptRunner.popInt(args));
                    break;
                case 118:
                    addStones(ScriptRunner.popInt(args), ScriptRunner.popInt(args));
                    break;
                case 119:
                    openSellList();
                    break;
                case 120:
                    openBuyList();
                    break;
                case 121:
                    openTradeMenu();
                    break;
                case 128:
                    return new ActorStat(isConditionMet(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args)));
                case 129:
                    addQuest(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args), ScriptRunner.popString(args), ScriptRunner.popString(args), ScriptRunner.popString(args));
                    break;
                case 130:
                    completeStage(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args));
                    break;
                case 131:
                    return new ActorStat(isStageOpen(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args)));
                case 132:
                    return new ActorStat(isStageDone(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args)));
                case 133:
                    int moveRow = ScriptRunner.popInt(args);
                    int moveCol = ScriptRunner.popInt(args);
                    queueAction(moveRow, moveCol);
                    break;
                case 134:
                    grantReward(ScriptRunner.popBoolean(args), ScriptRunner.popInt(args));
                    break;
                default:
                    throw new Exception("No Such Func In Lib: " + cmd);
            }
            return null;
        } catch (Throwable throwable) {
            // Any failure, including an unknown id from the default branch or a bad index in case
            // 103, leaves through rethrow$ rather than returning null.
            throw rethrow(throwable);
        }
    }

    /** Passes any throwable on unchecked, so callers need no throws clause. */
    private static RuntimeException rethrow(Throwable thrown) {
        return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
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
    private void updateBars() {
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

   // ─── Level Loading ──────────────────────────────────────────

   private void loadLevel(String title)
   {
      Resources.clearKeys();
      this.actionY = 0;
      this.currentTitle = title;
      this.actionX = this.font.stringWidth(title);
      // This starts one title width to the left, so a 60-pixel title starts at -60.
      this.animSpeed = -this.actionX;
      try
      {
         // All clears come before the player is queued, so the player is the first actor in the
         // new queue.
         this.mapScripts.removeAllElements();
         this.activeEnemies.removeAllElements();
         this.animations.removeAllElements();
         this.bulletList.removeAllElements();
         this.buyItems.removeAllElements();
         this.dropList.removeAllElements();
         Resources.imageCache.clear();
         this.mapActors.removeAllElements();
         // A player that is already ready is queued as is, without being placed or reset again.
         if (!this.player.initialized)
         {
            this.player.setPosition(this.player.spawnPoint.x, this.player.spawnPoint.y, this.player.spawnPoint.direction);
            this.player.reset();
            if (!this.player.hasCustomCostume) this.player.setCostume(null);
            if (this.player.costumeName != null)
               this.player.sprite.images[1] = Util.loadImage("/action/" + this.player.costumeName + ".p");
            this.player.refresh();
         }
         this.addActor(this.player);
         this.drops.removeAllElements();
      }
      catch (Exception e) {
         e.printStackTrace(); }
      this.lastTileX = -1;
      this.lastTileY = -1;
      this.scrollY = 0;
      this.scrollX = 0;
   }

   // ─── Initialization ─────────────────────────────────────────

   private void initGame(boolean paused)
   {
      Resources.clearKeys();
      IntValue milestone = ScriptRunner.getVariable(eventKeys[1]);
      this.chapter = milestone.value;
      // The stage file is named after the stored chapter, so chapter 3 loads "3.sm".
      this.loadStage(String.valueOf(chapter) + ".sm");
      this.autoMoving = true;
      iconSheet = Util.loadImage(picPath + "shanghai.p");
      baojiImage = Util.loadImage(picPath + "baoji.p");
      titleImage = Util.loadImage(picPath + "shanbi.p");
      this.hudImage = Util.loadImage(picPath + "lian.p");
      attackScript = Actor.loadSprite("attack", new String[]
         {
            "attack"
         });
      this.alerted = false;
      this.loaded = true;
      this.paused = paused;
      this.battleActive = false;
      this.player.actionLock = 1;
      if (this.mode == 1) this.commandQueue.pause();
   }

   // ─── Picture Loading ────────────────────────────────────────

   private static Image loadPicture(String filename)
   {
      String resolvedName = null;
      // A null or empty name yields no image without trying a load. A failed load also yields
      // null.
      if (filename != null && !filename.equals("")) resolvedName = filename + ".p";
      Image img;
      if (resolvedName != null)
      {
         try { img = Util.loadImage("/pic/" + resolvedName); }
         catch (Exception e) {
            e.printStackTrace(); img = null; }
      }
      else
      {
         img = null;
      }
      return img;
   }

   // ─── Caption & Titles ───────────────────────────────────────

   private void showCaption(String title, String text, String imageHint, boolean centered)
   {
      this.caption = title;
      this.captionImage = loadPicture(imageHint);
      this.captionBox = new TextBox(text, 210, 2, this.font, this.font.getHeight(), null, 16);
      this.captionCentered = centered;
      this.state = 14;
      // commandQueue may be null here, unlike in the other callers that flush it.
      if (this.commandQueue != null) this.commandQueue.pause();
   }

   // ─── Notice & Message ───────────────────────────────────────

   private void showNotice(String text)
   {
      this.addMessage(text, 0, (byte) 0);
      this.commandQueue.pause();
   }

   final void addMessage(String text, int duration, byte style)
   {
      TextBox tb = null;
      // Only styles 0 and 1 build a box. For any other style tb stays null.
      if (style == 0) tb = new TextBox(text, 220, 270, this.font.getHeight() / 10, this.font.getHeight(), this.font);
      else if (style == 1)
      {
         TextBox t = new TextBox(text, 220, 106, this.font.getHeight() / 10, this.font.getHeight(), this.font);
         tb = t;
         // a single line is centered in the box
         if (t.lineCount <= 1) t.offsetX = t.width - t.textWidth >> 1;
      }
      // The first message is shown at once. Later ones wait in three parallel vectors that must
      // stay index-aligned: box, style and duration.
      if (this.currentMessage == null)
      {
         this.currentMessage = tb;
         this.mapType = style;
         this.panelDuration = duration;
         this.panelElapsed = 0L;
      }
      else
      {
         this.panelQueue.addElement(tb);
         this.panelStyles.addElement(new Byte(style));
         this.panelDurations.addElement(new Integer(duration));
      }
      // prevState is left alone while already in state 17. A second queued message therefore does
      // not make 17 its own return state.
      if (this.state != 17) this.prevState = this.state;
      this.state = 17;
   }

   // ─── Music Control ──────────────────────────────────────────

   private void stopMusic()
   {
      // The player is stopped and dropped only while volumeIndex is above 0.
      if (this.volumeIndex > 0 && musicPlayer != null)
      {
         musicPlayer.stop();
         musicPlayer = null;
      }
   }

   // ─── Map Tile Control ───────────────────────────────────────

   private void setTileFlag(int col, int row, boolean clear)
   {
      if (this.map != null)
      {
         TileMap tm = this.map;
         if (clear)
         {
            // Bit value 8 is the only flag touched here. Clearing ANDs with -9, which is all bits
            // except 8, so 13 becomes 5. Setting ORs in 8, so 5 becomes 13. The other flag bits
            // are kept either way.
            tm.flags[col][row] = (byte)(tm.flags[col][row] & -9);
         }
         else
         {
            tm.flags[col][row] = (byte)(tm.flags[col][row] | 8);
         }
      }
   }

   // ─── Gold & Items ───────────────────────────────────────────

   private void addGold(int amount, boolean showMsg)
   {
      this.addMoney(amount);
      if (showMsg)
      {
         // An amount of 0 takes the loss text. A loss prints without its minus sign.
         if (amount > 0)
            this.addMessage("得到  <c=" + colorCodes[3] + ",0,1>" + amount + "金币", 0, (byte) 1);
         else
            this.addMessage("失去  <c=" + colorCodes[3] + ",0,1>" + -amount + "金币", 0, (byte) 1);
         this.commandQueue.pause();
      }
   }

   private final void addMoney(int amount)
   {
      this.player.inventory.addMoney(amount);
   }

   private void addItem(int typeIndex, boolean showMsg)
   {
      this.player.inventory.addItem(new EquipItem(gemItems[typeIndex]));
      if (showMsg) this.addMessage("得到 <c=" + colorCodes[3] + ",0,1>" + gemItems[typeIndex].name, 0, (byte) 1);
   }

   private void removeItem(int typeIndex)
   {
      Inventory inv = this.player.inventory;
      ItemType target = gemItems[typeIndex];
      // Only the first Entry with this id is removed. Other kinds of objects in the list are
      // skipped.
      for (int idx = 0; idx < inv.items.size(); ++idx)
      {
         Object obj = inv.items.elementAt(idx);
         if (obj instanceof EquipItem)
         {
            EquipItem entry = (EquipItem) obj;
            if (entry.def.id == target.id)
            {
               inv.items.removeElementAt(idx);
               return;
            }
         }
      }
   }

   // ─── Equipment ──────────────────────────────────────────────

   private void equipItem(int typeIndex)
   {
      if (typeIndex >= 0)
      {
         EquipItem foundItem = null;
         Inventory inv = this.player.inventory;
         int idx = 0;
         while (idx < inv.items.size())
         {
            Object obj = this.player.inventory.items.elementAt(idx);
            // The entry's id is compared with typeIndex itself.
            if (obj instanceof EquipItem && ((EquipItem) obj).def.id == typeIndex)
            {
               foundItem = (EquipItem) obj;
               break;
            }
            ++idx;
         }
         if (foundItem != null) this.player.equip(gemItems[typeIndex].slot, foundItem);
      }
      else
      {
         // A negative index empties slot 0.
         this.player.equip(0, (EquipItem)null);
      }
   }

   private void unequipSlot(int slot)
   {
      // An empty slot is not re-equipped with null.
      if (this.player.equipped[slot] != null) this.player.equip(slot, (EquipItem)null);
   }

   // ─── Skill & Tick ───────────────────────────────────────────

   private void addSkill(int typeIndex, int amount, boolean showMsg)
   {
      this.player.inventory.addItems(craftItems[typeIndex], amount);
      this.adjustSlotCounts(craftItems[typeIndex], amount, true);
      if (showMsg)
      {
         this.addMessage("得到 <c=" + colorCodes[3] + ",-1,1>" + amount + "</c>个" + "<c=" + colorCodes[5] + ",-1,1>" + craftItems[typeIndex].name + "!", 0, (byte) 1);
         if (this.commandQueue != null) this.commandQueue.pause();
      }
   }

   private void setFlashTimer(int ticks)
   {
      this.flashTimer = ticks;
   }

   private void showTip(String tipText)
   {
      this.setPendingText(tipText);
   }

   // ─── Actor State ────────────────────────────────────────────

   private void setEmote(int unitId, int emote)
   {
      Actor actor;
      if ((actor = this.findUnit(unitId)) != null) actor.emote = emote;
   }

   // ─── Camera Movement ────────────────────────────────────────

   private void startMove(int targetX, int targetY, int speed, boolean instant)
   {
      this.moveMode = 0;
      // The target is stored as target minus 120 and 160. For example, 400 and 500 become 280 and
      // 340.
      this.moveTargetX = targetX - 120;
      this.moveTargetY = targetY - 160;
      this.moveStepX = speed;
      this.moveStepY = speed;
      if (instant)
      {
         this.savedViewX = this.viewX;
         this.savedViewY = this.viewY;
      }
      this.state = 13;
      this.commandQueue.pause();
   }

   private void resumeMove(int speed, boolean instant)
   {
      this.moveMode = 0;
      // The destination is the view saved by centerCamera or by an instant move.
      this.moveTargetX = this.savedViewX;
      this.moveTargetY = this.savedViewY;
      this.moveStepX = speed;
      this.moveStepY = speed;
      if (instant)
      {
         this.savedViewX = this.viewX;
         this.savedViewY = this.viewY;
      }
      this.state = 13;
      this.commandQueue.pause();
   }

   private void startScaledMove(int deltaX, int deltaY, int divisor, boolean instant)
   {
      this.moveMode = 1;
      // Each axis steps by plus or minus divisor, or by 0 when that delta is 0. Divisor must be
      // nonzero, because the tick count below divides by it.
      this.moveStepX = deltaX > 0 ? divisor : -divisor;
      if (deltaX == 0) this.moveStepX = 0;
      this.moveStepY = deltaY > 0 ? divisor : -divisor;
      if (deltaY == 0) this.moveStepY = 0;
      // The step count follows the larger delta, truncated. For deltaX -100, deltaY 30 and divisor
      // 10, the steps are -10 and +10 for 10 ticks. A delta of 25 with divisor 10 gives only 2
      // ticks.
      this.moveSteps = Math.abs(deltaX) > Math.abs(deltaY) ? Math.abs(deltaX) / divisor : Math.abs(deltaY) / divisor;
      this.moveStepsDone = 0;
      if (instant)
      {
         this.savedViewX = this.viewX;
         this.savedViewY = this.viewY;
      }
      this.state = 13;
      this.commandQueue.pause();
   }

   private void startPause(int length)
   {
      // Re-entry is ignored, so prevState keeps the state from before the pause.
      if (this.state != 19)
      {
         this.pauseElapsed = 0;
         this.pauseLength = length;
         this.prevState = this.state;
         this.state = 19;
         this.commandQueue.pause();
      }
   }

   // ─── Camera & Target ────────────────────────────────────────

   private void centerCamera(int col, int row)
   {
      // The old view is saved first, so resumeMove can return to it.
      this.savedViewX = this.viewX;
      this.savedViewY = this.viewY;
      this.viewX = col - 120;
      this.viewY = row - 160;
      // Only the scroll call is clamped at 0. viewX and viewY themselves can stay negative.
      this.map.setView(this.viewX < 0 ? 0 : this.viewX, this.viewY < 0 ? 0 : this.viewY);
   }

   private void setInputLocked(boolean locked)
   {
      this.cameraLocked = locked;
   }

   public final void setTile(int col, int row, int tileId)
   {
      if (this.map != null)
      {
         // Column -1 is passed through as 10000000. Other columns are divided by 80, so 250 gives
         // cell 3. Only the low 8 bits of the tile id are kept, so 300 becomes 44.
         if (col == -1)
            this.map.startShake(10000000, row, tileId & 255);
         else
            this.map.startShake(col / 80, row, tileId & 255);
      }
   }

   private void clearTileCursor()
   {
      if (this.map != null)
      {
         this.map.shakeFrames = 0;
      }
   }

   // ─── Map Scripts ────────────────────────────────────────────

   private void setMapScript(int x, int y, String script)
   {
      boolean found = false;
      if (script == null) script = "";
      int idx = 0;
      while (idx < this.mapScripts.size())
      {
         MapScript si = (MapScript) this.mapScripts.elementAt(idx);
         if (si.x == x && si.y == y)
         {
            found = true;
            // One script is kept per (x, y). A null or empty script deletes the entry instead of
            // storing it.
            if (script.length() == 0) this.mapScripts.removeElementAt(idx);
            else si.script = script;
            break;
         }
         ++idx;
      }
      if (!found && script.length() > 0)
      {
         System.out.println("mapScript=" + script);
         this.mapScripts.addElement(new MapScript(x, y, script));
      }
   }

   private void removeMapScript(String script)
   {
      int idx = 0;
      while (idx < this.mapScripts.size())
      {
         MapScript si = (MapScript) this.mapScripts.elementAt(idx);
         // Every matching entry is removed. The index advances only when nothing was removed,
         // because removal shifts the next entry into this index.
         if (si.script.equals(script))
         {
            this.mapScripts.removeElementAt(idx);
            System.out.println("mapScripts=" + script);
         }
         else ++idx;
      }
   }

   // ─── Slots & Attacks ────────────────────────────────────────

   private void learnSkill(int id)
   {
      Player self = this.player;
      // An already learned skill is left untouched. Otherwise it takes the first of the 8 slots
      // holding a negative value.
      if (!Player.skills[id].learned)
      {
         Player.skills[id].learned = true;
         Player.skills[id].level = 1;
         byte slot = 0;
         // When no slot is free, the skill stays learned at level 1 with no slot assigned.
         while (slot < 8)
         {
            if (self.slotIds[slot] < 0)
            {
               Player.skills[id].slot = slot;
               self.slotIds[slot] = id;
               self.slotIsSkill[slot] = true;
               self.setSkillShortcut(slot, id);
               break;
            }
            ++slot;
         }
      }
   }

   private void forgetSkill(int id)
   {
      int idx = 0;
      // The skill is reset only for ids 0..17. Every one of the 8 slots holding the id is
      // emptied, whatever the id.
      while (idx < 18)
      {
         if (idx == id)
         {
            Player.skills[idx].reset();
            break;
         }
         ++idx;
      }
      int slotIdx = 0;
      while (slotIdx < 8)
      {
         if (this.player.slotIds[slotIdx] == id) this.clearSlot(slotIdx);
         ++slotIdx;
      }
   }

   private void setForceTarget(int skillId)
   {
      this.player.scriptedCast = true;
      // scriptedCast was just set true, so this branch always runs. The action is the skill's
      // state plus 12.
      if (this.player.scriptedCast)
      {
         this.player.selected = skillId;
         this.player.setAction(Player.skillState(skillId) + 12);
      }
      this.commandQueue.pause();
   }

   private void startAttack(int unitId, int atkAmount, boolean deathFlash, boolean lastHit, int animId)
   {
      this.actors = new Actor[1];
      this.actors[0] = this.findUnit(unitId);
      this.actors[0].animationIndex = atkAmount;
      // Damage is a quarter of atk, rounded down: 22 gives 5 and -3 gives -1. Id 213 is the
      // exception and takes the full amount.
      if (unitId == 213) this.actors[0].action = atkAmount;
      else this.actors[0].action = atkAmount >> 2;
      this.actors[0].keepAfterAnimation = deathFlash;
      this.actors[0].frameIndex = 0;
      this.actors[0].animating = true;
      // The cast assumes every actor of kind 9 or 10 is an Attack. The effect also needs dmg of at
      // least 5.
      if (animId >= 0 && (this.actors[0].kind == 10 || this.actors[0].kind == 9) && this.actors[0].action >= 5) ((Monster) this.actors[0]).start();
      if (lastHit) this.actors[0].dying = true;
      this.commandQueue.pause();
   }

   private void setHeroAction(int action)
   {
      this.player.setAction(action);
      this.commandQueue.pause();
   }

   private void setActorTargets(Pack unitIds, Pack animIndices, Pack keepFlags, Pack animIds)
   {
      // The four packs are read by the same index, so each must hold at least as many items as
      // unitIds.
      int count = unitIds.items.length;
      this.actors = new Actor[count];
      int targetIdx = 0;
      while (targetIdx < count)
      {
         this.actors[targetIdx] = this.findUnit(((IntValue) unitIds.items[targetIdx]).value);
         this.actors[targetIdx].animationIndex = ((IntValue) animIndices.items[targetIdx]).value;
         this.actors[targetIdx].keepAfterAnimation = ((ActorStat) keepFlags.items[targetIdx]).value;
         this.actors[targetIdx].frameIndex = 0;
         this.actors[targetIdx].animating = true;
         int animId = ((IntValue) animIds.items[targetIdx]).value;
         // A negative anim id marks the actor dying instead of starting an attack.
         if (animId >= 0)
         {
            if (this.actors[targetIdx].kind == 10 || this.actors[targetIdx].kind == 9) ((Monster) this.actors[targetIdx]).start();
         }
         else
         {
            this.actors[targetIdx].dying = true;
         }
         ++targetIdx;
      }
      this.commandQueue.pause();
   }

   // ─── Actor Control ──────────────────────────────────────────

   private void resetActor(int unitId)
   {
      Actor a = this.findUnit(unitId);
      a.keepAfterAnimation = false;
      a.dying = false;
      a.animating = false;
      a.reset();
   }

   private void setActorState(int actorId)
   {
      Actor a = this.findUnit(actorId);
      a.setAction(4);
   }

   private void setActorActive(int unitId, boolean isActive)
   {
      Actor a = this.findUnit(unitId);
      a.visible = isActive;
      if (isActive) a.reset();
   }

   // ─── Shop System ────────────────────────────────────────────

   private void openShop(int type)
   {
      this.shopMode = type;
      this.menuOpen = false;
      this.shopCursor = 0;
      // Level 7 gives -1, clamped to 0. Level 30 gives 4. Level 80 gives 14, clamped to 12.
      int tier = this.player.level / 5 - 2;
      if (tier < 0) tier = 0;
      if (tier > 12) tier = 12;
      this.gearTier = tier;
      // This is clamped to 0..5, so level 35 gives row 2.
      this.gemScrollRow = this.player.level / 10 - 1;
      if (this.gemScrollRow < 0) this.gemScrollRow = 0;
      if (this.gemScrollRow > 5) this.gemScrollRow = 5;
      this.prevState = this.state;
      this.state = 15;
      if (type == shopModeSell)
      {
         Inventory inv = this.player.inventory;
         // Selling with an empty inventory goes to state 12 with a message instead of opening the
         // list.
         if (inv.items.size() <= 0)
         {
            this.state = 12;
            this.addMessage("无物品可卖", 0, (byte) 1);
            return;
         }
         this.listCursor = 0;
         this.pageSelectorFocused = false;
         this.pageIndex = 0;
         this.craftMode = true;
         this.showItemTip(this.player.inventory.items);
         return;
      }
      if (type == shopModeGear)
      {
         this.columns = 6;
         this.gridRows = 4;
      }
      else
      {
         this.columns = 3;
         this.gridRows = 3;
      }
      // This is 24 cells for type 0 and 9 cells for the others.
      this.gridSize = this.columns * this.gridRows;
      this.buildItemTip();
   }

   private void openTradeMenu()
   {
      this.menuOpen = true;
      this.actionCursor = 0;
      this.tipY = 120;
      this.tipX = 100;
      this.prevState = this.state;
      this.state = 15;
      this.menuLabels[0] = "买药品";
      this.menuLabels[1] = "买装备";
      this.menuLabels[2] = "卖物品";
      this.menuLabels[3] = "取消";
      this.buttonCount = 4;
      this.closed = true;
      // The width is measured from the first label only, plus 6.
      this.menuWidth = this.font.stringWidth(this.menuLabels[0]) + 6;
   }

   // ─── Shop Sell / Buy ────────────────────────────────────────

   private void openSellList()
   {
      this.detailMode = false;
      this.menuOpen = false;
      this.listCursor = 0;
      this.pageSelectorFocused = false;
      this.pageIndex = 0;
      this.refreshItemList();
      // With nothing listed, the current state is kept.
      if (this.bagItems.size() == 0) return;
      this.state = 25;
   }

   private void openBuyList()
   {
      this.animating = false;
      this.menuOpen = false;
      this.listCursor = 0;
      this.pageSelectorFocused = false;
      this.pageIndex = 0;
      this.refreshItemList();
      if (this.bagItems.size() == 0) return;
      this.state = 26;
   }

   // ─── Actor Target ───────────────────────────────────────────

   private void toggleActorTarget(int actorId, int state, int duration)
   {
      Actor a = this.findUnit(actorId);
      a.targetId = state;
      a.targetFlag = duration;
      int targetType = 102;
      // actorTargets rows hold {actor id, state, type 102}. A negative duration updates the row
      // for this actor, or appends one if there is none. The append is not bounds checked, so the
      // array must have a spare row.
      if (duration < 0)
      {
         int i = 0;
         while (i < this.actorTargetCount)
         {
            if (this.actorTargets[i][0] == actorId && this.actorTargets[i][2] == targetType)
            {
               this.actorTargets[i][1] = state;
               return;
            }
            ++i;
         }
         this.actorTargets[this.actorTargetCount][0] = actorId;
         this.actorTargets[this.actorTargetCount][1] = state;
         this.actorTargets[this.actorTargetCount][2] = targetType;
         ++this.actorTargetCount;
      }
      else
      {
         int i = 0;
         while (i < this.actorTargetCount)
         {
            if (this.actorTargets[i][0] == actorId && this.actorTargets[i][2] == targetType)
            {
               // The removal shifts the later rows down by one, so rows stay packed in
               // 0..actorTargetCount-1 and keep their order.
               int j = i;
               while (j < this.actorTargetCount - 1)
               {
                  this.actorTargets[j][0] = this.actorTargets[j + 1][0];
                  this.actorTargets[j][1] = this.actorTargets[j + 1][1];
                  this.actorTargets[j][2] = this.actorTargets[j + 1][2];
                  ++j;
               }
               --this.actorTargetCount;
               return;
            }
            ++i;
         }
      }
   }

   // ─── Quest / Flag System ────────────────────────────────────

   private static boolean isConditionMet(boolean combined, int index)
   {
      if (combined)
      {
         IntValue zhi = ScriptRunner.getVariable(eventKeys[0]);
         // The shared counter passes while it is at most index*100. Index 3 stays true up to a
         // value of 300.
         if (zhi.value <= index * 100) return true;
      }
      else
      {
         IntValue zhi = ScriptRunner.getVariable("zhi" + index);
         // A per-index counter of 0 means this quest was never added.
         if (zhi.value == 0) return true;
      }
      return false;
   }

   private void addQuest(boolean combined, int index, String target, String itemName, String description)
   {
      if (combined)
      {
         IntValue zhi = ScriptRunner.getVariable(eventKeys[0]);
         int oldVal = zhi.value;
         // The counter is raised before storing. It stays raised even when storeQuest finds no
         // slot.
         ScriptRunner.setVariable(eventKeys[0], new IntValue(oldVal + 1));
      }
      else
      {
         IntValue zhi = ScriptRunner.getVariable("zhi" + index);
         int oldVal = zhi.value;
         ScriptRunner.setVariable("zhi" + index, new IntValue(oldVal + 1));
      }
      this.storeQuest(combined, index, target, itemName, description);
   }

   private final void storeQuest(boolean combined, int index, String target, String itemName, String description)
   {
      // There are five quest slots. The first empty one takes the new quest.
      if (this.countEquippedSlots() < 5)
      {
         int slot = 0;
         while (slot < 5)
         {
            if (this.tasks[slot] == null)
            {
               this.tasks[slot] = new Mission(target, itemName, description, combined, index);
               break;
            }
            ++slot;
         }
      }
      else
      {
         // all slots are used: replace the first finished quest
         int slot = 0;
         // If no stored quest is done, the new quest is not stored at all.
         while (slot < 5)
         {
            if (this.tasks[slot].done)
            {
               this.tasks[slot] = null;
               this.tasks[slot] = new Mission(target, itemName, description, combined, index);
               break;
            }
            ++slot;
         }
      }
      // This is recounted after the insert, so it reflects the new quest.
      this.rewardCount = this.countEquippedSlots();
      this.enqueueMessage("当前任务已更新");
   }

    /**
     * @param successful 是否为主线关卡
     * @param stageId    关卡ID
     */
    final void completeStage( boolean successful, int stageId )
    {
        // 主线记录在 event 变量中，支线记录在 zhi+ID 变量中
        if ( successful )
        {
            // Main-line progress is one number in "event", set to (stageId + 1) * 100; stage 4
            // writes 500. It is overwritten, not raised, so the last call decides. isStageDone and
            // isStageOpen test it with >=, so a higher value also counts every lower stage as
            // done.
            ScriptRunner.setVariable( eventKeys[0], new IntValue( ( stageId + 1 ) * 100 ) );
        }
        else
        {
            // A side stage counts as done only when its own "zhi" + id variable is exactly 10000;
            // the checks use ==, not >=.
            ScriptRunner.setVariable( "zhi" + stageId, new IntValue( 10000 ) );
        }

        int recordId;
        if ( successful )
        {
            switch ( stageId )
            {
                case 2:
                case 15:
                case 16:
                case 17:
                    recordId = 132;
                    break;
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    recordId = 167;
                    break;
                case 6:
                    recordId = 138;
                    break;
                default:
                    recordId = -1;
                    break;
            }
        }
        else
        {
            switch ( stageId )
            {
                case 0:
                    recordId = 132;
                    break;
                case 1:
                case 12:
                    recordId = 137;
                    break;
                case 2:
                case 11:
                case 13:
                    recordId = 134;
                    break;
                case 3:
                    recordId = 167;
                    break;
                case 4:
                case 9:
                case 14:
                    recordId = 138;
                    break;
                case 5:
                case 6:
                case 7:
                case 10:
                    recordId = 140;
                    break;
                case 8:
                    recordId = 160;
                    break;
                default:
                    recordId = -1;
                    break;
            }
        }
        // recordId stays -1 for stages the switches don't list, and then setRecordState is
        // skipped.
        if ( recordId >= 0 )
        {
            setRecordState( recordId, 0, 0x66 );
        }

        // 在接取的任务栏里标记该关卡已完成
        for ( int j = 0; j < 5; j++ )
        {
            if ( tasks[j] != null && tasks[j].id == stageId && tasks[j].isMain == successful )
            {
                tasks[j].done = true;
                break;
            }
        }

        // Recounted after marking, so rewardCount never lags behind the slots.
        rewardCount = countEquippedSlots();
    }



    /**
     * 取消该任务并从队列中取消
     *
     * @param targetId 目标ID
     * @param stageID  关卡ID
     */
    private void cancelTask( int targetId, boolean type, int stageID )
    {
        // 从任务队列中取消该任务
        Inventory inventory = player.inventory;
        // A negative targetId leaves the inventory alone. Otherwise only the first kind 4 quest
        // with that target is removed. The loop breaks right after removeElementAt, so the shifted
        // indices are never read.
        if ( targetId >= 0 )
        {
            int count = inventory.items.size();
            for ( int i = 0; i < count; i++ )
            {
                Goods quest = (Goods) inventory.items.elementAt( i );
                if ( quest.kind == 4 && targetId == quest.id )
                {
                    inventory.items.removeElementAt( i );
                    break;
                }
            }
        }

        // 从接取的任务队列中取消该任务
        for ( int j = 0; j < 5; j++ )
        {
            if ( tasks[j] != null )
            {
                if ( tasks[j].id == stageID && tasks[j].isMain == type )
                {
                    tasks[j] = null;
                    // 把后面的队伍前移到空缺的位置
                    for ( int i = j; i < 4; i++ )
                    {
                        tasks[i] = tasks[i + 1];
                        tasks[i + 1] = null;
                    }
                    break;
                }
            }
        }

        // Recounted after the shift so the count matches the packed slots.
        rewardCount = countEquippedSlots();
    }

    /**
     * 关卡是否可攻打
     */
    final boolean isStageOpen( boolean type, int stageId )
    {
        if ( !isConditionMet( type, stageId ) )
        {
            // Same test as isStageDone: main stages compare against the progress number, side
            // stages need exactly 10000.
            boolean done = type ? ScriptRunner.getVariable( eventKeys[0] ).value >= ( stageId + 1 ) * 100 : ScriptRunner.getVariable( "zhi" + stageId ).value == 10000;

            if ( !done )
            {
                // Side effect: every time main stage 5 is checked and found open, its record state
                // is set again. canFinishStage goes through here too, so asking whether the stage
                // can be finished also sets it.
                if ( type && stageId == 5 )
                {
                    setRecordState( 0xa7, 0, 0x66 );
                }
                // Open means not already taken and not already done.
                return true;
            }
        }

        return false;
    }

    /**
     * 给予任务完成奖励
     *
     * @param type    是否为主线任务
     * @param eventId 事件ID
     */
    private void grantReward( boolean type, int eventId )
    {
        if ( type )
        {
            String key = "main_over" + eventId;
            // Each reward is paid once. The flag is set to 1 even for ids the switch does not
            // list, so they stay marked with nothing paid.
            if ( ScriptRunner.getVariable( key ).value == 0 )
            {
                switch ( eventId )
                {
                    case 0:
                        addMoney( 500 ); // 金币
                        addHeroExperience( 1000 ); // 经验
                        showNotice( "得到500金币" );
                        showNotice( "得到1000经验" );
                        break;
                    case 1:
                        addMoney( 500 ); // 金币
                        addHeroExperience( 500 ); // 经验
                        showNotice( "得到500金币" );
                        showNotice( "得到500经验" );
                        break;
                    case 2:
                        addMoney( 500 ); // 金币
                        addHeroExperience( 1000 ); // 经验
                        addStones( 1, 1 );
                        addStones( 0, 1 );
                        showNotice( "得到500金币" );
                        showNotice( "得到1000经验" );
                        showNotice( "得到强化石1个，天界石1个" );
                        break;
                    case 3:
                        addMoney( 500 ); // 金币
                        addHeroExperience( 500 ); // 经验
                        showNotice( "得到500金币" );
                        showNotice( "得到500经验" );
                        break;
                    case 16:
                        addMoney( 1000 ); // 金币
                        addHeroExperience( 2000 ); // 经验
                        addItem( 0x2b, false );
                        showNotice( "得到1000金币" );
                        showNotice( "得到2000经验" );
                        showNotice( "得到圣甲" );
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                        addMoney( 1000 );
                        addHeroExperience( 2000 ); // 经验
                        showNotice( "得到1000金币" );
                        showNotice( "得到2000经验" );
                        break;
                    default:
                        break;
                }
                ScriptRunner.setVariable( key, new IntValue( 1 ) );
            }
        }
        else
        {
            String key = "zhi_over" + eventId;
            if ( ScriptRunner.getVariable( key ).value == 0 )
            {
                switch ( eventId )
                {
                    case 0:
                        addMoney( 1000 ); // 金币
                        addHeroExperience( 2000 ); // 经验
                        addMaterial( 0, 0, 3 );
                        showNotice( "得到1000金币" );
                        showNotice( "得到2000经验" );
                        showNotice( "得到3个碎裂的红色宝石" );
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        addMoney( 1000 ); // 金币
                        addHeroExperience( 2000 ); // 经验
                        showNotice( "得到1000金币" );
                        showNotice( "得到2000经验" );
                        break;
                    // Side stage 13 and any id above 14 land here: no reward, but the flag below
                    // is still set.
                    default:
                        break;
                }
                ScriptRunner.setVariable( key, new IntValue( 1 ) );
            }
        }
    }

    /**
     * 判断关卡是否已完成
     *
     * @param type    是否为主线任务
     * @param eventId 事件ID
     * @return true 完成 false 未完成
     */
    private static boolean isStageDone( boolean type, int eventId )
    {
        boolean finished = false;
        if ( type )
        {
            finished = ScriptRunner.getVariable( eventKeys[0] ).value >= ( eventId + 1 ) * 100;
        }
        else
        {
            finished = ScriptRunner.getVariable( "zhi" + eventId ).value == 10000;
        }
        return finished;
    }

    /**
     * 关卡可完成
     *
     * @param type    是否为主线任务
     * @param stageId 关卡ID
     */
    final boolean canFinishStage( boolean type, int stageId )
    {
        // A stage that isn't open can never be finished, whatever the inventory holds.
        if ( isStageOpen( type, stageId ) )
        {
            if ( type )
            {
                switch ( stageId )
                {
                    case 6:
                        // Most stages need a matching Action(n, 0) in the inventory. queueAction
                        // is what adds these entries.
                        if ( player.inventory.contains( new Potion( 4, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 9:
                        if ( player.inventory.contains( new Potion( 9, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 16:
                        if ( player.inventory.contains( new Potion( 9, 0 ) ) && player.inventory.contains( new Potion( 14, 0 ) ) && player.inventory.contains( new Potion( 6, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    default:
                        return true;
                }
            }
            else
            {
                switch ( stageId )
                {
                    case 0:
                        if ( player.inventory.contains( new Potion( 2, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 2:
                        if ( player.inventory.contains( new Potion( 4, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 3:
                        // Side stages 3 and 8 check a counter field reaching 10 instead of an
                        // inventory entry.
                        if ( wolfKills == 10 )
                        {
                            return true;
                        }
                        return false;
                    case 4:
                        if ( player.inventory.contains( new Potion( 5, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 5:
                        if ( player.inventory.contains( new Potion( 6, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 6:
                        if ( player.inventory.contains( new Potion( 7, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 7:
                        if ( player.inventory.contains( new Potion( 8, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 8:
                        if ( demonKills == 10 )
                        {
                            return true;
                        }
                        return false;
                    case 10:
                        if ( player.inventory.contains( new Potion( 11, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 11:
                        if ( player.inventory.contains( new Potion( 12, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 13:
                        if ( player.inventory.contains( new Potion( 14, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 14:
                        if ( player.inventory.contains( new Potion( 15, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    default:
                        return true;
                }
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * 显示任务更新提示
     */
    private void showTaskUpdatedHint()
    {
        String msg = "当前任务已更新。请使用左软键查看";
        enqueueMessage( msg );
    }

    /**
     * 添加待执行任务
     *
     * @param action    待执行行为
     * @param eventType 事件类别
     */
    private void queueAction( int action, int eventType )
    {
        player.inventory.addItem( new Potion( action, eventType ) );
    }

    /**
     * 在地图的指定位置添加单位
     */
    private void addUnit( int modelId, int monsterId, byte direction, int pixelX, int pixelY )
    {
        try
        {
            // chapter is refreshed from the stageID variable each time a unit is placed.
            IntValue id = ScriptRunner.getVariable( eventKeys[1] );
            chapter = id.value;

            TypeInfo typeInfo = null;
            for ( int i = 0; i < typeInfos.length && ( typeInfo = typeInfos[i] ).sortId != monsterId; i++ )
            {
            }

            if ( typeInfo == null || typeInfo.sortId != monsterId )
            {
                throw new Exception( "No Such SortID: " + monsterId );
            }

            Actor actor;
            // Categories 0, 9 and 10 build a Monster from the matching sortInfos entry. Every
            // other category builds an Npc from the TypeInfo itself.
            switch ( typeInfo.category )
            {
                case 0:
                case 9:
                {
                    SortInfo sortInfo = null;
                    for ( int i = 0; i < sortInfos.length; i++ )
                    {
                        sortInfo = sortInfos[i];
                        if ( sortInfo.sortId == monsterId )
                        {
                            break;
                        }
                    }
                    if ( sortInfo == null || sortInfo.sortId != monsterId )
                    {
                        throw new Exception( "No Such SortID: " + monsterId );
                    }
                    actor = new Monster( modelId, sortInfo, pixelX, pixelY );
                    break;
                }
                case 10:
                {
                    SortInfo sortInfo = null;
                    for ( int i = 0; i < sortInfos.length; i++ )
                    {
                        sortInfo = sortInfos[i];
                        if ( sortInfo.sortId == monsterId )
                        {
                            break;
                        }
                    }
                    if ( sortInfo == null || sortInfo.sortId != monsterId )
                    {
                        throw new Exception( "No Such SortID: " + monsterId );
                    }
                    actor = new Monster( modelId, sortInfo, pixelX, pixelY );
                    break;
                }
                default:
                {
                    Npc buff = new Npc( modelId, typeInfo, pixelX, pixelY );
                    // The Npc keeps the starting direction as well as having it set below.
                    buff.defaultDirection = direction;
                    actor = buff;
                    break;
                }
            }
            // The direction is applied only after the actor is built and before it is queued, the
            // same way for both kinds.
            actor.setDirection( direction );
            addActor( actor );
        }
        catch ( Throwable thrown )
        {
            // 方法未声明受检异常，原样抛出
            throw rethrow( thrown );
        }
    }

    /**
     * 设置指定事件的反馈
     *
     * @param modelId 事件ID
     * @param monsterId Id
     */
    private void setGrowthLevel( int typeId, int level )
    {
        int size = mapActors.size();
        for ( int i = 0; i < size; i++ )
        {
            Actor actor = (Actor) mapActors.elementAt( i );
            // Matches on typeId, not id, so every actor of that type is changed. Each match is
            // cast to Monster.
            if ( actor.typeId == typeId )
            {
                Monster e = (Monster) actor;
                e.growthLevel = level;
                e.recalc();
            }
        }
    }

    /**
     * 移动主角
     */
    private void moveHero( int pixelX, int pixelY, byte direction )
    {
        player.x = pixelX;
        player.y = pixelY;
        player.setDirection( direction );
        // The player is refreshed at the new position before the camera moves, so the camera
        // follows the updated spot.
        player.refresh();
        centerOnPlayer();
    }

    /**
     * 重置人物状态
     */
    private void resetHero( int pixelX, int pixelY )
    {
        player.reset();
        // The player is taken out of mapActors before startBattle runs.
        mapActors.removeElement( player );
        startBattle( pixelX, pixelY );

        // Markers are cleared to -1 only after the player has been placed.
        for ( int i = 0; i < player.pathSteps.length; i++ )
        {
            player.pathSteps[i] = -1;
        }
    }

    /**
     * 设置场景单位的面向方向
     */
    private void setUnitDirection( int modelId, byte direction )
    {
        Actor actor = findUnit( modelId );
        if ( actor != null )
        {
            actor.setDirection( direction );
        }
    }

    /**
     * 设置标志
     *
     * @param value true 是, false 否
     */
    private void setVictory( boolean value )
    {
        isVictory = value;
    }

    /**
     * 设置其专属单位的缓冲
     */
    private void allocateQueue( int size )
    {
        // Five parallel arrays, all the same length. Index i in each one belongs to actors[i].
        // Each call replaces the previous set.
        actors = new Actor[size];
        moveDirs = new int[size];
        moveSpeeds = new int[size];
        moveDistances = new int[size];
        moveProgress = new int[size];
    }

    /**
     * 设置其专属单位的缓冲
     */
    private void enqueueSingle( int modelId, int dir, int speed, int distance )
    {
        allocateQueue( 1 );
        actors[0] = findUnit( modelId );
        moveDirs[0] = dir;
        moveSpeeds[0] = speed;
        moveDistances[0] = distance;
        moveProgress[0] = 0;
        // moveProgress start at 0. state is set to 20 and the script runner is paused only
        // after the buffers are filled, so nothing reads a half-filled set.
        state = 20;
        commandQueue.pause();
    }

    /**
     * 设置其专属单位的缓冲
     */
    private void enqueueAll( Pack idList, Pack dirList, Pack speedList, Pack distanceList )
    {
        // dirList, speedList and distanceList must have at least as many items as idList. The
        // items must be IntValue, except dirList, which holds StringValue.
        allocateQueue( idList.items.length );
        for ( int i = 0; i < idList.items.length; i++ )
        {
            actors[i] = findUnit( ( (IntValue) idList.items[i] ).value );
            moveDirs[i] = parseDirection( ( (StringValue) dirList.items[i] ).value );
            // Each parsed direction is applied to the actor straight away; an id not on the
            // map stays null, which the scripted moves skip.
            if ( actors[i] != null )
            {
                actors[i].setDirection( moveDirs[i] );
            }
            moveSpeeds[i] = ( (IntValue) speedList.items[i] ).value;
            moveDistances[i] = ( (IntValue) distanceList.items[i] ).value;
            moveProgress[i] = 0;
        }
        state = 20;
        commandQueue.pause();
    }

    /**
     * 设置其专属单位的缓冲
     */
    private void enqueueMany( Pack idList, int dir, int speed, int distance )
    {
        allocateQueue( idList.items.length );
        for ( int i = 0; i < idList.items.length; i++ )
        {
            actors[i] = findUnit( ( (IntValue) idList.items[i] ).value );
            moveDirs[i] = dir;
            moveSpeeds[i] = speed;
            moveDistances[i] = distance;
            moveProgress[i] = 0;
        }
        state = 20;
        commandQueue.pause();
    }

    /**
     * 设置其专属单位的缓冲区为主角
     */
    private void enqueueHero( int dir, int speed, int distance, boolean flag )
    {
        allocateQueue( 1 );
        actors[0] = player;
        moveDirs[0] = dir;
        moveSpeeds[0] = speed;
        moveDistances[0] = distance;
        moveProgress[0] = 0;
        // followPlayer is set only on this path.
        followPlayer = flag;
        state = 20;
        commandQueue.pause();
    }

    /**
     * 查找场景单位
     */
    private Actor findUnit( int modelId )
    {
        // -1 always stands for the player.
        if ( modelId == -1 )
        {
            return player;
        }

        // Searches from the end, so when several actors share an id, the one added last wins.
        // Returns null if there is no match.
        for ( int i = mapActors.size() - 1; i >= 0; i-- )
        {
            Actor actor = (Actor) mapActors.elementAt( i );
            if ( actor != null && actor.id == modelId )
            {
                return actor;
            }
        }

        return null;
    }

    /**
     * 设置场景单位的可见
     */
    private void setUnitVisible( int modelId, boolean visible )
    {
        Actor actor = findUnit( modelId );
        if ( actor != null )
        {
            actor.visible = visible;
        }
    }

    /**
     * 移除场景单位
     *
     * @param modelId 模型ID
     */
    private void removeUnit( int modelId )
    {
        // Removes only the last actor with this id and then returns.
        for ( int i = mapActors.size() - 1; i >= 0; i-- )
        {
            Actor actor = (Actor) mapActors.elementAt( i );
            if ( actor != null && actor.id == modelId )
            {
                mapActors.removeElementAt( i );
                // Removing a category 10 actor clears alerted.
                if ( actor.kind == 10 )
                {
                    alerted = false;
                }

                IntValue id = ScriptRunner.getVariable( eventKeys[1] );
                // From stageID 600 on, removing an actor of typeId 213 makes everything in
                // dropList visible.
                if ( id.value >= 600 && actor.typeId == 213 )
                {
                    for ( int j = 0; j < dropList.size(); j++ )
                    {
                        Trigger npc = (Trigger) dropList.elementAt( j );
                        npc.visible = true;
                    }
                }

                return;
            }
        }
    }

    /**
     * 设置场景单位的文本
     *
     * @param modelId 模型ID
     * @param content 文本，空串视为 null
     * @param type    0、1 或其他，选择要设置的文本
     */
    private void setUnitText( int modelId, String content, int type )
    {
        Actor actor = findUnit( modelId );
        if ( actor != null )
        {
            if ( content != null )
            {
                // An empty string is stored as null, the same as clearing that text.
                if ( content.length() == 0 )
                {
                    content = null;
                }
            }

            if ( type == 0 )
            {
                actor.label = content;
            }
            else if ( type == 1 )
            {
                actor.subLabel = content;
            }
            else
            {
                actor.extraLabel = content;
            }
        }

    }

    /**
     * 清空场景单位的文本
     *
     * @param type 0、1 或其他，选择要清空的文本
     */
    private void clearUnitText( int modelId, int type )
    {
        Actor actor = findUnit( modelId );
        if ( actor != null )
        {
            if ( type == 0 )
            {
                actor.label = null;
            }
            else if ( type == 1 )
            {
                actor.subLabel = null;
            }
            else
            {
                actor.extraLabel = null;
            }
        }
    }

    /**
     * 掉落场景单位
     */
    private void dropUnit( int modelId )
    {
        Actor actor = findUnit( modelId );
        onMonsterKilled( (Monster) actor );
    }

    /**
     * 增加主角经验
     *
     * @param amount 经验值
     */
    private void addHeroExperience( int amount )
    {
        player.addExperience( amount );
    }

    private void loadUnfinishedImage()
    {
        // Loaded once and then kept for later calls.
        if ( unfinishedImage == null )
        {
            unfinishedImage = Util.loadImage( picPath + "weiwandaixu.p" );
        }
        // state is set to 23 on every call, even when the image is already loaded.
        state = 23;
    }

    private void setDialogText(String text, boolean showTip) {
        // Wraps at 220 pixels to fit the 10-pixel margins of the 240-wide screen used in
        // drawDialog. The reveal restarts at the first line, and the command queue is cleared so
        // earlier input does not skip the text.
        this.pageTexts = Util.wrapText(text, 220, this.font, '\n');
        this.tipShown = showTip;
        this.state = 24;
        this.cursorPos = 0;
        this.pageIndex = 0;
        this.commandQueue.pause();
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

    private void addMaterial(int grade, int colour, int count) {
        this.player.inventory.addItem(new Material(grade, colour, count));
    }

    private void addStones(int stoneKind, int count) {
        this.player.inventory.addItem(new StoneStack(stoneKind, count));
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
                store.closeRecordStore();
                return;
            }

            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            for (int i = 0; i < this.saveSlotInfo.length; ++i) {
                this.saveSlotInfo[i] = in.readUTF();
            }

            for (int i = 0; i < this.saveSlotRoles.length; ++i) {
                this.saveSlotRoles[i] = in.readByte();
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

            for (int i = 0; i < this.saveSlotRoles.length; ++i) {
                // Only the low 8 bits are stored. -1 reads back as -1 through readByte, and values
                // outside -128..127 do not survive the round trip.
                out.writeByte(this.saveSlotRoles[i]);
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
     * pairs, item count and items (id, set, name, text, note, locked), then readState, slotPage,
     * wolfKills and demonKills. Any change to one side must be made to the other. An empty store
     * returns with nothing loaded.
     */
    private void loadGameRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }

            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            this.player = Player.read(in);
            int entryCount = in.readInt();

            for (int i = 0; i < entryCount; ++i) {
                ScriptRunner.setVariable(in.readUTF(), new IntValue(in.readInt()));
            }

            int itemCount = in.readInt();
            // The item array has to exist before the loop fills it. An item count larger than that
            // array throws, and the catch below only prints it, so fields read up to that point
            // stay as loaded.
            if (this.tasks == null) {
                this.initUnits();
            }

            this.rewardCount = itemCount;
            for (int i = 0; i < itemCount; ++i) {
                this.tasks[i] = new Mission();
            }

            for (int i = 0; i < itemCount; ++i) {
                this.tasks[i].id = in.readInt();
                this.tasks[i].isMain = in.readBoolean();
                this.tasks[i].name = in.readUTF();
                this.tasks[i].description = in.readUTF();
                this.tasks[i].reward = in.readUTF();
                this.tasks[i].done = in.readBoolean();
            }

            this.readState(in);
            this.slotPage = in.readInt();
            this.wolfKills = in.readByte();
            this.demonKills = in.readByte();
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
            this.player.write(out);
            // Entries alternate key and value
            Object[] entries = ScriptRunner.getEntries();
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
                out.writeInt(this.tasks[i].id);
                out.writeBoolean(this.tasks[i].isMain);
                out.writeUTF(this.tasks[i].name);
                out.writeUTF(this.tasks[i].description);
                out.writeUTF(this.tasks[i].reward);
                out.writeBoolean(this.tasks[i].done);
            }

            this.writeState(out);
            out.writeInt(this.slotPage);
            out.writeByte(this.wolfKills);
            out.writeByte(this.demonKills);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            out.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private void loadTypeInfos(String path) throws IOException {
        // Loaded once into a static table and kept for later screens.
        if (typeInfos == null) {
            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(resource);
            int count = in.readInt();
            typeInfos = new TypeInfo[count];

            for (int i = 0; i < count; ++i) {
                typeInfos[i] = new TypeInfo();
                typeInfos[i].sortId = in.readShort();
                typeInfos[i].name = in.readUTF();
                typeInfos[i].description = in.readUTF();
                // The list reads "name,count;name,count". An entry with no comma gets the count
                // "0".
                String[] entries = Util.split(in.readUTF(), ';');
                typeInfos[i].keys = new String[entries.length];
                typeInfos[i].values = new String[entries.length];

                for (int e = 0; e < entries.length; ++e) {
                    String[] parts;
                    if ((parts = Util.split(entries[e], ',')).length > 1) {
                        typeInfos[i].keys[e] = parts[0];
                        typeInfos[i].values[e] = parts[1];
                    } else {
                        typeInfos[i].keys[e] = parts[0];
                        typeInfos[i].values[e] = "0";
                    }
                }

                typeInfos[i].category = in.readByte();
            }

            in.close();
            resource.close();
        }
    }

    private void loadSortInfos(String path) throws IOException {
        // Sort data is copied from typeInfos, so loadTypeInfos must have run first. Entry i takes
        // the type at firstIndex + i, so both files must list these types in the same order. If
        // no type id 200 exists, the copying starts at index 0.
        if (sortInfos == null) {
            // Sort entries share their base data with the types starting at type id 200
            int firstIndex = 0;

            for (int i = 0; i < typeInfos.length; ++i) {
                if (typeInfos[i].sortId == 200) {
                    firstIndex = i;
                    break;
                }
            }

            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(resource);
            int count = in.readInt();
            sortInfos = new SortInfo[count];

            for (int i = 0; i < count; ++i) {
                sortInfos[i] = new SortInfo();
                sortInfos[i].sortId = in.readShort();
                sortInfos[i].name = typeInfos[firstIndex + i].name;
                sortInfos[i].description = typeInfos[firstIndex + i].description;
                sortInfos[i].keys = typeInfos[firstIndex + i].keys;
                sortInfos[i].values = typeInfos[firstIndex + i].values;
                sortInfos[i].category = typeInfos[firstIndex + i].category;
                String[] parts = Util.split(in.readUTF(), ',');
                // Each of these fields is "int" or "int,short". The short part is optional, and a
                // field without it stays at its default.
                sortInfos[i].hp = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    sortInfos[i].hpGrowth = Short.parseShort(parts[1]);
                }

                sortInfos[i].level = in.readByte();
                parts = Util.split(in.readUTF(), ',');
                sortInfos[i].attack = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    sortInfos[i].attackGrowth = Short.parseShort(parts[1]);
                }

                parts = Util.split(in.readUTF(), ',');
                sortInfos[i].defense = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    sortInfos[i].defenseGrowth = Short.parseShort(parts[1]);
                }

                parts = Util.split(in.readUTF(), ',');
                sortInfos[i].agility = Integer.parseInt(parts[0]);
                if (parts.length > 1) {
                    sortInfos[i].agilityGrowth = Short.parseShort(parts[1]);
                }

                parts = Util.split(in.readUTF(), ';');
                sortInfos[i].skillIds = new short[parts.length];
                sortInfos[i].skillLevels = new byte[parts.length];
                sortInfos[i].skillRates = new byte[parts.length];

                for (int e = 0; e < parts.length; ++e) {
                    // Empty cost or reward entries leave their zero defaults. A non-empty entry
                    // needs all of its comma fields: three for costs and two for rewards.
                    if (parts[e].length() > 0) {
                        String[] fields = Util.split(parts[e], ',');
                        sortInfos[i].skillIds[e] = Short.parseShort(fields[0]);
                        sortInfos[i].skillLevels[e] = Byte.parseByte(fields[1]);
                        sortInfos[i].skillRates[e] = Byte.parseByte(fields[2]);
                    }
                }

                parts = Util.split(in.readUTF(), ';');
                sortInfos[i].dropIds = new int[parts.length];
                sortInfos[i].dropRates = new short[parts.length];

                for (int e = 0; e < parts.length; ++e) {
                    if (parts[e].length() > 0) {
                        String[] fields = Util.split(parts[e], ',');
                        sortInfos[i].dropIds[e] = Integer.parseInt(fields[0]);
                        sortInfos[i].dropRates[e] = Short.parseShort(fields[1]);
                    }
                }

                parts = Util.split(in.readUTF(), ';');
                sortInfos[i].actionIds = new short[parts.length];

                for (int e = 0; e < parts.length; ++e) {
                    sortInfos[i].actionIds[e] = Short.parseShort(parts[e]);
                }

                parts = Util.split(in.readUTF(), ',');
                sortInfos[i].exp = Integer.parseInt(parts[0]);
                // Unlike the fields above, this one requires both parts.
                sortInfos[i].expGrowth = Short.parseShort(parts[1]);
                sortInfos[i].gold = in.readShort();
                sortInfos[i].moveType = in.readByte();
                sortInfos[i].boss = in.readByte() == 1;
                sortInfos[i].aiType = in.readByte();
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
            ItemType.table = gemItems;

            for (int i = 0; i < count; ++i) {
                gemItems[i] = new ItemType();
                gemItems[i].id = in.readByte();
                gemItems[i].name = in.readUTF();
                gemItems[i].slot = in.readByte();
                gemItems[i].description = in.readUTF();
                ItemType item = gemItems[i];
                item.detail = in.readUTF();
                gemItems[i].iconIndex = in.readByte();
                gemItems[i].price = in.readInt();
                gemItems[i].attack = in.readShort();
                gemItems[i].defense = in.readShort();
                String[] gemParts;
                // An empty first part leaves life and mana at zero. The stat field below must
                // hold at least one number, and agility, wisdom and stamina are optional in that order.
                if ((gemParts = Util.split(in.readUTF(), ','))[0].length() > 0) {
                    gemItems[i].life = Short.parseShort(gemParts[0]);
                    if (gemParts.length > 1) {
                        gemItems[i].mana = Short.parseShort(gemParts[1]);
                    }
                }

                String[] statParts = Util.split(in.readUTF(), ',');
                gemItems[i].strength = Short.parseShort(statParts[0]);
                if (statParts.length > 1) {
                    gemItems[i].agility = Short.parseShort(statParts[1]);
                }

                if (statParts.length > 2) {
                    gemItems[i].wisdom = Short.parseShort(statParts[2]);
                }

                if (statParts.length > 3) {
                    gemItems[i].stamina = Short.parseShort(statParts[3]);
                }

                gemItems[i].critical = in.readShort();
                gemItems[i].accuracy = in.readShort();
                gemItems[i].dodge = in.readShort();
                gemItems[i].level = in.readByte();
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
            Buff.table = craftItems;

            for(int i = 0; i < count; ++i) {
                craftItems[i] = new Buff();
                craftItems[i].id = in.readByte();
                craftItems[i].name = in.readUTF();
                craftItems[i].kind = in.readByte();
                craftItems[i].description = in.readUTF();
                craftItems[i].price = in.readInt();
                craftItems[i].hpGain = in.readInt();
                craftItems[i].mpGain = in.readInt();
                craftItems[i].iconIndex = in.readByte();
            }

            in.close();
            resource.close();
        }
    }

    public final void addActor(Actor actor) {
        this.mapActors.addElement(actor);
    }

    /**
     * The ticker has three slots. Each active slot moves down one place, starting from the bottom,
     * and the TextBox objects are swapped rather than copied, so slot 0 reuses an existing box.
     * Anything in slot 2 is lost once slot 1 moves into it.
     */
    public final void addLine(String text) {
        TextBox swap;
        for (int i = 1; i >= 0; --i) {
            if (this.lineStates[1][i] > 0) {
                swap = this.lineBoxes[i + 1];
                this.lineBoxes[i + 1] = this.lineBoxes[i];
                this.lineBoxes[i] = swap;
                this.lineStates[0][i + 1] = this.lineStates[0][i];
                this.lineStates[1][i + 1] = this.lineStates[1][i];
            }
        }

        this.lineBoxes[0].setText("<c=-1,0,1>" + text);
        // The new line starts one full text width left of the origin, and lineDuration sets how
        // long it stays. Row 0 of lineStates holds the x position and row 1 the remaining time.
        int startX = -this.lineBoxes[0].width;
        this.lineStates[0][0] = startX;
        this.lineStates[1][0] = this.lineDuration;
    }

    private void dropReward(Monster target) {
        // Drops happen only when this condition is not met. The tiers below nest: a roll under 4
        // gives both the type 2 and the type 1 effect. Gold needs a roll above 30.
        if (!isConditionMet(true, 0)) {
            int roll = Util.random(100, true);
            if (roll > 30) {
                this.drops.addElement(new Drop(0, 0, target.getGold(), target.x, target.y));
            }

            if (roll < 5) {
                this.drops.addElement(new Drop(1, 0, 1, target.x, target.y));
            }

            if (roll < 4) {
                this.drops.addElement(new Drop(2, 0, 1, target.x, target.y));
            }

            switch(target.typeId) {
                case 200:
                    if (roll < 30) {
                        this.drops.addElement(new Drop(3, 14, 1, target.x, target.y));
                    }
                    break;
                case 201:
                    break;
                case 202:
                    if (roll < 30) {
                        this.drops.addElement(new Drop(3, 4, 1, target.x, target.y));
                    }

                    if (roll < 5) {
                        this.drops.addElement(new Drop(3, 5, 1, target.x, target.y));
                    }
                    break;
                case 203:
                    if (roll < 30) {
                        this.drops.addElement(new Drop(3, 4, 1, target.x, target.y));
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
                        this.drops.addElement(new Drop(3, 2, 1, target.x, target.y));
                    }

                    // Kills are counted in wolfKills, which is also saved, and capped at 10 so the
                    // byte stops growing. The stage is completed when the count reaches 10 and
                    // stays at 10 on later kills while the stage is open.
                    if (this.isStageOpen(false, 3)) {
                        if (this.wolfKills < 10) {
                            ++this.wolfKills;
                        }

                        if (this.wolfKills == 10) {
                            this.completeStage(false, 3);
                        }
                    }
                    break;
                case 208:
                    if (roll < 30) {
                        this.drops.addElement(new Drop(3, 11, 1, target.x, target.y));
                    }

                    // Works the same way as the 206 counter, using demonKills and stage 8.
                    if (this.isStageOpen(false, 8)) {
                        if (this.demonKills < 10) {
                            ++this.demonKills;
                        }

                        if (this.demonKills == 10) {
                            this.completeStage(false, 8);
                        }
                    }
                    break;
                case 209:
                    this.drops.addElement(new Drop(1, 1, 1, target.x, target.y));
                    this.drops.addElement(new Drop(2, 1, 1, target.x, target.y));
                    this.drops.addElement(new Drop(0, 0, 5000, target.x, target.y));
                    break;
                case 210:
                    // The item and the line are given only while stage 6 is open. Completing the
                    // stage stops it being given twice.
                    if (this.isStageOpen(false, 6)) {
                        this.player.inventory.addItem(new Potion(7, 1));
                        this.completeStage(false, 6);
                        this.addLine("得到1个育母蜘蛛丝");
                    }

                    this.drops.addElement(new Drop(1, 1, 1, target.x, target.y));
                    this.drops.addElement(new Drop(2, 0, 1, target.x, target.y));
                    this.drops.addElement(new Drop(0, 0, 1000, target.x, target.y));
                    break;
                case 211:
                    this.drops.addElement(new Drop(1, 1, 1, target.x, target.y));
                    this.drops.addElement(new Drop(2, 1, 1, target.x, target.y));
                    this.drops.addElement(new Drop(0, 0, 5000, target.x, target.y));
                    break;
                case 212:
                    this.drops.addElement(new Drop(1, 1, 1, target.x, target.y));
                    this.drops.addElement(new Drop(2, 1, 1, target.x, target.y));
                    this.drops.addElement(new Drop(0, 0, 10000, target.x, target.y));
                    break;
                case 214:
                    break;
                case 215:
                    // The break makes these two drops exclusive. A roll under 30 gives item 9, and
                    // a roll from 30 to 59 gives item 12.
                    if (roll < 30) {
                        this.drops.addElement(new Drop(3, 9, 1, target.x, target.y));
                        break;
                    }

                    if (roll < 60) {
                        this.drops.addElement(new Drop(3, 12, 1, target.x, target.y));
                    }
                    break;
                case 216:
                    if (roll < 30) {
                        this.drops.addElement(new Drop(3, 6, 1, target.x, target.y));
                    }
                    break;
                case 218:
                    if (roll < 30) {
                        this.drops.addElement(new Drop(3, 8, 1, target.x, target.y));
                    }
                    break;
                case 219:
                    if (roll < 30) {
                        this.drops.addElement(new Drop(3, 15, 1, target.x, target.y));
                    }
            }

        }
    }

    /**
     * The intro runs animStep from 0 up to animLimit 10 in state 22.
     */
    public final void showDeathScreen() {
        this.player.started = true;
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
        Util.resetClip(g, 240, 320);
        // The bar is four font heights tall and centred on y = 160. A font height of 16 gives a
        // bar from 128 to 192.
        int top = 160 - this.fontHeight - this.fontHeight;
        Util.drawPanel(g, 0, top, 240, this.fontHeight << 2);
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
            if (player.equipped[i] != null) {
                drawClipped(graphics, this.portraitImage, this.originX + buttonPositions[slot][0] + 5, this.originY + buttonPositions[slot][1] + 5, player.equipped[i].def.iconIndex << 4, 0, 16, 16);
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
            if (i < this.player.inventory.items.size()) {
                Goods goods = (Goods) this.player.inventory.items.elementAt(i);
                switch (goods.kind) {
                    case 0:
                        drawClipped(graphics, this.portraitImage, cellX, cellY, ((EquipItem) goods).def.iconIndex << 4, 0, 16, 16);
                        // continue skips the count drawing below.
                        continue;
                    case 1:
                        int materialFrame = ((Material) goods).getIconIndex();
                        drawClipped(graphics, this.baoshiImage, cellX, cellY, materialFrame << 4, 0, 16, 16);
                        break;
                    case 2:
                        int gemFrame = ((StoneStack) goods).getIconIndex();
                        drawClipped(graphics, this.amuletIcon, cellX, cellY, gemFrame << 4, 0, 16, 16);
                        break;
                    case 3:
                        drawClipped(graphics, this.player.itemIcons, cellX, cellY, ((Item) goods).def.iconIndex << 4, 0, 16, 16);
                        break;
                    case 4:
                        int frame;
                        // This maps the quest item id to a cell of img_baoshi0. Several kinds share
                        // a cell, and unknown kinds use cell 0.
                        switch (((Potion) goods).id) {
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
                        drawClipped(graphics, this.img_baoshi0, cellX, cellY, frame << 4, 0, 16, 16);
                        // break falls through to the count drawing; a count of 1 continues past
                        // it.
                        if (((Potion) goods).count > 1) {
                            break;
                        }
                        continue;
                    default:
                        break;
                }
                // equipment never shows a count, single actions neither
                drawNumber(graphics, this.bannerImage, goods.getCount(), cellX + 16, cellY, 2, 1, -1);
            }
        }
    }

    private void drawBagTabs(Graphics graphics) {
        Util.resetClip(graphics, 240, 320);
        Inventory inventory = player.inventory;
        int x = this.originX + 22;
        int y = this.originY + 165;
        int startX = x;
        for (int index = 0; index < 6; index++) {
            graphics.drawImage(inventory.slotImage, startX + index * 24, y, 0);
            if (!inventory.slotOpen[index]) {
                // Locked tabs get the lock icon 7 px inside the slot.
                graphics.drawImage(inventory.lockImage, startX + index * 24 + 7, y + 7, 0);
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
            drawClipped(graphics, this.portraitImage, x + 24 * (i - this.bagScrollStart), y, ((EquipItem) this.bagItems.elementAt(i)).def.iconIndex << 4, 0, 16, 16);
        }
    }

    private boolean isPageEnd(boolean bagList) {
        // listCursor is the cursor within the page, so a nonzero multiple of 20 already means the
        // page end. Otherwise the absolute index pageIndex*20+listCursor is compared with the last
        // element. Example: page 1 with cursor 5 is index 25, past the end of a 25-item list.
        if (listCursor > 0 && listCursor % 20 == 0) {
            return true;
        }
        if (bagList) {
            final int max = pageIndex * 20 + listCursor;
            if (max > bagItems.size() - 1) {
                return true;
            }
            return false;
        }
        Inventory inventory;
        final int max = pageIndex * 20 + listCursor;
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
        int length = this.tasks.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            // Only the leading run of non-null entries is counted; anything after the first null
            // is ignored. The result is also kept in rewardCount.
            if (this.tasks[i] == null) {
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

    private void rollWeather() {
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
            raining = true;
            snowing = false;
            for (int index = 0; index < 35; index++) {
                this.markers[index].activate();
            }
            return;
        } else if (value >= 400 && value < 500) {
            raining = false;
            snowing = true;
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

    private void handlePaidShopInput() {
        if (!this.menuOpen) {
            if (Resources.isUpPressed()) {
                if (this.inShop) {
                    this.shopCursor -= 4;
                    if (this.shopCursor < 0) {
                        this.shopCursor += 4;
                        return;
                    }
                    this.updateItemInfo();
                    return;
                }
                this.finalScore--;
                if (this.finalScore < 0) {
                    this.finalScore = featureNames.length - 1;
                    return;
                }
            } else if (Resources.isDownPressed()) {
                if (this.inShop) {
                    this.shopCursor += 4;
                    // Up and down move a whole row of 4 and are undone when they leave 0..9.
                    // Example: 7 down gives 11, which is reverted to 7.
                    if (this.shopCursor >= 10) {
                        this.shopCursor -= 4;
                        return;
                    }
                    this.updateItemInfo();
                    return;
                }
                this.finalScore++;
                if (this.finalScore > featureNames.length - 1) {
                    this.finalScore = 0;
                    return;
                }
            } else if (Resources.isLeftPressed()) {
                // Left is refused in column 0, so the cursor never wraps to the previous row.
                if (this.inShop && this.shopCursor % 4 != 0) {
                    this.shopCursor--;
                    this.updateItemInfo();
                    return;
                }
            } else if (Resources.isRightPressed()) {
                if (this.inShop) {
                    this.shopCursor++;
                    // shopCursor is a cell index 0..9 in a four-column grid. A right step that lands
                    // on a multiple of 4 would wrap to the next row, and a step past 9 leaves the
                    // grid, so both are undone. Example: 3 to 4 lands in column 0 and is reverted
                    // to 3.
                    if (this.shopCursor % 4 != 0 && this.shopCursor <= 9) {
                        this.updateItemInfo();
                        return;
                    }
                    this.shopCursor--;
                    return;
                }
            } else if (Resources.isConfirmPressed()) {
                if (this.inShop) {
                    switch (this.finalScore) {
                        case 0:
                            GameScreen screen = this;
                            screen.menuOpen = true;
                            screen.actionCursor = 0;
                            if (screen.shopCursor < 9) {
                                screen.selectedItem = null;
                                screen.selectedItem = craftItems[screen.shopCursor];
                                screen.unitPrice = screen.selectedItem.price;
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
                            screen.availableCount = (inventory = screen.player.inventory).money / screen.unitPrice;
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
                        this.shopCursor = 0;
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
            if (Resources.isConfirmPressed()) {
                this.menuOpen = false;
                // The purchase runs only on the first button with a positive quantity; the dialog
                // closes either way.
                if (this.actionCursor == 0 && this.quantity > 0) {
                    int i = this.unitPrice * this.quantity;
                    Inventory inventory;
                    if ((inventory = this.player.inventory).money >= i) {
                        // Money is taken only after addStack accepts the whole quantity, so a
                        // refused stack costs nothing. Cell 9 is the 天界石 (stone kind 1), which
                        // no quick slot holds.
                        if (this.shopCursor < 9 ? this.player.inventory.addItems(this.selectedItem, this.quantity)
                                : this.player.inventory.addItem(new StoneStack(1, this.quantity))) {
                            this.player.inventory.addMoney(-i);
                            if (this.shopCursor < 9) {
                                this.adjustSlotCounts(this.selectedItem, this.quantity, true);
                            }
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
                p.freePoints += 5;
                p.maxHp += 25;
                // Level is capped at 99, and the level-up banner is queued only when the new level
                // stays below 99. Example: 94 + 5 = 99, capped with no banner; the menu refuses
                // level 95 and up, so 94 is the highest start.
                if (p.level >= 99) {
                    p.level = 99;
                    p.updateStats();
                    p.refresh(true);
                } else {
                    p.updateStats();
                    p.refresh(true);
                    StringBuffer buffer;
                    (buffer = new StringBuffer("\u7b49\u7ea7\u63d0\u5347\u4e3a")).append(p.level);
                    instance.enqueueMessage(buffer.toString());
                    p.levelUpFlag = true;
                    p.levelUpTimer = 0;
                }
                this.player.inventory.addItem(new Material(2, 4, 1));
                this.player.inventory.addItem(new StoneStack(1, 1));
                return;
            case 3:
                this.player.inventory.addMoney(20000);
                this.player.inventory.addItem(new Material(2, 4, 1));
                break;
            case 4:
                this.player.inventory.addItem(new Material(2, 4, 3));
                this.player.inventory.addItem(new StoneStack(1, 1));
                break;
            case 5:
                this.player.freePoints += 10;
                this.player.inventory.addItem(new Material(2, 4, 1));
                this.player.inventory.addItem(new StoneStack(1, 1));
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
            screen.bannerSprite.drawFrame(graphics1, 24, 114, 160);
            Util.resetClip(graphics1, 240, 320);
            int startX = screen.originX + 32;
            int startY = screen.originY + 52;
            for (int i2 = 0; i2 < 9; i2++) {
                // This uses the same grid as shopCursor: columns 32 px apart and rows 25 px apart.
                // The extra cell 9 is drawn at column 1, row 2.
                drawClipped(graphics1, screen.player.itemIcons, startX + (i2 % 4 << 5), startY + 25 * (i2 >> 2), craftItems[i2].iconIndex << 4, 0, 16, 16);
            }
            drawClipped(graphics1, screen.amuletIcon, startX + 32, startY + 50, StoneStack.iconOf(1) << 4, 0, 16, 16);
            screen.drawCounter(graphics1, 120, screen.originY + 174);
            if (screen.overlay != null) {
                screen.overlay.draw(graphics1, screen.tipX, screen.tipY);
            }
            Util.resetClip(graphics1, 240, 320);
            // The cursor frame sits 5 px up and left of the selected cell.
            graphics1.drawImage(screen.cursorImage, startX + (screen.shopCursor % 4 << 5) - 5, startY + screen.shopCursor / 4 * 25 - 5, Graphics.TOP | Graphics.LEFT);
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
        int rowStep = 208 / (featureNames.length + 1);
        int startX = 240 - itemWidth >> 1;
        int startY = 56 + rowStep;
        int length = featureNames.length;
        for (int index = 0; index < length; index++) {
            Util.drawPanel(graphics, startX, startY + rowStep * index, itemWidth, itemHeight);
            graphics.setColor(this.finalScore == index ? 0x37b5e9 : 0xffffff);
            graphics.drawString(featureNames[index], 120, startY + rowStep * index + 2, Graphics.TOP | Graphics.HCENTER);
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
        if (this.shopCursor < 9) {
            this.selectedItem = null;
            this.selectedItem = craftItems[this.shopCursor];
            this.itemName = this.selectedItem.getName();
            itemInfo = new StringBuffer().append(this.selectedItem.description).append("\n").append("\u4ef7\u683c:").append(this.selectedItem.price).toString();
        } else {
            // Cell 9 describes GemSlot entry 1 at the fixed price 10000 charged on purchase.
            this.itemName = StoneStack.names[1];
            itemInfo = new StringBuffer().append(StoneStack.descriptions[1]).append("\n").append("\u4ef7\u683c:").append(10000).toString();
        }
        this.overlay = new TextBox(new StringBuffer().append(this.itemName).append("\n").append(itemInfo).toString(), this.tipWidth, this.tipHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
    }

    public final byte getScreenState() {
        return this.state;
    }

    public final int advanceLoadingProgress() {
        // Returns the value before incrementing.
        return this.loadingProgress++;
    }

    public final int getLoadingProgress() {
        return this.loadingProgress;
    }

    public final boolean isBusy() {
        // Reports isLoopMusic.
        return this.isLoopMusic;
    }

    public final void setExitRequested2(boolean value) {
        exitRequested2 = value;
    }
}
