/*
 * Draws a panel of pinned quests on the game HUD each frame, and offers small helpers that pin and
 * unpin quests through ClientConfig. render reads the global and HUD settings, picks a corner and
 * sets up the scale transform. It then walks the pinned ids, keeping at most five quests that
 * exist and are not completed, and queues the others to be unpinned. For each kept quest,
 * getQuestHeight gives the block height used both to stack the blocks and to size each background,
 * while renderTrackedQuest draws the background, icon, title and requirement lines. The static
 * questAddTimes map persists across frames and drives a fade-in for each quest id.
 */
package org.braretec.questory.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.braretec.questory.client.ClientConfig;
import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;

/**
 * HUD Overlay for displaying tracked quests on screen
 * Completely configurable - shows nothing if display options are disabled
 */
public class QuestHudOverlay {

    /**
     * Only quests that are found and not completed count toward this cap; skipped ids do not use a
     * slot.
     */
    private static final int MAX_TRACKED_QUESTS = 5;
    private static final int PANEL_WIDTH = 240;
    private static final int COMPACT_PANEL_WIDTH = 200;
    private static final int ICON_SIZE = 16;
    private static final int COMPACT_ICON_SIZE = 12;

    // Time each quest was first rendered, used for the fade-in
    private static final Map<String, Long> questAddTimes = new HashMap<>();
    /**
     * Fade length in milliseconds; a quest 150 ms past its recorded time draws at half of its
     * configured alpha.
     */
    private static final long FADE_IN_DURATION = 300; // ms

    /**
     * Render the quest HUD
     */
    public static void render(GuiGraphics graphics, float partialTick) {
        // Called once per frame; every early return below happens before the pose is touched, so
        // nothing needs undoing.
        QuestoryConfig config = QuestoryConfig.getInstance();

        // HUD is completely hidden if both display options are disabled
        if (!config.showProgressPercentage && !config.useColoredMessages) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // When the flag f_92063_ of mc.f_91066_ is set, the panel is skipped entirely.
        if (mc.f_91066_.f_92063_) {
            return;
        }

        ClientQuestManager manager = ClientQuestManager.getInstance();
        QuestProgress progress = manager.getProgress();

        // Without progress data, requirement states cannot be evaluated, so nothing is drawn.
        if (progress == null) {
            return;
        }

        Set<String> pinnedQuests = ClientConfig.getTrackedQuests();
        if (pinnedQuests.isEmpty()) {
            return;
        }

        // Get HUD configuration
        String position = ClientConfig.getHudPosition();
        float scale = ClientConfig.getHudScale();
        boolean compact = ClientConfig.isHudCompactMode();
        int offsetX = ClientConfig.getHudOffsetX();
        int offsetY = ClientConfig.getHudOffsetY();

        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        int panelWidth = compact ? COMPACT_PANEL_WIDTH : PANEL_WIDTH;

        // Calculate panel position based on configured corner
        int startX, startY;
        // Offsets always push inward from the chosen corner. For TOP_RIGHT on a 480-wide screen
        // with the 240 panel and offsetX 5, startX is 480 - 240 - 5 = 235. Bottom positions set
        // startY to the bottom edge minus offsetY, and the stack is moved up later once its height
        // is known. Any unrecognised string falls back to TOP_LEFT.
        switch (position) {
            case "TOP_RIGHT":
                startX = screenWidth - panelWidth - offsetX;
                startY = offsetY;
                break;
            case "BOTTOM_LEFT":
                startX = offsetX;
                startY = screenHeight - offsetY;
                break;
            case "BOTTOM_RIGHT":
                startX = screenWidth - panelWidth - offsetX;
                startY = screenHeight - offsetY;
                break;
            case "TOP_LEFT":
            default:
                startX = offsetX;
                startY = offsetY;
                break;
        }

        // Apply scale transformation
        PoseStack pose = graphics.m_280168_();
        // This m_85836_ call is paired with m_85849_ after the quest loop, so the transform set up
        // below stays confined to this panel.
        pose.m_85836_();

        // The point passed to m_252880_ before m_85841_, and negated after it, is the panel's
        // top-right corner for right-hand positions and its top-left corner otherwise. Scaling
        // therefore keeps that corner where the offsets placed it.
        if (position.contains("RIGHT")) {
            pose.m_252880_(startX + panelWidth, startY, 0);
            pose.m_85841_(scale, scale, 1.0f);
            pose.m_252880_(-(startX + panelWidth), -startY, 0);
        } else {
            pose.m_252880_(startX, startY, 0);
            pose.m_85841_(scale, scale, 1.0f);
            pose.m_252880_(-startX, -startY, 0);
        }

        // Collect quests to render (limit to MAX_TRACKED_QUESTS)
        List<String> toRemove = new ArrayList<>();
        int rendered = 0;
        int currentY = startY;
        boolean isBottomAnchored = position.contains("BOTTOM");

        // If bottom anchored, we need to calculate total height first
        List<Quest> questsToRender = new ArrayList<>();
        // Iteration stops as soon as five quests are kept, so pinned ids after that point are
        // neither drawn nor checked for removal this frame.
        for (String questId : pinnedQuests) {
            if (rendered >= MAX_TRACKED_QUESTS) {
                break;
            }

            Quest quest = manager.getQuest(questId);

            // A missing or completed quest is queued for unpinning rather than unpinned here, so
            // pinnedQuests is not changed while it is being iterated.
            if (quest == null || progress.isQuestCompleted(questId)) {
                toRemove.add(questId);
                continue;
            }

            questsToRender.add(quest);
            rendered++;
        }

        // Adjust starting Y for bottom-anchored displays
        if (isBottomAnchored) {
            // Calculate total height going upward
            Collections.reverse(questsToRender);
            // The reverse also changes draw order, so bottom-anchored panels list the last kept
            // quest at the top. Each quest takes its height plus a 4-pixel gap; two quests of 56
            // and 40 move currentY up by 104, so the stack ends at startY.
            int totalHeight = 0;
            for (Quest q : questsToRender) {
                totalHeight += getQuestHeight(q, progress, compact) + 4;
            }
            currentY -= totalHeight;
        }

        // Render quests
        for (Quest quest : questsToRender) {
            // The same getQuestHeight value advances currentY and sizes the background inside
            // renderTrackedQuest, which keeps the blocks from overlapping.
            renderTrackedQuest(graphics, quest, progress, startX, currentY, panelWidth, compact);
            currentY += getQuestHeight(quest, progress, compact) + 4;
        }

        pose.m_85849_();

        // Remove completed/invalid quests
        for (String questId : toRemove) {
            ClientConfig.setQuestTracked(questId, false);
            questAddTimes.remove(questId);
        }
    }

