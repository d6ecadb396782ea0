/*
 * Lists the player's pending team invites from ClientTeamManager, up to six at a time, each with
 * Accept and Decline buttons that send TeamActionPacket actions to the server. m_7856_ adds the
 * close button and calls buildInviteEntries, which copies the invites into InviteEntry objects and
 * creates their buttons. m_88315_ then draws the slice starting at scrollOffset, moves those
 * buttons into place and sets f_93624_ to false on the rest. Scrolling and declining rebuild the
 * screen by calling m_169413_ and then m_7856_, while accepting returns to the parent screen.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientTeamManager;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.TeamActionPacket;
import org.braretec.questory.team.TeamInviteInfo;

/**
 * Screen for viewing and accepting team invites
 */
public class TeamJoinScreen extends Screen {
    private static final int WINDOW_WIDTH = 260;
    private static final int WINDOW_HEIGHT = 220;
    
    private final Screen parent;
    private int leftPos;
    private int topPos;
    
    /**
     * Rebuilt on every m_7856_; each index follows the order of
     * ClientTeamManager.getPendingInvites().
     */
    private List<InviteEntry> inviteEntries = new ArrayList<>();
    /**
     * Index of the first visible entry; the scroll handler keeps it between 0 and size minus 6.
     */
    private int scrollOffset = 0;
    private static final int MAX_VISIBLE_INVITES = 6;
    
    private Button closeButton;

    public TeamJoinScreen(Screen parent) {
        super(Component.m_237113_("Join Team"));
        this.parent = parent;
    }
    
    @Override
    protected void m_7856_() {
        this.leftPos = (this.f_96543_ - WINDOW_WIDTH) / 2;
        this.topPos = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        
        // Close button
        this.closeButton = Button.m_253074_(Component.m_237113_("Close"), btn -> m_7379_())
                .m_252987_(this.leftPos + WINDOW_WIDTH - 70, this.topPos + 5, 65, 20)
                .m_253136_();
        this.m_142416_(this.closeButton);
        
        // Build invite entries
        buildInviteEntries();
    }
    
