package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 240x320: the game saved to slot 1 from the system menu (state 8) is loaded back from the title (state 7). */
public class ScreenSaveTest {

    @Test
    public void aGameSavedToSlotOneLoadsBackFromTheTitle() throws Exception {
        GameScreen game = (GameScreen) GameDriver.newGame("240", "320");
        game.player.inventory.money = 1234;
        GameDriver.place(game, 200, 290, 1);
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.LEFT, GameDriver.DOWN, GameDriver.FIRE); // tab 6, 保存
        assertEquals(8, game.getScreenState());
        GameDriver.paint(game);
        GameDriver.key(game, GameDriver.FIRE); // slot 1
        assertEquals(12, game.getScreenState());

        game.player.inventory.money = 1;
        GameDriver.place(game, 300, 290, 1);
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.LEFT, GameDriver.DOWN,
                GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE); // tab 6, back to the title
        assertEquals(5, game.getScreenState());
        GameDriver.keys(game, GameDriver.DOWN, GameDriver.FIRE); // 继续游戏
        assertEquals(7, game.getScreenState());
        GameDriver.paint(game);
        GameDriver.keys(game, GameDriver.DOWN, GameDriver.FIRE); // slot 1
        for (int i = 0; i < 200 && (game.getScreenState() != 12 || game.getGamePhase() != 0); i++) {
            Thread.sleep(50); // the loading screen, then the stage script
        }
        assertEquals(12, game.getScreenState());
        assertEquals(1234, game.player.inventory.money);
        assertEquals(200, game.player.x);
        assertEquals(290, game.player.y);
    }
}
