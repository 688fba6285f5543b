/*
 * Stand-in for the game's score server (www.scores.example/backend), which can't be had here.
 * It keeps the submitted scores in memory, answers the two requests the game sends and prints
 * each request's path and query as it comes.
 * Run: java stubs/ScoreServer.java PORT, and give the phone's JVM
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so that the game's URLs reach it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
    // submitted scores of each game, as {name, score}
    private static final Map<String, List<String[]>> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/scoresubmission.asp", ScoreServer::submit);
        server.createContext("/backend/globalhighscore1.asp", ScoreServer::highScores);
        server.start();
        System.out.println("score server on port " + server.getAddress().getPort());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestURI().getRawPath() + "?" + query);
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static void submit(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        synchronized (scores) {
            scores.computeIfAbsent(params.get("game"), game -> new ArrayList<>())
                  .add(new String[] {params.get("name"), params.get("score")});
        }
        answer(exchange, "OK");
    }

    // the game's stored scores, best first, as rows like "1. NAME 9876~~", 10 at most
    private static void highScores(HttpExchange exchange) throws IOException {
        List<String[]> best;
        synchronized (scores) {
            best = new ArrayList<>(scores.getOrDefault(query(exchange).get("game"), new ArrayList<>()));
        }
        best.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < best.size() && i < 10; i++)
            rows.append(i + 1).append(". ").append(best.get(i)[0]).append(' ').append(best.get(i)[1]).append("~~");
        answer(exchange, rows.toString());
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
