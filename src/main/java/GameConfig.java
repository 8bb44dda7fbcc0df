// Launch Parameters : the state the screens share ( one instance, made by GameController )
public final class GameConfig
{
    // Characters of the wrapped messages
    private static final char[] CHARSET = "abcdefghijklmnopqrstuvwxyz .".toCharArray();

    // Text drawer, its widths measured from the canvas font
    public static final TextLayout textLayout = new TextLayout( (short)CHARSET.length, measure( CHARSET ), (byte)1, CHARSET );

    // Current screen id
    public byte screenId;
    // 1 single player, 2 versus host, 3 versus join
    public byte mode;
    // Menu entries, page text or wrapped message lines
    public String[] items;

    // The player's fighter ( fighter select ) and the opponent's pick ( versus )
    public Fighter selectedFighter;
    public byte opponentIndex;

    // A fight is built and can be continued
    public boolean active;

    // Versus : link opened, peer present, results
    public boolean connecting;
    public boolean waitingForFighter;
    public int wins;
    public int losses;

    // Character widths
    private static byte[] measure( char[] chars )
    {
        byte[] widths = new byte[ chars.length ];
        for( int i = 0; i < chars.length; i++ )
        {
            widths[ i ] = (byte)GameCanvas.font.charWidth( chars[ i ] );
        }
        return widths;
    }
}
