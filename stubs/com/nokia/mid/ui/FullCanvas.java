// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas in
// full screen mode, so the game gets the whole display.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks the soft key constants Nokia's FullCanvas has.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
