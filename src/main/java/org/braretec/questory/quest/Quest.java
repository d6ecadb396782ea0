/*
 * Defines one quest: its layout and display fields, its links to other quests, its requirements
 * and rewards, and the rules that use a player's QuestProgress to decide whether it is visible,
 * unlocked and completable. isVisible, canComplete and areRequirementsMet all rely on
 * areDependenciesMet and countMetRequirements, which read only QuestProgress and the quest's own
 * lists. The collections are final and returned live, so callers edit them in place. toJson writes
 * every field, and fromJson reads them back with defaults, giving each reward without a stored id
 * one derived from its position.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.braretec.questory.team.TeamQuestSettings;

/**
 * A quest definition. Tri-state flags are the strings "true", "false" or "default" (default
 * counts as off). Dependency modes: "all_completed" (default), "one_completed", "all_started",
 * "one_started" (started = completed or any requirement progress);
 * a minRequiredDependencies above 0 replaces the mode by "at least that many completed".
 */
public class Quest {
    /**
     * The stored value of a tri-state field that is neither "true" nor "false"; the rule methods
     * test only for "true", so this behaves as off.
     */
    public static final String DEFAULT = "default";

    private String id;
    private String title;
    private String description;
    /**
     * These field initializers also serve as fromJson's fallbacks for group and icon, because it
     * passes the current field value as the default.
     */
    private String group = "default";
    private String chapterId;
    private String icon = "minecraft:book";
    private int x;
    private int y;
    private String shape = DEFAULT;
    private double size = 1.0;
    private double iconScale = 1.0;
    private int minWidth = 0;
    private String lineStyle = "solid";
    private boolean hideDependencyLines;
    private boolean hideDependentLines;
    private boolean hidden;
    /**
     * A positive value marks the quest deleted: isVisible then returns false even when the quest
     * is completed, and toJson writes the key only in that case.
     */
    private long deletedTimestamp;
    private boolean optional;

    /**
     * The LinkedHashSet keeps insertion order for JSON and drops duplicate quest ids, so size()
     * counts distinct dependencies in the all-mode checks.
     */
    private final Set<String> dependencies = new LinkedHashSet<>();
    private String dependencyRequirement = "all_completed";
    private int minRequiredDependencies;
    private int maxCompletableDeps;
    private String progressionMode = DEFAULT;

    private String requireSequentialTasks = DEFAULT;
    private String canRepeat = DEFAULT;
    private boolean invisibleUntilCompleted;
    private int invisibleUntilTasks;
    private String hideTextUntilComplete = DEFAULT;
    private String hideDetailsUntilStartable = DEFAULT;
    private String hideUntilDepsVisible = DEFAULT;
    private String hideUntilDepsComplete = DEFAULT;
    private String disableJEI = DEFAULT;
    private boolean hideLockIcon;
    private String guidePage = "";
    private boolean ignoreRewardBlocking;

    private final Set<String> tags = new LinkedHashSet<>();
    private final List<Requirement> requirements = new ArrayList<>();
    private final List<Reward> rewards = new ArrayList<>();
    /**
     * Null means the quest has no team settings; toJson then omits the key, and fromJson leaves it
     * null unless the stored value is a JSON object.
     */
    private TeamQuestSettings teamSettings;

    public Quest(String id, String title, String description) {
        this.id = id;
        // The constructor turns a null title or description into ""; setTitle and setDescription
        // store whatever they are given.
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
    }

    // === Rules ===

    /**
     * Whether the dependencies allow this quest, judged by the dependency mode.
     */
    public boolean areDependenciesMet(QuestProgress progress) {
        // With no dependencies the quest is unlocked, whatever the mode or
        // minRequiredDependencies.
        if (dependencies.isEmpty()) return true;
        int completed = 0;
        int started = 0;
        for (String dep : dependencies) {
            // Both tallies are taken in one pass, so every rule below can use them without another
            // loop.
            if (progress.isQuestCompleted(dep)) completed++;
            if (progress.isQuestStarted(dep)) started++;
        }
        if (minRequiredDependencies > 0) {
            // The threshold is capped at the dependency count so an oversized value stays
            // reachable; e.g. with 3 dependencies, a minimum of 5 needs all 3 completed, while a
            // minimum of 2 needs any 2.
            return completed >= Math.min(minRequiredDependencies, dependencies.size());
        }
        // A null mode is mapped to "" because a switch on a null String throws; "" and any unknown
        // string fall to the all-completed default.
        return switch (dependencyRequirement == null ? "" : dependencyRequirement) {
            case "one_completed" -> completed >= 1;
            // all_started needs every dependency started; e.g. 2 of 3 started fails here, while
            // one_started would pass.
            case "all_started" -> started == dependencies.size();
            case "one_started" -> started >= 1;
            default -> completed == dependencies.size();
        };
    }

