/*
 * Client editor request to delete a quest by id. After the same editor and permission gate used
 * for creation, the server unregisters the quest and broadcasts the remaining quest list to every
 * player.
 */
package org.braretec.questory.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.Quest;

/**
 * Client -> Server: Delete a quest
 */
public class QuestDeleteRequestPacket {
    private final String questId;

    public QuestDeleteRequestPacket(String questId) { this.questId = questId; }

    public static void encode(QuestDeleteRequestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.questId);
    }

    public static QuestDeleteRequestPacket decode(FriendlyByteBuf buf) {
        return new QuestDeleteRequestPacket(buf.m_130277_());
    }

    public void handle(ServerPlayer player) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.enableAdvancedEditor) return;
        if (cfg.advancedEditorRequiresOp && !player.m_20310_(cfg.adminPermissionLevel)) return;

        try {
            QuestManager qm = QuestManager.getInstance();
            // If unregisterQuest throws, there is no broadcast and the player gets the failure
            // text. Otherwise the confirmation is sent and reports the id exactly as the client
            // sent it.
            qm.unregisterQuest(questId);

            // Sync all quests to all players (broadcast)
            List<ServerPlayer> list = player.f_8924_.m_6846_().m_11314_();
            // The snapshot is taken after the removal, so the deleted quest is absent from what
            // every client receives.
            ArrayList<Quest> all = new ArrayList<>(qm.getAllQuests());
            for (ServerPlayer p : list) {
                NetworkManager.sendToClient(p, new QuestSyncPacket(all));
            }

            player.m_213846_(Component.m_237113_("Deleted quest: " + questId));
        } catch (Exception e) {
            player.m_213846_(Component.m_237113_("Failed to delete quest: " + e.getMessage()));
        }
    }
}
