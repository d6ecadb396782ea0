/*
 * Edits a quest link's linked quest id, x/y position, shape and size through text fields filled
 * from the given link. Save builds a new QuestLink from the fields instead of changing the one
 * passed in, hands it to onSave, then calls m_7522_(null); Cancel hands parent to m_91152_.
 * m_7856_ places the widgets and m_88315_ draws the panel and labels using the same 400-wide panel
 * and the same row steps, so layout changes must be made in both.
 */
package org.braretec.questory.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.QuestLink;

/**
 * Screen for editing all properties of a quest link.
 */
public class QuestLinkEditorScreen extends Screen {
    private final Screen parent;
    /**
     * Read only to fill the fields; this screen never modifies it.
     */
    private final QuestLink link;
    private final Consumer<QuestLink> onSave;

    private EditBox questIdField;
    private EditBox xField;
    private EditBox yField;
    private EditBox shapeField;
    private EditBox sizeField;
    private Button saveBtn;
    private Button cancelBtn;

    public QuestLinkEditorScreen(Screen parent, QuestLink link, Consumer<QuestLink> onSave) {
        super(Component.m_237113_("Edit Quest Link"));
        this.parent = parent;
        this.link = link;
        this.onSave = onSave;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int panelW = 400;
        int panelX = (this.f_96543_ - panelW) / 2;
        // The drawn panel starts at height/2 - 125, so a label at panelY + 45 lands at height/2 -
        // 80, the same row as this field, apart from integer rounding.
        int y = this.f_96544_ / 2 - 80;
        int rowSpacing = 30;
        // 260 px wide from panelX + 120, which leaves a 20 px margin inside the 400 px panel.
        int fieldW = panelW - 140;

        // Quest ID
        questIdField = new EditBox(this.f_96547_, panelX + 120, y, fieldW, 18, Component.m_237113_("quest_id"));
        questIdField.m_94144_(link.getLinkedQuestId());
        questIdField.m_257771_(Component.m_237113_("quest_id"));
        this.m_142416_(questIdField);
        y += rowSpacing;

        // Position X/Y
        xField = new EditBox(this.f_96547_, panelX + 120, y, 80, 18, Component.m_237113_("x"));
        xField.m_94144_(String.valueOf(link.getX()));
        this.m_142416_(xField);

        yField = new EditBox(this.f_96547_, panelX + 220, y, 80, 18, Component.m_237113_("y"));
        yField.m_94144_(String.valueOf(link.getY()));
        this.m_142416_(yField);
        y += rowSpacing;

        // Shape
        shapeField = new EditBox(this.f_96547_, panelX + 120, y, fieldW, 18, Component.m_237113_("shape"));
        shapeField.m_94144_(link.getShape());
        shapeField.m_257771_(Component.m_237113_("square, circle, hexagon..."));
        this.m_142416_(shapeField);
        // The step is 24, not rowSpacing; m_88315_ uses the same 24 before the Size label.
        y += 24;

        // Size
        sizeField = new EditBox(this.f_96547_, panelX + 120, y, 80, 18, Component.m_237113_("size"));
        sizeField.m_94144_(String.valueOf(link.getSize()));
        sizeField.m_257771_(Component.m_237113_("1.0"));
        this.m_142416_(sizeField);

        // Buttons
        int btnY = this.f_96544_ / 2 + 100;
        saveBtn = Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(panelX + panelW - 130, btnY, 60, 20)
                .m_253136_();
        this.m_142416_(saveBtn);

        // Cancel never calls onSave, so nothing from the fields is kept.
        cancelBtn = Button.m_253074_(Component.m_237113_("Cancel"), b -> this.f_96541_.m_91152_(parent))
                .m_252987_(panelX + panelW - 65, btnY, 60, 20)
                .m_253136_();
        this.m_142416_(cancelBtn);
    }

    /**
     * A non-integer x or y, a non-number size, or an exception from a setter lands in the catch
     * before onSave, which then is not called, and the screen stays open.
     */
    private void save() {
        try {
            // Create a new link with updated properties
            QuestLink updated = new QuestLink(
                    questIdField.m_94155_().trim(),
                    Integer.parseInt(xField.m_94155_().trim()),
                    Integer.parseInt(yField.m_94155_().trim())
            );
            // The trimmed text, even if empty, is passed on; nothing here checks it against the
            // hint list.
            updated.setShape(shapeField.m_94155_().trim());
            // Double.parseDouble also accepts forms such as "1e0"; this method passes the value on
            // without a range check.
            updated.setSize(Double.parseDouble(sizeField.m_94155_().trim()));

            onSave.accept(updated);
            // This runs only if onSave returned normally.
            this.m_7522_(null);
        } catch (Exception e) {
            // Invalid input, keep screen open
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        // The background and panel are drawn first, and the super call at the end draws the edit
        // boxes and buttons on top.
        this.m_280273_(g);

        int panelW = 400;
        int panelH = 250;
        int panelX = (this.f_96543_ - panelW) / 2;
        int panelY = (this.f_96544_ - panelH) / 2;

        // Panel background
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xE0101010);

        // Title
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        // Labels
        int labelX = panelX + 12;
        int y = panelY + 40;
        int rowSpacing = 30;

        // Quest section
        g.m_280488_(this.f_96547_, "§lLinked Quest", labelX, y - 8, 0xFFFFFFAA);
        g.m_280488_(this.f_96547_, "Quest ID:", labelX, y + 5, 0xFFFFFFFF);
        y += rowSpacing;

        // Position section
        g.m_280488_(this.f_96547_, "§lPosition", labelX, y - 8, 0xFFFFFFAA);
        g.m_280488_(this.f_96547_, "X:", labelX, y + 5, 0xFFFFFFFF);
        g.m_280488_(this.f_96547_, "Y:", labelX + 100, y + 5, 0xFFFFFFFF);
        y += rowSpacing;

        // Appearance section
        g.m_280488_(this.f_96547_, "§lAppearance", labelX, y - 8, 0xFFFFFFAA);
        g.m_280488_(this.f_96547_, "Shape:", labelX, y + 5, 0xFFFFFFFF);
        y += 24;
        g.m_280488_(this.f_96547_, "Size:", labelX, y + 5, 0xFFFFFFFF);
        g.m_280488_(this.f_96547_, "(0.5 - 3.0)", labelX + 210, y + 5, 0xFF888888);

        super.m_88315_(g, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
