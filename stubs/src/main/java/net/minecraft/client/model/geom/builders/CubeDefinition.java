// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDefinition (host class; not the real source).
package net.minecraft.client.model.geom.builders;

/** One box of a part: texture offset, mirror flag, origin, size and growth. */
public record CubeDefinition(int u, int v, boolean mirror, float x, float y, float z,
                             float width, float height, float depth, CubeDeformation deformation) {
}
