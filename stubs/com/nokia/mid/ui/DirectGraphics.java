// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: the members the
// game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Rotation flags and pixel methods of Nokia's interface are absent.
 */
public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    // Draw an image mirrored as manipulation says ( 0 draws it as it is )
    void drawImage( Image img, int x, int y, int anchor, int manipulation );
}
