// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture (host class; not the real source).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made in code from an image it keeps. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }
}
