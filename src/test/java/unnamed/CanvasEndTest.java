package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 320x240: the path's east end finishes the main task (cave.s), the cave's scripted arrival (2.s), its glowing tile ends this version (end.s, state 23). */
public class CanvasEndTest {

    @Test
    public void theCaveTileFinishesTheMainTaskAndTheGlowingTileShowsTheEndScreen() throws Exception {
        GameCanvas game = (GameCanvas) GameDriver.newGame("320", "240");
        int money = game.player.inventory.money;
        GameDriver.place(game, 46 * 16 - 24, 288, 3); // a step before tile (46,18)
        game.keyPressed(GameDriver.RIGHT);
        for (int i = 0; i < 60 && game.getScreenState() == 12; i++) {
            Thread.sleep(50);
        }
        game.keyReleased(GameDriver.RIGHT);
        for (int i = 0; i < 100 && ScriptRunner.getVariable("stageID").value != 2; i++) {
            GameDriver.readThrough(game); // the reward notices, the caption, the loading screen
        }
        assertEquals(100, ScriptRunner.getVariable("event").value); // main task 0 done
        assertEquals(money + 500, game.player.inventory.money); // and paid
        GameDriver.readThrough(game);
        assertTrue(GameDriver.seen.get(20) && GameDriver.seen.get(13) && GameDriver.seen.get(19)); // 2.s: moves, pans, a wait

        game.keyPressed(GameDriver.LEFT); // from the cave's entrance to the glowing tile (8,19)
        for (int i = 0; i < 60 && game.getScreenState() == 12; i++) {
            Thread.sleep(50);
        }
        game.keyReleased(GameDriver.LEFT);
        GameDriver.seen.clear();
        GameDriver.playUntil(game, 23);
        assertTrue(GameDriver.seen.get(20) && GameDriver.seen.get(13) && GameDriver.seen.get(24)); // end.s: the text crawl too
        Thread.sleep(1500); // keys count after 10 frames
        GameDriver.key(game, GameDriver.FIRE);
        Thread.sleep(1000);
        assertEquals(5, game.getScreenState()); // the title, and the key started no new game
    }
}
