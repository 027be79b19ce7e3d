/*
 * Drives the MIDlet through Phone, one test for each job, painting frames by hand and sending keys
 * as key events, then checks the screen number and static fields read by reflection. Each test
 * boots a fresh MIDlet with an empty record store. Most tests then walk to the main menu, or on
 * into stage 0's play, through Phone's helpers. The After hook ends whatever game is still
 * running, so the next start runs alone. Tests that need a save exit through the pause menu, which
 * ends the MIDlet and writes the record store, then start again with keepSave so the save is read
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** One test for each job of the game (jobs.md), played through the MIDlet as a user would. */
public class JobsTest {

    /**
     * The game under test. stop ends it after each test; a test that has already ended the MIDlet
     * sets this to null so the hook does not set a screen and wait on it again.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Keeps the started phone in the field so the After hook can end it even when an assertion
     * fails midway; false empties the record store before the start.
     */
    private Phone boot() throws Exception {
        return phone = Phone.start(false);
    }

    @Test
    public void start() throws Exception {
        boot();
        // After 20 hand-painted frames the game is still on the loading screen; until then allows
        // up to 60 more frames for screen 23 and fails otherwise.
        phone.frames(20);
        assertEquals("loading screen", 1, phone.screen());
        phone.until(23, 60);
        assertNotNull("font loaded", phone.get("textRenderer"));
        assertNotNull("string table 0", ((String[][]) phone.get("strings"))[0]);
        // The left soft key on screen 23 leads to screen 18 with sound switched on; fire then
        // opens the main menu.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(18, phone.screen());
        assertTrue("sound on", ((Boolean) phone.get("soundOn")).booleanValue());
        phone.press(Phone.FIRE);
        assertEquals("main menu", 2, phone.screen());
    }

    @Test
    public void mainMenu() throws Exception {
        boot().toMainMenu();
        // The cursor starts on row 0. A down press lands on row 2 because row 1 is hidden, and an
        // up press skips it again on the way back.
        assertEquals(0, phone.num("menuCursor"));
        phone.press(Phone.DOWN);
        assertEquals("past the hidden entry to sound", 2, phone.num("menuCursor"));
        phone.press(Phone.UP);
        assertEquals("back past the hidden entry", 0, phone.num("menuCursor"));
        // From row 0, down, down and up end on row 2 as well.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        assertEquals(2, phone.num("menuCursor"));
        // Fire toggles sound in place, so the screen stays the main menu while soundOn turns
        // false.
        phone.press(Phone.FIRE);
        assertEquals("fire activates the entry under the cursor (sound)", 2, phone.screen());
        assertFalse(((Boolean) phone.get("soundOn")).booleanValue());
    }

    @Test
    public void soundOnOff() throws Exception {
        boot().toMainMenu();
        // midiPlayers[0] is the title music, which is already started when the main menu is
        // reached.
        Player music = ((Player[]) phone.get("midiPlayers"))[0];
        assertEquals("title music plays", Player.STARTED, music.getState());
        // Label 6 is the sound entry. Turning sound off must stop the player; the cursor stays on
        // the entry, so a plain fire turns sound back on and the title music restarts.
        phone.select(6);
        assertFalse(((Boolean) phone.get("soundOn")).booleanValue());
        assertTrue("every player stopped", music.getState() != Player.STARTED);
        phone.press(Phone.FIRE);
        assertTrue(((Boolean) phone.get("soundOn")).booleanValue());
        assertEquals("music again", Player.STARTED, music.getState());
    }

