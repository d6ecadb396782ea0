/*
 * Draws a fixed live preview of the current theme: a sample quest panel, two dependency-line
 * swatches and three text samples. Each colour is read from QuestTheme.instance at draw time, so
 * theme changes show on the next frame. render stacks the three sections at fixed offsets below
 * the panel origin, and isMouseOver tests a point against the bounds given at construction.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.braretec.questory.theme.QuestTheme;
import org.braretec.questory.theme.property.ThemeProperties;

public class ThemePreviewPanel {
    /**
     * The bounds are fixed at construction; drawing uses x, y and w, while h matters only for
     * isMouseOver.
     */
    private final int x, y, w, h;
    private final Font font;
    
    public ThemePreviewPanel(int x, int y, int w, int h, Font font) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.font = font;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        // Title
        g.m_280488_(font, "§lLive Preview", x + 8, y + 8, 0xFFFFFFAA);
        
        // Sections sit at previewY, previewY + 80 and previewY + 120. Each draws its label 12 px
        // above its own origin, which is why the first origin is 28 px below the title.
        int previewY = y + 28;
        int previewX = x + 12;
        
        // Sample quest panel
        renderSampleQuestPanel(g, previewX, previewY);
        
        // Sample dependency line
        renderSampleDependencyLine(g, previewX, previewY + 80);
        
        // Sample text colors
        renderSampleText(g, previewX, previewY + 120);
    }
    
    private void renderSampleQuestPanel(GuiGraphics g, int px, int py) {
        g.m_280488_(font, "§7Quest Panel:", px, py - 12, 0xFFCCCCCC);
        
        int background = QuestTheme.instance.get(ThemeProperties.WIDGET_BACKGROUND);
        int borderColor = QuestTheme.instance.get(ThemeProperties.QUEST_VIEW_BORDER);
        int titleColor = QuestTheme.instance.get(ThemeProperties.QUEST_VIEW_TITLE);
        int descColor = QuestTheme.instance.get(ThemeProperties.TEXT_COLOR);
        
        // The panel is at most 200 wide and leaves 40 px of margin on narrow panels, e.g. w = 180
        // gives 140.
        int panelW = Math.min(200, w - 40);
        int panelH = 60;
        
        // Panel background
        g.m_280509_(px, py, px + panelW, py + panelH, background);
        
        // Border (1px)
        g.m_280509_(px, py, px + panelW, py + 1, borderColor); // top
        // The four 1 px strips lie inside the panel rectangle and are drawn after the background
        // so they cover its edge.
        g.m_280509_(px, py + panelH - 1, px + panelW, py + panelH, borderColor); // bottom
        g.m_280509_(px, py, px + 1, py + panelH, borderColor); // left
        g.m_280509_(px + panelW - 1, py, px + panelW, py + panelH, borderColor); // right
        
        // Sample text
        g.m_280488_(font, "Example Quest", px + 8, py + 8, titleColor);
        g.m_280488_(font, "Quest description text", px + 8, py + 24, descColor);
        g.m_280488_(font, "showing theme colors", px + 8, py + 36, descColor);
    }
    
    private void renderSampleDependencyLine(GuiGraphics g, int px, int py) {
        g.m_280488_(font, "§7Dependency Lines:", px, py - 12, 0xFFCCCCCC);
        
        int lineColor = QuestTheme.instance.get(ThemeProperties.DEPENDENCY_LINE_UNCOMPLETED_COLOR);
        int completedColor = QuestTheme.instance.get(ThemeProperties.DEPENDENCY_LINE_COMPLETED_COLOR);
        
        // Normal line
        g.m_280509_(px, py + 5, px + 60, py + 7, lineColor);
        // Each swatch is 60 px wide and 2 px tall, with its label 5 px to the right and 3 px above
        // the bar's top.
        g.m_280488_(font, "Normal", px + 65, py + 2, 0xFFFFFFFF);
        
        // Completed line
        g.m_280509_(px, py + 18, px + 60, py + 20, completedColor);
        g.m_280488_(font, "Completed", px + 65, py + 15, 0xFFFFFFFF);
    }
    
    private void renderSampleText(GuiGraphics g, int px, int py) {
        g.m_280488_(font, "§7Text Colors:", px, py - 12, 0xFFCCCCCC);
        
        int titleColor = QuestTheme.instance.get(ThemeProperties.QUEST_VIEW_TITLE);
        int descColor = QuestTheme.instance.get(ThemeProperties.TEXT_COLOR);
        int tasksColor = QuestTheme.instance.get(ThemeProperties.TASKS_TEXT_COLOR);
        
        g.m_280488_(font, "Quest Title", px, py, titleColor);
        g.m_280488_(font, "Description", px, py + 12, descColor);
        g.m_280488_(font, "Tasks", px, py + 24, tasksColor);
    }
    
    public boolean isMouseOver(int mouseX, int mouseY) {
        // Both edges are inclusive, so x = 10 with w = 100 accepts mouseX from 10 through 110.
        return mouseX >= x && mouseX <= x + w && 
               mouseY >= y && mouseY <= y + h;
    }

}
