/*
 * Shows the player's quests as a scrollable, filterable list beside a detail view, or as a single
 * full-screen detail view when the theme asks for it and a quest id is supplied. m_7856_ loads and
 * sorts the quests, builds the buttons and search box, and registers the screen as a progress
 * listener, which m_7379_ removes again. Group buttons, search typing and progress updates rebuild
 * visibleQuests, while clicking a row changes selectedQuest, which drives the panel context, the
 * checkmark buttons and the panel event handlers. Details are drawn by the theme's "quest_details"
 * panel when one exists, otherwise by fallback code whose row positions updateCheckmarkButtons
 * repeats. Completion requests go to the server as packets, and only canCompleteQuest is checked
 * locally before sending.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.braretec.questory.client.ClientConfig;
import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.hooks.ClientHooks;
import org.braretec.questory.client.rendering.ThemeIconRenderer;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.QuestCompleteRequestPacket;
import org.braretec.questory.network.RequirementCompletePacket;
import org.braretec.questory.quest.CheckmarkRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.Reward;
import org.braretec.questory.theme.QuestTheme;
import org.braretec.questory.theme.panel.BindingContext;
import org.braretec.questory.theme.panel.PanelRenderer;
import org.braretec.questory.theme.panel.PanelTemplate;
import org.braretec.questory.theme.property.IconProperty;
import org.braretec.questory.theme.property.ThemeProperties;

/**
 * Implements ProgressUpdateListener so ClientQuestManager can call onProgressUpdated while the
 * screen is open; the registration happens at the end of m_7856_.
 */
public class QuestScreen extends Screen implements ClientQuestManager.ProgressUpdateListener {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("questory", "textures/gui/quest_background.png");
    /**
     * List geometry shared by drawing, click hit-testing and the scroll limit; changing
     * QUEST_ITEM_HEIGHT changes all three together.
     */
    private static final int QUEST_LIST_X = 10;
    private static final int QUEST_LIST_Y = 30;
    private static final int QUEST_LIST_WIDTH = 200;
    private static final int QUEST_ITEM_HEIGHT = 25;

    /**
     * Rows currently listed, in display order; rebuilt by filterByGroup and filterQuests and
     * indexed directly by the click and scroll math.
     */
    private List<Quest> visibleQuests;
    private Quest selectedQuest;
    /**
     * Index in visibleQuests of the first drawn row, kept by m_6050_ between 0 and the list size
     * minus the rows that fit.
     */
    private int scrollOffset = 0;
    /**
     * Group filter; the literal "all" means no group restriction.
     */
    private String selectedGroup = "all";
    private final String preselectQuestId;
    /**
     * Picks coordinates for rendering, click handling and checkmark-button layout; set only in
     * m_7856_.
     */
    private boolean fullScreen = false;
    /**
     * Buttons added for unmet checkmark requirements, kept so the next rebuild can remove them
     * before adding new ones.
     */
    private List<Button> checkmarkButtons = new ArrayList<>();
    private EditBox searchBox;
    private String searchText = "";

    // Panel system fields
    private PanelRenderer panelRenderer;
    private BindingContext panelContext;

    /**
     * With no preselected id the full-screen condition in m_7856_ can never hold, so this always
     * opens the list view.
     */
    public QuestScreen() {
        this(null);
    }

