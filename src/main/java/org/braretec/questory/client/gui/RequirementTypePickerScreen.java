/*
 * Shows a centred 300x400 panel listing requirement type ids and passes the chosen id to onSelect.
 * The constructor merges the built-in ids with those the registry reports, gives each one a label,
 * and fills filteredTypes; the search box callback refilters the list by id, label or keyword.
 * Drawing, clicking, scrolling and dragging each recompute the same panel geometry from the screen
 * size, so a change to one must be copied to the others. The shared scroll and draggingScrollbar
 * fields link the press, drag and release handlers. Cancel returns to parent without calling
 * onSelect.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.api.RequirementRegistry;

public class RequirementTypePickerScreen extends Screen {
    private final Screen parent;
    private final Consumer<String> onSelect;
    /**
     * Holds built-in ids first and then registered ids in registry order, with duplicates removed;
     * typeLabels lines up with it index by index.
     */
    private final String[] types;
    private final String[] typeLabels;
    
    /**
     * Paired with BUILTIN_LABELS by position: both arrays must keep the same length and order, or
     * the label map built in the constructor goes out of bounds or pairs the wrong labels.
     */
    private static final String[] BUILTIN_TYPES = new String[]{
        "item", "kill", "checkmark", "location", "xp", "advancement", "biome", "dimension", "crafting", "fluid", "energy", "currency", "statistic", "custom", "command", "time", "weather", "structure", "stage", "region", "observation", "item_tag", "generic_trigger", "equip_item"
    };
    private static final String[] BUILTIN_LABELS = new String[]{
        "Item Collection", "Kill Entity", "Checkmark", "Location", "Experience", "Advancement", "Biome Visit", "Dimension", "Crafting", "Fluid Collection", "Energy", "Currency", "Statistic", "Custom", "Command Trigger", "Time of Day", "Weather", "Structure", "GameStage", "Region", "Observation", "Item Tag", "Generic Trigger", "Equipment Check"
    };

    // Search-related fields
    private EditBox searchBox;
    /**
     * Each value is one space-separated string matched by substring, so a query can cross word
     * boundaries (for example "armor equ" matches equip_item). Registered types with no entry fall
     * back to "" and match only by id or label.
     */
    private static final Map<String, String> KEYWORDS = new HashMap<>();
    static {
        // Map each type to keywords for search
        KEYWORDS.put("item", "collect gather obtain give have");
        KEYWORDS.put("kill", "slay mob entity hunt pve");
        KEYWORDS.put("checkmark", "click button manual free");
        KEYWORDS.put("location", "visit go travel explore position");
        KEYWORDS.put("xp", "experience level levels grind");
        KEYWORDS.put("advancement", "achievement progress toast");
        KEYWORDS.put("biome", "visit explore nature environment");
        KEYWORDS.put("dimension", "world nether end travel portal");
        KEYWORDS.put("crafting", "make create recipe workbench table");
        KEYWORDS.put("fluid", "liquid bucket tank collect");
        KEYWORDS.put("energy", "power fe rf forge tesla flux");
        KEYWORDS.put("currency", "money coins cash economy buy sell");
        KEYWORDS.put("statistic", "track count number stat");
        KEYWORDS.put("custom", "other special modded");
        KEYWORDS.put("command", "run execute trigger chat");
        KEYWORDS.put("time", "day night sleep clock");
        KEYWORDS.put("weather", "rain thunder storm clear sun");
        KEYWORDS.put("structure", "village temple fortress bastion find");
        KEYWORDS.put("stage", "gamestage progression unlock lock");
        KEYWORDS.put("region", "area zone territory wg worldguard");
        KEYWORDS.put("observation", "look see stare watch");
        KEYWORDS.put("item_tag", "dictionary ore oredict group category");
        KEYWORDS.put("generic_trigger", "event hook api complex advanced");
        KEYWORDS.put("equip_item", "wear armor equipped slot hand head chest legs feet boots helmet chestplate leggings set");
    }

    public RequirementTypePickerScreen(Screen parent, Consumer<String> onSelect) {
        super(Component.m_237113_("Select Requirement Type"));
        this.parent = parent;
        this.onSelect = onSelect;
        
        // Merge built-in and registered types
        Set<String> allTypes = new LinkedHashSet<>();
        for (String t : BUILTIN_TYPES) allTypes.add(t);
        // A registry failure is swallowed so the screen still opens with the built-ins. Because
        // the set ignores duplicates, a registered id equal to a built-in keeps the built-in's
        // position.
        try {
            allTypes.addAll(RequirementRegistry.getRegisteredTypes());
        } catch (Exception ignored) {}
        
        this.types = allTypes.toArray(new String[0]);
        this.typeLabels = new String[types.length];
        
        // Build label lookup for built-ins
        Map<String, String> labelMap = new HashMap<>();
        for (int i = 0; i < BUILTIN_TYPES.length; i++) labelMap.put(BUILTIN_TYPES[i], BUILTIN_LABELS[i]);
        
        for (int i = 0; i < types.length; i++) {
            String t = types[i];
            // A built-in id gets its fixed label; any other id gets a generated one, such as
            // "mymod:boss_kill" giving "Boss Kill (Mymod)".
            typeLabels[i] = labelMap.getOrDefault(t, generateLabel(t));
        }
        // searchBox is still null here, so the query counts as empty and every type is listed.
        updateFilter();
    }
    
    // For scrolling
    private int scroll = 0;
    /**
     * Holds ids rather than indexes and is rebuilt in place by updateFilter; the draw and click
     * code index into it after scroll is applied.
     */
    private List<String> filteredTypes = new ArrayList<>();
    private boolean draggingScrollbar = false; // drag state for list scrollbar

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The search box at y+32 sits between the title at y+12 and the list, which starts at
        // y+56.
        int w = 300, h = 400;
        int x = this.f_96543_/2 - w/2, y = this.f_96544_/2 - h/2;
        // Search box
        this.searchBox = new EditBox(this.f_96547_, x + 12, y + 32, w - 24, 16, Component.m_237113_("Search"));
        searchBox.m_94199_(50);
        searchBox.m_94182_(true);
        searchBox.m_94194_(true);
        searchBox.m_94202_(0xFFFFFF);
        // Each edit resets scroll to the top, so an old offset never points past the end of a
        // shorter filtered list.
        searchBox.m_94151_(s -> { scroll = 0; updateFilter(); });
        this.m_142416_(searchBox);
    }
    private void updateFilter() {
        // The query is trimmed and lowercased, and each candidate's id, label and keywords are
        // lowercased too, so matching is a case-insensitive substring test.
        String query = searchBox != null ? searchBox.m_94155_().toLowerCase().trim() : "";
        filteredTypes.clear();
        if (query.isEmpty()) {
            for (String t : types) filteredTypes.add(t);
        } else {
            for (int i = 0; i < types.length; i++) {
                String t = types[i];
                String label = typeLabels[i].toLowerCase();
                String keywords = KEYWORDS.getOrDefault(t, "").toLowerCase();
                if (t.toLowerCase().contains(query) || label.contains(query) || keywords.contains(query)) {
                    filteredTypes.add(t);
                }
            }
        }
    }

    /**
     * Only the first two colon-separated parts are used: "a:b:c" labels from "b" with namespace
     * "a". Each word gets an uppercased first letter and a lowercased rest, so "XP_gain" becomes
     * "Xp Gain"; the namespace keeps its own casing apart from its first letter.
     */
    private static String generateLabel(String typeId) {
        if (typeId == null || typeId.isEmpty()) return "Unknown";
        // Split into namespace and name
        String[] parts = typeId.split(":");
        String name = parts.length > 1 ? parts[1] : parts[0];
        String namespace = parts.length > 1 ? parts[0] : null;
        // Replace underscores with spaces, capitalize each word
        String[] words = name.split("_");
        StringBuilder label = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            label.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                label.append(word.substring(1).toLowerCase(Locale.ROOT));
            }
            label.append(" ");
        }
        // If namespace is not questory or minecraft, append it
        if (namespace != null && !namespace.equals("questory") && !namespace.equals("minecraft")) {
            label.append("(");
            label.append(Character.toUpperCase(namespace.charAt(0)));
            if (namespace.length() > 1) label.append(namespace.substring(1));
            label.append(")");
        } else if (label.length() > 0 && label.charAt(label.length()-1) == ' ') {
            label.setLength(label.length()-1);
        }
        return label.toString();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int w = 300, h = 400;
        int x = this.f_96543_/2 - w/2, y = this.f_96544_/2 - h/2;
        g.m_280509_(x, y, x + w, y + h, 0xE0101410);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_/2, y + 12, 0xFFFFFFFF);

        // Render list area
        int listY = y + 56;
        // The list is 312px tall with 20px rows, so 15 rows fit and 12px is left unused above the
        // Cancel button at y+372.
        int listH = h - 88;
        int lineHeight = 20;
        g.m_280588_(x, listY, x + w, listY + listH);
        int total = filteredTypes.size();
        int maxVisible = listH / lineHeight;
        // Clamping happens here rather than in the wheel handler, which only stops at 0. With 24
        // types the largest offset is 9, so scroll values above 9 drop back to 9 on the next
        // frame.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - maxVisible)));
        for (int i = 0; i < Math.min(maxVisible, total - scroll); i++) {
            int idx = scroll + i;
            if (idx >= total) break;
            String typeId = filteredTypes.get(idx);
            // Find label
            int realIdx = -1;
            // Labels are found by a linear search through types on each row; the fallback to the
            // raw id applies only if an id in filteredTypes is missing from types.
            for (int j = 0; j < types.length; j++) if (types[j].equals(typeId)) { realIdx = j; break; }
            String label = realIdx >= 0 ? typeLabels[realIdx] : typeId;
            int itemY = listY + i * lineHeight;
            boolean hovered = (mouseX >= x + 8 && mouseX <= x + w - 8 && mouseY >= itemY && mouseY < itemY + lineHeight);
            if (hovered) g.m_280509_(x + 8, itemY, x + w - 8, itemY + lineHeight, 0xFF3A5A7A);
            g.m_280488_(this.f_96547_, label, x + 12, itemY + 6, 0xFFFFFFFF);
        }
        g.m_280618_();

        // Scrollbar
        if (total > maxVisible) {
            int barW = 6;
            int bx = x + w - 8 - barW;
            int by = listY;
            int bh = listH;
            g.m_280509_(bx, by, bx + barW, by + bh, 0x40222222);
            // The thumb size is in proportion to the visible share, with a 12px minimum. With 24
            // types, thumbH = 312*15/24 = 195 and travel is 117, so scroll 9 puts the thumb at
            // listY+117.
            int thumbH = Math.max(12, (int)((float)bh * maxVisible / total));
            int maxScroll = total - maxVisible;
            int thumbMaxTravel = bh - thumbH;
            int ty = by + (maxScroll == 0 ? 0 : (int)((float)scroll / maxScroll * thumbMaxTravel));
            g.m_280509_(bx + 1, ty, bx + barW - 1, ty + thumbH, draggingScrollbar ? 0xFF6AA6D1 : 0xFF888888);
        }

        // Cancel button
        int cancelW = 80;
        int cancelX = this.f_96543_/2 - cancelW/2;
        int cancelY = y + h - 28;
        g.m_280509_(cancelX, cancelY, cancelX + cancelW, cancelY + 20, 0xFF444444);
        g.m_280137_(this.f_96547_, "Cancel", this.f_96543_/2, cancelY + 6, 0xFFFFFFFF);

        // The base class draws last, so the search box appears on top of the panel fill.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int w = 300, h = 400;
        int x = this.f_96543_/2 - w/2, y = this.f_96544_/2 - h/2;
        int listY = y + 56;
        int listH = h - 88;
        int lineHeight = 20;
        int maxVisible = listH / lineHeight;
        
        // Check for item selection (the scrollbar strip is left to the drag handling below)
        if (mouseX >= x + 8 && mouseX <= x + w - 8 && mouseY >= listY && mouseY < listY + listH
                && !(filteredTypes.size() > maxVisible && mouseX >= x + w - 8 - 6)) {
            // Row index is the scroll offset plus the pixel offset divided by the row height: a
            // press 45px into the list with scroll 3 picks row 2 on screen, which is filteredTypes
            // index 5.
            int idx = scroll + ((int)mouseY - listY) / lineHeight;
            if (idx >= 0 && idx < filteredTypes.size()) {
                onSelect.accept(filteredTypes.get(idx));
                return true;
            }
        }
        
        // Scrollbar drag start
        int barW = 6;
        int bx = x + w - 8 - barW;
        if (mouseX >= bx && mouseX <= bx + barW && mouseY >= listY && mouseY < listY + listH) {
            int total = filteredTypes.size();
            if (total > maxVisible) {
                int thumbH = Math.max(12, (int)((float)listH * maxVisible / total));
                int thumbMaxTravel = listH - thumbH;
                // The thumb is centred on the cursor, so the press jumps straight there. With
                // thumbH 195, travel 117 and the cursor 156px down, rel = (156-97.5)/117 = 0.5,
                // and scroll becomes round(4.5) = 5 of the maximum 9.
                double rel = (mouseY - listY - thumbH/2.0) / Math.max(1, thumbMaxTravel);
                rel = Math.max(0, Math.min(1, rel));
                int maxScroll = total - maxVisible;
                scroll = (int) Math.round(rel * maxScroll);
                draggingScrollbar = true;
                return true;
            }
        }
        
        // Cancel button
        int cancelW = 80;
        int cancelX = this.f_96543_/2 - cancelW/2;
        int cancelY = y + h - 28;
        if (mouseX >= cancelX && mouseX <= cancelX + cancelW && mouseY >= cancelY && mouseY < cancelY + 20) {
            // Switches back to the parent screen without reporting a selection.
            this.f_96541_.m_91152_(parent);
            return true;
        }
        
        // Unhandled presses go to the base class so the search box can still take focus.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int w = 300;
        int x = this.f_96543_/2 - w/2, y = this.f_96544_/2 - 200;
        if (mouseX >= x && mouseX <= x + w) {
            // Each wheel event moves exactly one row whatever the size of delta; only the lower
            // bound is enforced here, and drawing applies the upper one. Only the horizontal
            // position is checked.
            scroll = (int) Math.max(0, scroll - Math.signum(delta));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The drag is handled here only after a press on the scrollbar has set draggingScrollbar;
        // other drags keep the default behaviour.
        if (!draggingScrollbar) return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        int w = 300, h = 400;
        int x = this.f_96543_/2 - w/2, y = this.f_96544_/2 - h/2;
        int listY = y + 56;
        int listH = h - 88;
        int lineHeight = 20;
        int maxVisible = Math.max(1, listH / lineHeight);
        int total = filteredTypes.size();
        
        if (total > maxVisible) {
            int thumbH = Math.max(12, (int)((float)listH * maxVisible / total));
            int thumbMaxTravel = listH - thumbH;
            // Uses the same centred-thumb mapping as the press handler, so the list follows the
            // cursor smoothly from where the drag began.
            double rel = (mouseY - listY - thumbH/2.0) / Math.max(1, thumbMaxTravel);
            rel = Math.max(0, Math.min(1, rel));
            int maxScroll = total - maxVisible;
            scroll = (int) Math.round(rel * maxScroll);
            return true;
        }
        
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Ending a drag also resets the thumb colour used when drawing, and the release is
        // consumed so it is not passed on.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() { return false; }
}
