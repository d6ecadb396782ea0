/*
 * Edits one quest requirement in a centered panel. Each init picks a layout from the requirement's
 * runtime class and creates text fields whose position in the fields list is the index the save
 * code later reads back. On Save, buildUpdatedRequirement turns those fields into an updated or
 * new requirement and hands it to onSave. Toggle and cycle buttons keep their choice in the shared
 * toggleState and tempCycleValue fields, so each layout has at most one such control. The
 * equipment and generic-trigger layouts keep their rows in lists that outlive each re-init; their
 * buttons change those lists and then call m_6575_ to rebuild the screen, and the equipment rows
 * also scroll with the mouse wheel through a window of three. Rendering draws the panel, the title
 * and the labels for the current type from the same origin the fields use.
 */
package org.braretec.questory.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.braretec.questory.manager.TriggerListenerManager;
import org.braretec.questory.quest.AdvancementRequirement;
import org.braretec.questory.quest.BiomeRequirement;
import org.braretec.questory.quest.CheckmarkRequirement;
import org.braretec.questory.quest.CommandRequirement;
import org.braretec.questory.quest.CraftingRequirement;
import org.braretec.questory.quest.CurrencyRequirement;
import org.braretec.questory.quest.CustomRequirement;
import org.braretec.questory.quest.DimensionRequirement;
import org.braretec.questory.quest.EnergyRequirement;
import org.braretec.questory.quest.EntityKillRequirement;
import org.braretec.questory.quest.EquipItemRequirement;
import org.braretec.questory.quest.FluidRequirement;
import org.braretec.questory.quest.GenericTriggerRequirement;
import org.braretec.questory.quest.ItemRequirement;
import org.braretec.questory.quest.ItemTagRequirement;
import org.braretec.questory.quest.LocationRequirement;
import org.braretec.questory.quest.ObservationRequirement;
import org.braretec.questory.quest.RegionRequirement;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.StageRequirement;
import org.braretec.questory.quest.StatisticRequirement;
import org.braretec.questory.quest.StructureRequirement;
import org.braretec.questory.quest.TimeRequirement;
import org.braretec.questory.quest.WeatherRequirement;
import org.braretec.questory.quest.XpRequirement;

public class RequirementEditorScreen extends Screen {

    /**
     * The panel is 500 by 250 pixels and centered on both axes; with a screen width of 854, for
     * example, the left edge is at (854 - 500) / 2 = 177, and render uses the same formula so
     * labels and fields line up.
     */
    private static final int PANEL_WIDTH = 500;
    private static final int PANEL_HEIGHT = 250;
    private static final int FIELD_HEIGHT = 18;
    /**
     * Vertical step between rows; it is larger than FIELD_HEIGHT, so an 18-pixel field leaves a
     * 6-pixel gap before the next row.
     */
    private static final int FIELD_SPACING = 24;
    /**
     * Labels are drawn 12 pixels right of the panel edge, while fields start 100 pixels in, which
     * leaves room for the label column between them.
     */
    private static final int LABEL_OFFSET = 12;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * Screen the Cancel button shows again.
     */
    private final Screen parent;
    /**
     * Requirement being edited; its runtime class selects the layout, the labels and the save
     * branch, and several save branches write into this same object instead of building a new one.
     */
    private final Requirement requirement;
    /**
     * Receives the result of buildUpdatedRequirement when Save succeeds; it is not called when
     * parsing fails.
     */
    private final Consumer<Requirement> onSave;

    /**
     * Text fields in creation order; getFieldValue, parseInt and parseLong address them by index,
     * so each init method and its save branch must agree on that order. Equipment rows and
     * condition rows are not in this list.
     */
    private final List<EditBox> fields = new ArrayList<>();
    private Button saveBtn, cancelBtn;
    /**
     * toggleState is the single boolean shared by whichever toggle button the layout created; the
     * save branches for item, item tag and XP requirements read it.
     */
    private Button toggleBtn;
    private boolean toggleState = false;
    /**
     * Current option of the cycle button in the observation and weather layouts, read at save
     * time; it stays null when the layout has no cycle button.
     */
    private String tempCycleValue = null;

    private String hoveredTooltip = null;
    private int tooltipX = 0, tooltipY = 0;

    /**
     * The title embeds the requirement type in upper case; a type of "item" gives "Edit ITEM
     * Requirement".
     */
    public RequirementEditorScreen(Screen parent, Requirement requirement, Consumer<Requirement> onSave) {
        super(Component.m_237113_("Edit " + requirement.getType().toUpperCase() + " Requirement"));
        this.parent = parent;
        this.requirement = requirement;
        this.onSave = onSave;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // This method runs again on every re-init, so the list is emptied first; otherwise the
        // indices would point at the previous pass's fields.
        fields.clear();

        int panelX = (f_96543_ - PANEL_WIDTH) / 2;
        // Rows start 40 pixels below the panel top, the same offset that render passes to
        // renderLabels.
        int startY = (f_96544_ - PANEL_HEIGHT) / 2 + 40;

        initFieldsForRequirement(panelX, startY);
        initControlButtons(panelX);
    }

    /**
     * Tests the runtime class in a fixed order, and the first matching instanceof picks the
     * layout. A requirement that matches none of these gets no fields, and buildUpdatedRequirement
     * then returns it unchanged.
     */
    private void initFieldsForRequirement(int x, int y) {
        if (requirement instanceof ItemRequirement ir) initItemRequirement(ir, x, y);
        else if (requirement instanceof EntityKillRequirement kr) initEntityKillRequirement(kr, x, y);
        else if (requirement instanceof LocationRequirement lr) initLocationRequirement(lr, x, y);
        else if (requirement instanceof XpRequirement xr) initXpRequirement(xr, x, y);
        else if (requirement instanceof CraftingRequirement cr) initCraftingRequirement(cr, x, y);
        else if (requirement instanceof StageRequirement sr) initStageRequirement(sr, x, y);
        else if (requirement instanceof ObservationRequirement or) initObservationRequirement(or, x, y);
        else if (requirement instanceof StructureRequirement structure)
            initStructureRequirement(structure, x, y);
        else if (requirement instanceof RegionRequirement rr) initRegionRequirement(rr, x, y);
        else if (requirement instanceof ItemTagRequirement tr) initItemTagRequirement(tr, x, y);
        else if (requirement instanceof AdvancementRequirement ar) initAdvancementRequirement(ar, x, y);
        else if (requirement instanceof BiomeRequirement br) initBiomeRequirement(br, x, y);
        else if (requirement instanceof DimensionRequirement dr) initDimensionRequirement(dr, x, y);
        else if (requirement instanceof WeatherRequirement wr) initWeatherRequirement(wr, x, y);
        else if (requirement instanceof TimeRequirement time) initTimeRequirement(time, x, y);
        else if (requirement instanceof CommandRequirement command) initCommandRequirement(command, x, y);
        else if (requirement instanceof CheckmarkRequirement ckr) initCheckmarkRequirement(ckr, x, y);
        else if (requirement instanceof CustomRequirement cur) initCustomRequirement(cur, x, y);
        else if (requirement instanceof StatisticRequirement statistic) initStatisticRequirement(statistic, x, y);
        else if (requirement instanceof EnergyRequirement er) initEnergyRequirement(er, x, y);
        else if (requirement instanceof FluidRequirement fr) initFluidRequirement(fr, x, y);
        else if (requirement instanceof CurrencyRequirement currency) initCurrencyRequirement(currency, x, y);
        else if (requirement instanceof GenericTriggerRequirement gtr) initGenericTriggerRequirement(gtr, x, y);
        else if (requirement instanceof EquipItemRequirement eir) initEquipItemRequirement(eir, x, y);
    }

    /**
     * Builds a text field that uses hint both as its message and through m_257771_, registers it
     * on the screen and appends it to fields; the order of calls to this method fixes the index
     * the save branch reads.
     */
    private EditBox createField(int x, int y, int width, String initialValue, String hint) {
        EditBox field = new EditBox(f_96547_, x, y, width, FIELD_HEIGHT, Component.m_237113_(hint));
        field.m_94144_(initialValue);
        field.m_257771_(Component.m_237113_(hint));
        field.m_94199_(500);
        m_142416_(field);
        fields.add(field);
        return field;
    }

