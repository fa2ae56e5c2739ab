package com.dobetter.client;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.ui.FullCanvas;

import unnamed.GameCanvas;
import unnamed.GameListener;
import unnamed.GameScreen;
import unnamed.Resources;

/**
 * The program's start: shows GameCanvas (320x240 build) on a landscape screen and GameScreen
 * (240x320 build) on a portrait one, and starts its game thread.
 */
public class GameMidlet extends MIDlet {

    public static GameMidlet midletInstance;

    public boolean bRunning;

    public GameMidlet() {
        midletInstance = this;
    }

    public static String getProperty(String key) {
        return midletInstance.getAppProperty(key);
    }

    protected void startApp() {
        if (Resources.listener != null) {
            return;
        }
        FullCanvas probe = new FullCanvas() {
            protected void paint(Graphics g) {
            }
        };
        GameListener canvas;
        if (probe.getWidth() > probe.getHeight()) {
            canvas = new GameCanvas();
        } else {
            canvas = new GameScreen();
        }
        Resources.listener = canvas;
        Display.getDisplay(this).setCurrent((FullCanvas) canvas);
        bRunning = true;
        // The game loop starts once the canvas is shown (the loop idles while it is hidden).
        final GameListener game = canvas;
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                game.startGameThread();
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        bRunning = false;
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
