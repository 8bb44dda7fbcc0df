import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Canvas
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Set on the Graphics at the start of every paint, since each paint call gets its own context.
     */
    protected static final Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    // Background info
    private int frameCount;
    private int backgroundColor;
    private int colorIndex;

    // How many ms to sleep until next calc call
    private int sleepMs = 40;

    // Parent
    private GameCore game;

    // Create canvas
    protected GameCanvas( GameCore parent )
    {
        // Save Refs.
        game = parent;
    }

    // Modify background color
    public final void setBackground( boolean setting, int color )
    {
        if( setting )
        {
            frameCount = 0;
            colorIndex = 0;
            backgroundColor = color;
        }
        else
        {
            frameCount = 0;
            colorIndex = 0;
        }
    }

    // Override : Hide notify
    protected final void hideNotify()
    {
        // The flag is set before hideScreen, so the update loop stops calling update from its next
        // frame.
        game.hidden = true;
        game.hideScreen();
    }

    // Override : Key pressed
    protected final void keyPressed( int key )
    {
        game.pressKey( key );
    }

    // Override : Key released
    protected final void keyReleased( int key )
    {
        game.releaseKey( key );
    }

    // Override : Screen paint
    protected final void paint( Graphics canvasgfx )
    {
        // Font
        canvasgfx.setFont( font );

        // Update drawer
        ImageDrawer graphics = game.getGraphics();
        // The Graphics passed to paint is only valid during this call, so the drawer is rebound on
        // every paint.
        graphics.setGraphics( canvasgfx );

        // Paint screen
        game.paintScreen();
    }

    // Graphics thread
    public final void run()
    {
        // Runs on its own thread beside the update loop; serviceRepaints returns only after the
        // pending paint has run, so repaints never pile up.
        while( !game.stopped )
        {
            // Check if game is paused
            if( !game.hidden )
            {
                // Ask the system to repaint the Canvas on the phone screen
                repaint();

                // Call paint method immediately.
                serviceRepaints();
            }

            // Make sure other threads have cpu time
            try
            {
                // Fixed interval, independent of the frame delay set on the game.
                Thread.sleep( sleepMs );
            }
            catch( Exception ex )
            {}
        }
    }

    // Override : Show notify
    protected final void showNotify()
    {
        // Only a show that follows a hide resumes the screen; any other show just resets the
        // background to white.
        if( game.hidden )
        {
            game.hidden = false;
            game.showScreen();
        }
        else
        {
            setBackground( true, 0xFFFFFF );
        }
    }
}
