/*
 * Shows a small centered dialog with one name box and sends a team invite for the typed player
 * name to the server. m_7856_ places the box and two buttons, with the invite button's f_93623_
 * flag off at first. onNameChanged re-checks each edit, flipping that flag and setting
 * errorMessage, which m_88315_ shows in place of the two-line hint. sendInvite runs from the
 * button, or from Enter while the flag is set; it sends TeamActionPacket.invite and returns to the
 * parent screen.
 */
package org.braretec.questory.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.TeamActionPacket;

/**
 * Dialog for inviting a player to the team
 */
public class TeamInviteDialog extends Screen {
    private static final int WINDOW_WIDTH = 220;
    private static final int WINDOW_HEIGHT = 120;
    
    private final Screen parent;
    private int leftPos;
    private int topPos;
    
    private EditBox playerNameBox;
    private Button inviteButton;
    private Button cancelButton;
    
    private String errorMessage = null;

    public TeamInviteDialog(Screen parent) {
        super(Component.m_237113_("Invite Player"));
        this.parent = parent;
    }
    
    @Override
    protected void m_7856_() {
        this.leftPos = (this.f_96543_ - WINDOW_WIDTH) / 2;
        this.topPos = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        
        // Player name field
        this.playerNameBox = new EditBox(this.f_96547_, this.leftPos + 10, this.topPos + 45,
                WINDOW_WIDTH - 20, 20, Component.m_237113_("Player Name"));
        // The 16 passed here matches the upper bound that onNameChanged checks.
        this.playerNameBox.m_94199_(16);
        this.playerNameBox.m_257771_(Component.m_237113_("Enter player name..."));
        this.playerNameBox.m_94151_(this::onNameChanged);
        this.m_7787_(this.playerNameBox);
        this.m_264313_(this.playerNameBox);
        
        // Invite button
        this.inviteButton = Button.m_253074_(Component.m_237113_("Invite"), btn -> sendInvite())
                .m_252987_(this.leftPos + 10, this.topPos + WINDOW_HEIGHT - 30, 95, 20)
                .m_253136_();
        this.m_142416_(this.inviteButton);
        // Inactive until onNameChanged accepts a name, so an empty box cannot send an invite.
        this.inviteButton.f_93623_ = false;
        
        // Cancel button
        this.cancelButton = Button.m_253074_(Component.m_237113_("Cancel"), btn -> m_7379_())
                .m_252987_(this.leftPos + 115, this.topPos + WINDOW_HEIGHT - 30, 95, 20)
                .m_253136_();
        this.m_142416_(this.cancelButton);
    }
    
    /**
     * A blank name disables the button with no error. Otherwise the untrimmed length must be 3 to
     * 16, and only letters, digits and underscore are allowed, with no spaces; e.g. "Al" fails on
     * length and "Steve-1" fails on characters.
     */
    private void onNameChanged(String name) {
        errorMessage = null;
        
        if (name.trim().isEmpty()) {
            inviteButton.f_93623_ = false;
        } else if (name.length() < 3 || name.length() > 16) {
            inviteButton.f_93623_ = false;
            if (name.length() > 0) {
                errorMessage = "Invalid name length (3-16)";
            }
        } else if (!name.matches("[a-zA-Z0-9_]+")) {
            inviteButton.f_93623_ = false;
            errorMessage = "Invalid characters";
        } else {
            inviteButton.f_93623_ = true;
        }
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        
        // Draw main window
        graphics.m_280509_(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xCC000000);
        
        // Title bar
        int titleBarHeight = 25;
        graphics.m_280509_(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + titleBarHeight, 0xFF222222);
        
        String title = "Invite Player to Team";
        int titleWidth = this.f_96547_.m_92895_(title);
        graphics.m_280488_(this.f_96547_, title, this.leftPos + (WINDOW_WIDTH - titleWidth) / 2, this.topPos + 8, 0xFFFFFF);
        
        // Label
        graphics.m_280488_(this.f_96547_, "Player Name:", this.leftPos + 10, this.topPos + 33, 0xFFFFFF);
        
        // Error or info text
        if (errorMessage == null) {
            // The hint takes two lines; an error replaces both, using the first line's position.
            graphics.m_280488_(this.f_96547_, "§7Enter the name of the player", this.leftPos + 10, this.topPos + 70, 0x888888);
            graphics.m_280488_(this.f_96547_, "§7you want to invite", this.leftPos + 10, this.topPos + 82, 0x888888);
        } else {
            graphics.m_280488_(this.f_96547_, "§c" + errorMessage, this.leftPos + 10, this.topPos + 70, 0xFF5555);
        }
        
        // Draw widgets
        this.playerNameBox.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    
    private void sendInvite() {
        // Only emptiness is rechecked here; the format checks rely on the button or Enter being
        // enabled only after onNameChanged accepts the name.
        String playerName = playerNameBox.m_94155_().trim();
        if (playerName.isEmpty()) return;
        
        TeamActionPacket packet = TeamActionPacket.invite(playerName);
        NetworkManager.sendToServer(packet);
        
        // Close and return to the previous screen
        m_7379_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257) { // Enter key
            // Enter submits only when the name passed validation; otherwise the key goes to super.
            if (inviteButton.f_93623_) {
                sendInvite();
                return true;
            }
        }
        
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void m_7379_() {
        // Used by Cancel and after an invite is sent; returns to the screen that opened the
        // dialog.
        this.f_96541_.m_91152_(parent);
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
