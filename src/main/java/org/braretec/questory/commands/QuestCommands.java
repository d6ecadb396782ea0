/*
 * Registers the quest chat commands with Brigadier and holds one static handler per subcommand,
 * each reading its arguments from the CommandContext and answering the sender in chat. Most
 * handlers delegate to the QuestManager or DailyQuestManager singleton, or to the ConfigManager
 * from Questory. Player-facing handlers work on the command source's own player and its
 * QuestProgress. The two FTB import handlers share one flow: build an FTBQuestImporter over a
 * folder, run it, reload the QuestManager, then push quests, chapters and the group tree to every
 * connected player.
 */
package org.braretec.questory.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.questory.Questory;
import org.braretec.questory.config.ConfigBackupManager;
import org.braretec.questory.config.ConfigManager;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.importer.FTBQuestImporter;
import org.braretec.questory.manager.DailyQuestManager;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.network.ChapterDataSyncPacket;
import org.braretec.questory.network.GroupTreeSyncPacket;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.OpenGuiPacket;
import org.braretec.questory.network.QuestSyncPacket;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.Reward;
import org.braretec.questory.storage.QuestStorage;
import org.braretec.questory.validation.QuestValidator;

/**
 * Quest commands
 */
public class QuestCommands {

    /**
     * Builds the whole tree under the root literal "questify"; each executes node returns the int
     * from its handler as the command result. Where a requires predicate (m_6761_(2)) is placed
     * decides what it gates: on "reset" and "track" it sits on an argument node, so the literal is
     * reachable but running the command is not; on "daily" it sits on the literal and so covers
     * every child below it; under "config" each child carries its own predicate.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("questify")
            .then(Commands.m_82127_("list")
                .executes(QuestCommands::listQuests))
            .then(Commands.m_82127_("info")
                .then(Commands.m_82129_("questId", StringArgumentType.string())
                    .executes(QuestCommands::showQuestInfo)))
            .then(Commands.m_82127_("progress")
                .executes(QuestCommands::showProgress))
            .then(Commands.m_82127_("complete")
                .then(Commands.m_82129_("questId", StringArgumentType.string())
                    .executes(QuestCommands::completeQuest)))
            .then(Commands.m_82127_("reset")
                .then(Commands.m_82129_("questId", StringArgumentType.string())
                    .requires(source -> source.m_6761_(2))
                    .executes(QuestCommands::resetQuest)))
            .then(Commands.m_82127_("reload")
                .requires(source -> source.m_6761_(2))
                .executes(QuestCommands::reloadQuests))
            .then(Commands.m_82127_("track")
                .then(Commands.m_82129_("type", StringArgumentType.string())
                    .then(Commands.m_82129_("id", StringArgumentType.string())
                        .requires(source -> source.m_6761_(2))
                        .executes(QuestCommands::trackProgress))))
            .then(Commands.m_82127_("import")
                .then(Commands.m_82127_("ftb")
                    .requires(source -> source.m_6761_(2))
                    .executes(QuestCommands::importFTBQuestsAuto)
                    .then(Commands.m_82129_("path", StringArgumentType.greedyString())
                        .requires(source -> source.m_6761_(2))
                        .executes(QuestCommands::importFTBQuests)))
                .then(Commands.m_82127_("ftb-clean")
                    .requires(source -> source.m_6761_(2))
                    .executes(QuestCommands::cleanFTBQuests)))
            .then(Commands.m_82127_("validate")
                .requires(source -> source.m_6761_(2))
                .executes(QuestCommands::validateQuests))
            .then(Commands.m_82127_("config")
                .then(Commands.m_82127_("reload")
                    .requires(source -> source.m_6761_(2))
                    .executes(QuestCommands::reloadConfig))
                .then(Commands.m_82127_("status")
                    .requires(source -> source.m_6761_(2))
                    .executes(QuestCommands::configStatus))
                .then(Commands.m_82127_("backup")
                    .requires(source -> source.m_6761_(2))
                    .executes(ctx -> createConfigBackup(ctx, "manual"))
                    .then(Commands.m_82129_("reason", StringArgumentType.string())
                        .executes(ctx -> createConfigBackup(ctx, StringArgumentType.getString(ctx, "reason")))))
                .then(Commands.m_82127_("list-backups")
                    .requires(source -> source.m_6761_(2))
                    .executes(QuestCommands::listConfigBackups))
                .then(Commands.m_82127_("restore")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("filename", StringArgumentType.string())
                        .executes(QuestCommands::restoreConfigBackup))))
            .then(Commands.m_82127_("daily")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status")
                    .executes(ctx -> {
                        // The status summary is sent only to the sender, because the broadcast
                        // flag is false.
                        String s = DailyQuestManager.getInstance().getStatusSummary();
                        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(s)
                            .m_130940_(net.minecraft.ChatFormatting.YELLOW), false);
                        return 1;
                    }))
                .then(Commands.m_82127_("reload")
                    .executes(ctx -> {
                        // The reload result decides the message text, its colour and the return
                        // value: 1 on success and 0 on failure.
                        boolean ok = DailyQuestManager.getInstance().reload();
                        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(ok ? "Daily reloaded" : "Daily reload failed")
                            .m_130940_(ok ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED), true);
                        // Only after a successful reload, onPlayerJoin is run again for each
                        // player in the server's list so that every online player goes through the
                        // join handling once more.
                        if (ok) {
                            var server = ctx.getSource().m_81377_();
                            QuestManager qm = QuestManager.getInstance();
                            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                                qm.onPlayerJoin(sp);
                            }
                        }
                        return ok ? 1 : 0;
                    }))
                .then(Commands.m_82127_("enable")
                    .executes(ctx -> {
                        // Enabling and disabling both send a broadcast confirmation (flag true)
                        // and always return 1.
                        DailyQuestManager.getInstance().setEnabled(true);
                        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Daily enabled").m_130940_(net.minecraft.ChatFormatting.GREEN), true);
                        return 1;
                    }))
                .then(Commands.m_82127_("disable")
                    .executes(ctx -> {
                        DailyQuestManager.getInstance().setEnabled(false);
                        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Daily disabled").m_130940_(net.minecraft.ChatFormatting.YELLOW), true);
                        return 1;
                    }))
                .then(Commands.m_82127_("seturl")
                    .then(Commands.m_82129_("url", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // greedyString takes the rest of the input, so a URL holding
                            // characters a plain string argument would stop at is read whole.
                            String url = StringArgumentType.getString(ctx, "url");
                            DailyQuestManager.getInstance().setRemoteUrl(url);
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Daily URL set").m_130940_(net.minecraft.ChatFormatting.GREEN), true);
                            return 1;
                        })))
            )
            .then(Commands.m_82127_("gui")
                .executes(QuestCommands::openGui))
        );
    }

    /**
     * Unregisters every quest whose id starts with "ftb_", reports the count, then calls reload on
     * the manager; the command result is the number removed, 0 when none match.
     */
    private static int cleanFTBQuests(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        QuestManager manager = QuestManager.getInstance();

        int removed = 0;
        // Ids are gathered first and unregistered in a second loop, so the collection returned by
        // getAllQuests is never changed while it is being walked.
        List<String> toRemove = new java.util.ArrayList<>();

        for (Quest q : manager.getAllQuests()) {
            if (q.getId().startsWith("ftb_")) {
                toRemove.add(q.getId());
            }
        }

        for (String id : toRemove) {
            manager.unregisterQuest(id);
            removed++;
        }

        // A lambda can only capture an effectively final local, and removed changes in the loop,
        // so its final value is copied here for the message supplier.
        int removedCount = removed;
        source.m_288197_(() -> Component.m_237113_("Removed " + removedCount + " imported FTB quests")
            .m_130940_(ChatFormatting.YELLOW), true);

        // The report goes out before reload runs, so the message always shows the count of
        // unregistered quests whatever reload then does.
        manager.reload();
        return removed;
    }

