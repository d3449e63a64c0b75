package unnamed;

/**
 * Keeps the labels of the panel on screen fitted to the screen width, in GameData.displayLines.
 */
public final class ScreenLayout
{
    static final int MBOOSTER_MAX_INSTANCES = 0;

    public static void update()
    {
        int panel = ControlState.panel;
        if( panel < 0 )
            return;
        // This leaves a 4 px margin on each side.
        int width = GameScreen.getScreenWidth() - 8;
        // At most 24 labels are fitted, one line of displayLines per slot index.
        for( int i = 0; i < ControlState.countSlots( panel ) && i < 24; i++ )
            GameData.truncateLine( ControlState.label( panel, i ), i, width, GameScreen.smallFont );
    }
}
