package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class GameScreen extends FullCanvas implements GameListener, Runnable {
	public static GameScreen instance;
	private final Font font = Resources.font;
	private final int fontHeight = this.font.getHeight();
	private byte state;
	private byte prevState;
	private boolean paused;
	private TileMap map;
	private int viewX;
	private int viewY;
	private int counter;
	byte mode;
	private byte moveMode;
	private int panStepX;
	private int panStepY;
	private int hp;
	private int pageIndex2;
	private int attack;
	private int cameraY;
	private int hintHeight;
	private int animTick2;
	private int slideOffset;
	private int itemCount;
	private Actor[] actors;
	private int[] bakedRows;
	private int[] skillCooldowns;
	private int[] buffTimers;
	private int[] debuffTimers;
	private boolean followPlayer;
	private int barWidth = 182;
	private int attackTimer;
	private byte dirty;
	private final int lineSpacing = this.font.getHeight() + 10;
	private int menuCursor;
	private int menuScroll;
	private String currentText;
	private Vector messageQueue = new Vector(10);
	private int cursorLimit = 35;
	private boolean cursorVisible;
	private Panel overlay;
	private Vector activeEnemies = new Vector(20, 5);
	private int chapter;
	public Player player;
	public boolean exitRequested;
	private int animTick;

	final boolean canMove(Actor actor) {
		return this.isPathClear(actor, actor.dx, actor.dy);
	}

	private boolean isPathClear(Actor actor, int dx, int dy) { // checks if the actor can move by dx/dy without a collision
		// Map collision is checked first. Only then are the other actors scanned, and the first
		// overlap ends the search.
		if (!this.canMoveTo(actor, dx, dy)) {
			return false;
		}
		int nx = actor.x + dx;
		int ny = actor.y + dy;
		for (int idx = 0; idx < activeEnemies.size(); ++idx) {
			Actor other;
			// The moving actor never blocks itself, and actors flagged passable never block
			// anyone.
			if ((other = (Actor) activeEnemies.elementAt(idx)) == actor
					|| other.passable) continue;
			if (actor.type == 0) { // player against the others
				switch (other.type) {
					case 1: { // actor with several collision boxes
						for (int part = 0; part < other.frame.hitBoxes.length; ++part) {
							if (!CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x + other.frame.hitBoxes[part].x, other.y + other.frame.hitBoxes[part].y, other.frame.hitBoxes[part].width, other.frame.hitBoxes[part].height)) continue;
							return false;
						}
						break;
					}
					case 2:
					case 3:
					case 4:
					case 5:
					case 11:
					case 12: { // passed through
						break;
					}
					case 9:
					case 10: { // attacks block only while active
						Attack hit;
						if (!(hit = (Attack) other).active
								|| hit.state == 4
								|| !CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
						return false;
					}
					default: { // generic collision
						if (!CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
						return false;
					}
				}
				continue;
			}
			if (actor.type != 9
					&& actor.type != 10) {
				if (actor.type == 11) { // type 11 collides with its own first body box
					switch (other.type) {
						case 0:
						case 2:
						case 3:
						case 4:
						case 5:
						case 9:
						case 10:
						case 11:
						case 12: {
							break;
						}
						case 1: { // multi-box actor
							for (int part = 0; part < other.frame.hitBoxes.length; ++part) {
								if (!CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x + other.frame.hitBoxes[part].x, other.y + other.frame.hitBoxes[part].y, other.frame.hitBoxes[part].width, other.frame.hitBoxes[part].height)) continue;
								return false;
							}
							break;
						}
						default: {
							// This test uses the actor's first body box, offset from the new
							// position, rather than its full bounds. frame.bodyBoxes must have at
							// least one entry.
							if (!CollisionUtil.intersects(nx + actor.frame.bodyBoxes[0].x, ny
									+ actor.frame.bodyBoxes[0].y, actor.frame.bodyBoxes[0].width, actor.frame.bodyBoxes[0].height, other.x, other.y, other.width, other.height)) break;
							return false;
						}
					}
					continue;
				}
				// The remaining actor types only collide when their solidity is positive.
				// Otherwise they pass through everything.
				if (actor.solidity <= 0) continue;
				switch (other.type) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 12: { // checked against every collision box
						int length = other.frame.hitBoxes.length;
						for (int part = 0; part < length; ++part) {
							if (!CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x + other.frame.hitBoxes[part].x, other.y + other.frame.hitBoxes[part].y, other.frame.hitBoxes[part].width, other.frame.hitBoxes[part].height)) continue;
							return false;
						}
						break;
					}
					case 9:
					case 10: { // attacks
						break;
					}
					default: {
						if (!CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
						return false;
					}
				}
				continue;
			}
			switch (other.type) { // attack against the others
				case 0: {
					// Actor id 203 in state 6 passes through the player.
					if (actor.id == 203 && actor.state == 6
							|| !CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
					return false;
				}
				case 1: {
					for (int part = 0; part < other.frame.hitBoxes.length; ++part) {
						if (!CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x + other.frame.hitBoxes[part].x, other.y + other.frame.hitBoxes[part].y, other.frame.hitBoxes[part].width, other.frame.hitBoxes[part].height)) continue;
						return false;
					}
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
				case 10:
				case 12: {
					break;
				}
				default: {
					if (!CollisionUtil.intersects(nx, ny, actor.width, actor.height, other.x, other.y, other.width, other.height)) break;
					return false;
				}
			}
		}
		return true;
	}

	final boolean moveSprite(Actor actor, int dx, int dy) { // moves the actor by its pending offset, in steps when the offset is large
		int ddx = actor.dx;
		int ddy = actor.dy;
		if (actor.type == 0) {
			
		}
		// Offsets within one step of 12 horizontally and 6 vertically are tested as a single move.
		// Larger ones are split so collisions are checked along the way, not only at the
		// destination.
		if (
				Math.abs(ddx) <= Math.abs(12)
						&& Math.abs(ddy) <= Math.abs(6)) {
			if (this.canMove(actor)) {
				actor.moveBy(ddx, ddy);
				if (actor.type == 0) {
					this.checkTileEvent();
				}
				return true;
			}
			return false;
		}
		// large movement - step by step
		int stepX = 0;
		int stepY = 0;
		int remX = 0;
		int remY = 0;
		int steps = 0;
		switch (actor.direction) {
			case 0: { // moving up
				stepY = -6;
				// Java division and remainder keep the dividend's sign, so negative offsets work
				// too: ddy = -14 gives steps = 2 and remY = -2, moving -6, -6, then -2.
				steps = ddy / -6;
				remX = 0;
				remY = ddy % 6;
				break;
			}
			case 1: { // moving down
				stepY = 6;
				steps = ddy / 6;
				remX = 0;
				remY = ddy % 6;
				break;
			}
			case 2: { // moving left
				stepX = -12;
				steps = ddx / -12;
				remX = ddx % 12;
				remY = 0;
				break;
			}
			case 3: { // moving right
				// Example: ddx = 30 gives two steps of 12 and a remainder of 6.
				stepX = 12;
				steps = ddx / 12;
				remX = ddx % 12;
				remY = 0;
				break;
			}
			// In the diagonal cases the step count comes from the major axis. The minor axis moves
			// 3 or 6 per step alongside it.
			case 11: { // mostly up, slightly left
				stepX = -3;
				stepY = -6;
				steps = ddy / -6;
				remX = ddx % 3;
				remY = ddy % 6;
				break;
			}
			case 12: { // mostly up, slightly right
				stepX = 3;
				stepY = -6;
				steps = ddy / -6;
				remX = ddx % 3;
				remY = ddy % 6;
				break;
			}
			case 21: { // mostly down, slightly left
				stepX = -3;
				stepY = 6;
				steps = ddy / 6;
				remX = ddx % 3;
				remY = ddy % 6;
				break;
			}
			case 22: { // mostly down, slightly right
				stepX = 3;
				stepY = 6;
				steps = ddy / 6;
				remX = ddx % 3;
				remY = ddy % 6;
				break;
			}
			case 31: { // mostly left, slightly up
				stepX = -12;
				stepY = -6;
				steps = ddx / -12;
				remX = ddx % 12;
				remY = ddy % 6;
				break;
			}
			case 32: { // mostly left, slightly down
				stepX = -12;
				stepY = 6;
				steps = ddx / -12;
				remX = ddx % 12;
				remY = ddy % 6;
				break;
			}
			case 41: { // mostly right, slightly up
				stepX = 12;
				stepY = -6;
				steps = ddx / 12;
				remX = ddx % 12;
				remY = ddy % 6;
				break;
			}
			case 42: { // mostly right, slightly down
				stepX = 12;
				stepY = 6;
				steps = ddx / 12;
				remX = ddx % 12;
				remY = ddy % 6;
				break;
			}
		}
		// A direction not listed above leaves steps and both remainders at zero, so nothing moves
		// and true is returned.
		int n = 0;
		// A blocked step returns false but keeps the steps already taken, so the actor can end
		// partway along the offset.
		while (n < steps) {
			if (!this.isPathClear(actor, stepX, stepY)) {
				return false;
			}
			actor.moveBy(stepX, stepY);
			// The player triggers tile events after every step, so tiles crossed midway fire too.
			if (actor.type == 0) {
				this.checkTileEvent();
			}
			++n;
		}
		if (remY != 0
				|| remX != 0) {
			if (!this.isPathClear(actor, remX, remY)) {
				return false;
			}
			actor.moveBy(remX, remY);
			if (actor.type == 0) {
				this.checkTileEvent();
			}
		}
		return true;
	}

	private void updateText() { // advances the message display
		switch (this.dirty) {
			case 0: { // takes the next queued message
				if (this.messageQueue.size() <= 0) break;
				this.setPendingText((String) this.messageQueue.elementAt(0));
				this.messageQueue.removeElementAt(0);
				break;
			}
			case 1: {
				// The cursor climbs by 10 per tick and is pinned at 63. Starting from 3 it reads
				// 13, 23 ... 53, then 63, and scrolling starts.
				if (this.menuCursor < 53) {
					this.menuCursor += 10;
					break;
				}
				this.menuCursor = 63;
				this.dirty = 2;
				break;
			}
			case 2: { // text scrolling
				// The text scrolls 6 pixels a tick until its width plus 118 is reached. It is then
				// cleared, and state 0 takes the next message. currentText must be non-null here.
				this.menuScroll += 6;
				if (this.menuScroll <= this.font.stringWidth(this.currentText)
						+ 126 - 8) break;
				this.menuScroll = this.font.stringWidth(this.currentText)
						+ 126 - 8;
				this.dirty = 0;
				this.currentText = null;
				break;
			}
		}
	}

	private void updateCamera() { // handles camera movement for map transitions
		int done = 0;
		if (this.moveMode == 0) { // moves toward the target, at once when both steps are -1
			if (this.panStepX == -1
					&& this.panStepY == -1) {
				// Both steps at -1 mean a jump straight to the target (hp, pageIndex2).
				this.viewX = this.hp;
				this.viewY = this.pageIndex2;
			} else {
				if (this.viewX < this.hp) {
					this.viewX += this.panStepX;
					// This clamp makes a step larger than the remaining distance land exactly on
					// the target instead of overshooting.
					if (this.viewX > this.hp) {
						this.viewX = this.hp;
					}
				} else if (this.viewX > this.hp) {
					this.viewX -= this.panStepX;
					if (this.viewX < this.hp) {
						this.viewX = this.hp;
					}
				}
				if (this.viewY < this.pageIndex2) {
					this.viewY += this.panStepY;
					if (this.viewY > this.pageIndex2) {
						this.viewY = this.pageIndex2;
					}
				} else if (this.viewY > this.pageIndex2) {
					this.viewY -= this.panStepY;
					if (this.viewY < this.pageIndex2) {
						this.viewY = this.pageIndex2;
					}
				}
			}
			if (this.viewX == this.hp
					&& this.viewY == this.pageIndex2) {
				done = 1;
			}
		} else if (this.moveMode == 1) { // pans for a fixed number of steps
			// hintHeight counts completed steps up to animTick2.
			if (this.hintHeight < this.animTick2) {
				++this.hintHeight;
				this.viewX += this.panStepX;
				this.viewY += this.panStepY;
			} else {
				done = 1;
			}
		}
		// The view is applied every tick, including the finishing one, before the transition ends.
		this.map.setView(this.viewX, this.viewY); // update map view position
		this.refreshVisibleLists();
		if (done != 0) {
			Resources.endTransition();
			this.state = 12;
			if (this.mode == 2) {
				this.exitRequested = true;
			}
		}
	}

	private void updateSlide() { // slide transition effect
		// The offset grows by 80 per tick. The transition ends once it exceeds itemCount,
		// restoring the state saved in prevState.
		this.slideOffset += 80;
		this.refreshVisibleLists();
		if (this.slideOffset > this.itemCount) {
			this.state = this.prevState;
			if (this.mode == 2) {
				this.exitRequested = true;
			}
			Resources.endTransition();
		}
		if (this.cursorVisible && this.overlay != null) {
			this.overlay.update();
		}
	}

	private void updateSprites() {
		if (this.actors != null) {
			int done = 1;
			int length = this.actors.length;
			for (int idx = 0; idx < length; ++idx) {
				if (this.actors[idx] == null
						|| !this.actors[idx].animating) continue;
				this.actors[idx].animation = this.actors[idx].sprite.animations[this.actors[idx].animationIndex];
				// One frame is shown per tick, and playback stops once frameIndex reaches
				// frameCount - 1.
				if (this.actors[idx].frameIndex < this.actors[idx].animation.frameCount - 1) {
					this.actors[idx].frame = this.actors[idx].sprite.frames[this.actors[idx].animation.frameIds[this.actors[idx].frameIndex]];
					// Attacks in state 5 or higher get the hit callback on every frame shown.
					if ((this.actors[idx].type == 10
							|| this.actors[idx].type == 9)
							&& this.actors[idx].state >= 5) {
						((Attack) this.actors[idx]).onHitFrame();
					}
					++this.actors[idx].frameIndex;
					done = 0;
					continue;
				}
				this.actors[idx].animating = false;
				// Persistent actors stop animating without the end callback.
				if (this.actors[idx].persistent) continue;
				this.actors[idx].onAnimationEnd();
			}
			// The list is dropped only when no actor advanced this tick, which also stops further
			// work here.
			if (done != 0) {
				this.actors = null;
				if (this.mode == 2) {
					this.exitRequested = true;
				}
			}
		}
	}

	private void updateMovingSprites() {
		this.refreshVisibleLists();
		int done = 1;
		int length = this.actors.length;
		for (int idx = 0; idx < length; ++idx) {
			if (this.actors[idx] == null) continue;
			// These arrays are parallel to actors. skillCooldowns is the speed per tick,
			// debuffTimers the distance so far, buffTimers the target, and bakedRows the direction
			// (0 up, 1 down, 2 left, 3 right).
			if (this.skillCooldowns[idx] != 0) {
				// One speed step is added unless that would pass the target, in which case the
				// counter is clamped: speed 4 with target 10 gives 4, 8, then 10.
				if (this.debuffTimers[idx] < this.buffTimers[idx] - this.skillCooldowns[idx]) {
					this.debuffTimers[idx] += this.skillCooldowns[idx];
				} else {
					this.debuffTimers[idx] = this.buffTimers[idx];
				}
				if (this.debuffTimers[idx] < this.buffTimers[idx]) {
					this.actors[idx].setMotion(1);
					switch (this.bakedRows[idx]) {
						case 0: {
							this.actors[idx].moveBy(0, -this.skillCooldowns[idx]);
							break;
						}
						case 1: {
							this.actors[idx].moveBy(0, this.skillCooldowns[idx]);
							break;
						}
						case 2: {
							this.actors[idx].moveBy(-this.skillCooldowns[idx], 0);
							break;
						}
						case 3: {
							this.actors[idx].moveBy(this.skillCooldowns[idx], 0);
							break;
						}
					}
					if (this.actors[idx] == this.player) {
						if (this.followPlayer) {
							this.updateCamera2();
						} else {
							// keep the camera centred on the player, inside the map
							this.attack = this.player.x - 120;
							if (this.attack < 0) {
								this.attack = 0;
							} else if (this.attack > this.map.pixelWidth - 240) {
								this.attack = this.map.pixelWidth - 240;
							}
							this.cameraY = this.player.y - 160;
							if (this.cameraY < 0) {
								this.cameraY = 0;
							} else if (this.cameraY > this.map.pixelHeight - 320) {
								this.cameraY = this.map.pixelHeight - 320;
							}
						}
					}
					done = 0;
					continue;
				}
			} else if (this.debuffTimers[idx] > 0) {
				--this.debuffTimers[idx];
				this.actors[idx].stepInPlace();
				this.actors[idx].setMotion(1);
				done = 0;
				continue;
			}
			this.actors[idx].setMotion(0);
		}
		// Once every actor has finished, all the arrays are freed together and the screen returns
		// to state 12.
		if (done != 0) {
			this.actors = null;
			this.bakedRows = null;
			this.skillCooldowns = null;
			this.buffTimers = null;
			this.debuffTimers = null;
			this.state = 12;
			if (this.mode == 2) {
				this.exitRequested = true;
			}
			Resources.endTransition();
		}
	}

}
