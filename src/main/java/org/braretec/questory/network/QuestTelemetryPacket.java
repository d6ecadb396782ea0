/*
 * Moves one quest telemetry event (quest id, a time in milliseconds and an event type) through a
 * FriendlyByteBuf and, when handled, passes it to the TelemetryManager singleton. encode and
 * decode are static codec functions that must write and read the three fields in the same order.
 * handle queues its work with execute on the object from Minecraft.m_91087_() and branches on the
 * event type.
 */
package org.braretec.questory.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.telemetry.TelemetryManager;

public class QuestTelemetryPacket {
   private final String questId;
   private final long completionTimeMs;
   private final TelemetryEventType eventType;

   public QuestTelemetryPacket(String questId, long completionTimeMs, TelemetryEventType eventType) {
      this.questId = questId;
      this.completionTimeMs = completionTimeMs;
      this.eventType = eventType;
   }

   /**
    * The field order (id, time, type) is the wire format, and decode reads in exactly this order,
    * so the two must change together.
    */
   public static void encode(QuestTelemetryPacket packet, FriendlyByteBuf buf) {
      buf.m_130070_(packet.questId);
      buf.writeLong(packet.completionTimeMs);
      buf.m_130068_(packet.eventType);
   }

   public static QuestTelemetryPacket decode(FriendlyByteBuf buf) {
      String questId = buf.m_130277_();
      long completionTimeMs = buf.readLong();
      TelemetryEventType eventType = (TelemetryEventType)buf.m_130066_(TelemetryEventType.class);
      return new QuestTelemetryPacket(questId, completionTimeMs, eventType);
   }

   public void handle() {
      Minecraft.m_91087_().execute(() -> {
         try {
            TelemetryManager tm = TelemetryManager.getInstance();

            // Only QUEST_COMPLETED uses completionTimeMs; the other events still carry it but
            // ignore it. Any Throwable thrown here, including one from getInstance, is swallowed.
            switch(this.eventType) {
            case QUEST_COMPLETED:
               tm.trackQuestCompleted(this.questId, this.completionTimeMs);
               break;
            case QUEST_VIEWED:
               tm.trackQuestViewed(this.questId);
               break;
            case QUEST_OPENED:
               tm.trackQuestOpened(this.questId);
            }
         } catch (Throwable th) {
            // Telemetry failures are ignored
         }

      });
   }

   public String getQuestId() {
      return this.questId;
   }

   public long getCompletionTimeMs() {
      return this.completionTimeMs;
   }

   public TelemetryEventType getEventType() {
      return this.eventType;
   }

   public static enum TelemetryEventType {
      QUEST_COMPLETED,
      QUEST_VIEWED,
      QUEST_OPENED;

      private TelemetryEventType() {
      }
   }
}
