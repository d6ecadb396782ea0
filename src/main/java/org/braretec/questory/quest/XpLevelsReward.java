/*
 * A reward of a whole number of levels under the type key "xp_levels". Granting makes the same
 * call that XpReward makes when its levels flag is set, so XpLevelsReward(5) and XpReward(5, true)
 * grant alike.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * Reward of whole experience levels.
 */
public class XpLevelsReward extends Reward {
    private int levels;

    public XpLevelsReward(int levels) {
        super("xp_levels");
        this.levels = levels;
    }

    public int getLevels() {
        return levels;
    }

    @Override
    public void grant(ServerPlayer player) {
        player.m_6749_(levels);
    }

    @Override
    public String getDisplayString() {
        return levels + " XP Levels";
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("levels", levels);
        return json;
    }

    public static XpLevelsReward fromJson(JsonObject json) {
        // A missing "levels" key makes getAsInt throw on null.
        return new XpLevelsReward(json.get("levels").getAsInt());
    }
}
