// Stand-in for Minecraft's Structure (Minecraft is the host; not served by any reachable registry).
package net.minecraft.world.level.levelgen.structure;

/**
 * Carries no settings or generation logic.
 */
public abstract class Structure {
    protected Structure() { }
    /** A plain structure for the host's structure registry. */
    public static Structure plain() { return new Structure() { }; }
}
