package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Callback, Runnable {
	public static GameCanvas instance;
	private final Font font = Input.defaultFont;// 字体
	private final int fontHeight = font.getHeight();// 字体高度
	private byte screenState;// 画面状态
	private byte lastScreenState;// 上一个画面状态
	private byte levelIndex;// 主菜单选中项
	private Image bgImage;
	private static ImageCache musicPlayer;// 播放背景音乐的类
	private String coverMusicPath = "/cover.mid";// 封面背景音乐
	private byte volumeIndex;// 音量等级
	private final byte[] volumeLevels = { 0, 25, 50, 75, 100 };// 音量值
	private MessagePanel activeLayer;// 当前显示的文本层
	private int selectedIndex;// 选中的存档槽位
	private final String[] saveSlotNames = { "自动存档", "玩家存档", "玩家存档" }; // 存档名称数组
	private String[] archiveNames = { "", "", "" }; // 存档名称数组
	private int[] archiveSlots = { -1, -1, -1 };  // 存档槽位数组，-1 表示空槽
	private String[] archiveKeys = { "zsdhhAuto", "zsdhh0", "zsdhh1" }; // 存档键值数组
	private Image panelImage;
	private int counter;// 计数器
	private Level map;// 地图
	private int cameraY;
	private int cursorX;
	private int scrollOffset2;
	private boolean busy2;// 是否显示小地图
	byte action;// 动作类型
	private int cameraStepX;
	private int offsetX;
	private int cameraX2;// 相机x坐标
	private int cameraY2;// 相机y坐标
	private int mapWidthPx;
	private int funds;
	private int transitionTimer;// 切换计时器
	private int transitionLimit;// 切换计时器限制
	// 角色
	private Actor[] actors;// 角色数组
	private int[] moveDirections;// 移动方向数组
	private int[] moveSpeeds;// 移动速度数组
	private int[] moveTargets;// 移动目标数组
	private int[] moveProgress;// 移动进度数组
	private boolean followCamera;// 是否跟随相机
	private int enemyDamage;
	private int enemyPower;
	private int lineHeight2 = font.getHeight();// 行高
	private int barX = 262;
	private int dialogOffset;
	private byte effectState;// 当前消息模式
	private MessagePanel currentMessage;// 当前显示的消息
	private Vector messageQueue = new Vector();// 消息队列
	private Vector messageModes = new Vector();// 消息模式
	private Vector messageDelays = new Vector();// 消息延迟
	private long effectDuration;// 消息显示持续时间
	private byte messageTimer;// 文本动画阶段
	private final int lineHeight = font.getHeight() + 10;// 行高
	private int fadeTicks;
	private int messageScroll;// 消息滚动偏移量
	private String currentText;// 当前显示的文本
	private Vector textQueue = new Vector(10);// 文本队列
	private int hudY = 35;
	private int itemIndex = 0;
	private int hudX;
	private int hudOffset;
	private MessagePanel scrollBox;// 滚动文本框
	private Actor actor;// 当前交互的角色
	private String inputName;
	private byte mainMenuIndex;
	private int loadingStep;
	private int columnIndex;// 技能页
	private int playerBoundsX;
	private int buttonCursor;
	private boolean active2;
	private MessagePanel tooltip;
	private int activeTaskCount;
	private final int screenWidth;// 屏幕宽度
	private final int screenHeight;// 屏幕高度
	private int unitPrice;
	private Vector effectList = new Vector(20, 5);// 可交互角色列表
	private int lastRecordId;
	public Player player;// 玩家角色
	public boolean hasSkill;// 是否有技能
	private boolean actionTaken;// 本帧是否按下方向键
	private boolean actionPending;
	private boolean busy3;// 忙碌状态
	private boolean pathFound;
	private boolean gameStarted;// 游戏是否已经开始
	public boolean exitRequested;
	static final String[] eventKeys = new String[] { "event", "stageID" };// 事件键列表
	private boolean soundMuted;
	private byte nextState;// 下一个状态
	private boolean loading;// 是否正在加载
	private int bindValue;
	private boolean showWebLink;// 是否显示网络链接确认
	private boolean showHelp;// 是否显示退出确认
	private final int emptyLabelWidth = font.stringWidth("暂无存档");
	private boolean confirmPending;// 是否有待确认的操作
	private int[][] actorEvents;// 角色事件
	private int animFrame;
	private int attackPhase;// 主菜单阶段
	private byte anyKeyTimer;// 任意键计时器
	public static int initState;
	private static boolean cheatEnabled;

	/**
	 * Moves an actor by its pending moveX/moveY. A move that fits in one stride (12 across, 6
	 * down) is a single step checked by isActive. A longer move is cut into strides for its
	 * direction, each checked for collision, and then the leftover is moved. Returns false at the
	 * first blocked piece, and the pieces already moved stay applied.
	 */
	final boolean moveActor(Actor actor, int steps, int distance) {
		// 保存距离差
		int dx = actor.moveX;
		int dy = actor.moveY;
		// 距离差在单步范围内时直接移动
		if (Math.abs(dx) <= Math.abs(12) && Math.abs(dy) <= Math.abs(6)) {
			// 判断是否可以移动，如果可以则更新位置坐标
			if (isActive(actor)) {
				actor.moveBy(dx, dy);
				if (actor.type == 0)
					onMoveStep();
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
				if (actor.type == 0)
					onMoveStep();
			} else {
				return false;
			}
		}
		// 如果还有剩余的位移量，将剩余位移量移动
		if (remainingVertical != 0 || remainingHorizontal != 0) {
			// 判断是否可以继续移动，如果可以则更新位置坐标
			if (checkCollision(actor, remainingHorizontal, remainingVertical)) {
				actor.moveBy(remainingHorizontal, remainingVertical);
				if (actor.type == 0)
					onMoveStep();
			} else {
				return false;
			}
		}
		return true;
	}

	private void updateTextAnimation() {
		switch (messageTimer) {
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
					messageTimer = 2;
				}
				break;
			case 2:
				// Scrolls 6 pixels a tick up to the text width plus 118. A 50-pixel text stops at
				// 168; the text is then cleared and the next queued one can start.
				messageScroll += 6;
				if (messageScroll > font.stringWidth(currentText) + 126 - 8) {
					messageScroll = font.stringWidth(currentText) + 126 - 8;
					messageTimer = 0;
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
			if (action == 2)
				exitRequested = true;
			Input.clearKeys();
		}

		// 更新工具提示
		if (active2 && tooltip != null)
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

						// Actors of type 9 or 10 are cast to Command, so those types must be
						// Command instances.
						if ((actors[i].type == 10 || actors[i].type == 9) && actors[i].actionStep >= 5) {
							((Command) actors[i]).triggerEffect();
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
				if (action == 2)
					exitRequested = true;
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
								cameraX2 = player.posX - 160;

								if (cameraX2 < 0) {
									cameraX2 = 0;
								} else if (cameraX2 > map.width - 320) {
									cameraX2 = map.width - 320;
								}

								cameraY2 = player.posY - 120;

								if (cameraY2 < 0) {
									cameraY2 = 0;
								} else if (cameraY2 > map.height - 240) {
									cameraY2 = map.height - 240;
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

			if (action == 2)
				exitRequested = true;
			Input.clearKeys();
		}
	}

	private void handleMenuInput() {
		// 没有按键时不处理
		if (!Input.anyKeyPressed())
			return;

		// 如果正在加载游戏，只处理返回键
		if (loading) {
			GameCanvas canvas = this;

			// Only the right soft key leaves loading. A nextState of -1 keeps the current screen,
			// and states 0 and 4 start no music.
			if (Input.isKeyPressed(10, true)) {
				if (canvas.soundMuted)
					canvas.soundMuted = false;

				// 设置当前屏幕状态为下一个状态
				if (canvas.nextState != -1)
					canvas.screenState = canvas.nextState;

				// 播放背景音乐
				if (canvas.screenState != 4 && canvas.screenState != 0)
					canvas.playBgm(canvas.coverMusicPath);

				canvas.loading = false;
			}

			return;
		}

		switch (screenState) {
			case 0:
				return;
			case 1:
			case 2:
				// 右软键离开文本页面
				if (Input.isKeyPressed(10, true)) {
					activeLayer = null;

					screenState = lastScreenState;
				}
				break;
			case 3:
				// 减小音量
				if (Input.isKeyPressed(2, true)) {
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
				else if (Input.isKeyPressed(3, true)) {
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
				else if (Input.isKeyPressed(10, true)) {
					screenState = lastScreenState;
				}
				break;
			case 4:
				// 右软键：关闭声音
				if (Input.isKeyPressed(10, true)) {
					volumeIndex = 0;
					// 记录上一个状态
					lastScreenState = screenState;
					// 加载菜单图片
					loadMenuImages();
				}
				// 处理确认键事件：开启声音
				else if (Input.isSelectPressed()) {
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
				Input.clearKeys();
				return;
			case 5:
				// Only phases 0 and 4 read keys here; other phases ignore input.
				switch (attackPhase) {
					case 0:
						// 判断是否按下任意键
						if (Input.anyKeyPressed()) {
							// 进入菜单显示阶段
							attackPhase++;
							animFrame = 4;
						}
						break;
					case 4:
						if (!showHelp) {
							if (!showWebLink) {
								// 处理输入事件
								if (Input.isUpPressed()) {
									levelIndex--;

									// levelIndex wraps through 0 to 6, matching the seven menu
									// cases below.
									if (levelIndex < 0)
										levelIndex = 6;

									animFrame = levelIndex * 5;
								} else if (Input.isDownPressed()) {
									levelIndex++;

									if (levelIndex > 6) {
										levelIndex = 0;
										animFrame = 0;
									}
								} else if (Input.isSelectPressed()) {
									switch (levelIndex) {
										// 进入游戏
										case 0:
											Variables.clear();

											GameCanvas canvas = this;
											canvas.counter = 0;

											canvas.startLoading();

											canvas.gameStarted = true;
											canvas.loadGame();
											canvas.createPlayer(0, 1);

											canvas.actorEvents = null;
											// A new game starts with a fresh 15 by 3 event table.
											canvas.actorEvents = new int[15][3];
											canvas.setCaption("start.s", false);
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
											activeLayer = new MessagePanel(
													" \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 取消：右软键\n攻击：数字键5\n\n技能及物品快捷键：1、3、7、9\n开启小地图：0\n切换攻击组合：*键\n切换技能页：#键",
													screenWidth - 20, screenHeight - 40, font.getHeight() / 10, font.getHeight(), font);
											lastScreenState = screenState;
											screenState = 1;
											break;
										// 关于
										case 4:
											activeLayer = new MessagePanel("\n发行商：示例发行\n开发商:示例工作室。\n客服电话：000-00000000\n客服Email:support@studio.example\n",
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
								if (Input.isKeyPressed(9, true)) {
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
								else if (Input.isKeyPressed(10, true)) {
									showWebLink = false;
								}
							}
						} else {
							// 左软键确认退出
							if (Input.isKeyPressed(9, true)) {
								shutdown();
							}
							// 右软键取消
							else if (Input.isKeyPressed(10, true)) {
								showHelp = false;
							}
						}

						break;
				}
				break;
			case 7:
				// 向上选择存档槽位
				if (Input.isUpPressed()) {
					selectedIndex--;

					if (selectedIndex < 0)
						selectedIndex = saveSlotNames.length - 1;
				} else if (Input.isDownPressed()) {
					// 向下选择存档槽位
					selectedIndex++;

					if (selectedIndex >= saveSlotNames.length)
						selectedIndex = 0;
				} else if (Input.isSelectPressed()) {
					// 判断是否有存档可用
					if (archiveSlots[selectedIndex] != -1) {
						// 加载游戏
						startLoading();
						// Reached only for a used slot. A value of -1 marks an empty slot, and
						// selecting it does nothing.
						loadGame();

						loadTileSet("ZS" + archiveKeys[selectedIndex]);

						// 读取关卡
						StageInfo stageInfo = null;
						lastRecordId = (stageInfo = Variables.get(eventKeys[1])).value;

						// A stageID of 0 runs the start script and takes roleType from the slot.
						// Any other id names the script, so 3 gives "3.s".
						if (lastRecordId == 0) {
							setCaption("start.s", false);
							Variables.set("roleType", new StageInfo(archiveSlots[selectedIndex]));
						} else
							setCaption(lastRecordId + ".s", true);
					}
				} else if (Input.isKeyPressed(10, true)) {// 右软键返回
					// Going back to state 18 turns active2 on again.
					if (lastScreenState == 18)
						active2 = true;

					screenState = lastScreenState;
				}
				break;
			case 8:
				// 自动存档槽位（0）不可选
				if (Input.isUpPressed()) {
					// Index 0 is skipped in both directions: up from 1 lands on 2, and down from 2
					// lands on 1.
					selectedIndex--;
					if (selectedIndex <= 0)
						selectedIndex = saveSlotNames.length - 1;
				} else if (Input.isDownPressed()) {
					selectedIndex++;
					if (selectedIndex >= saveSlotNames.length)
						selectedIndex = 1;
				} else if (Input.isSelectPressed()) {
					archiveSlots[selectedIndex] = Player.roleType;
					archiveNames[selectedIndex] = inputName;
					loadSound("ZS_recordTitle");
					// The record key is "ZS" plus the slot key, so slot 1 gives "ZSzsdhh0".
					writeSaveData("ZS" + archiveKeys[selectedIndex]);
					screenState = 12;
					showText("保存成功");
				} else if (Input.isKeyPressed(10, true)) {
					if (lastScreenState == 18)
						active2 = true;

					screenState = lastScreenState;
				}
				break;
			case 12:
				// 处理游戏输入
				handleGameInput();
				return;
			case 14: {
				// 处理滚动文本框输入
				GameCanvas canvas = this;

				if (canvas.scrollBox != null) {
					MessagePanel box = canvas.scrollBox;
					if (Input.isUpPressed()) {
						// 按键向上
						MessagePanel panel = box;

						box.finished = false;

						// 处理滚动
						if (!panel.atTop) {
							if (panel.topLine > 0) {
								panel.topLine -= panel.scrollStep;
							}
							if (panel.topLine <= 0) {
								panel.topLine = 0;
								panel.atTop = true;
							} else
								panel.atTop = false;
						}
					} else if (Input.isDownPressed() || Input.isFirePressed(true)) {
						// 按键向下
						MessagePanel panel = box;

						box.finished = false;

						// Down moves a whole page. finished is set only when no further page
						// starts, so the last page takes one more press. With 25 lines and 10 per
						// page, topLine goes 0, 10, 20, and the next press closes the box.
						if (panel.topLine + panel.pageLines < panel.lines.size()) {
							panel.topLine += panel.pageLines;
							if (panel.topLine <= 0) {
								panel.atTop = true;
							} else
								panel.atTop = false;
						} else
							panel.finished = true;
					}

					// 如果文本已经读完，则关闭文本框
					if (canvas.scrollBox.finished) {
						canvas.scrollBox = null;

						// 清除当前交互的角色
						if (canvas.actor != null) {
							canvas.actor = null;
						}

						// 回到游戏画面
						canvas.screenState = 12;

						if (canvas.action == 2)
							canvas.exitRequested = true;

						Input.clearKeys();
					}
				}
				return;
			}
			case 15:
				handleEquipInput();
				return;
			case 17: {
				// 处理对话框事件
				GameCanvas canvas = this;

				// An effectDuration of -1 waits for fire and 0 accepts any key. A positive value
				// cannot be dismissed here.
				if (currentMessage != null && canvas.effectDuration <= 0L
						&& ((canvas.effectDuration == -1L && Input.isFirePressed(true))
								|| (canvas.effectDuration == 0L && Input.anyKeyPressed()))) {
					Input.clearKeys();
					// 关闭当前对话框
					canvas.currentMessage = null;

					// 判断是否还有下一个对话框
					if (canvas.messageQueue.isEmpty()) {
						canvas.screenState = canvas.lastScreenState;
						if (canvas.action == 2)
							canvas.exitRequested = true;
					} else {
						// 获取下一个对话框
						canvas.currentMessage = (MessagePanel) canvas.messageQueue.firstElement();
						// The three queues are filled together. Each message needs a Byte mode and
						// an Integer delay at the same position, or these reads go out of step or
						// throw.
						canvas.messageQueue.removeElementAt(0);
						canvas.effectState = ((Byte) canvas.messageModes.firstElement()).byteValue();
						canvas.messageModes.removeElementAt(0);
						canvas.effectDuration = ((Integer) canvas.messageDelays.firstElement()).intValue();
						canvas.messageDelays.removeElementAt(0);
					}
					// The pending shop exit runs only after the message is dismissed.
					if (canvas.confirmPending) {
						initState = 3;
						canvas.exitShop();
					}
					canvas.confirmPending = false;
				}
				return;
			}
			case 18:
				handleKey();
				return;
			case 21:
				handleCancelKey();
				return;
			case 22:
				handleConfirmKey();
				return;
			case 23:
				// A key is accepted only once anyKeyTimer reaches 10.
				if (Input.anyKeyPressed() && anyKeyTimer >= 10) {
					anyKeyTimer = 0;
					releaseResources();
					loadMenuImages();
				}
				break;
			case 24:
				handleOverlayInput();// 物品叠加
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
		if (busy3 || player.isBusy())
			return;

		// 判断是否按下方向键
		if (player.mode == 0) {
			if (Input.isUpPressed()) {
				player.setDirection(0);
				actionTaken = true;
			} else if (Input.isDownPressed()) {
				player.setDirection(1);
				actionTaken = true;
			} else if (Input.isLeftPressed()) {
				player.setDirection(2);
				actionTaken = true;
			} else if (Input.isRightPressed()) {
				player.setDirection(3);
				actionTaken = true;
			}

			// 玩家移动时，让之前交互的角色恢复原来的朝向
			if (actionTaken) {
				// Only a Monster2 has a default facing to restore.
				if (this.actor != null && this.actor instanceof Monster2) {
					this.actor.setDirection(((Monster2) this.actor).defaultDirection);
				}

				player.setAction(1);
			}

			// 判断是否选择技能，如果选择，使用对应的技能
			if (hasSkill) {
				if (Input.isKeyPressed(12, true)) {
					// The slot is the key position plus 4 per skill page. On page 1, key 14 uses
					// slot 5.
					useSkillSlot(0 + (columnIndex << 2));
				} else if (Input.isKeyPressed(14, true)) {
					useSkillSlot(1 + (columnIndex << 2));
				} else if (Input.isKeyPressed(18, true)) {
					useSkillSlot(2 + (columnIndex << 2));
				} else if (Input.isKeyPressed(20, true)) {
					useSkillSlot(3 + (columnIndex << 2));
				}
			}
		}

		// 切换攻击组合
		if (Input.isKeyPressed(22, true)) {
			// attackCombo and columnIndex each cycle between 0 and 1.
			if (++Player.attackCombo > 1)
				Player.attackCombo = 0;
		} else if (Input.isKeyPressed(21, true)) {
			// 切换技能页
			columnIndex++;

			if (columnIndex > 1)
				columnIndex = 0;
		}

		// 判断是否按下确定按钮，如果面前有可交互的角色，则执行其脚本
		if (Input.isFirePressed(true)) {
			actionPending = true;
			pathFound = false;

			if (player.mode == 0) {
				GameCanvas canvas = this;
				Actor target;

				// 遍历可交互的角色列表，找到玩家能够交互的角色
				int index = 0;
				// Picks the first actor in the list of type 6, 7 or 8 that is enabled and
				// reachable. List order decides between several.
				while (true) {
					if (index >= canvas.effectList.size()) {
						target = null;
						break;
					}

					Actor candidate;
					if (((candidate = (Actor) canvas.effectList.elementAt(index)).type == 7
									|| candidate.type == 6 || candidate.type == 8)
							&& !candidate.disabled
							&& canvas.player.canReach(candidate)) {
						target = candidate;
						break;
					}

					index++;
				}

				this.actor = target;
				if (this.actor != null && ((Actor) this.actor).script != null) {
					Input.clearKeys();

					if (this.actor.currentAction > 0)
						this.actor.setAction(0);

					pathFound = true;

					// 执行角色脚本
					setCaption(((Actor) this.actor).script, false);

					// 让目标角色面向玩家
					Actor moving = this.actor;
					int px = this.player.posX;
					int py = this.player.posY;
					int ax = this.actor.posX;
					int ay = this.actor.posY;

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
		if (Input.isKeyPressed(11, true)) {
			busy2 = !busy2;
			// Returning here means the minimap key never also triggers a soft key in the same
			// frame.
			return;
		}

		if (Input.isKeyPressed(9, true)) {// 左软键打开系统菜单
			GameCanvas canvas = this;

			screenState = 18;
			canvas.mainMenuIndex = 0;
			canvas.tooltip = null;
			return;
		} else if (Input.isKeyPressed(10, true)) {// 右软键
			// Without cheatEnabled, the right soft key is swallowed.
			if (cheatEnabled) {
				lastScreenState = screenState;

				screenState = 27;
			}
			return;
		}
	}
}
