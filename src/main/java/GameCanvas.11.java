import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
   
   static Sprite font;
   
   public static Sprite[] sprites;
   
   private static Image backImage;
   
   public static Graphics graphics;
   
   public static DirectGraphics directGraphics;
   
   static int frameCounter2;
   
   static int animTimer;
   
   static int lastFrameTime;
   
   public static int[] LEVEL_TILES;
   
   public static int[] LEVEL_SHIFT;
   
   public static boolean started = false;
   
   public static int scrollOffset = -41;
   
   public static int fadeSpeed2 = 5;
   
   public static int deathCount = 0;
   
   public static int baseSpeed;
   
   public static int state;
   
   public static int animationStep;
   
   public static int frameCounter;
   
   static int overlayColor;
   
   static int centerY;
   
   public static int transitionTimer;
   
   static final int[] fontWidths;
   
   public static int dirtyTop;
   
   public static boolean closing;
   
   static boolean dirtyFlag;
   
   public static int menuState;
   
   public static int activeTab;
   
   public static int menuCursor;
   
   public static int animTick;
   
   public static int[] fxBuffer;
   
   public static int currentStage;
   
   /**
    * Moving right needs this above columnIndex. The value 11 also lets the selection wrap at both
    * ends.
    */
   public static int levelIndex;
   
   private static boolean hasSaveData;
   
   public static boolean exitRequested2;
   
   private static byte[] imageData;
   
   static byte[] saveData;
   
   static boolean blinkEnabled;
   
   public static int lastScore;
   
   /**
    * Transition phase: 0 idle, 1 stripes closing, 2 loading steps, 3 stripes reopening.
    */
   public static int statusCode;
   
   /**
    * While statusCode is 2, this counts loading steps from 0 to 12.
    */
   public static int bgmTrack;
   
   private static int savedRow;
   
   private static boolean blinkToggle;
   
   /**
    * Holds the selected map world, 11 to 15. Subtracting 11 indexes hitTable, animTable and
    * jumpTable.
    */
   public static int pendingSound;
   
   public static final int[] jumpTable;
   
   public static int columnIndex;
   
   public static final byte[] cursorOffsets;
   
   public static final byte[][] hitTable;
   
   private static final byte[][] animTable;
   
   private static int cursorTarget;
   
   private static int cursorNeighbor;
   
   /**
    * Map cursor: 0 walking the path, 1 walked into a new world, 2 resting on a column.
    */
   private static int moveState;
   
   private static boolean movingLeft;
   
   private static int scrollLimit;
   
   private static Player[] players;
   
   public static boolean audioReady;
   
   private static int currentPlayer;
   
   private static int loopingTrack;
   
   private static int pausedPlayer;
   
   private static int midiCount;
   
   public static Image[] images;
   
   /**
    * Draws either the map or the backdrop for text screens. It also drives the stripe transition
    * and loading indicator from statusCode.
    */
   private static void drawMenuFrame
     (boolean mapMode)
   {
      if(statusCode != 2)
      {
         // Columns 7 to 9 scroll the back layer at full lastScore. Other columns scroll it at 1/8
         // and 1/4, and column 10 skips it.
         if(columnIndex >= 7 && columnIndex <= 9)
         {
            if(imageData != null)
            {
               scrollView(lastScore, 0, true);
               drawMapLayer(lastScore, 0, 2);
            }
            drawMapLayer(lastScore, 0, 1);
         }
         else
         {
            if(columnIndex != 10 && imageData != null)
            {
               scrollView(lastScore >> 3, 0, true);
            }
            if(columnIndex != 10 && imageData != null)
            {
               drawMapLayer(lastScore >> 2, 0, 2);
            }
            drawMapLayer(lastScore, 0, 1);
         }
         if(isKeyPressed(2048) && mapMode)
         {
            if(blinkEnabled)
            {
               // Switches levelIndex to 11, and restores the saved value on the next press.
               if(blinkToggle = !blinkToggle)
               {
                  savedRow = levelIndex;
                  levelIndex = 11;
               }
               else
               {
                  levelIndex = savedRow;
               }
            }
         }
      }
      if(!mapMode && statusCode < 2)
      {
         // 0x55000000 is black at about one third opacity, dimming the scene behind text.
         directGraphics.setARGBColor(1426063360);
         overlayColor = 1426063360;
         fillRectOrPolygon(0, 0, 240, 320);
      }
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
      
      if(backImage == null)
      {
         
         loadSpriteSet(0, false);
         
      }
      drawImage(backImage, 120, 8, 17);
      // Frame 39 stands still while levelIndex is 0. Otherwise frames 39 to 41 cycle, two frames
      // each.
      sprites[33].drawAllParts(graphics, mapMode ? (39 + (levelIndex == 0 ? 0 : frameCounter % 6 >> 1)) : 42, 120, 160, 0, 0, 0);
      if(mapMode)
      {
         font.fontStyle = 5;
         font.drawText(graphics, getString(0, 43) +" " + (columnIndex + 1), 120, 260, 3);
      }
      font.fontStyle = 2;
      font.drawText(graphics, getString(0, mapMode ? 44 + columnIndex : 41), 120, mapMode ? 280 : 275, 3);
      if(statusCode == 1)
      {
         drawStripes(mapMode ? 126 : 175, transitionTimer, 72);
         ++transitionTimer;
         if(transitionTimer >= 5)
         {
            // The timer parks at 6 so the reopening phase counts it down from 5 to 0.
            transitionTimer = 6;
            statusCode = 2;
            bgmTrack = 0;
         }
      }
      else if(statusCode == 3)
      {
         drawStripes(mapMode ? 126 : 175, --transitionTimer, 72);
         if(transitionTimer <= 0)
         {
            statusCode = 0;
         }
      }
      else if(statusCode == 2 || statusCode == 1 && transitionTimer >= 3)
      {
         fillRectOrPolygon(0, 72, 240, 126 + (mapMode ? 0 : 50));
         Actor.drawRingIndicator(120, mapMode ? 120 : 145, 120, mapMode ? 120 : 145, 40, 35, 3 * frameCounter, true);
         font.fontStyle = 5;
         font.drawText(graphics, getString(0, 26), 120, 180 + (mapMode ? 0 : 25), 17);
      }
      if(mapMode)
      {
         byte limit = -1;
         int world;
         byte[] links = hitTable[world = pendingSound - 11];
         byte[] points = animTable[world];
         // When this world holds the unlock edge, limit caps the dots drawn. A limit of 0 or below
         // draws them all.
         if(jumpTable[world + 1] - 1 >= levelIndex)
         {
            limit = links[levelIndex - jumpTable[world]];
         }
         int start = 0;
         // World 0 hides its first four path points unless levelIndex is 11.
         if(levelIndex != 11 && world == 0)
         {
            start += 4;
         }
         for(int point = start; point < (points.length >> 1) && (limit <= 0 || point < limit); ++point)
         {
            int px = 120 + points[point << 1];
            int py = 235 + points[(point << 1) + 1];
            if(moveState != 2 && cursorTarget == point)
            {
               drawFrame(px - 2, py - 2, 4, 4, true, 15395562, 15480832);
            }
            else
            {
               drawFrame(px - 1, py - 1, 2, 2, true, 13079364, 4196354);
            }
         }
         // The last link entry gets no marker.
         for(int link = 0; link < links.length - 1; ++link)
         {
            sprites[33].drawAllParts(graphics, 44, 120 + points[links[link] << 1], 235 + points[(links[link] << 1) + 1], 0, 0, 0);
         }
         if(moveState == 2)
         {
            sprites[33].drawAnimationFrame(graphics, 2, lastScore % 8, 120 + cursorOffsets[columnIndex << 1], 239 + cursorOffsets[(columnIndex << 1) + 1] - 3, 0, 0, 0);
         }
      }
      if(statusCode == 0 || !mapMode)
      {
         // lastScore advances 2 per frame, only while idle on the map but always on text screens.
         // It also picks the cursor frame, mod 8.
         lastScore += 2;
      }
   }
   
   private static void computeCursorTarget()
   {
      // Counts the columns of earlier worlds: 2 for worlds 0 and 2, 3 for the others. For example,
      // world 3 starts at 2+3+2 = 7. moveSelection takes the same boundaries from jumpTable.
      int offset = 0;
      int world = pendingSound - 11;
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
      int index = columnIndex - offset;
      cursorTarget = hitTable[world][index];
      // The neighbour is the path point to walk towards. At a world's first column heading left,
      // it is point 0.
      cursorNeighbor = index == 0 && movingLeft ? 0 : (movingLeft ? hitTable[world][index - 1] : hitTable[world][index + 1]);
   }
   
   /**
    * Steps columnIndex by one. Crossing a world boundary moves pendingSound, wrapping within 11 to
    * 15, and starts a transition. Past column 0 or 10, it wraps only when levelIndex is 11;
    * otherwise it clamps and cancels the transition.
    */
   private static void moveSelection
     (boolean backward)
   {
      if(backward)
      {
         if(--columnIndex >= jumpTable[pendingSound - 11])
         {
            return;
         }
         if(--pendingSound < 11)
         {
            pendingSound = 15;
         }
         statusCode = 1;
         if(columnIndex >= 0)
         {
            return;
         }
         if(levelIndex == 11)
         {
            columnIndex = 10;
            return;
         }
         pendingSound = 11;
         columnIndex = 0;
      }
      else
      {
         if(++columnIndex < jumpTable[pendingSound - 11 + 1])
         {
            return;
         }
         if(++pendingSound > 15)
         {
            pendingSound = 11;
         }
         statusCode = 1;
         if(columnIndex < 11)
         {
            return;
         }
         if(levelIndex == 11)
         {
            columnIndex = 0;
            return;
         }
         pendingSound = 15;
         columnIndex = 10;
      }
      statusCode = 0;
   }
   
   private static void handleMenuInput2()
   {
      
      drawMenuFrame(true);
      if(statusCode != 2)
      {
         
         drawMessage(getString(0, 18), getString(0, 17));
         
      }
      if(moveState != 2)
      {
         // The cursor moves one path point per frame, even during a transition.
         cursorTarget = movingLeft ? cursorTarget - 1 : cursorTarget + 1;
         if(cursorTarget == cursorNeighbor)
         {
            // The first arrival steps the column. If that changed worlds, the walk continues from
            // the near end of the new path, and the next arrival sets moveState to 2.
            if(++moveState == 1)
            {
               moveSelection(movingLeft);
               if(statusCode == 1)
               {
                  if(movingLeft)
                  {
                     int length = hitTable[pendingSound - 11].length;
                     cursorNeighbor = hitTable[pendingSound - 11][length - 2];
                     cursorTarget = hitTable[pendingSound - 11][length - 1];
                  }
                  else
                  {
                     cursorTarget = 0;
                     cursorNeighbor = hitTable[pendingSound - 11][0];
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
         if(statusCode == 0)
         {
            if(isKeyPressed(8256))
            {
               if(levelIndex <= columnIndex)
               {
                  // Returning early skips advanceTransition, which does nothing while statusCode
                  // is 0.
                  return;
               }
               moveState = 0;
               movingLeft = false;
               computeCursorTarget();
            }
            else if(isKeyPressed(4112))
            {
               if(columnIndex == 0 && levelIndex != 11)
               {
                  return;
               }
               movingLeft = true;
               moveState = 0;
               computeCursorTarget();
            }
            if(isKeyPressed(327712))
            {
               currentStage = columnIndex;
               setScreen(9);
               if(hasSaveData)
               {
                  
                  initGameState();
                  
               }
               Actor.boostEnabled = false;
               
              // Offset 772 of saveData holds boostEnabled as 0 or 1.
              writeByte(saveData, 772, (byte) (Actor.boostEnabled ? 1 : 0));
            }
            else if(isKeyPressed(131072))
            {
               setScreen(2);
               hasSaveData = false;
            }
         }
         advanceTransition();
      }
   }
   
   /**
    * Runs one loading step per frame. Steps 3 to 12 call tryLoad with parts 0 to 9, step 11 also
    * loads the section, and step 12 starts reopening. A failed step is printed, and the count
    * still advances.
    */
   private static void advanceTransition()
   {
      if(statusCode == 2)
      {
         try
         {
            if(bgmTrack >= 3)
            {
               
               tryLoad(pendingSound, bgmTrack - 3);
               
            }
            if(bgmTrack == 11)
            {
               
               loadSection(pendingSound, false);
               
            }
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
         if(bgmTrack == 12)
         {
            lastScore = 0;
            statusCode = 3;
            bgmTrack = 0;
         }
         else
         {
            bgmTrack = bgmTrack + 1;
         }
      }
   }
   
   private static void drawOptionsScreen()
   {
      
      setClipArea(0, 0, 240, 320);
      if(state == 6)
      {
         
         drawPanel(0, 0, 240, 320);
         
      }
      else
      {
         
         drawMenuFrame(false);
         
         advanceTransition();
      }
      if(state == 6)
      {
         
         setClipArea(0, 20, 240, 266);
         
      }
      else
      {
         
         setClipArea(0, 80, 240, 161);
         
      }
      String text = getString(0, state == 20 ? 42 : 28);
      font.fontStyle = state != 6 ? 0 : 5;
      if(statusCode == 0)
      {
         // Text scrolls up 3 px per frame while idle. A negative result from drawWrappedText
         // restarts it at y 240 or 266.
         if(font.drawWrappedText(graphics, text, 120, scrollLimit, 17, state == 20 ? 180 : 230, 0, -1) < 0)
         {
            scrollLimit = state == 20 ? 240 : 266;
         }
         else
         {
            scrollLimit -= 3;
         }
      }
      String leftLabel;
      String rightLabel;
      if(animationStep == 8)
      {
         leftLabel = getString(0, 20);
         rightLabel = "";
      }
      else
      {
         leftLabel = getString(0, 18);
         rightLabel = state == 6 ? "" : getString(0, 17);
      }
      drawMessage(leftLabel, rightLabel);
      if(isKeyPressed(262144) && state == 20)
      {
         setScreen(19);
         pendingSound = 11;
         exitRequested2 = true;
      }
      if(isKeyHeld(65568) || isKeyHeld(33024))
      {
         // Holding a scroll key adds 4 px per frame.
         scrollLimit -= 4;
      }
      else if(isKeyPressed(131072))
      {
         if(animationStep == 8 && Dialog.hasPending())
         {
            setScreen(27);
            return;
         }
         setScreen(2);
         pendingSound = 11;
      }
   }
   
   private static void loadPlayers()
   {
      players = new Player[17];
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
               // Slots below midiCount are MIDI and the rest are WAV. A null block leaves its slot
               // null.
               players[index] = index < midiCount ? Manager.createPlayer((ByteArrayInputStream)stream, "audio/midi") : Manager.createPlayer((ByteArrayInputStream)stream, "audio/x-wav");
               // Realizing and prefetching every player up front keeps start latency low.
               players[index].realize();
               players[index].prefetch();
               stream.close();
            }
         }
         closeResource();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }
   
   public static void setCurrentTrack
     (int track)
   {
      currentPlayer = track;
   }
   
   private static void playTrack
     (int track, int loopCount)
   {
      if(track == -1 || !audioReady)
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
         // These tracks are recorded as current, then every case falls through to the shared start
         // code.
         currentPlayer = track;
      case 4:
      case 5:
      case 6:
      default:
         // 400 is Player.STARTED. Nothing starts while this track or the last started WAV is
         // playing.
         if(players != null && (players[track].getState() == 400 || loopingTrack != -1 && players[loopingTrack].getState() == 400))
         {
            return;
         }
         Player player = players[track];
         // Tracks from midiCount up are WAV, and the last one started is remembered.
         if(track >= midiCount)
         {
            loopingTrack = track;
         }
         try
         {
            // A loopCount of -1 loops until stopped; playTrackOnce passes 1.
            player.setLoopCount(loopCount);
            player.setMediaTime(0L);
            player.start();
            pausedPlayer = -1;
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
         if(players == null)
         {
            return;
         }
         for(int index = 0; index < 17; ++index)
         {
            // Only started players are stopped. Any exception ends the loop quietly.
            if(players[index].getState() == 400)
            {
               players[index].stop();
            }
         }
      }
      catch(Exception ex)
      {
         return;
      }
   }
   
   /**
    * Maps a stage to a track. A non-null Actor.current always gives 7, and unlisted stages give
    * -1, which playTrack ignores.
    */
   private static int mapMediaType
     (int stage)
   {
      if(Actor.current != null)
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
      playTrack(mapMediaType(currentStage), -1);
   }
   
   private static void loadIcons()
   {
      images = new Image[11];
      // Stages 0, 1, 5 and 6 fill slots 0 to 3. The next block fills slots 4 to 10 for stages 2, 3
      // and 5 to 8. Stages 5 and 6 get both sets, and other slots stay null.
      if(currentStage <= 1 || currentStage <= 6 && currentStage >= 5)
      {
         // Each buffer is the width times the height of the image made from it: 34*121 = 4114,
         // 21*73 = 1533, and 20*102 = 2040 down to 2*102 = 204. Pixels that are never written stay
         // 0, which is fully transparent.
         int[] largePixels = new int[4114];
         renderGradientBar(0, 0, 34, 74, 128, 6, 38, 53, largePixels, 34, 40959);
         images[0] = Image.createRGBImage(largePixels, 34, 121, true);
         // This pass has the same geometry as the one above, so it rewrites exactly the same
         // pixels, only in the second colour.
         renderGradientBar(0, 0, 34, 74, 128, 6, 38, 53, largePixels, 34, 3325687);
         images[2] = Image.createRGBImage(largePixels, 34, 121, true);
         int[] smallPixels = new int[1533];
         renderGradientBar(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 40959);
         images[1] = Image.createRGBImage(smallPixels, 21, 73, true);
         renderGradientBar(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 3325687);
         images[3] = Image.createRGBImage(smallPixels, 21, 73, true);
      }
      if(currentStage > 1 && currentStage < 4 || currentStage >= 5 && currentStage < 9)
      {
         int[] pixels20 = new int[2040];
         // dx is 0 here, so each call draws a vertical strip widthStart wide over 101 rows.
         renderGradientBar(0, 0, 0, 101, 0, 250, 20, 0, pixels20, 20, 127993);
         images[4] = Image.createRGBImage(pixels20, 20, 102, true);
         int[] pixels16 = new int[1632];
         renderGradientBar(0, 0, 0, 101, 0, 250, 16, 0, pixels16, 16, 127993);
         images[5] = Image.createRGBImage(pixels16, 16, 102, true);
         int[] pixels12 = new int[1224];
         renderGradientBar(0, 0, 0, 101, 0, 250, 12, 0, pixels12, 12, 127993);
         images[6] = Image.createRGBImage(pixels12, 12, 102, true);
         int[] pixels9 = new int[918];
         renderGradientBar(0, 0, 0, 101, 0, 250, 9, 0, pixels9, 9, 127993);
         images[7] = Image.createRGBImage(pixels9, 9, 102, true);
         int[] pixels6 = new int[612];
         renderGradientBar(0, 0, 0, 101, 0, 250, 6, 0, pixels6, 6, 127993);
         images[8] = Image.createRGBImage(pixels6, 6, 102, true);
         int[] pixels4 = new int[408];
         renderGradientBar(0, 0, 0, 101, 0, 250, 4, 0, pixels4, 4, 127993);
         images[9] = Image.createRGBImage(pixels4, 4, 102, true);
         int[] pixels2 = new int[204];
         renderGradientBar(0, 0, 0, 101, 0, 250, 2, 0, pixels2, 2, 127993);
         images[10] = Image.createRGBImage(pixels2, 2, 102, true);
      }
   }
   
   // Draws a translucent bar into pixels: a vertical strip with faded edges when x0 == x1,
   // otherwise a run of columns whose height goes from widthStart towards widthEnd.
   private static void renderGradientBar
     (int x0, int y0, int x1, int y1, int alphaStart, int alphaEnd, int widthStart, int widthEnd, int[] pixels, int scanLength, int rgb)
   {
      int dx = x1 - x0;
      int dy = y1 - y0;
      int dWidth = widthEnd - widthStart;
      if(dx == 0)
      {
         int offset = y0 * scanLength + x0;
         int alpha = alphaStart << 8;
         // dy must be nonzero here.
         int alphaStep = ((alphaEnd << 8) - alpha) / dy;
         for(int row = 0; row < dy; ++row)
         {
            int pos = offset;
            int col;
            for(col = 0; col < 4; ++col)
            {
               // Alpha is 8.8 fixed point. Masking with 0xff00 and shifting by 16 moves its whole
               // part into the ARGB alpha byte, so rgb must keep its top byte zero. The four edge
               // pixels ramp from 1/5 to 4/5 of the row alpha.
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
               // This mirrors the left ramp, from 4/5 down to 1/5 at the last column.
               pixels[pos] = (alpha / 5 * (widthStart - col) & 0xff00) << 16 | rgb;
               ++pos;
            }
            // Alpha fades in over the first two thirds, then out at double rate. For 101 rows
            // going from 0 to 250, the step is 633. Alpha peaks near 168 after row 67 and falls to
            // about 9 on the last row.
            alpha = row > dy * 2 / 3 ? alpha - 2 * alphaStep : alpha + alphaStep;
            offset += scanLength;
         }
      }
      else
      {
         // Row offset and column height change per column in 8.8 fixed point.
         int yStep = (dy << 8) / dx;
         int heightStep = (dWidth << 8) / dx;
         int offset = y0 * scanLength + x0;
         int alpha = alphaStart << 8;
         int alphaLast = alphaEnd << 8;
         int alphaStep = (alphaLast - alpha) / dx;
         for(int column = 0; column < dx; ++column)
         {
            int columnAlpha = alpha;
            // Column 0 takes the end alpha instead of the start alpha.
            if(column == 0)
            {
               columnAlpha = alphaLast;
            }
            int pos = offset;
            // Shifting by 16 and masking keeps bits 8 to 15 of the fixed-point alpha, its whole
            // part, as the top byte.
            int color = columnAlpha << 16 & ~0xffffff | rgb;
            int height = (widthStart << 8) + heightStep * column >> 8;
            for(int k = 0; k < height; ++k)
            {
               pixels[pos] = color;
               pos += scanLength;
            }
            alpha += alphaStep;
            // The offset is set from this iteration's column, so column c lands at x0 + c - 1 and
            // row y0 + yStep*(c-1)/256. Column 1 paints over column 0, and x1 - 1 is never drawn.
            // For the 34-wide icon bar, the last column starts at row 69 and ends at row 120, the
            // last of 121.
            offset = x0 + column + ((y0 << 8) + yStep * column >> 8) * scanLength;
         }
      }
   }
   
   // Replaces every occurrence of target in source with replacement.
   private static String replaceSubstring
     (String source, String target, String replacement)
   {
      StringBuffer buffer = new StringBuffer(source);
      int length = target.length();
      int[] positions = new int[15];
      int count = 0;
      // Each pass removes the first remaining match and records its index in the already shortened
      // buffer. A -1 entry ends the list, so at most 14 matches fit in the 15 slots.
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
            // Earlier inserts push later positions right by one replacement each. With a
            // 3-character replacement, the third recorded position moves by 6.
            positions[count] += replacement.length() * count;
         }
      }
      // With no match, the source is returned untouched.
      return positions[0] != -1 ? buffer.toString() : source;
   }
   
   static
   {
      LEVEL_TILES = new int[] {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
      LEVEL_SHIFT = new int[] {64, 120, 120, 64, 176, 120, 120, 176};
      baseSpeed = 60;
   }

}
