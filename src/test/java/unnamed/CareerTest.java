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
        assertEquals(0, BattleScreen.careerRow);
        // waitWhile(step, false) waits for the step to begin, and waitWhile(step, true) waits for
        // it to end.
        waitWhile(3, false); // its dialogs, then the race to the line
        waitWhile(3, true); // no key pressed: the rival crosses first
        // A lost tutorial race sends the tutorial back to step 1.
        assertEquals("the tutorial starts again", 1, BattleScreen.tutorialStep);
        assertEquals("the tutorial driven to its result", 12, driveTutorial());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the score is offered", 56, Emulator.screen());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("the dialog after the tutorial", 19, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(18, Emulator.screen());
        assertEquals("Los Angeles", 55, BattleScreen.getCityTitle());

        Emulator.pick(1); // Tier 1: its first race
        assertEquals(6, BattleScreen.careerRow);
        assertEquals(12, Emulator.finishRace(Emulator.WIN));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the reward screen", 26, Emulator.screen());
        // The first tier race pays 200.
        assertEquals(200, BattleScreen.cash);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(18, Emulator.screen());

        Emulator.pick(1); // Tier 1 again: the next race is open
        assertEquals(7, BattleScreen.careerRow);
        assertEquals(13, Emulator.finishRace(Emulator.LOSE));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the loss screen", 29, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(18, Emulator.screen());
        // A lost race pays nothing and leaves its level unsolved.
        assertEquals(200, BattleScreen.cash);
        assertFalse(BattleScreen.careerLevels[6].sendingMode);
        Emulator.pick(1);
        assertEquals(12, Emulator.finishRace(Emulator.WIN));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        // The second tier race pays 250: 200 + 250 = 450.
        assertEquals(450, BattleScreen.cash);

        Emulator.pick(3); // Main event, now that the money reaches $400
        assertEquals("the newscaster", 19, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(10, BattleScreen.careerRow);
        // A lost main event leads to the busted screen rather than the loss screen.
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
        assertEquals("the next city opens", 56, BattleScreen.getCityTitle());
        assertTrue(BattleScreen.careerLevels[1].sendingMode);
    }

    private static void waitWhile(int step, boolean inStep) {
        // Gives up after 1500 frames without failing, so the assertion that follows reports the
        // state it finds.
        for (int i = 0; i < 1500 && (BattleScreen.tutorialStep == step) == inStep; i++) {
            Emulator.waitFrames(1);
        }
    }

    /**
     * Drives the tutorial with the arrow keys, as a player does: Up is held while the race takes the keys (the race to
     * the line, tutorialStep 3, and the race after the police scene, mode 11) and let go while the script plays.
     */
    private static int driveTutorial() {
        boolean held = false;
        // Capped at 3000 frames. The loop ends at raceState 12 or higher, and the caller asserts
        // that it is exactly 12.
        for (int i = 0; i < 3000 && BattleScreen.raceState < 12; i++) {
            // && binds tighter than ||, so tutorialStep is checked only for raceState 1.
            boolean drives = BattleScreen.raceState == 11 || BattleScreen.raceState == 1 && BattleScreen.tutorialStep == 3;
            if (drives && !held) {
                Emulator.hold(Emulator.UP);
            } else if (!drives && held) {
                Emulator.release(Emulator.UP);
            }
            // Up is pressed or released only when the phase changes, so each driving stretch is
            // one unbroken hold.
            held = drives;
            Emulator.waitFrames(1);
        }
        // Released at the end so that Up is not still held in later steps.
        Emulator.release(Emulator.UP);
        return BattleScreen.raceState;
    }
}
