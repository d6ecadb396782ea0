/*
 * Shows an interactive quest map: the quests of the chosen chapter sit on a grid that can be
 * zoomed and scrolled, joined by dependency lines, with a details panel for the selected quest and
 * optional mini-map and heatmap legend overlays. m_7856_ picks a chapter, fills visibleQuests
 * through reloadVisibleQuests, computes padded grid bounds and scroll extents through
 * alignQuestPositions, then creates the buttons and hands them to layoutBottomButtons. Each call
 * of m_88315_ turns grid coordinates into screen pixels with gridToScreen, using the shared zoom,
 * scrollX, scrollY and questMinX/questMinY fields. It also records the rectangles of clickable
 * overlay parts in the last*Rect fields. The mouse handlers read those rectangles as left by the
 * previous frame, so an overlay part only reacts after it has been drawn once. Zoom, fit and
 * centering all rerun alignQuestPositions before they set scroll, because scrollWidth and
 * scrollHeight depend on the current zoom.
 */
package org.braretec.questory.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.braretec.questory.client.ClientConfig;
import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.QuestoryKeybindings;
import org.braretec.questory.client.rendering.AnimationHelper;
import org.braretec.questory.client.rendering.BackgroundRenderer;
import org.braretec.questory.client.rendering.heatmap.HeatmapRenderer;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.QuestCompleteRequestPacket;
import org.braretec.questory.quest.ChapterImage;
import org.braretec.questory.quest.GroupNode;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.Reward;
import org.braretec.questory.team.TeamQuestSettings;
import org.braretec.questory.telemetry.HeatmapData;
import org.braretec.questory.telemetry.SupabaseClient;
import org.braretec.questory.telemetry.TelemetryManager;

/**
 * Screen coordinates are pixels relative to the screen origin, while quest getX/getY values are
 * grid units that gridToScreen multiplies by button size plus spacing. Rectangles kept as int
 * arrays are laid out as {x, y, width, height} unless a field says otherwise.
 */
public class QuestGraphScreen extends Screen {
    
    private static final int MAX_DETAILS_WIDTH = 260;
    
    /**
     * Keeps f_96543_ minus 40 between 150 and MAX_DETAILS_WIDTH. For example, f_96543_ = 200 gives
     * min(260, max(150, 160)) = 160, and 400 gives 260. renderDetailsPanel, the click, hover and
     * scroll hit tests, and getStyleAtLinePosition all call this, so they agree on where the panel
     * is and how wide its text wraps.
     */
    private int getDetailsPanelWidth() {
        return Math.min(MAX_DETAILS_WIDTH, Math.max(150, f_96543_ - 40));
    }
    
    
    /**
     * "all" is a sentinel meaning every visible quest rather than one group key.
     * reloadVisibleQuests may replace it with the first group when there are too many quests, and
     * m_7856_ replaces it with the first group that has quests.
     */
    private String selectedGroup = "all"; 
    /**
     * Rebuilt in place by reloadVisibleQuests. Every drawing loop, hit test and bounds pass walks
     * this list, and a dependency line is only drawn when both of its quests are in it.
     */
    private List<Quest> visibleQuests = new ArrayList<>();
    private SidebarPanel sidebar; 
    /**
     * When the "all" view would hold more quests than this, reloadVisibleQuests switches to a
     * single group and buildSidebarEntries leaves out the "All" entry. Both use the same limit, so
     * the sidebar never offers a view that would be refused.
     */
    private static final int MAX_QUESTS_PER_VIEW = 500; 
    /**
     * Caps each of the two dependency-line passes in m_88315_ separately. The counter is reset
     * between the passes, so up to twice this many segments can be drawn in a frame.
     */
    private static final int MAX_SEGMENTS_PER_PASS = 1000; 
    

    /**
     * A non-null value opens the details panel and narrows the graph by getDetailsPanelWidth()
     * plus margins in every width calculation. The value is changed only by clicks on a quest
     * node, on the panel's close box or on empty space.
     */
    private Quest selectedQuest = null;
    /**
     * Its label and f_93623_ are rewritten every frame in m_88315_ from the selection and the
     * completable state. The click handler then decides at click time between completing one quest
     * and completing all of them.
     */
    private Button completeActionButton; 
    private Button closeButton;
    private Button centerButton;
    private Button fitButton;
    private Button themeButton; 
    private Button animToggleButton; 

    private Button miniMapButton; 
    private Button heatmapButton; 
    private Button advancedButton; 
    private Button hudConfigButton; 
    private Button teamButton; 
    
    /**
     * The single scale factor: button size is zoom * 1.5 (16 gives 24 px) and spacing is zoom *
     * QUEST_SPACING / 4. addZoom and fitToScreen bound it with MIN_ZOOM and MAX_ZOOM.
     */
    private int zoom = 16; 
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 60;
    
    /**
     * Pixel offsets into the laid-out content that are subtracted in gridToScreen. Pan dragging
     * over content smaller than the graph sets them negative on purpose, which shifts the content
     * toward the middle.
     */
    private double scrollX = 0, scrollY = 0;
    private double scrollWidth = 0, scrollHeight = 0;
    private boolean dragging = false;
    private int prevMouseX = 0, prevMouseY = 0;
    /**
     * Grid bounds of visibleQuests, padded by 40 on X and 30 on Y in updateMinMax.
     * questMinX/questMinY are the origin that gridToScreen, the chapter images and the mini-map
     * all measure from.
     */
    private double questMinX = 0, questMinY = 0, questMaxX = 0, questMaxY = 0;
    
    /**
     * Cache for quest screen positions and computed values to prevent recalculation every frame
     */
    private static class QuestRenderCache {
        int[] screenPos;
        int iconSize;
        int lastZoom;
        double lastScrollX;
        double lastScrollY;
        int lastGraphLeft;
        int lastGraphTop;
        
        boolean isValid(int currentZoom, double scrollX, double scrollY, int graphLeft, int graphTop) {
            return lastZoom == currentZoom && 
                   lastScrollX == scrollX && 
                   lastScrollY == scrollY &&
                   lastGraphLeft == graphLeft &&
                   lastGraphTop == graphTop;
        }
        
        void update(int[] pos, int size, int z, double sx, double sy, int gl, int gt) {
            screenPos = pos;
            iconSize = size;
            lastZoom = z;
            lastScrollX = sx;
            lastScrollY = sy;
            lastGraphLeft = gl;
            lastGraphTop = gt;
        }
    }
    
    private Map<String, QuestRenderCache> renderCache = new HashMap<>();
    
    // Cached viewport bounds calculated once per frame
    private int cachedVisibleLeft, cachedVisibleTop, cachedVisibleRight, cachedVisibleBottom;
    private boolean viewportBoundsCacheValid = false;
    
    /**
     * Pixel offset subtracted from the panel's drawing start. The mouse wheel keeps it between 0
     * and detailsPanelContentHeight minus the panel height, and it is reset to 0 whenever the
     * selection changes.
     */
    private int detailsPanelScroll = 0;
    /**
     * Measured while renderDetailsPanel draws, so the wheel limit and the scrollbar thumb use the
     * height from the last frame.
     */
    private int detailsPanelContentHeight = 0;

    private int[] lastDetailsTrackRect = null;
    /**
     * Written by renderDetailsPanel each frame and tested in m_6375_. The test also requires the
     * click to be inside the panel's bounds.
     */
    private int[] lastDetailsHudPinRect = null;
    /**
     * Set only while the details panel is drawn. m_6375_ checks it first among the panel controls,
     * so a click on the close box wins over the link and checkmark checks.
     */
    private int[] lastDetailsCloseButtonRect = null;
    
    /**
     * Each entry is {x, y, width, height, requirementIndex}. The fifth element is the position in
     * selectedQuest.getRequirements(), which the click handler sends with
     * RequirementCompletePacket.
     */
    private List<int[]> checkmarkButtonRects = new ArrayList<>(); 
    
    /**
     * This field and the next two are recorded during renderDetailsPanel, so m_6375_ and m_94757_
     * can map a mouse position to a wrapped description line. descriptionStartY already includes
     * the scroll offset.
     */
    private FormattedTextWithImages formattedDescriptionWithImages = null;
    private int descriptionStartY = 0;
    private int descriptionPanelX = 0;
    

    /**
     * Replaced by rebuildBackgroundFromTheme during m_7856_. It is drawn first in every frame and
     * ticked in m_86600_.
     */
    private BackgroundRenderer backgroundRenderer;
    private Integer backgroundTintColor;
    /**
     * When false, dependency lines get a zero animation offset, the selected outline uses the
     * theme color, and the hover overlay uses a fixed alpha of 64.
     */
    private boolean enableAnimations = true;
    private boolean showMiniMap = false;
    /**
     * Takes one of "off", "difficulty", "progress", "tags" or "analytics", in the order the
     * heatmap button cycles through them. Any value other than "off" shows the legend and makes
     * drawNode tint the nodes.
     */
    private String heatmapMode = "off"; 
    /**
     * Replaced from a background task by fetchAnalyticsHeatmapData, or set to an empty HeatmapData
     * when fetching cannot start. The analytics legend reads its quest count to choose between a
     * count and a loading message.
     */
    private HeatmapData currentHeatmapData = null; 

    /**
     * This field and the header and resize rects are set each frame the mini-map is shown and set
     * to null when it is hidden. The click handler therefore ignores mini-map areas while it is
     * hidden.
     */
    private int[] lastMiniMapRect = null; 
    /**
     * Only one of these three mini-map drag modes is expected at a time. Each is started in
     * m_6375_, applied in m_7979_ and cleared in m_6348_ on button 0.
     */
    private boolean miniMapDragging = false; 
    private boolean miniMapMoving = false;
    private boolean miniMapResizing = false;
    private int[] lastMiniMapHeaderRect = null;
    private int[] lastMiniMapResizeRect = null;
    private int miniMapMoveOffsetX = 0;
    private int miniMapMoveOffsetY = 0;
    private int[] lastMiniMapGearRect = null;
    private boolean miniMapSettingsOpen = false;
    /**
     * Recreated on each mini-map draw while the settings menu is open and set to null otherwise.
     * The row index selects the preset in m_6375_: sizes in order small, medium, large, and
     * opacities 0, 25, 50 and 75 percent.
     */
    private int[][] miniMapSizeOptionRects = null; 
    private int[][] miniMapOpacityOptionRects = null; 
    /**
     * Time of the last single click on the mini-map header. A second header click within 300 ms is
     * treated as a double click that snaps the mini-map to a corner, and the field is then reset
     * to 0.
     */
    private long lastHeaderClickMs = 0L;

    /**
     * Rectangles of the heatmap legend from the last frame. They are null while heatmapMode is
     * "off", so the legend's move and resize handling only runs while it is shown.
     */
    private int[] lastHeatRect = null;
    private int[] lastHeatHeaderRect = null;
    private int[] lastHeatResizeRect = null;
    private boolean heatMoving = false;
    private boolean heatResizing = false;
    private int heatMoveOffsetX = 0;
    private int heatMoveOffsetY = 0;

    
    /**
     * Uses the dark gradient until m_7856_ swaps in the theme background.
     */
    public QuestGraphScreen() {
        super(Component.m_237113_("Quests"));

        this.backgroundRenderer = BackgroundRenderer.darkGradient();
    }

    /**
     * Flips HUD tracking for the selected quest in the same way as the pin button in the details
     * panel, then notifies MapCompatManager. Any Throwable from that notice is swallowed, so map
     * integration errors cannot break the toggle.
     */
    public void toggleTrackSelected() {
        if (selectedQuest == null) return;
        boolean isPinned = ClientConfig.isQuestTracked(selectedQuest.getId());
        if (isPinned) {
            org.braretec.questory.client.gui.QuestHudOverlay.untrackQuest(selectedQuest.getId());
        } else {
            org.braretec.questory.client.gui.QuestHudOverlay.trackQuest(selectedQuest.getId());
        }
        try {
            org.braretec.questory.client.compat.map.MapCompatManager.onClientDataChanged();
        } catch (Throwable ignored) {}
    }

    /**
     * Public entry points that act as if the matching key had been pressed. The zoom ones pass a
     * delta of 5, which addZoom multiplies by 4, so each call moves 20 zoom levels around the
     * point at half of f_96543_ and f_96544_.
     */
    public void doFitToScreen() { fitToScreen(); }
    public void doCenterView() { resetScroll(); }
    public void doZoomIn() { addZoom(5, f_96543_ / 2.0, f_96544_ / 2.0); }
    public void doZoomOut() { addZoom(-5, f_96543_ / 2.0, f_96544_ / 2.0); }

    /**
     * Places the bottom buttons in one row, left to right in the order they are added. It first
     * tries each button's desired width. If the row is too wide it shrinks buttons toward their
     * minimums and then shrinks the gaps, and finally centers the row. m_88315_ calls it every
     * frame, so label changes on the complete button are picked up at once.
     */
    private void layoutBottomButtons() {
        // Collect available widgets and plan target sizes
        java.util.List<Button> buttons = new java.util.ArrayList<>();
        java.util.List<Integer> desired = new java.util.ArrayList<>();
        java.util.List<Integer> minimum = new java.util.ArrayList<>();

        // Order matters: left-to-right
        addButtonForLayout(teamButton, buttons, desired, minimum, 55, 50);
        addButtonForLayout(miniMapButton, buttons, desired, minimum, 80, 60);
        addButtonForLayout(heatmapButton, buttons, desired, minimum, 90, 60);
        addButtonForLayout(advancedButton, buttons, desired, minimum, 90, 70);
        if (completeActionButton != null) {
            // Keep the complete button wide enough for its current label
            int desiredWidth = Math.max(90, f_96547_.m_92895_(completeActionButton.m_6035_().getString()) + 24);
            addButtonForLayout(completeActionButton, buttons, desired, minimum, desiredWidth, 70);
        }
        // Add Close last so it sits to the right
        addButtonForLayout(closeButton, buttons, desired, minimum, 70, 60);

        int count = buttons.size();
        if (count == 0) return;

        // Layout parameters and margins
        int spacing = 6;
        // Ten pixels are kept free on each side. The gap count is count - 1 because only the
        // spaces between buttons take spacing.
        final int available = f_96543_ - 20; // 10px left/right margins
        // First try to place all at desired sizes
        int totalWidth = spacing * (count - 1);
        int[] widths = new int[count];
        for (int i = 0; i < count; i++) {
            widths[i] = desired.get(i);
            totalWidth += widths[i];
        }

        // Shrinking walks the buttons and takes from each roughly an equal share of what is still
        // missing. Example: desired 55, 80, 90, 70 with minimums 50, 60, 60, 60 and spacing 18 is
        // 313 wide; against 280 the deficit is 33. The pass takes 5, 9, 9 and 10 and reaches 0.
        // The do-while stops once nothing can shrink further.
        if (totalWidth > available) {
            int deficit = totalWidth - available;
            // Attempt to shrink widths down to their minimums
            boolean reduced;
            do {
                reduced = false;
                for (int i = 0; i < count && deficit > 0; i++) {
                    int reducible = widths[i] - minimum.get(i);
                    if (reducible > 0) {
                        // deficit / (count - i) shares what remains among the buttons not yet
                        // visited, and Math.max(1, …) keeps every step moving even when the share
                        // rounds down to 0.
                        int amount = Math.min(reducible, Math.max(1, deficit / (count - i)));
                        widths[i] -= amount;
                        deficit -= amount;
                        reduced = true;
                    }
                }
            } while (deficit > 0 && reduced);

            // If still overflow, reduce spacing down to 2px
            if (deficit > 0 && count > 1) {
                // Gaps can drop from 6 to 2 px. With 5 buttons the gaps total 24 and can give up
                // at most 16, so a deficit of 10 leaves a total of 14, and 14 / 4 gives spacing 3.
                int totalSpacing = spacing * (count - 1);
                int minSpacingTotal = 2 * (count - 1);
                int spacingReducible = totalSpacing - minSpacingTotal;
                if (spacingReducible > 0) {
                    int spacingReduction = Math.min(deficit, spacingReducible);
                    deficit -= spacingReduction;
                    totalSpacing -= spacingReduction;
                    spacing = (count > 1) ? Math.max(2, totalSpacing / (count - 1)) : 0;
                }
            }

            // Recompute total with possibly reduced widths/spacing
            totalWidth = spacing * (count - 1);
            for (int w : widths) totalWidth += w;
        }

        // Center horizontally but clamp to margins
        int startX = Math.max(10, (f_96543_ - totalWidth) / 2);
        // startX never goes below 10 even if the row is still wider than the space, so a row that
        // overflows runs off the right side rather than the left. The y value matches the position
        // every button is given when it is created.
        int y = f_96544_ - 30;
        int x = startX;
        for (int i = 0; i < count; i++) {
            Button btn = buttons.get(i);
            if (btn == null) continue;
            btn.m_93674_(widths[i]);
            btn.m_252865_(x); // setPos x
            btn.m_253211_(y); // setPos y (for consistency)
            x += widths[i] + spacing;
        }
    }

