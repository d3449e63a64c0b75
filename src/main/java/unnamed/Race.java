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
    public static int focusCell;

    /** While bit 0 is set, karts raise no effect flags. */
    public static int raceFlags;

    /** Zone whose details were loaded by loadZoneInfo. */
    public static int selectedSlot;

    /** Setting 18, handed to the player kart at race start. */
    public static int vehicle;

    /** Setting 19, stored as the player kart's rider. */
    public static int rider;

    /** Last value unlocked through item group 20. */
    private static int pendingCost;

    /** Row of table 569 for the current race mode. */
    public static int raceMode;

    /** When 1, karts are capped and their idleFrames tracked against baseTime. */
    public static int phase;

    /** Reference subtracted from a kart's position when computing idleFrames. */
    public static int baseTime;

    /** Chooses how karts with positive idleFrames are handled. */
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
    private static final int[] timeFields = new int[6];

    /** Previous HUD values used to render only changed digits. */
    private static final int[] lastTimeFields = new int[6];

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

    private Race() {}

    /**
     * Draws live messages from slot 15 down to 0, each one line above the last, starting above the
     * bottom 24 pixels. Order follows slot index, not age.
     */
    public static final void paintMessages(Graphics g)
    {
        final int sh = GameScreen.getScreenHeight();
        final int i = 24;
        int dh = sh - i;
        final int lineHeight = GlyphTable.height(GameScreen.smallFont);
        final int sw = GameScreen.getScreenWidth();
        int nextY = dh - 2 - lineHeight;
        final int n = lineHeight + 2;
        int i2 = sw - 2;
        for (int i3 = 15; i3 >= 0; i3--)
        {
            if (messageAges[i3] > 0)
            {
                drawCenteredText(g, messages[i3], i2, nextY, 24);
                byte[] array = messageAges;
                // A message starts at age 80 and loses 2 per paint, so it shows for 40 paints and
                // lands exactly on 0.
                array[i3] -= 2;
                nextY -= n;
            }
        }
    }

    /** Adds HUD dirty flags. */
    public static final void addFlags(int flags)
    {
        pendingFlags |= flags;
    }

    /** True for key 3, or for key 5 while state 17 is ready. */
    public static final boolean isConfirmKey(int key)
    {
        if (key != 3 && (key != 5 || !ControlState.isReady(17, -1)))
        {
            return false;
        }
        return true;
    }

    public static final void applyKeyHold(int item, int actionId)
    {
        final int i = actionId < 0 ? 7 : 6;
        if (item == 3)
        {
            ControlState.actionCounts[item] = 2;
            ControlState.setAction(i, 5);
        }
        if (item == 5 && ControlState.isReady(17, -1))
        {
            ControlState.actionCounts[item] = 2;
            ControlState.setAction(i, 3);
        }
    }

    /** Draws one status bar chosen from the kart's current state. */
    public static void paintRaceStatus(Graphics g, Kart entity, int levelId)
    {
        // Only the first non-zero cooldown is drawn, and while cooling down nothing else is.
        if (entity.cooldownActive)
        {
            for (int i = 0; i < 5; i++)
            {
                final int n2;
                if ((n2 = entity.cooldowns[i]) > 0)
                {
                    drawStatBar(g, GameScreen.getScreenWidth() >> 1, levelId, Kart.cooldownTable[i][0], n2, Kart.cooldownTable[i][1]);
                    return;
                }
            }
            return;
        }
        if (entity.idleFrames != 0 && entity.idleFrames > -15)
        {
            // Covers idleFrames from -14 upward, excluding 0. At -5 the bar is 10 of 15; a
            // positive value exceeds 15 and prints as the excess, so 3 prints "3".
            drawStatBar(g, GameScreen.getScreenWidth() >> 1, levelId, 161, 15 + entity.idleFrames, 15);
            return;
        }
        if (entity.wheelieRun > 15)
        {
            drawStatBar(g, GameScreen.getScreenWidth() >> 1, levelId, 49, entity.wheelieRun, 35);
            return;
        }
        if (entity.stoppieRun > 15)
        {
            drawStatBar(g, GameScreen.getScreenWidth() >> 1, levelId, 50, entity.stoppieRun, 30);
            return;
        }
        final int n3;
        if ((n3 = entity.state) >= 0)
        {
            final int n4;
            if ((n4 = GameData.getPixel(562, n3, 0)) != -1)
            {
                drawStatBar(g, GameScreen.getScreenWidth() >> 1, levelId, n4, 0, -1);
            }
        }
    }

    public static void drawTallies(Kart kart, int n, int y)
    {
        // A finished kart's tallies blink every other update (each update counts frameCounter
        // up by 2). Each row shows at most 5 icons.
        if (!kart.isFinished() || (frameCounter & 2) == 0)
        {
            final int min = Math.min(kart.attempts, 5);
            final int min2 = Math.min(kart.streak, 5);
            final int min3 = Math.min(kart.lastStreak, 5);
            final int n2 = GameScreen.getFrameWidth(8);
            GameData.getPixel(44, 8, 4);
            n = n + (n2 >> 1);
            for (int i = 0; i < min2; i++)
            {
                GameScreen.drawIcon(8, n, y, 1);
                n = n + n2 + 1;
            }
            for (int j = 0; j < min; j++)
            {
                GameScreen.drawIcon(8, n, y, 0);
                n = n + n2 + 1;
            }
            for (int k = 0; k < min3; k++)
            {
                GameScreen.drawIcon(8, n, y, 2);
                n = n + n2 + 1;
            }
        }
    }

    private static final void drawStatBar(final Graphics g, int n, int y, final int n2, final int n3, final int n4)
    {
        if (n2 == -1)
        {
            return;
        }
        final String text = GameData.getText(n2);
        final int width = GlyphTable.stringWidth(GameScreen.smallFont, text);
        drawCenteredText(g, text, n, y, 17);
        y += GlyphTable.height(GameScreen.smallFont) + 2;
        if (n3 <= n4)
        {
            // Fills width * n3 / n4 pixels in 10-bit fixed point. Width 60, n4 15 and n3 5 give
            // 61440 / 15 = 4096, then 5 * 4096 >> 10 = 20 pixels.
            final int n5 = n3 * ((width << 10) / n4) >> 10;
            n = n - (width >> 1);
            g.setColor(-16119286);
            g.fillRect(n + 1, y + 1, width, 2);
            g.setColor(-864252);
            g.fillRect(n, y, n5, 2);
        }
        else if (n4 != -1)
        {
            drawCenteredText(g, String.valueOf(n3 - n4), n, y, 17);
        }
    }

    public static final void drawCenteredText(final Graphics graphics, final String s, final int n, final int n2, final int n3)
    {
        GameScreen.drawText(graphics, GameScreen.smallFont, 16701443, s, n, n2, n3);
    }

    private static final int toWholeUnits(final int n)
    {
        return n << 10 >> 10;
    }

    public static final void updateTimeDisplay(final Kart kart)
    {
        final int n = toWholeUnits(kart.score) * 60;
        timeFields[0] = n / 60000;
        timeFields[1] = GameScreen.getSecondsPart(n);
        timeFields[2] = GameScreen.getHundredthsPart(n);
        timeFields[3] = kart.velocity;
        timeFields[4] = roundCounter;
        timeFields[5] = kart.boost;
        int k = 0;
        // Each field owns a fixed run of hudDigits whose length is column 4 of table 40, so k
        // advances even for unchanged fields. The runs must total at most 14.
        for (int i = 0; i < 6; i++)
        {
            final int pixel = GameData.getPixel(40, i, 4);
            final int n2;
            if ((n2 = timeFields[i]) != lastTimeFields[i])
            {
                lastTimeFields[i] = n2;
                addFlags(GameData.getPixel(40, i, 2));
                final int pixel2 = GameData.getPixel(40, i, 5);
                // Column 5 is the largest value shown, so the divisor starts at its leading place.
                // With a cap of 999 and 3 digits the divisor is 100: 1234 shows as 9 9 9, and 57
                // as 0 5 7.
                int n3 = (n2 < pixel2) ? n2 : pixel2;
                int n5 = (pixel2 + 1) / 10;
                int digit = k;
                for (int j = 0; j < pixel; j++)
                {
                    final int n6 = n3 / n5;
                    n3 -= n6 * n5;
                    n5 /= 10;
                    hudDigits[digit++] = n6;
                }
            }
            k += pixel;
        }
    }

    static final int toBarWidth(final int n)
    {
        // Maps 0..1024 to 0..191 pixels: 512 gives 95.
        return GameScreen.clamp(n * 191 >> 10, 0, 191);
    }

    public static final boolean hasZone()
    {
        if (zoneIndex >= 0)
        {
            return true;
        }
        return false;
    }

    public static final void updateRound()
    {
        for (int i = 0; i < 2; i++)
        {
            scene.updateCamera(false);
        }
        // While counting down, input and simulation are skipped.
        if (cooldownFrames >= 0)
        {
            if (cooldownFrames == 0)
            {
                showResults();
            }
            cooldownFrames--;
            return;
        }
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
        final Kart kart = entities[0];
        int n = 0;
        int keyToAction = -1;
        // A stable kart only maps key 129 to action 7; otherwise the first key found in this chain
        // wins.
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
        // The later checks override any earlier action.
        if (kart.stableFrames >= 4 && GameScreen.consumeKey(129))
        {
            keyToAction = 8;
        }
        if (GameScreen.consumeKey(32768))
        {
            keyToAction = 10;
        }
        // Column 4 of the zone row is a bitmask of blocked actions. With no action, 1 << -1 tests
        // bit 31, and a match just keeps -1.
        if (hasZone() && (1 << keyToAction & GameData.getPixel(573, zoneIndex, 4)) != 0)
        {
            keyToAction = -1;
        }
        int down = 0;
        if (ControlState.getState(5) != 0)
        {
            // With state 5 set, holding key 1040 forces auto accelerate on, a press toggles it and
            // key 8196 turns it off.
            if (GameScreen.isKeyDown(1040))
            {
                down = 192;
                setAutoAccelerate(true);
            }
            else if (GameScreen.consumeKey(1040))
            {
                down = 128;
                setAutoAccelerate(!autoAccelerate);
            }
            else if (GameScreen.isKeyDown(8196))
            {
                if (kart.isStable())
                {
                    down = 64;
                }
                setAutoAccelerate(false);
            }
            else if (autoAccelerate)
            {
                down = 128;
            }
        }
        else if (GameScreen.isKeyDown(1040))
        {
            down = 192;
        }
        else if (GameScreen.isKeyDown(1040))
        {
            down = 128;
        }
        else if (GameScreen.isKeyDown(8196) && kart.isStable())
        {
            down = 64;
        }
        if (GameScreen.isMenuPressed())
        {
            n = 16;
        }
        // Back overrides menu.
        if (GameScreen.isBackPressed())
        {
            n = 32;
        }
        // Two simulation steps run per call, matching the two camera updates above and the two
        // frameCounter ticks. A priority action is fed only in the first step; the held bits go in
        // both.
        for (int j = 0; j < 2; j++)
        {
            if (!replaying)
            {
                if (keyToAction >= 0)
                {
                    kart.setPriorityInput(keyToAction);
                    keyToAction = -1;
                }
                kart.addInput(down);
                kart.addInput(n);
            }
            if (phase == 1)
            {
                for (int k = 0; k < activeCount; k++)
                {
                    final Kart kart2;
                    if ((kart2 = entities[k]).isFinished())
                    {
                        // In phase 1 a finished kart's score is capped at 85 when its state is 12,
                        // otherwise at 75.
                        if (kart2.state == 12)
                        {
                            if (kart2.score > 85)
                            {
                                kart2.score = 85;
                            }
                        }
                        else if (kart2.score > 75)
                        {
                            kart2.score = 75;
                        }
                    }
                    if (autoPlay)
                    {
                        if (kart2.idleFrames > 0)
                        {
                            kart2.flipped = true;
                            if (kart2.isStable() && kart2.isActive())
                            {
                                kart2.stop();
                                finishRound();
                            }
                        }
                    }
                    else if (kart2.idleFrames > 0 && kart2.isActive())
                    {
                        kart2.setPriorityInput(9);
                    }
                    if (!kart2.stopped)
                    {
                        final int n2 = kart2.isActive() ? kart2.midX : scene.getHeadX();
                        // Drops the 10 fraction bits, then divides by 32: a distance of 65536 past
                        // baseTime gives 2. An inactive kart uses the camera height instead of its
                        // own position.
                        kart2.idleFrames = n2 - baseTime >> 10 >> 5;
                    }
                }
            }
            scene.updateEntities();
            final int pixel = GameData.getPixel(569, raceMode, 5);
            for (int l = 0; l < activeCount; l++)
            {
                final Kart kart3 = entities[l];
                // Column 5 of the mode row picks the clock: 4 counts score up and 5 counts it
                // down. Reaching 0 stops any kart, but only the player's kart ends the round.
                switch (pixel)
                {
                    case 4:
                        if (!(kart3.stopped))
                        {
                            kart3.score++;
                        }
                        break;
                    case 5:
                        if (!(kart3.stopped))
                        {
                            kart3.score--;
                            if (kart3.score <= 0)
                            {
                                kart3.score = 0;
                                kart3.stop();
                                if (l == 0)
                                {
                                    finishRound();
                                }
                            }
                        }
                        break;
                }
            }
            frameCounter++;
        }
    }

    public static final void applyItems(final Kart kart)
    {
        final int[] pickups = kart.stats;
        int n = 0;
        int n2 = 0;
        final int messageCursor = Race.messageCursor;
        int n3 = -1;
        switch (GameData.getPixel(569, raceMode, 3))
        {
            case 4:
                n3 = 16384;
                break;
            case 5:
                n3 = 32768;
                break;
        }
        for (int i = 0; i < 18; i++)
        {
            final int n4;
            if ((n4 = pickups[i]) > 0 && (n3 & 1 << i) != 0)
            {
                n += GameData.getPixel(562, i, 11) * n4;
                n2 += GameData.getPixel(562, i, 10) * n4;
                // Once an item counts, the multiplier is at least 1. Two pickups with column 11 at
                // 2 and column 10 at 5 give n = 4 and n2 = 10, so velocity rises by 40 and nitro
                // by 40 * 128 / 1024 = 5.
                if (n == 0)
                {
                    n = 1;
                }
                final boolean b = GameData.getPixel(562, i, 8) != 0;
                kart.tallies[i] += n4;
                if (kart == entities[0])
                {
                    final int n5;
                    if ((n5 = GameData.getPixel(562, i, 0)) != -1)
                    {
                        final String text = GameData.getText(n5);
                        if (n4 > 1 && !b)
                        {
                            GameData.setText(1, String.valueOf(n4), text);
                            pushMessage(GameData.getText(1));
                        }
                        else
                        {
                            pushMessage(text);
                        }
                    }
                }
            }
            pickups[i] = 0;
        }
        if (kart == entities[0])
        {
            if (n > 1)
            {
                GameData.setText(3, String.valueOf(n));
                pushMessage(GameData.getText(3));
            }
            if (n2 > 0)
            {
                GameData.setText(2, String.valueOf(n2));
                pushMessage(GameData.getText(2));
            }
            if (messageCursor != Race.messageCursor)
            {
                scrollOffset = 0;
            }
        }
        // With no counted item n stays 0, so velocity and nitro are unchanged.
        final int i2 = n2 * n;
        kart.velocity += i2;
        kart.nitro = GameScreen.clamp(kart.nitro + (i2 << 7 >> 10), 0, 256);
    }

    private static final void pushMessage(final String s)
    {
        // The cursor only grows; masking with 0xf keeps the slot in 0..15 even after int overflow,
        // and the 17th message overwrites the oldest slot.
        final int n = messageCursor++ & 0xf;
        messageAges[n] = 80;
        messages[n] = s;
    }

    public static final void initEntities()
    {
        for (int i = 0; i < 2; i++)
        {
            entities[i] = new Kart();
            entities[i].tuning = new int[7];
            final int height = GameData.getHeight(560);
            entities[i].points = new int[height][7];
            for (int j = 0; j < height; j++)
            {
                final int[] array = entities[i].points[j];
                final int pixel = GameData.getPixel(560, j, 0);
                final int pixel2 = GameData.getPixel(560, j, 1);
                final int pixel3 = GameData.getPixel(560, j, 2);
                // Point x and y become 10-bit fixed point; column 2 is stored as is.
                array[0] = pixel << 10;
                array[1] = pixel2 << 10;
                array[6] = pixel3;
            }
            entities[i].prepareConstraints(entities[i].baseConstraints, Kart.pairConstraints, Kart.noAngles);
            entities[i].prepareConstraints(Kart.sideConstraints, Kart.noLinks, Kart.tailConstraints);
            entities[i].pointBuffer = new int[Kart.pointStride];
        }
        initRenderer();
        scene.initResources();
        refreshLayout();
        vehicle = ControlState.getState(18);
        rider = ControlState.getState(19);
        loadSlot(214, 7, 0);
        loadSlot(215, 8, 0);
        loadSlot(216, 9, 0);
        loadSlot(217, 10, 0);
        loadSlot(218, 11, 1);
        for (int k = 0; k < 7; k++)
        {
            ControlState.setSlot(26, GameData.getPixel(574, k, 0), 35, k, 0);
        }
        ControlState.setSlot(26, 117, 3, -1, 0);
    }

    public static int zoneGroupPanel(final int n)
    {
        return ControlState.getSlotValue(6, ControlState.findSlot(6, GameData.getPixel(570, n, 0)));
    }

    private static void loadSlot(final int n, final int max, final int n2)
    {
        ControlState.resetSlots(max, n2);
        for (int i = 0; i < 47; i++)
        {
            if (GameData.getPixel(570, i, 0) == n)
            {
                final int pixel = GameData.getPixel(570, i, 1);
                int value;
                // The label comes from the zone's upgrade row when column 3 of table 573 names it,
                // otherwise from the mode name in table 569.
                final int indexOfValue = GameData.indexOfValue(573, 3, i);
                if (indexOfValue >= 0)
                {
                    value = GameData.getPixel(573, indexOfValue, 0);
                }
                else
                {
                    value = GameData.getPixel(569, pixel, 0);
                }
                ControlState.setSlot(max, value, 44, i, 7);
            }
        }
        // Every list ends with entry 117.
        ControlState.setSlot(max, 117, 3, -1, 0);
    }

    public static final void refreshLayout()
    {
        final int width = GameData.getWidth(27);
        final int height = GameData.getHeight(27);
        final int screenWidth = GameScreen.getScreenWidth();
        final int screenHeight = GameScreen.getScreenHeight();
        // The HUD is centred horizontally and sits on the bottom edge: a 200-pixel image on a
        // 240-pixel screen starts at x 20.
        HudRenderer.originX = screenWidth - width >> 1;
        HudRenderer.originY = screenHeight - height;
        // The renderer is rebuilt only once the scene exists.
        if (scene != null)
        {
            initRenderer();
        }
    }

    public static final void startRound(final boolean b)
    {
        if (b)
        {
            ControlState.playSound(206);
        }
        int n = 0;
        ghostRecording = null;
        // The stored recording races only when not replaying and ghostEnabled is set;
        // ghostRecording is cleared each call so an old ghost never carries over.
        if (!replaying && ghostEnabled)
        {
            ghostRecording = ControlState.storedRecordings[selectedIndex][0];
        }
        if (ghostRecording != null)
        {
            n++;
        }
        // One kart for a solo race, two with a ghost.
        activeCount = GameScreen.clamp(n + 1, 1, 2);
        entities[0].setVehicle(vehicle);
        entities[0].rider = rider;
        scene.resetLevel();
        titleActive = true;
        frameCounter = 0;
        cooldownFrames = -1;
        setAutoAccelerate(false);
        messages = new String[16];
        messageAges = new byte[16];
        final int startX = scene.getStartX(0);
        for (int j = 0; j < activeCount; j++)
        {
            entities[j].active = true;
            entities[j].ghost = false;
            entities[j].startLevel(selectedIndex);
            entities[j].lanePosition = startX;
            entities[j].resetRace();
            if (phase == 1 && !autoPlay)
            {
                entities[j].flipped = true;
            }
        }
        // -1 marks every HUD value as changed so the next update writes all digits.
        for (int k = 0; k < lastTimeFields.length; k++)
        {
            lastTimeFields[k] = -1;
        }
        addFlags(65535);
        final int pixel = GameData.getPixel(569, raceMode, 4);
        for (int l = 0; l < activeCount; l++)
        {
            switch (pixel)
            {
                case 2:
                    // The score starts at column 6 of the zone row.
                    entities[l].score = (GameData.getPixel(570, selectedIndex, 6) << 10) / 1024;
                    break;
            }
        }
        final Kart kart = entities[0];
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
            // replayMode 1 is what finishRound checks before taking the buffer.
            if (recording)
            {
                kart.resetStreamState();
                kart.recordBuffer = new ByteArrayOutputStream();
                kart.recordWriter = new DataOutputStream(kart.recordBuffer);
                kart.replayMode = 1;
            }
        }
        scene.updateCamera(true);
        if (b)
        {
            ControlState.flush();
        }
    }

    static final void setAutoAccelerate(final boolean autoAccelerate)
    {
        // HUD flag 64 is marked only on a real change.
        if (autoAccelerate != Race.autoAccelerate)
        {
            addFlags(64);
        }
        Race.autoAccelerate = autoAccelerate;
    }

    public static final void updateGhostShown()
    {
        if (ghostRecording != null)
        {
            entities[1].active = (ControlState.getState(6) != 0);
        }
    }

    public static final int indexOfEntity(final Kart kart)
    {
        int i = 0;
        final int activeCount = Race.activeCount;
        int n = 0;
        while (i < activeCount)
        {
            // A kart that is not among the active ones gives 0, the same as the player.
            if (entities[i] == kart)
            {
                n = i;
                break;
            }
            i++;
        }
        return n;
    }

    public static final Kart lastEntity()
    {
        int n = 0;
        if (n >= activeCount)
        {
            n = activeCount - 1;
        }
        return entities[n];
    }

    static final void finishRound()
    {
        // The results appear after 30 more updates; updateRound then moves the counter to -1,
        // which means racing.
        cooldownFrames = 30;
        ControlState.clearPending(64);
        GameData.getText(228);
        // The writer is closed before the buffer is read so the recording is complete. Resetting
        // replayMode to 0 keeps a second call from reading it again.
        if (recording && entities[0].replayMode == 1)
        {
            GameData.closeQuietly(entities[0].recordWriter);
            entities[0].recording = entities[0].recordBuffer.toByteArray();
            entities[0].recordWriter = null;
            entities[0].recordBuffer = null;
            entities[0].replayMode = 0;
            if (saveAfterEnd)
            {
                lastRecording = entities[0].saveRecording();
            }
        }
    }

    private static final void showResults()
    {
        // A replay shows panel 12 only; no rank is recorded.
        if (replaying)
        {
            ControlState.showPanel(12, false);
            return;
        }
        final int pixel = GameData.getPixel(569, raceMode, 3);
        final int pixel2 = GameData.getPixel(570, selectedIndex, 7);
        final int pixel3 = GameData.getPixel(570, selectedIndex, 8);
        final int pixel4 = GameData.getPixel(570, selectedIndex, 9);
        final int pixel6 = GameData.getPixel(568, pixel, 2);
        final int pixel7 = GameData.getPixel(568, pixel, 0);
        final int pixel8 = GameData.getPixel(568, pixel, 1);
        final int pixel9 = GameData.getPixel(568, pixel, 3);
        int n;
        int n2;
        switch (pixel)
        {
            case 1:
            case 4:
            case 5:
                n = entities[0].velocity;
                n2 = n;
                break;
            case 2:
                n = entities[0].boost;
                n2 = n;
                break;
            case 3:
                n = entities[0].idleFrames;
                n2 = n;
                break;
            default:
                n = toWholeUnits(entities[0].score);
                n2 = n;
                break;
        }
        String items = null;
        switch (raceMode)
        {
            case 4:
            case 10:
                int n3 = 0;
                // Collected items become a bitmask; buildItemList then lists the required ones
                // still missing, and any missing item fails the race.
                for (int i = 0; i < 18; i++)
                {
                    if (entities[0].tallies[i] > 0)
                    {
                        n3 |= 1 << i;
                    }
                }
                final StringBuffer buildItemList;
                if ((buildItemList = buildItemList(selectedIndex, n3, false)).length() > 0)
                {
                    items = buildItemList.toString();
                    break;
                }
                break;
            case 3:
                final int pixel10 = GameData.getPixel(570, selectedIndex, 10);
                // In mode 3 column 10 is a limit; going over it fails the race and shows the limit
                // as a time.
                if (toWholeUnits(entities[0].score) > pixel10)
                {
                    items = formatValue(pixel10, 0);
                    break;
                }
                break;
        }
        // Flags 6, 5 and 4 replace the result with the rank 1, 2 and 3 threshold.
        if (GameScreen.hasFlag(6))
        {
            n2 = (n = pixel4);
            items = null;
        }
        else if (GameScreen.hasFlag(5))
        {
            n2 = (n = pixel3);
            items = null;
        }
        else if (GameScreen.hasFlag(4))
        {
            n2 = (n = pixel2);
            items = null;
        }
        int n4 = 0;
        // Each threshold and the result are multiplied by column 1 of table 568, so its sign sets
        // the direction: with -1 a lower result is better. With -1 and thresholds 600, 500, 400, a
        // result of 450 passes 600 and 500 but not 400 and gets rank 2. With 0 every result
        // reaches rank 1. A non-null items value always leaves rank 0.
        if (items == null && n2 * pixel8 >= pixel2 * pixel8)
        {
            n4 = 3;
            if (n2 * pixel8 >= pixel3 * pixel8)
            {
                n4 = 2;
                if (n2 * pixel8 >= pixel4 * pixel8)
                {
                    n4 = 1;
                }
            }
        }
        final String formatValue = formatValue(n, pixel7);
        final String text = GameData.getText(pixel9);
        GameData.texts[296] = text;
        GameData.texts[298] = formatValue;
        newBest = false;
        int n5;
        if (n4 == 0)
        {
            if (items == null)
            {
                items = formatValue(pixel2, pixel6);
            }
            GameData.texts[297] = items;
            ControlState.slotIndices[12] = (byte)ControlState.findSlot(12, 220);
            n5 = 0;
        }
        else
        {
            final String text2 = GameData.getText(GameData.getPixel(564, n4, 0));
            GameData.texts[299] = text2;
            offerUpgrade(selectedIndex, n4);
            lastRank = n4;
            byte[] array = null;
            if (ghostEnabled && lastRecording != null)
            {
                array = lastRecording;
            }
            if (newBest = ControlState.bindSlot(selectedIndex, n, pixel8) > -1)
            {
                ControlState.boundZone = selectedIndex;
                ControlState.boundResult = n;
                ControlState.boundDirection = pixel8;
                ControlState.boundGhost = array;
            }
            if (newBest)
            {
                GameData.setText(30, text2, formatValue);
            }
            ControlState.slotIndices[12] = (byte)ControlState.findSlot(12, 221);
            n5 = 1;
        }
        if (n5 != 0)
        {
            ControlState.showPanel(17, false);
            return;
        }
        ControlState.showPanel(16, false);
    }

    /** Records a rank for a zone when it is better than the one already held. */
    public static final void offerUpgrade(final int n, final int n2)
    {
        // A lower rank number is better. A rank is added only when none is held or it beats the
        // held one: holding 2, a 3 is ignored and a 1 adds item 13. Older items stay; upgradeLevel
        // reports the best.
        final int upgradeLevel = upgradeLevel(n);
        if (n2 == 0 || (n2 >= upgradeLevel && upgradeLevel != 0))
        {
            return;
        }
        switch (n2)
        {
            case 1:
                ControlState.addItem(13, n);
                break;
            case 2:
                ControlState.addItem(11, n);
                break;
            case 3:
                ControlState.addItem(9, n);
                break;
        }
    }

    /** Best rank held for a zone: 1 to 3, or 0 when none. */
    public static final int upgradeLevel(final int n)
    {
        final boolean item;
        if (item = ControlState.hasItem(13, n))
        {
            return 1;
        }
        final boolean item2;
        if (item2 = ControlState.hasItem(11, n))
        {
            return 2;
        }
        final boolean item3;
        if (item3 = ControlState.hasItem(9, n))
        {
            return 3;
        }
        return 0;
    }

    /** Formats a value as a time, a number, a text or a rank name. */
    private static String formatValue(final int n, final int n2)
    {
        String text = null;
        switch (n2)
        {
            case 0:
                if (n < 0)
                {
                    text = GameData.getText(315);
                    break;
                }
                // Each time part is padded to two digits; a negative value prints text 315.
                final int n3 = n * 60;
                final int n4;
                final int n5 = (n4 = n3) / 60000;
                final int secondsPart = GameScreen.getSecondsPart(n4);
                final int hundredthsPart = GameScreen.getHundredthsPart(n4);
                String s;
                if (n5 < 10)
                {
                    s = new StringBuffer().append('0').append(String.valueOf(n5)).toString();
                }
                else
                {
                    s = String.valueOf(n5);
                }
                String s2;
                if (secondsPart < 10)
                {
                    s2 = new StringBuffer().append('0').append(String.valueOf(secondsPart)).toString();
                }
                else
                {
                    s2 = String.valueOf(secondsPart);
                }
                String s3;
                if (hundredthsPart < 10)
                {
                    s3 = new StringBuffer().append('0').append(String.valueOf(hundredthsPart)).toString();
                }
                else
                {
                    s3 = String.valueOf(hundredthsPart);
                }
                GameData.formatText(43, new String[]
                {
                    s, s2, s3
                });
                text = GameData.getText(43);
                break;
            case 2:
                GameData.setText(42, String.valueOf(n));
                text = GameData.getText(42);
                break;
            case 1:
                text = String.valueOf(n);
                break;
            // Ranks outside 1 to 3, and unknown formats, give null.
            case 3:
                switch (n)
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

    public static final boolean tryUnlock(final int n)
    {
        if (n >= 0)
        {
            int n2;
            // When column 2 of table 567 for the choice's kind is 0 the choice repeats freely;
            // otherwise item 17 lets it apply only once.
            if ((n2 = ((GameData.getPixel(567, GameData.getPixel(571, n, 1), 2) != 0) ? 1 : 0)) == 0)
            {
                applyChoice(n);
                ControlState.setAction(5, 18);
                return true;
            }
            if (!ControlState.hasItem(17, n))
            {
                ControlState.addItem(17, n);
                applyChoice(n);
                ControlState.setAction(5, 18);
                return true;
            }
        }
        return false;
    }

    private static final void applyChoice(final int n)
    {
        final int pixel = GameData.getPixel(571, n, 1);
        final int pixel2 = GameData.getPixel(571, n, 0);
        final int pixel3 = GameData.getPixel(567, pixel, 0);
        switch (pixel)
        {
            case 1:
                GameData.setText(pixel3, String.valueOf(GameData.getPixel(571, n, 2)));
                break;
            case 2:
                final int pixel4 = GameData.getPixel(571, n, 2);
                final int pixel5;
                final int pixel6 = GameData.getPixel(570, pixel4, 1);
                // Item 15 is what isAvailable(7) checks to let the zone be entered.
                ControlState.addItem(15, pixel4);
                final int indexOfValue;
                if ((indexOfValue = GameData.indexOfValue(573, 3, pixel4)) >= 0)
                {
                    pixel5 = GameData.getPixel(573, indexOfValue, 0);
                }
                else
                {
                    pixel5 = GameData.getPixel(569, pixel6, 0);
                }
                GameData.setText(pixel3, GameData.getText(pixel5));
                break;
            case 3:
                pendingCost = GameData.getPixel(571, n, 2);
                // Item group 20 is what isAvailable(18) checks.
                ControlState.addItem(20, pendingCost);
                GameData.setText(pixel3, GameData.getText(pixel2));
                break;
            default:
                break;
        }
        final String text = GameData.getText(pixel3);
        GameData.texts[302] = text;
    }

    public static final void loadZoneInfo(final int selectedSlot)
    {
        Race.selectedSlot = selectedSlot;
        zoneIndex = GameData.indexOfValue(573, 3, selectedSlot);
        final int pixel = GameData.getPixel(570, selectedSlot, 1);
        final int pixel2 = GameData.getPixel(570, selectedSlot, 7);
        final int pixel3 = GameData.getPixel(570, selectedSlot, 8);
        final int pixel4 = GameData.getPixel(570, selectedSlot, 9);
        final int pixel5 = GameData.getPixel(568, GameData.getPixel(569, pixel, 3), 2);
        if (hasZone())
        {
            final int pixel6 = GameData.getPixel(573, zoneIndex, 1);
            final int pixel7 = GameData.getPixel(573, zoneIndex, 2);
            final String s = GameData.getText(pixel6);
            GameData.texts[88] = s;
            final String s2 = GameData.getText(pixel7);
            GameData.texts[89] = s2;
        }
        else
        {
            GameData.texts[88] = "";
            GameData.texts[89] = "";
        }
        final String text = GameData.getText(GameData.getPixel(569, pixel, 0));
        GameData.texts[86] = text;
        final int pixel8 = GameData.getPixel(569, pixel, 2);
        if (pixel == 3)
        {
            GameData.setText(pixel8, formatValue(GameData.getPixel(570, selectedSlot, 10), 0));
        }
        else if (pixel == 4 || pixel == 10)
        {
            GameData.setText(pixel8, buildItemList(selectedSlot, 0, true).toString());
        }
        final String text2 = GameData.getText(pixel8);
        GameData.texts[300] = text2;
        GameData.formatText(6, new String[]
        {
            formatValue(pixel2, pixel5), formatValue(pixel3, pixel5), formatValue(pixel4, pixel5)
        });
        GameData.texts[301] = "";
        if (isAvailable(9, selectedSlot))
        {
            final int n = GameData.getPixel(569, GameData.getPixel(570, Race.selectedSlot, 1), 3);
            final int pixel9 = GameData.getPixel(568, n, 0);
            final int pixel10 = GameData.getPixel(568, n, 3);
            final String formatValue = formatValue(ControlState.table[Race.selectedSlot][0], pixel9);
            GameData.setText(30, GameData.getText(pixel10), formatValue);
        }
        else
        {
            GameData.setText(30, GameData.getText(165), GameData.getText(315));
        }
    }

    private static StringBuffer buildItemList(final int n, final int n2, final boolean b)
    {
        final StringBuffer sb = new StringBuffer();
        // Column 10 is an item bitmask here; a required item appears only when its bit is clear in
        // n2. Every name ends in a newline, so a non-empty result means at least one item.
        for (int pixel = GameData.getPixel(570, n, 10), i = 0; i < 18; ++i)
        {
            final int n3 = 1 << i;
            if ((pixel & n3) != 0 && (n2 & n3) == 0)
            {
                sb.append(GameData.getText(GameData.getPixel(562, i, b ? 1 : 0)));
                sb.append('\n');
            }
        }
        return sb;
    }

    public static void refreshLists(final int n, final int n2, final int n3, final int n4)
    {
        final int countSlots = ControlState.countSlots(n);
        for (int i = 0; i < countSlots; ++i)
        {
            final int slotValue;
            if ((slotValue = ControlState.getSlotValue(n, i)) != -1)
            {
                if (ControlState.canSet(n, i))
                {
                    ControlState.setSlotValue(n, i, GameData.getPixel(n2, slotValue, 0));
                    // Entries holding -1 are skipped; settable ones take their label from column 0
                    // of table n2, others take 115. The index is stored as a byte, so it must stay
                    // below 128.
                    if (n4 >= 0 && slotValue == n4)
                    {
                        ControlState.slotIndices[n] = (byte)i;
                    }
                }
                else
                {
                    ControlState.setSlotValue(n, i, 115);
                }
            }
        }
    }

    public static final boolean isAvailable(final int n, final int n2)
    {
        boolean b = true;
        switch (n)
        {
            case 7:
                // Zone rows run 0 to 46; a zone is open with flag 1 or item 15.
                if (n2 < 47 && (GameScreen.hasFlag(1) || ControlState.hasItem(15, n2)))
                {
                    b = true;
                }
                else
                {
                    b = false;
                }
                return b;
            case 9:
                // Checks selectedSlot; n2 is ignored.
                if (upgradeLevel(selectedSlot) != 0)
                {
                    b = true;
                }
                else
                {
                    b = false;
                }
                return b;
            case 6:
            {
                final int countSlots = ControlState.countSlots(n2);
                for (int i = 0; i < countSlots; ++i)
                {
                    // Kind 44 marks zone entries added by loadSlot.
                    if (ControlState.getSlotKind(n2, i) == 44 && isAvailable(7, ControlState.getSlotValue(n2, i)))
                    {
                        return true;
                    }
                }
                return false;
            }
            case 8:
                if (findNextAvailable(selectedIndex) <= -1)
                {
                    b = false;
                }
                return b;
            case 11:
                if (!titleActive)
                {
                    b = true;
                }
                else
                {
                    b = false;
                }
                return b;
            case 15:
                if (!replaying)
                {
                    b = true;
                }
                else
                {
                    b = false;
                }
                return b;
            case 13:
                if (lastRecording != null)
                {
                    b = true;
                }
                else
                {
                    b = false;
                }
                return b;
            case 16:
                if (ghostRecording != null)
                {
                    b = true;
                }
                else
                {
                    b = false;
                }
                return b;
            case 14:
                if (replaying)
                {
                    b = true;
                }
                else
                {
                    b = false;
                }
                return b;
            case 17:
            {
                // counts the set bits of state 20; needs more than one unless flag 2 is set
                final int bits = ControlState.getState(20);
                int n3;
                int n4;
                int n5;
                int n6;
                int n7;
                if (!GameScreen.hasFlag(2) && ((n7 = (n6 = (n5 = ((n4 = ((n3 = bits - (bits >>> 1 & 0x55555555)) >>> 2 & 0x33333333)
                        + (n3 & 0x33333333)) >>> 4) + n4 & 0xf0f0f0f) + (n5 >>> 8)) + (n6 >>> 16)) & 0x3f) <= 1)
                {
                    return false;
                }
                return true;
            }
            case 18:
                if (GameScreen.hasFlag(2) || ControlState.hasItem(20, n2))
                {
                    b = true;
                }
                else
                {
                    b = false;
                }
                return b;
            case 12:
                return true;
            case 19:
                return true;
            default:
                return true;
        }
    }

    public static final int findNextAvailable(int n)
    {
        ++n;
        for (int i = n; i < 47; ++i)
        {
            if (isAvailable(7, i))
            {
                return i;
            }
        }
        return -1;
    }

    public static final void paintBackdrop(final Graphics graphics, final int n)
    {
        boolean b = true;
        if (ControlState.menuMode == 0)
        {
            return;
        }
        final int screenHeight = GameScreen.getScreenHeight();
        final int screenWidth = GameScreen.getScreenWidth();
        GameScreen.frameGraphics.setColor(-11534336);
        GameScreen.frameGraphics.fillRect(GameScreen.frameGraphics.getClipX(), GameScreen.frameGraphics.getClipY(), GameScreen.frameGraphics.getClipWidth(), GameScreen.frameGraphics.getClipHeight());
        final int headerHeight = ControlState.headerHeight;
        final int n2 = GameScreen.getBottomRowY() - 4;
        graphics.setColor(-12451840);
        graphics.fillRect(0, 0, screenWidth, headerHeight);
        graphics.fillRect(0, n2, screenWidth, screenHeight - n2);
        switch (n)
        {
            case 3:
            case 5:
            case 16:
            case 17:
                b = false;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                b = false;
                break;
        }
        if (b)
        {
            GameScreen.drawSpriteAligned(15, 0, GameScreen.getBottomRowY(), 36);
        }
        // Table 14 supplies one colour per column at the right edge; zero entries draw nothing.
        final int n5 = screenWidth - GameData.getWidth(14);
        int n6 = 0;
        final int[] ints = GameData.getInts(14);
        for (int j = n5; j < screenWidth; ++j)
        {
            final int n7;
            if ((n7 = ints[n6++]) != 0)
            {
                graphics.setColor(n7);
                graphics.drawLine(j, headerHeight, j, n2);
            }
        }
    }

    public static final void paintPortraits(final Graphics graphics, final boolean b, final boolean b2)
    {
        int translateX = 0;
        int translateY = 0;
        if (graphics != null)
        {
            translateX = graphics.getTranslateX();
            translateY = graphics.getTranslateY();
            // Translation is removed so sprites use screen coordinates, and restored at the end.
            graphics.translate(-translateX, -translateY);
        }
        final int top = ControlState.headerHeight + 4;
        final int bottom = ControlState.getFooterY();
        final int firstSprite = GameData.getPixel(563, shownVehicle, 1);
        final int secondSprite = GameData.getPixel(576, shownRider, 1);
        int n;
        int n2;
        // b swaps which sprite goes top-left and which bottom-right. firstX and firstY always carry
        // firstSprite; secondX and secondY carry secondSprite.
        if (b)
        {
            n = firstSprite;
            n2 = secondSprite;
        }
        else
        {
            n = secondSprite;
            n2 = firstSprite;
        }
        final int n3 = bottom - top;
        final int n4 = GameData.getHeight(n);
        final int n5 = GameData.getHeight(n2);
        // Margins are screen fractions in 10-bit fixed point: on a 240-pixel screen the left x is
        // 14 and the right margin 11.
        final int leftX = GameScreen.getScreenWidth() * 60 >> 10;
        int n6;
        // A sprite taller than the space between header and footer is pinned to the top; the lower
        // one never passes the footer.
        if ((n6 = top + (n3 - n4 >> 2)) < top)
        {
            n6 = top;
        }
        final int rightX = GameScreen.getScreenWidth() - GameData.getWidth(n2) - (GameScreen.getScreenWidth() * 50 >> 10);
        int n7;
        if ((n7 = bottom - n5 - (n3 - n5 >> 2)) > bottom - n5)
        {
            n7 = bottom - n5;
        }
        final int n8 = leftX << 10;
        final int n9 = n6 << 10;
        final int n10 = rightX << 10;
        final int n11 = n7 << 10;
        // On a snap the first sprite starts one width left of its target and the second one height
        // above the screen, so both slide in.
        if (b2)
        {
            firstX = n8 - (GameData.getWidth(n) << 10);
            firstY = n9;
            secondX = n10;
            secondY = -(GameData.getHeight(n2) << 10);
        }
        else if (b)
        {
            // Each call moves a quarter of the remaining distance: from 0 toward 40960, firstX gains
            // 10240.
            firstX += n8 - firstX << 8 >> 10;
            firstY += n9 - firstY << 8 >> 10;
            secondX += n10 - secondX << 8 >> 10;
            secondY += n11 - secondY << 8 >> 10;
            GameScreen.drawSprite(secondSprite, secondX >> 10, secondY >> 10);
            GameScreen.drawSprite(GameData.getPixel(563, shownVehicle, 2), firstX >> 10, firstY >> 10);
            GameScreen.drawSprite(firstSprite, firstX >> 10, firstY >> 10);
        }
        else
        {
            firstX += n10 - firstX << 8 >> 10;
            firstY += n11 - firstY << 8 >> 10;
            secondX += n8 - secondX << 8 >> 10;
            secondY += n9 - secondY << 8 >> 10;
            GameScreen.drawSprite(firstSprite, firstX >> 10, firstY >> 10);
            GameScreen.drawSprite(GameData.getPixel(576, shownRider, 2), secondX >> 10, secondY >> 10);
            GameScreen.drawSprite(secondSprite, secondX >> 10, secondY >> 10);
        }
        if (graphics != null)
        {
            graphics.translate(translateX, translateY);
        }
    }

    public static void drawCentered(final Graphics graphics, int n, final int n2, final int n3)
    {
        drawLabel(graphics, n, n2, GameData.getText(n3));
    }

    public static void drawLabel(final Graphics graphics, final int n, final int n2, final String s)
    {
        int n3;
        // The text ends at x n2 and never starts left of 2.
        if ((n3 = n2 - GlyphTable.stringWidth(GameScreen.boldMediumFont, s)) < 2)
        {
            n3 = 2;
        }
        GameScreen.drawText(graphics, GameScreen.boldMediumFont, -1138688, s, n3, n, 20);
    }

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
        // Outside landscape the viewport is swapped and drawn into an offscreen image.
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
        if (SceneRenderer.background != null)
        {
            renderer.setBackground(SceneRenderer.background.getColor(), renderer.imageId, renderer.mirrored, SceneRenderer.background.isColorClearEnabled());
        }
        SceneRenderer.graphics3D = Graphics3D.getInstance();
        // One-time 3D setup; later calls reuse the camera, lights and background.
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
            final Matrix matrix;
            (matrix = new Matrix()).zAxis.x = GameData.getPixel(582, 1, 2);
            matrix.zAxis.y = -GameData.getPixel(582, 1, 3);
            matrix.zAxis.z = -GameData.getPixel(582, 1, 4);
            matrix.zAxis.normalize();
            final Transform lightTransform = SceneRenderer.lightTransform;
            final Vec3 zero = Vec3.ZERO;
            // 0.0009765625 is 1/1024 and turns 10-bit fixed point into floats.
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
            // An intensity of 1024 in column 1 gives 1.0.
            SceneRenderer.directionalLight.setIntensity(GameData.getPixel(582, 1, 1) * 0.0009765625f);
            SceneRenderer.camera = new Camera();
        }
        renderer.setScreenSize(renderer.viewportWidth, renderer.viewportHeight);
        SceneRenderer.meshOffsets = GameData.getInts(319);
    }
}
