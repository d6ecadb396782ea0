/*
 * Builds a centered form for naming a new team, sends the result to the server, and adds
 * description and hex-color fields only when the ftbteams mod is loaded. m_7856_ sizes the window
 * from showFtbExtras and then creates the boxes and buttons. onNameChanged re-checks the name on
 * each edit, toggling the create button's f_93623_ flag and errorMessage, which m_88315_ draws
 * under the fields. createTeam runs from the Create button, or from Enter while that flag is set;
 * it parses the color, sends a TeamCreatePacket, puts a placeholder team into ClientTeamManager
 * and returns to the parent screen.
 */
package org.braretec.questory.client.gui;

import dev.architectury.platform.Platform;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientTeamManager;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.TeamCreatePacket;
import org.braretec.questory.team.QuestTeam;

/**
 * Team creation screen for creating a new quest team
 */
public class TeamCreationScreen extends Screen {
    private static final int WINDOW_WIDTH = 320;
    /**
     * Not a constant because it depends on showFtbExtras: 300 with the optional fields, 200
     * without them.
     */
    private int windowHeight;
    private static final int UI_MARGIN = 16;
    private static final int UI_FIELD_HEIGHT = 20;
    
    private final Screen parent;
    private int leftPos;
    private int topPos;
    
    private EditBox teamNameBox;
    private EditBox descriptionBox;
    private EditBox colorHexBox;
    private Button createButton;
    private Button cancelButton;
    private Button joinTeamButton;

    /**
     * Null means m_88315_ shows the grey length hint instead of a red error.
     */
    private String errorMessage = null;
    private boolean showFtbExtras = false;
    /**
     * Field positions are kept so m_88315_ can place labels and the hint relative to them; descY
     * and colorY are -1 when the optional fields are absent.
     */
    private int nameY;
    private int descY;
    private int colorY;

    public TeamCreationScreen(Screen parent) {
        super(Component.m_237113_("Create Team"));
        this.parent = parent;
    }

    private boolean isExtrasEnabled() {
        return Platform.isModLoaded("ftbteams");
    }
    
