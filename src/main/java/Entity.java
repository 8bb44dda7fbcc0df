import com.nokia.mid.ui.DirectGraphics;

// Entity Class
public class Entity
{
    // Image Data
    private short imageId;
    private boolean mirrored;
    private byte frameIndex;
    private byte frameCount;

    // X Y Pos
    private int positionX;
    private int positionY;

    // Frame dimensions
    private short[] frameWidths;
    private short[] frameHeights;

    // Frame offset within the image
    private short[] imageX;

    // Anchors
    private short[] anchorX;
    /**
     * Anchor is the offset from a frame's top-left to the point stored in positionX and positionY;
     * mirrored frames measure the x anchor from the right edge.
     */
    private short[] anchorY;

    /**
     * Frame data still has to be set with setFrameData before positioning or drawing.
     */
    public Entity( short imgId, byte framecount )
    {
        allocFrames( imgId, framecount );
    }

    /**
     * No frame arrays yet; allocFrames must run before updatePosition, setFrameData or draw.
     */
    public Entity()
    {}

    // X Y Position
    public final void setPosition( int x, int y )
    {
        positionX = x;
        positionY = y;
    }

    // Get MIDP-Based y pos.
    public final int getPositionY()
    {
        return positionY;
    }

    // Data injector
    public final void setFrameData( byte frame,
                                    int frameWidth,
                                    int frameHeight,
                                    int offsetX,
                                    int anchorWidth,
                                    int anchorHeight )
    {
        // Setup array data
        frameWidths[ frame ] = (short)frameWidth;
        frameHeights[ frame ] = (short)frameHeight;
        // Offset within the image
        imageX[ frame ] = (short)offsetX;
        // Anchors
        anchorX[ frame ] = (short)anchorWidth;
        anchorY[ frame ] = (short)anchorHeight;
    }

    // Frame Allocation
    protected final void allocFrames( short imgId, byte framecount )
    {
        // Update image attribs
        imageId = imgId;
        // Store frame count
        frameCount = framecount;

        // Create arrays
        frameWidths = new short[ framecount ];
        // Reallocating discards all earlier frame data; new arrays start zeroed.
        frameHeights = new short[ framecount ];
        imageX = new short[ framecount ];
        anchorX = new short[ framecount ];
        anchorY = new short[ framecount ];
    }

    // Position Update
    public final void updatePosition( int x, int y )
    {
        // Adjust for widths
        if( !mirrored )
        {
            // Takes the frame's top-left and stores the anchor point; getDrawX and getDrawY undo
            // it. Example: anchors (0, 24) and top-left (92, 38) store (92, 62).
            positionX = x + anchorX[ frameIndex ];
        }
        else
        {
            // Example: width 32 and anchorX 4 add 28 instead of 4.
            positionX = x + ( getFrameWidth() - anchorX[ frameIndex ] );
        }

        // Adjust Y offset
        positionY = y + anchorY[ frameIndex ];
    }

    // Get modified y pos. for image drawing
    public final int getDrawY()
    {
        return positionY - anchorY[ frameIndex ];
    }

    // Frame Setter
    public final void setFrame( byte idx, boolean flag )
    {
        // An out-of-range index keeps the current frame, yet the mirror flag is still applied.
        if( idx < frameCount )
        {
            frameIndex = idx;
        }
        mirrored = flag;
    }

    // Singular Move
    public final void move( int dx, int dy )
    {
        // Shifts the stored anchor point directly, without anchor adjustment.
        positionX += dx;
        positionY += dy;
    }

    // Get relative frame height
    public final int getFrameHeight()
    {
        return frameHeights[ frameIndex ];
    }

    // Image draw procedure
    public void draw( ImageDrawer graphics )
    {
        if( !mirrored )
        {
            // imageX is passed negated as the horizontal image offset, moving the strip left under
            // the frame-sized clip. Example: imageX 32 shows image columns 32 to 63.
            graphics.drawImage( imageId,
                                getDrawX(),
                                getDrawY(),
                                frameWidths[ frameIndex ],
                                frameHeights[ frameIndex ],
                                -imageX[ frameIndex ],
                                0 );
        }
        else
        {
            // Mirrored frames go through DirectGraphics, which the drawer only has after its first
            // paint.
            graphics.drawImageFlip( imageId,
                                    getDrawX(),
                                    getDrawY(),
                                    frameWidths[ frameIndex ],
                                    frameHeights[ frameIndex ],
                                    -imageX[ frameIndex ],
                                    0,
                                    DirectGraphics.FLIP_HORIZONTAL );
        }
    }

    // Get MIDP-Based x pos.
    public final int getPositionX()
    {
        return positionX;
    }

    // Get x position in which image should get drawn.
    public final int getDrawX()
    {
        // Adjust for widths
        if( !mirrored )
        {
            return positionX - anchorX[ frameIndex ];
        }
        // Mirrored form of the draw origin, matching the adjustment in updatePosition.
        return positionX - ( getFrameWidth() - anchorX[ frameIndex ] );
    }

    // Is Entity Mirrored ?
    public final boolean isMirrored()
    {
        return mirrored;
    }

    // Get current frame width
    public final int getFrameWidth()
    {
        return frameWidths[ frameIndex ];
    }
}
