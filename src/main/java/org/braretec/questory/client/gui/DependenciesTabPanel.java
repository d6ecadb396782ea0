/*
 * Lets the user pick which other quests the edited quest depends on and how those dependencies are
 * evaluated. loadFromQuest copies the quest's dependency IDs, mode and line settings into fields,
 * the user toggles IDs by clicking rows in the filtered left list, and saveToQuest writes the
 * fields back. render and mouseClicked both rebuild the same filtered list and share the same
 * layout numbers (list top at y + 54, 16-pixel rows, 4-pixel top inset), so a clicked row index
 * maps to the quest drawn there. The mode buttons change only depMode, while minRequired,
 * maxCompletable, hideLines and lineStyle pass from load to save unchanged.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.gui.search.AdvancedSearchFilter;
import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;

/**
 * Panel for the Dependencies tab.
 *
 * Two-column layout:
 * - Left: list of available quests (click to toggle as a dependency).
 * - Right: list of currently selected dependencies.
 */
public class DependenciesTabPanel extends TabPanel {

    /**
     * Filled by loadFromQuest from the manager's quests minus the edited quest and hidden ones;
     * empty until then.
     */
    private List<Quest> availableQuests = new ArrayList<>();

    /**
     * Holds quest IDs, so duplicates collapse; being a HashSet, the right-hand list is drawn in no
     * fixed order.
     */
    private Set<String> selectedDeps = new HashSet<>();
    private int availableScroll = 0;

    // Search
    private String searchQuery = "";
    private EditBox searchBox;
    // Cache for search filtering to avoid per-frame recompilation
    private String lastSearchQueryCache = null;
    /**
     * Valid only while lastSearchQueryCache equals the current trimmed, lowercased query; setting
     * the key to null forces a reparse on the next filter call.
     */
    private AdvancedSearchFilter cachedSearchFilter = null;

    // Bottom buttons
    private Button addBtn;
    private Button removeBtn;
    private Button clearBtn;

    // Dependency mode controls
    private Button modeAllBtn;
    private Button modeOneBtn;
    private Button modeStartedBtn;

    /**
     * Placeholder until loadFromQuest replaces it with the quest's own requirement string.
     */
    private String depMode = "all_completed";
    /**
     * No control in this panel edits this or maxCompletable; they are kept only so saveToQuest
     * writes back what was loaded.
     */
    private int minRequired = 0;
    private int maxCompletable = 0;

    private boolean hideLines = false;
    private String lineStyle = "solid";

    public DependenciesTabPanel(QuestEditorScreen editor, int x, int y, int w, int h) {
        super(editor, x, y, w, h);
        initWidgets();
    }

    private void initWidgets() {
        // Search box for available quests
        int searchW = w / 2 - 20 - 8;
        // The box is w / 2 - 28 wide, e.g. 272 pixels for w = 600, and sits above the left list.
        searchBox = new EditBox(editor.getMinecraft().f_91062_,
                x + 16, y + 32, searchW, 16, Component.m_237113_("Search"));
        searchBox.m_257771_(Component.m_237113_("Search: !not, term1|term2, wild*, /regex/, field:value, #tag"));
        // Clearing the cache key forces a reparse, though getFilteredAvailableQuests reads the box
        // text itself, so searchQuery is consulted only when searchBox is null.
        searchBox.m_94151_(text -> {
            searchQuery = text.toLowerCase();
            lastSearchQueryCache = null;
        });
        fields.add(searchBox);

        // Bottom row buttons
        int btnY = y + h - 32;

        addBtn = Button.m_253074_(Component.m_237113_("Add Selected →"), b -> addSelectedDeps())
                .m_252987_(x + 12, btnY, 120, 20).m_253136_();

        removeBtn = Button.m_253074_(Component.m_237113_("← Remove"), b -> removeSelectedDeps())
                .m_252987_(x + 140, btnY, 100, 20).m_253136_();

        clearBtn = Button.m_253074_(Component.m_237113_("Clear All"), b -> clearAllDeps())
                .m_252987_(x + 248, btnY, 80, 20).m_253136_();

        // Dependency mode buttons (top-right of this panel)
        int modeX = x + w - 400;
        // The three mode buttons (100, 100 and 90 wide, with 4-pixel gaps) span modeX to modeX +
        // 298, leaving room to the right edge at x + w.
        int modeY = y + 12;

        modeAllBtn = Button.m_253074_(Component.m_237113_("All Complete"), b -> setDepMode("all_completed"))
                .m_252987_(modeX, modeY, 100, 18).m_253136_();

        modeOneBtn = Button.m_253074_(Component.m_237113_("One Complete"), b -> setDepMode("one_completed"))
                .m_252987_(modeX + 104, modeY, 100, 18).m_253136_();

        modeStartedBtn = Button.m_253074_(Component.m_237113_("All Started"), b -> setDepMode("all_started"))
                .m_252987_(modeX + 208, modeY, 90, 18).m_253136_();
    }

