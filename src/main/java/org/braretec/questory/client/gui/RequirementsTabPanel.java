/*
 * Provides the quest editor tab where a quest's requirements are listed, added, edited, removed,
 * reordered and marked as sequential. Requirements are held in a local list that loadFromQuest
 * fills from a Quest and saveToQuest writes back. Each change made with the buttons or dialogs is
 * followed by editor.saveCurrentTabToQuest(). Row selection comes from clicks in handleListClick
 * and scrolling from mouseScrolled, and render uses both to draw the rows and set the button
 * flags. RequirementFormatter turns each requirement into the summary and detail lines drawn for
 * its row.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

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
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.RegionRequirement;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.StageRequirement;
import org.braretec.questory.quest.StatisticRequirement;
import org.braretec.questory.quest.StructureRequirement;
import org.braretec.questory.quest.TimeRequirement;
import org.braretec.questory.quest.WeatherRequirement;
import org.braretec.questory.quest.XpRequirement;

/**
 * Row layout, hit-testing and scroll all share LINE_HEIGHT and PADDING, so changing either moves
 * both the drawing and the click math together.
 */
public class RequirementsTabPanel extends TabPanel {
    private static final int LINE_HEIGHT = 40;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PADDING = 12;
    /**
     * Maps each type key the add picker can return to a supplier of a new requirement with starter
     * values. Each call builds a new object, so two added entries of the same type never share an
     * instance. Map.ofEntries rejects duplicate keys at class load and the map cannot be changed
     * afterwards.
     */
    private static final Map<String, RequirementFactory> REQUIREMENT_FACTORIES = Map.ofEntries(
        Map.entry("item", () -> new ItemRequirement("minecraft:dirt", 1)),
        Map.entry("kill", () -> new EntityKillRequirement("minecraft:zombie", 10)),
        Map.entry("checkmark", () -> new CheckmarkRequirement("check_" + System.currentTimeMillis(), "Click to complete")),
        Map.entry("location", () -> new LocationRequirement(0, 64, 0, 10, "minecraft:overworld")),
        Map.entry("xp", () -> new XpRequirement(100L, false)),
        Map.entry("advancement", () -> new AdvancementRequirement("minecraft:story/mine_stone")),
        Map.entry("biome", () -> new BiomeRequirement("minecraft:plains")),
        Map.entry("dimension", () -> new DimensionRequirement("minecraft:the_nether")),
        Map.entry("crafting", () -> new CraftingRequirement("minecraft:crafting_table", 1)),
        Map.entry("fluid", () -> new FluidRequirement("minecraft:water", 1000L)),
        Map.entry("energy", () -> new EnergyRequirement(10000L)),
        Map.entry("currency", () -> new CurrencyRequirement("coins", 100L)),
        Map.entry("statistic", () -> new StatisticRequirement("minecraft:walk_one_cm", 100000)),
        Map.entry("custom", () -> new CustomRequirement("custom_task", "Complete custom task", 1L)),
        Map.entry("command", () -> new CommandRequirement("cmd_" + System.currentTimeMillis(), "Triggered by command")),
        Map.entry("time", () -> new TimeRequirement(0L, 12000L)),
        Map.entry("weather", () -> new WeatherRequirement(WeatherRequirement.Mode.CLEAR)),
        Map.entry("structure", () -> new StructureRequirement("minecraft:village")),
        Map.entry("stage", () -> new StageRequirement("stage_name")),
        Map.entry("region", () -> new RegionRequirement("minecraft:overworld", 0, 0, 0, 100, 100, 100)),
        Map.entry("observation", () -> new ObservationRequirement("minecraft:cow", "entity", 100)),
        Map.entry("item_tag", () -> new ItemTagRequirement("#minecraft:logs", 64)),
        Map.entry("generic_trigger", () -> new GenericTriggerRequirement("minecraft:placed_block")),
        Map.entry("equip_item", () -> new EquipItemRequirement())
    );
    /**
     * Working copy of the quest's requirements; list order is the order shown, numbered and saved.
     */
    private final List<Requirement> requirements = new ArrayList<>();

