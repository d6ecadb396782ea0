package org.braretec.questory.theme.panel;

import com.google.gson.JsonObject;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * "tabs": tabs [{id, label, icon, style, content}], selectedTab (index or id), tabSpacing,
 * tabBackground, activeTabBackground, tabColor, activeTabColor.
 */
public class TabContainerNode extends PanelNode {
    private List<Tab> tabs = new ArrayList<>();
    private Integer tabSpacing;
    private String selectedTab;
    private String tabBackground;
    private String activeTabBackground;
    private String tabColor;
    private String activeTabColor;

    protected TabContainerNode() { }

    public static class Tab {
        public String id;
        public String label;
        public String icon;
        public String style;
        public PanelNode content;

        protected Tab() { }
    }

    @Override
    protected void read(JsonObject o) {
        super.read(o);
        tabs = new ArrayList<>();
        JsonElement arr = o.get("tabs");
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject t = e.getAsJsonObject();
                Tab tab = new Tab();
                tab.id = str(t, "id");
                tab.label = str(t, "label");
                tab.icon = str(t, "icon");
                tab.style = str(t, "style");
                tab.content = child(t, "content");
                tabs.add(tab);
            }
        }
        tabSpacing = integer(o, "tabSpacing");
        selectedTab = str(o, "selectedTab");
        tabBackground = str(o, "tabBackground");
        activeTabBackground = str(o, "activeTabBackground");
        tabColor = str(o, "tabColor");
        activeTabColor = str(o, "activeTabColor");
    }

    public List<Tab> getTabs() { return tabs; }
    public Integer getTabSpacing() { return tabSpacing; }
    public String getSelectedTab() { return selectedTab; }
    public String getTabBackground() { return tabBackground; }
    public String getActiveTabBackground() { return activeTabBackground; }
    public String getTabColor() { return tabColor; }
    public String getActiveTabColor() { return activeTabColor; }
}
