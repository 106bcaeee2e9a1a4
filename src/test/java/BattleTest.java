import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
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

    /**
     * Reads the live table each call, so it sees what the game wrote since.
     */
    static int stat(int column) { // the player's row of GameController.playerStats
        return ((int[][]) Emu.get("GameController", "playerStats"))[0][column];
    }

    /** A key press, then waits until the frame that takes it is over (the canvas queues presses). */
    static void tap(int keyCode) {
        Emu.press(keyCode);
        // The press must have left the queue and keysPressed must be back at 0; only then is the
        // next tap a separate press.
        Emu.waitFor(() -> ((Vector<?>) Emu.get("GameCanvas", "newKeys")).isEmpty() && num("GameCanvas", "keysPressed") == 0, 5000);
        Emu.sleep(30);
    }

    /** Closes the calendar's tips, messages and popups (right soft key) and lets the day cards settle. */
    static void settle() {
        // State 105 with screen 20 is the calendar.
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 105 && num("GameController", "screenId") == 20, 10000);
        // At most 100 taps, so a tip that never closes ends in a timeout below instead of a hang.
        for (int n = 0; n < 100 && (num("GameController", "mainTip") >= 0 || num("GameController", "energyTip") >= 0
                || ((int[]) Emu.get("GameController", "popupState"))[0] == 1
                || num("GameController", "messageText") > 0 && num("GameController", "messageQueued") == 1); n++) {
            tap(-7);
        }
        // The cards must stop scrolling and the turn change must be over before the next key, or
        // that key is taken mid-move.
        Emu.waitFor(() -> num("GameController", "scrollDir") == 0 && !(Boolean) Emu.get("GameController", "turnAdvanced"), 5000);
    }

    /** Gate demo, menu Play, a one-letter name, the difficulty, then the calendar. */
    static void toCalendar(int difficulty) {
        Emu.playDemo();
        // 60 s covers the game's loading before its menu.
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 50, 60000);
        tap(-5); // Play
        tap(-5); // a letter
        tap(-7); // name done: the difficulty menu
        for (int i = 0; i < difficulty; i++) {
            // Each DOWN moves one difficulty down from the first.
            tap(-2);
        }
        tap(-5);
        settle();
    }

    static void doAction(int wanted) {
        settle();
        // At most 8 steps; if the wanted action never comes up, whatever is selected is confirmed.
        for (int n = 0; n < 8 && (Integer) Emu.call("GameController", "getTurnValue",
                num("GameController", "currentTurn"), 1) != wanted; n++) {
            tap(-4); // the next action of the day
        }
        tap(-5);
    }

    /** Punches (key 5) until the fight is decided; the player must win by KO. */
    static void punchToWin() {
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 80 && num("GameCanvas", "battlePhase") == 1, 5000);
        // At most 300 punches; the loop ends as soon as the fight leaves phase 1.
        for (int n = 0; n < 300 && num("GameCanvas", "battlePhase") == 1; n++) {
            tap('5');
        }
        assertEquals(1, num("GameCanvas", "battleResult"));
        assertEquals(403, num("GameCanvas", "battleResultText"));
    }

    /** Result, a key, the points screen (tips, RIGHT held raises the first stat, confirm), calendar. */
    static void throughPointsScreen() {
        tap(-5); // taken after 0.5 s, else the result closes itself after 2 s
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 105 && num("GameController", "screenId") == 80, 3000);
        for (int n = 0; n < 20 && num("GameController", "statTip") >= 0; n++) {
            tap(-7);
        }
        // RIGHT held for 300 ms instead of tapped.
        Emu.down(-4);
        Emu.sleep(300);
        Emu.up(-4);
        // At most three right soft keys, stopping once the points screen is left.
        for (int n = 0; n < 3 && num("GameController", "screenId") == 80; n++) {
            tap(-7);
        }
        assertEquals(20, num("GameController", "screenId"));
    }

    @Test
    public void randomBattleWonByPunches() {
        toCalendar(0);
        int[][] stats = (int[][]) Emu.get("GameController", "playerStats");
        stats[0][6] = 35; // as after a first win: targets ids 1 (rank 36), 2 (34) and 3 (33)
        stats[1][6] = 36;
        // A copy: stats is the game's live array, which the fight and the points screen change.
        int[] before = stats[0].clone();
        int losses = stats[2][8];
        int energy = num("GameController", "energy");
        doAction(3);
        punchToWin();
        throughPointsScreen();
        assertEquals(before[7] + 1, stat(7)); // wins
        assertTrue(stat(13) > before[13]); // gold
        assertTrue(stat(5) > before[5]); // the points went to the first stat
        assertEquals(energy - 1, num("GameController", "energy"));
        assertEquals(2, num("GameCanvas", "opponentId")); // the first better ranked
        assertEquals(34, stat(6)); // the ranks of the player and of the opponent fought are swapped
        assertEquals(losses + 1, stats[2][8]); // its loss
    }

    @Test
    public void idlePlayerLosesTheBattle() {
        toCalendar(2);
        int[] before = ((int[][]) Emu.get("GameController", "playerStats"))[0].clone();
        int energy = num("GameController", "energy");
        doAction(3);
        // The idle player never presses, so the fight must end on its own; 70 s allows for that.
        Emu.waitFor(() -> num("GameCanvas", "currentState") == 80 && num("GameCanvas", "battlePhase") == 2, 70000);
        assertEquals(-1, num("GameCanvas", "battleResult"));
        throughPointsScreen();
        assertEquals(before[8] + 1, stat(8)); // losses
        assertTrue(stat(13) < before[13]); // gold: lost to a better-ranked opponent
        assertEquals(energy - 1, num("GameController", "energy"));
    }

    @Test
    public void questAndEventBattlesOfTheEntityData() {
        toCalendar(0);
        doAction(0);
        doAction(0); // day 1: the quest (entity 2) announced the day before; its battle is on day 2
        int bossWins = stat(9);
        doAction(2);
        punchToWin();
        throughPointsScreen();
        assertEquals(1, ((int[][]) Emu.get("GameController", "entityTable"))[2][32]); // done on the quests screen
        assertEquals(bossWins + 1, stat(9)); // its only opponent is the last of its list
        doAction(4); // day 3: the event battle (entity 3)
        punchToWin();
        throughPointsScreen();
        assertEquals(1099, ((int[]) Emu.get("GameController", "popupState"))[5]); // its notice is up
        assertEquals(1, ((short[]) Emu.get("GameController", "menuUnlocks"))[5]);
        assertEquals(1, num("GameController", "battleWins"));
    }

    @Test
    public void fightRules() {
        // No MIDlet runs in this test, so GameCanvas is called directly, from the test class path.
        assertEquals(120, GameCanvas.battleDamage(120, false, false));
        assertEquals(240, GameCanvas.battleDamage(120, true, false));
        assertEquals(60, GameCanvas.battleDamage(120, false, true)); // a block halves the damage
        assertEquals(1150, GameCanvas.battleRecovery(80, true)); // 500 for a punch
        assertTrue(GameCanvas.opponentDelay(100, 2) < GameCanvas.opponentDelay(100, 0));
        assertEquals(1, GameCanvas.battleDecide(10, 800, 0, 1200, 30000)); // KO
        assertEquals(0, GameCanvas.battleDecide(10, 800, 300, 1200, 1));
        assertEquals(1, GameCanvas.battleDecide(400, 800, 500, 1200, 0)); // time: 50% beats 42%
        // 300 of 800 is 37.5%, below 600 of 1200, 50%: a loss.
        assertEquals(-1, GameCanvas.battleDecide(300, 800, 600, 1200, 0));
        assertEquals(-1, GameCanvas.battleDecide(400, 800, 600, 1200, 0)); // a tie loses
    }
}
