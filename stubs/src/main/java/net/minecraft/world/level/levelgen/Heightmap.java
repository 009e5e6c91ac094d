// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (host class; not the real source).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/** Column heights; a level answers them by scanning its stored blocks. */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** isOpaque: the test a block passes to count as the top of the column. */
        public Predicate<BlockState> m_64299_() { return this::counts; }

        private boolean counts(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> !state.m_60795_();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING -> blocksMotion(state);
                case MOTION_BLOCKING_NO_LEAVES -> blocksMotion(state) && !state.m_204336_(BlockTags.f_13035_);
            };
        }

        private static boolean blocksMotion(BlockState state) {
            return !state.m_60795_() && state.m_60734_().properties().hasCollision || !state.m_60819_().m_76178_();
        }
    }
}
