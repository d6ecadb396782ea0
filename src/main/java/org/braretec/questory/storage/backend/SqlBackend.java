/*
 * Keeps progress and teams as rows of a key and its JSON text in two tables that are created on
 * construction. It connects either through a pooled MariaDB JDBC connection or through a fresh
 * SQLite connection per call. Upserts use each dialect's syntax, chosen by the mysql flag. Failed
 * reads throw IllegalStateException, while failed writes and deletes are only logged.
 */
package org.braretec.questory.storage.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The "sqlite" and "mysql" backends: progress in table {@code questory_progress}, teams in
 * {@code questory_teams}, each row a key and its JSON.
 */
public class SqlBackend implements IPlayerProgressBackend, ITeamStorageBackend {
    private final String url;
    private final HikariDataSource pool;
    private final boolean mysql;

    private SqlBackend(String url, HikariDataSource pool, boolean mysql) {
        this.url = url;
        this.pool = pool;
        this.mysql = mysql;
        // Table creation failures are logged, not thrown, so the backend is still returned and its
        // later calls report the problem.
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS questory_progress (player_uuid VARCHAR(36) PRIMARY KEY, data LONGTEXT NOT NULL)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS questory_teams (team_id VARCHAR(64) PRIMARY KEY, data LONGTEXT NOT NULL)");
        } catch (SQLException e) {
            Questory.LOGGER.error("Could not prepare the {} tables: {}", mysql ? "mysql" : "sqlite", e.getMessage());
        }
    }

    /** A database file; a relative path is taken inside the data folder. */
    public static SqlBackend sqlite(QuestoryConfig config, Path dataPath) {
        // Path.resolve returns an absolute setting unchanged, so only a relative path lands inside
        // the data folder.
        Path file = dataPath.resolve(config.sqliteDatabasePath);
        // Creates any missing parent folders of the database file before the first connection.
        file.toAbsolutePath().getParent().toFile().mkdirs();
        return new SqlBackend("jdbc:sqlite:" + file.toAbsolutePath(), null, false);
    }

    /** A MySQL-protocol server at mysqlHost:mysqlPort, through a pool of the configured size. */
    public static SqlBackend mysql(QuestoryConfig config) {
        HikariConfig hc = new HikariConfig();
        hc.setJdbcUrl("jdbc:mariadb://" + config.mysqlHost + ":" + config.mysqlPort + "/" + config.mysqlDatabase);
        hc.setUsername(config.mysqlUsername);
        hc.setPassword(config.mysqlPassword);
        hc.setMinimumIdle(config.mysqlPoolMinConnections);
        // A configured maximum below 1 is raised to 1, so the pool always allows at least one
        // connection.
        hc.setMaximumPoolSize(Math.max(1, config.mysqlPoolMaxConnections));
        // HikariCP skips the initial connection attempt for a negative value, so a server that is
        // down does not stop construction; the table setup then fails and is logged.
        hc.setInitializationFailTimeout(-1);
        // Getting a connection waits at most 5000 milliseconds before failing with SQLException.
        hc.setConnectionTimeout(5000);
        return new SqlBackend(hc.getJdbcUrl(), new HikariDataSource(hc), true);
    }

    private Connection connect() throws SQLException {
        // SQLite opens a new connection per call, which the caller's try-with-resources closes;
        // with a pool, closing hands the connection back.
        return pool != null ? pool.getConnection() : DriverManager.getConnection(url);
    }

    private String load(String sql, String key) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Reads only the first column of the first row. No row means null, which
                // loadProgress passes on as no stored progress.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            // a read that fails is no missing row: report it rather than return nothing
            throw new IllegalStateException("Query failed on " + url + ": " + e.getMessage(), e);
        }
    }

    private void upsert(String table, String keyColumn, String key, JsonObject data) {
        // Both forms insert a new key or replace the data of an existing one, so saving twice
        // leaves one row holding the latest JSON.
        String sql = mysql
            ? "INSERT INTO " + table + " (" + keyColumn + ", data) VALUES (?, ?) ON DUPLICATE KEY UPDATE data = VALUES(data)"
            : "INSERT INTO " + table + " (" + keyColumn + ", data) VALUES (?, ?) ON CONFLICT(" + keyColumn + ") DO UPDATE SET data = excluded.data";
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, data.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            Questory.LOGGER.error("Write failed on {}: {}", url, e.getMessage());
        }
    }

    private Map<String, JsonObject> loadAll(String sql) {
        Map<String, JsonObject> all = new LinkedHashMap<>();
        // Expects the key as the first column and the JSON as the second. A row whose data is not
        // a JSON object throws from the parser, outside the SQLException catch.
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) all.put(rs.getString(1), JsonParser.parseString(rs.getString(2)).getAsJsonObject());
        } catch (SQLException e) {
            // a read that fails is no empty store: migrate, export and backup report it
            throw new IllegalStateException("Query failed on " + url + ": " + e.getMessage(), e);
        }
        return all;
    }

    @Override
    public JsonObject loadProgress(UUID playerId) {
        String data = load("SELECT data FROM questory_progress WHERE player_uuid = ?", playerId.toString());
        return data == null ? null : JsonParser.parseString(data).getAsJsonObject();
    }

    @Override
    public void saveProgress(UUID playerId, JsonObject progress) {
        upsert("questory_progress", "player_uuid", playerId.toString(), progress);
    }

    @Override
    public Set<UUID> listPlayers() {
        Set<UUID> players = new HashSet<>();
        // Only the keys are used, but every row's JSON is still parsed. A key that is not a UUID
        // makes UUID.fromString throw out of this method.
        for (String id : loadAll("SELECT player_uuid, data FROM questory_progress").keySet()) players.add(UUID.fromString(id));
        return players;
    }

    @Override
    public Map<String, JsonObject> loadAllTeams() {
        // ORDER BY returns teams in id order, much as JsonFileBackend does by sorting file names.
        return loadAll("SELECT team_id, data FROM questory_teams ORDER BY team_id");
    }

    @Override
    public void saveTeam(String teamId, JsonObject team) {
        upsert("questory_teams", "team_id", teamId, team);
    }

    @Override
    public void deleteTeam(String teamId) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("DELETE FROM questory_teams WHERE team_id = ?")) {
            ps.setString(1, teamId);
            ps.executeUpdate();
        } catch (SQLException e) {
            Questory.LOGGER.error("Delete failed on {}: {}", url, e.getMessage());
        }
    }

    @Override
    public boolean healthCheck() {
        try (Connection c = connect()) {
            // isValid waits up to 5 seconds for the database to answer.
            return c.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void disconnect() {
        // Only the MySQL pool holds connections between calls, so SQLite has nothing to close.
        if (pool != null) pool.close();
    }
}
