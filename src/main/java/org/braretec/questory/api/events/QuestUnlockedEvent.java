/*
 * Like the started event, it holds only QuestEvent's player and quest, with no cancel flag.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;

public class QuestUnlockedEvent extends QuestEvent {
    public QuestUnlockedEvent(ServerPlayer player, Quest quest) {
        super(player, quest);
    }
}
