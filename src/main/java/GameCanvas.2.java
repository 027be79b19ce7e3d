import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Runnable
{
   static Sprite font;
   public static Sprite[] sprites;
   private static Image backgroundImage;
   private static Image iconImage;
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   public static boolean ready;
   static int frameCounter2;
   static int animTimer;
   static int auxCounter;
   static int auxIndex = 0;
   
   /**
    * Colour pairs, one pair per drawSpinner meter.
    */
   public static final int[] colorPalette = {-16711936, -16733696, -16261377, -16759862};
   public static int[] LEVEL_TILES = {73, 120, 120, 73, 167, 120, 120, 167, 
       73, 120, 74, 120, 120, 74, 166, 120, 
       120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
   /**
    * Four (x,y) slot centres for drawSpinner; 240 - 64 mirrors 64 across the 240-pixel width.
    */
   public static int[] LEVEL_SHIFT
   = {64, 120, 120, 64, (240 - 64), 120, 120, (240 - 64)};
   public static boolean started = false;
   public static int titleY = -41;
   public static int cursorIndex;
   public static int stepCount = 5;
   public static int idleFrames = 60;
   public static int timeLimit = 60;
   public static int remainingTime = 0;
   public static int baseSpeed = 60;
   public static int baseDelay = 60;
   public static int attempts = 0;
   private static int introTicks;
   private static boolean upgradeApplied;
   private static int introOffset = 0;      // step counter, later the shake amplitude
   private static int introPhase = 0;       // 0=initial, 1=slide in, 2=shake, 3=final
   private static int introSpeed = 5;       // distance the sprites have travelled
   public static int state;
   public static int animationStep;
   public static final int[] TIME_LIMITS = {53 * 12, 35 * 12, 55 * 12, 40 * 12};
   public static int frameCounter;
   public static long frameStartMs;
   public static long elapsedTime;
   public static boolean dirty;
   static int fillColor;
   static int effectStep = -1;
   static int centerX;
   static int centerY;
   public static int ringX;
   public static int ringY;
   public static int transitionTimer;
   static final int[] paletteA;
   static final int[] colorTable;
   public static int fadeSpeed;
   public static int transitionPhase;
   static final int[] fontWidths;
   public static int cameraX;
   public static int cameraY;
   public static int dirtyBottom;
   public static int actorCount;
   public static int levelCount;
   public static int activeTab;
   private static boolean pageSelect;
   public static int currentStage;
   public static int levelIndex;
   public static boolean bossPresent;
   private static int menuFrame;
   public static int hitCount;
   public static int bannerY;
   public static boolean inLevel;
   public static String messageText;
   public static String dialogTitle;
   public static int bannerTextY;
   public static int dialogX;
   public static int dialogY;
   public static int bannerHeight;
   public static int dialogType;
   public static int dialogStyle;
   public static int dialogStep;
   public static int scrollRemaining;
   public static int selectedIndex;
   public static int[] gameMode;
   public static Actor player;
   public static short[][] tileMap;
   private static boolean continueFlag;
   private static String[][] strings;
   private static int continueMode;
   public static int confirmState;
   public static boolean cancelActive;
   public static int cancelIndex;
   public static int cancelTimer;
   public static boolean canPause;
   static byte[] saveData;
   public static int lastScore;
   public static int statusCode;
   public static int bgmTrack;
   public static int pendingSound;
   public static final int[] jumpTable;
   public static int columnIndex;
   private static int scrollLimit;
   private static Player[] players;
   private static int currentPlayer;
   private static int pausedPlayer;
   private static int pendingTicks;

   private static void drawSpinner(int meter)
   {
      beginFrame();
      directGraphics.setARGBColor(0xDD000000);
      setClipArea(9, 30, (240 - 9) - 9, (320 - 30) - 38);
      fillRectOrPolygon(9, 30, (240 - 9) - 9, (320 - 30) - 38);
      sprites[33].drawFrame(graphics, 27, 119, 166, 0, 0, 0);
      setColor(15692292);
      drawLine(10, 50, 10, 320 - 58);
      drawLine((240 - 11), 31, (240 - 11), 320 - 58);
      // Meter 0 shows remainingTime pieces and meter 1 shows attempts; once the upgrade is
      // applied, all four slots show full.
      int pieces = (meter == 0) ? remainingTime : attempts;
      if(upgradeApplied)
         pieces = 4;
      ++introTicks;
      // Applies the reward once, when introTicks reaches 5.
      if(!upgradeApplied && introTicks == 5)
         if(meter == 0)
         {
            // Four pieces trade in for a 10-point rise of the cap, limited to 120, and a full
            // refill. Fewer pieces only refill 10 points, up to the cap.
            if(pieces == 4)
            {
               remainingTime = 0;
               timeLimit += 120 / 12;
               if(timeLimit > 120)
               {
                  timeLimit = 120;
                  if(levelIndex == 11)
                     checkProgress();
               }
               idleFrames = timeLimit;
               upgradeApplied = true;
            }
            else
            {
               idleFrames += 120 / 12;
               if(idleFrames > timeLimit)
                  idleFrames = timeLimit;
            }
         }
         else if(meter == 1)
            if(pieces == 4)
            {
               attempts = 0;
               baseDelay += 120 / 12;
               if(baseDelay > 120)
                  baseDelay = 120;
               baseSpeed = baseDelay;
               upgradeApplied = true;
            }
            else
            {
               // For meter 1, the partial refill needs Actor.bonus10.
               if(Actor.bonus10)
                  baseSpeed += 120 / 12;
               if(baseSpeed > baseDelay)
                  baseSpeed = baseDelay;
            }
      for(int ring = -1; ring <= 1; ++ring)
      {
         // The middle ring takes the first colour of the meter's pair; the outer and inner rings
         // take the second.
         directGraphics.setARGBColor(colorPalette[(ring == 0 ? 0 : 1) + meter * 2]);
         drawArc(55 + ring, 55 + ring, (65 - ring) * 2, (65 - ring) * 2, 0, 360);
         drawRect(74 + ring, 74 + ring, (46 - ring) * 2, (46 - ring) * 2);
         drawArc(74 + ring, 74 + ring, (46 - ring) * 2, (46 - ring) * 2, 0, 360);
         for(int slot = 0; slot < 4; ++slot)
         {
            // Each ring uses a 10-value block of LEVEL_TILES holding five points, and slot draws
            // the segment from point slot to point slot+1. Block 0 traces the diamond
            // (73,120),(120,73),(167,120),(120,167),(73,120).
            drawLine(GameCanvas.LEVEL_TILES[slot * 2 + (ring + 1) * 10],GameCanvas.LEVEL_TILES[slot * 2 + 1 + (ring + 1) * 10],GameCanvas.LEVEL_TILES[slot * 2 + 2 + (ring + 1) * 10],GameCanvas.LEVEL_TILES[slot * 2 + 3 + (ring + 1) * 10]);
            sprites[33].drawFrame(graphics, 54, LEVEL_SHIFT[slot * 2], LEVEL_SHIFT[slot * 2 + 1], 0, 0, 0);
            if(slot < pieces)
            {
               sprites[31].currentFrame = 0;
               sprites[31].drawAnimationFrame(graphics, meter == 0 ? 1 : 3, 0, LEVEL_SHIFT[slot * 2], LEVEL_SHIFT[slot * 2 + 1], 0, 0, 0);
            }
         }
      }
      font.currentFrame = 5;
      String label;
      String text;
      if(pieces < 4)
      {
         label = getString(0, 60 + meter);
         // 52 is '4', so the digit shown is 4 minus pieces; one piece gives '3'.
         label = label.replace('#', (char)(52 - pieces));
         text = label;
      }
      else
         text = getString(0, 62 + meter);
      font.drawText(graphics, text, 240 / 2, 195, 17, 200, 0, -1);
      if(introTicks > 10)
      {
         // Blinks the prompt five frames on, five off.
         if(frameCounter % 10 < 5)
            font.drawText(graphics, getString(0, 10), 240 / 2, 320 - 58, 17, 230, 0, -1);
        if(anyKeyPressed())
        {
       // Sets state directly, so setScreen's per-screen setup and clearKeys do not run.
       state=8;     
       upgradeApplied = false;
       canPause = true;
        }
      }
   }
    protected final void hideNotify() {
        // 400 is Player.STARTED, so only a track that was actually playing is remembered for
        // resumption.
        if (currentPlayer >= 0 && players != null && players[currentPlayer].getState() == 400) {
            pausedPlayer = currentPlayer;
        }
        stopAllPlayers();
        dirty = true;
    }
 
    protected final void showNotify() {
        dirty = false;
        if (state != 0 && state != 1 && state != 9 && state != 15) {
            frameCounter = 0;
        }
        // Returning to state 8 outside a level with no runnable script opens screen 14 instead of
        // resuming play.
        if (state == 8 && !inLevel && !hasRunnableScript()) {
            confirmState = 0;
            setScreen(14);
        }
        if (pausedPlayer >= 0 && state != 14) {
            // Delays resumption by three run-loop frames; on screen 14 the music stays off.
            pendingTicks = 3;
        }
        clearKeys();
    }
   
   /**
    * Intro animation in four phases kept in introPhase; only phase 3 accepts the key that
    * continues.
    */
   private static void updateIntroScreen() {
	    // Clear background
	    beginFrame();

	    // Draw background overlay
	    drawPanel(0, 0, 240, 320);

	    // Draw footer text
	    drawMessage("", getString(0, 17));

	    // Set clip
	    setClipArea(0, 5, 240, 285);

	    if (introPhase == 0) {
	        // Initialize first movement
	        introPhase = 1;
	    } else if (introPhase == 2) {
	        // Shake the sprites around the center until the amplitude runs out
	        if (introOffset == 0) introPhase = 3; // final phase

	        // Amplitude shrinks by one every two frames with alternating sign: 15 gives +7, 14
	        // gives -7, 13 gives +6, down to 0.
	        int swing = (introOffset / 2) * ((introOffset % 2 == 0) ? -1 : 1);
	        sprites[37].drawFrame(graphics, 5, 240 / 2, 160 + swing, 0, 0, 0);
	        sprites[37].drawFrame(graphics, 6, 240 / 2, 160 + swing, 0, 0, 0);
	        introOffset--;

	    } else if (introPhase == 1) {
	        // Slide the sprites in from the top and bottom edges
	        sprites[37].drawFrame(graphics, 5, 240 / 2, 0 + introSpeed, 0, 0, 0);
	        sprites[37].drawFrame(graphics, 6, 240 / 2, 320 - introSpeed, 0, 0, 0);

	        introOffset++;

	        if (0 + introSpeed >= 320 / 2) {
	            // Switch to the shake phase
	            introOffset = 0x0F;
	            introPhase = 2;
	        } else {
	            // Speed grows by 5 times the step count, so travel is 5, 10, 20, 35, 55, 80, 110,
	            // 145, 185. The last frame overshoots the centre at 160 before the shake begins.
	            introSpeed += introOffset * 5;
	        }

	    } else {
	        // Final present state (sprites at center)
	        sprites[37].drawFrame(graphics, 5, 240 / 2, 320 / 2, 0, 0, 0);
	        sprites[37].drawFrame(graphics, 6, 240 / 2, 320 / 2, 0, 0, 0);
	    }

	    // Check for key press
	    if (isKeyPressed(327712) && introPhase == 3) {
	        // Reset everything and continue
	        introOffset = 0;
	        introPhase = 0;
	        introSpeed = 5;
	        bannerY = 0;
	        hitCount = 0;

	        // When checkProgress is true, page-select screen 31 opens instead of starting the
	        // game.
	        if (checkProgress()) {
	            setScreen(31);
	            pageSelect = true;
	        } else {
	            startGame(true);
	        }
	    }
	}
   
   private static void updateStageProgress(boolean success)
   {
      // Success moves to the next stage.
      columnIndex = GameCanvas.currentStage + (success ? 1 : 0);
      // Reaching 11 wraps to 0 and restarts pendingSound at 11. Otherwise pendingSound moves
      // forward until the jumpTable entry after it exceeds columnIndex, so the table must hold
      // such a value past the current position.
      if(GameCanvas.currentStage + (success ? 1 : 0) == 11)
      {
         columnIndex = 0;
         pendingSound = 11;
      }
      else
         while(jumpTable[pendingSound - 11 + 1] <= columnIndex)
            ++pendingSound;
   }
   
   public static void setScreen(int screen)
   {
      if(screen == 9)
      {
         stopAllPlayers();
         menuFrame = currentStage == 0 ? 0 : randomRange(0, 7);
         pendingTicks = 0;
      }
      else if(screen == 12)
      {
         stopAllPlayers();
         playTrackOnce(0x5);
      }
      else if(screen == 15)
      {
         stopAllPlayers();
         playTrackOnce(0x06);
         bannerY = 0;
         hitCount = 160;
      }
      else if(screen == 8 && GameCanvas.state == 9)
      {
         pendingTicks = 0;
         // && binds tighter than ||, so music restarts unless the stage is 0, 4, 9 or 16, and
         // always when continueFlag is set.
         if(currentStage != 0x04 && currentStage != 0x09 && currentStage != 0x00 && currentStage != 0x10 || continueFlag)
            restartMusic();
         continueFlag = false;
      }
      if(screen == 20)
      {
         GameCanvas.columnIndex = 0;
         GameCanvas.lastScore = 0;
         scrollLimit = 240;
         GameCanvas.pendingSound = 12;
         transitionTimer = 6;
      }
      if(screen == 19 || screen == 20)
      {
         continueMode = 0;
         statusCode = 2;
         bgmTrack = 0;
         transitionTimer = 6;
         createBuffer();
      }
      if(screen == 6)
      {
         scrollLimit = 266;
         String aboutText = getString(0, 28);
         stopAllPlayers();
         playTrackOnce(0x07);
         String version;
         // Falls back to "0.0.0" when the descriptor has no MIDlet-Version.
         if((version = ((MIDlet)GloftSOFD.instance).getAppProperty("MIDlet-Version")) == null)
            version = "0.0.0";
         int placeholder;
         if((placeholder = aboutText.indexOf("X.X.X")) != -1)
            strings[0][28] = new StringBuffer().append(aboutText.substring(0, placeholder)).append(" ").append(version).append(aboutText.substring(placeholder + 5)).toString();
         GameCanvas.statusCode = 0;
      }
      if(screen == 2)
      {
         GameCanvas.confirmState = 0;
         // A non-zero short at offset 0x10 of saveData selects the continue entry.
         if(readShort(GameCanvas.saveData, 0x10) == 0)
            GameCanvas.continueMode = 0;
         else
         {
            GameCanvas.continueMode = 2;
            GameCanvas.confirmState = 1;
         }
         // Music keeps playing when coming from the listed states.
         switch(GameCanvas.state)
         {
         case 2:
         case 3:
         case 5:
         case 7:
         case 0x12:
         case 0x13:
         case 0x14:
         case 0x1E:
            break;
         default:
            stopAllPlayers();
            break;
         }
         playTrackOnce(0x00);
      }
      // The icon is loaded only on entering screen 2 and released on leaving it; a load failure
      // leaves it null.
      if(GameCanvas.state == 2 && screen != 2)
         iconImage = null;
      else if(screen == 2 && GameCanvas.state != 2)
         try
         {
            if(iconImage == null)
               iconImage = Image.createImage("/new.png");
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
      if(screen == 14)
         continueMode = 1;
      if(screen == 14 || screen == 7)
         stopAllPlayers();
      if(screen == 9)
         backgroundImage = null;
      // Cleared on every call and set only for the listed screens.
      bossPresent = false;
      if(screen == 13 || screen == 12 || screen == 14 || screen == 31 || screen == 15 || screen == 32)
         bossPresent = true;
      if(screen == 8 && (GameCanvas.state == 14 || GameCanvas.state == 12))
      {
         player.clearState();
         if(GameCanvas.currentStage != 9 || !Actor.overlaps(player.bounds, TIME_LIMITS))
            restartMusic();
      }
      if(screen == 31)
         activeTab = Actor.activeCount2;
      frameCounter = 0;
      // The checks above read the old state, which is kept in animationStep before being replaced.
      GameCanvas.animationStep = GameCanvas.state;
      GameCanvas.state = screen;
      clearKeys();
   }

   
   public final void run()
   {
      // Runs until state 11, then destroys the MIDlet.
      while(GameCanvas.state != 11)
      {
         elapsedTime = System.currentTimeMillis();
         if(!dirty)
         {
            // Resumption is held back on screens 14 and 9, on 8 outside a level, and on 5 when it
            // was entered from 14.
            if((GameCanvas.state != 14 && GameCanvas.state != 8 && GameCanvas.state != 9 || GameCanvas.state == 8 && inLevel) && (GameCanvas.state != 5 || GameCanvas.animationStep != 14) && pendingTicks > 0)
            {
               // Counts pendingTicks down once per frame. The track resumes on the frame it hits
               // zero, and the extra decrement in the loop test leaves it at -1 so it never fires
               // again. Starting from 3, playback restarts on the third eligible frame.
               while(--pendingTicks == 0)
                  playTrack(pausedPlayer, -1);
            }
            ready = false;
            ((Canvas) this).repaint();
            // Waits in 10 ms steps until ready is true again after the repaint request.
            while(!ready)
               try
               {
                  Thread.sleep(10L);
               }
               catch(Exception ignored)
               {
               }
         }
         // If the clock stepped backwards during the frame, this clamps the start so frameStartMs
         // becomes zero instead of negative.
         elapsedTime = Math.min(elapsedTime, System.currentTimeMillis());
         frameStartMs = System.currentTimeMillis() - elapsedTime;
         boolean fastMode = hasRunnableScript();
         try
         {
            // Paces frames to 66 ms while a script can run and to 83 ms otherwise, minus the time
            // already spent. A 30 ms frame then sleeps 53 ms, and at least 1 ms is always slept.
            Thread.sleep(Math.max(1L, (fastMode ? 66 : 83) - frameStartMs));
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
      }
      GloftSOFD.instance.destroyApp(true);
   }

   public static void resumeRendering() {
        if (dirty) {
            dirty = false;
        }
    }

   public static void pauseRendering() {
        dirty = true;
    }

   private static void setClipRegion(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
   public static void setClipArea(int x, int y, int width, int height) {
	    graphics.setClip(x, y, width, height);
	}

   private static void setColor(int argb) {
        graphics.setColor(argb);
    }

   // A fill color with alpha is drawn as a translucent polygon and used only once
   public static void fillRectOrPolygon(int x, int y, int width, int height) {
        int alpha;
        // A non-zero alpha byte selects a translucent polygon fill. fillColor is then cleared, so
        // every translucent fill must set fillColor again, as drawTransition does before each
        // call.
        if ((alpha = fillColor >>> 24) > 0) {
            directGraphics.fillPolygon(
                    new int[]{x, x + width, x + width, x}, 0,
                    new int[]{y, y, y + height, y + height}, 0,
                    4,
                    fillColor);
            fillColor &= 0;
            return;
        }
        // Opaque path: fills with the current Graphics color.
        graphics.fillRect(x, y, width, height);
    }

   private static void fillRectPolygon(int x, int y, int width, int height) {
        int alpha;
        // Unlike fillRectOrPolygon, nothing is drawn when alpha is zero.
        if ((alpha = fillColor >>> 24) > 0) {
            directGraphics.fillPolygon(
                    new int[]{x, x + width, x + width, x}, 0,
                    new int[]{y, y, y + height, y + height}, 0,
                    4,
                    fillColor);
            fillColor &= 0;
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
   
   private static void updateSelection()
   {
      if(messageText != null)
      {
         drawSlideIn(0);
         effectStep++;
         // In bonus mode 2, only this key closes the message and moves to screen 31.
         if(Actor.bonusMode == 2 && isKeyPressed(0x20000))
         {
            Actor.bonusMode = 0;
            messageText = null;
            endScreen();
            setScreen(31);
            return;
         }
      }
      else
      {
         endScreen();
         // Mode 1 queues message 57 and switches to mode 2, so this branch does not queue it
         // again.
         if(Actor.bonusMode == 1)
         {
            Actor.showMessage(0, 57, true);
            Actor.bonusMode = 2;
         }
      }
   }
   /**
    * Bar effect at centerX/centerY relative to the camera, driven by effectStep; extraStep
    * lengthens the middle phases.
    */
   private static void drawTransition(int colorIndex, boolean completed, int extraStep)
   {
      int screenX = centerX - cameraX + 0;
      int screenY = centerY - cameraY + 0;
      // Inside a level and not completed, effectStep is frozen, so the effect holds its current
      // frame.
      if(completed || !inLevel)
         effectStep++;
      if(effectStep <= 5)
      {
         // This is 8.8 fixed point. With screenY 200, stepHeight is 10240, the bars are 120 pixels
         // high at effectStep 3 and reach screenY at step 5.
         int stepHeight = ((screenY << 8) / 5);
         int height = (stepHeight * effectStep) >> 8;
         directGraphics.setARGBColor(paletteA[colorIndex]);
         fillColor = paletteA[colorIndex];
         fillRectOrPolygon(screenX - 15, screenY - height, 30, height);
         directGraphics.setARGBColor(colorTable[colorIndex]);
         fillColor = colorTable[colorIndex];
         fillRectOrPolygon((screenX - 15) - 16, screenY - height, 16, height);
         fillColor = colorTable[colorIndex];
         fillRectOrPolygon(screenX + 15, screenY - height, 16, height);
      }
      else if(effectStep <= 19 + extraStep)
      {
         int step = effectStep - 5 - extraStep - 1;
         int pulse;
         // Folds step into a triangle wave 0,1,2,3,3,2,1,0 so the bars pulse.
         if((pulse = step % 8) > 3)
            pulse = 7 - pulse;
         // 3840 is 15<<8 and 2048 is 8<<8, so inset is 15*pulse/14 and shrink is 8*pulse/14; pulse
         // 3 gives inset 3 and shrink 1.
         int inset = (3840 * pulse / 14) >> 8;
         int shrink = (2048 * pulse / 14) >> 8;
         directGraphics.setARGBColor(paletteA[colorIndex]);
         fillColor = paletteA[colorIndex];
         fillRectOrPolygon((screenX - 15) + inset, 0, (15 - inset) * 2, screenY);
         directGraphics.setARGBColor(colorTable[colorIndex]);
         fillColor = colorTable[colorIndex];
         fillRectOrPolygon(((screenX - 15) - (8 - shrink) * 2) + inset, 0, (8 - shrink) * 2, screenY);
         fillColor = colorTable[colorIndex];
         fillRectOrPolygon((screenX + 15) - inset, 0, (8 - shrink) * 2, screenY);
      }
      else if(effectStep <= 33 + extraStep * 2)
      {
         int step = effectStep - 19 - 1 - extraStep * 2;
         // Same scaling on a rising step: at step 14 the inset reaches 15 and the centre bar
         // closes to zero width.
         int inset = (3840 * step / 14) >> 8;
         int shrink = (2048 * step / 14) >> 8;
         directGraphics.setARGBColor(paletteA[colorIndex]);
         fillColor = paletteA[colorIndex];
         fillRectOrPolygon((screenX - 15) + inset, 0, (15 - inset) * 2, screenY);
         directGraphics.setARGBColor(colorTable[colorIndex]);
         fillColor = colorTable[colorIndex];
         fillRectOrPolygon(((screenX - 15) - (8 - shrink) * 2) + inset, 0, (8 - shrink) * 2, screenY);
         fillColor = colorTable[colorIndex];
         fillRectOrPolygon((screenX + 15) - inset, 0, (8 - shrink) * 2, screenY);
      }
      else if(effectStep <= 38 + extraStep * 2)
      {
         int step;
         // The 2-pixel line loses one fifth of screenY per step from its lower end.
         int cut = ((step = effectStep - 33 - extraStep * 2) * ((screenY << 8) / 5)) >> 8;
         directGraphics.setARGBColor(paletteA[colorIndex]);
         fillColor = paletteA[colorIndex];
         fillRectOrPolygon(screenX - 1, 0, 2, screenY - cut);
      }
      else
      {
    	 // Runs on every call once the effect has finished. When completed, it leaves via screen
    	 // 14 if a message is pending, otherwise via endScreen.
    	 restartMusic();
         if(completed)
         {
            if(messageText != null)
            {
               inLevel = false;
               player.flags &= ~0x1000;
               setScreen2(14);
               return;
            }
            endScreen();
            return;
         }
         cancelActive = false;
         cancelIndex = -1;
         cancelTimer = 0;
      }
   }
   
   private static void drawPrompt(int x, int y, int width, int height)
   {
      directGraphics.setARGBColor(-16777216);
      fillRectOrPolygon(x, y, width, height);
      setColor(15700800);
      drawRect(x + 1, y, width - 3, height);
      setColor(9781250);
      drawLine(x, y + 1, x + width - 1, y + 1);
      setColor(4196354);
      drawLine(x, y + 3, x + width - 1, y + 3);
   }
   
   private static void drawSlideIn(int extraStep)
   {
      int step;
      // Grows the box from the centre (120,160). At step 8 it is 240 by 24 at the top-left, then
      // the full 55-pixel panel replaces it.
      if((step = effectStep - extraStep) <= 8)
         drawPrompt(120 - 15 * step, 160 - 20 * step, 15 * step * 2, 3 * step);
      else
      {
         drawPrompt(0, 0, 240, 55);
         sprites[33].drawFrame(graphics, 25, 0, 0, 0, 0, 0);
         sprites[33].drawFrame(graphics, 25, 240, 0, 1, 0, 0);
         sprites[33].drawFrame(graphics, 26, 39, 0, 0, 0, 0);
         sprites[33].drawFrame(graphics, 26, 201, 0, 1, 0, 0);
         font.currentFrame = 5;
         font.drawText(graphics, messageText, 15, 7, 20, 213, dialogStep, 3);
         sprites[33].drawFrame(graphics, 6, frameCounter % 6 >> 1, 230 + 2, 47, 0, 0, 0);
         // Each press scrolls three lines. When three or fewer remain it dismisses, except in
         // bonus mode 2, where updateSelection handles closing.
         if(isKeyPressed(327712) || isKeyPressed(33024))
            if(scrollRemaining > 3)
            {
               scrollRemaining -= 3;
               dialogStep += 3;
            }
            else if(Actor.bonusMode != 2)
            {
               messageText = null;
               clearKeys();
            }
      }
      if(Actor.bonusMode != 2)
         drawMessage("", getString(0, 17));
   }
   
   private static void drawPromptPanel() {
        int step = fadeSpeed;
        setClipRegion(0, 0, 240, 320);
        // Grows over steps 0 to 4 towards the top; at step 4 the box is 192 wide.
        if (step <= 4) {
            int boxX = dialogX - 24 * step;
            int boxY = dialogY - ((dialogY - 25) / 5) * step;
            int boxW = 24 * step * 2;
            int boxH = 11 * step;
            drawPrompt(boxX, boxY, boxW, boxH);
        } else {
            boolean showIcon = dialogType != -1 && dialogType <= 2;
            int textX;
            drawPrompt(0, 0, 240, 55);
            sprites[33].drawFrame(graphics, 26, 0, 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 25, 240, 3, 1, 0, 0);
            sprites[33].drawFrame(graphics, 26, 240, 0, 1, 0, 0);
            if (dialogStyle == 0) {
                if (showIcon) {
                    sprites[42].drawAnimationFrame(graphics, dialogType, 3, 4, 0, 0, 0);
                }
                textX = showIcon ? 50 : 5;
                font.drawString(graphics, dialogTitle, textX, 7, 20);
                font.currentFrame = 5;
                font.drawText(graphics, messageText, textX, 23, 20, showIcon ? 240 - 65 : 240 - 27, dialogStep, 2);
            } else {
                if (showIcon) {
                    sprites[42].drawAnimationFrame(graphics, dialogType, 240 - 3, 4, 1, 0, 0);
                }
                font.drawString(graphics, dialogTitle, 5, 7, 20);
                font.currentFrame = 5;
                font.drawText(graphics, messageText, 5, 23, 20, showIcon ? 240 - 65 : 240 - 27, dialogStep, 2);
            }
            sprites[33].drawFrame(graphics, 6, frameCounter % 6 >> 1, dialogStyle == 0 ? 320 - 90 : 240 - 50, 47, 0, 0, 0);
        }
        fadeSpeed++;

        // On screen 14, keys do not advance or close the panel here.
        if (state != 14 && (isKeyPressed(327712) || isKeyPressed(33024))) {
            if (scrollRemaining > 2) {
                scrollRemaining -= 2;
                dialogStep += 2;
                return;
            }
            messageText = null;
            endScreen();
            clearKeys();
        }
    }
   
   public static void drawBanner()
   {
      int top;
      // Anchored to the bottom with a 2-pixel margin.
      drawPrompt(0, top = 320 - bannerHeight - 2, 240, bannerHeight);
      sprites[33].drawFrame(graphics, 25, 0, top, 0, 0, 0);
      sprites[33].drawFrame(graphics, 25, 240, top, 1, 0, 0);
      sprites[33].drawFrame(graphics, 26, 39, top, 0, 0, 0);
      sprites[33].drawFrame(graphics, 26, 201, top, 1, 0, 0);
      font.currentFrame = 5;
      font.drawText(graphics, messageText, 120, bannerTextY, 3, 230, 0, -1);
   }
   
   private static void drawFadeIn()
   {
      int alpha = 0;
      if(transitionPhase <= 4)
      {
         // Multiplication binds before the shift, so the alpha over black is 0x3C per phase: 0 at
         // phase 0, so nothing is drawn, up to 0xF0 at phase 4.
         int color = ~0xffffff & 0x3C0000 * transitionPhase << 8;
         directGraphics.setARGBColor(color);
         fillColor = color;
         fillRectPolygon(0, 0, 240, 320);
      }
      else if(transitionPhase <= 40)
      {
         directGraphics.setARGBColor(0xDD000000);
         fillColor = 0xDD000000;
         fillRectOrPolygon(0, 0, 240, 320);
         // Text alpha rises by 30 per phase over phases 5 to 12 (30 to 240) and falls from 226 to
         // 16 over phases 33 to 40. In between, the text is drawn without alpha.
         if(transitionPhase <= 12)
            alpha = 0x1E0000 * (transitionPhase - 4) >> 16;
         else if(transitionPhase > 32)
            alpha = 256 - ((0x1E0000 * (transitionPhase - 32)) >> 16);
         if(transitionPhase <= 12 || transitionPhase > 32)
         {
            font.alphaFlag = true;
            font.tintColor = alpha;
         }
         font.currentFrame = 5;
         font.drawText(graphics, strings[12][15], 120, 120, 17, 175, 0, -1);
         font.alphaFlag = false;
      }
      else
      {
         directGraphics.setARGBColor(0xDD000000);
         fillColor = 0xDD000000;
         fillRectOrPolygon(0, 0, 240, 320);
         unloadAll();
         setScreen(6);
         bannerY = 160;
         hitCount = 0;
      }
      transitionPhase++;
   }
   
   private static void drawFadeOut()
   {
      // Alpha over white is 12 per phase, 228 at phase 19; at 20 the game starts.
      int color = 0xffffff | 3072 * transitionPhase << 16;
      directGraphics.setARGBColor(color);
      fillColor = color;
      fillRectPolygon(0, 0, 240, 320);
      if(++transitionPhase == 20)
      {
         endScreen();
         startGame(false);
         cancelActive = false;
         cancelIndex = -1;
         cancelTimer = 0;
      }
   }
   
   static void drawRing(int layers, int x, int y, int width, int height)
   {
      for(int layer = 0; layer < layers; ++layer)
      {
         // Each layer is 1 pixel further out, and the colour changes every two layers, so
         // fontWidths needs (layers + 1) / 2 entries.
         directGraphics.setARGBColor(fontWidths[layer >> 1]);
         drawArc(x - layer, y - layer, width + 2 * layer, height + 2 * layer, 0, 360);
      }
   }

   private static void updateLoadingRing()
   {
      if(transitionTimer < 240)
      {
         // Advances 30 per call; below 120 nothing is drawn.
         transitionTimer += 30;
         int color = (60928 - 54 * transitionTimer) << 16 & ~0xffffff;
         directGraphics.setARGBColor(color);
         if(transitionTimer < 120)
            return;
         player.updateFrame();
         // Radius is a third of the timer, 40 at 120 and 80 at 240. Each of the 20 spokes is a
         // 2-degree arc, starting at 9 degrees and spaced 18 apart.
         int radius = transitionTimer / 3;
         for(int spoke = 0; spoke < 20; spoke++)
         {
            int size = radius + randomRange(0, radius >> 2);
            directGraphics.setARGBColor(-9150);
            fillArc(ringX - size, ringY - size, size * 2, size * 2, 360 * spoke / 20 + 9, 2);
         }
         return;
      }
      // Once the timer reaches 240, every call puts the player into idle.
      player.enterIdle();
   }
}
