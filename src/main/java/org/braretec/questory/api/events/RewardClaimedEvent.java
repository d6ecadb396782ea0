/*
 * Holds only the player and quest and names no particular reward, unlike the reward pre-grant
 * event.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;

public class RewardClaimedEvent extends QuestEvent {
    public RewardClaimedEvent(ServerPlayer player, Quest quest) {
        super(player, quest);
    }
}
