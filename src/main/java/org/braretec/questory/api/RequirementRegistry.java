/*
 * Maps requirement type keys to codecs in a static concurrent map, so registering and looking up
 * can happen from different threads. create and writeJson are the two ways JSON loading and saving
 * reach an add-on codec. context builds the SerializationContext that both this registry and
 * RewardRegistry pass to codecs.
 */
package org.braretec.questory.api;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.questory.Questory;
import org.braretec.questory.api.exceptions.ConfigException;
import org.braretec.questory.api.serialization.RequirementCodec;
import org.braretec.questory.api.serialization.SerializationContext;
import org.braretec.questory.quest.Requirement;

/**
 * Add-on requirement types: type key -> codec. Requirement.fromJson falls back to create() for
 * keys it does not know, and Requirement.toJson lets the codec write the fields of such a type.
 */
public final class RequirementRegistry {
    /**
     * ConcurrentHashMap rejects null keys and values, so register with a null type or codec throws
     * NullPointerException; the lookups below check for null themselves.
     */
    private static final Map<String, RequirementCodec<?>> CODECS = new ConcurrentHashMap<>();

    private RequirementRegistry() {}

    /**
     * A later registration of the same key replaces the earlier one.
     */
    public static <R extends Requirement> void register(String type, RequirementCodec<R> codec) {
        CODECS.put(type, codec);
    }

    public static boolean isRegistered(String type) {
        return type != null && CODECS.containsKey(type);
    }

    public static Set<String> getRegisteredTypes() {
        // An unmodifiable view of the live key set: later registrations show up in it, but it
        // cannot be changed through it.
        return Collections.unmodifiableSet(CODECS.keySet());
    }

    public static RequirementCodec<?> getCodec(String type) {
        return type == null ? null : CODECS.get(type);
    }

    /**
     * Builds a requirement of a registered type; null when the type is not registered. A codec's
     * ConfigException becomes an IllegalArgumentException, the error Requirement.fromJson throws.
     */
    public static Requirement create(String type, JsonObject json) {
        RequirementCodec<?> codec = getCodec(type);
        if (codec == null) return null;
        try {
            // Each call builds a fresh context from the current data path.
            return codec.fromJson(json, context());
        } catch (ConfigException e) {
            throw new IllegalArgumentException("Invalid " + type + " requirement: " + e.getMessage(), e);
        }
    }

    /**
     * Lets the registered codec of the requirement's type add its fields to out.
     */
    @SuppressWarnings("unchecked")
    public static void writeJson(Requirement requirement, JsonObject out) {
        // The cast holds when the codec registered under a requirement's own type key handles that
        // requirement's class. With no codec, out is left unchanged.
        RequirementCodec<Requirement> codec = (RequirementCodec<Requirement>) getCodec(requirement.getType());
        if (codec != null) codec.toJson(requirement, out);
    }

    /**
     * Package-private so RewardRegistry can share it; it combines Questory's data path,
     * API_VERSION and logger.
     */
    static SerializationContext context() {
        return new SerializationContext(Questory.getDataPath(), QuestoryAPI.API_VERSION, Questory.LOGGER);
    }
}
