/*
 * Runs the game canvas full screen, reports its size to GameScreen, and paints by calling
 * GameScreen.drawFrame. Each key press becomes a bit through keyToBit. While ControlState.enabled
 * is nonzero, key presses also step through the cheatKeys sequence, and a finished sequence
 * toggles one of nine flag slots described by GameData table 61. Soft keys -6 and -7 set bits
 * 0x20000 or 0x40000, and swapSoftKeys exchanges which key sets which bit. Released keys collect
 * in releasedKeys, and hiding the canvas runs processInput.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Full-screen canvas that forwards painting, key and size events to GameScreen.
public final class GameCanvas extends Canvas {

    public GameCanvas() {
        setFullScreenMode(true);
        GameScreen.applySize(getWidth(), getHeight());
    }

    /**
     * Keeps the canvas Graphics in canvasGraphics and selects the back-buffer Graphics as
     * frameGraphics before drawFrame runs, with the drawing done while holding a lock on g.
     */
    protected final void paint(Graphics g) {
        GameScreen.canvasGraphics = g;
        GameScreen.frameGraphics = GameScreen.backBufferGraphics;
        synchronized (g) {
            GameScreen.drawFrame();
        }
    }

    protected final void keyPressed(int key) {
        int bit = GameScreen.keyToBit(key);
        if (ControlState.enabled != 0) {
            int len = GameScreen.cheatKeys.length;
            // cheatProgress counts how many keys of cheatKeys have been matched in order; once it
            // equals the table length, the next key picks a slot to toggle.
            if (GameScreen.cheatProgress == len) {
                // Because of the break, only the first slot from 0 to 8 whose column 0 (low 16
                // bits) equals the pressed bit is handled. If no slot matches, nothing toggles,
                // but the progress count is still cleared.
                for (int slot = 0; slot < 9; slot++) {
                    if (bit == (GameData.getPixel(61, slot, 0) & 0xFFFF)) {
                        int command = -1;
                        int mask = 1 << slot;
                        // A set bit means the slot is on: clearing it issues command 146,
                        // otherwise command 145 sets it unless an unlock id in column 2 is found.
                        if ((GameScreen.flags & mask) != 0) {
                            GameScreen.flags &= ~mask;
                            command = 146;
                        } else {
                            int unlockId;
                            if ((unlockId = GameData.getPixel(61, slot, 2)) != 0) {
                                ControlState.unlock(unlockId, slot);
                            } else {
                                int altUnlockId;
                                if ((altUnlockId = GameData.getPixel(61, slot, 3)) != 0) {
                                    ControlState.unlock(altUnlockId, slot);
                                }
                                GameScreen.flags |= mask;
                                command = 145;
                            }
                        }
                        int nameId;
                        // The unlock branch leaves command at -1, so it shows no message and skips
                        // ControlState.reset(). A name id of -1 also skips both.
                        if ((nameId = GameData.getPixel(61, slot, 1)) != -1 && command != -1) {
                            String message = new StringBuffer().append(GameData.getText(nameId)).append(" ").append(GameData.getText(command)).toString();
                            // A message that is still showing (messageTicks above 0) is not
                            // replaced, so this one is dropped, but reset still runs.
                            if (GameScreen.messageTicks <= 0) {
                                GameScreen.messageText = message;
                                GameScreen.messageTicks = 30;
                                GameScreen.refresh();
                                Thread.yield();
                            }
                            ControlState.reset();
                        }
                        break;
                    }
                }
                // After clearing, the same key is tested below against cheatKeys[0], so the
                // selection key can also start a new sequence.
                GameScreen.cheatProgress = 0;
            }
            if (GameScreen.cheatKeys[GameScreen.cheatProgress] == bit) {
                GameScreen.cheatProgress++;
            } else {
                GameScreen.cheatProgress = 0;
            }
        }
        if (bit != 0) {
            GameScreen.keyBits = GameScreen.keyBits | bit;
        } else if ((key == -6 && !GameScreen.swapSoftKeys) || (key == -7 && GameScreen.swapSoftKeys)) {
            // This soft key counts at most once per four frames. With lastSoftKeyFrame 10, frames
            // 11 to 13 are ignored and frame 14 sets the bit.
            if (GameScreen.frameCount - GameScreen.lastSoftKeyFrame > 3) {
                GameScreen.softKeyBits = GameScreen.softKeyBits | 0x20000;
                GameScreen.lastSoftKeyFrame = GameScreen.frameCount;
            }
        } else if ((key == -6 && GameScreen.swapSoftKeys) || (key == -7 && !GameScreen.swapSoftKeys)) {
            GameScreen.softKeyBits = GameScreen.softKeyBits | 0x40000;
        }
    }

    protected final void keyReleased(int key) {
        // Release bits are kept apart from keyBits and are only added here, never cleared.
        GameScreen.releasedKeys = GameScreen.releasedKeys | GameScreen.keyToBit(key);
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        GameScreen.processInput();
    }

    protected final void sizeChanged(int w, int h) {
        GameScreen.applySize(w, h);
    }
}
