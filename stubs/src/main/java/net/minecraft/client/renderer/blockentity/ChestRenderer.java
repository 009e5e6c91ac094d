// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.ChestRenderer (host class; not the real source).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws chests; nothing is drawn here. */
public class ChestRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    public ChestRenderer(BlockEntityRendererProvider.Context context) {}
}
