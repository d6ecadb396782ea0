/*
 * Keeps custom shapes in a static map keyed by a trimmed lower-case id, filled once from the
 * shapes folder on the first get or save. Every loaded or saved shape passes through normalize, so
 * readers can rely on a non-null display name, view box, hit test, paths, points and number maps.
 * Saving puts a private copy into the map, raises its version and rewrites that shape's file.
 */
package org.braretec.questory.shape;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.braretec.questory.Questory;

/**
 * Custom shapes, one JSON file each under &lt;config&gt;/questory/shapes/&lt;id&gt;.json, loaded on first use.
 * Ids are matched case-insensitively.
 */
public class ShapeRegistry {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<String, ShapeDef> SHAPES = new ConcurrentHashMap<>();
    /**
     * Set before the folder is read, so a load that fails part way is not retried. Being volatile
     * lets initIfNeeded skip the lock once loading has happened.
     */
    private static volatile boolean loaded = false;

    protected ShapeRegistry() { }

    static Path directory() {
        return Questory.getDataPath().resolve("shapes");
    }

    public static void initIfNeeded() {
        if (!loaded) load();
    }

    /**
     * Synchronized, with a second check of loaded, so callers racing through initIfNeeded read the
     * folder only once.
     */
    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        Path dir = directory();
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                try {
                    ShapeDef def = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), ShapeDef.class);
                    if (def == null) continue;
                    if (def.id == null || def.id.isBlank()) {
                        String n = f.getFileName().toString();
                        // A file without an id takes its file name minus the five characters of
                        // ".json"; for example, star_2.json gives star_2.
                        def.id = n.substring(0, n.length() - 5);
                    }
                    normalize(def);
                    SHAPES.put(key(def.id), def);
                } catch (Exception e) {
                    log("Skipping unreadable shape file " + f + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            log("Could not list shapes in " + dir + ": " + e.getMessage());
        }
    }

    public static ShapeDef get(String id) {
        if (id == null || id.isBlank()) return null;
        initIfNeeded();
        return SHAPES.get(key(id));
    }

    /**
     * Stores a copy (later edits of the caller's object do not leak in) with a raised version, and
     * writes it to disk.
     */
    public static void save(ShapeDef def) {
        if (def == null || def.id == null || def.id.isBlank()) return;
        initIfNeeded();
        // The JSON round trip also copies the nested lists and maps, not just the top object.
        ShapeDef copy = GSON.fromJson(GSON.toJson(def), ShapeDef.class);
        normalize(copy);
        ShapeDef old = SHAPES.get(key(def.id));
        // The new version goes past both the caller's version and the stored one: a caller at 2
        // and a stored shape at 3 give 4, and a first save of version 0 gives 1.
        copy.version = Math.max(def.version, old != null ? old.version : 0) + 1;
        // Written back so the caller's object carries the same version as the stored copy.
        def.version = copy.version;
        SHAPES.put(key(copy.id), copy);
        try {
            Files.createDirectories(directory());
            // The map already holds the new copy, so a failed write leaves memory and disk out of
            // step until the next successful save.
            Files.writeString(directory().resolve(fileName(copy.id) + ".json"), GSON.toJson(copy), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("Could not save shape " + copy.id + ": " + e.getMessage());
        }
    }

    private static void normalize(ShapeDef def) {
        if (def.displayName == null) def.displayName = def.id;
        if (def.viewBox == null || def.viewBox.length < 4) def.viewBox = new double[]{0, 0, 1, 1};
        if (def.hitTest == null) def.hitTest = "auto";
        if (def.paths == null) def.paths = new ArrayList<>();
        def.paths.removeIf(p -> p == null);
        for (ShapeDef.Path p : def.paths) {
            if (p.points == null) p.points = new ArrayList<>();
            if (p.num == null) p.num = new LinkedHashMap<>();
        }
    }

    private static String key(String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }

    private static String fileName(String id) {
        // Any character outside a-z, 0-9, '_', '.' and '-' becomes '_', so the id " My Star " is
        // stored in my_star.json.
        return key(id).replaceAll("[^a-z0-9_.-]", "_");
    }

    private static void log(String msg) {
        if (Questory.LOGGER != null) Questory.LOGGER.warn(msg);
    }
}
