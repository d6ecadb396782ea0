/*
 * Treats a box region as met while the stored progress is above zero. The bounds are sorted so
 * that min ≤ max on every axis, and they feed only the display line and the JSON. fromJson passes
 * the saved min and max back through the constructor, which sorts them again, so swapped corners
 * in a file still load correctly.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to be inside a box (inclusive bounds) in a dimension. Progress is 1 while inside,
 * 0 otherwise (QuestEvents.onEnvironmentTick). The constructor takes two corners in any order.
 */
public class RegionRequirement extends Requirement {
    private String dimension;
    private int minX, minY, minZ;
    private int maxX, maxY, maxZ;

    public RegionRequirement(String dimension, int x1, int y1, int z1, int x2, int y2, int z2) {
        super("region");
        this.dimension = dimension;
        // The editor takes two corners as typed, so they are sorted into min/max here.
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public String getDimension() {
        return dimension;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getMaxZ() {
        return maxZ;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Any positive value counts, so a stored 2 still reads as inside.
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        // Shows the sorted corners, so corners typed as (5,0,5) and (1,0,1) appear as
        // [1,0,1]-[5,0,5].
        return (isMet(progress, questId) ? "✓" : "✗") + " Enter region [" + minX + "," + minY + "," + minZ
            + "]-[" + maxX + "," + maxY + "," + maxZ + "] in " + dimension;
    }

    @Override
    public JsonObject toJson() {
        // super.toJson adds the type first, and because getProgressKey hashes this JSON, changing
        // the box or the dimension gives the requirement a fresh progress key.
        JsonObject json = super.toJson();
        json.addProperty("dimension", dimension);
        json.addProperty("min_x", minX);
        json.addProperty("min_y", minY);
        json.addProperty("min_z", minZ);
        json.addProperty("max_x", maxX);
        json.addProperty("max_y", maxY);
        json.addProperty("max_z", maxZ);
        return json;
    }

    public static RegionRequirement fromJson(JsonObject json) {
        // Only the dimension has a default; any missing bound key makes json.get return null and
        // the read throw.
        String dimension = json.has("dimension") ? json.get("dimension").getAsString() : "minecraft:overworld";
        return new RegionRequirement(dimension,
            json.get("min_x").getAsInt(), json.get("min_y").getAsInt(), json.get("min_z").getAsInt(),
            json.get("max_x").getAsInt(), json.get("max_y").getAsInt(), json.get("max_z").getAsInt());
    }
}
