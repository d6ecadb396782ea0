/*
 * Holds one chapter's settings and map decorations and converts them to and from JSON. toJson
 * writes every field, leaving out only a null icon, and nests each image and link through their
 * own toJson. fromJson reads only the keys that are present, so absent ones keep the defaults from
 * the field declarations. The image and link lists are live, so whatever callers add through the
 * getters or the add methods is what toJson writes.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Chapter metadata. The title is the quest group name the chapter belongs to (the manager keys
 * chapters by title); images and quest links decorate its map.
 */
public class ChapterData {
    private final String id;
    private String title;
    private String icon;
    private boolean alwaysInvisible;
    /**
     * Empty rather than null, so toJson always writes a string. setDefaultQuestShape keeps this
     * true by turning null into "".
     */
    private String defaultQuestShape = "";
    private double defaultQuestSize = 1.0;
    private boolean defaultHideDependencyLines;
    private int defaultMinWidth;
    /**
     * Final lists that are never replaced, so references from getImages and getQuestLinks stay
     * valid and see later additions.
     */
    private final List<ChapterImage> images = new ArrayList<>();
    private final List<QuestLink> questLinks = new ArrayList<>();

    public ChapterData(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public boolean isAlwaysInvisible() { return alwaysInvisible; }
    public void setAlwaysInvisible(boolean v) { this.alwaysInvisible = v; }
    public String getDefaultQuestShape() { return defaultQuestShape; }
    public void setDefaultQuestShape(String shape) { this.defaultQuestShape = shape == null ? "" : shape; }
    public double getDefaultQuestSize() { return defaultQuestSize; }
    public void setDefaultQuestSize(double size) { this.defaultQuestSize = size; }
    public boolean isDefaultHideDependencyLines() { return defaultHideDependencyLines; }
    public void setDefaultHideDependencyLines(boolean v) { this.defaultHideDependencyLines = v; }
    public int getDefaultMinWidth() { return defaultMinWidth; }
    public void setDefaultMinWidth(int v) { this.defaultMinWidth = v; }
    public List<ChapterImage> getImages() { return images; }
    public void addImage(ChapterImage image) { images.add(image); }
    public List<QuestLink> getQuestLinks() { return questLinks; }
    public void addQuestLink(QuestLink link) { questLinks.add(link); }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", title);
        // An absent icon is omitted rather than written as null, and fromJson then leaves it null
        // again on reading.
        if (icon != null) json.addProperty("icon", icon);
        json.addProperty("always_invisible", alwaysInvisible);
        json.addProperty("default_quest_shape", defaultQuestShape);
        json.addProperty("default_quest_size", defaultQuestSize);
        json.addProperty("default_hide_dependency_lines", defaultHideDependencyLines);
        json.addProperty("default_min_width", defaultMinWidth);
        JsonArray imgs = new JsonArray();
        for (ChapterImage img : images) imgs.add(img.toJson());
        json.add("images", imgs);
        JsonArray links = new JsonArray();
        for (QuestLink link : questLinks) links.add(link.toJson());
        json.add("quest_links", links);
        return json;
    }

    /**
     * "id" is required; a missing title falls back to the id.
     */
    public static ChapterData fromJson(JsonObject json) {
        String id = json.get("id").getAsString();
        // A missing "id" makes get return null and getAsString throw NullPointerException. For
        // {"id":"intro"}, the title becomes "intro".
        ChapterData c = new ChapterData(id, json.has("title") ? json.get("title").getAsString() : id);
        if (json.has("icon")) c.icon = json.get("icon").getAsString();
        if (json.has("always_invisible")) c.alwaysInvisible = json.get("always_invisible").getAsBoolean();
        if (json.has("default_quest_shape")) c.defaultQuestShape = json.get("default_quest_shape").getAsString();
        if (json.has("default_quest_size")) c.defaultQuestSize = json.get("default_quest_size").getAsDouble();
        if (json.has("default_hide_dependency_lines")) c.defaultHideDependencyLines = json.get("default_hide_dependency_lines").getAsBoolean();
        if (json.has("default_min_width")) c.defaultMinWidth = json.get("default_min_width").getAsInt();
        // Entries are appended to the lists the constructor created, keeping file order. Each
        // element must be a JSON object, or getAsJsonObject throws.
        if (json.has("images")) {
            for (JsonElement e : json.getAsJsonArray("images")) c.images.add(ChapterImage.fromJson(e.getAsJsonObject()));
        }
        if (json.has("quest_links")) {
            for (JsonElement e : json.getAsJsonArray("quest_links")) c.questLinks.add(QuestLink.fromJson(e.getAsJsonObject()));
        }
        return c;
    }
}
