// Stand-in for Minecraft's StructureManager (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures of a level: a position-independent set plus sets per chunk column, all set by the host. */
public class StructureManager {
    private final MappedRegistry<Structure> registry;
    private final Set<Structure> everywhere = new HashSet<>();
    private final Map<Long, Set<Structure>> perChunk = new HashMap<>();
    public StructureManager(MappedRegistry<Structure> registry) { this.registry = registry; }
    /** Host: places a structure (by id) around pos, or everywhere when pos is null. */
    public void addStructure(BlockPos pos, ResourceLocation id) {
        Structure s = registry.m_7745_(id);
        if (s == null) s = registry.register(id, Structure.plain());
        (pos == null ? everywhere : perChunk.computeIfAbsent(pos.chunkKey(), k -> new HashSet<>())).add(s);
    }
    public void clearStructures() { everywhere.clear(); perChunk.clear(); }
    private Set<Structure> at(BlockPos pos) {
        Set<Structure> all = new HashSet<>(everywhere);
        all.addAll(perChunk.getOrDefault(pos.chunkKey(), Set.of()));
        return all;
    }
    /** getStructureWithPieceAt(pos, tag) */
    public StructureStart m_220491_(BlockPos a0, TagKey<Structure> a1) {
        // Matches any structure in the global set or the set stored for this position, with no
        // piece bounding-box test as in Minecraft.
        for (Structure s : at(a0)) if (registry.isInTag(a1.location(), s)) return new StructureStart(s);
        return StructureStart.f_73561_;
    }
    /** getStructureAt(pos, structure) */
    public StructureStart m_220524_(BlockPos a0, Object a1) { return a1 instanceof Structure s && at(a0).contains(s) ? new StructureStart(s) : StructureStart.f_73561_; }
}
