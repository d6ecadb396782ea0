package org.braretec.questory.integration;

import org.braretec.questory.example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.braretec.questory.integration.DailyTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The daily fetched by one server run is applied from its cache by the next, with the feed down (each run its own host process). */
class DailyCacheTest {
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
        return out;
    }

    @Test
    void theCachedDailyKeepsItsQuestIdsAndProgress() throws Exception {
        startHttp();
        PAYLOADS.put("/d", payload("d1", "bone"));
        config(game, "{\"dailyEnable\":true,\"dailyRetryCount\":0,\"dailyHttpTimeoutMs\":1000,\"dailyRemoteUrl\":\"" + url("/d") + "\"}");
        String first = server("pickup bone 2\n/questify complete daily_d1_bone\nquit\n");
        http.stop(0);
        assertTrue(first.contains("Quest completed: Get bone"), first);
        String second = server("/questify list\nquit\n");
        assertTrue(second.contains("applying offline fallback") && second.contains("[✓] Get bone (daily_d1_bone)"), second);
    }
}
