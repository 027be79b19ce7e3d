import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {

   public static Sprite[] spriteSets;
   public static Random random;
   public static DirectGraphics directGraphics;
   public static boolean running;
   static int gameMode;
   public static int[] levelTiles = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74,
         120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
   public static boolean started = false;
   public static int gridOffset = -41;
   public static int tickCounter;
   public static int damageFlashTicks = 5;
   public static int holdTicks = 60;
   public static int defaultHoldTicks = 60;
   public static int frameCounter;
   public static long frameStartMs;
   public static long elapsedTime;
   public static boolean loaded = false;
   public static boolean dirty;
   static int lastKeys;
   static int readAction = -1;
   static int currentKeys;
   static int writeAction;
   public static int overlayColor;
   public static int transitionX;
   public static int transitionY;
   static final int[] primaryPalette;
   static final int[] secondaryPalette;
   public static int cameraX;
   public static int cameraY;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int lastCameraX;
   public static int lastCameraY;
   // visible area: left, top, right, bottom
   public static int[] viewBounds;
   public static boolean edgeHit;
   public static boolean ghost;
   public static boolean busy;
   public static boolean hitBottom;
   public static boolean repainted;
   public static boolean actorsDirty;
   public static boolean closing;
   public static int cameraMode;
   public static boolean blinking;
   public static int currentSceneId;
   public static int prevState;
   public static int lookAheadX;
   public static int scrollOffset;
   public static int timeCounter;
   static int[] undoStack;
   static int lastIndex;
   private static Image logoImage;
   static final int[] stageTypes;
   public static int currentStage;
   public static int introTicks;
   public static int bannerY;
   public static Actor[] actorSlots;
   public static final int[] actorColors;
   public static Actor[] actors;
   public static int actorCount;
   private static String[] fileNames;
   private static boolean initialized;
   public static int canvasWidth;
   public static int canvasHeight;
   public static int mapWidth;
   public static int mapHeight;
   private static byte[] altLayerTiles;
   private static byte[] altLayerColors;
   private static byte[] byteBuffer;
   private static byte[] imageData;
   private static byte[] layerCIndex;
   private static byte[] layerD;
   private static byte[] layerDIndex;
   private static byte[] layerE;
   private static byte[] layerEIndex;
   public static int mapCols;
   public static int altLayerCols;
   public static int mapRows;
   public static int altLayerRows;
   private static final String[] resourceNames;
   static int[] sinTable;
   public static int[][] patterns;
   private static String[][] strings;
   // string ids whose "#SK" marker is replaced with the skip-key text
   public static final int[] skipKeyStrings;
   private static String resourceBase;
   private static InputStream resourceStream;
   private static int streamPos;
   private static short streamEnd;
   private static int[] chunkOffsets;
   private static short chunkCount;
   private static short[] chunkStarts;
   private static int chunkIndex;
   private static byte[] skipBuffer;
   static byte[] rcBuffer;
   static int rcLimit;
   static long rcRange;
   static long rcCode;
   static byte[] outBuffer;
   static int rcPos;
   private static short[] probs;
   static byte[] saveData;
   static final int[] dataOffsets;
   static byte[] auxBytes;
   static short[] auxShorts;
   static byte[] workBytes;
   static byte[] tempBytes;
   static byte[] extraBytes;
   static boolean dataReady;
   public static Image[] images;

   private static void loadStage2(boolean restore) {
      // Save layout: three uids at 792, the collected bytes at 802, 54 bytes at 805, the scene id
      // at 859, and stage 9 data from 865.
      if (currentStage == 6 && restore) {
         for (int i = 0; i < 3; i++) {
            Actor.sampleData[i] = readShort(saveData, 792 + i * 2);
         }
         for (int i = 0; i < 54; i++) {
            Actor.byteData[i] = readByte(saveData, 805 + i);
         }
      }
      // Stage 9 values are restored only when the short at 16 is not 141.
      if (currentStage == 9 && restore && readShort(saveData, 16) != 141) {
         Actor.counter2 = readShort(saveData, 865);
         Actor.savedIndex = readShort(saveData, 867);
         Actor.slotY = readShort(saveData, 869);
         Actor.slotZ = readShort(saveData, 871);
         // counter2 of 0 means no saved camera.
         if (Actor.counter2 != 0) {
            cameraTargetX = readShort(saveData, 873);
            cameraTargetY = readShort(saveData, 875);
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            viewBounds[0] = cameraX;
            // The view is 240 wide and 320 high.
            viewBounds[2] = cameraX + 240;
            viewBounds[1] = cameraY;
            viewBounds[3] = cameraY + 320;
            lookAheadX = readShort(saveData, 877);
         }
         for (int i = 0; i < 220; i++) {
            Actor.statsBytes[i] = readByte(saveData, 907 + i);
         }
         for (int i = 0; i < Actor.flagBytes.length; i++) {
            Actor.flagBytes[i] = readByte(saveData, 879 + i);
         }
      }
      for (int i = 0; i < 3; i++) {
         Actor.collected[i] = readByte(saveData, 802 + i);
      }
      // The restore flag is passed on only while not yet initialized.
      loadStage(initialized ? false : restore);
      if (currentStage == 6 && restore) {
         currentSceneId = readShort(saveData, 859);
         for (int index = 0; index < actorCount; index++) {
            Actor actor = actors[index];
            for (int slot = 0; slot < 3; slot++) {
               // A uid of -1 marks an empty slot.
               if (Actor.sampleData[slot] != -1 && Actor.sampleData[slot] == actor.uid) {
                  Actor.dangerSprites[slot] = actor;
                  loadActor(Actor.dangerSprites[slot], slot);
               }
            }
            if (currentSceneId != -1) {
               if (currentSceneId == actor.uid) {
                  actor.flags |= 0x10;
                  actor.flags &= ~0x20;
               }
               if (actor.linkId == currentSceneId) {
                  short top = readShort(saveData, 861);
                  int base = top + readShort(saveData, 863);
                  // The camera sits 2 above the saved top. The actor moves to top plus offset, and
                  // anchorY2 keeps its distance from the old position.
                  int y = top - 2;
                  cameraY = y;
                  cameraTargetY = y;
                  viewBounds[1] = y;
                  actor.anchorY2 = actor.posY - base;
                  actor.posY = base;
                  viewBounds[3] = cameraY + 320;
                  actor.flags |= 0x10;
                  actor.flags &= ~0x20;
                  cameraMode = 4;
               }
            }
         }
         for (int slot = 0; slot < 3; slot++) {
            if (Actor.sampleData[slot] == -1) {
               Actor.dangerSprites[slot] = null;
            }
         }
      }
      if (currentStage == 9 && restore) {
         currentSceneId = readShort(saveData, 859);
         for (int index = 0; index < actorCount; index++) {
            Actor actor = actors[index];
            if (Actor.counter2 == actor.uid && Actor.counter2 != 0) {
               Actor.resetAll();
               Actor.actors2[0] = actor;
               loadActorRecord(Actor.actors2[0], 0);
            }
            if (currentSceneId != -1 && currentSceneId == actor.uid) {
               actor.flags |= 0x10;
               actor.flags &= ~0x20;
            }
         }
         if (Actor.counter2 != 0) {
            loadActorConfig(Actor.actors2[0]);
         }
         if (Actor.actors2[0] != null) {
            Actor.actors2[0].subState = Actor.slotZ;
            Actor.actors2[0].initSegments();
            // Records 1 to 10 load before the linking loop, which reads their positions.
            for (int i = 1; i < 11; i++) {
               loadActorRecord(Actor.actors2[i], i);
            }
            for (int i = 0; i < 10; i++) {
               // Each segment gets a path point at the next segment's position.
               Actor.actors2[i].addPathPoint(Actor.actors2[i + 1].posX, Actor.actors2[i + 1].posY);
            }
            if (Actor.slotZ == 1) {
               Actor.actors2[0].armLeft = findActorById(Actor.slotY);
            } else {
               removeActor(findActorById(Actor.savedIndex));
            }
            if (Actor.actors2[0].armLeft != null) {
               Actor.actors2[0].armLeft.flags |= 0x10;
               Actor.actors2[0].armLeft.flags &= ~0x20;
            }
         }
      }
   }

   private static void init() {
      resetAll();
      Actor.resetGame();
      Actor.clearEnemyCache();
      clearOptionFlags();
      clearSorted();
      loadLevelTables();
      // Loads the stage with restore=true before restoreState and the camera reset.
      loadStage2(true);
      restoreState();
      Actor.showIcon(Actor.activeCount2);
      holdTicks = defaultHoldTicks;
      refreshScriptOffsets();
      resetCamera();
      bannerY = 0;
      introTicks = 0;
      setScreen(8);
   }

   // reads a block and the width/height stored in the block after it
   private static byte[] readChunk(int index) throws Exception {
      // canvasWidth and canvasHeight are overwritten by every call, so callers copy them before
      // the next one.
      byte[] data = readBlock(index);
      seekChunk(index + 1);
      canvasWidth = readUnsignedShort();
      canvasHeight = readUnsignedShort();
      return data;
   }

   private static byte[] readRaw(int index) throws Exception {
      return readBlock(index);
   }

   private static boolean isSpecial(int n) {
      return n == 10 || n == 15;
   }

   private static void loadSection(int n, boolean b) throws Exception {
      // Sections 10 and 15 have no alternate layer file.
      if (!isSpecial(n)) {
         openResource(resourceNames[n]);
         altLayerTiles = readChunk(!b ? 6 : 11);
         altLayerColors = readRaw(!b ? 8 : 13);
         // Copied at once because the next readChunk overwrites the size.
         altLayerCols = canvasWidth;
         altLayerRows = canvasHeight;
         imageData = readChunk(!b ? 9 : 14);
         layerCIndex = readRaw(!b ? 11 : 16);
         mapCols = canvasWidth;
         mapRows = canvasHeight;
         closeResource();
      }
      openResource(fileNames[n]);
      if (b) {
         byteBuffer = readChunk(2);
      }
      layerD = readChunk(b ? 5 : 0);
      layerDIndex = readRaw(b ? 7 : 2);
      layerE = readChunk(b ? 8 : 3);
      layerEIndex = readRaw(b ? 10 : 5);
      // 20 pixels per cell, so 12 columns give 240.
      mapWidth = canvasWidth * 20;
      mapHeight = canvasHeight * 20;
      closeResource();
      if (b) {
         // Cells stored as -1 become 0, the value getCell returns for them.
         for (int i = 0; i < byteBuffer.length; i++) {
            if (byteBuffer[i] == -1) {
               byteBuffer[i] = 0;
            }
         }
      }
      lastIndex = -1;
   }

   private static void releaseBuffers() {
      altLayerTiles = null;
      altLayerColors = null;
      layerD = null;
      layerDIndex = null;
      layerE = null;
      layerEIndex = null;
      byteBuffer = null;
      imageData = null;
      layerCIndex = null;
   }

   public static int getCell(int x, int y) {
      // Off-grid x, or y past the bottom, reads as 0 on type 2 stages and 24 elsewhere. With x in
      // range, y above the top reads as 0 on type 3 stages and 24 elsewhere.
      if (x >= 0 && x < canvasWidth && y < canvasHeight) {
         if (stageTypes[currentStage] == 3) {
            if (y < 0) {
               return 0;
            }
         } else if (y < 0) {
            return 24;
         }
         return byteBuffer[x + y * canvasWidth];
      }
      if (stageTypes[currentStage] == 2) {
         return 0;
      }
      return 24;
   }

   public static void setCell(int x, int y, int value) {
      // Writes outside the grid are dropped.
      if (x >= 0 && y >= 0 && x < canvasWidth && y < canvasHeight) {
         byteBuffer[x + y * canvasWidth] = (byte) value;
      }
   }

   private static void loadSinTable() throws Exception {
      openResource("/22");
      seekChunk(0);
      sinTable = new int[256];
      for (int i = 0; i < 256; i++) {
         // 256 little-endian ints.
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
      // Counts here are big-endian, as DataInputStream reads them, unlike the archive readers.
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
   public static int approxMagnitude(int n, int n2) {
      if (n < 0) {
         n = -n;
      }
      if (n2 < 0) {
         n2 = -n2;
      }
      int min;
      int max;
      if (n < n2) {
         min = n;
         max = n2;
      } else {
         min = n2;
         max = n;
      }
      // Weights of 1007/1024 on the larger side and 441/1024 on the smaller. The correction
      // applies unless max is at least 16 times min.
      int result = max * 1007 + min * 441;
      if (max < min << 4) {
         result -= max * 40;
      }
      // Rounds to nearest. For (3,4): 4028 + 1323 - 160 = 5191, then (5191 + 512) >> 10 = 5.
      return result + 512 >> 10;
   }

   // the table holds 256 steps over a full turn
   public static int sinDeg(int n) {
      while (n < 0) {
         n += 360;
      }
      // Maps degrees to 256 steps, so 90 gives index 64 and 359 gives 255.
      return sinTable[n % 360 * 256 / 360];
   }

   public static int cosDeg(int n) {
      // Uses cos(n) = sin(90 - n).
      return sinDeg(90 - n);
   }

   public static int randomRange(int n, int n2) {
      // Equal bounds return that bound. Otherwise, for n2 > n, the result lies in [n, n2).
      if (n2 == n) {
         return n2;
      }
      int nextInt;
      if ((nextInt = random.nextInt()) < 0) {
         nextInt *= -1;
      }
      return n + nextInt % (n2 - n);
   }

   public static int approxLength(int n, int n2) {
      if (n == 0 && n2 == 0) {
         return 0;
      }
      if (n < 0) {
         n = -n;
      }
      if (n2 < 0) {
         n2 = -n2;
      }
      int n3 = (n > n2) ? n2 : n;
      // Roughly max + 3/8 of min, with each shift truncating. For (3,4): 7 - 1 - 0 + 0 = 6.
      return n + n2 - (n3 >> 1) - (n3 >> 2) + (n3 >> 3);
   }

   private static Sprite loadModel(int index) throws Exception {
      Sprite sprite = new Sprite();
      sprite.loadFromBytes(readBlock(index), 0);
      return sprite;
   }

   public static Sprite getModel(int n) {
      return spriteSets[n];
   }

   private static void loadStrings(int n) throws Exception {
      openResource("/20");
      byte[] data = readBlock(n);
      closeResource();
      parseStrings(n, data);
      // String 29 of table 0 holds the skip-key text. It is merged into the marked strings and
      // then cleared. This always edits table 0, whatever n is.
      String skipText = strings[0][29];
      for (int i = 0; i < skipKeyStrings.length; i++) {
         int id = skipKeyStrings[i];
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
      try {
         InputStream in = new ByteArrayInputStream(array);
         DataInputStream in2 = new DataInputStream(in);
         // Skips a 6-byte header. Strings are stored uppercased and trimmed. A failure part way
         // leaves a partly filled table.
         in2.skip(6L);
         short count = in2.readShort();
         strings[n] = new String[count];
         for (int i = 0; i < count; i++) {
            strings[n][i] = in2.readUTF().toUpperCase().trim();
         }
         in2.close();
         in.close();
      } catch (Exception ex) {
      }
   }

   private static void clearStrings(int n) {
      strings[n] = null;
   }

   static String getString(int index, int i) {
      return strings[index][i];
   }

   static int writeByte(byte[] array, int n, int value) {
      array[n++] = (byte) value;
      return n;
   }

   static int writeShort(byte[] array, int n, short value) {
      // Little-endian. Returns the offset just past the value.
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
      // Little-endian and sign-extended to short.
      return (short) ((array[n++] & 0xFF) | (array[n] & 0xFF) << 8);
   }

   private static int readInt(byte[] array, int n) {
      return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24;
   }

   private static void openResource(String name) throws Exception {
      // Opening the name already open does nothing and keeps the stream position. The header holds
      // the end index, the part count and the first block index of each part. Parts after the
      // first are read from files named name.1, name.2 and so on.
      if (resourceBase != null && name.compareTo(resourceBase) == 0) {
         return;
      }
      if (resourceStream != null) {
         closeResource();
      }
      resourceBase = name;
      resourceStream = openStream(resourceBase);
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
      // The last part ends at streamEnd. A part of count blocks stores count+1 offsets, so block k
      // spans offsets[k] to offsets[k+1].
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
      // Picks the last part whose first block index is not above n.
      for (index = chunkCount - 1; index >= 0 && chunkStarts[index] > n; index--) {
      }
      if (chunkIndex != index) {
         chunkIndex = index;
         closeResource();
         // Part 0 starts with the header, which is read past so the offset table can be read
         // again.
         if (chunkIndex == 0) {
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
      // Each block starts with one byte that is read and dropped below. Offsets 100 and 110 give 9
      // bytes, read from 101.
      int length = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
      seekTo(offset);
      readUnsignedByte();
      return length;
   }

   private static byte[] readBlock(int index) throws Exception {
      int length;
      // A negative length yields null instead of a block.
      if ((length = seekChunk(index)) < 0) {
         return null;
      }
      byte[] data = new byte[length];
      readFully(data, 0, data.length);
      return data;
   }

   private static void seekTo(int n) throws Exception {
      if (streamPos == n) {
         return;
      }
      // The stream only moves forward, so an earlier position reopens the file and skips from 0.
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
      // Skips by reading into one shared 256-byte buffer.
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
      // Returns -1 at end of stream without moving streamPos.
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
         int read = resourceStream.read(b, pos, remaining);
         remaining -= read;
         pos += read;
      }
      // streamPos moves by the requested count.
      streamPos += n;
      return n;
   }

   // range decoder input; past the end it yields 0xFF
   private static int rcNextByte() {
      // Reading past the end never throws. A truncated input decodes as if padded with 0xFF.
      if (rcPos == rcLimit) {
         return 255;
      }
      return rcBuffer[rcPos++] & 0xFF;
   }

   private static void rcInit(byte[] buffer, int limit) {
      rcBuffer = buffer;
      rcLimit = limit;
      rcPos = 0;
      rcCode = 0L;
      // The range starts at the full 32 bits. Five bytes prime the code.
      rcRange = 4294967295L;
      for (int i = 0; i < 5; i++) {
         rcCode = (rcCode << 8 | (long) rcNextByte());
      }
   }

   // decodes one bit with the adaptive probability at the given index
   private static int rcDecodeBit(int index) {
      // probs are 11-bit chances of a 0 bit, and bound splits the range by that chance. Each
      // decoded bit moves the chance 1/32 of the way toward itself.
      long bound = (rcRange >> 11) * probs[index];
      if (rcCode < bound) {
         rcRange = bound;
         int delta = 2048 - probs[index];
         probs[index] += delta >> 5;
         // Renormalizes when the range drops below 2^24, shifting in one more input byte.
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
   private static int decodeLiteral(int n, byte matchByte) {
      // i carries a leading 1, so the result is 256 to 511 and callers mask it. The match bit
      // selects the trees at +0x100 or +0x200. Once a decoded bit differs from the match byte, the
      // rest uses the plain tree.
      int i = 1;
      do {
         int matchBit = matchByte >> 7 & 0x1;
         matchByte <<= 1;
         int bit = rcDecodeBit(n + ((1 + matchBit) << 8) + i);
         i = (i << 1) | bit;
         if (matchBit != bit) {
            while (i < 256) {
               i = (i << 1) | rcDecodeBit(n + i);
            }
            return i;
         }
      } while (i < 256);
      return i;
   }

   private static int decodeTree(int n) {
      // Eight bits, most significant first. The result keeps the 0x100 marker bit.
      int n2 = 1;
      do {
         n2 = (n2 << 1) | rcDecodeBit(n + n2);
      } while (n2 < 256);
      return n2;
   }

   private static int decodeBits(int n, int n2) {
      int n3 = 1;
      for (int i = n2; i > 0; --i) {
         n3 = (n3 << 1) + rcDecodeBit(n + n3);
      }
      // Strips the leading 1. With n2=3 and bits 101, n3 = 0b1101 = 13 and 5 is returned.
      return n3 - (1 << n2);
   }

   private static int decodeLength(int n, int n2) {
      // Low (0 to 7) and mid (8 to 15) lengths have 8 slots per posState. High lengths (16 to 271)
      // share one tree. The caller adds 2.
      if (rcDecodeBit(n + 0) == 0) {
         return decodeBits(n + 2 + (n2 << 3), 3);
      }
      if (rcDecodeBit(n + 1) == 0) {
         return 8 + decodeBits(n + 130 + (n2 << 3), 3);
      }
      return 16 + decodeBits(n + 258, 8);
   }

   private static int decodeReverseBits(int n, int n2) {
      int i = 1;
      int n3 = 0;
      for (int j = 0; j < n2; ++j) {
         // Least significant bit first.
         int bit = rcDecodeBit(n + i);
         i = (i << 1) + bit;
         n3 |= bit << j;
      }
      return n3;
   }

   // bits decoded with a fixed probability of one half
   private static int decodeDirectBits(int n) {
      // No probability is adapted. The loop works on local copies and writes them back once.
      long range = rcRange;
      long code = rcCode;
      int result = 0;
      for (int i = n; i > 0; i--) {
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
   private static void decompress(int bufferSize, int lc, int lp, int pb, byte[] array, int outSize) {
      // Decodes an LZMA-style stream from array into outBuffer, which must already hold at least
      // outSize bytes. The table needs 1846 fixed slots plus 768 per literal context. With lc=3
      // and lp=0 that is 1846 + 768*8 = 7990 shorts, so bufferSize must be at least 15980 or
      // nothing is written.
      int length = array.length;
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
      // Slot layout: 0 match flags per state and position, 192 to 240 rep choice flags, 432
      // distance slots, 688 and 802 low distance bits, 818 match lengths, 1332 rep lengths, 1846
      // literals.
      for (int m = 0; m < probCount; ++m) {
         // 1024 is half of the 2048 scale used by rcDecodeBit, so every bit starts at even odds.
         model[m] = 1024;
      }
      rcInit(array, length);
      while (outPos < outSize) {
         int posState = outPos & posMask;
         if (rcDecodeBit(0 + (state << 4) + posState) == 0) {
            // The context is the low lp bits of the position plus the top lc bits of the previous
            // byte. With lc=3, prevByte 0xE0 gives 0xE0 >> 5 = 7.
            int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
            if (state < 4) {
               state = 0;
            } else if (state < 10) {
               state -= 3;
            } else {
               state -= 6;
            }
            // The first literal after any match uses the byte at rep0 as extra context.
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
                  // Short rep: copies one byte from rep0 and decodes no length.
                  state = state < 7 ? 9 : 11;
                  prevByte = outBuffer[outPos - rep0] & 0xFF;
                  outBuffer[outPos++] = (byte) prevByte;
                  continue;
               }
            } else {
               // The chosen older distance moves to the front and the ones before it shift back
               // one place.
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
            // A new match pushes the four recent distances back one place.
            rep3 = rep2;
            rep2 = rep1;
            rep1 = rep0;
            state = state < 7 ? 7 : 10;
            len = decodeLength(818, posState);
            // The distance slot context is the length, capped at 3.
            int posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6);
            int distance;
            // Slots of 4 and up carry an implied top of 2 or 3 plus numBits extra bits. Slot 6
            // gives numBits 2 and base 8, so distances 8 to 11. Slots of 14 and up take direct
            // bits plus four align bits.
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
            // Distances are coded zero-based, so rep0 = 1 copies the previous byte.
            rep0++;
         }
         // The shortest match is 2. The copy stops at outSize, so a match that runs past the end
         // is cut short.
         len += 2;
         do {
            prevByte = outBuffer[outPos - rep0] & 0xFF;
            outBuffer[outPos++] = (byte) prevByte;
         } while (--len > 0 && outPos < outSize);
      }
   }
}
