package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.Quest;

/**
 * Abstract base class for all quest editor tab panels.
 */
public abstract class TabPanel {
    protected final QuestEditorScreen editor;
    protected final int x, y, w, h;
    protected final List<EditBox> fields = new ArrayList<>();
    protected int scrollOffset = 0;

    public TabPanel(QuestEditorScreen editor, int x, int y, int w, int h) {
        this.editor = editor;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Load data from the quest into this tab's fields and UI.
     */
    public abstract void loadFromQuest(Quest quest);

    /**
     * Save data from this tab's fields and UI into the quest.
     */
    public abstract void saveToQuest(Quest quest);

    /**
     * Render this tab's contents.
     */
    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Handle mouse click events.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Default implementation delegates to fields
        for (EditBox field : fields) {
            // Every field loses focus first, so at most one field is focused after a click.
            field.m_93692_(false);
        }
        for (EditBox field : fields) {
            // The first field that accepts the click takes focus and consumes it; a click on no
            // field leaves all of them unfocused.
            if (field.m_6375_(mouseX, mouseY, button)) {
                field.m_93692_(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Handle mouse scroll events.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            // Each event scrolls 20 pixels whatever the size of the delta, and the offset never
            // goes below 0.
            scrollOffset = (int)Math.max(0, scrollOffset - Math.signum(delta) * 20);
            return true;
        }
        return false;
    }

    /**
     * Create and register a field.
     */
    protected EditBox createField(int x, int y, int w, String placeholder) {
        // Fields are 18 pixels tall, and the placeholder is used both as the message and as the
        // hint text.
        EditBox box = new EditBox(editor.getFont(), x, y, w, 18, Component.m_237113_(placeholder));
        box.m_257771_(Component.m_237113_(placeholder));
        box.m_94186_(true);
        // Registering the field here is what lets the default click handling focus it.
        fields.add(box);
        return box;
    }

    /**
     * Get the font from the editor.
     */
    protected Font getFont() {
        return editor.getFont();
    }

    /**
     * Get the minecraft instance from the editor.
     */
    protected Minecraft getMinecraft() {
        return editor.getMinecraft();
    }

    /**
     * Get all fields in this tab.
     */
    public List<EditBox> getFields() {
        // This returns the live list, so changes to it also change click routing.
        return fields;
    }
}
