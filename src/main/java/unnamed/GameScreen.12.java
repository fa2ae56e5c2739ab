package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing code for the in-game pages, menus, tips and the shop screen.
public final class GameScreen extends FullCanvas implements GameListener, Runnable {
	public static GameScreen instance;
	private Thread thread;
	private final Font font = Resources.font;
	private byte state;
	private final byte[] volumeLevels = {0, 25, 50, 75, 100};
	private String archiveName;
	public Battle player;

	private boolean paused;
	private Panel overlay;
	private Image gongjiImage;
	private final int originX;
	private final int originY;
	private int menuWidth;
	private String[] menuLabels = {"", "", "", ""};
	private byte buttonCount;
	private int tipX;
	private int tipY;
	private int tipWidth;
	private int tipHeight;
	private final byte[][] buttonPositions = {
		{6, 57},
		{34, 43},
		{62, 57},
		{6, 94},
		{34, 110},
		{62, 94}
	};
	private int selectedRow;
	private int cursorY;
	private int cameraX;
	private byte cursorRow;
	private int counter;
	private Image liangkuangImage2;
	private Image portraitImage;
	private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
	private boolean cursorVisible;
	private int gemScrollRow;
	private final int fontHeight = font.getHeight();
	private int shopMode;

	private byte bgmTrack;
	private byte cellIndex;
	private int bagScrollStart;
	private Image digitSheet;
	private int bossHp;
	private boolean bossVisible;

	private boolean inDetail;
	private int bonusPoints;
	private int actionCol;
	private int actionRow;
	private byte equipType;
	private Sprite bannerSprite;
	private int animTick;
	private boolean animating;
	private int animIndex;
	private int actionMode;
	private int actionSlot;
	private int actionTick;
	private int actionCount;
	private byte subMode;
	private byte cursorStyle;
	private Image cursorImage2;
	private Image bulletImage;
	private boolean closing;
	private Unit[] equippedItems;
	private int quantity;
	private int groupIndex;
	private byte armorType;
	private int unitPrice;
	private byte shopSub;
	private int actionCursor;
	private Image enemyImage;
	private Image bgTile;
	private boolean craftMode;
	private int rewardCount;
	private int rewardIndex;
	private int chapter;
	static RoleInfo[] gemDefs;
	static ItemType[] gemItems;
	static Buff[] craftItems;
	private boolean closed;
	private int selectedGem;
	private Image[] arrowImages;
	private boolean menuOpen;
	private Panel currentMessage;

