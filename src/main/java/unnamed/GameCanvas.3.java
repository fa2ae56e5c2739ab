package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Callback, Runnable {
    public static GameCanvas instance;
    private Thread gameThread;
    private final Font font = Resources.font;
    private final int fontHeight = font.getHeight();
    private final int chineseCharWidth = font.charWidth('你');
    private byte screenState;
    private byte lastScreenState;
    private Board panel;
    private int frameCounter;
    private Image backgroundImage;
    private byte levelIndex;
    private Image background;
    private Image bgImage;
    private static ImageCache musicPlayer;
    private String COVER_MUSIC = "/cover.mid";
    private byte volumeIndex;
    /**
     * Volume steps in percent, picked by volumeIndex from 0 to 4.
     */
    private final byte[] volumeLevels = {0, 25, 50, 75, 100};
    private MessagePanel activeLayer;
    private int selectedIndex;
    private int[] archiveSlots = {-1, -1, -1};
    private Image panelImage;
    private boolean needsRedraw;
    private boolean dragging;
    private int counter;
    private int clipX = 0;
    private int clipY = 0;
    private boolean active;
    private TileMap map;
    private int cameraX;
    private int cameraY;
    private int[] minimapData;
    private int cursorX;
    private int scrollOffset2;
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
    private boolean enemyNear;
    private String enemyName;
    private int enemyDamage;
    private int enemyPower;
    private int lineHeight2 = font.getHeight();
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
    /**
     * Line spacing is the font height plus 10 px.
     */
    private final int lineHeight = this.font.getHeight() + 10;
    private int fadeTicks;
    private int messageScroll;
    private String currentText;
    private Vector textQueue = new Vector(10);
    private MessagePanel[] sideSprites = new MessagePanel[3];
    private int[][] cooldowns = new int[2][3];
    private int cursorIndex;
    private int cursorY;
    private int liftTimer;
    private int pageWidth;
    private int pageHeight;
    private int colOffset;
    private int gridY;
    private int columnIndex;
    private boolean active2;
    private MessagePanel tooltip;
    private Mission[] tasks;
    private int activeTaskCount;
    private final int originX;
    private final int screenHeight;
    private int unitPrice;
    static ItemDef[] effects;
    private Vector activeTasks = new Vector(100, 20);
    private Vector effectList = new Vector(20, 5);
    public Vector actorList = new Vector(10, 2);
    private Vector delayedSprites = new Vector(5, 1);
    private Vector eventList = new Vector(5, 1);
    private Vector dialogList = new Vector(10, 5);
    public Player player;
    public boolean hasSkill;
    private boolean actionTaken;
    private boolean actionPending;
    private boolean busy3;
    private boolean pathFound;
    private Vector eventQueue;
    public boolean exitRequested;
    static final String eventKeys[] = {"event", "stageID"};
    private boolean loading;
    private boolean busy;
    private Image logoImage;
    private int bindValue;
    private final int emptyLabelWidth = this.font.stringWidth("暂无存档");
    private Image tempImage;
    private int attackPhase;
    private byte anyKeyTimer;
    public static boolean exitRequested2;

    private void loadGame() {
        try {
            this.busy = true;
            this.lastScreenState = 5;
            this.tempImage = null;
            initParticles();
            String dataPath = "/role.tbd";
            GameCanvas self = this;
            // Role definitions are read only once and kept in the static table
            if (effects == null) {
                InputStream is = self.getClass().getResourceAsStream(dataPath);
                DataInputStream dis = new DataInputStream(is);
                int count = dis.readInt();
                effects = new ItemDef[count];
                for (int i = 0; i < count; i++) {
                    effects[i] = new ItemDef();
                    effects[i].kind = dis.readShort();
                    effects[i].name = dis.readUTF();
                    effects[i].text = dis.readUTF();
                    String[] opts = DrawUtil.split(dis.readUTF(), ';');
                    effects[i].optionKeys = new String[opts.length];
                    effects[i].optionValues = new String[opts.length];
                    for (int j = 0; j < opts.length; j++) {
                        String[] parts = DrawUtil.split(opts[j], ',');
                        effects[i].optionKeys[j] = parts[0];
                        // An option with no value gets "0", e.g. "a;b,3" gives keys a and b with
                        // values "0" and "3".
                        if (parts.length > 1) {
                            effects[i].optionValues[j] = parts[1];
                        } else {
                            effects[i].optionValues[j] = "0";
                        }
                    }
                    effects[i].levelReq = dis.readShort();
                    effects[i].slotType = dis.readShort();
                    effects[i].tier = dis.readShort();
                    effects[i].stackLimit = dis.readShort();
                    String[] ids = DrawUtil.split(dis.readUTF(), ',');
                    effects[i].effectIds = new short[ids.length];
                    for (int j = 0; j < ids.length; j++) {
                        effects[i].effectIds[j] = Short.parseShort(ids[j]);
                    }
                    String[] attrs = DrawUtil.split(dis.readUTF(), ',');
                    effects[i].statIds = new short[attrs.length];
                    for (int j = 0; j < attrs.length; j++) {
                        effects[i].statIds[j] = Short.parseShort(attrs[j]);
                    }
                    String[] costIds = DrawUtil.split(dis.readUTF(), ',');
                    effects[i].costIds = new short[costIds.length];
                    for (int j = 0; j < costIds.length; j++) {
                        effects[i].costIds[j] = Short.parseShort(costIds[j]);
                    }
                    String[] costAmts = DrawUtil.split(dis.readUTF(), ',');
                    effects[i].costAmounts = new short[costAmts.length];
                    for (int j = 0; j < costAmts.length; j++) {
                        effects[i].costAmounts[j] = Short.parseShort(costAmts[j]);
                    }
                    // Each of the buy, sell, requirement and info fields must hold at least two
                    // comma-separated numbers; a missing one throws, and the catch below ends
                    // loading.
                    String[] buyInfo = DrawUtil.split(dis.readUTF(), ',');
                    effects[i].buyPrice = Integer.parseInt(buyInfo[0]);
                    effects[i].buyTier = Short.parseShort(buyInfo[1]);
                    String[] sellInfo = DrawUtil.split(dis.readUTF(), ',');
                    effects[i].sellPrice = Integer.parseInt(sellInfo[0]);
                    effects[i].sellTier = Short.parseShort(sellInfo[1]);
                    effects[i].weight = dis.readInt();
                    effects[i].durability = dis.readInt();
                    effects[i].value = dis.readInt();
                    // Each entry holds exactly one required id and count pair.
                    effects[i].requiredIds = new int[1];
                    effects[i].requiredCounts = new short[1];
                    String[] canSell = DrawUtil.split(dis.readUTF(), ',');
                    effects[i].requiredIds[0] = Integer.parseInt(canSell[0]);
                    effects[i].requiredCounts[0] = Short.parseShort(canSell[1]);
                    String[] info = DrawUtil.split(dis.readUTF(), ',');
                    effects[i].priceHint = Integer.parseInt(info[0]);
                    effects[i].rarity = Short.parseShort(info[1]);
                }
                dis.close();
                is.close();
            }
            this.loadSortTables("/sprite.tbd");
            this.loadEnemyData("/enemy.tbd");
            this.loadEquipData("/equip.tbd");
            this.loadItemData("/item.tbd");
            this.resetBattle();
            this.backgroundImage = null;
            this.panel = null;
            this.loadSaveImages();
            this.readRecordNames("ZS_recordTitle");
        } catch (Exception e) {
            e.printStackTrace();
            DrawUtil.logError(e);
        }
    }
    
    private final void initParticles() {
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
            long frameStart = DrawUtil.clock();
            // While the canvas is hidden, nothing is updated or repainted.
            if (isShown()) {
                try {
                    if (!this.loading) {
                        // Phase 3 becomes phase 0 before the script check, so a pending caption
                        // starts in this same frame.
                        if (this.action == 3) {
                            setGamePhase((byte) 0);
                        }
                        if (this.action == 0 && this.caption != null) {
                            System.out.println("Run Script: " + this.caption);
                            if (this.scriptRunner == null) {
                                this.scriptRunner = new DataStore(this);
                            }
                            // The caption is cleared before the script runs, so each requested
                            // script starts once, even if running it sets a new caption.
                            this.currentScript = this.caption;
                            this.caption = null;
                            this.scriptRunner.runScript("/script/" + this.currentScript);
                            // The continue skips update and repaint for this frame, but the
                            // finally block still runs, so the 80 ms minimum frame length still
                            // applies.
                            continue;
                        }
                        // The flag is cleared before resuming, so one request resumes the script
                        // once; the screen states below set it again only when their transition
                        // finishes and the phase is 2.
                        if (this.action == 2 && this.exitRequested) {
                            this.exitRequested = false;
                            this.scriptRunner.resumeScript();
                        }
                    }
                    // The clock is read again after script handling, so time spent starting or
                    // resuming a script does not count toward this frame's 80 ms budget.
                    frameStart = DrawUtil.clock();
                    
                    handleMenuInput();
                    GameCanvas self = this;
                    if (Resources.isReady()) {
                        if (self.screenState == 12) {
                            boolean hasPendingAct;
                            GameCanvas game = self;
                            // hasPendingAct is true when no action is held or the mode is outside
                            // 0 to 3, so the hold is released.
                            if (self.actionTaken) {
                                // A held action is released only when the input mode matches the weapon type
                                switch (Resources.mode) {
                                    case 0:
                                        hasPendingAct = game.player.weaponType == 0;
                                        break;
                                    case 1:
                                        hasPendingAct = game.player.weaponType == 1;
                                        break;
                                    case 2:
                                        hasPendingAct = game.player.weaponType == 2;
                                        break;
                                    case 3:
                                        hasPendingAct = game.player.weaponType == 3;
                                        break;
                                    default:
                                        hasPendingAct = true;
                                        break;
                                }
                            } else {
                                hasPendingAct = true;
                            }
                            if (hasPendingAct) {
                                self.actionTaken = false;
                                // On release, stance 1 returns to stance 0 and stance 5 drops its
                                // queued attack.
                                if (self.player.stance == 1) {
                                    self.player.setStance(0);
                                } else if (self.player.stance == 5) {
                                    self.player.attackQueued = false;
                                }
                            }
                        }
                        
                        self.actionPending = false;
                        Resources.refresh();
                    }
                    
                    // Loading is checked after input is refreshed, so input is still polled while
                    // loading but nothing updates or repaints.
                    if (this.loading) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    
                    DrawUtil.flush();
                    GameCanvas game = this;
                    switch (this.screenState) {
                        case 0:
                            game.updateLogo();
                            break;
                        case 1:
                        case 2:
                            if (game.activeLayer != null) {
                                game.activeLayer.update();
                            }
                            break;
                        case 5:
                            switch (game.attackPhase) {
                                case 1:
                                    // Phases 1, 2 and 3 last 19, 30 and 16 frames: the counter
                                    // climbs to its limit, then one more frame moves to the next
                                    // phase and resets it. Phases outside 1 to 3 stay as they are.
                                    if (game.frameCounter < 18) {
                                        game.frameCounter++;
                                    } else {
                                        game.attackPhase++;
                                        game.frameCounter = 0;
                                    }
                                    break;
                                case 2:
                                    if (game.frameCounter < 29) {
                                        game.frameCounter++;
                                    } else {
                                        game.attackPhase++;
                                        game.frameCounter = 0;
                                    }
                                    break;
                                case 3:
                                    if (game.frameCounter < 15) {
                                        game.frameCounter++;
                                    } else {
                                        game.attackPhase++;
                                        game.frameCounter = 0;
                                    }
                                    break;
                            }
                            break;
                        case 9:
                            // Nothing here raises counter; this state only waits until it reaches
                            // 80, and counter is reset only when needsRedraw is set.
                            if (game.counter >= 80) {
                                if (game.needsRedraw) {
                                    if (!game.dragging) {
                                        game.screenState = 10;
                                    } else if (game.action == 2) {
                                        game.exitRequested = true;
                                    }
                                    game.counter = 0;
                                }
                                if (game.action == 2) {
                                    game.exitRequested = true;
                                }
                            }
                            break;
                        case 10:
                            game.updateScroll();
                            game.updateCamera();
                            GameCanvas canvas = game;
                            if (game.active) {
                                // Entering moves 20 px per frame toward 0; the switch to state 22
                                // waits for clipY only, and clipX clamps on its own.
                                if (canvas.clipX < -20) {
                                    canvas.clipX += 20;
                                } else {
                                    canvas.clipX = 0;
                                }
                                if (canvas.clipY > 20) {
                                    canvas.clipY -= 20;
                                } else {
                                    canvas.clipY = 0;
                                    canvas.screenState = (byte)22;
                                }
                            } else {
                                // Leaving moves 60 px per frame, e.g. clipY goes 0, 60, 120, 180,
                                // 240, 300 and then clamps to 320 on the next frame, 7 frames in
                                // all; only clipY decides when the state changes.
                                if (canvas.clipX > -260) {
                                    canvas.clipX -= 60;
                                } else {
                                    canvas.clipX = -320;
                                }
                                if (canvas.clipY < 260) {
                                    canvas.clipY += 60;
                                } else {
                                    canvas.clipY = 320;
                                    canvas.screenState = (byte)12;
                                    if (canvas.action == 2) {
                                        canvas.exitRequested = true;
                                    }
                                }
                            }
                            break;
                        case 12:
                            canvas = game;
                            if (game.enemyNear) {
                                // The panel slides 4 px per frame, so from the 56 set in
                                // updateSprites it reaches 0 in 14 frames.
                                canvas.dialogOffset -= 4;
                                if (canvas.dialogOffset <= 0) {
                                    canvas.dialogOffset = 0;
                                }
                            }
                            GameCanvas screen = canvas;
                            if (!canvas.player.dead) {
                                screen.player.update();
                                if (screen.hasSkill && screen.action == 0 && !screen.pathFound && screen.actionPending) {
                                    Player hero = screen.player;
                                    // While lockUntil is non-zero no attack starts; it is cleared
                                    // once a full second has passed since that time.
                                    if (Throttle.lockUntil == 0L) {
                                        if (hero.state == 0) {
                                            // More than 200 ms after the last attack the weapon
                                            // charges; a quicker press fires instead.
                                            if (DrawUtil.clock() - hero.lastAttack > 200L) {
                                                hero.weapons[Player.WEAPON_SLOT].charge();
                                                hero.setStance(hero.weapons[Player.WEAPON_SLOT].takeAction());
                                            } else {
                                                hero.weapons[Player.WEAPON_SLOT].fire();
                                                hero.setStance(hero.weapons[Player.WEAPON_SLOT].takeAction());
                                            }
                                        } else if (hero.stance <= 10) {
                                            hero.attackQueued = true;
                                        }
                                    } else if (DrawUtil.clock() - Throttle.lockUntil >= 1000L) {
                                        Throttle.lockUntil = 0L;
                                    }
                                }
                            }
                            canvas.updateSprites();
                            canvas.updateBattle();
                            canvas.updateEnemies();
                            game.handleInput2();
                            game.updateTiles();
                            break;
                        case 13:
                            // Camera pan: mode 0 moves toward the target, mode 1 runs a fixed number of steps
                            canvas = game;
                            boolean transitionDone = false;
                            if (canvas.cameraMode == 0) {
                                // Steps of -1 on both axes jump straight to the target in one
                                // frame.
                                if (canvas.cameraStepX == -1 && canvas.cameraStepY == -1) {
                                    canvas.cameraX = canvas.offsetX;
                                    canvas.cameraY = canvas.activeTowerIndex;
                                } else {
                                    // Each axis moves by its step and is clamped at the target, so
                                    // a step larger than the remaining distance never overshoots.
                                    if (canvas.cameraX < canvas.offsetX) {
                                        canvas.cameraX += canvas.cameraStepX;
                                        if (canvas.cameraX > canvas.offsetX) {
                                            canvas.cameraX = canvas.offsetX;
                                        }
                                    } else if (canvas.cameraX > canvas.offsetX) {
                                        canvas.cameraX -= canvas.cameraStepX;
                                        if (canvas.cameraX < canvas.offsetX) {
                                            canvas.cameraX = canvas.offsetX;
                                        }
                                    }
                                    if (canvas.cameraY < canvas.activeTowerIndex) {
                                        canvas.cameraY += canvas.cameraStepY;
                                        if (canvas.cameraY > canvas.activeTowerIndex) {
                                            canvas.cameraY = canvas.activeTowerIndex;
                                        }
                                    } else if (canvas.cameraY > canvas.activeTowerIndex) {
                                        canvas.cameraY -= canvas.cameraStepY;
                                        if (canvas.cameraY < canvas.activeTowerIndex) {
                                            canvas.cameraY = canvas.activeTowerIndex;
                                        }
                                    }
                                }
                                if (canvas.cameraX == canvas.offsetX && canvas.cameraY == canvas.activeTowerIndex) {
                                    transitionDone = true;
                                }
                            } else if (canvas.cameraMode == 1) {
                                // Mode 1 has no target: mapWidthPx counts steps up to funds, e.g.
                                // funds 10 with steps 8 and 0 moves the camera 80 px right over 10
                                // frames.
                                if (canvas.mapWidthPx < canvas.funds) {
                                    canvas.mapWidthPx++;
                                    canvas.cameraX += canvas.cameraStepX;
                                    canvas.cameraY += canvas.cameraStepY;
                                } else {
                                    transitionDone = true;
                                }
                            }
                            canvas.map.setViewport(canvas.cameraX, canvas.cameraY);
                            canvas.updateCamera();
                            // Resources.commit runs once, when the pan finishes, before play
                            // returns to state 12.
                            if (transitionDone) {
                                Resources.commit();
                                canvas.screenState = (byte)12;
                                if (canvas.action == 2) {
                                    canvas.exitRequested = true;
                                }
                            }
                            game.updateTiles();
                            break;
                        case 14:
                            game.updateCamera();
                            game.updateTiles();
                            break;
                        case 15:
                        case 27:
                            if (game.tooltip != null) {
                                game.tooltip.update();
                            }
                            break;
                        case 17:
                            game.updateEffect();
                            break;
                        case 18:
                            if (game.active2 && game.tooltip != null) {
                                game.tooltip.update();
                            }
                            break;
                        case 19:
                            game.updateFade();
                            break;
                        case 20:
                            game.updateMovement();
                            break;
                        case 22:
                            if (game.active && game.gridY == 0) {
                                // pageHeight counts up to colOffset, then gridY is set to 1 so
                                // this runs only once per reset.
                                if (game.pageHeight < game.colOffset) {
                                    game.pageHeight += 1;
                                } else {
                                    game.gridY = 1;
                                    game.pageHeight = 0;
                                }
                            }
                            break;
                        case 23:
                            // The cap at 10 keeps the byte counter from growing without bound.
                            if (game.anyKeyTimer < 10) {
                                game.anyKeyTimer += 1;
                            }
                            break;
                        case 24:
                            game.updateTransition();
                            break;
                        case 25:
                            if (game.tooltip != null) {
                                game.tooltip.update();
                            }
                            break;
                        case 26:
                            if (game.tooltip != null) {
                                game.tooltip.update();
                            }
                            break;
                    }
                    
                    // The map ticks in every screen state once it is loaded, not only during play.
                    if (game.map != null) {
                        game.map.tick();
                    }
                    
                    game.updateTextAnimation();
                    game.updateSway();
                    game.updateCooldowns();
                    repaint();
                    // serviceRepaints blocks until painting ends, so paint time counts toward the
                    // 80 ms frame length.
                    serviceRepaints();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // Keep each frame at least 80 ms long
                    long elapsed;
                    if ((elapsed = DrawUtil.clock() - frameStart) < 80L) {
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

    private void updateEffect() {
        if (currentMessage != null) {
            currentMessage.update();
        }
        
        // A duration of 0 means the current message is never timed out here and the screen stays
        // in this state.
        if (this.effectDuration > 0L) {
            // Each call adds 80, the minimum frame length, so the duration counts in frames of 80
            // ms, e.g. a delay of 800 lasts 10 calls even when frames run longer.
            this.effectElapsed += 80L;
            if (this.effectElapsed >= this.effectDuration) {
                this.currentMessage = null;
                this.effectElapsed = 0L;
                if (this.messageQueue.isEmpty()) {
                    this.effectDuration = 0L;
                    this.screenState = this.lastScreenState;
                    if (this.action == 2) {
                        this.exitRequested = true;
                    }
                } else {
                    // messageQueue, messageModes and messageDelays are parallel queues: each entry
                    // must be added to all three, in the same order, or modes and delays pair with
                    // the wrong message.
                    this.currentMessage = (MessagePanel)this.messageQueue.firstElement();
                    this.messageQueue.removeElementAt(0);
                    this.effectState = ((Byte)this.messageModes.firstElement()).byteValue();
                    this.messageModes.removeElementAt(0);
                    this.effectDuration = ((Integer)this.messageDelays.firstElement()).intValue();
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
            musicPlayer.clear();
            musicPlayer = null;
        }
    }
    
    private void resetBattle() {
        // Both cooldown rows are cleared for all three slots.
        for (int i = 0; i < 3; ++i) {
            this.cooldowns[0][i] = 0;
            this.cooldowns[1][i] = 0;
        }
        this.hasSkill = false;
        this.busy3 = false;
        this.enemyNear = false;
        this.eventQueue = new Vector();
    }

    private void createPlayer(int x, int y) {
        this.player = null;
        this.player = new Player(x, y);
        this.player.init();
        this.addSprite(this.player);
    }

    private void loadStage(String stageFile) {
        try {
            InputStream is = getClass().getResourceAsStream("/stage/" + stageFile);
            byte[] compressed = DrawUtil.readAll(is);
            // Stage files are stored compressed and must be unpacked before their ints can be
            // read.
            byte[] data = Unpacker.decompress(compressed);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bais);
            this.scrollOffset2 = stream.readInt();
            this.cursorX = stream.readInt();
            // The first two ints are the grid dimensions, and width times height color entries
            // follow; if either dimension is 0 the array is empty and no entries are read.
            this.minimapData = new int[this.scrollOffset2 * this.cursorX];
            for (int i = 0; i < this.minimapData.length; i++) {
                this.minimapData[i] = stream.readInt();
                // Keep the RGB part and give every entry the same translucent alpha
                this.minimapData[i] = (0x90000000) | (this.minimapData[i] & 0xFFFFFF);
            }
            stream.close();
            bais.close();
            is.close();
        } catch (Exception e) {
            DrawUtil.logError(e);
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
        this.messageTimer = (byte)1;
        this.fadeTicks = 0;
        this.messageScroll = 0;
        // A fresh String is stored rather than the caller's reference.
        this.currentText = new String(text);
    }

    public final void setGamePhase(byte phase) {
        this.action = phase;
    }

    public final byte getGamePhase() {
        return this.action;
    }
    
    private void updateLogo() {
        // The logo state lasts 50 ticks, at least 4 s at 80 ms per frame; the image loads at tick
        // 30 and is released when moving to state 4. If loading fails the image stays null.
        if (this.bindValue < 50) {
            ++this.bindValue;
            if (this.bindValue == 30) {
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
            this.bindValue = 0;
        }
    }

    private void updateCooldowns() {
        for (int i = 0; i < 3; ++i) {
            // Row 0 rises by 10 while below -7, e.g. -27, -17, -7, then it is set to 3; from then
            // on each call lowers row 1 by one, never below 0.
            if (this.cooldowns[0][i] < -7) {
                this.cooldowns[0][i] += 10;
            } else {
                this.cooldowns[0][i] = 3;
                if (this.cooldowns[1][i] > 0) {
                    --this.cooldowns[1][i];
                }
            }
        }
    }

    private void updateSway() {
        // cursorY counts up to 20 before pageWidth starts growing, and pageWidth then stays at
        // most 2.
        if (this.cursorY < 20) {
            ++this.cursorY;
        } else {
            this.pageWidth += 2;
            if (this.pageWidth > 2) {
                this.pageWidth = 2;
            }
        }
        if (this.actionTaken) {
            this.liftTimer = 0;
        } else {
            // After more than 10 frames with no action held, pageWidth drops by 10 per frame down
            // to a floor of -cursorIndex - 3; liftTimer stays capped at 10.
            ++this.liftTimer;
            if (this.liftTimer > 10) {
                this.liftTimer = 10;
                this.pageWidth -= 10;
                if (this.pageWidth < - this.cursorIndex - 3) {
                    this.pageWidth = - this.cursorIndex - 3;
                }
            }
        }
    }

    final boolean isInView(Actor sprite) {
        // Uses the same 320 by 240 view that updateSprites uses to decide visibility.
        return sprite.inRect(this.cameraX, this.cameraY, 320, 240);
    }

    private void updateSprites() {
        // All five lists are rebuilt from activeTasks on every call, so they only hold this
        // frame's visible sprites.
        this.effectList.removeAllElements();
        this.actorList.removeAllElements();
        this.delayedSprites.removeAllElements();
        this.eventList.removeAllElements();
        this.dialogList.removeAllElements();
        // The index advances only when nothing is removed, because removeElementAt shifts the next
        // element into slot i.
        for (int i = 0; i < this.activeTasks.size();) {
            Actor sprite;
            if ((sprite = (Actor) this.activeTasks.elementAt(i)) == null) {
                ++i;
                continue;
            }
            // A removed sprite leaves the list only when its targetId is not -1; removed sprites
            // with targetId -1 stay and are still processed.
            if (sprite.removed && sprite.targetId != -1) {
                this.activeTasks.removeElementAt(i);
                continue;
            }
            if (sprite.kind != 0) {
                sprite.tick();
            }
            
            // Kind 10 counts as visible wherever it is, so it is always sorted into the on-screen
            // lists.
            if (sprite.inRect(this.cameraX, this.cameraY, 320, 240) || sprite.kind == 10) {
                this.effectList.addElement(sprite);
                // A sprite with a positive delay goes only into delayedSprites and skips its
                // kind-specific list this frame.
                if (sprite.delay > 0) {
                    this.delayedSprites.addElement(sprite);
                } else {
                    switch (sprite.kind) {
                        case 9:
                            this.actorList.addElement(sprite);
                            break;
                        case 10:
                            this.enemyPower = ((Command)sprite).power;
                            if (this.enemyPower > 0) {
                                this.enemyDamage = ((Command)sprite).damage;
                                this.enemyName = ((Command)sprite).target.name;
                                if (!sprite.hidden) {
                                    this.enemyNear = true;
                                }
                                this.dialogOffset = 56;
                            }
                            this.actorList.addElement(sprite);
                            break;
                        case 11:
                            this.dialogList.addElement(sprite);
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
                        if (sprite.hidden && DataStore.findStageInfo(eventKeys[0]).id != 2031) {
                            ((Command)sprite).execute();
                        }
                        break;
                    case 10:
                        this.enemyNear = false;
                        if (((Command)sprite).enabled) {
                            sprite.tick();
                            this.actorList.addElement(sprite);
                        }
                        break;
                    case 11:
                        sprite.removed = true;
                        break;
                    case 12:
                        ((Monster2)sprite).flagged = false;
                        break;
                }
            }
            ++i;
        }
    }

}
