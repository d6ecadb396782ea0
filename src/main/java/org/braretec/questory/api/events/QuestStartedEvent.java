/*
 * Adds nothing to QuestEvent's player and quest, and has no cancel flag.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;

public class QuestStartedEvent extends QuestEvent {
    public QuestStartedEvent(ServerPlayer player, Quest quest) {
        super(player, quest);
    }
}
