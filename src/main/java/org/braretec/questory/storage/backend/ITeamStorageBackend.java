/*
 * Defines loading all teams at once, plus saving and deleting one team by id, with a health check
 * and shutdown; JsonFileBackend and SqlBackend implement it.
 */
package org.braretec.questory.storage.backend;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Where teams are kept (json files, sqlite or mysql). A team is stored as the JSON object its owner
 * class writes (the team with its members, settings and team progress), under the team's id.
 */
public interface ITeamStorageBackend {
    /** Every stored team: team id → its JSON. */
    Map<String, JsonObject> loadAllTeams();

    void saveTeam(String teamId, JsonObject team);

    void deleteTeam(String teamId);

    boolean healthCheck();

    void disconnect();
}
