/*
 * Draws the lift as a flat 3×3 grid of block models around the entity, with one block state at the
 * four corners and another at the other five cells. The inherited entity render runs afterwards.
 */
package com.welneto.client;

import com.welneto.lift.MineLiftEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/**
 * The mine-lift: a 3x3 platform of blocks around the entity, with a different block at the four corners.
 */
public final class MineLiftRenderer extends EntityRenderer<MineLiftEntity> {

    private final BlockRenderDispatcher blocks;

    public MineLiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.m_234597_();
        // Inherited shadow radius, set to half the platform's three-block width.
        this.f_114477_ = 1.5f;
    }

    @Override
    public void m_7392_(MineLiftEntity lift, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                pose.m_85836_();
                // A block model draws from its minimum corner, so the -0.5 centres the grid. The
                // cell at x=0 spans -0.5 to 0.5, and the cell at x=-1 spans -1.5 to -0.5.
                pose.m_85837_(x - 0.5, 0, z - 0.5);
                // True only when both |x| and |z| are 1, which is four of the nine cells.
                boolean corner = Math.abs(x) == 1 && Math.abs(z) == 1;
                blocks.m_110912_((corner ? Blocks.f_50403_ : Blocks.f_50399_).m_49966_(),
                        pose, buffers, light, OverlayTexture.f_118083_);
                pose.m_85849_();
            }
        }
        // Runs after every per-cell pose has been popped, so it sees the pose it was given.
        super.m_7392_(lift, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(MineLiftEntity lift) {
        // The block atlas, matching the block models drawn above.
        return TextureAtlas.f_118259_;
    }
}
