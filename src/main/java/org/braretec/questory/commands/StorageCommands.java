/*
 * Builds a command tree under questify storage and sends each leaf to a static handler. Each
 * handler reads the shared QuestoryConfig singleton and the data path from Questory, opens
 * player-progress and team backends through StorageBackendFactory, does its work and reports back
 * to the command source. Migration, export, import and verify each create their own backend
 * instances and disconnect them on their normal path. Migration briefly rewrites
 * config.storageType so the factory builds the target backends, then restores it. Handlers return
 * 1 on success and 0 on any failure, including caught exceptions.
 */
package org.braretec.questory.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.ProgressSyncPacket;
import org.braretec.questory.storage.StorageBackendFactory;
import org.braretec.questory.storage.backend.IPlayerProgressBackend;
import org.braretec.questory.storage.backend.ITeamStorageBackend;
import org.braretec.questory.storage.migration.BackupManager;
import org.braretec.questory.storage.migration.DataExporter;
import org.braretec.questory.storage.migration.StorageMigrator;
import org.braretec.questory.team.TeamManager;

/**
 * Storage management commands for Questory.
 * Provides commands for migrating, exporting, importing, and managing storage backends.
 *
 * <p>All storage commands require permission level 2.</p>
 *
 * <p>Available commands:</p>
 * <ul>
 *   <li><code>/questify storage info</code> - Show current storage configuration</li>
 *   <li><code>/questify storage migrate &lt;backend&gt;</code> - Migrate to different backend</li>
 *   <li><code>/questify storage export &lt;path&gt;</code> - Export data to the given path</li>
 *   <li><code>/questify storage import &lt;path&gt;</code> - Import data from the given path</li>
 *   <li><code>/questify storage backup</code> - Create backup of current data</li>
 *   <li><code>/questify storage verify</code> - Verify backend connections</li>
 * </ul>
 */
public class StorageCommands {

