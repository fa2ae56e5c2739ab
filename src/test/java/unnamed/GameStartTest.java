package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.Headless;

/** The MIDlet started headless, as the README's command starts it, shows the logos and reaches the title menu. */
public class GameStartTest {

    static GameListener start(String w, String h) throws Exception {
        Headless.main(new String[] {"--resizableDevice", w, h, "--appclassloader", "system",
                "com.dobetter.client.GameMidlet"});
        for (int i = 0; i < 100 && Resources.listener == null; i++) {
            Thread.sleep(50);
        }
        return Resources.listener;
    }

    static void waitFor(GameListener game, int state) throws InterruptedException {
        for (int i = 0; i < 200 && game.getScreenState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, game.getScreenState());
    }

    @Test
    public void landscapeStartsGameCanvasAndReachesTheTitleMenu() throws Exception {
        GameCanvas game = (GameCanvas) start("320", "240");
        waitFor(game, 4); // logos, then the music question
        game.keyPressed(-7); // right soft key: no music
        waitFor(game, 5);
    }
}
