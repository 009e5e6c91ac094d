package com.welneto.decor;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision of each Nightreign prop part, in pixels of the part's own 16px cell, for the prop
 * facing north: part x runs east, depth runs south (away from the viewer), and a wall prop hangs
 * on the wall to its south. NightreignPropBlock turns these for the other facings.
 */
public final class NightreignPropShapes {
    private NightreignPropShapes() {}

    /** The north-facing shape of one part; a full cell for an unknown prop or part. */
    public static VoxelShape shape(String name, int part) {
        return switch (name) {
            // 2 wide: a barrel lying east-west across both cells, on a foot at each end.
            case "nightreign_barrel_cradle" -> part == 0
                ? Shapes.m_83124_(Shapes.m_83040_(),
                    Block.m_49796_(2, 0, 2, 5, 4, 14),
                    Block.m_49796_(1, 3, 2, 16, 15, 14))
                : part == 1
                ? Shapes.m_83124_(Shapes.m_83040_(),
                    Block.m_49796_(11, 0, 2, 14, 4, 14),
                    Block.m_49796_(0, 3, 2, 15, 15, 14))
                : full();
            // 2 wide: one seat plank over both cells, a leg under each end.
            case "nightreign_bench" -> part == 0
                ? Shapes.m_83124_(Shapes.m_83040_(),
                    Block.m_49796_(1, 0, 4, 4, 6, 12),
                    Block.m_49796_(0, 6, 3, 16, 9, 13))
                : part == 1
                ? Shapes.m_83124_(Shapes.m_83040_(),
                    Block.m_49796_(12, 0, 4, 15, 6, 12),
                    Block.m_49796_(0, 6, 3, 16, 9, 13))
                : full();
            // 1 cell: a bracket on the south wall holding the stem, the head just under the top.
            // The flame sits at (8, 15.7, 10).
            case "nightreign_wall_torch" -> part == 0
                ? Shapes.m_83124_(Shapes.m_83040_(),
                    Block.m_49796_(6, 5, 14, 10, 9, 16),
                    Block.m_49796_(7, 4, 10, 9, 12, 14),
                    Block.m_49796_(6, 12, 8, 10, 15, 12))
                : full();
            default -> full();
        };
    }

    private static VoxelShape full() {
        return Block.m_49796_(0, 0, 0, 16, 16, 16);
    }
}
