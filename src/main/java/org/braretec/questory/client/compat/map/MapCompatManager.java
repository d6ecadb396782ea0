package org.braretec.questory.client.compat.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.braretec.questory.client.ClientConfig;
import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.quest.LocationRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.RegionRequirement;
import org.braretec.questory.quest.Requirement;

/**
 * Bridges quest requirements to map waypoint systems (JourneyMap).
 * Called client-side after quest data changes.
 *
 * Only generates waypoints for LocationRequirement and RegionRequirement.
 * When any quests are tracked, only those contribute waypoints; completed quests are excluded.
 */
public final class MapCompatManager {

    /** Prefix used for all auto-generated waypoint IDs / names. */
    private static final String WAYPOINT_PREFIX = "questory__";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private MapCompatManager() {}

    /**
     * Called whenever quest / progress data arrives or changes on the client.
     * Silently does nothing when neither map integration nor the relevant
     * map mod are enabled. Catches all exceptions so a broken compat layer
     * never crashes the game.
     */
    public static void onClientDataChanged() {
        try {
            // Map integration is the master switch: when it is off, the JourneyMap setting is
            // never read and no waypoint file is written or deleted, stale ones included.
            if (!ClientConfig.isMapIntegrationEnabled()) return;

            if (ClientConfig.isJourneyMapEnabled()) {
                JourneyMapCompat.refreshWaypoints();
            }
        } catch (Throwable t) {
            // Absolute safety net: compat code must never crash the game
            System.err.println("[Questory] MapCompatManager error: " + t.getMessage());
        }
    }

    // =========================================================================
    // JourneyMap compatibility (file-based waypoint management)
    // =========================================================================

    /**
     * Manages waypoints directly via JourneyMap's JSON file format.
     * Creates / deletes individual .json files in the waypoints/ folder.
     */
    private static final class JourneyMapCompat {

        /**
         * Writes a file for every open location or region requirement, then deletes each prefixed
         * file not written in this pass, so the folder mirrors quest state. Files without the
         * prefix are never touched.
         */
        static void refreshWaypoints() {
            try {
                Path jmDataWorld = detectCurrentJMDataWorld();
                if (jmDataWorld == null) return;

                Path waypointsDir = jmDataWorld.resolve("waypoints");
                Files.createDirectories(waypointsDir);

                // Collect desired waypoint IDs from current quest state
                ClientQuestManager cqm = ClientQuestManager.getInstance();
                QuestProgress progress = cqm.getProgress();
                // Returning here also skips the stale-file sweep, so files from an earlier refresh
                // stay until progress is present.
                if (progress == null) return;

                List<Quest> visible = cqm.getVisibleQuests();
                Set<String> tracked = ClientConfig.getTrackedQuests();
                Set<String> desiredIds = new HashSet<>();

                for (Quest q : visible) {
                    // An empty tracked set lets every visible quest contribute.
                    if (!tracked.isEmpty() && !tracked.contains(q.getId())) continue;
                    if (cqm.isQuestCompleted(q.getId())) continue;

                    List<Requirement> reqs = q.getRequirements();
                    for (int i = 0; i < reqs.size(); i++) {
                        Requirement req = reqs.get(i);

                        if (req instanceof LocationRequirement loc) {
                            // Any recorded progress, even partial, drops the waypoint; only
                            // requirements still at zero get one.
                            if (progress.getRequirementProgress(q.getId(), req) <= 0) {
                                // The requirement's list index is part of the ID, so reordering a
                                // quest's requirements renames its files and the sweep deletes the
                                // old names.
                                String id = waypointId(q.getId(), "loc", i);
                                desiredIds.add(id);
                                writeJMWaypoint(waypointsDir, id, q.getTitle(),
                                        loc.getX(), loc.getY(), loc.getZ(),
                                        loc.getDimension());
                            }
                        } else if (req instanceof RegionRequirement reg) {
                            if (progress.getRequirementProgress(q.getId(), req) <= 0) {
                                // The midpoint truncates toward zero: min 10, max 15 gives 12; min
                                // -15, max -10 gives -12.
                                int cx = (reg.getMinX() + reg.getMaxX()) / 2;
                                int cy = (reg.getMinY() + reg.getMaxY()) / 2;
                                int cz = (reg.getMinZ() + reg.getMaxZ()) / 2;
                                String id = waypointId(q.getId(), "reg", i);
                                desiredIds.add(id);
                                writeJMWaypoint(waypointsDir, id,
                                        q.getTitle() + " (Region)",
                                        cx, cy, cz, reg.getDimension());
                            }
                        }
                    }
                }

                // Delete stale questory__ waypoint files
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(
                        waypointsDir, WAYPOINT_PREFIX + "*.json")) {
                    // The glob guarantees the .json suffix that the five-character strip below
                    // relies on.
                    for (Path f : ds) {
                        String fname = f.getFileName().toString();
                        String id = fname.substring(0, fname.length() - 5); // strip .json
                        if (!desiredIds.contains(id)) {
                            safeDelete(f);
                        }
                    }
                }
            } catch (Throwable t) {
                System.err.println("[Questory] JourneyMapCompat.refreshWaypoints error: " + t.getMessage());
            }
        }

