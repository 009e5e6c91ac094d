// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer (host class; not the real source).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws one kind of block entity. */
public interface BlockEntityRenderer<T extends BlockEntity> {
}
