/*
 * Edits a quest's general properties (ID, title, description, icon, group, tags, position, shape,
 * size, icon scale and hidden flag) through text boxes and buttons. loadFromQuest copies a Quest
 * into the widgets, and saveToQuest writes them back with trimming, defaults and clamping. Before
 * each frame and each click, updateFieldPositions places every widget from the panel origin and
 * scrollOffset, and render draws the labels at the same offsets. The Edit, Texture, Entity,
 * Position and Design buttons open sub-screens: each first flushes this tab into the working
 * quest, then its callback applies the result through the editor. The visibility choice is held in
 * this panel until saveToQuest.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.braretec.questory.quest.Quest;

/**
 * General tab for quest properties.
 * Includes identity, organization (group/tags), position, basic appearance (shape/size/icon scale) and visibility.
 */
public class GeneralTabPanel extends TabPanel {
    private EditBox idField;  // Editable quest ID
    private EditBox titleField;
    private Button titleEditBtn;
    private EditBox descField;
    private Button descEditBtn;
    private EditBox iconField;
    private Button iconBrowseBtn;
    private Button entityBrowseBtn;
    private EditBox groupField;
    private EditBox tagsField;
    private EditBox xField;
    private EditBox yField;
    private Button positionBtn;
    private EditBox shapeField;
    private EditBox sizeField;
    private EditBox iconScaleField;
    private Button hiddenBtn;
    private Button shapeDesignBtn;
    // Entity icon modifier fields (created but never laid out or rendered)
    private EditBox entityFitField;
    private EditBox entityMinField;
    private EditBox entityMaxField;
    private EditBox entitySpinField;
    private EditBox entityBobField;
    private EditBox entityBobSpeedField;

    /**
     * Local copy of the quest's hidden flag; the button label mirrors it, and it reaches the quest
     * only through saveToQuest.
     */
    private boolean hidden = false;

    /**
     * initWidgets reads the inherited x, y, w and scrollOffset, so it must run after the super
     * call has set up the panel.
     */
    public GeneralTabPanel(QuestEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
        initWidgets();
    }

    /**
     * The designer starts from the shape text in the box, not from the quest, so unsaved typing is
     * carried into it.
     */
    private void openShapeDesigner() {
        // Save current state to working quest before opening designer
        editor.saveCurrentTabToQuest();
        String initial = shapeField.m_94155_();
        getMinecraft().m_91152_(new ShapeDesignerScreen(editor, initial, newShape -> {
            // A null or blank result keeps the text the designer was opened with; for example,
            // returning "  " leaves "circle" as "circle". Any other result is trimmed.
            String val = (newShape == null || newShape.isBlank()) ? initial : newShape.trim();
            // Both the visible box and the quest get the value, so a later saveToQuest that reads
            // the box writes the same shape back.
            shapeField.m_94144_(val);
            editor.updateQuest(q -> q.setShape(val));
            // Return to editor
            getMinecraft().m_91152_(editor);
        }));
    }

    private static Map<String, String> parseEntityMods(String icon) {
        Map<String, String> map = new HashMap<>();
        try {
            String raw = icon.substring("entity:".length()).trim();
            int semi = raw.indexOf(';');
            if (semi < 0) return map;
            String rest = raw.substring(semi + 1);
            for (String part : rest.split(";")) {
                String p = part.trim(); if (p.isEmpty()) continue;
                int eq = p.indexOf('=');
                if (eq > 0) {
                    String k = p.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    String v = p.substring(eq + 1).trim();
                    map.put(k, v);
                }
            }
        } catch (Exception ignored) {}
        return map;
    }

    private static String buildEntityIconString(String current, String fit, String min, String max, String spin, String bob, String bobSpeed) {
        try {
            String raw = current.substring("entity:".length()).trim();
            int semi = raw.indexOf(';');
            String id = semi >= 0 ? raw.substring(0, semi).trim() : raw;
            List<String> mods = new ArrayList<>();
            if (fit != null && !fit.isBlank()) mods.add("fit="+fit.trim());
            if (min != null && !min.isBlank()) mods.add("min="+min.trim());
            if (max != null && !max.isBlank()) mods.add("max="+max.trim());
            if (spin != null && !spin.isBlank()) mods.add("spin="+spin.trim());
            if (bob != null && !bob.isBlank()) mods.add("bob="+bob.trim());
            if (bobSpeed != null && !bobSpeed.isBlank()) mods.add("bob_speed="+bobSpeed.trim());
            if (mods.isEmpty()) return "entity:"+id;
            StringBuilder sb = new StringBuilder("entity:").append(id).append("; ");
            for (int i=0;i<mods.size();i++) { if (i>0) sb.append("; "); sb.append(mods.get(i)); }
            return sb.toString();
        } catch (Exception e) { return current; }
    }

