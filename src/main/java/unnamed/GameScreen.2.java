package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {

	public static GameScreen gameScreen;

	private Thread gameThread;

	// 字体
	private final Font font = Keys.defaultFont;
	private final int fontHeight = font.getHeight();

	// 当前状态与上一个状态
	private byte state;
	private byte prevState;
	// 开始菜单动画
	private Sprite menu_title;
	private int diff;
	private Image page_bg;
	private byte selIndex;
	// 音乐设置图片
	private Image vec_frame;
	private Image vec_start;
	private static MusicPlayer musicPlayer;
	private String coverMusicPath = "/cover.mid";
	byte choice;
	private Panel dialog;
	// 加载画面图片
	private Image cb_frame_bg;
	private Image img_caozhuo;
	private boolean started;
	private MapView mapView;
	private int tickCount;
	private int cursorX;
	private int cursorY;
	private int viewX;
	private int viewY;
	private int offsetX;
	private int offsetY;
	private int targetX;
	private int targetY;
	private byte subState;
	private Panel[] effects = new Panel[3];
	private Image img_b;
	// 图片,动作路径
	private static String picPath = "/pic/";
	private static String ACTION_DIR = "/action/";
	private Image[] caidan_17;
	private Image img_zhuangbei;
	private Image img_shuzi;
	private Image img_lianji;
	private static Image[] effectFrames;
	private Sprite bannerSprite;
	private final int originX, originY;
	private int scrollOffset;
	public Render render;
	public static Sprite cursorSprite;
	private Image img_mission;
	// 头像
	private Image img_touxiang1, img_touxiang2, img_touxiang3, img_touxiang4;
	private Image img_liangkuang1;
	private Image img_liangkuang2;
	private Image img_liangkuang3;
	private Image img_jiahao;
	// 暴击
	private Sprite sp_bj;
	private Image img_qiehuan;
	private Image img_guangxian;
	private boolean isHidden;
	private Sprite menu_qq;
	private Image img_beijingtu;
	private int frameCount;
	private boolean confirmLink;
	private boolean confirmExit;
	/**
	 * Indexed by 32 - cgCounter during the last intro flash, running from white through greys to
	 * black.
	 */
	private final int[] flashColors = { -1, 0xA0A0A0, 0x2B2B2B, 0 };
	private int loadStep;
	private long flashTimer;
	private Image cursorImage;
	private Image img_gongji;
	private Image img_qian;
	private Image img_bao;
	private Image img_yingzi;
	private Image img_jinengkuang;
	private Image img_baoshi;
	private Image img_baoshi0;
	private Image img_renwu;
	private int[][] hpTable;
	private Particle[] particles;
	private Image img_buzhenguang;
	private Sprite lightSprite;
	Sprite daoguangSprite;
	// 菜单选项动画帧
	private int attack;
	// 开始菜单动画阶段
	private int menuPhase;
	private byte caidan_flag;
	// 开场动画
	private int cgStep;
	private int cgCounter;
	private Sprite cgSprite;
	private Image cgImage;
	private Image cgFlashImage;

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
			Keys.setup(g, 0);
			Keys.setup(g);
			Util.drawText(g, "暂停", 240, 160, -1, font);
			drawLogo(g);
			return;
		}

		Keys.setup(g);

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
				g.drawImage(page_bg, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			Util.drawFrame(g, originX, originY, 176, 208, true, 0);
			drawLogo(g);
			dialog.draw(g, originX + 10, originY + 20);
		}
			break;

		case 3:
			if (prevState == 5)
				g.drawImage(page_bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawVolumeMenu(g);
			break;

		case 4: { // 是否开启音乐
			String hint = "开启音乐？";
			Keys.setup(g, 0);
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

			g.drawImage(page_bg, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (menu_qq != null) {
				menu_qq.draw(g, 0, Util.tick, 120, 160);
			}
			int frame;
			switch (menuPhase) {
			case 0:
				// The prompt is visible on 6 of every 16 ticks.
				if ((Util.tick & 15) < 6) {
					Util.drawText(g, "按任意键继续", 240, 290, -1, font);
				}
				menu_title.draw(g, 0, Util.tick, 120, 150);
				break;

			case 1: // 标题动画显示
				// The title moves up 8 px per diff step, so diff 5 puts it at y 110.
				menu_title.draw(g, 0, Util.tick, 120, 150 - (diff << 3));
				break;

			case 2: // 选项旋转出来
				menu_title.draw(g, 1, Util.tick, 120, 160);
				// diff must stay within layer 2's frame count.
				menu_title.draw(g, menu_title.layers[2].frames[diff], 120, 160, false);
				break;

			case 3: // 闪亮
				menu_title.draw(g, 1, Util.tick, 120, 160);
				menu_title.draw(g, 27, 120, 160);
				menu_title.draw(g, menu_title.layers[3].frames[diff], 120, 160, false);
				break;

			case 4: // 选项选中状态
				menu_title.draw(g, 1, Util.tick, 120, 160);
				// Each option row is 21 px below the previous one.
				menu_title.draw(g, 4, Util.tick, 120, 160 + (selIndex * 21));
				// attack advances one frame per paint until it reaches the last frame for this
				// option, (selIndex + 1) * 5 - 1. For selIndex 2 that is frame 14. When the cursor
				// moves up, attack is already past the new target, so the frame snaps straight to
				// it.
				if (attack < ((selIndex + 1) * 5 - 1)) {
					frame = attack++;
				} else {
					frame = (selIndex + 1) * 5 - 1;
				}
				menu_title.draw(g, menu_title.layers[5].frames[frame], 120, 160, false);
				break;
			}
		}
			break;

		case 6: { // 开场动画
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			switch (cgStep) {
			case 0:
				if (page_bg != null) {
					g.drawImage(page_bg, 0, 0, 0);
				}
				break;

			case 1:
				g.drawImage(page_bg, 0, 0, 0);
				// The image slides up from the bottom edge and reaches the top when cgCounter is
				// 320.
				g.drawImage(cgImage, 0, 320 - cgCounter, 0);
				break;

			case 2:
				g.drawImage(page_bg, 0, 0, 0);
				g.drawImage(cgImage, 0, 0, 0);
				break;

			case 3:
				if (cgSprite != null) {
					cgSprite.draw(g, 0, cgCounter, 120, 308);
				}
				break;

			case 4:
				if (cgSprite != null) {
					if (cgCounter > 21) {
						Util.fillScreen(g, 240, 320);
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
						cgSprite.draw(g, 1, cgCounter > 21 ? 21 : cgCounter, 120, 320);
					}
				}
				break;

			case 5:
				if (page_bg != null) {
					g.drawImage(page_bg, 0, 0, 0);
				}
				if (cgImage != null) {
					g.drawImage(cgImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
				}
				break;

			case 6:
				if (page_bg != null) {
					g.drawImage(page_bg, 0, 0, 0);
				}
				if (cgImage != null) {
					g.drawImage(cgImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
				}
				Util.fillScreen(g, 240, 320);
				if (cgCounter < 3) {
					Util.drawText(g, "按任意键继续", 240, 290, -1, font);
				}
				break;
			}
		}
			break;

		case 7:
		case 8: {
			if (prevState == 5) {
				if (page_bg != null) {
					g.drawImage(page_bg, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else if (prevState == 18) {
				render(g);
			}
			drawSaveSlots(g);
		}
			break;

		case 9:
			drawLoading(g);
			break;

		case 10:
			render(g);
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
			render(g);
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
				drawCredits(g);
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
			if (cursorImage != null)
				g.drawImage(cursorImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			if (caidan_flag >= 10)
				Util.drawText(g, "任意键继续", 240, 280, -1, font);
			break;

		case 24:
			drawResult(g);
			break;

		}

		drawMemory(g);
		Util.fillScreen(g, 240, 320);
		// sp_bj is created only in loadGameImages, and render must be set whenever mapView is.
		// Both must hold before a map view with mapViewY > 0 exists.
		if (mapView != null && mapView.mapViewY > 0 && render.ready) {
			sp_bj.draw(g, 0, 120, 160);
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
		if (page_bg == null) {
			page_bg = Util.loadImage(picPath + "menu.p");
		}

		cgStep = 0;
		// State 6 is the intro animation, and cgStep 0 is its first stage.
		state = 6;
	}

	// 开始菜单素材加载
	private void loadStartImages() {

		// 4 is the final frame for option 0, so the first option shows at rest instead of
		// replaying its animation.
		attack = 4;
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
			images[0] = Util.loadImage(ACTION_DIR + "cg_16.p");
			images[1] = Util.loadImage(ACTION_DIR + "cg_17.p");
			images[2] = Util.loadImage(ACTION_DIR + "cg_18.p");
			menu_qq = Sprite.load(ACTION_DIR + "cg_sandian.n", images);
		}

		if (hpTable == null) {
			hpTable = new int[15][3];
		}
		if (page_bg == null) {
			page_bg = Util.loadImage(picPath + "menu.p");
		}

		// 加载画面图片
		if (cb_frame_bg == null) {
			cb_frame_bg = Util.loadImage(picPath + "loading01.p");
			img_caozhuo = Util.loadImage(picPath + "loading02.p");
		}
		// 加载选项动画
		if (menu_title == null) {

			Image[] images = new Image[4];
			images[0] = Util.loadImage(ACTION_DIR + "ui-kaishi-00.p");
			images[1] = Util.loadImage(ACTION_DIR + "ui-kaishi-01.p");
			images[2] = Util.loadImage(ACTION_DIR + "ui-kaishi-02.p");
			images[3] = Util.loadImage(ACTION_DIR + "qq.p");
			// 把图片放到精灵里
			menu_title = Sprite.load(ACTION_DIR + "ui-kaishi.n", images);
		}
		// 音乐设置图片
		if (vec_frame == null) {
			vec_frame = Util.loadImage(picPath + "menu_music.p");
			vec_start = Util.loadImage(picPath + "menu_music_bg.p");
		}

		if (caidan_17 == null) {
			caidan_17 = new Image[2];
			for (int i = 0; i < 2; i++) {
				caidan_17[i] = Util.loadImage(picPath + "arrow_" + i + ".p");
			}
		}

		// 光标初始化第一个
		selIndex = 0;
		state = 5;
	}

	// 游戏中素材加载
	private void loadGameImages() {
		// Clears the menu animation step and cursor so the game-side screens start from the first
		// entry.
		diff = 0;
		selIndex = 0;
		// img_qiehuan guards the particles, effect panels, frame images and sp_bj. Anything added
		// to this block must not be created elsewhere.
		if (img_qiehuan == null) {
			particles = new Particle[35];
			for (int i = 0; i < 35; i++) {
				particles[i] = new Particle(Util.createImage(240, true));
			}
			// 切换界面的图片
			img_qiehuan = Util.loadImage(picPath + "qiehuan.p");
			img_guangxian = Util.loadImage(picPath + "qiehuan1.p");
			img_buzhenguang = Util.loadImage(picPath + "snow.p");
			for (int i = 0; i < 3; i++) {
				effects[i] = new Panel("", 240, 1, font, font.getHeight() + 2);
			}

			img_liangkuang1 = Util.loadImage(picPath + "liangkuang1.p");
			img_liangkuang2 = Util.loadImage(picPath + "liangkuang2.p");
			img_liangkuang3 = Util.loadImage(picPath + "liangkuang3.p");
			img_jiahao = Util.loadImage(picPath + "jiahao.p");
			// 暴击
			Image[] images = new Image[1];
			images[0] = Util.loadImage(ACTION_DIR + "baoji.p");
			sp_bj = Sprite.load(ACTION_DIR + "baoji.n", images);
		}
		if (lightSprite == null) {
			lightSprite = Sprite.load(ACTION_DIR + "light.n",
					new Image[] { Util.loadImage(ACTION_DIR + "light.p") });
		}
		if (daoguangSprite == null) {
			daoguangSprite = Sprite.load(ACTION_DIR + "daoguang.n",
					new Image[] { Util.loadImage(ACTION_DIR + "daoguang.p") });
		}

		// 头像等界面图片
		if (img_mission == null) {
			img_mission = Util.loadImage(picPath + "mission.p");
			img_touxiang1 = Util.loadImage(picPath + "ui_touxiang_1.p");
			img_touxiang2 = Util.loadImage(picPath + "ui_touxiang_2.p");
			img_touxiang3 = Util.loadImage(picPath + "ui_touxiang_3.p");
			img_touxiang4 = Util.loadImage(picPath + "ui_touxiang_4.p");
			img_bao = Util.loadImage(picPath + "bao.p");
			img_yingzi = Util.loadImage(picPath + "yingzi0.p");
			img_qian = Util.loadImage(picPath + "qian.p");
			img_jinengkuang = Util.loadImage(picPath + "jinengkuang.p");
			img_baoshi = Util.loadImage(picPath + "baoshi.p");
			img_baoshi0 = Util.loadImage(picPath + "baoshi0.p");
			img_renwu = Util.loadImage(picPath + "renwu.p");

			if (bannerSprite == null) {
				Image[] images = new Image[5];
				images[0] = Keys.loadImage(ACTION_DIR + "ui_menu1.p");
				images[1] = Keys.loadImage(ACTION_DIR + "ui_menu1_1.p");
				images[2] = Keys.loadImage(ACTION_DIR + "ui_menu1_2.p");
				images[3] = Keys.loadImage(ACTION_DIR + "ui_menu1_3.p");
				images[4] = Keys.loadImage(ACTION_DIR + "ui_menu1_4.p");
				// 图片加载完成后放入精灵
				bannerSprite = Sprite.load(ACTION_DIR + "ui_menu1.n", images);
			}
		}

		if (img_lianji == null) {
			img_lianji = Util.loadImage(picPath + "lianji.p");
		}

		if (img_shuzi == null) {
			img_shuzi = Util.loadImage(picPath + "ui_shuzi2.p");
		}
		// effectFrames and cursorSprite are static, so they are loaded once and shared by every
		// GameScreen. They hold ui_3 to ui_5.
		if (effectFrames == null) {
			effectFrames = new Image[3];
			for (int i = 0; i < effectFrames.length; i++) {
				effectFrames[i] = Util.loadImage(picPath + "ui_" + (i + 3) + ".p");
			}
		}

		if (img_zhuangbei == null) {
			img_zhuangbei = Util.loadImage(picPath + "zhuangbei.p");

		}

		if (img_gongji == null) {
			img_gongji = Util.loadImage(picPath + "gongji01.p");
		}

		if (cursorSprite == null) {
			cursorSprite = Sprite.load(ACTION_DIR + "biaoqing.n",
					new Image[] { Util.loadImage(ACTION_DIR + "biaoqing.p") });

		}

		// Unlike the rest, this image is reloaded on every call.
		img_b = Util.loadImage(picPath + "name01.p");
	}
}
