/*
 * Stand-in for the ranking server, which can't be had here: a small HTTP server on loopback that
 * answers the two requests the game makes.
 *   GET /gamescore/addscore.asp?GameName=..&PlayerName=..&Score=..&Kind=..  records the entry, replies OK
 *   GET /lgt/dboat.asp?score=..&phone=..  records the phone's score, replies "rank,total": rank is 1
 *   plus the number of higher scores held, total the number of phones seen.
 * Start: java stubs/RankServer.java [port]   (port 18080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {
    static final List<String> entries = new ArrayList<>();
    static final Map<String, Integer> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gamescore/addscore.asp", exchange -> {
            Map<String, String> query = query(exchange);
            entries.add(query.get("GameName") + "," + query.get("PlayerName") + "," + Integer.parseInt(query.get("Score")) + "," + query.get("Kind"));
            System.out.println("addscore " + entries.get(entries.size() - 1));
            reply(exchange, "OK");
        });
        server.createContext("/lgt/dboat.asp", exchange -> {
            Map<String, String> query = query(exchange);
            int score = Integer.parseInt(query.get("score"));
            scores.merge(query.get("phone"), score, Math::max);
            int rank = 1;
            for (int held : scores.values()) {
                if (held > score) {
                    rank++;
                }
            }
            reply(exchange, rank + "," + scores.size());
        });
        server.start();
        System.out.println("RankServer on 127.0.0.1:" + port);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
