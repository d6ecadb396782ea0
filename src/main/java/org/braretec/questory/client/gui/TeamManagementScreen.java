/*
 * Builds a client-side team window of fixed size 260 by 220 with four tabs (info, members,
 * invites, settings), drawn from the state held by ClientTeamManager. Tab buttons call switchTab,
 * which stores currentTab and re-runs updateButtonStates and updateSettingsVisibility. Each frame,
 * m_88315_ draws the frame and title, then renderTabContent picks the drawing method for
 * currentTab. Settings widgets are created once and only shown or hidden, so their fixed Y
 * positions must line up with the labels that renderSettingsTab draws. Actions reach the server
 * only through TeamActionPacket and TeamSettingsPacket sent by NetworkManager.sendToServer, and
 * changes made that way are not reflected here until ClientTeamManager changes.
 */
package org.braretec.questory.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.braretec.questory.client.ClientTeamManager;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.TeamActionPacket;
import org.braretec.questory.network.TeamSettingsPacket;
import org.braretec.questory.team.QuestTeam;

/**
 * GUI screen for team management with tabbed interface.
 * Shows online status of members and a pending rewards indicator.
 */
public class TeamManagementScreen extends Screen {

    /**
     * Every widget and label position is an offset from leftPos and topPos inside this 260 by 220
     * box, so changing these sizes moves the content only where offsets are written in terms of
     * them.
     */
    private static final int WINDOW_WIDTH = 260;
    private static final int WINDOW_HEIGHT = 220;
    /**
     * Screen that m_7379_ passes on when this window closes, both from the X button and after
     * leaving a team.
     */
    private final Screen parent;
    private int leftPos;
    private int topPos;

    // Tab management
    private TeamTab currentTab = TeamTab.INFO;
    private Button infoTabButton;
    private Button membersTabButton;
    private Button invitesTabButton;
    private Button settingsTabButton;

    // Action buttons
    private Button leaveButton;
    private Button closeButton;
    private Button inviteButton;

    // Member list scroll
    private List<MemberEntry> memberEntries = new ArrayList<>();
    private int memberListScroll = 0;

    // Settings widgets
    private Button transferOwnershipButton;
    private Button disbandTeamButton;
    private EditBox maxMembersField;
    private Button saveMaxMembersButton;

    public TeamManagementScreen(Screen parent) {
        super(Component.m_237113_("Team Management"));
        this.parent = parent;
    }

    /**
     * Computes the window origin first, because every widget built below, including those in
     * initSettingsWidgets, takes its position from leftPos and topPos.
     */
    @Override
    protected void m_7856_() {
        // Center the GUI window
        this.leftPos = (this.f_96543_ - WINDOW_WIDTH) / 2;
        this.topPos = (this.f_96544_ - WINDOW_HEIGHT) / 2;

        // Tab buttons
        int tabY = topPos + 30;
        int tabWidth = 60;

        // The tabs sit at x = leftPos + 5 + 62 * index with a 2 pixel gap, so the fourth tab spans
        // leftPos + 191 to leftPos + 251 and stays inside the 260 wide window.
        infoTabButton = Button.m_253074_(Component.m_237113_("Info"), b -> switchTab(TeamTab.INFO))
                .m_252987_(leftPos + 5, tabY, tabWidth, 20)
                .m_253136_();
        m_142416_(infoTabButton);

        membersTabButton = Button.m_253074_(Component.m_237113_("Members"), b -> switchTab(TeamTab.MEMBERS))
                .m_252987_(leftPos + 5 + tabWidth + 2, tabY, tabWidth, 20)
                .m_253136_();
        m_142416_(membersTabButton);

        invitesTabButton = Button.m_253074_(Component.m_237113_("Invites"), b -> switchTab(TeamTab.INVITES))
                .m_252987_(leftPos + 5 + (tabWidth + 2) * 2, tabY, tabWidth, 20)
                .m_253136_();
        m_142416_(invitesTabButton);

        settingsTabButton = Button.m_253074_(Component.m_237113_("Settings"), b -> switchTab(TeamTab.SETTINGS))
                .m_252987_(leftPos + 5 + (tabWidth + 2) * 3, tabY, tabWidth, 20)
                .m_253136_();
        m_142416_(settingsTabButton);

        // Action buttons at top right
        leaveButton = Button.m_253074_(Component.m_237113_("Leave"), b -> leaveTeam())
                .m_252987_(leftPos + WINDOW_WIDTH - 80, topPos + 5, 35, 20)
                .m_253136_();
        m_142416_(leaveButton);

        closeButton = Button.m_253074_(Component.m_237113_("X"), b -> m_7379_())
                .m_252987_(leftPos + WINDOW_WIDTH - 40, topPos + 5, 35, 20)
                .m_253136_();
        m_142416_(closeButton);

        // Invite button at bottom
        inviteButton = Button.m_253074_(Component.m_237113_("Invite Player"), b -> openInviteDialog())
                .m_252987_(leftPos + 10, topPos + WINDOW_HEIGHT - 30, 100, 20)
                .m_253136_();
        m_142416_(inviteButton);

        // Initialize settings widgets (initially hidden)
        initSettingsWidgets();

        // This must run after initSettingsWidgets, so that the settings widgets already exist when
        // their enabled state is set here.
        updateButtonStates();
    }

