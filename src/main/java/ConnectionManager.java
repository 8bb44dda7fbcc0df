import java.util.Vector;

// Message handler
public final class ConnectionManager implements Runnable
{

    private String address;
    /**
     * 0 idle, 1 listening, 2 connecting. connect and listen return at once unless idle; close with
     * a nonzero code resets it to 0.
     */
    private byte state;
    private MessageListener listener;

    private Vector queue;
    private int received = 0;

    private ConnectionHandler[] connections;
    /**
     * Created lazily by getInstance; the private constructor keeps it the only instance.
     */
    private static ConnectionManager instance;

    private ConnectionManager()
    {}

    /**
     * Sends to every open connection, then delivers the same message to the local listener, so the
     * sender sees its own broadcasts.
     */
    public final void broadcast( byte msgType, byte[] data )
    {
        // Send to all
        for( int i = 0; i < connections.length; i++ )
        {
            // Valid Connection ?
            if( connections[ i ] != null )
            {
                // Send data
                connections[ i ].send( msgType, data );
            }
        }
        // Handle message locally too
        sendToListener( msgType, data );
    }

    public final void setListener( MessageListener listener2 )
    {
        listener = listener2;
    }

    /**
     * The listener receives the close code as the message type with null data, after every handler
     * is closed and state is idle.
     */
    public final void close( byte msg )
    {
        // Nothing to do for code 0
        if( msg == 0 )
        {
            // Code 0 leaves connections, state and listener untouched and sends no message.
            return;
        }
        else
        {
            // Close all connections
            for( int i = 0; i < connections.length; i++ )
            {
                if( connections != null && connections[ i ] != null )
                {
                    connections[ i ].close2();
                }
            }
        }

        // Back to idle state
        state = 0;
        // Message & Cleanup
        listener.onMessage( msg, null );
    }

    private final boolean isReady()
    {
        return true;
    }

    public final void connect( String url2, MessageListener listener2 )
    {
        if( state != 0 )
        {
            return;
        }
        if( !isReady() )
        {
            listener2.onMessage( 5, null );
        }

        // Now connecting
        state = 2;
        // Save parameters
        listener = listener2;
        // Exactly one connection slot; the queue is replaced with an empty one.
        address = url2;
        // One connection
        connections = new ConnectionHandler[ 1 ];
        // No data received
        queue = new Vector();
        initialize();
    }

    /**
     * max sets the number of connection slots; state becomes 1 and run starts on a new thread.
     */
    public final void listen( int max, String url2, MessageListener listener2 )
    {
        if( state != 0 )
        {
            return;
        }
        if( !isReady() )
        {
            listener2.onMessage( 5, null );
        }
        // Now listening
        state = 1;
        // Save parameters
        listener = listener2;
        address = url2;
        // Max
        connections = new ConnectionHandler[ max ];
        // Start listener thread
        new Thread( this ).start();
    }

    private final void processMessage( int pos )
    {}

    protected final void sendToListener( byte type, byte[] data )
    {
        listener.onMessage( type, data );
    }

    private final void initialize()
    {}

    public final static ConnectionManager getInstance()
    {
        if( instance == null )
        {
            instance = new ConnectionManager();
        }

        return instance;
    }

    /**
     * Handles one queued message per call in arrival order; with none left the listener gets type
     * 1 and null data. machineId is not used.
     */
    public final void processNext( int machineId )
    {
        if( queue.size() > received )
        {
            processMessage( received++ );
            return;
        }
        listener.onMessage( 1, null );
    }

    public final void run()
    {}

    public final void onStatus( int i, int j )
    {}
}
