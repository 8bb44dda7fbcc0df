import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

// Message handler
public final class ConnectionManager implements Runnable, DiscoveryListener
{

    private String serviceId;
    /**
     * 0 idle, 1 listening, 2 connecting. connect and listen return at once unless idle; close with
     * a nonzero code resets it to 0.
     */
    private byte state;
    private MessageListener listener;

    private Vector devices;
    private int nextDevice = 0;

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

    public final void setListener( MessageListener listener )
    {
        this.listener = listener;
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
            for( int i = 0; connections != null && i < connections.length; i++ )
            {
                if( connections[ i ] != null )
                {
                    connections[ i ].close();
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
        // Ready when the local Bluetooth device can be had
        try
        {
            return LocalDevice.getLocalDevice() != null;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    public final void connect( String serviceId, MessageListener listener )
    {
        if( state != 0 )
        {
            return;
        }
        if( !isReady() )
        {
            listener.onMessage( 5, null );
        }

        // Now connecting
        state = 2;
        // Save parameters
        this.listener = listener;
        // Exactly one connection slot; the device queue is replaced with an empty one.
        this.serviceId = serviceId;
        // One connection
        connections = new ConnectionHandler[ 1 ];
        // No devices found yet
        devices = new Vector();
        initialize();
    }

    /**
     * max sets the number of connection slots; state becomes 1 and run starts on a new thread.
     */
    public final void listen( int max, String serviceId, MessageListener listener )
    {
        if( state != 0 )
        {
            return;
        }
        if( !isReady() )
        {
            listener.onMessage( 5, null );
        }
        // Now listening
        state = 1;
        // Save parameters
        this.listener = listener;
        this.serviceId = serviceId;
        // Max
        connections = new ConnectionHandler[ max ];
        // No devices to try
        devices = new Vector();
        // Start listener thread
        new Thread( this ).start();
    }

    private final void searchDevice( int pos )
    {
        try
        {
            // Search queued device pos for the service; the search ends in searchEnded
            LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices( null,
                                                                             new UUID[]{ new UUID( serviceId, false ) },
                                                                             (RemoteDevice)devices.elementAt( pos ),
                                                                             this );
        }
        catch( Exception e )
        {
            processNext( 0 );
        }
    }

    // Wrap a connection in a handler, start its reader and tell the listener the peer is there
    private final void open( int slot, StreamConnection connection ) throws IOException
    {
        connections[ slot ] = new ConnectionHandler( connection,
                                                     connection.openDataInputStream(),
                                                     connection.openDataOutputStream(),
                                                     this );
        connections[ slot ].start();
        listener.onMessage( 3, null );
    }

    protected final void sendToListener( byte type, byte[] data )
    {
        listener.onMessage( type, data );
    }

    private final void initialize()
    {
        // The new device queue is read from its start
        nextDevice = 0;
        try
        {
            // Device inquiry : each device found is queued, its end goes on with processNext
            LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry( DiscoveryAgent.GIAC, this );
        }
        catch( Exception e )
        {}
    }

    public final static ConnectionManager getInstance()
    {
        if( instance == null )
        {
            instance = new ConnectionManager();
        }

        return instance;
    }

    /**
     * Searches the next queued device per call, in the order found; with none left the listener
     * gets type 1 and null data. machineId is not used.
     */
    public final void processNext( int machineId )
    {
        if( devices.size() > nextDevice )
        {
            searchDevice( nextDevice++ );
            return;
        }
        listener.onMessage( 1, null );
    }

    public final void run()
    {
        try
        {
            // Offer the service and take peers up to the slots
            StreamConnectionNotifier server = (StreamConnectionNotifier)Connector.open( "btspp://localhost:" + serviceId );
            for( int i = 0; i < connections.length && state == 1; i++ )
            {
                open( i, server.acceptAndOpen() );
            }
            server.close();
        }
        catch( Exception e )
        {}
    }

    // A service search ended : with no link made, the next queued device is tried
    public final void searchEnded( int i, int j )
    {
        if( state == 2 && connections[ 0 ] == null )
        {
            processNext( 0 );
        }
    }

    /********* DiscoveryListener *********/

    public final void deviceDiscovered( RemoteDevice device, DeviceClass type )
    {
        devices.addElement( device );
    }

    public final void inquiryCompleted( int type )
    {
        processNext( 0 );
    }

    public final void servicesDiscovered( int transID, ServiceRecord[] records )
    {
        try
        {
            open( 0, (StreamConnection)Connector.open( records[ 0 ].getConnectionURL( ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false ) ) );
        }
        catch( Exception e )
        {}
    }

    public final void serviceSearchCompleted( int transID, int respCode )
    {
        searchEnded( transID, respCode );
    }
}
