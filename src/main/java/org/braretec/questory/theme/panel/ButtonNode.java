package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "button": text, enabled (expression), onClick (event name, may hold bindings). */
public class ButtonNode extends PanelNode {
    private String text;
    private String enabled;
    private String onClick;

    protected ButtonNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        text = str(o, "text");
        enabled = str(o, "enabled");
        onClick = str(o, "onClick");
    }

    public String getText() { return text; }
    public String getEnabled() { return enabled; }
    public String getOnClick() { return onClick; }
}
