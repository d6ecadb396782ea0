/*
 * Keeps the client's settings in one static Data object. get reads it lazily from JSON with Gson
 * on first access, and save writes the whole object back after each setter. load resets the
 * object, so a missing, empty or unreadable file ends up replaced by the defaults. The file's
 * location follows the client's game directory, falling back to the working directory when there
 * is no client instance or directory. Set getters return copies, and the toggle helpers flip
 * membership and save.
 */
package org.braretec.questory.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import net.minecraft.client.Minecraft;
import org.braretec.questory.Questory;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The client's own settings, kept in {@code <game>/config/questory_client.json}: loaded on first use
 * (created with the defaults when absent) and saved on every change.
 */
public class ClientConfig {
    public static final String FILE_NAME = "questory_client.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first get or load; every accessor goes through get, which loads on demand.
     */
    private static Data data;

    /** The stored settings, as written to the file. */
    static class Data {
        String hudPosition = "TOP_LEFT";
        float hudScale = 1.0f;
        int hudOpacity = 80;
        boolean hudCompactMode = false;
        boolean hudShowIcons = true;
        boolean hudShowProgressBars = true;
        int hudOffsetX = 10;
        int hudOffsetY = 10;
        boolean mapIntegrationEnabled = true;
        boolean journeyMapEnabled = true;
        boolean clientEnableAdvancedEditor = true;
        boolean suppressUiScaleEditorWarning = false;
        boolean chapterPanelPinned = false;
        Set<String> pinnedGroups = new LinkedHashSet<>();
        Set<String> collapsedSections = new LinkedHashSet<>();
        Set<String> trackedQuests = new LinkedHashSet<>();
        int miniMapX = -1, miniMapY = -1, miniMapW = 180, miniMapH = 120, miniMapOpacityPct = 50;
        int heatX = -1, heatY = -1, heatW = 160, heatH = 60, heatOpacityPct = 50;
        String telemetryUrl = "";
    }

    /**
     * Resolved on every call, so an access before the client exists uses ./config and a later one
     * uses the game directory.
     */
    private static Path file() {
        Minecraft mc = Minecraft.m_91087_();
        Path gameDir = mc != null && mc.f_91069_ != null ? mc.f_91069_.toPath() : Paths.get(".");
        return gameDir.resolve("config").resolve(FILE_NAME);
    }

    private static Data get() {
        if (data == null) load();
        return data;
    }

