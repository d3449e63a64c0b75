package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The race jobs: started from the zone info, driven by GameLogic.tick with keys, to the result panels. */
public class RaceTest extends GameTest {

    /**
     * A score counts 60 ms steps; 1234 gives 74040 ms, shown as "01:14.04" (minutes, seconds,
     * hundredths).
     */
    static String time(int score) {
        int ms = score * 60;
        return String.format("%02d:%02d.%02d", ms / 60000, ms % 60000 / 1000, ms % 1000 / 10);
    }

    @Test
    public void theRaceRowStartsARaceThatWaitsForTheTitleKey() throws Exception {
        raceZoneZero();
        assertEquals(1, get(LOGIC, "displayMode"));
        assertEquals(-1, get(CS, "panel"));
        assertEquals(0, get(RACE, "selectedIndex"));
        // The race mode is the value DATA.getPixel gives for table 570 with these arguments.
        assertEquals(e.call(DATA, "getPixel", 570, 0, 1), e.get(RACE, "raceMode"));
        assertTrue((Boolean) e.get(RACE, "recording"));
        assertTrue((Boolean) e.get(RACE, "saveAfterEnd"));
        assertNull(e.get(RACE, "lastRecording"));
        assertTrue((Boolean) e.get(SCREEN, "hideMenus"));
        // keys other than fire do nothing while the title shows
        int x = kartInt("midX");
        key(LEFT, RIGHT, DOWN);
        assertTrue((Boolean) e.get(RACE, "titleActive"));
        assertEquals(0, kartInt("score"));
        key(FIRE);
        assertEquals(false, e.get(RACE, "titleActive"));
        // The pause lets the title close before fire is held; 500 ms of driving must then carry
        // the kart to the right.
        Emulator.sleep(300);
        e.down(FIRE);
        Emulator.sleep(500);
        assertTrue("the kart moved", kartInt("midX") > x);
        // leaning back too long flips the kart: it crashes (state 9), then respawns
        e.down(LEFT);
        waitForKart("state", 9);
        e.up(LEFT);
        e.up(FIRE);
        // as a half spin leaves it, facing back: it still respawns where it crashed
        kart(0).getClass().getField("direction").setInt(kart(0), -1);
        waitForKart("state", 0);
        // The kart must be back within 4096 units of its lane position.
        assertEquals(kartInt("lanePosition"), kartInt("midX"), 4096);
        // clock mode 4 counts the score up, and the HUD shows it
        assertTrue(kartInt("score") > 0);
        int[] digits = (int[]) e.get(RACE, "hudDigits");
        // At least one of HUD digits 2 to 5 must be nonzero once the clock has counted up.
        assertTrue(digits[2] + digits[3] + digits[4] + digits[5] > 0);
        assertTrue(kartInt("countdown") <= 0);
    }

    @Test
    public void aCrashedRidersBoneFramesKeepUnitAxesAtRightAngles() throws Exception {
        raceZoneZero();
        key(FIRE);
        Emulator.sleep(300);
        e.down(FIRE);
        e.down(LEFT);
        waitForKart("state", 9);
        e.up(LEFT);
        e.up(FIRE);
        Emulator.sleep(500); // the ragdoll takes some steps
        // Pausing freezes the ragdoll, so the frames are read while nothing moves; panel 4 is the
        // pause menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor(CS, "panel", 4);
        assertEquals(9, kartInt("state"));
        Object skeleton = ((Object[]) e.get("unnamed.ModelPool", "skeletons"))[0];
        for (Object frame : (Object[]) Emulator.field(skeleton, "boneFrames")) {
            double[][] axes = { vector(Emulator.field(frame, "xAxis")), vector(Emulator.field(frame, "yAxis")),
                    vector(Emulator.field(frame, "zAxis")) };
            for (int i = 0; i < 3; i++)
                for (int j = i; j < 3; j++)
                    assertEquals(i + "." + j, i == j ? 1024 * 1024 : 0, dot(axes[i], axes[j]), 1024 * 48);
        }
    }

