package org.braretec.questory.client.gui.editor;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.architectury.event.events.client.ClientTickEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;

/**
 * Runs the registered editors' auto-save callbacks every intervalSeconds (driven by the client
 * tick) and keeps a history of auto-saves. An editor is auto-saved only while it is the open
 * screen and has unsaved changes. History is pruned to maxAutoSaves entries per editor/entity, to
 * purgeAfterDays days and to MAX_HISTORY entries in all. Config and history are kept as JSON in
 * the game folder's questory subfolder.
 */
public class AutoSaveManager {
    static final int MAX_HISTORY = 100;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static AutoSaveManager instance;

    private final Path dir;
    private AutoSaveConfig config;
    private final Map<String, Registration> editors = new LinkedHashMap<>();
    private final List<AutoSaveEntry> history = new ArrayList<>();
    private boolean paused;
    private long lastSaveTime;
    private boolean lastSaveSuccess = true;

    AutoSaveManager(Path dir) {
        this.dir = dir;
        this.config = loadConfig();
        loadHistory();
        prune(System.currentTimeMillis());
    }

    public static synchronized AutoSaveManager getInstance() {
        if (instance == null) {
            instance = new AutoSaveManager(defaultDir());
            try {
                ClientTickEvent.CLIENT_POST.register(mc -> instance.tick(System.currentTimeMillis()));
            } catch (Throwable t) {
                Questory.LOGGER.warn("Editor auto-save could not hook the client tick: {}", t.toString());
            }
        }
        return instance;
    }

    private static Path defaultDir() {
        Minecraft mc = Minecraft.m_91087_();
        File root = mc != null && mc.f_91069_ != null ? mc.f_91069_ : new File(".");
        return root.toPath().resolve("questory");
    }

    // ---- registration and timing ----

    public void register(String editorId, Runnable autoSave) {
        if (editorId == null || autoSave == null) return;
        editors.put(editorId, new Registration(autoSave, System.currentTimeMillis()));
    }

    public void unregister(String editorId) {
        editors.remove(editorId);
    }

    public int getRegisteredCount() {
        return editors.size();
    }

    void tick(long now) {
        if (!config.enabled || paused) return;
        long interval = Math.max(5, config.intervalSeconds) * 1000L;
        for (Map.Entry<String, Registration> e : new ArrayList<>(editors.entrySet())) {
            Registration r = e.getValue();
            if (now - r.lastRun < interval) continue;
            r.lastRun = now;
            runAutoSave(e.getKey(), r.callback, now);
        }
    }

