// Stand-in for Minecraft's Level (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level;

import java.util.*;
import java.util.function.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A level: time, weather, the blocks the host placed (air elsewhere) and its entities. */
public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));
    protected ResourceKey<Level> dimension = f_46428_;
    protected long gameTime, dayTime;
    protected boolean raining, thundering;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();

    protected Level() { }
    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    /** dimension() */
    public ResourceKey<Level> m_46472_() { return dimension; }
    /** getServer(): only server levels have one. */
    public MinecraftServer m_7654_() { return null; }
    /** players(): the players in this level. */
    public List<? extends Player> m_6907_() { return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList(); }
    /** getPlayerByUUID(uuid) */
    public Player m_46003_(UUID a0) { for (Player p : m_6907_()) if (p.m_20148_().equals(a0)) return p; return null; }
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    /** setDayTime(time) */
    public void m_8615_(long a0) { dayTime = a0; }
    /**
     * Both weather getters return the host's flags exactly as set. Minecraft derives them from
     * rain and thunder levels that fade in over ticks. It also reports no thunder in a dimension
     * without skylight or with a ceiling.
     */
    public boolean m_46470_() { return thundering; }
    public boolean m_46471_() { return raining; }
    /** Host: sets the weather. */
    public void setWeather(boolean raining, boolean thundering) { this.raining = raining; this.thundering = thundering; }
    /** Host: advances game and day time by one tick. */
    public void tickTime() { gameTime++; dayTime++; }
    /** getBlockState(pos) */
    public BlockState m_8055_(BlockPos a0) { BlockState s = blocks.get(a0); return s != null ? s : BuiltInRegistries.BLOCKS.m_7745_(BuiltInRegistries.mc("air")).m_49966_(); }
    /** setBlockAndUpdate(pos, state) */
    public boolean m_46597_(BlockPos a0, BlockState a1) { if (a1.m_60795_()) blocks.remove(a0); else blocks.put(a0, a1); return true; }
    /** clip(context): steps along the ray and stops at the first block that is not air. */
    public BlockHitResult m_45547_(ClipContext a0) {
        Vec3 from = a0.m_45702_(), to = a0.m_45693_(), d = to.m_82546_(from);
        // Samples the segment 20 times per block instead of walking it exactly as Minecraft does.
        // The hit point is the first sample inside a block, up to 0.05 past its face. Every
        // non-air block counts as a full cube, whatever the ClipContext modes.
        int steps = (int) Math.ceil(Math.sqrt(d.m_82556_()) * 20);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(d.m_82490_(steps == 0 ? 0 : (double) i / steps));
            BlockPos bp = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (!m_8055_(bp).m_60795_()) return new BlockHitResult(p, bp, false);
        }
        return new BlockHitResult(to, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_), true);
    }
    /** addFreshEntity(entity) */
    public boolean addFreshEntity(Entity e) { if (!entities.contains(e)) entities.add(e); return true; }
    public void removeEntity(Entity e) { entities.remove(e); }
    /** Host: every entity in the level. */
    public List<Entity> entities() { return entities; }
    /** getEntities(except, box, filter) */
    public List<Entity> m_6249_(Entity a0, AABB a1, Predicate<? super Entity> a2) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) if (e != a0 && e.m_20191_().m_82381_(a1) && a2.test(e)) out.add(e);
        return out;
    }
    /** playSound(...): no sound on a server stand-in. */
    public void m_6263_(Player a0, double a1, double a2, double a3, SoundEvent a4, SoundSource a5, float a6, float a7) {}
}