    /**
     * Index into requirements of the highlighted row, or -1 when nothing is selected.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first visible row; it may run past the end after scrolling until the next
     * render clamps it.
     */
    private int listScroll = 0;
    private boolean sequential = false;
    /**
     * Raw sequential setting read at load time, kept so saveToQuest can tell an explicit "false"
     * from "default" when sequential is off.
     */
    private String loadedSequentialSetting = "default";
    private Button addBtn;
    private Button editBtn;
    private Button removeBtn;
    private Button moveUpBtn;
    private Button moveDownBtn;
    private Button sequentialBtn;

    /**
     * initWidgets runs here, so every button exists before loadFromQuest updates sequentialBtn's
     * label.
     */
    public RequirementsTabPanel(QuestEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
        initWidgets();
    }

    /**
     * Buttons sit on one row 32 px above the panel bottom. The left group starts at PADDING with 4
     * px gaps: 12–72, 76–136, 140–210, 214–244, 248–278. The sequential toggle is 140 wide and
     * ends 10 px inside the right edge.
     */
    private void initWidgets() {
        int btnY = y + h - 32;
        addBtn = createButton("+ Add", btnY, x + PADDING, 60, this::openAddDialog);
        editBtn = createButton("Edit", btnY, x + 76, 60, this::openEditDialog);
        removeBtn = createButton("Remove", btnY, x + 140, 70, this::removeSelected);
        moveUpBtn = createButton("↑", btnY, x + 214, 30, this::moveUp);
        moveDownBtn = createButton("↓", btnY, x + 248, 30, this::moveDown);
        sequentialBtn = createButton("Sequential: No", btnY, x + w - 150, 140, this::toggleSequential);
    }

    private Button createButton(String label, int y, int x, int width, Runnable action) {
        return Button.m_253074_(Component.m_237113_(label), b -> action.run())
            .m_252987_(x, y, width, BUTTON_HEIGHT)
            .m_253136_();
    }

    /**
     * Flips the flag, rebuilds the label in the same form loadFromQuest uses, then saves.
     */
    private void toggleSequential() {
        sequential = !sequential;
        sequentialBtn.m_93666_(Component.m_237113_("Sequential: " + (sequential ? "Yes" : "No")));
        editor.saveCurrentTabToQuest();
    }

    /**
     * The picker's callback runs after a type is chosen. An unknown type makes createRequirement
     * return null, so nothing is added or saved, but control still goes back to editor through
     * m_91152_.
     */
    private void openAddDialog() {
        getMinecraft().m_91152_(new RequirementTypePickerScreen(editor, type -> {
            Requirement req = createRequirement(type);
            if (req != null) {
                requirements.add(req);
                editor.saveCurrentTabToQuest();
            }
            getMinecraft().m_91152_(editor);
        }));
    }

    /**
     * Returns null for any type key missing from REQUIREMENT_FACTORIES.
     */
    private Requirement createRequirement(String type) {
        RequirementFactory factory = REQUIREMENT_FACTORIES.get(type);
        if (factory != null) return factory.get();
        return null;
    }

    @FunctionalInterface
    private interface RequirementFactory extends Supplier<Requirement> {
    }

    /**
     * Does nothing without a valid selection. When RequirementEditorScreen reports back, the
     * result replaces the entry at selectedIndex, is saved, and editor is shown again.
     */
    private void openEditDialog() {
        if (!isValidSelection()) return;
        Requirement req = requirements.get(selectedIndex);
        getMinecraft().m_91152_(new RequirementEditorScreen(editor, req, updated -> {
            requirements.set(selectedIndex, updated);
            editor.saveCurrentTabToQuest();
            getMinecraft().m_91152_(editor);
        }));
    }

    /**
     * Selection goes back to -1 instead of moving to a neighbour, so Edit, Remove and the move
     * buttons stay off until another row is clicked.
     */
    private void removeSelected() {
        if (isValidSelection()) {
            requirements.remove(selectedIndex);
            selectedIndex = -1;
            editor.saveCurrentTabToQuest();
        }
    }

    /**
     * Swaps with the row above and moves the selection with it, so the same requirement stays
     * highlighted; with -1 or 0 selected it does nothing.
     */
    private void moveUp() {
        if (selectedIndex > 0) {
            swapRequirements(selectedIndex, selectedIndex - 1);
            selectedIndex--;
            editor.saveCurrentTabToQuest();
        }
    }

