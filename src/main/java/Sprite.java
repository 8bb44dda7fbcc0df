// Sprite
public final class Sprite extends Entity
{
    // Class Type
    private byte type;
    /**
     * Raw constructor position; the Entity position holds the anchored point instead.
     */
    private int posX;
    private int posY;

    // Animation
    private byte nextFrame;
    /**
     * Counts calls to advanceFrame; the frame changes on every third call.
     */
    private byte frameTimer;

    // CTOR
    public Sprite( byte spriteType, int positionX, int positionY )
    {
        // Save Type
        type = spriteType;
        // Save position
        posX = positionX;
        posY = positionY;

        // Default sprite frame
        setFrame( (byte)0, false );

        // Type 7 uses image 28 with three frames, type 3 image 29 with two; other types get no
        // frame arrays. The earlier setFrame ran with frameCount 0, so it only cleared the mirror
        // flag. Example: type 7 at (100, 50) stores (92, 62), since frame 0 anchors are (0, 24).
        if( type == 7 )
        {
            // Allocate frames
            allocFrames( (short)28, (byte)3 );
            // Set Frame data ( Frame position # 0 )
            setFrameData( (byte)0, 32, 25, 0, 0, 24 );
            // Set Frame data ( Frame position # 1 )
            setFrameData( (byte)1, 34, 25, 32, 0, 24 );
            // Set Frame data ( Frame position # 2 )
            setFrameData( (byte)2, 34, 25, 32, 0, 24 );

            // Update position
            updatePosition( positionX - 8, positionY - 12 );
        }
        else if( type == 3 )
        {
            // Allocate frames
            allocFrames( (short)29, (byte)2 );
            // Set Frame data
            setFrameData( (byte)0, 16, 16, 0, 0, 15 );
            // Set Frame data
            setFrameData( (byte)1, 16, 16, 16, 0, 15 );

            // Update position
            updatePosition( positionX - 6, positionY - 7 );
        }
    }

    // Get Class Type
    public final byte getType()
    {
        return type;
    }

    // Get Screen Y position
    public final int getPosY()
    {
        return posY;
    }

    // Animate sprite
    public final boolean advanceFrame()
    {
        // CHeck if need to reset sprite
        if( frameTimer > 1 )
        {
            // Check if done sprite cycle
            if( nextFrame > 2 ) return false;
            // Set frame
            setFrame( nextFrame, false );
            // Advance Animation
            nextFrame++;

            // Reset timer
            frameTimer = 0;
            return true;
        }
        // Wait until next reset
        frameTimer++;
        // Frames 0, 1 and 2 are shown on calls 3, 6 and 9; from call 12 on it returns false every
        // time, because the timer is no longer reset.
        return true;
    }

    // Get X Pos
    public final int getPosX()
    {
        return posX;
    }
}
