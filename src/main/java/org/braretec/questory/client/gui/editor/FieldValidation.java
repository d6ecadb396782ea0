/*
 * Keeps one validation rule per field id and remembers the latest error message for each field
 * that failed. Callers register rules with addRule, call validate as a field's text changes, then
 * call renderFieldIndicator each frame, which draws only for fields that currently hold an error.
 * The rules and errors maps are shared state between these steps: validate is the only method that
 * adds an error, while validate, clearError and clearErrors remove them. The nested Rules class
 * builds rules as lambdas that return null for a valid value or a message otherwise, and combine
 * chains them so the first message wins.
 */
package org.braretec.questory.client.gui.editor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * Real-time field validation with visual indicators.
 * Provides consistent validation across all editor screens.
 */
public class FieldValidation {
    /**
     * Keyed by field id; addRule on an id that already has a rule replaces it rather than stacking
     * both.
     */
    private final Map<String, ValidationRule> rules = new HashMap<>();
    /**
     * A field is in error exactly when its id is a key here, so presence alone drives hasError and
     * rendering.
     */
    private final Map<String, String> errors = new HashMap<>();

    /**
     * Validation rule interface.
     */
    @FunctionalInterface
    public interface ValidationRule {
        /**
         * Validate a value.
         * @return null if valid, error message if invalid
         */
        String validate(String value);
    }

    /**
     * Add a validation rule for a field.
     */
    public void addRule(String fieldId, ValidationRule rule) {
        rules.put(fieldId, rule);
    }

    /**
     * Validate a field value.
     * @return true if valid, false if invalid
     */
    public boolean validate(String fieldId, String value) {
        ValidationRule rule = rules.get(fieldId);
        // Removing the entry also drops an error left over from a rule that was later replaced or
        // never existed.
        if (rule == null) {
            errors.remove(fieldId);
            return true; // No rule means always valid
        }

        // A rule signals success by returning null, so any non-null string, even an empty one,
        // counts as a failure.
        String error = rule.validate(value);
        if (error == null) {
            errors.remove(fieldId);
            return true;
        } else {
            errors.put(fieldId, error);
            return false;
        }
    }

    /**
     * Check if a field has an error.
     */
    public boolean hasError(String fieldId) {
        return errors.containsKey(fieldId);
    }

    /**
     * Get the error message for a field.
     */
    public String getError(String fieldId) {
        return errors.get(fieldId);
    }

    /**
     * Clear all errors.
     */
    public void clearErrors() {
        errors.clear();
    }

    /**
     * Clear error for a specific field.
     */
    public void clearError(String fieldId) {
        errors.remove(fieldId);
    }

    /**
     * Check if any fields have errors.
     */
    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    /**
     * Get all field errors.
     */
    public Map<String, String> getAllErrors() {
        // Returns a new HashMap, so callers can change the result without touching the stored
        // errors.
        return new HashMap<>(errors);
    }

    /**
     * Render validation indicator next to a field.
     */
    public void renderFieldIndicator(
        GuiGraphics graphics,
        Font font,
        EditBox field,
        String fieldId,
        int mouseX,
        int mouseY
    ) {
        if (!hasError(fieldId)) {
            return;
        }

        // The box is widened by one pixel on every side so the border sits just outside the edit
        // box.
        int x = field.m_252754_() - 1;
        int y = field.m_252907_() - 1;
        int w = field.m_5711_() + 2;
        int h = field.m_93694_() + 2;

        // Red border around field
        graphics.m_280509_(x, y, x + w, y + 1, 0xFFFF5555); // Top
        // Each edge is a one-pixel-thick rectangle, giving an outline that leaves the field's
        // interior uncovered.
        graphics.m_280509_(x, y + h - 1, x + w, y + h, 0xFFFF5555); // Bottom
        graphics.m_280509_(x, y, x + 1, y + h, 0xFFFF5555); // Left
        graphics.m_280509_(x + w - 1, y, x + w, y + h, 0xFFFF5555); // Right

        // Error icon
        int iconX = x + w + 4;
        // Centres the icon vertically, e.g. box height 22 and font height 9 give an offset of (22
        // - 9) / 2 = 6.
        int iconY = y + (h - font.f_92710_) / 2;
        graphics.m_280056_(font, "⚠", iconX, iconY, 0xFFFFAA00, false);

        // Tooltip on hover
        if (mouseX >= x && mouseX <= x + w + 20 && mouseY >= y && mouseY <= y + h) {
            // The hover area reaches 20 pixels past the right edge so pointing at the warning icon
            // also shows the tooltip.
            renderErrorTooltip(graphics, font, getError(fieldId), mouseX, mouseY);
        }
    }

