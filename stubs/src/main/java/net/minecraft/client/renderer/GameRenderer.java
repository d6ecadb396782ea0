// Stand-in for Minecraft's GameRenderer (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.renderer;

public class GameRenderer {
    /**
     * These are fixed instances made once; Minecraft loads its shaders with resources.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color"), POSITION_COLOR_TEX = new ShaderInstance("position_color_tex");
    /** getPositionColorShader. */
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
    /** getPositionColorTexShader. */
    public static ShaderInstance m_172814_() { return POSITION_COLOR_TEX; }
    protected GameRenderer() { }
}
