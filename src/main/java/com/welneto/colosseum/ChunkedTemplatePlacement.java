/*
 * Places a large template as a grid of separately stored tiles, each 16 steps wide along the two
 * axes read from size. Each tile is named directory/column_row, loaded from the level's template
 * manager and placed at the shared origin and pivot, then evicted from the cache. When the
 * settings carry a clip box, each step's transformed footprint is tested first, so tiles outside
 * the box are never loaded.
 */
package com.welneto.colosseum;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Places a large template through 16x16 tile templates instead of one wide write. */
public final class ChunkedTemplatePlacement {

    public static void place(String directory, Vec3i size, ServerLevelAccessor level,
            BlockPos origin, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        StructureTemplateManager manager = level.m_6018_().m_215082_();
        BoundingBox clip = settings.m_74409_();
        StructurePlaceSettings tileSettings = settings.m_74374_().m_74392_(true);
        for (int x = 0; x < size.m_123341_(); x += 16) {
            for (int z = 0; z < size.m_123343_(); z += 16) {
                // The last tile may be narrower: with a size of 40, steps start at 0, 16 and 32,
                // and the last one gets maxX = min(47, 39) = 39, covering only 8 columns.
                int maxX = Math.min(x + 15, size.m_123341_() - 1), maxZ = Math.min(z + 15, size.m_123343_() - 1);
                if (clip != null) {
                    int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE,
                            front = Integer.MAX_VALUE, back = Integer.MIN_VALUE;
                    // All four corners are transformed because the transform can flip or swap
                    // axes, so any corner may become the min or max after shifting by origin.
                    for (int worldX : new int[] { x, maxX }) for (int worldZ : new int[] { z, maxZ }) {
                        var corner = StructureTemplate.m_74593_(new BlockPos(worldX, 0, worldZ),
                                settings.m_74401_(), settings.m_74404_(), settings.m_74407_()).m_121955_(origin);
                        left = Math.min(left, corner.m_123341_()); right = Math.max(right, corner.m_123341_());
                        front = Math.min(front, corner.m_123343_()); back = Math.max(back, corner.m_123343_());
                    }
                    // A tile is skipped when its extent misses the clip box on either axis; the
                    // third axis is not tested.
                    if (right < clip.m_162395_() || left > clip.m_162399_() || back < clip.m_162398_() || front > clip.m_162401_()) continue;
                }
                // For example, the step at x = 32, z = 16 gives directory/2_1.
                ResourceLocation id = new ResourceLocation(directory + "/" + (x / 16) + "_" + (z / 16));
                // A missing tile aborts the remaining loop, but tiles placed earlier stay in the
                // level.
                StructureTemplate tile = manager.m_230407_(id).orElseThrow(() ->
                        new IllegalStateException("Missing structure tile " + id));
                // The finally block still runs when placement throws.
                try {
                    tile.m_230328_(level, origin, pivot, tileSettings, random, flags);
                } finally {
                    manager.m_230421_(id); // drop the tile from the cache once placed
                }
            }
        }
    }

    private ChunkedTemplatePlacement() {}
}