    /** (Re)reads the file; a missing or malformed file gives the defaults. */
    public static void load() {
        Path file = file();
        // Cleared first so a failed read leaves null and falls through to the defaults below.
        data = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // An empty file gives null here and is treated like a missing one.
                data = GSON.fromJson(reader, Data.class);
            } catch (IOException | JsonParseException e) {
                Questory.LOGGER.error("Could not read {}, using defaults: {}", file, e.getMessage());
            }
        }
        if (data == null) {
            data = new Data();
            // Writes the defaults back, replacing an unreadable file.
            save();
        }
    }

    /**
     * Writes all settings each time. A write failure is only logged, and the values in memory stay
     * as they are; with nothing loaded yet, get loads first.
     */
    public static void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(get(), writer);
            }
        } catch (IOException e) {
            Questory.LOGGER.error("Could not save {}: {}", file, e.getMessage());
        }
    }

    /**
     * remove returns false when the value was absent, and it is then added, so toggling "a" twice
     * leaves the set as it was. It saves in both cases.
     */
    private static void toggle(Set<String> set, String value) {
        if (!set.remove(value)) set.add(value);
        save();
    }

    /**
     * The setters below store their value without checks and save at once; any string is kept as
     * the HUD position.
     */
    public static String getHudPosition() { return get().hudPosition; }
    public static float getHudScale() { return get().hudScale; }
    public static int getHudOpacity() { return get().hudOpacity; }
    public static boolean isHudCompactMode() { return get().hudCompactMode; }
    public static boolean isHudShowIcons() { return get().hudShowIcons; }
    public static boolean isHudShowProgressBars() { return get().hudShowProgressBars; }
    public static int getHudOffsetX() { return get().hudOffsetX; }
    public static int getHudOffsetY() { return get().hudOffsetY; }
    public static void setHudPosition(String v) { get().hudPosition = v; save(); }
    public static void setHudScale(float v) { get().hudScale = v; save(); }
    public static void setHudOpacity(int v) { get().hudOpacity = v; save(); }
    public static void setHudCompactMode(boolean v) { get().hudCompactMode = v; save(); }
    public static void setHudShowIcons(boolean v) { get().hudShowIcons = v; save(); }
    public static void setHudShowProgressBars(boolean v) { get().hudShowProgressBars = v; save(); }
    public static void setHudOffsetX(int v) { get().hudOffsetX = v; save(); }
    public static void setHudOffsetY(int v) { get().hudOffsetY = v; save(); }

    public static boolean isMapIntegrationEnabled() { return get().mapIntegrationEnabled; }
    public static boolean isJourneyMapEnabled() { return get().journeyMapEnabled; }
    public static boolean isClientEnableAdvancedEditor() { return get().clientEnableAdvancedEditor; }
    public static void setMapIntegrationEnabled(boolean v) { get().mapIntegrationEnabled = v; save(); }
    public static void setJourneyMapEnabled(boolean v) { get().journeyMapEnabled = v; save(); }
    public static void setClientEnableAdvancedEditor(boolean v) { get().clientEnableAdvancedEditor = v; save(); }

    public static boolean isSuppressUiScaleEditorWarning() { return get().suppressUiScaleEditorWarning; }
    public static void setSuppressUiScaleEditorWarning(boolean v) { get().suppressUiScaleEditorWarning = v; save(); }

    /**
     * Returns a copy, so changing the result neither changes nor saves the stored set.
     */
    public static Set<String> getPinnedGroups() { return new LinkedHashSet<>(get().pinnedGroups); }
    public static void togglePinned(String group) { toggle(get().pinnedGroups, group); }
    public static Set<String> getCollapsedSections() { return new LinkedHashSet<>(get().collapsedSections); }
    public static void toggleSectionCollapsed(String section) { toggle(get().collapsedSections, section); }
    public static boolean isChapterPanelPinned() { return get().chapterPanelPinned; }
    public static void toggleChapterPanelPinned() { get().chapterPanelPinned = !get().chapterPanelPinned; save(); }

    public static Set<String> getTrackedQuests() { return new LinkedHashSet<>(get().trackedQuests); }
    public static boolean isQuestTracked(String questId) { return get().trackedQuests.contains(questId); }
    public static void setQuestTracked(String questId, boolean tracked) {
        // Saves only when the set actually changed, so tracking a quest that is already tracked
        // writes nothing.
        if (tracked ? get().trackedQuests.add(questId) : get().trackedQuests.remove(questId)) save();
    }

    public static int getMiniMapX() { return get().miniMapX; }
    public static int getMiniMapY() { return get().miniMapY; }
    public static int getMiniMapW() { return get().miniMapW; }
    public static int getMiniMapH() { return get().miniMapH; }
    public static int getMiniMapOpacityPct() { return get().miniMapOpacityPct; }
    public static void setMiniMapOpacityPct(int v) { get().miniMapOpacityPct = v; save(); }
    /**
     * The four values change together with one save.
     */
    public static void setMiniMapRect(int x, int y, int w, int h) {
        Data d = get();
        d.miniMapX = x; d.miniMapY = y; d.miniMapW = w; d.miniMapH = h;
        save();
    }

    /** Base URL of the telemetry service; empty: telemetry has nowhere to send, nothing is sent. */
    public static String getTelemetryUrl() { return get().telemetryUrl; }

    public static int getHeatX() { return get().heatX; }
    public static int getHeatY() { return get().heatY; }
    public static int getHeatW() { return get().heatW; }
    public static int getHeatH() { return get().heatH; }
    public static int getHeatOpacityPct() { return get().heatOpacityPct; }
    /**
     * Like setMiniMapRect, one save covers all four values.
     */
    public static void setHeatRect(int x, int y, int w, int h) {
        Data d = get();
        d.heatX = x; d.heatY = y; d.heatW = w; d.heatH = h;
        save();
    }
}
