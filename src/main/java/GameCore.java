import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Every screen call below, and switchScreen in the subclass, is synchronized on this object, so
 * updates, key events, painting and switching never overlap on the current screen.
 */
public abstract class GameCore implements Runnable
{
    protected ScreenState[] screens;  // Different Screens
    protected byte currentScreen;     // Current active Screen
    protected boolean stopped;        // Is Game stopped ?
    /**
     * Set and cleared by the canvas on hide and show notifications; both the update loop and the
     * repaint loop skip their work while it is true.
     */
    protected boolean hidden;         // Whether game is hidden or not

    private GameCanvas canvas;    // Canvas on which everything is drawed
    private ImageDrawer graphics; // Graphic engine
    private MIDlet midlet;
    /**
     * Frame budget in milliseconds for the update loop only; the canvas thread sleeps its own
     * fixed interval.
     */
    private int frameDelay = 40;      // Delay between repaint requests

    // Random Generator
    private static Random random;

    // Constructor
    public GameCore( MIDlet parent, short images_count, short canvasMode )
    {
        // Save Refs.
        midlet = parent;

        // Load Game graphics engine
        graphics = new ImageDrawer( images_count );

        // Create Canvas
        canvas = new GameCanvas( this );
    }

    // Update current screen
    protected final synchronized void updateScreen()
    {
        screens[ currentScreen ].update();
    }

    // Abstract : Switch Screen
    public abstract void switchScreen( byte screen );

    /********* Interface *********/

    // Stop Game loop
    public final void stop()
    {
        // Both the update loop and the canvas thread poll this flag once per pass; the update loop
        // then calls notifyDestroyed.
        stopped = true;
    }

    // Start Game
    public final void start()
    {
        // Start Game Loop
        new Thread( this ).start();

        // Start graphics
        new Thread( canvas ).start();

        // Display Canvas on Screen
        Display.getDisplay( midlet ).setCurrent( canvas );
    }

    // Generate Random numbers
    public final static int randomInt( int max )
    {
        // Init Random Generator if needed
        if( random == null )
        {
            // Seeded from the clock on first use only.
            random = new Random( System.currentTimeMillis() );
        }

        // 0s not allowed
        int t;
        // Requires max >= 1. Draws 0..max, rejects 0 and shifts down, so the result spans
        // 0..max-1. Example: max 5 gives t in 1..5 and returns 0..4.
        while( ( t = Math.abs( random.nextInt() % ( max + 1 ) ) ) == 0 )
        {
        }

        // Result
        return t - 1;
    }

    // Propagate key press
    protected final synchronized void pressKey( int key )
    {
        screens[ currentScreen ].onKeyPressed( key );
    }

    // Propagate key release
    protected final synchronized void releaseKey( int key )
    {
        screens[ currentScreen ].onKeyReleased( key );
    }

    // Propagate display procedure
    protected final synchronized void showScreen()
    {
        screens[ currentScreen ].show();
    }

    // Propagate rebuild procedure
    protected final synchronized void paintScreen()
    {
        screens[ currentScreen ].paint( graphics );
    }

    /********* Getters / Setters *********/
    public final GameCanvas getCanvas()
    {
        return canvas;
    }

    public final ImageDrawer getGraphics()
    {
        return graphics;
    }

    // Thread run
    public final void run()
    {
        // Delay tracker
        long time;

        while( !stopped )
        {
            // Time Tracking
            time = System.currentTimeMillis();

            // Update Game according to user actions if not hidden
            if( !hidden )
            {
                // Skipped while hidden, so game state freezes until showNotify clears the flag.
                updateScreen();
            }

            // Time Tracking
            time = System.currentTimeMillis() - time;

            // Make sure other threads have cpu time
            try
            {
                // Sleeps only the rest of the frame budget; an update slower than frameDelay
                // starts the next frame at once. Example: delay 40 ms and a 15 ms update sleep 25
                // ms.
                if( time < frameDelay )
                {
                    Thread.sleep( frameDelay - time );
                }
            }
            catch( Exception e )
            {}
        }

        // Notify appman that game destroyed
        midlet.notifyDestroyed();
    } // run() End

    // Set sleep delay between frames
    public final void setFrameDelay( int delay )
    {
        frameDelay = delay;
    }

    // Propagate Hide procedure
    protected final synchronized void hideScreen()
    {
        screens[ currentScreen ].hide();
    }
}
