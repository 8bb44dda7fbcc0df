import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

// Utilities : Storage
public final class StorageUtil
{
    // Integer to Bytes
    public final static byte[] intToBytes( int intvalue )
    {
        // Big-endian, most significant byte first. Example: 0x01020304 gives {1, 2, 3, 4};
        // bytesToInt reverses it.
        byte[] byteResult = new byte[ 4 ];
        byteResult[ 0 ] = (byte)( ( intvalue >> 24 ) & 0xFF );
        byteResult[ 1 ] = (byte)( ( intvalue >> 16 ) & 0xFF );
        byteResult[ 2 ] = (byte)( ( intvalue >> 8 ) & 0xFF );
        byteResult[ 3 ] = (byte)(intvalue & 0xFF);
        return byteResult;
    }

    // Bytes to Integer
    public final static int bytesToInt( byte b1, byte b2, byte b3, byte b4 )
    {
        // Masking with 0xFF stops sign extension, so byte -1 contributes 255 rather than -1.
        return ( ( b1 & 0xFF ) << 24 ) + ( ( b2 & 0xFF ) << 16 ) + ( ( b3 & 0xFF ) << 8 ) + ( b4 & 0xFF );
    }

    // Add a new record to an existing RMS. The RMS is not created if missing.
    // @return the record number (>=1) of the new entry. A value of -1 means failure.
    public final static int addRecord( String RMSName, byte[] data )
    {
        // Stays -1 when opening or adding throws, including when the store does not exist.
        int seq = -1;
        RecordStore record = null;

        try
        {
            // Open RMS
            record = RecordStore.openRecordStore( RMSName, false );

            // Add the new record
            seq = record.addRecord( data, 0, data.length );

            // Close store
            record.closeRecordStore();
        }
        catch( Exception e )
        {
            // Errors ignored; a store that opened is closed again
            closeStore( record );
        }

        return seq;
    }

    // Close a store that a failed call left open; one that never opened is skipped
    private final static void closeStore( RecordStore record )
    {
        try
        {
            if( record != null ) record.closeRecordStore();
        }
        catch( Exception e )
        {}
    }

    // Open resource
    public final static DataInputStream openResource( String resource )
    {
        try
        {
            // A missing resource makes getResourceAsStream return null, and wrapping null does not
            // throw here, so the failure shows only on the first read.
            return new DataInputStream( new Object().getClass().getResourceAsStream( resource ) );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    // Read bytes from RMS
    public final static byte[] readRecord( String RMSName, int pos )
    {
        // Any failure, including a missing store or record id, returns the one-byte array {-1}
        // instead of null.
        RecordStore record = null;
        try
        {
            System.out.println( 0 );

            // Open RMS store
            record = RecordStore.openRecordStore( RMSName, false );

            // Retrieve record
            byte[] data = new byte[ record.getRecordSize( pos ) ];
            // RMS record ids start at 1, so pos must be an id handed out by addRecord.
            record.getRecord( pos, data, 0 );

            // Close RMS
            record.closeRecordStore();

            // Data loaded
            return data;
        }
        catch( Exception e )
        {
            // A store that opened is closed again
            closeStore( record );
            // Failed
            return new byte[]{ -1 };
        }
    }

    // Check if storage exists
    public final static boolean storeExists( String RMSName )
    {
        // Opens without creating; a missing store throws and yields false.
        try
        {
            // Open RMS store
            RecordStore.openRecordStore( RMSName, false ).closeRecordStore();
            return true;
        }
        catch( Exception e )
        {}

        return false;
    }

    // Create store
    public final static boolean createStore( String RMSName )
    {
        // Passing true creates the store if absent and also succeeds when it already exists.
        try
        {
            // Create store
            RecordStore.openRecordStore( RMSName, true ).closeRecordStore();
            return true;
        }
        catch( Exception e )
        {}

        return false;
    }

    // Write bytes to RMS
    public final static boolean writeRecord( String RMSName, int pos, byte[] data )
    {
        // setRecord replaces the whole record; both store and record id must already exist,
        // otherwise false.
        RecordStore record = null;
        try
        {
            // Open RMS store
            record = RecordStore.openRecordStore( RMSName, false );

            // Save data
            record.setRecord( pos, data, 0, data.length );

            // Close store
            record.closeRecordStore();

            return true;
        }
        catch( Exception e )
        {
            // A store that opened is closed again
            closeStore( record );
            return false;
        }
    }
}
