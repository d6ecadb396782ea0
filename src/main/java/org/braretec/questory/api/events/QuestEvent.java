/*
 * Abstract base of the quest events: stores the player and quest given at construction, unchecked
 * for null, as final fields exposed read-only.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;

public abstract class QuestEvent {
    private final ServerPlayer player;
    private final Quest quest;

    public QuestEvent(ServerPlayer player, Quest quest) {
        this.player = player;
        this.quest = quest;
    }

    public ServerPlayer getPlayer() { return player; }
    public Quest getQuest() { return quest; }
}
