// Stand-in for Minecraft's BlockPos (Minecraft is the host; not served by any reachable registry).
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0); // ZERO
    public BlockPos(int x, int y, int z) { super(x, y, z); }
    /** containing(x, y, z) */
    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    /** The chunk column this position lies in, as (chunkX, chunkZ) packed into a long. */
    public long chunkKey() { return ((long) (m_123341_() >> 4) << 32) | ((m_123343_() >> 4) & 0xffffffffL); }
}