    /**
     * Every Y value is chained from topPos + 55: owner button +87, max-members field +122, disband
     * button +162. renderSettingsTab places its labels at +75, +110 and +150, so edits to either
     * method must keep the two in step.
     */
    private void initSettingsWidgets() {
        int settingsX = leftPos + 10;
        int contentY = topPos + 55;
        int titleY = contentY;
        int ownerLabelY = titleY + 20;
        int ownerButtonY = ownerLabelY + 12;
        int maxLabelY = ownerButtonY + 23;
        int maxFieldY = maxLabelY + 12;
        int dangerLabelY = maxFieldY + 28;
        int disbandButtonY = dangerLabelY + 12;

        // Transfer ownership button
        transferOwnershipButton = Button.m_253074_(Component.m_237113_("Transfer Ownership..."), b -> transferOwnership())
                .m_252987_(settingsX, ownerButtonY, 150, 20)
                .m_253136_();
        m_142416_(transferOwnershipButton);

        // Max members edit box
        maxMembersField = new EditBox(f_96547_, settingsX, maxFieldY, 60, 20, Component.m_237113_("Max Members"));
        maxMembersField.m_94199_(3);
        // Starting value when no team settings are known; loadTeamSettings replaces it with the
        // current team's max members if the team and its settings are non-null.
        maxMembersField.m_94144_("10");
        maxMembersField.m_94151_(this::onMaxMembersChanged);
        m_142416_(maxMembersField);

        // Save button for max members
        saveMaxMembersButton = Button.m_253074_(Component.m_237113_("Save"), b -> saveMaxMembers())
                .m_252987_(settingsX + 65, maxFieldY, 45, 20)
                .m_253136_();
        m_142416_(saveMaxMembersButton);

        // Disband team button
        disbandTeamButton = Button.m_253074_(Component.m_237113_("Disband Team"), b -> disbandTeam())
                .m_252987_(settingsX, disbandButtonY, 150, 20)
                .m_253136_();
        m_142416_(disbandTeamButton);

        // Set initial visibility
        loadTeamSettings();
        updateSettingsVisibility();
    }

    /**
     * Shown only when the Settings tab is open and the player owns the team. It is worked out only
     * at set-up and on a tab switch, so an ownership change while the tab is open is not picked up
     * until the next switch.
     */
    private void updateSettingsVisibility() {
        boolean showSettings = (currentTab == TeamTab.SETTINGS) && ClientTeamManager.getInstance().isTeamOwner();

        transferOwnershipButton.f_93624_ = showSettings;
        maxMembersField.m_94194_(showSettings);
        saveMaxMembersButton.f_93624_ = showSettings;
        disbandTeamButton.f_93624_ = showSettings;
    }

    private void loadTeamSettings() {
        // Use the current team's max members if known, otherwise keep the default
        QuestTeam team = ClientTeamManager.getInstance().getCurrentTeam();
        if (team != null && team.getSettings() != null) {
            maxMembersField.m_94144_(String.valueOf(team.getSettings().getMaxMembers()));
        }
    }

    /**
     * Strips every non-digit from the field text, so "1a2" becomes "12". An empty string is left
     * as is, which is why saveMaxMembers still has to handle a value that won't parse.
     */
    private void onMaxMembersChanged(String value) {
        // Validate it's a number
        if (!value.isEmpty() && !value.matches("\\d+")) {
            // Remove non-numeric characters
            value = value.replaceAll("[^\\d]", "");
            // If writing the text calls back into this method, the digit-only string passes the
            // check and nothing more is written, so this cannot recurse.
            maxMembersField.m_94144_(value);
        }
    }

    private void switchTab(TeamTab tab) {
        this.currentTab = tab;
        updateButtonStates();
        updateSettingsVisibility();
    }

