/*
 * Carries a client's request to create a team and carries it out on the server. The name and the
 * optional description and colour go through encode and decode in a fixed order, and handle then
 * acts on the decoded packet for the sending player. handle rejects the request if the team system
 * is off or the player already has a team id. Otherwise it creates the team through the FTB Teams
 * API, reached only by reflection, when that provider is active, or through TeamManager.createTeam
 * when it is not. On a path that does not return early it then sends the player a TeamSyncPacket
 * built from TeamManager and PendingRewardManager state.
 */
package org.braretec.questory.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.team.QuestTeam;
import org.braretec.questory.team.TeamManager;

/**
 * Client-to-server packet for creating a team
 */
public class TeamCreatePacket {
    
    /**
     * Always written to the wire, so it must be non-null when encode runs; it is also the name
     * echoed back in the success notice.
     */
    private final String teamName;
    // Optional fields for FTB party creation (null when not provided)
    private final String description;
    /**
     * Packed as 0xRRGGBB in the low 24 bits. Only the FTB path reads it, turning it into a
     * Color4I; local creation ignores it, as it does the description.
     */
    private final Integer colorRGB;
    
    /**
     * Single-argument form used for plain local teams; both optional fields stay null and encode
     * as absent.
     */
    public TeamCreatePacket(String teamName) {
        this(teamName, null, null);
    }

    public TeamCreatePacket(String teamName, String description, Integer colorRGB) {
        this.teamName = teamName;
        this.description = description;
        this.colorRGB = colorRGB;
    }
    
