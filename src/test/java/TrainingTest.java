import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TrainingTest {
    @After
    public void stop() {
        Emu.stop();
    }

    @Test
    public void trainingPressingThePromptedKeysRaisesStats() {
        BattleTest.toCalendar(0);
        int stamina = BattleTest.stat(10);
        int turn = BattleTest.num("GameController", "currentTurn");
        int energy = BattleTest.num("GameController", "energy");
        BattleTest.doAction(1);
        Emu.waitFor(() -> BattleTest.num("GameController", "screenId") == 60, 5000);
        BattleTest.tap(-5); // training 0 (main gain: stat 10)
        playPromptedKeys();
        // All 20 prompts must be hit. popup[5] holds 420, the text for the top score band.
        assertEquals(20, BattleTest.num("GameCanvas", "trainingHits"));
        int[] popup = (int[]) Emu.get("GameController", "popupState");
        assertEquals(1, popup[0]);
        assertEquals(420, popup[5]);
        assertEquals(60, BattleTest.num("GameController", "screenId"));
        BattleTest.tap(-5);
        Emu.waitFor(() -> BattleTest.num("GameController", "screenId") == 120, 5000);
        assertTrue(BattleTest.stat(10) >= stamina + 1300);
        BattleTest.tap(-5);
        Emu.waitFor(() -> BattleTest.num("GameController", "screenId") == 20, 5000);
        // One training takes one turn and one energy.
        assertEquals(turn + 1, BattleTest.num("GameController", "currentTurn"));
        assertEquals(energy - 1, BattleTest.num("GameController", "energy"));
    }

    static void playPromptedKeys() {
        Emu.waitFor(() -> BattleTest.num("GameCanvas", "currentState") == 220, 5000);
        // The prompt value indexes this table of key codes.
        int[] codes = {-1, -2, -3, -4, -5};
        while (BattleTest.num("GameCanvas", "currentState") == 220) {
            Emu.waitFor(() -> BattleTest.num("GameCanvas", "trainingPrompt") >= 0, 5000);
            int count = BattleTest.num("GameCanvas", "trainingCount");
            Emu.press(codes[BattleTest.num("GameCanvas", "trainingPrompt")]);
            // Waits for the count to change or the state to end, so each press is taken before the
            // next.
            Emu.waitFor(() -> BattleTest.num("GameCanvas", "currentState") != 220 || BattleTest.num("GameCanvas", "trainingCount") != count, 5000);
        }
    }

    /** Training that leaves 1 energy keeps only the cut gains; one that leaves 0 also lowers each stat a level. */
    @Test
    public void tiredTrainingCutsTheGainsAndExhaustedLowersTheStats() {
        BattleTest.toCalendar(0);
        // With 2 energy, the first training leaves 1 (tired) and the next leaves 0 (exhausted).
        Emu.set("GameController", "energy", 2);
        int stamina = BattleTest.stat(10);
        BattleTest.doAction(1);
        Emu.waitFor(() -> BattleTest.num("GameController", "screenId") == 60, 5000);
        BattleTest.tap(-5);
        playPromptedKeys();
        BattleTest.tap(-5);
        Emu.waitFor(() -> BattleTest.num("GameController", "energy") == 1, 5000);
        // A tired training adds exactly the stored cut gain.
        assertEquals(stamina + ((int[]) Emu.get("GameController", "pendingGains"))[1], BattleTest.stat(10));
        BattleTest.tap(-5);

        ((int[][]) Emu.get("GameController", "playerStats"))[0][5] = 35000; // level 10, the top
        int turn = BattleTest.num("GameController", "currentTurn");
        BattleTest.doAction(1);
        Emu.waitFor(() -> BattleTest.num("GameController", "screenId") == 60, 5000);
        BattleTest.tap(-5);
        playPromptedKeys();
        BattleTest.tap(-5);
        Emu.waitFor(() -> BattleTest.num("GameController", "currentTurn") == turn + 1, 5000);
        // Exhaustion lowers the stat from level 10 to 9.
        assertEquals(9, (int) (Integer) Emu.call("GameController", "levelForValue", BattleTest.stat(5)));
    }

    @Test
    public void restOptionAsksThenRestsWithYes() {
        BattleTest.toCalendar(0);
        int stamina = BattleTest.stat(10);
        int turn = BattleTest.num("GameController", "currentTurn");
        BattleTest.doAction(1);
        Emu.waitFor(() -> BattleTest.num("GameController", "screenId") == 60, 5000);
        BattleTest.tap(-3); // LEFT: option 3, rest
        BattleTest.tap(-5); // asks first
        assertTrue((Boolean) Emu.get("GameController", "restConfirm"));
        assertEquals(60, BattleTest.num("GameController", "screenId"));
        BattleTest.tap(-7); // Yes
        Emu.waitFor(() -> BattleTest.num("GameController", "screenId") == 20, 5000);
        assertEquals(turn + 1, BattleTest.num("GameController", "currentTurn"));
        assertTrue(BattleTest.stat(10) > stamina);
    }

    @Test
    public void scoringIdleIsZeroPerfectIsTopBand() {
        int[] top = {100, 575, 60};
        for (int type = 0; type < 3; type++) {
            // With no hits every type scores 0 and shows text 423. With all 20 hits it scores its
            // top value and shows 420.
            assertEquals(0, GameCanvas.trainingScore(type, 0, 20));
            assertEquals(top[type], GameCanvas.trainingScore(type, 20, 20));
            assertEquals(423, GameCanvas.trainingResultText(type, 0));
            assertEquals(420, GameCanvas.trainingResultText(type, top[type]));
        }
        // Type 1 with half the hits gives 575 / 2 = 287.5, which rounds down to 287 and falls in
        // band 422.
        assertEquals(287, GameCanvas.trainingScore(1, 10, 20));
        assertEquals(422, GameCanvas.trainingResultText(1, 287));
        assertTrue(GameCanvas.trainingTime(2) < GameCanvas.trainingTime(0));
    }

    @Test
    public void idleScoreGainsNothing() {
        BattleTest.toCalendar(1);
        int[] before = ((int[][]) Emu.get("GameController", "playerStats"))[0].clone();
        // A score of 0 leaves the pending gain at 0, and the stat stays unchanged.
        Emu.call("GameController", "applyTraining", 0, 0, false);
        assertEquals(0, ((int[]) Emu.get("GameController", "pendingGains"))[1]);
        assertEquals(before[10], BattleTest.stat(10));
    }
}