    /**
     * Draws one quest block at (x, y) with the given width. The layout steps here must stay in
     * step with getQuestHeight, because the background is sized from that value before any text is
     * drawn.
     */
    private static void renderTrackedQuest(GuiGraphics graphics, Quest quest,
                                          QuestProgress progress, int x, int y, int width, boolean compact) {
        Minecraft mc = Minecraft.m_91087_();
        int height = getQuestHeight(quest, progress, compact);

        // Calculate opacity with fade-in animation
        int opacity = ClientConfig.getHudOpacity();
        // Opacity 0 to 100 maps to 0 to 255 by truncation: 50 gives 127 and 100 gives 255.
        int alpha = (int)(opacity * 2.55f); // Convert 0-100 to 0-255

        // Fade-in animation for newly added quests
        float fadeAlpha = 1.0f;
        // On frames after the recorded time, fadeAlpha rises linearly from 0 to 1 over
        // FADE_IN_DURATION and then stays at 1.
        if (questAddTimes.containsKey(quest.getId())) {
            long elapsed = System.currentTimeMillis() - questAddTimes.get(quest.getId());
            if (elapsed < FADE_IN_DURATION) {
                fadeAlpha = (float)elapsed / FADE_IN_DURATION;
            }
        } else {
            // Record when quest was first rendered
            questAddTimes.put(quest.getId(), System.currentTimeMillis());
        }

        // For example, opacity 50 with 150 ms elapsed gives 127 * 0.5 = 63 as the alpha byte for
        // every colour below.
        int finalAlpha = (int)(alpha * fadeAlpha);

        // Background with configurable opacity
        int bgColor = (finalAlpha << 24) | 0x1a1a1a;
        int borderColor = (finalAlpha << 24) | 0x3a3a3a;
        // The alpha byte sits in the top eight bits, ORed with a fixed RGB. The border rectangle
        // is one pixel larger on every side and the background is drawn over it afterwards, so
        // only a one-pixel frame stays visible.
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, borderColor);
        graphics.m_280509_(x, y, x + width, y + height, bgColor);

