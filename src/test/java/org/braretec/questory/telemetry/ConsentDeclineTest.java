/*
 * Seeds the service with consent at version 0, older than the version 1 the client writes, so
 * pressing J leads to the consent screen instead of the map. Declining must delete the service's
 * record and store a local refusal at version 1. The telemetry commands must then report disabled,
 * and a later quest completion must never reach the heatmap.
 */
package org.braretec.questory.telemetry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The service holds a consent to older terms: the screen asks again; No Thanks withdraws it and nothing is sent. */
class ConsentDeclineTest extends TelemetryHost {
    @BeforeAll
    static void start() throws Exception {
        bootWithService("{\"consented\": true, \"consentVersion\": 0}");
    }

    @Test
    void noThanksWithdrawsConsentAndStopsEvents() throws Exception {
        run("key J");
        until("consent screen for the updated terms", () -> screenName().equals("ConsentScreen"));
        run("click §7No Thanks");
        assertEquals("QuestGraphScreen", screenName());
        until("consent withdrawn from the service", () -> serviceConsent() == null);
        assertEquals("{\"consented\":false,\"consentVersion\":1}", consentFile());

        String out = run("key ESC", "/questify telemetry status", "/questify telemetry optout");
        assertTrue(out.contains("Status: §cDisabled") && out.contains("Telemetry is already disabled!"), out);
        assertTrue(completeExampleQuest().contains("Quest completed: Getting Started"));
        // An event that must not arrive gives no condition to poll for. One tick and a fixed pause
        // give any background send time to land before the empty heatmap is checked.
        run("tick");
        Thread.sleep(300);
        assertEquals(0, serviceHeatmap().size(), "no events without consent");
    }
}
