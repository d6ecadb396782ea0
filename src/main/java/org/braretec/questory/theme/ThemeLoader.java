/*
 * Turns theme lines into a QuestTheme in one pass. Comments and blank lines are dropped, @panel
 * blocks become panel templates and headers open a new section. Key: value lines are checked
 * against their property and stored as raw text in the current section. The helpers find the lines
 * to parse: a given file, the FTB_THEME_FILE locations with a classpath fallback, or the
 * configured startup theme. When nothing is found the default theme is used.
 */
package org.braretec.questory.theme;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braretec.questory.Questory;
import org.braretec.questory.config.QuestoryConfig;
import org.braretec.questory.theme.panel.PanelTemplate;
import org.braretec.questory.theme.property.ThemeProperties;
import org.braretec.questory.theme.property.ThemeProperty;

/**
 * Reads theme text files (Questory's own and FTB Quests theme files share the format):
 * <pre>
 * // comment (also "# comment")
 * [*]                       section header: comma-separated targets (*, #tag, quest id, chapter id)
 * text_color: #FFFFFFFF     key: value (key case-insensitive; value checked against the key's type)
 * background: gui/bg; tile_size=32; color=#80FFFFFF
 * &#64;panel quest_details    panel template: JSON lines up to a line "&#64;end"
 * { "type": "vstack", "children": [ ... ] }
 * &#64;end
 * </pre>
 * Lines before any header belong to "[*]". Bad lines (no colon, unknown key, a value its type
 * cannot read, empty header, panel JSON that does not parse) are skipped with a warning.
 */
public class ThemeLoader {
    /** Where the importer looks for an FTB Quests theme, relative to its quests folder, then the game folder. */
    private static final String FTB_THEME_FILE = "ftb_quests_theme.txt";

    protected ThemeLoader() { }

    /**
     * I/O errors reach the caller here, unlike in the other loaders.
     */
    public static QuestTheme loadTheme(Path path) throws IOException {
        return parseTheme(Files.readAllLines(path, StandardCharsets.UTF_8));
    }

    public static QuestTheme parseTheme(List<String> lines) {
        return parseTheme(lines, null, null);
    }

    /**
     * Section targets found in idMapping (old id to new id) are replaced by the new id; the known
     * chapter ids are kept as they are.
     */
    public static QuestTheme parseTheme(List<String> lines, Map<String, String> idMapping, Set<String> chapterIds) {
        QuestTheme theme = new QuestTheme();
        QuestTheme.Selector current = null;
        int skipped = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line == null) continue;
            line = line.strip();
            // A UTF-8 byte order mark survives strip(), so it is removed from the first line by
            // hand.
            if (i == 0 && line.startsWith("\uFEFF")) line = line.substring(1).strip();
            // Since "#" starts a comment, a "#tag" target works only inside a "[...]" header.
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;

            if (line.startsWith("@panel")) {
                String name = line.substring("@panel".length()).trim();
                StringBuilder json = new StringBuilder();
                int start = i;
                // Panel lines are taken raw, comments included, up to a line that is "@end" after
                // stripping; without one the block runs to the end of the file and nothing after
                // it is parsed.
                while (++i < lines.size() && !lines.get(i).strip().equals("@end")) {
                    json.append(lines.get(i)).append('\n');
                }
                PanelTemplate template = null;
                try {
                    JsonElement el = JsonParser.parseString(json.toString());
                    if (el.isJsonObject()) template = PanelTemplate.fromJson(name, el.getAsJsonObject());
                } catch (RuntimeException e) {
                    warn("Theme line " + (start + 1) + ": panel '" + name + "' is not valid JSON: " + e.getMessage());
                }
                // An empty name, JSON that is not an object, or a template without a root is
                // counted as skipped with no warning of its own; a repeated name replaces the
                // earlier panel.
                if (name.isEmpty() || template == null || template.getRoot() == null) skipped++;
                else theme.addPanel(name, template);
                // i now points at the @end line, which the loop's increment steps past.
                continue;
            }

            if (line.startsWith("[")) {
                List<String> targets = new ArrayList<>();
                // For example, "[a, , b]" gives targets a and b, while "[a" with no closing
                // bracket gives none and counts as broken.
                if (line.endsWith("]")) {
                    for (String t : line.substring(1, line.length() - 1).split(",")) {
                        t = t.trim();
                        if (!t.isEmpty()) targets.add(remap(t, idMapping, chapterIds));
                    }
                }
                if (targets.isEmpty()) {
                    // A broken header: its lines are skipped rather than applied to the section before.
                    warn("Theme line " + (i + 1) + ": bad section header '" + line + "'");
                    // This selector is never added to the theme, so the properties after it are
                    // collected into it and discarded until the next good header.
                    current = new QuestTheme.Selector(targets);
                    skipped++;
                } else {
                    current = new QuestTheme.Selector(targets);
                    theme.selectors.add(current);
                }
                continue;
            }

