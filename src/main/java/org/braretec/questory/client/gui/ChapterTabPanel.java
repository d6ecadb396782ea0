/*
 * Abstract base for the chapter editor's tab panels. It holds the editor, the panel's fixed
 * bounds, and a list of text fields. Subclasses fill in loading, saving and drawing. The default
 * click handling manages focus among fields made through createField. The default scrolling
 * changes scrollOffset by 20 per event while the pointer is inside the panel.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.ChapterData;

/**
 * Base class for each tab's content panel in the chapter editor.
 */
public abstract class ChapterTabPanel {
    protected final ChapterArtEditorScreen editor;
    protected final int x, y, w, h;
    /**
     * Every field made by createField, in creation order; mouseClicked walks this list for focus.
     */
    protected final List<EditBox> fields = new ArrayList<>();
    /**
     * Vertical scroll amount, kept at 0 or above.
     */
    protected int scrollOffset = 0;

    public ChapterTabPanel(ChapterArtEditorScreen editor, int x, int y, int w, int h) {
        this.editor = editor;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Load chapter data into this panel.
     */
    public abstract void loadFromChapter(ChapterData chapter);

    /**
     * Save this panel's data back to chapter.
     */
    public abstract void saveToChapter(ChapterData chapter);

    /**
     * Render this panel.
     */
    public abstract void render(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /**
     * Handle mouse click.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // All fields are unfocused first, so at most one field holds focus after the click.
        for (EditBox field : fields) {
            field.m_93692_(false);
        }
        for (EditBox field : fields) {
            // The first field in creation order that accepts the click gets focus. A click on none
            // of them leaves every field unfocused and returns false.
            if (field.m_6375_(mouseX, mouseY, button)) {
                field.m_93692_(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Handle mouse scroll.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            // Bounds include the right and bottom edges. Each event shifts by 20 in the opposite
            // direction to delta, for example 40 becomes 20 on a positive delta.
            scrollOffset = (int) Math.max(0, scrollOffset - Math.signum(delta) * 20);
            return true;
        }
        return false;
    }

    protected EditBox createField(int fx, int fy, int fw, String hint) {
        // Fields are 18px tall. The hint is used both as the box's message and in m_257771_.
        EditBox box = new EditBox(editor.getFont(), fx, fy, fw, 18, Component.m_237113_(hint));
        box.m_257771_(Component.m_237113_(hint));
        box.m_94186_(true);
        // Registering the box here is what lets mouseClicked manage its focus.
        fields.add(box);
        return box;
    }

    protected Font getFont() {
        return editor.getFont();
    }

    protected Minecraft getMinecraft() {
        return editor.getMinecraft();
    }

    public List<EditBox> getFields() {
        // Returns the live list, so callers see and can change the same fields the panel uses.
        return fields;
    }
}
