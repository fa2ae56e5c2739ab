package unnamed;

import org.junit.Test;

/** New Game on the portrait screen passes the loading screen into the level with the hero placed, who stops at a wall. */
public class NewGameScreenTest {

    @Test
    public void newGameReachesTheLevelWithTheHeroPlacedWhoWalksToTheWall() throws Exception {
        NewGameTest.play("240", "320");
    }
}
