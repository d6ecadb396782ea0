// Small working replacement of the telemetry service (the backend SupabaseClient talks to), for tests and the example.
package telemetry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs on 127.0.0.1 and keeps everything in memory:
 * GET/PUT/DELETE /consent/{hardwareId}, POST /events, GET /heatmap?modpack=&version=, DELETE /players/{hardwareId}.
 * Start with {@code TelemetryService.start()} (an ephemeral port) or {@code java telemetry.TelemetryService <port>},
 * point the client's {@code telemetryUrl} at {@link #url()}.
 */
public class TelemetryService implements AutoCloseable {
    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final Map<String, JsonObject> consents = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();

    public static TelemetryService start() throws IOException {
        return new TelemetryService(0);
    }

    /** Runs the service beside the example on the given port and prints its URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new TelemetryService(Integer.parseInt(args[0])).url());
    }

    private TelemetryService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            String id = path.length == 2 ? URLDecoder.decode(path[1], StandardCharsets.UTF_8) : null;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path[0].equals("consent") && id != null) {
                switch (method) {
                    case "GET" -> {
                        JsonObject c = consents.get(id);
                        if (c == null) reply(ex, 404, error("no consent stored"));
                        else reply(ex, 200, c);
                    }
                    case "PUT" -> {
                        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                        JsonObject c = new JsonObject();
                        c.addProperty("consented", in.get("consented").getAsBoolean());
                        c.addProperty("consentVersion", in.get("consentVersion").getAsInt());
                        consents.put(id, c);
                        reply(ex, 204, null);
                    }
                    case "DELETE" -> {
                        consents.remove(id);
                        reply(ex, 204, null);
                    }
                    default -> reply(ex, 405, error("method not allowed"));
                }
            } else if (path[0].equals("events") && path.length == 1 && method.equals("POST")) {
                JsonObject event = JsonParser.parseString(body).getAsJsonObject();
                for (String field : new String[] {"hardwareId", "questId", "eventType"}) {
                    if (!event.has(field)) { reply(ex, 400, error("missing " + field)); return; }
                }
                events.add(event);
                reply(ex, 204, null);
            } else if (path[0].equals("heatmap") && path.length == 1 && method.equals("GET")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                reply(ex, 200, heatmap(q.getOrDefault("modpack", ""), q.getOrDefault("version", "")));
            } else if (path[0].equals("players") && id != null && method.equals("DELETE")) {
                int before = events.size();
                events.removeIf(e -> id.equals(e.get("hardwareId").getAsString()));
                JsonObject out = new JsonObject();
                out.addProperty("deletedEvents", before - events.size());
                out.addProperty("deletedConsent", consents.remove(id) != null);
                reply(ex, 200, out);
            } else {
                reply(ex, 404, error("unknown request " + method + " " + ex.getRequestURI().getPath()));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /** Per-quest counts of the stored events of one modpack version. */
    private JsonObject heatmap(String modpack, String version) {
        Map<String, long[]> counts = new LinkedHashMap<>(); // completions, views, opens
        for (JsonObject e : events) {
            if (!modpack.equals(str(e, "modpackId")) || !version.equals(str(e, "modpackVersion"))) continue;
            long[] c = counts.computeIfAbsent(e.get("questId").getAsString(), k -> new long[3]);
            switch (e.get("eventType").getAsString()) {
                case "quest_completed" -> c[0]++;
                case "quest_viewed" -> c[1]++;
                case "quest_opened" -> c[2]++;
                default -> { }
            }
        }
        JsonObject quests = new JsonObject();
        counts.forEach((quest, c) -> {
            JsonObject s = new JsonObject();
            s.addProperty("completions", c[0]);
            s.addProperty("views", c[1]);
            s.addProperty("opens", c[2]);
            quests.add(quest, s);
        });
        JsonObject out = new JsonObject();
        out.add("quests", quests);
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
