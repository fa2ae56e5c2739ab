package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {
    public static GameScreen instance;
    private Thread gameThread;
    private final Font font = Keys.font;
    /**
     * These initialisers read font, so they must stay below its declaration.
     */
    private final int fontHeight = font.getHeight();
    private final int chineseCharWidth = font.charWidth('你');
    private byte state;
    private byte prevState;
    private Sprite activeSubMenu;
    private int frameCounter;
    private Image background;
    private byte menuIndex;
    private Image background2;
    private Image backBuffer;

    private static MusicPlayer musicPlayer;
    private String coverMusicPath = "/cover.mid";
    byte volumeIndex;
    /**
     * Indexed by volumeIndex, from 0 (silent) to 4 (full).
     */
    private final byte[] volumeLevels = {0, 25, 50, 75, 100};
    private Panel dialog;
    private int dialogIndex;
    private int[] cursorSlots = {-1, -1, -1};
    private Image backImage;
    private Image frameImage;
    private boolean loaded;
    private boolean paused;
    private int loadingProgress;
    private boolean battleActive;
    private EffectManager map;
    private int[] cellIndices;
    private int counter;
    private int cursorY;
    private ScriptRunner commandQueue;
    private String archiveName;
    private String currentScript;
    byte mode;
    private int scrollX2;
    private int scrollY2;
    private int pageIndex2;
    private int attack;
    private int cameraY;
    private int hintHeight;
    private int animTick2;
    private int animLimit2;
    private Actor[] actors;
    private boolean alerted;
    private int barValue;
    private int barY = font.getHeight();
    private int barWidth = 182;
    private int attackTimer;
    private byte currentMessageType;
    private Panel currentMessage;
    private Vector itemsList = new Vector();
    private Vector enemyList = new Vector();
    private Vector effectList = new Vector();
    private long lastFrameTime;
    private long elapsedTime;
    /**
     * Line height plus 10 pixels of gap.
     */
    private final int lineSpacing = font.getHeight() + 10;
    private int menuCursor;
    private int menuScroll;
    private String currentText;
    private Vector messageQueue = new Vector(10);
    private int[][] cooldowns = new int[2][3];
    private int cursorLimit = 35;
    private int cursorPos = 0;
    private Vector animations2 = new Vector(5);
    private Image buttonImage;
    private static String ACTION_DIR = "/action/";
    private static String cgDir = "/cg/";
    public static Image titleImage;
    public static Image iconSheet;
    public static Image baojiImage;
    public static Sprite attackScript;
    private int animStep;
    private int animLimit;
    private int animPhase;
    private int badgeTimer;
    private int tipWidth;
    private boolean cursorVisible;
    private boolean menuOpen;
    private boolean closing;
    private Image portraitImage;
    private Image bannerImage;
    private Image digitSheet;
    private Image arrowImage;
    private static Image[] effectFrames;
    private Sprite bannerSprite;
    private String itemName;
    private Panel overlay;
    private Unit[] equippedItems;
    private int rewardCount;
    private final int originX;
    private final int originY;
    private Vector bagItems;
    private int unitPrice;
    static RoleInfo[] gemDefs;
    /**
     * The two arguments are the initial capacity and the growth step.
     */
    private Vector actionQueue = new Vector(100, 20);
    private Vector activeEnemies = new Vector(20, 5);
    public Vector animations = new Vector(10, 2);
    private Vector bulletList = new Vector(5, 1);
    private Vector dropList = new Vector(10, 5);
    private int chapter;
    public Battle player;
    public boolean autoMoving;
    private boolean battleMode;
    private boolean dialogOpen;
    private boolean busy;
    private Vector effects3;
    public static Sprite cursorSprite;
    public boolean exitRequested;
    private Image bgTile;
    private Image avatarImage1;
    private Image avatarImage2;
    private Image avatarImage3;
    private Image avatarImage4;
    private boolean isHidden;
    private Sprite helpScreen;
    private Thread loadingThread;
    private boolean isLoopMusic;
    private int animFrame;
    private int animTick;
    private boolean introDone;
    private Image cursorImage;
    private Image battleImage1;
    private Image armorIcon;
    private Image battleImage3;
    private Image battleImage4;
    private Image baoshiImage;
    private Image amuletIcon;
    private Image bagIcon;
    private Sprite hudPanel;
    Sprite overlaySprite;
    private int animState;
    private byte comboCount;
    private int cgStep;
    private int cgCounter;
    private Sprite cgSprite;
    private Image cgImage;
    private Image cgImage2;
    public static boolean exitRequested2;

    /**
     * map and player must be non-null here, since both are dereferenced without checks.
     */
    private void releaseResources() {
        GameScreen screen = this;
        bgTile = null;
        screen.avatarImage1 = null;
        screen.avatarImage2 = null;
        screen.avatarImage3 = null;
        screen.avatarImage4 = null;
        screen.armorIcon = null;
        screen.battleImage3 = null;
        screen.battleImage1 = null;
        screen.battleImage4 = null;
        screen.baoshiImage = null;
        screen.amuletIcon = null;
        screen.bagIcon = null;
        GameScreen screen2 = screen;
        if (screen.bannerSprite != null) {
            screen2.bannerSprite.frames = null;
            // This cache entry is removed explicitly, although the whole cache is cleared at the
            // end anyway.
            Keys.imageCache.remove(new StringBuffer().append(ACTION_DIR).append("ui_menu.p").toString());
            screen2.bannerSprite = null;
        }
        if (screen.hudPanel != null) {
            screen.hudPanel.frames = null;
            screen.hudPanel = null;
        }
        if (screen.overlaySprite != null) {
            screen.overlaySprite.frames = null;
            screen.overlaySprite = null;
        }
        portraitImage = null;
        buttonImage = null;
        digitSheet = null;
        effectFrames = null;
        arrowImage = null;
        EffectManager effectManager;
        (effectManager = this.map).tiles = null;
        effectManager.images = null;
        this.map = null;
        titleImage = null;
        iconSheet = null;
        baojiImage = null;
        bannerImage = null;
        if (attackScript != null) {
            attackScript.frames = null;
            attackScript = null;
        }
        if (cursorSprite != null) {
            cursorSprite.frames = null;
            cursorSprite = null;
        }
        player.releaseAll();
        // Actors are released before actionQueue is emptied. Clearing the queue first would lose
        // them.
        for (int i = 0; i < actionQueue.size(); i++) {
            Actor actor;
            if ((actor = (Actor) actionQueue.elementAt(i)) != null) {
                actor.release();
            }
        }
        animations2.removeAllElements();
        activeEnemies.removeAllElements();
        animations.removeAllElements();
        bulletList.removeAllElements();
        dropList.removeAllElements();
        actionQueue.removeAllElements();
        Keys.imageCache.clear();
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
            animFrame = Util.randomInt(helpLines.length, true);
            state = 9;
            introDone = false;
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
            cursorImage = null;
            initUnits();
            String path = "/role.tbd";
            GameScreen screen = this;
            if (gemDefs == null) {
                InputStream resourceAsStream = ((Object) screen).getClass().getResourceAsStream(path);
                DataInputStream stream;
                int count;
                // gemDefs is static and read only once per run. The reads below must follow the
                // exact field order of role.tbd.
                gemDefs = new RoleInfo[count = (stream = new DataInputStream(resourceAsStream)).readInt()];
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
                    String[] extra2;
                    int extra2Count = (extra2 = Util.split(stream.readUTF(), ',')).length;
                    gemDefs[i].bonusValues = new short[extra2Count];
                    for (int n = 0; n < extra2Count; n++) {
                        gemDefs[i].bonusValues[n] = Short.parseShort(extra2[n]);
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
            loadSprites("/sprite.tbd");
            loadEnemies("/enemy.tbd");
            loadEquipment("/equip.tbd");
            loadItems("/item.tbd");
            resetFlags();
            GameScreen screen2 = this;
            background = null;
            screen2.activeSubMenu = null;
            // helpScreen must be non-null here. The loading-screen assets are released only after
            // all tables are loaded.
            screen2.helpScreen.frames = null;
            screen2.helpScreen = null;
            finishLoading();
            openScreen("ZS_recordTitle");
            return;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            Util.logError(ex);
            return;
        }
    }

    private final void initUnits() {
        equippedItems = null;
        rewardCount = 0;
        // Five empty slots, reset on every call.
        equippedItems = new Unit[5];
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
                    InterruptedException ex = e;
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
                            setMode((byte) 0);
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
                            commandQueue.load(new StringBuffer().append("/script/").append(currentScript).toString());
                            continue;
                        }
                        // exitRequested is a one-shot signal. It resumes the script runner once
                        // and is cleared.
                        if (mode == 2 && exitRequested) {
                            exitRequested = false;
                            commandQueue.resume();
                        }
                    }
                    startTime = Util.currentTimeMillis();
                    prepareFrame();
                    GameScreen screen = this;
                    if (Keys.hasReleasedKey()) {
                        if (screen.state == 12) {
                            GameScreen screen2 = screen;
                            int result;
                            // only stop when the released key matches the player's facing
                            if (screen.battleMode) {
                                switch (Keys.releasedKey) {
                                    case 0:
                                        if (screen2.player.facing != 0) {
                                            result = 0;
                                            break;
                                        }
                                        result = 1;
                                        break;
                                    case 1:
                                        if (screen2.player.facing != 1) {
                                            result = 0;
                                            break;
                                        }
                                        result = 1;
                                        break;
                                    case 2:
                                        if (screen2.player.facing != 2) {
                                            result = 0;
                                            break;
                                        }
                                        result = 1;
                                        break;
                                    case 3:
                                        if (screen2.player.facing != 3) {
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
                            // and action 5 only drops keyHeld.
                            if (result != 0) {
                                screen.battleMode = false;
                                if (screen.player.action == 1) {
                                    screen.player.setAction(0);
                                } else if (screen.player.action == 5) {
                                    screen.player.keyHeld = false;
                                }
                            }
                        }
                        // The released key is consumed and dialogOpen cleared in every state, not
                        // only state 12.
                        screen.dialogOpen = false;
                        Keys.clearReleased();
                    }
                    // Key releases are still handled while hidden, but no state update or paint
                    // happens.
                    if (isHidden) {
                        try {
                            Thread.sleep(100L);
                            continue;
                        } catch (InterruptedException e) {
                            InterruptedException ex = e;
                            e.printStackTrace();
                            continue;
                        }
                    }
                    Util.updateFrame();
                    GameScreen screen2 = this;
                    l3: switch (state) {
                        case 0:
                            screen2.updateIntro();
                            break;
                        case 1:
                        case 2:
                            if (screen2.dialog != null) {
                                screen2.dialog.update();
                            }
                            break;
                        case 5:
                            // Three timed stages of 19, 30 and 16 passes, about 1.5 s, 2.4 s and
                            // 1.3 s at 80 ms each. From animState 4 on, nothing changes here.
                            switch (screen2.animState) {
                                case 1:
                                    if (screen2.frameCounter < 18) {
                                        screen2.frameCounter++;
                                        break;
                                    }
                                    screen2.animState++;
                                    screen2.frameCounter = 0;
                                    break;
                                case 2:
                                    if (screen2.frameCounter < 29) {
                                        screen2.frameCounter++;
                                        break;
                                    }
                                    screen2.animState++;
                                    screen2.frameCounter = 0;
                                    break;
                                case 3:
                                    if (screen2.frameCounter < 15) {
                                        screen2.frameCounter++;
                                        break;
                                    }
                                    screen2.animState++;
                                    screen2.frameCounter = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (screen2.cgStep) {
                                case 0:
                                    // Step 0 waits 11 passes, then loads the first CG image.
                                    screen2.cgCounter++;
                                    if (screen2.cgCounter > 10) {
                                        screen2.cgImage = Util.loadImage(new StringBuffer().append(ACTION_DIR).append("cg_1.p").toString());
                                        screen2.cgStep++;
                                        break;
                                    }
                                    break l3;
                                case 1:
                                    if (screen2.cgCounter < 320) {
                                        // Step 1 advances 32 per pass from 0, so it lasts 10
                                        // passes before reaching 320.
                                        screen2.cgCounter += 32;
                                        break l3;
                                    }
                                    screen2.cgStep++;
                                    break;
                                case 2:
                                    if (screen2.cgCounter < 10) {
                                        screen2.cgCounter++;
                                        break l3;
                                    }
                                    // The start-menu sprites are built only once, even if this
                                    // step is entered again.
                                    if (screen2.cgSprite == null) {
                                        Image[] images;
                                        (images = new Image[3])[0] = Util.loadImage(new StringBuffer().append(ACTION_DIR).append("cg_2.p")
                                                .toString());
                                        images[1] = Util.loadImage(new StringBuffer().append(ACTION_DIR).append("cg_3.p").toString());
                                        images[2] = Util.loadImage(new StringBuffer().append(ACTION_DIR).append("cg_7.p").toString());
                                        screen2.cgSprite = Sprite.load(new StringBuffer().append(ACTION_DIR).append("cg2.n").toString(), images);
                                        Image[] startImages;
                                        (startImages = new Image[4])[0] = Util.loadImage(new StringBuffer().append(ACTION_DIR)
                                                .append("ui-kaishi-00.p").toString());
                                        startImages[1] = Util.loadImage(new StringBuffer().append(ACTION_DIR).append("ui-kaishi-01.p")
                                                .toString());
                                        startImages[2] = Util.loadImage(new StringBuffer().append(ACTION_DIR).append("ui-kaishi-02.p")
                                                .toString());
                                        startImages[3] = Util.loadImage(new StringBuffer().append(ACTION_DIR).append("qq.p").toString());
                                        screen2.activeSubMenu = Sprite.load(new StringBuffer().append(ACTION_DIR).append("ui-kaishi.n").toString(),
                                                startImages);
                                    }
                                    screen2.cgStep++;
                                    screen2.cgCounter = 0;
                                    screen2.cgImage = null;
                                    break l3;
                                case 3:
                                    if (screen2.cgCounter < 24) {
                                        screen2.cgCounter++;
                                        break l3;
                                    }
                                    screen2.cgStep++;
                                    screen2.cgCounter = 0;
                                    screen2.cgImage2 = Util.loadImage(new StringBuffer().append(cgDir).append("1.p").toString());
                                    // The old image is dropped before the next load, so both are
                                    // not held at once.
                                    screen2.cgImage = null;
                                    screen2.cgImage = Util.loadImage(new StringBuffer().append(ACTION_DIR).append("r_1.p").toString());
                                    break l3;
                                case 4:
                                    if (screen2.cgCounter < 32) {
                                        screen2.cgCounter++;
                                        break l3;
                                    }
                                    screen2.cgStep++;
                                    break;
                                case 5:
                                    if (screen2.cgCounter < 36) {
                                        screen2.cgCounter++;
                                        break l3;
                                    }
                                    screen2.cgStep++;
                                    screen2.cgCounter = 0;
                                    screen2.cgImage2 = null;
                                    break l3;
                                // Step 6 never advances cgStep. It keeps resetting the counter and
                                // repeating its 5-pass wait until the state is changed elsewhere.
                                case 6:
                                    if (screen2.cgCounter < 5) {
                                        screen2.cgCounter++;
                                        break l3;
                                    }
                                    break;
                                default:
                                    break l3;
                            }
                            // Reached only by a plain break out of the step switch, so a step ends
                            // with cgCounter back at 0. The break l3 paths skip this reset and
                            // keep counting.
                            screen2.cgCounter = 0;
                            break;
                        case 9:
                            // The loading screen holds until progress reaches 80. Progress is
                            // reset only once loaded is set. With mode 2, exitRequested is raised
                            // on every such pass.
                            if (screen2.loadingProgress >= 80) {
                                if (screen2.loaded) {
                                    if (!screen2.paused) {
                                        screen2.state = 10;
                                    } else if (screen2.mode == 2) {
                                        screen2.exitRequested = true;
                                    }
                                    screen2.loadingProgress = 0;
                                }
                                if (screen2.mode == 2) {
                                    screen2.exitRequested = true;
                                }
                            }
                            break;
                        case 10:
                            screen2.updateScene();
                            screen2.updateActors();
                            screen2.updateStageEvents();
                            break;
                        case 12:
                            {
                                GameScreen screen3 = screen2;
                                if (screen2.alerted) {
                                    // For example, a timer of 100 drains in 25 passes, about 2 s.
                                    // It is clamped so it never goes below 0.
                                    screen3.attackTimer -= 4;
                                    if (screen3.attackTimer <= 0) {
                                        screen3.attackTimer = 0;
                                    }
                                }
                                screen3.updatePlayer();
                                screen3.updateEnemies();
                                screen3.updateDrops();
                                screen3.updateBullets();
                                screen2.updateCamera();
                                screen2.updateEffects();
                                break;
                            }
                        case 13:
                            screen2.updateMenu();
                            screen2.updateEffects();
                            break;
                        case 14:
                            screen2.updateActors();
                            screen2.updateEffects();
                            break;
                        case 15:
                        case 27:
                            if (screen2.overlay != null) {
                                screen2.overlay.update();
                            }
                            break;
                        case 17:
                            screen2.updateTimedPanels();
                            break;
                        case 18:
                            {
                                GameScreen screen3 = screen2;
                                if (screen2.cursorVisible && screen3.overlay != null) {
                                    screen3.overlay.update();
                                }
                                break;
                            }
                        case 19:
                            screen2.updateTransition();
                            break;
                        case 20:
                            screen2.updateResult();
                            break;
                        case 22:
                            if (screen2.battleActive && screen2.animPhase == 0) {
                                if (screen2.animStep < screen2.animLimit) {
                                    screen2.animStep++;
                                    break;
                                }
                                screen2.animPhase = 1;
                                screen2.animStep = 0;
                            }
                            break;
                        case 23:
                            // The combo count stops at 10.
                            if (screen2.comboCount < 10) {
                                screen2.comboCount++;
                            }
                            break;
                        case 24:
                            screen2.updateReward();
                            break;
                        case 25:
                            if (screen2.overlay != null) {
                                screen2.overlay.update();
                            }
                            break;
                        case 26:
                            if (screen2.overlay != null) {
                                screen2.overlay.update();
                            }
                            break;
                        default:
                            break;
                    }
                    // These run after every state's update, whatever the state.
                    if (screen2.map != null) {
                        screen2.map.update();
                    }
                    screen2.updateOverlays();
                    screen2.updateTimers();
                    screen2.processMessageQueue();
                    // serviceRepaints blocks until the paint is done, so drawing finishes before
                    // the frame time is measured.
                    repaint();
                    serviceRepaints();
                } catch (Throwable e) {
                    Throwable ex = e;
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
        if (lastFrameTime > 0L) {
            // Each pass is counted as exactly 80 ms, matching the frame floor in run(), so
            // lastFrameTime is a display time in milliseconds. For example, 2000 closes the panel
            // on the 25th pass. While lastFrameTime is 0 the panel never times out here.
            elapsedTime += 80L;
            if (elapsedTime >= lastFrameTime) {
                currentMessage = null;
                elapsedTime = 0L;
                if (itemsList.isEmpty()) {
                    lastFrameTime = 0L;
                    // Without a queued panel, control returns to the state saved in prevState.
                    // loadGameData sets that state to 5.
                    state = prevState;
                    if (mode == 2) {
                        exitRequested = true;
                        return;
                    }
                } else {
                    // itemsList, enemyList and effectList are parallel queues holding the panel,
                    // its Byte type and its Integer duration. They must be added to and removed
                    // from together, or the types and durations shift onto the wrong panels.
                    currentMessage = (Panel) itemsList.firstElement();
                    itemsList.removeElementAt(0);
                    currentMessageType = (Byte) enemyList.firstElement();
                    enemyList.removeElementAt(0);
                    lastFrameTime = ((Integer) effectList.firstElement()).intValue();
                    effectList.removeElementAt(0);
                }
            }
        }
    }

    public final void startThread() {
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
        // Clears both rows of the 2 by 3 cooldown table.
        for (int i = 0; i < 3; i++) {
            cooldowns[0][i] = 0;
            cooldowns[1][i] = 0;
        }
        autoMoving = false;
        busy = false;
        alerted = false;
        // A fresh vector is made on each call rather than clearing the old one.
        effects3 = new Vector();
    }

    private void startBattle(int stage, int level) {
        player = null;
        // The battle is initialised before it is registered, so it is never registered half-built.
        player = new Battle(stage, level);
        player.init();
        registerActor(player);
    }

    private void loadStage(String path) {
        try {
            InputStream resourceAsStream;
            // The whole stage file is read and decompressed into memory before any field is
            // parsed.
            byte[] bytes = Decompressor.decompress(Util.readAll(resourceAsStream = ((Object) this).getClass()
                    .getResourceAsStream(new StringBuffer().append("/stage/").append(path).toString())));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(byteStream);
            cursorY = data.readInt();
            counter = data.readInt();
            // The file starts with two ints whose product is the cell count. For example, 10 and 8
            // mean 80 following ints. If the stream ends early, the exception is logged and the
            // fields keep what was read so far.
            cellIndices = new int[cursorY * counter];
            for (int i = 0; i < cellIndices.length; i++) {
                cellIndices[i] = data.readInt();
                // keep the RGB part and force a fixed alpha
                cellIndices[i] = cellIndices[i] & 0xffffff | 0x90000000;
            }
            data.close();
            byteStream.close();
            resourceAsStream.close();
            return;
        } catch (Exception e) {
            Exception ex = e;
            Util.logError(e);
            return;
        }
    }

    final void enqueueScript(String s1) {
        // With nothing showing, the text is shown at once. Text equal to the current one is
        // dropped. Repeats already in the queue are not checked.
        if (currentText == null) {
            setPendingText(s1);
            return;
        }
        if (!currentText.equals(s1)) {
            messageQueue.addElement(s1);
        }
    }
}
