/*
 * Edits the chapter's default quest values (shape, size, minimum width and whether dependency
 * lines are hidden) as one tab panel. The constructor creates the widgets once. loadFromChapter
 * copies a chapter's values into them, and saveToChapter writes them back, clamping the numbers
 * and keeping the chapter's old value when a number doesn't parse. hideLines carries the toggle
 * between those calls, and the button label is rebuilt whenever it changes. render lays out and
 * draws the widgets every frame, and mouseClicked offers each click to the toggle button before
 * the base panel.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.ChapterData;

public class ChapterDefaultsTabPanel extends ChapterTabPanel {

    private EditBox shapeField;
    private EditBox sizeField;
    private EditBox minWidthField;
    private Button hideLinesBtn;
    /**
     * The button only shows this state in its label. loadFromChapter and toggleHideLines both
     * rebuild the label from it, and saveToChapter stores it.
     */
    private boolean hideLines = false;

    public ChapterDefaultsTabPanel(ChapterArtEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
        initWidgets();
    }

    private void initWidgets() {
        // These start positions only hold until the first render. render computes its own layout,
        // with column fieldX + labelW = x + 172 and the shape row at y + 40, and passes those
        // numbers to each widget every frame.
        int fieldX = x + 180;
        int fieldY = y + 20;
        int fieldW = 150;

        shapeField = createField(fieldX, fieldY, fieldW, "square, circle, hexagon...");
        fieldY += 26;

        sizeField = createField(fieldX, fieldY, 80, "1.0");
        fieldY += 26;

        minWidthField = createField(fieldX, fieldY, 80, "0");
        fieldY += 30;

        hideLinesBtn = Button.m_253074_(Component.m_237113_("Hide Dependency Lines: No"), b -> toggleHideLines())
                .m_252987_(fieldX, fieldY, 200, 20).m_253136_();
    }

    private void toggleHideLines() {
        hideLines = !hideLines;
        hideLinesBtn.m_93666_(Component.m_237113_("Hide Dependency Lines: " + (hideLines ? "Yes" : "No")));
    }

    @Override
    public void loadFromChapter(ChapterData chapter) {
        // Numbers go in as String.valueOf text, so a size of 1.5 shows as "1.5", the same form
        // saveToChapter parses back.
        shapeField.m_94144_(chapter.getDefaultQuestShape());
        sizeField.m_94144_(String.valueOf(chapter.getDefaultQuestSize()));
        minWidthField.m_94144_(String.valueOf(chapter.getDefaultMinWidth()));
        
        // The label is rebuilt here as well, or the button would keep showing the previously
        // loaded chapter's setting.
        hideLines = chapter.isDefaultHideDependencyLines();
        hideLinesBtn.m_93666_(Component.m_237113_("Hide Dependency Lines: " + (hideLines ? "Yes" : "No")));
    }

    @Override
    public void saveToChapter(ChapterData chapter) {
        // The shape text is stored trimmed and unchecked, so an empty field stores an empty shape.
        chapter.setDefaultQuestShape(shapeField.m_94155_().trim());
        
        try {
            // Size is clamped into 0.1..5.0 before storing: 7.5 becomes 5.0 and 0.02 becomes 0.1.
            // Text that doesn't parse throws, and the empty catch leaves the chapter's current
            // size as it was.
            double size = Double.parseDouble(sizeField.m_94155_().trim());
            chapter.setDefaultQuestSize(Math.max(0.1, Math.min(5.0, size)));
        } catch (Exception ignored) {}
        
        try {
            // Negative widths are raised to 0, so -3 stores 0. Non-integer text such as "12.5"
            // fails to parse and leaves the stored width unchanged.
            int minWidth = Integer.parseInt(minWidthField.m_94155_().trim());
            chapter.setDefaultMinWidth(Math.max(0, minWidth));
        } catch (Exception ignored) {}
        
        chapter.setDefaultHideDependencyLines(hideLines);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int fieldX = x + 12;
        int fieldY = y + 20;
        int labelW = 160;

        // The panel's own rectangle (x, y, x + w, y + h) is passed to graphics before anything is
        // drawn, and the matching call at the end closes it. New drawing belongs between the two.
        graphics.m_280588_(x, y, x + w, y + h);

        graphics.m_280488_(getFont(), "§lDefault Quest Properties", fieldX, fieldY - 8, 0xFFFFFFAA);
        graphics.m_280488_(getFont(), "§7Applied to new quests in this chapter", fieldX, fieldY + 4, 0xFFAAAAAA);
        fieldY += 20;

        graphics.m_280488_(getFont(), "Default Quest Shape:", fieldX, fieldY, 0xFFFFFFFF);
        shapeField.m_253211_(fieldY);
        shapeField.m_252865_(fieldX + labelW);
        shapeField.m_88315_(graphics, mouseX, mouseY, partialTick);
        fieldY += 26;

        graphics.m_280488_(getFont(), "Default Quest Size:", fieldX, fieldY, 0xFFFFFFFF);
        sizeField.m_253211_(fieldY);
        sizeField.m_252865_(fieldX + labelW);
        sizeField.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280488_(getFont(), "(0.5 - 3.0)", fieldX + labelW + 88, fieldY, 0xFF888888);
        fieldY += 26;

        graphics.m_280488_(getFont(), "Default Min Width:", fieldX, fieldY, 0xFFFFFFFF);
        minWidthField.m_253211_(fieldY);
        minWidthField.m_252865_(fieldX + labelW);
        minWidthField.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280488_(getFont(), "(min panel width)", fieldX + labelW + 88, fieldY, 0xFF888888);
        fieldY += 30;

        graphics.m_280488_(getFont(), "Dependency Lines:", fieldX, fieldY, 0xFFFFFFFF);
        hideLinesBtn.m_253211_(fieldY);
        hideLinesBtn.m_252865_(fieldX + labelW);
        hideLinesBtn.m_88315_(graphics, mouseX, mouseY, partialTick);

        graphics.m_280618_();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The toggle button gets first claim on the click. The base panel's handling runs only
        // when the button doesn't take it.
        if (hideLinesBtn.m_6375_(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
