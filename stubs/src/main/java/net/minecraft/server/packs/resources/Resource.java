// Stand-in for Minecraft's Resource (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    /**
     * Opened from a class-path URL, not from a resource pack.
     */
    private final URL url;
    public Resource(URL url) { this.url = url; }
    /** open() */
    public InputStream m_215507_() throws IOException { return url.openStream(); }
}
