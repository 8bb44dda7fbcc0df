/*
 * Loads one MIDI resource into a media Player, prepared at full volume to loop up to 1000 times.
 * play starts it only while the shared soundEnabled flag is set and a player exists, and stopMusic
 * stops it only when started.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    private Player player;
    /**
     * Static, so setSoundEnabled on any instance affects all of them, and isSoundEnabled reads it
     * without one.
     */
    private static boolean soundEnabled = true;

    protected MusicPlayer( final short x )
    {
        loadPlayer();
    }

    public final static boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public void setSoundEnabled( final boolean soundStatus )
    {
        soundEnabled = soundStatus;
    }

    public void loadPlayer()
    {
        if( player == null )
        {
            final InputStream i = this.getClass().getResourceAsStream( "/skyshark_title.mid" );
            if( i != null )
            {
                try
                {
                    // The player is stored before realize and prefetch run, so a failure in those
                    // steps still leaves a non-null player.
                    player = Manager.createPlayer( i, "audio/midi" );
                    player.realize();
                    player.prefetch();
                    VolumeControl vol = (VolumeControl)player.getControl( "VolumeControl" );
                    vol.setLevel( 100 );
                    // Repeats the tune up to 1000 times per start.
                    player.setLoopCount( 1000 );
                }
                catch( MediaException e )
                {}
                catch( IOException e )
                {}
            }
        }
    }

    public final static void doNothing()
    {}

    public void play()
    {
        // A player that failed to load leaves the game silent
        if( soundEnabled && player != null )
        {
            try
            {
                player.start();
            }
            catch( MediaException e )
            {}
        }
    }

    public void stopMusic()
    {
        // stop is only called on a started player; other states, and no player, are left as they
        // are.
        if( player != null && player.getState() == Player.STARTED )
        {
            try
            {
                player.stop();
            }
            catch( MediaException e )
            {}
        }
    }
}
