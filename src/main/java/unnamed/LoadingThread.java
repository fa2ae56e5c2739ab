package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Fills the loading bar while the canvas shows its loading screen (state 9) and the game thread
 * is busy loading: the progress climbs to 80, and the canvas leaves state 9 once it is there and
 * the data has loaded.
 */
public class LoadingThread extends Thread {

    private final GameListener canvas;

    public LoadingThread(GameListener canvas) {
        this.canvas = canvas;
    }

    public void run() {
        while (canvas.getScreenState() == 9) {
            if (canvas.getLoadingProgress() < 80) {
                canvas.advanceLoadingProgress();
            }
            ((Canvas) canvas).repaint();
            ((Canvas) canvas).serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
