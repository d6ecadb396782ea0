/*
 * Builds a tree of sidebar sections, where each node holds display fields, an order value, a list
 * of group names and a list of child nodes. toJson and fromJson walk the tree recursively. id and
 * title are fixed at construction. The two lists are final and handed out directly by their
 * getters, so callers add or remove entries in place; no sorting happens in this class.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the chapter sidebar: it lists quest group names (groups) and nested sections
 * (children), sorted by order.
 */
public class GroupNode {
    private final String id;
    private final String title;
    private String icon;
    private String color;
    private int order;
    private final List<String> groups = new ArrayList<>();
    private final List<GroupNode> children = new ArrayList<>();

    public GroupNode(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    /**
     * Returns the live list, not a copy, so changes through it change the node and its serialized
     * form.
     */
    public List<String> getGroups() { return groups; }
    public List<GroupNode> getChildren() { return children; }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", title);
        // Null icon and color are left out of the JSON, and fromJson sets them only when the key
        // exists, so null round-trips.
        if (icon != null) json.addProperty("icon", icon);
        if (color != null) json.addProperty("color", color);
        // order is always written, as 0 if never set, and fromJson keeps 0 when the key is absent.
        json.addProperty("order", order);
        JsonArray g = new JsonArray();
        for (String s : groups) g.add(s);
        json.add("groups", g);
        JsonArray c = new JsonArray();
        for (GroupNode child : children) c.add(child.toJson());
        json.add("children", c);
        return json;
    }

    /**
     * Missing id or title fall back to each other, then to "".
     */
    public static GroupNode fromJson(JsonObject json) {
        String id = json.has("id") ? json.get("id").getAsString() : null;
        String title = json.has("title") ? json.get("title").getAsString() : null;
        // E.g. {"title":"Mining"} gives id and title "Mining", {"id":"mine"} gives "mine" for
        // both, and an object with neither key gives "" for both.
        GroupNode n = new GroupNode(id != null ? id : (title != null ? title : ""), title != null ? title : (id != null ? id : ""));
        if (json.has("icon")) n.icon = json.get("icon").getAsString();
        if (json.has("color")) n.color = json.get("color").getAsString();
        if (json.has("order")) n.order = json.get("order").getAsInt();
        if (json.has("groups")) {
            for (JsonElement e : json.getAsJsonArray("groups")) n.groups.add(e.getAsString());
        }
        if (json.has("children")) {
            // Recurses into each child; an element that is not an object makes getAsJsonObject
            // throw.
            for (JsonElement e : json.getAsJsonArray("children")) n.children.add(fromJson(e.getAsJsonObject()));
        }
        return n;
    }
}