    private void buildInviteEntries() {
        // Cleared first so a rebuild after scrolling or declining does not duplicate entries.
        inviteEntries.clear();
        ClientTeamManager clientMgr = ClientTeamManager.getInstance();
        List<TeamInviteInfo> pendingInvites = clientMgr.getPendingInvites();
        
        if (pendingInvites.isEmpty()) {
            return;
        }
        
        for (TeamInviteInfo inviteInfo : pendingInvites) {
            InviteEntry entry = new InviteEntry(inviteInfo);
            // Starts buttons 40 pixels apart, shifted up by scrollOffset; m_88315_ resets the Y of
            // visible buttons each frame using 43-pixel steps.
            int entryY = topPos + 35 + (inviteEntries.size() * 40) - (scrollOffset * 40);
            
            // Accept button
            entry.acceptButton = Button.m_253074_(Component.m_237113_("Accept"), 
                    btn -> acceptInvite(inviteInfo.getTeamId()))
                    .m_252987_(this.leftPos + 10, entryY + 20, 55, 18)
                    .m_253136_();
            
            // Decline button
            entry.declineButton = Button.m_253074_(Component.m_237113_("Decline"), 
                    btn -> declineInvite(inviteInfo.getTeamId()))
                    .m_252987_(this.leftPos + 70, entryY + 20, 55, 18)
                    .m_253136_();
            
            inviteEntries.add(entry);
        }
        
        // Add entries to widgets
        for (InviteEntry entry : inviteEntries) {
            // Buttons are added after the loop, once all entries exist.
            this.m_142416_(entry.acceptButton);
            this.m_142416_(entry.declineButton);
        }
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        
        // Draw main window
        graphics.m_280509_(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + WINDOW_HEIGHT, 0xCC000000);
        
        // Title bar
        int titleBarHeight = 28;
        graphics.m_280509_(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + titleBarHeight, 0xFF222222);
        graphics.m_280488_(this.f_96547_, "Join Team - Pending Invites", this.leftPos + 5, this.topPos + 10, 0xFFFFFF);
        
        if (inviteEntries.isEmpty()) {
            // Empty state
            graphics.m_280488_(this.f_96547_, "§7No pending team invites", this.leftPos + 10, this.topPos + 50, 0x888888);
            graphics.m_280488_(this.f_96547_, "§7Teams can invite you to join", this.leftPos + 10, this.topPos + 65, 0x888888);
            graphics.m_280488_(this.f_96547_, "§7them. Check back later!", this.leftPos + 10, this.topPos + 80, 0x888888);
        } else {
            // Draw invite entries
            int entryY = this.topPos + 35;
            int visibleCount = 0;
            
            // Walks from scrollOffset and stops after six entries or at the end; e.g. 8 invites
            // with scrollOffset 2 show indices 2 through 7.
            for (int i = scrollOffset; i < inviteEntries.size() && visibleCount < MAX_VISIBLE_INVITES; i++, visibleCount++) {
                InviteEntry entry = inviteEntries.get(i);
                
                // Separator line between entries
                if (visibleCount > 0) {
                    // A one-pixel line is drawn just above every visible entry except the first.
                    graphics.m_280509_(this.leftPos + 10, entryY - 2, this.leftPos + WINDOW_WIDTH - 10, entryY - 1, 0x44FFFFFF);
                }
                
                // Team name and owner
                graphics.m_280488_(this.f_96547_, "§e" + entry.inviteInfo.getTeamName(), this.leftPos + 10, entryY + 3, 0xFFFFFF);
                graphics.m_280488_(this.f_96547_, "§7Owner: §f" + entry.inviteInfo.getOwnerName(), this.leftPos + 10, entryY + 13, 0x888888);
                graphics.m_280488_(this.f_96547_, "§7Members: §f" + entry.inviteInfo.getMemberCount(), this.leftPos + 140, entryY + 13, 0x888888);
                
                // Buttons are rendered separately as renderable widgets
                // Just update their Y positions and visibility
                entry.acceptButton.m_253211_(entryY + 20);
                entry.declineButton.m_253211_(entryY + 20);
                entry.acceptButton.f_93624_ = true;
                entry.declineButton.f_93624_ = true;
                
                // Visible rows step down 43 pixels, so the sixth row starts at topPos + 35 + 5 *
                // 43 = topPos + 250.
                entryY += 43;
            }
            
            // Hide buttons for off-screen entries
            for (int i = 0; i < inviteEntries.size(); i++) {
                // Entries outside the window of six starting at scrollOffset are hidden; e.g. with
                // scrollOffset 2, entries 0 and 1 are hidden.
                if (i < scrollOffset || i >= scrollOffset + MAX_VISIBLE_INVITES) {
                    inviteEntries.get(i).acceptButton.f_93624_ = false;
                    inviteEntries.get(i).declineButton.f_93624_ = false;
                }
            }
            
            // Show scroll hint if there are more invites
            if (inviteEntries.size() > MAX_VISIBLE_INVITES) {
                // For example, 8 invites with scrollOffset 2 gives "(3-8 of 8)".
                String scrollHint = "(" + (scrollOffset + 1) + "-" + Math.min(scrollOffset + MAX_VISIBLE_INVITES, inviteEntries.size()) + " of " + inviteEntries.size() + ")";
                graphics.m_280488_(this.f_96547_, "§7" + scrollHint, this.leftPos + 10, this.topPos + WINDOW_HEIGHT - 15, 0x888888);
            }
        }
        
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // Scrolling happens only when there are more than six invites; positive scrollDelta moves
        // up and negative moves down, bounded by 0 and size minus 6 (2 for 8 invites). Other cases
        // fall through to super.
        if (inviteEntries.size() > MAX_VISIBLE_INVITES) {
            if (scrollDelta > 0 && scrollOffset > 0) {
                scrollOffset--;
                // Rebuilding through m_7856_ makes buildInviteEntries recompute every button from
                // the new scrollOffset.
                this.m_169413_();
                this.m_7856_();
                return true;
            } else if (scrollDelta < 0 && scrollOffset < inviteEntries.size() - MAX_VISIBLE_INVITES) {
                scrollOffset++;
                this.m_169413_();
                this.m_7856_();
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }
    
    private void acceptInvite(UUID teamId) {
        TeamActionPacket packet = TeamActionPacket.accept(teamId);
        // After sending, the screen closes instead of refreshing the list.
        NetworkManager.sendToServer(packet);
        
        // Close the screen
        m_7379_();
    }
    
    private void declineInvite(UUID teamId) {
        TeamActionPacket packet = TeamActionPacket.decline(teamId);
        NetworkManager.sendToServer(packet);
        
        // Refresh the screen
        this.m_169413_();
        this.m_7856_();
    }
    
    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
    
    /**
     * Pairs one invite with its two buttons; buildInviteEntries assigns the buttons after
     * construction, so they are null only inside that loop.
     */
    static class InviteEntry {
        TeamInviteInfo inviteInfo;
        Button acceptButton;
        Button declineButton;
        
        InviteEntry(TeamInviteInfo inviteInfo) {
            this.inviteInfo = inviteInfo;
        }
    }
}