    /**
     * The button for the open tab gets false and the other three get true. Invite needs both team
     * membership and ownership, while Leave needs membership only.
     */
    private void updateButtonStates() {
        infoTabButton.f_93623_ = (currentTab != TeamTab.INFO);
        membersTabButton.f_93623_ = (currentTab != TeamTab.MEMBERS);
        invitesTabButton.f_93623_ = (currentTab != TeamTab.INVITES);
        settingsTabButton.f_93623_ = (currentTab != TeamTab.SETTINGS);

        boolean inTeam = ClientTeamManager.getInstance().isInTeam();
        boolean isOwner = ClientTeamManager.getInstance().isTeamOwner();

        leaveButton.f_93623_ = inTeam;
        inviteButton.f_93623_ = inTeam && isOwner;

        // Update settings buttons if they exist
        if (transferOwnershipButton != null) transferOwnershipButton.f_93623_ = isOwner;
        if (disbandTeamButton != null) disbandTeamButton.f_93623_ = isOwner;
        if (maxMembersField != null) maxMembersField.m_94186_(isOwner);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: the backgrounds come first, the tab content next, and the super
        // call last, so anything drawn by super appears on top of the text.
        this.m_280273_(graphics);

        // Draw window background
        graphics.m_280509_(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xCC000000);
        graphics.m_280509_(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 28, 0xFF222222);

        // Title with team name
        String teamName = ClientTeamManager.getInstance().getTeamName();
        if (teamName != null) {
            graphics.m_280488_(f_96547_, "Team: " + teamName, leftPos + 5, topPos + 10, 0xFFFFFF);
        } else {
            graphics.m_280488_(f_96547_, "No Team", leftPos + 5, topPos + 10, 0x888888);
        }

        // Render tab content
        renderTabContent(graphics, mouseX, mouseY);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Tab content shares an area starting at topPos + 55, 240 wide and 130 tall (220 - 90). This
     * leaves room for the tabs above and the Invite button at topPos + 190.
     */
    private void renderTabContent(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentX = leftPos + 10;
        int contentY = topPos + 55;
        int contentWidth = WINDOW_WIDTH - 20;
        int contentHeight = WINDOW_HEIGHT - 90;

        switch (currentTab) {
            case INFO:
                renderInfoTab(graphics, contentX, contentY, contentWidth, contentHeight);
                break;
            case MEMBERS:
                renderMembersTab(graphics, contentX, contentY, contentWidth, contentHeight);
                break;
            case INVITES:
                renderInvitesTab(graphics, contentX, contentY, contentWidth, contentHeight);
                break;
            case SETTINGS:
                renderSettingsTab(graphics, contentX, contentY, contentWidth, contentHeight);
                break;
        }
    }

    /**
     * Text prefixed with § uses Minecraft formatting codes, so the colour shown comes from the
     * code and not from the colour argument. The pending-rewards line appears only when the count
     * is above zero, and when it does, the closing hint moves down 15 pixels.
     */
    private void renderInfoTab(GuiGraphics graphics, int x, int y, int width, int height) {
        QuestTeam team = ClientTeamManager.getInstance().getCurrentTeam();

        if (team == null) {
            graphics.m_280488_(f_96547_, "You are not in a team", x, y, 0x888888);
            graphics.m_280488_(f_96547_, "Create or join a team to", x, y + 15, 0x888888);
            graphics.m_280488_(f_96547_, "complete quests together!", x, y + 30, 0x888888);
            return;
        }

        int lineY = y;

        // Team info
        graphics.m_280488_(f_96547_, "§eTeam: §f" + team.getTeamName(), x, lineY, 0xFFFFFF);
        lineY += 15;

        String ownerName = getPlayerName(team.getOwner());
        graphics.m_280488_(f_96547_, "§eOwner: §f" + ownerName, x, lineY, 0xFFFFFF);
        lineY += 15;

        graphics.m_280488_(f_96547_, "§eMembers: §f" + team.getMemberCount() + "/10", x, lineY, 0xFFFFFF);
        lineY += 15;

        // Pending rewards indicator
        int pendingRewards = ClientTeamManager.getInstance().getPendingRewardCount();
        if (pendingRewards > 0) {
            graphics.m_280488_(f_96547_, "§6Pending Rewards: §f" + pendingRewards, x, lineY, 0xFFFFFF);
            lineY += 15;
        }

        lineY += 10;
        graphics.m_280488_(f_96547_, "§7Complete quests with your", x, lineY, 0x888888);
        lineY += 12;
        graphics.m_280488_(f_96547_, "§7team to share progress and", x, lineY, 0x888888);
        lineY += 12;
        graphics.m_280488_(f_96547_, "§7earn rewards together!", x, lineY, 0x888888);
    }

    /**
     * Members are drawn in the order getMembers returns. The owner gets a gold [Owner] tag, and
     * the dot is green when isPlayerOnline finds the player and gray otherwise.
     */
    private void renderMembersTab(GuiGraphics graphics, int x, int y, int width, int height) {
        QuestTeam team = ClientTeamManager.getInstance().getCurrentTeam();

        if (team == null) {
            graphics.m_280488_(f_96547_, "Not in a team", x, y, 0x888888);
            return;
        }

        int lineY = y;
        int entryHeight = 18;

        for (UUID memberId : team.getMembers()) {
            // Stops once lineY is past y + 110. With 18 pixel rows the offsets 0, 18, ..., 108
            // fit, so at most seven members are listed and later ones are left out.
            if (lineY > y + height - 20) break; // Stop if out of space

            String name = getPlayerName(memberId);
            boolean isOwner = memberId.equals(team.getOwner());
            boolean isOnline = isPlayerOnline(memberId);

            // Online status indicator
            String status = isOnline ? "§a●" : "§7●";
            String role = isOwner ? " §6[Owner]" : "";

            graphics.m_280488_(f_96547_, status + " §f" + name + role, x, lineY, 0xFFFFFF);
            lineY += entryHeight;
        }
    }

    private void renderInvitesTab(GuiGraphics graphics, int x, int y, int width, int height) {
        int pendingInvites = ClientTeamManager.getInstance().getPendingInviteCount();

        // Shows only a count from ClientTeamManager. Accepting an invite happens through the
        // /questory team accept chat command, not through this screen.
        if (pendingInvites == 0) {
            graphics.m_280488_(f_96547_, "No pending invites", x, y + 35, 0x888888);
        } else {
            graphics.m_280488_(f_96547_, "§ePending Invites: §f" + pendingInvites, x, y + 35, 0xFFFFFF);
            graphics.m_280488_(f_96547_, "§7Use /questory team accept", x, y + 50, 0x888888);
            graphics.m_280488_(f_96547_, "§7to join a team", x, y + 62, 0x888888);
        }
    }

    /**
     * The labels line up with the widgets from initSettingsWidgets: lineY goes 0, 20, 52, 92, 124
     * from y, and the +3 offsets put labels at +20, +55 and +95, which equal topPos + 75, 110 and
     * 150. The note at y + 129 falls just below the disband button, which ends at y + 127.
     */
    private void renderSettingsTab(GuiGraphics graphics, int x, int y, int width, int height) {
        QuestTeam team = ClientTeamManager.getInstance().getCurrentTeam();
        boolean isOwner = ClientTeamManager.getInstance().isTeamOwner();

        if (team == null) {
            graphics.m_280488_(f_96547_, "Not in a team", x, y, 0x888888);
            return;
        }

        int lineY = y;

        // Non-owners get text only, and updateSettingsVisibility hides the owner widgets for them
        // as well.
        if (!isOwner) {
            // Non-owners see info message
            graphics.m_280488_(f_96547_, "§eTeam Settings", x, lineY, 0xFFFFFF);
            lineY += 20;
            graphics.m_280488_(f_96547_, "§7Only the team owner can", x, lineY, 0x888888);
            lineY += 12;
            graphics.m_280488_(f_96547_, "§7modify team settings.", x, lineY, 0x888888);
            return;
        }

        // Owner settings
        graphics.m_280488_(f_96547_, "§eTeam Settings", x, lineY, 0xFFFFFF);
        lineY += 20;

        // Transfer ownership section
        graphics.m_280488_(f_96547_, "§6Team Owner:", x, lineY, 0xFFFFFF);
        // Button is 12 below this label

        lineY += 32; // Skip to next section

        // Max members section
        graphics.m_280488_(f_96547_, "§6Max Members:", x, lineY + 3, 0xFFFFFF);

        lineY += 40; // Skip to danger zone

        // Danger zone
        graphics.m_280488_(f_96547_, "§c§lDanger Zone:", x, lineY + 3, 0xFF5555);
        lineY += 32;
        graphics.m_280488_(f_96547_, "§7This cannot be undone!", x, lineY + 5, 0x888888);
    }

    /**
     * Accepts 1 to 100 inclusive. Because onMaxMembersChanged keeps only digits, a parse failure
     * comes only from an empty field or a number too big for an int. Each outcome is reported in
     * chat only when the player object f_96541_.f_91074_ is non-null.
     */
    private void saveMaxMembers() {
        try {
            int maxMembers = Integer.parseInt(maxMembersField.m_94155_());

            if (maxMembers < 1 || maxMembers > 100) {
                if (f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_213846_(
                            Component.m_237113_("§c[Questory] Max members must be between 1 and 100"));
                }
                return;
            }

            // Send packet to update team settings
            org.braretec.questory.network.TeamSettingsPacket packet =
                    org.braretec.questory.network.TeamSettingsPacket.setMaxMembers(maxMembers);
            org.braretec.questory.network.NetworkManager.sendToServer(packet);

            // The success message only confirms that the packet was sent. The new limit shows up
            // on screen only after ClientTeamManager's team settings change and loadTeamSettings
            // runs again.
            if (f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_213846_(
                        Component.m_237113_("§a[Questory] Updating team settings..."));
            }
        } catch (NumberFormatException e) {
            if (f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_213846_(
                        Component.m_237113_("§c[Questory] Invalid number"));
            }
        }
    }

    /**
     * Does nothing when not in a team. Otherwise it sends the leave packet and closes right away,
     * without waiting for the server's reply.
     */
    private void leaveTeam() {
        if (ClientTeamManager.getInstance().isInTeam()) {
            TeamActionPacket packet = TeamActionPacket.leave();
            NetworkManager.sendToServer(packet);
            m_7379_();
        }
    }

    private void openInviteDialog() {
        f_96541_.m_91152_(new TeamInviteDialog(this));
    }

    private void transferOwnership() {
        f_96541_.m_91152_(new TransferOwnershipDialog(this));
    }

    /**
     * No packet is sent from here. sendDisbandPacket is handed to ConfirmationDialog as its
     * callback, so the disband goes out only if the dialog calls it.
     */
    private void disbandTeam() {
        QuestTeam team = ClientTeamManager.getInstance().getCurrentTeam();
        if (team == null) return;

        // Show confirmation dialog
        String message = "Are you sure you want to disband team '" + team.getTeamName() +
                "'? All members will be removed and all team progress will be lost. This cannot be undone!";

        f_96541_.m_91152_(new ConfirmationDialog(
                this,
                "Disband Team",
                message,
                "Disband",
                "Cancel",
                this::sendDisbandPacket,
                true
        ));
    }

    private void sendDisbandPacket() {
        org.braretec.questory.network.TeamSettingsPacket packet =
                org.braretec.questory.network.TeamSettingsPacket.disbandTeam();
        org.braretec.questory.network.NetworkManager.sendToServer(packet);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    /**
     * Falls back to the first eight characters of the UUID's string form when the lookup finds no
     * player, so 123e4567-e89b-... is shown as 123e4567.
     */
    private String getPlayerName(UUID playerId) {
        Player player = Minecraft.m_91087_().f_91073_.m_46003_(playerId);
        if (player != null) {
            return player.m_7755_().getString();
        }
        return playerId.toString().substring(0, 8);
    }

    /**
     * Uses the same lookup as getPlayerName, so a member shown by name always gets a green dot,
     * and one shown as a UUID prefix always gets a gray one.
     */
    private boolean isPlayerOnline(UUID playerId) {
        return Minecraft.m_91087_().f_91073_.m_46003_(playerId) != null;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key input goes to the max-members field first, and only when the Settings tab is open
        // and m_93696_ is true for the field. If the field does not use the key, it falls through
        // to the default handling.
        if (currentTab == TeamTab.SETTINGS && maxMembersField != null && maxMembersField.m_93696_()) {
            if (maxMembersField.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Same routing as m_7933_, but for typed characters, so text can go into the field only
        // while the Settings tab is open.
        if (currentTab == TeamTab.SETTINGS && maxMembersField != null && maxMembersField.m_93696_()) {
            if (maxMembersField.m_5534_(codePoint, modifiers)) {
                return true;
            }
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // Enums and inner classes

    enum TeamTab {
        /**
         * The order of the constants matches the left-to-right order of the tab buttons created in
         * m_7856_.
         */
        INFO, MEMBERS, INVITES, SETTINGS
    }

    static class MemberEntry {
        UUID playerId;
        String name;
        boolean isOwner;
        boolean isOnline;

        MemberEntry(UUID playerId, String name, boolean isOwner, boolean isOnline) {
            this.playerId = playerId;
            this.name = name;
            this.isOwner = isOwner;
            this.isOnline = isOnline;
        }
    }
}
