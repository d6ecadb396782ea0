/*
 * Base for theme host tests that share the working folder's config/questory/themes and
 * config/questory-common.json with the game. prepare records which theme files and which common
 * config already exist, then writes the game's config and quests. startupTheme writes the theme
 * the game starts with, and removeThemeFiles deletes every other new theme file after each test.
 * restoreConfig puts the common config back and removes the folders if this run created them.
 * prepare must run before the first test, because the cleanup relies on what it recorded.
 */
package org.braretec.questory.theme;

import net.minecraft.client.gui.GuiGraphics;
import org.braretec.questory.HostTest;
import org.braretec.questory.quest.Quest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Host tests of themes. The game resolves theme files against the working folder (the game folder in
 * the real client), so files these tests leave in config/questory/themes there are removed again.
 */
abstract class ThemeHostTest extends HostTest {
    static final Path THEMES = Path.of("config", "questory", "themes");
    static final Path CWD_CONFIG = Path.of("config", "questory-common.json");
    /**
     * Theme files found before the tests ran; removeThemeFiles never deletes these.
     */
    private static final Set<Path> KEPT = new HashSet<>();
    private static String keptConfig;
    private static boolean hadConfigDir;
    private static Path startupTheme;

    /** Game config with the advanced editor, no telemetry question, and quests; remembers the working folder's files. */
    static void prepare(Path game, String commonJson, Quest... quests) {
        try {
            // Checked before createDirectories, so restoreConfig knows whether the folders belong
            // to this run.
            hadConfigDir = Files.exists(Path.of("config"));
            Files.createDirectories(THEMES);
            try (Stream<Path> s = Files.list(THEMES)) { s.forEach(KEPT::add); }
            keptConfig = Files.exists(CWD_CONFIG) ? Files.readString(CWD_CONFIG) : null;
            // createDirectories returns the quests folder, and two getParent calls walk back up to
            // the game's config folder.
            Path cfg = Files.createDirectories(game.resolve("config/questory/quests")).getParent().getParent();
            Files.writeString(cfg.resolve("questory-common.json"), commonJson);
            // A refusal at version 1 is stored in advance so the telemetry question does not come
            // up.
            Files.writeString(cfg.resolve("questory-telemetry.json"), "{\"consented\":false,\"consentVersion\":1}");
            for (Quest q : quests) Files.writeString(cfg.resolve("questory/quests/" + q.getId() + ".json"), q.toJson().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The theme the game starts with: the preferred theme named in the game config. */
    static void startupTheme(String name, String text) {
        try {
            // Kept so removeThemeFiles spares this file between tests and restoreConfig deletes it
            // at the end.
            startupTheme = THEMES.resolve(name + ".txt");
            Files.writeString(startupTheme, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @AfterEach
    void removeThemeFiles() throws IOException {
        try (Stream<Path> s = Files.list(THEMES)) {
            // toList reads the whole listing before any file is deleted.
            for (Path p : s.toList()) if (!KEPT.contains(p) && !p.equals(startupTheme)) Files.delete(p);
        }
    }

    @AfterAll
    static void restoreConfig() throws IOException {
        if (startupTheme != null) Files.deleteIfExists(startupTheme);
        // Null means no common config existed before, so the file the tests wrote is deleted
        // instead of restored.
        if (keptConfig == null) Files.deleteIfExists(CWD_CONFIG);
        else Files.writeString(CWD_CONFIG, keptConfig);
        if (!hadConfigDir) {
            // Deleted innermost first, since deleteIfExists only removes a folder that is already
            // empty.
            for (Path p : new Path[]{THEMES, THEMES.getParent(), THEMES.getParent().getParent()}) Files.deleteIfExists(p);
        }
    }

    static GuiGraphics.DrawnText drawn(String text) {
        // Renders afresh and returns the first drawn text that equals the label exactly, or null;
        // a partial match does not count.
        return host.client.renderScreen().stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
    }

    /** A click at a point; what it printed comes with the next run(...). */
    static void clickAt(double x, double y) {
        host.client.click(x, y);
    }
}
