// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType (host class; not the real source).
package net.minecraft.client.renderer;

/** A named way of drawing; only its name is kept. */
public class RenderType {
    private static final RenderType CUTOUT = new RenderType("cutout");
    private final String name;

    protected RenderType(String name) { this.name = name; }

    public static RenderType m_110463_() { return CUTOUT; }

    @Override
    public String toString() { return name; }
}
