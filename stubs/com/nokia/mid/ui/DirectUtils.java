// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: DirectGraphics
// done with MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
    private DirectUtils()
    {}

    // DirectGraphics drawing on the given context
    public static DirectGraphics getDirectGraphics( final Graphics g )
    {
        return new DirectGraphics()
        {
            public void drawImage( Image img, int x, int y, int anchor, int manipulation )
            {
                int transform = Sprite.TRANS_NONE;
                // Only a single flip flag is matched; rotations or OR-ed flags, which Nokia's API
                // applies, draw unchanged here.
                if( manipulation == FLIP_HORIZONTAL )
                {
                    transform = Sprite.TRANS_MIRROR;
                }
                else if( manipulation == FLIP_VERTICAL )
                {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor );
            }
        };
    }
}