        private static void safeDelete(Path f) {
            try { Files.deleteIfExists(f); } catch (IOException ignored) {}
        }

        /** Build a stable waypoint ID from quest/requirement. */
        private static String waypointId(String questId, String kind, int idx) {
            // Characters other than letters, digits, underscore and hyphen become underscores:
            // quest "main:intro", kind "loc", index 2 gives questory__main_intro__loc__2.
            String safeQuest = questId.replaceAll("[^a-zA-Z0-9_-]", "_");
            return WAYPOINT_PREFIX + safeQuest + "__" + kind + "__" + idx;
        }

        /** Write a single JourneyMap waypoint JSON file, overwriting any existing one. */
        private static void writeJMWaypoint(Path waypointsDir, String id, String name,
                                             int x, int y, int z, String dimension) {
            try {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", id);
                json.put("name", name);
                json.put("icon", "default");
                json.put("x", x);
                json.put("y", y);
                json.put("z", z);
                json.put("enable", true);
                json.put("type", "Normal");
                // Gson writes this as the decimal number 16746496.
                json.put("color", 0xFF8800); // orange
                json.put("dimensions", Collections.singletonList(dimension));

                Path file = waypointsDir.resolve(id + ".json");
                String pretty = GSON.toJson(json);
                Files.writeString(file, pretty, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                // A failed write skips only this waypoint. Its ID is already in the desired set,
                // so an older file of the same name survives the sweep.
                System.err.println("[Questory] Failed writing JM waypoint '" + id + "': " + e.getMessage());
            }
        }

        /**
         * Detect the current JourneyMap data directory for the active world:
         * a direct child of <gameDir>/journeymap/data/ that has a waypoints/ folder.
         */
        private static Path detectCurrentJMDataWorld() {
            try {
                Path gameDir = Minecraft.m_91087_().f_91069_.toPath();
                Path jmData = gameDir.resolve("journeymap").resolve("data");
                if (!Files.isDirectory(jmData)) return null;

                // Look for child directories that have a waypoints/ folder
                List<Path> candidates;
                try (Stream<Path> listing = Files.list(jmData)) {
                    candidates = listing
                            .filter(Files::isDirectory)
                            .filter(p -> Files.isDirectory(p.resolve("waypoints")))
                            .collect(Collectors.toList());
                }

                if (candidates.isEmpty()) return null;

                // Pick the most recently modified one
                candidates.sort(Comparator
                        .comparingLong(MapCompatManager::lastModifiedMillis)
                        .reversed());
                return candidates.get(0);
            } catch (Throwable t) {
                // Any failure skips this refresh rather than picking a folder.
                return null;
            }
        }
    }

    /**
     * An unreadable timestamp counts as 0, so that folder sorts after every readable one.
     */
    private static long lastModifiedMillis(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }
}