    private void setDepMode(String mode) {
        depMode = mode;
    }

    private void addSelectedDeps() {
        // No-op: selection is toggled by clicking the available list directly.
    }

    private void removeSelectedDeps() {
        // No-op.
    }

    /**
     * Empties only the selection; nothing reaches the quest until saveToQuest runs.
     */
    private void clearAllDeps() {
        selectedDeps.clear();
    }

    @Override
    public void loadFromQuest(Quest quest) {
        // Copying into a new list keeps the removeIf calls below from altering the manager's
        // collection.
        availableQuests = new ArrayList<>(ClientQuestManager.getInstance().getAllQuests());
        availableQuests.removeIf(q -> q.getId().equals(quest.getId())); // Can't depend on self
        availableQuests.removeIf(q-> q.isHidden());

        selectedDeps.clear();
        // Replaces rather than merges, so reloading discards any unsaved toggles.
        selectedDeps.addAll(quest.getDependencies());

        depMode = quest.getDependencyRequirement();
        minRequired = quest.getMinRequiredDependencies();
        maxCompletable = quest.getMaxCompletableDeps();
        hideLines = quest.isHideDependencyLines();
        lineStyle = quest.getLineStyle();
    }

    @Override
    public void saveToQuest(Quest quest) {
        // Clears and refills the quest's own dependency collection in place, which relies on
        // getDependencies returning a mutable, live collection.
        quest.getDependencies().clear();
        quest.getDependencies().addAll(selectedDeps);

        quest.setDependencyRequirement(depMode);
        quest.setMinRequiredDependencies(minRequired);
        quest.setMaxCompletableDeps(maxCompletable);

        quest.setHideDependencyLines(hideLines);
        quest.setLineStyle(lineStyle);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // These values must match mouseClicked; e.g. x = 0, w = 600, h = 300 gives a left list at
        // 12..292, a right list at 308..588, and rows from 54 to 250.
        int leftW = w / 2 - 20;
        int rightW = w / 2 - 20;
        int leftX = x + 12;
        int rightX = x + w / 2 + 8;
        int listY = y + 54;
        int listH = h - 104;

        // Left: available quests
        g.m_280509_(leftX, listY, leftX + leftW, listY + listH, 0xD0202020);
        g.m_280488_(getFont(), "§lAvailable Quests", leftX, y + 12, 0xFFFFFFAA);

        // Search box above list
        int searchW = w / 2 - 20 - 8;
        // The box is repositioned to the same spot each frame before drawing, as mouseClicked also
        // does before hit testing.
        searchBox.m_264152_(x + 16, y + 32);
        searchBox.m_88315_(g, mouseX, mouseY, partialTick);

        renderAvailableList(g, leftX, listY, leftW, listH, mouseX, mouseY);

        // Right: selected deps
        g.m_280509_(rightX, listY, rightX + rightW, listY + listH, 0xD0202020);
        g.m_280488_(getFont(), "§lSelected Dependencies", rightX, y + 12, 0xFFFFFFAA);

        renderSelectedList(g, rightX, listY, rightW, listH, mouseX, mouseY);

        // Mode buttons label
        int modeX = x + w - 400;
        int modeY = y + 12;
        g.m_280488_(getFont(), "Dependency Mode:", modeX - 120, modeY + 5, 0xFFFFFFFF);

        modeAllBtn.m_88315_(g, mouseX, mouseY, partialTick);
        modeOneBtn.m_88315_(g, mouseX, mouseY, partialTick);
        modeStartedBtn.m_88315_(g, mouseX, mouseY, partialTick);

        // Bottom buttons
        addBtn.m_88315_(g, mouseX, mouseY, partialTick);
        removeBtn.m_88315_(g, mouseX, mouseY, partialTick);
        clearBtn.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderAvailableList(GuiGraphics g, int lx, int ly, int lw, int lh, int mx, int my) {
        g.m_280588_(lx, ly, lx + lw, ly + lh);

        int lineH = 16;
        // This local y shadows the panel's y field, so the loop advances the row position without
        // moving the panel.
        int y = ly + 4;

        // apply search filter (search box/search query)
        List<Quest> filteredQuests = getFilteredAvailableQuests();

        for (Quest q : filteredQuests) {
            // There is no scrolling: rows whose top lies past the list bottom are skipped, though
            // the last drawn row may overhang it.
            if (y > ly + lh) break;

            boolean inDeps = selectedDeps.contains(q.getId());
            String prefix = inDeps ? "✓ " : "  ";
            g.m_280488_(getFont(), prefix, lx + 4, y, inDeps ? 0xFF88FF88 : 0xFFFFFFFF);

            // Render quest title through TextFormatter to respect Minecraft color/format codes
            Component titleComponent = TextFormatter.parse(q.getTitle());
            // Offsetting the title by the prefix width keeps titles beside the check mark or the
            // blank two-space prefix.
            int titleX = lx + 4 + getFont().m_92895_(prefix);
            g.m_280430_(getFont(), titleComponent, titleX, y, 0xFFFFFFFF);
            y += lineH;
        }

        g.m_280618_();
    }

    private void renderSelectedList(GuiGraphics g, int rx, int ry, int rw, int rh, int mx, int my) {
        g.m_280588_(rx, ry, rx + rw, ry + rh);

        int lineH = 16;
        int y = ry + 4;

        for (String depId : selectedDeps) {
            if (y > ry + rh) break;
            // Looked up every frame; an ID with no loaded quest is shown as its raw ID in grey
            // instead.
            Quest dep = ClientQuestManager.getInstance().getQuest(depId);
            g.m_280488_(getFont(), "→ ", rx + 4, y, 0xFFFFFFFF);
            if (dep != null) {
                Component titleComponent = TextFormatter.parse(dep.getTitle());
                int titleX = rx + 4 + getFont().m_92895_("→ ");
                g.m_280430_(getFont(), titleComponent, titleX, y, 0xFFFFFFFF);
            } else {
                g.m_280488_(getFont(), depId, rx + 4 + getFont().m_92895_("→ "), y, 0xFF888888);
            }
            y += lineH;
        }

        g.m_280618_();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Let EditBox handle its own interactions first
        int searchW = w / 2 - 20 - 8;
        searchBox.m_264152_(x + 16, y + 32);
        // The superclass goes first so the search box can take focus before any button or list
        // test.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (addBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (removeBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (clearBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (modeAllBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (modeOneBtn.m_6375_(mouseX, mouseY, button)) return true;
        if (modeStartedBtn.m_6375_(mouseX, mouseY, button)) return true;

        // Simple click handling for list interactions
        int leftX = x + 12;
        int leftW = w / 2 - 20;

        int listY = y + 54;
        int listH = h - 104;

        // Left, right and top edges are inclusive and the bottom edge exclusive, matching the
        // listY + listH bound.
        if (mouseX >= leftX && mouseX <= leftX + leftW && mouseY >= listY && mouseY < listY + listH) {
            List<Quest> filteredQuests = getFilteredAvailableQuests();

            // With listY = 54, a click at mouseY = 90 gives (90 - 54 - 4) / 16 = 2, the third row;
            // clicks in the 4-pixel inset give -4..-1, which integer division truncates to 0, so
            // they select the first row.
            int index = ((int) mouseY - listY - 4) / 16;
            // Bounded by the filtered size rather than by the rows drawn, so an index past the
            // visible rows can still toggle a quest that does not fit on screen.
            if (index >= 0 && index < filteredQuests.size()) {
                Quest q = filteredQuests.get(index);
                // Each click toggles, so clicking the same row twice leaves the selection as it
                // was.
                if (selectedDeps.contains(q.getId())) {
                    selectedDeps.remove(q.getId());
                } else {
                    selectedDeps.add(q.getId());
                }
                return true;
            }
        }

        return false;
    }

    private List<Quest> getFilteredAvailableQuests() {
        // The box's current text is read directly; trimming and lowercasing make "  Foo " and
        // "foo" share one cache entry.
        String raw = (searchBox != null) ? searchBox.m_94155_() : searchQuery;
        String query = raw == null ? "" : raw.trim().toLowerCase();
        if (query.isEmpty()) {
            // Returns the backing list itself, so callers must not modify the result.
            return availableQuests;
        }

        // Build chapter id->title lookup
        Map<String, String> chapterIdToTitle = new HashMap<>();
        // Rebuilt on every call while a query is active, which includes every frame; chapters with
        // null IDs are skipped, IDs are lowercased and null titles become "".
        for (ChapterData cd : ClientQuestManager.getInstance().getAllChapters()) {
            if (cd == null || cd.getId() == null) continue;
            chapterIdToTitle.put(cd.getId().toLowerCase(), cd.getTitle() == null ? "" : cd.getTitle());
        }

        // Cache compiled filter to avoid per-frame recompilation/regexes
        if (!query.equals(lastSearchQueryCache)) {
            // Parsing happens only when the normalized query changes, so the per-frame cost is
            // just the matching below.
            cachedSearchFilter = AdvancedSearchFilter.parse(query);
            lastSearchQueryCache = query;
        }

        QuestProgress progress = ClientQuestManager.getInstance().getProgress();
        // A new list is built on each call, so render and mouseClicked see the same order only
        // while the query and availableQuests are unchanged.
        return availableQuests.stream()
                .filter(q -> cachedSearchFilter.matchesQuest(q, chapterIdToTitle, progress))
                .collect(Collectors.toList());
    }
}
