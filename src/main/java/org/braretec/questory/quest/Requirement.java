/*
 * Defines the common contract for quest requirements and loads them from JSON. Subclasses read
 * their progress from QuestProgress under getProgressKey, which is derived from toJson, so each
 * subclass's toJson must produce the same string for the same settings. fromJson dispatches
 * built-in types on the "type" string and falls back to RequirementRegistry for other types. It
 * throws IllegalArgumentException when neither path yields an instance.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import org.braretec.questory.api.RequirementRegistry;

/**
 * Base for all requirements. Progress is stored per quest under getProgressKey(), which is built
 * from the requirement's JSON, so it survives a reload or a sync to the client unchanged.
 */
public abstract class Requirement {
    /**
     * Written as the "type" property by toJson and used as the first part of the progress key.
     */
    protected String type;

    /**
     * The string passed here is what fromJson switches on, so a subclass must use the same name as
     * its case.
     */
    protected Requirement(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Whether the stored progress of this requirement in the given quest is enough.
     */
    public abstract boolean isMet(QuestProgress progress, String questId);

    /**
     * Human-readable progress line, e.g. "3/10 minecraft:diamond".
     */
    public abstract String getProgressDisplay(QuestProgress progress, String questId);

    /**
     * Subclasses add their fields to the object returned here.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // The type is written before RequirementRegistry.writeJson and before subclass fields.
        // This order matters because getProgressKey hashes the string form, so reordering
        // properties changes every key.
        json.addProperty("type", type);
        // Add-on types write their fields through their registered codec.
        RequirementRegistry.writeJson(this, json);
        return json;
    }

    /**
     * Key of this requirement's progress inside a quest: the type and a hash of its JSON, so equal
     * settings share progress and a changed requirement starts from zero.
     */
    public String getProgressKey() {
        // Example: a statistic requirement's key is "statistic#" followed by the hex of its full
        // JSON string's hash, so any change to a saved field orphans old progress. Two
        // requirements of the same type in one quest whose hashes collide would share progress.
        return type + "#" + Integer.toHexString(toJson().toString().hashCode());
    }

    /**
     * Load a requirement from JSON; "type" selects the class.
     */
    public static Requirement fromJson(JsonObject json) {
        // "type" is required; a missing key throws before any dispatch.
        String type = json.get("type").getAsString();
        // Built-in names are matched first, so a registry entry under one of these names is never
        // consulted.
        Requirement requirement = switch (type) {
            case "item_obtain" -> ItemRequirement.fromJson(json);
            case "fluid" -> FluidRequirement.fromJson(json);
            case "equip_item" -> EquipItemRequirement.fromJson(json);
            case "stage" -> StageRequirement.fromJson(json);
            case "generic_trigger" -> GenericTriggerRequirement.fromJson(json);
            case "item_tag" -> ItemTagRequirement.fromJson(json);
            case "claim" -> ClaimRequirement.fromJson(json);
            case "claim_count" -> ClaimCountRequirement.fromJson(json);
            case "advancement" -> AdvancementRequirement.fromJson(json);
            case "biome" -> BiomeRequirement.fromJson(json);
            case "checkmark" -> CheckmarkRequirement.fromJson(json);
            case "command" -> CommandRequirement.fromJson(json);
            case "crafting" -> CraftingRequirement.fromJson(json);
            case "currency" -> CurrencyRequirement.fromJson(json);
            case "custom" -> CustomRequirement.fromJson(json);
            case "dimension" -> DimensionRequirement.fromJson(json);
            case "energy" -> EnergyRequirement.fromJson(json);
            case "entity_kill" -> EntityKillRequirement.fromJson(json);
            case "location" -> LocationRequirement.fromJson(json);
            case "observation" -> ObservationRequirement.fromJson(json);
            case "region" -> RegionRequirement.fromJson(json);
            case "statistic" -> StatisticRequirement.fromJson(json);
            case "structure" -> StructureRequirement.fromJson(json);
            case "time" -> TimeRequirement.fromJson(json);
            case "weather" -> WeatherRequirement.fromJson(json);
            case "xp" -> XpRequirement.fromJson(json);
            default -> null; // Will be checked against registry below
        };

        if (requirement == null && RequirementRegistry.isRegistered(type)) {
            requirement = RequirementRegistry.create(type, json);
        }

        // Also reached when a registered codec returns null.
        if (requirement == null) {
            throw new IllegalArgumentException("Unknown requirement type: " + type);
        }
        // Never null here; callers get either an instance or an exception.
        return requirement;
    }
}
