package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;

/** Starts the game to its main menu in the emulator for each test, with fresh saves. */
public abstract class GameTest {
    /**
     * Negative codes are the emulator's game and soft keys. Positive codes are the characters of
     * the number keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_A = -6, SOFT_B = -7;
    /** Keys of the cheat code: # 2 0 0, then the digit of a flag. */
    static final int HASH = 35, ZERO = 48, TWO = 50, THREE = 51, SEVEN = 55;
    static final String CS = "unnamed.ControlState", RACE = "unnamed.Race", DATA = "unnamed.GameData",
            SCREEN = "unnamed.GameScreen", LOGIC = "unnamed.GameLogic";

    File saves;
    Emulator e;

    @Before
    public void start() throws Exception {
        // A new folder per test, so no save carries over from another test.
        saves = Files.createTempDirectory("saves").toFile();
        e = startToMenu(saves);
    }

    @After
    public void stop() {
        e.stop();
    }

    Emulator startToMenu(File saves) throws Exception {
        Emulator e = Emulator.start(saves);
        // A stage above 4 means loading has finished. Loading is allowed up to 20 s.
        Emulator.waitFor(() -> (Integer) value(e, LOGIC, "initStage") > 4, 20000);
        return e;
    }

    static Object value(Emulator e, String cls, String field) {
        try {
            return e.get(cls, field);
        } catch (Exception x) {
            throw new AssertionError(x);
        }
    }

    /** Presses keys, each followed by three frames of the game loop, so that the game has acted. */
    void key(int... codes) {
        for (int code : codes) {
            // Read before the press, so the three frames are counted from the press.
            int frame = (Integer) value(e, SCREEN, "frameCount");
            e.press(code);
            Emulator.waitFor(() -> (Integer) value(e, SCREEN, "frameCount") >= frame + 3, 5000);
        }
    }

    void waitFor(String cls, String field, int expected) {
        Emulator.waitFor(() -> ((Number) value(e, cls, field)).intValue() == expected, 10000);
    }

    void waitForKart(String field, int expected) {
        Emulator.waitFor(() -> {
            try {
                return kartInt(field) == expected;
            } catch (Exception x) {
                throw new AssertionError(x);
            }
        }, 10000);
    }

    int get(String cls, String field) throws Exception {
        return ((Number) e.get(cls, field)).intValue();
    }

    int cursor(int panel) throws Exception {
        // One cursor byte per panel, indexed by panel number.
        return ((byte[]) e.get(CS, "slotIndices"))[panel];
    }

    Object text(int id) throws Exception {
        return e.call(DATA, "getText", id);
    }

    Object kart(int index) throws Exception {
        return ((Object[]) e.get(RACE, "entities"))[index];
    }

    int kartInt(String field) throws Exception {
        return ((Number) Emulator.field(kart(0), field)).intValue();
    }

    /** Main menu -> events -> group 214 -> zone 0 -> Race. */
    void raceZoneZero() {
        // Each FIRE also waits three frames, so every panel has opened before the next key.
        key(FIRE, FIRE, FIRE, FIRE);
    }

    /** Dismisses the title, then holds the throttle until the kart has stopped. */
    void driveToTheFinish() throws Exception {
        key(FIRE);
        Emulator.sleep(300); // a press too soon after the last release is taken as a repeat
        // Held with down rather than pressed, so the throttle stays on until the kart stops.
        e.down(FIRE);
        Emulator.waitFor(() -> {
            try {
                return (Boolean) Emulator.field(kart(0), "stopped");
            } catch (Exception x) {
                throw new AssertionError(x);
            }
        }, 10000);
        e.up(FIRE);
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
}
