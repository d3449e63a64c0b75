package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        assertTrue("title", pixels(screen, 0xFFFFFF, 40, 0, 136, 16) > 8);
        assertTrue("highlighted first row", pixels(screen, 0xEEA000, 0, 20, 80, 36) > 8);
        assertTrue("second row", pixels(screen, 0xFFFFFF, 0, 36, 80, 52) > 8);
        assertTrue("soft key Select", pixels(screen, 0xFFFFFF, 0, 206, 60, 220) > 8);
        assertEquals("no Back key on the main menu", 0, pixels(screen, 0xFFFFFF, 120, 206, 176, 220));
    }

    @Test
    public void resourcesLoadWithTheTypesGameDataReads() throws Exception {
        assertEquals(0, e.call(DATA, "getType", 0));
        assertEquals(4, e.call(DATA, "getType", 1));
        // the menu block fills ControlState and stores nothing in its slot
        assertEquals(7, e.call(DATA, "getType", 3));
        assertFalse((Boolean) e.call(DATA, "isLoaded", 3));
        assertEquals(27, ((byte[][]) e.get(CS, "controlRows")).length);
        assertEquals(1, e.call(DATA, "getType", 4));
        assertEquals(16 * 10, e.call(DATA, "getWidth", 4));
        assertEquals(2, e.call(DATA, "getType", 578));
        assertEquals(47, e.call(DATA, "getHeight", 570));
        // every loading step was counted: the resources, then one per mesh row of 320
        int meshes = (Integer) e.call(DATA, "getHeight", 320);
        assertEquals(586 + 119, e.get(CS, "controlSlots"));
        assertEquals(586 + meshes - 1, e.get(CS, "loadStep"));
    }
}
