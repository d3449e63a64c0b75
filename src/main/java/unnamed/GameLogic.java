package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Top-level state machine: the start stages, menus against the race, one logic tick per loop, the
 * frame painting, the pause hook and the relayout after a size change.
 */
public final class GameLogic
{
    static final int MBOOSTER_MAX_INSTANCES = 0;

    /** Start stage: 0 to 4 while loading, 5 once the game runs. */
    public static int initStage;

    /** 0 while loading, 1 while a race is on screen, 2 in the menus. */
    public static int displayMode;

    /** Set by the pause hook; the next tick acts on it while no panel is shown. */
    private static boolean pauseRequested;

    /**
     * One start stage runs per call, and initStage moves on after it. From stage 5 on, each call
     * runs the game and returns before the increment, so initStage stays at 5.
     */
    public static void tick()
    {
        switch( initStage )
        {
            case 0:
                // Nothing is loaded in the first tick, so a first frame can be painted.
                break;
            case 1:
                GameData.loadResources();
                break;
            case 2:
                ControlState.load();
                break;
            case 3:
                GlyphTable.init();
                GameScreen.precomputeSprites();
                break;
            case 4:
                Race.initEntities();
                relayout();
                // Panel 0 is the main menu, where the menu tests begin.
                ControlState.showPanel( 0, false );
                ControlState.enabled = 1;
                break;
            default:
                // A pause opens only while no panel is shown. It comes from the pause hook or from
                // either soft-key bit in 0x60000.
                if( ControlState.panel < 0 && ( pauseRequested || ( GameScreen.softKeyBits & 0x60000 ) != 0 ) )
                {
                    GameScreen.resetKeys();
                    ControlState.showPanel( ControlState.PAUSE, false );
                }
                // Cleared on every tick, so a request made while a panel is up is dropped rather
                // than kept for later.
                pauseRequested = false;
                if( ControlState.panel >= 0 )
                {
                    ControlState.update();
                }
                else
                {
                    Race.updateRound();
                    Race.updateTimeDisplay( Race.entities[0] );
                }
                // Set on every tick, so it follows whether a panel is up.
                GameScreen.hideMenus = ControlState.panel < 0;
                return;
        }
        // Reached only from stages 0 to 4.
        initStage++;
    }

    public static void paint( Graphics g )
    {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        if( initStage <= 4 )
        {
            // Loading: primitives only, the fonts are not there yet.
            g.setColor( 0 );
            g.fillRect( 0, 0, width, height );
            g.setColor( 0xFFFFFF );
            // On a 176x220 screen the bar's outline is at (22, 110), 132 wide and 6 high.
            g.drawRect( width >> 3, height >> 1, width * 3 >> 2, 6 );
            // A loadSteps of 0 would divide by zero. The fill is 132 * loadStep / loadSteps wide,
            // so 66 px at step 3 of 6.
            if( ControlState.loadSteps > 0 )
                g.fillRect( width >> 3, height >> 1, ( width * 3 >> 2 ) * ControlState.loadStep / ControlState.loadSteps, 6 );
            return;
        }
        if( displayMode == 1 )
        {
            Kart kart = Race.entities[0];
            // The status text starts 8 px below the height of item 29.
            int y = 6 + GameData.getHeight( 29 ) + 2;
            Race.scene.renderScene( g, false );
            HudRenderer.paintHud( g );
            HudRenderer.paintGauge( g, kart );
            Race.paintRaceStatus( g, kart, y );
            Race.drawTallies( kart, 12, y + 2 * GlyphTable.height( GameScreen.smallFont ) + 6 );
            Race.paintMessages( g );
            if( Race.titleActive )
            {
                GameScreen.drawText( g, GameScreen.boldMediumFont, 16701443, GameData.getText( 86 ), width >> 1, height / 3, 1 );
                GameScreen.drawText( g, GameScreen.smallFont, 16701443, GameData.getText( 300 ), width >> 1, height / 3 + 16, 1 );
            }
        }
        // A panel is painted over the race frame, so the pause panel shows on top of the track.
        if( ControlState.panel >= 0 )
            ControlState.paint( g );
    }

    /**
     * The pause hook, called from pauseApp and hideNotify on a system thread: a race on screen
     * gets its pause panel on the next tick, and the states are queued to be written on resume.
     */
    public static void handleInput()
    {
        // A pause during loading is ignored.
        if( initStage <= 4 )
            return;
        // Only a race with no panel asks for the pause panel. The states are queued in every mode.
        if( displayMode == 1 && ControlState.panel < 0 )
            pauseRequested = true;
        // Record 0 holds the states. SaveManager.store writes the queued copy on resume and then
        // clears pendingRecord.
        GameData.storeInts( 0, ControlState.states );
        GameData.pendingRecord = GameData.records[0];
    }

    public static void relayout()
    {
        // The header is 6 px taller than the bold medium font.
        ControlState.headerHeight = GlyphTable.height( GameScreen.boldMediumFont ) + 6;
        // Menus draw 3D previews through the race renderer too.
        if( displayMode != 1 )
            relayoutForMode();
    }

    public static void relayoutForMode()
    {
        Race.refreshLayout();
    }
}
