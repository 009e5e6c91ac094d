// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityTicker (host interface; not the real source).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Run by the level every tick for a block entity whose block gave it. */
@FunctionalInterface
public interface BlockEntityTicker<T extends BlockEntity> {
    void m_155252_(Level level, BlockPos pos, BlockState state, T blockEntity);
}
