/*
 * Provides a tabbed settings screen that copies HUD and general values from ClientConfig and
 * shared values from the QuestoryConfig singleton into its own fields, lets the user change them
 * with toggle, cycle, slider and text widgets, and writes them back only when Save is pressed.
 * Each tab switch or reset clears all widgets and calls m_7856_, which rebuilds the scrollable tab
 * bar, the bottom button row and only the current tab's controls from those fields, so the fields,
 * not the widgets, hold the edit state. The notification, display and server-side tabs depend on
 * canEditServer, and saveAllConfig skips every QuestoryConfig field when it returns false. The HUD
 * tab draws a live preview by briefly pushing the unsaved HUD values into ClientConfig, and the
 * mouse press, drag and release handlers move that preview by changing the offsets from its
 * anchored corner.
 */
package org.braretec.questory.client.gui;

import dev.architectury.platform.Platform;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientConfig;
import org.braretec.questory.client.ClientRuntimeConfig;
import org.braretec.questory.client.gui.editor.AutoSaveManager;
import org.braretec.questory.config.QuestoryConfig;

/**
 * Edits made here stay in this object's fields until saveAllConfig runs. Cancel, the close handler
 * and a failed permission check all leave ClientConfig and QuestoryConfig as they were.
 */
public class QuestoryConfigScreen extends Screen {
    /**
     * Screen shown again after Save, Cancel or the close handler m_7379_. It is passed to m_91152_
     * unchanged.
     */
    private final Screen parent;

    /**
     * Declaration order is the tab-bar order. m_7856_ creates one button per constant in values()
     * order, reflowTabs maps button i back to values()[i], and centerOnCurrentTab uses ordinal().
     * Reordering the constants therefore moves the buttons and the centring together, but
     * tabButtons must keep being filled in values() order for the index mapping to hold.
     */
    private enum ConfigTab {
        HUD("HUD"),
        NOTIFICATIONS("Notifications"),
        DISPLAY("Display"),
        GENERAL("General"),
        SERVER("Server"),
        ENVIRONMENT("Environment"),
        TEAMS("Teams"),
        DAILY("Daily"),
        SCRIPTING("Scripting");

        /**
         * Plain text for the tab button. reflowTabs wraps the current tab's label in » and « each
         * time it lays out the bar.
         */
        final String label;
        ConfigTab(String label) { this.label = label; }
    }

    /**
     * Slider over [min, max] in fixed steps. The inherited position f_93577_ is the fraction 0..1
     * of the way from min to max, and every value read back is min + fraction * (max - min). Both
     * the initial value and each user change are snapped to the nearest step before they are shown
     * or passed on.
     */
    private static class DoubleSlider extends AbstractSliderButton {
        private final double min, max, step; private final String prefix; private final DoubleConsumer onChange;
        public DoubleSlider(int x, int y, int w, int h, String prefix, double min, double max, double step, double initial, DoubleConsumer onChange) {
            super(x, y, w, h, Component.m_237119_(), 0.0);
            // max is raised to at least min + step so that, for a positive step, max - min is
            // never zero in the fraction divisions below. A step of zero or less is replaced by
            // 0.1. setDouble runs last because it reads min, max and step.
            this.prefix = prefix; this.min = min; this.max = Math.max(min + step, max); this.step = step <= 0 ? 0.1 : step; this.onChange = onChange; setDouble(initial);
        }
        /**
         * Clamps, snaps to the nearest step and stores the matching fraction, then refreshes the
         * label. Example with min 1.0, max 64.0, step 0.5 and input 5.2: round((5.2 - 1) / 0.5) =
         * round(8.4) = 8, so the snapped value is 5.0 and the fraction is 4 / 63 ≈ 0.0635.
         */
        private void setDouble(double v) { v = Math.max(min, Math.min(max, v)); double snapped = min + Math.round((v - min) / step) * step; this.f_93577_ = (snapped - min) / (max - min); m_5695_(); }
        private double getDouble() { return min + this.f_93577_ * (max - min); }
        /**
         * Label is the prefix plus the value with one decimal, formatted in Locale.ROOT so the
         * decimal mark is always a dot whatever the player's locale, for example "Max Look
         * Distance: 5.0".
         */
        @Override protected void m_5695_() { this.m_93666_(Component.m_237113_(prefix + String.format(Locale.ROOT, "%.1f", getDouble()))); }
        /**
         * Snaps the position the user moved to, moves the fraction onto the snapped point so the
         * thumb lands on a step, and reports the snapped value; a null callback only skips the
         * report. Example with min 1, max 64, step 0.5: a raw 7.3 gives round(12.6) = 13, so 1 +
         * 13 * 0.5 = 7.5 is stored and reported.
         */
        @Override protected void m_5697_() { double raw = getDouble(); double snapped = min + Math.round((raw - min) / step) * step; this.f_93577_ = (snapped - min) / (max - min); if (onChange != null) onChange.accept(snapped); }
    }
    /**
     * Integer counterpart of DoubleSlider. Unlike it, values are snapped down to the step at or
     * below them through integer division, while reading the position first rounds to the nearest
     * whole number.
     */
    private static class IntSlider extends AbstractSliderButton {
        private final int min, max, step; private final String prefix; private final IntConsumer onChange; private int current;
        public IntSlider(int x, int y, int w, int h, String prefix, int min, int max, int step, int initial, IntConsumer onChange) {
            super(x, y, w, h, Component.m_237119_(), 0.0);
            // step is forced to at least 1 so the integer divisions below never divide by zero,
            // and max is raised to at least min + step. setInt runs last because it needs all
            // bounds set.
            this.prefix = prefix; this.min = min; this.max = Math.max(min + step, max); this.step = Math.max(1, step); this.onChange = onChange; setInt(initial);
        }
        /**
         * Clamps to [min, max], floors to the step grid and stores both the value and its
         * fraction. Example on the autosave slider (600 to 24000, step 600) with 6100: 5500 / 600
         * = 9, so the value is 600 + 9 * 600 = 6000 and the fraction 5400 / 23400 ≈ 0.2308. An
         * input of 0 is first clamped to 600.
         */
        private void setInt(int v) { v = Math.max(min, Math.min(max, v)); int snapped = min + ((v - min) / step) * step; this.current = snapped; this.f_93577_ = (snapped - min) / (double)(max - min); m_5695_(); }
        /**
         * Rounds fraction * (max - min) to the nearest integer, so the fraction 0.2308 above reads
         * back as 600 + 5400 = 6000; truncating instead could show 5999 because the fraction is
         * not exact.
         */
        private int getInt() { return min + (int) Math.round(this.f_93577_ * (max - min)); }
        /**
         * Label is the prefix plus the bare integer, with no unit, for example "HTTP Timeout:
         * 5000".
         */
        @Override protected void m_5695_() { this.m_93666_(Component.m_237113_(prefix + getInt())); }
        /**
         * On the 600-step autosave slider a raw 6599 floors to 600 + (5999 / 600) * 600 = 6000;
         * the thumb is moved back onto 6000 and 6000 is reported. The callback is the only path by
         * which a slider change reaches the screen's fields.
         */
        @Override protected void m_5697_() { int raw = getInt(); int snapped = min + ((raw - min) / step) * step; this.current = snapped; this.f_93577_ = (snapped - min) / (double)(max - min); if (onChange != null) onChange.accept(snapped); }
    }

    // Current tab
    private ConfigTab currentTab = ConfigTab.HUD;
    private Button hudTabButton;
    private Button notificationsTabButton;
    private Button displayTabButton;
    private Button generalTabButton;
    private Button serverTabButton;
    private Button environmentTabButton;
    private Button teamsTabButton;
    private Button dailyTabButton;
    private Button scriptingTabButton;

    // Scrollable tabs viewport
    private final List<Button> tabButtons = new ArrayList<>();
    /**
     * Kept so reflowTabs can make each arrow inactive once scrolling further in its direction is
     * impossible.
     */
    private Button leftTabScrollBtn;
    private Button rightTabScrollBtn;
    /**
     * Held within 0..maxScroll by reflowTabs. Arrow clicks and wheel input move it by one tab
     * pitch (tabButtonW + tabSpacingBar = 84 px), and every m_7856_ run replaces it through
     * centerOnCurrentTab.
     */
    private int tabsScrollPx = 0; // pixels scrolled from left
    private int tabsViewportX = 0; // screen x of viewport start
    private int tabsViewportW = 0; // usable width (between arrows)
    /**
     * Top of the tab row. m_6050_ also uses it to decide whether wheel input targets the tab bar.
     */
    private int tabsBarY = 10;
    /**
     * Width and gap together give the 84 px pitch used by reflowTabs, centerOnCurrentTab and both
     * scroll inputs; with the nine tabs the strip is 9 * 84 - 4 = 752 px wide.
     */
    private int tabButtonW = 80;
    private int tabButtonH = 16;
    private int tabSpacingBar = 4;

    // Current configuration values (mirrors ClientConfig + QuestoryConfig)
    // HUD state
    private String hudPosition;
    /**
     * The -/+ buttons keep changes within 0.5..2.0; a loaded value outside that range stays as it
     * is until one of them is clicked.
     */
    private float hudScale;
    private int hudOpacity;
    private boolean hudCompactMode;
    private boolean hudShowIcons;
    private boolean hudShowProgressBars;
    /**
     * Distance in pixels from the anchored corner, not a screen position. Dragging keeps each
     * offset between 0 and half of the screen extent on its axis.
     */
    private int hudOffsetX;
    private int hudOffsetY;

    // Notifications
    private boolean enableNotifications;
    private boolean enableSounds;
    private boolean enableTitles;
    private boolean enableChatMessages;
    private boolean notifyOnUnlock;
    private boolean notifyOnReady;
    private boolean notifyOnComplete;

    // Display
    private boolean showProgressPercentage;
    private boolean useColoredMessages;
    private boolean showQuestIDInList;

    // General (Client)
    private boolean mapIntegrationEnabled;
    private boolean journeyMapEnabled;
    private boolean clientEnableAdvancedEditor;

    // Server
    private int autoSaveIntervalTicks;
    private boolean saveOnEveryProgress;
    private boolean trackCompletionTime;
    private boolean allowQuestReset;
    private boolean allowQuestReload;
    private boolean requireOPForAdmin;
    private int adminPermissionLevel;
    private int maxQuestsPerPlayer;
    private int maxRequirementsPerQuest;
    private int maxRewardsPerQuest;
    private boolean enableAdvancedEditorServer;
    private boolean advancedEditorRequiresOp;
    private boolean enableEditorAutoSave;
    private boolean debugMode;
    private boolean logQuestProgress;
    private boolean logQuestCompletion;

    // Environment
    private boolean observationEnabled;
    private int observationScanIntervalTicks;
    private double observationMaxLookDistance;
    private boolean environmentOnlyVisibleQuests;
    private boolean autoCompleteWhenRequirementsMet;

    // Teams
    private boolean teamSystemEnabled;
    private boolean teamUseExternalProvider;
    private String teamPreferredProvider;
    private boolean teamFallbackToBuiltIn;
    private String teamDefaultProgressMode;
    private String teamDefaultRewardMode;
    private int teamMaxSize;
    private boolean teamAllowCreation;
    private boolean teamRequireAllOnlineDefault;
    private int teamSyncProgressDelay;

