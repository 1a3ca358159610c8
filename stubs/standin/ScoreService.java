// Stand-in for the game's online score service (the real one is a game server that
// is not rebuilt). Protocol as HighScoreCanvas uses it (GAPS.md section F):
//   GET <serviceUrl> + "0x" + hex of the scrambled request, where each request char
//   (low byte) is XORed with the previous plain char, the first with the length.
//   valid,NAME,NICK              -> "ss:OK", or "ss:NO..." when NICK is held by another NAME
//   add,NAME,NICK,STORE,SCORE    -> "ss:OK" + new id, "ss:NO..." (nick taken), "ss:ER..." (bad request)
//   synchronize,,,STORE          -> "ss:OK" + "id,name,score|id,name,score..." (best first, top 9)
//   getpos,ID,ID...              -> "ss:OK" + "rank,rank..." (1 = best of its table, 0 = unknown id)
// STORE is pairs, pairs2, pairs3 or pairs4. Entries live as long as the process.
// The encoded request is taken from the query (after the last '=' if there is one) or,
// without a query, from the last path segment, so the service URL may be e.g.
// http://127.0.0.1:8765/scoreservice.php?a=  or  http://127.0.0.1:8765/score?  or  .../score/
//
// Run:   java stubs/standin/ScoreService.java [port [delay-ms]]   (default port 8765, 127.0.0.1 only;
//        a delay holds each answer back, as a slow network would)
// Tests: ScoreService s = ScoreService.start(0); ... s.port() ... s.stop();
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreService {

    public static final int DEFAULT_PORT = 8765;
    static final List<String> STORES = Arrays.asList("pairs", "pairs2", "pairs3", "pairs4");
    static final int SYNC_LIMIT = 9;               // the game's table has 9 rows

    private static final class Entry {
        final int id;
        final String name;
        final int score;

        Entry(int id, String name, int score) {
            this.id = id;
            this.name = name;
            this.score = score;
        }
    }

    private final HttpServer server;
    private final Map<String, List<Entry>> tables = new HashMap<>();   // kept best first
    private final Map<String, String> nickOwners = new HashMap<>();    // nick -> name
    private int nextId = 1;
    volatile boolean log;
    public volatile long delayMillis;              // a slow network, to watch the waiting pages

    private ScoreService(int port) throws IOException {
        for (String store : STORES) {
            tables.put(store, new ArrayList<>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a service on 127.0.0.1; port 0 picks a free port. */
    public static ScoreService start(int port) throws IOException {
        return new ScoreService(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A service URL for the game: the game appends "0x" + hex to it. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/score?q=";      // as the descriptor has it
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ScoreService service = start(port);
        service.log = true;
        service.delayMillis = args.length > 1 ? Long.parseLong(args[1]) : 0;
        System.out.println("Score service stand-in listening; service URL: " + service.url());
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            String path = exchange.getRequestURI().getRawPath();
            raw = path.substring(path.lastIndexOf('/') + 1);
        }
        raw = raw.substring(raw.lastIndexOf('=') + 1);
        String request = decode(raw);
        String reply = request == null ? "ss:ER bad encoding" : answer(request);
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (log) {
            System.out.println(request + " -> " + reply);
        }
        byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // -------------------------------------------------------------- encoding

    /** The inverse of HighScoreCanvas's scramble + hex: "0x" + hex -> plain request, or null. */
    public static String decode(String hex) {
        if (!hex.startsWith("0x") && !hex.startsWith("0X")) {
            return null;
        }
        hex = hex.substring(2);
        if (hex.length() % 2 != 0) {
            return null;
        }
        int length = hex.length() / 2;
        char[] plain = new char[length];
        int previous = length & 0xFF;
        for (int i = 0; i < length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            previous = ((hi << 4) | lo) ^ previous;
            plain[i] = (char) previous;
        }
        return new String(plain);
    }

    /** What HighScoreCanvas sends for a plain request (for tests and clients). */
    public static String encode(String request) {
        StringBuilder sb = new StringBuilder("0x");
        char previous = (char) request.length();
        for (char c : request.toCharArray()) {
            sb.append(String.format("%02X", (previous ^ c) & 0xFF));
            previous = c;
        }
        return sb.toString();
    }

    // -------------------------------------------------------------- requests

    /** Answers one plain request, e.g. "valid,NAME,NICK". */
    public synchronized String answer(String request) {
        String[] f = request.split(",", -1);
        switch (f[0]) {
            case "valid":
                if (f.length != 3) {
                    return "ss:ER bad request";
                }
                return nickTaken(f[1], f[2]) ? "ss:NO nick taken" : "ss:OK";
            case "add": {
                if (f.length != 5 || !STORES.contains(f[3])) {
                    return "ss:ER bad request";
                }
                int score;
                try {
                    score = Integer.parseInt(f[4]);
                } catch (NumberFormatException e) {
                    return "ss:ER bad score";
                }
                if (nickTaken(f[1], f[2])) {
                    return "ss:NO nick taken";
                }
                if (!f[2].isEmpty()) {
                    nickOwners.put(f[2], f[1]);
                }
                Entry entry = new Entry(nextId++, f[1], score);
                List<Entry> table = tables.get(f[3]);
                int at = 0;
                while (at < table.size() && table.get(at).score >= score) {
                    at++;                                   // equal scores: earlier entry first
                }
                table.add(at, entry);
                return "ss:OK" + entry.id;
            }
            case "synchronize": {
                if (f.length != 4 || !STORES.contains(f[3])) {
                    return "ss:ER bad request";
                }
                StringBuilder sb = new StringBuilder("ss:OK");
                List<Entry> table = tables.get(f[3]);
                for (int i = 0; i < table.size() && i < SYNC_LIMIT; i++) {
                    Entry e = table.get(i);
                    sb.append(i > 0 ? "|" : "").append(e.id).append(',').append(e.name).append(',').append(e.score);
                }
                return sb.toString();
            }
            case "getpos": {
                StringBuilder sb = new StringBuilder("ss:OK");
                for (int i = 1; i < f.length; i++) {
                    sb.append(i > 1 ? "," : "").append(rank(f[i]));
                }
                return sb.toString();
            }
            default:
                return "ss:ER unknown request";
        }
    }

    private boolean nickTaken(String name, String nick) {
        String owner = nickOwners.get(nick);
        return owner != null && !owner.equals(name);
    }

    /** 1-based place of the entry in its table, 0 for an unknown id. */
    private int rank(String id) {
        for (List<Entry> table : tables.values()) {
            for (int i = 0; i < table.size(); i++) {
                if (String.valueOf(table.get(i).id).equals(id.trim())) {
                    return i + 1;
                }
            }
        }
        return 0;
    }
}
