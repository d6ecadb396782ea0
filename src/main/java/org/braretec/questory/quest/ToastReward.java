/*
 * A reward that carries a title and an optional description, sends them to the player when
 * granted, and round-trips them through JSON under the type key "toast".
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reward that shows the player a short notice (title and description). The server has no toast
 * packet of its own, so the notice is sent as system messages.
 */
public class ToastReward extends Reward {
    private String title;
    private String description;

    public ToastReward(String title, String description) {
        super("toast");
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void grant(ServerPlayer player) {
        // A null title is sent as an empty string rather than skipped, so the first message always
        // goes out. The title is passed GOLD and BOLD, the description only GRAY.
        player.m_213846_(Component.m_237113_(title != null ? title : "")
            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // A null or empty description sends no second message, which covers the empty string that
        // fromJson uses as its default.
        if (description != null && !description.isEmpty()) {
            player.m_213846_(Component.m_237113_(description).m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public String getDisplayString() {
        return "Toast: " + title;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("title", title);
        if (description != null) {
            json.addProperty("description", description);
        }
        return json;
    }

    public static ToastReward fromJson(JsonObject json) {
        String title = json.get("title").getAsString();
        // A missing description becomes an empty string, not null, so toJson later writes it back
        // as an empty "description" key.
        String description = json.has("description") ? json.get("description").getAsString() : "";
        return new ToastReward(title, description);
    }
}
