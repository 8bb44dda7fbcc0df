// Screen Interface
public interface ScreenState
{
    // Procedures
    void activate();

    /**
     * Called by the update loop once per frame, and only while the game is not hidden.
     */
    void update();

    void release();

    // Events
    void onKeyPressed( int key );

    void onKeyReleased( int key );

    // Graphical Procedures
    void show();

    void paint( ImageDrawer graphics );

    void hide();
}
