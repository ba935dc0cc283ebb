/*
 * Checks NetworkTask's byte layouts with no network, using a dynamic proxy in place of
 * HttpConnection that records the request body and replays a given status and response. The tests
 * cover the header openPostStream writes and the response header readResponse skips. They also
 * cover MiniMap's parsing of a score list, and the keypad entry of handleKey in the name and
 * password fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules NetworkTask and the stand-in (stubs/UnityServer.java) share: headers, the score list, the keypad entry. */
public class CommunityProtocolTest {
    /**
     * Collects what the code under test writes; JUnit 4 builds a new instance for each test
     * method, so each test starts with it empty.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** A connection that keeps what is written and answers with the given status and body. */
    private HttpConnection connection(int status, byte[] body) {
        // Three methods are answered: the output stream returns sent, the status is the given one,
        // and each openDataInputStream reads the body from its start; every other method returns
        // null.
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(), new Class[] {HttpConnection.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "openOutputStream": return sent;
                    case "getResponseCode": return status;
                    case "openDataInputStream": return new DataInputStream(new ByteArrayInputStream(body));
                    default: return null;
                }
            });
    }

    private static DataInputStream read(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void requestHeaderCarriesTheJadIdsBeforeTheCommand() throws Exception {
        Emulator.start();
        // Entry type 1 is passed here and comes back as the int just before the command.
        DataOutputStream out = NetworkTask.openPostStream(connection(200, null), 1);
        out.writeUTF("getHighScore");
        // Flushed so every byte of the header and the command is in sent before it is read back.
        out.flush();
        DataInputStream in = read(sent.toByteArray());
        // The header read back in order: int 0x15F91, user id, device id, game id, language, an
        // int 0, then the entry type. The ids must equal the values in ff42d.jad.
        assertEquals(0x15F91, in.readInt());
        assertEquals(CommunityTest.jad("UNITYUSERID"), in.readUTF());
        assertEquals(Integer.parseInt(CommunityTest.jad("UNITYDEVICEID")), in.readInt());
        assertEquals(Integer.parseInt(CommunityTest.jad("UNITYGAMEID")), in.readInt());
        assertEquals(GameCanvas.language, in.readUTF()); // the user tag
        assertEquals(0, in.readInt());
        assertEquals(1, in.readInt()); // entry type
        assertEquals("getHighScore", in.readUTF());
        // Nothing follows the command, so openPostStream writes nothing after the header on its
        // own.
        assertEquals(0, in.available());
    }

    @Test
    public void responseHeaderIsSkippedOnlyOnStatus200() throws Exception {
        Emulator.start();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The response header is a long, the int 0x15F91, a string and an int, and readResponse
        // consumes all four.
        out.writeLong(System.currentTimeMillis());
        out.writeInt(0x15F91);
        out.writeUTF("RATEGAME");
        out.writeInt(1);
        out.writeInt(7); // the result the caller reads first
        assertEquals(7, NetworkTask.readResponse(connection(200, b.toByteArray())).readInt());
        // Any status other than 200, here 500, gives null instead of a stream.
        assertNull(NetworkTask.readResponse(connection(500, b.toByteArray())));
    }

    @Test
    public void scoreListGivesNamesScoresAndThePlayersRank() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Score list layout: list name, first entry, the player's rank, total entries and entries
        // sent. Then comes, for each sent entry, its position, name, score and one more string.
        out.writeUTF(""); // list name
        out.writeInt(0); // first entry
        out.writeInt(2); // the player's rank
        out.writeInt(2); // entries in all
        out.writeInt(2); // entries sent
        out.writeInt(1);
        out.writeUTF("MAX");
        out.writeInt(9000);
        out.writeUTF("");
        out.writeInt(2);
        out.writeUTF("JAM");
        out.writeInt(4321);
        out.writeUTF("");
        MiniMap list = new MiniMap(false);
        // load returns the number of entries read, and version keeps the rank field.
        assertEquals(2, list.load(read(b.toByteArray())));
        assertEquals(2, list.count);
        assertEquals(2, list.version);
        assertEquals("MAX", list.names[0]);
        assertEquals(9000, list.scores[0]);
        assertEquals("JAM", list.names[1]);
        assertEquals(4321, list.scores[1]);
        // Three bytes are too few for the header, and load answers -1 instead of throwing.
        assertEquals(-1, list.load(read(new byte[3]))); // a short body
    }

    @Test
    public void keypadCyclesLettersClearDeletesAndUpDownSwitchFields() throws Exception {
        Emulator.start();
        StringBuffer name = NetworkTask.registerNameBuffer;
        synchronized (GameCanvas.menu) { // no frame runs: the 666 ms of a letter do not pass
            // Pressing the same key again cycles the letter in place, so 2 then 2 gives B, while a
            // new key appends; three presses of 3 end at F. Key 1 appends the digit 1, 0 appends
            // an underscore, and keyClear removes the last character.
            int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM1,
                Canvas.KEY_NUM0, GameCanvas.keyClear};
            String[] after = {"A", "B", "BD", "BE", "BF", "BF1", "BF1_", "BF1"};
            for (int i = 0; i < keys.length; i++) {
                GameCanvas.lastKeyCode = keys[i];
                NetworkTask.handleKey(name);
                assertEquals(after[i], name.toString());
            }
        }
        name.setLength(0);
        // On screen 45 the keys go through real frames: 7, 8 and 6 give P, T and M, and clear
        // removes the M.
        GameCanvas.menu.goScreen(45);
        Emulator.press(new int[] {Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM6, GameCanvas.keyClear});
        assertEquals("PT", name.toString());
        // DOWN moves input to the password field, where 4 and 7 are taken as digits; UP returns to
        // the name, where 9 appends W.
        Emulator.press(new int[] {Emulator.DOWN, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Emulator.UP, Canvas.KEY_NUM9});
        assertEquals("47", NetworkTask.passwordBuffer.toString()); // the second field takes digits
        assertEquals("PTW", name.toString());
    }
}
