package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "slider": min, max, value (expressions), trackHeight, trackColor, thumbColor. */
public class SliderNode extends PanelNode {
    private String min;
    private String max;
    private String value;
    private Integer trackHeight;
    private String trackColor;
    private String thumbColor;

    protected SliderNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        min = str(o, "min");
        max = str(o, "max");
        value = str(o, "value");
        trackHeight = integer(o, "trackHeight");
        trackColor = str(o, "trackColor");
        thumbColor = str(o, "thumbColor");
    }

    public String getMin() { return min; }
    public String getMax() { return max; }
    public String getValue() { return value; }
    public Integer getTrackHeight() { return trackHeight; }
    public String getTrackColor() { return trackColor; }
    public String getThumbColor() { return thumbColor; }
}
