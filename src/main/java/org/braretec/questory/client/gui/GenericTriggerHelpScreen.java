/*
 * Draws a fixed, scrollable help page on configuring generic quest triggers, with a Close button
 * that switches back to the screen passed to the constructor. The render override clips drawing to
 * the panel interior, then renderContent moves a y cursor downward through section titles, text,
 * trigger rows, examples and bullets, where each draw helper paints one line and returns the next
 * y. Scrolling shifts the cursor's starting y up by scrollOffset, which the wheel handler keeps
 * within 0 to maxScroll. maxScroll comes from the fixed estimate in getContentHeight, not from the
 * y that renderContent returns.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GenericTriggerHelpScreen extends Screen {
    /**
     * Panel width in pixels; panelX centres it, e.g. an 854-wide screen gives (854 - 600) / 2 =
     * 127.
     */
    private static final int PANEL_WIDTH = 600;
    /**
     * Vertical advance for every single line; section titles add 4 px more.
     */
    private static final int LINE_HEIGHT = 12;
    /**
     * Extra gap added after each section, and once more after the last one.
     */
    private static final int SECTION_SPACING = 16;
    
    private final Screen parent;
    /**
     * Pixels the content is shifted upward; 0 shows the top of the text.
     */
    private int scrollOffset = 0;
    /**
     * Upper bound for scrollOffset, set when the Close button is added.
     */
    private int maxScroll = 0;
    
    public GenericTriggerHelpScreen(Screen parent) {
        super(Component.m_237113_("Generic Trigger Help"));
        this.parent = parent;
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        int panelX = (this.f_96543_ - PANEL_WIDTH) / 2;
        // The button row sits 30 px above the bottom edge, inside the 40 px strip that the panel
        // leaves free, and the 80-wide button is centred by starting at width / 2 - 40.
        int btnY = this.f_96544_ - 30;
        
        // Close button
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> {
            this.f_96541_.m_91152_(parent);
        }).m_252987_(this.f_96543_ / 2 - 40, btnY, 80, 20).m_253136_());
        
        // Calculate max scroll based on content height
        maxScroll = Math.max(0, getContentHeight() - (this.f_96544_ - 100));
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // A positive delta lowers the offset, moving the content back toward the top, and each
        // unit of delta is 20 px; e.g. offset 40 with delta 1 gives 20, while delta -1 at
        // maxScroll stays at maxScroll. The method returns true whether or not the offset changed.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(delta * 20)));
        return true;
    }
    
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        
        // The panel spans from y 20 to height - 40, which leaves room below it for the Close
        // button.
        int panelX = (this.f_96543_ - PANEL_WIDTH) / 2;
        int panelY = 20;
        int panelHeight = this.f_96544_ - 60;
        
        // Background panel
        g.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + panelHeight, 0xE0101010);
        
        // Title
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 8, 0xFFFFFF);
        
        // Scrollable content area
        g.m_280588_(panelX + 10, panelY + 25, panelX + PANEL_WIDTH - 10, panelY + panelHeight - 5);
        
        // Text starts 5 px inside the clip rectangle on both axes; subtracting scrollOffset moves
        // lines above the clip top, where they are cut off.
        int x = panelX + 15;
        int y = panelY + 30 - scrollOffset;
        
        y = renderContent(g, x, y);
        
        // Ends the clip started above, so the hint and the widgets drawn after it are not limited
        // to the content area.
        g.m_280618_();
        
        // Scroll indicator
        if (maxScroll > 0) {
            // The hint is shown only when the estimated content is taller than the scroll area.
            String scrollHint = "\u2191\u2193 Scroll for more";
            // Drawn after the clip ends, so it stays fixed in the panel's bottom-right corner
            // while the text scrolls.
            g.m_280488_(this.f_96547_, scrollHint, panelX + PANEL_WIDTH - 100, panelY + panelHeight - 15, 0x888888);
        }
        
        // The parent render comes last so the Close button is painted over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
    
    /**
     * Threads y through every helper call in order, so a section's position depends on the height
     * of all lines above it; the result is the y just past the final section gap.
     */
    private int renderContent(GuiGraphics g, int x, int y) {
        // Section 1: Overview
        y = drawSectionTitle(g, "What are Generic Triggers?", x, y);
        y = drawText(g, "Generic Triggers let you create quest requirements based on Minecraft's", x, y);
        y = drawText(g, "advancement trigger system. Any trigger that can be used in advancements", x, y);
        y = drawText(g, "can be used here, including custom triggers from mods!", x, y);
        y += SECTION_SPACING;
        
        // Section 2: Common Triggers
        y = drawSectionTitle(g, "Common Vanilla Triggers", x, y);
        // The trigger rows share one fixed description column, so ids and descriptions line up in
        // two columns.
        y = drawTrigger(g, "minecraft:placed_block", "When a player places a block", x, y);
        y = drawTrigger(g, "minecraft:item_used_on_block", "When a player uses an item on a block", x, y);
        y = drawTrigger(g, "minecraft:player_killed_entity", "When a player kills an entity", x, y);
        y = drawTrigger(g, "minecraft:entity_killed_player", "When an entity kills the player", x, y);
        y = drawTrigger(g, "minecraft:location", "When a player enters a location/structure", x, y);
        y = drawTrigger(g, "minecraft:inventory_changed", "When the player's inventory changes", x, y);
        y = drawTrigger(g, "minecraft:tame_animal", "When a player tames an animal", x, y);
        y = drawTrigger(g, "minecraft:bred_animals", "When a player breeds animals", x, y);
        y = drawTrigger(g, "minecraft:consume_item", "When a player consumes an item", x, y);
        y = drawTrigger(g, "minecraft:fishing_rod_hooked", "When a fishing rod catches something", x, y);
        y = drawTrigger(g, "minecraft:enchanted_item", "When a player enchants an item", x, y);
        y = drawTrigger(g, "minecraft:brewed_potion", "When a player brews a potion", x, y);
        y += SECTION_SPACING;
        
        // Section 3: Example 1 - Place Block
        y = drawSectionTitle(g, "Example 1: Place Stone Block", x, y);
        y = drawText(g, "Trigger ID: minecraft:placed_block", x, y);
        y = drawText(g, "Simple Mode:", x, y);
        y = drawExample(g, "  Property: block  →  Value: minecraft:stone", x, y);
        y = drawText(g, "JSON Mode:", x, y);
        y = drawExample(g, "  {\"block\": \"minecraft:stone\"}", x, y);
        y += SECTION_SPACING;
        
        // Section 4: Example 2 - Kill Entity
        y = drawSectionTitle(g, "Example 2: Kill Zombie", x, y);
        y = drawText(g, "Trigger ID: minecraft:player_killed_entity", x, y);
        y = drawText(g, "Simple Mode:", x, y);
        y = drawExample(g, "  Property: entity  →  Value: minecraft:zombie", x, y);
        y = drawText(g, "JSON Mode:", x, y);
        y = drawExample(g, "  {\"entity\": {\"type\": \"minecraft:zombie\"}}", x, y);
        y += SECTION_SPACING;
        
        // Section 5: Example 3 - Location
        y = drawSectionTitle(g, "Example 3: Find Village", x, y);
        y = drawText(g, "Trigger ID: minecraft:location", x, y);
        y = drawText(g, "Simple Mode:", x, y);
        y = drawExample(g, "  Property: location.structure  →  Value: minecraft:village", x, y);
        y = drawText(g, "JSON Mode:", x, y);
        y = drawExample(g, "  {\"location\": {\"structure\": \"minecraft:village\"}}", x, y);
        y += SECTION_SPACING;
        
        // Section 6: Example 4 - Complex
        y = drawSectionTitle(g, "Example 4: Place Waterlogged Block", x, y);
        y = drawText(g, "Trigger ID: minecraft:placed_block", x, y);
        y = drawText(g, "Simple Mode:", x, y);
        y = drawExample(g, "  Property: block  →  Value: minecraft:oak_stairs", x, y);
        y = drawExample(g, "  Property: state.waterlogged  →  Value: true", x, y);
        y = drawText(g, "JSON Mode:", x, y);
        y = drawExample(g, "  {\"block\": \"minecraft:oak_stairs\",", x, y);
        y = drawExample(g, "   \"state\": {\"waterlogged\": \"true\"}}", x, y);
        y += SECTION_SPACING;
        
        // Section 7: Tips
        y = drawSectionTitle(g, "Tips & Tricks", x, y);
        y = drawBullet(g, "Leave conditions empty to trigger on ANY occurrence", x, y);
        y = drawBullet(g, "Use Simple mode for basic key-value pairs", x, y);
        y = drawBullet(g, "Use JSON mode for nested objects (like entity:{type:...})", x, y);
        y = drawBullet(g, "Find more triggers in .minecraft/data/.../advancements/", x, y);
        y = drawBullet(g, "Test in creative mode with /advancement grant @s only", x, y);
        y = drawBullet(g, "Use datapacks to see how vanilla uses triggers", x, y);
        y += SECTION_SPACING;
        
        // Section 8: Finding Custom Triggers
        y = drawSectionTitle(g, "Finding Custom Triggers", x, y);
        y = drawText(g, "Many mods add their own triggers! Check:", x, y);
        y = drawBullet(g, "Mod datapacks in .minecraft/data/modid/advancements/", x, y);
        y = drawBullet(g, "Mod documentation and wikis", x, y);
        y = drawBullet(g, "The 'Pick' button shows all registered triggers", x, y);
        
        return y + SECTION_SPACING;
    }
    
    /**
     * Titles advance LINE_HEIGHT + 4 = 16 px, giving a small gap before the section body.
     */
    private int drawSectionTitle(GuiGraphics g, String text, int x, int y) {
        g.m_280488_(this.f_96547_, text, x, y, 0xFFFF55);
        return y + LINE_HEIGHT + 4;
    }
    
    private int drawText(GuiGraphics g, String text, int x, int y) {
        g.m_280488_(this.f_96547_, text, x, y, 0xCCCCCC);
        return y + LINE_HEIGHT;
    }
    
    /**
     * Puts the id and its description on the same line, with the description always starting 200
     * px right of x.
     */
    private int drawTrigger(GuiGraphics g, String id, String desc, int x, int y) {
        g.m_280488_(this.f_96547_, "• " + id, x, y, 0x55FF55);
        g.m_280488_(this.f_96547_, desc, x + 200, y, 0x999999);
        return y + LINE_HEIGHT;
    }
    
    private int drawExample(GuiGraphics g, String text, int x, int y) {
        // Examples are indented 10 px, and the strings themselves also begin with spaces.
        g.m_280488_(this.f_96547_, text, x + 10, y, 0x88AAFF);
        return y + LINE_HEIGHT;
    }
    
    private int drawBullet(GuiGraphics g, String text, int x, int y) {
        // Bullets are indented 5 px and prefixed with a bullet character.
        g.m_280488_(this.f_96547_, "• " + text, x + 5, y, 0xAAAAAA);
        return y + LINE_HEIGHT;
    }
    
    /**
     * This constant is the only input to maxScroll, so adding or removing lines in renderContent
     * does not change how far the page can scroll.
     */
    private int getContentHeight() {
        // Approximate total content height
        return 850;
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
