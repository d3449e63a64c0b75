/*
 * Runs a fixed-rate game loop on a MIDP Canvas and paints each frame into a back buffer that may
 * be turned against the device. run copies keyBits into keySnapshot, calls GameLogic.tick and then
 * asks for a repaint. drawFrame paints GameLogic output, soft-key labels, an FPS readout and a
 * message banner, and clears frameDrawn so the loop may tick again. applySize picks the rotation
 * and buffer size, and keyToBit turns key codes into direction bits that follow that rotation.
 * Text, sprite and icon drawing share one clip stack that drawFrame empties, and the square-root
 * and hypot helpers work with 10 fractional bits.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas host: runs the game loop, composes each frame with its soft keys,
 * maps key codes, and offers clip, text, sprite and fixed-point math helpers.
 */
public final class GameScreen implements Runnable {
    static final int MBOOSTER_MAX_INSTANCES = 0;
    /**
     * The loop in run repeats while this is true; run sets it at start, and clearing it ends the
     * loop and destroys the MIDlet.
     */
    protected static volatile boolean running;
    public static int orientation;
    /**
     * Set by applySize to 0, 1 or 3. A value of 1 or 3 means the buffer's width and height are
     * swapped against the device. It is read by mapKeyRotated and handed to SpriteUtil.drawFrame.
     */
    public static int rotation;
    /**
     * 1 when the canvas is wider than tall (or, with no canvas yet, the requested size is), else
     * 0.
     */
    public static int landscape;
    public static int frameCount;
    /**
     * Set to the wall-clock start time when run begins, then grown by updateFrameTime with each
     * short frame gap, so it moves ahead of real time only while frames keep coming.
     */
    static long totalElapsed;
    protected static int screenWidth;
    protected static int screenHeight;
    public static int releasedKeys;  // keys released this frame but still held in keyBits
    /**
     * Live key bits. tick sees a per-tick copy in keySnapshot, while the consume methods clear
     * bits here, so a consumed key disappears from the next snapshot.
     */
    public static int keyBits;

    public static int softKeyBits;
    static Canvas canvas;
    public static Graphics canvasGraphics;
    public static Graphics frameGraphics;
    public static Graphics backBufferGraphics;
    private static Image backBuffer;

    public static final Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int lastSoftKeyFrame = 0;
    /**
     * For each slot row, byte 2 picks the label: a negative value means bytes 0 and 1 hold a
     * big-endian text id, otherwise byte 2 is a sprite type.
     */
    protected static byte[][] softKeys;
    /**
     * Slot drawn at the left (or top right in the alternate orientation); -1 draws nothing.
     * bottomSlot works the same at the right.
     */
    private static int topSlot = -1;
    private static int bottomSlot = -1;
    private static Font currentFont;
    public static boolean hideMenus;
    public static boolean swapSoftKeys;

    /**
     * Each entry holds left, top, right and bottom of a saved clip; eight entries bound how deep
     * pushClip calls may nest before an index error.
     */
    private static final int[][] clipStack = new int[8][4];
    private static int clipDepth = -1;

    private static long frameDelta;
    private static long lastFpsTime;
    private static long lastFrameTime;
    /**
     * Counts down drawn frames; each time it hits zero the FPS text is recomputed over the last 16
     * frames.
     */
    private static int fpsCountdown = 16;
    private static String fpsText;

    public static String messageText;
    public static int messageTicks;
    /**
     * Bit n is tested by hasFlag(n); bit 3 turns on the FPS readout.
     */
    public static int flags;

    public static final int[] cheatKeys = {65536, 128, 32, 32};

    public static int cheatProgress;
    private static long loopNow;
    private static long loopStart;
    private static long sleepTime;
    /**
     * Handshake between run and drawFrame: run sets it after a tick, drawFrame clears it, so a new
     * tick waits until the previous one has been painted.
     */
    private static boolean frameDrawn;
    private static Random random;

    static {
        currentFont = smallFont;
    }

    /**
     * Skips work when the size matches the stored one. Because applySize stores swapped dimensions
     * when it rotates, a rotated size never matches and applySize runs each call; it still reuses
     * the buffer when the dimensions agree.
     */
    protected static final void resize(int width, int height) {
        if (width != screenWidth || height != screenHeight) {
            applySize(width, height);
        }
    }

