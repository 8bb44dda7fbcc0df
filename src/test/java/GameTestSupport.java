/*
 * Base class for all the tests. Its static block starts MicroEmulator's headless phone once per
 * JVM, with record stores in memory and GameMidlet loaded by the system class loader, so the tests
 * and the game share the same classes. The helpers build a GameController from the running MIDlet
 * and read private fields by reflection. They drive the controller on the test thread through
 * pressKey/releaseKey, updateScreen and paintScreen. versus walks from the main menu to fighter
 * select for a hosted or joined session.
 */
import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless phone, once per test run, and drives controllers
// the way the game's own threads do.
public abstract class GameTestSupport
{
    /**
     * This runs before any subclass test, so GameMidlet is current by the time newController asks
     * MIDletBridge for it; headless AWT is set first so that no window opens.
     */
    static
    {
        System.setProperty( "java.awt.headless", "true" );
        Headless.main( new String[]{ "--rms", "memory", "--appclassloader", "system", "GameMidlet" } );
    }

    // A controller as GameMidlet makes it, without its threads
    static GameController newController( int entryScreen )
    {
        return new GameController( MIDletBridge.getCurrentMIDlet(), (byte)entryScreen, (short)57, (short)10 );
    }

    static GameConfig config( GameController controller )
    {
        return (GameConfig)field( controller, "config" );
    }

    // The highlighted entry of a list screen
    static String selected( GameController controller )
    {
        // selectedIndex is held by the screen in slot 0, and the Byte unboxes to an index into
        // config.items.
        return config( controller ).items[ (Byte)field( controller.screens[ 0 ], "selectedIndex" ) ];
    }

    // Down a list screen to entry, then select it
    static void choose( GameController controller, String entry )
    {
        // Each down key moves one entry and the menu wraps, so an entry that is not in items makes
        // this loop never return.
        while( !entry.equals( selected( controller ) ) )
        {
            keys( controller, -2 );
        }
        keys( controller, -5 );
    }

    // Main menu → 蓝牙对战 → entry of screen 9 ( 0 hosts, 1 joins ) → fighter select
    static GameController versus( int entry )
    {
        // Entry screen 2 is the main menu.
        GameController game = newController( 2 );
        choose( game, "蓝牙对战" );
        assertArrayEquals( new String[]{ "创建游戏", "加入游戏" }, config( game ).items );
        paint( game );
        choose( game, config( game ).items[ entry ] );
        assertEquals( 6, config( game ).screenId );
        // mode becomes 2 for host and 3 for join, as GameConfig.mode lists.
        assertEquals( 2 + entry, config( game ).mode );
        return game;
    }

    // The title music's player, held by the slot-0 screen
    static Player music( GameController controller )
    {
        return (Player)field( field( controller.screens[ 0 ], "music" ), "player" );
    }

    static Object field( Object owner, String name )
    {
        try
        {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass fails with an IllegalStateException that names it.
            Field f = owner.getClass().getDeclaredField( name );
            f.setAccessible( true );
            return f.get( owner );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( name, e );
        }
    }

    static void updates( GameCore game, int count )
    {
        for( int i = 0; i < count; i++ )
        {
            game.updateScreen();
        }
    }

    static void keys( GameCore game, int... codes )
    {
        for( int code : codes )
        {
            // Each code is pressed and released at once, so nothing stays held; tests that need a
            // held key call pressKey and releaseKey themselves.
            game.pressKey( code );
            game.releaseKey( code );
        }
    }

    // One frame drawn off screen, as the canvas thread draws it
    static void paint( GameCore game )
    {
        // A 176×208 off-screen image supplies the Graphics, so drawing runs without a display.
        game.getGraphics().setGraphics( Image.createImage( 176, 208 ).getGraphics() );
        game.paintScreen();
    }
}
