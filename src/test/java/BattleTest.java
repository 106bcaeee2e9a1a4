import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    @After
    public void stop() {
        Emu.stop();
    }

    static int num(String className, String field) {
        return (Integer) Emu.get(className, field);
    }

    static int stat(int column) {
        return ((int[][]) Emu.get("GameController", "playerStats"))[0][column];
    }

    static int action() {
        return (Integer) Emu.call("GameController", "getTurnValue", num("GameController", "currentTurn"), 1);
    }

    static boolean busy() {
        return num("GameController", "mainTip") >= 0 || num("GameController", "energyTip") >= 0
                || num("GameController", "scrollDir") != 0 || ((int[]) Emu.get("GameController", "battleFlags"))[0] == 1
                || num("GameController", "messageText") > 0 && num("GameController", "messageQueued") == 1;
    }

    /** Closes tips, messages and popups on the calendar (right soft key), so the day's action is next. */
    static void settle() {
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 105 && num("GameController", "screenId") == 20, 10000);
        for (int n = 0; n < 60 && busy(); n++) {
            Emu.press(-7);
        }
        assertFalse(busy());
    }

    /** Gate demo, menu Play, a one-letter name, the difficulty, then the calendar. */
    static void toCalendar(int difficulty) {
        Emu.playDemo();
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 50, 60000);
        Emu.press(-5);
        Emu.waitFor(() -> num("GameController", "screenId") == 0, 5000);
        Emu.press(-5);
        Emu.press(-7);
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 110, 5000);
        for (int i = 0; i < difficulty; i++) {
            Emu.press(-2);
        }
        Emu.press(-5);
        settle();
    }

    /** Picks the day's action with LEFT/RIGHT, then starts it with FIRE. */
    static void doAction(int wanted) {
        settle();
        for (int n = 0; n < 8 && action() != wanted; n++) {
            Emu.press(-4);
        }
        assertEquals(wanted, action());
        Emu.press(-5);
    }

    /** From the result of a fight: a key, the points screen (RIGHT held raises a stat), confirm, calendar. */
    static void throughPointsScreen() {
        Emu.press(-5);
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 105 && num("GameController", "screenId") == 80, 5000);
        for (int n = 0; n < 10 && num("GameController", "statTip") >= 0; n++) {
            Emu.press(-7);
        }
        Emu.down(-4);
        Emu.sleep(300);
        Emu.up(-4);
        for (int n = 0; n < 5 && num("GameController", "screenId") == 80; n++) {
            Emu.press(-7);
        }
        settle();
    }

    @Test
    public void randomBattleWonByPunches() {
        toCalendar(0);
        int gold = stat(13);
        int wins = stat(7);
        int speed = stat(5);
        int energy = num("GameController", "energy");
        doAction(3);
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 80 && num("GameCanvas", "battlePhase") == 1, 5000);
        for (int n = 0; n < 400 && num("GameCanvas", "battlePhase") == 1; n++) {
            Emu.press('5');
        }
        assertEquals(1, num("GameCanvas", "battleResult"));
        assertEquals(403, num("GameCanvas", "battleResultText"));
        throughPointsScreen();
        assertEquals(wins + 1, stat(7));
        assertTrue(stat(13) != gold);
        assertTrue(stat(5) > speed);
        assertEquals(energy - 1, num("GameController", "energy"));
    }

    @Test
    public void idlePlayerLosesTheBattle() {
        toCalendar(2);
        int losses = stat(8);
        int energy = num("GameController", "energy");
        doAction(3);
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 80 && num("GameCanvas", "battlePhase") == 2, 70000);
        assertEquals(-1, num("GameCanvas", "battleResult"));
        throughPointsScreen();
        assertEquals(losses + 1, stat(8));
        assertEquals(energy - 1, num("GameController", "energy"));
    }

    @Test
    public void fightRules() {
        assertEquals(120, GameCanvas.battleDamage(120, false, false));
        assertEquals(240, GameCanvas.battleDamage(120, true, false));
        assertEquals(60, GameCanvas.battleDamage(120, false, true));
        assertEquals(120, GameCanvas.battleDamage(120, true, true));
        assertEquals(500, GameCanvas.battleRecovery(80, false));
        assertEquals(1150, GameCanvas.battleRecovery(80, true));
        assertEquals(200, GameCanvas.battleRecovery(200, false));
        assertTrue(GameCanvas.opponentDelay(100, 2) < GameCanvas.opponentDelay(100, 0));
        assertTrue(GameCanvas.opponentDelay(200, 1) < GameCanvas.opponentDelay(100, 1));
        // KO first, then the time limit: the larger share of hit points left wins, a tie loses
        assertEquals(1, GameCanvas.battleDecide(10, 800, 0, 1200, 30000));
        assertEquals(-1, GameCanvas.battleDecide(-5, 800, 300, 1200, 30000));
        assertEquals(0, GameCanvas.battleDecide(10, 800, 300, 1200, 1));
        assertEquals(1, GameCanvas.battleDecide(400, 800, 500, 1200, 0));
        assertEquals(-1, GameCanvas.battleDecide(300, 800, 600, 1200, 0));
        assertEquals(-1, GameCanvas.battleDecide(400, 800, 600, 1200, 0));
    }
}
