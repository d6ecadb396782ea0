/*
 * Lays out a column of buttons that open the auto-save config and history screens (each given this
 * screen as parent), toggle pausing in the AutoSaveManager instance, and send diagnostics through
 * f_91074_.m_213846_. On every render, a fixed panel below the buttons re-reads the manager's
 * config and status. The Close button calls m_7379_, which switches back to parent.
 */
package org.braretec.questory.client.gui.editor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Unified settings screen for all editor functionality.
 * Consolidates auto-save settings and diagnostics.
 */
public class EditorSettingsScreen extends Screen {

    private final Screen parent;
    /**
     * Fetched once at construction and queried live on each click and render.
     */
    private final AutoSaveManager autoSaveManager;

    private Button autoSaveConfigBtn;
    private Button autoSaveHistoryBtn;
    private Button pauseResumeBtn;
    private Button diagnosticsBtn;
    private Button closeBtn;

    public EditorSettingsScreen(Screen parent) {
        super(Component.m_237113_("Editor Settings"));
        this.parent = parent;
        this.autoSaveManager = AutoSaveManager.getInstance();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The buttons land at y 80, 120, 160 and 200, and the Close button at 260 after an extra
        // 20-pixel gap.
        int centerX = this.f_96543_ / 2;
        int startY = 80;
        int btnWidth = 300;
        int btnHeight = 30;
        int spacing = 40;

        int y = startY;

        // Auto-save configuration
        autoSaveConfigBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("⚙ Auto-Save Configuration"), btn -> {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new AutoSaveConfigScreen(this));
            }
        }).m_252987_(centerX - btnWidth / 2, y, btnWidth, btnHeight).m_253136_());
        y += spacing;

        // Auto-save history
        autoSaveHistoryBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("📜 View Auto-Save History"), btn -> {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new AutoSaveHistoryScreen(this));
            }
        }).m_252987_(centerX - btnWidth / 2, y, btnWidth, btnHeight).m_253136_());
        y += spacing;

        // Pause/Resume auto-save
        updatePauseResumeButton();
        // On the first layout the call above does nothing because pauseResumeBtn is still null, so
        // the label here is chosen from isPaused() directly.
        pauseResumeBtn = this.m_142416_(Button.m_253074_(Component.m_237113_(autoSaveManager.isPaused() ? "▶ Resume Auto-Save" : "⏸ Pause Auto-Save"), btn -> {
            if (autoSaveManager.isPaused()) {
                autoSaveManager.resumeAutoSave();
            } else {
                autoSaveManager.pauseAutoSave();
            }
            // Relabels the button in place from the new state instead of rebuilding the screen.
            updatePauseResumeButton();
            // The status message is sent only when f_91074_ exists; the toggle itself happens
            // regardless.
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_(
                    autoSaveManager.isPaused() ? "§eAuto-save paused" : "§aAuto-save resumed"));
            }
        }).m_252987_(centerX - btnWidth / 2, y, btnWidth, btnHeight).m_253136_());
        y += spacing;

        // Diagnostics
        diagnosticsBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("🔍 Performance Diagnostics"), btn -> {
            showDiagnostics();
        }).m_252987_(centerX - btnWidth / 2, y, btnWidth, btnHeight).m_253136_());
        y += spacing + 20;

        // Close button
        closeBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), btn -> {
            this.m_7379_();
        }).m_252987_(centerX - 60, y, 120, 20).m_253136_());
    }

    /**
     * The null check is needed because layout calls this before pauseResumeBtn is first assigned.
     */
    private void updatePauseResumeButton() {
        if (pauseResumeBtn != null) {
            pauseResumeBtn.m_93666_(Component.m_237113_(
                autoSaveManager.isPaused() ? "▶ Resume Auto-Save" : "⏸ Pause Auto-Save"));
        }
    }

    private void showDiagnostics() {
        // When f_91074_ is null nothing is reported, since every diagnostic line is sent through
        // it.
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_213846_(Component.m_237113_("§e=== Editor Diagnostics ==="));
            this.f_96541_.f_91074_.m_213846_(Component.m_237113_("§f" + autoSaveManager.getDebugInfo()));
            this.f_96541_.f_91074_.m_213846_(Component.m_237113_("§fRegistered Editors: " + autoSaveManager.getRegisteredCount()));
            this.f_96541_.f_91074_.m_213846_(Component.m_237113_("§fHistory Entries: " + autoSaveManager.getAutoSaveHistory().size()));
            this.f_96541_.f_91074_.m_213846_(Component.m_237113_("§fStatus: " + autoSaveManager.getStatusString()));

            // Memory usage
            Runtime runtime = Runtime.getRuntime();
            // Whole mebibytes, truncated; for example, 1,610,612,736 used bytes shows as 1536.
            long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
            long maxMemory = runtime.maxMemory() / 1024 / 1024;
            this.f_96541_.f_91074_.m_213846_(Component.m_237113_(String.format(
                "§fMemory: %dMB / %dMB", usedMemory, maxMemory)));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Title
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFFFF);
        graphics.m_280137_(this.f_96547_, "§7Configure auto-save behavior and view history", this.f_96543_ / 2, 35, 0xFFAAAAAA);

        // Info panel
        int panelWidth = 500;
        int panelHeight = 100;
        int panelX = (this.f_96543_ / 2) - (panelWidth / 2);
        int panelY = 320;
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xAA000000);

        // Draw info section
        AutoSaveManager.AutoSaveConfig config = autoSaveManager.getConfig();
        String[] statusLines = {
            "§7=== Current Status ===",
            "§fAuto-Save: " + (config.enabled ? "§aEnabled" : "§cDisabled"),
            "§fInterval: §e" + config.intervalSeconds + "s §7| Max Auto-Saves: §e" + config.maxAutoSaves,
            "§fPurge After: §e" + config.purgeAfterDays + " days",
            "§fRegistered Editors: §e" + autoSaveManager.getRegisteredCount(),
            "§fLast Save: §e" + autoSaveManager.getStatusString()
        };

        int lineY = panelY + 10;
        for (String line : statusLines) {
            graphics.m_280137_(this.f_96547_, line, this.f_96543_ / 2, lineY, 0xFFFFFFFF);
            lineY += 13;
        }

        // Called last so the buttons draw over the background and text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
