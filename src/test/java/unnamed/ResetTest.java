package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ResetTest {
    @Test
    public void resetGameClearsAllProgress() throws Exception {
        Emulator.startAtMainMenu();
        synchronized (GameCanvas.menu) {
            BattleScreen.bonus = 5000;
            BattleScreen.entries3[0].sendingMode = true;
            BattleScreen.entries3[5].sendingMode = true;
            BattleScreen.unitTypes[12].sendingMode = true;
            BattleScreen.unitTypes[12].maxLabelWidth = 45678;
            GameMenu.visitedFlags[1] = true;
            BattleScreen.currentIndex2 = 1;
            BattleScreen.currentSubIndex = 3;
            BattleScreen.cursor = 11;
            BattleScreen.currentIndex3 = 12;
        }
        Emulator.pick(3); // Options
        Emulator.pick(2); // Reset game
        assertEquals(14, Emulator.screen());
        Emulator.press(Emulator.SOFT_RIGHT); // No keeps it
        assertEquals(5000, BattleScreen.bonus);
        Emulator.pick(2);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.screen());

        assertEquals(0, BattleScreen.bonus);
        assertFalse(BattleScreen.entries3[0].sendingMode);
        assertFalse(BattleScreen.entries3[5].sendingMode);
        assertFalse(BattleScreen.unitTypes[12].sendingMode);
        assertEquals(0, BattleScreen.unitTypes[12].maxLabelWidth);
        assertFalse(GameMenu.visitedFlags[1]);
        assertEquals(0, BattleScreen.currentIndex2);
        assertEquals(-1, BattleScreen.currentSubIndex);
        Emulator.choose(1); // Career starts over with the tutorial
        assertEquals(0, BattleScreen.currentIndex3);
        assertEquals(0, BattleScreen.cursor);
    }
}
