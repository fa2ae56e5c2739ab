package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 320x240 canvas driven by the byte screenState. lastScreenState decides which screen
 * is redrawn underneath an overlay state.
 */
public final class GameCanvas extends FullCanvas implements Callback, Runnable {
    
    public static GameCanvas instance;
    private Thread gameThread;
    private final Font font = ScreenUtil.font;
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
    private String coverMusicPath = "/cover.mid";
    private byte volumeIndex;
    /**
     * Indexed by volumeIndex, so volumeIndex must stay in 0..4.
     */
    private final byte[] volumeLevels = {0, 25, 50, 75, 100};
    private MessagePanel activeLayer;
    private int selectedIndex;
    private final String[] saveSlotNames = {"自动存档", "玩家存档", "玩家存档"};
    private String[] archiveNames = {"", "", ""};
    /**
     * -1 means the slot holds no save.
     */
    private int[] archiveSlots = {-1, -1, -1};
    private Image panelImage;
    private Image iconImage;
    private int counter;
    private Level map;
    private int cameraY;
    private int cursorX;
    private int scrollOffset2;
    private int cameraStepX;
    private int offsetX;
    private int activeTowerIndex;
    private int cameraX2;
    private int mapWidthPx;
    private Actor[] actors;
    private MessagePanel[] sideSprites = new MessagePanel[3];
    private Vector mapScripts = new Vector<>(5);
    private Image nameImage;
    private static String picPath = "/pic/";
    private static String actionPath = "/action/";
    public static Image cachedImageA;
    public static Image cachedImageB;
    public static Image baojiImage;
    public static Board attackAnim;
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
    private String itemName;
    private MessagePanel tooltip;
    private final int originX;
    private final int originY;
    private Vector items;
    private int extraIndex;
    private Vector activeTasks = new Vector<>(100, 20);
    private Vector effectList = new Vector<>(20, 5);
    public Vector actorList = new Vector<>(10, 2);
    private Vector delayedSprites = new Vector<>(5, 1);
    private Vector dialogList = new Vector<>(10, 5);
    public Player player;
    public static Board expressionPanel;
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
    private boolean loading;
    private Image heroImage;
    private Thread loadingThread;
    private boolean busy;
    private boolean showWebLink;
    private boolean showHelp;
    private Image logoImage;
    private final int emptyLabelWidth = font.stringWidth("暂无存档");
    private int randomIndex;
    private int[] gradientColors;
    private boolean loadingAbort;
    private long flashTimer;
    private Image tempImage;
    private Image frameImage;
    private Image cursorImage;
    private Image particleImage;
    private Image particleImage2;
    private Image glowImage;
    private Image itemIcons;
    private Image accessoryIcons;
    private Image taskIcon;
    private int[][] actorEvents;
    private int animFrame;
    private int attackPhase;
    private byte anyKeyTimer;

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
        if (loading) {
            ScreenUtil.clear(gfx, 0);
            ScreenUtil.beginPaint(gfx);
            Tools.drawCenteredText(gfx, "暂停", 320, 120, -1, font);
            drawLogo(gfx);
            return;
        }
        ScreenUtil.beginPaint(gfx);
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
                Tools.drawBox(gfx, originX, originY, 176, 208, true, 0);
                drawLogo(gfx);
                activeLayer.draw(gfx, originX + 10, originY + 20);
                break;
            case 3:
                if (lastScreenState == 5) {
                    gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                drawHud(gfx);
                break;
            case 4:
                ScreenUtil.clear(gfx, 0);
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
                    switch (attackPhase) {
                        case 0:
                            if ((Tools.tick & 15) < 6) {
                                Tools.drawCenteredText(gfx, "按任意键继续", 320, 210, -1, font);
                            }
                            panel.drawAnimation(gfx, 0, Tools.tick, 160, 60);
                            break;
                        case 1:
                            panel.drawAnimation(gfx, 0, Tools.tick, 160, 60 - frameCounter * 10);
                            break;
                        case 2:
                            gfx.drawImage(heroImage, 160, 10, Graphics.TOP | Graphics.HCENTER);
                            panel.drawFrame(gfx, panel.actions[2].frames[frameCounter], 160, 110, false);
                            break;
                        case 3:
                            gfx.drawImage(heroImage, 160, 10, Graphics.TOP | Graphics.HCENTER);
                            panel.drawModule(gfx, 27, 160, 110);
                            panel.drawFrame(gfx, panel.actions[3].frames[frameCounter], 160, 110, false);
                            break;
                        case 4:
                            gfx.drawImage(heroImage, 160, 10, Graphics.TOP | Graphics.HCENTER);
                            // Marker y follows the selected entry in 21-pixel rows: levelIndex 2
                            // gives 152.
                            panel.drawAnimation(gfx, 4, Tools.tick, 160, 120 + levelIndex * 21 - 10);
                            // advance the frame until it reaches the last one of the selected entry
                            panel.drawFrame(gfx, panel.actions[5].frames[animFrame < (levelIndex + 1) * 5 - 1 ? animFrame++ : (levelIndex + 1) * 5 - 1], 160, 110, false);
                            break;
                        default:
                            break;
                    }
                }
                drawFreeMemory(gfx);
                Tools.drawBorder(gfx, 320, 240);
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
                Tools.drawGradient(gfx, gradientColors, boxX, boxY, 170, 170, 0, true);
                Tools.drawGradient(gfx, gradientColors, boxX, boxY + 170, 170, 30, 0, true);
                Tools.drawBorder(gfx, 320, 240);
                Tools.drawBox(gfx, boxX, boxY, 170, 200, false, 0);
                int textX = originX + 33;
                // Centres text in a 16-pixel line: a 12-pixel font gives 2. If the font is taller
                // than 16 the offset goes negative, and >> rounds down, so -3 gives -2.
                int textOffset = 16 - fontHeight >> 1;

