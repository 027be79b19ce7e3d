import javax.microedition.lcdui.Graphics;

/**
 * One entity of a stage: the player, the companion, hostiles, camera zones, triggers, pickups and
 * effects. Positions are world pixels; posY is the foot line and posX the centre. Velocities are
 * 8.8 fixed point. All shared state is static, as in GameCanvas.
 */
final class Actor {

    // Kinds this class gives behaviour to; the level records name them in short 0.
    static final int PLAYER = 0, HOSTILE = 11, FADING = 21, ZONE = 22, GOAL = 23, COMPANION = 28,
            HEALTH_PIECE = 35, EFFECT = 39, MAGIC_PIECE = 48, PAIR = 69, RELIC = 82;

    // Key masks, as GameCanvas maps them: a direction or number key with its arrow.
    static final int KEY_LEFT = 0x1010, KEY_RIGHT = 0x2040, KEY_UP = 0x4004, KEY_DOWN = 0x8100,
            KEY_FIRE = 0x10020, KEY_SPELL = 0x2;

    // Player actions (the animation ids of its sprite set).
    static final int IDLE = 0, WALK = 1, JUMP = 2, ATTACK = 5, ATTACK2 = 6, HURT = 10, DEFEATED = 11,
            SPELL_A = 24, SPELL_B = 32, SPECIAL_A = 37, SPECIAL_B = 43;

    static final int GRAVITY = 0x100, MAX_FALL = 12 << 8, JUMP_SPEED = 13 << 8;

    static Graphics graphics;

    // Upgrade levels per tab (0 or 1) for the four upgrade rows, and the selected tab.
    static int selectedTab, statusIcon;
    static int[] attackLevel = new int[2], speedLevel = {1, 0}, spellLevel = new int[2], guardLevel = new int[2];
    static boolean bonus1, bonus2, bonus3, bonus4, bonus5, bonus6, bonus7, bonus8, bonus9, bonus10, bonus11;
    static boolean upgradeMessageShown, secondProgressFlag, thirdProgressFlag;
    /** 0 none, 1 show the upgrade message next, 2 the message waits for the right soft key. */
    static int upgradeMessageStep;

    // Spells: cost in magic and orb count per spellLevel level.
    static final int[] spellCost = {20, 16, 12}, orbsPerLevel = {1, 2, 3};
    static int orbCount, spellKind, comboTimer;
    static Actor[] tornados, orbs, childSprites;
    static Object projectiles, bullets;

    static Actor activeActor, scriptActor, boss, spawned;
    static int bossMaxHealth = 1;
    static int bossDistance, hintTimer;
    static boolean skidPanning, hasStarted, godMode, freeCamera, flagE, quickTap, bossFlag, finished, cornerActive, clockwise;
    static int skidStep, skidEase, delayFrames, fruitTimer, slideSum, fallTimer, hudMode;

    // The pending event: while eventPending, scripts step every eventPeriod frames.
    static boolean eventPending;
    static int eventMode = -1, eventFrames, eventPeriod = 1;

    static Actor[] hazards = new Actor[3];
    static int offsetH, hazardsTouched, slideStep;
    static int ringMode, leftEdge, rightEdge, topY, offsetX, offsetY;
    static int[] burstAngles = new int[10], burstLengths = new int[10];

    static byte[] collected = new byte[3];
    static boolean pairStarted;

    // Save records: three stage-6 hazards, the stage-9 chain head's config and its eleven links.
    static byte[] hazardRecords = new byte[54], chainConfig = new byte[28], chainRecords = new byte[220];
    static int centerX3, centerY2, dashLength, angleStep2, angle, aimAngle;
    static short[] hazardUids = {-1, -1, -1};
    static int chainHeadUid, chainDropUid, chainLinkUid, chainSubState;
    static Actor[] chain = new Actor[11];

    /**
     * Sprite set per kind, -1 for none. Kinds 13, 14, 73, 83, 90 and 92 need a valid set index,
     * since the loader tests their sets.
     */
    static final byte[] spriteSetOfKind = new byte[96];

