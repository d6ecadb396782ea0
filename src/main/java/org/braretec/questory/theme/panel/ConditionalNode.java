package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "conditional": draws child ("child" or "then") when the "when" expression is true. */
public class ConditionalNode extends PanelNode {
    private String when;
    private PanelNode child;

    protected ConditionalNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        when = str(o, "when");
        child = child(o, "child", "then");
    }

    public String getWhen() { return when; }
    public PanelNode getChild() { return child; }
}
