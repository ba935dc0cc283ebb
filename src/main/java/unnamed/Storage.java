/*
 * Saves the game's settings, career progress, challenge records, unlocked cars and pending-score
 * state into one byte record, and restores them from it. The values come from static fields of
 * GameCanvas, BattleScreen, GameMenu and NetworkTask. The record carries no field names, so save()
 * and load() must keep exactly the same field order. Only the length prefixes written before each
 * array describe themselves. writeRecords and readRecords share the same layout: a count, then one
 * flag/int pair per slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Settings and progress in one record of the record store "FF42D", kept through ProxyRecordStore
 * and written to RMS together with the other proxy stores (the GAMEROOM nickname).
 */
public class Storage {

    /**
     * Both save and load use this name; with a new name, load finds no earlier save and leaves
     * profileState at -1.
     */
    private static final String NAME = "FF42D";

    /**
     * Every int goes out as 4 bytes big-endian and each string as modified UTF-8 with a 2-byte
     * length. Any exception, from the stream or from the store, is printed and the save is dropped
     * without the caller knowing.
     */
    public synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(GameCanvas.language);
            out.writeBoolean(GameCanvas.soundOn);
            out.writeInt(GameCanvas.selectedColor);
            out.writeBoolean(GameCanvas.firstShopVisit);
            out.writeInt(GameCanvas.credits);
            out.writeInt(BattleScreen.cash);
            out.writeInt(BattleScreen.heatLevel);
            out.writeInt(BattleScreen.careerRow);
            out.writeInt(BattleScreen.careerCityRow);
            out.writeInt(BattleScreen.tutorialStep);
            out.writeInt(BattleScreen.selectedCarPreset);
            out.writeInt(BattleScreen.selectedCar);
            out.writeInt(BattleScreen.selectedPaint);
            out.writeInt(BattleScreen.challengeRow);
            out.writeInt(BattleScreen.challengeCityRow);
            out.writeInt(BattleScreen.lastQuickRaceRow);
            writeRecords(out, BattleScreen.careerLevels);
            writeRecords(out, BattleScreen.challengeLevels);
            // The length goes first so load reads exactly as many flags as were written, even if
            // the array size differs when loading.
            out.writeInt(GameMenu.unlockedCars.length);
            for (int i = 0; i < GameMenu.unlockedCars.length; i++) {
                out.writeBoolean(GameMenu.unlockedCars[i]);
            }
            out.writeInt(NetworkTask.cachedScore);
            out.writeInt(NetworkTask.savedScore);
            out.writeBoolean(NetworkTask.pendingSubmit);
            out.close();
            byte[] data = bytes.toByteArray();
            // Opened with create set to true, so the first save makes the store.
            ProxyRecordStore store = ProxyRecordStore.openRecordStore(NAME, true);
            try {
                // A new store has no record, so the first save adds one; later saves overwrite
                // record 1, which is the record load reads.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // Closed in finally so a failed add or set does not leave the store open.
                store.closeRecordStore();
            }
            // Runs only once the record is set and the store closed; an exception in any earlier
            // step skips it.
            ProxyRecordStore.writeRMS((byte) 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restores what save() wrote; profileState stays -1 when nothing was saved. */
    public void load() {
        // Set before any read so every early exit, whether a missing store or a short record,
        // leaves -1 as the mark that nothing was restored.
        GameCanvas.profileState = -1;
        byte[] data;
        try {
            // create is false here, so with no saved store this throws and the method returns with
            // every field untouched.
            ProxyRecordStore store = ProxyRecordStore.openRecordStore(NAME, false);
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return;
        }
        try {
            // If the record ends early, fields already read keep their new values and later ones
            // keep their old values. profileState and hasSaved are not set in that case, because
            // they are assigned last.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            GameCanvas.language = in.readUTF();
            GameCanvas.soundOn = in.readBoolean();
            GameCanvas.selectedColor = in.readInt();
            GameCanvas.firstShopVisit = in.readBoolean();
            GameCanvas.credits = in.readInt();
            BattleScreen.cash = in.readInt();
            BattleScreen.heatLevel = in.readInt();
            BattleScreen.careerRow = in.readInt();
            BattleScreen.careerCityRow = in.readInt();
            BattleScreen.tutorialStep = in.readInt();
            BattleScreen.selectedCarPreset = in.readInt();
            BattleScreen.selectedCar = in.readInt();
            BattleScreen.selectedPaint = in.readInt();
            BattleScreen.challengeRow = in.readInt();
            BattleScreen.challengeCityRow = in.readInt();
            BattleScreen.lastQuickRaceRow = in.readInt();
            readRecords(in, BattleScreen.careerLevels);
            readRecords(in, BattleScreen.challengeLevels);
            // Every saved flag is read, even past the current array length, so the stream stays
            // aligned for the score fields. For example, 5 saved flags into a 4-entry array drops
            // the fifth, and 3 saved flags leave the fourth entry as it was.
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                boolean visited = in.readBoolean();
                if (i < GameMenu.unlockedCars.length) {
                    GameMenu.unlockedCars[i] = visited;
                }
            }
            NetworkTask.cachedScore = in.readInt();
            NetworkTask.savedScore = in.readInt();
            NetworkTask.pendingSubmit = in.readBoolean();
            GameCanvas.profileState = 0;
            GameMenu.hasSaved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // per level/challenge record: the done/unlocked flag and the best value
    private static void writeRecords(DataOutputStream out, GameMenu[] records) throws IOException {
        // A null slot is written as false and 0, so the count still matches the number of pairs
        // that follow.
        out.writeInt(records.length);
        for (int i = 0; i < records.length; i++) {
            out.writeBoolean(records[i] != null && records[i].sendingMode);
            out.writeInt(records[i] != null ? records[i].maxLabelWidth : 0);
        }
    }

    /**
     * Each saved pair is read even when its slot is out of range or null, which keeps the stream
     * in step; only existing slots take the values, and the rest keep what they had.
     */
    private static void readRecords(DataInputStream in, GameMenu[] records) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            boolean completed = in.readBoolean();
            int bestValue = in.readInt();
            if (i < records.length && records[i] != null) {
                records[i].sendingMode = completed;
                records[i].maxLabelWidth = bestValue;
            }
        }
    }
}