    @Override
    protected void m_7856_() {
        this.showFtbExtras = isExtrasEnabled();
        this.windowHeight = this.showFtbExtras ? 300 : 200;
        // Centers the window; for example, if f_96543_ is 854, leftPos = (854 - 320) / 2 = 267.
        this.leftPos = (this.f_96543_ - WINDOW_WIDTH) / 2;
        this.topPos = (this.f_96544_ - windowHeight) / 2;

        int margin = UI_MARGIN;
        // Fields span the window minus a 16-pixel margin on each side: 320 - 32 = 288.
        int fieldWidth = WINDOW_WIDTH - 2 * margin;
        int fieldHeight = UI_FIELD_HEIGHT;
        // Each optional field sits fieldHeight + gap = 52 pixels below the previous one.
        int gap = 32;
        int labelOffset = 20;

        // Name field
        nameY = this.topPos + (showFtbExtras ? 62 : 62);
        this.teamNameBox = new EditBox(this.f_96547_, this.leftPos + margin, nameY,
            fieldWidth, fieldHeight, Component.m_237113_("Team Name"));
        // The 32 passed here matches the upper bound that onNameChanged and createTeam check.
        this.teamNameBox.m_94199_(32);
        this.teamNameBox.m_257771_(Component.m_237113_("Enter team name..."));
        // onNameChanged is registered on the name box, so validation runs on every edit.
        this.teamNameBox.m_94151_(this::onNameChanged);
        this.m_7787_(this.teamNameBox);
        this.m_264313_(this.teamNameBox);

        // Optional FTB Teams fields
        if (showFtbExtras) {
            // With nameY = topPos + 62, this gives descY = topPos + 114 and then colorY = topPos +
            // 166.
            descY = nameY + fieldHeight + gap;
            this.descriptionBox = new EditBox(this.f_96547_, this.leftPos + margin, descY,
                fieldWidth, fieldHeight, Component.m_237113_("Description"));
            this.descriptionBox.m_94199_(120);
            this.descriptionBox.m_257771_(Component.m_237113_("Optional description..."));
            this.m_7787_(this.descriptionBox);

            colorY = descY + fieldHeight + gap;
            this.colorHexBox = new EditBox(this.f_96547_, this.leftPos + margin, colorY,
                fieldWidth, fieldHeight, Component.m_237113_("Color Hex"));
            // Seven characters fit the "#RRGGBB" form that createTeam parses.
            this.colorHexBox.m_94199_(7);
            this.colorHexBox.m_257771_(Component.m_237113_("Optional color, e.g. #FF8800"));
            this.m_7787_(this.colorHexBox);
        } else {
            // Later code tests showFtbExtras before it touches these boxes, so null is never
            // dereferenced.
            this.descriptionBox = null;
            this.colorHexBox = null;
            colorY = -1;
            descY = -1;
        }
        
        // Create button
        this.createButton = Button.m_253074_(Component.m_237113_("Create"), btn -> createTeam())
                .m_252987_(this.leftPos + margin, this.topPos + windowHeight - 48, 150, 22)
                .m_253136_();
        this.m_142416_(this.createButton);
        // The button starts inactive so an empty name cannot be submitted; onNameChanged turns it
        // on once the name passes every check.
        this.createButton.f_93623_ = false;
        
        // Cancel button
        this.cancelButton = Button.m_253074_(Component.m_237113_("Cancel"), btn -> m_7379_())
                .m_252987_(this.leftPos + WINDOW_WIDTH - margin - 150, this.topPos + windowHeight - 48, 150, 22)
                .m_253136_();
        this.m_142416_(this.cancelButton);
        
        // Join Team button
        this.joinTeamButton = Button.m_253074_(Component.m_237113_("Join Team"), btn -> openJoinTeamScreen())
                .m_252987_(this.leftPos + margin, this.topPos + windowHeight - 80, WINDOW_WIDTH - 2 * margin, 22)
                .m_253136_();
        // Registered last because updateJoinButtonState reads joinTeamButton, which must already
        // be assigned.
        this.m_142416_(this.joinTeamButton);
        this.updateJoinButtonState();
    }

    /**
     * Always sets f_93623_ to true; the label changes only when invites are pending, e.g. a count
     * of 1 gives "Join Team (1 invite)" and 2 gives "Join Team (2 invites)".
     */
    private void updateJoinButtonState() {
        ClientTeamManager clientMgr = ClientTeamManager.getInstance();
        boolean hasPendingInvites = clientMgr.hasPendingInvites();
        joinTeamButton.f_93623_ = true;
        if (hasPendingInvites) {
            int count = clientMgr.getPendingInviteCount();
            joinTeamButton.m_93666_(Component.m_237113_("Join Team (" + count + " invite" + (count > 1 ? "s" : "") + ")"));
        }
    }
    
    private void openJoinTeamScreen() {
        // Passes this screen's parent, not this screen, so closing the join screen skips back past
        // this form.
        this.f_96541_.m_91152_(new TeamJoinScreen(parent));
    }
    
