/*
 * Bundles a data path, an API version and a logger for codecs, and turns raw id strings into
 * resource locations, items and item tags, logging failures only when a logger was given.
 */
package org.braretec.questory.api.serialization;

import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import org.apache.logging.log4j.Logger;

public class SerializationContext {
    private final Path dataPath;
    private final int apiVersion;
    private final Logger logger;

    public SerializationContext(Path dataPath, int apiVersion, Logger logger) {
        this.dataPath = dataPath;
        this.apiVersion = apiVersion;
        this.logger = logger;
    }

    public Path getDataPath() { return dataPath; }
    public int getApiVersion() { return apiVersion; }
    public Logger getLogger() { return logger; }

    /**
     * Input is trimmed first, and null or blank input yields null. A missing namespace becomes
     * minecraft, so ' stone ' gives minecraft:stone; a parse failure is logged and yields null.
     */
    public ResourceLocation id(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        if (!s.contains(":")) {
            s = "minecraft:" + s;
        }
        try {
            return new ResourceLocation(s);
        } catch (Exception e) {
            if (logger != null) logger.error("Invalid id '{}': {}", raw, e.getMessage());
            return null;
        }
    }

    /**
     * When id() rejects the string it passes null on, which returns null with no unknown-item
     * warning.
     */
    public Item resolveItem(String itemId) {
        ResourceLocation rl = id(itemId);
        return resolveItem(rl);
    }

    /**
     * Logs a warning only when the id names no registered item; null is returned in that case.
     */
    public Item resolveItem(ResourceLocation id) {
        if (id == null) return null;
        Item it = BuiltInRegistries.f_257033_.m_7745_(id);
        ResourceLocation airId = new ResourceLocation("minecraft:air");
        // A result equal to the air lookup counts as unknown unless air itself was asked for, so
        // minecraft:air returns air while other ids that resolve to air return null.
        if (it == BuiltInRegistries.f_257033_.m_7745_(airId) && !airId.equals(id)) it = null;
        if (it == null && logger != null) logger.warn("Unknown item id: {}", id);
        return it;
    }

    public TagKey<Item> resolveItemTag(String tagId) {
        ResourceLocation rl = id(tagId);
        if (rl == null) return null;
        // Builds a tag key without checking that the tag exists; only a rejected id gives null.
        return TagKey.m_203882_(Registries.f_256913_, rl);
    }
}
