/*
 * Gives other mods a few static calls, all passed to the QuestManager singleton: look up a quest,
 * complete one, and add custom progress.
 */
package org.braretec.questory.api;

import java.util.UUID;

import dev.architectury.utils.GameInstance;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.Quest;

/**
 * Static entry points for other mods and scripts. Add-on requirement and reward types register
 * in RequirementRegistry / RewardRegistry, listeners in api.events.QuestEventBus.
 */
public final class QuestoryAPI {
    /** Version passed to codecs in their SerializationContext. */
    public static final int API_VERSION = 1;

    private QuestoryAPI() {}

    /**
     * The loaded quest with this id, or null.
     */
    public static Quest getQuest(String questId) {
        return QuestManager.getInstance().getQuest(questId);
    }

    /**
     * Completes the quest for the player through the normal completion path (requirements,
     * events, rewards); true only when this call completed it.
     */
    public static boolean completeQuest(ServerPlayer player, String questId) {
        // Returns the manager's result unchanged.
        return QuestManager.getInstance().completeQuest(player, questId);
    }

    /**
     * Adds progress to the custom requirements with this task id in the given quest; for an online
     * player with its events, client sync and ready notice.
     */
    public static void trackCustomProgress(UUID playerId, String questId, String taskId, int amount) {
        // With no running server, the player passed on is null, so the manager gets only the id.
        MinecraftServer server = GameInstance.getServer();
        ServerPlayer player = server != null ? server.m_6846_().m_11259_(playerId) : null;
        QuestManager.getInstance().trackCustomProgress(playerId, questId, taskId, amount, player);
    }
}
