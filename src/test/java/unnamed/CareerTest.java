package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    @Test
    public void careerLevelsPayTheirRewardUnlockTheNextAndCompleteTheCity() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.choose(1); // Career: a new career starts with the tutorial
        assertEquals(0, BattleScreen.currentIndex3);
        assertEquals(12, Emulator.finishRace(Emulator.WIN));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the score is offered", 56, Emulator.screen());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("the dialog after the tutorial", 19, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(18, Emulator.screen());
        assertEquals("Los Angeles", 55, BattleScreen.getCurrentKind());

        Emulator.pick(1); // Tier 1: its first race
        assertEquals(6, BattleScreen.currentIndex3);
        assertEquals(12, Emulator.finishRace(Emulator.WIN));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the reward screen", 26, Emulator.screen());
        assertEquals(200, BattleScreen.bonus);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(18, Emulator.screen());

        Emulator.pick(1); // Tier 1 again: the next race is open
        assertEquals(7, BattleScreen.currentIndex3);
        assertEquals(13, Emulator.finishRace(Emulator.LOSE));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the loss screen", 29, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(18, Emulator.screen());
        assertEquals(200, BattleScreen.bonus);
        assertFalse(BattleScreen.entries3[6].sendingMode);
        Emulator.pick(1);
        assertEquals(12, Emulator.finishRace(Emulator.WIN));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(450, BattleScreen.bonus);

        Emulator.pick(3); // Main event, now that the money reaches $400
        assertEquals("the newscaster", 19, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(10, BattleScreen.currentIndex3);
        assertEquals(14, Emulator.finishRace(Emulator.LOSE));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the busted screen", 30, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.pick(3);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(12, Emulator.finishRace(Emulator.WIN));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(18, Emulator.screen());
        assertEquals("the next city opens", 56, BattleScreen.getCurrentKind());
        assertTrue(BattleScreen.entries3[1].sendingMode);
    }
}
