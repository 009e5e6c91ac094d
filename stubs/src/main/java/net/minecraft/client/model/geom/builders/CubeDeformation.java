// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation (host class; not the real source).
package net.minecraft.client.model.geom.builders;

/** How far a cube grows on every side. */
public record CubeDeformation(float grow) {
}
