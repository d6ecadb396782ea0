/*
 * createBackup copies the live config file into a backups folder under a timestamped name.
 * listBackups reads that folder back, sorted by modification time, and restoreBackup copies a
 * chosen file over the live config. Nothing is ever deleted, so backups accumulate.
 */
package org.braretec.questory.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Copies of the config file under {@code <config>/questory-backups/}. */
public class ConfigBackupManager {
    public static final String BACKUP_DIR = "questory-backups";
    /**
     * Millisecond stamp. Two backups made in the same millisecond with the same reason overwrite
     * each other because of REPLACE_EXISTING.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final Path configDir;

    public ConfigBackupManager(Path configDir) {
        this.configDir = configDir;
    }

    public Path getBackupDir() {
        return configDir.resolve(BACKUP_DIR);
    }

    /** Copies the config file into the backup folder; null when there is no config file to copy. */
    public Path createBackup(String reason) throws IOException {
        Path config = configDir.resolve(QuestoryConfig.FILE_NAME);
        if (!Files.exists(config)) return null;
        Files.createDirectories(getBackupDir());
        // Runs of characters other than letters, digits, _ and - collapse to one -. Example: the
        // reason "before reset!" gives the suffix _before-reset-.
        String tag = reason == null || reason.isBlank() ? "" : "_" + reason.trim().replaceAll("[^A-Za-z0-9_-]+", "-");
        Path backup = getBackupDir().resolve("questory-common_" + LocalDateTime.now().format(STAMP) + tag + ".json");
        // Files.copy returns the target, so the caller gets the new backup's path.
        return Files.copy(config, backup, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The backups, newest first. */
    public List<BackupInfo> listBackups() throws IOException {
        List<BackupInfo> backups = new ArrayList<>();
        if (!Files.isDirectory(getBackupDir())) return backups;
        try (Stream<Path> files = Files.list(getBackupDir())) {
            // Every regular file in the folder is listed, whatever its name.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                backups.add(new BackupInfo(file, Files.getLastModifiedTime(file).toInstant(), Files.size(file)));
            }
        }
        // file times may tie within the clock's granularity; the stamp in the name breaks the tie
        backups.sort(Comparator.comparing((BackupInfo b) -> b.created).thenComparing(b -> b.path.getFileName().toString()).reversed());
        // Because the whole comparator is reversed, ties on time are ordered by name descending,
        // which puts the later stamp first.
        return backups;
    }

    /** Copies a backup over the config file; false when the backup does not exist. */
    public boolean restoreBackup(Path backup) throws IOException {
        if (!Files.isRegularFile(backup)) return false;
        // The config folder is created if missing, so a restore also works after the folder was
        // removed.
        Files.createDirectories(configDir);
        Files.copy(backup, configDir.resolve(QuestoryConfig.FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    public static class BackupInfo {
        public final Path path;
        public final Instant created;
        public final long size;

        public BackupInfo(Path path, Instant created, long size) {
            this.path = path;
            this.created = created;
            this.size = size;
        }

        @Override
        public String toString() {
            // Shown in the system's default time zone.
            String when = LocalDateTime.ofInstant(created, ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            return path.getFileName() + " (" + when + ", " + size + " bytes)";
        }
    }
}
