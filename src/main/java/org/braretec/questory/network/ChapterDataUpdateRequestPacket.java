/*
 * Lets a client submit one edited chapter as JSON text. The server checks the editor settings,
 * parses the chapter and stores it through QuestManager. It then resends the complete chapter list
 * to every player as a ChapterDataSyncPacket and reports success or failure to the sender in chat.
 */
package org.braretec.questory.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.ChapterData;

public class ChapterDataUpdateRequestPacket {
   private static final Gson GSON = new Gson();
   /**
    * Kept as raw text across the network, so malformed JSON is only detected when the server runs
    * handle.
    */
   private final String chapterJson;

   public ChapterDataUpdateRequestPacket(String chapterJson) {
      this.chapterJson = chapterJson;
   }

   public static void encode(ChapterDataUpdateRequestPacket packet, FriendlyByteBuf buf) {
      buf.m_130070_(packet.chapterJson);
   }

   public static ChapterDataUpdateRequestPacket decode(FriendlyByteBuf buf) {
      return new ChapterDataUpdateRequestPacket(buf.m_130277_());
   }

   public void handle(ServerPlayer player) {
      QuestoryConfig config = QuestoryConfig.getInstance();
      // If the editor is disabled, or op is required and the m_20310_ check fails, the request is
      // dropped without any reply to the sender.
      if (config.enableAdvancedEditor) {
         if (!config.advancedEditorRequiresOp || player.m_20310_(config.adminPermissionLevel)) {
            try {
               JsonObject json = (JsonObject)GSON.fromJson(this.chapterJson, JsonObject.class);
               ChapterData chapter = ChapterData.fromJson(json);
               QuestManager questManager = QuestManager.getInstance();
               questManager.updateChapterData(chapter);
               List<ServerPlayer> allPlayers = player.f_8924_.m_6846_().m_11314_();
               // One copy of the chapters is taken after the update and shared by every outgoing
               // packet, so all players receive the same snapshot.
               ArrayList<ChapterData> chapters = new ArrayList<>(questManager.getAllChapters());
               Iterator<ServerPlayer> iterator = allPlayers.iterator();

               // Push the updated chapter list to every connected player
               while(iterator.hasNext()) {
                  ServerPlayer target = iterator.next();
                  NetworkManager.sendToClient(target, new ChapterDataSyncPacket(chapters));
               }

               player.m_213846_(Component.m_237113_("Saved chapter: " + chapter.getTitle()));
            } catch (Exception e) {
               player.m_213846_(Component.m_237113_("Failed to save chapter: " + e.getMessage()));
            }

         }
      }
   }
}
