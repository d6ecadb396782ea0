// Stand-in for Minecraft's ResourceManager (Minecraft is the host; not served by any reachable registry).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** Resources are the class path's assets/&lt;namespace&gt;/&lt;path&gt; files. */
public interface ResourceManager {
    default ClassLoader loader() { return ResourceManager.class.getClassLoader(); }
    /** getResource(location) */
    default Optional<Resource> m_213713_(ResourceLocation a0) {
        // Searches only the class path, where the first matching entry wins; the game searches the
        // loaded resource packs, with higher packs overriding lower ones.
        URL url = loader().getResource("assets/" + a0.m_135827_() + "/" + a0.m_135815_());
        return Optional.ofNullable(url).map(Resource::new);
    }
    /** listResources(folder, filter): every asset under assets/&lt;ns&gt;/&lt;folder&gt;/ whose location passes the filter. */
    default Map<ResourceLocation, Resource> m_214159_(String a0, Predicate<ResourceLocation> a1) {
        Map<ResourceLocation, Resource> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        try {
            for (URL root : Collections.list(loader().getResources("assets"))) {
                List<String> names = new ArrayList<>();
                if (root.getProtocol().equals("file")) {
                    Path base = Paths.get(root.toURI());
                    try (Stream<Path> s = Files.walk(base)) { s.filter(Files::isRegularFile).forEach(p -> names.add(base.relativize(p).toString().replace('\\', '/'))); }
                } else if (root.getProtocol().equals("jar")) {
                    ((JarURLConnection) root.openConnection()).getJarFile().stream().map(e -> e.getName())
                        .filter(n -> n.startsWith("assets/") && !n.endsWith("/")).forEach(n -> names.add(n.substring(7)));
                }
                for (String n : names) {
                    int slash = n.indexOf('/');
                    if (slash < 0 || !n.startsWith(a0 + "/", slash + 1)) continue;
                    ResourceLocation loc = new ResourceLocation(n.substring(0, slash), n.substring(slash + 1));
                    if (a1.test(loc)) m_213713_(loc).ifPresent(r -> out.putIfAbsent(loc, r));
                }
            }
        } catch (IOException | java.net.URISyntaxException e) { /* nothing listed */ }
        return out;
    }
}
