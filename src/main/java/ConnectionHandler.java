/*
 * Carries framed messages over one stream connection in both directions. Each frame is a 4-byte
 * length, a type byte, then that many payload bytes. send writes frames, and the reader thread
 * begun by start decodes them in run and passes each to the manager's sendToListener. Both sides
 * synchronize on the same lock. Any I/O failure on either side makes the manager close all links
 * with code 2.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

// Message handler
public final class ConnectionHandler implements Runnable
{

    private ConnectionManager manager;
    private Object lock;
    private DataOutputStream output;
    private DataInputStream input;
    private StreamConnection connection;

    protected ConnectionHandler( StreamConnection connection,
                                 DataInputStream input,
                                 DataOutputStream output,
                                 ConnectionManager manager )
    {
        this.connection = connection;
        this.input = input;
        this.output = output;

        this.manager = manager;
        // The handler itself serves as the lock, so a send waits while a received frame's type and
        // payload are read and dispatched.
        lock = this;
    }

    public final void close()
    {
        try
        {
            // Resources are closed in this order, and any exception skips the remaining closes
            // silently.
            if( connection != null )
            {
                connection.close();
            }
            if( input != null )
            {
                input.close();
            }
            if( output != null )
            {
                output.close();
            }
        }
        catch( Exception ex )
        {}
    }

    // Send a message over this connection
    public final void send( byte msgType, byte[] data )
    {
        try
        {
            synchronized( lock )
            {
                // Empty payload if none
                if( data == null )
                {
                    // A null payload goes out as a frame with length 0, the type byte and no data
                    // bytes.
                    data = new byte[ 0 ];
                }

                // Packet length
                output.writeInt( data.length );
                // Type
                output.writeByte( msgType );
                // Send
                output.write( data );
                // Send now
                output.flush();
            }
        }
        catch( Exception ex )
        {
            // A failed write reports code 2 through the manager, which closes every connection and
            // tells the listener.
            manager.close( (byte)2 );
        }
    }

    // Start reader thread
    public final void start()
    {
        new Thread( this ).start();
    }

    // Read message contents as they arrive
    private final byte[] readPayload( int len ) throws IOException
    {
        // A negative length read off the stream throws, which ends the reader loop in run.
        if( len < 0 )
        {
            throw new IOException();
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads in pieces of at most 1024 bytes, counting down by whatever read returns; for
        // example, len 3000 takes at least 1024, 1024 and 952. A len of 0 returns an empty array.
        byte[] chunk = new byte[ Math.min( len, 1024 ) ];
        int remaining = len;

        while( remaining > 0 )
        {
            int n = input.read( chunk, 0, Math.min( remaining, chunk.length ) );
            if( n < 0 )
            {
                throw new EOFException();
            }
            buf.write( chunk, 0, n );
            remaining -= n;
        }

        return buf.toByteArray();
    }

    // Self-Thread
    public final void run()
    {
        try
        {
            // Message handling loop
            while( true )
            {
                // Read length of data
                int len = input.readInt();

                // Handle reception of data
                synchronized( lock )
                {
                    // Read message type
                    byte msgType = input.readByte();

                    // Read data contents
                    byte[] data = readPayload( len );

                    // Forward message to the internal listener
                    manager.sendToListener( msgType, data );
                }
            }
        }
        catch( Exception ex )
        {
            // There was an error
            manager.close( (byte)2 );
        }
    }
}
