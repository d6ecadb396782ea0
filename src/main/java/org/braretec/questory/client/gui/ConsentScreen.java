/*
 * Presents a telemetry choice. Opt In and No Thanks call TelemetryManager's enableTelemetry or
 * disableTelemetry and then m_7379_, which runs the optional onComplete callback and passes parent
 * to the client's m_91152_. A third button flips showingPrivacyDetails, and the render method
 * reads that flag each frame to choose one of two fixed text blocks, so toggling needs no
 * re-layout. The modpack name shown comes from ModpackDetector.detect(), called on every render.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.modpack.ModpackDetector;
import org.braretec.questory.modpack.ModpackInfo;
import org.braretec.questory.telemetry.TelemetryManager;

/**
 * Telemetry consent screen.
 * All users send data to the shared centralized database - no setup required.
 */
public class ConsentScreen extends Screen {

    private final Screen parent;
    private final Runnable onComplete;

    /**
     * Kept as a field, not a local, so that if m_7856_ runs again the privacy button label is
     * built from the current state.
     */
    private boolean showingPrivacyDetails = false;

    public ConsentScreen(Screen parent, Runnable onComplete) {
        super(Component.m_237113_("Questify Telemetry"));
        this.parent = parent;
        this.onComplete = onComplete;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int buttonWidth = 120;
        int buttonHeight = 20;
        // The main buttons span centerX - 130 to centerX - 10 and centerX + 10 to centerX + 130,
        // leaving a 20-pixel gap. The privacy button sits 30 pixels higher and is centred at 160
        // wide.
        int centerX = this.f_96543_ / 2;
        int bottomY = this.f_96544_ - 40;

        // Opt In button (left)
        Button optInButton = Button.m_253074_(
                Component.m_237113_("§a✓ Opt In"),
                btn -> {
                    TelemetryManager.getInstance().enableTelemetry();
                    // Closing right after the choice runs onComplete and leaves the screen in one
                    // step.
                    m_7379_();
                }
        ).m_252987_(centerX - buttonWidth - 10, bottomY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(optInButton);

        // Opt Out button (right)
        Button noThanksButton = Button.m_253074_(
                Component.m_237113_("§7No Thanks"),
                btn -> {
                    TelemetryManager.getInstance().disableTelemetry();
                    m_7379_();
                }
        ).m_252987_(centerX + 10, bottomY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(noThanksButton);

        // Show/hide privacy details button
        Button privacyButton = Button.m_253074_(
                Component.m_237113_(showingPrivacyDetails ? "Hide Details" : "Show Privacy Details"),
                btn -> {
                    showingPrivacyDetails = !showingPrivacyDetails;
                    // The label given at creation is fixed text, so the clicked button is
                    // relabelled here to match the new flag.
                    btn.m_93666_(Component.m_237113_(showingPrivacyDetails ? "Hide Details" : "Show Privacy Details"));
                }
        ).m_252987_(centerX - 80, bottomY - 30, 160, 20).m_253136_();
        this.m_142416_(privacyButton);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen with translucent black (alpha 0xE0) as its own backdrop, instead
        // of the background call the other screens use.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xE0000000);

        int centerX = this.f_96543_ / 2;
        int startY = 40;
        int lineHeight = 12;
        int currentY = startY;

        // Title
        graphics.m_280137_(this.f_96547_, "§l§6Questify Telemetry", centerX, currentY, 0xFFFFFF);
        // Skips two line heights after the title, so the body starts at y = 40 + 24 = 64.
        currentY += lineHeight * 2;

        // Detect modpack for display
        ModpackInfo modpack = ModpackDetector.detect();
        // Runs detection on every frame rather than caching the result.
        String modpackName = modpack.getName();

        if (!showingPrivacyDetails) {
            // Main consent message (concise)
            List<String> lines = new ArrayList<>();
            lines.add("§7Questify can collect anonymous usage data to help");
            lines.add("§7quest designers understand how players interact with quests.");
            lines.add("");
            lines.add("§fDetected Modpack: §e" + modpackName);
            lines.add("");
            lines.add("§7§lCentralized Database - No Setup Needed!");
            lines.add("§7All users send data to a central database.");
            lines.add("");
            lines.add("§aWhat we collect:");
            lines.add("  §7• Which quests you complete");
            lines.add("  §7• How long quests take to complete");
            lines.add("  §7• Which quests you view");
            lines.add("  §7• Anonymous session data");
            lines.add("");
            lines.add("§cWhat we DON'T collect:");
            lines.add("  §7• Your username or Minecraft account");
            lines.add("  §7• Your IP address");
            lines.add("  §7• Any personal information");
            lines.add("");
            lines.add("§7You can change this later via:");
            lines.add("  §f/questory telemetry optin§7 or §f/questory telemetry optout");

            // The section-sign codes in each string set colour and bold per line, overriding the
            // white default. The 21 lines of this block start at y 64 and end at 64 + 20 * 12 =
            // 304.
            for (String line : lines) {
                graphics.m_280137_(this.f_96547_, line, centerX, currentY, 0xFFFFFF);
                currentY += lineHeight;
            }
        } else {
            // Detailed privacy information
            List<String> lines = new ArrayList<>();
            lines.add("§l§ePrivacy & Data Protection");
            lines.add("");
            lines.add("§fAnonymization:");
            lines.add("  §7• Hardware ID (not linked to your account)");
            lines.add("  §7• Machine-specific, not player-specific");
            lines.add("  §7• No personally identifiable information");
            lines.add("");
            lines.add("§fGDPR Compliance:");
            lines.add("  §a• Right to Access: §f/questory telemetry export");
            lines.add("  §a• Right to Delete: §f/questory telemetry delete");
            lines.add("  §a• Right to Opt-Out: §7Anytime via commands");
            lines.add("");
            lines.add("§fData Storage:");
            lines.add("  §7• Stored in centralized Supabase database");
            lines.add("  §7• Shared across ALL Questify users");
            lines.add("  §7• Used only for aggregate analytics");
            lines.add("  §7• Never sold or shared");
            lines.add("");
            lines.add("§fBenefits:");
            lines.add("  §7• Help improve quest design for everyone");
            lines.add("  §7• View heatmaps of popular quests");
            lines.add("  §7• Contribute to the community");

            // The 22 detail lines end at y 64 + 21 * 12 = 316.
            for (String line : lines) {
                graphics.m_280137_(this.f_96547_, line, centerX, currentY, 0xFFFFFF);
                currentY += lineHeight;
            }
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Any call to this method runs onComplete, whether or not a button recorded a choice first.
     */
    @Override
    public void m_7379_() {
        if (onComplete != null) {
            onComplete.run();
        }
        // Skips the screen switch when the client field is null, but onComplete above has already
        // run.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return true; // Pause game for consent
    }
}
