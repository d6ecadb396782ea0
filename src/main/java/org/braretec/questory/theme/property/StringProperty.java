/*
 * Holds free-text theme values; parsing only trims surrounding whitespace, so a blank entry
 * becomes an empty string, and only a null input yields null.
 */
package org.braretec.questory.theme.property;

import org.braretec.questory.quest.Quest;

public class StringProperty extends ThemeProperty<String> {

    public StringProperty(String name, String defaultValue) {
        super(name, defaultValue);
    }

    public String get() { return getValue(); }

    public String get(Quest quest) { return getValue(quest); }

    @Override
    public String parse(String raw) {
        return raw == null ? null : raw.trim();
    }
}
