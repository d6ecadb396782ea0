/*
 * Shows a chapter's id, title and always-invisible flag as one tab panel, and writes back only the
 * title and the flag. The constructor builds the widgets once, loadFromChapter fills them and
 * syncs the toggle label, and saveToChapter reads them. render lays the widgets out beside their
 * labels each frame and adds explanatory lines below them, and mouseClicked routes clicks to the
 * toggle button first.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.ChapterData;

public class ChapterGeneralTabPanel extends ChapterTabPanel {

    private EditBox idField;
    private EditBox titleField;
    private Button alwaysInvisibleBtn;
    /**
     * Holds the toggle between loadFromChapter and saveToChapter. The button label is always
     * rebuilt from this value, never read back from the button.
     */
    private boolean alwaysInvisible = false;

    public ChapterGeneralTabPanel(ChapterArtEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
        initWidgets();
    }

    private void initWidgets() {
        int fieldX = x + 140;
        int fieldY = y + 20;
        // Width is capped at 400 but shrinks on narrow panels: with w = 500 it is 340, and with w
        // = 700 it is 400.
        int fieldW = Math.min(400, w - 160);

        idField = createField(fieldX, fieldY, fieldW, "chapter_id");
        // Both text fields get the same call, the id field with 200 and the title field with 500.
        idField.m_94199_(200);
        fieldY += 26;

        titleField = createField(fieldX, fieldY, fieldW, "Chapter Title");
        titleField.m_94199_(500);
        fieldY += 30;

        alwaysInvisibleBtn = Button.m_253074_(Component.m_237113_("Always Invisible: No"), b -> toggleAlwaysInvisible())
                .m_252987_(fieldX, fieldY, 160, 20).m_253136_();
    }

    private void toggleAlwaysInvisible() {
        alwaysInvisible = !alwaysInvisible;
        alwaysInvisibleBtn.m_93666_(Component.m_237113_("Always Invisible: " + (alwaysInvisible ? "Yes" : "No")));
    }

    @Override
    public void loadFromChapter(ChapterData chapter) {
        // The id is shown here, but saveToChapter never reads idField, so edits to it are not
        // written back.
        idField.m_94144_(chapter.getId());
        titleField.m_94144_(chapter.getTitle());
        alwaysInvisible = chapter.isAlwaysInvisible();
        alwaysInvisibleBtn.m_93666_(Component.m_237113_("Always Invisible: " + (alwaysInvisible ? "Yes" : "No")));
    }

    @Override
    public void saveToChapter(ChapterData chapter) {
        // A blank or all-space title falls back to the chapter's id: "   " trims to "", so the
        // title becomes getId(). Any other text is stored trimmed.
        chapter.setTitle(titleField.m_94155_().trim().isEmpty() ? chapter.getId() : titleField.m_94155_().trim());
        chapter.setAlwaysInvisible(alwaysInvisible);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int fieldX = x + 12;
        int fieldY = y + 20;
        // render's column is fieldX + labelW = x + 132, passed to each widget every frame, so it
        // replaces the x + 140 used in initWidgets.
        int labelW = 120;

        graphics.m_280588_(x, y, x + w, y + h);

        graphics.m_280488_(getFont(), "§lChapter Information", fieldX, fieldY - 8, 0xFFFFFFAA);
        
        graphics.m_280488_(getFont(), "ID:", fieldX, fieldY, 0xFFFFFFFF);
        idField.m_253211_(fieldY);
        idField.m_252865_(fieldX + labelW);
        idField.m_88315_(graphics, mouseX, mouseY, partialTick);
        fieldY += 26;

        graphics.m_280488_(getFont(), "Title:", fieldX, fieldY, 0xFFFFFFFF);
        titleField.m_253211_(fieldY);
        titleField.m_252865_(fieldX + labelW);
        titleField.m_88315_(graphics, mouseX, mouseY, partialTick);
        fieldY += 30;

        graphics.m_280488_(getFont(), "Visibility:", fieldX, fieldY, 0xFFFFFFFF);
        alwaysInvisibleBtn.m_253211_(fieldY);
        alwaysInvisibleBtn.m_252865_(fieldX + labelW);
        alwaysInvisibleBtn.m_88315_(graphics, mouseX, mouseY, partialTick);
        fieldY += 26;

        // The three help lines sit 10 apart, starting 36 below the visibility row.
        fieldY += 10;
        graphics.m_280488_(getFont(), "§7ID: Stable identifier used for data storage", fieldX, fieldY, 0xFFAAAAAA);
        fieldY += 10;
        graphics.m_280488_(getFont(), "§7Title: Display name shown in quest book", fieldX, fieldY, 0xFFAAAAAA);
        fieldY += 10;
        graphics.m_280488_(getFont(), "§7Always Invisible: Hide this chapter from players", fieldX, fieldY, 0xFFAAAAAA);

        graphics.m_280618_();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The toggle button is tried first, and the base panel only sees clicks the button does
        // not take.
        if (alwaysInvisibleBtn.m_6375_(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
