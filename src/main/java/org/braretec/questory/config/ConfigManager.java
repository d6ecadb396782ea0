/*
 * Wraps the static QuestoryConfig and a ConfigBackupManager for one config folder, and remembers
 * the config version seen at the last load or reload for getStatus.
 */
package org.braretec.questory.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Owns the loading of {@link QuestoryConfig} and its backups for the config commands. */
public class ConfigManager {
    private final Path configDir;
    private final ConfigBackupManager backups;
    private int loadedVersion;

    public ConfigManager(Path configDir) {
        this.configDir = configDir;
        this.backups = new ConfigBackupManager(configDir);
    }

    public void load() {
        QuestoryConfig.load(configDir);
        // loadedVersion stays 0 until load or reloadConfig has run.
        loadedVersion = QuestoryConfig.getInstance().configVersion;
    }

    public void reloadConfig() throws IOException {
        QuestoryConfig.reload(configDir);
        loadedVersion = QuestoryConfig.getInstance().configVersion;
    }

    public ConfigStatus getStatus() throws IOException {
        // Reads the backup folder on every call, so it can throw IOException.
        return new ConfigStatus(loadedVersion, QuestoryConfig.CURRENT_VERSION, listBackups().size());
    }

    public Path createBackup(String reason) throws IOException {
        return backups.createBackup(reason);
    }

    public List<ConfigBackupManager.BackupInfo> listBackups() throws IOException {
        return backups.listBackups();
    }

    /** Restores a backup and reloads it; false when the backup does not exist. */
    public boolean restoreBackup(Path backup) throws IOException {
        // Checked before anything else, so a missing backup does not leave a pre-restore copy
        // behind.
        if (!Files.isRegularFile(backup)) return false;
        // The current config is saved first; otherwise the restore would overwrite it with no way
        // back. createBackup writes nothing if no config exists.
        backups.createBackup("pre-restore");
        if (!backups.restoreBackup(backup)) return false;
        // load, not reloadConfig, reads the restored file and updates loadedVersion.
        load();
        return true;
    }

    public static class ConfigStatus {
        private final int currentVersion;
        private final int targetVersion;
        private final int backupCount;

        public ConfigStatus(int currentVersion, int targetVersion, int backupCount) {
            this.currentVersion = currentVersion;
            this.targetVersion = targetVersion;
            this.backupCount = backupCount;
        }

        public int getCurrentVersion() { return currentVersion; }
        public int getTargetVersion() { return targetVersion; }
        /**
         * A config newer than the target version also counts as up to date.
         */
        public boolean isUpToDate() { return currentVersion >= targetVersion; }
        public int getBackupCount() { return backupCount; }
    }
}
