/*
 * Sends the quest group tree from server to client as one JSON string produced by the root
 * GroupNode. decode rebuilds it with GroupNode.fromJson, and handle hands the root to
 * ClientQuestManager.
 */
package org.braretec.questory.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.quest.GroupNode;

public class GroupTreeSyncPacket {
   private static final Gson GSON = new Gson();
   private final GroupNode root;

   public GroupTreeSyncPacket(GroupNode root) {
      this.root = root;
   }

   public static void encode(GroupTreeSyncPacket packet, FriendlyByteBuf buf) {
      // A null root is sent as "{}". The client then gets whatever GroupNode.fromJson builds from
      // an empty object, so a null root on the server does not arrive as null.
      JsonObject json = packet.root == null ? new JsonObject() : packet.root.toJson();
      buf.m_130070_(GSON.toJson(json));
   }

   public static GroupTreeSyncPacket decode(FriendlyByteBuf buf) {
      String raw = buf.m_130277_();
      JsonObject json = (JsonObject)GSON.fromJson(raw, JsonObject.class);
      GroupNode root = GroupNode.fromJson(json);
      return new GroupTreeSyncPacket(root);
   }

   public void handle() {
      ClientQuestManager.getInstance().setGroupTree(this.root);
   }

   public GroupNode getRoot() {
      return this.root;
   }
}
