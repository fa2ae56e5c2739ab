package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements GameListener, Runnable
{
    public static GameScreen instance;
    private final int fontHeight = font.getHeight();
    private byte animTick;
    private byte lastState;
    private byte pendingState;
    private Image overlayImage;
    private static GameCore core;
    byte volumeLevel;
    /**
     * Five volume steps from 0 to 100 in steps of 25.
     */
    private final byte[] volumeSteps =
    {
        0, 25, 50, 75, 100
    };
    private final String[] volumeLabels =
    {
        "音量设置", "开", "关"
    };
    private Panel panel;
    private Image backImage;
    private Image frameImage;
    private boolean isLeftKeyDown;
    private int counter;
    private ScriptRunner commandQueue;
    private int pageIndex2;
    private int attack;
    private int cameraY;
    private int animTick2;
    private int cameraX;
    private Actor[] actors;
    private int[] bakedRows;
    private int[] skillCooldowns;
    private int[] buffTimers;
    private int[] debuffTimers;
    private boolean followPlayer;
    private boolean alerted;
    private int barWidth = 182;
    private static String picPath = "/pic/";
    private int listIndex;
    private int listOffset;
    private QuestSlot[] equippedItems;
    private int rewardCount;
    private int taskIndex;
    private int taskOffset;
    private static TypeInfo[] shopItems;
    private static SortInfo[] shopTabs;
    /**
     * Starts with room for 100 actors and grows by 20 at a time.
     */
    private Vector actionQueue = new Vector( 100, 20 );
    private Vector dropList = new Vector( 10, 5 );
    private int chapter;
    public Player player;
    private boolean isVictory;
    /**
     * Index 0 holds the main-line progress key, index 1 the current stage id key.
     */
    static final String[] eventKeys =
    {
        "event", "stageID"
    };
    private int frameCounter;
    private byte direction;
    private byte facing;
    private Image cursorImage;
    private int promptX;
    private int promptY;
    private int promptTimer;

    /**
     * @param successful 是否为主线关卡
     * @param stageId    关卡ID
     */
    final void completeStage( boolean successful, int stageId )
    {
        // 主线记录在 event 变量中，支线记录在 zhi+ID 变量中
        if ( successful )
        {
            // Main-line progress is one number in "event", set to (stageId + 1) * 100; stage 4
            // writes 500. It is overwritten, not raised, so the last call decides. isStageDone and
            // isStageOpen test it with >=, so a higher value also counts every lower stage as
            // done.
            ScriptRunner.setVariable( eventKeys[0], new IntValue( ( stageId + 1 ) * 100 ) );
        }
        else
        {
            // A side stage counts as done only when its own "zhi" + id variable is exactly 10000;
            // the checks use ==, not >=.
            ScriptRunner.setVariable( "zhi" + stageId, new IntValue( 10000 ) );
        }

        int recordId;
        if ( successful )
        {
            switch ( stageId )
            {
                case 2:
                case 15:
                case 16:
                case 17:
                    recordId = 132;
                    break;
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    recordId = 167;
                    break;
                case 6:
                    recordId = 138;
                    break;
                default:
                    recordId = -1;
                    break;
            }
        }
        else
        {
            switch ( stageId )
            {
                case 0:
                    recordId = 132;
                    break;
                case 1:
                case 12:
                    recordId = 137;
                    break;
                case 2:
                case 11:
                case 13:
                    recordId = 134;
                    break;
                case 3:
                    recordId = 167;
                    break;
                case 4:
                case 9:
                case 14:
                    recordId = 138;
                    break;
                case 5:
                case 6:
                case 7:
                case 10:
                    recordId = 140;
                    break;
                case 8:
                    recordId = 160;
                    break;
                default:
                    recordId = -1;
                    break;
            }
        }
        // recordId stays -1 for stages the switches don't list, and then setRecordState is
        // skipped.
        if ( recordId >= 0 )
        {
            setRecordState( recordId, 0, 0x66 );
        }

        // 在接取的任务栏里标记该关卡已完成
        for ( int j = 0; j < 5; j++ )
        {
            if ( equippedItems[j].stageId == stageId && equippedItems[j].isMain == successful )
            {
                equippedItems[j].completed = true;
                break;
            }
        }

        // Recounted after marking, so rewardCount never lags behind the slots.
        rewardCount = countEquippedSlots();
    }



    /**
     * 取消该任务并从队列中取消
     *
     * @param targetId 目标ID
     * @param stageID  关卡ID
     */
    private void cancelTask( int targetId, boolean type, int stageID )
    {
        // 从任务队列中取消该任务
        Inventory inventory = player.inventory;
        // A negative targetId leaves the inventory alone. Otherwise only the first kind 4 quest
        // with that target is removed. The loop breaks right after removeElementAt, so the shifted
        // indices are never read.
        if ( targetId >= 0 )
        {
            int count = inventory.entries.size();
            for ( int i = 0; i < count; i++ )
            {
                Quest quest = (Quest) inventory.entries.elementAt( i );
                if ( quest.kind == 4 && targetId == quest.targetId )
                {
                    inventory.entries.removeElementAt( i );
                    break;
                }
            }
        }

        // 从接取的任务队列中取消该任务
        for ( int j = 0; j < 5; j++ )
        {
            if ( equippedItems[j] != null )
            {
                if ( equippedItems[j].stageId == stageID && equippedItems[j].isMain == type )
                {
                    equippedItems[j] = null;
                    // 把后面的队伍前移到空缺的位置
                    for ( int i = j; i < 4; i++ )
                    {
                        equippedItems[i] = equippedItems[i + 1];
                        equippedItems[i + 1] = null;
                    }
                    break;
                }
            }
        }

        // Recounted after the shift so the count matches the packed slots.
        rewardCount = countEquippedSlots();
    }

    /**
     * 关卡是否可攻打
     */
    final boolean isStageOpen( boolean type, int stageId )
    {
        if ( !isStageTaken( type, stageId ) )
        {
            // Same test as isStageDone: main stages compare against the progress number, side
            // stages need exactly 10000.
            boolean done = type ? ScriptRunner.getVariable( eventKeys[0] ).value >= ( stageId + 1 ) * 100 : ScriptRunner.getVariable( "zhi" + stageId ).value == 10000;

            if ( !done )
            {
                // Side effect: every time main stage 5 is checked and found open, its record state
                // is set again. canFinishStage goes through here too, so asking whether the stage
                // can be finished also sets it.
                if ( type && stageId == 5 )
                {
                    setRecordState( 0xa7, 0, 0x66 );
                }
                // Open means not already taken and not already done.
                return true;
            }
        }

        return false;
    }

    /**
     * 给予任务完成奖励
     *
     * @param type    是否为主线任务
     * @param eventId 事件ID
     */
    private void grantReward( boolean type, int eventId )
    {
        if ( type )
        {
            String key = "main_over" + eventId;
            // Each reward is paid once. The flag is set to 1 even for ids the switch does not
            // list, so they stay marked with nothing paid.
            if ( ScriptRunner.getVariable( key ).value == 0 )
            {
                switch ( eventId )
                {
                    case 0:
                        addMoney( 500 ); // 金币
                        applyHeroStat( 1000 ); // 经验
                        showReward( "得到500金币" );
                        showReward( "得到1000经验" );
                        break;
                    case 1:
                        addMoney( 500 ); // 金币
                        applyHeroStat( 500 ); // 经验
                        showReward( "得到500金币" );
                        showReward( "得到500经验" );
                        break;
                    case 2:
                        addMoney( 500 ); // 金币
                        applyHeroStat( 1000 ); // 经验
                        addMaterial( 1, 1 );
                        addMaterial( 0, 1 );
                        showReward( "得到500金币" );
                        showReward( "得到1000经验" );
                        showReward( "得到强化石1个，天界石1个" );
                        break;
                    case 3:
                        addMoney( 500 ); // 金币
                        applyHeroStat( 500 ); // 经验
                        showReward( "得到500金币" );
                        showReward( "得到500经验" );
                        break;
                    case 16:
                        addMoney( 1000 ); // 金币
                        applyHeroStat( 2000 ); // 经验
                        addItem( 0x2b, false );
                        showReward( "得到1000金币" );
                        showReward( "得到2000经验" );
                        showReward( "得到圣甲" );
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                        addMoney( 1000 );
                        applyHeroStat( 2000 ); // 经验
                        showReward( "得到1000金币" );
                        showReward( "得到2000经验" );
                        break;
                    default:
                        break;
                }
                ScriptRunner.setVariable( key, new IntValue( 1 ) );
            }
        }
        else
        {
            String key = "zhi_over" + eventId;
            if ( ScriptRunner.getVariable( key ).value == 0 )
            {
                switch ( eventId )
                {
                    case 0:
                        addMoney( 1000 ); // 金币
                        applyHeroStat( 2000 ); // 经验
                        addRewardItem( 0, 0, 3 );
                        showReward( "得到1000金币" );
                        showReward( "得到2000经验" );
                        showReward( "得到3个碎裂的红色宝石" );
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        addMoney( 1000 ); // 金币
                        applyHeroStat( 2000 ); // 经验
                        showReward( "得到1000金币" );
                        showReward( "得到2000经验" );
                        break;
                    // Side stage 13 and any id above 14 land here: no reward, but the flag below
                    // is still set.
                    default:
                        break;
                }
                ScriptRunner.setVariable( key, new IntValue( 1 ) );
            }
        }
    }

    /**
     * 判断关卡是否已完成
     *
     * @param type    是否为主线任务
     * @param eventId 事件ID
     * @return true 完成 false 未完成
     */
    private static boolean isStageDone( boolean type, int eventId )
    {
        boolean finished = false;
        if ( type )
        {
            finished = ScriptRunner.getVariable( eventKeys[0] ).value >= ( eventId + 1 ) * 100;
        }
        else
        {
            finished = ScriptRunner.getVariable( "zhi" + eventId ).value == 10000;
        }
        return finished;
    }

    /**
     * 关卡可完成
     *
     * @param type    是否为主线任务
     * @param stageId 关卡ID
     */
    final boolean canFinishStage( boolean type, int stageId )
    {
        // A stage that isn't open can never be finished, whatever the inventory holds.
        if ( isStageOpen( type, stageId ) )
        {
            if ( type )
            {
                switch ( stageId )
                {
                    case 6:
                        // Most stages need a matching Action(n, 0) in the inventory. queueAction
                        // is what adds these entries.
                        if ( player.inventory.contains( new Action( 4, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 9:
                        if ( player.inventory.contains( new Action( 9, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 16:
                        if ( player.inventory.contains( new Action( 9, 0 ) ) && player.inventory.contains( new Action( 14, 0 ) ) && player.inventory.contains( new Action( 6, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    default:
                        return true;
                }
            }
            else
            {
                switch ( stageId )
                {
                    case 0:
                        if ( player.inventory.contains( new Action( 2, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 2:
                        if ( player.inventory.contains( new Action( 4, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 3:
                        // Side stages 3 and 8 check a counter field reaching 10 instead of an
                        // inventory entry.
                        if ( direction == 10 )
                        {
                            return true;
                        }
                        return false;
                    case 4:
                        if ( player.inventory.contains( new Action( 5, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 5:
                        if ( player.inventory.contains( new Action( 6, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 6:
                        if ( player.inventory.contains( new Action( 7, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 7:
                        if ( player.inventory.contains( new Action( 8, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 8:
                        if ( facing == 10 )
                        {
                            return true;
                        }
                        return false;
                    case 10:
                        if ( player.inventory.contains( new Action( 11, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 11:
                        if ( player.inventory.contains( new Action( 12, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 13:
                        if ( player.inventory.contains( new Action( 14, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    case 14:
                        if ( player.inventory.contains( new Action( 15, 0 ) ) )
                        {
                            return true;
                        }
                        return false;
                    default:
                        return true;
                }
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * 显示任务更新提示
     */
    private void showTaskUpdatedHint()
    {
        String msg = "当前任务已更新。请使用左软键查看";
        enqueueScript( msg );
    }

    /**
     * 添加待执行任务
     *
     * @param action    待执行行为
     * @param eventType 事件类别
     */
    private void queueAction( int action, int eventType )
    {
        player.inventory.add( new Action( action, eventType ) );
    }

    /**
     * 在地图的指定位置添加单位
     */
    private void addUnit( int modelId, int monsterId, byte direction, int pixelX, int pixelY )
    {
        try
        {
            // chapter is refreshed from the stageID variable each time a unit is placed.
            IntValue id = ScriptRunner.getVariable( eventKeys[1] );
            chapter = id.value;

            TypeInfo typeInfo = null;
            for ( int i = 0; i < shopItems.length && ( typeInfo = shopItems[i] ).sortId != monsterId; i++ )
            {
            }

            if ( typeInfo == null )
            {
                throw new Exception( "No Such SortID: " + monsterId );
            }

            Actor actor;
            // Categories 0, 9 and 10 build a GameEvent from the matching shopTabs entry. Every
            // other category builds a Buff2 from the TypeInfo itself.
            switch ( typeInfo.category )
            {
                case 0:
                case 9:
                {
                    SortInfo sortInfo = null;
                    for ( int i = 0; i < shopTabs.length; i++ )
                    {
                        sortInfo = shopTabs[i];
                        if ( sortInfo.sortId == monsterId )
                        {
                            break;
                        }
                    }
                    if ( sortInfo == null )
                    {
                        throw new Exception( "No Such SortID: " + monsterId );
                    }
                    actor = new GameEvent( modelId, sortInfo, pixelX, pixelY );
                    break;
                }
                case 10:
                {
                    SortInfo sortInfo = null;
                    for ( int i = 0; i < shopTabs.length; i++ )
                    {
                        sortInfo = shopTabs[i];
                        if ( sortInfo.sortId == monsterId )
                        {
                            break;
                        }
                    }
                    if ( sortInfo == null )
                    {
                        throw new Exception( "No Such SortID: " + monsterId );
                    }
                    actor = new GameEvent( modelId, sortInfo, pixelX, pixelY );
                    break;
                }
                default:
                {
                    Buff2 buff = new Buff2( modelId, typeInfo, pixelX, pixelY );
                    // Buff2 keeps the starting direction as well as having it set below.
                    buff.initialDirection = direction;
                    actor = buff;
                    break;
                }
            }
            // The direction is applied only after the actor is built and before it is queued, the
            // same way for both kinds.
            actor.setDirection( direction );
            enqueueActor( actor );
        }
        catch ( Throwable thrown )
        {
            // 方法未声明受检异常，原样抛出
            throw sneakyThrow( thrown );
        }
    }

    /**
     * 设置指定事件的反馈
     *
     * @param modelId 事件ID
     * @param monsterId Id
     */
    private void setUnitValue( int modelId, int monsterId )
    {
        int size = actionQueue.size();
        for ( int i = 0; i < size; i++ )
        {
            Actor actor = (Actor) actionQueue.elementAt( i );
            // Matches on typeId, not id, so every actor of that type is changed. Each match is
            // cast to GameEvent.
            if ( actor.typeId == modelId )
            {
                GameEvent e = (GameEvent) actor;
                e.state = monsterId;
                e.refreshState();
            }
        }
    }

    /**
     * 移动主角
     */
    private void moveHero( int pixelX, int pixelY, byte direction )
    {
        player.posX = pixelX;
        player.posY = pixelY;
        player.setDirection( direction );
        // The player is refreshed at the new position before the camera moves, so the camera
        // follows the updated spot.
        player.refresh();
        updateCamera2();
    }

    /**
     * 重置人物状态
     */
    private void resetHero( int pixelX, int pixelY )
    {
        player.reset();
        // The player is taken out of actionQueue before placeHero runs.
        actionQueue.removeElement( player );
        placeHero( pixelX, pixelY );

        // Markers are cleared to -1 only after the player has been placed.
        for ( int i = 0; i < player.markers.length; i++ )
        {
            player.markers[i] = -1;
        }
    }

    /**
     * 设置场景单位的面向方向
     */
    private void setUnitDirection( int modelId, byte direction )
    {
        Actor actor = findUnit( modelId );
        if ( actor != null )
        {
            actor.setDirection( direction );
        }
    }

    /**
     * 设置标志
     *
     * @param value true 是, false 否
     */
    private void setVictory( boolean value )
    {
        isVictory = value;
    }

    /**
     * 设置其专属单位的缓冲
     */
    private void allocateQueue( int size )
    {
        // Five parallel arrays, all the same length. Index i in each one belongs to actors[i].
        // Each call replaces the previous set.
        actors = new Actor[size];
        bakedRows = new int[size];
        skillCooldowns = new int[size];
        buffTimers = new int[size];
        debuffTimers = new int[size];
    }

    /**
     * 设置其专属单位的缓冲
     */
    private void enqueueSingle( int modelId, int rowIndex, int color, int offset )
    {
        allocateQueue( 1 );
        actors[0] = findUnit( modelId );
        bakedRows[0] = rowIndex;
        skillCooldowns[0] = color;
        buffTimers[0] = offset;
        debuffTimers[0] = 0;
        // debuffTimers start at 0. animTick is set to 20 and the script runner is paused only
        // after the buffers are filled, so nothing reads a half-filled set.
        animTick = 20;
        commandQueue.pause();
    }

    /**
     * 设置其专属单位的缓冲
     */
    private void enqueueAll( Pack idList, Pack rowList, Pack colorList, Pack offsetList )
    {
        // rowList, colorList and offsetList must have at least as many items as idList. The items
        // must be IntValue, except rowList, which holds StringValue.
        allocateQueue( idList.items.length );
        for ( int i = 0; i < idList.items.length; i++ )
        {
            actors[i] = findUnit( ( (IntValue) idList.items[i] ).value );
            bakedRows[i] = parseDirection( ( (StringValue) rowList.items[i] ).value );
            // Each parsed row is applied as the actor's direction straight away.
            actors[i].setDirection( bakedRows[i] );
            skillCooldowns[i] = ( (IntValue) colorList.items[i] ).value;
            buffTimers[i] = ( (IntValue) offsetList.items[i] ).value;
            debuffTimers[i] = 0;
        }
        animTick = 20;
        commandQueue.pause();
    }

    /**
     * 设置其专属单位的缓冲
     */
    private void enqueueMany( Pack idList, int rowIndex, int color, int offset )
    {
        allocateQueue( idList.items.length );
        for ( int i = 0; i < idList.items.length; i++ )
        {
            actors[i] = findUnit( ( (IntValue) idList.items[i] ).value );
            bakedRows[i] = rowIndex;
            skillCooldowns[i] = color;
            buffTimers[i] = offset;
            debuffTimers[i] = 0;
        }
        animTick = 20;
        commandQueue.pause();
    }

    /**
     * 设置其专属单位的缓冲区为主角
     */
    private void enqueueHero( int rowIndex, int color, int offset, boolean flag )
    {
        allocateQueue( 1 );
        actors[0] = player;
        bakedRows[0] = rowIndex;
        skillCooldowns[0] = color;
        buffTimers[0] = offset;
        debuffTimers[0] = 0;
        // followPlayer is set only on this path.
        followPlayer = flag;
        animTick = 20;
        commandQueue.pause();
    }

    /**
     * 查找场景单位
     */
    private Actor findUnit( int modelId )
    {
        // -1 always stands for the player.
        if ( modelId == -1 )
        {
            return player;
        }

        // Searches from the end, so when several actors share an id, the one added last wins.
        // Returns null if there is no match.
        for ( int i = actionQueue.size() - 1; i >= 0; i-- )
        {
            Actor actor = (Actor) actionQueue.elementAt( i );
            if ( actor != null && actor.id == modelId )
            {
                return actor;
            }
        }

        return null;
    }

    /**
     * 设置场景单位的可见
     */
    private void setUnitVisible( int modelId, boolean visible )
    {
        Actor actor = findUnit( modelId );
        actor.visible = visible;
    }

    /**
     * 移除场景单位
     *
     * @param modelId 模型ID
     */
    private void removeUnit( int modelId )
    {
        // Removes only the last actor with this id and then returns.
        for ( int i = actionQueue.size() - 1; i >= 0; i-- )
        {
            Actor actor = (Actor) actionQueue.elementAt( i );
            if ( actor != null && actor.id == modelId )
            {
                actionQueue.removeElementAt( i );
                // Removing a category 10 actor clears alerted.
                if ( actor.category == 10 )
                {
                    alerted = false;
                }

                IntValue id = ScriptRunner.getVariable( eventKeys[1] );
                // From stageID 600 on, removing an actor of typeId 213 makes everything in
                // dropList visible.
                if ( id.value >= 600 && actor.typeId == 213 )
                {
                    for ( int j = 0; j < dropList.size(); j++ )
                    {
                        Npc npc = (Npc) dropList.elementAt( j );
                        npc.visible = true;
                    }
                }

                return;
            }
        }
    }

    /**
     * 设置场景单位的文本
     *
     * @param modelId 模型ID
     * @param content 文本，空串视为 null
     * @param type    0、1 或其他，选择要设置的文本
     */
    private void setUnitText( int modelId, String content, int type )
    {
        Actor actor = findUnit( modelId );
        if ( actor != null )
        {
            if ( content != null )
            {
                // An empty string is stored as null, the same as clearing that text.
                if ( content.length() == 0 )
                {
                    content = null;
                }
            }

            if ( type == 0 )
            {
                actor.upperText = content;
            }
            else if ( type == 1 )
            {
                actor.lowerText = content;
            }
            else
            {
                actor.centerText = content;
            }
        }

    }

    /**
     * 清空场景单位的文本
     *
     * @param type 0、1 或其他，选择要清空的文本
     */
    private void clearUnitText( int modelId, int type )
    {
        Actor actor = findUnit( modelId );
        if ( actor != null )
        {
            if ( type == 0 )
            {
                actor.upperText = null;
            }
            else if ( type == 1 )
            {
                actor.lowerText = null;
            }
            else
            {
                actor.centerText = null;
            }
        }
    }

    /**
     * 掉落场景单位
     */
    private void dropUnit( int modelId )
    {
        Actor actor = findUnit( modelId );
        GameEvent e = (GameEvent) actor;
        handleGameEvent( e );
    }

    /**
     * 增加主角经验
     *
     * @param amount 经验值
     */
    private void applyHeroStat( int amount )
    {
        player.addExperience( amount );
    }

    private void loadUnfinishedImage()
    {
        // Loaded once and then kept for later calls.
        if ( cursorImage == null )
        {
            cursorImage = Util.loadImage( picPath + "weiwandaixu.p" );
        }
        // animTick is set to 23 on every call, even when the image is already loaded.
        animTick = 23;
    }
}
