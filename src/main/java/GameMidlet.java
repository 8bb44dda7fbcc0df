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
            // Score store ( record 1 = 0 ) made on the first launch
            if( !StorageUtil.storeExists( "最高得分" ) && StorageUtil.createStore( "最高得分" ) )
            {
                StorageUtil.addRecord( "最高得分", StorageUtil.intToBytes( 0 ) );
            }
            // Create controller ( entry screen, images count, unused mode )
            new GameController( this, (byte)-1, (short)57, (short)10 ).start();
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp( boolean mode )
    {
    }
}
