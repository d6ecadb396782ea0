/*
 * Runs the server twice, each time in its own host process, against the same temporary game folder
 * for every backend. Anything the second run sees must therefore have come from storage. The first
 * run creates team Alpha and picks up half the logs. The second run finds the team and finishes
 * the 16-log quest only if the first eight logs were kept.
 */
package org.braretec.questory.storage;

import org.braretec.questory.HostTest;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Progress and teams saved by one server run are loaded by the next (each run its own host process). */
class StorageRestartTest {
    @TempDir
    Path game;

    private String server(String script) throws Exception {
        return HostTest.runProcess(game, script);
    }

    @ParameterizedTest
    @ValueSource(strings = {"json", "sqlite", "mysql"})
    void stateSurvivesARestart(String storageType) throws Exception {
        // This must run before the first server starts, because the config file chooses the
        // backend and the mysql tables are dropped here.
        StorageSupport.configure(game, storageType);
        String first = server("pickup oak_log 8\n/questify team create Alpha\n/questify storage info\nquit\n");
        assertTrue(first.contains("Current Backend: " + storageType.toUpperCase()) && first.contains("Team 'Alpha' created"), first);
        assertFalse(first.contains("Quest Complete"), first);

        String second = server("/questify team info\npickup oak_log 8\nquit\n");
        assertTrue(second.contains("Name: §fAlpha") && second.contains("Your Role: §fOwner"), "team loaded: " + second);
        assertTrue(second.contains("Quest Complete: Getting Started"), "8 + 8 of 16 logs: " + second);
    }
}
