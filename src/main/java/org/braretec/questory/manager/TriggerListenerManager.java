package org.braretec.questory.manager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.Questory;
import org.braretec.questory.quest.GenericTriggerRequirement;

/**
 * Utility class for managing trigger listeners for generic triggers.
 * Dynamically listens to ANY vanilla Minecraft trigger type by directly accessing Minecraft's internals.
 */
public class TriggerListenerManager {
    /**
     * Created eagerly, so every caller shares one listener map.
     */
    private static final TriggerListenerManager INSTANCE = new TriggerListenerManager();

    public static TriggerListenerManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Tracks all active trigger listeners for deregistration.
     */
    private final Map<UUID, Map<GenericTriggerRequirement, Object>> activeListeners = new ConcurrentHashMap<>();
    
    /**
     * Register a trigger listener for a generic trigger requirement using Minecraft's actual CriteriaTriggers.
     * This accesses the actual trigger instances from Minecraft's internals, not custom ones.
     */
    public void registerListener(ServerPlayer player, String questId, GenericTriggerRequirement requirement) {
        // Failures are logged rather than thrown, so one bad requirement does not stop a caller
        // from registering the rest.
        try {
            // Get the trigger type from the requirement
            ResourceLocation triggerId = new ResourceLocation(requirement.getTriggerId());
            
            // Access Minecraft's internal CriteriaTriggers registry directly
            CriterionTrigger<?> trigger = getTriggerByName(triggerId);
            
            if (trigger == null) {
                Questory.LOGGER.warn("Unknown trigger type: {}", triggerId);
                return;
            }
            
            registerListenerTyped(trigger, player, questId, requirement);
            
        } catch (Exception e) {
            Questory.LOGGER.error("Failed to register trigger listener for {}", requirement.getTriggerId(), e);
        }
    }

