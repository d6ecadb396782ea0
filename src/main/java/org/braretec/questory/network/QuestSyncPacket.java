/*
 * Sends the full list of quest definitions from server to client. encode writes the count followed
 * by one Gson JSON string per quest, decode rebuilds each Quest with Quest.fromJson, and handle
 * replaces the client's quest list and refreshes map markers.
 */
package org.braretec.questory.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.client.compat.map.MapCompatManager;
import org.braretec.questory.quest.Quest;

/**
 * Server -> Client: Sync all quest definitions
 */
public class QuestSyncPacket {
    
    private static final Gson GSON = new Gson();
    
    private final List<Quest> quests;
    
    public QuestSyncPacket(List<Quest> quests) {
        this.quests = quests;
    }
    
    public static void encode(QuestSyncPacket packet, FriendlyByteBuf buf) {
        // Write number of quests
        buf.writeInt(packet.quests.size());
        
        // Write each quest as JSON
        for (Quest quest : packet.quests) {
            // Each quest is serialized on its own, so decode can parse them one string at a time.
            JsonObject json = quest.toJson();
            String jsonString = GSON.toJson(json);
            buf.m_130070_(jsonString);
        }
    }
    
    public static QuestSyncPacket decode(FriendlyByteBuf buf) {
        // Read number of quests
        int count = buf.readInt();
        
        List<Quest> quests = new ArrayList<>();
        // The loop relies on the count read above; a count of 0 or a negative count leaves the
        // list empty. Each pass must consume exactly one string so the next quest starts where the
        // last one ended.
        for (int i = 0; i < count; i++) {
            String jsonString = buf.m_130277_();
            JsonObject json = GSON.fromJson(jsonString, JsonObject.class);
            Quest quest = Quest.fromJson(json);
            quests.add(quest);
        }
        
        return new QuestSyncPacket(quests);
    }
    
    public void handle() {
        // Client-side only
        ClientQuestManager.getInstance().setQuests(quests);
        // Update map markers
        try {
            // Map marker errors are swallowed so the quest list set above stays applied.
            MapCompatManager.onClientDataChanged();
        } catch (Throwable ignored) {}
    }
    
    public List<Quest> getQuests() {
        return quests;
    }
}
