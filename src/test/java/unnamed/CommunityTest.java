/*
 * Runs the community features end to end against a local HTTP server started as a separate process
 * from stubs/UnityServer.java. It covers nickname registration, score submit, the score list,
 * rating, recommending, and finding the nickname again after the record stores are reloaded. With
 * the server stopped, it checks each failing request's error screen and that an unsent score is
 * kept. It then checks that a freshly started server receives the kept score first. The static
 * helpers read ff42d.jad, start and stop the server, poll for screens and send requests as a
 * second player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Job 12: the community menu through NetworkTask against the stand-in (stubs/UnityServer.java), started as the README says. */
public class CommunityTest {
    /**
     * Read when the class loads, so a missing ff42d.jad or key throws before any test of the class
     * can run.
     */
    static final String URL = jad("UNITYENTRYPOINT");
    static final int PORT = URI.create(URL).getPort();
    private Process server;

    /**
     * Stops a server left running when a test fails before its own stop call.
     */
    @After
    public void stopServer() throws InterruptedException {
        if (server != null) {
            stop(server);
        }
    }

    @Test
    public void nicknameScoresRatingAndRecommendationAgainstTheStandInAndErrorScreensWithoutIt() throws Exception {
        // Started before the emulator so that the nickname lookup at startup reaches it.
        server = startServer();
        Emulator.start();
        Emulator.press(Emulator.FIRE); // English
        Emulator.press(Emulator.SOFT_LEFT); // sound on, then the nickname lookup
        waitFor(46); // not registered: Register / Play offline
        Emulator.choose(0);
        assertEquals(45, Emulator.screen());
        // 5, 2, 6 and 3 give J, A, M and D, and clear removes the D; the next line puts 42 into
        // the password field.
        Emulator.press(new int[] {Canvas.KEY_NUM5, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM3, GameCanvas.keyClear});
        Emulator.press(new int[] {Emulator.DOWN, Canvas.KEY_NUM4, Canvas.KEY_NUM2});
        assertEquals("JAM", NetworkTask.registerNameBuffer.toString());
        Emulator.press(Emulator.SOFT_LEFT); // 552
        waitFor(61);
        assertEquals("JAM", NetworkTask.nickname);
        assertEquals("You are registered as JAM.", NetworkTask.registerMessage.toString());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.screen());

        // another player of the stand-in, registered and scoring by itself
        post("ff42d-player-2", "REGISTERUSER", "MAX", "77").readInt();
        post("ff42d-player-2", "addHighScore", 9000, "", "").readInt();

