/*
 * Validates one quest against the map of all quests, collecting messages into a ValidationResult
 * rather than throwing, so every problem of a quest is reported in one pass. validateAll passes
 * the same map to each call, and the cycle search follows dependencies through that map by id,
 * starting from the quest object it is given rather than the stored copy.
 */
package org.braretec.questory.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braretec.questory.quest.Quest;

/**
 * Checks quest definitions. Errors make a quest invalid (missing id or title, a dependency on
 * itself or on an unknown quest, a dependency cycle, an empty requirement or reward slot);
 * warnings do not (no requirements, an unknown dependency mode, more dependencies asked for than
 * listed, a tri-state flag outside "true"/"false"/"default").
 */
public final class QuestValidator {
    /**
     * Modes outside this set only warn; a null mode is reported as "Unknown dependency mode:
     * null".
     */
    private static final Set<String> DEP_MODES = Set.of("all_completed", "one_completed", "all_started", "one_started");
    private static final Set<String> TRI = Set.of("true", "false", "default");

    private QuestValidator() {}

    public static ValidationResult validate(Quest quest, Map<String, Quest> allQuests) {
        String id = quest.getId();
        ValidationResult r = new ValidationResult(id);
        // Checking continues after an empty id; with a null id the self-dependency test never
        // matches and findCycle returns at once.
        if (id == null || id.isBlank()) r.error("Quest id is empty");
        if (quest.getTitle() == null || quest.getTitle().isBlank()) r.error("Title is empty");

        // Each dependency gets at most one error, tested in order: blank id, then self-reference,
        // then absence from the map.
        for (String dep : quest.getDependencies()) {
            if (dep == null || dep.isBlank()) r.error("Empty dependency id");
            else if (dep.equals(id)) r.error("Quest depends on itself");
            else if (!allQuests.containsKey(dep)) r.error("Unknown dependency: " + dep);
        }
        // For A depending on B, B on C and C on A, the message reads "Circular dependency: A -> B
        // -> C -> A".
        List<String> cycle = findCycle(id, allQuests, quest);
        if (cycle != null) r.error("Circular dependency: " + String.join(" -> ", cycle));

        // Null entries in the requirement or reward lists are errors, while a list with no
        // requirements at all only warns below.
        if (quest.getRequirements().contains(null)) r.error("Empty requirement entry");
        if (quest.getRewards().contains(null)) r.error("Empty reward entry");

        if (quest.getRequirements().isEmpty()) r.warning("No requirements");
        String mode = quest.getDependencyRequirement();
        if (mode == null || !DEP_MODES.contains(mode)) r.warning("Unknown dependency mode: " + mode);
        // A minimum of 3 with two dependencies listed warns "Requires 3 dependencies but lists 2";
        // a minimum of 0 never warns.
        if (quest.getMinRequiredDependencies() > quest.getDependencies().size()) {
            r.warning("Requires " + quest.getMinRequiredDependencies() + " dependencies but lists "
                    + quest.getDependencies().size());
        }
        // Each row pairs the key name used in the message with the getter's string value, so a new
        // tri-state flag needs only a new row here.
        String[][] flags = {
                {"can_repeat", quest.getCanRepeat()},
                {"require_sequential_tasks", quest.getRequireSequentialTasks()},
                {"hide_until_deps_visible", quest.getHideUntilDepsVisible()},
                {"hide_until_deps_complete", quest.getHideUntilDepsComplete()},
                {"hide_text_until_complete", quest.getHideTextUntilComplete()},
                {"hide_details_until_startable", quest.getHideDetailsUntilStartable()},
                {"disable_jei", quest.getDisableJEI()}};
        for (String[] f : flags) {
            // A null flag also warns, printed as 'null'; the comparison is case-sensitive, so
            // "True" warns too.
            if (f[1] == null || !TRI.contains(f[1])) r.warning("Flag " + f[0] + " has value '" + f[1] + "'");
        }
        return r;
    }

    /**
     * Results in the map's iteration order, keyed by quest id.
     */
    public static Map<String, ValidationResult> validateAll(Map<String, Quest> quests) {
        Map<String, ValidationResult> results = new LinkedHashMap<>();
        for (Map.Entry<String, Quest> e : quests.entrySet()) {
            results.put(e.getKey(), validate(e.getValue(), quests));
        }
        return results;
    }

    /**
     * A dependency path from the quest back to itself, or null. The quest itself is taken from
     * the argument, so an edited copy is checked rather than the stored one.
     */
    private static List<String> findCycle(String startId, Map<String, Quest> all, Quest start) {
        if (startId == null) return null;
        List<String> path = new ArrayList<>();
        path.add(startId);
        return walk(startId, start, all, path, new HashSet<>());
    }

    /**
     * Depth-first search for a path back to startId. path holds the ids from the start to current
     * and loses its last id after each failed branch. seen keeps every id already explored: a
     * quest that could not reach the start once cannot on a later branch either, and this also
     * stops loops that never pass through the start.
     */
    private static List<String> walk(String startId, Quest current, Map<String, Quest> all, List<String> path, Set<String> seen) {
        for (String dep : current.getDependencies()) {
            if (dep == null) continue;
            if (dep.equals(startId)) {
                // A direct self-dependency is reported on its own.
                if (path.size() == 1) continue;
                List<String> cycle = new ArrayList<>(path);
                cycle.add(dep);
                return cycle;
            }
            Quest next = all.get(dep);
            // Unknown ids are skipped here; validate has already reported them.
            if (next == null || !seen.add(dep)) continue;
            path.add(dep);
            List<String> found = walk(startId, next, all, path, seen);
            if (found != null) return found;
            path.remove(path.size() - 1);
        }
        return null;
    }

    public static class ValidationResult {
        private final String questId;
        private final List<String> errors = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();

        public ValidationResult(String questId) {
            this.questId = questId;
        }

        /**
         * Package-private, so only code in this package adds messages, and callers elsewhere get
         * read-only views.
         */
        void error(String message) { errors.add(message); }
        void warning(String message) { warnings.add(message); }

        public boolean isValid() { return errors.isEmpty(); }
        public boolean hasWarnings() { return !warnings.isEmpty(); }
        public List<String> getErrors() { return Collections.unmodifiableList(errors); }
        public List<String> getWarnings() { return Collections.unmodifiableList(warnings); }

        /**
         * "Quest <id>: N error(s), M warning(s)" followed by one line per message.
         */
        public String getSummary() {
            // Id q1 with one error and no warnings gives "Quest q1: 1 error(s), 0 warning(s)",
            // then one "  ✗ " line holding the message.
            StringBuilder sb = new StringBuilder("Quest " + questId + ": " + errors.size() + " error(s), "
                    + warnings.size() + " warning(s)");
            for (String e : errors) sb.append("\n  ✗ ").append(e);
            for (String w : warnings) sb.append("\n  ⚠ ").append(w);
            return sb.toString();
        }
    }
}
