/*
 * Boots the game once and then follows the MIDlet lifecycle. The first startApp builds the canvas,
 * shows it, initialises sysTask and starts the GameScreen runnable on its own thread. Later
 * startApp calls skip all of that because instance is already set. Every startApp makes sure a
 * SaveManager exists and stores any pending record. destroyApp closes that manager before
 * sysTask.shutdown.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The main MIDlet
 */
public class GameMidlet extends MIDlet
{
    
    public static GameMidlet instance;
    
    static final int MBOOSTER_MAX_INSTANCES = 0;
    
    protected void startApp() throws MIDletStateChangeException
    {
        if( GameMidlet.instance == null )
        {
            GameMidlet.instance = this;
            GameCanvas c = new GameCanvas();
            GameScreen.canvas = c;
            Display.getDisplay( this ).setCurrent( c );
            sysTask.init();
            sysTask.instance = new sysTask();
            GameScreen engine = new GameScreen();
            Thread gameThread = new Thread( engine );
            gameThread.start();
        }

        if( sysTask.saveManager == null )
        {
            sysTask.saveManager = new SaveManager( this );
        }
        if( GameData.pendingRecord != null )
            SaveManager.store( this, GameData.pendingRecord );
    }
    
    protected void pauseApp()
    {
        GameScreen.processInput();
    }
    
    protected void destroyApp( boolean unconditional ) throws MIDletStateChangeException
    {
        sysTask.saveManager.close();
        
        sysTask.shutdown();
    }
}