	private void paintPage(Graphics graphics) {
		if (bannerSprite == null) {
			return;
		}
		drawShadowBuffer(graphics, originX + 3, originY + 24);
		int frame;
		// The banner has two frames per page, bgmTrack * 2 and bgmTrack * 2 + 1. The odd frame
		// alternates every two frames, or stays while the cursor is shown. For example, page 3
		// uses frames 6 and 7.
		if ((Util.frameCount & 2) != 0 || cursorVisible) {
			frame = bgmTrack << 1 | 1;
		} else {
			frame = bgmTrack << 1;
		}
		bannerSprite.drawFrame(graphics, frame, 115, 160);
		// The avatar is drawn only on pages 0 to 2.
		if (bgmTrack < 3) {
			player.avatar.drawAnimation(graphics, 1, Util.frameCount, originX + 42, originY + 100);
		}
		Util.resetClip(graphics, 240, 320);

		switch (bgmTrack) {
			case 0:
				drawNumber(graphics, digitSheet, player.level, originX + 70, originY + 56, 2, 2, 0);

				int attrX = originX + 142;
				int attrY = originY + 55;
				// Attribute values sit 15 px apart, and the bullet at line 131 steps by the same
				// 15 px for each equipType.
				drawNumber(graphics, digitSheet, player.attack, attrX, attrY, 4, 2, 0);
				drawNumber(graphics, digitSheet, player.defense, attrX, attrY + 15, 4, 2, 0);
				drawNumber(graphics, digitSheet, player.agility, attrX, attrY + 30, 4, 2, 0);
				drawNumber(graphics, digitSheet, player.luck, attrX, attrY + 45, 4, 2, 0);
				drawNumber(graphics, digitSheet, player.statPoints, attrX + 7, attrY + 75 - 12, 4, 2, 0);

				if (cursorVisible) {
					Util.resetClip(graphics, 240, 320);
					int bulletX = originX + 157;
					int bulletY = originY + 54;
					graphics.drawImage(bulletImage, bulletX, bulletY + 15 * equipType, Graphics.TOP | Graphics.LEFT);
				}
				int statX = originX + 62;
				int statY = originY + 151;

				drawNumber(graphics, digitSheet, player.getHp(), statX, statY, 5, 0, 0);
				drawNumber(graphics, digitSheet, player.getMp(), statX + 72, statY, 5, 0, 0);
				// Experience is shown in hundreds, truncated, so 12345 displays as 123.
				drawNumber(graphics, digitSheet, player.exp / 100, statX, statY + 20, 5, 0, 0);
				drawNumber(graphics, digitSheet, player.maxExp / 100, statX + 72, statY + 20, 5, 0, 0);

				if (cursorVisible) {
					drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
				}
				// The overlay is painted last on each page so that it covers everything drawn
				// before it.
				if (overlay != null) {
					overlay.paint(graphics, tipX, tipY);
					break;
				}
				break;

			case 1:
				int restoreX = originX + 144;
				int restoreY = originY + 67;
				drawNumber(graphics, digitSheet, player.getHp(), restoreX, restoreY, 5, 2, 0);
				drawNumber(graphics, digitSheet, player.getMp(), restoreX, restoreY + 20, 5, 2, 0);
				drawNumber(graphics, digitSheet, player.exp / 100, restoreX, restoreY + 40, 5, 2, 0);
				drawNumber(graphics, digitSheet, player.maxExp / 100, restoreX, restoreY + 60, 5, 2, 0);

				Util.resetClip(graphics, 240, 320);
				if (cursorVisible) {
					// cellIndex must stay within 0 to 5, the rows of buttonPositions.
					int cursorPx = originX + buttonPositions[cellIndex][0];
					int cursorPy = originY + buttonPositions[cellIndex][1];
					graphics.drawImage(cursorImage2, cursorPx, cursorPy, Graphics.TOP | Graphics.LEFT);
				}
				drawEquipSlots(graphics);
				if (cursorVisible) {
					switch (subMode) {
						case 0:
							if (player.equipment[currentSlot()] != null) {
								drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
							}
							break;
						case 1:
							Util.resetClip(graphics, 240, 320);
							// bossHp is an absolute bag index and bagScrollStart is the first
							// visible cell. For example, 7 and 5 give the third cell at +64 px.
							graphics.drawImage(cursorImage2, originX + 16 + 24 * (bossHp - bagScrollStart), originY + 160, Graphics.TOP | Graphics.LEFT);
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
					overlay.paint(graphics, tipX, tipY);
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
					if (!bossVisible) {
						// tipX and tipY are assigned during paint, and the overlay below relies on
						// them.
						tipX = originX + 3;
						tipY = originY + 126;
						// The grid has 4 columns of 19 px and rows of 20 px. For example, bossHp 6
						// gives column 2, row 1, which is +38 and +20.
						graphics.drawImage(cursorImage2, originX + 86 + bossHp % 4 * 19, originY + 46 + bossHp / 4 * 20, Graphics.TOP | Graphics.LEFT);
						drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
					} else {
						int selY = originY + 160;
						invX = originX + 16;
						graphics.drawImage(cursorImage2, invX + selectedRow * 24, selY, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (menuOpen) {
					// invX was moved to originX + 16 when bossVisible, so the menu follows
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
					Util.drawCentered(graphics, "宝石合成数量", 240, originY + 58, -1, font);
					bannerSprite.drawAnimation(graphics, 13, Util.frameCount, 114, originY + 80);
					drawNumber(graphics, digitSheet, bonusPoints, 120, originY + 94, 4, 2, 0);
				}
				if (overlay != null) {
					overlay.paint(graphics, tipX, tipY);
					break;
				}
				break;

			case 3:
				int achX = originX + 156;
				int achY = originY + 54;
				drawNumber(graphics, digitSheet, player.rank, achX, achY, 2, 2, 0);

				int cardX = originX + 13 + 22;
				int cardY = originY + 54 + 27;
				for (int k = 0; k < 6; k++) {
					// Cards come in groups of 6, and Battle.cards must hold at least groupIndex *
					// 6 + 6 entries. The source x is slot * 16, so slot 8 reads from x 128.
					int slot = groupIndex * 6 + k;
					// The cells form 3 columns 46 px apart and 2 rows 36 px apart. shopSub at line
					// 268 uses the same layout.
					int cellX = cardX + k % 3 * 46;
					int cellY = cardY + k / 3 * 36;
					drawClipped(graphics, player.cardImage, cellX, cellY, slot << 4, 0, 16, 16);
					drawNumber(graphics, digitSheet, Battle.cards[slot].count, cellX + 8 - 1, cellY + 16 + 6, 2, 2, 0);
				}

				paintSlots(graphics, false, 24, originX + 13 + 31, originY + 55 + 108);

				Util.resetClip(graphics, 240, 320);
				if (cursorVisible) {
					int cursorX2;
					int cursorY2;
					switch (cursorStyle) {
						case 0:
							cursorX2 = originX + 4;
							cursorY2 = originY + 12 + 31;
							graphics.drawImage(enemyImage, cursorX2 + groupIndex * 36, cursorY2, Graphics.TOP | Graphics.LEFT);
							break;
						case 1:
							cursorX2 = originX + 17 + 13;
							cursorY2 = originY + 76;
							graphics.drawImage(cursorImage2, cursorX2 + shopSub % 3 * 46, cursorY2 + shopSub / 3 * 36, Graphics.TOP | Graphics.LEFT);
							if (!closing) {
								drawBuffer(graphics, tipX - 3, tipY - 3, tipWidth + 6, tipHeight + 6);
							} else {
								graphics.drawImage(cursorImage2, originX + 39 + armorType * 24, originY + 159, Graphics.TOP | Graphics.LEFT);
							}
							break;
					}
					if (menuOpen) {
						int tipX2 = tipX + tipWidth + 3;
						paintButtons(graphics, menuWidth, 4 + fontHeight, tipX2, tipY - 16, actionCursor, 0xff6c00, -1, 0);
					}
				}
				if (overlay != null) {
					overlay.paint(graphics, tipX, tipY);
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
				if (actionCount > 6) {
					if (actionSlot > 2) {
						j = actionSlot - 2;
					}
					if (j + 6 > actionCount) {
						j = actionCount - 6;
					}
				}
				for (int j2 = j; j2 < j + 6; j2++) {
					drawNumber(graphics, digitSheet, j2, actX + (j2 - j) * 24, actY, 1, 0, 0);
					// The icon column is (action - 5) * 16, because subtraction binds before the
					// shift. Action 5 maps to x 0 and action 7 to x 32.
					drawClipped(graphics, gongjiImage, actX + (j2 - j) * 24 - 5, actY - (5 + 14), player.combos[actionRow].actions[j2] - 5 << 4, 0, 16, 16);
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
					if ((Util.tickCount & 1) == 0 && frameEnd) {
						animIndex++;
						if (animIndex > actionCount - 1) {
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
				int minusWidth = player.combos[actionRow].getCost();
				graphics.setColor(-1);
				// The cost is right-aligned just left of "/energy". It turns red when energy is
				// below the cost, so cost 45 with energy 30 shows "45/30" with 45 in red.
				int stringWidth2 = font.stringWidth(new StringBuffer().append("/").append(player.energy).toString());
				graphics.drawString(new StringBuffer().append("/").append(player.energy).toString(), infoX, infoY, Graphics.TOP | Graphics.RIGHT);
				if (player.energy >= minusWidth) {
					graphics.drawString(new StringBuffer().append("").append(minusWidth).toString(), infoX - stringWidth2, infoY, Graphics.TOP | Graphics.RIGHT);
				} else {
					graphics.setColor(0xff0000);
					graphics.drawString(new StringBuffer().append("").append(minusWidth).toString(), infoX - stringWidth2, infoY, Graphics.TOP | Graphics.RIGHT);
				}
				if (cursorVisible) {
					switch (actionMode) {
						case 0:
							int cursorX3 = originX + 34;
							int cursorY3 = originY + 132;
							graphics.drawImage(enemyImage, cursorX3 + actionRow * 66, cursorY3, Graphics.TOP | Graphics.LEFT);
							if (menuOpen) {
								paintButtons(graphics, menuWidth, 4 + fontHeight, cursorX3 + 32 + actionRow * 66, cursorY3 - 32, actionCursor, 0xff6c00, -1, 0);
							}
							break;
						case 1:
							int aCX = originX + 16;
							int aCY = originY + 156;
							graphics.drawImage(cursorImage2, aCX + (actionSlot - j) * 24, aCY, Graphics.TOP | Graphics.LEFT);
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
							for (int l2 = 0; l2 < 6; l2++) {
								drawClipped(graphics, gongjiImage, dirX + l2 * 24 - 1, dirY - 1, l2 << 4, 0, 16, 16);
							}
							Util.resetClip(graphics, 240, 320);
							graphics.drawImage(cursorImage2, originX + 16 + actionCol * 24, originY + 44, Graphics.TOP | Graphics.LEFT);
							Util.drawCentered(graphics, skillDescriptions[actionCol][0], 240, originY + 72, 0xffff00, font);
							// The line limit is 170 / fontHeight, truncated. A 16 px font gives 10
							// lines.
							Util.drawWrapped(graphics, skillDescriptions[actionCol][1], 240, 320, 170 / fontHeight, originY + 102, -1, font);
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
						// equippedItems.
						graphics.drawImage(enemyImage, anchorX + (rewardIndex << 5), anchorY, Graphics.TOP | Graphics.LEFT);
					}
					for (int l = 0; l < rewardCount; l++) {
						graphics.drawImage(bgTile, anchorX + 12 + l * 32, anchorY + 8, Graphics.TOP | Graphics.LEFT);
					}
					if (cursorVisible) {
						if (equippedItems[rewardIndex].completed) {
							Util.drawCentered(graphics, "完成", 240, originY + 164, 0xffff00, font);
						} else {
							drawScrollingText(graphics, new StringBuffer().append("奖励：").append(equippedItems[rewardIndex].reward).toString(), anchorX + 8, originY + 164, 0xffff00, 154, font);
						}
					}
				}

				if (overlay != null) {
					overlay.paint(graphics, tipX, tipY);
					break;
				}
				break;

			case 6:
				int qy = originY + 70;
				if (cursorVisible) {
					// Rows are 33 px apart, centred on x 120, which is half the 240 px width.
					graphics.drawImage(liangkuangImage2, 120, qy + cursorRow * 33, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
		}

		if (closing) {
			paintSlots(graphics, true, 36, originX + 45 - 1, 298);
			// The slot pitch of 36 matches the spacing passed to paintSlots.
			int dertX = originX + 45 - 18 + armorType * 36;
			// The icon shows on 5 of every 8 frames.
			if (Util.frameCount % 8 < 5 && bgmTrack == 2) {
				// The item index is bossHp + selectedRow * 20. For example, 3 and 1 give 23, and
				// the index must be below items.size().
				Item item = (Item) player.inventory.items.elementAt(bossHp + selectedRow * 20);
				drawClipped(graphics, player.itemImage, dertX, 299, item.kind.icon << 4, 0, 16, 16);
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
			// The label is centred by (width - labelWidth) >> 1. For example, width 60 with a 36
			// px label gives an offset of 12.
			Util.drawText(graphics, this.menuLabels[i], x + (width - this.font.stringWidth(this.menuLabels[i]) >> 1), y + i * (height - 2) + (height - this.font.getHeight() >> 1), (selected == i) ? selectedColor : -1, anchor);
		}
	}

	private void paintCraft(Graphics graphics) {
		// When closed, only the action menu is drawn, at the tip position.
		if (!closed) {
			drawShadowBuffer(graphics, originX + 3, originY + 24);
			if (!craftMode) {
				if (shopMode == 0) {
					int originX_ = originX + 13 + 7;
					int originY_ = originY + 51 - 2;
					bannerSprite.drawFrame(graphics, 16, 114, 160);
					Util.resetClip(graphics, 240, 320);
					// The cursor moves on a 6-wide grid of 24 by 20 px cells, drawn 5 px up and
					// left of the cell.
					graphics.drawImage(cursorImage2, originX_ + cameraX % 6 * 24 - 5, originY_ + cameraX / 6 * 20 - 5, Graphics.TOP | Graphics.LEFT);

					for (int k = this.gemScrollRow; k < this.gemScrollRow + 4; ++k) {
						this.drawClipped(graphics, this.portraitImage, originX_, originY_ + 20 * (k - this.gemScrollRow), GameScreen.gemItems[k].icon << 4, 0, 16, 16);
					}
					originX_ += 24;
					for (int j = this.animTick; j < this.animTick + 4; ++j) {
						for (int i = 0; i < 4; ++i) {
							// Column i shows 16 consecutive entries starting at 12 + 16 * i. For
							// example, animTick 2, i 1 and j 3 give index 31. gemItems needs more
							// than animTick + 63 entries.
							this.drawClipped(graphics, this.portraitImage, originX_ + i * 24, originY_ + 20 * (j - this.animTick), GameScreen.gemItems[j + (i << 4) + 12].icon << 4, 0, 16, 16);
						}
						// The fifth column always reads entries 76 to 79, whatever the scroll.
						this.drawClipped(graphics, this.portraitImage, originX_ + 96, originY_ + 20 * (j - this.animTick), GameScreen.gemItems[j - this.animTick + 64 + 12].icon << 4, 0, 16, 16);
					}
				} else {
					int originX_ = originX + 24 + 8;
					int originY_ = originY + 51;
					bannerSprite.drawFrame(graphics, 23, 114, 160);
					Util.resetClip(graphics, 240, 320);
					// cameraX % 3 * 24 << 1 gives a 48 px column pitch, matching the icons.
					graphics.drawImage(cursorImage2, originX_ + (cameraX % 3 * 24 << 1) - 5, originY_ + cameraX / 3 * 24 - 5, Graphics.TOP | Graphics.LEFT);
					for (int j2 = 0; j2 < 3; ++j2) {
						for (int i2 = 0; i2 < 3; ++i2) {
							// craftItems must hold 9 entries.
							this.drawClipped(graphics, this.player.itemImage, originX_ + i2 * 48, originY_ + j2 * 23, GameScreen.craftItems[j2 * 3 + i2].icon << 4, 0, 16, 16);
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
					this.overlay.paint(graphics, this.tipX, this.tipY);
				}
			} else {
				int frame;
				if ((Util.frameCount & 0x2) == 0x0) {
					frame = 4;
				} else {
					frame = 5;
				}
				this.bannerSprite.drawFrame(graphics, frame, 115, 160);
				int originX_2 = originX + 13 + 78;
				final int originY_2 = originY + 51;
				this.drawEquipSlots(graphics);
				this.drawItemGrid(graphics, originX_2, originY_2);
				this.drawCounter(graphics, originX + 56, originY + 146);
				this.player.avatar.drawAnimation(graphics, 1, Util.frameCount, originX + 42, originY + 100);
				Util.resetClip(graphics, 240, 320);
				final Inventory inventory = this.player.inventory;
				if (inventory.items.size() > 0) {
					if (!this.bossVisible) {
						originX_2 = originX + 86;
						final int cellTop = originY + 46;
						this.tipX = originX + 3;
						// The tip sits at originY + 40 here, unlike originY + 126 on page 2.
						this.tipY = originY + 40;
						graphics.drawImage(this.cursorImage2, originX_2 + this.bossHp % 4 * 19, cellTop + this.bossHp / 4 * 20, Graphics.TOP | Graphics.LEFT);
						this.drawBuffer(graphics, this.tipX - 3, this.tipY - 3, this.tipWidth + 6, this.tipHeight + 6);
					} else {
						final int originY3 = originY + 160;
						originX_2 = originX + 16;
						graphics.drawImage(this.cursorImage2, originX_2 + this.selectedRow * 24, originY3, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (this.menuOpen) {
					this.paintButtons(graphics, this.menuWidth, 4 + this.fontHeight, originX_2 + 6, this.tipY - 16, this.actionCursor, 0xff6c00, -1, 0);
				}
				if (this.overlay != null) {
					this.overlay.paint(graphics, this.tipX, this.tipY);
				}
			}
			return;
		}
		if (this.menuOpen) {
			this.paintButtons(graphics, this.menuWidth, 4 + this.fontHeight, this.tipX, this.tipY, this.actionCursor, 0xff6c00, -1, 0);
		}
	}
}
