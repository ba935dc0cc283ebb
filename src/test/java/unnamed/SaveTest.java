/*
 * Checks that saved state survives a restart. One test sets language and sound through the menus
 * and sets progress fields directly, then exits, resets those statics and restarts, expecting
 * every value back. The other test writes a proxy record store to RMS twice, reloading it each
 * time, then counts the meta store's records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.pick(3); // Options
        Emulator.pick(0); // Language
        Emulator.pick(1); // Deutsch
        Emulator.pick(1); // Sound: off
        assertFalse(GameCanvas.soundOn);
        Emulator.press(Emulator.SOFT_RIGHT);
        // The writes happen inside the GameCanvas.menu monitor, so code synchronizing on that same
        // object never sees them half done.
        synchronized (GameCanvas.menu) {
            // progress as races, the garage and a failed score submission leave it
            BattleScreen.cash = 1234;
            BattleScreen.careerLevels[5].sendingMode = true;
            BattleScreen.challengeLevels[12].maxLabelWidth = 45678;
            GameMenu.unlockedCars[1] = true;
            BattleScreen.selectedCar = 1;
            BattleScreen.selectedPaint = 3;
            BattleScreen.careerCityRow = 2;
            NetworkTask.pendingSubmit = true;
            NetworkTask.cachedScore = 777;
        }
        // Exiting is the only step between these writes and the restart, so the values must be
        // saved here.
        Emulator.exitGame();

        // a new process starts with the initial values
        GameCanvas.language = "EN";
        GameCanvas.soundOn = true;
        BattleScreen.cash = 0;
        GameMenu.unlockedCars[1] = false;
        BattleScreen.selectedCar = 0;
        BattleScreen.selectedPaint = 0;
        BattleScreen.careerCityRow = 0;
        NetworkTask.pendingSubmit = false;
        NetworkTask.cachedScore = 0;
        // Restarting only after the reset means each asserted value must come from saved data, not
        // from fields left in memory.
        Emulator.startAgain();

        assertEquals("no language prompt, the sound prompt", 1, Emulator.screen());
        assertEquals("DE", GameCanvas.language);
        // Text 31 in German shows the text table was reloaded for the saved language, not only the
        // field.
        assertEquals("Optionen", GameCanvas.getText(31));
        assertFalse(GameCanvas.soundOn);
        assertEquals(1234, BattleScreen.cash);
        assertTrue(BattleScreen.careerLevels[5].sendingMode);
        assertFalse(BattleScreen.careerLevels[6].sendingMode);
        assertEquals(45678, BattleScreen.challengeLevels[12].maxLabelWidth);
        assertTrue(GameMenu.unlockedCars[1]);
        assertEquals(1, BattleScreen.selectedCar);
        assertEquals(3, BattleScreen.selectedPaint);
        assertEquals(2, BattleScreen.careerCityRow);
        assertTrue(NetworkTask.pendingSubmit);
        assertEquals(777, NetworkTask.cachedScore);
    }

    @Test
    public void storesWrittenOneRecordStoreEachAreReadBackWithoutTheMetaStore() throws Exception {
        Emulator.start();
        ProxyRecordStore store = ProxyRecordStore.openRecordStore("records", true);
        store.addRecord(new byte[] {7}, 0, 1);
        store.closeRecordStore();
        // In the second pass, writeRMS writes over stores already in RMS and must still give back
        // record 1 with byte 7.
        for (int i = 0; i < 2; i++) {
            ProxyRecordStore.writeRMS((byte) 0);
            Emulator.forgetProxyStores(); // a new start reads them again from RMS
            store = ProxyRecordStore.openRecordStore("records", false);
            assertEquals(7, store.getRecord(1)[0]);
            store.closeRecordStore();
        }
        // The store is opened without create, so this fails if there is no meta store; a single
        // record after two writes means rewriting adds no entries.
        RecordStore meta = RecordStore.openRecordStore("ProxyRecordStore", false);
        assertEquals("only the marker", 1, meta.getNumRecords());
        meta.closeRecordStore();
    }
}
