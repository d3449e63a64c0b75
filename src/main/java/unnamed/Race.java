/*
 * Runs a two-kart race session and the menus around it, keeping all state in static fields.
 * initEntities builds the karts, scene and renderer and fills the zone lists. startRound then
 * resets karts, HUD caches, messages and any replay, ghost or recording. updateRound is called
 * once per update; it turns keys into kart input over two sub-steps and advances the scene and the
 * race clocks. finishRound starts a 30-update countdown, after which showResults ranks the
 * player's result against the zone thresholds in table 570. The remaining methods fill menu texts,
 * answer availability conditions and paint the HUD, messages, backdrop and portraits.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

/**
 * Race session state: karts, item messages, HUD values and the local race loop.
 */
public final class Race
{
    static final int MBOOSTER_MAX_INSTANCES = 0;

    /** Ticks since the race started; advanced twice per update. */
    public static int frameCounter;

    /** True until the start key is pressed; driving input is ignored meanwhile. */
    public static boolean titleActive = true;

    /** Frames left before the results are shown, or -1 while racing. */
    private static int cooldownFrames;

    public static boolean hintShown;

    /** True when the player kart plays back lastRecording instead of taking input. */
    public static boolean replaying;

    /** True when the last result was accepted by ControlState.bindSlot. */
    public static boolean newBest;

    public static boolean hasSaveSlot;

    /** When true, the HUD also draws icon 7 as a cap under the nitro gauge. */
    public static boolean showGaugeCap;

    /** Row of table 570 for the current race. */
    public static int selectedIndex;

    /** Rank reached in the last race. */
    public static int lastRank;

    public static int rowStartX;

    /** Turn of the pickup sprites about Y, in 1/16 turns (shifted left by 6). */
    public static int pickupTurn;

    /** While bit 0 is set, karts raise no effect flags. */
    public static int raceFlags;

    /** Zone whose details were loaded by loadZoneInfo. */
    public static int selectedSlot;

    /** Setting 18, handed to the player kart at race start. */
    public static int vehicle;

    /** Setting 19, stored as the player kart's rider. */
    public static int rider;

    /** Last rider unlocked through item group 20. */
    private static int unlockedRider;

    /** Row of table 569 for the current race mode. */
    public static int raceMode;

    /** When 1, karts are capped and their markerDistance tracked against markerX. */
    public static int phase;

    /** Reference subtracted from a kart's position when computing markerDistance. */
    public static int markerX;

    /** Chooses how karts with positive markerDistance are handled. */
    public static boolean autoPlay;

    /** Counter shown as the fifth HUD value. */
    public static int roundCounter;

    /** Number of active vehicles in the current race. */
    static int activeCount;

    /** Race karts; index 0 is the player. */
    public static final Kart[] entities = new Kart[2];

    /** Scene that holds the race view and its renderer. */
    public static Collider scene;

    /** Next warning slot in the circular message buffer. */
    private static int messageCursor;

    /** Message texts shown by paintMessages. */
    private static String[] messages;

    /** Remaining display time for each warning slot. */
    private static byte[] messageAges;

    /** Cleared when the player kart pushes new messages. */
    private static int scrollOffset;

    /** Values shown on the HUD: clock parts, velocity, round counter and boost. */
    private static final int[] hudValues = new int[6];

    /** Previous HUD values used to render only changed digits. */
    private static final int[] lastHudValues = new int[6];

    /** Current digit values for every visible HUD number. */
    protected static final int[] hudDigits = new int[14];

    /** Accumulated HUD dirty flags. */
    private static int pendingFlags;

    /** Toggled by key 1040; a change marks HUD flag 64. */
    protected static boolean autoAccelerate;

    public static final int[] itemCounts = new int[2];

    /** When set, the stored recording for the zone races as a second kart. */
    public static boolean ghostEnabled;

    /** Keeps the player's recording in lastRecording when the race ends. */
    public static boolean saveAfterEnd;

    /** Records the player kart's input during the race. */
    public static boolean recording;

    /** Recording played back while replaying is set. */
    public static byte[] lastRecording;

    /** Stored recording raced by the second kart. */
    private static byte[] ghostRecording;

    public static int spawnCount;

    /** Row of table 563 used by paintPortraits. */
    public static int shownVehicle;

    /** Row of table 576 used by paintPortraits. */
    public static int shownRider;

    /** X of the first animated sprite, fixed point. */
    private static int firstX;

    /** Y of the first animated sprite, fixed point. */
    private static int firstY;

    /** X of the second animated sprite, fixed point. */
    private static int secondX;

    /** Y of the second animated sprite, fixed point. */
    private static int secondY;

    /** Zero-based zone-upgrade row for a zone, or -1 when none. */
    public static int zoneIndex = -1;

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private Race() {}

    /**
     * Draws each live message slot right-aligned above a 24-pixel bottom margin, stacking upward
     * one line per drawn message. messages and messageAges are allocated by startRound, so this
     * must not run before the first round.
     */
    public static final void paintMessages(Graphics g)
    {
        final int sh = GameScreen.getScreenHeight();
        final int bottomMargin = 24;
        int dh = sh - bottomMargin;
        final int lineHeight = GlyphTable.height(GameScreen.smallFont);
        final int sw = GameScreen.getScreenWidth();
        // The first drawn line sits 2 pixels above the margin; each further one sits lineHeight +
        // 2 higher.
        int nextY = dh - 2 - lineHeight;
        final int lineStep = lineHeight + 2;
        int rightX = sw - 2;
        // Slots are visited by index from 15 down to 0, not in push order, so after the cursor
        // wraps a newer message can land above or below an older one.
        for (int i = 15; i >= 0; i--)
        {
            if (messageAges[i] > 0)
            {
                drawSmallText(g, messages[i], rightX, nextY, Graphics.TOP | Graphics.RIGHT);
                // pushMessage sets an age of 80, so at 2 per paint a message stays for 40 paints
                // and then reaches exactly 0.
                messageAges[i] -= 2;
                nextY -= lineStep;
            }
        }
    }

    /** Adds HUD dirty flags. */
    public static final void addFlags(int flags)
    {
        pendingFlags |= flags;
    }

    /** True for panel 3, or for panel 5 while condition 17 is ready. */
    public static final boolean isChooserPanel(int panel)
    {
        if (panel != 3 && (panel != 5 || !ControlState.isReady(17, -1)))
        {
            return false;
        }
        return true;
    }

    /**
     * Works on the same panels as isChooserPanel: panel 3 targets panel 5, and panel 5 targets
     * panel 3 only while condition 17 is ready. A negative direction uses action kind 7; zero or
     * positive uses 6. Any other panel changes nothing.
     */
    public static final void switchChooser(int panel, int direction)
    {
        final int kind = direction < 0 ? 7 : 6;
        if (panel == 3)
        {
            ControlState.actionCounts[panel] = 2;
            ControlState.setAction(kind, 5);
        }
        if (panel == 5 && ControlState.isReady(17, -1))
        {
            ControlState.actionCounts[panel] = 2;
            ControlState.setAction(kind, 3);
        }
    }

    /** Draws one status bar chosen from the kart's current state. */
    public static void paintRaceStatus(Graphics g, Kart entity, int y)
    {
        // While cooldownActive is set, only the first of the five cooldowns that is above zero
        // gets a bar, with text and maximum from cooldownTable. The method returns even when none
        // is positive, so the other bars stay hidden for the whole cooldown.
        if (entity.cooldownActive)
        {
            for (int i = 0; i < 5; i++)
            {
                final int cooldown;
                if ((cooldown = entity.cooldowns[i]) > 0)
                {
                    drawStatBar(g, GameScreen.getScreenWidth() >> 1, y, Kart.cooldownTable[i][0], cooldown, Kart.cooldownTable[i][1]);
                    return;
                }
            }
            return;
        }
        if (entity.markerDistance != 0 && entity.markerDistance > -15)
        {
            // Covers markerDistance from -14 upward, excluding 0. At -5 the bar is 10 of 15; a
            // positive value exceeds 15 and prints as the excess, so 3 prints "3".
            drawStatBar(g, GameScreen.getScreenWidth() >> 1, y, 161, 15 + entity.markerDistance, 15);
            return;
        }
        // The wheelie bar appears only after a run of 16, and its maximum is 35. From 36 on,
        // drawStatBar prints the excess as a number instead, so a run of 40 prints "5".
        if (entity.wheelieRun > 15)
        {
            drawStatBar(g, GameScreen.getScreenWidth() >> 1, y, 49, entity.wheelieRun, 35);
            return;
        }
        // The stoppie bar follows the same rule with a maximum of 30.
        if (entity.stoppieRun > 15)
        {
            drawStatBar(g, GameScreen.getScreenWidth() >> 1, y, 50, entity.stoppieRun, 30);
            return;
        }
        // A non-negative state shows its name from column 0 of table 562. Passing value 0 with max
        // -1 draws that name with neither a bar nor a number, because 0 <= -1 fails and the max !=
        // -1 branch is skipped.
        final int state;
        if ((state = entity.state) >= 0)
        {
            final int messageText;
            if ((messageText = GameData.getPixel(562, state, 0)) != -1)
            {
                drawStatBar(g, GameScreen.getScreenWidth() >> 1, y, messageText, 0, -1);
            }
        }
    }

