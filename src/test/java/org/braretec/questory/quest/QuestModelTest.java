/*
 * Exercises the quest model classes directly, without a running game. Every requirement and reward
 * type is parsed from JSON and written back. Quests keep their flags and ids through a round trip,
 * and unknown type keys throw. QuestProgress drives the dependency modes, sequential tasks,
 * visibility and reset. The json and quest helpers turn single-quoted literals into Gson objects
 * so the fixtures stay readable inside Java strings, and the last test hands a small quest graph
 * to QuestValidator and checks its exact error and warning lists.
 */
package org.braretec.questory.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.braretec.questory.validation.QuestValidator;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the quest jobs rest on, on the model classes directly. */
class QuestModelTest {
    /**
     * Every single quote becomes a double quote before parsing, so a fixture cannot carry an
     * apostrophe inside a value. parseString throws on malformed text, and getAsJsonObject throws
     * when the top level is not an object.
     */
    static JsonObject json(String s) {
        return JsonParser.parseString(s.replace('\'', '"')).getAsJsonObject();
    }

    static Quest quest(String s) {
        return Quest.fromJson(json(s));
    }

    /**
     * Each key of in must appear in out with an equal JSON value. So out may carry extra keys,
     * such as defaults the model adds, but may not drop or change any input key. The message names
     * the key and the whole output.
     */
    static void assertContains(JsonObject in, JsonObject out) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            assertEquals(e.getValue(), out.get(e.getKey()), e.getKey() + " in " + out);
        }
    }

    /**
     * One sample per requirement type key. Positions matter, because the quest round trip takes
     * index 0 (item_obtain) and index 12 (crafting).
     */
    static final List<String> REQUIREMENTS = List.of(
        "{'type':'item_obtain','item':'minecraft:oak_log','count':5,'consume':true}",
        "{'type':'fluid','fluid':'minecraft:water','amount':2000}",
        "{'type':'equip_item','entries':[{'slot':'HEAD','item':'minecraft:iron_helmet'}]}",
        "{'type':'stage','stage':'iron'}",
        "{'type':'generic_trigger','trigger':'minecraft:slept','conditions':{'a':1}}",
        "{'type':'item_tag','tag':'#minecraft:logs','count':3,'consume':true}",
        "{'type':'claim','claim_mode':'OWN_CLAIM','dimension':'minecraft:overworld','require_forceloaded':true,'display_text':'Claim'}",
        "{'type':'claim_count','required_count':4,'dimension':'minecraft:overworld','display_text':'Claims'}",
        "{'type':'advancement','advancement':'minecraft:story/mine_stone'}",
        "{'type':'biome','biome':'#minecraft:is_forest'}",
        "{'type':'checkmark','requirement_id':'read','description':'Read the book'}",
        "{'type':'command','requirement_id':'talk','description':'Talk'}",
        "{'type':'crafting','item':'minecraft:stick','count':7}",
        "{'type':'currency','currency':'gold','amount':250}",
        "{'type':'custom','task_id':'t1','description':'Do it','max_progress':9}",
        "{'type':'dimension','dimension':'minecraft:the_nether'}",
        "{'type':'energy','amount':10000}",
        "{'type':'entity_kill','entity':'minecraft:zombie','count':3}",
        "{'type':'location','x':1,'y':2,'z':3,'range':4,'dimension':'minecraft:the_end'}",
        "{'type':'observation','target_id':'minecraft:cow','observe_type':'entity','timer':60}",
        "{'type':'region','dimension':'minecraft:the_nether','min_x':-1,'min_y':2,'min_z':-3,'max_x':4,'max_y':5,'max_z':6}",
        "{'type':'statistic','statistic':'minecraft:jump','target_value':12}",
        "{'type':'structure','structure':'#minecraft:village'}",
        "{'type':'time','start':23000,'end':1000}",
        "{'type':'weather','mode':'THUNDER'}",
        "{'type':'xp','amount':30,'levels':true}");

    /**
     * One sample per reward type key. None carries an id, so each test decides whether the id is
     * set by hand or assigned by position.
     */
    static final List<String> REWARDS = List.of(
        "{'type':'item','item':'minecraft:bread','count':3}",
        "{'type':'xp','amount':40,'levels':true}",
        "{'type':'command','command':'say {player}','displayName':'Shout'}",
        "{'type':'script','script':'s.js','displayName':'Run'}",
        "{'type':'title','title':'Hi','subtitle':'there','fadeIn':1,'stay':2,'fadeOut':3}",
        "{'type':'xp_levels','levels':4}",
        "{'type':'loot','loot_table':'minecraft:chests/simple_dungeon'}",
        "{'type':'random','table':'t','count':2}",
        "{'type':'choice','table':'t'}",
        "{'type':'advancement','advancement':'minecraft:story/root','criterion':'c'}",
        "{'type':'toast','title':'Toasty','description':'Well done'}",
        "{'type':'stage','stage':'hostile','remove':true}",
        "{'type':'currency','currency':'gold','amount':5}",
        "{'type':'claim_reward','reward_type':'BOTH','claim_amount':2,'forceload_amount':3}");

    @Test
    void everyRequirementTypeRoundTripsWithStableProgressKey() {
        for (String s : REQUIREMENTS) {
            JsonObject in = json(s);
            Requirement r = Requirement.fromJson(in);
            // The type key read back must be the one given, and the output must keep every input
            // field.
            assertEquals(in.get("type").getAsString(), r.getType());
            assertContains(in, r.toJson());
            // the client gets requirements through JSON and must find their progress under the same key
            assertEquals(r.getProgressKey(), Requirement.fromJson(r.toJson()).getProgressKey(), s);
        }
    }

    @Test
    void everyRewardTypeRoundTripsWithItsId() {
        for (String s : REWARDS) {
            JsonObject in = json(s);
            // The id is added before parsing and removed again before comparing. That way
            // assertContains checks only the type-specific fields, while the id is checked on its
            // own.
            in.addProperty("id", "r1");
            Reward r = Reward.fromJson(in);
            assertEquals(in.get("type").getAsString(), r.getType());
            assertEquals("r1", r.getId());
            in.remove("id");
            assertContains(in, r.toJson());
        }
    }

    @Test
    void questRoundTripKeepsFlagsDependenciesAndRewardIds() {
        Quest q = quest("{'id':'q','title':'Q','description':'D','group':'g','chapter_id':'c','x':4,'y':-2,'hidden':true,"
            + "'dependencies':['a','b'],'dependency_requirement':'one_started','min_required_dependencies':1,"
            + "'require_sequential_tasks':true,'can_repeat':'FALSE','hide_text_until_complete':'maybe','tags':['t'],"
            + "'requirements':[" + REQUIREMENTS.get(0) + "," + REQUIREMENTS.get(12) + "],'rewards':[" + REWARDS.get(0) + "," + REWARDS.get(1) + "]}");
        // The quest normalises its string flags: 'true' stays, 'FALSE' becomes lower case, and the
        // unrecognised 'maybe' falls back to 'default'.
        assertEquals("true", q.getRequireSequentialTasks());
        assertEquals("false", q.getCanRepeat());
        assertEquals("default", q.getHideTextUntilComplete());
        // Generated ids follow quest id, '_reward_', index, so the second reward of quest q
        // becomes q_reward_1.
        assertEquals("q_reward_1", q.getRewards().get(1).getId(), "a hand-written reward gets an id by position");
        JsonObject once = q.toJson();
        Quest back = Quest.fromJson(once);
        // Serialising twice must give the same object. So the first toJson already holds
        // everything fromJson needs, including the generated reward ids.
        assertEquals(once, back.toJson());
        // copyOf turns whatever collection getDependencies returns into a list, and equality with
        // [a, b] shows that the order is kept.
        assertEquals(List.of("a", "b"), List.copyOf(back.getDependencies()));
        assertEquals(q.getRequirements().get(1).getProgressKey(), back.getRequirements().get(1).getProgressKey());
        assertEquals("q_reward_0", back.getRewards().get(0).getId());
    }

    @Test
    void unknownTypeKeysAreRejected() {
        // The message must name the bad key, so a broken file can be traced to its entry.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Requirement.fromJson(json("{'type':'no_such_req'}")));
        assertTrue(e.getMessage().contains("no_such_req"));
        e = assertThrows(IllegalArgumentException.class, () -> Reward.fromJson(json("{'type':'no_such_reward'}")));
        assertTrue(e.getMessage().contains("no_such_reward"));
        // An unknown type nested in a quest's requirements or rewards is not skipped: the whole
        // quest fails to load.
        assertThrows(IllegalArgumentException.class, () -> quest("{'id':'q','requirements':[{'type':'bogus'}]}"));
        assertThrows(IllegalArgumentException.class, () -> quest("{'id':'q','rewards':[{'type':'bogus'}]}"));
    }

    /**
     * Builds progress for a fresh random player. A dependency counts as done when its id occurs in
     * done, and as started when it occurs in started, which sets its first requirement to 1.
     * Matching is by substring, so 'd0 d1' marks both, and the ids must not be substrings of one
     * another.
     */
    static QuestProgress progressWith(Quest[] deps, String done, String started) {
        QuestProgress p = new QuestProgress(UUID.randomUUID());
        for (Quest d : deps) {
            if (done.contains(d.getId())) p.completeQuest(d.getId());
            if (started.contains(d.getId())) p.setRequirementProgress(d.getId(), d.getRequirements().get(0), 1);
        }
        return p;
    }

    @Test
    void dependencyModes() {
        // Each dependency needs 5 cow kills, so a progress of 1 starts it without completing it.
        Quest[] deps = new Quest[3];
        for (int i = 0; i < 3; i++) deps[i] = quest("{'id':'d" + i + "','requirements':[{'type':'entity_kill','entity':'minecraft:cow','count':5}]}");
        Quest q = quest("{'id':'q','dependencies':['d0','d1','d2']}");
        QuestProgress none = progressWith(deps, "", "");
        QuestProgress oneDone = progressWith(deps, "d0", "");
        QuestProgress twoDone = progressWith(deps, "d0 d1", "");
        QuestProgress allDone = progressWith(deps, "d0 d1 d2", "");
        QuestProgress oneStarted = progressWith(deps, "", "d1");
        QuestProgress doneAndStarted = progressWith(deps, "d0", "d1 d2");

        // With no mode set, the quest acts as all_completed: two of three done is not enough.
        assertFalse(q.areDependenciesMet(twoDone));
        assertTrue(q.areDependenciesMet(allDone));
        q.setDependencyRequirement("one_completed");
        assertFalse(q.areDependenciesMet(oneStarted));
        assertTrue(q.areDependenciesMet(oneDone));
        q.setDependencyRequirement("one_started");
        assertFalse(q.areDependenciesMet(none));
        assertTrue(q.areDependenciesMet(oneStarted));
        assertTrue(q.areDependenciesMet(oneDone), "a completed quest counts as started");
        q.setDependencyRequirement("all_started");
        assertFalse(q.areDependenciesMet(oneStarted));
        assertTrue(q.areDependenciesMet(doneAndStarted));
        // Under all_started with a minimum of 2, doneAndStarted has one dependency completed and
        // two started. The minimum counts only the completed one, so it fails, while twoDone
        // passes.
        q.setMinRequiredDependencies(2);
        assertFalse(q.areDependenciesMet(doneAndStarted), "a minimum counts completed quests only");
        assertTrue(q.areDependenciesMet(twoDone));
        // A minimum of 5 with only 3 dependencies is treated as needing all 3.
        q.setMinRequiredDependencies(5);
        assertTrue(q.areDependenciesMet(allDone), "a minimum above the list needs them all");

        // Visibility follows the dependencies: with nothing done, the quest stays hidden.
        assertFalse(q.isVisible(none));
        // A minimum of 0 turns the minimum off, so from here only the mode decides.
        q.setMinRequiredDependencies(0);
        q.setDependencyRequirement("all_completed");
        assertFalse(q.canComplete(twoDone), "no requirements, but dependencies unmet");
        assertTrue(q.canComplete(allDone));
    }

    @Test
    void sequentialRequirementsCountOnlyTheLeadingMetRun() {
        // Three checkmarks, and invisible_until_tasks 2 hides the quest until two of them count as
        // met.
        Quest q = quest("{'id':'q','requirements':[{'type':'checkmark','requirement_id':'a'},{'type':'checkmark','requirement_id':'b'},{'type':'checkmark','requirement_id':'c'}],"
            + "'invisible_until_tasks':2}");
        QuestProgress p = new QuestProgress(UUID.randomUUID());
        // Only the second and third requirements are met, leaving the first open.
        p.setRequirementProgress("q", q.getRequirements().get(1), 1);
        p.setRequirementProgress("q", q.getRequirements().get(2), 1);
        assertEquals(2, q.countMetRequirements(p));
        assertTrue(q.isVisible(p));
        q.setRequireSequentialTasks("true");
        // In sequential mode only the unbroken run from the first requirement counts. The first is
        // open, so the count drops from 2 to 0.
        assertEquals(0, q.countMetRequirements(p));
        assertFalse(q.isVisible(p), "invisible until 2 tasks, and none counts in order");
        p.setRequirementProgress("q", q.getRequirements().get(0), 1);
        assertTrue(q.areRequirementsMet(p));
        // Setting the second back to 0 leaves a run of one, a, even though c stays met, so the
        // quest can no longer complete.
        p.setRequirementProgress("q", q.getRequirements().get(1), 0);
        assertEquals(1, q.countMetRequirements(p));
        assertFalse(q.canComplete(p));
    }

    @Test
    void progressResetAndJsonRoundTrip() {
        Quest q = quest("{'id':'q','requirements':[{'type':'crafting','item':'minecraft:stick','count':4}]}");
        Requirement r = q.getRequirements().get(0);
        QuestProgress p = new QuestProgress(UUID.randomUUID());
        // Progress adds up: 3 then 2 gives 5, which is over the count of 4, so the requirement is
        // met.
        p.addRequirementProgress("q", r, 3);
        p.addRequirementProgress("q", r, 2);
        assertTrue(q.areRequirementsMet(p));
        p.completeQuest("q");
        p.claimReward("q", "r1");
        p.markDailyCompleted("2024-01-01");

        QuestProgress back = QuestProgress.fromJson(p.toJson());
        assertEquals(p.getPlayerId(), back.getPlayerId());
        // The requirement is rebuilt from its JSON, so the lookup must rely on its progress key
        // rather than on object identity.
        assertEquals(5, back.getRequirementProgress("q", Requirement.fromJson(r.toJson())));
        assertTrue(back.isQuestCompleted("q"));
        assertEquals(p.getCompletionTime("q"), back.getCompletionTime("q"));
        assertTrue(back.isRewardClaimed("q", "r1"));
        assertTrue(back.hasCompletedDaily("2024-01-01"));

        // resetQuest clears, for that quest only, its completion, started state, claimed rewards,
        // completion time (read back as 0) and requirement progress.
        back.resetQuest("q");
        assertFalse(back.isQuestCompleted("q"));
        assertFalse(back.isQuestStarted("q"));
        assertFalse(back.isRewardClaimed("q", "r1"));
        assertEquals(0, back.getCompletionTime("q"));
        assertEquals(0, back.getRequirementProgress("q", r));
    }

    @Test
    void validatorReportsBrokenQuests() {
        // A LinkedHashMap keeps insertion order, so the cycle is first met from a and the reported
        // path begins there.
        Map<String, Quest> all = new java.util.LinkedHashMap<>();
        // a, b and c form the cycle a -> c -> b -> a. d has an empty title, a self-dependency, an
        // unknown id, an unknown mode and no requirements. e only depends on a.
        for (String s : List.of("{'id':'a','title':'A','dependencies':['c'],'requirements':[{'type':'checkmark','requirement_id':'x'}]}",
                "{'id':'b','title':'B','dependencies':['a'],'requirements':[{'type':'checkmark','requirement_id':'x'}]}",
                "{'id':'c','title':'C','dependencies':['b'],'requirements':[{'type':'checkmark','requirement_id':'x'}]}",
                "{'id':'d','title':'','dependencies':['d','zz'],'dependency_requirement':'most','requirements':[]}",
                "{'id':'e','title':'E','dependencies':['a'],'requirements':[{'type':'checkmark','requirement_id':'x'}]}")) {
            Quest q = quest(s);
            all.put(q.getId(), q);
        }
        Map<String, QuestValidator.ValidationResult> res = QuestValidator.validateAll(all);
        assertTrue(res.get("a").getErrors().contains("Circular dependency: a -> c -> b -> a"), res.get("a").getErrors().toString());
        QuestValidator.ValidationResult d = res.get("d");
        // Errors come in a fixed order: title, then self-dependency, then unknown ids.
        assertEquals(List.of("Title is empty", "Quest depends on itself", "Unknown dependency: zz"), d.getErrors());
        // An empty requirement list and an unknown mode are reported as warnings, not errors.
        assertEquals(List.of("No requirements", "Unknown dependency mode: most"), d.getWarnings());
        assertTrue(res.get("e").isValid(), "depending on a cycle member is no cycle of its own");
        assertFalse(res.get("e").hasWarnings());
    }
}
