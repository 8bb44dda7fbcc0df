import javax.microedition.lcdui.Graphics;

// Text Drawing Class.
public final class TextLayout
{
    /**
     * Only read in this class, so it stays 0 and every spacing term subtracts nothing.
     */
    private int spacing;

    // String offsets
    private short[] offsets;
    // Letter info
    private byte[] charWidths;
    // Letters text
    private char[] charset;

    // Constructor
    public TextLayout( short charCount, byte[] chartbl, byte scaledsize, char[] charlist )
    {
        // Save character widths
        charWidths = chartbl;

        // Save character list
        charset = charlist;

        // One offset per character
        offsets = new short[ chartbl.length ];

        // Calculate offsets for each character
        for( int i = 1; i < chartbl.length; i++ )
        {
            // Prefix sums: offsets[i] is the total width of the characters before i. Example:
            // widths {3, 5, 4} give {0, 3, 8}.
            offsets[ i ] += offsets[ i - 1 ] + chartbl[ i - 1 ];
        }
    } /*******************************/

    // Wrap text
    public final String[] wrapText( char[] buffer, int availWidth )
    {
        // Each entry is the exclusive end index of one line. The buffer is changed in place:
        // newlines become spaces.
        int[] breaks = new int[ buffer.length ];

        int curwidth, invpos, nextpos;
        int bcnt = 0;
        int pos = 0;

        while( pos < buffer.length )
        {
            curwidth = 0;
            nextpos = pos;
            invpos = pos;

            // Find suitable position to split
            while( nextpos < buffer.length )
            {
                // Newline within string ?
                if( buffer[ nextpos ] == '\n' )
                {
                    // Save break position ( where newlines are now spaces )
                    buffer[ nextpos ] = ' ';
                    // A newline ends the line, which keeps it as a trailing space.
                    breaks[ bcnt++ ] = nextpos + 1;
                    // Next string
                    pos = nextpos + 1;
                    break;
                }

                // Space
                curwidth += getCharWidth( buffer[ nextpos ] ) - spacing;

                // Under line width ?
                if( curwidth <= availWidth )
                {
                    // Remembers the last space that still fits, the preferred break point.
                    if( buffer[ nextpos ] == ' ' ) invpos = nextpos;
                    //Next character
                    nextpos++;
                }
                else
                {
                    // No space before word split !
                    if( invpos > pos )
                    {
                        // Add string
                        breaks[ bcnt++ ] = invpos + 1;
                        // Next string
                        pos = invpos + 1;
                    }
                    else
                    {
                        // A character wider than the line still takes a line of its own
                        if( nextpos == pos ) nextpos++;
                        // Add string
                        breaks[ bcnt++ ] = nextpos;
                        // Next string
                        pos = nextpos;
                    }
                    // Overflow ends the line just after the last fitting space, which stays at the
                    // line's end; with no space the word is cut before the character that did not
                    // fit. Example: 5-wide characters, width 20, "ab cd" gives "ab " and "cd".
                    break;
                }
            }
            // Done string ?
            if( nextpos == buffer.length ) break;
        }
        // Add last string
        if( pos != buffer.length )
        {
            // Text after the last break becomes the final line; empty input yields an empty array.
            breaks[ bcnt++ ] = buffer.length;
        }

        // Resulting strings
        String[] data = new String[ bcnt ];

        // Generate line array
        int q = 0;
        // Lines are cut between consecutive break indexes, so together they cover the whole
        // buffer.
        for( int i = 0; i < bcnt; i++ )
        {
            // Extract line
            data[ i ] = new String( buffer, q, breaks[ i ] - q );
            // For copying next string
            q = breaks[ i ];
        }

        // Return
        return data;
    } /********************************/

    // Calculate string width
    public final int measure( String str )
    {
        // Calculate string widths
        return measureChars( str.toCharArray() );
    } /*****************/

    // Measure character array (sub)
    public final int measureRange( char[] txt, int start, int end )
    {
        // end is an index, not a length: characters start to end-1 are summed, and
        // unknown ones add nothing.
        int pos = 0;
        int width;

        // Calculate string widths
        for( int i = start; i < end; i++ )
        {
            // Returns -1 if character does not exist
            width = getCharWidth( txt[ i ] );
            if( width != -1 )
            {
                // Add character width
                pos += width;
            }
        }

        if( txt.length > 0 )
        {
            pos = pos - ( ( txt.length - 1 ) * spacing );
        }

        // return
        return pos;
    } /*****************/

    // Measure whole character array
    public final int measureChars( char[] txt )
    {
        return measureRange( txt, 0, txt.length );
    } /*******************************/

    // Index of character in charset, -1 if absent
    private final int indexOf( char c )
    {
        // Linear search; a character listed twice resolves to its first entry.
        for( int i = 0; i < charset.length; i++ )
        {
            if( charset[ i ] == c ) return i;
        }

        return -1;
    } /*******************************/

    // Draw text
    public final void drawTextColored( ImageDrawer graphics, int x, int y, String text, byte font, int color )
    {
        // Select color of text
        graphics.setColor( color );
        // Text
        graphics.drawText( text, x, y, font );
    }

    // Draw Text
    public final void drawTextWhite( ImageDrawer graphics, int x, int y, String text )
    {
        // Select color of text
        graphics.setColor( 0xFFFFFF );
        // Text
        graphics.drawText( text, x, y, Graphics.HCENTER | Graphics.TOP );
    }

    // Calculate Charater Width
    public final int getCharWidth( char c )
    {
        int idx = indexOf( c );

        // Bounds checking
        if( idx != -1 )
        {
            // Widths are indexed in charset order, so chartbl and charlist must line up entry for
            // entry.
            return charWidths[ idx ];
        }

        // Unknown character
        return -1;
    }
}
