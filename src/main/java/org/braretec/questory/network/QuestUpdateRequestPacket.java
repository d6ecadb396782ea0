/*
 * Carries an edited quest from a client as a JSON string, plus the id it had before editing. On
 * the server it replaces the stored quest and sends the full quest list to every player on the
 * server list. A null previous id travels as an empty string, so decode turns any empty string
 * back into null.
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

public class QuestUpdateRequestPacket {
   private static final Gson GSON = new Gson();
   private final String prevId;
   private final String questJson;

   public QuestUpdateRequestPacket(String prevId, String questJson) {
      this.prevId = prevId;
      this.questJson = questJson;
   }

    public static void encode(QuestUpdateRequestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.prevId == null ? "" : pkt.prevId);
        buf.m_130070_(pkt.questJson);
   }

    public static QuestUpdateRequestPacket decode(FriendlyByteBuf buf) {
        String prev = buf.m_130277_();
        String json = buf.m_130277_();
      return new QuestUpdateRequestPacket(prev.isEmpty() ? null : prev, json);
   }

   public void handle(ServerPlayer player) {
      QuestoryConfig cfg = QuestoryConfig.getInstance();
      if (!cfg.enableAdvancedEditor) {
         return;
      }

      // The op check applies only when advancedEditorRequiresOp is set; otherwise any player
      // passes this gate once the editor is enabled.
      if (cfg.advancedEditorRequiresOp && !player.m_20310_(cfg.adminPermissionLevel)) {
         return;
      }

      try {
          // Parsing runs first, so malformed JSON throws before anything is unregistered and the
          // manager stays as it was.
          Quest quest = Quest.fromJson((JsonObject) GSON.fromJson(this.questJson, JsonObject.class));
         QuestManager qm = QuestManager.getInstance();
         // A different parsed id means a rename, and the old entry is removed so both ids don't
         // coexist. Example: prevId "q1" saved with id "q2" unregisters q1, then registers q2.
         if (this.prevId != null && !this.prevId.equals(quest.getId())) {
            qm.unregisterQuest(this.prevId);
         }

         qm.registerQuest(quest);
         List<ServerPlayer> list = player.f_8924_.m_6846_().m_11314_();
          List<Quest> all = new ArrayList<>(qm.getAllQuests());

          for (ServerPlayer p : list) {
              NetworkManager.sendToClient(p, new QuestSyncPacket(all));
          }

         player.m_213846_(Component.m_237113_("Saved quest: " + quest.getId()));
      } catch (Exception e) {
         player.m_213846_(Component.m_237113_("Failed to save quest: " + e.getMessage()));
      }

   }
}
