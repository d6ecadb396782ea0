/*
 * Boots a fresh host in its own temporary folder and, after Steve joins, checks in one scripted
 * session that commands, network packets, config, quest loading, pickup events and key bindings
 * all work.
 */
package org.braretec.questory;

import com.mojang.brigadier.tree.CommandNode;
import dev.architectury.networking.NetworkChannel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import org.braretec.questory.client.gui.ConsentLoadingScreen;
import org.braretec.questory.example.HostExample;
import org.braretec.questory.manager.QuestManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The start, booted by the host example, sets every part going. */
class StartTest {
    @TempDir
    Path game;

    @Test
    void bootRegistersCommandsPacketsAndListeners() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Not built through HostTest, so this test owns its buffer and reads all of it with
        // toString.
        HostExample host = new HostExample(game, new PrintStream(out, true));
        host.join("Steve", 4);

        // Takes the first child of the dispatcher's root, so the check assumes questify is the
        // first root command registered.
        CommandNode<CommandSourceStack> root = host.server.m_129892_().m_82094_().getRoot().getChildren().iterator().next();
        assertEquals("questify", root.getName());
        Set<String> roots = root.getChildren().stream().map(CommandNode::getName).collect(Collectors.toSet());
        assertTrue(roots.containsAll(Set.of("list", "info", "progress", "complete", "reset", "reload", "track", "import",
            "validate", "config", "team", "storage", "telemetry")), roots.toString());

        // Exact count: adding or removing a packet on the questory:main channel must change this
        // number.
        assertEquals(20, NetworkChannel.get(new ResourceLocation("questory", "main")).registered().size());
        assertTrue(game.resolve("config/questory-common.json").toFile().exists(), "config loaded on server start");
        // Expects exactly one quest from the empty folder, the example quest that the list output
        // below names.
        assertEquals(1, QuestManager.getInstance().getAllQuests().size(), "quests loaded on server start");

        host.run("/questify list");
        host.run("pickup oak_log 16");
        host.run("key J");
        String printed = out.toString();
        assertTrue(printed.contains("[Steve] [ ] Getting Started (example_quest)"), printed);
        assertTrue(printed.contains("Quest Complete: Getting Started"), "pickup event reached the quest: " + printed);
        assertInstanceOf(ConsentLoadingScreen.class, host.client.f_91080_, "key J opens the quest map, which first asks for consent");
    }
}
