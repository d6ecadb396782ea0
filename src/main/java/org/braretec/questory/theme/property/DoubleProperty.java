/*
 * Double-valued theme property: get unboxes the inherited value, with or without a quest, and
 * parse trims the text and keeps it only as a finite double, so null, malformed, NaN or infinite
 * input gives null (" 2.5 " gives 2.5).
 */
package org.braretec.questory.theme.property;

import org.braretec.questory.quest.Quest;

public class DoubleProperty extends ThemeProperty<Double> {

    public DoubleProperty(String name, double defaultValue) {
        super(name, defaultValue);
    }

    public double get() { return getValue(); }

    public double get(Quest quest) { return getValue(quest); }

    @Override
    public Double parse(String raw) {
        if (raw == null) return null;
        try {
            double d = Double.parseDouble(raw.trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
