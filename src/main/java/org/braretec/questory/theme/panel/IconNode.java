package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "icon": value (quest icon text, ${binding} or ${theme.key}), size. */
public class IconNode extends PanelNode {
    private String value;
    private Integer size;

    protected IconNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        value = str(o, "value");
        if (value == null) value = str(o, "icon");
        size = integer(o, "size");
    }

    public String getValue() { return value; }
    public Integer getSize() { return size; }
}
