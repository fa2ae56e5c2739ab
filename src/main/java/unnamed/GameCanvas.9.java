package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the status bar and the menu pages. Every clip reset here assumes a
 * 320x240 screen.
 */
public final class GameCanvas extends FullCanvas implements Callback, Runnable {


	private int cameraY2;

	private int funds;					

	
	private byte mainMenuIndex;					

	private byte rowIndex;					

	private byte attributeType;				

	private byte cellIndex2;				
	private int listIndex;				
	private boolean inDetail;			
	private int selectedIndex;			
	private int pageIndex;			
	private byte gridIndex;				
	private int columnIndex;			
	private byte moveState;				
	private int taskIndex;					
	private int buttonCursor;		

	private int popupX;				
	private int popupY;				
	private int popupWidth;				
	private int popupHeight;			

	private boolean active2;						
	private boolean dialogOpen;						
	private boolean dropPending;						


	private Image countDigitsImage;					
	
	private static Image[] digitImages;					

	private Board digitRenderer;			

	private byte subState;					

	private MessagePanel tooltip;			
	private Mission[] tasks;				
	private int activeTaskCount;			
	private final int originX;					
	private final int originY;				
	private final int screenHeight;			
	private int actorY;
	

	/**
	 * Holds at most four labels, so buttonCount must stay at 4 or below, or drawTipBox reads past
	 * the end of this array.
	 */
	private String[] buttonLabels = new String[] {"", "", "", "", };
	

	private byte buttonCount;				
	private byte dropCount;				
	private int unitPrice;					

	
	public static GameCanvas instance;

	public Actor actor;

	/**
	 * Entry 1 is the key used to look up the current stage before drawing.
	 */
	static final String[] eventKeys = new String[] {
		"event", "stageID"
	};

	
	private Image coinImage;				
	private Image bgImage2;					
	private Image hpBar;					
	private Image mpBar;					
	private Image expBar;					
	private Image cursorImage2;				
	private Image selectImage;				
	private Image slotImage;				
	private Image markImage;				
	private int bindValue;					

	
	private final Font font = Resources.font;

	
	private final int fontHeight = font.getHeight();

	
	private final int emptyLabelWidth = this.font.stringWidth("暂无存档");

	
	private Image iconImage;

	
	private String caption;

	// 170x170 translucent black pixels used as a panel backdrop
	private int[] gradientColors;

	
	/**
	 * Six cell positions relative to the page origin. cellIndex2 must stay in the range 0..5.
	 */
	private final byte[][] cellOffsets = new byte[][] {
		{
			6, 57
		}
		, 
		{
			34, 43
		}
		, 
		{
			62, 57
		}
		, 
		{
			6, 94
		}
		, 
		{
			34, 110
		}
		, 
		{
			62, 94
		}
	};

	
	private int scrollOffset;					

	private boolean confirmOpen;

	private int countValue;				

	private int actionState;						

	private int actionIndex;						

	private int cellIndex;					

	private int animIdx;					

	private int actionLevel;				

	private int actionMode;					

	private boolean animating;

	private int listLength;

	private Image frameImage;

	private Image glowImage;

