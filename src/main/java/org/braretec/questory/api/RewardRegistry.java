/*
 * Does for rewards what RequirementRegistry does for requirements: a static concurrent map from
 * type key to codec, with create turning JSON into a reward through that codec.
 */
package org.braretec.questory.api;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.questory.api.exceptions.ConfigException;
import org.braretec.questory.api.serialization.RewardCodec;
import org.braretec.questory.quest.Reward;

/**
 * Add-on reward types: type key -> codec. Reward.fromJson falls back to create() for keys it does
 * not know.
 */
public final class RewardRegistry {
    /**
     * Separate from the requirement map, so one key may name both a requirement type and a reward
     * type.
     */
    private static final Map<String, RewardCodec<?>> CODECS = new ConcurrentHashMap<>();

    private RewardRegistry() {}

    /**
     * A later registration of the same key replaces the earlier one.
     */
    public static <R extends Reward> void register(String type, RewardCodec<R> codec) {
        CODECS.put(type, codec);
    }

    public static boolean isRegistered(String type) {
        // The null check is needed because ConcurrentHashMap rejects null keys.
        return type != null && CODECS.containsKey(type);
    }

    public static Set<String> getRegisteredTypes() {
        return Collections.unmodifiableSet(CODECS.keySet());
    }

    public static RewardCodec<?> getCodec(String type) {
        return type == null ? null : CODECS.get(type);
    }

    /**
     * Builds a reward of a registered type; null when the type is not registered. A codec's
     * ConfigException becomes an IllegalArgumentException, the error Reward.fromJson throws.
     */
    public static Reward create(String type, JsonObject json) {
        RewardCodec<?> codec = getCodec(type);
        if (codec == null) return null;
        try {
            // Uses the same context builder as requirements.
            return codec.fromJson(json, RequirementRegistry.context());
        } catch (ConfigException e) {
            throw new IllegalArgumentException("Invalid " + type + " reward: " + e.getMessage(), e);
        }
    }
}
