/*
 * Cancelable event for a player and quest: canceled starts false by field default, cancel sets it,
 * and nothing here can reset it.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;

public class QuestPreStartEvent extends QuestEvent implements Cancelable {
    private boolean canceled;

    public QuestPreStartEvent(ServerPlayer player, Quest quest) {
        super(player, quest);
    }

    @Override public void cancel() { this.canceled = true; }
    @Override public boolean isCanceled() { return canceled; }
}
