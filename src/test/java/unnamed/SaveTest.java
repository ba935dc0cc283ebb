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
        synchronized (GameCanvas.menu) {
            // progress as races, the garage and a failed score submission leave it
            BattleScreen.bonus = 1234;
            BattleScreen.entries3[5].sendingMode = true;
            BattleScreen.unitTypes[12].maxLabelWidth = 45678;
            GameMenu.visitedFlags[1] = true;
            BattleScreen.currentIndex2 = 1;
            BattleScreen.currentSubIndex = 3;
            BattleScreen.cursor = 2;
            NetworkTask.pendingSubmit = true;
            NetworkTask.cachedScore = 777;
        }
        Emulator.exitGame();

        // a new process starts with the initial values
        GameCanvas.language = "EN";
        GameCanvas.soundOn = true;
        BattleScreen.bonus = 0;
        GameMenu.visitedFlags[1] = false;
        BattleScreen.currentIndex2 = 0;
        BattleScreen.currentSubIndex = 0;
        BattleScreen.cursor = 0;
        NetworkTask.pendingSubmit = false;
        NetworkTask.cachedScore = 0;
        Emulator.startAgain();

        assertEquals("no language prompt, the sound prompt", 1, Emulator.screen());
        assertEquals("DE", GameCanvas.language);
        assertEquals("Optionen", GameCanvas.getText(31));
        assertFalse(GameCanvas.soundOn);
        assertEquals(1234, BattleScreen.bonus);
        assertTrue(BattleScreen.entries3[5].sendingMode);
        assertFalse(BattleScreen.entries3[6].sendingMode);
        assertEquals(45678, BattleScreen.unitTypes[12].maxLabelWidth);
        assertTrue(GameMenu.visitedFlags[1]);
        assertEquals(1, BattleScreen.currentIndex2);
        assertEquals(3, BattleScreen.currentSubIndex);
        assertEquals(2, BattleScreen.cursor);
        assertTrue(NetworkTask.pendingSubmit);
        assertEquals(777, NetworkTask.cachedScore);
    }

    @Test
    public void storesWrittenOneRecordStoreEachAreReadBackWithoutTheMetaStore() throws Exception {
        Emulator.start();
        ProxyRecordStore store = ProxyRecordStore.openRecordStore("records", true);
        store.addRecord(new byte[] {7}, 0, 1);
        store.closeRecordStore();
        for (int i = 0; i < 2; i++) {
            ProxyRecordStore.writeRMS((byte) 0);
            Emulator.forgetProxyStores(); // a new start reads them again from RMS
            store = ProxyRecordStore.openRecordStore("records", false);
            assertEquals(7, store.getRecord(1)[0]);
            store.closeRecordStore();
        }
        RecordStore meta = RecordStore.openRecordStore("ProxyRecordStore", false);
        assertEquals("only the marker", 1, meta.getNumRecords());
        meta.closeRecordStore();
    }
}
