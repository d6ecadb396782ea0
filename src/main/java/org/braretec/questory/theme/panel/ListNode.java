package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

/** "list": draws itemTemplate once per element of the items list binding, with the element bound as "item". */
public class ListNode extends PanelNode {
    private String items;
    private PanelNode itemTemplate;

    protected ListNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        items = str(o, "items");
        itemTemplate = child(o, "itemTemplate", "template", "item");
    }

    public String getItems() { return items; }
    public PanelNode getItemTemplate() { return itemTemplate; }
}
