/*
 * Lets the player edit the quest HUD settings on a copy held in this screen's fields, and shows a
 * live preview of the HUD while doing so. The constructor copies every value from ClientConfig.
 * The buttons and mouse dragging change only the local copies. Each frame, renderLivePreview
 * briefly writes the copies into ClientConfig, draws QuestHudOverlay, then puts the stored values
 * back. ClientConfig therefore keeps its old values until Save calls saveConfig. Cancel, Escape
 * and Save all return to the parent screen.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientConfig;

/**
 * Configuration screen for Quest HUD settings with live preview
 */
public class QuestHudConfigScreen extends Screen {

    /**
     * Screen to return to on Save, Cancel or Escape; it is kept as given and may be null.
     */
    private final Screen parent;

    // Config values
    private String position;
    /**
     * Kept between 0.5 and 2.0 by the +/- buttons in steps of 0.1; a value outside that range
     * loaded from ClientConfig stays as is until a button is pressed.
     */
    private float scale;
    /**
     * Percentage kept between 0 and 100 by the +/- buttons in steps of 10, e.g. 95 plus 10 clamps
     * to 100.
     */
    private int opacity;
    private boolean compactMode;
    private boolean showIcons;
    private boolean showProgressBars;
    /**
     * Pixel distance of the HUD from the screen edge named by position, not an absolute x;
     * dragging keeps it between 0 and half the screen width.
     */
    private int offsetX;
    private int offsetY;

    // Buttons
    private Button positionButton;
    private Button scaleDownButton;
    private Button scaleUpButton;
    private Button opacityDownButton;
    private Button opacityUpButton;
    private Button compactToggleButton;
    private Button iconsToggleButton;
    private Button progressBarsToggleButton;
    private Button resetButton;
    private Button saveButton;
    private Button cancelButton;

    // Dragging state
    private boolean draggingHud = false;
    /**
     * Mouse position, truncated to int, where the current drag started; drag deltas are measured
     * from here rather than from the previous event.
     */
    private int dragStartX = 0;
    private int dragStartY = 0;
    /**
     * Offsets saved when the drag began, so each drag event recomputes the offset from one fixed
     * base and rounding does not build up.
     */
    private int originalOffsetX = 0;
    private int originalOffsetY = 0;

    /**
     * Loads all eight settings now, so reopening the screen always starts from the stored config,
     * not from edits that were never saved.
     */
    public QuestHudConfigScreen(Screen parent) {
        super(Component.m_237113_("HUD Configuration"));
        this.parent = parent;

        // Load current config
        this.position = ClientConfig.getHudPosition();
        this.scale = ClientConfig.getHudScale();
        this.opacity = ClientConfig.getHudOpacity();
        this.compactMode = ClientConfig.isHudCompactMode();
        this.showIcons = ClientConfig.isHudShowIcons();
        this.showProgressBars = ClientConfig.isHudShowProgressBars();
        this.offsetX = ClientConfig.getHudOffsetX();
        this.offsetY = ClientConfig.getHudOffsetY();
    }

