/*
 * Checks that the WIN and LOSE codes end a quick race within 20 frames, giving mode 12, then mode
 * 13 after a restart to mode 11.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {
    @Test
    public void fourDigitCodesWinAndLoseTheRace() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.startQuickRace();
        Emulator.press(Emulator.WIN);
        assertEquals(12, Emulator.waitForMode(12, 20));

        Emulator.press(Emulator.SOFT_RIGHT); // race again
        Emulator.waitForMode(11, 300);
        Emulator.press(Emulator.LOSE);
        assertEquals(13, Emulator.waitForMode(13, 20));
    }
}
