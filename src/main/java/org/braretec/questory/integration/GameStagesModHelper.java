package org.braretec.questory.integration;

import java.util.Collection;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.events.QuestEvents;

/**
 * Stages from the GameStages mod, used when it is loaded. Reached through reflection, like FTBTeamsProvider,
 * so the class loads without the mod. The stage changes GameStages announces reach the quests.
 */
public class GameStagesModHelper extends GameStagesHelper {
    private static final String API = "gamestages.GameStages";

    static {
        BiConsumer<ServerPlayer, String> listener =
            (player, stage) -> QuestEvents.onStageChanged(player, stage, (Boolean) call("hasStage", player, stage));
        try {
            Reflect.call(Class.forName(API).getField("STAGE_CHANGED").get(null), "register", listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GameStages cannot be reached", e);
        }
    }

    private static Object call(String name, Object... args) {
        try {
            return Reflect.call(Class.forName(API).getMethod("api").invoke(null), name, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GameStages cannot be reached", e);
        }
    }

    @Override
    public boolean isGameStagesLoaded() {
        return true;
    }

    @Override
    public boolean hasStage(ServerPlayer player, String stage) {
        return (Boolean) call("hasStage", player, stage);
    }

    @Override
    public void addStage(ServerPlayer player, String stage) {
        call("addStage", player, stage);
    }

    @Override
    public void removeStage(ServerPlayer player, String stage) {
        call("removeStage", player, stage);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<String> getStages(ServerPlayer player) {
        return (Collection<String>) call("getStages", player);
    }
}