    /**
     * Draws up to three rows of icon 8 as one line from x: streak icons in frame 1, then attempts
     * in frame 0, then lastStreak in frame 2. Each icon advances x by its width plus 1.
     */
    public static void drawTallies(Kart kart, int x, int y)
    {
        // A finished kart's tallies blink every other update (each update counts frameCounter
        // up by 2). Each row shows at most 5 icons.
        if (!kart.isFinished() || (frameCounter & 2) == 0)
        {
            final int attempts = Math.min(kart.attempts, 5);
            final int streak = Math.min(kart.streak, 5);
            final int lastStreak = Math.min(kart.lastStreak, 5);
            final int iconWidth = GameScreen.getFrameWidth(8);
            GameData.getPixel(44, 8, 4);
            // Moves the pen half an icon to the right so that the first icon starts at the given
            // x.
            x = x + (iconWidth >> 1);
            for (int i = 0; i < streak; i++)
            {
                GameScreen.drawIcon(8, x, y, 1);
                x = x + iconWidth + 1;
            }
            for (int j = 0; j < attempts; j++)
            {
                GameScreen.drawIcon(8, x, y, 0);
                x = x + iconWidth + 1;
            }
            for (int k = 0; k < lastStreak; k++)
            {
                GameScreen.drawIcon(8, x, y, 2);
                x = x + iconWidth + 1;
            }
        }
    }