        int iconSize = compact ? COMPACT_ICON_SIZE : ICON_SIZE;
        int padding = compact ? 4 : 6;
        int currentY = y + padding;

        // Render icon only if enabled
        if (ClientConfig.isHudShowIcons() && quest.getIcon() != null) {
            // Any exception from QuestIconRenderer is swallowed, so one bad icon does not stop the
            // rest of the panel from drawing.
            try {
                QuestIconRenderer.render(graphics, quest.getIcon(), x + padding, currentY, iconSize);
            } catch (Exception e) {
                // Icon failed to render, continue without it
            }
        }

        // Render title with Minecraft formatting support and optional truncation
        int titleX = ClientConfig.isHudShowIcons() ? x + padding + iconSize + 4 : x + padding;
        // titleX depends only on the icon setting, so the icon slot is still reserved, though left
        // empty, when a quest has no icon.
        String rawTitle = quest.getTitle();
        Component formattedTitle = TextFormatter.parseToComponent(rawTitle);

        // Only truncate in compact mode
        if (compact && mc.f_91062_.m_92852_(formattedTitle) > width - (titleX - x) - padding) {
            String plainTitle = TextFormatter.stripTags(TextFormatter.convertMinecraftCodesToTags(rawTitle));
            String truncated = mc.f_91062_.m_92834_(plainTitle, width - (titleX - x) - padding - 10) + "...";
            formattedTitle = Component.m_237113_(truncated);
        }

        graphics.m_280614_(mc.f_91062_, formattedTitle, titleX, currentY + (compact ? 2 : 4),
                0xFFFFFF | (finalAlpha << 24), true);

        // The title row takes the icon's height plus a gap, whether or not an icon was drawn.
        currentY += iconSize + (compact ? 4 : 6);

        // Render requirements with Minecraft formatting
        boolean showProgressBars = ClientConfig.isHudShowProgressBars();

