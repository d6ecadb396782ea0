package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "spacer": size px of empty height. */
public class SpacerNode extends PanelNode {
    private Integer size;

    protected SpacerNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        size = integer(o, "size");
    }

    public Integer getSize() { return size; }
}
