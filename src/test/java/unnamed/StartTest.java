package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The start job: GameMidlet starts GameScreen's loop, whose GameLogic stages load and show the menu. */
public class StartTest {

    static Emulator startToMenu(File saves) throws Exception {
        Emulator e = Emulator.start(saves);
        Emulator.waitFor(() -> {
            try {
                return (Integer) e.get("unnamed.GameLogic", "initStage") > 4;
            } catch (Exception x) {
                throw new AssertionError(x);
            }
        }, 20000);
        return e;
    }

    /** Pixels of exactly the given colour (RGB) in the rectangle. */
    static int pixels(BufferedImage image, int rgb, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
                    n++;
        return n;
    }

    @Test
    public void startLoadsAndShowsTheMainMenu() throws Exception {
        Emulator e = startToMenu(Files.createTempDirectory("saves").toFile());
        try {
            assertEquals(0, e.get("unnamed.ControlState", "panel"));
            assertEquals(1, e.get("unnamed.ControlState", "enabled"));
            assertEquals("Select", e.call("unnamed.GameData", "getText", 118));
            Thread.sleep(300);
            BufferedImage screen = e.screen();
            assertTrue("title", pixels(screen, 0xFFFFFF, 40, 0, 136, 16) > 8);
            assertTrue("highlighted first row", pixels(screen, 0xEEA000, 0, 20, 80, 36) > 8);
            assertTrue("second row", pixels(screen, 0xFFFFFF, 0, 36, 80, 52) > 8);
            assertTrue("soft key Select", pixels(screen, 0xFFFFFF, 0, 206, 60, 220) > 8);
            assertEquals("no Back key on the main menu", 0, pixels(screen, 0xFFFFFF, 120, 206, 176, 220));
        } finally {
            e.stop();
        }
    }

    @Test
    public void resourcesLoadWithTheTypesGameDataReads() throws Exception {
        Emulator e = startToMenu(Files.createTempDirectory("saves").toFile());
        try {
            String data = "unnamed.GameData";
            assertEquals(0, e.call(data, "getType", 0));
            assertEquals(4, e.call(data, "getType", 1));
            // the menu block fills ControlState and stores nothing in its slot
            assertEquals(7, e.call(data, "getType", 3));
            assertFalse((Boolean) e.call(data, "isLoaded", 3));
            assertEquals(27, ((byte[][]) e.get("unnamed.ControlState", "controlRows")).length);
            assertEquals(1, e.call(data, "getType", 4));
            assertEquals(16 * 10, e.call(data, "getWidth", 4));
            assertEquals(2, e.call(data, "getType", 578));
            assertEquals(47, e.call(data, "getHeight", 570));
            // every loading step was counted: the resources, then one per mesh row of 320
            int meshes = (Integer) e.call(data, "getHeight", 320);
            assertEquals(586 + 119, e.get("unnamed.ControlState", "controlSlots"));
            assertEquals(586 + meshes - 1, e.get("unnamed.ControlState", "loadStep"));
        } finally {
            e.stop();
        }
    }
}
