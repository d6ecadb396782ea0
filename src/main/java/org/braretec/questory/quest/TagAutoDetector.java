/*
 * Builds an ordered tag set in two passes and then adds at most one difficulty tag. First,
 * requirement classes add theme tags, and the target counts of kill, crafting and item
 * requirements are summed. Then the lower-cased title and description are matched against each
 * keyword row, and a hit adds that row's first entry as a tag. A "tutorial" tag, which comes only
 * from keywords, suppresses the difficulty tag.
 */
package org.braretec.questory.quest;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Suggests tags for a quest from its requirement types and from words in its title and
 * description: a theme (combat, exploration, crafting, mining, building, trading, magic,
 * technology) and a difficulty (tutorial, easy, medium, hard).
 */
public final class TagAutoDetector {
    /**
     * Row layout: index 0 is the tag and the rest are whole-word phrases; a multi-word phrase such
     * as "build a" must match with exactly that spacing.
     */
    private static final String[][] KEYWORDS = {
            {"combat", "kill", "slay", "fight", "defeat", "boss", "hunt", "sword", "zombie", "skeleton"},
            {"exploration", "explore", "find", "discover", "travel", "visit", "biome", "dimension", "nether", "end"},
            {"crafting", "craft", "make", "build a", "recipe", "workbench", "smelt"},
            {"mining", "mine", "ore", "dig", "pickaxe", "diamond", "iron", "coal", "quarry"},
            {"building", "build", "construct", "house", "base", "place"},
            {"trading", "trade", "villager", "buy", "sell", "coin", "money", "emerald"},
            {"magic", "magic", "spell", "enchant", "potion", "mana", "ritual"},
            {"technology", "machine", "energy", "power", "generator", "cable", "pipe", "tech"},
            {"tutorial", "tutorial", "welcome", "getting started", "introduction", "guide", "basics"}};

    private TagAutoDetector() {}

    public static Set<String> suggestTags(Quest quest) {
        Set<String> tags = new LinkedHashSet<>();
        // A null quest gets an empty set, with no difficulty tag.
        if (quest == null) return tags;
        long total = 0;
        for (Requirement req : quest.getRequirements()) {
            // Checks run in this order and each requirement adds at most one theme;
            // ItemRequirement only adds to the total.
            if (req instanceof EntityKillRequirement k) { tags.add("combat"); total += k.getCount(); }
            else if (req instanceof CraftingRequirement c) { tags.add("crafting"); total += c.getCount(); }
            else if (req instanceof BiomeRequirement || req instanceof DimensionRequirement
                    || req instanceof LocationRequirement || req instanceof StructureRequirement
                    || req instanceof RegionRequirement) tags.add("exploration");
            else if (req instanceof EnergyRequirement || req instanceof FluidRequirement) tags.add("technology");
            else if (req instanceof CurrencyRequirement) tags.add("trading");
            else if (req instanceof ItemRequirement i) total += i.getCount();
        }
        String text = ((quest.getTitle() == null ? "" : quest.getTitle()) + " "
                + (quest.getDescription() == null ? "" : quest.getDescription())).toLowerCase(Locale.ROOT);
        for (String[] row : KEYWORDS) {
            for (int i = 1; i < row.length; i++) {
                // Each keyword is quoted, so regex characters are literal, and wrapped in word
                // boundaries, so "end" matches "the end" but not "blender". (?s) lets the match
                // span newlines in the description.
                if (text.matches("(?s).*\\b" + java.util.regex.Pattern.quote(row[i]) + "\\b.*")) {
                    tags.add(row[0]);
                    // One hit per row is enough; the tag is added once and the rest of that row is
                    // skipped.
                    break;
                }
            }
        }
        if (!tags.contains("tutorial")) {
            // Difficulty from the amount of work: requirement and dependency counts plus the
            // summed target counts of item, kill and crafting requirements.
            int reqs = quest.getRequirements().size();
            int deps = quest.getDependencies().size();
            // Example: with one item requirement and no dependencies, a count of 20 gives total
            // 20, so medium; a count of 64 gives hard, and a count of 5 gives easy.
            if (reqs >= 4 || deps >= 3 || total >= 64) tags.add("hard");
            else if (reqs >= 2 || deps >= 1 || total >= 16) tags.add("medium");
            else tags.add("easy");
        }
        return tags;
    }
}
