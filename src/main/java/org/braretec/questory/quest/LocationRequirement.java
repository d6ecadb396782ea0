/*
 * Holds a target point, radius and dimension for a reach-this-place step. Whether the player is
 * inside is decided elsewhere; this class only reads the stored 0-or-1 progress. Coordinates and
 * range have setters, so the target can be moved after loading. toJson always writes all five
 * fields, and fromJson needs x, y and z but defaults range to 5 and dimension to the overworld id.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * Requirement to come within range blocks (spherical, inclusive) of x/y/z in a dimension.
 * Progress is 1 while inside (QuestEvents.onEnvironmentTick).
 */
public class LocationRequirement extends Requirement {
    private int x;
    private int y;
    private int z;
    private int range;
    private String dimension;  // e.g. "minecraft:overworld"

    public LocationRequirement(int x, int y, int z, int range, String dimension) {
        super("location");
        this.x = x;
        this.y = y;
        this.z = z;
        this.range = range;
        this.dimension = dimension;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getDimension() {
        return dimension;
    }

    @Override
    public boolean isMet(QuestProgress progress, String questId) {
        // Any positive stored progress meets it; since the value returns to 0 outside the sphere,
        // this reflects the latest check.
        return progress.getRequirementProgress(questId, this) > 0;
    }

    @Override
    public String getProgressDisplay(QuestProgress progress, String questId) {
        // E.g. x=10, y=64, z=-20 with range 5 in the overworld shows "✗ Reach 10, 64, -20 (±5) in
        // minecraft:overworld" until reached.
        return (isMet(progress, questId) ? "✓" : "✗") + " Reach " + x + ", " + y + ", " + z
            + " (±" + range + ") in " + dimension;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("range", range);
        json.addProperty("dimension", dimension);
        return json;
    }

    public static LocationRequirement fromJson(JsonObject json) {
        // A missing dimension means the overworld.
        String dimension = json.has("dimension") ? json.get("dimension").getAsString() : "minecraft:overworld";
        // x, y and z have no default, so a missing one makes json.get return null and throws;
        // range falls back to 5 blocks.
        return new LocationRequirement(
            json.get("x").getAsInt(),
            json.get("y").getAsInt(),
            json.get("z").getAsInt(),
            json.has("range") ? json.get("range").getAsInt() : 5,
            dimension);
    }
}
