/*
 * Converts an FTB Quests folder of SNBT files into Questory quests, chapter metadata and a chapter
 * group tree, then hands them to QuestManager and QuestStorage. importFromFTBQuests drives
 * everything: it loads theme lines, imports the quests folder (translations first, then each file
 * through a strict NBT parse or a regex-based lenient parse, then dependency resolution and auto
 * layout), merges extra chapter images from the chapters folder, builds the group tree, and then
 * remaps quest groups, registers quests, saves chapters and applies the theme. The steps share
 * state through the instance maps. Ids are recorded in idMapping while quests are converted, and
 * dependencies, image links and quest links are resolved against it. Chapter titles and
 * chapter_group membership recorded during quest import are what later fill the group tree and
 * rewrite quest groups, so the call order in importFromFTBQuests matters.
 */
package org.braretec.questory.importer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

import org.braretec.questory.client.gui.TextFormatter;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.AdvancementRequirement;
import org.braretec.questory.quest.AdvancementReward;
import org.braretec.questory.quest.BiomeRequirement;
import org.braretec.questory.quest.ChapterData;
import org.braretec.questory.quest.ChapterImage;
import org.braretec.questory.quest.CheckmarkRequirement;
import org.braretec.questory.quest.ChoiceReward;
import org.braretec.questory.quest.CommandReward;
import org.braretec.questory.quest.CraftingRequirement;
import org.braretec.questory.quest.CustomRequirement;
import org.braretec.questory.quest.DimensionRequirement;
import org.braretec.questory.quest.EnergyRequirement;
import org.braretec.questory.quest.EntityKillRequirement;
import org.braretec.questory.quest.FluidRequirement;
import org.braretec.questory.quest.GroupNode;
import org.braretec.questory.quest.ItemRequirement;
import org.braretec.questory.quest.ItemReward;
import org.braretec.questory.quest.ItemTagRequirement;
import org.braretec.questory.quest.LocationRequirement;
import org.braretec.questory.quest.LootReward;
import org.braretec.questory.quest.ObservationRequirement;
import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestLink;
import org.braretec.questory.quest.RandomReward;
import org.braretec.questory.quest.Requirement;
import org.braretec.questory.quest.Reward;
import org.braretec.questory.quest.StageRequirement;
import org.braretec.questory.quest.StageReward;
import org.braretec.questory.quest.StatisticRequirement;
import org.braretec.questory.quest.StructureRequirement;
import org.braretec.questory.quest.ToastReward;
import org.braretec.questory.quest.XpRequirement;
import org.braretec.questory.quest.XpReward;
import org.braretec.questory.storage.QuestStorage;
import org.braretec.questory.theme.QuestTheme;
import org.braretec.questory.theme.ThemeLoader;

/**
 * Imports FTB Quests data (chapters and legacy) into Questory quests, including
 * icon extraction, chapter grouping, dependency resolution, and tag parsing.
 */
public class FTBQuestImporter {

    /**
     * Root FTB Quests folder. The importer looks under it for the chapters and quests folders,
     * chapter_groups.snbt and the theme lines.
     */
    private final Path ftbQuestsPath;
    /**
     * Destination for the group tree (saveGroupTree) and the collected chapter metadata
     * (saveAllChapters).
     */
    private final QuestStorage questStorage;
    /**
     * Converted quests keyed by Questory id. A later quest with the same id replaces the earlier
     * one, and every entry left here is registered with QuestManager at the end of an import.
     */
    private final Map<String, Quest> convertedQuests;
    /**
     * Every message passed to log is appended here, and ImportResult takes its own copy of this
     * list.
     */
    private final List<String> conversionLog;

    // Maps for ID tracking during import
    private final Map<String, String> idMapping; // FTB ID -> Questory ID
    /**
     * Raw dependency ids are stored here during conversion and resolved only after all files are
     * read, because a dependency may point at a quest from a later file. A put for the same quest
     * id replaces the earlier list.
     */
    private final Map<String, List<String>> pendingDependencies; // Questory ID -> List<FTB dependency IDs>

    // Translations and chapter grouping state
    private String fallbackLocale = "en_us";
    /**
     * Translated quest titles keyed by raw FTB quest id. Filled by readLangFile with putIfAbsent,
     * so the first lang file read wins. Like the other maps below, it is not cleared by
     * importFromFTBQuests.
     */
    private final Map<String, String> tQuestTitle = new HashMap<>();
    /**
     * Translated description lines keyed by raw FTB quest id. An entry may come from a
     * quest_subtitle key rather than quest_desc.
     */
    private final Map<String, List<String>> tQuestDesc = new HashMap<>();
    /**
     * Translated chapter titles keyed by FTB chapter id. They take precedence over file names and
     * header titles as chapter group names.
     */
    private final Map<String, String> tChapterTitle = new HashMap<>();
    /**
     * Chapter metadata keyed by FTB chapter id (or by file name in the lenient paths). Saved and
     * pushed to QuestManager once quests are registered.
     */
    private final Map<String, ChapterData> chapterDataMap = new HashMap<>();
    /**
     * FTB chapter id to plain chapter name with formatting removed. Used to rewrite quest.group
     * values and the chapter lists in group tree nodes so both use the same key.
     */
    private final Map<String, String> chapterIdToGroupName = new HashMap<>();
    /**
     * chapter_group id (the group field of a chapter file) to the plain names of the chapters that
     * declared it. The same name can be added twice if a chapter is imported twice.
     */
    private final Map<String, List<String>> chapterGroupIdToQuestGroups = new HashMap<>();

    /**
     * No file access happens here. All reading starts in importFromFTBQuests.
     */
    public FTBQuestImporter(Path ftbQuestsPath, QuestStorage questStorage) {
        this.ftbQuestsPath = ftbQuestsPath;
        this.questStorage = questStorage;
        this.convertedQuests = new HashMap<>();
        this.conversionLog = new ArrayList<>();
        this.idMapping = new HashMap<>();
        this.pendingDependencies = new HashMap<>();
    }

    // --- Chapter Groups (strict + lenient fallback) ---
    private void importChapterGroups(Path chaptersPath) {
        // Any exception in this method is caught and logged as a warning, so a broken group file
        // never fails the whole import. Each call builds and saves its own tree.
        try {
            // Search order: the given folder, then the FTB root, then root/quests. When
            // importFromFTBQuests passes the root itself, the first two candidates are the same
            // path.
            Path cg = chaptersPath.resolve("chapter_groups.snbt");
            if (!Files.exists(cg)) cg = ftbQuestsPath.resolve("chapter_groups.snbt");
            if (!Files.exists(cg)) cg = ftbQuestsPath.resolve("quests").resolve("chapter_groups.snbt");
            if (!Files.exists(cg)) { log("No chapter_groups.snbt found"); return; }
            log("Reading chapter_groups from: " + cg);

            String text = Files.readString(cg);
            GroupNode root = new GroupNode("root", "Root");

            // Try strict root compound: groups: [ {...} ]
            CompoundTag nbt = parseSNBT(text);
            if (!nbt.m_128456_()) {
                ListTag arr = null;
                // groups is preferred over chapter_groups. Only compound entries of the list
                // become nodes.
                if (nbt.m_128441_("groups")) arr = nbt.m_128437_("groups", 10);
                else if (nbt.m_128441_("chapter_groups")) arr = nbt.m_128437_("chapter_groups", 10);
                if (arr != null) {
                    for (Tag t : arr) if (t instanceof CompoundTag ct) {
                        GroupNode child = parseGroupNodeStrict(ct);
                        if (child != null) root.getChildren().add(child);
                    }
                }
            }

            // Lenient fallback: scan object braces in an array and extract fields with regex
            if (root.getChildren().isEmpty()) {
                parseGroupTreeLenient(text, root);
            }

            // Last resort: one section holding every distinct quest group name, sorted
            // alphabetically by the TreeSet. Quests with a null group are left out.
            if (root.getChildren().isEmpty()) {
                // Fallback: single generic section with all chapter IDs
                Set<String> groups = new java.util.TreeSet<>();
                for (Quest q : convertedQuests.values()) if (q.getGroup() != null) groups.add(q.getGroup());
                GroupNode all = new GroupNode("all_groups", "All Groups");
                for (String g : groups) all.getGroups().add(g);
                root.getChildren().add(all);
            }

            // Populate sections with actual chapters from chapterGroupIdToQuestGroups mapping
            log("Populating group tree sections with " + chapterGroupIdToQuestGroups.size() + " chapter_group mappings");
            for (Map.Entry<String, List<String>> entry : chapterGroupIdToQuestGroups.entrySet()) {
                log("  chapter_group[" + entry.getKey() + "] -> " + entry.getValue().size() + " chapters: " + String.join(", ", entry.getValue()));
            }
            // Runs after all three parsing paths, so membership taken from the chapter files'
            // group fields replaces any chapters list read from the group file for a matching
            // section id.
            populateGroupTreeSections(root);

            questStorage.saveGroupTree(root);
            log("Saved chapter group tree with " + root.getChildren().size() + " top-level sections");
        } catch (Exception e) {
            log("Warning: failed to import chapter groups: " + e.getMessage());
        }
    }

    // strict group parser (expects nested NBT objects)
    private GroupNode parseGroupNodeStrict(CompoundTag ct) {
        // A node without a title uses its id as title. With neither, the title becomes Unnamed and
        // the node id becomes its slug, unnamed.
        String id = ct.m_128441_("id") ? ct.m_128461_("id") : null;
        String title = ct.m_128441_("title") ? ct.m_128461_("title") : (id!=null?id:"");
        if (title==null || title.isEmpty()) title = "Unnamed";
        GroupNode node = new GroupNode(id != null ? id : slugify(title), title);
        if (ct.m_128441_("icon")) node.setIcon(ct.m_128461_("icon"));
        if (ct.m_128441_("color")) node.setColor(ct.m_128461_("color"));
        if (ct.m_128441_("order")) node.setOrder(ct.m_128451_("order"));
        
        // FTB uses "chapters" field to list chapter IDs (matches quest.group values after remapping)
        if (ct.m_128441_("chapters")) {
            // Chapter ids are remapped to the plain chapter names recorded during quest import, so
            // they match quest.group values. This only works because importFromFTBQuests imports
            // the quests folder before the group file. Non-string entries are skipped.
            Tag tag = ct.m_128423_("chapters");
            if (tag instanceof ListTag list) {
                for (Tag tt : list) if (tt instanceof StringTag st) {
                    node.getGroups().add(remapChapterGroup(st.m_7916_()));
                }
            }
        }
        // Children are parsed recursively with the same rules, so nesting depth follows the file.
        if (ct.m_128441_("children")) {
            Tag tag = ct.m_128423_("children");
            if (tag instanceof ListTag list) {
                for (Tag tt : list) if (tt instanceof CompoundTag cct) {
                    GroupNode ch = parseGroupNodeStrict(cct);
                    if (ch != null) node.getChildren().add(ch);
                }
            }
        }
        // Always returns a node, so the null checks in the callers never skip one.
        return node;
    }

