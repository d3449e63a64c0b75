/*
 * Tests progress by driving the emulated game with keys and reading its statics by reflection on
 * the running copy. Passing zone 0 stores a best result and a ghost, and a new start from the same
 * save directory must read them back. Further tests cover pause and resume, the comparison of
 * results in bindSlot, the ghost and replay races, and the cheat code. Each test begins at the
 * main menu with an empty save directory from GameTest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Progress: saves across starts, unlocks and rewards, the ghost, the replay and the cheat code. */
public class ProgressTest extends GameTest {

    /**
     * Reflection returns the game's own array, one row per zone, so writes into it change the
     * running game's best results.
     */
    int[][] table() throws Exception {
        return (int[][]) e.get(CS, "table");
    }

    /**
     * Element 0 of a zone's stored recordings is its ghost; it is null for a zone never passed.
     */
    byte[] ghost(int zone) throws Exception {
        return ((byte[][][]) e.get(CS, "storedRecordings"))[zone][0];
    }

    /** Races zone 0 to a pass and goes on through the reward and result panels to panel 12. */
    void passZoneZero() throws Exception {
        raceZoneZero();
        driveToTheFinish();
        waitFor(CS, "panel", 18);
        key(FIRE, FIRE);
        assertEquals(12, get(CS, "panel"));
    }

    @Test
    public void progressIsSavedAndReadBackAtTheNextStart() throws Exception {
        // a new game: zone 0 and rider 0 open, the ghost shown (the defaults of the menu block)
        assertEquals(1, e.call(CS, "getState", 15));
        assertEquals(1, e.call(CS, "getState", 20));
        assertEquals(1, e.call(CS, "getState", 6));
        passZoneZero();
        int[] best = table()[0].clone();
        byte[] recording = ghost(0);
        assertNotNull(recording);
        // The new emulator loads the classes anew, so what follows can come only from the record
        // stores in saves; the @After stop then ends this second run.
        e.stop();
        e = startToMenu(saves);
        assertTrue("zone 1 stays open", (Boolean) e.call(CS, "hasItem", 15, 1));
        assertTrue((Boolean) e.call(CS, "hasItem", 17, 0));
        assertArrayEquals(best, table()[0]);
        assertArrayEquals(recording, ghost(0));
        assertNull(ghost(1));
        // the reward of zone 0 was taken: a second pass shows no reward panel
        raceZoneZero();
        driveToTheFinish();
        // With the reward already taken, the finish leads to panel 17 instead of 18, and one FIRE
        // reaches panel 12.
        waitFor(CS, "panel", 17);
        key(FIRE);
        assertEquals(12, get(CS, "panel"));
    }

    @Test
    public void aPauseQueuesTheStatesAndTheResumeWritesThem() throws Exception {
        File states = new File(saves, "states.rs");
        assertFalse(states.exists());
        // The pause hook queues the states record as pendingRecord; the resume writes it, creating
        // states.rs.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNotNull(e.get(DATA, "pendingRecord"));
        MIDletBridge.getMIDletAccess().startApp();
        assertNull(e.get(DATA, "pendingRecord"));
        assertTrue(states.exists());
    }

    @Test
    public void aResultIsBoundOnlyWhenItBeatsTheBestInItsDirection() throws Exception {
        // Traced cases: with a best of 100 in table row 5, direction -1 takes 90 and refuses 110,
        // direction 1 takes 110 and refuses an equal 100, and direction 0 refuses 90.
        assertEquals("an empty zone takes any result", 5, e.call(CS, "bindSlot", 5, 100, -1));
        table()[5][0] = 100;
        table()[5][1] = 1;
        assertEquals(5, e.call(CS, "bindSlot", 5, 90, -1));
        assertEquals(-1, e.call(CS, "bindSlot", 5, 110, -1));
        assertEquals(5, e.call(CS, "bindSlot", 5, 110, 1));
        assertEquals(-1, e.call(CS, "bindSlot", 5, 100, 1));
        assertEquals(-1, e.call(CS, "bindSlot", 5, 90, 0));
    }

    @Test
    public void theGhostOfTheBestRunRacesAgainAndTheSettingHidesIt() throws Exception {
        passZoneZero();
        key(UP, FIRE); // Retry
        // The stored ghost joins the race as kart 1, beside the player's kart 0.
        assertEquals(2, get(RACE, "activeCount"));
        key(FIRE);
        Emulator.sleep(500);
        assertTrue("the ghost drives", (Integer) Emulator.field(kart(1), "midX") > kartInt("midX"));
        key(SOFT_A, DOWN, DOWN, FIRE); // pause, Ghost off
        assertEquals(0, e.call(CS, "getState", 6));
        assertEquals(false, Emulator.field(kart(1), "active"));
    }

    @Test
    public void theReplayRacesTheLastRunAndEndsOnTheRaceMenu() throws Exception {
        passZoneZero();
        // A replay of the same run must end with the same score.
        int score = kartInt("score");
        key(DOWN, FIRE); // Replay
        assertTrue((Boolean) e.get(RACE, "replaying"));
        assertEquals(1, get(RACE, "activeCount"));
        key(FIRE);
        waitFor(CS, "panel", 12);
        assertEquals(score, kartInt("score"));
    }

    @Test
    public void theCheatCodeTogglesFlagsWithMessages() throws Exception {
        // After # 2 0 0, the digit 2 toggles the flag value 2, and entering the code again clears
        // it.
        key(HASH, TWO, ZERO, ZERO, TWO);
        assertEquals(2, get(SCREEN, "flags"));
        assertEquals(text(272) + " " + text(145), e.get(SCREEN, "messageText"));
        assertTrue("all zones open", (Boolean) e.call(CS, "canSet", 7, 1));
        waitFor(SCREEN, "messageTicks", 0);
        key(HASH, TWO, ZERO, ZERO, TWO);
        assertEquals(0, get(SCREEN, "flags"));
        assertEquals(text(272) + " " + text(146), e.get(SCREEN, "messageText"));
        // a forced rank ends the race as soon as the title is dismissed
        key(HASH, TWO, ZERO, ZERO, SEVEN);
        assertEquals(1 << 6, get(SCREEN, "flags"));
        // The five 2s typed so far and this UP make six moves up, which wrap the six-row main menu
        // back to row 0.
        key(UP); // each 2 of the code moved the cursor up
        assertEquals(0, cursor(0));
        raceZoneZero();
        key(FIRE);
        waitFor(CS, "panel", 18);
        assertEquals(1, get(RACE, "lastRank"));
    }
}
