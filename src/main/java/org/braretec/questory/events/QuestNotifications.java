/*
 * Builds the quest messages a ServerPlayer receives when quests unlock, become ready, are claimed,
 * make progress or fail prerequisites. Most methods first read the QuestoryConfig singleton and
 * return early when shouldNotify rejects their event key. They then gate chat text on
 * shouldShowChatMessage, the title on shouldShowTitle and the sound on shouldPlaySound, each check
 * on its own, so any mix of the three can be on. Quest titles usually pass through
 * TextFormatter.parse before being appended to a coloured prefix Component. notifyProgress and
 * notifyMissingPrerequisites read no config and always emit their two lines.
 */
package org.braretec.questory.events;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.braretec.questory.client.gui.TextFormatter;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.Reward;

public class QuestNotifications {

    /**
     * Notify player that a quest has been unlocked
     */
    public static void notifyQuestUnlocked(ServerPlayer player, Quest quest) {
        QuestoryConfig config = QuestoryConfig.getInstance();

        // The "unlock" key also gates the batch variant, so turning it off silences both single
        // and grouped unlock messages.
        if (!config.shouldNotify("unlock")) {
            return;
        }

        if (config.shouldShowChatMessage()) {
            player.m_213846_(Component.m_237113_("New Quest Available: ")
                .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(TextFormatter.parse(quest.getTitle())));
        }

        if (config.shouldPlaySound()) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }

    /**
     * Notify player that quest requirements are met and rewards can be claimed
     */
    public static void notifyQuestReady(ServerPlayer player, Quest quest) {
        QuestoryConfig config = QuestoryConfig.getInstance();

        // Readiness has its own "ready" key, separate from the "complete" key checked when rewards
        // are actually claimed.
        if (!config.shouldNotify("ready")) {
            return;
        }

        if (config.shouldShowChatMessage()) {
            player.m_213846_(Component.m_237113_("✓ Quest Complete: ")
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)
                    .m_7220_(TextFormatter.parse(quest.getTitle())));

            // Additional instructions on second line
            player.m_213846_(Component.m_237113_("  Run /quest complete " + quest.getId() + " to claim rewards")
                .m_130940_(ChatFormatting.GRAY));
        }

        if (config.shouldPlaySound()) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12496_, SoundSource.PLAYERS, 0.7f, 1.0f);
        }
    }

    /**
     * Notify player that rewards have been claimed
     */
    public static void notifyQuestClaimed(ServerPlayer player, Quest quest) {
        QuestoryConfig config = QuestoryConfig.getInstance();

        // The claim notification is controlled by the "complete" key, not a key named after
        // claiming.
        if (!config.shouldNotify("complete")) {
            return;
        }

        // Show title if enabled
        if (config.shouldShowTitle()) {
            // Title timing goes first, in ticks: 10 fade-in, 40 stay and 10 fade-out, or 60 ticks
            // (three seconds at 20 ticks per second). The subtitle is set before the title packet,
            // so it is already in place when the title packet arrives.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 40, 10));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(TextFormatter.parse(quest.getTitle())));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_("Quest Complete!").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)));
        }

        if (config.shouldShowChatMessage()) {
            player.m_213846_(Component.m_237113_("════════════════════════════")
                .m_130940_(ChatFormatting.DARK_GREEN));

            player.m_213846_(Component.m_237113_("Quest Completed: ")
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)
                    .m_7220_(TextFormatter.parse(quest.getTitle())));

            // Show reward summary
            if (!quest.getRewards().isEmpty()) {
                player.m_213846_(Component.m_237113_("Rewards:")
                    .m_130940_(ChatFormatting.GOLD));

                for (Reward reward : quest.getRewards()) {
                    player.m_213846_(Component.m_237113_("  ✓ " + reward.getDisplayString())
                        .m_130940_(ChatFormatting.GREEN));
                }
            }

            player.m_213846_(Component.m_237113_("════════════════════════════")
                .m_130940_(ChatFormatting.DARK_GREEN));
        }

        if (config.shouldPlaySound()) {
            // Uses the same sound field as the unlock notification but passes 1.0f where unlock
            // passes 0.5f and readiness passes 0.7f.
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    /**
     * Notify player of quest progress
     */
    public static void notifyProgress(ServerPlayer player, Quest quest, String progressText) {
        // No config gate applies here. progressText is shown verbatim on an indented grey second
        // line with no TextFormatter parsing, unlike the title above it.
        player.m_213846_(Component.m_237113_("Quest Progress: ")
            .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(TextFormatter.parse(quest.getTitle())));

        player.m_213846_(Component.m_237113_("  " + progressText)
            .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Notify player that they don't meet prerequisites
     */
    public static void notifyMissingPrerequisites(ServerPlayer player, Quest quest) {
        // Here the title is concatenated as a plain string into the red prefix rather than
        // appended as a parsed Component.
        player.m_213846_(Component.m_237113_("Cannot start quest: " + quest.getTitle())
            .m_130940_(ChatFormatting.RED));

        player.m_213846_(Component.m_237113_("  Complete prerequisite quests first")
            .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Notify player of multiple quests unlocked at once
     */
    public static void notifyQuestsUnlockedBatch(ServerPlayer player, List<Quest> quests) {
        QuestoryConfig config = QuestoryConfig.getInstance();

        if (!config.shouldNotify("unlock")) {
            return;
        }

        // An empty list sends no text and no sound, so a header reading "0" is never produced.
        if (quests.isEmpty()) return;

        if (config.shouldShowChatMessage()) {
            // The header shows only the count, quests.size(), in bold yellow after the gold
            // prefix; the titles follow on separate lines.
            player.m_213846_(Component.m_237113_("New Quests Available: ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(String.valueOf(quests.size()))
                .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD)));

            // Show first few quest names
            int toShow = Math.min(5, quests.size());
            // At most five titles are listed. With 8 quests, toShow = min(5, 8) = 5, so indices
            // 0–4 are shown and the overflow line reads "... and 3 more"; with 3 quests, all are
            // shown and no overflow line appears.
            for (int i = 0; i < toShow; i++) {
                player.m_213846_(Component.m_237113_("  • ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(TextFormatter.parse(quests.get(i).getTitle())));
            }

            if (quests.size() > toShow) {
                player.m_213846_(Component.m_237113_("  ... and " + (quests.size() - toShow) + " more")
                    .m_130940_(ChatFormatting.GRAY));
            }
        }

        if (config.shouldPlaySound()) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }
}
