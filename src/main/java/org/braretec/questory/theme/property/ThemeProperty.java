/*
 * Pairs a theme key with its type and default, registers every instance in a static name table at
 * construction, and resolves values through the current QuestTheme on each call.
 */
package org.braretec.questory.theme.property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.theme.QuestTheme;

/**
 * A theme key (the lower-case name written in theme files) with its type and default. Values come
 * from QuestTheme.instance; with no theme, or no value for the key, the default is used.
 */
public abstract class ThemeProperty<T> {
    /**
     * Filled only by the constructor and never cleared; a later instance with an equal name
     * overwrites the earlier one.
     */
    private static final Map<String, ThemeProperty<?>> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final T defaultValue;

    protected ThemeProperty(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        // Registration runs before any subclass constructor body, so the table briefly holds an
        // instance whose subclass fields are not yet set.
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }

    public T getDefaultValue() { return defaultValue; }

    /** Parses a theme file value, or returns null when it is not a valid value of this type. */
    public abstract T parse(String raw);

    public T getValue() { return getValue(null); }

    /** The value for a quest: selectors naming the quest, its tags or chapter override "*". */
    public T getValue(Quest quest) {
        QuestTheme theme = QuestTheme.instance;
        // QuestTheme.instance is read on every call and nothing is cached here, so replacing the
        // theme takes effect on the next read.
        return theme == null ? defaultValue : theme.get(this, quest);
    }

    static ThemeProperty<?> lookup(String name) { return BY_NAME.get(name); }

    @Override
    public String toString() { return name; }
}
