// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener (host interface; not the real source).
package net.minecraft.server.packs.resources;

/** Something that reloads its data when the resources load; this host runs the reload in one step. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
