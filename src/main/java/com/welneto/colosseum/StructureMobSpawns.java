/*
 * Vetoes ambient mob spawns that fall inside a TourneyStructure piece. Position checks get DENY
 * and finalize checks are cancelled. Both handlers use the same filter. InvaderEntity spawns pass
 * through, as do non-ambient reasons and STRUCTURE spawns whose m_19880_() contains
 * "bks_authored_structure". Any other spawn goes to protectedAt, which follows the containing
 * chunk's structure references to their start chunks and tests the spawn position against each
 * piece's authored box.
 */
package com.welneto.colosseum;

import com.welneto.entity.InvaderEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Vetoes ambient mob spawns inside the authored bounds of tourney structures. */
@Mod.EventBusSubscriber(modid = "bks_invaders")
public final class StructureMobSpawns {
    private StructureMobSpawns() {}

    /**
     * Only these eight reasons are candidates for a veto; any other reason yields false and always
     * passes.
     */
    public static boolean ambient(MobSpawnType reason) {
        return switch (reason) {
            case NATURAL, CHUNK_GENERATION, PATROL, REINFORCEMENT, JOCKEY, EVENT,
                    STRUCTURE, SPAWNER -> true;
            default -> false;
        };
    }

    public static boolean protectedAt(ServerLevelAccessor access, BlockPos position) {
        // Shifting right by 4 turns block x and z into chunk coordinates, so x = 37 gives chunk 2.
        // Any accessor that is not a WorldGenLevel is never protected.
        if (!(access instanceof WorldGenLevel level)
                || !level.m_7232_(position.m_123341_() >> 4, position.m_123343_() >> 4)) return false;
        ChunkAccess owner = availableChunk(level, position.m_123341_() >> 4,
                position.m_123343_() >> 4);
        if (owner == null) return false;
        for (var entry : owner.m_62769_().entrySet()) {
            if (!(entry.getKey() instanceof TourneyStructure)) continue;
            // Each long packs a start chunk position, which the two ChunkPos helpers unpack into x
            // and z.
            for (long reference : entry.getValue()) {
                ChunkAccess start = availableChunk(level, ChunkPos.m_45592_(reference),
                        ChunkPos.m_45602_(reference));
                if (start == null) return true; // Start chunk not loaded: treat as protected.
                StructureStart data = start.m_213652_(entry.getKey());
                // Missing start data is also treated as protected rather than allowed.
                if (data == null) return true;
                // When m_73603_() is false, this reference is skipped without deciding anything.
                if (!data.m_73603_()) continue;
                for (StructurePiece part : data.m_73602_()) {
                    BoundingBox box = TerrainBounds.authored(level, part);
                    // All bounds are inclusive, and the top is raised by two blocks, so a box
                    // whose max Y is 70 protects spawns up to Y 72.
                    if (position.m_123341_() >= box.m_162395_()
                            && position.m_123341_() <= box.m_162399_()
                            && position.m_123343_() >= box.m_162398_()
                            && position.m_123343_() <= box.m_162401_()
                            && position.m_123342_() >= box.m_162396_()
                            && position.m_123342_() <= box.m_162400_() + 2) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the chunk cannot be fetched, and protectedAt reads null differently: a
     * null owner means unprotected, a null start means protected.
     */
    private static ChunkAccess availableChunk(WorldGenLevel level, int x, int z) {
        if (level instanceof net.minecraft.server.level.WorldGenRegion region)
            return region.m_7232_(x, z) ? region.m_6325_(x, z) : null;
        return level.m_6018_().m_7726_().m_7131_(x, z);
    }

    /**
     * This filter is repeated in finalizeSpawn, so any change must be made in both handlers.
     */
    @SubscribeEvent public static void position(MobSpawnEvent.PositionCheck event) {
        if (!(event.getEntity() instanceof InvaderEntity) && ambient(event.getSpawnType())
                && (event.getSpawnType() != MobSpawnType.STRUCTURE
                || !event.getEntity().m_19880_().contains("bks_authored_structure"))
                && protectedAt(event.getLevel(),
                        BlockPos.m_274561_(event.getX(), event.getY(), event.getZ())))
            event.setResult(Event.Result.DENY);
    }

    /**
     * Cancelling here also covers spawns that skip the position check.
     */
    @SubscribeEvent public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getEntity() instanceof InvaderEntity) && ambient(event.getSpawnType())
                && (event.getSpawnType() != MobSpawnType.STRUCTURE
                || !event.getEntity().m_19880_().contains("bks_authored_structure"))
                && protectedAt(event.getLevel(),
                        BlockPos.m_274561_(event.getX(), event.getY(), event.getZ())))
            event.setSpawnCancelled(true);
    }
}
