package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New Game on the landscape screen passes the loading screen into the level with the hero placed, who stops at a wall. */
public class NewGameTest {

    @Test
    public void newGameReachesTheLevelWithTheHeroPlacedWhoWalksToTheWall() throws Exception {
        play("320", "240");
    }

    static void play(String w, String h) throws Exception {
        GameListener game = GameDriver.newGame(w, h);
        Player hero = Player.hero;
        assertEquals(80, hero.x);
        assertEquals(288, hero.y);
        assertEquals(1, ScriptRunner.getVariable("stageID").value);
        GameDriver.hold(game, GameDriver.LEFT, 3000); // along the path to the map's left wall (tile column 0)
        assertTrue("x " + hero.x, hero.x >= 16 && hero.x < 28);
        assertEquals(288, hero.y);
    }
}
