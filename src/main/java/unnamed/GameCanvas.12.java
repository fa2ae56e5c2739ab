package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas holding game state, scripted movement and record-store saves. It runs as the
 * Runnable and receives Callback events.
 */
public final class GameCanvas extends FullCanvas implements Callback, Runnable {		
	public static GameCanvas instance;
	private final Font font = Fonts.defaultFont;
	private final int fontHeight = font.getHeight();	
	private byte screenState;
	private byte lastScreenState;
	private byte levelIndex;
	private Image background;
	private Image bgImage;
	private static ImageCache musicPlayer;
	private String coverMusicPath = "/cover.mid";
	private byte volumeIndex;
	private final byte[] volumeLevels = {0, 25, 50, 75, 100};
	private MessagePanel activeLayer;
	private String[] archiveNames = {"", "", ""};
	private int[] archiveSlots = {-1, -1, -1};
	private Image panelImage;
	private Image iconImage;
	private Level map;
	private int cameraY;
	private int cursorX;
	private int scrollOffset2;
	private DataStore scriptRunner;
	private int cameraStepX;
	private int offsetX;
	private int cameraX2;
	private int cameraY2;
	private int mapWidthPx;
	private int funds;
	private Actor[] actors;
	private int[] moveDirections;
	private int[] moveSpeeds;
	private int[] moveTargets;
	private int[] moveProgress;
	private boolean followCamera;
	private boolean enemyNear;
	private int enemyPower;
	private int lineHeight2 = font.getHeight();
	private int barX = 262;
	private String[] textLines;
	private int pageIndex = 0;
	private int itemIndex = 0;
	private boolean textCentered;
	private static String picPath = "/pic/";
	private int columnIndex;
	private int popupWidth;
	private Mission[] tasks;
	private int activeTaskCount;
	private final int originX;
	private final int originY;
	private final int screenHeight;
	private int actorY;
	private int unitPrice;
	private static BaseItem[] itemDefs;
	private static Skill[] sortItems;
	private Vector activeTasks = new Vector(100, 20);
	private Vector dialogList = new Vector(10, 5);
	private int lastRecordId;
	public GameState player;
	private boolean paused2;
	static final String[] eventKeys = {"event", "stageID"};
	private int bindValue;
	private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
	private byte flagA;
	private byte demonKillCount;
	private Image tempImage;
	private int animFrame2;
	private int animSpeed;
	private int animTime;
	public static int initState;
	private static boolean cheatEnabled;

	final boolean checkCondition(boolean completed, int index) {
		boolean result;
		// A task that isTaskDone rejects always fails. Once it passes, the listed indices also
		// need the named items in the inventory or a counter at exactly 10, and every other index
		// passes.
		if(this.isTaskDone(completed, index)) {
			if(!completed) {
				switch(index) {
				case 0:
					if(this.player.inventory.contains(new Potion(2, 0))) {
						return true;
					}

					return false;
				case 2:
					if(this.player.inventory.contains(new Potion(4, 0))) {
						return true;
					}

					return false;
				case 3:
					if(this.flagA == 10) {
						return true;
					}

					return false;
				case 4:
					if(this.player.inventory.contains(new Potion(5, 0))) {
						return true;
					}

					return false;
				case 5:
					if(this.player.inventory.contains(new Potion(6, 0))) {
						return true;
					}

					return false;
				case 6:
					if(this.player.inventory.contains(new Potion(7, 0))) {
						return true;
					}

					return false;
				case 7:
					if(this.player.inventory.contains(new Potion(8, 0))) {
						return true;
					}

					return false;
				case 8:
					if(this.demonKillCount == 10) {
						return true;
					}

					return false;
				case 10:
					if(this.player.inventory.contains(new Potion(11, 0))) {
						return true;
					}

					return false;
				case 11:
					if(this.player.inventory.contains(new Potion(12, 0))) {
						return true;
					}

					return false;
				case 13:
					if(this.player.inventory.contains(new Potion(14, 0))) {
						return true;
					}

					return false;
				case 14:
					if(this.player.inventory.contains(new Potion(15, 0))) {
						return true;
					}

					return false;
				}
			} else {
				switch(index) {
				case 6:
					if(this.player.inventory.contains(new Potion(4, 0))) {
						return true;
					}

					return false;
				case 9:
					if(this.player.inventory.contains(new Potion(9, 0))) {
						return true;
					}

					return false;
				case 16:
					if(this.player.inventory.contains(new Potion(9, 0)) && this.player.inventory.contains(new Potion(14, 0)) && this.player.inventory.contains(new Potion(6, 0))) {
						return true;
					}

					return false;
				}
			}

			result = true;
		} else {
			result = false;
		}

		return result;
	}

