package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Data-driven menu panels, the settings and progress store, loading progress and the cheat hooks.
 * Panel n and list n are the same: panelHeaders[n] is its header (title text, menu mode, parent
 * panel, soft keys A and B) and panelRows[n] its rows (text, kind, value, condition); setSlot
 * appends rows at run time.
 */
public final class ControlState
{
    static final int MBOOSTER_MAX_INSTANCES = 0;

    // Row kinds. Race writes 3 (back), 35 (legend entry) and 44 (zone).
    static final int OPEN = 1;
    static final int TEXT = 2;
    static final int BACK = 3;
    static final int RACE = 4;
    static final int NEXT = 6;
    static final int REPLAY = 7;
    static final int ZONES = 8;
    static final int RESUME = 9;
    static final int RESTART = 10;
    static final int QUIT = 11;
    static final int EXIT = 12;
    static final int TOGGLE = 13;
    static final int LANGUAGE = 14;
    static final int CHOOSE = 15;

    /**
     * These are panel ids.
     */
    static final int ZONE_INFO = 2;
    static final int PAUSE = 4;

    /** Text colours of the font sheets in table 9. */
    private static final int WHITE = -1;
    /**
     * As opaque ARGB: WHITE is 0xFFFFFFFF, GREY 0xFF909090 and ORANGE 0xFFEEA000.
     */
    private static final int GREY = -7303024;
    private static final int ORANGE = -1138688;

    /** Non-zero once the game has started; the cheat keys are read only then. */
    public static int enabled;

    /** Loading steps in all, and the step reached. */
    public static int loadSteps;
    static int loadStep;

    public static byte[] defaultStates;
    public static byte[][] controlPairs;
    public static byte[][] panelHeaders;
    public static byte[][][] panelRows;

    /** Panel on screen, or -1 while racing. */
    static int panel = -1;

    /** Title band height and the menu mode of the panel on screen (0: no backdrop). */
    public static int headerHeight;
    public static int menuMode;

    /** Cursor row of each list, kept across panel changes. */
    public static byte[] slotIndices;
    public static int[] actionCounts;

    private static int[][][] slots;
    private static int[] counts;

    /**
     * States 0 language, 1 soft-key swap, 2 screen orientation, 5 control mode, 6 ghost shown,
     * 18 vehicle, 19 rider; item groups are bits: 9, 11, 13 ranks 3, 2, 1 and 15 open zones (two
     * ints each), 17 rewards taken, 20 riders.
     */
    static int[] states;

    /** Best result and a filled flag per zone, and the ghost recorded with it. */
    public static int[][] table;
    public static byte[][][] storedRecordings;

    public static int boundZone;
    public static int boundResult;
    public static int boundDirection;
    public static byte[] boundGhost;

    /** Panel that a setAction shows on the next tick, or -1. */
    private static int action = -1;
    private static boolean refresh;
    private static boolean snap;

    public static void setLoadStep( int step )
    {
        loadStep = step;
        // The repaint makes each loading step visible as it is reached.
        GameScreen.refresh();
    }

    /** One loading step per mesh, numbered on from the resources. */
    public static void loadSound( int step )
    {
        setLoadStep( step );
    }

    /** No sound ships with the game. */
    public static void playSound( int id )
    {
    }

    /** Nothing is pending without sound. */
    public static void clearPending( int mask )
    {
    }

    public static void initControls()
    {
        int n = panelHeaders == null ? 0 : panelHeaders.length;
        slots = new int[n][][];
        counts = new int[n];
        slotIndices = new byte[n];
        actionCounts = new int[n];
        for( int p = 0; p < n; p++ )
        {
            byte[][] rows = panelRows[p];
            slots[p] = new int[rows.length][];
            for( int i = 0; i < rows.length; i++ )
            {
                byte[] row = rows[i];
                // Row layout: u16 label at 0, kind at 2, value from bytes 3 and 4, condition at 5.
                // Byte 3 stays signed, so 0x01 0x2C gives 300 and a high byte of 0x80 or more
                // gives a negative value.
                setSlot( p, GameData.readBigEndianShort( row, 0 ), row[2], row[3] << 8 | row[4] & 255, row[5] );
            }
        }
        // defaultStates fills the first states. Bytes are sign-extended, so 0xFF gives -1.
        states = new int[21];
        for( int i = 0; defaultStates != null && i < defaultStates.length; i++ )
            states[i] = defaultStates[i];
        table = new int[47][2];
        storedRecordings = new byte[47][1][];
    }

    public static int getState( int id )
    {
        return states[id];
    }

    public static boolean hasItem( int group, int value )
    {
        // Group bits run across ints: value 37 in group 9 is bit 5 of states[10].
        return ( states[group + ( value >> 5 )] & 1 << ( value & 31 ) ) != 0;
    }