        // Sent as the score; the other player's 9000 ranks above it, so this one is 2 of 2.
        GameCanvas.credits = 4321; // the score of the last race
        // The result screen returns to screen 0, the main menu.
        GameCanvas.returnScreen = 0;
        GameCanvas.menu.goScreen(56); // "send your score?" after a race
        Emulator.press(Emulator.SOFT_LEFT); // 561
        waitFor(57);
        assertEquals("Your score 4321 is number 2 of 2.", NetworkTask.submitMessage.toString());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, Emulator.screen());

        Emulator.choose(6); // community
        assertEquals(43, Emulator.screen());
        Emulator.choose(0); // 557
        waitFor(44);
        MiniMap list = NetworkTask.scoreParser;
        assertEquals(2, list.count);
        assertEquals("MAX", list.names[0]);
        assertEquals(9000, list.scores[0]);
        assertEquals("JAM", list.names[1]);
        assertEquals(4321, list.scores[1]);
        assertEquals(2, list.version); // the player's rank
        assertEquals("Your rank: 2", GameCanvas.menu.wrappedLines[0]);
        Emulator.press(Emulator.SOFT_RIGHT);

        Emulator.choose(1); // rate: 564 > 55, 5/10 preselected
        assertEquals(55, Emulator.screen());
        Emulator.press(Emulator.FIRE); // 554
        waitFor(49);
        // The server's lobby page shows the rating 5 that was sent.
        assertTrue(lobby().contains("Ratings: [5]"));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(2); // recommend: 559
        waitFor(59);
        assertEquals("MAX", NetworkTask.friendList.elementAt(0));
        String[] lines = GameCanvas.menu.wrappedLines; // "The game was recommended to:", "", "MAX"
        assertEquals("MAX", lines[lines.length - 1]);
        GameCanvas.menu.goScreen(560); // the lobby link
        // Emulator.links records links the game opened, and it must hold the lobby URI joined with
        // the game's main path from the jad.
        assertTrue(Emulator.links.contains(jad("PCS-Game-Lobby-URI") + jad("PCS-Game-Main")));

        // a restart: the proxy stores are read again from RMS, the nickname is found without asking the server
        java.lang.reflect.Field initialized = ProxyRecordStore.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        NetworkTask.nickname = null;
        GameCanvas.menu.goScreen(555);
        assertEquals(47, Emulator.screen());
        assertEquals("JAM", NetworkTask.nickname);

        // With no server, 557, 564 and 559 each end on error screen 51, and SOFT_LEFT returns to
        // community menu 43; 564 first needs FIRE on its rating screen.
        stop(server);
        int[] commands = {557, 564, 559};
        for (int i = 0; i < commands.length; i++) {
            GameCanvas.menu.goScreen(commands[i]);
            if (commands[i] == 564) {
                Emulator.press(Emulator.FIRE);
            }
            waitFor(51);
            Emulator.press(Emulator.SOFT_LEFT);
            assertEquals(43, Emulator.screen());
        }
        // A failed submit of 5000 is kept: pendingSubmit is set and the score is held in
        // cachedScore.
        GameCanvas.credits = 5000;
        GameCanvas.menu.goScreen(56);
        Emulator.press(Emulator.SOFT_LEFT); // 561 fails
        waitFor(58);
        Emulator.press(Emulator.SOFT_LEFT); // 563: kept for later
        assertEquals(0, Emulator.screen());
        assertTrue(NetworkTask.pendingSubmit);
        assertEquals(5000, NetworkTask.cachedScore);

        // The new server process starts with no scores, so the list holds only the kept 5000, and
        // the pending flag is cleared.
        server = startServer(); // a fresh stand-in: the kept score is sent before the high-score request
        GameCanvas.menu.goScreen(557);
        waitFor(44);
        assertFalse(NetworkTask.pendingSubmit);
        assertEquals(1, NetworkTask.scoreParser.count);
        assertEquals(5000, NetworkTask.scoreParser.scores[0]);
        stop(server);
    }

    /**
     * Returns the trimmed text after "KEY:" on the first matching line of ff42d.jad, read from the
     * working directory; a read error or a missing key throws IllegalStateException.
     */
    static String jad(String key) {
        try {
            for (String line : Files.readAllLines(Paths.get("ff42d.jad"))) {
                if (line.startsWith(key + ":")) {
                    return line.substring(key.length() + 1).trim();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException(key + " not in ff42d.jad");
    }

    /** Starts the stand-in the way the README does: java stubs/UnityServer.java PORT. */
    static Process startServer() throws Exception {
        // A port already in use would mean talking to some other server, so the test fails
        // instead.
        if (listening()) {
            fail("a server already listens on port " + PORT + "; stop it before the tests");
        }
        // Launches the source file with the running JVM's java binary, appending its output to
        // target/unity-server.log across starts.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UnityServer.java", "" + PORT)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/unity-server.log"))).start();
        // Polls every 50 ms, up to 300 times (about 15 s), until the port accepts a connection or
        // the process exits.
        for (int i = 0; i < 300 && p.isAlive() && !listening(); i++) {
            Thread.sleep(50);
        }
        if (!p.isAlive() || !listening()) {
            stop(p);
            fail("the stand-in did not start, see target/unity-server.log");
        }
        return p;
    }

    static void stop(Process p) throws InterruptedException {
        // Waits for the process to exit before returning.
        p.destroy();
        p.waitFor();
    }

    /**
     * True when a TCP connection to localhost on PORT succeeds; try-with-resources closes the
     * socket at once.
     */
    static boolean listening() {
        try (Socket s = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls every 20 ms for up to 500 tries, about 10 s, then asserts the screen and lets two more
     * frames run.
     */
    static void waitFor(int screen) throws InterruptedException {
        for (int i = 0; i < 500 && Emulator.screen() != screen; i++) {
            Thread.sleep(20);
        }
        assertEquals(screen, Emulator.screen());
        Emulator.waitFrames(2);
    }

    /** A request of another player, in the layout of NetworkTask.openPostStream; returns the answer past its header. */
    static DataInputStream post(String user, String command, Object... args) throws IOException {
        // Writes the same header layout as openPostStream, with device id 2, the jad's game id,
        // language EN, 0 and entry type 1.
        HttpURLConnection c = (HttpURLConnection) URI.create(URL).toURL().openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeInt(0x15F91);
        out.writeUTF(user);
        out.writeInt(2);
        out.writeInt(Integer.parseInt(jad("UNITYGAMEID")));
        out.writeUTF("EN");
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF(command);
        // Integer arguments are written as ints and every other one as a string; an argument of
        // any other type throws ClassCastException.
        for (Object a : args) {
            if (a instanceof Integer) {
                out.writeInt((Integer) a);
            } else {
                out.writeUTF((String) a);
            }
        }
        out.close();
        // The status is not checked; the long, int, string and int of the response header are
        // skipped, as readResponse does.
        DataInputStream in = new DataInputStream(c.getInputStream());
        in.readLong();
        in.readInt();
        in.readUTF();
        in.readInt();
        return in;
    }

    /**
     * The \A delimiter makes Scanner return the whole page as one token.
     */
    static String lobby() throws IOException {
        return new java.util.Scanner(URI.create(jad("PCS-Game-Lobby-URI") + jad("PCS-Game-Main")).toURL().openStream(), "UTF-8")
            .useDelimiter("\\A").next();
    }
}