    /**
     * Unlike the other pickers, this one also receives a suggested pixel size computed from the
     * working quest after the flush.
     */
    private void openEntityPicker() {
        // Save current state to working quest before opening picker
        editor.saveCurrentTabToQuest();
        int suggestedPx = suggestIconPx(editor.getWorkingQuest());
        getMinecraft().m_91152_(new EntityPickerScreen(editor, iconField.m_94155_(), result -> {
            // The chosen icon string is written straight onto the working quest object rather than
            // through editor.updateQuest.
            editor.getWorkingQuest().setIcon(result);
            getMinecraft().m_91152_(editor);
        }, suggestedPx));
    }

    /**
     * Returns 42 for a null quest. Otherwise it scales 64 by size and icon scale, each floored at
     * 0.5, clamps that to 20..96, takes 65% rounded, then clamps to 64..128. Example: size 1.0 and
     * scale 1.0 give 64, then 64, then 41.6 rounded to 42, and finally 64.
     */
    private int suggestIconPx(Quest q) {
        if (q == null) return 42;
        double base = 64.0 * Math.max(0.5, q.getSize()) * Math.max(0.5, q.getIconScale());
        double clamped = Math.max(20.0, Math.min(96.0, base));
        int iconPx = (int) Math.round(clamped * 0.65);
        return Math.max(64, Math.min(128, iconPx));
    }

    /**
     * Get the current value from the ID field (for external validation)
     */
    public String getIdFieldValue() {
        // Returns the raw box text without trimming, while saveToQuest trims it before use, so
        // callers comparing IDs should trim too.
        return idField.m_94155_();
    }