    /**
     * Field 0 is the item id and field 1 the count; the consume choice is not a field and is read
     * from toggleState at save.
     */
    private void initItemRequirement(ItemRequirement ir, int x, int y) {
        createField(x + 100, y, 380, ir.getItem(), "minecraft:item_id");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(ir.getCount()), "Amount");

        // Seeds the shared flag from the stored value, so saving without clicking keeps the
        // current consume setting.
        toggleState = ir.shouldConsume();
        toggleBtn = createToggleButton("Consume", toggleState, x + 100, y + FIELD_SPACING * 2);
    }

    /**
     * Field 0 is the entity id and field 1 the kill count, which is parsed as an int at save.
     */
    private void initEntityKillRequirement(EntityKillRequirement kr, int x, int y) {
        createField(x + 100, y, 380, kr.getEntity(), "minecraft:entity_id");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(kr.getCount()), "Amount to kill");
    }

    /**
     * Fields 0 to 3 are X, Y, Z and radius; all four are parsed as int at save, so a decimal such
     * as "10.5" stops the save.
     */
    private void initLocationRequirement(LocationRequirement lr, int x, int y) {
        createField(x + 100, y, 100, String.valueOf(lr.getX()), "X");
        createField(x + 210, y, 100, String.valueOf(lr.getY()), "Y");
        createField(x + 320, y, 100, String.valueOf(lr.getZ()), "Z");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(lr.getRange()), "Radius");
    }

    /**
     * The toggle reads "Levels" when toggleState is true and "Points" otherwise; save passes that
     * boolean to setLevels and parses the amount as a long.
     */
    private void initXpRequirement(XpRequirement xr, int x, int y) {
        createField(x + 100, y, 150, String.valueOf(xr.getAmount()), "XP amount");

        toggleState = xr.isLevels();
        toggleBtn = createToggleButton("Type", toggleState, "Levels", "Points", x + 260, y);
    }

    /**
     * Field 0 is the item id and field 1 the craft count; save builds a new CraftingRequirement
     * from them.
     */
    private void initCraftingRequirement(CraftingRequirement cr, int x, int y) {
        createField(x + 100, y, 380, cr.getItem(), "minecraft:item_id");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(cr.getCount()), "Amount to craft");
    }

    private void initStageRequirement(StageRequirement sr, int x, int y) {
        createField(x + 100, y, 380, sr.getStage(), "stage_name");
    }

    /**
     * Fields 0 and 1 are the target id and the timer; the observe type lives in tempCycleValue and
     * defaults to "entity" when the stored type is null or blank.
     */
    private void initObservationRequirement(ObservationRequirement or, int x, int y) {
        createField(x + 100, y, 380, or.getTargetId(), "minecraft:entity_id | minecraft:block_id | minecraft:item_id");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(or.getTimer()), "Ticks");

        tempCycleValue = or.getObserveType();
        if (tempCycleValue == null || tempCycleValue.isBlank()) tempCycleValue = "entity";
        toggleBtn = createCycleButton("Type", tempCycleValue, new String[]{"entity", "block", "item_hand", "item_entity"}, x + 210, y + FIELD_SPACING);
    }

    private void initStructureRequirement(StructureRequirement sr, int x, int y) {
        createField(x + 100, y, 380, sr.getStructureId(), "minecraft:structure_id or #namespace:tag");
    }

    /**
     * Seven fields: the dimension, then x1, y1, z1 on the second row and x2, y2, z2 on the third.
     * Save passes them in that order, as indices 0 to 6, to the RegionRequirement constructor.
     */
    private void initRegionRequirement(RegionRequirement rr, int x, int y) {
        createField(x + 100, y, 200, rr.getDimension(), "minecraft:overworld");
        createField(x + 100, y + FIELD_SPACING, 60, String.valueOf(rr.getMinX()), "x1");
        createField(x + 164, y + FIELD_SPACING, 60, String.valueOf(rr.getMinY()), "y1");
        createField(x + 228, y + FIELD_SPACING, 60, String.valueOf(rr.getMinZ()), "z1");
        createField(x + 100, y + FIELD_SPACING * 2, 60, String.valueOf(rr.getMaxX()), "x2");
        createField(x + 164, y + FIELD_SPACING * 2, 60, String.valueOf(rr.getMaxY()), "y2");
        createField(x + 228, y + FIELD_SPACING * 2, 60, String.valueOf(rr.getMaxZ()), "z2");
    }

    /**
     * The stored tag is shown with a leading "#", and the field text, "#" included, goes back to
     * the ItemTagRequirement constructor at save.
     */
    private void initItemTagRequirement(ItemTagRequirement tr, int x, int y) {
        createField(x + 100, y, 380, "#" + tr.getTag(), "#namespace:path");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(tr.getCount()), "Amount");

        toggleState = tr.shouldConsume();
        toggleBtn = createToggleButton("Consume", toggleState, x + 100, y + FIELD_SPACING * 2);
    }

    private void initAdvancementRequirement(AdvancementRequirement ar, int x, int y) {
        createField(x + 100, y, 380, ar.getAdvancement(), "minecraft:story/mine_stone");
    }

    private void initBiomeRequirement(BiomeRequirement br, int x, int y) {
        createField(x + 100, y, 380, br.getBiomeId(), "minecraft:plains or #namespace:tag");
    }

    private void initDimensionRequirement(DimensionRequirement dr, int x, int y) {
        createField(x + 100, y, 380, dr.getDimensionId(), "minecraft:the_nether");
    }

    /**
     * The enum constant's name seeds both the button and tempCycleValue, so saving without a click
     * keeps the current mode; the options must equal the constant names because save uses
     * Mode.valueOf.
     */
    private void initWeatherRequirement(WeatherRequirement wr, int x, int y) {
        String[] modes = {"CLEAR", "RAIN", "THUNDER"};
        String initial = wr.getMode().name();
        tempCycleValue = initial;
        toggleBtn = createCycleButton("Mode", initial, modes, x + 100, y);
    }

    /**
     * Start and end are parsed as long at save; the 0..23999 hint is not checked in this screen.
     */
    private void initTimeRequirement(TimeRequirement tr, int x, int y) {
        createField(x + 100, y, 100, String.valueOf(tr.getStart()), "0..23999");
        createField(x + 210, y, 100, String.valueOf(tr.getEnd()), "0..23999");
    }

    /**
     * Fields 0 and 1 are the id and the description; both are saved as trimmed strings in a new
     * CommandRequirement.
     */
    private void initCommandRequirement(CommandRequirement cr, int x, int y) {
        createField(x + 100, y, 260, cr.getRequirementId(), "unique_id");
        createField(x + 100, y + FIELD_SPACING, 380, cr.getDescription(), "Shown in UI");
    }

    private void initCheckmarkRequirement(CheckmarkRequirement ckr, int x, int y) {
        createField(x + 100, y, 260, ckr.getRequirementId(), "unique_id");
        createField(x + 100, y + FIELD_SPACING, 380, ckr.getDescription(), "Shown in UI");
    }

    /**
     * A null description is shown as an empty field, and that empty text is what save then passes
     * on.
     */
    private void initCustomRequirement(CustomRequirement cur, int x, int y) {
        createField(x + 100, y, 260, cur.getTaskId(), "task_key");
        createField(x + 100, y + FIELD_SPACING, 380, cur.getDescription() == null ? "" : cur.getDescription(), "Description");
        createField(x + 100, y + FIELD_SPACING * 2, 100, String.valueOf(cur.getMaxProgress()), "Max progress");
    }

    /**
     * The target value is parsed as an int at save, so a value beyond the int range stops the
     * save.
     */
    private void initStatisticRequirement(StatisticRequirement sr, int x, int y) {
        createField(x + 100, y, 380, sr.getStatistic(), "minecraft:walk_one_cm");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(sr.getTargetValue()), "Target value");
    }

    private void initEnergyRequirement(EnergyRequirement er, int x, int y) {
        createField(x + 100, y, 150, String.valueOf(er.getAmount()), "FE");
    }

    /**
     * Field 2 holds the NBT as text; an empty field saves no NBT, and text that fails to parse at
     * save is dropped without stopping the save.
     */
    private void initFluidRequirement(FluidRequirement fr, int x, int y) {
        createField(x + 100, y, 280, fr.getFluidId(), "minecraft:water");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(fr.getAmount()), "1000 = 1 bucket");
        createField(x + 100, y + FIELD_SPACING * 2, 380, fr.getNbt() != null ? fr.getNbt().toString() : "", "NBT (optional)");
    }

    private void initCurrencyRequirement(CurrencyRequirement cr, int x, int y) {
        createField(x + 100, y, 200, cr.getCurrencyId(), "coins");
        createField(x + 100, y + FIELD_SPACING, 100, String.valueOf(cr.getAmount()), "Amount");
    }

    /**
     * Widgets and state of one visible equipment row. Button callbacks find their row by comparing
     * the clicked widget with these references, and currentSlot is the value that gets saved, kept
     * current by the slot button and the custom slot field.
     */
    private static class EquipmentSlotEntry {
        EditBox itemField;
        EditBox nbtField;
        EditBox customSlotField;
        Button slotBtn;
        Button removeBtn;
        Button toggleNbtBtn;
        String currentSlot;
        boolean showNbt;
        boolean isCustomSlot;

        EquipmentSlotEntry(EditBox item, EditBox nbt, EditBox customSlot, Button slot, Button remove, Button toggleNbt, String initialSlot, boolean isCustom) {
            this.itemField = item;
            this.nbtField = nbt;
            this.customSlotField = customSlot;
            this.slotBtn = slot;
            this.removeBtn = remove;
            this.toggleNbtBtn = toggleNbt;
            this.currentSlot = initialSlot;
            this.showNbt = false;
            this.isCustomSlot = isCustom;
        }
    }

    /**
     * Only rows inside the scroll window have widgets; rows scrolled out are kept as plain data in
     * equipmentAbove and equipmentBelow, and save joins above, visible and below to restore the
     * full order.
     */
    private final List<EquipmentSlotEntry> equipmentEntries = new ArrayList<>();
    private Button addEquipmentBtn;
    /**
     * Fraction of the scrollable range, clamped to 0..1 by the mouse wheel handler and turned into
     * a first visible row on every init.
     */
    private float equipmentScrollOffset = 0.0f; // 0.0 = inicio, 1.0 = final
    /**
     * Row count taken at the last init; the wheel handler scrolls only when it exceeds three.
     */
    private int totalEquipmentEntries = 0;
    private static final int MAX_VISIBLE_EQUIPMENT_ENTRIES = 3;
    private final List<TempEquipmentData> equipmentAbove = new ArrayList<>();
    private final List<TempEquipmentData> equipmentBelow = new ArrayList<>();

    /**
     * Rebuilds the equipment rows for the current scroll position. It first snapshots every row,
     * hidden above, visible with their current text and hidden below, into one ordered list,
     * empties the three holders, and then redistributes the snapshot so that only rows inside the
     * window get widgets.
     */
    private void initEquipItemRequirement(EquipItemRequirement eir, int x, int y) {
        // Preservar datos existentes si ya hay entradas
        List<TempEquipmentData> tempData = new ArrayList<>(equipmentAbove);
        // Visible rows are read from their widgets, so text typed since the last init survives the
        // rebuild.
        for (EquipmentSlotEntry entry : equipmentEntries) {
            tempData.add(new TempEquipmentData(
                entry.currentSlot,
                entry.itemField.m_94155_(),
                entry.nbtField.m_94155_(),
                entry.showNbt
            ));
        }
        tempData.addAll(equipmentBelow);
        // Emptied after copying, so after redistribution each row sits in exactly one of above,
        // visible or below.
        equipmentAbove.clear();
        equipmentBelow.clear();
        equipmentEntries.clear();

        // Rows begin one line below the label line.
        int startY = y + FIELD_SPACING;
        // Rows already in the editor take precedence over the stored entries of eir. This total drives
        // both the scroll window and the mouse wheel handler.
        totalEquipmentEntries = tempData.isEmpty() ? eir.getEntries().size() : tempData.size();

        // Calcular scroll offset
        int scrollStartEntry = (int) (equipmentScrollOffset * Math.max(0, totalEquipmentEntries - MAX_VISIBLE_EQUIPMENT_ENTRIES));

        // Recargar entradas con datos preservados o originales
        if (!tempData.isEmpty()) {
            // Usar datos temporales
            int currentY = startY;
            int entryIndex = 0;
            for (TempEquipmentData data : tempData) {
                // With five rows and an offset of 0.5, the first row is (int)(0.5 * (5 - 3)) = 1,
                // so rows 1 to 3 get widgets, row 0 goes to equipmentAbove and row 4 to
                // equipmentBelow.
                if (entryIndex >= scrollStartEntry && entryIndex < scrollStartEntry + MAX_VISIBLE_EQUIPMENT_ENTRIES) {
                    addEquipmentSlotEntry(x, currentY, data.slot, data.itemId, data.nbt, data.showNbt);

                    // A slot name that is not one of the six fixed slots, compared in upper case,
                    // counts as custom. A custom row with NBT shown needs a third line, because
                    // its slot ID field takes the second line and pushes the NBT field down.
                    boolean isCustom = !Arrays.asList("HEAD", "CHEST", "LEGS", "FEET", "MAINHAND", "OFFHAND")
                        .contains(data.slot.toUpperCase());
                    int linesNeeded = (isCustom && data.showNbt) ? 3 : 2;

                    currentY += FIELD_SPACING * linesNeeded;
                } else {
                    (entryIndex < scrollStartEntry ? equipmentAbove : equipmentBelow).add(data);
                }
                entryIndex++;
            }
        } else {
            // Usar datos originales del requirement
            int currentY = startY;
            int entryIndex = 0;
            // First load from the stored requirement: every row starts with its NBT field hidden.
            for (EquipItemRequirement.EquipmentEntry entry : eir.getEntries()) {
                if (entryIndex >= scrollStartEntry && entryIndex < scrollStartEntry + MAX_VISIBLE_EQUIPMENT_ENTRIES) {
                    addEquipmentSlotEntry(x, currentY,
                        entry.getSlotName(),
                        entry.getItemId(),
                        entry.getNbt() != null ? entry.getNbt().toString() : "",
                        false);

                    boolean isCustom = !Arrays.asList("HEAD", "CHEST", "LEGS", "FEET", "MAINHAND", "OFFHAND")
                        .contains(entry.getSlotName().toUpperCase());
                    // On this path the third line is reserved for any custom row that has stored
                    // NBT, even though its NBT field starts hidden.
                    int linesNeeded = (isCustom && entry.getNbt() != null) ? 3 : 2;

                    currentY += FIELD_SPACING * linesNeeded;
                } else {
                    (entryIndex < scrollStartEntry ? equipmentAbove : equipmentBelow).add(new TempEquipmentData(
                        entry.getSlotName(), entry.getItemId(),
                        entry.getNbt() != null ? entry.getNbt().toString() : "", false));
                }
                entryIndex++;
            }
        }

        // Si no hay entradas, agregar una por defecto
        if (equipmentEntries.isEmpty() && scrollStartEntry == 0) {
            // With no rows at all and the window at the top, one HEAD row with item text
            // "minecraft:" is added; the next init snapshots it like any other row.
            addEquipmentSlotEntry(x, startY, "HEAD", "minecraft:", "", false);
        }

        // Recalcular Y para el botón basado en las entradas actuales
        int btnY = startY + Math.min(MAX_VISIBLE_EQUIPMENT_ENTRIES, equipmentEntries.size()) * FIELD_SPACING * 2;
        // The add button sits below the visible rows, two lines per entry for at most three
        // entries; two visible rows put it at startY + 2 * 24 * 2 = startY + 96. A click adds a
        // CHEST row, or HEAD when no row is visible, and the re-init then snapshots it with the
        // others and lays them all out again.
        addEquipmentBtn = Button.m_253074_(Component.m_237113_("+ Add Slot"), b -> {
            String newSlot = equipmentEntries.isEmpty() ? "HEAD" : "CHEST";
            addEquipmentSlotEntry(x, startY + equipmentEntries.size() * FIELD_SPACING * 2, newSlot, "minecraft:", "", false);
            m_6575_(f_96541_, f_96543_, f_96544_); // Re-init para actualizar todo
        }).m_252987_(x + 100, btnY, 80, BUTTON_HEIGHT - 2).m_253136_();
        m_142416_(addEquipmentBtn);
    }

    /**
     * Plain snapshot of one equipment row, used both to carry rows across a rebuild and to hold
     * rows scrolled out of view; nbt is raw text and is parsed only at save.
     */
    private static class TempEquipmentData {
        String slot, itemId, nbt;
        boolean showNbt;

        TempEquipmentData(String slot, String itemId, String nbt, boolean showNbt) {
            this.slot = slot;
            this.itemId = itemId;
            this.nbt = nbt;
            this.showNbt = showNbt;
        }
    }

    /**
     * Creates and registers the seven widgets of one row at y: slot cycle button, custom slot
     * field, item field, browse button, NBT field, NBT toggle and remove button. The custom slot
     * field sits on the line below the slot button, and the NBT field sits below the item field,
     * one line lower again for a custom slot.
     */
    private void addEquipmentSlotEntry(int x, int y, String initialSlot, String itemId, String nbtStr, boolean initialShowNbt) {
        String[] slots = {"HEAD", "CHEST", "LEGS", "FEET", "MAINHAND", "OFFHAND", "CUSTOM"};

        // Determinar si el slot inicial es custom
        boolean isCustom = !Arrays.asList("HEAD", "CHEST", "LEGS", "FEET", "MAINHAND", "OFFHAND")
            .contains(initialSlot.toUpperCase());
        // Index 6 of slots is CUSTOM; a fixed slot is found by its upper-case name, so "feet"
        // gives index 3, and the -1 check falls back to HEAD.
        int slotIndex = isCustom ? 6 : Arrays.asList(slots).indexOf(initialSlot.toUpperCase());
        if (slotIndex == -1) slotIndex = 0;

        // One-element arrays give the click handler state it can change; each row keeps its own
        // index, which starts again from the slot name whenever the row is rebuilt.
        final int[] currentIndex = {slotIndex};
        final String[] customSlotValue = {isCustom ? initialSlot : ""};

        Button slotBtn = Button.m_253074_(Component.m_237113_(formatSlotLabel(slots[currentIndex[0]])), b -> {
            // Steps from HEAD through CUSTOM and wraps: from CUSTOM at 6, the next click gives (6
            // + 1) % 7 = 0, HEAD.
            currentIndex[0] = (currentIndex[0] + 1) % slots.length;
            b.m_93666_(Component.m_237113_(formatSlotLabel(slots[currentIndex[0]])));

            // Buscar la entrada y actualizar si es custom
            for (EquipmentSlotEntry entry : equipmentEntries) {
                if (entry.slotBtn == b) {
                    // Si se seleccionó CUSTOM, marcar la entrada como custom
                    if (currentIndex[0] == 6) {
                        entry.isCustomSlot = true;
                        // Choosing CUSTOM with an empty slot ID stores the literal "CUSTOM"; on
                        // rebuild that name is not a fixed slot, so the row comes back as custom
                        // with "CUSTOM" in its slot ID field.
                        entry.currentSlot = entry.customSlotField.m_94155_().isEmpty() ? "CUSTOM" : entry.customSlotField.m_94155_();
                    } else {
                        entry.isCustomSlot = false;
                        entry.currentSlot = slots[currentIndex[0]];
                    }
                    // Re-init para actualizar posiciones
                    m_6575_(f_96541_, f_96543_, f_96544_);
                    break;
                }
            }
        }).m_252987_(x + 100, y, 80, FIELD_HEIGHT).m_253136_();

        EditBox customSlotField = new EditBox(f_96547_, x + 100, y + FIELD_SPACING, 80, FIELD_HEIGHT, Component.m_237113_("Slot ID"));
        customSlotField.m_94144_(isCustom ? initialSlot : "");
        customSlotField.m_257771_(Component.m_237113_("curios:ring"));
        customSlotField.m_94199_(100);
        customSlotField.m_94194_(isCustom); // Solo visible si es custom
        // Typing in the slot ID keeps currentSlot in step without a rebuild, and clearing the
        // field falls back to "CUSTOM".
        customSlotField.m_94151_(val -> {
            // Actualizar el slot actual cuando se escribe en el campo custom
            for (EquipmentSlotEntry entry : equipmentEntries) {
                if (entry.customSlotField == customSlotField) {
                    entry.currentSlot = val.isEmpty() ? "CUSTOM" : val;
                    customSlotValue[0] = val;
                    break;
                }
            }
        });

        EditBox itemField = new EditBox(f_96547_, x + 185, y, 175, FIELD_HEIGHT, Component.m_237113_("Item ID"));
        itemField.m_94144_(itemId);
        itemField.m_257771_(Component.m_237113_("minecraft:diamond_helmet"));
        itemField.m_94199_(500);

        // Opens IconPickerScreen seeded with the current item text, or "minecraft:" when that is
        // empty; its callback writes the chosen value into this row's item field and shows this
        // screen again.
        Button browseBtn = Button.m_253074_(Component.m_237113_("\ud83d\udd0d"), b -> {
            String currentValue = itemField.m_94155_();
            f_96541_.m_91152_(new IconPickerScreen(this, currentValue.isEmpty() ? "minecraft:" : currentValue, newValue -> {
                itemField.m_94144_(newValue);
                f_96541_.m_91152_(this);
            }));
        }).m_252987_(x + 365, y, 20, FIELD_HEIGHT).m_253136_();

        // Matches the line counts in initEquipItemRequirement: the NBT field moves to the third
        // line only for a custom slot.
        int nbtY = isCustom ? y + FIELD_SPACING * 2 : y + FIELD_SPACING;
        EditBox nbtField = new EditBox(f_96547_, x + 185, nbtY, 200, FIELD_HEIGHT, Component.m_237113_("NBT"));
        nbtField.m_94144_(nbtStr);
        nbtField.m_257771_(Component.m_237113_("{Enchantments:[...]} (optional)"));
        nbtField.m_94199_(500);
        // initialShowNbt is passed to m_94194_, but the NBT text is saved whatever that flag is.
        nbtField.m_94194_(initialShowNbt);

        // Flips showNbt on the clicked row and rebuilds, so the snapshot carries the new flag and
        // the row heights are worked out again.
        Button toggleNbtBtn = Button.m_253074_(Component.m_237113_("NBT"), b -> {
            for (EquipmentSlotEntry entry : equipmentEntries) {
                if (entry.toggleNbtBtn == b) {
                    entry.showNbt = !entry.showNbt;
                    // Re-init para actualizar posiciones
                    m_6575_(f_96541_, f_96543_, f_96544_);
                    break;
                }
            }
        }).m_252987_(x + 390, y, 35, FIELD_HEIGHT).m_253136_();

        // Removes the clicked row by widget identity and then rebuilds; the removed row is absent
        // from the snapshot, so it is no longer part of the requirement built on save.
        Button removeBtn = Button.m_253074_(Component.m_237113_("X"), b -> {
            for (int i = 0; i < equipmentEntries.size(); i++) {
                if (equipmentEntries.get(i).removeBtn == b) {
                    equipmentEntries.remove(i);
                    // Re-init para actualizar posiciones
                    m_6575_(f_96541_, f_96543_, f_96544_);
                    break;
                }
            }
        }).m_252987_(x + 430, y, 20, FIELD_HEIGHT).m_253136_();

        // A custom row keeps its original slot name, while a fixed row keeps the upper-case name
        // from slots, so "head" becomes "HEAD".
        EquipmentSlotEntry entry = new EquipmentSlotEntry(itemField, nbtField, customSlotField, slotBtn, removeBtn, toggleNbtBtn, isCustom ? initialSlot : slots[currentIndex[0]], isCustom);
        entry.showNbt = initialShowNbt;

        equipmentEntries.add(entry);
        m_142416_(slotBtn);
        m_142416_(customSlotField);
        m_142416_(itemField);
        m_142416_(browseBtn);
        m_142416_(nbtField);
        m_142416_(toggleNbtBtn);
        m_142416_(removeBtn);
    }

    /**
     * Maps a slot name to its button label; the only names passed in are the seven entries of
     * slots, and any other name would be shown as it is.
     */
    private String formatSlotLabel(String slot) {
        return switch (slot) {
            case "HEAD" -> "\u26d1 Head";
            case "CHEST" -> "\ud83d\udee1 Chest";
            case "LEGS" -> "\ud83d\udc56 Legs";
            case "FEET" -> "\ud83d\udc62 Feet";
            case "MAINHAND" -> "\u2694 Main";
            case "OFFHAND" -> "\ud83d\udee1 Off";
            case "CUSTOM" -> "\u270f Custom";
            default -> slot;
        };
    }

    /**
     * Whether the generic-trigger layout shows one JSON field (true) or key-value rows (false); it
     * survives rebuilds and decides how buildUpdatedRequirement reads the conditions.
     */
    private boolean isAdvancedMode = false;
    /**
     * Key-value rows of the simple mode; like the equipment rows, they outlive rebuilds and are
     * not part of fields.
     */
    private final List<ConditionEntry> conditionEntries = new ArrayList<>();
    private Button addConditionBtn;

    /**
     * One simple-mode condition: key field, value field and a remove button that finds the entry
     * by identity.
     */
    private static class ConditionEntry {
        EditBox keyField;
        EditBox valueField;
        Button removeBtn;

        ConditionEntry(EditBox key, EditBox value, Button remove) {
            this.keyField = key;
            this.valueField = value;
            this.removeBtn = remove;
        }
    }

    /**
     * Field 0 is always the trigger ID, and in JSON mode field 1 is the conditions text. Typed
     * trigger IDs and picked ones are written straight into gtr's private triggerId field by
     * reflection, so a rebuild, which reads gtr.getTriggerId() again, keeps them.
     */
    private void initGenericTriggerRequirement(GenericTriggerRequirement gtr, int x, int y) {
        // Top edge of the panel, used to place the help and example buttons in its top-right
        // corner.
        int panelY = (f_96544_ - PANEL_HEIGHT) / 2;

        // Botón de ayuda
        Button helpBtn = Button.m_253074_(Component.m_237113_("?"), b -> {
            f_96541_.m_91152_(new GenericTriggerHelpScreen(this));
        }).m_252987_(x + PANEL_WIDTH - 25, panelY + 10, 20, 20).m_253136_();
        m_142416_(helpBtn);

        // Botón "Load Example"
        Button loadExampleBtn = Button.m_253074_(Component.m_237113_("Examples"), b -> {
            // On return from the example picker, the example overwrites gtr's trigger and
            // conditions and clears the rows, and the re-init then shows the new values.
            f_96541_.m_91152_(new ExamplePickerScreen(this, example -> {
                applyExample(gtr, example);
                m_6575_(f_96541_, f_96543_, f_96544_);
            }));
        }).m_252987_(x + PANEL_WIDTH - 105, panelY + 10, 75, 20).m_253136_();
        m_142416_(loadExampleBtn);

        // Field: Trigger ID
        createField(x + 100, y, 260, gtr.getTriggerId(), "e.g., minecraft:placed_block").m_94151_(val -> {
            // If the reflective lookup or write fails, the stack trace is printed and gtr keeps
            // its earlier trigger ID, which the next rebuild would show again.
            try {
                Field triggerIdFieldRef = GenericTriggerRequirement.class.getDeclaredField("triggerId");
                triggerIdFieldRef.setAccessible(true);
                triggerIdFieldRef.set(gtr, val);
            } catch (Exception e) { e.printStackTrace(); }
        });

        // Botón para seleccionar trigger desde lista
        List<ResourceLocation> knownTriggers = TriggerListenerManager.getInstance().getKnownTriggerIds();
        // The Pick button is added only when the listener manager reports at least one known
        // trigger id.
        if (!knownTriggers.isEmpty()) {
            Button pickBtn = Button.m_253074_(Component.m_237113_("Pick"), b -> {
                // The selected value is written into gtr directly; the text field is not updated
                // in this callback.
                f_96541_.m_91152_(new TriggerPickerScreen(this, selected -> {
                    try {
                        Field triggerIdFieldRef = GenericTriggerRequirement.class.getDeclaredField("triggerId");
                        triggerIdFieldRef.setAccessible(true);
                        triggerIdFieldRef.set(gtr, selected);
                    } catch (Exception e) { e.printStackTrace(); }
                  }));
            }).m_252987_(x + 370, y, 50, 20).m_253136_();
            m_142416_(pickBtn);
        }

        // Botón Toggle Mode (Simple <-> JSON)
        Button modeBtn = Button.m_253074_(Component.m_237113_("Mode: " + (isAdvancedMode ? "JSON" : "Simple")), b -> {
            // The button label is computed once per rebuild, so it changes only when one of the
            // branches below rebuilds the screen.
            isAdvancedMode = !isAdvancedMode;

            if (isAdvancedMode) {
                // Cambiando a JSON: serializar condiciones actuales
                String json = buildJsonFromEntries();
                try {
                    Field conditionsField = GenericTriggerRequirement.class.getDeclaredField("conditions");
                    conditionsField.setAccessible(true);
                    conditionsField.set(gtr, JsonParser.parseString(json).getAsJsonObject());
                } catch (Exception e) { e.printStackTrace(); }

                m_6575_(f_96541_, f_96543_, f_96544_);
            } else {
                // Cambiando a Simple: intentar parsear JSON
                String jsonStr = getFieldValue(1);
                // Text that is not a JSON object, such as "[1,2]" or an unclosed "{", puts the
                // flag back to JSON mode without a rebuild, so the JSON field stays in place.
                if (canParseToSimple(jsonStr)) {
                    try {
                        Field conditionsField = GenericTriggerRequirement.class.getDeclaredField("conditions");
                        conditionsField.setAccessible(true);
                        conditionsField.set(gtr, JsonParser.parseString(jsonStr).getAsJsonObject());
                    } catch (Exception e) { e.printStackTrace(); }

                    conditionEntries.clear();
                    m_6575_(f_96541_, f_96543_, f_96544_);
                } else {
                    // Mantener en modo JSON si no se puede parsear como objeto
                    isAdvancedMode = true;
                }
            }
        }).m_252987_(x + 100, y + FIELD_SPACING, 120, 20).m_253136_();
        m_142416_(modeBtn);

        // In JSON mode the conditions text is created as field 1, right after the trigger ID
        // field, which is the index read by the mode button, the validity hint and the save
        // branch.
        if (isAdvancedMode) {
            // Modo Avanzado: campo JSON único
            createField(x + 100, y + FIELD_SPACING, 380, gtr.getConditions().toString(), "{\"block\": \"minecraft:stone\"}");
        } else {
            // Modo Simple: lista de pares clave-valor

            // Parsear JSON existente a entries si está vacío
            if (conditionEntries.isEmpty() && !gtr.getConditions().entrySet().isEmpty()) {
                // Rows are parsed from gtr only when there are none, so rows typed by the user
                // survive a rebuild; applyExample and the switch back from JSON clear the rows to
                // force a new parse. An empty conditions object leaves no rows.
                parseJsonToEntries(gtr.getConditions(), x, y);
            }

            // Rows start two lines below the trigger ID, under the mode button.
            int startY = y + FIELD_SPACING * 2;
            int currentY = startY;

            if (conditionEntries.isEmpty()) {
            }

            // Entries
            for (ConditionEntry entry : conditionEntries) {
                // Asegurar hint para los campos
                entry.keyField.m_257771_(Component.m_237113_("property (e.g., block, item)"));
                entry.valueField.m_257771_(Component.m_237113_("expected value"));

                // The rows outlive each rebuild, so every pass registers their widgets again and
                // moves them to consecutive lines from startY.
                m_142416_(entry.keyField);
                m_142416_(entry.valueField);
                m_142416_(entry.removeBtn);

                entry.keyField.m_252865_(x + 100);
                entry.keyField.m_253211_(currentY);
                entry.valueField.m_252865_(x + 230);
                entry.valueField.m_253211_(currentY);
                entry.removeBtn.m_252865_(x + 360);
                entry.removeBtn.m_253211_(currentY);

                currentY += FIELD_SPACING;
            }

            // Botón "+ Add"
            addConditionBtn = Button.m_253074_(Component.m_237113_("+ Add"), b -> {
                int newY = startY + (conditionEntries.size() * FIELD_SPACING);
                addConditionEntry(x, newY);
            }).m_252987_(x + 100, currentY, 60, 20).m_253136_();
            m_142416_(addConditionBtn);
        }
    }

    /**
     * Replaces gtr's trigger ID and conditions with one named example through reflection. "Clear",
     * and any name not matched, keep the trigger ID and store empty conditions; clearing the rows
     * lets simple mode rebuild them from the new object.
     */
    private void applyExample(GenericTriggerRequirement gtr, String exampleType) {
        try {
            Field triggerField = GenericTriggerRequirement.class.getDeclaredField("triggerId");
            Field conditionsField = GenericTriggerRequirement.class.getDeclaredField("conditions");
            triggerField.setAccessible(true);
            conditionsField.setAccessible(true);

            JsonObject conditions = new JsonObject();

            switch (exampleType) {
                case "Place Block" -> {
                    triggerField.set(gtr, "minecraft:placed_block");
                    conditions.addProperty("block", "minecraft:stone");
                }
                case "Use Item" -> {
                    triggerField.set(gtr, "minecraft:item_used_on_block");
                    conditions.addProperty("item", "minecraft:diamond_pickaxe");
                }
                // A nested object like this one shows in simple mode as a single row whose value
                // is the object's JSON text.
                case "Kill Entity" -> {
                    triggerField.set(gtr, "minecraft:player_killed_entity");
                    JsonObject entity = new JsonObject();
                    entity.addProperty("type", "minecraft:zombie");
                    conditions.add("entity", entity);
                }
                case "Enter Structure" -> {
                    triggerField.set(gtr, "minecraft:location");
                    JsonObject location = new JsonObject();
                    location.addProperty("structure", "minecraft:village");
                    conditions.add("location", location);
                }
                case "Clear" -> {
                    conditions = new JsonObject();
                }
            }

            conditionsField.set(gtr, conditions);
            // Limpiar entries para que se regeneren
            conditionEntries.clear();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty row at y and registers its widgets at once; the remove button deletes the
     * row by identity and rebuilds, so later rows move up.
     */
    private void addConditionEntry(int x, int y) {
        EditBox key = new EditBox(f_96547_, x + 100, y, 120, FIELD_HEIGHT, Component.m_237113_("Property"));
        key.m_257771_(Component.m_237113_("block, item, entity..."));
        EditBox value = new EditBox(f_96547_, x + 230, y, 120, FIELD_HEIGHT, Component.m_237113_("Value"));
        value.m_257771_(Component.m_237113_("expected value"));
        Button remove = Button.m_253074_(Component.m_237113_("X"), b -> {
            conditionEntries.removeIf(e -> e.removeBtn == b);
            m_6575_(f_96541_, f_96543_, f_96544_);
        }).m_252987_(x + 360, y, 20, FIELD_HEIGHT).m_253136_();

        conditionEntries.add(new ConditionEntry(key, value, remove));
        m_142416_(key); m_142416_(value); m_142416_(remove);

        // Null only before the first simple-mode layout has created the button.
        if (addConditionBtn != null) {
            addConditionBtn.m_253211_(y + FIELD_SPACING);
        }
    }

    /**
     * Turns each top-level property into a row, in the object's key order. Primitive values are
     * shown through getAsString, so the number 5 shows as "5" and a string shows without quotes;
     * other values show as JSON text, such as {"type":"minecraft:zombie"}. Positions are zero
     * because the simple-mode layout places every row afterwards, and x and y are not used.
     */
    private void parseJsonToEntries(JsonObject json, int x, int y) {
        conditionEntries.clear();
        for (String key : json.keySet()) {
            JsonElement el = json.get(key);
            if (el.isJsonPrimitive()) {
                EditBox k = new EditBox(f_96547_, 0, 0, 120, 18, Component.m_237113_("Property"));
                k.m_94144_(key);
                k.m_257771_(Component.m_237113_("block, item, entity..."));
                EditBox v = new EditBox(f_96547_, 0, 0, 120, 18, Component.m_237113_("Value"));
                v.m_94144_(el.getAsString());
                v.m_257771_(Component.m_237113_("expected value"));
                Button r = Button.m_253074_(Component.m_237113_("X"), b -> {
                    conditionEntries.removeIf(e -> e.removeBtn == b);
                    m_6575_(f_96541_, f_96543_, f_96544_);
                }).m_252987_(0, 0, 20, 18).m_253136_();

                conditionEntries.add(new ConditionEntry(k, v, r));
            } else {
                // Complex values, show as JSON string instead
                EditBox k = new EditBox(f_96547_, 0, 0, 120, 18, Component.m_237113_("Property"));
                k.m_94144_(key);
                k.m_257771_(Component.m_237113_("block, item, entity..."));
                EditBox v = new EditBox(f_96547_, 0, 0, 120, 18, Component.m_237113_("Value"));
                v.m_94144_(el.toString());
                v.m_257771_(Component.m_237113_("expected value"));
                Button r = Button.m_253074_(Component.m_237113_("X"), b -> {
                    conditionEntries.removeIf(e -> e.removeBtn == b);
                    m_6575_(f_96541_, f_96543_, f_96544_);
                }).m_252987_(0, 0, 20, 18).m_253136_();

                conditionEntries.add(new ConditionEntry(k, v, r));
            }
        }
    }

    /**
     * Converts the rows to a flat JSON object. Rows with a blank key are skipped, and "true" or
     * "false" in any case become booleans. Text containing a dot is tried as a double, other text
     * as a long, and anything that fails stays a string: "1.5" gives 1.5, "42" gives 42, "1e3"
     * fails Long.parseLong and stays "1e3". Values are not trimmed, and a repeated key keeps the
     * last row's value.
     */
    private String buildJsonFromEntries() {
        JsonObject json = new JsonObject();
        for (ConditionEntry entry : conditionEntries) {
            String k = entry.keyField.m_94155_();
            String v = entry.valueField.m_94155_();

            if (k.isBlank()) continue;

            if (v.equalsIgnoreCase("true")) {
                json.addProperty(k, true);
            } else if (v.equalsIgnoreCase("false")) {
                json.addProperty(k, false);
            } else {
                // Intentar parsear como número
                try {
                    if (v.contains(".")) {
                        json.addProperty(k, Double.parseDouble(v));
                    } else {
                        json.addProperty(k, Long.parseLong(v));
                    }
                } catch (NumberFormatException e) {
                    json.addProperty(k, v);
                }
            }
        }
        return json.toString();
    }

    /**
     * True only when the text parses and its root is a JSON object; malformed text and arrays both
     * give false.
     */
    private boolean canParseToSimple(String jsonStr) {
        try {
            JsonParser.parseString(jsonStr).getAsJsonObject();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shorthand that labels the two states "Yes" and "No".
     */
    private Button createToggleButton(String label, boolean initialState, int x, int y) {
        return createToggleButton(label, initialState, "Yes", "No", x, y);
    }

    /**
     * Every toggle flips the single shared toggleState, not a per-button value, and then relabels
     * itself; starting from false, one click on "Consume" shows "Consume: Yes".
     */
    private Button createToggleButton(String label, boolean initialState, String trueText, String falseText, int x, int y) {
        Button btn = Button.m_253074_(Component.m_237113_(label + ": " + (initialState ? trueText : falseText)), b -> {
            toggleState = !toggleState;
            b.m_93666_(Component.m_237113_(label + ": " + (toggleState ? trueText : falseText)));
        }).m_252987_(x, y, 120, BUTTON_HEIGHT).m_253136_();
        m_142416_(btn);
        return btn;
    }

    /**
     * Moves to the next option on each click, wrapping to the first, and records the choice in
     * tempCycleValue. The start index comes from findIndex, so a value not in options starts the
     * button on the first option.
     */
    private Button createCycleButton(String label, String initialValue, String[] options, int x, int y) {
        final int[] indexRef = {findIndex(options, initialValue)};
        Button btn = Button.m_253074_(Component.m_237113_(label + ": " + options[indexRef[0]]), b -> {
            indexRef[0] = (indexRef[0] + 1) % options.length;
            tempCycleValue = options[indexRef[0]];
            b.m_93666_(Component.m_237113_(label + ": " + tempCycleValue));
        }).m_252987_(x, y, 130, BUTTON_HEIGHT).m_253136_();
        m_142416_(btn);
        return btn;
    }

    /**
     * Case-insensitive match; returns 0 when nothing matches, which includes a null value, since
     * equalsIgnoreCase(null) is false.
     */
    private int findIndex(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(value)) return i;
        }
        return 0;
    }

    /**
     * The buttons sit 100 pixels below the screen middle, while the panel bottom is at (height -
     * 250) / 2 + 250, about height / 2 + 125, so the 20-pixel buttons end inside the panel. Save
     * starts 140 pixels and Cancel 70 pixels left of the panel's right edge, each 60 wide.
     */
    private void initControlButtons(int panelX) {
        int btnY = f_96544_ / 2 + 100;

        saveBtn = Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(panelX + PANEL_WIDTH - 140, btnY, 60, BUTTON_HEIGHT).m_253136_();
        m_142416_(saveBtn);

        // Cancel shows the parent screen again without calling onSave.
        cancelBtn = Button.m_253074_(Component.m_237113_("Cancel"), b -> f_96541_.m_91152_(parent))
                .m_252987_(panelX + PANEL_WIDTH - 70, btnY, 60, BUTTON_HEIGHT).m_253136_();
        m_142416_(cancelBtn);
    }

    /**
     * Builds the result and passes it to onSave only when it is not null. A NumberFormatException
     * from any numeric field ends the attempt with nothing passed on, and a null result from
     * invalid conditions JSON does the same.
     */
    private void save() {
        try {
            Requirement updated = buildUpdatedRequirement();
            if (updated != null) {
                onSave.accept(updated);
                m_7522_(null);
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Mirrors the init dispatch and reads fields by the same indices. Location, XP, stage,
     * observation, structure, biome and dimension requirements are updated in place and returned
     * as the same object; the other types are built anew from the field values.
     */
    private Requirement buildUpdatedRequirement() {
        if (requirement instanceof ItemRequirement) {
            // Throws NumberFormatException for a blank or non-integer count, which save catches.
            ItemRequirement ir = new ItemRequirement(getFieldValue(0), parseInt(1));
            ir.setConsume(toggleState);
            return ir;
        } else if (requirement instanceof EntityKillRequirement) {
            return new EntityKillRequirement(getFieldValue(0), parseInt(1));
        } else if (requirement instanceof LocationRequirement lr) {
            lr.setX(parseInt(0));
            lr.setY(parseInt(1));
            lr.setZ(parseInt(2));
            lr.setRange(parseInt(3));
            return lr;
        } else if (requirement instanceof XpRequirement xr) {
            xr.setAmount(parseLong(0));
            xr.setLevels(toggleState);
            return xr;
        } else if (requirement instanceof CraftingRequirement) {
            return new CraftingRequirement(getFieldValue(0), parseInt(1));
        } else if (requirement instanceof StageRequirement sr) {
            sr.setStage(getFieldValue(0));
            return sr;
        } else if (requirement instanceof ObservationRequirement or) {
            or.setTargetId(getFieldValue(0));
            or.setTimer(parseInt(1));
            // The observation layout always sets tempCycleValue, so the "entity" fallback is
            // reached only if that layout never ran.
            or.setObserveType(tempCycleValue != null ? tempCycleValue : "entity");
            return or;
        } else if (requirement instanceof StructureRequirement structure) {
            structure.setStructureId(getFieldValue(0));
            return structure;
        } else if (requirement instanceof RegionRequirement) {
            return new RegionRequirement(getFieldValue(0), parseInt(1), parseInt(2), parseInt(3), parseInt(4), parseInt(5), parseInt(6));
        } else if (requirement instanceof ItemTagRequirement) {
            ItemTagRequirement tr = new ItemTagRequirement(getFieldValue(0), parseInt(1));
            tr.setConsume(toggleState);
            return tr;
        } else if (requirement instanceof AdvancementRequirement) {
            return new AdvancementRequirement(getFieldValue(0));
        } else if (requirement instanceof BiomeRequirement br) {
            br.setBiomeId(getFieldValue(0));
            return br;
        } else if (requirement instanceof DimensionRequirement dr) {
            dr.setDimensionId(getFieldValue(0));
            return dr;
        } else if (requirement instanceof WeatherRequirement) {
            // Mode.valueOf needs an exact constant name; the cycle button only offers the
            // upper-case names CLEAR, RAIN and THUNDER.
            String modeStr = tempCycleValue != null ? tempCycleValue : "CLEAR";
            WeatherRequirement.Mode mode = WeatherRequirement.Mode.valueOf(modeStr);
            return new WeatherRequirement(mode);
        } else if (requirement instanceof TimeRequirement) {
            return new TimeRequirement(parseLong(0), parseLong(1));
        } else if (requirement instanceof CommandRequirement) {
            return new CommandRequirement(getFieldValue(0), getFieldValue(1));
        } else if (requirement instanceof CheckmarkRequirement) {
            return new CheckmarkRequirement(getFieldValue(0), getFieldValue(1));
        } else if (requirement instanceof CustomRequirement) {
            return new CustomRequirement(getFieldValue(0), getFieldValue(1), parseLong(2));
        } else if (requirement instanceof StatisticRequirement) {
            return new StatisticRequirement(getFieldValue(0), parseInt(1));
        } else if (requirement instanceof EnergyRequirement) {
            return new EnergyRequirement(parseLong(0));
        } else if (requirement instanceof FluidRequirement) {
            FluidRequirement fr = new FluidRequirement(getFieldValue(0), parseLong(1));
            String nbt = getFieldValue(2);
            // Blank text saves no NBT; a parse error is ignored and the fluid is saved without
            // NBT.
            if (!nbt.isBlank()) {
                try {
                    fr.setNbt(TagParser.m_129359_(nbt));
                } catch (Exception e) {
                }
            }
            return fr;
        } else if (requirement instanceof CurrencyRequirement) {
            return new CurrencyRequirement(getFieldValue(0), parseLong(1));
        } else if (requirement instanceof GenericTriggerRequirement) {
            String triggerId = getFieldValue(0);

            JsonObject conditions;
            // The two modes read the conditions from different places: the JSON field at index 1,
            // or the condition rows.
            if (isAdvancedMode) {
                // Modo JSON: parsear el campo de texto
                String jsonStr = getFieldValue(1); // El campo JSON es el índice 1 en modo avanzado
                try {
                    // Only a JSON object is accepted; an array or malformed text makes this branch
                    // return null, which save treats as nothing to pass on.
                    conditions = JsonParser.parseString(jsonStr).getAsJsonObject();
                } catch (Exception e) {
                    // Si el JSON es inválido, no guardar
                    return null;
                }
            } else {
                // Modo Simple: construir JSON desde los ConditionEntry
                conditions = new JsonObject();
                // Same conversion as buildJsonFromEntries, so moving between the two modes keeps
                // the same value types.
                for (ConditionEntry entry : conditionEntries) {
                    String k = entry.keyField.m_94155_();
                    String v = entry.valueField.m_94155_();

                    if (k.isBlank()) continue;

                    if (v.equalsIgnoreCase("true")) {
                        conditions.addProperty(k, true);
                    } else if (v.equalsIgnoreCase("false")) {
                        conditions.addProperty(k, false);
                    } else {
                        try {
                            if (v.contains(".")) {
                                conditions.addProperty(k, Double.parseDouble(v));
                            } else {
                                conditions.addProperty(k, Long.parseLong(v));
                            }
                        } catch (NumberFormatException e) {
                            conditions.addProperty(k, v);
                        }
                    }
                }
            }

            return new GenericTriggerRequirement(triggerId, conditions);
        } else if (requirement instanceof EquipItemRequirement) {
            // Built fresh from the rows, so rows removed in the editor are left out of the result.
            EquipItemRequirement eir = new EquipItemRequirement();
            // One equipment entry per row, rows outside the visible window included, in row order.
            for (TempEquipmentData data : equipmentAbove) addEquipmentData(eir, data);
            for (EquipmentSlotEntry entry : equipmentEntries) {
                addEquipmentData(eir, new TempEquipmentData(entry.currentSlot, entry.itemField.m_94155_(), entry.nbtField.m_94155_(), entry.showNbt));
            }
            for (TempEquipmentData data : equipmentBelow) addEquipmentData(eir, data);
            return eir;
        }

        return requirement;
    }

    /**
     * Adds one entry with the row's slot and item id. The NBT text is trimmed, blank or unparsable
     * text leaves the entry without NBT, and showNbt is not stored.
     */
    private void addEquipmentData(EquipItemRequirement eir, TempEquipmentData data) {
        EquipItemRequirement.EquipmentEntry equipEntry = new EquipItemRequirement.EquipmentEntry(data.slot, data.itemId);
        String nbt = data.nbt.trim();
        if (!nbt.isBlank()) {
            try {
                equipEntry.setNbt(TagParser.m_129359_(nbt));
            } catch (Exception e) {
            }
        }
        eir.addEntry(equipEntry);
    }

    /**
     * Returns the trimmed text; the index must be one that the current layout created.
     */
    private String getFieldValue(int index) {
        return fields.get(index).m_94155_().trim();
    }

    /**
     * Throws NumberFormatException on blank or non-integer text, such as "" or "1.5".
     */
    private int parseInt(int index) {
        return Integer.parseInt(getFieldValue(index));
    }

    private long parseLong(int index) {
        return Long.parseLong(getFieldValue(index));
    }

    /**
     * Draws the background, the panel, the centered title 12 pixels below the panel top and the
     * labels, then calls the superclass last, so what it draws lands over the panel.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        int panelX = (f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (f_96544_ - PANEL_HEIGHT) / 2;

        g.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xE0101010);

        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, panelY + 12, 0xFFFFFFFF);

        // Labels start 40 pixels below the panel top, the same origin m_7856_ gives the fields.
        renderLabels(g, panelX, panelY + 40);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the label column for the current type at the row offsets the init methods use; labels
     * are plain text and hold no state.
     */
    private void renderLabels(GuiGraphics g, int x, int y) {
        if (requirement instanceof ItemRequirement) {
            drawLabel(g, "Item ID:", x, y);
            drawLabel(g, "Count:", x, y + FIELD_SPACING);
            drawLabel(g, "Consume:", x, y + FIELD_SPACING * 2);
        } else if (requirement instanceof EntityKillRequirement) {
            drawLabel(g, "Entity ID:", x, y);
            drawLabel(g, "Count:", x, y + FIELD_SPACING);
        } else if (requirement instanceof LocationRequirement) {
            drawLabel(g, "X:", x, y);
            drawLabel(g, "Y:", x + 110, y);
            drawLabel(g, "Z:", x + 220, y);
            drawLabel(g, "Radius:", x, y + FIELD_SPACING);
        } else if (requirement instanceof XpRequirement) {
            drawLabel(g, "Amount:", x, y);
        } else if (requirement instanceof CraftingRequirement) {
            drawLabel(g, "Item ID:", x, y);
            drawLabel(g, "Count:", x, y + FIELD_SPACING);
        } else if (requirement instanceof StageRequirement) {
            drawLabel(g, "Stage Name:", x, y);
        } else if (requirement instanceof ObservationRequirement) {
            drawLabel(g, "Target ID:", x, y);
            drawLabel(g, "Timer (ticks):", x, y + FIELD_SPACING);
        } else if (requirement instanceof StructureRequirement) {
            drawLabel(g, "Structure:", x, y);
        } else if (requirement instanceof RegionRequirement) {
            drawLabel(g, "Dimension:", x, y);
            drawLabel(g, "x1:", x, y + FIELD_SPACING);
            drawLabel(g, "y1:", x + 134, y + FIELD_SPACING);
            drawLabel(g, "z1:", x + 198, y + FIELD_SPACING);
            drawLabel(g, "x2:", x, y + FIELD_SPACING * 2);
            drawLabel(g, "y2:", x + 134, y + FIELD_SPACING * 2);
            drawLabel(g, "z2:", x + 198, y + FIELD_SPACING * 2);
        } else if (requirement instanceof ItemTagRequirement) {
            drawLabel(g, "Tag:", x, y);
            drawLabel(g, "Count:", x, y + FIELD_SPACING);
            drawLabel(g, "Consume:", x, y + FIELD_SPACING * 2);
        } else if (requirement instanceof AdvancementRequirement) {
            drawLabel(g, "Advancement ID:", x, y);
        } else if (requirement instanceof BiomeRequirement) {
            drawLabel(g, "Biome or Tag:", x, y);
        } else if (requirement instanceof DimensionRequirement) {
            drawLabel(g, "Dimension ID:", x, y);
        } else if (requirement instanceof WeatherRequirement) {
            drawLabel(g, "Weather Mode:", x, y);
        } else if (requirement instanceof TimeRequirement) {
            drawLabel(g, "Start:", x, y);
            drawLabel(g, "End:", x + 200, y);
        } else if (requirement instanceof CommandRequirement) {
            drawLabel(g, "Command ID:", x, y);
            drawLabel(g, "Description:", x, y + FIELD_SPACING);
        } else if (requirement instanceof CustomRequirement) {
            drawLabel(g, "Task ID:", x, y);
            drawLabel(g, "Description:", x, y + FIELD_SPACING);
            drawLabel(g, "Max:", x, y + FIELD_SPACING * 2);
        } else if (requirement instanceof StatisticRequirement) {
            drawLabel(g, "Statistic:", x, y);
            drawLabel(g, "Target:", x, y + FIELD_SPACING);
        } else if (requirement instanceof EnergyRequirement) {
            drawLabel(g, "Amount (FE):", x, y);
        } else if (requirement instanceof FluidRequirement) {
            drawLabel(g, "Fluid ID:", x, y);
            drawLabel(g, "Amount (mB):", x, y + FIELD_SPACING);
            drawLabel(g, "NBT:", x, y + FIELD_SPACING * 2);
        } else if (requirement instanceof CurrencyRequirement) {
            drawLabel(g, "Currency ID:", x, y);
            drawLabel(g, "Amount:", x, y + FIELD_SPACING);
        } else if (requirement instanceof GenericTriggerRequirement) {
            drawLabel(g, "Trigger ID:", x, y);
            // Signo de interrogación junto a la etiqueta
            g.m_280488_(f_96547_, "(?)", x + 70, y + 5, 0x888888);

            // In JSON mode field 1 is the conditions text; its validity is checked on every frame
            // and shown to the right of the field.
            if (isAdvancedMode) {
                drawLabel(g, "Conditions (JSON):", x, y + FIELD_SPACING);

                // Validación visual de JSON
                if (fields.size() > 1) {
                    String jsonStr = fields.get(1).m_94155_();
                    boolean valid = isValidJson(jsonStr);
                    String indicator = valid ? "\u2713 Valid" : "\u2717 Invalid JSON";
                    int color = valid ? 0x55FF55 : 0xFF5555;
                    g.m_280488_(f_96547_, indicator, x + 400, y + FIELD_SPACING + 5, color);
                }
            } else {
                drawLabel(g, "Conditions:", x, y + FIELD_SPACING);

                // Si no hay entradas, mostrar placeholder
                if (conditionEntries.isEmpty()) {
                    g.m_280488_(f_96547_, "(empty = triggers on any occurrence)", x + 100, y + FIELD_SPACING * 2 + 5, 0x888888);
                }
            }
        } else if (requirement instanceof EquipItemRequirement) {
            drawLabel(g, "Equipment Slots:", x, y);
        }
    }

    private void drawLabel(GuiGraphics g, String text, int x, int y) {
        g.m_280488_(f_96547_, text, x + LABEL_OFFSET, y + 5, 0xFFFFFFFF);
    }

    /**
     * Only checks that the text parses as some JSON value, so an array shows as valid here while
     * the save branch accepts only an object.
     */
    private boolean isValidJson(String jsonStr) {
        if (jsonStr == null || jsonStr.trim().isEmpty()) {
            return true; // Empty JSON is treated as valid
        }
        try {
            JsonParser.parseString(jsonStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scrolls the equipment rows only when there are more than three; any other scroll goes to the
     * superclass.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (requirement instanceof EquipItemRequirement && totalEquipmentEntries > MAX_VISIBLE_EQUIPMENT_ENTRIES) {
            // Ajustar el offset de scroll
            int maxScroll = totalEquipmentEntries - MAX_VISIBLE_EQUIPMENT_ENTRIES;
            // Each wheel notch moves one row: with five rows, maxScroll is 2 and the step is 0.5,
            // so a delta of -1 moves the offset from 0 to 0.5, whose first row is (int)(0.5 * 2) =
            // 1. A positive delta moves toward the top, and the result is clamped to 0..1.
            float scrollStep = 1.0f / maxScroll;
            equipmentScrollOffset = Math.max(0.0f, Math.min(1.0f, equipmentScrollOffset - (float)delta * scrollStep));

            // Re-init para actualizar la vista
            m_6575_(f_96541_, f_96543_, f_96544_);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
