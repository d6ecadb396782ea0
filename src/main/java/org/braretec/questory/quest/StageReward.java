/*
 * Adds a GameStages stage to the player, or removes it when remove is set, and converts that
 * choice to and from JSON. grant first checks that the integration is available; if not, it
 * reports the problem both on the server error stream and to the player and changes nothing.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.integration.GameStagesHelper;

/**
 * Reward that grants or removes a GameStage from the player.
 *
 * Example:
 * {
 *   "type": "stage",
 *   "stage": "iron_age"
 * }
 *
 * Or to remove a stage:
 * {
 *   "type": "stage",
 *   "stage": "hostile",
 *   "remove": true
 * }
 */
public class StageReward extends Reward {
    private String stage;
    private boolean remove;

    public StageReward(String stage, boolean remove) {
        super("stage");
        this.stage = stage;
        this.remove = remove;
    }

    public String getStage() {
        return stage;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    @Override
    public void grant(ServerPlayer player) {
        if (!GameStagesHelper.isAvailable()) {
            System.err.println("[Questory] Cannot " + (remove ? "remove" : "grant") +
                " stage '" + stage + "' - GameStages mod not installed");
            // §c is the Minecraft formatting code that colours the rest of the chat line red.
            player.m_213846_(Component.m_237113_(
                "§c[Questory] GameStages mod required for stage reward: " + stage
            ));
            return;
        }

        // Exactly one of the two branches runs, and each logs the stage and player name to
        // standard output after the helper call.
        if (remove) {
            GameStagesHelper.getInstance()
                .removeStage(player, stage);
            System.out.println("[Questory] Removed stage '" + stage + "' from " +
                player.m_7755_().getString());
        } else {
            GameStagesHelper.getInstance()
                .addStage(player, stage);
            System.out.println("[Questory] Granted stage '" + stage + "' to " +
                player.m_7755_().getString());
        }
    }

    @Override
    public String getDisplayString() {
        // E.g. stage iron_age with remove false reads "Grant stage: iron_age".
        return (remove ? "Remove" : "Grant") + " stage: " + stage;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "stage");
        json.addProperty("stage", stage);
        // remove is written only when true and fromJson treats a missing key as false, so both
        // states round-trip with a shorter file for the common grant case.
        if (remove) {
            json.addProperty("remove", true);
        }
        return json;
    }

    public static StageReward fromJson(JsonObject json) {
        String stage = json.get("stage").getAsString();
        boolean remove = json.has("remove") && json.get("remove").getAsBoolean();
        return new StageReward(stage, remove);
    }
}
