package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "richtext": wrapped text with formatting codes; text, color. */
public class RichTextNode extends PanelNode {
    private String text;
    private String color;

    protected RichTextNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        text = str(o, "text");
        color = str(o, "color");
    }

    public String getText() { return text; }
    public String getColor() { return color; }
}
