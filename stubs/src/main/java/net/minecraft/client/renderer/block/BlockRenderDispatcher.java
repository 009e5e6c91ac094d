// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher (host class; not the real source).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/** Draws blocks; nothing is drawn here. */
public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer m_110937_() { return modelRenderer; }

    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}
}
