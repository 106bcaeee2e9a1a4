import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the career data (/cm, /s, CharacterData) that GameController relies on, checked on the running game. */
public class CareerDataTest {
    // rows each layout must have (layout 9: 7 + 3 per quest) and the free rows that alone may be auto-drawn
    static final int[] ROWS = {81, 49, 0, 43, 40, 90, 36, 49, 0, -1, 36, 0};
    static final String[] FREE = {"42", "5", "", "1 4 5 13-16 24-27 35 36", "3 4 12 14 15 23 25 26 34", "0",
        "0 3-6 10-13 17-20 34", "36 40", "", "4", "4 8 30 31", ""};

    static Object portraits;

    // The MIDlet runs (for its class loader and record stores); the career data is loaded the way
    // GameCanvas's loading screen does it, without going through the gate.
    @BeforeClass
    public static void loadCareer() {
        Emu.start();
        Emu.call("GameCanvas", "loadTexts");
        Emu.call("GameCanvas", "loadArchive", "/s");
        portraits = Emu.call("GameCanvas", "loadSprite", Integer.valueOf(7));
        Emu.call("CharacterData", "load");
        Emu.call("GameController", "init");
        Emu.call("GameController", "initData");
    }

    @AfterClass
    public static void stop() {
        Emu.stop();
    }

    static int[][] entities() {
        return (int[][]) Emu.get("GameController", "entityTable");
    }

    static boolean free(int layout, int row) {
        for (String r : FREE[layout].split(" ")) {
            if (r.length() > 0) {
                String[] ab = r.split("-");
                if (row >= Integer.parseInt(ab[0]) && row <= Integer.parseInt(ab[ab.length - 1])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void layoutsHaveTheRowsEachScreenReadsAndAutoDrawOnlyFreeRows() {
        short[][][] layouts = (short[][][]) Emu.get("GameController", "stageData");
        int quests = 0;
        for (int[] e : entities()) {
            quests += e[0] == 2 ? 1 : 0;
        }
        assertEquals(12, layouts.length);
        for (int l = 0; l < 12; l++) {
            int need = ROWS[l] < 0 ? 7 + 3 * quests : ROWS[l];
            assertTrue("layout " + l + " has " + layouts[l].length + " rows", layouts[l].length >= need);
            for (int r = 0; r < layouts[l].length; r++) {
                short[] row = layouts[l][r];
                if (row[0] == 0) {
                    assertTrue("sprite row " + l + "/" + r + " needs 3 fields", row.length >= 7);
                    assertTrue("row " + l + "/" + r + " is drawn every frame", row[6] == 0 || free(l, r));
                    assertTrue("sprite index " + l + "/" + r, row[3] >= 0 && row[3] <= 8);
                }
            }
        }
        short[][] calendar = layouts[1], ranking = layouts[5];
        assertEquals("scroll target = today's card", calendar[18][2], calendar[29][2]);
        assertTrue("ranking line height", ranking[9][2] - ranking[3][2] > 0);
        assertTrue("ranking shows lines", ranking[2][4] / (ranking[9][2] - ranking[3][2]) > 0);
    }

    @Test
    public void charactersAreRankedAndHavePortraits() throws Exception {
        int[][] c = (int[][]) Emu.get("CharacterData", "characters");
        java.lang.reflect.Method width = portraits.getClass().getMethod("getFrameWidth", int.class);
        boolean[] seen = new boolean[37];
        int near = 0;
        for (int i = 0; i < 36; i++) {
            int rank = c[i][19];
            assertTrue("rank " + rank, rank >= 1 && rank <= 36 && !seen[rank]);
            seen[rank] = true;
            near += i > 0 && Math.abs(rank - c[0][19]) <= 2 ? 1 : 0;
            assertTrue("model type", c[i][4] >= 0 && c[i][4] < 5);
            assertTrue("stamina", c[i][16] >= 800 && c[i][16] <= 1600 && c[i][16] % 80 == 0);
            assertTrue("power", c[i][17] >= 100 && c[i][17] <= 150 && c[i][17] % 5 == 0);
            assertTrue("speed", c[i][18] >= 80 && c[i][18] <= 200 && (c[i][18] - 80) % 12 == 0);
            assertTrue("portrait " + i, ((Integer) width.invoke(portraits, c[i][15])).intValue() > 0);
            assertFalse("name " + i, ((String) Emu.call("GameCanvas", "getString", c[i][0])).startsWith("#"));
        }
        assertTrue("a rival within two ranks of the player", near > 0);
    }

    @Test
    public void entityRecordsParseToTheSmallestBranchSet() {
        int[][] e = entities();
        int[][] ids = (int[][]) Emu.get("GameController", "entityIds");
        int[] types = new int[6];
        for (int i = 0; i < 6; i++) {
            types[i] = e[i][0];
        }
        assertArrayEquals(new int[] {6, 7, 2, 4, 5, 0}, types);
        assertEquals("message text", 1100, e[0][5]);
        assertEquals("unlocks party 1", 1, e[1][7]);
        assertEquals("quest reward", 500, e[2][8]);
        assertArrayEquals("quest opponents", new int[] {1}, ids[2]);
        assertArrayEquals("event opponent", new int[] {2}, ids[3]);
        assertEquals("built-in rematch", 4, e[100][0]);
        for (int i = 0; i < 100; i++) {
            if (e[i][0] >= 2 && e[i][0] <= 5) {
                assertTrue("turn window " + i, e[i][9] >= 1 && e[i][9] + e[i][10] - 1 <= 8);
                assertEquals("one-shot " + i, 1, e[i][22]);
                for (int id : ids[i]) {
                    assertTrue("opponent " + id, id >= 1 && id <= 35);
                }
            }
            if (e[i][0] == 2) {
                assertEquals("battle days = opponents", e[i][28], Integer.bitCount(e[i][12] & ((1 << e[i][10]) - 1)));
            }
        }
    }

    @Test
    public void saveRecordRoundTrip() {
        int[][] stats = (int[][]) Emu.get("GameController", "playerStats");
        Emu.set("GameController", "playerName", "ZED");
        Emu.set("GameController", "currentTurn", Integer.valueOf(7));
        Emu.set("GameController", "hasSave", Boolean.TRUE);
        stats[0][13] = 1234;
        Emu.call("GameController", "saveGame");
        assertEquals(10000, ((byte[]) Emu.call("GameCanvas", "loadRecord", Integer.valueOf(1))).length);
        Emu.set("GameController", "playerName", "");
        Emu.set("GameController", "currentTurn", Integer.valueOf(0));
        stats[0][13] = 0;
        Emu.call("GameController", "loadGame");
        assertEquals("ZED", Emu.get("GameController", "playerName"));
        assertEquals(Integer.valueOf(7), Emu.get("GameController", "currentTurn"));
        assertEquals(1234, stats[0][13]);
        assertEquals("ZED", new String((byte[]) ((Object[]) Emu.get("CharacterData", "names"))[0]));
    }
}
