/*
 * Lets the user choose an icon string, either an item registry id or a "texture:namespace:path"
 * reference to a PNG under textures, and hands the text of the manual input box to callback when
 * Select is pressed. Two tabs share one list area: the items tab shows a 9-column grid of registry
 * items, and the textures tab shows one id per row, loaded from the resource manager the first
 * time that tab opens. The search box filters the current tab by substring, and clicking an entry
 * or typing a matching value sets selectedId, which the renderers highlight. One scrollOffset
 * fraction from 0 to 1 is shared by the wheel, scrollbar dragging, rendering and click hit
 * testing, and each of these maps it to a first row as offset × (total − visible).
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class IconPickerScreen extends Screen {
    private final Screen parent;
    /**
     * A null current value is stored as "", so the startsWith checks later need no null guard.
     */
    private final String initialValue;
    private final Consumer<String> callback;
    
    private enum Tab { ITEMS, TEXTURES }
    private Tab currentTab = Tab.ITEMS;
    
    // Data Lists
    private final List<ResourceLocation> allItems = new ArrayList<>();
    /**
     * Only the entries that match the current query are shown; updateFilter rebuilds this list.
     */
    private List<ResourceLocation> filteredItems = new ArrayList<>();
    
    private final List<ResourceLocation> allTextures = new ArrayList<>();
    private List<ResourceLocation> filteredTextures = new ArrayList<>();
    /**
     * Set before the listing is attempted, so a failed listing is not retried on later tab
     * switches.
     */
    private boolean texturesLoaded = false;

    /**
     * The highlighted entry, compared by equality in both lists; it need not be in the filtered
     * list that is currently shown.
     */
    private ResourceLocation selectedId = null;
    
    /**
     * Mirrors the manual box text and is written back into the newly created box each time widgets
     * are built.
     */
    private String manualValue = "";
    
    // UI Components
    private EditBox searchBox;
    private EditBox manualInputBox;
    private Button itemsTabBtn;
    private Button texturesTabBtn;
    
    /**
     * A fraction rather than a pixel or row count, so the same value works for the grid rows and
     * the texture rows.
     */
    private float scrollOffset = 0.0f;
    /**
     * Set by a press on the scrollbar strip and cleared on any release.
     */
    private boolean isDraggingScroll = false;
    
    // Layout constants
    private static final int PAD = 10;
    private static final int ITEM_SIZE = 18;
    /**
     * The grid spans 9 × 18 = 162 px, which can be narrower than listW; the click handler ignores
     * columns past 9.
     */
    private static final int COLS = 9;
    private static final int TEXTURE_ROW_H = 14;
    
    /**
     * Computed in the widget setup and read by rendering, scrolling and click handling.
     */
    private int listX, listY, listW, listH;
    private int previewX, previewY, previewW, previewH;
    
    public IconPickerScreen(Screen parent, String currentValue, Consumer<String> callback) {
        super(Component.m_237113_("Icon Picker"));
        this.parent = parent;
        this.initialValue = currentValue == null ? "" : currentValue;
        this.manualValue = initialValue;
        this.callback = callback;
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        // The registry is scanned only while the list is empty, so running this setup again does
        // not add duplicates.
        if (allItems.isEmpty()) {
            for (ResourceLocation id : BuiltInRegistries.f_257033_.m_6566_()) {
                // Leaves out the id that the registry returns for Items.f_41852_.
                if (id.equals(BuiltInRegistries.f_257033_.m_7981_(Items.f_41852_))) continue;
                allItems.add(id);
            }
            // Sorting on the full string groups entries by namespace first, e.g. "minecraft:apple"
            // comes before "minecraft:stone".
            allItems.sort(Comparator.comparing(ResourceLocation::toString));
            updateFilter("");
        }
        
        // Top Tabs
        int totalW = Math.min(420, this.f_96543_ - 20);
        int totalH = this.f_96544_ - 40;
        int startX = (this.f_96543_ - totalW) / 2;
        int startY = 20;
        
        itemsTabBtn = Button.m_253074_(Component.m_237113_("Items"), b -> setTab(Tab.ITEMS))
            .m_252987_(startX, startY, 60, 20).m_253136_();
            
        texturesTabBtn = Button.m_253074_(Component.m_237113_("Textures"), b -> setTab(Tab.TEXTURES))
            .m_252987_(startX + 65, startY, 70, 20).m_253136_();
            
        this.m_142416_(itemsTabBtn);
        this.m_142416_(texturesTabBtn);
        
        // Must run after both tab buttons exist, because it writes to both.
        updateTabButtons();
        
        // Starts at x + 140, just past the tabs (60 + 5 + 70 + 5), and fills the rest of the row.
        searchBox = new EditBox(this.f_96547_, startX + 140, startY + 1, totalW - 140, 18, Component.m_237113_("Search..."));
        // Each edit re-filters the current tab and resets the scroll to the top.
        searchBox.m_94151_(this::updateFilter);
        this.m_142416_(searchBox);
        
        // Main Lists
        listX = startX;
        listY = startY + 25;
        // The list takes 65% of the width; e.g. totalW 420 gives listW 273 and previewW 420 - 273
        // - 10 = 137.
        listW = (int)(totalW * 0.65);
        listH = totalH - 60;
        
        previewX = listX + listW + 10;
        previewY = listY;
        previewW = totalW - listW - 10;
        previewH = listH;
        
        // Manual Input at bottom
        manualInputBox = new EditBox(this.f_96547_, startX, listY + listH + 5, totalW - 130, 18, Component.m_237113_("Icon path"));
        manualInputBox.m_94199_(256);
        // Restores text typed or picked earlier, because the box is recreated whenever widgets are
        // rebuilt.
        manualInputBox.m_94144_(manualValue);
        manualInputBox.m_94151_(val -> {
            manualValue = val;
            // Sync selection if valid item format
            ResourceLocation parsed = ResourceLocation.m_135820_(val);
            // On the items tab, text that parses to a registered id selects it; the parse result
            // is null-checked, and text that does not match leaves the selection unchanged.
            if (currentTab == Tab.ITEMS && parsed != null && BuiltInRegistries.f_257033_.m_7804_(parsed)) {
                selectedId = parsed;
            } else if (currentTab == Tab.TEXTURES && val.startsWith("texture:")) {
                // Try parse back
                try {
                    // Strips the prefix, then splits on the first colon; e.g.
                    // "texture:create:textures/block/x.png" gives namespace "create" and path
                    // "textures/block/x.png", while text with no colon leaves the selection as it
                    // was.
                    String path = val.substring("texture:".length());
                    if (path.contains(":")) {
                        String[] p = path.split(":", 2);
                        selectedId = new ResourceLocation(p[0], p[1]);
                    }
                } catch (Exception ignored) {}
            }
        });
        this.m_142416_(manualInputBox);
        
        // Bottom Buttons
        int btnY = listY + listH + 5;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Select"), b -> confirm())
            .m_252987_(startX + totalW - 125, btnY, 60, 18).m_253136_());
        
        // Cancel closes without calling callback.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> this.m_7379_())
            .m_252987_(startX + totalW - 60, btnY, 60, 18).m_253136_());
            
        // Initial select logic
        if (initialValue.startsWith("texture:")) {
            // Runs after searchBox exists, because setTab reads its text.
            setTab(Tab.TEXTURES);
        }
    }
    
    /**
     * Resets the scroll, loads the textures on first use, then re-filters with the current search
     * text, because updateFilter only rebuilds the list for the current tab.
     */
    private void setTab(Tab tab) {
        currentTab = tab;
        updateTabButtons();
        scrollOffset = 0;
        
        if (tab == Tab.TEXTURES && !texturesLoaded) {
            loadTextures();
        }
        
        updateFilter(searchBox.m_94155_());
    }
    
    private void updateTabButtons() {
        itemsTabBtn.f_93623_ = (currentTab != Tab.ITEMS);
        texturesTabBtn.f_93623_ = (currentTab != Tab.TEXTURES);
    }
    
    private void loadTextures() {
        // The list is cleared before loading, so a failed attempt leaves it empty rather than
        // partly filled from an earlier call.
        texturesLoaded = true;
        allTextures.clear();
        try {
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            // Lists resources under "textures" whose path ends in .png; the keys are full ids with
            // the textures/ prefix kept in the path.
            Map<ResourceLocation, Resource> resources = rm.m_214159_("textures", path -> path.m_135815_().endsWith(".png"));
            allTextures.addAll(resources.keySet());
            allTextures.sort(Comparator.comparing(ResourceLocation::toString));
        } catch (Exception e) {
            // On failure the error is printed to stderr and the textures tab shows an empty list.
            System.err.println("Failed to list textures: " + e.getMessage());
        }
    }
    
    private void updateFilter(String query) {
        // Matching is a lowercase substring test on the full "namespace:path" string, so a mod's
        // namespace such as "create" matches all of that mod's entries.
        String q = query.toLowerCase(Locale.ROOT).trim();
        
        if (currentTab == Tab.ITEMS) {
            filteredItems.clear();
            if (q.isEmpty()) filteredItems.addAll(allItems);
            else {
                for (ResourceLocation id : allItems) {
                    if (id.toString().contains(q)) filteredItems.add(id);
                }
            }
        } else {
            filteredTextures.clear();
            if (q.isEmpty()) filteredTextures.addAll(allTextures);
            else {
                for (ResourceLocation id : allTextures) {
                    if (id.toString().contains(q)) filteredTextures.add(id);
                }
            }
        }
        // Returning to the top keeps the computed start row within range when the list gets
        // shorter.
        scrollOffset = 0;
    }
    
    private void confirm() {
        if (callback != null) {
            // Sends the box text rather than selectedId, so any typed value is accepted even when
            // it matches no entry.
            callback.accept(manualInputBox.m_94155_());
        }
        m_7379_();
    }
    
    @Override
    public void m_7379_() {
        // Switches back to the parent screen when there is one; otherwise the parent class handles
        // closing.
        if (parent != null) f_96541_.m_91152_(parent);
        else super.m_7379_();
    }
    
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Widgets are drawn first; the list and preview painted afterward cover areas that no
        // widget uses.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        
        // Main Panel background
        g.m_280509_(listX, listY, listX + listW, listY + listH, 0x80000000);
        // The outline sits one pixel outside the list rectangle on every side.
        g.m_280637_(listX - 1, listY - 1, listW + 2, listH + 2, 0xFFFFFFFF);
        
        if (currentTab == Tab.ITEMS) {
            renderItems(g, mouseX, mouseY);
        } else {
            renderTextures(g, mouseX, mouseY);
        }
        
        // sidebar preview
        g.m_280488_(this.f_96547_, "Preview", previewX, previewY, 0xFFFFFFFF);
        
        // The preview square is at most 128 px and centred in the sidebar; e.g. previewW 137 puts
        // it 4 px in.
        int pvSize = Math.min(128, previewW);
        int px = previewX + (previewW - pvSize) / 2;
        int py = previewY + 20;
        
        g.m_280509_(px - 2, py - 2, px + pvSize + 2, py + pvSize + 2, 0xFF000000);
        g.m_280637_(px - 2, py - 2, pvSize + 4, pvSize + 4, 0xFF888888);
        
        // The preview follows the box text, not selectedId; render exceptions are swallowed, so
        // unusable text leaves an empty frame.
        String val = manualInputBox.m_94155_();
        if (!val.isEmpty()) {
            try {
                QuestIconRenderer.render(g, val, px, py, pvSize);
            } catch (Exception ignored) {}
        }
        
        if (currentTab == Tab.TEXTURES) {
            g.m_280554_(this.f_96547_, Component.m_237113_("Showing all loaded textures. Use search to filter by mod ID (e.g. 'create') or name."), previewX, py + pvSize + 10, previewW, 0xFFAAAAAA);
        }
    }
    
    private void renderItems(GuiGraphics g, int mouseX, int mouseY) {
        int visibleRows = listH / ITEM_SIZE;
        int totalRows = (int)Math.ceil(filteredItems.size() / (double)COLS);
        // E.g. listH 380 gives 21 visible rows; 300 items make 34 rows, so offset 0.5 starts at
        // row (int)(0.5 × 13) = 6, which is item 54.
        int startIndex = ((int)(scrollOffset * Math.max(0, totalRows - visibleRows))) * COLS;
        
        // The clip stops 8 px short of the right edge, where the scrollbar is drawn.
        g.m_280588_(listX, listY, listX + listW - 8, listY + listH);
        
        int x = listX + 2;
        int y = listY + 2;
        
        for (int i = startIndex; i < filteredItems.size(); i++) {
            ResourceLocation id = filteredItems.get(i);
            int row = (i - startIndex) / COLS;
            int col = (i - startIndex) % COLS;
            
            // Stops at the first item that would fall below the last visible row.
            if (row >= visibleRows) break;
            
            int itemX = x + col * ITEM_SIZE;
            int itemY = y + row * ITEM_SIZE;
            
            boolean hovered = mouseX >= itemX && mouseX < itemX + ITEM_SIZE && mouseY >= itemY && mouseY < itemY + ITEM_SIZE;
            
            // Selection takes precedence over hover highlighting.
            if (id.equals(selectedId)) {
                g.m_280509_(itemX, itemY, itemX + ITEM_SIZE, itemY + ITEM_SIZE, 0xFF5050A0);
                g.m_280637_(itemX, itemY, ITEM_SIZE, ITEM_SIZE, 0xFFFFFFFF);
            } else if (hovered) {
                g.m_280509_(itemX, itemY, itemX + ITEM_SIZE, itemY + ITEM_SIZE, 0xFF404040);
            }
            
            Item item = BuiltInRegistries.f_257033_.m_7745_(id);
            g.m_280480_(new ItemStack(item), itemX + 1, itemY + 1);
            
            if (hovered) {
                g.m_280557_(this.f_96547_, Component.m_237113_(id.toString()), mouseX, mouseY);
            }
        }
        
        g.m_280618_();
        renderScrollbar(g, totalRows, visibleRows);
    }
    
    private void renderTextures(GuiGraphics g, int mouseX, int mouseY) {
        int visibleCount = listH / TEXTURE_ROW_H;
        int totalCount = filteredTextures.size();
        // Scrolls by single ids; e.g. 100 textures with 27 visible rows and offset 1 start at
        // index 73, so the last row shows the last texture.
        int startIndex = (int)(scrollOffset * Math.max(0, totalCount - visibleCount));
        
        g.m_280588_(listX, listY, listX + listW - 8, listY + listH);
        
        for (int i = 0; i < visibleCount && startIndex + i < totalCount; i++) {
            ResourceLocation id = filteredTextures.get(startIndex + i);
            int y = listY + 2 + i * TEXTURE_ROW_H;
            
            boolean hovered = mouseX >= listX && mouseX < listX + listW - 10 && mouseY >= y && mouseY < y + TEXTURE_ROW_H;
            boolean selected = id.equals(selectedId);
            
            if (selected) {
                g.m_280509_(listX + 1, y, listX + listW - 9, y + TEXTURE_ROW_H, 0xFF3A5A7A);
            } else if (hovered) {
                g.m_280509_(listX + 1, y, listX + listW - 9, y + TEXTURE_ROW_H, 0xFF2a2a2a);
            }
            
            String name = id.toString();
            // Shorten name slightly if needed
            if (this.f_96547_.m_92895_(name) > listW - 12) {
                name = this.f_96547_.m_92854_(Component.m_237113_(name), listW - 20).getString() + "...";
            }
            
            g.m_280488_(this.f_96547_, name, listX + 4, y + 3, 0xFFDDDDDD);
        }
        
        g.m_280618_();
        renderScrollbar(g, totalCount, visibleCount);
    }
    
    private void renderScrollbar(GuiGraphics g, int total, int visible) {
        int scrollBarH = listH;
        int scrollBarW = 6;
        int scrollBarX = listX + listW - 8;
        int scrollBarY = listY;
        
        g.m_280509_(scrollBarX, scrollBarY, scrollBarX + scrollBarW, scrollBarY + scrollBarH, 0xFF202020);
        if (total > visible) {
            // The thumb height is proportional to the visible share but never below 20 px; e.g. 21
            // of 34 rows in a 380 px track gives 234 px, and offset 0.5 places it (380 - 234) ×
            // 0.5 = 73 px down.
            int thumbH = Math.max(20, (int)((visible / (float)total) * scrollBarH));
            int thumbY = scrollBarY + (int)(scrollOffset * (scrollBarH - thumbH));
            g.m_280509_(scrollBarX, thumbY, scrollBarX + scrollBarW, thumbY + thumbH, 0xFF808080);
        }
    }
    
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        
        // The rightmost 10 px are left out here so that presses there reach the scrollbar check
        // below.
        if (mouseX >= listX && mouseX < listX + listW - 10 && mouseY >= listY && mouseY < listY + listH) {
            if (currentTab == Tab.ITEMS) {
                int visibleRows = listH / ITEM_SIZE;
                int totalRows = (int)Math.ceil(filteredItems.size() / (double)COLS);
                // Uses the same start-row math as renderItems, so a click lands on the cell that
                // is drawn there; both must change together.
                int startRow = (int)(scrollOffset * Math.max(0, totalRows - visibleRows));
                
                // Removes the 2 px inset that the renderer adds before dividing by the cell size.
                int col = (int)((mouseX - listX - 2) / ITEM_SIZE);
                int row = (int)((mouseY - listY - 2) / ITEM_SIZE);
                
                if (col >= 0 && col < COLS && row >= 0 && row < visibleRows) {
                    int index = (startRow + row) * COLS + col;
                    if (index >= 0 && index < filteredItems.size()) {
                        selectedId = filteredItems.get(index);
                        // manualValue is set directly as well, so the stored value matches the box
                        // without relying on its responder.
                        manualInputBox.m_94144_(selectedId.toString());
                        manualValue = selectedId.toString();
                        return true;
                    }
                }
            } else {
                int visibleCount = listH / TEXTURE_ROW_H;
                int totalCount = filteredTextures.size();
                int startIndex = (int)(scrollOffset * Math.max(0, totalCount - visibleCount));
                
                int row = (int)((mouseY - listY - 2) / TEXTURE_ROW_H);
                if (row >= 0 && row < visibleCount) {
                    int index = startIndex + row;
                    if (index >= 0 && index < filteredTextures.size()) {
                        selectedId = filteredTextures.get(index);
                        // Builds the same "texture:namespace:path" form that the manual box
                        // responder parses back into selectedId.
                        String val = "texture:" + selectedId.m_135827_() + ":" + selectedId.m_135815_();
                        manualInputBox.m_94144_(val);
                        manualValue = val;
                        return true;
                    }
                }
            }
        }
        
        // A press on the scrollbar strip only starts a drag; the offset changes in the drag
        // handler, not here.
        if (mouseX >= listX + listW - 10 && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            isDraggingScroll = true; 
            return true;
        }

        
        return false;
    }
    
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isDraggingScroll = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
public boolean m_6050_(double mouseX, double mouseY, double delta) {
    // Scroll the list when mouse wheel is used over it
    if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
        int visible;
        int total;
        if (currentTab == Tab.ITEMS) {
            visible = listH / ITEM_SIZE;
            total = (int)Math.ceil(filteredItems.size() / (double)COLS);
        } else {
            visible = listH / TEXTURE_ROW_H;
            total = filteredTextures.size();
        }
        if (total > visible) {
            // One wheel unit moves exactly one row; e.g. 13 rows of scroll range gives a step of
            // 1/13 ≈ 0.077, and the result is clamped to 0..1.
            float scrollStep = 1.0f / (total - visible);
            scrollOffset = Math.max(0.0f, Math.min(1.0f, scrollOffset - (float)delta * scrollStep));
        }
        // Wheel events over the list are consumed even when the list is too short to scroll.
        return true;
    }
    return super.m_6050_(mouseX, mouseY, delta);
}

    
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScroll) {
            int visible;
            int total;
            if (currentTab == Tab.ITEMS) {
                visible = listH / ITEM_SIZE;
                total = (int)Math.ceil(filteredItems.size() / (double)COLS);
            } else {
                visible = listH / TEXTURE_ROW_H;
                total = filteredTextures.size();
            }
            
            if (total > visible) {
                int scrollBarH = listH;
                // Repeats renderScrollbar's thumb size, so dragging the full free track length
                // (trackH pixels) moves the offset from 0 to 1.
                int thumbH = Math.max(20, (int)((visible / (float)total) * scrollBarH));
                float trackH = scrollBarH - thumbH;
                // dragY is a per-event delta, scaled to the scrollable track length
                scrollOffset = Math.max(0.0f, Math.min(1.0f, scrollOffset + (float)dragY / trackH));
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
