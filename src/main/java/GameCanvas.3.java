import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Runnable {
    static Sprite font;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image backImage;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean fullScreen;
    static int scratchA;
    static int scratchB;
    static int scratchC;
    static int pendingCount = 0;
    public static int[] LEVEL_SHIFT = {64, 120, 120, 64, 176, 120, 120, 176};
    public static int scrollOffset = -41;
    public static int fadeSpeed2 = 5;
    public static int timeLimit = 60;
    public static int deathCount = 0;
    public static int baseSpeed = 60;
    public static int baseDelay = 60;
    public static int moveCount = 0;
    public static int credits = 0;
    public static long frameTimeMs = 0L;
    public static int state;
    public static int animationStep;
    public static int frameCounter;
    public static boolean loaded = false;
    public static boolean dirty;
    static int overlayColor;
    public static int transitionTimer;
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int debrisCount;
    public static int dirtyTop;
    public static int dirtyRight;
    public static int dirtyBottom;
    public static int fireDelay;
    public static int fireCount;
    public static int maxY;
    public static int scoreB;
    public static int lives;
    public static int lastDirection;
    public static int ageTicks;
    public static boolean pauseFlag;
    public static int[] mapData;
    public static boolean freezeCamera;
    public static boolean edgeHit;
    public static boolean hitLeft;
    public static boolean ghost;
    public static boolean busy;
    public static boolean hitBottom;
    public static boolean dirty2;
    public static boolean actorsDirty;
    public static boolean closing;
    public static int cameraMode;
    public static boolean blinking;
    public static int currentSceneId;
    public static boolean followX;
    public static int lookAheadX;
    public static int cameraY2;
    public static int focusTimer;
    public static int cameraPhase;
    public static final int[] easeTable;
    public static Actor currentActor;
    public static Actor nextActor;
    static int[] byteUndoStack;
    static int lastIndex;
    static int hudOffset;
    static int sceneMax;
    private static Image logoImage;
    private static Sprite tempSpriteSet;
    public static int menuState;
    public static int activeTab;
    public static int menuCursor;
    public static int animTick;
    public static final int[] barColorsBottom;
    static final int[] stageTypes;
    public static int currentStage;
    public static Image backdrop;
    public static boolean bossPresent;
    public static int focusLayer;
    public static int hitCount;
    public static int bannerY;
    public static int bannerDelay;
    public static int phase;
    private static int cacheX0;
    private static int cacheX1;
    public static Actor player;
    public static short[][] tileMap;
    public static boolean exitRequested2;
    public static int canvasHeight;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[] byteBuffer;
    static byte[] saveData;
    static boolean isBossScene;
    public static boolean audioReady;

    private static void handleScreenEvent(int flag, int originX, int originY, int radiusStep) {
        if(transitionTimer < 0)
            return;

        // The timer grows by radiusStep on each call until it passes 240. Drawing only starts at
        // 150. For example, at timer 200 the remaining radius is 40, the inner radius is 10 and
        // the arc radius is (10 + 5) * 2 = 30.
        if(transitionTimer <= 240) {
            transitionTimer += radiusStep;
            int remainingRadius = 240 - transitionTimer;
            if(transitionTimer < 150)
                return;
            setColor(flag == 4 || flag == 1 ? 0x59C0FF : 0xFFDC42);
            int innerRadius = remainingRadius >> 2;
            for(int segment = 0; segment < 20; segment++) {
                int arcRadius = (innerRadius + (innerRadius >> 1)) << 1;
                // This draws 20 arcs of 4 degrees, one every 18 degrees, starting at 9 degrees.
                fillArc(originX - arcRadius, originY - arcRadius, arcRadius * 2, arcRadius * 2, (segment * 360) / 20 + 9, 4);
            }
            // The clip is reset to the full 240x320 screen so later drawing is not limited by a
            // clip set elsewhere.
            setClipArea(0, 0, 240, 320);
        } else {
            // Past 240 the effect for this flag fires exactly once. Setting the timer to -1 at the
            // end makes later calls return at the first check.
            if(flag == 0) {
                if(player.action == 37) {
                    player.spawnEffect(39, 17, 9, player.facingLeft2 ? -30 : 30, -20, 302, false);
                }

                endScreen();
                playTrackOnce(14);
            } else if(flag == 1) {
                if(player.action == 43) {
                    if(Actor.blockers == null) Actor.blockers = new Actor[4];
                    // The previous blocker in slot 0 moves to slot 3 before a new one takes slot
                    // 0. Actions 18 to 20 are switched to kind 21 so the displaced actor leaves
                    // those actions.
                    if(Actor.blockers[0] != null) {
                        Actor.blockers[3] = Actor.blockers[0];
                        Actor.blockers[0] = null;
                        if(Actor.blockers[3].action == 18 | Actor.blockers[3].action == 19 | Actor.blockers[3].action == 20) Actor.blockers[3].setKind(21);
                    }
                    Actor.blockers[0] = player.spawnEffect(39, 17, 17, player.facingLeft2 ? -10 : 10, -48, 302, false);
                    Actor.blockers[0].velX = Actor.blockers[0].facingLeft2 ? -4096 : 4096;
                    Actor.blockers[0].addBonus();
                }

                endScreen();
                playTrackOnce(14);
            } else if(flag == 2) {
                player.spawnEffect(39, 17, 67, player.facingLeft2 ? -30 : 30, -30, 302, false);
                endScreen();
                playTrackOnce(14);
            } else if(flag == 3) {
                // Flags 3 and 4 spawn nothing if trySpend fails, but the screen still ends. Flag 3
                // skips endScreen while phase is 14.
                if(Actor.trySpend(Actor.defaultDelay[Actor.comboIndex[Actor.activeCount2]])) {
                    Actor.combo = 0;
                    Actor.comboTimer = 2;
                    player.resetTo(23);
                    Actor.currentMode = Actor.frictionTable[Actor.comboIndex[0]];
                    // The enemies array is rebuilt at the new size on every successful cast, so
                    // older entries are dropped. Each spawn records its own index in cooldown2.
                    Actor.enemies = new Actor[Actor.currentMode];
                    for(int index = 0; index < Actor.currentMode; index++) {
                        Actor.enemies[index] = player.spawnEffect(39, 17, 35, 0, -22, 302, false);
                        Actor.enemies[index].flags |= 4096;
                        Actor.enemies[index].cooldown2 = index;
                        Actor.enemies[index].timer = 600;
                        Actor.enemies[index].aimDir = 0;
                        Actor.enemies[index].stepX = Actor.comboIndex[Actor.activeCount2];
                        Actor.enemies[index].phase = 0;
                        Actor.enemies[index].addBonus();
                        Actor.enemies[index].flags |= 16;
                    }
                }

                if(phase != 14)
                    endScreen();
            } else if(flag == 4) {
                Actor.combo = 1;
                Actor.comboTimer = 2;
                if(Actor.trySpend(Actor.defaultDelay[Actor.comboIndex[Actor.activeCount2]])) {
                    player.resetTo(31);
                    if(Actor.blockers == null) Actor.blockers = new Actor[4];
                    if(Actor.blockers[0] != null) {
                        Actor.blockers[3] = Actor.blockers[0];
                        if(Actor.blockers[3].action == 18 | Actor.blockers[3].action == 19 | Actor.blockers[3].action == 20) Actor.blockers[3].setKind(21);
                    }
                    // Combo index 1 fills slots 0 to 2 with three spawns. The inner two are placed
                    // on the opposite side of the player at different heights.
                    if(Actor.comboIndex[Actor.activeCount2] == 1) {
                        int offset = player.facingLeft2 ? -10 : 10;
                        Actor.blockers[0] = player.spawnEffect(39, 17, 16, offset, -50, 302, false);
                        Actor.blockers[1] = player.spawnEffect(39, 17, 16, -offset, -70, 302, false);
                        Actor.blockers[2] = player.spawnEffect(39, 17, 16, -offset, -30, 302, false);
                        for(int tornado = 0; tornado < 3; tornado++) {
                            Actor.blockers[tornado].flags |= 16;
                            Actor.blockers[tornado].velX = Actor.blockers[tornado].facingLeft2 ? -4096 : 4096;
                            Actor.blockers[tornado].addBonus();
                        }
                    } else {
                        int tornado = Actor.comboIndex[Actor.activeCount2] == 2 ? 17 : 16;
                        Actor.blockers[0] = player.spawnEffect(39, 17, tornado, player.facingLeft2 ? -10 : 10, -50, 302, false);
                        Actor.blockers[0].flags |= 16;
                        Actor.blockers[0].velX = Actor.blockers[0].facingLeft2 ? -4096 : 4096;
                        Actor.blockers[0].addBonus();
                    }
                }

                endScreen();
            }

            transitionTimer = -1;
        }
    }

    private static void drawTransitionCircle(int originType, int originX, int originY) {
        // For example, bossDistance 250 gives a base radius of 100 * 200 / 450 = 44 and an alpha
        // of 255 * 200 / 225 = 226. Nothing is drawn while 450 - bossDistance is under 200.
        int bufferFill = 100 * (450 - Actor.bossDistance) / 450;
        if(450 - Actor.bossDistance < 200)
            return;

        int colorBase = 0;
        int fillColor = originType == 1 ? 0x59C0FF : 0xFFDC42;
        int alpha = 255 * (Actor.bossDistance > 225 ? 450 - Actor.bossDistance : Actor.bossDistance - 225) / 225;
        int circleColor = fillColor | alpha << 24;
        // This uses DirectGraphics because the colour carries alpha in its top byte, which the
        // plain Graphics colour setter does not use.
        directGraphics.setARGBColor(circleColor);
        for(int segment = 0; segment < 20; segment++) {
            // Each segment gets a random radius between the base and 1.5 times the base, so the
            // ring looks ragged.
            int radius = bufferFill + randomRange(0, bufferFill >> 1);
            fillArc(originX - radius, originY - radius, radius * 2, radius * 2, (segment * 360) / 20 + 9, 2);
        }
    }

    private static void resetCamera() {
        // Scenes on stage type 2 and on stage 9 keep their own camera, so no reset happens there.
        if(currentSceneId != -1 && stageTypes[currentStage] == 2)
            return;

        if(currentSceneId != -1 && currentStage == 9)
            return;

        cameraY = cameraX = debrisCount = 0;
        lastCameraX = dirtyRight = dirtyTop = 0;
        pauseFlag = false;
        scoreB = 0;
        // Flag bit 1 places the camera directly on its target instead of easing toward it.
        updateCamera(1);
    }

    private static void updateCamera(int flags) {
        boolean scriptActive = false;
        if(hasRunnableScript())
            scriptActive = true;

        // Phases 17 and 18 freeze the camera completely, including the view rectangle.
        if(player != null && phase != 18 && phase != 17) {
            edgeHit = false;
            hitLeft = false;
            ghost = false;
            hitBottom = false;
            busy = false;
            if(currentSceneId == -1 && !scriptActive && currentActor != null) {
                // Bounds are read as left, top, right, bottom. The view is 240 wide and 320 high.
                if(cameraX + 240 > currentActor.bounds[2]) {
                    ghost = true;
                    edgeHit = true;
                }

                if(cameraX < currentActor.bounds[0]) {
                    hitLeft = true;
                    edgeHit = true;
                }

                if(cameraY + 320 > currentActor.bounds[3]) {
                    hitBottom = true;
                    edgeHit = true;
                }

                if(cameraY < currentActor.bounds[1]) {
                    busy = true;
                    edgeHit = true;
                }
            }

            if(edgeHit) {
                if(actorsDirty) {
                    // This places the player 220 pixels down the 320-pixel view. After a focus
                    // change the target is pinned to whichever limit was crossed.
                    debrisCount = player.posY - 220;
                    if(busy || hitBottom) {
                        if(busy)
                            debrisCount = fireCount;
                        else
                            debrisCount = maxY - 320;
                    } else {
                        lastCameraX = player.velX < 0 || player.velX == 0 && player.facingLeft2 ? fireDelay - 240 : dirtyBottom;
                    }

                    dirty2 = true;
                } else if(hudOffset == 0) {
                    debrisCount = player.posY - 220;
                }

                // The vertical dead zone starts 100 pixels below the view top and is 120 pixels
                // tall. See the checks on the player's top and posY below.
                lookAheadX = debrisCount + 100;
                if(hitLeft || ghost)
                    cameraX = lastCameraX;

                if(busy || hitBottom)
                    cameraY = debrisCount;

                // Snapping is skipped while either shake is running, so the shake offsets are not
                // clamped away.
                if(hudOffset <= 0 && sceneMax <= 0) {
                    snapCamera();
                }
            } else {
                dirty2 = false;
            }

            if(!pauseFlag && !scriptActive) {
                boolean skipX = false;
                boolean skipY = false;
                if(dirty2) {
                    skipX = true;
                    skipY = true;
                }

                if(currentSceneId != -1) {
                    if(cameraMode == 0 || cameraMode == 3 || cameraMode >= 4 && followX) {
                        skipX = true;
                    }

                    if(currentStage != 4)
                        skipY = true;
                }

                if(currentStage == 9) {
                    if(currentSceneId != -1 && cameraMode >= 4 && followX) {
                        skipX = true;
                        skipY = false;
                    }

                    if(currentSceneId != -1 && cameraMode >= 4 && (!followX || blinking)) {
                        skipX = true;
                        skipY = true;
                        blinking = false;
                    }
                }

                if(!skipX) {
                    // The look-ahead puts the player at x 160 when facing left and x 80 when
                    // facing right, leaving more of the 240-pixel width in front.
                    lastCameraX = player.facingLeft2 ? player.posX - 160 : player.posX - 80;
                    ageTicks = lastDirection;
                    lastDirection = 0;
                    if(!player.grounded2 && Actor.activeActor == null) {
                        // The value is 2 while airborne with the camera off target. It is 1 once
                        // on target, unless it was already 2.
                        lastDirection = Math.abs(lastCameraX - cameraX) <= 0 ? ageTicks != 2 ? 1 : 2 : 2;
                    }
                }

                if(!skipY) {
                    cameraY2 = -1;
                    player.refreshBounds();
                    if(player.bounds[1] <= lookAheadX) {
                        cameraY2 = 0;
                    }

                    if(player.posY >= lookAheadX + 120) {
                        cameraY2 = 1;
                    }

                    // The camera only re-targets vertically when the player leaves the band in the
                    // direction it is moving, or when armored or an active actor exists.
                    if((player.velY < 0 || player.isFacingAway(true) || Actor.activeActor != null || player.armored) && cameraY2 == 0 || (player.velY > 0 || player.isFacingAway(false) || Actor.activeActor != null || player.armored) && cameraY2 == 1) {
                        lookAheadX = cameraY2 == 0 ? player.bounds[1] : player.bounds[3] - 120;
                        debrisCount = lookAheadX - 100;
                    }
                }

                scoreB = 20;
                if((flags & 1) != 0 && (currentSceneId == -1 || stageTypes[currentStage] != 2) && (currentSceneId == -1 || currentStage != 9)) {
                    lastCameraX = player.facingLeft2 ? player.posX - 160 : player.posX - 80;
                    if(lastCameraX < 0)
                        lastCameraX = 0;

                    debrisCount = stageTypes[currentStage] == 3 && currentStage != 9 ? 0 : player.posY - 220;
                    if(debrisCount + 320 > mapHeight)
                        debrisCount = mapHeight - 320;

                    if(debrisCount < 0)
                        debrisCount = 0;

                    int targetY;
                    if(cameraPhase == 0) {
                        cameraY = debrisCount;
                        cameraX = lastCameraX;
                        dirtyTop = 0;
                        targetY = 0;
                    } else {
                        // cameraPhase 0 jumps straight to the target with zero velocity. Otherwise
                        // both axes ease with limits 20 and 32.
                        dirtyTop = dampStep(dirtyTop, lastCameraX - cameraX, scoreB, 2);
                        targetY = dampStep(dirtyRight, debrisCount - cameraY, 32, 2);
                    }

                    dirtyRight = targetY;
                    lookAheadX = debrisCount + 100;
                } else {
                    if(Actor.resumeFlag && lives != 1 && currentSceneId == -1) {
                        // The skid pan runs in steps. Count 1 eases toward the look-ahead, or
                        // toward centring the player at x 120. Count 3 eases back. Any other count
                        // ends the pan.
                        if(Actor.skidCount == 1) {
                            int targetX = player.facingLeft2 ? player.posX - 160 : player.posX - 80;
                            if(Math.abs(targetX - cameraX) < 40) {
                                if(lastCameraX != targetX) {
                                    lastCameraX = targetX;
                                    Actor.globalTime = 0;
                                } else {
                                    Actor.skidCount++;
                                    Actor.resumeFlag = false;
                                }
                            } else if(Math.abs(cameraX - player.posX + 120) > 2) {
                                lastCameraX = player.posX - 120;
                                Actor.globalTime = 1;
                            } else {
                                Actor.skidCount++;
                                Actor.resumeFlag = false;
                            }
                        } else if(Actor.skidCount == 3) {
                            int targetX = player.facingLeft2 ? player.posX - 160 : player.posX - 80;
                            if(Math.abs(cameraX - targetX) > 2) {
                                lastCameraX = targetX;
                                Actor.globalTime = 2;
                            } else {
                                Actor.skidCount++;
                                Actor.skidCount = 0;
                                Actor.resumeFlag = false;
                            }
                        } else {
                            Actor.skidCount = 0;
                            Actor.resumeFlag = false;
                        }
                    }

                    if(player.velX != 0 || (flags & 4) != 0 || Actor.activeActor != null || player.armored || currentSceneId != -1 || freezeCamera || Actor.resumeFlag || player.state == 1 && Actor.delayFrames == 2 && Actor.fruitTimer == 70) {
                        if(Actor.resumeFlag && currentSceneId == -1)
                            dirtyTop = dampStep(dirtyTop, lastCameraX - cameraX, easeTable[Actor.globalTime], easeTable[Actor.globalTime + 3]);
                        else if(lastDirection == 2)
                            dirtyTop = dampStep(dirtyTop, lastCameraX - cameraX, 12, 2);
                        else
                            dirtyTop = dampStep(dirtyTop, lastCameraX - cameraX, scoreB, 2);
                    } else {
                        dirtyTop = 0;
                    }

                    // These states cancel horizontal movement for this frame.
                    if(lastDirection == 1 || lastDirection == 0 && ageTicks == 1)
                        dirtyTop = 0;

                    dirtyRight = dampStep(dirtyRight, debrisCount - cameraY, 32, 2);
                    if(currentSceneId != -1 && cameraMode == 1) {
                        dirtyRight = dampStep(dirtyRight, debrisCount - cameraY, 40, 15);
                    }

                    // Horizontal velocity is computed but not applied while a focus change is
                    // pending or Actor.hasStarted is set. Vertical velocity is always applied.
                    if(!dirty2 && !Actor.hasStarted) {
                        cameraX += dirtyTop;
                    }

                    cameraY += dirtyRight;
                    if(currentSceneId != -1 && cameraMode >= 4) {
                        if(followX) {
                            cameraX = lastCameraX;
                        } else {
                            cameraY = debrisCount;
                        }
                    }
                }
            }

            if(Actor.isPaused && Actor.flagD) {
                cameraX = player.posX - 120;
                cameraY = player.posY - 160;
            }

            if(scriptActive) {
                // While a script runs, only shake and the map clamp apply, and mapData is left
                // unchanged.
                clampCameraToMap();
                return;
            }

            // A focus change or cameraPhase 1 forces a clamp. cameraPhase then returns to 0, so
            // the next call with flag bit 1 jumps directly.
            if((flags & 1) == 0 || cameraPhase == 1 || actorsDirty) {
                snapCamera();
                cameraPhase = 0;
            }

            updateViewBounds();
        }
    }

    private static void updateViewBounds() {
        // mapData holds the visible rectangle as left, top, right, bottom, and is only refreshed
        // here.
        mapData[0] = cameraX;
        mapData[1] = cameraY;
        mapData[2] = cameraX + 240;
        mapData[3] = cameraY + 320;
    }

    private static void clampCameraBounds() {
        // Zero or negative limits mean no limit. dirtyBottom is the left limit, fireDelay - 240
        // the right, fireCount the top and maxY - 320 the bottom. The left and top tests take
        // priority.
        if(dirtyBottom > 0 && cameraX < dirtyBottom) {
            cameraX = dirtyBottom;
        } else if(fireDelay > 0 && cameraX > fireDelay - 240) {
            cameraX = fireDelay - 240;
        }

        if(fireCount > 0 && cameraY < fireCount) {
            cameraY = fireCount;
        } else if(maxY > 0 && cameraY > maxY - 320) {
            cameraY = maxY - 320;
        }
    }

    private static void snapCamera() {
        clampCameraBounds();
        clampCameraToMap();
        // The camera pins to a limit when the player comes within 80 pixels of it while moving
        // away from it, so the view does not drift off the limit.
        if(player.posX - 80 <= dirtyBottom && player.velX > 0 && currentSceneId == -1 && hudOffset <= 0) {
            cameraX = dirtyBottom;
        } else if(player.posX + 80 > fireDelay && player.velX < 0 && currentSceneId == -1 && hudOffset <= 0) {
            cameraX = fireDelay - 240;
        }

    }

    // Applies the pending shake offsets, then keeps the view inside the map.
    private static void clampCameraToMap() {
        if(sceneMax > 0) {
            // The shift magnitude shrinks as the count runs down, and its sign flips on odd
            // counts. For example, sceneMax 4, 3, 2, 1 gives +2, -2, +1, -1, which sums to zero,
            // so the camera ends where it started.
            int half = sceneMax / 2;
            int shift = half + sceneMax % 2;
            if((sceneMax & 1) != 0)
                shift = -shift;

            cameraX += shift;
            sceneMax--;
        }

        if(hudOffset > 0) {
            // The vertical half-count is capped at 10, so long shakes do not swing the view
            // further. The sign alternates with the parity of hudOffset.
            int half = hudOffset / 2;
            if(half > 10)
                half = 10;

            int shift = half + sceneMax % 2;
            if((hudOffset & 1) != 0)
                shift = -shift;

            cameraY += shift;
            hudOffset--;
        }

        // The map clamp runs after the shake offsets, so a shake never shows area outside the map.
        // Each axis gets at most one of its two corrections.
        if(cameraX < 0) {
            cameraX = 0;
        } else if(cameraX > mapWidth - 240) {
            cameraX = mapWidth - 240;
        }

        if(cameraY < 0) {
            cameraY = 0;
        } else if(cameraY > mapHeight - 320) {
            cameraY = mapHeight - 320;
        }

    }

    // Moves the velocity toward half the remaining distance, limited to +/- limit.
    private static int dampStep(int value, int deficit, int limit, int step) {
        // The nudge moves the previous velocity one step toward the target, but never past half
        // the gap. For example, value 4, deficit 30, limit 20 and step 2 give min(6, 15) = 6.
        // Java's integer division truncates toward zero, so a gap of 1 or -1 yields 0.
        int stepped = deficit < 0 ? value - step : value + step;
        int result = deficit / 2;
        if(Math.abs(stepped) < Math.abs(result)) result = stepped;
        // The result is clamped last, so a large gap never moves the camera more than limit pixels
        // in one call.
        result = result > limit ? limit : result < -limit ? -limit : result;
        return result;
    }

    public static void setFocusTarget(Actor who) {
        actorsDirty = false;
        // Re-focusing the same actor only clears actorsDirty. A new actor sets it, which makes the
        // next camera update re-target and clamp.
        if(currentActor == who) {
            return;
        } else {
            bannerY = 160;
            hitCount = 0;
            bannerDelay = 2;
            nextActor = currentActor;
            currentActor = who;
            actorsDirty = true;
            isBossScene = currentActor.timer == 4;
            focusLayer = who.cooldown2;
            focusTimer = 1;
            // Bounds are refreshed now because the next camera update reads them for its edge
            // tests.
            who.refreshBounds();
            return;
        }
    }

    private static void restoreBytes() {
        // The stack holds pairs at indices 1..lastIndex: the old byte value, then the buffer
        // offset above it. Slot 0 is never read. Popping in reverse order means the earliest saved
        // value wins when one offset was recorded twice.
        while(lastIndex > 0) {
            int offset = byteUndoStack[lastIndex--];
            byteBuffer[offset] = (byte) byteUndoStack[lastIndex--];
        }
    }

    static void startShake(int dur) {
        // A new shake never replaces one still running, and negative durations count as positive.
        if(hudOffset <= 0) hudOffset = dur > 0 ? dur : -dur;
    }

    static void startShakeXY(int durX, int durY) {
        // The count is rounded to an even number so the alternating horizontal shifts cancel in
        // pairs. For example, 5 becomes 4, and -5 becomes -6 and then 6.
        int straightenedX = durX >> 1 << 1;
        if(sceneMax <= 0)
            sceneMax = straightenedX > 0 ? straightenedX : -straightenedX;

        if(hudOffset <= 0)
            hudOffset = durY > 0 ? durY : -durY;

    }

    static void drawMessage(String right, String left) {
        drawMessageBox(right, left, false);
    }

    private static void drawMessageBox(String right, String left, boolean skipBox) {
        String rightCopy = right;
        String leftCopy = left;
        String messageHolder = rightCopy;
        if(!skipBox) {
            // The bar sits at y 296 and is 24 pixels high, filling the bottom of the 320-pixel
            // screen. Text is drawn at y 296 + 12 - 4 = 304.
            setClipArea(0, 240 + 56, 240, 24);
            setColor(0);
            fillRectOrPolygon(0, 240 + 56, 240, 24);
            setColor(15692292);
            drawRect(0, 240 + 56, 240 - 1, 24 - 2);
            sprites[33].drawAllParts(graphics, 26, 0 + 1, 296, 0, 0, 0);
            sprites[33].drawAllParts(graphics, 71, 120, 296, 0, 0, 0);
            sprites[33].drawAllParts(graphics, 26, 239, 296, 1, 0, 0);
        }

        font.currentFrame = 0;
        if(leftCopy != null && leftCopy != "") {
            // The left string is anchored LEFT|TOP at x 2, and the right string RIGHT|TOP at x
            // 238.
            font.drawText(graphics, leftCopy, 2, (296 + (24 / 2)) - 4, 4 | 16);
        }

        if(messageHolder != null && messageHolder != "") {
            font.drawText(graphics, messageHolder, 240 - 2, (296 + (24 / 2)) - 4, 8 | 16);
        }
    }

    private static void drawPauseMenu() {
        // The alpha value 0x88 darkens the game view behind the menu without hiding it.
        directGraphics.setARGBColor(0x88000000);
        overlayColor = 0x88000000;
        setClipArea(0, 0, 240, 320);
        fillRectOrPolygon(0, 0, 240, 320);
        drawPanel2(0, 100, 240, 100);
        sprites[33].drawAllParts(graphics, 25, 0, 100, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 25, 240, 100, 1, 0, 0);
        sprites[33].drawAllParts(graphics, 26, 0, 100, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 26, 240, 100, 1, 0, 0);
        font.currentFrame = 5;
        String str;
        switch(menuState) {
        case 0:
        case 1:
        case 2:
        case 3:
            str = getString(0, 87 + menuState);
            int levelState = getLevelCount(menuCursor, activeTab);
            if(menuState == 1) str = str + " " + getString(0, 91 + levelState - activeTab);
            // The '#' becomes the character levelState + 1 + '0'. This is a single digit only
            // while levelState is under 9.
            str = str.replace('#', (char) ((levelState + 1) + 48));
            // Text is centred at x 120 and wrapped to 240 - 30 = 210 pixels.
            font.drawWrappedText(graphics, str, 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;

        case 4:
            font.drawWrappedText(graphics, getString(0, 86), 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;

        case 5:
            font.drawWrappedText(graphics, getString(0, 95), 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;
        case 6:
            font.drawWrappedText(graphics, getString(0, 14), 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;
        case 7:
            font.drawWrappedText(graphics, getString(0, 37), 240 / 2, 150, 2 | 1, 240 - (15 * 2), 0, -1);
            break;
        }
        drawMessage(getString(0, 16), getString(0, 15));
    }

    private static void runStateInit() throws Exception {
        setClipArea(0, 0, 240, 320);
        setColor(0);
        fillRectOrPolygon(0, 0, 240, 320);

        try {
            // Each call performs the loading step for the current frameCounter, so the progress
            // bar is redrawn between steps out of 47. Steps with no load only run the garbage
            // collector.
            if(frameCounter == 1) {
                if(logoImage == null) logoImage = Image.createImage("/logo.png");
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }

        // If the logo failed to load, logoImage stays null here.
        drawImage(logoImage, 120, 160, 3);
        paintProgressBar(frameCounter, 47);
        if(frameCounter == 2) {
            loadTitleSprites();
        } else if(frameCounter == 7) {
            loadPlayers();
        } else if(frameCounter == 12) {
            loadPairSprites();
        } else if(frameCounter == 17) {
            loadSprite17();
            Dialog.show(GloftSOFD.instance, GloftSOFD.gameCanvas, 240, 320);
            String censored = ((MIDlet) GloftSOFD.instance).getAppProperty("GL-Censored");
            // GL-Censored set to "true" enables the flag. BLOOD is read only when GL-Censored is
            // absent, and enables it when its value is "0".
            if(censored != null) {
                censored = censored.trim();
                loaded = censored.toLowerCase().compareTo("true") == 0;
            } else if((censored = ((MIDlet) GloftSOFD.instance).getAppProperty("BLOOD")) != null) {
                censored = censored.trim();
                loaded = censored.toLowerCase().compareTo("0") == 0;
            }
        } else if(frameCounter == 22) {
            syncSave(false);
            // Settings are restored only when the saved short at offset 16 is positive.
            if(readShort(saveData, 16) > 0) restoreSettings();
        } else if(frameCounter == 27) {
            loadStrings(0);
        } else if(frameCounter == 32) {
            loadSinTable();
        } else if(frameCounter == 37) {
            loadPatterns();
        } else if(frameCounter == 42) {
        } else if(frameCounter >= 47) {
            // The logo is released before leaving for screen 23 so its memory can be reclaimed.
            logoImage = null;
            setScreen(23);
            audioReady = false;
        } else System.gc();
    }

    private static void loadSpriteSet(int resourceByte, boolean background) {
        try {
            openResource("/1");
            if(background) {
                tempSpriteSet = loadModel(1);
                tempSpriteSet.renderFrames(resourceByte, 0, -1, -1);
                backgroundImage = tempSpriteSet.frameImages[resourceByte][0];
            } else {
                tempSpriteSet = loadModel(2);
                tempSpriteSet.renderFrames(0, 0, -1, -1);
                backImage = tempSpriteSet.frameImages[0][0];
            }

            // Clearing this slot drops the sprite set's reference. The chosen image stays
            // reachable through backgroundImage or backImage.
            tempSpriteSet.frameImages[0][0] = null;
            tempSpriteSet = null;
            closeResource();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void drawTitleScreen() {
        setClipArea(0, 0, 240, 320);
        setColor(0);
        fillRectOrPolygon(0, 0, 240, 320);
        font.drawText(graphics, getString(0, 22), 240 / 2, 320 / 2, 1 | 2);
        drawMessage(getString(0, 16), getString(0, 15));
        // Both keys lead to screen 18. The second one also turns audio on and starts track 0.
        if(isKeyPressed(131072)) {
            audioReady = false;
            setScreen(18);
        } else if(isKeyPressed(262144)) {
            audioReady = true;
            setScreen(18);
            playTrackOnce(0);
        }
    }
}