    private void moveDown() {
        // With 3 requirements, index 1 moves to 2, but index 2 fails 2 < 2 and stays. -1 fails the
        // first test.
        if (selectedIndex >= 0 && selectedIndex < requirements.size() - 1) {
            swapRequirements(selectedIndex, selectedIndex + 1);
            selectedIndex++;
            editor.saveCurrentTabToQuest();
        }
    }

    /**
     * Swaps two entries in place; callers check both indices first.
     */
    private void swapRequirements(int idx1, int idx2) {
        Requirement temp = requirements.get(idx1);
        requirements.set(idx1, requirements.get(idx2));
        requirements.set(idx2, temp);
    }

    /**
     * False for -1 and for any index left past the end of the list.
     */
    private boolean isValidSelection() {
        return selectedIndex >= 0 && selectedIndex < requirements.size();
    }

    @Override
    public void loadFromQuest(Quest quest) {
        // Selection and scroll are reset below, so an index from a previously loaded quest cannot
        // point into this list.
        requirements.clear();
        requirements.addAll(quest.getRequirements());
        // Only the exact string "true" turns sequential on; calling equals on the literal also
        // gives false for null.
        sequential = "true".equals(quest.getRequireSequentialTasks());
        loadedSequentialSetting = quest.getRequireSequentialTasks();
        sequentialBtn.m_93666_(Component.m_237113_("Sequential: " + (sequential ? "Yes" : "No")));
        selectedIndex = -1;
        listScroll = 0;
    }