        // Each requirement's met state and display text are queried on every frame, and the same
        // calls run again in getQuestHeight.
        for (Requirement req : quest.getRequirements()) {
            boolean isMet = req.isMet(progress, quest.getId());
            String displayText = req.getProgressDisplay(progress, quest.getId());

            // Compact rows are always exactly 10 pixels tall, which is what getQuestHeight assumes
            // for compact mode.
            if (compact) {
                // Compact mode: single line with status icon
                String prefix = isMet ? "\u2713" : "\u25cb";
                int color = isMet ? (finalAlpha << 24) | 0x55FF55 : (finalAlpha << 24) | 0xCCCCCC;

                // Parse formatting for compact mode
                int availableWidth = width - padding * 2 - 4 - mc.f_91062_.m_92895_(prefix + " ");
                // The room for text is the panel width minus both paddings, a 4-pixel indent
                // allowance and the prefix width. Text that overflows is replaced by a shortened
                // plain copy ending in "...", which drops its formatting.
                Component formattedText = TextFormatter.parseToComponent(displayText);
                String plainText = formattedText.getString();

                if (mc.f_91062_.m_92895_(plainText) > availableWidth) {
                    plainText = mc.f_91062_.m_92837_(plainText, availableWidth - 10, false) + "...";
                    formattedText = Component.m_237113_(plainText);
                }

                graphics.m_280488_(mc.f_91062_, prefix + " ", x + padding + 2, currentY, color);
                graphics.m_280430_(mc.f_91062_, formattedText, x + padding + 2 + mc.f_91062_.m_92895_(prefix + " "), currentY, color);
                currentY += 10;
            } else {
                // Full mode: wrap long text with formatting
                int baseColor = isMet ? 0x55FF55 : 0xFFFFFF;
                String prefix = isMet ? "\u2713 " : "";
                int availableWidth = width - padding * 2 - 4;

                // Parse formatting and wrap
                Component formattedText = TextFormatter.parseToComponent(displayText);
                String plainForWrapping = prefix + formattedText.getString();

                // Wrapping is limited to two lines, the same limit that getQuestHeight passes.
                List<String> lines = wrapText(mc, plainForWrapping, availableWidth, 2);
                for (String line : lines) {
                    graphics.m_280488_(mc.f_91062_, line, x + padding + 2, currentY, finalAlpha << 24 | baseColor);
                    currentY += 10;
                }

                // Show progress bar if enabled
                if (showProgressBars && !isMet) {
                    // The target is not read from the requirement; it is parsed from the first
                    // number after a slash in the display text, so "Kill: 3/10" gives a target of
                    // 10.
                    int current = progress.getRequirementProgress(quest.getId(), req);
                    // Try to extract target from display text
                    int target = extractTargetFromDisplay(displayText);

                    // The bar is drawn only while current is below a positive target. With the
                    // full panel, barWidth is 240 - 12 - 4 = 224, and 3 of 10 fills (int)(224 *
                    // 0.3) = 67 pixels.
                    if (target > 0 && current < target) {
                        float progressPct = Math.min(1.0f, (float)current / target);
                        int barWidth = width - padding * 2 - 4;
                        int barHeight = 3;
                        int barX = x + padding + 2;
                        int barY = currentY;

                        // Background
                        int barBg = (finalAlpha << 24) | 0x333333;
                        graphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, barBg);

                        // Progress fill
                        int fillWidth = (int)(barWidth * progressPct);
                        int progressColor = isMet ? (finalAlpha << 24) | 0x55FF55 : (finalAlpha << 24) | 0xFFAA00;
                        graphics.m_280509_(barX, barY, barX + fillWidth, barY + barHeight, progressColor);

                        // The bar adds its 3-pixel height plus a 2-pixel gap, matching the 5
                        // pixels that getQuestHeight reserves.
                        currentY += barHeight + 2;
                    }
                }
                // This 2-pixel gap follows every full-mode requirement.
                currentY += 2;
            }
        }
    }

    /**
     * Returns the pixel height of one quest block, using the same spacing rules as
     * renderTrackedQuest. The base is 2 * padding + icon + gap, which is 24 in compact mode and 34
     * in full mode. Compact mode adds 10 per requirement, so three requirements give 24 + 30 + 2 =
     * 56.
     */
    private static int getQuestHeight(Quest quest, QuestProgress progress, boolean compact) {
        int iconSize = compact ? COMPACT_ICON_SIZE : ICON_SIZE;
        int padding = compact ? 4 : 6;
        int height = padding * 2 + iconSize + (compact ? 4 : 6);
        int panelWidth = compact ? COMPACT_PANEL_WIDTH : PANEL_WIDTH;
        Minecraft mc = Minecraft.m_91087_();

        int reqCount = quest.getRequirements().size();

        if (compact) {
            height += reqCount * 10; // One line per requirement in compact mode
        } else {
            // Calculate height needed for wrapped text
            boolean showProgressBars = ClientConfig.isHudShowProgressBars();
            int availableWidth = panelWidth - padding * 2 - 4;

            // Full mode adds 10 per wrapped line, 5 for a bar when the requirement is unmet and a
            // positive target is found, and 2 per requirement.
            for (Requirement req : quest.getRequirements()) {
                String displayText = req.getProgressDisplay(progress, quest.getId());
                String prefix = req.isMet(progress, quest.getId()) ? "\u2713 " : "";
                List<String> lines = wrapText(mc, prefix + displayText, availableWidth, 2);
                height += lines.size() * 10;

                // Add space for progress bar if enabled
                if (showProgressBars && !req.isMet(progress, quest.getId())) {
                    int target = extractTargetFromDisplay(displayText);
                    if (target > 0) {
                        height += 5; // Progress bar height
                    }
                }
                height += 2; // Extra spacing
            }
        }

        // The trailing 2 pixels are bottom slack, included in both the stacking offset and the
        // background height.
        return height + 2;
    }

    private static String truncateText(Minecraft mc, String text, int maxWidth) {
        if (mc.f_91062_.m_92895_(text) <= maxWidth) {
            return text;
        }

        // Try to keep progress counts visible (like "2/5") by prioritizing them
        String progressPattern = "\\d+/\\d+";
        Pattern pattern = Pattern.compile(progressPattern);
        Matcher matcher = pattern.matcher(text);

        String progressPart = "";
        if (matcher.find()) {
            progressPart = " " + matcher.group();
        }

        int ellipsisWidth = mc.f_91062_.m_92895_("...");
        int progressWidth = mc.f_91062_.m_92895_(progressPart);
        int availableForText = maxWidth - ellipsisWidth - progressWidth;

        if (availableForText <= 0) {
            return progressPart.isEmpty() ? "..." : progressPart;
        }

        // Cut the progress count out of the text, then append it after the ellipsis
        String mainText = text;
        if (!progressPart.isEmpty()) {
            mainText = text.replace(progressPart.trim(), "").trim();
        }

        String truncated = mc.f_91062_.m_92837_(mainText, availableForText, false).trim();
        return truncated + "..." + progressPart;
    }

    /**
     * Packs words split on single spaces greedily into lines, measuring each candidate with
     * mc.f_91062_. Text that already fits is returned as one line. A single word too wide for an
     * empty line is cut, ended with "..." and added as its own line.
     */
    private static List<String> wrapText(Minecraft mc, String text, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();

        if (mc.f_91062_.m_92895_(text) <= maxWidth) {
            lines.add(text);
            return lines;
        }

        // Try to break at word boundaries
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (int w = 0; w < words.length; w++) {
            String word = words[w];
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (mc.f_91062_.m_92895_(testLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                // Word doesn't fit, start new line
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    // Single word too long, truncate it
                    String truncated = mc.f_91062_.m_92837_(word, maxWidth - mc.f_91062_.m_92895_("..."), false);
                    lines.add(truncated + "...");
                }

                // Check if we hit max lines
                if (lines.size() >= maxLines - 1 && currentLine.length() > 0) {
                    // Add remaining as truncated line
                    StringBuilder remaining = new StringBuilder(currentLine.toString());
                    // Once a line is closed and maxLines - 1 lines exist, the remaining words join
                    // the current line until the next one would overflow. At that point "..." is
                    // appended and wrapping stops. With maxLines 2, this happens at the first line
                    // break.
                    for (int i = w + 1; i < words.length; i++) {
                        String test = remaining + " " + words[i];
                        if (mc.f_91062_.m_92895_(test) > maxWidth) {
                            remaining.append("...");
                            break;
                        }
                        remaining.append(" ").append(words[i]);
                    }
                    lines.add(remaining.toString());
                    return lines;
                }
            }
        }

        // Reached only when no early stop happened; the last partial line is kept.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    /**
     * Reads the digits right after the first '/' and parses them as the target. It returns 0 for
     * null text, a slash at index 0 or at the end, a slash not followed by a digit, or digits too
     * large for an int. So "0/10" yields 10, while "/5" yields 0.
     */
    private static int extractTargetFromDisplay(String displayText) {
        // Try to find patterns like "2/5" or "Collect X: 0/10"
        if (displayText == null) return 0;

        // Simple pattern: find the number after the first /
        int slashIndex = displayText.indexOf('/');
        if (slashIndex > 0 && slashIndex < displayText.length() - 1) {
            // Extract number after /
            int endIndex = slashIndex + 1;
            while (endIndex < displayText.length() && Character.isDigit(displayText.charAt(endIndex))) {
                endIndex++;
            }
            if (endIndex > slashIndex + 1) {
                try {
                    return Integer.parseInt(displayText.substring(slashIndex + 1, endIndex));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Add a quest to the tracked list
     */
    public static void trackQuest(String questId) {
        // Delegates to ClientConfig, whose tracked set render reads on every frame.
        ClientConfig.setQuestTracked(questId, true);
    }

    /**
     * Remove a quest from the tracked list
     */
    public static void untrackQuest(String questId) {
        ClientConfig.setQuestTracked(questId, false);
    }

    /**
     * Clear all tracked quests
     */
    public static void clearTracked() {
        // Each id returned by ClientConfig.getTrackedQuests is set to untracked in turn;
        // questAddTimes is left unchanged.
        for (String questId : ClientConfig.getTrackedQuests()) {
            ClientConfig.setQuestTracked(questId, false);
        }
    }

    /**
     * Get all tracked quest IDs
     */
    public static List<String> getTrackedQuests() {
        // Returns a new ArrayList, so changes made by the caller do not reach the set held by
        // ClientConfig.
        return new ArrayList<>(ClientConfig.getTrackedQuests());
    }
}