    // Daily
    private boolean dailyEnable;
    private boolean dailyFetchOnWorldLoad;
    private int dailyFetchIntervalMinutes;
    private int dailyCacheTtlMinutes;
    private String dailyOfflineFallback;
    private int dailyRolloverHour;
    private String dailyTimeZone;
    private String dailyGroupName;
    private String dailyTagKey;
    private String dailyPrefixQuestIds;
    private int dailyMaxActiveQuests;
    private String dailyCompletionMode;
    private int dailyMinQuestsToComplete;
    private boolean dailyStoreHistory;
    private String dailyRemoteUrl;
    private String dailyBackupUrlsCsv; // comma-separated edit buffer
    /**
     * Replaced each time the Daily tab is built. The string fields above, not these boxes, are
     * what saveAllConfig reads.
     */
    private EditBox dailyRemoteUrlBox;
    private EditBox dailyBackupUrlsBox;
    private EditBox dailyTimeZoneBox;
    private EditBox dailyGroupNameBox;
    private EditBox dailyTagKeyBox;
    private EditBox dailyPrefixBox;

    // Scripting
    private boolean scriptIntegrationEnabled;
    private boolean scriptAllowExternalHttp;
    private boolean scriptEmitOnUnlock;
    private boolean scriptEmitOnStarted;
    private boolean scriptEmitOnProgress;
    private boolean scriptEmitOnCompleted;
    private boolean scriptEmitOnRewardClaimed;
    private String scriptWebhookUrl;
    private int scriptHttpTimeoutMs;
    private String scriptCommandOnUnlock;
    private String scriptCommandOnStarted;
    private String scriptCommandOnProgress;
    private String scriptCommandOnComplete;
    private String scriptCommandOnRewardClaimed;
    /**
     * Replaced each time the Scripting tab is built; each box writes its text back into the
     * matching string field, which is what gets saved.
     */
    private EditBox scriptWebhookUrlBox;
    private EditBox scriptCmdUnlockBox;
    private EditBox scriptCmdStartedBox;
    private EditBox scriptCmdProgressBox;
    private EditBox scriptCmdCompleteBox;
    private EditBox scriptCmdRewardBox;

    // UI
    private Button saveButton;
    private Button cancelButton;
    private Button resetButton;

    // HUD preview dragging
    private boolean draggingHud = false;
    /**
     * Mouse position and offsets captured at press time. Each drag event recomputes the offsets
     * from these plus the total movement since the press instead of summing small steps, so no
     * rounding builds up.
     */
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int originalOffsetX = 0;
    private int originalOffsetY = 0;
    // Tooltips
    private List<TooltipArea> tooltipAreas = new ArrayList<>();

    /**
     * Screen rectangle plus the text lines drawn when the mouse is inside it, edges included.
     */
    private record TooltipArea(int x, int y, int w, int h, List<String> lines) {}

    /**
     * loadConfig runs once, here. Rebuilds after tab switches or resets reuse the fields, so edits
     * survive them and stored values are not read again while the screen is open.
     */
    public QuestoryConfigScreen(Screen parent) {
        super(Component.m_237113_("Questify Configuration"));
        this.parent = parent;
        loadConfig();
    }

    /**
     * Any exception or error from the runtime check counts as not permitted: the server tabs stay
     * locked, saveAllConfig leaves QuestoryConfig fields alone, and the failure does not
     * propagate.
     */
    private boolean canEditServer() {
        try { return ClientRuntimeConfig.isPlayerPermitted(); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Copies every setting into the screen's fields: HUD and general values from ClientConfig, all
     * others from the QuestoryConfig instance. Nothing is written back here.
     */
    private void loadConfig() {
        // Load current values from ClientConfig
        hudPosition = ClientConfig.getHudPosition();
        hudScale = ClientConfig.getHudScale();
        hudOpacity = ClientConfig.getHudOpacity();
        hudCompactMode = ClientConfig.isHudCompactMode();
        hudShowIcons = ClientConfig.isHudShowIcons();
        hudShowProgressBars = ClientConfig.isHudShowProgressBars();
        hudOffsetX = ClientConfig.getHudOffsetX();
        hudOffsetY = ClientConfig.getHudOffsetY();

        // Load current values from QuestoryConfig
        QuestoryConfig config = QuestoryConfig.getInstance();
        // Notification and display settings come from the shared QuestoryConfig rather than
        // ClientConfig, which is why their tabs follow the server permission rule.
        enableNotifications = config.enableQuestNotifications;
        enableSounds = config.enableQuestSounds;
        enableTitles = config.enableQuestTitles;
    enableChatMessages = config.enableQuestChatMessages;
    notifyOnUnlock = config.notifyOnQuestUnlock;
    notifyOnReady = config.notifyOnQuestReady;
    notifyOnComplete = config.notifyOnQuestComplete;
    showProgressPercentage = config.showProgressPercentage;
    useColoredMessages = config.useColoredMessages;
    showQuestIDInList = config.showQuestIDInList;

    // load general/client fields
    mapIntegrationEnabled = ClientConfig.isMapIntegrationEnabled();
    journeyMapEnabled = ClientConfig.isJourneyMapEnabled();
    clientEnableAdvancedEditor = ClientConfig.isClientEnableAdvancedEditor();

    // load server/common fields
    autoSaveIntervalTicks = config.autoSaveIntervalTicks;
    saveOnEveryProgress = config.saveOnEveryProgress;
    trackCompletionTime = config.trackCompletionTime;
    allowQuestReset = config.allowQuestReset;
    allowQuestReload = config.allowQuestReload;
    requireOPForAdmin = config.requireOPForAdmin;
    adminPermissionLevel = config.adminPermissionLevel;
    maxQuestsPerPlayer = config.maxQuestsPerPlayer;
    maxRequirementsPerQuest = config.maxRequirementsPerQuest;
    maxRewardsPerQuest = config.maxRewardsPerQuest;
    enableAdvancedEditorServer = config.enableAdvancedEditor;
    advancedEditorRequiresOp = config.advancedEditorRequiresOp;
    enableEditorAutoSave = config.enableEditorAutoSave;
    debugMode = config.debugMode;
    logQuestProgress = config.logQuestProgress;
    logQuestCompletion = config.logQuestCompletion;

    // load environment
    observationEnabled = config.observationEnabled;
    observationScanIntervalTicks = config.observationScanIntervalTicks;
    observationMaxLookDistance = config.observationMaxLookDistance;
    environmentOnlyVisibleQuests = config.environmentOnlyVisibleQuests;
    autoCompleteWhenRequirementsMet = config.autoCompleteWhenRequirementsMet;

    // load teams
    teamSystemEnabled = config.teamSystemEnabled;
    teamUseExternalProvider = config.teamUseExternalProvider;
    teamPreferredProvider = config.teamPreferredProvider;
    teamFallbackToBuiltIn = config.teamFallbackToBuiltIn;
    teamDefaultProgressMode = config.teamDefaultProgressMode;
    teamDefaultRewardMode = config.teamDefaultRewardMode;
    teamMaxSize = config.teamMaxSize;
    teamAllowCreation = config.teamAllowCreation;
    teamRequireAllOnlineDefault = config.teamRequireAllOnlineDefault;
    teamSyncProgressDelay = config.teamSyncProgressDelay;

        // load daily
        dailyEnable = config.dailyEnable;
        dailyFetchOnWorldLoad = config.dailyFetchOnWorldLoad;
        dailyFetchIntervalMinutes = config.dailyFetchIntervalMinutes;
        dailyCacheTtlMinutes = config.dailyCacheTtlMinutes;
        dailyOfflineFallback = config.dailyOfflineFallback;
        dailyRolloverHour = config.dailyRolloverHour;
        dailyTimeZone = config.dailyTimeZone;
        dailyGroupName = config.dailyGroupName;
        dailyTagKey = config.dailyTagKey;
        dailyPrefixQuestIds = config.dailyPrefixQuestIds;
        dailyMaxActiveQuests = config.dailyMaxActiveQuests;
        dailyCompletionMode = config.dailyCompletionMode;
        dailyMinQuestsToComplete = config.dailyMinQuestsToComplete;
        dailyStoreHistory = config.dailyStoreHistory;
        // A null URL becomes an empty string so the edit box and the http/https check in
        // saveAllConfig receive non-null text.
        dailyRemoteUrl = config.dailyRemoteUrl != null ? config.dailyRemoteUrl : "";
        // The backup URL list is flattened into one comma-separated buffer for a single text box.
        // A list of two entries a and b becomes "a, b"; saveAllConfig splits on commas and trims
        // to rebuild a list. A null list gives an empty buffer.
        List<String> bu = config.dailyBackupUrls != null ? config.dailyBackupUrls : new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bu.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(bu.get(i));
        }
        dailyBackupUrlsCsv = sb.toString();

    // load scripting
    scriptIntegrationEnabled = config.scriptIntegrationEnabled;
    scriptAllowExternalHttp = config.scriptAllowExternalHttp;
    scriptEmitOnUnlock = config.scriptEmitOnUnlock;
    scriptEmitOnStarted = config.scriptEmitOnStarted;
    scriptEmitOnProgress = config.scriptEmitOnProgress;
    scriptEmitOnCompleted = config.scriptEmitOnCompleted;
    scriptEmitOnRewardClaimed = config.scriptEmitOnRewardClaimed;
    // Webhook and command strings also get empty-string defaults for null, matching what Reset
    // stores.
    scriptWebhookUrl = config.scriptWebhookUrl != null ? config.scriptWebhookUrl : "";
    scriptHttpTimeoutMs = config.scriptHttpTimeoutMs;
    scriptCommandOnUnlock = config.scriptCommandOnUnlock != null ? config.scriptCommandOnUnlock : "";
    scriptCommandOnStarted = config.scriptCommandOnStarted != null ? config.scriptCommandOnStarted : "";
    scriptCommandOnProgress = config.scriptCommandOnProgress != null ? config.scriptCommandOnProgress : "";
    scriptCommandOnComplete = config.scriptCommandOnComplete != null ? config.scriptCommandOnComplete : "";
    scriptCommandOnRewardClaimed = config.scriptCommandOnRewardClaimed != null ? config.scriptCommandOnRewardClaimed : "";
    }

    /**
     * Builds the whole widget set from the current fields: the centred tab strip with its two
     * scroll arrows, one button per tab, the Reset, Save and Cancel row, and then only the current
     * tab's controls. switchTab and resetCurrentTab clear the widgets before calling it, so each
     * run starts from an empty widget list and a fresh tooltip list.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        tooltipAreas = new ArrayList<>();

        tabsBarY = 10;
        int margin = 12;
        int arrowW = 14;
        // Viewport spans between arrows
        int desiredViewportW = Math.min(this.f_96543_ - 120, 520);
        int barTotalW = arrowW + 4 + desiredViewportW + 4 + arrowW;
        int leftX = (this.f_96543_ - barTotalW) / 2;
        tabsViewportX = leftX + arrowW + 4;
        tabsViewportW = desiredViewportW;

        // Left arrow
        tabButtons.clear();
        leftTabScrollBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
            // Scrolls one tab pitch left, floored at 0 here and clamped again by reflowTabs.
            tabsScrollPx = Math.max(0, tabsScrollPx - (tabButtonW + tabSpacingBar));
            reflowTabs();
        }).m_252987_(leftX, tabsBarY, arrowW, tabButtonH).m_253136_());

        // Right arrow
        rightTabScrollBtn = this.m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
            // No upper bound here; reflowTabs clamps to maxScroll, 392 on the 480-wide screen
            // above, so extra clicks past the end change nothing.
            tabsScrollPx += (tabButtonW + tabSpacingBar);
            reflowTabs();
        }).m_252987_(leftX + barTotalW - arrowW, tabsBarY, arrowW, tabButtonH).m_253136_());

        // Create tab buttons (positioned later by reflow)
        int idx = 0;
        for (ConfigTab t : ConfigTab.values()) {
            final ConfigTab tabRef = t;
            // reflowTabs already makes the current tab's button inactive; this check also keeps an
            // already current tab from being rebuilt.
            Button btn = Button.m_253074_(Component.m_237113_(t.label), b -> {
                if (currentTab != tabRef) switchTab(tabRef);
            }).m_252987_(0, tabsBarY, tabButtonW, tabButtonH).m_253136_();
            this.m_142416_(btn);
            tabButtons.add(btn);
            idx++;
        }
        // Center viewport on the current tab
        centerOnCurrentTab();
        reflowTabs();

        // Bottom buttons
        int bottomY = this.f_96544_ - 30;
        int buttonWidth = 70;
        int centerX = this.f_96543_ / 2;

        resetButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Reset"), b -> resetCurrentTab())
                .m_252987_(centerX - buttonWidth * 2 - 10, bottomY, buttonWidth, 20)
                .m_253136_());

        // Writes everything, then returns to the parent. A failed disk write is only logged inside
        // saveAllConfig, so the screen closes either way.
        saveButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> {
            saveAllConfig();
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }).m_252987_(centerX - buttonWidth / 2, bottomY, buttonWidth, 20)
                .m_253136_());

        // Leaves without touching ClientConfig or QuestoryConfig, which discards every edit
        // because the controls only changed this screen's fields.
        cancelButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> {
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }).m_252987_(centerX + buttonWidth + 10, bottomY, buttonWidth, 20)
                .m_253136_());

        // Add content for current tab
        switch (currentTab) {
            case HUD -> initHudTab();
            case NOTIFICATIONS -> initNotificationsTab();
            case DISPLAY -> initDisplayTab();
            case GENERAL -> initGeneralTab();
            case SERVER -> initServerTab();
            case ENVIRONMENT -> initEnvironmentTab();
            case TEAMS -> initTeamsTab();
            case DAILY -> initDailyTab();
            case SCRIPTING -> initScriptingTab();
        }
    }

    /**
     * Clamps the scroll offset, lays the tab buttons out left to right starting at the viewport
     * start minus the scroll, hides any button not wholly inside the viewport, and marks and
     * deactivates the current tab. With 9 tabs of pitch 84 the strip is 752 px, so a 360 px
     * viewport gives maxScroll 392.
     */
    private void reflowTabs() {
        // clamp scroll
        int total = ConfigTab.values().length * (tabButtonW + tabSpacingBar) - tabSpacingBar;
        int maxScroll = Math.max(0, total - tabsViewportW);
        if (tabsScrollPx < 0) tabsScrollPx = 0;
        if (tabsScrollPx > maxScroll) tabsScrollPx = maxScroll;

        // position
        int x = tabsViewportX - tabsScrollPx;
        for (int i = 0; i < tabButtons.size(); i++) {
            Button btn = tabButtons.get(i);
            int bx = x + i * (tabButtonW + tabSpacingBar);
            btn.m_252865_(bx);
            btn.m_253211_(tabsBarY);
            btn.m_93674_(tabButtonW);
            // A button only partly inside is hidden whole rather than clipped. With scroll 0 and a
            // 360 px viewport, the fourth tab spans 252..332 relative to the viewport and shows,
            // the fifth spans 336..416 and is hidden, so four tabs are visible.
            btn.f_93624_ = (bx >= tabsViewportX && (bx + tabButtonW) <= (tabsViewportX + tabsViewportW));
            // Update label to show active tab and disable current to prevent repeated clicks
            boolean isCurrent = (currentTab == ConfigTab.values()[i]);
            btn.f_93623_ = !isCurrent;
            String base = ConfigTab.values()[i].label;
            btn.m_93666_(Component.m_237113_(isCurrent ? ("» " + base + " «") : base));
        }

        // Each arrow is active only while its direction can still scroll; the null checks guard
        // against reflowTabs running before the arrows exist.
        if (leftTabScrollBtn != null) leftTabScrollBtn.f_93623_ = tabsScrollPx > 0;
        if (rightTabScrollBtn != null) rightTabScrollBtn.f_93623_ = tabsScrollPx < maxScroll;
    }

    /**
     * Wheel input in the tab row's band (y from tabsBarY to tabsBarY + tabButtonH + 2, at any x)
     * scrolls the tabs and is consumed; everywhere else it goes to the inherited handling.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseY >= tabsBarY && mouseY <= tabsBarY + tabButtonH + 2) {
            // signum makes any positive delta scroll left by exactly 84 px and any negative delta
            // right by 84 px, whatever the wheel's magnitude; reflowTabs then clamps the result.
            tabsScrollPx -= (int) Math.signum(delta) * (tabButtonW + tabSpacingBar);
            reflowTabs();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * currentTab must be set first so that both the centring and the rebuilt controls use the new
     * tab.
     */
    private void switchTab(ConfigTab tab) {
        currentTab = tab;
        // Keep the active tab approximately centered
        centerOnCurrentTab();
        // Rebuild UI
        m_169413_(); // clear widgets
        m_7856_();
    }

    /**
     * Puts the current tab's centre at the viewport's centre, clamped to 0..maxScroll. Example
     * with a 360 px viewport: DAILY has ordinal 7, its centre is 7 * 84 + 40 = 628, the wanted
     * scroll 628 - 180 = 448 is clamped to 392, so the strip ends flush with the viewport. It only
     * sets tabsScrollPx; reflowTabs must run afterwards to move the buttons.
     */
    private void centerOnCurrentTab() {
        int total = ConfigTab.values().length * (tabButtonW + tabSpacingBar) - tabSpacingBar;
        int maxScroll = Math.max(0, total - tabsViewportW);
        int idx = currentTab.ordinal();
        int tabCenterPx = idx * (tabButtonW + tabSpacingBar) + tabButtonW / 2;
        int desiredScroll = tabCenterPx - tabsViewportW / 2;
        if (desiredScroll < 0) desiredScroll = 0;
        if (desiredScroll > maxScroll) desiredScroll = maxScroll;
        tabsScrollPx = desiredScroll;
    }

    /**
     * Builds the HUD controls on rows 25 px apart from y 50. Scale and opacity have only -/+
     * buttons with a 100 px gap between them; renderHudTabContent draws the current values in that
     * gap at y 78 and 103, three pixels below these rows at 75 and 100.
     */
    private void initHudTab() {
        int centerX = this.f_96543_ / 2;
        int startY = 50;
        int buttonWidth = 120;
        int buttonHeight = 20;
        int spacing = 25;

        // HUD Position
        this.m_142416_(Button.m_253074_(Component.m_237113_("Position: " + hudPosition), b -> {
            // Cycles TOP_LEFT → TOP_RIGHT → BOTTOM_RIGHT → BOTTOM_LEFT → TOP_LEFT; any other
            // stored value restarts at TOP_LEFT. The offsets are kept, so they now count from the
            // new corner.
            hudPosition = switch (hudPosition) {
                case "TOP_LEFT" -> "TOP_RIGHT";
                case "TOP_RIGHT" -> "BOTTOM_RIGHT";
                case "BOTTOM_RIGHT" -> "BOTTOM_LEFT";
                default -> "TOP_LEFT";
            };
            b.m_93666_(Component.m_237113_("Position: " + hudPosition));
        }).m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_());

        // HUD Scale
        int scaleY = startY + spacing;
        this.m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> {
            // Each click moves the scale by 0.1 within 0.5..2.0. Float steps are not exact, so the
            // stored value can sit slightly off a clean tenth; the Scale label rounds it to one
            // decimal.
            hudScale = Math.max(0.5f, hudScale - 0.1f);
        }).m_252987_(centerX - 60, scaleY, 20, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> {
            hudScale = Math.min(2.0f, hudScale + 0.1f);
        }).m_252987_(centerX + 40, scaleY, 20, buttonHeight).m_253136_());

