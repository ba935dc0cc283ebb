/*
 * UnityServer: a plain stand-in for the game's UNITY community server, for trying the community menu on this
 * machine. It is not the real server; it was written from what unnamed.NetworkTask writes and reads. JDK only.
 *
 *   java stubs/UnityServer.java 8642        (the port of UNITYENTRYPOINT in ff42d.jad)
 *
 * Each POST body starts with the request header of NetworkTask.openPostStream (int 0x15F91, UTF user id,
 * int device id, int game id, UTF user tag, int 0, int entry type), then a UTF command and its arguments.
 * Each answer starts with the header that NetworkTask.readResponse skips (long time, int 0x15F91,
 * UTF command, int entry type), then an int result and what the caller reads after it.
 * Nicknames, scores and ratings are kept in memory until the server stops.
 * A GET (the lobby link, PCS-Game-Lobby-URI) shows the high-score list as text.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityServer {
    static final int MAGIC = 0x15F91;
    static final Map<String, String> nicknames = new HashMap<>(); // user id -> nickname
    static final List<Object[]> scores = new ArrayList<>();        // {user id, nickname, score}, best first
    static final List<Integer> ratings = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", UnityServer::handle);
        server.start();
        System.out.println("UNITY stand-in listening on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int status = 200;
        try {
            synchronized (UnityServer.class) {
                if ("GET".equals(ex.getRequestMethod())) {
                    bytes.write(lobbyPage().getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(new DataInputStream(new ByteArrayInputStream(body)), new DataOutputStream(bytes));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("bad request: " + e);
            status = 400;
            bytes.reset();
        }
        ex.sendResponseHeaders(status, bytes.size() == 0 ? -1 : bytes.size());
        ex.getResponseBody().write(bytes.toByteArray());
        ex.close();
    }

    static void answer(DataInputStream in, DataOutputStream out) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("not a NetworkTask request");
        }
        String user = in.readUTF();
        in.readInt(); // device id
        in.readInt(); // game id
        in.readUTF(); // user tag (the game's language)
        in.readInt();
        int entry = in.readInt();
        String command = in.readUTF();
        System.out.println(user + ": " + command);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(MAGIC);
        out.writeUTF(command);
        out.writeInt(entry);
        String nick = nicknames.get(user);
        switch (command) {
            case "LookupUserProp": { // 1 and the value, or -40: not registered
                String value = "nickname".equals(in.readUTF()) ? nick : null;
                out.writeInt(value != null ? 1 : -40);
                out.writeUTF(value != null ? value : "");
                break;
            }
            case "REGISTERUSER": { // UTF name [UTF password]; 1 and a text, or -1 and the reason
                String name = in.readUTF().trim();
                String owner = null;
                for (Map.Entry<String, String> e : nicknames.entrySet()) {
                    if (e.getValue().equalsIgnoreCase(name)) {
                        owner = e.getKey();
                    }
                }
                if (name.isEmpty() || owner != null && !owner.equals(user)) {
                    out.writeInt(-1);
                    out.writeUTF(name.isEmpty() ? "Please enter a nickname." : "The nickname " + name + " is taken.");
                } else {
                    nicknames.put(user, name);
                    out.writeInt(1);
                    out.writeUTF("You are registered as " + name + ".");
                }
                break;
            }
            case "addHighScore": { // int score, UTF, UTF; the rank of the new score and a text
                int score = in.readInt();
                int rank = 0;
                while (rank < scores.size() && (Integer) scores.get(rank)[2] >= score) {
                    rank++;
                }
                scores.add(rank, new Object[] {user, nick != null ? nick : user, score});
                out.writeInt(rank + 1);
                out.writeUTF("Your score " + score + " is number " + (rank + 1) + " of " + scores.size() + ".");
                break;
            }
            case "getHighScore": { // int first, int count, UTF list; the layout MiniMap.load reads
                int first = in.readInt();
                int count = in.readInt();
                String list = in.readUTF();
                int playerRank = 0;
                for (int i = scores.size() - 1; i >= 0; i--) {
                    if (scores.get(i)[0].equals(user)) {
                        playerRank = i + 1;
                    }
                }
                int end = Math.min(scores.size(), first + count);
                out.writeInt(1);
                out.writeUTF(list);
                out.writeInt(first);
                out.writeInt(playerRank);
                out.writeInt(scores.size());
                out.writeInt(Math.max(0, end - first));
                for (int i = first; i < end; i++) {
                    out.writeInt(i + 1);
                    out.writeUTF((String) scores.get(i)[1]);
                    out.writeInt((Integer) scores.get(i)[2]);
                    out.writeUTF("");
                }
                break;
            }
            case "RATEGAME": { // int rating; the rating back when it is taken
                int rating = in.readInt();
                if (rating >= 1 && rating <= 10) {
                    ratings.add(rating);
                }
                out.writeInt(rating >= 1 && rating <= 10 ? rating : -1);
                break;
            }
            case "M7RecommendGame": { // 1, then the players it was recommended to: the other registered ones
                List<String> friends = new ArrayList<>();
                for (Map.Entry<String, String> e : nicknames.entrySet()) {
                    if (!e.getKey().equals(user)) {
                        friends.add(e.getValue());
                    }
                }
                out.writeInt(1);
                out.writeInt(friends.size());
                for (String f : friends) {
                    out.writeUTF(f);
                }
                break;
            }
            default:
                out.writeInt(-1);
                out.writeUTF("unknown command " + command);
        }
    }

    static String lobbyPage() {
        StringBuilder sb = new StringBuilder("FF42D lobby (UNITY stand-in)\n\nHigh scores:\n");
        for (int i = 0; i < scores.size(); i++) {
            sb.append(i + 1).append(". ").append(scores.get(i)[1]).append(": ").append(scores.get(i)[2]).append('\n');
        }
        return sb.append("\nRatings: ").append(ratings).append('\n').toString();
    }
}
