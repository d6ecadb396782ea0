/*
 * Provides an in-game editor that turns every ThemeProperty constant found on ThemeProperties into
 * an editable row, grouped under category tabs in a right-hand panel, beside a small preview drawn
 * on the left. Editors are keyed by a display label built from each property key, and saving, live
 * preview, JSON export and import all walk that label map, translating labels back to engine keys
 * through propertyKeyByLabel. Each edit sets previewDirty, and the render pass then rebuilds a
 * theme from the editors' text form and installs it as QuestTheme.instance at most once per 120
 * ms. Load, Reset and Preset replace QuestTheme.instance first and only then rebuild the editors,
 * so the new editors are seeded after the new theme is in place.
 */
package org.braretec.questory.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.braretec.questory.client.UiScaleUtil;
import org.braretec.questory.client.rendering.AnimationHelper;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.shaded.slf4j.Logger;
import org.braretec.questory.shaded.slf4j.LoggerFactory;
import org.braretec.questory.theme.QuestTheme;
import org.braretec.questory.theme.ThemeLoader;
import org.braretec.questory.theme.property.DoubleProperty;
import org.braretec.questory.theme.property.IconProperty;
import org.braretec.questory.theme.property.IntProperty;
import org.braretec.questory.theme.property.StringProperty;
import org.braretec.questory.theme.property.ThemeProperties;
import org.braretec.questory.theme.property.ThemeProperty;

/**
 * Advanced GUI for editing quest themes/skins.
 * Theme properties are discovered dynamically from ThemeProperties.
 */