    @Override
    public void saveToQuest(Quest quest) {
        // Clears and refills the list returned by quest.getRequirements(), so the quest ends up
        // with this tab's order.
        quest.getRequirements().clear();
        quest.getRequirements().addAll(requirements);
        // Off is written as "false" when the quest was loaded with "false", and as "default"
        // otherwise.
        quest.setRequireSequentialTasks(sequential ? "true" : ("false".equals(loadedSequentialSetting) ? "false" : "default"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The list starts at the header's position and is PADDING*5 shorter than the panel,
        // leaving room for the header above and the button row below.
        int listX = x + PADDING, listY = y + PADDING, listW = w - PADDING * 2, listH = h - PADDING * 5;
        renderHeader(g, listX, listY);
        // Moves the list 20 px below the header. handleListClick and mouseScrolled use the same
        // top (y + 32) and height (h - 80), so changing one means changing all three.
        listY += PADDING + 8;
        listH -= PADDING + 8;
        renderList(g, listX, listY, listW, listH, mouseX, mouseY);
        renderButtons(g, mouseX, mouseY, partialTick);
    }

    private void renderHeader(GuiGraphics g, int x, int y) {
        // "§l" is the text formatting code for bold; the count is the full list size, not the
        // visible rows.
        g.m_280488_(getFont(), "§lRequirements (" + requirements.size() + ")", x, y, 0xFFFFFFAA);
    }

    private void renderList(GuiGraphics g, int listX, int listY, int listW, int listH, int mouseX, int mouseY) {
        g.m_280509_(listX, listY, listX + listW, listY + listH, 0xD0202020);
        g.m_280588_(listX, listY, listX + listW, listY + listH);

        // With h = 200 the list is 120 px high, so 3 rows fit. Using at least 1 keeps scrolling
        // possible in a very short panel.
        int maxVisible = Math.max(1, listH / LINE_HEIGHT);
        // The clamped value is stored back in the field, which pulls listScroll into range after
        // mouseScrolled moved it too far.
        listScroll = clampScroll(listScroll, requirements.size(), maxVisible);

        // Draws the smaller of a full page and the rows left after listScroll; an empty list draws
        // none.
        for (int i = 0; i < Math.min(maxVisible, requirements.size() - listScroll); i++) {
            renderRequirementLine(g, listX, listY, listW, i, mouseX, mouseY);
        }
        g.m_280618_();
    }

    private void renderRequirementLine(GuiGraphics g, int listX, int listY, int listW, int offset, int mouseX, int mouseY) {
        // offset is the visible row, index the position in the whole list. With listScroll 2,
        // offset 0 draws the third requirement, labelled "3.".
        int index = listScroll + offset;
        Requirement req = requirements.get(index);
        // Rows start 4 px below the list top; handleListClick subtracts the same 4.
        int itemY = listY + 4 + offset * LINE_HEIGHT;

        boolean selected = index == selectedIndex;
        boolean hover = isHovering(mouseX, mouseY, listX, itemY, listW, LINE_HEIGHT);

        // The highlight is inset 2 px on each side and 2 px shorter than LINE_HEIGHT, leaving a
        // gap between rows. Selection is checked first, so a selected row keeps its colour while
        // hovered.
        if (selected) {
            g.m_280509_(listX + 2, itemY, listX + listW - 2, itemY + LINE_HEIGHT - 2, 0xFF3A5A7A);
        } else if (hover) {
            g.m_280509_(listX + 2, itemY, listX + listW - 2, itemY + LINE_HEIGHT - 2, 0xFF2A2A2A);
        }

        String typeLabel = "[" + req.getType().toUpperCase() + "]";
        String summary = RequirementFormatter.getSummary(req);
        // Numbering is 1-based over the whole list, so it matches the order saved to the quest.
        g.m_280488_(getFont(), (index + 1) + ". " + typeLabel + " " + summary, listX + 8, itemY + 4, 0xFFFFFFFF);

        String details = RequirementFormatter.getDetails(req);
        // The detail line is drawn 14 px below the summary, inside the same 40 px row.
        g.m_280488_(getFont(), "  └─ " + details, listX + 12, itemY + 18, 0xFFCCCCCC);
    }

    private boolean isHovering(int mouseX, int mouseY, int x, int y, int width, int height) {
        // The bottom edge is exclusive, so rows 40 px apart never both count as hovered at a
        // shared boundary.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * The highest allowed scroll is totalItems - maxVisible, floored at 0. With 5 items and 3
     * visible, 7 becomes 2. With 2 items and 3 visible, any value becomes 0.
     */
    private int clampScroll(int scroll, int totalItems, int maxVisible) {
        return Math.max(0, Math.min(scroll, Math.max(0, totalItems - maxVisible)));
    }

    /**
     * f_93623_ is set from the current selection just before each button is drawn, so these flags
     * always follow the latest click. addBtn and sequentialBtn are left as they are.
     */
    private void renderButtons(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        addBtn.m_88315_(g, mouseX, mouseY, partialTick);
        editBtn.f_93623_ = isValidSelection();
        editBtn.m_88315_(g, mouseX, mouseY, partialTick);
        removeBtn.f_93623_ = isValidSelection();
        removeBtn.m_88315_(g, mouseX, mouseY, partialTick);
        moveUpBtn.f_93623_ = selectedIndex > 0;
        moveUpBtn.m_88315_(g, mouseX, mouseY, partialTick);
        moveDownBtn.f_93623_ = selectedIndex >= 0 && selectedIndex < requirements.size() - 1;
        moveDownBtn.m_88315_(g, mouseX, mouseY, partialTick);
        sequentialBtn.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons are checked first and the first one that handles the click ends the search, so a
        // click on a button never also changes the list selection.
        if (addBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (editBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (removeBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (moveUpBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (moveDownBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (sequentialBtn.m_6375_(mouseX, mouseY, button)) return true;
        return handleListClick(mouseX, mouseY) || super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Example: a click 50 px below the list top gives (50 - 4) / 40 = 1, the second visible row.
     * Clicks in the first 4 px give -4..-1, which truncates to 0, the first visible row. A click
     * below the last row keeps the current selection but still returns true, so the click is
     * consumed.
     */
    private boolean handleListClick(double mouseX, double mouseY) {
        int listX = x + PADDING, listY = y + PADDING + 20, listW = w - PADDING * 2, listH = h - PADDING * 5 - 20;
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY < listY + listH) {
            int index = listScroll + (((int) mouseY - listY - 4) / LINE_HEIGHT);
            if (index >= 0 && index < requirements.size()) {
                selectedIndex = index;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        int listX = x + PADDING, listY = y + PADDING + 20, listW = w - PADDING * 2, listH = h - PADDING * 5 - 20;
        // Only scrolls while the pointer is over the list, using the same bounds as
        // handleListClick.
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY < listY + listH) {
            // Upper bound is clamped on the next render
            listScroll = (int) Math.max(0, listScroll - Math.signum(delta));
            return true;
        }
        return false;
    }

    /**
     * Builds the two text lines drawn for each row, using instanceof checks where the first match
     * wins. Types it does not recognise fall back to text built from req.getType().
     */
    private static class RequirementFormatter {
        static String getSummary(Requirement req) {
            if (req instanceof ItemRequirement ir) return "Collect " + ir.getCount() + " " + ir.getItem();
            if (req instanceof EntityKillRequirement kr) return "Kill " + kr.getCount() + " " + kr.getEntity();
            if (req instanceof LocationRequirement) return "Reach location";
            if (req instanceof XpRequirement xr) return "Collect " + xr.getAmount() + " " + (xr.isLevels() ? "levels" : "XP");
            if (req instanceof AdvancementRequirement) return "Complete advancement";
            if (req instanceof BiomeRequirement) return "Visit biome";
            if (req instanceof DimensionRequirement) return "Enter dimension";
            if (req instanceof CraftingRequirement cr) return "Craft " + cr.getCount() + " " + cr.getItem();
            if (req instanceof ObservationRequirement or) return getObservationSummary(or);
            if (req instanceof StructureRequirement) return "Find structure";
            if (req instanceof RegionRequirement) return "Enter region";
            if (req instanceof ItemTagRequirement) return "Collect items by tag";
            if (req instanceof WeatherRequirement) return "Weather state";
            if (req instanceof TimeRequirement) return "Time window";
            if (req instanceof CommandRequirement) return "Triggered by command";
            if (req instanceof CustomRequirement) return "Custom task";
            if (req instanceof StatisticRequirement) return "Statistic";
            if (req instanceof EnergyRequirement) return "Energy";
            if (req instanceof FluidRequirement) return "Fluid";
            if (req instanceof CurrencyRequirement) return "Currency";
            if (req instanceof GenericTriggerRequirement) return "Generic Trigger";
            if (req instanceof EquipItemRequirement) return "Equip Items";
            return req.getType() + " requirement";
        }

        /**
         * The switch lowercases its input, so "ENTITY" and "entity" get the same text; any value
         * not listed gets the plain "Observation" label.
         */
        private static String getObservationSummary(ObservationRequirement or) {
            String s;
            s = switch (or.getObserveType().toLowerCase()) {
                case "entity" -> "Observe entity";
                case "block" -> "Observe block";
                case "item_hand" -> "Observe item in hand";
                case "item_entity" -> "Observe dropped item";
                default -> "Observation";
            };
            return s;
        }

        /**
         * Follows the same type order as getSummary, so a requirement gets its summary and details
         * from the same branch.
         */
        static String getDetails(Requirement req) {
            if (req instanceof ItemRequirement) return formatItem((ItemRequirement) req);
            if (req instanceof EntityKillRequirement) return formatEntityKill((EntityKillRequirement) req);
            if (req instanceof LocationRequirement) return formatLocation((LocationRequirement) req);
            if (req instanceof XpRequirement) return formatXp((XpRequirement) req);
            if (req instanceof AdvancementRequirement ar) return "Advancement: " + ar.getAdvancement();
            if (req instanceof BiomeRequirement) return formatBiome((BiomeRequirement) req);
            if (req instanceof DimensionRequirement dr) return "Dimension: " + dr.getDimensionId();
            if (req instanceof CraftingRequirement) return formatCrafting((CraftingRequirement) req);
            if (req instanceof ObservationRequirement) return formatObservation((ObservationRequirement) req);
            if (req instanceof StructureRequirement sr) return "Structure: " + sr.getStructureId();
            if (req instanceof RegionRequirement) return formatRegion((RegionRequirement) req);
            if (req instanceof ItemTagRequirement) return formatItemTag((ItemTagRequirement) req);
            if (req instanceof WeatherRequirement wr) return "Mode: " + wr.getMode();
            if (req instanceof TimeRequirement) return formatTime((TimeRequirement) req);
            if (req instanceof CommandRequirement) return formatCommand((CommandRequirement) req);
            if (req instanceof CustomRequirement) return formatCustom((CustomRequirement) req);
            if (req instanceof StatisticRequirement) return formatStatistic((StatisticRequirement) req);
            if (req instanceof EnergyRequirement er) return "Amount: " + er.getAmount() + " FE";
            if (req instanceof FluidRequirement) return formatFluid((FluidRequirement) req);
            if (req instanceof CurrencyRequirement) return formatCurrency((CurrencyRequirement) req);
            if (req instanceof GenericTriggerRequirement) return formatGenericTrigger((GenericTriggerRequirement) req);
            if (req instanceof EquipItemRequirement) return formatEquipItem((EquipItemRequirement) req);
            return "Type: " + req.getType();
        }

        private static String formatItem(ItemRequirement ir) {
            // Every %d in these format helpers must receive a whole-number value from its getter.
            return String.format("Item: %s | Count: %d | Consume: %s", ir.getItem(), ir.getCount(), ir.shouldConsume() ? "Yes" : "No");
        }

        private static String formatEntityKill(EntityKillRequirement kr) {
            return String.format("Entity: %s | Count: %d", kr.getEntity(), kr.getCount());
        }

        private static String formatLocation(LocationRequirement lr) {
            return String.format("X: %d, Y: %d, Z: %d | Range: %d | Dim: %s", lr.getX(), lr.getY(), lr.getZ(), lr.getRange(), lr.getDimension());
        }

        private static String formatXp(XpRequirement xr) {
            return String.format("Amount: %d | Type: %s", xr.getAmount(), xr.isLevels() ? "Levels" : "Points");
        }

        private static String formatBiome(BiomeRequirement br) {
            return "Biome: " + br.getBiomeId() + (br.isTag() ? " (tag)" : "");
        }

        private static String formatCrafting(CraftingRequirement cr) {
            return String.format("Item: %s | Count: %d", cr.getItem(), cr.getCount());
        }

        private static String formatObservation(ObservationRequirement or) {
            return String.format("Type: %s | Target: %s | Timer: %d ticks", or.getObserveType(), or.getTargetId(), or.getTimer());
        }

        private static String formatRegion(RegionRequirement rr) {
            return String.format("Dim: %s | [%d,%d,%d]-[%d,%d,%d]", rr.getDimension(), rr.getMinX(), rr.getMinY(), rr.getMinZ(), rr.getMaxX(), rr.getMaxY(), rr.getMaxZ());
        }

        private static String formatItemTag(ItemTagRequirement tr) {
            // A literal '#' is printed before the value returned by getTag().
            return String.format("Tag: #%s | Count: %d | Consume: %s", tr.getTag(), tr.getCount(), tr.shouldConsume() ? "Yes" : "No");
        }

        private static String formatTime(TimeRequirement tr) {
            return String.format("Start: %d | End: %d", tr.getStart(), tr.getEnd());
        }

        private static String formatCommand(CommandRequirement cr) {
            return String.format("ID: %s | %s", cr.getRequirementId(), cr.getDescription());
        }

        private static String formatCustom(CustomRequirement cu) {
            return String.format("Task: %s | Max: %d", cu.getTaskId(), cu.getMaxProgress());
        }

        private static String formatStatistic(StatisticRequirement sr) {
            return String.format("Stat: %s | Target: %d", sr.getStatistic(), sr.getTargetValue());
        }

        private static String formatFluid(FluidRequirement fr) {
            return String.format("Fluid: %s | Amount: %d mB", fr.getFluidId(), fr.getAmount());
        }

        private static String formatCurrency(CurrencyRequirement cr) {
            return String.format("Currency: %s | Amount: %d", cr.getCurrencyId(), cr.getAmount());
        }

        private static String formatGenericTrigger(GenericTriggerRequirement gtr) {
            return String.format("Trigger: %s", gtr.getTriggerId());
        }

        private static String formatEquipItem(EquipItemRequirement eir) {
            // Only a single entry gets item and slot details; zero or several entries give a count
            // instead, such as "Equip 0 pieces of gear".
            int count = eir.getEntries().size();
            if (count == 1) {
                EquipItemRequirement.EquipmentEntry entry = eir.getEntries().get(0);
                return String.format("Equip %s in %s", entry.getItemId(), entry.getSlotName());
            }
            return String.format("Equip %d pieces of gear", count);
        }
    }
}
