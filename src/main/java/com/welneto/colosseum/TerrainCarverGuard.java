/*
 * Protects ground near structures from carving by setting carving-mask bits in a chunk. protect
 * finds the starts in this chunk whose structure is a TourneyStructure with protectsDecoration
 * set, maps each of the chunk's columns into each pool piece's unrotated frame, and asks the
 * structure whether that spot is protected. For each protected column it sets the mask bits on the
 * top layers down from the ocean-floor heightmap.
 */
package com.welneto.colosseum;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class TerrainCarverGuard {
	private TerrainCarverGuard() {}

	// Marks the surface layers under protected structure areas in the carving mask.
	public static void protect(WorldGenRegion region, StructureManager manager, ChunkAccess chunk, GenerationStep.Carving step) {
		// Only proto chunks supply the carving mask used here; other chunk types are left alone.
		if (!(chunk instanceof ProtoChunk protoChunk)) return;
		ChunkPos pos = chunk.m_7697_();
		// The cast to TourneyStructure below depends on this filter.
		List<StructureStart> starts = manager.m_220477_(pos, structure -> structure instanceof TourneyStructure site && site.protectsDecoration());
		if (starts.isEmpty()) return;
		CarvingMask mask = protoChunk.m_183613_(step);
		for (StructureStart start : starts) {
			TourneyStructure site = (TourneyStructure) start.m_226861_();
			for (StructurePiece piece : start.m_73602_()) {
				// Only pool pieces supply the position and rotation used for the mapping.
				if (!(piece instanceof PoolElementStructurePiece poolPiece)) continue;
				BlockPos origin = poolPiece.m_72646_();
				Rotation inverse = switch (poolPiece.m_6830_()) {
					case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
					case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
					default -> poolPiece.m_6830_();
				};
				for (int localX = 0; localX < 16; localX++) {
					for (int localZ = 0; localZ < 16; localZ++) {
						int worldX = pos.m_45604_() + localX;
						int worldZ = pos.m_45605_() + localZ;
						// Offset from the piece position with y set to 0, rotated back so
						// protectsSurfaceAt gets unrotated coordinates; offset (3, 0, 5) under a
						// clockwise quarter turn becomes (5, 0, -3).
						BlockPos local = new BlockPos(worldX - origin.m_123341_(), 0, worldZ - origin.m_123343_()).m_7954_(inverse);
						if (!site.protectsSurfaceAt(local.m_123341_(), local.m_123343_())) continue;
						int surface = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
						// Marks up to nine layers, from 8 below the surface through the surface,
						// but never below the chunk's minimum y.
						for (int y = Math.max(chunk.m_141937_(), surface - 8); y <= surface; y++) mask.m_187585_(localX, y, localZ);
					}
				}
			}
		}
	}
}
