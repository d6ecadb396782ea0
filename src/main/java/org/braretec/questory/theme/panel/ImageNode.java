package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "image": src (icon text or binding), optional maxWidth; width/height give its size. */
public class ImageNode extends PanelNode {
    private String src;
    private String maxWidth;

    protected ImageNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        src = str(o, "src");
        maxWidth = str(o, "maxWidth");
    }

    public String getSrc() { return src; }
    public String getMaxWidth() { return maxWidth; }
}
