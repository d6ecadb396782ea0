/*
 * Cancelable event for granting one reward to a player for a quest; the reward is fixed at
 * construction, and once cancel sets the flag it stays set.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.Reward;

public class RewardPreGrantEvent extends QuestEvent implements Cancelable {
    private final Reward reward; private boolean canceled;

    public RewardPreGrantEvent(ServerPlayer player, Quest quest, Reward reward) {
        super(player, quest);
        this.reward = reward;
    }

    public Reward getReward() { return reward; }

    @Override public void cancel() { this.canceled = true; }
    @Override public boolean isCanceled() { return canceled; }
}
