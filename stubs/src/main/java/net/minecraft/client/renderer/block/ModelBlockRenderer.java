// Stand-in for Minecraft's net.minecraft.client.renderer.block.ModelBlockRenderer (host class; not the real source).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** Draws a baked model; nothing is drawn here. */
public class ModelBlockRenderer {
    public void m_111067_(PoseStack.Pose pose, VertexConsumer out, BlockState state, BakedModel model,
                          float red, float green, float blue, int light, int overlay) {}
}