	private void showUpdatedNotice() {
		this.showMessage("\u5f53\u524d\u4efb\u52a1\u5df2\u66f4\u65b0\u3002\u8bf7\u4f7f\u7528\u5de6\u8f6f\u952e\u67e5\u770b");
	}

	private void sendAction(int i1, int i2) {
		this.player.inventory.add(new Potion(i1, i2));
	}

	private void addTask(int actorId, int sortId, byte state, int x, int y) {
		try {
			// Sort ids up to 9, and the ids listed below, never produce a sprite.
			if(sortId <= 9) {
				return;
			}

			switch(sortId) {
			case 13:
			case 14:
			case 16:
			case 19:
			case 34:
			case 37:
			case 43:
			case 45:
			case 46:
			case 47:
			case 49:
			case 51:
			case 53:
			case 54:
			case 59:
			case 60:
			case 61:
			case 63:
			case 64:
			case 65:
			case 66:
			case 68:
			case 80:
			case 94:
			case 100:
				return;
			}

			StageInfo stageId;
			// The current stage id is recorded on every spawn that gets past the filters, even if
			// the lookup below later throws.
			this.lastRecordId = (stageId = DataStore.getStage(eventKeys[1])).id;
			BaseItem baseItem = null;

			Actor task;
			for(int i = 0; i < itemDefs.length; ++i) {
				if((baseItem = itemDefs[i]).sortId == sortId) {
					break;
				}
			}

			if(baseItem == null) {
				throw new Exception("No Such SortID: " + sortId);
			}

			Skill skill;
			// Categories 0, 9 and 10 become a Command built from the matching Skill. Everything
			// else becomes a Monster2, and the state byte doubles as its drop rate.
			switch(baseItem.category) {
			case 0:
			case 9:
				skill = null;

				for(int i = 0; i < sortItems.length; ++i) {
					if((skill = sortItems[i]).sortId == sortId) {
						break;
					}
				}

				if(skill == null) {
					throw new Exception("No Such SortID: " + sortId);
				}

				task = new Command(actorId, skill, x, y);
				break;
			case 10:
				skill = null;

				for(int i = 0; i < sortItems.length; ++i) {
					if((skill = sortItems[i]).sortId == sortId) {
						break;
					}
				}

				if(skill == null) {
					throw new Exception("No Such SortID: " + sortId);
				}

				task = new Command(actorId, skill, x, y);
				break;
			default:
				Monster2 monster;
				task = monster = new Monster2(actorId, baseItem, x, y);
				byte dropRate = state;
				monster.dropRate = dropRate;
			}

			task.setState(state);
			this.addSprite(task);
		} catch (Throwable thrown) {
			// Checked exceptions are passed through rethrow so this method needs no throws clause.
			throw rethrow(thrown);
		}
	}

	private void updateTaskValue(int kind, int value) {
		int size = this.activeTasks.size();

		for(int i = 0; i < size; ++i) {
			Actor task;
			if((task = (Actor)this.activeTasks.elementAt(i)).kind == kind) {
				((Command)task).amount = value;
				((Command)task).recalc();
			}
		}
	}

	private void setPlayerPosition(int x, int y, byte dir) {
		this.player.tileX = x;
		this.player.tileY = y;
		this.player.setState(dir);
		this.player.refresh();
		this.updateScroll();
	}

	private void replacePlayer(int x, int y) {
		this.player.reset();
		// The old player is removed from activeTasks before createPlayer, and every path step is
		// reset to -1 afterwards.
		this.activeTasks.removeElement(this.player);
		this.createPlayer(x, y);

		for(int i = 0; i < this.player.pathSteps.length; ++i) {
			this.player.pathSteps[i] = -1;
		}

	}

	private void setTaskFlag(int id, byte flag) {
		Actor task;
		if((task = this.findTask(id)) != null) {
			task.setState(flag);
		}
	}

	private void setPaused2(boolean paused2) {
		this.paused2 = paused2;
	}

