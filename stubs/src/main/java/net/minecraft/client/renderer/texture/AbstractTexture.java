// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture (host class; not the real source).
package net.minecraft.client.renderer.texture;

/** A texture the texture manager holds. */
public abstract class AbstractTexture {
}
