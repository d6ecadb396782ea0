/*
 * Reports a change in one requirement's progress for a player and quest, carrying the requirement
 * with its progress before and after as plain ints.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.Requirement;

public class QuestProgressEvent extends QuestEvent {
    private final Requirement requirement; private final int oldProgress; private final int newProgress;

    /**
     * Both values are stored as given with no ordering check, so newProgress may be lower than or
     * equal to oldProgress.
     */
    public QuestProgressEvent(ServerPlayer player, Quest quest, Requirement requirement, int oldProgress, int newProgress) {
        super(player, quest);
        this.requirement = requirement;
        this.oldProgress = oldProgress;
        this.newProgress = newProgress;
    }

    public Requirement getRequirement() { return requirement; }
    public int getOldProgress() { return oldProgress; }
    public int getNewProgress() { return newProgress; }
}