	private void allocateTasks(int count) {
		// This replaces the previous batch. The five arrays stay parallel and share one index per
		// moving actor.
		this.actors = new Actor[count];
		this.moveDirections = new int[count];
		this.moveSpeeds = new int[count];
		this.moveTargets = new int[count];
		this.moveProgress = new int[count];
	}

	private void queueTask(int id, int dir, int speed, int target) {
		this.allocateTasks(1);
		this.actors[0] = this.findTask(id);
		this.moveDirections[0] = dir;
		this.moveSpeeds[0] = speed;
		this.moveTargets[0] = target;
		this.moveProgress[0] = 0;
		// State 20 runs the queued moves, and the script advances right away rather than waiting
		// for them.
		this.screenState = 20;
		this.scriptRunner.runNext();
	}

	private void queueTasks(TaskGroup idGroup, TaskGroup dirGroup, TaskGroup speedGroup, TaskGroup targetGroup) {
		// The direction, speed and target groups must have at least as many entries as idGroup.
		int length = idGroup.entries.length;
		this.allocateTasks(length);

		for(int i = 0; i < length; ++i) {
			Actor[] actorList = this.actors;
			int idIndex = i;
			TaskGroup idRef = idGroup;
			StageInfo idEntry;
			actorList[i] = this.findTask((idEntry = (StageInfo)idGroup.entries[idIndex]).id);
			int[] dirs = this.moveDirections;
			int dirIndex = i;
			TaskGroup dirRef = dirGroup;
			ValueEntry dirEntry;
			dirs[i] = parseAlign((dirEntry = (ValueEntry)dirGroup.entries[dirIndex]).value);
			this.actors[i].setState(this.moveDirections[i]);
			int[] speeds = this.moveSpeeds;
			int speedIndex = i;
			TaskGroup speedRef = speedGroup;
			StageInfo speedEntry;
			speeds[i] = (speedEntry = (StageInfo)speedGroup.entries[speedIndex]).id;
			int[] targets = this.moveTargets;
			int targetIndex = i;
			TaskGroup targetRef = targetGroup;
			StageInfo targetEntry;
			targets[i] = (targetEntry = (StageInfo)targetGroup.entries[targetIndex]).id;
			this.moveProgress[i] = 0;
		}

		this.screenState = 20;
		this.scriptRunner.runNext();
	}

	private void queueUniformTasks(TaskGroup ids, int dir, int speed, int target) {
		int length = ids.entries.length;
		this.allocateTasks(length);

		for(int i = 0; i < length; ++i) {
			Actor[] actorList = this.actors;
			int idIndex = i;
			TaskGroup idRef = ids;
			StageInfo idEntry;
			actorList[i] = this.findTask((idEntry = (StageInfo)ids.entries[idIndex]).id);
			this.moveDirections[i] = dir;
			this.moveSpeeds[i] = speed;
			this.moveTargets[i] = target;
			this.moveProgress[i] = 0;
		}

		this.screenState = 20;
		this.scriptRunner.runNext();
	}

	private void queuePlayerTask(int dir, int speed, int target, boolean follow) {
		boolean followFlag = follow;
		int targetValue = target;
		int speedValue = speed;
		int dirValue = dir;
		GameCanvas canvas = this;
		this.allocateTasks(1);
		canvas.actors[0] = canvas.player;
		canvas.moveDirections[0] = dirValue;
		canvas.moveSpeeds[0] = speedValue;
		canvas.moveTargets[0] = targetValue;
		canvas.moveProgress[0] = 0;
		// followCamera is set only for player moves.
		canvas.followCamera = followFlag;
		canvas.screenState = 20;
		this.scriptRunner.runNext();
	}

	private Actor findTask(int id) {
		// -1 always means the player. Other ids are searched from the end, so the most recently
		// added task wins when ids repeat. The result is null when nothing matches.
		if(id == -1) {
			return this.player;
		} else {
			for(int i = this.activeTasks.size() - 1; i >= 0; --i) {
				Actor task;
				if((task = (Actor)this.activeTasks.elementAt(i)) != null && task.id == id) {
					return task;
				}
			}

			return null;
		}
	}

	private void setTaskEnabled(int id, boolean enabled) {
		// The id must resolve to an existing task, because the result is dereferenced without a
		// null check.
		Actor task = this.findTask(id);
		task.enabled = enabled;
	}

