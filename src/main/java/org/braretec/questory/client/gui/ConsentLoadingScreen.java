package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.telemetry.SupabaseClient;
import org.braretec.questory.telemetry.TelemetryManager;

/**
 * Loading screen shown while the consent status is being determined.
 * Automatically transitions to the target screen if consent exists, or ConsentScreen if needed.
 */
public class ConsentLoadingScreen extends Screen {

    private final Screen parent;
    private final Screen targetScreen; // screen to show after loading
    private int spinnerFrame = 0;

    public ConsentLoadingScreen(Screen parent, Screen targetScreen) {
        super(Component.m_237113_("Checking Consent"));
        this.parent = parent;
        this.targetScreen = targetScreen;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        spinnerFrame++;

        // Check if consent status has been determined
        SupabaseClient.ConsentStatus status = TelemetryManager.getInstance().getConsentStatus();
        // Checked every tick. A null status means the check is still pending, and this screen
        // stays until a status appears.
        if (status != null) {
            // Consent has been checked, transition to appropriate screen
            if (status.isConsented() && !status.needsUpdate(1)) {
                // Already consented, go directly to target screen
                this.f_96541_.m_91152_(targetScreen);
            } else {
                // Need to show consent screen (first time or update needed)
                this.f_96541_.m_91152_(new ConsentScreen(targetScreen, null));
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Loading message
        graphics.m_280137_(this.f_96547_, "Checking Questify settings...", centerX, centerY - 20, 0xFFFFFF);

        // Simple spinner animation
        String[] spinner = {"|", "/", "-", "\\"};
        // The spinner advances one character every 5 ticks, completing the four-character cycle
        // every 20 ticks.
        String spinnerChar = spinner[(spinnerFrame / 5) % 4];
        graphics.m_280137_(this.f_96547_, spinnerChar, centerX, centerY + 10, 0xAAAAAA);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Leaving here goes back to the parent and never reaches targetScreen.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
