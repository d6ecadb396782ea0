/*
 * Carries the full chapter list from server to client. encode writes a count followed by each
 * chapter as JSON text, and decode reads that many strings back into ChapterData objects in the
 * same order. handle stores the list in ClientQuestManager, then builds a lookup map from several
 * keys to each chapter's image list and stores that map as well.
 */
package org.braretec.questory.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.ChapterImage;

public class ChapterDataSyncPacket {
   private static final Gson GSON = new Gson();
   private final List<ChapterData> chapters;

   public ChapterDataSyncPacket(List<ChapterData> chapters) {
      this.chapters = chapters;
   }

   public static void encode(ChapterDataSyncPacket packet, FriendlyByteBuf buf) {
      // The count prefix drives decode's loop, so it must be written before any chapter. An empty
      // list writes 0, and decode then reads nothing and returns an empty list.
      buf.writeInt(packet.chapters.size());
      Iterator<ChapterData> iterator = packet.chapters.iterator();

      while(iterator.hasNext()) {
         ChapterData chapter = iterator.next();
         JsonObject json = chapter.toJson();
         buf.m_130070_(GSON.toJson(json));
      }

   }

   public static ChapterDataSyncPacket decode(FriendlyByteBuf buf) {
      int count = buf.readInt();
      List<ChapterData> list = new ArrayList<>();

      for(int i = 0; i < count; ++i) {
         String raw = buf.m_130277_();
         // The cast assumes every string is a JSON object; any other JSON value makes decode
         // throw.
         JsonObject json = (JsonObject)GSON.fromJson(raw, JsonObject.class);
         list.add(ChapterData.fromJson(json));
      }

      return new ChapterDataSyncPacket(list);
   }

   public void handle() {
      ClientQuestManager.getInstance().setChapterData(this.chapters);
      // Later puts overwrite earlier ones, so if two chapters share a title, slug or id, the
      // chapter that comes later in the list owns that key.
      Map<String, List<ChapterImage>> images = new HashMap<>();
      Iterator<ChapterData> iterator = this.chapters.iterator();

      // Images are indexed by title, by a slug of the title and by chapter id
      while(iterator.hasNext()) {
         ChapterData chapter = iterator.next();
         images.put(chapter.getTitle(), chapter.getImages());
         // For example, "Chapter 1: Begin!" lowercases to "chapter 1: begin!", runs of other
         // characters become "_" giving "chapter_1_begin_", and the edge underscores are trimmed
         // to "chapter_1_begin". A title made only of punctuation yields a blank slug and is
         // skipped.
         String slug = chapter.getTitle() == null ? null : chapter.getTitle().toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
         if (slug != null && !slug.isBlank()) {
            images.put(slug, chapter.getImages());
         }

         if (chapter.getId() != null && !chapter.getId().isBlank()) {
            images.put(chapter.getId(), chapter.getImages());
         }
      }

      ClientQuestManager.getInstance().setChapterImages(images);
   }

   public List<ChapterData> getChapters() {
      return this.chapters;
   }
}
