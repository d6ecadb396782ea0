package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** A named panel layout: the root node, read from the JSON object itself or its "root" member. */
public class PanelTemplate {
    private final String name;
    private final PanelNode root;

    public PanelTemplate(String name, PanelNode root) {
        this.name = name;
        this.root = root;
    }

    public static PanelTemplate fromJson(String name, JsonObject o) {
        return new PanelTemplate(name, PanelNode.fromJson(o.has("root") ? o.get("root") : o));
    }

    public String getName() { return name; }
    public PanelNode getRoot() { return root; }
}
