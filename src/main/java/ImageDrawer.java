import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image Drawer
public final class ImageDrawer
{
    private DirectGraphics directGraphics;
    private Graphics graphics = null;
    private Image[] images;

    // Screen Offset
    int offsetX;
    int offsetY;

    protected ImageDrawer( final short images_count )
    {
        // Direct graphics
        directGraphics = null;
        // Create array for image storage
        images = new Image[ images_count ];
        // Adjust draw offset
        offsetX = 24;
        // Every offset-aware call adds (24, 40), so callers work in coordinates whose origin is
        // that canvas point. Example: drawImageAt(id, 0, 0) draws at (24, 40).
        offsetY = 40;
    }

    // Draw image ( clip into local boundries )
    public final void drawImage( int id, int clipX, int clipY, int clipW, int clipH, int posDX, int posDY )
    {
        setClip( clipX, clipY, clipW, clipH );
        // The image is placed relative to the clip origin, so a negative posDX slides a strip
        // under the clip window. Example: clip at x 10, width 16, posDX -16 shows image columns 16
        // to 31.
        drawImageAt( id, clipX + posDX, clipY + posDY );
    }

    // Load image
    public final void loadImage( int id )
    {
        // A separate PNG named after the id is tried first; any exception falls through to the
        // packed file. Id 22 is a blank 1x1 image.
        try
        {
            // Not already loaded ?
            if( images[ id ] != null ) return;

            // Image 22 is an empty placeholder
            if( id == 22 )
            {
                // Create empty 1x1 image
                images[ id ] = Image.createImage( 1, 1 );
            }
            else
            {
                // Create external image
                images[ id ] = Image.createImage( "/" + id + ".png" );
            }
            // Done
            return;
        }
        catch( Exception e )
        {}

        // Packed layout: an int count N, then N+1 int offsets, then image data; image i spans
        // offsets[i] to offsets[i+1], counted from the end of the offset table where skip starts.
        // Ids at or above N stay unloaded. Example: offsets {0, 100, 250} make image 1 150 bytes
        // long.
        DataInputStream is = null;
        try
        {
            // Load attached image
            is = StorageUtil.openResource( "/image.dat" );

            // How many images are availible ?
            int[] offsets = new int[ is.readInt() + 1 ];

            // Check if available
            if( id < ( offsets.length - 1 ) )
            {
                // Load offsets
                for( int ix = 0; ix < offsets.length; ix++ )
                {
                    offsets[ ix ] = is.readInt();
                }

                // Create buffer
                byte[] buf = new byte[ offsets[ id + 1 ] - offsets[ id ] ];

                // Progress to location of needed image; skip may stop short, and where it skips
                // nothing, readByte steps one byte or throws at the end of the file
                int left = offsets[ id ];
                while( left > 0 )
                {
                    int skipped = (int)is.skip( left );
                    if( skipped > 0 )
                    {
                        left -= skipped;
                    }
                    else
                    {
                        is.readByte();
                        left--;
                    }
                }

                // Read image bytes, all of them
                is.readFully( buf );

                // Save to image array
                images[ id ] = Image.createImage( buf, 0, buf.length );
            }
        }
        catch( Exception e )
        {}
        finally
        {
            // Close the packed file, loaded or not
            try
            {
                is.close();
            }
            catch( Exception e )
            {}
        }
    }

    // Try to draw image by directGraphics
    public final void drawImageFlip( int id,
                                     int clipX,
                                     int clipY,
                                     int clipW,
                                     int clipH,
                                     int posDX,
                                     int posDY,
                                     int transform )
    {
        setClip( clipX, clipY, clipW, clipH );

        // The mirrored image is shifted so the same frame stays inside the clip window. Example:
        // image width 64, clip x 10 width 32, posDX -32 gives x = 10 + 32 - 64 + 32 = 10, showing
        // columns 32 to 63 mirrored. Any other transform applies the same rule vertically with
        // posDY and the image height. directGraphics exists only after setGraphics has run.
        if( transform == DirectGraphics.FLIP_HORIZONTAL )
        {
            // Flipped X
            directGraphics.drawImage( getImage( id ),
                                      clipX - posDX - getImage( id ).getWidth() + clipW + offsetX,
                                      clipY + posDY + offsetY,
                                      Graphics.TOP | Graphics.LEFT,
                                      transform );
        }
        else
        {
            // Other transforms
            directGraphics.drawImage( getImage( id ),
                                      clipX + posDX + offsetX,
                                      clipY - posDY - getImage( id ).getHeight() + clipH + offsetY,
                                      Graphics.TOP | Graphics.LEFT,
                                      transform );
        }
    }

