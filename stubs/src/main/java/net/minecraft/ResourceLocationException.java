// Stand-in for Minecraft's ResourceLocationException (Minecraft is not served by any reachable registry).
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