            int colon = line.indexOf(':');
            // Splits at the first colon, so "a: b: c" has the value "b: c"; a line with a leading
            // colon or none has no property.
            ThemeProperty<?> prop = colon > 0 ? ThemeProperties.byName(line.substring(0, colon)) : null;
            String value = colon > 0 ? line.substring(colon + 1).trim() : null;
            // Unknown keys and unreadable values are only counted, not warned about one by one;
            // the value is parsed again when the theme is read.
            if (prop == null || prop.parse(value) == null) {
                skipped++;
                continue;
            }
            if (current == null) {
                // Properties before the first header go into an implicit "*" section, which is
                // created only once a valid property appears.
                current = new QuestTheme.Selector(new ArrayList<>(List.of("*")));
                theme.selectors.add(current);
            }
            // Stored under the property's own name, so a repeated key in one section keeps the
            // last value.
            current.properties.put(prop.getName(), value);
        }
        if (skipped > 0) warn("Theme: skipped " + skipped + " unreadable or unknown line(s)");
        return theme;
    }

    private static String remap(String target, Map<String, String> idMapping, Set<String> chapterIds) {
        // Wildcards, tags and known chapter ids are kept even when the mapping contains them.
        if (idMapping == null || target.equals("*") || target.startsWith("#")) return target;
        if (chapterIds != null && chapterIds.contains(target)) return target;
        String mapped = idMapping.get(target);
        // Tries the exact target, then upper case, then lower case: with a mapping ABC to q7, the
        // target "abc" becomes "q7", and an unmapped target stays as written.
        if (mapped == null) mapped = idMapping.get(target.toUpperCase(java.util.Locale.ROOT));
        if (mapped == null) mapped = idMapping.get(target.toLowerCase(java.util.Locale.ROOT));
        return mapped != null ? mapped : target;
    }

    /**
     * The lines of an FTB Quests theme file: &lt;quests folder&gt;/ftb_quests_theme.txt, the folder
     * above it, or kubejs/assets/ftbquests/ftb_quests_theme.txt; null when none exists.
     */
    public static List<String> loadThemeLinesFromFTBQuests(Path ftbQuestsPath) {
        List<Path> candidates = new ArrayList<>();
        if (ftbQuestsPath != null) {
            candidates.add(ftbQuestsPath.resolve(FTB_THEME_FILE));
            if (ftbQuestsPath.getParent() != null) candidates.add(ftbQuestsPath.getParent().resolve(FTB_THEME_FILE));
        }
        // A relative path, resolved against the working directory, and tried last.
        candidates.add(Paths.get("kubejs", "assets", "ftbquests", FTB_THEME_FILE));
        for (Path p : candidates) {
            if (!Files.isRegularFile(p)) continue;
            try {
                return Files.readAllLines(p, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // An unreadable candidate is reported and the next one is tried.
                warn("Could not read theme " + p + ": " + e.getMessage());
            }
        }
        return null;
    }

    /** The FTB Quests theme from the standard locations, else from the classpath, else the defaults. */
    public static QuestTheme loadFromFTBQuests(Path ftbQuestsPath) {
        List<String> lines = loadThemeLinesFromFTBQuests(ftbQuestsPath);
        if (lines == null) {
            try (InputStream in = ThemeLoader.class.getResourceAsStream("/assets/ftbquests/" + FTB_THEME_FILE)) {
                if (in != null) {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                        // Lines are collected while the reader is still open, before
                        // try-with-resources closes it.
                        lines = r.lines().toList();
                    }
                }
            } catch (IOException e) {
                warn("Could not read the FTB Quests theme from the classpath: " + e.getMessage());
            }
        }
        // Parsed without an id mapping, so section targets stay as written.
        return lines == null ? new QuestTheme() : parseTheme(lines);
    }

    /** config/questory/themes/&lt;customThemeName&gt;.txt when set and present, else the defaults. */
    static QuestTheme loadStartupTheme() {
        try {
            QuestoryConfig cfg = QuestoryConfig.getInstance();
            String name = cfg == null ? null : cfg.customThemeName;
            if (name != null && !name.isBlank()) {
                // Relative to the working directory; a missing file gives the defaults without a
                // warning.
                Path p = Paths.get("config", "questory", "themes", name + ".txt");
                if (Files.isRegularFile(p)) return loadTheme(p);
            }
        } catch (Exception e) {
            // Everything is caught because this runs from QuestTheme's static initializer, where
            // an escaping exception would make the class fail to load.
            warn("Could not load the preferred theme: " + e.getMessage());
        }
        return new QuestTheme();
    }

    private static void warn(String msg) {
        if (Questory.LOGGER != null) Questory.LOGGER.warn(msg);
    }
}
