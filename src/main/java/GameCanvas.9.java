import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {
    static Sprite textRenderer;
    public static Sprite spriteSets[];
    private static Image backgroundImage;
    private static Image cursorImage;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean fullScreen;

    static int scratchA;
    static int scratchB;
    static int scratchC;
    static int pendingCount = 0;
    public static final int palette[] = { -16711936, -16733696, -16261377, -16759862 };
    public static int buttonBounds[] = { 64, 120, 120, 64, 176, 120, 120, 176 };
    public static int gridOffset = -41;
    public static int menuSpacing = 5;
    public static int holdTicksA = 60;
    public static int holdTicksB = 60;
    public static int baseTicks = 0;
    public static int scrollOffset = 0;
    public static int scrollLimit = 0;
    public static long elapsedTicks = 0L;
    public static int fontStyle;
    public static long lastFrameTime;
    static int frameInterval;
    public static int tickCounter;
    public static int screenState;
    public static int previousScreenState;

    static final int[] fontWidth;

    public static int playerX;
    public static int playerY;
    public static int spawnCounter;
    public static int hitboxX;
    public static int hitboxY;
    public static boolean inTransition;
    public static boolean flagsChanged;
    public static boolean loadingDone;
    public static boolean stateChanged;
    public static int healthPoints;
    public static boolean soundEnabled;
    public static int menuItemCount;
    public static int animationStep;
    public static int pendingLevel;
    public static int restartFlag;
    public static final int[] colorTable;

    public static Actor currentScene;
    public static int selectedSlot;
    private static boolean alternateMenu;
    public static int selectionTick;
    public static int slotValues[];

    public static final int frameModulus[];
    public static final int emptyEntity[];
    public static int currentLevel;
    public static int introTicks;
    public static int scriptStep;
    public static final int tileColors[];
    public static Actor activeScene;
    public static Actor resumeScene;
    public static int mapWidth;
    public static int mapHeight;
    static byte scratchBytesA[];
    static byte scratchBytesB[];

    private static short scratchShorts[];

    private static int currentMenu;
    public static int menuCursor;
    private static byte menuLabels[][];

    public static byte scriptData[][][];
    public static short scriptIds[];
    /**
     * Per script: -1 not started, -2 finished or stopped, 0 and up is the tick count of a running
     * script.
     */
    public static short scriptStates[];
    /**
     * Per script and block: read position inside that block's bytes; reaching length - 2 means the
     * block is done.
     */
    public static int scriptOffsets[][];
    public static boolean scriptsPaused;
    public static boolean scriptSkipRequested;
    public static boolean scriptActive;
    public static boolean scriptWaiting;
    public static int scriptWaitId;
    /**
     * blockedIds and blockedDurations are parallel; only the first blockedCount entries count.
     */
    public static int blockedCount;
    public static int blockedIds[];
    public static byte blockedDurations[];
    public static boolean sceneChanging;

    static int pendingBlockIndex;
    static boolean pendingSwitch;
    static boolean pendingSwitchUsed;
    static int pendingSwitchTargetA;
    static int pendingSwitchTargetB;
    static final int switchCodes[];
    static boolean forceRefresh;
    static boolean debugMode;
    public static boolean shortLabels;
    /**
     * Expects a 13-byte header followed by the compressed payload, and leaves the decoded bytes in
     * scratchBytesB for the caller to take.
     */
    private static void decodeResource(byte data[]) throws Exception {
        byte header[] = new byte[13];
        byte payload[] = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, payload, 0, payload.length);
        // Only the first of these bytes, the properties byte, is read below.
        int dictSize[] = new int[5];
        for (int j = 0; j < 5; j++)
            dictSize[j] = header[j] & 0xFF;

        int rawSize = 0;
        for (int j = 0; j < 4; j++)
            rawSize += (header[j + 5] & 0xFF) << (j << 3);

        // The properties byte packs three values as posBits * 45 + literalPosBits * 9 +
        // literalContextBits; e.g. 93 gives posBits 2, literalPosBits 0, literalContextBits 3.
        int props = dictSize[0];
        int posBits = 0;
        for (; props >= 45; props -= 45)
            posBits++;

        int literalPosBits = 0;
        for (; props >= 9; props -= 9)
            literalPosBits++;

        int literalContextBits = props;
        // Precedence makes this 768 << (literalContextBits + literalPosBits); for properties byte
        // 93 that is 1846 + (768 << 3) = 7990 shorts.
        int bufSize = 1846 + (768 << props + literalPosBits);
        scratchBytesB = new byte[rawSize];
        scratchShorts = new short[bufSize];
        decompress(bufSize * 2, literalContextBits, literalPosBits, posBits, payload, rawSize);
        // The decoder's working buffers are dropped right after use so the next allocation can
        // reuse the heap; only scratchBytesB keeps the output.
        scratchShorts = null;
        scratchBytesA = null;
        System.gc();
    }
    private static InputStream openResource2(String name) {
        try {
            DataInputStream stream = new DataInputStream(
                    (name.getClass()).getResourceAsStream(name));
            // The resource starts with a 4-byte big-endian length, then exactly that many
            // compressed bytes.
            byte data[] = new byte[stream.readInt()];
            stream.readFully(data);
            stream.close();
            decodeResource(data);
            ByteArrayInputStream in = new ByteArrayInputStream(scratchBytesB);
            // The stream now holds the only reference the caller needs, so the static is cleared
            // and the next decode starts empty.
            scratchBytesB = null;
            return in;
        } catch (Exception e) {
            return null;
        }
    }
    private static void drawMainMenu() {
        if (updateSecret())
            Actor.isPaused = !Actor.isPaused;
        setClipArea(0, 0, 240, 320);
        if (backgroundImage == null)
            loadSpriteSet(0, true);
        drawImage(backgroundImage, 0, 0, 0);
        drawFrame(23, 100, 194, 177, 217);
        if (debugMode) {
            textRenderer.currentFrame = 0;
            textRenderer.drawText(graphics, "is GOD MODULE!", 237, 20, 9);
        }
        if (debugMode) {
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer()).append("level :").append(currentLevel).toString(), 0, 10, 0);
            if (isKeyPressed(1))
                currentLevel++;
            // In debug mode the level cycles through 0..10.
            if (currentLevel > 10)
                currentLevel = 0;
            if (isKeyPressed(2048)) {
                backgroundImage = null;
                setScreen(9);
            }
        }
        textRenderer.currentFrame = 0;
        // Each counted row moves the menu down 9 px, half the 18 px row pitch; menu 0 with the
        // dialog off counts 3, starting at y 144.
        drawMenu(currentMenu, 120, 117 + menuRowCount() * 9);
        textRenderer.currentFrame = 0;
        if (alternateMenu)
            drawPauseMenu();
        else
        moveMenuCursor(menuLabels[currentMenu].length, false);
        handleScriptStep(currentMenu);
    }

    private static String menuLabel(int menuIndex, int index) {
        return getString(0, menuLabels[menuIndex][index]);
    }
    private static int menuRowCount() {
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
            // In menus 0 and 2, the label-4 entry is hidden while the dialog is off.
            if (menuIndex != 0 && menuIndex != 2 || Dialog.isEnabled() || menuLabels[menuIndex][i] != 4) {
                String text;
                int x;
                text = menuLabel(menuIndex, i);
                x = startX;
                if (((menuIndex != 0 && menuIndex != 2)
                        || !Dialog.isEnabled() || menuLabels[menuIndex][i] != 4)
                        && ((menuIndex != 0 && menuIndex != 2)
                        || !Dialog.isEnabled() || menuLabels[menuIndex][i] != 5))
                    if (menuIndex == 1)
                        textRenderer.currentFrame = menuCursor == i ? 2 : 5;
                    else
                    textRenderer.currentFrame = menuCursor == i ? 4 : 5;
                else
                    textRenderer.currentFrame = menuCursor == i ? 4 : 2;

                if (menuLabels[menuIndex][i] == 6)
                    textRenderer.drawText(graphics, (new StringBuffer())
                            .append(text).append(": ")
                            .append(getString(shortLabels ? 0 : 0, shortLabels ? 23 : 24)).toString(), x,
                                    18 * drawnCount + startY, 3);
                else
                    textRenderer.drawText(graphics, text, x, 18 * drawnCount + startY, 3);
                if (menuLabels[menuIndex][i] == 4)
                    Dialog.drawIcon(graphics, cursorImage, x + Sprite.textWidth / 2 + 0, (18 * drawnCount + startY) - 2, 6);
                if (menuCursor == i)
                    if (menuIndex == 1) {
                        // Menu 1 never hides rows, so i matches the drawn row here.
                        spriteSets[33].drawFrameTransformed(graphics, 1,tierOf(selectionTick, 1), 62, 110 + i * 18 - 2, 0, 0, 0);
                        spriteSets[33].drawFrameTransformed(graphics, 1, tierOf(selectionTick, 1), 178, 110 + i * 18 - 2, 1, 0, 0);
                    } else if (menuLabels[menuIndex][i] == 4)
                        spriteSets[33].drawFrameTransformed(graphics, 1, tierOf(selectionTick, 1), 33, startY + drawnCount * 18 - 2, 0, 0, 0);
                    else
                        spriteSets[33].drawFrameTransformed(graphics, 1, tierOf(selectionTick, 1), 45, startY + drawnCount * 18, 0, 0, 0);
                drawnCount++;
            }
        }

        selectionTick++;
        drawMessage(menuIndex != 1 ? "" : getString(0, 18), getString(0, 21));
    }
    private static void moveMenuCursor(int itemCount, boolean useBottomAlign) {
        // An empty menu leaves the cursor unchanged.
        if (itemCount <= 0)
            return;
        if (isKeyPressed(!useBottomAlign ? 0x4004 : 0x1010)) {
            playTrackOnce(11);
            // Adding itemCount - 1 steps back one place without a negative modulo, e.g. 0 of 4
            // becomes 3.
            menuCursor += itemCount - 1;
            menuCursor %= itemCount;
            if ((currentMenu == 0 || currentMenu == 2) && useBottomAlign) {
                selectionTick = 0;
                return;
            }
        }
        else if (isKeyPressed(!useBottomAlign ? 0x8100 : 0x2040)) {
            if (useBottomAlign)
                selectionTick = 0;
            playTrackOnce(11);
            menuCursor++;
            menuCursor %= itemCount;
            // Going forward, landing on the hidden label-4 entry moves the cursor two more places,
            // wrapping.
            if ((currentMenu == 0 || currentMenu == 2) && menuLabels[currentMenu][menuCursor] == 4 && !Dialog.isEnabled()) {
                menuCursor += 2;
                menuCursor %= itemCount;
            }
        }
    }


    private static void loadScripts(byte data[]) {
        int offset = 0;
        // Counts are signed bytes, so a file may hold at most 127 scripts and 127 blocks per
        // script.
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

                // Contexts 2 and 3 carry a 2-byte actor id or spawn kind, which runScript reads
                // from block[2..3].
                switch (context) {
                    case 3: // '\003'
                        offset += 2;
                        break;
                    case 2: // '\002'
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
                        // comes from getCueOffset, which must agree with what runCueCommand
                        // consumes.
                        if ((command = data[offset++]) >= 100) {
                            int cueSize = offset + getCueOffset(command);

                            offset = cueSize;
                            continue;
                        }

                        // These operand sizes must match what runScript reads for each command, or
                        // every later offset in the block goes wrong; unlisted codes take no
                        // operands.
                        switch (command) {
                            case 11: // '\013'
                            case 12: // '\f'
                            case 21: // '\025'
                            case 31: // '\037'
                            case 41: // ')'
                                offset += 2;
                                offset += 2;
                                break;

                            case 23: // '\027'
                            case 24: // '\030'
                            case 43: // '+'
                            case 44: // ','
                                offset += 4;
                                break;

                            case 22: // '\026'
                            case 32: // ' '
                            case 42: // '*'
                                offset++;
                                break;

                            case 34: // '"'
                            case 35: // '#'
                            case 36: // '$'
                                int size;
                                // Actor id plus 1, 2 or 3 shorts: 34 takes 4 bytes, 35 takes 6, 36
                                // takes 8.
                                offset += size = (((command - 34) % 3) + 1 << 1) + 2;
                                break;

                            case 37: // '%'
                            case 38: // '&'
                            case 39: // '\''
                                // 1, 2 or 3 shorts with no actor id: 37 takes 2 bytes, 38 takes 4,
                                // 39 takes 6.
                                int length = (((command - 34) % 3) + 1 << 1);
                                offset += length;
                                break;
                        }
                    }
                }
                // Each block is copied with two extra bytes holding its first-group offset,
                // little-endian, relative to the block start, so it can be rewound later without
                // reparsing.
                int size2 = offset - start;
                scriptData[i][j] = new byte[size2 + 2];
                // For a context 2 or 3 block this is 6 (context, skipped byte, id, group count);
                // for other contexts it is 4.
                scriptOffsets[i][j] = (groupStart - start);
                System.arraycopy(data, start, scriptData[i][j], 0, size2);
                scriptData[i][j][size2 + 0] = (byte) ((scriptOffsets[i][j] >> 0)
                        & 0xff);
                scriptData[i][j][size2 + 1] = (byte) ((scriptOffsets[i][j] >> 8)
                        & 0xff);
            }
        }
        scriptStates = new short[scriptData.length];
        refreshScriptOffsets();
    }

    private static void refreshScriptOffsets() {
        // Marks every script as not started and rewinds each block to the offset read from its
        // trailing bytes.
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
        scriptData = (byte[][][]) null;
        scriptIds = null;
        scriptStates = null;
        scriptOffsets = (int[][]) null;
    }
    public static void startScript(int index) {
        sceneChanging = false;
        inTransition = true;
        // The index comes from indexOfScript, so an unknown id (-1) throws here.
        scriptStates[index] = 0;
        introTicks = 35;
        clearKeys();
        Actor.fallTimer = 0;
        Actor.markTarget(resumeScene);
        if (currentLevel == 4 && index == 1)
            Actor.playAnimation();
    }
    public static void resumeScript(int index) {
        // Restarts the tick count but keeps each block's read position.
        scriptStates[index] = 0;
    }
    public static void stopScript(int index) {
        // Marks the script finished and rewinds its blocks so a later restart begins at the first
        // group.
        scriptStates[index] = -2;
        byte blocks[][] = scriptData[index];
        for (int i = 0; i < blocks.length; i++) {
            byte data[] = blocks[i];
            scriptOffsets[index][i] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
        }
    }
    private static void restartScript(int index) {
        scriptStates[index] = 0;
        byte blocks[][] = scriptData[index];
        for (int j = 0; j < blocks.length; j++) {
            byte data[] = blocks[j];
            scriptOffsets[index][j] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
        }
    }

    /**
     * Runs when every block of a script has finished with a non-zero speed.
     */
    private static void beginSceneScript(int index) {
        sceneChanging = true;
        inTransition = false;
        scriptStates[index] = -2;
        if (fontStyle != 15)
            introTicks = 0;
        // Blocked scripts finish without setting pendingLevel.
        if (!isScriptBlocked(index))
            pendingLevel = 1;
        if (currentLevel != 9 && currentLevel != 4 && currentLevel != 1)
            restartFlag = 1;
        scriptActive = true;
        scriptWaiting = false;
        scriptWaitId = -1;
        clearCineActors();
        if (scriptStep != 17 && scriptStep != 18)
            endScreen();
        Actor.resetActorState(resumeScene);
    }
    public static int indexOfScript(int scriptId) {
        for (int i = 0; i < scriptIds.length; i++)
            if (scriptIds[i] == scriptId)
                return i;
        return -1;
    }

    private static void runScriptsOnce() {
        // The skip key only takes effect while a script is active, and it also lifts a pause.
        if (isKeyPressed(0x20000) && scriptActive) {
            scriptSkipRequested = true;
            scriptsPaused = false;
            clearKeys();
        }
        if (scriptsPaused)
            return;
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
    private static void replayBlockedScripts() {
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
        // Null before loadScripts or after releaseScripts, which counts as nothing runnable.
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
     * Speed is not a rate: on completion, zero restarts the script and any other value ends it.
     */
    private static void runScript(int index, int speed) {
        Actor actor = null;

        if (scriptStates[index] >= 0) {
            if (Actor.debugPaused) {
                Actor.frameCounter++;
                if (pendingSwitch && anyKeyPressed()) {
                    if (!pendingSwitchUsed && activeScene.owner2 != null) {
                        if (isKeyPressed(switchCodes[pendingBlockIndex]))
                            pendingSwitchUsed = true;

                        // The pending prompt actor is removed on any key press; only the matching
                        // key marks the switch as used.
                        removeActor(activeScene.owner2);

                        activeScene.owner2 = null;
                    }

                    Actor.clearPendingEvent();
                }

                // Continues only when frameCounter is a multiple of blinkPeriod, e.g. every 4th
                // frame for a period of 4; a period of 1 never continues.
                if ((Actor.frameCounter + 1) % Actor.blinkPeriod != 1)
                    return;
            }

            boolean freezeEntity = true;
            byte blocks[][] = scriptData[index];

            // Post-increment: this tick works with the old value, so the first pass sees state 0.
            short mainState = scriptStates[index]++;

            for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++) {
                Actor blockActor = null;
                byte block[] = blocks[blockIndex];

                if (scriptOffsets[index][blockIndex] < block.length - 2) {
                    byte context;
                    switch (context = block[0]) {
                        case 2: // '\002'
                            int spawnKind;
                            blockActor = findActorById((spawnKind = (block[2] & 0xff) + ((block[3] & 0xff) << 8)));

                            break;

                        case 3: // '\003'
                            short spawnKind2 = (short) ((block[2] & 0xff) + ((block[3] & 0xff) << 8));

                            // Packs kind, script and block into one id so each block of each
                            // script owns its own cutscene actor; kind 31 in script 2, block 5
                            // gives 2032133.
                            int entitySpawnSpecifier = (spawnKind2 << 0x10) + ((index << 8) + blockIndex);

                            blockActor = findCineActorById(entitySpawnSpecifier);
                            if (blockActor == null) {
                                activeScene.spawnInto(-2, spawnKind2, 0, 0,
                                        0, 200, false);


                                blockActor = Actor.spawned;
                                if (spawnKind2 == 31)
                                    blockActor.flags |= 0x1000;


                                blockActor.uid = entitySpawnSpecifier;
                                blockActor.facingLeft2 = false;
                                blockActor.flags &= ~1;

                                addCineActor(blockActor);
                            }
                            break;
                    }

                    int aux = scriptOffsets[index][blockIndex];
                    int elements = 0;
                    int targetY = 0;
                    short blockOffset = -1;
                    // Only the group at the block's current offset is handled per tick; its
                    // commands take effect once its start state is reached.
                    short startState = (short) ((block[aux] & 0xff) + ((block[aux + 1] & 0xff) << 8));
                    aux += 2;
                    byte commandToken;
                    for (int commandCount = block[aux++]; commandCount-- > 0; ) {

                        if ((commandToken = block[aux++]) >= 100)
                            aux += runCueCommand(commandToken, block, aux, mainState, startState, blockActor);

                        else {
                            switch (commandToken) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    short posX;
                                    short posY;


                                    posX = (short) ((block[aux] & 0xff) + ((block[aux + 1] & 0xff) << 8));
                                    aux += 2;
                                    posY = (short) ((block[aux] & 0xff) + ((block[aux + 1] & 0xff) << 8));
                                    aux += 2;
                                    // Position targets are taken ahead of the group's state, so
                                    // movement can start before that state arrives.
                                    if (mainState <= startState) {
                                        elements = posX;
                                        targetY = posY;
                                        if (commandToken == 12) {
                                            // Command 12 gives a centre point; subtracting half
                                            // the 240x320 screen turns it into a top-left corner,
                                            // e.g. x 500 becomes 380.
                                            elements -= 120;
                                            targetY -= 160;
                                        }
                                        // Keeps the view inside the map: x stays in 0..mapWidth -
                                        // 240 and y in 0..mapHeight - 320.
                                        if (commandToken == 11 || commandToken == 12) {
                                            if (elements < 0)
                                                elements = 0;

                                            else if (elements > mapWidth - 240)
                                                elements = mapWidth - 240;

                                            if (targetY < 0)
                                                targetY = 0;

                                            else if (targetY > mapHeight - 320)
                                                targetY = mapHeight - 320;
                                        }

                                        blockOffset = startState;
                                    }
                                    // At the very first tick a spawned actor is placed directly
                                    // instead of moving there.
                                    if (context == 3 && mainState == 0 && startState == 0) {
                                        blockActor.posX = posX;
                                        blockActor.posY = posY;
                                    }
                                    break;

                                case 22:
                                case 32:
                                case 42:
                                    if (startState <= mainState) {
                                        int pri;
                                        // The priority operand is unsigned, 0..255.
                                        if ((pri = block[aux]) < 0)
                                            pri += 256;

                                        blockActor.setPriority(pri);

                                    }
                                    aux++;
                                    break;

                                case 23:
                                case 43:
                                    int flagBits;
                                    if (startState <= mainState) {

                                        // Only the high 16 bits reach the actor; bit 0 of the low
                                        // word is copied to bit 16 so it can set actor flag bit 0,
                                        // e.g. 0x00000001 becomes flag 1.
                                        if (((flagBits = (block[aux] & 0xff)
                                                + ((block[aux + 1] & 0xff) << 8)
                                                + ((block[aux + 2] & 0xff) << 16)
                                                + ((block[aux + 3] & 0xff) << 24)) & 0x1) != 0)
                                            flagBits |= 0x10000;

                                        blockActor.flags |= flagBits >> 16;
                                        blockActor.facingLeft2 = ((blockActor.flags & 0x1) != 0);
                                    }
                                    aux += 4;
                                    break;

                                case 24:
                                case 44:
                                    if (startState <= mainState) {

                                        if (((flagBits = (block[aux] & 0xff)
                                                + ((block[aux + 1] & 0xff) << 8)
                                                + ((block[aux + 2] & 0xff) << 16)
                                                + ((block[aux + 3] & 0xff) << 24)) & 0x1) != 0)
                                            flagBits |= 0x10000;

                                        blockActor.flags &= ~(flagBits >> 16);
                                    }
                                    // Facing is refreshed every tick, even before this group's
                                    // state is reached.
                                    blockActor.facingLeft2 = ((blockActor.flags & 0x1) != 0);
                                    aux += 4;
                                    break;

                                case 37:
                                case 38:
                                case 39:
                                case 34:
                                case 35:
                                case 36:
                                    int elementSize;

                                    if (commandToken >= 34 && commandToken <= 36) {
                                        int actorId = (block[aux] & 0xff) + ((block[aux + 1] & 0xff) << 8);
                                        aux += 2;
                                        actor = findActorById(actorId);
                                    }

                                    elementSize = (commandToken - 34) % 3 + 1;
                                    int restart = -1;
                                    if (elementSize >= 1) {
                                        restart = (block[aux] & 0xff) + ((block[aux + 1] & 0xff) << 8);
                                        aux += 2;
                                    }

                                    if (elementSize >= 2) {
                                        aux += 2;
                                    }

                                    if (elementSize >= 3) {
                                        aux += 2;
                                    }

                                    // When the id names an existing actor, the command is skipped
                                    // and setupMode is not called.
                                    if (actor != null) {
                                        actor = null;
                                        break;
                                    }

                                    // Only the exact state triggers setupMode, so it runs once per
                                    // pass.
                                    if (startState == mainState) {
                                        setupMode(restart, elementSize);
                                    }
                                    break;
                            }
                        }
                    }

                    // A group is consumed once its start state is reached or passed.
                    if (startState == mainState || startState < mainState)
                        scriptOffsets[index][blockIndex] = aux;

                    if (scriptOffsets[index][blockIndex] < block.length - 2)
                        freezeEntity = false;
                    else if (context == 3)
                        removeActor(blockActor);

                    if (blockOffset >= 0)
                        if (context == 1) {
                            // Moves 1/(ticks left + 1) of the remaining gap, so the target is
                            // reached exactly at the group's state; 30 px away with 2 ticks left
                            // moves 10.
                            playerX += (elements - playerX)
                                    / (blockOffset - mainState + 1);
                            playerY += (targetY - playerY)
                                    / (blockOffset - mainState + 1);
                            updateViewBounds();
                        } else {
                            blockActor.posX += (elements - blockActor.posX)
                                    / (blockOffset - mainState + 1);
                            blockActor.posY += (targetY - blockActor.posY)
                                    / (blockOffset - mainState + 1);

                            blockActor.isTargetNear();

                            if (blockActor.kind == 8 && blockActor.owner2 != null) {
                                blockActor.owner2.anchorX = blockActor.posX + 0;
                                blockActor.owner2.anchorY = blockActor.posY + 0;
                                blockActor.owner2.posX = blockActor.posX;
                                blockActor.owner2.posY = blockActor.posY;
                            }
                        }
                }

            }

            // Runs when every block has ended, or at once when forceRefresh is set.
            if (freezeEntity || forceRefresh) {
                forceRefresh = false;
                if (speed == 0)
                    restartScript(index);
                else {
                    beginSceneScript(index);

                    if (pendingSwitch) {
                        pendingSwitch = false;
                        scriptActive = false;
                        removeActor(activeScene.owner2);

                        activeScene.owner2 = null;

                        if (pendingSwitchUsed) {
                            startScript(indexOfScript(pendingSwitchTargetA));
                            // A used switch costs a fifth of health, integer-divided, and leaves
                            // at least 1, e.g. 50 becomes 40.
                            Actor.current.health -= Actor.current.health / 5;
                            if (Actor.current.health <= 0) {
                                Actor.current.health = 1;
                                return;
                            }
                        } else {
                            startScript(indexOfScript(pendingSwitchTargetB));
                            // An unused switch cuts holdTicksA by a third, e.g. 60 becomes 40.
                            holdTicksA -= holdTicksA / 3;
                        }
                    }
                }
            }
        }
    }
}