    private void runAutoSave(String editorId, Runnable callback, long now) {
        ManagedEditor<?> editor = null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            Screen screen = mc.f_91080_;
            if (!(screen instanceof ManagedEditor<?> me) || !editorId.equals(me.getEditorId())) return;
            editor = me;
            EditorStateManager<?> state = me.getStateManager();
            if (state == null || !state.hasUnsavedChanges()) return;
        }
        String entityId = editor != null && editor.getStateManager().getEntityId() != null
                ? editor.getStateManager().getEntityId() : "";
        try {
            callback.run();
            record(new AutoSaveEntry(editorId, entityId, now, true, null), now);
            if (editor != null) editor.onAutoSaveSuccess();
        } catch (Exception ex) {
            record(new AutoSaveEntry(editorId, entityId, now, false, String.valueOf(ex.getMessage())), now);
            if (editor != null) editor.onAutoSaveFailure(ex);
        }
    }

    void record(AutoSaveEntry entry, long now) {
        history.add(entry);
        lastSaveTime = entry.timestamp;
        lastSaveSuccess = entry.success;
        prune(now);
        saveHistory();
    }

    /** Drops entries older than purgeAfterDays, then all but the newest maxAutoSaves per editor/entity and MAX_HISTORY overall. */
    void prune(long now) {
        long maxAge = Math.max(1, config.purgeAfterDays) * DAY_MS;
        history.removeIf(e -> now - e.timestamp > maxAge);
        history.sort((a, b) -> Long.compare(a.timestamp, b.timestamp));
        Map<String, Integer> kept = new HashMap<>();
        List<AutoSaveEntry> result = new ArrayList<>();
        for (int i = history.size() - 1; i >= 0; i--) {
            AutoSaveEntry e = history.get(i);
            int n = kept.merge(e.editorId + "\u0000" + e.entityId, 1, Integer::sum);
            if (n <= Math.max(1, config.maxAutoSaves) && result.size() < MAX_HISTORY) result.add(0, e);
        }
        history.clear();
        history.addAll(result);
    }

    // ---- state ----

    public boolean isEnabled() {
        return config.enabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseAutoSave() {
        paused = true;
    }

    public void resumeAutoSave() {
        paused = false;
        long now = System.currentTimeMillis();
        for (Registration r : editors.values()) r.lastRun = now;
    }

    public AutoSaveConfig getConfig() {
        return config;
    }

    public void updateConfig(AutoSaveConfig newConfig) {
        if (newConfig == null) return;
        config = sanitize(newConfig.copy());
        saveConfig();
        prune(System.currentTimeMillis());
        saveHistory();
    }

    /** Takes the editor auto-save switch from the shared Questory config. */
    public void refreshConfigFromQuestoryConfig() {
        try {
            config.enabled = QuestoryConfig.getInstance().enableEditorAutoSave;
            saveConfig();
        } catch (Exception e) {
            Questory.LOGGER.warn("Could not read editor auto-save setting: {}", e.toString());
        }
    }

    /** Oldest first; a copy the caller may reorder. */
    public List<AutoSaveEntry> getAutoSaveHistory() {
        return new ArrayList<>(history);
    }

    public String getStatusString() {
        if (!config.enabled) return "Auto-save off";
        if (paused) return "Auto-save paused";
        if (lastSaveTime == 0) return "Auto-save every " + config.intervalSeconds + "s";
        String age = AutoSaveEntry.age(System.currentTimeMillis() - lastSaveTime);
        return (lastSaveSuccess ? "Auto-saved " : "Auto-save failed ") + age;
    }

    public String getDebugInfo() {
        return "AutoSave[enabled=" + config.enabled + ", paused=" + paused + ", interval=" + config.intervalSeconds
                + "s, maxAutoSaves=" + config.maxAutoSaves + ", purgeAfterDays=" + config.purgeAfterDays
                + ", editors=" + editors.keySet() + ", history=" + history.size() + "]";
    }

    // ---- persistence ----

    private static AutoSaveConfig sanitize(AutoSaveConfig c) {
        c.intervalSeconds = Math.max(5, c.intervalSeconds);
        c.maxAutoSaves = Math.max(1, c.maxAutoSaves);
        c.purgeAfterDays = Math.max(1, c.purgeAfterDays);
        return c;
    }

    private AutoSaveConfig loadConfig() {
        Path file = dir.resolve("autosave_config.json");
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                AutoSaveConfig c = GSON.fromJson(r, AutoSaveConfig.class);
                if (c != null) return sanitize(c);
            } catch (Exception e) {
                Questory.LOGGER.warn("Could not read {}: {}", file, e.toString());
            }
        }
        return new AutoSaveConfig();
    }

    private void saveConfig() {
        write(dir.resolve("autosave_config.json"), config);
    }

    private void loadHistory() {
        Path file = dir.resolve("autosave_history.json");
        if (!Files.exists(file)) return;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            List<AutoSaveEntry> list = GSON.fromJson(r, new TypeToken<List<AutoSaveEntry>>() {}.getType());
            if (list != null) {
                for (AutoSaveEntry e : list) if (e != null) history.add(e);
            }
        } catch (Exception e) {
            Questory.LOGGER.warn("Could not read {}: {}", file, e.toString());
        }
    }

    private void saveHistory() {
        write(dir.resolve("autosave_history.json"), history);
    }

    private static void write(Path file, Object value) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(value, w);
            }
        } catch (Exception e) {
            Questory.LOGGER.warn("Could not write {}: {}", file, e.toString());
        }
    }

    private static final class Registration {
        final Runnable callback;
        long lastRun;

        Registration(Runnable callback, long lastRun) {
            this.callback = callback;
            this.lastRun = lastRun;
        }
    }

    public static class AutoSaveConfig {
        public boolean enabled = true;
        public int intervalSeconds = 30;
        public int maxAutoSaves = 5;
        public int purgeAfterDays = 7;
        public boolean saveOnFocusLoss = false;
        public boolean saveOnEntitySwitch = true;

        public AutoSaveConfig copy() {
            AutoSaveConfig c = new AutoSaveConfig();
            c.enabled = enabled;
            c.intervalSeconds = intervalSeconds;
            c.maxAutoSaves = maxAutoSaves;
            c.purgeAfterDays = purgeAfterDays;
            c.saveOnFocusLoss = saveOnFocusLoss;
            c.saveOnEntitySwitch = saveOnEntitySwitch;
            return c;
        }
    }

    public static class AutoSaveEntry {
        private String editorId;
        private String entityId;
        private long timestamp;
        private boolean success;
        private String error;

        public AutoSaveEntry(String editorId, String entityId, long timestamp, boolean success, String error) {
            this.editorId = editorId;
            this.entityId = entityId;
            this.timestamp = timestamp;
            this.success = success;
            this.error = error;
        }

        public String getEditorId() { return editorId; }
        public String getEntityId() { return entityId; }
        public long getTimestamp() { return timestamp; }
        public boolean isSuccess() { return success; }
        public String getError() { return error; }

        public String getAgeString() {
            return age(System.currentTimeMillis() - timestamp);
        }

        static String age(long ms) {
            long s = Math.max(0, ms) / 1000;
            if (s >= 86400) return (s / 86400) + "d ago";
            if (s >= 3600) return (s / 3600) + "h ago";
            if (s >= 60) return (s / 60) + "m ago";
            return s + "s ago";
        }
    }
}
