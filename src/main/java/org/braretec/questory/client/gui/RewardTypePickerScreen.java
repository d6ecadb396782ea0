/*
 * Shows a searchable, scrollable list of reward type IDs and passes the clicked ID to onSelect.
 * The list combines the built-in types with any IDs from RewardRegistry. The constructor builds
 * the full ID list and one display label per ID, and updateFilter narrows the IDs to those whose
 * ID, label or keywords contain the search text. The list rows, the scrollbar and the Cancel
 * button are drawn by hand, so render, click and drag all recompute the same panel layout and must
 * stay in step. The scroll, filteredTypes and draggingScrollbar fields carry state between these
 * handlers.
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

import org.braretec.questory.api.RewardRegistry;

public class RewardTypePickerScreen extends Screen {
    private final Screen parent;
    private final Consumer<String> onSelect;
    private final String[] types;
    private final String[] typeLabels;
    
    // Friendly names for built-in reward types
    private static final String[] BUILTIN_TYPES = {
        "item", "xp", "command", "script", "loot", "choice", "random",
        "currency", "advancement", "stage", "title", "toast", "xp_levels"
    };
    
    /**
     * Paired with BUILTIN_TYPES by index, and both arrays hold 13 entries. The label map built in
     * the constructor relies on that pairing, so the two arrays must be edited together.
     */
    private static final String[] BUILTIN_LABELS = {
        "Item Reward", "Experience", "Command Execution", "KubeJS Script", "Loot Table",
        "Choice Reward", "Random Reward", "Currency", "Advancement", "GameStage",
        "Title Message", "Toast Notification", "XP Levels"
    };

    // Extra search keywords per type
    private static final Map<String, String> KEYWORDS = new HashMap<>();
    static {
        // Keywords are matched as one substring of the whole string, not word by word. For
        // example, the query "coins" finds "currency".
        KEYWORDS.put("item", "give grant reward loot");
        KEYWORDS.put("xp", "experience level levels");
        KEYWORDS.put("command", "run execute console");
        KEYWORDS.put("script", "kubejs js code javascript");
        KEYWORDS.put("loot", "table chest drop");
        KEYWORDS.put("choice", "select pick option");
        KEYWORDS.put("random", "chance luck rng");
        KEYWORDS.put("currency", "money coins cash economy");
        KEYWORDS.put("advancement", "unlock grant achievement");
        KEYWORDS.put("stage", "gamestage unlock");
        KEYWORDS.put("title", "message screen display");
        KEYWORDS.put("toast", "notification popup");
        KEYWORDS.put("xp_levels", "levels experience");
    }

    private EditBox searchBox;
    /**
     * Holds type IDs, not labels. Rows look up their label again at draw time.
     */
    private List<String> filteredTypes = new ArrayList<>();
    /**
     * Index of the first visible row. Only m_88315_ applies the upper clamp.
     */
    private int scroll = 0;
    private boolean draggingScrollbar = false;

    public RewardTypePickerScreen(Screen parent, Consumer<String> onSelect) {
        super(Component.m_237113_("Select Reward Type"));
        this.parent = parent;
        this.onSelect = onSelect;
        
        // Build complete list of available reward types
        Set<String> allTypes = new LinkedHashSet<>();
        
        // First add built-in types
        for (String type : BUILTIN_TYPES) {
            allTypes.add(type);
        }
        
        // Then add all registered types from RewardRegistry
        try {
            // A registry failure is ignored, leaving only the built-ins. The LinkedHashSet drops
            // IDs already present, so a built-in keeps its place and its friendly label.
            allTypes.addAll(RewardRegistry.getRegisteredTypes());
        } catch (Exception ignored) {}
        
        // Convert to arrays for display
        types = allTypes.toArray(new String[0]);
        typeLabels = new String[types.length];
        
        // Create labels by mapping built-ins or generating from type ID
        Map<String, String> labelMap = new HashMap<>();
        for (int i = 0; i < BUILTIN_TYPES.length; i++) {
            labelMap.put(BUILTIN_TYPES[i], BUILTIN_LABELS[i]);
        }
        
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            // Built-ins use their fixed label. Any other registered ID gets a label generated from
            // the ID itself.
            typeLabels[i] = labelMap.getOrDefault(type, generateLabel(type));
        }

        // searchBox does not exist yet at this point, so the query is empty and every type is
        // listed.
        updateFilter();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int panelW = 300;
        int panelH = 350;
        int panelX = f_96543_ /2 - panelW /2;
        int panelY = f_96544_ /2 - panelH /2;

        searchBox = new EditBox(f_96547_, panelX +12, panelY +32, panelW -24, 16, Component.m_237113_("Search"));
        // Limits the search text to 50 characters.
        searchBox.m_94199_(50);
        searchBox.m_94182_(true);
        searchBox.m_94194_(true);
        searchBox.m_94202_(0xFFFFFF);
        // Each change of text returns to the top of the list, so an old offset cannot hide a short
        // result list.
        searchBox.m_94151_(s -> { scroll = 0; updateFilter(); });
        m_142416_(searchBox);
    }

    private void updateFilter() {
        String query = searchBox != null ? searchBox.m_94155_().toLowerCase().trim() : "";
        filteredTypes.clear();
        
        if (query.isEmpty()) {
            for (String type : types) filteredTypes.add(type);
        } else {
            for (int i = 0; i < types.length; i++) {
                String type = types[i];
                String label = typeLabels[i].toLowerCase();
                String keywords = KEYWORDS.getOrDefault(type, "").toLowerCase();
                // The match is case-insensitive. For example, "money" matches "currency" through
                // its keywords, and "level" matches xp and xp_levels.
                if (type.toLowerCase().contains(query) || label.contains(query) || keywords.contains(query)) {
                    filteredTypes.add(type);
                }
            }
        }
    }

    /**
     * Builds a label from an ID. "mymod:fancy_gold_bag" becomes "Fancy Gold Bag (Mymod)", while
     * "questory:big_reward" and "big_reward" both become "Big Reward". Only the first two
     * colon-separated parts are used. The rest of each word is lowercased, but the rest of the
     * namespace is kept as written.
     */
    private static String generateLabel(String typeId) {
        if (typeId == null || typeId.isEmpty()) return "Unknown";
        
        // Parse "namespace:id" format
        String[] parts = typeId.split(":");
        String name = parts.length > 1 ? parts[1] : parts[0];
        String namespace = parts.length > 1 ? parts[0] : null;
        
        // Split by underscores and capitalize words
        String[] words = name.split("_");
        StringBuilder label = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                label.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    label.append(word.substring(1).toLowerCase(Locale.ROOT));
                }
                label.append(" ");
            }
        }
        
        // Add namespace indicator for non-questory/non-minecraft namespaces
        if (namespace != null && !namespace.equals("questory") && !namespace.equals("minecraft")) {
            label.append("(");
            label.append(Character.toUpperCase(namespace.charAt(0)));
            if (namespace.length() > 1) {
                label.append(namespace.substring(1));
            }
            label.append(")");
        } else if (label.length() > 0 && label.charAt(label.length()-1) == ' ') {
            // Remove trailing space if no namespace
            label.setLength(label.length()-1);
        }
        
        return label.toString();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int panelW = 300;
        int panelH = 350;
        int panelX = f_96543_ /2 - panelW /2;
        int panelY = f_96544_ /2 - panelH /2;
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xE0101010);
        g.m_280653_(f_96547_, f_96539_, f_96543_ /2, panelY +12, 0xFFFFFFFF);

        // With the 350-pixel panel, the list is 262 pixels tall and holds 13 rows of 20 pixels.
        int listY = panelY + 56;
        int listH = panelH - 88;
        int lineH = 20;
        g.m_280588_(panelX, listY, panelX + panelW, listY + listH);
        int total = filteredTypes.size();
        int maxVisible = listH / lineH;
        // Mouse-wheel scrolling only clamps at zero, so the upper bound is applied here. For
        // example, with 20 matches the scroll is capped at 7.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - maxVisible)));
        for (int i = 0; i < Math.min(maxVisible, total - scroll); i++) {
            int index = scroll + i;
            if (index >= total) break;
            
            // Find index in original types array for label lookup
            String typeId = filteredTypes.get(index);
            // IDs are unique, so the first match gives the right label. The fallback to the raw ID
            // only applies if no match is found.
            int originalIndex = -1;
            for (int k = 0; k < types.length; k++) {
                if (types[k].equals(typeId)) {
                    originalIndex = k;
                    break;
                }
            }
            
            // Show friendly label if available, otherwise show type ID
            String label = (originalIndex >= 0) ? typeLabels[originalIndex] : typeId;
            int itemY = listY + i * lineH;
            boolean hover = (mouseX >= panelX +8 && mouseX <= panelX + panelW -8 && mouseY >= itemY && mouseY < itemY + lineH);
            if (hover) g.m_280509_(panelX +8, itemY, panelX + panelW -8, itemY + lineH, 0xFF3A5A7A);
            g.m_280488_(f_96547_, label, panelX +12, itemY +6, 0xFFFFFFFF);
        }
        g.m_280618_();
        if (total > maxVisible) {
            // Draw a visible scrollbar track
            int barW = 6;
            int trackX = panelX + panelW - 8 - barW;
            int trackY = listY;
            int trackH = listH;
            g.m_280509_(trackX, trackY, trackX + barW, trackY + trackH, 0x40222222);

            // The thumb size is proportional to the visible share, with a minimum of 12 pixels.
            // With 26 matches, the thumb is 262 × 13 / 26 = 131 pixels, and scroll 7 of 13 puts
            // its top 7 / 13 × 131 ≈ 70 pixels down the track.
            int thumbH = Math.max(12, (int)((float)trackH * maxVisible / total));
            int maxScroll = total - maxVisible;
            int thumbMax = trackH - thumbH;
            int thumbY = trackY + (maxScroll == 0 ? 0 : (int)((float)scroll / maxScroll * thumbMax));

            g.m_280509_(trackX + 1, thumbY, trackX + barW - 1, thumbY + thumbH, draggingScrollbar ? 0xFF6AA6D1 : 0xFF888888);
        }

        // Cancel is drawn as a plain rectangle rather than a widget. m_6375_ hit-tests the same
        // rectangle.
        int btnW = 80;
        int btnX = f_96543_ /2 - btnW /2;
        int btnY = panelY + panelH -28;
        g.m_280509_(btnX, btnY, btnX + btnW, btnY +20, 0xFF444444);
        g.m_280137_(f_96547_, "Cancel", f_96543_ /2, btnY +6, 0xFFFFFFFF);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int panelW = 300;
        int panelH = 350;
        int panelX = f_96543_ /2 - panelW /2;
        int panelY = f_96544_ /2 - panelH /2;
        int listY = panelY + 56;
        int listH = panelH - 88;
        int lineH = 20;
        int maxVisible = listH / lineH;
        int barW = 6;
        int trackX = panelX + panelW - 8 - barW;

        // List item click (the scrollbar track, when shown, is left to the scrollbar)
        boolean overScrollbar = filteredTypes.size() > maxVisible && mouseX >= trackX;
        if (!overScrollbar && mouseX >= panelX +8 && mouseX <= panelX + panelW -8 && mouseY >= listY && mouseY < listY + listH) {
            // Converts the y offset into a row. For example, a click 45 pixels into the list with
            // scroll 3 selects entry 3 + 2 = 5.
            int index = scroll + ((int)mouseY - listY) / lineH;
            if (index >= 0 && index < filteredTypes.size()) {
                onSelect.accept(filteredTypes.get(index));
                return true;
            }
        }

        // Scrollbar click/drag start
        if (mouseX >= trackX && mouseX <= trackX + barW && mouseY >= listY && mouseY < listY + listH) {
            // Jump to click position
            int total = filteredTypes.size();
            if (total > maxVisible) {
                int thumbH = Math.max(12, (int)((float)listH * maxVisible / total));
                int thumbMax = listH - thumbH;
                // Centres the thumb on the cursor. With a 131-pixel thumb, a click 131 pixels down
                // gives (131 − 65.5) / 131 = 0.5, and 0.5 × 13 rounds to scroll 7.
                double rel = (mouseY - listY - thumbH / 2.0) / Math.max(1, thumbMax);
                rel = Math.max(0, Math.min(1, rel));
                int maxScroll = total - maxVisible;
                scroll = (int)Math.round(rel * maxScroll);
                // Starts a drag, so m_7979_ keeps moving the thumb until m_6348_ clears the flag.
                draggingScrollbar = true;
                return true;
            }
        }

        // Cancel button
        int btnW = 80;
        int btnX = f_96543_ /2 - btnW /2;
        int btnY = panelY + panelH -28;
        // Leaves without calling onSelect.
        if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY < btnY +20) { f_96541_.m_91152_(parent); return true; }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int panelW = 300;
        int panelX = f_96543_ / 2 - panelW / 2;

        // Only handle scrolling when mouse is horizontally within the panel
        if (mouseX >= panelX && mouseX <= panelX + panelW) {
            // Moves one row per event in the direction opposite to the delta's sign, never below
            // zero. The render pass trims any overshoot past the end.
            scroll = (int) Math.max(0, scroll - Math.signum(delta));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags that did not start on the scrollbar go to the default handling.
        if (!draggingScrollbar) return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        int panelW = 300;
        int panelH = 350;
        int panelX = f_96543_ / 2 - panelW / 2;
        int panelY = f_96544_ / 2 - panelH / 2;
        int listY = panelY + 56;
        int listH = panelH - 88;
        int lineH = 20;
        int maxVisible = Math.max(1, listH / lineH);
        int total = filteredTypes.size();
        // Uses the same thumb and position formula as the click in m_6375_, so the thumb tracks
        // the cursor smoothly.
        if (total > maxVisible) {
            int thumbH = Math.max(12, (int)((float)listH * maxVisible / total));
            int thumbMax = listH - thumbH;
            double rel = (mouseY - listY - thumbH / 2.0) / Math.max(1, thumbMax);
            rel = Math.max(0, Math.min(1, rel));
            int maxScroll = total - maxVisible;
            scroll = (int)Math.round(rel * maxScroll);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (draggingScrollbar) {
            // Consumes the release that ends a scrollbar drag.
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() { return false; }
}
