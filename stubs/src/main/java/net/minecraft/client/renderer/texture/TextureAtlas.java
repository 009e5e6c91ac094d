// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas (host class; not the real source).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** The stitched texture atlases; only the block atlas's name is used. */
public final class TextureAtlas {
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");

    private TextureAtlas() {}
}
