/*
 * STAND-IN SERVER (not the app's real server, which can't be had here). A small HTTP server on this
 * machine's loopback that answers the app's requests from the data in stubs/server/seed.json, kept
 * in memory while it runs, together with what the app sends it.
 * Request: POST /?action=<code>, body = URL-encoded {"c": <URL-encoded JSON array>}; reply: a JSON
 * array holding one object.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    /** One request kind: takes the app's positional payload, returns the reply object. */
    public interface Handler {
        JSONObject handle(JSONArray payload) throws Exception;
    }

    public final Store store;
    /** Reply texts a test sets for an action, sent as they are in place of its handler's answer. */
    public final Map<String, String> fixedReplies = new HashMap<>();
    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();

    public StandInServer(int port, String seedPath) throws Exception {
        store = new Store(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        SyncHandlers.register(handlers, store);
        ContentHandlers.register(handlers, store);
        ProfileHandlers.register(handlers, store);
        HomeHandlers.register(handlers, store);
        RegistrationHandlers.register(handlers, store);
        BoardHandlers.register(handlers, store);
        ItemHandlers.register(handlers, store);
        TokenHandlers.register(handlers, store);
    }

    /** Starts on the port (0: any free one) with the seed at seedPath; the app's baseUrl is url(). */
    public static StandInServer start(int port, String seedPath) throws Exception {
        StandInServer server = new StandInServer(port, seedPath);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String action = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("action=")) {
                action = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        Handler handler = handlers.get(action);
        byte[] reply;
        int status = 200;
        if (fixedReplies.containsKey(action)) {
            reply = fixedReplies.get(action).getBytes(StandardCharsets.UTF_8);
        } else if (handler == null) {
            status = 404;
            reply = ("unknown action " + action).getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                JSONObject body = new JSONObject(URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8"));
                JSONArray payload = new JSONArray(URLDecoder.decode(body.getString("c"), "UTF-8"));
                JSONObject answer;
                synchronized (store) {
                    answer = handler.handle(payload);
                }
                reply = new JSONArray().put(answer).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    /** Starts the stand-in: args [port] [seed file]; defaults 8085 and stubs/server/seed.json. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        StandInServer server = start(port, args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("stand-in server listening at " + server.url());
        Thread.currentThread().join();
    }
}
