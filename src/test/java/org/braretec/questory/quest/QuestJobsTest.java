/*
 * Plays the quest features through the host as a player would, using script commands, `/questify`
 * subcommands and direct calls for client packets and stage events. The boot writes about twenty
 * quests through a single-quote JSON helper, and also a datapack loot table at
 * `questory:test_loot` that yields three diamonds. Every test shares one host and one player, so
 * each quest uses its own items or entities to keep the tests independent. Results are checked in
 * the command output, the inventory, advancements and the packets sent.
 */
package org.braretec.questory.quest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.braretec.questory.HostTest;
import org.braretec.questory.events.QuestEvents;
import org.braretec.questory.network.CustomProgressPacket;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.RequirementCompletePacket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The quest jobs as a player runs them: /questify commands and game events through the host example. */
class QuestJobsTest extends HostTest {
    /**
     * Single quotes are swapped for double quotes, so no text given here may contain an
     * apostrophe; extra is appended raw after rewards and must start with a comma.
     */
    static void quest(Path game, String id, String reqs, String rewards, String extra) {
        try {
            Path dir = game.resolve("config/questory/quests");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(id + ".json"), ("{'id':'" + id + "','title':'T " + id + "','description':'About " + id
                + "','requirements':[" + reqs + "],'rewards':[" + rewards + "]" + extra + "}").replace('\'', '"'));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static ItemStack stack(String item, int n) {
        // Builds a stack of n of the item registered under the given id.
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(item)), n);
    }

    static void assertHas(String out, String... parts) {
        // The failure message shows the missing piece and the whole output.
        for (String p : parts) assertTrue(out.contains(p), "missing '" + p + "' in:\n" + out);
    }

    @BeforeAll
    static void start() throws Exception {
        boot(g -> {
            quest(g, "basic", "{'type':'item_obtain','item':'minecraft:apple','count':2}", "{'type':'item','item':'minecraft:bread','count':1}", "");
            quest(g, "rewarded", "{'type':'item_obtain','item':'minecraft:gold_ingot','count':2}",
                "{'type':'item','item':'minecraft:bread','count':2},{'type':'xp','amount':30},{'type':'xp_levels','levels':2},"
                + "{'type':'command','command':'questify track command from_{player}'},{'type':'title','title':'Yay'},"
                + "{'type':'toast','title':'Toasty','description':'Well done'},{'type':'advancement','advancement':'minecraft:story/root'},"
                + "{'type':'loot','loot_table':'questory:test_loot'},{'type':'stage','stage':'iron'}", "");
            // "Bad Table!" is not a valid resource id, which tests that one bad reward does not
            // stop the feather reward.
            quest(g, "badloot", "{'type':'item_obtain','item':'minecraft:leather','count':1}",
                "{'type':'loot','loot_table':'Bad Table!'},{'type':'item','item':'minecraft:feather','count':2}", "");
            quest(g, "resettable", "{'type':'entity_kill','entity':'minecraft:spider','count':1}", "", "");
            // Each requirement matches one kind of `/questify track`, as used by trackEachKind.
            quest(g, "tracked", "{'type':'item_obtain','item':'minecraft:flint','count':1,'consume':true},{'type':'crafting','item':'minecraft:ladder','count':1},"
                + "{'type':'entity_kill','entity':'minecraft:creeper','count':1},{'type':'advancement','advancement':'minecraft:story/smelt_iron'},"
                + "{'type':'command','requirement_id':'tracked_cmd','description':'Run it'}", "", "");
            quest(g, "events", "{'type':'item_obtain','item':'minecraft:emerald','count':3},{'type':'crafting','item':'minecraft:torch','count':4},"
                + "{'type':'entity_kill','entity':'minecraft:skeleton','count':1},{'type':'advancement','advancement':'minecraft:story/mine_diamond'},"
                + "{'type':'statistic','statistic':'minecraft:jump','target_value':5}", "", "");
            quest(g, "held", "{'type':'item_obtain','item':'minecraft:coal','count':3}", "", "");
            // Met only in the nether, near 10 64 10, inside the 0..20 box, between times 13000 and
            // 14000, and while it rains.
            quest(g, "env", "{'type':'dimension','dimension':'minecraft:the_nether'},{'type':'location','x':10,'y':64,'z':10,'range':3,'dimension':'minecraft:the_nether'},"
                + "{'type':'region','dimension':'minecraft:the_nether','min_x':0,'min_y':0,'min_z':0,'max_x':20,'max_y':100,'max_z':20},"
                + "{'type':'time','start':13000,'end':14000},{'type':'weather','mode':'RAIN'}", "", "");
            quest(g, "place", "{'type':'biome','biome':'minecraft:desert'},{'type':'structure','structure':'minecraft:igloo'},"
                + "{'type':'observation','target_id':'minecraft:compass','observe_type':'item_hand','timer':20}", "", "");
            quest(g, "check", "{'type':'checkmark','requirement_id':'read','description':'Read it'}", "", "");
            quest(g, "custom", "{'type':'custom','task_id':'t1','description':'Custom task','max_progress':3}", "", "");
            quest(g, "levelup", "{'type':'item_obtain','item':'minecraft:experience_bottle','count':1}", "{'type':'xp_levels','levels':10}", "");
            quest(g, "leveled", "{'type':'xp','amount':8,'levels':true}", "", "");
            quest(g, "staged", "{'type':'stage','stage':'bronze'}", "", "");
            quest(g, "ready", "{'type':'item_obtain','item':'minecraft:paper','count':1}", "", "");
            // The dependency names a quest that does not exist, so the quest is hidden from the
            // list and reported by validate.
            quest(g, "broken", "{'type':'checkmark','requirement_id':'x'}", "", ",'dependencies':['nope']");
            // An unknown requirement type keeps the quest from loading at all, as listAndInfo
            // expects.
            quest(g, "badtype", "{'type':'no_such_type'}", "", "");
            // The tag id is malformed, which tests that the valid logs tag in the next quest still
            // counts.
            quest(g, "badtag", "{'type':'item_tag','tag':'minecraft:Bad Tag!','count':1,'consume':true}", "", "");
            quest(g, "logs", "{'type':'item_tag','tag':'minecraft:logs','count':1,'consume':true}", "", "");
            quest(g, "vanilla", "{'type':'generic_trigger','trigger':'minecraft:player_killed_entity','conditions':{'entity':{'type':'minecraft:zombie'}}}", "", "");
            try {
                // This path gives the table the id `questory:test_loot` that the rewarded quest
                // names.
                Path table = Files.createDirectories(g.resolve("datapacks/test/data/questory/loot_tables")).resolve("test_loot.json");
                Files.writeString(table, "{'pools':[{'rolls':1,'entries':[{'type':'minecraft:item','name':'minecraft:diamond','weight':1,'functions':[{'function':'minecraft:set_count','count':3}]}]}]}".replace('\'', '"'));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void listAndInfo() {
        String out = run("/questify list");
        assertHas(out, "=== Your Quests ===", "[ ] T basic (basic)", "Total: ");
        // Quests with unmet dependencies are hidden from the list.
        assertFalse(out.contains("(broken)"), "a quest with unmet dependencies is not listed");
        assertHas(run("/questify info basic"), "=== T basic ===", "About basic", "  - 0/2 minecraft:apple", "  - 1x minecraft:bread", "Status: In progress");
        assertHas(run("/questify info nope"), "Quest not found: nope");
        assertHas(run("/questify info badtype"), "Quest not found: badtype");
    }

    @Test
    void progressListsQuestsReadyToComplete() throws Exception {
        // Picking up one paper meets "ready".
        run("pickup paper 1");
        Thread.sleep(1100); // the per-player list cache lives a second
        assertHas(run("/questify progress"), "=== Quest Progress ===", "Completed: ", "Ready to complete (", "  - T ready");
    }

    @Test
    void completeGrantsEveryRewardOnlyOnceRequirementsAreMet() {
        // Before any gold is picked up, completion is refused.
        assertHas(run("/questify complete rewarded"), "Cannot complete quest: rewarded");
        int levels = host.player().f_36078_;
        String out = run("pickup gold_ingot 2", "/questify complete rewarded");
        // The command reward fills `{player}` to give "from_Steve"; the stage reward only prints a
        // notice because GameStages is not loaded.
        assertHas(out, "Tracked progress: command - from_Steve", "Toasty", "Well done", "GameStages mod required for stage reward: iron",
            "Quest completed: T rewarded");
        assertEquals(2, host.player().m_150109_().count(stack("minecraft:bread", 1).m_41720_()), "item reward");
        // The loot table's set_count of 3 yields exactly three diamonds.
        assertEquals(3, host.player().m_150109_().count(stack("minecraft:diamond", 1).m_41720_()), "loot reward");
        // Starting from level 0, 30 points reach level 3 (7 + 9 + 11 = 27), and the two extra
        // levels make 5.
        assertTrue(host.player().f_36078_ >= levels + 5, "30 xp points and 2 levels");
        assertTrue(host.player().m_8960_().isDone(new ResourceLocation("minecraft:story/root")), "advancement reward");
        // The title reward is checked in the packets recorded on the player's connection.
        assertTrue(host.player().f_8906_.sentPackets().stream().anyMatch(p -> p instanceof ClientboundSetTitleTextPacket t && t.toString().contains("Yay")), "title reward");
        assertHas(run("/questify info rewarded"), "Status: Completed");
        // A completed quest cannot be completed and paid a second time.
        assertHas(run("/questify complete rewarded"), "Cannot complete quest: rewarded");
    }

    @Test
    void aMalformedLootTableIdGivesNothingAndTheOtherRewardsArePaid() {
        assertHas(run("pickup leather 1", "/questify complete badloot"), "Quest completed: T badloot");
        assertEquals(2, host.player().m_150109_().count(stack("minecraft:feather", 1).m_41720_()));
    }

    @Test
    void aMalformedTagIdLeavesTheOtherTagRequirementsCounting() {
        // A single oak log meets the logs tag, and the quest completes on its own.
        assertHas(run("pickup oak_log 1"), "Quest Complete: T logs");
    }

    @Test
    void resetForgetsCompletion() {
        // Killing a spider meets resettable's one kill.
        assertHas(run("kill spider", "/questify complete resettable"), "Quest completed: T resettable");
        assertHas(run("/questify list"), "[✓] T resettable");
        assertHas(run("/questify reset resettable"), "Quest reset: resettable");
        // Reset clears both the completion and the kill count.
        assertHas(run("/questify info resettable"), "  - 0/1 Kill minecraft:spider", "Status: In progress");
    }

    @Test
    void reloadPicksUpNewQuestFiles() {
        // Written after boot, so the quest is unknown until reload reads the folder again.
        quest(game, "later", "{'type':'checkmark','requirement_id':'x'}", "", "");
        assertHas(run("/questify info later"), "Quest not found: later");
        assertHas(run("/questify reload"), "Reloaded quest system");
        assertHas(run("/questify info later"), "=== T later ===");
    }

    @Test
    void reloadReadsAQuestEditedOnDisk() throws Exception {
        Path file = game.resolve("config/questory/quests/held.json");
        // Only the title is changed on disk, and reload must show the new one.
        Files.writeString(file, Files.readString(file).replace("T held", "Edited held"));
        run("/questify reload");
        assertHas(run("/questify info held"), "=== Edited held ===");
    }

    @Test
    void trackEachKind() {
        // "fish" is not a tracking kind and must be reported as unknown.
        String out = run("/questify track item \"minecraft:flint\"", "/questify track craft \"minecraft:ladder\"", "/questify track kill \"minecraft:creeper\"",
            "/questify track advancement \"minecraft:story/smelt_iron\"", "/questify track command tracked_cmd", "/questify track fish x");
        assertHas(out, "Tracked progress: item - minecraft:flint", "Tracked progress: command - tracked_cmd", "Unknown tracking type: fish");
        assertHas(run("/questify info tracked"), "1/1 minecraft:flint", "1/1 Craft minecraft:ladder", "1/1 Kill minecraft:creeper",
            "✓ Advancement: minecraft:story/smelt_iron", "✓ Run it", "Status: Ready to complete!");
    }

    @Test
    void validateReportsTheBrokenQuest() {
        // Only the quest with the missing dependency is counted invalid.
        assertHas(run("/questify validate"), "Invalid: 1", "Quest broken: 1 error(s)", "✗ Unknown dependency: nope");
    }

    @Test
    void progressFromPlayerEvents() {
        // Each event covers one requirement of "events": 3 emeralds, 4 torches, one skeleton, the
        // advancement and 5 jumps.
        run("pickup emerald 3", "craft torch 4", "kill skeleton", "advancement story/mine_diamond", "stat jump 5", "tick 10");
        assertHas(run("/questify info events"), "3/3 minecraft:emerald", "4/4 Craft minecraft:torch", "1/1 Kill minecraft:skeleton",
            "✓ Advancement: minecraft:story/mine_diamond", "5/5 minecraft:jump", "Status: Ready to complete!");
    }

    @Test
    void genericTriggerTaskFromAKill() {
        // ○ marks the trigger before a matching kill; the zombie kill fits the trigger's entity
        // condition.
        assertHas(run("/questify info vanilla"), "○ Trigger: minecraft:player_killed_entity");
        assertHas(run("kill zombie", "/questify info vanilla"), "✓ Trigger: minecraft:player_killed_entity", "Status: Ready to complete!");
    }

    @Test
    void inventoryChangesMoveItemProgressBothWays() {
        // Writing to the inventory list directly changes items without any pickup event, so only
        // the periodic ticks can notice it.
        List<ItemStack> slots = host.player().m_150109_().f_35974_;
        slots.set(30, stack("minecraft:coal", 3));
        assertHas(run("tick 10", "/questify info held"), "3/3 minecraft:coal");
        // Clearing the slot drops the progress back to 0/3, so this item requirement tracks the
        // current inventory.
        slots.set(30, ItemStack.f_41583_);
        assertHas(run("tick 10", "/questify info held"), "0/3 minecraft:coal");
    }

    @Test
    void xpRequirementRecordsTheLevels() {
        // Levelup pays 10 levels, which covers leveled's 8 levels; the ticks let leveled complete
        // on its own.
        assertHas(run("pickup experience_bottle 1", "/questify complete levelup", "tick 10"), "✓ Quest Complete: T leveled");
        assertHas(run("/questify info leveled"), "Status: Ready to complete!");
    }

    @Test
    void environmentTick() {
        assertHas(run("move 10 64 10 the_nether", "time 13500", "weather rain", "tick 10", "/questify info env"),
            "✓ Enter dimension: minecraft:the_nether", "✓ Reach 10, 64, 10", "✓ Enter region", "✓ Time between 13000 and 14000", "✓ Weather: rain",
            "Status: Ready to complete!");
        // x 30 is past the region's max_x of 20 and outside the location's range of 3, but it is
        // still in the nether.
        assertHas(run("move 30 64 10", "weather clear", "tick 10", "/questify info env"), "✓ Enter dimension", "✗ Enter region", "✗ Weather: rain");

        BlockPos spot = new BlockPos(500, 64, 500);
        // Biome and structure are set by hand at 500,500 so that the place quest's checks find
        // them there.
        host.server.m_129783_().setBiome(spot, new ResourceLocation("minecraft:desert"));
        host.server.m_129783_().m_215010_().addStructure(spot, new ResourceLocation("minecraft:igloo"));
        host.player().setItemSlot(EquipmentSlot.MAINHAND, stack("minecraft:compass", 1));
        // Thirty ticks holding the compass outlast the observation timer of 20.
        assertHas(run("move 500 64 500 overworld", "tick 30", "/questify info place"), "✓ Visit biome: minecraft:desert", "✓ Find structure: minecraft:igloo",
            "20/20 ticks Observe item_hand minecraft:compass");
    }

    @Test
    void checkmarkTickedFromTheClient() {
        // Ticks requirement index 0 of "check" as if the client had sent it; with nothing else
        // required, the quest completes on the next tick.
        NetworkManager.sendToServer(new RequirementCompletePacket("check", 0));
        assertHas(run("tick 1"), "Quest Completed: T check");
        assertHas(run("/questify info check"), "✓ Read it", "Status: Completed");
    }

    @Test
    void customProgressUpToItsMaximum() {
        NetworkManager.sendToServer(new CustomProgressPacket("custom", "t1", 2));
        assertHas(run("tick 1", "/questify info custom"), "2/3 Custom task");
        // 2 plus 5 would pass the maximum, and the progress stops at 3.
        NetworkManager.sendToServer(new CustomProgressPacket("custom", "t1", 5));
        assertHas(run("tick 1", "/questify info custom"), "3/3 Custom task", "Status: Ready to complete!");
    }

    @Test
    void stageChangesSetAndClearStageProgress() {
        // Calls the stage hook directly, first as a gain and then as a loss, with no stage mod
        // involved.
        QuestEvents.onStageChanged(host.player(), "bronze", true);
        assertHas(run("/questify info staged"), "✓ Unlock stage: bronze");
        QuestEvents.onStageChanged(host.player(), "bronze", false);
        assertHas(run("/questify info staged"), "✗ Unlock stage: bronze");
    }
}
