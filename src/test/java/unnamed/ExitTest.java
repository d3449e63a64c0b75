package unnamed;

import org.junit.Test;

/**
 * Exit: the game ends itself. A MIDlet that did so upsets the next start in the same emulator,
 * so this class runs alone (surefire forks a JVM per class).
 */
public class ExitTest extends GameTest {

    @Test
    public void theExitRowEndsTheGame() throws Exception {
        // UP from row 0 wraps to the last row of the main menu, which is Exit.
        key(UP);
        e.press(FIRE);
        // Completes only when the host has heard notifyDestroyed.
        Emulator.waitFor(() -> e.ended, 5000);
    }
}
