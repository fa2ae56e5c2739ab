package unnamed;

import org.junit.Test;

/** On a portrait screen the MIDlet starts GameScreen: logos, music question, opening scene, title menu. */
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
    }
}
