package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 240x320: an imp fought to death drops loot the hero picks up; a kill levels him up; points spent; death and revive; a skill raised. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenBattleTest {

    private static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = (GameScreen) GameDriver.newGame("240", "320");
    }

    /** The first living monster of this sort id. */
    private static Monster living(int typeId) throws Exception {
        Vector all = (Vector) GameDriver.field(game, "mapActors");
        for (int i = 0; i < all.size(); i++) {
            Actor a = (Actor) all.elementAt(i);
            if (a.typeId == typeId && !((Monster) a).isDead()) {
                return (Monster) a;
            }
        }
        return null;
    }

    /** Fights the next living monster of this sort id by fire from beside it until it dies. */
    private static void kill(int typeId) throws Exception {
        Monster m = living(typeId);
        for (int i = 0; i < 40 && !m.isDead(); i++) {
            GameDriver.place(game, m.x - 24, m.y + 2, 3); // beside it, facing it
            game.player.hp = game.player.maxHp;
            GameDriver.key(game, GameDriver.FIRE);
        }
        assertTrue(m.isDead());
    }

    @Test
    public void a_anImpKilledByFireDropsLootThatTheHeroPicksUp() throws Exception {
        Vector drops = (Vector) GameDriver.field(game, "drops");
        for (int n = 0; n < 3 && drops.isEmpty(); n++) {
            kill(200); // a second imp only if the first dropped nothing (its roll of exactly 30)
        }
        assertFalse(drops.isEmpty());
        int money = game.player.inventory.money;
        int goods = game.player.inventory.count();
        game.keyPressed(GameDriver.RIGHT); // walk onto the spot where it fell
        for (int i = 0; i < 40 && !drops.isEmpty(); i++) {
            Thread.sleep(50);
        }
        game.keyReleased(GameDriver.RIGHT);
        assertTrue(drops.isEmpty());
        assertTrue(game.player.inventory.money > money || game.player.inventory.count() > goods);
    }

    @Test
    public void b_aKillLevelsUpAndThePointsAreSpentOnPowerUntilNoneAreLeft() throws Exception {
        int level = game.player.level;
        game.player.exp = game.player.maxExp - 1;
        kill(201);
        assertTrue(game.player.level > level);
        GameDriver.readThrough(game);
        int points = game.player.freePoints;
        int attack = game.player.getAttack();
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.DOWN); // system menu, tab 0, 力量
        GameDriver.paint(game);
        for (int i = 0; i <= points; i++) {
            GameDriver.key(game, GameDriver.FIRE); // one press more than there are points
        }
        assertEquals(0, game.player.freePoints);
        assertEquals(20 * points, game.player.power);
        assertTrue(game.player.getAttack() > attack);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }

    @Test
    public void c_theHeroKilledByAnImpRevivesOnConfirm() throws Exception {
        Monster imp = living(200);
        GameDriver.place(game, imp.x - 24, imp.y + 2, 3);
        game.player.hp = 1;
        GameDriver.waitFor(game, 22); // the revive prompt
        GameDriver.paintSlotRowOffScreen(game, "slotRowOffset"); // the prompt is painted after the row
        GameDriver.key(game, GameDriver.FIRE); // 确定: free, the paid shop was not bought
        assertEquals(12, game.getScreenState());
        assertTrue(game.player.hp > game.player.maxHp / 2); // refilled (the imp may have struck again since)
        assertFalse(game.player.hidden);
    }

    @Test
    public void d_aSkillIsRaisedOnlyWithAPointToSpend() throws Exception {
        Skill skill = Player.skills[0];
        int level = skill.level;
        game.player.skillPoints = 0;
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT,
                GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE); // tab 3, skill 0, 升级
        assertEquals(level, skill.level);
        assertEquals(0, game.player.skillPoints);
        game.player.skillPoints = 1;
        GameDriver.keys(game, GameDriver.FIRE, GameDriver.FIRE);
        assertEquals(level + 1, skill.level);
        assertEquals(0, game.player.skillPoints);
        GameDriver.keyUntil(game, GameDriver.RIGHT_SOFT, 12);
    }
}
