import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {

    static Sprite textRenderer;

    private static Sprite titlePanel, menuPanel, fontSprite, iconSprite;
    public static Sprite[] spriteSets;
    private static Image backgroundImage;

    private static Image cursorImage;

    private static Image overlayImage;

    public static Random random;

    public static Graphics graphics;

    public static DirectGraphics directGraphics;

    public static boolean fullScreen;

    static int scratchA, scratchB, scratchC;

    static int pendingCount = 0;

    public static final int[] palette = {

    -16711936, -16733696, -16261377, -16759862
    };

    public static int[] LEVEL_TILES = {

                                                                                                              73,
            120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120,
            75, 165, 120, 120, 165, 75, 120
    };

    public static int[] buttonBounds = {

                                                                                   64,  120, 120, 64, 176, 120,
            120, 176
    };

    public static boolean started = false;

    /**
     * gridOffset -41 is the hidden panel position and 0 the shown one; updateScrollPanel clamps it
     * to that range.
     */
    public static int gridOffset = -41, levelCount, menuSpacing = 5;

    /**
     * These are gauge values: 60 fills the 61 px bar drawn by drawStatusBar.
     */
    public static int holdTicksA = 60, holdTicksB = 60;

    public static int baseTicks = 0, baseSpeed = 60, baseDelay = 60, scrollOffset = 0, scrollLimit = 0;


    public static long elapsedTicks = 0L;

    private static int introTicks;

    private static int lastActionType;
    private static boolean introDone;

    private static int introOffset = 0;

    private static int introPhase = 0;
    private static int introSpeed = 5;
    public static int fontStyle;
    public static int animationStep;

    public static final int[] TIME_LIMITS = {

        636, 420, 660, 480
    };
    public static int frameCounter;

    public static long frameStartMs, lastFrameTime;
    public static boolean loaded = false, dirty;

    static int overlayColor;

    static int effectStep = -1, centerX, targetX;
    public static int targetY = 120, hudY = 160, transitionTimer = 0;

    static final int[] paletteA = {
        -1996488960, -2013224961, -1996554240
    };
    static final int[] colorTable = {
        1157627648, 1149292543, 1157562368
    };
    public static int cameraX = 0, tempCameraX;
    static final int fontWidth[] = {
        -297151236, -297479947, -582956048, -868497173, -1153907488
    };

    public static int playerX, playerY, lastCameraX, debrisCount, dirtyTop, dirtyRight, dirtyBottom, spawnCounter, fireCount, hitboxX, hitboxY, lives = 0, lastDirection = 0, ageTicks = 0;
    public static boolean inTransition;
    public static int mapData[] = new int[4];

    public static boolean freezeCamera = false, dirty2, actorsDirty, edgeHit, hitLeft, ghost, loadingDone, stateChanged,
            closing;

    public static int healthPoints;
    public static boolean terrainFlag;
    public static int currentSceneId = -1, targetSceneId = -1;
    public static boolean soundEnabled = true;
    public static int menuItemCount, pendingLevel = -1, focusId = -1, levelIndex;
    public static final int colorTable2Ref[] = {
        4, 12, 12, 1, 4, 4
    };
    public static Actor currentActor, nextActor;

    public static int fadeTimer = 0, endDelay = 0, cameraX2 = 0;
    static int[] byteUndoStack = new int[500];

    static int lastIndex = -1, hudOffset, sceneMax;

    private static boolean dirtyFlagUnused;
    private static Image logoImage;
    private static Sprite tempSpriteSet;

    static boolean dirtyFlag;
    public static int menuState, selectedItemId, activeTab, menuCursor2 = 0;
    public static int pressedKeys[] = new int[8];
    public static int mapIndex;
    public static final int frameModulus[] = {
        500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000, 500, 1000, 2500, 500, 1000, 3000, 500, 1000,
        2500, 800, 2500, 2000
    };

    public static boolean dirtyFlag2;
    public static final int[] emptyEntity = {
        2631720, 6710886, 10066329, 9276813, 4737096, 3750201
    };
    public static final int barColorsBottom[] = {
        12910828, 16711935, 16742911, 16735231, 16711935, 14221567
    };
    private static boolean confirmPending;
    static final int stageTypes[] = {
        0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2, 0, 0
    };

    public static int currentLevel, levelCount2 = 0;
    public static boolean hardMode;
    public static Image backdrop;
    public static boolean bossPresent;
    public static int spawnSlotsA[] = new int[12], spawnSlotsB[] = new int[12], focusLayer = 0;

    public static final int gradientColors[] = {
        15488768, 16746240, 16760953, -19877, 16746240, 16736768
    };
    private static int menuFrame;

    public static boolean loadDone;

    private static boolean hasSaveData;
    public static int bannerY, bannerDelay, stageType;

    public static boolean forceMenu = false;
    public static boolean overlayActive = false;
    public static boolean bossFlag = false, inLevel = false;
    public static int dialogStep;

    public static String messageText, dialogTitle;
    public static int isLoading, baseY, baseX, lastX, lastY, maxDistance, screenCenter, bannerHeight, pageScroll;

    public static Actor pendingActor;
    public static int pageFlags[] = new int[80];

    public static int actorBounds[] = new int[400], actorCount, gameMode[] = new int[60], listCount;
    public static Actor actorSlots[] = new Actor[40];

    public static final int[] colorsA = {

            2631720, 6710886, 10066329, 9276813, 4737096, 3750201
    };

    public static final int colorsB[] = {
            41472, 63488, 4783944, 6029147, 33617920, 41472
    };

    public static final int barColorMid[] = {
            15305728, 13930240, 15269753, 14942043, 13930240, 15305728
    };

    public static final int barColorLow[] = {
            15466503, 16720128, 16747129, 16740443, 16720128, 16711684
    };

    private static int[] jitterTable = {

            300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200
    };

    private static int colorTable2[] = {
            -65536, -570425345, -576192496
    };

    private static Image tileAtlas;

    static byte resourceBytes[] = {

            1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16, 9, 10, 11, 12, 9, 10, 11,
            12, 9, 10, 11, 12, -1, -1, 19, 20, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16, 9, 10, 11, 12, -1, -1, 19, 20, 5, 6, 7,
            8
    };

    static byte sheetLayers[] = {

            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1
    };

    private static Image tileAtlas2;

    private static Graphics atlasGraphics;

    private static boolean atlasDirty;

    private static int atlasX, atlasY, atlasWidth, atlasHeight;

    public static Actor activeScene, clonedActor, lastSpawnedActor, resumeTarget, currentTextActor;

    /**
     * These limits size the arrays below when the class loads; changing them later does not resize
     * those arrays. bulletLimit also sizes freeSlots, flagBytes and saveData.
     */
    public static int bulletLimit = 550, enemyLimit = 150, maxUpdate = 200;

    public static Actor actors[] = new Actor[bulletLimit];

    public static int actorCount2;

    public static Actor activeActors[] = new Actor[enemyLimit];

    public static int activeCount;

    public static Actor updateList[] = new Actor[maxUpdate];

    public static int updateCount;

    public static int freeSlots[] = new int[bulletLimit];
    public static int extraCount = 0;

    public static int effectLimit = 20;

    public static Actor cineActors[] = new Actor[effectLimit];

    public static int cineCount;

    public static byte flagBytes[] = new byte[bulletLimit];

    static short levelData[] = new short[20];

    public static byte rawData[];

    /**
     * resourceNames and resourceAliases both hold 17 entries.
     */
    private static String[] resourceNames = {

            "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17",
            "/18", "/19"
    };

    private static int[] resourceOffsets = new int[52];

    public static short tileMap[][] = new short[11][30];

    public static short[] tileRow;

    public static int tileCount;

    public static short levelCounts[] = new short[11];

    private static boolean fileNamesUnused;

    public static boolean sceneLoaded;

    private static boolean initializedFlag;

    public static int mapWidth, mapHeight, moneyCount, finishTimePenalty;

    private static byte[] altLayerTiles, altLayerAttr, byteBuffer, imageData, layerCIndex, layerD, layerDIndex,
            layerE, layerEIndex;

    public static int mapCols, altLayerRows, lastY2, baseScrollX;

    private static final String[] resourceAliases = {

            "/3", "/3", "/5", "/5", "/5", "/3", "/3", "/10", "/10", "/10", "/3", "/14", "/15", "/14", "/17",
            "/18", "/19"
    };

    static int[] playerStats;

    public static int patterns[][];

    private static String strings[][] = new String[13][];

    public static final int itemPrices[] = {
            31, 57, 69, 70, 73, 71
    };
    private static String resourceBase;

    private static InputStream resourceStream;

    private static int streamPos;

    private static short streamEnd;

    private static int chunkOffsets[];

    private static short chunkCount;

    private static short chunkStarts[];

    private static int chunkIndex;

    private static byte skipBuffer[];

    static byte rcBuffer[];

    static int rcLimit;

    static long rcRange;
    static long rcCode;

    static byte outBuffer[];

    static int rcPos;

    private static short[] probs;

    private static int continueMode = 0;

    public static int animISize;

    private static byte[][] animFrames = {
            {1, 4, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 4, 6, 7, 8, 9}
    };

    public static byte[][][] scriptData;

    public static short[] scriptIds, scriptStates;

    public static int[][] scriptOffsets;

    public static boolean scriptsPaused;

    public static boolean scriptSkipRequested;

    public static boolean scriptActive = true, scriptWaiting = false;

    public static int scriptWaitId = -1, cancelTimer = 0, blockedCount;

    public static int[] blockedIds = new int[3];

    public static byte[] blockedDurations = new byte[3];

    public static boolean sceneChanging = true;

    static final int scriptOffsets2[] = {
            6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0
    };

    static int pendingBlockIndex = 0;

    static boolean pendingSwitch = false, pendingSwitchUsed = false;

    static int pendingSwitchTargetA = 0, pendingSwitchTargetB = 0;

    static final int[] switchCodes = {
            327712, 4112, 8256, 16388, 33024
    };

    static final int[] switchMasks = {
            25, 22, 28, 31, 19
    };
    static boolean forceRefresh;
    /**
     * With the default bulletLimit this is 1127 + 550 + 64 = 1741 bytes; the save size grows with
     * bulletLimit.
     */
    static final int saveSize = 1127 + bulletLimit + 64;
    static byte[] saveData = new byte[saveSize];
    public static boolean musicFlag = false;
    public static int pendingFlags;
    static int keysPressed , keysNew , keysDown , keysHeld;

    static int holdFrames;

    static int keysReleasedPrev, keysReleased, pressedSnapshot, pressFrames, waitTicks = 0;

    static boolean debugMode = false;
    static final int[] chain = {
            2, 1, 1, 32
    };
    static short[] fadeSteps = new short[30];
    static byte[] fadeIndex = new byte[30], particleFrame = new byte[20], focusActorId = new byte[20];
    static short[] particleX = new short[30];
    static byte[] auxA = new byte[30], auxB = new byte[30], extra = new byte[30];
    static boolean enabled = false;
    static int particleCount = 20;

    static boolean isBossScene = false;

    static boolean flashActive = false;
    static int flashStep;
    static boolean flashBoth = false;
    static final int flashColors[] = {
            -1996488705, -1426063361
    };
    public static final int[] palette2 = {
            -1428431909, -1145324613, 2004318071
    };
    public static int arcHeightH = 70, arcHeightV = 70, arcPhaseH = 0, arcPhaseV = 180;
    public static int arcColors[] = {
            872414976, 1728052992, -1711276288
    };
    public static int lastScore = 0, restoreCounter = 0, statusCode = 0;
    private static int savedRow = 0;
    private static boolean blinkToggle = false;
    public static int pendingSound = 11;
    public static final int[] jumpTable = {
            0, 2, 5, 7, 10, 11, 14
    };
    public static int columnIndex;
    public static final byte cursorOffsets[] = {
            -67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79, -3, 50, -5, -59, -5, 7, 4, 70, -2, -16, -13
    };
    public static final byte[][] hitTable = {
            {

            4, 12, 18}, {

            3, 8, 13, 18}, {

            3, 13, 18
        }, {

            5, 10, 15, 18
        }, {

            8, 18
        }
    };
    private static final byte[][] animTable = {
            {
                -118, 1, -105, -6, -91, -9, -77, -6, -67, -4, -52, 3, -38, -1, -27, -9, -14, -9, -3, -2, 10, 1, 23,
                -5, 35, -6, 54, 0, 67, 0, 77, -8, 88, -15, 101, -14, 113, -10
            }, {
                -118, 1, -105, -6, -91, -9, -79, -7, -64, -1, -52, 3, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
                -1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5
            }, {
                -118, -6, -105, 1, -91, 4, -79, -2, -64, -4, -52, -8, -38, -4, -27, 4, -16, 4, -3, -3, 10, -6, 24,
                -4, 37, -1, 50, -5, 66, -2, 77, 3, 89, -3, 101, -8, 114, -10
            }, {
                -119, -10, -106, -8, -94, -3, -82, 3, -71, -2, -59, -5, -42, -1, -29, -4, -15, -6, -2, -3, 7, 4,
                22, 4, 33, -4, 47, -8, 59, -4, 70, -2, 86, 4, 100, 1, 113, -6
            }, {
                -118, 1, -105, -6, -91, -9, -79, -7, -64, -1, -52, 3, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
                -1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5
            }
        };
    private static int cursorTarget = 0, cursorNeighbor = 0, moveState = 2;
    private static boolean shortLabels;
    private static int loopingTrack;
    private static Player[] midiPlayers;
    public static boolean audioReady = true;
    private static int midiTicks;
    private static int pausedPlayer = -1;
    private static int currentTrack = -1;
    private static int pendingTicks;
    private static int midiCount = 10;
    public static Image[] images;

    static {
        // Local tables that are built but never used.
        int[] hudColors = {16724804, 3453695};
        String[] hudLabels = {"Power", "COMBO", "CRITICAL", "MAGIC"};
        int[] actionFrameIndex = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26, 27, 28, 29,
                32, -1, -1, 35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1, -1, -1, -1,
                -1, -1, -1};
        int[] shadowColors = {-1441722095, -1155390942, -869059789, -582728636};
        int[] glowColors = {16317688, 16317688, 16317504, 16294936, 16252928};
        int[] barSteps = {0, 4, 8, 13};
        short[] tableOffsets = {2, 19, 36, 53, 70, 87, 104, 121, 138, 155, 172, 176};
        short[] spawnPoints = {34, 15, 76, 73, 147, 86, 165, 29, 218, 93, 117, 153, 36, 127, 58, 196, 184, 213, 208,
                156, 48, 300, 135, 273};
        byte[] cursorSteps = {40, 4, 40, 4, 40, 4, 40, 4};
        (new String[1])[0] = "/3";
        byte[] tierSteps = {3, 5, 7, 8, 10};
        byte[][] buttonRects = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
    }

    /**
     * Random is seeded from the clock. fontStyle 0 makes the first paint run initSprites.
     */
    GameCanvas() {
        int[] _tmp = {
                                                                                                          0, 1
        };
        dirty = false;
        random = new Random(System.currentTimeMillis());
        fontStyle = 0;
        animationStep = -1;
        frameCounter = 0;
    }


    public final void paint(Graphics canvasGraphics) {

        // Any exception from a screen's drawing is printed and swallowed, so one bad frame does
        // not stop painting. updateKeyState is skipped for that frame, but fullScreen is still
        // set.
        try {

            graphics = canvasGraphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            frameCounter++;
            // This is the per-frame step: levelCount grows and elapsedTicks shrinks by this amount
            // on each painted frame.
            scratchA = 83;
            switch (fontStyle) {

                case 0:
                    initSprites();
                    break;

                case 1:
                    runStateInit();
                    break;

                case 8:
                    Actor.graphics = graphics;
                    runFrame();
                    break;

                // The intro content is drawn only once the banner has reached bannerDelay.
                case 15:
                    updateBanner();
                    if (bannerY == bannerDelay) {
                        updateIntroScreen();
                    }
                    break;

                case 18:
                    drawTitle();
                    break;

                case 30:
                    saveSettings();
                    break;

                case 9:
                    drawState9();
                    break;

                case 23:
                    drawTitleScreen();
                    break;

                case 12:

                    runStartMenu();
                    break;

                case 2:
                    drawMainMenu();
                    break;

                case 31:
                    updateUpgradeMenu();
                    break;
                case 5:
                    runPageMenu();
                    break;

                case 14:
                    drawInfoScreen();
                    break;

                case 27:
                    runConfirmScreen();
                    break;

                case 32:
                    drawSpinner(lastActionType);
                    break;

                case 19:
                    handleMenuInput2();
                    break;

                case 7:
                    handleMenuInput();
                    break;

                // The rotate notice is a black fill and centred text, sized from the dimensions
                // stored by sizeChanged.
                case 555:

                    graphics.setClip(0, 0, scratchB, scratchC);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, scratchB, scratchC);
                    textRenderer.currentFrame = 0;
                    textRenderer.drawWrappedText(graphics, getString(0, 105), scratchB >> 1, scratchC >> 1, 3, 200, 0, -1);
                    break;

                // Screens 20 and 6 share the same drawing; only 6 also moves the banner.
                case 20:
                case 6:
                    drawOptionsScreen();
                    if (fontStyle == 6) {
                        updateBanner();
                    }
                    break;

                default:
                    break;
            }

            // The static reference to the canvas Graphics is dropped once this paint has used it.
            graphics = null;
            // This runs after the screen code, so each screen reads key state before it is
            // advanced.
            updateKeyState();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

        // This is set after every paint, including one that threw.
        fullScreen = true;
    }

    /**
     * Keeps the game in portrait: a landscape size swaps in the rotate notice (screen 555), and a
     * portrait size swaps back. A square size changes nothing in either branch. Width and height
     * are stored first so the notice is laid out for the new size.
     */
    protected final void sizeChanged(int width, int height) {

        super.sizeChanged(width, height);
        scratchB = width;
        scratchC = height;

        if (fontStyle != 555) {
            if (width > height) {
                // The current screen is parked in pendingCount before switching. A second
                // landscape event while 555 is showing takes the other branch and does nothing, so
                // the saved value is not overwritten.
                pendingCount = animationStep;
                setScreen(555);
                return;
            }
        } else if (width < height) {
            // setScreen is given animationStep, and only afterwards is animationStep reset from
            // pendingCount. Keep this order, since the call must read the old value.
            setScreen(animationStep);
            animationStep = pendingCount;
        }
    }

    /**
     * Slides the status panel in while the scene's action is in the listed ranges or forceMenu is
     * set. It slides back out after no qualifying action for a while. forceMenu lasts for one call
     * only.
     */
    private static void updateScrollPanel() {

        if (activeScene.action == 10 ||
                activeScene.action >= 15 && activeScene.action <= 32 ||
                activeScene.action >= 37 && activeScene.action <= 50 || forceMenu) {
            started = true;
            levelCount = 0;
            forceMenu = false;
        } else {
            started = false;
        }

        // The panel slides down 5 px per frame and clamps at 0. From -41 this takes 9 frames (-41
        // + 45 = 4, clamped to 0).
        if (started && gridOffset < 0) {
            gridOffset += 5;
            if (gridOffset > 0) {
                gridOffset = 0;
            }
        }

        // levelCount is reset on every frame the panel is shown, so it measures time since the
        // last qualifying action. At 83 per frame it passes 4000 on the 49th frame (49 × 83 =
        // 4067). Before that the panel keeps finishing its slide in; after it, the panel moves up
        // 5 px per frame to the -41 floor.
        if (!started && gridOffset > -41) {
            levelCount += scratchA;
            if (levelCount >= 4000) {
                gridOffset -= 5;
            } else if (gridOffset < 0) {
                gridOffset += 5;
                if (gridOffset > 0) {
                    gridOffset = 0;
                }
            }
            if (gridOffset < -41) {
                gridOffset = -41;
            }
        }
    }

    /**
     * Draws value using digit frames from set 33 (frame = digit + 2), placed 6 px apart. With the
     * flag false, x is the right edge; with it true, x is the left edge. Returns the width drawn,
     * e.g. 250 gives 18.
     */
    private static int drawNumber(int value, int x, int y, boolean rightAlign) {

        String str = value + "";
        int len = str.length();
        int offset = 0;

        if (!rightAlign) {
            x -= 6 * len;
        }

        for (int i = 0; i < len; i++) {
            // Subtracting '0' (48) turns the character into its digit.
            int digit = str.charAt(i) - 48;
            spriteSets[33].drawAllParts(graphics, digit + 2, x + offset, y, 0, 0, 0);
            offset += 6;
        }

        return offset;
    }

    /**
     * Draws a bar whose length is width scaled by 61/60 (60 gives 61 px), with a 1 px inner
     * border. Note that height comes before width in the parameters.
     */
    private static void drawFrame(int outer, int inner, int x, int y, int height, int width) {

        setColor(outer);
        fillRectOrPolygon(x, y, (width * 0x3d) / 0x3c, height);

        setColor(inner);
        fillRectOrPolygon(x + 1, y + 1, (width * 0x3d) / 0x3c - 2, height - 2);

        setColor(outer);
        // Vertical tick marks every menuSpacing pixels across the bar
        if (width > 0) {
            // len is the inner length. With width 60 and menuSpacing 5, len is 59 and ticks are
            // drawn at offsets 0 to 55, twelve in all. A zero width skips the ticks.
            for (int i = 0, len = (width * 0x3d) / 0x3c - 2; i <= len / menuSpacing; i++) {
                drawLine(x + i * menuSpacing, y, x + i * menuSpacing, y + height - 1);
            }
        }
    }

    /**
     * Every y position adds gridOffset, so the whole panel moves with updateScrollPanel. The
     * gauges share the 61/60 scaling, so values up to 60 fit the 61 px frame.
     */
    private static void drawStatusBar() {

        int startX = 51;
        int yPos = gridOffset;
        int tmpY = 0;

        spriteSets[33].drawAllParts(graphics, 0, tmpY, yPos, 0, 0, 0);

        // The outline and dark background are sized from holdTicksB; the fill inside is drawn from
        // holdTicksA.
        setColor(0xF0B040);
        drawRect(startX, 8 + yPos, 14 + (holdTicksB * 61) / 60, 8);

        setColor(0);
        fillRectOrPolygon(startX + 14, 9 + yPos, (holdTicksB * 61) / 60, 7);

        drawFrame(0x189818, 0xF800, startX + 14, 10 + yPos, 5, holdTicksA);

        setColor(0x803800);
        drawRect(startX + 14, 17 + yPos, (holdTicksB * 61) / 60, 1);

        setColor(0xF0B040);
        // The second gauge follows the same pattern: baseDelay sizes the frame and baseSpeed sizes
        // the fill.
        drawRect(startX, 18 + yPos, 14 + (baseDelay * 61) / 60, 8);

        setColor(0);
        fillRectOrPolygon(startX + 14, 19 + yPos, (baseDelay * 61) / 60, 7);

        setColor(0x2088A0);
        fillRectOrPolygon(startX + 14, 20 + yPos, (baseSpeed * 61) / 60, 5);

        setColor(0x38D8F0);
        fillRectOrPolygon(startX + 15, 21 + yPos, (baseSpeed * 61) / 60 - 2, 3);

        drawFrame(0x2088A0, 0x38D8F0, startX + 14, 20 + yPos, 5, baseSpeed);

        spriteSets[33].drawAllParts(graphics, 1, 0, 0 + yPos, 0, 0, 0);

        drawNumber(scrollLimit, startX + 16, 29 + yPos, true);

        spriteSets[33].drawAllParts(graphics, 22 + Actor.statusIcon, -1, yPos, 0, 0, 0);

        // Counts down by scratchA only while positive. clearKeys runs once, on the frame the count
        // reaches zero or below, and the arrow is still drawn on that frame.
        if (elapsedTicks > 0L) {
            elapsedTicks -= scratchA;
            if (elapsedTicks <= 0L) {
                clearKeys();
            }

            // The arrow blinks: frame 0 for two paints, then frame 1 for two.
            int arrowFrame = frameCounter % 4 < 2 ? 0 : 1;

            // The arrow sits 70 px above the scene actor, positioned relative to playerX/playerY.
            spriteSets[33].drawFrameTransformed(graphics, 4, arrowFrame, activeScene.posX - playerX, activeScene.posY - playerY - 70, 0, 0, 0);
        }
    }

    private static void drawHints() {

        if (Actor.bonusMode == 2) {
            // frameCounter % 4 >> 1 gives 0, 0, 1, 1, so the frame flips every two paints.
            spriteSets[16].drawFrameTransformed(graphics, 13, frameCounter % 4 >> 1, 170, 250, 1, 0, 0);
        }

        if (Actor.bonusMode != 2 && sceneChanging) {
            spriteSets[33].drawAllParts(graphics, 37, 10, 307, 0, 0, 0);
        }

        spriteSets[33].drawAllParts(graphics, 38, 230, 307, 0, 0, 0);

        // The ring cycles through 8 frames, one per paint.
        if (hasAffordableUpgrade() || Actor.bonusMode == 2) {
            drawRingSequence(frameCounter % 8, 220, 297, 20, 20);
        }
    }

}
