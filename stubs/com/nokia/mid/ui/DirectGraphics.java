/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the call the
 * game makes, written from its callers. It draws through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A class here; the Nokia UI API declares DirectGraphics as an interface.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    // Sprite transforms for a clockwise turn of 0, 90, 180 and 270 degrees, plain and mirrored first
    private static final int[] TURNED = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
    };
    private static final int[] MIRRORED = {
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Draws the whole image turned counter-clockwise by the degrees in manipulation (90, 180,
     * 270), then flipped by FLIP_HORIZONTAL and FLIP_VERTICAL.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int degrees = manipulation & (FLIP_HORIZONTAL - 1);
        // A vertical flip is a horizontal one and a half turn
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            degrees += 180;
        }
        // Turning counter-clockwise then mirroring is mirroring then turning as far clockwise
        int quarters = (mirror ? degrees : 360 - degrees % 360) / 90 % 4;
        int transform = mirror ? MIRRORED[quarters] : TURNED[quarters];
        this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