    /**
     * Sets the starting bounds of every widget in a single column. Labels take 120 px, inputs
     * start at fieldX + 120, and rows step 26 px, with 30 px after the icon and position rows and
     * 12 px more before each section. updateFieldPositions recomputes these offsets each frame, so
     * both methods must change together.
     */
    private void initWidgets() {
        int fieldX = x + 12;
        int fieldY = y + 12 - scrollOffset;
        // With w = 424: fieldW = 400 and inputW = 400 - 120 - 8 = 272. Narrower panels shrink
        // every input, and a very small w can make the derived widths negative.
        int fieldW = Math.min(400, w - 24);
        int labelW = 120;
        int inputW = fieldW - labelW - 8;

        // Identity section
        // ID field (editable)
        idField = createField(fieldX + labelW, fieldY, inputW, "quest_id");
        idField.m_94199_(200);
        // Each validated field reports every change under a fixed key ("questId", "title", "xPos",
        // "yPos", "size", "iconScale"). render asks for indicators under the same keys, so a
        // renamed key must change in both places. Validation is skipped when the editor has none.
        idField.m_94151_(value -> {
            if (editor.getFieldValidation() != null) {
                editor.getFieldValidation().validate("questId", value);
            }
        });
        fieldY += 26;

        // Title (single-line with multiline editor button for larger text)
        int titleW = inputW - 70;
        // inputW - 70 leaves a 4 px gap and a 66 px Edit button inside the input width; with
        // inputW 272 the title box is 202 wide and the button starts 206 px into the column.
        titleField = createField(fieldX + labelW, fieldY, titleW, "Quest Title");
        titleField.m_94199_(500);
        titleField.m_94151_(value -> {
            if (editor.getFieldValidation() != null) {
                editor.getFieldValidation().validate("title", value);
            }
        });
        titleEditBtn = Button.m_253074_(Component.m_237113_("Edit..."), b -> openTitleEditor())
                .m_252987_(fieldX + labelW + titleW + 4, fieldY, 66, 18).m_253136_();
        fieldY += 26;

        // Description
        int descW = inputW - 70;
        descField = createField(fieldX + labelW, fieldY, descW, "Enter quest description...");
        descField.m_94199_(500);
        descEditBtn = Button.m_253074_(Component.m_237113_("Edit..."), b -> openDescriptionEditor())
                .m_252987_(fieldX + labelW + descW + 4, fieldY, 66, 18).m_253136_();
        fieldY += 26;

        // Icon
        int iconW = inputW - 160;
        // inputW - 160 leaves room for two 76 px buttons with 4 px gaps: 112 + 4 + 76 + 4 + 76 =
        // 272 for inputW 272. The Entity button therefore sits 80 px right of the Texture button.
        iconField = createField(fieldX + labelW, fieldY, iconW, "minecraft:writable_book");
        iconField.m_94199_(200);
        iconBrowseBtn = Button.m_253074_(Component.m_237113_("Texture..."), b -> openIconPicker())
                .m_252987_(fieldX + labelW + iconW + 4, fieldY, 76, 18).m_253136_();
        entityBrowseBtn = Button.m_253074_(Component.m_237113_("Entity..."), b -> openEntityPicker())
                .m_252987_(fieldX + labelW + iconW + 4 + 80, fieldY, 76, 18).m_253136_();
        // Entity icon modifier rows (created here, but not repositioned or rendered)
        fieldY += 30;
        entityFitField = createField(fieldX + labelW, fieldY, 60, "");
        entityMinField = createField(fieldX + labelW + 66, fieldY, 60, "");
        entityMaxField = createField(fieldX + labelW + 132, fieldY, 60, "");
        fieldY += 24;
        entitySpinField = createField(fieldX + labelW, fieldY, 60, "");
        entityBobField = createField(fieldX + labelW + 66, fieldY, 60, "");
        entityBobSpeedField = createField(fieldX + labelW + 132, fieldY, 60, "");
        fieldY += 10;

        fieldY += 12;

        // Organization section
        groupField = createField(fieldX + labelW, fieldY, inputW, "default");
        groupField.m_94199_(200);
        fieldY += 26;

        tagsField = createField(fieldX + labelW, fieldY, inputW, "comma, separated, tags");
        tagsField.m_94199_(500);
        fieldY += 26;

        // Position (X/Y on one line)
        int halfW = (inputW - 90) / 2;
        // halfW = (inputW - 90) / 2, 91 for inputW 272. X starts at offset 0, Y at 95, and the 82
        // px Position button at 2 * 91 + 8 = 190, ending at 272. An odd remainder from the integer
        // division is dropped.
        xField = createField(fieldX + labelW, fieldY, halfW, "0");
        xField.m_94151_(value -> {
            if (editor.getFieldValidation() != null) {
                editor.getFieldValidation().validate("xPos", value);
            }
        });
        yField = createField(fieldX + labelW + halfW + 4, fieldY, halfW, "0");
        yField.m_94151_(value -> {
            if (editor.getFieldValidation() != null) {
                editor.getFieldValidation().validate("yPos", value);
            }
        });
        positionBtn = Button.m_253074_(Component.m_237113_("Position..."), b -> openPositionPicker())
                .m_252987_(fieldX + labelW + halfW * 2 + 8, fieldY, 82, 18).m_253136_();
        fieldY += 30;

        fieldY += 12;

        // Basic appearance section
        // Shape (text + designer button)
        int shapeW = inputW - 90;
        // inputW - 90 gives 182 for inputW 272, and the 84 px Design button starts 4 px after it.
        shapeField = createField(fieldX + labelW, fieldY, shapeW, "square (or circle, hexagon...)");
        shapeDesignBtn = Button.m_253074_(Component.m_237113_("Design..."), b -> openShapeDesigner())
                .m_252987_(fieldX + labelW + shapeW + 4, fieldY, 84, 18).m_253136_();
        shapeField.m_94199_(100);
        fieldY += 26;

        // Size
        sizeField = createField(fieldX + labelW, fieldY, 80, "1.0");
        // Size and icon scale are only reported to validation here; the range limit is applied
        // later in saveToQuest.
        sizeField.m_94151_(value -> {
            if (editor.getFieldValidation() != null) {
                editor.getFieldValidation().validate("size", value);
            }
        });
        fieldY += 26;

        // Icon scale
        iconScaleField = createField(fieldX + labelW, fieldY, 80, "1.0");
        iconScaleField.m_94151_(value -> {
            if (editor.getFieldValidation() != null) {
                editor.getFieldValidation().validate("iconScale", value);
            }
        });
        fieldY += 26;

        // Hidden toggle
        hiddenBtn = Button.m_253074_(Component.m_237113_("Hidden: No"), b -> toggleHidden())
                .m_252987_(fieldX + labelW, fieldY, 120, 20).m_253136_();
    }

