import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.microedition.m3g.Transform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The career jobs and the status screen's model viewport, from the gate's Play demo, by keys. */
public class CareerTest {
    /**
     * Kept so stop can put stderr back.
     */
    static final PrintStream ERR = System.err;
    final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void watchLog() { // the main loop prints the exception of a failed frame and goes on
        // The loop's failures would not fail a test on their own, so stderr is captured and
        // searched in stop.
        System.setErr(new PrintStream(log, true));
    }

    @After
    public void stop() {
        System.setErr(ERR);
        // The captured log goes to the real stderr before the check, so a failure can point to it.
        ERR.print(log);
        try {
            // In finally: the MIDlet must stop even when the log check fails, or its threads keep
            // running.
            assertFalse("an exception in the log (printed above)", log.toString().contains("Exception"));
        } finally {
            Emu.stop();
        }
    }

    static int num(String field) { return BattleTest.num("GameController", field); }
    static int canvas(String field) { return BattleTest.num("GameCanvas", field); }
    static int[] popup() { return (int[]) Emu.get("GameController", "popupState"); }
    static int notices() { return ((Vector<?>) Emu.get("GameCanvas", "notices")).size(); }

    static void keys(int... codes) {
        for (int code : codes) {
            BattleTest.tap(code);
        }
    }

    /** Waits for a GameCanvas state (and in the career, 105, for GameController's screen). */
    static void await(int state, int screen) {
        // Only state 105 has GameController screens; for other states the screen argument is not
        // checked.
        Emu.waitFor(() -> canvas("currentState") == state && (state != 105 || num("screenId") == screen), 10000);
    }

    static void go(int key, int state, int screen) {
        keys(key);
        await(state, screen);
    }

    static void toMenu() { // the game's loading screen, then its menu
        // During loading another displayable is current, so the class is checked before the state;
        // 60 s allows for the load.
        Emu.waitFor(() -> Emu.current().getClass().getName().equals("GameCanvas") && canvas("currentState") == 50, 60000);
    }

