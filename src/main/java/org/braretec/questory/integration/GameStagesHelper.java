package org.braretec.questory.integration;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;

/**
 * Abstract interface for GameStages integration.
 * Implementations handle whether GameStages is loaded or not.
 */
public abstract class GameStagesHelper {
    /**
     * Stays null until setInstance is called. Callers of getInstance must handle null or use
     * isAvailable.
     */
    private static GameStagesHelper instance;

    /**
     * Sets the GameStages helper instance.
     */
    public static void setInstance(GameStagesHelper helper) {
        // Replaces any earlier helper; the last call wins.
        instance = helper;
    }

    /**
     * Gets the GameStages helper instance.
     *
     * @return GameStagesHelper implementation
     */
    public static GameStagesHelper getInstance() {
        return instance;
    }

    /**
     * Checks if GameStages is available and loaded.
     *
     * @return true if GameStages is loaded, false otherwise
     */
    public static boolean isAvailable() {
        // Returns false both when no helper is set and when the set helper reports GameStages as
        // absent.
        return instance != null && instance.isGameStagesLoaded();
    }

    // ========== Core GameStages Methods ==========

    /**
     * Checks if GameStages mod is loaded and available.
     *
     * @return true if GameStages is loaded
     */
    public abstract boolean isGameStagesLoaded();

    /**
     * Checks if the player has a specific game stage.
     *
     * @param player The player to check
     * @param stage The stage to check for
     * @return true if player has the stage
     */
    public abstract boolean hasStage(ServerPlayer player, String stage);

    /**
     * Adds a game stage to the player.
     *
     * @param player The player to add the stage to
     * @param stage The stage to add
     */
    public abstract void addStage(ServerPlayer player, String stage);

    /**
     * Removes a game stage from the player.
     *
     * @param player The player to remove the stage from
     * @param stage The stage to remove
     */
    public abstract void removeStage(ServerPlayer player, String stage);

    /**
     * Gets all stages the player currently has.
     *
     * @param player The player to get stages for
     * @return Collection of stage names
     */
    public abstract Collection<String> getStages(ServerPlayer player);
}
