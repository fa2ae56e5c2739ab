package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 240x320: the path's east end leads to the cave, whose glowing tile ends the game (state 23); a key returns to the title. */
public class ScreenEndTest {

    /** Fire through captions and messages, and waits through loading, until play goes on. */
    private static void readThrough(GameScreen game) throws InterruptedException {
        for (int i = 0; i < 200 && (game.getScreenState() != 12 || game.getGamePhase() != 0); i++) {
            if (game.getScreenState() == 14 || game.getScreenState() == 17) {
                GameDriver.key(game, GameDriver.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(12, game.getScreenState());
    }

    @Test
    public void theCaveLeadsToTheEndScreenAndAKeyBackToTheTitle() throws Exception {
        GameScreen game = (GameScreen) GameDriver.newGame("240", "320");
        GameDriver.place(game, 720, 284, 3); // just west of the path's end (tile 46,18)
        GameDriver.key(game, GameDriver.RIGHT); // step onto it: cave.s, then stage 2
        readThrough(game);
        assertEquals(2, ScriptRunner.getVariable("stageID").value);
        GameDriver.place(game, 140, 304, 2); // just east of the glowing tile (8,19)
        GameDriver.key(game, GameDriver.LEFT);
        GameDriver.keyUntil(game, GameDriver.FIRE, 23); // the narrator, then the end screen
        GameDriver.paint(game);
        Thread.sleep(1500); // keys count after 10 frames
        GameDriver.key(game, GameDriver.FIRE);
        assertEquals(5, game.getScreenState());
        Thread.sleep(1000);
        assertEquals(5, game.getScreenState()); // the key did not start a new game from the title
    }
}