    public static void addItem( int group, int value )
    {
        states[group + ( value >> 5 )] |= 1 << ( value & 31 );
    }

    public static boolean isReady( int condition, int value )
    {
        return Race.isAvailable( condition, value );
    }

    public static boolean canSet( int list, int index )
    {
        // Slot fields are [0] label, [1] kind, [2] value and [3] condition.
        return Race.isAvailable( slots[list][index][3], slots[list][index][2] );
    }

    public static void setSlot( int list, int label, int kind, int value, int condition )
    {
        int[][] rows = slots[list];
        // Growing to 2n+1 lets a list created with no rows take its first one.
        if( counts[list] == rows.length )
        {
            slots[list] = new int[rows.length * 2 + 1][];
            System.arraycopy( rows, 0, slots[list], 0, counts[list] );
        }
        slots[list][counts[list]++] = new int[] { label, kind, value, condition };
    }

    /** Drops the rows added after the first count. */
    public static void resetSlots( int list, int count )
    {
        // The count only shrinks. A larger count leaves the list unchanged.
        if( counts[list] > count )
            counts[list] = count;
    }

    public static int countSlots( int list )
    {
        return counts[list];
    }

    public static int getSlotValue( int list, int index )
    {
        return index < 0 ? -1 : slots[list][index][2];
    }

    public static int getSlotKind( int list, int index )
    {
        return slots[list][index][1];
    }

    /** Sets the row's label text. */
    public static void setSlotValue( int list, int index, int label )
    {
        slots[list][index][0] = label;
    }

    /** Row whose label is the text, or -1. */
    public static int findSlot( int list, int label )
    {
        for( int i = 0; i < counts[list]; i++ )
        {
            if( slots[list][i][0] == label )
                return i;
        }
        return -1;
    }

    /** Label of a row; a row whose condition fails shows text 115. */
    static String label( int list, int index )
    {
        // Text 115 stands in for the label of a row whose condition fails. A missing text shows as
        // "".
        String text = GameData.getText( canSet( list, index ) ? slots[list][index][0] : 115 );
        return text == null ? "" : text;
    }

    public static void setAction( int kind, int target )
    {
        // The kind argument is ignored, and only the target panel is queued.
        action = target;
    }

    /** Nothing queued in the menus acts once a race has started. */
    public static void flush()
    {
        action = -1;
        GameScreen.resetKeys();
    }

    public static int getFooterY()
    {
        return GameScreen.getBottomRowY() - 4;
    }

    /**
     * Accepts a result that beats the zone's best in the given direction (1 higher is better, -1
     * lower), or any result when the zone has none. Returns the zone, or -1.
     */
    public static int bindSlot( int zone, int value, int direction )
    {
        if( table[zone][1] == 0 || value * direction > table[zone][0] * direction )
            return zone;
        return -1;
    }

    /**
     * A fresh panel (again false) runs its entry work: the chooser portraits slide in, and a passed
     * race stores its best result and ghost and offers the zone's reward.
     */
    public static void showPanel( int id, boolean again )
    {
        panel = id;
        byte[] header = panelHeaders[id];
        menuMode = header[2];
        GameScreen.setSoftKeys( header[4], header[5] );
        // The pause panel keeps the race's display mode and held keys.
        if( id != PAUSE && GameLogic.displayMode != 2 )
        {
            // Keys still held from the race do not act on the panels after it.
            GameScreen.resetKeys();
            GameLogic.displayMode = 2;
        }
        // Only a fresh panel slides the portraits in. paint clears snap after its first draw.
        snap = !again;
        if( id == 3 )
            Race.refreshLists( 3, 576, 0, states[19] );
        if( id == 5 )
            Race.refreshLists( 5, 563, 0, states[18] );
        // Re-showing the results panel with again true stores nothing a second time.
        if( id == 17 && !again )
        {
            if( Race.newBest )
            {
                table[boundZone][0] = boundResult;
                table[boundZone][1] = 1;
                if( boundGhost != null )
                    storedRecordings[boundZone][0] = boundGhost;
            }
            if( Race.selectedIndex < GameData.getHeight( 571 ) )
                Race.tryUnlock( Race.selectedIndex );
            save();
        }
        ScreenLayout.update();
    }

    /** Cheat slot with a choice in column 2 or 3 of table 61: applies that row of table 571. */
    public static void unlock( int choice, int slot )
    {
        Race.tryUnlock( choice );
    }

    /** Re-reads the panel on the next tick, since a cheat may have changed its conditions. */
    public static void reset()
    {
        refresh = true;
    }

