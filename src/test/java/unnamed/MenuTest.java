package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The menu jobs, driven with keys through GameLogic.tick and ControlState as the game runs them. */
public class MenuTest extends GameTest {

    @Test
    public void cursorMovesSelectActsAndBackReturnsToTheParent() throws Exception {
        key(DOWN);
        assertEquals(1, cursor(0));
        key(FIRE);
        // Row 1 opens panel 5, the vehicle panel.
        assertEquals(5, get(CS, "panel"));
        key(SOFT_B);
        assertEquals(0, get(CS, "panel"));
        assertEquals("soft-key bits are consumed", 0, get(SCREEN, "softKeyBits") & 0x60000);
        // the Rider row needs a second rider (condition 17): it shows "Locked" and does not act
        key(DOWN);
        assertEquals(2, cursor(0));
        assertEquals(text(115), e.call(CS, "label", 0, 2));
        key(FIRE);
        assertEquals(0, get(CS, "panel"));
        // the cursor wraps at both ends
        key(UP, UP, UP);
        // From row 2, three UPs go 1, 0, then wrap to 5, so the main menu has rows 0 to 5.
        assertEquals(5, cursor(0));
        key(DOWN);
        assertEquals(0, cursor(0));
        // the main menu has no Back soft key
        key(SOFT_B);
        assertEquals(0, get(CS, "panel"));
    }

    @Test
    public void anOpenZoneShowsItsInfoAndALockedOneCannotBeChosen() throws Exception {
        // Row 0 (events) opens panel 6, the zone groups.
        key(FIRE);
        assertEquals(6, get(CS, "panel"));
        // group 215 has no open zone: condition 6 fails and its row does not act
        key(DOWN, FIRE);
        assertEquals(6, get(CS, "panel"));
        key(UP, FIRE);
        assertEquals(7, get(CS, "panel"));
        // list 7 as Race.initEntities built it: zones 0 and 1 of group 214, then Back
        assertEquals(3, e.call(CS, "countSlots", 7));
        // Row 1 has kind 44 and value 1, zone 1. The Back row's value is -1.
        assertEquals(44, e.call(CS, "getSlotKind", 7, 1));
        assertEquals(1, e.call(CS, "getSlotValue", 7, 1));
        assertEquals(-1, e.call(CS, "getSlotValue", 7, 2));
        assertEquals(7, e.call(RACE, "zoneGroupPanel", 1));
        assertEquals(text(115), e.call(CS, "label", 7, 1));
        key(DOWN, FIRE);
        assertEquals(7, get(CS, "panel"));
        key(UP, FIRE);
        // A chosen open zone opens panel 2 with the zone's texts. The cursor is on slot 0.
        assertEquals(2, get(CS, "panel"));
        assertEquals(0, get(RACE, "selectedSlot"));
        assertEquals(text(260), text(86));
        assertEquals(text(263), text(300));
        assertEquals("7.20 / 6.00 / 5.40 as times", "00:07.20 / 00:06.00 / 00:05.40", text(6));
        // the Back row returns to the zone's list
        key(SOFT_B);
        assertEquals(7, get(CS, "panel"));
    }

    @Test
    public void vehicleAndRiderChoicesAreStoredForTheRace() throws Exception {
        key(DOWN, FIRE);
        assertEquals(5, get(CS, "panel"));
        // refreshLists wrote the names of table 563 as labels, not as values
        assertEquals(text(269), e.call(CS, "label", 5, 1));
        assertEquals(1, e.call(CS, "getSlotValue", 5, 1));
        // one rider: no switch to the rider panel
        key(RIGHT);
        assertEquals(5, get(CS, "panel"));
        key(DOWN);
        // Moving the cursor shows the vehicle without choosing it. FIRE stores it as state 18.
        assertEquals(1, get(RACE, "shownVehicle"));
        key(FIRE);
        assertEquals(0, get(CS, "panel"));
        assertEquals(1, e.call(CS, "getState", 18));
        assertEquals(1, get(RACE, "vehicle"));
        // with all riders open (the cheat # 2 0 0 3, whose 2 moves the cursor up), left and right
        // switch between the two panels
        key(HASH, TWO, ZERO, ZERO, THREE, DOWN, FIRE, LEFT);
        assertEquals(3, get(CS, "panel"));
        assertEquals(text(270), e.call(CS, "label", 3, 0));
        key(DOWN, FIRE);
        assertEquals(1, get(RACE, "rider"));
        assertEquals(1, e.call(CS, "getState", 19));
    }

