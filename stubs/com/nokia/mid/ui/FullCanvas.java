/*
 * STAND-IN for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It is not Nokia's code: a plain MIDP Canvas that runs in full-screen mode, with only what the
 * game's canvases use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
