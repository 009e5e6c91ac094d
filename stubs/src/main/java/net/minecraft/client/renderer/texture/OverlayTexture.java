// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (host class; not the real source).
package net.minecraft.client.renderer.texture;

/** The overlay (hurt tint) coordinates; only "none" is used. */
public final class OverlayTexture {
    public static final int f_118083_ = 0;

    private OverlayTexture() {}
}
