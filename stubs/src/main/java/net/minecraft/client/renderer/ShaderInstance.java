// Stand-in for Minecraft's ShaderInstance (Minecraft is the host; not served by any reachable registry).
package net.minecraft.client.renderer;

public class ShaderInstance {
    final String name;
    ShaderInstance(String name) { this.name = name; }
    public String toString() { return name; }
}
