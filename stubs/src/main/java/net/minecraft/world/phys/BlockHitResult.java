// Stand-in for Minecraft's BlockHitResult (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    /**
     * Carries no hit face or inside flag, unlike Minecraft.
     */
    private final BlockPos pos;
    private final boolean miss;
    public BlockHitResult(Vec3 location, BlockPos pos, boolean miss) { super(location); this.pos = pos; this.miss = miss; }
    public HitResult.Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
    public BlockPos m_82425_() { return pos; }
}
