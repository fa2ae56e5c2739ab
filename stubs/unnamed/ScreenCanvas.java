/*
 * STAND-IN for the SMS billing screen. Billing is not rebuilt: this screen ALWAYS answers
 * unpaid. It never reports a purchase to the canvas and writes nothing to any record store; on
 * any key it hands control back to the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.dobetter.client.GameMidlet;

public class ScreenCanvas extends Canvas {

    /** Shows the billing screen in place of the game canvas. */
    public final void show() {
        Display.getDisplay(GameMidlet.midletInstance).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("\u672a\u652f\u4ed8", getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /** Unpaid: any key returns to the game, which stops idling. */
    protected void keyPressed(int keyCode) {
        Resources.listener.setExitRequested2(false);
        Display.getDisplay(GameMidlet.midletInstance).setCurrent((Displayable) Resources.listener);
    }
}
