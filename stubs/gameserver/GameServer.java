// Stand-in for the game's server: a small HTTP server on 127.0.0.1 that tests start and point the
// plug-in at through the kogamaplugin.regionUrl setting.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers POST /purchase (keeps each form, answers 200) and GET /profile/{id}/state (JSON for a
 * registered profile, 404 for any other).
 */
public class GameServer {
    private static final Pattern STATE = Pattern.compile("/profile/(\\d+)/state");
    public final List<String> forms = new CopyOnWriteArrayList<>();
    public final AtomicInteger stateRequests = new AtomicInteger();
    private final Map<Integer, String> profiles = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The region address: the value for kogamaplugin.regionUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void registerProfile(int profileId, String userName, boolean subscriptionActive) {
        profiles.put(profileId, "{\"userName\":\"" + userName + "\",\"subscriptionActive\":"
                + subscriptionActive + "}");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher state = STATE.matcher(path);
        boolean isStateRequest = state.matches();
        String body = null;
        if (path.equals("/purchase") && exchange.getRequestMethod().equals("POST")) {
            forms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "OK";
        } else if (isStateRequest) {
            body = profiles.get(Integer.parseInt(state.group(1)));
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        if (isStateRequest) {
            stateRequests.incrementAndGet();
        }
    }
}
