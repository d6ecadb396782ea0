/*
 * Declares each theme key once as a typed constant with its default, and creating the constants is
 * what registers them, because every ThemeProperty constructor adds itself to a shared name table.
 * Calling byName first initialises this class, so every key here is in the table before any lookup
 * runs. Callers use get() or get(quest) on a constant, which falls back to the default given here
 * when no theme supplies a value.
 */
package org.braretec.questory.theme.property;

import java.util.Locale;

/**
 * Every theme key. The editor finds them by reflection (public static fields) and panel templates
 * read them as ${theme.key}, so each field name is its key in upper case.
 */
public class ThemeProperties {

    // Colours
    public static final ColorProperty TEXT_COLOR = new ColorProperty("text_color", 0xFFFFFFFF);
    /**
     * Names must stay unique and lower case: a second constant with the same name replaces the
     * first in the lookup table, and byName lower-cases its input, so an upper-case name could
     * never be found.
     */
    public static final ColorProperty HOVER_TEXT_COLOR = new ColorProperty("hover_text_color", 0xFFFFFFAA);
    public static final ColorProperty TASKS_TEXT_COLOR = new ColorProperty("tasks_text_color", 0xFFFFFF55);
    public static final ColorProperty REWARDS_TEXT_COLOR = new ColorProperty("rewards_text_color", 0xFFFFFF55);
    /**
     * Colour defaults are raw int literals given to ColorProperty; a theme value for the key
     * replaces them, and the literal is returned only when no theme is loaded or the theme has no
     * entry.
     */
    public static final ColorProperty WIDGET_BACKGROUND = new ColorProperty("widget_background", 0xC0101010);
    public static final ColorProperty WIDGET_BORDER = new ColorProperty("widget_border", 0xFF404040);
    public static final ColorProperty QUEST_VIEW_BORDER = new ColorProperty("quest_view_border", 0xFF404040);
    public static final ColorProperty QUEST_VIEW_TITLE = new ColorProperty("quest_view_title", 0xFFFFFFFF);
    public static final ColorProperty SYMBOL_OUT = new ColorProperty("symbol_out", 0xFF1E1E1E);
    public static final ColorProperty SYMBOL_IN = new ColorProperty("symbol_in", 0xFF56FF56);

    // Quest appearance
    public static final ColorProperty QUEST_COMPLETED_COLOR = new ColorProperty("quest_completed_color", 0xFF56FF56);
    public static final ColorProperty QUEST_STARTED_COLOR = new ColorProperty("quest_started_color", 0xFF00FFFF);
    public static final ColorProperty QUEST_NOT_STARTED_COLOR = new ColorProperty("quest_not_started_color", 0xFF909090);
    public static final ColorProperty QUEST_LOCKED_COLOR = new ColorProperty("quest_locked_color", 0xFF505050);
    public static final ColorProperty QUEST_SELECTED_COLOR = new ColorProperty("quest_selected_color", 0xFFFFC800);
    public static final DoubleProperty QUEST_SPACING = new DoubleProperty("quest_spacing", 2.0);
    public static final StringProperty EXTRA_QUEST_SHAPES = new StringProperty("extra_quest_shapes", "");
    /**
     * Flag keys are IntProperty, so a theme may write true or false and the flag arrives as 1 or
     * 0; the default 0 leaves each flag off.
     */
    public static final IntProperty SHOW_QUEST_TITLES = new IntProperty("show_quest_titles", 0);
    public static final IntProperty FULL_SCREEN_QUEST = new IntProperty("full_screen_quest", 0);
    public static final IntProperty FORCE_THEME_ICON = new IntProperty("force_theme_icon", 0);
    /**
     * Mode and direction are free strings that StringProperty.parse only trims, so a misspelt
     * value is not rejected at parse time and is returned as written.
     */
    public static final StringProperty QUEST_SHADE_MODE = new StringProperty("quest_shade_mode", "none");
    public static final StringProperty QUEST_SHADE_DIRECTION = new StringProperty("quest_shade_direction", "down_right");
    public static final DoubleProperty QUEST_SHADE_STRENGTH = new DoubleProperty("quest_shade_strength", 0.3);
    public static final ColorProperty QUEST_SHADE_COLOR = new ColorProperty("quest_shade_color", 0xFF000000);

