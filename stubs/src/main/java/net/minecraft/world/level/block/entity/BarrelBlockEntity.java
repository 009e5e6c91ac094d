// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BarrelBlockEntity (host class; not the real source).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A barrel's container; this host places no barrels, so only the type exists to be tested for. */
public abstract class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    protected BarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