    static Object of(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        // Walks up to the class that declares the field; "transform", for one, is declared in
        // Renderable3D. The field must exist somewhere up the chain.
        while (Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void newCareerNameDifficultyCalendar() {
        BattleTest.toCalendar(0); // a first career (Play, no save yet) with a won battle
        BattleTest.doAction(3);
        BattleTest.punchToWin();
        BattleTest.throughPointsScreen();
        BattleTest.settle();
        go(-6, 50, 0); // exit to the menu
        go(-5, 270, 0); // Play: Continue or New career
        keys(-2);
        go(-5, 105, 0); // New career: name entry
        go(-6, 50, 0); // Back with an empty name: the menu
        keys(-5, -4, -5, -2, -5); // Play, B, the next line of letters in the same column: K
        assertEquals("BK", Emu.get("GameController", "playerName"));
        keys(-6, -3, -5); // delete, J
        assertEquals("BJ", Emu.get("GameController", "playerName"));
        go(-7, 110, 0); // done
        keys(-2, -2, -5); // the third difficulty
        await(105, 20);
        assertEquals(2, num("difficultyIndex"));
        assertEquals("BJ", new String((byte[]) ((Object[]) Emu.get("CharacterData", "names"))[0]));
        // A record of more than one byte shows the new career was saved.
        assertTrue(((byte[]) Emu.call("GameCanvas", "loadRecord", 1)).length > 1);
        // from the character table again: rank 36, no wins, losses or boss wins
        assertArrayEquals(new int[] {36, 0, 0, 0}, new int[] {BattleTest.stat(6), BattleTest.stat(7), BattleTest.stat(8), BattleTest.stat(9)});
    }

    @Test
    public void calendarDaysMessagesTipsStatusAndExit() {
        Emu.playDemo();
        toMenu();
        keys(-5, -5, -7, -5); // Play, name "A", done, difficulty 0
        await(105, 20);
        assertEquals(0, num("mainTip"));
        for (int[] k : new int[][] {{-5, 1}, {-7, 2}, {-6, -1}}) { // each tip fits its page: 5 and the right
            keys(k[0]); // soft key go on to the next, the left soft key skips the calendar's other tips
            Emu.waitFor(() -> num("mainTip") == k[1], 3000);
        }
        int[] actions = new int[4];
        for (int i = 0; i < 4; i++) {
            // LEFT at the third step goes back one action, as the array below expects.
            keys(i == 2 ? -3 : -4);
            actions[i] = (Integer) Emu.call("GameController", "getTurnValue", 0, 1);
        }
        assertArrayEquals(new int[] {3, 0, 3, 0}, actions); // from training: battle, rest, back, rest
        Emu.set("GameController", "energy", 3); // as after three fights
        keys(-5); // rest
        // Resting ends the day and refills the energy from the 3 set above to 6.
        assertArrayEquals(new int[] {1, 6}, new int[] {num("currentTurn"), num("energy")}); // next day, energy refilled
        Emu.waitFor(() -> popup()[0] == 1, 3000); // the trainer's notice first, then the queued messages
        keys(-5);
        assertArrayEquals(new int[] {1, 1100}, new int[] {num("messageQueued"), num("messageText")});
        keys(-5); // the next one: the quest
        assertArrayEquals(new int[] {1, 1107}, new int[] {num("messageQueued"), num("messageText")});
        keys(-7); // closes the last
        assertEquals(0, num("messageQueued"));
        Emu.waitFor(() -> num("scrollDir") == 0 && num("activeTurn") == 1 && !(Boolean) Emu.get("GameController", "turnAdvanced"), 5000);
        assertTrue(num("scrollAccum") != 0); // the cards scrolled to the new day
        // Status and back, then a snapshot of the save to compare after exiting.
        go('0', 105, 100);
        go(-6, 105, 20);
        byte[] saved = (byte[]) Emu.call("GameCanvas", "loadRecord", 1);
        keys(-4, -6); // another action for today, then exit
        await(50, 0);
        // Exiting saved again, so the record differs from the snapshot.
        assertFalse(Arrays.equals(saved, (byte[]) Emu.call("GameCanvas", "loadRecord", 1)));
    }

    @Test
    public void continueAfterARestartBringsBackTheCareer() {
        BattleTest.toCalendar(0);
        BattleTest.doAction(0); // a rest day: the trainer's unlock notice
        ((short[]) Emu.get("GameController", "skillUnlocks"))[35] = 1; // the last skill
        Emu.call("GameController", "unlockAchievement", 6); // and a medal's
        Emu.set("GameController", "rematchOpponent", 5); // as after a lost quest battle against character 5
        BattleTest.settle();
        int gold = BattleTest.stat(13);
        go(-6, 50, 0);
        // Only start(JAD, true) carries the record store of this run into the next one.
        Emu.stop();
        GateTest.start(Emu.JAD, true); // records kept; the gate's Play demo again
        GateTest.key(-5, 4);
        GateTest.choose(3, 17);
        Emu.press(-5);
        toMenu();
        go(-5, 270, 0); // Play: Continue or New career
        go(-5, 105, 20);
        assertArrayEquals(new Object[] {"A", 1, gold},
                new Object[] {Emu.get("GameController", "playerName"), num("currentTurn"), BattleTest.stat(13)});
        assertEquals(1, ((short[]) Emu.get("GameController", "skillUnlocks"))[35]);
        assertEquals(5, ((int[][]) Emu.get("GameController", "entityIds"))[100][0]); // the rematch's opponent
        BattleTest.doAction(0); // the notices shown before the restart do not come back
        Emu.call("GameController", "unlockAchievement", 6);
        // Day 2, no popup and no queued notice: an achievement earned before the restart is not
        // announced again.
        assertArrayEquals(new int[] {2, 0, 0}, new int[] {num("currentTurn"), popup()[0], notices()});
    }

    @Test
    public void statusPartyRankingQuestsAndTheModelViewport() throws Exception {
        BattleTest.toCalendar(0);
        BattleTest.doAction(0); // a rest day: trainer 1 can be hired
        BattleTest.settle();
        Object anim = Emu.get("GameCanvas", "mainAnimation");
        // Taken before the status screen opens; the same part object is then read frame after
        // frame.
        Object[] parts = (Object[]) of(Emu.get("GameCanvas", "mainModel"), "parts");
        Set<Object> times = new HashSet<>(), poses = new HashSet<>();
        Emu.press('0'); // status: the model's idle plays in its viewport, frame after frame
        // Three distinct animation times and two distinct part transforms show that the idle
        // advances and prepare applies it.
        Emu.waitFor(() -> {
            if (num("screenId") == 100) {
                float[] m = new float[16];
                ((Transform) of(parts[0], "transform")).get(m);
                times.add(of(anim, "time"));
                poses.add(Arrays.toString(m));
            }
            return times.size() >= 3 && poses.size() >= 2;
        }, 5000);
        // Entries 1 to 4 of this layout element are compared with the viewport's x, y, width and
        // height.
        short[] view = ((short[][][]) Emu.get("GameController", "layouts"))[6][25];
        assertArrayEquals(new int[] {view[1], view[2], view[3], view[4]},
                new int[] {canvas("viewportX"), canvas("viewportY"), canvas("viewportWidth"), canvas("viewportHeight")});
        go(-4, 105, 140); // party, its tip first
        keys(-6, -2);
        assertArrayEquals(new int[] {-1, 1}, new int[] {num("partyTip"), num("partyCursor")});
        keys(-5, -5); // hire, confirmed: 5000 gold, it costs 1000
        assertEquals(1, num("activeParty"));
        keys(-1, -5, -5, -2); // alone again, back on trainer 1
        assertEquals(0, num("activeParty"));
        ((int[][]) Emu.get("GameController", "playerStats"))[0][13] = 999;
        keys(-5);
        assertTrue((Boolean) Emu.get("GameController", "noFunds"));
        keys(-6, -5); // the refusal holds the screen until 5
        assertArrayEquals(new int[] {140, 0}, new int[] {num("screenId"), num("activeParty")});
        go(-4, 105, 110); // ranking: UP and DOWN held scroll it
        for (int key : new int[] {-1, -2}) {
            // Taken before each hold, so the scroll is measured from where that key starts.
            int top = num("listTop");
            Emu.down(key);
            // UP lowers listTop and DOWN raises it.
            Emu.waitFor(() -> key == -1 ? num("listTop") < top : num("listTop") > top, 3000);
            Emu.up(key);
        }
        go(-4, 105, 130); // quests, their tip first
        keys(-6, -4); // RIGHT: the last screen
        assertArrayEquals(new int[] {-1, 130}, new int[] {num("questTip"), num("screenId")});
        for (int screen : new int[] {110, 140, 100, 20}) {
            // LEFT goes back one screen at a time; from status, the left soft key returns to the
            // calendar.
            keys(screen == 20 ? -6 : -3);
            await(105, screen);
        }
    }

    @Test
    public void noticesShowOnceAsTheCalendarPopup() {
        BattleTest.toCalendar(0);
        BattleTest.doAction(0); // a rest day unlocks trainer 1
        assertArrayEquals(new int[] {1, 778}, new int[] {popup()[0], popup()[5]});
        Emu.call("GameController", "unlockAchievement", 6); // a medal while the popup is up: it waits
        assertEquals(1, notices());
        keys(-5);
        Emu.waitFor(() -> popup()[0] == 1 && popup()[5] == 1080, 3000);
        assertFalse(((String) Emu.call("GameCanvas", "getString", 1080)).startsWith("#"));
        keys(-7);
        Emu.call("GameController", "unlockAchievement", 6); // earned already
        keys(-5, -5); // the day's two queued messages close: no popup came back in between
        assertArrayEquals(new int[] {0, 0}, new int[] {popup()[0], num("messageQueued")});
    }
}