    /**
     * Builds the widgets in a column below y=50, one row every 25 pixels: position, scale,
     * opacity, then the three toggles, with Reset/Save/Cancel 30 pixels above the bottom edge.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        int startY = 50;
        int buttonWidth = 120;
        int buttonHeight = 20;
        int spacing = 25;

        // Position button
        this.positionButton = Button.m_253074_(
                Component.m_237113_("Position: " + this.position),
                button -> {
                    // Cycles TOP_LEFT → TOP_RIGHT → BOTTOM_RIGHT → BOTTOM_LEFT → TOP_LEFT, and any
                    // unrecognised value falls to TOP_LEFT, so a bad stored string is corrected on
                    // the first click.
                    String newPosition;
                    switch (this.position) {
                        case "TOP_LEFT" -> newPosition = "TOP_RIGHT";
                        case "TOP_RIGHT" -> newPosition = "BOTTOM_RIGHT";
                        case "BOTTOM_RIGHT" -> newPosition = "BOTTOM_LEFT";
                        default -> newPosition = "TOP_LEFT";
                    }
                    this.position = newPosition;
                    button.m_93666_(Component.m_237113_("Position: " + this.position));
                }
        ).m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(this.positionButton);

        // Scale controls
        int scaleY = startY + spacing;
        // The +/- pair sits at centerX-60 and centerX+40, leaving the middle free for the "Scale:"
        // text drawn in render; repeated 0.1 float steps may drift slightly, which the %.1f format
        // hides.
        this.scaleDownButton = Button.m_253074_(Component.m_237113_("-"), button -> {
            this.scale = Math.max(0.5f, this.scale - 0.1f);
            this.updateScaleLabel();
        }).m_252987_(centerX - 60, scaleY, 20, buttonHeight).m_253136_();
        this.m_142416_(this.scaleDownButton);

        this.scaleUpButton = Button.m_253074_(Component.m_237113_("+"), button -> {
            this.scale = Math.min(2.0f, this.scale + 0.1f);
            this.updateScaleLabel();
        }).m_252987_(centerX + 40, scaleY, 20, buttonHeight).m_253136_();
        this.m_142416_(this.scaleUpButton);

        // Opacity controls
        int opacityY = startY + spacing * 2;
        // Same layout as the scale pair one row lower; the label text between the buttons is
        // redrawn from the opacity field each frame.
        this.opacityDownButton = Button.m_253074_(Component.m_237113_("-"), button -> {
            this.opacity = Math.max(0, this.opacity - 10);
            this.updateOpacityLabel();
        }).m_252987_(centerX - 60, opacityY, 20, buttonHeight).m_253136_();
        this.m_142416_(this.opacityDownButton);

        this.opacityUpButton = Button.m_253074_(Component.m_237113_("+"), button -> {
            this.opacity = Math.min(100, this.opacity + 10);
            this.updateOpacityLabel();
        }).m_252987_(centerX + 40, opacityY, 20, buttonHeight).m_253136_();
        this.m_142416_(this.opacityUpButton);

        // Compact mode toggle
        int compactY = startY + spacing * 3;
        this.compactToggleButton = Button.m_253074_(
                Component.m_237113_("Compact: " + (this.compactMode ? "ON" : "OFF")),
                button -> {
                    this.compactMode = !this.compactMode;
                    button.m_93666_(Component.m_237113_("Compact: " + (this.compactMode ? "ON" : "OFF")));
                }
        ).m_252987_(centerX - buttonWidth / 2, compactY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(this.compactToggleButton);

        // Show icons toggle
        int iconsY = startY + spacing * 4;
        this.iconsToggleButton = Button.m_253074_(
                Component.m_237113_("Icons: " + (this.showIcons ? "ON" : "OFF")),
                button -> {
                    this.showIcons = !this.showIcons;
                    button.m_93666_(Component.m_237113_("Icons: " + (this.showIcons ? "ON" : "OFF")));
                }
        ).m_252987_(centerX - buttonWidth / 2, iconsY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(this.iconsToggleButton);

        // Show progress bars toggle
        int barsY = startY + spacing * 5;
        this.progressBarsToggleButton = Button.m_253074_(
                Component.m_237113_("Progress Bars: " + (this.showProgressBars ? "ON" : "OFF")),
                button -> {
                    this.showProgressBars = !this.showProgressBars;
                    button.m_93666_(Component.m_237113_("Progress Bars: " + (this.showProgressBars ? "ON" : "OFF")));
                }
        ).m_252987_(centerX - buttonWidth / 2, barsY, buttonWidth, buttonHeight).m_253136_();
        this.m_142416_(this.progressBarsToggleButton);

        // Bottom buttons
        int bottomY = this.f_96544_ - 30;
        int bottomButtonWidth = 70;

        // Resets only this screen's copies; nothing is stored until Save is pressed.
        this.resetButton = Button.m_253074_(Component.m_237113_("Reset"), button -> {
            this.resetToDefaults();
        }).m_252987_(centerX - bottomButtonWidth * 2 - 10, bottomY, bottomButtonWidth, buttonHeight).m_253136_();
        this.m_142416_(this.resetButton);

        // Writes to ClientConfig before switching screens so the parent sees the new values.
        this.saveButton = Button.m_253074_(Component.m_237113_("Save"), button -> {
            this.saveConfig();
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(this.parent);
            }
        }).m_252987_(centerX - bottomButtonWidth / 2, bottomY, bottomButtonWidth, buttonHeight).m_253136_();
        this.m_142416_(this.saveButton);

        // Leaves without writing anything, so every edit since the screen opened is dropped.
        this.cancelButton = Button.m_253074_(Component.m_237113_("Cancel"), button -> {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(this.parent);
            }
        }).m_252987_(centerX + bottomButtonWidth + 10, bottomY, bottomButtonWidth, buttonHeight).m_253136_();
        this.m_142416_(this.cancelButton);
    }

    private void updateScaleLabel() {
        // Scale display updates automatically in render
    }

    private void updateOpacityLabel() {
        // Opacity display updates automatically in render
    }

    /**
     * Defaults: TOP_LEFT, scale 1.0, opacity 80%, compact off, icons and bars on, 10-pixel
     * offsets. Toggle labels are set to fixed text that matches these defaults, so a change to a
     * default value also needs its label here changed.
     */
    private void resetToDefaults() {
        this.position = "TOP_LEFT";
        this.scale = 1.0f;
        this.opacity = 80;
        this.compactMode = false;
        this.showIcons = true;
        this.showProgressBars = true;
        this.offsetX = 10;
        this.offsetY = 10;

        // Update button labels
        this.positionButton.m_93666_(Component.m_237113_("Position: " + this.position));
        this.compactToggleButton.m_93666_(Component.m_237113_("Compact: OFF"));
        this.iconsToggleButton.m_93666_(Component.m_237113_("Icons: ON"));
        this.progressBarsToggleButton.m_93666_(Component.m_237113_("Progress Bars: ON"));
    }

