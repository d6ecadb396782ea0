/*
 * Builds a timestamped zip backup. It lists every regular file under the data folder outside
 * backups, then opens fresh progress and team backends from the current config, exports both to
 * JSON in a temporary folder and closes them. Only when both exports succeed does it write the
 * listed files and the two JSON files into the zip. An IOException at any step is logged and gives
 * null.
 */
package org.braretec.questory.storage.migration;

import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.storage.StorageBackendFactory;
import org.braretec.questory.storage.backend.IPlayerProgressBackend;
import org.braretec.questory.storage.backend.ITeamStorageBackend;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the data folder (all but its backups) and the current backend's progress and teams (as
 * {@link DataExporter} writes them) into {@code <data>/backups/}.
 */
public class BackupManager {
    private final Path dataPath;

    public BackupManager(Path dataPath) {
        this.dataPath = dataPath;
    }

    /** The zip written, or null when it could not be written. */
    public Path createBackup(String storageType) {
        Path backups = dataPath.resolve("backups");
        // The millisecond part of the stamp keeps backups made within one second from sharing a
        // name.
        Path zip = backups.resolve("storage-" + storageType + "-"
            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".zip");
        try {
            Files.createDirectories(backups);
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dataPath)) {
                // Backups are left out so that earlier zips are not packed into new ones.
                files = walk.filter(Files::isRegularFile).filter(f -> !f.startsWith(backups)).toList();
            }
            Path export = Files.createTempDirectory("questory-backup");
            QuestoryConfig config = QuestoryConfig.getInstance();
            IPlayerProgressBackend progress = StorageBackendFactory.createPlayerProgressBackend(config, dataPath);
            ITeamStorageBackend teams = StorageBackendFactory.createTeamStorageBackend(config, dataPath);
            // Because of the &&, the teams are not exported when the progress export fails; both
            // backends are closed either way before the result is checked.
            boolean exported = DataExporter.exportPlayerProgress(progress, export) && DataExporter.exportTeams(teams, export);
            progress.disconnect();
            teams.disconnect();
            if (!exported) return null;
            try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
                for (Path f : files) {
                    // Entry names are relative and use '/' even where the platform separator is a
                    // backslash, as zip paths expect.
                    zos.putNextEntry(new ZipEntry(dataPath.relativize(f).toString().replace('\\', '/')));
                    Files.copy(f, zos);
                    zos.closeEntry();
                }
                for (String name : List.of("player_progress.json", "teams.json")) {
                    zos.putNextEntry(new ZipEntry(name));
                    Files.copy(export.resolve(name), zos);
                    zos.closeEntry();
                    // Each export file is removed once it is copied, so the temporary folder is
                    // empty when Files.delete removes it below; that call fails on a folder that
                    // is not empty.
                    Files.delete(export.resolve(name));
                }
            }
            Files.delete(export);
            return zip;
        } catch (IOException e) {
            Questory.LOGGER.error("Storage backup failed: {}", e.getMessage());
            return null;
        }
    }
}
