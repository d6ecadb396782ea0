/*
 * Points the client at the address of a service that has already been closed, so every consent
 * call to it fails. The consent screen must still appear, and opting in must still write the local
 * file and enable telemetry.
 */
package org.braretec.questory.telemetry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import telemetry.TelemetryService;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** The service is unreachable: the consent check gives up and asks; the decision still holds locally. */
class ConsentWithoutServiceTest extends TelemetryHost {
    @BeforeAll
    static void start() throws Exception {
        // Starting a service and closing it inside try-with-resources yields a URL that is no
        // longer served once close has run.
        String deadUrl;
        try (TelemetryService gone = TelemetryService.start()) {
            deadUrl = gone.url();
        }
        // Unlike bootWithService, this writes no manifest.json; only the client config with the
        // dead URL is set.
        boot(dir -> {
            try {
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config/questory_client.json"), "{\"telemetryUrl\": \"" + deadUrl + "\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void unreachableServiceStillLeadsToTheConsentScreen() throws Exception {
        run("key J");
        until("consent screen", () -> screenName().equals("ConsentScreen"));
        run("click §a✓ Opt In");
        assertEquals("QuestGraphScreen", screenName());
        assertEquals("{\"consented\":true,\"consentVersion\":1}", consentFile());
        assertTrue(run("key ESC", "/questify telemetry status").contains("Status: §aEnabled"));
    }
}
