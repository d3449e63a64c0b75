package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The start job: GameMidlet starts GameScreen's loop, whose GameLogic stages load and show the menu. */
public class StartTest extends GameTest {

    @Test
    public void startLoadsAndShowsTheMainMenu() throws Exception {
        assertEquals(0, e.get(CS, "panel"));
        assertEquals(1, e.get(CS, "enabled"));
        assertEquals("Select", text(118));
        Thread.sleep(300);
        BufferedImage screen = e.screen();
        // More than 8 matching pixels in a box counts as something drawn there.
        assertTrue("title", pixels(screen, 0xFFFFFF, 40, 0, 136, 16) > 8);
        assertTrue("highlighted first row", pixels(screen, 0xEEA000, 0, 20, 80, 36) > 8);
        assertTrue("second row", pixels(screen, 0xFFFFFF, 0, 36, 80, 52) > 8);
        assertTrue("soft key Select", pixels(screen, 0xFFFFFF, 0, 206, 60, 220) > 8);
        assertEquals("no Back key on the main menu", 0, pixels(screen, 0xFFFFFF, 120, 206, 176, 220));
        // the loading bar counted each resource, then each mesh of table 320, up to its end
        assertEquals(586 + (Integer) e.call(DATA, "getHeight", 320), get(CS, "loadSteps"));
        // The step index is zero-based, so it ends one below the total.
        assertEquals(get(CS, "loadSteps") - 1, get(CS, "loadStep"));
    }

    @Test
    public void aSavedLanguageThatTheTextFileLacksGetsItsFirst() throws Exception {
        ((int[]) e.get(CS, "states"))[0] = 2; // IT: text.lng holds EN and FR
        e.call(CS, "save");
        // Restarting from the same saves makes the stored language take effect.
        e.stop();
        e = startToMenu(saves);
        // Text 118 reads "Select" again, so the first language in the file was used.
        assertEquals("Select", text(118));
    }
}
