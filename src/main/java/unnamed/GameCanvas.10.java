package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. It also serves as the script library: script
 * functions are dispatched to it by number.
 */
public final class GameCanvas extends FullCanvas implements Callback, Runnable {

    public static GameCanvas instance;
    private Thread gameThread;
    /**
     * These initializers run at construction, so Resources.font must already be set by then, or
     * getHeight throws.
     */
    private final Font font = Resources.font;
    private final int fontHeight = font.getHeight();
    private byte screenState;
    /** Screen state to return to when an overlay ends. */
    private byte lastScreenState;
    private byte levelIndex;
    private Image background;
    private Image bgImage;
    private static ImageCache musicPlayer;
    /** Path of the cover music track. */
    private String coverMusicPath = "/cover.mid";
    private byte volumeIndex;
    /** Volume levels in percent. */
    private final byte[] volumeLevels = {0, 25, 50, 75, 100};
    private MessagePanel activeLayer;
    /** Names shown for the save slots. */
    private String[] archiveNames = {"", "", ""};
    /** Stage of each save slot (-1 when empty). */
    private int[] archiveSlots = {-1, -1, -1};
    /** Keys of the save slots. */
    private String[] archiveKeys = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private Image panelImage;
    private Image iconImage;
    private boolean needsRedraw;
    private boolean dragging;
    private int clipX = 0;
    private int clipY = 0;
    private boolean active;
    private Level map;
    /** Camera position on the map. */
    private int cameraX, cameraY;
    private int[] minimapData;
    private int cursorX;
    private int scrollOffset2;
    private boolean busy2;
    private DataStore scriptRunner;
    private String caption;
    byte action;
    /** Camera motion type: 0 = to target, 1 = scroll by a delta. */
    private byte cameraMode;
    /** Camera step per frame (X). */
    private int cameraStepX;
    /** Camera step per frame (Y). */
    private int cameraStepY;
    /** Camera target X. */
    private int offsetX;
    /** Camera target Y. */
    private int activeTowerIndex;
    /** Camera position X saved before a move. */
    private int cameraX2;
    /** Camera position Y saved before a move. */
    private int cameraY2;
    /** Frames elapsed in the current camera scroll. */
    private int mapWidthPx;
    /** Total frames of the current camera scroll. */
    private int funds;
    private boolean paused;
    private int transitionTimer;
    private int transitionLimit;
    private boolean enemyNear;
    private int barX = 262;
    /** Mode of the message being shown. */
    private byte effectState;
    /** Message panel being shown. */
    private MessagePanel currentMessage;
    /** Queue of pending messages to display. */
    private Vector messageQueue = new Vector<>();
    /** Queue of message modes corresponding to {@link #messageQueue}. */
    private Vector messageModes = new Vector<>();
    /** Queue of message delays corresponding to {@link #messageQueue}. */
    private Vector messageDelays = new Vector<>();
    /** Display time of the current message. */
    private long effectDuration;
    /** Elapsed time of the current message. */
    private long effectElapsed;
    private int fadeTicks;
    /** Scripts bound to map cells. */
    private Vector mapScripts = new Vector<>(5);
    private int hudX;
    private int hudOffset;
    private MessagePanel scrollBox;
    private String title;
    private Image nameImage;
    private Actor actor;
    private String inputName;
    /** Pixel width of {@link #inputName}. */
    private int cursorIndex;
    private int cursorY;
    private int pageWidth;
    /** Resource path for pictures. */
    private static String picPath = "/pic/";
    /** Dodge effect image. */
    public static Image cachedImageA;
    /** Damage effect image. */
    public static Image cachedImageB;
    /** Critical hit effect image. */
    public static Image baojiImage;
    /** Attack animation. */
    public static Board attackAnim;
    private int tabIndex;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private Image hudImage;
    private int activeTaskCount;
    private final int originX;
    private final int originY;
    private final int screenHeight;
    private int counter;
    private static SceneData[] sceneTable;
    static Gear[] bagSlots;
    static Piece[] equipSlots;
    /**
     * The initial capacity is 100 and the vector grows by 20 at a time.
     */
    private Vector activeTasks = new Vector<>(100, 20);
    private Vector effectList = new Vector<>(20, 5);
    public Vector actorList = new Vector<>(10, 2);
    private Vector delayedSprites = new Vector<>(5, 1);
    private Vector eventList = new Vector<>(5, 1);
    private Vector dialogList = new Vector<>(10, 5);
    private Vector particles = new Vector<>(5, 1);
    private int lastRecordId;
    public Player player;
    public boolean hasSkill;
    private boolean busy3;
    public boolean vibrateEnabled;
    /** Colour codes used in text markup. */
    public static final String[] QUALITY_COLORS = new String[]{
            "ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
    private boolean gameStarted;
    /** Names of script variables. */
    static final String[] eventKeys = {"event", "stageID"};
    /**
     * The label width is measured once with the shared font when the object is built.
     */
    private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private int gemBaseIndex;
    private long flashTimer;
    private int animTick;
    private int[][] actorEvents;
    private int eventCount;

    /**
     * Runs the script library function with the given number, reading
     * its arguments from {@code args}.
     *
     * @param args the list of arguments extracted from the script
     * @param cmd  the numeric function number
     * @return a value for functions that produce one, otherwise
     *         {@code null}
     */
    public final CommandResult dispatchCommand(Vector args, int cmd) {
        // Every Throwable raised by a case, including the unknown-number Exception below, leaves
        // through rethrow.
        try {
            switch (cmd) {
                case 80:
                    // Java evaluates arguments left to right, so the int is read before the
                    // boolean. Swapping the reads would bind the script arguments to the wrong
                    // parameters. Every case reads its arguments in script order.
                    addCoins(DataStore.readInt(args), DataStore.readBoolean(args));
                    return null;
                case 81:
                    addPiece(DataStore.readInt(args), DataStore.readInt(args), DataStore.readBoolean(args));
                    return null;
                case 82:
                    return null;
                case 83: {
                    int index = DataStore.readInt(args);
                    addCard(index, DataStore.readBoolean(args));
                    return null;
                }
                case 84: {
                    int id = DataStore.readInt(args);
                    removeCard(id);
                    return null;
                }
                case 85: {
                    int id = DataStore.readInt(args);
                    useCard(id);
                    return null;
                }
                case 86: {
                    clearSlot(DataStore.readInt(args));
                    return null;
                }
                case 87: {
                    int id = DataStore.readInt(args);
                    enableItem(id);
                    return null;
                }
                case 91: {
                    String text = DataStore.readString(args);
                    setLabel(text);
                    return null;
                }
                case 32: {
                    String text = DataStore.readString(args);
                    boolean redraw = DataStore.readBoolean(args);
                    setCaption(text, redraw);
                    return null;
                }
                case 33: {
                    String name = DataStore.readString(args);
                    resetScene(name);
                    return null;
                }
                case 34: {
                    boolean newGame = DataStore.readBoolean(args);
                    initAssets(newGame);
                    Resources.release();
                    // Only the first eventCount rows of actorEvents are read. A row applies when
                    // its third column equals the current stageID, and then its first two columns
                    // go to setActorOffset with -1.
                    for (int i = 0; i < this.eventCount; ++i) {
                        if (this.actorEvents[i][2] == DataStore.getVariable(
                                eventKeys[1]).intValue()) {
                            setActorOffset(this.actorEvents[i][0],
                                    this.actorEvents[i][1], -1);
                        }
                    }
                    if (!this.gameStarted) {
                        this.archiveSlots[0] = Player.level;
                        this.archiveNames[0] = this.inputName;
                        loadSound(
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
                    String mapId = DataStore.readString(args);
                    loadMap(mapId);
                    return null;
                }
                case 36: {
                    int x = DataStore.readInt(args);
                    int y = DataStore.readInt(args);
                    String script = DataStore.readString(args);
                    setMapScript(x, y, script);
                    return null;
                }
                case 37: {
                    String name = DataStore.readString(args);
                    removeScript(name);
                    return null;
                }
                case 38: {
                    int x = DataStore.readInt(args);
                    int y = DataStore.readInt(args);
                    byte align = parseAlign(DataStore.readString(args));
                    setPlayerPosition(x, y, align);
                    return null;
                }
                case 39: {
                    String titleText = DataStore.readString(args);
                    String body = DataStore.readString(args);
                    // These two values are read only to step past them and are not used.
                    DataStore.readString(args);
                    DataStore.readBoolean(args);
                    setTitleBox(titleText, body);
                    return null;
                }
                case 40: {
                    String text = DataStore.readString(args);
                    int delay = DataStore.readInt(args);
                    showTimedMessage(text, delay);
                    return null;
                }
                case 41: {
                    String text = DataStore.readString(args);
                    showMessage(text);
                    return null;
                }
                case 42: {
                    String name = DataStore.readString(args);
                    playBgm(name);
                    return null;
                }
                case 43: {
                    stopAudio();
                    return null;
                }
                case 44: {
                    int x = DataStore.readInt(args);
                    int y = DataStore.readInt(args);
                    boolean clear = DataStore.readBoolean(args);
                    setTileFlag(x, y, clear);
                    return null;
                }
                case 45: {
                    resetPanel();
                    return null;
                }
                case 46: {
                    int value = DataStore.readInt(args);
                    applyCommand(value);
                    return null;
                }
                case 47:
                    return null;
                case 48: {
                    int task = DataStore.readInt(args);
                    int type = DataStore.readInt(args);
                    byte align = parseAlign(DataStore.readString(args));
                    int param = DataStore.readInt(args);
                    int count = DataStore.readInt(args);
                    addTask(task, type, align, param, count);
                    return null;
                }
                case 49: {
                    int id = DataStore.readInt(args);
                    removeTask(id);
                    return null;
                }
                case 50: {
                    int id = DataStore.readInt(args);
                    String align = DataStore.readString(args);
                    setTaskFlag(id, parseAlign(align));
                    return null;
                }
                case 51: {
                    String align = DataStore.readString(args);
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    boolean flag = DataStore.readBoolean(args);
                    queuePlayerTask(parseAlign(align), first, second, flag);
                    return null;
                }
                case 52: {
                    int id = DataStore.readInt(args);
                    String align = DataStore.readString(args);
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    queueTask(id, parseAlign(align), first, second);
                    return null;
                }
                case 53: {
                    Task task = (Task) DataStore.readObject(args);
                    String align = DataStore.readString(args);
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    queueUniformTasks(task, parseAlign(align), first, second);
                    return null;
                }
                case 54: {
                    Task task0 = (Task) DataStore.readObject(args);
                    Task task1 = (Task) DataStore.readObject(args);
                    Task task2 = (Task) DataStore.readObject(args);
                    Task task3 = (Task) DataStore.readObject(args);
                    queueTasks(task0, task1, task2, task3);
                    return null;
                }
                case 55: {
                    int id = DataStore.readInt(args);
                    String text = DataStore.readString(args);
                    int value = DataStore.readInt(args);
                    setTaskText(id, text, value);
                    return null;
                }
                case 56: {
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    clearTaskText(first, second);
                    return null;
                }
                case 57: {
                    int id = DataStore.readInt(args);
                    boolean enabled = DataStore.readBoolean(args);
                    setTaskEnabled(id, enabled);
                    return null;
                }
                case 58: {
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    boolean flagA = DataStore.readBoolean(args);
                    boolean flagB = DataStore.readBoolean(args);
                    int value = DataStore.readInt(args);
                    spawnActor(first, second, flagA, flagB, value);
                    return null;
                }
                case 59: {
                    int id = DataStore.readInt(args);
                    resetActor(id);
                    return null;
                }

                case 60: {
                    int actorId = DataStore.readInt(args);
                    int val = DataStore.readInt(args);
                    setStat(actorId, val);
                    return null;
                }
                case 61: {
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    int third = DataStore.readInt(args);
                    setActorOffset(first, second, third);
                    return null;
                }
                case 62: {
                    int id = DataStore.readInt(args);
                    int value = DataStore.readInt(args);
                    updateTaskValue(id, value);
                    return null;
                }
                case 63: {
                    int id = DataStore.readInt(args);
                    boolean visible = DataStore.readBoolean(args);
                    setActorVisible(id, visible);
                    return null;
                }
                case 64: {
                    int x = DataStore.readInt(args);
                    int y = DataStore.readInt(args);
                    int speed = DataStore.readInt(args);
                    boolean save = DataStore.readBoolean(args);
                    startMove(x, y, speed, save);
                    return null;
                }
                case 65: {
                    int speed = DataStore.readInt(args);
                    boolean save = DataStore.readBoolean(args);
                    setPanel(speed, save);
                    return null;
                }
                case 66: {
                    int dx = DataStore.readInt(args);
                    int dy = DataStore.readInt(args);
                    int speed = DataStore.readInt(args);
                    boolean save = DataStore.readBoolean(args);
                    startScroll(dx, dy, speed, save);
                    return null;
                }
                case 67: {
                    int x = DataStore.readInt(args);
                    int y = DataStore.readInt(args);
                    scrollTo(x, y);
                    return null;
                }
                case 68: {
                    boolean value = DataStore.readBoolean(args);
                    setPaused(value);
                    return null;
                }
                case 69: {
                    int tileIndex = DataStore.readInt(args);
                    int mode = DataStore.readInt(args);
                    int value = DataStore.readInt(args);
                    setTile(tileIndex, mode, value);
                    return null;
                }
                case 70: {
                    clearFlags();
                    return null;
                }
                case 71: {
                    int id = DataStore.readInt(args);
                    setActorIdle(id);
                    return null;
                }
                case 72: {
                    int id = DataStore.readInt(args);
                    boolean flag = DataStore.readBoolean(args);
                    int value = DataStore.readInt(args);
                    setActorFlag(id, flag, value);
                    return null;
                }
                case 73:
                    return new ScriptValue(ensureInitialized());
                case 88: {
                    int id = DataStore.readInt(args);
                    playAnim(id);
                    return null;
                }
                case 89: {
                    int time = DataStore.readInt(args);
                    setTimer(time);
                    return null;
                }
                case 90: {
                    DataStore.readString(args);
                    DataStore.readString(args);
                    showUpdatedNotice();
                    return null;
                }
                case 92: {
                    String text = DataStore.readString(args);
                    showText(text);
                    return null;
                }
                case 93: {
                    String text = DataStore.readString(args);
                    boolean flag = DataStore.readBoolean(args);
                    showTextBox(text, flag);
                    return null;
                }
                case 94:
                    busy2 = DataStore.readBoolean(args);
                    return null;
                case 95: {
                    int limit = DataStore.readInt(args);
                    startWait(limit);
                    return null;
                }
                case 96:
                    resetState();
                    return null;
                case 97:
                    setPaused2(DataStore.readBoolean(args));
                    return null;
                case 98: {
                    int cmdIndex = DataStore.readInt(args);
                    playSound(cmdIndex);
                    return null;
                }
                case 99:
                    return null;
                case 100:
                    busy3 = DataStore.readBoolean(args);
                    return null;
                case 101: {
                    vibrateEnabled = DataStore.readBoolean(args);
                    return null;
                }
                case 102: {
                    int option = DataStore.readInt(args);
                    Resources.load(option);
                    // The order is load, then input handling, then commit. Input is handled
                    // between the two Resources calls.
                    handleMenuInput();
                    Resources.commit();
                    return null;
                }
                case 103: {
                    int type = DataStore.readInt(args);
                    final int[] options = new int[]{9, 9, 10};
                    // type must be 0, 1 or 2. Types 0 and 1 both load option 9. Any other value
                    // throws, and the catch below hands that to rethrow.
                    final int option = options[type];
                    Resources.load(option);
                    handleMenuInput();
                    Resources.commit();
                    return null;
                }
                case 104: {
                    // This is the same autosave to slot 0 as in case 34, but done unconditionally.
                    this.archiveSlots[0] = Player.level;
                    this.archiveNames[0] = this.inputName;
                    loadSound(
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
                    DataStore.readInt(args);
                    DataStore.readInt(args);
                    DataStore.readInt(args);
                    return null;
                }
                case 107: {
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    replacePlayer(first, second);
                    return null;
                }
                case 108:
                    return null;
                case 109: {
                    final Task task0 = (Task) DataStore.readObject(args);
                    final Task task1 = (Task) DataStore.readObject(args);
                    final Task task2 = (Task) DataStore.readObject(args);
                    final Task task3 = (Task) DataStore.readObject(args);
                    spawnActors(task0, task1, task2, task3);
                    return null;
                }
                case 110: {
                    int id = DataStore.readInt(args);
                    DataStore.readBoolean(args);
                    removeJob(id);
                    return null;
                }
                case 111: {
                    int id = DataStore.readInt(args);
                    playerAction(id);
                    return null;
                }
                case 112:
                    // The date values are wrapped in StageInfo rather than ScriptValue.
                    return new StageInfo(currentYear());
                case 113:
                    return new StageInfo(currentMonth());
                case 114:
                    return new StageInfo(currentDay());
                case 115:
                    return new StageInfo(currentHour());
                case 116:
                    return new StageInfo(currentMinute());
                case 117: {
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    int third = DataStore.readInt(args);
                    sendTimedAction(first, second, third);
                    return null;
                }
                case 118: {
                    int first = DataStore.readInt(args);
                    int second = DataStore.readInt(args);
                    sendPlayerEvent(first, second);
                    return null;
                }
                case 119:
                    openBuyMenu();
                    return null;
                case 120:
                    openSellMenu();
                    return null;
                case 121:
                    openShopMenu();
                    return null;
                case 128: {
                    boolean flag = DataStore.readBoolean(args);
                    int id = DataStore.readInt(args);
                    return new ScriptValue(checkTurnEnd(flag, id));
                }
                case 129: {
                    boolean flag = DataStore.readBoolean(args);

                    int id = DataStore.readInt(args);
                    String first = DataStore.readString(args);
                    String second = DataStore.readString(args);
                    String third = DataStore.readString(args);
                    registerTask(flag, id, first, second, third);
                    return null;
                }
                case 130: {
                    boolean flag = DataStore.readBoolean(args);
                    int id = DataStore.readInt(args);
                    resetTaskProgress(flag, id);
                    return null;
                }
                case 131: {
                    boolean flag = DataStore.readBoolean(args);
                    int id = DataStore.readInt(args);
                    return new ScriptValue(isTaskDone(flag,
                            id));
                }
                case 132: {
                    boolean flag = DataStore.readBoolean(args);
                    int id = DataStore.readInt(args);
                    return new ScriptValue(isStageDone(flag, id));
                }
                case 133: {
                    int source = DataStore.readInt(args);
                    int target = DataStore.readInt(args);
                    sendAction(source, target);
                    return null;
                }
                case 134: {
                    boolean flag = DataStore.readBoolean(args);
                    int id = DataStore.readInt(args);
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
     * Parses an alignment token: "u" gives 0, "l" gives 2, "r" gives 3,
     * anything else 1.
     *
     * @param align the string from the script
     * @return a byte alignment constant
     */
    private static byte parseAlign(String align) {
        // Lower-casing makes the tokens case-insensitive, so "U" also gives 0. A null token throws
        // here.
        align = align.toLowerCase();
        if (align.compareTo("u") == 0) {
            return 0;
        }

        if (align.compareTo("l") == 0) {
            return 2;
        }

        if (align.compareTo("r") == 0) {
            return 3;
        }
        return 1;
    }

    /**
     * Paints twelve black bars; even ones start at {@link #clipX},
     * odd ones at {@link #clipY}.
     */
    private void drawBackdrop(Graphics g) {
        g.setColor(0x000000);
        for (int i = 0; i < 12; i++) {
            // Bar i covers y from 21*i to 21*i+17, which leaves a 3-pixel gap between bars, and
            // the last bar starts at 231. The clip stays on the last bar afterwards, so later
            // drawing must reset it.
            g.setClip((i % 2 == 0 ? clipX : clipY), i * 21, 320, 18);
            g.fillRect((i % 2 == 0 ? clipX : clipY), i * 21, 320, 18);
        }
    }

    public final void setCaption(String caption, boolean redraw) {
        this.caption = caption;
        if (redraw) {
            // needsRedraw is cleared before updateView runs. serviceRepaints then blocks until the
            // pending paint has finished.
            needsRedraw = false;
            updateView();
            repaint();
            serviceRepaints();
        }
        // busy2 is cleared whether or not a redraw was requested.
        busy2 = false;
    }

    private void resetScene(String inputName) {
        Resources.release();
        cursorY = 0;
        this.inputName = inputName;
        cursorIndex = font.stringWidth(inputName);
        // This is the name's negative pixel width: a name 48 pixels wide gives -48.
        pageWidth = -cursorIndex;
        try {
            mapScripts.removeAllElements();
            effectList.removeAllElements();
            actorList.removeAllElements();
            delayedSprites.removeAllElements();
            eventList.removeAllElements();
            dialogList.removeAllElements();
            Resources.cache.clear();
            activeTasks.removeAllElements();
            // Position, stats and action are rebuilt only for a player not yet initialized. An
            // initialized player keeps its state.
            if (!player.initialized) {
                player.setPosition(player.spawnPoint.x, player.spawnPoint.y, player.spawnPoint.direction);
                player.resetStats();
                if (!player.hasCustomAction) {
                    player.setAction((String) null);
                }
                if (player.actionName != null) {
                    player.sprite.frames[1] = Loader.loadImage(new StringBuffer().append("/action/")
                            .append(player.actionName).append(".p").toString());
                }
                player.refresh();
            }
            // The player is added back after actorList has been emptied above.
            addActor(player);
            particles.removeAllElements();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hudX = -1;
        hudOffset = -1;
        clipY = 0;
        clipX = 0;
    }

    private void initAssets(boolean dragging) {
        Resources.release();
        StageInfo stageInfo;
        lastRecordId = (stageInfo = DataStore.getVariable(eventKeys[1])).value;
        // The stage script is named after the current stageID: stage 3 loads "3.sm".
        loadStageScript(new StringBuffer().append(lastRecordId).append(".sm").toString());
        hasSkill = true;
        cachedImageB = Loader.loadImage(new StringBuffer().append(picPath).append("shanghai.p").toString());
        baojiImage = Loader.loadImage(new StringBuffer().append(picPath).append("baoji.p").toString());
        cachedImageA = Loader.loadImage(new StringBuffer().append(picPath).append("shanbi.p").toString());
        hudImage = Loader.loadImage(new StringBuffer().append(picPath).append("lian.p").toString());
        String[] names;
        (names = new String[1])[0] = "attack";
        attackAnim = Actor.loadBoard("attack", names);
        enemyNear = false;
        needsRedraw = true;
        // The parameter named dragging lands in the dragging field. Case 34 passes its newGame
        // argument here.
        this.dragging = dragging;
        active = false;
        player.state = 1;
        // The script runner is resumed only when action is 1.
        if (action == 1) {
            scriptRunner.resume();
        }
    }

    private void loadMap(String name) {
        // map is replaced before the load is tried. A failed load is only logged, and the new,
        // unloaded Level stays in map.
        this.map = new Level(320, 240);
        Level level = this.map;
        // No separator is added, so the name "3" gives the path "/map3".
        String path = new StringBuffer().append("/map").append(name).toString();
        System.out.println(new StringBuffer().append("Load Map = ").append(path).toString());
        try {
            level.load(MapDecoder.decode(Loader.readAll(level.getClass().getResourceAsStream(path))), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setTitleBox(String title, String text) {
        this.title = title;
        scrollBox = new MessagePanel(text, 290, 2, font, font.getHeight(), null, 16);
        screenState = 14;
        // The runner is resumed only if one exists.
        if (scriptRunner != null) {
            scriptRunner.resume();
        }
    }

    private void showMessage(String text) {
        queueMessage(text, 0, (byte) 0);
        // scriptRunner must be set, because a null runner throws here. The same holds for
        // showTimedMessage and addCoins.
        scriptRunner.resume();
    }

    private void showTimedMessage(String text, int delay) {
        queueMessage(text, delay, (byte) 1);
        scriptRunner.resume();
    }

    private void resetPanel() {
        updateView();
    }

    final void queueMessage(String text, int delay, byte mode) {
        MessagePanel panel = null;
        if (mode == 0) {
            // Mode 0 builds a 300x190 panel and mode 1 a 300x80 panel. Any other mode leaves panel
            // null, and that null is still shown or queued.
            panel = new MessagePanel(text, 300, 190, font.getHeight() / 10, font.getHeight(), font);
        } else if (mode == 1) {
            panel = new MessagePanel(text, 300, 80, font.getHeight() / 10, font.getHeight(), font);
            // Centre single-line messages
            if (panel.lines <= 1) {
                // The subtraction binds before the shift, so this halves the spare width. For
                // example, width 300 and textWidth 120 give an offset of 90.
                panel.offsetX = panel.width - panel.textWidth >> 1;
            }
        }
        // The first message is shown at once. Later ones go into three parallel vectors that must
        // grow and shrink together, because index i in each belongs to the same message.
        if (currentMessage == null) {
            currentMessage = panel;
            this.effectState = mode;
            effectDuration = delay;
            effectElapsed = 0L;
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
            Level level = this.map;
            if (clear) {
                // Only bit 0x08 is cleared or set, and the other flag bits are kept. x and y must
                // lie inside tileFlags.
                level.tileFlags[x][y] = (byte) (level.tileFlags[x][y] & ~8);
                return;
            }
            level.tileFlags[x][y] = (byte) (level.tileFlags[x][y] | 8);
        }
    }

    private void addCoins(int amount, boolean show) {
        // amount may be negative and goes straight to the gold total. In the message the number
        // keeps its sign, so -50 appears as "-50" after the loss prefix.
        addItem(amount);
        if (show) {
            if (amount > 0) {
                queueMessage(new StringBuffer().append("\u5f97\u5230  <c=").append(QUALITY_COLORS[3]).append(",0,1>")
                        .append(amount).append("\u91d1\u5e01").toString(), 0, (byte) 1);
            } else {
                queueMessage(new StringBuffer().append("\u5931\u53bb  <c=").append(QUALITY_COLORS[3]).append(",0,1>")
                        .append(amount).append("\u91d1\u5e01").toString(), 0, (byte) 1);
            }
            scriptRunner.resume();
        }
    }

    private final void addItem(int index) {
        this.player.inventory.addGold(index);
    }

    private void addCard(int i, boolean showBox) {
        this.player.inventory.addEquip(new EquipItem(bagSlots[i]));
        // The message is only queued here. Unlike addCoins, the script runner is not resumed.
        if (showBox) {
            this.queueMessage(new StringBuffer().append("\u5f97\u5230 <c=").append(
                    QUALITY_COLORS[3]).append(",0,1>").append(bagSlots[i].name).
                    toString(), 0, (byte) 1);
        }
    }

    private void removeCard(int id) {
        final Gear target = bagSlots[id];
        final Inventory inventory = this.player.inventory;
        // Only the first EquipItem with a matching gear id is removed. Other entries are skipped,
        // and no match leaves the inventory unchanged.
        for (int i = 0; i < inventory.items.size(); i++) {
            final Object obj;
            if ((obj = inventory.items.elementAt(i)) instanceof EquipItem) {
                final EquipItem temp = (EquipItem) obj;
                if (temp.gear.id == target.id) {
                    inventory.items.removeElementAt(i);
                    return;
                }
            }
        }
    }

    private void useCard(int id) {
        // A negative id empties slot 0.
        if (id < 0) {
            this.player.equip(0, null);
            return;
        }
        EquipItem itemAt = null;
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            final Object entry = this.player.inventory.items.elementAt(i);
            if (entry instanceof EquipItem && ((EquipItem) entry).gear.id == id) {
                itemAt = (EquipItem) entry;
                break;
            }
        }
        if (itemAt != null) {
            // The id serves both as the gear id in the search above and as the index into
            // bagSlots, so bagSlots[id] must hold the gear whose id is id.
            this.player.equip(bagSlots[id].slot, itemAt);
        }
    }

    private void clearSlot(int slotIndex) {
        // equip is called only when the slot holds something.
        if (this.player.equipped[slotIndex] != null) {
            this.player.equip(slotIndex, null);
        }
    }

    private void addPiece(int equipType, final int quality, final boolean show) {
        // The same equipSlots entry and quality go to both the inventory and onPieceGained.
        this.player.inventory.addPiece(equipSlots[equipType], quality);
        this.onPieceGained(equipSlots[equipType], quality, true);
        if (show) {
            this.queueMessage(new StringBuffer().append("\u5f97\u5230 <c=").append(
                    QUALITY_COLORS[3]).append(",-1,1>").append(quality).append(
                    "</c>\u4e2a").append("<c=").append(QUALITY_COLORS[5]).append(
                    ",-1,1>").
                    append(equipSlots[equipType].name).append("!").toString(), 0,
                    (byte) 1);
            // The runner is resumed only when one exists.
            if (this.scriptRunner != null) {
                this.scriptRunner.resume();
            }
        }
    }

    private void setTimer(final int time) {
        this.flashTimer = time;
    }

    private void setLabel(final String comment) {
        this.displayLabel(comment);
    }

    /**
     * An actor id that findActor does not resolve is ignored.
     */
    private void setStat(int actorId, int value) {
        Actor target;
        if ((target = findActor(actorId)) != null) {
            target.status = value;
        }
    }

    /** Starts a camera move that centres on the given map point. */
    private void startMove(int targetX, int targetY, int speed, boolean save) {
        this.cameraMode = 0;
        // The offsets 160 and 120 are half the 320x240 view, so the point ends up centred. For
        // example, the point (400, 300) gives the camera target (240, 180).
        this.offsetX = targetX - 160;
        this.activeTowerIndex = targetY - 120;
        this.cameraStepX = speed;
        this.cameraStepY = speed;
        if (save) {
            this.cameraX2 = this.cameraX;
            this.cameraY2 = this.cameraY;
        }
        this.screenState = 13;
        this.scriptRunner.resume();
    }

    private void setPanel(final int speed, final boolean save) {
        this.cameraMode = 0;
        // The target is taken from the saved position before the save below overwrites it. With
        // save set, the next call therefore returns to where this move started.
        this.offsetX = this.cameraX2;
        this.activeTowerIndex = this.cameraY2;
        this.cameraStepX = speed;
        this.cameraStepY = speed;
        if (save) {
            this.cameraX2 = this.cameraX;
            this.cameraY2 = this.cameraY;
        }
        this.screenState = 13;
        this.scriptRunner.resume();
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
        this.funds = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) / speed : Math.abs(dy) / speed;
        // This restarts the elapsed-frame counter for the new scroll.
        this.mapWidthPx = 0;
        if (save) {
            this.cameraX2 = this.cameraX;
            this.cameraY2 = this.cameraY;
        }
        this.screenState = 13;
        this.scriptRunner.resume();
    }

    private void startWait(int limit) {
        // A call made while already waiting (state 19) is ignored. This keeps the running timer
        // and avoids overwriting lastScreenState with 19.
        if (screenState != 19) {
            transitionTimer = 0;
            this.transitionLimit = limit;
            lastScreenState = screenState;
            screenState = 19;
            scriptRunner.resume();
        }
    }

    /** Centres the camera on the given map point at once. */
    private void scrollTo(int x, int y) {
        // The previous camera position is saved so a later setPanel can return to it.
        cameraX2 = cameraX;
        cameraY2 = cameraY;
        cameraX = x - 160;
        cameraY = y - 120;
        // cameraX and cameraY may go negative. Only the values handed to the map are clamped at 0,
        // and there is no upper clamp.
        map.setView(cameraX < 0 ? 0 : cameraX, cameraY < 0 ? 0 : cameraY);
    }

    private void setPaused(final boolean busy) {
        // The parameter named busy sets paused.
        this.paused = busy;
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
                this.map.setTile(10000000, mode, value & 0xFF);
            } else {
                // The index is divided by 80 before it reaches the map, so 240 becomes 3 and 79
                // becomes 0. Only the low byte of value is kept, so 300 becomes 44.
                this.map.setTile(tileIndex / 80, mode, value & 0xFF);
            }
        }
    }

    /**
     * Clears the active flags of the current map.
     */
    private void clearFlags() {
        if (this.map != null) {
            (this.map).activeFlags = 0;
        }

    }

    /**
     * Binds a script to a map cell; an empty or null script removes the
     * binding.
     */
    private void setMapScript(final int mapId, final int type, final String script) {
        // A null script is treated as empty. mapId and type become the entry's x and y, and at
        // most one entry exists for each (x, y) pair.
        boolean found = false;
        String scriptName = script;
        if (scriptName == null) {
            scriptName = "";
        }
        for (int i = 0; i < this.mapScripts.size(); ++i) {
            final PortalEntry object;
            if ((object = (PortalEntry) this.mapScripts.elementAt(i)).x != mapId
                    || object.y != type) {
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
                    new PortalEntry(mapId, type, scriptName));
        }
    }
}
