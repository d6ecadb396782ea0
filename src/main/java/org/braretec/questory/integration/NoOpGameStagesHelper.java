package org.braretec.questory.integration;

import java.util.Collection;
import java.util.Collections;

import net.minecraft.server.level.ServerPlayer;

/**
 * No-op implementation used when GameStages mod is not loaded.
 * All methods are safe to call but only log an error where a stage is involved.
 */
public class NoOpGameStagesHelper extends GameStagesHelper {

    @Override
    public boolean isGameStagesLoaded() {
        // Always false, so isAvailable is false while this helper is installed.
        return false;
    }

    @Override
    public boolean hasStage(ServerPlayer player, String stage) {
        System.err.println("[Questory] GameStages not loaded, cannot check stage: " + stage);
        // Every stage counts as missing, so any stage requirement fails.
        return false;
    }

    @Override
    public void addStage(ServerPlayer player, String stage) {
        // Only logs to stderr. No stage is stored, and later hasStage calls still return false.
        System.err.println("[Questory] GameStages not loaded, cannot add stage: " + stage);
    }

    @Override
    public void removeStage(ServerPlayer player, String stage) {
        System.err.println("[Questory] GameStages not loaded, cannot remove stage: " + stage);
    }

    @Override
    public Collection<String> getStages(ServerPlayer player) {
        // Returns an empty list with no log line, unlike the single-stage methods.
        return Collections.emptyList();
    }
}
