package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 240x320: the path's east end leads to the cave (its scripted arrival, 2.s), whose glowing tile ends the game (state 23); a key returns to the title. */
public class ScreenEndTest {

    @Test
    public void theCaveLeadsToTheEndScreenAndAKeyBackToTheTitle() throws Exception {
        GameScreen game = (GameScreen) GameDriver.newGame("240", "320");
        GameDriver.place(game, 720, 284, 3); // just west of the path's end (tile 46,18)
        GameDriver.key(game, GameDriver.RIGHT); // step onto it: cave.s, then stage 2
        GameDriver.readThrough(game);
        assertEquals(2, ScriptRunner.getVariable("stageID").value);
        assertTrue(GameDriver.seen.get(20) && GameDriver.seen.get(13) && GameDriver.seen.get(19)); // 2.s: moves, pans, a wait
        GameDriver.place(game, 140, 304, 2); // just east of the glowing tile (8,19)
        GameDriver.key(game, GameDriver.LEFT);
        GameDriver.seen.clear();
        GameDriver.playUntil(game, 23); // the narrator, the scripted end, then the end screen
        assertTrue(GameDriver.seen.get(20) && GameDriver.seen.get(13) && GameDriver.seen.get(24)); // the text crawl too
        GameDriver.paint(game);
        Thread.sleep(1500); // keys count after 10 frames
        GameDriver.key(game, GameDriver.FIRE);
        assertEquals(5, game.getScreenState());
        Thread.sleep(1000);
        assertEquals(5, game.getScreenState()); // the key did not start a new game from the title
    }
}
