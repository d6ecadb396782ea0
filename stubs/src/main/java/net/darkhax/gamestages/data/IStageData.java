// Stand-in for the GameStages mod's player stage data (GameStages is not served by any reachable registry).
package net.darkhax.gamestages.data;

import java.util.Collection;

public interface IStageData {
    /**
     * Only getStages is declared here; GameStages' IStageData also checks, adds and removes
     * stages.
     */
    Collection<String> getStages();
}
