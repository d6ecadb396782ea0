/*
 * Sends the current daily's metadata from server to client: its id, title, validity bounds and
 * rollover timezone, all as strings. The fields are packed into one JSON string and looked up by
 * name on decode. handle then copies them into ClientQuestManager.
 */
package org.braretec.questory.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.client.ClientQuestManager;

public class DailyDataSyncPacket {
   private static final Gson GSON = new Gson();
   private final String dailyId;
   private final String title;
   private final String validFrom;
   private final String validUntil;
   private final String rolloverTz;

   public DailyDataSyncPacket(String dailyId, String title, String validFrom, String validUntil, String rolloverTz) {
      // Because nulls are replaced with "", encode never adds a JSON null, which decode's
      // getAsString would reject.
      this.dailyId = dailyId == null ? "" : dailyId;
      this.title = title == null ? "" : title;
      this.validFrom = validFrom == null ? "" : validFrom;
      this.validUntil = validUntil == null ? "" : validUntil;
      this.rolloverTz = rolloverTz == null ? "" : rolloverTz;
   }

   public static void encode(DailyDataSyncPacket packet, FriendlyByteBuf buf) {
      // Fields are named rather than positional, so decode does not depend on the order in which
      // they are added here.
      JsonObject json = new JsonObject();
      json.addProperty("dailyId", packet.dailyId);
      json.addProperty("title", packet.title);
      json.addProperty("validFrom", packet.validFrom);
      json.addProperty("validUntil", packet.validUntil);
      json.addProperty("rolloverTz", packet.rolloverTz);
      buf.m_130070_(GSON.toJson(json));
   }

   public static DailyDataSyncPacket decode(FriendlyByteBuf buf) {
      String raw = buf.m_130277_();
      JsonObject json = (JsonObject)GSON.fromJson(raw, JsonObject.class);
      // Each key is optional, and a missing key decodes as "". For example, {"title":"Fish"} gives
      // dailyId "" and title "Fish".
      return new DailyDataSyncPacket(json.has("dailyId") ? json.get("dailyId").getAsString() : "", json.has("title") ? json.get("title").getAsString() : "", json.has("validFrom") ? json.get("validFrom").getAsString() : "", json.has("validUntil") ? json.get("validUntil").getAsString() : "", json.has("rolloverTz") ? json.get("rolloverTz").getAsString() : "");
   }

   public void handle() {
      ClientQuestManager.getInstance().setDailyMeta(this.dailyId, this.title, this.validFrom, this.validUntil, this.rolloverTz);
   }
}
