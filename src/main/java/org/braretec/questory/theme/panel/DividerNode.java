package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "divider": a line; orientation (horizontal|vertical), thickness, color. */
public class DividerNode extends PanelNode {
    private String orientation;
    private Integer thickness;
    private String color;

    protected DividerNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        orientation = str(o, "orientation");
        thickness = integer(o, "thickness");
        color = str(o, "color");
    }

    public String getOrientation() { return orientation; }
    public Integer getThickness() { return thickness; }
    public String getColor() { return color; }
}
