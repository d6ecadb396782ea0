/*
 * Drives the /questify telemetry commands against a live service, with no consent stored at boot.
 * All methods share one service and one game, so each starts by forcing a known state with optin
 * or optout instead of relying on test order. The checks cover four things: repeated opt-in or
 * opt-out is refused, and status reports the session and hardware IDs. Delete removes only this
 * machine's events and consent, and a delete the service refuses leaves telemetry enabled.
 */
package org.braretec.questory.telemetry;

import org.braretec.questory.client.ClientConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TelemetryCommandTest extends TelemetryHost {
    @BeforeAll
    static void start() throws Exception {
        bootWithService(null);
    }

    @Test
    void optInAndOptOutReachTheServiceAndRefuseRepeats() throws Exception {
        // This first optout forces a disabled state whichever test ran before. The optout on the
        // next line is therefore the repeat that must be refused.
        run("/questify telemetry optout");
        String out = run("/questify telemetry status", "/questify telemetry optout");
        assertTrue(out.contains("Status: §cDisabled") && out.contains("Opt-in with: §f/questify telemetry optin"), out);
        assertTrue(out.contains("§cTelemetry is already disabled!"), out);

        out = run("/questify telemetry optin", "/questify telemetry optin", "/questify telemetry status");
        assertTrue(out.contains("§a✓ Telemetry enabled!") && out.contains("§cTelemetry is already enabled!"), out);
        assertTrue(out.contains("Status: §aEnabled") && out.contains("Session ID: §f" + TelemetryManager.getInstance().getSessionId()) && out.contains("§f/questify telemetry optout"), out);
        assertTrue(out.contains("Hardware ID: §e" + HardwareIdGenerator.getHardwareId()), out);
        // The consent reaches the service in the background, so the test polls for it instead of
        // reading it at once.
        until("consent stored", () -> serviceConsent() != null);

        out = run("/questify telemetry optout", "/questify telemetry status");
        assertTrue(out.contains("§7Telemetry disabled.") && out.contains("Status: §cDisabled"), out);
        until("consent withdrawn", () -> serviceConsent() == null);
        assertEquals("{\"consented\":false,\"consentVersion\":1}", consentFile());
    }

    @Test
    void deleteRemovesOnlyThisMachinesDataFromTheService() throws Exception {
        String hwid = HardwareIdGenerator.getHardwareId();
        // Posts an event for another hardware ID straight to the service, which answers 204. After
        // the delete this quest must be the only one left in the heatmap, which shows the delete
        // is limited to this machine.
        assertEquals(204, call("POST", "/events", "{\"hardwareId\": \"other\", \"modpackId\": \"test-pack\", \"modpackVersion\": \"1.0\", \"questId\": \"other_quest\", \"eventType\": \"quest_viewed\"}").statusCode());
        run("/questify telemetry optin");
        completeExampleQuest();
        until("completion recorded", () -> serviceHeatmap().has("example_quest"));

        String out = run("/questify telemetry export");
        assertTrue(out.contains("Your hardware ID: §f" + hwid), out);
        out = run("/questify telemetry delete");
        assertTrue(out.contains("§a✓ Data deleted successfully.") && out.contains("You have been opted out"), out);
        // Delete also withdraws consent: the service holds no record and status reports disabled.
        assertNull(serviceConsent());
        assertEquals("[other_quest]", serviceHeatmap().keySet().toString());
        assertTrue(run("/questify telemetry status").contains("Status: §cDisabled"));
    }

    @Test
    void deleteRefusedByTheServiceKeepsTelemetryOn() throws Exception {
        run("/questify telemetry optin");
        Path file = game.resolve("config/questory_client.json");
        String config = Files.readString(file);
        try {
            // Appending /gone to the URL in the config and reloading it makes the delete answer
            // 404 while the service keeps running. The finally block restores the file and reloads
            // it, so later tests see the working URL.
            Files.writeString(file, config.replace(service.url(), service.url() + "/gone"));
            ClientConfig.load();
            String out = run("/questify telemetry delete");
            assertTrue(out.contains("§cFailed to delete data: telemetry service answered 404"), out);
            assertFalse(out.contains("deleted successfully"), out);
            // A failed delete must not opt the player out.
            assertTrue(TelemetryManager.getInstance().isEnabled());
        } finally {
            Files.writeString(file, config);
            ClientConfig.load();
        }
    }
}