    @Test
    public void theItemLegendListsTheCheckpointKindsAndSpinsTheModel() throws Exception {
        // Row 3 opens panel 26, the item legend, with 8 rows.
        key(DOWN, DOWN, DOWN, FIRE);
        assertEquals(26, get(CS, "panel"));
        assertEquals(8, e.call(CS, "countSlots", 26));
        assertEquals(35, e.call(CS, "getSlotKind", 26, 0));
        assertEquals(text(278), e.call(CS, "label", 26, 0));
        Object scene = e.get(RACE, "scene");
        // forceReload has to turn true within 2 s, which shows the model is being redrawn.
        Emulator.waitFor(() -> {
            try {
                return scene.getClass().getField("forceReload").getBoolean(scene);
            } catch (Exception x) {
                throw new AssertionError(x);
            }
        }, 2000);
    }

    @Test
    public void settingsReachThePartsThatReadThem() throws Exception {
        // Two UPs from row 0 wrap to row 4, Options, which opens panel 1.
        key(UP, UP, FIRE);
        assertEquals(1, get(CS, "panel"));
        key(DOWN, FIRE);
        assertEquals(0, e.call(CS, "getState", 6));
        key(DOWN, FIRE);
        assertTrue((Boolean) e.get(SCREEN, "swapSoftKeys"));
        // with the keys swapped, the left soft key is Back
        key(SOFT_A);
        assertEquals(0, get(CS, "panel"));
        key(FIRE, DOWN, FIRE);
        assertEquals(1, get(SCREEN, "orientation"));
        // The default screen is 176x220, so a turned buffer is 220 wide.
        assertEquals("the buffer is laid out in landscape", 220, e.call(SCREEN, "getScreenWidth"));
        key(DOWN, FIRE, DOWN, FIRE);
        assertEquals(13, get(CS, "panel"));
        assertEquals("FR", e.get(DATA, "currentLanguage"));
        assertEquals("Retour", text(117));
    }

    @Test
    public void autoAccelerateDrivesTheKartWithNoKeyHeld() throws Exception {
        key(UP, UP, FIRE, FIRE, SOFT_B, DOWN, DOWN); // Options, Auto accelerate on
        raceZoneZero();
        key(FIRE);
        Emulator.sleep(300);
        // A single press, not a hold, so any forward motion after it comes from the setting.
        key(FIRE); // a press latches the throttle
        int x = kartInt("midX");
        Emulator.sleep(1000);
        // 30000 is in midX units and is reached in 1 s only if the kart keeps moving.
        assertTrue("the kart drives on", kartInt("midX") > x + 30000);
    }

    @Test
    public void aSizeChangeLaysThePanelOutAgain() throws Exception {
        key(FIRE);
        // 40 px minus the 8 px margin leaves 32 px, too narrow for the first label, so it ends in
        // "...".
        e.resize(40, 220);
        String[] lines = (String[]) e.get(DATA, "displayLines");
        assertTrue(lines[0], lines[0].endsWith("..."));
        // a landscape screen is laid out in portrait and drawn turned
        e.resize(220, 176);
        assertEquals(176, e.call(SCREEN, "getScreenWidth"));
        // Gives the game time to paint a frame at the new size.
        Emulator.sleep(300);
        BufferedImage screen = e.screen();
        // The top band and the left band are both 96 px long and 16 px deep.
        assertEquals("no title at the top", 0, pixels(screen, 0xFFFFFF, 40, 0, 136, 16));
        assertTrue("the title runs up the left side", pixels(screen, 0xFFFFFF, 0, 40, 16, 136) > 8);
        e.resize(240, 320);
        // At 240 px the first label fits whole again.
        assertEquals(text(214), ((String[]) e.get(DATA, "displayLines"))[0]);
        assertEquals(240, e.call(SCREEN, "getScreenWidth"));
        key(FIRE);
        assertEquals("still usable", 7, get(CS, "panel"));
    }
}
