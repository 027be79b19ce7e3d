import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state here is static and shared by every instance, so the game holds one copy of its world,
 * input and save buffer.
 */
final class GameCanvas extends FullCanvas implements Runnable {
    static Sprite textRenderer;

    public static Sprite[] spriteSets;
    private static Image backgroundImage;

    public static Graphics graphics;
    public static DirectGraphics directGraphics;

    public static boolean fullScreen;

    static int scratchA;
    static int scratchB;
    static int spareCounter = 0;


    public static final int[] colorPalette = new int[]{0xFF00FF00, 0xFF00AA00,
            0xFF07DEFF,
            0xFF0043CA};


    public static int[] LEVEL_TILES = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};

    public static int[] LEVEL_SHIFT = {64, 120, 120, 64, 176, 120, 120, 176};
    public static int scrollOffset = -41;
    public static int levelCount;
    public static int fadeSpeed2 = 5;
    public static int timeLimit = 60;
    public static int deathCount = 0;
    public static int baseSpeed = 60;
    public static long frameTimeMs = 0L;


    public static int state;
    public static int frameCounter;
    static int overlayColor;
    static int effectStep = -1;
    static int centerX;
    static int centerY;
    public static int flashTimer;
    public static int transitionTimer;
    public static int fadeSpeed;
    public static int idleCounter;
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int debrisCount;


    public static boolean actorsDirty;
    public static Actor currentActor;
    public static Actor nextActor;

    public static int fadeTimer;
    public static int endDelay;
    public static int cameraX2;

    static int[] byteUndoStack;

    static int lastIndex;

    static int hudOffset;
    static int sceneMax;
    static boolean dirtyFlag;
    public static int currentStage;
    public static int focusLayer;
    public static int hitCount;
    public static boolean bossFlag;
    public static String messageText;
    public static String dialogTitle;
    public static int dialogX;
    public static int dialogY;
    public static int dialogType;
    public static int dialogStyle;
    public static int dialogStep;
    public static int phase;
    public static Actor player;
    public static boolean menuEnabled;
    public static boolean cancelFlag;
    public static int cancelIndex;
    public static int cancelTimer;


    static final int[] scriptOffsets;
    static int scriptCursor;
    static boolean scriptReady;
    static boolean scriptDone;
    static int scriptX;
    static int scriptY;
    static final int[] spriteIds;
    static boolean inputLock;
    static final int saveSize;
    static byte[] saveData;
    public static boolean musicFlag;
    public static int pendingFlags;
    static int keysPressed;
    static int keysNew;
    static int keysDown;
    static int keysHeld;
    static int holdFrames;
    static int keysReleasedPrev;
    static int keysReleased;
    static int pressedSnapshot;
    static int pressFrames;
    static int sequenceIndex;

    static boolean blinkEnabled;
    static final int[] chain;
    static short[] fadeSteps;
    static byte[] fadeIndex;
    static byte[] particleFrame;
    static byte[] focusActorId;
    static short[] particleX;
    static byte[] auxA;
    static byte[] auxB;
    static byte[] extra;
    static boolean particlesReady;
    static int particleCount;
    static boolean isBossScene;
    static boolean flashActive;
    static int flashStep;
    static boolean flashBoth;
    static final int[] flashColors;
    public static final int[] palette;
    public static int arcHeightH;
    public static int arcHeightV;
    public static int arcPhaseH;
    public static int arcPhaseV;
    public static int[] arcColors;


    private static void setupMode(int index, int cfg) {
        // Only cfg 2 has any effect. Index values other than 0..3 do nothing.
        if (cfg != 1) {
            if (cfg == 2) {
                switch (index) {
                    case 0:
                        fadeTimer = 7;
                        endDelay = 17;
                        cameraX2 = 2;
                        return;

                    case 1:
                        hitCount = 35;
                        return;

                    case 2:
                        hitCount = 0;
                        return;

                    case 3:
                        setScreen(0xF);
                        return;
                }
            }
        }
    }

    /**
     * The index must lie in 0x64 .. 0x64 + scriptOffsets.length - 1, or the lookup throws.
     */
    private static int getCueOffset(int index) {
        return scriptOffsets[index - 0x64];
    }


    /**
     * Executes one script cue whose opcode starts at 0x64, reading operands from data at pos. The
     * cue acts only when state equals total; otherwise it is skipped. Either way the caller gets
     * the cue's table offset, never the advanced pos.
     */
    private static int runScript(int index, byte[] data, int pos, int state, int total, Actor actor) {
        int off = getCueOffset(index);
        if (state != total) {
            return off;
        }
        switch (index) {
            case 0x64:
                int a;
                int b;
                int c;
                // Multi-byte operands are little-endian, low byte first: bytes 0x34, 0x12 give
                // 0x1234.
                a = data[pos] & 0xFF;
                pos++;
                a += (data[pos] & 0xFF) << 8;
                pos++;
                b = data[pos] & 0xFF;
                pos++;
                b += (data[pos] & 0xFF) << 8;
                pos++;
                c = data[pos] & 0xFF;
                pos++;
                c += (data[pos] & 0xFF) << 8;
                Actor dst = findActorById((short) a);
                dst.onEvent((short) b, (short) c);
                break;

            case 0x65:
                int oid;
                oid = data[pos] & 0xFF;
                pos++;
                oid += (data[pos] & 0xFF) << 8;
                inputLock = true;
                startScript(indexOfScript((short) oid));
                break;

            case 0x66:
                int assetId;
                assetId = data[pos] & 0xFF;
                pos++;
                assetId += (data[pos] & 0xFF) << 8;
                pos++;
                int loopFlag;
                // This byte is read signed and unmasked. A stored 0 is passed on as -1; any other
                // value goes through unchanged.
                loopFlag = data[pos];
                if (loopFlag == 0) {
                    loopFlag = -1;
                }
                playTrack((short) assetId, loopFlag);
                break;

            case 0x67:
                stopAllPlayers();
                break;

            case 0x68:
                int frames;
                frames = data[pos] & 0xFF;
                pos++;
                frames += (data[pos] & 0xFF) << 8;
                startShake((short) frames);
                break;

            case 0x69:
                int cue;
                cue = data[pos] & 0xFF;
                // A cue of 0 clears the pending actor event instead of setting event 0.
                if (cue == 0) {
                    Actor.clearPendingEvent();
                } else {
                    Actor.setPendingEvent(cue, 0);
                }
                break;

            case 0x6A:
                int nextState;
                nextState = data[pos] & 0xFF;
                // Hostile actors switch through setStateNow; the others get only their state field
                // written.
                if (actor.isHostile()) {
                    actor.setStateNow(nextState);
                } else {
                    actor.state = nextState;
                }
                break;

            case 0x6B:
                // A 32-bit little-endian mask is ORed into the actor flags. 0x6C below reads the
                // same layout and clears those bits.
                int flags = 0;
                flags = data[pos] & 0xFF;
                pos++;
                flags += (data[pos] & 0xFF) << 8;
                pos++;
                flags += (data[pos] & 0xFF) << 16;
                pos++;
                flags += (data[pos] & 0xFF) << 24;
                actor.flags = actor.flags | flags;
                // bossFlag is raised only when the mask is exactly 0x1000, not when 0x1000 is one
                // bit among others.
                if (flags == 0x1000) {
                    bossFlag = true;
                }
                break;

            case 0x6C:
                int flags2 = 0;
                flags2 = data[pos] & 0xFF;
                pos++;
                flags2 += (data[pos] & 0xFF) << 8;
                pos++;
                flags2 += (data[pos] & 0xFF) << 16;
                pos++;
                flags2 += (data[pos] & 0xFF) << 24;
                actor.flags = actor.flags & (~flags2);
                break;

            case 0x6D:
                actor.animation.targetY = true;
                actor.animation.targetX = 0x88;
                break;

            case 0x6E:
                actor.animation.targetY = false;
                break;

            // Both cues share the four header bytes. 0x6F then reads an explicit anchor, while
            // 0x74 anchors at the actor's current position.
            case 0x6F:
            case 0x74:
                int ta;
                int tb;
                int type;
                int style;
                int anchorX;
                int anchorY;
                ta = data[pos] & 0xFF;
                pos++;
                tb = data[pos] & 0xFF;
                pos++;
                type = data[pos] & 0xFF;
                pos++;
                style = data[pos] & 0xFF;
                pos++;
                if (index == 0x6F) {
                    anchorX = (short) (data[pos] & 0xFF);
                    pos++;
                    // The high byte passes through a short cast. A high byte of 0xFF therefore
                    // adds -256, so anchors can be negative.
                    anchorX += (short) ((data[pos] & 0xFF) << 8);
                    pos++;
                    anchorY = (short) (data[pos] & 0xFF);
                    pos++;
                    anchorY += (short) ((data[pos] & 0xFF) << 8);
                } else {
                    actor.refreshPosition();
                    anchorX = actor.posX;
                    anchorY = actor.bounds[1];
                }
                // A cue arriving while a message is open reads its operands but changes nothing.
                if (messageText == null) {
                    messageText = getString(ta, tb);
                    dialogTitle = getString(0, type + 96);
                    fadeSpeed = 0;
                    dialogType = type;
                    dialogStyle = style;
                    boolean wide;
                    wide = dialogType != -1 && dialogType <= 2;
                    textRenderer.currentFrame = 5;
                    int wrapWidth;
                    // Dialog types 0..2 wrap at 175 pixels, the others at 213. dialogType comes
                    // from a masked byte, so it is never -1 here.
                    wrapWidth = wide ? (int) 0xAF : (int) 0xD5;
                    textRenderer.wrapText('}' + messageText, wrapWidth);
                    dialogStep = 0;
                    // The dialog position is stored relative to the camera, so later camera
                    // movement does not move it.
                    dialogX = anchorX - cameraX;
                    dialogY = anchorY - cameraY;
                    setScreen2(5);
                }
                break;

            case 0x71:
                removeActor(actor);
                break;

            case 0x72:
                scriptCursor = randomRange(0x00, 0x05);
                player.attachSprite(spriteIds[scriptCursor], cameraX + 0x78, cameraY + 0xA0);
                // The 16-bit operands are truncated to short, so values from 0x8000 upward become
                // negative.
                scriptX = (short) (data[pos] & 0xFF);
                pos++;
                scriptX = (short) (scriptX + ((data[pos] & 0xFF) << 8));
                pos++;
                scriptY = (short) (data[pos] & 0xFF);
                pos++;
                scriptY = (short) (scriptY + ((data[pos] & 0xFF) << 8));
                scriptReady = true;
                scriptDone = false;
                break;

            case 0x70:
                int scale;
                scale = data[pos] & 0xFF;
                // 0xFF is the sentinel that turns scaling off. Every other value enables scaling
                // with that factor and a fixed 10.
                if (scale == 0xFF) {
                    actor.animation.disableScale();
                } else {
                    actor.animation.enableScale(scale, 10);
                }
                break;

            case 0x73:
                menuEnabled = false;
                break;

            case 0x75:
                cancelFlag = true;
                cancelIndex = data[pos] & 0xFF;
                centerX = actor.posX;
                centerY = actor.posY;
                effectStep = 0;
                pos++;
                // Unlike cancelIndex, this byte is not masked, so 0x80..0xFF become negative
                // timers.
                cancelTimer = data[pos];
                break;

            case 0x77:
                setScreen2(0x11);
                idleCounter = 0;
                Sprite.useAltTint = false;
                break;

            case 0x78:
                actor.frame = data[pos] & 0xFF;
                break;

            case 0x79:
                setScreen2(0x12);
                idleCounter = 0;
                break;
        }

        return off;

    }

    /**
     * writeFlag true stores saveData as the single record, adding it on first use. false loads
     * record 1 into saveData and sets musicFlag. Reading from an empty store leaves saveData as it
     * was. Any exception ends the call without reporting.
     */
    public static void syncSave(boolean writeFlag) {
        try {
            RecordStore store;
            store = RecordStore.openRecordStore("/dvseed.sav", true);
            if (store.getNumRecords() <= 0) {
                if (writeFlag) {
                    store.addRecord(saveData, 0, saveSize);
                } else {
                    store.closeRecordStore();
                    return;
                }
            } else if (writeFlag) {
                // Record 1 is the id RMS gives the first added record, so this overwrites the
                // record created by addRecord.
                store.setRecord(1, saveData, 0, saveSize);
            } else {
                store.getRecord(1, saveData, 0);
                musicFlag = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.toString();
        }
    }

    private static void addFlag(int value) {
        // Only the low 8 bits of value are accumulated.
        pendingFlags |= value & 0xFF;
    }

    private static void drawTitle() {
        setClipArea(0, 0, 0xF0, 0x140);
        if (backgroundImage == null) {
            loadSpriteSet(0, true);
        }
        drawImage(backgroundImage, 0, 0, 0);
        textRenderer.currentFrame = 0;
        // The prompt is shown on frames whose remainder mod 10 is 6..9, so it is visible 4 frames
        // in 10.
        if (frameCounter % 10 > 5) {
            textRenderer.drawText(graphics, getString(0, 10), 0x78, 0x12C, 0x11);
        }
        if (anyKeyPressed()) {
            setScreen(2);
        }
    }


    // Maps a device key code to its input bit.
    private static int keyCodeToMask(int keyCode) {
        int keyCodeMask;
        // Number keys take the low 10 bits, with # at 0x400 and * at 0x800. Each negative device
        // code gets a bit from 0x1000 up. Unknown codes map to 0, so they leave input state
        // untouched.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                keyCodeMask = 0x0001;
                break;
            case Canvas.KEY_NUM1:
                keyCodeMask = 0x0002;
                break;
            case Canvas.KEY_NUM2:
                keyCodeMask = 0x0004;
                break;
            case Canvas.KEY_NUM3:
                keyCodeMask = 8;
                break;
            case Canvas.KEY_NUM4:
                keyCodeMask = 0x0010;
                break;
            case Canvas.KEY_NUM5:
                keyCodeMask = 0x0020;
                break;
            case Canvas.KEY_NUM6:
                keyCodeMask = 64;
                break;
            case Canvas.KEY_NUM7:
                keyCodeMask = 0x0080;
                break;
            case Canvas.KEY_NUM8:
                keyCodeMask = 0x0100;
                break;
            case Canvas.KEY_NUM9:
                keyCodeMask = 0x0200;
                break;
            case Canvas.KEY_STAR:
                keyCodeMask = 0x0800;
                break;
            case Canvas.KEY_POUND:
                keyCodeMask = 0x0400;
                break;
            case -7:
                keyCodeMask = 0x20000;
                break;
            case -6:
                keyCodeMask = 0x40000;
                break;
            case -5:
                keyCodeMask = 0x10000;
                break;
            case -4:
                keyCodeMask = 0x2000;
                break;
            case -2:
                keyCodeMask = 0x8000;
                break;
            case -3:
                keyCodeMask = 0x1000;
                break;
            case -1:
                keyCodeMask = 0x4000;
                break;
            default:
                keyCodeMask = 0;
                break;
        }
        return keyCodeMask;
    }

    /**
     * Call once per frame after updateKeyState. Each new press of chain[sequenceIndex] advances
     * the sequence, and any other press restarts it at 0. A wrong press equal to chain[0] also
     * restarts at 0 rather than counting as the first step. On completion it returns true once and
     * clears keys, so that press does not also act elsewhere.
     */
    private static boolean updateSecret() {
        if (isKeyPressed(chain[sequenceIndex])) {
            sequenceIndex++;
            if (sequenceIndex == chain.length) {
                sequenceIndex = 0;
                playTrackOnce(14);
                clearKeys();
                blinkEnabled = true;
                return true;
            }
        } else if (anyKeyPressed()) {
            sequenceIndex = 0;
        }
        return false;
    }

    /**
     * Per-frame latch. Presses and releases gathered by the key callbacks since the last frame
     * become keysPressed and keysReleasedPrev for exactly one frame, then the accumulators are
     * emptied.
     */
    private static void updateKeyState() {
        if (keysPressed != 0) {
            // Remembers the last non-empty press set and restarts pressFrames, which
            // isKeyJustPressed uses.
            pressedSnapshot = keysPressed;
            pressFrames = 0;
        }
        if (keysReleasedPrev != 0) {
            holdFrames = -1;
        }
        pressFrames++;
        // When the held set changes or empties, holdFrames is reset to -1. For a player in action
        // 5 or 6, the old count first decides fastRun: a hold of at most 2 frames counts as a tap.
        if (keysHeld != keysDown || keysHeld == 0) {
            if (player != null && (player.action == 5 || player.action == 6) && holdFrames >= 0) {
                Actor.fastRun = holdFrames <= 2;
            }
            holdFrames = -1;
        }
        if (keysHeld != 0) {
            holdFrames++;
        }
        // These assignments must follow the comparison above, which needs last frame's keysHeld.
        keysHeld = keysDown;
        keysPressed = keysNew;
        keysReleasedPrev = keysReleased;
        keysNew = 0;
        keysReleased = 0;
    }

    protected final void keyPressed(int keyCode) {
        keysNew = keysNew | keyCodeToMask(keyCode);
        int j = keyCodeToMask(keyCode);
        keysNew = keysNew | j;
        // a new direction cancels the other directions
        if ((j & 0x1010) != 0) {
            keysNew = keysNew & ~0x2040;
            keysNew = keysNew & ~0x4004;
            keysNew = keysNew & ~0x8100;
        }
        if ((j & 0x2040) != 0) {
            keysNew = keysNew & ~0x1010;
            keysNew = keysNew & ~0x4004;
            keysNew = keysNew & ~0x8100;
        }
        if ((j & 0x4004) != 0) {
            keysNew = keysNew & ~0x1010;
            keysNew = keysNew & ~0x2040;
            keysNew = keysNew & ~0x8100;
        }
        if ((j & 0x8100) != 0) {
            keysNew = keysNew & ~0x1010;
            keysNew = keysNew & ~0x2040;
            keysNew = keysNew & ~0x4004;
        }
        // The fire group, NUM5 or -5, drops every direction pressed in the same frame.
        if ((j & 0x10020) != 0) {
            keysNew = keysNew & ~0x1010;
            keysNew = keysNew & ~0x2040;
            keysNew = keysNew & ~0x8100;
            keysNew = keysNew & ~0x4004;
        }
        keysHeld = keysHeld | keysNew;
        keysDown = keysDown | keysNew;
    }

    protected final void keyReleased(int keyCode) {
        keysReleased = keysReleased | keyCodeToMask(keyCode);
        // A release takes effect on the held sets at once, without waiting for the next frame's
        // latch.
        keysDown = keysDown & (~keysReleased);
        keysHeld = keysHeld & (~keysReleased);
    }

    public static boolean isKeyHeld(int key) {
        return (keysHeld & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        if ((keysPressed & key) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyJustPressed(int key) {
        // The key must be in this frame's presses, that set must equal the last recorded non-empty
        // set, and fewer than 5 frames may have passed since it was recorded.
        return (keysPressed & key) != 0 && keysPressed == pressedSnapshot && pressFrames < 5;
    }

    private static boolean anyKeyPressed() {
        return keysPressed != 0;
    }

    /**
     * pressedSnapshot, pressFrames and holdFrames are left as they are.
     */
    public static void clearKeys() {
        keysDown = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleasedPrev = 0;
        keysNew = 0;
        keysReleased = 0;
    }

    /**
     * Drifting sprites for stages 6..9. The particle arrays and particlesReady are shared with
     * updateSnow, whichever runs first fills them. Stages 6..9 take 20 entries and stages 2..3
     * take 30.
     */
    private static void updateParticles() {
        int tileOffset = 0;

        if (!isModeA()) {
            return;
        }
        if (!particlesReady) {
            for (int i = 0; i < 20; ++i) {
                fadeSteps[i] = (short) (i * 16);
                particleX[i] = (short) (randomRange(0, 100) * 320 / 100);
                particleFrame[i] = (byte) randomRange(0, 5);
                focusActorId[i] = (byte) randomRange(0, 5);
                auxA[i] = (byte) (1 + randomRange(0, 4));
                auxB[i] = (byte) (0 + randomRange(0, 5));
                extra[i] = 4;
                // Particles with a larger auxB start with 0 as their alternate step, the others
                // with 4. A 1-in-300 swap per frame later trades the two.
                if (auxB[i] > 2) {
                    extra[i] = 0;
                }
                if (randomRange(0, 2) == 0) {
                    auxB[i] = (byte) (-auxB[i]);
                }
            }
            particlesReady = true;
        }
        if (currentStage == 7 || currentStage == 9) {
            if (focusLayer == -2) {
                tileOffset = 1;
            }
        }
        spriteSets[44].currentFrame = 0;  //精灵集套 [44] 当前帧号 =0
        for (int i = 0; i < 20; ++i) {
            // States 0xE and 0x1F freeze movement, but the particles are still drawn.
            if (state != 0xE && state != 0x1F) {
                particleX[i] = (short) (particleX[i] - auxA[i]);
                fadeSteps[i] = (short) (fadeSteps[i] + auxB[i]);
                if (randomRange(0, 300) == 0) {
                    byte temp = auxB[i];
                    auxB[i] = extra[i];
                    extra[i] = temp;
                }
                // particleX wraps into 0..320 and fadeSteps into 0..240, the 320 by 240 area that
                // drawTitle clips to.
                while (particleX[i] < 0) {
                    particleX[i] = (short) (particleX[i] + 320);
                }
                while (particleX[i] > 320) {
                    particleX[i] = (short) (particleX[i] - 320);
                }
                while (fadeSteps[i] > 240) {
                    fadeSteps[i] = (short) (fadeSteps[i] - 240);
                }
                while (fadeSteps[i] < 0) {
                    fadeSteps[i] = (short) (fadeSteps[i] + 240);
                }
            }
            // Frames start at 7, or at 12 in stages 7 and 9 when focusLayer is -2, plus each
            // particle's particleFrame.
            spriteSets[44].drawFrameTransformed(graphics, (tileOffset != 1 ? 7 : 12) + particleFrame[i], 0, (int) fadeSteps[i], particleX[i], 0, 0, 0);
        }
    }

    /**
     * Rain streaks, drawn only in stages 2..3 outside phase 1 when isBossScene is set. Only 30
     * entries are filled, so particleCount must not exceed 30.
     */
    private static void updateSnow() {
        if (isModeC() && phase != 1) {
            if (!isBossScene) {
                return;
            }
            if (!particlesReady) {
                for (int step = 0; step < 30; ++step) {
                    fadeSteps[step] = (short) (step * 8);
                    particleX[step] = (short) (randomRange(0, 100) * 320 / 100);
                    auxA[step] = (byte) (10 + randomRange(0, 8));
                    auxB[step] = (byte) (7 + randomRange(0, 6));
                    fadeIndex[step] = (byte) randomRange(0, 3);
                }
                particlesReady = true;
            }
            setColor(-1428431909);

            for (int i = 0; i < particleCount; i++) {
                if (state != 0xE && state != 0x1F) {
                    particleX[i] = (short) ((short) (particleX[i]) + (short) (auxA[i]));
                    fadeSteps[i] = (short) ((short) (fadeSteps[i]) - (short) (auxB[i]));
                    while (particleX[i] < 0) {
                        particleX[i] = (short) ((short) (particleX[i]) + (short) 320);
                    }
                    while (particleX[i] > 320) {
                        particleX[i] = (short) ((short) (particleX[i]) - (short) 320);
                    }
                    while (fadeSteps[i] > 240) {
                        fadeSteps[i] = (short) ((short) (fadeSteps[i]) - (short) 240);
                    }
                    while (fadeSteps[i] < 0) {
                        fadeSteps[i] = (short) ((short) (fadeSteps[i]) + (short) 240);
                    }
                }
                setColor(palette[fadeIndex[i]]);

                // Each streak runs 7 pixels back on one axis and 13 forward on the other from its
                // head.
                drawLine(fadeSteps[i], particleX[i], fadeSteps[i] - 7, particleX[i] + 13);
            }

            int val = randomRange(0, 500);
            // Roughly a 1-in-500 chance per frame to begin a flash.
            if (val == 40 && !flashActive) {
                flashActive = true;
                flashStep = 0;
                flashBoth = randomRange(0, 3) == 0;
            }
            if (flashActive && state != 0xE) {
                int stepVal = flashStep;
                flashStep = stepVal + 1;
                // A both-colour flash paints flashColors[0] for one frame. Otherwise
                // flashColors[0] shows for two frames, then flashColors[1] for one, and the third
                // call ends it. State 0xE pauses the sequence.
                if (flashBoth) {
                    directGraphics.setARGBColor(flashColors[0]);
                    overlayColor = flashColors[0];
                    fillRectOrPolygon(0, 0, 0xF0, 0x140);
                } else if (stepVal <= 1) {
                    directGraphics.setARGBColor(flashColors[stepVal]);
                    overlayColor = flashColors[stepVal];
                    fillRectOrPolygon(0, 0, 0xF0, 0x140);
                    return;
                }
                flashActive = false;
            }
        }
    }


    public static void drawArcs(boolean reverse, int kind) {
        directGraphics.setARGBColor(0x33FFFF00);
        if (kind == 0) {
            for (int i = 0; i < 3; ++i) {
                // Three arcs trail each other by 15 degrees of a 180-degree cycle. The width rises
                // 0..70 and falls back: phase 45 or 135 gives 35. At phase 90 the start angle
                // flips, so the half-arc swaps sides.
                int angle = (arcPhaseH + i * 15) % 180;
                int startAngle;
                if (reverse) {
                    if (angle < 90) {
                        arcHeightH = angle * 70 / 90;
                        startAngle = 270;
                    } else {
                        arcHeightH = (180 - angle) * 70 / 90;
                        startAngle = 90;
                    }
                } else if (angle < 90) {
                    arcHeightH = angle * 70 / 90;
                    startAngle = 90;
                } else {
                    arcHeightH = (180 - angle) * 70 / 90;
                    startAngle = 270;
                }
                directGraphics.setARGBColor(arcColors[i]);
                // Each arc is drawn twice, one pixel apart, for a 2-pixel stroke around a point 30
                // pixels above the player.
                drawArc(player.posX - arcHeightH / 2 - cameraX, player.posY - 30 - 35 - cameraY, arcHeightH, 70, startAngle, 180);
                drawArc(player.posX - arcHeightH / 2 + 1 - cameraX, player.posY - 30 - 35 - cameraY, arcHeightH, 70, startAngle, 180);
            }
            // kind 0 advances 3 degrees per call and kind 1 advances 4. arcHeightH and arcHeightV
            // keep only the last arc's size.
            arcPhaseH = (arcPhaseH + 3) % 180;
        } else if (kind == 1) {
            for (int i = 0; i < 3; ++i) {
                int angle = (arcPhaseV + i * 15) % 180;
                int startAngle;
                if (reverse) {
                    if (angle < 90) {
                        arcHeightV = angle * 70 / 90;
                        startAngle = 180;
                    } else {
                        arcHeightV = (180 - angle) * 70 / 90;
                        startAngle = 0;
                    }
                } else if (angle < 90) {
                    arcHeightV = angle * 70 / 90;
                    startAngle = 0;
                } else {
                    arcHeightV = (180 - angle) * 70 / 90;
                    startAngle = 180;
                }
                directGraphics.setARGBColor(arcColors[i]);
                drawArc(player.posX - 35 - cameraX, player.posY - 30 - arcHeightV / 2 - cameraY, 70, arcHeightV, startAngle, 180);
                drawArc(player.posX - 35 - cameraX, player.posY - 30 - arcHeightV / 2 + 1 - cameraY, 70, arcHeightV, startAngle, 180);
            }
            arcPhaseV = (arcPhaseV + 4) % 180;
        } else if (kind == 888) {

            int degree45 = 45;
            int r = 35;
            int strokeCenter;

            if (arcPhaseV == 0 || arcPhaseV == 180 || cosDeg(arcPhaseV) == 0) {
                arcPhaseV = (arcPhaseV + 1) % degree45;
                return;
            }

            int r2 = (r << 8) / cosDeg(arcPhaseV);
            int r3 = r * sinDeg(arcPhaseV) * cosDeg(degree45) / cosDeg(arcPhaseV) >> 8;

            System.out.println("r2  " + r2);
            System.out.println("r3  " + r3);

            int arcX;
            int arcY;
            int arcW;
            int arcH;
            int strokeStart;
            if (reverse) {
                arcX = player.posX + r3 - r2 - cameraX;
                arcY = player.posY - 30 + r3 - r2 - cameraY;

                arcW = r2 * 2;
                arcH = r2 * 2;
                strokeCenter = 45 * 3;
            } else {
                arcX = player.posX - r3 - r2 - cameraX;
                arcY = player.posY - 30 - r3 - r2 - cameraY;

                arcW = r2 * 2;
                arcH = r2 * 2;
                strokeCenter = (degree45 * 7);
            }

            strokeStart = strokeCenter - arcPhaseV;

            drawArc(arcX, arcY, arcW, arcH, strokeStart, arcPhaseV * 2);
            arcPhaseV = (arcPhaseV + 1) % degree45;
            return;
        }
    }


    private static boolean isModeA() {
        if (currentStage == 6 || currentStage == 9 || currentStage == 8 || currentStage == 7) {
            return true;
        }
        return false;
    }

    private static boolean isModeB() {
        if (currentStage == 0 || currentStage == 1) {
            return true;
        }
        return false;
    }

    private static boolean isModeC() {
        if (currentStage == 2 || currentStage == 3) {
            return true;
        }
        return false;
    }

    /**
     * The arguments reach loadSheet in swapped order. Any failure is ignored.
     */
    private static void tryLoad(int a, int b) {
        try {
            loadSheet(b, a);
        } catch (Exception e) {
        }
    }



    /**
     * height is capped at 5, so lines are at most 240 pixels, the full width. Even rows grow from
     * the left edge and odd rows from the right. Row i is drawn at y offset + i.
     */
    private static void drawStripes(int count, int height, int offset) {
        int y1;
        int x, y;
        if (height > 5) {
            height = 5;
        }
        for (int i = 0; i < count; i++) {
            if (i % 2 == 0) {
                x = 0;
                y = i + offset;
                y1 = height * 48;
            } else {
                x = 240 - height * 48;
                y = i + offset;
                y1 = 240;
            }
            drawLine(x, y, y1, i + offset);
        }


    }

    /**
     * The fill goes first so the border overwrites it. The border lies one pixel outside the box
     * on the left and right, and its four corner pixels are left undrawn.
     */
    private static void drawFrame(int bx, int yi, int x, int w, boolean type, int coloera, int coler) {
        if (type) {
            setColor(coler);
            fillRectOrPolygon(bx, yi, x + 1, w + 2);
        }
        setColor(coloera);
        drawLine(bx, yi, bx + x, yi);
        drawLine(bx - 1, yi + 1, bx - 1, yi + w + 1);
        drawLine(bx, yi + w + 2, bx + x, yi + w + 2);
        drawLine(bx + x + 1, yi + 1, bx + x + 1, yi + 1 + w);
    }
}