    // Try to draw image by direct graphics
    public final void drawImageDirect( int id, int posX, int posY, int transform )
    {
        directGraphics.drawImage( getImage( id ),
                                  posX + offsetX,
                                  posY + offsetY,
                                  Graphics.TOP | Graphics.LEFT,
                                  transform );
    }

    // Draw Image
    public final void drawImageAt( int id, int posX, int posY )
    {
        graphics.drawImage( getImage( id ), posX + offsetX, posY + offsetY, Graphics.TOP | Graphics.LEFT );
    }

    // Draw Image ( Without any offsets )
    public final void drawImageNoOffset( int id, int posX, int posY )
    {
        // Canvas coordinates, without the (24, 40) offset.
        graphics.drawImage( getImage( id ), posX, posY, Graphics.TOP | Graphics.LEFT );
    }

    // Draw line
    public final void drawLine( int x1, int y1, int x2, int y2 )
    {
        graphics.drawLine( x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY );
    }

    // Draw rect outline
    public final void drawRect( int x, int y, int w, int h )
    {
        // Only the origin is shifted; width and height pass through unchanged.
        graphics.drawRect( x + offsetX, y + offsetY, w, h );
    }

    // Draw Text line
    public void drawText( String text, int posX, int posY, int alignment )
    {
        // Use special drawer for centered text display
        if( alignment == ( Graphics.TOP | Graphics.HCENTER ) )
        {
            // Only TOP|HCENTER is drawn centered; plain HCENTER becomes TOP|LEFT and every other
            // value TOP|RIGHT.
            graphics.drawString( text, posX + offsetX, posY + offsetY, Graphics.TOP | Graphics.HCENTER );
        }
        else if( alignment == Graphics.HCENTER )
        {
            graphics.drawString( text, posX + offsetX, posY + offsetY, Graphics.TOP | Graphics.LEFT );
        }
        else
        {
            graphics.drawString( text, posX + offsetX, posY + offsetY, Graphics.TOP | Graphics.RIGHT );
        }
    }

    // Draw filled arc
    public final void fillArc( int x, int y, int w, int h, int startAngle, int arcAngle )
    {
        graphics.fillArc( x + offsetX, y + offsetY, w, h, startAngle, arcAngle );
    }

    // Draw filled rect
    public final void fillRect( int x, int y, int w, int h )
    {
        graphics.fillRect( x + offsetX, y + offsetY, w, h );
    }

    // Clear images
    public final void clearImages()
    {
        // Drops references only; each image reloads lazily on its next use.
        for( int i = 0; i < images.length; i++ )
        {
            // Unload image
            images[ i ] = null;
        }
    }

    protected final void setGraphics( Graphics context )
    {
        graphics = context;
        // DirectGraphics wraps the given context, so it is rebound together with it on every
        // paint.
        directGraphics = DirectUtils.getDirectGraphics( context );
    }

    // Get image and load if needed
    private final Image getImage( int id )
    {
        // If both loaders fail, the slot stays null and null is returned.
        if( images[ id ] == null )
        {
            loadImage( id );
        }
        return images[ id ];
    }

    public final int getImageHeight( int id )
    {
        return getImage( id ).getHeight();
    }

    public final int getImageWidth( int id )
    {
        return getImage( id ).getWidth();
    }

    public final void setClip( int x, int y, int w, int h )
    {
        // Clip is in offset coordinates and replaces any earlier clip rather than intersecting it.
        graphics.setClip( x + offsetX, y + offsetY, w, h );
    }

    public final void setColor( int color )
    {
        // 0xRRGGBB; the top byte is ignored.
        graphics.setColor( color );
    }

    public final void setColorRGB( int r, int g, int b )
    {
        graphics.setColor( r, g, b );
    }
}
