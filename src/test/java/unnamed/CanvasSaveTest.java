/*
 * Drives a 320x240 GameCanvas by keys through GameDriver: saves to slot 1, then changes the money
 * and the position so both differ from the save. After returning to the title and loading slot 1,
 * it checks that a new Player carries the saved money, the position (120,288) and stage 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** 320x240: saved to slot 1 from the system menu (state 8), loaded back from the title's continue (state 7). */
public class CanvasSaveTest {

    @Test
    public void aGameSavedToSlot1LoadsBackFromTheTitle() throws Exception {
        GameCanvas game = (GameCanvas) GameDriver.newGame("320", "240");
        GameDriver.place(game, 120, 288, 3);
        game.player.inventory.addMoney(1234);
        int money = game.player.inventory.money;
        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.LEFT, GameDriver.DOWN, GameDriver.FIRE); // tab 6, 记录
        assertEquals(8, game.getScreenState());
        GameDriver.key(game, GameDriver.FIRE); // slot 1
        assertEquals(12, game.getScreenState());
        Player saved = game.player;
        // Money is emptied after saving, so a matching value after loading can only come from the
        // save.
        game.player.inventory.addMoney(-money);
        // Moving away makes the position check prove the save restored it.
        GameDriver.place(game, 200, 288, 2);

        GameDriver.keys(game, GameDriver.LEFT_SOFT, GameDriver.LEFT, GameDriver.DOWN, GameDriver.UP, GameDriver.FIRE); // 返回标题
        GameDriver.waitFor(game, 5);
        GameDriver.keys(game, GameDriver.DOWN, GameDriver.FIRE); // 继续游戏
        assertEquals(7, game.getScreenState());
        GameDriver.keys(game, GameDriver.DOWN, GameDriver.FIRE); // slot 1
        GameDriver.readThrough(game); // the loading screen, stage 1 without its opening
        // Loading replaces the Player object instead of editing the old one.
        assertNotSame(saved, game.player);
        assertEquals(money, game.player.inventory.money);
        assertEquals(120, game.player.x);
        assertEquals(288, game.player.y);
        assertEquals(1, ScriptRunner.getVariable("stageID").value);
    }
}
