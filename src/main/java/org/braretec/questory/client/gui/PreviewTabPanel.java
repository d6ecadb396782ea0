/*
 * Draws a read-only summary of a quest inside the panel's rectangle. It shows the title, id,
 * group, position and hidden flag, then the description with embedded images, the dependencies, up
 * to five requirements and five rewards, and a block of advanced properties. loadFromQuest only
 * keeps a reference to the quest and saveToQuest writes nothing back. render stacks the sections
 * top to bottom using a running contentY, adding each line's height after drawing it. All drawing
 * after the null check is bracketed by m_280588_ and m_280618_.
 */
package org.braretec.questory.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.Reward;

/**
 * Preview panel showing a read-only summary of the quest
 */
public class PreviewTabPanel extends TabPanel {
    /**
     * Null until loadFromQuest is called; while it is null, render draws only a centered
     * placeholder.
     */
    private Quest previewQuest;
    
    public PreviewTabPanel(QuestEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
    }
    
    @Override
    public void loadFromQuest(Quest quest) {
        this.previewQuest = quest;
    }
    
    @Override
    public void saveToQuest(Quest quest) {
        // Preview is read-only
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Returning here, before m_280588_, means there is no region opened that would need the
        // closing m_280618_.
        if (previewQuest == null) {
            graphics.m_280137_(getFont(),
                "§7No quest loaded", x + w / 2, y + h / 2, 0xFFFFFFFF);
            return;
        }
        
        // Content is inset 20 on each side. For example, with w = 300, contentW is 260 and the
        // description wraps at contentW - 40 = 220.
        int contentX = x + 20;
        int contentY = y + 20;
        int contentW = w - 40;
        
        // Clip drawing to the panel area
        graphics.m_280588_(x, y, x + w, y + h);
        
        // Quest title
        Component titleComponent = Component.m_237113_("§l§6").m_7220_(TextFormatter.parse(previewQuest.getTitle()));
        graphics.m_280430_(getFont(),titleComponent, contentX, contentY, 0xFFFFFFFF);
        contentY += 20;
        
        // Quest info
        graphics.m_280488_(getFont(),"§7ID: §f" + previewQuest.getId(), contentX, contentY, 0xFFFFFFFF);
        contentY += 12;
        
        graphics.m_280488_(getFont(),"§7Group: §f" + previewQuest.getGroup(), contentX, contentY, 0xFFFFFFFF);
        contentY += 12;
        
        graphics.m_280488_(getFont(),
            "§7Position: §f" + previewQuest.getX() + ", " + previewQuest.getY(), 
            contentX, contentY, 0xFFFFFFFF);
        contentY += 12;
        
        graphics.m_280488_(getFont(),
            "§7Hidden: §f" + (previewQuest.isHidden() ? "Yes" : "No"), 
            contentX, contentY, 0xFFFFFFFF);
        // The larger 20 step leaves a gap between the info lines and the Description heading.
        contentY += 20;
        
        // Description
        graphics.m_280488_(getFont(),"§lDescription:", contentX, contentY, 0xFFFFFFAA);
        contentY += 12;
        
        String desc = previewQuest.getDescription();
        // An empty description draws a grey placeholder line instead of parsing.
        if (!desc.isEmpty()) {
            // Parse text with support for img tags
            FormattedTextWithImages formatted = TextFormatter.parseWithImages(desc);
            
            // Render the text content
            List<FormattedCharSequence> lines = getFont().m_92923_(formatted.getTextComponent(), contentW - 40);
            // Keeps the top of the text so images are placed from the same origin as the wrapped
            // lines.
            int textStartY = contentY;
            for (FormattedCharSequence line : lines) {
                graphics.m_280648_(getFont(), line, contentX + 4, contentY, 0xFFFFFFFF);
                contentY += 10;
            }
            
            // Render images
            if (formatted.hasImages()) {
                // The 10 passed here matches the loop's line step. Each image is drawn at
                // textStartY + lineIndex * 10 plus the heights of earlier images. The returned
                // total, which is each drawn image's height plus 4, moves every later section
                // down.
                int imageHeight = ImageRenderer.renderAllImages(graphics, formatted, contentX + 4, textStartY, 
                    contentW - 40, 10);
                contentY += imageHeight;
            }
            
            // The description ends with 2 pixels here plus the shared 8 below, while the
            // placeholder branch ends with 12 plus 8.
            contentY += 2; // Small spacing after description
        } else {
            graphics.m_280488_(getFont(),"§7No description", contentX + 4, contentY, 0xFFCCCCCC);
            contentY += 12;
        }
        contentY += 8;
        
        // Dependencies
        if (!previewQuest.getDependencies().isEmpty()) {
            graphics.m_280488_(getFont(),
                "§lDependencies (" + previewQuest.getDependencies().size() + "):", 
                contentX, contentY, 0xFFFFFFAA);
            contentY += 12;
            
            // Every dependency gets its own 10-pixel line, with no cap on how many are listed.
            for (String dep : previewQuest.getDependencies()) {
                graphics.m_280488_(getFont(),"  §7→ §f" + dep, contentX + 4, contentY, 0xFFFFFFFF);
                contentY += 10;
            }
            contentY += 8;
        }
        
        // Requirements
        if (!previewQuest.getRequirements().isEmpty()) {
            graphics.m_280488_(getFont(),
                "§lRequirements (" + previewQuest.getRequirements().size() + "):", 
                contentX, contentY, 0xFFFFFFAA);
            contentY += 12;
            
            // Trace with 7 requirements: after the fifth line reqNum becomes 6, "... and 2 more"
            // is drawn, and the loop breaks. With exactly 5, the loop still breaks but draws no
            // extra line.
            int reqNum = 1;
            for (Requirement req : previewQuest.getRequirements()) {
                graphics.m_280488_(getFont(),
                    "  §7" + reqNum + ". §f[" + req.getType().toUpperCase() + "]", 
                    contentX + 4, contentY, 0xFFFFFFFF);
                contentY += 10;
                reqNum++;
                
                // Only show first 5 requirements
                if (reqNum > 5) {
                    // This check is needed because reqNum passes 5 after the fifth entry even when
                    // the list holds exactly five.
                    if (previewQuest.getRequirements().size() > 5) {
                        graphics.m_280488_(getFont(),
                            "  §7... and " + (previewQuest.getRequirements().size() - 5) + " more", 
                            contentX + 4, contentY, 0xFF888888);
                        contentY += 10;
                    }
                    break;
                }
            }
            contentY += 8;
        }
        
        // Rewards
        if (!previewQuest.getRewards().isEmpty()) {
            graphics.m_280488_(getFont(),
                "§lRewards (" + previewQuest.getRewards().size() + "):", 
                contentX, contentY, 0xFFFFFFAA);
            contentY += 12;
            
            // Rewards follow the same five-entry cap and overflow line as the requirements above.
            int rwdNum = 1;
            for (Reward rwd : previewQuest.getRewards()) {
                graphics.m_280488_(getFont(),
                    "  §7" + rwdNum + ". §f[" + rwd.getType().toUpperCase() + "]", 
                    contentX + 4, contentY, 0xFFFFFFFF);
                contentY += 10;
                rwdNum++;
                
                // Only show first 5 rewards
                if (rwdNum > 5) {
                    if (previewQuest.getRewards().size() > 5) {
                        graphics.m_280488_(getFont(),
                            "  §7... and " + (previewQuest.getRewards().size() - 5) + " more", 
                            contentX + 4, contentY, 0xFF888888);
                        contentY += 10;
                    }
                    break;
                }
            }
            contentY += 8;
        }
        
        // Advanced properties
        contentY += 4;
        // The advanced block is always drawn, whatever the lists above contain.
        graphics.m_280488_(getFont(),"§lAdvanced Properties:", contentX, contentY, 0xFFFFFFAA);
        contentY += 12;
        
        // An empty shape string is shown as "default".
        graphics.m_280488_(getFont(),
            "§7Shape: §f" + (previewQuest.getShape().isEmpty() ? "default" : previewQuest.getShape()), 
            contentX + 4, contentY, 0xFFFFFFFF);
        contentY += 10;
        
        graphics.m_280488_(getFont(),
            "§7Size: §f" + previewQuest.getSize(), 
            contentX + 4, contentY, 0xFFFFFFFF);
        contentY += 10;
        
        graphics.m_280488_(getFont(),
            "§7Optional: §f" + (previewQuest.isOptional() ? "Yes" : "No"), 
            contentX + 4, contentY, 0xFFFFFFFF);
        contentY += 10;
        
        // contentY is not advanced after this line because nothing is drawn below it.
        graphics.m_280488_(getFont(),
            "§7Can Repeat: §f" + previewQuest.getCanRepeat(), 
            contentX + 4, contentY, 0xFFFFFFFF);
        
        // Closes the region opened by m_280588_ before the title; every path past the null check
        // reaches this call.
        graphics.m_280618_();
    }
}