    static {
        for (int i = 0; i < spriteSetOfKind.length; i++) {
            spriteSetOfKind[i] = 2;
        }
        spriteSetOfKind[PLAYER] = 0;
        spriteSetOfKind[HOSTILE] = 1;
        spriteSetOfKind[COMPANION] = 4;
        spriteSetOfKind[EFFECT] = 17;
        spriteSetOfKind[HEALTH_PIECE] = spriteSetOfKind[MAGIC_PIECE] = spriteSetOfKind[RELIC] = 7;
        spriteSetOfKind[PAIR] = 8;
        // Zones and goals are never painted; a fading effect keeps the look it had.
        spriteSetOfKind[ZONE] = spriteSetOfKind[GOAL] = spriteSetOfKind[FADING] = -1;
        // Debris on stages 0 and 1 draws from set 23, which those stages always load.
        spriteSetOfKind[24] = 23;
        // The weather kind: its set brings the particle sets 19 and 44 (stages 6 to 9).
        spriteSetOfKind[83] = 9;
    }

    int kind, uid, state, action, flags;
    int posX, posY, velX, velY;
    boolean facingLeft, grounded, armored, riding;
    int[] bounds = new int[4];
    int timer, slotIndex, aimDir, stepX, phase, anchorX, anchorY, anchorY2, dirY, spawnIndex, facing, frame;
    int linkId = -1, health, centerX, centerY, priority, viewDistance, subState;
    int[] attackBox;
    Actor partner, attachment, owner, anchorB, linkedActor, armRight, headPart, auxPartB, attached;
    Sprite animation;

    // Box size, the record's extra short, the frames held on fire, the hurt blink and the path
    // point a chain segment walks to.
    private int width = 20, height = 20, param, charge, blink, pathX, pathY;

    /**
     * A level record: short 0 kind, 1 uid, 2 x, 3 y; short 4 is the hostile's health, the goal's
     * script id, the relic's slot or the zone's width; a zone's shorts 5, 6 and 7 are its height,
     * its focus layer and its timer (4 for a boss scene). The buffer is shared, so only values are
     * kept; the offset into rawData is not needed.
     */
    Actor(short[] levelData, int offset, int count) {
        kind = levelData[0];
        uid = count > 1 ? levelData[1] : 0;
        posX = count > 2 ? levelData[2] : 0;
        posY = count > 3 ? levelData[3] : 0;
        param = count > 4 ? levelData[4] : 0;
        anchorX = posX;
        anchorY = posY;
        setKind(kind);
        if (kind == ZONE) {
            width = param;
            height = count > 5 ? levelData[5] : 320;
            slotIndex = count > 6 ? levelData[6] : 0;
            timer = count > 7 ? levelData[7] : 0;
        }
        refreshBounds();
    }

    private Actor(int kind, Sprite look, int x, int y) {
        this.kind = kind;
        uid = -1;
        posX = anchorX = x;
        posY = anchorY = y;
        setKind(kind);
        if (look != null) {
            animation = look;
        }
        refreshBounds();
    }

    /** Takes on a kind: its sprite set, box size and starting values. */
    void setKind(int k) {
        kind = k;
        if (k >= 0 && k < spriteSetOfKind.length && spriteSetOfKind[k] >= 0 && GameCanvas.spriteSets != null) {
            animation = GameCanvas.spriteSets[spriteSetOfKind[k]];
        }
        switch (k) {
            case PLAYER:
                width = 20;
                height = 40;
                state = 1;
                priority = 100;
                break;
            case HOSTILE:
                width = 24;
                height = 32;
                health = param > 0 ? param : 3;
                priority = 50;
                break;
            case COMPANION:
                height = 16;
                priority = 110;
                break;
            case HEALTH_PIECE:
            case MAGIC_PIECE:
            case RELIC:
                // Taken pickups stay gone: their uid is recorded on removal.
                flags |= 0x200;
                break;
            case EFFECT:
                width = height = 32;
                timer = 12;
                break;
            case FADING:
                // A displaced tornado leaves its flying actions and fades out.
                action = FADING;
                frame = 0;
                timer = 6;
                state = 0;
                break;
        }
    }

    // ------------------------------------------------------------------ geometry

