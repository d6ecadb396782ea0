package org.braretec.questory.storage;

import org.braretec.questory.example.HostExample;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Progress and teams saved by one server run are loaded by the next (each run its own host process). */
class StorageRestartTest {
    @TempDir
    Path game;

    private String server(String script) throws Exception {
        Path file = Files.writeString(Files.createTempFile(game.getParent(), "script", ".txt"), script);
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (getClass().getClassLoader() instanceof URLClassLoader loader) { // a launcher's own class path
            for (URL url : loader.getURLs()) cp.append(File.pathSeparator).append(Path.of(url.toURI()));
        }
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp.toString(), HostExample.class.getName(), game.toString(), file.toString())
            .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    @ParameterizedTest
    @ValueSource(strings = {"json", "sqlite", "mysql"})
    void stateSurvivesARestart(String storageType) throws Exception {
        StorageSupport.configure(game, storageType);
        String first = server("pickup oak_log 8\n/questify team create Alpha\n/questify storage info\nquit\n");
        assertTrue(first.contains("Current Backend: " + storageType.toUpperCase()) && first.contains("Team 'Alpha' created"), first);
        assertFalse(first.contains("Quest Complete"), first);

        String second = server("/questify team info\npickup oak_log 8\nquit\n");
        assertTrue(second.contains("Name: §fAlpha") && second.contains("Your Role: §fOwner"), "team loaded: " + second);
        assertTrue(second.contains("Quest Complete: Getting Started"), "8 + 8 of 16 logs: " + second);
    }
}
