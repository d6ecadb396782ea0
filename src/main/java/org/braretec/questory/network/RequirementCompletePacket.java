package org.braretec.questory.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.CheckmarkRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;

/**
 * Packet sent from client to server when a CheckmarkRequirement is completed.
 * Tells the server to mark the requirement's progress as complete.
 */
public class RequirementCompletePacket {
    private final String questId;
    private final int requirementIndex;

    public RequirementCompletePacket(String questId, int requirementIndex) {
        this.questId = questId;
        this.requirementIndex = requirementIndex;
    }

    public static void encode(RequirementCompletePacket packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.questId);
        buf.writeInt(packet.requirementIndex);
    }

    public static RequirementCompletePacket decode(FriendlyByteBuf buf) {
        String questId = buf.m_130277_();
        int requirementIndex = buf.readInt();
        return new RequirementCompletePacket(questId, requirementIndex);
    }

    /**
     * Checks run in order: quest exists, index is in range, requirement is a checkmark. Each
     * failure only logs and returns, leaving progress untouched.
     */
    public void handle(ServerPlayer player) {
        // Server-side handling: mark the checkmark requirement as completed
        Quest quest = QuestManager.getInstance().getQuest(this.questId);
        if (quest == null) {
            System.err.println("[Questory] Invalid quest ID for requirement completion: " + this.questId);
            return;
        }
        // The index counts from 0 into quest.getRequirements(). For example, with 3 requirements
        // only 0, 1 and 2 pass; a negative or larger value from the client is rejected.
        if (this.requirementIndex < 0 || this.requirementIndex >= quest.getRequirements().size()) {
            System.err.println("[Questory] Invalid requirement index: " + this.requirementIndex + " for quest: " + this.questId);
            return;
        }

        Requirement req = quest.getRequirements().get(this.requirementIndex);

        // Verify it's a CheckmarkRequirement
        if (!(req instanceof CheckmarkRequirement)) {
            System.err.println("[Questory] Attempted to manually complete non-checkmark requirement: " + req.getType());
            return;
        }

        QuestProgress progress = QuestManager.getInstance().getProgress(player.m_20148_());

        // Check if already completed to avoid duplicate processing
        if (progress.getRequirementProgress(this.questId, req) > 0) {
            System.out.println("[Questory] Requirement already completed for quest: " + this.questId);
            return;
        }

        // Mark as complete (checkmark requirements are binary - completed or not)
        progress.setRequirementProgress(this.questId, req, 1);
        System.out.println("[Questory] Player " + player.m_7755_().getString() +
            " manually completed requirement " + this.requirementIndex + " for quest: " + this.questId);

        // Check if quest can be completed now
        QuestManager questManager = QuestManager.getInstance();
        // Only one branch runs. When the quest can now complete, completeQuest is called and the
        // save and ProgressSyncPacket here are skipped.
        if (quest.canComplete(progress)) {
            questManager.completeQuest(player, this.questId);
        } else {
            // Save progress without completing
            questManager.savePlayerProgress(progress);

            // Send progress sync to client
            NetworkManager.sendToClient((ServerPlayer)player, new ProgressSyncPacket(progress));
        }
    }

    public String getQuestId() {
        return this.questId;
    }

    public int getRequirementIndex() {
        return this.requirementIndex;
    }
}