        // HUD Opacity
        int opacityY = startY + spacing * 2;
        this.m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> {
            // Opacity moves in tens within 0..100, so a loaded 95 goes to 100 on + and a loaded 5
            // to 0 on -.
            hudOpacity = Math.max(0, hudOpacity - 10);
        }).m_252987_(centerX - 60, opacityY, 20, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> {
            hudOpacity = Math.min(100, hudOpacity + 10);
        }).m_252987_(centerX + 40, opacityY, 20, buttonHeight).m_253136_());

        // Display Options
        this.m_142416_(Button.m_253074_(Component.m_237113_("Compact: " + (hudCompactMode ? "ON" : "OFF")), b -> {
            hudCompactMode = !hudCompactMode;
            b.m_93666_(Component.m_237113_("Compact: " + (hudCompactMode ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 3, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Icons: " + (hudShowIcons ? "ON" : "OFF")), b -> {
            hudShowIcons = !hudShowIcons;
            b.m_93666_(Component.m_237113_("Icons: " + (hudShowIcons ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 4, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Progress Bars: " + (hudShowProgressBars ? "ON" : "OFF")), b -> {
            hudShowProgressBars = !hudShowProgressBars;
            b.m_93666_(Component.m_237113_("Progress Bars: " + (hudShowProgressBars ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 5, buttonWidth, buttonHeight).m_253136_());
    }

    /**
     * These values are written to QuestoryConfig only when permitted, so without permission the
     * buttons are still added and show the loaded values but f_93623_ is set false for each.
     */
    private void initNotificationsTab() {
        int centerX = this.f_96543_ / 2;
        int startY = 50;
        int buttonWidth = 200;
        int buttonHeight = 20;
        int spacing = 25;

    boolean permitted = canEditServer();
    var b1 = this.m_142416_(Button.m_253074_(Component.m_237113_("Enable Notifications: " + (enableNotifications ? "ON" : "OFF")), b -> {
            enableNotifications = !enableNotifications;
            b.m_93666_(Component.m_237113_("Enable Notifications: " + (enableNotifications ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_());
    b1.f_93623_ = permitted;

    var b2 = this.m_142416_(Button.m_253074_(Component.m_237113_("Sounds: " + (enableSounds ? "ON" : "OFF")), b -> {
            enableSounds = !enableSounds;
            b.m_93666_(Component.m_237113_("Sounds: " + (enableSounds ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing, buttonWidth, buttonHeight).m_253136_());
    b2.f_93623_ = permitted;

    var b3 = this.m_142416_(Button.m_253074_(Component.m_237113_("Title Popups: " + (enableTitles ? "ON" : "OFF")), b -> {
            enableTitles = !enableTitles;
            b.m_93666_(Component.m_237113_("Title Popups: " + (enableTitles ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 2, buttonWidth, buttonHeight).m_253136_());
    b3.f_93623_ = permitted;

    var b4 = this.m_142416_(Button.m_253074_(Component.m_237113_("Chat Messages: " + (enableChatMessages ? "ON" : "OFF")), b -> {
        enableChatMessages = !enableChatMessages;
        b.m_93666_(Component.m_237113_("Chat Messages: " + (enableChatMessages ? "ON" : "OFF")));
    }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 3, buttonWidth, buttonHeight).m_253136_());
    b4.f_93623_ = permitted;

    var b5 = this.m_142416_(Button.m_253074_(Component.m_237113_("Notify on Unlock: " + (notifyOnUnlock ? "ON" : "OFF")), b -> {
        notifyOnUnlock = !notifyOnUnlock;
        b.m_93666_(Component.m_237113_("Notify on Unlock: " + (notifyOnUnlock ? "ON" : "OFF")));
    }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 4, buttonWidth, buttonHeight).m_253136_());
    b5.f_93623_ = permitted;

    var b6 = this.m_142416_(Button.m_253074_(Component.m_237113_("Notify on Ready: " + (notifyOnReady ? "ON" : "OFF")), b -> {
        notifyOnReady = !notifyOnReady;
        b.m_93666_(Component.m_237113_("Notify on Ready: " + (notifyOnReady ? "ON" : "OFF")));
    }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 5, buttonWidth, buttonHeight).m_253136_());
    b6.f_93623_ = permitted;

    var b7 = this.m_142416_(Button.m_253074_(Component.m_237113_("Notify on Complete: " + (notifyOnComplete ? "ON" : "OFF")), b -> {
        notifyOnComplete = !notifyOnComplete;
        b.m_93666_(Component.m_237113_("Notify on Complete: " + (notifyOnComplete ? "ON" : "OFF")));
    }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 6, buttonWidth, buttonHeight).m_253136_());
    b7.f_93623_ = permitted;
    }

    /**
     * Same permission handling as the notifications tab, for the three display values that also
     * live in QuestoryConfig.
     */
    private void initDisplayTab() {
        int centerX = this.f_96543_ / 2;
        int startY = 50;
        int buttonWidth = 200;
        int buttonHeight = 20;
        int spacing = 25;

    boolean permitted = canEditServer();
    var d1 = this.m_142416_(Button.m_253074_(Component.m_237113_("Show Progress Percentage: " + (showProgressPercentage ? "ON" : "OFF")), b -> {
        showProgressPercentage = !showProgressPercentage;
        b.m_93666_(Component.m_237113_("Show Progress Percentage: " + (showProgressPercentage ? "ON" : "OFF")));
    }).m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_());
    d1.f_93623_ = permitted;

    var d2 = this.m_142416_(Button.m_253074_(Component.m_237113_("Colored Messages: " + (useColoredMessages ? "ON" : "OFF")), b -> {
        useColoredMessages = !useColoredMessages;
        b.m_93666_(Component.m_237113_("Colored Messages: " + (useColoredMessages ? "ON" : "OFF")));
    }).m_252987_(centerX - buttonWidth / 2, startY + spacing, buttonWidth, buttonHeight).m_253136_());
    d2.f_93623_ = permitted;

    var d3 = this.m_142416_(Button.m_253074_(Component.m_237113_("Show Quest IDs: " + (showQuestIDInList ? "ON" : "OFF")), b -> {
        showQuestIDInList = !showQuestIDInList;
        b.m_93666_(Component.m_237113_("Show Quest IDs: " + (showQuestIDInList ? "ON" : "OFF")));
    }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 2, buttonWidth, buttonHeight).m_253136_());
    d3.f_93623_ = permitted;
    }

    /**
     * Client-only settings that saveAllConfig writes to ClientConfig whatever the permission, so
     * this tab has no permission gate. Each toggle gets a tooltip area matching its button
     * rectangle.
     */
    private void initGeneralTab() {
        int centerX = this.f_96543_ / 2;
        int startY = 60;
        int buttonWidth = 200;
        int buttonHeight = 20;
        int spacing = 25;

        var mapBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Map Integration: " + (mapIntegrationEnabled ? "ON" : "OFF")), b -> {
            mapIntegrationEnabled = !mapIntegrationEnabled;
            b.m_93666_(Component.m_237113_("Map Integration: " + (mapIntegrationEnabled ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_());
        addTooltipArea(mapBtn.m_252754_(), mapBtn.m_252907_(), buttonWidth, buttonHeight,
            "Enable Questory's client map integration layer.",
            "When ON, supported map mods (e.g., JourneyMap) get waypoints for tracked quests.");

        // A failure while checking for the mod counts as JourneyMap being absent. When absent, the
        // toggle is inactive but keeps its stored value, and its tooltip says why.
        boolean jmPresent = false;
        try { jmPresent = Platform.isModLoaded("journeymap"); } catch (Throwable ignored) {}
        var jmBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("JourneyMap Support: " + (journeyMapEnabled ? "ON" : "OFF")), b -> {
            journeyMapEnabled = !journeyMapEnabled;
            b.m_93666_(Component.m_237113_("JourneyMap Support: " + (journeyMapEnabled ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing, buttonWidth, buttonHeight).m_253136_());
        jmBtn.f_93623_ = jmPresent;
        addTooltipArea(jmBtn.m_252754_(), jmBtn.m_252907_(), buttonWidth, buttonHeight,
            jmPresent ? "Toggle per-client export of waypoints to JourneyMap." : "JourneyMap not detected. This toggle is disabled.");

        var edBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Advanced Editor: " + (clientEnableAdvancedEditor ? "ON" : "OFF")), b -> {
            clientEnableAdvancedEditor = !clientEnableAdvancedEditor;
            b.m_93666_(Component.m_237113_("Advanced Editor: " + (clientEnableAdvancedEditor ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 2, buttonWidth, buttonHeight).m_253136_());
        addTooltipArea(edBtn.m_252754_(), edBtn.m_252907_(), buttonWidth, buttonHeight,
            "Locally show/hide Advanced Editor entry points on this client.");
    }

    /**
     * Without permission the whole tab is one inactive notice button and the method returns before
     * adding any controls or tooltip areas. Otherwise sixteen rows run 22 px apart from y 60, the
     * last at 60 + 15 * 22 = 390.
     */
    private void initServerTab() {
        int centerX = this.f_96543_ / 2;
        int startY = 60;
        int buttonWidth = 220;
        int buttonHeight = 20;
        int spacing = 22;

        boolean permitted = canEditServer();
        if (!permitted) {
            var info = Button.m_253074_(Component.m_237113_("Server settings require OP"), b -> {})
                    .m_252987_(centerX - 140, startY, 280, buttonHeight).m_253136_();
            info.f_93623_ = false;
            this.m_142416_(info);
            return;
        }

        // Ticks from 600 to 24000 in 600-tick steps. The constructor does not call the callback,
        // so a loaded 6100 shows as 6000 while the field keeps 6100 until the slider is moved.
        var autoSaveSlider = new IntSlider(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight,
                "AutoSave Interval: ", 600, 24000, 600, autoSaveIntervalTicks, v -> autoSaveIntervalTicks = v);
        this.m_142416_(autoSaveSlider);
        addTooltipArea(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight, "How often to auto-save progress (in ticks).", "20 ticks = 1 second.");

        this.m_142416_(Button.m_253074_(Component.m_237113_("Save On Every Progress: " + (saveOnEveryProgress ? "ON" : "OFF")), b -> {
            saveOnEveryProgress = !saveOnEveryProgress; b.m_93666_(Component.m_237113_("Save On Every Progress: " + (saveOnEveryProgress ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Track Completion Time: " + (trackCompletionTime ? "ON" : "OFF")), b -> {
            trackCompletionTime = !trackCompletionTime; b.m_93666_(Component.m_237113_("Track Completion Time: " + (trackCompletionTime ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 2, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Allow Quest Reset: " + (allowQuestReset ? "ON" : "OFF")), b -> {
            allowQuestReset = !allowQuestReset; b.m_93666_(Component.m_237113_("Allow Quest Reset: " + (allowQuestReset ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 3, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Allow Quest Reload: " + (allowQuestReload ? "ON" : "OFF")), b -> {
            allowQuestReload = !allowQuestReload; b.m_93666_(Component.m_237113_("Allow Quest Reload: " + (allowQuestReload ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 4, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Require OP For Admin: " + (requireOPForAdmin ? "YES" : "NO")), b -> {
            requireOPForAdmin = !requireOPForAdmin; b.m_93666_(Component.m_237113_("Require OP For Admin: " + (requireOPForAdmin ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 5, buttonWidth, buttonHeight).m_253136_());

        // Whole levels 0 through 4 in steps of 1.
        var permSlider = new IntSlider(centerX - buttonWidth / 2, startY + spacing * 6, buttonWidth, buttonHeight,
                "Admin Permission Level: ", 0, 4, 1, adminPermissionLevel, v -> adminPermissionLevel = v);
        this.m_142416_(permSlider);

        // Quests per player step by 100 within 100..5000, requirements by 5 within 10..200 and
        // rewards by 5 within 5..100. A loaded value below a minimum shows as that minimum, but
        // the field keeps it until the slider moves.
        this.m_142416_(new IntSlider(centerX - buttonWidth / 2, startY + spacing * 7, buttonWidth, buttonHeight,
                "Max Quests Per Player: ", 100, 5000, 100, maxQuestsPerPlayer, v -> maxQuestsPerPlayer = v));

        this.m_142416_(new IntSlider(centerX - buttonWidth / 2, startY + spacing * 8, buttonWidth, buttonHeight,
                "Max Requirements Per Quest: ", 10, 200, 5, maxRequirementsPerQuest, v -> maxRequirementsPerQuest = v));

        this.m_142416_(new IntSlider(centerX - buttonWidth / 2, startY + spacing * 9, buttonWidth, buttonHeight,
                "Max Rewards Per Quest: ", 5, 100, 5, maxRewardsPerQuest, v -> maxRewardsPerQuest = v));

        this.m_142416_(Button.m_253074_(Component.m_237113_("Advanced Editor (Server): " + (enableAdvancedEditorServer ? "ON" : "OFF")), b -> {
            enableAdvancedEditorServer = !enableAdvancedEditorServer; b.m_93666_(Component.m_237113_("Advanced Editor (Server): " + (enableAdvancedEditorServer ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 10, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Editor Requires OP: " + (advancedEditorRequiresOp ? "YES" : "NO")), b -> {
            advancedEditorRequiresOp = !advancedEditorRequiresOp; b.m_93666_(Component.m_237113_("Editor Requires OP: " + (advancedEditorRequiresOp ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 11, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Editor Auto-Save: " + (enableEditorAutoSave ? "ON" : "OFF")), b -> {
            enableEditorAutoSave = !enableEditorAutoSave; b.m_93666_(Component.m_237113_("Editor Auto-Save: " + (enableEditorAutoSave ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 12, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Debug Mode: " + (debugMode ? "ON" : "OFF")), b -> {
            debugMode = !debugMode; b.m_93666_(Component.m_237113_("Debug Mode: " + (debugMode ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 13, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Log Quest Progress: " + (logQuestProgress ? "ON" : "OFF")), b -> {
            logQuestProgress = !logQuestProgress; b.m_93666_(Component.m_237113_("Log Quest Progress: " + (logQuestProgress ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 14, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Log Quest Completion: " + (logQuestCompletion ? "ON" : "OFF")), b -> {
            logQuestCompletion = !logQuestCompletion; b.m_93666_(Component.m_237113_("Log Quest Completion: " + (logQuestCompletion ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 15, buttonWidth, buttonHeight).m_253136_());
    }

    /**
     * Same permission gate as the Server tab, then five rows 22 px apart in a 260 px wide column.
     */
    private void initEnvironmentTab() {
        int centerX = this.f_96543_ / 2;
        int startY = 60;
        int buttonWidth = 260;
        int buttonHeight = 20;
        int spacing = 22;

        boolean permitted = canEditServer();
        if (!permitted) {
            var info = Button.m_253074_(Component.m_237113_("Server settings require OP"), b -> {})
                    .m_252987_(centerX - 140, startY, 280, buttonHeight).m_253136_();
            info.f_93623_ = false;
            this.m_142416_(info);
            return;
        }

        this.m_142416_(Button.m_253074_(Component.m_237113_("Observation Enabled: " + (observationEnabled ? "ON" : "OFF")), b -> {
            observationEnabled = !observationEnabled;
            b.m_93666_(Component.m_237113_("Observation Enabled: " + (observationEnabled ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_());

        // Ticks from 1 to 60 in single steps, matching the range stated in the tooltip below.
        this.m_142416_(new IntSlider(centerX - buttonWidth / 2, startY + spacing, buttonWidth, buttonHeight,
                "Scan Interval: ", 1, 60, 1, observationScanIntervalTicks, v -> observationScanIntervalTicks = v));
        addTooltipArea(centerX - buttonWidth / 2, startY + spacing, buttonWidth, buttonHeight,
                "Environment scan cadence in ticks (1-60).",
                "Lower = more frequent checks.");

        // Half-unit steps from 1 to 64. A loaded 5.2 shows as 5.0 through DoubleSlider's snapping,
        // while the field keeps 5.2 until the slider is moved.
        this.m_142416_(new DoubleSlider(centerX - buttonWidth / 2, startY + spacing * 2, buttonWidth, buttonHeight,
                "Max Look Distance: ", 1.0, 64.0, 0.5, observationMaxLookDistance, v -> observationMaxLookDistance = v));

        this.m_142416_(Button.m_253074_(Component.m_237113_("Only Visible Quests: " + (environmentOnlyVisibleQuests ? "YES" : "NO")), b -> {
            environmentOnlyVisibleQuests = !environmentOnlyVisibleQuests;
            b.m_93666_(Component.m_237113_("Only Visible Quests: " + (environmentOnlyVisibleQuests ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 3, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Auto-Complete On Requirements Met: " + (autoCompleteWhenRequirementsMet ? "ON" : "OFF")), b -> {
            autoCompleteWhenRequirementsMet = !autoCompleteWhenRequirementsMet;
            b.m_93666_(Component.m_237113_("Auto-Complete On Requirements Met: " + (autoCompleteWhenRequirementsMet ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth / 2, startY + spacing * 4, buttonWidth, buttonHeight).m_253136_());
    }

    /**
     * Same permission gate as the Server tab, then ten rows 22 px apart in a 280 px wide column.
     */
    private void initTeamsTab() {
        int centerX = this.f_96543_/2;
        int startY = 60;
        int buttonWidth = 280;
        int buttonHeight = 20;
        int spacing = 22;

        boolean permitted = canEditServer();
        if (!permitted) {
            var info = Button.m_253074_(Component.m_237113_("Server settings require OP"), b -> {})
                    .m_252987_(centerX - 140, startY, 280, buttonHeight).m_253136_();
            info.f_93623_ = false;
            this.m_142416_(info);
            return;
        }

        this.m_142416_(Button.m_253074_(Component.m_237113_("Team System Enabled: " + (teamSystemEnabled ? "ON" : "OFF")), b -> {
            teamSystemEnabled = !teamSystemEnabled; b.m_93666_(Component.m_237113_("Team System Enabled: " + (teamSystemEnabled ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Use External Provider: " + (teamUseExternalProvider ? "YES" : "NO")), b -> {
            teamUseExternalProvider = !teamUseExternalProvider; b.m_93666_(Component.m_237113_("Use External Provider: " + (teamUseExternalProvider ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing, buttonWidth, buttonHeight).m_253136_());

        // Cycles ftbteams and simpleteams. The match ignores case, and an unknown or null value
        // leaves i at 0, so a stored "custom" becomes "simpleteams" on the first click.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Preferred Provider: " + teamPreferredProvider), b -> {
            String[] opts = new String[]{"ftbteams", "simpleteams"};
            int i = 0; for (int k=0;k<opts.length;k++) if (opts[k].equalsIgnoreCase(teamPreferredProvider)) { i=k; break; }
            teamPreferredProvider = opts[(i+1)%opts.length];
            b.m_93666_(Component.m_237113_("Preferred Provider: " + teamPreferredProvider));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*2, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Fallback To Built-In: " + (teamFallbackToBuiltIn ? "YES" : "NO")), b -> {
            teamFallbackToBuiltIn = !teamFallbackToBuiltIn; b.m_93666_(Component.m_237113_("Fallback To Built-In: " + (teamFallbackToBuiltIn ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*3, buttonWidth, buttonHeight).m_253136_());

        // Same cycle scheme: SHARED → INDIVIDUAL → COMBINED → PARALLEL → SHARED. A lower-case
        // "shared" matches index 0 and becomes INDIVIDUAL, and from then on the field holds the
        // upper-case option.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Default Progress Mode: " + teamDefaultProgressMode), b -> {
            String[] opts = new String[]{"SHARED","INDIVIDUAL","COMBINED","PARALLEL"};
            int i=0; for (int k=0;k<opts.length;k++) if (opts[k].equalsIgnoreCase(teamDefaultProgressMode)) { i=k; break; }
            teamDefaultProgressMode = opts[(i+1)%opts.length];
            b.m_93666_(Component.m_237113_("Default Progress Mode: " + teamDefaultProgressMode));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*4, buttonWidth, buttonHeight).m_253136_());

        // SHARED → COMPLETER_ONLY → DISTRIBUTED → ALL_MEMBERS → SHARED, with an unknown value
        // jumping to COMPLETER_ONLY.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Default Reward Mode: " + teamDefaultRewardMode), b -> {
            String[] opts = new String[]{"SHARED","COMPLETER_ONLY","DISTRIBUTED","ALL_MEMBERS"};
            int i=0; for (int k=0;k<opts.length;k++) if (opts[k].equalsIgnoreCase(teamDefaultRewardMode)) { i=k; break; }
            teamDefaultRewardMode = opts[(i+1)%opts.length];
            b.m_93666_(Component.m_237113_("Default Reward Mode: " + teamDefaultRewardMode));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*5, buttonWidth, buttonHeight).m_253136_());

        // Team size in single steps from 2 to 100.
        this.m_142416_(new IntSlider(centerX - buttonWidth/2, startY + spacing*6, buttonWidth, buttonHeight,
                "Team Max Size: ", 2, 100, 1, teamMaxSize, v -> teamMaxSize = v));

        this.m_142416_(Button.m_253074_(Component.m_237113_("Allow Team Creation: " + (teamAllowCreation ? "YES" : "NO")), b -> {
            teamAllowCreation = !teamAllowCreation; b.m_93666_(Component.m_237113_("Allow Team Creation: " + (teamAllowCreation ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*7, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Require All Online: " + (teamRequireAllOnlineDefault ? "YES" : "NO")), b -> {
            teamRequireAllOnlineDefault = !teamRequireAllOnlineDefault; b.m_93666_(Component.m_237113_("Require All Online: " + (teamRequireAllOnlineDefault ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*8, buttonWidth, buttonHeight).m_253136_());

        // Values 1 to 120 in single steps; no unit is shown in the label.
        this.m_142416_(new IntSlider(centerX - buttonWidth/2, startY + spacing*9, buttonWidth, buttonHeight,
                "Progress Sync Delay: ", 1, 120, 1, teamSyncProgressDelay, v -> teamSyncProgressDelay = v));
    }

    /**
     * Same permission gate, then ten control rows followed by six text fields, all 22 px apart
     * from y 60, so the last field sits at 60 + 15 * 22 = 390.
     */
    private void initDailyTab() {
        int centerX = this.f_96543_/2;
        int startY = 60;
        int buttonWidth = 280;
        int buttonHeight = 20;
        int spacing = 22;

        boolean permitted = canEditServer();
        if (!permitted) {
            var info = Button.m_253074_(Component.m_237113_("Server settings require OP"), b -> {})
                    .m_252987_(centerX - 140, startY, 280, buttonHeight).m_253136_();
            info.f_93623_ = false;
            this.m_142416_(info);
            return;
        }

        this.m_142416_(Button.m_253074_(Component.m_237113_("Daily System: " + (dailyEnable ? "ON" : "OFF")), b -> {
            dailyEnable = !dailyEnable; b.m_93666_(Component.m_237113_("Daily System: " + (dailyEnable ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Fetch On World Load: " + (dailyFetchOnWorldLoad ? "ON" : "OFF")), b -> {
            dailyFetchOnWorldLoad = !dailyFetchOnWorldLoad; b.m_93666_(Component.m_237113_("Fetch On World Load: " + (dailyFetchOnWorldLoad ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing, buttonWidth, buttonHeight).m_253136_());

        // Minutes 0 to 1440 in 15-minute steps; 0 is inside the range and is the Reset value.
        var fetchIntSlider = new IntSlider(centerX - buttonWidth/2, startY + spacing*2, buttonWidth, buttonHeight,
                "Fetch Interval (min): ", 0, 1440, 15, dailyFetchIntervalMinutes, v -> dailyFetchIntervalMinutes = v);
        this.m_142416_(fetchIntSlider);

        // Minutes 60 to 4320 in 60-minute steps; Reset's 1440 lies on the grid (60 + 23 * 60).
        var ttlSlider = new IntSlider(centerX - buttonWidth/2, startY + spacing*3, buttonWidth, buttonHeight,
                "Cache TTL (min): ", 60, 4320, 60, dailyCacheTtlMinutes, v -> dailyCacheTtlMinutes = v);
        this.m_142416_(ttlSlider);

        // Cycles use_cache → keep_previous → disable → use_cache, ignoring case when matching; an
        // unknown value jumps to keep_previous.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Offline Fallback: " + dailyOfflineFallback), b -> {
            String[] opts = new String[]{"use_cache","keep_previous","disable"};
            int i=0; for (int k=0;k<opts.length;k++) if (opts[k].equalsIgnoreCase(dailyOfflineFallback)) { i=k; break; }
            dailyOfflineFallback = opts[(i+1)%opts.length];
            b.m_93666_(Component.m_237113_("Offline Fallback: " + dailyOfflineFallback));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*4, buttonWidth, buttonHeight).m_253136_());

        // Hours 0 through 23 in single steps.
        var hourSlider = new IntSlider(centerX - buttonWidth/2, startY + spacing*5, buttonWidth, buttonHeight,
                "Rollover Hour: ", 0, 23, 1, dailyRolloverHour, v -> dailyRolloverHour = v);
        this.m_142416_(hourSlider);

        var maxActiveSlider = new IntSlider(centerX - buttonWidth/2, startY + spacing*6, buttonWidth, buttonHeight,
                "Max Active Quests: ", 0, 50, 1, dailyMaxActiveQuests, v -> dailyMaxActiveQuests = v);
        this.m_142416_(maxActiveSlider);

        // Toggles between ALL and ANY; an unknown value becomes ANY.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Completion Mode: " + dailyCompletionMode), b -> {
            String[] opts = new String[]{"ALL","ANY"};
            int i=0; for (int k=0;k<opts.length;k++) if (opts[k].equalsIgnoreCase(dailyCompletionMode)) { i=k; break; }
            dailyCompletionMode = opts[(i+1)%opts.length];
            b.m_93666_(Component.m_237113_("Completion Mode: " + dailyCompletionMode));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*7, buttonWidth, buttonHeight).m_253136_());

        var minCompSlider = new IntSlider(centerX - buttonWidth/2, startY + spacing*8, buttonWidth, buttonHeight,
                "Min Quests To Complete: ", 0, 10, 1, dailyMinQuestsToComplete, v -> dailyMinQuestsToComplete = v);
        this.m_142416_(minCompSlider);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Store History: " + (dailyStoreHistory ? "YES" : "NO")), b -> {
            dailyStoreHistory = !dailyStoreHistory; b.m_93666_(Component.m_237113_("Store History: " + (dailyStoreHistory ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*9, buttonWidth, buttonHeight).m_253136_());

        // Text fields
        int fieldW = buttonWidth;
        int fieldX = centerX - fieldW/2;
        int fy = startY + spacing*10;

        // Each text box is seeded from its field and writes every change straight back to it
        // through the lambda, so switching tabs or pressing Save after typing keeps the text
        // without reading the box.
        dailyRemoteUrlBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Remote URL"));
        // Called with Integer.MAX_VALUE on the URL and command boxes; the time zone, group, tag
        // and prefix boxes do not get this call.
        dailyRemoteUrlBox.m_94199_(Integer.MAX_VALUE);
        dailyRemoteUrlBox.m_94144_(dailyRemoteUrl);
        dailyRemoteUrlBox.m_257771_(Component.m_237113_("dailyRemoteUrl (http/https)"));
        dailyRemoteUrlBox.m_94186_(true);
        dailyRemoteUrlBox.m_94151_(s -> dailyRemoteUrl = s);
        this.m_142416_(dailyRemoteUrlBox);
        addTooltipArea(fieldX, fy, fieldW, 18, "Primary source for Daily payload JSON (http/https).", "Leave blank to disable remote fetching.");

        fy += spacing;
        dailyBackupUrlsBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Backup URLs (CSV)"));
        dailyBackupUrlsBox.m_94199_(Integer.MAX_VALUE);
        // The CSV buffer is edited as raw text; splitting and the http/https filter happen only in
        // saveAllConfig.
        dailyBackupUrlsBox.m_94144_(dailyBackupUrlsCsv);
    dailyBackupUrlsBox.m_257771_(Component.m_237113_("url1, url2, ..."));
        dailyBackupUrlsBox.m_94151_(s -> dailyBackupUrlsCsv = s);
        this.m_142416_(dailyBackupUrlsBox);
        addTooltipArea(fieldX, fy, fieldW, 18, "Comma-separated fallback URLs if primary fails.");

        fy += spacing;
        dailyTimeZoneBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Time Zone"));
        // Free text here; saveAllConfig replaces a value that ZoneId.of rejects with UTC.
        dailyTimeZoneBox.m_94144_(dailyTimeZone);
        dailyTimeZoneBox.m_257771_(Component.m_237113_("IANA TZ, e.g. UTC"));
        dailyTimeZoneBox.m_94151_(s -> dailyTimeZone = s);
        this.m_142416_(dailyTimeZoneBox);

        fy += spacing;
        dailyGroupNameBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Group Name"));
        dailyGroupNameBox.m_94144_(dailyGroupName);
        dailyGroupNameBox.m_94151_(s -> dailyGroupName = s);
        this.m_142416_(dailyGroupNameBox);

        fy += spacing;
        dailyTagKeyBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Tag Key"));
        dailyTagKeyBox.m_94144_(dailyTagKey);
        dailyTagKeyBox.m_94151_(s -> dailyTagKey = s);
        this.m_142416_(dailyTagKeyBox);

        fy += spacing;
        dailyPrefixBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("ID Prefix"));
        dailyPrefixBox.m_94144_(dailyPrefixQuestIds);
        dailyPrefixBox.m_94151_(s -> dailyPrefixQuestIds = s);
        this.m_142416_(dailyPrefixBox);
    }

    /**
     * Same permission gate, then seven toggles, the webhook box, the timeout slider and five
     * command boxes, in rows 22 px apart from y 60.
     */
    private void initScriptingTab() {
        int centerX = this.f_96543_ / 2;
        int startY = 60;
        int buttonWidth = 280;
        int buttonHeight = 20;
        int spacing = 22;

        boolean permitted = canEditServer();
        if (!permitted) {
            var info = Button.m_253074_(Component.m_237113_("Server settings require OP"), b -> {})
                    .m_252987_(centerX - 140, startY, 280, buttonHeight).m_253136_();
            info.f_93623_ = false;
            this.m_142416_(info);
            return;
        }

        this.m_142416_(Button.m_253074_(Component.m_237113_("Scripting Bridge: " + (scriptIntegrationEnabled ? "ON" : "OFF")), b -> {
            scriptIntegrationEnabled = !scriptIntegrationEnabled; b.m_93666_(Component.m_237113_("Scripting Bridge: " + (scriptIntegrationEnabled ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Allow External HTTP: " + (scriptAllowExternalHttp ? "YES" : "NO")), b -> {
            scriptAllowExternalHttp = !scriptAllowExternalHttp; b.m_93666_(Component.m_237113_("Allow External HTTP: " + (scriptAllowExternalHttp ? "YES" : "NO")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Emit On Unlock: " + (scriptEmitOnUnlock ? "ON" : "OFF")), b -> {
            scriptEmitOnUnlock = !scriptEmitOnUnlock; b.m_93666_(Component.m_237113_("Emit On Unlock: " + (scriptEmitOnUnlock ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*2, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Emit On Started: " + (scriptEmitOnStarted ? "ON" : "OFF")), b -> {
            scriptEmitOnStarted = !scriptEmitOnStarted; b.m_93666_(Component.m_237113_("Emit On Started: " + (scriptEmitOnStarted ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*3, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Emit On Progress: " + (scriptEmitOnProgress ? "ON" : "OFF")), b -> {
            scriptEmitOnProgress = !scriptEmitOnProgress; b.m_93666_(Component.m_237113_("Emit On Progress: " + (scriptEmitOnProgress ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*4, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Emit On Completed: " + (scriptEmitOnCompleted ? "ON" : "OFF")), b -> {
            scriptEmitOnCompleted = !scriptEmitOnCompleted; b.m_93666_(Component.m_237113_("Emit On Completed: " + (scriptEmitOnCompleted ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*5, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Emit On Reward Claimed: " + (scriptEmitOnRewardClaimed ? "ON" : "OFF")), b -> {
            scriptEmitOnRewardClaimed = !scriptEmitOnRewardClaimed; b.m_93666_(Component.m_237113_("Emit On Reward Claimed: " + (scriptEmitOnRewardClaimed ? "ON" : "OFF")));
        }).m_252987_(centerX - buttonWidth/2, startY + spacing*6, buttonWidth, buttonHeight).m_253136_());

        // Text fields start lower
    int fieldW = buttonWidth;
    int fieldX = centerX - fieldW/2;
        int fy = startY + spacing*7;
        scriptWebhookUrlBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Webhook URL"));
        scriptWebhookUrlBox.m_94199_(Integer.MAX_VALUE);
        scriptWebhookUrlBox.m_94144_(scriptWebhookUrl);
        scriptWebhookUrlBox.m_257771_(Component.m_237113_("http/https webhook URL"));
        scriptWebhookUrlBox.m_94151_(s -> scriptWebhookUrl = s);
        this.m_142416_(scriptWebhookUrlBox);
        addTooltipArea(fieldX, fy, fieldW, 18, "HTTP endpoint to receive quest events as JSON.", "Use http/https. Leave blank to disable webhooks.");

        fy += spacing;
        // HTTP timeout slider (ms)
        var httpTimeoutSlider = new IntSlider(fieldX, fy, fieldW, buttonHeight,
            "HTTP Timeout: ", 1000, 30000, 1000, scriptHttpTimeoutMs, val -> scriptHttpTimeoutMs = val);
        this.m_142416_(httpTimeoutSlider);
        addTooltipArea(fieldX, fy, fieldW, buttonHeight, "Request timeout for webhook POST/commands (milliseconds).", "Typical: 5000–10000 ms");

        fy += spacing;
        // Each command box is seeded from and writes back to its own field, with a placeholder
        // example and a tooltip listing the substitution tokens.
        scriptCmdUnlockBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Command On Unlock"));
        scriptCmdUnlockBox.m_94199_(Integer.MAX_VALUE);
        scriptCmdUnlockBox.m_94144_(scriptCommandOnUnlock);
    scriptCmdUnlockBox.m_257771_(Component.m_237113_("/cmd {player} {quest_title}"));
        scriptCmdUnlockBox.m_94151_(s -> scriptCommandOnUnlock = s);
        this.m_142416_(scriptCmdUnlockBox);
        addTooltipArea(fieldX, fy, fieldW, 18, "Server command executed when a quest is unlocked.", "Placeholders: {player} {uuid} {quest_id} {quest_title} {group} {timestamp}");

        fy += spacing;
        scriptCmdStartedBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Command On Started"));
        scriptCmdStartedBox.m_94199_(Integer.MAX_VALUE);
        scriptCmdStartedBox.m_94144_(scriptCommandOnStarted);
    scriptCmdStartedBox.m_257771_(Component.m_237113_("/cmd {player} {quest_id}"));
        scriptCmdStartedBox.m_94151_(s -> scriptCommandOnStarted = s);
        this.m_142416_(scriptCmdStartedBox);
        addTooltipArea(fieldX, fy, fieldW, 18, "Command when a quest is first started.", "Placeholders: {player} {uuid} {quest_id} {quest_title} {group} {timestamp}");

        fy += spacing;
        scriptCmdProgressBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Command On Progress"));
        scriptCmdProgressBox.m_94199_(Integer.MAX_VALUE);
        scriptCmdProgressBox.m_94144_(scriptCommandOnProgress);
    scriptCmdProgressBox.m_257771_(Component.m_237113_("/cmd {player} {quest_id} progress"));
        scriptCmdProgressBox.m_94151_(s -> scriptCommandOnProgress = s);
        this.m_142416_(scriptCmdProgressBox);
        addTooltipArea(fieldX, fy, fieldW, 18, "Command on progress updates (can be noisy).", "Placeholders: {player} {uuid} {quest_id} {quest_title} {group} {timestamp}");

        fy += spacing;
        scriptCmdCompleteBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Command On Complete"));
        scriptCmdCompleteBox.m_94199_(Integer.MAX_VALUE);
        scriptCmdCompleteBox.m_94144_(scriptCommandOnComplete);
    scriptCmdCompleteBox.m_257771_(Component.m_237113_("/cmd {player} completed {quest_title}"));
        scriptCmdCompleteBox.m_94151_(s -> scriptCommandOnComplete = s);
        this.m_142416_(scriptCmdCompleteBox);
        addTooltipArea(fieldX, fy, fieldW, 18, "Command when a quest is completed.", "Placeholders: {player} {uuid} {quest_id} {quest_title} {group} {timestamp}");

        fy += spacing;
        scriptCmdRewardBox = new EditBox(this.f_96547_, fieldX, fy, fieldW, 18, Component.m_237113_("Command On Reward Claimed"));
        scriptCmdRewardBox.m_94199_(Integer.MAX_VALUE);
        scriptCmdRewardBox.m_94144_(scriptCommandOnRewardClaimed);
    scriptCmdRewardBox.m_257771_(Component.m_237113_("/cmd {player} reward {quest_id}"));
        scriptCmdRewardBox.m_94151_(s -> scriptCommandOnRewardClaimed = s);
        this.m_142416_(scriptCmdRewardBox);
        addTooltipArea(fieldX, fy, fieldW, 18, "Command when a reward is claimed.", "Placeholders: {player} {uuid} {quest_id} {quest_title} {group} {timestamp}");
    }

    /**
     * Restores built-in defaults for the current tab's fields only, then clears and rebuilds so
     * the controls show them. Nothing is written to ClientConfig or QuestoryConfig here, so Cancel
     * after Reset keeps the stored values.
     */
    private void resetCurrentTab() {
    switch (currentTab) {
            case HUD -> {
                // Offsets go back to 10 px from the top-left corner, matching the default
                // position.
                hudPosition = "TOP_LEFT";
                hudScale = 1.0f;
                hudOpacity = 80;
                hudCompactMode = false;
                hudShowIcons = true;
                hudShowProgressBars = true;
                hudOffsetX = 10;
                hudOffsetY = 10;
            }
            case NOTIFICATIONS -> {
                enableNotifications = true;
                enableSounds = true;
                enableTitles = true;
                enableChatMessages = true;
                notifyOnUnlock = true;
                notifyOnReady = true;
                notifyOnComplete = true;
            }
            case DISPLAY -> {
                showProgressPercentage = true;
                useColoredMessages = true;
                showQuestIDInList = false;
            }
            case GENERAL -> {
                // enable map integration, JourneyMap and the advanced editor
                mapIntegrationEnabled = true;
                journeyMapEnabled = true;
                clientEnableAdvancedEditor = true;
            }
            case SERVER -> {
                // Reset server defaults
                autoSaveIntervalTicks = 6000;
                saveOnEveryProgress = false;
                trackCompletionTime = true;
                allowQuestReset = true;
                allowQuestReload = true;
                requireOPForAdmin = true;
                adminPermissionLevel = 2;
                maxQuestsPerPlayer = 1000;
                maxRequirementsPerQuest = 50;
                maxRewardsPerQuest = 20;
                enableAdvancedEditorServer = false;
                advancedEditorRequiresOp = true;
                debugMode = false;
                logQuestProgress = false;
                logQuestCompletion = true;
            }
            case ENVIRONMENT -> {
                observationEnabled = true;
                observationScanIntervalTicks = 10;
                // 5.0 lies on the 0.5 grid of its slider (1 + 8 * 0.5), so it shows unchanged.
                observationMaxLookDistance = 5.0;
                environmentOnlyVisibleQuests = false;
                autoCompleteWhenRequirementsMet = false;
            }
            case TEAMS -> {
                teamSystemEnabled = true;
                teamUseExternalProvider = true;
                teamPreferredProvider = "ftbteams";
                teamFallbackToBuiltIn = true;
                teamDefaultProgressMode = "SHARED";
                teamDefaultRewardMode = "SHARED";
                teamMaxSize = 10;
                teamAllowCreation = true;
                teamRequireAllOnlineDefault = false;
                teamSyncProgressDelay = 20;
            }
            case DAILY -> {
                dailyEnable = false;
                dailyFetchOnWorldLoad = true;
                dailyFetchIntervalMinutes = 0;
                dailyCacheTtlMinutes = 1440;
                dailyOfflineFallback = "use_cache";
                dailyRolloverHour = 0;
                dailyTimeZone = "UTC";
                dailyGroupName = "Daily";
                dailyTagKey = "daily";
                dailyPrefixQuestIds = "daily_";
                dailyMaxActiveQuests = 0;
                dailyCompletionMode = "ALL";
                dailyMinQuestsToComplete = 0;
                dailyStoreHistory = true;
                // Both URL buffers become empty; the rebuild below reseeds the text boxes from
                // them, and saving then stores an empty primary URL and an empty backup list.
                dailyRemoteUrl = "";
                dailyBackupUrlsCsv = "";
            }
            case SCRIPTING -> {
                scriptIntegrationEnabled = false;
                scriptAllowExternalHttp = false;
                scriptEmitOnUnlock = true;
                scriptEmitOnStarted = true;
                scriptEmitOnProgress = false;
                scriptEmitOnCompleted = true;
                scriptEmitOnRewardClaimed = true;
                scriptWebhookUrl = "";
                // 5000 is on the timeout slider's 1000-step grid.
                scriptHttpTimeoutMs = 5000;
                scriptCommandOnUnlock = "";
                scriptCommandOnStarted = "";
                scriptCommandOnProgress = "";
                scriptCommandOnComplete = "";
                scriptCommandOnRewardClaimed = "";
            }
        }
        // The rebuild is what makes the new values visible, since the widgets only read the fields
        // when they are created.
        m_169413_();
        m_7856_();
    }

    /**
     * Writes HUD and general values to ClientConfig unconditionally, copies the QuestoryConfig
     * fields only when canEditServer is true, then saves the QuestoryConfig instance under a
     * config folder and asks AutoSaveManager to reread it. Permission is checked again here rather
     * than reused from when the tabs were built.
     */
    private void saveAllConfig() {
        // Save client HUD settings to ClientConfig
        ClientConfig.setHudPosition(hudPosition);
        ClientConfig.setHudScale(hudScale);
        ClientConfig.setHudOpacity(hudOpacity);
        ClientConfig.setHudCompactMode(hudCompactMode);
        ClientConfig.setHudShowIcons(hudShowIcons);
        ClientConfig.setHudShowProgressBars(hudShowProgressBars);
        ClientConfig.setHudOffsetX(hudOffsetX);
        ClientConfig.setHudOffsetY(hudOffsetY);

        // Load config instance
        QuestoryConfig config = QuestoryConfig.getInstance();

        // Write notifications/display only if permitted (server authoritative)
        boolean permitted = canEditServer();
        // Notification and display values live in QuestoryConfig, so they share the permission
        // rule of the server tabs.
        if (permitted) {
            config.enableQuestNotifications = enableNotifications;
            config.enableQuestSounds = enableSounds;
            config.enableQuestTitles = enableTitles;
            config.enableQuestChatMessages = enableChatMessages;
            config.notifyOnQuestUnlock = notifyOnUnlock;
            config.notifyOnQuestReady = notifyOnReady;
            config.notifyOnQuestComplete = notifyOnComplete;
            config.showProgressPercentage = showProgressPercentage;
            config.useColoredMessages = useColoredMessages;
            config.showQuestIDInList = showQuestIDInList;
        }

    // Write general/client fields back
    ClientConfig.setMapIntegrationEnabled(mapIntegrationEnabled);
    ClientConfig.setJourneyMapEnabled(journeyMapEnabled);
    ClientConfig.setClientEnableAdvancedEditor(clientEnableAdvancedEditor);

    // Write server/common only if permitted
    if (permitted) {
    config.autoSaveIntervalTicks = autoSaveIntervalTicks;
    config.saveOnEveryProgress = saveOnEveryProgress;
    config.trackCompletionTime = trackCompletionTime;
    config.allowQuestReset = allowQuestReset;
    config.allowQuestReload = allowQuestReload;
    config.requireOPForAdmin = requireOPForAdmin;
    config.adminPermissionLevel = adminPermissionLevel;
    config.maxQuestsPerPlayer = maxQuestsPerPlayer;
    config.maxRequirementsPerQuest = maxRequirementsPerQuest;
    config.maxRewardsPerQuest = maxRewardsPerQuest;
    config.enableAdvancedEditor = enableAdvancedEditorServer;
    config.advancedEditorRequiresOp = advancedEditorRequiresOp;
    config.enableEditorAutoSave = enableEditorAutoSave;
    config.debugMode = debugMode;
    config.logQuestProgress = logQuestProgress;
    config.logQuestCompletion = logQuestCompletion;

    // Environment
    config.observationEnabled = observationEnabled;
    config.observationScanIntervalTicks = observationScanIntervalTicks;
    config.observationMaxLookDistance = observationMaxLookDistance;
    config.environmentOnlyVisibleQuests = environmentOnlyVisibleQuests;
    config.autoCompleteWhenRequirementsMet = autoCompleteWhenRequirementsMet;

    // Teams
    config.teamSystemEnabled = teamSystemEnabled;
    config.teamUseExternalProvider = teamUseExternalProvider;
    config.teamPreferredProvider = teamPreferredProvider;
    config.teamFallbackToBuiltIn = teamFallbackToBuiltIn;
    config.teamDefaultProgressMode = teamDefaultProgressMode;
    config.teamDefaultRewardMode = teamDefaultRewardMode;
    config.teamMaxSize = teamMaxSize;
    config.teamAllowCreation = teamAllowCreation;
    config.teamRequireAllOnlineDefault = teamRequireAllOnlineDefault;
    config.teamSyncProgressDelay = teamSyncProgressDelay;
    // Daily
    config.dailyEnable = dailyEnable;
    config.dailyFetchOnWorldLoad = dailyFetchOnWorldLoad;
    config.dailyFetchIntervalMinutes = dailyFetchIntervalMinutes;
    config.dailyCacheTtlMinutes = dailyCacheTtlMinutes;
    config.dailyOfflineFallback = dailyOfflineFallback;
    config.dailyRolloverHour = dailyRolloverHour;
    // sanitize timezone
    String tz = dailyTimeZone == null ? "" : dailyTimeZone.trim();
    try { ZoneId.of(tz); } catch (Throwable t) { tz = "UTC"; }
    config.dailyTimeZone = tz;
    config.dailyGroupName = dailyGroupName;
    config.dailyTagKey = dailyTagKey;
    config.dailyPrefixQuestIds = dailyPrefixQuestIds;
    config.dailyMaxActiveQuests = dailyMaxActiveQuests;
    config.dailyCompletionMode = dailyCompletionMode;
    config.dailyMinQuestsToComplete = dailyMinQuestsToComplete;
    config.dailyStoreHistory = dailyStoreHistory;
    Predicate<String> urlOk = s -> {
        if (s == null) return false;
        String u = s.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    };
    // An invalid primary URL is stored as empty rather than stopping the save.
    config.dailyRemoteUrl = urlOk.test(dailyRemoteUrl) ? dailyRemoteUrl.trim() : "";
    List<String> list = new ArrayList<>();
    if (dailyBackupUrlsCsv != null && !dailyBackupUrlsCsv.isBlank()) {
        for (String s : dailyBackupUrlsCsv.split(",")) {
            String t = s.trim();
            if (!t.isEmpty() && urlOk.test(t)) list.add(t);
        }
    }
    config.dailyBackupUrls = list;

    // Scripting
    config.scriptIntegrationEnabled = scriptIntegrationEnabled;
    config.scriptAllowExternalHttp = scriptAllowExternalHttp;
    config.scriptEmitOnUnlock = scriptEmitOnUnlock;
    config.scriptEmitOnStarted = scriptEmitOnStarted;
    config.scriptEmitOnProgress = scriptEmitOnProgress;
    config.scriptEmitOnCompleted = scriptEmitOnCompleted;
    config.scriptEmitOnRewardClaimed = scriptEmitOnRewardClaimed;
    config.scriptWebhookUrl = scriptWebhookUrl;
    config.scriptHttpTimeoutMs = scriptHttpTimeoutMs;
    config.scriptCommandOnUnlock = scriptCommandOnUnlock;
    config.scriptCommandOnStarted = scriptCommandOnStarted;
    config.scriptCommandOnProgress = scriptCommandOnProgress;
    config.scriptCommandOnComplete = scriptCommandOnComplete;
    config.scriptCommandOnRewardClaimed = scriptCommandOnRewardClaimed;
    }

        // Save to disk
        try {
            // Resolves a config subfolder of the directory in f_91069_ and saves the whole
            // QuestoryConfig instance there, including fields left untouched when permission was
            // missing. An exception from the save skips the AutoSaveManager refresh; any exception
            // is printed to standard error and swallowed, so Save still closes the screen.
            Path configPath = f_96541_.f_91069_.toPath().resolve("config");
            QuestoryConfig.save(configPath);
            // Also propagate the new config into the AutoSaveManager
            AutoSaveManager.getInstance().refreshConfigFromQuestoryConfig();
        } catch (Exception e) {
            System.err.println("[Questory] Failed to save config: " + e.getMessage());
        }
    }

    /**
     * Draws in layers: a translucent full-screen backdrop, the title at y 40, the current tab's
     * extra drawing, the widgets through the superclass call, and tooltips last so they cover the
     * widgets. The HUD preview is therefore drawn beneath the buttons.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0101010);

        // Title
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 40, 0xFFFFFF);

        // Tab content
        if (currentTab == ConfigTab.HUD) {
            renderHudTabContent(graphics, mouseX, mouseY, partialTick);
        } else if (currentTab == ConfigTab.GENERAL) {
            renderGeneralTabContent(graphics);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Tooltips (draw last)
        if (tooltipAreas != null) {
            for (var ta : tooltipAreas) {
                // Edges are inclusive, so an area at x 100 with width 200 answers for x 100
                // through 300. If areas overlap, each matching tooltip is drawn, later ones on
                // top.
                if (mouseX >= ta.x() && mouseX <= ta.x() + ta.w() && mouseY >= ta.y() && mouseY <= ta.y() + ta.h()) {
                    drawSimpleTooltip(graphics, mouseX + 12, mouseY + 12, ta.lines());
                }
            }
        }
    }

    /**
     * Stores the rectangle with its lines; a call with no lines is ignored so the render loop
     * never meets an empty tooltip.
     */
    private void addTooltipArea(int x, int y, int w, int h, String... lines) {
        if (lines == null || lines.length == 0) return;
        tooltipAreas.add(new TooltipArea(x, y, w, h, Arrays.asList(lines)));
    }

    /**
     * Sizes the box to the widest line plus 5 px padding on each side and 10 px per line. Two
     * lines whose widest measures 150 px give a 160 by 30 box with its corner at the given point,
     * drawn as a dark fill, four 1 px borders and white text.
     */
    private void drawSimpleTooltip(GuiGraphics g, int x, int y, List<String> lines) {
        if (lines == null || lines.isEmpty()) return;
        int maxW = 0;
        for (String s : lines) maxW = Math.max(maxW, this.f_96547_.m_92895_(s));
        int pad = 5;
        int w = maxW + pad * 2;
        int h = lines.size() * 10 + pad * 2;
        // background
        g.m_280509_(x, y, x + w, y + h, 0xE0151515);
        // border
        g.m_280509_(x, y, x + w, y + 1, 0xFF404040);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF404040);
        g.m_280509_(x, y, x + 1, y + h, 0xFF404040);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF404040);
        int ty = y + pad;
        for (String s : lines) {
            g.m_280488_(this.f_96547_, s, x + pad, ty, 0xFFFFFFFF);
            ty += 10;
        }
    }

    private void renderHudTabContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = this.f_96543_ / 2;

        // Instructions
        String instruction = "Click and drag the HUD preview to reposition it";
        // The instruction sits at f_96544_ - 50, 20 px above the bottom button row at f_96544_ -
        // 30.
        graphics.m_280137_(this.f_96547_, instruction, centerX, this.f_96544_ - 50, 0xAAAAFF);

        // Scale value
        String scaleText = String.format("Scale: %.1fx", hudScale);
        graphics.m_280137_(this.f_96547_, scaleText, centerX, 78, 0xFFFFFF);

        // Opacity value
        String opacityText = String.format("Opacity: %d%%", hudOpacity);
        graphics.m_280137_(this.f_96547_, opacityText, centerX, 103, 0xFFFFFF);

        // Render HUD preview
        renderHudPreview(graphics, partialTick);
    }

    /**
     * Static hint lines at y 200, 215 and 235, below the General tab's three toggles, which end at
     * 60 + 2 * 25 + 20 = 130.
     */
    private void renderGeneralTabContent(GuiGraphics graphics) {
        int centerX = this.f_96543_ / 2;
        int startY = 200;

        graphics.m_280137_(this.f_96547_, "Additional settings can be configured in:", centerX, startY, 0xCCCCCC);
        graphics.m_280137_(this.f_96547_, "config/questory-common.json", centerX, startY + 15, 0xFFAA00);
        graphics.m_280137_(this.f_96547_, "Use /quest reload to apply changes", centerX, startY + 35, 0x88FF88);
    }

    /**
     * Swaps the unsaved HUD fields into ClientConfig around the QuestHudOverlay.render call, then
     * puts back what was stored before, so the preview shows the edits while the stored HUD values
     * change only through saveAllConfig.
     */
    private void renderHudPreview(GuiGraphics graphics, float partialTick) {
        // Save current config values
        String oldPos = ClientConfig.getHudPosition();
        float oldScale = ClientConfig.getHudScale();
        int oldOpacity = ClientConfig.getHudOpacity();
        boolean oldCompact = ClientConfig.isHudCompactMode();
        boolean oldIcons = ClientConfig.isHudShowIcons();
        boolean oldBars = ClientConfig.isHudShowProgressBars();
        int oldOffsetX = ClientConfig.getHudOffsetX();
        int oldOffsetY = ClientConfig.getHudOffsetY();

        // Temporarily set preview values
        ClientConfig.setHudPosition(hudPosition);
        ClientConfig.setHudScale(hudScale);
        ClientConfig.setHudOpacity(hudOpacity);
        ClientConfig.setHudCompactMode(hudCompactMode);
        ClientConfig.setHudShowIcons(hudShowIcons);
        ClientConfig.setHudShowProgressBars(hudShowProgressBars);
        ClientConfig.setHudOffsetX(hudOffsetX);
        ClientConfig.setHudOffsetY(hudOffsetY);

        // Render the HUD preview
        QuestHudOverlay.render(graphics, partialTick);

        // Restore original values
        ClientConfig.setHudPosition(oldPos);
        ClientConfig.setHudScale(oldScale);
        ClientConfig.setHudOpacity(oldOpacity);
        ClientConfig.setHudCompactMode(oldCompact);
        ClientConfig.setHudShowIcons(oldIcons);
        ClientConfig.setHudShowProgressBars(oldBars);
        ClientConfig.setHudOffsetX(oldOffsetX);
        ClientConfig.setHudOffsetY(oldOffsetY);

        // Draw drag indicator if dragging
        if (draggingHud) {
            drawDragIndicator(graphics);
        }
    }

    /**
     * Recomputes the panel rectangle the same way as the press handler m_6375_: 240 by 100, or 200
     * wide in compact mode, placed from the anchored corner by the offsets. Example: TOP_RIGHT on
     * a 480-wide screen with offset 10 puts x at 480 - 240 - 10 = 230. The four fills draw a 2 px
     * translucent green frame just outside that rectangle. Both copies of this geometry must
     * change together.
     */
    private void drawDragIndicator(GuiGraphics graphics) {
        int panelWidth = hudCompactMode ? 200 : 240;
        int panelHeight = 100;
        int hudX, hudY;

        switch (hudPosition) {
            case "TOP_RIGHT" -> {
                hudX = this.f_96543_ - panelWidth - hudOffsetX;
                hudY = hudOffsetY;
            }
            case "BOTTOM_LEFT" -> {
                hudX = hudOffsetX;
                hudY = this.f_96544_ - panelHeight - hudOffsetY;
            }
            case "BOTTOM_RIGHT" -> {
                hudX = this.f_96543_ - panelWidth - hudOffsetX;
                hudY = this.f_96544_ - panelHeight - hudOffsetY;
            }
            default -> {
                hudX = hudOffsetX;
                hudY = hudOffsetY;
            }
        }

        // Draw border to indicate dragging
        int borderColor = 0x8800FF00;
        graphics.m_280509_(hudX - 2, hudY - 2, hudX + panelWidth + 2, hudY, borderColor);
        graphics.m_280509_(hudX - 2, hudY + panelHeight, hudX + panelWidth + 2, hudY + panelHeight + 2, borderColor);
        graphics.m_280509_(hudX - 2, hudY, hudX, hudY + panelHeight, borderColor);
        graphics.m_280509_(hudX + panelWidth, hudY, hudX + panelWidth + 2, hudY + panelHeight, borderColor);
    }

    /**
     * Only a left press (button 0) inside the computed panel while on the HUD tab starts a drag
     * and is consumed; it records the press point and the offsets at that moment. Every other
     * press falls through to the inherited handling so the widgets still receive it.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Check if clicking on HUD preview area (only in HUD tab)
        if (currentTab == ConfigTab.HUD && button == 0) {
            int panelWidth = hudCompactMode ? 200 : 240;
            int panelHeight = 100;
            int hudX, hudY;

            switch (hudPosition) {
                case "TOP_RIGHT" -> {
                    hudX = this.f_96543_ - panelWidth - hudOffsetX;
                    hudY = hudOffsetY;
                }
                case "BOTTOM_LEFT" -> {
                    hudX = hudOffsetX;
                    hudY = this.f_96544_ - panelHeight - hudOffsetY;
                }
                case "BOTTOM_RIGHT" -> {
                    hudX = this.f_96543_ - panelWidth - hudOffsetX;
                    hudY = this.f_96544_ - panelHeight - hudOffsetY;
                }
                default -> {
                    hudX = hudOffsetX;
                    hudY = hudOffsetY;
                }
            }

            if (mouseX >= hudX && mouseX <= hudX + panelWidth && mouseY >= hudY && mouseY <= hudY + panelHeight) {
                draggingHud = true;
                dragStartX = (int) mouseX;
                dragStartY = (int) mouseY;
                originalOffsetX = hudOffsetX;
                originalOffsetY = hudOffsetY;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Ends an active drag on a left release anywhere and consumes that release; the offsets keep
     * their last dragged values.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingHud) {
            draggingHud = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Offsets are rebuilt from the press-time values plus the total pointer movement, then clamped
     * to 0 through half the screen extent. Example on a 480-wide screen, TOP_RIGHT anchor, offset
     * 10 at press: moving 30 px right gives 10 - 30 = -20, clamped to 0, so the panel stops at the
     * right edge; moving 30 px left gives 40.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingHud) {
            int deltaX = (int) (mouseX - dragStartX);
            int deltaY = (int) (mouseY - dragStartY);

            // Offsets are measured from the anchored edge, so right/bottom anchors invert the drag direction
            if (hudPosition.contains("RIGHT")) {
                hudOffsetX = Math.max(0, Math.min(this.f_96543_ / 2, originalOffsetX - deltaX));
            } else {
                hudOffsetX = Math.max(0, Math.min(this.f_96543_ / 2, originalOffsetX + deltaX));
            }

            if (hudPosition.contains("BOTTOM")) {
                hudOffsetY = Math.max(0, Math.min(this.f_96544_ / 2, originalOffsetY - deltaY));
            } else {
                hudOffsetY = Math.max(0, Math.min(this.f_96544_ / 2, originalOffsetY + deltaY));
            }

            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Returns to the parent without saving, the same as Cancel.
     */
    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }
}