    /**
     * All requirements met. With sequential tasks they are checked in list order and the first
     * unmet one ends the check.
     */
    public boolean areRequirementsMet(QuestProgress progress) {
        // With zero requirements this is 0 == 0, so a quest with no requirements always meets
        // them.
        return countMetRequirements(progress) == requirements.size();
    }

    /**
     * Number of met requirements; with sequential tasks only the leading run of met ones counts.
     */
    public int countMetRequirements(QuestProgress progress) {
        // Only the exact string "true" turns on the sequential rule; "default", "false" and
        // anything else count every met requirement.
        boolean sequential = "true".equals(requireSequentialTasks);
        int met = 0;
        for (Requirement req : requirements) {
            // E.g. met, unmet, met gives 2 normally but 1 when sequential, because the loop stops
            // at the first unmet requirement.
            if (req.isMet(progress, id)) met++;
            else if (sequential) break;
        }
        return met;
    }

    /**
     * Dependencies and requirements both satisfied. Whether the quest is already completed is
     * not checked here.
     */
    public boolean canComplete(QuestProgress progress) {
        // Dependencies are checked first and short-circuit, so requirements are not evaluated
        // while the quest is locked.
        return areDependenciesMet(progress) && areRequirementsMet(progress);
    }

    /**
     * Whether the player sees (and so has unlocked) the quest. A completed quest stays visible
     * unless deleted. Otherwise: invisible-until-completed hides it, invisible-until-tasks hides it
     * until that many requirements are met, the hidden flag hides it unless one of the
     * hide-until-deps flags is "true" (then it shows once the dependencies are met), and in every
     * case the dependencies must be met.
     */
    public boolean isVisible(QuestProgress progress) {
        // Deletion overrides everything, including completion.
        if (deletedTimestamp > 0) return false;
        // With no progress object, only a quest that is neither hidden nor has dependencies shows;
        // the other visibility flags are not consulted.
        if (progress == null) return !hidden && dependencies.isEmpty();
        if (progress.isQuestCompleted(id)) return true;
        if (invisibleUntilCompleted) return false;
        // E.g. invisibleUntilTasks 2 with one met requirement hides the quest; with sequential
        // tasks, only the leading run of met requirements counts.
        if (invisibleUntilTasks > 0 && countMetRequirements(progress) < invisibleUntilTasks) return false;
        // The hide-until-deps flags only lift the hidden flag; when either is "true", the final
        // dependency check decides.
        if (hidden && !"true".equals(hideUntilDepsComplete) && !"true".equals(hideUntilDepsVisible)) return false;
        return areDependenciesMet(progress);
    }

    // === Collections ===

    public void addDependency(String questId) { dependencies.add(questId); }
    /**
     * The order in which requirements are added is the order that sequential checks walk and the
     * order they are written to JSON.
     */
    public void addRequirement(Requirement requirement) { requirements.add(requirement); }
    /**
     * A reward added here keeps whatever id it already has; only fromJson assigns position-based
     * ids.
     */
    public void addReward(Reward reward) { rewards.add(reward); }
    public void addTag(String tag) { tags.add(tag); }

    /**
     * Returns the live set; adding to it changes what areDependenciesMet counts.
     */
    public Set<String> getDependencies() { return dependencies; }
    public List<Requirement> getRequirements() { return requirements; }
    public List<Reward> getRewards() { return rewards; }
    public Set<String> getTags() { return tags; }

