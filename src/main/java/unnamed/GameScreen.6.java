package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One canvas drives every screen through the state byte. processKeys dispatches input for the
 * current state.
 */
public final class GameScreen extends FullCanvas implements GameListener, Runnable {
    public static GameScreen instance;
    private final Font font = Resources.defaultFont;
    private final int fontHeight = font.getHeight();
    private byte state;
    private byte prevState;
    private byte menuIndex;
    private static MusicPlayer musicPlayer;
    private String coverMusicPath = "/cover.mid";
    byte volumeIndex;
    /**
     * Indices 0..4, where 0 means off.
     */
    private final byte[] volumeLevels = {
        0, 25, 50, 75, 100
    };
    private final String[] volumeOptions = {
        "音量设置", "开", "关"
    };
    private TextBox dialog;
    private int dialogIndex;
    private final String[] saveSlotNames = {
        "自动存档", "玩家存档", "玩家存档"
    };
    private String[] saveSlotInfo = {
        "", "", ""
    };
    /**
     * The value -1 marks an empty slot. Otherwise it holds the role type saved there. Index i
     * lines up with saveSlotNames, saveSlotInfo and saveRecordNames.
     */
    private int[] cursorSlots = {
        -1, -1, -1
    };
    private String[] saveRecordNames = {
        "zsdhhAuto", "zsdhh0", "zsdhh1"
    };
    private Image backImage;
    private Image frameImage;
    private boolean paused;
    private int loadingProgress;
    private int counter;
    private int cursorY;
    private boolean isBossFight;
    byte mode;
    private int scrollX2;
    private int scrollY2;
    private int pageIndex2;
    private int animTick2;
    private long lastFrameTime;
    private String[] pageTexts;
    private int cursorPos = 0;
    private int pageIndex = 0;
    private int cursorX;
    private TextBox captionBox;
    private Image captionImage;
    private Actor focusActor;
    private String currentTitle;
    private int actionX;
    private int actionY;
    private int actionTimer;
    private byte bgmTrack;
    private int groupIndex;
    private int badgeTimer;
    private int rewardIndex;
    private int actionCursor;
    private int cameraX;
    private int shopMode;
    private boolean cursorVisible;
    private TextBox overlay;
    private int rewardCount;
    private final int panelWidth;
    private final int screenHeight;
    private int menuWidth;
    private Vector activeEnemies = new Vector(20, 5);
    private int chapter;
    public Player player;
    public boolean autoMoving;
    private boolean battleMode;
    private boolean dialogOpen;
    private boolean busy;
    private boolean cutscene;
    private boolean hasSaveFile;
    public boolean exitRequested;
    /**
     * Index 1 is the key the chapter is read from on load.
     */
    static final String[] eventKeys = {
        "event", "stageID"
    };
    private boolean isIntro;
    private byte lastState;
    private boolean isHidden;
    private boolean confirmLink;
    private boolean confirmExit;
    private int animFrame;
    private int animTick;
    private int[][] actorTargets;
    private int menuAnim;
    private int animState;
    private byte comboCount;
    private int cgStep;
    private ActionScript cgSprite;
    private ActionScript mapCache;
    private Image cgImage;
    private Image cgImage2;
    private static boolean debugMode;

