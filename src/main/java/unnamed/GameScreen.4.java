package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas  implements GameListener,Runnable{
	public static GameScreen instance;
	private Thread gameThread;
	private final Font font = Fonts.defaultFont;
	private final int fontHeight = font.getHeight();
	private final int chineseCharWidth = font.charWidth('你');	
	private byte state;
	private byte prevState;
	private byte menuIndex;
	private String coverMusicPath = "/cover.mid";
	private final byte[] volumeLevels = { 0, 25, 50, 75, 100 };
	private final String[] volumeOptions = { "音量设置", "开", "关" };
	private Image frameImage;	
	private boolean paused;
	private TileMap map;
	private int viewX;
	private int viewY;
	private int[] cellIndices;
	private int counter;
	private int cursorY;
	byte mode;
	private int pageIndex2;
	private int attack;
	private int cameraY;
	private int hintHeight;
	private int animTick2;
	private boolean cameraLocked;
	private int animLimit2;
	private boolean alerted;
	private String stageTitle;
	private int barMax;
	private int barValue;
	private int barY = font.getHeight();
	private int barWidth = 182;
	private int attackTimer;
	private long lastFrameTime;
	private byte dirty;
	private int textOffsetX;
	private int textOffsetY;
	private String currentText;
	private int[][] cooldowns = new int[2][3];
	private Vector animations2 = new Vector(5);
	private int cursorX;
	private int lastTileY;	
	private Actor focusActor;
	private int actionX;
	private int actionY;
	private int actionTimer;
	private int animSpeed;
	private int groupIndex;
	private int badgeTimer;	
	private int rewardIndex;
	private int actionCursor;
	private int cameraX;
	private int shopMode;
	private int tipWidth;
	private int tipHeight;
	private final int originX;
	private int menuWidth;
	private byte armorType;
	private Vector actionQueue = new Vector(100, 20);
	private Vector activeEnemies = new Vector(20, 5);
	public Vector animations = new Vector(10,2);
	private Vector bulletList = new Vector(5, 1);
	private Vector buyItems = new Vector(5, 1);
	private Vector dropList = new Vector(10, 5);
	private int chapter;
	public Battle player;
	public boolean autoMoving;
	private boolean battleMode;	
	private boolean dialogOpen;	
	public boolean hasMessage;
	private boolean cutscene;
	private boolean isVictory;
	private Vector effects3;
	public static final String[] colorCodes = { "ffffff", "d7143b", "4eb2ff","7DCE08", "ff6c00", "d70369" };
	private static final String[] skillNames = { "生命", "魔法", "耐力", "力量", "智慧","敏捷", "命中", "暴击", "闪躲" };
    static final String[] eventKeys = { "event", "stageID" };    
	private Image backgroundImage2;
	private int buyCount;
	private static final int[] dirBits = { 8, 4, 2, 1 };
	private int gridSize;
	private final int emptyLabelWidth = font.stringWidth("暂无存档");
	private int animTick;

	private void setPendingText(String text) {
        // The text is marked dirty and redrawn from offset 0,0.
        dirty = 1;
        textOffsetX = 0;
        textOffsetY = 0;
        currentText = new String(text);
    }	
	public final void setMode(byte mode) {
		this.mode=mode;
	}
	public final byte getMode() {
		return mode;
	}
	
	private void updateLogo() {
		if (buyCount < 50) {
			buyCount++;
			// The logo is loaded on frame 30, and on frame 50 the screen moves to state 4 and
			// frees the image.
			if (buyCount == 30) {
				backgroundImage2 = null;
				try {
					backgroundImage2 = Image.createImage("/logo/cplogo.png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			state=4;
			backgroundImage2 = null;
			buyCount=0;
		}
	} 
	private void updateCooldowns() {
		for (int i = 0; i < 3; i++) {
			// Values below -7 climb by 10 per call. Example: -20 becomes -10, then 0. Any other
			// value is reset to 3, and the matching [1] entry is counted down to 0.
			if (cooldowns[0][i] < -7) {
				cooldowns[0][i] += 10;
			} else {
				cooldowns[0][i] = 3;
				if (cooldowns[1][i] > 0) {
					cooldowns[1][i]--;
				}
			}
		}
	}
	private void updateBounce() {
		// actionY rises to 20 before animSpeed starts growing, and animSpeed never goes above 2.
		if (actionY < 20) {
			actionY++;
		} else {
			animSpeed += 2;
			if (animSpeed > 2) {
				animSpeed = 2;
			}
		}
		
		if (battleMode) {
			actionTimer = 0;
		} else {
			actionTimer++;
			// Outside battle mode, after 10 frames animSpeed falls by 10 per frame, but never
			// below -actionX - 3.
			if (actionTimer > 10) {
				actionTimer = 10;
				animSpeed -= 10;
				if (animSpeed < -actionX - 3) {
					animSpeed = -actionX - 3;
				}
			}
		}
	}
	final boolean isActorVisible(Actor actor) {
		return actor.inView(viewX, viewY, 240, 320);
	}	
	private void refreshActorLists() {
		activeEnemies.removeAllElements();
		animations.removeAllElements();
		bulletList.removeAllElements();
		buyItems.removeAllElements();
		dropList.removeAllElements();
	
		for(int i=0;i<actionQueue.size();){
			Actor actor = (Actor)actionQueue.elementAt(i);
			if (actor != null) {
			    // The index advances only when nothing is removed, because removeElementAt shifts
			    // later actors down. Actors with spawnId -1 stay in the queue even after they are
			    // removed.
			    if ((actor.removed) && (actor.spawnId != -1)) {
			    	actionQueue.removeElementAt(i);
			    } else {
			    	if (actor.type != 0) {
			    		actor.update();
			    	}
			    	// Type 10 actors are always gathered, even off screen, so their health bar and
			    	// engagement keep updating.
			    	if ((actor.inView(viewX, viewY, 240, 320)) || (actor.type == 10)) {
			    		activeEnemies.addElement(actor);
			    		// Any actor with aiType above 0 goes to bulletList, whatever its type.
			    		if (actor.aiType > 0) {
			    			bulletList.addElement(actor);
			    		} else {
			    			switch (actor.type) {
					            case 12:
					            	buyItems.addElement(actor);
					            	break;
					            case 9:
					            	animations.addElement(actor);
					            	break; 
					            case 10:
					            	GameEvent event = (GameEvent)actor;
					            	this.barValue = event.health;
					            	if (barValue > 0) {
					            		this.barMax = event.maxHealth;
					            		this.stageTitle = event.info.name;
					            		if (!actor.disabled) {
					            			this.alerted = true;
					            		}
					            		this.attackTimer = 56;
					            	}
					            	animations.addElement(actor);
					            	break;
					            case 11:
					            	dropList.addElement(actor);
					            	break;
			    			}	    			
			    		}
			    	} else {
				    	switch (actor.type) {
				            case 9:
				            	if (actor.disabled && ScriptRunner.find(eventKeys[0]).id != 2031) {
				            		((GameEvent)actor).reset();
				            	}
				            	break;
				            case 10:
				            	alerted = false;
				            	if(((GameEvent)actor).engaged){
				            		actor.update();
				            		animations.addElement(actor);
				            	}
				            	break;
				            case 11:
				            	// Off-screen type 11 actors are only flagged here. The queue drops
				            	// them on a later pass.
				            	actor.removed = true;
				                break;
				            case 12:
				            	((Buff2)actor).disabled = false;
				            	break; 
				    	}   	
			    	}
			    	i++;
			    }
		    } else {
		    	i++;
		    }
		}	
	}
	private void refreshVisibleLists() {
		activeEnemies.removeAllElements();
		bulletList.removeAllElements();
		for(int i=0;i<actionQueue.size();) {
			Actor gameobj = (Actor)actionQueue.elementAt(i);
			if (gameobj != null) {
			    // Unlike refreshActorLists, this drops every removed actor, whatever its spawnId.
			    if (gameobj.removed) {
			    	actionQueue.removeElementAt(i);
			    } else {
			    	gameobj.update();
			    	if (!gameobj.disabled) {
				    	if (gameobj.inView(viewX, viewY, 240, 320)) {
				    		activeEnemies.addElement(gameobj);
				    		if (gameobj.aiType > 0) {
				    			bulletList.addElement(gameobj);
				    		} else {
				    			if(gameobj.type==12){
				    				buyItems.addElement(gameobj);
				    			}
				    		}
				    	}
				    }
			    	i++;
			    }
		    } else {
		    	i++;
		    }
		}		
	}	
	
	final void handleMonsterEvent(GameEvent event) {
		if (event.type == 10) {
			alerted = false;
		}
		applyEvent(event);
		player.addReward(event.getReward());
		// With a script, the player's waiting flag and the message flag are cleared before the
		// script runs. Without one, the event is set to action 4.
		if (event.script != null) {
			player.waiting = false;
			hasMessage = false;
			setTitle(event.script, false);
		} else {
			event.setAction(4);
		}
	}
	private void updateAutoMove() {
		if (player.disabled) {
			return;
		}
		
		player.update();
		if (autoMoving && (this.mode) == 0 && !cutscene && (dialogOpen)) {
			Battle battle = player;
		    if (Clock.holdTime == 0) {
		    	if (battle.actionLock==0) {
		    		// A key press within the last 200 ms restarts the combo. Otherwise the combo
		    		// advances to its next step.
		    		if (Util.now() - battle.lastKeyTime > 200) {
		    			battle.combos[Battle.comboIndex].next();
			        	battle.setAction(battle.combos[Battle.comboIndex].getAction());
			        } else {
			        	battle.combos[Battle.comboIndex].restart();
			        	battle.setAction(battle.combos[Battle.comboIndex].getAction());
			        }
			    } else if (battle.action <= 10) {
			    	battle.waiting = true;
				}
			} else if (Util.now() - Clock.holdTime >= 1000) {
				Clock.holdTime = 0;
			}
		}
	}
	private void updateEnemies() {
		int count = bulletList.size();
		Buff2 enemy;
		for (int i = 0; i < count; i++) {
			enemy = (Buff2)bulletList.elementAt(i);
			if ((this.focusActor == null) || (this.focusActor != enemy)) {
				if (canMove(enemy)) {
					enemy.move();
				} else {
					// A blocked enemy takes action 1 with 80% chance, otherwise action 0, then
					// turns in a random direction.
					if (Util.random(0, 100) < 80) {
						enemy.setAction(1);
					} else {
						enemy.setAction(0);
					}
					enemy.turn(Util.randomInt(4, true));
				}
			}
		}
		Buff2 m;
		for (int i = 0; i < buyItems.size(); i++)	{
			m = (Buff2)buyItems.elementAt(i);
		    if (m.direction == 1) {
		        int m1X = m.posX + m.animation.hitBox.x;
		        int m1Y = m.posY + m.animation.hitBox.y;
		        int m1Width = m.animation.hitBox.width;
		        int m1Height = m.animation.hitBox.height;
		        // The player's hitbox is enlarged by 10 pixels on every side for this check.
		        if (Util.intersects(player.posX + player.animation.hitBox.x - 10, player.posY + player.animation.hitBox.y - 10, player.animation.hitBox.width + 20, player.animation.hitBox.height + 20, m1X, m1Y, m1Width, m1Height)) {
		              m.turn(2);
		              m.timer = 0;
				}
			}
		}
	}
	private void checkTileEvent() {
		if (mode == 0) {
			int tileX = (player.posX + (player.width >> 1)) / map.tileWidth;
			int tileY = (player.posY + (player.height >> 1)) / map.tileHeight;
			// A tile script fires once per entry into a tile, not every frame the player stands on
			// it. Example: posX 50, width 20, tileWidth 16 gives tile (50 + 10) / 16 = 3.
			if ((tileX != cursorX) || (tileY != lastTileY)) {
				cursorX = tileX;
				lastTileY = tileY;
				int MapLinkX = tileX;
				int MapLinkY = tileY;
				GameScreen game = this;
				String str = null;
				for (int n=0;n<game.animations2.size();n++) {
					MapScript mapLink = (MapScript)game.animations2.elementAt(n);
					if ((mapLink.tileX == MapLinkX) && (mapLink.tileY == MapLinkY)) {
						str = mapLink.script;
						break;
					}
				}
				String s = str;
				if (s != null) {
					setTitle(s, false);
				}
			}
		}
	}
	private void updateActors() {
		// When a battle-mode move is blocked, this tries to slide the player 6 pixels sideways
		// around the obstacle, perpendicular to the facing direction.
		if ((battleMode) && (player.action == 1)&& !moveSprite(player, 12, 6)) {
			if(!canMoveTo(player,player.moveDx,player.moveDy)){
				GameScreen game = this;
				int srcX = (game.player.posX + game.player.width / 2) / game.map.tileWidth;
				int srcY = (game.player.posY + game.player.height / 2) / game.map.tileHeight;
				int bottomFlag = 0;
				int topFlag = 0;
				for (int n = 0; n < game.neighborOffsets[game.player.direction][0].length; n++) {
					int checkX = srcX + game.neighborOffsets[game.player.direction][0][n][0];
					int checkY = srcY + game.neighborOffsets[game.player.direction][0][n][1];
					if ((checkX >= 0) && (checkY >= 0) && (checkX < game.map.cols) && (checkY < game.map.rows) && (game.map.isPassable(checkX, checkY))) {
						topFlag += game.dirBits[n];
					}
				}	
				for (int n = 0; n < game.neighborOffsets[game.player.direction][1].length; n++) {
					int checkX = srcX + game.neighborOffsets[game.player.direction][1][n][0];
					int checkY = srcY + game.neighborOffsets[game.player.direction][1][n][1];
					if ((checkX >= 0) && (checkY >= 0) && (checkX < game.map.cols) && (checkY < game.map.rows) && (game.map.isPassable(checkX, checkY))){
						bottomFlag += game.dirBits[n];
					}
				}
				int dir = 0;
				// Each passable neighbour adds its dirBits weight (8, 4, 2, 1), so a side reaches
				// 11 only when its first neighbour and either the second or both the third and
				// fourth are open. Below 11 on both sides the player is not nudged; a tie goes to
				// -1.
				if ((topFlag < 11) && (bottomFlag < 11)) {
					dir = 0;
				} else if (topFlag >= bottomFlag) {
					dir = -1;
				} else {
					dir = 1;
				}					
				switch(player.direction) {
				case 0:
				case 1:		
					if (isPathClear(player, dir * 6, 0)) {
						player.moveBy(dir * 6, 0);
					}
					break;
				case 2:
				case 3:	
					if (isPathClear(player, 0,  dir * 6)) {
						player.moveBy(0, dir * 6);
					}
					break;
				}
			}
		}
		
		updateCamera2();
		
		if (mode == 0 && player != null) {
			int a = player.posY;
		    int s = player.sprite.footY;
			int h = a + s - viewY;
			// The flag is set when the player's foot is more than 280 pixels down the 320-pixel
			// view.
			if (h > 280) {
				isVictory = true;
			} else {
				isVictory = false;
			}
		}
		for (int i = 0,count = animations.size();i<count;i++) {
            GameEvent event = (GameEvent)animations.elementAt(i);
            if((event.isDead())||(player.disabled)) continue;
            if (!event.engaged) {
            	event.moveToward(player.posX + (player.width >> 1), player.posY + (player.height >> 1));
            } else {
            	Battle battle = player;
            	// Actions 5 to 10 use hit, and actions 11 to 17 use strike with 5. Other actions
            	// deal no damage here.
            	if (battle.action >= 5) {
            		if (battle.action <= 10) {
            			if (battle.inRange(event)) {
            				battle.hit(event);
            			}
            		} else if (battle.action < 18 && battle.inRange(event)) {
            			battle.strike(event, 5);
            		}
            	}
            	event.turnTo(player);
                event.attack(player);
                event.updateAttack();
            }
        }        
		for(int n=0,s=dropList.size();n<s;n++)
	    {
			Actor obj = (Actor)dropList.elementAt(n);
	        GameEventDrop drop = (GameEventDrop)obj;
	        boolean delected = false;
	        // Drops from an owner of type 0 are tested against events and stop at the first one
	        // hit. All other drops are tested against the player. Persistent drops stay after
	        // hitting.
	        if (drop.owner.type == 0) {	
	        	int i=0;
	        	while(i<animations.size()){
	        		GameEvent event = (GameEvent)animations.elementAt(i);
	        		if(drop.hits(event)){
	        			drop.applyTo(event);
						if(!drop.persistent){
						  drop.removed = true;	
						}
						delected = true;
						break;
	        		}
	        		i++;
	        	}
	        } 
	        else 
	        if(drop.hits((GameEvent) player))
	        {
	        		drop.applyTo(player);
					if(!drop.persistent){
					 drop.removed = true;
					}
					delected = true;
	        }
	        if((!delected))
			 if(drop.waiting) {
	             // A waiting drop that cannot move any further is removed.
	             if(!moveSprite(drop,12,6)){
	            	 drop.removed = true;
	             }
			 } else {
	             drop.move();
			 }
	    }
		return;
	}

	private void useItem(Item item) {
	    switch (item.data.kind) {
	        case 0:/* 血量药水 */
	            // If the stat is already full, this returns before the timer, slots or stats
	            // change.
	            if (this.player.health >= this.player.healthCap) {
	                return;
	            }
	            break;
	        case 1:/* 魔法药水 */
	            if (this.player.mana >= this.player.manaCap) {
	                return;
	            }
	            break;
	        case 2: /* 综合药水*/
	            if ((this.player.health >= this.player.healthCap) && (this.player.mana >= this.player.manaCap)) {
	                return;
	            }
	            break;
	    }    
	    item.duration = 0;
	    item.lastTick = System.currentTimeMillis();
	    for(int i=0;i<8;i++)
	    {
	        if((this.player.slotIds[i] != item.data.id)||(this.player.slotIsSkill[i])) continue;        
	        byte SkillLv = item.data.level;
	        Battle.setSlotLevel(this.player.slotLevels,this.player.slotSkills,i,SkillLv);
	        player.selectSlot(i);
	        break;
	    }
	    StringBuffer hint_text = new StringBuffer();
	    hint_text.append(this.player.profile.name);
	    int recover;
	    switch (item.data.kind) {
	        case 0:/* 血量药水 */
	            hint_text.append("吃下了").append(item.data.name).append(",");
	            recover = item.data.healthRestore;
	            this.player.health += recover;
	            if (this.player.health > this.player.healthCap) {
	                // This is the health before the potion, so the shown amount is only what was
	                // actually gained. Example: health 80, cap 100, restore 50 gives 130, so
	                // recover = 100 - 80 = 20 and health is set to 100.
	                int over = this.player.health - recover;
	                recover = this.player.healthCap - over;
	                this.player.health = this.player.healthCap;
	            }
	            if (recover > 0) {
	                hint_text.append(skillNames[0]).append("恢复了").append(recover);
	            }
	            break;
	        case 1:/* 魔法药水 */
	            hint_text.append("喝下了").append(item.data.name).append(",");
	            recover = item.data.manaRestore;
	            this.player.mana += recover;
	            if (this.player.mana > this.player.manaCap) {
	                int over = this.player.mana - recover;
	                recover = this.player.manaCap - over;
	                this.player.mana = this.player.manaCap;
	            }
	            if (recover > 0) {
	                hint_text.append(skillNames[1]).append("恢复了").append(recover);
	            }
	            break;
	        case 2: /* 综合药水*/
	            hint_text.append("使用了").append(item.data.name).append(",");
	            int h_recover = item.data.healthRestore;
	            this.player.health += h_recover;
	            if (this.player.health > this.player.healthCap) {
	                int over = this.player.health - h_recover;
	                h_recover = this.player.healthCap - over;
	                this.player.health = this.player.healthCap;
	            }
	            int m_recover = item.data.manaRestore;
	            this.player.mana += m_recover;
	            if (this.player.mana > this.player.manaCap) {
	                int over = this.player.mana - m_recover;
	                m_recover = this.player.manaCap - over;
	                this.player.mana = this.player.manaCap;
	            }
	            if(h_recover > 0) {
	                hint_text.append(skillNames[0]).append("恢复了").append(h_recover);
	            }
	            if(m_recover > 0) {
	                hint_text.append(skillNames[1]).append("恢复了").append(m_recover);
	            }
    
	            break;
	    }
	    enqueueScript(hint_text.toString());
	    this.effects3.addElement(item);
	}
	private void useSkillSlot(int slot) {
        if(this.player.slotIds[slot]<0)
        {
        	// Any negative id marks an empty slot, but only -1 shows the message.
        	if(this.player.slotIds[slot]==-1){
            	showMessage(new StringBuffer().append("<c=").append(colorCodes[0]).append(",-1>").
            			append("没有进行对应的快捷设置").toString());
            }
        }else
        if(this.player.slotIsSkill[slot]){
            if(this.player.action==77) return;
        	int skillId=this.player.slotIds[slot];
        	if(player.actionLock==0&&(player.freeCast||player.canCast(skillId)))
			{
				this.player.castSkill = skillId;
				player.selectSlot(slot);
				// Skill actions are numbered 12 above the value from actionFor.
				player.setAction(Battle.actionFor(skillId) + 12);	
			}
        }else{
            consumeSkill(slot);
        }
    }
		
	private void consumeSkill(int slot) {
		GameScreen game=this;
		int i=0;
		while(i<this.player.inventory.items.size())
	    {
			Object obj=this.player.inventory.items.elementAt(i);
			if((obj instanceof Item)){
	    	 Item item = (Item)obj;        
	        if (item.data.id == this.player.slotIds[slot]) {
	        	game.useItem(item);
	        	player.inventory.remove(item, 1);
	            int skillId2 = game.player.slotIds[slot];
	            int j=0;
	            while (j < 8) {
	            	if (!game.player.slotIsSkill[j]) {
	              	  // Every non-skill slot holding the same item id loses one count, and a slot
	              	  // whose count reaches 0 is emptied.
	              	  if(game.player.slotIds[j] == skillId2) {
	              		  game.player.slotCounts[j]--;
	              		if(game.player.slotCounts[j]==0){
	              			game.clearSlot(j);
	              		}
	                    }
	                  }
	                j++;
	            }
	            // Only the first matching inventory entry is used.
	            break;
	         }
	       }
	       i++;
	    }
	}
	private void clearSlot(int slot) {
		player.slotIds[slot] = -1;
		player.slotCounts[slot] = 0;
	}
	
    private void addItemCount(Item item) {
	    for(int i=0,count=this.player.inventory.items.size();i<count;i++)
	    {
	        Object obj=this.player.inventory.items.elementAt(i);
	        if((obj instanceof Item)&&((Item)obj).data.id == item.data.id){
	            // The slot index is badgeTimer * 4 + armorType, for example 1 * 4 + 2 = 6. Counts
	            // from every matching stack are added.
	            this.player.slotCounts[this.badgeTimer * 4 + this.armorType] += ((Item)obj).count;
  	    }
	    }
	}
	
    private void adjustSlotCounts(Buff buff, int count, boolean increase) {
	    for(int i=0;i<8;i++) {
	        if((this.player.slotIsSkill[i])||(this.player.slotIds[i] != buff.id)) continue;
	        if (increase) {
	            this.player.slotCounts[i] += count;
	        } else {
	        	this.player.slotCounts[i] -= count;
	            // Counts never stay negative. A slot that drops to 0 or below is emptied.
	            if (this.player.slotCounts[i] > 0) continue;
	            this.player.slotCounts[i] = 0;
	            clearSlot(i);
	        }
	    }
	}
	private void updateEffects() {
		if (player.isDead()) {
			return;
		}
		if (effects3.size() > 0) {
			for (int i=0;i<effects3.size();i++) {
				Item item = (Item) effects3.elementAt(i);
				if (item.duration > 0) {
					long currentTime = System.currentTimeMillis();
					// Durations count down in whole seconds measured from lastTick.
					if (currentTime - item.lastTick >= (1000)) {
						item.lastTick = System.currentTimeMillis();
						item.duration--;
						if (item.duration <= 0) {
							if (((GameEvent) null).type == 0) {
								if (item.data.kind == 0) {
									player.statusTimers[2] = 0;
								} else {
									player.statusTimers[3] = 0;
								}
							}
							effects3.removeElement(item);
							if (effects3.size() <= 0) {
								return;
							}
						}
					}
				}
			}
		}
	}
	private void updateCamera2() {
		if (map == null) {
			return;
		}
		if (!cameraLocked) {
			// This centres the player in the 240x320 view and clamps it to the map. Example: a map
			// 480 wide and posX 400 give 280, which is clamped to 240.
			viewX = player.posX - 120;
			if (viewX < 0) {
				viewX = 0;
			} else if (viewX > map.pixelWidth - 240) {
				viewX = map.pixelWidth - 240;
			}
			viewY = player.posY - 160;
			if (viewY < 0) {
				viewY = 0;
			} else if (viewY > map.pixelHeight - 320) {
				viewY = map.pixelHeight - 320;
			}
			map.setView(viewX, viewY);
		}
	}
    private boolean canMoveTo(Actor actor, int dx, int dy) {
    	// A zero move counts as blocked.
    	if (dx == 0 && dy == 0) {
    		return false;
    	} else {
    		int newX = actor.posX + dx;
    		int newY = actor.posY + dy;
    		// The bounds are strict, and the top must sit more than 18 pixels below the map edge.
    		int spriteY = newY - 18;
    		if (newX > 0 && spriteY > 0 && newX + actor.width < map.pixelWidth && newY + actor.height < map.pixelHeight) {
    			// Only solid actors are tested against tiles. The range covers every tile the box
    			// overlaps, including the right and bottom edge tiles.
    			if (actor.solid) {
    				int startCol = newX / map.tileWidth;
    				int startRow = newY / map.tileHeight;
    				int endCol = (newX + actor.width) / map.tileWidth;
    				int endRow = (newY + actor.height) / map.tileHeight;  				
    				for (int col = startCol; col <= endCol; col++) {
    					for (int row = startRow; row <= endRow; row++) {
    						if (!map.isPassable(col, row)) {
    							return false;
    						}
    					}
    				}
    			}
    			return true;
    		} else {
    			return false;
    		}
    	}
    }
}
