/*
 * Client request to complete one quest by id. On the server, handle asks QuestManager to complete
 * the quest for the sending player, then replies with that player's whole progress as a
 * ProgressSyncPacket.
 */
package org.braretec.questory.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.manager.QuestManager;

/**
 * Client -> Server: Request to complete a quest
 */
public class QuestCompleteRequestPacket {
    
    private final String questId;
    
    public QuestCompleteRequestPacket(String questId) {
        this.questId = questId;
    }
    
    public static void encode(QuestCompleteRequestPacket packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.questId);
    }
    
    public static QuestCompleteRequestPacket decode(FriendlyByteBuf buf) {
        String questId = buf.m_130277_();
        return new QuestCompleteRequestPacket(questId);
    }
    
    /**
     * As long as completeQuest returns normally, the reply is sent even if nothing changed, so the
     * client ends up with the server's current progress for this player, keyed by
     * player.m_20148_().
     */
    public void handle(ServerPlayer player) {
        // 1. 执行后端逻辑
        QuestManager.getInstance().completeQuest(player, questId);
        
        // 2. 将最新的进度发回给客户端
        NetworkManager.sendToClient(player, new ProgressSyncPacket(
            QuestManager.getInstance().getProgress(player.m_20148_())
        ));
    }
    
    public String getQuestId() {
        return questId;
    }
}