    /**
     * The only place that stores this screen's values for good; Save is its only caller.
     */
    private void saveConfig() {
        ClientConfig.setHudPosition(this.position);
        ClientConfig.setHudScale(this.scale);
        ClientConfig.setHudOpacity(this.opacity);
        ClientConfig.setHudCompactMode(this.compactMode);
        ClientConfig.setHudShowIcons(this.showIcons);
        ClientConfig.setHudShowProgressBars(this.showProgressBars);
        ClientConfig.setHudOffsetX(this.offsetX);
        ClientConfig.setHudOffsetY(this.offsetY);
    }

    /**
     * Draw order matters: translucent background, title and text first, then the buttons through
     * super, and the HUD preview last so it appears on top of the widgets.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Render background
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0101010);

        // Render title
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);

        // Render drag instructions
        String instruction = "Click and drag the HUD preview to reposition it";
        // Centred 50 pixels above the bottom edge, just above the Reset/Save/Cancel row.
        graphics.m_280137_(this.f_96547_, instruction, this.f_96543_ / 2, this.f_96544_ - 50, 0xAAAAFF);

        // Render scale and opacity labels
        int centerX = this.f_96543_ / 2;
        // Drawn at y=78 and y=103, 3 pixels below the scale row (75) and opacity row (100), so the
        // text sits between each row's - and + buttons.
        String scaleText = String.format("Scale: %.1fx", this.scale);
        graphics.m_280137_(this.f_96547_, scaleText, centerX, 50 + 28, 0xFFFFFF);

        String opacityText = String.format("Opacity: %d%%", this.opacity);
        graphics.m_280137_(this.f_96547_, opacityText, centerX, 50 + 53, 0xFFFFFF);

        // Render buttons
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Render live preview of HUD
        this.renderLivePreview(graphics, partialTick);
    }

    /**
     * QuestHudOverlay reads its settings from ClientConfig, so the unsaved values are swapped in
     * just for this one call. All eight values are read first and written back afterwards, which
     * leaves the stored config as it was when the frame began.
     */
    private void renderLivePreview(GuiGraphics graphics, float partialTick) {
        // Temporarily set config values for preview
        String oldPos = ClientConfig.getHudPosition();
        float oldScale = ClientConfig.getHudScale();
        int oldOpacity = ClientConfig.getHudOpacity();
        boolean oldCompact = ClientConfig.isHudCompactMode();
        boolean oldIcons = ClientConfig.isHudShowIcons();
        boolean oldBars = ClientConfig.isHudShowProgressBars();
        int oldOffsetX = ClientConfig.getHudOffsetX();
        int oldOffsetY = ClientConfig.getHudOffsetY();

        // Apply preview values
        ClientConfig.setHudPosition(this.position);
        // Must come after the old values are captured above, or the restore step would write back
        // the preview values.
        ClientConfig.setHudScale(this.scale);
        ClientConfig.setHudOpacity(this.opacity);
        ClientConfig.setHudCompactMode(this.compactMode);
        ClientConfig.setHudShowIcons(this.showIcons);
        ClientConfig.setHudShowProgressBars(this.showProgressBars);
        ClientConfig.setHudOffsetX(this.offsetX);
        ClientConfig.setHudOffsetY(this.offsetY);

        // Render preview
        QuestHudOverlay.render(graphics, partialTick);

        // Restore old values
        ClientConfig.setHudPosition(oldPos);
        // Restores in the same field set that was replaced, so any setting added to the preview
        // needs a matching save and restore here.
        ClientConfig.setHudScale(oldScale);
        ClientConfig.setHudOpacity(oldOpacity);
        ClientConfig.setHudCompactMode(oldCompact);
        ClientConfig.setHudShowIcons(oldIcons);
        ClientConfig.setHudShowProgressBars(oldBars);
        ClientConfig.setHudOffsetX(oldOffsetX);
        ClientConfig.setHudOffsetY(oldOffsetY);

        // Draw drag indicator on HUD
        this.drawDragIndicator(graphics);
    }

