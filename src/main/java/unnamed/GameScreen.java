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
    private final Font font = Engine.font;
    private final int fontHeight = font.getHeight();
    /**
     * Width of one full-width CJK glyph, used as the per-character width for layout.
     */
    private final int charWidth = font.charWidth('\u4f60');
    private byte state;
    private byte menuState;
    private Sprite bannerSprite;
    private int frameCount;
    private Image bgTile;
    private byte menuIndex;
    private Image avatarImage1;
    private Image avatarImage2;
    private static MusicPlayer musicPlayer;
    private String musicName = "/cover.mid";
    byte volumeIndex;
    /**
     * Volume percentages. volumeIndex 0 gives silence, which is also the index at which hideNotify
     * leaves music alone.
     */
    private final byte[] volumeLevels = {0, 25, 50, 75, 100};
    private final String[] volumeOptions = {"\u97f3\u91cf\u8bbe\u7f6e", "\u5f00", "\u5173"};
    private Panel activePanel;
    private int saveCursor;
    /**
     * saveSlotLabels, saveSlotInfo, saveSlotIds and saveStoreNames run in parallel by index. Slot
     * 0 is the automatic save and slots 1 and 2 are player saves. Ids start at -1.
     */
    private final String[] saveSlotLabels = {"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};
    private String[] saveSlotInfo = {"", "", ""};
    private int[] saveSlotIds = {-1, -1, -1};
    private String[] saveStoreNames = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private Image avatarImage3;
    private Image avatarImage4;
    private boolean isPlayingMusic;
    private boolean textLoaded;
    private int scrollOffset;
    private int scrollX = 0;
    private int scrollY = 0;
    private boolean isLoopMusic;
    private Dialog messageDialog;
    private int selectedRow;
    private int selectedColumn;
    private int[] rowOffsets;
    private int itemCount;
    private int itemTotal;
    private boolean isPaused;
    private ScrollText scrollText;
    private String currentText;
    private String currentKey;
    byte bgmTrack;
    private byte cursorRow;
    private int damageCounter;
    private int roleHpChange;
    private int roleStateChange;
    private int bonusValue;
    private int bonusCounter;
    private int bonusFrameLeft;
    private int achievedBonusCount;
    private int bonusTimer;
    private boolean isCutscene;
    private int totalCutsceneFrames;
    private int cutsceneIndex;
    private Actor[] units;
    private int[] unitX;
    private int[] unitY;
    private int[] unitStates;
    private int[] unitTimers;
    private boolean isBattle;
    private boolean isInteracting;
    private String storyMessage;
    private int textX;
    private int textY;
    private int lineHeight = font.getHeight();
    private int textWidth = 182;
    private int textScroll;
    private byte equipType;
    private Panel infoPanel;
    private Vector itemsList = new Vector();
    private Vector enemyList = new Vector();
    private Vector effectList = new Vector();
    private long lastTime;
    private long currentTime;
    private byte notification;
    private final int lineSpacing = font.getHeight() + 10;
    private int levelCooldown;
    private int levelDuration;
    private String content;
    private Vector messageQueue = new Vector(10);
    private Panel[] panels = new Panel[3];
    /**
     * Two rows of three counters.
     */
    private int[][] slotCounts = new int[2][3];
    private int cursorLimit = 35;
    private String[] menuText;
    private int cursorPos = 0;
    private int pageIndex = 0;
    private boolean isClear;
    private Vector animations2 = new Vector(5);
    private int lastTapX;
    private int lastTapY;
    private Panel detailPanel;
    private String equipName;
    private Image dialogButton;
    private Image dialogBg;
    private Actor focusActor;
    private String skillTutorialText;
    private int offsetX;
    private int offsetY;
    private int mapCellWidth;
    private int mapCellHeight;
    private static String picPath = "/pic/";
    private static String actionPath = "/action/";
    private static String cgPath = "/cg/";
    public static Image titleImage;
    public static Image iconSheet;
    public static Image baojiImage;
    public static Sprite cursorSprite;
    private int levelIndex;
    private int levelGroup;
    private int placedLevels;
    private byte cursorStyle;
    private byte logoColumn;
    private byte logoRow;
    private byte cellIndex;
    private int turnCount;
    private boolean isBlinking;
    private int stockDisplay;
    private int stockTotal;
    private byte btnMode;
    private int nextTurn;
    private byte dialogMode;
    private int buyCount;
    private int finalScore;
    private int totalItems;
    private int remainingItems;
    private byte modeNormal = 0;
    private byte modeBattle = 1;
    private byte modeMenu = 2;
    private int itemId;
    private int itemAmount;
    private int bagCount;
    private int quantity;
    private Image[] digitImages;
    private boolean isFighting;
    private boolean isBossBattle;
    private boolean isVictory;
    private Image digitSheet;
    private Image digitSheet2;
    private Image itemImage;
    private Image enemyImage;
    private static Image[] iconImages;
    private Sprite currentSprite;
    private byte subState;
    private String promptText;
    private Panel messagePanel;
    private Button[] controlButtons;
    private int buttonPressedIndex;
    private final int originX;
    private final int originY;
    private final int panelWidth;
    private final int screenHeight;
    private int bgmFadeFrame;
    private String[] menuLabels = {"", "", "", ""};
    private byte buttonCount;
    private Vector pendingItems;
    private byte tabIndex;
    private boolean taskListOpen;
    private int taskListIndex;
    static RoleInfo[] roleInfos;
    private static TypeInfo[] typeInfos;
    private static SortInfo[] sortInfos;
    static ItemType[] itemTypes;
    static Buff[] buffs;
    /**
     * Initial capacity 100, growing by 20. The other vectors follow the same capacity, increment
     * pattern.
     */
    private Vector actionQueue = new Vector(100, 20);
    private Vector activeEnemies = new Vector(20, 5);
    public Vector animations = new Vector(10, 2);
    private Vector bulletList = new Vector(5, 1);
    private Vector buyItems = new Vector(5, 1);
    private Vector dropList = new Vector(10, 5);
    private Vector effects = new Vector(5, 1);
    private int horseCounter;
    private byte flashMode;
    public Player player;
    public boolean autoMoving;
    private boolean busy;
    private boolean inPath;
    private boolean findingPath;
    public boolean hasMessage;
    private boolean messageVisible;
    private boolean endLevel;
    private Vector wayPoints;
    public static Sprite effectSprite;
    /**
     * Six-digit hex RGB strings with no prefix.
     */
    public static final String[] textColors = {"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
    private boolean isNewplayer;
    public boolean dialogOpen;
    private static final String[] attributeNames = {"\u751f\u547d", "\u9b54\u6cd5", "\u8010\u529b", "\u529b\u91cf", "\u667a\u6167",
            "\u654f\u6377", "\u547d\u4e2d", "\u66b4\u51fb", "\u95ea\u8eb2"};
    static final String[] eventKeys = {"event", "stageID"};
    private Image arrowImage;
    private Image skillIcon;
    private Image effectImage;
    private Image effectImage2;
    private Image spriteImage1;
    private Image spriteImage2;
    private Image amuletImage;
    private Image itemIconImage;
    private Image backgroundImage;
    private Sprite infoSprite;
    private Image cursorImage;
    private Image cursorImage2;
    private boolean isIntro;
    private byte lastState;
    private boolean isHidden;
    private Sprite helpScreen;
    private Thread musicThread;
    private boolean isMuted;
    private Image logoImage;
    private int gemFrame;
    /**
     * One bit per direction, 8, 4, 2, 1, so a set of open directions fits in four bits.
     */
    private static final int[] dirMasks = {8, 4, 2, 1};
    /**
     * Indexed [direction][side][step][dx, dy]: four directions, two sides each, four cell offsets
     * per side.
     */
    private static final int[][][][] neighborOffsets = {
            {{{-1, 0}, {-1, -1}, {-2, 0}, {-2, -1}}, {{1, 0}, {1, -1}, {2, 0}, {2, -1}}},
            {{{-1, 0}, {-1, 1}, {-2, 0}, {-2, 1}}, {{1, 0}, {1, 1}, {2, 0}, {2, 1}}},
            {{{0, -1}, {-1, -1}, {0, -2}, {-1, -2}}, {{0, 1}, {-1, 1}, {0, 2}, {-1, 2}}},
            {{{0, -1}, {1, -1}, {0, -2}, {1, -2}}, {{0, 1}, {1, 1}, {0, 2}, {1, 2}}}};
    private boolean isGiftTaken;
    private boolean isFinalLogoRolled;
    private byte pathDirection;
    private byte pathStep;
    private int goldBarWidth;
    /**
     * As RGB these are white (-1 is 0xFFFFFFFF), 0xA0A0A0, 0x2B2B2B and black.
     */
    private final int[] frameColors = {-1, 10526880, 2829099, 0};
    private final int emptySaveWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private int logoRollIndex;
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
    private int aniLocalX;
    private int aniLocalY;
    private boolean isDrewLogo;
    private boolean levelInProgress;
    private boolean levelEnded;
    private long lastTick;
    private boolean isGameOver;
    private byte selectedSlot;
    private byte slotPage;
    private Image slotImage;
    /**
     * Six {x, y} pairs, one per slot.
     */
    private final byte[][] slotPositions = {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
    private int cursorX;
    private int cursorY;
    private boolean isStoreOpen;
    private int bossIndex;
    private int coinAddTime;
    private int coinAddTimer;
    private int detailRow;
    private int rightHp;
    private int currentMessageIndex;
    private int upgradeFrameCounter;
    private int bonusRound;
    private int endDialogFrame;
    private boolean isRoleUpgrading;
    private int levelMapWidth;
    private Image deadHandImage;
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
    private ItemType selectedItemType;
    private Buff activeBuff;
    private boolean shopResultFlag;
    private Vector itemsForSale;
    /**
     * Room for 20 counts. Indexes from 20 upward would throw.
     */
    private int[] killCounts = new int[20];
    private EffectManager effectManager;
    private boolean isEndChapter;
    private int[] pointerPos = new int[2];
    private Image menuBackground;
    private Image menuFrame;
    private Image titleBar;
    private Image iconFrame;
    private Image buttonImage;
    private Image selectImage;
    private Image footerImage;
    private Image panelBorder;
    private int[][] levelTrack;
    private int sWidth;
    public static boolean effectsMuted = false;
    public static boolean isSecondTab = false;
    private Text[] texts;
    private Image shopImage;
    private Sprite titleSprite;
    Sprite spr;
    private int attribute;
    private int animState;
    private byte upgradeStep;
    private int killedNumber;
    private int levelFlagIndex;
    private Sprite leftSprite;
    private Sprite rightSprite;
    private Image bossImage;
    private int killNumber;
    private int nextScene;
    private Image rewardImage;
    public static int currentMission;
    private static boolean hasSaveData;
    public static byte savedLevel;
    static boolean itemUnlocked;
    private int rewardCount;
    public static boolean purchaseDone;
    /**
     * featureCosts and featureNames are parallel, with six entries each.
     */
    public static final byte[] featureCosts = {1, 13, 15, 6, 3, 3};
    private final String[] featureNames = {"\u968f\u8eab\u5546\u5e97", "\u53cc\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e94\u7ea7",
            "\u4ebf\u4e07\u5bcc\u7fc1", "\u5b9d\u77f3\u8ff7\u60c5", "\u6280\u80fd\u72c2\u4eba"};
    private boolean isMenuOpen;
    private ScreenCanvas audioController;

	public GameScreen() {
		GameScreen.instance = this;
        Engine.setClip(0, 0, 240, 320);
        // State 4 is in force while the shadow and images load. It is replaced by 0 once loading
        // ends.
        this.state = 4;
        this.panelWidth = 176;
        this.screenHeight = 204;
        // Subtraction binds tighter than the shift, so this centres the panel: (240 - 176) >> 1 =
        // 32, and below (320 - 204) >> 1 = 58.
        this.originX = 240 - this.panelWidth >> 1;
        this.originY = 320 - this.screenHeight >> 1;
		this.loadShadow();
		this.footerImage = ResourceLoader.loadImage(picPath + "xitong.p");
		try {
			this.logoImage = Image.createImage("/logo/qqlogo.png");
		} catch (IOException io1) {
			io1.printStackTrace();
		}
		this.state = 0;
		this.animState = 0;
		// first record of the store holds: save present, item unlocked, saved level
		try {
			RecordStore recordStore;
            // The store is created if absent. A new, empty store leaves all three flags at false,
            // false, 0.
            if ((recordStore = RecordStore.openRecordStore("zsdhh_sms", true)).getNumRecords() == 0) {
                GameScreen.hasSaveData = false;
                GameScreen.itemUnlocked = false;
                GameScreen.savedLevel = 0;
				recordStore.closeRecordStore();
            } else {
                // Reads record id 1 only. Its fields are read in the order boolean, boolean, byte,
                // so any writer must use that same order.
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream byteArr = new ByteArrayInputStream(data);
                DataInputStream dataInputStr;
				GameScreen.hasSaveData = (dataInputStr = new DataInputStream(byteArr)).readBoolean();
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
            Engine.pressKey(keyCode);
        }
    }

	protected final void keyReleased(final int keyCode) {
        if (!this.hasMessage || this.isIntro) {
            // Releasing any key also clears the engine's key-hold tracking.
            Engine.releaseKey(keyCode);
            Engine.resetKeyHold();
        }
    }
}
