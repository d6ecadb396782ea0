// Stand-in for Minecraft's StructureStart (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null); // INVALID_START
    /**
     * Holds no pieces; validity is just a non-null structure.
     */
    private final Structure structure;
    public StructureStart(Structure structure) { this.structure = structure; }
    /** getStructure() */
    public Structure m_226861_() { return structure; }
    /** isValid() */
    public boolean m_73603_() { return structure != null; }
}
