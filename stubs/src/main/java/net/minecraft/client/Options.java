// Stand-in for Minecraft's Options (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client;

/**
 * The GUI scale is a plain int here; Minecraft wraps it in an OptionInstance.
 */
public class Options {
    /** hideGui (F1). */
    public boolean f_92063_;
    /** Host: the GUI scale option; 0 = auto. */
    public int guiScale;
    public Options() { }
}
