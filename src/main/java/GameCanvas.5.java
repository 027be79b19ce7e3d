import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {
   static SpriteSheet textRenderer;
   public static SpriteSheet[] spriteSets;
   private static Image backgroundImage;
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   public static boolean fullScreen;
   static int scratchA;
   static int scratchB;
   static int scratchC;
   static int pendingCount = 0;
   public static final int[] palette = new int[]
    {
    -16711936,
    -16733696,
    -16261377,
    -16759862
    };
   public static int[] LEVEL_TILES = new int[]
    {
    73,
    120,
    120,
    73,
    167,
    120,
    120,
    167,
    73,
    120,
    74,
    120,
    120,
    74,
    166,
    120,
    120,
    166,
    74,
    120,
    75,
    120,
    120,
    75,
    165,
    120,
    120,
    165,
    75,
    120
    };
   public static int[] BUTTON_LOAD = new int[]
    {
    64,
    120,
    120,
    64,
    176,
    120,
    120,
    176
    };
   public static boolean started = false;
   public static int gridOffset = -41;
   public static int gridOrigin;
   public static int menuSpacing = 5;
   public static int holdTicksA = 60;
   public static int holdTicksB = 60;
   public static int baseTicks = 0;
   public static int holdTicksC = 60;
   public static int holdTicksD = 60;
   public static int scrollOffset = 0;
   public static int scrollLimit = 0;
   public static long elapsedTicks = 0L;
   private static int actionStep;
   private static int lastActionType;
   private static boolean actionFinished;
   public static int gameState;
   public static final int[] TIME_LIMITS = new int[]
    {
    636,
    420,
    660,
    480
    };
   public static int frameCounter;
   public static long lastFrameTime;
   public static boolean loaded = false;
   static int overlayColor;
   static int effectStep = -1;
   static int inputDelay;
   public static int targetY;
   public static int hudY;
   public static int transitionTimer;
   static final int[] shapeTable;
   static final int[] maskTable;
   public static int fadeSpeed;
   public static int fadeLevel;
   static final int[] stepTable;
   public static int cameraX;
   public static int cameraY;
   public static int lastCameraX;
   public static int cameraMode;
   public static int ageTicks;
   public static boolean freezeCamera;
   public static boolean hitLeft;
   public static boolean ghost;
   public static boolean busy;
   public static boolean oldPaused;
   public static boolean actorsDirty;
   public static int extraState;
   public static boolean blinking;
   public static int pendingLevel;
   public static int focusTimer;
   public static final int[] easeTable;
   public static Actor current;
   public static Actor partnerActor;
   public static int fadeTimer;
   public static int endDelay;
   public static int cameraX2;
   static int[] particleBuffer;
   static int particleCount;
   private static boolean alternateMenu;
   public static int menuState;
   public static int[] menuValues;
   public static int menuCursor;
   public static final int[] menuOffsets;
   public static boolean menuVisible;
   static final int[] stageTypes;
   public static int currentStage;
   public static int levelIndex;
   public static boolean hardMode;
   public static boolean bossPresent;
   public static int[] spawnSlotsA;
   public static int[] spawnSlotsB;
   public static int focusLayer;
   public static final int[] gradientColors;
   private static int menuFrame;
   public static boolean loadDone;
   private static boolean hasSaveData;
   public static int hitCount;
   public static int bannerY;
   public static int bannerDelay;
   public static boolean bossFlag;
   public static boolean inLevel;
   public static int pauseCounter;
   public static String messageText;
   public static int txtOffsetY;
   public static int dialogX;
   public static int phase;
   public static Actor pendingActor;
   public static int[] layerFlags;
   public static int[] actorBounds;
   public static int actorCount;
   public static int[] gameMode;
   public static final int[] colorsA;
   public static final int[] colorsB;
   public static final int[] BAR_COLOR_LOW;
   private static int[] jitterTable;
   static byte[] resourceBytes;
   public static Actor player;
   public static Actor bossActor;
   public static Actor firstEscort;
   public static Actor secondEscort;
   public static Actor cameraTarget;
   public static Actor[] actors;
   public static int actorCount2;
   public static Actor[] activeActors;
   public static int activeCount;
   public static Actor[] updateList;
   public static int updateCount;
   public static short[][] tileMap;
   private static boolean initialized;
   public static boolean exitRequested2;
   private static boolean continueFlag;
   public static int canvasWidth;
   public static int canvasHeight;
   public static int mapCols;
   public static int altLayerRows;
   public static int mapH;
   public static int mapScale;
   public static int confirmState;
   private static byte[][] menuLabels;
   public static boolean exitRequested;
   public static boolean flushQueue;
   public static boolean menuEnabled;
   public static boolean cancelFlag;
   public static int cancelIndex;
   public static int cancelTimer;
   public static int menuCount;
   public static boolean canPause;
   static byte[] saveData;
   public static boolean musicFlag;
   public static int pendingFlags;
   static boolean blinkEnabled;
   public static int arcHeightV;
   public static int arcPhaseV;
   public static int[] arcColors;
   public static int bgmTrack;
   private static boolean blinkToggle;
   public static int pendingSound;
   public static final byte[] cursorOffsets;
   public static final byte[][] hitTable;
   public static boolean audioReady;
   public static Image[] images;

   /**
    * The player always updates first. Everything else is skipped while the player is in state 0
    * with action 11.
    */
   private static void updateActors() 
   {
      player.update();
      if(player.state != 0 || player.action != 11)
      {
         if(Actor.activeActor != null && Actor.activeActor.kind == 33 && player.riding)
         {
            Actor.activeActor.velY = 0;
         }
 
         int var1;
         Actor var2;
         // The cleanup pass runs only on frames where actorsDirty is set, and the flag is cleared
         // once the pass finishes.
         if(actorsDirty)
         {
            for(var1 = 0; var1 < actorCount2; ++var1)
            {
               if((var2 = actors[var1]) != null)
               {
                  if(var2.kind == 74)
                  {
                     if(var2.armLeft == null && var2.linkId != -1)
                     {
                        var2.armLeft = findActorById(var2.linkId);
                     }

                     if(var2.armLeft != null)
                     {
                        if(var2.armLeft == current)
                        {
                           // -33 is ~32, -17 is ~16 and -1025 is ~1024. These lines set one bit
                           // and clear the other, so bits 16 and 32 are never both set by this
                           // code.
                           var2.flags |= 16;
                           var2.flags &= -33;
                           var2.setFrame(0);
                        }
                        else
                        {
                           var2.flags &= -17;
                           var2.flags |= 32;
                        }
                     }
                  }

                  if(var2.isBlocking())
                  {
                     if(current != null && Actor.overlaps(var2.bounds, current.bounds))
                     {
                        var2.flags &= -1025;
                        if(var2.kind == 5)
                        {
                           var2.returnToIdle();
                        }
                     }
                     else if(partnerActor != null && Actor.overlaps(var2.bounds, partnerActor.bounds))
                     {
                        var2.setActive(false);
                     }

                     // This re-reads the slot instead of using var2, so a slot emptied by the
                     // calls above is not touched.
                     if(actors[var1] != null)
                     {
                        actors[var1].resetTarget(null);
                     }
                  }
                  else if(var2.isHostile())
                  {
                     if((actors[var1].kind != 11 || actors[var1].getFlagNibble() != 1) && var2.state != 0)
                     {
                        var2.setActive(false);
                     }
                  }
                  else if(bossActor == var2)
                  {
                     var2.update();
                  }
                  else if(var2 != null && var2.uid == -1 && var2.kind != 8 && var2.kind != 84 && var2.kind != 85 && var2.kind != -103 && (var2.kind != 39 || var2.action != 29))
                  {
                     if(var2.kind == 73)
                     {
                        removeSorted(var2);
                     }

                     removeActor(var2);
                  }
               }
            }

            actorsDirty = false;
         }

         // grounded is cleared on every actor before any update, so the partner test in the update
         // loop sees only values set during this frame.
         for(var1 = 0; var1 < actorCount2; ++var1)
         {
            if((var2 = actors[var1]) != null)
            {
               var2.grounded = false;
            }
         }

         updateCount = 0;

         for(var1 = 0; var1 < actorCount2; ++var1)
         {
            if((var2 = actors[var1]) != null && var2.kind != 0 && shouldDraw(var2))
            {
               if(var2.kind == 23)
               {
                  var2.update();
               }
               else
               {
                  addToUpdateList(var2);
               }
            }
         }

         for(var1 = 0; var1 < updateCount; ++var1)
         {
            // The three danger sprites are skipped here because the stage-type-2 branch updates
            // them itself. Kind 22 is skipped once an update in this loop has set actorsDirty
            // again.
            if((var2 = updateList[var1]) != null && Actor.dangerSprites[0] != var2 && Actor.dangerSprites[1] != var2 && Actor.dangerSprites[2] != var2 && (!actorsDirty || var2.kind != 22))
            {
               var2.update();
               if(var2 != null && var2.partner != null && !var2.partner.grounded)
               {
                  var2.partner.update();
               }
            }
         }

         if(3 == stageTypes[currentStage] && firstEscort != null && secondEscort != null)
         {
            firstEscort.update();
            secondEscort.update();
         }
         else if(2 == stageTypes[currentStage] && !inLevel)
         {
            // Every frame starts from offsetH -768 and no used slots, and updateIdleAction may
            // change both. The result is clamped to at most 0.
            Actor.offsetH = -768;
            Actor.slotsUsed = 0;

            for(var1 = 0; var1 < 3; ++var1)
            {
               if(Actor.dangerSprites[var1] != null)
               {
                  Actor.dangerSprites[var1].updateIdleAction();
               }
            }

            if(Actor.offsetH >= 0)
            {
               Actor.offsetH = 0;
            }

            if(Actor.slotsUsed == 0)
            {
               if(Actor.isDangerAbove())
               {
                  // With no slot used and danger above, offsetH drops by 192 * slideStep and stops
                  // at -1152, where slideStep returns to 0. From -768 with slideStep 1 this gives
                  // -960.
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

                     Actor.offsetH = Actor.offsetH + -192 * Actor.slideStep;
                  }
               }
               else if(Actor.offsetH != 0)
               {
                  Actor.offsetH = -768;
               }
            }

            for(var1 = 0; var1 < 3; ++var1)
            {
               if(Actor.dangerSprites[var1] != null)
               {
                  Actor.dangerSprites[var1].update();
               }
            }
         }

         // Frames are counted only while debugPaused is set and divisor is not -1. The pending
         // event is cleared once the count reaches blinkPeriod.
         if(Actor.debugPaused && Actor.divisor != -1)
         {
            Actor.frameCounter++;
            if(Actor.frameCounter >= Actor.blinkPeriod)
            {
               Actor.clearPendingEvent();
            }
         }

      }
   }

   /**
    * Order per frame: debug toggles, then scripts or actors, then an optional full script flush,
    * then painting, then either a screen switch or a camera update.
    */
   private static void runFrame() 
   {
      // The char literals are used as key bitmasks, 2048 and 1024. 262144 and 131072 below are
      // bits 18 and 17.
      if(isKeyPressed('\u0800') && blinkEnabled)
      {
         if(!Actor.isPaused)
         {
            // scrollLimit is set on entering pause mode and is not restored on leaving it.
            Actor.isPaused = true;
            Actor.flagE = true;
            scrollLimit = 50000;
         }
         else
         {
            Actor.isPaused = false;
            Actor.flagE = false;
         }

         if(!Actor.isPaused)
         {
            Actor.flagD = false;
         }
      }

      if(Actor.isPaused && isKeyPressed('\u0400'))
      {
         Actor.flagD = !Actor.flagD;
      }

      if(phase == 5)
      {
         exitRequested = true;
      }

      // While a script is runnable, only landedOn updates; the other actors stay frozen.
      if(hasRunnableScript())
      {
         runScriptsOnce();
         if(Actor.landedOn != null)
         {
            Actor.landedOn.update();
         }
      }
      else
      {
         if(menuCount > 0)
         {
            replayBlockedScripts();
         }

         updateActors();
      }

      if(flushQueue)
      {
         // Drains every runnable script within this one frame.
         while(hasRunnableScript())
         {
            runScriptsOnce();
         }

         flushQueue = false;
      }

      // The scene is painted before the screen switch checks, and the camera does not move on a
      // frame that switches screen.
      paintScene();
      if(isKeyPressed(262144) && !inLevel && !hasRunnableScript())
      {
         confirmState = 0;
         setScreen(14);
      }
      else
      {
         if(isKeyPressed(131072) && !inLevel && !hasRunnableScript())
         {
            setScreen(31);
         }
         else
         {
            if(Actor.isPaused && messageText == null)
            {
               textRenderer.currentFrame = 0;
               textRenderer.drawText(graphics, "is GOD MODULE!", 237, 20, 9);
            }

            // pendingLevel is a one-shot argument for updateCamera; 2 is used otherwise.
            if(pendingLevel != -1)
            {
               updateCamera(pendingLevel);
               pendingLevel = -1;
            }
            else
            {
               updateCamera(2);
            }

         }
      }
   }

   private static int toIndex(int var0) 
   {
      return var0 / 1;
   }

   // Each slot holds four ints: x (8-bit fixed point), y, frame (-1 when free), x speed.
   private static void spawnDrops(boolean useFullWidth) 
   {
      for (int index = 0; index < 3; index++)
      {
         if (spawnSlotsA[(index * 4) + 2] < 0)
         {
            int layer = toIndex(index);
            // The three layers start at rows 40, 60 and 80. Their speeds, -(16 << layer), are -16,
            // -32 and -64, meaning 1/16, 1/8 and 1/4 px per step.
            int top = 40 + layer * 60 / 3;
            spawnSlotsA[(index * 4) + 2] = randomRange(0, 2);
            int startX;
            if (useFullWidth)
            {
               startX = randomRange(-60, 300);
            }
            else
            {
               // Adding 240 to the random offset starts the drop to the right of the 240-px-wide
               // screen.
               startX = 240 + randomRange(60, 240);
            }

            spawnSlotsA[(index * 4) + 0] = startX << 8;
            spawnSlotsA[(index * 4) + 1] = randomRange(top, top + 20);
            spawnSlotsA[(index * 4) + 3] = -(16 << layer);
         }
      }
   }

   private static void resetDrops() 
   {
      for(int var0 = 0; var0 < 3; ++var0)
      {
         spawnSlotsA[var0 * 4 + 2] = -1;
         spawnDrops(true);
      }

   }

   private static void updateDebris()
   {
      if (!isDebrisEnabled())
         return;
      for (int index = 0; index < 3; index++)
      {
         if (spawnSlotsB[(index * 4) + 2] >= 0)
         {
            spriteSets[Actor.animKeys[24]].currentFrame = 0;
            spriteSets[Actor.animKeys[24]].drawAllParts(graphics, spawnSlotsB[(index * 4) + 2], (spawnSlotsB[(index * 4) + 0] >> 8) - cameraX, spawnSlotsB[(index * 4) + 1] - cameraY, 0, 0, 0);
            // Debris is drawn but does not move while gameState is 14 or 31.
            if ((gameState != 14) && (gameState != 31))
            {
               spawnSlotsB[(index * 4) + 0] = spawnSlotsB[(index * 4) + 3] + spawnSlotsB[(index * 4) + 0];
               // A slot is freed once it leaves the band from 60 px left of the screen to 480 px
               // right, or from 80 px above to 320 px below. A freed slot is refilled later
               // through spawnDebris(false).
               if (((spawnSlotsB[(index * 4) + 0] >> 8) - cameraX) < -60 || ((spawnSlotsB[(index * 4) + 0] >> 8) - cameraX) > 480 || (spawnSlotsB[(index * 4) + 1] - cameraY) < -80
                        || (spawnSlotsB[(index * 4) + 1] - cameraY) > 320)
                  spawnSlotsB[(index * 4) + 2] = -1;
            }
         }
         else
         {
            spawnDebris(false);
         }
      }
   }

   private static void spawnDebris(boolean useFlipped)
   {
      for (int index = 0; index < 3; index++)
         if (spawnSlotsB[(index * 4) + 2] < 0)
         {
            spawnSlotsB[(index * 4) + 2] = randomRange(0, 2);
            if (useFlipped)
            {
               // + binds tighter than <<, so the screen x plus cameraX is shifted into 8-bit fixed
               // point as a whole.
               spawnSlotsB[(index * 4) + 0] = randomRange(-60, 300) + cameraX << 8;
            }
            else
            {
               spawnSlotsB[(index * 4) + 0] = (240 + randomRange(60, 240)) + cameraX << 8;
            }

            spawnSlotsB[(index * 4) + 1] = randomRange(240, 290) + cameraY;
            // Speeds of 64..256 in 8-bit fixed point move debris 0.25 to 1 px per frame to the
            // left.
            spawnSlotsB[(index * 4) + 3] = -randomRange(64, 256);
         }
   }

   /**
    * Draw order sets stacking: background, map layers, actors, effects, overlays, then HUD.
    * Anything drawn later covers what came before.
    */
   private static void paintScene()
   {
      int layerX;
      int layerY;
      int layerMode;
      if (Actor.hasStarted)
      {
         // Parallax: the background moves at 1/64 of the camera and the middle layer at 1/8,
         // wrapped to altLayerRows * 20. At cameraX 640 these give 10 and 80.
         drawBackground(cameraX + Actor.slideSum >> 6, 20, true);
         drawMapLayer((cameraX + Actor.slideSum >> 3) % (altLayerRows * 20), 20, 2);
         layerX = cameraX + Actor.slideSum % 240;
         layerY = cameraY;
         layerMode = 1;
      }
      else if (stageTypes[currentStage] == 3)
      {
         if (focusLayer != -2)
            drawBackground(cameraX >> 6, 20, true);
         if (focusLayer != -1)
            drawMapLayer((cameraX >> 3) % (altLayerRows * 20), 20, 2);

         if (currentStage == 9)
         {
            setClipRegion(0, 0, 240, 320);
            updateViewBounds();
            layerX = cameraX;
            layerY = (cameraY < 0) ? 0 : cameraY;
            layerMode = 1;
         }
         else
         {
            layerX = cameraX;
            layerY = (cameraY < 0) ? 0 : cameraY;
            layerMode = 1;
         }
      }
      else
      {
         // focusLayer -2 or -3 replaces the background with black, and -1 or -3 skips the middle
         // layer. The background scrolls in proportion to map size over canvas size.
         if ((focusLayer != -3) && (focusLayer != -2))
            drawBackground(cameraX * (mapCols - 13) / (canvasWidth - 13), cameraY * (mapH - 17) / (canvasHeight - 17), true);
         else
         {
            setColor(0);
            fillRectOrPolygon(0, 0, 240, 320);
         }
         if ((focusLayer != -1) && (focusLayer != -3))
            drawMapLayer((cameraX >> 3) % (altLayerRows * 20), (cameraY + focusLayer) * (mapScale - 16) / (canvasHeight - 16), 2);
         updateViewBounds();
         layerX = cameraX;
         layerY = (cameraY < 0) ? 0 : cameraY;
         layerMode = 1;
      }

      drawMapLayer(layerX, layerY, layerMode);
      // A cancelIndex of 0 or 1 draws the transition beneath the banner and actors. Higher values
      // render the current actor after the banner.
      if (cancelFlag && (cancelIndex <= 1))
         drawTransition(2 - cancelIndex, false, cancelTimer);
      drawBottomBanner();
      if (cancelFlag && (cancelIndex > 1))
         Actor.current.render();
      for (int index = 0; index < actorCount; index++)
         if (layerFlags[index] == 1)
            drawActor(index, cameraX, cameraY);

      setClipArea(0, 0, 240, 320);
      if (inLevel && ((phase == 9) || (phase == 12)))
         drawRing(Actor.difficulty2, phase, (Actor.leftEdge + Actor.rightEdge >> 1) - cameraX, Actor.topY + 120 - cameraY);

      if (!hasRunnableScript() && !Actor.bossFlag && !Actor.finished && ((Actor.current == null) || (Actor.current.state != 3)))
      {
         if (player.action == 24)
         {
            handleScreenEvent(3, player.posX - cameraX, player.posY - cameraY - 30, 80);
         }
         else if (player.action == 32)
         {
            handleScreenEvent(4, player.posX - cameraX + (player.facingLeft2 ? -40 : 40), player.posY - cameraY - 50, 80);
         }

      }
      if (inLevel)
      {
         if ((phase < 6) || (phase > 8))
         {
            if (phase == 13)
               Actor.current.render();
            else if (phase == 3)
            {
               drawTransition(pauseCounter, true, 0);
            }
            else if (phase == 1)
               Actor.drawSlotMenu();
            else if (phase == 2)
            {
               targetY = player.centerX - cameraX;
               hudY = player.centerY - cameraY;
               updateLoadingRing();
            }
            else if ((phase == 10) || (phase == 11))
               drawTransition(0, true, 0);
         }
         else
            handleScreenEvent(phase - 6, player.posX - cameraX + (player.facingLeft2 ? -20 : 20), player.posY - cameraY - 55, 60);
      }
      if (Actor.hintTimer > 0)
         drawHintLayer(Actor.activeCount2, player.posX - cameraX, player.posY - cameraY + 0 - 80);

      for (int index = 0; index < activeCount; index++)
      {
         Actor actor;
         if ((actor = activeActors[index]) == null)
            System.out.println("null actor in s_paintActors");
         if (((actor.flags & 4096) != 0) && (actor.kind != 41))
            actor.updateFrame();
         if (actor.owner2 != null)
            actor.owner2.isTargetNear();
      }

      updateDebris();
      updateParticles();
      updateSnow();
      if (inLevel && (phase == 14))
      {
         setClipRegion(0, 0, 240, 320);
         drawPromptPanel();
      }

      updateBanner();
      if ((phase == 5) && inLevel)
         drawFadeIn();
      if (inLevel)
         if (phase == 17)
            drawFadeOut();
         else if (phase == 18)
            drawAllPanel();

      if (hasRunnableScript())
         drawMessageBox(((phase != 17) && menuEnabled) ? getString(0, 20) : "", (phase == 5) ? getString(0, 17) : "", true);
      if ((player != null) && (player.state == 1) && (gameState != 15) && !inLevel && (gameState == 8))
         player.drawEnergyBar();
      // cameraX2 counts frames of solid black (-16777216 is opaque black) before the fade starts.
      // After that the alpha byte is fadeTimer * endDelay, so the product must stay within 0..255.
      // For example, fadeTimer 15 and endDelay 17 give 255, fully opaque, and the overlay thins
      // out as fadeTimer counts down.
      if (fadeTimer > 0)
      {
         if (cameraX2 != 0)
         {
            cameraX2--;
            directGraphics.setARGBColor(-16777216);
         }
         else
            directGraphics.setARGBColor(fadeTimer * endDelay << 24);

         overlayColor = fadeTimer * endDelay << 24;
         fillRectOrPolygon(0, 0, 240, 320);
         fadeTimer--;
      }

      if (((!hasRunnableScript() && (messageText == null) && (bannerY <= 0) && !inLevel && (gameState == 8)) || (Actor.hudMode == 2)))
      {
         if ((Actor.hudMode != 2) && canPause)
         {
            updateScrollPanel();
            drawStatusBar();
         }

         drawHints();
      }
      // The gauge appears only while both flag bits 128 and 32 are clear on the current actor.
      if ((Actor.current != null) && ((Actor.current.flags & 128) == 0) && ((Actor.current.flags & 32) == 0))
         drawGauge(Actor.current.health, Actor.currentHp);

   }

   /**
    * The right-hand corner pieces pass 1 where the left ones pass 0, and frame 26 is inset 39 px
    * from each end.
    */
   static final void drawPanel(int var0, int var1, int var2, int var3) 
   {
      drawPanel2(var0, var1, var2, var3 - 1);
      spriteSets[33].drawAllParts(graphics, 25, var0, var1, 0, 0, 0);
      spriteSets[33].drawAllParts(graphics, 25, var0 + var2, var1, 1, 0, 0);
      spriteSets[33].drawAllParts(graphics, 26, 39 + var0, var1, 0, 0, 0);
      spriteSets[33].drawAllParts(graphics, 26, var0 + var2 - 39, var1, 1, 0, 0);
   }

   private static void paintProgressBar(int var0, int var1) 
   {
      // Bar width is var0 * 120 / var1, so 40 of 79 gives 60 px and 50%. var1 must not be 0.
      drawBar(60, 265, 120, var0 * 120 / var1, colorsA, gradientColors);
      if(textRenderer != null)
      {
         textRenderer.drawText(graphics, new StringBuffer().append("").append(var0 * 100 / var1).append("%").toString(), 120, 280, 17);
      }

   }

   private static void paintLoading(boolean var0, int var1) 
   {
      setClipArea(0, 0, 240, 320);
      drawPanel(0, 0, 240, 320);
      Actor.drawRingIndicator(120, 160, 120, 160, 60, 50, frameCounter * 5, true);
      textRenderer.currentFrame = 5;
      String var3;
      if(currentStage != 16)
      {
         var3 = getString(0, 71 + menuFrame);
         textRenderer.drawWrappedText(graphics, var3, 120, 30, 17, 230, 0, -1);
      }

      // The bar shows while frameCounter is at most var1, and it keeps resetting loadDone. After
      // that the prompt blinks, 5 frames on and 5 off.
      if(frameCounter <= var1)
      {
         paintProgressBar(frameCounter, var1);
         loadDone = false;
      }
      else if(frameCounter % 10 < 5 && var0)
      {
         textRenderer.drawText(graphics, getString(0, 10), 120, 265, 17);
      }

   }

   private static void runLoadingStep() 
   {
      // Painting runs before the load step, so loadDone stays false until frameCounter passes 79.
      // Only then can a load step complete it and a key press continue.
      paintLoading(true, 79);
      if(!loadDone && runLoadStep(frameCounter))
      {
         loadDone = true;
      }

      if(loadDone && anyKeyPressed_ok())
      {
         resetCamera();
         bannerY = 160;
         hitCount = 0;
         setScreen(8);
      }

      System.gc();
   }

   private static void initGameState() 
   {
      for(int var0 = 0; var0 < 3; ++var0)
      {
         Actor.collected[var0] = 0;
      }

      // A positive short at offset 16 of saveData selects the restored settings over the defaults.
      if(readShort(saveData, 16) > 0)
      {
         restoreSettings();
      }
      else
      {
         resetCameraDefaults();
      }

      exitRequested2 = true;
      hasSaveData = false;
   }

   private static void handleScriptStep(int var0) 
   {
      if (alternateMenu)
      {
         if (!isKeyPressed(131072))
         {
            if (isKeyPressed(262144))
            {
               // Label 13 plays no sound because init() follows. Labels 12 and 6 skip the shared
               // sound below, and 6 plays its own when audio is turned on.
               if (menuLabels[var0][confirmState] != 13)
                  playTrackOnce(14);
               alternateMenu = false;
               if (menuLabels[var0][confirmState] == 9)
               {
                  gameState = 11;
               }
               else if (menuLabels[var0][confirmState] == 13)
               {
                  init();
               }
               else if (menuLabels[var0][confirmState] == 0)
               {
                  unloadAll();
                  setScreen(2);
               }
               else if (menuLabels[var0][confirmState] == 1)
                  saveSettings();
               clearKeys();
            }
         }
         else
         {
            alternateMenu = false;
            frameCounter = 0;
            menuState = 0;
            clearKeys();
         }
      }
      else
      {
         if (isKeyPressed(131072))
         {
            if (var0 == 1)
               setScreen(8);
            clearKeys();
         }
         else
         {
            // 327712 is 262144 + 65536 + 32, the key bits that activate the highlighted entry.
            if (!isKeyPressed(327712))
               return;
            switch (menuLabels[var0][confirmState])
            {
            case 0:
               alternateMenu = true;
               break;
            case 1:
               if (readShort(saveData, 16) > 0)
               {
                  alternateMenu = true;
                  menuState = 7;
               }
               else
               {
                  setScreen(20);
               }
               break;
            case 2:
               backgroundImage = null;
               currentStage = readByte(saveData, 14);
               levelIndex = readByte(saveData, 15);
               hardMode = readShort(saveData, 24) == 1;
               initialized = true;
               continueFlag = true;
               // In hard mode, a saved stage below 10 moves on to the next stage and starts it
               // uninitialised.
               if (hardMode && (currentStage < 10))
               {
                  currentStage++;
                  initialized = false;
                  continueFlag = false;
               }
               if (readShort(saveData, 16) > 0)
               {
                  restoreSettings();
               }
               else
               {
                  resetCameraDefaults();
               }
               setScreen(9);
               break;
            case 3:
               currentStage = readByte(saveData, 14);
               pendingSound = 11;
               hasSaveData = true;
               updateStageProgress(hardMode);
               levelIndex = blinkToggle ? 11 : (int)readByte(saveData, 15);
               setScreen(19);
               break;
            case 4:
               if (Launcher.isAvailable())
               {
                  storeState(16);
                  // Only the low byte of pendingFlags is stored, at offset 10, before the save is
                  // synced.
                  writeByte(saveData, 10, (int)((byte)pendingFlags));
                  syncSave(true);
                  setScreen(7);
                  Launcher.open("", 0);
               }
               break;
            case 5:
            default:
               break;
            case 6:
               audioReady = !audioReady;
               frameCounter = 0;
               if (!audioReady)
               {
                  stopAllPlayers();
               }
               else if (audioReady)
               {
                  if (var0 == 1)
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
               confirmState = 0;
               playTrackOnce(14);
               setScreen(5);
               break;
            case 8:
               setScreen(6);
               break;
            case 9:
               alternateMenu = true;
               menuState = 6;
               break;
            case 10:
            case 11:
               break;
            case 12:
               setScreen(8);
               break;
            case 13:
               alternateMenu = true;
            }
            if (menuLabels[var0][confirmState] != 12 && menuLabels[var0][confirmState] != 6)
               playTrackOnce(14);
            clearKeys();
         }
      }

   }

   private static void initSprites() throws Exception 
   {
      spriteSets = new SpriteSheet[52];
      setScreen(1);
   }

   // Slides the letterbox bars towards hitCount and draws them at the top and bottom.
   private static void updateBanner() 
   {
      if(hitCount != bannerY)
      {
         if(bannerDelay >= 0)
         {
            --bannerDelay;
         }
         else
         {
            int var1;
            // The bars move 20 px per frame and snap once they are within 20 of the target.
            // bannerDelay must count down past 0 to -1 before sliding starts, so a delay of 2
            // holds the bars for three frames.
            if((var1 = hitCount - bannerY) > -20 && var1 < 20)
            {
               bannerY = hitCount;
            }
            else
            {
               bannerY += var1 > 0 ? 20 : -20;
            }
         }
      }

      if(bannerY > 0)
      {
         setClipRegion(0, 0, 240, 320);
         // -587202560 is 0xDD000000, black with alpha 221, so the bars darken the scene without
         // hiding it completely.
         setColor(-587202560);
         fillRectOrPolygon(0, 0, 240, bannerY);
         fillRectOrPolygon(0, 320 - bannerY, 240, bannerY);
      }

   }

   /**
    * canPause is cleared even when a screen is already active and the call does nothing else.
    */
   public static void setScreen2(int var0) 
   {
      canPause = false;
      if(inLevel)
      {
         return;
      }

      inLevel = true;
      phase = var0;
      if(!cancelFlag)
      {
         effectStep = 0;
      }

      if(pendingActor != null)
      {
         pendingActor.flags |= 4096;
      }

      if(var0 == 13 || var0 == 16)
      {
         for(int var1 = 0; var1 < 10; ++var1)
         {
            // Index i gets a value in i*36..i*36+18, so ten entries cover 0..342 without
            // overlapping.
            Actor.cornerArray[var1] = randomRange(var1 * 36, var1 * 36 + 18);
            Actor.hitTable[var1] = randomRange(5, 15);
         }

         player.flags |= 4096;
         cameraTarget.flags |= 4096;
         bossFlag = true;
      }

   }

   public static void endScreen() 
   {
      inLevel = false;
      if(phase != 5)
      {
         canPause = true;
      }

      // Phase 10 counts into baseTicks and phase 11 into scrollOffset, and lastActionType records
      // which one it was.
      if(phase == 10 || phase == 11)
      {
         gameState = 32;
         int var0;
         if(phase == 10)
         {
            ++baseTicks;
            var0 = 0;
         }
         else
         {
            ++scrollOffset;
            var0 = 1;
         }

         lastActionType = var0;
         actionStep = 0;
         actionFinished = false;
         canPause = false;
      }

      phase = -1;
      if(pendingActor != null)
      {
         removeActor(pendingActor);
         pendingActor = null;
      }

      if(phase != 5)
      {
         player.flags &= -4097;
         bossFlag = false;
      }

      messageText = null;
      exitRequested = false;
   }

   public static void setOptionFlag(int var0, boolean var1) 
   {
      // Each actorBounds record has 5 ints, with the flag at offset 4.
      actorBounds[var0 * 5 + 4] = var1 ? 1 : 0;
   }

   private static void clearOptionFlags() 
   {
      // Clearing 80 records needs actorBounds to hold at least 400 ints.
      for(int var0 = 0; var0 < 80; ++var0)
      {
         actorBounds[var0 * 5 + 4] = 0;
      }

   }

}
