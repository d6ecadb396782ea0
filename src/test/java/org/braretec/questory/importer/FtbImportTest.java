/*
 * Runs /questify import ftb on FTB Quests files written into the game folder, then checks what
 * lands in the server's QuestManager, in config/questory, in the client's ClientQuestManager and
 * in /questify list. ftb() writes a full tree before the server boots: data, chapter groups, an
 * en_us lang file and two chapters, all under config/ftbquests. The lax test writes a second tree
 * whose chapter files are cut short. Imported ids are ftb_ plus the FTB id in lower case, and
 * dependencies are rewritten to match. Each test gets 60 seconds and runs on a separate thread.
 */
package org.braretec.questory.importer;

import org.braretec.questory.HostTest;
import org.braretec.questory.client.ClientQuestManager;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.quest.Quest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** /questify import ftb on a folder written as FTB Quests writes it (chapters separated by newlines only). */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FtbImportTest extends HostTest {
    /**
     * Parent folders are created first, and checked exceptions are wrapped in RuntimeException so
     * write can be called inside the boot lambda.
     */
    static void write(Path p, String s) {
        try { Files.createDirectories(p.getParent()); Files.writeString(p, s); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * mining.snbt is one line with commas, while getting_started.snbt separates its entries with
     * newlines only and leaves its title empty, so that chapter's name has to come from the lang
     * file.
     */
    static void ftb(Path root) {
        Path q = root.resolve("quests");
        write(q.resolve("data.snbt"), "{\n\tdefault_consume_items: false\n\tfallback_locale: \"en_us\"\n\tversion: 13\n}\n");
        write(q.resolve("chapter_groups.snbt"), "{\n\tchapter_groups: [\n\t\t{\n\t\t\tid: \"5A5A5A5A5A5A5A5A\"\n\t\t\ttitle: \"Basics\"\n\t\t}\n\t]\n}\n");
        // The lang file names the getting_started chapter and two of the three quests; Deep Down
        // carries its own title.
        write(q.resolve("lang/en_us.snbt"), "{\n\tchapter.0F1E2D3C4B5A6978.title: \"Getting Started\",\n\tquest.11111111AAAAAAAA.quest_desc: [\"Chop some logs\"],\n\tquest.11111111AAAAAAAA.title: \"Chop Wood\",\n\tquest.22222222BBBBBBBB.title: \"Mine Stone\"\n}\n");
        // Deep Down depends on a quest in the other chapter and mixes location, stage and item
        // tasks with stage, command and xp_levels rewards, and the saved JSON is later searched
        // for their values.
        write(q.resolve("chapters/mining.snbt"), "{id: \"7A7A7A7A7A7A7A7A\", group: \"5A5A5A5A5A5A5A5A\", title: \"Mining\", "
            + "quest_links: [{id: \"3D3D3D3D3D3D3D3D\", linked_quest: \"11111111AAAAAAAA\", x: 4.0d, y: 1.0d}], quests: [{id: \"33333333CCCCCCCC\", title: \"Deep Down\", x: 1.0d, y: 2.0d, hide_until_deps_visible: false, "
            + "dependencies: [\"22222222BBBBBBBB\"], tasks: [{id: \"A1\", type: \"location\", x: 100, y: 12, z: -40, range: 8, dimension: \"minecraft:overworld\"}, "
            + "{id: \"A2\", type: \"stage\", stage: \"iron_age\"}, {id: \"A3\", type: \"item\", item: {Count: 1b, id: \"minecraft:iron_ingot\"}, count: 4L}], "
            + "rewards: [{id: \"B1\", type: \"stage\", stage: \"steel_age\"}, {id: \"B2\", type: \"command\", command: \"/say deep\"}, {id: \"B3\", type: \"xp_levels\", xp_levels: 5}]}]}");
        write(q.resolve("chapters/getting_started.snbt"), """
            {
            	default_hide_dependency_lines: false
            	filename: "getting_started"
            	group: "5A5A5A5A5A5A5A5A"
            	icon: "minecraft:oak_log"
            	id: "0F1E2D3C4B5A6978"
            	images: [{
            		height: 2.0d
            		image: "ftbquests:textures/shapes/diamond.png"
            		width: 2.0d
            		x: 3.0d
            		y: 1.0d
            	}]
            	order_index: 0
            	quest_links: [{
            		id: "3C3C3C3C3C3C3C3C"
            		linked_quest: "22222222BBBBBBBB"
            		x: 5.0d
            		y: 0.0d
            	}]
            	quests: [
            		{
            			id: "11111111AAAAAAAA"
            			rewards: [{
            				id: "4D4D4D4D4D4D4D4D"
            				type: "xp"
            				xp: 100
            			}]
            			tasks: [{
            				count: 16L
            				id: "6E6E6E6E6E6E6E6E"
            				item: "minecraft:oak_log"
            				type: "item"
            			}]
            			x: 0.0d
            			y: 0.0d
            		}
            		{
            			dependencies: ["11111111AAAAAAAA"]
            			id: "22222222BBBBBBBB"
            			rewards: [
            				{
            					count: 2
            					id: "7F7F7F7F7F7F7F7F"
            					item: "minecraft:diamond"
            					type: "item"
            				}
            				{
            					command: "/say done"
            					id: "8A8A8A8A8A8A8A8A"
            					type: "command"
            				}
            			]
            			tasks: [
            				{
            					entity: "minecraft:zombie"
            					id: "9B9B9B9B9B9B9B9B"
            					type: "kill"
            					value: 3L
            				}
            				{
            					advancement: "minecraft:story/mine_stone"
            					id: "9C9C9C9C9C9C9C9C"
            					type: "advancement"
            				}
            			]
            			x: 2.0d
            			y: 0.0d
            		}
            	]
            	title: ""
            }
            """);
    }
    @BeforeAll
    static void start() throws Exception {
        // The tree exists before the server boots, which is what lets the auto-detect test find it
        // under config.
        boot(g -> ftb(g.resolve("config/ftbquests")));
    }

    /**
     * Reads a file the importer wrote under config/questory in the game folder.
     */
    static String read(String path) throws Exception {
        return Files.readString(game.resolve("config/questory").resolve(path));
    }

    @Test
    void importFromPathSavesQuestsChaptersAndGroupsAndSendsThem() throws Exception {
        // The two chapters hold 3 quests, two in getting_started and one in mining, and the one
        // connected player is sent them.
        String out = run("/questify import ftb " + game.resolve("config/ftbquests"));
        assertTrue(out.contains("Successfully imported 3 quests!") && out.contains("Synced to 1 connected player(s)"), out);
        Quest chop = QuestManager.getInstance().getQuest("ftb_11111111aaaaaaaa");
        assertEquals("Chop Wood", chop.getTitle(), "lang title");
        // The chapter title from the lang file becomes the quest's group.
        assertEquals("Getting Started", chop.getGroup(), "lang chapter title");
        // Dependencies are rewritten across chapters: Mine Stone depends on Chop Wood, and Deep
        // Down on Mine Stone.
        assertEquals(java.util.Set.of("ftb_11111111aaaaaaaa"), QuestManager.getInstance().getQuest("ftb_22222222bbbbbbbb").getDependencies());
        assertEquals(java.util.Set.of("ftb_22222222bbbbbbbb"), QuestManager.getInstance().getQuest("ftb_33333333cccccccc").getDependencies());
        assertFalse(QuestManager.getInstance().getQuest("ftb_33333333cccccccc").isHidden(), "hide_until_deps_visible: false");
        String deep = read("quests/ftb_33333333cccccccc.json");
        for (String s : new String[] { "\"location\"", "\"iron_age\"", "\"steel_age\"", "/say deep", "\"minecraft:iron_ingot\"" }) assertTrue(deep.contains(s), s + " in " + deep);
        assertTrue(read("quests/ftb_22222222bbbbbbbb.json").contains("minecraft:zombie"));
        // Chapter files are saved under the FTB chapter id as given, in upper case, and keep their
        // images and quest links.
        assertTrue(read("chapters/0F1E2D3C4B5A6978.json").contains("ftbquests:textures/shapes/diamond"), "image");
        assertTrue(read("chapters/7A7A7A7A7A7A7A7A.json").contains("\"linked_quest\""), "link");
        // The group tree holds the Basics group along with names for both chapters.
        String tree = read("group_tree.json");
        assertTrue(tree.contains("\"Basics\"") && tree.contains("\"Getting Started\"") && tree.contains("\"mining\""), tree);
        // The client must have received the quests, the group tree with Basics as its first child,
        // and the one image of the getting_started chapter.
        ClientQuestManager client = ClientQuestManager.getInstance();
        assertNotNull(client.getQuest("ftb_33333333cccccccc"), "quests sent");
        assertEquals("Basics", client.getGroupTree().getChildren().get(0).getTitle(), "group tree sent");
        assertEquals(1, client.getChapterImages("0F1E2D3C4B5A6978").size(), "chapter images sent");
        assertTrue(run("/questify list").contains("Chop Wood (ftb_11111111aaaaaaaa)"));
    }

    @Test
    void filesThatFailStrictParsingKeepPlacesSectionsAndDescriptions() {
        Path q = game.resolve("lax/quests");
        write(q.resolve("chapter_groups.snbt"), "{\n\tchapter_groups: [\n\t\t{\n\t\t\tid: \"6B6B6B6B6B6B6B6B\"\n\t\t\ttitle: \"Metals\"\n\t\t}\n\t]\n}\n");
        write(q.resolve("lang/en_us.snbt"), "{\n\tquest.55555555EEEEEEEE.quest_subtitle: \"Gold first\",\n\tquest.55555555EEEEEEEE.quest_desc: [\"Find a gold ingot\"]\n}\n");
        // without their closing braces
        write(q.resolve("chapters/gold.snbt"), "{id: \"8B8B8B8B8B8B8B8B\", group: \"6B6B6B6B6B6B6B6B\", title: \"&6Gold\", quests: [{id: \"55555555EEEEEEEE\", "
            + "title: \"Shiny\", x: 1.0d, y: 1.0d, tasks: [{id: \"D1\", type: \"item\", item: \"minecraft:gold_ingot\"}]}]\n");
        // loose.snbt holds a single quest directly, with no chapter or quests list, and the test
        // expects it under ftb_loose, named after its file.
        write(q.resolve("chapters/loose.snbt"), "{id: \"44444444DDDDDDDD\", title: \"Loose\", x: 2.0d, y: 1.0d, tasks: [{id: \"C1\", type: \"item\", item: \"minecraft:apple\"}]\n");
        // Neither chapter file parses strictly, yet the import still finds both quests.
        String out = run("/questify import ftb " + game.resolve("lax"));
        assertTrue(out.contains("Successfully imported 2 quests!"), out);
        Quest loose = QuestManager.getInstance().getQuest("ftb_loose");
        // Places are scaled by 45 per grid unit, so x 2.0 becomes 90 and y 1.0 becomes 45.
        assertEquals(java.util.List.of(90, 45), java.util.List.of(loose.getX(), loose.getY()), "grid units to pixels");
        Quest shiny = QuestManager.getInstance().getQuest("ftb_55555555eeeeeeee");
        // The chapter title &6Gold is stored as the group Gold.
        assertEquals("Gold", shiny.getGroup(), "the name the Metals section lists");
        // The lang subtitle "Gold first" must not be taken as the description.
        assertEquals("Find a gold ingot", shiny.getDescription(), "the description, not the subtitle");
    }

    @Test
    void importAutoDetectsUnderConfigAndRefusesAMissingFolder() {
        // Without a path, the importer finds the config/ftbquests tree written at boot and imports
        // the same 3 quests again.
        String out = run("/questify import ftb");
        assertTrue(out.contains("Auto-detected FTB Quests at: ") && out.contains("Successfully imported 3 quests!"), out);
        // A folder that doesn't exist reports failure and prints no success line.
        out = run("/questify import ftb " + game.resolve("nowhere"));
        assertTrue(out.contains("Import failed!"), out);
        assertFalse(out.contains("Successfully"), out);
    }
}