    /**
     * Only flips the local flag and its label; the quest is unchanged until saveToQuest runs.
     */
    private void toggleHidden() {
        hidden = !hidden;
        hiddenBtn.m_93666_(Component.m_237113_("Hidden: " + (hidden ? "Yes" : "No")));
    }

    /**
     * The flush stores any typed edits in the working quest before the sub-screen replaces this
     * one, so they are not lost when the callback updates the quest. The same order is kept by the
     * other openers.
     */
    private void openTitleEditor() {
        // Save current state before opening editor
        editor.saveCurrentTabToQuest();

        // The editor starts with the box's current text, and its result replaces the quest title
        // through editor.updateQuest before the editor screen is shown again.
        MultilineTextEditorScreen titleEditor = new MultilineTextEditorScreen(editor, titleField.m_94155_(), result -> {
            editor.updateQuest(quest -> quest.setTitle(result));
            getMinecraft().m_91152_(editor);
        });
        titleEditor.setCustomTitle(Component.m_237113_("Edit Title (recommended: single line)"));
        getMinecraft().m_91152_(titleEditor);
    }

    private void openDescriptionEditor() {
        // Save current state before opening editor
        editor.saveCurrentTabToQuest();

        getMinecraft().m_91152_(new MultilineTextEditorScreen(editor, descField.m_94155_(), result -> {
            editor.updateQuest(quest -> quest.setDescription(result));
            getMinecraft().m_91152_(editor);
        }));
    }

    /**
     * The picker starts from the icon box text; its result goes through editor.updateQuest, as in
     * the title and description editors.
     */
    private void openIconPicker() {
        // Save current state before opening picker
        editor.saveCurrentTabToQuest();

        getMinecraft().m_91152_(new IconPickerScreen(editor, iconField.m_94155_(), result -> {
            editor.updateQuest(quest -> quest.setIcon(result));
            getMinecraft().m_91152_(editor);
        }));
    }

    /**
     * The picker receives the working quest itself, and its callback sets X and Y together inside
     * one updateQuest call.
     */
    private void openPositionPicker() {
        // Save current state before opening picker
        editor.saveCurrentTabToQuest();

        getMinecraft().m_91152_(new QuestPositionPickerScreen(editor, editor.getWorkingQuest(), (x, y) -> {
            editor.updateQuest(quest -> {
                quest.setX(x);
                quest.setY(y);
            });
        }));
    }

    @Override
    public void loadFromQuest(Quest quest) {
        // Expects a non-null quest, and non-null tags and shape, since getShape().isEmpty() and
        // String.join are called on them.
        System.out.println("[GeneralTab] loadFromQuest() - Loading quest: " + quest.getId() + ", Title: " + quest.getTitle() + ", Icon: " + quest.getIcon());

        // Identity
        idField.m_94144_(quest.getId());
        titleField.m_94144_(quest.getTitle());
        descField.m_94144_(quest.getDescription());
        iconField.m_94144_(quest.getIcon());
        System.out.println("[GeneralTab] loadFromQuest() - Set iconField to: " + iconField.m_94155_());

        // Organization
        groupField.m_94144_(quest.getGroup());
        // Tags are joined with ", ", which saveToQuest splits on commas and trims, so a tag list
        // survives a load/save round trip unchanged unless a tag itself contains a comma.
        tagsField.m_94144_(String.join(", ", quest.getTags()));
        xField.m_94144_(String.valueOf(quest.getX()));
        yField.m_94144_(String.valueOf(quest.getY()));

        // Basic appearance
        shapeField.m_94144_(quest.getShape().isEmpty() ? "" : quest.getShape());
        sizeField.m_94144_(String.valueOf(quest.getSize()));
        iconScaleField.m_94144_(String.valueOf(quest.getIconScale()));

        // Visibility
        hidden = quest.isHidden();
        // The label is rebuilt here as well as in toggleHidden, because loading can change the
        // flag without a click.
        hiddenBtn.m_93666_(Component.m_237113_("Hidden: " + (hidden ? "Yes" : "No")));

        System.out.println("[GeneralTab] loadFromQuest() - Loaded fields - ID: " + idField.m_94155_() + ", Title: " + titleField.m_94155_());
    }

