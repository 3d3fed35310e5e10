// Stand-in for Minecraft's `ResourceLocation` (host): only the members this mod calls.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

/** A namespaced id `namespace:path`; the namespace defaults to `minecraft`. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!validNamespace(namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!validPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses `namespace:path` or a bare `path` (namespace minecraft). */
    public ResourceLocation(String text) { this(namespaceOf(text), pathOf(text)); }

    private static String namespaceOf(String text) {
        int colon = text.indexOf(':');
        return colon > 0 ? text.substring(0, colon) : "minecraft";
    }

    private static String pathOf(String text) {
        int colon = text.indexOf(':');
        return colon >= 0 ? text.substring(colon + 1) : text;
    }

    /** tryParse: the id, or null when the text is not a valid id. */
    public static ResourceLocation m_135820_(String text) {
        if (text == null) return null;
        try {
            return new ResourceLocation(text);
        } catch (ResourceLocationException bad) {
            return null;
        }
    }

    /** tryBuild: the id, or null when either part is invalid. */
    public static ResourceLocation m_214293_(String namespace, String path) {
        return validNamespace(namespace) && validPath(path) ? new ResourceLocation(namespace, path) : null;
    }


    private static boolean validNamespace(String s) {
        // An empty namespace fails here, while Minecraft's character check accepts it.
        if (s == null || s.isEmpty()) return false;
        for (char c : s.toCharArray()) {
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        if (s == null) return false;
        for (char c : s.toCharArray()) {
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public String m_135815_() { return path; } // getPath
    public String m_135827_() { return namespace; } // getNamespace


    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(ResourceLocation o) {
        int byPath = path.compareTo(o.path);
        return byPath != 0 ? byPath : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