    /**
     * Derives landscape from the canvas when one exists, then rotation and buffer size from
     * orientation and landscape, and finally relays out the game once it is far enough into
     * start-up.
     */
    public static final void applySize(int width, int height) {
        int bufW;
        int bufH;
        if (canvas == null) {
            landscape = (width > height) ? 1 : 0;
        } else {
            landscape = (canvas.getWidth() > canvas.getHeight()) ? 1 : 0;
        }
        bufW = width;
        bufH = height;
        // orientation 0 lays out in portrait, 1 in landscape; the buffer is rotated when the device disagrees
        if (orientation == 0) {
            if (landscape == 1) {
                // Example: orientation 0 on a 320x240 canvas gives landscape 1, rotation 3 and a
                // 240x320 buffer, so the game still lays out in portrait.
                rotation = 3;
                bufW = height;
                bufH = width;
            } else {
                rotation = 0;
            }
        } else if (landscape == 1) {
            rotation = 0;
        } else {
            rotation = 1;
            bufW = height;
            bufH = width;
        }
        // A new image and graphics are made only when the buffer size changes; otherwise the old
        // buffer is kept.
        if (backBuffer == null || backBuffer.getWidth() != bufW || backBuffer.getHeight() != bufH) {
            backBuffer = Image.createImage(bufW, bufH);
            backBufferGraphics = backBuffer.getGraphics();
        }
        screenWidth = bufW;
        screenHeight = bufH;
        // Layout is skipped until GameLogic.initStage passes 4, since the layout code is only
        // called after that point.
        if (GameLogic.initStage > 4) {
            GameLogic.relayout();
            if (GameLogic.displayMode == 1) {
                GameLogic.relayoutForMode();
            }
            ScreenLayout.update();
        }
    }

    /**
     * Clears every key state, the snapshot included, so the current tick sees no keys either.
     */
    public static final void resetKeys() {
        softKeyBits = 0;
        releasedKeys = 0;
        keyBits = 0;
        keySnapshot = 0;
    }

    /**
     * Top of the soft-key row: the font height plus a 2-pixel margin above the screen bottom.
     */
    public static final int getBottomRowY() {
        return screenHeight - (2 + GlyphTable.height(currentFont));
    }

