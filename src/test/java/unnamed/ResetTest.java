/*
 * Fills the saved progress with values other than the defaults under the menu lock, then opens
 * Options and Reset game. No must leave everything as it was. Yes must return to the main menu
 * with no cash, no level finished, the second car locked, car 0 chosen and paint -1. Starting the
 * career afterwards shows the row and city row back at 0 too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ResetTest {
    @Test
    public void resetGameClearsAllProgress() throws Exception {
        Emulator.startAtMainMenu();
        synchronized (GameCanvas.menu) {
            BattleScreen.cash = 5000;
            BattleScreen.careerLevels[0].sendingMode = true;
            BattleScreen.careerLevels[5].sendingMode = true;
            BattleScreen.challengeLevels[12].sendingMode = true;
            // A value other than 0 here lets the check below see the reset clear it.
            BattleScreen.challengeLevels[12].maxLabelWidth = 45678;
            GameMenu.unlockedCars[1] = true;
            BattleScreen.selectedCar = 1;
            BattleScreen.selectedPaint = 3;
            BattleScreen.careerCityRow = 11;
            BattleScreen.careerRow = 12;
        }
        Emulator.pick(3); // Options
        Emulator.pick(2); // Reset game
        assertEquals(14, Emulator.screen());
        Emulator.press(Emulator.SOFT_RIGHT); // No keeps it
        assertEquals(5000, BattleScreen.cash);
        // pick goes back to the top of the list first, so the same Reset game entry is reached
        // again.
        Emulator.pick(2);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.screen());

        assertEquals(0, BattleScreen.cash);
        assertFalse(BattleScreen.careerLevels[0].sendingMode);
        assertFalse(BattleScreen.careerLevels[5].sendingMode);
        assertFalse(BattleScreen.challengeLevels[12].sendingMode);
        assertEquals(0, BattleScreen.challengeLevels[12].maxLabelWidth);
        assertFalse(GameMenu.unlockedCars[1]);
        assertEquals(0, BattleScreen.selectedCar);
        assertEquals(-1, BattleScreen.selectedPaint);
        Emulator.choose(1); // Career starts over with the tutorial
        assertEquals(0, BattleScreen.careerRow);
        assertEquals(0, BattleScreen.careerCityRow);
    }
}
