/*
 * Drives a quick race through the pause menu entries in turn: Continue, Restart with its
 * confirmation, Options and Help with their way back, a pause of the MIDlet from outside, and Main
 * menu with its confirmation. Each step checks the screen shown and, where it matters, the race
 * clock or the car's position. Later steps rely on startY and on the screen left by the step
 * before, so the order matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pauseMenuContinuesRestartsOpensOptionsAndHelpAndQuitsWithConfirmation() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.startQuickRace();
        BattleScreen race = GameCanvas.currentBattle;
        int startY = race.playerCar.getCenterY();

        // In a running race the left soft key opens the pause menu, screen 4.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(4, Emulator.screen());
        int paused = GameCanvas.getTime();
        Emulator.waitFrames(10);
        assertEquals("the race clock stops", paused, GameCanvas.getTime());
        Emulator.choose(0); // Continue
        Emulator.hold(Emulator.UP);
        Emulator.waitFrames(40);
        Emulator.release(Emulator.UP);
        // Forty frames of UP must move the car north, to a smaller y, which shows the race runs
        // again.
        assertTrue("the race runs on", GameCanvas.getTime() > paused);
        assertTrue(race.playerCar.getCenterY() < startY);

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(1); // Restart
        assertEquals(17, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFrames(5);
        assertEquals("back at the start", startY, race.playerCar.getCenterY());

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(2); // Options
        assertEquals(2, Emulator.screen());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, Emulator.screen());
        Emulator.choose(3); // Help
        assertEquals(3, Emulator.screen());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, Emulator.screen());
        // Continue leaves the pause menu, so the outside pause below starts from the running race.
        Emulator.choose(0);

        // a phone call: the MIDlet is paused, then shows the "paused" screen and goes back to the pause menu
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.waitFrames(3);
        assertEquals(13, Emulator.screen());
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(4, Emulator.screen());

        Emulator.choose(4); // Main menu
        // The confirmation screen's id is read here rather than fixed; No must go back to the
        // pause menu, and Yes must reach the main menu with no race left.
        int confirm = Emulator.screen();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, Emulator.screen());
        Emulator.choose(4);
        assertEquals(confirm, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.screen());
        assertEquals(null, GameCanvas.currentBattle);
    }
}