	private void removeTask(int id) {
		// Only the last task with this id is removed; the break stops after the first match.
		for(int i = this.activeTasks.size() - 1; i >= 0; --i) {
			Actor task;
			if((task = (Actor)this.activeTasks.elementAt(i)) != null && task.id == id) {
				this.activeTasks.removeElementAt(i);
				if(task.type == 10) {
					this.enemyNear = false;
				}

				StageInfo stage;
				// From stage 600 on, removing a kind-213 task marks every entry in dialogList as
				// triggered.
				if((stage = DataStore.getStage(eventKeys[1])).id >= 600 && task.kind == 213) {
					for(i = 0; i < this.dialogList.size(); ++i) {
						Trigger entry;
						(entry = (Trigger)this.dialogList.elementAt(i)).triggered = true;
					}
				}
				break;
			}
		}

	}

	private void setTaskText(int id, String text, int line) {
		Actor task;
		if((task = this.findTask(id)) != null) {
			// An empty string is stored as null, which makes it the same as clearTaskText.
			if(text != null && text.length() == 0) {
				text = null;
			}

			// Line 0 is label, 1 is subLabel, and any other value is extraLabel.
			if(line == 0) {
				task.label = text;
			} else if(line == 1) {
				task.subLabel = text;
			} else {
				task.extraLabel = text;
			}
		}

	}

	private void clearTaskText(int id, int line) {
		Actor task;
		if((task = this.findTask(id)) != null) {
			if(line == 0) {
				task.label = null;
			} else if(line == 1) {
				task.subLabel = null;
			} else {
				task.extraLabel = null;
			}
		}

	}

	private void removeJob(int id) {
		this.isActive((Command)this.findTask(id));
	}

	private void playerAction(int i1) {
		this.player.performAction(i1);
	}

	private void loadWaitImage() {
		// The image is loaded once and kept for later calls.
		if(this.tempImage == null) {
			this.tempImage = DrawUtil.loadImage(picPath + "weiwandaixu.p");
		}

		this.screenState = 23;
	}

	private void showText(String s1, boolean textCentered) {
		// Text wraps at 300 pixels or at '\n', and paging restarts from the first line.
		this.textLines = DrawUtil.wrapText(s1, 300, this.font, '\n');
		this.textCentered = textCentered;
		this.screenState = 24;
		this.pageIndex = 0;
		this.itemIndex = 0;
		this.scriptRunner.runNext();
	}

