// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a full-screen
// Canvas on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's, addCommand isn't overridden to throw.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        // The whole screen, soft key area included, is the canvas
        setFullScreenMode( true );
    }
}
