package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Writes progress to the record stores over the MIDlet's life.
 */
public final class SaveManager
{
    static final int MBOOSTER_MAX_INSTANCES = 0;

    public SaveManager( MIDlet midlet )
    {
    }

    /** Writes a state record that was queued while the game could not save, then drops it. */
    public static void store( MIDlet midlet, byte[] record )
    {
        // The record is put in place first, then written to its store.
        GameData.storeRecord( 0, record );
        GameData.saveRecord( 0 );
        // Cleared so the same queue is not written twice.
        GameData.pendingRecord = null;
    }

    /** Writes every record that changed since it was last saved. */
    public void close()
    {
        // The records are null until sysTask.init has run.
        if( GameData.records == null )
            return;
        for( int i = 0; i < GameData.records.length; i++ )
            GameData.saveRecord( i );
    }
}
