import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable {
    static Sprite font;
    public static Sprite[] sprites;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean running;
    static int frameCounter2;
    static int animTimer;
    static int frameIndex;
    static int savedState = 0;
    public static int[] LEVEL_TILES = { 73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120,
            166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120 };
    public static int[] LEVEL_SHIFT = { 64, 120, 120, 64, 176, 120, 120, 176 };
    public static int scrollOffset = -41;
    public static int fadeSpeed2 = 5;
    public static int idleFrames = 60;
    public static int timeLimit = 60;
    public static int deathCount = 0;
    public static int baseSpeed = 60;
    public static int baseDelay = 60;
    public static int moveCount = 0;
    public static int credits = 0;
    public static long frameTimeMs = 0L;
    public static int state;
    public static int animationStep;
    public static final int[] TIME_LIMITS = new int[] { 636, 420, 660, 480 };
    public static int frameCounter;
    public static long frameStartMs;
    public static long elapsedTime;
    public static boolean loaded = false;
    public static boolean dirty;
    static int overlayColor;
    static int effectStep = -1;
    static int centerX;
    static int centerY;
    public static int flashTimer;
    public static int fadeSpeed;
    public static int debrisCount;
    public static int ageTicks;
    public static boolean freezeCamera;
    public static boolean edgeHit;
    public static boolean ghost;
    public static boolean actorsDirty;
    public static Actor currentActor;
    private static boolean bonusShown;
    static boolean dirtyFlag;
    public static int menuState;
    public static int activeTab;
    public static int menuCursor;
    public static int animTick;
    public static int[] fxBuffer;
    public static int mapIndex;
    public static final int[] expTable;
    public static boolean dirtyFlag2;
    public static final int[] barColorsTop;
    public static final int[] barColorsBottom;
    private static boolean confirmPending;
    static final int[] stageTypes;
    public static int currentStage;
    public static int levelIndex;
    public static boolean hardMode;
    public static boolean overlayActive;
    public static boolean bossFlag;
    public static int[] pageFlags;
    public static Actor player;
    public static Actor firstCompanion;
    public static Actor secondCompanion;
    public static Actor cameraTarget;
    public static int enemyLimit;
    public static int maxUpdate;
    public static Actor[] actors;
    public static int actorCount2;
    public static Actor[] activeActors;
    public static int activeCount;
    public static Actor[] updateList;
    public static int updateCount;
    public static Actor[] cineActors;
    public static int cineCount;
    public static int confirmState;
    private static byte[][] animFrames;
    static byte[] saveData;
    public static int pendingSound;
    public static int columnIndex;

    private static void saveSettings() {
        columnIndex = 0;
        pendingSound = 11;
        currentStage = 0;
        levelIndex = 0;
        setScreen(20);
        // The whole block is zeroed first, so any offset not written below is saved as 0.
        for (int i = 0; i < saveData.length; i++) {
            writeByte(saveData, i, 0);
        }
        // The fields are written after resetCameraDefaults runs, so the saved values are the ones
        // in place after it. Each short takes two bytes, at offsets 64 to 75.
        resetCameraDefaults();
        writeShort(saveData, 36, (short) 1);
        writeShort(saveData, 64, (short) timeLimit);
        writeShort(saveData, 66, (short) idleFrames);
        writeShort(saveData, 68, (short) deathCount);
        writeShort(saveData, 70, (short) baseDelay);
        writeShort(saveData, 72, (short) baseSpeed);
        writeShort(saveData, 74, (short) moveCount);

        syncSave(true);
        restoreState();
        Actor.firstProgressFlag = false;
        Actor.secondProgressFlag = false;
        Actor.thirdProgressFlag = false;
    }

    private static void runStartMenu() {
        paintScene();
        setClipArea(0, 0, 240, 320);

        drawPanel(7, 20, 226, 265);
        font.currentFrame = 2;
        if (state == 12) {
            sprites[37].drawFrameTransformed(graphics, 2, 0, 120, 140, 0, 0, 0);
        }
        font.currentFrame = 0;
        font.drawWrappedText(graphics, getString(0, 27), 120, 192, 3, 230, 0, -1);
        drawMessage(getString(0, 16), getString(0, 15));
        if (isKeyPressed(131072)) {
            unloadAll();
            syncSave(true);
            updateStageProgress(false);
            setScreen(19);
            return;
        } else if (isKeyPressed(262144)) {
            playTrackOnce(14);
            init();
        }
    }

    private static void runPageMenu() {
        setClipArea(0, 0, 240, 320);
        drawPanel(0, 0, 240, 320);
        sprites[33].drawFrameTransformed(graphics, 8, frameCounter % 8, 120, 170, 0, 0, 0);
        font.currentFrame = 1;
        font.drawText(graphics, getString(0, 7), 120, 25, 17);
        font.currentFrame = 0;
        if (confirmState == 0) {
            font.drawWrappedText(graphics, getString(0, 31 + confirmState), 120, 165, 3, 230, 0, -1);
        } else {
            font.drawWrappedText(graphics, getString(0, 31 + confirmState), 120, 160, 3, 230, 0, -1);
        }
        drawMessage(getString(0, 18), getString(0, 17));
        // The page number is shown 1-based, as "1/4" to "4/4".
        font.drawWrappedText(graphics, (confirmState + 1) + "/" + 4, 120, 304, 17, 230, 0, -1);
        if (isKeyPressed(270400)) {
            confirmState = (confirmState + 1) % 4;
            playTrackOnce(14);
        }
        if (isKeyPressed(131072)) {
            setScreen(animationStep);
            confirmState = 0;
        }
        if (isKeyPressed(4112)) {
            // Adding 4 before the modulo keeps page 0 from wrapping to -1.
            confirmState = (confirmState - 1 + 4) % 4;
            playTrackOnce(14);
        }
    }

    private static void runConfirmScreen() {
        setClipArea(0, 0, 240, 320);
        setColor(0);
        fillRectOrPolygon(0, 0, 240, 320);
        font.drawWrappedText(graphics, getString(0, 36), 120, 160, 3, 230, 0, -1);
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

    private static void handleMenuInput() {
        Dialog.paint(graphics);
        int answer = 0;
        boolean nextQuestion;
        if (isKeyPressed(16388)) {
            answer = 21;
            nextQuestion = false;
            dirtyFlag = false;
        } else if (isKeyPressed(33024)) {
            answer = 32;
            nextQuestion = false;
            dirtyFlag = false;
        } else if (isKeyPressed(4112)) {
            answer = 23;
            nextQuestion = false;
            dirtyFlag = false;
        } else if (isKeyPressed(8256)) {
            answer = 24;
            nextQuestion = false;
            dirtyFlag = false;
        } else if (isKeyPressed(131072)) {
            answer = 26;
            nextQuestion = false;
            dirtyFlag = false;
        } else if (isKeyPressed(327712)) {
            answer = 25;
            nextQuestion = true;
            dirtyFlag = true;
        }
        nextQuestion = Dialog.choose(answer);
        // Only the key that sets dirtyFlag prevents the return to screen 2. With no key pressed,
        // answer is 0 and dirtyFlag keeps its value from the frame before.
        if (nextQuestion && !dirtyFlag) {
            setScreen(2);
        }
    }

    /**
     * This maps a running counter to an animation frame. Kind 1 cycles through 14 ticks: 0..9 give
     * 0, then 10..13 give 1 to 4, one tick each (24 gives 24%14=10, so 1). Kind 0 cycles 5 ticks
     * as 0,0,1,2,2. Kind 2 cycles 20 ticks in blocks of five giving 0..3. Any other kind, and any
     * negative counter, yields 0.
     */
    public static int tierOf(int didx, int kind) {
        if (kind == 1) {
            int n = didx % 14;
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
            int n = didx % 5;
            if (n <= 1) {
                return 0;
            } else if (n <= 2) {
                return 1;
            } else {
                return 2;
            }

        }
        if (kind == 2) {
            int n = didx % 20;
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

    private static int getLevelCount(int dex, int idx) {
        int i = 0;
        switch (dex) {
            case 0:
                i = Actor.difficulty[idx];
                break;
            case 1:
                // For bestTimes entry 0 the stored value runs one higher than the other entries,
                // and canUpgrade allows it up to 4. Subtracting 1 brings it onto the same 0..2
                // range the cost table uses.
                i = Actor.bestTimes[idx];
                if (idx == 0) {
                    i--;
                }
                break;
            case 2:
                i = Actor.colorTable[idx];
                break;
            case 3:
                i = Actor.comboIndex[idx];
                break;
        }
        return i;
    }

    private static boolean canUpgrade(int dex, int idx) {
        switch (dex) {
            case 0:
                if (Actor.difficulty[idx] < 3) {
                    return true;
                }
                return false;
            case 1:
                if (idx == 0) {
                    if (Actor.bestTimes[idx] < 4) {
                        return true;
                    }
                    return false;
                } else if (Actor.bestTimes[idx] < 3) {
                    return true;
                }
                return false;
            case 2:
                if (Actor.colorTable[idx] < 3) {
                    return true;
                }
                return false;
            case 3:
                if (Actor.comboIndex[idx] < 2) {
                    return true;
                }
                return false;
        }
        return false;
    }

    private static void bumpLevel(int dex) {
        int[] arr = null;
        switch (dex) {
            case 0:
                arr = Actor.difficulty;
                break;
            case 1:
                arr = Actor.bestTimes;
                break;
            case 2:
                arr = Actor.colorTable;
                break;
            case 3:
                arr = Actor.comboIndex;
                break;
        }
        if (arr != null) {
            arr[activeTab] = arr[activeTab] + 1;
        }
    }

    private static void drawUpgradeBackground(int tab) {
        if (!confirmPending) {
            paintScene();
        }
        // 0xDD000000, black at 221 of 255 alpha, dims the scene behind the panel.
        directGraphics.setARGBColor(-587202560);
        fillRectOrPolygon(10, 24, 221, 252);
        if (Actor.bonus8) {
            sprites[33].drawFrameTransformed(graphics, 0, tierOf(animTick, 0), 120, 160, 0, 0, 0);
        } else {
            sprites[33].drawAllParts(graphics, 28, 120, 160, 0, 0, 0);
        }
        if (tab == 0) {
            sprites[33].drawAllParts(graphics, 22, 91, 47, 0, 0, 0);
        } else {
            sprites[33].drawAllParts(graphics, 23, 91, 47, 0, 0, 0);
        }
        setColor(15692292);
        drawLine(10, 50, 10, 254);
        drawLine(230, 50, 230, 254);
    }

    private static void drawUpgradeMenu() {
        drawUpgradeBackground(activeTab);
        for (int i = 0; i < 4; i++) {
            if (Actor.bonus10 || i != 3) {
                boolean upgradable = canUpgrade(i, activeTab);
                int ai = getLevelCount(i, activeTab);
                // A maxed row's level equals its cap, so personalIndex points one past its own
                // slots. Stepping back one reads its last cost instead of the next row's first
                // cost.
                int personalIndex = activeTab * 12 + i * 3 + ai;
                // A maxed-out row shows the cost of its last level
                drawUpgradeRow(getString(0, 80 + i), getLevelCount(i, activeTab), fxBuffer[i + activeTab * 4],
                        expTable[upgradable ? personalIndex : -1 + personalIndex], 39, 104 + 32 * i, 160,
                        barColorsTop, barColorsBottom);
                if (menuCursor == i) {
                    sprites[33].drawFrameTransformed(graphics, 1, tierOf(frameCounter, 1), 25, 108 + i * 32 + 3, 0, 0, 0);
                    sprites[33].drawFrameTransformed(graphics, 1, tierOf(frameCounter, 1), 215, 108 + i * 32 + 3, 1, 0, 0);
                }
            }
        }

        sprites[31].drawFrameTransformed(graphics, 9, 0, 195, 232, 0, 0, 0);
        drawNumber(credits, 170, 222, false);
        font.currentFrame = 5;
        if (animTick % 9 <= 5) {
            if (!dirtyFlag2) {
                font.drawWrappedText(graphics, getString(0, 85), 120, 252, 3, 230, 0, -1);
            }
        }
        animTick++;
        String left = "";
        String right = "";
        if (dirtyFlag2) {
            drawPauseMenu();
            left = "";
            right = getString(0, 17);
        } else {
            left = getString(0, 18);
            right = "";
        }
        drawMessage(left, right);
    }

    private static void drawUpgradeRow(String label, int idx, int spent, int nextCost, int x, int y, int w, int[] palTop, int[] palBot) {
        font.currentFrame = 5;
        font.drawText(graphics, label + " " + getString(0, 84) + " " + (idx + 1), x - 1 - 27, y - 14, 0x0014);
        // nextCost is right-aligned at x+w. The value drawNumber returns, plus 6, becomes the
        // offset for the separator sprite and the spent amount to its left.
        int costText = drawNumber(nextCost, x + w, y - 12, false);
        costText += 6;
        sprites[33].drawAllParts(graphics, 24, x + w - costText, y - 12, 0, 0, 0);
        drawNumber(spent, x + w - costText, y - 12, false);
        // The filled width scales with progress: w=160, spent=30 and nextCost=120 give 40 pixels.
        // nextCost must not be 0 here.
        drawBar(x, y, w, w * spent / nextCost, palTop, palBot);
    }

    private static boolean hasAffordableUpgrade() {
        for (int i = 0; i < 4; i++) {
            if (canUpgrade(i, Actor.activeCount2)) {
                int ai = getLevelCount(i, Actor.activeCount2);
                int cost = expTable[Actor.activeCount2 * 12 + i * 3 + ai];
                // Only the unpaid part of the cost counts, since fxBuffer holds credits already
                // put toward the level.
                if (credits >= cost - fxBuffer[Actor.activeCount2 * 4 + i]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateUpgradeMenu() {
        // On the confirmPending path drawUpgradeBackground skips paintScene, so the screen is
        // cleared to black first.
        if (confirmPending) {
            graphics.setColor(0);
            fillRectOrPolygon(0, 0, 240, 320);
        }

        drawUpgradeMenu();
        if (!dirtyFlag2) {
            if (Actor.bonus8 && isKeyPressed(12368)) {
                // Without bonus8 the tab never changes.
                activeTab = (activeTab == 0) ? 1 : 0;
            }
            if (isKeyPressed(16388)) {
                menuCursor--;
                // The cursor wraps to the last visible row: row 3 exists only with bonus10.
                if (menuCursor < 0) {
                    menuCursor = 3;
                    if (!Actor.bonus10) {
                        menuCursor--;
                    }
                }
            } else if (isKeyPressed(33024)) {
                menuCursor++;
                if (menuCursor > (Actor.bonus10 ? 3 : 2)) {
                    menuCursor = 0;
                }
            }
        }

        // Credits move only on a fresh press, or on a hold while Actor.isPaused is set, and never
        // while the popup (dirtyFlag2) is open. Every other frame resets mapIndex, so each new
        // transfer starts at 0 credits per frame.
        if (!isKeyJustPressed(65568) && (!Actor.isPaused || !isKeyHeld(65568)) || dirtyFlag2) {
            mapIndex = 0;
        } else {
            if (!canUpgrade(menuCursor, activeTab)) {
                dirtyFlag2 = true;
                menuState = 5;
                clearKeys();
                return;
            }
            if (credits > 0) {
                boolean bl = false;
                // expTable holds three costs per row and twelve per tab: the index is tab*12 +
                // row*3 + level. For example, tab 1, row 2, level 1 gives 12+6+1=19. canUpgrade
                // keeps the level below 3, so the index stays inside the row's slots.
                int leveledUp = getLevelCount(menuCursor, activeTab) + activeTab * 12 + menuCursor * 3;
                // While held, pay the whole remaining cost at once if it is affordable
                if (Actor.isPaused && isKeyHeld(65568) && fxBuffer[activeTab * 4 + menuCursor] + credits >= expTable[leveledUp]) {
                    mapIndex = expTable[leveledUp] - fxBuffer[activeTab * 4 + menuCursor];
                    bumpLevel(menuCursor);
                    dirtyFlag2 = true;
                    menuState = menuCursor;
                    credits -= mapIndex;
                    // After an instant purchase the progress resets to 0 if the row can still
                    // level, and otherwise stays at the full cost of the level just bought. This
                    // keeps a maxed row's bar full against the last-level cost that
                    // drawUpgradeMenu shows for it.
                    fxBuffer[activeTab * 4 + menuCursor] = (canUpgrade(menuCursor, activeTab)) ? 0 : expTable[leveledUp];
                    return;
                }
                // Otherwise transfer credits gradually, speeding up over time
                if (animTick % 5 == 0) {
                    // mapIndex is the per-frame transfer amount and is not reset while the key
                    // stays down. It grows by one every fifth animTick, so the longer the hold,
                    // the faster credits drain. After about 20 frames held, roughly 4 credits move
                    // per frame.
                    mapIndex++;
                }
                // This clamps to the credits left, so the balance reaches exactly 0 and never goes
                // negative. It then opens the popup with menuState 4.
                if (credits - mapIndex <= 0) {
                    mapIndex = credits;
                    dirtyFlag2 = true;
                    menuState = 4;
                }
                // This clamps to the cost still owed, so fxBuffer never passes expTable for the
                // level being bought. menuState records the row index that leveled up.
                if (fxBuffer[activeTab * 4 + menuCursor] + mapIndex >= expTable[leveledUp]) {
                    mapIndex = expTable[leveledUp] - fxBuffer[activeTab * 4 + menuCursor];
                    bumpLevel(menuCursor);
                    bl = true;
                    dirtyFlag2 = true;
                    menuState = menuCursor;
                }
                credits -= mapIndex;
                fxBuffer[activeTab * 4 + menuCursor] += mapIndex;
                // The same rule as the instant path. A row that just reached its cap keeps
                // fxBuffer equal to the cost it paid, so its bar stays full. Any other level-up
                // starts the next level's progress at 0.
                if (bl && canUpgrade(menuCursor, activeTab)) {
                    fxBuffer[activeTab * 4 + menuCursor] = 0;
                }
                sprites[17].currentFrame = 2;
                setClipRegion(0, 0, 240, 320);
                sprites[17].drawFrameTransformed(graphics, 26, animTick % 7, 25, 108 + menuCursor * 32, 0, 0, 0);
                sprites[17].drawFrameTransformed(graphics, 26, animTick % 7, 215, 108 + menuCursor * 32, 0, 0, 0);
            } else {
                mapIndex = 0;
                dirtyFlag2 = true;
                menuState = 4;
                clearKeys();
            }
        }

        // Dismissing the popup also clears keys, so the same press does not start a purchase or
        // leave the screen in this frame. Leaving is possible only when no popup is open.
        if (isKeyPressed(327712) && dirtyFlag2) {
            dirtyFlag2 = false;
            clearKeys();
        }
        if (isKeyPressed(131072) && !dirtyFlag2) {
            if (confirmPending) {
                startGame(true);
                confirmPending = false;
                return;
            }
            setScreen(8);
            // The tab being shown becomes Actor.activeCount2, which hasAffordableUpgrade later
            // reads.
            Actor.activeCount2 = activeTab;
            Actor.showIcon(Actor.activeCount2);
            dirtyFlag2 = false;
            clearKeys();
        }
    }

    private static boolean selectFirstAvailable() {
        // This takes the first tab with any row below its cap. It returns false only when every
        // row on both tabs is maxed, and it checks row 3 even without bonus10.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                if (canUpgrade(j, i)) {
                    activeTab = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * b is the x of the right-hand corners, which are drawn mirrored.
     */
    private static void drawFrame(int x, int y, int w, int h, int b) {
        setClipArea(0, 0, 240, 320);
        directGraphics.setARGBColor(-587202560);
        fillRectOrPolygon(x, y, w, h);
        setColor(15692292);
        drawRect(x - 1, y - 1, w + 1, h + 1);
        sprites[33].drawAllParts(graphics, 26, x, y, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 26, b, y, 1, 0, 0);
        sprites[33].drawAllParts(graphics, 26, x, y + h - 3, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 26, b, y + h - 3, 1, 0, 0);
        sprites[33].drawAllParts(graphics, 25, x, y + 2, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 25, w + x, y + h - 3, 3, 0, 0);
    }

    private static void drawInfoScreen() {
        paintScene();
        drawFrame(53, 80, 134, 157, 187);
        drawMenu(1, 120, 110);
        if (bonusShown) {
            menuState = 6;
            drawPauseMenu();
        }
        handleScriptStep(1);
        if (!bonusShown) {
            moveMenuCursor(animFrames[1].length, false);
        }
    }

    private static void drawBar(int x0, int y0, int w, int fill, int[] topPal, int[] bottomPal) {
        int h = 7;
        setColor(0);
        fillRectOrPolygon(x0, y0 + 1, w + 1, h + 2);
        setColor(9794829);
        drawLine(x0, y0, x0 + w, y0);
        drawLine(x0 - 1, y0 + 1, x0 - 1, y0 + 7 + 1);
        drawLine(x0 + w + 1, y0 + 1, x0 + w + 1, y0 + 7 + 1);
        drawLine(x0, y0 + 7 + 2, x0 + w, y0 + 7 + 2);
        drawStripes(x0 + 1, y0 + 2, w - 2, topPal);
        // The top palette fills the whole track, and the bottom palette is drawn over it up to
        // fill. Fills of 2 or less draw nothing, since the stripe width would be 0 or negative.
        // The bar is as tall as the palette has entries.
        if (fill > 2) {
            drawStripes(x0 + 1, y0 + 2, fill - 2, bottomPal);
        }
    }

    private static void drawStripes(int x, int y, int w, int[] pal) {
        for (int i = 0; i < pal.length; i++) {
            setColor(pal[i]);
            drawLine(x, y + i, x + w, y + i);
        }
    }

    private static void startGame(boolean hard) {
        Actor.boostEnabled = false;
        writeByte(saveData, 772, Actor.boostEnabled ? 1 : 0);
        // levelIndex only ever rises, to at least one past the current stage.
        if (levelIndex < currentStage + 1) {
            levelIndex = currentStage + 1;
        }
        byte[] collected = Actor.collected;
        collected[0] = collected[1] = collected[2] = 0;
        hardMode = true;
        // Progress is saved before unloadAll runs.
        Actor.saveProgress();
        syncSave(true);
        unloadAll();
        if (hard) {
            updateStageProgress(true);
        }
        if (!hard) {
            currentStage = 16;
        }
        setScreen(hard ? 19 : 9);
    }

    private static void paintActors() {
        setClipRegion(0, 0, 240, 320);
        activeCount = 0;
        overlayActive = false;
        for (int i = 0; i < actorCount2; i++) {
            if (actors[i] != null && (actors[i].flags & 0x400) == 0) {
                Actor a = actors[i];
                if (a.isTargetNear()) {
                    if (a.kind == 41) {
                        // pageFlags is indexed by cooldown2. It is 1 while such an actor is near
                        // and 0 otherwise. Flag 0x1000 on it spreads to the player and
                        // cameraTarget.
                        pageFlags[a.cooldown2] = 1;
                        if ((a.flags & 0x1000) != 0) {
                            player.flags |= 0x1000;
                            cameraTarget.flags |= 0x1000;
                            overlayActive = true;
                        }
                    }
                    if (a.kind != 22 && a.kind != 49 && a.kind != 20 && (a.flags & 0x8000) == 0
                            && a.kind != 40 && a.kind != 23 && a.kind != 59) {
                        addToPaintList(a);
                    }
                } else if (a.kind == 41) {
                    pageFlags[a.cooldown2] = 0;
                } else if (a.grounded) {
                    a.updateGrounded();
                }
            }
        }
        // The player and cameraTarget lose 0x1000 only when no near kind-41 actor set it this
        // frame and bossFlag is off.
        if (!overlayActive && !bossFlag) {
            player.flags &= ~0x1000;
            if (cameraTarget != null) {
                cameraTarget.flags &= ~0x1000;
            }
        }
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
        if (3 == stageTypes[currentStage]) {
            if (firstCompanion != null && (firstCompanion.flags & 0x80) == 0) {
                addToPaintList(firstCompanion);
            }
            if (secondCompanion != null && (secondCompanion.flags & 0x80) == 0) {
                addToPaintList(secondCompanion);
            }
        }
        // Only painted actors advance their frame, except those with 0x1000 and kind 41.
        for (int i = 0; i < activeCount; i++) {
            Actor a = activeActors[i];
            if (a != null && (a.flags & 0x1000) == 0 && a.kind != 41) {
                a.updateFrame();
            }
        }
    }

    // Inserts the actor into the paint list, kept sorted by attackPower
    private static void addToPaintList(Actor a) {
        int i = 0;
        while ((i < activeCount) && (activeActors[i]).attackPower <= a.attackPower) {
            i++;
        }
        if (activeCount >= enemyLimit) {
            for (int j = 0; j < enemyLimit; j++) {
                System.out.println("paint out of bound: " + activeActors[j].kind);
            }
        }
        for (int j = activeCount; j > i; j--) {
            activeActors[j] = activeActors[j - 1];
        }
        activeActors[i] = a;
        activeCount++;
    }

    private static void addToUpdateList(Actor a) {
        if (updateCount >= maxUpdate) {
            for (int i = 0; i < maxUpdate; i++) {
                System.out.println("update out of bound: " + updateList[i].kind);
            }
        }
        updateList[updateCount++] = a;
    }

    private static boolean shouldDraw(Actor a) {
        int priThreshold = 2;
        // The checks run in order: flag 0x20 hides even an actor that has 0x10, and the player,
        // its owner2 and cameraTarget are always drawn. Outside the checks before it, an actor is
        // drawn only when aiRange is below the threshold for its kind, which defaults to 2.
        if ((a.flags & 0x20) != 0) {
            return false;
        }
        if ((a.flags & 0x10) != 0) {
            return true;
        }
        if (a == player || a == player.owner2) {
            return true;
        }
        if (a == cameraTarget) {
            return true;
        }
        if (currentActor != null && a.bounds != null && !Actor.overlapsExclusive(currentActor.bounds, a.bounds)) {
            if (a.kind == 2) {
                return a.getFlagNibble() == 3 || a.getFlagNibble() == 13;
            }
            if (a.kind == 39) {
                return a.action == 58;
            }
            return false;
        }
        if (currentActor == null && a.kind == 22) {
            return true;
        }
        if (a.kind == 81) {
            if (a.state == 101) {
                return true;
            }
            // phase must be at least 1 here, because the index is phase - 1.
            if (a.attackBox != null && a.attackBox[a.phase - 1] > 0 && a.attackBox[a.phase - 1] <= 7) {
                return true;
            }
        }
        // Per-kind threshold compared against aiRange
        if (a.kind == 40 || a.kind == 49) {
            priThreshold = 7;
            if (a.kind == 49 && Actor.overlaps(a.bounds, player.bounds)) {
                return true;
            }
        } else if (a.kind == 33) {
            priThreshold = 4;
        } else if (a.kind == 41) {
            priThreshold = 3;
        } else if (a.kind == 42) {
            priThreshold = 14;
        } else if (a.kind == 78) {
            priThreshold = 14;
        } else if (a.kind == 72) {
            priThreshold = 6;
        } else if (a.kind == 74) {
            priThreshold = 3;
        } else if (a.kind == 45) {
            priThreshold = 4;
        } else if (a.owner != null || a.anchorB != null) {
            priThreshold = 6;
        } else if (a.kind == 14) {
            priThreshold = 4;
        } else if (a.kind == 10) {
            priThreshold = 4;
        } else if (a.kind == 89 || a.kind == 50 || a.kind == 95 || a.kind == 79) {
            priThreshold = 3;
        }
        return a.aiRange < priThreshold;
    }

    public static void updateActors3() {
        for (int i = 0; i < actorCount2; i++) {
            Actor a = actors[i];
            if (a != null && a.kind == 22 && currentActor != a) {
                a.updatePosition();
                // This stops at once when an update sets actorsDirty, so the remaining kind-22
                // actors wait until the next call.
                if (actorsDirty) {
                    return;
                }
            }
        }
    }
}
