/*
 * Shows a title and optional subtitle on a player's screen by sending title packets over their
 * connection, and saves or loads the texts and timings as JSON. grant sends timings first, then
 * the subtitle, then the title, since the title packet, sent last, is what starts the display.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;

public class TitleReward extends Reward {
    private String title;
    private String subtitle;
    private int fadeIn;
    private int stay;
    private int fadeOut;

    public TitleReward(String title, String subtitle) {
        super("title");
        this.title = title;
        this.subtitle = subtitle;
        // Default timings (in ticks)
        this.fadeIn = 10;
        // Tick defaults: at 20 ticks per second, 10, 70 and 20 mean half a second fading in, 3.5
        // seconds shown and one second fading out.
        this.stay = 70;
        this.fadeOut = 20;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTimings(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    @Override
    public void grant(ServerPlayer player) {
        // Send title timing first
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));

        // Send subtitle if present
        if (subtitle != null && !subtitle.isEmpty()) {
            // Sent before the title so the subtitle is already set when the title packet starts
            // the display; an empty or null subtitle sends nothing.
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237113_(subtitle)
            ));
        }

        // Send title (this triggers the display)
        if (title != null && !title.isEmpty()) {
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237113_(title)
            ));
        }
    }

    @Override
    public String getDisplayString() {
        return "Show title: " + title;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("title", title);
        // A null subtitle is left out, which fromJson reads back as null; the three timings are
        // always written.
        if (subtitle != null) {
            json.addProperty("subtitle", subtitle);
        }
        json.addProperty("fadeIn", fadeIn);
        json.addProperty("stay", stay);
        json.addProperty("fadeOut", fadeOut);
        return json;
    }

    public static TitleReward fromJson(JsonObject json) {
        String title = json.get("title").getAsString();
        String subtitle = json.has("subtitle") ? json.get("subtitle").getAsString() : null;

        TitleReward reward = new TitleReward(title, subtitle);

        // Timings apply only when all three keys exist; if any is missing all three keep their
        // defaults, e.g. only stay: 100 still gives 10/70/20.
        if (json.has("fadeIn") && json.has("stay") && json.has("fadeOut")) {
            reward.setTimings(
                json.get("fadeIn").getAsInt(),
                json.get("stay").getAsInt(),
                json.get("fadeOut").getAsInt()
            );
        }

        return reward;
    }
}
