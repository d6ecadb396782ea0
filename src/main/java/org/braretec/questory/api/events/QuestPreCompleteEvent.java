/*
 * Cancelable event holding a player, a quest and a read-only view of the computed rewards; cancel
 * sets a flag that isCanceled reports and nothing clears.
 */
package org.braretec.questory.api.events;

import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.Reward;

public class QuestPreCompleteEvent extends QuestEvent implements Cancelable {
    private final List<Reward> computedRewards; private boolean canceled;

    public QuestPreCompleteEvent(ServerPlayer player, Quest quest, List<Reward> computedRewards) {
        super(player, quest);
        // A null list becomes an empty immutable list; any other list is wrapped read-only, so
        // later changes to the caller's list still show through.
        this.computedRewards = computedRewards == null ? List.of() : Collections.unmodifiableList(computedRewards);
        this.canceled = false;
    }

    public List<Reward> getComputedRewards() { return computedRewards; }

    @Override public void cancel() { this.canceled = true; }
    @Override public boolean isCanceled() { return canceled; }
}
