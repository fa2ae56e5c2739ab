package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New Game on the landscape screen passes the loading screen into the level with the hero placed. */
public class NewGameTest {

    @Test
    public void newGameReachesTheLevelWithTheHeroPlaced() throws Exception {
        GameCanvas game = (GameCanvas) GameDriver.newGame("320", "240");
        assertEquals(80, game.player.x);
        assertEquals(288, game.player.y);
        assertEquals(1, ScriptRunner.getVariable("stageID").value);
    }
}