public class ThemeEditorScreen extends Screen {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeEditorScreen.class);
    
    /**
     * Screen shown again when the editor leaves through m_7379_ or the Apply & Back button.
     */
    private final Screen parent;
    /**
     * Theme that this screen last loaded, reset, saved or was given. The live preview installs its
     * own parsed themes into QuestTheme.instance without updating this field.
     */
    private QuestTheme currentTheme;
    /**
     * Fallback name that the name box is filled with when widgets are built. Preset and Import
     * overwrite it, but Load does not.
     */
    private String themeName = "custom_theme";
    
    // Dynamic property editors
    private final Map<String, PropertyEditor> propertyEditors = new HashMap<>();
    /**
     * Tab order follows insertion: the six defaults from the constructor come first, then each new
     * category returned by categorizeKey in discovery order. The list is never cleared, so it only
     * grows.
     */
    private final List<String> propertyCategories = new ArrayList<>();
    // Property labels per category and keys per label
    private final Map<String, String> propertyCategoryByLabel = new HashMap<>();
    /**
     * Maps a display label back to the engine key used in saved files and in the live preview. It
     * shares its keys with propertyEditors and propertyCategoryByLabel, and all three are rebuilt
     * together.
     */
    private final Map<String, String> propertyKeyByLabel = new HashMap<>();
    // Tooltip descriptions (multi-line)
    private final Map<String, List<String>> propertyDescriptions = new HashMap<>();
    
    // UI Elements
    private EditBox themeNameBox;
    /**
     * Filters the rows of the selected tab by a case-insensitive substring match on the label. It
     * is read on every frame, so it needs no change listener.
     */
    private EditBox propertySearchBox;
    // Slot used while interacting with a slider for mouse dragging
    private EditorSlot draggingSliderSlot = null;
    /**
     * Set together with draggingSliderSlot when a slider row is left-clicked, and cleared together
     * with it on any mouse release. Drag updates require both.
     */
    private boolean draggingSlider = false;
    
    // Layout constants
    private static final int PANEL_WIDTH = 300;
    private static final int PREVIEW_WIDTH = 400;
    private static final int SPACING = 10;
    
    // Scroll for properties list
    private int scrollOffset = 0;
    /**
     * Largest allowed scrollOffset. renderEditorPanel recomputes it on each frame from the rows it
     * laid out, and the wheel handler clamps against it.
     */
    private int maxScroll = 0;
    /**
     * Top edge of the scrolling row band. Clicks, wheel events and drags reach editors only when
     * the pointer is between this value and contentBottomY.
     */
    private int contentTopY = 200; // computed in init
    private int contentBottomY = 0; // computed in init

    /**
     * Only rows whose category string equals this value are drawn. The widget builder resets it to
     * the first tab.
     */
    private String selectedCategory = "Quest Appearance";
    /**
     * Hit boxes of the rows actually drawn in the last frame. The list is rebuilt on each frame,
     * so clicks can only reach rows that were on screen.
     */
    private final List<EditorSlot> visibleEditorSlots = new ArrayList<>();

    // Inline text editing support
    private EditBox activeTextEditor = null;
    /**
     * Slot that the overlay text box writes back to on commit. It and activeTextEditor are set and
     * cleared as a pair.
     */
    private EditorSlot activeTextSlot = null;
    // Live preview
    private boolean previewDirty = true;
    /**
     * Time in ms of the last live apply. Together with previewDirty it limits rebuilding the theme
     * to once per 120 ms.
     */
    private long lastPreviewUpdate = 0L;

    /**
     * Starts from a fresh default QuestTheme. QuestTheme.instance is not touched here.
     */
    public ThemeEditorScreen(Screen parent) {
        super(Component.m_237113_("Theme Editor"));
        this.parent = parent;
        this.currentTheme = new QuestTheme(); // Start with default theme
        // Seeds the default tab list once per screen object, before any widget exists.
        initializePropertyCategories();
    }
    
    /**
     * Constructor for loading an existing theme.
     */
    public ThemeEditorScreen(Screen parent, QuestTheme theme, String name) {
        // Runs the one-argument constructor first, so the default categories are in place and
        // currentTheme briefly holds a default theme before the given one replaces it.
        this(parent);
        this.currentTheme = theme;
        // Editors are built in init from the live instance, so the given theme is made live here.
        if (theme != null) {
            QuestTheme.instance = theme;
            theme.clearCache();
        }
        this.themeName = name;
    }
    
    /**
     * Adds the six built-in tabs. assignPropertyCategories adds the same six again only if the
     * list is empty.
     */
    private void initializePropertyCategories() {
        // Default categories; more may be added when editors are created
        propertyCategories.add("Quest Appearance");
        propertyCategories.add("Colors");
        propertyCategories.add("Dependency Lines");
        propertyCategories.add("Background");
        propertyCategories.add("Icons");
        propertyCategories.add("Animation");
    }
    
    /**
     * Builds every widget: the name box, one tab button per category known at this point, the
     * search box and two rows of action buttons. It then discovers the property editors and their
     * descriptions. The tab loop runs before initializePropertyEditors, so it covers only the
     * categories in the list at that moment. Panel widgets start at f_96543_ - PANEL_WIDTH +
     * SPACING on the x axis.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        UiScaleUtil.warnIfEditorScaleNotOne(this, "theme_editor");
        
        // Theme name input
        themeNameBox = new EditBox(this.f_96547_, this.f_96543_ - PANEL_WIDTH + SPACING, 30, 
            PANEL_WIDTH - 20, 20, Component.m_237113_("Theme Name"));
        themeNameBox.m_94144_(themeName);
        themeNameBox.m_94199_(50);
        this.m_142416_(themeNameBox);
        
        // Property categories tabs
        int tabY = 60;
        // Tabs stack 25 px apart from y = 60. With the six defaults, the last tab sits at y = 185
        // and tabY ends at 210.
        for (String category : propertyCategories) {
            // Each lambda captures its own category string, so every tab selects a fixed category
            // even if the list grows later.
            Button tabButton = Button.m_253074_(
                Component.m_237113_(category),
                b -> selectCategory(category)
            ).m_252987_(this.f_96543_ - PANEL_WIDTH + SPACING, tabY, PANEL_WIDTH - 20, 20).m_253136_();
            this.m_142416_(tabButton);
            tabY += 25;
        }

        // Search box for filtering properties
        propertySearchBox = new EditBox(this.f_96547_, this.f_96543_ - PANEL_WIDTH + SPACING, tabY + 5, PANEL_WIDTH - 20, 18, Component.m_237113_("Search"));
        // The search box sits 5 px below the last tab, at y = 215 with the six defaults.
        // contentTopY is derived from its m_252907_ and m_93694_ values plus 8, so each extra tab
        // pushes the scrolling rows down by 25 px.
        propertySearchBox.m_94144_("");
        this.m_142416_(propertySearchBox);

        // Content area bounds: below search box to above bottom buttons
        contentTopY = propertySearchBox.m_252907_() + propertySearchBox.m_93694_() + 8;
        // The space this reserves holds the two action rows, placed at f_96544_ - 30 and f_96544_
        // - 56.
        contentBottomY = this.f_96544_ - 60; // leave room for actions
        
        // Action buttons at bottom
        int buttonY = this.f_96544_ - 30;
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Save Theme"),
            b -> saveTheme()
        ).m_252987_(this.f_96543_ - PANEL_WIDTH + SPACING, buttonY, 90, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Load"),
            b -> loadTheme()
        ).m_252987_(this.f_96543_ - PANEL_WIDTH + SPACING + 90, buttonY, 60, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Reset"),
            b -> resetTheme()
        ).m_252987_(this.f_96543_ - PANEL_WIDTH + SPACING + 160, buttonY, 60, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Close"),
            b -> this.m_7379_()
        ).m_252987_(this.f_96543_ - PANEL_WIDTH + SPACING + 230, buttonY, 50, 20).m_253136_());

        // Apply & Back: save then return to parent
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Apply & Back"),
            b -> { saveTheme(); if (this.f_96541_ != null) this.f_96541_.m_91152_(parent); }
        ).m_252987_(this.f_96543_ - PANEL_WIDTH - 120, buttonY, 110, 20).m_253136_());

        // Row 2 actions
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Preset"),
            b -> loadNextPreset()
        ).m_252987_(this.f_96543_ - PANEL_WIDTH + SPACING, buttonY - 26, 70, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Export JSON"),
            b -> exportThemeJson()
        ).m_252987_(this.f_96543_ - PANEL_WIDTH + SPACING + 75, buttonY - 26, 100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Import JSON"),
            b -> importThemeJson()
        ).m_252987_(this.f_96543_ - PANEL_WIDTH + SPACING + 180, buttonY - 26, 100, 20).m_253136_());
        
    // First, populate all property editors dynamically
    initializePropertyEditors();
    // Descriptions are keyed by engine key, not by label, so they do not depend on the editors
    // built just above.
    initializePropertyDescriptions();
    // Then organize them into categories in the panel
    assignPropertyCategories();
    // Default to first category
    if (!propertyCategories.isEmpty()) {
            // The list always holds at least the defaults by now, so this selects its first entry.
            selectedCategory = propertyCategories.get(0);
    }
    }
    
    /**
     * Rebuilds every editor from the public fields of ThemeProperties. Each field holding a
     * ThemeProperty becomes one row: the two shade keys get fixed-option dropdowns, colors get a
     * palette swatch, ints and doubles get text-entered numbers, and icons and strings get plain
     * text; any other type is skipped. Each seed is whatever the property's get() returns at this
     * moment, which is why callers replace QuestTheme.instance before calling this. An exception
     * stops discovery at that field and is only logged, leaving the editors found so far.
     */
    private void initializePropertyEditors() {
        // All three label maps are cleared together so that no label survives from a previous
        // theme. propertyCategories is kept.
        propertyEditors.clear();
        propertyCategoryByLabel.clear();
        propertyKeyByLabel.clear();
        // Reflect over ThemeProperties to auto-discover all constants of supported types
        try {
            Field[] fields = ThemeProperties.class.getFields();
            for (Field f : fields) {
                // f.get is called with a null receiver, so only static fields can be read. A
                // non-static public field throws, which ends the loop through the catch below.
                Object prop = f.get(null);
                // Fields whose value is not a ThemeProperty, including null values, are skipped.
                if (!(prop instanceof ThemeProperty<?> tp)) continue;

                String key = tp.getName();
                // For example, quest_shade_strength becomes the label "Quest Shade Strength".
                String display = toDisplayLabel(key);
                PropertyEditor editor;
                // The two shade keys are matched before the type checks, so they get a dropdown
                // whatever property class backs them. A non-string property here seeds the
                // fallback option instead.
                if ("quest_shade_mode".equals(key)) {
                    String seed = (prop instanceof StringProperty sp) ? sp.get() : "linear";
                    // A seed that matches none of the options leaves the dropdown on its first
                    // entry, "none". The same applies to "down_right" for the direction dropdown
                    // below.
                    editor = new DropdownEditor(key, seed, new String[]{"none","linear","radial"});
                } else if ("quest_shade_direction".equals(key)) {
                    String seed = (prop instanceof StringProperty sp) ? sp.get() : "down_right";
                    editor = new DropdownEditor(key, seed, new String[]{"down_right","down","right","up_left","up","left","up_right","down_left"});
                } else if (prop instanceof org.braretec.questory.theme.property.ColorProperty) {
                    int seed = ((org.braretec.questory.theme.property.ColorProperty) prop).get();
                    editor = new ColorEditor(key, seed);
                } else if (prop instanceof IntProperty ip) {
                    int seed = ip.get();
                    editor = new NumberEditor(key, String.valueOf(seed), true);
                } else if (prop instanceof DoubleProperty dp) {
                    double seed = dp.get();
                    // Double seeds are shortened by trimDouble, so 0.25 shows as "0.25" rather
                    // than "0.2500".
                    editor = new NumberEditor(key, trimDouble(seed), false);
                } else if (prop instanceof IconProperty ic) {
                    IconProperty.IconData data = ic.get();
                    // A null icon becomes an empty string, so the text row shows nothing rather
                    // than the word null.
                    String seed = (data == null) ? "" : data.toString();
                    editor = new TextEditor(key, seed);
                } else if (prop instanceof StringProperty sp) {
                    String seed = sp.get();
                    editor = new TextEditor(key, seed);
                } else {
                    continue; // unsupported type
                }

                // Two keys that produce the same label, such as quest_color and quest__color,
                // share one slot in each map, and the field read later wins in all three.
                propertyEditors.put(display, editor);
                propertyKeyByLabel.put(display, key);
                // Decide category
                String cat = categorizeKey(key, prop);
                // The category is stored under the label, the same key that propertyEditors uses,
                // so the panel can filter rows by label alone.
                propertyCategoryByLabel.put(display, cat);
                if (!propertyCategories.contains(cat)) {
                    propertyCategories.add(cat);
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so that a faulty field cannot stop the screen from opening. The
            // editor set may then be partial.
            LOGGER.error("Failed to build editors from ThemeProperties", t);
        }
    }

    /**
     * Switching tabs resets scrolling to the top. A null category keeps the current tab but still
     * resets the scroll.
     */
    private void selectCategory(String category) {
        if (category != null) selectedCategory = category;
        scrollOffset = 0;
        // This marks the preview for rebuilding even though no value changed. The next throttled
        // frame re-applies the theme.
        previewDirty = true;
    }
    
    /**
     * Only acts when the list is empty. Since the constructor already adds the defaults, this adds
     * nothing for a normally built screen.
     */
    private void assignPropertyCategories() {
        // If empty, fall back to the default categories
        if (propertyCategories.isEmpty()) {
            propertyCategories.add("Quest Appearance");
            propertyCategories.add("Colors");
            propertyCategories.add("Dependency Lines");
            propertyCategories.add("Background");
            propertyCategories.add("Icons");
            propertyCategories.add("Animation");
        }
    }
    
    /**
     * Writes the editors to config/questory/themes/<name>.txt in the "key: value" form that
     * ThemeLoader reads. It then reloads that file through ThemeLoader.loadTheme and installs the
     * result as QuestTheme.instance, so the saved text, not the editors, is what goes live. The
     * name is also stored as customThemeName and the config is saved. Any failure is logged and
     * reported through m_213846_, and the steps after it do not run, so a failed write leaves the
     * previous live theme and config as they were.
     */
    private void saveTheme() {
        String name = themeNameBox.m_94155_();
        if (name.isEmpty()) {
            // An empty name box falls back to custom_theme. Files.newBufferedWriter truncates any
            // existing file with the same name.
            name = "custom_theme";
        }
        
        try {
            Path configDir = Paths.get("config", "questory", "themes");
            Files.createDirectories(configDir);

            Path themePath = configDir.resolve(name + ".txt");

            try (BufferedWriter writer = Files.newBufferedWriter(themePath)) {
                // Write theme header
                writer.write("// Questory Theme: " + name);
                writer.newLine();
                writer.write("// Generated by Theme Editor");
                writer.newLine();
                // All keys go under one "[*]" section header, the same header that
                // applyInMemoryThemeFromEditors starts its lines with.
                writer.newLine();

                // Write all properties dynamically
                writer.write("[*]");
                writer.newLine();

                // Engine keys and their properties
                for (Map.Entry<String, PropertyEditor> entry : propertyEditors.entrySet()) {
                    // Rows are written in HashMap order, so the key order in the file is not
                    // stable from run to run.
                    String display = entry.getKey();
                    Object value = entry.getValue().getValue();
                    if (value == null) continue;
                    String engineKey = mapDisplayToThemeKey(display);
                    // A label with no key mapping is skipped rather than written with a null key.
                    if (engineKey == null || engineKey.isEmpty()) continue;

                    // For example, a color of 0xFF2E1A00 is written as "quest_shade_color:
                    // #FF2E1A00".
                    String valueStr = formatPropertyValue(value);
                    writer.write(engineKey + ": " + valueStr);
                    writer.newLine();
                }

                // Compose background: path [; tile_size=N] [; color=#AARRGGBB]
                String bgPath = (String) getEditorValue("Background Path");
                // Values are looked up by label, and a missing label gives null. A value of
                // another type fails the cast with ClassCastException, which the outer catch
                // reports.
                Number tileSize = (Number) getEditorValue("Background Tile Size");
                Integer tint = (Integer) getEditorValue("Background Tint");
                String bgValue = buildBackgroundIconString(bgPath, tileSize, tint);
                // No background line is written when there is no path.
                if (bgValue != null) {
                    writer.write("background: " + bgValue);
                    writer.newLine();
                }
            }

            LOGGER.info("Saved theme to: {}", themePath);
            // Load the saved theme as the live theme so the game uses it immediately
            currentTheme = ThemeLoader.loadTheme(themePath);
            // The reloaded theme replaces both currentTheme and the live instance, and clearCache
            // runs on the new instance.
            QuestTheme.instance = currentTheme;
            QuestTheme.instance.clearCache();

            // Persist Theme Name as preferred theme
            QuestoryConfig cfg = QuestoryConfig.getInstance();
            // customThemeName gets the name actually used for the file, including the custom_theme
            // fallback.
            cfg.customThemeName = name;
            // The config is saved under the relative config directory, the same root that the
            // themes folder uses.
            QuestoryConfig.save(Paths.get("config"));

            // A message is sent only when f_96541_ and its f_91074_ are both non-null. Otherwise
            // the save still completes, with only the log entry.
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Theme saved: " + themePath.getFileName()));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to save theme", e);
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Failed to save theme: " + e.getMessage()));
            }
        }
    }

    /**
     * Returns null for a label with no engine key.
     */
    private String mapDisplayToThemeKey(String displayName) {
        return propertyKeyByLabel.get(displayName);
    }

    private Object getEditorValue(String displayName) {
        PropertyEditor ed = propertyEditors.get(displayName);
        return ed == null ? null : ed.getValue();
    }

    /**
     * Builds "path[; tile_size=N][; color=#AARRGGBB]". For example, path "a/b.png", size 16.4 and
     * tint 0x80FFFFFF give "a/b.png; tile_size=16; color=#80FFFFFF".
     */
    private String buildBackgroundIconString(String path, Number tileSizeValue, Integer tint) {
        // A null or empty path means there is no background value at all.
        if (path == null || path.isEmpty()) return null;
        StringBuilder sb = new StringBuilder(path.trim());
        if (tileSizeValue != null) {
            // Rounds the tile size and floors negatives to 0, and a size of 0 drops the part. For
            // example, 15.6 becomes 16, while -3 becomes 0 and is omitted.
            int ts = Math.max(0, (int) Math.round(tileSizeValue.doubleValue()));
            if (ts > 0) sb.append("; tile_size=").append(ts);
        }
        if (tint != null) {
            // Accept ARGB; if alpha is zero, skip to avoid invisible tint
            int a = (tint >> 24) & 0xFF;
            if (a != 0) {
                sb.append("; color=").append(String.format("#%08X", tint));
            }
        }
        return sb.toString();
    }
    
    /**
     * Turns an editor value into theme-file text by its runtime type. Any Integer becomes
     * eight-digit uppercase hex with alpha first, a Float gets two decimals, a Double goes through
     * trimDouble, and everything else, Boolean and String included, uses toString. Color, number
     * and dropdown editors therefore share one formatting path.
     */
    private String formatPropertyValue(Object value) {
        if (value instanceof Integer) {
            // Convert to hex color
            int color = (Integer) value;
            // For example, -16777216 (0xFF000000) formats as "#FF000000", because %X prints the
            // two's-complement bits of a negative int.
            return String.format("#%08X", color);
        } else if (value instanceof Float) {
            // Format float to 2 decimal places
            return String.format("%.2f", (Float) value);
        } else if (value instanceof Double) {
            return trimDouble((Double) value);
        } else if (value instanceof Boolean) {
            return value.toString();
        }
        return value.toString();
    }

    /**
     * Formats with Locale.ROOT so the decimal mark is always ".", which the stripping loop relies
     * on. For example, 0.25 becomes "0.2500" and then "0.25"; 2.0 becomes "2.0000", then "2.",
     * then "2"; 1/3 gives "0.3333".
     */
    private String trimDouble(double d) {
        // up to 4 decimals, strip trailing zeros
        String s = String.format(java.util.Locale.ROOT, "%.4f", d);
        // The loop stops once the "." itself is removed, so zeros before the point survive:
        // "10.0000" ends as "10".
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
            s = s.substring(0, s.length() - 1);
        }
        // This is only a guard, since the formatted text always has a digit before the point.
        return s.isEmpty() ? "0" : s;
    }

    /**
     * Splits on underscores, capitalises the first letter of each non-empty part and joins the
     * parts with single spaces. Doubled, leading or trailing underscores leave no extra spaces,
     * and the rest of each part keeps its case.
     */
    private String toDisplayLabel(String key) {
        // quest_not_started_color -> Quest Not Started Color
        String[] parts = key.split("_");
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            b.append(Character.toUpperCase(p.charAt(0)))
             .append(p.length() > 1 ? p.substring(1) : "")
             .append(" ");
        }
        return b.toString().trim();
    }

    /**
     * Rules are tried in order and the first match wins, so key words outrank property type.
     * dependency_line_color is a color but lands in "Dependency Lines"; quest_shade_color lands in
     * "Quest Appearance", not "Colors"; quest_pulse lands in "Quest Appearance" before the
     * animation rule is reached. Anything unmatched also goes to "Quest Appearance".
     */
    private String categorizeKey(String key, Object prop) {
        if (key.contains("dependency_line")) return "Dependency Lines";
        if (key.contains("background")) return "Background";
        if (key.startsWith("quest_shade_")) return "Quest Appearance"; // shade lives near other quest appearance props
        if (prop instanceof IconProperty) return "Icons";
        if (prop instanceof org.braretec.questory.theme.property.ColorProperty) return "Colors";
        if (key.contains("quest") || key.contains("widget") || key.contains("spacing") || key.contains("pinned")) return "Quest Appearance";
        if (key.contains("animation") || key.contains("pulse")) return "Animation";
        return "Quest Appearance";
    }
    
    /**
     * Loads the first .txt file that Files.list returns from the themes folder, in whatever order
     * the file system gives. It installs that theme as QuestTheme.instance and rebuilds the
     * editors from it. The name box and themeName are left unchanged, so a later save uses the old
     * name.
     */
    private void loadTheme() {
        // Simple auto-load: find first theme in config/questory/themes
        try {
            Path themesDir = Paths.get("config", "questory", "themes");
            if (!Files.exists(themesDir)) {
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    this.f_96541_.f_91074_.m_213846_(Component.m_237113_("No themes directory found"));
                }
                return;
            }
            
            java.util.List<String> themes = new ArrayList<>();
            // Names are stored without the extension, and the extension is added back when the
            // path is resolved.
            Files.list(themesDir)
                .filter(p -> p.toString().endsWith(".txt"))
                .forEach(p -> themes.add(p.getFileName().toString().replace(".txt", "")));
            
            if (themes.isEmpty()) {
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    this.f_96541_.f_91074_.m_213846_(Component.m_237113_("No themes found in " + themesDir));
                }
                return;
            }
            
            // Load first theme
            String themeToLoad = themes.get(0);
            // The live instance changes here and the editors are rebuilt from it.
            Path themePath = themesDir.resolve(themeToLoad + ".txt");
            currentTheme = ThemeLoader.loadTheme(themePath);
            QuestTheme.instance = currentTheme;
            QuestTheme.instance.clearCache();
            // Editors are rebuilt after the instance swap so their seeds come from the loaded
            // file. The scroll position and the selected tab are kept.
            initializePropertyEditors();
            previewDirty = true;
            
            LOGGER.info("Loaded theme: {}", themeToLoad);
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Loaded theme: " + themeToLoad + " (" + themes.size() + " available)"));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load theme", e);
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Failed to load theme: " + e.getMessage()));
            }
        }
    }
    
    /**
     * Discards all edits in favour of a new default QuestTheme and reseeds the editors from it.
     * Nothing on disk changes.
     */
    private void resetTheme() {
        currentTheme = new QuestTheme();
        QuestTheme.instance = currentTheme;
        QuestTheme.instance.clearCache();
        initializePropertyEditors();
    previewDirty = true;
    }
    
    /**
     * Draws both panels before super, so the buttons and text boxes appear on top of them, then
     * draws the title, then runs the throttled live apply. Because the apply runs after drawing, a
     * change shows at the earliest on the following frame, and at most once per 120 ms while edits
     * keep coming.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        this.m_280273_(graphics);
        
        // Editor panel (right side)
        renderEditorPanel(graphics, mouseX, mouseY);

        // Preview panel (left side)
        renderPreviewPanel(graphics, mouseX, mouseY);
        
        // Render widgets (text fields, buttons, etc.)
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        // Title
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFFFF);

        // Update live preview if dirty and throttled
        if (previewDirty && System.currentTimeMillis() - lastPreviewUpdate > 120) {
            // Each apply rebuilds the whole theme from every editor, not only from the selected
            // tab.
            applyInMemoryThemeFromEditors();
            lastPreviewUpdate = System.currentTimeMillis();
            previewDirty = false;
        }
    }
    
    /**
     * Lays out the selected tab's rows 40 px apart, starting at contentTopY - scrollOffset: the
     * label at the row top and the 20 px editor box 12 px below it. Rows outside the content band,
     * or hidden by the search text, are not drawn and get no hit slot, but they still advance the
     * layout by 40 px, so a row keeps its place whether or not others match. Drawing is bracketed
     * by m_280588_ and m_280618_ on the content rectangle, and both calls are wrapped so that a
     * failure there never aborts the frame.
     */
    private void renderEditorPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = this.f_96543_ - PANEL_WIDTH;
        int panelY = 0;
        int panelHeight = this.f_96544_;
        
        // Panel background
        graphics.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + panelHeight, 0xE0000000);
        // A 2 px strip on the panel's left edge separates it from the preview side.
        graphics.m_280509_(panelX, panelY, panelX + 2, panelY + panelHeight, 0xFF404040);
        
        // Render current category properties with scroll. Clip region to avoid overlapping widgets
        visibleEditorSlots.clear();
        // recompute content bottom in case window resized
        contentBottomY = this.f_96544_ - 60;
        // Scrolling moves the first row up by scrollOffset. For example, at an offset of 100 the
        // first row starts 100 px above contentTopY and is culled.
        int propertyY = contentTopY - scrollOffset;
        int panelLeft = this.f_96543_ - PANEL_WIDTH;
        // The clip bottom is kept at least 1 px below the top, so the rectangle never has zero or
        // negative height on a very small window.
        try { graphics.m_280588_(panelLeft, contentTopY, panelLeft + PANEL_WIDTH, Math.max(contentTopY + 1, contentBottomY)); } catch (Throwable ignored) {}
        // The query is trimmed and lower-cased once per frame. Labels are lower-cased too, so
        // matching ignores case.
        String searchQ = (propertySearchBox != null) ? propertySearchBox.m_94155_().trim().toLowerCase() : "";
        for (Map.Entry<String, PropertyEditor> entry : propertyEditors.entrySet()) {
            String label = entry.getKey();
            String cat = propertyCategoryByLabel.getOrDefault(label, "");
            if (!cat.equals(selectedCategory)) continue;
            // Apply quick text filter if present
            if (!searchQ.isEmpty() && !label.toLowerCase().contains(searchQ)) {
                // Skip rendering and hit-slot construction
                propertyY += 40;
                continue;
            }

            // Determine if this row intersects the visible content viewport
            int rowTop = propertyY;
            int rowBottom = propertyY + 40;
            // Partly visible rows are still drawn; only rows lying entirely above or below the
            // band are skipped.
            if (rowBottom <= contentTopY || rowTop >= contentBottomY) { propertyY += 40; continue; }

        PropertyEditor editor = entry.getValue();
            // Property label
            int labelX = panelLeft + 10;
            graphics.m_280488_(this.f_96547_, label, labelX, propertyY, 0xFFFFFFFF);
            // Tooltip on hover over label
            String key = propertyKeyByLabel.get(label);
            if (key != null) {
                int lw = this.f_96547_.m_92895_(label);
                // The hover zone is the label's measured width across, and a 12 px band starting 2
                // px above the text top.
                if (mouseX >= labelX && mouseX <= labelX + lw && mouseY >= propertyY - 2 && mouseY <= propertyY + 10) {
                    List<String> lines = propertyDescriptions.get(key);
                    if (lines != null && !lines.isEmpty()) {
                        // The tooltip is drawn 12 px right of and below the pointer. It is painted
                        // during the panel pass, so widgets that super draws afterwards can cover
                        // it.
                        drawTooltip(graphics, mouseX + 12, mouseY + 12, lines);
                    }
                }
            }

            int edX = panelLeft + 10;
            int edY = propertyY + 12;
            int edW = PANEL_WIDTH - 20;
            int edH = 20;
            editor.render(graphics, edX, edY, edW, edH, mouseX, mouseY);
            // The slot records the exact box the editor was drawn in, which the click and drag
            // handlers use for hit tests and slider math.
            visibleEditorSlots.add(new EditorSlot(label, editor, edX, edY, edW, edH));
            propertyY += 40;
        }
        // Update scroll bounds (total content height vs visible height)
        int viewportH = Math.max(0, contentBottomY - contentTopY);
        // For example, with scrollOffset 0, eight rows and a 220 px band, contentH is 320 and
        // maxScroll is 100.
        int contentH = Math.max(0, (propertyY - contentTopY));
        this.maxScroll = Math.max(0, contentH - viewportH);

        try { graphics.m_280618_(); } catch (Throwable ignored) {}
    }

    /**
     * Tooltip text keyed by engine key. A key without an entry simply shows no tooltip.
     */
    private void initializePropertyDescriptions() {
        propertyDescriptions.clear();
        propertyDescriptions.put("extra_quest_shapes", List.of(
            "CSV list of additional shape names to enable.",
            "Built-ins: square, circle, rsquare, diamond, hexagon, octagon,", 
            "heart, gear, pentagon, star, triangle, oval, cross, shield, arrow.",
            "Example: diamond, pentagon, hexagon",
            "Notes: names are case-insensitive; unknown names are ignored."
        ));

        propertyDescriptions.put("full_screen_quest", List.of(
            "0 = quest details open in a side panel (default)",
            "1 = quest details open full-screen"
        ));

        // Quest shading configuration
        propertyDescriptions.put("quest_shade_mode", List.of(
            "Shading style applied over quest backgrounds:",
            "- none: disable shading",
            "- linear: directional gradient (uses Quest Shade Direction)",
            "- radial: center-out gradient"
        ));

        propertyDescriptions.put("quest_shade_direction", List.of(
            "Direction for linear mode only:",
            "down_right, down, right, up_left, up, left, up_right, down_left",
            "Default: down_right"
        ));

        propertyDescriptions.put("quest_shade_strength", List.of(
            "Shading intensity 0.0 \u2013 1.0.",
            "Typical values: 0.20 \u2013 0.40.",
            "0 disables shading even if mode is set."
        ));

        propertyDescriptions.put("quest_shade_color", List.of(
            "Tint color for the shade (ARGB).",
            "Use with Shade Strength to control overall darkness and hue.",
            "Examples: warm = #FF2E1A00, cool = #FF001A2E, neutral = #FF000000"
        ));

        // Descriptions for common keys
        propertyDescriptions.put("icon", List.of(
            "Default quest icon when none is supplied.",
            "Value: resource path or 'builtin'"
        ));
        propertyDescriptions.put("quest_view_background", List.of(
            "Background texture for the quest view panel.",
            "Empty = use default"
        ));
        propertyDescriptions.put("quest_not_started_color", List.of(
            "Overlay color for quests that haven't been started."
        ));
        propertyDescriptions.put("checkmark_task_active", List.of(
            "Icon shown on tasks that are currently active/being progressed.",
            "Empty = use default"
        ));
        propertyDescriptions.put("checkmark_task_inactive", List.of(
            "Icon shown on tasks that are not currently active.",
            "Empty = use default"
        ));
    }

    /**
     * The box size follows the text: the widest line plus 5 px padding on each side, and 10 px per
     * line plus padding, so three lines make a box 40 px tall. The position is not clamped to the
     * screen.
     */
    private void drawTooltip(GuiGraphics g, int x, int y, List<String> lines) {
        if (lines == null || lines.isEmpty()) return;
        int maxW = 0;
        for (String s : lines) maxW = Math.max(maxW, this.f_96547_.m_92895_(s));
        int pad = 5;
        int w = maxW + pad * 2;
        int h = lines.size() * 10 + pad * 2;
        // background
        g.m_280509_(x, y, x + w, y + h, 0xE0151515);
        // Four 1 px edges in a lighter grey frame the box.
        g.m_280509_(x, y, x + w, y + 1, 0xFF404040);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF404040);
        g.m_280509_(x, y, x + 1, y + h, 0xFF404040);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF404040);
        int ty = y + pad;
        for (String s : lines) {
            g.m_280488_(this.f_96547_, s, x + pad, ty, 0xFFFFFFFF);
            ty += 10;
        }
    }

    /**
     * Renders every editor as "key: value" lines under a "[*]" header and parses them with
     * ThemeLoader.parseTheme, so the preview goes through the same parser as a saved file. The
     * result replaces QuestTheme.instance but not currentTheme. The background line that saveTheme
     * composes is not part of this text. Failures are only logged at warn level, which leaves the
     * previous instance live.
     */
    private void applyInMemoryThemeFromEditors() {
        // Build a theme from current editors without saving to disk for live preview
        try {
            List<String> lines = new ArrayList<>();
            lines.add("[*]");
            // Quest properties via editors where keys mapped
            for (Map.Entry<String, PropertyEditor> e : propertyEditors.entrySet()) {
                // Rows without a key mapping or with a null value are left out of the preview
                // text.
                String key = propertyKeyByLabel.get(e.getKey());
                if (key == null) continue;
                Object val = e.getValue().getValue();
                if (val == null) continue;
                lines.add(key + ": " + formatPropertyValue(val));
            }
            QuestTheme theme = ThemeLoader.parseTheme(lines);
            QuestTheme.instance = theme;
            QuestTheme.instance.clearCache();
        } catch (Throwable t) {
            LOGGER.warn("Live apply failed: {}", t.toString());
        }
    }
    
    /**
     * The left panel is 400 px wide and starts at x = 10, y = 40, holding two sample nodes joined
     * by one dependency line. The first node is drawn before the line, so the line paints over its
     * top edge; the line ends at the second node's top-left corner.
     */
    private void renderPreviewPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int previewX = 10;
        int previewY = 40;
        int previewHeight = this.f_96544_ - 80;
        
        // Preview panel background
        graphics.m_280509_(previewX, previewY, previewX + PREVIEW_WIDTH, previewY + previewHeight, 0xE0000000);
        graphics.m_280509_(previewX, previewY, previewX + PREVIEW_WIDTH, previewY + 2, 0xFF404040);
        
        // Preview title
        graphics.m_280137_(this.f_96547_, "Preview", previewX + PREVIEW_WIDTH / 2, previewY + 10, 0xFFFFFF00);
        
        // Render preview quest nodes with current theme settings
        renderPreviewQuest(graphics, previewX + 50, previewY + 100, mouseX, mouseY);
        renderPreviewDependencyLine(graphics, previewX + 50, previewY + 100, previewX + 200, previewY + 200);
        renderPreviewQuest(graphics, previewX + 200, previewY + 200, mouseX, mouseY);
    }
    
    /**
     * Draws a 40 px square node: a 1 px border in the pulsing color from AnimationHelper, a dark
     * fill, the shade overlay, an inner 20 px square and a 12 px marker in the top-right corner.
     * The shade settings are read from the ThemeProperties constants on every call.
     */
    private void renderPreviewQuest(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // Simplified quest rendering for preview
        int size = 40;
        int pulseColor = AnimationHelper.getPulsingColor(0xFFFFFFFF);
        
        // Border
        graphics.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, pulseColor);
        
        // Background
        graphics.m_280509_(x, y, x + size, y + size, 0xFF404040);
        // Apply quest shading in preview so it matches in-game
        try {
            // The whole block is guarded: any Throwable from reading the properties or from
            // drawing leaves the node unshaded without stopping the frame.
            String mode = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_MODE.get();
            String dir = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_DIRECTION.get();
            double k = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_STRENGTH.get();
            int tint = org.braretec.questory.theme.property.ThemeProperties.QUEST_SHADE_COLOR.get();
            // Shading is skipped for zero or negative strength, for a null mode and for "none" in
            // any letter case, which matches the "none" dropdown option.
            if (k > 0.0 && mode != null && !"none".equalsIgnoreCase(mode)) {
                QuestShape.SQUARE.drawShadeOverlay(graphics, x, y, size, mode, dir, k, tint);
            }
        } catch (Throwable ignored) {}
        
        // Draw a simple preview icon
        graphics.m_280509_(x + 10, y + 10, x + 30, y + 30, 0xFF00FFFF);
        
    // Draw completion indicator
    int indicatorSize = 12;
    graphics.m_280509_(x + size - indicatorSize, y, x + size, y + indicatorSize, 0xFF00FF00);
    }
    
    /**
     * Draws an L-shaped 2 px line, first rightward along y1 from x1 to x2, then downward at x2
     * from y1 to y2, in the color from getAnimatedLineColor.
     */
    private void renderPreviewDependencyLine(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        // Apply animated offset for preview
        AnimationHelper.DependencyLineAnimation.getLineOffset(true, 0.001);

        // Get animated color
        int lineColor = AnimationHelper.DependencyLineAnimation.getAnimatedLineColor(0xFFFFFFFF, false, true);
        
        // Draw simple line for preview
        graphics.m_280509_(x1, y1, x2, y1 + 2, lineColor);
        graphics.m_280509_(x2 - 2, y1, x2, y2, lineColor);
    }
    
    /**
     * A wheel scroll inside the editor band moves the rows 10 px per unit of delta, clamped to
     * 0..maxScroll, and a positive delta moves back toward the top. For example, offset 30 with
     * delta 1 gives 20. Outside the band the event goes to super.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scroll properties when mouse is in the editor viewport area
        if (mouseX > this.f_96543_ - PANEL_WIDTH && mouseY >= contentTopY && mouseY <= contentBottomY) {
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - delta * 10));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
    
    /**
     * Lets super handle the click first. Then, for a left click inside the content band, it looks
     * for the drawn slot under the pointer. A slider click sets the value and starts a drag, a
     * dropdown advances one option, a boolean flips, a color steps through a fixed palette, and a
     * text or number row opens an overlay text box. When an editor handles the click this returns
     * true even if a widget also took it; otherwise it returns super's result.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Prefer default widget handling, then fall back to editor interactions when inside panel/viewport
        boolean handledByWidget = super.m_6375_(mouseX, mouseY, button);

        // Interact with editors only when within panel and content viewport
        if (mouseX > this.f_96543_ - PANEL_WIDTH && mouseY >= contentTopY && mouseY <= contentBottomY) {
            for (EditorSlot s : visibleEditorSlots) {
                if (inside(mouseX, mouseY, s)) {
                    if (s.editor instanceof SliderEditor && button == 0) {
                        // For example, on a slot 280 px wide with min 0 and max 1, a click 70 px
                        // in gives rel 0.25 and a value of 0.25, and clicks past either end clamp
                        // to min or max. Math.max(1, w) keeps a zero-width slot from dividing by
                        // zero.
                        double rel = (mouseX - s.x) / Math.max(1, s.w);
                        rel = Math.max(0, Math.min(1, rel));
                        SliderEditor se = (SliderEditor) s.editor;
                        float newVal = (float)(se.min + rel * (se.max - se.min));
                        se.current = newVal;
                        draggingSliderSlot = s;
                        draggingSlider = true;
                        previewDirty = true;
                        return true;
                    } else if (s.editor instanceof DropdownEditor && button == 0) {
                        DropdownEditor de = (DropdownEditor) s.editor;
                        // Wraps around: with three options, index 2 goes back to 0.
                        de.index = (de.index + 1) % de.options.length;
                        previewDirty = true;
                        return true;
                    } else if (s.editor instanceof BooleanEditor && button == 0) {
                        BooleanEditor be = (BooleanEditor) s.editor;
                        be.value = !be.value;
                        previewDirty = true;
                        return true;
                    } else if (s.editor instanceof ColorEditor && button == 0) {
                        ColorEditor ce = (ColorEditor) s.editor;
                        ce.color = nextPaletteColor(ce.color);
                        previewDirty = true;
                        return true;
                    } else if ((s.editor instanceof TextEditor || s.editor instanceof NumberEditor) && button == 0) {
                        // Clicking the row whose overlay is already open does nothing, so the text
                        // typed so far is kept.
                        if (activeTextSlot == null || activeTextSlot.editor != s.editor) openInlineTextEditor(s);
                        return true;
                    }
                }
            }
            return handledByWidget;
        }
        return handledByWidget;
    }

    /**
     * Only a drag that started on a slider updates it, and only while the pointer stays inside the
     * content band. It uses the slot saved at press time.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingSlider && draggingSliderSlot != null && draggingSliderSlot.editor instanceof SliderEditor) {
            if (mouseX > this.f_96543_ - PANEL_WIDTH && mouseY >= contentTopY && mouseY <= contentBottomY) {
                EditorSlot s = draggingSliderSlot;
                SliderEditor se = (SliderEditor) s.editor;
                double rel = (mouseX - s.x) / Math.max(1, s.w);
                rel = Math.max(0, Math.min(1, rel));
                se.current = (float)(se.min + rel * (se.max - se.min));
                previewDirty = true;
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Any button release ends a slider drag.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        draggingSlider = false;
        draggingSliderSlot = null;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * While an overlay text box is open, Enter commits and Esc cancels. All other keys, and every
     * key when no overlay is open, go to super.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Inline editing support
        if (activeTextEditor != null) {
            if (keyCode == 257 || keyCode == 335) { // Enter / Numpad Enter
                commitInlineTextEditor();
                return true;
            } else if (keyCode == 256) { // Esc to cancel
                cancelInlineTextEditor();
                return true;
            } else if (keyCode == 32) { // Space
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Replaces any open overlay without keeping its text. It then places a new text box exactly
     * over the slot, seeded with the editor's current text, and passes it to m_142416_ and
     * m_7522_.
     */
    private void openInlineTextEditor(EditorSlot slot) {
        cancelInlineTextEditor(); // close any previous editor
        activeTextSlot = slot;
        String seed;
        if (slot.editor instanceof TextEditor te) seed = te.text; else if (slot.editor instanceof NumberEditor ne) seed = ne.text; else seed = "";
        // Create an EditBox overlay anchored at the slot's position
        activeTextEditor = new EditBox(this.f_96547_, slot.x, slot.y, slot.w, slot.h, Component.m_237113_("Value"));
        activeTextEditor.m_94144_(seed);
        this.m_142416_(activeTextEditor);
        this.m_7522_(activeTextEditor);
    }

    /**
     * Copies the overlay's text into the editor unchanged. Number text is only parsed later, by
     * getValue, so an invalid entry is kept as typed and reads as 0.
     */
    private void commitInlineTextEditor() {
        if (activeTextSlot != null && activeTextEditor != null) {
            if (activeTextSlot.editor instanceof TextEditor) {
                ((TextEditor) activeTextSlot.editor).text = activeTextEditor.m_94155_();
                previewDirty = true;
            } else if (activeTextSlot.editor instanceof NumberEditor) {
                ((NumberEditor) activeTextSlot.editor).text = activeTextEditor.m_94155_();
                previewDirty = true;
            }
        }
        removeInlineTextEditor();
    }

    private void cancelInlineTextEditor() {
        removeInlineTextEditor();
    }

    /**
     * Does nothing when no overlay is open, so repeated commit or cancel calls have no effect.
     */
    private void removeInlineTextEditor() {
        if (activeTextEditor != null) {
            this.m_169411_(activeTextEditor);
            activeTextEditor = null;
            activeTextSlot = null;
        }
    }

    /**
     * Edges are inclusive, so a click on the right or bottom border pixel still counts.
     */
    private boolean inside(double mx, double my, EditorSlot s) {
        return mx >= s.x && mx <= s.x + s.w && my >= s.y && my <= s.y + s.h;
    }

    /**
     * Cycles through ten fixed colors, and the last entry wraps to the first. A color not in the
     * list, such as one loaded from a theme, jumps to the first entry.
     */
    private int nextPaletteColor(int current) {
        int[] palette = new int[]{0xFFFFFFFF, 0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF,
                0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFF808080, 0xFF404040};
        for (int i = 0; i < palette.length; i++) {
            if (palette[i] == current) return palette[(i + 1) % palette.length];
        }
        return palette[0];
    }

    /**
     * Per-frame record of where a row's editor was drawn. It holds the editor object itself, so
     * edits made through a slot change the editor stored in propertyEditors.
     */
    private static class EditorSlot {
        final String label;
        final PropertyEditor editor;
        final int x,y,w,h;
        EditorSlot(String label, PropertyEditor editor, int x, int y, int w, int h) {
            this.label=label; this.editor=editor; this.x=x; this.y=y; this.w=w; this.h=h;
        }
    }
    
    /**
     * Returns to the parent without saving. QuestTheme.instance keeps the last theme this screen
     * installed, whether from a live apply, a load, a reset or a preset. Nothing happens when
     * f_96541_ is null.
     */
    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }
    
    // ===== Property Editor Classes =====
    
    /**
     * Base class for property editors.
     */
    private static abstract class PropertyEditor {
        protected String propertyName;
        
        public PropertyEditor(String propertyName) {
            this.propertyName = propertyName;
        }
        
        /**
         * Each editor draws itself in the given box and reports its value as a boxed Object. The
         * runtime type drives formatPropertyValue and toJsonPrimitive: Integer for colors and int
         * numbers, Double for other numbers, Float for sliders, Boolean, or String.
         */
        public abstract void render(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY);
        public abstract Object getValue();
        /**
         * Implementations ignore values of types they do not expect, except NumberEditor, which
         * accepts any value.
         */
        public abstract void setValue(Object value);
    }
    
    /**
     * Editor for float sliders.
     */
    private static class SliderEditor extends PropertyEditor {
        /**
         * Range and position of the slider; a click maps linearly from the slot's left edge (min)
         * to its right edge (max).
         */
        private float min;
        private float max;
        private float current;

        public SliderEditor(String name, float min, float max, float defaultValue) {
            super(name);
            this.min = min;
            this.max = max;
            this.current = defaultValue;
        }

        /**
         * The handle x is x + (current - min) / (max - min) * width. For example, min 0, max 2 and
         * current 0.5 on a 200 px track put the handle 50 px in.
         */
        @Override
        public void render(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
            // Draw slider track
            graphics.m_280509_(x, y + height / 2 - 2, x + width, y + height / 2 + 2, 0xFF404040);

            // Draw handle
            int handleX = (int) (x + ((current - min) / (max - min)) * width);
            graphics.m_280509_(handleX - 3, y, handleX + 3, y + height, 0xFFFFFFFF);

            // Draw value text
            String valueStr = String.format("%.2f", current);
            // The value text is drawn 5 px to the right of the box, outside the given width.
            graphics.m_280488_(Minecraft.m_91087_().f_91062_, valueStr, x + width + 5, y + height / 2 - 4, 0xFFFFFFFF);
        }
        
        @Override
        public Object getValue() {
            return current;
        }
        
        @Override
        public void setValue(Object value) {
            if (value instanceof Number) {
                // Any Number is accepted and narrowed to float.
                current = ((Number) value).floatValue();
            }
        }
    }
    
    /**
     * Editor for color values.
     */
    private static class ColorEditor extends PropertyEditor {
        /**
         * ARGB value used both for the swatch fill and for the hex label.
         */
        private int color;

        public ColorEditor(String name, int defaultColor) {
            super(name);
            this.color = defaultColor;
        }

        /**
         * The swatch is a square as wide as the box is tall, with a 1 px border, and the hex text
         * follows 5 px to its right.
         */
        @Override
        public void render(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
            // Draw color preview
            graphics.m_280509_(x, y, x + height, y + height, color);

            // Draw border
            graphics.m_280509_(x, y, x + height, y + 1, 0xFFFFFFFF);
            graphics.m_280509_(x, y, x + 1, y + height, 0xFFFFFFFF);
            graphics.m_280509_(x + height - 1, y, x + height, y + height, 0xFFFFFFFF);
            graphics.m_280509_(x, y + height - 1, x + height, y + height, 0xFFFFFFFF);
            
            // Draw hex value
            String hexStr = String.format("#%08X", color);
            graphics.m_280488_(Minecraft.m_91087_().f_91062_, hexStr, x + height + 5, y + height / 2 - 4, 0xFFFFFFFF);
        }
        
        @Override
        public Object getValue() {
            return color;
        }
        
        @Override
        public void setValue(Object value) {
            // Only Integer is accepted, so a JSON import must supply a whole number for a color.
            // fromJsonPrimitive returns Integer for those.
            if (value instanceof Integer) {
                color = (Integer) value;
            }
        }
    }
    
    /**
     * Editor for string/text values.
     */
    private static class TextEditor extends PropertyEditor {
        /**
         * Raw text shown and saved as is. It changes only through the overlay text box or
         * setValue.
         */
        private String text;

        public TextEditor(String name, String defaultValue) {
            super(name);
            this.text = defaultValue;
        }

        /**
         * The text is drawn without clipping to the box width.
         */
        @Override
        public void render(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
            // Draw text box background
            graphics.m_280509_(x, y, x + width, y + height, 0xFF202020);

            // Draw text
            graphics.m_280488_(Minecraft.m_91087_().f_91062_, text, x + 2, y + height / 2 - 4, 0xFFFFFFFF);
        }
        
        @Override
        public Object getValue() {
            return text;
        }
        
        @Override
        public void setValue(Object value) {
            if (value instanceof String) {
                text = (String) value;
            }
        }
    }
    
    /**
     * Editor for boolean values (checkboxes).
     */
    private static class BooleanEditor extends PropertyEditor {
        /**
         * Toggled by a left click. render shows the state as a filled square and an Enabled or
         * Disabled label.
         */
        private boolean value;

        public BooleanEditor(String name, boolean defaultValue) {
            super(name);
            this.value = defaultValue;
        }

        @Override
        public void render(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
            // Draw checkbox
            int checkSize = height;
            graphics.m_280509_(x, y, x + checkSize, y + checkSize, value ? 0xFF00FF00 : 0xFF404040);

            // Draw border
            graphics.m_280509_(x, y, x + checkSize, y + 1, 0xFFFFFFFF);
            graphics.m_280509_(x, y, x + 1, y + checkSize, 0xFFFFFFFF);
            graphics.m_280509_(x + checkSize - 1, y, x + checkSize, y + checkSize, 0xFFFFFFFF);
            graphics.m_280509_(x, y + checkSize - 1, x + checkSize, y + checkSize, 0xFFFFFFFF);
            
            // Draw label
            String label = value ? "Enabled" : "Disabled";
            graphics.m_280488_(Minecraft.m_91087_().f_91062_, label, x + checkSize + 5, y + height / 2 - 4, 0xFFFFFFFF);
        }
        
        @Override
        public Object getValue() {
            return value;
        }
        
        @Override
        public void setValue(Object value) {
            if (value instanceof Boolean) {
                this.value = (Boolean) value;
            }
        }
    }

    // Dropdown editor for known option sets (e.g., quest_shade_mode, quest_shade_direction)
    private static class DropdownEditor extends PropertyEditor {
        private final String[] options;
        /**
         * Starts at 0 and stays there when the seed matches no option, so the first option is the
         * fallback.
         */
        private int index = 0;

        public DropdownEditor(String name, String seed, String[] options) {
            super(name);
            this.options = options;
            if (seed != null) {
                // Seed matching ignores case, so "Linear" selects "linear", and getValue then
                // returns the option's own spelling.
                for (int i=0;i<options.length;i++) if (options[i].equalsIgnoreCase(seed)) { index = i; break; }
            }
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
            g.m_280509_(x, y, x + w, y + h, 0xFF202020);
            // index is clamped for drawing only.
            String text = options[Math.max(0, Math.min(index, options.length-1))];
            g.m_280488_(Minecraft.m_91087_().f_91062_, text, x + 4, y + h/2 - 4, 0xFFFFFFFF);
            // Draw down arrow
            g.m_280488_(Minecraft.m_91087_().f_91062_, "\u25be", x + w - 10, y + h/2 - 4, 0xFFFFFFFF);
        }

        @Override
        public Object getValue() { return options[index]; }

        @Override
        public void setValue(Object value) {
            if (value instanceof String s) {
                for (int i=0;i<options.length;i++) if (options[i].equalsIgnoreCase(s)) { index = i; break; }
            }
        }
    }

    // Editor for int/double values entered as text
    private static class NumberEditor extends PropertyEditor {
        /**
         * Kept as text so that partial or invalid entries survive editing. isInt chooses between
         * Integer and Double when the value is read.
         */
        private String text;
        private final boolean isInt;
        public NumberEditor(String name, String initial, boolean isInt) {
            super(name);
            this.text = (initial == null) ? "0" : initial;
            this.isInt = isInt;
        }
        @Override
        public void render(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
            graphics.m_280509_(x, y, x + width, y + height, 0xFF202020);
            graphics.m_280488_(Minecraft.m_91087_().f_91062_, text, x + 2, y + height / 2 - 4, 0xFFFFFFFF);
        }
        /**
         * Parses the trimmed text on each call. Anything unparseable yields 0 or 0.0, for example
         * "1.5" for an int property or "abc" for either kind.
         */
        @Override
        public Object getValue() {
            try {
                if (isInt) return Integer.parseInt(text.trim());
                return Double.parseDouble(text.trim());
            } catch (Exception e) {
                return isInt ? 0 : 0.0;
            }
        }
        @Override
        public void setValue(Object value) {
            // Any value is stored in its string form and null as empty text. An imported Integer 3
            // becomes "3", which still parses for a double property.
            text = (value == null) ? "" : String.valueOf(value);
        }
    }

    // ===== Preset/Import/Export helpers =====
    private static final String[] BUILTIN_PRESETS = new String[]{"dark","light","ftb_like","minimal"};
    /**
     * Index of the preset loaded next. It lasts only as long as this screen object.
     */
    private int presetIndex = 0;

    /**
     * Loads the next entry of BUILTIN_PRESETS from the questory resource namespace under
     * presets/<name>.txt. The index advances before the lookup, so a missing preset is passed over
     * on the next press. On success the preset's lines are parsed and installed as
     * QuestTheme.instance, and the editors, themeName and the name box are reseeded from it.
     */
    private void loadNextPreset() {
        try {
            if (this.f_96541_ == null) return;
            String name = BUILTIN_PRESETS[presetIndex];
            // For example, with four presets, index 3 loads the last one and wraps the index to 0.
            presetIndex = (presetIndex + 1) % BUILTIN_PRESETS.length;
            ResourceLocation rl = new ResourceLocation("questory", "presets/" + name + ".txt");
            ResourceManager rm = this.f_96541_.m_91098_();
            java.util.Optional<Resource> res = rm.m_213713_(rl);
            if (res.isPresent()) {
                java.util.List<String> lines;
                // The resource stream is read as UTF-8 into a list and closed before parsing
                // starts.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(res.get().m_215507_(), StandardCharsets.UTF_8))) {
                    lines = reader.lines().toList();
                }
                // The preset is parsed straight from its lines. The editors are then rebuilt from it.
                currentTheme = ThemeLoader.parseTheme(lines);
                QuestTheme.instance = currentTheme;
                QuestTheme.instance.clearCache();
                initializePropertyEditors();
                themeName = name;
                if (themeNameBox != null) themeNameBox.m_94144_(themeName);
                previewDirty = true;
                if (this.f_96541_.f_91074_ != null) this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Loaded preset: " + name));
            } else {
                if (this.f_96541_.f_91074_ != null) this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Preset not found: " + name));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load preset", e);
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Failed to load preset: " + e.getMessage()));
            }
        }
    }

    /**
     * Writes the name and one property per editor to <name>.json in the themes folder. Properties
     * are keyed by display label, not engine key, so a file maps back only through an editor with
     * the same label. An empty name box gives a file named just ".json".
     */
    private void exportThemeJson() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            JsonObject root = new JsonObject();
            root.addProperty("name", themeNameBox != null ? themeNameBox.m_94155_() : themeName);

            JsonObject props = new JsonObject();
            for (Map.Entry<String, PropertyEditor> e : propertyEditors.entrySet()) {
                String display = e.getKey();
                Object v = e.getValue().getValue();
                if (v == null) continue;
                props.add(display, toJsonPrimitive(v));
            }
            root.add("properties", props);

            Path dir = Paths.get("config", "questory", "themes");
            Files.createDirectories(dir);
            Path out = dir.resolve((themeNameBox != null ? themeNameBox.m_94155_() : themeName) + ".json");
            // Files.writeString writes UTF-8 and replaces an existing file of the same name.
            Files.writeString(out, gson.toJson(root));

            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Exported JSON: " + out.getFileName()));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to export JSON", e);
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Failed to export JSON: " + e.getMessage()));
            }
        }
    }

    /**
     * Reads the first .json file that Files.list yields from the themes folder and applies each
     * property whose label matches an existing editor; unknown labels are ignored. It changes only
     * editor values and the name. The live theme follows on the next throttled preview apply, and
     * nothing is written to disk until Save.
     */
    private void importThemeJson() {
        Gson gson = new GsonBuilder().create();
        try {
            Path dir = Paths.get("config", "questory", "themes");
            if (!Files.exists(dir)) {
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    this.f_96541_.f_91074_.m_213846_(Component.m_237113_("No themes dir: " + dir));
                }
                return;
            }
            Path chosen = null;
            try (java.util.stream.Stream<Path> stream = Files.list(dir)) {
                java.util.List<Path> files = stream.filter(p -> p.toString().endsWith(".json")).toList();
                if (!files.isEmpty()) chosen = files.get(0);
            }
            if (chosen == null) {
                if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                    this.f_96541_.f_91074_.m_213846_(Component.m_237113_("No JSON themes found"));
                }
                return;
            }
            String content = Files.readString(chosen);
            // Malformed content throws, which ends the import through the catch below.
            JsonObject root = gson.fromJson(content, JsonObject.class);
            // A missing name falls back to imported_theme.
            String name = root.has("name") ? root.get("name").getAsString() : "imported_theme";
            themeName = name;
            if (themeNameBox != null) themeNameBox.m_94144_(name);

            JsonObject props = root.getAsJsonObject("properties");
            if (props != null) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : props.entrySet()) {
                    String display = e.getKey();
                    PropertyEditor ed = propertyEditors.get(display);
                    if (ed != null) ed.setValue(fromJsonPrimitive(e.getValue()));
                }
            }
            previewDirty = true;
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Imported JSON: " + chosen.getFileName()));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to import JSON", e);
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_213846_(Component.m_237113_("Failed to import JSON: " + e.getMessage()));
            }
        }
    }

    /**
     * Integer, Float and Boolean keep their JSON types. Everything else, Double and String
     * included, is written as a JSON string via String.valueOf, so 0.25 from a number editor is
     * exported as "0.25".
     */
    private JsonElement toJsonPrimitive(Object v) {
        if (v instanceof Integer i) return new JsonPrimitive(i);
        if (v instanceof Float f) return new JsonPrimitive(f);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(String.valueOf(v));
    }

    /**
     * Maps JSON back to editor value types: whole numbers to Integer (3.0 becomes 3), other
     * numbers to Float (0.25), and booleans and strings as they are. Objects, arrays and JSON null
     * give null, which every setValue ignores except NumberEditor's, which turns it into empty
     * text.
     */
    private Object fromJsonPrimitive(JsonElement el) {
        if (el == null || !el.isJsonPrimitive()) return null;
        JsonPrimitive prim = el.getAsJsonPrimitive();
        if (prim.isBoolean()) return prim.getAsBoolean();
        if (prim.isNumber()) {
            double d = prim.getAsDouble();
            // A negative color such as -16777216 survives the cast unchanged. A whole number
            // outside the int range saturates at Integer.MAX_VALUE or Integer.MIN_VALUE.
            if (Math.floor(d) == d) return (int) d;
            return (float) d;
        }
        if (prim.isString()) return prim.getAsString();
        return null;
    }
}