    /** One menu tick: pending actions, then the keys of the panel on screen. */
    static void update()
    {
        // The refresh runs before the pending action, so the action's panel ends up on screen.
        if( refresh )
        {
            refresh = false;
            showPanel( panel, true );
        }
        if( action >= 0 )
        {
            showPanel( action, true );
            action = -1;
        }
        int p = panel;
        // Stepping by 0 moves a cursor resting on a text row to the next selectable row.
        int i = step( p, slotIndices[p], 0 );
        if( GameScreen.consumeKey( 129 ) )
            i = step( p, i, -1 );
        if( GameScreen.consumeKey( 8196 ) )
            i = step( p, i, 1 );
        // The cursor is kept in a byte, so row indices above 127 do not survive.
        slotIndices[p] = (byte) i;
        // An empty panel passes -1, which getSlotValue turns into -1.
        int value = getSlotValue( p, counts[p] > 0 ? i : -1 );
        if( p == 3 && value >= 0 )
            Race.shownRider = value;
        if( p == 5 && value >= 0 )
            Race.shownVehicle = value;
        int direction = GameScreen.consumeMenuPress() ? -1 : GameScreen.consumeBackPress() ? 1 : 0;
        if( direction != 0 && Race.isChooserPanel( p ) )
            Race.switchChooser( p, direction );
        int soft = GameScreen.softKeyBits;
        // The soft-key bits are cleared once read, so one press acts only once.
        GameScreen.softKeyBits &= ~0x60000;
        if( GameScreen.consumeKey( 1040 ) || ( soft & 0x20000 ) != 0 )
            act( p, i );
        else if( ( soft & 0x40000 ) != 0 && panelHeaders[p][5] >= 0 )
            act( p, counts[p] - 1 );
    }

    /** Moves the cursor by one row (or none), wrapping and passing over text rows. */
    private static int step( int list, int index, int direction )
    {
        int n = counts[list];
        if( index < 0 || index >= n )
            index = 0;
        // If every row is text, the loop gives up after n tries. With no rows it returns 0.
        for( int k = 0; k < n; k++ )
        {
            if( direction != 0 || k > 0 )
                index = ( index + ( direction == 0 ? 1 : direction ) + n ) % n;
            if( slots[list][index][1] != TEXT )
                break;
        }
        return index;
    }

    private static void act( int list, int index )
    {
        if( index < 0 || index >= counts[list] || !canSet( list, index ) )
            return;
        int kind = slots[list][index][1];
        int value = slots[list][index][2];
        switch( kind )
        {
            case OPEN:
                showPanel( value, false );
                break;
            case BACK:
                showPanel( panelHeaders[list][3], true );
                break;
            case 44:
            case NEXT:
            case QUIT:
                Race.loadZoneInfo( kind == 44 ? value : kind == NEXT ? Race.findNextAvailable( Race.selectedIndex ) : Race.selectedIndex );
                showPanel( ZONE_INFO, false );
                break;
            case ZONES:
                showPanel( Race.zoneGroupPanel( Race.selectedSlot ), false );
                break;
            case RACE:
            case REPLAY:
                startRace( kind == REPLAY );
                break;
            case RESUME:
                panel = -1;
                GameScreen.resetKeys();
                break;
            case RESTART:
                panel = -1;
                Race.startRound( false );
                break;
            case EXIT:
                sysTask.saveManager.close();
                sysTask.shutdown();
                break;
            case TOGGLE:
                // The toggle turns any non-zero state into 0 and 0 into 1.
                states[value] = states[value] == 0 ? 1 : 0;
                apply();
                save();
                break;
            case LANGUAGE:
                states[0] = value;
                apply();
                save();
                break;
            case CHOOSE:
                // Panel 3 chooses the rider (state 19), and any other panel the vehicle (state
                // 18). The panel then returns to its parent.
                states[list == 3 ? 19 : 18] = value;
                apply();
                save();
                showPanel( panelHeaders[list][3], true );
                break;
        }
    }

    private static void startRace( boolean replay )
    {
        Race.selectedIndex = Race.selectedSlot;
        Race.raceMode = GameData.getPixel( 570, Race.selectedIndex, 1 );
        Race.replaying = replay;
        // A replay neither records, shows the ghost nor saves. A fresh race also drops the last
        // recording.
        Race.ghostEnabled = Race.recording = Race.saveAfterEnd = !replay;
        if( !replay )
            Race.lastRecording = null;
        panel = -1;
        GameLogic.displayMode = 1;
        // The layout changes to race mode before the level is loaded.
        GameLogic.relayoutForMode();
        Race.scene.loadLevel( Race.selectedIndex );
        Race.startRound( true );
    }