    private void renderErrorTooltip(GuiGraphics graphics, Font font, String error, int mouseX, int mouseY) {
        if (error == null || error.isEmpty()) return;

        // The tooltip is the text width plus 4 pixels of padding on each side, and it is drawn 12
        // pixels right of the cursor, vertically centred on it.
        int tooltipW = font.m_92895_(error) + 8;
        int tooltipH = font.f_92710_ + 6;
        int tooltipX = mouseX + 12;
        int tooltipY = mouseY - tooltipH / 2;

        // Background
        graphics.m_280509_(tooltipX, tooltipY, tooltipX + tooltipW, tooltipY + tooltipH, 0xF0000000);

        // Border
        graphics.m_280509_(tooltipX, tooltipY, tooltipX + tooltipW, tooltipY + 1, 0xFFFF5555);

        // Text
        graphics.m_280056_(font, error, tooltipX + 4, tooltipY + 3, 0xFFFFFFFF, false);
    }

    /**
     * Common validation rules.
     */
    public static class Rules {
        /**
         * Non-empty rule.
         */
        public static ValidationRule notEmpty() {
            return value -> {
                // Whitespace-only input counts as empty because the value is trimmed before the
                // check.
                if (value == null || value.trim().isEmpty()) {
                    return "Field cannot be empty";
                }
                return null;
            };
        }

        /**
         * Max length rule.
         */
        public static ValidationRule maxLength(int max) {
            return value -> {
                // A null value passes, and length is measured on the untrimmed string, so
                // surrounding spaces count toward the limit.
                if (value != null && value.length() > max) {
                    return "Maximum length: " + max + " characters";
                }
                return null;
            };
        }

        /**
         * Min length rule.
         */
        public static ValidationRule minLength(int min) {
            return value -> {
                // Empty input passes, e.g. minLength(3) accepts "" but rejects "ab", so pair it
                // with notEmpty to make the field required.
                if (value != null && !value.isEmpty() && value.length() < min) {
                    return "Minimum length: " + min + " characters";
                }
                return null;
            };
        }

        /**
         * Numeric rule.
         */
        public static ValidationRule numeric() {
            return value -> {
                if (value != null && !value.trim().isEmpty()) {
                    try {
                        // Parsing as int means decimals and numbers beyond the int range fail,
                        // while surrounding spaces are ignored.
                        Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        return "Must be a number";
                    }
                }
                return null;
            };
        }

        /**
         * Number range rule.
         */
        public static ValidationRule range(int min, int max) {
            return value -> {
                if (value != null && !value.trim().isEmpty()) {
                    try {
                        int num = Integer.parseInt(value.trim());
                        // Both bounds are inclusive: range(1, 10) accepts "10", rejects "11" with
                        // the range message, and rejects "abc" with the number message.
                        if (num < min || num > max) {
                            return "Must be between " + min + " and " + max;
                        }
                    } catch (NumberFormatException e) {
                        return "Must be a number";
                    }
                }
                return null;
            };
        }

        /**
         * Pattern matching rule.
         */
        public static ValidationRule pattern(String regex, String errorMessage) {
            return value -> {
                if (value != null && !value.trim().isEmpty()) {
                    // String.matches requires the whole value to match, and it is tested untrimmed
                    // even though emptiness is judged after trimming.
                    if (!value.matches(regex)) {
                        return errorMessage;
                    }
                }
                return null;
            };
        }

        /**
         * Custom validation rule.
         */
        public static ValidationRule custom(Function<String, Boolean> validator, String errorMessage) {
            return value -> {
                // The validator receives the value unchanged, including null, because no null or
                // empty check is made here.
                if (!validator.apply(value)) {
                    return errorMessage;
                }
                return null;
            };
        }

        /**
         * Combine multiple rules.
         */
        public static ValidationRule combine(ValidationRule... rules) {
            return value -> {
                // Rules run in the order given and stop at the first failure; with no rules at all
                // the value is valid.
                for (ValidationRule rule : rules) {
                    String error = rule.validate(value);
                    if (error != null) {
                        return error;
                    }
                }
                return null;
            };
        }
    }
}