    static double[] vector(Object vec3) throws Exception {
        return new double[] { (Integer) Emulator.field(vec3, "x"), (Integer) Emulator.field(vec3, "y"),
                (Integer) Emulator.field(vec3, "z") };
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    @Test
    public void aBurstOfParticlesIsSpreadEvenlyRoundACircle() throws Exception {
        Object particles = e.get("unnamed.Collider", "particles");
        // The cursor is where the next particle goes; the buffer is a ring of 64, hence the wrap
        // below.
        int first = (Integer) Emulator.field(particles, "cursor");
        java.lang.reflect.Method emit = particles.getClass().getMethod("emit", int.class, int.class, int.class,
                int.class, int.class, int.class, int.class);
        emit.invoke(particles, 1, 1000, 1000, 0, 0, 0, 0); // kind 1 emits 4, standing still
        Object[] positions = (Object[]) Emulator.field(particles, "positions");
        Object[] prevPositions = (Object[]) Emulator.field(particles, "prevPositions");
        // angles 0, 256, 512 and 768 of 1024 send them along +x, +z, -x and -z; steps only damp
        int[][] signs = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
        for (int i = 0; i < 4; i++) {
            double[] at = vector(positions[(first + i) % 64]), before = vector(prevPositions[(first + i) % 64]);
            // Only the sign of each step is checked, because damping changes its size.
            assertEquals("x of " + i, signs[i][0], (int) Math.signum(at[0] - before[0]));
            assertEquals("z of " + i, signs[i][1], (int) Math.signum(at[2] - before[2]));
        }
    }

    @Test
    public void theFinishLineEndsAPassedRaceWithRankBestResultAndReward() throws Exception {
        raceZoneZero();
        driveToTheFinish();
        // the pass panel 17, then at once the reward panel over it
        waitFor(CS, "panel", 18);
        int score = kartInt("score");
        assertEquals(2, e.call(DATA, "getPixel", 574, 0, 3));
        assertEquals(text(266), text(296));
        assertEquals(time(score), text(298));
        // lower is better in zone 0: 120, 100 and 90 steps give ranks 3, 2 and 1
        int rank = score <= 90 ? 1 : score <= 100 ? 2 : 3;
        assertEquals(rank, get(RACE, "lastRank"));
        // Rank texts sit just below 165: rank 1 is text 164 and rank 3 is text 162.
        assertEquals(text(165 - rank), text(299));
        // The reward item is 15 - 2 * rank: 13, 11 or 9.
        assertTrue((Boolean) e.call(CS, "hasItem", 15 - 2 * rank, 0));
        int[][] table = (int[][]) e.get(CS, "table");
        // Zone 0's best result is kept in row 0, column 0 of the table.
        assertEquals(score, table[0][0]);
        // passing zone 0 opens zone 1 (table 571 row 0)
        assertTrue((Boolean) e.call(CS, "hasItem", 15, 1));
        // a pause asked for as the race ended does not cover the results
        e.set(LOGIC, "pauseRequested", true);
        Emulator.sleep(300);
        assertEquals(18, get(CS, "panel"));
        key(FIRE);
        assertEquals(17, get(CS, "panel"));
        key(FIRE);
        assertEquals(12, get(CS, "panel"));
        assertEquals("the cursor is preset on Next zone", 1, cursor(12));
        key(FIRE);
        assertEquals(2, get(CS, "panel"));
        // Next zone moves the zone info on to slot 1.
        assertEquals(1, get(RACE, "selectedSlot"));
    }

    @Test
    public void theClockEndsACountdownRoundAndAFailLeadsToRetry() throws Exception {
        key(HASH, TWO, ZERO, ZERO, TWO); // the cheat # 2 0 0 2 opens all zones; each 2 moves the cursor up
        // Two downs and the fires lead to zone 2, a countdown round that starts at a score of
        // 1500.
        key(DOWN, DOWN, FIRE, DOWN, FIRE, FIRE, FIRE);
        assertEquals(2, get(RACE, "selectedIndex"));
        assertEquals(1500, kartInt("score"));
        key(FIRE);
        // clock mode 5 counts down from 570 col 6 and stops at 0
        kart(0).getClass().getField("score").setInt(kart(0), 20);
        waitFor(CS, "panel", 16);
        assertEquals(0, kartInt("score"));
        assertEquals(text(267), text(296));
        assertEquals("the rank 3 threshold is the target", "100", text(297));
        key(FIRE);
        assertEquals(12, get(CS, "panel"));
        assertEquals("the cursor is preset on Retry", 0, cursor(12));
        key(FIRE);
        assertEquals(1, get(LOGIC, "displayMode"));
        // Retry starts the round again with the full 1500.
        assertEquals(1500, kartInt("score"));
    }

    @Test
    public void pauseShowsTheRaceMenuAndTheRaceGoesOnWhenResumed() throws Exception {
        raceZoneZero();
        key(FIRE);
        e.down(RIGHT);
        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor(CS, "panel", 4);
        assertEquals(1, get(LOGIC, "displayMode"));
        // RIGHT is still held, so the zero shows that pausing clears the key bits.
        assertEquals("keys are reset", 0, get(SCREEN, "keyBits"));
        // The frame counter shows whether the race is stepping.
        int steps = get(RACE, "frameCounter");
        Emulator.sleep(300);
        assertEquals("the race is frozen", steps, get(RACE, "frameCounter"));
        key(FIRE);
        assertEquals(-1, get(CS, "panel"));
        Emulator.sleep(300);
        assertTrue(get(RACE, "frameCounter") > steps);
        // a soft key pauses too; Restart starts the round again
        key(SOFT_A);
        assertEquals(4, get(CS, "panel"));
        // Restart is the second row of the pause menu.
        key(DOWN, FIRE);
        assertEquals(-1, get(CS, "panel"));
        assertTrue((Boolean) e.get(RACE, "titleActive"));
        // Quit leaves the race for the zone info
        key(SOFT_B, DOWN, DOWN, FIRE);
        assertEquals(2, get(CS, "panel"));
        assertEquals(2, get(LOGIC, "displayMode"));
    }
}
