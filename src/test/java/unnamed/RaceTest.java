/*
 * Drives a quick race by holding UP for at most 1500 frames. It then checks that the race ended in
 * mode 12 or 13, that the player moved more than ten units north and the first rival moved, and
 * that the result screen leads back to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void quickRaceDrivesToAResultAndReturnsToTheMenu() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.startQuickRace();
        assertEquals(11, BattleScreen.raceState);
        BattleScreen race = GameCanvas.currentBattle;
        int startY = race.playerCar.getCenterY();
        int rivalY = race.opponents[0].getCenterY();

        Emulator.hold(Emulator.UP);
        // The loop ends as soon as the race leaves mode 11, so UP is never held longer than
        // needed.
        for (int i = 0; i < 1500 && BattleScreen.raceState == 11; i++) {
            Emulator.waitFrames(1);
        }
        Emulator.release(Emulator.UP);
        assertTrue("the race ends with a win or a loss", BattleScreen.raceState == 12 || BattleScreen.raceState == 13);
        assertTrue("the car drove north", race.playerCar.getCenterY() < startY - 10 * 65536);
        assertTrue("the opponents drove", race.opponents[0].getCenterY() != rivalY);

        Emulator.press(Emulator.SOFT_LEFT);
        int result = Emulator.screen();
        // Any screen id from 26 to 31 is accepted as the result screen.
        assertTrue("result screen " + result, result >= 26 && result <= 31);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.screen());
    }
}