    /**
     * Widens the desired size to the label width plus 20 and raises the minimum to at least 40, so
     * a long label can make a button wider than the desiredWidth its caller passed. The three
     * lists stay parallel because null buttons are skipped before anything is added.
     */
    private void addButtonForLayout(Button btn, java.util.List<Button> buttons, java.util.List<Integer> desired, java.util.List<Integer> minimum, int desiredWidth, int minWidth) {
        if (btn == null) return;
        // Ensure width is at least text width + padding to avoid cropped labels
        int msgWidth = f_96547_.m_92895_(btn.m_6035_().getString()) + 20;
        desired.add(Math.max(desiredWidth, msgWidth));
        minimum.add(Math.max(40, minWidth));
        buttons.add(btn);
    }
    /**
     * Fills the sidebar in one of two ways. When the group tree has children, it installs lookup
     * callbacks and hands over the tree. Otherwise it builds flat Entry objects with label, count,
     * color and icon computed up front.
     */
    private void buildSidebarEntries() {
        if (sidebar == null) return;
        ClientQuestManager cqm = ClientQuestManager.getInstance();
        GroupNode tree = cqm.getGroupTree();
        if (tree != null && !tree.getChildren().isEmpty()) {
            // The tree-mode providers below are lambdas the sidebar calls later, so they read
            // fresh data from the quest manager on each call rather than values captured now.
            sidebar.setCountProvider(key -> cqm.getQuestCountForGroup(key));
            // Tries, in order: a chapter whose title matches the key; a chapter whose id matches
            // the key ignoring case; and any chapter whose title, with formatting codes turned to
            // tags and the tags stripped, equals the key. Any failure falls through to the
            // prettified key.
            sidebar.setGroupLabelProvider((String key) -> {
                try {
                    org.braretec.questory.quest.ChapterData cd = cqm.getChapterByTitle(key);
                    if (cd != null && cd.getTitle() != null && !cd.getTitle().isBlank()) {
                        String t = cd.getTitle();
                        String conv = org.braretec.questory.client.gui.TextFormatter.convertMinecraftCodesToTags(t);
                        String plain = org.braretec.questory.client.gui.TextFormatter.stripTags(conv);
                        return Component.m_237113_(plain);
                    }
                    
                    java.util.List<org.braretec.questory.quest.ChapterData> all = cqm.getAllChapters();
                    for (org.braretec.questory.quest.ChapterData ch : all) {
                        if (key.equalsIgnoreCase(ch.getId())) {
                            String t = ch.getTitle();
                            if (t != null && !t.isBlank()) {
                                String conv = org.braretec.questory.client.gui.TextFormatter.convertMinecraftCodesToTags(t);
                                String plain = org.braretec.questory.client.gui.TextFormatter.stripTags(conv);
                                return Component.m_237113_(plain);
                            }
                        }
                        
                        String t2 = ch.getTitle();
                        if (t2 != null && !t2.isBlank()) {
                            String conv2 = org.braretec.questory.client.gui.TextFormatter.convertMinecraftCodesToTags(t2);
                            String plain2 = org.braretec.questory.client.gui.TextFormatter.stripTags(conv2);
                            if (plain2.equalsIgnoreCase(key)) return Component.m_237113_(plain2);
                        }
                    }
                } catch (Throwable ignored) {}
                // Prettifying replaces underscores with spaces and upper-cases the first letter
                // only, so "iron_age" becomes "Iron age". A null key gives an empty label.
                String pretty = key == null ? "" : key.replace('_', ' ');
                if (!pretty.isEmpty()) pretty = Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
                return Component.m_237113_(pretty);
            });
            // Returns the completed color when every quest in the group is completed. It returns
            // the started color when some incomplete quest has progress above 0 on any
            // requirement, and the not-started color otherwise. It returns null when there is no
            // progress or no quests, and also on any error.
            sidebar.setGroupColorProvider(key -> {
                try {
                    org.braretec.questory.quest.QuestProgress progress = cqm.getProgress();
                    if (progress == null) return null;
                    java.util.List<Quest> qs = cqm.getQuestsByGroup(key);
                    if (qs == null || qs.isEmpty()) return null;
                    boolean allCompleted = true;
                    boolean anyStarted = false;
                    for (Quest q : qs) {
                        if (!progress.isQuestCompleted(q.getId())) {
                            allCompleted = false;
                            for (org.braretec.questory.quest.Requirement req : q.getRequirements()) {
                                int cur = progress.getRequirementProgress(q.getId(), req);
                                if (cur > 0) { anyStarted = true; break; }
                            }
                        }
                        // Once one incomplete quest with progress has been found, the result can
                        // only be the started color, so the scan ends early.
                        if (!allCompleted && anyStarted) break;
                    }
                    if (allCompleted) return org.braretec.questory.theme.property.ThemeProperties.QUEST_COMPLETED_COLOR.get();
                    if (anyStarted) return org.braretec.questory.theme.property.ThemeProperties.QUEST_STARTED_COLOR.get();
                    return org.braretec.questory.theme.property.ThemeProperties.QUEST_NOT_STARTED_COLOR.get();
                } catch (Throwable ignored) { return null; }
            });
            
            // Badge codes: 2 when the group is empty or none of its quests is visible for this
            // progress, 1 when a completed quest still has an unclaimed reward, otherwise 0.
            // Missing progress or any error gives 0.
            sidebar.setRightBadgeProvider(key -> {
                try {
                    org.braretec.questory.quest.QuestProgress progress = cqm.getProgress();
                    if (progress == null) return 0;
                    java.util.List<Quest> qs = cqm.getQuestsByGroup(key);
                    if (qs == null || qs.isEmpty()) return 2;
                    boolean anyVisible = false;
                    boolean hasUnclaimed = false;
                    for (Quest q : qs) {
                        if (q == null) continue;
                        if (q.isVisible(progress)) anyVisible = true;
                        if (progress.isQuestCompleted(q.getId())) {
                            boolean allClaimed = true;
                            for (org.braretec.questory.quest.Reward r : q.getRewards()) {
                                if (!progress.isRewardClaimed(q.getId(), r.getId())) { allClaimed = false; break; }
                            }
                            if (!allClaimed) hasUnclaimed = true;
                        }
                        if (hasUnclaimed && anyVisible) break;
                    }
                    if (!anyVisible) return 2; 
                    return hasUnclaimed ? 1 : 0; 
                } catch (Throwable ignored) { return 0; }
            });
            // Takes the chapter's icon, found by title and then by id ignoring case. If there is
            // none it uses the first quest's icon in the group, and null if neither is set.
            sidebar.setGroupIconProvider(key -> {
                try {
                    org.braretec.questory.quest.ChapterData cd = cqm.getChapterByTitle(key);
                    if (cd == null) {
                        for (org.braretec.questory.quest.ChapterData ch : cqm.getAllChapters()) { if (key.equalsIgnoreCase(ch.getId())) { cd = ch; break; } }
                    }
                    if (cd != null && cd.getIcon() != null && !cd.getIcon().isBlank()) return cd.getIcon();
                    java.util.List<Quest> qs = cqm.getQuestsByGroup(key);
                    if (qs == null || qs.isEmpty()) return null;
                    String icon = qs.get(0).getIcon();
                    if (icon != null && !icon.isBlank()) return icon;
                } catch (Throwable ignored) {}
                return null;
            });
            // Counts stay hidden in tree mode even though setCountProvider was given one just
            // above.
            sidebar.setShowCounts(false);
            sidebar.setGroupTree(tree);
            sidebar.setSelectedGroup(selectedGroup);
            return;
        }
        
        // Flat mode is used when the group tree is missing or has no children.
        java.util.List<SidebarPanel.Entry> entries = new java.util.ArrayList<>();
        int total = cqm.getVisibleQuests().size();
        sidebar.setShowCounts(false);
        // The "All" entry is only offered while the total fits MAX_QUESTS_PER_VIEW, matching the
        // check in reloadVisibleQuests.
        if (total <= MAX_QUESTS_PER_VIEW) {
            entries.add(new SidebarPanel.Entry("all", Component.m_237113_("All"), total, false, 0, null, null));
        }
        org.braretec.questory.quest.QuestProgress progress = cqm.getProgress();
        for (String g : cqm.getQuestGroups()) {
            int count = cqm.getQuestsByGroup(g).size();
            Component label = Component.m_237113_(g);
            try {
                org.braretec.questory.quest.ChapterData cd = cqm.getChapterByTitle(g);
                if (cd == null) {
                    for (org.braretec.questory.quest.ChapterData ch : cqm.getAllChapters()) { if (g.equalsIgnoreCase(ch.getId())) { cd = ch; break; } }
                }
                if (cd != null && cd.getTitle() != null && !cd.getTitle().isBlank()) {
                    label = Component.m_237113_(cd.getTitle());
                } else {
                    String pretty = g.replace('_', ' ');
                    if (!pretty.isEmpty()) pretty = Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
                    label = Component.m_237113_(pretty);
                }
            } catch (Throwable ignored) {}
            String icon = null;
            try {
                org.braretec.questory.quest.ChapterData cd = cqm.getChapterByTitle(g);
                if (cd == null) {
                    for (org.braretec.questory.quest.ChapterData ch : cqm.getAllChapters()) { if (g.equalsIgnoreCase(ch.getId())) { cd = ch; break; } }
                }
                if (cd != null && cd.getIcon() != null && !cd.getIcon().isBlank()) icon = cd.getIcon();
                if (icon == null) {
                    java.util.List<Quest> qs = cqm.getQuestsByGroup(g);
                    if (!qs.isEmpty() && qs.get(0).getIcon() != null && !qs.get(0).getIcon().isBlank()) icon = qs.get(0).getIcon();
                }
            } catch (Throwable ignored) {}
            Integer color = null;
            try {
                if (progress != null) {
                    java.util.List<Quest> qs = cqm.getQuestsByGroup(g);
                    // Starting allCompleted at !qs.isEmpty() makes an empty group get the
                    // not-started color instead of counting as completed. The tree-mode provider
                    // returns null for empty groups instead.
                    boolean allCompleted = !qs.isEmpty();
                    boolean anyStarted = false;
                    for (Quest q : qs) {
                        if (!progress.isQuestCompleted(q.getId())) {
                            allCompleted = false;
                            for (org.braretec.questory.quest.Requirement req : q.getRequirements()) {
                                int cur = progress.getRequirementProgress(q.getId(), req);
                                if (cur > 0) { anyStarted = true; break; }
                            }
                        }
                        if (!allCompleted && anyStarted) break;
                    }
                    if (allCompleted) color = org.braretec.questory.theme.property.ThemeProperties.QUEST_COMPLETED_COLOR.get();
                    else if (anyStarted) color = org.braretec.questory.theme.property.ThemeProperties.QUEST_STARTED_COLOR.get();
                    else color = org.braretec.questory.theme.property.ThemeProperties.QUEST_NOT_STARTED_COLOR.get();
                }
            } catch (Throwable ignored) {}
            entries.add(new SidebarPanel.Entry(g, label, count, false, 0, color, icon));
        }
        sidebar.setEntries(entries);
        sidebar.setSelectedGroup(selectedGroup);
    }
    
    /**
     * Static, so the first-render log for a group happens once for as long as the class stays
     * loaded, even across new screen instances.
     */
    private static final java.util.Set<String> loggedImageGroups = new java.util.HashSet<>();
    
    /**
     * Draws the selected chapter's images behind the quest graph. Each image is placed with the
     * same grid-to-screen formula as quests, sized in grid cells, and kept inside the graph area.
     * Images whose dependency quest is not complete are skipped. A missing texture is replaced by
     * a filled rectangle in the tint color.
     */
    @SuppressWarnings("deprecation")
    private void renderChapterImages(GuiGraphics g, int graphLeft, int graphTop, int graphW, int graphH) {
        if (selectedGroup == null || selectedGroup.isEmpty()) return;
        org.braretec.questory.client.ClientQuestManager cqm = org.braretec.questory.client.ClientQuestManager.getInstance();
        java.util.List<ChapterImage> images = cqm.getChapterImages(selectedGroup);
        if (images.isEmpty()) return;
        
        if (!loggedImageGroups.contains(selectedGroup)) {
            System.out.println("[Questory Client] Rendering chapter images for '" + selectedGroup + "': " + images.size());
            if (!images.isEmpty()) {
                System.out.println("  First image url= " + images.get(0).getImageUrl());
            }
            loggedImageGroups.add(selectedGroup);
        }
        
        double bs = getQuestButtonSize();
        
        images.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        int left = graphLeft;
        int top = graphTop;
        int right = graphLeft + graphW;
        int bottom = graphTop + graphH;
        int margin = (int) (bs * 4.0);
        
        for (ChapterImage img : images) {
            if (img.getDependencyQuestId() != null && !img.getDependencyQuestId().isBlank()) {
                if (!cqm.isQuestCompleted(img.getDependencyQuestId())) {
                    if (img == images.get(0)) {
                        System.out.println("  Skipping image due to unmet dependency: " + img.getDependencyQuestId());
                    }
                    continue;
                }
            }
            
            // Image coordinates are divided by 45.0 and then go through the same formula as
            // gridToScreen, so they land in the grid space of quest nodes and move with zoom and
            // scroll.
            double gridX = img.getX() / 45.0;
            double gridY = img.getY() / 45.0;
            double bp = getQuestButtonSpacing();
            double screenX = (gridX - questMinX) * (bs + bp) + bp / 2.0 - scrollX + graphLeft;
            double screenY = (gridY - questMinY) * (bs + bp) + bp / 2.0 - scrollY + graphTop;
            
            // One image width or height unit equals one grid step, but never less than 12 px. At
            // zoom 16 with QUEST_SPACING 4.0 the step is 24 + 16 = 40, so an image 3 units wide is
            // 120 px.
            double unit = Math.max(bs + bp, 12.0);
            int iw = (int) Math.round(unit * img.getWidth());
            int ih = (int) Math.round(unit * img.getHeight());
            // By default the image is centered on its grid point. With alignToCorner set, the grid
            // point becomes its top-left corner instead.
            int x = img.isAlignToCorner() ? (int) Math.round(screenX) : (int) Math.round(screenX - iw / 2.0);
            int y = img.isAlignToCorner() ? (int) Math.round(screenY) : (int) Math.round(screenY - ih / 2.0);
            
            int clampLeft   = left   + 2;
            int clampTop    = top    + 2;
            int clampRight  = right  - 2;
            int clampBottom = bottom - 2;
            
            // The image is kept 2 px inside the graph area. If it is larger than that area it is
            // pinned to the top-left inset and cut to fit; otherwise its position is clamped so
            // the whole image stays inside.
            if (iw > (clampRight - clampLeft)) { x = clampLeft; iw = (clampRight - clampLeft); }
            else { x = Math.max(clampLeft, Math.min(x, clampRight - iw)); }
            if (ih > (clampBottom - clampTop)) { y = clampTop; ih = (clampBottom - clampTop); }
            else { y = Math.max(clampTop, Math.min(y, clampBottom - ih)); }
            
            if (img == images.get(0)) {
                System.out.println("  Image placement: x=" + x + ", y=" + y + ", w=" + iw + ", h=" + ih);
            }
            
            if (x + iw < left || x > right || y + ih < top || y > bottom) continue;
            
            // Tint color
            int argb = 0xFFFFFFFF;
            // Only a "#RRGGBB" color is used, and getAlpha supplies the top byte. For example
            // "#102030" with alpha 128 gives 0x80102030. A color that does not parse leaves the
            // opaque white default.
            try {
                if (img.getColor() != null && img.getColor().startsWith("#")) {
                    int rgb = Integer.parseInt(img.getColor().substring(1), 16) & 0xFFFFFF;
                    argb = ((img.getAlpha() & 0xFF) << 24) | rgb;
                }
            } catch (Exception ignored) {}
            
            // Try texture first; if missing, draw a solid placeholder so something is visible
            ResourceLocation rl = null;
            String url = img.getImageUrl();
            if (url != null) {
                // Normalize path: "namespace:textures/..." OR "namespace:path"; we need "namespace:textures/..."
                String namespace = "minecraft";
                String path = url;
                // Path normalizing: "mymod:gui/map" becomes namespace "mymod" with path
                // "textures/gui/map.png". A value without a colon goes under "minecraft". A path
                // that already starts with "textures/" or ends in ".png" is not changed twice.
                if (url.contains(":")) {
                    String[] parts = url.split(":", 2);
                    namespace = parts[0];
                    path = parts[1];
                }
                if (!path.startsWith("textures/")) path = "textures/" + path;
                if (!path.endsWith(".png")) path = path + ".png";
                try { rl = new ResourceLocation(namespace, path); } catch (Exception ignored) { rl = null; }
            }
            
            // The texture is looked up through the resource manager before it is drawn, so a
            // missing file leads to the placeholder rectangle instead of a broken texture.
            boolean resourceOk = false;
            if (rl != null) {
                try {
                    var rm = Minecraft.m_91087_().m_91098_();
                    var res = rm.m_213713_(rl);
                    resourceOk = res.isPresent();
                    if (!resourceOk && img == images.get(0)) {
                        System.out.println("  Missing texture: " + rl + " (from: " + img.getImageUrl() + ")");
                    }
                } catch (Throwable t) {
                    resourceOk = false;
                }
            }
            
            // The pose is moved to the image center, rotated by getRotation (in degrees, as the
            // Axis call takes them), and moved back by half the size, so rotation turns the image
            // about its own center.
            if (rl != null && resourceOk) {
                PoseStack pose = g.m_280168_();
                pose.m_85836_();
                pose.m_85837_(x + iw / 2.0, y + ih / 2.0, 0.0);
                if (img.getRotation() != 0.0) {
                    pose.m_252781_(Axis.f_252403_.m_252977_((float) img.getRotation()));
                }
                pose.m_85837_(-iw / 2.0, -ih / 2.0, 0.0);
                float a = ((argb >>> 24) & 0xFF) / 255.0f;
                float r = ((argb >>> 16) & 0xFF) / 255.0f;
                float green  = ((argb >>> 8)  & 0xFF) / 255.0f;
                float b = (argb & 0xFF) / 255.0f;
                RenderSystem.setShaderColor(r, green, b, a);
                g.m_280163_(rl, 0, 0, 0.0F, 0.0F, iw, ih, iw, ih);
                // The shader color is reset at once so the tint does not leak into later draws in
                // the same frame.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                pose.m_85849_();
            } else {
                g.m_280509_(x, y, x + iw, y + ih, argb);
            }
        }
    }
    
