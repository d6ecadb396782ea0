// Stand-in for Minecraft's ServerLevel (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;

/** A server level; its biome is one id everywhere unless the host sets another for a chunk column. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final StructureManager structureManager;
    private ResourceLocation defaultBiome;
    private final Map<Long, ResourceLocation> biomes = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ResourceLocation defaultBiome) {
        super(dimension);
        this.server = server;
        this.defaultBiome = defaultBiome;
        this.structureManager = new StructureManager((MappedRegistry<net.minecraft.world.level.levelgen.structure.Structure>) server.m_206579_().m_175515_(Registries.f_256944_));
    }
    /** Host: sets the biome of the chunk column at pos, or the default biome when pos is null. */
    public void setBiome(BlockPos pos, ResourceLocation biome) { if (pos == null) defaultBiome = biome; else biomes.put(pos.chunkKey(), biome); }
    /** getBiome(pos) */
    public Holder<Biome> m_204166_(BlockPos a0) {
        MappedRegistry<Biome> reg = (MappedRegistry<Biome>) m_9598_().m_175515_(Registries.f_256952_);
        // Biomes are kept per chunk column here, whereas the game stores them per 4×4×4 cell, so
        // height never changes the answer.
        ResourceLocation id = biomes.getOrDefault(a0.chunkKey(), defaultBiome);
        Biome b = reg.m_7745_(id);
        // An id missing from the registry is added on demand here; the game's biome registry is
        // frozen once loaded.
        if (b == null) b = reg.register(id, new Biome());
        return reg.holder(b);
    }
    /** structureManager() */
    public StructureManager m_215010_() { return structureManager; }
    public MinecraftServer m_7654_() { return server; }
    /** registryAccess() */
    public RegistryAccess m_9598_() { return server.m_206579_(); }
    /** players() */
    public List<ServerPlayer> m_6907_() { return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList(); }
    /** setWeatherParameters(clearTime, rainTime, raining, thundering) */
    public void m_8606_(int a0, int a1, boolean a2, boolean a3) { setWeather(a2, a3); }
}