    /**
     * Paints one frame in order: game content, soft keys, FPS box, message banner, then hands the
     * back buffer to SpriteUtil.drawFrame.
     */
    public static void drawFrame() {
        long now;
        // Empties the clip stack and resets the clip to the full buffer, so leftover pushes from a
        // failed frame cannot carry over.
        clipDepth = -1;
        frameGraphics.setClip(0, 0, screenWidth, screenHeight);
        try {
            // Any error in game painting is swallowed so the soft keys and overlays are still
            // drawn and the frame is still presented.
            GameLogic.paint(frameGraphics);
        } catch (Throwable t) { }
        if (!hideMenus) {
            int keySlot;
            int keyType;
            int textId;
            String keyLabel;
            int keyX;
            if (topSlot != -1) {
                keySlot = topSlot;
                keyType = softKeys[keySlot][2];
                keyX = 3;
                int keyY = screenHeight - 1;
                int keyAnchor = Graphics.BOTTOM | Graphics.LEFT;
                // In the alternate orientation the first soft key moves to the top right corner.
                if (orientation == 1) {
                    keyX = screenWidth - 3;
                    keyY = 1;
                    keyAnchor = Graphics.TOP | Graphics.RIGHT;
                }
                if (keyType < 0) {
                    // Negative type means a text label whose id is the big-endian short in bytes 0
                    // and 1 of the slot row.
                    textId = GameData.readBigEndianShort(softKeys[keySlot], 0);
                    keyLabel = GameData.getText(textId);
                    drawText(frameGraphics, currentFont, -1, keyLabel, keyX, keyY, keyAnchor);
                } else {
                    drawSpriteOnBuffer(keyType, keyX, keyY, true, keyAnchor);
                }
            }
            if (bottomSlot != -1) {
                keySlot = bottomSlot;
                keyType = softKeys[keySlot][2];
                keyX = screenWidth - 3;
                int keyY2 = screenHeight - 1;
                if (orientation == 1) {
                    keyX = screenWidth - 3;
                    keyY2 = screenHeight - 1;
                }
                if (keyType < 0) {
                    textId = GameData.readBigEndianShort(softKeys[keySlot], 0);
                    keyLabel = GameData.getText(textId);
                    drawText(frameGraphics, currentFont, -1, keyLabel, keyX, keyY2, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    drawSpriteOnBuffer(keyType, keyX, keyY2, true, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
        now = System.currentTimeMillis();
        if (hasFlag(3)) {
            fpsCountdown--;
            if (fpsCountdown == 0) {
                fpsCountdown = 16;
                int elapsed = (int)(now - lastFpsTime);
                lastFpsTime = now;
                // Shifting by 4 turns the 16-frame span into the mean milliseconds per frame.
                elapsed >>= 4;
                if (elapsed > 0) {
                    // Rounds 1000/elapsed using 10 fractional bits. Example: 16 frames in 800 ms
                    // give elapsed 50, 1024000/50 = 20480, plus 512 is 20992, and shifting by 10
                    // gives 20 fps.
                    int fps = 1024000 / elapsed + 512;
                    fps >>= 10;
                    fpsText = Integer.toString(fps);
                }
            }
            if (fpsText != null) {
                frameGraphics.setColor(0);
                // Black box sized for three digits of the small font, at y 18, behind the white
                // FPS text.
                frameGraphics.fillRect(0, 18, GlyphTable.stringWidth(smallFont, "000") + 4, GlyphTable.height(smallFont) + 6);
                frameGraphics.setColor(16777215);
                frameGraphics.setFont(smallFont);
                frameGraphics.drawString(fpsText, 2, 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        updateFrameTime(now);
        // The banner is drawn centred at mid-screen and stays for messageTicks drawn frames, one
        // tick taken each frame.
        if (messageTicks > 0) {
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, smallFont.getHeight() + 4);
            frameGraphics.setColor(16777215);
            frameGraphics.setFont(smallFont);
            frameGraphics.drawString(messageText, screenWidth >> 1, screenHeight >> 1,
                Graphics.TOP | Graphics.HCENTER);
            messageTicks--;
        }
        frameCount++;
        SpriteUtil.drawFrame(canvasGraphics, backBuffer, rotation);
        // Lets run perform the next tick now that this frame is out.
        frameDrawn = false;
    }

    /**
     * Adds the gap since the last frame to totalElapsed only while the canvas is shown. Gaps of
     * 672 ms or more, such as after a pause, are dropped but still reset lastFrameTime. Example: a
     * 40 ms gap adds 40, a 2000 ms gap adds nothing.
     */
    static final void updateFrameTime(long now) {
        long elapsed;
        if (canvas.isShown()) {
            elapsed = Math.abs(now - lastFrameTime);
            if (elapsed < 672L) {
                totalElapsed += elapsed;
            }
            lastFrameTime = now;
        }
    }

    /**
     * Example: flags 8 makes hasFlag(3) true.
     */
    public static final boolean hasFlag(int flag) {
        return (flags & 1 << flag) != 0;
    }

    /**
     * repaint queues a paint and serviceRepaints blocks until pending paints are done, so the
     * frame is shown before the loop goes on to sleep.
     */
    public static final void refresh() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static final boolean isAltOrientation() {
        return orientation == 1;
    }

    /** True if the specified key bit is active in this frame's key snapshot. */
    public static final boolean isKeyDown(int bit) { return (keySnapshot & bit) != 0; }

    /** True if back/clear is active (bits 1 or 11 = 0x002 or 0x800). */
    public static final boolean isBackPressed() { return (keySnapshot & 0x802) != 0; }

    /** True if menu is active (bits 3 or 9 = 0x008 or 0x200). */
    public static final boolean isMenuPressed() { return (keySnapshot & 0x208) != 0; }

    /** Clear the specified key bit and return true if it was set. */
    public static final boolean consumeKey(int bit) {
        // Tests this tick's snapshot but clears the live bits, so isKeyDown stays true for the
        // rest of this tick and the key is gone from the next snapshot.
        if (isKeyDown(bit)) { keyBits &= ~bit; return true; }
        return false;
    }

    /** Clear menu key bits and return true if menu was active. */
    public static final boolean consumeMenuPress() {
        // Same rule as consumeKey, for either menu bit.
        if (isMenuPressed()) { keyBits &= ~0x208; return true; }
        return false;
    }

    /** Clear back/clear bits and return true if back was active. */
    public static final boolean consumeBackPress() {
        // Same rule as consumeKey, for either back bit.
        if (isBackPressed()) { keyBits &= ~0x802; return true; }
        return false;
    }

    /**
     * Fallback key mapping using J2ME's standard getGameAction API.
     */
    private static final int mapGameAction(int keyCode) {
        // Gives 1 for up, 2 for right, 4 for down, 8 for left and 16 for fire; unknown actions and
        // exceptions from getGameAction give 0.
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.LEFT:  return 8;
            case Canvas.RIGHT: return 2;
            case Canvas.UP:    return 1;
            case Canvas.DOWN:  return 4;
            case Canvas.FIRE:  return 16;
            default:           return 0;
        }
    }

    /**
     * Looks up the key's game action in the given key table and turns the
     * resulting direction bit to match the screen rotation in landscape.
     */
    private static final int mapKeyRotated(int keyCode, int keyTableId, int shift0, int shift1) {
        int keyGroup = 0;
        try {
            // A failing getGameAction leaves keyGroup 0, which falls to the default case and
            // returns 0.
            keyGroup = canvas.getGameAction(keyCode);
        } catch (Exception e) {}
        int directionMask = 0;
        // Each game action picks a key value that is looked up in column 0 of the key table;
        // column 1 of the matching row is the bit.
        switch (keyGroup) {
            case Canvas.FIRE:
                directionMask = 250539758;
                break;
            case Canvas.UP:
                directionMask = 232644061;
                break;
            case Canvas.LEFT:
                directionMask = 178956970;
                break;
            case Canvas.DOWN:
                directionMask = 196852667;
                break;
            case Canvas.RIGHT:
                directionMask = 214748364;
                break;
            default:
                directionMask = 0;
        }
        if (directionMask != 0) {
            int result = GameData.lookupColumn(keyTableId, 0, directionMask, 1);
            if (result != -1) {
                // Bits are turned only in landscape; in portrait the table result is returned as
                // is.
                if (landscape == 1) {
                    switch (rotation) {
                        // Rotation 1 maps up to left, right to down, down to right and left to up.
                        case 1:
                            switch (result) {
                                case 1:
                                    return 8;
                                case 2:
                                    return 4;
                                case 4:
                                    return 2;
                                case 8:
                                    return 1;
                                default:
                                    break;
                            }
                            break;
                        case 0:
                        // Rotations 0 and 3 map up to right, right to down, down to left and left
                        // to up.
                        case 3:
                            switch (result) {
                                case 1:
                                    return 2;
                                case 2:
                                    return 4;
                                case 4:
                                    return 8;
                                case 8:
                                    return 1;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Bits other than the four directions, such as 16, pass through unchanged.
                return result;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Uses key table 2 in the alternate orientation and table 1 otherwise: first a direct key-code
     * lookup, then the game-action lookup in mapKeyRotated. An unloaded table gives 0.
     */
    public static final int keyToBit(int keyCode) {
        int bit = 0;
        int result;
        if (orientation == 1) {
            if (GameData.isLoaded(2)) {
                result = GameData.lookupColumn(2, 0, keyCode, 1);
                if (result != -1) {
                    bit = result;
                } else {
                    bit = mapKeyRotated(keyCode, 2, 0, 1);
                }
            } else {
                bit = 0;
            }
        } else {
            if (GameData.isLoaded(1)) {
                result = GameData.lookupColumn(1, 0, keyCode, 1);
                if (result != -1) {
                    bit = result;
                } else {
                    bit = mapKeyRotated(keyCode, 1, 0, 1);
                }
            } else {
                bit = 0;
            }
        }
        if (bit != 0) return bit;
        // Key codes -6 and -7 never produce a bit here.
        if (keyCode == -6 || keyCode == -7) return 0;
        if (orientation == 0) return 0;
        if (orientation == 1) return 0;
        // mapGameAction is reached only when orientation is neither 0 nor 1.
        return mapGameAction(keyCode);
    }

    /**
     * Exceptions from input handling are swallowed so a bad key event cannot stop the caller.
     */
    public static final void processInput() {
        try {
            GameLogic.handleInput();
        } catch (Exception e) { }
    }

    /**
     * Per-tick copy of keyBits that the isKeyDown family reads.
     */
    static int keySnapshot;

    /**
     * Each pass ticks once if the last frame was drawn, repaints, then sleeps to fill the frame
     * time. When running turns false the MIDlet is destroyed.
     */
    public final void run() {
        long startTime;
        running = true;
        lastFrameTime = System.currentTimeMillis();
        startTime = lastFrameTime;
        loopStart = startTime;
        totalElapsed = startTime;
        while (running) {
            if (!frameDrawn) {
                try {
                    // Game logic reads keys through keySnapshot, so each tick sees one fixed
                    // snapshot even if key events arrive during the tick.
                    keySnapshot = keyBits;
                    // Keys released during the previous frame are dropped only now, after
                    // keySnapshot has kept them, so a press and release inside one frame is still
                    // seen by tick once.
                    keyBits = keyBits & ~releasedKeys;
                    releasedKeys = 0;
                    GameLogic.tick();
                } catch (Throwable t) { }
                // Set even if tick throws, so a failing tick still leads to a repaint instead of a
                // tight loop.
                frameDrawn = true;
            }
            if (frameDrawn) {
                refresh();
            }
            loopNow = System.currentTimeMillis();
            // loopStart is taken right after the sleep, so frameDelta covers only tick and repaint
            // time.
            frameDelta = Math.abs(loopNow - loopStart);
            // display mode 2 uses a longer frame time (74 ms instead of 42 ms)
            long targetElapsed = (GameLogic.displayMode == 2) ? 74L : 42L;
            // Example: in mode 0 a pass taking 30 ms sleeps 12 ms; a pass taking 50 ms still
            // sleeps 2 ms so other threads get time.
            sleepTime = Math.max(2L, targetElapsed - frameDelta);
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) { }
            loopStart = System.currentTimeMillis();
        }
        GameMidlet.instance.notifyDestroyed();
    }

    /**
     * Pixel width of a text id in the given font, measured through GlyphTable.
     */
    public static final int measureText(int textId, Font font) {
        String text = GameData.getText(textId);
        return GlyphTable.stringWidth(font, text);
    }

    /**
     * The two slots are swapped when exactly one of swapSoftKeys and the alternate orientation
     * holds. Example: swapSoftKeys true in the alternate orientation leaves slotA on top.
     */
    public static final void setSoftKeys(int slotA, int slotB) {
        boolean swapped = swapSoftKeys;
        if (isAltOrientation()) {
            swapped = !swapped;
        }
        topSlot = swapped ? slotB : slotA;
        bottomSlot = swapped ? slotA : slotB;
    }

    /**
     * Draws with the top-left corner at (x, y).
     */
    public static final void drawSprite(int spriteType, int x, int y) {
        drawSpriteAligned(spriteType, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static final void drawSpriteAligned(int spriteType, int x, int y, int anchor) {
        drawSpriteTo(frameGraphics, spriteType, x, y, true, anchor);
    }

    private static void drawSpriteOnBuffer(int spriteType, int x, int y, boolean processAlpha, int anchor) {
        drawSpriteTo(frameGraphics, spriteType, x, y, true, anchor);
    }

    /**
     * Type 1 resources are drawn as images. Type 4 resources are int pixel arrays copied with
     * drawRGB after clipping by hand to the current clip.
     */
    private static void drawSpriteTo(Graphics g, int spriteType, int x, int y, boolean processAlpha, int anchor) {
        int dataType = GameData.getType(spriteType);

        if (dataType == 1) {
            // Image sprite
            g.drawImage((Image) GameData.getResource(spriteType), x, y, anchor);

        } else if (dataType == 4) {
            // Pre-decoded RGB data — software blit with alpha processing
            int imgW = GameData.getWidth(spriteType);
            int[] pixels = GameData.getInts(spriteType);
            int imgH = GameData.getHeight(spriteType);
            int destX = x;
            int destY = y;

            // Anchor bits move the corner as Graphics.drawImage would: RIGHT and BOTTOM by the
            // full size, HCENTER and VCENTER by half.
            if ((anchor & Graphics.RIGHT) != 0) destX -= imgW;
            if ((anchor & Graphics.BOTTOM) != 0) destY -= imgH;
            if ((anchor & Graphics.HCENTER) != 0) destX -= imgW >> 1;
            if ((anchor & Graphics.VCENTER) != 0) destY -= imgH >> 1;

            // Save current translation and reset to absolute coordinates
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            // drawRGB needs the offset of the first drawn pixel, so the work is done in absolute
            // coordinates and the translation is restored at the end.
            g.translate(-tx, -ty);

            // Adjust destX/destY with the translation
            destX += tx;
            destY += ty;

            // Both regions are shared scratch arrays and are overwritten on every call.
            int[] clipRegion = SpriteUtil.regionBuffer;
            GameData.setRect(clipRegion, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            int[] imgRegion = GameData.rectScratch;
            GameData.setRect(imgRegion, destX, destY, imgW, imgH);
            // GameData.setRect is expected to fill left, top, right, bottom edges, because
            // these comparisons treat indices 2 and 3 as the right and bottom edges.
            if (clipRegion[0] < imgRegion[0]) clipRegion[0] = imgRegion[0];
            if (clipRegion[1] < imgRegion[1]) clipRegion[1] = imgRegion[1];
            if (clipRegion[2] > imgRegion[2]) clipRegion[2] = imgRegion[2];
            if (clipRegion[3] > imgRegion[3]) clipRegion[3] = imgRegion[3];

            // Nothing is drawn when the sprite lies fully outside the clip.
            if (clipRegion[2] <= clipRegion[0] || clipRegion[3] <= clipRegion[1]) {
                // Intersection empty - nothing to draw
            } else {
                int clipX = clipRegion[0];
                int clipY = clipRegion[1];
                int clipW = clipRegion[2] - clipRegion[0];
                int clipH = clipRegion[3] - clipRegion[1];
                // Skips the rows and columns cut off by the clip. Example: sprite at (10,20), clip
                // starting at (12,25), width 16 gives offset 5*16+2 = 82.
                int rgbOffset = (clipY - destY) * imgW + (clipX - destX);
                try {
                    // Errors from drawRGB are swallowed, so a bad offset only skips this sprite.
                    g.drawRGB(pixels, rgbOffset, imgW, clipX, clipY, clipW, clipH, processAlpha);
                } catch (Exception e) {
                }
            }

            // Restore translation
            g.translate(tx, ty);

        } else if (dataType == 5) {
        }
    }

    /**
     * Draws text from bitmap font sheets, one fixed-size cell per glyph, moving right by each
     * glyph's own advance width.
     */
    public static final void drawText(Graphics g, Font font, int color, String text, int x, int y, int anchor) {
        int charCount;
        int fontIdx;
        Image fontImg;
        int cellW;
        int cellH;
        byte[] glyphWidths;
        int tx;
        tx = x;
        charCount = text.length();

        // Alignment adjustment
        if (anchor != 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                tx -= GlyphTable.stringWidth(font, text) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                tx -= GlyphTable.stringWidth(font, text);
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                // BOTTOM lifts the text by the full glyph height; BASELINE lifts it by the height
                // less 2.
                y -= GlyphTable.height(font);
            } else if ((anchor & Graphics.BASELINE) != 0) {
                y -= GlyphTable.height(font) - 2;
            }
        }

        // Find the font sheet matching the color and size
        int size = font.getSize();
        // A size of 0 (medium) becomes 1 so it can match a sheet's size mask.
        if (size == 0) size = 1;
        fontIdx = -1;
        // The first of the four rows of table 9 whose colour (column 3) equals the wanted colour
        // and whose size mask (column 2) shares a bit with the size wins.
        for (int i = 0; i < 4; i++) {
            int sheetColor = GameData.getPixel(9, i, 3);
            if (sheetColor == color && (size & GameData.getPixel(9, i, 2)) != 0) {
                fontIdx = i;
                break;
            }
        }
        if (fontIdx == -1) {
            // With no colour and size match, the sheet is chosen by font size alone.
            fontIdx = GlyphTable.fontSizeIndex(font);
        }

        // Get font sheet image, char cell dimensions, glyph widths
        int imgId = GameData.getPixel(9, fontIdx, 0);
        fontImg = (Image) GameData.getResource(imgId);
        cellW = GlyphTable.cellWidths[fontIdx];
        cellH = GlyphTable.cellHeights[fontIdx];
        glyphWidths = GlyphTable.glyphWidths[fontIdx];

        // Draw each char
        if (charCount > text.length()) charCount = text.length();
        // The clip is pushed once, so each glyph's clip is cut from the caller's clip, not from
        // the previous glyph's cell.
        pushClip(g);

        for (int i = 0; i < charCount; i++) {
            char c = text.charAt(i);
            int glyphIndex;
            // This character is drawn with glyph 0.
            if (c == '\u0093') {
                glyphIndex = 0;
            } else {
                glyphIndex = GlyphTable.indexOf(c);
            }
            switch (glyphIndex) {
                // These glyph indices are skipped and do not advance the pen.
                case 144: case 145: case 146: case 148:
                    glyphIndex = -1;
                    break;
            }
            if (glyphIndex == -1) continue;
            byte advance = glyphWidths[glyphIndex];
            // Glyphs with zero or negative advance are skipped without moving the pen.
            if (advance <= 0) continue;

            // Sixteen cells per sheet row. Example: glyph 37 is column 5, row 2, so the sheet is
            // drawn at (tx-5*cellW, y-2*cellH) and the clip shows only that cell.
            int cellX = glyphIndex & 15;  // cell column
            int cellY = glyphIndex >> 4;  // cell row

            if (intersectClip(g, tx, y, cellW, cellH)) {
                g.drawImage(fontImg, tx - cellX * cellW, y - cellY * cellH, Graphics.TOP | Graphics.LEFT);
            }
            tx += advance;
        }

        popClip(g);
    }

    /**
     * Draws one frame of a strip icon using its 5-byte entry in table 44. precomputeSprites must
     * have run first, since it fills the frame height and resolves the offsets.
     */
    public static final void drawIcon(int iconIndex, int x, int y, int rowIndex) {
        int imgW;
        int drawX, drawY;
        boolean useTransformed;

        Graphics g = frameGraphics;

        // Entry bytes: 0 sprite id, 1 frame count, 2 x offset, 3 y offset, 4 frame height.
        byte[] offsetTable = GameData.getBytes(44);
        int entryOff = iconIndex * 5;
        byte spriteId = offsetTable[entryOff];
        byte offsetX = offsetTable[entryOff + 2];
        byte offsetY = offsetTable[entryOff + 3];
        byte frameHeight = offsetTable[entryOff + 4];

        imgW = GameData.getWidth(spriteId);
        // The offsets give the icon's hot spot, so (x, y) marks that point rather than the corner.
        drawX = x - offsetX;
        drawY = y - offsetY;
        useTransformed = g != frameGraphics;

        if (useTransformed) {
            pushClip(g);
            if (intersectClip(g, drawX, drawY, imgW, frameHeight)) {
                drawSpriteTo(g, spriteId, drawX, drawY - rowIndex * frameHeight, true, Graphics.LEFT | Graphics.TOP);
            }
            popClip(g);
        } else {
            pushClip(frameGraphics);
            if (clipBufferTo(drawX, drawY, imgW, frameHeight)) {
                // The strip is shifted up by rowIndex frames while the clip shows one frame.
                // Example: frame height 16 and rowIndex 2 draw the strip 32 pixels higher, showing
                // its third frame.
                drawSpriteAligned(spriteId, drawX, drawY - rowIndex * frameHeight, Graphics.LEFT | Graphics.TOP);
            }
            popClip(frameGraphics);
        }
    }

    /**
     * Rewrites the first nine icon entries in place: the frame height goes to byte 4 and special
     * offset codes are turned into pixels. Entries with a negative sprite id are left alone.
     */
    static final void precomputeSprites() {
        byte[] iconTable = GameData.getBytes(44);
        for (int i = 0; i < 9; i++) {
            int base = i * 5;
            byte spriteType = iconTable[base];
            if (spriteType >= 0) {
                byte offsetX = iconTable[base + 2];
                byte offsetY = iconTable[base + 3];
                byte frameCount = iconTable[base + 1];
                int pixelW = GameData.getWidth(spriteType);
                int pixelH = GameData.getHeight(spriteType);
                // Integer division, so extra rows are dropped; a frame count of zero throws
                // ArithmeticException.
                int frameHeight = pixelH / frameCount;
                int centeredX = 0;
                int centeredY = 0;
                // X code -2 means the horizontal centre and -3 the right edge; any other value is
                // a pixel offset.
                if (offsetX == -2) {
                    centeredX = pixelW >> 1;
                } else if (offsetX == -3) {
                    centeredX = pixelW;
                } else {
                    centeredX = offsetX;
                }
                // Y code -2 means the middle of one frame and -5 its bottom; any other value is a
                // pixel offset.
                if (offsetY == -2) {
                    centeredY = frameHeight >> 1;
                } else if (offsetY == -5) {
                    centeredY = frameHeight;
                } else {
                    centeredY = offsetY;
                }
                // Results are stored as bytes, so they survive only within -128..127.
                iconTable[base + 4] = (byte) frameHeight;
                iconTable[base + 2] = (byte) centeredX;
                iconTable[base + 3] = (byte) centeredY;
            }
        }
    }

    /**
     * Width of the sprite named in column 0 of the icon's table-44 entry.
     */
    public static final int getFrameWidth(int iconIndex) {
        return GameData.getWidth(GameData.getPixel(44, iconIndex, 0));
    }

    /**
     * Same bit-by-bit square root as fixedSqrt on a long: result is the root of the input shifted
     * left by 5, which keeps 10 fractional bits.
     */
    public static final long fixedSqrtLong(long value) {
        long result = 0;
        long remainder = value;
        for (long bit = 1L << 62; bit != 0L; bit >>= 2) {
            long trial = result + bit;
            result = result >> 1;
            if (trial <= remainder) {
                remainder -= trial;
                result += bit;
            }
        }
        // Raising the root when the remainder exceeds it rounds to nearest. Example: 7 gives 2
        // with remainder 3, so it becomes 3.
        if (result < remainder) result++;
        return result << 5;
    }

    /**
     * Integer square root by testing one result bit per pass from the highest even power down,
     * then shifted left by 5, so an input with 10 fractional bits gives a root with 10. Example:
     * 4096 (4.0) gives 64, then 2048 (2.0).
     */
    public static final int fixedSqrt(int value) {
        int result = 0;
        int remainder = value;
        for (int bit = 1073741824; bit != 0; bit >>= 2) {
            int trial = result + bit;
            result = result >> 1;
            if (trial <= remainder) {
                remainder -= trial;
                result += bit;
            }
        }
        if (result < remainder) result++;
        return result << 5;
    }

    /**
     * 1024 steps per turn; table 10 holds the first quarter (indices 0..256) and the other
     * quarters are mirrored or negated. Example: angle 300 reads index 212, 600 reads minus index
     * 88, and -256 wraps to 768 and reads minus index 256.
     */
    public static final int sinFixed(int angle) {
        angle = angle & 1023;
        if (angle <= 256) return GameData.getSample(10, angle);
        if (angle <= 512) return GameData.getSample(10, 512 - angle);
        if (angle <= 768) return -GameData.getSample(10, angle - 512);
        return -GameData.getSample(10, 1024 - angle);
    }

    /**
     * Cosine is sine a quarter turn (256 steps) ahead.
     */
    public static final int cosFixed(int angle) {
        return sinFixed(angle + 256);
    }

    /**
     * For max greater than min the result lies in min..max-1; equal bounds return min without
     * drawing a number. The generator is made on first use.
     */
    public static final int randomRange(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        if (max == min) return min;
        int rand = random.nextInt();
        if (rand < 0) rand = -rand;
        return min + rand % (max - min);
    }

    public static final int fixedHypot(int x, int y) {
        long dx = x;
        long dy = y;
        // Squares are taken in long so they do not overflow; the shift by 10 brings the sum back
        // to 10 fractional bits and must leave it within int range. Example: 3072 and 4096 (3.0,
        // 4.0) give 25600, whose root 160 becomes 5120 (5.0).
        long sum = (dx * dx + dy * dy) >> 10;
        return fixedSqrt((int)sum);
    }

    /**
     * minVal is tested first, so when minVal exceeds maxVal the result is minVal.
     */
    public static final int clamp(int value, int minVal, int maxVal) {
        if (value < minVal) return minVal;
        if (value > maxVal) return maxVal;
        return value;
    }

    public static final int getSecondsPart(int ms) {
        // Seconds within the current minute. Example: 75400 ms gives 15.
        return (ms % 60000) / 1000;
    }

    /**
     * For example, 1234 ms gives 23.
     */
    public static final int getHundredthsPart(int ms) {
        return (ms % 1000) / 10;
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Saves the current clip as left, top, right, bottom so intersectClip can narrow it and
     * popClip can put it back.
     */
    public static final void pushClip(Graphics g) {
        clipDepth++;
        int[] entry = clipStack[clipDepth];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        entry[0] = clipX;
        entry[2] = clipX + g.getClipWidth();
        entry[1] = clipY;
        entry[3] = clipY + g.getClipHeight();
    }

    public static final boolean clipBufferTo(int newX, int newY, int newW, int newH) {
        return intersectClip(frameGraphics, newX, newY, newW, newH);
    }

    /**
     * Intersects the rectangle with the clip saved on top of the stack, not the live clip, so
     * calls in a row do not shrink each other. A pushClip must come first.
     */
    public static final boolean intersectClip(Graphics g, int x, int y, int w, int h) {
        int[] clip = clipStack[clipDepth];
        int curX = clip[0];
        int curY = clip[1];
        int curRight = clip[2];
        int curBottom = clip[3];
        int newX = x;
        int newY = y;
        int newRight = x + w;
        int newBottom = y + h;
        if (curX < newX) curX = newX;
        if (curY < newY) curY = newY;
        if (curRight > newRight) curRight = newRight;
        if (curBottom > newBottom) curBottom = newBottom;
        // On an empty intersection the clip is left unchanged and false tells the caller to skip
        // drawing.
        if (curRight > curX && curBottom > curY) {
            g.setClip(curX, curY, curRight - curX, curBottom - curY);
            return true;
        }
        return false;
    }

    /**
     * Restores the saved clip and pops it; calls must pair with pushClip in reverse order.
     */
    public static final void popClip(Graphics g) {
        int[] clip = clipStack[clipDepth];
        clipDepth--;
        int cx = clip[0];
        int cy = clip[1];
        int cw = clip[2] - cx;
        int ch = clip[3] - cy;
        g.setClip(cx, cy, cw, ch);
    }
}
