import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable 
{  

	static Sprite textRenderer;
	private static Sprite backLayer;
	private static Sprite bgSprite;
	private static Sprite fontSprite;
	private static Sprite iconSprite;
	public static Sprite[] spriteSets;
	private static Image backImage;
	public static DirectGraphics directGraphics;
	public static boolean fullScreen;
	static int scratchValue;
	public static final int[] colorPalette = {
		-16711936, -16733696, -16261377, -16759862
	};
	public static int[] LEVEL_TILES = {
		73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 
		120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120
	};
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
	public static final int[] TIME_LIMITS = {
		636, 420, 660, 480
	};
	public static boolean loaded = false;
	public static boolean dirty;
	static int overlayColor;
	static int centerY;
	static final int paletteTable[];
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
	public static int valueTable[];
	public static boolean freezeCamera;
	public static boolean edgeHit;
	public static boolean hitLeft;
	public static boolean busy;
	public static boolean closing;
	public static int currentSceneId;
	public static int auxValue;
	public static Actor currentActor;
	public static int fxBuffer[];
	public static final int barColorsBottom[];
	public static int currentStage;
	public static int levelIndex;
	public static boolean hardMode;
	public static Image backdrop;
	public static int focusLayer;
	public static int actorCount;
	private static Image bufferImage;
	public static Actor player;
	public static Actor bossActor;
	public static Actor pairedActorFirst;
	public static Actor pairedActorSecond;
	public static Actor cameraTarget;
	public static int bulletLimit;
	public static int enemyLimit;
	public static int maxUpdate;
	public static Actor actors[];
	public static int actorCount2;
	public static Actor activeActors[];
	public static int activeCount;
	public static Actor updateList[];
	public static int updateCount;
	public static int extraCount;
	public static int effectLimit;
	public static Actor cineActors[];
	public static int cineCount;
	public static byte flagBytes[];
	static short _levelData[];
	public static byte rawData[];
	private static String fileNames[];
	private static int spriteUsed[];
	public static short[][] tileMap;
	public static short currentRow[];
	public static int currentLevel;
	public static short levelCounts[];
	private static boolean resumeFromSave;
	public static boolean exitRequested2;
	static byte saveData[];
	static boolean stageActive;

	public static Actor findPartner(Actor lb)
	{
		if(lb == null)
			return null;
		for(int i = 0; i < actorCount2; i++)
			if(actors[i] != null && actors[i].partner == lb)
				return actors[i];

		return null;
	}
	public static Actor findActorById(int i)
	{
		// Search order is player, actors, then the pair; with duplicate uids the first match wins.
		if(player != null && player.uid == i)
			return player;
		for(int j = 0; j < actorCount2; j++)
			if(actors[j] != null && actors[j].uid == i)
				return actors[j];

		if(pairedActorFirst != null && i == pairedActorFirst.uid)
			return pairedActorFirst;
		if(pairedActorSecond != null && i == pairedActorSecond.uid)
			return pairedActorSecond;
		else
			return null;
	}
	private static void addCineActor(Actor lb)
	{
		// When the list is full, the actor is dropped with only a console message.
		if(cineCount >= effectLimit)
		{
			System.out.print((new StringBuffer()).append("s_cine_actors_num exceed maxnum").append(effectLimit).toString());
			return;
		} else
		{
			cineActors[cineCount++] = lb;
			return;
		}
	}
	private static void clearCineActors()
	{
		for(int i = 0; i < cineCount; i++)
			cineActors[i] = null;

		cineCount = 0;
	}
	private static Actor findCineActorById(int i)
	{
		for(int j = 0; j < cineCount; j++)
			if(cineActors[j] != null && cineActors[j].uid == i)
				return cineActors[j];

		return null;
	}
	// Each actor occupies an 18-byte record in Actor.byteData
	public static void storeActor(Actor lb, int i)
	{
		// Record i starts at byte i * 18, so record 3 is bytes 54..71. Layout: facing byte, frame2
		// byte, posX and posY as shorts, then state, flags and timer as ints. facing and frame2
		// are cut to 8 bits and posX and posY to 16, so values outside those ranges do not survive
		// a store and load.
		Actor.byteData[i * 18] = (byte)lb.facing;
		Actor.byteData[i * 18 + 1] = (byte)lb.frame2;
		writeShort(Actor.byteData, i * 18 + 2, (short)lb.posX);
		writeShort(Actor.byteData, i * 18 + 4, (short)lb.posY);
		writeInt(Actor.byteData, i * 18 + 6, lb.state);
		writeInt(Actor.byteData, i * 18 + 10, lb.flags);
		writeInt(Actor.byteData, i * 18 + 14, lb.timer);
	}
	private static void loadActor(Actor lb, int i)
	{
		lb.facing = Actor.byteData[i * 18];
		lb.frame2 = Actor.byteData[i * 18 + 1];
		lb.posX = readShort(Actor.byteData, i * 18 + 2);
		lb.posY = readShort(Actor.byteData, i * 18 + 4);
		lb.state = readInt2(Actor.byteData, i * 18 + 6);
		lb.flags = readInt2(Actor.byteData, i * 18 + 10);
		lb.timer = readInt2(Actor.byteData, i * 18 + 14);
	}
	public static void storeActorConfig(Actor lb)
	{
		// Fixed 28-byte layout of shorts at even offsets 0..26; every value is cut to 16 bits.
		// clockwise is stored as 1 or 0 and read back as true only when equal to 1.
		writeShort(Actor.flagBytes, 0, (short)lb.aimDir);
		writeShort(Actor.flagBytes, 2, (short)lb.stepX);
		writeShort(Actor.flagBytes, 4, (short)lb.phase);
		writeShort(Actor.flagBytes, 6, (short)lb.anchorY2);
		writeShort(Actor.flagBytes, 8, (short)lb.dirY);
		writeShort(Actor.flagBytes, 10, (short)lb.anchorX);
		writeShort(Actor.flagBytes, 12, (short)lb.anchorY);
		writeShort(Actor.flagBytes, 14, (short)Actor.centerX3);
		writeShort(Actor.flagBytes, 16, (short)Actor.centerY2);
		writeShort(Actor.flagBytes, 18, (short)Actor.dashLength);
		writeShort(Actor.flagBytes, 20, (short)Actor.angleStep2);
		writeShort(Actor.flagBytes, 22, (short)Actor.angle);
		writeShort(Actor.flagBytes, 24, (short)(Actor.clockwise ? 1 : 0));
		writeShort(Actor.flagBytes, 26, (short)Actor.aimAngle);
	}
	private static void loadActorConfig(Actor lb)
	{
		lb.aimDir = readShort(Actor.flagBytes, 0);
		lb.stepX = readShort(Actor.flagBytes, 2);
		lb.phase = readShort(Actor.flagBytes, 4);
		lb.anchorY2 = readShort(Actor.flagBytes, 6);
		lb.dirY = readShort(Actor.flagBytes, 8);
		lb.anchorX = readShort(Actor.flagBytes, 10);
		lb.anchorY = readShort(Actor.flagBytes, 12);
		Actor.centerX3 = readShort(Actor.flagBytes, 14);
		Actor.centerY2 = readShort(Actor.flagBytes, 16);
		Actor.dashLength = readShort(Actor.flagBytes, 18);
		Actor.angleStep2 = readShort(Actor.flagBytes, 20);
		Actor.angle = readShort(Actor.flagBytes, 22);
		Actor.clockwise = readShort(Actor.flagBytes, 24) == 1;
		Actor.aimAngle = readShort(Actor.flagBytes, 26);
	}
	// Each actor occupies a 20-byte record in Actor.statsBytes
	public static void storeActorRecord(Actor lb, int i)
	{
		writeShort(Actor.statsBytes, i * 20 + 0, (short)lb.posX);
		writeShort(Actor.statsBytes, i * 20 + 2, (short)lb.posY);
		// velX and velY are cut to short before being written as ints, so only 16 bits of velocity
		// survive. Record i starts at i * 20, so record 2 is bytes 40..59.
		writeInt(Actor.statsBytes, i * 20 + 4, (short)lb.velX);
		writeInt(Actor.statsBytes, i * 20 + 8, (short)lb.velY);
		writeInt(Actor.statsBytes, i * 20 + 12, lb.state);
		writeInt(Actor.statsBytes, i * 20 + 16, lb.flags);
	}
	private static void loadActorRecord(Actor lb, int i)
	{
		lb.posX = readShort(Actor.statsBytes, i * 20 + 0);
		lb.posY = readShort(Actor.statsBytes, i * 20 + 2);
		lb.velX = readInt2(Actor.statsBytes, i * 20 + 4);
		lb.velY = readInt2(Actor.statsBytes, i * 20 + 8);
		lb.state = readInt2(Actor.statsBytes, i * 20 + 12);
		lb.flags = readInt2(Actor.statsBytes, i * 20 + 16);
	}
	private static boolean isSpecialCode(int i)
	{
		return i == 35 || i == 23 || i == 48 || i == 82;
	}
	private static void loadStage(boolean flag)
	{
		int k = 0;
		// When not resuming, every slot flag is cleared, so every record spawns.
		if(!flag)
			for(int j = 0; j < bulletLimit; j++)
				flagBytes[j] = 0;

		int i = 0;
		// Each record in rawData is a count byte followed by that many little-endian shorts. The
		// low byte is masked and the high byte keeps its sign. k1 is the offset of the first
		// short, which is what the Actor constructor receives.
		while(k < rawData.length) 
		{
			byte l = rawData[k++];
			int k1 = k;
			for(int i1 = 0; i1 < l; i1++)
				_levelData[i1] = (short)((rawData[k++] & 0xff) + (rawData[k++] << 8));

			boolean flag1 = false;
			// Records whose id (_levelData[1]) is in currentRow[0..currentLevel] are skipped,
			// except on stage 16. They still advance i so that slot numbers stay aligned with
			// flagBytes.
			if(currentStage != 16)
			{
				for(int j1 = 0; j1 <= currentLevel; j1++)
					if(currentRow[j1] != _levelData[1])
						continue;
					else
					{
						flag1 = true;
						break;
					}

			}
			if(flag1)
			{
				i++;
				continue;
			}
			Actor lb = null;
			short word0;
			if((word0 = _levelData[0]) != 0)
			{
				// Only non-player records take a slot. On a resume, a slot marked -99 whose kind
				// is a special code stays removed; every other slot is reset to 0 and spawned.
				int slot = i++;
				if(!flag)
					lb = new Actor(_levelData, k1, l);
				else
				if(flagBytes[i - 1] != -99 || !isSpecialCode(word0))
				{
					flagBytes[i - 1] = 0;
					lb = new Actor(_levelData, k1, l);
				} else
				{
					continue;
				}
				lb.spawnIndex = slot;
			}

			if(word0 == 0)
			{
				if(player == null)
					player = new Actor(_levelData, k1, l);
				continue;
			}
			// Only the first two kind-69 records are kept; later ones still use up a slot.
			if(word0 == 69)
			{
				if(pairedActorFirst == null)
				{
					pairedActorFirst = new Actor(_levelData, k1, l);
					continue;
				}
				if(pairedActorSecond == null)
					pairedActorSecond = new Actor(_levelData, k1, l);
				continue;
			}
			addActor(lb);		
			if(lb.kind == 28 && cameraTarget == null)
			{
				cameraTarget = lb;
			}
			actors[actorCount2 - 1].spawnIndex = i - 1;
			lb.applyInput();
		}
		resetDrops();
	}
	private static void resetAll()
	{
		for(int i = 0; i < actorCount2; i++)
			if(actors[i] != null)
			{
				actors[i].release();
				actors[i] = null;
			}

		clearActorLists();
		endScreen();
		Actor.projectiles = null;
		Actor.bullets = null;
		actorCount2 = 0;
		extraCount = 0;
		actorCount = 0;
		player = null;
		pairedActorFirst = null;
		pairedActorSecond = null;
		bossActor = null;
		currentActor = null;
		cameraTarget = null;
		Actor.childSprites = null;
		Actor.enemies = null;
		Actor.blockers = null;
		currentSceneId = -1;
		closing = false;
		restoreBytes();
	}
	private static void loadTitleSprites()
			throws Exception
	{
		openResource("/1");
		textRenderer = loadModel(0);
		closeResource();
	}
	private static void loadPairSprites()
			throws Exception
	{
		// "/2" is left open; loadSprite17 reads from it and closes it, so that call must come
		// next.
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
		spriteSets[17] = loadModel(17);
		closeResource();
	}
	private static void loadLevelFile(int i)
			throws Exception
	{
		openResource(fileNames[i]);
		byte abyte0[] = readBlock(0);
		byte abyte1[] = readBlock(1);
		closeResource();
		// Block 0 becomes the actor record stream and block 1 the scripts. The resource is closed
		// before either is used.
		rawData = abyte0;
		loadScripts(abyte1);
	}
	private static void buildSpriteFlags()
	{
		for(int i = 0; i < 52; i++)
			spriteUsed[i] = 0;

		// Holds up to 20 shorts per record. Only the kind, aword0[0], is used here.
		short aword0[] = new short[20];
		int j = 0;
		do
		{
			if(j >= rawData.length)
				break;
			int k = rawData[j++];
			for(int l = 0; l < k; l++)
				aword0[l] = (short)((rawData[j++] & 0xff) + (rawData[j++] << 8));

			// An animKeys entry of -1 means no sprite. markSprite also ignores negative indexes.
			if(aword0[0] < Actor.animKeys.length && Actor.animKeys[aword0[0]] != -1)
				spriteUsed[Actor.animKeys[aword0[0]]] = 1;
			if(aword0[0] == 42 || aword0[0] == 78)
			{
				markSprite(18);
				if(aword0[0] == 78)
					markSprite(44);
			} else
			if(aword0[0] == 41)
			{
				markSprite(29);
				markSprite(30);
				markSprite(36);
			}
			if(aword0[0] == 68)
				markSprite(2);
			else
			if(aword0[0] == 38)
				markSprite(20);
		} while(true);
		markSprite(17);
		markSprite(50);
		if(currentStage <= 1)
			markSprite(22);
		markSprite(31);
		markSprite(37);
		markSprite(16);
		markSprite(38);
		markSprite(51);
		markSprite(42);
		if(currentStage <= 1)
			markSprite(23);
		if(currentStage == 0)
		{
			markSprite(35);
			markSprite(49);
			markSprite(13);
		} else
		if(currentStage == 6)
		{
			markSprite(48);
			markSprite(49);
			markSprite(13);
			markSprite(14);
			markSprite(11);
		} else
		if(currentStage == 8)
		{
			markSprite(48);
			markSprite(49);
			markSprite(13);
		} else
		if(currentStage == 9)
		{
			markSprite(48);
			markSprite(49);
		} else
		if(currentStage == 4)
			markSprite(49);
		else
		if(currentStage == 16)
		{
			markSprite(39);
			markSprite(49);
		} else
		if(currentStage == 10)
		{
			markSprite(44);
			markSprite(26);
			markSprite(48);
		}
		markSprite(38);
		if(spriteUsed[Actor.animKeys[14]] == 1)
			markSprite(25);
		// Sprite 19 is also needed on every stage other than 4 and 6.
		if(spriteUsed[Actor.animKeys[73]] == 1 || spriteUsed[Actor.animKeys[83]] == 1 || currentStage != 4 && currentStage != 6)
			markSprite(19);
		if(spriteUsed[Actor.animKeys[13]] == 1)
			markSprite(11);
		if(spriteUsed[Actor.animKeys[90]] == 1)
			markSprite(14);
		if(spriteUsed[Actor.animKeys[90]] == 1 || spriteUsed[Actor.animKeys[92]] == 1)
			markSprite(15);
		if(spriteUsed[Actor.animKeys[83]] == 1)
		{
			markSprite(19);
			markSprite(44);
		}
		markSprite(3);
	}
	private static void markSprite(int i)
	{
		if(i >= 0)
			spriteUsed[i] = 1;
	}
	// Runs one step of stage loading; returns true once the final step has run
	private static boolean runLoadStep(int i)
	{
		try
		{
			if(i == 1)
			{
				backImage = null;
				hardMode = false;
				loadStrings(currentStage == 16 ? 12 : currentStage + 1);
				if(currentStage == 8 || currentStage == 9)
				{
					focusLayer = -1;
				}
				return false;
			}
			if(i == 3)
			{			
				createBuffer();
				return false;
			}
			// Steps 4..13 load sheets 0..9. Step 16 falls through to the gc branch below.
			if(i < 14)
			{
				loadSheet(i - 4, currentStage);
				return false;
			}
			if(i < 15)
			{
				loadSection(currentStage, true);
				return false;
			}
			if(i == 15)
			{
				loadLevelFile(currentStage);
				return false;
			}
			// The resource opened here stays open through the sprite steps and is closed at step
			// 70.
			if(i == 17)
			{
				openResource("/2");
				buildSpriteFlags();
				return false;
			}
			// Steps 18..69 handle sprites 0..51, one per step. Sprites 31 and 17 come from
			// loadPairSprites and loadSprite17 and are not reloaded here.
			if(i < 70 && i > 17)
			{
				int j = i - 18;
				if(spriteUsed[j] == 1)
				{
					if(31 != j && 17 != j)
						spriteSets[j] = loadModel(j);
					if(j == 20)
					{
						Sprite.applyTint(spriteSets[j], 0, 16768066);
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
					// Sprite 30 is drawn into sprite 29 and then dropped. This relies on 29 having
					// been loaded one step earlier.
					if(j == 30)
					{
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
						Sprite.applyTint(spriteSets[j], 0, -16736257);
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
					// On stage 0, sprite 6 builds scaled frames and keeps its raw data.
					if(j == 6 && currentStage == 0)
					{
						spriteSets[j].frameDelay = 10;
						spriteSets[j].buildScaledFrames();
						return false;
					}
					if(j == 24 || j == 25 || j == 27 || j == 28 || j == 12 || j == 0 || j == 49 || j == 5 || j == 7 || j == 8 || j == 9 || j == 12 || j == 14 || j == 15 || j == 16 || j == 21 || j == 33 || j == 23 || j == 41 || j == 35 || j == 42 || j == 13 || j == 11)
					{
						spriteSets[j].renderFrames(0, 0, -1, -1);
						spriteSets[j].releaseRawData();
						return false;
					}
				}
				return false;
			}
			if(i == 70)
			{
				closeResource();
				loadIcons();
				return false;
			}
			if(i == 75)
				return false;
			if(i == 76)
			{
				System.gc();
				return false;
			}
			if(i == 77)
				return false;
			if(i == 78)
			{
				// loadLevelTables must run before either stage build, because loadStage reads
				// currentRow, currentLevel and flagBytes.
				loadLevelTables();
				if(resumeFromSave)
				{
					loadStage2(true);
					restoreState();
					updateActors3();
					resumeFromSave = false;
					return false;
				}
				loadStage(false);
				return false;
			}
			// Steps up to 78 not handled above only collect garbage. The first step above 78
			// finishes loading.
			if(i <= 78)
			{
				System.gc();
				return false;
			} else
			{
				Actor.showIcon(Actor.activeCount2);
				return true;
			}
		}
		catch(Exception exception)
		{
			// An exception is printed, and the step reports loading as not finished.
			exception.printStackTrace();
		}
		return false;
	}
	private static void unloadAll()
	{
		resetAll();
		rawData = null;
		stageActive = false;
		Actor.resetGame();
		clearSorted();
		releaseScripts();
		releaseTileAtlas();
		releaseBuffers();
		bgSprite = null;
		fontSprite = null;
		iconSprite = null;
		backLayer = null;
		for(int i = 0; i < 52; i++)
		{
			// Sprites 31, 33 and 17 are loaded once, outside stage loading, and survive an unload.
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
		// String tables 1..12 match the indexes loaded in step 1, where stage 16 uses 12.
		for(int k = 1; k < 13; k++)
			unloadStrings(k);

		System.gc();
	}
	private static void clearActorLists()
	{
		// Each listed actor's attached link is cleared before the list drops it.
		for(int i = 0; i < enemyLimit; i++)
			if(activeActors[i] != null)
			{
				activeActors[i].attached = null;
				activeActors[i] = null;
			}

		activeCount = 0;
		updateCount = 0;
		for(int j = 0; j < maxUpdate; j++)
			if(updateList[j] != null)
			{
				updateList[j].attached = null;
				updateList[j] = null;
			}

		// The count is reset first; the loop then walks the whole effectLimit capacity.
		cineCount = 0;
		for(int k = 0; k < effectLimit; k++)
			if(cineActors[k] != null)
			{
				cineActors[k].attached = null;
				cineActors[k] = null;
			}

	}
	private static void loadLevelTables()
	{
		// Stage 16 returns early and keeps the previous currentLevel and currentRow; loadStage
		// does not check them on that stage.
		if(currentStage == 16)
			return;
		// saveData layout: 11 level counts at 90..111, then an 11 by 30 short table at 112..771,
		// with slot flags from 1127. Stage 4 pair data follows at 772.
		for(int i = 0; i < 11; i++)
			levelCounts[i] = readShort(saveData, 90 + 2 * i);

		currentLevel = levelCounts[currentStage];
		for(int j = 0; j < 11; j++)
		{
			for(int k = 0; k < 30; k++)
				tileMap[j][k] = readShort(saveData, 112 + j * 30 * 2 + k * 2);

		}
		// currentRow is the tileMap row itself rather than a copy, so writes through it change
		// tileMap.
		currentRow = tileMap[currentStage];
		for(int l = 0; l < bulletLimit; l++)
			flagBytes[l] = readByte(saveData, 1127 + l);

	}
	private static void resetCameraDefaults()
	{
		// Same values as the field initializers.
		idleFrames = 60;
		timeLimit = 60;
		baseSpeed = 60;
		baseDelay = 60;
		deathCount = 0;
		moveCount = 0;
		credits = 0;
	}
	private static void restoreState()
	{
		if(currentStage == 4)
		{
			Actor.boostEnabled = readByte(saveData, 772) == 1;
			if(pairedActorFirst != null && Actor.boostEnabled)
			{
				// Byte 772 is the boost flag; both paired actors then take the same position
				// (shorts 773 and 775) and state (int 777..780).
				pairedActorSecond.posX = pairedActorFirst.posX = readShort(saveData, 773);
				pairedActorSecond.posY = pairedActorFirst.posY = readShort(saveData, 775);
				pairedActorSecond.state = pairedActorFirst.state = readInt2(saveData, 777);
			}
		}
		if(player != null && !exitRequested2)
		{
			player.posX = readShort(saveData, 18);
			player.posY = readShort(saveData, 20);
			player.facingLeft2 = readShort(saveData, 22) == 1;
			hardMode = readShort(saveData, 24) == 1;
			// Stages 6 and 9 place the restored player 20 units higher.
			if(currentStage == 6)
				player.posY -= 20;
			if(currentStage == 9)
				player.posY -= 20;
		}
		restoreSettings();
		Actor.fruitTimer = readShort(saveData, 28);
		if(player != null && !exitRequested2)
		{
			// The player's state is set only after restoreSettings has run.
			short word0 = readShort(saveData, 26);
			player.setState(word0);
		}
		for(int i = 0; i < 3; i++)
			Actor.collected[i] = readByte(saveData, 802 + i);

	}
	private static void restoreSettings()
	{
		// Offsets 30..79: four 2-entry short arrays interleaved at 32..47, fxBuffer at 48..63, six
		// counters at 64..75, and credits as an int at 76..79. The counters are not stored in
		// declaration order, so these offsets must match whatever writes saveData.
		Actor.activeCount2 = readShort(saveData, 30);
		for(int i = 0; i < 2; i++)
		{
			Actor.difficulty[i] = readShort(saveData, 32 + 2 * i);
			Actor.bestTimes[i] = readShort(saveData, 36 + 2 * i);
			Actor.comboIndex[i] = readShort(saveData, 40 + 2 * i);
			Actor.colorTable[i] = readShort(saveData, 44 + 2 * i);
		}
		timeLimit = readShort(saveData, 64);
		idleFrames = readShort(saveData, 66);
		deathCount = readShort(saveData, 68);
		baseDelay = readShort(saveData, 70);
		baseSpeed = readShort(saveData, 72);
		moveCount = readShort(saveData, 74);
		credits = readInt2(saveData, 76);
		for(int j = 0; j < 8; j++)
			fxBuffer[j] = readShort(saveData, 48 + j * 2);

		// One flag byte each at 781..791. bonus6 comes before bonus5.
		Actor.bonus1 = readByte(saveData, 781) == 1;
		Actor.bonus2 = readByte(saveData, 782) == 1;
		Actor.bonus3 = readByte(saveData, 783) == 1;
		Actor.bonus4 = readByte(saveData, 784) == 1;
		Actor.bonus6 = readByte(saveData, 785) == 1;
		Actor.bonus5 = readByte(saveData, 786) == 1;
		Actor.bonus7 = readByte(saveData, 787) == 1;
		Actor.bonus8 = readByte(saveData, 788) == 1;
		Actor.autoAim = readByte(saveData, 789) == 1;
		Actor.bonus10 = readByte(saveData, 790) == 1;
		Actor.bonus11 = readByte(saveData, 791) == 1;
	}
}
