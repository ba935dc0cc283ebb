/*
 * Runs each request to the score and community server on its own thread and reports the outcome by
 * switching menu screens. The static start methods show screen 52, then create a NetworkTask whose
 * taskType picks one branch of run(). Those branches and addHighScore open a connection, write the
 * shared header through openPostStream, then write a command name and its arguments, and read a
 * status int from readResponse. Results reach the UI through static fields such as nickname,
 * friendList, scoreEntryCount and the message buffers. setup or initialize must set midlet before
 * any request. handleKey and cycleCharacter edit passwordBuffer or registerNameBuffer from keypad
 * presses, multi-tap style.
 */
package unnamed;

import com.iplay.ff42d.FF42D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

final public class NetworkTask extends Thread {
    // Opens the POST body and writes the request header that precedes every command
    public static DataOutputStream openPostStream(HttpConnection conn, int entryType) throws IOException {
        DataOutputStream out = null;
        conn.setRequestMethod("POST");
        String ep = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (ep != null) {
            ep = ep.trim();
            if ("NONE".equals(ep))
                ep = null;
        } else {
            ep = "*/*";
        }
        if (ep != null) {
            conn.setRequestProperty("content-type", ep);
        }
        conn.setRequestProperty("accept", "*/*");
        out = new DataOutputStream(conn.openOutputStream());
        // The user id comes from the property named by UNITYUSERTAG, or by UNITYUSERID when
        // UNITYUSERTAG is absent. That id property must exist because its value is trimmed.
        ep = "UNITYUSERID";
        if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            ep = midlet.getAppProperty("UNITYUSERTAG").trim();
        }
        int gameId = -1;
        // Header order is a fixed int, the user id, the UNITYDEVICEID number, the game id,
        // userTag, a zero int and entryType. The command name follows directly.
        out.writeInt(0x15F91);
        out.writeUTF(midlet.getAppProperty(ep).trim());
        out.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        // A missing or non-numeric UNITYGAMEID sends -1 instead of failing the request.
        try {
            final String gameIdText = midlet.getAppProperty("UNITYGAMEID");
            if (gameIdText != null)
                gameId = Integer.parseInt(gameIdText.trim());
        } catch (Exception e0) {
            gameId = -1;
        }
        out.writeInt(gameId);
        out.writeUTF(userTag);
        out.writeInt(0);
        out.writeInt(entryType);
        return out;
    }

    public static void startRecommend() {
        GameCanvas.menu.goScreen(52);
        // worker holds only the latest thread. A new start replaces the reference without waiting
        // for the previous task.
        worker = new NetworkTask(3);
        worker.start();
    }

    public static void startFetchHighScores() {
        GameCanvas.menu.goScreen(52);
        worker = new NetworkTask(2);
        worker.start();
    }

    /**
     * Tasks are created only by the static start methods and loadSavedName, each with a fixed
     * taskType from 1 to 6.
     */
    private NetworkTask(int taskKind) {
        taskType = taskKind;
    }

    public static void setup(MIDlet app, String tag) {
        midlet = app;
        userTag = tag;
    }

    /**
     * Each taskType value is tested separately, so one branch runs. Every branch swallows network
     * errors and reports through a screen change rather than an exception.
     */
    public final void run() {
        DataInputStream rawInput = null;
        DataOutputStream requestOut = null;
        // Task 1 asks the server for the nickname. retCode stays 0 if anything fails, so a failed
        // lookup shows screen 60 like an empty answer.
        if (taskType == 1) {
            int retCode = 0;
            HttpConnection lookupConn = null;
            final StringBuffer nicknameReply = new StringBuffer();
            try {
                lookupConn = openConnection();
                requestOut = openPostStream(lookupConn, 1);
                requestOut.writeUTF("LookupUserProp");
                requestOut.writeUTF("nickname");
                rawInput = readResponse(lookupConn);
                retCode = rawInput.readInt();
                nicknameReply.append(rawInput.readUTF());
            } catch (Exception e0) {
            } finally {
                closeQuietly(rawInput, requestOut, lookupConn);
            }
            // A positive code brings a nickname, which is saved to RMS so later loads skip the
            // network. Code -40 gets screen 46, and other negative codes leave the screen
            // unchanged.
            if (retCode > 0) {
                nameLoaded = true;
                nickname = nicknameReply.toString();
                saveName();
                GameCanvas.menu.goScreen(47);
            } else if (retCode == 0)
                GameCanvas.menu.goScreen(60);
            else if (retCode == -40)
                GameCanvas.menu.goScreen(46);
        }
        // Task 2 fetches the score list. A pending score is sent first; if that fails,
        // trySyncScore has already chosen an error screen, so the fetch is skipped.
        if (taskType == 2) {
            boolean go = true;
            if (pendingSubmit) {
                go = trySyncScore();
            }
            if (go) {
                boolean failed = false;
                try {
                    final MiniMap scoreList = scoreParser;
                    DataOutputStream out = null;
                    HttpConnection scoreConn = null;
                    DataInputStream input = null;
                    try {
                        scoreConn = openConnection();
                        out = openPostStream(scoreConn, 1);
                        out.writeUTF("getHighScore");
                        out.writeInt(0);
                        out.writeInt(10);
                        out.writeUTF("");
                        input = readResponse(scoreConn);
                        // On a negative status the stream is closed and the parser is handed null.
                        if (input.readInt() < 0) {
                            input.close();
                            input = null;
                        }
                    } catch (Exception e0) {
                        // Everything is closed and cleared here, so the finally block below closes
                        // nothing a second time.
                        closeQuietly(input, out, scoreConn);
                        input = null;
                        out = null;
                        scoreConn = null;
                    } finally {
                        // the input stream stays open for the score parser
                        closeQuietly(null, out, input == null ? scoreConn : null);
                    }
                    // scoreList.load reads the entries from the still-open stream. Any exception
                    // it throws leads to screen 51.
                    scoreEntryCount = scoreList.load(input);
                    // closed after the read: MicroEmulator's close() also ends the open input stream
                    closeQuietly(null, null, scoreConn);
                } catch (Exception e1) {
                    failed = true;
                } finally {
                    // Screen 44 shows only when both the request and the parsing finished without
                    // an exception.
                    if (failed)
                        GameCanvas.menu.goScreen(51);
                    else
                        GameCanvas.menu.goScreen(44);
                }
            }
        }
        // Task 3 sends M7RecommendGame after syncing any pending score the same way task 2 does.
        if (taskType == 3) {
            boolean go = true;
            if (pendingSubmit) {
                go = trySyncScore();
            }
            if (go) {
                int retCode = 0;
                HttpConnection httpConn = null;
                try {
                    try {
                        httpConn = openConnection();
                        requestOut = openPostStream(httpConn, 1);
                        requestOut.writeUTF("M7RecommendGame");
                        rawInput = readResponse(httpConn);
                        retCode = rawInput.readInt();
                        if (retCode > 0) {
                            // The reply is a count followed by that many UTF strings. A negative
                            // count is treated as a failure.
                            final int n = rawInput.readInt();
                            if (n < 0)
                                throw new IOException();
                            // the list grows as names arrive; a short body ends the read
                            friendList = new Vector();
                            for (int idx = 0; idx < n; idx++) {
                                friendList.addElement(rawInput.readUTF());
                            }
                        }
                    } finally {
                        closeQuietly(rawInput, requestOut, httpConn);
                    }
                } catch (Exception e) {
                    // Any exception resets retCode to 0, so screen 51 shows.
                    retCode = 0;
                } finally {
                    if (retCode > 0)
                        GameCanvas.menu.goScreen(59);
                    else
                        GameCanvas.menu.goScreen(51);
                }
            }
        }
        // Task 4 registers registerNameBuffer as the nickname. The password is sent only when
        // operatorType is not 2, otherwise the request carries just the name.
        if (taskType == 4) {
            String password = null;
            if (operatorType != 2)
                password = passwordBuffer.toString();
            // registerMessage is replaced by a fresh buffer that receives the reply text and stays
            // empty when the request fails.
            registerMessage = new StringBuffer();
            final String enteredName = registerNameBuffer.toString();
            final StringBuffer sb = registerMessage;
            int retCode = 0;
            HttpConnection httpConnection = null;
            try {
                httpConnection = openConnection();
                requestOut = openPostStream(httpConnection, 1);
                requestOut.writeUTF("REGISTERUSER");
                requestOut.writeUTF(enteredName);
                if (password != null)
                    requestOut.writeUTF(password);
                rawInput = readResponse(httpConnection);
                retCode = rawInput.readInt();
                sb.append(rawInput.readUTF());
            } catch (Exception e) {
            } finally {
                closeQuietly(rawInput, requestOut, httpConnection);
            }
            // A positive code also stores the name. Code 0, which is also the value after any
            // exception, picks screen 54, and other codes pick screen 53.
            nameLoaded = false;
            if (retCode > 0) {
                nameLoaded = true;
                nickname = registerNameBuffer.toString();
                saveName();
                GameCanvas.menu.goScreen(61);
            } else if (retCode != 0)
                GameCanvas.menu.goScreen(53);
            else
                GameCanvas.menu.goScreen(54);
        }
        if (taskType == 5) {
            submitScore();
        }
        // Task 6 counts as a success only when the returned code equals pendingRating. Any other
        // code, including 0 after an exception, shows screen 51.
        if (taskType == 6) {
            boolean go = true;
            if (pendingSubmit) {
                go = trySyncScore();
            }
            if (go) {
                HttpConnection httpConn = null;
                int retCode = 0;
                try {
                    httpConn = openConnection();
                    requestOut = openPostStream(httpConn, 1);
                    requestOut.writeUTF("RATEGAME");
                    requestOut.writeInt(pendingRating);
                    rawInput = readResponse(httpConn);
                    retCode = rawInput.readInt();
                } catch (Exception e) {
                } finally {
                    closeQuietly(rawInput, requestOut, httpConn);
                }
                if (retCode == pendingRating)
                    GameCanvas.menu.goScreen(49);
                else
                    GameCanvas.menu.goScreen(51);
            }
        }
    }

    /**
     * Sends the current score and captures the reply text in submitMessage. A non-negative code
     * stores the score as savedScore, clears pendingSubmit and saves storage. Otherwise the error
     * screen is 62 for operatorType 1 and 58 for any other type.
     */
    private static synchronized void submitScore() {
        submitMessage = new StringBuffer();
        score = GameCanvas.getCurrentScore();
        final int retCode = addHighScore(score, null, null, submitMessage);
        if (retCode >= 0) {
            savedScore = score;
            pendingSubmit = false;
            GameCanvas.storage.save();
            GameCanvas.menu.goScreen(57);
        } else if (operatorType != 1)
            GameCanvas.menu.goScreen(58);
        else
            GameCanvas.menu.goScreen(62);
    }

    /**
     * Sends cachedScore without reading reply text and returns true on success. On failure it
     * keeps pendingSubmit set, zeroes GameCanvas.retryCount, shows the operator-specific error
     * screen and returns false, so the caller skips its own request.
     */
    private static boolean trySyncScore() {
        submitMessage = null;
        final int retCode = addHighScore(cachedScore, null, null, null);
        if (retCode >= 0) {
            savedScore = cachedScore;
            pendingSubmit = false;
            GameCanvas.storage.save();
            return true;
        } else {
            GameCanvas.retryCount = 0;
            pendingSubmit = true;
            if (operatorType != 1)
                GameCanvas.menu.goScreen(58);
            else
                GameCanvas.menu.goScreen(62);
        }
        return false;
    }

    public static HttpConnection openConnection() throws IOException {
        // UNITYENTRYPOINT must be present; its trimmed value is the URL for every request.
        return (HttpConnection) (Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim()));
    }

    /**
     * Stores nickname as one UTF record in the GAMEROOM store, overwriting record 1 when the store
     * already has records and adding a record otherwise.
     */
    private static void saveName() {
        try {
            if (nicknameStore == null)
                nicknameStore = ProxyRecordStore.openRecordStore("GAMEROOM", true);
            if (nicknameStore != null) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(nickname);
                dos.flush();
                final byte[] data = baos.toByteArray();
                dos.close();
                if (nicknameStore.getNumRecords() != 0)
                    nicknameStore.setRecord(1, data, 0, data.length);
                else
                    nicknameStore.addRecord(data, 0, data.length);
            }
            nicknameStore.closeRecordStore();
            // written to RMS with the other proxy stores, so the nickname is found again after a restart
            GameCanvas.storage.save();
        } catch (Exception e) {
            try {
                nicknameStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
        // The reference is cleared either way, so the next save or load opens the store again.
        nicknameStore = null;
        System.gc();
    }

    /**
     * Advances charIndex through charset and wraps to 0 past the end. In the password buffer each
     * press appends the set's last character, '2' for charsetAbc2, and resets charIndex, so
     * passwords get digits only. In other buffers a fresh slot is appended, otherwise the last
     * character is replaced, and charCommitTime is set 666 past GameCanvas.getTime().
     */
    private static void cycleCharacter(char[] charset, StringBuffer buffer) {
        charIndex += 1;
        if (charIndex >= charset.length)
            charIndex = 0;
        if (buffer == passwordBuffer) {
            if (passwordBuffer.length() < 10)
                passwordBuffer.append(charset[charset.length - 1]);
            charIndex = -1;
        } else {
            // Example: pressing 2 three times on an empty name first appends 'A' with charIndex 0.
            // appendNewChar is then false, so the next two presses replace it with 'B' and then
            // 'C'.
            if (appendNewChar) {
                if (buffer.length() < 10)
                    buffer.append(charset[charIndex]);
            } else
                buffer.setCharAt(registerNameBuffer.length() - 1, charset[charIndex]);
            charCommitTime = GameCanvas.getTime() + 666;
            appendNewChar = false;
        }
    }

    /**
     * Applies the last key press to buffer. Clear deletes one character and makes the next press
     * append. Key 1 appends a literal '1' and ends the current character. Appends stop at 10
     * characters.
     */
    public static void handleKey(StringBuffer buffer) {
        if (GameCanvas.lastKeyCode != GameCanvas.noKeyCode)
            if (GameCanvas.lastKeyCode == GameCanvas.keyClear) {
                if (buffer.length() > 0) {
                    buffer.setLength(buffer.length() - 1);
                    appendNewChar = true;
                }
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM0) {
                // Switching keys while a character is being cycled starts a new one. Example:
                // after 'B' from key 2, pressing 3 sees charIndex 1 and lastKey 2, so the next
                // character appended is 'D'.
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM0) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetExtra, buffer);
                lastKey = GameCanvas.KEY_NUM0;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM1) {
                if (buffer == passwordBuffer) {
                    if (buffer.length() < 10)
                        buffer.append('1');
                } else if (buffer == registerNameBuffer && buffer.length() < 10)
                    buffer.append('1');
                lastKey = GameCanvas.KEY_NUM1;
                appendNewChar = true;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM2) {
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM2) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetAbc2, buffer);
                lastKey = GameCanvas.KEY_NUM2;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM3) {
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM3) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetDef3, buffer);
                lastKey = GameCanvas.KEY_NUM3;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM4) {
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM4) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetGhi4, buffer);
                lastKey = GameCanvas.KEY_NUM4;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM5) {
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM5) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetJkl5, buffer);
                lastKey = GameCanvas.KEY_NUM5;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM6) {
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM6) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetMno6, buffer);
                lastKey = GameCanvas.KEY_NUM6;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM7) {
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM7) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetPqrs7, buffer);
                lastKey = GameCanvas.KEY_NUM7;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM8) {
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM8) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetTuv8, buffer);
                lastKey = GameCanvas.KEY_NUM8;
            } else if (GameCanvas.lastKeyCode == GameCanvas.KEY_NUM9) {
                if (charIndex != -1 && lastKey != GameCanvas.KEY_NUM9) {
                    appendNewChar = true;
                    charIndex = -1;
                }
                cycleCharacter(charsetWxyz9, buffer);
                lastKey = GameCanvas.KEY_NUM9;
            }
    }

    /**
     * Reads record 1 of GAMEROOM without creating the store. Any failure, including a missing
     * store, falls back to task 1, which asks the server for the nickname.
     */
    public static void loadSavedName() {
        boolean loaded = false;
        DataInputStream in = null;
        nameLoaded = false;
        try {
            if (nicknameStore == null)
                nicknameStore = ProxyRecordStore.openRecordStore("GAMEROOM", false);
            if (nicknameStore != null) {
                final byte[] data = nicknameStore.getRecord(1);
                try {
                    in = new DataInputStream(new ByteArrayInputStream(data));
                    nickname = in.readUTF();
                } finally {
                    in.close();
                }
                nicknameStore.closeRecordStore();
                nicknameStore = null;
                loaded = true;
                System.gc();
            }
        } catch (Exception e) {
        }
        if (loaded) {
            nameLoaded = true;
            GameCanvas.menu.goScreen(47);
        } else {
            GameCanvas.menu.goScreen(52);
            worker = new NetworkTask(1);
            worker.start();
        }
    }

    public static void deleteSavedName() {
        try {
            // Any error, including a store that does not exist, is ignored.
            ProxyRecordStore.deleteRecordStore("GAMEROOM");
        } catch (Throwable t) {
        }
    }

    public static void startRegister() {
        GameCanvas.menu.goScreen(52);
        worker = new NetworkTask(4);
        worker.start();
    }

    public static void startRate(int rate) {
        // The rating is inverted against a maximum of 10, or 5 for operatorType 2. With a maximum
        // of 10, rate 3 sends 7.
        final int max = operatorType != 2 ? 10 : 5;
        pendingRating = max - rate;
        GameCanvas.menu.goScreen(52);
        worker = new NetworkTask(6);
        worker.start();
    }

    public static void startSubmitScore() {
        GameCanvas.menu.goScreen(52);
        worker = new NetworkTask(5);
        worker.start();
    }

    public static void initialize(FF42D game) {
        // OPERATORCOMMUNITY matching one of three codes sets operatorType and communityEnabled.
        // Any non-null value sets operatorSet. setup runs only when operatorType ends up nonzero.
        scoreParser = new MiniMap(false);
        final String str = game.getAppProperty("OPERATORCOMMUNITY");
        if (str != null) {
            operatorSet = true;
            if (str.equals("SPR")) {
                operatorType = 1;
                communityEnabled = false;
            }
            if (str.equals("CNG")) {
                operatorType = 3;
                communityEnabled = true;
            }
            if (str.equals("IPC")) {
                operatorType = 2;
                communityEnabled = true;
            }
        }
        if (operatorType != 0)
            setup(GameCanvas.host, GameCanvas.language);
    }

    public static void openLobby() {
        final StringBuffer sb = new StringBuffer();
        // The lobby link is the two PCS properties joined with no separator.
        sb.append(GameCanvas.host.getAppProperty("PCS-Game-Lobby-URI"));
        sb.append(GameCanvas.host.getAppProperty("PCS-Game-Main"));
        GameCanvas.host.openLink(sb.toString());
    }

    /**
     * Sends addHighScore with the score and two empty strings. Returns the server's code, or -1
     * when the request fails before that code is read. Reply text is kept only when resultSink is
     * non-null.
     */
    public static int addHighScore(int score, String reserved1, String reserved2, StringBuffer resultSink) {
        int resultCode = -1;
        DataInputStream rawInput = null;
        DataOutputStream out = null;
        HttpConnection conn = null;
        try {
            conn = openConnection();
            out = openPostStream(conn, 1);
            out.writeUTF("addHighScore");
            out.writeInt(score);
            out.writeUTF("");
            out.writeUTF("");
            rawInput = readResponse(conn);
            resultCode = rawInput.readInt();
            if (resultSink != null) {
                resultSink.append(rawInput.readUTF());
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(rawInput, out, conn);
        }
        return resultCode;
    }

    public static String userTag = "";
    private static final char[] charsetExtra = new char[]{'_', '0'};
    private static final char[] charsetAbc2 = new char[]{'A', 'B', 'C', 'a', 'b', 'c', '2'};
    private static final char[] charsetDef3 = new char[]{'D', 'E', 'F', 'd', 'e', 'f', '3'};
    private static final char[] charsetGhi4 = new char[]{'G', 'H', 'I', 'g', 'h', 'i', '4'};
    private static final char[] charsetJkl5 = new char[]{'J', 'K', 'L', 'j', 'k', 'l', '5'};
    private static final char[] charsetMno6 = new char[]{'M', 'N', 'O', 'm', 'n', 'o', '6'};
    private static final char[] charsetPqrs7 = new char[]{'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'};
    private static final char[] charsetTuv8 = new char[]{'T', 'U', 'V', 't', 'u', 'v', '8'};
    private static final char[] charsetWxyz9 = new char[]{'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'};
    private static ProxyRecordStore nicknameStore = null;
    public static MIDlet midlet = null;
    public static int operatorType = 0;
    public static boolean communityEnabled = false;
    public static boolean nameLoaded = false;
    public static String nickname;
    /**
     * handleKey and cycleCharacter stop appending to either buffer at 10 characters.
     */
    public static StringBuffer passwordBuffer = new StringBuffer(10);
    public static StringBuffer registerNameBuffer = new StringBuffer(10);
    public static boolean nicknameFocused = true;
    public static int cursorBlink = -1;
    public static int charCommitTime = 0;
    /**
     * -1 means no character is being cycled; the next cycleCharacter call raises it to 0.
     */
    public static int charIndex = -1;
    public static int lastKey = -1;
    public static boolean appendNewChar = true;
    public static MiniMap scoreParser = null;
    public static int score = 0;
    /**
     * While true, tasks 2, 3 and 6 first resend cachedScore through trySyncScore.
     */
    public static boolean pendingSubmit = false;
    public static int savedScore = 0;
    public static int cachedScore = 0;
    public static int scoreEntryCount = 0;
    private static Thread worker = null;
    public static Vector friendList = null;
    public static boolean operatorSet = false;
    /**
     * Both sizes are computed once, when the class loads, from GameCanvas values.
     */
    public static int scoreLineHeight = 3 + GameCanvas.fontHeight;
    public static int scoreListHeight = GameCanvas.screenHeight * 2 / 3;
    public static StringBuffer submitMessage = null;
    public static StringBuffer registerMessage = null;
    private static int pendingRating = 0;
    /**
     * The only instance field; it selects the branch of run().
     */
    private int taskType = 0;

    /**
     * Closes output, then input, then the connection, ignoring IOExceptions. Any argument may be
     * null to skip it.
     */
    public static void closeQuietly(DataInputStream in, DataOutputStream out, HttpConnection conn) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e0) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e0) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e0) {
            }
        }
    }

    // Returns the response stream past its header fields, or null unless the status is 200
    public static DataInputStream readResponse(HttpConnection conn) throws IOException {
        DataInputStream dis = null;
        int code = 0;
        try {
            // A failed status read leaves code 0, so the method returns null instead of throwing.
            code = conn.getResponseCode();
        } catch (IOException e0) {
        }
        // On null, the caller's next readInt throws and its catch treats the request as failed.
        if (code == 200) {
            dis = conn.openDataInputStream();
            // These four header values are read and discarded, leaving the stream at the command's
            // status int.
            dis.readLong();
            dis.readInt();
            dis.readUTF();
            dis.readInt();
        }
        return dis;
    }
}