    /** Hands the settings to the parts that read them. */
    static void apply()
    {
        GameData.selectLanguage( states[0] );
        GameScreen.swapSoftKeys = states[1] != 0;
        Race.vehicle = states[18];
        Race.rider = states[19];
        Race.updateGhostShown();
        // The screen is laid out again only when the orientation changed.
        if( GameScreen.orientation != states[2] )
        {
            GameScreen.orientation = states[2];
            GameScreen.applySize( GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight() );
        }
        if( panel >= 0 )
            GameScreen.setSoftKeys( panelHeaders[panel][4], panelHeaders[panel][5] );
        ScreenLayout.update();
    }

    /** Reads the saved states, best results and ghosts, then applies the settings. */
    static void load()
    {
        int[] saved = GameData.loadIntRecord( 0 );
        // A saved record replaces all the states, with the length it was stored with.
        if( saved != null )
            states = saved;
        byte[] data = GameData.loadRecord( 1, false );
        if( data != null )
        {
            DataInputStream in = GameData.toDataStream( data );
            try
            {
                // Per zone: int best, byte filled flag, int ghost length (-1 for none), then the
                // ghost bytes. save writes the same layout.
                for( int zone = 0; zone < 47; zone++ )
                {
                    table[zone][0] = in.readInt();
                    table[zone][1] = in.readByte();
                    int length = in.readInt();
                    // A length of -1 leaves the zone's ghost as it was. A short or damaged record
                    // keeps the zones read before the failure.
                    if( length >= 0 )
                        in.readFully( storedRecordings[zone][0] = new byte[length] );
                }
            }
            catch( Exception e )
            {
            }
            GameData.closeQuietly( in );
        }
        apply();
    }

    /** Stores the states, best results and ghosts and writes what changed. */
    static void save()
    {
        GameData.storeInts( 0, states );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        try
        {
            for( int zone = 0; zone < 47; zone++ )
            {
                byte[] ghost = storedRecordings[zone][0];
                out.writeInt( table[zone][0] );
                out.writeByte( table[zone][1] );
                out.writeInt( ghost == null ? -1 : ghost.length );
                if( ghost != null )
                    out.write( ghost );
            }
        }
        catch( Exception e )
        {
        }
        GameData.storeRecord( 1, bytes.toByteArray() );
        sysTask.saveManager.close();
    }

    /** Backdrop, title and rows of the panel on screen, with the panel's own pictures. */
    static void paint( Graphics g )
    {
        int p = panel;
        if( p == ZONE_INFO )
            Race.scene.paintFrame( g, Race.selectedSlot );
        Race.paintBackdrop( g, p );
        if( p == 3 || p == 5 )
        {
            Race.paintPortraits( g, p == 5, snap );
            snap = false;
        }
        int width = GameScreen.getScreenWidth();
        String title = GameData.getText( GameData.readBigEndianShort( panelHeaders[p], 0 ) );
        if( title != null )
            GameScreen.drawText( g, GameScreen.boldMediumFont, WHITE, title, width >> 1, 3, 1 );
        int rowHeight = GlyphTable.height( GameScreen.smallFont ) + 3;
        int top = headerHeight + 4;
        int bottom = getFooterY();
        int cursor = slotIndices[p];
        // The list scrolls so the cursor is the lowest row shown. With 12 pixel rows in 100
        // pixels, 8 fit, and cursor 10 shows rows 3 to 10.
        int first = Math.max( 0, cursor - ( bottom - top ) / rowHeight + 1 );
        for( int i = first, y = top; i < counts[p] && i < 24 && y + rowHeight <= bottom; i++, y += rowHeight )
        {
            int[] row = slots[p][i];
            // The cursor row is orange unless it is a text row. Rows whose condition fails are
            // grey.
            int colour = i == cursor && row[1] != TEXT ? ORANGE : !canSet( p, i ) ? GREY : WHITE;
            if( GameData.displayLines[i] != null )
                GameScreen.drawText( g, GameScreen.smallFont, colour, GameData.displayLines[i], 4, y, 0 );
            // A text row shows the text id in its value on the right. A toggle shows text 145 when
            // on and 146 when off.
            int right = row[1] == TEXT ? row[2] : row[1] == TOGGLE ? ( states[row[2]] != 0 ? 145 : 146 ) : -1;
            if( right >= 0 )
                Race.drawRightLabel( g, y, width - 4, right );
        }
        int model;
        // Panel 26 previews the model from column 2 of table 574 for the row under the cursor,
        // when that entry is not negative.
        if( p == 26 && getSlotValue( 26, cursor ) >= 0 && ( model = GameData.getPixel( 574, getSlotValue( 26, cursor ), 2 ) ) >= 0 )
        {
            Race.scene.renderOverlay( g, model );
            Race.scene.forceReload = true;
        }
    }
}