    @Test
    public void help() throws Exception {
        boot().toMainMenu();
        // Label 7 opens help on screen 5, where menuCursor counts pages: right moves from page 0
        // to 1, and two lefts from page 1 wrap to page 3.
        phone.select(7);
        assertEquals(5, phone.screen());
        phone.press(Phone.RIGHT);
        assertEquals("next page", 1, phone.num("menuCursor"));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals("back past the first page", 3, phone.num("menuCursor"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the menu", 2, phone.screen());
    }

    @Test
    public void about() throws Exception {
        boot().toMainMenu();
        phone.select(8);
        assertEquals(6, phone.screen());
        // Entry 28 of string table 0 is the about text; it must hold 1.0.0 somewhere after its
        // first character and no X.X.X.
        String about = ((String[][]) phone.get("strings"))[0][28];
        assertTrue(about, about.indexOf("X.X.X") < 0 && about.indexOf("1.0.0") > 0);
        // textScrollY must decrease within three frames with no key pressed.
        int y = phone.num("textScrollY");
        phone.frames(3);
        assertTrue("the text scrolls", phone.num("textScrollY") < y);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.screen());
    }

    @Test
    public void exit() throws Exception {
        // exitFromPlay answers yes to exit from the pause menu and waits for the game's thread to
        // end; after that the screen is 11.
        boot().toMainMenu().toPlay();
        exitFromPlay();
        assertEquals("yes ends the game", 11, phone.screen());
        // The memory record store outlives the ended MIDlet, so the save can be read here; byte 16
        // of record 1 must be 1 for a game in progress.
        RecordStore store = RecordStore.openRecordStore("/dvseed.sav", false);
        byte[] save = store.getRecord(1);
        assertEquals("the game in progress was saved", 1, save[16]);
        // The MIDlet has already ended, so the field is cleared to keep the After hook from
        // setting a screen and waiting on it again.
        phone = null;
    }

    @Test
    public void newGame() throws Exception {
        boot().toMainMenu();
        // Label 1 is new game: story (20), the left soft key to the map (19), 40 frames then fire
        // to the stage load (9), then 85 frames then fire into play (8) with a player actor.
        phone.select(1);
        assertEquals("story", 20, phone.screen());
        phone.press(Phone.LEFT_SOFT);
        assertEquals("map", 19, phone.screen());
        phone.frames(40);
        phone.press(Phone.FIRE);
        assertEquals("stage load", 9, phone.screen());
        phone.frames(85);
        phone.press(Phone.FIRE);
        assertEquals("play", 8, phone.screen());
        assertNotNull(phone.player());
    }

    @Test
    public void playAStage() throws Exception {
        boot().toMainMenu().toPlay();
        Object player = phone.player();
        // posX comes from the player object and viewX from GameCanvas. Holding right for 40 frames
        // must move the player more than 100 units and push the camera right.
        int x = Phone.numOf(player, "posX"), camera = phone.num("viewX");
        phone.down(Phone.RIGHT);
        phone.frames(40);
        phone.up(Phone.RIGHT);
        assertTrue("walks", Phone.numOf(player, "posX") > x + 100);
        assertTrue("the camera follows", phone.num("viewX") > camera);
        // One up press starts a jump, seen as a negative vertical velocity; 30 more frames pass
        // before the fight.
        phone.press(Phone.UP);
        assertTrue("jumps", Phone.numOf(player, "velY") < 0);
        phone.frames(30);
        // The first hostile comes at the player; blows beat it and pay.
        int money = phone.num("money");
        // Fire is pressed up to 40 times and stops as soon as money changes, so the test does not
        // depend on how many blows the hostile takes.
        for (int i = 0; i < 40 && phone.num("money") == money; i++) {
            phone.press(Phone.FIRE);
        }
        assertTrue("beaten for money", phone.num("money") > money);
        int magic = phone.num("playerMagic");
        // Key 1 casts a spell; eight frames later playerMagic must be lower.
        phone.press('1');
        phone.frames(8);
        assertTrue("the spell costs magic", phone.num("playerMagic") < magic);
        // The second hostile hurts a player who walks into it.
        int health = phone.num("playerHealth");
        // Right stays held while up to 100 frames run, stopping at the first loss of health.
        phone.down(Phone.RIGHT);
        for (int i = 0; i < 100 && phone.num("playerHealth") == health; i++) {
            phone.frames(1);
        }
        assertTrue("hurt", phone.num("playerHealth") < health);
        // With godMode set, further hits leave health alone, so the walk right can run up to 300
        // frames until a runnable script appears; right is released only afterwards.
        phone.set("Actor", "godMode", Boolean.TRUE);
        for (int i = 0; i < 300 && !scriptRuns(); i++) {
            phone.frames(1);
        }
        phone.up(Phone.RIGHT);
        assertTrue("the goal starts the stage script", scriptRuns());
        // Two frames let the script show messageText and start a vertical shake; fire then
        // dismisses it, and screen 15 must follow within 40 frames.
        phone.frames(2);
        assertNotNull("its dialog", phone.get("messageText"));
        assertTrue("and shake", phone.num("shakeTicksY") > 0);
        phone.press(Phone.FIRE);
        phone.until(15, 40);
    }

    private boolean scriptRuns() throws Exception {
        // hasRunnableScript is a static GameCanvas method; Phone.call finds it by name and
        // argument count.
        return ((Boolean) phone.call("hasRunnableScript")).booleanValue();
    }

    @Test
    public void gameOver() throws Exception {
        boot().toMainMenu().toPlay();
        // Health 1 makes the first hit fatal, so walking right must reach screen 12 within 200
        // frames. On that screen the left soft key retries.
        phone.set("GameCanvas", "playerHealth", Integer.valueOf(1));
        phone.down(Phone.RIGHT);
        phone.until(12, 200);
        phone.up(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("retry restarts the stage", 8, phone.screen());
        // Retry puts the player back at posX 60 with health equal to the maximum.
        assertEquals(60, Phone.numOf(phone.player(), "posX"));
        assertEquals(phone.num("playerMaxHealth"), phone.num("playerHealth"));
        // The second death is answered with the right soft key instead, which leaves for the map.
        phone.set("GameCanvas", "playerHealth", Integer.valueOf(1));
        phone.down(Phone.RIGHT);
        phone.until(12, 200);
        phone.up(Phone.RIGHT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("quit leaves the stage for the map", 19, phone.screen());
    }

    @Test
    public void pauseMenu() throws Exception {
        boot().toMainMenu().toPlay();
        // The left soft key in play opens the pause menu (14), where label 12 resumes.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(14, phone.screen());
        phone.select(12);
        assertEquals("resume", 8, phone.screen());
        phone.press(Phone.LEFT_SOFT);
        // Label 0 followed by the left soft key quits, in the same way exitFromPlay answers yes.
        // The game then shows the main menu and has no player.
        phone.select(0);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("quit to the main menu", 2, phone.screen());
        assertNull(phone.player());
    }

    @Test
    public void upgrades() throws Exception {
        boot().toMainMenu().toPlay();
        // The right soft key in play opens the upgrades screen (31).
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(31, phone.screen());
        // With 600 money, holding fire for 100 frames buys attack level 1 in the first row; 100
        // money is left, so that level cost 500.
        phone.set("GameCanvas", "money", Integer.valueOf(600));
        phone.down(Phone.FIRE);
        phone.frames(100);
        phone.up(Phone.FIRE);
        assertEquals("holding fire pays for the first row's next level", 1,
                ((int[]) phone.get("Actor", "attackLevel"))[0]);
        assertEquals(100, phone.num("money"));
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to play", 8, phone.screen());
    }

    @Test
    public void continueGame() throws Exception {
        boot().toMainMenu().toPlay();
        // Walking right for 20 frames, then 5 still frames, moves the player off its start, so a
        // restored posX shows the position was saved.
        phone.down(Phone.RIGHT);
        phone.frames(20);
        phone.up(Phone.RIGHT);
        phone.frames(5);
        phone.set("GameCanvas", "money", Integer.valueOf(777));
        ((int[]) phone.get("Actor", "guardLevel"))[1] = 2;
        int x = Phone.numOf(phone.player(), "posX");
        exitFromPlay();
        // keepSave keeps the record store written by the exit; the main menu then has currentMenu
        // 2, the menu with a continue entry.
        phone = Phone.start(true).toMainMenu();
        assertEquals("the menu offers continue", 2, phone.num("currentMenu"));
        // Label 2 continues through the stage load (9) into play (8), with position, money and
        // guard level as they were saved.
        phone.select(2);
        assertEquals(9, phone.screen());
        phone.frames(85);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.screen());
        assertEquals("the player where it was", x, Phone.numOf(phone.player(), "posX"));
        assertEquals(777, phone.num("money"));
        assertEquals(2, ((int[]) phone.get("Actor", "guardLevel"))[1]);
    }

    /** Pause menu, exit, yes: the MIDlet ends and saves the game. */
    private void exitFromPlay() throws Exception {
        // Label 9 is exit in the pause menu. The left soft key answers yes, and awaitEnd joins the
        // game's thread for up to 5 seconds.
        phone.press(Phone.LEFT_SOFT);
        phone.select(9);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitEnd();
    }

    @Test
    public void selectStage() throws Exception {
        boot().toMainMenu();
        // Unlocking stage 1, then storing and syncing the state, writes a save without playing;
        // the phone then stops and starts again, keeping that save.
        phone.set("GameCanvas", "unlockedStages", Integer.valueOf(1));
        phone.call("storeState", Integer.valueOf(1));
        phone.call("syncSave", Boolean.TRUE);
        phone.stop();
        phone = Phone.start(true).toMainMenu();
        // Label 3 opens the map (19). After 40 frames a right press moves to stage 1, and 30
        // frames later a second right press stays on stage 1.
        phone.select(3);
        assertEquals(19, phone.screen());
        phone.frames(40);
        phone.press(Phone.RIGHT);
        phone.frames(30);
        assertEquals("the unlocked second stage", 1, phone.num("selectedStage"));
        phone.press(Phone.RIGHT);
        phone.frames(30);
        assertEquals("the third is locked", 1, phone.num("selectedStage"));
        // Fire starts stage 1's load; after 85 frames, fire enters play with currentLevel 1.
        phone.press(Phone.FIRE);
        phone.frames(85);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.screen());
        assertEquals(1, phone.num("currentLevel"));
    }

    @Test
    public void save() throws Exception {
        boot().toMainMenu().toPlay();
        // Money and maximum health are set directly. After the exit, a keepSave start must restore
        // both by the time the boot reaches screen 23, before any menu.
        phone.set("GameCanvas", "money", Integer.valueOf(1234));
        phone.set("GameCanvas", "playerMaxHealth", Integer.valueOf(80));
        exitFromPlay();
        phone = Phone.start(true);
        phone.until(23, 80);
        assertEquals("money came back", 1234, phone.num("money"));
        assertEquals("settings came back", 80, phone.num("playerMaxHealth"));
    }

    @Test
    public void rotateNotice() throws Exception {
        boot().toMainMenu();
        // sizeChanged is called on the canvas by name. A 320x240 size switches to screen 555;
        // going back to 240x320 restores the screen shown before, here the main menu (2).
        Phone.callOn(phone.canvas.getClass(), phone.canvas, "sizeChanged", Integer.valueOf(320), Integer.valueOf(240));
        assertEquals(555, phone.screen());
        phone.frames(2);
        Phone.callOn(phone.canvas.getClass(), phone.canvas, "sizeChanged", Integer.valueOf(240), Integer.valueOf(320));
        assertEquals("the screen before", 2, phone.screen());
    }

    @Test
    public void hostPauseResume() throws Exception {
        boot().toMainMenu().toPlay();
        // Phone.start paused the game's drawing. startApp must unpause it, and within 400 ms the
        // game's own loop must advance frameCounter with no test frames.
        int frames = phone.num("frameCounter");
        Phone.callOn(phone.midlet.getClass(), phone.midlet, "startApp");
        Thread.sleep(400);
        assertFalse("startApp resumes drawing", ((Boolean) phone.get("renderingPaused")).booleanValue());
        assertTrue("the game's own loop paints again", phone.num("frameCounter") > frames);
        // pauseApp sets renderingPaused at once. After 200 ms for a round already under way,
        // frameCounter must stay still for 300 ms.
        Phone.callOn(phone.midlet.getClass(), phone.midlet, "pauseApp");
        assertTrue("pauseApp stops drawing", ((Boolean) phone.get("renderingPaused")).booleanValue());
        Thread.sleep(200);
        frames = phone.num("frameCounter");
        Thread.sleep(300);
        assertEquals(frames, phone.num("frameCounter"));
    }

    @Test
    public void secretCode() throws Exception {
        boot().toMainMenu();
        // Typing 1005 on the main menu turns on god mode; in play, two star presses leave money at
        // 50000.
        phone.press('1');
        phone.press('0');
        phone.press('0');
        phone.press('5');
        assertTrue("god mode", ((Boolean) phone.get("Actor", "godMode")).booleanValue());
        phone.toPlay();
        phone.press('*');
        phone.press('*');
        assertEquals(50000, phone.num("money"));
    }

    @Test
    public void sounds() throws Exception {
        boot().toMainMenu();
        Player[] players = (Player[]) phone.get("midiPlayers");
        // All 17 players exist once the main menu is showing.
        for (int i = 0; i < 17; i++) {
            assertNotNull("player " + i, players[i]);
        }
        final StringBuffer events = new StringBuffer();
        // The listener records every event of player 11; a down press in the menu plays it.
        players[11].addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                events.append(event);
            }
        });
        phone.press(Phone.DOWN);
        // Up to 100 waits of 20 ms end at the first event, and the recorded text must then be
        // exactly END_OF_MEDIA.
        for (int i = 0; i < 100 && events.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("the cursor's WAV played to its end", PlayerListener.END_OF_MEDIA, events.toString());
        assertEquals("the MIDI title music plays", Player.STARTED, players[0].getState());
    }
}
