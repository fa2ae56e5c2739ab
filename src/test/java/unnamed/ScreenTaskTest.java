package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 240x320: the chief's question is answered by talking again; his task (kill the wolf) pays its reward. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenTaskTest {

    private static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = (GameScreen) GameDriver.newGame("240", "320");
    }

    private static int var(String name) {
        return ScriptRunner.getVariable(name).value;
    }

    /** Stands below the chief facing him, fire: his caption, read through. */
    private static void talkToChief() throws Exception {
        GameDriver.place(game, 80, 276, 0);
        GameDriver.keyUntil(game, GameDriver.FIRE, 14);
        GameDriver.readThrough(game);
    }

    @Test
    public void a_theChiefAsksAndTalkingAgainAcceptsHisTask() throws Exception {
        talkToChief();
        assertEquals(1, var("zhi21")); // asked
        assertEquals(0, var("zhi0")); // walking away would leave it open
        talkToChief();
        assertEquals(1, var("zhi0")); // side task 0 taken
    }

    @Test
    public void b_theWolfKilledFinishesTheTaskAndTheChiefPaysTheReward() throws Exception {
        if (var("zhi0") == 0) {
            talkToChief();
            talkToChief();
        }
        Monster wolf = (Monster) GameDriver.actor(game, 201);
        for (int i = 0; i < 40 && !wolf.isDead(); i++) {
            GameDriver.place(game, wolf.x - 24, wolf.y + 2, 3);
            game.player.hp = game.player.maxHp;
            GameDriver.key(game, GameDriver.FIRE);
        }
        assertTrue(wolf.isDead());
        for (int i = 0; i < 40 && var("zhi0") != 10000; i++) {
            Thread.sleep(100); // its death script finishes the task
        }
        assertEquals(10000, var("zhi0"));
        GameDriver.readThrough(game);
        int money = game.player.inventory.money;
        int level = game.player.level;
        talkToChief();
        assertEquals(money + 1000, game.player.inventory.money);
        assertTrue(game.player.level > level); // 2000 exp
        assertEquals(1, var("zhi23")); // thanked once
    }

    @Test
    public void c_aSideStageFinishedThatNoHeldTaskNamesIsMarkedDone() throws Exception {
        int held = ((Integer) GameDriver.field(game, "rewardCount")).intValue();
        game.completeStage(false, 3); // as the tenth kill of its monsters does, with under five tasks held
        assertEquals(10000, var("zhi3"));
        assertEquals(held, ((Integer) GameDriver.field(game, "rewardCount")).intValue());
    }
}
