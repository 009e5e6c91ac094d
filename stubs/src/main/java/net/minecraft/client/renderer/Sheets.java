// Stand-in for Minecraft's net.minecraft.client.renderer.Sheets (host class; not the real source).
package net.minecraft.client.renderer;

/** Render types over the texture sheets. */
public final class Sheets {
    private static final RenderType CUTOUT_BLOCK_SHEET = new RenderType("cutout_block_sheet");

    private Sheets() {}

    public static RenderType m_110789_() { return CUTOUT_BLOCK_SHEET; }
}