    /**
     * Lists the quests visible to the calling player with a check mark for completed ones; the
     * result is the number of listed quests, so an empty list returns 0.
     */
    private static int listQuests(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        QuestManager manager = QuestManager.getInstance();
        // Visibility and progress are both looked up by the player's UUID, so the list reflects
        // only this player's state.
        List<Quest> visibleQuests = manager.getVisibleQuests(player.m_20148_());
        QuestProgress progress = manager.getProgress(player.m_20148_());

        player.m_213846_(Component.m_237113_("=== Your Quests ===")
            .m_130940_(ChatFormatting.GOLD));

        for (Quest quest : visibleQuests) {
            boolean completed = progress.isQuestCompleted(quest.getId());
            // A completed quest shows "[✓]" in green and an open one "[ ]" in white, for example
            // "[✓] Gather Wood (wood_1)".
            String status = completed ? "✓" : " ";
            ChatFormatting color = completed ? ChatFormatting.GREEN : ChatFormatting.WHITE;

            player.m_213846_(Component.m_237113_("[" + status + "] " + quest.getTitle() + " (" + quest.getId() + ")")
                .m_130940_(color));
        }

        player.m_213846_(Component.m_237113_("Total: " + visibleQuests.size() + " quests")
            .m_130940_(ChatFormatting.GRAY));

        return visibleQuests.size();
    }

