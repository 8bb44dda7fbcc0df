/*
 * Checks versus mode when no Bluetooth radio can be reached, and pins the message codes of
 * ConnectionManager and the frame format of ConnectionHandler. radioOff points BlueCove's emulator
 * stack at a port where nothing listens, so every stack lookup fails. A single listener, EAR,
 * appends each (type, data) pair it hears to the static heard vector. The tests read the last
 * entry or count entries, because heard keeps what earlier tests added. managerCodes uses
 * reflection to reset the manager singleton so that it starts from launch state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// Versus with the radio off, and the rules of ConnectionManager and ConnectionHandler
public class ConnectionTest extends GameTestSupport
{
    /**
     * This vector is shared by every test and cleared only where a test clears it, so checks use
     * the newest element or a count taken within one test.
     */
    private static final Vector<Object[]> heard = new Vector<Object[]>();
    private static final MessageListener EAR = ( type, data ) -> heard.addElement( new Object[]{ type, data } );

    // Bluetooth off: the emulated radio's server is nowhere
    @BeforeClass
    public static void radioOff() throws Exception
    {
        // Port 0 gets a free port from the OS, and closing it at once leaves that port with no
        // listener, so the emulator's registry lookup there finds no server.
        ServerSocket free = new ServerSocket( 0 );
        System.setProperty( "bluecove.stack", "emulator" );
        System.setProperty( "bluecove.emu.rmiRegistryHost", "localhost" );
        System.setProperty( "bluecove.emu.rmiRegistryPort", "" + free.getLocalPort() );
        free.close();
    }

    private static int lastType()
    {
        return (Integer)heard.lastElement()[ 0 ];
    }

    @Test
    public void bluetoothOffIsToldAndAnyKeyGoesBack()
    {
        // Entry 0 hosts and entry 1 joins, and both must open with the disabled-radio message on
        // their first line.
        for( int entry = 0; entry < 2; entry++ )
        {
            GameController game = versus( entry );
            GameConfig config = config( game );
            assertTrue( config.items[ 0 ].startsWith( "your bluetooth service" ) );
            paint( game );
            // Any key, 42 here, must lead back to screen 2 with connecting cleared.
            keys( game, 42 );
            assertEquals( 2, config.screenId );
            assertTrue( !config.connecting );
        }
    }

    @Test
    public void managerCodes() throws Exception
    {
        // As at launch, the first session hosts: no devices to try
        Field only = ConnectionManager.class.getDeclaredField( "instance" );
        only.setAccessible( true );
        only.set( null, null );
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.listen( 1, "1234", EAR );
        // Codes as pinned here: 5 once listen or connect starts, and 1 after processNext(0) finds
        // nothing left to try.
        assertEquals( 5, lastType() );
        manager.processNext( 0 );
        assertEquals( 1, lastType() );
        manager.close( (byte)2 );
        manager.connect( "1234", EAR );
        assertEquals( 5, lastType() );
        // Nothing found: the queue is used up at once
        manager.processNext( 0 );
        assertEquals( 1, lastType() );
        int count = heard.size();
        // close(0) adds no message, while close(2) reports type 2 with null data.
        manager.close( (byte)0 );
        assertEquals( count, heard.size() );
        manager.close( (byte)2 );
        assertEquals( 2, lastType() );
        assertNull( heard.lastElement()[ 1 ] );
        // Idle again: a new connect is made
        manager.connect( "1234", EAR );
        assertEquals( 5, lastType() );
        manager.close( (byte)2 );
    }

    @Test
    public void framesAreLengthTypePayload() throws Exception
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Only the output stream is given, which is enough for send.
        ConnectionHandler handler = new ConnectionHandler( null, null, new DataOutputStream( sent ), ConnectionManager.getInstance() );
        handler.send( (byte)3, new byte[]{ 7, 8 } );
        handler.send( (byte)5, null );
        // Trace: a 4-byte big-endian length 2, type 3, then payload 7, 8; the null payload writes
        // length 0 and type 5 with nothing after.
        assertArrayEquals( new byte[]{ 0, 0, 0, 2, 3, 7, 8, 0, 0, 0, 0, 5 }, sent.toByteArray() );
    }

    @Test
    public void framesAreReadUntilABadLengthClosesWithCode2() throws Exception
    {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.connect( "1234", EAR );
        heard.clear();
        // Trace: a frame of length 2, type 4, payload 9, 1; then one of length 0, type 4, empty
        // payload; then four -1 bytes read as length -1, which ends run with close code 2, so the
        // last byte is never read.
        byte[] stream = { 0, 0, 0, 2, 4, 9, 1, 0, 0, 0, 0, 4, -1, -1, -1, -1, 4 };
        new ConnectionHandler( null, new DataInputStream( new ByteArrayInputStream( stream ) ), null, manager ).run();
        // Two data messages and then the close message.
        assertEquals( 3, heard.size() );
        assertEquals( 4, heard.elementAt( 0 )[ 0 ] );
        assertArrayEquals( new byte[]{ 9, 1 }, (byte[])heard.elementAt( 0 )[ 1 ] );
        assertArrayEquals( new byte[ 0 ], (byte[])heard.elementAt( 1 )[ 1 ] );
        assertEquals( 2, lastType() );
    }
}
