// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties (host class; not the real source).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Shared block state properties. */
public class BlockStateProperties {
    /** The horizontal facing. */
    public static final DirectionProperty f_61374_ =
        DirectionProperty.m_61549_("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
}