    /**
     * Prints one quest's title, description, requirements, rewards and status for the caller; an
     * unknown id sends a red error and returns 0.
     */
    private static int showQuestInfo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        String questId = StringArgumentType.getString(context, "questId");
        QuestManager manager = QuestManager.getInstance();
        Quest quest = manager.getQuest(questId);

        if (quest == null) {
            player.m_213846_(Component.m_237113_("Quest not found: " + questId)
                .m_130940_(ChatFormatting.RED));
            return 0;
        }

        // Progress is fetched only once the quest exists, and is passed to every requirement so
        // each one formats its own progress line for this quest id.
        QuestProgress progress = manager.getProgress(player.m_20148_());

        player.m_213846_(Component.m_237113_("=== " + quest.getTitle() + " ===")
            .m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237113_(quest.getDescription())
            .m_130940_(ChatFormatting.WHITE));
        player.m_213846_(Component.m_237113_(""));

        // Show requirements
        player.m_213846_(Component.m_237113_("Requirements:")
            .m_130940_(ChatFormatting.YELLOW));
        for (Requirement req : quest.getRequirements()) {
            String progressText = req.getProgressDisplay(progress, questId);
            player.m_213846_(Component.m_237113_("  - " + progressText)
                .m_130940_(ChatFormatting.WHITE));
        }

        player.m_213846_(Component.m_237113_(""));

        // Show rewards
        player.m_213846_(Component.m_237113_("Rewards:")
            .m_130940_(ChatFormatting.YELLOW));
        // Rewards are shown from their own display strings, with no dependence on the player's
        // progress.
        for (Reward reward : quest.getRewards()) {
            player.m_213846_(Component.m_237113_("  - " + reward.getDisplayString())
                .m_130940_(ChatFormatting.GREEN));
        }

        // The status checks run in a fixed order and the first match wins: completed, then
        // canComplete, then areRequirementsMet, else in progress. So a quest whose requirements
        // are met but whose canComplete is false gets the yellow dependency line.
        player.m_213846_(Component.m_237113_(""));

        // Show status
        if (progress.isQuestCompleted(questId)) {
            player.m_213846_(Component.m_237113_("Status: Completed ✓")
                .m_130940_(ChatFormatting.GREEN));
        } else if (quest.canComplete(progress)) {
            player.m_213846_(Component.m_237113_("Status: Ready to complete!")
                .m_130940_(ChatFormatting.GREEN));
        } else if (quest.areRequirementsMet(progress)) {
            player.m_213846_(Component.m_237113_("Status: Requirements met, but dependencies not satisfied")
                .m_130940_(ChatFormatting.YELLOW));
        } else {
            player.m_213846_(Component.m_237113_("Status: In progress")
                .m_130940_(ChatFormatting.YELLOW));
        }

