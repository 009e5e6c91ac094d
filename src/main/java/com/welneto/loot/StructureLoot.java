package com.welneto.loot;

import com.welneto.colosseum.TerrainBounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/**
 * Gives a structure's empty chests and barrels one of this mod's supply
 * tables as the world generates.
 *
 * Only containers inside the writable box and inside some piece's
 * authored extent qualify, and only those holding no items and not
 * already set to one of this mod's loot tables. The table follows the
 * family - castle supplies for forts, keeps and towers, camp supplies
 * for camps, structure supplies for everything else.
 */
public final class StructureLoot {
    public static void seed(
            WorldGenLevel level,
            ChunkPos chunk,
            BoundingBox writable,
            PiecesContainer pieces,
            String family) {
        for (var pos : level.m_6325_(chunk.f_45578_, chunk.f_45579_).m_5928_()) {
            // The box test comes first because the stream below calls TerrainBounds.authored for
            // every piece at each position.
            if (!writable.m_71051_(pos)) continue;
            // Only containers inside some piece's authored extent.
            if (pieces.f_192741_().stream().noneMatch(p ->
                    TerrainBounds.authored(level, p).m_71051_(pos))) continue;
            if (!(level.m_7702_(pos) instanceof RandomizableContainerBlockEntity box)) continue;
            if (!(box instanceof ChestBlockEntity)
                    && !(box instanceof BarrelBlockEntity)) continue;
            var tag = box.m_187482_();
            if (!tag.m_128437_("Items", 10).isEmpty()) continue;
            // A container already on one of this mod's tables is left alone, so seeding the same
            // chunk again changes nothing. An empty one set to any other table is switched.
            if (tag.m_128461_("LootTable").startsWith("bks_invaders:")) continue;
            // Fort, keep and tower are tested before camp, so a family containing both, such as
            // "fort_camp", gets castle supplies.
            var table = family.contains("fort") || family.contains("keep") || family.contains("tower")
                    ? "chests/castle_supplies"
                    : family.contains("camp")
                            ? "chests/camp_supplies" : "chests/structure_supplies";
            box.m_59626_(new ResourceLocation("bks_invaders", table), 0L);
            box.m_6596_();
        }
    }

    private StructureLoot() {
    }
}
