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

    private static final String NAME = "FF42D";

    public synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(GameCanvas.language);
            out.writeBoolean(GameCanvas.soundOn);
            out.writeInt(GameCanvas.selectedColor);
            out.writeBoolean(GameCanvas.firstShopVisit);
            out.writeInt(GameCanvas.credits);
            out.writeInt(BattleScreen.bonus);
            out.writeInt(BattleScreen.counterValue);
            out.writeInt(BattleScreen.currentIndex3);
            out.writeInt(BattleScreen.cursor);
            out.writeInt(BattleScreen.bufferSize);
            out.writeInt(BattleScreen.flags2);
            out.writeInt(BattleScreen.currentIndex2);
            out.writeInt(BattleScreen.currentSubIndex);
            out.writeInt(BattleScreen.moveState);
            out.writeInt(BattleScreen.anchorIndex);
            out.writeInt(BattleScreen.lastIndex);
            writeRecords(out, BattleScreen.entries3);
            writeRecords(out, BattleScreen.unitTypes);
            out.writeInt(GameMenu.visitedFlags.length);
            for (int i = 0; i < GameMenu.visitedFlags.length; i++) {
                out.writeBoolean(GameMenu.visitedFlags[i]);
            }
            out.writeInt(NetworkTask.cachedScore);
            out.writeInt(NetworkTask.savedScore);
            out.writeBoolean(NetworkTask.pendingSubmit);
            out.close();
            byte[] data = bytes.toByteArray();
            ProxyRecordStore store = ProxyRecordStore.openRecordStore(NAME, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            ProxyRecordStore.writeRMS((byte) 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restores what save() wrote; profileState stays -1 when nothing was saved. */
    public void load() {
        GameCanvas.profileState = -1;
        byte[] data;
        try {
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
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            GameCanvas.language = in.readUTF();
            GameCanvas.soundOn = in.readBoolean();
            GameCanvas.selectedColor = in.readInt();
            GameCanvas.firstShopVisit = in.readBoolean();
            GameCanvas.credits = in.readInt();
            BattleScreen.bonus = in.readInt();
            BattleScreen.counterValue = in.readInt();
            BattleScreen.currentIndex3 = in.readInt();
            BattleScreen.cursor = in.readInt();
            BattleScreen.bufferSize = in.readInt();
            BattleScreen.flags2 = in.readInt();
            BattleScreen.currentIndex2 = in.readInt();
            BattleScreen.currentSubIndex = in.readInt();
            BattleScreen.moveState = in.readInt();
            BattleScreen.anchorIndex = in.readInt();
            BattleScreen.lastIndex = in.readInt();
            readRecords(in, BattleScreen.entries3);
            readRecords(in, BattleScreen.unitTypes);
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                boolean visited = in.readBoolean();
                if (i < GameMenu.visitedFlags.length) {
                    GameMenu.visitedFlags[i] = visited;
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
        out.writeInt(records.length);
        for (int i = 0; i < records.length; i++) {
            out.writeBoolean(records[i] != null && records[i].sendingMode);
            out.writeInt(records[i] != null ? records[i].maxLabelWidth : 0);
        }
    }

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
