package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "progress": value and max (expressions), barHeight, color, backgroundColor, direction (horizontal|vertical). */
public class ProgressBarNode extends PanelNode {
    private String value;
    private String max;
    private Integer barHeight;
    private String color;
    private String backgroundColor;
    private String direction;

    protected ProgressBarNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        value = str(o, "value");
        max = str(o, "max");
        barHeight = integer(o, "barHeight");
        color = str(o, "color");
        backgroundColor = str(o, "backgroundColor");
        direction = str(o, "direction");
    }

    public String getValue() { return value; }
    public String getMax() { return max; }
    public Integer getBarHeight() { return barHeight; }
    public String getColor() { return color; }
    public String getBackgroundColor() { return backgroundColor; }
    public String getDirection() { return direction; }
}
