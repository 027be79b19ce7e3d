import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {
	private static Sprite backLayer;
	private static Sprite bgSprite;
	private static Sprite fontSprite;
	private static Sprite iconSprite;
	public static Sprite[]   spriteSets;
	public static Graphics   graphics;
	public static DirectGraphics directGraphics;
	public static boolean    paused;
	public static final int[] highlightColors = {-16711936, -16733696, -16261377, -16759862};
	public static int[]      diamondOutline = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74,
			120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
	public static int[]      diamondCorners = {64, 120, 120, 64, 176, 120, 120, 176};
	public static int        speed = 5;
	public static int        fadeLength = 60;
	public static int        fadeTime = 0;
	public static int        flashLength = 60;
	public static int        shakeLength = 60;
	public static int        flashTime = 0;
	public static int        shakeTime = 0;
	public static int        state;
	public static int        frameCounter;
	public static long       lastFrameTime;
	public static boolean    initialized = false;
	static int               frameStep = -1;
	public static int        modeIndex;
	public static int        selectionIndex;
	public static int        scrollOffsetX;
	public static int        scrollOffsetY;
	public static int        targetX;
	public static int        targetY;
	public static int        bonusCount;
	public static boolean    soundEnabled;
	public static boolean    vibrationEnabled;
	public static boolean    gameOver;
	public static final int[] barColorsBottom;
	public static Image      backdrop;
	public static int        bannerY;
	public static int[]      actorBounds;
	public static int        listCount;
	public static Actor[] actorSlots;
	public static final int[] colorsA;
	public static final int[] colorsB;
	public static final int[] barColorMid;
	public static final int[] barColorLow;
	private static int        jitterTable[];
	private static int        colorTable2[];
	private static Image     tileAtlas;
	static byte[]            resourceBytes;
	static byte[]            sheetLayers;
	private static Image     bufferImage;
	private static Graphics  bufferGraphics;
	private static boolean   bufferDirty;
	private static int        cacheX0;
	private static int        cacheY0;
	private static int        cacheX1;
	private static int        cacheY1;
	public static int        bulletLimit;
	public static Actor[] actors;
	public static int        actorCount2;
	// secondary actor list
	public static Actor[] updateList;
	public static int        updateCount;
	// stack of free slots in actors
	public static int[]     freeSlots;
	public static int        extraCount;
	public static byte[]     flagBytes;
	public static short[]   currentRow;
	public static int        currentLevel;
	public static int        canvasWidth;
	// map layer tile indices and their flip attributes (2 bits per tile)
	private static byte[]    altLayerTiles;
	private static byte[]    altLayerAttr;
	private static byte[]    imageData;
	private static byte[]    layerCIndex;
	private static byte[]    layerD;
	private static byte[]    layerDIndex;
	private static byte[]    layerE;
	private static byte[]    layerEIndex;
	public static int        mapCols;
	public static int        altLayerRows;
	public static int        mapH;
	static int               sequenceIndex;
	public static int        pendingSound;
	public static final int[] jumpTable;

	private static void drawActor(final int slot, final int camX, final int camY) {
		GameCanvas.directGraphics.setARGBColor(-33554432);
		// Five ints per slot: x, y, width, height, type.
		final int aX = GameCanvas.actorBounds[slot*5+0];
		final int aY = GameCanvas.actorBounds[slot*5+1];
		int aXW = GameCanvas.actorBounds[slot*5+2];
		int aYH = GameCanvas.actorBounds[slot*5+3];
		final int aTyp = GameCanvas.actorBounds[slot*5+4];
		// Culls against the 240x320 view. Type 0 boxes that cross the left or top edge are
		// shortened so that the fill starts at 0.
		if (aX+aXW < camX || aY+aYH < camY || aX > camX+240 || aY > camY+320) {
			return;
		}
		int aXx = aX-camX;
		if (aXx < 0 && aTyp == 0) {
			aXW += aX-camX;
			aXx = 0;
		}
		int aYy = aY-camY;
		if (aYy < 0 && aTyp == 0) {
			aYH += aY-camY;
			aYy = 0;
		}
		if (aTyp == 0) {
			fillRectOrPolygon(aXx, aYy, aXW, aYH);
		}
		else if (aTyp == 1) {
			GameCanvas.spriteSets[29].drawAllParts(GameCanvas.graphics,0,aXx+70,aYy+70,0,0,0);
		}
		else if (aTyp == 2) {
			GameCanvas.spriteSets[36].drawAllParts(GameCanvas.graphics,0,aXx,aYy,0,0,0);
		}
		else {
			GameCanvas.spriteSets[36].drawAllParts(GameCanvas.graphics,0,aXx+40,aYy,1,0,0);
		}
	}

	private static void updateActors2() {
		for (int i = 0; i < listCount; ++i) {
			if (GameCanvas.actorSlots[i] != null && GameCanvas.actorSlots[i].isTargetNear()) {
				GameCanvas.actorSlots[i].updateFrame();
				if (GameCanvas.actorSlots[i].owner2 != null && GameCanvas.actorSlots[i].owner2.isTargetNear() && (GameCanvas.actorSlots[i].owner2.flags & 0x80) == 0x0) {
					GameCanvas.actorSlots[i].owner2.updateFrame();
				}
			}
		}
	}

	/**
	 * Keeps actorSlots ascending by attackPower. A new actor goes before any existing actors of
	 * equal power. Flag 0x8000 marks list membership. The array needs room for listCount+1
	 * entries.
	 */
	public static void insertSorted(final Actor actor) {
		actor.flags |= 0x8000;
		int ii;
		// The scan also stops at the first null slot.
		for (ii = 0; ii < GameCanvas.listCount && GameCanvas.actorSlots[ii] != null && GameCanvas.actorSlots[ii].attackPower < actor.attackPower; ++ii) {}
		for (int i = GameCanvas.listCount; i > ii; --i) {
			GameCanvas.actorSlots[i] = GameCanvas.actorSlots[i-1];
		}
		GameCanvas.actorSlots[ii] = actor;
		++GameCanvas.listCount;
	}

	public static void removeSorted(final Actor actor) {
		// Clears the membership flag set by insertSorted. The slot is set to null, not compacted,
		// and updateActors2 skips null slots.
		actor.flags &= 0xFFFF7FFF;
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.actorSlots[i] == actor) {
				GameCanvas.actorSlots[i] = null;
				--GameCanvas.listCount;
				return;
			}
		}
	}

	private static void clearSorted() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.actorSlots[i] = null;
		}
		GameCanvas.listCount = 0;
	}

	private static void drawRing(final int mode, final int kind, int cx, int cy) {
		frameStep++;
		boolean enemyHit = false;
		// Kind 9 grows the ring over 25 steps. Other kinds shrink it. Step 1 draws nothing, steps
		// 2..24 draw, and step 25 ends via endScreen.
		int step = (kind == 9) ? GameCanvas.frameStep : (25-GameCanvas.frameStep);
		if (kind == 9 && mode == 1 || kind == 12 && mode == 1) {
			cx += Actor.offsetX;
			cy += Actor.offsetY;
		}
		if (kind == 9 && mode == 0 || kind == 12 && mode == 1) {
			enemyHit = true;
		}
		if (GameCanvas.frameStep == 1) {
			return;
		}
		if (GameCanvas.frameStep < 25) {
			// Example at step 10: v=280, so the radius is 70 and the alpha is 88. The low 24 bits
			// choose the colour.
			final int v = step*700/25;
			final int t = step*221/25;
			GameCanvas.directGraphics.setARGBColor((t<<24) | (enemyHit ? 255 : 16711680));
			int rx = v>>2;
			int ry = rx;
			final int numParticles = 20;
			// 20 arcs every 18 degrees, each 2 degrees wide and offset by 9, each pushed outward
			// by a random amount up to half the radius.
			for (int i = 0; i < numParticles; ++i) {
				final int offset = randomRange(0, rx>>1);
				final int rrx = rx+offset;
				final int rry = ry+offset;
				int sA = 360*i/numParticles;
				int dA = 2;
				fillArc(cx-rrx, cy-rry, rrx*2, rry*2, sA+9, dA);
			}
		}
		else {
			endScreen();
		}
	}

	public static void drawSegments(final int x, final int y1, final int y2, final int w, final int h, final int chargeLock) {
		final int inc = 6;
		final int incX = inc * cosDeg(w);
		final int incY = inc * sinDeg(w);
		// Positions are in 8.8 fixed point. chargeLock is compared with cy, so it is in the same
		// units.
		int cx = x << 8;
		int cy = y1 << 8;
		int c = 0;
		while (cy < y2 << 8) {
			final int nx = cx + incX;
			int ny = cy + incY;
			final int x2 = cx >> 8;
			final int y3 = cy >> 8;
			final int x3 = x2;
			final int y4 = y3 + 4;
			boolean useVibrate = false;
			// Only the first segment at or past chargeLock, when h is 0, draws the animated
			// sprite. c blocks any later one.
			if (h == 0 && cy >= chargeLock && c == 0) {
				useVibrate = true;
			}
			if (useVibrate) {
				// A 14-frame cycle: frame 0 holds for counts 0..9, then frames 1..4 follow.
				final int j = frameCounter%14;
				int anim = j;
				if (anim <= 9) {
					GameCanvas.spriteSets[24].drawFrameTransformed(GameCanvas.graphics,14,0,x2,y3+3,0,0,0);
				}
				else {
					GameCanvas.spriteSets[24].drawFrameTransformed(GameCanvas.graphics,14,anim-9,x2,y3+3,0,0,0);
				}
				c = 1;
				ny++;
			}
			else {
				GameCanvas.setColor(16777215);
				GameCanvas.drawLine(x2, y3, x3, y4);
				GameCanvas.setColor(13027014);
				GameCanvas.drawLine(x2-2, y3+2, x3-2, y4+2);
				GameCanvas.drawLine(x2+1, y3+2, x3+1, y4+2);
				GameCanvas.setColor(7631988);
				GameCanvas.drawLine(x2-1, y3, x3-1, y4);
				GameCanvas.setColor(6579300);
				GameCanvas.drawLine(x2-3, y3+2, x3-3, y4+2);
				GameCanvas.drawLine(x2+2, y3+2, x3+2, y4+2);
			}
			cx = nx;
			cy = ny;
		}
	}

	private static void drawGauge(final int xx, final int mm) {
		if (bannerY > 0) {
			return;
		}
		// 13107200 is 200<<16, so this is xx*200/mm in 16.16 fixed point. For example, xx=50 and
		// mm=100 give 100. mm must not be zero.
		final int per = xx*(13107200/mm)>>16;
		// Truncation can leave a full bar short. For example, xx=mm=3 yields 199, so the full bar
		// is forced to 200.
		final int per2 = xx == mm ? 200 : per;
		// Bar color by fill level
		int[] cCol = barColorLow;
		if (per2 >= 133) {
			cCol = colorsB;
		}
		else if (per2 >= 66) {
			cCol = barColorMid;
		}
		drawBar(20, 305, 200, per2, colorsA, cCol);
	}

	public static void drawLightning(final int x1, final int y1, final int y2) {
		int x1x2diff = x1+y1;
		if (x1 > 320 || x1x2diff < 0 || y2 <= 0 || y2 > 240) {
			return;
		}
		int x3 = x1;
		if (x3 < 0) {
			x3 = 0;
		}
		final int x4;
		if (x1x2diff > 320) {
			x4 = 320;
		}
		else {
			x4 = x1x2diff;
		}
		final int numStrands = 3;
		for (int i = 0; i < numStrands; ++i) {
			final int c = colorTable2[randomRange(0, 3)];
			GameCanvas.directGraphics.setARGBColor(c);
			final int sw = randomRange(0, 2);
			final int w = randomRange(5, 7);
			final int r4 = randomRange(2, 4);
			int xa = x3;
			int topo = y2-randomRange(0, 3);
			int xb = x3;
			int y3;
			// zigzag between points alternately above and below the center line
			if (sw == 0) {
				while (xa < x4-5 || xb < x4-5) {
					// jitterTable entries are in thousandths of w.
					xb = xa + w*jitterTable[randomRange(0, 10)]/1000;
					y3 = y2-r4+randomRange(-1, 2);
					GameCanvas.drawLine(topo, xa, y3, xb);
					if (randomRange(0, 4) == 0) {
						GameCanvas.drawLine(y3, xb, y3, xb+1);
						++xb;
					}
					xa = xb + w*jitterTable[randomRange(0, 10)]/1000;
					topo = y2+r4+randomRange(-1, 2);
					GameCanvas.drawLine(y3, xb, topo, xa);
					if (randomRange(0, 4) == 0) {
						GameCanvas.drawLine(topo, xa, topo, xa+1);
						++xa;
					}
				}
			}
			else {
				while (xa < x4-5 || xb < x4-5) {
					xb = xa + w*jitterTable[randomRange(0, 10)]/1000;
					y3 = y2+r4+randomRange(-1, 2);
					GameCanvas.drawLine(topo, xa, y3, xb);
					if (randomRange(0, 4) == 0) {
						GameCanvas.drawLine(y3, xb, y3, xb+1);
						++xb;
					}
					xa = xb + w*jitterTable[randomRange(0, 10)]/1000;
					topo = y2-r4+randomRange(-1, 2);
					GameCanvas.drawLine(y3, xb, topo, xa);
					if (randomRange(0, 4) == 0) {
						GameCanvas.drawLine(topo, xa, topo, xa+1);
						++xa;
					}
				}
			}
		}
	}

	/**
	 * Meant to be stepped through with sheetSet 0..8 in order. Step 0 opens the resource that
	 * steps 1..3 read from, and step 4 closes it. Steps 5..8 then render the loaded frame and drop
	 * the raw data, and a gc follows each step.
	 */
	private static void loadSheet(final int sheetSet, final int type) throws Exception {
		if (sheetSet == 0) {
			openResource("/21");
			// Special types have no back or background layer, so steps 0, 1, 5 and 6 skip them.
			if (!isSpecial(type)) {
				// resourceBytes and sheetLayers hold four bytes per type, one per layer.
				GameCanvas.backLayer = loadModel(GameCanvas.resourceBytes[type*4+0]);
			}
		}
		else if (sheetSet == 1) {
			if (!isSpecial(type)) {
				GameCanvas.bgSprite = loadModel(GameCanvas.resourceBytes[type*4+1]);
			}
		}
		else if (sheetSet == 2) {
			GameCanvas.fontSprite = loadModel(GameCanvas.resourceBytes[type*4+2]);
		}
		else if (sheetSet == 3) {
			GameCanvas.iconSprite = loadModel(GameCanvas.resourceBytes[type*4+3]);
		}
		else if (sheetSet == 4) {
			GameCanvas.bufferDirty = true;
			closeResource();
		}
		else if (sheetSet == 5) {
			if (!isSpecial(type)) {
				byte renderFrame = GameCanvas.sheetLayers[type*4+0];
				if (state == 20 && type == 12) {
					renderFrame = 1;
				}
				GameCanvas.backLayer.currentFrame = renderFrame;
				GameCanvas.backLayer.renderFrames(renderFrame, 0, -1, -1);
				GameCanvas.backLayer.releaseRawData();
				// Only the rendered frame image is kept as the tile atlas. The sprite itself is
				// released.
				tileAtlas = GameCanvas.backLayer.frameImages[renderFrame][0];
				GameCanvas.backLayer = null;
			}
		}
		else if (sheetSet == 6) {
			if (!isSpecial(type)) {
				byte renderFrame = GameCanvas.sheetLayers[type*4+1];
				if (state == 20 && type == 12) {
					renderFrame = 1;
				}
				GameCanvas.bgSprite.currentFrame = renderFrame;
				GameCanvas.bgSprite.renderFrames(renderFrame, 0, -1, -1);
				GameCanvas.bgSprite.releaseRawData();
			}
		}
		else if (sheetSet == 7) {
			byte renderFrame = GameCanvas.sheetLayers[type*4+2];
			if (state == 20 && type == 12) {
				renderFrame = 1;
			}
			GameCanvas.fontSprite.currentFrame = renderFrame;
			GameCanvas.fontSprite.renderFrames(renderFrame, 0, -1, -1);
			GameCanvas.fontSprite.releaseRawData();
		}
		else if (sheetSet == 8) {
			byte renderFrame = GameCanvas.sheetLayers[type*4+3];
			if (state == 20 && type == 12) {
				renderFrame = 1;
			}
			GameCanvas.iconSprite.currentFrame = renderFrame;
			GameCanvas.iconSprite.renderFrames(renderFrame, 0, -1, -1);
			GameCanvas.iconSprite.releaseRawData();
		}
		System.gc();
	}

	private static void releaseTileAtlas() {
		tileAtlas = null;
		System.gc();
	}

	private static void createBuffer() {
		if (GameCanvas.bufferImage == null) {
			// One tile wider and taller than the 240x320 view, so that a partly scrolled view
			// still fits.
			GameCanvas.bufferImage = Image.createImage(240+20, 320+20);
		}
		if (GameCanvas.bufferGraphics == null) {
			GameCanvas.bufferGraphics = GameCanvas.bufferImage.getGraphics();
		}
		GameCanvas.bufferDirty = true;
	}

	private static void scrollView(final int xx, final int yy, final boolean middle) {
		int yy2 = yy;
		// Moving a negative offset down by one tile makes the division floor instead of truncating
		// toward zero. For example, -5 gives row -1 rather than 0. The 20 is added back before the
		// blit.
		if (yy2 < 0) {
			yy2 -= 20;
		}
		// Upper-left corner
		int x3;
		int x4 = x3 = xx/20;
		int y3 = yy2/20;
		// Lower-right corner
		int x5;
		// The view spans at most 240/20+1 = 13 columns and 320/20+1 = 17 rows. That is exactly the
		// 260x340 buffer, so each visible tile owns one buffer cell.
		int x6 = x5 = (xx+240-1)/20;
		final int y5 = (yy2+320-1)/20;
		if (yy2 < 0) {
			yy2 += 20;
		}
		if (x3 < 0) {
			x4 = 0;
			x3 = 0;
		}
		else if (x3 > GameCanvas.mapCols-1 && !middle) {
			x3 = GameCanvas.mapCols-1;
		}
		if (y3 < 0) {
			y3 = 0;
		}
		else if (y3 > GameCanvas.mapH-1) {
			y3 = GameCanvas.mapH-1;
		}
		// redraw only the newly exposed columns, then rows, of the wrapped buffer
		if (!GameCanvas.bufferDirty && (x3 != cacheX0 || x5 != cacheX1)) {
			if (x5 < cacheX0 || x3 > cacheX1) {
				GameCanvas.bufferDirty = true;
			}
			else if (x3 < cacheX0) {
				x4 = cacheX0;
				redrawTiles(x3, y3, cacheX0-1, y5);
			}
			else if (x5 > cacheX1) {
				x6 = cacheX1;
				redrawTiles(cacheX1+1, y3, x5, y5);
			}
		}
		if (!GameCanvas.bufferDirty && (y3 != cacheY0 || y5 != cacheY1)) {
			if (y5 < cacheY0 || y3 > cacheY1) {
				GameCanvas.bufferDirty = true;
			}
			else if (y3 < cacheY0) {
				redrawTiles(x4, y3, x6, cacheY0-1);
			}
			else if (y5 > cacheY1) {
				redrawTiles(x4, cacheY1+1, x6, y5);
			}
		}
		if (GameCanvas.bufferDirty) {
			GameCanvas.bufferDirty = false;
			redrawTiles(x3, y3, x5, y5);
		}
		// The cache must record the range just drawn, so that the next call can compute what is
		// newly exposed.
		cacheX0 = x3;
		cacheY0 = y3;
		cacheX1 = x5;
		cacheY1 = y5;
		blitWrapped(xx, yy2);
	}

	private static void redrawTiles(final int x3, final int y3, final int x4, final int y4) {
		for (int i = y3; i <= y4; ++i) {
			// Tile (j, i) always lands in buffer cell (j%13, i%17). blitWrapped reads the cells
			// back using the same wrap.
			final int fromY = i%17;
			final int y5 = i;
			for (int j = x3; j <= x4; ++j) {
				final int i2 = j%13;
				// The column wraps around the map width. The row is not wrapped, so y must lie
				// within 0..mapH-1.
				drawTile(GameCanvas.bufferGraphics, i2*20, fromY*20, j%GameCanvas.mapCols+y5*GameCanvas.mapCols);
			}
		}
	}

	private static void drawMapLayer(final int xx, final int yy, final int r) {
		int yy2 = yy;
		if (yy2 < 0) {
			yy2 -= 20;
		}
		int x3 = xx/20;
		int y3 = yy2/20;
		int x4 = (xx+240-1)/20;
		int y4 = (yy2+320-1)/20;
		// r=0 draws nothing here. r=1 draws layer E over layer D with stride canvasWidth. r=2
		// draws the alternate layer with stride altLayerRows.
		GameCanvas.setClipRegion(0, 0, 240, 320);
		if (yy2 < 0) {
			yy2 += 20;
		}
		int startX = x3*20-xx;
		for (int j = x3; j <= x4; ++j) {
			int startY = y3*20-yy2;
			int c = j;
			// Columns past the layer's width wrap around to its start.
			if (r == 2 && j >= GameCanvas.altLayerRows) {
				c = j%GameCanvas.altLayerRows;
			}
			else if (r == 1 && j >= GameCanvas.canvasWidth) {
				c = j%GameCanvas.canvasWidth;
			}
			for (int i = y3; i <= y4; ++i) {
				if (r != 0) {
					if (r == 1) {
						drawSheetTile(GameCanvas.graphics, GameCanvas.layerD, GameCanvas.layerDIndex, GameCanvas.fontSprite, startX, startY, c+i*GameCanvas.canvasWidth);
						drawSheetTile(GameCanvas.graphics, GameCanvas.layerE, GameCanvas.layerEIndex, GameCanvas.iconSprite, startX, startY, c+i*GameCanvas.canvasWidth);
					}
					else {
						drawSheetTile(GameCanvas.graphics, GameCanvas.altLayerTiles, GameCanvas.altLayerAttr, GameCanvas.bgSprite, startX, startY, c+i*GameCanvas.altLayerRows);
					}
				}
				startY += 20;
			}
			startX += 20;
		}
	}

	// copies the view out of the wrapped 260x340 buffer, in up to four pieces
	private static void blitWrapped(final int xx, final int yy2) {
		int yy3 = yy2;
		// Java's % keeps the sign, so a negative offset is shifted into 0..339. For example, -30
		// becomes 310.
		if (yy3 < 0) {
			yy3 = yy3%340+340;
		}
		// Worked example for the 260-pixel-wide wrapped buffer: xx=300 gives x4=40 and x5=20.
		// Since x5 is not past x4, the view wraps, so 220 columns come from x 40 and 20 columns
		// from x 0 go to dest x 220.
		final int x4 = xx%260;
		final int y4 = yy3%340;
		final int x5 = (xx+240)%260;
		final int y5 = (yy3+320)%340;
		// x5 > x4 means the view does not cross the buffer's right edge. y5 > y4 is the same test
		// for the bottom edge.
		if (x5 > x4) {
			if (y5 > y4) {
				blitRegion(x4, y4, 240, 320, 0, 0);
			}
			else {
				blitRegion(x4, y4, 240, 320-y5, 0, 0);
				blitRegion(x4, 0, 240, y5, 0, 320-y5);
			}
		}
		else if (y5 > y4) {
			blitRegion(x4, y4, 240-x5, 320, 0, 0);
			blitRegion(0, y4, x5, 320, 240-x5, 0);
		}
		else {
			blitRegion(x4, y4, 240-x5, 320-y5, 0, 0);
			blitRegion(x4, 0, 240-x5, y5, 0, 320-y5);
			blitRegion(0, y4, x5, 320-y5, 240-x5, 0);
			blitRegion(0, 0, x5, y5, 240-x5, 320-y5);
		}
	}

	private static void blitRegion(final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
		GameCanvas.setClipRegion(destX, destY, width, height);
		GameCanvas.drawImage(GameCanvas.bufferImage, destX-srcX, destY-srcY, 0);
	}

	private static void drawTile(final Graphics g, final int xx, final int yy, final int idx) {
		// Two flag bits per tile, four tiles per byte, with the first tile in the high bits. For
		// example, idx=5 reads byte 1 at bitPos (3-1)<<1 = 4.
		final int bitPos = 3-(idx&3)<<1;
		// A tile value of 255 means the cell is empty and draws nothing.
		if ((GameCanvas.imageData[idx]&0xff) != 255) {
			int flip = 0;
			final int k = GameCanvas.imageData[idx]&0xff;
			final int flag = GameCanvas.layerCIndex[idx>>2]&0xff;
			final int fc = (flag >> bitPos)&3;
			// Bit 0 selects TRANS_MIRROR (2) and bit 1 selects TRANS_MIRROR_ROT180 (1). When both
			// are set the value is 3, which is TRANS_ROT180.
			if (fc != 0) {
				if ((fc&1) != 0) {
					flip = 2;
				}
				if ((fc&2) != 0) {
					flip |= 1;
				}
			}
			// Tiles are packed left to right in rows of 20-pixel cells. With an atlas 200 wide,
			// k=12 is taken from (40, 20).
			final int _asrc = (k*20)%tileAtlas.getWidth();
			final int _aySrc = (k*20)/tileAtlas.getWidth()*20;
			final int _aXW = 20;
			final int _aYH = 20;
			final int _aTyp = flip;
			final int _aX = xx;
			final int _aY = yy;
			g.drawRegion(tileAtlas, _asrc, _aySrc, _aXW, _aYH, _aTyp, _aX, _aY, Graphics.TOP|Graphics.LEFT);
		}
	}

	private static void drawSheetTile(final Graphics g, final byte[] aTile, final byte[] aTile_, final Sprite aTSpr, final int xx, final int yy, final int idx) {
		// An index outside the layer draws nothing and sets state 11.
		if (idx < 0 || idx >= aTile.length) {
			System.out.println("invalid bottom map index : "+idx);
			state = 11;
			return;
		}
		final int bitPos = 3-(idx&3)<<1;
		if ((aTile[idx]&0xff) != 255) {
			int flip = 0;
			final int k = aTile[idx]&0xff;
			final int flag = aTile_[idx>>2]&0xff;
			final int fc = (flag >> bitPos)&3;
			if (fc != 0) {
				if ((fc&1) != 0) {
					flip = 2;
				}
				if ((fc&2) != 0) {
					flip |= 1;
				}
			}
			final int _idx = k;
			final int _asrc = 0;
			final int _aySrc = 0;
			final int _aXW = 20;
			final int _aYH = 20;
			final int _aTyp = flip;
			final int _aX = xx;
			final int _aY = yy;
			// Each tile index here is its own frame image of the sprite's current frame, so the
			// source position is always 0,0.
			g.drawRegion(aTSpr.frameImages[aTSpr.currentFrame][_idx], _asrc, _aySrc, _aXW, _aYH, _aTyp, _aX, _aY, Graphics.TOP|Graphics.LEFT);
		}
	}

	public static void addActor(final Actor actor) {
		// -98 marks an actor that has no entry in flagBytes. removeActor writes to flagBytes only
		// when facing holds some other value.
		actor.facing = -98;
		// Slots freed by removeActor are reused last-freed first, before the array grows.
		if (GameCanvas.extraCount > 0) {
			final int[] freeSlots = GameCanvas.freeSlots;
			final int extraCount = GameCanvas.extraCount-1;
			GameCanvas.extraCount = extraCount;
			GameCanvas.actors[freeSlots[extraCount]] = actor;
			return;
		}
		// When the array is full, the actor is logged and not stored.
		if (GameCanvas.actorCount2 >= GameCanvas.bulletLimit) {
			System.out.println("s_actors_num exceed maxnum"+GameCanvas.bulletLimit);
			for (int i = 0; i < GameCanvas.actorCount2; ++i) {
				System.out.println(i+" actor == "+GameCanvas.actors[i].kind+"   anim: "+GameCanvas.actors[i].action);
			}
			return;
		}
		GameCanvas.actors[GameCanvas.actorCount2++] = actor;
	}

	public static void removeActor(final Actor _a) {
		if (_a == null) {
			return;
		}
		// References are cleared before the 0x2000 check, so even a deferred actor loses its
		// links.
		_a.playSequence(null);
		_a.armLeft = null;
		_a.armRight = null;
		_a.headPart = null;
		_a.attached2 = null;
		_a.auxPartB = null;
		_a.partner2 = null;
		_a.owner = null;
		_a.anchorB = null;
		// While 0x2000 is set, the actor only gets flag 0x400 and stays in every list.
		if ((_a.flags & 0x2000) != 0x0) {
			_a.flags |= 0x400;
			return;
		}
		if (Actor.activeActor == _a) {
			Actor.activeActor = null;
		}
		for (int i = 0; i < GameCanvas.actorCount2; ++i) {
			if (GameCanvas.actors[i] == _a) {

				if (_a.facing != -98) {
					GameCanvas.flagBytes[_a.facing] = -99;
				}

				// Actors with flag 0x200 have their uid recorded in currentRow, unless
				// cornerActive is set.
				if ((GameCanvas.actors[i].flags & 0x200) != 0x0 && !Actor.cornerActive) {
					GameCanvas.currentRow[GameCanvas.currentLevel++] = (short)GameCanvas.actors[i].uid;
				}
				GameCanvas.actors[i].release();
				GameCanvas.actors[i] = null;
				// actorCount2 is not reduced. The slot stays null until addActor pops it from
				// freeSlots.
				GameCanvas.freeSlots[GameCanvas.extraCount++] = i;
				break;
			}
		}
		for (int i = 0; i < GameCanvas.updateCount; ++i) {
			if (GameCanvas.updateList[i] == _a) {
				GameCanvas.updateList[i] = null;
				break;
			}
		}
		if (Actor.blockers != null) {
			for (int i = 0; i < Actor.blockers.length; ++i) {
				if (Actor.blockers[i] == _a) {
					Actor.blockers[i] = null;
					break;
				}
			}
		}
		if (Actor.enemies != null) {
			for (int i = 0; i < Actor.enemies.length; ++i) {
				if (Actor.enemies[i] == _a) {
					Actor.enemies[i] = null;
					break;
				}
			}
		}
		if (Actor.childSprites != null) {
			for (int i = 0; i < Actor.childSprites.length; ++i) {
				if (Actor.childSprites[i] == _a) {
					Actor.childSprites[i] = null;
					break;
				}
			}
		}
		if (Actor.current == _a) {
			Actor.current = null;
		}
	}
}