                for (int slot = 0; slot < saveSlotNames.length; ++slot) {
                    // Each save slot takes a 58-pixel row. The selected one gets a 154x64
                    // highlight box.
                    int rowY = originY + 17 + slot * 58 + textOffset;
                    if (slot == selectedIndex) {
                        Tools.drawBox(gfx, boxX + 8, rowY - 4, 154, 64, false, 0);
                    }

                    // Slot 0, the automatic save, is drawn red. Player slots are drawn white.
                    Tools.drawLabel(gfx, saveSlotNames[slot], textX + 10, rowY, slot == 0 ? 0xff0000 : -1, 0);
                    // -1 in archiveSlots marks an empty slot, which shows the precomputed
                    // placeholder label instead of a save point.
                    if (archiveSlots[slot] != -1) {
                        Tools.drawLabel(gfx, "存档点：", textX + (138 - font.stringWidth(saveSlotNames[slot]) >> 1), rowY + 16, 0x00ff00, -1);
                        Tools.drawLabel(gfx, archiveNames[slot], textX + (138 - font.stringWidth(saveSlotNames[slot]) >> 1), rowY + 32, 0xffff00, -1);
                    } else {
                        Tools.drawLabel(gfx, "暂无存档", textX + (138 - emptyLabelWidth >> 1), rowY + 16, 0x00ff00, -1);
                    }
                }
                drawLogo(gfx);
                break;
            case 9:
                ScreenUtil.clear(gfx, 0);
                gfx.setColor(-1);
                // Characters per wrapped line is the screen width in CJK glyphs minus one: a
                // 16-pixel glyph gives 19.
                Tools.drawWrappedText(gfx, loadingTips[randomIndex], 320, 240, 320 / chineseCharWidth - 1, 40, -1, font);
                gfx.drawString("载入中...", 320 - font.stringWidth("加载中") - 10 >> 1, 150, 0);
                drawClipped(gfx, panelImage, 320 - panelImage.getWidth() >> 1, 190, 0, 0, panelImage.getWidth(), panelImage.getHeight());
                // Multiplying before dividing keeps small progress visible. With counter 1 and a
                // 200-pixel bar this is 2 pixels, where dividing first would give 0. Counter 80
                // fills the whole bar.
                drawClipped(gfx, iconImage, 320 - iconImage.getWidth() >> 1, 193, 0, 0, counter * iconImage.getWidth() / 80, iconImage.getHeight());
                break;
            case 10:
                drawGame(gfx);
                drawGameOverlay(gfx);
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
                    drawPage(gfx);
                } else if (screenState == 15) {
                    drawMainPanel(gfx);
                } else if (screenState == 14) {
                    drawPlayer(gfx);
                } else if (screenState == 17) {
                    // States 17 and 19 keep the panel they were opened from visible underneath.
                    // Only 17 adds a dialog over it.
                    if (lastScreenState == 18) {
                        drawPage(gfx);
                    } else if (lastScreenState == 15) {
                        drawMainPanel(gfx);
                    } else if (lastScreenState == 25) {
                        drawPanel(gfx);
                    } else if (lastScreenState == 26) {
                        drawBuyPanel(gfx);
                    } else if (lastScreenState == 27) {
                        drawShop(gfx);
                    }
                    drawDialog(gfx);
                } else if (screenState == 22) {
                    drawExtra(gfx);
                } else if (screenState == 19) {
                    if (lastScreenState == 18) {
                        drawPage(gfx);
                    } else if (lastScreenState == 15) {
                        drawMainPanel(gfx);
                    } else if (lastScreenState == 25) {
                        drawPanel(gfx);
                    } else if (lastScreenState == 26) {
                        drawBuyPanel(gfx);
                    }
                } else if (screenState == 25) {
                    drawPanel(gfx);
                } else if (screenState == 26) {
                    drawBuyPanel(gfx);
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
                if (tempImage != null) {
                    gfx.drawImage(tempImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
                }
                // The prompt appears only once anyKeyTimer has reached 10.
                if (anyKeyTimer >= 10) {
                    Tools.drawCenteredText(gfx, "任意键继续", 320, 200, -1, font);
                }
                break;
            case 24:
                drawBackground(gfx);
                break;
            default:
                break;
        }

        drawFreeMemory(gfx);
        Tools.drawBorder(gfx, 320, 240);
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
            attackPhase = 4;
        } else {
            attackPhase = 0;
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
        heroImage = Tools.loadImage(actionPath + "zhanshen.p");
        if (panelImage == null) {
            panelImage = Tools.loadImage(picPath + "loading01.p");
            iconImage = Tools.loadImage(picPath + "loading02.p");
        }
        if (panel == null) {
            Image[] images = new Image[4];
            images[0] = Tools.loadImage(actionPath + "ui-kaishi-00.p");
            images[1] = Tools.loadImage(actionPath + "ui-kaishi-01.p");
            images[2] = Tools.loadImage(actionPath + "ui-kaishi-02.p");
            images[3] = Tools.loadImage(actionPath + "qq.p");
            panel = Board.load(actionPath + "ui-kaishi.n", images);
        }
        if (background == null) {
            background = Tools.loadImage(picPath + "menu_music.p");
            bgImage = Tools.loadImage(picPath + "menu_music_bg.p");
        }
        if (buttonImages == null) {
            buttonImages = new Image[2];

            for (int index = 0; index < 2; ++index) {
                buttonImages[index] = Tools.loadImage(picPath + "arrow_" + index + ".p");
            }
        }

        levelIndex = 0;
        // The state changes only after every menu asset above has been requested, so the first
        // state-5 paint finds panel and heroImage set.
        screenState = 5;
    }

    private void loadSaveImages() {
        frameCounter = 0;
        levelIndex = 0;
        // shopBackground guards this whole group, including the side sprites. releaseResources
        // never clears it, so the group loads once for the canvas's life.
        if (shopBackground == null) {
            shopBackground = Tools.loadImage(picPath + "qiehuan.p");
            shopOverlay = Tools.loadImage(picPath + "qiehuan1.p");

            for (int i = 0; i < 3; ++i) {
                sideSprites[i] = new MessagePanel("", 240, 1, font, font.getHeight() + 2);
            }

            cursorImage2 = Tools.loadImage(picPath + "liangkuang1.p");
            selectImage = Tools.loadImage(picPath + "liangkuang2.p");
            slotImage = Tools.loadImage(picPath + "liangkuang3.p");
            markImage = Tools.loadImage(picPath + "jiahao.p");
        }
        // coinImage guards this group. releaseResources nulls all of it, so the next call reloads
        // every image here.
        if (coinImage == null) {
            coinImage = Tools.loadImage(picPath + "mission.p");
            bgImage2 = Tools.loadImage(picPath + "ui_touxiang_1.p");
            hpBar = Tools.loadImage(picPath + "ui_touxiang_2.p");
            mpBar = Tools.loadImage(picPath + "ui_touxiang_3.p");
            expBar = Tools.loadImage(picPath + "ui_touxiang_4.p");
            particleImage = Tools.loadImage(picPath + "bao.p");
            particleImage2 = Tools.loadImage(picPath + "yingzi0.p");
            cursorImage = Tools.loadImage(picPath + "qian.p");
            glowImage = Tools.loadImage(picPath + "jinengkuang.p");
            itemIcons = Tools.loadImage(picPath + "baoshi.p");
            accessoryIcons = Tools.loadImage(picPath + "baoshi0.p");
            taskIcon = Tools.loadImage(picPath + "renwu.p");
            if (digitRenderer == null) {
                Image[] images = new Image[5];
                images[0] = ScreenUtil.loadImage(actionPath + "ui_menu1.p");
                images[1] = ScreenUtil.loadImage(actionPath + "ui_menu1_1.p");
                images[2] = ScreenUtil.loadImage(actionPath + "ui_menu1_2.p");
                images[3] = ScreenUtil.loadImage(actionPath + "ui_menu1_3.p");
                images[4] = ScreenUtil.loadImage(actionPath + "ui_menu1_4.p");
                digitRenderer = Board.load(actionPath + "ui_menu1.n", images);
            }
        }

        if (comboImage == null) {
            comboImage = Tools.loadImage(picPath + "lianji.p");
        }

        if (countDigitsImage == null) {
            countDigitsImage = Tools.loadImage(picPath + "ui_shuzi2.p");
        }

        // Static, so the three digit images (ui_3 to ui_5) are shared by every instance and
        // survive until releaseResources.
        if (digitImages == null) {
            digitImages = new Image[3];

            for (int index = 0; index < digitImages.length; ++index) {
                digitImages[index] = Tools.loadImage(picPath + "ui_" + (index + 3) + ".p");
            }
        }

        if (equipImage == null) {
            equipImage = Tools.loadImage(picPath + "zhuangbei.p");
        }

        if (frameImage == null) {
            frameImage = Tools.loadImage(picPath + "gongji01.p");
        }

        if (expressionPanel == null) {
            expressionPanel = Board.load(actionPath + "biaoqing.n", new Image[]{Tools.loadImage(actionPath + "biaoqing.p")});
        }

        // Reloaded on every call, without a null check.
        nameImage = Tools.loadImage(picPath + "name01.p");
    }

    private void releaseResources() {
        coinImage = null;
        bgImage2 = null;
        hpBar = null;
        mpBar = null;
        expBar = null;
        particleImage = null;
        particleImage2 = null;
        cursorImage = null;
        glowImage = null;
        itemIcons = null;
        accessoryIcons = null;
        taskIcon = null;
        if (digitRenderer != null) {
            digitRenderer.images = null;
            ScreenUtil.imageCache.remove(actionPath + "ui_menu.p");
            digitRenderer = null;
        }

        equipImage = null;
        nameImage = null;
        countDigitsImage = null;
        digitImages = null;
        comboImage = null;
        // Dereferences map and, below, player without a check, so this must only run while a level
        // and a player are loaded.
        map.tiles = null;
        map.tileset = null;
        map = null;
        cachedImageA = null;
        cachedImageB = null;
        baojiImage = null;
        hudImage = null;
        if (attackAnim != null) {
            attackAnim.images = null;
            attackAnim = null;
        }

        if (expressionPanel != null) {
            expressionPanel.images = null;
            expressionPanel = null;
        }
        player.dispose();

        // Actors are released before their lists are emptied. Null entries in activeTasks are
        // skipped.
        for (int index = 0; index < activeTasks.size(); ++index) {
            Actor actor;
            if ((actor = (Actor) activeTasks.elementAt(index)) != null) {
                actor.release();
            }
        }
        mapScripts.removeAllElements();
        effectList.removeAllElements();
        actorList.removeAllElements();
        delayedSprites.removeAllElements();
        dialogList.removeAllElements();
        activeTasks.removeAllElements();
        // The shared image cache is emptied last, after every field that pointed into it has been
        // cleared.
        ScreenUtil.imageCache.clear();
    }

    private void resetState() {
        // Returns to state 12. The item list is emptied only if it was ever created.
        screenState = 12;
        active2 = false;
        dialogOpen = false;
        dropPending = false;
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
            musicPlayer = new ImageCache(coverMusicPath, -1);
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
            counter = 0;
            randomIndex = Tools.random(loadingTips.length, true);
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

    
}