    // Dependency lines
    public static final ColorProperty DEPENDENCY_LINE_COMPLETED_COLOR = new ColorProperty("dependency_line_completed_color", 0xFF56FF56);
    public static final ColorProperty DEPENDENCY_LINE_UNCOMPLETED_COLOR = new ColorProperty("dependency_line_uncompleted_color", 0xFFB0B0B0);
    public static final ColorProperty DEPENDENCY_LINE_UNAVAILABLE_COLOR = new ColorProperty("dependency_line_unavailable_color", 0xFF505050);
    public static final ColorProperty DEPENDENCY_LINE_REQUIRES_COLOR = new ColorProperty("dependency_line_requires_color", 0xFF00C8FF);
    public static final ColorProperty DEPENDENCY_LINE_REQUIRED_FOR_COLOR = new ColorProperty("dependency_line_required_for_color", 0xFFFF8C00);
    public static final DoubleProperty DEPENDENCY_LINE_THICKNESS = new DoubleProperty("dependency_line_thickness", 0.17);
    public static final DoubleProperty DEPENDENCY_LINE_SELECTED_SPEED = new DoubleProperty("dependency_line_selected_speed", 1.0);
    public static final DoubleProperty DEPENDENCY_LINE_UNSELECTED_SPEED = new DoubleProperty("dependency_line_unselected_speed", 0.4);
    public static final IconProperty DEPENDENCY_LINE_TEXTURE = new IconProperty("dependency_line_texture", "");

    // Backgrounds (background_path, _tile_size and _tint are composed into "background" by the theme editor)
    public static final IconProperty BACKGROUND = new IconProperty("background", "");
    /**
     * These three are keys in their own right as well, so byName("background_tint") returns a
     * property even though the editor folds all three into BACKGROUND.
     */
    public static final StringProperty BACKGROUND_PATH = new StringProperty("background_path", "");
    /**
     * A tile size written as "16.5" parses to 16 through IntProperty's decimal fallback, and
     * "true" gives 1.
     */
    public static final IntProperty BACKGROUND_TILE_SIZE = new IntProperty("background_tile_size", 0);
    public static final ColorProperty BACKGROUND_TINT = new ColorProperty("background_tint", 0xFFFFFFFF);
    public static final IconProperty QUEST_VIEW_BACKGROUND = new IconProperty("quest_view_background", "");
    /**
     * IconProperty defaults are strings, not ints; across this class they are empty, "builtin" or
     * a "#" colour string, and IconProperty handles all three forms.
     */
    public static final IconProperty CHAPTER_PANEL_BACKGROUND = new IconProperty("chapter_panel_background", "#C0101010");
    public static final IconProperty CHAPTER_ROW_SELECTED = new IconProperty("chapter_row_selected", "#40FFFFFF");
    public static final IconProperty CHAPTER_ROW_HOVER = new IconProperty("chapter_row_hover", "");
    public static final IconProperty SCROLL_BAR_BACKGROUND = new IconProperty("scroll_bar_background", "");
    public static final IconProperty SCROLL_BAR = new IconProperty("scroll_bar", "");

    // Icons
    public static final IconProperty ICON = new IconProperty("icon", "");
    public static final IconProperty CHECK_ICON = new IconProperty("check_icon", "builtin");
    public static final IconProperty LOCK_ICON = new IconProperty("lock_icon", "builtin");
    public static final IconProperty HIDDEN_ICON = new IconProperty("hidden_icon", "builtin");
    public static final IconProperty CHECKMARK_TASK_ACTIVE = new IconProperty("checkmark_task_active", "");
    public static final IconProperty CHECKMARK_TASK_INACTIVE = new IconProperty("checkmark_task_inactive", "");
    public static final IconProperty PIN_ICON_ON = new IconProperty("pin_icon_on", "#FFFFC800");
    public static final IconProperty PIN_ICON_OFF = new IconProperty("pin_icon_off", "#FF606060");
    public static final IconProperty SIDEBAR_ARROW_EXPANDED = new IconProperty("sidebar_arrow_expanded", "#FFAAAAAA");
    public static final IconProperty SIDEBAR_ARROW_COLLAPSED = new IconProperty("sidebar_arrow_collapsed", "#FF555555");
    public static final IconProperty ALERT_ICON = new IconProperty("alert_icon", "#FFFF5555");
    public static final IconProperty CLOSE_ICON = new IconProperty("close_icon", "#FF888888");

    // Entity icons
    public static final DoubleProperty ENTITY_ICON_BASE_FIT = new DoubleProperty("entity_icon_base_fit", 0.8);
    public static final DoubleProperty ENTITY_ICON_MIN_SCALE = new DoubleProperty("entity_icon_min_scale", 1.0);
    public static final DoubleProperty ENTITY_ICON_MAX_SCALE = new DoubleProperty("entity_icon_max_scale", 48.0);
    public static final DoubleProperty ENTITY_ICON_SPIN_SPEED = new DoubleProperty("entity_icon_spin_speed", 0.0);
    public static final DoubleProperty ENTITY_ICON_BOB_AMPLITUDE = new DoubleProperty("entity_icon_bob_amplitude", 0.0);
    public static final DoubleProperty ENTITY_ICON_BOB_SPEED = new DoubleProperty("entity_icon_bob_speed", 1.0);

    /**
     * Protected and empty: the class is only a holder of static constants, though subclasses can
     * still be declared.
     */
    protected ThemeProperties() { }

    /** The property for a theme key (any case), or null. */
    public static ThemeProperty<?> byName(String key) {
        return key == null ? null : ThemeProperty.lookup(key.trim().toLowerCase(Locale.ROOT));
    }
}
