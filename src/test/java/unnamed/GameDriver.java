package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Starts the MIDlet headless, as the README's command starts it, and plays it with key presses. */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameDriver() {
    }

    static GameListener start(String w, String h) throws Exception {
        Headless.main(new String[] {"--resizableDevice", w, h, "--appclassloader", "system",
                "com.dobetter.client.GameMidlet", "--propertiesjad", "src/main/jad/rpg.jad"});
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
        hold(game, code, 200);
        Thread.sleep(100);
    }

    /** A key held down for millis, then let go (walking goes on while it is down). */
    static void hold(GameListener game, int code, int millis) throws InterruptedException {
        if (game instanceof GameCanvas) {
            ((GameCanvas) game).keyPressed(code);
            Thread.sleep(millis);
            ((GameCanvas) game).keyReleased(code);
        } else {
            ((GameScreen) game).keyPressed(code);
            Thread.sleep(millis);
            ((GameScreen) game).keyReleased(code);
        }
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

    /** From the title: any key, 更多游戏 (Up twice from the first entry), confirmed; returns what the phone was asked. */
    static String moreGames(GameListener game) throws Exception {
        final StringBuffer asked = new StringBuffer();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                asked.append(text);
            }
        });
        key(game, FIRE);
        Thread.sleep(6000); // the menu comes in over 65 frames
        keys(game, UP, UP, FIRE, LEFT_SOFT);
        for (int i = 0; i < 40 && asked.length() == 0; i++) {
            Thread.sleep(50);
        }
        return asked.toString();
    }

    /** Title menu entry 0, through the loading screen and the opening texts, until the script is done in play. */
    static GameListener newGame(String w, String h) throws Exception {
        GameListener game = toTitle(start(w, h));
        for (int i = 0; i < 60 && game.getScreenState() == 5; i++) {
            key(game, FIRE); // any key, then the menu's first entry
        }
        readThrough(game);
        return game;
    }

    /** A private field of the canvas (or a static one: pass the class), read as the game sees it. */
    static Object field(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    /** Presses the keys one after another (each as {@link #key}). */
    static void keys(GameListener game, int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            key(game, codes[i]);
        }
    }

    /** Every screen state that readThrough and playUntil have seen. */
    static final java.util.BitSet seen = new java.util.BitSet();

    /** Fire until the screen is back in play (state 12, script idle): reads captions and messages through. */
    static void readThrough(GameListener game) throws InterruptedException {
        for (int i = 0; i < 200 && (game.getScreenState() != 12 || game.getGamePhase() != 0); i++) {
            seen.set(game.getScreenState());
            if (game.getScreenState() == 14 || game.getScreenState() == 17) {
                key(game, FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(12, game.getScreenState());
    }

    /** Fire through captions, messages and text crawls until the screen state is reached. */
    static void playUntil(GameListener game, int state) throws InterruptedException {
        for (int i = 0; i < 300 && game.getScreenState() != state; i++) {
            int s = game.getScreenState();
            seen.set(s);
            if (s == 14 || s == 17 || s == 24) {
                key(game, FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(state, game.getScreenState());
    }

    /** The billing stand-in on screen: a key there answers unpaid and hands the display back; a key leaves the pause. */
    static void answerBilling(GameListener game) throws Exception {
        Thread.sleep(300);
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(
                com.dobetter.client.GameMidlet.midletInstance);
        assertTrue(game instanceof GameCanvas ? GameCanvas.exitRequested2 : GameScreen.exitRequested2); // the game idles
        ((ScreenCanvas) display.getCurrent()).keyPressed(FIRE);
        Thread.sleep(300);
        assertSame(game, display.getCurrent());
        assertFalse(game instanceof GameCanvas ? GameCanvas.exitRequested2 : GameScreen.exitRequested2);
        key(game, RIGHT_SOFT);
    }

    /** The first actor of the level with this sort id, e.g. 200 an imp, 201 the wolf. */
    static Actor actor(GameListener game, int typeId) throws Exception {
        java.util.Vector v = (java.util.Vector) field(game, "mapActors");
        for (int i = 0; i < v.size(); i++) {
            if (((Actor) v.elementAt(i)).typeId == typeId) {
                return (Actor) v.elementAt(i);
            }
        }
        return null;
    }

    /** Puts the hero at map pixel (x, y) facing dir (0 up, 1 down, 2 left, 3 right), as script cmd 38 does. */
    static void place(GameListener game, int x, int y, int dir) throws InterruptedException {
        Player player = game instanceof GameCanvas ? ((GameCanvas) game).player : ((GameScreen) game).player;
        player.setPosition(x, y, dir);
        player.refresh();
        Thread.sleep(200);
    }

    /** Presses the key until the screen state is reached (at most 30 presses). */
    static void keyUntil(GameListener game, int code, int state) throws InterruptedException {
        for (int i = 0; i < 30 && game.getScreenState() != state; i++) {
            key(game, code);
        }
        assertEquals(state, game.getScreenState());
    }

    /** Paints one frame of the canvas into an offscreen image of its screen's size: throws where it cannot be drawn. */
    static void paint(GameListener game) {
        boolean wide = game instanceof GameCanvas;
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(wide ? 320 : 240,
                wide ? 240 : 320).getGraphics();
        if (wide) {
            ((GameCanvas) game).paint(g);
        } else {
            ((GameScreen) game).paint(g);
        }
    }

    /** Fills quick slot 0 with item 0 and paints a frame with the slot row pushed below the screen. */
    static void paintSlotRowOffScreen(GameListener game, String offsetField) throws Exception {
        Player player = game instanceof GameCanvas ? ((GameCanvas) game).player : ((GameScreen) game).player;
        player.setItemShortcut(0, 0);
        player.slotIds[0] = 0;
        setField(game, offsetField, new Byte((byte) 52));
        paint(game);
    }
}
