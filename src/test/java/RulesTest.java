/*
 * Checks the rules beneath the jobs by calling the game's static and actor methods directly, by
 * name, on one game. That game is started once for the class and brought into stage 0's play. All
 * tests share it, so most tests that change levels, money, health, magic, keys, cells or the
 * sorted list put back the values they touched, and the AfterClass hook ends the game. Helpers
 * find the first actor of a kind among the used actor slots, and call methods or set fields on
 * actors by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked in one game at play on stage 0. */
public class RulesTest {

    /**
     * One game for the whole class, so state left by one test is seen by the next.
     */
    private static Phone phone;

    @BeforeClass
    public static void play() throws Exception {
        phone = Phone.start(false).toMainMenu().toPlay();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    /**
     * Scans only the first actorsUsed entries and returns the first non-null actor whose kind
     * matches, or null when none does; piecesAndRelics uses the null to see that an actor was
     * taken.
     */
    private static Object actorOfKind(int kind) throws Exception {
        Object[] actors = (Object[]) phone.get("actors");
        for (int i = 0; i < phone.num("actorsUsed"); i++) {
            if (actors[i] != null && Phone.numOf(actors[i], "kind") == kind) {
                return actors[i];
            }
        }
        return null;
    }

    private static Object onActor(Object actor, String method, Object... args) throws Exception {
        return Phone.callOn(actor.getClass(), actor, method, args);
    }

    /**
     * Calls a static Actor method, passing a null target.
     */
    private static Object actorRule(String method, Object... args) throws Exception {
        return Phone.callOn(phone.type("Actor"), null, method, args);
    }

    /**
     * Goes through Phone.field, which makes private actor fields writable.
     */
    private static void setOn(Object o, String field, Object value) throws Exception {
        Phone.field(o.getClass(), field).set(o, value);
    }

    @Test
    public void archiveAndLzmaDecoder() throws Exception {
        // String table 0 comes back from /20 exactly as the resource program was given it.
        phone.call("openResource", "/20");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) phone.call("readBlock", 0)));
        in.skip(6);
        int count = in.readShort();
        // Each line before the [table 1] header that is neither a comment nor a header and has ":
        // " after its first character holds one entry, for example "title: Hi" holds "Hi". That
        // entry must equal the next UTF string in the block.
        BufferedReader text = new BufferedReader(new FileReader("tools/strings.txt"));
        String line;
        int n = 0;
        while ((line = text.readLine()) != null && !line.equals("[table 1]")) {
            int colon = line.indexOf(": ");
            if (!line.startsWith("#") && colon > 0 && !line.startsWith("[")) {
                assertEquals(line.substring(colon + 2), in.readUTF());
                n++;
            }
        }
        text.close();
        // The counted lines must match the block's count, so an extra or missing string fails.
        assertEquals(count, n);
        // A block before the stream's position reopens the file.
        byte[] first = (byte[]) phone.call("readBlock", 1);
        phone.call("readBlock", 12);
        assertArrayEquals(first, (byte[]) phone.call("readBlock", 1));
        phone.call("closeResource");
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        // Each saved value gets a marked value, is stored with storeState(1) and is then
        // overwritten; restoreState must bring the marked values back.
        Object player = phone.player();
        int[] attackLevel = (int[]) phone.get("Actor", "attackLevel");
        int[] guardLevel = (int[]) phone.get("Actor", "guardLevel");
        byte[] collected = (byte[]) phone.get("Actor", "collected");
        int[] upgradePaid = (int[]) phone.get("upgradePaid");
        setOn(player, "posX", Integer.valueOf(333));
        setOn(player, "facingLeft", Boolean.TRUE);
        phone.set("GameCanvas", "money", Integer.valueOf(123456));
        phone.set("GameCanvas", "playerMaxHealth", Integer.valueOf(90));
        attackLevel[1] = 2;
        guardLevel[0] = 3;
        upgradePaid[5] = 77;
        collected[2] = 1;
        phone.set("Actor", "bonus5", Boolean.TRUE);
        phone.set("Actor", "bonus6", Boolean.FALSE);
        short[] removed = (short[]) phone.get("stageRemovedUids");
        // One removed uid, 24, is appended at removedCount, so the removed-actor list is part of
        // the round trip.
        removed[phone.num("removedCount")] = 24;
        phone.set("GameCanvas", "removedCount", Integer.valueOf(phone.num("removedCount") + 1));

        phone.call("storeState", Integer.valueOf(1));
        setOn(player, "posX", Integer.valueOf(0));
        setOn(player, "facingLeft", Boolean.FALSE);
        phone.set("GameCanvas", "money", Integer.valueOf(0));
        phone.set("GameCanvas", "playerMaxHealth", Integer.valueOf(60));
        attackLevel[1] = guardLevel[0] = upgradePaid[5] = collected[2] = 0;
        phone.set("Actor", "bonus5", Boolean.FALSE);
        phone.set("GameCanvas", "removedCount", Integer.valueOf(0));
        // sceneLoaded is false while loadLevelTables and restoreState run, and true again
        // afterwards.
        phone.set("GameCanvas", "sceneLoaded", Boolean.FALSE);
        phone.call("loadLevelTables");
        phone.call("restoreState");
        phone.set("GameCanvas", "sceneLoaded", Boolean.TRUE);

        assertEquals(333, Phone.numOf(player, "posX"));
        assertEquals(Boolean.TRUE, Phone.of(player, "facingLeft"));
        assertEquals(123456, phone.num("money"));
        assertEquals(90, phone.num("playerMaxHealth"));
        assertEquals(2, attackLevel[1]);
        assertEquals(3, guardLevel[0]);
        assertEquals(77, upgradePaid[5]);
        assertEquals(1, collected[2]);
        // bonus5 and bonus6 get opposite values, so a mix-up between their record positions would
        // show.
        assertEquals("bonus 5 and 6 sit swapped in the record", Boolean.TRUE, phone.get("Actor", "bonus5"));
        assertEquals(Boolean.FALSE, phone.get("Actor", "bonus6"));
        assertEquals(1, phone.num("removedCount"));
        assertEquals(24, ((short[]) phone.get("stageRemovedUids"))[0]);
        // The game's readShort at offset 16 of saveData must give 1 after storeState(1).
        assertEquals("the resume marker", 1, ((Number) phone.call("readShort", phone.get("saveData"), Integer.valueOf(16))).intValue());
        // The raised levels are set back to 0 for the tests that follow.
        attackLevel[1] = guardLevel[0] = 0;
    }

    @Test
    public void keyMasks() throws Exception {
        // Each pair maps a key code to its bit. For the digits checked, digit n gives 1 shifted
        // left by n (0 gives 1, 9 gives 0x200); directions, fire and the soft keys use 0x1000 to
        // 0x40000, and the unknown code -8 gives 0.
        int[][] masks = {{-1, 0x4000}, {-2, 0x8000}, {-3, 0x1000}, {-4, 0x2000}, {-5, 0x10000}, {-6, 0x40000},
                {-7, 0x20000}, {'0', 1}, {'1', 2}, {'4', 0x10}, {'5', 0x20}, {'9', 0x200}, {'*', 0x800}, {'#', 0x400}, {-8, 0}};
        for (int i = 0; i < masks.length; i++) {
            assertEquals("key " + masks[i][0], masks[i][1], ((Number) phone.call("keyCodeToMask", Integer.valueOf(masks[i][0]))).intValue());
        }
        // A new direction cancels the one pressed before it; fire drops every direction.
        phone.call("clearKeys");
        phone.down(Phone.LEFT);
        phone.down(Phone.RIGHT);
        assertEquals(0x2000, phone.num("keysNew"));
        phone.down(Phone.UP);
        phone.down(Phone.FIRE);
        assertEquals(0x10000, phone.num("keysNew"));
        // Cleared again so no held key reaches later tests.
        phone.call("clearKeys");
    }

    @Test
    public void skipKeySplice() throws Exception {
        String[] table = ((String[][]) phone.get("strings"))[0];
        // Entry 29 is null in the loaded table, and each string named by skipKeyStringIds holds
        // RIGHT SOFT KEY with no #SK left.
        assertNull("the skip key's own entry is spent", table[29]);
        int[] spliced = (int[]) phone.get("skipKeyStringIds");
        for (int i = 0; i < spliced.length; i++) {
            assertTrue(table[spliced[i]], table[spliced[i]].indexOf("RIGHT SOFT KEY") >= 0 && table[spliced[i]].indexOf("#SK") < 0);
        }
        // replaceSubstring replaces every occurrence; a string without the marker comes back as
        // the same object.
        assertEquals("ab then ab", phone.call("replaceSubstring", "#SK then #SK", "#SK", "ab"));
        String none = "no marker";
        assertSame(none, phone.call("replaceSubstring", none, "#SK", "ab"));
    }

    @Test
    public void sineAndApproximations() throws Exception {
        // sinDeg takes degrees and scales by 256, so sin 90 is 256; -90 and 450 give the values of
        // 270 and 90.
        int[][] sines = {{0, 0}, {90, 256}, {270, -256}, {-90, -256}, {450, 256}};
        for (int i = 0; i < sines.length; i++) {
            assertEquals("sin " + sines[i][0], sines[i][1], ((Number) phone.call("sinDeg", Integer.valueOf(sines[i][0]))).intValue());
        }
        assertEquals(256, ((Number) phone.call("cosDeg", Integer.valueOf(0))).intValue());
        assertEquals(-256, ((Number) phone.call("cosDeg", Integer.valueOf(180))).intValue());
        // approxMagnitude(-3, -4) gives the exact length 5, approxLength(3, -4) gives 6, and the
        // zero vector gives 0.
        assertEquals(5, ((Number) phone.call("approxMagnitude", Integer.valueOf(-3), Integer.valueOf(-4))).intValue());
        assertEquals(6, ((Number) phone.call("approxLength", Integer.valueOf(3), Integer.valueOf(-4))).intValue());
        assertEquals(0, ((Number) phone.call("approxLength", Integer.valueOf(0), Integer.valueOf(0))).intValue());
    }

    private int cell(int x, int y) throws Exception {
        // Converts the boxed result of the game's static getCell to int.
        return ((Number) phone.call("getCell", Integer.valueOf(x), Integer.valueOf(y))).intValue();
    }

    @Test
    public void cellEdges() throws Exception {
        // On stage 0, cells inside read their content, while x -1, x 40, y -1 and y 18 all read
        // 24.
        assertEquals("ground", 1, cell(5, 16));
        assertEquals("air", 0, cell(5, 5));
        assertEquals("left of the map", 24, cell(-1, 5));
        assertEquals("right of the map", 24, cell(40, 5));
        assertEquals("above", 24, cell(5, -1));
        assertEquals("below", 24, cell(5, 18));
        // currentLevel selects the edge rule. On level 6 the left side and the bottom read 0; on
        // level 4 the top reads 0 while the left still reads 24.
        phone.set("GameCanvas", "currentLevel", Integer.valueOf(6));
        assertEquals("a type-2 stage is open off the grid", 0, cell(-1, 5));
        assertEquals(0, cell(5, 18));
        phone.set("GameCanvas", "currentLevel", Integer.valueOf(4));
        assertEquals("a type-3 stage is open above", 0, cell(5, -1));
        assertEquals(24, cell(-1, 5));
        phone.set("GameCanvas", "currentLevel", Integer.valueOf(0));
        // setCell at x -1 must not throw; inside the grid it writes, and the test resets the cell
        // to 0 afterwards.
        phone.call("setCell", Integer.valueOf(-1), Integer.valueOf(0), Integer.valueOf(9));
        phone.call("setCell", Integer.valueOf(5), Integer.valueOf(5), Integer.valueOf(7));
        assertEquals(7, cell(5, 5));
        phone.call("setCell", Integer.valueOf(5), Integer.valueOf(5), Integer.valueOf(0));
    }

    @Test
    public void boundsOverlapsAndWalls() throws Exception {
        Object player = phone.player();
        // At posX 100, refreshBounds gives x 90..110 and y 280..320, a box 20 wide centred on
        // posX.
        setOn(player, "posX", Integer.valueOf(100));
        onActor(player, "refreshBounds");
        assertArrayEquals(new int[] {90, 280, 110, 320}, (int[]) Phone.of(player, "bounds"));
        // A box starting at x 110 shares an edge: overlaps counts a shared edge, overlapsExclusive
        // does not, and a box starting at 111 misses.
        int[] touching = {110, 320, 130, 340};
        assertTrue((Boolean) actorRule("overlaps", Phone.of(player, "bounds"), touching));
        assertFalse((Boolean) actorRule("overlapsExclusive", Phone.of(player, "bounds"), touching));
        assertFalse((Boolean) actorRule("overlaps", Phone.of(player, "bounds"), new int[] {111, 0, 130, 340}));
        // The zone holds the camera and gives it its limits.
        Object zone = actorOfKind(22);
        assertSame(zone, phone.get("cameraZone"));
        assertArrayEquals(new int[] {0, 0, 800, 360}, (int[]) Phone.of(zone, "bounds"));
        assertEquals(800, phone.num("cameraLimitRight"));
        // The wall in column 0 stops the player walking left.
        phone.down(Phone.LEFT);
        phone.frames(30);
        phone.up(Phone.LEFT);
        phone.frames(2);
        assertEquals(29, Phone.numOf(player, "posX"));
        assertEquals(0, phone.num("viewX"));
    }

    @Test
    public void sortedListClosesUp() throws Exception {
        // actorSlots, listCount and the first three actors' flags are saved so the shared game's
        // list can be put back after the test.
        Object[] slots = (Object[]) phone.get("actorSlots"), kept = slots.clone();
        Object[] actors = (Object[]) phone.get("actors");
        int count = phone.num("listCount");
        int[] flags = new int[3];
        phone.call("clearSorted");
        for (int i = 0; i < 3; i++) {
            flags[i] = Phone.numOf(actors[i], "flags");
            phone.call("insertSorted", actors[i]);
        }
        // After three inserts, removing slot 0 must leave a count of 2 and shift slots 1 and 2
        // down one place.
        Object second = slots[1], third = slots[2];
        phone.call("removeSorted", slots[0]);
        assertEquals(2, phone.num("listCount"));
        assertSame("the later actors move up", second, slots[0]);
        assertSame(third, slots[1]);
        System.arraycopy(kept, 0, slots, 0, slots.length);
        phone.set("GameCanvas", "listCount", Integer.valueOf(count));
        for (int i = 0; i < 3; i++) {
            setOn(actors[i], "flags", Integer.valueOf(flags[i]));
        }
    }

    @Test
    public void damage() throws Exception {
        Object player = phone.player();
        // Health 60 and a hurt of 10 leave 50; a second hurt straight after is ignored, and 20
        // frames let the blink end.
        phone.set("GameCanvas", "playerHealth", Integer.valueOf(60));
        onActor(player, "hurt", Integer.valueOf(10));
        assertEquals(50, phone.num("playerHealth"));
        onActor(player, "hurt", Integer.valueOf(10));
        assertEquals("the hurt blink protects", 50, phone.num("playerHealth"));
        phone.frames(20);
        ((int[]) phone.get("Actor", "guardLevel"))[0] = 2;
        onActor(player, "hurt", Integer.valueOf(10));
        assertEquals("guard level 2 takes 4 off", 44, phone.num("playerHealth"));
        ((int[]) phone.get("Actor", "guardLevel"))[0] = 0;
        phone.frames(20);
        phone.set("Actor", "godMode", Boolean.TRUE);
        onActor(player, "hurt", Integer.valueOf(10));
        assertEquals("god mode", 44, phone.num("playerHealth"));
        phone.set("Actor", "godMode", Boolean.FALSE);
        phone.set("GameCanvas", "playerHealth", Integer.valueOf(60));
    }

    @Test
    public void spendingAndEarning() throws Exception {
        // trySpend refuses 20 when magic is 15 and leaves magic unchanged; spending exactly 15
        // succeeds and leaves 0.
        phone.set("GameCanvas", "playerMagic", Integer.valueOf(15));
        assertFalse((Boolean) actorRule("trySpend", Integer.valueOf(20)));
        assertEquals(15, phone.num("playerMagic"));
        assertTrue((Boolean) actorRule("trySpend", Integer.valueOf(15)));
        assertEquals(0, phone.num("playerMagic"));
        // Money that makes an upgrade affordable brings the upgrade message, once a game.
        phone.set("GameCanvas", "money", Integer.valueOf(480));
        actorRule("earn", Integer.valueOf(50));
        assertEquals(530, phone.num("money"));
        assertEquals(5, phone.num("playerMagic"));
        phone.frames(1);
        assertEquals(2, ((Number) phone.get("Actor", "upgradeMessageStep")).intValue());
        assertNotNull(phone.get("messageText"));
        // The right soft key on the message opens upgrades (31) and a second press leaves; a
        // further earn must leave the step at 0.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("the message leads to the upgrades", 31, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        actorRule("earn", Integer.valueOf(50));
        assertEquals(0, ((Number) phone.get("Actor", "upgradeMessageStep")).intValue());
        // Magic and money are set back for later tests.
        phone.set("GameCanvas", "playerMagic", Integer.valueOf(60));
        phone.set("GameCanvas", "money", Integer.valueOf(0));
    }

    @Test
    public void piecesAndRelics() throws Exception {
        Object player = phone.player();
        // Placing the player on the kind-35 piece at posY 270 starts phase 10 within one frame.
        // Screen 32 must follow within 60 frames, with one health piece counted and the piece
        // gone.
        Object piece = actorOfKind(35);
        setOn(player, "posX", Integer.valueOf(Phone.numOf(piece, "posX")));
        setOn(player, "posY", Integer.valueOf(270));
        phone.frames(1);
        assertEquals("the health piece's beam", 10, phone.num("levelPhase"));
        phone.until(32, 60);
        assertEquals(1, phone.num("healthPieces"));
        assertNull("taken", actorOfKind(35));
        // Twelve frames, then fire, return to play (8).
        phone.frames(12);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.screen());
        Object relic = actorOfKind(82);
        // For the kind-82 relic, viewX is also set 120 left of it, which puts the relic at the
        // middle of the 240-wide screen. Within 5 frames levelPhase must be 1 and collected[0]
        // must be 1.
        setOn(player, "posX", Integer.valueOf(Phone.numOf(relic, "posX")));
        setOn(player, "posY", Integer.valueOf(270));
        phone.set("GameCanvas", "viewX", Integer.valueOf(Phone.numOf(relic, "posX") - 120));
        for (int i = 0; i < 5 && phone.num("levelPhase") != 1; i++) {
            phone.frames(1);
        }
        assertEquals("the relic slots", 1, phone.num("levelPhase"));
        assertEquals(1, ((byte[]) phone.get("Actor", "collected"))[0]);
        // After 31 more frames phaseActive is false, and the first kind-82 actor, if any, is no
        // longer that relic.
        phone.frames(31);
        assertFalse(((Boolean) phone.get("phaseActive")).booleanValue());
        assertTrue("taken", actorOfKind(82) != relic);
    }
}
