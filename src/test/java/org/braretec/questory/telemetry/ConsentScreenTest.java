/*
 * With no consent stored anywhere, the first map open goes through the loading screen to the
 * consent screen, which names the pack read from manifest.json. Opting in writes version 1 consent
 * to both the service and the local file, and it enables telemetry. A second press of J then goes
 * straight to the map.
 */
package org.braretec.questory.telemetry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConsentScreenTest extends TelemetryHost {
    @BeforeAll
    static void start() throws Exception {
        bootWithService(null);
    }

    @Test
    void firstMapOpenAsksForConsentAndOptInRecordsIt() throws Exception {
        run("key J");
        assertEquals("ConsentLoadingScreen", screenName());
        until("consent screen after the service check", () -> screenName().equals("ConsentScreen"));
        String screen = run("screen");
        assertTrue(screen.contains("Detected Modpack: Test Pack") && screen.contains("[§a✓ Opt In] [§7No Thanks] [Show Privacy Details]"), screen);

        // The details toggle is checked both ways: while the details are expanded the summary text
        // is absent, and hiding them brings it back along with the Show button.
        screen = run("click Show Privacy Details", "screen");
        assertTrue(screen.contains("Privacy & Data Protection") && screen.contains("[Hide Details]"), screen);
        assertFalse(screen.contains("What we collect"), screen);
        screen = run("click Hide Details", "screen");
        assertTrue(screen.contains("What we collect") && screen.contains("[Show Privacy Details]"), screen);

        run("click §a✓ Opt In");
        assertEquals("QuestGraphScreen", screenName(), "opting in goes on to the quest map");
        // The opt-in reaches the service in the background, so the test polls for it; the local
        // file is only compared after that.
        until("consent stored by the service", () -> serviceConsent() != null);
        assertEquals("{\"consented\":true,\"consentVersion\":1}", serviceConsent().toString());
        assertEquals("{\"consented\":true,\"consentVersion\":1}", consentFile());
        assertTrue(run("/questify telemetry status").contains("Status: §aEnabled"));

        run("key ESC", "key J");
        assertEquals("QuestGraphScreen", screenName(), "decided: no consent screen again");
    }
}
