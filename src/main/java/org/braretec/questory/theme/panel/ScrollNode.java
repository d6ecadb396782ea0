package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "scroll": one child ("child", or the first of "children") clipped and scrolled. */
public class ScrollNode extends PanelNode {
    private PanelNode child;

    protected ScrollNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        child = child(o, "child", "content");
        if (child == null && !children(o).isEmpty()) child = children(o).get(0);
    }

    public PanelNode getChild() { return child; }
}
