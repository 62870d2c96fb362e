// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2.0
// Graphics and does the horizontal flip with drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static final DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public final void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Every manipulation but the horizontal flip is ignored here, unlike Nokia's,
                // which also flips vertically and rotates.
                int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