    /**
     * Works out the same rectangle that the click handler hit-tests, and outlines it only while a
     * drag is in progress.
     */
    private void drawDragIndicator(GuiGraphics graphics) {
        // Draw border around draggable HUD area
        int hudX, hudY;
        // Fixed box sizes, 200 or 240 wide by 100 tall, that do not change with scale; this must
        // match the sizes in the click handler.
        int panelWidth = this.compactMode ? 200 : 240;
        int panelHeight = 100; // Approximate height

        // Right and bottom anchors count the offset inward from the far edge. For example, with
        // width 480, a 240-wide panel and offsetX 10, TOP_RIGHT gives hudX = 480-240-10 = 230.
        switch (this.position) {
            case "TOP_RIGHT":
                hudX = this.f_96543_ - panelWidth - this.offsetX;
                hudY = this.offsetY;
                break;
            case "BOTTOM_LEFT":
                hudX = this.offsetX;
                hudY = this.f_96544_ - panelHeight - this.offsetY;
                break;
            case "BOTTOM_RIGHT":
                hudX = this.f_96543_ - panelWidth - this.offsetX;
                hudY = this.f_96544_ - panelHeight - this.offsetY;
                break;
            case "TOP_LEFT":
            default:
                hudX = this.offsetX;
                hudY = this.offsetY;
                break;
        }

        // Draw border if dragging
        if (this.draggingHud) {
            // Four 2-pixel translucent green strips, top, bottom, left and right, drawn just
            // outside the box so the preview itself is not covered.
            graphics.m_280509_(hudX - 2, hudY - 2, hudX + panelWidth + 2, hudY, 0x8800FF00);
            graphics.m_280509_(hudX - 2, hudY + panelHeight, hudX + panelWidth + 2, hudY + panelHeight + 2, 0x8800FF00);
            graphics.m_280509_(hudX - 2, hudY, hudX, hudY + panelHeight, 0x8800FF00);
            graphics.m_280509_(hudX + panelWidth, hudY, hudX + panelWidth + 2, hudY + panelHeight, 0x8800FF00);
        }
    }

