/*
 * Plays versus mode over BlueCove's emulated radio, with the test playing the other phone. radio
 * starts the emulator server on a free port in a daemon thread and retries until a local device
 * can be made. It makes that stack the default for every thread, so the game's threads use it,
 * then builds a second stack for the peer. asPeer runs each peer step on a new thread bound to the
 * peer's stack, waiting up to 30 s. Peer frames are an int length, type byte 4 and a payload whose
 * first byte is an opcode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;

// Job 8 over BlueCove's emulated radio: the game against a peer of the test's own, on a stack of its own
public class VersusTest extends GameTestSupport
{
    /**
     * The service the peer selects when joining and serves under when hosting.
     */
    private static final String SERVICE = "e2f43f9f87f84024884b067a2c6a6e16";
    /**
     * Set once in radio and read by every peer thread.
     */
    private static Object peerStack;

    private StreamConnection link;
    private DataInputStream in;
    private DataOutputStream out;

    @BeforeClass
    public static void radio() throws Exception
    {
        ServerSocket free = new ServerSocket( 0 );
        // Final so that the server lambda can capture it.
        final String port = "" + free.getLocalPort();
        free.close();
        System.setProperty( "bluecove.stack", "emulator" );
        System.setProperty( "bluecove.emu.rmiRegistryHost", "localhost" );
        System.setProperty( "bluecove.emu.rmiRegistryPort", port );
        // FutureTask lets the server's main, which may throw, run on a plain thread; as a daemon
        // it does not keep the JVM alive.
        Thread server = new Thread( new FutureTask<Object>( () -> {
            EmuServer.main( new String[]{ "--port", port } );
            return null;
        } ) );
        server.setDaemon( true );
        server.start();
        // Thread-local stacks let the game's stack and the peer's stack live in one JVM.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        // The server needs time to start: up to about 100 × 100 ms of retries, after which the
        // last failure is thrown.
        for( int tries = 0; ; tries++ )
        {
            try
            {
                LocalDevice.getLocalDevice();
                break;
            }
            catch( Exception e )
            {
                if( tries > 100 ) throw e;
                Thread.sleep( 100 );
            }
        }
        // The game's threads use this stack; the peer makes its own
        BlueCoveImpl.setDefaultThreadBluetoothStackID( BlueCoveImpl.getThreadBluetoothStackID() );
        // The stack id this peer thread ends up with is kept for all later peer calls.
        peerStack = asPeer( () -> {
            LocalDevice.getLocalDevice();
            return BlueCoveImpl.getThreadBluetoothStackID();
        } );
    }

    private static <T> T asPeer( Callable<T> call ) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>( () -> {
            BlueCoveImpl.setThreadBluetoothStackID( peerStack );
            return call.call();
        } );
        new Thread( task ).start();
        // Blocks the caller; a peer step taking over 30 s fails with a timeout.
        return task.get( 30, TimeUnit.SECONDS );
    }

    private void open( StreamConnection connection ) throws Exception
    {
        link = connection;
        in = link.openDataInputStream();
        // Kept in fields for send, receive and hangUp.
        out = link.openDataOutputStream();
    }

    // The peer's phone goes away: streams and link closed
    private void hangUp() throws Exception
    {
        asPeer( () -> {
            in.close();
            out.close();
            link.close();
            return null;
        } );
    }

    // A frame: length, type, payload
    private void send( int... payload ) throws Exception
    {
        // Each payload value is written as one byte, so only its low 8 bits go out.
        out.writeInt( payload.length );
        out.writeByte( 4 );
        for( int b : payload )
        {
            out.writeByte( b );
        }
        out.flush();
    }

    // The next game-data frame whose payload starts with opcode
    private byte[] receive( int opcode ) throws Exception
    {
        return asPeer( () -> {
            while( true )
            {
                // Runs on the peer's thread, skipping frames with other opcodes and blocking until
                // a match arrives.
                byte[] data = new byte[ in.readInt() ];
                assertEquals( 4, in.readByte() );
                in.readFully( data );
                if( data.length > 0 && data[ 0 ] == opcode ) return data;
            }
        } );
    }

    private static void waitFor( Callable<Boolean> condition ) throws Exception
    {
        // Polls every 50 ms and fails after 300 tries, about 15 s.
        for( int wait = 0; !condition.call(); wait++ )
        {
            assertTrue( "timed out", wait < 300 );
            Thread.sleep( 50 );
        }
    }

    @Test
    public void hostedGameIsJoinedPickedFoughtAndLost() throws Exception
    {
        GameController game = versus( 0 );
        GameConfig config = config( game );
        assertEquals( "waiting for opponent...", config.items[ 0 ] );
        // The peer finds the hosted service and connects, and the game then waits for a fighter
        // pick.
        open( asPeer( () -> (StreamConnection)Connector.open( LocalDevice.getLocalDevice().getDiscoveryAgent().selectService( new UUID( SERVICE, false ), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false ) ) ) );
        waitFor( () -> config.waitingForFighter );
        // The host picks first, then the peer
        keys( game, -4, -5 );
        // Moving one fighter on and confirming sends opcode 1 with pick 1; the peer answers opcode
        // 10 with pick 3, which becomes opponentIndex.
        assertArrayEquals( new byte[]{ 1, 1 }, receive( 1 ) );
        send( 10, 3 );
        waitFor( () -> config.screenId == 7 );
        assertEquals( 3, config.opponentIndex );
        // Opcode 2 follows once both picks are in.
        receive( 2 );
        Fighter peer = config.selectedFighter.opponent;
        assertEquals( "蓝光", peer.name );
        // Each update sends the fight's state; the peer's key presses move its fighter
        game.updateScreen();
        // One update sends one opcode-6 state frame of 34 bytes.
        assertEquals( 34, receive( 6 ).length );
        // Opcode 11 sends a key press (52) and opcode 12 its release; the peer's fighter goes to
        // state 2 and back to 1.
        send( 11, 52 );
        waitFor( () -> peer.state == 2 );
        send( 12, 52 );
        waitFor( () -> peer.state == 1 );
        hangUp();
        // A lost link sets the stage's disconnected flag and the message, and 5 then returns to
        // the menu.
        waitFor( () -> (Boolean)field( game.screens[ 1 ], "disconnected" ) );
        assertEquals( "opponent disconnected. ", config.items[ 0 ] );
        paint( game );
        keys( game, 53 );
        assertEquals( 2, config.screenId );
    }

    @Test
    public void joinedGameMirrorsTheHostAndCountsItsResult() throws Exception
    {
        // Here the peer hosts, and acceptAndOpen blocks, so it runs on its own thread while the
        // game joins; the notifier is closed once one link is accepted.
        StreamConnectionNotifier host = asPeer( () -> (StreamConnectionNotifier)Connector.open( "btspp://localhost:" + SERVICE + ";name=host" ) );
        FutureTask<StreamConnection> accept = new FutureTask<StreamConnection>( () -> asPeer( () -> host.acceptAndOpen() ) );
        new Thread( accept ).start();
        GameController game = versus( 1 );
        GameConfig config = config( game );
        assertEquals( "connecting host...", config.items[ 0 ] );
        open( accept.get( 30, TimeUnit.SECONDS ) );
        host.close();
        waitFor( () -> config.waitingForFighter );
        paint( game );
        // Keys wait for the host's pick
        keys( game, -5 );
        send( 1, 2 );
        waitFor( () -> config.opponentIndex == 2 );
        keys( game, -5 );
        assertArrayEquals( new byte[]{ 10, 0 }, receive( 10 ) );
        send( 2 );
        waitFor( () -> config.screenId == 7 );
        Fighter me = config.selectedFighter;
        GameCanvas2 fight = (GameCanvas2)game.screens[ 1 ];
        // Mirrored state: host's fighter, then this side's, scroll and clock
        send( 6, 0, 0, 0, 90, 0, 0, 0, 101, 1, -1, 0, 0, 77, 5, 0, 0, 0, 20, 0, 0, 0, 101, 1, -1, 0, 0, 66, 7, -1, -1, -1, -10, 42 );
        waitFor( () -> me.stamina == 66 );
        assertEquals( 90, me.opponent.getPositionX() );
        assertEquals( 20, me.getPositionX() );
        assertEquals( 77, me.opponent.stamina );
        assertEquals( 7, me.meter );
        assertEquals( -10, fight.getScrollX() );
        // Once both sides are through the intro, this side's keys go to the host
        while( !fight.isFighting() )
        {
            game.updateScreen();
            keys( game, 53 );
            // When endTimer reaches 44, this side sends opcode 13; the peer answers with 13 and
            // fighting starts.
            if( ( (Number)field( fight, "endTimer" ) ).intValue() == 44 )
            {
                receive( 13 );
                send( 13 );
                waitFor( () -> fight.isFighting() );
            }
        }
        // Once fighting, a key on this side goes to the host as opcode 11 with its code.
        keys( game, 52 );
        assertArrayEquals( new byte[]{ 11, 52 }, receive( 11 ) );
        // The host won the match
        send( 3, 2 );
        waitFor( () -> config.screenId == 6 );
        assertEquals( 0, config.wins );
        assertEquals( 1, config.losses );
        paint( game );
        hangUp();
        waitFor( () -> config.items[ 0 ].startsWith( "opponent" ) );
        keys( game, 53 );
        assertEquals( 2, config.screenId );
    }

    @Test
    public void joiningWithNoHostFindsNone() throws Exception
    {
        // With no peer serving, the join gives up with a message starting "cannot", and 5 returns
        // to the menu.
        GameController game = versus( 1 );
        GameConfig config = config( game );
        waitFor( () -> config.items[ 0 ].startsWith( "cannot" ) );
        keys( game, 53 );
        assertEquals( 2, config.screenId );
    }
}