        return 1;
    }

    /**
     * Shows the completed count against the total number of registered quests, then lists the
     * caller's completable quests by title.
     */
    private static int showProgress(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        QuestManager manager = QuestManager.getInstance();
        QuestProgress progress = manager.getProgress(player.m_20148_());
        Collection<Quest> allQuests = manager.getAllQuests();

        // The numerator is the size of the player's completed set and the denominator is the size
        // of getAllQuests, for example "Completed: 3/10".
        int completed = progress.getCompletedQuests().size();

        player.m_213846_(Component.m_237113_("=== Quest Progress ===")
            .m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237113_("Completed: " + completed + "/" + allQuests.size())
            .m_130940_(ChatFormatting.WHITE));

        // Show completable quests
        List<Quest> completable = manager.getCompletableQuests(player.m_20148_());
        // The "Ready to complete" block, with its blank spacer, is skipped entirely when nothing
        // is completable; the command returns 1 in both cases.
        if (!completable.isEmpty()) {
            player.m_213846_(Component.m_237113_(""));
            player.m_213846_(Component.m_237113_("Ready to complete (" + completable.size() + "):")
                .m_130940_(ChatFormatting.GREEN));
            for (Quest quest : completable) {
                player.m_213846_(Component.m_237113_("  - " + quest.getTitle())
                    .m_130940_(ChatFormatting.WHITE));
            }
        }

        return 1;
    }

    /**
     * Asks the manager to complete the quest for the caller; the boolean it returns picks the
     * green or red reply and the result 1 or 0.
     */
    private static int completeQuest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        String questId = StringArgumentType.getString(context, "questId");
        QuestManager manager = QuestManager.getInstance();

        if (manager.completeQuest(player, questId)) {
            // The quest is looked up again only on the success path, to get its title for the
            // message.
            Quest quest = manager.getQuest(questId);
            player.m_213846_(Component.m_237113_("Quest completed: " + quest.getTitle())
                .m_130940_(ChatFormatting.GREEN));
            return 1;
        } else {
            player.m_213846_(Component.m_237113_("Cannot complete quest: " + questId)
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Searches a fixed list of folders under the config path for FTB Quests data, imports from the
     * first match, and then reloads and syncs like importFTBQuests. The result is the imported
     * quest count, or 0 when nothing is detected, the import fails or an exception is thrown.
     */
    private static int importFTBQuestsAuto(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        java.nio.file.Path configPath = org.braretec.questory.Questory.getConfigPath();

        // Look for FTB Quests under config/<loader>/ftbquests or config/ftbquests
        java.util.List<java.nio.file.Path> candidates = java.util.List.of(
            configPath.resolve("fabric").resolve("ftbquests"),
            configPath.resolve("neoforge").resolve("ftbquests"),
            configPath.resolve("forge").resolve("ftbquests"),
            configPath.resolve("ftbquests")
        );

        // Candidates are tried in list order and the loop stops at the first that qualifies, so
        // when several exist the loader-specific folders win over plain config/ftbquests.
        java.nio.file.Path detected = null;
        for (java.nio.file.Path p : candidates) {
            if (!java.nio.file.Files.exists(p)) continue;
            // Heuristic: either a 'quests' dir or some .snbt files
            boolean hasQuests = java.nio.file.Files.exists(p.resolve("quests"));
            boolean hasSNBT = false;
            // The try-with-resources closes the Files.walk stream; any exception while walking is
            // swallowed and leaves hasSNBT false, so that candidate can still qualify through
            // hasQuests.
            try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(p, 2)) {
                hasSNBT = s.anyMatch(pp -> pp.toString().endsWith(".snbt"));
            } catch (Exception ignored) {}
            if (hasQuests || hasSNBT) { detected = p; break; }
        }

        if (detected == null) {
            source.m_81352_(Component.m_237113_("Could not auto-detect FTB Quests folder under config/. Provide a path: /quest import ftb <path>"));
            return 0;
        }

        // detected is reassigned in the loop and so is not effectively final; this copy is what
        // the message lambda captures.
        java.nio.file.Path detectedPath = detected;
        source.m_288197_(() -> Component.m_237113_("Auto-detected FTB Quests at: " + detectedPath)
            .m_130940_(ChatFormatting.YELLOW), true);

        try {
            // The importer reads from the detected folder and writes through a QuestStorage rooted
            // at Questory.getDataPath().
            FTBQuestImporter importer = new FTBQuestImporter(detected, new QuestStorage(org.braretec.questory.Questory.getDataPath()));

            FTBQuestImporter.ImportResult result = importer.importFromFTBQuests();

            // On success the result's log lines are echoed one by one in gray, only to the sender.
            if (result.success) {
                source.m_288197_(() -> Component.m_237113_("Successfully imported " + result.questCount + " quests!")
                    .m_130940_(ChatFormatting.GREEN), true);
                for (String logLine : result.log) {
                    source.m_288197_(() -> Component.m_237113_("  " + logLine)
                        .m_130940_(ChatFormatting.GRAY), false);
                }
                // Reload and sync to all connected players
                QuestManager qm = QuestManager.getInstance();
                // The manager reloads before anything is sent, so the packets carry the quest set
                // that includes the import.
                qm.reload();
                List<ServerPlayer> playerList = source.m_81377_().m_6846_().m_11314_();
                // The quest list is copied once and the same list is passed in each player's
                // QuestSyncPacket.
                ArrayList<Quest> allQuests = new ArrayList<>(qm.getAllQuests());
                for (ServerPlayer p : playerList) {
                    NetworkManager.sendToClient(p, new QuestSyncPacket(allQuests));
                    // Chapter and group-tree packets are optional per player: chapters only when
                    // the collection is non-empty, and the tree only when getGroupTree returns
                    // non-null.
                    java.util.Collection<org.braretec.questory.quest.ChapterData> chapters = qm.getAllChapters();
                    if (!chapters.isEmpty()) {
                        NetworkManager.sendToClient(p, new ChapterDataSyncPacket(new ArrayList<>(chapters)));
                    }
                    org.braretec.questory.quest.GroupNode groupTree = qm.getGroupTree();
                    if (groupTree != null) {
                        NetworkManager.sendToClient(p, new GroupTreeSyncPacket(groupTree));
                    }
                }
                source.m_288197_(() -> Component.m_237113_("Synced to " + playerList.size() + " connected player(s)")
                    .m_130940_(ChatFormatting.GREEN), false);
                return result.questCount;
            } else {
                source.m_81352_(Component.m_237113_("Import failed! Check console for details."));
                return 0;
            }

        } catch (Exception e) {
            // Any exception from the importer, the reload or the packet sending lands here; the
            // sender gets the message and the stack trace goes to standard error.
            source.m_81352_(Component.m_237113_("Import error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Resets the quest only in the calling player's own progress; the reply does not check whether
     * the id names a registered quest, and the result is always 1.
     */
    private static int resetQuest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        String questId = StringArgumentType.getString(context, "questId");
        QuestManager manager = QuestManager.getInstance();
        QuestProgress progress = manager.getProgress(player.m_20148_());

        progress.resetQuest(questId);
        player.m_213846_(Component.m_237113_("Quest reset: " + questId)
            .m_130940_(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Reloads the quest manager and broadcasts the confirmation; it has no failure path, so it
     * always returns 1.
     */
    private static int reloadQuests(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        QuestManager.getInstance().reload();

        source.m_288197_(() -> Component.m_237113_("Reloaded quest system")
            .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Feeds one unit of progress of the given kind for the caller, to test quest tracking by hand.
     */
    private static int trackProgress(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        String type = StringArgumentType.getString(context, "type");
        String id = StringArgumentType.getString(context, "id");
        QuestManager manager = QuestManager.getInstance();

        // The type is lower-cased before matching, so "KILL" and "kill" both work; the id is
        // passed exactly as typed.
        switch (type.toLowerCase()) {
            // Item, craft and kill add an amount of 1 per run, while advancement and command take
            // only the id.
            case "item" -> manager.trackItemProgress(player.m_20148_(), id, 1);
            case "craft" -> manager.trackCraftingProgress(player.m_20148_(), id, 1);
            case "kill" -> manager.trackEntityKillProgress(player.m_20148_(), id, 1);
            case "advancement" -> manager.trackAdvancementProgress(player.m_20148_(), id);
            case "command" -> manager.trackCommandProgress(player.m_20148_(), id);
            // An unknown type returns 0 before the success message, so that message is sent only
            // for the five known types.
            default -> {
                player.m_213846_(Component.m_237113_("Unknown tracking type: " + type)
                    .m_130940_(ChatFormatting.RED));
                return 0;
            }
        }

        player.m_213846_(Component.m_237113_("Tracked progress: " + type + " - " + id)
            .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Same flow as importFTBQuestsAuto, except that the folder comes from the greedy "path"
     * argument and is not checked before the importer runs.
     */
    private static int importFTBQuests(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String pathString = StringArgumentType.getString(context, "path");

        source.m_288197_(() -> Component.m_237113_("Starting FTB Quests import from: " + pathString)
            .m_130940_(ChatFormatting.YELLOW), true);

        try {
            // Paths.get throws InvalidPathException for a string the file system cannot parse,
            // which the catch below turns into an "Import error" reply.
            java.nio.file.Path ftbPath = java.nio.file.Paths.get(pathString);
            FTBQuestImporter importer = new FTBQuestImporter(ftbPath, new QuestStorage(org.braretec.questory.Questory.getDataPath()));

            FTBQuestImporter.ImportResult result = importer.importFromFTBQuests();

            if (result.success) {
                source.m_288197_(() -> Component.m_237113_("Successfully imported " + result.questCount + " quests!")
                    .m_130940_(ChatFormatting.GREEN), true);
                for (String logLine : result.log) {
                    source.m_288197_(() -> Component.m_237113_("  " + logLine)
                        .m_130940_(ChatFormatting.GRAY), false);
                }
                // Reload and sync to all connected players
                QuestManager qm = QuestManager.getInstance();
                // Reload happens before the sync so that connected clients receive the newly
                // imported quests.
                qm.reload();
                List<ServerPlayer> playerList = source.m_81377_().m_6846_().m_11314_();
                ArrayList<Quest> allQuests = new ArrayList<>(qm.getAllQuests());
                for (ServerPlayer p : playerList) {
                    NetworkManager.sendToClient(p, new QuestSyncPacket(allQuests));
                    java.util.Collection<org.braretec.questory.quest.ChapterData> chapters = qm.getAllChapters();
                    if (!chapters.isEmpty()) {
                        NetworkManager.sendToClient(p, new ChapterDataSyncPacket(new ArrayList<>(chapters)));
                    }
                    org.braretec.questory.quest.GroupNode groupTree = qm.getGroupTree();
                    if (groupTree != null) {
                        NetworkManager.sendToClient(p, new GroupTreeSyncPacket(groupTree));
                    }
                }
                source.m_288197_(() -> Component.m_237113_("Synced to " + playerList.size() + " connected player(s)")
                    .m_130940_(ChatFormatting.GREEN), false);
                return result.questCount;
            } else {
                // A false success flag reports failure without the importer's log lines; the
                // result is 0.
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
     * Validate all quests and report issues
     */
    private static int validateQuests(CommandContext<CommandSourceStack> context) {
        // The start message is broadcast before validation runs, so others see it even if
        // validation later throws.
        CommandSourceStack source = context.getSource();
        source.m_288197_(() -> Component.m_237113_("Validating all quests...")
            .m_130940_(ChatFormatting.YELLOW), true);

        QuestManager manager = QuestManager.getInstance();
        // The quests are keyed by id for validateAll; Collectors.toMap throws
        // IllegalStateException if two quests share an id.
        Map<String, QuestValidator.ValidationResult> results =
            QuestValidator.validateAll(manager.getAllQuests().stream()
                .collect(java.util.stream.Collectors.toMap(Quest::getId, q -> q)));

        // Counts are taken from the results map; validity and warnings are counted apart, so one
        // quest can be valid and also counted under warnings.
        int totalQuests = results.size();
        int validQuests = (int) results.values().stream().filter(r -> r.isValid()).count();
        int questsWithWarnings = (int) results.values().stream().filter(r -> r.hasWarnings()).count();
        // Invalid is total minus valid. For example, 10 results with 8 valid and 3 with warnings
        // give "Invalid: 2" and "With Warnings: 3".
        int invalidQuests = totalQuests - validQuests;

        source.m_288197_(() -> Component.m_237113_("═══════════════════════════════")
            .m_130940_(ChatFormatting.GOLD), false);
        source.m_288197_(() -> Component.m_237113_("Quest Validation Results")
            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        source.m_288197_(() -> Component.m_237113_("═══════════════════════════════")
            .m_130940_(ChatFormatting.GOLD), false);
        source.m_288197_(() -> Component.m_237113_("Total Quests: " + totalQuests), false);
        source.m_288197_(() -> Component.m_237113_("Valid: " + validQuests)
            .m_130940_(ChatFormatting.GREEN), false);
        source.m_288197_(() -> Component.m_237113_("Invalid: " + invalidQuests)
            .m_130940_(invalidQuests > 0 ? ChatFormatting.RED : ChatFormatting.GREEN), false);
        source.m_288197_(() -> Component.m_237113_("With Warnings: " + questsWithWarnings)
            .m_130940_(questsWithWarnings > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN), false);

        // Show details for invalid or warning quests
        for (Map.Entry<String, QuestValidator.ValidationResult> entry : results.entrySet()) {
            QuestValidator.ValidationResult result = entry.getValue();

            // Only entries that are invalid or have warnings print their summary, each after a
            // newline, to the sender only.
            if (!result.isValid() || result.hasWarnings()) {
                source.m_288197_(() -> Component.m_237113_("\n" + result.getSummary())
                    .m_130940_(ChatFormatting.WHITE), false);
            }
        }

        // The command result is the number of valid quests, so it is 0 when there are no quests at
        // all.
        return validQuests;
    }

    // ===== Config Management Commands =====

    /**
     * Reload configuration
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        try {
            // When no ConfigManager exists, the static QuestoryConfig.reload on the config path is
            // used instead; both paths report success the same way.
            ConfigManager manager = Questory.getConfigManager();
            if (manager != null) {
                manager.reloadConfig();
            } else {
                QuestoryConfig.reload(Questory.getConfigPath());
            }

            source.m_288197_(() -> Component.m_237113_("Config reloaded successfully")
                .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to reload config: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Show config status
     */
    private static int configStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        try {
            // Unlike reloadConfig, status has no fallback and returns 0 when the ConfigManager is
            // missing.
            ConfigManager manager = Questory.getConfigManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("ConfigManager not initialized"));
                return 0;
            }

            // Every status line below reads from this one snapshot, so all fields come from a
            // single getStatus call.
            ConfigManager.ConfigStatus status = manager.getStatus();

                source.m_288197_(() -> Component.m_237113_("═══════════════════════════════")
                    .m_130940_(ChatFormatting.GOLD), false);
                source.m_288197_(() -> Component.m_237113_("Config Status")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
                source.m_288197_(() -> Component.m_237113_("═══════════════════════════════")
                    .m_130940_(ChatFormatting.GOLD), false);
                source.m_288197_(() -> Component.m_237113_("Current Version: " + status.getCurrentVersion()), false);
                source.m_288197_(() -> Component.m_237113_("Target Version: " + status.getTargetVersion()), false);
                // The mark and colour both follow isUpToDate: a green ✓ when true, a yellow ✗ when
                // false.
                source.m_288197_(() -> Component.m_237113_("Up to Date: " + (status.isUpToDate() ? "✓" : "✗"))
                    .m_130940_(status.isUpToDate() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
                source.m_288197_(() -> Component.m_237113_("Available Backups: " + status.getBackupCount()), false);

            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to get config status: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Create config backup
     */
    private static int createConfigBackup(CommandContext<CommandSourceStack> context, String reason) {
        // The reason comes from register: "manual" when none is given, else the reason argument.
        CommandSourceStack source = context.getSource();
        try {
            ConfigManager manager = Questory.getConfigManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("ConfigManager not initialized"));
                return 0;
            }

            // A null path from createBackup is treated as failure; only a non-null path gives its
            // file name in the broadcast reply.
            java.nio.file.Path backup = manager.createBackup(reason);
            if (backup != null) {
                source.m_288197_(() -> Component.m_237113_("Backup created: " + backup.getFileName())
                    .m_130940_(ChatFormatting.GREEN), true);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("Failed to create backup"));
                return 0;
            }
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Backup error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * List available backups
     */
    private static int listConfigBackups(CommandContext<CommandSourceStack> context) {
        // Lists each backup through its toString; the command result is the backup count, 0 when
        // there are none.
        CommandSourceStack source = context.getSource();
        try {
            ConfigManager manager = Questory.getConfigManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("ConfigManager not initialized"));
                return 0;
            }

            List<ConfigBackupManager.BackupInfo> backups = manager.listBackups();
            // The empty case returns early, so the header and the restore hint are printed only
            // when at least one backup exists.
            if (backups.isEmpty()) {
                source.m_288197_(() -> Component.m_237113_("No backups available")
                    .m_130940_(ChatFormatting.YELLOW), false);
                return 0;
            }

                source.m_288197_(() -> Component.m_237113_("═══════════════════════════════")
                    .m_130940_(ChatFormatting.GOLD), false);
                source.m_288197_(() -> Component.m_237113_("Config Backups (" + backups.size() + ")")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
                source.m_288197_(() -> Component.m_237113_("═══════════════════════════════")
                    .m_130940_(ChatFormatting.GOLD), false);

                for (ConfigBackupManager.BackupInfo backup : backups) {
                    String backupStr = backup.toString();
                    source.m_288197_(() -> Component.m_237113_(backupStr)
                        .m_130940_(ChatFormatting.WHITE), false);
                }

                source.m_288197_(() -> Component.m_237113_("\nUse /quest config restore <filename> to restore")
                    .m_130940_(ChatFormatting.GRAY), false);

            return backups.size();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to list backups: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Restore from backup
     */
    private static int restoreConfigBackup(CommandContext<CommandSourceStack> context) {
        // The filename is a plain string argument, so a name with spaces or dots has to be quoted
        // when typed.
        CommandSourceStack source = context.getSource();
        String filename = StringArgumentType.getString(context, "filename");

        try {
            ConfigManager manager = Questory.getConfigManager();
            if (manager == null) {
                source.m_81352_(Component.m_237113_("ConfigManager not initialized"));
                return 0;
            }

            // The file is looked up under the "questory-backups" folder inside the config path,
            // for example config/questory-backups/<filename>.
            java.nio.file.Path backupPath = Questory.getConfigPath()
                .resolve("questory-backups")
                .resolve(filename);

            // Only the boolean from restoreBackup decides between the two green lines with result
            // 1 and the "Failed to restore backup" reply with result 0.
            boolean success = manager.restoreBackup(backupPath);

            if (success) {
                source.m_288197_(() -> Component.m_237113_("Config restored from: " + filename)
                    .m_130940_(ChatFormatting.GREEN), true);
                source.m_288197_(() -> Component.m_237113_("Config has been reloaded automatically")
                    .m_130940_(ChatFormatting.YELLOW), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("Failed to restore backup"));
                return 0;
            }
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Restore error: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Open quest GUI
     */
    private static int openGui(CommandContext<CommandSourceStack> context) {
        // Getting the player sits inside the try, so any exception raised while getting the player
        // or sending the packet becomes a red "Failed to open GUI" reply and a result of 0.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            
            // Send packet to client to open GUI
            OpenGuiPacket packet = new OpenGuiPacket();
            // The server sends an OpenGuiPacket with no fields to the caller's client.
            NetworkManager.sendToClient(player, packet);
            
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237113_("Failed to open GUI: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
}
