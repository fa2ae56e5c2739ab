package unnamed;

import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/** Starts the MIDlet headless, as the README's command starts it, and plays it with key presses. */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameDriver() {
    }

    static GameListener start(String w, String h) throws Exception {
        Headless.main(new String[] {"--resizableDevice", w, h, "--appclassloader", "system",
                "com.dobetter.client.GameMidlet"});
        for (int i = 0; i < 100 && Resources.listener == null; i++) {
            Thread.sleep(50);
        }
        return Resources.listener;
    }

    static void waitFor(GameListener game, int state) throws InterruptedException {
        for (int i = 0; i < 600 && game.getScreenState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, game.getScreenState());
    }

    /** A key held for two frames, then let go. */
    static void key(GameListener game, int code) throws InterruptedException {
        if (game instanceof GameCanvas) {
            ((GameCanvas) game).keyPressed(code);
            Thread.sleep(200);
            ((GameCanvas) game).keyReleased(code);
        } else {
            ((GameScreen) game).keyPressed(code);
            Thread.sleep(200);
            ((GameScreen) game).keyReleased(code);
        }
        Thread.sleep(100);
    }

    /** From the music question to the title menu: no music, and on the portrait screen past the opening scene. */
    static GameListener toTitle(GameListener game) throws Exception {
        waitFor(game, 4);
        key(game, RIGHT_SOFT);
        for (int i = 0; i < 100 && game.getScreenState() != 5; i++) {
            key(game, FIRE);
        }
        assertEquals(5, game.getScreenState());
        return game;
    }

    /** Title menu entry 0, through the loading screen and the opening texts, until the script is done in play. */
    static GameListener newGame(String w, String h) throws Exception {
        GameListener game = toTitle(start(w, h));
        for (int i = 0; i < 60 && game.getScreenState() == 5; i++) {
            key(game, FIRE); // any key, then the menu's first entry
        }
        for (int i = 0; i < 200 && (game.getScreenState() != 12 || game.getGamePhase() != 0); i++) {
            if (game.getScreenState() == 14 || game.getScreenState() == 17) {
                key(game, FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(12, game.getScreenState());
        return game;
    }
}
