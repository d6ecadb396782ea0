package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** "stack": children drawn over each other at one origin. */
public class StackNode extends PanelNode {
    private List<PanelNode> children = new ArrayList<>();

    protected StackNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        children = children(o);
    }

    public List<PanelNode> getChildren() { return children; }
}