    /**
     * Consent comes first: with no consent status yet, control passes to ConsentLoadingScreen, and
     * when a consent prompt is due it passes to ConsentScreen. Both return before any widget,
     * sidebar or quest list exists. After that the quests are loaded, the theme background and
     * sidebar are built, a group is chosen if needed, the view is fitted, and the buttons are
     * created and laid out.
     */
    @Override
    protected void m_7856_() {
        TelemetryManager tm = TelemetryManager.getInstance();
        SupabaseClient.ConsentStatus status = tm.getConsentStatus();
        
        if (status == null) {
            Minecraft.m_91087_().m_91152_(new ConsentLoadingScreen(null, this));
            return;
        }
        
        if (tm.shouldShowConsentScreen()) {
            Minecraft.m_91087_().m_91152_(new ConsentScreen(this, null));
            return;
        }
        super.m_7856_();
        // Quests are loaded before the sidebar so the sidebar and the fit step below see the
        // current group's list.
        reloadVisibleQuests();
        rebuildBackgroundFromTheme();
        // A screen that comes back from a child screen keeps its SidebarPanel and only gets new
        // bounds for the current f_96544_, so its selection survives.
        if (sidebar == null) {
            sidebar = new SidebarPanel(0, 30, 180, f_96544_ - 70);
            sidebar.setOnSelect(this::filterByGroup);
        } else {
            sidebar.setBounds(0, 30, 180, f_96544_ - 70);
        }
        buildSidebarEntries();
        try {
            // Pinned groups, panel pinning and collapsed sections come from ClientConfig. Failures
            // there are ignored so the screen still opens with defaults.
            sidebar.setPinned(ClientConfig.getPinnedGroups());
        } catch (Throwable ignored) {}
        try {
            sidebar.setPanelPinned(ClientConfig.isChapterPanelPinned());
            sidebar.setCollapsedSections(ClientConfig.getCollapsedSections());
        } catch (Throwable ignored) {}
        // Extra shape aliases from the theme are registered here, before any node is drawn, so
        // QuestShape.get can resolve them during the first frame.
        String extraShapes = org.braretec.questory.theme.property.ThemeProperties.EXTRA_QUEST_SHAPES.get();
        if (extraShapes != null && !extraShapes.isEmpty()) {
            org.braretec.questory.client.gui.QuestShape.registerExtraAliases(extraShapes);
        }
        
        // When the view is "all" or unset, the first group with quests is chosen: first from the
        // sections of the group tree, then from the flat group list. If none has quests, the
        // selection stays as it was.
        if (selectedGroup == null || selectedGroup.isEmpty() || "all".equals(selectedGroup)) {
            org.braretec.questory.client.ClientQuestManager cqm = org.braretec.questory.client.ClientQuestManager.getInstance();
            String candidate = null;
            GroupNode tree = cqm.getGroupTree();
            if (tree != null && !tree.getChildren().isEmpty()) {
                for (GroupNode sec : tree.getChildren()) {
                    for (String g : sec.getGroups()) {
                        if (cqm.getQuestCountForGroup(g) > 0) { candidate = g; break; }
                    }
                    if (candidate != null) break;
                }
            }
            if (candidate == null) {
                for (String g : cqm.getQuestGroups()) {
                    if (cqm.getQuestsByGroup(g).size() > 0) { candidate = g; break; }
                }
            }
            if (candidate != null) {
                selectedGroup = candidate;
                if (sidebar != null) sidebar.setSelectedGroup(candidate);
                reloadVisibleQuests();
            }
        }
        
        // A non-empty chapter is fitted to the graph. An empty one only has its bounds and scroll
        // reset, because fitToScreen returns at once on an empty list.
        if (!visibleQuests.isEmpty()) {
            fitToScreen();
        } else {
            alignQuestPositions();
            resetScroll();
        }
        
        // Every bottom button starts at x = 0 on the same row, and layoutBottomButtons then sets
        // the real widths and x positions.
        closeButton = (Button) m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
            .m_252987_(0, f_96544_ - 30, 70, 20)
            .m_253136_()
        );
        
        // At click time, completes just the selected quest when it can be completed; in every
        // other case it asks the server to complete every completable quest.
        completeActionButton = (Button) m_142416_(Button.m_253074_(Component.m_237113_("Complete All"), b -> {
            if (selectedQuest != null && ClientQuestManager.getInstance().canCompleteQuest(selectedQuest.getId())) {
                completeSelectedQuest();
            } else {
                completeAllCompletableQuests();
            }
        })
        .m_252987_(0, f_96544_ - 30, 90, 20)
        .m_253136_());

        miniMapButton = (Button) m_142416_(Button.m_253074_(Component.m_237113_("MiniMap"), b -> {
            showMiniMap = !showMiniMap;
        })
        .m_252987_(0, f_96544_ - 30, 80, 20)
        .m_253136_());

        // Each press moves one step through off, difficulty, progress, tags, analytics and back to
        // off, updating the label. Entering analytics also starts the background fetch of heatmap
        // data.
        heatmapButton = (Button) m_142416_(Button.m_253074_(Component.m_237113_("Heat: Off"), b -> {
            switch (heatmapMode) {
                case "off":
                    heatmapMode = "difficulty";
                    b.m_93666_(Component.m_237113_("Heat: Diff"));
                    break;
                case "difficulty":
                    heatmapMode = "progress";
                    b.m_93666_(Component.m_237113_("Heat: Prog"));
                    break;
                case "progress":
                    heatmapMode = "tags";
                    b.m_93666_(Component.m_237113_("Heat: Tags"));
                    break;
                case "tags":
                    heatmapMode = "analytics";
                    b.m_93666_(Component.m_237113_("Heat: Analytics"));
                    
                    fetchAnalyticsHeatmapData();
                    break;
                default:
                    heatmapMode = "off";
                    b.m_93666_(Component.m_237113_("Heat: Off"));
                    break;
            }
        })
        .m_252987_(0, f_96544_ - 30, 90, 20)
        .m_253136_());

