/*
 * Modal screen that turns edits of a ChapterImage into a new ChapterImage. m_7856_ builds one
 * widget per property, filled from image and stacked down from y 60 - scrollOffset, and m_88315_
 * draws the matching labels using the same offsets. save parses every field into a new
 * ChapterImage and passes it to a consumer, doing nothing at all if any number fails to parse. The
 * image browser and color picker hand f_96541_ a picker screen, and their callbacks use
 * saveAndReopen so edits survive the rebuild. addHoverLine and m_6050_ move existing widgets by
 * changing their y, always sparing the fixed Save and Cancel buttons.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.UiScaleUtil;
import org.braretec.questory.quest.ChapterImage;

public class ChapterImageEditorScreen extends Screen {

    private final Screen parent;
    /**
     * Source of the values m_7856_ fills in. saveAndReopen replaces it with the last successfully
     * parsed result, so a rebuild shows the edits.
     */
    private ChapterImage image;
    /**
     * Caller's callback, used only by the Save button. saveAndReopen passes save its own consumer
     * instead.
     */
    private final Consumer<ChapterImage> onSave;

    private EditBox xField;
    private EditBox yField;
    private EditBox widthField;
    private EditBox heightField;
    private EditBox rotationField;
    private EditBox imageUrlField;
    private EditBox colorField;
    private EditBox alphaField;
    private EditBox orderField;
    private Button browseBtn;
    private Button colorPickerBtn;
    private EditBox clickUrlField;
    private EditBox depQuestIdField;
    /**
     * Hover line fields in top-to-bottom order. m_7856_ refills the list, addHoverLine appends to
     * it, and neither lets it grow past five.
     */
    private List<EditBox> hoverTextFields = new ArrayList<>();
    private Button addHoverBtn;
    private Button removeHoverBtn;
    private Button editorsOnlyBtn;
    private Button alignCornerBtn;
    private boolean editorsOnly = false;
    private boolean alignCorner = false;
    private Button saveBtn;
    private Button cancelBtn;
    /**
     * Pixels the content is shifted up by. m_7856_ and m_88315_ both start at 60 - scrollOffset,
     * so labels and rebuilt widgets stay aligned after scrolling.
     */
    private int scrollOffset = 0;

    public ChapterImageEditorScreen(Screen parent, ChapterImage image, Consumer<ChapterImage> onSave) {
        super(Component.m_237113_("Edit Chapter Image"));
        this.parent = parent;
        this.image = image;
        this.onSave = onSave;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        UiScaleUtil.warnIfEditorScaleNotOne(this, "chapter_image_editor");
        
        // larger modal
        int panelW = Math.min(600, f_96543_ - 40);
        // With f_96543_ at 500, panelW is min(600, 460) = 460, panelX is 20 and fieldW is 320. The
        // wide fields then start at panelX + 120 = 140.
        int panelX = (f_96543_ - panelW) / 2;
        int fieldY = 60 - scrollOffset;
        int fieldW = panelW - 140;

        // position and size
        xField = new EditBox(f_96547_, panelX + 120, fieldY, 80, 18, Component.m_237113_("x"));
        xField.m_94144_(String.valueOf(image.getX()));
        m_142416_(xField);

        yField = new EditBox(f_96547_, panelX + 220, fieldY, 80, 18, Component.m_237113_("y"));
        yField.m_94144_(String.valueOf(image.getY()));
        m_142416_(yField);

        fieldY += 24;
        widthField = new EditBox(f_96547_, panelX + 120, fieldY, 80, 18, Component.m_237113_("width"));
        widthField.m_94144_(String.valueOf(image.getWidth()));
        m_142416_(widthField);

        heightField = new EditBox(f_96547_, panelX + 220, fieldY, 80, 18, Component.m_237113_("height"));
        heightField.m_94144_(String.valueOf(image.getHeight()));
        m_142416_(heightField);

        fieldY += 24;
        rotationField = new EditBox(f_96547_, panelX + 120, fieldY, 100, 18, Component.m_237113_("rotation"));
        rotationField.m_94144_(String.valueOf(image.getRotation()));
        rotationField.m_257771_(Component.m_237113_("0-360 degrees"));
        m_142416_(rotationField);

        // image selection
        fieldY += 30;
        imageUrlField = new EditBox(f_96547_, panelX + 120, fieldY, fieldW - 90, 18, Component.m_237113_("image"));
        imageUrlField.m_94144_(image.getImageUrl());
        imageUrlField.m_257771_(Component.m_237113_("textures/chapter/image.png"));
        m_142416_(imageUrlField);

        browseBtn = Button.m_253074_(Component.m_237113_("Browse..."), b -> openImageBrowser())
                .m_252987_(panelX + 120 + fieldW - 85, fieldY, 80, 18)
                .m_253136_();
        m_142416_(browseBtn);

        // color and alpha
        fieldY += 24;
        colorField = new EditBox(f_96547_, panelX + 120, fieldY, 100, 18, Component.m_237113_("color"));
        colorField.m_94144_(image.getColor());
        colorField.m_257771_(Component.m_237113_("#FFFFFF"));
        m_142416_(colorField);

        colorPickerBtn = Button.m_253074_(Component.m_237113_("Pick..."), b -> openColorPicker())
                .m_252987_(panelX + 230, fieldY, 70, 18)
                .m_253136_();
        m_142416_(colorPickerBtn);

        fieldY += 24;
        alphaField = new EditBox(f_96547_, panelX + 120, fieldY, 80, 18, Component.m_237113_("alpha"));
        alphaField.m_94144_(String.valueOf(image.getAlpha()));
        alphaField.m_257771_(Component.m_237113_("0-255"));
        m_142416_(alphaField);

        // order
        fieldY += 24;
        orderField = new EditBox(f_96547_, panelX + 120, fieldY, 80, 18, Component.m_237113_("order"));
        orderField.m_94144_(String.valueOf(image.getOrder()));
        orderField.m_257771_(Component.m_237113_("z-index/layer"));
        m_142416_(orderField);

        // hover text - up to five existing lines, as many as the + button adds
        fieldY += 30;
        // Cleared first because m_7856_ runs again on this same instance through saveAndReopen.
        // Fields left from the earlier build would otherwise also be read by save.
        hoverTextFields.clear();
        // At most five existing lines get fields. save rebuilds hover text only from these
        // fields, so lines past the fifth are not carried over.
        if (!image.getHoverText().isEmpty()) {
            for (int i = 0; i < Math.min(5, image.getHoverText().size()); i++) {
                EditBox hoverField = new EditBox(f_96547_, panelX + 120, fieldY, fieldW, 18, Component.m_237113_("hover" + i));
                hoverField.m_94144_(image.getHoverText().get(i));
                hoverField.m_257771_(Component.m_237113_("Hover text line " + (i + 1)));
                m_142416_(hoverField);
                hoverTextFields.add(hoverField);
                fieldY += 20;
            }
        } else {
            // start with one empty field
            EditBox hoverField = new EditBox(f_96547_, panelX + 120, fieldY, fieldW, 18, Component.m_237113_("hover"));
            hoverField.m_257771_(Component.m_237113_("Hover text (optional)"));
            m_142416_(hoverField);
            hoverTextFields.add(hoverField);
            fieldY += 20;
        }

        // add hover line button
        addHoverBtn = Button.m_253074_(Component.m_237113_("+"), b -> addHoverLine())
                .m_252987_(panelX + 120 + fieldW + 4, fieldY - 20, 20, 18)
                .m_253136_();
        m_142416_(addHoverBtn);

        // click url
        fieldY += 10;
        clickUrlField = new EditBox(f_96547_, panelX + 120, fieldY, fieldW, 18, Component.m_237113_("click"));
        clickUrlField.m_94144_(image.getClickUrl());
        clickUrlField.m_257771_(Component.m_237113_("http://example.com (optional)"));
        m_142416_(clickUrlField);

        // options: editors only and align corner
        fieldY += 30;
        editorsOnly = image.isEditorsOnly();
        editorsOnlyBtn = Button.m_253074_(Component.m_237113_("Editors Only: " + (editorsOnly ? "Yes" : "No")), b -> {
            editorsOnly = !editorsOnly;
            editorsOnlyBtn.m_93666_(Component.m_237113_("Editors Only: " + (editorsOnly ? "Yes" : "No")));
        }).m_252987_(panelX + 120, fieldY, 140, 18).m_253136_();
        m_142416_(editorsOnlyBtn);

        fieldY += 22;
        alignCorner = image.isAlignToCorner();
        alignCornerBtn = Button.m_253074_(Component.m_237113_("Align To Corner: " + (alignCorner ? "Yes" : "No")), b -> {
            alignCorner = !alignCorner;
            alignCornerBtn.m_93666_(Component.m_237113_("Align To Corner: " + (alignCorner ? "Yes" : "No")));
        }).m_252987_(panelX + 120, fieldY, 140, 18).m_253136_();
        m_142416_(alignCornerBtn);

        // dependency quest id
        fieldY += 22;
        depQuestIdField = new EditBox(f_96547_, panelX + 120, fieldY, fieldW, 18, Component.m_237113_("dependency"));
        // A missing dependency shows as an empty field, and save leaves the dependency unset when
        // the field is blank.
        depQuestIdField.m_94144_(image.getDependencyQuestId() == null ? "" : image.getDependencyQuestId());
        depQuestIdField.m_257771_(Component.m_237113_("quest_id (optional)"));
        m_142416_(depQuestIdField);

        // fixed bottom buttons
        int btnY = f_96544_ - 32;
        saveBtn = Button.m_253074_(Component.m_237113_("Save"), b -> save(onSave))
                .m_252987_(panelX + panelW - 130, btnY, 60, 20)
                .m_253136_();
        m_142416_(saveBtn);

        // Cancel passes parent on without calling save, so onSave never hears of the edits.
        cancelBtn = Button.m_253074_(Component.m_237113_("Cancel"), b -> f_96541_.m_91152_(parent))
                .m_252987_(panelX + panelW - 65, btnY, 60, 20)
                .m_253136_();
        m_142416_(cancelBtn);
    }

    private void addHoverLine() {
        // At five lines further clicks do nothing. Below that, the list always holds at least one
        // field, since m_7856_ adds one even when image has none.
        if (hoverTextFields.size() < 5) {
            // An empty field goes below the last one, and the widgets below it move down a row.
            EditBox last = hoverTextFields.get(hoverTextFields.size() - 1);
            // Every widget at or below the last hover field's y moves down 20, except that field
            // and Save/Cancel. With the last field at y 200, the + button at 200 and Click URL at
            // 230 go to 220 and 250, and the new field takes 220.
            for (GuiEventListener c : m_6702_())
                if (c instanceof AbstractWidget w && w != last && w != saveBtn && w != cancelBtn && w.m_252907_() >= last.m_252907_())
                    w.m_253211_(w.m_252907_() + 20);
            EditBox hoverField = new EditBox(f_96547_, last.m_252754_(), last.m_252907_() + 20, last.m_5711_(), 18, Component.m_237113_("hover" + hoverTextFields.size()));
            hoverField.m_257771_(Component.m_237113_("Hover text line " + (hoverTextFields.size() + 1)));
            m_142416_(hoverField);
            hoverTextFields.add(hoverField);
        }
    }

    private void openImageBrowser() {
        // The picker's callback writes its result into the field and then saveAndReopen reopens this
        // same screen instance.
        f_96541_.m_91152_(new IconPickerScreen(this, imageUrlField.m_94155_(), result -> {
            imageUrlField.m_94144_(result);
            saveAndReopen();
        }));
    }

    private void openColorPicker() {
        // Unparseable text starts the picker at opaque white, the parseColor fallback.
        int currentColor = parseColor(colorField.m_94155_());
        f_96541_.m_91152_(new ColorPickerScreen(this, currentColor, color -> {
            // Only the low 24 bits are kept, so 0xFF3366CC is written as "#3366CC" and the field
            // never holds an alpha byte.
            colorField.m_94144_(String.format("#%06X", (0xFFFFFF & color)));
            saveAndReopen();
        }));
    }

    private List<EditBox> allFields() {
        // The order matters: saveAndReopen copies old to new fields by index, so the eleven fixed
        // fields come first and hover lines follow top to bottom.
        List<EditBox> all = new ArrayList<>(List.of(xField, yField, widthField, heightField, rotationField, imageUrlField,
                colorField, alphaField, orderField, clickUrlField, depQuestIdField));
        all.addAll(hoverTextFields);
        return all;
    }

    /**
     * Keeps every field in image (which the re-init reads back) and reopens this screen. After a
     * save that failed (a number that doesn't parse) the screen is rebuilt from the old image, so
     * the rebuilt fields, with as many hover lines as before, get back what the old ones held, in
     * order.
     */
    private void saveAndReopen() {
        ChapterImage before = image;
        List<EditBox> old = allFields();
        // On success the consumer swaps image for the parsed result. On failure save calls
        // nothing, so image stays the same object.
        save(kept -> image = kept);
        f_96541_.m_91152_(this);
        // A changed image means the rebuilt fields already hold the parsed values, so nothing
        // needs copying.
        if (image != before) return;
        while (allFields().size() < old.size()) addHoverLine();
        List<EditBox> now = allFields();
        for (int i = 0; i < old.size(); i++) now.get(i).m_94144_(old.get(i).m_94155_());
    }

    private int parseColor(String hex) {
        try {
            String clean = hex.trim();
            if (clean.startsWith("#"))
                clean = clean.substring(1);
            // "#3366cc" becomes 0x3366CC and, with the opaque alpha set, 0xFF3366CC. Any alpha
            // bits typed in are overwritten by the OR.
            return (int) Long.parseLong(clean, 16) | 0xFF000000;
        } catch (Exception e) {
            // Empty or non-hex text such as "red" falls back to opaque white.
            return 0xFFFFFFFF;
        }
    }

    private void save(Consumer<ChapterImage> onSave) {
        try {
            // The steps are all-or-nothing: x, y, alpha and order must be integers, and width,
            // height and rotation must be decimals. One bad value, such as "12.5" for x, skips the
            // rest and the consumer.
            ChapterImage updated = new ChapterImage(
                Integer.parseInt(xField.m_94155_().trim()),
                Integer.parseInt(yField.m_94155_().trim()),
                Double.parseDouble(widthField.m_94155_().trim()),
                Double.parseDouble(heightField.m_94155_().trim()),
                imageUrlField.m_94155_().trim()
            );
            updated.setRotation(Double.parseDouble(rotationField.m_94155_().trim()));
            updated.setColor(colorField.m_94155_().trim());
            updated.setAlpha(Integer.parseInt(alphaField.m_94155_().trim()));
            updated.setOrder(Integer.parseInt(orderField.m_94155_().trim()));
            updated.setClickUrl(clickUrlField.m_94155_().trim());
            updated.setEditorsOnly(editorsOnly);
            updated.setAlignToCorner(alignCorner);
            String depId = depQuestIdField.m_94155_().trim();
            // A blank field leaves the dependency unset rather than storing an empty id.
            if (!depId.isEmpty())
                updated.setDependencyQuestId(depId);
            
            // Collect all hover text lines
            for (EditBox hoverField : hoverTextFields) {
                String text = hoverField.m_94155_().trim();
                // Blank lines are dropped, so fields that were left empty add no hover text, and
                // the order of the rest is kept.
                if (!text.isEmpty()) {
                    updated.addHoverText(text);
                }
            }

            // The consumer runs only after every parse has succeeded.
            onSave.accept(updated);
            m_7522_(null);
        } catch (Exception e) {
            // invalid input is ignored
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        int panelW = Math.min(600, f_96543_ - 40);
        int panelX = (f_96543_ - panelW) / 2;
        // Labels use the same starting row as m_7856_, so they scroll with the widgets.
        int fieldY = 60 - scrollOffset;

        // title
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20, 0xFFFFFFFF);

        // section labels
        int labelX = panelX + 12;
        graphics.m_280488_(f_96547_, "§lPosition & Size", labelX, fieldY - 8, 0xFFFFFFAA);
        graphics.m_280488_(f_96547_, "X:", labelX, fieldY + 5, 0xFFFFFFFF);
        graphics.m_280488_(f_96547_, "Y:", labelX + 100, fieldY + 5, 0xFFFFFFFF);
        
        fieldY += 24;
        graphics.m_280488_(f_96547_, "Width:", labelX, fieldY + 5, 0xFFFFFFFF);
        graphics.m_280488_(f_96547_, "Height:", labelX + 100, fieldY + 5, 0xFFFFFFFF);
        
        fieldY += 24;
        graphics.m_280488_(f_96547_, "Rotation:", labelX, fieldY + 5, 0xFFFFFFFF);

        // 18 + 12 = 30, the same step m_7856_ takes before the image field. The section title sits
        // in between.
        fieldY += 18;
        graphics.m_280488_(f_96547_, "§lAppearance", labelX, fieldY, 0xFFFFFFAA);
        fieldY += 12;
        graphics.m_280488_(f_96547_, "Image URL:", labelX, fieldY + 5, 0xFFFFFFFF);

        fieldY += 24;
        graphics.m_280488_(f_96547_, "Color Tint:", labelX, fieldY + 5, 0xFFFFFFFF);

        fieldY += 24;
        graphics.m_280488_(f_96547_, "Alpha:", labelX, fieldY + 5, 0xFFFFFFFF);
        
        fieldY += 24;
        graphics.m_280488_(f_96547_, "Order:", labelX, fieldY + 5, 0xFFFFFFFF);

        fieldY += 18;
        graphics.m_280488_(f_96547_, "§lInteractivity", labelX, fieldY, 0xFFFFFFAA);
        fieldY += 12;
        graphics.m_280488_(f_96547_, "Hover Text:", labelX, fieldY + 5, 0xFFFFFFFF);
        // Each hover field takes 20, plus 10 of gap: with three lines the Click URL label lands 70
        // below Hover Text, just as the field does.
        fieldY += 20 * hoverTextFields.size() + 10;
        
        graphics.m_280488_(f_96547_, "Click URL:", labelX, fieldY + 5, 0xFFFFFFFF);

        // From the Click URL row, 18 + 12 + 22 + 22 = 74 reaches the dependency row, the same
        // total as the 30 + 22 + 22 steps in m_7856_.
        fieldY += 18;
        graphics.m_280488_(f_96547_, "§lOptions", labelX, fieldY, 0xFFFFFFAA);

        fieldY += 12;
        fieldY += 22; // editors only button position
        fieldY += 22; // align button position

        graphics.m_280488_(f_96547_, "Dependency:", labelX, fieldY + 5, 0xFFFFFFFF);

        // Labels are drawn first and the base class draws the widgets afterwards, over them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel event moves 20 regardless of its magnitude. The offset never goes below 0,
        // and the event is always consumed. The widgets above the fixed Save and Cancel move with
        // the labels.
        int before = scrollOffset;
        // With scrollOffset at 0, an upward wheel (positive delta) gives max(0, -20) = 0 and moves
        // nothing. A downward wheel gives 20 and raises every scrolling widget by 20. The shift is
        // computed from the clamped change, so widgets and labels stay in step.
        scrollOffset = (int) Math.max(0, scrollOffset - Math.signum(delta) * 20);
        for (GuiEventListener c : m_6702_())
            if (c instanceof AbstractWidget w && w != saveBtn && w != cancelBtn) w.m_253211_(w.m_252907_() + before - scrollOffset);
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
