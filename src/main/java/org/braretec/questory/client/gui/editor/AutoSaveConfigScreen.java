/*
 * Edits auto-save settings on a working copy of the manager's config and pushes that copy back
 * only when Save passes validation. The constructor takes the copy. m_7856_ lays out one centred
 * column in which the toggle buttons flip booleans on the copy at once, while the three numeric
 * fields keep text that is parsed only in save. Reset Defaults rewrites both the copy and the
 * widget text. Cancel and a successful Save both return to the parent through m_7379_, and
 * m_88315_ draws labels, a fixed info panel and the manager's live status each frame.
 */
package org.braretec.questory.client.gui.editor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Configuration screen for auto-save settings
 */
public class AutoSaveConfigScreen extends Screen {

    /**
     * Screen restored by m_7379_, which runs after a successful Save, on Cancel, and on any other
     * path that calls it.
     */
    private final Screen parent;
    /**
     * Shared manager from getInstance(); it supplies the starting config and the status text, and
     * only save writes back to it.
     */
    private final AutoSaveManager autoSaveManager;

    // Widgets
    private EditBox intervalField;
    private EditBox maxAutoSavesField;
    private EditBox purgeDaysField;
    private Button enabledToggleBtn;
    private Button focusLossToggleBtn;
    private Button entitySwitchToggleBtn;
    private Button saveBtn;
    private Button cancelBtn;
    private Button resetBtn;

    // Working copy of config
    private AutoSaveManager.AutoSaveConfig workingConfig;

    public AutoSaveConfigScreen(Screen parent) {
        super(Component.m_237113_("Auto-Save Configuration"));
        this.parent = parent;
        this.autoSaveManager = AutoSaveManager.getInstance();
        // Edits go to this copy, so Cancel leaves the manager's config untouched; only save passes
        // it to updateConfig.
        this.workingConfig = autoSaveManager.getConfig().copy();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // All rows share one x: the 200-wide column starts at centerX - 100, so on a 400-wide
        // screen it spans 100 to 300.
        int centerX = this.f_96543_ / 2;
        int startY = 60;
        int fieldWidth = 200;
        int spacing = 35;

        int y = startY;

        // Enabled toggle
        enabledToggleBtn = this.m_142416_(
            Button.m_253074_(
                Component.m_237113_("Auto-Save: " + (workingConfig.enabled ? "§aEnabled" : "§cDisabled")),
                b -> {
                    // Flips the working copy at once and relabels the button in the same format
                    // used for its first label.
                    workingConfig.enabled = !workingConfig.enabled;
                    b.m_93666_(Component.m_237113_("Auto-Save: " + (workingConfig.enabled ? "§aEnabled" : "§cDisabled")));
                }
            ).m_252987_(centerX - fieldWidth / 2, y, fieldWidth, 20).m_253136_()
        );

        y += spacing;

        // Interval field
        intervalField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, y, fieldWidth, 20, Component.m_237113_("Interval"));
        intervalField.m_94144_(String.valueOf(workingConfig.intervalSeconds));
        intervalField.m_257771_(Component.m_237113_("Seconds between auto-saves (min: 5)"));
        // The predicate accepts only digit strings, empty included, so save can still meet an
        // empty or overlong value and relies on its NumberFormatException catch.
        intervalField.m_94153_(s -> s.matches("\\d*"));
        this.m_142416_(intervalField);

        y += spacing;

