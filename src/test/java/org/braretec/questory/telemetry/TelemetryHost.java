/*
 * Shared base for the telemetry host tests. bootWithService starts a service, optionally seeds
 * this machine's consent on it, then boots the game with a client config pointing at the service
 * and a pack manifest. The static helpers query the service over HTTP and read the local consent
 * file. until polls a check while ticking the client, so background sends can finish. The service
 * is class-wide static state and is closed after all tests of a subclass.
 */
package org.braretec.questory.telemetry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.HostTest;
import org.junit.jupiter.api.AfterAll;
import telemetry.TelemetryService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.fail;

/** A host whose client sends telemetry to a replacement service on 127.0.0.1, in a game folder of pack "Test Pack" 1.0. */
abstract class TelemetryHost extends HostTest {
    /**
     * Set by bootWithService and used by every helper that builds a URL, so those helpers only
     * work after it has run.
     */
    static TelemetryService service;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static void bootWithService(String storedConsent) throws Exception {
        service = TelemetryService.start();
        // The consent is stored under this machine's hardware ID before the game boots, so the
        // client's first consent check already finds it.
        if (storedConsent != null) call("PUT", "/consent/" + HardwareIdGenerator.getHardwareId(), storedConsent);
        boot(dir -> {
            try {
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config/questory_client.json"), "{\"telemetryUrl\": \"" + service.url() + "\"}");
                // serviceHeatmap reads the heatmap for modpack test-pack, version 1.0, the pair
                // under which the tests expect completions in this pack to be filed.
                Files.writeString(dir.resolve("manifest.json"), "{\"name\": \"Test Pack\", \"version\": \"1.0\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @AfterAll
    static void stopService() {
        // Null when bootWithService never ran, as in a subclass that calls boot directly.
        if (service != null) service.close();
    }

    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // A null body sends the request with no body, as the GETs here do.
        HttpRequest.BodyPublisher pub = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
        return HTTP.send(HttpRequest.newBuilder(URI.create(service.url() + path)).method(method, pub).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The consent the service holds for this machine, or null. */
    static JsonObject serviceConsent() throws Exception {
        HttpResponse<String> r = call("GET", "/consent/" + HardwareIdGenerator.getHardwareId(), null);
        // A 404 reads as no consent held; any other status is parsed as a JSON object.
        return r.statusCode() == 404 ? null : JsonParser.parseString(r.body()).getAsJsonObject();
    }

    static JsonObject serviceHeatmap() throws Exception {
        return JsonParser.parseString(call("GET", "/heatmap?modpack=test-pack&version=1.0", null).body()).getAsJsonObject().getAsJsonObject("quests");
    }

    static String consentFile() throws Exception {
        // Whitespace is stripped so the file compares equal to compact JSON however it is
        // formatted.
        return Files.readString(game.resolve("config").resolve(TelemetryManager.FILE_NAME)).replaceAll("\\s", "");
    }

    interface Check { boolean ok() throws Exception; }

    /** Lets ticks pass until the check holds (sends run in the background), for at most 5 s. */
    static void until(String what, Check check) throws Exception {
        // The check runs before each tick, so a condition that already holds costs no tick. After
        // 5 seconds of checks, ticks and 20 ms pauses, the test fails with the given description.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (check.ok()) return;
            run("tick");
        }
        fail("timed out waiting for: " + what);
    }

    static String screenName() {
        return host.client.f_91080_ == null ? "none" : host.client.f_91080_.getClass().getSimpleName();
    }

    static String completeExampleQuest() {
        return run("pickup oak_log 16", "/questify complete example_quest");
    }
}
