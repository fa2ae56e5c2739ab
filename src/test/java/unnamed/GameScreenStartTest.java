package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** On a portrait screen the MIDlet starts GameScreen: logos, music question, opening scene, title menu. */
public class GameScreenStartTest {

    @Test
    public void portraitStartsGameScreenAndReachesTheTitleMenu() throws Exception {
        GameScreen game = (GameScreen) GameStartTest.start("240", "320");
        GameStartTest.waitFor(game, 4);
        game.keyPressed(-7); // no music
        GameStartTest.waitFor(game, 6); // the opening scene
        for (int i = 0; i < 800 && game.getScreenState() == 6; i++) {
            game.keyPressed(-5); // any key once the scene has played
            Thread.sleep(50);
        }
        assertEquals(5, game.getScreenState());
    }
}