    /**
     * Return all registered vanilla trigger ids from the CriteriaTriggers registry.
     */
    public List<ResourceLocation> getKnownTriggerIds() {
        List<ResourceLocation> ids = new ArrayList<>();
        try {
            // The first static non-empty Map field whose first value is a CriterionTrigger is
            // treated as the trigger registry. Its keys may be ResourceLocation or String.
            for (Field field : CriteriaTriggers.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                if (!java.util.Map.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Map<?, ?> registry = (Map<?, ?>) field.get(null);
                if (registry.isEmpty() || !(registry.values().iterator().next() instanceof CriterionTrigger)) continue;
                for (Object key : registry.keySet()) {
                    if (key instanceof ResourceLocation) {
                        ids.add((ResourceLocation) key);
                    } else if (key instanceof String) {
                        ids.add(new ResourceLocation((String) key));
                    }
                }
                // Only that first matching map is read. The field-name fallback runs only when no
                // such map exists.
                return ids;
            }
            // Fallback: scan declared CriterionTrigger fields names
            for (Field field : CriteriaTriggers.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                if (!CriterionTrigger.class.isAssignableFrom(field.getType())) continue;
                ids.add(new ResourceLocation("minecraft", field.getName().toLowerCase(java.util.Locale.ROOT)));
            }
        } catch (Exception e) {
            Questory.LOGGER.error("Error getting known triggers: {}", e.getMessage());
        }
        return ids;
    }
    
    /**
     * Get a CriterionTrigger by its ResourceLocation using reflection to access Minecraft's internal registry.
     */
    private CriterionTrigger<?> getTriggerByName(ResourceLocation triggerId) {
        try {
            // Find the internal map of all triggers
            for (Field field : CriteriaTriggers.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                if (!java.util.Map.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Map<?, ?> registry = (Map<?, ?>) field.get(null);
                if (registry.isEmpty() || !(registry.values().iterator().next() instanceof CriterionTrigger)) continue;
                // Keys are tried in both forms, because the registry may be keyed by
                // ResourceLocation or by its string form.
                Object trigger = registry.get(triggerId);
                if (trigger == null) trigger = registry.get(triggerId.toString());
                if (trigger instanceof CriterionTrigger) {
                    return (CriterionTrigger<?>) trigger;
                }
            }
            
            // Fallback: Try to access all static CriterionTrigger fields by name pattern
            String path = triggerId.m_135815_().toUpperCase(java.util.Locale.ROOT);
            for (Field field : CriteriaTriggers.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                if (!CriterionTrigger.class.isAssignableFrom(field.getType())) continue;
                if (field.getName().equals(path)) {
                    field.setAccessible(true);
                    return (CriterionTrigger<?>) field.get(null);
                }
            }
            
            // A null result makes registerListener log a warning and register nothing.
            return null;
        } catch (Exception e) {
            Questory.LOGGER.error("Error accessing CriteriaTriggers: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Type-safe registration of listener with deserialization context.
     */
    private <T extends CriterionTriggerInstance> void registerListenerTyped(
            CriterionTrigger<T> trigger,
            ServerPlayer player, 
            String questId, 
            GenericTriggerRequirement requirement) {
        
        // Conditions are parsed under the fixed id questory:generic_trigger. On a parse or
        // registration error, nothing is stored and the error is only logged.
        try {
            // Create deserialization context for parsing trigger conditions
            DeserializationContext context = new DeserializationContext(
                new ResourceLocation("questory", "generic_trigger"),
                player.f_8924_.m_278653_()
            );
            
            // Create trigger instance from our config conditions
            T instance = trigger.m_5868_(requirement.getConditions(), context);
            
            // Create listener with our custom callback
            Listener<T> listener = new Listener<>(trigger, instance, requirement, player, questId);
            
            // Register with Minecraft's trigger system
            trigger.m_6467_(player.m_8960_(), listener);
            
            // Store for later deregistration
            activeListeners.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>())
                          .put(requirement, listener);
                          
        } catch (Exception e) {
            Questory.LOGGER.error("Error creating listener for {}: {}", 
                requirement.getTriggerId(), e.getMessage());
        }
    }
    
    /**
     * Unregister a trigger listener from the player.
     */
    public void unregisterListener(ServerPlayer player, GenericTriggerRequirement requirement) {
        Map<GenericTriggerRequirement, Object> playerListeners = activeListeners.get(player.m_20148_());
        if (playerListeners == null) {
            return;
        }
        
        // Entries are keyed per player by requirement, so a later registration with an equal
        // requirement replaces the stored listener.
        Object listenerObj = playerListeners.remove(requirement);
        if (listenerObj instanceof Listener<?>) {
            unregisterListenerTyped((Listener<?>) listenerObj, player);
        }
    }
    
    /**
     * Type-safe unregistration of listener.
     */
    private <T extends CriterionTriggerInstance> void unregisterListenerTyped(
            Listener<T> listener, 
            ServerPlayer player) {
        // The trigger kept on the listener is used, so removal goes to the same trigger the
        // listener was added to.
        listener.trigger.m_6468_(player.m_8960_(), listener);
    }
    
    /**
     * Clean up all trigger listeners for a player (called on disconnect).
     */
    public void onPlayerDisconnect(UUID playerId) {
        // Only the stored entries are dropped. No trigger removal call is made here.
        activeListeners.remove(playerId);
    }
    
    /**
     * Listener that bridges Minecraft's trigger system to our quest system.
     */
    public static class Listener<T extends CriterionTriggerInstance> extends CriterionTrigger.Listener<T> {
        public final CriterionTrigger<T> trigger;
        private final GenericTriggerRequirement requirement;
        private final ServerPlayer player;
        private final String questId;
        
        public Listener(CriterionTrigger<T> trigger, T triggerInstance, 
                       GenericTriggerRequirement requirement, 
                       ServerPlayer player, String questId) {
            // No advancement is attached; a fixed criterion name is used
            super(triggerInstance, null, "questory_generic");
            this.trigger = trigger;
            this.requirement = requirement;
            this.player = player;
            this.questId = questId;
        }
        
        /**
         * Called when the trigger conditions are met.
         * This is the callback that forwards events to our quest system.
         */
        @Override
        public void m_13686_(PlayerAdvancements playerAdvancements) {
            // Verify this trigger is for our player
            if (player.m_8960_() == playerAdvancements) {
                // Forward to our quest system with incremental progress of 1
                QuestManager.getInstance().trackRequirementProgress(
                    player.m_20148_(),
                    questId,
                    requirement,
                    1,
                    player
                );
            }
        }
        
        /**
         * Equality uses the requirement and the player's m_20148_ value only. A newly built
         * Listener for the same pair equals the registered one, whatever its trigger, instance or
         * quest id.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Listener<?> other = (Listener<?>) obj;
            return Objects.equals(requirement, other.requirement) &&
                   Objects.equals(player.m_20148_(), other.player.m_20148_());
        }
        
        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so both stay consistent in hashed collections.
            return Objects.hash(requirement, player.m_20148_());
        }
    }
}
