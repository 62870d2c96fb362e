// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the flip and
// the drawImage call the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Only the horizontal flip; Nokia's interface defines more.
     */
    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
