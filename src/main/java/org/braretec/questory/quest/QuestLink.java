/*
 * Holds a placed copy of a quest node and round-trips it through JSON. toJson writes every field,
 * while fromJson defaults missing x and y to 0 and leaves shape and size at their field defaults
 * when their keys are absent.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

/**
 * A copy of a quest's node placed on another chapter map at x/y (map pixels). An empty shape
 * means the default shape.
 */
public class QuestLink {
    private final String linkedQuestId;
    private final int x;
    private final int y;
    private String shape = "";
    private double size = 1.0;

    public QuestLink(String linkedQuestId, int x, int y) {
        this.linkedQuestId = linkedQuestId;
        this.x = x;
        this.y = y;
    }

    public String getLinkedQuestId() { return linkedQuestId; }
    public int getX() { return x; }
    public int getY() { return y; }
    public String getShape() { return shape; }
    /**
     * Null is stored as the empty string, so getShape never returns null.
     */
    public void setShape(String shape) { this.shape = shape == null ? "" : shape; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("linked_quest", linkedQuestId);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("shape", shape);
        json.addProperty("size", size);
        return json;
    }

    public static QuestLink fromJson(JsonObject json) {
        // Only "linked_quest" is required; without it json.get returns null and the call throws.
        QuestLink link = new QuestLink(json.get("linked_quest").getAsString(),
                json.has("x") ? json.get("x").getAsInt() : 0,
                json.has("y") ? json.get("y").getAsInt() : 0);
        if (json.has("shape")) link.setShape(json.get("shape").getAsString());
        // Size is not range-checked here or in setSize, so zero or negative values are kept as
        // read.
        if (json.has("size")) link.size = json.get("size").getAsDouble();
        return link;
    }
}
