package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "image_list": a row of 16 px images, one per element of the items list binding; maxWidth (px) wraps. */
public class ImageListNode extends PanelNode {
    private String items;
    private String maxWidth;

    protected ImageListNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        items = str(o, "items");
        maxWidth = str(o, "maxWidth");
    }

    public String getItems() { return items; }
    public String getMaxWidth() { return maxWidth; }
}