    /**
     * Registers all storage management commands.
     *
     * <p>Registers commands under the <code>/questify storage</code> namespace.</p>
     *
     * @param dispatcher Command dispatcher for registration
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The level-2 requirement sits on the storage node, so every subcommand below inherits it.
        // targetBackend uses StringArgumentType.string(), which takes one word or a quoted phrase.
        // Both path arguments use greedyString(), so a path may contain spaces but must be the
        // last thing typed.
        dispatcher.register(
            Commands.m_82127_("questify")
                .then(Commands.m_82127_("storage")
                    .requires(source -> source.m_6761_(2)) // Permission level 2
                    .then(Commands.m_82127_("info")
                        .executes(StorageCommands::showStorageInfo)
                    )
                    .then(Commands.m_82127_("migrate")
                        .then(Commands.m_82129_("targetBackend", StringArgumentType.string())
                            .suggests((context, builder) -> {
                                // These entries only feed tab completion. The argument still
                                // accepts any string, which is why migrateStorage checks the value
                                // itself.
                                builder.suggest("json");
                                builder.suggest("sqlite");
                                builder.suggest("mysql");
                                return builder.buildFuture();
                            })
                            .executes(StorageCommands::migrateStorage)
                        )
                    )
                    .then(Commands.m_82127_("export")
                        .then(Commands.m_82129_("targetPath", StringArgumentType.greedyString())
                            .executes(StorageCommands::exportData)
                        )
                    )
                    .then(Commands.m_82127_("import")
                        .then(Commands.m_82129_("sourcePath", StringArgumentType.greedyString())
                            .executes(StorageCommands::importData)
                        )
                    )
                    .then(Commands.m_82127_("backup")
                        .executes(StorageCommands::createBackup)
                    )
                    .then(Commands.m_82127_("verify")
                        .executes(StorageCommands::verifyConnections)
                    )
                )
        );
    }

    /**
     * Shows current storage backend information.
     *
     * @param context Command context
     * @return Command result (success/failure)
     */
    private static int showStorageInfo(CommandContext<CommandSourceStack> context) {
        // Only reads configuration, so it never touches a backend and always returns 1.
        CommandSourceStack source = context.getSource();
        QuestoryConfig config = QuestoryConfig.getInstance();

        source.m_288197_(() -> Component.m_237113_("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            .m_130940_(ChatFormatting.GOLD), false);
        source.m_288197_(() -> Component.m_237113_("Storage Backend Information")
            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        source.m_288197_(() -> Component.m_237113_("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            .m_130940_(ChatFormatting.GOLD), false);

        // The type is upper-cased only for display. The switch below lower-cases it, so a
        // configured value such as SQLite still matches the sqlite branch.
        source.m_288197_(() -> Component.m_237113_("Current Backend: " + config.storageType.toUpperCase())
            .m_130940_(ChatFormatting.YELLOW), false);

        // A storage type outside these three cases matches no branch, so only the banner and the
        // Current Backend line are shown.
        switch (config.storageType.toLowerCase()) {
            case "sqlite":
                source.m_288197_(() -> Component.m_237113_("Database Path: " + config.sqliteDatabasePath)
                    .m_130940_(ChatFormatting.WHITE), false);
                break;
            case "mysql":
                source.m_288197_(() -> Component.m_237113_("Host: " + config.mysqlHost + ":" + config.mysqlPort)
                    .m_130940_(ChatFormatting.WHITE), false);
                source.m_288197_(() -> Component.m_237113_("Database: " + config.mysqlDatabase)
                    .m_130940_(ChatFormatting.WHITE), false);
                // Shown as min-max, for example 2-10 when the minimum is 2 and the maximum is 10.
                source.m_288197_(() -> Component.m_237113_("Pool Size: " +
                    config.mysqlPoolMinConnections + "-" + config.mysqlPoolMaxConnections)
                    .m_130940_(ChatFormatting.WHITE), false);
                break;
            case "json":
                source.m_288197_(() -> Component.m_237113_("Storage: File-based JSON")
                    .m_130940_(ChatFormatting.WHITE), false);
                break;
        }

        return 1;
    }

    /**
     * Migrates data to a different storage backend.
     *
     * @param context Command context
     * @return Command result (success/failure)
     */
    private static int migrateStorage(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Lower-casing first lets MySQL or JSON pass the check below and makes the same-backend
        // comparison case-insensitive.
        String targetBackend = StringArgumentType.getString(context, "targetBackend").toLowerCase();

        // Needed because the suggestions do not restrict input. Any other word, such as postgres,
        // is rejected before a backup is taken or any backend is opened.
        if (!targetBackend.equals("json") && !targetBackend.equals("sqlite") && !targetBackend.equals("mysql")) {
            source.m_81352_(Component.m_237113_("Invalid backend: " + targetBackend +
                ". Must be 'json', 'sqlite', or 'mysql'"));
            return 0;
        }

        QuestoryConfig config = QuestoryConfig.getInstance();
        String currentBackend = config.storageType.toLowerCase();

        // Both sides are lower-cased, so storageType SQLite with target sqlite is reported as
        // already in use and nothing is migrated.
        if (currentBackend.equals(targetBackend)) {
            source.m_81352_(Component.m_237113_("Already using " + targetBackend + " backend!"));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Starting migration from " + currentBackend + " to " + targetBackend + "...")
            .m_130940_(ChatFormatting.YELLOW), true);

        try {
            Path dataPath = Questory.getDataPath();

            // Create backup before migration
            source.m_288197_(() -> Component.m_237113_("Creating backup before migration...")
                .m_130940_(ChatFormatting.YELLOW), false);

            BackupManager backupManager = new BackupManager(dataPath);
            // The backup is named from the current backend and must exist before any data is
            // copied. A null result stops the migration before any target backend is created.
            Path backupFile = backupManager.createBackup(currentBackend);

            if (backupFile == null) {
                source.m_81352_(Component.m_237113_("Failed to create backup! Migration aborted."));
                return 0;
            }

            source.m_288197_(() -> Component.m_237113_("Backup created: " + backupFile.getFileName())
                .m_130940_(ChatFormatting.GREEN), false);

            // Create source backends (current config)
            IPlayerProgressBackend sourceProgress = StorageBackendFactory.createPlayerProgressBackend(config, dataPath);
            // Built while config.storageType still holds the current value, so these instances
            // read from the backend being left.
            ITeamStorageBackend sourceTeams = StorageBackendFactory.createTeamStorageBackend(config, dataPath);

            // Temporarily change config to target backend
            String originalStorageType = config.storageType;
            // The factory picks the backend type from config.storageType, so switching it here
            // makes the next two calls build target backends. The finally block puts the old value
            // back on every exit, including early returns and exceptions, so the running
            // configuration ends unchanged.
            config.storageType = targetBackend;

            try {
                // Create target backends (new storage type)
                IPlayerProgressBackend targetProgress = StorageBackendFactory.createPlayerProgressBackend(config, dataPath);
                ITeamStorageBackend targetTeams = StorageBackendFactory.createTeamStorageBackend(config, dataPath);

                // Migrate player progress
                source.m_288197_(() -> Component.m_237113_("Migrating player progress...")
                    .m_130940_(ChatFormatting.YELLOW), false);

                // Player progress goes first. If it fails, the method returns before teams are
                // touched and prints the backup path so the data can be recovered.
                boolean progressSuccess = StorageMigrator.migratePlayerProgress(
                    sourceProgress, targetProgress, new MigrationProgressReporter(source, "players"));

                if (!progressSuccess) {
                    source.m_81352_(Component.m_237113_("Player progress migration failed! Check console for details."));
                    source.m_288197_(() -> Component.m_237113_("Backup available at: " + backupFile)
                        .m_130940_(ChatFormatting.YELLOW), false);
                    return 0;
                }

                // Migrate teams
                source.m_288197_(() -> Component.m_237113_("Migrating teams...")
                    .m_130940_(ChatFormatting.YELLOW), false);

                // Reached only after progress migrated successfully, so a failure here can leave
                // the target holding progress but not teams. The backup path is printed again for
                // that case.
                boolean teamsSuccess = StorageMigrator.migrateTeams(
                    sourceTeams, targetTeams, new MigrationProgressReporter(source, "teams"));

                if (!teamsSuccess) {
                    source.m_81352_(Component.m_237113_("Team migration failed! Check console for details."));
                    source.m_288197_(() -> Component.m_237113_("Backup available at: " + backupFile)
                        .m_130940_(ChatFormatting.YELLOW), false);
                    return 0;
                }

                // Disconnect backends
                sourceProgress.disconnect();
                // All four backends are closed on this success path, after both migrations have
                // finished.
                sourceTeams.disconnect();
                targetProgress.disconnect();
                targetTeams.disconnect();

                source.m_288197_(() -> Component.m_237113_("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    .m_130940_(ChatFormatting.GREEN), false);
                source.m_288197_(() -> Component.m_237113_("Migration completed successfully!")
                    .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD), true);
                source.m_288197_(() -> Component.m_237113_("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    .m_130940_(ChatFormatting.GREEN), false);
                // The migration copies data but does not switch the active backend, because the
                // finally block restores storageType. The config must be changed and the server
                // restarted to switch.
                source.m_288197_(() -> Component.m_237113_("IMPORTANT: Update your config file to set storageType to '" +
                    targetBackend + "' and restart the server!"), false);
                source.m_288197_(() -> Component.m_237113_("Backup available at: " + backupFile)
                    .m_130940_(ChatFormatting.GRAY), false);

                return 1;

            } finally {
                // Restore original config value
                config.storageType = originalStorageType;
            }

        } catch (Exception e) {
            // Catches failures from the backup, backend creation and migration. It runs after the
            // inner finally, so storageType is already restored when this message is built.
            source.m_81352_(Component.m_237113_("Migration error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Exports player progress and team data to the given path.
     *
     * @param context Command context
     * @return Command result (success/failure)
     */
    private static int exportData(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Greedy argument, so the whole rest of the command, spaces included, is the path. A
        // relative path is taken relative to the process working directory when it is used.
        String targetPath = StringArgumentType.getString(context, "targetPath");

        source.m_288197_(() -> Component.m_237113_("Exporting data to: " + targetPath)
            .m_130940_(ChatFormatting.YELLOW), true);

        try {
            Path dataPath = Questory.getDataPath();
            Path exportDir = Paths.get(targetPath);

            QuestoryConfig config = QuestoryConfig.getInstance();
            // Built from the live configuration, so the export reads whichever backend is
            // currently configured.
            IPlayerProgressBackend progressBackend = StorageBackendFactory.createPlayerProgressBackend(config, dataPath);
            ITeamStorageBackend teamBackend = StorageBackendFactory.createTeamStorageBackend(config, dataPath);

            // Both exports are called and their results stored before checking, so teams are
            // exported even when the progress export fails. Success needs both flags true.
            boolean progressExported = DataExporter.exportPlayerProgress(progressBackend, exportDir);
            boolean teamsExported = DataExporter.exportTeams(teamBackend, exportDir);

            // Closed before the result is examined, so the success and failure branches below both
            // release the backends.
            progressBackend.disconnect();
            teamBackend.disconnect();

            if (progressExported && teamsExported) {
                source.m_288197_(() -> Component.m_237113_("Data exported successfully to: " + exportDir)
                    .m_130940_(ChatFormatting.GREEN), true);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("Export failed! Check console for details."));
                return 0;
            }

        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Export error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Imports player progress and team data from the given path.
     *
     * @param context Command context
     * @return Command result (success/failure)
     */
    private static int importData(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Same greedy parsing as the export path: everything after import, spaces included, is the
        // directory.
        String sourcePath = StringArgumentType.getString(context, "sourcePath");

        source.m_288197_(() -> Component.m_237113_("Importing data from: " + sourcePath)
            .m_130940_(ChatFormatting.YELLOW), true);

        try {
            Path dataPath = Questory.getDataPath();
            Path importDir = Paths.get(sourcePath);

            QuestoryConfig config = QuestoryConfig.getInstance();
            IPlayerProgressBackend progressBackend = StorageBackendFactory.createPlayerProgressBackend(config, dataPath);
            ITeamStorageBackend teamBackend = StorageBackendFactory.createTeamStorageBackend(config, dataPath);

            // Both imports write into the currently configured backend before either result is
            // checked, so a failure in one can still leave the other's data written.
            boolean progressImported = DataExporter.importPlayerProgress(progressBackend, importDir);
            boolean teamsImported = DataExporter.importTeams(teamBackend, importDir);

            progressBackend.disconnect();
            teamBackend.disconnect();

            // The reload and resync happen only when both imports succeeded.
            if (progressImported && teamsImported) {
                QuestManager qm = QuestManager.getInstance();
                // The managers reload before the loop so the packets below carry the imported
                // data, not the data already held in memory.
                qm.reloadProgress();
                TeamManager.getInstance().reload();
                // Every ServerPlayer the loop visits gets a ProgressSyncPacket built from the
                // reloaded progress, followed by team data through syncTeamDataToPlayer.
                for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
                    NetworkManager.sendToClient(p, new ProgressSyncPacket(qm.getProgress(p.m_20148_())));
                    qm.syncTeamDataToPlayer(p);
                }
                source.m_288197_(() -> Component.m_237113_("Data imported successfully from: " + importDir)
                    .m_130940_(ChatFormatting.GREEN), true);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("Import failed! Check console for details."));
                return 0;
            }

        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Import error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Creates a backup of current storage data.
     *
     * @param context Command context
     * @return Command result (success/failure)
     */
    private static int createBackup(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        try {
            Path dataPath = Questory.getDataPath();
            QuestoryConfig config = QuestoryConfig.getInstance();

            BackupManager backupManager = new BackupManager(dataPath);
            // Passes storageType exactly as configured, without the lower-casing that
            // migrateStorage applies before its backup.
            Path backupFile = backupManager.createBackup(config.storageType);

            // A null path means BackupManager produced no backup. It is reported as a failure with
            // result 0.
            if (backupFile != null) {
                source.m_288197_(() -> Component.m_237113_("Backup created: " + backupFile.getFileName())
                    .m_130940_(ChatFormatting.GREEN), true);
                source.m_288197_(() -> Component.m_237113_("Location: " + backupFile.toString())
                    .m_130940_(ChatFormatting.GRAY), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("Failed to create backup"));
                return 0;
            }

        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Backup error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            // Unlike the other handlers, this catch only reports the message and prints no stack
            // trace.
            return 0;
        }
    }

    /**
     * Verifies backend connections.
     *
     * @param context Command context
     * @return Command result (success/failure)
     */
    private static int verifyConnections(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        try {
            Path dataPath = Questory.getDataPath();
            QuestoryConfig config = QuestoryConfig.getInstance();

            source.m_288197_(() -> Component.m_237113_("Verifying storage connections...")
                .m_130940_(ChatFormatting.YELLOW), false);

            // Fresh instances from the current config. The health checks below run against these,
            // not against backends held elsewhere.
            IPlayerProgressBackend progressBackend = StorageBackendFactory.createPlayerProgressBackend(config, dataPath);
            ITeamStorageBackend teamBackend = StorageBackendFactory.createTeamStorageBackend(config, dataPath);

            // Both checks always run, so each backend gets its own status line even when the first
            // one is unhealthy.
            boolean progressHealthy = progressBackend.healthCheck();
            boolean teamsHealthy = teamBackend.healthCheck();

            source.m_288197_(() -> Component.m_237113_("Player Progress Backend: " + (progressHealthy ? "✓ Healthy" : "✗ Unhealthy"))
                .m_130940_(progressHealthy ? ChatFormatting.GREEN : ChatFormatting.RED), false);

            source.m_288197_(() -> Component.m_237113_("Team Storage Backend: " + (teamsHealthy ? "✓ Healthy" : "✗ Unhealthy"))
                .m_130940_(teamsHealthy ? ChatFormatting.GREEN : ChatFormatting.RED), false);

            progressBackend.disconnect();
            teamBackend.disconnect();

            // Returns 1 only when both backends report healthy. One unhealthy backend yields 0
            // even though both lines were shown.
            return (progressHealthy && teamsHealthy) ? 1 : 0;

        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Verification error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Progress reporter for command feedback.
     */
    private static class MigrationProgressReporter implements StorageMigrator.MigrationProgressCallback {
        /**
         * Every callback builds its message and passes it to this source. dataType is the word,
         * players or teams, inserted into each message, and one reporter is created for each
         * migration step.
         */
        private final CommandSourceStack source;
        private final String dataType;

        public MigrationProgressReporter(CommandSourceStack source, String dataType) {
            this.source = source;
            this.dataType = dataType;
        }

        @Override
        public void onStart(int total) {
            // For example, onStart(12) with dataType players yields Starting migration of 12
            // players...
            source.m_288197_(() -> Component.m_237113_("Starting migration of " + total + " " + dataType + "...")
                .m_130940_(ChatFormatting.YELLOW), false);
        }

        @Override
        public void onProgress(int current, int total) {
            // Integer arithmetic truncates. For 37 of 150 this gives 3700 / 150 = 24, so the line
            // reads Progress: 37/150 (24%).
            int percentage = (current * 100) / total;
            source.m_288197_(() -> Component.m_237113_("Progress: " + current + "/" + total + " (" + percentage + "%)")
                .m_130940_(ChatFormatting.YELLOW), false);
        }

        @Override
        public void onComplete(int migrated, int errors) {
            // Any nonzero error count switches to the warning form. For example, 40 migrated with
            // 2 errors reads Migrated 40 teams with 2 errors.
            if (errors == 0) {
                source.m_288197_(() -> Component.m_237113_("✓ Successfully migrated " + migrated + " " + dataType)
                    .m_130940_(ChatFormatting.GREEN), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("⚠ Migrated " + migrated + " " + dataType +
                    " with " + errors + " errors")
                    .m_130940_(ChatFormatting.YELLOW), false);
            }
        }

        @Override
        public void onError(Exception e) {
            // Only the exception's message is reported. Unlike the command handlers, this callback
            // prints no stack trace.
            source.m_81352_(Component.m_237113_("Migration error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
        }
    }
}
