import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    private static boolean started = false; // First Launch ?

    public GameMidlet()
    {
    }

    public final void startApp()
    {
        // startApp runs again after every resume, so this flag keeps a second controller and its
        // threads from being created.
        if( !started )
        {
            // Started
            started = true;
            // Create controller ( entry screen, images count, unused mode )
            new GameController( this, (byte)-1, (short)57, (short)10 ).start2();
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp( boolean mode )
    {
    }
}
