package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** "grid": children in rows of columns cells; gap between cells. */
public class GridNode extends PanelNode {
    private Integer columns;
    private Integer gap;
    private List<PanelNode> children = new ArrayList<>();

    protected GridNode() { }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        columns = integer(o, "columns");
        if (columns != null && columns < 1) columns = null;
        gap = integer(o, "gap");
        children = children(o);
    }

    public Integer getColumns() { return columns; }
    public Integer getGap() { return gap; }
    public List<PanelNode> getChildren() { return children; }
}
