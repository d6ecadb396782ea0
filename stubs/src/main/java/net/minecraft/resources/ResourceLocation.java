// Stand-in for Minecraft's ResourceLocation, namespace:path (Minecraft is not served by any reachable registry).
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    /** "namespace:path"; without a colon the namespace is minecraft. Throws ResourceLocationException on bad characters. */
    public ResourceLocation(String location) { this(decompose(location, ':')); }
    public ResourceLocation(String namespace, String path) {
        if (!isValidNamespace(namespace)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }
    private ResourceLocation(String[] parts) { this(parts[0], parts[1]); }

    private static String[] decompose(String location, char separator) {
        int i = location.indexOf(separator);
        if (i < 0) return new String[] {DEFAULT_NAMESPACE, location};
        return new String[] {i == 0 ? DEFAULT_NAMESPACE : location.substring(0, i), location.substring(i + 1)};
    }

    /** tryParse: null when the text is not a valid location. */
    public static ResourceLocation m_135820_(String location) {
        try { return new ResourceLocation(location); } catch (ResourceLocationException e) { return null; }
    }
    /** getPath */
    public String m_135815_() { return path; }
    /** getNamespace */
    public String m_135827_() { return namespace; }

    public static boolean isValidNamespace(String s) {
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false; }
        return true;
    }
    public static boolean isValidPath(String s) {
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false; }
        return true;
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }
}
