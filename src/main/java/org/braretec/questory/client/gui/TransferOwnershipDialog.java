/*
 * Lists the current team's members other than the local player, each with a Transfer button, and
 * sends a click through a confirmation screen before an ownership-transfer packet goes to the
 * server. Setup centres the window and builds the entries. Rendering then draws up to five rows
 * starting at scrollOffset, moves each visible row's button onto its row and hides the rest. The
 * wheel handler only changes scrollOffset. Cancelling here, or finishing the confirmation screen,
 * returns to the parent screen passed in, not to this dialog.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.braretec.questory.client.ClientTeamManager;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.TeamSettingsPacket;
import org.braretec.questory.team.QuestTeam;

/**
 * Dialog for transferring team ownership to another member.
 * Lists all team members except the current player.
 */
public class TransferOwnershipDialog extends Screen {

  private static final int WINDOW_WIDTH = 260;
  private static final int WINDOW_HEIGHT = 220;
  /**
   * Caps the rows drawn per frame; five 30-pixel rows starting at topPos + 65 end at topPos + 215,
   * inside the 220-pixel window.
   */
  private static final int MAX_VISIBLE_MEMBERS = 5;

  private final Screen parent;

  private int leftPos;
  private int topPos;

  // Member list
  private List<MemberEntry> memberEntries = new ArrayList<>();
  /**
   * Index of the first member row shown; the wheel handler keeps it between 0 and size - 5, so
   * with 7 members it ranges from 0 to 2.
   */
  private int scrollOffset = 0;

  // Buttons
  private Button closeButton;

  public TransferOwnershipDialog(Screen parent) {
    super(Component.m_237113_("Transfer Ownership"));
    this.parent = parent;
  }

  @Override
  protected void m_7856_() {
    // Every later position is an offset from these two values, so the member buttons must be built
    // after they are set.
    leftPos = (this.f_96543_ - WINDOW_WIDTH) / 2;
    topPos = (this.f_96544_ - WINDOW_HEIGHT) / 2;

    // Close button
    closeButton = Button.m_253074_(Component.m_237113_("Cancel"), btn -> m_7379_())
        .m_252987_(leftPos + WINDOW_WIDTH - 75, topPos + 5, 70, 20)
        .m_253136_();
    m_142416_(closeButton);

    // Build member list (excluding current player)
    buildMemberEntries();
  }

  private void buildMemberEntries() {
    // Clearing first means a repeated call starts from an empty list; when there is no current
    // team the list stays empty and rendering shows the invite text instead.
    memberEntries.clear();

    ClientTeamManager clientMgr = ClientTeamManager.getInstance();
    QuestTeam team = clientMgr.getCurrentTeam();

    if (team == null) {
      return;
    }

    // Get current player UUID
    UUID currentPlayerId = Minecraft.m_91087_().f_91074_.m_20148_();

    // Add all members except current player
    for (UUID memberId : team.getMembers()) {
      if (!memberId.equals(currentPlayerId)) {
        String name = getPlayerName(memberId);
        boolean isOnline = isPlayerOnline(memberId);

        MemberEntry entry = new MemberEntry(memberId, name, isOnline);

        // Calculate button position
        int entryY = topPos + 40 + memberEntries.size() * 30 - scrollOffset * 30;
        // The lambda captures memberId, so each button transfers to its own row's member whatever
        // the row's later position.
        entry.transferButton = Button.m_253074_(Component.m_237113_("Transfer"),
            btn -> transferToMember(memberId))
            .m_252987_(leftPos + WINDOW_WIDTH - 85, entryY, 75, 18)
            .m_253136_();

        memberEntries.add(entry);
      }
    }

    // Add buttons to current renderables
    for (MemberEntry entry : memberEntries) {
      m_142416_(entry.transferButton);
    }
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    this.m_280273_(graphics);

    // Render main window background
    graphics.m_280509_(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xCC000000);

    // Header
    graphics.m_280509_(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 28, 0xFF222222);
    graphics.m_280488_(this.f_96547_, "Transfer Ownership", leftPos + 5, topPos + 10, 0xFFFFFF);

    if (memberEntries.isEmpty()) {
      graphics.m_280488_(this.f_96547_, "§7No other team members", leftPos + 10, topPos + 50, 0x888888);
      graphics.m_280488_(this.f_96547_, "§7Invite players to transfer", leftPos + 10, topPos + 65, 0x888888);
      graphics.m_280488_(this.f_96547_, "§7ownership to them.", leftPos + 10, topPos + 80, 0x888888);
    } else {
      graphics.m_280488_(this.f_96547_, "§7Select a member to make them", leftPos + 10, topPos + 35, 0x888888);
      graphics.m_280488_(this.f_96547_, "§7the new team owner:", leftPos + 10, topPos + 47, 0x888888);

      int entryY = topPos + 65;
      for (int i = scrollOffset, visibleCount = 0; i < memberEntries.size()
          && visibleCount < MAX_VISIBLE_MEMBERS; i++, visibleCount++) {
        MemberEntry entry = memberEntries.get(i);

        // Separator line between rows
        if (visibleCount > 0) {
          graphics.m_280509_(leftPos + 10, entryY - 2, leftPos + WINDOW_WIDTH - 10, entryY - 1, 0x44FFFFFF);
        }

        // Status indicator
        String status = entry.isOnline ? "§a●" : "§7●";
        graphics.m_280488_(this.f_96547_, status + " §f" + entry.name, leftPos + 10, entryY + 4, 0xFFFFFF);

        // Position the button
        entry.transferButton.m_253211_(entryY);
        // Visibility is switched on each frame for the shown rows and switched off below for the
        // others, so a button scrolled out of view cannot be clicked.
        entry.transferButton.f_93624_ = true;

        entryY += 30;
      }

      // Hide buttons for non-visible entries
      for (int i = 0; i < memberEntries.size(); i++) {
        if (i < scrollOffset || i >= scrollOffset + MAX_VISIBLE_MEMBERS) {
          memberEntries.get(i).transferButton.f_93624_ = false;
        }
      }

      // Scroll indicator
      if (memberEntries.size() > MAX_VISIBLE_MEMBERS) {
        // Example with 7 members and scrollOffset 2: the hint reads (3-7 of 7).
        String scrollHint = "(" + (scrollOffset + 1) + "-" +
            Math.min(scrollOffset + MAX_VISIBLE_MEMBERS, memberEntries.size()) +
            " of " + memberEntries.size() + ")";
        graphics.m_280488_(this.f_96547_, "§7" + scrollHint, leftPos + 10, topPos + WINDOW_HEIGHT - 15, 0x888888);
      }
    }

    // Render widgets (buttons)
    super.m_88315_(graphics, mouseX, mouseY, partialTick);
  }

