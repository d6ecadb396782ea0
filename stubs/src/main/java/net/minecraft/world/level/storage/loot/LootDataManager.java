// Stand-in for Minecraft's LootDataManager (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** Loot tables read from the data packs of a game folder. */
public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();
    public LootDataManager() { }
    /** Host: loads datapacks/<pack>/data/<namespace>/loot_tables/<path>.json as the table <namespace>:<path>. */
    public void load(Path datapacks) {
        if (!Files.isDirectory(datapacks)) return;
        try (Stream<Path> files = Files.walk(datapacks)) {
            // Reads only unzipped pack folders, without checking pack.mcmeta or pack order; when
            // two packs define a table, whichever file the walk visits last wins.
            for (Path f : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                Path rel = datapacks.relativize(f);
                if (rel.getNameCount() < 5 || !rel.getName(1).toString().equals("data") || !rel.getName(3).toString().equals("loot_tables")) continue;
                String path = rel.subpath(4, rel.getNameCount()).toString().replace('\\', '/');
                tables.put(new ResourceLocation(rel.getName(2).toString(), path.substring(0, path.length() - 5)),
                    new LootTable(JsonParser.parseString(Files.readString(f)).getAsJsonObject()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    /** getLootTable(id): LootTable.EMPTY when unknown. */
    public LootTable m_278676_(ResourceLocation a0) { return tables.getOrDefault(a0, LootTable.f_79105_); }
}
