/*
 * Carries the player and quest through QuestEvent, plus a completion time supplied by the
 * constructing code and stored unchanged.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;

public class QuestCompletedEvent extends QuestEvent {
    private final long completionTime;

    public QuestCompletedEvent(ServerPlayer player, Quest quest, long completionTime) {
        super(player, quest);
        this.completionTime = completionTime;
    }

    public long getCompletionTime() { return completionTime; }
}
