/*
 * Checks launch, the main menu and the text pages. The first test drives the controller that
 * GameMidlet put on the emulator's display, so its keys pass through the canvas and the game's own
 * threads, and it polls screenId. The other tests build a controller at a chosen entry screen and
 * drive it on the test thread. Screens -1, 0 and 1 lead to the menu, screen 2; 4 is the help page,
 * 5 the about page, and 10 is the page of the third menu entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Jobs 1, 2 and 5: start, main menu, text pages
public class StartAndMenuTest extends GameTestSupport
{
    // The phone started GameMidlet: its canvas is shown, and keys lead from the splashes to the menu
    @Test
    public void startedGameReachesTheMenuByKeys() throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The canvas holds its controller in the private field game.
        GameController game = (GameController)field( display.getCurrent(), "game" );
        GameConfig config = config( game );
        int screen = config.screenId;
        while( screen != 2 )
        {
            display.keyPressed( -5 );
            display.keyReleased( -5 );
            // Waits up to 100 × 20 ms = 2 s for the game's thread; each select must move exactly
            // one screen on.
            for( int wait = 0; wait < 100 && config.screenId == screen; wait++ )
            {
                Thread.sleep( 20 );
            }
            assertEquals( screen + 1, config.screenId );
            screen = config.screenId;
        }
        assertEquals( "开始游戏", config.items[ 0 ] );
        // The title music must be playing once the menu is reached.
        assertEquals( Player.STARTED, music( game ).getState() );
    }

    // Each splash goes on by itself on the 76th update
    @Test
    public void splashesTimeOut()
    {
        GameController game = newController( -1 );
        GameConfig config = config( game );
        updates( game, 75 );
        assertEquals( -1, config.screenId );
        updates( game, 1 );
        assertEquals( 0, config.screenId );
        updates( game, 76 );
        assertEquals( 1, config.screenId );
        // Any key, 42 here, moves from the last splash to the menu.
        keys( game, 42 );
        assertEquals( 2, config.screenId );
    }

    @Test
    public void menuWrapsAndSelects()
    {
        GameController game = newController( 2 );
        GameConfig config = config( game );
        // Up from the first entry wraps to the last, and down from there wraps back.
        keys( game, -1 );
        assertEquals( "退出游戏", selected( game ) );
        keys( game, -2 );
        assertEquals( "开始游戏", selected( game ) );
        // Select with fire, 5 and the left soft key
        keys( game, 56, 56, -5 );
        assertEquals( 10, config.screenId );
        // -7 goes back with the highlight kept, so 5, and then -6, open screen 10 again.
        keys( game, -7, 53 );
        assertEquals( 10, config.screenId );
        keys( game, -7, -6 );
        assertEquals( 10, config.screenId );
        paint( game );
        keys( game, -7 );
        assertEquals( 2, config.screenId );
        assertFalse( game.stopped );
        // -7 on the menu itself stops the game.
        keys( game, -7 );
        assertTrue( game.stopped );
    }

    @Test
    public void exitEntryStopsTheGame()
    {
        GameController game = newController( 2 );
        // Up wraps to the exit entry, which then stops the game on select.
        keys( game, -1, -5 );
        assertTrue( game.stopped );
    }

    // 帮助 scrolls while down or up is held, between its first line and its last page
    @Test
    public void helpPageScrollsToItsLimits()
    {
        GameController game = newController( 2 );
        GameConfig config = config( game );
        choose( game, "帮助" );
        assertEquals( 4, config.screenId );
        GameScreen page = (GameScreen)game.screens[ 0 ];
        paint( game );
        game.pressKey( -2 );
        // Trace: 5 updates reach −100, 20 px per update.
        updates( game, 5 );
        assertEquals( -100, field( page, "scrollOffset" ) );
        updates( game, 20 );
        // 20 lines of 20 px in a 154 px view
        assertEquals( -246, field( page, "scrollOffset" ) );
        game.releaseKey( -2 );
        game.pressKey( 50 );
        updates( game, 3 );
        // Trace: 2 scrolls back at 20 px per update: −246 + 3 × 20 = −186, and then stops at 0.
        assertEquals( -186, field( page, "scrollOffset" ) );
        updates( game, 20 );
        assertEquals( 0, field( page, "scrollOffset" ) );
        game.releaseKey( 50 );
        updates( game, 3 );
        assertEquals( 0, field( page, "scrollOffset" ) );
        paint( game );
        keys( game, -7 );
        assertEquals( 2, config.screenId );
    }

    // 关于 stays put
    @Test
    public void aboutPageDoesNotScroll()
    {
        // Entry screen 5 is the about page; a held down key must leave its offset at 0.
        GameController game = newController( 5 );
        paint( game );
        game.pressKey( -2 );
        updates( game, 5 );
        assertEquals( 0, field( game.screens[ 0 ], "scrollOffset" ) );
    }
}
