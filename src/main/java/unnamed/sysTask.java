package unnamed;

/**
 * Process lifecycle: the one-time setup before the game thread starts, the holder of the
 * SaveManager, and the end of the game loop.
 */
public final class sysTask
{
    static final int MBOOSTER_MAX_INSTANCES = 0;

    public static sysTask instance;

    public static SaveManager saveManager;

    /** Record stores: 0 holds the states, 1 the best results and ghosts. */
    public static void init()
    {
        // The indices matter: record 0 is written to "states" (states.rs), and record 1 to
        // "results".
        GameData.recordNames = new String[] { "states", "results" };
        GameData.records = new byte[2][];
    }

    /** Ends GameScreen.run, which then calls notifyDestroyed. */
    public static void shutdown()
    {
        // The loop stops only after its current pass.
        GameScreen.running = false;
    }
}
