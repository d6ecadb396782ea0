/*
 * Describes one image placed on a chapter map and converts it to and from JSON. Position, size and
 * image path come through the constructor and the rest through setters. toJson writes every field,
 * leaving out only a null dependency quest id. fromJson supplies defaults for missing keys and
 * reads the rest.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A decorative image on a chapter map. x/y are in map pixels (45 per grid cell), width/height in
 * grid cells; colour is "#RRGGBB" and alpha 0..255.
 */
public class ChapterImage {
    private int x;
    private int y;
    private double width;
    private double height;
    private String imageUrl;
    private double rotation;
    /**
     * White at full alpha by default; fromJson keeps these values when the keys are absent.
     */
    private String color = "#FFFFFF";
    private int alpha = 255;
    private int order;
    /**
     * Final and built empty. Lines are appended in order, and getHoverText hands out the live
     * list.
     */
    private final List<String> hoverText = new ArrayList<>();
    private String clickUrl = "";
    private boolean editorsOnly;
    private boolean alignToCorner;
    private String dependencyQuestId;

    public ChapterImage(int x, int y, double width, double height, String imageUrl) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.imageUrl = imageUrl;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public String getImageUrl() { return imageUrl; }
    public double getRotation() { return rotation; }
    public void setRotation(double rotation) { this.rotation = rotation; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public int getAlpha() { return alpha; }
    public void setAlpha(int alpha) { this.alpha = alpha; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public List<String> getHoverText() { return hoverText; }
    public void addHoverText(String line) { hoverText.add(line); }
    public String getClickUrl() { return clickUrl; }
    public void setClickUrl(String clickUrl) { this.clickUrl = clickUrl; }
    public boolean isEditorsOnly() { return editorsOnly; }
    public void setEditorsOnly(boolean editorsOnly) { this.editorsOnly = editorsOnly; }
    public boolean isAlignToCorner() { return alignToCorner; }
    public void setAlignToCorner(boolean alignToCorner) { this.alignToCorner = alignToCorner; }
    public String getDependencyQuestId() { return dependencyQuestId; }
    public void setDependencyQuestId(String id) { this.dependencyQuestId = id; }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("width", width);
        json.addProperty("height", height);
        // Keys differ from field names here and below: imageUrl is "image", hoverText "hover",
        // clickUrl "click" and dependencyQuestId "dependency". fromJson reads the same keys.
        json.addProperty("image", imageUrl);
        json.addProperty("rotation", rotation);
        json.addProperty("color", color);
        json.addProperty("alpha", alpha);
        json.addProperty("order", order);
        JsonArray hover = new JsonArray();
        for (String s : hoverText) hover.add(s);
        json.add("hover", hover);
        json.addProperty("click", clickUrl);
        json.addProperty("editors_only", editorsOnly);
        json.addProperty("align_to_corner", alignToCorner);
        // A null dependency is left out entirely, so fromJson leaves it null on reading rather
        // than turning it into a string.
        if (dependencyQuestId != null) json.addProperty("dependency", dependencyQuestId);
        return json;
    }

    public static ChapterImage fromJson(JsonObject json) {
        // Missing position keys default to 0, missing sizes to 1.0 (a single grid cell), and a
        // missing "image" to an empty string. For example, x 90 and y 45 put the image two cells
        // right and one cell down, at 45 map pixels per cell.
        ChapterImage img = new ChapterImage(
                json.has("x") ? json.get("x").getAsInt() : 0,
                json.has("y") ? json.get("y").getAsInt() : 0,
                json.has("width") ? json.get("width").getAsDouble() : 1.0,
                json.has("height") ? json.get("height").getAsDouble() : 1.0,
                json.has("image") ? json.get("image").getAsString() : "");
        if (json.has("rotation")) img.rotation = json.get("rotation").getAsDouble();
        if (json.has("color")) img.color = json.get("color").getAsString();
        if (json.has("alpha")) img.alpha = json.get("alpha").getAsInt();
        if (json.has("order")) img.order = json.get("order").getAsInt();
        if (json.has("hover")) {
            // Each hover element must be a JSON primitive readable as a string. Lines keep their
            // file order.
            for (JsonElement e : json.getAsJsonArray("hover")) img.hoverText.add(e.getAsString());
        }
        if (json.has("click")) img.clickUrl = json.get("click").getAsString();
        if (json.has("editors_only")) img.editorsOnly = json.get("editors_only").getAsBoolean();
        if (json.has("align_to_corner")) img.alignToCorner = json.get("align_to_corner").getAsBoolean();
        if (json.has("dependency")) img.dependencyQuestId = json.get("dependency").getAsString();
        return img;
    }
}
