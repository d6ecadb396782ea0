/*
 * Drives the API the way an add-on does against one shared host. Before boot it registers two
 * custom types with codecs and several QuestEventBus listeners, then writes quest files that use
 * them. The tests act as the player and read both the printed output and the event log. Listeners
 * and quest progress last for the whole class, so each test works on its own quests.
 */
package org.braretec.questory.api;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.braretec.questory.HostTest;
import org.braretec.questory.api.events.*;
import org.braretec.questory.api.exceptions.ConfigException;
import org.braretec.questory.api.serialization.RequirementCodec;
import org.braretec.questory.api.serialization.RewardCodec;
import org.braretec.questory.api.serialization.SerializationContext;
import org.braretec.questory.manager.QuestManager;
import org.braretec.questory.network.NetworkManager;
import org.braretec.questory.network.RequirementCompletePacket;
import org.braretec.questory.quest.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** The public API as an add-on uses it: listeners on QuestEventBus, and its own requirement and reward types. */
class QuestApiTest extends HostTest {
    /**
     * The catch-all listener fills it with "ClassSimpleName:questId" entries; a test clears it
     * before the step it checks.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    static class Stars extends Requirement {
        final int stars;
        Stars(int stars) { super("api_stars"); this.stars = stars; }
        /**
         * Met once the stored progress reaches stars, so with 2 stars a progress of 2 is enough
         * and 1 is not.
         */
        @Override public boolean isMet(QuestProgress p, String q) { return p.getRequirementProgress(q, this) >= stars; }
        @Override public String getProgressDisplay(QuestProgress p, String q) { return p.getRequirementProgress(q, this) + "/" + stars + " stars"; }
    }

    static class Shout extends Reward {
        final String text;
        Shout(String text) { super("api_shout"); this.text = text; }
        /**
         * registeredTypesLoadFromQuestFiles looks for this message in the output.
         */
        @Override public void grant(ServerPlayer player) { player.m_213846_(Component.m_237113_("Shouted " + text)); }
        @Override public String getDisplayString() { return "Shout " + text; }
        @Override public JsonObject toJson() { JsonObject j = new JsonObject(); j.addProperty("type", type); j.addProperty("text", text); return j; }
    }

    static void quest(Path game, String id, String reqs, String rewards, String extra) {
        try {
            Path dir = game.resolve("config/questory/quests");
            Files.createDirectories(dir);
            // Quotes are swapped after joining, so quest(g, "a", "", "", "") writes
            // {"id":"a","title":"T a","requirements":[],"rewards":[]}, and extra must begin with a
            // comma.
            Files.writeString(dir.resolve(id + ".json"), ("{'id':'" + id + "','title':'T " + id + "','requirements':[" + reqs + "],'rewards':[" + rewards + "]" + extra + "}").replace('\'', '"'));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void assertHas(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "missing '" + p + "' in:\n" + out);
    }

    @BeforeAll
    static void start() throws Exception {
        RequirementRegistry.register("api_stars", new RequirementCodec<Stars>() {
            public Stars fromJson(JsonObject json, SerializationContext ctx) throws ConfigException {
                // A missing stars field throws, so addon_bad fails to load and info reports it as
                // not found.
                if (!json.has("stars")) throw new ConfigException("stars missing");
                return new Stars(json.get("stars").getAsInt());
            }
            public void toJson(Stars value, JsonObject out) { out.addProperty("stars", value.stars); }
            public void toNetwork(Stars value, FriendlyByteBuf buf) { buf.writeInt(value.stars); }
            public Stars fromNetwork(FriendlyByteBuf buf, SerializationContext ctx) { return new Stars(buf.readInt()); }
        });
        RewardRegistry.register("api_shout", new RewardCodec<Shout>() {
            public Shout fromJson(JsonObject json, SerializationContext ctx) { return new Shout(json.get("text").getAsString()); }
            public void toJson(Shout value, JsonObject out) { out.addProperty("text", value.text); }
            public void toNetwork(Shout value, FriendlyByteBuf buf) { }
            public Shout fromNetwork(FriendlyByteBuf buf, SerializationContext ctx) { return null; }
        });
        // Registered on the base class QuestEvent, this listener records every subclass event, as
        // the expected lists below show.
        QuestEventBus.register(QuestEvent.class, e -> EVENTS.add(e.getClass().getSimpleName() + ":" + e.getQuest().getId()));
        // Each of these three listeners cancels a step only for its own quest id, so the other
        // quests run through normally.
        QuestEventBus.register(QuestPreCompleteEvent.class, e -> { if (e.getQuest().getId().equals("guarded")) e.cancel(); });
        QuestEventBus.register(QuestRequirementPreProgressEvent.class, e -> { if (e.getQuest().getId().equals("blocked")) e.cancel(); });
        QuestEventBus.register(RewardPreGrantEvent.class, e -> { if (e.getQuest().getId().equals("stingy")) e.cancel(); });
        // Registration comes before boot so the quest files below can use api_stars and api_shout
        // when they load.
        boot(g -> {
            quest(g, "first", "{'type':'item_obtain','item':'minecraft:apple','count':2}", "{'type':'item','item':'minecraft:bread','count':1}", "");
            // second depends on first, so completing first unlocks it.
            quest(g, "second", "{'type':'checkmark','requirement_id':'x'}", "", ",'dependencies':['first']");
            quest(g, "guarded", "{'type':'checkmark','requirement_id':'x'}", "", "");
            quest(g, "blocked", "{'type':'item_obtain','item':'minecraft:coal','count':1}", "", "");
            quest(g, "stingy", "{'type':'checkmark','requirement_id':'x'}", "{'type':'item','item':'minecraft:diamond','count':1}", "");
            quest(g, "addon", "{'type':'api_stars','stars':2}", "{'type':'api_shout','text':'hooray'}", "");
            quest(g, "addon_bad", "{'type':'api_stars'}", "", "");
        });
    }

    @Test
    void listenerSeesEveryStepOfAQuest() {
        EVENTS.clear();
        run("pickup apple 2");
        // Two apples meet first's requirement: the pre-progress event comes first, then progress,
        // then started.
        assertEquals(List.of("QuestRequirementPreProgressEvent:first", "QuestProgressEvent:first", "QuestStartedEvent:first"), EVENTS);
        EVENTS.clear();
        assertHas(run("/questify complete first"), "Quest completed: T first", "New Quest Available: T second");
        assertEquals(List.of("QuestPreCompleteEvent:first", "RewardPreGrantEvent:first", "RewardClaimedEvent:first", "QuestCompletedEvent:first",
            "QuestUnlockedEvent:second"), EVENTS);
    }

    @Test
    void cancelledPreEventsStopTheirStep() {
        // Sent as if from the client; the server handles it on a tick, so "tick 1" runs before the
        // command.
        NetworkManager.sendToServer(new RequirementCompletePacket("guarded", 0));
        // The cancelled pre-complete listener blocks completion and leaves the quest ready to
        // complete.
        assertHas(run("tick 1", "/questify complete guarded"), "Cannot complete quest: guarded");
        assertHas(run("/questify info guarded"), "Status: Ready to complete!");

        // The cancelled pre-progress event stops the pickup from counting, so coal stays at 0/1.
        assertHas(run("pickup coal 1", "/questify info blocked"), "0/1 minecraft:coal");

        NetworkManager.sendToServer(new RequirementCompletePacket("stingy", 0));
        assertHas(run("tick 1"), "Quest Completed: T stingy");
        // The quest completes, but the cancelled grant leaves no diamond in the inventory, and the
        // reward is not marked claimed.
        assertEquals(0, host.player().m_150109_().count(net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new net.minecraft.resources.ResourceLocation("minecraft:diamond"))));
        Quest stingy = QuestManager.getInstance().getQuest("stingy");
        assertFalse(QuestManager.getInstance().getProgress(host.player().m_20148_()).isRewardClaimed("stingy", stingy.getRewards().get(0).getId()));
    }

    @Test
    void registeredTypesLoadFromQuestFiles() {
        assertHas(run("/questify info addon"), "0/2 stars", "Shout hooray");
        assertHas(run("/questify info addon_bad"), "Quest not found: addon_bad");
        Quest addon = QuestManager.getInstance().getQuest("addon");
        Requirement stars = addon.getRequirements().get(0);
        // A round trip through toJson and fromJson keeps the stars field.
        assertEquals(2, ((Stars) Requirement.fromJson(stars.toJson())).stars, "the codec writes the add-on's fields");
        // Adds 2 progress directly, enough for the 2-star requirement, so complete succeeds and
        // grants the shout.
        QuestManager.getInstance().trackRequirementProgress(host.player().m_20148_(), "addon", stars, 2, host.player());
        assertHas(run("/questify complete addon"), "Shouted hooray", "Quest completed: T addon");
    }
}
