/*
 * Shows a centred panel with one button per fixed example name. Clicking a button passes that name
 * to the callback and then returns to the parent screen, while Cancel returns without calling it.
 * The render method computes the panel position with the same formula as init, so the buttons sit
 * on the drawn panel.
 */
package org.braretec.questory.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picker screen for selecting condition examples.
 * Returns the name of the chosen example (e.g., "Place Block").
 */
public class ExamplePickerScreen extends Screen {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 200;

    private final Screen parent;
    private final Consumer<String> onSelect;

    public ExamplePickerScreen(Screen parent, Consumer<String> onSelect) {
        super(Component.m_237113_("Select Example"));
        this.parent = parent;
        this.onSelect = onSelect;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int panelX = (this.f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (this.f_96544_ - PANEL_HEIGHT) / 2;
        // Buttons start 40 pixels below the panel top and are 25 apart, so the fifth ends at
        // panelY + 160, just above Cancel at panelY + 170.
        int buttonY = panelY + 40;

        // Create example buttons
        String[] examples = {
            "Place Block",
            "Use Item", 
            "Kill Entity",
            "Enter Structure",
            "Clear"
        };

        String[] descriptions = {
            "Place a specific block",
            "Use an item on a block",
            "Kill a specific entity", 
            "Enter a structure",
            "Clear all conditions"
        };

        // Create buttons for each example
        for (int i = 0; i < examples.length; i++) {
            // A final copy per iteration gives each button's lambda its own name.
            final String example = examples[i];
            int y = buttonY + i * 25;

            m_142416_(Button.m_253074_(Component.m_237113_(examples[i]), button -> {
                // The callback runs before switching back to the parent.
                onSelect.accept(example);
                f_96541_.m_91152_(parent);
            }).m_252987_(panelX + 20, y, 260, 20).m_253136_());
        }

        // Cancel button
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> {
            f_96541_.m_91152_(parent);
        }).m_252987_(panelX + PANEL_WIDTH / 2 - 40, panelY + PANEL_HEIGHT - 30, 80, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        // Uses the same formula as init so the background lines up with the buttons.
        int panelX = (this.f_96543_ - PANEL_WIDTH) / 2;
        int panelY = (this.f_96544_ - PANEL_HEIGHT) / 2;

        // Panel background
        g.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xE0101010);

        // Title
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 12, 0xFFFFFF);

        // Buttons are drawn after the panel so they appear above it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { 
        return false; 
    }
}
