/*
 * Checks the rules beneath the screens: wrapping and measuring in TextLayout, big-endian ints and
 * record-store return codes in StorageUtil, the range of GameCore.randomInt, and the frame
 * geometry of Entity and Sprite. Each test builds its own objects. Record stores live in the
 * emulator's memory, so a new store name starts absent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules the jobs rest on: text layout, storage, random numbers, entity frames
public class RulesTest extends GameTestSupport
{
    /**
     * Every character of the set is 5 wide, so a 20 px line holds four characters.
     */
    private static final TextLayout FIVES = new TextLayout( (short)5, new byte[]{ 5, 5, 5, 5, 5 }, (byte)1, "abcd ".toCharArray() );

    @Test
    public void wrapBreaksAfterTheLastFittingSpaceOrCutsTheWord()
    {
        // "ab cd" is 25 px, so the line breaks after the space; "abcdab" has no space and is cut
        // after 20 px; a newline ends the line and shows as a space; empty input gives no lines.
        assertArrayEquals( new String[]{ "ab ", "cd" }, FIVES.wrapText( "ab cd".toCharArray(), 20 ) );
        assertArrayEquals( new String[]{ "abcd", "ab" }, FIVES.wrapText( "abcdab".toCharArray(), 20 ) );
        assertArrayEquals( new String[]{ "a ", "bc" }, FIVES.wrapText( "a\nbc".toCharArray(), 20 ) );
        assertArrayEquals( new String[ 0 ], FIVES.wrapText( new char[ 0 ], 20 ) );
        // A character wider than the line stands alone
        assertArrayEquals( new String[]{ "a", "b" }, FIVES.wrapText( "ab".toCharArray(), 4 ) );
        // Unknown characters measure nothing
        assertEquals( 10, FIVES.measure( "a?b" ) );
    }

    @Test
    public void messagesWrapWithinTheBox()
    {
        // 124 px is the message box width; each trimmed line must fit it.
        String[] lines = GameConfig.textLayout.wrapText( "your bluetooth service is disabled. press any key to go back to main menu.".toCharArray(), 124 );
        assertTrue( lines.length > 1 );
        StringBuffer all = new StringBuffer();
        for( int i = 0; i < lines.length; i++ )
        {
            assertTrue( lines[ i ], GameConfig.textLayout.measure( lines[ i ].trim() ) <= 124 );
            all.append( lines[ i ] );
        }
        // Joining the lines gives back the whole message, so wrapping keeps the trailing spaces
        // rather than dropping them.
        assertEquals( "your bluetooth service is disabled. press any key to go back to main menu.", all.toString() );
    }

    @Test
    public void intsRoundTripBigEndian()
    {
        // The first byte is the most significant.
        assertArrayEquals( new byte[]{ 1, 2, 3, 4 }, StorageUtil.intToBytes( 0x01020304 ) );
        byte[] b = StorageUtil.intToBytes( -2 );
        assertEquals( -2, StorageUtil.bytesToInt( b[ 0 ], b[ 1 ], b[ 2 ], b[ 3 ] ) );
        // Bytes are taken unsigned, so a last byte of -1 gives 255, not -1.
        assertEquals( 255, StorageUtil.bytesToInt( (byte)0, (byte)0, (byte)0, (byte)-1 ) );
    }

    @Test
    public void storeCallsFailOnAMissingStoreAndWorkOnceItIsMade()
    {
        String name = "rules-store";
        assertFalse( StorageUtil.storeExists( name ) );
        // On a missing store, read gives {-1}, write gives false and add gives -1.
        assertArrayEquals( new byte[]{ -1 }, StorageUtil.readRecord( name, 1 ) );
        assertFalse( StorageUtil.writeRecord( name, 1, new byte[]{ 1 } ) );
        assertEquals( -1, StorageUtil.addRecord( name, new byte[]{ 1 } ) );
        assertTrue( StorageUtil.createStore( name ) );
        assertTrue( StorageUtil.storeExists( name ) );
        // The first record added gets id 1, and writing to id 2, which does not exist, fails.
        assertEquals( 1, StorageUtil.addRecord( name, new byte[]{ 1 } ) );
        assertFalse( StorageUtil.writeRecord( name, 2, new byte[]{ 2 } ) );
        assertTrue( StorageUtil.writeRecord( name, 1, new byte[]{ 7, 8 } ) );
        assertArrayEquals( new byte[]{ 7, 8 }, StorageUtil.readRecord( name, 1 ) );
    }

    @Test
    public void randomIntSpansZeroToMaxLessOne()
    {
        // 2000 draws with max 5 must hit each of 0 to 4; max 1 can only give 0.
        boolean[] seen = new boolean[ 5 ];
        for( int i = 0; i < 2000; i++ )
        {
            seen[ GameCore.randomInt( 5 ) ] = true;
        }
        assertArrayEquals( new boolean[]{ true, true, true, true, true }, seen );
        assertEquals( 0, GameCore.randomInt( 1 ) );
    }

    @Test
    public void entityStoresTheAnchorPointAndMirrorsFromTheRight()
    {
        Entity e = new Entity( (short)9, (byte)2 );
        e.setFrameData( (byte)0, 32, 25, 0, 4, 24 );
        // Trace: position = draw point plus the frame offsets 4 and 24, so (92+4, 38+24) = (96,
        // 62), while the draw point stays (92, 38).
        e.updatePosition( 92, 38 );
        assertEquals( 96, e.getPositionX() );
        assertEquals( 62, e.getPositionY() );
        assertEquals( 92, e.getDrawX() );
        assertEquals( 38, e.getDrawY() );
        e.setFrame( (byte)0, true );
        e.updatePosition( 92, 38 );
        // When mirrored, the x offset counts from the right edge: 92 + (32 − 4) = 120.
        assertEquals( 92 + 28, e.getPositionX() );
        assertEquals( 92, e.getDrawX() );
        // An index past the frames keeps the frame, yet takes the mirror flag
        e.setFrame( (byte)5, false );
        assertEquals( 32, e.getFrameWidth() );
        assertFalse( e.isMirrored() );
    }

    @Test
    public void sparkAnimatesThreeFramesThenEnds()
    {
        Sprite spark = new Sprite( (byte)7, 100, 50 );
        // A type-7 sprite at (100, 50) is placed at (92, 62).
        assertEquals( 92, spark.getPositionX() );
        assertEquals( 62, spark.getPositionY() );
        // 11 calls advance and the 12th reports the end; on the 6th call the frame is 34 px wide.
        for( int call = 1; call <= 11; call++ )
        {
            assertTrue( spark.advanceFrame() );
            if( call == 6 )
            {
                assertEquals( 34, spark.getFrameWidth() );
            }
        }
        assertFalse( spark.advanceFrame() );
        // A type-3 sprite is 16 px high.
        assertEquals( 16, new Sprite( (byte)3, 0, 0 ).getFrameHeight() );
    }
}