	private static int currentYear() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		// These Calendar constants are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. MONTH is
		// zero-based, so January returns 1.
		return instance.get(1);
	}

	private static int currentMonth() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		return instance.get(2) + 1;
	}

	private static int currentDay() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		return instance.get(5);
	}

	private static int currentHour() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		return instance.get(11);
	}

	private static int currentMinute() {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date());
		return instance.get(12);
	}

	private void sendTimedAction(int i1, int i2, int i3) {
		this.player.inventory.add(new Weapon(i1, i2, i3));
	}

	private void sendPlayerEvent(int i1, int i2) {
		this.player.inventory.add(new Armor(i1, i2));
	}

	private boolean ensureInitialized() {
		// When cheatEnabled is false, initState is reset and defaults are reapplied on every call.
		if(!cheatEnabled) {
			initState = 0;
			this.initDefaults();
		}

		return cheatEnabled;
	}

	private void readRecordNames(String s) {
		try {
			RecordStore store;
			if((store = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
				return;
			}

			// Record 1 holds the three archive names as UTF strings, then three slot bytes, in the
			// same order loadSound writes them.
			byte[] data = store.getRecord(1);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(input);
			int length = this.archiveNames.length;

			int readInt;
			for(readInt = 0; readInt < length; ++readInt) {
				this.archiveNames[readInt] = in.readUTF();
			}

			readInt = this.archiveSlots.length;

			for(length = 0; length < readInt; ++length) {
				// Slots are stored as single bytes, so only values from -128 to 127, including -1,
				// survive a round trip.
				this.archiveSlots[length] = in.readByte();
			}

			in.close();
			input.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readRecordNames");
		}

	}

	private void loadSound(String s) {
		try {
			RecordStore store = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(output);

			for(int i = 0; i < this.archiveNames.length; ++i) {
				out.writeUTF(this.archiveNames[i]);
			}

			for(int i = 0; i < this.archiveSlots.length; ++i) {
				out.writeByte(this.archiveSlots[i]);
			}

			byte[] bytes = output.toByteArray();
			if(store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}

			out.close();
			output.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTileSet(String s) {
		try {
			RecordStore store;
			if((store = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
				return;
			}

			byte[] data = store.getRecord(1);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(input);
			// The record layout must stay in the same order as writeSaveData: player state, stage
			// count, name and id pairs, an int, missions, extras, columnIndex, flagA,
			// demonKillCount.
			this.player = GameState.read(in);
			int readInt1 = 0;
			readInt1 = in.readInt();

			int readInt2;
			for(readInt2 = 0; readInt2 < readInt1; ++readInt2) {
				DataStore.putStage(in.readUTF(), new StageInfo(in.readInt()));
			}

			readInt2 = in.readInt();
			if(this.tasks == null) {
				this.initParticles();
			}

			this.activeTaskCount = readInt2;

			for(int i = 0; i < readInt2; ++i) {
				this.tasks[i] = new Mission();
			}

			for(readInt1 = 0; readInt1 < readInt2; ++readInt1) {
				this.tasks[readInt1].id = in.readInt();
				this.tasks[readInt1].active = in.readBoolean();
				this.tasks[readInt1].name = in.readUTF();
				this.tasks[readInt1].description = in.readUTF();
				this.tasks[readInt1].detail = in.readUTF();
				this.tasks[readInt1].finished = in.readBoolean();
			}

			this.deserializeExtras(in);
			this.columnIndex = in.readInt();
			this.flagA = in.readByte();
			this.demonKillCount = in.readByte();
			in.close();
			input.close();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	private void writeSaveData(String s) {
		try {
			RecordStore store = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(output);
			this.player.write(out);
			Object[] stages;
			// getStageList is flat, alternating key and StageInfo, so the pair count is half its
			// length; 6 entries give 3 stages with keys at 0, 2 and 4.
			int stageCount = (stages = DataStore.getStageList()).length >> 1;
			out.writeInt(stageCount);

			for(int i = 0; i < stageCount; ++i) {
				out.writeUTF((String)stages[i << 1]);
				StageInfo stage;
				out.writeInt((stage = (StageInfo)stages[(i << 1) + 1]).id);
			}

			out.writeInt(this.currentVolume());

			for(int i = 0; i < this.activeTaskCount; ++i) {
				out.writeInt(this.tasks[i].id);
				out.writeBoolean(this.tasks[i].active);
				out.writeUTF(this.tasks[i].name);
				out.writeUTF(this.tasks[i].description);
				out.writeUTF(this.tasks[i].detail);
				out.writeBoolean(this.tasks[i].finished);
			}

			this.serializeExtras(out);
			out.writeInt(this.columnIndex);
			out.writeByte(this.flagA);
			out.writeByte(this.demonKillCount);
			byte[] bytes = output.toByteArray();
			if(store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}

			out.close();
			output.close();
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	private void loadSortTables(String s) throws IOException {
		if(itemDefs == null) {
			// The tables are static and parsed only on the first call; later calls ignore s.
			InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
			DataInputStream in;
			int readInt;
			// Layout: an int count, then per item a short sort id, UTF name, UTF description, UTF
			// key list, and a byte category.
			itemDefs = new BaseItem[readInt = (in = new DataInputStream(resourceAsStream)).readInt()];

			for(int i = 0; i < readInt; ++i) {
				itemDefs[i] = new BaseItem();
				itemDefs[i].sortId = in.readShort();
				itemDefs[i].name = in.readUTF();
				itemDefs[i].description = in.readUTF();
				// The key list is "key,value;key,value". A key without a value gets "0", so
				// "a,5;b" yields keys a and b with values 5 and 0.
				String[] parts = DrawUtil.split(in.readUTF(), ';');
				itemDefs[i].keys = new String[parts.length];
				itemDefs[i].values = new String[parts.length];

				for(int j = 0; j < parts.length; ++j) {
					String[] pair = DrawUtil.split(parts[j], ',');
					itemDefs[i].keys[j] = pair[0];
					if(pair.length > 1) {
						itemDefs[i].values[j] = pair[1];
					} else {
						itemDefs[i].values[j] = "0";
					}
				}

				itemDefs[i].category = in.readByte();
			}

			in.close();
			resourceAsStream.close();
		}
	}

}