    /**
     * Draws a centred label and, under it, either a bar as wide as the label or the amount by
     * which value exceeds max. textId -1 draws nothing at all, and max -1 with a non-negative
     * value draws only the label.
     */
    private static final void drawStatBar(final Graphics g, int x, int y, final int textId, final int value, final int max)
    {
        if (textId == -1)
        {
            return;
        }
        final String text = GameData.getText(textId);
        final int width = GlyphTable.stringWidth(GameScreen.smallFont, text);
        drawSmallText(g, text, x, y, Graphics.TOP | Graphics.HCENTER);
        y += GlyphTable.height(GameScreen.smallFont) + 2;
        // max is the divisor in the fill computation, so this branch depends on max being nonzero.
        if (value <= max)
        {
            // Fills width * value / max pixels in 10-bit fixed point. Width 60, max 15 and value 5
            // give 61440 / 15 = 4096, then 5 * 4096 >> 10 = 20 pixels.
            final int fill = value * ((width << 10) / max) >> 10;
            x = x - (width >> 1);
            // A shadow rectangle one pixel down and right goes first; the fill bar is then drawn
            // over it at the original position.
            g.setColor(-16119286);
            g.fillRect(x + 1, y + 1, width, 2);
            g.setColor(-864252);
            g.fillRect(x, y, fill, 2);
        }
        else if (max != -1)
        {
            drawSmallText(g, String.valueOf(value - max), x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Every small text in the race HUD uses the small font with this one fixed colour.
     */
    public static final void drawSmallText(final Graphics graphics, final String s, final int x, final int y, final int anchor)
    {
        GameScreen.drawText(graphics, GameScreen.smallFont, 16701443, s, x, y, anchor);
    }

    /**
     * Shifting left and then arithmetically right by 10 keeps the low 22 bits and sign-extends bit
     * 21. Values between -2^21 and 2^21 - 1 pass through unchanged; 5000, for example, stays 5000.
     */
    private static final int toWholeUnits(final int value)
    {
        return value << 10 >> 10;
    }

    /**
     * Copies the kart's clock, velocity, round counter and boost into hudValues, then splits each
     * changed value into its digit slots in hudDigits. Each changed value also raises its dirty
     * flags.
     */
    public static final void updateTimeDisplay(final Kart kart)
    {
        // Each score unit is counted as 60 ms, so a score of 1000 gives 60000 ms, which is 1
        // minute.
        final int millis = toWholeUnits(kart.score) * 60;
        hudValues[0] = millis / 60000;
        hudValues[1] = GameScreen.getSecondsPart(millis);
        hudValues[2] = GameScreen.getHundredthsPart(millis);
        hudValues[3] = kart.velocity;
        hudValues[4] = roundCounter;
        hudValues[5] = kart.boost;
        // k is the first hudDigits slot of value i. It advances by digitCount even for an
        // unchanged value, so every value keeps fixed digit positions.
        int k = 0;
        for (int i = 0; i < 6; i++)
        {
            // Column 4 of table 40 is the value's digit count, column 2 its dirty flags and column
            // 5 the largest value it can show.
            final int digitCount = GameData.getPixel(40, i, 4);
            final int value;
            if ((value = hudValues[i]) != lastHudValues[i])
            {
                lastHudValues[i] = value;
                addFlags(GameData.getPixel(40, i, 2));
                final int cap = GameData.getPixel(40, i, 5);
                int rest = (value < cap) ? value : cap;
                // The first divisor is (cap + 1) / 10. With cap 99 and value 42 the digits are 4
                // and 2; a value of 123 is clamped to 99 first and shows 9 and 9.
                int divisor = (cap + 1) / 10;
                int digit = k;
                for (int j = 0; j < digitCount; j++)
                {
                    final int digitValue = rest / divisor;
                    rest -= digitValue * divisor;
                    divisor /= 10;
                    hudDigits[digit++] = digitValue;
                }
            }
            k += digitCount;
        }
    }

    /**
     * Maps 10-bit fixed progress onto 0..191 pixels: 512 gives 97792 >> 10 = 95, 1024 gives 191,
     * and negative or larger inputs are clamped to the ends.
     */
    static final int toBarOffset(final int progress)
    {
        return GameScreen.clamp(progress * 191 >> 10, 0, 191);
    }

    /**
     * zoneIndex is set by loadZoneInfo and stays -1 when the selected zone has no row in table
     * 573.
     */
    public static final boolean hasZone()
    {
        if (zoneIndex >= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Called once per update. In order: the camera updates twice, a pending results countdown
     * runs, the title waits for the start key, and otherwise the race runs two sub-steps.
     */
    public static final void updateRound()
    {
        for (int i = 0; i < 2; i++)
        {
            scene.updateCamera(false);
        }
        // finishRound sets the countdown to 30, so showResults runs on the 31st update after it.
        // The counter then falls to -1 and this branch stops applying.
        if (cooldownFrames >= 0)
        {
            if (cooldownFrames == 0)
            {
                showResults();
            }
            cooldownFrames--;
            return;
        }
        // Key 1040 leaves the title and turns auto accelerate on. While flag 6, 5 or 4 is set it
        // also shows the results at once; showResults then substitutes the matching rank threshold
        // for the result.
        if (titleActive)
        {
            if (GameScreen.consumeKey(1040))
            {
                titleActive = false;
                ControlState.clearPending(63);
                if (GameScreen.hasFlag(6))
                {
                    showResults();
                }
                else if (GameScreen.hasFlag(5))
                {
                    showResults();
                }
                else if (GameScreen.hasFlag(4))
                {
                    showResults();
                }
                setAutoAccelerate(true);
            }
            return;
        }
        // The player kart is always entities[0].
        final Kart kart = entities[0];
        int menuInput = 0;
        int keyToAction = -1;
        // A stable kart takes only key 129, as action 7. Otherwise the first pressed key in the
        // order 256, 4096, 16384, 64, 32, 65536 chooses the action, and the else-if chain consumes
        // at most one of them per update.
        if (kart.isStable())
        {
            if (GameScreen.consumeKey(129))
            {
                keyToAction = 7;
            }
        }
        else if (GameScreen.consumeKey(256))
        {
            keyToAction = 1;
        }
        else if (GameScreen.consumeKey(4096))
        {
            keyToAction = 3;
        }
        else if (GameScreen.consumeKey(16384))
        {
            keyToAction = 2;
        }
        else if (GameScreen.consumeKey(64))
        {
            keyToAction = 6;
        }
        else if (GameScreen.consumeKey(32))
        {
            keyToAction = 4;
        }
        else if (GameScreen.consumeKey(65536))
        {
            keyToAction = 5;
        }
        // After four stable frames, key 129 chooses action 8 in place of any earlier choice.
        if (kart.stableFrames >= 4 && GameScreen.consumeKey(129))
        {
            keyToAction = 8;
        }
        // Key 32768 chooses action 10 in place of all earlier choices.
        if (GameScreen.consumeKey(32768))
        {
            keyToAction = 10;
        }
        // Column 4 of the zone's row in table 573 is a bitmask of blocked actions. A mask of 128,
        // for example, turns action 7 into no action.
        if (hasZone() && (1 << keyToAction & GameData.getPixel(573, zoneIndex, 4)) != 0)
        {
            keyToAction = -1;
        }
        // driveBits carries bit 128 for accelerate and bit 64 for the other drive key; 192 sets
        // both.
        int driveBits = 0;
        if (ControlState.getState(5) != 0)
        {
            // With state 5 set, holding key 1040 forces auto accelerate on, a press toggles it and
            // key 8196 turns it off.
            if (GameScreen.isKeyDown(1040))
            {
                driveBits = 192;
                setAutoAccelerate(true);
            }
            else if (GameScreen.consumeKey(1040))
            {
                driveBits = 128;
                setAutoAccelerate(!autoAccelerate);
            }
            else if (GameScreen.isKeyDown(8196))
            {
                if (kart.isStable())
                {
                    driveBits = 64;
                }
                setAutoAccelerate(false);
            }
            else if (autoAccelerate)
            {
                driveBits = 128;
            }
        }
        else if (GameScreen.isKeyDown(1040))
        {
            driveBits = 192;
        }
        else if (GameScreen.isKeyDown(1040))
        {
            driveBits = 128;
        }
        else if (GameScreen.isKeyDown(8196) && kart.isStable())
        {
            // Without state 5, key 8196 gives bit 64 only while the kart is stable.
            driveBits = 64;
        }
        if (GameScreen.isMenuPressed())
        {
            menuInput = 16;
        }
        // The back key is checked after the menu key, so when both are pressed menuInput is 32.
        if (GameScreen.isBackPressed())
        {
            menuInput = 32;
        }
        // Each update runs two sub-steps. The chosen action is given only in the first, because
        // keyToAction is reset to -1 once used, while the drive and menu bits are added in both.
        for (int j = 0; j < 2; j++)
        {
            // During a replay the player kart plays lastRecording, so it receives no live input.
            if (!replaying)
            {
                if (keyToAction >= 0)
                {
                    kart.setPriorityInput(keyToAction);
                    keyToAction = -1;
                }
                kart.addInput(driveBits);
                kart.addInput(menuInput);
            }
            // In phase 1 a finished kart's score is capped at 85 in state 12 and at 75 otherwise.
            // markerDistance is then updated from the kart's position.
            if (phase == 1)
            {
                for (int k = 0; k < activeCount; k++)
                {
                    final Kart racer;
                    if ((racer = entities[k]).isFinished())
                    {
                        if (racer.state == 12)
                        {
                            if (racer.score > 85)
                            {
                                racer.score = 85;
                            }
                        }
                        else if (racer.score > 75)
                        {
                            racer.score = 75;
                        }
                    }
                    // With autoPlay, a kart past the marker is flipped, and once it is stable and
                    // active it stops and the round finishes. This applies to either kart,
                    // including the ghost. Without autoPlay the kart only gets priority input 9.
                    if (autoPlay)
                    {
                        if (racer.markerDistance > 0)
                        {
                            racer.flipped = true;
                            if (racer.isStable() && racer.isActive())
                            {
                                racer.stop();
                                finishRound();
                            }
                        }
                    }
                    else if (racer.markerDistance > 0 && racer.isActive())
                    {
                        racer.setPriorityInput(9);
                    }
                    // A stopped kart keeps its last markerDistance, which showResults can read as
                    // the result.
                    if (!racer.stopped)
                    {
                        final int position = racer.isActive() ? racer.midX : scene.getHeadX();
                        // Drops the 10 fraction bits, then divides by 32: a distance of 65536 past
                        // markerX gives 2. An inactive kart uses its rider's head x instead of its
                        // own position.
                        racer.markerDistance = position - markerX >> 10 >> 5;
                    }
                }
            }
            // Clock mode 4 from table 569 counts the score up each sub-step and mode 5 counts it
            // down. Any other mode leaves the score to the scene.
            scene.updateEntities();
            // Under mode 5 a kart reaching 0 is held at 0 and stopped, but only the player kart
            // ends the round.
            final int clockMode = GameData.getPixel(569, raceMode, 5);
            for (int l = 0; l < activeCount; l++)
            {
                final Kart racer = entities[l];
                switch (clockMode)
                {
                    case 4:
                        if (!(racer.stopped))
                        {
                            racer.score++;
                        }
                        break;
                    case 5:
                        if (!(racer.stopped))
                        {
                            racer.score--;
                            if (racer.score <= 0)
                            {
                                racer.score = 0;
                                racer.stop();
                                if (l == 0)
                                {
                                    finishRound();
                                }
                            }
                        }
                        break;
                }
            }
            // Counted once per sub-step, so twice per update; drawTallies blinks on its bit 1 for
            // that reason.
            frameCounter++;
        }
    }

    /**
     * Takes the kart's pickup counts from stats and adds them to tallies. Each counted item adds
     * its column 11 value to multiplier and its column 10 value to bonus, times its count. For the
     * player kart it also pushes item, multiplier and bonus messages. Finally velocity grows by
     * bonus * multiplier and nitro by one eighth of that.
     */
    public static final void applyItems(final Kart kart)
    {
        final int[] pickups = kart.stats;
        int multiplier = 0;
        int bonus = 0;
        // The cursor is saved so that the method can tell afterwards whether any message was
        // pushed.
        final int oldCursor = Race.messageCursor;
        // With -1 every item counts. Column 3 of the mode row in table 569 narrows this to item 14
        // alone (value 4, mask 1 << 14) or item 15 alone (value 5, mask 1 << 15).
        int itemMask = -1;
        switch (GameData.getPixel(569, raceMode, 3))
        {
            case 4:
                itemMask = 16384;
                break;
            case 5:
                itemMask = 32768;
                break;
        }
        for (int i = 0; i < 18; i++)
        {
            final int count;
            if ((count = pickups[i]) > 0 && (itemMask & 1 << i) != 0)
            {
                multiplier += GameData.getPixel(562, i, 11) * count;
                bonus += GameData.getPixel(562, i, 10) * count;
                // Once an item counts, the multiplier is at least 1. Two pickups with column 11 at
                // 2 and column 10 at 5 give multiplier = 4 and bonus = 10, so velocity rises by 40
                // and nitro by 40 * 128 / 1024 = 5.
                if (multiplier == 0)
                {
                    multiplier = 1;
                }
                // When column 8 is nonzero the item's message never shows a count; otherwise a
                // count above 1 is merged into text 1 with the item name.
                final boolean hideCount = GameData.getPixel(562, i, 8) != 0;
                kart.tallies[i] += count;
                if (kart == entities[0])
                {
                    final int messageText;
                    if ((messageText = GameData.getPixel(562, i, 0)) != -1)
                    {
                        final String text = GameData.getText(messageText);
                        if (count > 1 && !hideCount)
                        {
                            GameData.setText(1, String.valueOf(count), text);
                            pushMessage(GameData.getText(1));
                        }
                        else
                        {
                            pushMessage(text);
                        }
                    }
                }
            }
            // Every pickup slot is cleared, including masked ones, so a pickup that does not count
            // in this mode is lost.
            pickups[i] = 0;
        }
        if (kart == entities[0])
        {
            if (multiplier > 1)
            {
                GameData.setText(3, String.valueOf(multiplier));
                pushMessage(GameData.getText(3));
            }
            if (bonus > 0)
            {
                GameData.setText(2, String.valueOf(bonus));
                pushMessage(GameData.getText(2));
            }
            // A pushed message resets scrollOffset to 0.
            if (oldCursor != Race.messageCursor)
            {
                scrollOffset = 0;
            }
        }
        // With no counted item multiplier stays 0, so velocity and nitro are unchanged.
        final int gain = bonus * multiplier;
        kart.velocity += gain;
        // gain << 7 >> 10 is gain / 8, rounded down, so a gain of 40 adds 5. The result is clamped
        // to 0..256.
        kart.nitro = GameScreen.clamp(kart.nitro + (gain << 7 >> 10), 0, 256);
    }

    /**
     * Writes into a 16-slot ring. The cursor only ever grows, and & 0xf wraps it, so the 17th
     * message overwrites slot 0; after integer overflow the mask still yields 0 to 15.
     */
    private static final void pushMessage(final String s)
    {
        final int slot = messageCursor++ & 0xf;
        messageAges[slot] = 80;
        messages[slot] = s;
    }

    /**
     * Builds both karts, the scene and the renderer, then fills the zone and rider lists. This
     * must run before startRound, which uses entities, scene and the vehicle and rider settings.
     */
    public static final void initEntities()
    {
        for (int i = 0; i < 2; i++)
        {
            entities[i] = new Kart();
            entities[i].tuning = new int[7];
            // Each row of table 560 is one mass point: columns 0 and 1 give x and y, and column 2
            // gives the mass.
            final int height = GameData.getHeight(560);
            entities[i].points = new int[height][7];
            for (int j = 0; j < height; j++)
            {
                final int[] point = entities[i].points[j];
                final int x = GameData.getPixel(560, j, 0);
                final int y = GameData.getPixel(560, j, 1);
                final int mass = GameData.getPixel(560, j, 2);
                // Coordinates become 10-bit fixed point, so 3 is stored as 3072.
                point[0] = x << 10;
                point[1] = y << 10;
                point[6] = mass;
            }
            entities[i].prepareConstraints(entities[i].baseConstraints, Kart.pairConstraints, Kart.noAngles);
            entities[i].prepareConstraints(Kart.sideConstraints, Kart.noLinks, Kart.tailConstraints);
            entities[i].pointBuffer = new int[Kart.pointStride];
        }
        // refreshLayout calls initRenderer again once scene exists, so the renderer set up here is
        // configured twice.
        initRenderer();
        scene.initResources();
        refreshLayout();
        vehicle = ControlState.getState(18);
        rider = ControlState.getState(19);
        // Lists 7 to 10 take the zones of groups 214 to 217; list 11 takes group 218 and is reset
        // with keep 1.
        loadSlot(214, 7, 0);
        loadSlot(215, 8, 0);
        loadSlot(216, 9, 0);
        loadSlot(217, 10, 0);
        loadSlot(218, 11, 1);
        // List 26 gets one entry for each of the seven rows of table 574, then the same closing
        // entry (117, kind 3, value -1) that loadSlot appends to each list.
        for (int k = 0; k < 7; k++)
        {
            ControlState.setSlot(26, GameData.getPixel(574, k, 0), 35, k, 0);
        }
        ControlState.setSlot(26, 117, 3, -1, 0);
    }

    /**
     * Looks up the zone's group from column 0 of table 570 in list 6 and returns the value stored
     * in that slot.
     */
    public static int zoneGroupPanel(final int zone)
    {
        return ControlState.getSlotValue(6, ControlState.findSlot(6, GameData.getPixel(570, zone, 0)));
    }

    /**
     * Rebuilds one list from the 47 zones of table 570, keeping only those whose group in column 0
     * matches. Each entry is labelled by its upgrade name from table 573 when one exists, or by
     * its mode name from table 569 otherwise, and ends with the closing entry 117.
     */
    private static void loadSlot(final int group, final int list, final int keep)
    {
        ControlState.resetSlots(list, keep);
        for (int i = 0; i < 47; i++)
        {
            if (GameData.getPixel(570, i, 0) == group)
            {
                final int mode = GameData.getPixel(570, i, 1);
                int label;
                // Table 573 is searched on column 3 for the zone number; -1 means the zone has no
                // upgrade row.
                final int upgradeRow = GameData.indexOfValue(573, 3, i);
                if (upgradeRow >= 0)
                {
                    label = GameData.getPixel(573, upgradeRow, 0);
                }
                else
                {
                    label = GameData.getPixel(569, mode, 0);
                }
                ControlState.setSlot(list, label, 44, i, 7);
            }
        }
        ControlState.setSlot(list, 117, 3, -1, 0);
    }

    /**
     * Centres HUD image 27 horizontally and puts it on the bottom edge. A 240-pixel screen and a
     * 200-pixel image give originX (240 - 200) >> 1 = 20, because the subtraction binds tighter
     * than the shift.
     */
    public static final void refreshLayout()
    {
        final int width = GameData.getWidth(27);
        final int height = GameData.getHeight(27);
        final int screenWidth = GameScreen.getScreenWidth();
        final int screenHeight = GameScreen.getScreenHeight();
        HudRenderer.originX = screenWidth - width >> 1;
        HudRenderer.originY = screenHeight - height;
        // Before initEntities has created the scene, only the HUD origin changes.
        if (scene != null)
        {
            initRenderer();
        }
    }

    /**
     * Resets the karts and the session state for the zone in selectedIndex. It then loads the
     * replay, or the ghost recording and input recording, and places the camera.
     */
    public static final void startRound(final boolean fromMenu)
    {
        if (fromMenu)
        {
            ControlState.playSound(206);
        }
        int ghosts = 0;
        ghostRecording = null;
        // The stored recording races only when not replaying and ghostEnabled is set;
        // ghostRecording is cleared each call so an old ghost never carries over.
        if (!replaying && ghostEnabled)
        {
            ghostRecording = ControlState.storedRecordings[selectedIndex][0];
        }
        if (ghostRecording != null)
        {
            ghosts++;
        }
        // activeCount is 2 only when a ghost recording was found; otherwise only the player races.
        activeCount = GameScreen.clamp(ghosts + 1, 1, 2);
        entities[0].setVehicle(vehicle);
        entities[0].rider = rider;
        scene.resetLevel();
        titleActive = true;
        frameCounter = 0;
        // -1 stops the results countdown in updateRound until finishRound sets it again.
        cooldownFrames = -1;
        setAutoAccelerate(false);
        // New arrays drop the previous round's messages; paintMessages depends on these being
        // allocated.
        messages = new String[16];
        messageAges = new byte[16];
        // Every active kart starts at the scene's first start x.
        final int startX = scene.getStartX(0);
        for (int j = 0; j < activeCount; j++)
        {
            entities[j].active = true;
            entities[j].ghost = false;
            entities[j].startLevel(selectedIndex);
            entities[j].lanePosition = startX;
            entities[j].resetRace();
            // In phase 1 without autoPlay every kart starts flipped.
            if (phase == 1 && !autoPlay)
            {
                entities[j].flipped = true;
            }
        }
        // Setting the cached HUD values to -1 makes updateTimeDisplay treat every value as
        // changed, and 65535 marks every dirty flag.
        for (int k = 0; k < lastHudValues.length; k++)
        {
            lastHudValues[k] = -1;
        }
        addFlags(65535);
        // Score mode 2 from table 569 gives the karts a starting score from column 6 of table 570.
        final int scoreMode = GameData.getPixel(569, raceMode, 4);
        for (int l = 0; l < activeCount; l++)
        {
            switch (scoreMode)
            {
                case 2:
                    // Shifting left by 10 and dividing by 1024 returns the same number as long as
                    // the shift does not overflow; 300 stays 300.
                    entities[l].score = (GameData.getPixel(570, selectedIndex, 6) << 10) / 1024;
                    break;
            }
        }
        final Kart kart = entities[0];
        // A replay puts lastRecording on the player kart, and no ghost or recording is set up.
        if (replaying)
        {
            kart.loadRecording(lastRecording);
            kart.startReplay();
        }
        else
        {
            // The ghost kart is marked as such and its active flag set from state 6 before its
            // recording starts.
            if (ghostEnabled && ghostRecording != null)
            {
                entities[1].ghost = true;
                updateGhostShown();
                entities[1].loadRecording(ghostRecording);
                entities[1].startReplay();
            }
            // replayMode 1 marks a live recording; finishRound checks it before closing the stream
            // and collecting the bytes.
            if (recording)
            {
                kart.resetStreamState();
                kart.recordBuffer = new ByteArrayOutputStream();
                kart.recordWriter = new DataOutputStream(kart.recordBuffer);
                kart.replayMode = 1;
            }
        }
        scene.updateCamera(true);
        if (fromMenu)
        {
            ControlState.flush();
        }
    }

    /**
     * HUD flag 64 is raised only when the value really changes.
     */
    static final void setAutoAccelerate(final boolean autoAccelerate)
    {
        if (autoAccelerate != Race.autoAccelerate)
        {
            addFlags(64);
        }
        Race.autoAccelerate = autoAccelerate;
    }

    /**
     * The ghost kart's active flag follows state 6; without a ghost recording nothing changes.
     */
    public static final void updateGhostShown()
    {
        if (ghostRecording != null)
        {
            entities[1].active = (ControlState.getState(6) != 0);
        }
    }

    /**
     * Searches only the active karts. A kart that is not found also yields 0, the player's index.
     */
    public static final int indexOfEntity(final Kart kart)
    {
        int i = 0;
        final int activeCount = Race.activeCount;
        int index = 0;
        while (i < activeCount)
        {
            if (entities[i] == kart)
            {
                index = i;
                break;
            }
            i++;
        }
        return index;
    }

    /**
     * index starts at 0, so this returns entities[0] whenever at least one kart is active.
     */
    public static final Kart lastEntity()
    {
        int index = 0;
        if (index >= activeCount)
        {
            index = activeCount - 1;
        }
        return entities[index];
    }

    /**
     * Starts the 30-update results countdown and, when a recording is running, ends it. The bytes
     * then move into the kart's recording and the stream fields are cleared.
     */
    static final void finishRound()
    {
        cooldownFrames = 30;
        ControlState.clearPending(64);
        GameData.getText(228);
        if (recording && entities[0].replayMode == 1)
        {
            GameData.closeQuietly(entities[0].recordWriter);
            entities[0].recording = entities[0].recordBuffer.toByteArray();
            entities[0].recordWriter = null;
            entities[0].recordBuffer = null;
            // Resetting replayMode to 0 keeps a second call from closing the stream again.
            entities[0].replayMode = 0;
            // Only with saveAfterEnd does the finished recording become lastRecording, which
            // replays and ghosts use.
            if (saveAfterEnd)
            {
                lastRecording = entities[0].saveRecording();
            }
        }
    }

    /**
     * A replay only shows panel 12. Otherwise the result source is chosen, fail conditions are
     * checked and the rank is computed. Failure shows panel 16 and passing shows panel 17, after
     * the rank, best time and result texts are filled.
     */
    private static final void showResults()
    {
        if (replaying)
        {
            ControlState.showPanel(12, false);
            return;
        }
        // Result kind 1, 4 or 5 reads velocity, 2 reads boost, 3 reads markerDistance and any
        // other value reads the score. Row resultKind of table 568 supplies the format, the sort
        // direction, the threshold format and the label.
        final int resultKind = GameData.getPixel(569, raceMode, 3);
        final int rank3Threshold = GameData.getPixel(570, selectedIndex, 7);
        final int rank2Threshold = GameData.getPixel(570, selectedIndex, 8);
        final int rank1Threshold = GameData.getPixel(570, selectedIndex, 9);
        final int thresholdFormat = GameData.getPixel(568, resultKind, 2);
        final int format = GameData.getPixel(568, resultKind, 0);
        final int direction = GameData.getPixel(568, resultKind, 1);
        final int labelText = GameData.getPixel(568, resultKind, 3);
        int result;
        int rankedResult;
        switch (resultKind)
        {
            case 1:
            case 4:
            case 5:
                result = entities[0].velocity;
                rankedResult = result;
                break;
            case 2:
                result = entities[0].boost;
                rankedResult = result;
                break;
            case 3:
                result = entities[0].markerDistance;
                rankedResult = result;
                break;
            default:
                result = toWholeUnits(entities[0].score);
                rankedResult = result;
                break;
        }
        String items = null;
        // Modes 4 and 10 fail while any required item was never tallied, with the list of missing
        // names as the reason. Mode 3 fails when the score is above the limit in column 10, with
        // the formatted limit as the reason.
        switch (raceMode)
        {
            case 4:
            case 10:
                int collected = 0;
                for (int i = 0; i < 18; i++)
                {
                    if (entities[0].tallies[i] > 0)
                    {
                        collected |= 1 << i;
                    }
                }
                final StringBuffer missing;
                if ((missing = buildItemList(selectedIndex, collected, false)).length() > 0)
                {
                    items = missing.toString();
                    break;
                }
                break;
            case 3:
                final int limit = GameData.getPixel(570, selectedIndex, 10);
                if (toWholeUnits(entities[0].score) > limit)
                {
                    items = formatValue(limit, 0);
                    break;
                }
                break;
        }
        // Flags 6, 5 and 4 replace the result with the threshold for rank 1, 2 or 3 and clear any
        // fail reason.
        if (GameScreen.hasFlag(6))
        {
            rankedResult = (result = rank1Threshold);
            items = null;
        }
        else if (GameScreen.hasFlag(5))
        {
            rankedResult = (result = rank2Threshold);
            items = null;
        }
        else if (GameScreen.hasFlag(4))
        {
            rankedResult = (result = rank3Threshold);
            items = null;
        }
        // Multiplying by direction turns the comparisons round when lower is better. With
        // direction -1, thresholds 3000, 2500 and 2000 and a result of 2400: -2400 >= -3000 gives
        // rank 3 and -2400 >= -2500 gives rank 2, but -2400 >= -2000 fails, so the rank stays 2.
        int rank = 0;
        if (items == null && rankedResult * direction >= rank3Threshold * direction)
        {
            rank = 3;
            if (rankedResult * direction >= rank2Threshold * direction)
            {
                rank = 2;
                if (rankedResult * direction >= rank1Threshold * direction)
                {
                    rank = 1;
                }
            }
        }
        final String resultText = formatValue(result, format);
        final String label = GameData.getText(labelText);
        GameData.texts[296] = label;
        GameData.texts[298] = resultText;
        newBest = false;
        int passed;
        // On failure text 297 holds the fail reason, or the formatted rank 3 threshold when there
        // is none, and list 12 points at entry 220.
        if (rank == 0)
        {
            if (items == null)
            {
                items = formatValue(rank3Threshold, thresholdFormat);
            }
            GameData.texts[297] = items;
            ControlState.slotIndices[12] = (byte)ControlState.findSlot(12, 220);
            passed = 0;
        }
        else
        {
            final String rankText = GameData.getText(GameData.getPixel(564, rank, 0));
            GameData.texts[299] = rankText;
            // offerUpgrade records the rank only when it beats the one held for this zone.
            offerUpgrade(selectedIndex, rank);
            lastRank = rank;
            // lastRecording goes along as the ghost only when ghosts are enabled.
            byte[] ghost = null;
            if (ghostEnabled && lastRecording != null)
            {
                ghost = lastRecording;
            }
            // newBest is set from bindSlot; on success the zone, result, direction and ghost are
            // stored as the bound record, and text 30 combines rank and result.
            if (newBest = ControlState.bindSlot(selectedIndex, result, direction) > -1)
            {
                ControlState.boundZone = selectedIndex;
                ControlState.boundResult = result;
                ControlState.boundDirection = direction;
                ControlState.boundGhost = ghost;
            }
            if (newBest)
            {
                GameData.setText(30, rankText, resultText);
            }
            ControlState.slotIndices[12] = (byte)ControlState.findSlot(12, 221);
            passed = 1;
        }
        if (passed != 0)
        {
            ControlState.showPanel(17, false);
            return;
        }
        ControlState.showPanel(16, false);
    }

    /** Records a rank for a zone when it is better than the one already held. */
    public static final void offerUpgrade(final int zone, final int rank)
    {
        // Lower rank numbers are better, and 0 means no rank yet. With rank 2 held, a new rank 1
        // adds item 13 and a new rank 3 is ignored. Ranks 1, 2 and 3 map to item groups 13, 11 and
        // 9.
        final int upgradeLevel = upgradeLevel(zone);
        if (rank == 0 || (rank >= upgradeLevel && upgradeLevel != 0))
        {
            return;
        }
        switch (rank)
        {
            case 1:
                ControlState.addItem(13, zone);
                break;
            case 2:
                ControlState.addItem(11, zone);
                break;
            case 3:
                ControlState.addItem(9, zone);
                break;
        }
    }

    /** Best rank held for a zone: 1 to 3, or 0 when none. */
    public static final int upgradeLevel(final int zone)
    {
        // The best rank is checked first, so a zone that holds several rank items reports its
        // best.
        if (ControlState.hasItem(13, zone))
        {
            return 1;
        }
        if (ControlState.hasItem(11, zone))
        {
            return 2;
        }
        if (ControlState.hasItem(9, zone))
        {
            return 3;
        }
        return 0;
    }

    /** Formats a value as a time, a number, a text or a rank name. */
    private static String formatValue(final int value, final int format)
    {
        String text = null;
        // Format 0 is a time, 1 a plain number, 2 a number inside text 42 and 3 the name of rank 1
        // to 3. Any other format, or format 3 with another value, returns null.
        switch (format)
        {
            case 0:
                if (value < 0)
                {
                    text = GameData.getText(315);
                    break;
                }
                // The value is read as 60 ms units, as in updateTimeDisplay. 2050 gives 123000 ms
                // and so 2 minutes, shown as "02". A negative value shows text 315 instead.
                final int millis = value * 60;
                final int minutes = millis / 60000;
                final int secondsPart = GameScreen.getSecondsPart(millis);
                final int hundredthsPart = GameScreen.getHundredthsPart(millis);
                String minutesText;
                // Minutes, seconds and hundredths are each zero-padded to two digits before being
                // merged into template 43.
                if (minutes < 10)
                {
                    minutesText = new StringBuffer().append('0').append(String.valueOf(minutes)).toString();
                }
                else
                {
                    minutesText = String.valueOf(minutes);
                }
                String secondsText;
                if (secondsPart < 10)
                {
                    secondsText = new StringBuffer().append('0').append(String.valueOf(secondsPart)).toString();
                }
                else
                {
                    secondsText = String.valueOf(secondsPart);
                }
                String hundredthsText;
                if (hundredthsPart < 10)
                {
                    hundredthsText = new StringBuffer().append('0').append(String.valueOf(hundredthsPart)).toString();
                }
                else
                {
                    hundredthsText = String.valueOf(hundredthsPart);
                }
                GameData.formatText(43, new String[]
                {
                    minutesText, secondsText, hundredthsText
                });
                text = GameData.getText(43);
                break;
            case 2:
                GameData.setText(42, String.valueOf(value));
                text = GameData.getText(42);
                break;
            case 1:
                text = String.valueOf(value);
                break;
            case 3:
                switch (value)
                {
                    case 1:
                        text = GameData.getText(164);
                        break;
                    case 2:
                        text = GameData.getText(163);
                        break;
                    case 3:
                        text = GameData.getText(162);
                        break;
                }
                break;
        }
        return text;
    }

    /**
     * Applies the choice in row choice of table 571 and sets action (5, 18). Column 2 of table 567
     * for the choice's kind marks a choice as single-use: such a choice applies only once, tracked
     * with item group 17. A negative choice, or a single-use choice already taken, returns false.
     */
    public static final boolean tryUnlock(final int choice)
    {
        if (choice >= 0)
        {
            int onceOnly;
            if ((onceOnly = ((GameData.getPixel(567, GameData.getPixel(571, choice, 1), 2) != 0) ? 1 : 0)) == 0)
            {
                applyChoice(choice);
                ControlState.setAction(5, 18);
                return true;
            }
            if (!ControlState.hasItem(17, choice))
            {
                ControlState.addItem(17, choice);
                applyChoice(choice);
                ControlState.setAction(5, 18);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on the choice's kind from table 571. Kind 1 writes the number in column 2 into the
     * kind's target text, kind 2 unlocks the zone in column 2 and names it, and kind 3 unlocks the
     * rider in column 2. The target text is then copied to text 302.
     */
    private static final void applyChoice(final int choice)
    {
        final int kind = GameData.getPixel(571, choice, 1);
        final int choiceText = GameData.getPixel(571, choice, 0);
        final int targetText = GameData.getPixel(567, kind, 0);
        switch (kind)
        {
            case 1:
                GameData.setText(targetText, String.valueOf(GameData.getPixel(571, choice, 2)));
                break;
            case 2:
                final int zone = GameData.getPixel(571, choice, 2);
                final int label;
                final int mode = GameData.getPixel(570, zone, 1);
                // Item group 15 is the one isAvailable checks for condition 7, so after this the
                // zone is selectable.
                ControlState.addItem(15, zone);
                final int upgradeRow;
                if ((upgradeRow = GameData.indexOfValue(573, 3, zone)) >= 0)
                {
                    label = GameData.getPixel(573, upgradeRow, 0);
                }
                else
                {
                    label = GameData.getPixel(569, mode, 0);
                }
                GameData.setText(targetText, GameData.getText(label));
                break;
            // Item group 20 is the one isAvailable checks for condition 18.
            case 3:
                unlockedRider = GameData.getPixel(571, choice, 2);
                ControlState.addItem(20, unlockedRider);
                GameData.setText(targetText, GameData.getText(choiceText));
                break;
            default:
                break;
        }
        final String text = GameData.getText(targetText);
        GameData.texts[302] = text;
    }

    /**
     * Selects a zone for the menus and fills its texts: 88 and 89 with the upgrade name and info,
     * 86 with the mode name, 300 with the goal, 6 with the three thresholds and 30 with the best
     * result.
     */
    public static final void loadZoneInfo(final int selectedSlot)
    {
        Race.selectedSlot = selectedSlot;
        // zoneIndex stays -1 for a zone without an upgrade row, which makes hasZone false.
        zoneIndex = GameData.indexOfValue(573, 3, selectedSlot);
        final int mode = GameData.getPixel(570, selectedSlot, 1);
        final int rank3Threshold = GameData.getPixel(570, selectedSlot, 7);
        final int rank2Threshold = GameData.getPixel(570, selectedSlot, 8);
        final int rank1Threshold = GameData.getPixel(570, selectedSlot, 9);
        // The thresholds are formatted like the mode's results, with the threshold format from
        // table 568.
        final int thresholdFormat = GameData.getPixel(568, GameData.getPixel(569, mode, 3), 2);
        if (hasZone())
        {
            final int upgradeName = GameData.getPixel(573, zoneIndex, 1);
            final int upgradeInfo = GameData.getPixel(573, zoneIndex, 2);
            final String name = GameData.getText(upgradeName);
            GameData.texts[88] = name;
            final String info = GameData.getText(upgradeInfo);
            GameData.texts[89] = info;
        }
        else
        {
            GameData.texts[88] = "";
            GameData.texts[89] = "";
        }
        final String modeName = GameData.getText(GameData.getPixel(569, mode, 0));
        GameData.texts[86] = modeName;
        final int goalText = GameData.getPixel(569, mode, 2);
        // Mode 3 shows its time limit as the goal. Modes 4 and 10 list every required item, since
        // nothing counts as collected here.
        if (mode == 3)
        {
            GameData.setText(goalText, formatValue(GameData.getPixel(570, selectedSlot, 10), 0));
        }
        else if (mode == 4 || mode == 10)
        {
            GameData.setText(goalText, buildItemList(selectedSlot, 0, true).toString());
        }
        final String goal = GameData.getText(goalText);
        GameData.texts[300] = goal;
        GameData.formatText(6, new String[]
        {
            formatValue(rank3Threshold, thresholdFormat), formatValue(rank2Threshold, thresholdFormat), formatValue(rank1Threshold, thresholdFormat)
        });
        GameData.texts[301] = "";
        // Condition 9 reads Race.selectedSlot, so it has to be set at the top of this method
        // before this check. With no rank held, text 30 pairs text 165 with text 315.
        if (isAvailable(9, selectedSlot))
        {
            final int resultKind = GameData.getPixel(569, GameData.getPixel(570, Race.selectedSlot, 1), 3);
            final int format = GameData.getPixel(568, resultKind, 0);
            final int labelText = GameData.getPixel(568, resultKind, 3);
            final String bestText = formatValue(ControlState.table[Race.selectedSlot][0], format);
            GameData.setText(30, GameData.getText(labelText), bestText);
        }
        else
        {
            GameData.setText(30, GameData.getText(165), GameData.getText(315));
        }
    }

    private static StringBuffer buildItemList(final int zone, final int collected, final boolean listText)
    {
        final StringBuffer sb = new StringBuffer();
        // Column 10 is an item bitmask here; a required item appears only when its bit is clear in
        // collected. Every name ends in a newline, so a non-empty result means at least one item.
        for (int required = GameData.getPixel(570, zone, 10), i = 0; i < 18; ++i)
        {
            final int bit = 1 << i;
            if ((required & bit) != 0 && (collected & bit) == 0)
            {
                // listText chooses column 1 of table 562 for menu names and column 0 for result
                // names.
                sb.append(GameData.getText(GameData.getPixel(562, i, listText ? 1 : 0)));
                sb.append('\n');
            }
        }
        return sb;
    }

    public static void refreshLists(final int list, final int labelTable, final int unused, final int selected)
    {
        // Walks every slot of the list and rewrites each slot value from the labelTable row it
        // holds.
        final int count = ControlState.countSlots(list);
        for (int i = 0; i < count; ++i)
        {
            final int row;
            if ((row = ControlState.getSlotValue(list, i)) != -1)
            {
                if (ControlState.canSet(list, i))
                {
                    ControlState.setSlotValue(list, i, GameData.getPixel(labelTable, row, 0));
                    // Entries holding -1 are skipped; settable ones take their label from column 0
                    // of labelTable, others take 115. The index is stored as a byte, so it must
                    // stay below 128.
                    if (selected >= 0 && row == selected)
                    {
                        ControlState.slotIndices[list] = (byte)i;
                    }
                }
                else
                {
                    ControlState.setSlotValue(list, i, 115);
                }
            }
        }
    }

    /**
     * Answers menu conditions by number; unknown conditions, and 12 and 19, are always true.
     */
    public static final boolean isAvailable(final int condition, final int value)
    {
        boolean available = true;
        switch (condition)
        {
            // A zone is available below 47 when flag 1 is set or item 15 unlocked it.
            case 7:
                if (value < 47 && (GameScreen.hasFlag(1) || ControlState.hasItem(15, value)))
                {
                    available = true;
                }
                else
                {
                    available = false;
                }
                return available;
            case 9:
                // Checks selectedSlot; value is ignored.
                if (upgradeLevel(selectedSlot) != 0)
                {
                    available = true;
                }
                else
                {
                    available = false;
                }
                return available;
            // List value is available when any of its zone entries, the kind 44 that loadSlot
            // writes, is an available zone.
            case 6:
            {
                final int count = ControlState.countSlots(value);
                for (int i = 0; i < count; ++i)
                {
                    if (ControlState.getSlotKind(value, i) == 44 && isAvailable(7, ControlState.getSlotValue(value, i)))
                    {
                        return true;
                    }
                }
                return false;
            }
            // True when some zone after selectedIndex is available, as findNextAvailable finds it.
            case 8:
                if (findNextAvailable(selectedIndex) <= -1)
                {
                    available = false;
                }
                return available;
            // Condition 11 holds once the title is gone; 15 holds outside a replay, 14 inside one,
            // 13 while lastRecording exists and 16 while a ghost is loaded.
            case 11:
                if (!titleActive)
                {
                    available = true;
                }
                else
                {
                    available = false;
                }
                return available;
            case 15:
                if (!replaying)
                {
                    available = true;
                }
                else
                {
                    available = false;
                }
                return available;
            case 13:
                if (lastRecording != null)
                {
                    available = true;
                }
                else
                {
                    available = false;
                }
                return available;
            case 16:
                if (ghostRecording != null)
                {
                    available = true;
                }
                else
                {
                    available = false;
                }
                return available;
            case 14:
                if (replaying)
                {
                    available = true;
                }
                else
                {
                    available = false;
                }
                return available;
            case 17:
            {
                // counts the set bits of state 20; needs more than one unless flag 2 is set
                final int bits = ControlState.getState(20);
                int pairs;
                int nibbles;
                int bytes;
                int halves;
                int count;
                // This is a bit count by pairs, nibbles, bytes and halves, keeping 6 bits. A state
                // of 5 has two bits set and passes; a state of 4 has one bit and fails.
                if (!GameScreen.hasFlag(2) && ((count = (halves = (bytes = ((nibbles = ((pairs = bits - (bits >>> 1 & 0x55555555)) >>> 2 & 0x33333333)
                        + (pairs & 0x33333333)) >>> 4) + nibbles & 0xf0f0f0f) + (bytes >>> 8)) + (halves >>> 16)) & 0x3f) <= 1)
                {
                    return false;
                }
                return true;
            }
            // A rider is available when flag 2 is set or item 20 unlocked it.
            case 18:
                if (GameScreen.hasFlag(2) || ControlState.hasItem(20, value))
                {
                    available = true;
                }
                else
                {
                    available = false;
                }
                return available;
            case 12:
                return true;
            case 19:
                return true;
            default:
                return true;
        }
    }

    /**
     * Searches the zones after zone, up to 46. A zone of -1 searches from 0, and -1 comes back
     * when no later zone is available.
     */
    public static final int findNextAvailable(int zone)
    {
        ++zone;
        for (int i = zone; i < 47; ++i)
        {
            if (isAvailable(7, i))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing while menuMode is 0. Otherwise it clears the frame clip, draws header and
     * footer bands, the bottom-left sprite for most panels and a coloured stripe on the right
     * edge.
     */
    public static final void paintBackdrop(final Graphics graphics, final int panel)
    {
        boolean showSprite = true;
        if (ControlState.menuMode == 0)
        {
            return;
        }
        final int screenHeight = GameScreen.getScreenHeight();
        final int screenWidth = GameScreen.getScreenWidth();
        // This fills the clip of GameScreen.frameGraphics, not of the graphics passed in.
        GameScreen.frameGraphics.setColor(-11534336);
        GameScreen.frameGraphics.fillRect(GameScreen.frameGraphics.getClipX(), GameScreen.frameGraphics.getClipY(), GameScreen.frameGraphics.getClipWidth(), GameScreen.frameGraphics.getClipHeight());
        final int headerHeight = ControlState.headerHeight;
        final int footerY = GameScreen.getBottomRowY() - 4;
        graphics.setColor(-12451840);
        graphics.fillRect(0, 0, screenWidth, headerHeight);
        graphics.fillRect(0, footerY, screenWidth, screenHeight - footerY);
        // Panels 3, 5, 7 to 11, 16 and 17 are drawn without sprite 15.
        switch (panel)
        {
            case 3:
            case 5:
            case 16:
            case 17:
                showSprite = false;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                showSprite = false;
                break;
        }
        if (showSprite)
        {
            GameScreen.drawSpriteAligned(15, 0, GameScreen.getBottomRowY(), Graphics.BOTTOM | Graphics.LEFT);
        }
        // Image 14 is read as one colour per column, its width wide, against the right edge. Each
        // nonzero colour draws a vertical line from the header to the footer, and zero leaves the
        // column unpainted.
        final int stripeX = screenWidth - GameData.getWidth(14);
        int colorIndex = 0;
        final int[] ints = GameData.getInts(14);
        for (int j = stripeX; j < screenWidth; ++j)
        {
            final int color;
            if ((color = ints[colorIndex++]) != 0)
            {
                graphics.setColor(color);
                graphics.drawLine(j, headerHeight, j, footerY);
            }
        }
    }

    /**
     * Slides the vehicle sprite from table 563 and the rider sprite from table 576 toward two
     * target spots, top-left and bottom-right. graphics is used only to undo its translation and
     * put it back afterwards.
     */
    public static final void paintPortraits(final Graphics graphics, final boolean vehicleChooser, final boolean snap)
    {
        int translateX = 0;
        int translateY = 0;
        if (graphics != null)
        {
            translateX = graphics.getTranslateX();
            translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
        }
        final int top = ControlState.headerHeight + 4;
        final int bottom = ControlState.getFooterY();
        final int firstSprite = GameData.getPixel(563, shownVehicle, 1);
        final int secondSprite = GameData.getPixel(576, shownRider, 1);
        int leftSprite;
        int rightSprite;
        // vehicleChooser swaps which sprite goes top-left and which bottom-right. firstX and firstY
        // always carry firstSprite; secondX and secondY carry secondSprite.
        if (vehicleChooser)
        {
            leftSprite = firstSprite;
            rightSprite = secondSprite;
        }
        else
        {
            leftSprite = secondSprite;
            rightSprite = firstSprite;
        }
        final int space = bottom - top;
        final int leftHeight = GameData.getHeight(leftSprite);
        final int rightHeight = GameData.getHeight(rightSprite);
        // The left sprite sits 60/1024 of the screen width in from the left edge, 14 pixels on a
        // 240-pixel screen. The right sprite ends 50/1024 in from the right edge, 11 pixels there.
        final int leftX = GameScreen.getScreenWidth() * 60 >> 10;
        int leftY;
        // The left sprite sits a quarter of the spare height below top and never above top. With
        // 200 pixels of space and an 80-pixel sprite it sits 30 below top.
        if ((leftY = top + (space - leftHeight >> 2)) < top)
        {
            leftY = top;
        }
        final int rightX = GameScreen.getScreenWidth() - GameData.getWidth(rightSprite) - (GameScreen.getScreenWidth() * 50 >> 10);
        int rightY;
        // The right sprite is placed the same quarter above the bottom, but it never reaches below
        // bottom minus its height.
        if ((rightY = bottom - rightHeight - (space - rightHeight >> 2)) > bottom - rightHeight)
        {
            rightY = bottom - rightHeight;
        }
        final int leftTargetX = leftX << 10;
        final int leftTargetY = leftY << 10;
        final int rightTargetX = rightX << 10;
        final int rightTargetY = rightY << 10;
        // snap only sets the start positions and draws nothing. The first sprite starts one width
        // left of the left target, and the second starts its own height above the top edge.
        if (snap)
        {
            firstX = leftTargetX - (GameData.getWidth(leftSprite) << 10);
            firstY = leftTargetY;
            secondX = rightTargetX;
            secondY = -(GameData.getHeight(rightSprite) << 10);
        }
        else if (vehicleChooser)
        {
            // Each call moves a quarter of the remaining distance: from 0 toward 40960, firstX
            // gains 10240.
            firstX += leftTargetX - firstX << 8 >> 10;
            firstY += leftTargetY - firstY << 8 >> 10;
            secondX += rightTargetX - secondX << 8 >> 10;
            secondY += rightTargetY - secondY << 8 >> 10;
            // The sprite that is not chosen is drawn first, behind. The chosen one follows: first
            // its column 2 image, then its main sprite on top at the same spot.
            GameScreen.drawSprite(secondSprite, secondX >> 10, secondY >> 10);
            GameScreen.drawSprite(GameData.getPixel(563, shownVehicle, 2), firstX >> 10, firstY >> 10);
            GameScreen.drawSprite(firstSprite, firstX >> 10, firstY >> 10);
        }
        else
        {
            firstX += rightTargetX - firstX << 8 >> 10;
            firstY += rightTargetY - firstY << 8 >> 10;
            secondX += leftTargetX - secondX << 8 >> 10;
            secondY += leftTargetY - secondY << 8 >> 10;
            // In the rider chooser the vehicle goes behind, and the rider is drawn with its column
            // 2 image under it.
            GameScreen.drawSprite(firstSprite, firstX >> 10, firstY >> 10);
            GameScreen.drawSprite(GameData.getPixel(576, shownRider, 2), secondX >> 10, secondY >> 10);
            GameScreen.drawSprite(secondSprite, secondX >> 10, secondY >> 10);
        }
        if (graphics != null)
        {
            graphics.translate(translateX, translateY);
        }
    }

    public static void drawRightLabel(final Graphics graphics, int y, final int right, final int textId)
    {
        drawLabel(graphics, y, right, GameData.getText(textId));
    }

    public static void drawLabel(final Graphics graphics, final int y, final int right, final String s)
    {
        int x;
        // The text ends at x right and never starts left of 2.
        if ((x = right - GlyphTable.stringWidth(GameScreen.boldMediumFont, s)) < 2)
        {
            x = 2;
        }
        GameScreen.drawText(graphics, GameScreen.boldMediumFont, -1138688, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Creates the scene and its renderer when they are missing and sizes the viewport to the
     * screen. The 3D objects are made only once, while viewState is still null.
     */
    private static void initRenderer()
    {
        if (scene == null)
        {
            scene = new Collider();
        }
        final int screenWidth = GameScreen.getScreenWidth();
        final int screenHeight = GameScreen.getScreenHeight();
        if (scene.renderer == null)
        {
            scene.renderer = new SceneRenderer();
        }
        GameData.setRect(scene.viewportRect, 0, 0, screenWidth, screenHeight);
        final SceneRenderer renderer = scene.renderer;
        renderer.viewportX = 0;
        renderer.viewportY = 0;
        renderer.viewportWidth = screenWidth;
        renderer.viewportHeight = screenHeight;
        // In any orientation other than landscape the viewport takes the swapped size and draws
        // into an off-screen image of that size; in landscape no image is used.
        if (GameScreen.orientation != GameScreen.landscape)
        {
            renderer.viewportWidth = screenHeight;
            renderer.viewportHeight = screenWidth;
            renderer.backImage = Image.createImage(renderer.viewportWidth, renderer.viewportHeight);
            renderer.targetGraphics = renderer.backImage.getGraphics();
        }
        else
        {
            renderer.targetGraphics = null;
            renderer.backImage = null;
        }
        // A background that already exists keeps its colour and clear setting through the
        // renderer's setBackground.
        if (SceneRenderer.background != null)
        {
            renderer.setBackground(SceneRenderer.background.getColor(), renderer.imageId, renderer.mirrored, SceneRenderer.background.isColorClearEnabled());
        }
        SceneRenderer.graphics3D = Graphics3D.getInstance();
        // The one-time setup creates transforms and 4x4 matrices whose last element is 1, an
        // ambient light of intensity 1 added to Graphics3D, a background that clears colour and
        // depth, a directional light and a camera.
        if (renderer.viewState == null)
        {
            renderer.viewState = new BodyState();
            SceneRenderer.cameraTransform = new Transform();
            SceneRenderer.worldTransform = new Transform();
            (SceneRenderer.viewMatrix = new float[16])[15] = 1.0f;
            (SceneRenderer.worldMatrix = new float[16])[15] = 1.0f;
            (SceneRenderer.ambientLight = new Light()).setMode(Light.AMBIENT);
            SceneRenderer.ambientLight.setIntensity(1.0f);
            (SceneRenderer.background = new Background()).setColorClearEnable(true);
            SceneRenderer.background.setDepthClearEnable(true);
            SceneRenderer.graphics3D.addLight(SceneRenderer.ambientLight, new Transform());
            (SceneRenderer.directionalLight = new Light()).setMode(Light.DIRECTIONAL);
            SceneRenderer.lightTransform = new Transform();
            // The light direction comes from row 1 of table 582, columns 2 to 4, with y and z
            // negated. It is normalised and becomes the z axis of the matrix.
            final Matrix matrix;
            (matrix = new Matrix()).zAxis.x = GameData.getPixel(582, 1, 2);
            matrix.zAxis.y = -GameData.getPixel(582, 1, 3);
            matrix.zAxis.z = -GameData.getPixel(582, 1, 4);
            matrix.zAxis.normalize();
            final Transform lightTransform = SceneRenderer.lightTransform;
            final Vec3 zero = Vec3.ZERO;
            // 0.0009765625 is 1/1024, which turns the matrix's 10-bit fixed values into floats.
            // The axes go in as columns of a row-major 4x4 with no translation.
            SceneRenderer.worldMatrix[0] = 0.0009765625f * matrix.xAxis.x;
            SceneRenderer.worldMatrix[1] = 0.0009765625f * matrix.yAxis.x;
            SceneRenderer.worldMatrix[2] = 0.0009765625f * matrix.zAxis.x;
            SceneRenderer.worldMatrix[3] = zero.x;
            SceneRenderer.worldMatrix[4] = 0.0009765625f * matrix.xAxis.y;
            SceneRenderer.worldMatrix[5] = 0.0009765625f * matrix.yAxis.y;
            SceneRenderer.worldMatrix[6] = 0.0009765625f * matrix.zAxis.y;
            SceneRenderer.worldMatrix[7] = zero.y;
            SceneRenderer.worldMatrix[8] = 0.0009765625f * matrix.xAxis.z;
            SceneRenderer.worldMatrix[9] = 0.0009765625f * matrix.yAxis.z;
            SceneRenderer.worldMatrix[10] = 0.0009765625f * matrix.zAxis.z;
            SceneRenderer.worldMatrix[11] = zero.z;
            SceneRenderer.worldMatrix[12] = 0.0f;
            SceneRenderer.worldMatrix[13] = 0.0f;
            SceneRenderer.worldMatrix[14] = 0.0f;
            SceneRenderer.worldMatrix[15] = 1.0f;
            lightTransform.set(SceneRenderer.worldMatrix);
            // Column 1 of row 1 of table 582 is the light intensity in 10-bit fixed point, so 1024
            // gives 1.0.
            SceneRenderer.directionalLight.setIntensity(GameData.getPixel(582, 1, 1) * 0.0009765625f);
            SceneRenderer.camera = new Camera();
        }
        // The renderer is sized on every call, with the swapped sizes outside landscape.
        renderer.setScreenSize(renderer.viewportWidth, renderer.viewportHeight);
        SceneRenderer.meshOffsets = GameData.getInts(319);
    }
}