	// status bar; hidden on a few special stages
	private void drawStatus(Graphics graphics) {
		StageInfo stageInfo = DataStore.findStage(eventKeys[1]);
		int stageId;
		// The status bar is skipped on stages 100, 701 and 702.
		if ((stageId = stageInfo.id) == 100 || stageId == 701 || stageId == 702) {
			return;
		} else if (this.actor.hudHidden) {
			return;
		} else {
			DrawUtil.resetClip(graphics, 320, 240);
			graphics.drawImage(this.bgImage2, 0, 0, 0);

			
			drawNumber(graphics, this.countDigitsImage, this.actor.level, 35, 36, 3, 2, 0);
			
			drawNumber(graphics, this.countDigitsImage, Actor.stageIndex + 1, 13, 44, 1, 2, 0);

			
			// The clip width scales the 100 px bar to the share of hp left. For example, hp 37 of
			// 74 shows 50 px. The mp bar uses 80 px and the exp bar 60 px in the same way.
			graphics.setClip(41, 4, this.actor.hp * 100 / this.actor.maxHp, 11);
			graphics.drawImage(this.hpBar, 41, 4, 0);

			
			graphics.setClip(43, 18, this.actor.mp * 80 / this.actor.maxMp, 11);
			graphics.drawImage(this.mpBar, 43, 18, 0);

			
			graphics.setClip(43, 31, this.actor.exp * 60 / this.actor.maxExp, 11);
			graphics.drawImage(this.expBar, 43, 34, 0);

			drawScoreLine(graphics, this.countDigitsImage, digitImages[0], this.actor.hp, this.actor.maxHp, 47, 6, 6, 0, 0);
			drawScoreLine(graphics, this.countDigitsImage, digitImages[0], this.actor.mp, this.actor.maxMp, 47, 20, 6, 0, 0);
			return;
		}

	}

	
	private void drawSlotRow(Graphics graphics, boolean highlight, int slotWidth, int x, int y) {
		// Stages with id 600 and above show no quick-slot row.
		if (DataStore.findStage(eventKeys[1]).id >= 600) {
			return;
		}

		// Each column holds four quick slots. For example, columnIndex 2 covers slots 8..11.
		int firstSlot = this.columnIndex << 2;				
		// This keeps the row's centre at x+36 for any slot width. Width 24 leaves startX at x, and
		// width 36 moves it to x-18.
		int startX = x - ((slotWidth - 24) * 3 >> 1);			

		if (highlight) {
			DrawUtil.resetClip(graphics, 320, 240);
			for (int k = 0; k < 4; k++) {
				graphics.drawImage(this.glowImage, startX + k % 4 * slotWidth - 3, y - 3, 0);
			}
		}

		for (int k = firstSlot; k < firstSlot + 4; k++) {					
			// A negative item id marks an empty slot, which draws nothing.
			if (this.actor.quickSlotItems[k] >= 0) {						
				int[] icon = this.actor.quickSlotIcons[k];
				// The k % 4 maps the absolute slot to its position within the row, so slot 9 draws
				// second.
				int iconX = startX + k % 4 * slotWidth + 1;
				DrawUtil.drawRgb(graphics, icon, iconX, y + 1, 16, 16, 0, true);
				
				if (!this.actor.itemUsedFlags[k]) {
					drawNumber(graphics, this.countDigitsImage, this.actor.quickSlotCounts[k], startX + k % 4 * slotWidth + 9, y + 8, 3,
							0, 0);
				}
			}
		}

		// The digit image is a strip of ten equal glyphs.
		int digitW = this.countDigitsImage.getWidth() / 10;
		int digitH = this.countDigitsImage.getHeight();
		startX += 14;
		// Draws glyphs 1, 3, 7 and 9 of the strip, one beside each of the four slots.
		drawImageRegion(graphics, this.countDigitsImage, startX + slotWidth * 0 - 3, y, digitW * 1, 0, digitW, digitH);
		drawImageRegion(graphics, this.countDigitsImage, startX + slotWidth * 1 - 3, y, digitW * 3, 0, digitW, digitH);
		drawImageRegion(graphics, this.countDigitsImage, startX + slotWidth * 2 - 3, y, digitW * 7, 0, digitW, digitH);
		drawImageRegion(graphics, this.countDigitsImage, startX + slotWidth * 3 - 3, y, digitW * 9, 0, digitW, digitH);
	}

	
	private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		DrawUtil.resetClip(graphics, 320, 240);
		DrawUtil.drawBox(graphics, x, y, width, height);
	}

	
	private final void initShade() {
		if (this.gradientColors == null) {
			// 170*170 pixels of 0xCC000000, which is black at alpha 204. The buffer is built once
			// and reused on later calls.
			this.gradientColors = new int[28900];
			for (int i = 0; i < 28900; i++) {
				this.gradientColors[i] = -872415232;
			}
		}
	}

	
	private void drawShade(Graphics graphics, int x, int y) {
		// The 170x170 size here must match the buffer length set in initShade.
		DrawUtil.drawRgb(graphics, this.gradientColors, x, y, 170, 170, 0, true);
	}

	
	private void drawPage(Graphics graphics) {
		if (this.digitRenderer == null) {
			return;
		}

		drawShade(graphics, this.originX + 3, this.originY + 24);

		// blink the page frame unless the page has focus
		int frameIndex;
		// Bit 1 of animTick toggles the even and odd frame of each page. When the page has focus,
		// the odd frame stays shown.
		if ((DrawUtil.animTick & 2) == 0 && !this.active2) {
			frameIndex = this.mainMenuIndex << 1;
		} else {
			frameIndex = (this.mainMenuIndex << 1) + 1;
		}

		this.digitRenderer.drawFrame(graphics, frameIndex, 155, 120);

		
		// Only the first three pages show the avatar.
		if (this.mainMenuIndex < 3) {
			this.actor.avatar.drawAnimated(graphics, 1, DrawUtil.animTick, this.originX + 42, this.originY + 100);
		}

		DrawUtil.resetClip(graphics, 320, 240);

		switch (this.mainMenuIndex) {
			case 0: {
				drawNumber(graphics, this.countDigitsImage, this.actor.level, this.originX + 70, this.originY + 56, 2, 2, 0);
				
				int x = this.originX + 142;
				int y = this.originY + 55;
				drawNumber(graphics, this.countDigitsImage, this.actor.power, x, y, 4, 2, 0);

				
				drawNumber(graphics, this.countDigitsImage, this.actor.guard, x, y + 15, 4, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.actor.speed, x, y + 30, 4, 2, 0);

				
				drawNumber(graphics, this.countDigitsImage, this.actor.spirit, x, y + 45, 4, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.actor.freePoints, x + 7, y + 75 - 12, 4, 2, 0);

				
				if (this.active2) {
					DrawUtil.resetClip(graphics, 320, 240);
					int tipX = this.originX + 157;
					int tipY = this.originY + 54;
					// The mark steps 15 px per attribute, matching the 15 px stat rows above.
					graphics.drawImage(this.markImage, tipX, tipY + 15 * this.attributeType, 0);
				}

				int tipX = this.originX + 62;				
				int tipY = this.originY + 151;
				
				drawNumber(graphics, this.countDigitsImage, this.actor.getAttack(), tipX, tipY, 5, 0, 0);
				
				drawNumber(graphics, this.countDigitsImage, this.actor.getDefense(), tipX + 72, tipY, 5, 0, 0);
				
				// Chances are held scaled by 100, and the integer division drops the rest. For
				// example, 1250 shows as 12.
				drawNumber(graphics, this.countDigitsImage, this.actor.critChance / 100, tipX, tipY + 20, 5, 0, 0);
				
				drawNumber(graphics, this.countDigitsImage, this.actor.evadeChance / 100, tipX + 72, tipY + 20, 5,
						0, 0);
				

				if (this.active2) {
					drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
				}
				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 1: {
				int x = this.originX + 144;
				int y = this.originY + 67;
				
				drawNumber(graphics, this.countDigitsImage, this.actor.getAttack(), x, y, 5, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.actor.getDefense(), x, y + 20, 5, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.actor.critChance / 100, x, y + 40, 5, 2, 0);
				drawNumber(graphics, this.countDigitsImage, this.actor.evadeChance / 100, x, y + 60, 5, 2, 0);
				

				DrawUtil.resetClip(graphics, 320, 240);
				if (this.active2) {
					int cx = this.originX + this.cellOffsets[this.cellIndex2][0];
					int cy = this.originY + this.cellOffsets[this.cellIndex2][1];
					graphics.drawImage(this.cursorImage2, cx, cy, 0);
				}

				drawSideInfo(graphics);
				if (this.active2) {
					switch (this.subState) {
						case 0: 

							// Subpage 0 shows its panel only when the selected equipment slot is
							// filled.
							if (this.actor.equipment[currentSlotIndex()] == null) {
								break;
							}
							drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
							break;

						case 1: 
							
							DrawUtil.resetClip(graphics, 320, 240);
							// Entries are 24 px apart, counted from the first visible entry.
							graphics.drawImage(this.cursorImage2, this.originX + 16 + 24 * (this.listIndex - this.scrollOffset), this.originY + 160, 0);

							drawSelection(graphics);
							drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
							break;

						case 2: 
							drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
							break;
						
						default:
							break;
					}

					if (this.dialogOpen) {
						// place the menu right of the popup, or left if it would leave the screen
						int boxX;
						// actorY serves as the menu width. For example, with popupX 200,
						// popupWidth 80 and width 60, 286 exceeds 254, so the menu moves to 134.
						if ((boxX = this.popupX + this.popupWidth + 6) > 320 - this.actorY - 6) {
							boxX = this.popupX - this.actorY - 6;
						}

						// The shift binds after the subtraction, so this centres the stacked rows
						// on the popup.
						int boxY = this.popupY + (this.popupHeight - (4 + this.fontHeight) * this.buttonCount >> 1);
						drawTipBox(graphics, this.actorY, 4 + this.fontHeight, boxX, boxY, this.buttonCursor,
								16739328, -1, 0);
					}
				}

				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 2: {
				drawHeader(graphics, this.originX + 56, this.originY + 146);

				int x = this.originX + 86;
				int y = this.originY + 46;
				drawSideInfo(graphics);
				drawListBox(graphics, x + 5, y + 5);
				DrawUtil.resetClip(graphics, 320, 240);

				if (this.active2) {
					if (!this.inDetail) {
						// Drawing sets the popup position here, so other code reading
						// popupX/popupY sees the values from the last frame.
						this.popupX = this.originX + 3;
						this.popupY = this.originY + 126;
						// The grid is 4 columns of 19 px by rows of 20 px. For example, listIndex
						// 6 is column 2, row 1.
						graphics.drawImage(this.cursorImage2, x + this.listIndex % 4 * 19, y + this.listIndex / 4 * 20, 0);
						drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
					} else {
						int cy = this.originY + 160;
						x = this.originX + 16;
						graphics.drawImage(this.cursorImage2, x + this.selectedIndex * 24, cy, 0);
					}
				}

				if (this.dialogOpen) {
					drawTipBox(graphics, this.actorY, 4 + this.fontHeight, x + 6, this.popupY - 16, this.buttonCursor, 16739328, -1, 0);
				}
				DrawUtil.resetClip(graphics, 320, 240);
				if (this.confirmOpen) {
					graphics.setColor(0);
					graphics.fillRect(this.originX + 22, this.originY + 54, 134, 64);
					graphics.setColor(-1);
					// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two labels sit in
					// the overlay's lower corners.
					graphics.drawString("确定", this.originX + 22, this.originY + 115, 36);
					graphics.drawString("取消", this.originX + 156, this.originY + 115, 40);
					DrawUtil.drawCenteredString(graphics, "宝石合成数量", 320, this.originY + 58, -1, this.font);
					this.digitRenderer.drawAnimated(graphics, 13, DrawUtil.animTick, 154, this.originY + 80);
					drawNumber(graphics, this.countDigitsImage, this.countValue, 160, this.originY + 94, 4, 2, 0);
				}
				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 3: {
				int x = this.originX + 156;
				int y = this.originY + 54;
				drawNumber(graphics, this.countDigitsImage, this.actor.money, x, y, 2, 2, 0);
				int x2 = this.originX + 35;
				int y2 = this.originY + 81;
				for (int k = 0; k < 6; k++) {
					// There are six items per page. For example, page 2, cell 4 is item 16. Each
					// item's icon is a 16 px column of the strip.
					int index = this.pageIndex * 6 + k;
					int slotX = x2 + k % 3 * 46;
					int slotY = y2 + k / 3 * 36;
					drawImageRegion(graphics, this.actor.shopIcons, slotX, slotY, index << 4, 0, 16, 16);
					drawNumber(graphics, this.countDigitsImage, Actor.shopItems[index].price, slotX + 8 - 1, slotY + 16 + 6, 2, 2, 0);
				}
				drawSlotRow(graphics, false, 24, this.originX + 44, this.originY + 163);
				DrawUtil.resetClip(graphics, 320, 240);

				if (this.active2) {
					int cx;
					int cy;
					switch (this.moveState) {
						case 0: 
							cx = this.originX + 4;
							cy = this.originY + 43;
							graphics.drawImage(this.slotImage, cx + this.pageIndex * 36, cy, 0);
							break;

						case 1: 
							cx = this.originX + 30;
							cy = this.originY + 76;
							graphics.drawImage(this.cursorImage2, cx + this.gridIndex % 3 * 46, cy + this.gridIndex / 3 * 36, 0);
							if (!this.dropPending) {
								drawPanel(graphics, this.popupX - 3, this.popupY - 3, this.popupWidth + 6, this.popupHeight + 6);
								break;
							}
							graphics.drawImage(this.cursorImage2, this.originX + 39 + this.dropCount * 24, this.originY + 159, 0);

							break;

						default:
							break;
					}

					if (this.dialogOpen) {
						cx = this.popupX + this.popupWidth + 3;
						drawTipBox(graphics, this.actorY, 4 + this.fontHeight, cx, this.popupY - 16, this.buttonCursor, 16739328, -1, 0);
					}
				}
				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 4: {
				int x = this.originX + 26;
				int y = this.originY + 180;
				int firstIndex = 0;

				// scroll the six visible entries so the cursor stays in view
				if (this.listLength > 6) {
					// The visible window is six entries starting two before the cursor, clamped at
					// the end. For example, with 10 entries and cursor 9, it starts at 7 and is
					// clamped to 4.
					if (this.actionState > 2) {
						firstIndex = this.actionState - 2;
					}
					if (firstIndex + 6 > this.listLength) {
						firstIndex = this.listLength - 6;
					}
				}

				for (int k = firstIndex; k < firstIndex + 6; k++) {
					drawNumber(graphics, this.countDigitsImage, k, x + (k - firstIndex) * 24, y, 1, 0,
							0);
					drawImageRegion(graphics, this.frameImage, x + (k - firstIndex) * 24 - 5, y - 19, (this.actor.skillChains[this.actionIndex].keys[k] - 5) << 4, 0, 16, 16);
				}

				
				int cx = this.originX + 85;
				int cy = this.originY + 100;

				// play the chain step by step, then return to the idle frame
				if (this.animating) {
					// The animation index is the key times 4 plus 1.
					boolean done = this.actor.avatar.drawAnimated(graphics, (this.actor.skillChains[this.cellIndex].keys[this.animIdx] << 2) + 1, DrawUtil.animTick, cx, cy);

					
					// The step advances only on even frame ticks, after the current animation
					// reports it has finished.
					if ((DrawUtil.frameTick & 1) == 0 && done) {
						this.animIdx++;
						// After the last entry, the sequence resets to 0 and stops.
						if (this.animIdx > this.listLength - 1) {
							this.animating = false;
							this.animIdx = 0;
						}
					}
				} else {
					this.actor.avatar.drawAnimated(graphics, 1, DrawUtil.animTick, cx, cy);
				}


				DrawUtil.resetClip(graphics, 320, 240);
				
				int textX = this.originX + 167;
				int textY = this.originY + 49;
				int cost = this.actor.skillChains[this.actionIndex].getCost();
				graphics.setColor(-1);
				// "/points" is right-aligned at textX (anchor TOP|RIGHT), and the cost is drawn
				// right-aligned just before it. The cost turns red (0xFF0000) when points fall
				// short.
				int stringWidth = this.font.stringWidth("/" + this.actor.skillPoints);
				graphics.drawString("/" + this.actor.skillPoints, textX, textY, 24);
				if (this.actor.skillPoints >= cost) {
					graphics.drawString("" + cost, textX - stringWidth, textY, 24);
				} else {
					graphics.setColor(16711680);
					graphics.drawString("" + cost, textX - stringWidth, textY, 24);
				}

				if (this.active2) {
					switch (this.actionMode) {
						case 0: {
							int bx = this.originX + 34;
							int by = this.originY + 132;
							graphics.drawImage(this.slotImage, bx + this.actionIndex * 66, by, 0);
							
							if (this.dialogOpen) {
								drawTipBox(graphics, this.actorY, 4 + this.fontHeight, bx + 32 + this.actionIndex * 66, by - 32, this.buttonCursor, 16739328, -1, 0);
							}
							break;
						}

						case 1: {
							int bx = this.originX + 16;
							int by = this.originY + 156;
							graphics.drawImage(this.cursorImage2, bx + (this.actionState - firstIndex) * 24, by, 0);
							break;
						}

						case 2: {
							graphics.setColor(0);
							graphics.fillRect(this.originX + 8, this.originY + 24, 162, 161);
							int bx = this.originX + 22;
							int by = this.originY + 51;

							int frame;
							if ((DrawUtil.animTick & 2) == 0) {
								frame = 14;
							} else {
								frame = 15;
							}

							this.digitRenderer.drawFrame(graphics, frame, 155, 120);
							for (int k = 0; k < 6; k++) {
								drawImageRegion(graphics, this.frameImage, bx + k * 24 - 1, by - 1, k << 4, 0, 16, 16);
							}

							DrawUtil.resetClip(graphics, 320, 240);
							graphics.drawImage(this.cursorImage2, this.originX + 16 + this.actionLevel * 24, this.originY + 44, 0);
							DrawUtil.drawCenteredString(graphics, this.keyHelpTexts[this.actionLevel][0], 320, this.originY + 72, 16776960, this.font);
							// The wrapped text is limited to as many lines as fit in 170 px.
							DrawUtil.drawWrappedString(graphics, this.keyHelpTexts[this.actionLevel][1], 320, 240, 170 / this.fontHeight, this.originY + 102, -1, this.font);
							break;
						}
							
						default:
							break;
					}
				}
				break;
			}

			case 5: {
				if (this.activeTaskCount > 0) {
					int x = this.originX + 4;
					int y = this.originY + 62;
					if (this.active2) {
						// Tasks are 32 px apart, matching the coin spacing below.
						graphics.drawImage(this.slotImage, x + (this.taskIndex << 5), y, 0);
					}
					for (int k = 0; k < this.activeTaskCount; k++) {
						graphics.drawImage(this.coinImage, x + 12 + k * 32, y + 8, 0);
					}
					if (this.active2) {
						if (this.tasks[this.taskIndex].completed) {
							DrawUtil.drawCenteredString(graphics, "完成", 320, this.originY + 164, 16776960, this.font);
						} else {
							drawScrollingText(graphics, "奖励：" + this.tasks[this.taskIndex].reward, x + 8, this.originY + 164, 16776960, 154, this.font);
						}
					}
				}

				if (this.tooltip != null) {
					this.tooltip.draw(graphics, this.popupX, this.popupY);
				}
				break;
			}

			case 6: {
				int y = this.originY + 70;
				if (this.active2) {
					// Anchor 3 is HCENTER|VCENTER. The rows are 33 px apart.
					graphics.drawImage(this.selectImage, 160, y + this.rowIndex * 33, 3);
				}
				break;
			}

			default:
				break;
		}
		
		if (this.dropPending) {
			drawSlotRow(graphics, true, 36, this.originX + 44, 218);


			// blinking icon of the gem being placed into a slot
			int x = this.originX + 45 -18 + this.dropCount * 36;
			// The icon is visible 5 of every 8 ticks, and only on the gem page.
			if ((DrawUtil.animTick % 8 < 5) && (this.mainMenuIndex == 2)) {
				// The bag index is listIndex plus 20 per selectedIndex. For example, 3 and 1 give
				// 23, which must be below the bag size or elementAt throws.
				ItemSlot slot = (ItemSlot) this.actor.gemBag.slots.elementAt(this.listIndex + this.selectedIndex * 20);
				drawImageRegion(graphics, this.actor.gemIcons, x, 219, slot.item.iconIndex << 4, 0, 16, 16);
			}
		}
	}

	

	
	/**
	 * Draws buttonCount stacked buttons. Each row starts height-2 below the last, so neighbouring
	 * borders overlap by 2 px. The highlighted row uses highlightColor and the other rows are
	 * white.
	 */
	private void drawTipBox(Graphics graphics, int width, int height, int x, int y, int highlighted, int highlightColor, int textColor, int style) {
		for (int k = 0; k < this.buttonCount; k++) {
			drawPanel(graphics, x, y + k * (height - 2), width, height);
			// Clipping to the row cuts labels wider than the box at its edge.
			graphics.setClip(x, y + k * (height - 2), width, height);

			DrawUtil.drawText(graphics, this.buttonLabels[k], x + (width - this.font.stringWidth(this.buttonLabels[k]) >> 1), y + k * (height - 2) + (height - this.font.getHeight() >> 1), highlighted == k ? highlightColor : -1, style);
		}
	}

}
