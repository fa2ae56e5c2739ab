package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 320x240: an imp fought to death drops loot the hero picks up; its exp levels him up; points spent; death and revive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CanvasBattleTest {

    private static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = (GameCanvas) GameDriver.newGame("320", "240");
    }

    @Test
    public void a_anImpKilledByFireDropsLootThatTheHeroPicksUp() throws Exception {
        Vector imps = new Vector();
        Vector all = (Vector) GameDriver.field(game, "mapActors");
        for (int i = 0; i < all.size(); i++) {
            if (((Actor) all.elementAt(i)).typeId == 200) {
                Monster imp = (Monster) all.elementAt(i);
                imp.hp = 0; // out of the fight until its turn
                imp.hidden = true;
                imps.addElement(imp);
            }
        }
        Vector drops = (Vector) GameDriver.field(game, "drops");
        Monster imp = null;
        // one imp at a time; a second only if the first dropped nothing (its roll of exactly 30)
        for (int n = 0; n < imps.size() && drops.isEmpty(); n++) {
            imp = (Monster) imps.elementAt(n);
            imp.hp = imp.maxHp;
            imp.hidden = false;
            GameDriver.place(game, imp.x - 20, imp.y + 2, 3); // beside it, facing it
            for (int i = 0; i < 40 && !imp.isDead(); i++) {
                GameDriver.key(game, GameDriver.FIRE);
            }
            assertTrue(imp.isDead());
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
    public void b_theKillsExpLevelsUpAndAPointIsSpentOnPower() throws Exception {
        assertTrue(game.player.level >= 2);
        int points = game.player.freePoints;
        int attack = game.player.getAttack();
        assertTrue(points > 0);
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.DOWN, GameDriver.FIRE); // system menu, tab 0, 力量
        assertEquals(points - 1, game.player.freePoints);
        assertEquals(1, game.player.power);
        assertTrue(game.player.getAttack() > attack);
        GameDriver.keys(game, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
        assertEquals(12, game.getScreenState());
    }

    @Test
    public void c_theHeroKilledByTheWolfRevivesOnConfirm() throws Exception {
        Monster wolf = (Monster) GameDriver.actor(game, 201);
        game.player.hp = 1;
        GameDriver.place(game, wolf.x - 20, wolf.y + 2, 3);
        GameDriver.waitFor(game, 22); // the revive prompt
        assertTrue(game.player.hp <= 0);
        GameDriver.paintSlotRowOffScreen(game, "slotRowOffset"); // the prompt is painted after the row
        GameDriver.key(game, GameDriver.FIRE); // 确定: free, the paid shop was not bought
        assertEquals(12, game.getScreenState());
        assertTrue(game.player.hp > game.player.maxHp / 2); // refilled (the wolf may have struck again since)
        assertFalse(game.player.hidden);
    }
}
