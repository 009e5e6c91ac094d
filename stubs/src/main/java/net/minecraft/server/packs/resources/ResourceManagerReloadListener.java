// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener (host interface; not the real source).
package net.minecraft.server.packs.resources;

/** A reload listener that just runs when the resources are (re)loaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload. */
    void m_6213_(ResourceManager manager);

    @Override default void reload(ResourceManager manager) { m_6213_(manager); }
}
