package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {
	public static GameScreen instance;

	private final Font font = Keys.defaultFont;
	private final int fontHeight = font.getHeight();
	private byte state;
	private byte prevState;
	private Sprite menuSprite;
	private byte menuIndex;
	private static MusicPlayer musicPlayer;
	/**
	 * Volume settings in percent, in steps of 25.
	 */
	private final byte[] volumeLevels = {0, 25, 50, 75, 100};
	private Image backImage;
	private Image frameImage;
	private boolean paused;
	private int[] cellIndices;
	private int counter;
	private String primaryText;
	private String secondaryText;
	private int wJump;
	private int scrollX2;
	private int cameraY;
	private int animStep;
	private int animLimit;
	private byte cellIndex;
	private int bossHp;
	private int pageIndex;
	private int groupIndex;
	private byte shopSub;
	private int badgeTimer;
	private int rewardIndex;
	private int actionCursor;
	private int cameraX;
	private int shopMode;
	private byte modeBattle = 1;
	private int tipX;
	private int tipY;
	private int tipWidth;
	private int tipHeight;
	private boolean cursorVisible;
	private boolean menuOpen;
	private boolean closing;
	private byte subMode;
	private String itemName;
	private Panel overlay;
	private Unit[] equippedItems;
	private int rewardCount;
	private final int originX;
	private final int originY;
	private int menuWidth;
	private String[] menuLabels = {"", "", "", ""};
	private byte buttonCount;
	private Vector bagItems;
	private byte armorType;
	private boolean craftMode;
	private int unitPrice;
	static ItemType[] gemItems;
	static Buff[] craftItems;
	private int chapter;
	public Battle player;
	/**
	 * Hex RGB values used in <c=...> text markup. Index 5 colours the recycle price.
	 */
	public static final String[] colorCodes = { "ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369" };
	private int buyCount;
	private byte columns;
	private final int emptyLabelWidth = font.stringWidth("暂无存档");
	private int animTick;
	private int gemScrollRow;
	private byte direction;
	private byte facing;
	/**
	 * Six equipment cells, each an {x, y} offset from the screen origin, indexed by cellIndex.
	 */
	private final byte[][] buttonPositions = {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
	private int bagScrollStart;
	private boolean inDetail;
	private int detailMax;
	private int bonusPoints;
	private int bonusTimer;
	private int actionSlot;
	private int actionRow;
	private int actionTick;
	private int animIndex;
	private int actionMode;
	private boolean animating;
	private int descW;
	private ItemType currentSkillSprite;
	private Buff currentEffectSprite;
	private int detailIndex;

	private void buildEquippedTip() {
		byte pairIdx = equipSlot();
		// The tip is anchored at the selected cell's button, offset 28 right and 16 down.
		tipX = originX + buttonPositions[cellIndex][0] + 28;
		tipY = originY + buttonPositions[cellIndex][1] + 16;
		// An empty slot clears the tip entirely, including its size.
		if (player.equipSlots[pairIdx] != null) {
			tipWidth = 96;
			tipHeight = 96;
			byte cnt = player.equipSlots[pairIdx].enhanceLevel;
			// A "+n" suffix is added only when the enhance level is positive.
			String str = player.equipSlots[pairIdx].template.getName() + (cnt > 0 ? new StringBuffer().append("+").append(cnt).toString() : "") + "\n" + player.equipSlots[pairIdx].getDescription();
			// The panel uses a line gap of one tenth of the font height.
			overlay = new Panel(str, tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
		} else {
			tipHeight = tipWidth = 0;
			overlay = null;
		}
	}

	private void buildItemTip() {
		String goodInfoStr = "";
		if (shopMode == 0) {
			tipWidth = 136;
			tipHeight = 34;
			tipX = originX + 20;
			tipY = originY + 134;
			currentSkillSprite = null;
			// cameraX is a cell in a grid `columns` wide. The first column, the last column and
			// the middle columns each read gemItems with a different index formula, so every
			// formula must stay within the array.
			if (cameraX % columns == 0) {
				currentSkillSprite = gemItems[gemScrollRow + cameraX / columns];
			} else if (cameraX % columns == columns - 1) {
				currentSkillSprite = gemItems[cameraX / columns + 64 + 12];
			} else {
				int row = cameraX / columns;
				int column = (cameraX - 1) % columns;
				currentSkillSprite = gemItems[animTick + (column << 4) + 12 + row];
			}
			itemName = currentSkillSprite.getName();
			ItemType props = currentSkillSprite;
			StringBuffer gi = new StringBuffer(props.description);
			if (props.attack > 0)
				gi.append(new StringBuffer().append("攻击+").append(props.attack).toString());
			if (props.defense > 0)
				gi.append(new StringBuffer().append("防御+").append(props.defense).toString());
			if (props.life > 0)
				gi.append(new StringBuffer().append(",生命+").append(props.life).toString());
			if (props.mana > 0)
				gi.append(new StringBuffer().append(",魔法+").append(props.mana).toString());
			if (props.strength > 0)
				gi.append(new StringBuffer().append(",力量+").append(props.strength).toString());
			if (props.agility > 0)
				gi.append(new StringBuffer().append(",敏捷+").append(props.agility).toString());
			if (props.wisdom > 0)
				gi.append(new StringBuffer().append(",智慧+").append(props.wisdom).toString());
			if (props.stamina > 0)
				gi.append(new StringBuffer().append(",耐力+").append(props.stamina).toString());
			if (props.critical > 0)
				gi.append(new StringBuffer().append(",暴击+").append(props.critical).toString());
			if (props.accuracy > 0)
				gi.append(new StringBuffer().append(",命中+").append(props.accuracy).toString());
			if (props.dodge > 0)
				gi.append(new StringBuffer().append(",闪避+").append(props.dodge).toString());
			gi.append(".");
			gi.append(new StringBuffer().append("\n需要等级:").append(props.level).append("\n").append("价格:").append(props.price).toString());
			goodInfoStr = gi.toString();
		} else if (shopMode == modeBattle) {
			tipWidth = 136;
			tipHeight = 40;
			tipX = originX + 24;
			tipY = originY + 126;
			currentEffectSprite = null;
			currentEffectSprite = craftItems[cameraX];
			itemName = currentEffectSprite.getName();
			Buff props = currentEffectSprite;
			goodInfoStr = new StringBuffer().append(props.description).append("\n").append("价格:").append(props.price).toString();
		}
		overlay = new Panel(new StringBuffer().append(itemName).append("\n").append(goodInfoStr).toString(), tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
	}

	private void buildRecipeTip() {
		tipWidth = 138;
		tipHeight = 40;
		tipX = originX + 20;
		tipY = originY + 150;
		itemName = GemSlot.names[detailIndex];
		String str = GemSlot.descriptions[detailIndex];
		overlay = new Panel(new StringBuffer().append(itemName).append("\n").append(str).toString(), tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
	}

	private void showItemTip(Vector obj) {
		if (obj.size() > 0) {
			tipWidth = 84;
			tipHeight = 64;
			tipX = originX + 40;
			tipY = originY + 60;
			Object objTmp = obj.elementAt(bossHp + pageIndex * 20);
			String tempStr = "";
			if (objTmp instanceof Item) {
				itemName = ((Item) objTmp).template.getName();
				tempStr = ((Item) objTmp).template.description;
				if (craftMode)
					tempStr = new StringBuffer().append(tempStr).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(((Item) objTmp).template.price / 5).append("。").toString();
			} else if (objTmp instanceof Entry) {
				byte cnt = ((Entry) objTmp).enhanceLevel;
				itemName = new StringBuffer().append(((Entry) objTmp).template.getName()).append(cnt > 0 ? new StringBuffer().append("+").append(cnt).toString() : "").toString();
				tempStr = ((Entry) objTmp).getDescription();
				if (craftMode)
					tempStr = new StringBuffer().append(tempStr).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(((Entry) objTmp).template.price / 5).append("。").toString();
			} else if (objTmp instanceof Material) {
				itemName = ((Material) objTmp).name;
				tempStr = ((Material) objTmp).description;
				if (craftMode)
					tempStr = new StringBuffer().append(tempStr).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(100).append("。").toString();
			} else if (objTmp instanceof GemSlot) {
				itemName = ((GemSlot) objTmp).name;
				tempStr = ((GemSlot) objTmp).description;
				if (craftMode)
					tempStr = new StringBuffer().append(tempStr).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(100).append("。").toString();
			} else if (objTmp instanceof Action) {
				itemName = ((Action) objTmp).name;
				tempStr = ((Action) objTmp).description;
			}
			overlay = new Panel(new StringBuffer().append(itemName).append("\n").append(tempStr).toString(), tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
		} else {
			overlay = null;
		}
	}

	private void buildGemTip() {
		tipX = originX + 8;
		// Entries 3 to 5 place the tip near the top of the panel; entries 0 to 2 place it lower.
		if (shopSub > 2)
			tipY = originY + 10;
		else
			tipY = originY + 116;
		tipWidth = 160;
		tipHeight = 70;
		itemName = Battle.skills[groupIndex * 6 + shopSub].name;
		// Skills are grouped six to a page, and shopSub is the position within the group.
		String cmdStr = new StringBuffer().append("<c=00ff00,0,1>").append(itemName).append("</c>\n").append(Battle.skills[groupIndex * 6 + shopSub].description).toString();
		overlay = new Panel(cmdStr, tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
	}

	private void buildRewardTip(boolean alternate, int itemType) {
		tipX = originX + 12;
		tipY = originY + 90;
		tipWidth = 154;
		tipHeight = 60;
		String more = null;
		if (rewardCount > 0) {
			// Two separate tables map itemType to a progress line. Types with no case add nothing.
			// Cases 3 and 8 show the kill counters held in direction and facing rather than
			// inventory counts.
			if (!alternate) {
				switch (itemType) {
				case 0:
					int ghostEyes = player.inventory.countOf(2);
					more = new StringBuffer().append("得到兽骨").append(ghostEyes).toString();
					break;
				case 2:
					int demonEssence = player.inventory.countOf(4);
					more = new StringBuffer().append("已得到魔精").append(demonEssence).toString();
					break;
				case 3:
					byte wolfKills = direction;
					more = new StringBuffer().append("已杀死狼").append(wolfKills).toString();
					break;
				case 4:
					int bag = player.inventory.countOf(5);
					more = new StringBuffer().append("已得到包裹").append(bag).toString();
					break;
				case 5:
					int spider = player.inventory.countOf(6);
					more = new StringBuffer().append("已得到蜘蛛丝").append(spider).toString();
					break;
				case 6:
					int spiderEggs = player.inventory.countOf(7);
					more = new StringBuffer().append("已得到育母蜘蛛丝").append(spiderEggs).toString();
					break;
				case 7:
					int claw = player.inventory.countOf(8);
					more = new StringBuffer().append("已得到爪子").append(claw).toString();
					break;
				case 8:
					byte wickedCount = facing;
					more = new StringBuffer().append("已杀死恶魔").append(wickedCount).toString();
					break;
				case 10:
					int skin = player.inventory.countOf(11);
					more = new StringBuffer().append("已得到皮毛").append(skin).toString();
					break;
				case 11:
					int ice = player.inventory.countOf(12);
					more = new StringBuffer().append("已得到寒铁").append(ice).toString();
					break;
				case 13:
					int steel = player.inventory.countOf(14);
					more = new StringBuffer().append("已得到萨钢").append(steel).toString();
					break;
				case 14:
					int armor = player.inventory.countOf(15);
					more = new StringBuffer().append("已得到铠甲").append(armor).toString();
					break;
				default:
					break;
				}
			} else {
				switch (itemType) {
				case 6:
					int demonEssence = player.inventory.countOf(4);
					more = new StringBuffer().append("已得到魔精").append(demonEssence).toString();
					break;
				case 9:
					int craystal = player.inventory.countOf(9);
					more = new StringBuffer().append("已得到冰晶").append(craystal).toString();
					break;
				case 16:
					int spider = player.inventory.countOf(6);
					int crystal = player.inventory.countOf(9);
					int steel = player.inventory.countOf(14);
					more = new StringBuffer().append("已得到蜘蛛丝").append(spider).append(";").append("已得到冰晶").append(crystal).append(";").append("已得到萨钢").append(steel).toString();
					break;
				default:
					break;
				}
			}
			// When rewardCount > 0, equippedItems[rewardIndex] must be non-null. The extra
			// progress line is added only when a case above set `more`.
			String detail = new StringBuffer().append(equippedItems[rewardIndex].name).append("\n").append(equippedItems[rewardIndex].description).append(more == null ? "" : new StringBuffer().append("\n").append(more).toString()).toString();
			overlay = new Panel(detail, tipWidth, tipHeight, font.getHeight() / 10, font.getHeight(), font);
		} else {
			overlay = null;
		}
	}

	private void initBindMenu() {
		menuOpen = true;
		actionCursor = 0;
		menuLabels[0] = "绑定";
		menuLabels[1] = "预览";
		menuLabels[2] = "撤销";
		menuLabels[3] = "取消";
		buttonCount = 4;
		// The menu width comes from the first label only. This works because every label set here
		// has the same character count.
		menuWidth = font.stringWidth(menuLabels[0]) + 6;
	}

	private void handleMenuAction() {
		menuOpen = false;
		// Cursor 0 enters bind mode for slot 0 and returns. Cursor 1 starts the preview from tick
		// 0 for the current row. Cursor 2 resets that row's hotkey to the default. The last option
		// only closes the menu.
		if (actionCursor == 0) {
			actionMode = 1;
			actionSlot = 0;
			return;
		}
		if (actionCursor == 1) {
			Util.tick = 0;
			animating = true;
			actionTick = actionRow;
			animIndex = 0;
		} else if (actionCursor == 2) {
			player.hotkeys[actionRow].clear();
			player.hotkeys[actionRow].assign(player.defaultHotkey);
		}
	}

	private void initUpgradeMenu() {
		menuOpen = true;
		actionCursor = 0;
		if (Battle.skills[groupIndex * 6 + shopSub].bindable && Battle.skills[groupIndex * 6 + shopSub].level > 0) {
			menuLabels[0] = "升级";
			menuLabels[1] = "绑定";
			menuLabels[2] = "取消";
			buttonCount = 3;
		} else {
			menuLabels[0] = "升级";
			menuLabels[1] = "取消";
			buttonCount = 2;
		}
		menuWidth = font.stringWidth(menuLabels[0]) + 6;
	}

	private void handleUpgradeAction() {
		if (menuOpen) {
			menuOpen = false;
			if (actionCursor == 0) {
				if (player.skillPoints > 0) {
				}
				Skill gemSlot = Battle.skills[groupIndex * 6 + shopSub];
				if (gemSlot.prerequisitesMet()) {
					if (gemSlot.levelUp()) {
						player.updateStats(false);
						player.skillPoints -= 0;
						// Upgrading skill index 9 re-applies the skill in every bound slot that
						// holds one, across all 8 slots.
						if (groupIndex * 6 + shopSub == 9) {
							for (int i = 0; i < 8; i++) {
								if (player.slotBound[i] && player.slotSkill[i] >= 0) {
									player.applySkill(i, player.slotSkill[i]);
									player.refreshSlot(i);
								}
							}
						}
					} else {
						addMessage("最高等级", 0, (byte) 1);
					}
				} else {
					addMessage("前面技能需到5级", 0, (byte) 1);
				}
			}
			// A third button exists only for bindable skills that already have a level. There,
			// cursor 1 is the bind action: it closes the tip and sets closing.
			if (buttonCount > 2) {
				if (actionCursor == 1) {
					overlay = null;
					closing = true;
					armorType = 0;
					return;
				}
			}
		}
	}

	private void setupMenu(Vector vector, byte idx) {
		Object tmp;
		// The menu opens unless the list is present but empty.
		if (vector == null || vector.size() != 0) {
			menuOpen = true;
			actionCursor = 0;
			if (idx == 3) {
				if (craftMode) {
					Quest item = (Quest) vector.elementAt(pageIndex * 20 + bossHp);
					Quest quest = item;
					switch (quest.kind) {
					case 0:
						menuLabels[0] = "出售";
						menuLabels[1] = "取消";
						buttonCount = 2;
						// The sell price is one fifth of the template price, in integer division.
						unitPrice = ((Entry) quest).template.price / 5;
						break;

					case 3:
						menuLabels[0] = "出售";
						menuLabels[1] = "取消";
						buttonCount = 2;
						// The per-unit fifth is taken before multiplying by the stack size. A
						// price of 12 with 3 in the stack sells for 2 * 3 = 6, not 7.
						unitPrice = ((Item) quest).template.price / 5 * ((Item) quest).count;
						descW = quest.getCount();
						break;

					case 4:
						// Kind 4 entries open no menu while selling.
						menuOpen = false;
						break;

					default:
						menuLabels[0] = "出售";
						menuLabels[1] = "取消";
						buttonCount = 2;
						// Other kinds sell for a flat 100 per unit.
						unitPrice = quest.getCount() * 100;
						descW = quest.getCount();
						break;
					}
				} else {
					tmp = vector.elementAt(pageIndex * 20 + bossHp);
					if (tmp instanceof Entry) {
						menuLabels[0] = "装备";
						menuLabels[1] = "丢弃";
						menuLabels[2] = "取消";
						buttonCount = 3;
					} else if (tmp instanceof Item) {
						// Consumables below level 3 get use, drop, hotkey and cancel. Higher
						// levels get only the confirm buttons.
						if (((Item) tmp).template.level < 3) {
							menuLabels[0] = "食用";
							menuLabels[1] = "丢弃";
							menuLabels[2] = "快键";
							menuLabels[3] = "取消";
							buttonCount = 4;
						} else {
							setConfirmButtons();
						}
					} else if (tmp instanceof Material) {
						// Materials below grade 3 can be combined. At grade 3 only the confirm
						// buttons are offered.
						if (((Material) tmp).getGrade() < 3) {
							menuLabels[0] = "合成";
							menuLabels[1] = "丢弃";
							menuLabels[2] = "取消";
							buttonCount = 3;
						} else {
							setConfirmButtons();
						}
					} else {
						Quest quest;
						if ((quest = (Quest) tmp).kind != 4) {
							setConfirmButtons();
						} else {
							menuOpen = false;
						}
					}
				}
			} else if (idx == 2) {
				if (player.equipSlots[equipSlot()] == null) {
					menuLabels[0] = "装备";
					menuLabels[1] = "取消";
					buttonCount = 2;
				} else {
					menuLabels[0] = "换装";
					menuLabels[1] = "取下";
					menuLabels[2] = "取消";
					buttonCount = 3;
				}
			}
			menuWidth = font.stringWidth(menuLabels[0]) + 6;
		}
	}

	private void collectItems() {
		if (bagItems == null)
			bagItems = new Vector(5);
		bagItems.removeAllElements();
		for (int i = 0; i < player.inventory.items.size(); i++) {
			Entry item;
			// Only equipment whose template slot matches the selected cell is listed.
			if (player.inventory.items.elementAt(i) instanceof Entry && ((Entry) player.inventory.items.elementAt(i)).template.slot == equipSlot()) {
				item = (Entry) player.inventory.items.elementAt(i);
				bagItems.addElement(item);
			}
		}
		// With matches, switch to list mode with the cursor at the first entry. With none, show
		// the no-equipment message.
		if (bagItems.size() > 0) {
			subMode = 1;
			bossHp = 0;
			showItemTip(bagItems);
		} else {
			showNoEquipMessage();
		}
	}

	private void useSelectedItem(Vector vector) {
		byte effectIdx = 20;
		// Lists are paged 20 entries at a time, so the absolute index is page * 20 + cursor.
		Object tmpObj = vector.elementAt(effectIdx * pageIndex + bossHp);
		menuOpen = false;
		if (tmpObj instanceof Entry) {
			Entry item = (Entry) tmpObj;
			if (actionCursor == 0) {
				Entry item2 = item;
				player.equip(item2.template.slot, item2);
				// After equipping, the cursor moves to the slot the item went into, and the tip is
				// rebuilt for that slot.
				cellIndex = item.template.slot;
				subMode = 0;
				buildEquippedTip();
			} else if (actionCursor == 1) {
				player.inventory.remove((Quest) item);
			}
		} else if (tmpObj instanceof Item) {
			Item sItem = (Item) tmpObj;
			if (actionCursor == 0) {
				useItem(sItem);
				// Using an item consumes one from the stack. Dropping removes the whole stack, and
				// the slot counts are adjusted by the same amount.
				player.inventory.remove(sItem, 1);
				adjustSlotCounts(sItem.template, 1, false);
			} else if (actionCursor == 1) {
				player.inventory.remove(sItem);
				adjustSlotCounts(sItem.template, sItem.count, false);
			} else if (actionCursor == 2) {
				closing = true;
				armorType = 0;
			}
		} else if (tmpObj instanceof Material) {
			Material mItem = (Material) tmpObj;
			Quest q = mItem;
			// A grade 3 material cannot be combined; option 0 discards it.
			if (mItem.getGrade() == 3) {
				if (actionCursor == 0) {
					player.inventory.remove(q);
				}
			} else if (actionCursor == 0) {
				// gems of the same kind and id are combined three to one
				int costGem = 0;
				Quest originalItem = (Material) q;
				byte kind = q.kind;
				for (int i = 0, qSize = player.inventory.items.size(); i < qSize; i++) {
					Quest tmpQuest = (Quest) player.inventory.items.elementAt(i);
					if (kind == tmpQuest.kind) {
						switch (kind) {
						case 0:
							break;

						default:
							if (q.id == tmpQuest.id) {
								costGem += tmpQuest.getCount();
							}
							break;
						}
					}
				}
				bonusTimer = costGem;
				detailMax = bonusTimer / 3;
				// With fewer than 3 matching gems, detail mode stays off and a shortage message is
				// shown instead.
				if (detailMax > 0) {
					inDetail = true;
					bonusPoints = detailMax;
				} else {
					inDetail = false;
					detailMax = 0;
					addMessage("宝石数量不足", 1000, (byte) 1);
				}
			} else if (actionCursor == 1) {
				player.inventory.remove(q);
			}
		} else {
			if (!(tmpObj instanceof Action)) {
				if (actionCursor == 0) {
					player.inventory.removeAt(bossHp);
				}
			}
		}
		// Removing an entry can leave the cursor past the end of the list. Step it back until
		// page*20 + cursor is in range. For example, on page 1 at cursor 0 with 20 entries left,
		// index 20 is out of range, so the cursor drops to -1 and the page is then moved back.
		while (pageIndex * effectIdx + bossHp > vector.size() - 1) {
			bossHp--;
		}
		// A negative cursor means the current page emptied. Move to the previous page's first
		// slot. If that goes below page 0, the list is empty: clear the tip and cursor, and show
		// the no-equipment message.
		if (bossHp < 0) {
			bossHp = 0;
			if (--pageIndex < 0) {
				overlay = null;
				cursorVisible = false;
				pageIndex = 0;
				showNoEquipMessage();
			}
		}
		showItemTip(vector);
	}

}
