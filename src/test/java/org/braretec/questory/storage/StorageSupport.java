/*
 * Prepares a game folder for one storage backend and opens JDBC connections to a local MariaDB.
 * configure writes the common config JSON that names the backend and the connection settings. For
 * mysql it also drops both Questory tables, so each test starts without rows left by an earlier
 * one. The config file and the test's own connection use the same password, so the server under
 * test and the test log in alike.
 */
package org.braretec.questory.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/** The MariaDB server that .ci/mariadb.sh starts on 127.0.0.1:3306, and game folders set to a backend. */
final class StorageSupport {
    static final String PASSWORD = System.getenv().getOrDefault("QUESTORY_DB_PASSWORD", "questory");
    /**
     * A name-based UUID built from the offline-mode string for Steve, the id such a player gets
     * without online authentication.
     */
    static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes());

    static Connection mysql() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/questory", "questory", PASSWORD);
    }

    /** Writes {@code <game>/config/questory-common.json} for the backend; mysql starts from empty tables. */
    static void configure(Path game, String storageType) {
        try {
            Files.createDirectories(game.resolve("config"));
            // The JSON is built by concatenation with no escaping, so the storage type and
            // password must not contain quotes or backslashes.
            Files.writeString(game.resolve("config/questory-common.json"), "{\"storageType\": \"" + storageType
                + "\", \"mysqlHost\": \"127.0.0.1\", \"mysqlPort\": 3306, \"mysqlDatabase\": \"questory\","
                + " \"mysqlUsername\": \"questory\", \"mysqlPassword\": \"" + PASSWORD + "\"}");
            if (storageType.equals("mysql")) {
                try (Connection c = mysql(); Statement s = c.createStatement()) {
                    s.executeUpdate("DROP TABLE IF EXISTS questory_progress, questory_teams");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (SQLException e) {
            // The SQLException is wrapped so callers need not declare it, and the server address
            // is put into the message.
            throw new IllegalStateException("MariaDB on 127.0.0.1:3306 (.ci/mariadb.sh): " + e.getMessage(), e);
        }
    }

    private StorageSupport() {
    }
}
