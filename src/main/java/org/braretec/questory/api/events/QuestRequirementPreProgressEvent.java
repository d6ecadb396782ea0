/*
 * Cancelable event carrying a requirement and a proposed progress delta; unlike the other fields,
 * the delta is mutable, so a handler can rewrite it.
 */
package org.braretec.questory.api.events;

import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.Requirement;

public class QuestRequirementPreProgressEvent extends QuestEvent implements Cancelable {
    private final Requirement requirement; private int delta; private boolean canceled;

    public QuestRequirementPreProgressEvent(ServerPlayer player, Quest quest, Requirement requirement, int delta) {
        super(player, quest);
        this.requirement = requirement; this.delta = delta;
    }

    public Requirement getRequirement() { return requirement; }
    public int getDelta() { return delta; }
    /**
     * Replaces the delta outright; any int is accepted, including zero or negatives, and a later
     * getDelta returns the last value set.
     */
    public void setDelta(int newDelta) { this.delta = newDelta; }

    @Override public void cancel() { this.canceled = true; }
    @Override public boolean isCanceled() { return canceled; }
}
