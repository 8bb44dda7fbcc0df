import javax.microedition.midlet.MIDlet;

// Controller
public final class GameController extends GameCore
{
    // Launch Parameters
    private GameConfig config = new GameConfig();

    public GameController( MIDlet midlet, byte entryScreen, short images_count, short canvasMode )
    {
        // Create parents
        super( midlet, images_count, canvasMode );

        // Reserve screens
        screens = new ScreenState[ 2 ];

        // Entry Point
        switchScreen( entryScreen );

        // Set Framerate : 40ms per frame ( ~25FPS )
        setFrameDelay( 40 );
    }

    // Screen Controller
    public final synchronized void switchScreen( byte screen )
    {
        // Dispose Screen
        if( screens[ currentScreen ] != null )
        {
            // The outgoing screen is released even when the same screen id is switched to again; a
            // reused slot then gets activate after release.
            screens[ currentScreen ].release();
        }

        // Set screen parameter
        config.screenId = screen;

        // Only screen 7 uses slot 1; every other screen id shares slot 0 and its single GameScreen
        // instance.
        if( screen == 7 )
        {
            // Holds GameScreen #2 ?
            currentScreen = 1;

            // We dont want to keep screen, or screen not created, then create it
            if( screens[ 1 ] == null || !config.active )
            {
                // Rebuilt on every entry unless active is set, so slot 1 keeps its state only
                // when the config asks for it.
                screens[ 1 ] = new GameCanvas2( this, config );
            }
        }
        else
        {
            // Select GameScreen #1
            currentScreen = 0;

            // Not already created ? Then create it
            if( screens[ 0 ] == null )
            {
                screens[ 0 ] = new GameScreen( this, config );
            }
        }

        // Init current screen
        screens[ currentScreen ].activate();
    }
}