    @Override
    public void saveToQuest(Quest quest) {
        System.out.println("[GeneralTab] saveToQuest() - BEFORE save - Quest ID: " + quest.getId() + ", Title: " + quest.getTitle());
        System.out.println("[GeneralTab] saveToQuest() - Field values - ID: " + idField.m_94155_() + ", Title: " + titleField.m_94155_());

        // Identity
        String newId = idField.m_94155_().trim();
        // A blank ID box keeps the quest's existing ID; the ID is only replaced when the trimmed
        // text is non-empty and differs.
        if (!newId.isEmpty() && !newId.equals(quest.getId())) {
            String oldId = quest.getId();
            quest.setId(newId);
            System.out.println("[GeneralTab] saveToQuest() - ID changed from '" + oldId + "' to '" + newId + "'");
        }
        // A blank title falls back to the quest ID, read after any rename above, so renaming to
        // "gather_wood" with an empty title sets the title to "gather_wood".
        quest.setTitle(titleField.m_94155_().trim().isEmpty() ? quest.getId() : titleField.m_94155_().trim());
        quest.setDescription(descField.m_94155_());
        // A blank icon box saves "minecraft:writable_book", the same text the box shows as its
        // hint; a blank group likewise saves "default".
        String iconVal = iconField.m_94155_().trim().isEmpty() ? "minecraft:writable_book" : iconField.m_94155_().trim();
        quest.setIcon(iconVal);

        // Organization
        quest.setGroup(groupField.m_94155_().trim().isEmpty() ? "default" : groupField.m_94155_().trim());

        // Tags
        quest.getTags().clear();
        // The tag list is cleared first and rebuilt from the box; "wood, , stone," yields "wood"
        // and "stone", since blank pieces after trimming are dropped. Repeated tags are passed to
        // addTag as written.
        String[] tags = tagsField.m_94155_().split(",");
        for (String tag : tags) {
            String t = tag.trim();
            if (!t.isEmpty()) quest.addTag(t);
        }

        // Position
        try {
            // Text that is not a plain integer, such as "12.5" or "", throws and is ignored,
            // leaving the quest's previous coordinate in place.
            quest.setX(Integer.parseInt(xField.m_94155_().trim()));
        } catch (Exception ignored) {}
        try {
            quest.setY(Integer.parseInt(yField.m_94155_().trim()));
        } catch (Exception ignored) {}

        // Basic appearance
        quest.setShape(shapeField.m_94155_().trim());
        try {
            // Size is clamped to 0.1..5.0: "7" saves 5.0, "0" saves 0.1, and unparsable text keeps
            // the old size.
            double size = Double.parseDouble(sizeField.m_94155_().trim());
            // Clamp to reasonable range
            quest.setSize(Math.max(0.1, Math.min(5.0, size)));
        } catch (Exception ignored) {}
        try {
            // Icon scale is clamped to 0.1..3.0 in the same way, so "4" saves 3.0.
            double scale = Double.parseDouble(iconScaleField.m_94155_().trim());
            // Clamp to reasonable range
            quest.setIconScale(Math.max(0.1, Math.min(3.0, scale)));
        } catch (Exception ignored) {}

        // Visibility
        quest.setHidden(hidden);

        System.out.println("[GeneralTab] saveToQuest() - AFTER save - Quest ID: " + quest.getId() + ", Title: " + quest.getTitle());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are repositioned before drawing so they follow the current scrollOffset and
        // panel bounds, which can differ from those used in initWidgets.
        updateFieldPositions();

        int fieldX = x + 12;
        int fieldY = y + 12 - scrollOffset;
        int labelW = 120;

        // The panel rectangle is passed to the call pair that brackets all drawing in this method;
        // the matching closing call is the last statement.
        g.m_280588_(x, y, x + w, y + h);

        // Section: Identity
        g.m_280488_(getFont(), "§lIdentity", fieldX, fieldY - 12, 0xFFFFFFAA);

        // Each label uses the same running fieldY as updateFieldPositions, so the step sizes here
        // must match that method row for row.
        g.m_280488_(getFont(), "ID:", fieldX, fieldY, 0xFFFFFFFF);
        idField.m_88315_(g, mouseX, mouseY, partialTick);
        if (editor.getFieldValidation() != null) {
            editor.getFieldValidation().renderFieldIndicator(g, getFont(), idField, "questId", mouseX, mouseY);
        }
        fieldY += 26;

        g.m_280488_(getFont(), "Title:", fieldX, fieldY, 0xFFFFFFFF);
        titleField.m_88315_(g, mouseX, mouseY, partialTick);
        if (editor.getFieldValidation() != null) {
            editor.getFieldValidation().renderFieldIndicator(g, getFont(), titleField, "title", mouseX, mouseY);
        }
        titleEditBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 26;

        g.m_280488_(getFont(), "Description:", fieldX, fieldY, 0xFFFFFFFF);
        descField.m_88315_(g, mouseX, mouseY, partialTick);
        descEditBtn.m_88315_(g, mouseX, mouseY, partialTick);
        // Description preview (first 40 chars)
        String desc = descField.m_94155_();
        // The preview appears only when the description has a line break. It takes the first 40
        // characters, turns line breaks into spaces and appends "...". For example, "Line
        // one\nLine two" is drawn as "Line one Line two..." 20 px below the row.
        if (desc.contains("\n")) {
            String preview = desc.substring(0, Math.min(40, desc.length())).replace("\n", " ") + "...";
            g.m_280488_(getFont(), "§7" + preview, fieldX + labelW, fieldY + 20, 0xFF888888);
        }
        fieldY += 26;

        // Recomputed here from w rather than stored, so it tracks the current panel width the same
        // way updateFieldPositions does.
        int inputW = Math.min(400, w - 24) - labelW - 8;
        int iconW = inputW - 160;
        g.m_280488_(getFont(), "Icon:", fieldX, fieldY, 0xFFFFFFFF);
        iconField.m_88315_(g, mouseX, mouseY, partialTick);
        iconBrowseBtn.m_88315_(g, mouseX, mouseY, partialTick);
        entityBrowseBtn.m_88315_(g, mouseX, mouseY, partialTick);
        // Entity modifier fields are not rendered
        fieldY += 30;

        // Section: Organization
        g.m_280488_(getFont(), "§lOrganization", fieldX, fieldY, 0xFFFFFFAA);
        fieldY += 12;

        g.m_280488_(getFont(), "Group/Chapter:", fieldX, fieldY, 0xFFFFFFFF);
        groupField.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 26;

        g.m_280488_(getFont(), "Tags:", fieldX, fieldY, 0xFFFFFFFF);
        tagsField.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 26;

        // Recomputed so the "Y:" label lands at the same offset (halfW + 4) that
        // updateFieldPositions gives the Y box.
        int halfW = (inputW - 90) / 2;
        g.m_280488_(getFont(), "Position:", fieldX, fieldY, 0xFFFFFFFF);
        g.m_280488_(getFont(), "X:", fieldX + labelW, fieldY, 0xFFCCCCCC);
        xField.m_88315_(g, mouseX, mouseY, partialTick);
        if (editor.getFieldValidation() != null) {
            editor.getFieldValidation().renderFieldIndicator(g, getFont(), xField, "xPos", mouseX, mouseY);
        }
        g.m_280488_(getFont(), "Y:", fieldX + labelW + halfW + 4, fieldY, 0xFFCCCCCC);
        yField.m_88315_(g, mouseX, mouseY, partialTick);
        if (editor.getFieldValidation() != null) {
            editor.getFieldValidation().renderFieldIndicator(g, getFont(), yField, "yPos", mouseX, mouseY);
        }
        positionBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 30;

        // Section: Appearance
        g.m_280488_(getFont(), "§lAppearance", fieldX, fieldY, 0xFFFFFFAA);
        fieldY += 12;

        g.m_280488_(getFont(), "Shape:", fieldX, fieldY, 0xFFFFFFFF);
        shapeField.m_88315_(g, mouseX, mouseY, partialTick);
        shapeDesignBtn.m_88315_(g, mouseX, mouseY, partialTick);
        fieldY += 26;

        g.m_280488_(getFont(), "Size:", fieldX, fieldY, 0xFFFFFFFF);
        sizeField.m_88315_(g, mouseX, mouseY, partialTick);
        if (editor.getFieldValidation() != null) {
            editor.getFieldValidation().renderFieldIndicator(g, getFont(), sizeField, "size", mouseX, mouseY);
        }
        // The hint is drawn 88 px into the input column, just past the 80 px size box; the icon
        // scale hint uses the same offset.
        g.m_280488_(getFont(), "(0.5 - 3.0)", fieldX + labelW + 88, fieldY, 0xFF888888);
        fieldY += 26;

        g.m_280488_(getFont(), "Icon Scale:", fieldX, fieldY, 0xFFFFFFFF);
        iconScaleField.m_88315_(g, mouseX, mouseY, partialTick);
        if (editor.getFieldValidation() != null) {
            editor.getFieldValidation().renderFieldIndicator(g, getFont(), iconScaleField, "iconScale", mouseX, mouseY);
        }
        g.m_280488_(getFont(), "(0.5 - 2.0)", fieldX + labelW + 88, fieldY, 0xFF888888);
        fieldY += 26;

        // Visibility
        g.m_280488_(getFont(), "Visibility:", fieldX, fieldY, 0xFFFFFFFF);
        hiddenBtn.m_88315_(g, mouseX, mouseY, partialTick);

        g.m_280618_();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Positions are refreshed first, so the hit tests below use the same coordinates as the
        // last drawn frame after a scroll or resize.
        updateFieldPositions();

        // Handle button clicks
        if (titleEditBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (descEditBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (iconBrowseBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (entityBrowseBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (positionBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (shapeDesignBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (hiddenBtn.m_6375_(mouseX, mouseY, button)) return true;

        // The buttons are tried in a fixed order and the first that accepts the click ends
        // handling; a click no button claims goes to TabPanel's handler.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Rebuilds the column layout from x, y, w and scrollOffset on every call, because render and
     * mouseClicked both depend on it. The icon row is followed by 30 px plus 12 px for the section
     * label, giving the offsets that render uses for the labels.
     */
    private void updateFieldPositions() {
        int fieldX = x + 12;
        int fieldY = y + 12 - scrollOffset;
        int labelW = 120;
        int inputW = Math.min(400, w - 24) - labelW - 8;

        idField.m_252865_(fieldX + labelW); idField.m_253211_(fieldY);
        fieldY += 26;

        int titleW = inputW - 70;
        titleField.m_252865_(fieldX + labelW); titleField.m_253211_(fieldY);
        titleEditBtn.m_252865_(fieldX + labelW + titleW + 4); titleEditBtn.m_253211_(fieldY);
        fieldY += 26;

        int descW = inputW - 70;
        descField.m_252865_(fieldX + labelW); descField.m_253211_(fieldY);
        descEditBtn.m_252865_(fieldX + labelW + descW + 4); descEditBtn.m_253211_(fieldY);
        fieldY += 26;

        int iconW = inputW - 160;
        iconField.m_252865_(fieldX + labelW); iconField.m_253211_(fieldY);
        iconBrowseBtn.m_252865_(fieldX + labelW + iconW + 4); iconBrowseBtn.m_253211_(fieldY);
        entityBrowseBtn.m_252865_(fieldX + labelW + iconW + 4 + 80); entityBrowseBtn.m_253211_(fieldY);
        fieldY += 30;

        fieldY += 12;
        groupField.m_252865_(fieldX + labelW); groupField.m_253211_(fieldY);
        fieldY += 26;

        tagsField.m_252865_(fieldX + labelW); tagsField.m_253211_(fieldY);
        fieldY += 26;

        int halfW = (inputW - 90) / 2;
        xField.m_252865_(fieldX + labelW); xField.m_253211_(fieldY);
        yField.m_252865_(fieldX + labelW + halfW + 4); yField.m_253211_(fieldY);
        positionBtn.m_252865_(fieldX + labelW + halfW * 2 + 8); positionBtn.m_253211_(fieldY);
        fieldY += 30;

        fieldY += 12;
        shapeField.m_252865_(fieldX + labelW);
        shapeField.m_253211_(fieldY);
        // inputW - 90 + 4 equals shapeW + 4 from initWidgets, which keeps the Design button next
        // to the shape box.
        shapeDesignBtn.m_252865_(fieldX + labelW + (inputW) - 90 + 4);
        shapeDesignBtn.m_253211_(fieldY);
        fieldY += 26;

        sizeField.m_252865_(fieldX + labelW); sizeField.m_253211_(fieldY);
        fieldY += 26;

        iconScaleField.m_252865_(fieldX + labelW); iconScaleField.m_253211_(fieldY);
        fieldY += 26;

        // The hidden toggle sits in the last row, 26 px below icon scale, matching where render
        // draws the "Visibility:" label.
        hiddenBtn.m_252865_(fieldX + labelW); hiddenBtn.m_253211_(fieldY);
    }
}
