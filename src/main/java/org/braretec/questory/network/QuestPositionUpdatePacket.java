/*
 * Editor request that moves one quest to new integer coordinates. The id, x and y travel in that
 * order, and after the editor and permission checks the server applies them through
 * QuestManager.updateQuestPosition.
 */
package org.braretec.questory.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.manager.QuestManager;

/**
 * Client -> Server: Update quest position
 */
public class QuestPositionUpdatePacket {
    
    private final String questId;
    private final int x;
    private final int y;
    
    public QuestPositionUpdatePacket(String questId, int x, int y) {
        this.questId = questId;
        this.x = x;
        this.y = y;
    }
    
    public static void encode(QuestPositionUpdatePacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.questId);
        buf.writeInt(pkt.x);
        buf.writeInt(pkt.y);
    }
    
    /**
     * Fields must be read in the order encode wrote them: id, then x, then y. Swapping the two
     * readInt calls would swap the coordinates.
     */
    public static QuestPositionUpdatePacket decode(FriendlyByteBuf buf) {
        String id = buf.m_130277_();
        int x = buf.readInt();
        int y = buf.readInt();
        return new QuestPositionUpdatePacket(id, x, y);
    }
    
    public void handle(ServerPlayer player) {
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.enableAdvancedEditor) return;
        if (cfg.advancedEditorRequiresOp && !player.m_20310_(cfg.adminPermissionLevel)) return;

        try {
            // Unlike creation and deletion, this sends no QuestSyncPacket and no message to the
            // player, and any exception is discarded.
            QuestManager.getInstance().updateQuestPosition(questId, x, y);
        } catch (Exception e) {
            // ignore
        }
    }
}