    // === Plain properties ===

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    public String getChapterId() { return chapterId; }
    public void setChapterId(String chapterId) { this.chapterId = chapterId; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public String getShape() { return shape; }
    /**
     * Only the shape setter maps null to ""; the other String setters store null as given, and
     * toJson then writes it as JSON null.
     */
    public void setShape(String shape) { this.shape = shape == null ? "" : shape; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public double getIconScale() { return iconScale; }
    public void setIconScale(double iconScale) { this.iconScale = iconScale; }
    public int getMinWidth() { return minWidth; }
    public void setMinWidth(int minWidth) { this.minWidth = minWidth; }
    public String getLineStyle() { return lineStyle; }
    public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }
    public boolean isHideDependencyLines() { return hideDependencyLines; }
    public void setHideDependencyLines(boolean v) { this.hideDependencyLines = v; }
    public boolean isHideDependentLines() { return hideDependentLines; }
    public void setHideDependentLines(boolean v) { this.hideDependentLines = v; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public long getDeletedTimestamp() { return deletedTimestamp; }
    public void setDeletedTimestamp(long deletedTimestamp) { this.deletedTimestamp = deletedTimestamp; }
    public boolean isOptional() { return optional; }
    public void setOptional(boolean optional) { this.optional = optional; }

    public String getDependencyRequirement() { return dependencyRequirement; }
    /**
     * Stored unchecked; areDependenciesMet treats a null or unknown mode as all_completed.
     */
    public void setDependencyRequirement(String mode) { this.dependencyRequirement = mode; }
    public int getMinRequiredDependencies() { return minRequiredDependencies; }
    /**
     * Any value above 0 overrides dependencyRequirement in areDependenciesMet.
     */
    public void setMinRequiredDependencies(int v) { this.minRequiredDependencies = v; }
    public int getMaxCompletableDeps() { return maxCompletableDeps; }
    public void setMaxCompletableDeps(int v) { this.maxCompletableDeps = v; }
    public String getProgressionMode() { return progressionMode; }
    public void setProgressionMode(String mode) { this.progressionMode = mode; }

    public String getRequireSequentialTasks() { return requireSequentialTasks; }
    /**
     * Compared with "true" exactly in countMetRequirements, so "TRUE" set here reads as off; only
     * fromJson lowercases through tri.
     */
    public void setRequireSequentialTasks(String v) { this.requireSequentialTasks = v; }
    public String getCanRepeat() { return canRepeat; }
    public void setCanRepeat(String v) { this.canRepeat = v; }
    public boolean isInvisibleUntilCompleted() { return invisibleUntilCompleted; }
    public void setInvisibleUntilCompleted(boolean v) { this.invisibleUntilCompleted = v; }
    public int getInvisibleUntilTasks() { return invisibleUntilTasks; }
    public void setInvisibleUntilTasks(int v) { this.invisibleUntilTasks = v; }
    public String getHideTextUntilComplete() { return hideTextUntilComplete; }
    public void setHideTextUntilComplete(String v) { this.hideTextUntilComplete = v; }
    public String getHideDetailsUntilStartable() { return hideDetailsUntilStartable; }
    public void setHideDetailsUntilStartable(String v) { this.hideDetailsUntilStartable = v; }
    public String getHideUntilDepsVisible() { return hideUntilDepsVisible; }
    public void setHideUntilDepsVisible(String v) { this.hideUntilDepsVisible = v; }
    public String getHideUntilDepsComplete() { return hideUntilDepsComplete; }
    public void setHideUntilDepsComplete(String v) { this.hideUntilDepsComplete = v; }
    public String getDisableJEI() { return disableJEI; }
    public void setDisableJEI(String v) { this.disableJEI = v; }
    public boolean isHideLockIcon() { return hideLockIcon; }
    public void setHideLockIcon(boolean v) { this.hideLockIcon = v; }
    public String getGuidePage() { return guidePage; }
    public void setGuidePage(String guidePage) { this.guidePage = guidePage; }
    public boolean isIgnoreRewardBlocking() { return ignoreRewardBlocking; }
    public void setIgnoreRewardBlocking(boolean v) { this.ignoreRewardBlocking = v; }

    public TeamQuestSettings getTeamSettings() { return teamSettings; }
    public void setTeamSettings(TeamQuestSettings teamSettings) { this.teamSettings = teamSettings; }

    // === JSON ===

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", title);
        json.addProperty("description", description);
        json.addProperty("group", group);
        // chapterId is omitted when null, and fromJson's str then returns null for the missing
        // key.
        if (chapterId != null) json.addProperty("chapter_id", chapterId);
        json.addProperty("icon", icon);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("shape", shape);
        json.addProperty("size", size);
        json.addProperty("icon_scale", iconScale);
        json.addProperty("min_width", minWidth);
        json.addProperty("line_style", lineStyle);
        json.addProperty("hide_dependency_lines", hideDependencyLines);
        json.addProperty("hide_dependent_lines", hideDependentLines);
        json.addProperty("hidden", hidden);
        // Written only for a deleted quest, so a live quest's JSON has no deleted_timestamp and
        // reloads as 0.
        if (deletedTimestamp > 0) json.addProperty("deleted_timestamp", deletedTimestamp);
        json.addProperty("optional", optional);

        json.add("dependencies", toArray(dependencies));
        json.addProperty("dependency_requirement", dependencyRequirement);
        json.addProperty("min_required_dependencies", minRequiredDependencies);
        json.addProperty("max_completable_deps", maxCompletableDeps);
        json.addProperty("progression_mode", progressionMode);

        json.addProperty("require_sequential_tasks", requireSequentialTasks);
        json.addProperty("can_repeat", canRepeat);
        json.addProperty("invisible_until_completed", invisibleUntilCompleted);
        json.addProperty("invisible_until_tasks", invisibleUntilTasks);
        json.addProperty("hide_text_until_complete", hideTextUntilComplete);
        json.addProperty("hide_details_until_startable", hideDetailsUntilStartable);
        json.addProperty("hide_until_deps_visible", hideUntilDepsVisible);
        json.addProperty("hide_until_deps_complete", hideUntilDepsComplete);
        json.addProperty("disable_jei", disableJEI);
        json.addProperty("hide_lock_icon", hideLockIcon);
        json.addProperty("guide_page", guidePage);
        json.addProperty("ignore_reward_blocking", ignoreRewardBlocking);

        json.add("tags", toArray(tags));
        JsonArray reqs = new JsonArray();
        for (Requirement req : requirements) reqs.add(req.toJson());
        json.add("requirements", reqs);
        JsonArray rws = new JsonArray();
        for (Reward reward : rewards) {
            // The reward id is written so claimed-reward records still match after a reload or a
            // sync to the client.
            JsonObject rj = reward.toJson();
            rj.addProperty("id", reward.getId());
            rws.add(rj);
        }
        json.add("rewards", rws);
        if (teamSettings != null) json.add("team_settings", teamSettings.toJson());
        return json;
    }

    /**
     * "id" is required; every other key is optional. A requirement or reward of an unknown type
     * throws IllegalArgumentException, as Requirement.fromJson and Reward.fromJson do.
     */
    public static Quest fromJson(JsonObject json) {
        // id is the one required key: json.get returns null when it is absent, and getAsString
        // then throws. Title and description default to "".
        Quest q = new Quest(json.get("id").getAsString(), str(json, "title", ""), str(json, "description", ""));
        // Passing the current field as the default keeps the initializer's value ("default" here)
        // when the key is missing or JSON null.
        q.group = str(json, "group", q.group);
        q.chapterId = str(json, "chapter_id", null);
        q.icon = str(json, "icon", q.icon);
        // Numeric keys are checked only with has(), so an explicit JSON null here throws at
        // getAsInt, unlike the str, bool and tri helpers, which treat null as absent.
        q.x = json.has("x") ? json.get("x").getAsInt() : 0;
        q.y = json.has("y") ? json.get("y").getAsInt() : 0;
        q.shape = str(json, "shape", q.shape);
        q.size = json.has("size") ? json.get("size").getAsDouble() : q.size;
        q.iconScale = json.has("icon_scale") ? json.get("icon_scale").getAsDouble() : q.iconScale;
        q.minWidth = json.has("min_width") ? json.get("min_width").getAsInt() : 0;
        q.lineStyle = str(json, "line_style", q.lineStyle);
        q.hideDependencyLines = bool(json, "hide_dependency_lines");
        q.hideDependentLines = bool(json, "hide_dependent_lines");
        q.hidden = bool(json, "hidden");
        q.deletedTimestamp = json.has("deleted_timestamp") ? json.get("deleted_timestamp").getAsLong() : 0L;
        q.optional = bool(json, "optional");

        if (json.has("dependencies")) {
            for (JsonElement e : json.getAsJsonArray("dependencies")) q.dependencies.add(e.getAsString());
        }
        q.dependencyRequirement = str(json, "dependency_requirement", q.dependencyRequirement);
        q.minRequiredDependencies = json.has("min_required_dependencies") ? json.get("min_required_dependencies").getAsInt() : 0;
        q.maxCompletableDeps = json.has("max_completable_deps") ? json.get("max_completable_deps").getAsInt() : 0;
        q.progressionMode = str(json, "progression_mode", DEFAULT);

        // Tri-state keys go through tri, so a JSON boolean true and the string " True " both store
        // "true".
        q.requireSequentialTasks = tri(json, "require_sequential_tasks");
        q.canRepeat = tri(json, "can_repeat");
        q.invisibleUntilCompleted = bool(json, "invisible_until_completed");
        q.invisibleUntilTasks = json.has("invisible_until_tasks") ? json.get("invisible_until_tasks").getAsInt() : 0;
        q.hideTextUntilComplete = tri(json, "hide_text_until_complete");
        q.hideDetailsUntilStartable = tri(json, "hide_details_until_startable");
        q.hideUntilDepsVisible = tri(json, "hide_until_deps_visible");
        q.hideUntilDepsComplete = tri(json, "hide_until_deps_complete");
        q.disableJEI = tri(json, "disable_jei");
        q.hideLockIcon = bool(json, "hide_lock_icon");
        q.guidePage = str(json, "guide_page", "");
        q.ignoreRewardBlocking = bool(json, "ignore_reward_blocking");

        if (json.has("tags")) {
            for (JsonElement e : json.getAsJsonArray("tags")) q.tags.add(e.getAsString());
        }
        if (json.has("requirements")) {
            for (JsonElement e : json.getAsJsonArray("requirements")) {
                // Requirements are appended in file order, which is the order sequential checks
                // walk.
                q.requirements.add(Requirement.fromJson(e.getAsJsonObject()));
            }
        }
        if (json.has("rewards")) {
            JsonArray arr = json.getAsJsonArray("rewards");
            // The index i feeds the generated id; e.g. quest "q1" with two rewards that have no
            // ids gets "q1_reward_0" and "q1_reward_1".
            for (int i = 0; i < arr.size(); i++) {
                JsonObject rj = arr.get(i).getAsJsonObject();
                Reward reward = Reward.fromJson(rj);
                // Without a stored id the reward gets a stable one from its position, so claims
                // survive a reload of a hand-written file.
                if (!rj.has("id")) reward.setId(q.id + "_reward_" + i);
                q.rewards.add(reward);
            }
        }
        // A team_settings value that is not an object, such as null or a string, is ignored and
        // leaves teamSettings null.
        if (json.has("team_settings") && json.get("team_settings").isJsonObject()) {
            q.teamSettings = TeamQuestSettings.fromJson(json.getAsJsonObject("team_settings"));
        }
        return q;
    }

    private static String str(JsonObject json, String key, String def) {
        JsonElement e = json.get(key);
        // Treats a missing key and an explicit JSON null alike by returning def; any other element
        // goes through getAsString, so a number reads as its text.
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static boolean bool(JsonObject json, String key) {
        JsonElement e = json.get(key);
        // Missing or null reads as false; Gson's getAsBoolean also reads the string "true" as
        // true.
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /**
     * Accepts a boolean or one of "true"/"false"/"default"; anything else reads as "default".
     */
    private static String tri(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (e == null || e.isJsonNull()) return DEFAULT;
        String s = e.getAsString().trim().toLowerCase(java.util.Locale.ROOT);
        // E.g. "False" becomes "false", and "yes" becomes "default".
        return s.equals("true") || s.equals("false") ? s : DEFAULT;
    }

    /**
     * Shared by dependencies and tags; it writes strings in iteration order, which for these
     * LinkedHashSets is insertion order.
     */
    private static JsonArray toArray(Iterable<String> values) {
        JsonArray arr = new JsonArray();
        for (String s : values) arr.add(s);
        return arr;
    }
}