    private void processKeys() {
        if(!Resources.hasKeyInput()) {
            return;
        }
        // While hidden, only key 10 is handled. It restores lastState unless that is -1, and
        // restarts the cover music except in states 0 and 4.
        if(isHidden) {
            if(Resources.isKeyDown(10, true)) {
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
                if(Resources.isKeyDown(10, true)) {
                    dialog = null;
                    state = prevState;
                }
                break;

            case 3:
                if(Resources.isKeyDown(2, true)) {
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
                        musicPlayer.start();
                        break;
                    }
                    break;
                }
                if(Resources.isKeyDown(3, true)) {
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
                        musicPlayer.start();
                        break;
                    }
                    break;
                }
                if(Resources.isKeyDown(10, true))
                    state = prevState;
                break;

            case 4:
                if(Resources.isKeyDown(10, true)) {
                    // Key 10 starts with music off. Select turns it on at 50 if it was off,
                    // otherwise it keeps the chosen level.
                    volumeIndex = 0;
                    showMenu();
                } else if(Resources.isSelectPressed()) {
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
                switch(animState) {
                default:
                    break;

                case 0:
                    if(Resources.hasKeyInput()) {
                        animState++;
                        menuAnim = 4;
                    }
                    break;

                case 4:
                    // The exit prompt takes priority over the link prompt, and both block menu
                    // movement.
                    if(confirmExit) {
                        if(Resources.isKeyDown(9, true))
                            exitGame();
                        else
                        if(Resources.isKeyDown(10, true))
                            confirmExit = false;
                        break;
                    }
                    if(confirmLink) {
                        if(Resources.isKeyDown(9, true)) {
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
                        if(Resources.isKeyDown(10, true)) {
                            confirmLink = false;
                            break;
                        }
                        break;
                    }
                    // menuIndex wraps within 0..6. Up sets menuAnim to index*5 (index 3 gives 15),
                    // while Down changes it only when wrapping to 0.
                    if(Resources.isUpPressed()) {
                        menuIndex--;
                        if(menuIndex < 0)
                            menuIndex = 6;
                        menuAnim = menuIndex * 5;
                        break;
                    }
                    if(Resources.isDownPressed()) {
                        menuIndex++;
                        if(menuIndex > 6) {
                            menuIndex = 0;
                            menuAnim = 0;
                        }
                        break;
                    }
                    if(!Resources.isSelectPressed())
                        break;
                    switch(menuIndex) {
                    case 0:
                        // new game
                        RecordStore2.clear();
                        loadingProgress = 0;
                        startLoading();
                        hasSaveFile = true;
                        loadGameData();
                        initStage(0, 1);
                        actorTargets = null;
                        actorTargets = new int[15][3];
                        setTitle("start.s", false);
                        break;

                    case 1:
                        loadRecordTitles("ZS_recordTitle");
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
                        dialog = new TextBox(" \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 取消：右软键\n攻击：数字键5\n\n技能及物品快捷键：1、3、7、9\n开启小地图：0\n切换攻击组合：*键\n切换技能页：#键", panelWidth - 20, screenHeight - 40, font.getHeight() / 10, font.getHeight(), font);
                        prevState = state;
                        state = 1;
                        break;

                    case 4:
                        dialog = new TextBox("\n发行商：示例发行\n开发商:示例游戏工作室。\n客服电话：000-00000000\n客服Email:support@studio.example\n", panelWidth - 20, screenHeight - 40, font.getHeight() / 10, font.getHeight(), font);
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
                if(cgStep == 6 && Resources.hasKeyInput()) {
                    prevState = state;
                    cgStep++;
                    cgImage2 = null;
                    cgSprite.frames = null;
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
                if(Resources.isSelectPressed()) {
                    // An empty slot (-1) ignores select. The record key is "ZS" plus the slot
                    // name, e.g. slot 1 reads "ZSzsdhh0".
                    if(cursorSlots[dialogIndex] != -1) {
                        startLoading();
                        loadGameData();
                        loadRecord((new StringBuffer()).append("ZS").append(saveRecordNames[dialogIndex]).toString());
                        IntValue intValue = RecordStore2.get(eventKeys[1]);
                        chapter = intValue.value;
                        // Chapter 0 restarts from "start.s" and restores roleType from the slot.
                        // Any other chapter loads "<chapter>.s", e.g. 3 gives "3.s".
                        if(chapter == 0) {
                            setTitle("start.s", false);
                            RecordStore2.put("roleType", new IntValue(cursorSlots[dialogIndex]));
                            break;
                        }
                        setTitle((new StringBuffer()).append(chapter).append(".s").toString(), true);
                        break;
                    }
                    break;
                }
                if(Resources.isKeyDown(10, true)) {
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
                if(Resources.isSelectPressed()) {
                    // Storing roleType makes the slot non-empty for the load list. The title
                    // record is written before the slot's own record.
                    cursorSlots[dialogIndex] = Player.roleType;
                    saveSlotInfo[dialogIndex] = currentTitle;
                    saveRecordTitles("ZS_recordTitle");
                    saveRecord((new StringBuffer()).append("ZS").append(saveRecordNames[dialogIndex]).toString());
                    state = 12;
                    enqueueScript("保存成功");
                    break;
                }
                if(Resources.isKeyDown(10, true)) {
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
                    final TextBox overlayMessage = captionBox;
                    if(Resources.isUpPressed()) {
                        captionBox.finished = false;
                        // Up moves back by backStep and clamps at 0, where atTop is set. It does
                        // nothing once atTop is already true.
                        if(!overlayMessage.atTop) {
                            if(overlayMessage.topLine > 0)
                                overlayMessage.topLine -= overlayMessage.backStep;
                            if(overlayMessage.topLine <= 0) {
                                overlayMessage.topLine = 0;
                                overlayMessage.atTop = true;
                            } else {
                                overlayMessage.atTop = false;
                            }
                        }
                    } else
                    if(Resources.isDownPressed() || Resources.isFireDown(true)) {
                        captionBox.finished = false;
                        // Down or fire advances one page while lines remain. With none left, the
                        // caption is finished.
                        if(overlayMessage.topLine + overlayMessage.linesPerPage < overlayMessage.lines.size()) {
                            overlayMessage.topLine += overlayMessage.linesPerPage;
                            if(overlayMessage.topLine <= 0)
                                overlayMessage.atTop = true;
                            else
                                overlayMessage.atTop = false;
                        } else {
                            overlayMessage.finished = true;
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
                updateState15();
                break;

            case 17:
                updateState17();
                break;

            case 18:
                updateSystemMenu();
                break;

            case 21:
                if(Resources.hasKeyInput()) {
                    isBossFight = false;
                    state = 12;
                }
                break;

            case 22:
                updateState22();
                break;

            case 23:
                // Keys are ignored until comboCount reaches 10.
                if(Resources.hasKeyInput() && comboCount >= 10) {
                    comboCount = 0;
                    this.releaseResources();
                    loadStartImages();
                }
                break;

            case 24:
                // pageIndex can reach pageTexts.length, one past the last page.
                if(Resources.isFireDown(true) && pageIndex < pageTexts.length) {
                    pageIndex++;
                    cursorPos = 0;
                }
                break;

            case 25:
                updateState25();
                break;

            case 26:
                updateState26();
                break;

            case 27:
                updateState27();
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
        if(player.moveState == 0) {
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
                // Skills are paged by badgeTimer (0 or 1). Slot = key offset + page*4, e.g. page 1
                // with the third key gives slot 6.
                if(Resources.isKeyDown(12, true))
                    useSkillSlot(0 + (badgeTimer << 2));
                else
                if(Resources.isKeyDown(14, true))
                    useSkillSlot(1 + (badgeTimer << 2));
                else
                if(Resources.isKeyDown(18, true))
                    useSkillSlot(2 + (badgeTimer << 2));
                else
                if(Resources.isKeyDown(20, true))
                    useSkillSlot(3 + (badgeTimer << 2));
            }
        }
        // Both toggles flip between 0 and 1. Only one can change per call because of the else-if.
        if(Resources.isKeyDown(22, true)) {
            Player.comboSet++;
            if(Player.comboSet > 1)
                Player.comboSet = 0;
        } else
        if(Resources.isKeyDown(21, true)) {
            badgeTimer++;
            if(badgeTimer > 1)
                badgeTimer = 0;
        }
        if(Resources.isFireDown(true)) {
            dialogOpen = true;
            cutscene = false;
            if(player.moveState == 0) {
                Actor npc = null;
                // The first actor in activeEnemies order that is kind 6, 7 or 8, not disabled and
                // in talk range wins.
                for(int i = 0; i < activeEnemies.size(); i++) {
                    Actor actor = (Actor)activeEnemies.elementAt(i);
                    if((actor.kind == 7 || actor.kind == 6 || actor.kind == 8) && !actor.disabled && player.canTalkTo(actor)) {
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
                    Actor target = focusActor;
                    int dx = focusActor.posX - player.posX;
                    int dy = focusActor.posY - player.posY;
                    // Vertical wins only when |dy| is strictly greater, so ties face sideways. An
                    // actor 10 below and 3 across (dy=10, dx=3) gets direction 0, the code Up
                    // gives the player, so it faces back up at the player.
                    target.setDirection(Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? 0 : 1) : (dx > 0 ? 2 : 3));
                } else {
                    focusActor = null;
                }
            }
        }
        // These keys are exclusive, checked in order. Opening the system menu also resets bgmTrack
        // and drops the overlay. Key 10 works only in debug mode.
        if(Resources.isKeyDown(11, true)) {
            isBossFight = !isBossFight;
        } else
        if(Resources.isKeyDown(9, true)) {
            state = 18;
            bgmTrack = 0;
            overlay = null;
        } else
        if(Resources.isKeyDown(10, true) && debugMode) {
            prevState = state;
            state = 27;
        }
    }
}
