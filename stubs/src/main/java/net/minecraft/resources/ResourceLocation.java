// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation (host class; not the real source).
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    /** CODEC: an id written as a string. */
    public static final com.mojang.serialization.Codec<ResourceLocation> f_135803_ = com.mojang.serialization.Codec.STRING.comapFlatMap(
            s -> { ResourceLocation id = m_135820_(s); return id != null ? com.mojang.serialization.DataResult.success(id)
                    : com.mojang.serialization.DataResult.error(() -> "Not a valid resource location: " + s); },
            ResourceLocation::toString);
    private final String namespace;
    private final String path;

    public ResourceLocation(String id) {
        int i = id.indexOf(':');
        this.namespace = i >= 0 ? (i == 0 ? "minecraft" : id.substring(0, i)) : "minecraft";
        this.path = i >= 0 ? id.substring(i + 1) : id;
        check(namespace, path);
    }

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
        check(namespace, path);
    }

    private static void check(String ns, String path) {
        // Bad text throws IllegalArgumentException here, not Minecraft's
        // ResourceLocationException, so code catching only that type misses it.
        if (!valid(ns, "_-.") || !valid(path, "_-./"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + ns + ":" + path);
    }

    private static boolean valid(String s, String extra) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || extra.indexOf(c) >= 0)) return false;
        }
        return true;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }

    /** tryParse: null when the text is not a valid id. */
    public static ResourceLocation m_135820_(String id) {
        try { return new ResourceLocation(id); } catch (RuntimeException e) { return null; }
    }
    public static ResourceLocation tryParse(String id) { return m_135820_(id); }

    public String m_135827_() { return namespace; }
    public String m_135815_() { return path; }
    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
