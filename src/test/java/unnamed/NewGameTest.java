package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New Game on the landscape screen passes the loading screen into the level with the hero placed, who stops at a wall. */
public class NewGameTest {

    @Test
    public void newGameReachesTheLevelWithTheHeroPlacedWhoWalksToTheWall() throws Exception {
        GameCanvas game = (GameCanvas) GameDriver.newGame("320", "240");
        assertEquals(80, game.player.x);
        assertEquals(288, game.player.y);
        assertEquals(1, ScriptRunner.getVariable("stageID").value);
        game.keyPressed(GameDriver.LEFT); // held: along the path to the map's left wall (tile column 0)
        Thread.sleep(3000);
        game.keyReleased(GameDriver.LEFT);
        assertTrue("x " + game.player.x, game.player.x >= 16 && game.player.x < 28);
        assertEquals(288, game.player.y);
    }
}
