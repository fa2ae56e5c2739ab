package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 320x240: the chief's talk with its choice, then his side task "除妖" taken, done and paid (npc10.s, wolf.s). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CanvasTaskTest {

    private static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = (GameCanvas) GameDriver.newGame("320", "240");
    }

    private static int var(String name) {
        return ScriptRunner.getVariable(name).value;
    }

    @Test
    public void a_theChiefAsksAndOnlyASecondTalkTakesHisTask() throws Exception {
        GameDriver.key(game, GameDriver.UP); // one step up the path: the chief is in front
        GameDriver.key(game, GameDriver.FIRE);
        assertEquals(14, game.getScreenState()); // his caption
        GameDriver.readThrough(game);
        assertEquals(1, var("zhi21")); // asked
        assertEquals(0, var("zhi0")); // not taken: walking away would leave it so
        GameDriver.key(game, GameDriver.FIRE);
        GameDriver.readThrough(game);
        assertEquals(1, var("zhi0"));
        Mission task = ((Mission[]) GameDriver.field(game, "tasks"))[1];
        assertTrue(task != null && !task.isMain && task.id == 0 && !task.done);
    }

    @Test
    public void b_killingTheWolfFinishesTheTaskAndTheChiefPays() throws Exception {
        Monster wolf = (Monster) GameDriver.actor(game, 201);
        GameDriver.place(game, wolf.x - 20, wolf.y + 2, 3); // beside the wolf, facing it
        for (int i = 0; i < 60 && !wolf.isDead(); i++) {
            GameDriver.key(game, GameDriver.FIRE);
        }
        assertTrue(wolf.isDead());
        for (int i = 0; i < 40 && var("zhi0") != 10000; i++) {
            Thread.sleep(100); // its death script (wolf.s) finishes the task
        }
        assertEquals(10000, var("zhi0"));
        GameDriver.readThrough(game); // "狼妖被消灭了！"
        int money = game.player.inventory.money;
        GameDriver.place(game, 80, 280, 0); // back below the chief, facing him
        GameDriver.key(game, GameDriver.FIRE);
        GameDriver.readThrough(game);
        assertEquals(money + 1000, game.player.inventory.money);
        Goods gems = (Goods) game.player.inventory.items.lastElement();
        assertTrue(gems instanceof Material && gems.count == 3);
        assertEquals(1, var("zhi23"));
    }

    @Test
    public void c_aTaskFinishedThatTheLogDoesNotHoldLeavesTheLogAsItIs() throws Exception {
        java.util.Vector args = new java.util.Vector();
        args.addElement(new ActorStat(true));
        args.addElement(new IntValue(3));
        game.dispatchCommand(args, 130); // a script's "130 true 3": main task 3 was never given
        Mission[] tasks = (Mission[]) GameDriver.field(game, "tasks");
        assertTrue(!tasks[0].done && tasks[1].done && tasks[2] == null);
    }
}
