/*
 * Wraps one shared HttpClient with a 5 s connect timeout and a 10 s request timeout. Every public
 * call builds its request through request(), which reads the base address from ClientConfig each
 * time and throws when it is unset. The request then goes through send(), which turns any non-2xx
 * answer into an IOException. Responses are read as UTF-8 text, JSON is mapped with Gson, and all
 * calls block the calling thread.
 */
package org.braretec.questory.telemetry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.braretec.questory.client.ClientConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * HTTP client of the telemetry service, whose address is the client setting {@code telemetryUrl}
 * (empty: no service, nothing is sent). Plain REST with JSON bodies:
 * GET/PUT/DELETE {@code /consent/{hardwareId}}, POST {@code /events},
 * GET {@code /heatmap?modpack=..&version=..}, DELETE {@code /players/{hardwareId}}.
 */
public class SupabaseClient {
    private static final Gson GSON = new Gson();
    private static SupabaseClient instance;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** Consent decision of one machine: whether it consented, and to which version of the terms (0: never asked). */
    public static class ConsentStatus {
        /**
         * Gson reads and writes these fields by name, so the JSON keys are "consented" and
         * "consentVersion", both on the service and in the local file TelemetryManager keeps.
         */
        private final boolean consented;
        private final int consentVersion;

        public ConsentStatus(boolean consented, int consentVersion) {
            this.consented = consented;
            this.consentVersion = consentVersion;
        }

        public boolean isConsented() { return consented; }
        public int getConsentVersion() { return consentVersion; }
        /** True when the decision was made for older terms than {@code currentVersion} (or never). */
        public boolean needsUpdate(int currentVersion) { return consentVersion < currentVersion; }
    }

    public static synchronized SupabaseClient getInstance() {
        if (instance == null) instance = new SupabaseClient();
        return instance;
    }

    private SupabaseClient() { }

    /**
     * Reads the setting anew each time, so a changed telemetryUrl takes effect on the next
     * request.
     */
    public boolean isConfigured() {
        String url = ClientConfig.getTelemetryUrl();
        return url != null && !url.isBlank();
    }

    /** The consent the service holds for this machine, or null when it holds none. */
    public ConsentStatus fetchConsent(String hardwareId) throws IOException, InterruptedException {
        // Passing true lets a 404 through and turns it into null here; any other error status
        // still throws.
        HttpResponse<String> response = send(request("/consent/" + enc(hardwareId)).GET(), true);
        return response.statusCode() == 404 ? null : GSON.fromJson(response.body(), ConsentStatus.class);
    }

    public void recordConsent(String hardwareId, int consentVersion) throws IOException, InterruptedException {
        // Always sends consented=true; withdrawing uses DELETE instead of a false record.
        String body = GSON.toJson(new ConsentStatus(true, consentVersion));
        send(request("/consent/" + enc(hardwareId)).PUT(HttpRequest.BodyPublishers.ofString(body)), false);
    }

    public void withdrawConsent(String hardwareId) throws IOException, InterruptedException {
        send(request("/consent/" + enc(hardwareId)).DELETE(), false);
    }

    public void sendEvent(JsonObject event) throws IOException, InterruptedException {
        send(request("/events").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(event))), false);
    }

    public HeatmapData getHeatmapData(String modpackId, String modpackVersion) throws IOException, InterruptedException {
        // A null version is sent as an empty parameter value.
        String query = "/heatmap?modpack=" + enc(modpackId) + "&version=" + enc(modpackVersion == null ? "" : modpackVersion);
        HeatmapData data = GSON.fromJson(send(request(query).GET(), false).body(), HeatmapData.class);
        // Gson returns null for an empty body, so callers always get an object, possibly with no
        // quests.
        return data != null ? data : new HeatmapData();
    }

    /** Removes everything the service holds for this machine (consent and events). */
    public void deletePlayerData(String hardwareId) throws IOException, InterruptedException {
        send(request("/players/" + enc(hardwareId)).DELETE(), false);
    }

    private HttpRequest.Builder request(String path) {
        if (!isConfigured()) throw new IllegalStateException("no telemetry service set (telemetryUrl in questory_client.json)");
        // Surrounding spaces and all trailing slashes are removed, so a base ending in "//" still
        // joins each path with exactly one slash.
        String base = ClientConfig.getTelemetryUrl().trim().replaceAll("/+$", "");
        return HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json");
    }

    private HttpResponse<String> send(HttpRequest.Builder request, boolean notFoundOk) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int code = response.statusCode();
        // For example, 204 passes, 404 passes only when notFoundOk is set, and 301 or 500 throw
        // with the request path in the message.
        if ((code < 200 || code >= 300) && !(notFoundOk && code == 404)) {
            throw new IOException("telemetry service answered " + code + " to " + response.request().uri().getPath());
        }
        return response;
    }

    /**
     * Form-style encoding (spaces become '+') is applied to single path segments and query values,
     * so a '/' or '&' inside an id is escaped rather than read as structure.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