  @Override
  public boolean m_6050_(double mouseX, double mouseY, double delta) {
    // Each wheel event moves one row, and only while more than five members exist; at either end,
    // or with five or fewer members, the event goes to the parent class.
    if (memberEntries.size() > MAX_VISIBLE_MEMBERS) {
      if (delta > 0 && scrollOffset > 0) {
        scrollOffset--;
        return true;
      } else if (delta < 0 && scrollOffset < memberEntries.size() - MAX_VISIBLE_MEMBERS) {
        scrollOffset++;
        return true;
      }
    }
    return super.m_6050_(mouseX, mouseY, delta);
  }

  /**
   * Initiate transfer to a member - show confirmation dialog.
   */
  private void transferToMember(UUID memberId) {
    String memberName = getPlayerName(memberId);
    String message = "Transfer team ownership to " + memberName + "? You will no longer be the owner.";

    // The confirmation screen gets parent as its return screen, so confirming or cancelling lands
    // on the parent rather than here; the packet is sent only from the confirm callback.
    this.f_96541_.m_91152_(new ConfirmationDialog(
        parent,
        "Confirm Transfer",
        message,
        "Transfer",
        "Cancel",
        () -> {
          // Send transfer packet
          sendTransferPacket(memberId);
        },
        false
    ));
  }

  /**
   * Send transfer ownership packet to server.
   */
  private void sendTransferPacket(UUID newOwnerId) {
    TeamSettingsPacket packet = TeamSettingsPacket.transferOwnership(newOwnerId);
    NetworkManager.sendToServer(packet);
  }

  /**
   * Uses the display name when the lookup on f_91073_ finds the player; otherwise it falls back to
   * the first eight characters of the UUID string, the id's first group of hex digits.
   */
  private String getPlayerName(UUID playerId) {
    Player player = Minecraft.m_91087_().f_91073_.m_46003_(playerId);
    if (player != null) {
      return player.m_7755_().getString();
    }
    return playerId.toString().substring(0, 8);
  }

  /**
   * Online means the same lookup returns a player; the value is taken once when entries are built
   * and is not refreshed while the dialog stays open.
   */
  private boolean isPlayerOnline(UUID playerId) {
    return Minecraft.m_91087_().f_91073_.m_46003_(playerId) != null;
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
   * Entry for a member in the transfer list.
   */
  static class MemberEntry {
    /**
     * Stored for the entry, but the button lambda uses its own captured id.
     */
    UUID playerId;
    String name;
    boolean isOnline;
    Button transferButton;

    MemberEntry(UUID playerId, String name, boolean isOnline) {
      this.playerId = playerId;
      this.name = name;
      this.isOnline = isOnline;
    }
  }
}
