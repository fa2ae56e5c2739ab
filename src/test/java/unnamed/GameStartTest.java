package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet on a landscape screen starts GameCanvas: logos, the music question, the title menu; more games asks for the descriptor's address. */
public class GameStartTest {

    @Test
    public void landscapeStartsGameCanvasAndReachesTheTitleMenu() throws Exception {
        GameCanvas game = (GameCanvas) GameDriver.start("320", "240");
        GameDriver.waitFor(game, 4); // logos, then the music question
        GameDriver.key(game, GameDriver.RIGHT_SOFT); // no music
        GameDriver.waitFor(game, 5);
        assertTrue(GameDriver.moreGames(game).endsWith("http://localhost/")); // GameCenterUrl of the descriptor
    }
}
