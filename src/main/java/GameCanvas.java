/*
 * Runs the whole game on one full-screen canvas. run() asks for a repaint about every 83 ms, or 66
 * ms while a cut-scene script is runnable, and waits for paint() to finish; paint() then
 * dispatches on currentScreen to the boot sequence, menus, stage map, loading, gameplay or an
 * overlay screen. Nearly all state is static and shared, and screen changes go through setScreen,
 * which runs per-screen setup, remembers previousScreen and clears keys. A gameplay frame updates
 * scripts or actors, moves the camera, then paints tile layers, actors, effects and HUD. Resources
 * come from chunked files decoded by an LZMA-style decoder, progress lives in a byte array synced
 * to a record store, and key events become bitmasks that updateKeyState turns into one-frame
 * presses.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Sprite used for all text on screen, loaded from block 0 of resource "/1" by loadFont at boot
     * step 2. paintProgressBar checks it for null because the bar is already drawn on frames
     * before that step.
     */
    static Sprite textRenderer;

    /**
     * Model sprites for the four tile layers. loadSheet steps 0..3 load them and steps 5..8 render
     * them to frame images; backLayerSheet is dropped once its first frame is kept as tileAtlas,
     * and unloadAll clears all four.
     */
    private static Sprite backLayerSheet, altLayerSheet, layerDSheet, layerESheet;
    /**
     * Fifty-two sprite set slots, allocated by initSprites. runLoadStep fills the slots
     * buildSpriteFlags marks for a stage, and unloadAll clears every slot except 17, 31 and 33,
     * which stay loaded from boot.
     */
    public static Sprite[] spriteSets;
    /**
     * Full-screen image for the title and main menu, loaded lazily by loadSpriteSet(0, true) and
     * set to null when loading starts, so its memory is free before a stage is built.
     */
    private static Image backgroundImage;

    /**
     * Loaded from "/new.png" when screen 2 is entered from another screen and set to null when
     * leaving it, so it takes memory only while the main menu shows.
     */
    private static Image newIconImage;

    /**
     * Header image drawn by drawMenuFrame, loaded on demand by loadSpriteSet(0, false) and dropped
     * at loading step 1.
     */
    private static Image overlayImage;

    /**
     * Shared generator for randomRange, seeded from the clock in the constructor.
     */
    public static Random random;

    /**
     * Valid only while paint runs: paint stores the canvas Graphics here and sets it back to null
     * afterwards, so every drawing helper must be reached from inside a paint.
     */
    public static Graphics graphics;

    /**
     * Extended graphics for the same paint, used for ARGB colours and translucent polygon fills;
     * fetched again at the start of each paint.
     */
    public static DirectGraphics directGraphics;

    /**
     * Handshake between run() and paint: run() clears it before repaint() and waits until paint
     * sets it at the end, so only one frame is in flight at a time.
     */
    public static boolean paintDone;

    /**
     * frameMs is the per-frame time step, set to 83 on every paint. canvasWidth and canvasHeight
     * follow sizeChanged and are used only by the landscape notice; every other screen draws for a
     * fixed 240 by 320.
     */
    static int frameMs, canvasWidth, canvasHeight;

    /**
     * The previousScreen value parked while the landscape notice (screen 555) is shown, put back
     * by sizeChanged when the canvas turns portrait again.
     */
    static int savedPreviousScreen = 0;

    /**
     * ARGB ring colours for runPieceScreen, two per meter. The index is (ring == 0 ? 0 : 1) +
     * meter * 2, so meter 0 uses entries 0 and 1 and meter 1 uses 2 and 3, with the middle ring
     * taking the first colour of its pair.
     */
    public static final int[] palette = {

    0xFF00FF00, 0xFF00AA00, 0xFF07DEFF, 0xFF0043CA
    };

    /**
     * Three blocks of ten ints, one block per ring offset -1, 0 and 1. Each block is five x,y
     * points that close a diamond, and each block is one pixel smaller on every side than the one
     * before, so the three outlines lie side by side.
     */
    public static int[] pieceDiamondPoints = {

                                                                                                              73,
            120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120,
            75, 165, 120, 120, 165, 75, 120
    };

    /**
     * Four x,y pairs (64,120), (120,64), (176,120) and (120,176) where runPieceScreen draws its
     * slot frames and collected pieces, in the same left, top, right, bottom order as the diamond
     * corners.
     */
    public static int[] pieceSlotPoints = {

                                                                                   64,  120, 120, 64, 176, 120,
            120, 176
    };

    /**
     * Set on every call of updateScrollPanel from the scene actor's action; decides whether the
     * panel slides in or out.
     */
    public static boolean statusPanelShown = false;

    /**
     * statusPanelY -41 is the hidden panel position and 0 the shown one; updateScrollPanel clamps it
     * to that range.
     */
    public static int statusPanelY = -41, statusPanelIdleMs, gaugeTickSpacing = 5;

    /**
     * Health and its cap. drawStatusBar scales both by 61/60 into pixels, and runPieceScreen
     * raises the cap by 10 for each completed set of four pieces, up to 120.
     */
    public static int playerHealth = 60, playerMaxHealth = 60;

    /**
     * healthPieces and magicPieces count collected pieces, 0..4: endPhase adds one when phase 10
     * or 11 ends, and runPieceScreen sets the count back to 0 at four. These and money are kept at
     * save offsets 64..79.
     */
    public static int healthPieces = 0, playerMagic = 60, playerMaxMagic = 60, magicPieces = 0, money = 0;


    /**
     * Remaining time in ms for the arrow drawn above the scene actor; drawStatusBar lowers it by
     * frameMs per frame.
     */
    public static long arrowMs = 0L;

    /**
     * Frames since the piece screen opened; the reward is applied at tick 5 and input is accepted
     * only after tick 10.
     */
    private static int pieceScreenTicks;

    /**
     * Which meter the piece screen shows: 0 for health pieces, 1 for magic pieces, set by endPhase
     * from the phase that ended.
     */
    private static int pieceMeter;
    /**
     * Set once a full set of four pieces has become a larger cap. It makes the screen show four
     * pieces and keeps the reward from being applied twice.
     */
    private static boolean pieceRewardDone;

    /**
     * Animation state for runStageClearScreen: introPhase 0 starts, 1 slides two sprites in by
     * introSlide, 2 shakes them while introOffset counts down, and 3 holds them at the center
     * until a key is pressed.
     */
    private static int introOffset = 0;

    private static int introPhase = 0;
    private static int introSlide = 5;
    /**
     * currentScreen picks the routine paint runs, and 11 makes run() leave its loop and end the
     * application. previousScreen is the screen that was current before the last setScreen call.
     */
    public static int currentScreen;
    public static int previousScreen;

    /**
     * Rectangle in the four-int layout of actor bounds. On stage 9, coming back from pause or
     * retry does not restart music while the player's bounds overlap it.
     */
    public static final int[] STAGE9_QUIET_AREA = {

        636, 420, 660, 480
    };
    /**
     * Raised at the start of every paint and reset to 0 by setScreen, so the first frame of a
     * screen sees 1. Boot and loading use it as their step number, menus use it for blinking.
     */
    public static int frameCounter;

    /**
     * lastFrameTime is when the current loop pass started and frameElapsedMs how long it took;
     * run() sleeps away the rest of the frame period.
     */
    public static long frameElapsedMs, lastFrameTime;
    /**
     * censoredMode is read from an application property at boot step 17. renderingPaused makes
     * run() skip repainting while the canvas is hidden.
     */
    public static boolean censoredMode = false, renderingPaused;

    /**
     * ARGB colour for the next translucent fill. fillRectOrPolygon and fillRectPolygon use it when
     * its alpha byte is non-zero and then set it back to 0.
     */
    static int overlayColor;

    /**
     * effectStep counts frames of the current effect and is shared by drawBeam, drawSlideIn and
     * the four-argument drawRing; startPhase resets it unless a cue effect runs. beamX and beamY
     * are the effect's world position.
     */
    static int effectStep = -1, beamX, beamY;
    /**
     * ringX and ringY are the screen center for updateLoadingRing. transitionTimer is shared by
     * the map stripe transition, the loading ring and chargeAndCast, each counting with it.
     */
    public static int ringX = 120, ringY = 160, transitionTimer = 0;

    /**
     * Translucent beam core colours, three of them, indexed by drawBeam's colorIndex 0..2.
     * paintScene passes 2 - cueEffectKind for cue kinds 0 and 1, beamColor in phase 3 and 0 in
     * phases 10 and 11.
     */
    static final int[] beamCoreColors = {
        0x88FFFF00, 0x88009FFF, 0x88FF0000
    };
    /**
     * Fainter side-strip colours matching beamCoreColors entry for entry.
     */
    static final int[] beamSideColors = {
        0x44FFFF00, 0x4480CFFF, 0x44FF0000
    };
    /**
     * dialogOpenStep counts frames since a dialog box started opening; drawPromptPanel grows the
     * box for steps 0..4. fadeStep counts frames of the fade phases 17 and 18.
     */
    public static int dialogOpenStep = 0, fadeStep;
    /**
     * Five ARGB ring colours; the five-argument drawRing uses one per two layers, so up to ten
     * layers fit. drawHints passes frameCounter % 8, at most seven layers.
     */
    static final int ringColors[] = {
        0xEE49D4FC, 0xEE44D0F5, 0xDD40CBF0, 0xCC3BC8EB, 0xBB38C4E0
    };

    /**
     * Camera state in world pixels: viewX and viewY are the top-left of the 240 by 320 view,
     * cameraTarget* the point it eases toward and cameraVel* the step per frame. cameraLimit* are
     * optional bounds, where 0 or below means none, and airCameraState with prevAirCameraState
     * tracks horizontal following while the player is airborne.
     */
    public static int viewX, viewY, cameraTargetX, cameraTargetY, cameraVelX, cameraVelY, cameraLimitLeft, cameraLimitRight, cameraLimitTop, cameraLimitBottom, cameraMaxStepX, lives = 0, airCameraState = 0, prevAirCameraState = 0;
    /**
     * Set by startScript and cleared by finishScript; while set, updateCamera leaves targets and
     * velocities alone.
     */
    public static boolean scriptRunning;
    /**
     * Visible rectangle as left, top, right, bottom, written by updateViewBounds,
     * loadStageFromSave and script camera moves.
     */
    public static int viewBounds[] = new int[4];

    /**
     * outsideZone and the four pastZone* flags are worked out again on each updateCamera by
     * testing the view against cameraZone's bounds. pinnedToZone holds x still while set, and
     * zoneChanged marks a new camera zone until updateActors' cleanup pass.
     */
    public static boolean forceFollowX = false, outsideZone, pastZoneLeft, pastZoneRight, pastZoneTop, pastZoneBottom, pinnedToZone, zoneChanged,
            closing;

    /**
     * Camera mode of the scene in control, read by updateCamera. Modes 0 and 3 stop x from
     * following, and 4 or above pins x to its target when sceneLocksX is set and y otherwise.
     */
    public static int sceneCameraMode;
    public static boolean terrainFlag;
    /**
     * currentSceneId is the uid of the actor controlling the camera, or -1 when there is none;
     * camera and paint paths change while it is set.
     */
    public static int currentSceneId = -1, targetSceneId = -1;
    public static boolean sceneLocksX = true;
    /**
     * deadZoneTop is the top of the vertical dead zone in world y; the player may move 120 px
     * below it before the camera follows. deadZoneExit records the edge crossed (0 top, 1 bottom,
     * -1 none). pendingCameraFlags, when not -1, is passed once to updateCamera, and
     * cameraEaseMode 0 jumps straight to the target.
     */
    public static int deadZoneTop, deadZoneExit = -1, pendingCameraFlags = -1, cameraEaseMode;
    /**
     * Limits and steps for dampStep while the camera pans during a skid: entries 0..2 are limits
     * and 3..5 steps, both picked by Actor.skidEase 0..2.
     */
    public static final int skidEaseTable[] = {
        4, 12, 12, 1, 4, 4
    };
    /**
     * cameraZone is the actor whose bounds the view stays inside; previousZone is the one before
     * it, used to deactivate actors after a change.
     */
    public static Actor cameraZone, previousZone;

    /**
     * Screen fade drawn by paintScene: fadeBlackFrames frames of solid black, then an alpha of
     * fadeTimer * fadeAlphaStep that falls as fadeTimer counts down.
     */
    public static int fadeTimer = 0, fadeAlphaStep = 0, fadeBlackFrames = 0;
    /**
     * Undo log for cellGrid changes, read by restoreBytes from the top as pairs: an offset, then
     * the value to write back under it.
     */
    static int[] byteUndoStack = new int[500];

    /**
     * lastIndex is the top of byteUndoStack, -1 when empty, and loadSection resets it. shakeTicksX
     * and shakeTicksY are the frames of horizontal and vertical camera shake still to run.
     */
    static int lastIndex = -1, shakeTicksY, shakeTicksX;

    /**
     * Set while a confirmation popup covers the current menu; handleMenuAction then only answers
     * yes or no.
     */
    private static boolean menuConfirmOpen;
    /**
     * Boot logo, loaded on boot frame 1 and released when boot ends.
     */
    private static Image logoImage;
    /**
     * Holds a model only while loadSpriteSet takes one image out of it.
     */
    private static Sprite tempSpriteSet;

    /**
     * Whether the last key seen by runDialogScreen was the confirm mask; it keeps its value on
     * frames with no key.
     */
    static boolean dialogSelectPressed;
    /**
     * popupMessage picks drawPopup's text, upgradeTab and upgradeRow are the upgrade screen's
     * cursor, and menuTick counts menu frames for blinking, animation and payment speed.
     */
    public static int popupMessage, upgradeTab, upgradeRow, menuTick = 0;
    /**
     * Credits already paid toward the next level of each upgrade, eight entries at tab * 4 + row;
     * kept at save offsets 48..63.
     */
    public static int upgradePaid[] = new int[8];
    /**
     * Credits moved per frame while fire is held on the upgrade screen; it grows the longer the
     * key stays down.
     */
    public static int payRate;
    /**
     * Twenty-four costs in three levels per row and twelve per tab, indexed tab * 12 + row * 3 +
     * level.
     */
    public static final int upgradeCosts[] = {
        500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000, 500, 1000, 2500, 500, 1000, 3000, 500, 1000,
        2500, 800, 2500, 2000
    };

    /**
     * Set while the upgrade popup is open; it blocks cursor movement and payments until confirmed.
     */
    public static boolean upgradePopupOpen;
    /**
     * Six stripe colours, one per row of the seven-pixel bar drawBar draws; this track palette
     * fills the whole bar.
     */
    public static final int[] upgradeTrackColors = {
        0x282828, 0x666666, 0x999999, 0x8D8D8D, 0x484848, 0x393939
    };
    /**
     * Six stripe colours for the paid part of an upgrade bar, drawn over the track.
     */
    public static final int barColorsBottom[] = {
        0xC500EC, 0xFF00FF, 0xFF79FF, 0xFF5BFF, 0xFF00FF, 0xD900FF
    };
    /**
     * Set when the upgrade screen opens from a stage clear; leaving it then finishes the stage
     * instead of going back to play.
     */
    private static boolean upgradeThenStart;
    /**
     * Stage type per level 0..16. Type 3 stages use the flat parallax paint path and the two
     * paired actors; type 2 stages update three hazard actors specially and report cells outside
     * the map as 0.
     */
    static final int stageTypes[] = {
        0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2, 0, 0
    };

    /**
     * currentLevel indexes every per-stage table, and 16 is the stage finishStage(false) loads.
     * unlockedStages is how many stages are open, 11 meaning all.
     */
    public static int currentLevel, unlockedStages = 0;
    /**
     * Stored at save offset 24; continuing from a cleared stage below 10 starts the next stage.
     */
    public static boolean stageCleared;
    public static Image backdrop;
    /**
     * Set by setScreen: true on screens 12, 13, 14, 15, 31 and 32, false on every other.
     */
    public static boolean bossPresent;
    /**
     * Three weather slots of four ints each for drops and debris (see spawnDrops). focusLayer
     * takes the camera zone's slotIndex; paintScene treats -1, -2 and -3 as switches that hide
     * layers, and other values shift the middle layer's y.
     */
    public static int dropSlots[] = new int[12], debrisSlots[] = new int[12], focusLayer = 0;

    /**
     * Fill colours for the boot and loading progress bar, six stripes like the other bar palettes.
     */
    public static final int gradientColors[] = {
        0xEC5700, 0xFF8700, 0xFFC079, 0xFFFFB25B, 0xFF8700, 0xFF6200
    };
    /**
     * Picks the loading title string 71 + index: 0 on stage 0, random 0..6 otherwise.
     */
    private static int loadingTipIndex;

    /**
     * Set when runLoadStep reports the last step; any key then enters the stage.
     */
    public static boolean loadDone;

    /**
     * Set when the map opened from the menu's map entry; choosing a stage then reloads saved
     * progress through initGameState.
     */
    private static boolean mapFromContinue;
    /**
     * letterboxHeight is the current height of each black bar, letterboxTarget where updateBanner
     * moves it, and letterboxDelay the frames to wait before moving.
     */
    public static int letterboxTarget, letterboxHeight, letterboxDelay;

    /**
     * Keeps the status panel shown for one updateScrollPanel call regardless of the action.
     */
    public static boolean forceStatusPanel = false;
    /**
     * Set by paintActors when a visible kind-41 actor carries flag 0x1000 this frame.
     */
    public static boolean overlayActive = false;
    /**
     * bossFlag keeps flag 0x1000 on the player and companion; phaseActive means a level phase,
     * numbered by levelPhase, is running.
     */
    public static boolean bossFlag = false, phaseActive = false;
    /**
     * Colour index drawBeam uses for phase 3.
     */
    public static int beamColor;

    /**
     * messageText is the text of the open message or dialog, null when none; dialogTitle is the
     * dialog's heading.
     */
    public static String messageText, dialogTitle;
    /**
     * Layout of message and dialog boxes: dialogAnchor* is the screen point the dialog grows from,
     * dialogType 0..2 shows an icon and picks the title, dialogSide the side, and messageFirstLine
     * with messageLinesLeft the scrolled window. levelPhase is the running phase number, -1 when
     * none.
     */
    public static int bannerTextY, dialogAnchorX, dialogAnchorY, bannerBoxHeight, dialogType, dialogSide, messageFirstLine, messageLinesLeft, levelPhase;

    /**
     * Actor tied to the current phase: startPhase sets flag 4096 on it and endPhase removes it.
     */
    public static Actor pendingActor;
    /**
     * One entry per trigger box slot, 1 while paintActors sees a kind-41 actor with that slotIndex
     * in view.
     */
    public static int triggerBoxShown[] = new int[80];

    /**
     * triggerBoxes holds 80 records of five ints: x, y, width, height and a type at offset 4, and
     * triggerBoxCount records are drawn. listCount is the number of actors in actorSlots.
     */
    public static int triggerBoxes[] = new int[400], triggerBoxCount, gameMode[] = new int[60], listCount;
    /**
     * Priority-sorted actor list kept by insertSorted and removeSorted, at most 40 entries.
     */
    public static Actor actorSlots[] = new Actor[40];

    /**
     * Track stripes for drawGauge and the progress bar.
     */
    public static final int[] barTrackColors = {

            0x282828, 0x666666, 0x999999, 0x8D8D8D, 0x484848, 0x393939
    };

    /**
     * Gauge fill from 133 of 200 pixels upward.
     */
    public static final int barColorHigh[] = {
            0x00A200, 0x00F800, 0x48FF48, 0x5BFF5B, 0x0200F800, 0x00A200
    };

    /**
     * Gauge fill from 66 to 132 pixels.
     */
    public static final int barColorMid[] = {
            0xE98C00, 0xD48F00, 0xE8FF79, 0xE3FF5B, 0xD48F00, 0xE98C00
    };

    /**
     * Gauge fill below 66 pixels.
     */
    public static final int barColorLow[] = {
            0xEC0007, 0xFF2100, 0xFF8A79, 0xFF705B, 0xFF2100, 0xFF0004
    };

    /**
     * Lightning segment lengths in thousandths of a strand's step: 300 is 0.3 times and 1200 is
     * 1.2 times.
     */
    private static int[] jitterTable = {

            300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200
    };

    /**
     * Three strand colours picked at random by drawLightning.
     */
    private static int lightningColors[] = {
            0xFFFF0000, 0xDDFFFFFF, 0xDDA80010
    };

    /**
     * Rendered image of the back layer's tiles; drawTile cuts 20 by 20 cells from it.
     */
    private static Image tileAtlas;

    /**
     * Model index per layer, four per type at type * 4 + layer for 17 types. Types 10 and 15 hold
     * -1 in the first two layers, and isSpecial keeps loadSheet from loading those.
     */
    static byte layerSheetModels[] = {

            1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16, 9, 10, 11, 12, 9, 10, 11,
            12, 9, 10, 11, 12, -1, -1, 19, 20, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16, 9, 10, 11, 12, -1, -1, 19, 20, 5, 6, 7,
            8
    };

    /**
     * Palette per layer in the same four-per-type layout; types 4 and 16 use palette 1 throughout.
     */
    static byte layerSheetPalettes[] = {

            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1
    };

    /**
     * 260 by 340 image, one tile wider and taller than the view, used as a wrapped cache of
     * back-layer tiles.
     */
    private static Image tileBuffer;

    /**
     * Graphics for drawing into tileBuffer, created once with it.
     */
    private static Graphics tileBufferGraphics;

    /**
     * Forces scrollView to redraw the whole visible tile range into tileBuffer on its next call.
     */
    private static boolean tileBufferDirty;

    /**
     * Tile range last drawn into tileBuffer, in map columns and rows; scrollView compares against
     * it to redraw only what scrolled in.
     */
    private static int bufferFirstCol, bufferFirstRow, bufferLastCol, bufferLastRow;

    /**
     * player is the scene actor the camera follows, companion the first kind-28 actor loaded, and
     * pairFirst and pairSecond the two kind-69 actors of type-3 stages.
     */
    public static Actor player, bossActor, pairFirst, pairSecond, companion;

    /**
     * These limits size the arrays below when the class loads; changing them later does not resize
     * those arrays. maxActors also sizes freeSlots, spawnMarks and saveData.
     */
    public static int maxActors = 550, maxPaint = 150, maxUpdate = 200;

    /**
     * Every stage actor. Slots emptied by removeActor stay null until addActor reuses them.
     */
    public static Actor actors[] = new Actor[maxActors];

    /**
     * High-water mark of actors; loops walk 0..actorsUsed-1 and skip null slots.
     */
    public static int actorsUsed;

    /**
     * Actors to paint this frame, sorted by priority by addToPaintList and rebuilt in each
     * paintActors.
     */
    public static Actor paintList[] = new Actor[maxPaint];

    public static int paintCount;

    /**
     * Actors updateActors will update this frame, rebuilt each frame.
     */
    public static Actor updateList[] = new Actor[maxUpdate];

    public static int updateCount;

    /**
     * Stack of actor indexes freed by removeActor and reused last-in first-out by addActor.
     */
    public static int freeSlots[] = new int[maxActors];
    public static int freeSlotCount = 0;

    /**
     * Capacity of cineActors; addCineActor refuses actors past it.
     */
    public static int maxCineActors = 20;

    /**
     * Actors spawned by script blocks of type 3, removed when their block ends or clearCineActors
     * runs.
     */
    public static Actor cineActors[] = new Actor[maxCineActors];

    public static int cineCount;

    /**
     * One byte per spawn record; -99 marks a record whose actor was removed. Stored at save offset
     * 1127.
     */
    public static byte spawnMarks[] = new byte[maxActors];

    /**
     * Decoded shorts of one spawn record; a record's count byte must not exceed 20.
     */
    static short recordBuffer[] = new short[20];

    /**
     * Raw spawn records of the loaded stage, block 0 of its resource.
     */
    public static byte spawnRecords[];

    /**
     * Per-level resource names indexed by currentLevel or mapSection.
     */
    private static String[] resourceNames = {

            "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17",
            "/18", "/19"
    };

    /**
     * Set to 1 by buildSpriteFlags for each sprite set a stage needs.
     */
    private static int[] spritesNeeded = new int[52];

    /**
     * Uids of removed flagged actors, 30 per stage for stages 0..10, stored at save offset 112.
     */
    public static short removedUids[][] = new short[11][30];

    /**
     * Row of removedUids for the current stage; loadStage skips records whose id appears in it.
     */
    public static short[] stageRemovedUids;

    /**
     * Number of entries used in stageRemovedUids.
     */
    public static int removedCount;

    /**
     * Used counts per stage, stored at save offset 90.
     */
    public static short removedCounts[] = new short[11];

    /**
     * Set by the menu's continue entry; loading step 78 then rebuilds the stage from saveData
     * instead of its fresh spawn records.
     */
    private static boolean resumeFromSave;

    /**
     * While set, restoreState leaves the player at its spawn position and state.
     */
    public static boolean sceneLoaded;

    /**
     * Makes entering gameplay from loading restart music even on stages that normally keep it
     * quiet.
     */
    private static boolean forceMusicRestart;

    /**
     * mapWidth and mapHeight are in 20 px tiles and are overwritten by each readChunk; loadSection
     * copies them for the alternate and back layers, so the values left after its last read size
     * the main map. mapPixel* are those sizes in pixels.
     */
    public static int mapWidth, mapHeight, mapPixelWidth, mapPixelHeight;

    /**
     * Tile layers as one byte per tile, 255 meaning empty, with companion arrays holding 2-bit
     * flip codes for four tiles per byte. cellGrid is the stage's cell map read by getCell.
     */
    private static byte[] altLayerTiles, altLayerAttr, cellGrid, backLayerTiles, backLayerFlips, layerD, layerDIndex,
            layerE, layerEIndex;

    /**
     * Sizes in tiles of the back and alternate layers, copied from readChunk in loadSection.
     */
    public static int backLayerWidth, altLayerWidth, backLayerHeight, altLayerHeight;

    /**
     * Per-level resource holding the alternate and back layers; several levels share one.
     */
    private static final String[] resourceAliases = {

            "/3", "/3", "/5", "/5", "/5", "/3", "/3", "/10", "/10", "/10", "/3", "/14", "/15", "/14", "/17",
            "/18", "/19"
    };

    /**
     * 256 sine samples over a full turn, loaded from resource "/22". Callers multiply by an entry
     * and shift right by 8, treating 256 as 1.
     */
    static int[] sinTable;

    /**
     * Integer tables read by loadPatterns, one array per pattern.
     */
    public static int patterns[][];

    /**
     * Thirteen string tables: 0 loads at boot, 1..11 for stages 0..10 and 12 for stage 16, loaded
     * by runLoadStep and dropped by unloadAll.
     */
    private static String strings[][] = new String[13][];

    /**
     * Table-0 strings whose "#SK" placeholder loadStrings fills from string 29.
     */
    public static final int skipKeyStringIds[] = {
            31, 57, 69, 70, 73, 71
    };
    /**
     * Name of the open resource; openResource returns at once when asked for it again.
     */
    private static String resourceBase;

    /**
     * Decoded stream of the open resource's current chunk.
     */
    private static InputStream resourceStream;

    /**
     * Bytes read from resourceStream since it was opened, used by seekTo to skip forward or
     * reopen.
     */
    private static int streamPos;

    /**
     * Total number of blocks in the open resource, from its header.
     */
    private static short streamEnd;

    /**
     * Offsets of the current chunk's blocks, one more entry than blocks so each length is the next
     * offset minus this one.
     */
    private static int chunkOffsets[];

    /**
     * Number of chunk files of the open resource.
     */
    private static short chunkCount;

    /**
     * First block index held by each chunk.
     */
    private static short chunkStarts[];

    /**
     * Chunk whose stream is open.
     */
    private static int chunkIndex;

    /**
     * Scratch buffer for skipBytes, allocated on first use.
     */
    private static byte skipBuffer[];

    /**
     * Compressed input the range decoder reads, dropped after decoding.
     */
    static byte rcBuffer[];

    /**
     * Length of rcBuffer; rcNextByte returns 255 past it.
     */
    static int rcLimit;

    /**
     * Current range of the decoder, kept in a long because it is handled as unsigned 32 bits.
     */
    static long rcRange;
    /**
     * Current code value, also handled as unsigned 32 bits.
     */
    static long rcCode;

    /**
     * Decoded output; openStream wraps it in a stream and then releases it.
     */
    static byte outBuffer[];

    /**
     * Read position in rcBuffer.
     */
    static int rcPos;

    /**
     * Adaptive 11-bit probabilities, each starting at 1024, meaning one half.
     */
    private static short[] probs;

    /**
     * Which menuLabels row is shown: 0 new game, 1 pause, 2 main menu with a save present.
     */
    private static int currentMenu = 0;

    /**
     * Selected row of the current menu.
     */
    public static int menuCursor;

    /**
     * String ids in table 0 for each menu row; handleMenuAction switches on the same ids, so an id
     * is also the action code.
     */
    private static byte[][] menuLabels = {
            {1, 4, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 4, 6, 7, 8, 9}
    };

    /**
     * Script bytes as [script][block], each block with two trailing bytes holding its first
     * group's offset.
     */
    public static byte[][][] scriptData;

    /**
     * scriptIds are the ids scripts are started by. scriptStates holds -1 before a script starts,
     * -2 after it ends, or its tick count while running.
     */
    public static short[] scriptIds, scriptStates;

    /**
     * Read position inside each block, advanced group by group.
     */
    public static int[][] scriptOffsets;

    /**
     * While set, runScriptsOnce does nothing; dialogs set it and endPhase clears it.
     */
    public static boolean scriptsPaused;

    /**
     * Set when skip is pressed; runFrame then runs scripts until none is runnable.
     */
    public static boolean scriptSkipRequested;

    /**
     * skipAllowed lets scripts be skipped and shows the skip label; cueEffectActive marks a beam
     * or boss effect started by cue 0x75.
     */
    public static boolean skipAllowed = true, cueEffectActive = false;

    /**
     * cueEffectKind is that effect's kind and cueEffectHold how much longer its middle phases
     * last. blockedCount is how many scripts are in blockedIds.
     */
    public static int cueEffectKind = -1, cueEffectHold = 0, blockedCount;

    /**
     * Scripts that run every frame apart from the normal script pass, with their end mode in
     * blockedDurations.
     */
    public static int[] blockedIds = new int[3];

    /**
     * endOnFinish value for each blocked script; 0 makes it restart when done.
     */
    public static byte[] blockedDurations = new byte[3];

    /**
     * Whether the status panel and hint corner are drawn.
     */
    public static boolean hudVisible = true;

    /**
     * Operand byte counts for cue opcodes 100..121; each entry matches the bytes its case in
     * runCue reads.
     */
    static final int cueOperandSizes[] = {
            6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0
    };

    /**
     * Index 0..4 into switchCodes and promptKeyActions for the current key prompt.
     */
    static int promptKeyIndex = 0;

    /**
     * pendingSwitch marks an open key prompt from cue 0x72; pendingSwitchUsed records that the
     * matching key was pressed in time.
     */
    static boolean pendingSwitch = false, pendingSwitchUsed = false;

    /**
     * Script ids started when the prompt succeeds (A) or fails (B).
     */
    static int pendingSwitchTargetA = 0, pendingSwitchTargetB = 0;

    /**
     * Key masks the prompt accepts, one per promptKeyIndex.
     */
    static final int[] switchCodes = {
            Actor.KEY_FIRE | 0x40000, Actor.KEY_LEFT, Actor.KEY_RIGHT, Actor.KEY_UP, Actor.KEY_DOWN
    };

    /**
     * Action passed to attachPrompt for each promptKeyIndex, in the same order as switchCodes.
     */
    static final int[] promptKeyActions = {
            25, 22, 28, 31, 19
    };
    /**
     * Set by cue 0x65; the running script ends on its next completion check even with blocks left.
     */
    static boolean scriptEndRequested;
    /**
     * With the default maxActors this is 1127 + 550 + 64 = 1741 bytes; the save size grows with
     * maxActors.
     */
    static final int saveSize = 1127 + maxActors + 64;
    /**
     * Save image written by storeState and the new-game path and mirrored to the record store by
     * syncSave.
     */
    static byte[] saveData = new byte[saveSize];
    /** True while a game in progress has not been saved. */
    static boolean saveNeeded;
    /**
     * saveRecordRead is set once syncSave has loaded the record. pendingFlags is written at offset
     * 10 by the menu's entry with label 4.
     */
    public static boolean saveRecordRead = false;
    public static int pendingFlags;
    /**
     * Input bitmasks from keyCodeToMask: keysNew collects presses since the last frame,
     * keysPressed holds those of the frame before, and keysDown and keysHeld both track keys still
     * down.
     */
    static int keysPressed , keysNew , keysDown , keysHeld;

    /**
     * Frames the same set of keys has stayed held, -1 right after a change.
     */
    static int holdFrames;

    /**
     * keysReleased collects releases since the last frame and keysReleasedPrev those of the frame
     * before. pressedSnapshot and pressFrames record the last non-empty press and its age, and
     * secretStep is progress through secretKeys.
     */
    static int keysReleasedPrev, keysReleased, pressedSnapshot, pressFrames, secretStep = 0;

    /**
     * Set by finishing the secret key sequence; unlocks the debug keys on the main menu and map.
     */
    static boolean debugMode = false;
    /**
     * Key masks, from keyCodeToMask, that updateSecret expects in order.
     */
    static final int[] secretKeys = {
            2, 1, 1, 32
    };
    /**
     * Particle and rain positions, shared by updateParticles (20 entries) and updateRain (30
     * entries).
     */
    static short[] driftX = new short[30];
    static byte[] streakColorIndex = new byte[30], particleFrame = new byte[20], focusActorId = new byte[20];
    static short[] driftY = new short[30];
    static byte[] driftStepY = new byte[30], driftStepX = new byte[30], driftStepXAlt = new byte[30];
    /**
     * Set once the particle arrays are filled; unloadAll clears it for the next stage.
     */
    static boolean driftReady = false;
    /**
     * Rain streaks drawn per frame; at most 30 are filled.
     */
    static int streakCount = 20;

    /**
     * Rain draws only while set; setFocusTarget sets it when the new zone's timer is 4.
     */
    static boolean rainActive = false;

    /**
     * flashActive runs a lightning flash for one or two frames, flashStep counts them, and
     * flashBoth makes a single brighter frame.
     */
    static boolean flashActive = false;
    static int flashStep;
    static boolean flashBoth = false;
    static final int flashColors[] = {
            0x88FFFFFF, 0xAAFFFFFF
    };
    public static final int[] streakColors = {
            0xAADBDBDB, 0xBBBBBBBB, 0x77777777
    };
    /**
     * Size and phase of the arcs drawArcs draws; arcPhaseH and arcPhaseV advance each call.
     */
    public static int arcWidth = 70, arcHeight = 70, arcPhaseH = 0, arcPhaseV = 180;
    public static int arcColors[] = {
            0x33FFFF00, 0x66FFFF00, 0x99FFFF00
    };
    /**
     * mapScrollX drives map and text-screen scrolling. mapTransitionPhase 0 is idle, 1 stripes
     * closing, 2 loading the next world, 3 stripes opening; loadStep counts loading frames.
     */
    public static int mapScrollX = 0, mapTransitionPhase = 0, loadStep = 0;
    /**
     * Value unlockedStages had before the debug unlock; restored when it is turned off.
     */
    private static int savedUnlockedStages = 0;
    private static boolean allStagesUnlocked = false;
    /**
     * Map world number plus 11, in 11..15.
     */
    public static int mapSection = 11;
    /**
     * First stage of each world; world w covers stages worldFirstStage[w] to worldFirstStage[w +
     * 1] - 1, and the last entry, 14, bounds world 4.
     */
    public static final int[] worldFirstStage = {
            0, 2, 5, 7, 10, 11, 14
    };
    /**
     * Stage under the map cursor.
     */
    public static int selectedStage;
    /**
     * Cursor position per stage as x,y pairs added to (120, 239).
     */
    public static final byte cursorOffsets[] = {
            -67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79, -3, 50, -5, -59, -5, 7, 4, 70, -2, -16, -13
    };
    /**
     * For each world, the pathPoints index of each of its stages, ending with the world's last
     * point.
     */
    public static final byte[][] stagePathPoints = {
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
    /**
     * Nineteen x,y points per world, added to (120, 235), that the map cursor walks along.
     */
    private static final byte[][] pathPoints = {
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
    /**
     * cursorPoint is the path point the cursor is on and cursorGoal where it is heading. moveState
     * 0 walks, 1 has reached the first goal, 2 is idle.
     */
    private static int cursorPoint = 0, cursorGoal = 0, moveState = 2;
    /**
     * Direction of the current cursor walk.
     */
    private static boolean movingBack;
    /**
     * y of the scrolling text's top edge on the text screens.
     */
    private static int textScrollY;
    /**
     * Seventeen prefetched players; indexes below midiCount hold MIDI, the rest WAV.
     */
    private static Player[] midiPlayers;
    public static boolean soundOn = true;
    /**
     * Track to resume after the canvas is shown again; set by playTrack for tracks 0..3 and 7.
     */
    private static int musicTrack;
    /**
     * Last WAV track started; playTrack starts nothing while it plays.
     */
    private static int lastWavTrack = -1;
    /**
     * Track hideNotify found playing, or -1; playTrack clears it on a start.
     */
    private static int resumeTrack = -1;
    /**
     * Frames before resumeTrack plays again, counted by run().
     */
    private static int resumeDelay;
    private static int midiCount = 10;
    /**
     * Eleven generated translucent images built by loadIcons.
     */
    public static Image[] images;

    /**
     * Random is seeded from the clock. currentScreen 0 makes the first paint run initSprites.
     */
    GameCanvas() {
        renderingPaused = false;
        random = new Random(System.currentTimeMillis());
        currentScreen = 0;
        previousScreen = -1;
        frameCounter = 0;
    }


    /**
     * Draws one frame for the current screen. run() waits on paintDone, so the frame counts as
     * done only after this method, including its input update, has finished.
     */
    public final void paint(Graphics canvasGraphics) {

        // Any exception from a screen's drawing is printed and swallowed, so one bad frame does
        // not stop painting. updateKeyState is skipped for that frame, but paintDone is still
        // set.
        try {

            graphics = canvasGraphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            frameCounter++;
            // This is the per-frame step: statusPanelIdleMs grows and arrowMs shrinks by this amount
            // on each painted frame.
            frameMs = 83;
            // Screens not listed, such as 11, draw nothing.
            switch (currentScreen) {

                case 0:
                    initSprites();
                    break;

                case 1:
                    runStateInit();
                    break;

                case 8:
                    // Actors draw themselves through Actor.graphics, so it is refreshed before the
                    // gameplay frame.
                    Actor.graphics = graphics;
                    runFrame();
                    break;

                // The intro content is drawn only once the banner has reached letterboxHeight.
                case 15:
                    updateBanner();
                    if (letterboxTarget == letterboxHeight) {
                        runStageClearScreen();
                    }
                    break;

                case 18:
                    drawTitle();
                    break;

                case 30:
                    startNewGame();
                    break;

                case 9:
                    runLoadingStep();
                    break;

                case 23:
                    runSoundPrompt();
                    break;

                case 12:

                    runRetryScreen();
                    break;

                case 2:
                    drawMainMenu();
                    break;

                case 31:
                    updateUpgradeMenu();
                    break;
                case 5:
                    runHelpScreen();
                    break;

                case 14:
                    runPauseMenu();
                    break;

                case 27:
                    runConfirmScreen();
                    break;

                case 32:
                    runPieceScreen(pieceMeter);
                    break;

                case 19:
                    runMapScreen();
                    break;

                case 7:
                    runDialogScreen();
                    break;

                // Landscape notice: a black screen with string 105 centered on the real canvas
                // size.
                case 555:

                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    textRenderer.currentPalette = 0;
                    textRenderer.drawWrappedText(graphics, getString(0, 105), canvasWidth >> 1, canvasHeight >> 1, 3, 200, 0, -1);
                    break;

                // Screens 20 and 6 share drawTextScreen; only 6 also moves the letterbox bars.
                case 20:
                case 6:
                    drawTextScreen();
                    if (currentScreen == 6) {
                        updateBanner();
                    }
                    break;

                default:
                    break;
            }

            // graphics is cleared so drawing helpers fail outside paint. updateKeyState then
            // promotes presses since the last frame into keysPressed, so each press is seen by the
            // screen routine of exactly one frame.
            graphics = null;
            updateKeyState();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

        paintDone = true;
    }

    protected final void sizeChanged(int width, int height) {

        // Stores the new size. A size wider than tall switches to the landscape notice, and a
        // portrait size while the notice shows returns to the saved screen.
        super.sizeChanged(width, height);
        canvasWidth = width;
        canvasHeight = height;

        if (currentScreen != 555) {
            if (width > height) {
                // The current screen is parked in savedPreviousScreen before switching. A second
                // landscape event while 555 is showing takes the other branch and does nothing, so
                // the saved value is not overwritten.
                savedPreviousScreen = previousScreen;
                setScreen(555);
                return;
            }
        } else if (width < height) {
            // setScreen is given previousScreen, and only afterwards is previousScreen reset from
            // savedPreviousScreen. Keep this order, since the call must read the old value.
            setScreen(previousScreen);
            previousScreen = savedPreviousScreen;
        }
    }

    /**
     * Slides the status panel in while the scene's action is in the listed ranges or forceStatusPanel is
     * set. It slides back out after no qualifying action for a while. forceStatusPanel lasts for one call
     * only.
     */
    private static void updateScrollPanel() {

        // Actions 10, 15..32 and 37..50 count as qualifying; any other action starts the hide
        // countdown.
        if (player.action == 10 ||
                player.action >= 15 && player.action <= 32 ||
                player.action >= 37 && player.action <= 50 || forceStatusPanel) {
            statusPanelShown = true;
            statusPanelIdleMs = 0;
            forceStatusPanel = false;
        } else {
            statusPanelShown = false;
        }

        // Slides in 5 px per frame; from -41 it takes nine frames, the last step clamped to 0.
        if (statusPanelShown && statusPanelY < 0) {
            statusPanelY += 5;
            if (statusPanelY > 0) {
                statusPanelY = 0;
            }
        }

        // statusPanelIdleMs is reset on every frame the panel is shown, so it measures time since the
        // last qualifying action. At 83 per frame it passes 4000 on the 49th frame (49 × 83 =
        // 4067). Before that the panel keeps finishing its slide in; after it, the panel moves up
        // 5 px per frame to the -41 floor.
        if (!statusPanelShown && statusPanelY > -41) {
            statusPanelIdleMs += frameMs;
            if (statusPanelIdleMs >= 4000) {
                statusPanelY -= 5;
            } else if (statusPanelY < 0) {
                statusPanelY += 5;
                if (statusPanelY > 0) {
                    statusPanelY = 0;
                }
            }
            if (statusPanelY < -41) {
                statusPanelY = -41;
            }
        }
    }

    private static int drawNumber(int value, int x, int y, boolean leftAligned) {

        // Draws value in decimal with digit frames of spriteSets[33], digit d using frame d + 2,
        // each glyph 6 px wide. Right alignment first moves x left by the total width, so 123 at x
        // 100 starts at 82. Returns the width drawn, 18 for three digits.
        String str = value + "";
        int len = str.length();
        int offset = 0;

        if (!leftAligned) {
            x -= 6 * len;
        }

        for (int i = 0; i < len; i++) {
            int digit = str.charAt(i) - 48;
            spriteSets[33].drawAllParts(graphics, digit + 2, x + offset, y, 0, 0, 0);
            offset += 6;
        }

        return offset;
    }

    private static void drawFrame(int outer, int inner, int x, int y, int height, int width) {

        // Gauge drawn at 61/60 of width: an outer-colour rectangle, an inner-colour fill one pixel
        // in on each side, then outer-colour ticks. Width 60 becomes 61 px and 120 becomes 122.
        setColor(outer);
        fillRectOrPolygon(x, y, (width * 0x3d) / 0x3c, height);

        setColor(inner);
        fillRectOrPolygon(x + 1, y + 1, (width * 0x3d) / 0x3c - 2, height - 2);

        setColor(outer);
        // Vertical tick marks every gaugeTickSpacing pixels across the bar
        if (width > 0) {
            // len is the inner length. With width 60 and gaugeTickSpacing 5, len is 59 and ticks are
            // drawn at offsets 0 to 55, twelve in all. A zero width skips the ticks.
            for (int i = 0, len = (width * 0x3d) / 0x3c - 2; i <= len / gaugeTickSpacing; i++) {
                drawLine(x + i * gaugeTickSpacing, y, x + i * gaugeTickSpacing, y + height - 1);
            }
        }
    }

    /**
     * Every y position adds statusPanelY, so the whole panel moves with updateScrollPanel. The
     * gauges share the 61/60 scaling, so values up to 60 fit the 61 px frame.
     */
    private static void drawStatusBar() {

        int startX = 51;
        int yPos = statusPanelY;

        // Panel frame 0 goes first, under the gauges; frame 1 is drawn after them as a cover.
        spriteSets[33].drawAllParts(graphics, 0, 0, yPos, 0, 0, 0);

        // The outline and dark background are sized from playerMaxHealth; the fill inside is drawn from
        // playerHealth.
        setColor(0xF0B040);
        drawRect(startX, 8 + yPos, 14 + (playerMaxHealth * 61) / 60, 8);

        setColor(0);
        fillRectOrPolygon(startX + 14, 9 + yPos, (playerMaxHealth * 61) / 60, 7);

        // Health fill: drawFrame uses playerHealth as its width, so health 30 gives a 30 px fill
        // with ticks every gaugeTickSpacing pixels.
        drawFrame(0x189818, 0xF800, startX + 14, 10 + yPos, 5, playerHealth);

        setColor(0x803800);
        drawRect(startX + 14, 17 + yPos, (playerMaxHealth * 61) / 60, 1);

        setColor(0xF0B040);
        // The second gauge follows the same pattern: playerMaxMagic sizes the frame and playerMagic sizes
        // the fill.
        drawRect(startX, 18 + yPos, 14 + (playerMaxMagic * 61) / 60, 8);

        setColor(0);
        fillRectOrPolygon(startX + 14, 19 + yPos, (playerMaxMagic * 61) / 60, 7);

        // The magic gauge is drawn three times: a darker five-row fill, a lighter three-row core,
        // then drawFrame over both to add the ticks.
        setColor(0x2088A0);
        fillRectOrPolygon(startX + 14, 20 + yPos, (playerMagic * 61) / 60, 5);

        setColor(0x38D8F0);
        fillRectOrPolygon(startX + 15, 21 + yPos, (playerMagic * 61) / 60 - 2, 3);

        drawFrame(0x2088A0, 0x38D8F0, startX + 14, 20 + yPos, 5, playerMagic);

        spriteSets[33].drawAllParts(graphics, 1, 0, yPos, 0, 0, 0);

        // Money is drawn left-aligned below the gauges.
        drawNumber(money, startX + 16, 29 + yPos, true);

        // Status icon frame 22 plus Actor.statusIcon, drawn at x -1.
        spriteSets[33].drawAllParts(graphics, 22 + Actor.statusIcon, -1, yPos, 0, 0, 0);

        // Counts down by frameMs only while positive. clearKeys runs once, on the frame the count
        // reaches zero or below, and the arrow is still drawn on that frame.
        if (arrowMs > 0L) {
            arrowMs -= frameMs;
            if (arrowMs <= 0L) {
                clearKeys();
            }

            // Frame 0 for two frames, then frame 1 for two.
            int arrowFrame = frameCounter % 4 < 2 ? 0 : 1;

            // The arrow sits 70 px above the scene actor, positioned relative to viewX/viewY.
            spriteSets[33].drawFrameTransformed(graphics, 4, arrowFrame, player.posX - viewX, player.posY - viewY - 70, 0, 0, 0);
        }
    }

    private static void drawHints() {

        // Step 2 shows an animated sprite at (170, 250) that switches frame every two frames.
        if (Actor.upgradeMessageStep == 2) {
            spriteSets[16].drawFrameTransformed(graphics, 13, frameCounter % 4 >> 1, 170, 250, 1, 0, 0);
        }

        if (Actor.upgradeMessageStep != 2 && hudVisible) {
            spriteSets[33].drawAllParts(graphics, 37, 10, 307, 0, 0, 0);
        }

        // The right corner sprite is drawn on every frame, and a ring grows around it from 0 to 7
        // layers while an upgrade is affordable or step 2 is showing.
        spriteSets[33].drawAllParts(graphics, 38, 230, 307, 0, 0, 0);

        if (hasAffordableUpgrade() || Actor.upgradeMessageStep == 2) {
            drawRing(frameCounter % 8, 220, 297, 20, 20);
        }
    }


   /**
    * First call of an overlay screen: the whole screen is the clip and the scene under the
    * overlay is drawn again.
    */
   private static void beginFrame()
   {
      setClipArea(0, 0, 240, 320);
      paintScene();
   }

   private static void runPieceScreen(int meter)
   {
      // Draws the piece screen over the scene: a dark panel from (9, 30) to (231, 282), three
      // rings with a diamond and four slots, and the text for the meter. The reward is applied on
      // the fifth frame and a key press after the tenth returns to play.
      beginFrame();
      directGraphics.setARGBColor(0xDD000000);
      setClipArea(9, 30, (240 - 9) - 9, (320 - 30) - 38);
      fillRectOrPolygon(9, 30, (240 - 9) - 9, (320 - 30) - 38);
      spriteSets[33].drawAllParts(graphics, 27, 119, 166, 0, 0, 0);
      setColor(0xEF7204);
      drawLine(10, 50, 10, 320 - 58);
      drawLine((240 - 11), 31, (240 - 11), 320 - 58);
      // Meter 0 shows healthPieces pieces and meter 1 shows magicPieces; once the upgrade is
      // applied, all four slots show full.
      int pieces = (meter == 0) ? healthPieces : magicPieces;
      if(pieceRewardDone)
         pieces = 4;
      // Counts frames on this screen; endPhase starts it from 0.
      ++pieceScreenTicks;
      // Applies the reward once, when pieceScreenTicks reaches 5.
      if(!pieceRewardDone && pieceScreenTicks == 5)
         if(meter == 0)
         {
            // A fourth piece raises the cap by 10, resets the count and heals fully; fewer pieces
            // heal 10, capped at the maximum.
            if(pieces == 4)
            {
               healthPieces = 0;
               playerMaxHealth += 120 / 12;
               if(playerMaxHealth > 120)
               {
                  playerMaxHealth = 120;
                  // With all 11 stages open, hitting the 120 cap also calls selectFirstAvailable,
                  // which only picks upgradeTab.
                  if(unlockedStages == 11)
                     selectFirstAvailable();
               }
               playerHealth = playerMaxHealth;
               pieceRewardDone = true;
            }
            else
            {
               playerHealth += 120 / 12;
               if(playerHealth > playerMaxHealth)
                  playerHealth = playerMaxHealth;
            }
         }
         else if(meter == 1)
            if(pieces == 4)
            {
               magicPieces = 0;
               playerMaxMagic += 120 / 12;
               if(playerMaxMagic > 120)
                  playerMaxMagic = 120;
               playerMagic = playerMaxMagic;
               pieceRewardDone = true;
            }
            else
            {
               // For magic, fewer than four pieces restore 10 only when bonus10 is set.
               if(Actor.bonus10)
                  playerMagic += 120 / 12;
               if(playerMagic > playerMaxMagic)
                  playerMagic = playerMaxMagic;
            }
      for(int ring = -1; ring <= 1; ++ring)
      {
         // Example: meter 1 with the middle ring picks palette[2], the outer rings palette[3].
         directGraphics.setARGBColor(palette[(ring == 0 ? 0 : 1) + meter * 2]);
         // Circles and squares keep the center (120, 120) for each ring, since the offset added to
         // the corner is taken off the half size.
         drawArc(55 + ring, 55 + ring, (65 - ring) * 2, (65 - ring) * 2, 0, 360);
         drawRect(74 + ring, 74 + ring, (46 - ring) * 2, (46 - ring) * 2);
         drawArc(74 + ring, 74 + ring, (46 - ring) * 2, (46 - ring) * 2, 0, 360);
         for(int slot = 0; slot < 4; ++slot)
         {
            // Each ring uses a 10-value block of pieceDiamondPoints holding five points, and slot draws
            // the segment from point slot to point slot+1. Block 0 traces the diamond
            // (73,120),(120,73),(167,120),(120,167),(73,120).
            drawLine(GameCanvas.pieceDiamondPoints[slot * 2 + (ring + 1) * 10],GameCanvas.pieceDiamondPoints[slot * 2 + 1 + (ring + 1) * 10],GameCanvas.pieceDiamondPoints[slot * 2 + 2 + (ring + 1) * 10],GameCanvas.pieceDiamondPoints[slot * 2 + 3 + (ring + 1) * 10]);
            // Slot frames are drawn at every slot, and a piece sprite covers the first pieces of
            // them.
            spriteSets[33].drawAllParts(graphics, 54, pieceSlotPoints[slot * 2], pieceSlotPoints[slot * 2 + 1], 0, 0, 0);
            if(slot < pieces)
            {
               spriteSets[31].currentPalette = 0;
               spriteSets[31].drawFrameTransformed(graphics, meter == 0 ? 1 : 3, 0, pieceSlotPoints[slot * 2], pieceSlotPoints[slot * 2 + 1], 0, 0, 0);
            }
         }
      }
      textRenderer.currentPalette = 5;
      String label;
      String text;
      if(pieces < 4)
      {
         label = getString(0, 60 + meter);
         // Label 60 + meter with '#' replaced by the count still missing: char 52 is '4', so 52 -
         // pieces with one piece gives '3'.
         label = label.replace('#', (char)(52 - pieces));
         text = label;
      }
      else
         text = getString(0, 62 + meter);
      textRenderer.drawWrappedText(graphics, text, 240 / 2, 195, 17, 200, 0, -1);
      // Input is accepted only after ten frames, so a press carried over from play does not close
      // the screen at once.
      if(pieceScreenTicks > 10)
      {
         if(frameCounter % 10 < 5)
            textRenderer.drawWrappedText(graphics, getString(0, 10), 240 / 2, 320 - 58, 17, 230, 0, -1);
        if(anyKeyPressed())
        {
       // Sets currentScreen directly, so setScreen's per-screen setup and clearKeys do not run.
       currentScreen=8;     
       pieceRewardDone = false;
       hudVisible = true;
        }
      }
   }
    /**
     * Runs when the canvas is hidden: remembers the track that was playing, stops every player and
     * pauses rendering so run() stops repainting.
     */
    protected final void hideNotify() {
        // Only a track that was actually playing is remembered for resumption.
        if (musicTrack >= 0 && midiPlayers != null && midiPlayers[musicTrack] != null && midiPlayers[musicTrack].getState() == Player.STARTED) {
            resumeTrack = musicTrack;
        }
        stopAllPlayers();
        renderingPaused = true;
    }
 
    protected final void showNotify() {
        // Runs when the canvas shows again. frameCounter is kept on screens 0, 1, 9 and 15 because
        // runStateInit and runLoadingStep use it as their step; gameplay with no phase or script
        // opens the pause menu, music resumes three frames later unless paused, and keys pressed
        // while hidden are dropped.
        renderingPaused = false;
        if (currentScreen != 0 && currentScreen != 1 && currentScreen != 9 && currentScreen != 15) {
            frameCounter = 0;
        }
        if (currentScreen == 8 && !phaseActive && !hasRunnableScript()) {
            menuCursor = 0;
            setScreen(14);
        }
        if (resumeTrack >= 0 && currentScreen != 14) {
            resumeDelay = 3;
        }
        clearKeys();
    }
   
   private static void runStageClearScreen() {
	    // Clear background
	    beginFrame();

	    // Draw background overlay
	    drawPanel(0, 0, 240, 320);

	    // Draw footer text
	    drawMessage("", getString(0, 17));

	    // Set clip
	    setClipArea(0, 5, 240, 285);

	    // Example of the slide: introSlide goes 5, 10, 20, 35, 55, 80, 110, 145, 185, growing by
	    // five times introOffset, so the sprites overshoot the middle before the shake starts at
	    // 185.
	    if (introPhase == 0) {
	        // Initialize first movement
	        introPhase = 1;
	    } else if (introPhase == 2) {
	        // Shake the sprites around the center until the amplitude runs out
	        if (introOffset == 0) introPhase = 3; // final phase

	        // introOffset 15, 14, 13 gives swings of +7, -7, +6, shrinking to 0, so the sprites
	        // settle at y 160.
	        int swing = (introOffset / 2) * ((introOffset % 2 == 0) ? -1 : 1);
	        spriteSets[37].drawAllParts(graphics, 5, 240 / 2, 160 + swing, 0, 0, 0);
	        spriteSets[37].drawAllParts(graphics, 6, 240 / 2, 160 + swing, 0, 0, 0);
	        introOffset--;

	    } else if (introPhase == 1) {
	        // Slide the sprites in from the top and bottom edges
	        spriteSets[37].drawAllParts(graphics, 5, 240 / 2, introSlide, 0, 0, 0);
	        spriteSets[37].drawAllParts(graphics, 6, 240 / 2, 320 - introSlide, 0, 0, 0);

	        introOffset++;

	        if (introSlide >= 320 / 2) {
	            // Switch to the shake phase
	            introOffset = 0x0F;
	            introPhase = 2;
	        } else {
	            introSlide += introOffset * 5;
	        }

	    } else {
	        // Final present state (sprites at center)
	        spriteSets[37].drawAllParts(graphics, 5, 240 / 2, 320 / 2, 0, 0, 0);
	        spriteSets[37].drawAllParts(graphics, 6, 240 / 2, 320 / 2, 0, 0, 0);
	    }

	    // Check for key press
	    if (isKeyPressed(327712) && introPhase == 3) {
	        // Reset everything and continue
	        introOffset = 0;
	        introPhase = 0;
	        introSlide = 5;
	        letterboxHeight = 0;
	        letterboxTarget = 0;

	        // When selectFirstAvailable is true, page-select screen 31 opens instead of starting the
	        // game.
	        if (selectFirstAvailable()) {
	            setScreen(31);
	            upgradeThenStart = true;
	        } else {
	            finishStage(true);
	        }
	    }
	}
   
   private static void updateStageProgress(boolean success)
   {
      // Chooses the stage the map shows: the current one after a failure, the next after a
      // success, and moves mapSection to that stage's world. Example: currentLevel 4 with success
      // gives 5; from mapSection 11 the loop passes 2 and 5 and stops at 13, since
      // worldFirstStage[3] is 7. The loop only moves forward.
      selectedStage = GameCanvas.currentLevel + (success ? 1 : 0);
      // Reaching 11 wraps to 0 and restarts mapSection at 11. Otherwise mapSection moves
      // forward until the worldFirstStage entry after it exceeds selectedStage, so the table must hold
      // such a value past the current position.
      if(GameCanvas.currentLevel + (success ? 1 : 0) == 11)
      {
         selectedStage = 0;
         mapSection = 11;
      }
      else
         while(worldFirstStage[mapSection - 11 + 1] <= selectedStage)
            ++mapSection;
   }
   
   public static void setScreen(int screen)
   {
      // Screen 9 is loading: music stops and a loading title is picked, always the first for stage
      // 0.
      if(screen == 9)
      {
         stopAllPlayers();
         loadingTipIndex = currentLevel == 0 ? 0 : randomRange(0, 7);
         resumeDelay = 0;
      }
      else if(screen == 12)
      {
         stopAllPlayers();
         // Retry screen 12 plays track 5 once.
         playTrackOnce(5);
      }
      else if(screen == 15)
      {
         stopAllPlayers();
         playTrackOnce(6);
         // Stage clear screen 15 starts with the bars at 0 and opens them to 160 each, covering
         // the screen; its content draws once they arrive.
         letterboxHeight = 0;
         letterboxTarget = 160;
      }
      else if(screen == 8 && GameCanvas.currentScreen == 9)
      {
         resumeDelay = 0;
         // && binds tighter than ||, so music restarts unless the stage is 0, 4, 9 or 16, and
         // always when forceMusicRestart is set.
         if(currentLevel != 4 && currentLevel != 9 && currentLevel != 0 && currentLevel != 16 || forceMusicRestart)
            restartMusic();
         forceMusicRestart = false;
      }
      if(screen == 20)
      {
         // Screen 20 starts at stage 0, text at y 240 and mapSection 12; the block below then sets
         // the stripe transition for screens 19 and 20.
         GameCanvas.selectedStage = 0;
         GameCanvas.mapScrollX = 0;
         textScrollY = 240;
         GameCanvas.mapSection = 12;
         transitionTimer = 6;
      }
      if(screen == 19 || screen == 20)
      {
         // The map and the intro text both start in phase 2, which loads the current world's
         // layers step by step, and need the tile buffer.
         currentMenu = 0;
         mapTransitionPhase = 2;
         loadStep = 0;
         transitionTimer = 6;
         createBuffer();
      }
      if(screen == 6)
      {
         textScrollY = 266;
         // About screen: "X.X.X" in string 28 is replaced by a space and the MIDlet-Version
         // attribute, or "0.0.0" when there is none. The result is stored back into strings, so
         // later visits find no placeholder.
         String aboutText = getString(0, 28);
         stopAllPlayers();
         playTrackOnce(7);
         String version;
         if((version = GloftSOFD.instance.getAppProperty("MIDlet-Version")) == null)
            version = "0.0.0";
         int placeholder;
         if((placeholder = aboutText.indexOf("X.X.X")) != -1)
            strings[0][28] = new StringBuffer().append(aboutText.substring(0, placeholder)).append(" ").append(version).append(aboutText.substring(placeholder + 5)).toString();
         GameCanvas.mapTransitionPhase = 0;
      }
      if(screen == 2)
      {
         GameCanvas.menuCursor = 0;
         // A non-zero marker at save offset 16 means a save exists: the menu with a continue entry
         // is shown with its cursor on row 1, the continue label.
         if(readShort(GameCanvas.saveData, 0x10) == 0)
            GameCanvas.currentMenu = 0;
         else
         {
            GameCanvas.currentMenu = 2;
            GameCanvas.menuCursor = 1;
         }
         // Music keeps playing when coming from the other menu screens listed; from anywhere else
         // players stop first. Track 0 then starts, and playTrack does nothing if it is already
         // playing.
         switch(GameCanvas.currentScreen)
         {
         case 2:
         case 3:
         case 5:
         case 7:
         case 18:
         case 19:
         case 20:
         case 30:
            break;
         default:
            stopAllPlayers();
            break;
         }
         playTrackOnce(0);
      }
      // The "new" icon lives only while the main menu shows.
      if(GameCanvas.currentScreen == 2 && screen != 2)
         newIconImage = null;
      else if(screen == 2 && GameCanvas.currentScreen != 2)
         try
         {
            if(newIconImage == null)
               newIconImage = Image.createImage("/new.png");
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
      if(screen == 14)
         currentMenu = 1;
      if(screen == 14 || screen == 7)
         stopAllPlayers();
      if(screen == 9)
         backgroundImage = null;
      bossPresent = false;
      if(screen == 13 || screen == 12 || screen == 14 || screen == 31 || screen == 15 || screen == 32)
         bossPresent = true;
      // Going back to play from pause or retry clears the player's state and restarts the stage
      // music.
      if(screen == 8 && (GameCanvas.currentScreen == 14 || GameCanvas.currentScreen == 12))
      {
         player.clearState();
         if(GameCanvas.currentLevel != 9 || !Actor.overlaps(player.bounds, STAGE9_QUIET_AREA))
            restartMusic();
      }
      if(screen == 31)
         upgradeTab = Actor.selectedTab;
      frameCounter = 0;
      // The checks above read the old currentScreen, which is kept in previousScreen before being replaced.
      GameCanvas.previousScreen = GameCanvas.currentScreen;
      GameCanvas.currentScreen = screen;
      clearKeys();
   }

   
   public final void run()
   {
      // Main loop: each pass repaints once, waits for paint to finish, then sleeps the rest of an
      // 83 ms frame, or 66 ms while a script is runnable, at least 1 ms.
      while(GameCanvas.currentScreen != 11)
      {
         lastFrameTime = System.currentTimeMillis();
         if(!renderingPaused)
         {
            // Music resumes only outside the pause, gameplay and loading screens, or during
            // gameplay while a phase runs, and not on help opened from pause.
            if((GameCanvas.currentScreen != 14 && GameCanvas.currentScreen != 8 && GameCanvas.currentScreen != 9 || GameCanvas.currentScreen == 8 && phaseActive) && (GameCanvas.currentScreen != 5 || GameCanvas.previousScreen != 14) && resumeDelay > 0)
            {
               // Counts resumeDelay down once per frame. The track resumes on the frame it hits
               // zero, and the extra decrement in the loop test leaves it at -1 so it never fires
               // again. Starting from 3, playback restarts on the third eligible frame.
               while(--resumeDelay == 0)
                  playTrack(resumeTrack, -1);
            }
            paintDone = false;
            repaint();
            // Waits in 10 ms steps until paintDone is true again after the repaint request.
            while(!paintDone)
               try
               {
                  Thread.sleep(10L);
               }
               catch(Exception ignored)
               {
               }
         }
         // If the clock stepped backwards during the frame, this clamps the start so frameElapsedMs
         // becomes zero instead of negative.
         lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
         frameElapsedMs = System.currentTimeMillis() - lastFrameTime;
         boolean fastMode = hasRunnableScript();
         try
         {
            Thread.sleep(Math.max(1L, (fastMode ? 66 : 83) - frameElapsedMs));
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
      }
      // Leaving the loop when currentScreen is 11 shuts the application down.
      GloftSOFD.instance.destroyApp(true);
   }

   public static void resumeRendering() {
        if (renderingPaused) {
            renderingPaused = false;
        }
    }

   public static void pauseRendering() {
        renderingPaused = true;
    }

   private static void setClipRegion(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
   public static void setClipArea(int x, int y, int width, int height) {
	    graphics.setClip(x, y, width, height);
	}

   private static void setColor(int argb) {
        // Sets an RGB colour; the alpha byte of a value passed here has no effect on
        // Graphics.setColor.
        graphics.setColor(argb);
    }

   // A fill color with alpha is drawn as a translucent polygon and used only once
   public static void fillRectOrPolygon(int x, int y, int width, int height) {
        // A non-zero alpha byte selects a translucent polygon fill. overlayColor is then cleared, so
        // every translucent fill must set overlayColor again, as drawBeam does before each
        // call.
        if ((overlayColor >>> 24) > 0) {
            directGraphics.fillPolygon(
                    new int[]{x, x + width, x + width, x}, 0,
                    new int[]{y, y, y + height, y + height}, 0,
                    4,
                    overlayColor);
            overlayColor = 0;
            return;
        }
        graphics.fillRect(x, y, width, height);
    }

   private static void fillRectPolygon(int x, int y, int width, int height) {
        // Like fillRectOrPolygon but draws nothing when overlayColor has no alpha, so the fade
        // effects draw nothing on a fully clear step.
        if ((overlayColor >>> 24) > 0) {
            directGraphics.fillPolygon(
                    new int[]{x, x + width, x + width, x}, 0,
                    new int[]{y, y, y + height, y + height}, 0,
                    4,
                    overlayColor);
            overlayColor = 0;
        }
    }
   
public static void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
}
public static void drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
}
public static void drawImage(Image image, int x, int y, int anchor) {
    graphics.drawImage(image, x, y, anchor);
}
public static void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    graphics.fillArc(x, y, width, height, startAngle, arcAngle);
}
public static void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    graphics.drawArc(x, y, width, height, startAngle, arcAngle);
}
   
   private static void updateLevelMessage()
   {
      // Runs phase 14. While messageText is set it draws the slide-in box and counts effectStep;
      // in upgrade-message step 2, mask 0x20000 ends the phase and opens the upgrade screen. Once
      // the text is gone the phase ends, and step 1 shows message 57 and moves to step 2.
      if(messageText != null)
      {
         drawSlideIn(0);
         effectStep++;
         if(Actor.upgradeMessageStep == 2 && isKeyPressed(0x20000))
         {
            Actor.upgradeMessageStep = 0;
            messageText = null;
            endPhase();
            setScreen(31);
            return;
         }
      }
      else
      {
         endPhase();
         if(Actor.upgradeMessageStep == 1)
         {
            Actor.showMessage(0, 57, true);
            Actor.upgradeMessageStep = 2;
         }
      }
   }
   /**
    * Bar effect at beamX/beamY relative to the camera, driven by effectStep; extraStep
    * lengthens the middle phases.
    */
   private static void drawBeam(int colorIndex, boolean completed, int extraStep)
   {
      // Screen position of the beam's base; effectStep counts only while completed is true or no
      // phase is running.
      int screenX = beamX - viewX;
      int screenY = beamY - viewY;
      if(completed || !phaseActive)
         effectStep++;
      if(effectStep <= 5)
      {
         // Grows upward over five steps in 8-bit fixed point. Example: screenY 200 gives
         // stepHeight 10240, and step 3 gives height 120.
         int stepHeight = ((screenY << 8) / 5);
         int height = (stepHeight * effectStep) >> 8;
         directGraphics.setARGBColor(beamCoreColors[colorIndex]);
         overlayColor = beamCoreColors[colorIndex];
         fillRectOrPolygon(screenX - 15, screenY - height, 30, height);
         directGraphics.setARGBColor(beamSideColors[colorIndex]);
         overlayColor = beamSideColors[colorIndex];
         fillRectOrPolygon((screenX - 15) - 16, screenY - height, 16, height);
         overlayColor = beamSideColors[colorIndex];
         fillRectOrPolygon(screenX + 15, screenY - height, 16, height);
      }
      else if(effectStep <= 19 + extraStep)
      {
         // Middle phase with extraStep 0 covers steps 6..19. pulse runs 0,1,2,3,3,2,1,0, so the
         // beam narrows and widens; pulse 3 gives inset 3 and shrink 1.
         int step = effectStep - 5 - extraStep - 1;
         int pulse;
         if((pulse = step % 8) > 3)
            pulse = 7 - pulse;
         int inset = (3840 * pulse / 14) >> 8;
         int shrink = (2048 * pulse / 14) >> 8;
         directGraphics.setARGBColor(beamCoreColors[colorIndex]);
         overlayColor = beamCoreColors[colorIndex];
         fillRectOrPolygon((screenX - 15) + inset, 0, (15 - inset) * 2, screenY);
         directGraphics.setARGBColor(beamSideColors[colorIndex]);
         overlayColor = beamSideColors[colorIndex];
         fillRectOrPolygon(((screenX - 15) - (8 - shrink) * 2) + inset, 0, (8 - shrink) * 2, screenY);
         overlayColor = beamSideColors[colorIndex];
         fillRectOrPolygon((screenX + 15) - inset, 0, (8 - shrink) * 2, screenY);
      }
      else if(effectStep <= 33 + extraStep * 2)
      {
         // The beam narrows steadily over 14 steps: step 13 gives inset 13 and shrink 7, a core 4
         // px wide and sides 2 px.
         int step = effectStep - 19 - 1 - extraStep * 2;
         int inset = (3840 * step / 14) >> 8;
         int shrink = (2048 * step / 14) >> 8;
         directGraphics.setARGBColor(beamCoreColors[colorIndex]);
         overlayColor = beamCoreColors[colorIndex];
         fillRectOrPolygon((screenX - 15) + inset, 0, (15 - inset) * 2, screenY);
         directGraphics.setARGBColor(beamSideColors[colorIndex]);
         overlayColor = beamSideColors[colorIndex];
         fillRectOrPolygon(((screenX - 15) - (8 - shrink) * 2) + inset, 0, (8 - shrink) * 2, screenY);
         overlayColor = beamSideColors[colorIndex];
         fillRectOrPolygon((screenX + 15) - inset, 0, (8 - shrink) * 2, screenY);
      }
      else if(effectStep <= 38 + extraStep * 2)
      {
         // The last five steps shorten a 2 px line from the bottom by a fifth of screenY each.
         int cut = ((effectStep - 33 - extraStep * 2) * ((screenY << 8) / 5)) >> 8;
         directGraphics.setARGBColor(beamCoreColors[colorIndex]);
         overlayColor = beamCoreColors[colorIndex];
         fillRectOrPolygon(screenX - 1, 0, 2, screenY - cut);
      }
      else
      {
    	 // Runs on every call once the effect has finished. When completed, it leaves via screen
    	 // 14 if a message is pending, otherwise via endPhase.
    	 restartMusic();
         if(completed)
         {
            if(messageText != null)
            {
               phaseActive = false;
               player.flags &= ~0x1000;
               startPhase(14);
               return;
            }
            endPhase();
            return;
         }
         cueEffectActive = false;
         cueEffectKind = -1;
         cueEffectHold = 0;
      }
   }
   
   private static void drawPrompt(int x, int y, int width, int height)
   {
      // Base box: opaque black fill, an outline one pixel in on the left and two on the right, and
      // two shaded lines near the top.
      directGraphics.setARGBColor(0xFF000000);
      fillRectOrPolygon(x, y, width, height);
      setColor(0xEF9340);
      drawRect(x + 1, y, width - 3, height);
      setColor(0x954002);
      drawLine(x, y + 1, x + width - 1, y + 1);
      setColor(0x400802);
      drawLine(x, y + 3, x + width - 1, y + 3);
   }
   
   private static void drawSlideIn(int extraStep)
   {
      int step;
      // Box grows from the screen center for eight steps. Example: step 4 gives x 60, y 80, width
      // 120, height 12, and after step 8 the full box is at the top.
      if((step = effectStep - extraStep) <= 8)
         drawPrompt(120 - 15 * step, 160 - 20 * step, 15 * step * 2, 3 * step);
      else
      {
         drawPrompt(0, 0, 240, 55);
         spriteSets[33].drawAllParts(graphics, 25, 0, 0, 0, 0, 0);
         spriteSets[33].drawAllParts(graphics, 25, 240, 0, 1, 0, 0);
         spriteSets[33].drawAllParts(graphics, 26, 39, 0, 0, 0, 0);
         spriteSets[33].drawAllParts(graphics, 26, 201, 0, 1, 0, 0);
         textRenderer.currentPalette = 5;
         // Shows three lines from messageFirstLine with text palette 5.
         textRenderer.drawWrappedText(graphics, messageText, 15, 7, 20, 213, messageFirstLine, 3);
         spriteSets[33].drawFrameTransformed(graphics, 6, frameCounter % 6 >> 1, 230 + 2, 47, 0, 0, 0);
         // Each press scrolls three lines. When three or fewer remain it dismisses, except in
         // bonus mode 2, where updateLevelMessage handles closing.
         if(isKeyPressed(327712) || isKeyPressed(Actor.KEY_DOWN))
            if(messageLinesLeft > 3)
            {
               messageLinesLeft -= 3;
               messageFirstLine += 3;
            }
            else if(Actor.upgradeMessageStep != 2)
            {
               messageText = null;
               clearKeys();
            }
      }
      if(Actor.upgradeMessageStep != 2)
         drawMessage("", getString(0, 17));
   }
   
   private static void drawPromptPanel() {
        // Box grows from the dialog anchor toward y 25 for steps 0..4. Example: anchor y 200 at
        // step 2 gives y 130, a width of 96 and a height of 22; from step 5 the full box sits at
        // the top.
        int step = dialogOpenStep;
        setClipRegion(0, 0, 240, 320);
        if (step <= 4) {
            int boxX = dialogAnchorX - 24 * step;
            int boxY = dialogAnchorY - ((dialogAnchorY - 25) / 5) * step;
            int boxW = 24 * step * 2;
            int boxH = 11 * step;
            drawPrompt(boxX, boxY, boxW, boxH);
        } else {
            // Dialog types 0..2 draw an icon and leave less width for text.
            boolean showIcon = dialogType != -1 && dialogType <= 2;
            int textX;
            drawPrompt(0, 0, 240, 55);
            spriteSets[33].drawAllParts(graphics, 26, 0, 0, 0, 0, 0);
            spriteSets[33].drawAllParts(graphics, 25, 240, 3, 1, 0, 0);
            spriteSets[33].drawAllParts(graphics, 26, 240, 0, 1, 0, 0);
            if (dialogSide == 0) {
                if (showIcon) {
                    spriteSets[42].drawAllParts(graphics, dialogType, 3, 4, 0, 0, 0);
                }
                textX = showIcon ? 50 : 5;
                textRenderer.drawText(graphics, dialogTitle, textX, 7, 20);
                textRenderer.currentPalette = 5;
                textRenderer.drawWrappedText(graphics, messageText, textX, 23, 20, showIcon ? 240 - 65 : 240 - 27, messageFirstLine, 2);
            } else {
                if (showIcon) {
                    spriteSets[42].drawAllParts(graphics, dialogType, 240 - 3, 4, 1, 0, 0);
                }
                textRenderer.drawText(graphics, dialogTitle, 5, 7, 20);
                textRenderer.currentPalette = 5;
                textRenderer.drawWrappedText(graphics, messageText, 5, 23, 20, showIcon ? 240 - 65 : 240 - 27, messageFirstLine, 2);
            }
            spriteSets[33].drawFrameTransformed(graphics, 6, frameCounter % 6 >> 1, dialogSide == 0 ? 320 - 90 : 240 - 50, 47, 0, 0, 0);
        }
        dialogOpenStep++;

        // Dialogs scroll two lines per press; on the pause screen keys are ignored so they do not
        // reach the dialog.
        if (currentScreen != 14 && (isKeyPressed(327712) || isKeyPressed(Actor.KEY_DOWN))) {
            if (messageLinesLeft > 2) {
                messageLinesLeft -= 2;
                messageFirstLine += 2;
                return;
            }
            messageText = null;
            endPhase();
            clearKeys();
        }
    }
   
   public static void drawBanner()
   {
      // Box bottom-aligned 2 px above the screen bottom, bannerBoxHeight tall, with centered text
      // at bannerTextY.
      int top;
      drawPrompt(0, top = 320 - bannerBoxHeight - 2, 240, bannerBoxHeight);
      spriteSets[33].drawAllParts(graphics, 25, 0, top, 0, 0, 0);
      spriteSets[33].drawAllParts(graphics, 25, 240, top, 1, 0, 0);
      spriteSets[33].drawAllParts(graphics, 26, 39, top, 0, 0, 0);
      spriteSets[33].drawAllParts(graphics, 26, 201, top, 1, 0, 0);
      textRenderer.currentPalette = 5;
      textRenderer.drawWrappedText(graphics, messageText, 120, bannerTextY, 3, 230, 0, -1);
   }
   
   private static void drawFadeIn()
   {
      int alpha = 0;
      // Steps 0..4 darken the screen: precedence gives (0x3C0000 * fadeStep) << 8, so the alpha is
      // 0x3C per step and 0xF0 at step 4; step 0 is clear, so fillRectPolygon draws nothing.
      if(fadeStep <= 4)
      {
         int color = ~0xffffff & 0x3C0000 * fadeStep << 8;
         directGraphics.setARGBColor(color);
         overlayColor = color;
         fillRectPolygon(0, 0, 240, 320);
      }
      else if(fadeStep <= 40)
      {
         directGraphics.setARGBColor(0xDD000000);
         overlayColor = 0xDD000000;
         fillRectOrPolygon(0, 0, 240, 320);
         // Text fades in over steps 5..12 at 30 alpha per step, reaching 240, stays solid to 32,
         // then fades 30 per step to 16 at 40.
         if(fadeStep <= 12)
            alpha = 0x1E0000 * (fadeStep - 4) >> 16;
         else if(fadeStep > 32)
            alpha = 256 - ((0x1E0000 * (fadeStep - 32)) >> 16);
         if(fadeStep <= 12 || fadeStep > 32)
         {
            textRenderer.alphaFlag = true;
            textRenderer.alphaLevel = alpha;
         }
         textRenderer.currentPalette = 5;
         textRenderer.drawWrappedText(graphics, strings[12][15], 120, 120, 17, 175, 0, -1);
         textRenderer.alphaFlag = false;
      }
      else
      {
         directGraphics.setARGBColor(0xDD000000);
         overlayColor = 0xDD000000;
         fillRectOrPolygon(0, 0, 240, 320);
         // After step 40 the stage is unloaded and the about screen opens with bars closing from
         // 160.
         unloadAll();
         setScreen(6);
         letterboxHeight = 160;
         letterboxTarget = 0;
      }
      fadeStep++;
   }
   
   private static void drawFadeOut()
   {
      // White with alpha 12 * fadeStep, since 3072 << 16 is 0x0C000000; step 19 gives alpha 228,
      // and step 20 ends the phase and finishes the stage without going to the map.
      int color = 0xffffff | 3072 * fadeStep << 16;
      directGraphics.setARGBColor(color);
      overlayColor = color;
      fillRectPolygon(0, 0, 240, 320);
      if(++fadeStep == 20)
      {
         endPhase();
         finishStage(false);
         cueEffectActive = false;
         cueEffectKind = -1;
         cueEffectHold = 0;
      }
   }
   
   static void drawRing(int layers, int x, int y, int width, int height)
   {
      // Draws layers outline ellipses around (x, y, width, height), each one pixel larger on every
      // side; 0 layers draws nothing.
      for(int layer = 0; layer < layers; ++layer)
      {
         // Each layer is 1 pixel further out, and the colour changes every two layers, so
         // ringColors needs (layers + 1) / 2 entries.
         directGraphics.setARGBColor(ringColors[layer >> 1]);
         drawArc(x - layer, y - layer, width + 2 * layer, height + 2 * layer, 0, 360);
      }
   }

   private static void updateLoadingRing()
   {
      // Adds 30 per call: the ring appears from 120 and the player leaves the effect once it
      // passes 240, eight calls after 0.
      if(transitionTimer < 240)
      {
         transitionTimer += 30;
         int color = (60928 - 54 * transitionTimer) << 16 & ~0xffffff;
         directGraphics.setARGBColor(color);
         if(transitionTimer < 120)
            return;
         player.drawAndAnimate();
         // Twenty 2-degree wedges with radius transitionTimer / 3 plus up to a quarter more at
         // random; at 150 that is 50 to 62.
         int radius = transitionTimer / 3;
         for(int spoke = 0; spoke < 20; spoke++)
         {
            int size = radius + randomRange(0, radius >> 2);
            directGraphics.setARGBColor(0xFFFFDC42);
            fillArc(ringX - size, ringY - size, size * 2, size * 2, 360 * spoke / 20 + 9, 2);
         }
         return;
      }
      player.enterIdle();
   }



    private static void chargeAndCast(int effectKind, int originX, int originY, int radiusStep) {
        // A negative timer means the cast has fired; nothing happens until transitionTimer is set
        // again.
        if(transitionTimer < 0)
            return;

        if(transitionTimer <= 240) {
            // Example with radiusStep 80 from 0: calls raise it to 80, 160, 240 and 320, the
            // wedges show from 160, and the fifth call fires the cast.
            transitionTimer += radiusStep;
            int remainingRadius = 240 - transitionTimer;
            if(transitionTimer < 150)
                return;
            setColor(effectKind == 4 || effectKind == 1 ? 0x59C0FF : 0xFFDC42);
            int innerRadius = remainingRadius >> 2;
            // All 20 wedges share one radius, about three times a quarter of the remaining
            // distance, 4 degrees wide every 18 degrees.
            for(int segment = 0; segment < 20; segment++) {
                int arcRadius = (innerRadius + (innerRadius >> 1)) << 1;
                fillArc(originX - arcRadius, originY - arcRadius, arcRadius * 2, arcRadius * 2, (segment * 360) / 20 + 9, 4);
            }
            setClipArea(0, 0, 240, 320);
        } else {
            // Past 240 the effect of this kind fires exactly once. Setting the timer to -1 at the
            // end makes later calls return at the first check.
            if(effectKind == 0) {
                // The effect is spawned only when the player is still in the charging action; the
                // phase ends either way.
                if(player.action == 37) {
                    player.spawnEffect(39, 17, 9, player.facingLeft ? -30 : 30, -20, 302, false);
                }

                endPhase();
                playTrackOnce(14);
            } else if(effectKind == 1) {
                if(player.action == 43) {
                    // A tornado already in slot 0 moves to slot 3, and one in actions 18..20
                    // switches to kind 21 before the new one takes slot 0.
                    if(Actor.tornados == null) Actor.tornados = new Actor[4];
                    if(Actor.tornados[0] != null) {
                        Actor.tornados[3] = Actor.tornados[0];
                        Actor.tornados[0] = null;
                        if(Actor.tornados[3].action == 18 | Actor.tornados[3].action == 19 | Actor.tornados[3].action == 20) Actor.tornados[3].setKind(21);
                    }
                    Actor.tornados[0] = player.spawnEffect(39, 17, 17, player.facingLeft ? -10 : 10, -48, 302, false);
                    Actor.tornados[0].velX = Actor.tornados[0].facingLeft ? -4096 : 4096;
                    Actor.tornados[0].launch();
                }

                endPhase();
                playTrackOnce(14);
            } else if(effectKind == 2) {
                player.spawnEffect(39, 17, 67, player.facingLeft ? -30 : 30, -30, 302, false);
                endPhase();
                playTrackOnce(14);
            } else if(effectKind == 3) {
                // Kinds 3 and 4 spawn nothing if trySpend fails, but the screen still ends. Kind 3
                // skips endPhase while levelPhase is 14.
                if(Actor.trySpend(Actor.spellCost[Actor.spellLevel[Actor.selectedTab]])) {
                    Actor.spellKind = 0;
                    Actor.comboTimer = 2;
                    player.resetTo(23);
                    Actor.orbCount = Actor.orbsPerLevel[Actor.spellLevel[0]];
                    // The orbs array is rebuilt at the new size on every successful cast, so
                    // older entries are dropped. Each spawn records its own index in slotIndex.
                    Actor.orbs = new Actor[Actor.orbCount];
                    for(int index = 0; index < Actor.orbCount; index++) {
                        Actor.orbs[index] = player.spawnEffect(39, 17, 35, 0, -22, 302, false);
                        Actor.orbs[index].flags |= 4096;
                        Actor.orbs[index].slotIndex = index;
                        Actor.orbs[index].timer = 600;
                        Actor.orbs[index].aimDir = 0;
                        Actor.orbs[index].stepX = Actor.spellLevel[Actor.selectedTab];
                        Actor.orbs[index].phase = 0;
                        Actor.orbs[index].launch();
                        Actor.orbs[index].flags |= 16;
                    }
                }

                if(levelPhase != 14)
                    endPhase();
            } else if(effectKind == 4) {
                Actor.spellKind = 1;
                Actor.comboTimer = 2;
                if(Actor.trySpend(Actor.spellCost[Actor.spellLevel[Actor.selectedTab]])) {
                    player.resetTo(31);
                    if(Actor.tornados == null) Actor.tornados = new Actor[4];
                    if(Actor.tornados[0] != null) {
                        Actor.tornados[3] = Actor.tornados[0];
                        if(Actor.tornados[3].action == 18 | Actor.tornados[3].action == 19 | Actor.tornados[3].action == 20) Actor.tornados[3].setKind(21);
                    }
                    // Spell level 1 spawns three tornados at heights -50, -70 and -30, two offset
                    // the other way; other levels spawn one, anim 17 at level 2.
                    if(Actor.spellLevel[Actor.selectedTab] == 1) {
                        int offset = player.facingLeft ? -10 : 10;
                        Actor.tornados[0] = player.spawnEffect(39, 17, 16, offset, -50, 302, false);
                        Actor.tornados[1] = player.spawnEffect(39, 17, 16, -offset, -70, 302, false);
                        Actor.tornados[2] = player.spawnEffect(39, 17, 16, -offset, -30, 302, false);
                        for(int slot = 0; slot < 3; slot++) {
                            Actor.tornados[slot].flags |= 16;
                            Actor.tornados[slot].velX = Actor.tornados[slot].facingLeft ? -4096 : 4096;
                            Actor.tornados[slot].launch();
                        }
                    } else {
                        int anim = Actor.spellLevel[Actor.selectedTab] == 2 ? 17 : 16;
                        Actor.tornados[0] = player.spawnEffect(39, 17, anim, player.facingLeft ? -10 : 10, -50, 302, false);
                        Actor.tornados[0].flags |= 16;
                        Actor.tornados[0].velX = Actor.tornados[0].facingLeft ? -4096 : 4096;
                        Actor.tornados[0].launch();
                    }
                }

                endPhase();
            }

            transitionTimer = -1;
        }
    }

    private static void drawTransitionCircle(int tab, int originX, int originY) {
        // Shows only while bossDistance is 250 or less. Example: distance 250 gives base radius 44
        // and alpha 226.
        int baseRadius = 100 * (450 - Actor.bossDistance) / 450;
        if(450 - Actor.bossDistance < 200)
            return;

        int fillColor = tab == 1 ? 0x59C0FF : 0xFFDC42;
        int alpha = 255 * (Actor.bossDistance > 225 ? 450 - Actor.bossDistance : Actor.bossDistance - 225) / 225;
        int circleColor = fillColor | alpha << 24;
        directGraphics.setARGBColor(circleColor);
        for(int segment = 0; segment < 20; segment++) {
            int radius = baseRadius + randomRange(0, baseRadius >> 1);
            fillArc(originX - radius, originY - radius, radius * 2, radius * 2, (segment * 360) / 20 + 9, 2);
        }
    }

    private static void resetCamera() {
        // Keeps the camera as it is while a scene controls it on type-2 stages or on stage 9;
        // otherwise zeroes position, targets and velocities and recenters with flag 1.
        if(currentSceneId != -1 && stageTypes[currentLevel] == 2)
            return;

        if(currentSceneId != -1 && currentLevel == 9)
            return;

        viewY = viewX = cameraTargetY = 0;
        cameraTargetX = cameraVelY = cameraVelX = 0;
        scriptRunning = false;
        cameraMaxStepX = 0;
        updateCamera(1);
    }

    private static void updateCamera(int flags) {
        // Moves the camera one frame: tests the view against cameraZone and snaps into it when
        // outside, then, unless a script drives the camera, picks targets and either jumps (flag
        // value 1) or eases with dampStep, and finally clamps and refreshes viewBounds. Flag value
        // 4 forces horizontal following.
        boolean scriptActive = false;
        if(hasRunnableScript())
            scriptActive = true;

        // Nothing moves during the fade phases 17 and 18.
        if(player != null && levelPhase != 18 && levelPhase != 17) {
            outsideZone = false;
            pastZoneLeft = false;
            pastZoneRight = false;
            pastZoneBottom = false;
            pastZoneTop = false;
            // The zone test runs only when no scene or script controls the camera.
            if(currentSceneId == -1 && !scriptActive && cameraZone != null) {
                if(viewX + 240 > cameraZone.bounds[2]) {
                    pastZoneRight = true;
                    outsideZone = true;
                }

                if(viewX < cameraZone.bounds[0]) {
                    pastZoneLeft = true;
                    outsideZone = true;
                }

                if(viewY + 320 > cameraZone.bounds[3]) {
                    pastZoneBottom = true;
                    outsideZone = true;
                }

                if(viewY < cameraZone.bounds[1]) {
                    pastZoneTop = true;
                    outsideZone = true;
                }
            }

            if(outsideZone) {
                if(zoneChanged) {
                    cameraTargetY = player.posY - 220;
                    if(pastZoneTop || pastZoneBottom) {
                        if(pastZoneTop)
                            cameraTargetY = cameraLimitTop;
                        else
                            cameraTargetY = cameraLimitBottom - 320;
                    } else {
                        // A player moving left, or standing and facing left, puts the view at the
                        // right limit; otherwise at the left limit.
                        cameraTargetX = player.velX < 0 || player.velX == 0 && player.facingLeft ? cameraLimitRight - 240 : cameraLimitLeft;
                    }

                    pinnedToZone = true;
                } else if(shakeTicksY == 0) {
                    cameraTargetY = player.posY - 220;
                }

                // deadZoneTop lies 100 px below the view top, so the player's free vertical band
                // starts there.
                deadZoneTop = cameraTargetY + 100;
                if(pastZoneLeft || pastZoneRight)
                    viewX = cameraTargetX;

                if(pastZoneTop || pastZoneBottom)
                    viewY = cameraTargetY;

                if(shakeTicksY <= 0 && shakeTicksX <= 0) {
                    snapCamera();
                }
            } else {
                pinnedToZone = false;
            }

            if(!scriptRunning && !scriptActive) {
                boolean skipX = false;
                boolean skipY = false;
                // A pinned view stops both axes from picking new targets this frame.
                if(pinnedToZone) {
                    skipX = true;
                    skipY = true;
                }

                if(currentSceneId != -1) {
                    if(sceneCameraMode == 0 || sceneCameraMode == 3 || sceneCameraMode >= 4 && sceneLocksX) {
                        skipX = true;
                    }

                    if(currentLevel != 4)
                        skipY = true;
                }

                if(currentLevel == 9) {
                    if(currentSceneId != -1 && sceneCameraMode >= 4 && sceneLocksX) {
                        skipX = true;
                        skipY = false;
                    }

                    if(currentSceneId != -1 && sceneCameraMode >= 4 && (!sceneLocksX || terrainFlag)) {
                        skipX = true;
                        skipY = true;
                        terrainFlag = false;
                    }
                }

                if(!skipX) {
                    // Look-ahead: facing left puts the player 160 px into the view, facing right
                    // 80 px in.
                    cameraTargetX = player.facingLeft ? player.posX - 160 : player.posX - 80;
                    prevAirCameraState = airCameraState;
                    airCameraState = 0;
                    if(!player.grounded && Actor.activeActor == null) {
                        // Airborne: 1 when the view already sits on its target and the last state
                        // was not 2, otherwise 2. State 2 later eases with limit 12, and state 1
                        // stops horizontal motion.
                        airCameraState = Math.abs(cameraTargetX - viewX) <= 0 ? prevAirCameraState != 2 ? 1 : 2 : 2;
                    }
                }

                if(!skipY) {
                    deadZoneExit = -1;
                    player.refreshBounds();
                    if(player.bounds[1] <= deadZoneTop) {
                        deadZoneExit = 0;
                    }

                    if(player.posY >= deadZoneTop + 120) {
                        deadZoneExit = 1;
                    }

                    // The vertical target moves only when the player crosses an edge in the
                    // matching direction, or looks that way, is held by activeActor or is armored.
                    // Crossing the top puts deadZoneTop at the player's top, the bottom at 120 px
                    // above its bottom edge, and the view 100 px above deadZoneTop.
                    if((player.velY < 0 || player.isLooking(true) || Actor.activeActor != null || player.armored) && deadZoneExit == 0 || (player.velY > 0 || player.isLooking(false) || Actor.activeActor != null || player.armored) && deadZoneExit == 1) {
                        deadZoneTop = deadZoneExit == 0 ? player.bounds[1] : player.bounds[3] - 120;
                        cameraTargetY = deadZoneTop - 100;
                    }
                }

                cameraMaxStepX = 20;
                // Flag value 1 recenters on the player in one step, except while a scene controls
                // the camera on type-2 stages or stage 9.
                if((flags & 1) != 0 && (currentSceneId == -1 || stageTypes[currentLevel] != 2) && (currentSceneId == -1 || currentLevel != 9)) {
                    cameraTargetX = player.facingLeft ? player.posX - 160 : player.posX - 80;
                    if(cameraTargetX < 0)
                        cameraTargetX = 0;

                    // Type-3 stages other than 9 keep the view at y 0.
                    cameraTargetY = stageTypes[currentLevel] == 3 && currentLevel != 9 ? 0 : player.posY - 220;
                    if(cameraTargetY + 320 > mapPixelHeight)
                        cameraTargetY = mapPixelHeight - 320;

                    if(cameraTargetY < 0)
                        cameraTargetY = 0;

                    int stepY;
                    if(cameraEaseMode == 0) {
                        viewY = cameraTargetY;
                        viewX = cameraTargetX;
                        cameraVelX = 0;
                        stepY = 0;
                    } else {
                        // cameraEaseMode 0 jumps straight to the target with zero velocity. Otherwise
                        // both axes ease with limits 20 and 32.
                        cameraVelX = dampStep(cameraVelX, cameraTargetX - viewX, cameraMaxStepX, 2);
                        stepY = dampStep(cameraVelY, cameraTargetY - viewY, 32, 2);
                    }

                    cameraVelY = stepY;
                    deadZoneTop = cameraTargetY + 100;
                } else {
                    // Skid pan: step 1 pans to the look-ahead point once within 40 px, otherwise
                    // to the player's center, and step 3 returns to the look-ahead point; each
                    // finishes when within 2 px.
                    if(Actor.skidPanning && lives != 1 && currentSceneId == -1) {
                        if(Actor.skidStep == 1) {
                            int lookAheadX = player.facingLeft ? player.posX - 160 : player.posX - 80;
                            if(Math.abs(lookAheadX - viewX) < 40) {
                                if(cameraTargetX != lookAheadX) {
                                    cameraTargetX = lookAheadX;
                                    Actor.skidEase = 0;
                                } else {
                                    Actor.skidStep++;
                                    Actor.skidPanning = false;
                                }
                            } else if(Math.abs(viewX - player.posX + 120) > 2) {
                                cameraTargetX = player.posX - 120;
                                Actor.skidEase = 1;
                            } else {
                                Actor.skidStep++;
                                Actor.skidPanning = false;
                            }
                        } else if(Actor.skidStep == 3) {
                            int lookAheadX = player.facingLeft ? player.posX - 160 : player.posX - 80;
                            if(Math.abs(viewX - lookAheadX) > 2) {
                                cameraTargetX = lookAheadX;
                                Actor.skidEase = 2;
                            } else {
                                Actor.skidStep++;
                                Actor.skidStep = 0;
                                Actor.skidPanning = false;
                            }
                        } else {
                            Actor.skidStep = 0;
                            Actor.skidPanning = false;
                        }
                    }

                    // Horizontal following only while the player moves or one of these cases
                    // holds; otherwise the velocity is zero and the view stays.
                    if(player.velX != 0 || (flags & 4) != 0 || Actor.activeActor != null || player.armored || currentSceneId != -1 || forceFollowX || Actor.skidPanning || player.state == 1 && Actor.delayFrames == 2 && Actor.fruitTimer == 70) {
                        if(Actor.skidPanning && currentSceneId == -1)
                            cameraVelX = dampStep(cameraVelX, cameraTargetX - viewX, skidEaseTable[Actor.skidEase], skidEaseTable[Actor.skidEase + 3]);
                        else if(airCameraState == 2)
                            cameraVelX = dampStep(cameraVelX, cameraTargetX - viewX, 12, 2);
                        else
                            cameraVelX = dampStep(cameraVelX, cameraTargetX - viewX, cameraMaxStepX, 2);
                    } else {
                        cameraVelX = 0;
                    }

                    if(airCameraState == 1 || airCameraState == 0 && prevAirCameraState == 1)
                        cameraVelX = 0;

                    cameraVelY = dampStep(cameraVelY, cameraTargetY - viewY, 32, 2);
                    // Scene mode 1 eases y a second time with limit 40 and step 15, so vertical
                    // scene pans are faster.
                    if(currentSceneId != -1 && sceneCameraMode == 1) {
                        cameraVelY = dampStep(cameraVelY, cameraTargetY - viewY, 40, 15);
                    }

                    // x is not applied while pinned to a zone or while Actor.hasStarted is set.
                    if(!pinnedToZone && !Actor.hasStarted) {
                        viewX += cameraVelX;
                    }

                    viewY += cameraVelY;
                    if(currentSceneId != -1 && sceneCameraMode >= 4) {
                        if(sceneLocksX) {
                            viewX = cameraTargetX;
                        } else {
                            viewY = cameraTargetY;
                        }
                    }
                }
            }

            // Free camera in god mode centers the player on the screen.
            if(Actor.godMode && Actor.freeCamera) {
                viewX = player.posX - 120;
                viewY = player.posY - 160;
            }

            if(scriptActive) {
                // While a script runs, only shake and the map clamp apply, and viewBounds is left
                // unchanged.
                clampCameraToMap();
                return;
            }

            // A focus change or cameraEaseMode 1 forces a clamp. cameraEaseMode then returns to 0, so
            // the next call with flag bit 1 jumps directly.
            if((flags & 1) == 0 || cameraEaseMode == 1 || zoneChanged) {
                snapCamera();
                cameraEaseMode = 0;
            }

            updateViewBounds();
        }
    }

    private static void updateViewBounds() {
        // viewBounds holds the visible rectangle as left, top, right, bottom, and is only refreshed
        // here.
        viewBounds[0] = viewX;
        viewBounds[1] = viewY;
        viewBounds[2] = viewX + 240;
        viewBounds[3] = viewY + 320;
    }

    private static void clampCameraBounds() {
        // Zero or negative limits mean no limit. cameraLimitLeft is the left limit, cameraLimitRight - 240
        // the right, cameraLimitTop the top and cameraLimitBottom - 320 the bottom. The left and top tests take
        // priority.
        if(cameraLimitLeft > 0 && viewX < cameraLimitLeft) {
            viewX = cameraLimitLeft;
        } else if(cameraLimitRight > 0 && viewX > cameraLimitRight - 240) {
            viewX = cameraLimitRight - 240;
        }

        if(cameraLimitTop > 0 && viewY < cameraLimitTop) {
            viewY = cameraLimitTop;
        } else if(cameraLimitBottom > 0 && viewY > cameraLimitBottom - 320) {
            viewY = cameraLimitBottom - 320;
        }
    }

    private static void snapCamera() {
        // Clamps to the camera limits and the map. Then, outside scenes and vertical shake, a
        // player within 80 px of the left limit moving right puts the view at that limit, and
        // within 80 px of the right limit moving left at the right one.
        clampCameraBounds();
        clampCameraToMap();
        if(player.posX - 80 <= cameraLimitLeft && player.velX > 0 && currentSceneId == -1 && shakeTicksY <= 0) {
            viewX = cameraLimitLeft;
        } else if(player.posX + 80 > cameraLimitRight && player.velX < 0 && currentSceneId == -1 && shakeTicksY <= 0) {
            viewX = cameraLimitRight - 240;
        }

    }

    // Applies the pending shake offsets, then keeps the view inside the map.
    private static void clampCameraToMap() {
        if(shakeTicksX > 0) {
            // The shift magnitude shrinks as the count runs down, and its sign flips on odd
            // counts. For example, shakeTicksX 4, 3, 2, 1 gives +2, -2, +1, -1, which sums to zero,
            // so the camera ends where it started.
            int half = shakeTicksX / 2;
            int shift = half + shakeTicksX % 2;
            if((shakeTicksX & 1) != 0)
                shift = -shift;

            viewX += shift;
            shakeTicksX--;
        }

        if(shakeTicksY > 0) {
            // The vertical half-count is capped at 10, so long shakes do not swing the view
            // further. The sign alternates with the parity of shakeTicksY.
            int half = shakeTicksY / 2;
            if(half > 10)
                half = 10;

            int shift = half + shakeTicksX % 2;
            if((shakeTicksY & 1) != 0)
                shift = -shift;

            viewY += shift;
            shakeTicksY--;
        }

        // The map clamp comes after the shake, so a shake never shows space outside the map.
        if(viewX < 0) {
            viewX = 0;
        } else if(viewX > mapPixelWidth - 240) {
            viewX = mapPixelWidth - 240;
        }

        if(viewY < 0) {
            viewY = 0;
        } else if(viewY > mapPixelHeight - 320) {
            viewY = mapPixelHeight - 320;
        }

    }

    // Moves the velocity toward half the remaining distance, limited to +/- limit.
    private static int dampStep(int value, int deficit, int limit, int step) {
        // Example: velocity 10, distance 100, limit 20, step 2 gives 12, since 12 is smaller than
        // half the distance. With distance -6 it gives -3, half the distance, as 8 would
        // overshoot.
        int stepped = deficit < 0 ? value - step : value + step;
        int result = deficit / 2;
        if(Math.abs(stepped) < Math.abs(result)) result = stepped;
        result = result > limit ? limit : result < -limit ? -limit : result;
        return result;
    }

    public static void setFocusTarget(Actor who) {
        zoneChanged = false;
        // Re-focusing the same actor only clears zoneChanged. A new actor sets it, which makes the
        // next camera update re-target and clamp.
        if(cameraZone == who) {
            return;
        } else {
            // A new zone starts with the bars at 160 and opens them to 0: with delay 2 they hold
            // for three frames, then retract 20 px per frame over eight.
            letterboxHeight = 160;
            letterboxTarget = 0;
            letterboxDelay = 2;
            previousZone = cameraZone;
            cameraZone = who;
            zoneChanged = true;
            // Rain shows only in zones whose timer is 4.
            rainActive = cameraZone.timer == 4;
            focusLayer = who.slotIndex;
            pendingCameraFlags = 1;
            who.refreshBounds();
            return;
        }
    }

    private static void restoreBytes() {
        // Pops pairs from byteUndoStack, an offset then a value, writing each value back into
        // cellGrid in reverse order.
        while(lastIndex > 0) {
            int offset = byteUndoStack[lastIndex--];
            cellGrid[offset] = (byte) byteUndoStack[lastIndex--];
        }
    }

    static void startShake(int dur) {
        // A new vertical shake starts only when none is running; a negative duration counts by its
        // size.
        if(shakeTicksY <= 0) shakeTicksY = dur > 0 ? dur : -dur;
    }

    static void startShakeXY(int durX, int durY) {
        // A positive horizontal duration is rounded down to even, e.g. 5 to 4, so the alternating
        // shifts cancel out.
        int evenDurX = durX >> 1 << 1;
        if(shakeTicksX <= 0)
            shakeTicksX = evenDurX > 0 ? evenDurX : -evenDurX;

        if(shakeTicksY <= 0)
            shakeTicksY = durY > 0 ? durY : -durY;

    }

    static void drawMessage(String right, String left) {
        // Draws the bottom strip with both labels.
        drawMessageBox(right, left, false);
    }

    private static void drawMessageBox(String right, String left, boolean skipBox) {
        // Strip at y 296, 24 px tall, with an orange outline and corner sprites; skipBox draws
        // only the labels over what is already there.
        if(!skipBox) {
            setClipArea(0, 240 + 56, 240, 24);
            setColor(0);
            fillRectOrPolygon(0, 240 + 56, 240, 24);
            setColor(0xEF7204);
            drawRect(0, 240 + 56, 240 - 1, 24 - 2);
            spriteSets[33].drawAllParts(graphics, 26, 1, 296, 0, 0, 0);
            spriteSets[33].drawAllParts(graphics, 71, 120, 296, 0, 0, 0);
            spriteSets[33].drawAllParts(graphics, 26, 239, 296, 1, 0, 0);
        }

        textRenderer.currentPalette = 0;
        if(left != null && left != "") {
            textRenderer.drawText(graphics, left, 2, (296 + (24 / 2)) - 4, 4 | 16);
        }

        if(right != null && right != "") {
            textRenderer.drawText(graphics, right, 240 - 2, (296 + (24 / 2)) - 4, 8 | 16);
        }
    }

    private static void drawPopup() {
        directGraphics.setARGBColor(0x88000000);
        // Dims the whole screen, then draws a 100 px box at y 100 with the text for popupMessage.
        overlayColor = 0x88000000;
        setClipArea(0, 0, 240, 320);
        fillRectOrPolygon(0, 0, 240, 320);
        drawPrompt(0, 100, 240, 100);
        spriteSets[33].drawAllParts(graphics, 25, 0, 100, 0, 0, 0);
        spriteSets[33].drawAllParts(graphics, 25, 240, 100, 1, 0, 0);
        spriteSets[33].drawAllParts(graphics, 26, 0, 100, 0, 0, 0);
        spriteSets[33].drawAllParts(graphics, 26, 240, 100, 1, 0, 0);
        textRenderer.currentPalette = 5;
        String str;
        switch(popupMessage) {
        case 0:
        case 1:
        case 2:
        case 3:
            str = getString(0, 87 + popupMessage);
            int levelState = getUpgradeLevel(upgradeRow, upgradeTab);
            // Rows 0..3 show their level: '#' becomes the digit for level + 1, e.g. level 2 gives
            // '3'. Row 1 also appends string 91 + level - upgradeTab.
            if(popupMessage == 1) str = str + " " + getString(0, 91 + levelState - upgradeTab);
            str = str.replace('#', (char) ((levelState + 1) + 48));
            textRenderer.drawWrappedText(graphics, str, 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;

        case 4:
            textRenderer.drawWrappedText(graphics, getString(0, 86), 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;

        case 5:
            textRenderer.drawWrappedText(graphics, getString(0, 95), 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;
        case 6:
            textRenderer.drawWrappedText(graphics, getString(0, 14), 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;
        case 7:
            textRenderer.drawWrappedText(graphics, getString(0, 37), 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;
        }
        drawMessage(getString(0, 16), getString(0, 15));
    }

    private static void runStateInit() throws Exception {
        // Boot sequence stepped by frameCounter: one task every five frames from frame 2 to 37,
        // with the bar measured against 47; other frames before 47 run System.gc, except frame 42
        // which does nothing.
        setClipArea(0, 0, 240, 320);
        setColor(0);
        fillRectOrPolygon(0, 0, 240, 320);

        try {
            if(frameCounter == 1) {
                if(logoImage == null) logoImage = Image.createImage("/logo.png");
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }

        drawImage(logoImage, 120, 160, 3);
        paintProgressBar(frameCounter, 47);
        if(frameCounter == 2) {
            loadFont();
        } else if(frameCounter == 7) {
            loadPlayers();
        } else if(frameCounter == 12) {
            // loadPairSprites leaves resource "/2" open, and loadSprite17 at frame 17 reads block
            // 17 from it and then closes it, so this order is needed.
            loadPairSprites();
        } else if(frameCounter == 17) {
            loadSprite17();
            Dialog.show(GloftSOFD.instance, GloftSOFD.gameCanvas, 240, 320);
            // "GL-Censored" set to true turns censoredMode on; without that property, "BLOOD" set
            // to 0 does.
            String censored = GloftSOFD.instance.getAppProperty("GL-Censored");
            if(censored != null) {
                censored = censored.trim();
                censoredMode = censored.toLowerCase().compareTo("true") == 0;
            } else if((censored = GloftSOFD.instance.getAppProperty("BLOOD")) != null) {
                censored = censored.trim();
                censoredMode = censored.toLowerCase().compareTo("0") == 0;
            }
        } else if(frameCounter == 22) {
            // The save is read before strings load; a positive marker at offset 16 restores stats
            // and upgrades.
            syncSave(false);
            if(readShort(saveData, 16) > 0) restoreProgress();
        } else if(frameCounter == 27) {
            loadStrings(0);
        } else if(frameCounter == 32) {
            loadSinTable();
        } else if(frameCounter == 37) {
            loadPatterns();
        } else if(frameCounter == 42) {
        } else if(frameCounter >= 47) {
            // Boot ends on the sound prompt with sound off until it is answered.
            logoImage = null;
            setScreen(23);
            soundOn = false;
        } else System.gc();
    }

    private static void loadSpriteSet(int palette, boolean background) {
        // Reads one image from resource "/1": model 1 rendered with the given palette for the
        // background, or model 2 with palette 0 for the overlay.
        try {
            openResource("/1");
            if(background) {
                tempSpriteSet = loadModel(1);
                tempSpriteSet.renderFrames(palette, 0, -1, -1);
                backgroundImage = tempSpriteSet.frameImages[palette][0];
            } else {
                tempSpriteSet = loadModel(2);
                tempSpriteSet.renderFrames(0, 0, -1, -1);
                overlayImage = tempSpriteSet.frameImages[0][0];
            }

            // Clearing this slot drops the sprite set's reference. The chosen image stays
            // reachable through backgroundImage or overlayImage.
            tempSpriteSet.frameImages[0][0] = null;
            tempSpriteSet = null;
            closeResource();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void runSoundPrompt() {
        // Asks about sound: mask 131072 keeps it off, mask 262144 turns it on and starts track 0.
        setClipArea(0, 0, 240, 320);
        setColor(0);
        fillRectOrPolygon(0, 0, 240, 320);
        textRenderer.drawText(graphics, getString(0, 22), 240 / 2, 320 / 2, 1 | 2);
        drawMessage(getString(0, 16), getString(0, 15));
        if(isKeyPressed(131072)) {
            soundOn = false;
            setScreen(18);
        } else if(isKeyPressed(262144)) {
            soundOn = true;
            setScreen(18);
            playTrackOnce(0);
        }
    }



    private static void startNewGame() {
        // Starts a new game: stage 0 in world 11, then the intro text screen, with saveData
        // cleared, stats reset, written and synced, and the progress flags cleared.
        selectedStage = 0;
        mapSection = 11;
        currentLevel = 0;
        unlockedStages = 0;
        setScreen(20);
        for (int i = 0; i < saveData.length; i++) {
            writeByte(saveData, i, 0);
        }
        // The fields are written after resetPlayerStats runs, so the saved values are the ones
        // in place after it. Each short takes two bytes, at offsets 64 to 75.
        resetPlayerStats();
        // Offset 36 is speedLevel[0], so tab 0 starts at speed 1, the offset getUpgradeLevel takes
        // off.
        writeShort(saveData, 36, (short) 1);
        writeShort(saveData, 64, (short) playerMaxHealth);
        writeShort(saveData, 66, (short) playerHealth);
        writeShort(saveData, 68, (short) healthPieces);
        writeShort(saveData, 70, (short) playerMaxMagic);
        writeShort(saveData, 72, (short) playerMagic);
        writeShort(saveData, 74, (short) magicPieces);

        // The fresh image is written to the store, then read back into live state by restoreState.
        syncSave(true);
        restoreState();
        Actor.upgradeMessageShown = false;
        Actor.secondProgressFlag = false;
        Actor.thirdProgressFlag = false;
    }

    private static void runRetryScreen() {
        // Game over screen over the scene: mask 131072 gives up, saves and goes to the map without
        // advancing, and mask 262144 restarts the stage from the save.
        paintScene();
        setClipArea(0, 0, 240, 320);

        drawPanel(7, 20, 226, 265);
        textRenderer.currentPalette = 2;
        if (currentScreen == 12) {
            spriteSets[37].drawFrameTransformed(graphics, 2, 0, 120, 140, 0, 0, 0);
        }
        textRenderer.currentPalette = 0;
        textRenderer.drawWrappedText(graphics, getString(0, 27), 120, 192, 3, 230, 0, -1);
        drawMessage(getString(0, 16), getString(0, 15));
        if (isKeyPressed(131072)) {
            unloadAll();
            syncSave(true);
            updateStageProgress(false);
            setScreen(19);
            return;
        } else if (isKeyPressed(262144)) {
            playTrackOnce(14);
            restartFromSave();
        }
    }

    private static void runHelpScreen() {
        // Four help pages cycled with the next mask or left, wrapping both ways; mask 131072
        // returns to the screen help came from and resets the cursor.
        setClipArea(0, 0, 240, 320);
        drawPanel(0, 0, 240, 320);
        spriteSets[33].drawFrameTransformed(graphics, 8, frameCounter % 8, 120, 170, 0, 0, 0);
        textRenderer.currentPalette = 1;
        textRenderer.drawText(graphics, getString(0, 7), 120, 25, 17);
        textRenderer.currentPalette = 0;
        if (menuCursor == 0) {
            textRenderer.drawWrappedText(graphics, getString(0, 31 + menuCursor), 120, 165, 3, 230, 0, -1);
        } else {
            textRenderer.drawWrappedText(graphics, getString(0, 31 + menuCursor), 120, 160, 3, 230, 0, -1);
        }
        drawMessage(getString(0, 18), getString(0, 17));
        textRenderer.drawWrappedText(graphics, (menuCursor + 1) + "/" + 4, 120, 304, 17, 230, 0, -1);
        if (isKeyPressed(270400)) {
            menuCursor = (menuCursor + 1) % 4;
            playTrackOnce(14);
        }
        if (isKeyPressed(131072)) {
            setScreen(previousScreen);
            menuCursor = 0;
        }
        if (isKeyPressed(Actor.KEY_LEFT)) {
            menuCursor = (menuCursor - 1 + 4) % 4;
            playTrackOnce(14);
        }
    }

    private static void runConfirmScreen() {
        // Confirm key continues to the dialog screen when Dialog.isAnswered() is true, otherwise
        // back to the main menu.
        setClipArea(0, 0, 240, 320);
        setColor(0);
        fillRectOrPolygon(0, 0, 240, 320);
        textRenderer.drawWrappedText(graphics, getString(0, 36), 120, 160, 3, 230, 0, -1);
        drawMessage("", getString(0, 17));
        if (isKeyPressed(327712)) {
            playTrackOnce(14);
            if (Dialog.isAnswered()) {
                setScreen(7);
                Dialog.open("", 0);
                return;
            }
            setScreen(2);
        }
    }

    private static void runDialogScreen() {
        // Maps the pressed key to an answer code for Dialog.choose, 0 when no key; a true result
        // sends the screen back to the main menu unless the confirm key caused it.
        Dialog.paint(graphics);
        int answer = 0;
        boolean nextQuestion;
        if (isKeyPressed(Actor.KEY_UP)) {
            answer = 21;
            nextQuestion = false;
            dialogSelectPressed = false;
        } else if (isKeyPressed(Actor.KEY_DOWN)) {
            answer = 32;
            nextQuestion = false;
            dialogSelectPressed = false;
        } else if (isKeyPressed(Actor.KEY_LEFT)) {
            answer = 23;
            nextQuestion = false;
            dialogSelectPressed = false;
        } else if (isKeyPressed(Actor.KEY_RIGHT)) {
            answer = 24;
            nextQuestion = false;
            dialogSelectPressed = false;
        } else if (isKeyPressed(131072)) {
            answer = 26;
            nextQuestion = false;
            dialogSelectPressed = false;
        } else if (isKeyPressed(327712)) {
            answer = 25;
            nextQuestion = true;
            dialogSelectPressed = true;
        }
        nextQuestion = Dialog.choose(answer);
        // Only the key that sets dialogSelectPressed prevents the return to screen 2. With no key pressed,
        // answer is 0 and dialogSelectPressed keeps its value from the frame before.
        if (nextQuestion && !dialogSelectPressed) {
            setScreen(2);
        }
    }

    public static int cycleFrame(int counter, int kind) {
        // Kind 1 repeats every 14 ticks: frame 0 for ten, then 1..4 one tick each. Kind 0 repeats
        // every 5: frame 0 for two ticks, 1 for one, 2 for two. Kind 2 shows four frames for five
        // ticks each. Other kinds return 0.
        if (kind == 1) {
            int n = counter % 14;
            if (n <= 9) {
                return 0;
            } else if (n <= 10) {
                return 1;
            } else if (n <= 11) {
                return 2;
            } else if (n <= 12) {
                return 3;
            } else {
                return 4;
            }

        }
        if (kind == 0) {
            int n = counter % 5;
            if (n <= 1) {
                return 0;
            } else if (n <= 2) {
                return 1;
            } else {
                return 2;
            }

        }
        if (kind == 2) {
            int n = counter % 20;
            if (n <= 4) {
                return 0;
            } else if (n > 4 && n < 10) {
                return 1;
            } else if (n >= 10 && n < 15) {
                return 2;
            } else if (n >= 15 && n < 20) {
                return 3;
            }

        }
        return 0;
    }

    private static int getUpgradeLevel(int row, int tab) {
        int level = 0;
        switch (row) {
            case 0:
                level = Actor.attackLevel[tab];
                break;
            case 1:
                // For speedLevel entry 0 the stored value runs one higher than the other entries,
                // and canUpgrade allows it up to 4. Subtracting 1 brings it onto the same 0..2
                // range the cost table uses.
                level = Actor.speedLevel[tab];
                if (tab == 0) {
                    level--;
                }
                break;
            case 2:
                level = Actor.guardLevel[tab];
                break;
            case 3:
                level = Actor.spellLevel[tab];
                break;
        }
        return level;
    }

    private static boolean canUpgrade(int row, int tab) {
        // Caps: attack, guard and speed stop at 3, speed at 4 on tab 0, spell at 2; a row below
        // its cap can still be bought.
        switch (row) {
            case 0:
                if (Actor.attackLevel[tab] < 3) {
                    return true;
                }
                return false;
            case 1:
                if (tab == 0) {
                    if (Actor.speedLevel[tab] < 4) {
                        return true;
                    }
                    return false;
                } else if (Actor.speedLevel[tab] < 3) {
                    return true;
                }
                return false;
            case 2:
                if (Actor.guardLevel[tab] < 3) {
                    return true;
                }
                return false;
            case 3:
                if (Actor.spellLevel[tab] < 2) {
                    return true;
                }
                return false;
        }
        return false;
    }

    private static void bumpLevel(int row) {
        // Raises the level of row on upgradeTab, not on Actor.selectedTab.
        int[] levels = null;
        switch (row) {
            case 0:
                levels = Actor.attackLevel;
                break;
            case 1:
                levels = Actor.speedLevel;
                break;
            case 2:
                levels = Actor.guardLevel;
                break;
            case 3:
                levels = Actor.spellLevel;
                break;
        }
        if (levels != null) {
            levels[upgradeTab] = levels[upgradeTab] + 1;
        }
    }

    private static void drawUpgradeBackground(int tab) {
        // Upgrade backdrop: the scene is drawn under it unless coming from a stage clear, then a
        // dark panel, the tab's header sprite and side lines.
        if (!upgradeThenStart) {
            paintScene();
        }
        directGraphics.setARGBColor(0xDD000000);
        fillRectOrPolygon(10, 24, 221, 252);
        if (Actor.bonus8) {
            spriteSets[33].drawFrameTransformed(graphics, 0, cycleFrame(menuTick, 0), 120, 160, 0, 0, 0);
        } else {
            spriteSets[33].drawAllParts(graphics, 28, 120, 160, 0, 0, 0);
        }
        if (tab == 0) {
            spriteSets[33].drawAllParts(graphics, 22, 91, 47, 0, 0, 0);
        } else {
            spriteSets[33].drawAllParts(graphics, 23, 91, 47, 0, 0, 0);
        }
        setColor(0xEF7204);
        drawLine(10, 50, 10, 254);
        drawLine(230, 50, 230, 254);
    }

    private static void drawUpgradeMenu() {
        drawUpgradeBackground(upgradeTab);
        for (int i = 0; i < 4; i++) {
            // Row 3 is shown only with bonus10.
            if (Actor.bonus10 || i != 3) {
                boolean upgradable = canUpgrade(i, upgradeTab);
                int level = getUpgradeLevel(i, upgradeTab);
                // A maxed row's level equals its cap, so costIndex points one past its own
                // slots. Stepping back one reads its last cost instead of the next row's first
                // cost.
                int costIndex = upgradeTab * 12 + i * 3 + level;
                // A maxed-out row shows the cost of its last level
                drawUpgradeRow(getString(0, 80 + i), getUpgradeLevel(i, upgradeTab), upgradePaid[i + upgradeTab * 4],
                        upgradeCosts[upgradable ? costIndex : -1 + costIndex], 39, 104 + 32 * i, 160,
                        upgradeTrackColors, barColorsBottom);
                // The selected row gets animated markers on both sides.
                if (upgradeRow == i) {
                    spriteSets[33].drawFrameTransformed(graphics, 1, cycleFrame(frameCounter, 1), 25, 108 + i * 32 + 3, 0, 0, 0);
                    spriteSets[33].drawFrameTransformed(graphics, 1, cycleFrame(frameCounter, 1), 215, 108 + i * 32 + 3, 1, 0, 0);
                }
            }
        }

        // Money is shown right-aligned at x 170 next to a coin sprite.
        spriteSets[31].drawFrameTransformed(graphics, 9, 0, 195, 232, 0, 0, 0);
        drawNumber(money, 170, 222, false);
        textRenderer.currentPalette = 5;
        // The hint blinks, shown six of every nine ticks, and hides while the popup is open.
        if (menuTick % 9 <= 5) {
            if (!upgradePopupOpen) {
                textRenderer.drawWrappedText(graphics, getString(0, 85), 120, 252, 3, 230, 0, -1);
            }
        }
        menuTick++;
        String left = "";
        String right = "";
        if (upgradePopupOpen) {
            drawPopup();
            left = "";
            right = getString(0, 17);
        } else {
            left = getString(0, 18);
            right = "";
        }
        drawMessage(left, right);
    }

    private static void drawUpgradeRow(String label, int level, int spent, int nextCost, int x, int y, int w, int[] palTop, int[] palBot) {
        textRenderer.currentPalette = 5;
        // Shows "label word level", with level counted from 1.
        textRenderer.drawText(graphics, label + " " + getString(0, 84) + " " + (level + 1), x - 1 - 27, y - 14, 0x0014);
        // Cost is right-aligned at the bar's right edge, a separator sits 6 px to its left, and
        // the paid amount is right-aligned left of that.
        int costWidth = drawNumber(nextCost, x + w, y - 12, false);
        costWidth += 6;
        spriteSets[33].drawAllParts(graphics, 24, x + w - costWidth, y - 12, 0, 0, 0);
        drawNumber(spent, x + w - costWidth, y - 12, false);
        // Fill width is w * spent / nextCost: 250 paid of 1000 on a 160 px bar fills 40 px.
        drawBar(x, y, w, w * spent / nextCost, palTop, palBot);
    }

    static boolean hasAffordableUpgrade() {
        // Checks the tab in Actor.selectedTab, not upgradeTab; drawHints uses the result to pulse
        // a ring.
        for (int i = 0; i < 4; i++) {
            if (canUpgrade(i, Actor.selectedTab)) {
                int level = getUpgradeLevel(i, Actor.selectedTab);
                int cost = upgradeCosts[Actor.selectedTab * 12 + i * 3 + level];
                // Only the unpaid part of the cost counts, since upgradePaid holds credits already
                // put toward the level.
                if (money >= cost - upgradePaid[Actor.selectedTab * 4 + i]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateUpgradeMenu() {
        // On the upgradeThenStart path drawUpgradeBackground skips paintScene, so the screen is
        // cleared to black first.
        if (upgradeThenStart) {
            graphics.setColor(0);
            fillRectOrPolygon(0, 0, 240, 320);
        }

        drawUpgradeMenu();
        if (!upgradePopupOpen) {
            // With bonus8, left or right swaps between the two tabs.
            if (Actor.bonus8 && isKeyPressed(Actor.KEY_LEFT | Actor.KEY_RIGHT)) {
                upgradeTab = (upgradeTab == 0) ? 1 : 0;
            }
            if (isKeyPressed(Actor.KEY_UP)) {
                // Up and down wrap over rows 0..3, or 0..2 without bonus10.
                upgradeRow--;
                if (upgradeRow < 0) {
                    upgradeRow = 3;
                    if (!Actor.bonus10) {
                        upgradeRow--;
                    }
                }
            } else if (isKeyPressed(Actor.KEY_DOWN)) {
                upgradeRow++;
                if (upgradeRow > (Actor.bonus10 ? 3 : 2)) {
                    upgradeRow = 0;
                }
            }
        }

        // Credits move while fire is held, and never while the popup (upgradePopupOpen) is open. Every
        // other frame resets payRate, so each new transfer starts at 0 credits per frame.
        if (!isKeyHeld(Actor.KEY_FIRE) && (!Actor.godMode || !isKeyHeld(Actor.KEY_FIRE)) || upgradePopupOpen) {
            payRate = 0;
        } else {
            // Holding fire on a capped row opens popup 5 instead of paying.
            if (!canUpgrade(upgradeRow, upgradeTab)) {
                upgradePopupOpen = true;
                popupMessage = 5;
                clearKeys();
                return;
            }
            if (money > 0) {
                boolean leveled = false;
                // upgradeCosts holds three costs per row and twelve per tab: the index is tab*12 +
                // row*3 + level. For example, tab 1, row 2, level 1 gives 12+6+1=19. canUpgrade
                // keeps the level below 3, so the index stays inside the row's slots.
                int costIndex = getUpgradeLevel(upgradeRow, upgradeTab) + upgradeTab * 12 + upgradeRow * 3;
                // While held, pay the whole remaining cost at once if it is affordable
                if (Actor.godMode && isKeyHeld(Actor.KEY_FIRE) && upgradePaid[upgradeTab * 4 + upgradeRow] + money >= upgradeCosts[costIndex]) {
                    payRate = upgradeCosts[costIndex] - upgradePaid[upgradeTab * 4 + upgradeRow];
                    bumpLevel(upgradeRow);
                    upgradePopupOpen = true;
                    popupMessage = upgradeRow;
                    money -= payRate;
                    upgradePaid[upgradeTab * 4 + upgradeRow] = (canUpgrade(upgradeRow, upgradeTab)) ? 0 : upgradeCosts[costIndex];
                    return;
                }
                // Otherwise transfer credits gradually, speeding up over time
                if (menuTick % 5 == 0) {
                    // payRate is the per-frame transfer amount and is not reset while the key
                    // stays down. It grows by one every fifth menuTick tick, so the longer the hold,
                    // the faster credits drain. After about 20 frames held, roughly 4 credits move
                    // per frame.
                    payRate++;
                }
                // This clamps to the credits left, so the balance reaches exactly 0 and never goes
                // negative. It then opens the popup with popupMessage 4.
                if (money - payRate <= 0) {
                    payRate = money;
                    upgradePopupOpen = true;
                    popupMessage = 4;
                }
                // This clamps to the cost still owed, so upgradePaid never passes upgradeCosts for the
                // level being bought. popupMessage records the row index that leveled up.
                if (upgradePaid[upgradeTab * 4 + upgradeRow] + payRate >= upgradeCosts[costIndex]) {
                    payRate = upgradeCosts[costIndex] - upgradePaid[upgradeTab * 4 + upgradeRow];
                    bumpLevel(upgradeRow);
                    leveled = true;
                    upgradePopupOpen = true;
                    popupMessage = upgradeRow;
                }
                money -= payRate;
                upgradePaid[upgradeTab * 4 + upgradeRow] += payRate;
                // The same rule as the instant path. A row that just reached its cap keeps
                // upgradePaid equal to the cost it paid, so its bar stays full. Any other level-up
                // starts the next level's progress at 0.
                if (leveled && canUpgrade(upgradeRow, upgradeTab)) {
                    upgradePaid[upgradeTab * 4 + upgradeRow] = 0;
                }
                spriteSets[17].currentPalette = 2;
                setClipRegion(0, 0, 240, 320);
                spriteSets[17].drawFrameTransformed(graphics, 26, menuTick % 7, 25, 108 + upgradeRow * 32, 0, 0, 0);
                spriteSets[17].drawFrameTransformed(graphics, 26, menuTick % 7, 215, 108 + upgradeRow * 32, 0, 0, 0);
            } else {
                payRate = 0;
                upgradePopupOpen = true;
                popupMessage = 4;
                clearKeys();
            }
        }

        // The confirm key closes any open popup and drops the keys.
        if (isKeyPressed(327712) && upgradePopupOpen) {
            upgradePopupOpen = false;
            clearKeys();
        }
        // Back leaves the screen: after a stage clear it finishes the stage and goes to the map,
        // otherwise back to play with the shown tab made current.
        if (isKeyPressed(131072) && !upgradePopupOpen) {
            if (upgradeThenStart) {
                finishStage(true);
                upgradeThenStart = false;
                return;
            }
            setScreen(8);
            // The tab being shown becomes Actor.selectedTab, which hasAffordableUpgrade later
            // reads.
            Actor.selectedTab = upgradeTab;
            Actor.showIcon(Actor.selectedTab);
            upgradePopupOpen = false;
            clearKeys();
        }
    }

    private static boolean selectFirstAvailable() {
        // Finds the first tab with a row below its cap, checking tab 0 then 1, rows 0..3, and
        // stores it in upgradeTab; true when one exists.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                if (canUpgrade(j, i)) {
                    upgradeTab = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * rightX is the x of the right-hand corners, which are drawn mirrored.
     */
    private static void drawFrame(int x, int y, int w, int h, int rightX) {
        setClipArea(0, 0, 240, 320);
        directGraphics.setARGBColor(0xDD000000);
        fillRectOrPolygon(x, y, w, h);
        setColor(0xEF7204);
        drawRect(x - 1, y - 1, w + 1, h + 1);
        spriteSets[33].drawAllParts(graphics, 26, x, y, 0, 0, 0);
        spriteSets[33].drawAllParts(graphics, 26, rightX, y, 1, 0, 0);
        spriteSets[33].drawAllParts(graphics, 26, x, y + h - 3, 0, 0, 0);
        spriteSets[33].drawAllParts(graphics, 26, rightX, y + h - 3, 1, 0, 0);
        spriteSets[33].drawAllParts(graphics, 25, x, y + 2, 0, 0, 0);
        spriteSets[33].drawAllParts(graphics, 25, w + x, y + h - 3, 3, 0, 0);
    }

    private static void runPauseMenu() {
        // Pause menu over the scene: menu row 1, a confirmation popup 6 when one is open, and
        // cursor movement only without it.
        paintScene();
        drawFrame(53, 80, 134, 157, 187);
        drawMenu(1, 120, 110);
        if (menuConfirmOpen) {
            popupMessage = 6;
            drawPopup();
        }
        handleMenuAction(1);
        if (!menuConfirmOpen) {
            moveMenuCursor(menuLabels[1].length, false);
        }
    }

    private static void drawBar(int x0, int y0, int w, int fill, int[] topPal, int[] bottomPal) {
        // Draws a seven-pixel bar: black base, a border in one colour, full-width track stripes,
        // then fill stripes fill - 2 wide when fill exceeds 2.
        int h = 7;
        setColor(0);
        fillRectOrPolygon(x0, y0 + 1, w + 1, h + 2);
        setColor(0x95750D);
        drawLine(x0, y0, x0 + w, y0);
        drawLine(x0 - 1, y0 + 1, x0 - 1, y0 + 7 + 1);
        drawLine(x0 + w + 1, y0 + 1, x0 + w + 1, y0 + 7 + 1);
        drawLine(x0, y0 + 7 + 2, x0 + w, y0 + 7 + 2);
        drawStripes(x0 + 1, y0 + 2, w - 2, topPal);
        if (fill > 2) {
            drawStripes(x0 + 1, y0 + 2, fill - 2, bottomPal);
        }
    }

    private static void drawStripes(int x, int y, int w, int[] pal) {
        // One horizontal line per palette entry, so a six-colour palette gives six rows starting
        // at y.
        for (int i = 0; i < pal.length; i++) {
            setColor(pal[i]);
            drawLine(x, y + i, x + w, y + i);
        }
    }

    private static void finishStage(boolean toMap) {
        // Ends the stage: clears pair state and collected items, raises unlockedStages, saves
        // through Actor.saveProgress and syncSave, and unloads everything. To the map it shows the
        // next stage; otherwise it loads stage 16.
        Actor.pairStarted = false;
        writeByte(saveData, 772, Actor.pairStarted ? 1 : 0);
        // unlockedStages only ever rises, to at least one past the current stage.
        if (unlockedStages < currentLevel + 1) {
            unlockedStages = currentLevel + 1;
        }
        byte[] collected = Actor.collected;
        collected[0] = collected[1] = collected[2] = 0;
        stageCleared = true;
        Actor.saveProgress();
        syncSave(true);
        unloadAll();
        if (toMap) {
            updateStageProgress(true);
        }
        if (!toMap) {
            currentLevel = 16;
        }
        setScreen(toMap ? 19 : 9);
    }

    private static void paintActors() {
        // Builds the paint list from visible actors and draws it by priority; kind-41 actors
        // update trigger box visibility instead of drawing.
        setClipRegion(0, 0, 240, 320);
        paintCount = 0;
        overlayActive = false;
        for (int i = 0; i < actorsUsed; i++) {
            // Actors with 0x400 are skipped; removeActor sets it on 0x2000 actors instead of
            // removing them.
            if (actors[i] != null && (actors[i].flags & 0x400) == 0) {
                Actor a = actors[i];
                if (a.isInView()) {
                    if (a.kind == 41) {
                        // triggerBoxShown is indexed by slotIndex. It is 1 while such an actor is near
                        // and 0 otherwise. Flag 0x1000 on it spreads to the player and
                        // companion.
                        triggerBoxShown[a.slotIndex] = 1;
                        if ((a.flags & 0x1000) != 0) {
                            player.flags |= 0x1000;
                            companion.flags |= 0x1000;
                            overlayActive = true;
                        }
                    }
                    // These kinds and flag 0x8000, the insertSorted membership mark, are kept off
                    // the paint list.
                    if (a.kind != 22 && a.kind != 49 && a.kind != 20 && (a.flags & 0x8000) == 0
                            && a.kind != 40 && a.kind != 23 && a.kind != 59) {
                        addToPaintList(a);
                    }
                } else if (a.kind == 41) {
                    triggerBoxShown[a.slotIndex] = 0;
                } else if (a.grounded) {
                    // Grounded actors out of view still get updateGrounded.
                    a.updateGrounded();
                }
            }
        }
        // The player and companion lose 0x1000 only when no near kind-41 actor set it this
        // frame and bossFlag is off.
        if (!overlayActive && !bossFlag) {
            player.flags &= ~0x1000;
            if (companion != null) {
                companion.flags &= ~0x1000;
            }
        }
        // Cine actors are painted only while a script runs, unless flag 0x80 hides them.
        if (hasRunnableScript()) {
            for (int i = 0; i < cineCount; i++) {
                if (cineActors[i] != null && (cineActors[i].flags & 0x80) == 0) {
                    Actor a = cineActors[i];
                    addToPaintList(a);
                }
            }
        }
        if ((player.flags & 0x80) == 0) {
            addToPaintList(player);
        }
        // On type-3 stages the pair actors are painted too; they are not in actors.
        if (3 == stageTypes[currentLevel]) {
            if (pairFirst != null && (pairFirst.flags & 0x80) == 0) {
                addToPaintList(pairFirst);
            }
            if (pairSecond != null && (pairSecond.flags & 0x80) == 0) {
                addToPaintList(pairSecond);
            }
        }
        // Actors with 0x1000 are skipped here and drawn by paintScene's second pass, above the
        // effects.
        for (int i = 0; i < paintCount; i++) {
            Actor a = paintList[i];
            if (a != null && (a.flags & 0x1000) == 0 && a.kind != 41) {
                a.drawAndAnimate();
            }
        }
    }

    // Inserts the actor into the paint list, kept sorted by priority
    private static void addToPaintList(Actor a) {
        int i = 0;
        // Uses <=, so an actor goes after existing ones of equal priority and draw order among
        // equals follows insertion order.
        while ((i < paintCount) && (paintList[i]).priority <= a.priority) {
            i++;
        }
        if (paintCount >= maxPaint) {
            for (int j = 0; j < maxPaint; j++) {
                System.out.println("paint out of bound: " + paintList[j].kind);
            }
        }
        for (int j = paintCount; j > i; j--) {
            paintList[j] = paintList[j - 1];
        }
        paintList[i] = a;
        paintCount++;
    }

    private static void addToUpdateList(Actor a) {
        // Appends without sorting; updates run in list order.
        if (updateCount >= maxUpdate) {
            for (int i = 0; i < maxUpdate; i++) {
                System.out.println("update out of bound: " + updateList[i].kind);
            }
        }
        updateList[updateCount++] = a;
    }

    private static boolean shouldUpdate(Actor a) {
        // Decides whether an actor updates this frame: forced flags, the player, its attachment
        // and the companion first, then the camera zone, then a per-kind distance threshold.
        int rangeLimit = 2;
        // The checks run in order: flag 0x20 hides even an actor that has 0x10, and the player,
        // its attachment and companion are always drawn. Outside the checks before it, an actor is
        // drawn only when viewDistance is below the threshold for its kind, which defaults to 2.
        if ((a.flags & 0x20) != 0) {
            return false;
        }
        if ((a.flags & 0x10) != 0) {
            return true;
        }
        if (a == player || a == player.attachment) {
            return true;
        }
        if (a == companion) {
            return true;
        }
        // Outside the camera zone only kind 2 with flag nibble 3 or 13 and kind 39 in action 58
        // update.
        if (cameraZone != null && a.bounds != null && !Actor.overlapsExclusive(cameraZone.bounds, a.bounds)) {
            if (a.kind == 2) {
                return a.getFlagNibble() == 3 || a.getFlagNibble() == 13;
            }
            if (a.kind == 39) {
                return a.action == 58;
            }
            return false;
        }
        if (cameraZone == null && a.kind == 22) {
            return true;
        }
        if (a.kind == 81) {
            if (a.state == 101) {
                return true;
            }
            // Kind 81 also updates while its attack box value at phase - 1 lies in 1..7.
            if (a.attackBox != null && a.attackBox[a.phase - 1] > 0 && a.attackBox[a.phase - 1] <= 7) {
                return true;
            }
        }
        // Per-kind threshold compared against viewDistance
        if (a.kind == 40 || a.kind == 49) {
            rangeLimit = 7;
            if (a.kind == 49 && Actor.overlaps(a.bounds, player.bounds)) {
                return true;
            }
        } else if (a.kind == 33) {
            rangeLimit = 4;
        } else if (a.kind == 41) {
            rangeLimit = 3;
        } else if (a.kind == 42) {
            rangeLimit = 14;
        } else if (a.kind == 78) {
            rangeLimit = 14;
        } else if (a.kind == 72) {
            rangeLimit = 6;
        } else if (a.kind == 74) {
            rangeLimit = 3;
        } else if (a.kind == 45) {
            rangeLimit = 4;
        } else if (a.owner != null || a.anchorB != null) {
            rangeLimit = 6;
        } else if (a.kind == 14) {
            rangeLimit = 4;
        } else if (a.kind == 10) {
            rangeLimit = 4;
        } else if (a.kind == 89 || a.kind == 50 || a.kind == 95 || a.kind == 79) {
            rangeLimit = 3;
        }
        return a.viewDistance < rangeLimit;
    }

    public static void updateZones() {
        // Lets each kind-22 actor other than the current zone test whether it becomes the zone.
        for (int i = 0; i < actorsUsed; i++) {
            Actor a = actors[i];
            if (a != null && a.kind == 22 && cameraZone != a) {
                a.updateZone();
                // This stops at once when an update sets zoneChanged, so the remaining kind-22
                // actors wait until the next call.
                if (zoneChanged) {
                    return;
                }
            }
        }
    }



   private static void updateActors() 
   {
      // The player updates first; when it is in state 0 with action 11, nothing else updates this
      // frame.
      player.update();
      if(player.state != 0 || player.action != 11)
      {
         if(Actor.activeActor != null && Actor.activeActor.kind == 33 && player.riding)
         {
            // A kind-33 actor the player rides on has its vertical speed cleared before updates.
            Actor.activeActor.velY = 0;
         }
 
         int i;
         Actor actor;
         // The cleanup pass runs only on frames where zoneChanged is set, and the flag is cleared
         // once the pass finishes.
         if(zoneChanged)
         {
            // Cleanup after a zone change: links kind-74 actors to their ids, activates blocking
            // actors in the new zone and deactivates those in the old, deactivates hostile ones,
            // and removes uid -1 actors of most kinds.
            for(i = 0; i < actorsUsed; ++i)
            {
               if((actor = actors[i]) != null)
               {
                  if(actor.kind == 74)
                  {
                     if(actor.linkedActor == null && actor.linkId != -1)
                     {
                        // linkId is resolved only once; the found actor is kept in linkedActor.
                        actor.linkedActor = findActorById(actor.linkId);
                     }

                     if(actor.linkedActor != null)
                     {
                        if(actor.linkedActor == cameraZone)
                        {
                           // These lines set one bit
                           // and clear the other, so bits 16 and 32 are never both set by this
                           // code.
                           actor.flags |= 16;
                           actor.flags &= ~32;
                           actor.setFrame(0);
                        }
                        else
                        {
                           actor.flags &= ~16;
                           actor.flags |= 32;
                        }
                     }
                  }

                  if(actor.isBlocking())
                  {
                     if(cameraZone != null && Actor.overlaps(actor.bounds, cameraZone.bounds))
                     {
                        actor.flags &= ~1024;
                        if(actor.kind == 5)
                        {
                           actor.returnToIdle();
                        }
                     }
                     else if(previousZone != null && Actor.overlaps(actor.bounds, previousZone.bounds))
                     {
                        actor.setActive(false);
                     }

                     // This re-reads the slot instead of using actor, so a slot emptied by the
                     // calls above is not touched.
                     if(actors[i] != null)
                     {
                        actors[i].resetTarget(null);
                     }
                  }
                  else if(actor.isHostile())
                  {
                     if((actors[i].kind != 11 || actors[i].getFlagNibble() != 1) && actor.state != 0)
                     {
                        actor.setActive(false);
                     }
                  }
                  else if(bossActor == actor)
                  {
                     actor.update();
                  }
                  else if(actor != null && actor.uid == -1 && actor.kind != 8 && actor.kind != 84 && actor.kind != 85 && actor.kind != -103 && (actor.kind != 39 || actor.action != 29))
                  {
                     if(actor.kind == 73)
                     {
                        removeSorted(actor);
                     }

                     removeActor(actor);
                  }
               }
            }

            zoneChanged = false;
         }

         // grounded is cleared before updates, so the check below sees only what updates earlier
         // in this frame set.
         for(i = 0; i < actorsUsed; ++i)
         {
            if((actor = actors[i]) != null)
            {
               actor.grounded = false;
            }
         }

         updateCount = 0;

         // Kind 0 is skipped because the player has updated; kind 23 updates right here, before
         // the list.
         for(i = 0; i < actorsUsed; ++i)
         {
            if((actor = actors[i]) != null && actor.kind != 0 && shouldUpdate(actor))
            {
               if(actor.kind == 23)
               {
                  actor.update();
               }
               else
               {
                  addToUpdateList(actor);
               }
            }
         }

         for(i = 0; i < updateCount; ++i)
         {
            // The three danger sprites are skipped here because the stage-type-2 branch updates
            // them itself. Kind 22 is skipped once an update in this loop has set zoneChanged
            // again.
            if((actor = updateList[i]) != null && Actor.hazards[0] != actor && Actor.hazards[1] != actor && Actor.hazards[2] != actor && (!zoneChanged || actor.kind != 22))
            {
               actor.update();
               // An actor's partner updates with it unless it is already grounded this frame.
               if(actor != null && actor.partner != null && !actor.partner.grounded)
               {
                  actor.partner.update();
               }
            }
         }

         if(3 == stageTypes[currentLevel] && pairFirst != null && pairSecond != null)
         {
            // Type-3 pair actors update after all others.
            pairFirst.update();
            pairSecond.update();
         }
         else if(2 == stageTypes[currentLevel] && !phaseActive)
         {
            // Every frame starts from offsetH -768 and no used slots, and checkPlayerOn may
            // change both. The result is clamped to at most 0.
            Actor.offsetH = -768;
            Actor.hazardsTouched = 0;

            for(i = 0; i < 3; ++i)
            {
               if(Actor.hazards[i] != null)
               {
                  Actor.hazards[i].checkPlayerOn();
               }
            }

            if(Actor.offsetH >= 0)
            {
               Actor.offsetH = 0;
            }

            if(Actor.hazardsTouched == 0)
            {
               if(Actor.isDangerAbove())
               {
                  if(Actor.offsetH <= -1152)
                  {
                     Actor.offsetH = -1152;
                     Actor.slideStep = 0;
                  }
                  else
                  {
                     if(Actor.slideStep == 0)
                     {
                        ++Actor.slideStep;
                     }

                     // Example: offsetH -768 with slideStep 1 gives -960; a value at -1152 or
                     // below is pinned there and slideStep goes back to 0.
                     Actor.offsetH = Actor.offsetH + -192 * Actor.slideStep;
                  }
               }
               else if(Actor.offsetH != 0)
               {
                  // Without danger above, any non-zero offsetH returns to -768.
                  Actor.offsetH = -768;
               }
            }

            for(i = 0; i < 3; ++i)
            {
               if(Actor.hazards[i] != null)
               {
                  Actor.hazards[i].update();
               }
            }
         }

         // Frames are counted only while eventPending is set and eventMode is not -1. The pending
         // event is cleared once the count reaches eventPeriod.
         if(Actor.eventPending && Actor.eventMode != -1)
         {
            Actor.eventFrames++;
            if(Actor.eventFrames >= Actor.eventPeriod)
            {
               Actor.clearPendingEvent();
            }
         }

      }
   }

   private static void runFrame() 
   {
      // 2048 and 1024 are key bitmasks. 262144 and 131072 below are
      // bits 18 and 17.
      if(isKeyPressed(2048) && debugMode)
      {
         // Mask 2048 toggles god mode only in debug mode; turning it off also turns free camera
         // off.
         if(!Actor.godMode)
         {
            // money is set on entering pause mode and is not restored on leaving it.
            Actor.godMode = true;
            Actor.flagE = true;
            money = 50000;
         }
         else
         {
            Actor.godMode = false;
            Actor.flagE = false;
         }

         if(!Actor.godMode)
         {
            Actor.freeCamera = false;
         }
      }

      // Mask 1024 toggles free camera in god mode.
      if(Actor.godMode && isKeyPressed(1024))
      {
         Actor.freeCamera = !Actor.freeCamera;
      }

      // Phase 5 is the dialog phase; scripts stay paused while it shows.
      if(levelPhase == 5)
      {
         scriptsPaused = true;
      }

      // While a script is runnable, only scriptActor updates; the other actors stay frozen.
      if(hasRunnableScript())
      {
         runScriptsOnce();
         if(Actor.scriptActor != null)
         {
            Actor.scriptActor.update();
         }
      }
      else
      {
         // Blocked scripts run apart from the script pass so they do not freeze actors.
         if(blockedCount > 0)
         {
            runBlockedScripts();
         }

         updateActors();
      }

      if(scriptSkipRequested)
      {
         // A skip runs every runnable script to the end within this frame.
         while(hasRunnableScript())
         {
            runScriptsOnce();
         }

         scriptSkipRequested = false;
      }

      // Painting comes after updates, so the frame shows this frame's positions.
      paintScene();
      // Pause and upgrade open only outside phases and scripts; the camera does not move on the
      // frame a menu opens.
      if(isKeyPressed(262144) && !phaseActive && !hasRunnableScript())
      {
         menuCursor = 0;
         setScreen(14);
      }
      else
      {
         if(isKeyPressed(131072) && !phaseActive && !hasRunnableScript())
         {
            setScreen(31);
         }
         else
         {
            if(Actor.godMode && messageText == null)
            {
               textRenderer.currentPalette = 0;
               textRenderer.drawText(graphics, "is GOD MODULE!", 237, 20, 9);
            }

            // pendingCameraFlags is a one-shot argument for updateCamera; 2 is used otherwise.
            if(pendingCameraFlags != -1)
            {
               updateCamera(pendingCameraFlags);
               pendingCameraFlags = -1;
            }
            else
            {
               updateCamera(2);
            }

         }
      }
   }

   private static int toIndex(int value) 
   {
      // Returns value unchanged.
      return value / 1;
   }

   // Each slot holds four ints: x (8-bit fixed point), y, frame (-1 when free), x speed.
   private static void spawnDrops(boolean useFullWidth) 
   {
      // Fills each free slot (frame below 0) with a random frame 0..1, a band top of 40, 60 or 80
      // for slot 0, 1, 2 and a leftward speed of 16, 32 or 64 in 1/256 px. Without useFullWidth
      // the drop starts 60 to 239 px past the right edge.
      for (int index = 0; index < 3; index++)
      {
         if (dropSlots[(index * 4) + 2] < 0)
         {
            int layer = toIndex(index);
            int top = 40 + layer * 60 / 3;
            dropSlots[(index * 4) + 2] = randomRange(0, 2);
            int startX;
            if (useFullWidth)
            {
               startX = randomRange(-60, 300);
            }
            else
            {
               startX = 240 + randomRange(60, 240);
            }

            dropSlots[(index * 4) + 0] = startX << 8;
            dropSlots[(index * 4) + 1] = randomRange(top, top + 20);
            dropSlots[(index * 4) + 3] = -(16 << layer);
         }
      }
   }

   private static void resetDrops() 
   {
      // Marks all three slots free and fills them across the full width.
      for(int i = 0; i < 3; ++i)
      {
         dropSlots[i * 4 + 2] = -1;
         spawnDrops(true);
      }

   }

   private static void updateDebris()
   {
      // Debris runs only on stages 0 and 1.
      if (!isDebrisStage())
         return;
      for (int index = 0; index < 3; index++)
      {
         if (debrisSlots[(index * 4) + 2] >= 0)
         {
            spriteSets[Actor.spriteSetOfKind[24]].currentPalette = 0;
            spriteSets[Actor.spriteSetOfKind[24]].drawAllParts(graphics, debrisSlots[(index * 4) + 2], (debrisSlots[(index * 4) + 0] >> 8) - viewX, debrisSlots[(index * 4) + 1] - viewY, 0, 0, 0);
            // Debris is drawn but does not move while currentScreen is 14 or 31.
            if ((currentScreen != 14) && (currentScreen != 31))
            {
               debrisSlots[(index * 4) + 0] = debrisSlots[(index * 4) + 3] + debrisSlots[(index * 4) + 0];
               // A piece is freed once it leaves the band from 60 px left of the view to 480 px
               // right, or the vertical band from 80 above to the bottom.
               if (((debrisSlots[(index * 4) + 0] >> 8) - viewX) < -60 || ((debrisSlots[(index * 4) + 0] >> 8) - viewX) > 480 || (debrisSlots[(index * 4) + 1] - viewY) < -80
                        || (debrisSlots[(index * 4) + 1] - viewY) > 320)
                  debrisSlots[(index * 4) + 2] = -1;
            }
         }
         else
         {
            spawnDebris(false);
         }
      }
   }

   private static void spawnDebris(boolean useFullWidth)
   {
      // New debris appears 240..289 px below the view top, moving left 64..255 units of 1/256 px
      // per frame, 0.25 to about 1 px.
      for (int index = 0; index < 3; index++)
         if (debrisSlots[(index * 4) + 2] < 0)
         {
            debrisSlots[(index * 4) + 2] = randomRange(0, 2);
            if (useFullWidth)
            {
               // + binds tighter than <<, so the screen x plus viewX is shifted into 8-bit fixed
               // point as a whole.
               debrisSlots[(index * 4) + 0] = randomRange(-60, 300) + viewX << 8;
            }
            else
            {
               debrisSlots[(index * 4) + 0] = (240 + randomRange(60, 240)) + viewX << 8;
            }

            debrisSlots[(index * 4) + 1] = randomRange(240, 290) + viewY;
            debrisSlots[(index * 4) + 3] = -randomRange(64, 256);
         }
   }

   private static void paintScene()
   {
      int layerX;
      int layerY;
      int layerMode;
      if (Actor.hasStarted)
      {
         // Parallax: the background moves at 1/64 of the camera and the middle layer at 1/8,
         // wrapped to altLayerWidth * 20. At viewX 640 these give 10 and 80.
         scrollView(viewX + Actor.slideSum >> 6, 20, true);
         drawMapLayer((viewX + Actor.slideSum >> 3) % (altLayerWidth * 20), 20, 2);
         layerX = viewX + Actor.slideSum % 240;
         layerY = viewY;
         layerMode = 1;
      }
      else if (stageTypes[currentLevel] == 3)
      {
         if (focusLayer != -2)
            scrollView(viewX >> 6, 20, true);
         if (focusLayer != -1)
            drawMapLayer((viewX >> 3) % (altLayerWidth * 20), 20, 2);

         if (currentLevel == 9)
         {
            setClipRegion(0, 0, 240, 320);
            updateViewBounds();
            layerX = viewX;
            layerY = (viewY < 0) ? 0 : viewY;
            layerMode = 1;
         }
         else
         {
            layerX = viewX;
            layerY = (viewY < 0) ? 0 : viewY;
            layerMode = 1;
         }
      }
      else
      {
         if ((focusLayer != -3) && (focusLayer != -2))
            scrollView(viewX * (backLayerWidth - 13) / (mapWidth - 13), viewY * (backLayerHeight - 17) / (mapHeight - 17), true);
         else
         {
            setColor(0);
            fillRectOrPolygon(0, 0, 240, 320);
         }
         if ((focusLayer != -1) && (focusLayer != -3))
            drawMapLayer((viewX >> 3) % (altLayerWidth * 20), (viewY + focusLayer) * (altLayerHeight - 16) / (mapHeight - 16), 2);
         updateViewBounds();
         layerX = viewX;
         layerY = (viewY < 0) ? 0 : viewY;
         layerMode = 1;
      }

      // Main layers D and E are drawn last among the tiles, under the actors.
      drawMapLayer(layerX, layerY, layerMode);
      // A cueEffectKind of 0 or 1 draws the transition beneath the banner and actors. Higher values
      // render the current actor after the banner.
      if (cueEffectActive && (cueEffectKind <= 1))
         drawBeam(2 - cueEffectKind, false, cueEffectHold);
      paintActors();
      if (cueEffectActive && (cueEffectKind > 1))
         Actor.boss.render();
      // Trigger boxes whose kind-41 actor is near are drawn over the actors.
      for (int index = 0; index < triggerBoxCount; index++)
         if (triggerBoxShown[index] == 1)
            drawTriggerBox(index, viewX, viewY);

      setClipArea(0, 0, 240, 320);
      // Phases 9 and 12 draw the ring effect centered between Actor.leftEdge and Actor.rightEdge,
      // 120 px below Actor.topY.
      if (phaseActive && ((levelPhase == 9) || (levelPhase == 12)))
         drawRing(Actor.ringMode, levelPhase, (Actor.leftEdge + Actor.rightEdge >> 1) - viewX, Actor.topY + 120 - viewY);

      // Casting actions charge only when no script, boss-flag or finish state is active.
      if (!hasRunnableScript() && !Actor.bossFlag && !Actor.finished && ((Actor.boss == null) || (Actor.boss.state != 3)))
      {
         if (player.action == 24)
         {
            chargeAndCast(3, player.posX - viewX, player.posY - viewY - 30, 80);
         }
         else if (player.action == 32)
         {
            chargeAndCast(4, player.posX - viewX + (player.facingLeft ? -40 : 40), player.posY - viewY - 50, 80);
         }

      }
      if (phaseActive)
      {
         // Phases 6..8 charge casts of kinds 0..2 in front of the player; the others pick their
         // own effect.
         if ((levelPhase < 6) || (levelPhase > 8))
         {
            if (levelPhase == 13)
               Actor.boss.render();
            else if (levelPhase == 3)
            {
               drawBeam(beamColor, true, 0);
            }
            else if (levelPhase == 1)
               Actor.drawRelicSlots();
            else if (levelPhase == 2)
            {
               ringX = player.centerX - viewX;
               ringY = player.centerY - viewY;
               updateLoadingRing();
            }
            else if ((levelPhase == 10) || (levelPhase == 11))
               drawBeam(0, true, 0);
         }
         else
            chargeAndCast(levelPhase - 6, player.posX - viewX + (player.facingLeft ? -20 : 20), player.posY - viewY - 55, 60);
      }
      // The transition circle shows above the player while the hint timer runs.
      if (Actor.hintTimer > 0)
         drawTransitionCircle(Actor.selectedTab, player.posX - viewX, player.posY - viewY - 80);

      // Second pass draws actors flagged 0x1000 above the effects; kind 41 never draws here.
      for (int index = 0; index < paintCount; index++)
      {
         Actor actor;
         if ((actor = paintList[index]) == null)
            System.out.println("null actor in s_paintActors");
         if (((actor.flags & 4096) != 0) && (actor.kind != 41))
            actor.drawAndAnimate();
         if (actor.attachment != null)
            actor.attachment.isInView();
      }

      // Weather draws above all actors: debris on stages 0..1, particles on 6..9 and rain on 2..3.
      updateDebris();
      updateParticles();
      updateRain();
      if (phaseActive && (levelPhase == 14))
      {
         setClipRegion(0, 0, 240, 320);
         updateLevelMessage();
      }

      updateBanner();
      if ((levelPhase == 5) && phaseActive)
         drawPromptPanel();
      if (phaseActive)
         if (levelPhase == 17)
            drawFadeOut();
         else if (levelPhase == 18)
            drawFadeIn();

      // While a script runs, the strip shows the skip label when allowed and not fading, and the
      // continue label in dialogs.
      if (hasRunnableScript())
         drawMessageBox(((levelPhase != 17) && skipAllowed) ? getString(0, 20) : "", (levelPhase == 5) ? getString(0, 17) : "", true);
      // The player's energy bar shows in normal play outside phases.
      if ((player != null) && (player.state == 1) && (currentScreen != 15) && !phaseActive && (currentScreen == 8))
         player.drawEnergyBar();
      // fadeBlackFrames counts frames of solid black (0xFF000000 is opaque black) before the fade starts.
      // After that the alpha byte is fadeTimer * fadeAlphaStep, so the product must stay within 0..255.
      // For example, fadeTimer 15 and fadeAlphaStep 17 give 255, fully opaque, and the overlay thins
      // out as fadeTimer counts down.
      if (fadeTimer > 0)
      {
         if (fadeBlackFrames != 0)
         {
            fadeBlackFrames--;
            directGraphics.setARGBColor(0xFF000000);
         }
         else
            directGraphics.setARGBColor(fadeTimer * fadeAlphaStep << 24);

         overlayColor = fadeTimer * fadeAlphaStep << 24;
         fillRectOrPolygon(0, 0, 240, 320);
         fadeTimer--;
      }

      // The HUD shows only in plain play, or in any state when hudMode is 2; hudMode 2 keeps the
      // status panel off.
      if (((!hasRunnableScript() && (messageText == null) && (letterboxHeight <= 0) && !phaseActive && (currentScreen == 8)) || (Actor.hudMode == 2)))
      {
         if ((Actor.hudMode != 2) && hudVisible)
         {
            updateScrollPanel();
            drawStatusBar();
         }

         drawHints();
      }
      // The boss gauge shows while the boss is not flagged 128 or 32.
      if ((Actor.boss != null) && ((Actor.boss.flags & 128) == 0) && ((Actor.boss.flags & 32) == 0))
         drawGauge(Actor.boss.health, Actor.bossMaxHealth);

   }

   static final void drawPanel(int x, int y, int w, int h) 
   {
      // Box of drawPrompt one pixel shorter, with corner and edge sprites at both top corners.
      drawPrompt(x, y, w, h - 1);
      spriteSets[33].drawAllParts(graphics, 25, x, y, 0, 0, 0);
      spriteSets[33].drawAllParts(graphics, 25, x + w, y, 1, 0, 0);
      spriteSets[33].drawAllParts(graphics, 26, 39 + x, y, 0, 0, 0);
      spriteSets[33].drawAllParts(graphics, 26, x + w - 39, y, 1, 0, 0);
   }

   private static void paintProgressBar(int done, int total) 
   {
      // Bar width is done * 120 / total, so 40 of 79 gives 60 px and 50%. total must not be 0.
      drawBar(60, 265, 120, done * 120 / total, barTrackColors, gradientColors);
      if(textRenderer != null)
      {
         textRenderer.drawText(graphics, new StringBuffer().append("").append(done * 100 / total).append("%").toString(), 120, 280, 17);
      }

   }

   private static void paintLoading(boolean showPrompt, int total) 
   {
      setClipArea(0, 0, 240, 320);
      drawPanel(0, 0, 240, 320);
      Actor.drawRingIndicator(120, 160, 120, 160, 60, 50, frameCounter * 5, true);
      textRenderer.currentPalette = 5;
      String title;
      if(currentLevel != 16)
      {
         title = getString(0, 71 + loadingTipIndex);
         textRenderer.drawWrappedText(graphics, title, 120, 30, 17, 230, 0, -1);
      }

      // The bar shows while frameCounter is at most total, and it keeps resetting loadDone. After
      // that the prompt blinks, 5 frames on and 5 off.
      if(frameCounter <= total)
      {
         paintProgressBar(frameCounter, total);
         loadDone = false;
      }
      else if(frameCounter % 10 < 5 && showPrompt)
      {
         textRenderer.drawText(graphics, getString(0, 10), 120, 265, 17);
      }

   }

   private static void runLoadingStep() 
   {
      paintLoading(true, 79);
      // Loading takes one runLoadStep per frame and finishes at step 79; loadDone is set on that
      // frame, after paintLoading has stopped resetting it, and any key then enters play.
      if(!loadDone && runLoadStep(frameCounter))
      {
         loadDone = true;
      }

      if(loadDone && anyKeyPressed())
      {
         // The camera is reset and the bars open from 160 as play starts, and the game is marked
         // unsaved.
         resetCamera();
         letterboxHeight = 160;
         letterboxTarget = 0;
         setScreen(8);
         saveNeeded = true;
      }

      System.gc();
   }

   private static void initGameState() 
   {
      for(int i = 0; i < 3; ++i)
      {
         Actor.collected[i] = 0;
      }

      if(readShort(saveData, 16) > 0)
      {
         restoreProgress();
      }
      else
      {
         resetPlayerStats();
      }

      sceneLoaded = true;
      mapFromContinue = false;
   }

   private static void handleMenuAction(int menuIndex) 
   {
      if (menuConfirmOpen)
      {
         if (!isKeyPressed(131072))
         {
            if (isKeyPressed(262144))
            {
               // Label 13 plays no sound because restartFromSave() follows. Labels 12 and 6 skip the shared
               // sound below, and 6 plays its own when audio is turned on.
               if (menuLabels[menuIndex][menuCursor] != 13)
                  playTrackOnce(14);
               menuConfirmOpen = false;
               if (menuLabels[menuIndex][menuCursor] == 9)
               {
                  currentScreen = 11;
               }
               else if (menuLabels[menuIndex][menuCursor] == 13)
               {
                  restartFromSave();
               }
               else if (menuLabels[menuIndex][menuCursor] == 0)
               {
                  unloadAll();
                  setScreen(2);
               }
               else if (menuLabels[menuIndex][menuCursor] == 1)
                  startNewGame();
               clearKeys();
            }
         }
         else
         {
            menuConfirmOpen = false;
            frameCounter = 0;
            popupMessage = 0;
            clearKeys();
         }
      }
      else
      {
         if (isKeyPressed(131072))
         {
            // Back from the pause menu returns to play; in the other menus it only drops keys.
            if (menuIndex == 1)
               setScreen(8);
            clearKeys();
         }
         else
         {
            if (!isKeyPressed(327712))
               return;
            switch (menuLabels[menuIndex][menuCursor])
            {
            case 0:
               menuConfirmOpen = true;
               break;
            case 1:
               // New game asks first when a save exists; otherwise it opens the intro text.
               if (readShort(saveData, 16) > 0)
               {
                  menuConfirmOpen = true;
                  popupMessage = 7;
               }
               else
               {
                  setScreen(20);
               }
               break;
            case 2:
               backgroundImage = null;
               // Continue reads the stage and unlocked count from offsets 14 and 15; a cleared
               // stage below 10 starts the next stage fresh instead of resuming.
               currentLevel = readByte(saveData, 14);
               unlockedStages = readByte(saveData, 15);
               stageCleared = readShort(saveData, 24) == 1;
               resumeFromSave = true;
               forceMusicRestart = true;
               if (stageCleared && (currentLevel < 10))
               {
                  currentLevel++;
                  resumeFromSave = false;
                  forceMusicRestart = false;
               }
               if (readShort(saveData, 16) > 0)
               {
                  restoreProgress();
               }
               else
               {
                  resetPlayerStats();
               }
               setScreen(9);
               break;
            case 3:
               currentLevel = readByte(saveData, 14);
               // The map entry shows the saved stage's world with stages open from the save, or
               // all 11 with the debug unlock.
               mapSection = 11;
               mapFromContinue = true;
               updateStageProgress(stageCleared);
               unlockedStages = allStagesUnlocked ? 11 : readByte(saveData, 15);
               setScreen(19);
               break;
            case 4:
               if (Dialog.isEnabled())
               {
                  // Saves with marker 16 and pendingFlags at offset 10, syncs, then opens the
                  // dialog screen.
                  storeState(16);
                  writeByte(saveData, 10, (byte)pendingFlags);
                  syncSave(true);
                  setScreen(7);
                  Dialog.open("", 0);
               }
               break;
            case 5:
            default:
               break;
            case 6:
               // Sound toggle: off stops all players; on plays the click on pause or the menu
               // track otherwise.
               soundOn = !soundOn;
               frameCounter = 0;
               if (!soundOn)
               {
                  stopAllPlayers();
               }
               else if (soundOn)
               {
                  if (menuIndex == 1)
                  {
                     playTrackOnce(14);
                  }
                  else
                  {
                     playTrack(0, -1);
                  }
               }
               break;
            case 7:
               menuCursor = 0;
               playTrackOnce(14);
               setScreen(5);
               break;
            case 8:
               setScreen(6);
               break;
            case 9:
               menuConfirmOpen = true;
               popupMessage = 6;
               break;
            case 10:
            case 11:
               break;
            case 12:
               setScreen(8);
               break;
            case 13:
               menuConfirmOpen = true;
            }
            if (menuLabels[menuIndex][menuCursor] != 12 && menuLabels[menuIndex][menuCursor] != 6)
               playTrackOnce(14);
            clearKeys();
         }
      }

   }

   private static void initSprites() throws Exception 
   {
      // First screen: allocates the sprite slots and moves on to boot.
      spriteSets = new Sprite[52];
      setScreen(1);
   }

   // Slides the letterbox bars towards letterboxTarget and draws them at the top and bottom.
   private static void updateBanner() 
   {
      if(letterboxTarget != letterboxHeight)
      {
         if(letterboxDelay >= 0)
         {
            --letterboxDelay;
         }
         else
         {
            int gap;
            // The bars move 20 px per frame and snap once they are within 20 of the target.
            // letterboxDelay must count down past 0 to -1 before sliding starts, so a delay of 2
            // holds the bars for three frames.
            if((gap = letterboxTarget - letterboxHeight) > -20 && gap < 20)
            {
               // Example: opening from 0 to 160 takes eight frames of 20 px.
               letterboxHeight = letterboxTarget;
            }
            else
            {
               letterboxHeight += gap > 0 ? 20 : -20;
            }
         }
      }

      if(letterboxHeight > 0)
      {
         setClipRegion(0, 0, 240, 320);
         // 0xDD000000 is black with alpha 221, so the bars darken the scene without
         // hiding it completely.
         setColor(0xDD000000);
         fillRectOrPolygon(0, 0, 240, letterboxHeight);
         fillRectOrPolygon(0, 320 - letterboxHeight, 240, letterboxHeight);
      }

   }

   /**
    * hudVisible is cleared even when a screen is already active and the call does nothing else.
    */
   public static void startPhase(int phase) 
   {
      // Starts phase number phase when none runs, resetting effectStep unless a cue effect is
      // active.
      hudVisible = false;
      if(phaseActive)
      {
         return;
      }

      phaseActive = true;
      levelPhase = phase;
      if(!cueEffectActive)
      {
         effectStep = 0;
      }

      if(pendingActor != null)
      {
         pendingActor.flags |= 4096;
      }

      // Phases 13 and 16 pick ten random burst angles, each within 18 degrees at 36-degree
      // spacing, and ten lengths of 5..14, and flag the player and companion to draw above
      // effects.
      if(phase == 13 || phase == 16)
      {
         for(int i = 0; i < 10; ++i)
         {
            Actor.burstAngles[i] = randomRange(i * 36, i * 36 + 18);
            Actor.burstLengths[i] = randomRange(5, 15);
         }

         player.flags |= 4096;
         companion.flags |= 4096;
         bossFlag = true;
      }

   }

   public static void endPhase() 
   {
      // Ends the running phase. Phases 10 and 11 count a piece and open the piece screen directly;
      // the phase's actor is removed, flags and message are cleared, and scripts resume.
      phaseActive = false;
      if(levelPhase != 5)
      {
         hudVisible = true;
      }

      // Phase 10 counts into healthPieces and phase 11 into magicPieces, and pieceMeter records
      // which one it was.
      if(levelPhase == 10 || levelPhase == 11)
      {
         // The piece screen is set directly, without setScreen, so keys and frameCounter carry
         // over.
         currentScreen = 32;
         int actionType;
         if(levelPhase == 10)
         {
            ++healthPieces;
            actionType = 0;
         }
         else
         {
            ++magicPieces;
            actionType = 1;
         }

         pieceMeter = actionType;
         pieceScreenTicks = 0;
         pieceRewardDone = false;
         hudVisible = false;
      }

      levelPhase = -1;
      if(pendingActor != null)
      {
         removeActor(pendingActor);
         pendingActor = null;
      }

      if(levelPhase != 5)
      {
         player.flags &= ~4096;
         bossFlag = false;
      }

      messageText = null;
      scriptsPaused = false;
   }

   public static void setOptionFlag(int index, boolean set) 
   {
      // Each triggerBoxes record has 5 ints, with the flag at offset 4.
      triggerBoxes[index * 5 + 4] = set ? 1 : 0;
   }

   private static void clearOptionFlags() 
   {
      // Clearing 80 records needs triggerBoxes to hold at least 400 ints.
      for(int i = 0; i < 80; ++i)
      {
         triggerBoxes[i * 5 + 4] = 0;
      }

   }



	private static void drawTriggerBox(final int slot, final int camX, final int camY) {
		// Draws one trigger box relative to the camera, skipped when fully outside the view.
		GameCanvas.directGraphics.setARGBColor(0xFE000000);
		final int x = GameCanvas.triggerBoxes[slot*5+0];
		final int y = GameCanvas.triggerBoxes[slot*5+1];
		int width = GameCanvas.triggerBoxes[slot*5+2];
		int height = GameCanvas.triggerBoxes[slot*5+3];
		final int type = GameCanvas.triggerBoxes[slot*5+4];
		if (x+width < camX || y+height < camY || x > camX+240 || y > camY+320) {
			return;
		}
		int screenX = x-camX;
		// Type 0 is cut at the left and top edges of the view; the sprite types are drawn at their
		// own offsets.
		if (screenX < 0 && type == 0) {
			width += x-camX;
			screenX = 0;
		}
		int screenY = y-camY;
		if (screenY < 0 && type == 0) {
			height += y-camY;
			screenY = 0;
		}
		if (type == 0) {
			fillRectOrPolygon(screenX, screenY, width, height);
		}
		else if (type == 1) {
			GameCanvas.spriteSets[29].drawAllParts(GameCanvas.graphics,0,screenX+70,screenY+70,0,0,0);
		}
		else if (type == 2) {
			GameCanvas.spriteSets[36].drawAllParts(GameCanvas.graphics,0,screenX,screenY,0,0,0);
		}
		else {
			GameCanvas.spriteSets[36].drawAllParts(GameCanvas.graphics,0,screenX+40,screenY,1,0,0);
		}
	}

	private static void paintSorted() {
		// Draws actorSlots in ascending priority, each visible attachment right after its owner
		// unless flagged 0x80.
		for (int i = 0; i < listCount; ++i) {
			if (GameCanvas.actorSlots[i] != null && GameCanvas.actorSlots[i].isInView()) {
				GameCanvas.actorSlots[i].drawAndAnimate();
				if (GameCanvas.actorSlots[i].attachment != null && GameCanvas.actorSlots[i].attachment.isInView() && (GameCanvas.actorSlots[i].attachment.flags & 0x80) == 0x0) {
					GameCanvas.actorSlots[i].attachment.drawAndAnimate();
				}
			}
		}
	}

	/**
	 * Keeps actorSlots ascending by priority. A new actor goes before any existing actors of
	 * equal power. Flag 0x8000 marks list membership. The array needs room for listCount+1
	 * entries.
	 */
	public static void insertSorted(final Actor actor) {
		actor.flags |= 0x8000;
		int pos;
		// Uses <, so a new actor goes before existing ones of equal priority.
		for (pos = 0; pos < GameCanvas.listCount && GameCanvas.actorSlots[pos] != null && GameCanvas.actorSlots[pos].priority < actor.priority; ++pos) {}
		for (int i = GameCanvas.listCount; i > pos; --i) {
			GameCanvas.actorSlots[i] = GameCanvas.actorSlots[i-1];
		}
		GameCanvas.actorSlots[pos] = actor;
		++GameCanvas.listCount;
	}

	public static void removeSorted(final Actor actor) {
		// Clears the membership flag set by insertSorted. The later slots move up one place, so
		// the list stays ascending with no gap.
		actor.flags &= 0xFFFF7FFF;
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.actorSlots[i] == actor) {
				--GameCanvas.listCount;
				System.arraycopy(GameCanvas.actorSlots, i + 1, GameCanvas.actorSlots, i, GameCanvas.listCount - i);
				GameCanvas.actorSlots[GameCanvas.listCount] = null;
				return;
			}
		}
	}

	private static void clearSorted() {
		// Empties actorSlots without clearing the 0x8000 flag on the actors.
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.actorSlots[i] = null;
		}
		GameCanvas.listCount = 0;
	}

	private static void drawRing(final int mode, final int kind, int cx, int cy) {
		// Counts one step per call; the ring's size and alpha follow the step.
		effectStep++;
		boolean enemyHit = false;
		// Kind 9 grows the ring over 25 steps. Other kinds shrink it. Step 1 draws nothing, steps
		// 2..24 draw, and step 25 ends via endPhase.
		int step = (kind == 9) ? GameCanvas.effectStep : (25-GameCanvas.effectStep);
		if (kind == 9 && mode == 1 || kind == 12 && mode == 1) {
			cx += Actor.offsetX;
			cy += Actor.offsetY;
		}
		if (kind == 9 && mode == 0 || kind == 12 && mode == 1) {
			enemyHit = true;
		}
		if (GameCanvas.effectStep == 1) {
			return;
		}
		if (GameCanvas.effectStep < 25) {
			// Example: kind 9 at step 10 gives v 280, radius 70 and alpha 88; each of 20 wedges
			// adds up to half the radius at random.
			final int v = step*700/25;
			final int alpha = step*221/25;
			// Blue when enemyHit is set, red otherwise.
			GameCanvas.directGraphics.setARGBColor((alpha<<24) | (enemyHit ? 0x0000FF : 0xFF0000));
			int rx = v>>2;
			int ry = rx;
			final int numParticles = 20;
			for (int i = 0; i < numParticles; ++i) {
				final int offset = randomRange(0, rx>>1);
				final int rrx = rx+offset;
				final int rry = ry+offset;
				int startAngle = 360*i/numParticles;
				int arcAngle = 2;
				fillArc(cx-rrx, cy-rry, rrx*2, rry*2, startAngle+9, arcAngle);
			}
		}
		else {
			endPhase();
		}
	}

	public static void drawSegments(final int x, final int y1, final int y2, final int angle, final int h, final int chargeLock) {
		// Draws a line of short segments from (x, y1) down to y2, stepping 6 units along angle in
		// 8-bit fixed point; at angle 90 each step is 6 px down.
		final int inc = 6;
		final int incX = inc * cosDeg(angle);
		final int incY = inc * sinDeg(angle);
		int cx = x << 8;
		int cy = y1 << 8;
		int spriteDrawn = 0;
		while (cy < y2 << 8) {
			final int nx = cx + incX;
			int ny = cy + incY;
			final int lineX = cx >> 8;
			final int lineTop = cy >> 8;
			final int lineBottom = lineTop + 4;
			boolean drawSprite = false;
			// Only the first segment at or past chargeLock, when h is 0, draws the animated
			// sprite. spriteDrawn blocks any later one.
			if (h == 0 && cy >= chargeLock && spriteDrawn == 0) {
				drawSprite = true;
			}
			if (drawSprite) {
				// The sprite frame is 0 for ten of every 14 frames, then 1..4.
				int anim = frameCounter%14;
				if (anim <= 9) {
					GameCanvas.spriteSets[24].drawFrameTransformed(GameCanvas.graphics,14,0,lineX,lineTop+3,0,0,0);
				}
				else {
					GameCanvas.spriteSets[24].drawFrameTransformed(GameCanvas.graphics,14,anim-9,lineX,lineTop+3,0,0,0);
				}
				spriteDrawn = 1;
				ny++;
			}
			else {
				// A non-sprite segment is five grey vertical lines, white in the middle and darker
				// outward.
				GameCanvas.setColor(0xFFFFFF);
				GameCanvas.drawLine(lineX, lineTop, lineX, lineBottom);
				GameCanvas.setColor(0xC6C6C6);
				GameCanvas.drawLine(lineX-2, lineTop+2, lineX-2, lineBottom+2);
				GameCanvas.drawLine(lineX+1, lineTop+2, lineX+1, lineBottom+2);
				GameCanvas.setColor(0x747474);
				GameCanvas.drawLine(lineX-1, lineTop, lineX-1, lineBottom);
				GameCanvas.setColor(0x646464);
				GameCanvas.drawLine(lineX-3, lineTop+2, lineX-3, lineBottom+2);
				GameCanvas.drawLine(lineX+2, lineTop+2, lineX+2, lineBottom+2);
			}
			cx = nx;
			cy = ny;
		}
	}

	private static void drawGauge(final int value, final int max) {
		if (letterboxHeight > 0) {
			return;
		}
		// 13107200 is 200<<16, so this is value*200/max in 16.16 fixed point. For example, value=50 and
		// max=100 give 100. max must not be zero.
		final int scaled = value*(13107200/max)>>16;
		// Truncation can leave a full bar short. For example, value=max=3 yields 199, so the full bar
		// is forced to 200.
		final int fill = value == max ? 200 : scaled;
		// Bar color by fill level
		int[] fillColors = barColorLow;
		if (fill >= 133) {
			fillColors = barColorHigh;
		}
		else if (fill >= 66) {
			fillColors = barColorMid;
		}
		drawBar(20, 305, 200, fill, barTrackColors, fillColors);
	}

	public static void drawLightning(final int top, final int length, final int centerX) {
		// Draws three random zigzag strands down the column at centerX, clipped to 0..320; nothing
		// when off screen.
		int bottom = top+length;
		if (top > 320 || bottom < 0 || centerX <= 0 || centerX > 240) {
			return;
		}
		int fromY = top;
		if (fromY < 0) {
			fromY = 0;
		}
		final int toY;
		if (bottom > 320) {
			toY = 320;
		}
		else {
			toY = bottom;
		}
		final int numStrands = 3;
		for (int i = 0; i < numStrands; ++i) {
			final int c = lightningColors[randomRange(0, 3)];
			GameCanvas.directGraphics.setARGBColor(c);
			final int side = randomRange(0, 2);
			// Each strand picks a step of 5 or 6 and an amplitude of 2 or 3; with step 6 and a 500
			// entry a segment is 3 px.
			final int step = randomRange(5, 7);
			final int amplitude = randomRange(2, 4);
			int ay = fromY;
			int ax = centerX-randomRange(0, 3);
			int by = fromY;
			int bx;
			// zigzag between points alternately on either side of the center line
			if (side == 0) {
				while (ay < toY-5 || by < toY-5) {
					// jitterTable entries are in thousandths of step.
					by = ay + step*jitterTable[randomRange(0, 10)]/1000;
					bx = centerX-amplitude+randomRange(-1, 2);
					GameCanvas.drawLine(ax, ay, bx, by);
					// One segment in four gets an extra pixel downward for a broken look.
					if (randomRange(0, 4) == 0) {
						GameCanvas.drawLine(bx, by, bx, by+1);
						++by;
					}
					ay = by + step*jitterTable[randomRange(0, 10)]/1000;
					ax = centerX+amplitude+randomRange(-1, 2);
					GameCanvas.drawLine(bx, by, ax, ay);
					if (randomRange(0, 4) == 0) {
						GameCanvas.drawLine(ax, ay, ax, ay+1);
						++ay;
					}
				}
			}
			else {
				while (ay < toY-5 || by < toY-5) {
					by = ay + step*jitterTable[randomRange(0, 10)]/1000;
					bx = centerX+amplitude+randomRange(-1, 2);
					GameCanvas.drawLine(ax, ay, bx, by);
					if (randomRange(0, 4) == 0) {
						GameCanvas.drawLine(bx, by, bx, by+1);
						++by;
					}
					ay = by + step*jitterTable[randomRange(0, 10)]/1000;
					ax = centerX-amplitude+randomRange(-1, 2);
					GameCanvas.drawLine(bx, by, ax, ay);
					if (randomRange(0, 4) == 0) {
						GameCanvas.drawLine(ax, ay, ax, ay+1);
						++ay;
					}
				}
			}
		}
	}

	/**
	 * Meant to be stepped through with step 0..8 in order. Step 0 opens the resource that
	 * steps 1..3 read from, and step 4 closes it. Steps 5..8 then render the loaded frame and drop
	 * the raw data, and a gc follows each step.
	 */
	private static void loadSheet(final int step, final int type) throws Exception {
		if (step == 0) {
			// The resource is opened once for steps 0..3; openResource returns at once when "/21"
			// is already open.
			openResource("/21");
			if (!isSpecial(type)) {
				// layerSheetModels and layerSheetPalettes hold four bytes per type, one per layer.
				GameCanvas.backLayerSheet = loadModel(GameCanvas.layerSheetModels[type*4+0]);
			}
		}
		else if (step == 1) {
			if (!isSpecial(type)) {
				GameCanvas.altLayerSheet = loadModel(GameCanvas.layerSheetModels[type*4+1]);
			}
		}
		else if (step == 2) {
			GameCanvas.layerDSheet = loadModel(GameCanvas.layerSheetModels[type*4+2]);
		}
		else if (step == 3) {
			GameCanvas.layerESheet = loadModel(GameCanvas.layerSheetModels[type*4+3]);
		}
		else if (step == 4) {
			// Marks the tile buffer for a full redraw once the new sheets are in.
			GameCanvas.tileBufferDirty = true;
			closeResource();
		}
		else if (step == 5) {
			if (!isSpecial(type)) {
				byte renderFrame = GameCanvas.layerSheetPalettes[type*4+0];
				// The map screen 20 forces palette 1 for type 12.
				if (currentScreen == 20 && type == 12) {
					renderFrame = 1;
				}
				GameCanvas.backLayerSheet.currentPalette = renderFrame;
				GameCanvas.backLayerSheet.renderFrames(renderFrame, 0, -1, -1);
				GameCanvas.backLayerSheet.releaseRawData();
				// Only the first frame is kept, as tileAtlas; the sheet is dropped.
				tileAtlas = GameCanvas.backLayerSheet.frameImages[renderFrame][0];
				GameCanvas.backLayerSheet = null;
			}
		}
		else if (step == 6) {
			if (!isSpecial(type)) {
				byte renderFrame = GameCanvas.layerSheetPalettes[type*4+1];
				if (currentScreen == 20 && type == 12) {
					renderFrame = 1;
				}
				GameCanvas.altLayerSheet.currentPalette = renderFrame;
				GameCanvas.altLayerSheet.renderFrames(renderFrame, 0, -1, -1);
				GameCanvas.altLayerSheet.releaseRawData();
			}
		}
		else if (step == 7) {
			byte renderFrame = GameCanvas.layerSheetPalettes[type*4+2];
			if (currentScreen == 20 && type == 12) {
				renderFrame = 1;
			}
			GameCanvas.layerDSheet.currentPalette = renderFrame;
			GameCanvas.layerDSheet.renderFrames(renderFrame, 0, -1, -1);
			GameCanvas.layerDSheet.releaseRawData();
		}
		else if (step == 8) {
			byte renderFrame = GameCanvas.layerSheetPalettes[type*4+3];
			if (currentScreen == 20 && type == 12) {
				renderFrame = 1;
			}
			GameCanvas.layerESheet.currentPalette = renderFrame;
			GameCanvas.layerESheet.renderFrames(renderFrame, 0, -1, -1);
			GameCanvas.layerESheet.releaseRawData();
		}
		System.gc();
	}

	private static void releaseTileAtlas() {
		// Drops tileAtlas and runs a gc to free it.
		tileAtlas = null;
		System.gc();
	}

	private static void createBuffer() {
		// Creates the 260 by 340 tile buffer once and keeps it; each call marks it for a full
		// redraw.
		if (GameCanvas.tileBuffer == null) {
			GameCanvas.tileBuffer = Image.createImage(240+20, 320+20);
		}
		if (GameCanvas.tileBufferGraphics == null) {
			GameCanvas.tileBufferGraphics = GameCanvas.tileBuffer.getGraphics();
		}
		GameCanvas.tileBufferDirty = true;
	}

	private static void scrollView(final int viewX, final int viewY, final boolean wrap) {
		// Scrolls the back layer: finds the visible tile range, redraws into tileBuffer only the
		// columns and rows new since the last call, then copies the view out of the wrapped
		// buffer.
		int y = viewY;
		if (y < 0) {
			// Subtracting 20 first makes the division round down for negative y: y -5 gives row
			// -1, not 0.
			y -= 20;
		}
		// Upper-left corner
		int firstCol;
		int fromCol = firstCol = viewX/20;
		int firstRow = y/20;
		// Lower-right corner
		int lastCol;
		int toCol = lastCol = (viewX+240-1)/20;
		final int lastRow = (y+320-1)/20;
		if (y < 0) {
			y += 20;
		}
		if (firstCol < 0) {
			fromCol = 0;
			firstCol = 0;
		}
		else if (firstCol > GameCanvas.backLayerWidth-1 && !wrap) {
			firstCol = GameCanvas.backLayerWidth-1;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		else if (firstRow > GameCanvas.backLayerHeight-1) {
			firstRow = GameCanvas.backLayerHeight-1;
		}
		// redraw only the newly exposed columns, then rows, of the wrapped buffer
		if (!GameCanvas.tileBufferDirty && (firstCol != bufferFirstCol || lastCol != bufferLastCol)) {
			// A jump past the old range on either side forces a full redraw.
			if (lastCol < bufferFirstCol || firstCol > bufferLastCol) {
				GameCanvas.tileBufferDirty = true;
			}
			else if (firstCol < bufferFirstCol) {
				fromCol = bufferFirstCol;
				redrawTiles(firstCol, firstRow, bufferFirstCol-1, lastRow);
			}
			else if (lastCol > bufferLastCol) {
				toCol = bufferLastCol;
				redrawTiles(bufferLastCol+1, firstRow, lastCol, lastRow);
			}
		}
		if (!GameCanvas.tileBufferDirty && (firstRow != bufferFirstRow || lastRow != bufferLastRow)) {
			if (lastRow < bufferFirstRow || firstRow > bufferLastRow) {
				GameCanvas.tileBufferDirty = true;
			}
			else if (firstRow < bufferFirstRow) {
				redrawTiles(fromCol, firstRow, toCol, bufferFirstRow-1);
			}
			else if (lastRow > bufferLastRow) {
				redrawTiles(fromCol, bufferLastRow+1, toCol, lastRow);
			}
		}
		if (GameCanvas.tileBufferDirty) {
			GameCanvas.tileBufferDirty = false;
			redrawTiles(firstCol, firstRow, lastCol, lastRow);
		}
		bufferFirstCol = firstCol;
		bufferFirstRow = firstRow;
		bufferLastCol = lastCol;
		bufferLastRow = lastRow;
		blitWrapped(viewX, y);
	}

	private static void redrawTiles(final int fromCol, final int fromRow, final int toCol, final int toRow) {
		// Tile (col, row) is drawn at cell (col % 13, row % 17) of the buffer, so the buffer wraps
		// in both directions.
		for (int i = fromRow; i <= toRow; ++i) {
			final int cellRow = i%17;
			final int row = i;
			for (int j = fromCol; j <= toCol; ++j) {
				final int cellCol = j%13;
				// The column wraps around the map width. The row is not wrapped, so y must lie
				// within 0..backLayerHeight-1.
				drawTile(GameCanvas.tileBufferGraphics, cellCol*20, cellRow*20, j%GameCanvas.backLayerWidth+row*GameCanvas.backLayerWidth);
			}
		}
	}

	private static void drawMapLayer(final int viewX, final int viewY, final int layer) {
		// Draws a tile layer straight to the screen, without the cache. Example: viewX 45 gives
		// firstCol 2 and startX -5.
		int y = viewY;
		if (y < 0) {
			y -= 20;
		}
		int firstCol = viewX/20;
		int firstRow = y/20;
		int lastCol = (viewX+240-1)/20;
		int lastRow = (y+320-1)/20;
		// layer=0 draws nothing here. layer=1 draws layer E over layer D with stride mapWidth. layer=2
		// draws the alternate layer with stride altLayerWidth.
		GameCanvas.setClipRegion(0, 0, 240, 320);
		if (y < 0) {
			y += 20;
		}
		int startX = firstCol*20-viewX;
		for (int j = firstCol; j <= lastCol; ++j) {
			int startY = firstRow*20-y;
			int col = j;
			// Columns past the layer's width wrap to its start, so narrow layers repeat.
			if (layer == 2 && j >= GameCanvas.altLayerWidth) {
				col = j%GameCanvas.altLayerWidth;
			}
			else if (layer == 1 && j >= GameCanvas.mapWidth) {
				col = j%GameCanvas.mapWidth;
			}
			for (int i = firstRow; i <= lastRow; ++i) {
				if (layer != 0) {
					if (layer == 1) {
						drawSheetTile(GameCanvas.graphics, GameCanvas.layerD, GameCanvas.layerDIndex, GameCanvas.layerDSheet, startX, startY, col+i*GameCanvas.mapWidth);
						drawSheetTile(GameCanvas.graphics, GameCanvas.layerE, GameCanvas.layerEIndex, GameCanvas.layerESheet, startX, startY, col+i*GameCanvas.mapWidth);
					}
					else {
						drawSheetTile(GameCanvas.graphics, GameCanvas.altLayerTiles, GameCanvas.altLayerAttr, GameCanvas.altLayerSheet, startX, startY, col+i*GameCanvas.altLayerWidth);
					}
				}
				startY += 20;
			}
			startX += 20;
		}
	}

	// copies the view out of the wrapped 260x340 buffer, in up to four pieces
	private static void blitWrapped(final int viewX, final int viewY) {
		// Negative y is wrapped into 0..339 first so the modulo stays positive.
		int y = viewY;
		if (y < 0) {
			y = y%340+340;
		}
		// Worked example for the 260-pixel-wide wrapped buffer: viewX=300 gives srcX=40 and endX=20.
		// Since endX is not past srcX, the view wraps, so 220 columns come from x 40 and 20 columns
		// from x 0 go to dest x 220.
		final int srcX = viewX%260;
		final int srcY = y%340;
		final int endX = (viewX+240)%260;
		final int endY = (y+320)%340;
		// endX > srcX means the view does not cross the buffer's right edge. endY > srcY is the same test
		// for the bottom edge.
		if (endX > srcX) {
			if (endY > srcY) {
				blitRegion(srcX, srcY, 240, 320, 0, 0);
			}
			else {
				blitRegion(srcX, srcY, 240, 320-endY, 0, 0);
				blitRegion(srcX, 0, 240, endY, 0, 320-endY);
			}
		}
		else if (endY > srcY) {
			blitRegion(srcX, srcY, 240-endX, 320, 0, 0);
			blitRegion(0, srcY, endX, 320, 240-endX, 0);
		}
		else {
			blitRegion(srcX, srcY, 240-endX, 320-endY, 0, 0);
			blitRegion(srcX, 0, 240-endX, endY, 0, 320-endY);
			blitRegion(0, srcY, endX, 320-endY, 240-endX, 0);
			blitRegion(0, 0, endX, endY, 240-endX, 320-endY);
		}
	}

	private static void blitRegion(final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
		// Clips to the destination rectangle and draws the whole buffer shifted so the source
		// rectangle lands there.
		GameCanvas.setClipRegion(destX, destY, width, height);
		GameCanvas.drawImage(GameCanvas.tileBuffer, destX-srcX, destY-srcY, 0);
	}

	private static void drawTile(final Graphics g, final int x, final int y, final int idx) {
		// Flip codes use two bits per tile, four tiles per byte, the first tile in the top bits:
		// idx & 3 of 0 gives bitPos 6.
		final int bitPos = 3-(idx&3)<<1;
		// Tile 255 is empty and nothing is drawn.
		if ((GameCanvas.backLayerTiles[idx]&0xff) != 255) {
			int flip = 0;
			final int tile = GameCanvas.backLayerTiles[idx]&0xff;
			final int flag = GameCanvas.backLayerFlips[idx>>2]&0xff;
			final int flipBits = (flag >> bitPos)&3;
			if (flipBits != 0) {
				// Bit 0 gives transform 2, a mirror, bit 1 adds 1, a mirror with 180-degree
				// rotation, which is a vertical flip; both together give 3, a 180-degree rotation.
				if ((flipBits&1) != 0) {
					flip = 2;
				}
				if ((flipBits&2) != 0) {
					flip |= 1;
				}
			}
			// Tiles are packed left to right in rows of 20-pixel cells. With an atlas 200 wide,
			// tile=12 is taken from (40, 20).
			final int srcX = (tile*20)%tileAtlas.getWidth();
			final int srcY = (tile*20)/tileAtlas.getWidth()*20;
			g.drawRegion(tileAtlas, srcX, srcY, 20, 20, flip, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}

	private static void drawSheetTile(final Graphics g, final byte[] tiles, final byte[] tileFlags, final Sprite sheet, final int x, final int y, final int idx) {
		// An index outside the layer draws nothing and sets currentScreen 11.
		if (idx < 0 || idx >= tiles.length) {
			System.out.println("invalid bottom map index : "+idx);
			currentScreen = 11;
			return;
		}
		// Same flip packing as drawTile.
		final int bitPos = 3-(idx&3)<<1;
		if ((tiles[idx]&0xff) != 255) {
			int flip = 0;
			final int tile = tiles[idx]&0xff;
			final int flag = tileFlags[idx>>2]&0xff;
			final int flipBits = (flag >> bitPos)&3;
			if (flipBits != 0) {
				if ((flipBits&1) != 0) {
					flip = 2;
				}
				if ((flipBits&2) != 0) {
					flip |= 1;
				}
			}
			// Each tile index here is its own frame image in the sprite's current palette, so the
			// source position is always 0,0.
			g.drawRegion(sheet.frameImages[sheet.currentPalette][tile], 0, 0, 20, 20, flip, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}

	public static void addActor(final Actor actor) {
		// -98 marks an actor that has no entry in spawnMarks. removeActor writes to spawnMarks only
		// when spawnIndex holds some other value.
		actor.spawnIndex = -98;
		// Freed slots are reused last-in first-out; only when none is free does the array grow.
		if (GameCanvas.freeSlotCount > 0) {
			GameCanvas.actors[GameCanvas.freeSlots[--GameCanvas.freeSlotCount]] = actor;
			return;
		}
		// A full array prints the current actors and the new actor is not stored.
		if (GameCanvas.actorsUsed >= GameCanvas.maxActors) {
			System.out.println("s_actors_num exceed maxnum"+GameCanvas.maxActors);
			for (int i = 0; i < GameCanvas.actorsUsed; ++i) {
				System.out.println(i+" actor == "+GameCanvas.actors[i].kind+"   anim: "+GameCanvas.actors[i].action);
			}
			return;
		}
		GameCanvas.actors[GameCanvas.actorsUsed++] = actor;
	}

	public static void removeActor(final Actor actor) {
		// Removes actor from the game and from every list that points to it.
		if (actor == null) {
			return;
		}
		actor.playSequence(null);
		actor.linkedActor = null;
		actor.armRight = null;
		actor.headPart = null;
		actor.attached = null;
		actor.auxPartB = null;
		actor.partner = null;
		actor.owner = null;
		actor.anchorB = null;
		// Actors with 0x2000 are hidden with 0x400 and stay in their slots; only their links are
		// cleared.
		if ((actor.flags & 0x2000) != 0x0) {
			actor.flags |= 0x400;
			return;
		}
		if (Actor.activeActor == actor) {
			Actor.activeActor = null;
		}
		for (int i = 0; i < GameCanvas.actorsUsed; ++i) {
			if (GameCanvas.actors[i] == actor) {

				if (actor.spawnIndex != -98) {
					GameCanvas.spawnMarks[actor.spawnIndex] = -99;
				}

				// Actors with flag 0x200 have their uid recorded in stageRemovedUids, unless
				// cornerActive is set.
				if ((GameCanvas.actors[i].flags & 0x200) != 0x0 && !Actor.cornerActive) {
					GameCanvas.stageRemovedUids[GameCanvas.removedCount++] = (short)GameCanvas.actors[i].uid;
				}
				GameCanvas.actors[i].release();
				GameCanvas.actors[i] = null;
				// actorsUsed is not reduced. The slot stays null until addActor pops it from
				// freeSlots.
				GameCanvas.freeSlots[GameCanvas.freeSlotCount++] = i;
				break;
			}
		}
		for (int i = 0; i < GameCanvas.updateCount; ++i) {
			if (GameCanvas.updateList[i] == actor) {
				GameCanvas.updateList[i] = null;
				break;
			}
		}
		if (Actor.tornados != null) {
			for (int i = 0; i < Actor.tornados.length; ++i) {
				if (Actor.tornados[i] == actor) {
					Actor.tornados[i] = null;
					break;
				}
			}
		}
		if (Actor.orbs != null) {
			for (int i = 0; i < Actor.orbs.length; ++i) {
				if (Actor.orbs[i] == actor) {
					Actor.orbs[i] = null;
					break;
				}
			}
		}
		if (Actor.childSprites != null) {
			for (int i = 0; i < Actor.childSprites.length; ++i) {
				if (Actor.childSprites[i] == actor) {
					Actor.childSprites[i] = null;
					break;
				}
			}
		}
		if (Actor.boss == actor) {
			Actor.boss = null;
		}
	}



	public static Actor findPartner(Actor target)
	{
		if(target == null)
			return null;
		for(int i = 0; i < actorsUsed; i++)
			if(actors[i] != null && actors[i].partner == target)
				return actors[i];

		return null;
	}
	public static Actor findActorById(int id)
	{
		if(player != null && player.uid == id)
			return player;
		for(int j = 0; j < actorsUsed; j++)
			if(actors[j] != null && actors[j].uid == id)
				return actors[j];

		if(pairFirst != null && id == pairFirst.uid)
			return pairFirst;
		if(pairSecond != null && id == pairSecond.uid)
			return pairSecond;
		else
			return null;
	}
	private static void addCineActor(Actor actor)
	{
		if(cineCount >= maxCineActors)
		{
			System.out.print((new StringBuffer()).append("s_cine_actors_num exceed maxnum").append(maxCineActors).toString());
			return;
		} else
		{
			cineActors[cineCount++] = actor;
			return;
		}
	}
	private static void clearCineActors()
	{
		for(int i = 0; i < cineCount; i++)
			cineActors[i] = null;

		cineCount = 0;
	}
	private static Actor findCineActorById(int id)
	{
		for(int j = 0; j < cineCount; j++)
			if(cineActors[j] != null && cineActors[j].uid == id)
				return cineActors[j];

		return null;
	}
	// Each actor occupies an 18-byte record in Actor.hazardRecords
	public static void storeActor(Actor actor, int record)
	{
		// A record starts at byte record * 18, so record 3 is bytes 54..71. Layout: facing byte, frame
		// byte, posX and posY as shorts, then state, flags and timer as ints. facing and frame
		// are cut to 8 bits and posX and posY to 16, so values outside those ranges do not survive
		// a store and load.
		Actor.hazardRecords[record * 18] = (byte)actor.facing;
		Actor.hazardRecords[record * 18 + 1] = (byte)actor.frame;
		writeShort(Actor.hazardRecords, record * 18 + 2, (short)actor.posX);
		writeShort(Actor.hazardRecords, record * 18 + 4, (short)actor.posY);
		writeInt(Actor.hazardRecords, record * 18 + 6, actor.state);
		writeInt(Actor.hazardRecords, record * 18 + 10, actor.flags);
		writeInt(Actor.hazardRecords, record * 18 + 14, actor.timer);
	}
	private static void loadActor(Actor actor, int record)
	{
		// facing and frame are read back as signed bytes.
		actor.facing = Actor.hazardRecords[record * 18];
		actor.frame = Actor.hazardRecords[record * 18 + 1];
		actor.posX = readShort(Actor.hazardRecords, record * 18 + 2);
		actor.posY = readShort(Actor.hazardRecords, record * 18 + 4);
		actor.state = readInt(Actor.hazardRecords, record * 18 + 6);
		actor.flags = readInt(Actor.hazardRecords, record * 18 + 10);
		actor.timer = readInt(Actor.hazardRecords, record * 18 + 14);
	}
	public static void storeActorConfig(Actor actor)
	{
		writeShort(Actor.chainConfig, 0, (short)actor.aimDir);
		writeShort(Actor.chainConfig, 2, (short)actor.stepX);
		writeShort(Actor.chainConfig, 4, (short)actor.phase);
		writeShort(Actor.chainConfig, 6, (short)actor.anchorY2);
		writeShort(Actor.chainConfig, 8, (short)actor.dirY);
		writeShort(Actor.chainConfig, 10, (short)actor.anchorX);
		writeShort(Actor.chainConfig, 12, (short)actor.anchorY);
		writeShort(Actor.chainConfig, 14, (short)Actor.centerX3);
		writeShort(Actor.chainConfig, 16, (short)Actor.centerY2);
		writeShort(Actor.chainConfig, 18, (short)Actor.dashLength);
		writeShort(Actor.chainConfig, 20, (short)Actor.angleStep2);
		writeShort(Actor.chainConfig, 22, (short)Actor.angle);
		writeShort(Actor.chainConfig, 24, (short)(Actor.clockwise ? 1 : 0));
		writeShort(Actor.chainConfig, 26, (short)Actor.aimAngle);
	}
	private static void loadActorConfig(Actor actor)
	{
		actor.aimDir = readShort(Actor.chainConfig, 0);
		actor.stepX = readShort(Actor.chainConfig, 2);
		actor.phase = readShort(Actor.chainConfig, 4);
		actor.anchorY2 = readShort(Actor.chainConfig, 6);
		actor.dirY = readShort(Actor.chainConfig, 8);
		actor.anchorX = readShort(Actor.chainConfig, 10);
		actor.anchorY = readShort(Actor.chainConfig, 12);
		Actor.centerX3 = readShort(Actor.chainConfig, 14);
		Actor.centerY2 = readShort(Actor.chainConfig, 16);
		Actor.dashLength = readShort(Actor.chainConfig, 18);
		Actor.angleStep2 = readShort(Actor.chainConfig, 20);
		Actor.angle = readShort(Actor.chainConfig, 22);
		Actor.clockwise = readShort(Actor.chainConfig, 24) == 1;
		Actor.aimAngle = readShort(Actor.chainConfig, 26);
	}
	// Each actor occupies a 20-byte record in Actor.chainRecords
	public static void storeActorRecord(Actor actor, int record)
	{
		writeShort(Actor.chainRecords, record * 20 + 0, (short)actor.posX);
		writeShort(Actor.chainRecords, record * 20 + 2, (short)actor.posY);
		// velX and velY are cut to short before being written as ints, so only 16 bits of velocity
		// survive. A record starts at record * 20, so record 2 is bytes 40..59.
		writeInt(Actor.chainRecords, record * 20 + 4, (short)actor.velX);
		writeInt(Actor.chainRecords, record * 20 + 8, (short)actor.velY);
		writeInt(Actor.chainRecords, record * 20 + 12, actor.state);
		writeInt(Actor.chainRecords, record * 20 + 16, actor.flags);
	}
	private static void loadActorRecord(Actor actor, int record)
	{
		actor.posX = readShort(Actor.chainRecords, record * 20 + 0);
		actor.posY = readShort(Actor.chainRecords, record * 20 + 2);
		actor.velX = readInt(Actor.chainRecords, record * 20 + 4);
		actor.velY = readInt(Actor.chainRecords, record * 20 + 8);
		actor.state = readInt(Actor.chainRecords, record * 20 + 12);
		actor.flags = readInt(Actor.chainRecords, record * 20 + 16);
	}
	private static boolean staysRemovedOnResume(int kind)
	{
		return kind == 35 || kind == 23 || kind == 48 || kind == 82;
	}
	private static void loadStage(boolean resume)
	{
		int k = 0;
		// A fresh build clears spawnMarks; a resume keeps the marks loaded from the save.
		if(!resume)
			for(int j = 0; j < maxActors; j++)
				spawnMarks[j] = 0;

		int i = 0;
		// Each record in spawnRecords is a count byte followed by that many little-endian shorts. The
		// low byte is masked and the high byte keeps its sign. dataStart is the offset of the first
		// short, which is what the Actor constructor receives.
		while(k < spawnRecords.length) 
		{
			byte l = spawnRecords[k++];
			int dataStart = k;
			for(int i1 = 0; i1 < l; i1++)
				recordBuffer[i1] = (short)((spawnRecords[k++] & 0xff) + (spawnRecords[k++] << 8));

			boolean skip = false;
			// Records whose id (recordBuffer[1]) is in stageRemovedUids[0..removedCount] are skipped,
			// except on stage 16. They still advance i so that slot numbers stay aligned with
			// spawnMarks.
			if(currentLevel != 16)
			{
				for(int j1 = 0; j1 <= removedCount; j1++)
					if(stageRemovedUids[j1] != recordBuffer[1])
						continue;
					else
					{
						skip = true;
						break;
					}

			}
			if(skip)
			{
				i++;
				continue;
			}
			Actor actor = null;
			short kind;
			// Player records (kind 0) do not take a slot number; every other record does.
			if((kind = recordBuffer[0]) != 0)
			{
				int slot = i++;
				if(!resume)
					actor = new Actor(recordBuffer, dataStart, l);
				else
				if(spawnMarks[i - 1] != -99 || !staysRemovedOnResume(kind))
				{
					spawnMarks[i - 1] = 0;
					actor = new Actor(recordBuffer, dataStart, l);
				} else
				{
					continue;
				}
				actor.spawnIndex = slot;
			}

			// The first kind-0 record creates the player; later ones are ignored.
			if(kind == 0)
			{
				if(player == null)
					player = new Actor(recordBuffer, dataStart, l);
				continue;
			}
			// The first two kind-69 records become the pair actors and are not added to actors.
			if(kind == 69)
			{
				if(pairFirst == null)
				{
					pairFirst = new Actor(recordBuffer, dataStart, l);
					continue;
				}
				if(pairSecond == null)
					pairSecond = new Actor(recordBuffer, dataStart, l);
				continue;
			}
			addActor(actor);		
			// The first kind-28 actor becomes the companion.
			if(actor.kind == 28 && companion == null)
			{
				companion = actor;
			}
			// addActor set spawnIndex to -98, so it is written again through the last used slot,
			// which is this actor when addActor appended it.
			actors[actorsUsed - 1].spawnIndex = i - 1;
			actor.joinStage();
		}
		resetDrops();
	}
	private static void resetAll()
	{
		for(int i = 0; i < actorsUsed; i++)
			if(actors[i] != null)
			{
				actors[i].release();
				actors[i] = null;
			}

		clearActorLists();
		endPhase();
		Actor.projectiles = null;
		Actor.bullets = null;
		actorsUsed = 0;
		freeSlotCount = 0;
		triggerBoxCount = 0;
		player = null;
		pairFirst = null;
		pairSecond = null;
		bossActor = null;
		cameraZone = null;
		companion = null;
		Actor.childSprites = null;
		Actor.orbs = null;
		Actor.tornados = null;
		currentSceneId = -1;
		closing = false;
		restoreBytes();
	}
	private static void loadFont()
			throws Exception
	{
		openResource("/1");
		// Font is model 0 of resource "/1".
		textRenderer = loadModel(0);
		closeResource();
	}
	private static void loadPairSprites()
			throws Exception
	{
		// Sets 33 and 31 are rendered at once and their raw data released; "/2" stays open for
		// loadSprite17.
		openResource("/2");
		spriteSets[33] = loadModel(33);
		spriteSets[31] = loadModel(31);
		spriteSets[31].renderFrames(0, 0, -1, -1);
		spriteSets[31].releaseRawData();
		spriteSets[33].renderFrames(0, 0, -1, -1);
		spriteSets[33].releaseRawData();
	}
	private static void loadSprite17()
			throws Exception
	{
		// Model 17 loads from the still-open "/2"; its raw data is kept.
		spriteSets[17] = loadModel(17);
		closeResource();
	}
	private static void loadLevelFile(int level)
			throws Exception
	{
		// Block 0 holds the spawn records and block 1 the scripts.
		openResource(resourceNames[level]);
		byte actorRecords[] = readBlock(0);
		byte scripts[] = readBlock(1);
		closeResource();
		spawnRecords = actorRecords;
		loadScripts(scripts);
	}
	private static void buildSpriteFlags()
	{
		// Marks each sprite set a stage needs: one per spawned kind from Actor.spriteSetOfKind,
		// extra sets for certain kinds and stages, and a fixed common set.
		for(int i = 0; i < 52; i++)
			spritesNeeded[i] = 0;

		// Holds up to 20 shorts per record. Only the kind, record[0], is used here.
		short record[] = new short[20];
		int j = 0;
		do
		{
			if(j >= spawnRecords.length)
				break;
			int k = spawnRecords[j++];
			// Each record is a count byte then little-endian shorts; only the first short, the
			// kind, is used here.
			for(int l = 0; l < k; l++)
				record[l] = (short)((spawnRecords[j++] & 0xff) + (spawnRecords[j++] << 8));

			// A spriteSetOfKind entry of -1 means no sprite. markSprite also ignores negative indexes.
			if(record[0] < Actor.spriteSetOfKind.length && Actor.spriteSetOfKind[record[0]] != -1)
				spritesNeeded[Actor.spriteSetOfKind[record[0]]] = 1;
			if(record[0] == 42 || record[0] == 78)
			{
				markSprite(18);
				if(record[0] == 78)
					markSprite(44);
			} else
			if(record[0] == 41)
			{
				markSprite(29);
				markSprite(30);
				markSprite(36);
			}
			if(record[0] == 68)
				markSprite(2);
			else
			if(record[0] == 38)
				markSprite(20);
		} while(true);
		markSprite(17);
		markSprite(50);
		if(currentLevel <= 1)
			markSprite(22);
		markSprite(31);
		markSprite(37);
		markSprite(16);
		markSprite(38);
		markSprite(51);
		markSprite(42);
		if(currentLevel <= 1)
			markSprite(23);
		if(currentLevel == 0)
		{
			markSprite(35);
			markSprite(49);
			markSprite(13);
		} else
		if(currentLevel == 6)
		{
			markSprite(48);
			markSprite(49);
			markSprite(13);
			markSprite(14);
			markSprite(11);
		} else
		if(currentLevel == 8)
		{
			markSprite(48);
			markSprite(49);
			markSprite(13);
		} else
		if(currentLevel == 9)
		{
			markSprite(48);
			markSprite(49);
		} else
		if(currentLevel == 4)
			markSprite(49);
		else
		if(currentLevel == 16)
		{
			markSprite(39);
			markSprite(49);
		} else
		if(currentLevel == 10)
		{
			markSprite(44);
			markSprite(26);
			markSprite(48);
		}
		markSprite(38);
		// Some sets pull others in: a kind's set being needed marks a companion set.
		if(spritesNeeded[Actor.spriteSetOfKind[14]] == 1)
			markSprite(25);
		if(spritesNeeded[Actor.spriteSetOfKind[73]] == 1 || spritesNeeded[Actor.spriteSetOfKind[83]] == 1 || currentLevel != 4 && currentLevel != 6)
			markSprite(19);
		if(spritesNeeded[Actor.spriteSetOfKind[13]] == 1)
			markSprite(11);
		if(spritesNeeded[Actor.spriteSetOfKind[90]] == 1)
			markSprite(14);
		if(spritesNeeded[Actor.spriteSetOfKind[90]] == 1 || spritesNeeded[Actor.spriteSetOfKind[92]] == 1)
			markSprite(15);
		if(spritesNeeded[Actor.spriteSetOfKind[83]] == 1)
		{
			markSprite(19);
			markSprite(44);
		}
		markSprite(3);
	}
	private static void markSprite(int i)
	{
		if(i >= 0)
			spritesNeeded[i] = 1;
	}
	// Runs one step of stage loading; returns true once the final step has run
	private static boolean runLoadStep(int step)
	{
		// Steps follow frameCounter: 1 strings, 3 buffer, 4..13 sheets, 14 layers, 15 level file,
		// 17 sprite flags, 18..69 one sprite set each, 70 icons, 78 the stage, 79 done; other
		// steps only run gc.
		try
		{
			if(step == 1)
			{
				overlayImage = null;
				stageCleared = false;
				loadStrings(currentLevel == 16 ? 12 : currentLevel + 1);
				if(currentLevel == 8 || currentLevel == 9)
				{
					focusLayer = -1;
				}
				return false;
			}
			if(step == 3)
			{			
				createBuffer();
				return false;
			}
			if(step < 14)
			{
				// Steps 4..13 pass 0..9 to loadSheet; 9 only runs gc.
				loadSheet(step - 4, currentLevel);
				return false;
			}
			if(step < 15)
			{
				loadSection(currentLevel, true);
				return false;
			}
			if(step == 15)
			{
				loadLevelFile(currentLevel);
				return false;
			}
			if(step == 17)
			{
				openResource("/2");
				buildSpriteFlags();
				return false;
			}
			if(step < 70 && step > 17)
			{
				// Step 18 + j loads set j when needed, from "/2", opened at step 17 and closed at
				// step 70.
				int j = step - 18;
				if(spritesNeeded[j] == 1)
				{
					// Sets 31 and 17 stay loaded from boot and are not read again.
					if(31 != j && 17 != j)
						spriteSets[j] = loadModel(j);
					if(j == 20)
					{
						Sprite.applyTint(spriteSets[j], 0, 0xFFDC42);
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
					if(j == 30)
					{
						// Set 30 is rendered through set 29, and slot 30 is then cleared.
						spriteSets[29].renderFrameRange(spriteSets[j], 0, 0, -1, -1);
						spriteSets[29].releaseRawData();
						spriteSets[j] = null;
						return false;
					}
					if(j == 36)
					{
						Sprite.applyTint(spriteSets[j], 0, 0);
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
					if(j == 22)
					{
						Sprite.applyTint(spriteSets[j], 0, 0xffffff);
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
					if(j == 38)
					{
						Sprite.applyAlpha(spriteSets[j], 0, 221);
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
					if(j == 50)
					{
						Sprite.applyTint(spriteSets[j], 0, 0xFF009FFF);
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
					// On stage 0, set 6 is scaled to one tenth of its denominator, scaleDen 10,
					// with scaled frames built.
					if(j == 6 && currentLevel == 0)
					{
						spriteSets[j].scaleDen = 10;
						spriteSets[j].buildScaledFrames();
						return false;
					}
					// These sets render palette 0 now and drop raw data; others keep it.
					if(j == 24 || j == 25 || j == 27 || j == 28 || j == 12 || j == 0 || j == 49 || j == 5 || j == 7 || j == 8 || j == 9 || j == 12 || j == 14 || j == 15 || j == 16 || j == 21 || j == 33 || j == 23 || j == 41 || j == 35 || j == 42 || j == 13 || j == 11)
					{
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
				}
				return false;
			}
			if(step == 70)
			{
				closeResource();
				loadIcons();
				return false;
			}
			if(step == 75)
				return false;
			if(step == 76)
			{
				System.gc();
				return false;
			}
			if(step == 77)
				return false;
			if(step == 78)
			{
				// loadLevelTables must run before either stage build, because loadStage reads
				// stageRemovedUids, removedCount and spawnMarks.
				loadLevelTables();
				// A resume restores the stage from the save, then restores state and zones, and
				// clears the flag.
				if(resumeFromSave)
				{
					loadStageFromSave(true);
					restoreState();
					updateZones();
					resumeFromSave = false;
					return false;
				}
				loadStage(false);
				return false;
			}
			if(step <= 78)
			{
				System.gc();
				return false;
			} else
			{
				Actor.showIcon(Actor.selectedTab);
				return true;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}
	private static void unloadAll()
	{
		// Drops everything the stage loaded: actors, scripts, tile data and sheets, sprite sets
		// other than 17, 31 and 33, scaled images and stage strings; the stage is marked unsaved.
		saveNeeded = false;
		resetAll();
		spawnRecords = null;
		driftReady = false;
		Actor.resetGame();
		clearSorted();
		releaseScripts();
		releaseTileAtlas();
		releaseBuffers();
		altLayerSheet = null;
		layerDSheet = null;
		layerESheet = null;
		backLayerSheet = null;
		for(int i = 0; i < 52; i++)
		{
			if(i == 33 || i == 31 || i == 17)
				continue;
			spriteSets[i] = null;
		}

		if(Sprite.scaledImages != null)
		{
			for(int j = 0; j < Sprite.scaledImages.length; j++)
				Sprite.scaledImages[j] = null;

			Sprite.scaledImages = null;
		}
		for(int k = 1; k < 13; k++)
			unloadStrings(k);

		System.gc();
	}
	private static void clearActorLists()
	{
		for(int i = 0; i < maxPaint; i++)
			if(paintList[i] != null)
			{
				paintList[i].attached = null;
				paintList[i] = null;
			}

		paintCount = 0;
		updateCount = 0;
		for(int j = 0; j < maxUpdate; j++)
			if(updateList[j] != null)
			{
				updateList[j].attached = null;
				updateList[j] = null;
			}

		// The count is reset first; the loop then walks the whole maxCineActors capacity.
		cineCount = 0;
		for(int k = 0; k < maxCineActors; k++)
			if(cineActors[k] != null)
			{
				cineActors[k].attached = null;
				cineActors[k] = null;
			}

	}
	private static void loadLevelTables()
	{
		// Stage 16 returns early and keeps the previous removedCount and stageRemovedUids; loadStage
		// does not check them on that stage.
		if(currentLevel == 16)
			return;
		// Reads removed counts at 90..111, uids at 112..771 (11 stages of 30 shorts), and spawn
		// marks from 1127.
		for(int i = 0; i < 11; i++)
			removedCounts[i] = readShort(saveData, 90 + 2 * i);

		removedCount = removedCounts[currentLevel];
		for(int j = 0; j < 11; j++)
		{
			for(int k = 0; k < 30; k++)
				removedUids[j][k] = readShort(saveData, 112 + j * 30 * 2 + k * 2);

		}
		// stageRemovedUids is the removedUids row itself rather than a copy, so writes through it change
		// removedUids.
		stageRemovedUids = removedUids[currentLevel];
		for(int l = 0; l < maxActors; l++)
			spawnMarks[l] = readByte(saveData, 1127 + l);

	}
	private static void resetPlayerStats()
	{
		playerHealth = 60;
		playerMaxHealth = 60;
		playerMagic = 60;
		playerMaxMagic = 60;
		healthPieces = 0;
		magicPieces = 0;
		money = 0;
	}
	private static void restoreState()
	{
		if(currentLevel == 4)
		{
			Actor.pairStarted = readByte(saveData, 772) == 1;
			if(pairFirst != null && Actor.pairStarted)
			{
				pairSecond.posX = pairFirst.posX = readShort(saveData, 773);
				pairSecond.posY = pairFirst.posY = readShort(saveData, 775);
				pairSecond.state = pairFirst.state = readInt(saveData, 777);
			}
		}
		if(player != null && !sceneLoaded)
		{
			player.posX = readShort(saveData, 18);
			player.posY = readShort(saveData, 20);
			player.facingLeft = readShort(saveData, 22) == 1;
			stageCleared = readShort(saveData, 24) == 1;
			// On stages 6 and 9 the player comes back 20 px higher than saved.
			if(currentLevel == 6)
				player.posY -= 20;
			if(currentLevel == 9)
				player.posY -= 20;
		}
		restoreProgress();
		Actor.fruitTimer = readShort(saveData, 28);
		if(player != null && !sceneLoaded)
		{
			// The player's state is set only after restoreProgress has run.
			player.setState(readShort(saveData, 26));
		}
		for(int i = 0; i < 3; i++)
			Actor.collected[i] = readByte(saveData, 802 + i);

	}
	private static void restoreProgress()
	{
		// Offsets 30..79: four 2-entry short arrays interleaved at 32..47, upgradePaid at 48..63, six
		// counters at 64..75, and money as an int at 76..79. The counters are not stored in
		// declaration order, so these offsets must match whatever writes saveData.
		Actor.selectedTab = readShort(saveData, 30);
		for(int i = 0; i < 2; i++)
		{
			Actor.attackLevel[i] = readShort(saveData, 32 + 2 * i);
			Actor.speedLevel[i] = readShort(saveData, 36 + 2 * i);
			Actor.spellLevel[i] = readShort(saveData, 40 + 2 * i);
			Actor.guardLevel[i] = readShort(saveData, 44 + 2 * i);
		}
		playerMaxHealth = readShort(saveData, 64);
		playerHealth = readShort(saveData, 66);
		healthPieces = readShort(saveData, 68);
		playerMaxMagic = readShort(saveData, 70);
		playerMagic = readShort(saveData, 72);
		magicPieces = readShort(saveData, 74);
		money = readInt(saveData, 76);
		for(int j = 0; j < 8; j++)
			upgradePaid[j] = readShort(saveData, 48 + j * 2);

		// Offsets 781..791 hold eleven bonus flags in the order storeState writes them, bonus6
		// before bonus5 in both.
		Actor.bonus1 = readByte(saveData, 781) == 1;
		Actor.bonus2 = readByte(saveData, 782) == 1;
		Actor.bonus3 = readByte(saveData, 783) == 1;
		Actor.bonus4 = readByte(saveData, 784) == 1;
		Actor.bonus6 = readByte(saveData, 785) == 1;
		Actor.bonus5 = readByte(saveData, 786) == 1;
		Actor.bonus7 = readByte(saveData, 787) == 1;
		Actor.bonus8 = readByte(saveData, 788) == 1;
		Actor.bonus9 = readByte(saveData, 789) == 1;
		Actor.bonus10 = readByte(saveData, 790) == 1;
		Actor.bonus11 = readByte(saveData, 791) == 1;
	}



   private static void loadStageFromSave(boolean restore) {
      // Stage 6 keeps three hazard uids at 792 and their 18-byte records at 805..858.
      if (currentLevel == 6 && restore) {
         for (int i = 0; i < 3; i++) {
            Actor.hazardUids[i] = readShort(saveData, 792 + i * 2);
         }
         for (int i = 0; i < 54; i++) {
            Actor.hazardRecords[i] = readByte(saveData, 805 + i);
         }
      }
      // On stage 9, unless the marker is 141, chain state is read: uids and sub-state at 865..871,
      // camera at 873..877, config at 879 and eleven 20-byte records at 907..1126.
      if (currentLevel == 9 && restore && readShort(saveData, 16) != 141) {
         Actor.chainHeadUid = readShort(saveData, 865);
         Actor.chainDropUid = readShort(saveData, 867);
         Actor.chainLinkUid = readShort(saveData, 869);
         Actor.chainSubState = readShort(saveData, 871);
         // chainHeadUid of 0 means no saved camera.
         if (Actor.chainHeadUid != 0) {
            cameraTargetX = readShort(saveData, 873);
            cameraTargetY = readShort(saveData, 875);
            viewX = cameraTargetX;
            viewY = cameraTargetY;
            viewBounds[0] = viewX;
            viewBounds[2] = viewX + 240;
            viewBounds[1] = viewY;
            viewBounds[3] = viewY + 320;
            deadZoneTop = readShort(saveData, 877);
         }
         for (int i = 0; i < 220; i++) {
            Actor.chainRecords[i] = readByte(saveData, 907 + i);
         }
         for (int i = 0; i < Actor.chainConfig.length; i++) {
            Actor.chainConfig[i] = readByte(saveData, 879 + i);
         }
      }
      for (int i = 0; i < 3; i++) {
         Actor.collected[i] = readByte(saveData, 802 + i);
      }
      // A resume from the continue menu builds the stage like a fresh one; a retry builds it
      // keeping removals.
      loadStage(resumeFromSave ? false : restore);
      if (currentLevel == 6 && restore) {
         currentSceneId = readShort(saveData, 859);
         for (int index = 0; index < actorsUsed; index++) {
            Actor actor = actors[index];
            for (int slot = 0; slot < 3; slot++) {
               // Hazard slots are matched to actors by uid and get their saved records back.
               if (Actor.hazardUids[slot] != -1 && Actor.hazardUids[slot] == actor.uid) {
                  Actor.hazards[slot] = actor;
                  loadActor(Actor.hazards[slot], slot);
               }
            }
            if (currentSceneId != -1) {
               if (currentSceneId == actor.uid) {
                  actor.flags |= 0x10;
                  actor.flags &= ~0x20;
               }
               if (actor.linkId == currentSceneId) {
                  // The linked actor comes back at the saved height below the camera top, and the
                  // view returns to that top: offset 861 holds viewY + 2 and 863 the actor's
                  // distance below it.
                  short top = readShort(saveData, 861);
                  int base = top + readShort(saveData, 863);
                  int y = top - 2;
                  viewY = y;
                  cameraTargetY = y;
                  viewBounds[1] = y;
                  actor.anchorY2 = actor.posY - base;
                  actor.posY = base;
                  viewBounds[3] = viewY + 320;
                  actor.flags |= 0x10;
                  actor.flags &= ~0x20;
                  sceneCameraMode = 4;
               }
            }
         }
         for (int slot = 0; slot < 3; slot++) {
            if (Actor.hazardUids[slot] == -1) {
               Actor.hazards[slot] = null;
            }
         }
      }
      if (currentLevel == 9 && restore) {
         currentSceneId = readShort(saveData, 859);
         for (int index = 0; index < actorsUsed; index++) {
            Actor actor = actors[index];
            // The chain head is matched by uid; its segments get their eleven saved records.
            if (Actor.chainHeadUid == actor.uid && Actor.chainHeadUid != 0) {
               Actor.clearChain();
               Actor.chain[0] = actor;
               loadActorRecord(Actor.chain[0], 0);
            }
            if (currentSceneId != -1 && currentSceneId == actor.uid) {
               actor.flags |= 0x10;
               actor.flags &= ~0x20;
            }
         }
         if (Actor.chainHeadUid != 0) {
            loadActorConfig(Actor.chain[0]);
         }
         if (Actor.chain[0] != null) {
            Actor.chain[0].subState = Actor.chainSubState;
            Actor.chain[0].initSegments();
            for (int i = 1; i < 11; i++) {
               loadActorRecord(Actor.chain[i], i);
            }
            for (int i = 0; i < 10; i++) {
               Actor.chain[i].setPathPoint(Actor.chain[i + 1].posX, Actor.chain[i + 1].posY);
            }
            // Sub-state 1 relinks the chain; otherwise the dropped actor is removed.
            if (Actor.chainSubState == 1) {
               Actor.chain[0].linkedActor = findActorById(Actor.chainLinkUid);
            } else {
               removeActor(findActorById(Actor.chainDropUid));
            }
            if (Actor.chain[0].linkedActor != null) {
               Actor.chain[0].linkedActor.flags |= 0x10;
               Actor.chain[0].linkedActor.flags &= ~0x20;
            }
         }
      }
   }

   private static void restartFromSave() {
      // Retry: rebuilds the stage from the save, restores progress with full health, rewinds
      // scripts and camera and returns to play.
      resetAll();
      Actor.resetGame();
      Actor.clearSpellActors();
      clearOptionFlags();
      clearSorted();
      loadLevelTables();
      loadStageFromSave(true);
      restoreState();
      Actor.showIcon(Actor.selectedTab);
      playerHealth = playerMaxHealth;
      resetScripts();
      resetCamera();
      letterboxHeight = 0;
      letterboxTarget = 0;
      setScreen(8);
   }

   // reads a block and the width/height stored in the block after it
   private static byte[] readChunk(int index) throws Exception {
      // mapWidth and mapHeight are overwritten by every call, so callers copy them before
      // the next one.
      byte[] data = readBlock(index);
      seekChunk(index + 1);
      mapWidth = readUnsignedShort();
      mapHeight = readUnsignedShort();
      return data;
   }

   private static byte[] readRaw(int index) throws Exception {
      // Returns block index without reading a size.
      return readBlock(index);
   }

   private static boolean isSpecial(int type) {
      // Types 10 and 15 have no back or alternate layer.
      return type == 10 || type == 15;
   }

   private static void loadSection(int level, boolean forStage) throws Exception {
      // Reads the alternate and back layers from the shared resource, then the cell grid and main
      // layers from the level's own; map screens read different block numbers from stages.
      if (!isSpecial(level)) {
         openResource(resourceAliases[level]);
         altLayerTiles = readChunk(!forStage ? 6 : 11);
         altLayerAttr = readRaw(!forStage ? 8 : 13);
         altLayerWidth = mapWidth;
         altLayerHeight = mapHeight;
         backLayerTiles = readChunk(!forStage ? 9 : 14);
         backLayerFlips = readRaw(!forStage ? 11 : 16);
         backLayerWidth = mapWidth;
         backLayerHeight = mapHeight;
         closeResource();
      }
      openResource(resourceNames[level]);
      if (forStage) {
         cellGrid = readChunk(2);
      }
      layerD = readChunk(forStage ? 5 : 0);
      layerDIndex = readRaw(forStage ? 7 : 2);
      layerE = readChunk(forStage ? 8 : 3);
      layerEIndex = readRaw(forStage ? 10 : 5);
      // Main map size comes from the last readChunk, layer E's.
      mapPixelWidth = mapWidth * 20;
      mapPixelHeight = mapHeight * 20;
      closeResource();
      if (forStage) {
         // Cells stored as -1 become 0.
         for (int i = 0; i < cellGrid.length; i++) {
            if (cellGrid[i] == -1) {
               cellGrid[i] = 0;
            }
         }
      }
      lastIndex = -1;
   }

   private static void releaseBuffers() {
      altLayerTiles = null;
      altLayerAttr = null;
      layerD = null;
      layerDIndex = null;
      layerE = null;
      layerEIndex = null;
      cellGrid = null;
      backLayerTiles = null;
      backLayerFlips = null;
   }

   public static int getCell(int x, int y) {
      // Inside the map returns the cell. Above the top it returns 0 on type-3 stages and 24
      // otherwise; outside the sides or bottom, 0 on type-2 stages and 24 otherwise.
      if (x >= 0 && x < mapWidth && y < mapHeight) {
         if (stageTypes[currentLevel] == 3) {
            if (y < 0) {
               return 0;
            }
         } else if (y < 0) {
            return 24;
         }
         return cellGrid[x + y * mapWidth];
      }
      if (stageTypes[currentLevel] == 2) {
         return 0;
      }
      return 24;
   }

   public static void setCell(int x, int y, int value) {
      // Writes are ignored outside the map.
      if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
         cellGrid[x + y * mapWidth] = (byte) value;
      }
   }

   private static void loadSinTable() throws Exception {
      openResource("/22");
      seekChunk(0);
      sinTable = new int[256];
      for (int i = 0; i < 256; i++) {
         // Each entry is a 4-byte little-endian int.
         sinTable[i] = readIntLE();
      }
      closeResource();
   }

   private static void loadPatterns() throws Exception {
      openResource("/23");
      byte[] data = readBlock(0);
      closeResource();
      ByteArrayInputStream in = new ByteArrayInputStream(data);
      DataInputStream dataInputStream = new DataInputStream(in);
      // Patterns use big-endian ints from DataInputStream: a count, then per pattern a length and
      // its values.
      patterns = new int[dataInputStream.readInt()][];
      for (int i = 0; i < patterns.length; i++) {
         int count = dataInputStream.readInt();
         patterns[i] = new int[count];
         for (int j = 0; j < count; j++) {
            patterns[i][j] = dataInputStream.readInt();
         }
      }
   }

   // integer approximation of sqrt(x*x + y*y)
   public static int approxMagnitude(int x, int y) {
      // Example: (3, 4) gives 4 * 1007 + 3 * 441 = 5351, less 160 because 4 < 48, plus 512,
      // shifted right 10, which is 5.
      if (x < 0) {
         x = -x;
      }
      if (y < 0) {
         y = -y;
      }
      int min;
      int max;
      if (x < y) {
         min = x;
         max = y;
      } else {
         min = y;
         max = x;
      }
      int result = max * 1007 + min * 441;
      if (max < min << 4) {
         result -= max * 40;
      }
      return result + 512 >> 10;
   }

   // the table holds 256 steps over a full turn
   public static int sinDeg(int n) {
      // Example: 90 degrees maps to entry 64; cosDeg(0) reads the same entry.
      while (n < 0) {
         n += 360;
      }
      return sinTable[n % 360 * 256 / 360];
   }

   public static int cosDeg(int n) {
      return sinDeg(90 - n);
   }

   public static int randomRange(int min, int max) {
      // Equal bounds return that bound. Otherwise, for max > min, the result lies in [min, max).
      if (max == min) {
         return max;
      }
      // Example: randomRange(0, 3) gives 0, 1 or 2.
      int nextInt;
      if ((nextInt = random.nextInt()) < 0) {
         nextInt *= -1;
      }
      return min + nextInt % (max - min);
   }

   public static int approxLength(int x, int y) {
      if (x == 0 && y == 0) {
         return 0;
      }
      if (x < 0) {
         x = -x;
      }
      if (y < 0) {
         y = -y;
      }
      int min = (x > y) ? y : x;
      // Example: (30, 40) gives 70 - 15 - 7 + 3 = 51.
      return x + y - (min >> 1) - (min >> 2) + (min >> 3);
   }

   private static Sprite loadModel(int index) throws Exception {
      // Builds a Sprite from a block of the open resource.
      Sprite sprite = new Sprite();
      sprite.loadFromBytes(readBlock(index), 0);
      return sprite;
   }

   public static Sprite getModel(int n) {
      return spriteSets[n];
   }

   private static void loadStrings(int n) throws Exception {
      // Loads string table n from resource "/20"; table 0's "#SK" placeholders are then filled
      // from string 29, which is dropped.
      openResource("/20");
      byte[] data = readBlock(n);
      closeResource();
      parseStrings(n, data);
      String skipText = strings[0][29];
      for (int i = 0; i < skipKeyStringIds.length; i++) {
         int id = skipKeyStringIds[i];
         strings[0][id] = replaceSubstring(strings[0][id], "#SK", skipText);
      }
      strings[0][29] = null;
   }

   private static void unloadStrings(int n) {
      clearStrings(n);
   }

   private static void parseStrings(int n, byte[] array) {
      if (array == null) {
         return;
      }
      // Skips a 6-byte header, reads a count, then that many UTF strings, upper-cased and trimmed;
      // a read error leaves the table as far as it got.
      try {
         InputStream in = new ByteArrayInputStream(array);
         DataInputStream dataIn = new DataInputStream(in);
         dataIn.skip(6L);
         short count = dataIn.readShort();
         strings[n] = new String[count];
         for (int i = 0; i < count; i++) {
            strings[n][i] = dataIn.readUTF().toUpperCase().trim();
         }
         dataIn.close();
         in.close();
      } catch (Exception ex) {
      }
   }

   private static void clearStrings(int n) {
      strings[n] = null;
   }

   static String getString(int table, int id) {
      return strings[table][id];
   }

   static int writeByte(byte[] array, int n, int value) {
      // Little-endian writers return the offset after what they wrote.
      array[n++] = (byte) value;
      return n;
   }

   static int writeShort(byte[] array, int n, short value) {
      array[n++] = (byte) (value & 0xFF);
      array[n++] = (byte) (value >>> 8 & 0xFF);
      return n;
   }

   static int writeInt(byte[] array, int n, int value) {
      array[n++] = (byte) (value & 0xFF);
      array[n++] = (byte) (value >>> 8 & 0xFF);
      array[n++] = (byte) (value >>> 16 & 0xFF);
      array[n++] = (byte) (value >>> 24 & 0xFF);
      return n;
   }

   static byte readByte(byte[] array, int n) {
      return array[n];
   }

   private static short readShort(byte[] array, int n) {
      // Reads a little-endian short, so values from 0x8000 up come back negative.
      return (short) ((array[n++] & 0xFF) | (array[n] & 0xFF) << 8);
   }

   private static int readInt(byte[] array, int n) {
      return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24;
   }

   private static void openResource(String name) throws Exception {
      // The open resource is reused when the name matches; otherwise the old one closes.
      if (resourceBase != null && name.compareTo(resourceBase) == 0) {
         return;
      }
      if (resourceStream != null) {
         closeResource();
      }
      resourceBase = name;
      resourceStream = openStream(resourceBase);
      // Header: total block count, chunk count, each chunk's first block, then the first chunk's
      // offset table.
      streamEnd = (short) readUnsignedShort();
      chunkCount = (short) readUnsignedShort();
      chunkStarts = new short[chunkCount];
      for (int i = 0; i < chunkCount; i++) {
         chunkStarts[i] = (short) readUnsignedShort();
      }
      chunkIndex = 0;
      loadChunk();
   }

   private static void loadChunk() throws Exception {
      // A chunk's block count is the next chunk's start, or the total for the last chunk, minus
      // its own start.
      int end = (chunkIndex == chunkCount - 1) ? streamEnd : chunkStarts[chunkIndex + 1];
      int count = end - chunkStarts[chunkIndex];
      chunkOffsets = new int[count + 1];
      for (int i = 0; i < count + 1; i++) {
         chunkOffsets[i] = readIntLE();
      }
   }

   private static void closeResource() throws Exception {
      if (resourceStream != null) {
         resourceStream.close();
         resourceStream = null;
      }
      streamPos = 0;
   }

   // positions the stream at the given block and returns its length
   private static int seekChunk(int n) throws Exception {
      int index;
      // Finds the chunk holding block n: the last one starting at or before n.
      for (index = chunkCount - 1; index >= 0 && chunkStarts[index] > n; index--) {
      }
      if (chunkIndex != index) {
         chunkIndex = index;
         closeResource();
         if (chunkIndex == 0) {
            // Chunk 0 is the base name and its header is read again to reach the same stream
            // position; chunk k is the name followed by "." and k.
            resourceStream = openStream(resourceBase);
            readUnsignedShort();
            readUnsignedShort();
            for (int i = 0; i < chunkCount; i++) {
               readUnsignedShort();
            }
         } else {
            resourceStream = openStream(new StringBuffer().append(resourceBase).append(".").append(chunkIndex).toString());
         }
         loadChunk();
      } else if (resourceStream == null) {
         resourceStream = openStream((chunkIndex == 0) ? resourceBase : new StringBuffer().append(resourceBase).append(".").append(chunkIndex).toString());
      }
      int local = n - chunkStarts[chunkIndex];
      int offset = chunkOffsets[local];
      // Each block has a leading byte that is skipped, so its length is one less than the offset
      // gap.
      int length = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
      seekTo(offset);
      readUnsignedByte();
      return length;
   }

   private static byte[] readBlock(int index) throws Exception {
      int length;
      if ((length = seekChunk(index)) < 0) {
         return null;
      }
      byte[] data = new byte[length];
      readFully(data, 0, data.length);
      return data;
   }

   private static void seekTo(int n) throws Exception {
      // Backward seeks reopen the chunk and skip from its start; forward seeks skip the gap.
      if (streamPos == n) {
         return;
      }
      if (streamPos > n) {
         closeResource();
         if (chunkIndex == 0) {
            resourceStream = openStream(resourceBase);
         } else {
            resourceStream = openStream(new StringBuffer().append(resourceBase).append(".").append(chunkIndex).toString());
         }
      } else {
         n -= streamPos;
      }
      skipBytes(n);
   }

   private static void skipBytes(int n) throws Exception {
      if (n == 0) {
         return;
      }
      if (skipBuffer == null) {
         skipBuffer = new byte[256];
      }
      while (n > 256) {
         readFully(skipBuffer, 0, 256);
         n -= 256;
      }
      if (n > 0) {
         readFully(skipBuffer, 0, n);
      }
   }

   private static int readUnsignedByte() throws Exception {
      int read;
      // streamPos counts only bytes actually read.
      if ((read = resourceStream.read()) >= 0) {
         ++streamPos;
      }
      return read;
   }

   private static int readUnsignedShort() throws Exception {
      return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8;
   }

   private static int readIntLE() throws Exception {
      return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8 | ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
   }

   private static int readFully(byte[] b, int off, int n) throws Exception {
      int pos = off;
      int remaining = n;
      while (remaining > 0) {
         // Loops until n bytes are in; streamPos grows by n.
         int read = resourceStream.read(b, pos, remaining);
         remaining -= read;
         pos += read;
      }
      streamPos += n;
      return n;
   }

   // range decoder input; past the end it yields 0xFF
   private static int rcNextByte() {
      // Past the input end the decoder reads 255.
      if (rcPos == rcLimit) {
         return 255;
      }
      return rcBuffer[rcPos++] & 0xFF;
   }

   private static void rcInit(byte[] buffer, int limit) {
      // Starts a range decoder: full range and the first five bytes as the code.
      rcBuffer = buffer;
      rcLimit = limit;
      rcPos = 0;
      rcCode = 0L;
      rcRange = 4294967295L;
      for (int i = 0; i < 5; i++) {
         rcCode = (rcCode << 8 | (long) rcNextByte());
      }
   }

   // decodes one bit with the adaptive probability at the given index
   private static int rcDecodeBit(int index) {
      // LZMA bit decoding: bound is range/2048 times the probability of a 0, the probability moves
      // 1/32 toward the decoded bit, and the range is renormalized below 2^24.
      long bound = (rcRange >> 11) * probs[index];
      if (rcCode < bound) {
         rcRange = bound;
         int delta = 2048 - probs[index];
         probs[index] += delta >> 5;
         if (rcRange < 16777216L) {
            rcCode = (rcCode << 8 | (long) rcNextByte());
            rcRange <<= 8;
         }
         return 0;
      }
      rcRange -= bound;
      rcCode -= bound;
      probs[index] -= probs[index] >> 5;
      if (rcRange < 16777216L) {
         rcCode = (rcCode << 8 | (long) rcNextByte());
         rcRange <<= 8;
      }
      return 1;
   }

   // literal decoded with the byte at the last match distance as context
   private static int decodeLiteral(int base, byte matchByte) {
      // Matched literal: bits follow the byte at distance rep0 until one differs, then decoding
      // continues without it.
      int i = 1;
      do {
         int matchBit = matchByte >> 7 & 0x1;
         matchByte <<= 1;
         int bit = rcDecodeBit(base + ((1 + matchBit) << 8) + i);
         i = (i << 1) | bit;
         if (matchBit != bit) {
            while (i < 256) {
               i = (i << 1) | rcDecodeBit(base + i);
            }
            return i;
         }
      } while (i < 256);
      return i;
   }

   private static int decodeTree(int base) {
      // Reads eight bits from a binary tree of probabilities; the result is 256 plus the byte.
      int symbol = 1;
      do {
         symbol = (symbol << 1) | rcDecodeBit(base + symbol);
      } while (symbol < 256);
      return symbol;
   }

   private static int decodeBits(int base, int numBits) {
      int value = 1;
      for (int i = numBits; i > 0; --i) {
         value = (value << 1) + rcDecodeBit(base + value);
      }
      // Strips the leading 1. With numBits=3 and bits 101, value = 0b1101 = 13 and 5 is returned.
      return value - (1 << numBits);
   }

   private static int decodeLength(int base, int posState) {
      // Lengths: 0..7 from the low table for posState, 8..15 from the middle table, 16..271 from
      // the 8-bit high table.
      if (rcDecodeBit(base + 0) == 0) {
         return decodeBits(base + 2 + (posState << 3), 3);
      }
      if (rcDecodeBit(base + 1) == 0) {
         return 8 + decodeBits(base + 130 + (posState << 3), 3);
      }
      return 16 + decodeBits(base + 258, 8);
   }

   private static int decodeReverseBits(int base, int numBits) {
      // Bits decoded low bit first, used for distance bits and the aligned low bits.
      int i = 1;
      int result = 0;
      for (int j = 0; j < numBits; ++j) {
         int bit = rcDecodeBit(base + i);
         i = (i << 1) + bit;
         result |= bit << j;
      }
      return result;
   }

   // bits decoded with a fixed probability of one half
   private static int decodeDirectBits(int numBits) {
      // Reads bits at a fixed one half, for the middle bits of long distances.
      long range = rcRange;
      long code = rcCode;
      int result = 0;
      for (int i = numBits; i > 0; i--) {
         range >>= 1;
         result <<= 1;
         if (code >= range) {
            code -= range;
            result |= 1;
         }
         if (range < 16777216L) {
            range <<= 8;
            code = code << 8 | rcNextByte();
         }
      }
      rcRange = range;
      rcCode = code;
      return result;
   }

   // LZMA-style decoder writing outSize bytes into outBuffer
   private static void decompress(int bufferSize, int lc, int lp, int pb, byte[] input, int outSize) {
      // Decodes an LZMA-style stream from input into outBuffer, which must already hold at least
      // outSize bytes. The table needs 1846 fixed slots plus 768 per literal context. With lc=3
      // and lp=0 that is 1846 + 768*8 = 7990 shorts, so bufferSize must be at least 15980 or
      // nothing is written.
      int length = input.length;
      // Table layout by index: 0 is-match (state * 16 + posState), 192 rep, 204 rep0, 216 rep1,
      // 228 rep2, 240 rep0-long, 432 distance slots, 688 distance bits, 802 align bits, 818 match
      // lengths, 1332 rep lengths, 1846 literals.
      int probCount = 1846 + (768 << lc + lp);
      short[] model = probs;
      int state = 0;
      int afterMatch = 0;
      int prevByte = 0;
      int rep0 = 1;
      int rep1 = 1;
      int rep2 = 1;
      int rep3 = 1;
      int outPos = 0;
      int posMask = (1 << pb) - 1;
      int literalPosMask = (1 << lp) - 1;
      if (bufferSize < probCount * 2) {
         return;
      }
      for (int m = 0; m < probCount; ++m) {
         model[m] = 1024;
      }
      rcInit(input, length);
      while (outPos < outSize) {
         int posState = outPos & posMask;
         // A 0 bit decodes a literal; otherwise a match or a repeat of a recent distance.
         if (rcDecodeBit(0 + (state << 4) + posState) == 0) {
            int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
            // State after a literal falls back toward 0, as in LZMA.
            if (state < 4) {
               state = 0;
            } else if (state < 10) {
               state -= 3;
            } else {
               state -= 6;
            }
            if (afterMatch != 0) {
               prevByte = decodeLiteral(literalBase, outBuffer[outPos - rep0]) & 0xFF;
               afterMatch = 0;
            } else {
               prevByte = decodeTree(literalBase) & 0xFF;
            }
            outBuffer[outPos++] = (byte) prevByte;
            continue;
         }
         afterMatch = 1;
         int len;
         if (rcDecodeBit(192 + state) == 1) {
            if (rcDecodeBit(204 + state) == 0) {
               if (rcDecodeBit(240 + (state << 4) + posState) == 0) {
                  // Short repeat: one byte copied from distance rep0.
                  state = state < 7 ? 9 : 11;
                  prevByte = outBuffer[outPos - rep0] & 0xFF;
                  outBuffer[outPos++] = (byte) prevByte;
                  continue;
               }
            } else {
               int distance;
               if (rcDecodeBit(216 + state) == 0) {
                  distance = rep1;
               } else {
                  if (rcDecodeBit(228 + state) == 0) {
                     distance = rep2;
                  } else {
                     distance = rep3;
                     rep3 = rep2;
                  }
                  rep2 = rep1;
               }
               rep1 = rep0;
               rep0 = distance;
            }
            len = decodeLength(1332, posState);
            state = state < 7 ? 8 : 11;
         } else {
            rep3 = rep2;
            rep2 = rep1;
            rep1 = rep0;
            state = state < 7 ? 7 : 10;
            len = decodeLength(818, posState);
            // Distance slot uses the length state, up to 3; slots below 4 are the distance itself.
            int posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6);
            int distance;
            if (posSlot >= 4) {
               int numBits = (posSlot >> 1) - 1;
               int base = (2 | posSlot & 1) << numBits;
               distance = posSlot < 14
                     ? base + decodeReverseBits(688 + base - posSlot - 1, numBits)
                     : base + (decodeDirectBits(numBits - 4) << 4) + decodeReverseBits(802, 4);
            } else {
               distance = posSlot;
            }
            rep0 = distance;
            rep0++;
         }
         // Matches are at least 2 long and copy byte by byte, so they may overlap what they write.
         len += 2;
         do {
            prevByte = outBuffer[outPos - rep0] & 0xFF;
            outBuffer[outPos++] = (byte) prevByte;
         } while (--len > 0 && outPos < outSize);
      }
   }


    /**
     * Expects a 13-byte header followed by the compressed payload, and leaves the decoded bytes in
     * outBuffer for the caller to take.
     */
    private static void decodeResource(byte data[]) throws Exception {
        byte header[] = new byte[13];
        byte payload[] = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);
        int headerBytes[] = new int[5];
        for (int j = 0; j < 5; j++)
            headerBytes[j] = header[j] & 0xFF;

        int rawSize = 0;
        // Output size is the little-endian int at bytes 5..8.
        for (int j = 0; j < 4; j++)
            rawSize += (header[j + 5] & 0xFF) << (j << 3);

        // Property byte is (pb * 5 + lp) * 9 + lc. Example: 93 gives pb 2, lp 0, lc 3.
        int props = headerBytes[0];
        int posBits = 0;
        for (; props >= 45; props -= 45)
            posBits++;

        int literalPosBits = 0;
        for (; props >= 9; props -= 9)
            literalPosBits++;

        int literalContextBits = props;
        int bufSize = 1846 + (768 << props + literalPosBits);
        outBuffer = new byte[rawSize];
        probs = new short[bufSize];
        decompress(bufSize * 2, literalContextBits, literalPosBits, posBits, payload, rawSize);
        // The decoder's working buffers are dropped right after use so the next allocation can
        // reuse the heap; only outBuffer keeps the output.
        probs = null;
        rcBuffer = null;
        System.gc();
    }
    private static InputStream openStream(String name) {
        // Reads a resource prefixed by a 4-byte big-endian length, decodes it and returns a stream
        // over the result, or null on any error. String.class resolves the name, so names start
        // with "/".
        try {
            DataInputStream stream = new DataInputStream(
                    (name.getClass()).getResourceAsStream(name));
            byte data[] = new byte[stream.readInt()];
            stream.readFully(data);
            stream.close();
            decodeResource(data);
            ByteArrayInputStream in = new ByteArrayInputStream(outBuffer);
            outBuffer = null;
            return in;
        } catch (Exception e) {
            return null;
        }
    }
    private static void drawMainMenu() {
        // Main menu: the secret key sequence toggles god mode, debug keys change the stage, and
        // the menu rows are drawn and handled.
        if (updateSecret())
            Actor.godMode = !Actor.godMode;
        setClipArea(0, 0, 240, 320);
        if (backgroundImage == null)
            loadSpriteSet(0, true);
        drawImage(backgroundImage, 0, 0, 0);
        drawFrame(23, 100, 194, 177, 217);
        if (debugMode) {
            textRenderer.currentPalette = 0;
            textRenderer.drawText(graphics, "is GOD MODULE!", 237, 20, 9);
        }
        if (debugMode) {
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer()).append("level :").append(currentLevel).toString(), 0, 10, 0);
            // In debug mode mask 1 cycles the stage 0..10 and mask 2048 loads it at once.
            if (isKeyPressed(1))
                currentLevel++;
            if (currentLevel > 10)
                currentLevel = 0;
            if (isKeyPressed(2048)) {
                backgroundImage = null;
                setScreen(9);
            }
        }
        textRenderer.currentPalette = 0;
        // Fewer visible rows move the menu down 9 px each.
        drawMenu(currentMenu, 120, 117 + menuRowCount() * 9);
        textRenderer.currentPalette = 0;
        if (menuConfirmOpen)
            drawPopup();
        else
        moveMenuCursor(menuLabels[currentMenu].length, false);
        handleMenuAction(currentMenu);
    }

    private static String menuLabel(int menuIndex, int index) {
        return getString(0, menuLabels[menuIndex][index]);
    }
    private static int menuRowCount() {
        // Menu 0 adds two rows of offset; a disabled dialog adds one more.
        int count;
        count = currentMenu == 0 ? 2 : 0;
        if (!Dialog.isEnabled())
            count++;
        return count;
    }
    private static void drawMenu(int menuIndex, int startX, int startY) {
        int i;
        int drawnCount;
        drawnCount = 0;
        for (i = 0; i < menuLabels[menuIndex].length; i++) {
            // Rows with label 4 show in menus 0 and 2 only while Dialog is enabled; visible rows
            // are 18 px apart.
            if (menuIndex != 0 && menuIndex != 2 || Dialog.isEnabled() || menuLabels[menuIndex][i] != 4) {
                String text;
                int x;
                text = menuLabel(menuIndex, i);
                x = startX;
                // Highlight: pause uses palettes 2 and 5, other menus 4 and 5; rows with label 4
                // or 5 use 2 when not selected and enabled.
                if (((menuIndex != 0 && menuIndex != 2)
                        || !Dialog.isEnabled() || menuLabels[menuIndex][i] != 4)
                        && ((menuIndex != 0 && menuIndex != 2)
                        || !Dialog.isEnabled() || menuLabels[menuIndex][i] != 5))
                    if (menuIndex == 1)
                        textRenderer.currentPalette = menuCursor == i ? 2 : 5;
                    else
                    textRenderer.currentPalette = menuCursor == i ? 4 : 5;
                else
                    textRenderer.currentPalette = menuCursor == i ? 4 : 2;

                // The sound row adds string 23 or 24 for on or off.
                if (menuLabels[menuIndex][i] == 6)
                    textRenderer.drawText(graphics, (new StringBuffer())
                            .append(text).append(": ")
                            .append(getString(soundOn ? 0 : 0, soundOn ? 23 : 24)).toString(), x,
                                    18 * drawnCount + startY, 3);
                else
                    textRenderer.drawText(graphics, text, x, 18 * drawnCount + startY, 3);
                if (menuLabels[menuIndex][i] == 4)
                    Dialog.drawIcon(graphics, newIconImage, x + Sprite.textWidth / 2 + 0, (18 * drawnCount + startY) - 2, 6);
                if (menuCursor == i)
                    if (menuIndex == 1) {
                        spriteSets[33].drawFrameTransformed(graphics, 1,cycleFrame(menuTick, 1), 62, 110 + i * 18 - 2, 0, 0, 0);
                        spriteSets[33].drawFrameTransformed(graphics, 1, cycleFrame(menuTick, 1), 178, 110 + i * 18 - 2, 1, 0, 0);
                    } else if (menuLabels[menuIndex][i] == 4)
                        spriteSets[33].drawFrameTransformed(graphics, 1, cycleFrame(menuTick, 1), 33, startY + drawnCount * 18 - 2, 0, 0, 0);
                    else
                        spriteSets[33].drawFrameTransformed(graphics, 1, cycleFrame(menuTick, 1), 45, startY + drawnCount * 18, 0, 0, 0);
                drawnCount++;
            }
        }

        menuTick++;
        drawMessage(menuIndex != 1 ? "" : getString(0, 18), getString(0, 21));
    }
    private static void moveMenuCursor(int itemCount, boolean horizontal) {
        // Moves menuCursor by one with wrap; moving back adds itemCount - 1 so it never goes below
        // 0.
        if (itemCount <= 0)
            return;
        if (isKeyPressed(!horizontal ? Actor.KEY_UP : Actor.KEY_LEFT)) {
            playTrackOnce(11);
            menuCursor += itemCount - 1;
            menuCursor %= itemCount;
            // Going back, landing on the hidden label-4 entry moves the cursor one more place back.
            if ((currentMenu == 0 || currentMenu == 2) && menuLabels[currentMenu][menuCursor] == 4 && !Dialog.isEnabled()) {
                menuCursor += itemCount - 1;
                menuCursor %= itemCount;
            }
            if ((currentMenu == 0 || currentMenu == 2) && horizontal) {
                menuTick = 0;
                return;
            }
        }
        else if (isKeyPressed(!horizontal ? Actor.KEY_DOWN : Actor.KEY_RIGHT)) {
            if (horizontal)
                menuTick = 0;
            playTrackOnce(11);
            menuCursor++;
            menuCursor %= itemCount;
            // Going forward, landing on the hidden label-4 entry moves the cursor one more place,
            // wrapping.
            if ((currentMenu == 0 || currentMenu == 2) && menuLabels[currentMenu][menuCursor] == 4 && !Dialog.isEnabled()) {
                menuCursor += 1;
                menuCursor %= itemCount;
            }
        }
    }


    private static void loadScripts(byte data[]) {
        // Script format: a count byte, then per script a 2-byte id, a block count, two skipped
        // bytes, and blocks. A block is a type, a skipped byte, a 2-byte id for types 2 and 3, a
        // group count, and groups of a 2-byte start state, a command count and commands.
        int offset = 0;
        scriptData = new byte[data[offset++]][][];
        scriptIds = new short[scriptData.length];
        scriptOffsets = new int[scriptData.length][];
        
        for (int i = 0; i < scriptData.length; i++) {
            scriptIds[i] = (short) ((data[offset + 0] & 0xff) + ((data[offset + 1] & 0xff) << 8));
            offset += 2;
            scriptData[i] = new byte[data[offset++]][];
            scriptOffsets[i] = new int[scriptData[i].length];
            offset += 2;
            for (int j = 0; j < scriptData[i].length; j++) {
                int start = offset;
                byte context = data[offset++];
                offset++;

                switch (context) {
                    case 3:
                        offset += 2;
                        break;
                    case 2:
                        offset += 2;
                        break;
                }
                short groupCount = (short) ((data[offset + 0] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                offset += 2;
                int groupStart = offset;
                for (int k = 0; k < groupCount; k++) {
                    offset += 2;
                    int commandCount = data[offset++];
                    for (int l = 0; l < commandCount; l++) {
                        byte command;
                        // Bytes are signed, so only 100..127 reach here as cue codes; their length
                        // comes from cueOperandSize, which must agree with what runCue
                        // consumes.
                        if ((command = data[offset++]) >= 100) {
                            // Cue opcodes skip cueOperandSize bytes; the switch below gives the
                            // other commands' sizes.
                            offset += cueOperandSize(command);
                            continue;
                        }

                        switch (command) {
                            case 11:
                            case 12: // '\f'
                            case 21:
                            case 31:
                            case 41: // ')'
                                offset += 2;
                                offset += 2;
                                break;

                            case 23:
                            case 24:
                            case 43: // '+'
                            case 44: // ','
                                offset += 4;
                                break;

                            case 22:
                            case 32: // ' '
                            case 42: // '*'
                                offset++;
                                break;

                            case 34: // '"'
                            case 35: // '#'
                            case 36: // '$'
                                // Commands 34..36 take one to three shorts plus an actor id: 4, 6
                                // or 8 bytes.
                                offset += (((command - 34) % 3) + 1 << 1) + 2;
                                break;

                            case 37: // '%'
                            case 38: // '&'
                            case 39: // '\''
                                // Commands 37..39 take one to three shorts: 2, 4 or 6 bytes.
                                offset += (((command - 34) % 3) + 1 << 1);
                                break;
                        }
                    }
                }
                int blockSize = offset - start;
                // Each block is copied with two extra bytes holding its first group's offset, so
                // it can be rewound later.
                scriptData[i][j] = new byte[blockSize + 2];
                scriptOffsets[i][j] = (groupStart - start);
                System.arraycopy(data, start, scriptData[i][j], 0, blockSize);
                scriptData[i][j][blockSize + 0] = (byte) ((scriptOffsets[i][j] >> 0)
                        & 0xff);
                scriptData[i][j][blockSize + 1] = (byte) ((scriptOffsets[i][j] >> 8)
                        & 0xff);
            }
        }
        scriptStates = new short[scriptData.length];
        resetScripts();
    }

    private static void resetScripts() {
        // Marks every script not started and rewinds each block's read position from the trailing
        // bytes loadScripts appended.
        scriptsPaused = false;
        for (int i = 0; i < scriptStates.length; i++)
            scriptStates[i] = -1;
        for (int i = 0; i < scriptIds.length; i++)
            for (int j = 0; j < scriptData[i].length; j++) {
                byte data[] = scriptData[i][j];
                scriptOffsets[i][j] = (data[data.length - 2] & 0xff)
                        + (data[data.length - 1] << 8 & 0xff);
            }

    }
    private static void releaseScripts() {
        // Drops all script data; unloadAll calls it before the next stage.
        scriptData = (byte[][][]) null;
        scriptIds = null;
        scriptStates = null;
        scriptOffsets = (int[][]) null;
    }
    public static void startScript(int index) {
        // Starts a script with the HUD hidden and the letterbox closing to 35; on stage 4 script 1
        // also starts the pair.
        hudVisible = false;
        scriptRunning = true;
        scriptStates[index] = 0;
        letterboxTarget = 35;
        clearKeys();
        Actor.fallTimer = 0;
        Actor.setScriptActor(companion);
        if (currentLevel == 4 && index == 1)
            Actor.startPair();
    }
    public static void resumeScript(int index) {
        // Restarts the tick count without rewinding blocks.
        scriptStates[index] = 0;
    }
    public static void stopScript(int index) {
        // Marks a script finished and rewinds its blocks.
        scriptStates[index] = -2;
        byte blocks[][] = scriptData[index];
        for (int i = 0; i < blocks.length; i++) {
            byte data[] = blocks[i];
            scriptOffsets[index][i] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
        }
    }
    private static void restartScript(int index) {
        // Restarts the tick count and rewinds every block.
        scriptStates[index] = 0;
        byte blocks[][] = scriptData[index];
        for (int j = 0; j < blocks.length; j++) {
            byte data[] = blocks[j];
            scriptOffsets[index][j] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
        }
    }

    private static void finishScript(int index) {
        // Ends a script: HUD back, letterbox open except on stage clear, camera set to recenter,
        // effects and cine actors cleared, and the phase ended unless fading.
        hudVisible = true;
        scriptRunning = false;
        scriptStates[index] = -2;
        if (currentScreen != 15)
            letterboxTarget = 0;
        // Blocked scripts finish without setting pendingCameraFlags.
        if (!isScriptBlocked(index))
            pendingCameraFlags = 1;
        if (currentLevel != 9 && currentLevel != 4 && currentLevel != 1)
            cameraEaseMode = 1;
        skipAllowed = true;
        cueEffectActive = false;
        cueEffectKind = -1;
        clearCineActors();
        if (levelPhase != 17 && levelPhase != 18)
            endPhase();
        Actor.clearScriptActor(companion);
    }
    public static int indexOfScript(int scriptId) {
        // Returns the script index for an id, or -1.
        for (int i = 0; i < scriptIds.length; i++)
            if (scriptIds[i] == scriptId)
                return i;
        return -1;
    }

    private static void runScriptsOnce() {
        // A skip press is taken only when skipAllowed; it also unpauses.
        if (isKeyPressed(0x20000) && skipAllowed) {
            scriptSkipRequested = true;
            scriptsPaused = false;
            clearKeys();
        }
        if (scriptsPaused)
            return;
        // Runs each non-blocked script one tick with end mode 1.
        for (int i = 0; i < scriptIds.length; i++) {
            int blocked = 0;
            for (int k = 0; k < blockedCount; k++) {
                if (i != blockedIds[k])
                    continue;
                blocked = 1;
                break;
            }

            if (blocked == 0)
                runScript(i, 1);
        }
    }
    private static void runBlockedScripts() {
        // Runs each blocked script with its own end mode.
        for (int i = 0; i < blockedCount; i++)
            runScript(blockedIds[i], blockedDurations[i]);

    }

    private static boolean isScriptBlocked(int index) {
        boolean blocked = false;
        for (int j = 0; j < blockedCount; j++)
            if (index == blockedIds[j]) {
                blocked = true;
                break;
            }

        return blocked;
    }
    public static boolean hasRunnableScript() {
        // True when a started, unfinished script is not blocked.
        if (scriptStates != null) {
            for (int i = 0; i < scriptStates.length; i++)
                if (scriptStates[i] >= 0) {
                    int blocked = 0;
                    for (int k = 0; k < blockedCount; k++) {
                        if (i != blockedIds[k])
                            continue;
                        blocked = 1;
                        break;
                    }

                    if (blocked == 0)
                        return true;
                }

        }
        return false;
    }


    /**
     * On completion, an endOnFinish of zero restarts the script and any other value ends it.
     */
    private static void runScript(int index, int endOnFinish) {
        // Runs one tick of script index: each block runs the group at its read position, moving
        // actors or the camera toward points, changing flags and running cues, and the script ends
        // once every block is done.
        Actor actor = null;

        if (scriptStates[index] >= 0) {
            // While an event is pending the script waits, and a key press during a prompt decides
            // the switch.
            if (Actor.eventPending) {
                Actor.eventFrames++;
                if (pendingSwitch && anyKeyPressed()) {
                    if (!pendingSwitchUsed && player.attachment != null) {
                        if (isKeyPressed(switchCodes[promptKeyIndex]))
                            pendingSwitchUsed = true;

                        removeActor(player.attachment);

                        player.attachment = null;
                    }

                    Actor.clearPendingEvent();
                }

                // Continues only when eventFrames is a multiple of eventPeriod, e.g. every 4th
                // frame for a period of 4; a period of 1 never continues.
                if ((Actor.eventFrames + 1) % Actor.eventPeriod != 1)
                    return;
            }

            boolean allBlocksDone = true;
            byte blocks[][] = scriptData[index];

            // tick is this call's count; the stored count moves on for the next call.
            short tick = scriptStates[index]++;

            for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++) {
                Actor blockActor = null;
                byte block[] = blocks[blockIndex];

                if (scriptOffsets[index][blockIndex] < block.length - 2) {
                    byte blockType;
                    switch (blockType = block[0]) {
                        case 2:
                            // Type 2 blocks drive an existing actor by id.
                            blockActor = findActorById((block[2] & 0xff) + ((block[3] & 0xff) << 8));

                            break;

                        case 3:
                            short spawnKind = (short) ((block[2] & 0xff) + ((block[3] & 0xff) << 8));

                            // Type 3 blocks spawn their own actor with uid (kind << 16) + (index
                            // << 8) + block: kind 5, script 2, block 1 gives 0x50201.
                            int entitySpawnSpecifier = (spawnKind << 0x10) + ((index << 8) + blockIndex);

                            blockActor = findCineActorById(entitySpawnSpecifier);
                            if (blockActor == null) {
                                player.spawnEffect(-2, spawnKind, 0, 0,
                                        0, 200, false);


                                // The spawned actor is read back from Actor.spawned.
                                blockActor = Actor.spawned;
                                if (spawnKind == 31)
                                    blockActor.flags |= 0x1000;


                                blockActor.uid = entitySpawnSpecifier;
                                blockActor.facingLeft = false;
                                blockActor.flags &= ~1;

                                addCineActor(blockActor);
                            }
                            break;
                    }

                    int pos = scriptOffsets[index][blockIndex];
                    int destX = 0;
                    int destY = 0;
                    short arrivalState = -1;
                    short startState = (short) ((block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8));
                    pos += 2;
                    byte commandToken;
                    for (int commandCount = block[pos++]; commandCount-- > 0; ) {

                        if ((commandToken = block[pos++]) >= 100)
                            pos += runCue(commandToken, block, pos, tick, startState, blockActor);

                        else {
                            switch (commandToken) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    short posX;
                                    short posY;


                                    posX = (short) ((block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    posY = (short) ((block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                    // Before its start state a group's move command only sets the
                                    // destination; the actor keeps moving toward it below.
                                    if (tick <= startState) {
                                        destX = posX;
                                        destY = posY;
                                        // Command 12 centers the view on the point, 120 and 160 px
                                        // being half the view.
                                        if (commandToken == 12) {
                                            destX -= 120;
                                            destY -= 160;
                                        }
                                        // Keeps the view inside the map: x stays in 0..mapPixelWidth -
                                        // 240 and y in 0..mapPixelHeight - 320.
                                        if (commandToken == 11 || commandToken == 12) {
                                            if (destX < 0)
                                                destX = 0;

                                            else if (destX > mapPixelWidth - 240)
                                                destX = mapPixelWidth - 240;

                                            if (destY < 0)
                                                destY = 0;

                                            else if (destY > mapPixelHeight - 320)
                                                destY = mapPixelHeight - 320;
                                        }

                                        arrivalState = startState;
                                    }
                                    // A spawned actor is placed at its first point on tick 0.
                                    if (blockType == 3 && tick == 0 && startState == 0) {
                                        blockActor.posX = posX;
                                        blockActor.posY = posY;
                                    }
                                    break;

                                case 22:
                                case 32:
                                case 42:
                                    if (startState <= tick) {
                                        int pri;
                                        // Priority is an unsigned byte.
                                        if ((pri = block[pos]) < 0)
                                            pri += 256;

                                        blockActor.setPriority(pri);

                                    }
                                    pos++;
                                    break;

                                case 23:
                                case 43:
                                    int flagBits;
                                    if (startState <= tick) {

                                        if (((flagBits = (block[pos] & 0xff)
                                                + ((block[pos + 1] & 0xff) << 8)
                                                + ((block[pos + 2] & 0xff) << 16)
                                                + ((block[pos + 3] & 0xff) << 24)) & 0x1) != 0)
                                            flagBits |= 0x10000;

                                        // Only the top 16 bits of the operand change flags; bit 0
                                        // is copied to bit 16 first, so it sets flag bit 0, which
                                        // decides facing.
                                        blockActor.flags |= flagBits >> 16;
                                        blockActor.facingLeft = ((blockActor.flags & 0x1) != 0);
                                    }
                                    pos += 4;
                                    break;

                                case 24:
                                case 44:
                                    if (startState <= tick) {

                                        if (((flagBits = (block[pos] & 0xff)
                                                + ((block[pos + 1] & 0xff) << 8)
                                                + ((block[pos + 2] & 0xff) << 16)
                                                + ((block[pos + 3] & 0xff) << 24)) & 0x1) != 0)
                                            flagBits |= 0x10000;

                                        blockActor.flags &= ~(flagBits >> 16);
                                    }
                                    blockActor.facingLeft = ((blockActor.flags & 0x1) != 0);
                                    pos += 4;
                                    break;

                                case 37:
                                case 38:
                                case 39:
                                case 34:
                                case 35:
                                case 36:
                                    int operandCount;

                                    if (commandToken >= 34 && commandToken <= 36) {
                                        int actorId = (block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        actor = findActorById(actorId);
                                    }

                                    operandCount = (commandToken - 34) % 3 + 1;
                                    int modeIndex = -1;
                                    if (operandCount >= 1) {
                                        modeIndex = (block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }

                                    if (operandCount >= 2) {
                                        pos += 2;
                                    }

                                    if (operandCount >= 3) {
                                        pos += 2;
                                    }

                                    if (actor != null) {
                                        actor = null;
                                        break;
                                    }

                                    // Mode operands apply only on the exact start tick.
                                    if (startState == tick) {
                                        setupMode(modeIndex, operandCount);
                                    }
                                    break;
                            }
                        }
                    }

                    // The read position moves on once the start state is reached.
                    if (startState == tick || startState < tick)
                        scriptOffsets[index][blockIndex] = pos;

                    // A block ends at its two trailing bytes; a spawned actor is removed then.
                    if (scriptOffsets[index][blockIndex] < block.length - 2)
                        allBlocksDone = false;
                    else if (blockType == 3)
                        removeActor(blockActor);

                    // Moves a share of the remaining distance: dest 100 from 40 with the target at
                    // tick 10 and the current tick 7 moves 15, and the last tick snaps. Type 1
                    // blocks move the camera.
                    if (arrivalState >= 0)
                        if (blockType == 1) {
                            viewX += (destX - viewX)
                                    / (arrivalState - tick + 1);
                            viewY += (destY - viewY)
                                    / (arrivalState - tick + 1);
                            updateViewBounds();
                        } else {
                            blockActor.posX += (destX - blockActor.posX)
                                    / (arrivalState - tick + 1);
                            blockActor.posY += (destY - blockActor.posY)
                                    / (arrivalState - tick + 1);

                            blockActor.isInView();

                            // Kind 8 actors carry their attachment with them.
                            if (blockActor.kind == 8 && blockActor.attachment != null) {
                                blockActor.attachment.anchorX = blockActor.posX;
                                blockActor.attachment.anchorY = blockActor.posY;
                                blockActor.attachment.posX = blockActor.posX;
                                blockActor.attachment.posY = blockActor.posY;
                            }
                        }
                }

            }

            // Runs when every block has ended, or at once when scriptEndRequested is set.
            if (allBlocksDone || scriptEndRequested) {
                scriptEndRequested = false;
                if (endOnFinish == 0)
                    restartScript(index);
                else {
                    finishScript(index);

                    if (pendingSwitch) {
                        pendingSwitch = false;
                        skipAllowed = false;
                        removeActor(player.attachment);

                        player.attachment = null;

                        if (pendingSwitchUsed) {
                            startScript(indexOfScript(pendingSwitchTargetA));
                            // A used switch takes a fifth of the boss's health, leaving at least
                            // 1.
                            Actor.boss.health -= Actor.boss.health / 5;
                            if (Actor.boss.health <= 0) {
                                Actor.boss.health = 1;
                                return;
                            }
                        } else {
                            startScript(indexOfScript(pendingSwitchTargetB));
                            // An unused switch cuts playerHealth by a third, e.g. 60 becomes 40.
                            playerHealth -= playerHealth / 3;
                        }
                    }
                }
            }
        }
    }




    private static void setupMode(int index, int operandCount) {
        // Only operandCount 2 has any effect. Index values other than 0..3 do nothing.
        if (operandCount != 1) {
            if (operandCount == 2) {
                switch (index) {
                    case 0:
                        fadeTimer = 7;
                        fadeAlphaStep = 17;
                        fadeBlackFrames = 2;
                        return;

                    case 1:
                        letterboxTarget = 35;
                        return;

                    case 2:
                        letterboxTarget = 0;
                        return;

                    case 3:
                        setScreen(15);
                        return;
                }
            }
        }
    }

    /**
     * The index must lie in 0x64 .. 0x64 + cueOperandSizes.length - 1, or the lookup throws.
     */
    private static int cueOperandSize(int index) {
        return cueOperandSizes[index - 0x64];
    }


    /**
     * Executes one script cue whose opcode starts at 0x64, reading operands from data at pos. The
     * cue acts only when state equals startState; otherwise it is skipped. Either way the caller
     * gets the cue's operand size, never the advanced pos.
     */
    private static int runCue(int opcode, byte[] data, int pos, int state, int startState, Actor actor) {
        // Operand size comes first so skipped cues still advance the read position.
        int off = cueOperandSize(opcode);
        if (state != startState) {
            return off;
        }
        switch (opcode) {
            case 0x64:
                int actorId;
                int event;
                int arg;
                actorId = data[pos] & 0xFF;
                pos++;
                actorId += (data[pos] & 0xFF) << 8;
                pos++;
                event = data[pos] & 0xFF;
                pos++;
                event += (data[pos] & 0xFF) << 8;
                pos++;
                arg = data[pos] & 0xFF;
                pos++;
                arg += (data[pos] & 0xFF) << 8;
                Actor dst = findActorById((short) actorId);
                // 0x64 sends event and argument to an actor by id.
                dst.onEvent((short) event, (short) arg);
                break;

            case 0x65:
                int scriptId;
                scriptId = data[pos] & 0xFF;
                pos++;
                scriptId += (data[pos] & 0xFF) << 8;
                // 0x65 ends the current script on its next check and starts another.
                scriptEndRequested = true;
                startScript(indexOfScript((short) scriptId));
                break;

            case 0x66:
                int track;
                track = data[pos] & 0xFF;
                pos++;
                track += (data[pos] & 0xFF) << 8;
                pos++;
                int loopCount;
                loopCount = data[pos];
                // 0x66 plays a track; a loop count of 0 becomes -1, which loops without end.
                if (loopCount == 0) {
                    loopCount = -1;
                }
                playTrack((short) track, loopCount);
                break;

            case 0x67:
                stopAllPlayers();
                break;

            case 0x68:
                int frames;
                frames = data[pos] & 0xFF;
                pos++;
                frames += (data[pos] & 0xFF) << 8;
                // 0x68 starts a vertical shake.
                startShake((short) frames);
                break;

            case 0x69:
                int period;
                period = data[pos] & 0xFF;
                if (period == 0) {
                    Actor.clearPendingEvent();
                } else {
                    // 0x69 sets a pending event with the given period; 0 clears it.
                    Actor.setPendingEvent(period, 0);
                }
                break;

            case 0x6A:
                int nextState;
                nextState = data[pos] & 0xFF;
                // Hostile actors switch through setState; the others get only their state field
                // written.
                if (actor.isHostile()) {
                    actor.setState(nextState);
                } else {
                    actor.state = nextState;
                }
                break;

            case 0x6B:
                int setMask;
                setMask = data[pos] & 0xFF;
                pos++;
                setMask += (data[pos] & 0xFF) << 8;
                pos++;
                setMask += (data[pos] & 0xFF) << 16;
                pos++;
                setMask += (data[pos] & 0xFF) << 24;
                // 0x6B adds flag bits; the mask 0x1000 alone also sets bossFlag.
                actor.flags = actor.flags | setMask;
                if (setMask == 0x1000) {
                    bossFlag = true;
                }
                break;

            case 0x6C:
                int clearMask;
                clearMask = data[pos] & 0xFF;
                pos++;
                clearMask += (data[pos] & 0xFF) << 8;
                pos++;
                clearMask += (data[pos] & 0xFF) << 16;
                pos++;
                clearMask += (data[pos] & 0xFF) << 24;
                actor.flags = actor.flags & (~clearMask);
                break;

            case 0x6D:
                // 0x6D and 0x6E turn the actor's alpha on at 0x88 or off.
                actor.animation.alphaFlag = true;
                actor.animation.alphaLevel = 0x88;
                break;

            case 0x6E:
                actor.animation.alphaFlag = false;
                break;

            case 0x6F:
            case 0x74:
                int textGroup;
                int textId;
                int type;
                int style;
                int anchorX;
                int anchorY;
                textGroup = data[pos] & 0xFF;
                pos++;
                textId = data[pos] & 0xFF;
                pos++;
                type = data[pos] & 0xFF;
                pos++;
                style = data[pos] & 0xFF;
                pos++;
                if (opcode == 0x6F) {
                    anchorX = (short) (data[pos] & 0xFF);
                    pos++;
                    anchorX += (short) ((data[pos] & 0xFF) << 8);
                    pos++;
                    anchorY = (short) (data[pos] & 0xFF);
                    pos++;
                    anchorY += (short) ((data[pos] & 0xFF) << 8);
                } else {
                    actor.refreshBounds();
                    anchorX = actor.posX;
                    anchorY = actor.bounds[1];
                }
                // A second dialog cue is ignored while one is open. Type picks title 96 + type,
                // and text wraps at 175 px with an icon or 213 without.
                if (messageText == null) {
                    messageText = getString(textGroup, textId);
                    dialogTitle = getString(0, type + 96);
                    dialogOpenStep = 0;
                    dialogType = type;
                    dialogSide = style;
                    boolean wide;
                    wide = dialogType != -1 && dialogType <= 2;
                    textRenderer.currentPalette = 5;
                    int wrapWidth;
                    wrapWidth = wide ? 0xAF : 0xD5;
                    textRenderer.wrapText('}' + messageText, wrapWidth);
                    messageFirstLine = 0;
                    // Anchor is converted to screen space for the opening box.
                    dialogAnchorX = anchorX - viewX;
                    dialogAnchorY = anchorY - viewY;
                    startPhase(5);
                }
                break;

            case 0x71:
                removeActor(actor);
                break;

            case 0x72:
                // 0x72 starts a key prompt on one of five random keys, 0..4, and stores the two
                // follow-up scripts.
                promptKeyIndex = randomRange(0x00, 0x05);
                player.attachPrompt(promptKeyActions[promptKeyIndex], viewX + 0x78, viewY + 0xA0);
                pendingSwitchTargetA = (short) (data[pos] & 0xFF);
                pos++;
                pendingSwitchTargetA = (short) (pendingSwitchTargetA + ((data[pos] & 0xFF) << 8));
                pos++;
                pendingSwitchTargetB = (short) (data[pos] & 0xFF);
                pos++;
                pendingSwitchTargetB = (short) (pendingSwitchTargetB + ((data[pos] & 0xFF) << 8));
                pendingSwitch = true;
                pendingSwitchUsed = false;
                break;

            case 0x70:
                int scale;
                scale = data[pos] & 0xFF;
                // 0x70 with 255 turns scaling off; other values scale by value/10.
                if (scale == 0xFF) {
                    actor.animation.disableScale();
                } else {
                    actor.animation.enableScale(scale, 10);
                }
                break;

            case 0x73:
                skipAllowed = false;
                break;

            case 0x75:
                cueEffectActive = true;
                cueEffectKind = data[pos] & 0xFF;
                // 0x75 starts a cue effect at the actor's position.
                beamX = actor.posX;
                beamY = actor.posY;
                effectStep = 0;
                pos++;
                // Unlike cueEffectKind, this byte is not masked, so 0x80..0xFF become negative
                // timers.
                cueEffectHold = data[pos];
                break;

            case 0x77:
                // 0x77 starts fade-out phase 17 and 0x79 fade-in phase 18.
                startPhase(0x11);
                fadeStep = 0;
                Sprite.useAltTint = false;
                break;

            case 0x78:
                actor.frame = data[pos] & 0xFF;
                break;

            case 0x79:
                startPhase(0x12);
                fadeStep = 0;
                break;
        }

        return off;

    }

    /**
     * writeFlag true stores saveData as the single record, adding it on first use. false loads
     * record 1 into saveData and sets saveRecordRead. Reading from an empty store leaves saveData as it
     * was. Any exception closes the store and ends the call without reporting.
     */
    public static void syncSave(boolean writeFlag) {
        RecordStore store = null;
        try {
            // Record store "/dvseed.sav" holds one record of saveSize bytes.
            store = RecordStore.openRecordStore("/dvseed.sav", true);
            if (store.getNumRecords() <= 0) {
                if (writeFlag) {
                    store.addRecord(saveData, 0, saveSize);
                } else {
                    store.closeRecordStore();
                    return;
                }
            } else if (writeFlag) {
                store.setRecord(1, saveData, 0, saveSize);
            } else {
                store.getRecord(1, saveData, 0);
                saveRecordRead = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.toString();
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes the game into saveData as restoreState, restoreProgress, loadLevelTables and
     * loadStageFromSave read it back, with marker as the short at offset 16.
     */
    static void storeState(int marker) {
        // Offsets 14 and 15 hold stage and unlocked count; 16 holds the marker that says a save
        // exists.
        writeByte(saveData, 14, currentLevel);
        writeByte(saveData, 15, unlockedStages);
        writeShort(saveData, 16, (short) marker);
        if (player != null) {
            // Player position, facing, cleared flag, state and timer at 18..29; progress at 30..79
            // in restoreProgress' layout.
            writeShort(saveData, 18, (short) player.posX);
            writeShort(saveData, 20, (short) player.posY);
            writeShort(saveData, 22, (short) (player.facingLeft ? 1 : 0));
            writeShort(saveData, 26, (short) player.state);
        }
        writeShort(saveData, 24, (short) (stageCleared ? 1 : 0));
        writeShort(saveData, 28, (short) Actor.fruitTimer);
        writeShort(saveData, 30, (short) Actor.selectedTab);
        for (int i = 0; i < 2; i++) {
            writeShort(saveData, 32 + 2 * i, (short) Actor.attackLevel[i]);
            writeShort(saveData, 36 + 2 * i, (short) Actor.speedLevel[i]);
            writeShort(saveData, 40 + 2 * i, (short) Actor.spellLevel[i]);
            writeShort(saveData, 44 + 2 * i, (short) Actor.guardLevel[i]);
        }
        for (int j = 0; j < 8; j++)
            writeShort(saveData, 48 + j * 2, (short) upgradePaid[j]);
        writeShort(saveData, 64, (short) playerMaxHealth);
        writeShort(saveData, 66, (short) playerHealth);
        writeShort(saveData, 68, (short) healthPieces);
        writeShort(saveData, 70, (short) playerMaxMagic);
        writeShort(saveData, 72, (short) playerMagic);
        writeShort(saveData, 74, (short) magicPieces);
        writeInt(saveData, 76, money);
        // The current stage's removed count is stored first, then all stages' counts and uids.
        if (currentLevel < 11 && stageRemovedUids != null)
            removedCounts[currentLevel] = (short) removedCount;
        for (int i = 0; i < 11; i++) {
            writeShort(saveData, 90 + 2 * i, removedCounts[i]);
            for (int k = 0; k < 30; k++)
                writeShort(saveData, 112 + i * 30 * 2 + k * 2, removedUids[i][k]);
        }
        // Pair state at 772..780.
        writeByte(saveData, 772, Actor.pairStarted ? 1 : 0);
        if (pairFirst != null) {
            writeShort(saveData, 773, (short) pairFirst.posX);
            writeShort(saveData, 775, (short) pairFirst.posY);
            writeInt(saveData, 777, pairFirst.state);
        }
        boolean[] bonuses = {Actor.bonus1, Actor.bonus2, Actor.bonus3, Actor.bonus4, Actor.bonus6, Actor.bonus5,
                Actor.bonus7, Actor.bonus8, Actor.bonus9, Actor.bonus10, Actor.bonus11};
        for (int i = 0; i < bonuses.length; i++)
            writeByte(saveData, 781 + i, bonuses[i] ? 1 : 0);
        // Hazard uids at 792, -1 for empty slots, their records at 805..858, collected items at
        // 802..804.
        for (int slot = 0; slot < 3; slot++) {
            Actor hazard = Actor.hazards[slot];
            Actor.hazardUids[slot] = (short) (hazard == null ? -1 : hazard.uid);
            writeShort(saveData, 792 + slot * 2, Actor.hazardUids[slot]);
            if (hazard != null)
                storeActor(hazard, slot);
            writeByte(saveData, 802 + slot, Actor.collected[slot]);
        }
        for (int i = 0; i < 54; i++)
            writeByte(saveData, 805 + i, Actor.hazardRecords[i]);
        writeShort(saveData, 859, (short) currentSceneId);
        // The camera top; the actor linked to the scene keeps its height below it.
        writeShort(saveData, 861, (short) (viewY + 2));
        Actor linked = null;
        for (int i = 0; i < actorsUsed; i++)
            if (actors[i] != null && currentSceneId != -1 && actors[i].linkId == currentSceneId)
                linked = actors[i];
        // The linked actor's y is stored below the saved top, so restoring puts it back at the
        // same height.
        writeShort(saveData, 863, (short) (linked == null ? 0 : linked.posY - viewY - 2));
        // Chain head uid 0 means no chain; chain config at 879 and chain records at 907.
        Actor head = Actor.chain[0];
        Actor.chainHeadUid = head == null ? 0 : head.uid;
        writeShort(saveData, 865, (short) Actor.chainHeadUid);
        writeShort(saveData, 867, (short) Actor.chainDropUid);
        writeShort(saveData, 869, (short) Actor.chainLinkUid);
        writeShort(saveData, 871, (short) Actor.chainSubState);
        writeShort(saveData, 873, (short) viewX);
        writeShort(saveData, 875, (short) viewY);
        writeShort(saveData, 877, (short) deadZoneTop);
        if (head != null) {
            storeActorConfig(head);
            for (int i = 0; i < Actor.chain.length; i++)
                if (Actor.chain[i] != null)
                    storeActorRecord(Actor.chain[i], i);
        }
        for (int i = 0; i < Actor.chainConfig.length; i++)
            writeByte(saveData, 879 + i, Actor.chainConfig[i]);
        for (int i = 0; i < 220; i++)
            writeByte(saveData, 907 + i, Actor.chainRecords[i]);
        // Spawn marks fill from 1127, one byte per spawn record.
        for (int i = 0; i < maxActors; i++)
            writeByte(saveData, 1127 + i, spawnMarks[i]);
    }

    /**
     * Saves the game in progress so that continue resumes it; with sync it also goes to the
     * record store.
     */
    public static void saveState(boolean sync) {
        // Marker 1 marks a game in progress.
        storeState(1);
        if (sync)
            syncSave(true);
        saveNeeded = false;
    }

    private static void addFlag(int value) {
        // Only the low 8 bits are kept.
        pendingFlags |= value & 0xFF;
    }

    private static void drawTitle() {
        // Title: background, blinking prompt, any key to the menu.
        setClipArea(0, 0, 0xF0, 0x140);
        if (backgroundImage == null) {
            loadSpriteSet(0, true);
        }
        drawImage(backgroundImage, 0, 0, 0);
        textRenderer.currentPalette = 0;
        if (frameCounter % 10 > 5) {
            textRenderer.drawText(graphics, getString(0, 10), 0x78, 0x12C, 0x11);
        }
        if (anyKeyPressed()) {
            setScreen(2);
        }
    }


    // Maps a device key code to its input bit.
    private static int keyCodeToMask(int keyCode) {
        // Unmapped codes give 0, so they never show as presses.
        int keyCodeMask;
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
     * Call once per frame after updateKeyState. Each new press of secretKeys[secretStep] advances
     * the sequence, and any other press restarts it at 0. A wrong press equal to secretKeys[0] also
     * restarts at 0 rather than counting as the first step. On completion it returns true once and
     * clears keys, so that press does not also act elsewhere.
     */
    private static boolean updateSecret() {
        if (isKeyPressed(secretKeys[secretStep])) {
            secretStep++;
            if (secretStep == secretKeys.length) {
                secretStep = 0;
                playTrackOnce(14);
                clearKeys();
                debugMode = true;
                return true;
            }
        } else if (anyKeyPressed()) {
            secretStep = 0;
        }
        return false;
    }

    private static void updateKeyState() {
        // A non-empty press is remembered with its age reset.
        if (keysPressed != 0) {
            pressedSnapshot = keysPressed;
            pressFrames = 0;
        }
        if (keysReleasedPrev != 0) {
            holdFrames = -1;
        }
        pressFrames++;
        // When the held set changes or empties, holdFrames is reset to -1. For a player in action
        // 5 or 6, the old count first decides quickTap: a hold of at most 2 frames counts as a tap.
        if (keysHeld != keysDown || keysHeld == 0) {
            // Set changes end the hold count; for the player in action 5 or 6 the old count
            // decides quickTap first.
            if (player != null && (player.action == 5 || player.action == 6) && holdFrames >= 0) {
                Actor.quickTap = holdFrames <= 2;
            }
            holdFrames = -1;
        }
        if (keysHeld != 0) {
            holdFrames++;
        }
        // Presses become visible in keysPressed for one frame, then keysNew starts empty.
        keysHeld = keysDown;
        keysPressed = keysNew;
        keysReleasedPrev = keysReleased;
        keysNew = 0;
        keysReleased = 0;
    }

    protected final void keyPressed(int keyCode) {
        // The mask is added twice, with the same result.
        keysNew = keysNew | keyCodeToMask(keyCode);
        int mask = keyCodeToMask(keyCode);
        keysNew = keysNew | mask;
        // a new direction cancels the other directions
        if ((mask & 0x1010) != 0) {
            keysNew = keysNew & ~0x2040;
            keysNew = keysNew & ~0x4004;
            keysNew = keysNew & ~0x8100;
        }
        if ((mask & 0x2040) != 0) {
            keysNew = keysNew & ~0x1010;
            keysNew = keysNew & ~0x4004;
            keysNew = keysNew & ~0x8100;
        }
        if ((mask & 0x4004) != 0) {
            keysNew = keysNew & ~0x1010;
            keysNew = keysNew & ~0x2040;
            keysNew = keysNew & ~0x8100;
        }
        if ((mask & 0x8100) != 0) {
            keysNew = keysNew & ~0x1010;
            keysNew = keysNew & ~0x2040;
            keysNew = keysNew & ~0x4004;
        }
        if ((mask & 0x10020) != 0) {
            keysNew = keysNew & ~0x1010;
            keysNew = keysNew & ~0x2040;
            keysNew = keysNew & ~0x8100;
            keysNew = keysNew & ~0x4004;
        }
        // New presses count as held and down at once.
        keysHeld = keysHeld | keysNew;
        keysDown = keysDown | keysNew;
    }

    protected final void keyReleased(int keyCode) {
        // Releases clear both down sets.
        keysReleased = keysReleased | keyCodeToMask(keyCode);
        keysDown = keysDown & (~keysReleased);
        keysHeld = keysHeld & (~keysReleased);
    }

    public static boolean isKeyHeld(int key) {
        // True while any bit of key is held.
        return (keysHeld & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        // True for one frame after any bit of key was pressed.
        if ((keysPressed & key) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyJustPressed(int key) {
        // True when the last press included key and was the only press set, within five frames.
        return (keysPressed & key) != 0 && keysPressed == pressedSnapshot && pressFrames < 5;
    }

    private static boolean anyKeyPressed() {
        // True for one frame after any press.
        return keysPressed != 0;
    }

    public static void clearKeys() {
        // Clears all key state so no press carries into the next screen.
        keysDown = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleasedPrev = 0;
        keysNew = 0;
        keysReleased = 0;
    }

    /**
     * Drifting sprites for stages 6..9. The particle arrays and driftReady are shared with
     * updateRain, whichever runs first fills them. Stages 6..9 take 20 entries and stages 2..3
     * take 30.
     */
    private static void updateParticles() {
        int useAltFrames = 0;

        if (!isParticleStage()) {
            return;
        }
        if (!driftReady) {
            // Twenty particles start 16 px apart across the screen, at random heights, frames and
            // drift.
            for (int i = 0; i < 20; ++i) {
                driftX[i] = (short) (i * 16);
                driftY[i] = (short) (randomRange(0, 100) * 320 / 100);
                particleFrame[i] = (byte) randomRange(0, 5);
                focusActorId[i] = (byte) randomRange(0, 5);
                driftStepY[i] = (byte) (1 + randomRange(0, 4));
                driftStepX[i] = (byte) randomRange(0, 5);
                driftStepXAlt[i] = 4;
                // Particles with a larger driftStepX start with 0 as their alternate step, the others
                // with 4. A 1-in-300 swap per frame later trades the two.
                if (driftStepX[i] > 2) {
                    driftStepXAlt[i] = 0;
                }
                if (randomRange(0, 2) == 0) {
                    driftStepX[i] = (byte) (-driftStepX[i]);
                }
            }
            driftReady = true;
        }
        // Stages 7 and 9 with focusLayer -2 use frames 12 and up instead of 7 and up.
        if (currentLevel == 7 || currentLevel == 9) {
            if (focusLayer == -2) {
                useAltFrames = 1;
            }
        }
        spriteSets[44].currentPalette = 0;
        for (int i = 0; i < 20; ++i) {
            // Particles freeze on the pause and upgrade screens but are still drawn.
            if (currentScreen != 0xE && currentScreen != 0x1F) {
                driftY[i] = (short) (driftY[i] - driftStepY[i]);
                driftX[i] = (short) (driftX[i] + driftStepX[i]);
                if (randomRange(0, 300) == 0) {
                    byte temp = driftStepX[i];
                    driftStepX[i] = driftStepXAlt[i];
                    driftStepXAlt[i] = temp;
                }
                // driftY wraps into 0..320 and driftX into 0..240, the 320 by 240 area that
                // drawTitle clips to.
                while (driftY[i] < 0) {
                    driftY[i] = (short) (driftY[i] + 320);
                }
                while (driftY[i] > 320) {
                    driftY[i] = (short) (driftY[i] - 320);
                }
                while (driftX[i] > 240) {
                    driftX[i] = (short) (driftX[i] - 240);
                }
                while (driftX[i] < 0) {
                    driftX[i] = (short) (driftX[i] + 240);
                }
            }
            spriteSets[44].drawFrameTransformed(graphics, (useAltFrames != 1 ? 7 : 12) + particleFrame[i], 0, driftX[i], driftY[i], 0, 0, 0);
        }
    }

    /**
     * Rain streaks, drawn only in stages 2..3 outside phase 1 when rainActive is set. Only 30
     * entries are filled, so streakCount must not exceed 30.
     */
    private static void updateRain() {
        if (isRainStage() && levelPhase != 1) {
            if (!rainActive) {
                return;
            }
            if (!driftReady) {
                // Thirty streaks start 8 px apart, falling 10..17 px and moving left 7..12 px per
                // frame.
                for (int step = 0; step < 30; ++step) {
                    driftX[step] = (short) (step * 8);
                    driftY[step] = (short) (randomRange(0, 100) * 320 / 100);
                    driftStepY[step] = (byte) (10 + randomRange(0, 8));
                    driftStepX[step] = (byte) (7 + randomRange(0, 6));
                    streakColorIndex[step] = (byte) randomRange(0, 3);
                }
                driftReady = true;
            }
            setColor(0xAADBDBDB);

            for (int i = 0; i < streakCount; i++) {
                if (currentScreen != 0xE && currentScreen != 0x1F) {
                    driftY[i] = (short) (driftY[i] + (short) driftStepY[i]);
                    driftX[i] = (short) (driftX[i] - (short) driftStepX[i]);
                    while (driftY[i] < 0) {
                        driftY[i] = (short) (driftY[i] + 320);
                    }
                    while (driftY[i] > 320) {
                        driftY[i] = (short) (driftY[i] - 320);
                    }
                    while (driftX[i] > 240) {
                        driftX[i] = (short) (driftX[i] - 240);
                    }
                    while (driftX[i] < 0) {
                        driftX[i] = (short) (driftX[i] + 240);
                    }
                }
                setColor(streakColors[streakColorIndex[i]]);

                // Each streak is a 7 by 13 px slanted line.
                drawLine(driftX[i], driftY[i], driftX[i] - 7, driftY[i] + 13);
            }

            // A flash starts about once per 500 frames, one in three of them the brighter
            // one-frame kind.
            if (randomRange(0, 500) == 40 && !flashActive) {
                flashActive = true;
                flashStep = 0;
                flashBoth = randomRange(0, 3) == 0;
            }
            if (flashActive && currentScreen != 0xE) {
                int stepVal = flashStep;
                flashStep = stepVal + 1;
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
        // Draws three arcs around the player: kind 0 sweeping horizontally, kind 1 vertically,
        // each 15 degrees apart in phase.
        directGraphics.setARGBColor(0x33FFFF00);
        if (kind == 0) {
            for (int i = 0; i < 3; ++i) {
                int angle = (arcPhaseH + i * 15) % 180;
                int startAngle;
                if (reverse) {
                    if (angle < 90) {
                        // Width goes from 0 to 70 and back over 180 degrees of phase: 45 gives 35.
                        arcWidth = angle * 70 / 90;
                        startAngle = 270;
                    } else {
                        arcWidth = (180 - angle) * 70 / 90;
                        startAngle = 90;
                    }
                } else if (angle < 90) {
                    arcWidth = angle * 70 / 90;
                    startAngle = 90;
                } else {
                    arcWidth = (180 - angle) * 70 / 90;
                    startAngle = 270;
                }
                directGraphics.setARGBColor(arcColors[i]);
                drawArc(player.posX - arcWidth / 2 - viewX, player.posY - 30 - 35 - viewY, arcWidth, 70, startAngle, 180);
                drawArc(player.posX - arcWidth / 2 + 1 - viewX, player.posY - 30 - 35 - viewY, arcWidth, 70, startAngle, 180);
            }
            // kind 0 advances 3 degrees per call and kind 1 advances 4. arcWidth and arcHeight
            // keep only the last arc's size.
            arcPhaseH = (arcPhaseH + 3) % 180;
        } else if (kind == 1) {
            for (int i = 0; i < 3; ++i) {
                int angle = (arcPhaseV + i * 15) % 180;
                int startAngle;
                if (reverse) {
                    if (angle < 90) {
                        arcHeight = angle * 70 / 90;
                        startAngle = 180;
                    } else {
                        arcHeight = (180 - angle) * 70 / 90;
                        startAngle = 0;
                    }
                } else if (angle < 90) {
                    arcHeight = angle * 70 / 90;
                    startAngle = 0;
                } else {
                    arcHeight = (180 - angle) * 70 / 90;
                    startAngle = 180;
                }
                directGraphics.setARGBColor(arcColors[i]);
                drawArc(player.posX - 35 - viewX, player.posY - 30 - arcHeight / 2 - viewY, 70, arcHeight, startAngle, 180);
                drawArc(player.posX - 35 - viewX, player.posY - 30 - arcHeight / 2 + 1 - viewY, 70, arcHeight, startAngle, 180);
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
                arcX = player.posX + r3 - r2 - viewX;
                arcY = player.posY - 30 + r3 - r2 - viewY;

                arcW = r2 * 2;
                arcH = r2 * 2;
                strokeCenter = 45 * 3;
            } else {
                arcX = player.posX - r3 - r2 - viewX;
                arcY = player.posY - 30 - r3 - r2 - viewY;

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


    private static boolean isParticleStage() {
        if (currentLevel == 6 || currentLevel == 9 || currentLevel == 8 || currentLevel == 7) {
            return true;
        }
        return false;
    }

    private static boolean isDebrisStage() {
        if (currentLevel == 0 || currentLevel == 1) {
            return true;
        }
        return false;
    }

    private static boolean isRainStage() {
        if (currentLevel == 2 || currentLevel == 3) {
            return true;
        }
        return false;
    }

    private static void tryLoad(int type, int sheetSet) {
        // Loads a sheet step, ignoring errors.
        try {
            loadSheet(sheetSet, type);
        } catch (Exception e) {
        }
    }



    private static void drawStripes(int count, int height, int offset) {
        // Draws count lines, even ones from the left and odd ones from the right, each height * 48
        // long; height 5 covers the full width.
        int endX;
        int x, y;
        if (height > 5) {
            height = 5;
        }
        for (int i = 0; i < count; i++) {
            if (i % 2 == 0) {
                x = 0;
                y = i + offset;
                endX = height * 48;
            } else {
                x = 240 - height * 48;
                y = i + offset;
                endX = 240;
            }
            drawLine(x, y, endX, i + offset);
        }


    }

    private static void drawFrame(int x, int y, int width, int height, boolean filled, int borderColor, int fillColor) {
        // Outline with a gap at each corner, optionally filled first.
        if (filled) {
            setColor(fillColor);
            fillRectOrPolygon(x, y, width + 1, height + 2);
        }
        setColor(borderColor);
        drawLine(x, y, x + width, y);
        drawLine(x - 1, y + 1, x - 1, y + height + 1);
        drawLine(x, y + height + 2, x + width, y + height + 2);
        drawLine(x + width + 1, y + 1, x + width + 1, y + 1 + height);
    }


   
   /**
    * Draws either the map or the backdrop for text screens. It also drives the stripe transition
    * and loading indicator from mapTransitionPhase.
    */
   private static void drawMenuFrame
     (boolean mapMode)
   {
      if(mapTransitionPhase != 2)
      {
         // Columns 7 to 9 scroll the back layer at full mapScrollX. Other columns scroll it at 1/8
         // and 1/4, and column 10 skips it.
         if(selectedStage >= 7 && selectedStage <= 9)
         {
            // Back and middle layers draw only when the world's tile data is loaded.
            if(backLayerTiles != null)
            {
               scrollView(mapScrollX, 0, true);
               drawMapLayer(mapScrollX, 0, 2);
            }
            drawMapLayer(mapScrollX, 0, 1);
         }
         else
         {
            if(selectedStage != 10 && backLayerTiles != null)
            {
               scrollView(mapScrollX >> 3, 0, true);
            }
            if(selectedStage != 10 && backLayerTiles != null)
            {
               drawMapLayer(mapScrollX >> 2, 0, 2);
            }
            drawMapLayer(mapScrollX, 0, 1);
         }
         // In debug mode mask 2048 toggles all stages open.
         if(isKeyPressed(2048) && mapMode)
         {
            if(debugMode)
            {
               // Switches unlockedStages to 11, and restores the saved value on the next press.
               if(allStagesUnlocked = !allStagesUnlocked)
               {
                  savedUnlockedStages = unlockedStages;
                  unlockedStages = 11;
               }
               else
               {
                  unlockedStages = savedUnlockedStages;
               }
            }
         }
      }
      if(!mapMode && mapTransitionPhase < 2)
      {
         directGraphics.setARGBColor(0x55000000);
         overlayColor = 0x55000000;
         fillRectOrPolygon(0, 0, 240, 320);
      }
      // Black top band and bottom band frame the map.
      setColor(0);
      fillRectOrPolygon(0, 0, 240, 72);
      if(mapMode)
      {
         fillRectOrPolygon(0, 200, 240, 140);
      }
      else
      {
         fillRectOrPolygon(0, 250, 240, 90);
      }
      
      if(overlayImage == null)
      {
         
         loadSpriteSet(0, false);
         
      }
      drawImage(overlayImage, 120, 8, 17);
      // Frame 39 stands still while unlockedStages is 0. Otherwise frames 39 to 41 cycle, two frames
      // each.
      spriteSets[33].drawAllParts(graphics, mapMode ? (39 + (unlockedStages == 0 ? 0 : frameCounter % 6 >> 1)) : 42, 120, 160, 0, 0, 0);
      if(mapMode)
      {
         textRenderer.currentPalette = 5;
         textRenderer.drawText(graphics, getString(0, 43) +" " + (selectedStage + 1), 120, 260, 3);
      }
      textRenderer.currentPalette = 2;
      textRenderer.drawText(graphics, getString(0, mapMode ? 44 + selectedStage : 41), 120, mapMode ? 280 : 275, 3);
      // Phase 1 closes stripes over five frames, then loading begins.
      if(mapTransitionPhase == 1)
      {
         drawStripes(mapMode ? 126 : 175, transitionTimer, 72);
         ++transitionTimer;
         if(transitionTimer >= 5)
         {
            transitionTimer = 6;
            mapTransitionPhase = 2;
            loadStep = 0;
         }
      }
      else if(mapTransitionPhase == 3)
      {
         // Phase 3 opens them again, then idle.
         drawStripes(mapMode ? 126 : 175, --transitionTimer, 72);
         if(transitionTimer <= 0)
         {
            mapTransitionPhase = 0;
         }
      }
      else if(mapTransitionPhase == 2 || mapTransitionPhase == 1 && transitionTimer >= 3)
      {
         fillRectOrPolygon(0, 72, 240, 126 + (mapMode ? 0 : 50));
         Actor.drawRingIndicator(120, mapMode ? 120 : 145, 120, mapMode ? 120 : 145, 40, 35, 3 * frameCounter, true);
         textRenderer.currentPalette = 5;
         textRenderer.drawText(graphics, getString(0, 26), 120, 180 + (mapMode ? 0 : 25), 17);
      }
      if(mapMode)
      {
         // Points past the last unlocked stage are hidden, unless the world is fully open.
         byte limit = -1;
         int world;
         byte[] links = stagePathPoints[world = mapSection - 11];
         byte[] points = pathPoints[world];
         if(worldFirstStage[world + 1] - 1 >= unlockedStages)
         {
            limit = links[unlockedStages - worldFirstStage[world]];
         }
         int start = 0;
         // World 0 hides its first four path points unless unlockedStages is 11.
         if(unlockedStages != 11 && world == 0)
         {
            start += 4;
         }
         for(int point = start; point < (points.length >> 1) && (limit <= 0 || point < limit); ++point)
         {
            int px = 120 + points[point << 1];
            int py = 235 + points[(point << 1) + 1];
            // The cursor's point is drawn large while it walks.
            if(moveState != 2 && cursorPoint == point)
            {
               drawFrame(px - 2, py - 2, 4, 4, true, 0xEAEAEA, 0xEC3800);
            }
            else
            {
               drawFrame(px - 1, py - 1, 2, 2, true, 0xC79344, 0x400802);
            }
         }
         // Each stage's point gets a marker sprite.
         for(int link = 0; link < links.length - 1; ++link)
         {
            spriteSets[33].drawAllParts(graphics, 44, 120 + points[links[link] << 1], 235 + points[(links[link] << 1) + 1], 0, 0, 0);
         }
         if(moveState == 2)
         {
            // Idle cursor sprite at the selected stage.
            spriteSets[33].drawFrameTransformed(graphics, 2, mapScrollX % 8, 120 + cursorOffsets[selectedStage << 1], 239 + cursorOffsets[(selectedStage << 1) + 1] - 3, 0, 0, 0);
         }
      }
      if(mapTransitionPhase == 0 || !mapMode)
      {
         // mapScrollX advances 2 per frame, only while idle on the map but always on text screens.
         // It also picks the cursor frame, mod 8.
         mapScrollX += 2;
      }
   }
   
   private static void computeCursorTarget()
   {
      // Counts the columns of earlier worlds: 2 for worlds 0 and 2, 3 for the others. For example,
      // world 3 starts at 2+3+2 = 7. moveSelection takes the same boundaries from worldFirstStage.
      int offset = 0;
      int world = mapSection - 11;
      // Each world adds its stage count: 2 for worlds 0 and 2, 3 otherwise.
      for(int k = 0; k < world; ++k)
      {
         if(k != 0 && k != 2)
         {
            offset += 3;
         }
         else
         {
            offset += 2;
         }
      }
      int index = selectedStage - offset;
      cursorPoint = stagePathPoints[world][index];
      // The goal is the next stage's point, or the previous one going back; stage 0 going back
      // aims at 0.
      cursorGoal = index == 0 && movingBack ? 0 : (movingBack ? stagePathPoints[world][index - 1] : stagePathPoints[world][index + 1]);
   }
   
   /**
    * Steps selectedStage by one. Crossing a world boundary moves mapSection, wrapping within 11 to
    * 15, and starts a transition. Past column 0 or 10, it wraps only when unlockedStages is 11;
    * otherwise it clamps and cancels the transition.
    */
   private static void moveSelection
     (boolean backward)
   {
      if(backward)
      {
         // Stays within the world when possible.
         if(--selectedStage >= worldFirstStage[mapSection - 11])
         {
            return;
         }
         // Crossing into a new world starts a stripe transition.
         if(--mapSection < 11)
         {
            mapSection = 15;
         }
         mapTransitionPhase = 1;
         if(selectedStage >= 0)
         {
            return;
         }
         // Going back past stage 0 wraps to 10 only when all are open.
         if(unlockedStages == 11)
         {
            selectedStage = 10;
            return;
         }
         mapSection = 11;
         selectedStage = 0;
      }
      else
      {
         if(++selectedStage < worldFirstStage[mapSection - 11 + 1])
         {
            return;
         }
         if(++mapSection > 15)
         {
            mapSection = 11;
         }
         mapTransitionPhase = 1;
         if(selectedStage < 11)
         {
            return;
         }
         if(unlockedStages == 11)
         {
            selectedStage = 0;
            return;
         }
         mapSection = 15;
         selectedStage = 10;
      }
      mapTransitionPhase = 0;
   }
   
   private static void runMapScreen()
   {
      
      drawMenuFrame(true);
      if(mapTransitionPhase != 2)
      {
         
         drawMessage(getString(0, 18), getString(0, 17));
         
      }
      if(moveState != 2)
      {
         // The cursor steps one point per frame toward cursorGoal.
         cursorPoint = movingBack ? cursorPoint - 1 : cursorPoint + 1;
         if(cursorPoint == cursorGoal)
         {
            if(++moveState == 1)
            {
               // On arrival the selection moves; a world change continues the walk on the new
               // world's path.
               moveSelection(movingBack);
               if(mapTransitionPhase == 1)
               {
                  if(movingBack)
                  {
                     int length = stagePathPoints[mapSection - 11].length;
                     cursorGoal = stagePathPoints[mapSection - 11][length - 2];
                     cursorPoint = stagePathPoints[mapSection - 11][length - 1];
                  }
                  else
                  {
                     cursorPoint = 0;
                     cursorGoal = stagePathPoints[mapSection - 11][0];
                  }
               }
               else
               {
                  moveState = 2;
               }
            }
         }
      }
      if(moveState != 0)
      {
         if(mapTransitionPhase == 0)
         {
            if(isKeyPressed(Actor.KEY_RIGHT))
            {
               // Right stops at the last unlocked stage.
               if(unlockedStages <= selectedStage)
               {
                  // Returning early skips advanceTransition, which does nothing while mapTransitionPhase
                  // is 0.
                  return;
               }
               moveState = 0;
               movingBack = false;
               computeCursorTarget();
            }
            else if(isKeyPressed(Actor.KEY_LEFT))
            {
               if(selectedStage == 0 && unlockedStages != 11)
               {
                  return;
               }
               movingBack = true;
               moveState = 0;
               computeCursorTarget();
            }
            if(isKeyPressed(327712))
            {
               // The chosen stage loads; from the map's continue path saved progress is restored
               // first.
               currentLevel = selectedStage;
               setScreen(9);
               if(mapFromContinue)
               {
                  
                  initGameState();
                  
               }
               Actor.pairStarted = false;
               
              // Offset 772 of saveData holds pairStarted as 0 or 1.
              writeByte(saveData, 772, (byte) (Actor.pairStarted ? 1 : 0));
            }
            else if(isKeyPressed(131072))
            {
               setScreen(2);
               mapFromContinue = false;
            }
         }
         advanceTransition();
      }
   }
   
   private static void advanceTransition()
   {
      // Phase 2 loads a world over twelve frames: sheet steps 0..8 from loadStep 3 to 11, layers
      // at 11, then phase 3.
      if(mapTransitionPhase == 2)
      {
         try
         {
            if(loadStep >= 3)
            {
               
               tryLoad(mapSection, loadStep - 3);
               
            }
            if(loadStep == 11)
            {
               
               loadSection(mapSection, false);
               
            }
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
         if(loadStep == 12)
         {
            mapScrollX = 0;
            mapTransitionPhase = 3;
            loadStep = 0;
         }
         else
         {
            loadStep = loadStep + 1;
         }
      }
   }
   
   private static void drawTextScreen()
   {
      
      setClipArea(0, 0, 240, 320);
      if(currentScreen == 6)
      {
         
         drawPanel(0, 0, 240, 320);
         
      }
      else
      {
         
         drawMenuFrame(false);
         
         advanceTransition();
      }
      if(currentScreen == 6)
      {
         
         setClipArea(0, 20, 240, 266);
         
      }
      else
      {
         
         setClipArea(0, 80, 240, 161);
         
      }
      String text = getString(0, currentScreen == 20 ? 42 : 28);
      textRenderer.currentPalette = currentScreen != 6 ? 0 : 5;
      if(mapTransitionPhase == 0)
      {
         // When drawWrappedText returns a negative value the text starts again from the bottom.
         if(textRenderer.drawWrappedText(graphics, text, 120, textScrollY, 17, currentScreen == 20 ? 180 : 230, 0, -1) < 0)
         {
            textScrollY = currentScreen == 20 ? 240 : 266;
         }
         else
         {
            textScrollY -= 3;
         }
      }
      String leftLabel;
      String rightLabel;
      if(previousScreen == 8)
      {
         leftLabel = getString(0, 20);
         rightLabel = "";
      }
      else
      {
         leftLabel = getString(0, 18);
         rightLabel = currentScreen == 6 ? "" : getString(0, 17);
      }
      drawMessage(leftLabel, rightLabel);
      // On the intro, mask 262144 goes to the map.
      if(isKeyPressed(262144) && currentScreen == 20)
      {
         setScreen(19);
         mapSection = 11;
         sceneLoaded = true;
      }
      if(isKeyHeld(Actor.KEY_FIRE) || isKeyHeld(Actor.KEY_DOWN))
      {
         textScrollY -= 4;
      }
      else if(isKeyPressed(131072))
      {
         // From gameplay, back goes to the confirm screen when Dialog.hasPending() is true.
         if(previousScreen == 8 && Dialog.hasPending())
         {
            setScreen(27);
            return;
         }
         setScreen(2);
         mapSection = 11;
      }
   }
   
   private static void loadPlayers()
   {
      midiPlayers = new Player[17];
      try
      {
         InputStream stream;
         openResource("/24");
         for(int index = 0; index < 17; ++index)
         {
            byte[] data;
            if((data = readBlock(index)) != null)
            {
               (stream = new ByteArrayInputStream(data)).reset();
               midiPlayers[index] = index < midiCount ? Manager.createPlayer(stream, "audio/midi") : Manager.createPlayer(stream, "audio/x-wav");
               midiPlayers[index].realize();
               midiPlayers[index].prefetch();
               stream.close();
            }
         }
         closeResource();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
         // A player that fails still leaves the resource closed.
         try
         {
            closeResource();
         }
         catch(Exception ignored)
         {
         }
      }
   }
   
   public static void setCurrentTrack
     (int track)
   {
      musicTrack = track;
   }
   
   private static void playTrack
     (int track, int loopCount)
   {
      if(track == -1 || !soundOn)
      {
         return;
      }
      switch(track)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 7:
         musicTrack = track;
      case 4:
      case 5:
      case 6:
      default:
         // Nothing starts while this track or the last started WAV is playing, nor from a null
         // slot.
         if(midiPlayers != null && (midiPlayers[track] == null || midiPlayers[track].getState() == Player.STARTED || lastWavTrack != -1 && midiPlayers[lastWavTrack].getState() == Player.STARTED))
         {
            return;
         }
         Player player = midiPlayers[track];
         // WAV tracks are remembered so none starts over one still playing.
         if(track >= midiCount)
         {
            lastWavTrack = track;
         }
         try
         {
            player.setLoopCount(loopCount);
            player.setMediaTime(0L);
            player.start();
            resumeTrack = -1;
            return;
         }
         catch(Exception ex)
         {
            ErrorLog.logError(ex, "play");
            ex.printStackTrace();
            return;
         }
      }
   }
   
   public static void playTrackOnce
     (int track)
   {
      playTrack(track, 1);
   }
   
   public static void stopAllPlayers()
   {
      try
      {
         if(midiPlayers == null)
         {
            return;
         }
         for(int index = 0; index < 17; ++index)
         {
            // Only started players are stopped, and a null slot is passed over. Any exception ends
            // the loop quietly.
            if(midiPlayers[index] != null && midiPlayers[index].getState() == Player.STARTED)
            {
               midiPlayers[index].stop();
            }
         }
      }
      catch(Exception ex)
      {
         return;
      }
   }
   
   /**
    * Maps a stage to a track. A non-null Actor.boss always gives 7, and unlisted stages give
    * -1, which playTrack ignores.
    */
   private static int trackForStage
     (int stage)
   {
      // Boss music takes over on any stage.
      if(Actor.boss != null)
      {
         return 7;
      }
      switch(stage)
      {
      case -1:
         return 0;
      case 0:
      case 1:
      case 5:
      case 6:
         return 1;
      case 2:
      case 3:
      case 4:
      case 16:
         return 2;
      case 7:
      case 8:
      case 9:
         return 3;
      case 10:
         return 7;
      default:
         return -1;
      }
   }
   
   public static void restartMusic()
   {
      stopAllPlayers();
      playTrack(trackForStage(currentLevel), -1);
   }
   
   private static void loadIcons()
   {
      images = new Image[11];
      if(currentLevel <= 1 || currentLevel <= 6 && currentLevel >= 5)
      {
         // Each pixel array holds width times height ints: 34 by 121 is 4114.
         int[] largePixels = new int[4114];
         renderGradientBar(0, 0, 34, 74, 128, 6, 38, 53, largePixels, 34, 0x009FFF);
         images[0] = Image.createRGBImage(largePixels, 34, 121, true);
         renderGradientBar(0, 0, 34, 74, 128, 6, 38, 53, largePixels, 34, 0x32BEF7);
         images[2] = Image.createRGBImage(largePixels, 34, 121, true);
         int[] smallPixels = new int[1533];
         renderGradientBar(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 0x009FFF);
         images[1] = Image.createRGBImage(smallPixels, 21, 73, true);
         renderGradientBar(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 0x32BEF7);
         images[3] = Image.createRGBImage(smallPixels, 21, 73, true);
      }
      if(currentLevel > 1 && currentLevel < 4 || currentLevel >= 5 && currentLevel < 9)
      {
         int[] pixels20 = new int[2040];
         renderGradientBar(0, 0, 0, 101, 0, 250, 20, 0, pixels20, 20, 0x01F3F9);
         images[4] = Image.createRGBImage(pixels20, 20, 102, true);
         int[] pixels16 = new int[1632];
         renderGradientBar(0, 0, 0, 101, 0, 250, 16, 0, pixels16, 16, 0x01F3F9);
         images[5] = Image.createRGBImage(pixels16, 16, 102, true);
         int[] pixels12 = new int[1224];
         renderGradientBar(0, 0, 0, 101, 0, 250, 12, 0, pixels12, 12, 0x01F3F9);
         images[6] = Image.createRGBImage(pixels12, 12, 102, true);
         int[] pixels9 = new int[918];
         renderGradientBar(0, 0, 0, 101, 0, 250, 9, 0, pixels9, 9, 0x01F3F9);
         images[7] = Image.createRGBImage(pixels9, 9, 102, true);
         int[] pixels6 = new int[612];
         renderGradientBar(0, 0, 0, 101, 0, 250, 6, 0, pixels6, 6, 0x01F3F9);
         images[8] = Image.createRGBImage(pixels6, 6, 102, true);
         int[] pixels4 = new int[408];
         renderGradientBar(0, 0, 0, 101, 0, 250, 4, 0, pixels4, 4, 0x01F3F9);
         images[9] = Image.createRGBImage(pixels4, 4, 102, true);
         int[] pixels2 = new int[204];
         renderGradientBar(0, 0, 0, 101, 0, 250, 2, 0, pixels2, 2, 0x01F3F9);
         images[10] = Image.createRGBImage(pixels2, 2, 102, true);
      }
   }
   
   // Draws a translucent bar into pixels: a vertical strip with faded edges when x0 == x1,
   // otherwise a run of columns whose height goes from widthStart towards widthEnd.
   private static void renderGradientBar
     (int x0, int y0, int x1, int y1, int alphaStart, int alphaEnd, int widthStart, int widthEnd, int[] pixels, int scanLength, int rgb)
   {
      // Draws a translucent shape into pixels with alpha in 8-bit fixed point.
      int dx = x1 - x0;
      int dy = y1 - y0;
      int dWidth = widthEnd - widthStart;
      if(dx == 0)
      {
         int offset = y0 * scanLength + x0;
         int alpha = alphaStart << 8;
         int alphaStep = ((alphaEnd << 8) - alpha) / dy;
         // Strip mode: alpha rises for two thirds of the rows, then falls twice as fast. Example:
         // 0 to 250 over 101 rows peaks near 168 and falls back near 0.
         for(int row = 0; row < dy; ++row)
         {
            int pos = offset;
            int col;
            for(col = 0; col < 4; ++col)
            {
               // The four edge columns ramp alpha in fifths.
               pixels[pos] = (alpha / 5 * (col + 1) & 0xff00) << 16 | rgb;
               ++pos;
            }
            int color = (alpha & 0xff00) << 16 | rgb;
            for(; col < widthStart - 4; ++col)
            {
               pixels[pos] = color;
               ++pos;
            }
            for(; col < widthStart; ++col)
            {
               pixels[pos] = (alpha / 5 * (widthStart - col) & 0xff00) << 16 | rgb;
               ++pos;
            }
            alpha = row > dy * 2 / 3 ? alpha - 2 * alphaStep : alpha + alphaStep;
            offset += scanLength;
         }
      }
      else
      {
         // Column mode: each column moves down by dy/dx rows and its height grows from widthStart
         // toward widthEnd.
         int yStep = (dy << 8) / dx;
         int heightStep = (dWidth << 8) / dx;
         int offset = y0 * scanLength + x0;
         int alpha = alphaStart << 8;
         int alphaLast = alphaEnd << 8;
         int alphaStep = (alphaLast - alpha) / dx;
         for(int column = 0; column < dx; ++column)
         {
            int columnAlpha = alpha;
            if(column == 0)
            {
               // The first column uses the end alpha.
               columnAlpha = alphaLast;
            }
            int pos = offset;
            int color = columnAlpha << 16 & ~0xffffff | rgb;
            int height = (widthStart << 8) + heightStep * column >> 8;
            for(int k = 0; k < height; ++k)
            {
               pixels[pos] = color;
               pos += scanLength;
            }
            alpha += alphaStep;
            offset = x0 + column + ((y0 << 8) + yStep * column >> 8) * scanLength;
         }
      }
   }
   
   // Replaces every occurrence of target in source with replacement.
   private static String replaceSubstring
     (String source, String target, String replacement)
   {
      // Removes every occurrence, noting where, then inserts replacement at each position shifted
      // by earlier insertions. Example: "A#SKB#SK" with "X" gives positions 1 and 2, then "AXBX".
      // At most 14 occurrences fit; no occurrence returns source.
      StringBuffer buffer = new StringBuffer(source);
      int length = target.length();
      int[] positions = new int[15];
      int count = 0;
      while((positions[count] = buffer.toString().indexOf(target)) != -1)
      {
         for(int k = 0; k < length; ++k)
         {
            buffer.deleteCharAt(positions[count]);
         }
         ++count;
      }
      count = 0;
      while(positions[count] != -1)
      {
         buffer.insert(positions[count++], replacement).toString();
         if(positions[count] != -1)
         {
            positions[count] += replacement.length() * count;
         }
      }
      return positions[0] != -1 ? buffer.toString() : source;
   }
}
