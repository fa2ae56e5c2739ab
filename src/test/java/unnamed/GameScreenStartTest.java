package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On a portrait screen the MIDlet starts GameScreen: logos, music question, opening scene, title menu; more games asks for the descriptor's address. */
public class GameScreenStartTest {

    @Test
    public void portraitStartsGameScreenAndReachesTheTitleMenu() throws Exception {
        GameScreen game = (GameScreen) GameDriver.start("240", "320");
        GameDriver.waitFor(game, 4);
        GameDriver.key(game, GameDriver.RIGHT_SOFT); // no music
        GameDriver.waitFor(game, 6); // the opening scene, then any key
        for (int i = 0; i < 100 && game.getScreenState() == 6; i++) {
            GameDriver.key(game, GameDriver.FIRE);
        }
        GameDriver.waitFor(game, 5);
        assertTrue(GameDriver.moreGames(game).endsWith("http://localhost/")); // GameCenterUrl of the descriptor
    }
}