        // Max auto-saves field
        maxAutoSavesField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, y, fieldWidth, 20, Component.m_237113_("Max Auto-Saves"));
        maxAutoSavesField.m_94144_(String.valueOf(workingConfig.maxAutoSaves));
        maxAutoSavesField.m_257771_(Component.m_237113_("Max auto-save entries per entity"));
        maxAutoSavesField.m_94153_(s -> s.matches("\\d*"));
        this.m_142416_(maxAutoSavesField);

        y += spacing;

        // Purge days field
        purgeDaysField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, y, fieldWidth, 20, Component.m_237113_("Purge Days"));
        purgeDaysField.m_94144_(String.valueOf(workingConfig.purgeAfterDays));
        purgeDaysField.m_257771_(Component.m_237113_("Delete auto-saves older than (days)"));
        purgeDaysField.m_94153_(s -> s.matches("\\d*"));
        this.m_142416_(purgeDaysField);

        y += spacing;

        // Save on focus loss toggle
        focusLossToggleBtn = this.m_142416_(
            Button.m_253074_(
                Component.m_237113_("Save on Focus Loss: " + (workingConfig.saveOnFocusLoss ? "§aYes" : "§7No")),
                b -> {
                    workingConfig.saveOnFocusLoss = !workingConfig.saveOnFocusLoss;
                    b.m_93666_(Component.m_237113_("Save on Focus Loss: " + (workingConfig.saveOnFocusLoss ? "§aYes" : "§7No")));
                }
            ).m_252987_(centerX - fieldWidth / 2, y, fieldWidth, 20).m_253136_()
        );

        // A smaller step than spacing, because m_88315_ draws no label above the two last toggles;
        // only the rows at 60, 95, 130 and 165 get labels.
        y += 25;

        // Save on entity switch toggle
        entitySwitchToggleBtn = this.m_142416_(
            Button.m_253074_(
                Component.m_237113_("Save on Entity Switch: " + (workingConfig.saveOnEntitySwitch ? "§aYes" : "§7No")),
                b -> {
                    workingConfig.saveOnEntitySwitch = !workingConfig.saveOnEntitySwitch;
                    b.m_93666_(Component.m_237113_("Save on Entity Switch: " + (workingConfig.saveOnEntitySwitch ? "§aYes" : "§7No")));
                }
            ).m_252987_(centerX - fieldWidth / 2, y, fieldWidth, 20).m_253136_()
        );

        // The bottom row lands at y 280, just above the info panel that the draw method places at
        // a fixed y of 310, or higher when the screen is too short to show it there.
        y += spacing + 20;
        // With a screen height of 250 the row moves from 280 up to 228, keeping the 20-high
        // buttons on screen.
        y = Math.min(y, this.f_96544_ - 22);

        // Bottom buttons
        int btnWidth = 90;
        int btnSpacing = 10;
        // 90 * 3 + 10 * 2 = 290, so the row starts at centerX - 145 and the three buttons sit at
        // offsets 0, 100 and 200.
        int totalBtnWidth = btnWidth * 3 + btnSpacing * 2;
        int btnStartX = centerX - totalBtnWidth / 2;

        saveBtn = this.m_142416_(
            Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(btnStartX, y, btnWidth, 20).m_253136_()
        );

        resetBtn = this.m_142416_(
            Button.m_253074_(Component.m_237113_("Reset Defaults"), b -> resetDefaults())
                .m_252987_(btnStartX + btnWidth + btnSpacing, y, btnWidth, 20).m_253136_()
        );

        cancelBtn = this.m_142416_(
            Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(btnStartX + (btnWidth + btnSpacing) * 2, y, btnWidth, 20).m_253136_()
        );

        y += spacing + 10;
    }

    /**
     * Parses all three fields before touching the working copy, then checks interval, max and
     * purge in that order and stops at the first failure, so a failed save leaves the numeric
     * values unchanged while toggle changes stay in the copy. An empty field or a digit string
     * beyond int range throws NumberFormatException and lands in the catch. Feedback goes through
     * f_96541_.f_91074_; when either is null the failure is silent and the screen stays open.
     */
    private void save() {
        try {
            int newInterval = Integer.parseInt(intervalField.m_94155_());
            int newMaxAutoSaves = Integer.parseInt(maxAutoSavesField.m_94155_());
            int newPurgeDays = Integer.parseInt(purgeDaysField.m_94155_());

            // Validate
            if (newInterval < 5) {
                // Show error
                if (f_96541_ != null && f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_213846_(
                        Component.m_237113_("§cInterval must be at least 5 seconds")
                    );
                }
                return;
            }

            if (newMaxAutoSaves < 1) {
                if (f_96541_ != null && f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_213846_(
                        Component.m_237113_("§cMax auto-saves must be at least 1")
                    );
                }
                return;
            }

            if (newPurgeDays < 1) {
                if (f_96541_ != null && f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_213846_(
                        Component.m_237113_("§cPurge days must be at least 1")
                    );
                }
                return;
            }

            // Apply changes
            workingConfig.intervalSeconds = newInterval;
            workingConfig.maxAutoSaves = newMaxAutoSaves;
            workingConfig.purgeAfterDays = newPurgeDays;

            // Hands over the whole working copy, toggle changes included, before the screen
            // closes.
            autoSaveManager.updateConfig(workingConfig);

            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_213846_(
                    Component.m_237113_("§aAuto-save configuration saved")
                );
            }

            m_7379_();

        } catch (NumberFormatException e) {
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_213846_(
                    Component.m_237113_("§cInvalid number format")
                );
            }
        }
    }

    /**
     * Changes only the working copy and the widgets; nothing reaches the manager until Save, and
     * Cancel still discards it. The values 30, 5 and 7 pass every check in save.
     */
    private void resetDefaults() {
        workingConfig.enabled = true;
        workingConfig.intervalSeconds = 30;
        workingConfig.maxAutoSaves = 5;
        workingConfig.purgeAfterDays = 7;
        workingConfig.saveOnFocusLoss = false;
        workingConfig.saveOnEntitySwitch = true;

        // Update UI
        enabledToggleBtn.m_93666_(Component.m_237113_("Auto-Save: §aEnabled"));
        intervalField.m_94144_("30");
        maxAutoSavesField.m_94144_("5");
        purgeDaysField.m_94144_("7");
        focusLossToggleBtn.m_93666_(Component.m_237113_("Save on Focus Loss: §7No"));
        entitySwitchToggleBtn.m_93666_(Component.m_237113_("Save on Entity Switch: §aYes"));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Labels sit at fixed y values 7 pixels above each widget row (60, 95, 130, 165) and
        // ignore the clamp on the bottom row, so changes to startY or spacing in m_7856_ need
        // matching edits here.
        this.m_280273_(g);

        // Title
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFFFF);

        // Labels
        int centerX = this.f_96543_ / 2;
        int fieldWidth = 200;
        int labelX = centerX - fieldWidth / 2;

        g.m_280488_(this.f_96547_, "Enable/Disable:", labelX, 53, 0xFFAAAAAA);
        g.m_280488_(this.f_96547_, "Interval (seconds):", labelX, 88, 0xFFAAAAAA);
        g.m_280488_(this.f_96547_, "Max Auto-Saves:", labelX, 123, 0xFFAAAAAA);
        g.m_280488_(this.f_96547_, "Purge After (days):", labelX, 158, 0xFFAAAAAA);

        // Info panel
        int infoY = 310;
        int infoWidth = 450;
        int infoX = this.f_96543_ / 2 - infoWidth / 2;

        g.m_280509_(infoX, infoY, infoX + infoWidth, infoY + 90, 0xAA000000);

        String[] infoLines = {
            "§7Auto-Save Configuration",
            "§fInterval: How often editors auto-save (min: 5s)",
            "§fMax Auto-Saves: Number of auto-save entries per entity",
            "§fPurge Days: Delete auto-saves older than this many days",
            "§fFocus Loss: Save when editor loses focus (experimental)",
            "§fEntity Switch: Save when switching between entities (recommended)",
            "§fChanges apply immediately to all open editors"
        };

        int lineY = infoY + 8;
        for (String line : infoLines) {
            g.m_280488_(this.f_96547_, line, infoX + 8, lineY, 0xFFFFFFFF);
            lineY += 11;
        }

        // Status indicator
        String status = autoSaveManager.getStatusString();
        g.m_280137_(this.f_96547_, "§7Current Status: §f" + status,
                    this.f_96543_ / 2, this.f_96544_ - 30, 0xFFFFFFFF);

        // Called last so the widgets draw over the labels and the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Returns to the parent only when the client reference is set; otherwise nothing happens.
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