    /**
     * A non-null id selects that quest during setup and is also required for the full-screen view.
     */
    public QuestScreen(String preselectQuestId) {
        super(Component.m_237113_("Quests"));
        this.preselectQuestId = preselectQuestId;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Initialize panel renderer
        panelRenderer = new PanelRenderer();
        setupPanelEventHandlers();

        // Fetch and sort quests
        visibleQuests = new ArrayList<>(ClientQuestManager.getInstance().getVisibleQuests());
        // Incomplete quests come first, then titles by String.compareTo, which is case-sensitive;
        // e.g. incomplete "Mine", completed "Build" and incomplete "Craft" sort as Craft, Mine,
        // Build. Completion is looked up again on every comparison.
        visibleQuests.sort((a, b) -> {
            boolean aComplete = ClientQuestManager.getInstance().isQuestCompleted(a.getId());
            boolean bComplete = ClientQuestManager.getInstance().isQuestCompleted(b.getId());
            if (aComplete != bComplete) return aComplete ? 1 : -1;
            return a.getTitle().compareTo(b.getTitle());
        });

        // Decide full-screen mode
        try {
            // Any throwable while reading the property leaves fullScreen false. Even when true,
            // rendering keeps the list view if the id found no quest, because it also needs
            // selectedQuest.
            this.fullScreen = ThemeProperties.FULL_SCREEN_QUEST.get() == 1 && preselectQuestId != null;
        } catch (Throwable ignored) {}

        // If a quest id was provided, preselect it
        if (preselectQuestId != null) {
            Quest q = ClientQuestManager.getInstance().getQuest(preselectQuestId);
            if (q != null) {
                // updatePanelContext is not called here; tryRenderWithPanel builds the context on
                // the first draw while panelContext is still null.
                this.selectedQuest = q;
                updateCheckmarkButtons();
                updateCheckmarkEventHandlers();
            }
        }

        // Close button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> {
            this.m_7379_();
        })
        .m_252987_(this.f_96543_ - 80, this.f_96544_ - 30, 70, 20)
        .m_253136_());

        // Complete button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Complete"), button -> {
            this.completeSelectedQuest();
        })
        .m_252987_(this.f_96543_ - 160, this.f_96544_ - 30, 70, 20)
        .m_253136_());

        // Custom action buttons registered through ClientHooks
        try {
            // Hook buttons stack leftwards from the Complete button, 70 wide and 6 apart; with
            // f_96543_ = 400 the Complete button starts at 240, the first hook button at 164 and
            // the second at 88.
            int btnW = 70;
            int btnH = 20;
            int gap = 6;
            int actionRightOf = this.f_96543_ - 160; // left edge of Complete button
            int nextX = actionRightOf - gap;
            // A throwable from the hooks stops adding further buttons but keeps those already
            // added; a null onClick gives a button that does nothing.
            for (org.braretec.questory.client.hooks.ClientHooks.ButtonSpec spec : ClientHooks.getActionButtons()) {
                final java.lang.Runnable action = spec.onClick;
                int x = nextX - btnW;
                this.m_142416_(Button.m_253074_(Component.m_237113_(spec.title), button -> {
                    if (action != null) action.run();
                })
                .m_252987_(x, this.f_96544_ - 30, btnW, btnH)
                .m_253136_());
                nextX = x - gap;
            }
        } catch (Throwable ignored) {}

        // Group filter buttons
        int groupX = 10;
        this.m_142416_(Button.m_253074_(Component.m_237113_("All"), button -> {
            this.filterByGroup("all");
        })
        .m_252987_(groupX, 5, 50, 20)
        .m_253136_());
        groupX += 55;

        for (String group : ClientQuestManager.getInstance().getQuestGroups()) {
            final String g = group;
            this.m_142416_(Button.m_253074_(Component.m_237113_(group), button -> {
                this.filterByGroup(g);
            })
            .m_252987_(groupX, 5, 80, 20)
            .m_253136_());
            groupX += 85;
            // The width check runs after a button is added, so the one that crosses the limit is
            // still shown; with f_96543_ = 400 the limit is 180, the first group sits at 65, the
            // second at 150, and the loop stops after it.
            if (groupX > this.f_96543_ - 220) break;
        }

        // Search box
        this.searchBox = new EditBox(this.f_96547_, this.f_96543_ - 210, 5, 120, 20, Component.m_237113_("Search"));
        // Each edit resets scrollOffset to 0 so the first match is in view, and reruns
        // filterQuests, which keeps the selected group.
        this.searchBox.m_94151_(text -> {
            this.searchText = text;
            this.scrollOffset = 0;
            this.filterQuests();
        });
        this.m_142416_(this.searchBox);

        // Register listener for live updates
        ClientQuestManager.getInstance().addProgressListener(this);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // The full-screen path needs both fullScreen and a selection; otherwise list and details
        // share the screen.
        if (fullScreen && selectedQuest != null) {
            // Full-screen quest view replaces quest list
            renderQuestDetailsFullScreen(graphics);
        } else {
            // Render quest list
            renderQuestList(graphics, mouseX, mouseY);
            // Render quest details
            if (selectedQuest != null) {
                renderQuestDetails(graphics);
            }
        }

        // Runs after the list and details, so whatever it draws lands over them; the title is
        // drawn last of all.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
    }

    private void renderQuestList(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = QUEST_LIST_X;
        int y = QUEST_LIST_Y;
        // Whole rows that fit between the list top and 40 pixels above the bottom; with f_96544_ =
        // 240 that is (240 - 30 - 40) / 25 = 6.
        int maxVisible = (this.f_96544_ - y - 40) / QUEST_ITEM_HEIGHT;

        // Background panel
        graphics.m_280509_(x - 2, y - 2, x + QUEST_LIST_WIDTH + 2, this.f_96544_ - 35, 0x80000000);

        // The size bound means a scrollOffset left beyond a shortened list just draws fewer rows,
        // or none.
        for (int i = scrollOffset; i < Math.min(scrollOffset + maxVisible, visibleQuests.size()); i++) {
            Quest quest = visibleQuests.get(i);
            int itemY = y + (i - scrollOffset) * QUEST_ITEM_HEIGHT;

            renderQuestListItem(graphics, quest, x, itemY, mouseX, mouseY);
        }
    }

    private void renderQuestListItem(GuiGraphics graphics, Quest quest, int x, int y, int mouseX, int mouseY) {
        boolean isCompleted = ClientQuestManager.getInstance().isQuestCompleted(quest.getId());
        boolean canComplete = ClientQuestManager.getInstance().canCompleteQuest(quest.getId());
        // Both bounds are inclusive, so a pointer on the line shared by two rows counts as over
        // both.
        boolean isHovered = mouseX >= x && mouseX <= x + QUEST_LIST_WIDTH &&
                           mouseY >= y && mouseY <= y + QUEST_ITEM_HEIGHT;
        boolean isSelected = quest.equals(selectedQuest);

        // Background
        int bgColor = isSelected ? 0xFF4444FF : (isHovered ? 0xFF333333 :
                     (isCompleted ? 0xFF00AA00 : (canComplete ? 0xFFFFAA00 : 0xFF222222)));
        // Colour priority is selected, hovered, completed, ready to complete, then the dark
        // default, so a selected completed quest shows the selection colour rather than green.
        graphics.m_280509_(x, y, x + QUEST_LIST_WIDTH, y + QUEST_ITEM_HEIGHT - 1, bgColor);

        // Icon
        QuestIconRenderer.render(graphics, quest.getIcon(), x + 4, y + 4, 16);

        // Title - parse formatting codes if enabled
        Component formattedTitle = TextFormatter.parse(quest.getTitle());
        // Titles wider than 170 pixels are cut: the plain string goes through m_92834_ with a
        // limit of 160 and "..." is appended, and the new Component is built from that plain
        // string, so styles from the parsed title are dropped.
        if (this.f_96547_.m_92852_(formattedTitle) > QUEST_LIST_WIDTH - 30) {
            // Truncate while preserving formatting as much as possible
            String plainTitle = formattedTitle.getString();
            String truncated = this.f_96547_.m_92834_(plainTitle, QUEST_LIST_WIDTH - 40) + "...";
            formattedTitle = Component.m_237113_(truncated);
        }
        graphics.m_280430_(this.f_96547_, formattedTitle, x + 25, y + 8, 0xFFFFFF);
    }

    private void renderQuestDetails(GuiGraphics graphics) {
        // The detail area starts 20 pixels right of the list and leaves 20 at the right and 40 at
        // the bottom; with f_96543_ = 400 that gives x = 230 and width = 150.
        int x = QUEST_LIST_X + QUEST_LIST_WIDTH + 20;
        int y = QUEST_LIST_Y;
        int width = this.f_96543_ - x - 20;
        int height = this.f_96544_ - y - 40;

        // Try to render with panel system if available
        if (tryRenderWithPanel(graphics, x, y, width, height)) {
            return;
        }

        // Fallback: Background panel or themed texture
        IconProperty questViewBackground = ThemeProperties.QUEST_VIEW_BACKGROUND;
        // The themed texture is used when the property has a resource location, a colour modifier
        // or the texture path "builtin"; otherwise a translucent dark rectangle is filled.
        if (questViewBackground.getResourceLocation() != null || questViewBackground.getColorModifier() != null || "builtin".equals(questViewBackground.getTexturePath())) {
            ThemeIconRenderer.draw(graphics, questViewBackground, x - 2, y - 2, width + 4, height + 4);
        } else {
            graphics.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, 0x80000000);
        }

        int contentY = y + 5;

        // Title - parse formatting codes if enabled
        Component formattedTitle = TextFormatter.parse(selectedQuest.getTitle());
        graphics.m_280430_(this.f_96547_, formattedTitle, x + 5, contentY, 0xFFFFFF);
        contentY += 15;

        if (!selectedQuest.getDescription().isEmpty()) {
            // Split description into images and text
            FormattedTextWithImages formatted = TextFormatter.parseWithImages(selectedQuest.getDescription());

            // Get wrapped text lines
            List<FormattedCharSequence> descLines = this.f_96547_.m_92923_(formatted.getTextComponent(), width - 10);
            // Images are given the Y where the text began, and their returned height is added
            // after the text's height to place the next section.
            int textStartY = contentY;
            for (FormattedCharSequence line : descLines) {
                graphics.m_280648_(this.f_96547_, line, x + 5, contentY, 0xFFFFFFFF);
                contentY += 10;
            }

            // Render images if present
            if (formatted.hasImages()) {
                int imageHeight = ImageRenderer.renderAllImages(graphics, formatted, x + 5, textStartY, width - 10, 10);
                contentY += imageHeight;
            }
        }
        contentY += 5;

        // Requirements
        graphics.m_280488_(this.f_96547_, "Requirements:", x + 5, contentY, 0xFFFF55);
        contentY += 12;

        // Note: checkmark buttons are rendered/removed in updateCheckmarkButtons()

        QuestProgress progress = ClientQuestManager.getInstance().getProgress();
        // Each requirement takes one 10-pixel row whether met or not; updateCheckmarkButtons
        // counts rows the same way to place its buttons.
        for (Requirement req : selectedQuest.getRequirements()) {
            String reqText = req.getProgressDisplay(progress, selectedQuest.getId());
            boolean met = req.isMet(progress, selectedQuest.getId());

            // Calculate positions and sizes
            int iconSize = 9;
            int ix = x + 5;
            // The icon is drawn one pixel below the row's top, and the same three-way test as the
            // background decides between the themed icon and plain text markers.
            int iy = contentY + 1;

            // Choose icon based on completion state
            IconProperty iconProp = met ?
                ThemeProperties.CHECKMARK_TASK_ACTIVE :
                ThemeProperties.CHECKMARK_TASK_INACTIVE;

            // Render icon
            if (iconProp.getResourceLocation() != null || iconProp.getColorModifier() != null || "builtin".equals(iconProp.getTexturePath())) {
                ThemeIconRenderer.draw(graphics, iconProp, ix, iy, iconSize, iconSize);
                // Text offset by icon size + small gap
                graphics.m_280488_(this.f_96547_, "  " + reqText, ix + iconSize + 2, contentY, 0xFFFFFF);
            } else {
                // Fallback to Unicode symbols
                String prefix = met ? "✓ " : "  • ";
                graphics.m_280488_(this.f_96547_, prefix + reqText, ix, contentY, 0xFFFFFF);
            }

            contentY += 10;
        }

        contentY += 5;

        // Rewards
        if (!selectedQuest.getRewards().isEmpty()) {
            graphics.m_280488_(this.f_96547_, "Rewards:", x + 5, contentY, 0xFFFF55);
            contentY += 12;

            for (Reward reward : selectedQuest.getRewards()) {
                String rewardText = reward.getDisplayString();
                graphics.m_280488_(this.f_96547_, "  • " + rewardText, x + 5, contentY, 0x55FF55);
                contentY += 10;
            }
        }

        // Status
        contentY += 10;
        // Completed wins over ready, so a completed quest never shows "Ready to complete!" even if
        // canCompleteQuest would still answer true.
        boolean isCompleted = ClientQuestManager.getInstance().isQuestCompleted(selectedQuest.getId());
        boolean canComplete = ClientQuestManager.getInstance().canCompleteQuest(selectedQuest.getId());

        String status;
        int statusColor;
        if (isCompleted) {
            status = "✓ Completed";
            statusColor = 0x00FF00;
        } else if (canComplete) {
            status = "Ready to complete!";
            statusColor = 0xFFAA00;
        } else {
            status = "In progress";
            statusColor = 0xFFFFFF;
        }

        graphics.m_280488_(this.f_96547_, "Status: " + status, x + 5, contentY, statusColor);
    }

    /**
     * Uses nearly the whole screen with 10-pixel margins and 50 pixels kept free at the bottom for
     * the button row; text colours come from ThemeProperties, and no status line is drawn.
     */
    private void renderQuestDetailsFullScreen(GuiGraphics graphics) {
        int x = 10;
        int y = 10;
        int width = this.f_96543_ - 20;
        int height = this.f_96544_ - 50;

        // Try to render with panel system if available
        if (tryRenderWithPanel(graphics, x, y, width, height)) {
            return;
        }

        // Fallback: Background panel or themed texture
        IconProperty questViewBackground = ThemeProperties.QUEST_VIEW_BACKGROUND;
        if (questViewBackground.getResourceLocation() != null || questViewBackground.getColorModifier() != null || "builtin".equals(questViewBackground.getTexturePath())) {
            ThemeIconRenderer.draw(graphics, questViewBackground, x, y, width, height);
        } else {
            graphics.m_280509_(x, y, x + width, y + height, 0xA0000000);
        }

        // These offsets (8, 14, 28, 8, 12) are repeated by the full-screen branch of
        // updateCheckmarkButtons; without a description the first requirement row lands at 10 + 8
        // + 42 + 8 + 12 = 80.
        int contentY = y + 8;

        // Title - parse formatting codes if enabled
        Component formattedTitle = TextFormatter.parse(selectedQuest.getTitle());
        graphics.m_280430_(this.f_96547_, formattedTitle, x + 8, contentY, 0xFFFFFF);
        contentY += 14;

        // Icon below title
        QuestIconRenderer.render(graphics, selectedQuest.getIcon(), x + 8, contentY, 24);
        contentY += 28;

        if (!selectedQuest.getDescription().isEmpty()) {
            // Split description into images and text
            FormattedTextWithImages formatted = TextFormatter.parseWithImages(selectedQuest.getDescription());

            // Get wrapped text lines
            List<FormattedCharSequence> descLines = this.f_96547_.m_92923_(formatted.getTextComponent(), width - 16);
            int textStartY = contentY;
            for (FormattedCharSequence line : descLines) {
                graphics.m_280648_(this.f_96547_, line, x + 8, contentY, 0xFFFFFFFF);
                contentY += 10;
            }

            // Render images if present
            if (formatted.hasImages()) {
                int imageHeight = ImageRenderer.renderAllImages(graphics, formatted, x + 8, textStartY, width - 16, 10);
                contentY += imageHeight;
            }
        }
        contentY += 8;

        // Requirements
        graphics.m_280488_(this.f_96547_, "Requirements:", x + 8, contentY, ThemeProperties.TASKS_TEXT_COLOR.get());
        contentY += 12;

        // Note: checkmark buttons are rendered/removed in updateCheckmarkButtons()

        QuestProgress progress = ClientQuestManager.getInstance().getProgress();
        for (Requirement req : selectedQuest.getRequirements()) {
            String reqText = req.getProgressDisplay(progress, selectedQuest.getId());
            boolean met = req.isMet(progress, selectedQuest.getId());

            // Icons are 10 pixels here against 9 in the side view, but rows still advance by 10,
            // keeping the button layout valid.
            int iconSize = 10;
            int ix = x + 8;
            int iy = contentY + 1;

            IconProperty iconProp = met ?
                ThemeProperties.CHECKMARK_TASK_ACTIVE :
                ThemeProperties.CHECKMARK_TASK_INACTIVE;

            if (iconProp.getResourceLocation() != null || iconProp.getColorModifier() != null || "builtin".equals(iconProp.getTexturePath())) {
                ThemeIconRenderer.draw(graphics, iconProp, ix, iy, iconSize, iconSize);
                graphics.m_280488_(this.f_96547_, "  " + reqText, ix + iconSize + 2, contentY, ThemeProperties.TEXT_COLOR.get());
            } else {
                String prefix = met ? "✓ " : "  • ";
                graphics.m_280488_(this.f_96547_, prefix + reqText, ix, contentY, ThemeProperties.TEXT_COLOR.get());
            }

            contentY += 10;
        }

        // Rewards
        if (!selectedQuest.getRewards().isEmpty()) {
            graphics.m_280488_(this.f_96547_, "Rewards:", x + 8, contentY, ThemeProperties.REWARDS_TEXT_COLOR.get());
            contentY += 12;

            for (Reward reward : selectedQuest.getRewards()) {
                graphics.m_280488_(this.f_96547_, "  • " + reward.getDisplayString(), x + 8, contentY, ThemeProperties.TEXT_COLOR.get());
                contentY += 10;
            }
        }
    }

    /**
     * Rows are hit-tested only while the list is shown; the lower bound is the end of the last
     * whole visible row, so with f_96544_ = 240 only clicks above y 180 (30 + 6 × 25) count. A hit
     * selects the row and refreshes the panel context, checkmark buttons and handlers.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Quest list clicking
        if (!(fullScreen && selectedQuest != null) &&
            mouseX >= QUEST_LIST_X && mouseX <= QUEST_LIST_X + QUEST_LIST_WIDTH &&
            mouseY >= QUEST_LIST_Y &&
            mouseY < QUEST_LIST_Y + (this.f_96544_ - QUEST_LIST_Y - 40) / QUEST_ITEM_HEIGHT * QUEST_ITEM_HEIGHT) {

            // Row from Y, plus scroll. For example, mouseY = 80 with offset 2 gives (80 - 30) / 25
            // + 2 = index 4. The click is bounded to the visible rows above, and the index is
            // checked against the list size.
            int clickedIndex = ((int)mouseY - QUEST_LIST_Y) / QUEST_ITEM_HEIGHT + scrollOffset;
            if (clickedIndex >= 0 && clickedIndex < visibleQuests.size()) {
                selectedQuest = visibleQuests.get(clickedIndex);
                updatePanelContext();  // Update panel context when selection changes
                updateCheckmarkButtons();
                updateCheckmarkEventHandlers();
                return true;
            }
        }

        // Try panel clicking
        if (selectedQuest != null && panelRenderer != null) {
            // The panel sees a click only when no list row took it, which includes clicks on empty
            // list space below the last quest.
            if (panelRenderer.handleClick((int)mouseX, (int)mouseY)) {
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Any pointer within the list's horizontal span scrolls the list, at any height and in either
     * view; elsewhere the panel scrolls when a quest is selected.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Quest list scrolling
        if (mouseX >= QUEST_LIST_X && mouseX <= QUEST_LIST_X + QUEST_LIST_WIDTH) {
            // The cast truncates, so a delta of 0.5 moves nothing, 1.0 moves one row toward the
            // top and -1.0 one row down; with 10 quests and 6 rows that fit, maxScroll is 4.
            scrollOffset = Math.max(0, scrollOffset - (int)delta);
            int maxScroll = Math.max(0, visibleQuests.size() - (this.f_96544_ - QUEST_LIST_Y - 40) / QUEST_ITEM_HEIGHT);
            scrollOffset = Math.min(scrollOffset, maxScroll);
            return true;
        }

        // Panel scrolling
        if (selectedQuest != null && panelRenderer != null) {
            panelRenderer.handleScroll(delta);
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void updateCheckmarkButtons() {
        // Remove existing checkmark buttons
        for (Button btn : checkmarkButtons) {
            this.m_169411_(btn);
        }
        checkmarkButtons.clear();

        // Returning after the removal, not before, clears the previous quest's buttons when
        // nothing is selected any more.
        if (selectedQuest == null) return;

        // Mirror the detail layout so the buttons line up with the requirement rows
        int x = QUEST_LIST_X + QUEST_LIST_WIDTH + 20;
        int y = QUEST_LIST_Y;
        int width = this.f_96543_ - x - 20;

        if (fullScreen) {
            x = 10;
            y = 10;
            width = this.f_96543_ - 20;
        }

        // Without a description the first row is at 30 + 5 + 15 + 5 + 12 = 67 in the side view,
        // matching renderQuestDetails, so its button sits at 66.
        int contentY = y + (fullScreen ? 8 : 5);
        contentY += fullScreen ? (14 + 28) : 15;
        if (!selectedQuest.getDescription().isEmpty()) {
            FormattedTextWithImages formatted = TextFormatter.parseWithImages(selectedQuest.getDescription());
            // Wrap widths match the draw methods (width - 16 full-screen, width - 10 otherwise) so
            // the line count, and with it every later row, agrees.
            List<FormattedCharSequence> descLines = this.f_96547_.m_92923_(formatted.getTextComponent(), fullScreen ? width - 16 : width - 10);
            contentY += descLines.size() * 10;
            if (formatted.hasImages()) {
                int imageHeight = 0;
                // Image height here is the sum of each image's height plus 2; e.g. images 32 and
                // 16 high add 52.
                for (FormattedTextWithImages.ImageElement img : formatted.getImages()) {
                    imageHeight += img.getHeight() + 2;
                }
                contentY += imageHeight;
            }
        }
        contentY += fullScreen ? 8 : 5;
        contentY += 12;

        QuestProgress progress = ClientQuestManager.getInstance().getProgress();
        List<Requirement> requirements = selectedQuest.getRequirements();
        int iconX = fullScreen ? x + 8 : x + 5;
        for (int i = 0; i < requirements.size(); i++) {
            Requirement req = requirements.get(i);
            // Only unmet checkmark requirements get a button, but contentY advances for every
            // requirement so each button stays on its own row; reqIndex is the position in
            // getRequirements, the value the packet carries.
            if (req instanceof CheckmarkRequirement && !req.isMet(progress, selectedQuest.getId())) {
                final int reqIndex = i;
                Button checkBtn = Button.m_253074_(Component.m_237113_("☐"), button -> {
                    completeCheckmarkRequirement(reqIndex);
                })
                .m_252987_(iconX, contentY - 1, 12, 12)
                .m_253136_();
                this.m_142416_(checkBtn);
                checkmarkButtons.add(checkBtn);
            }
            contentY += 10;
        }
    }

    /**
     * Nothing is sent with no selection. The rebuild about 100 ms later is queued through
     * f_96541_.execute rather than run on the sleeping thread; if that thread is interrupted it
     * restores the interrupt flag and skips the rebuild.
     */
    private void completeCheckmarkRequirement(int requirementIndex) {
        if (selectedQuest != null) {
            // Send requirement completion packet to server
            NetworkManager.sendToServer(
                new RequirementCompletePacket(selectedQuest.getId(), requirementIndex)
            );

            // Delayed UI refresh to allow packet processing
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                    this.f_96541_.execute(() -> {
                        updateCheckmarkButtons();
                    });
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }).start();
        }
    }

    private void completeSelectedQuest() {
        // The local canCompleteQuest check means the Complete button, Enter and the panel's
        // completeQuest event all send nothing for a quest that is not ready.
        if (selectedQuest != null && ClientQuestManager.getInstance().canCompleteQuest(selectedQuest.getId())) {
            NetworkManager.sendToServer(new QuestCompleteRequestPacket(selectedQuest.getId()));
        }
    }

    /**
     * The search text is not applied here; only filterQuests, run by typing or a progress update,
     * combines group and search. Quests of a named group are kept only if isVisible passes against
     * current progress.
     */
    private void filterByGroup(String group) {
        this.selectedGroup = group;
        this.scrollOffset = 0;
        if ("all".equals(group)) {
            this.visibleQuests = new ArrayList<>(ClientQuestManager.getInstance().getVisibleQuests());
        } else {
            this.visibleQuests = ClientQuestManager.getInstance().getQuestsByGroup(group).stream()
                .filter(q -> q.isVisible(ClientQuestManager.getInstance().getProgress()))
                .collect(Collectors.toList());
        }
        // Sort alphabetically, but completed quests go last
        this.visibleQuests.sort((a, b) -> {
            boolean aComplete = ClientQuestManager.getInstance().isQuestCompleted(a.getId());
            boolean bComplete = ClientQuestManager.getInstance().isQuestCompleted(b.getId());
            if (aComplete != bComplete) return aComplete ? 1 : -1;
            return a.getTitle().compareTo(b.getTitle());
        });
    }

    private void filterQuests() {
        if ("all".equals(this.selectedGroup)) {
            this.visibleQuests = new ArrayList<>(ClientQuestManager.getInstance().getVisibleQuests());
        } else {
            this.visibleQuests = ClientQuestManager.getInstance().getQuestsByGroup(this.selectedGroup).stream()
                .filter(q -> q.isVisible(ClientQuestManager.getInstance().getProgress()))
                .collect(Collectors.toList());
        }

        // Case-insensitive substring match on title or description, lowercased with the default
        // locale; e.g. "iron" matches the title "Smelt Iron". A null or empty search keeps the
        // whole group.
        if (this.searchText != null && !this.searchText.isEmpty()) {
            String lowerSearch = this.searchText.toLowerCase();
            this.visibleQuests = this.visibleQuests.stream()
                .filter(q -> q.getTitle().toLowerCase().contains(lowerSearch) ||
                            q.getDescription().toLowerCase().contains(lowerSearch))
                .collect(java.util.stream.Collectors.toList());
        }
        // Sort: completed quests go last
        this.visibleQuests.sort((a, b) -> {
            boolean aComplete = ClientQuestManager.getInstance().isQuestCompleted(a.getId());
            boolean bComplete = ClientQuestManager.getInstance().isQuestCompleted(b.getId());
            if (aComplete != bComplete) return aComplete ? 1 : -1;
            return a.getTitle().compareTo(b.getTitle());
        });
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Focus search box when search key pressed
        if (ClientInputHelper.isSearch(keyCode, scanCode)) {
            if (this.searchBox != null) {
                this.searchBox.m_93692_(true);
            }
            // The search key is consumed even when searchBox is null, so it never reaches super.
            return true;
        }

        // Complete selected quest with Enter when search not focused
        if (keyCode == 257) { // GLFW_KEY_ENTER
            // While the search box is focused, Enter is swallowed here, so it neither completes a
            // quest nor reaches the box.
            if (this.searchBox != null && this.searchBox.m_93696_()) {
                return true;
            }
            // With no selection, Enter falls through to the search-box routing and then super.
            if (selectedQuest != null) {
                completeSelectedQuest();
                return true;
            }
        }

        // Route other keys to search box if focused
        if (this.searchBox != null && this.searchBox.m_93696_()) {
            if (this.searchBox.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Characters go to the search box only while it is focused; otherwise super handles them.
        if (this.searchBox != null && this.searchBox.m_93696_()) {
            if (this.searchBox.m_5534_(codePoint, modifiers)) {
                return true;
            }
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Greedy word wrap on single spaces: words join the current line while the joined text fits
     * maxWidth, otherwise the line is flushed and the word starts a new one. With room for "aa bb"
     * but not "aa bb cc", "aa bb cc" gives ["aa bb", "cc"]. A word wider than maxWidth on an empty
     * line becomes its own unbroken line, and an empty text returns an empty list.
     */
    private List<String> splitText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (this.f_96547_.m_92895_(testLine) <= maxWidth) {
                if (currentLine.length() > 0) currentLine.append(" ");
                currentLine.append(word);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            }
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    /**
     * Attempts to render the quest details using the panel system.
     * @return true if successful, false if panel system unavailable and fallback should be used
     */
    private boolean tryRenderWithPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        if (selectedQuest == null || QuestTheme.instance == null) {
            return false;
        }

        // Get the quest_details panel
        org.braretec.questory.theme.panel.PanelTemplate template =
            QuestTheme.instance.getPanel("quest_details");
        // A theme without a "quest_details" panel sends every draw to the fallback layout.
        if (template == null) {
            return false;
        }

        // Update binding context if needed
        if (panelContext == null) {
            // panelContext can only be null here on the first draw after a selection made without
            // updatePanelContext, such as the preselect in m_7856_.
            updatePanelContext();
        }

        // Render the panel with context
        if (panelRenderer != null) {
            // panelContext is non-null at this point, because updatePanelContext only skips when
            // nothing is selected, which was ruled out above.
            panelRenderer.render(template, panelContext, graphics, x, y, width, height);
            return true;
        }

        return false;
    }

    /**
     * Updates the panel binding context when quest selection changes.
     */
    private void updatePanelContext() {
        // With nothing selected the previous context is left unchanged.
        if (selectedQuest != null) {
            panelContext = new BindingContext(
                selectedQuest,
                ClientQuestManager.getInstance().getProgress()
            );
        }
    }

    /**
     * Sets up event handlers for panel buttons and interactive elements.
     */
    private void setupPanelEventHandlers() {
        // Called right after the renderer is created, before any preselection, so the requirement
        // handlers usually come later from the preselect step or a row click.
        if (panelRenderer == null) return;

        // Complete quest button
        panelRenderer.registerEventHandler("completeQuest", this::completeSelectedQuest);

        // Dynamic requirement completion handlers
        updateCheckmarkEventHandlers();

        // Track quest button
        panelRenderer.registerEventHandler("toggleTrack", () -> {
            if (selectedQuest != null) {
                // ClientConfig decides the current tracked state, and the toggle goes through
                // QuestHudOverlay in the other direction.
                boolean isTracked = ClientConfig.isQuestTracked(selectedQuest.getId());
                if (isTracked) {
                    QuestHudOverlay.untrackQuest(selectedQuest.getId());
                } else {
                    QuestHudOverlay.trackQuest(selectedQuest.getId());
                }
            }
        });

        // Close button
        panelRenderer.registerEventHandler("close", this::m_7379_);
    }

    /**
     * Updates checkmark event handlers when quest selection changes.
     */
    private void updateCheckmarkEventHandlers() {
        if (panelRenderer == null || selectedQuest == null) return;

        // Register handlers for checkmark requirements
        List<Requirement> requirements = selectedQuest.getRequirements();
        // One handler per requirement index of any type, named completeRequirement_0,
        // completeRequirement_1 and so on, each passing its index to completeCheckmarkRequirement.
        for (int i = 0; i < requirements.size(); i++) {
            final int index = i;
            panelRenderer.registerEventHandler("completeRequirement_" + i, () -> {
                completeCheckmarkRequirement(index);
            });
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // Unregister listener on close
    @Override
    public void m_7379_() {
        // Undoes the addProgressListener from m_7856_; the Close button and the panel's close
        // event both come through here.
        ClientQuestManager.getInstance().removeProgressListener(this);
        super.m_7379_();
    }

    @Override
    public void onProgressUpdated() {
        // Rebuild visible list with current filter and refresh selected quest panel
        this.filterQuests();
        if (this.selectedQuest != null) {
            // The selected quest is replaced by the manager's current copy with the same id; if
            // the id no longer resolves, the old object stays selected and its buttons are not
            // rebuilt.
            Quest updated = ClientQuestManager.getInstance().getQuest(this.selectedQuest.getId());
            if (updated != null) {
                this.selectedQuest = updated;
                this.updatePanelContext();
                this.updateCheckmarkButtons();
            }
        }
    }
}
