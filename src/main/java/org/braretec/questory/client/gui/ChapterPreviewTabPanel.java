/*
 * Draws a read-only summary of a chapter: title, id, visibility, default quest properties, up to
 * five images and five quest links, and a legend. loadFromChapter keeps a reference to the chapter
 * instead of a copy. Each frame therefore reflects whatever the chapter's lists hold at that
 * moment, including changes other tabs have saved into it. saveToChapter does nothing, so this tab
 * never writes to the chapter. Text is laid out top-down by advancing contentY after each line,
 * while the legend is pinned to the panel's bottom.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;

import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.ChapterImage;
import org.braretec.questory.quest.QuestLink;

/**
 * Preview tab panel showing chapter summary.
 */
public class ChapterPreviewTabPanel extends ChapterTabPanel {
    /**
     * Chapter being summarised; null until loadFromChapter runs, and render checks for that first.
     */
    private ChapterData previewChapter;

    public ChapterPreviewTabPanel(ChapterArtEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
    }

    @Override
    public void loadFromChapter(ChapterData chapter) {
        // Stores the reference only, so later saves by other tabs into this same chapter show up
        // on the next render.
        this.previewChapter = chapter;
    }

    @Override
    public void saveToChapter(ChapterData chapter) {
        // No save action in preview
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (previewChapter == null) {
            // Without a chapter only this centred message is drawn, and the clip area is never
            // set.
            g.m_280137_(getFont(), "§7No chapter loaded", x + w / 2, y + h / 2, 0xFFFFFFFF);
            return;
        }

        int contentX = x + 20;
        int contentY = y + 20;

        // Clip drawing to the panel bounds
        g.m_280588_(x, y, x + w, y + h);

        // Chapter title
        g.m_280488_(getFont(), "§l§6Chapter Preview: " + previewChapter.getTitle(), contentX, contentY, 0xFFFFFFFF);
        contentY += 20;

        // Basic info
        g.m_280488_(getFont(), "§7ID: §f" + previewChapter.getId(), contentX, contentY, 0xFFFFFFFF);
        contentY += 12;
        g.m_280488_(getFont(), "§7Always Invisible: §f" + (previewChapter.isAlwaysInvisible() ? "Yes" : "No"), contentX, contentY, 0xFFFFFFFF);
        contentY += 20;

        // Default properties
        g.m_280488_(getFont(), "§lDefault Quest Properties:", contentX, contentY, 0xFFFFFFAA);
        contentY += 12;
        // An empty default shape is displayed as "default".
        String defaultShape = previewChapter.getDefaultQuestShape().isEmpty() ? "default" : previewChapter.getDefaultQuestShape();
        g.m_280488_(getFont(), "§7Shape: §f" + defaultShape, contentX + 4, contentY, 0xFFFFFFFF);
        contentY += 10;
        g.m_280488_(getFont(), "§7Size: §f" + previewChapter.getDefaultQuestSize(), contentX + 4, contentY, 0xFFFFFFFF);
        contentY += 10;
        g.m_280488_(getFont(), "§7Hide Dependency Lines: §f" + (previewChapter.isDefaultHideDependencyLines() ? "Yes" : "No"), contentX + 4, contentY, 0xFFFFFFFF);
        contentY += 10;
        g.m_280488_(getFont(), "§7Min Width: §f" + previewChapter.getDefaultMinWidth(), contentX + 4, contentY, 0xFFFFFFFF);
        contentY += 18;

        // Images summary
        if (!previewChapter.getImages().isEmpty()) {
            g.m_280488_(getFont(), "§lChapter Images (" + previewChapter.getImages().size() + "):", contentX, contentY, 0xFFFFFFAA);
            contentY += 12;

            int imgNum = 1;
            for (ChapterImage img : previewChapter.getImages()) {
                // At most five entries are listed. For example, 8 images give five lines and then
                // "... and 3 more".
                if (imgNum > 5) {  // Limit to 5 for preview
                    g.m_280488_(getFont(), "  §7... and " + (previewChapter.getImages().size() - 5) + " more", contentX + 4, contentY, 0xFF888888);
                    contentY += 10;
                    break;
                }

                String imgInfo = String.format("  §7%d. §f%s §7at (%d, %d) size %.0f×%.0f",
                    imgNum, img.getImageUrl(), img.getX(), img.getY(), img.getWidth(), img.getHeight());
                // Lines wider than w - 50 are cut to w - 60 and given "...".
                if (getFont().m_92895_(imgInfo) > w - 50) {
                    imgInfo = getFont().m_92834_(imgInfo, w - 60) + "...";
                }
                g.m_280488_(getFont(), imgInfo, contentX + 4, contentY, 0xFFFFFFFF);
                contentY += 10;
                imgNum++;
            }
            // Adds a gap before the next section.
            contentY += 8;
        }

        // Links summary
        if (!previewChapter.getQuestLinks().isEmpty()) {
            g.m_280488_(getFont(), "§lQuest Links (" + previewChapter.getQuestLinks().size() + "):", contentX, contentY, 0xFFFFFFAA);
            contentY += 12;

            int linkNum = 1;
            for (QuestLink link : previewChapter.getQuestLinks()) {
                if (linkNum > 5) {  // Limit to 5 for preview
                    g.m_280488_(getFont(), "  §7... and " + (previewChapter.getQuestLinks().size() - 5) + " more", contentX + 4, contentY, 0xFF888888);
                    contentY += 10;
                    break;
                }

                String shape = link.getShape().isEmpty() ? "default" : link.getShape();
                String linkInfo = String.format("  §7%d. §f→ %s §7at (%d, %d) [%s, %.1f]",
                    linkNum, link.getLinkedQuestId(), link.getX(), link.getY(), shape, link.getSize());
                if (getFont().m_92895_(linkInfo) > w - 50) {
                    linkInfo = getFont().m_92834_(linkInfo, w - 60) + "...";
                }
                g.m_280488_(getFont(), linkInfo, contentX + 4, contentY, 0xFFFFFFFF);
                contentY += 10;
                linkNum++;
            }
            contentY += 8;
        }

        // Empty state message
        if (previewChapter.getImages().isEmpty() && previewChapter.getQuestLinks().isEmpty()) {
            contentY += 10;
            g.m_280488_(getFont(), "§7No images or quest links configured yet.", contentX, contentY, 0xFFAAAAAA);
            contentY += 12;
            g.m_280488_(getFont(), "§7Use the Images and Quest Links tabs to add content.", contentX, contentY, 0xFFAAAAAA);
        }

        // Bottom info
        int legendY = y + h - 40;
        g.m_280488_(getFont(), "§7Legend:", contentX, legendY, 0xFFAAAAAA);
        legendY += 12;
        g.m_280488_(getFont(), "§a🟦 §7Image  §6🔗 §7Quest Link", contentX, legendY, 0xFFFFFFFF);

        // Closes the clipping opened before the title, so later drawing is not limited to this
        // panel.
        g.m_280618_();
    }
}