    /**
     * A left click inside the HUD box starts a drag and consumes the event. Any other click goes
     * to super, so the buttons still work.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The bounds are recomputed from the live fields on each click, so they follow position
        // and compact changes made with the buttons.
        if (button == 0) { // Left click
            // Calculate HUD bounds
            int hudX, hudY;
            int panelWidth = this.compactMode ? 200 : 240;
            int panelHeight = 100;

            // Same anchor arithmetic as drawDragIndicator; the two must be changed together.
            switch (this.position) {
                case "TOP_RIGHT":
                    hudX = this.f_96543_ - panelWidth - this.offsetX;
                    hudY = this.offsetY;
                    break;
                case "BOTTOM_LEFT":
                    hudX = this.offsetX;
                    hudY = this.f_96544_ - panelHeight - this.offsetY;
                    break;
                case "BOTTOM_RIGHT":
                    hudX = this.f_96543_ - panelWidth - this.offsetX;
                    hudY = this.f_96544_ - panelHeight - this.offsetY;
                    break;
                case "TOP_LEFT":
                default:
                    hudX = this.offsetX;
                    hudY = this.offsetY;
                    break;
            }

            // Check if click is within HUD bounds
            if (mouseX >= hudX && mouseX <= hudX + panelWidth &&
                mouseY >= hudY && mouseY <= hudY + panelHeight) {
                // The edges are inclusive, so a click exactly on the right or bottom edge of the
                // box also starts a drag.
                this.draggingHud = true;
                this.dragStartX = (int) mouseX;
                this.dragStartY = (int) mouseY;
                this.originalOffsetX = this.offsetX;
                this.originalOffsetY = this.offsetY;
                return true;
            }
        }
        // Also handles every non-left button, so those never start a drag.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Ends the drag only for the left button; releasing another button leaves draggingHud set.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Consuming this release keeps it from reaching super while a drag is in progress.
        if (button == 0 && this.draggingHud) {
            this.draggingHud = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * While dragging, every drag event sets the offsets from the fixed start values, so the
     * preview follows the mouse directly.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingHud) {
            // Calculate new offset based on drag
            int deltaX = (int) (mouseX - this.dragStartX);
            int deltaY = (int) (mouseY - this.dragStartY);

            // Update offsets (respecting anchor point)
            if (this.position.contains("RIGHT")) {
                // For right anchors, drag left increases offset
                this.offsetX = Math.max(0, Math.min(this.f_96543_ / 2, this.originalOffsetX - deltaX));
            } else {
                // For left anchors, drag right increases offset
                this.offsetX = Math.max(0, Math.min(this.f_96543_ / 2, this.originalOffsetX + deltaX));
            }

            // The offset grows away from the anchored edge. Example: BOTTOM_LEFT, originalOffsetY
            // 10, mouse moved up 40 (deltaY -40) gives 10-(-40) = 50, then clamped to between 0
            // and half the height.
            if (this.position.contains("BOTTOM")) {
                // For bottom anchors, drag up increases offset
                this.offsetY = Math.max(0, Math.min(this.f_96544_ / 2, this.originalOffsetY - deltaY));
            } else {
                // For top anchors, drag down increases offset
                this.offsetY = Math.max(0, Math.min(this.f_96544_ / 2, this.originalOffsetY + deltaY));
            }

            // Returning true keeps super from also handling the drag.
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Escape goes back to the parent the same way Cancel does, without saving.
     */
    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