    /**
     * Wire layout: name, a presence flag for the description, then the description if present,
     * then a presence flag for the colour, then the colour as an int. For example, no description
     * and colour 0xFF0000 writes name, false, true, 0xFF0000. decode must read in exactly this
     * order.
     */
    public static void encode(TeamCreatePacket packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.teamName);
        // Optional description
        boolean hasDesc = packet.description != null;
        buf.writeBoolean(hasDesc);
        if (hasDesc) buf.m_130070_(packet.description);
        // Optional color
        boolean hasColor = packet.colorRGB != null;
        buf.writeBoolean(hasColor);
        if (hasColor) buf.writeInt(packet.colorRGB.intValue());
    }
    
    /**
     * Mirrors encode field by field; a false flag leaves that field null, so an absent description
     * or colour round-trips as null.
     */
    public static TeamCreatePacket decode(FriendlyByteBuf buf) {
        String teamName = buf.m_130277_();
        String description = null;
        if (buf.readBoolean()) description = buf.m_130277_();
        Integer colorRGB = null;
        if (buf.readBoolean()) colorRGB = buf.readInt();
        return new TeamCreatePacket(teamName, description, colorRGB);
    }
    
    /**
     * Checks run in order: the config switch first, then team membership, then creation. Each
     * rejection passes a §c-coded notice to the player and returns before any sync is sent. The
     * sync at the end runs only when neither the creation branch nor the outer catch has returned.
     */
    public void handle(ServerPlayer player) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.teamSystemEnabled) {
            player.m_213846_(Component.m_237113_("§c[Questory] Team system is disabled"));
            return;
        }
        // Player must not already be in a team
        if (TeamManager.getInstance().getPlayerTeamId(player.m_20148_()) != null) {
            player.m_213846_(Component.m_237113_("§c[Questory] You are already in a team!"));
            return;
        }

        try {
            // If FTB provider active, try to create via FTB API
            var active = TeamManager.getInstance().getActiveProvider();
            // The FTB path is taken only when the active provider reports the id "ftbteams"; any
            // other provider, or none, falls to local creation.
            if (active != null && "ftbteams".equals(active.getProviderId())) {
                try {
                    Class<?> apiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
                    // api() is static, hence the null receiver. A missing FTBTeamsAPI class is
                    // caught just below as ClassNotFoundException.
                    Object api = apiClass.getMethod("api").invoke(null);
                    if (api != null) {
                        boolean managerLoaded = (boolean) api.getClass().getMethod("isManagerLoaded").invoke(api);
                        if (!managerLoaded) {
                            player.m_213846_(Component.m_237113_("§c[Questory] FTB Teams manager not available on server"));
                            return;
                        }
                        Object manager = api.getClass().getMethod("getManager").invoke(api);
                        // Find a 4-arg createPartyTeam(ServerPlayer, CharSequence, ...)
                        java.lang.reflect.Method createMethod = null;
                        // Takes the first public createPartyTeam, in getMethods order, that has
                        // four parameters, a first parameter that is ServerPlayer or a subtype,
                        // and a second parameter that is a CharSequence type. The last two
                        // parameters are not checked; they receive the description and the colour
                        // object, either of which may be null.
                        for (java.lang.reflect.Method m : manager.getClass().getMethods()) {
                            if (!m.getName().equals("createPartyTeam")) continue;
                            if (m.getParameterCount() != 4) continue;
                            Class<?>[] p = m.getParameterTypes();
                            if (!net.minecraft.server.level.ServerPlayer.class.isAssignableFrom(p[0])) continue;
                            if (!CharSequence.class.isAssignableFrom(p[1])) continue;
                            createMethod = m;
                            break;
                        }
                        if (createMethod == null) {
                            player.m_213846_(Component.m_237113_("§c[Questory] Incompatible FTB Teams API: createPartyTeam not found"));
                            return;
                        }
                        // Build null or provided Color4I
                        Object colorObj = null;
                        // The packed colour is split into channels, e.g. 0x3366CC gives r=0x33
                        // (51), g=0x66 (102), b=0xCC (204), and passed to a static three-int
                        // Color4I.rgb.
                        if (colorRGB != null) {
                            // Any failure here, such as a missing Color4I class or no matching
                            // rgb, is swallowed and colorObj stays null, so the party is still
                            // created without a colour.
                            try {
                                Class<?> colorClass = Class.forName("dev.ftb.mods.ftblibrary.icon.Color4I");
                                java.lang.reflect.Method rgb = null;
                                for (java.lang.reflect.Method m : colorClass.getMethods()) {
                                    if (m.getName().equals("rgb") && m.getParameterCount() == 3) {
                                        Class<?>[] p = m.getParameterTypes();
                                        if (p[0] == int.class && p[1] == int.class && p[2] == int.class) { rgb = m; break; }
                                    }
                                }
                                if (rgb != null) {
                                    int r = (colorRGB >> 16) & 0xFF;
                                    int g = (colorRGB >> 8) & 0xFF;
                                    int b = colorRGB & 0xFF;
                                    colorObj = rgb.invoke(null, r, g, b);
                                }
                            } catch (Throwable ignored) {}
                        }
                        try {
                            // Exceptions thrown inside createPartyTeam arrive wrapped in
                            // InvocationTargetException; the handler reports the underlying
                            // cause's message when there is one, and returns without syncing.
                            createMethod.invoke(manager, player, teamName, description, colorObj);
                            player.m_213846_(Component.m_237113_("§a[Questory] FTB party '" + teamName + "' created successfully!"));
                        } catch (java.lang.reflect.InvocationTargetException ite) {
                            Throwable cause = ite.getCause();
                            player.m_213846_(Component.m_237113_("§c[Questory] Failed to create FTB party: " + (cause != null ? cause.getMessage() : ite.getMessage())));
                            return;
                        }
                    }
                } catch (ClassNotFoundException cnf) {
                    // Covers only the FTBTeamsAPI lookup, since the Color4I lookup has its own
                    // catch. Other reflection failures fall through to the outer catch.
                    player.m_213846_(Component.m_237113_("§c[Questory] FTB Teams API not present on server"));
                    return;
                }
            } else {
                // Default / local provider creation
                QuestTeam team = TeamManager.getInstance().createTeam(teamName, player.m_20148_());
                // A null result from createTeam is the only failure signal on the local path; no
                // exception is expected.
                if (team == null) {
                    player.m_213846_(Component.m_237113_("§c[Questory] Team creation is disabled or failed"));
                    return;
                }
                player.m_213846_(Component.m_237113_("§a[Questory] Team '" + teamName + "' created successfully!"));
            }
        } catch (Throwable t) {
            // Catches every remaining failure on either path, including reflective access errors.
            // Returning here means no sync packet is sent.
            player.m_213846_(Component.m_237113_("§c[Questory] Error creating team: " + t.getMessage()));
            return;
        }
        
        // Send updated team data
        syncTeamToPlayer(player);
    }
    
    /**
     * Resolves the player's team id again after creation, so the freshly created team is picked
     * up. A team that TeamManager does not hold locally, such as an FTB party, is replaced by
     * buildExternalTeamSnapshot. If no id is found, team stays null and the client is synced as
     * having no team.
     */
    private void syncTeamToPlayer(ServerPlayer player) {
        TeamManager teamMgr = TeamManager.getInstance();
        org.braretec.questory.team.PendingRewardManager pendingMgr = 
            org.braretec.questory.team.PendingRewardManager.getInstance();
        
        java.util.UUID teamId = teamMgr.getPlayerTeamId(player.m_20148_());
        QuestTeam team = null;
        if (teamId != null) {
            team = teamMgr.getTeam(teamId);
            // If external provider (e.g., FTB Teams), build a snapshot for client
            if (team == null) {
                team = teamMgr.buildExternalTeamSnapshot(teamId);
            }
        }
        
        // Get pending invites
        var inviteIds = teamMgr.getPendingInvites(player.m_20148_());
        java.util.List<org.braretec.questory.team.TeamInviteInfo> inviteInfos = new java.util.ArrayList<>();
        
        // Each invite is resolved the same way, local team first and then the external snapshot;
        // invites that resolve to neither are dropped from the list.
        for (java.util.UUID inviteTeamId : inviteIds) {
            QuestTeam inviteTeam = teamMgr.getTeam(inviteTeamId);
            if (inviteTeam == null) {
                inviteTeam = teamMgr.buildExternalTeamSnapshot(inviteTeamId);
            }
            if (inviteTeam != null) {
                String ownerName = getPlayerName(player.m_20194_(), inviteTeam.getOwner());
                org.braretec.questory.team.TeamInviteInfo info = new org.braretec.questory.team.TeamInviteInfo(
                    inviteTeamId,
                    inviteTeam.getTeamName(),
                    ownerName,
                    inviteTeam.getMemberCount()
                );
                inviteInfos.add(info);
            }
        }
        
        // Get pending reward count
        int rewardCount = pendingMgr.getPendingRewardCount(player.m_20148_());
        
        // Build and send sync packet
        TeamSyncPacket syncPacket = new TeamSyncPacket(team, player.m_20148_(), inviteInfos, rewardCount);
        NetworkManager.sendToClient(player, syncPacket);
    }
    
    private String getPlayerName(net.minecraft.server.MinecraftServer server, java.util.UUID playerId) {
        net.minecraft.server.level.ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            return player.m_7755_().getString();
        }
        // Offline fallback: the first eight characters of the UUID string, e.g.
        // "123e4567-e89b-..." gives "123e4567".
        return playerId.toString().substring(0, 8);
    }

    public String getTeamName() {
        return teamName;
    }
}
