/*
 * Client editor request that carries a full quest as JSON text. The server parses it into a Quest,
 * registers it with QuestManager, then sends the complete quest list to every ServerPlayer from
 * the player.f_8924_ chain. The request is ignored with no reply when the advanced editor is off,
 * or when it requires op and player.m_20310_ rejects cfg.adminPermissionLevel.
 */
package org.braretec.questory.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.Quest;

/**
 * Client -> Server: Create a quest
 */
public class QuestCreateRequestPacket {
    private static final Gson GSON = new Gson();
    private final String questJson;

    public QuestCreateRequestPacket(String questJson) {
        this.questJson = questJson;
    }

    public static void encode(QuestCreateRequestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.questJson);
    }

    public static QuestCreateRequestPacket decode(FriendlyByteBuf buf) {
        return new QuestCreateRequestPacket(buf.m_130277_());
    }

    public void handle(ServerPlayer player) {
        // enforce config toggles
        QuestoryConfig cfg = QuestoryConfig.getInstance();
        if (!cfg.enableAdvancedEditor) return;
        if (cfg.advancedEditorRequiresOp && !player.m_20310_(cfg.adminPermissionLevel)) return;

        try {
            // Malformed JSON, a Quest.fromJson failure or a registerQuest error all go to the
            // catch below. That catch passes the exception message to the player and skips the
            // broadcast.
            JsonObject json = GSON.fromJson(questJson, JsonObject.class);
            Quest quest = Quest.fromJson(json);
            QuestManager qm = QuestManager.getInstance();
            qm.registerQuest(quest);

            // Sync all quests to all players (broadcast)
            List<ServerPlayer> list = player.f_8924_.m_6846_().m_11314_();
            // The list is copied once, and that one snapshot is shared by every outgoing
            // QuestSyncPacket.
            ArrayList<Quest> all = new ArrayList<>(qm.getAllQuests());
            for (ServerPlayer p : list) {
                NetworkManager.sendToClient(p, new QuestSyncPacket(all));
            }

            player.m_213846_(Component.m_237113_("Created quest: " + quest.getId()));
        } catch (Exception e) {
            player.m_213846_(Component.m_237113_("Failed to create quest: " + e.getMessage()));
        }
    }
}
