// Message listener
public interface MessageListener
{
    /**
     * Called from reader threads as well as from the caller's thread; data is null for the codes
     * ConnectionManager raises itself.
     */
    void onMessage( int msgType, byte[] data );
}
