/*
 * Draws a fixed 260x140 box centred on the screen, with a title bar, a word-wrapped message and
 * two buttons. Confirm runs the optional callback and then calls m_7379_, the same method Cancel
 * uses, which passes the parent screen to the client's m_91152_. isDangerous only changes the
 * title bar colour to a dark red. m_7043_ returns false for this screen.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Confirmation dialog with confirm and cancel buttons.
 */
public class ConfirmationDialog extends Screen {

    private static final int WINDOW_WIDTH = 260;
    private static final int WINDOW_HEIGHT = 140;

    private final Screen parent;
    private final String title;
    private final String message;
    private final String confirmText;
    private final String cancelText;
    private final Runnable onConfirm;
    private final boolean isDangerous;

    private int leftPos;
    private int topPos;

    private Button confirmButton;
    private Button cancelButton;

    public ConfirmationDialog(Screen parent, String title, String message, Runnable onConfirm) {
        this(parent, title, message, "Confirm", "Cancel", onConfirm, false);
    }

    public ConfirmationDialog(Screen parent, String title, String message,
                              String confirmText, String cancelText,
                              Runnable onConfirm, boolean isDangerous) {
        super(Component.m_237113_(title));
        this.parent = parent;
        this.title = title;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.onConfirm = onConfirm;
        this.isDangerous = isDangerous;
    }

    @Override
    protected void m_7856_() {
        // Centres the box: on a 480-wide screen, (480 - 260) / 2 = 110, so the box spans x 110 to
        // 370. On a screen narrower than 260 the offset becomes negative.
        leftPos = (this.f_96543_ - WINDOW_WIDTH) / 2;
        topPos = (this.f_96544_ - WINDOW_HEIGHT) / 2;

        int buttonWidth = 115;
        int buttonHeight = 20;
        // Both buttons sit 30 pixels above the box's bottom edge. Confirm starts at left + 10, and
        // Cancel at left + 260 - 115 - 10 = left + 135, which leaves a 10-pixel gap after Confirm
        // ends at left + 125.
        int buttonY = topPos + WINDOW_HEIGHT - 30;

        // Confirm button
        int confirmColor = isDangerous ? 0xFF5555 : 0x55FF55;
        confirmButton = Button.m_253074_(
                Component.m_237113_(confirmText),
                btn -> confirm()
        ).m_252987_(leftPos + 10, buttonY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(confirmButton);

        // Cancel button
        cancelButton = Button.m_253074_(
                Component.m_237113_(cancelText),
                btn -> m_7379_()
        ).m_252987_(leftPos + WINDOW_WIDTH - buttonWidth - 10, buttonY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(cancelButton);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Draw dialog background
        graphics.m_280509_(leftPos, topPos,
                leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT,
                0xCC000000);

        // Draw title bar
        int titleColor = isDangerous ? 0xFF551111 : 0xFF222222;
        graphics.m_280509_(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 25, titleColor);

        int titleWidth = this.f_96547_.m_92895_(title);
        // Centres the title within the box: a 100-pixel title starts at leftPos + (260 - 100) / 2
        // = leftPos + 80.
        graphics.m_280488_(this.f_96547_, title, leftPos + (WINDOW_WIDTH - titleWidth) / 2, topPos + 8, 0xFFFFFF);

        // Draw message
        String[] lines = wrapText(message, WINDOW_WIDTH - 20);
        // The message starts 15 pixels below the 25-pixel title bar and advances 12 pixels per
        // line. Lines land at topPos + 40, 52, 64 and so on, while the buttons begin at topPos +
        // 110; the lines are not clipped.
        int y = topPos + 40;
        for (String line : lines) {
            graphics.m_280488_(this.f_96547_, line, leftPos + 10, y, 0xFFFFFF);
            y += 12;
        }

        // Called last so the buttons are drawn over the box and background fills drawn above.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * With a null onConfirm, confirming simply closes the dialog, exactly like Cancel.
     */
    private void confirm() {
        if (onConfirm != null) {
            onConfirm.run();
        }
        m_7379_();
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // Utility

    private String[] wrapText(String text, int maxWidth) {
        String[] words = text.split(" ");
        java.util.List<String> lines = new java.util.ArrayList<>();
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            String testLine = currentLine.length() > 0
                    ? currentLine + " " + word
                    : word;

            // If the word fits on the current line, it is appended after a space. Otherwise the
            // finished line is stored and the word starts a new one.
            if (this.f_96547_.m_92895_(testLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                // This guard stops an empty line from being stored when the very first word is
                // already too wide.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                }
                currentLine = new StringBuilder(word);
            }
        }

        // Flushes the last partial line, which the loop never stores itself.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines.toArray(new String[0]);
    }
}
