/*
 * Carries one player's quest progress from server to client as a single JSON string. encode
 * serializes QuestProgress.toJson with Gson, decode parses it back through QuestProgress.fromJson,
 * and handle stores the result in ClientQuestManager and refreshes map markers.
 */
package org.braretec.questory.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.compat.map.MapCompatManager;
import org.braretec.questory.quest.QuestProgress;

/**
 * Server -> Client: Sync player quest progress
 */
public class ProgressSyncPacket {
    
    private static final Gson GSON = new Gson();
    
    private final QuestProgress progress;
    
    public ProgressSyncPacket(QuestProgress progress) {
        this.progress = progress;
    }
    
    public static void encode(ProgressSyncPacket packet, FriendlyByteBuf buf) {
        JsonObject json = packet.progress.toJson();
        String jsonString = GSON.toJson(json);
        buf.m_130070_(jsonString);
    }
    
    public static ProgressSyncPacket decode(FriendlyByteBuf buf) {
        // Read with m_130277_ at the same position where encode used m_130070_.
        String jsonString = buf.m_130277_();
        JsonObject json = GSON.fromJson(jsonString, JsonObject.class);
        
        QuestProgress progress = QuestProgress.fromJson(json);
        
        return new ProgressSyncPacket(progress);
    }
    
    public void handle() {
        // Client-side only
        ClientQuestManager.getInstance().setProgress(progress);
        // Update map markers
        try {
            // Any Throwable from the map refresh is swallowed, so the progress set on the line
            // above stays applied and no error reaches the network handler.
            MapCompatManager.onClientDataChanged();
        } catch (Throwable ignored) {}
    }
    
    public QuestProgress getProgress() {
        return progress;
    }
}
