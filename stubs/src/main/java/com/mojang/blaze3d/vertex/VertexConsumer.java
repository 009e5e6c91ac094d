// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer (host class; not the real source).
package com.mojang.blaze3d.vertex;

/** Where vertices would go; nothing is drawn here. */
public interface VertexConsumer {
}
