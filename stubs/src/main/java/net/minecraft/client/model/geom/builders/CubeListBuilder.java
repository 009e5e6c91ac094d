// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder (host class; not the real source).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** Collects boxes; texture offset and mirror apply to the boxes added after them. */
public class CubeListBuilder {
    final List<CubeDefinition> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }

    public CubeListBuilder m_171514_(int u, int v) { this.u = u; this.v = v; return this; }

    public CubeListBuilder m_171555_(boolean mirror) { this.mirror = mirror; return this; }

    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(u, v, mirror, x, y, z, w, h, d, grow));
        return this;
    }
}