    // lenient fallback: take the outermost [ ... ] block and parse object slices
    private void parseGroupTreeLenient(String text, GroupNode root) {
        // Takes everything between the first [ and the last ] in the whole file. For text like
        // groups:[{...},{...}], that is the two objects and the comma between them.
        int i = text.indexOf('['); int j = text.lastIndexOf(']');
        if (i < 0 || j <= i) return;
        String arr = text.substring(i+1, j);
        // order counts the objects found. It gives each section its order and the fallback title,
        // so the third untitled section becomes Section 3.
        int pos = 0; int order = 0;
        while (pos < arr.length()) {
            int open = arr.indexOf('{', pos); if (open < 0) break;
            // Counts brace depth from the opening brace to its matching close. A double quote
            // toggles inStr, so braces inside quoted strings do not change the depth.
            int brace = 0; int end = -1; boolean inStr = false;
            for (int p = open; p < arr.length(); p++) {
                char c = arr.charAt(p);
                if (c=='"') inStr = !inStr;
                if (!inStr) {
                    if (c=='{') brace++; else if (c=='}') { brace--; if (brace==0) { end = p; break; } }
                }
            }
            // An object with no matching close ends the scan, and the objects before it are kept.
            if (end < 0) break;
            String obj = arr.substring(open, end+1);
            // Each field is taken from the first match anywhere in the object slice, nested
            // objects included. A missing title falls back to a name field.
            String id = matchGroup(obj, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
            String title = matchGroup(obj, "(?i)\\btitle\\s*:\\s*\"([^\\\"]+)\"");
            if (title == null) title = matchGroup(obj, "(?i)\\bname\\s*:\\s*\"([^\\\"]+)\"");
            if (title == null) title = "Section " + (order+1);
            GroupNode node = new GroupNode(id != null ? id : slugify(title), title);
            String icon = matchGroup(obj, "(?i)\\bicon\\s*:\\s*\"([^\\\"]+)\"");
            if (icon != null) node.setIcon(icon);
            // Only #RRGGBB, #RRGGBBAA and the matching 0x forms are accepted. Any other color
            // value is ignored.
            String color = matchGroup(obj, "(?i)\\bcolor\\s*:\\s*(#[0-9A-Fa-f]{6,8}|0x[0-9A-Fa-f]{6,8})");
            if (color != null) node.setColor(color);
            node.setOrder(order++);
            
            // FTB uses "chapters" field to list chapter IDs (remap to chapter title used in quest.group)
            String chBlock = matchGroup(obj, "(?is)\\bchapters\\s*:\\s*\\[(.*?)\\]");
            if (chBlock != null) {
                Matcher m = Pattern.compile("\"([^\\\"]+)\"").matcher(chBlock);
                while (m.find()) node.getGroups().add(remapChapterGroup(m.group(1)));
            }
            
            root.getChildren().add(node);
            // Scanning resumes after this object's closing brace, so objects are taken in file
            // order.
            pos = end + 1;
        }
    }

    /**
     * Returns null for null and the key itself when no chapter name was recorded for it.
     */
    private String remapChapterGroup(String key) {
        if (key == null) return null;
        String mapped = this.chapterIdToGroupName.get(key);
        return mapped != null ? mapped : key;
    }
    
    /**
     * Populate group tree sections with actual chapters from the chapterGroupIdToQuestGroups mapping.
     * Membership comes from the group field inside chapter files.
     */
    private void populateGroupTreeSections(GroupNode root) {
        // Walks the tree depth-first from the given root, visiting the root as well.
        populateGroupTreeSectionsRec(root);
    }
    
    /**
     * A node is overwritten only when its id has a non-empty chapter list. Other nodes keep the
     * groups they were parsed with.
     */
    private void populateGroupTreeSectionsRec(GroupNode node) {
        if (node == null) return;
        
        // If this node's ID matches a chapter_group, populate it
        if (node.getId() != null && this.chapterGroupIdToQuestGroups.containsKey(node.getId())) {
            List<String> chapters = this.chapterGroupIdToQuestGroups.get(node.getId());
            if (chapters != null && !chapters.isEmpty()) {
                // Clear existing groups and add the actual chapters
                node.getGroups().clear();
                node.getGroups().addAll(chapters);
                log("  Populated section '" + node.getTitle() + "' (id=" + node.getId() + ") with " + chapters.size() + " chapters");
            }
        }
        
        // Recurse into children
        for (GroupNode child : node.getChildren()) {
            populateGroupTreeSectionsRec(child);
        }
    }

    /**
     * Lowercases, turns each run of other characters into one underscore and trims underscores at
     * the ends. For example, "Early Game!" becomes early_game_ and then early_game. Null gives an
     * empty string.
     */
    private static String slugify(String s) {
        return s==null? "" : s.toLowerCase().replaceAll("[^a-z0-9]+","_").replaceAll("^_|_$","");
    }

    /**
     * Walks every .snbt file under the chapters folder recursively, so nested folders and
     * chapter_groups.snbt are read too. Only chapter metadata is collected here, and quests in
     * these files are not converted.
     */
    private void importChaptersFromSNBT(Path chaptersPath) throws IOException {
        try (Stream<Path> paths = Files.walk(chaptersPath)) {
            paths.filter(p -> p.toString().endsWith(".snbt")).forEach(file -> {
                try {
                    String text = Files.readString(file);
                    CompoundTag nbt = parseSNBT(text);
                    String chapterId = null;
                    // replace removes every occurrence of .snbt, not just the suffix. Only a
                    // translated title replaces this name; the file's own title field is not used
                    // here.
                    String groupName = file.getFileName().toString().replace(".snbt", "");
                    if (!nbt.m_128456_()) {
                        // Prefer translated title when available
                        chapterId = nbt.m_128441_("id") ? nbt.m_128461_("id") : null;
                        if (chapterId != null) {
                            String translated = tChapterTitle.getOrDefault(chapterId, null);
                            if (translated != null && !translated.isBlank()) groupName = translated;
                        }
                        ChapterData cd = parseChapterData(nbt, chapterId, groupName);
                        // If the quests folder already produced data for this chapter id, only the
                        // new images are appended to the existing entry and the rest of the new
                        // data is dropped. The return ends this file and skips the lenient
                        // extraction.
                        if (cd != null && chapterId != null) { chapterDataMap.merge(chapterId, cd, (a,b)->{ a.getImages().addAll(b.getImages()); return a; }); return; }
                    }
                    // Lenient extraction
                    List<ChapterImage> imgs = parseImagesLenient(text);
                    if (!imgs.isEmpty()) {
                        String cid = chapterId;
                        if (cid == null) {
                            // Try to find top-level id in first lines
                            String header = text.substring(0, Math.max(0, Math.min(text.length(), 512)));
                            cid = matchGroup(header, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
                            if (cid == null) cid = file.getFileName().toString().replace(".snbt", "");
                        }
                        String finalGroup = groupName;
                        String finalCid = cid;

                        // An existing entry keeps its name and other fields and only gains the
                        // images. A new entry is named with the file-derived group name.
                        ChapterData cd = chapterDataMap.computeIfAbsent(finalCid, k -> new ChapterData(k, finalGroup));
                        for (ChapterImage img : imgs) cd.addImage(img);
                    }
                } catch (Exception ex) {
                    // Failures are per file, so the walk continues with the next file.
                    log("  Warning: Failed reading chapter file " + file.getFileName() + ": " + ex.getMessage());
                }
            });
        }
    }
    // Lenient converter: extracts fields and constructs Quest even if SNBT doesn't parse
    private Quest convertQuestLenient(String text, String filename) {
        // The FTB id comes from the file name. A numeric id such as 12345 is also registered as
        // 12345L, so dependency lists written with a long suffix still resolve.
        String ftbId = filename.replace(".snbt", "");
        // For example, Quest-A.snbt gives ftb id Quest-A and Questory id ftb_quest_a.
        String questoryId = "ftb_" + sanitizeId(ftbId);
        idMapping.put(ftbId, questoryId);
        if (ftbId.matches("[0-9]+")) idMapping.put(ftbId+"L", questoryId);


        // Initial title/description from primitives
        String title = matchGroup(text, "(?i)\\btitle\\s*:\\s*\"([^\"]*)\"");
        if (title == null || title.isBlank()) title = toTitle(ftbId);
        String description = null;
        // description as list first
        String descBlock = matchGroup(text, "(?is)\\bdescription\\s*:\\s*\\[(.*?)\\]");
        if (descBlock != null) {
            List<String> lines = new ArrayList<>();
            Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(descBlock);
            while (m.find()) lines.add(m.group(1));
            description = String.join("\n", lines);
        }
        if (description == null) {
            description = matchGroup(text, "(?is)\\bdescription\\s*:\\s*\"([^\"]*)\"");
        }
        if (description == null) description = "";
        // Apply translations keyed by FTB quest id when available
        String tTitle = tQuestTitle.get(ftbId);
        if (tTitle != null && !tTitle.isBlank()) title = tTitle;
        List<String> tDesc = tQuestDesc.get(ftbId);
        if (tDesc != null && !tDesc.isEmpty()) description = String.join("\n", tDesc);

        // Convert formatting codes (§ -> native tags)
        title = convertFormattingCodes(title);
        description = convertFormattingCodes(description);

        Quest quest = new Quest(questoryId, title, description);

        // Icon (common patterns seen in legacy/ftb-chapter text)
        String iconId = matchGroup(text, "(?is)\\bicon\\s*:\\s*\\{[^}]*?(?:id|item)\\s*:\\s*\"([^\"]+)\"[^}]*} "); // icon:{id:"minecraft:diamond"}
        if (iconId == null) iconId = matchGroup(text, "(?i)(?:id|item)\\s*:\\s*\"([^\"]+)\""); // fallback any id
        if (iconId == null) {
            // Entity-based icon support: icon: { entity: "minecraft:cow" } or type: entity with id
            String iconObj = matchGroup(text, "(?is)\\bicon\\s*:\\s*\\{(.*?)\\}");
            if (iconObj != null) {
                String ent = matchGroup(iconObj, "(?i)\\bentity\\s*:\\s*\"([^\\\"]+)\"");
                if (ent == null && matchGroup(iconObj, "(?i)\\btype\\s*:\\s*\"entity\"") != null) {
                    ent = matchGroup(iconObj, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
                }
                if (ent != null) quest.setIcon("entity:" + ent);
            } else {
                // entity specified directly
                String ent = matchGroup(text, "(?i)\\bicon\\s*:\\s*\"entity:([^\\\"]+)\\\"");
                if (ent != null) quest.setIcon("entity:" + ent);
            }
        }
        if (iconId != null) quest.setIcon(iconId);

        // position (raw FTB units)
        String xStr = matchGroup(text, "(?i)\\bx\\s*:\\s*([-\\d.]+)");
        String yStr = matchGroup(text, "(?i)\\by\\s*:\\s*([-\\d.]+)");
        // Grid units are scaled by 45 and rounded, as in the strict converter.
        if (xStr != null) quest.setX((int) Math.round(Double.parseDouble(xStr) * 45.0));
        if (yStr != null) quest.setY((int) Math.round(Double.parseDouble(yStr) * 45.0));

        // group/chapter
        String chapter = matchGroup(text, "(?i)\\bchapter\\s*:\\s*\"([^\"]+)\"");
        if (chapter != null) { quest.setGroup(chapter); quest.setChapterId(chapter); }

        // Apply quest-level flags and rendering metadata
        String hideDeps = matchGroup(text, "(?i)\\bhide_dependency_lines\\s*:\\s*(true|false)");
        if (hideDeps != null) quest.setHideDependencyLines(Boolean.parseBoolean(hideDeps));
        String hideDependents = matchGroup(text, "(?i)\\bhide_dependent_lines\\s*:\\s*(true|false)");
        if (hideDependents != null) quest.setHideDependentLines(Boolean.parseBoolean(hideDependents));
        // Unparseable numbers such as a lone "-" or "1.2.3" are ignored and the quest keeps its
        // default.
        String iconScale = matchGroup(text, "(?i)\\bicon_scale\\s*:\\s*([-\\d.]+)");
        if (iconScale != null) { try { quest.setIconScale(Double.parseDouble(iconScale)); } catch (Exception ignored) {} }
        String shape = matchGroup(text, "(?i)\\bshape\\s*:\\s*\"([^\"]+)\"");
        if (shape != null) quest.setShape(convertQuestShape(shape));
        String size = matchGroup(text, "(?i)\\bsize\\s*:\\s*([-\\d.]+)");
        if (size != null) { try { quest.setSize(Double.parseDouble(size)); } catch (Exception ignored) {} }

        // dependencies -> resolve later via idMapping
        String depsBlock = matchGroup(text, "(?is)\\bdependencies\\s*:\\s*\\[(.*?)\\]");
        if (depsBlock != null) {
            List<String> depIds = new ArrayList<>();
            Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(depsBlock);
            while (m.find()) depIds.add(m.group(1));
            if (!depIds.isEmpty()) pendingDependencies.put(quest.getId(), depIds);
        }

        return quest;
    }

    /** Index of the quests: key; a value such as "ftbquests:textures/..." is not the key. */
    private static int questsKeyIndex(String text) {
        // The word boundary keeps a value such as ftbquests:textures/... from matching, since
        // there the q follows a letter. Returns -1 when no quests key exists.
        Matcher m = Pattern.compile("(?i)\\bquests\\s*:").matcher(text);
        return m.find() ? m.start() : -1;
    }

    /**
     * Compiles the pattern on every call and returns capture group 1 of the first match, or null
     * when nothing matches.
     */
    private static String matchGroup(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String toTitle(String id) {
        // Hyphens count as underscores and empty parts are skipped. Each part gets a capital first
        // letter and the rest in lowercase, so iron_ingot becomes Iron Ingot and ftb_1234 becomes
        // Ftb 1234.
        String[] parts = id.replace('-', '_').split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase());
        }
        return sb.toString();
    }
    
    /**
     * Convert Minecraft formatting codes (§) to native formatting tags
     */
    private static String convertFormattingCodes(String text) {
        // Null and empty text are returned unchanged. Every § is turned into & first, so a literal
        // & followed by a code character is converted too.
        if (text == null || text.isEmpty()) return text;
        text = text.replace('§', '&');
        StringBuilder result = new StringBuilder();
        java.util.Stack<String> openTags = new java.util.Stack<>();

        int i = 0;
        while (i < text.length()) {
            // The code needs a following character, so a trailing & and an & followed by an
            // unknown code are copied as plain text.
            if (i < text.length() - 1 && text.charAt(i) == '&') {
                char code = Character.toLowerCase(text.charAt(i + 1));
                String tag = getTagForCode(code);

                if (tag != null) {
                    // A reset closes every open tag, innermost first.
                    if (tag.equals("reset")) {
                        while (!openTags.isEmpty()) result.append("</").append(openTags.pop()).append(">");
                    } else if (isColorCode(code)) {
                        java.util.Stack<String> formatTags = new java.util.Stack<>();
                        while (!openTags.isEmpty()) {
                            String openTag = openTags.peek();
                            if (isFormattingTag(openTag)) formatTags.push(openTags.pop());
                            else result.append("</").append(openTags.pop()).append(">");
                        }
                        result.append("<").append(tag).append(">");
                        openTags.push(tag);
                        // formatTags holds the kept tags in reverse, so popping it restores their
                        // original order above the new color.
                        while (!formatTags.isEmpty()) { String fmt = formatTags.pop(); openTags.push(fmt); }
                    } else {
                        result.append("<").append(tag).append(">");
                        openTags.push(tag);
                    }
                    i += 2;
                    continue;
                }
            }
            result.append(text.charAt(i));
            i++;
        }
        while (!openTags.isEmpty()) result.append("</").append(openTags.pop()).append(">");
        return result.toString();
    }
    
    private static String getTagForCode(char code) {
        // Expects a lowercased code, as passed by convertFormattingCodes. Returns null for
        // characters that are not formatting codes.
        return switch (code) {
            case '0' -> "black"; case '1' -> "dark_blue"; case '2' -> "dark_green"; case '3' -> "dark_aqua";
            case '4' -> "dark_red"; case '5' -> "dark_purple"; case '6' -> "gold"; case '7' -> "gray";
            case '8' -> "dark_gray"; case '9' -> "blue"; case 'a' -> "green"; case 'b' -> "aqua";
            case 'c' -> "red"; case 'd' -> "light_purple"; case 'e' -> "yellow"; case 'f' -> "white";
            case 'l' -> "bold"; case 'm' -> "strikethrough"; case 'n' -> "underline"; case 'o' -> "italic";
            case 'k' -> "obfuscated"; case 'r' -> "reset"; default -> null;
        };
    }
    
    /**
     * Only the sixteen color codes 0-9 and a-f. Formatting codes and reset are not colors.
     */
    private static boolean isColorCode(char code) { return "0123456789abcdef".indexOf(code) >= 0; }
    /**
     * These tags survive a color change in convertFormattingCodes.
     */
    private static boolean isFormattingTag(String tag) { return tag.equals("bold") || tag.equals("italic") || tag.equals("underline") || tag.equals("strikethrough") || tag.equals("obfuscated"); }

    /**
     * Imports FTB Quests from the configured path
     */
    public ImportResult importFromFTBQuests() {
        // Only these four collections are reset. Translations, chapter data, chapter names and
        // chapter_group membership keep the entries of earlier calls on the same instance.
        conversionLog.clear();
        convertedQuests.clear();
        idMapping.clear();
        pendingDependencies.clear();

        log("Starting FTB Quests import from: " + ftbQuestsPath);

        // A missing root gives a failed result with zero quests and the log so far.
        if (!Files.exists(ftbQuestsPath)) {
            log("ERROR: FTB Quests path does not exist!");
            return new ImportResult(false, 0, conversionLog);
        }

        try {
            // Read external theme lines before gathering quests; they are remapped once ids exist
            log("Reading FTB Quests theme lines...");
            // Theme lines are only read here. They are parsed after import because the selectors
            // must be remapped through idMapping, which is filled during conversion.
            List<String> themeLines = ThemeLoader.loadThemeLinesFromFTBQuests(ftbQuestsPath);
            if (themeLines == null) {
                log("No theme file found at standard locations; will use default theme unless a resource-pack provides one");
            } else {
                log("Theme lines loaded (" + themeLines.size() + ") - will apply after import with ID remapping");
            }

            // Check for chapters (SNBT format)
            Path chaptersPath = ftbQuestsPath.resolve("chapters");
            Path questsPath = ftbQuestsPath.resolve("quests");

            // At least one of the two folders must exist. Otherwise the import fails with zero
            // quests.
            if (!Files.exists(chaptersPath) && !Files.exists(questsPath)) {
                log("ERROR: No chapters or quests folder found!");
                return new ImportResult(false, 0, conversionLog);
            }

            // Import from SNBT format
            if (Files.exists(questsPath)) importFromSNBT(questsPath);
            if (Files.exists(chaptersPath)) {
                // Chapter files only add chapter metadata and images on top of what the quests
                // folder produced.
                importChaptersFromSNBT(chaptersPath); // collect chapter metadata
                importChapterGroups(chaptersPath);
            }
            // Also look for chapter_groups.snbt at ftbQuestsPath root
            if (!Files.exists(chaptersPath) || !Files.exists(chaptersPath.resolve("chapter_groups.snbt"))) {
                importChapterGroups(ftbQuestsPath);
            }

            // Remap collected chapter titles onto quest.group
            int remapped = 0;
            // Quests whose chapter id has a recorded name get that plain name as their group. Only
            // quests whose group actually changes are counted.
            for (Quest q : convertedQuests.values()) {
                String cid = q.getChapterId();
                if (cid != null && chapterIdToGroupName.containsKey(cid)) {
                    String ng = chapterIdToGroupName.get(cid);
                    if (ng != null && !ng.isBlank() && !(q.getGroup()!=null && q.getGroup().equals(ng))) { q.setGroup(ng); remapped++; }
                }
            }
            if (remapped>0) log("Remapped quest group keys from chapter ids: " + remapped);


            // Register all converted quests with QuestManager
            QuestManager questManager = QuestManager.getInstance();
            for (Quest quest : convertedQuests.values()) {
                questManager.registerQuest(quest);
            }

            log("Registered " + convertedQuests.size() + " quests with QuestManager");

            // Persist chapter metadata and update in-memory manager
            if (!chapterDataMap.isEmpty()) {
                questStorage.saveAllChapters(chapterDataMap.values());
                for (ChapterData chapter : chapterDataMap.values()) {
                    questManager.updateChapterData(chapter);
                }
                int chapters = chapterDataMap.size();
                // Sums the image counts of all chapters for the log. For example, three chapters
                // with 2, 0 and 5 images give 7.
                int totalImages = chapterDataMap.values().stream().mapToInt(cd -> cd.getImages().size()).sum();
                log("Saved chapter metadata: " + chapters + " chapters, " + totalImages + " images");
            } else {
                log("No chapter metadata detected (images/links)");
            }

            // Apply theme now using mapping so it survives id regeneration
            if (themeLines != null && !themeLines.isEmpty()) {
                log("Applying FTB Quests theme with ID remapping...");
                // Gather known chapter ids from parsed chapterDataMap and converted quests
                Set<String> chapterIds = new HashSet<>(chapterDataMap.keySet());
                for (Quest q : convertedQuests.values()) {
                    if (q.getChapterId()!=null) chapterIds.add(q.getChapterId());
                }
                QuestTheme remappedTheme = ThemeLoader.parseTheme(themeLines, idMapping, chapterIds);
                log("Theme applied: selectors=" + remappedTheme.selectors.size());
            } else {
                log("No external theme to apply, attempting classpath fallback...");
                // Without usable theme lines, the theme loaded from the FTB folder becomes the
                // global instance directly.
                QuestTheme fallback = ThemeLoader.loadFromFTBQuests(ftbQuestsPath);
                QuestTheme.instance = fallback; // ensure set
                log("Fallback theme active");
            }

            log("Import completed successfully!");
            log("Converted " + convertedQuests.size() + " quests");

            // The quest count is the number of distinct Questory ids converted.
            return new ImportResult(true, convertedQuests.size(), conversionLog);

        } catch (Exception e) {
            // Quests registered before the failure stay registered, but the result reports failure
            // with zero quests.
            log("ERROR: " + e.getMessage());
            e.printStackTrace();
            return new ImportResult(false, 0, conversionLog);
        }
    }

    /**
     * Places quests still at exactly (0,0) on a grid, eight per row and 45 pixels apart, one grid
     * per group. A quest's slot comes from its index in the group's list, and that index also
     * counts quests that already had positions. For example, index 10 gives row 1 and column 2,
     * which is (90,45). Index 0 gives (0,0) again. List order follows the HashMap iteration of
     * convertedQuests, not file order.
     */
    private void autoLayoutMissingPositions() {
        // Group quests by their group (chapter name)
        Map<String, List<Quest>> byGroup = new HashMap<>();
        for (Quest q : convertedQuests.values()) {
            // Groups are the values at this point, before importFromFTBQuests remaps them. Quests
            // with a null group share one null key.
            byGroup.computeIfAbsent(q.getGroup(), k -> new ArrayList<>()).add(q);
        }

        int spacing = 45; // Grid spacing in pixels
        int cols = 8; // Quests per row

        for (var entry : byGroup.entrySet()) {
            List<Quest> list = entry.getValue();
            int i = 0;
            for (Quest q : list) {
                // If both x and y are 0, assign positions in a grid
                if (q.getX() == 0 && q.getY() == 0) {
                    int row = i / cols;
                    int col = i % cols;
                    q.setX(col * spacing);
                    q.setY(row * spacing);
                }
                i++;
            }
        }

        // Only quests off the origin are counted, so a quest left at (0,0) is not included.
        log("Auto-laid out " + convertedQuests.values().stream().filter(q -> q.getX() != 0 || q.getY() != 0).count() + " quests with positions");
    }

    /**
     * Imports quests from SNBT files in the quests folder
     */
    private void importFromSNBT(Path questsPath) throws IOException {
        // The order matters: translations must be loaded before conversion, and dependencies are
        // resolved only after every file has filled idMapping.
        log("Importing from SNBT files...");

        // Pre-load translations if available
        loadTranslations(questsPath);

        // Walk through all .snbt files in quests folder
        try (Stream<Path> paths = Files.walk(questsPath)) {
            // Errors are handled inside importQuestFromSNBT, so one bad file does not stop the
            // walk.
            paths.filter(path -> path.toString().endsWith(".snbt"))
                    .forEach(this::importQuestFromSNBT);
        }

        // Resolve dependencies after all quests are imported
        resolveDependencies();

        // Auto layout quests lacking coordinates
        autoLayoutMissingPositions();
    }

    /**
     * Imports a single quest from a SNBT file
     */
    private void importQuestFromSNBT(Path file) {
        // Each file is converted in one of three ways: as a chapter holding a quests list, as a
        // leniently scanned chapter, or as a single quest. Any exception is logged and the file is
        // skipped.
        try {
            log("Processing: " + file.getFileName());

            // Read SNBT content
            String content = Files.readString(file);

            // Quick sanity check: only attempt parse if it looks like a quest/chapter SNBT
            String lower = content.toLowerCase();
            // A cheap substring filter on the lowercased text. Any occurrence of x:, including
            // inside a longer key or a value, is enough to attempt a parse.
            boolean looksLikeQuest = lower.contains("quests:") || lower.contains("tasks:") || lower.contains("rewards:") || lower.contains("x:") || lower.contains("chapter:");
            if (!looksLikeQuest) { log("    Skipping non-quest file"); return; }
            // Parse SNBT to NBT
            CompoundTag nbt = parseSNBT(content);

            // Prefer chapter parse if valid
            if (!nbt.m_128456_() && nbt.m_128441_("quests")) {
                String chapterId = nbt.m_128441_("id") ? nbt.m_128461_("id") : null;
                String groupName = null;
                // The group name is the translated chapter title or, failing that, the file name
                // without .snbt. The chapter's own title field is not used in this path.
                if (chapterId != null) groupName = tChapterTitle.getOrDefault(chapterId, null);
                if (groupName == null || groupName.isBlank()) groupName = file.getFileName().toString().replace(".snbt", "");
                // Normalize chapter title for group and mapping
                String normalizedGroup = TextFormatter.stripTags(TextFormatter.convertMinecraftCodesToTags(groupName));
                if (chapterId != null) chapterIdToGroupName.put(chapterId, normalizedGroup);

                // Parse chapter data (images, links, defaults)
                ChapterData chapterData = parseChapterData(nbt, chapterId, groupName);
                if (chapterData != null && chapterId != null) chapterDataMap.put(chapterId, chapterData);
                
                // Track chapter_group membership: if this chapter has a "group" field, record it
                if (nbt.m_128441_("group")) {
                    String chapterGroupId = nbt.m_128461_("group");
                    // The chapter_group id is the key later matched against group tree node ids by
                    // populateGroupTreeSectionsRec.
                    chapterGroupIdToQuestGroups.computeIfAbsent(chapterGroupId, k -> new ArrayList<>()).add(normalizedGroup);
                    log("  Tracked chapter '" + normalizedGroup + "' under chapter_group '" + chapterGroupId + "'");
                }

                ListTag list = nbt.m_128437_("quests", 10);
                // An empty quests list falls through to the lenient chapter import below, because
                // the text still contains quests:.
                if (!list.isEmpty()) {
                    for (Tag tag : list) {
                        if (tag instanceof CompoundTag qt) {
                            // Quests without an id key take the file name as their FTB id in
                            // convertQuest.
                            Quest q = convertQuest(qt, file.getFileName().toString());
                            if (q != null) {
                                // The chapter's plain name replaces any chapter value read from
                                // the quest itself, and the chapter defaults are applied last.
                                q.setGroup(normalizedGroup);
                                if (chapterId != null) q.setChapterId(chapterId);
                                if (chapterData != null) applyChapterDefaults(q, chapterData);
                                convertedQuests.put(q.getId(), q);
                            }
                        }
                    }
                    log("  Converted chapter with " + list.size() + " quests");
                    return;
                }
            }

            // Lenient extraction for chapter files when strict parsing failed
            if (lower.contains("quests:")) {
                int converted = importChapterLenient(content, file.getFileName().toString());
                log("  Converted chapter(lenient) with " + converted + " quests");
            } else {
                // Lenient single-quest extraction if strict parser produced empty NBT or quest not detected
                Quest quest = nbt.m_128456_()
                        ? convertQuestLenient(content, file.getFileName().toString())
                        : convertQuest(nbt, file.getFileName().toString());
                if (quest != null) {
                    if (nbt.m_128456_()) {
                        log("    Used lenient parser for " + file.getFileName());
                    }
                    convertedQuests.put(quest.getId(), quest);
                    log("  Converted: " + quest.getTitle() + " (" + quest.getId() + ")");
                }
            }
        } catch (Exception e) {
            // The error is logged and the file contributes nothing further, though ids it put into
            // idMapping before the failure stay.
            log("  ERROR processing " + file.getFileName() + ": " + e.getMessage());
        }
    }

    /**
     * Regex-and-brace counterpart of the strict chapter path. It reads the chapter header, records
     * the chapter name and chapter_group, extracts images, then cuts the quests array into objects
     * and converts each with tasks, rewards and dependencies. Returns the number of quests
     * converted.
     */
    private int importChapterLenient(String text, String filename) {
        // Extract group name and chapter id from header
        String group; String chapterIdHeader = null;
        // The header is everything before the quests key. A key at position 0 leaves no header, so
        // the file name is used.
        int idx = questsKeyIndex(text);
        if (idx > 0) {
            String chapterHeader = text.substring(0, idx);
            String chId = matchGroup(chapterHeader, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
            chapterIdHeader = chId;

            // Prefer translated chapter title
            String translated = chId != null ? tChapterTitle.getOrDefault(chId, null) : null;
            // Name precedence: translated chapter title, then the header's title with codes
            // converted, then the file name.
            if (translated != null && !translated.isBlank()) group = translated;
            else {
                String chTitle = matchGroup(chapterHeader, "(?i)\\btitle\\s*:\\s*\"([^\\\"]+)\"");
                if (chTitle != null) { chTitle = convertFormattingCodes(chTitle); group = chTitle; }
                else group = filename.replace(".snbt", "");
            }
        } else {
            group = filename.replace(".snbt", "");
        }
        
        // Map chapter ID to group name for later resolution
        String plainGroup = TextFormatter.stripTags(TextFormatter.convertMinecraftCodesToTags(group));
        if (chapterIdHeader != null) chapterIdToGroupName.put(chapterIdHeader, plainGroup);
        
        // Track chapter_group membership: if this chapter has a "group" field, record it
        String chapterGroupId = matchGroup(text, "(?i)\\bgroup\\s*:\\s*\"([^\\\"]+)\"");
        if (chapterGroupId != null) {
            chapterGroupIdToQuestGroups.computeIfAbsent(chapterGroupId, k -> new ArrayList<>()).add(plainGroup);
            log("  Tracked chapter(lenient) '" + plainGroup + "' under chapter_group '" + chapterGroupId + "'");
        }


        // Extract chapter images (lenient) for chapterDataMap
        try {
            // Chapter data is created only when images or a quoted icon were found. It replaces
            // any existing entry for the id and keeps the unstripped group name.
            List<ChapterImage> images = parseImagesLenient(text);
            String chIdForMap = (chapterIdHeader != null ? chapterIdHeader : filename.replace(".snbt", ""));
            String iconStr = null;
            // Takes the first quoted icon anywhere in the file, which can be a quest's icon when
            // the chapter has none.
            try { iconStr = matchGroup(text, "(?i)\\bicon\\s*:\\s*\"([^\\\"]+)\""); } catch (Throwable ignored) {}
            if (!images.isEmpty() || (iconStr != null && !iconStr.isBlank())) {
                ChapterData cd = new ChapterData(chIdForMap, group);
                if (iconStr != null && !iconStr.isBlank()) cd.setIcon(normalizeImagePath(iconStr));
                for (ChapterImage img : images) cd.addImage(img);
                chapterDataMap.put(chIdForMap, cd);
            }
        } catch (Exception ex) {
            log("    Warning: Failed to parse chapter images leniently: " + ex.getMessage());
        }

        // Find array payload after quests: [
        idx = questsKeyIndex(text);
        // Without a quests key or an opening bracket, nothing is converted and 0 is returned.
        if (idx < 0) return 0;
        int lb = text.indexOf('[', idx);
        if (lb < 0) return 0;
        int depth = 0; int rb = -1;
        // Finds the bracket that closes the quests array by depth counting. Unlike the object
        // scans, brackets inside quoted strings are counted too.
        for (int i = lb; i < text.length(); i++) { char c = text.charAt(i); if (c=='[') depth++; else if (c==']') { depth--; if (depth==0) { rb = i; break; } } }
        if (rb < 0) return 0;
        String list = text.substring(lb+1, rb);
        // Split by top-level braces
        int pos = 0; int converted = 0;
        int questIndex = 0;
        while (pos < list.length()) {
            int open = list.indexOf('{', pos); if (open < 0) break;
            int brace = 0; int end = -1; boolean inStr = false;
            for (int i = open; i < list.length(); i++) {
                char c = list.charAt(i);
                if (c=='"') inStr = !inStr;
                if (!inStr) {
                    if (c=='{') brace++; else if (c=='}') { brace--; if (brace==0) { end = i; break; } }
                }
            }
            if (end < 0) break;
            String block = list.substring(open, end+1);

            // Quoted ids are preferred. A bare number with an optional L suffix is taken without
            // the L.
            String rawId = matchGroup(block, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
            if (rawId == null) rawId = matchGroup(block, "(?i)\\bid\\s*:\\s*([0-9]+)L?"); // numeric long form
            String questoryId;
            // Numeric ids are used as they are, so 1234 gives ftb_1234. Other ids are sanitized,
            // so ABC-1 gives ftb_abc_1. Without an id, the quest is numbered inside its chapter,
            // so the fourth quest of Getting Started gives ftb_getting_started_3.
            if (rawId != null && rawId.matches("[0-9]+")) {
                questoryId = "ftb_" + rawId; // numeric ids
            } else if (rawId != null) {
                questoryId = "ftb_" + sanitizeId(rawId);
            } else {
                questoryId = "ftb_" + sanitizeId(group) + "_" + questIndex; // fallback stable-ish
            }
            // Title extraction: check end of block for title after tasks/rewards arrays
            // Extract title - prefer title: "..." over subtitle: "..." or item IDs
            String title = null;

            // Find the end of tasks/rewards arrays, then look for title after them
            int lastArrayClose = Math.max(block.lastIndexOf("tasks:"), block.lastIndexOf("rewards:"));
            if (lastArrayClose > 0) {
                // Find the closing bracket of the last array
                int bracketDepth = 0;
                int searchStart = lastArrayClose;
                int arrayEnd = -1;
                for (int i = searchStart; i < block.length(); i++) {
                    char c = block.charAt(i);
                    if (c == '[') bracketDepth++;
                    else if (c == ']') {
                        bracketDepth--;
                        if (bracketDepth == 0) { arrayEnd = i; break; }
                    }
                }

                if (arrayEnd > 0) {
                    // Look for title field after the arrays
                    String afterArrays = block.substring(arrayEnd);
                    title = matchGroup(afterArrays, "(?i)\\btitle\\s*:\\s*\"([^\\\"]*)\"");
                }
            }

            // If still no title, try any title: field in the block
            if (title == null || title.isBlank()) {
                title = matchGroup(block, "(?i)\\btitle\\s*:\\s*\"([^\\\"]*)\"");
            }

            // If still nothing, try subtitle as fallback (but filter out widget text)
            if (title == null || title.isBlank()) {
                String subtitle = matchGroup(block, "(?i)\\bsubtitle\\s*:\\s*\"([^\\\"]*)\"");
                if (subtitle != null && !subtitle.isBlank()) {
                    // Don't use generic widget text as title
                    if (!subtitle.matches("(?i).*click to read.*") &&
                            !subtitle.matches("(?i).*read (the )?description.*") &&
                            subtitle.length() <= 50) { // Probably a real subtitle, not widget text
                        title = subtitle;
                    }
                }
            }

            // Last resort: check for item string and use item name
            if (title == null || title.isBlank()) {
                String itemMatch = matchGroup(block, "(?i)\\bitem\\s*:\\s*\"([^\\\"]+)\"");
                if (itemMatch != null) {
                    String itemName = itemMatch.contains(":") ? itemMatch.split(":")[1] : itemMatch;
                    title = toTitle(itemName);
                }
            }

            // Final fallback: generate from quest ID
            if (title == null || title.isBlank()) {
                title = toTitle(questoryId);
            }

            // Description extraction (list or string)
            String description = null;
            String descBlk = matchGroup(block, "(?is)\\bdescription\\s*:\\s*\\[(.*?)\\]");
            if (descBlk != null) {
                List<String> lines = new ArrayList<>();
                Matcher m = Pattern.compile("\"([^\\\"]*)\"").matcher(descBlk);
                while (m.find()) lines.add(m.group(1));
                description = String.join("\n", lines);
            }
            if (description == null) {
                description = matchGroup(block, "(?is)\\bdescription\\s*:\\s*\"([^\\\"]*)\"");
            }

            // subtitle field
            String subtitle = matchGroup(block, "(?is)\\bsubtitle\\s*:\\s*\"([^\\\"]*)\"");

            // combine description + subtitle
            if (description == null) description = subtitle;
            else if (subtitle != null && !subtitle.isBlank()) {
                description = description + "\n" + subtitle;
            }
            if (description == null) description = "";

            // Apply translations
            if (rawId != null) {
                String tt = tQuestTitle.get(rawId); if (tt != null && !tt.isBlank()) title = tt;
                List<String> dl = tQuestDesc.get(rawId); if (dl != null && !dl.isEmpty()) description = String.join("\n", dl);
            }

            // Convert formatting codes
            title = convertFormattingCodes(title);
            description = convertFormattingCodes(description);

            Quest q = new Quest(questoryId, title, description);
            // The plain chapter name is used for the group, matching the strict path.
            q.setGroup(plainGroup);
            if (chapterIdHeader != null) q.setChapterId(chapterIdHeader);

            // Icon parsing (expanded)
            String iconId = matchGroup(block, "(?i)\\bicon\\s*:\\s*\"([^\\\"]+)\"");
            if (iconId == null) {
                String iconObj = matchGroup(block, "(?is)\\bicon\\s*:\\s*\\{(.*?)\\}");
                if (iconObj != null) {
                    iconId = matchGroup(iconObj, "(?i)(?:id|item)\\s*:\\s*\"([^\\\"]+)\"");
                    if (iconId == null) {
                        // step down into tags: { tags: [ { items: [ { id: ... } ] } ] }
                        String tagItems = matchGroup(iconObj, "(?is)\\btags?\\s*:\\s*\\{.*?items\\s*:\\s*\\[(.*?)\\]");
                        if (tagItems != null) {
                            String first = matchGroup(tagItems, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
                            if (first != null) iconId = first;
                        }
                        if (iconId == null) {
                            // Entity icon support
                            String ent = matchGroup(iconObj, "(?i)\\bentity\\s*:\\s*\"([^\\\"]+)\\\"");
                            if (ent == null && matchGroup(iconObj, "(?i)\\btype\\s*:\\s*\"entity\"") != null) {
                                ent = matchGroup(iconObj, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\\\"");
                            }
                            if (ent != null) iconId = "entity:" + ent;
                        }
                    }
                }
            }
            if (iconId == null) {
                String ent = matchGroup(block, "(?i)\\bicon\\s*:\\s*\"entity:([^\\\"]+)\\\"");
                if (ent != null) iconId = "entity:" + ent;
            }
            // Fallback: derive icon from tasks if missing/empty
            if (iconId == null || iconId.isBlank()) {
                String fromTasks = deriveIconFromTasksLenient(block);
                if (fromTasks != null && !fromTasks.isBlank()) iconId = fromTasks;
            }
            if (iconId != null) q.setIcon(iconId);

            // Position
            String xStr = matchGroup(block, "(?i)\\bx\\s*:\\s*([-\\d.]+)");
            String yStr = matchGroup(block, "(?i)\\by\\s*:\\s*([-\\d.]+)");
            if (xStr != null) { try { double vx = Double.parseDouble(xStr); q.setX((int) Math.round(vx * 45.0)); } catch (Exception ignored) {} }
            if (yStr != null) { try { double vy = Double.parseDouble(yStr); q.setY((int) Math.round(vy * 45.0)); } catch (Exception ignored) {} }

            // Apply quest-level flags and rendering metadata from the block
            String hideDeps = matchGroup(block, "(?i)\\bhide_dependency_lines\\s*:\\s*(true|false)");
            if (hideDeps != null) q.setHideDependencyLines(Boolean.parseBoolean(hideDeps));
            String hideDependents = matchGroup(block, "(?i)\\bhide_dependent_lines\\s*:\\s*(true|false)");
            if (hideDependents != null) q.setHideDependentLines(Boolean.parseBoolean(hideDependents));
            String iconScale = matchGroup(block, "(?i)\\bicon_scale\\s*:\\s*([-\\d.]+)");
            if (iconScale != null) { try { q.setIconScale(Double.parseDouble(iconScale)); } catch (Exception ignored) {} }
            String shape = matchGroup(block, "(?i)\\bshape\\s*:\\s*\"([^\"]+)\"");
            if (shape != null) q.setShape(convertQuestShape(shape));
            String sizeStr = matchGroup(block, "(?i)\\bsize\\s*:\\s*([-\\d.]+)");
            if (sizeStr != null) { try { q.setSize(Double.parseDouble(sizeStr)); } catch (Exception ignored) {} }

            // Register quest
            convertedQuests.put(q.getId(), q);
            if (rawId != null) {
                idMapping.put(rawId, q.getId());
                if (rawId.matches("[0-9]+")) idMapping.put(rawId+"L", q.getId());
            }

            // Dependencies (pending)
            String depsBlk = matchGroup(block, "(?is)\\bdependencies\\s*:\\s*\\[(.*?)\\]");
            if (depsBlk != null) {
                List<String> depIds = new ArrayList<>();
                // Accepts quoted ids and bare digit runs and drops a trailing L, so ["A1", 123L]
                // gives A1 and 123.
                Matcher m = Pattern.compile("\"([^\\\"]+)\"|([0-9]+)L?").matcher(depsBlk);
                while (m.find()) {
                    String s = m.group(1) != null ? m.group(1) : m.group(2);
                    depIds.add(s);
                }
                if (!depIds.isEmpty()) pendingDependencies.put(q.getId(), depIds);
            }

            // Tags
            String tagsBlk = matchGroup(block, "(?is)\\btags\\s*:\\s*\\[(.*?)\\]");
            if (tagsBlk != null) {
                Matcher m = Pattern.compile("\"([^\\\"]+)\"").matcher(tagsBlk);
                while (m.find()) q.addTag(m.group(1));
            }

            // Tasks -> requirements
            String tasksList = matchGroup(block, "(?is)\\btasks\\s*:\\s*\\[(.*?)\\]");
            if (tasksList != null) {
                int tp = 0; while (tp < tasksList.length()) {
                    int to = tasksList.indexOf('{', tp); if (to < 0) break;
                    int b = 0; int te = -1; boolean ins = false;
                    for (int i = to; i < tasksList.length(); i++) { char c = tasksList.charAt(i); if (c=='"') ins = !ins; if (!ins) { if (c=='{') b++; else if (c=='}') { b--; if (b==0){ te=i; break; } } } }
                    if (te < 0) break;
                    String task = tasksList.substring(to, te+1);
                    String type = matchGroup(task, "(?i)\\btype\\s*:\\s*\"([^\\\"]+)\"");
                    if (type != null) {
                        // Only item, checkmark, advancement and kill tasks are converted here,
                        // each with a count of 1. Other types are skipped without a log entry.
                        switch (type.toLowerCase()) {
                            case "item", "ftbquests:item" -> {
                                String itemStr = matchGroup(task, "(?i)\\bitem\\s*:\\s*\"([^\\\"]+)\"");
                                if (itemStr == null) {
                                    String itemObj = matchGroup(task, "(?is)\\bitem\\s*:\\s*\\{(.*?)\\}");
                                    if (itemObj != null) {
                                        itemStr = matchGroup(itemObj, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
                                        if (itemStr == null) {
                                            String itemsArr = matchGroup(itemObj, "(?is)\\bitems\\s*:\\s*\\[(.*?)\\]");
                                            if (itemsArr != null) {
                                                String first = matchGroup(itemsArr, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
                                                if (first != null) itemStr = first;
                                            }
                                        }
                                    }
                                }
                                if (itemStr != null) {
                                    ItemRequirement req = new ItemRequirement(itemStr, 1);
                                    q.addRequirement(req);
                                }
                            }
                            case "checkmark", "ftbquests:checkmark" -> {
                                String t = matchGroup(task, "(?i)\\btitle\\s*:\\s*\"([^\\\"]*)\"");
                                // The requirement id is the sanitized task title or, when absent
                                // or blank, the quest id plus _check, such as ftb_12_check. A
                                // missing title gives the description Manual.
                                String rid = sanitizeId(t != null && !t.isBlank() ? t : (q.getId() + "_check"));
                                CheckmarkRequirement req = new CheckmarkRequirement(rid, t == null ? "Manual" : t);
                                q.addRequirement(req);
                            }
                            case "advancement", "ftbquests:advancement" -> {
                                String adv = matchGroup(task, "(?i)\\badvancement\\s*:\\s*\"([^\\\"]+)\"");
                                if (adv != null) q.addRequirement(new AdvancementRequirement(adv));
                            }
                            case "kill", "ftbquests:kill" -> {
                                String ent = matchGroup(task, "(?i)\\bentity\\s*:\\s*\"([^\\\"]+)\"");
                                if (ent != null) q.addRequirement(new EntityKillRequirement(ent, 1));
                            }
                        }
                    }
                    tp = te+1;
                }
            }

            // Rewards -> rewards
            String rewardsList = matchGroup(block, "(?is)\\brewards\\s*:\\s*\\[(.*?)\\]");
            if (rewardsList != null) {
                int rp = 0; while (rp < rewardsList.length()) {
                    int ro = rewardsList.indexOf('{', rp); if (ro < 0) break;
                    int b = 0; int re = -1; boolean ins = false;
                    for (int i = ro; i < rewardsList.length(); i++) { char c = rewardsList.charAt(i); if (c=='"') ins = !ins; if (!ins) { if (c=='{') b++; else if (c=='}') { b--; if (b==0){ re=i; break; } } } }
                    if (re < 0) break;
                    String reward = rewardsList.substring(ro, re+1);
                    String type = matchGroup(reward, "(?i)\\btype\\s*:\\s*\"([^\\\"]+)\"");
                    if (type != null) {
                        switch (type.toLowerCase()) {
                            case "xp", "ftbquests:xp" -> {
                                // A missing amount gives 0 xp here, while a missing level count
                                // gives 1.
                                String xp = matchGroup(reward, "(?i)\\bxp\\s*:\\s*([0-9]+)");
                                int amt = xp != null ? Integer.parseInt(xp) : 0;
                                q.addReward(new XpReward(amt, false));
                            }
                            case "xp_levels", "ftbquests:xp_levels" -> {
                                String lv = matchGroup(reward, "(?i)\\bxp_levels\\s*:\\s*([0-9]+)");
                                int amt = lv != null ? Integer.parseInt(lv) : 1;
                                q.addReward(new XpReward(amt, true));
                            }
                            case "item", "ftbquests:item" -> {
                                String itemStr = matchGroup(reward, "(?i)\\bitem\\s*:\\s*\"([^\\\"]+)\"");
                                if (itemStr == null) {
                                    String itemObj = matchGroup(reward, "(?is)\\bitem\\s*:\\s*\\{(.*?)\\}");
                                    if (itemObj != null) itemStr = matchGroup(itemObj, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
                                }
                                // The first count: in the reward object is used, default 1.
                                String countStr = matchGroup(reward, "(?i)\\bcount\\s*:\\s*([0-9]+)");
                                int count = countStr != null ? Integer.parseInt(countStr) : 1;
                                if (itemStr != null) q.addReward(new ItemReward(itemStr, count));
                            }
                        }
                    }
                    rp = re+1;
                }
            }

            // Counts only quests actually built. questIndex numbers the fallback ids of this
            // chapter.
            questIndex++;
            converted++;
            pos = end + 1;
        }
        return converted;
    }
    // Attempts to extract image entries from a chapter SNBT when strict NBT parsing fails entirely
    private List<ChapterImage> parseImagesLenient(String text) {
        List<ChapterImage> out = new ArrayList<>();
        int i = text.toLowerCase().indexOf("images:");
        if (i < 0) return out;
        int lb = text.indexOf('[', i);
        if (lb < 0) return out;
        int depth = 0; int rb = -1; boolean inStr=false;
        for (int p = lb; p < text.length(); p++) {
            char c = text.charAt(p);
            if (c=='"') inStr = !inStr;
            if (inStr) continue;
            if (c=='[') depth++; else if (c==']') { depth--; if (depth==0) { rb = p; break; } }
        }
        if (rb < 0) return out;
        String list = text.substring(lb+1, rb);
        // split objects by braces at top-level
        int pos = 0;
        while (pos < list.length()) {
            int open = list.indexOf('{', pos); if (open < 0) break;
            int brace = 0; int end = -1; boolean inS=false;
            for (int p = open; p < list.length(); p++) {
                char c = list.charAt(p);
                if (c=='"') inS = !inS;
                if (inS) continue;
                if (c=='{') brace++; else if (c=='}') { brace--; if (brace==0) { end=p; break; } }
            }
            if (end < 0) break;
            String obj = list.substring(open, end+1);

            // Primary image source
            String imageUrl = matchGroup(obj, "(?i)\\bimage\\s*:\\s*\"([^\\\"]+)\"");
            if (imageUrl == null) imageUrl = matchGroup(obj, "(?i)\\bimage\\s*:\\s*'([^']+)'");
            // Alternate fields
            if (imageUrl == null) imageUrl = matchGroup(obj, "(?i)\\btexture\\s*:\\s*\"([^\\\"]+)\"");
            if (imageUrl == null) imageUrl = matchGroup(obj, "(?i)\\btexture\\s*:\\s*'([^']+)'");
            if (imageUrl == null) imageUrl = matchGroup(obj, "(?i)\\burl\\s*:\\s*\"([^\\\"]+)\"");
            if (imageUrl == null) imageUrl = matchGroup(obj, "(?i)\\burl\\s*:\\s*'([^']+)'");
            if (imageUrl == null) imageUrl = matchGroup(obj, "(?i)\\bfile\\s*:\\s*\"([^\\\"]+)\"");
            if (imageUrl == null) imageUrl = matchGroup(obj, "(?i)\\bfile\\s*:\\s*'([^']+)'");

            // Geometry and properties
            String xStr = matchGroup(obj, "(?i)\\bx\\s*:\\s*([+-]?(?:\\d+\\.\\d+|\\d+))");
            String yStr = matchGroup(obj, "(?i)\\by\\s*:\\s*([+-]?(?:\\d+\\.\\d+|\\d+))");
            String wStr = matchGroup(obj, "(?i)\\bwidth\\s*:\\s*([+-]?(?:\\d+\\.\\d+|\\d+))");
            String hStr = matchGroup(obj, "(?i)\\bheight\\s*:\\s*([+-]?(?:\\d+\\.\\d+|\\d+))");
            String rotStr = matchGroup(obj, "(?i)\\brotation\\s*:\\s*([+-]?(?:\\d+\\.\\d+|\\d+))");
            String colorStr = matchGroup(obj, "(?i)\\bcolor\\s*:\\s*(#[0-9A-Fa-f]{6,8}|0x[0-9A-Fa-f]{6,8}|[0-9]+)");
            String alphaStr = matchGroup(obj, "(?i)\\balpha\\s*:\\s*([0-9]{1,3})");
            String orderStr = matchGroup(obj, "(?i)\\border\\s*:\\s*([0-9]+)");
            String cornerStr = matchGroup(obj, "(?i)\\bcorner\\s*:\\s*(true|false)");
            String depStr = matchGroup(obj, "(?i)\\bdependency\\s*:\\s*\"([^\\\"]+)\"");
            if (depStr == null) depStr = matchGroup(obj, "(?i)\\bdependency\\s*:\\s*'([^']+)'");

            // Objects without any image source are skipped.
            if (imageUrl != null) {
                imageUrl = normalizeImagePath(imageUrl);
                // x and y default to 0 and are scaled by 45, while width and height default to 1
                // and are kept in grid units. For example, x -2.5 gives -112.5, which Math.round
                // turns into -112.
                double x = xStr!=null? Double.parseDouble(xStr) : 0;
                double y = yStr!=null? Double.parseDouble(yStr) : 0;
                double w = wStr!=null? Double.parseDouble(wStr) : 1;
                double h = hStr!=null? Double.parseDouble(hStr) : 1;
                int px = (int) Math.round(x * 45.0);
                int py = (int) Math.round(y * 45.0);
                ChapterImage img = new ChapterImage(px, py, w, h, imageUrl);
                if (rotStr != null) img.setRotation(Double.parseDouble(rotStr));
                // A # value is used as is, 0xFF8800 becomes #FF8800, and a decimal such as
                // 16711680 becomes #FF0000 with any bits above the low 24 dropped.
                if (colorStr != null) {
                    if (colorStr.startsWith("#")) img.setColor(colorStr);
                    else if (colorStr.startsWith("0x") || colorStr.startsWith("0X")) img.setColor("#" + colorStr.substring(2));
                    else { try { int ci = Integer.parseInt(colorStr); img.setColor(String.format("#%06X", ci & 0xFFFFFF)); } catch (Exception ignored) {} }
                }
                // Unparseable alpha or order values leave the image defaults.
                if (alphaStr != null) { try { img.setAlpha(Integer.parseInt(alphaStr)); } catch (Exception ignored) {} }
                if (orderStr != null) { try { img.setOrder(Integer.parseInt(orderStr)); } catch (Exception ignored) {} }
                if (cornerStr != null) img.setAlignToCorner(Boolean.parseBoolean(cornerStr));
                if (depStr != null) {
                    // Only ids already in idMapping are translated. Others are stored raw, so the
                    // result depends on how many quests were converted before this call.
                    String mapped = idMapping.getOrDefault(depStr, depStr);
                    img.setDependencyQuestId(mapped);
                }
                out.add(img);
            }
            pos = end+1;
        }
        return out;
    }

    /**
     * Converts an FTB Quest NBT compound to a Questory Quest
     */
    private Quest convertQuest(CompoundTag nbt, String filename) {
        // Extract quest ID
        String ftbId = nbt.m_128441_("id") ? nbt.m_128461_("id") : filename.replace(".snbt", "");
        // For example, an FTB id 0F1E2D3C4B5A6978 gives ftb_0f1e2d3c4b5a6978. A purely numeric id
        // is also registered with an L suffix.
        String questoryId = "ftb_" + sanitizeId(ftbId);
        idMapping.put(ftbId, questoryId);
        // Also index numeric forms (with trailing L) for later dependency resolution
        if (ftbId.matches("[0-9]+")) idMapping.put(ftbId + "L", questoryId);

        // Extract title and description
        String title = nbt.m_128441_("title") ? nbt.m_128461_("title") : "Untitled Quest";

        // Handle description as either List or String
        String description = "";
        // List descriptions are joined one element per line and trimmed at both ends. A plain
        // string is used as it is.
        if (nbt.m_128441_("description")) {
            if (nbt.m_128423_("description") instanceof ListTag descList) {
                StringBuilder sb = new StringBuilder();
                for (Tag tag : descList) {
                    sb.append(tag.m_7916_()).append("\n");
                }
                description = sb.toString().trim();
            } else {
                description = nbt.m_128461_("description");
            }
        }

        // Apply translations from the loaded lang files if present
        String tTitle = tQuestTitle.get(ftbId);
        if (tTitle != null && !tTitle.isBlank()) title = tTitle;
        List<String> tDesc = tQuestDesc.get(ftbId);
        if (tDesc != null && !tDesc.isEmpty()) description = String.join("\n", tDesc);

        // Convert formatting codes (§ -> native tags)
        title = convertFormattingCodes(title);
        description = convertFormattingCodes(description);

        Quest quest = new Quest(questoryId, title, description);

        // Extract quest-level icon (supports single icon or animated frames)
        String questIcon = null;
        // A string icon is used as is, a list becomes a rotating icon, and a compound goes through
        // extractIcon.
        if (nbt.m_128441_("icon")) {
            Tag iconTag = nbt.m_128423_("icon");
            if (iconTag instanceof StringTag st) {
                questIcon = st.m_7916_();
            } else if (iconTag instanceof ListTag lt) {
                // icon can be a list of string IDs or frame compounds
                List<String> frames = new ArrayList<>();
                for (Tag t : lt) {
                    if (t instanceof StringTag s) {
                        String v = s.m_7916_();
                        if (v != null && !v.isBlank()) frames.add(v);
                    } else if (t instanceof CompoundTag ct) {
                        String v = extractSingleIconFromFrame(ct);
                        if (v != null && !v.isBlank()) frames.add(v);
                    }
                }
                if (!frames.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // Frames are written as rotate:<ticks>|frame|frame. For example, two frames a
                    // and b give rotate:20|a|b.
                    int interval = 20;
                    sb.append("rotate:").append(interval).append('|');
                    for (int i = 0; i < frames.size(); i++) {
                        if (i > 0) sb.append('|');
                        sb.append(frames.get(i));
                    }
                    questIcon = sb.toString();
                }
            } else if (iconTag instanceof CompoundTag ic) {
                // may be a single icon map or an icon animation map
                questIcon = extractIcon(ic);
            }
        }
        // writable_book is also extractIcon's fallback value, so it is treated like a missing icon
        // and replaced from the tasks when possible. It stays the final default.
        if (questIcon == null || questIcon.isBlank() || "minecraft:writable_book".equals(questIcon)) {
            // Fallback: derive from tasks
            String fromTasks = deriveIconFromTasks(nbt);
            if (fromTasks != null && !fromTasks.isBlank()) questIcon = fromTasks;
        }
        if (questIcon == null || questIcon.isBlank()) questIcon = "minecraft:writable_book";
        quest.setIcon(questIcon);

        // Position - FTB uses grid coordinates, convert to pixels (1 grid unit = 45 pixels)
        if (nbt.m_128441_("x")) {
            double vx = nbt.m_128459_("x");
            quest.setX((int) Math.round(vx * 45.0));
        }
        if (nbt.m_128441_("y")) {
            double vy = nbt.m_128459_("y");
            quest.setY((int) Math.round(vy * 45.0));
        }

        // Chapter/group
        if (nbt.m_128441_("chapter")) {
            String ch = nbt.m_128461_("chapter");
            quest.setGroup(ch);
            quest.setChapterId(ch);
        }

        // Display options
        if ("true".equals(parseTristate(nbt.m_128423_("hide_until_deps_complete"))) || "true".equals(parseTristate(nbt.m_128423_("hide_until_deps_visible")))) {
            // Either flag set to true marks the quest hidden until its dependencies are done. The
            // values themselves are passed to the tristate setters below.
            quest.setHidden(true);
        }

        // Media/metadata fields
        if (nbt.m_128441_("hide_dependency_lines")) quest.setHideDependencyLines(nbt.m_128471_("hide_dependency_lines"));
        // Each property is set only when its key is present, so absent keys leave the Quest
        // defaults.
        if (nbt.m_128441_("hide_dependent_lines")) quest.setHideDependentLines(nbt.m_128471_("hide_dependent_lines"));
        if (nbt.m_128441_("icon_scale")) { try { quest.setIconScale(nbt.m_128459_("icon_scale")); } catch (Exception ignored) {} }
        if (nbt.m_128441_("shape")) quest.setShape(convertQuestShape(nbt.m_128461_("shape")));
        if (nbt.m_128441_("size")) quest.setSize(nbt.m_128459_("size"));
        if (nbt.m_128441_("optional")) quest.setOptional(nbt.m_128471_("optional"));

        // Advanced quest properties
        if (nbt.m_128441_("min_width")) quest.setMinWidth(nbt.m_128451_("min_width"));
        // Fields that can be default, true or false go through parseTristate. Plain flags are read
        // as booleans and counts as ints.
        if (nbt.m_128441_("can_repeat")) quest.setCanRepeat(parseTristate(nbt.m_128423_("can_repeat")));
        if (nbt.m_128441_("dependency_requirement")) quest.setDependencyRequirement(nbt.m_128461_("dependency_requirement"));
        if (nbt.m_128441_("min_required_dependencies")) quest.setMinRequiredDependencies(nbt.m_128451_("min_required_dependencies"));
        if (nbt.m_128441_("max_completable_deps")) quest.setMaxCompletableDeps(nbt.m_128451_("max_completable_deps"));
        if (nbt.m_128441_("progression_mode")) quest.setProgressionMode(nbt.m_128461_("progression_mode"));
        if (nbt.m_128441_("require_sequential_tasks")) quest.setRequireSequentialTasks(parseTristate(nbt.m_128423_("require_sequential_tasks")));
        if (nbt.m_128441_("invisible_until_completed")) quest.setInvisibleUntilCompleted(nbt.m_128471_("invisible_until_completed"));
        if (nbt.m_128441_("invisible_until_tasks")) quest.setInvisibleUntilTasks(nbt.m_128451_("invisible_until_tasks"));
        if (nbt.m_128441_("hide_text_until_complete")) quest.setHideTextUntilComplete(parseTristate(nbt.m_128423_("hide_text_until_complete")));
        if (nbt.m_128441_("hide_details_until_startable")) quest.setHideDetailsUntilStartable(parseTristate(nbt.m_128423_("hide_details_until_startable")));
        if (nbt.m_128441_("hide_until_deps_visible")) quest.setHideUntilDepsVisible(parseTristate(nbt.m_128423_("hide_until_deps_visible")));
        if (nbt.m_128441_("hide_until_deps_complete")) quest.setHideUntilDepsComplete(parseTristate(nbt.m_128423_("hide_until_deps_complete")));
        if (nbt.m_128441_("disable_jei")) quest.setDisableJEI(parseTristate(nbt.m_128423_("disable_jei")));
        if (nbt.m_128441_("hide_lock_icon")) quest.setHideLockIcon(nbt.m_128471_("hide_lock_icon"));
        if (nbt.m_128441_("guide_page")) quest.setGuidePage(nbt.m_128461_("guide_page"));
        if (nbt.m_128441_("ignore_reward_blocking")) quest.setIgnoreRewardBlocking(nbt.m_128471_("ignore_reward_blocking"));

        // Tags
        if (nbt.m_128441_("tags")) {
            // Every element of the tags list is added by its string value.
            ListTag tagsList = nbt.m_128437_("tags", 8);
            for (Tag tagTag : tagsList) {
                quest.addTag(tagTag.m_7916_());
            }
        }

        // Convert tasks to requirements
        if (nbt.m_128441_("tasks")) {
            // Each task element is cast to a compound. Unknown or incomplete tasks give null and
            // are logged by type instead of being added.
            ListTag tasks = nbt.m_128437_("tasks", 10);
            for (Tag taskTag : tasks) {
                CompoundTag taskNbt = (CompoundTag) taskTag;
                Requirement req = convertTask(taskNbt);
                if (req != null) {
                    quest.addRequirement(req);
                } else {
                    log("    Warning: Could not convert task type: " + taskNbt.m_128461_("type"));
                }
            }
        }

        // Convert rewards
        if (nbt.m_128441_("rewards")) {
            // Rewards follow the same pattern: unconvertible ones are logged by type and skipped.
            ListTag rewards = nbt.m_128437_("rewards", 10);
            for (Tag rewardTag : rewards) {
                CompoundTag rewardNbt = (CompoundTag) rewardTag;
                Reward reward = convertReward(rewardNbt);
                if (reward != null) {
                    quest.addReward(reward);
                } else {
                    log("    Warning: Could not convert reward type: " + rewardNbt.m_128461_("type"));
                }
            }
        }

        // Store dependencies for later resolution
        if (nbt.m_128441_("dependencies")) {
            // Dependencies are stored as their raw string values and resolved only after all files
            // are read.
            ListTag deps = nbt.m_128437_("dependencies", 8);
            List<String> depIds = new ArrayList<>();
            for (Tag depTag : deps) {
                String ftbDepId = depTag.m_7916_();
                depIds.add(ftbDepId);
            }
            if (!depIds.isEmpty()) {
                pendingDependencies.put(quest.getId(), depIds);
            }
        }

        return quest;
    }

    /**
     * Converts FTB Task NBT to Questory Requirement
     */
    private Requirement convertTask(CompoundTag taskNbt) {
        // Type names must match exactly, in either the ftbquests: prefixed form or the bare form.
        // Anything else returns null, which the caller logs.
        String type = taskNbt.m_128461_("type");

        return switch (type) {
            case "ftbquests:item", "item" -> convertItemTask(taskNbt);
            case "ftbquests:craft", "craft" -> convertCraftTask(taskNbt);
            case "ftbquests:kill", "kill" -> convertKillTask(taskNbt);
            case "ftbquests:advancement", "advancement" -> convertAdvancementTask(taskNbt);
            case "ftbquests:checkmark", "checkmark" -> convertCheckmarkTask(taskNbt);
            case "ftbquests:fluid", "fluid" -> convertFluidTask(taskNbt);
            case "ftbquests:biome", "biome" -> convertBiomeTask(taskNbt);
            case "ftbquests:dimension", "dimension" -> convertDimensionTask(taskNbt);
            case "ftbquests:location", "location" -> convertLocationTask(taskNbt);
            case "ftbquests:energy", "energy" -> convertEnergyTask(taskNbt);
            case "ftbquests:structure", "structure" -> convertStructureTask(taskNbt);
            case "ftbquests:observation", "observation" -> convertObservationTask(taskNbt);
            case "ftbquests:xp", "xp" -> convertXpTask(taskNbt);
            case "ftbquests:stat", "stat" -> convertStatTask(taskNbt);
            case "ftbquests:stage", "stage" -> convertStageTask(taskNbt);
            case "ftbquests:custom", "custom" -> convertCustomTask(taskNbt);
            default -> null;
        };
    }

    private Requirement convertItemTask(CompoundTag nbt) {
        if (!nbt.m_128441_("item")) return null;

        // The item compound's id is used, or its item key when id is absent.
        CompoundTag itemNbt = nbt.m_128469_("item");
        String itemId = itemNbt.m_128441_("id") ? itemNbt.m_128461_("id") : itemNbt.m_128461_("item");
        // The count is read as a long and narrowed to int, default 1.
        int count = nbt.m_128441_("count") ? (int) nbt.m_128454_("count") : 1;

        // Tag-based item requirements: FTB uses "tag" with "#modid:tagname" inside item
        if (nbt.m_128441_("use_tag") && nbt.m_128471_("use_tag") && itemNbt.m_128425_("tag", 8)) {
            String tagId = itemNbt.m_128461_("tag");
            // A missing # is added, so forge:ingots/iron becomes #forge:ingots/iron.
            String normalized = tagId.startsWith("#") ? tagId : ("#" + tagId);
            ItemTagRequirement tr = new ItemTagRequirement(normalized, count);
            if (nbt.m_128441_("consume_items")) tr.setConsume(nbt.m_128471_("consume_items"));
            return tr;
        }

        ItemRequirement req = new ItemRequirement(itemId, count);

        // Handle consume_items field
        if (nbt.m_128441_("consume_items")) {
            req.setConsume(nbt.m_128471_("consume_items"));
        }

        // Handle NBT tag if present (support both tag/nbt fields, only if nested compound)
        if ((itemNbt.m_128441_("tag") && itemNbt.m_128423_("tag") instanceof CompoundTag) || itemNbt.m_128441_("nbt")) {
            CompoundTag tag = itemNbt.m_128441_("nbt") ? itemNbt.m_128469_("nbt") : itemNbt.m_128469_("tag");
            req.setNbt(tag);
        }

        return req;
    }

    private Requirement convertCraftTask(CompoundTag nbt) {
        if (!nbt.m_128441_("item")) return null;

        CompoundTag itemNbt = nbt.m_128469_("item");
        String itemId = itemNbt.m_128441_("id") ? itemNbt.m_128461_("id") : itemNbt.m_128461_("item");
        // Only id and count are kept for crafting tasks. NBT and consume settings are not read.
        int count = nbt.m_128441_("count") ? (int) nbt.m_128454_("count") : 1;

        return new CraftingRequirement(itemId, count);
    }

    private Requirement convertKillTask(CompoundTag nbt) {
        if (!nbt.m_128441_("entity")) return null;

        String entityId = nbt.m_128461_("entity");
        // The kill count comes from the value key, default 1.
        int count = nbt.m_128441_("value") ? (int) nbt.m_128454_("value") : 1;

        return new EntityKillRequirement(entityId, count);
    }

    private Requirement convertAdvancementTask(CompoundTag nbt) {
        if (!nbt.m_128441_("advancement")) return null;

        String advancementId = nbt.m_128461_("advancement");
        return new AdvancementRequirement(advancementId);
    }

    private Requirement convertCheckmarkTask(CompoundTag nbt) {
        // The title serves as both id and description. For example, Read the Book! gives id
        // read_the_book. Without a title, the id is manual_complete and the description Manual
        // Completion.
        String id = nbt.m_128441_("title") ? nbt.m_128461_("title") : "manual_complete";
        String desc = nbt.m_128441_("title") ? nbt.m_128461_("title") : "Manual Completion";
        return new CheckmarkRequirement(sanitizeId(id), desc);
    }

    private Requirement convertFluidTask(CompoundTag nbt) {
        // FTB fluid task: { type:"ftbquests:fluid", fluid:{ id:"ns:fluid", tag:{...} }, amount:1000 }
        if (!nbt.m_128441_("fluid")) return null;
        CompoundTag fluidNbt = nbt.m_128469_("fluid");
        String fluidId = fluidNbt.m_128441_("id") ? fluidNbt.m_128461_("id") : fluidNbt.m_128461_("fluid");
        // The amount defaults to 1000. Unlike item tasks, tag is preferred over nbt here.
        long amount = nbt.m_128441_("amount") ? nbt.m_128454_("amount") : 1000L;
        FluidRequirement req = new FluidRequirement(fluidId, amount);
        if (fluidNbt.m_128441_("tag") || fluidNbt.m_128441_("nbt")) {
            CompoundTag tag = fluidNbt.m_128441_("tag") ? fluidNbt.m_128469_("tag") : fluidNbt.m_128469_("nbt");
            req.setNbt(tag);
        }
        return req;
    }

    private Requirement convertBiomeTask(CompoundTag nbt) {
        // FTB biome task: { type:"ftbquests:biome", biome:"namespace:biome_id" }
        if (!nbt.m_128441_("biome")) return null;
        String biomeId = nbt.m_128461_("biome");
        return new BiomeRequirement(biomeId);
    }

    private Requirement convertDimensionTask(CompoundTag nbt) {
        // FTB dimension task: { type:"ftbquests:dimension", dimension:"namespace:dim_id" }
        if (!nbt.m_128441_("dimension")) return null;
        String dimensionId = nbt.m_128461_("dimension");
        return new DimensionRequirement(dimensionId);
    }

    private Requirement convertLocationTask(CompoundTag nbt) {
        // FTB location task: { type:"ftbquests:location", x:100, y:64, z:-200, range:5 }
        int x = nbt.m_128441_("x") ? nbt.m_128451_("x") : 0;
        int y = nbt.m_128441_("y") ? nbt.m_128451_("y") : 64;
        int z = nbt.m_128441_("z") ? nbt.m_128451_("z") : 0;
        int range = nbt.m_128441_("range") ? nbt.m_128451_("range") : 5;
        String dimension = nbt.m_128441_("dimension") ? nbt.m_128461_("dimension") : "minecraft:overworld";
        return new LocationRequirement(x, y, z, range, dimension);
    }

    private Requirement convertEnergyTask(CompoundTag nbt) {
        // FTB energy task: { type:"ftbquests:energy", value:1000 }
        long amount = nbt.m_128441_("value") ? nbt.m_128454_("value") : 1000L;
        return new EnergyRequirement(amount);
    }

    private Requirement convertStructureTask(CompoundTag nbt) {
        // FTB structure task: { type:"ftbquests:structure", structure:"namespace:structure_id" }
        if (!nbt.m_128441_("structure")) return null;
        String structureId = nbt.m_128461_("structure");
        return new StructureRequirement(structureId);
    }

    private Requirement convertObservationTask(CompoundTag nbt) {
        // FTB observation task: { type:"ftbquests:observation", entity:"namespace:entity_id", timer:100 }
        // OR: { type:"ftbquests:observation", block:"namespace:block_id", timer:100 }
        String targetId = "";
        String observeType = "entity";
        if (nbt.m_128441_("entity")) {
            targetId = nbt.m_128461_("entity");
            observeType = "entity";
        } else if (nbt.m_128441_("block")) {
            targetId = nbt.m_128461_("block");
            observeType = "block";
        }
        
        int timer = nbt.m_128441_("timer") ? nbt.m_128451_("timer") : 100;
        return new ObservationRequirement(targetId, observeType, timer);
    }

    private Requirement convertXpTask(CompoundTag nbt) {
        // FTB xp task: { type:"ftbquests:xp", value:100, points:true }
        long amount = nbt.m_128441_("value") ? nbt.m_128454_("value") : 100L;
        // Levels are used only when points is present and false. A missing points key counts as
        // points.
        boolean isLevels = nbt.m_128441_("points") && !nbt.m_128471_("points");
        return new XpRequirement(amount, isLevels);
    }

    private Requirement convertStatTask(CompoundTag nbt) {
        // FTB stat task: { type:"ftbquests:stat", stat:"minecraft:mob_kills", value:100 }
        if (!nbt.m_128441_("stat")) return null;
        String statId = nbt.m_128461_("stat");
        // The stat value defaults to 1.
        int value = nbt.m_128441_("value") ? nbt.m_128451_("value") : 1;
        return new StatisticRequirement(statId, value);
    }

    private Requirement convertStageTask(CompoundTag nbt) {
        // FTB stage task: { type:"ftbquests:stage", stage:"stage_name" }
        if (!nbt.m_128441_("stage")) return null;
        String stage = nbt.m_128461_("stage");
        return new StageRequirement(stage);
    }

    private Requirement convertCustomTask(CompoundTag nbt) {
        // FTB custom task: { type:"custom", task:"custom_id", title:"Custom Task", max_progress:1 }
        String taskId = nbt.m_128441_("task") ? nbt.m_128461_("task") : "custom_task";
        String desc = nbt.m_128441_("title") ? nbt.m_128461_("title") : null;
        long maxProgress = nbt.m_128441_("max_progress") ? nbt.m_128454_("max_progress") : 1L;
        return new CustomRequirement(taskId, desc, maxProgress);
    }

    /**
     * Converts FTB Reward NBT to Questory Reward
     */
    private Reward convertReward(CompoundTag rewardNbt) {
        // Same exact-match dispatch as convertTask. Unknown types return null and the caller logs
        // them.
        String type = rewardNbt.m_128461_("type");

        return switch (type) {
            case "ftbquests:item", "item" -> convertItemReward(rewardNbt);
            case "ftbquests:xp", "xp" -> convertXpReward(rewardNbt);
            case "ftbquests:xp_levels", "xp_levels" -> convertXpLevelsReward(rewardNbt);
            case "ftbquests:command", "command" -> convertCommandReward(rewardNbt);
            case "ftbquests:loot", "loot" -> convertLootReward(rewardNbt);
            case "ftbquests:random", "random" -> convertRandomReward(rewardNbt);
            case "ftbquests:choice", "choice" -> convertChoiceReward(rewardNbt);
            case "ftbquests:advancement", "advancement" -> convertAdvancementReward(rewardNbt);
            case "ftbquests:toast", "toast" -> convertToastReward(rewardNbt);
            case "ftbquests:stage", "stage" -> convertStageReward(rewardNbt);
            default -> null;
        };
    }

    private Reward convertItemReward(CompoundTag nbt) {
        if (!nbt.m_128441_("item")) return null;

        CompoundTag itemNbt = nbt.m_128469_("item");
        String itemId = itemNbt.m_128441_("id") ? itemNbt.m_128461_("id") : itemNbt.m_128461_("item");
        // Unlike item tasks, the reward count is read as an int, default 1.
        int count = nbt.m_128441_("count") ? nbt.m_128451_("count") : 1;

        ItemReward reward = new ItemReward(itemId, count);

        // Handle NBT tag if present (support both tag/nbt fields)
        if (itemNbt.m_128441_("tag") || itemNbt.m_128441_("nbt")) {
            CompoundTag tag = itemNbt.m_128441_("tag") ? itemNbt.m_128469_("tag") : itemNbt.m_128469_("nbt");
            reward.setNbt(tag);
        }

        return reward;
    }

    private Reward convertXpReward(CompoundTag nbt) {
        // Defaults to 100 xp here, while the lenient path defaults to 0.
        int amount = nbt.m_128441_("xp") ? nbt.m_128451_("xp") : 100;
        return new XpReward(amount, false);
    }

    private Reward convertXpLevelsReward(CompoundTag nbt) {
        int amount = nbt.m_128441_("xp_levels") ? nbt.m_128451_("xp_levels") : 1;
        return new XpReward(amount, true);
    }

    private Reward convertCommandReward(CompoundTag nbt) {
        // A missing command becomes an empty string and a missing title null.
        String command = nbt.m_128441_("command") ? nbt.m_128461_("command") : "";
        String title = nbt.m_128441_("title") ? nbt.m_128461_("title") : null;
        return new CommandReward(command, title);
    }

    private Reward convertLootReward(CompoundTag nbt) {
        if (!nbt.m_128441_("loot_table")) return null;

        String lootTable = nbt.m_128461_("loot_table");
        return new LootReward(lootTable);
    }

    private Reward convertRandomReward(CompoundTag nbt) {
        // reward {type:"ftbquests:random", table_id:..., count: N}
        long tableId = nbt.m_128441_("table_id") ? nbt.m_128454_("table_id") : 0L;
        String tableIdStr = Long.toHexString(tableId);
        int count = nbt.m_128441_("count") ? nbt.m_128451_("count") : 1;
        return new RandomReward(tableIdStr, count);
    }

    private Reward convertChoiceReward(CompoundTag nbt) {
        // reward {type:"ftbquests:choice", table_id:...}
        long tableId = nbt.m_128441_("table_id") ? nbt.m_128454_("table_id") : 0L;
        String tableIdStr = Long.toHexString(tableId);
        return new ChoiceReward(tableIdStr);
    }

    private Reward convertAdvancementReward(CompoundTag nbt) {
        if (!nbt.m_128441_("advancement")) return null;

        String advancementId = nbt.m_128461_("advancement");
        String criterion = nbt.m_128441_("criterion") ? nbt.m_128461_("criterion") : null;
        return new AdvancementReward(advancementId, criterion);
    }

    private Reward convertToastReward(CompoundTag nbt) {
        String title = nbt.m_128441_("title") ? nbt.m_128461_("title") : "Quest Reward";
        String description = nbt.m_128441_("description") ? nbt.m_128461_("description") : "";
        return new ToastReward(title, description);
    }

    private Reward convertStageReward(CompoundTag nbt) {
        if (!nbt.m_128441_("stage")) return null;

        String stage = nbt.m_128461_("stage");
        // remove is true only when the key is present and set.
        boolean remove = nbt.m_128441_("remove") && nbt.m_128471_("remove");
        return new StageReward(stage, remove);
    }

    /**
     * Resolves dependency IDs after all quests are imported
     */
    private void resolveDependencies() {
        log("Resolving dependencies...");
        int edges = 0;
        // Counts every raw dependency id before resolution, so the final log reads resolved /
        // total.
        int pending = 0; for (Map.Entry<String,List<String>> e : pendingDependencies.entrySet()) pending += e.getValue().size();
        for (Map.Entry<String, List<String>> entry : pendingDependencies.entrySet()) {
            String questoryId = entry.getKey();
            Quest quest = convertedQuests.get(questoryId);
            // Entries whose quest was later replaced or never stored are skipped without a
            // warning.
            if (quest == null) continue;

            for (String ftbDepId : entry.getValue()) {
                // Looks up idMapping first, then tries the sanitized prefixed form, so ABC gives
                // ftb_abc. A dependency is added only when its target quest exists, and duplicates
                // are not filtered.
                String mapped = idMapping.get(ftbDepId);
                if (mapped == null) {
                    // Try sanitized prefixed id forms as additional fallback
                    String fallback = "ftb_" + sanitizeId(ftbDepId);
                    if (convertedQuests.containsKey(fallback)) mapped = fallback;
                }
                if (mapped != null && convertedQuests.containsKey(mapped)) {
                    quest.addDependency(mapped);
                    edges++;
                } else {
                    log("  Warning: Could not resolve dependency '" + ftbDepId + "' for quest " + questoryId);
                }
            }
        }
        log("Resolved " + edges + " / " + pending + " dependency links");
    }

    /**
     * Extracts icon item ID from FTB icon NBT
     */
    private String extractIcon(CompoundTag iconNbt) {
        // Any exception in this method ends it with the writable_book default.
        try {
            // Support animated icons forms
            List<String> frames = new ArrayList<>();
            // The first of interval, time and frame_time found sets the ticks per frame, clamped
            // to at least 1, so 0 gives 1.
            int interval = 20; // default ticks per frame
            // Possible top-level field for timing
            if (iconNbt.m_128441_("interval")) interval = Math.max(1, iconNbt.m_128451_("interval"));
            else if (iconNbt.m_128441_("time")) interval = Math.max(1, iconNbt.m_128451_("time"));
            else if (iconNbt.m_128441_("frame_time")) interval = Math.max(1, iconNbt.m_128451_("frame_time"));

            // String frames go through normalizeFrameString and compound frames through
            // extractSingleIconFromFrame. A failing frame is skipped and the rest are kept.
            Consumer<Tag> addFrame = (Tag tag) -> {
                try {
                    if (tag instanceof StringTag st) {
                        String s = st.m_7916_();
                        if (s != null && !s.isBlank()) frames.add(normalizeFrameString(s));
                    } else if (tag instanceof CompoundTag ct) {
                        String s = extractSingleIconFromFrame(ct);
                        if (s != null && !s.isBlank()) frames.add(s);
                    }
                } catch (Exception ignore) {}
            };

            // common collection keys
            String[] listKeys = {"frames", "icons", "items", "textures"};
            // Only the first of these keys that holds a list is read, and any later keys are
            // ignored.
            for (String k : listKeys) {
                if (iconNbt.m_128425_(k, 9)) {
                    ListTag list = (ListTag) iconNbt.m_128423_(k); // read as list of any
                    for (Tag t : list) addFrame.accept(t);
                    break;
                }
            }

            // Uses the same rotate format as the list form in convertQuest, with this compound's
            // interval.
            if (!frames.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("rotate:").append(interval).append('|');
                for (int i = 0; i < frames.size(); i++) {
                    if (i > 0) sb.append('|');
                    sb.append(frames.get(i));
                }
                return sb.toString();
            }

            // Single-icon fallbacks: try to detect entity-based icons
            if (iconNbt.m_128441_("entity")) {
                String ent = iconNbt.m_128461_("entity");
                if (ent != null && !ent.isBlank()) return "entity:" + ent;
            }
            if (iconNbt.m_128441_("type") && iconNbt.m_128461_("type").equalsIgnoreCase("entity") && iconNbt.m_128441_("id")) {
                return "entity:" + iconNbt.m_128461_("id");
            }
            // Some exports use 'texture' field
            if (iconNbt.m_128441_("texture")) {
                String tx = iconNbt.m_128461_("texture");
                if (tx != null && !tx.isBlank()) return "texture:" + tx; // prefix so converter can map
            }
            // Prefer id (namespace:path) first
            if (iconNbt.m_128441_("id")) return iconNbt.m_128461_("id");
            if (iconNbt.m_128441_("item")) return iconNbt.m_128461_("item");
        } catch (Exception ignored) {}
        // Reached when nothing matched or an exception occurred.
        return "minecraft:writable_book";
    }

    // Interpret a frame compound (same fields as extractIcon single)
    private String extractSingleIconFromFrame(CompoundTag ct) {
        // Uses the same precedence as the single-icon fallbacks of extractIcon but returns null,
        // so callers can skip a frame instead of showing a default.
        if (ct.m_128441_("entity")) { String ent = ct.m_128461_("entity"); if (ent!=null && !ent.isBlank()) return "entity:"+ent; }
        if (ct.m_128441_("type") && ct.m_128461_("type").equalsIgnoreCase("entity") && ct.m_128441_("id")) return "entity:"+ct.m_128461_("id");
        if (ct.m_128441_("texture")) { String tx = ct.m_128461_("texture"); if (tx!=null && !tx.isBlank()) return "texture:"+tx; }
        if (ct.m_128441_("id")) return ct.m_128461_("id");
        if (ct.m_128441_("item")) return ct.m_128461_("item");
        return null;
    }

    // Lenient version for raw text; scans the tasks array of a quest block
    private String deriveIconFromTasksLenient(String block) {
        // Scans the task objects in order and returns the first usable icon, or null.
        try {
            String tasksList = matchGroup(block, "(?is)\\btasks\\s*:\\s*\\[(.*?)\\]");
            if (tasksList == null) return null;
            int tp = 0;
            while (tp < tasksList.length()) {
                int to = tasksList.indexOf('{', tp); if (to < 0) break;
                int b = 0; int te = -1; boolean ins = false;
                for (int i = to; i < tasksList.length(); i++) { char c = tasksList.charAt(i); if (c=='"') ins=!ins; if (!ins) { if (c=='{') b++; else if (c=='}') { b--; if (b==0) { te = i; break; } } } }
                if (te < 0) break;
                String task = tasksList.substring(to, te+1);
                // prefer explicit icon
                String expIcon = matchGroup(task, "(?i)\\bicon\\s*:\\s*\"([^\\\"]+)\"");
                if (expIcon != null && !expIcon.isBlank()) return expIcon;
                // If no explicit icon, item tasks use the item id
                String type = matchGroup(task, "(?i)\\btype\\s*:\\s*\"([^\\\"]+)\"");
                if (type == null) type = "";
                type = type.toLowerCase(java.util.Locale.ROOT);
                // An item task is recognized by type or by any item key in the task. A quoted item
                // is tried, then an item compound's id, then the first id of its items list.
                if (type.equals("item") || type.equals("ftbquests:item") || task.matches("(?is).*\\bitem\\s*:\\s*.*")) {
                    // Try single item first, then the first id of an items list
                    String itemStr = matchGroup(task, "(?i)\\bitem\\s*:\\s*\"([^\\\"]+)\"");
                    if (itemStr == null) {
                        String itemObj = matchGroup(task, "(?is)\\bitem\\s*:\\s*\\{(.*?)\\}");
                        if (itemObj != null) {
                            itemStr = matchGroup(itemObj, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
                            if (itemStr == null) {
                                String itemsArr = matchGroup(itemObj, "(?is)\\bitems\\s*:\\s*\\[(.*?)\\]");
                                if (itemsArr != null) {
                                    String first = matchGroup(itemsArr, "(?i)\\bid\\s*:\\s*\"([^\\\"]+)\"");
                                    if (first != null) itemStr = first;
                                }
                            }
                        }
                    }
                    if (itemStr != null && !itemStr.isBlank()) return itemStr;
                }
                // kill task entity id
                if (type.equals("kill") || type.equals("ftbquests:kill")) {
                    String ent = matchGroup(task, "(?i)\\bentity\\s*:\\s*\"([^\\\"]+)\"");
                    if (ent != null && !ent.isBlank()) return "entity:" + ent;
                }
                // dimension task icon field
                if (type.equals("dimension") || type.equals("ftbquests:dimension")) {
                    String dimIcon = matchGroup(task, "(?i)\\bicon\\s*:\\s*\"([^\\\"]+)\"");
                    if (dimIcon != null && !dimIcon.isBlank()) return dimIcon;
                }
                tp = te+1;
            }
        } catch (Exception ignored) {}
        return null;
    }

    // Frame strings are kept as they are
    private String normalizeFrameString(String s) {
        // Prefixed forms like "entity:" and "texture:" pass through
        if (s.startsWith("entity:") || s.startsWith("texture:")) return s;
        if (s.contains(":")) return s; // namespace:id
        // Plain id without namespace is left unchanged
        return s;
    }

    // Derive an icon by scanning tasks array for explicit icon or item/kill info
    private String deriveIconFromTasks(CompoundTag questNbt) {
        // Returns the first icon found while walking the tasks in order, or null. A compound task
        // icon always ends the scan, because extractIcon never returns blank.
        try {
            if (!questNbt.m_128441_("tasks")) return null;
            ListTag tasks = questNbt.m_128437_("tasks", 10);
            for (Tag t : tasks) {
                if (!(t instanceof CompoundTag task)) continue;
                // Explicit icon in task
                if (task.m_128441_("icon")) {
                    Tag iconTag = task.m_128423_("icon");
                    if (iconTag instanceof StringTag s) { String v = s.m_7916_(); if (!v.isBlank()) return v; }
                    else if (iconTag instanceof CompoundTag ic) { String v = extractIcon(ic); if (v != null && !v.isBlank()) return v; }
                }
                String type = task.m_128441_("type") ? task.m_128461_("type") : "";
                // Item task: type ftbquests:item with nested item compound
                if ("ftbquests:item".equals(type) || "item".equals(type) || task.m_128441_("item")) {
                    if (task.m_128425_("item", 10)) {
                        CompoundTag item = task.m_128469_("item");
                        if (item.m_128441_("id")) return item.m_128461_("id");
                        if (item.m_128441_("item")) return item.m_128461_("item");
                    } else if (task.m_128425_("item", 8)) {
                        return task.m_128461_("item");
                    }
                }
                // Kill task: show entity as icon (prefix to allow entity-aware rendering)
                if (("ftbquests:kill".equals(type) || "kill".equals(type)) && task.m_128441_("entity")) {
                    String ent = task.m_128461_("entity");
                    if (ent != null && !ent.isBlank()) return "entity:" + ent;
                }
                // Dimension task icon field
                if (("ftbquests:dimension".equals(type) || "dimension".equals(type)) && task.m_128425_("icon", 8)) {
                    String dimIcon = task.m_128461_("icon");
                    if (!dimIcon.isBlank()) return dimIcon;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sanitizes an ID for use in Questory
     */
    private String sanitizeId(String id) {
        // Lowercases, replaces every character outside a-z, 0-9 and _ with _, collapses runs and
        // trims the ends. For example, Quest-01.A gives quest_01_a and __x__ gives x.
        return id.toLowerCase()
                .replaceAll("[^a-z0-9_]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
    }

    private ChapterData parseChapterData(CompoundTag nbt, String chapterId, String groupName) {
        // Chapters without an id produce no data, and the callers then use the lenient image scan
        // instead.
        if (chapterId == null) return null;
        ChapterData chapterData = new ChapterData(chapterId, groupName);
        // Icon (string) support: some exports place icon at chapter root
        if (nbt.m_128441_("icon")) {
            // A string icon or a compound's texture is used with its image extension removed. A
            // compound id is used only when it contains textures/. Any error leaves the icon
            // unset.
            try {
                Tag t = nbt.m_128423_("icon");
                if (t instanceof StringTag st) {
                    String s = st.m_7916_();
                    if (s != null && !s.isBlank()) {
                        // normalize and store as the chapter icon
                        chapterData.setIcon(normalizeImagePath(s));
                    }
                } else if (t instanceof CompoundTag ict) {
                    // texture/id inside icon compound
                    if (ict.m_128441_("texture")) {
                        String s = ict.m_128461_("texture");
                        if (s != null && !s.isBlank()) chapterData.setIcon(normalizeImagePath(s));
                    } else if (ict.m_128441_("id")) {
                        // only use id as icon if explicitly a texture-like id
                        String s = ict.m_128461_("id");
                        if (s != null && s.contains("textures/")) chapterData.setIcon(normalizeImagePath(s));
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Only the defaults present in the file are copied.
        if (nbt.m_128441_("always_invisible")) chapterData.setAlwaysInvisible(nbt.m_128471_("always_invisible"));
        if (nbt.m_128441_("default_quest_shape")) chapterData.setDefaultQuestShape(convertQuestShape(nbt.m_128461_("default_quest_shape")));
        if (nbt.m_128441_("default_quest_size")) chapterData.setDefaultQuestSize(nbt.m_128459_("default_quest_size"));
        if (nbt.m_128441_("default_hide_dependency_lines")) chapterData.setDefaultHideDependencyLines(nbt.m_128471_("default_hide_dependency_lines"));
        if (nbt.m_128441_("default_min_width")) chapterData.setDefaultMinWidth(nbt.m_128451_("default_min_width"));
        // Entries without an image key give null in parseChapterImage and are skipped.
        if (nbt.m_128441_("images")) {
            ListTag imagesList = nbt.m_128437_("images", 10);
            for (Tag imageTag : imagesList) {
                if (imageTag instanceof CompoundTag imageNbt) {
                    ChapterImage image = parseChapterImage(imageNbt);
                    if (image != null) chapterData.addImage(image);
                }
            }
        }
        // Links without linked_quest are skipped.
        if (nbt.m_128441_("quest_links")) {
            ListTag linksList = nbt.m_128437_("quest_links", 10);
            for (Tag linkTag : linksList) {
                if (linkTag instanceof CompoundTag linkNbt) {
                    QuestLink link = parseQuestLink(linkNbt);
                    if (link != null) chapterData.addQuestLink(link);
                }
            }
        }
        return chapterData;
    }

    private String normalizeImagePath(String imageUrl) {
        if (imageUrl == null) return null;
        // Removes one trailing image extension, case-sensitively, so a.png becomes a while a.PNG
        // is unchanged.
        imageUrl = imageUrl.replaceAll("\\.(png|jpg|jpeg|gif|bmp)$", "");
        return imageUrl;
    }

    private String convertQuestShape(String ftbShape) {
        // Null, empty and none give an empty string. Input is trimmed and lowercased, so "
        // Rounded_Square " gives rsquare. Unknown shapes are logged and become square.
        if (ftbShape == null || ftbShape.isEmpty()) return "";
        String lower = ftbShape.toLowerCase().trim();
        return switch (lower) {
            case "circle" -> "circle";
            case "square", "default" -> "square";
            case "rsquare", "rounded_square" -> "rsquare";
            case "diamond" -> "diamond";
            case "hexagon" -> "hexagon";
            case "octagon" -> "octagon";
            case "star" -> "star";
            case "heart" -> "heart";
            case "triangle" -> "triangle";
            case "pentagon" -> "pentagon";
            case "oval", "ellipse" -> "oval";
            case "cross", "plus" -> "cross";
            case "gear" -> "gear";
            case "shield" -> "shield";
            case "arrow" -> "arrow";
            case "none" -> "";
            default -> { log("Unknown quest shape '" + ftbShape + "', defaulting to square"); yield "square"; }
        };
    }

    private ChapterImage parseChapterImage(CompoundTag nbt) {
        // An image needs an image key. x and y default to 0 and are scaled to pixels, while width
        // and height default to 1.0 and stay in grid units.
        if (!nbt.m_128441_("image")) return null;
        double x = nbt.m_128441_("x") ? nbt.m_128459_("x") : 0;
        double y = nbt.m_128441_("y") ? nbt.m_128459_("y") : 0;
        double width = nbt.m_128441_("width") ? nbt.m_128459_("width") : 1.0;
        double height = nbt.m_128441_("height") ? nbt.m_128459_("height") : 1.0;
        String imageUrl = normalizeImagePath(nbt.m_128461_("image"));
        int px = (int) Math.round(x * 45.0); // grid -> pixels
        int py = (int) Math.round(y * 45.0);
        ChapterImage image = new ChapterImage(px, py, width, height, imageUrl);
        if (nbt.m_128441_("rotation")) image.setRotation(nbt.m_128459_("rotation"));
        // Only the low 24 bits are kept, so -1 becomes #FFFFFF.
        if (nbt.m_128441_("color")) { int colorInt = nbt.m_128451_("color"); String colorHex = String.format("#%06X", colorInt & 0xFFFFFF); image.setColor(colorHex); }
        if (nbt.m_128441_("alpha")) image.setAlpha(nbt.m_128451_("alpha"));
        if (nbt.m_128441_("order")) image.setOrder(nbt.m_128451_("order"));
        // Each hover entry is added by its string value.
        if (nbt.m_128441_("hover")) { ListTag hoverList = nbt.m_128437_("hover", 8); for (Tag hoverTag : hoverList) { image.addHoverText(hoverTag.m_7916_()); } }
        if (nbt.m_128441_("click")) image.setClickUrl(nbt.m_128461_("click"));
        if (nbt.m_128441_("dev")) image.setEditorsOnly(nbt.m_128471_("dev"));
        if (nbt.m_128441_("corner")) image.setAlignToCorner(nbt.m_128471_("corner"));
        if (nbt.m_128441_("dependency")) {
            String depId = nbt.m_128461_("dependency");
            // Translated only when the FTB id was already converted, which depends on the file
            // order.
            String questoryDepId = idMapping.getOrDefault(depId, depId);
            image.setDependencyQuestId(questoryDepId);
        }
        return image;
    }

    private QuestLink parseQuestLink(CompoundTag nbt) {
        // A linked quest id missing from idMapping is kept raw. Position is scaled by 45 like
        // quests.
        if (!nbt.m_128441_("linked_quest")) return null;
        String linkedQuestId = nbt.m_128461_("linked_quest");
        double x = nbt.m_128441_("x") ? nbt.m_128459_("x") : 0;
        double y = nbt.m_128441_("y") ? nbt.m_128459_("y") : 0;
        int px = (int) Math.round(x * 45.0); // grid -> pixels
        int py = (int) Math.round(y * 45.0);
        String questoryQuestId = idMapping.getOrDefault(linkedQuestId, linkedQuestId);
        QuestLink link = new QuestLink(questoryQuestId, px, py);
        if (nbt.m_128441_("shape")) link.setShape(convertQuestShape(nbt.m_128461_("shape")));
        if (nbt.m_128441_("size")) link.setSize(nbt.m_128459_("size"));
        return link;
    }

    private void applyChapterDefaults(Quest quest, ChapterData chapterData) {
        // Only ever turns dependency lines off, never back on.
        if (chapterData.isDefaultHideDependencyLines() && !quest.isHideDependencyLines()) quest.setHideDependencyLines(true);
        // The chapter's default size is copied into iconScale only when it is not 1.0 and the
        // quest's scale is exactly 1.0. For example, a default of 1.5 gives the quest 1.5, even
        // when the quest set 1.0 explicitly.
        if (chapterData.getDefaultQuestSize() != 1.0 && quest.getIconScale() == 1.0) quest.setIconScale(chapterData.getDefaultQuestSize());
    }

    private CompoundTag parseSNBT(String snbt) {
        try {
            // Normalize newlines for robust parsing
            String normalized = snbt.replace("\r\n", "\n").replace("\r", "\n");
            // CRLF and lone CR are turned into LF before parsing.
            return net.minecraft.nbt.TagParser.m_129359_(normalized);
        } catch (Exception e) {
            log("    Warning: Failed to parse SNBT: " + e.getMessage());
            // Callers read an empty compound as a parse failure, so a file that parses to an empty
            // compound is treated the same way.
            return new CompoundTag();
        }
    }

    private void loadTranslations(Path questsFolder) {
        try {
            // fallback_locale from data.snbt, lowercased, picks the first lang file to read.
            Path dataFile = questsFolder.resolve("data.snbt");
            if (Files.exists(dataFile)) {
                String dataText = Files.readString(dataFile);
                CompoundTag data = parseSNBT(dataText);
                if (data.m_128441_("fallback_locale")) {
                    String loc = data.m_128461_("fallback_locale");
                    if (loc != null && !loc.isBlank()) fallbackLocale = loc.toLowerCase(java.util.Locale.ROOT);
                }
            }
            Path langDir = questsFolder.resolve("lang");
            // Without a lang folder, titles come from the quest files or their ids.
            if (!Files.exists(langDir)) { log("No lang folder found, using ids as titles"); return; }
            // Prefer fallbackLocale; fallback to en_us
            Path primary = langDir.resolve(fallbackLocale + ".snbt");
            // Read order matters because later files only fill gaps. The fallback locale goes
            // first, then en_us when it differs.
            if (Files.exists(primary)) readLangFile(primary);
            if (!"en_us".equals(fallbackLocale)) {
                Path en = langDir.resolve("en_us.snbt");
                if (Files.exists(en)) readLangFile(en);
            }
        } catch (Exception ex) {
            log("    Warning: Failed loading translations: " + ex.getMessage());
        }
    }

    private void readLangFile(Path langFile) {
        try {
            // A file that fails to parse or is empty adds nothing.
            String text = Files.readString(langFile);
            CompoundTag tag = parseSNBT(text);
            if (tag.m_128456_()) return;
            // Tracks, for this file only, the quests whose description came from a subtitle, so a
            // later quest_desc key in the same file can replace it.
            Set<String> descFromSubtitle = new HashSet<>();
            for (String key : tag.m_128431_()) {
                Tag val = tag.m_128423_(key);
                if (key.startsWith("quest.")) {
                    // quest.<ftbId>.<field>
                    int p1 = key.indexOf('.');
                    int p2 = key.indexOf('.', p1 + 1);
                    if (p1 > 0 && p2 > p1) {
                        String qid = key.substring(p1 + 1, p2);
                        String sub = key.substring(p2 + 1);
                        if ("title".equals(sub) && val instanceof StringTag s) {
                            // putIfAbsent keeps the first title found across files.
                            tQuestTitle.putIfAbsent(qid, s.m_7916_());
                        } else if ("quest_desc".equals(sub) && val instanceof ListTag l) {
                            List<String> lines = new ArrayList<>();
                            for (Tag t : l) lines.add(t.m_7916_());
                            if (!lines.isEmpty()) {
                                if (descFromSubtitle.remove(qid)) tQuestDesc.put(qid, lines);
                                else tQuestDesc.putIfAbsent(qid, lines);
                            }
                        } else if ("quest_subtitle".equals(sub) && val instanceof StringTag s) {
                            // Subtitles share the description map. A subtitle is kept only when
                            // no quest_desc for the quest is found in the same or an earlier file.
                            if (tQuestDesc.putIfAbsent(qid, List.of(s.m_7916_())) == null) descFromSubtitle.add(qid);
                        }
                    }
                } else if (key.startsWith("chapter.")) {
                    // chapter.<ftbChapterId>.<field>
                    int p1 = key.indexOf('.');
                    int p2 = key.indexOf('.', p1 + 1);
                    if (p1 > 0 && p2 > p1) {
                        // Only chapter titles are used from chapter keys, with the same
                        // first-file-wins rule.
                        String cid = key.substring(p1 + 1, p2);
                        String sub = key.substring(p2 + 1);
                        if ("title".equals(sub) && val instanceof StringTag s) {
                            tChapterTitle.putIfAbsent(cid, s.m_7916_());
                        }
                    }
                }
            }
            // The counts are cumulative over every lang file read so far.
            log("Loaded translations from " + langFile.getFileName() + " (" + tQuestTitle.size() + " quest titles, " + tChapterTitle.size() + " chapter titles)");
        } catch (Exception e) {
            log("    Warning: Failed to read lang file " + langFile + ": " + e.getMessage());
        }
    }

    // Helper to parse tristate values: "default", "true", "false" from NBT (can be String or Byte)
    private String parseTristate(Tag tag) {
        // Strings true/1 and false/0 map case-insensitively. Bytes 1 and 2 map to true and false,
        // and any other byte, another tag type or null gives default.
        if (tag instanceof StringTag st) {
            String val = st.m_7916_().toLowerCase();
            if ("true".equals(val) || "1".equals(val)) return "true";
            if ("false".equals(val) || "0".equals(val)) return "false";
            return "default";
        } else if (tag instanceof ByteTag bt) {
            byte b = bt.m_7063_();
            if (b == 1) return "true";
            if (b == 2) return "false";
            return "default";
        }
        return "default";
    }

    private void log(String message) {
        // Each message is kept for ImportResult and also printed with a prefix.
        conversionLog.add(message);
        System.out.println("[FTB Importer] " + message);
    }

    /**
     * Result of import operation
     */
    public static class ImportResult {
        /**
         * Set once in the constructor and never changed.
         */
        public final boolean success;
        public final int questCount;
        public final List<String> log;

        public ImportResult(boolean success, int questCount, List<String> log) {
            this.success = success;
            this.questCount = questCount;
            // A copy, so messages logged after the result is built do not appear in it.
            this.log = new ArrayList<>(log);
        }
    }
}
