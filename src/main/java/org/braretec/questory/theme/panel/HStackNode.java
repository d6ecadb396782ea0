package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** "hstack": children left to right; spacing, justify (start|center|end|space_between), align (start|center|end). */
public class HStackNode extends PanelNode {
    private Integer spacing;
    private String justify;
    private String align;
    private List<PanelNode> children = new ArrayList<>();

    protected HStackNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        spacing = integer(o, "spacing");
        justify = str(o, "justify");
        align = str(o, "align");
        children = children(o);
    }

    public Integer getSpacing() { return spacing; }
    public String getJustify() { return justify; }
    public String getAlign() { return align; }
    public List<PanelNode> getChildren() { return children; }
}
