/*
 * Resolves a theme value for a quest by scanning every section that sets the key and keeping the
 * value of the best-matching one. That value is parsed with the property's parser and cached per
 * property and quest id. Panels are stored separately under their names. The cache is not tied to
 * the sections, so clearCache must follow any change to selectors or their properties.
 */
package org.braretec.questory.theme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.theme.panel.PanelTemplate;
import org.braretec.questory.theme.property.ColorProperty;
import org.braretec.questory.theme.property.ThemeProperty;

/**
 * A loaded theme: "[selector]" sections of raw "key: value" pairs plus named panel templates.
 * A new QuestTheme has no sections, so every property gives its default.
 */
public class QuestTheme {

    /** The active theme: the preferred theme from the config if it exists, else the defaults. */
    public static QuestTheme instance = ThemeLoader.loadStartupTheme();

    /**
     * Marks "nothing set or unparsable" in the cache, because ConcurrentHashMap cannot hold null
     * and a miss should not be resolved again.
     */
    private static final Object NONE = new Object();

    public final List<Selector> selectors = new ArrayList<>();
    private final Map<String, PanelTemplate> panels = new LinkedHashMap<>();
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public QuestTheme() { }

    /**
     * One section. Targets: "*" (everything), "#tag" (quests with the tag), a quest id, or a
     * chapter id / group name. For a quest the most specific matching section wins (quest id, then
     * tag, then chapter, then "*"); among equals the later one wins.
     */
    public static class Selector {
        public final List<String> targets;
        public final Map<String, String> properties = new LinkedHashMap<>();

        public Selector(List<String> targets) {
            this.targets = targets;
        }

        /** -1 when no target matches. */
        int priority(Quest quest) {
            // For example, targets ["*", "#boss"] give 2 for a quest tagged Boss (tags compare
            // case-insensitively) and 0 for other quests; for a null quest only "*" can match.
            int best = -1;
            for (String t : targets) {
                int p = -1;
                if (t.equals("*")) p = 0;
                else if (quest == null) continue;
                else if (t.equals(quest.getId())) p = 3;
                else if (t.startsWith("#")) {
                    if (quest.getTags() != null) {
                        for (String tag : quest.getTags()) {
                            if (tag != null && tag.equalsIgnoreCase(t.substring(1))) { p = 2; break; }
                        }
                    }
                } else if (t.equals(quest.getChapterId()) || t.equals(quest.getGroup())) p = 1;
                best = Math.max(best, p);
            }
            return best;
        }

        @Override
        public String toString() { return "[" + String.join(", ", targets) + "]"; }
    }

    public void clearCache() {
        cache.clear();
    }

    public int get(ColorProperty property) {
        return get(property, null);
    }

    /** The value of a property for a quest (null for the global value). */
    @SuppressWarnings("unchecked")
    public <T> T get(ThemeProperty<T> property, Quest quest) {
        // Global lookups use the key "name|" with an empty quest part.
        String key = property.getName() + '|' + (quest == null ? "" : quest.getId());
        Object v = cache.get(key);
        if (v == null) {
            String raw = getRaw(property.getName(), quest);
            T parsed = raw == null ? null : property.parse(raw);
            v = parsed == null ? NONE : parsed;
            cache.put(key, v);
        }
        // The default itself is not cached, so getDefaultValue is called on each such lookup.
        return v == NONE ? property.getDefaultValue() : (T) v;
    }

    /** The raw text set for a key by the best matching section, or null. */
    public String getRaw(String key, Quest quest) {
        // The lookup uses the lower-cased key, so a value stored under any other case is not
        // found.
        String k = key.toLowerCase(Locale.ROOT);
        String value = null;
        int best = -1;
        for (Selector s : selectors) {
            String v = s.properties.get(k);
            if (v == null) continue;
            int p = s.priority(quest);
            // Because of p >= best, a later section of equal priority replaces an earlier one: [*]
            // A, [#boss] B, then [*] C gives B for a boss-tagged quest and C for all others.
            if (p >= 0 && p >= best) {
                best = p;
                value = v;
            }
        }
        return value;
    }

    public PanelTemplate getPanel(String name) {
        return name == null ? null : panels.get(name);
    }

    public void addPanel(String name, PanelTemplate template) {
        panels.put(name, template);
    }

    /**
     * Returns the live map, so changes made through it act on this theme.
     */
    public Map<String, PanelTemplate> getPanels() {
        return panels;
    }
}
