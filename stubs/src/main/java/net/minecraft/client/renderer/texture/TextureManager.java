// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager (host class; not the real source).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Textures by id. A dynamic texture registered under a prefix gets the id minecraft:dynamic/prefix_N. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = counters.merge(prefix, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("dynamic/" + prefix + "_" + n);
        textures.put(id, texture);
        return id;
    }

    public void m_118513_(ResourceLocation id) { textures.remove(id); }

    public AbstractTexture getTexture(ResourceLocation id) { return textures.get(id); }
}
