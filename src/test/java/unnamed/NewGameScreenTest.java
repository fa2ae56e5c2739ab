package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New Game on the portrait screen passes the loading screen into the level with the hero placed. */
public class NewGameScreenTest {

    @Test
    public void newGameReachesTheLevelWithTheHeroPlaced() throws Exception {
        GameScreen game = (GameScreen) GameDriver.newGame("240", "320");
        assertEquals(80, game.player.x);
        assertEquals(288, game.player.y);
        assertEquals(1, ScriptRunner.getVariable("stageID").value);
    }
}