        // Advanced editor button (visible only when enabled by the runtime config)
        try {
            // advancedButton stays null when the runtime config hides the editor or cannot be
            // read, and layoutBottomButtons skips null buttons.
            if (org.braretec.questory.client.ClientRuntimeConfig.shouldShowAdvancedEditor()) {
                advancedButton = (Button) m_142416_(Button.m_253074_(Component.m_237113_("Advanced"), b -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(new AdvancedEditorMenuScreen(this));
                    }
                }).m_252987_(0, f_96544_ - 30, 90, 20).m_253136_());
            } else {
                advancedButton = null;
            }
        } catch (Throwable ignored) {
            advancedButton = null;
        }

        // Configuration button (gear icon)
        hudConfigButton = (Button) m_142416_(Button.m_253074_(Component.m_237113_("⚙"), b -> {
            // The gear button sits at the top right at f_96543_ - 30, outside layoutBottomButtons.
            // It opens QuestoryConfigScreen with this screen passed in.
            if (f_96541_ != null) {
                f_96541_.m_91152_(new org.braretec.questory.client.gui.QuestoryConfigScreen(this));
            }
        }).m_252987_(f_96543_ - 30, 5, 25, 20).m_253136_());

        // Team button (always visible)
        teamButton = (Button) m_142416_(Button.m_253074_(Component.m_237113_("Team"), b -> {
            // Opens the management screen when the client is already in a team and the creation
            // screen otherwise. Both receive this screen.
            if (f_96541_ != null) {
                org.braretec.questory.client.ClientTeamManager clientTeamMgr = 
                    org.braretec.questory.client.ClientTeamManager.getInstance();
                if (clientTeamMgr.isInTeam()) {
                    f_96541_.m_91152_(new org.braretec.questory.client.gui.TeamManagementScreen(this));
                } else {
                    f_96541_.m_91152_(new org.braretec.questory.client.gui.TeamCreationScreen(this));
                }
            }
        }).m_252987_(0, f_96544_ - 30, 50, 20).m_253136_());

        // Centralized layout for bottom buttons (centered, non-overlapping)
        layoutBottomButtons();
    }
    
    /**
     * Reads the modpack id and version, then loads heatmap data for them on a background task. A
     * missing id, or an error before or during loading, leaves an empty HeatmapData, so the legend
     * keeps showing its loading text.
     */
    private void fetchAnalyticsHeatmapData() {
        try {
            org.braretec.questory.modpack.ModpackInfo modpackInfo = 
                org.braretec.questory.modpack.ModpackDetector.detect();
            String modpackId = modpackInfo.getId();
            String modpackVersion = modpackInfo.getVersion();
            
            if (modpackId == null || modpackId.isBlank()) {
                org.braretec.questory.Questory.LOGGER.warn("Cannot fetch heatmap data: modpack ID not set");
                currentHeatmapData = new HeatmapData();
                return;
            }
            
            // runAsync returns at once, so the first frames after switching to analytics still
            // draw with the old or null data until the task writes currentHeatmapData.
            java.util.concurrent.CompletableFuture.runAsync(() -> {
                try {
                    currentHeatmapData = org.braretec.questory.telemetry.HeatmapDataCache.getInstance()
                        .getHeatmapData(modpackId, modpackVersion);
                    org.braretec.questory.Questory.LOGGER.info(
                        "Loaded heatmap data for {} quests", 
                        currentHeatmapData.getQuestCount()
                    );
                } catch (Exception e) {
                    org.braretec.questory.Questory.LOGGER.error(
                        "Failed to fetch analytics heatmap data", 
                        e
                    );
                    currentHeatmapData = new HeatmapData();
                }
            });
            
        } catch (Exception e) {
            org.braretec.questory.Questory.LOGGER.error(
                "Failed to initialize analytics heatmap data fetch", 
                e
            );
            currentHeatmapData = new HeatmapData();
        }
    }
    
    /**
     * The "all" view takes the manager's visible quests directly. A group view keeps only quests
     * whose isVisible passes for the current progress.
     */
    private void reloadVisibleQuests() {
        ClientQuestManager cqm = ClientQuestManager.getInstance();
        visibleQuests.clear();
        
        if ("all".equals(selectedGroup)) {
            List<Quest> allQuests = cqm.getVisibleQuests();
            
            // When "all" would exceed MAX_QUESTS_PER_VIEW, the first group is selected and the
            // method calls itself once. That call takes the group branch, so it cannot recurse
            // again. With no groups at all, every quest is kept.
            if (allQuests.size() > MAX_QUESTS_PER_VIEW) {
                java.util.List<String> groups = new java.util.ArrayList<>(cqm.getQuestGroups());
                if (!groups.isEmpty()) {
                    selectedGroup = groups.get(0);
                    reloadVisibleQuests(); 
                    return;
                }
            }
            visibleQuests.addAll(allQuests);
        } else {
            QuestProgress progress = cqm.getProgress();
            
            for (Quest q : cqm.getQuestsByGroup(selectedGroup)) {
                if (q.isVisible(progress)) {
                    visibleQuests.add(q);
                }
            }
        }
    }
    
    /**
     * The node step in pixels is this plus getQuestButtonSpacing. For example zoom 16 gives 24.
     */
    private double getQuestButtonSize() {
        return zoom * 3.0 / 2.0; 
    }
    /**
     * Scales with zoom and the theme's QUEST_SPACING. With QUEST_SPACING 4.0 the spacing equals
     * zoom, so zoom 16 gives 16 and a grid step of 40 px.
     */
    private double getQuestButtonSpacing() {
        double s = org.braretec.questory.theme.property.ThemeProperties.QUEST_SPACING.get();
        return zoom * s / 4.0; 
    }
    
    /**
     * Scans visibleQuests for their grid extent, then pads it by 40 on X and 30 on Y so nodes at
     * the edge have room around them.
     */
    private void updateMinMax() {
        questMinX = Double.POSITIVE_INFINITY;
        questMinY = Double.POSITIVE_INFINITY;
        questMaxX = Double.NEGATIVE_INFINITY;
        questMaxY = Double.NEGATIVE_INFINITY;
        
        for (Quest q : visibleQuests) {
            double qx = q.getX();
            double qy = q.getY();
            questMinX = Math.min(questMinX, qx);
            questMinY = Math.min(questMinY, qy);
            questMaxX = Math.max(questMaxX, qx);
            questMaxY = Math.max(questMaxY, qy);
        }
        
        // With no quests the bounds stay infinite, so they are set to 0 before padding, giving
        // -40..40 by -30..30.
        if (questMinX == Double.POSITIVE_INFINITY) {
            questMinX = questMinY = questMaxX = questMaxY = 0;
        }
        
        questMinX -= 40; 
        questMinY -= 30;
        questMaxX += 40;
        questMaxY += 30;
    }

    /**
     * Recomputes the bounds and the content size in pixels: the grid span times the step, plus one
     * spacing, plus the largest icon size. For one quest at (0,0), zoom 16 and QUEST_SPACING 4.0
     * this gives 80 * 40 + 16 + 36 = 3252 wide and 60 * 40 + 16 + 36 = 2452 high.
     */
    private void alignQuestPositions() {
        updateMinMax();
        double bs = getQuestButtonSize();
        double bp = getQuestButtonSpacing();
        
        double maxQuestSize = bs;
        for (Quest q : visibleQuests) {
            int size = computeQuestIconSize(q, (int) Math.round(bs));
            maxQuestSize = Math.max(maxQuestSize, size);
        }
        
        scrollWidth = (questMaxX - questMinX) * (bs + bp) + bp + maxQuestSize;
        scrollHeight = (questMaxY - questMinY) * (bs + bp) + bp + maxQuestSize;
    }
    
    /**
     * Centers the content: when it is larger than the graph, scroll is half the overflow. For
     * example content 3252 wide in a graph 600 wide gives scrollX 1326. Smaller content gets
     * scroll 0 and sits at the top-left.
     */
    private void resetScroll() {
        alignQuestPositions();
        int graphWidth = this.selectedQuest == null ? f_96543_ - 16 : f_96543_ - getDetailsPanelWidth() - 16;
        int graphHeight = f_96544_ - 70;
        
        if (scrollWidth > graphWidth) {
            scrollX = (scrollWidth - graphWidth) / 2.0;
        } else {
            scrollX = 0;
        }
        
        if (scrollHeight > graphHeight) {
            scrollY = (scrollHeight - graphHeight) / 2.0;
        } else {
            scrollY = 0;
        }
        
        System.out.println("[QuestUI] Centered view: zoom=" + zoom + ", scrollX=" + scrollX + ", scrollY=" + scrollY + ", visible=" + visibleQuests.size());
        System.out.println("[QuestUI] Bounds: minX=" + questMinX + ", maxX=" + questMaxX + ", minY=" + questMinY + ", maxY=" + questMaxY);
        System.out.println("[QuestUI] Scroll size: width=" + scrollWidth + ", height=" + scrollHeight);
    }
    
    /**
     * Changes zoom while keeping the grid point under the mouse in place. The mouse position is
     * turned into a grid coordinate with the old scale, the layout is rebuilt with the new zoom,
     * and scroll is solved so that coordinate lands under the mouse again.
     */
    private void addZoom(double delta, double mouseX, double mouseY) {
        int oldZoom = zoom;
        // The delta is multiplied by 4, so one wheel notch or one key press moves 4 levels, for
        // example 16 to 20.
        zoom = (int) Mth.m_14008_(zoom + delta * 4, MIN_ZOOM, MAX_ZOOM);
        
        if (zoom != oldZoom) {
            int graphLeft = 8;
            int graphTop = 30;
            int graphWidth = this.selectedQuest == null ? f_96543_ - 16 : f_96543_ - getDetailsPanelWidth() - 16;
            int graphHeight = f_96544_ - 70;

            double oldBs = (oldZoom * 3.0 / 2.0);
            double oldBp = (oldZoom * org.braretec.questory.theme.property.ThemeProperties.QUEST_SPACING.get() / 4.0);
            double oldScrollWidth = (questMaxX - questMinX) * (oldBs + oldBp);
            double oldScrollHeight = (questMaxY - questMinY) * (oldBs + oldBp);
            
            // The old content size here is the bare grid span times the old step, without the
            // extra spacing and icon size that alignQuestPositions adds. The fraction is taken
            // against that size and mapped onto the new scrollWidth.
            double relMouseX = mouseX - graphLeft + scrollX;
            double relMouseY = mouseY - graphTop + scrollY;
            double questPosX = (relMouseX / oldScrollWidth) * (questMaxX - questMinX) + questMinX;
            double questPosY = (relMouseY / oldScrollHeight) * (questMaxY - questMinY) + questMinY;
            
            alignQuestPositions();
            
            double newRelMouseX = (questPosX - questMinX) / (questMaxX - questMinX) * scrollWidth;
            double newRelMouseY = (questPosY - questMinY) / (questMaxY - questMinY) * scrollHeight;
            
            scrollX = newRelMouseX - (mouseX - graphLeft);
            scrollY = newRelMouseY - (mouseY - graphTop);
            
            // Scroll is clamped into 0..content minus graph. When the content is smaller than the
            // graph that upper bound is negative, and the Math.max turns the result into 0.
            scrollX = Math.max(0, Math.min(scrollWidth - graphWidth, scrollX));
            scrollY = Math.max(0, Math.min(scrollHeight - graphHeight, scrollY));
        }
    }
    /**
     * Chooses the zoom at which the padded grid fits the graph. Each axis allows graph size /
     * (grid span * 1.5); the smaller value is truncated, multiplied by 0.9 and bounded with
     * MIN_ZOOM and MAX_ZOOM, then centering runs. For example a 100 by 70 grid in a 600 by 400
     * graph gives min(4.0, 3.8) = 3, then 2.7, so zoom 2.
     */
    private void fitToScreen() {
        if (visibleQuests.isEmpty()) return;
        alignQuestPositions();

        int graphWidth = this.selectedQuest == null ? f_96543_ - 16 : f_96543_ - getDetailsPanelWidth() - 16;
        int graphHeight = f_96544_ - 70;
        double gridWidth = questMaxX - questMinX;
        double gridHeight = questMaxY - questMinY;
        
        if (gridWidth <= 0 || gridHeight <= 0) {
            zoom = 16;
            resetScroll();
            return;
        }
        
        double zoomForWidth = graphWidth / (gridWidth * 1.5);
        double zoomForHeight = graphHeight / (gridHeight * 1.5);
        int optimalZoom = (int) Math.min(zoomForWidth, zoomForHeight);
        zoom = (int) Mth.m_14008_((double)optimalZoom * 0.9, MIN_ZOOM, MAX_ZOOM);
        
        System.out.println("[QuestUI] Fit to screen: gridW=" + gridWidth + ", gridH=" + gridHeight + ", optimalZoom=" + zoom);
        
        alignQuestPositions();
        resetScroll();
    }
    
    /**
     * Turns grid coordinates into the pixel center of a node. At zoom 16 with QUEST_SPACING 4.0
     * and questMinX -40, a quest at x 0 lands at 40 * 40 + 8 = 1608 minus scrollX plus
     * viewportLeft.
     */
    private int[] gridToScreen(int gridX, int gridY, int viewportLeft, int viewportTop) {
        double bs = getQuestButtonSize();
        double bp = getQuestButtonSpacing();
        double screenX = (gridX - questMinX) * (bs + bp) + bp / 2.0 - scrollX + viewportLeft;
        double screenY = (gridY - questMinY) * (bs + bp) + bp / 2.0 - scrollY + viewportTop;

        return new int[] {(int) Math.round(screenX), (int) Math.round(screenY)};
    }
    
    /**
     * Drawing order sets what covers what: background and sidebar, chapter images, unfocused
     * dependency lines, focused lines, quest nodes, the details panel, the widgets drawn by super,
     * title and footer text, then the mini-map and heatmap legend on top. Overlay hit rectangles
     * are updated here for the next click.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        backgroundRenderer.render(graphics, 0, 0, f_96543_, f_96544_);
        if (sidebar != null) {
            sidebar.render(graphics, this.f_96547_, this.f_96544_, mouseX, mouseY);
        }

        // The graph starts after the space the sidebar reserves. Graph height stops 40 px above
        // the bottom edge, which leaves the button row free.
        int graphLeft = 8 + (sidebar != null ? sidebar.getReservedWidth() : 0);
        int graphTop = 30;
        int graphRight = this.selectedQuest == null ? f_96543_ - 16 : f_96543_ - getDetailsPanelWidth() - 16;
        int graphBottom = f_96544_ - 40;
        
        org.braretec.questory.client.ClientQuestManager cqm = org.braretec.questory.client.ClientQuestManager.getInstance();
        
        double bs = getQuestButtonSize();
        // Nodes and lines get a margin of four button sizes beyond the graph, so shapes that cross
        // the edge are still drawn.
        int margin = (int) (bs * 4.0);
        int visibleLeft = graphLeft - margin;
        int visibleTop = graphTop - margin;
        int visibleRight = graphRight + margin;
        int visibleBottom = graphBottom + margin;
        
        this.cachedVisibleLeft = visibleLeft;
        this.cachedVisibleTop = visibleTop;
        this.cachedVisibleRight = visibleRight;
        this.cachedVisibleBottom = visibleBottom;
        this.viewportBoundsCacheValid = true;

        renderChapterImages(graphics, graphLeft, graphTop, graphRight - graphLeft, graphBottom - graphTop);
        
        Quest hoveredQuest = getHoveredQuest(mouseX, mouseY, graphLeft, graphTop);

        // When the theme has a line texture, the shader and texture are bound once before each
        // pass. drawLine binds them again for each textured segment.
        var lineTexture = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_TEXTURE.getResourceLocation();
        if (lineTexture != null) {
            RenderSystem.setShader(GameRenderer::m_172814_);
            RenderSystem.setShaderTexture(0, lineTexture);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }

        // First pass: lines that touch neither the selected nor the hovered quest, drawn faint at
        // alpha 90. Focused lines are skipped here and drawn brighter in the second pass, so they
        // always end up on top.
        int segCount = 0;
        for (Quest q : visibleQuests) {
            if (q.isHideDependencyLines()) continue;
            int[] qPos = gridToScreen(q.getX(), q.getY(), graphLeft, graphTop);
            for (String depId : q.getDependencies()) {
                Quest dep = cqm.getQuest(depId);
                if (dep == null || !visibleQuests.contains(dep)) continue;
                if (dep.isHideDependentLines()) continue;

                boolean touchesFocus = (selectedQuest != null && (q.equals(selectedQuest) || dep.equals(selectedQuest)))
                                   || (hoveredQuest != null && (q.equals(hoveredQuest) || dep.equals(hoveredQuest)));
                if (touchesFocus) continue;
                int[] depPos = gridToScreen(dep.getX(), dep.getY(), graphLeft, graphTop);

                // A line is only skipped when both ends lie beyond the same edge of the extended
                // view. A line that crosses the view with both ends outside on different sides is
                // still drawn.
                if ((qPos[0] < visibleLeft && depPos[0] < visibleLeft) || 
                    (qPos[0] > visibleRight && depPos[0] > visibleRight) ||
                    (qPos[1] < visibleTop && depPos[1] < visibleTop) || 
                    (qPos[1] > visibleBottom && depPos[1] > visibleBottom)) {
                    continue;
                }
                boolean depCompleted = cqm.isQuestCompleted(dep.getId());
                boolean qCompleted = cqm.isQuestCompleted(q.getId());
                int baseColor;
                // Both quests done uses the completed color. A done dependency with this quest
                // open uses the uncompleted color. Any case with an open dependency uses the
                // unavailable color.
                if (qCompleted && depCompleted) {
                    baseColor = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_COMPLETED_COLOR.get(q);
                } else if (!qCompleted && depCompleted) {
                    baseColor = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_UNCOMPLETED_COLOR.get(q);
                } else {
                    baseColor = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_UNAVAILABLE_COLOR.get(q);
                }

                double thickness = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_THICKNESS.get(q);
                // A zero or negative theme thickness falls back to 0.17 of the button size. At
                // zoom 16 that is 0.17 * 24 = 4.08 px.
                if (thickness <= 0) thickness = 0.17; 
                float thicknessPx = (float) (thickness * getQuestButtonSize());
                double unselSpeed = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_UNSELECTED_SPEED.get(q);
                float offset = enableAnimations ? AnimationHelper.DependencyLineAnimation.getLineOffset(false, unselSpeed) : 0f;
                
                int color = adjustAlpha(baseColor, 90);
                boolean dashed = "dashed".equalsIgnoreCase(q.getLineStyle()) || "dashed".equalsIgnoreCase(dep.getLineStyle());

                drawLine(graphics, qPos[0], qPos[1], depPos[0], depPos[1], color, dashed, thicknessPx, offset, lineTexture);
                if (++segCount >= MAX_SEGMENTS_PER_PASS) break;
            }
            if (segCount >= MAX_SEGMENTS_PER_PASS) break;
        }
        
        if (lineTexture != null) {
            RenderSystem.setShader(GameRenderer::m_172814_);
            RenderSystem.setShaderTexture(0, lineTexture);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }

        // Second pass: only lines that touch the selected or hovered quest, at alpha 200 and with
        // the selected animation speed.
        segCount = 0;
        for (Quest q : visibleQuests) {
            if (q.isHideDependencyLines()) continue;
            int[] qPos = gridToScreen(q.getX(), q.getY(), graphLeft, graphTop);
            for (String depId : q.getDependencies()) {
                Quest dep = cqm.getQuest(depId);
                if (dep == null || !visibleQuests.contains(dep)) continue;
                if (dep.isHideDependentLines()) continue;
                
                boolean highlight = (selectedQuest != null && (q.equals(selectedQuest) || dep.equals(selectedQuest)))
                                  || (hoveredQuest != null && (q.equals(hoveredQuest) || dep.equals(hoveredQuest)));
                if (!highlight) continue;
                int[] depPos = gridToScreen(dep.getX(), dep.getY(), graphLeft, graphTop);
                // A quest that depends on itself uses the uncompleted color. When the focused
                // quest is the dependent one, the line to what it needs uses the requires color.
                // When the focus is on the dependency, the line uses the required-for color.
                int colorProp = q.equals(dep) ? org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_UNCOMPLETED_COLOR.get(q)
                        : (q.equals(selectedQuest) || q.equals(hoveredQuest))
                            ? org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_REQUIRES_COLOR.get(q)
                            : org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_REQUIRED_FOR_COLOR.get(q);

                double thickness = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_THICKNESS.get(q);
                if (thickness <= 0) thickness = 0.17;
                float thicknessPx = (float) (thickness * getQuestButtonSize());
                double selSpeed = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_SELECTED_SPEED.get(q);
                float offset = enableAnimations ? AnimationHelper.DependencyLineAnimation.getLineOffset(true, selSpeed) : 0f;
                
                int color = adjustAlpha(colorProp, 200);
                boolean dashed = "dashed".equalsIgnoreCase(q.getLineStyle()) || "dashed".equalsIgnoreCase(dep.getLineStyle());

                drawLine(graphics, qPos[0], qPos[1], depPos[0], depPos[1], color, dashed, thicknessPx, offset, lineTexture);
                if (++segCount >= MAX_SEGMENTS_PER_PASS) break;
            }
            if (segCount >= MAX_SEGMENTS_PER_PASS) break;
        }

        // The view is turned back into grid units so most off-screen quests are dropped before any
        // pixel math. For example step 40 and margin 96 give a grid margin of 96 / 40 + 2 = 4.4.
        // With questMinX -40, scrollX 0 and a graph 600 wide, X from -44.4 to -40 + 15 + 4.4 =
        // -20.6 passes.
        double buttonSize = bs;
        double bp = getQuestButtonSpacing();
        double gridUnitsPerScreenPixel = 1.0 / (buttonSize + bp);
        double gridMarginX = (margin * gridUnitsPerScreenPixel) + 2;
        double gridMarginY = (margin * gridUnitsPerScreenPixel) + 2;
        double gridVisibleLeft = questMinX + (scrollX * gridUnitsPerScreenPixel) - gridMarginX;
        double gridVisibleRight = questMinX + ((scrollX + (graphRight - graphLeft)) * gridUnitsPerScreenPixel) + gridMarginX;
        double gridVisibleTop = questMinY + (scrollY * gridUnitsPerScreenPixel) - gridMarginY;
        double gridVisibleBottom = questMinY + ((scrollY + (graphBottom - graphTop)) * gridUnitsPerScreenPixel) + gridMarginY;
        
        int questsRendered = 0, questsCulled = 0;
        for (Quest q : visibleQuests) {
            int qx = q.getX();
            int qy = q.getY();
            
            // The grid test adds 5 more units of slack. The exact pixel test below then applies
            // the same margin as the line culling.
            if (qx < gridVisibleLeft - 5 || qx > gridVisibleRight + 5 || 
                qy < gridVisibleTop - 5 || qy > gridVisibleBottom + 5) {
                questsCulled++;
                continue;
            }
            
            int[] pos = gridToScreen(qx, qy, graphLeft, graphTop);
            
            if (pos[0] < visibleLeft || pos[0] > visibleRight || 
                pos[1] < visibleTop || pos[1] > visibleBottom) {
                questsCulled++;
                continue;
            }
            
            drawNode(graphics, q, pos, (int) bs, mouseX, mouseY);
            questsRendered++;
        }
        
        if (questsCulled > 0) {
            System.out.println("[Performance] Rendered: " + questsRendered + ", Culled: " + questsCulled + " (" + (questsCulled * 100 / (questsRendered + questsCulled)) + "% saved)");
        }

        // The complete button reflects the selection: "Completed" and disabled for a done quest,
        // "Complete Quest" enabled only when it can be completed, and "Complete All" enabled when
        // any quest is completable.
        if (completeActionButton != null) {
            ClientQuestManager cqmBtn = ClientQuestManager.getInstance();
            if (selectedQuest != null) {
                boolean isCompleted = cqmBtn.isQuestCompleted(selectedQuest.getId());
                boolean canComplete = cqmBtn.canCompleteQuest(selectedQuest.getId());

                if (isCompleted) {
                    completeActionButton.m_93666_(Component.m_237113_("Completed"));
                    completeActionButton.f_93623_ = false;
                } else if (canComplete) {
                    completeActionButton.m_93666_(Component.m_237113_("Complete Quest"));
                    completeActionButton.f_93623_ = true;
                } else {
                    completeActionButton.m_93666_(Component.m_237113_("Complete Quest"));
                    completeActionButton.f_93623_ = false;
                }
            } else {
                completeActionButton.m_93666_(Component.m_237113_("Complete All"));
                completeActionButton.f_93623_ = !cqmBtn.getCompletableQuests().isEmpty();
            }
        }

        // Ensure bottom buttons are laid out before rendering any tooltips
        layoutBottomButtons();

        // The details panel is drawn before super, so the widgets, including the bottom row, stay
        // visible above it.
        if (this.selectedQuest != null) {
            renderDetailsPanel(graphics);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        drawShadowedStringCentered(graphics, this.f_96539_.getString(), f_96543_ / 2, 10, 0xFFFFFF);

        // The analytics tooltip is drawn after the widgets so it covers them. Its text is split on
        // newlines into separate lines.
        if ("analytics".equals(heatmapMode) && hoveredQuest != null && currentHeatmapData != null) {
            String tooltip = HeatmapRenderer.formatTooltip(hoveredQuest.getId(), currentHeatmapData);
            if (tooltip != null && !tooltip.isEmpty()) {
                List<Component> tooltipLines = new ArrayList<>();
                for (String line : tooltip.split("\n")) {
                    tooltipLines.add(Component.m_237113_(line));
                }
                graphics.m_280677_(this.f_96547_, tooltipLines, java.util.Optional.empty(), mouseX, mouseY);
            }
        }
        String zoomInfo = "Zoom: " + zoom + "/" + MAX_ZOOM + " (Scroll/+/-, F=Fit)";
        drawShadowedString(graphics, zoomInfo, 10, f_96544_ - 15, 0xAAAAAA);
        
        String questInfo = visibleQuests.size() + " quests";
        drawShadowedString(graphics, questInfo, 10, f_96544_ - 25, 0xAAAAAA);

        // The daily label uses a different color when the progress's last completed daily id
        // equals the current daily id. Any error leaves the label out for this frame.
        try {
            org.braretec.questory.client.ClientQuestManager cqmDaily = org.braretec.questory.client.ClientQuestManager.getInstance();
            String did = cqmDaily.getDailyId();
            if (did != null && !did.isBlank()) {
                String title = cqmDaily.getDailyTitle();
                String label = "Daily: " + (title != null && !title.isBlank() ? (title + " (" + did + ")") : did);
                org.braretec.questory.quest.QuestProgress prog = cqmDaily.getProgress();
                boolean completedToday = prog != null && did.equals(prog.getLastCompletedDailyId());
                int color = completedToday ? 0x55FF55 : 0xFFD966;
                int bx = 10, by = f_96544_ - 45;
                drawShadowedString(graphics, label, bx, by, color);
            }
        } catch (Exception ignored) {}

        // A width or height of 0 or less falls back to 180 by 120. A negative position is replaced
        // by the top-right corner, and that position is saved to ClientConfig so it stays put.
        if (this.showMiniMap) {
            int mmW = org.braretec.questory.client.ClientConfig.getMiniMapW();
            int mmH = org.braretec.questory.client.ClientConfig.getMiniMapH();
            if (mmW <= 0) mmW = 180;
            if (mmH <= 0) mmH = 120;
            int mmX = org.braretec.questory.client.ClientConfig.getMiniMapX();
            int mmY = org.braretec.questory.client.ClientConfig.getMiniMapY();
            if (mmX < 0 || mmY < 0) {
                mmX = Math.max(8, f_96543_ - mmW - 8);
                mmY = 8;
                org.braretec.questory.client.ClientConfig.setMiniMapRect(mmX, mmY, mmW, mmH);
            }
            this.lastMiniMapRect = new int[]{mmX, mmY, mmW, mmH};
            this.lastMiniMapHeaderRect = new int[]{mmX, mmY, mmW, 14};
            this.lastMiniMapResizeRect = new int[]{mmX + mmW - 12, mmY + mmH - 12, 12, 12};
            renderMiniMap(graphics, mmX, mmY, mmW, mmH, graphLeft, graphTop, graphRight, graphBottom);
        } else {
            this.lastMiniMapRect = null;
            this.lastMiniMapHeaderRect = null;
            this.lastMiniMapResizeRect = null;
        }

        // The legend is at least 140 by 50. A negative saved position places it in the
        // bottom-right corner, and that position is saved.
        if (!"off".equals(this.heatmapMode)) {
            int hx = org.braretec.questory.client.ClientConfig.getHeatX();
            int hy = org.braretec.questory.client.ClientConfig.getHeatY();
            int hw = Math.max(140, org.braretec.questory.client.ClientConfig.getHeatW());
            int hh = Math.max(50, org.braretec.questory.client.ClientConfig.getHeatH());
            if (hx < 0 || hy < 0) {
                hx = f_96543_ - hw - 8;
                hy = f_96544_ - hh - 8;
                org.braretec.questory.client.ClientConfig.setHeatRect(hx, hy, hw, hh);
            }
            this.lastHeatRect = new int[]{hx, hy, hw, hh};
            this.lastHeatHeaderRect = new int[]{hx, hy, hw, 14};
            this.lastHeatResizeRect = new int[]{hx + hw - 12, hy + hh - 12, 12, 12};
            renderHeatmapLegend(graphics, hx, hy, hw, hh);
        } else {
            this.lastHeatRect = null;
            this.lastHeatHeaderRect = null;
            this.lastHeatResizeRect = null;
        }
        

        // Drawn last so the empty-chapter message sits over everything else.
        if (visibleQuests.isEmpty()) {
            drawShadowedStringCentered(graphics, "No quests in this chapter", f_96543_ / 2, f_96544_ / 2 - 20, 0xFFFFFF);
            drawShadowedStringCentered(graphics, "Select a different chapter above", f_96543_ / 2, f_96544_ / 2, 0xAAAAAA);
        }
    }
    
    /**
     * Returns the first visible quest whose shape contains the mouse, using the same size and
     * centering as drawNode. When nodes overlap, the one earlier in visibleQuests wins.
     */
    private Quest getHoveredQuest(int mouseX, int mouseY, int graphLeft, int graphTop) {
        double bs = getQuestButtonSize();
        for (Quest q : visibleQuests) {
            int[] p = gridToScreen(q.getX(), q.getY(), graphLeft, graphTop);
            int size = computeQuestIconSize(q, (int) Math.round(bs));
            int x = p[0] - size / 2;
            int y = p[1] - size / 2;
            
            // Check if it's a custom shape
            String shapeId = q.getShape();
            org.braretec.questory.shape.ShapeDef def = org.braretec.questory.shape.ShapeRegistry.get(shapeId);
            // A shape id counts as custom when ShapeRegistry knows it and QuestShape.get answers
            // with a shape of a different id, which shows QuestShape fell back instead of knowing
            // the id.
            boolean isCustom = def != null && !QuestShape.get(shapeId).getId().equalsIgnoreCase(shapeId);
            
            boolean contains;
            if (isCustom) {
                // Use custom shape hit detection
                contains = org.braretec.questory.client.rendering.CustomShapeRenderer
                        .contains(def, x, y, size, mouseX, mouseY);
            } else {
                // Use built-in shape hit detection
                QuestShape sh = QuestShape.get(shapeId);
                contains = sh.contains(x, y, size, mouseX, mouseY);
            }
            
            if (contains) return q;
        }
        return null;
    }

    /**
     * Bounds the new alpha to 0..255 and replaces the top byte, so adjustAlpha(0xFF123456, 90)
     * gives 0x5A123456.
     */
    private static int adjustAlpha(int argb, int newAlpha) {
        if (newAlpha < 0) newAlpha = 0; 
        if (newAlpha > 255) newAlpha = 255;
        return (newAlpha << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Checks tags in priority order hard, medium, easy, tutorial. A quest suggested as both hard
     * and easy gets the hard color. No match returns 0xFF808080, which drawNode treats as no glow.
     */
    private int computeDifficultyHeatColor(Quest q) {
        java.util.Set<String> tags = org.braretec.questory.quest.TagAutoDetector.suggestTags(q);
        if (tags.contains("hard")) return 0xFFCC4444; 
        if (tags.contains("medium")) return 0xFFE6A93B; 
        if (tags.contains("easy")) return 0xFF66CC66; 
        if (tags.contains("tutorial")) return 0xFF66A3CC; 
        return 0xFF808080; 
    }

    /**
     * Completed quests and quests without requirements get fixed colors. Otherwise the share of
     * met requirements goes through colorFromFraction, so 2 of 4 met gives 0.5 and 0xFFCCE633.
     */
    private int computeProgressHeatColor(Quest q) {
        org.braretec.questory.quest.QuestProgress progress = org.braretec.questory.client.ClientQuestManager.getInstance().getProgress();
        if (progress == null) return 0xFF808080;
        if (progress.isQuestCompleted(q.getId())) return 0xFF33CC33; 

        java.util.List<org.braretec.questory.quest.Requirement> reqs = q.getRequirements();
        if (reqs == null || reqs.isEmpty()) return 0xFF808080; 

        int total = reqs.size();
        int met = 0;
        for (org.braretec.questory.quest.Requirement req : reqs) {
            if (req.isMet(progress, q.getId())) met++;
        }
        double frac = Math.max(0.0, Math.min(1.0, total == 0 ? 0.0 : (double) met / total));
        return colorFromFraction(frac);
    }

    /**
     * Merges the quest's own tags with the suggested ones and picks the first match in a fixed
     * order, so combat beats exploration and so on. The legend lists only five of these tags.
     */
    private int computeTagHeatColor(Quest q) {
        java.util.Set<String> tags = new java.util.HashSet<>(q.getTags());
        tags.addAll(org.braretec.questory.quest.TagAutoDetector.suggestTags(q));
        if (tags.contains("combat")) return 0xFFCC4444;       
        if (tags.contains("exploration")) return 0xFF66A3CC;  
        if (tags.contains("crafting")) return 0xFFE6A93B;     
        if (tags.contains("mining")) return 0xFF9E7B4F;       
        if (tags.contains("building")) return 0xFFBBBBBB;     
        if (tags.contains("trading")) return 0xFF4CAF50;      
        if (tags.contains("magic")) return 0xFF9C27B0;        
        if (tags.contains("technology")) return 0xFF00BCD4;   
        return 0xFF808080; 
    }

    /**
     * Two straight-line segments: green rises from 0x44 to 0xE6 while red stays 0xCC up to 0.5,
     * then red falls from 0xCC to 0x33. For example 0.25 gives green 149 and 0.75 gives red 128
     * (127.5 rounded). Blue stays 0x33.
     */
    private int colorFromFraction(double f) {
        int r; int g; 
        if (f < 0.5) {
            double t = f / 0.5; 
            r = 0xCC;
            g = (int) Math.round(0x44 + t * (0xE6 - 0x44));
        } else {
            double t = (f - 0.5) / 0.5; 
            r = (int) Math.round(0xCC - t * (0xCC - 0x33));
            g = 0xE6;
        }
        int b = 0x33;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Standard source-over blend on 0..255 integers. With src alpha 0x99 (153) over an opaque dst,
     * each channel is (src * 153 + dst * 102) / 255, and alpha becomes 153 + 102 = 255. A fully
     * transparent src returns dst unchanged.
     */
    private int blendARGB(int dst, int src) {
        int aS = (src >>> 24) & 0xFF;
        if (aS <= 0) return dst; 
        int rS = (src >>> 16) & 0xFF;
        int gS = (src >>> 8) & 0xFF;
        int bS = src & 0xFF;
        int aD = (dst >>> 24) & 0xFF;
        int rD = (dst >>> 16) & 0xFF;
        int gD = (dst >>> 8) & 0xFF;
        int bD = dst & 0xFF;
        int aO = aS + (aD * (255 - aS) / 255);
        int rO = (rS * aS + rD * (255 - aS)) / 255;
        int gO = (gS * aS + gD * (255 - aS)) / 255;
        int bO = (bS * aS + bD * (255 - aS)) / 255;
        return (aO << 24) | (rO << 16) | (gO << 8) | bO;
    }

    /**
     * Draws the whole grid shrunk to fit: each quest's position inside the padded bounds is mapped
     * into the inner area 4 px inside the border and below the 14 px header. Lines and dots come
     * first, then a rectangle for the part the main graph shows, then the settings menu when it is
     * open.
     */
    private void renderMiniMap(GuiGraphics g, int x, int y, int w, int h, int graphLeft, int graphTop, int graphRight, int graphBottom) {
        
        int pct = org.braretec.questory.client.ClientConfig.getMiniMapOpacityPct();
        
        // Opacity percent scales a maximum alpha of 192: 50% gives 96, and 0% gives a fully
        // transparent panel with the border still drawn.
        int baseA = (int) Math.round(192.0 * (pct / 100.0));
        int panel = (baseA & 0xFF) << 24 | 0x101010;
        g.m_280509_(x, y, x + w, y + h, panel);
        g.m_280509_(x, y, x + w, y + 1, 0xFF404040);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF404040);
        g.m_280509_(x, y, x + 1, y + h, 0xFF404040);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF404040);
        
        // At least 1 to avoid dividing by zero. The padding in updateMinMax already keeps the
        // spans at 80 and 60 or more.
        double gw = Math.max(1.0, questMaxX - questMinX);
        double gh = Math.max(1.0, questMaxY - questMinY);

        int headerH = 14;
        g.m_280509_(x, y, x + w, y + headerH, 0x80181818);
        g.m_280488_(this.f_96547_, "Mini-map", x + 4, y + 3, 0xFFFFFF);
        this.lastMiniMapGearRect = new int[]{x + w - 26, y + 2, 24, 10};
        g.m_280509_(lastMiniMapGearRect[0], lastMiniMapGearRect[1], lastMiniMapGearRect[0] + lastMiniMapGearRect[2], lastMiniMapGearRect[1] + lastMiniMapGearRect[3], 0x80333333);
        g.m_280488_(this.f_96547_, "⚙", lastMiniMapGearRect[0] + 7, lastMiniMapGearRect[1] + 1, 0xFFFFFF);

        org.braretec.questory.client.ClientQuestManager cqm = org.braretec.questory.client.ClientQuestManager.getInstance();
        net.minecraft.resources.ResourceLocation lineTex = null;
        for (Quest q : visibleQuests) {
            if (q.isHideDependencyLines()) continue;
            // A quest at questMinX maps to x + 4 and one at questMaxX to x + w - 4. With w = 180
            // that is x + 4 to x + 176.
            double nx1 = (q.getX() - questMinX) / gw;
            double ny1 = (q.getY() - questMinY) / gh;
            int px1 = x + 4 + (int) Math.round(nx1 * (w - 8));
            int py1 = y + headerH + 4 + (int) Math.round(ny1 * (h - headerH - 8));
            for (String depId : q.getDependencies()) {
                Quest dep = cqm.getQuest(depId);
                if (dep == null || !visibleQuests.contains(dep)) continue;
                if (dep.isHideDependentLines()) continue;
                double nx2 = (dep.getX() - questMinX) / gw;
                double ny2 = (dep.getY() - questMinY) / gh;
                int px2 = x + 4 + (int) Math.round(nx2 * (w - 8));
                int py2 = y + headerH + 4 + (int) Math.round(ny2 * (h - headerH - 8));
                boolean depCompleted = cqm.isQuestCompleted(dep.getId());
                boolean qCompleted = cqm.isQuestCompleted(q.getId());
                int baseColor;
                if (qCompleted && depCompleted) {
                    baseColor = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_COMPLETED_COLOR.get(q);
                } else if (!qCompleted && depCompleted) {
                    baseColor = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_UNCOMPLETED_COLOR.get(q);
                } else {
                    baseColor = org.braretec.questory.theme.property.ThemeProperties.DEPENDENCY_LINE_UNAVAILABLE_COLOR.get(q);
                }

                int color = adjustAlpha(baseColor, 150);
                boolean dashed = "dashed".equalsIgnoreCase(q.getLineStyle()) || "dashed".equalsIgnoreCase(dep.getLineStyle());
                // With a null texture drawLine takes its untextured path. The 1.25 thickness gives
                // a half-width of max(1, 0.625) = 1, so mini-map lines are 2 px thick.
                drawLine(g, px1, py1, px2, py2, color, dashed, 1.25f, 0f, lineTex);
            }
        }
        for (Quest q : visibleQuests) {
            double nx = (q.getX() - questMinX) / gw;
            double ny = (q.getY() - questMinY) / gh;
            int px = x + 4 + (int) Math.round(nx * (w - 8));
            int py = y + headerH + 4 + (int) Math.round(ny * (h - headerH - 8));
            int col = 0xFFAAAAAA;
            if (org.braretec.questory.client.ClientQuestManager.getInstance().isQuestCompleted(q.getId())) col = 0xFF66CC66;
            g.m_280509_(px - 1, py - 1, px + 1, py + 1, col);
        }
        // The view rectangle divides scroll and graph size by the content size in pixels, giving
        // fractions of the inner area. For example content 3200 wide and a graph 600 wide inside a
        // 172 px area is 32 px wide.
        double bs = getQuestButtonSize();
        double bp = getQuestButtonSpacing();
        double vw = graphRight - graphLeft;
        double vh = graphBottom - graphTop;
        double vx0 = scrollX;
        double vy0 = scrollY;
        double totalW = Math.max(1.0, (questMaxX - questMinX) * (bs + bp));
        double totalH = Math.max(1.0, (questMaxY - questMinY) * (bs + bp));
        
        int innerX = x + 4;
        int innerY = y + headerH + 4;
        int innerW = Math.max(1, w - 8);
        int innerH = Math.max(1, h - headerH - 8);
        int rx0 = innerX + (int) Math.round((vx0 / totalW) * innerW);
        int ry0 = innerY + (int) Math.round((vy0 / totalH) * innerH);
        int rpw = (int) Math.round(Math.min(1.0, (vw / totalW)) * innerW);
        int rph = (int) Math.round(Math.min(1.0, (vh / totalH)) * innerH);
        // The rectangle is at least 4 px and at most the inner area. The shifts below move it back
        // inside without changing its size when the scroll puts it past an edge.
        rpw = Math.max(4, Math.min(innerW, rpw));
        rph = Math.max(4, Math.min(innerH, rph));
        int rx1 = rx0 + rpw;
        int ry1 = ry0 + rph;
        if (rx0 < innerX) { rx0 = innerX; rx1 = innerX + rpw; }
        if (ry0 < innerY) { ry0 = innerY; ry1 = innerY + rph; }
        if (rx1 > innerX + innerW) { rx1 = innerX + innerW; rx0 = rx1 - rpw; }
        if (ry1 > innerY + innerH) { ry1 = innerY + innerH; ry0 = ry1 - rph; }
        int rc = 0x80FFFFFF;
        g.m_280509_(rx0, ry0, rx1, ry0 + 1, rc);
        g.m_280509_(rx0, ry1, rx1, ry1 + 1, rc);
        g.m_280509_(rx0, ry0, rx0 + 1, ry1, rc);
        g.m_280509_(rx1, ry0, rx1 + 1, ry1, rc);
        
        // Option rects are cleared every draw and only recreated while the menu is open, so clicks
        // cannot reach a menu that is closed.
        this.miniMapSizeOptionRects = null;
        this.miniMapOpacityOptionRects = null;
        if (this.miniMapSettingsOpen) {
            int menuW = 160;
            int menuH = 74;
            int mx = x + w - menuW - 4;
            int my = y + headerH + 4;
            g.m_280509_(mx, my, mx + menuW, my + menuH, 0xE0141414);
            
            g.m_280509_(mx, my, mx + menuW, my + 1, 0xFF404040);
            g.m_280509_(mx, my + menuH - 1, mx + menuW, my + menuH, 0xFF404040);
            g.m_280509_(mx, my, mx + 1, my + menuH, 0xFF404040);
            g.m_280509_(mx + menuW - 1, my, mx + menuW, my + menuH, 0xFF404040);
            
            g.m_280488_(this.f_96547_, "Size", mx + 6, my + 4, 0xFFFFFF);
            int y1 = my + 18;
            this.miniMapSizeOptionRects = new int[][]{
                    new int[]{mx + 6,  y1, 46, 12},
                    new int[]{mx + 58, y1, 60, 12},
                    new int[]{mx + 124,y1, 30, 12}
            };
            drawMenuButton(g, this.miniMapSizeOptionRects[0], "Small");
            drawMenuButton(g, this.miniMapSizeOptionRects[1], "Medium");
            drawMenuButton(g, this.miniMapSizeOptionRects[2], "Large");
            g.m_280488_(this.f_96547_, "Opacity", mx + 6, my + 36, 0xFFFFFF);
            int y2 = my + 50;
            this.miniMapOpacityOptionRects = new int[][]{
                    new int[]{mx + 6,  y2, 26, 12},
                    new int[]{mx + 38, y2, 26, 12},
                    new int[]{mx + 70, y2, 26, 12},
                    new int[]{mx + 102,y2, 26, 12}
            };
            drawMenuButton(g, this.miniMapOpacityOptionRects[0], "0%");
            drawMenuButton(g, this.miniMapOpacityOptionRects[1], "25%");
            drawMenuButton(g, this.miniMapOpacityOptionRects[2], "50%");
            drawMenuButton(g, this.miniMapOpacityOptionRects[3], "75%");
        }
    }
    /**
     * Centers the label but keeps at least 2 px from the left edge when the text is wider than the
     * button.
     */
    private void drawMenuButton(GuiGraphics g, int[] r, String label) {
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], 0x80333333);
        
        int tx = r[0] + Math.max(2, (r[2] - f_96547_.m_92895_(label)) / 2);
        int ty = r[1] + 2;
        g.m_280488_(this.f_96547_, label, tx, ty, 0xFFFFFF);
    }
    /**
     * Legend panel whose body depends on heatmapMode: color rows for difficulty and tags, and a
     * gradient bar for progress and analytics. It uses the same opacity scaling as the mini-map,
     * and the small square in the bottom-right corner matches lastHeatResizeRect.
     */
    private void renderHeatmapLegend(GuiGraphics g, int x, int y, int w, int h) {
        int pct = org.braretec.questory.client.ClientConfig.getHeatOpacityPct();
        int baseA = (int) Math.round(192.0 * (pct / 100.0));
        int panel = (baseA & 0xFF) << 24 | 0x121212;
        g.m_280509_(x, y, x + w, y + h, panel);
        
        g.m_280509_(x, y, x + w, y + 1, 0xFF404040);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF404040);
        g.m_280509_(x, y, x + 1, y + h, 0xFF404040);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF404040);
        
        g.m_280509_(x, y, x + w, y + 14, 0x80202020);
        g.m_280488_(this.f_96547_, "Heatmap: " + heatmapMode, x + 6, y + 3, 0xFFFFFF);
        
        int cy = y + 18;
        if ("difficulty".equals(heatmapMode)) {
            
            // Two columns from width 260 up. For example w = 260 gives column width (260 - 12 -
            // 16) / 2 = 116 and two rows per column, so Hard and Medium sit left and Easy and
            // Tutorial sit right.
            int cols = w >= 260 ? 2 : 1;
            int colGap = 16;
            int colW = Math.max(60, (w - 12 - (cols - 1) * colGap) / cols);
            String[] labels = {"Hard", "Medium", "Easy", "Tutorial"};
            int[] colors = {0xFFCC4444, 0xFFE6A93B, 0xFF66CC66, 0xFF66A3CC};
            int itemsPerCol = (int) Math.ceil(labels.length / (double) cols);
            for (int i = 0; i < labels.length; i++) {
                int col = i / itemsPerCol;
                int row = i % itemsPerCol;
                int lx = x + 6 + col * (colW + colGap);
                int ly = cy + row * 14;
                drawLegendRow(g, lx, ly, colors[i], labels[i]);
            }
        } else if ("progress".equals(heatmapMode)) {
            
            int bx = x + 6;
            int by = cy + 8;
            int bw = Math.max(20, w - 12);
            int bh = 8;
            // Each pixel column gets colorFromFraction(i / (bw - 1)), the same mapping drawNode
            // uses, so the bar runs from the 0% color to the 100% color. bw is at least 20, so the
            // divisor is never 0.
            for (int i = 0; i < bw; i++) {
                double f = (double) i / (bw - 1);
                int color = colorFromFraction(f);
                g.m_280509_(bx + i, by, bx + i + 1, by + bh, color);
            }
            g.m_280488_(this.f_96547_, "0%", bx, cy, 0xFFFFFF);
            g.m_280488_(this.f_96547_, "100%", Math.max(bx, x + w - 6 - this.f_96547_.m_92895_("100%")), cy, 0xFFFFFF);
        } else if ("tags".equals(heatmapMode)) {
            
            // Two columns from width 300 up, with ceil(5 / 2) = 3 rows in the first column and 2
            // in the second.
            String[] labels = {"Combat", "Exploration", "Crafting", "Mining", "Magic"};
            int[] colors = {0xFFCC4444, 0xFF66A3CC, 0xFFE6A93B, 0xFF9E7B4F, 0xFF9C27B0};
            int cols = w >= 300 ? 2 : 1;
            int colGap = 16;
            int colW = Math.max(80, (w - 12 - (cols - 1) * colGap) / cols);
            int itemsPerCol = (int) Math.ceil(labels.length / (double) cols);
            for (int i = 0; i < labels.length; i++) {
                int col = i / itemsPerCol;
                int row = i % itemsPerCol;
                int lx = x + 6 + col * (colW + colGap);
                int ly = cy + row * 14;
                drawLegendRow(g, lx, ly, colors[i], labels[i]);
            }
        } else if ("analytics".equals(heatmapMode)) {
            
            int bx = x + 6;
            int by = cy + 8;
            int bw = Math.max(20, w - 12);
            int bh = 8;
            for (int i = 0; i < bw; i++) {
                double intensity = (double) i / (bw - 1);
                int color = org.braretec.questory.client.rendering.heatmap.HeatmapRenderer
                    .getColorFromIntensity(intensity);
                g.m_280509_(bx + i, by, bx + i + 1, by + bh, color);
            }
            g.m_280488_(this.f_96547_, "Cold", bx, cy, 0xFFFFFF);
            g.m_280488_(this.f_96547_, "Hot", 
                Math.max(bx, x + w - 6 - this.f_96547_.m_92895_("Hot")), cy, 0xFFFFFF);
            
            // A quest count of 0 reads as still loading, so an empty result after a failed fetch
            // also shows the loading text.
            String status = currentHeatmapData != null && currentHeatmapData.getQuestCount() > 0
                ? currentHeatmapData.getQuestCount() + " quests tracked"
                : "Loading analytics...";
            g.m_280488_(this.f_96547_, status, x + 6, cy + 24, 0xAAAAAA);
        }
        g.m_280509_(x + w - 12, y + h - 12, x + w, y + h, 0x60FFFFFF);
    }
    private void drawLegendRow(GuiGraphics g, int x, int y, int color, String label) {
        g.m_280509_(x, y, x + 10, y + 10, color);
        g.m_280488_(this.f_96547_, label, x + 14, y + 1, 0xFFFFFF);
    }

    /**
     * Draws the text a second time, offset by one pixel down and right in a translucent dark
     * color, under the main text.
     */
    private void drawShadowedString(GuiGraphics g, String text, int x, int y, int color) {
        g.m_280488_(f_96547_, text, x + 1, y + 1, 0xAA000000);
        g.m_280488_(f_96547_, text, x, y, color);
    }
    private void drawShadowedStringCentered(GuiGraphics g, String text, int cx, int y, int color) {
        int w = f_96547_.m_92895_(text);
        drawShadowedString(g, text, cx - w / 2, y, color);
    }
    /**
     * The button size is scaled by the quest's size and icon scale, then bounded with a range that
     * grows with the square root of zoom. At zoom 16 the range is 36..128, so a quest of size 1
     * gives 36 and one of size 2 gives 48. At zoom 1 the range is 24..104.
     */
    private int computeQuestIconSize(Quest q, int buttonSize) {
        double base = buttonSize * q.getSize() * q.getIconScale();
        double minSize = 20 + Math.sqrt(Math.max(1, zoom)) * 4;
        double maxSize = 96 + Math.sqrt(Math.max(1, zoom)) * 8;
        return (int) Math.round(Mth.m_14008_(base, minSize, maxSize));
    }

    /**
     * Draws one node in layers: optional heat glow, background tinted by heat, optional shading,
     * hover overlay, outline, icon, the done, lock and hidden badges, then the wrapped title.
     * Custom shapes and built-in shapes get the same layers through their own draw calls.
     */
    private void drawNode(GuiGraphics g, Quest q, int[] screenPos, int buttonSize, int mouseX, int mouseY) {
        int size = computeQuestIconSize(q, buttonSize);
        int spacing = Math.max(2, size / 6);
        int x = screenPos[0] - size / 2; 
        int y = screenPos[1] - size / 2;
        org.braretec.questory.client.ClientQuestManager cqm = org.braretec.questory.client.ClientQuestManager.getInstance();
        boolean completed = cqm.isQuestCompleted(q.getId());
        boolean canComplete = cqm.canCompleteQuest(q.getId());
        boolean selected = q.equals(selectedQuest);

        // Check if shape is a custom shape or built-in
        String shapeId = q.getShape();
        org.braretec.questory.shape.ShapeDef customDef = org.braretec.questory.shape.ShapeRegistry.get(shapeId);
        boolean isCustomShape = customDef != null && !QuestShape.get(shapeId).getId().equalsIgnoreCase(shapeId);
        
        // Handle built-in shapes
        QuestShape shape = QuestShape.get(shapeId);
        
        // Use appropriate contains() method based on shape type
        boolean hovered = isCustomShape 
            ? org.braretec.questory.client.rendering.CustomShapeRenderer.contains(customDef, x, y, size, mouseX, mouseY)
            : shape.contains(x, y, size, mouseX, mouseY);

        int bgColor = 0xFF1A1A1A; 
        int outlineColor;
        // Outline priority: selected, then completed, then completable, then locked. A selected
        // quest always shows the selected look, whatever its state.
        if (selected) {
            outlineColor = enableAnimations
                ? AnimationHelper.QuestButtonAnimation.getOutlineColor(true, hovered)
                : org.braretec.questory.theme.property.ThemeProperties.QUEST_SELECTED_COLOR.get(q);
        } else if (completed) {
            outlineColor = org.braretec.questory.theme.property.ThemeProperties.QUEST_COMPLETED_COLOR.get(q);
        } else if (canComplete) {
            outlineColor = org.braretec.questory.theme.property.ThemeProperties.QUEST_STARTED_COLOR.get(q);
        } else {
            outlineColor = org.braretec.questory.theme.property.ThemeProperties.QUEST_LOCKED_COLOR.get(q);
        }
        
        // In every heat mode the node background is blended toward the heat color at alpha 0x99.
        // The glow behind the node is only added for a real heat color.
        int baseBg = 0xFF2A2A2A;
        if (!"off".equals(heatmapMode)) {
            int heat;
            switch (heatmapMode) {
                case "progress" -> heat = computeProgressHeatColor(q);
                case "tags" -> heat = computeTagHeatColor(q);
                case "analytics" -> heat = org.braretec.questory.client.rendering.heatmap.HeatmapRenderer
                    .getColorForQuest(q.getId(), currentHeatmapData);
                default -> heat = computeDifficultyHeatColor(q);
            }
            // The glow is skipped for a heat color with zero alpha and for the 0xFF808080
            // fallback. It is 12 px larger than the node and starts 6 px up and left, for example
            // 48 px for a 36 px node.
            if ((heat & 0xFF000000) != 0 && heat != 0xFF808080) {
                int glowColor = (heat & 0x00FFFFFF) | 0x66000000; 
                int glowSize = size + 12;
                int glowX = x - 6;
                int glowY = y - 6;
                
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                if (isCustomShape) {
                    org.braretec.questory.client.rendering.CustomShapeRenderer.draw(customDef, g, glowX, glowY, glowSize, glowColor);
                } else {
                    shape.drawBackground(g, glowX, glowY, glowSize, glowColor);
                }
            }
            baseBg = blendARGB(baseBg, (heat & 0x00FFFFFF) | 0x99000000); 
        }
        // Shading reads four theme properties, and any error there is swallowed so the node is
        // still drawn without shading.
        if (isCustomShape) {
            org.braretec.questory.client.rendering.CustomShapeRenderer.draw(customDef, g, x, y, size, baseBg);
            try {
                String shadeMode = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_MODE.get();
                String shadeDir = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_DIRECTION.get();
                double shadeStrength = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_STRENGTH.get();
                int shadeTint = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_COLOR.get();
                if (shadeStrength > 0.0 && shadeMode != null && !"none".equalsIgnoreCase(shadeMode)) {
                    org.braretec.questory.client.rendering.CustomShapeRenderer.drawShadeOverlay(
                        customDef, g, x, y, size, shadeMode, shadeDir, shadeStrength, shadeTint);
                }
            } catch (Throwable ignored) {}
        } else {
            shape.drawBackground(g, x, y, size, baseBg);
            try {
                String shadeMode = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_MODE.get();
                String shadeDir = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_DIRECTION.get();
                double shadeStrength = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_STRENGTH.get();
                int shadeTint = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_COLOR.get();
                if (shadeStrength > 0.0 && shadeMode != null && !"none".equalsIgnoreCase(shadeMode)) {
                    shape.drawShadeOverlay(g, x, y, size, shadeMode, shadeDir, shadeStrength, shadeTint);
                }
            } catch (Throwable ignored) {}
        }
        // A white overlay marks hover. Its alpha pulses between 40 and 100 when animations are on
        // and stays at 64 when they are off.
        if (hovered) {
            int hoverAlpha = enableAnimations
                ? AnimationHelper.getPulsingAlpha(40, 100, 0.005)
                : 64;
            if (isCustomShape) {
                org.braretec.questory.client.rendering.CustomShapeRenderer.draw(customDef, g, x, y, size, (hoverAlpha << 24) | 0xFFFFFF);
            } else {
                shape.drawBackground(g, x, y, size, (hoverAlpha << 24) | 0xFFFFFF);
            }
        }
        // About one twentieth of the node, and at least 1: a 36 px node gets 1 and a 48 px node
        // gets 2.
        int outlineThickness = Math.max(1, size / 20);
        if (isCustomShape) {
            org.braretec.questory.client.rendering.CustomShapeRenderer.drawOutline(customDef, g, x, y, size, outlineColor, outlineThickness);
        } else {
            shape.drawOutline(g, x, y, size, outlineColor, outlineThickness);
        }
        // The icon takes 65% of the node and is centered. For custom shapes drawOutsideMask then
        // paints the background over icon pixels that fall outside the shape.
        if (!q.getIcon().isEmpty()) {
            int iconSize = (int)(size * 0.65); 
            int iconX = x + (size - iconSize) / 2;
            int iconY = y + (size - iconSize) / 2;
            QuestIconRenderer.render(g, q.getIcon(), iconX, iconY, iconSize, hovered, selected);
            if (isCustomShape) {
                org.braretec.questory.client.rendering.CustomShapeRenderer.drawOutsideMask(
                    customDef, g, x, y, size, iconX, iconY, iconSize, iconSize, baseBg);
            }
        }
        // Badges are a quarter of the node and at least 10 px: the check mark at top right, the
        // lock at bottom right when the quest cannot be completed, and the hidden mark at top
        // left.
        if (completed) {
            int indicatorSize = Math.max(10, size / 4);
            int ix = x + size - indicatorSize - 2;
            int iy = y + 2;
            org.braretec.questory.client.rendering.ThemeIconRenderer.draw(g, org.braretec.questory.theme.property.ThemeProperties.CHECK_ICON, ix, iy, indicatorSize, indicatorSize);
        }
        if (!canComplete) {
            int s = Math.max(10, size / 4);
            int ix = x + size - s - 2;
            int iy = y + size - s - 2;
            org.braretec.questory.client.rendering.ThemeIconRenderer.draw(g, org.braretec.questory.theme.property.ThemeProperties.LOCK_ICON, ix, iy, s, s);
        }
        if (q.isHidden()) {
            int s = Math.max(10, size / 4);
            org.braretec.questory.client.rendering.ThemeIconRenderer.draw(g, org.braretec.questory.theme.property.ThemeProperties.HIDDEN_ICON, x + 2, y + 2, s, s);
        }
        
        // Titles wrap to the larger of node size + 40 and 100 px, so a 48 px node wraps at 100.
        // Each line is centered under the node with a step of 10 px.
        if (org.braretec.questory.theme.property.ThemeProperties.SHOW_QUEST_TITLES.get() == 1) {
            String title = q.getTitle();
            int maxTitleWidth = Math.max(size + 40, 100);
            net.minecraft.network.chat.Component formattedTitle = TextFormatter.parse(title);
            List<net.minecraft.util.FormattedCharSequence> titleLines = this.f_96547_.m_92923_(formattedTitle, maxTitleWidth);
            
            int titleColor = hovered ? 
                org.braretec.questory.theme.property.ThemeProperties.HOVER_TEXT_COLOR.get(q) :
                org.braretec.questory.theme.property.ThemeProperties.TEXT_COLOR.get(q);
            
            int lineY = y + size + 2; 
            int lineHeight = 10; 
            
            for (net.minecraft.util.FormattedCharSequence line : titleLines) {
                int lineWidth = this.f_96547_.m_92724_(line);
                int titleX = x + (size - lineWidth) / 2; 
                g.m_280648_(this.f_96547_, line, titleX, lineY, titleColor); 
                lineY += lineHeight;
            }
        }
    }

    /**
     * Builds the panel from the top down with a running y (cy): title, icon and pin box, team
     * info, description with images, requirements, rewards. The final cy is stored as the content
     * height for the scroll limit. Hit rectangles for the close box, pin box, checkmarks and
     * description lines are stored as it goes.
     */
    private void renderDetailsPanel(GuiGraphics g) {
        int detailsW = getDetailsPanelWidth();
        int x = f_96543_ - detailsW - 8;
        int y = 30;
        int w = detailsW;
        int h = f_96544_ - 70;
        int borderCol = org.braretec.questory.theme.property.ThemeProperties.WIDGET_BORDER.get();
        var qvbg = org.braretec.questory.theme.property.ThemeProperties.QUEST_VIEW_BACKGROUND;
        // The theme background is used when it has a texture, a color modifier or the builtin
        // path; otherwise the panel is filled with WIDGET_BACKGROUND.
        if (qvbg.getResourceLocation() != null || qvbg.getColorModifier() != null || "builtin".equals(qvbg.getTexturePath())) {
            org.braretec.questory.client.rendering.ThemeIconRenderer.draw(g, qvbg, x, y, w, h);
        } else {
            int bgCol = org.braretec.questory.theme.property.ThemeProperties.WIDGET_BACKGROUND.get();
            g.m_280509_(x, y, x + w, y + h, bgCol);
        }
        g.m_280509_(x - 1, y - 1, x + w + 1, y, borderCol);
        g.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, borderCol);
        g.m_280509_(x - 1, y, x, y + h, borderCol);
        g.m_280509_(x + w, y, x + w + 1, y + h, borderCol);
        
        int closeButtonSize = 16;
        int closeButtonX = x + w - closeButtonSize - 4;
        int closeButtonY = y + 4;
        g.m_280509_(closeButtonX, closeButtonY, closeButtonX + closeButtonSize, closeButtonY + closeButtonSize, 0x80FF0000);
        g.m_280488_(this.f_96547_, "×", closeButtonX + 4, closeButtonY + 4, 0xFFFFFFFF);
        this.lastDetailsCloseButtonRect = new int[]{closeButtonX, closeButtonY, closeButtonSize, closeButtonSize};
        
        // Everything between m_280588_ and m_280618_ is the scrolling content. The border and
        // close box are drawn before it and the scrollbar after, so they do not move with the
        // scroll.
        g.m_280588_(x, y, x + w, y + h);
        
        // Subtracting detailsPanelScroll here moves all content up together, and every rectangle
        // recorded below is in those shifted coordinates.
        int cy = y + 6 - detailsPanelScroll;
        int contentStartY = cy;
        net.minecraft.network.chat.Component formattedTitle = TextFormatter.parse(selectedQuest.getTitle());
        g.m_280430_(f_96547_, formattedTitle, x + 6, cy, 0xFFFFFF);
        
        cy += 14;
        
        QuestIconRenderer.render(g, selectedQuest.getIcon(), x + 6, cy, 24);
        
        // The pin box is at least 80 px wide and otherwise the label width plus 12. Its rectangle
        // is stored for the click handler.
        boolean isPinned = org.braretec.questory.client.ClientConfig.isQuestTracked(selectedQuest.getId());
        String pinLabel = isPinned ? "Pinned to HUD" : "Pin to HUD";
        int pbx = x + 36;
        int pby = cy + 6;
        int pbw = Math.max(80, f_96547_.m_92895_(pinLabel) + 12);
        int pbh = 14;
        int pinBg = isPinned ? 0x80FFD700 : 0x80555555;
        g.m_280509_(pbx, pby, pbx + pbw, pby + pbh, pinBg);
        g.m_280488_(this.f_96547_, pinLabel, pbx + 6, pby + 3, 0xFFFFFF);
        this.lastDetailsHudPinRect = new int[]{pbx, pby, pbw, pbh};

        this.lastDetailsTrackRect = null;
        
        cy += 28; 
        
        TeamQuestSettings teamSettings = selectedQuest.getTeamSettings();
        if (teamSettings != null && teamSettings.isTeamEnabled()) {
            String teamIcon = "👥";
            String progressMode = teamSettings.getProgressMode().name();
            String rewardMode = teamSettings.getRewardMode().name();

            g.m_280488_(this.f_96547_, teamIcon + " §6Team Quest", x + 6, cy, 0xFFAA00);
            cy += 12;

            g.m_280488_(this.f_96547_, "  §7Progress: §e" + progressMode, x + 6, cy, 0xFFFFFF);
            cy += 10;

            g.m_280488_(this.f_96547_, "  §7Rewards: §e" + rewardMode, x + 6, cy, 0xFFFFFF);
            cy += 10;

            // The size line is only shown when the limits differ from 1 and 10.
            if (teamSettings.getMinTeamSize() > 1 || teamSettings.getMaxTeamSize() < 10) {
                String sizeInfo = "  §7Team Size: §f" + teamSettings.getMinTeamSize() + "-" + teamSettings.getMaxTeamSize();
                g.m_280488_(this.f_96547_, sizeInfo, x + 6, cy, 0xFFFFFF);
                cy += 10;
            }
            
            cy += 6;
        }
        
        String desc = selectedQuest.getDescription();
        // The description is parsed again every frame, and the result is kept for the link and
        // hover lookups in m_6375_ and m_94757_.
        this.formattedDescriptionWithImages = TextFormatter.parseWithImages(desc);
        
        this.descriptionStartY = cy;
        this.descriptionPanelX = x;
        
        int textStartY = cy;
        // Wraps at w - 20. getStyleAtLinePosition wraps at getDetailsPanelWidth() - 20, which is
        // the same width, so a mouse line index matches a drawn line.
        for (net.minecraft.util.FormattedCharSequence line : f_96547_.m_92923_(formattedDescriptionWithImages.getTextComponent(), w - 20)) {
            g.m_280648_(f_96547_, line, x + 6, cy, 0xFFFFFF);
            cy += 10;
        }
        
        if (formattedDescriptionWithImages.hasImages()) {
            // Images are drawn starting at textStartY, the same start as the text, and cy moves
            // down by the returned image height.
            int imageHeight = ImageRenderer.renderAllImages(g, formattedDescriptionWithImages, x + 6, textStartY, w - 20, 10);
            cy += imageHeight;
        }
        
        cy += 6;
        
        int tasksColor = org.braretec.questory.theme.property.ThemeProperties.TASKS_TEXT_COLOR.get();
        g.m_280488_(f_96547_, "Requirements:", x + 6, cy, tasksColor);
        cy += 12;
        
        org.braretec.questory.quest.QuestProgress progress = org.braretec.questory.client.ClientQuestManager.getInstance().getProgress();
        
        // Rebuilt every frame, so checkmark clicks always use the positions of the last draw.
        this.checkmarkButtonRects.clear();
        
        int reqIndex = 0;
        for (Requirement req : selectedQuest.getRequirements()) {
            String txt = req.getProgressDisplay(progress, selectedQuest.getId());
            boolean met = req.isMet(progress, selectedQuest.getId());
            
            int iconSize = 10;
            int ix = x + 6;
            int iy = cy + 1;
            
            org.braretec.questory.theme.property.IconProperty iconProp = met ? 
                org.braretec.questory.theme.property.ThemeProperties.CHECKMARK_TASK_ACTIVE : 
                org.braretec.questory.theme.property.ThemeProperties.CHECKMARK_TASK_INACTIVE;
            
            // Only an unmet CheckmarkRequirement becomes clickable, and the stored index is its
            // position in the requirement list.
            if (req instanceof org.braretec.questory.quest.CheckmarkRequirement && !met) {
                checkmarkButtonRects.add(new int[]{ix, iy, iconSize, iconSize, reqIndex});
            }
            
            // A themed check icon is drawn next to the text when available; otherwise the text
            // gets a plain prefix showing met or unmet.
            if (iconProp.getResourceLocation() != null || iconProp.getColorModifier() != null || "builtin".equals(iconProp.getTexturePath())) {
                org.braretec.questory.client.rendering.ThemeIconRenderer.draw(g, iconProp, ix, iy, iconSize, iconSize);
                g.m_280488_(this.f_96547_, "  " + txt, ix + iconSize + 2, cy, org.braretec.questory.theme.property.ThemeProperties.TEXT_COLOR.get());
            } else {
                String prefix = met ? "✓ " : "  • ";
                g.m_280488_(this.f_96547_, prefix + txt, ix, cy, org.braretec.questory.theme.property.ThemeProperties.TEXT_COLOR.get());
            }
            cy += 10;
            reqIndex++;
        }
        
        cy += 4;
        
        if (!selectedQuest.getRewards().isEmpty()) {
            int rewardsColor = org.braretec.questory.theme.property.ThemeProperties.REWARDS_TEXT_COLOR.get();
            g.m_280488_(f_96547_, "Rewards:", x + 6, cy, rewardsColor);
            cy += 12;
            
            for (Reward reward : selectedQuest.getRewards()) {
                g.m_280488_(f_96547_, "  • " + reward.getDisplayString(), x + 6, cy, org.braretec.questory.theme.property.ThemeProperties.TEXT_COLOR.get());
                cy += 10;
            }
        }
        
        // 10 px of bottom padding is added, so the wheel can scroll the last line fully into view.
        this.detailsPanelContentHeight = cy - contentStartY + 10; 
        
        g.m_280618_();

        // The thumb height is h * h / content height, at least 20. For example h = 200 and content
        // 400 give 100. Scroll 100 of a possible 200 places the thumb at y + 50.
        if (this.detailsPanelContentHeight > h) {
            int scrollbarX = x + w - 6;
            int scrollbarHeight = Math.max(20, (h * h) / this.detailsPanelContentHeight);
            int maxScroll = this.detailsPanelContentHeight - h;
            int scrollbarY = y + (int)((double)this.detailsPanelScroll / maxScroll * (h - scrollbarHeight));

            org.braretec.questory.theme.property.IconProperty trackIcon = org.braretec.questory.theme.property.ThemeProperties.SCROLL_BAR_BACKGROUND;
            if (trackIcon.getResourceLocation() != null) {
                org.braretec.questory.client.rendering.ThemeIconRenderer.draw(g, trackIcon, scrollbarX, y, 4, h);
            } else {
                g.m_280509_(scrollbarX, y, scrollbarX + 4, y + h, 0x80000000);
            }
            
            org.braretec.questory.theme.property.IconProperty thumbIcon = org.braretec.questory.theme.property.ThemeProperties.SCROLL_BAR;
            if (thumbIcon.getResourceLocation() != null) {
                org.braretec.questory.client.rendering.ThemeIconRenderer.draw(g, thumbIcon, scrollbarX, scrollbarY, 4, scrollbarHeight);
            } else {
                g.m_280509_(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFFAAAAAA);
            }
        }
    }
    
    /**
     * Finds the text style under a horizontal offset in one wrapped line of the description. Mouse
     * clicks use it for links and mouse moves use it for hover text. An index outside the wrapped
     * lines returns null.
     */
    private Style getStyleAtLinePosition(net.minecraft.network.chat.Component component, int x, int lineIndex) {
        if (component == null || f_96547_ == null) return null;
        
        List<net.minecraft.util.FormattedCharSequence> lines = f_96547_.m_92923_(component, getDetailsPanelWidth() - 20);
        if (lineIndex < 0 || lineIndex >= lines.size()) {
            System.out.println("[Link Debug] Line index " + lineIndex + " out of bounds (0-" + (lines.size()-1) + ")");
            return null;
        }
        
        net.minecraft.util.FormattedCharSequence line = lines.get(lineIndex);
        final Style[] foundStyle = {null};
        final int[] currentX = {0};
        
        // Walks the characters, adding each one's width, and stops at the first character whose
        // span contains x. Offsets left of 0 or past the end find nothing.
        line.m_13731_((charIndex, style, codePoint) -> {
            int charWidth = f_96547_.m_92895_(String.valueOf((char) codePoint));
            if (x >= currentX[0] && x < currentX[0] + charWidth) {
                foundStyle[0] = style;
                return false;
            }
            currentX[0] += charWidth;
            return true;
        });
        
        System.out.println("[Link Debug] Found style at x=" + x + ": " + (foundStyle[0] != null ? "yes" : "no"));
        return foundStyle[0];
    }
    
    private List<String> splitText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        text = text.replaceAll("&[0-9a-fk-or]", "");
        String[] paragraphs = text.split("\\n");
        
        for (String paragraph : paragraphs) {
            if (paragraph.trim().isEmpty()) {
                lines.add("");
                continue;
            }
            String[] words = paragraph.split(" ");
            StringBuilder current = new StringBuilder();
            for (String w : words) {
                String test = current.length() == 0 ? w : current + " " + w;
                if (f_96547_.m_92895_(test) <= maxWidth) {
                    if (current.length() > 0) current.append(" ");
                    current.append(w);
                } else {
                    if (current.length() > 0) lines.add(current.toString());
                    current = new StringBuilder(w);
                }
            }
            if (current.length() > 0) lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Draws a segment as a quad rotated along the line, textured when a texture is given and flat
     * colored otherwise. Dashed lines are split into pieces that each call this method again
     * without dashing. Ends under half a pixel apart become a 1 px dot.
     */
    private void drawLine(GuiGraphics g, int x1, int y1, int x2, int y2, int argb, boolean dashed, float thickness, float offset, net.minecraft.resources.ResourceLocation texture) {
        int dx = x2 - x1; 
        int dy = y2 - y1;
        float len = (float) Math.hypot(dx, dy);
        if (len <= 0.5f) {
            g.m_280509_(x1, y1, x1 + 1, y1 + 1, argb);
            return;
        }
        // Dash and gap are equal and at least 6 px. A 30 px line at thickness 2 gets pieces at
        // 0–6, 12–18 and 24–30.
        if (dashed) {
            float dash = Math.max(6f, thickness * 3f); 
            float gap = dash;
            float dist = 0f;
            while (dist < len) {
                float seg = Math.min(dash, len - dist);
                float t1 = dist / len;
                float t2 = (dist + seg) / len;
                int sx = Math.round(x1 + dx * t1);
                int sy = Math.round(y1 + dy * t1);
                int ex = Math.round(x1 + dx * t2);
                int ey = Math.round(y1 + dy * t2);
                
                drawLine(g, sx, sy, ex, ey, argb, false, thickness, offset, texture);
                dist += dash + gap;
            }
            return;
        }
        // Half-width is at least 1 px, so every line is at least 2 px thick.
        float half = Math.max(1f, thickness / 2f);
        
        if (texture != null) {

            RenderSystem.setShader(GameRenderer::m_172814_);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            float a = ((argb >>> 24) & 0xFF) / 255f;
            float r = ((argb >>> 16) & 0xFF) / 255f;
            float green  = ((argb >>> 8)  & 0xFF) / 255f;
            float b = (argb & 0xFF) / 255f;

            // Keeps the animation offset in 0..1 even when it is negative: -0.3 becomes 0.7.
            float mu = ((offset % 1f) + 1f) % 1f;

            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(x1, y1, 0);
            // After the move to the start point and the rotation by atan2, the quad can be built
            // along the +X axis from 0 to len, whatever the line's direction.
            pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx)));

            Matrix4f m = pose.m_85850_().m_252922_();
            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder buf = tess.m_85915_();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

            int ai = Math.round(a * 255f);
            int ri = Math.round(r * 255f);
            int gi = Math.round(green * 255f);
            int bi = Math.round(b * 255f);
            // The far end gets three quarters of each color channel, giving the line a gradient
            // from start to end.
            int ri2 = (ri * 3) / 4; 
            int gi2 = (gi * 3) / 4;
            int bi2 = (bi * 3) / 4;
            
            // U runs from len / half / 2 + mu at the start to mu at the end, so the texture
            // repeats about once per line width and scrolls as mu changes.
            buf.m_252986_(m, 0f, -half, 0f).m_6122_(ri, gi, bi, ai).m_7421_(len / half / 2.0f + mu, 0f).m_5752_();
            buf.m_252986_(m, 0f, half, 0f).m_6122_(ri, gi, bi, ai).m_7421_(len / half / 2.0f + mu, 1f).m_5752_();
            buf.m_252986_(m, len, half, 0f).m_6122_(ri2, gi2, bi2, ai).m_7421_(mu, 1f).m_5752_();
            buf.m_252986_(m, len, -half, 0f).m_6122_(ri2, gi2, bi2, ai).m_7421_(mu, 0f).m_5752_();

            BufferUploader.m_231202_(buf.m_231175_());
            pose.m_85849_();
        } else {

            // The flat path uses one color for all four corners and no texture coordinates.
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            float a = ((argb >>> 24) & 0xFF) / 255f;
            float r = ((argb >>> 16) & 0xFF) / 255f;
            float green  = ((argb >>> 8)  & 0xFF) / 255f;
            float b = (argb & 0xFF) / 255f;

            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(x1, y1, 0);
            pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx)));

            Matrix4f m = pose.m_85850_().m_252922_();
            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder buf = tess.m_85915_();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            int ai = Math.round(a*255f), ri = Math.round(r*255f), gi = Math.round(green*255f), bi = Math.round(b*255f);
            buf.m_252986_(m, 0f, -half, 0f).m_6122_(ri, gi, bi, ai).m_5752_();
            buf.m_252986_(m, 0f, half, 0f).m_6122_(ri, gi, bi, ai).m_5752_();
            buf.m_252986_(m, len, half, 0f).m_6122_(ri, gi, bi, ai).m_5752_();
            buf.m_252986_(m, len, -half, 0f).m_6122_(ri, gi, bi, ai).m_5752_();
            BufferUploader.m_231202_(buf.m_231175_());
            pose.m_85849_();
        }
    }

    /**
     * With no theme texture the dark gradient is used. A tile size above 0 tiles the texture, and
     * otherwise the texture is used without tiling. A color modifier from the theme is applied
     * last in all three cases.
     */
    private void rebuildBackgroundFromTheme() {
        org.braretec.questory.theme.property.IconProperty bg = org.braretec.questory.theme.property.ThemeProperties.BACKGROUND;
        net.minecraft.resources.ResourceLocation loc = bg.getResourceLocation();
        Integer tile = bg.getTileSize();
        backgroundTintColor = bg.getColorModifier(); 
        
        if (loc == null) {
            backgroundRenderer = BackgroundRenderer.darkGradient();
        } else if (tile != null && tile > 0) {
            backgroundRenderer = new BackgroundRenderer().withTiledTexture(loc, tile);
        } else {
            backgroundRenderer = new BackgroundRenderer().withTexture(loc);
        }
        
        if (backgroundTintColor != null) {
            backgroundRenderer.withTint(backgroundTintColor);
        }
    }
    /**
     * Checks again that the quest can be completed and only then sends the request. The local
     * state changes only when the server answers.
     */
    private void completeSelectedQuest() {
        if (selectedQuest != null && ClientQuestManager.getInstance().canCompleteQuest(selectedQuest.getId())) {
            NetworkManager.sendToServer(new QuestCompleteRequestPacket(selectedQuest.getId()));
        }
    }

    /**
     * Sends one completion request for each quest that can be completed right now. A null or empty
     * list sends nothing.
     */
    private void completeAllCompletableQuests() {
        java.util.List<Quest> list = ClientQuestManager.getInstance().getCompletableQuests();
        if (list == null || list.isEmpty()) return;
        for (Quest q : list) {
            NetworkManager.sendToServer(new QuestCompleteRequestPacket(q.getId()));
        }
    }
    private void openThemeEditor() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new org.braretec.questory.client.gui.ThemeEditorScreen(this));
        }
    }
    
    /**
     * Ticks the background after super so animated backgrounds move forward once per tick.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();

        if (this.backgroundRenderer != null) this.backgroundRenderer.tick();
    }

    /**
     * Selecting the group that is already shown does nothing, so the current zoom and scroll stay.
     * Otherwise the quests are reloaded and the new chapter is fitted, or centered when it is
     * empty.
     */
    private void filterByGroup(String group) {
        if (selectedGroup.equals(group)) return;
        selectedGroup = group;
        if (sidebar != null) sidebar.setSelectedGroup(group);
        reloadVisibleQuests();
        if (!visibleQuests.isEmpty()) {
            fitToScreen(); 
        } else {
            alignQuestPositions();
            resetScroll();
        }
    }
    
    /**
     * Tests run in priority order and the first hit returns: widgets, sidebar, details close box,
     * description links, checkmarks, mini-map, heatmap legend, the pan binding, the pin box, quest
     * nodes, and finally deselecting on a click elsewhere.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (sidebar != null && sidebar.mouseClicked(mouseX, mouseY, button)) return true;

        // The close box closes the panel and resets its scroll before any content under it is
        // tested.
        if (this.selectedQuest != null && button == 0 && lastDetailsCloseButtonRect != null) {
            int cbx = lastDetailsCloseButtonRect[0], cby = lastDetailsCloseButtonRect[1];
            int cbw = lastDetailsCloseButtonRect[2], cbh = lastDetailsCloseButtonRect[3];
            if (mouseX >= cbx && mouseX <= cbx + cbw && mouseY >= cby && mouseY <= cby + cbh) {
                this.selectedQuest = null;
                this.detailsPanelScroll = 0;
                return true;
            }
        }

        if (this.selectedQuest != null && button == 0 && this.formattedDescriptionWithImages != null) {
            int panelX = f_96543_ - getDetailsPanelWidth() - 8;
            int panelY = 30;
            int panelW = getDetailsPanelWidth();
            int panelH = f_96544_ - 70;
            
            if (mouseX >= panelX && mouseX <= panelX + panelW && 
                mouseY >= panelY && mouseY <= panelY + panelH) {
                
                int relativeX = (int)mouseX - descriptionPanelX - 6;
                int relativeY = (int)mouseY - panelY;
                // The line index works out to (mouseY - descriptionStartY) / 10. descriptionStartY
                // already includes scroll, so the index follows the scrolled text.
                int lineClicked = (relativeY - (descriptionStartY - panelY)) / 10;
                
                System.out.println("[Link Debug] Click at screen (" + mouseX + "," + mouseY + ") relative (" + relativeX + "," + relativeY + ") line: " + lineClicked);
                
                Style style = getStyleAtLinePosition(formattedDescriptionWithImages.getTextComponent(), relativeX, lineClicked);
                if (style != null) {
                    System.out.println("[Link Debug] Found style, clickEvent: " + (style.m_131182_() != null));
                    if (style.m_131182_() != null) {
                        System.out.println("[Link Debug] Click event action: " + style.m_131182_().m_130622_() + ", value: " + style.m_131182_().m_130623_());
                        if (m_5561_(style)) {
                            System.out.println("[Link Debug] Successfully handled click!");
                            return true;
                        }
                    }
                }
            }
        }
        // A hit sends the requirement index to the server. The checkmark only disappears once the
        // server's progress marks the requirement as met.
        if (this.selectedQuest != null && button == 0 && !checkmarkButtonRects.isEmpty()) {
            int panelX = f_96543_ - getDetailsPanelWidth() - 8;
            int panelY = 30;
            int panelW = getDetailsPanelWidth();
            int panelH = f_96544_ - 70;
            
            if (mouseX >= panelX && mouseX <= panelX + panelW && 
                mouseY >= panelY && mouseY <= panelY + panelH) {
                
                for (int[] btnRect : checkmarkButtonRects) {
                    int bx = btnRect[0], by = btnRect[1], bw = btnRect[2], bh = btnRect[3];
                    int requirementIndex = btnRect[4];
                    
                    System.out.println("[Checkmark Debug] Click at (" + mouseX + "," + mouseY + "), Button at (" + bx + "," + by + "," + (bx+bw) + "," + (by+bh) + ")");
                    
                    if (mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh) {
                        System.out.println("[Checkmark] Button clicked! Sending completion for req index: " + requirementIndex);
                        
                        NetworkManager.sendToServer(
                            new org.braretec.questory.network.RequirementCompletePacket(
                                selectedQuest.getId(), requirementIndex));
                        
                        return true;
                    }
                }
            }
        }

        // Mini-map clicks on button 0: an open settings menu closes on any click outside its
        // options and gear, the gear toggles the menu, option clicks apply presets, the header
        // moves or snaps the map, the corner resizes it, and the body moves the main view.
        if (this.showMiniMap && this.lastMiniMapRect != null && button == 0) {
            int x = this.lastMiniMapRect[0], y = this.lastMiniMapRect[1], w = this.lastMiniMapRect[2], h = this.lastMiniMapRect[3];
            
            // The menu is closed before the option checks below, so a click outside the menu
            // closes it and then goes on to the header, resize and body checks.
            boolean insideMenu = false;
            if (this.miniMapSettingsOpen && (this.miniMapSizeOptionRects != null || this.miniMapOpacityOptionRects != null)) {
                if (this.miniMapSizeOptionRects != null) {
                    for (int[] r : this.miniMapSizeOptionRects) {
                        if (mouseX >= r[0] && mouseX <= r[0] + r[2] && mouseY >= r[1] && mouseY <= r[1] + r[3]) {
                            insideMenu = true; break;
                        }
                    }
                }
                if (this.miniMapOpacityOptionRects != null) {
                    for (int[] r : this.miniMapOpacityOptionRects) {
                        if (mouseX >= r[0] && mouseX <= r[0] + r[2] && mouseY >= r[1] && mouseY <= r[1] + r[3]) {
                            insideMenu = true; break;
                        }
                    }
                }
            }
            if (this.miniMapSettingsOpen && lastMiniMapGearRect != null && 
                mouseX >= lastMiniMapGearRect[0] && mouseX <= lastMiniMapGearRect[0] + lastMiniMapGearRect[2] && 
                mouseY >= lastMiniMapGearRect[1] && mouseY <= lastMiniMapGearRect[1] + lastMiniMapGearRect[3]) {
                insideMenu = true;
            }
            if (this.miniMapSettingsOpen && !insideMenu) {
                this.miniMapSettingsOpen = false;
            }
            
            if (lastMiniMapGearRect != null && 
                mouseX >= lastMiniMapGearRect[0] && mouseX <= lastMiniMapGearRect[0] + lastMiniMapGearRect[2] && 
                mouseY >= lastMiniMapGearRect[1] && mouseY <= lastMiniMapGearRect[1] + lastMiniMapGearRect[3]) {
                this.miniMapSettingsOpen = !this.miniMapSettingsOpen;
                return true;
            }
            
            if (this.miniMapSettingsOpen) {
                
                if (this.miniMapSizeOptionRects != null) {
                    for (int i=0;i<this.miniMapSizeOptionRects.length;i++) {
                        int[] r = this.miniMapSizeOptionRects[i];
                        if (mouseX >= r[0] && mouseX <= r[0] + r[2] && mouseY >= r[1] && mouseY <= r[1] + r[3]) {
                            // Size presets are 140×90, 180×120 and 240×160. The current position
                            // is clamped so the new size stays on screen with 8 px to spare.
                            int nw = i==0 ? 140 : (i==1 ? 180 : 240);
                            int nh = i==0 ? 90  : (i==1 ? 120 : 160);
                            int nx = Math.max(0, Math.min(f_96543_ - nw - 8, x));
                            int ny = Math.max(0, Math.min(f_96544_ - nh - 8, y));
                            org.braretec.questory.client.ClientConfig.setMiniMapRect(nx, ny, nw, nh);
                            this.miniMapSettingsOpen = false;
                            return true;
                        }
                    }
                }
                
                if (this.miniMapOpacityOptionRects != null) {
                    for (int i=0;i<this.miniMapOpacityOptionRects.length;i++) {
                        int[] r = this.miniMapOpacityOptionRects[i];
                        if (mouseX >= r[0] && mouseX <= r[0] + r[2] && mouseY >= r[1] && mouseY <= r[1] + r[3]) {
                            int pct = i==0 ? 0 : (i==1 ? 25 : (i==2 ? 50 : 75));
                            org.braretec.questory.client.ClientConfig.setMiniMapOpacityPct(pct);
                            this.miniMapSettingsOpen = false;
                            return true;
                        }
                    }
                }
            }
            // Two header clicks within 300 ms snap the mini-map to whichever of four corners is
            // nearest to the mouse. A slower click starts moving it and keeps the grab offset.
            if (lastMiniMapHeaderRect != null && 
                mouseX >= lastMiniMapHeaderRect[0] && mouseX <= lastMiniMapHeaderRect[0] + lastMiniMapHeaderRect[2] && 
                mouseY >= lastMiniMapHeaderRect[1] && mouseY <= lastMiniMapHeaderRect[1] + lastMiniMapHeaderRect[3]) {
                long now = System.currentTimeMillis();
                if (now - this.lastHeaderClickMs < 300L) {
                    int nw = w;
                    int nh = h;
                    // The bottom corners sit 48 px above the bottom edge, which keeps the mini-map
                    // clear of the button row.
                    int[][] corners = new int[][]{
                            new int[]{8, 8},
                            new int[]{f_96543_ - nw - 8, 8},
                            new int[]{8, f_96544_ - nh - 48},
                            new int[]{f_96543_ - nw - 8, f_96544_ - nh - 48}
                    };
                    int bx = (int) mouseX, by = (int) mouseY;
                    double best = Double.MAX_VALUE; int sel = 0;
                    for (int i=0;i<corners.length;i++) {
                        double dx = bx - corners[i][0];
                        double dy = by - corners[i][1];
                        double d = dx*dx + dy*dy;
                        if (d < best) { best = d; sel = i; }
                    }
                    int nx = Math.max(0, Math.min(f_96543_ - nw - 8, corners[sel][0]));
                    int ny = Math.max(0, Math.min(f_96544_ - nh - 8, corners[sel][1]));
                    org.braretec.questory.client.ClientConfig.setMiniMapRect(nx, ny, nw, nh);
                    this.lastHeaderClickMs = 0L; 
                    return true;
                } else {
                    this.lastHeaderClickMs = now;
                    this.miniMapMoving = true;
                    this.miniMapMoveOffsetX = (int) mouseX - x;
                    this.miniMapMoveOffsetY = (int) mouseY - y;
                    return true;
                }
            }
            if (lastMiniMapResizeRect != null && 
                mouseX >= lastMiniMapResizeRect[0] && mouseX <= lastMiniMapResizeRect[0] + lastMiniMapResizeRect[2] && 
                mouseY >= lastMiniMapResizeRect[1] && mouseY <= lastMiniMapResizeRect[1] + lastMiniMapResizeRect[3]) {
                this.miniMapResizing = true;
                return true;
            }
            // A click in the body centers the main view on that point. The position is turned into
            // a fraction of the inner area, multiplied by the content size, half the graph is
            // subtracted, and the result is clamped. For example 0.5 of content 3200 wide with a
            // graph 600 wide gives scrollX 1300. A drag then keeps following the mouse.
            if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                double nx = (mouseX - x - 4.0) / Math.max(1.0, (w - 8));
                double ny = (mouseY - y - 14 - 4.0) / Math.max(1.0, (h - 14 - 8));
                nx = Math.max(0.0, Math.min(1.0, nx));
                ny = Math.max(0.0, Math.min(1.0, ny));
                double bs = getQuestButtonSize();
                double bp = getQuestButtonSpacing();
                double totalW = Math.max(1.0, (questMaxX - questMinX) * (bs + bp));
                double totalH = Math.max(1.0, (questMaxY - questMinY) * (bs + bp));
                int graphLeft = 8 + (sidebar != null ? sidebar.getOccupiedWidth() : 0);
                int graphTop = 30;
                int graphRight = this.selectedQuest == null ? f_96543_ - 16 : f_96543_ - getDetailsPanelWidth() - 16;
                int graphBottom = f_96544_ - 40;
                double vw = graphRight - graphLeft;
                double vh = graphBottom - graphTop;
                double vx0 = nx * totalW - vw / 2.0;
                double vy0 = ny * totalH - vh / 2.0;
                scrollX = Math.max(0.0, Math.min(totalW - vw, vx0));
                scrollY = Math.max(0.0, Math.min(totalH - vh, vy0));
                this.miniMapDragging = true;
                return true;
            }
        }


        // The legend header starts a move with the grab offset kept, and the bottom-right square
        // starts a resize. m_7979_ does the rest.
        if (!"off".equals(this.heatmapMode) && this.lastHeatRect != null && button == 0) {
            int hx = this.lastHeatRect[0], hy = this.lastHeatRect[1];
            if (lastHeatHeaderRect != null && mouseX >= lastHeatHeaderRect[0] && mouseX <= lastHeatHeaderRect[0] + lastHeatHeaderRect[2] &&
                mouseY >= lastHeatHeaderRect[1] && mouseY <= lastHeatHeaderRect[1] + lastHeatHeaderRect[3]) {
                this.heatMoving = true;
                this.heatMoveOffsetX = (int) mouseX - hx;
                this.heatMoveOffsetY = (int) mouseY - hy;
                return true;
            }
            if (lastHeatResizeRect != null && mouseX >= lastHeatResizeRect[0] && mouseX <= lastHeatResizeRect[0] + lastHeatResizeRect[2] &&
                mouseY >= lastHeatResizeRect[1] && mouseY <= lastHeatResizeRect[1] + lastHeatResizeRect[3]) {
                this.heatResizing = true;
                return true;
            }
        }
        
        // When the pan binding matches this button, the click always starts a drag and returns, so
        // the pin box and node checks below only see buttons other than the pan binding.
        if (QuestoryKeybindings.isPanButton(button)) {
            dragging = true;
            prevMouseX = (int) mouseX;
            prevMouseY = (int) mouseY;
            return true;
        }

        // The pin box counts only when the click is also inside the panel's bounds. It toggles HUD
        // tracking the same way as toggleTrackSelected.
        if (this.selectedQuest != null && button == 0 && lastDetailsHudPinRect != null) {
            int hx = lastDetailsHudPinRect[0], hy = lastDetailsHudPinRect[1], hw = lastDetailsHudPinRect[2], hh = lastDetailsHudPinRect[3];
            int panelX = f_96543_ - getDetailsPanelWidth() - 8;
            int panelY = 30;
            int panelW = getDetailsPanelWidth();
            int panelH = f_96544_ - 70;
            if (mouseX >= panelX && mouseX <= panelX + panelW && mouseY >= panelY && mouseY <= panelY + panelH) {
                if (mouseX >= hx && mouseX <= hx + hw && mouseY >= hy && mouseY <= hy + hh) {
                    boolean isPinned = org.braretec.questory.client.ClientConfig.isQuestTracked(selectedQuest.getId());
                    if (isPinned) {
                        org.braretec.questory.client.gui.QuestHudOverlay.untrackQuest(selectedQuest.getId());
                    } else {
                        org.braretec.questory.client.gui.QuestHudOverlay.trackQuest(selectedQuest.getId());
                    }
                    try {
                        org.braretec.questory.client.compat.map.MapCompatManager.onClientDataChanged();
                    } catch (Throwable ignored) {}
                    return true;
                }
            }
        }
        int graphLeft = 8 + (sidebar != null ? sidebar.getOccupiedWidth() : 0);
        int graphTop = 30;
        double bs = getQuestButtonSize();
        boolean clickedQuest = false;
        // Node hits here use QuestShape.get for every quest. With FULL_SCREEN_QUEST set to 1 a hit
        // opens QuestScreen for that quest; otherwise it becomes the selection with its panel
        // scrolled to the top.
        for (Quest q : visibleQuests) {
            int[] p = gridToScreen(q.getX(), q.getY(), graphLeft, graphTop);
            int size = computeQuestIconSize(q, (int) Math.round(bs));
            int x = p[0] - size / 2; 
            int y = p[1] - size / 2;
            QuestShape shape = QuestShape.get(q.getShape());
            if (shape.contains(x, y, size, (int) mouseX, (int) mouseY)) {
                try {
                    if (org.braretec.questory.theme.property.ThemeProperties.FULL_SCREEN_QUEST.get() == 1 && f_96541_ != null) {
                        f_96541_.m_91152_(new org.braretec.questory.client.gui.QuestScreen(q.getId()));
                        return true;
                    }
                } catch (Throwable ignored) {}
                selectedQuest = q;
                detailsPanelScroll = 0;
                clickedQuest = true;
                return true;
            }
        }
        // With a quest selected, a left click outside both the nodes and the panel clears the
        // selection. Without a selection the reset changes nothing.
        if (!clickedQuest && button == 0) {
            if (this.selectedQuest != null) {
                int panelX = f_96543_ - getDetailsPanelWidth() - 8;
                int panelY = 30;
                int panelW = getDetailsPanelWidth();
                int panelH = f_96544_ - 70;
                boolean clickInDetailsPanel = mouseX >= panelX && mouseX <= panelX + panelW &&
                                              mouseY >= panelY && mouseY <= panelY + panelH;
                if (!clickInDetailsPanel) {
                    this.selectedQuest = null;
                    this.detailsPanelScroll = 0;
                }
            } else {
                this.selectedQuest = null;
                this.detailsPanelScroll = 0;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
    
    /**
     * Releasing the button ends whichever drag mode is active and reports the event as handled.
     * Pan dragging is checked first.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (QuestoryKeybindings.isPanButton(button) && dragging) {
            dragging = false;
            return true;
        }

        if (button == 0 && miniMapDragging) {
            miniMapDragging = false;
            return true;
        }
        if (button == 0 && miniMapMoving) {
            miniMapMoving = false;
            return true;
        }
        if (button == 0 && miniMapResizing) {
            miniMapResizing = false;
            return true;
        }
        if (button == 0 && heatMoving) {
            heatMoving = false;
            return true;
        }
        if (button == 0 && heatResizing) {
            heatResizing = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }
    
    /**
     * Applies the active drag. Mini-map dragging repeats the click-to-center math, moving a panel
     * keeps the grab offset, and resizing sets width and height from the mouse. Panels are clamped
     * to stay 8 px inside the screen and saved to ClientConfig at once.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (miniMapDragging && button == 0 && lastMiniMapRect != null) {
            int x = lastMiniMapRect[0], y = lastMiniMapRect[1], w = lastMiniMapRect[2], h = lastMiniMapRect[3];
            double nx = (mouseX - x - 4.0) / Math.max(1.0, (w - 8));
            double ny = (mouseY - y - 14 - 4.0) / Math.max(1.0, (h - 14 - 8));
            nx = Math.max(0.0, Math.min(1.0, nx));
            ny = Math.max(0.0, Math.min(1.0, ny));
            double bs = getQuestButtonSize();
            double bp = getQuestButtonSpacing();
            double totalW = Math.max(1.0, (questMaxX - questMinX) * (bs + bp));
            double totalH = Math.max(1.0, (questMaxY - questMinY) * (bs + bp));
            int graphLeft = 8 + (sidebar != null ? sidebar.getOccupiedWidth() : 0);
            int graphTop = 30;
            int graphRight = this.selectedQuest == null ? f_96543_ - 16 : f_96543_ - getDetailsPanelWidth() - 16;
            int graphBottom = f_96544_ - 40;
            double vw = graphRight - graphLeft;
            double vh = graphBottom - graphTop;
            double vx0 = nx * totalW - vw / 2.0;
            double vy0 = ny * totalH - vh / 2.0;
            scrollX = Math.max(0.0, Math.min(totalW - vw, vx0));
            scrollY = Math.max(0.0, Math.min(totalH - vh, vy0));
            return true;
        }
        if (miniMapMoving && button == 0 && lastMiniMapRect != null) {
            int w = lastMiniMapRect[2], h = lastMiniMapRect[3];
            int nx = (int) mouseX - miniMapMoveOffsetX;
            int ny = (int) mouseY - miniMapMoveOffsetY;
            nx = Math.max(0, Math.min(f_96543_ - w - 8, nx));
            ny = Math.max(0, Math.min(f_96544_ - h - 8, ny));
            org.braretec.questory.client.ClientConfig.setMiniMapRect(nx, ny, w, h);
            return true;
        }
        if (miniMapResizing && button == 0 && lastMiniMapRect != null) {
            int x = lastMiniMapRect[0], y = lastMiniMapRect[1];
            // The mini-map cannot shrink below 120×80, and its right and bottom edges stop 8 px
            // inside the screen.
            int nw = Math.max(120, (int) mouseX - x);
            int nh = Math.max(80, (int) mouseY - y);
            nw = Math.min(nw, f_96543_ - x - 8);
            nh = Math.min(nh, f_96544_ - y - 8);
            org.braretec.questory.client.ClientConfig.setMiniMapRect(x, y, nw, nh);
            return true;
        }

        if (heatMoving && button == 0 && lastHeatRect != null) {
            int w = lastHeatRect[2], h = lastHeatRect[3];
            int nx = (int) mouseX - heatMoveOffsetX;
            int ny = (int) mouseY - heatMoveOffsetY;
            nx = Math.max(0, Math.min(f_96543_ - w - 8, nx));
            ny = Math.max(0, Math.min(f_96544_ - h - 8, ny));
            org.braretec.questory.client.ClientConfig.setHeatRect(nx, ny, w, h);
            return true;
        }
        if (heatResizing && button == 0 && lastHeatRect != null) {
            int x = lastHeatRect[0], y = lastHeatRect[1];
            int nw = Math.max(140, (int) mouseX - x);
            int nh = Math.max(50, (int) mouseY - y);
            nw = Math.min(nw, f_96543_ - x - 8);
            nh = Math.min(nh, f_96544_ - y - 8);
            org.braretec.questory.client.ClientConfig.setHeatRect(x, y, nw, nh);
            return true;
        }
        // Panning moves scroll by the mouse movement since the last event and clamps it when the
        // content is larger than the graph. Smaller content is held at the negative
        // half-difference instead, which keeps it centered: content 300 wide in a graph 400 wide
        // gives scrollX -50.
        if (dragging && QuestoryKeybindings.isPanButton(button)) {
            int graphWidth = this.selectedQuest == null ? f_96543_ - 16 : f_96543_ - getDetailsPanelWidth() - 16;
            int graphHeight = f_96544_ - 70;
            int mx = (int) mouseX;
            int my = (int) mouseY;
            if (scrollWidth > graphWidth) {
                scrollX = Math.max(0, Math.min(scrollWidth - graphWidth, scrollX + (prevMouseX - mx)));
            } else {
                scrollX = (scrollWidth - graphWidth) / 2.0;
            }
            if (scrollHeight > graphHeight) {
                scrollY = Math.max(0, Math.min(scrollHeight - graphHeight, scrollY + (prevMouseY - my)));
            } else {
                scrollY = (scrollHeight - graphHeight) / 2.0;
            }
            prevMouseX = mx;
            prevMouseY = my;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
    
    /**
     * Key codes: 70 fits, 256 calls m_7379_, 61 and 334 zoom in by one step around the center, 45
     * and 333 zoom out, and 67 centers. Other keys go to super.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 70) { 
            fitToScreen();
            return true;
        }
        if (keyCode == 256) { 
            m_7379_();
            return true;
        }

        if (keyCode == 61 || keyCode == 334) { 
            addZoom(1, f_96543_ / 2.0, f_96544_ / 2.0);
            return true;
        }
        if (keyCode == 45 || keyCode == 333) { 
            addZoom(-1, f_96543_ / 2.0, f_96544_ / 2.0);
            return true;
        }
        
        if (keyCode == 67) { 
            resetScroll();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    /**
     * While a quest is selected and the mouse is over the panel, the hover text of the description
     * style under the mouse is shown through m_257404_.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(mouseX, mouseY);
        
        if (this.selectedQuest != null && this.formattedDescriptionWithImages != null) {
            int panelX = f_96543_ - getDetailsPanelWidth() - 8;
            int panelY = 30;
            int panelW = getDetailsPanelWidth();
            int panelH = f_96544_ - 70;
            
            if (mouseX >= panelX && mouseX <= panelX + panelW && 
                mouseY >= panelY && mouseY <= panelY + panelH) {
                
                int relativeX = (int)mouseX - descriptionPanelX - 6;
                // Unlike the click handler, the line is measured directly from descriptionStartY,
                // and a position above the description is ignored.
                int relativeY = (int)mouseY - descriptionStartY;
                
                if (relativeY >= 0) {
                    int lineHovered = relativeY / 10;
                    Style style = getStyleAtLinePosition(formattedDescriptionWithImages.getTextComponent(), relativeX, lineHovered);
                    
                    if (style != null && style.m_131186_() != null) {
                        net.minecraft.network.chat.Component hoverText = style.m_131186_().m_130823_(net.minecraft.network.chat.HoverEvent.Action.f_130831_);
                        if (hoverText != null) {
                            this.m_257404_(hoverText);
                        }
                    }
                }
            }
        }
    }

    
    /**
     * The sidebar gets the wheel first. Over the open details panel the wheel scrolls it, 15 px
     * per unit of delta, bounded by the last measured content height. Anywhere else it zooms
     * around the mouse through addZoom.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (sidebar != null && sidebar.mouseScrolled(mouseX, mouseY, delta)) return true;
        
        if (selectedQuest != null) {
            int panelX = f_96543_ - getDetailsPanelWidth() - 8;
            int panelY = 30;
            int panelW = getDetailsPanelWidth();
            int panelH = f_96544_ - 70;
            
            if (mouseX >= panelX && mouseX <= panelX + panelW && 
                mouseY >= panelY && mouseY <= panelY + panelH) {
                int maxScroll = Math.max(0, detailsPanelContentHeight - panelH);
                // One notch up with delta 1 moves the panel 15 px toward the top. The result is
                // clamped to 0..maxScroll and truncated to an int.
                this.detailsPanelScroll = (int) Math.max(0, Math.min(maxScroll, this.detailsPanelScroll - delta * 15));
                return true;
            }
        }

        addZoom(delta, mouseX, mouseY);
        return true;
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
