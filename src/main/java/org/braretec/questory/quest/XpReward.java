/*
 * Grants experience in one of two units chosen by a flag and serializes both fields under the type
 * "xp". The one-argument constructor fixes the unit to points.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * Reward of experience: amount points, or amount levels when levels is true.
 */
public class XpReward extends Reward {
    private int amount;
    private boolean levels;

    public XpReward(int amount) {
        this(amount, false);
    }

    public XpReward(int amount, boolean levels) {
        super("xp");
        this.amount = amount;
        this.levels = levels;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isLevels() {
        return levels;
    }

    @Override
    public void grant(ServerPlayer player) {
        // The flag picks which of two player calls receives amount; the levels branch is the same
        // call that XpLevelsReward uses.
        if (levels) {
            player.m_6749_(amount);
        } else {
            player.m_6756_(amount);
        }
    }

    @Override
    public String getDisplayString() {
        // Shows, for example, "10 XP" for points and "10 XP Levels" for levels.
        return amount + (levels ? " XP Levels" : " XP");
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("amount", amount);
        json.addProperty("levels", levels);
        return json;
    }

    public static XpReward fromJson(JsonObject json) {
        int amount = json.get("amount").getAsInt();
        // Without a "levels" key the reward grants points, the same as new XpReward(amount).
        boolean levels = json.has("levels") && json.get("levels").getAsBoolean();
        return new XpReward(amount, levels);
    }
}
