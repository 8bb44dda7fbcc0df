import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless phone, once per test run, and drives controllers
// the way the game's own threads do.
public abstract class GameTestSupport
{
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
        return config( controller ).items[ (Byte)field( controller.screens[ 0 ], "selectedIndex" ) ];
    }

    static Object field( Object owner, String name )
    {
        try
        {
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
            game.pressKey( code );
            game.releaseKey( code );
        }
    }

    // One frame drawn off screen, as the canvas thread draws it
    static void paint( GameCore game )
    {
        game.getGraphics().setGraphics( Image.createImage( 176, 208 ).getGraphics() );
        game.paintScreen();
    }
}
