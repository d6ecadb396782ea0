/*
 * Keeps the consent decision in a volatile field read by isEnabled, shouldShowConsentScreen and
 * every track call, and sends all service traffic through one daemon thread. On creation a stored
 * decision is loaded; when there is none, the first getConsentStatus call starts a single
 * background lookup. enableTelemetry and disableTelemetry write the local file first and then
 * queue the service update, so the local choice holds even when the service cannot be reached.
 * Events are queued only while isEnabled is true.
 */
package org.braretec.questory.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import net.minecraft.client.Minecraft;
import org.braretec.questory.Questory;
import org.braretec.questory.modpack.ModpackDetector;
import org.braretec.questory.modpack.ModpackInfo;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Telemetry consent and quest event tracking. The consent decision is kept in
 * {@code <game>/config/questory-telemetry.json}; with none there, the service is asked once (in the
 * background) whether this machine consented before. Events go to the service only while enabled.
 */
public class TelemetryManager {
    /** Version of the consent terms; a decision for an older version asks again. */
    public static final int CONSENT_VERSION = 1;
    public static final String FILE_NAME = "questory-telemetry.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static TelemetryManager instance;

    /**
     * Both are fixed when the singleton is created, so one run of the game sends a single session
     * id.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final long sessionStart = System.currentTimeMillis();
    // one sender thread keeps consent changes and events in order, off the game thread
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Questory telemetry");
        t.setDaemon(true);
        return t;
    });
    private volatile SupabaseClient.ConsentStatus status;
    /**
     * Guarded by the instance lock and never reset once set, so at most one lookup runs per
     * instance.
     */
    private boolean checking;

    public static synchronized TelemetryManager getInstance() {
        if (instance == null) instance = new TelemetryManager();
        return instance;
    }

    private TelemetryManager() {
        SupabaseClient.ConsentStatus stored = load();
        // A missing or unreadable file, or one at version 0, leaves status null so that the lookup
        // decides.
        if (stored != null && stored.getConsentVersion() > 0) status = stored;
    }

    /** The consent decision, or null while it is still being determined (the check then starts). */
    public SupabaseClient.ConsentStatus getConsentStatus() {
        if (status == null) startCheck();
        return status;
    }

    private synchronized void startCheck() {
        if (checking) return;
        checking = true;
        // The lookup runs on the sender thread; without a configured service, found stays null and
        // the result is a decline at version 0.
        sender.execute(() -> {
            SupabaseClient.ConsentStatus found = null;
            SupabaseClient client = SupabaseClient.getInstance();
            if (client.isConfigured()) {
                try {
                    found = client.fetchConsent(HardwareIdGenerator.getHardwareId());
                } catch (Exception e) {
                    Questory.LOGGER.warn("Could not ask the telemetry service for consent: {}", e.getMessage());
                }
            }
            // Inside this lambda "this" is the TelemetryManager, the same lock setConsent takes,
            // so a choice made during the lookup is not overwritten.
            synchronized (this) {
                if (status != null) return; // decided meanwhile (command or consent screen)
                // Only a consent is saved locally. A missing record or a decline becomes (false,
                // 0), which is not saved, so the screen still shows and the next start asks the
                // service again.
                if (found != null && found.isConsented()) save(found);
                status = found != null && found.isConsented() ? found : new SupabaseClient.ConsentStatus(false, 0);
            }
        });
    }

    public boolean shouldShowConsentScreen() {
        SupabaseClient.ConsentStatus s = status;
        // With CONSENT_VERSION 1, no decision yet or a decision at version 0 shows the screen,
        // while a decline recorded at version 1 does not.
        return s == null || s.needsUpdate(CONSENT_VERSION);
    }

    public boolean isEnabled() {
        SupabaseClient.ConsentStatus s = status;
        // Consent given for older terms counts as disabled until it is renewed.
        return s != null && s.isConsented() && !s.needsUpdate(CONSENT_VERSION);
    }

    public void enableTelemetry() {
        setConsent(true);
        submit(client -> client.recordConsent(HardwareIdGenerator.getHardwareId(), CONSENT_VERSION));
        Questory.LOGGER.info("Telemetry enabled");
    }

    public void disableTelemetry() {
        setConsent(false);
        submit(client -> client.withdrawConsent(HardwareIdGenerator.getHardwareId()));
        Questory.LOGGER.info("Telemetry disabled");
    }

    private synchronized void setConsent(boolean consented) {
        SupabaseClient.ConsentStatus s = new SupabaseClient.ConsentStatus(consented, CONSENT_VERSION);
        save(s);
        status = s;
    }

    public String getSessionId() { return sessionId; }

    public long getSessionDuration() { return System.currentTimeMillis() - sessionStart; }

    public void trackQuestCompleted(String questId, long completionTimeMs) {
        track("quest_completed", questId, completionTimeMs);
    }

    public void trackQuestViewed(String questId) { track("quest_viewed", questId, 0); }

    public void trackQuestOpened(String questId) { track("quest_opened", questId, 0); }

    private void track(String type, String questId, long completionTimeMs) {
        // Checked on the calling thread before any work, so nothing is built or queued while
        // telemetry is disabled.
        if (!isEnabled()) return;
        ModpackInfo modpack = ModpackDetector.detect();
        JsonObject event = new JsonObject();
        event.addProperty("hardwareId", HardwareIdGenerator.getHardwareId());
        event.addProperty("sessionId", sessionId);
        event.addProperty("modpackId", modpack.getId());
        event.addProperty("modpackVersion", modpack.getVersion());
        event.addProperty("questId", questId);
        event.addProperty("eventType", type);
        // Views and opens pass 0 here.
        event.addProperty("completionTimeMs", completionTimeMs);
        event.addProperty("timestamp", System.currentTimeMillis());
        submit(client -> client.sendEvent(event));
    }

    private interface Call { void run(SupabaseClient client) throws Exception; }

    /** Runs a service call on the sender thread when a service is set; failures are only logged. */
    private void submit(Call call) {
        SupabaseClient client = SupabaseClient.getInstance();
        if (!client.isConfigured()) return;
        // Calls run one at a time in submission order, so a consent change reaches the service
        // before events tracked after it.
        sender.execute(() -> {
            try {
                call.run(client);
            } catch (Exception e) {
                Questory.LOGGER.warn("Telemetry request failed: {}", e.getMessage());
            }
        });
    }

    private static Path file() {
        Minecraft mc = Minecraft.m_91087_();
        // Falls back to the working directory when either value is null.
        Path gameDir = mc != null && mc.f_91069_ != null ? mc.f_91069_.toPath() : Paths.get(".");
        return gameDir.resolve("config").resolve(FILE_NAME);
    }

    private static SupabaseClient.ConsentStatus load() {
        Path file = file();
        if (!Files.exists(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // An empty file gives null, the same as a missing one.
            return GSON.fromJson(reader, SupabaseClient.ConsentStatus.class);
        } catch (Exception e) {
            Questory.LOGGER.error("Could not read {}: {}", file, e.getMessage());
            return null;
        }
    }

    private static void save(SupabaseClient.ConsentStatus s) {
        Path file = file();
        try {
            // Creates the config folder if needed; failures are only logged, so a decision can
            // hold in memory without being on disk.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(s, writer);
            }
        } catch (Exception e) {
            Questory.LOGGER.error("Could not save {}: {}", file, e.getMessage());
        }
    }
}
