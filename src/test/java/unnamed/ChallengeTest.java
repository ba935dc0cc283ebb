/*
 * Plays a Checkpoint run challenge through the emulator. It opens the Los Angeles challenges by
 * marking career rows done, wins once to set a record, then loses once to show the record stays.
 * Finally it clears all records from the Records screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
    @Test
    public void aChallengeSetsARecordThatRecordsShowAndResetClears() throws Exception {
        Emulator.startAtMainMenu();
        // Holding the menu lock keeps game frames from running while the marks are set. Only rows
        // 0 to 10 whose column 0 is 0 are marked.
        synchronized (GameCanvas.menu) {
            // the Los Angeles career done, which opens its challenges
            for (int row = 0; row <= 10; row++) {
                if (BattleScreen.levelTable[row][0] == 0) {
                    BattleScreen.careerLevels[BattleScreen.levelTable[row][3]].sendingMode = true;
                }
            }
        }
        Emulator.pick(2);
        assertEquals(22, Emulator.screen());
        Emulator.pick(0); // Checkpoint run
        assertEquals(11, Emulator.pastObjective());
        assertEquals("traffic", 6, GameCanvas.currentBattle.trafficCars.length);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(1); // Restart
        Emulator.press(Emulator.SOFT_LEFT);
        // Restart must rebuild the traffic, so there are six cars both before and after it.
        assertEquals("the restarted stage has its traffic again", 6, GameCanvas.currentBattle.trafficCars.length);
        assertEquals(12, Emulator.finishRace(Emulator.WIN));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("new record", 32, Emulator.screen());
        GameMenu checkpointRun = BattleScreen.challengeLevels[12];
        // maxLabelWidth holds the challenge's best value, which a win sets above 0.
        int record = checkpointRun.maxLabelWidth;
        assertTrue(record > 0);

        Emulator.pick(0); // Retry
        assertEquals(13, Emulator.finishRace(Emulator.LOSE));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("challenge failed", 33, Emulator.screen());
        // A lost retry leaves the best value as it was.
        assertEquals(record, checkpointRun.maxLabelWidth);

        Emulator.pick(1); // Challenges
        Emulator.pick(4); // Records
        assertEquals(25, Emulator.screen());
        // The Records text contains the record as formatTime renders it, and not at the very
        // start.
        assertTrue(GameMenu.message, GameMenu.message.indexOf(GameCanvas.formatTime(record, true, true)) > 0);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("delete the records?", 40, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(25, Emulator.screen());
        // Confirming the delete resets the best value to 0.
        assertEquals(0, checkpointRun.maxLabelWidth);
    }
}
