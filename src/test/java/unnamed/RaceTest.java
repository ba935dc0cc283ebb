package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void quickRaceDrivesToAResultAndReturnsToTheMenu() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.startQuickRace();
        assertEquals(11, BattleScreen.mode);
        BattleScreen race = GameCanvas.currentBattle;
        int startY = race.camera.getCenterY();
        int rivalY = race.blocks[0].getCenterY();

        Emulator.hold(Emulator.UP);
        for (int i = 0; i < 1500 && BattleScreen.mode == 11; i++) {
            Emulator.waitFrames(1);
        }
        Emulator.release(Emulator.UP);
        assertTrue("the race ends with a win or a loss", BattleScreen.mode == 12 || BattleScreen.mode == 13);
        assertTrue("the car drove north", race.camera.getCenterY() < startY - 10 * 65536);
        assertTrue("the opponents drove", race.blocks[0].getCenterY() != rivalY);

        Emulator.press(Emulator.SOFT_LEFT);
        int result = Emulator.screen();
        assertTrue("result screen " + result, result >= 26 && result <= 31);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.screen());
    }
}