    void refreshBounds() {
        if (kind == ZONE) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + width;
            bounds[3] = posY + height;
            return;
        }
        bounds[0] = posX - (width >> 1);
        bounds[1] = posY - height;
        bounds[2] = posX + (width >> 1);
        bounds[3] = posY;
    }

    /** Rectangles {left, top, right, bottom} that touch or cross. */
    static boolean overlaps(int[] a, int[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Rectangles that share more than an edge. */
    static boolean overlapsExclusive(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Refreshes the box and viewDistance, the distance to the view in quarter screens (0 inside it),
     * and tells whether the actor is in view.
     */
    boolean isInView() {
        refreshBounds();
        int[] view = GameCanvas.viewBounds;
        int dx = Math.max(Math.max(view[0] - bounds[2], bounds[0] - view[2]), 0);
        int dy = Math.max(Math.max(view[1] - bounds[3], bounds[1] - view[3]), 0);
        viewDistance = Math.max(dx, dy) / 60;
        return dx == 0 && dy == 0;
    }

    /** Up (true) or down (false) is held by the player: the camera then looks that way. */
    boolean isLooking(boolean up) {
        return GameCanvas.isKeyHeld(up ? KEY_UP : KEY_DOWN);
    }

    static boolean solidAt(int x, int y) {
        return GameCanvas.getCell(floorDiv(x), floorDiv(y)) != 0;
    }

    private static int floorDiv(int v) {
        return v >= 0 ? v / 20 : (v - 19) / 20;
    }

    /** Moves by the velocity, stopping at solid cells; sets grounded on landing. */
    private void move() {
        int half = (width >> 1) - 1;
        int dx = velX >> 8;
        if (dx != 0) {
            int edge = posX + dx + (dx > 0 ? half : -half);
            if (solidAt(edge, posY - 2) || solidAt(edge, posY - height + 2)) {
                // Stops flush against the wall.
                posX = dx > 0 ? floorDiv(edge) * 20 - half - 1 : floorDiv(edge) * 20 + 20 + half;
                velX = 0;
            } else {
                posX += dx;
            }
        }
        velY += GRAVITY;
        if (velY > MAX_FALL) {
            velY = MAX_FALL;
        }
        int dy = velY >> 8;
        if (dy > 0) {
            if (solidAt(posX - half, posY + dy) || solidAt(posX + half, posY + dy)) {
                posY = floorDiv(posY + dy) * 20;
                velY = 0;
                grounded = true;
            } else {
                posY += dy;
            }
        } else if (dy < 0) {
            if (solidAt(posX - half, posY - height + dy) || solidAt(posX + half, posY - height + dy)) {
                velY = 0;
            } else {
                posY += dy;
            }
        }
        if (velY == 0 && (solidAt(posX - half, posY) || solidAt(posX + half, posY))) {
            grounded = true;
        }
        refreshBounds();
    }

    // ------------------------------------------------------------------ per frame

    void update() {
        switch (kind) {
            case PLAYER:
                updatePlayer();
                break;
            case HOSTILE:
                updateHostile();
                break;
            case ZONE:
                updateZone();
                break;
            case GOAL:
                updateGoal();
                break;
            case COMPANION:
                updateCompanion();
                break;
            case HEALTH_PIECE:
            case MAGIC_PIECE:
            case RELIC:
                updatePickup();
                break;
            case EFFECT:
            case FADING:
                updateEffect();
                break;
            case PAIR:
                // The pair drifts right once the stage-4 script has set it going.
                if (pairStarted && state != 0) {
                    posX += 2;
                }
                refreshBounds();
                break;
            default:
                if (this == chain[0] || isSegment()) {
                    updateSegment();
                } else {
                    updateGrounded();
                }
                break;
        }
    }

    /** Off screen, only falling and landing go on. */
    void updateGrounded() {
        velX = 0;
        move();
    }

    private void updatePlayer() {
        grounded = false;
        if (state == 0) {
            // Defeated: the world waits while the burst plays, then the retry screen opens.
            velX = 0;
            move();
            if (++timer == 20) {
                GameCanvas.endPhase();
                GameCanvas.setScreen(12);
            }
            return;
        }
        if (blink > 0) {
            blink--;
        }
        boolean free = !GameCanvas.phaseActive && (action == IDLE || action == WALK || action == JUMP || action == ATTACK || action == ATTACK2);
        if (action == ATTACK || action == ATTACK2) {
            hitHostiles(attackBoxOf(), 1 + attackLevel[selectedTab]);
        }
        // Blows, hurts, casts and specials last timer frames; a cast whose ring never fired (no
        // magic) ends the same way.
        if (action != IDLE && action != WALK && action != JUMP && --timer <= 0) {
            action = IDLE;
        }
        if (free) {
            boolean left = GameCanvas.isKeyHeld(KEY_LEFT), right = GameCanvas.isKeyHeld(KEY_RIGHT);
            // Speed, the second upgrade row: 4 px a frame, one more per level (tab 0 counts from 1).
            int speed = 4 + speedLevel[selectedTab] - (selectedTab == 0 ? 1 : 0) << 8;
            velX = left ? -speed : right ? speed : 0;
            if (velX != 0) {
                boolean turned = facingLeft != left;
                facingLeft = left;
                if (turned && grounded && action == WALK) {
                    // A turn while running starts the camera's skid pan.
                    skidPanning = true;
                    skidStep = 1;
                }
            }
            if (GameCanvas.isKeyPressed(KEY_UP) && standing()) {
                velY = -JUMP_SPEED;
            }
            if (GameCanvas.isKeyPressed(KEY_FIRE)) {
                // A quick tap during the first blow chains the second.
                action = action == ATTACK && quickTap ? ATTACK2 : ATTACK;
                timer = 6;
                frame = 0;
            } else if (GameCanvas.isKeyHeld(KEY_FIRE)) {
                charge++;
            } else if (charge > 0) {
                releaseCharge();
            }
            if (GameCanvas.isKeyPressed(KEY_SPELL)) {
                // The tab's spell: the ring grows, then GameCanvas pays and casts it.
                GameCanvas.transitionTimer = 0;
                action = selectedTab == 0 ? SPELL_A : SPELL_B;
                timer = 20;
                velX = 0;
            }
        } else if (GameCanvas.phaseActive) {
            velX = 0;
        }
        if (action == IDLE || action == WALK || action == JUMP) {
            action = !standing() ? JUMP : velX != 0 ? WALK : IDLE;
        }
        flags = facingLeft ? flags | 1 : flags & ~1;
        move();
        fallTimer = grounded ? 0 : fallTimer + 1;
        centerX = posX;
        centerY = posY - (height >> 1);
        if (posY > GameCanvas.mapPixelHeight + 100 && !godMode) {
            // Fallen out of the map.
            GameCanvas.playerHealth = 0;
            defeat();
        }
    }

    private boolean standing() {
        int half = (width >> 1) - 1;
        return solidAt(posX - half, posY) || solidAt(posX + half, posY);
    }

    /** A held fire key let go: a long hold is the tab's special, a full one the big burst. */
    private void releaseCharge() {
        int held = charge;
        charge = 0;
        if (held < 10) {
            return;
        }
        GameCanvas.transitionTimer = 0;
        action = selectedTab == 0 ? SPECIAL_A : SPECIAL_B;
        timer = 20;
        GameCanvas.startPhase(held >= 30 ? 8 : 6 + selectedTab);
    }

    private int[] attackBoxOf() {
        int[] box = new int[4];
        box[0] = facingLeft ? posX - 36 : posX;
        box[2] = box[0] + 36;
        box[1] = posY - height;
        box[3] = posY - 4;
        return box;
    }

    /** Hurts every hostile inside box; returns whether one was hit. */
    private static boolean hitHostiles(int[] box, int power) {
        boolean hit = false;
        for (int i = 0; i < GameCanvas.actorsUsed; i++) {
            Actor a = GameCanvas.actors[i];
            if (a != null && a.kind == HOSTILE && a.health > 0 && a.blink == 0 && overlaps(box, a.bounds)) {
                a.takeHit(power);
                hit = true;
            }
        }
        return hit;
    }

    /**
     * The player loses health, less 2 for each guard level (the third upgrade row, down to 4); at
     * none it is defeated. God mode and the hurt blink protect it.
     */
    void hurt(int damage) {
        if (godMode || blink > 0 || state == 0) {
            return;
        }
        GameCanvas.playerHealth -= Math.max(damage - 2 * guardLevel[selectedTab], Math.min(damage, 4));
        GameCanvas.forceStatusPanel = true;
        blink = 16;
        if (GameCanvas.playerHealth <= 0) {
            GameCanvas.playerHealth = 0;
            defeat();
            return;
        }
        action = HURT;
        timer = 8;
        velY = -4 << 8;
        velX = facingLeft ? 3 << 8 : -3 << 8;
    }

    /** No health left: the world stops for the player's burst (phase 16), then the retry screen. */
    private void defeat() {
        if (state == 0) {
            return;
        }
        state = 0;
        action = DEFEATED;
        timer = 0;
        velX = 0;
        if (GameCanvas.companion != null) {
            GameCanvas.startPhase(16);
        }
    }

    private void takeHit(int power) {
        health -= power;
        blink = 6;
        velX = GameCanvas.player != null && GameCanvas.player.posX > posX ? -3 << 8 : 3 << 8;
        if (this == boss) {
            return;
        }
        if (health <= 0) {
            earn(50);
            GameCanvas.removeActor(this);
        }
    }

    /** Beating a hostile pays money and some magic; the first affordable upgrade is announced. */
    static void earn(int money) {
        GameCanvas.money += money;
        GameCanvas.playerMagic = Math.min(GameCanvas.playerMagic + 5, GameCanvas.playerMaxMagic);
        GameCanvas.forceStatusPanel = true;
        if (!upgradeMessageShown && upgradeMessageStep == 0 && !GameCanvas.phaseActive && GameCanvas.hasAffordableUpgrade()) {
            upgradeMessageShown = true;
            upgradeMessageStep = 1;
            GameCanvas.startPhase(14);
        }
    }

    private void updateHostile() {
        Actor p = GameCanvas.player;
        if (blink > 0) {
            blink--;
        }
        if (state == 3) {
            updateBossDefeat();
            return;
        }
        int dist = p.posX - posX;
        if (state == 0) {
            velX = 0;
            if (Math.abs(dist) < 200 && Math.abs(p.posY - posY) < 160) {
                setActive(true);
            }
        } else {
            if (health >= 20 && boss != this) {
                becomeBoss();
            }
            // Walks towards the player, turning back at walls and ledges.
            boolean left = this == boss || Math.abs(dist) < 120 ? dist < 0 : facingLeft;
            int ahead = posX + (left ? -width : width);
            if (solidAt(ahead, posY - 2) || !solidAt(ahead, posY + 2)) {
                left = !left;
            }
            facingLeft = left;
            if (blink == 0) {
                velX = left ? -(1 << 8) - (1 << 7) : (1 << 8) + (1 << 7);
            }
            action = WALK;
        }
        flags = facingLeft ? flags | 1 : flags & ~1;
        move();
        if (this == boss && health <= 0) {
            // The boss falls: the arena ring closes, then it bursts.
            state = 3;
            timer = 0;
            GameCanvas.startPhase(12);
        } else if (overlaps(bounds, p.bounds)) {
            p.hurt(10);
        }
    }

    private void becomeBoss() {
        boss = this;
        bossMaxHealth = health;
        GameCanvas.bossActor = this;
        ringMode = 0;
        leftEdge = GameCanvas.viewX;
        rightEdge = GameCanvas.viewX + 240;
        topY = GameCanvas.viewY;
        GameCanvas.startPhase(9);
        GameCanvas.restartMusic();
    }

    private void updateBossDefeat() {
        timer++;
        if (!GameCanvas.phaseActive && timer < 100) {
            timer = 100;
            GameCanvas.startPhase(13);
        } else if (timer == 120) {
            GameCanvas.endPhase();
            earn(500);
            GameCanvas.removeActor(this);
            GameCanvas.restartMusic();
        }
    }

    /** The camera zone takes the camera, and its box becomes the camera's limits, once the player is inside. */
    void updateZone() {
        refreshBounds();
        Actor p = GameCanvas.player;
        if (p != null && p.posX >= bounds[0] && p.posX < bounds[2] && p.posY >= bounds[1] && p.posY <= bounds[3]) {
            GameCanvas.setFocusTarget(this);
            GameCanvas.cameraLimitLeft = bounds[0];
            GameCanvas.cameraLimitRight = bounds[2];
            GameCanvas.cameraLimitTop = bounds[1];
            GameCanvas.cameraLimitBottom = bounds[3];
        }
    }

    /** The stage's end: a beam on reaching it, then the stage script it names runs. */
    private void updateGoal() {
        refreshBounds();
        if (state == 0 && !GameCanvas.phaseActive && overlaps(bounds, GameCanvas.player.bounds)) {
            state = 1;
            GameCanvas.beamX = posX;
            GameCanvas.beamY = posY;
            GameCanvas.beamColor = 1;
            GameCanvas.startPhase(3);
        } else if (state == 1 && !GameCanvas.phaseActive) {
            state = 2;
            GameCanvas.startScript(GameCanvas.indexOfScript(param));
        }
    }

    private void updateCompanion() {
        Actor p = GameCanvas.player;
        int tx = p.posX + (p.facingLeft ? 30 : -30);
        int ty = p.posY - 50;
        posX += (tx - posX) / 4;
        posY += (ty - posY) / 4;
        facingLeft = p.facingLeft;
        refreshBounds();
    }

    private void updatePickup() {
        refreshBounds();
        if (GameCanvas.phaseActive || !overlaps(bounds, GameCanvas.player.bounds)) {
            return;
        }
        GameCanvas.pendingActor = this;
        GameCanvas.beamX = posX;
        GameCanvas.beamY = posY;
        if (kind == RELIC) {
            collected[param % 3] = 1;
            GameCanvas.startPhase(1);
        } else {
            // Phases 10 and 11 end by counting a health or magic piece.
            GameCanvas.startPhase(kind == HEALTH_PIECE ? 10 : 11);
        }
    }

    private void updateEffect() {
        if (state == 1) {
            if (action == 35) {
                // An orb circles the player, its place set by its index among the orbs.
                Actor p = GameCanvas.player;
                aimDir = (aimDir + 12) % 360;
                int a = aimDir + slotIndex * 360 / Math.max(orbCount, 1);
                posX = p.posX + (GameCanvas.cosDeg(a) * 40 >> 8);
                posY = p.posY - 20 + (GameCanvas.sinDeg(a) * 40 >> 8);
            } else {
                posX += velX >> 8;
            }
            refreshBounds();
            if (hitHostiles(bounds, 1 + stepX) && action != 35) {
                timer = 0;
            }
        }
        if (--timer <= 0) {
            GameCanvas.removeActor(this);
        }
    }

    /** A tornado or orb just cast becomes a live attack. */
    void launch() {
        state = 1;
        if (action != 35) {
            action = 18;
            timer = 40;
        }
    }

    /** The player's stance after a cast. */
    void resetTo(int n) {
        action = n;
        timer = 6;
        velX = 0;
    }

    // ------------------------------------------------------------------ drawing

    /** Paints the actor relative to the camera, then steps its animation. */
    void drawAndAnimate() {
        draw(graphics);
        Sprite s = animation;
        if (s != null && s.recordCounts != null && action >= 0 && action < s.recordCounts.length) {
            int frames = s.getRecordCount(action);
            frame = frames > 0 ? (frame + 1) % frames : 0;
        }
    }

    private void draw(Graphics g) {
        Sprite s = animation;
        if (g == null || s == null || s.recordStart == null || action < 0 || action >= s.recordStart.length
                || (blink & 2) != 0) {
            return;
        }
        int frames = s.getRecordCount(action);
        s.drawFrameTransformed(g, action, frames > 0 ? frame % frames : 0, posX - GameCanvas.viewX,
                posY - GameCanvas.viewY, facingLeft ? 1 : 0, 0, 0);
    }

    /** Actor.boss over the scene; in phase 13 it bursts along the random corner angles. */
    void render() {
        draw(graphics);
        if (GameCanvas.levelPhase != 13 || graphics == null) {
            return;
        }
        int cx = posX - GameCanvas.viewX, cy = posY - (height >> 1) - GameCanvas.viewY;
        int r = timer - 100;
        graphics.setColor(0xFFDC42);
        for (int i = 0; i < 10; i++) {
            int len = burstLengths[i] * r / 4;
            graphics.drawLine(cx, cy, cx + (GameCanvas.cosDeg(burstAngles[i]) * len >> 8),
                    cy + (GameCanvas.sinDeg(burstAngles[i]) * len >> 8));
        }
    }

    /** The charge of a held fire key, over the player. */
    void drawEnergyBar() {
        if (charge < 3 || graphics == null) {
            return;
        }
        int x = posX - GameCanvas.viewX - 15, y = posY - height - 10 - GameCanvas.viewY;
        graphics.setColor(0);
        graphics.fillRect(x, y, 30, 4);
        graphics.setColor(charge >= 30 ? 0x38D8F0 : 0xF0B040);
        graphics.fillRect(x, y, Math.min(charge, 30), 4);
    }

    /** Phase 1: the stage's three relic slots, for 30 frames; all three make the power ring. */
    static void drawRelicSlots() {
        Graphics g = GameCanvas.graphics;
        for (int i = 0; i < 3; i++) {
            g.setColor(0xF0B040);
            g.drawRect(84 + i * 26, 60, 20, 20);
            if (collected[i] != 0) {
                g.fillRect(87 + i * 26, 63, 15, 15);
            }
        }
        if (++GameCanvas.effectStep < 30) {
            return;
        }
        GameCanvas.endPhase();
        if (collected[0] != 0 && collected[1] != 0 && collected[2] != 0) {
            unlockStageBonus(GameCanvas.currentLevel);
            GameCanvas.transitionTimer = 0;
            GameCanvas.startPhase(2);
        }
    }

    /** Each stage's three relics unlock that stage's bonus. */
    static void unlockStageBonus(int stage) {
        switch (stage) {
            case 0: bonus1 = true; break;
            case 1: bonus2 = true; break;
            case 2: bonus3 = true; break;
            case 3: bonus4 = true; break;
            case 4: bonus5 = true; break;
            case 5: bonus6 = true; break;
            case 6: bonus7 = true; break;
            case 7: bonus8 = true; break;
            case 8: bonus9 = true; break;
            case 9: bonus10 = true; break;
            default: bonus11 = true; break;
        }
    }

    /** The power ring is done: the player stands again and the phase ends. */
    void enterIdle() {
        action = IDLE;
        if (GameCanvas.phaseActive && GameCanvas.levelPhase == 2) {
            GameCanvas.endPhase();
        }
    }

    /** The spinning loading ring: dots on two circles turning opposite ways. */
    static void drawRingIndicator(int x1, int y1, int x2, int y2, int r1, int r2, int turn, boolean turnClockwise) {
        Graphics g = GameCanvas.graphics;
        int dir = turnClockwise ? 1 : -1;
        for (int i = 0; i < 8; i++) {
            int a = dir * turn + i * 45;
            g.setColor(i == 0 ? 0xFFDC42 : 0xF0B040);
            g.fillArc(x1 + (GameCanvas.cosDeg(a) * r1 >> 8) - 3, y1 + (GameCanvas.sinDeg(a) * r1 >> 8) - 3, 6, 6, 0, 360);
            a = -dir * turn + i * 45 + 22;
            g.setColor(0x59C0FF);
            g.fillArc(x2 + (GameCanvas.cosDeg(a) * r2 >> 8) - 2, y2 + (GameCanvas.sinDeg(a) * r2 >> 8) - 2, 4, 4, 0, 360);
        }
    }

    // ------------------------------------------------------------------ children

    /**
     * A child at this actor's place plus (dx, dy), facing as this one (flipped when mirror is set),
     * painted at priority. A childKind of -2 is a script's cut-scene actor of kind look, which the
     * script keeps in its own list; other children are effects drawn from set look and join the
     * stage's actors.
     */
    Actor spawnEffect(int childKind, int look, int anim, int dx, int dy, int priority, boolean mirror) {
        Actor child = childKind < 0
                ? new Actor(look, null, posX + dx, posY + dy)
                : new Actor(childKind, GameCanvas.spriteSets[look], posX + dx, posY + dy);
        child.action = anim;
        child.facingLeft = facingLeft != mirror;
        child.priority = priority;
        if (childKind >= 0) {
            GameCanvas.addActor(child);
        }
        spawned = child;
        return child;
    }

    /** The key prompt of a script's quick-time switch, shown at (x, y) and kept in attachment. */
    void attachPrompt(int id, int x, int y) {
        Actor prompt = new Actor(EFFECT, GameCanvas.spriteSets[33], x, y);
        prompt.action = id;
        prompt.state = 2;
        prompt.timer = Integer.MAX_VALUE;
        prompt.flags |= 0x10;
        prompt.priority = 400;
        GameCanvas.addActor(prompt);
        attachment = prompt;
    }

    /** Builds the ten links of a chain behind this head, on its subState's side. */
    void initSegments() {
        for (int i = 1; i < chain.length; i++) {
            Actor s = new Actor(kind, animation, posX + (subState == 1 ? i : -i) * 16, posY);
            s.action = WALK;
            s.flags |= 0x10;
            GameCanvas.addActor(s);
            chain[i] = s;
        }
    }

    /** The next place this link walks to. */
    void setPathPoint(int x, int y) {
        pathX = x;
        pathY = y;
    }

    private boolean isSegment() {
        for (int i = 1; i < chain.length; i++) {
            if (chain[i] == this) {
                return true;
            }
        }
        return false;
    }

    /** The head wanders; each link closes half the gap to its path point and passes its place on. */
    private void updateSegment() {
        if (this == chain[0]) {
            posX += facingLeft ? -2 : 2;
            if (solidAt(posX + (facingLeft ? -20 : 20), posY - 2)) {
                facingLeft = !facingLeft;
            }
        } else {
            posX += (pathX - posX) / 2;
            posY += (pathY - posY) / 2;
        }
        for (int i = 0; i < chain.length - 1; i++) {
            if (chain[i] == this && chain[i + 1] != null) {
                chain[i + 1].setPathPoint(posX, posY);
            }
        }
        refreshBounds();
    }

    // ------------------------------------------------------------------ state

    void setState(int s) {
        state = s;
        timer = 0;
        if (kind != PLAYER || s != 0) {
            action = IDLE;
        }
    }

    /** Back at its place, waiting (false), or set going (true). */
    void setActive(boolean on) {
        if (on) {
            state = 1;
            return;
        }
        state = 0;
        posX = anchorX;
        posY = anchorY;
        velX = 0;
        action = IDLE;
        refreshBounds();
    }

    void returnToIdle() {
        setActive(false);
    }

    boolean isBlocking() {
        return kind == 5;
    }

    boolean isHostile() {
        return kind == HOSTILE;
    }

    /** Bits 16-19 of the flags, set by scripts. */
    int getFlagNibble() {
        return flags >> 16 & 0xF;
    }

    void setFrame(int f) {
        frame = f;
    }

    void resetTarget(Actor a) {
        owner = a;
    }

    void playSequence(Sprite s) {
        animation = s;
        frame = 0;
    }

    void setPriority(int p) {
        priority = p;
    }

    /** Player back in play after the pause or retry screen. */
    void clearState() {
        velX = 0;
        charge = 0;
        blink = 0;
        if (state != 0) {
            action = IDLE;
        }
    }

    /** The record's actor joins the stage: a zone of kind 73 also joins the sorted paint list. */
    void joinStage() {
        refreshBounds();
        if (kind == 73) {
            GameCanvas.insertSorted(this);
        }
    }

    /** Script event: 0 sets the state, 1 the action, 2 the facing (1 left), 3 hurts by arg. */
    void onEvent(int e, int arg) {
        if (e == 0) {
            setState(arg);
        } else if (e == 1) {
            action = arg;
            frame = 0;
        } else if (e == 2) {
            facingLeft = arg == 1;
            flags = facingLeft ? flags | 1 : flags & ~1;
        } else if (e == 3) {
            health -= arg;
        }
    }

    /** A stage-6 hazard before its update: the player on it pulls the shared offset down. */
    void checkPlayerOn() {
        refreshBounds();
        if (overlaps(bounds, GameCanvas.player.bounds)) {
            hazardsTouched++;
            offsetH -= 192;
        }
    }

    /** A hazard hangs above the player. */
    static boolean isDangerAbove() {
        for (int i = 0; i < 3; i++) {
            if (hazards[i] != null && hazards[i].posY < GameCanvas.player.posY - 40) {
                return true;
            }
        }
        return false;
    }

    void release() {
        animation = null;
        attachment = null;
        partner = null;
    }

    // ------------------------------------------------------------------ scripts and events

    static void setScriptActor(Actor a) {
        scriptActor = a;
    }

    static void clearScriptActor(Actor a) {
        scriptActor = null;
        if (a != null) {
            a.setFrame(0);
        }
    }

    /** Stage 4's second script sets the pair going. */
    static void startPair() {
        pairStarted = true;
        if (GameCanvas.pairFirst != null) {
            GameCanvas.pairFirst.state = 1;
        }
        if (GameCanvas.pairSecond != null) {
            GameCanvas.pairSecond.state = 1;
        }
    }

    static void setPendingEvent(int period, int mode) {
        eventPending = true;
        eventPeriod = Math.max(period, 1);
        eventMode = mode;
        eventFrames = 0;
    }

    static void clearPendingEvent() {
        eventPending = false;
        eventMode = -1;
        eventFrames = 0;
    }

    /** Pays cost from the magic gauge. */
    static boolean trySpend(int cost) {
        if (GameCanvas.playerMagic < cost) {
            return false;
        }
        GameCanvas.playerMagic -= cost;
        GameCanvas.forceStatusPanel = true;
        return true;
    }

    /** Opens string id of table as the in-level message (phase 14 when open is set). */
    static void showMessage(int table, int id, boolean open) {
        GameCanvas.messageText = GameCanvas.getString(table, id);
        GameCanvas.textRenderer.wrapText('}' + GameCanvas.messageText, 213);
        GameCanvas.messageFirstLine = 0;
        if (open) {
            GameCanvas.startPhase(14);
        }
    }

    static void showIcon(int tab) {
        statusIcon = tab;
    }

    static void saveProgress() {
        GameCanvas.storeState(1);
    }

    /** The spells' children of the last stage are dropped. */
    static void clearSpellActors() {
        orbs = null;
        tornados = null;
        childSprites = null;
    }

    /** The stage-9 chain starts empty. */
    static void clearChain() {
        for (int i = 0; i < chain.length; i++) {
            chain[i] = null;
        }
    }

    /** Everything a stage left behind in Actor's statics. */
    static void resetGame() {
        clearChain();
        clearSpellActors();
        clearPendingEvent();
        boss = activeActor = scriptActor = spawned = null;
        bossMaxHealth = 1;
        for (int i = 0; i < 3; i++) {
            hazards[i] = null;
        }
        upgradeMessageStep = 0;
        bossFlag = finished = skidPanning = false;
        hintTimer = skidStep = fallTimer = 0;
    }
}
