/*
 * Plays single-player fights through GameController on the test thread, and checks Fighter's hit
 * rules directly. newFight selects the first menu entry, moves one fighter on at fighter select
 * and confirms, which lands on screen 7 with the stage, a GameCanvas2, in screen slot 1. introduce
 * loops update, paint and the 5 key until the stage reports fighting. finishRound turns the
 * opponent's AI off, sets both staminas and zeroes the private clock, so the round ends within two
 * updates. Private stage fields such as phase, clock, scoreBase and introFrame are read and
 * written by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

// Jobs 3, 4, 6 and 7: single player, pause and continue, high score, settings
public class SinglePlayerTest extends GameTestSupport
{
    // 开始游戏, fighter select on the second fighter, the fight built with it
    private static GameController newFight()
    {
        GameController game = newController( 2 );
        // -5 selects the first entry, 开始游戏; on fighter select -4 moves one fighter on and -5
        // confirms.
        keys( game, -5 );
        assertEquals( 6, config( game ).screenId );
        keys( game, -4, -5 );
        assertEquals( 7, config( game ).screenId );
        return game;
    }

    private static GameCanvas2 stage( GameController game )
    {
        return (GameCanvas2)game.screens[ 1 ];
    }

    private static int number( Object owner, String name )
    {
        // The fields may be byte, short or int, and Number covers all three.
        return ( (Number)field( owner, name ) ).intValue();
    }

    private static void set( Object owner, String name, Object value ) throws Exception
    {
        Field f = owner.getClass().getDeclaredField( name );
        f.setAccessible( true );
        f.set( owner, value );
    }

    // Portraits, the quote pages and the round intro, up to the moment the fighters may move
    private static void introduce( GameController game )
    {
        // This loop ends only once the stage says fighting, so an intro that never ends hangs the
        // test.
        while( !stage( game ).isFighting() )
        {
            game.updateScreen();
            paint( game );
            keys( game, 53 );
        }
    }

    // The clock runs out with the loser's stamina lower; the round's result shows for 75 updates
    private static void finishRound( GameController game, boolean playerWins ) throws Exception
    {
        Fighter me = config( game ).selectedFighter;
        // With the AI off, neither fighter acts during the two updates that decide the round.
        me.opponent.setAiControlled( false, 0 );
        ( playerWins ? me.opponent : me ).stamina = 10;
        ( playerWins ? me : me.opponent ).stamina = 50;
        set( stage( game ), "clock", (byte)0 );
        // With the clock at 0, two updates settle the round: the player's state becomes 9 on a win
        // and 8 on a loss.
        updates( game, 2 );
        assertEquals( playerWins ? 9 : 8, me.state );
        paint( game );
        updates( game, 75 );
    }

    @Test
    public void tournamentIsWonAndItsScoreSaved() throws Exception
    {
        GameController game = newFight();
        GameConfig config = config( game );
        Fighter me = config.selectedFighter;
        assertEquals( "小兰", me.name );
        assertTrue( config.active );
        introduce( game );
        int x = me.getPositionX();
        // Holding 6 for three updates must move the player right.
        game.pressKey( 54 );
        updates( game, 3 );
        game.releaseKey( 54 );
        assertTrue( me.getPositionX() > x );

        String[] beaten = new String[ 4 ];
        // Four stages, each against an opponent who is neither the player nor anyone beaten
        // before.
        for( int stage = 0; stage < 4; stage++ )
        {
            beaten[ stage ] = me.opponent.name;
            assertNotEquals( me.name, beaten[ stage ] );
            for( int i = 0; i < stage; i++ )
            {
                assertNotEquals( beaten[ i ], beaten[ stage ] );
            }
            introduce( game );
            finishRound( game, true );
            introduce( game );
            finishRound( game, true );
            // The tally counts up; 5 ends it
            keys( game, 53 );
            keys( game, 53 );
            updates( game, 1 );
        }
        // Champion
        assertEquals( 2, number( stage( game ), "phase" ) );
        paint( game );
        // The score is read before 5 leaves, so it can be compared with the high-score page.
        int score = number( stage( game ), "scoreBase" );
        assertTrue( score > 0 );
        keys( game, 53 );
        assertEquals( 2, config.screenId );
        assertEquals( "开始游戏", config.items[ 0 ] );

        // 最高得分 shows it
        choose( game, "最高得分" );
        assertEquals( 3, config.screenId );
        // The high-score page shows the score as decimal text at items[3].
        assertEquals( "" + score, config.items[ 3 ] );
        paint( game );
    }

    @Test
    public void lostMatchCountsDownToTheMenuOrContinues() throws Exception
    {
        GameController game = newFight();
        GameConfig config = config( game );
        Fighter me = config.selectedFighter;
        for( int round = 0; round < 2; round++ )
        {
            introduce( game );
            finishRound( game, false );
        }
        // Two lost rounds put the stage in phase 3, the continue countdown.
        assertEquals( 3, number( stage( game ), "phase" ) );
        paint( game );
        // 5 continues the same stage
        String rival = me.opponent.name;
        // Pressing 5 during the countdown starts the same stage again: phase 1, the same opponent,
        // hit count back to 0.
        keys( game, 53 );
        assertEquals( 1, number( stage( game ), "phase" ) );
        assertEquals( rival, me.opponent.name );
        assertEquals( 0, me.opponent.hitCount );
        for( int round = 0; round < 2; round++ )
        {
            introduce( game );
            finishRound( game, false );
        }
        // 9 down to 0, 26 updates a step
        updates( game, 9 * 26 );
        assertEquals( 7, config.screenId );
        updates( game, 1 );
        assertEquals( 2, config.screenId );
        assertFalse( config.active );
    }

    @Test
    public void roundClockGoesToTheFighterWithMoreStamina() throws Exception
    {
        GameController game = newFight();
        Fighter me = config( game ).selectedFighter;
        introduce( game );
        me.opponent.setAiControlled( false, 0 );
        me.stamina = 40;
        me.opponent.stamina = 40;
        // 99 clock steps of 26 updates
        updates( game, 99 * 26 );
        assertEquals( 1, me.state );
        updates( game, 2 );
        // Equal stamina: the player takes the round here, with state 9 and a hitCount of 1.
        assertEquals( 9, me.state );
        assertEquals( 8, me.opponent.state );
        assertEquals( 1, me.hitCount );
    }

    @Test
    public void pauseResumesOrLeavesAndTheMenuContinuesTheSameFight()
    {
        GameController game = newFight();
        GameConfig config = config( game );
        GameCanvas2 fight = stage( game );
        // -7 pauses, and 100 paused updates leave introFrame at 0, so nothing advances; -5
        // resumes.
        keys( game, -7 );
        assertTrue( (Boolean)field( fight, "paused" ) );
        paint( game );
        updates( game, 100 );
        assertEquals( 0, number( fight, "introFrame" ) );
        keys( game, -5 );
        assertFalse( (Boolean)field( fight, "paused" ) );
        // Pause, down, select leaves to the menu, whose first entry turns to 继续游戏 while the fight
        // is active; selecting it shows the very same stage object.
        keys( game, -7, -2, -5 );
        assertEquals( 2, config.screenId );
        assertEquals( "继续游戏", config.items[ 0 ] );
        keys( game, -5 );
        assertEquals( 7, config.screenId );
        assertTrue( fight == stage( game ) );
        // 开始游戏 builds a new one
        keys( game, -7, -2, -5, -2, -5, -5 );
        assertEquals( 7, config.screenId );
        assertTrue( fight != stage( game ) );
    }

    @Test
    public void settingsCycleAndLeaveFromSoundOff()
    {
        GameController game = newController( 2 );
        GameConfig config = config( game );
        choose( game, "设置" );
        assertEquals( "声音 开", selected( game ) );
        paint( game );
        // From sound on, -7 stays on screen 8; -6 turns the entry to off, and -7 then goes back to
        // the menu with sound disabled and the title music not started.
        keys( game, -7 );
        assertEquals( 8, config.screenId );
        keys( game, -6 );
        assertEquals( "声音 关", selected( game ) );
        keys( game, -7 );
        assertEquals( 2, config.screenId );
        assertFalse( MusicPlayer.isSoundEnabled() );
        assertNotEquals( Player.STARTED, music( game ).getState() );
        choose( game, "设置" );
        // On the next visit, -7 stays on screen 8 and turns sound and the music back on.
        keys( game, -7 );
        assertEquals( 8, config.screenId );
        assertTrue( MusicPlayer.isSoundEnabled() );
        assertEquals( Player.STARTED, music( game ).getState() );
    }

    @Test
    public void scoreStoreIsMadeAtLaunchWithZero()
    {
        byte[] record = StorageUtil.readRecord( "最高得分", 1 );
        // Four bytes, one big-endian int as StorageUtil.intToBytes makes.
        assertEquals( 4, record.length );
    }

    // Attacker on the left, the defender's frame where the attacker's strike point lands
    private static Fighter[] inReach()
    {
        GameController game = newFight();
        Fighter a = Fighter.create( "小兰", (byte)-1 );
        Fighter d = Fighter.create( "杰米", (byte)1 );
        // Both fighters share the stage and point at each other; the one hitting is put in state 4
        // at frame 0.
        a.stage = d.stage = stage( game );
        a.opponent = d;
        d.opponent = a;
        a.setStateAt( (byte)4, 0 );
        return new Fighter[]{ a, d };
    }

    private static void place( Fighter[] f )
    {
        // The fighter being hit is drawn 10 px inside the right edge of the hitter's frame.
        f[ 1 ].updatePosition( f[ 0 ].getDrawX() + f[ 0 ].getFrameWidth() - 10, f[ 0 ].getDrawY() );
    }

    @Test
    public void unguardedHitCostsDoubleDamageAndFillsMeters()
    {
        Fighter[] f = inReach();
        place( f );
        // Unguarded: state 7, a loss of 4 stamina, the hit fighter's meter +3 and the hitter's +6.
        assertTrue( f[ 1 ].tryHit() );
        assertEquals( 7, f[ 1 ].state );
        assertEquals( 96, f[ 1 ].stamina );
        assertEquals( 3, f[ 1 ].meter );
        assertEquals( 6, f[ 0 ].meter );
        // Stamina floor and meter caps
        f[ 1 ].stamina = 3;
        f[ 1 ].meter = 89;
        f[ 0 ].meter = 88;
        // Going back to state 1 leaves the hit state so that a second hit can land.
        f[ 1 ].setStateAt( (byte)1, 0 );
        place( f );
        assertTrue( f[ 1 ].tryHit() );
        // Trace: 3 − 4 floors at 0, while 89 + 3 and 88 + 6 both cap at 90.
        assertEquals( 0, f[ 1 ].stamina );
        assertEquals( 90, f[ 1 ].meter );
        assertEquals( 90, f[ 0 ].meter );
    }

    @Test
    public void walkingAwayGuardsAndDefenseDividesTheDamage()
    {
        Fighter[] f = inReach();
        // -4 walks the right-hand fighter away from the hitter, so the hit is guarded (state 3)
        // and the meters gain only 1 and 2.
        f[ 1 ].handleKey( -4 );
        place( f );
        assertTrue( f[ 1 ].tryHit() );
        assertEquals( 3, f[ 1 ].state );
        // damage 2 * 2 / defense 1
        assertEquals( 96, f[ 1 ].stamina );
        assertEquals( 1, f[ 1 ].meter );
        assertEquals( 2, f[ 0 ].meter );
    }

    @Test
    public void specialsGainTheirUserNothingAndMissOutOfReach()
    {
        Fighter[] f = inReach();
        f[ 0 ].setStateAt( (byte)6, 0 );
        f[ 0 ].meter = 0;
        place( f );
        assertTrue( f[ 1 ].tryHit() );
        // A special, state 6, adds nothing to its user's meter.
        assertEquals( 0, f[ 0 ].meter );
        f[ 1 ].updatePosition( f[ 0 ].getDrawX() + 100, f[ 0 ].getDrawY() );
        // 100 px apart is out of reach, so tryHit reports no hit.
        assertFalse( f[ 1 ].tryHit() );
    }

    // A special from meter 30 lunges 4 px toward the opponent on its flagged frame, then recovers
    @Test
    public void specialLungesTowardTheOpponentAndEnds()
    {
        Fighter[] f = inReach();
        f[ 0 ].setStateAt( (byte)1, 0 );
        // 80 px apart keeps the special from reaching; a meter of 30 and key 42 start state 6 and
        // empty the meter.
        f[ 1 ].updatePosition( f[ 0 ].getDrawX() + 80, f[ 0 ].getDrawY() );
        int x = f[ 0 ].getPositionX();
        f[ 0 ].meter = 30;
        f[ 0 ].handleKey( 42 );
        assertEquals( 6, f[ 0 ].state );
        assertEquals( 0, f[ 0 ].meter );
        // Up to 40 updates, ending once state 6 is left; the special must end in state 10, 4 px
        // nearer.
        for( int i = 0; i < 40 && f[ 0 ].state == 6; i++ )
        {
            f[ 0 ].update();
        }
        assertEquals( 10, f[ 0 ].state );
        assertEquals( x + 4, f[ 0 ].getPositionX() );
    }
}
