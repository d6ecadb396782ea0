package org.braretec.questory.theme.panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.braretec.questory.client.ClientConfig;
import org.braretec.questory.quest.CheckmarkRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.Reward;

/**
 * Names a panel template can read. Built from a quest it holds "quest" with: id, title,
 * description, icon, group, chapter, tags, dependencies, hidden, optional, completed, canComplete,
 * tracked, requirements (each: index, type, text, complete, checkmark, current), rewards (each:
 * index, type, id, text), requirementCount, completedRequirements, progress (0-100). "theme.key"
 * reads a theme property for this quest. ListNode and ImageListNode bind "item" while drawing.
 */
public class BindingContext {
    private final Map<String, Object> vars = new HashMap<>();
    private final Quest quest;

    public BindingContext() {
        this.quest = null;
    }

    public BindingContext(Quest quest, QuestProgress progress) {
        this.quest = quest;
        if (quest != null) vars.put("quest", questBindings(quest, progress));
    }

    public Quest getQuest() { return quest; }

    /** A null value removes the name. */
    public void put(String name, Object value) {
        if (value == null) vars.remove(name);
        else vars.put(name, value);
    }

    /** The value of a name; a Supplier is read on each access. */
    public Object get(String name) {
        Object v = vars.get(name);
        return v instanceof Supplier<?> s ? s.get() : v;
    }

    private static Map<String, Object> questBindings(Quest q, QuestProgress progress) {
        String id = q.getId();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("title", q.getTitle());
        m.put("description", q.getDescription());
        m.put("icon", q.getIcon());
        m.put("group", q.getGroup());
        m.put("chapter", q.getChapterId());
        m.put("tags", q.getTags() == null ? List.of() : new ArrayList<>(q.getTags()));
        m.put("dependencies", q.getDependencies() == null ? List.of() : new ArrayList<>(q.getDependencies()));
        m.put("hidden", q.isHidden());
        m.put("optional", q.isOptional());
        m.put("completed", (Supplier<Object>) () -> progress != null && progress.isQuestCompleted(id));
        m.put("canComplete", (Supplier<Object>) () -> {
            try {
                return progress != null && !progress.isQuestCompleted(id) && q.canComplete(progress);
            } catch (RuntimeException e) {
                return false;
            }
        });
        m.put("tracked", (Supplier<Object>) () -> ClientConfig.isQuestTracked(id));

        List<Object> reqs = new ArrayList<>();
        int done = 0;
        List<Requirement> requirements = q.getRequirements() == null ? List.of() : q.getRequirements();
        for (int i = 0; i < requirements.size(); i++) {
            Requirement r = requirements.get(i);
            Map<String, Object> rm = new LinkedHashMap<>();
            boolean met = false;
            String text = r.getType();
            int current = 0;
            try {
                met = progress != null && r.isMet(progress, id);
                if (progress != null) {
                    text = r.getProgressDisplay(progress, id);
                    current = progress.getRequirementProgress(id, r);
                }
            } catch (RuntimeException ignored) {
            }
            if (met) done++;
            rm.put("index", i);
            rm.put("type", r.getType());
            rm.put("text", text == null ? "" : text);
            rm.put("complete", met);
            rm.put("checkmark", r instanceof CheckmarkRequirement);
            rm.put("current", current);
            reqs.add(rm);
        }
        m.put("requirements", reqs);
        m.put("requirementCount", reqs.size());
        m.put("completedRequirements", done);
        m.put("progress", reqs.isEmpty() ? 0 : done * 100 / reqs.size());

        List<Object> rewards = new ArrayList<>();
        List<Reward> rewardList = q.getRewards() == null ? List.of() : q.getRewards();
        for (int i = 0; i < rewardList.size(); i++) {
            Reward r = rewardList.get(i);
            Map<String, Object> rm = new LinkedHashMap<>();
            rm.put("index", i);
            rm.put("type", r.getType());
            rm.put("id", r.getId());
            String text;
            try {
                text = r.getDisplayString();
            } catch (RuntimeException e) {
                text = r.getType();
            }
            rm.put("text", text == null ? "" : text);
            rewards.add(rm);
        }
        m.put("rewards", rewards);
        return m;
    }
}
