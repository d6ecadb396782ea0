/*
 * Reports progress toward one requirement of one quest from the client to the server. The server
 * forwards the amount to QuestManager for the sending player.
 */
package org.braretec.questory.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.manager.QuestManager;

public class CustomProgressPacket {
   private final String questId;
   private final String requirementId;
   private final int amount;

   public CustomProgressPacket(String questId, String requirementId, int amount) {
      this.questId = questId;
      this.requirementId = requirementId;
      this.amount = amount;
   }

   public static void encode(CustomProgressPacket packet, FriendlyByteBuf buf) {
      // Null ids are written as empty strings, so decode never produces null and the server
      // receives "" instead.
      buf.m_130070_(packet.questId == null ? "" : packet.questId);
      buf.m_130070_(packet.requirementId == null ? "" : packet.requirementId);
      // The amount is written with m_130130_ and read with m_130242_, and the two must stay
      // paired.
      buf.m_130130_(packet.amount);
   }

   public static CustomProgressPacket decode(FriendlyByteBuf buf) {
      String quest = buf.m_130277_();
      String requirement = buf.m_130277_();
      int count = buf.m_130242_();
      return new CustomProgressPacket(quest, requirement, count);
   }

   public void handle(ServerPlayer player) {
      if (player != null) {
         // Only positive amounts reach trackCustomProgress; zero or negative values are dropped.
         if (this.amount > 0) {
            QuestManager.getInstance().trackCustomProgress(player.m_20148_(), this.questId, this.requirementId, this.amount, player);
         }
      }
   }
}