    /**
     * Checks run in order: fewer than 3 characters (an empty box shows no error, only the hint),
     * more than 32, then the allowed set of letters, digits, space, underscore and hyphen; e.g.
     * "ab" is too short and "Red Team!" has invalid characters.
     */
    private void onNameChanged(String name) {
        errorMessage = null;
        if (name.length() < 3) {
            createButton.f_93623_ = false;
            if (name.length() > 0) {
                errorMessage = "Name too short (min 3)";
            }
        } else if (name.length() > 32) {
            createButton.f_93623_ = false;
            errorMessage = "Name too long (max 32)";
        } else if (!name.matches("[a-zA-Z0-9 _-]+")) {
            createButton.f_93623_ = false;
            errorMessage = "Invalid characters";
        } else {
            createButton.f_93623_ = true;
        }
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        
        // Draw main window
        graphics.m_280509_(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + windowHeight, 0xCC000000);

        // Draw the title bar
        int headerHeight = 25;
        int headerColor = 0xFF222222;
        graphics.m_280509_(this.leftPos, this.topPos, this.leftPos + WINDOW_WIDTH, this.topPos + headerHeight, headerColor);

        // Center the title text
        String title = "Create New Team";
        int titleWidth = this.f_96547_.m_92895_(title);
        graphics.m_280488_(this.f_96547_, title, this.leftPos + (WINDOW_WIDTH - titleWidth) / 2, this.topPos + 8, 0xFFFFFF);
        
        // Name label
        int labelOffset = 16;
        // The label is drawn 16 pixels above the name field.
        graphics.m_280488_(this.f_96547_, "Team Name:", this.leftPos + UI_MARGIN, nameY - labelOffset, 0xFFFFFF);

        if (showFtbExtras) {
            // Section header for optional fields
            int headerY = descY - 22;
            // The header is placed 22 pixels above the description field.
            graphics.m_280488_(this.f_96547_, "§7Optional settings", this.leftPos + UI_MARGIN, headerY, 0xAAAAAA);
        }

        // Error or hint text
        int hintY = showFtbExtras ? (colorY + UI_FIELD_HEIGHT + 22) : (nameY + UI_FIELD_HEIGHT + 22);
        if (errorMessage == null) {
            graphics.m_280488_(this.f_96547_, "§7(3-32 characters)", this.leftPos + UI_MARGIN, hintY, 0x888888);
        } else {
            graphics.m_280488_(this.f_96547_, "§c" + errorMessage, this.leftPos + UI_MARGIN, hintY, 0xFF5555);
        }
        
        // Draw widgets
        this.teamNameBox.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (showFtbExtras && descriptionBox != null) {
            this.descriptionBox.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        if (showFtbExtras && colorHexBox != null) {
            this.colorHexBox.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        
        // Runs after the manual drawing so the registered buttons appear on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    
    private void createTeam() {
        // onNameChanged validated the untrimmed text, so the length is checked again here; " ab "
        // passes there but trims to "ab" and is silently dropped below.
        String name = teamNameBox.m_94155_().trim();
        String description = "";
        String colorHex = "";

        if (showFtbExtras && descriptionBox != null) {
            description = descriptionBox.m_94155_().trim();
        }
        if (showFtbExtras && colorHexBox != null) {
            colorHex = colorHexBox.m_94155_().trim();
        }

        if (name.length() < 3 || name.length() > 32) return;

        Integer colorValue = null;
        if (showFtbExtras && !colorHex.isEmpty()) {
            try {
                // For example, "#FF8800" becomes "FF8800" and parses to 0xFF8800; a wrong length
                // or a non-hex digit sets the error and returns without sending anything.
                String normalized = colorHex.startsWith("#") ? colorHex.substring(1) : colorHex;
                if (normalized.length() != 6) throw new IllegalArgumentException();
                int rgb = Integer.parseInt(normalized, 16);
                colorValue = rgb & 0xFFFFFF;
            } catch (Exception ex) {
                errorMessage = "Invalid color (use #RRGGBB)";
                return;
            }
        }

        // Send team creation packet to server
        TeamCreatePacket packet = new TeamCreatePacket(name,
            description.isEmpty() ? null : description,
            colorValue);
        NetworkManager.sendToServer(packet);
        
        // Create a temporary team for the player so they can use the team screen immediately
        ClientTeamManager clientTeamMgr = ClientTeamManager.getInstance();
        // The placeholder team gets a random UUID rather than one from the server, with the local
        // player's UUID as its last argument.
        QuestTeam tempTeam = new QuestTeam(
            UUID.randomUUID(), name, 
            Minecraft.m_91087_().f_91074_.m_20148_()
        );
        clientTeamMgr.setCurrentTeam(tempTeam);
        clientTeamMgr.setCurrentPlayerId(Minecraft.m_91087_().f_91074_.m_20148_());
        
        // Close the screen
        m_7379_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257) { // Enter key
            // Enter submits only when the name has passed validation; otherwise the key goes to
            // super.
            if (createButton.f_93623_) {
                createTeam();
                return true;
            }
        }
        
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void m_7379_() {
        // Cancel and createTeam both leave through this method, which returns to the parent
        // screen.
        this.f_96541_.m_91152_(parent);
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
